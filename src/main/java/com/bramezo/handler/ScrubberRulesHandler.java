/*
 * Turns the rows of a thread's rules grid into per-column rule settings and saves them on the
 * thread document in the "thread" collection. execute reads either the new thread's recentData and
 * existing configData or, in other modes, the reply's newRecentData and threadId. Each grid row
 * yields one column entry with defaults filled in, keyed by its upper-cased header. It also adds
 * one entry to each of the colSeq and colNames lists, which keep the grid's row order. A single
 * $set update then writes the result, and any exception inside the try is printed rather than
 * thrown.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.ArrayList;

public class ScrubberRulesHandler implements IHandler{

	@Override
	public void execute(BasicDBObject data, ActionEvent event,int mode) throws Exception {
		
		BasicDBObject availData = new BasicDBObject();
		BasicDBObject configData = new BasicDBObject();
		int threadId = 0;
		
		// These reads happen outside the try, so a missing id or threadId throws out of execute. A
		// missing recentData leaves availData null, which then fails inside the try and is only
		// printed.
		if(mode == IHandler.ON_THREAD_CREATED){
			
			availData  = (BasicDBObject) data.get("recentData");
			configData = (BasicDBObject) data.get("configData");
			threadId = data.getInt("id");
		}
		else{
			
			threadId = data.getInt("threadId");
			availData = (BasicDBObject) data.get("newRecentData");
		}
		
		try{
			
			if(availData.size() > 0){
				
				BasicDBObject configDataObj = new BasicDBObject();
				BasicDBObject updateConfigData = new BasicDBObject();
				BasicDBObject cond = new BasicDBObject();
				BasicDBList rulesGrid     =  (BasicDBList) availData.get("rulesGrid");
				
				cond.put("id", threadId);
				
				// An empty grid writes nothing, so the stored configData is left as it was.
				if(rulesGrid.size() > 0)
				{
					BasicDBList colSeqArray = new BasicDBList();
					BasicDBList colNameArray = new BasicDBList();
					BasicDBObject set = new BasicDBObject();
						
					for (Object rowObject : rulesGrid) {	
						
						BasicDBObject rowObj = (BasicDBObject) rowObject;
					
						
						// colSeq takes the column names and colNames the headers, both upper-cased
						// and trimmed, in grid order. Two rows with the same header add two list
						// entries but share one column entry, and the later row replaces the
						// earlier.
						colSeqArray.add(rowObj.get("columnName").toString().toUpperCase().trim());
						
						colNameArray.add(rowObj.get("columnHeader").toString().toUpperCase().trim());
						
						BasicDBObject eachColumnObj = new BasicDBObject();
						
						// A blank dataType becomes "Text". lengthType defaults to "Fixed Length"
						// and is stored only for Text and Number columns.
						String dataType = rowObj.getString("dataType");
						if(dataType.equals(""))
							dataType = "Text";
						
						eachColumnObj.put("dataType", dataType);
						
						String lengthType = rowObj.getString("lengthType");
						if(lengthType.equals(""))
							lengthType = "Fixed Length";
						
						System.out.println(dataType+" : "+(dataType.equals("Date")));
						
						if(dataType.equals("Text") || dataType.equals("Number")){
							
							eachColumnObj.put("lengthType", lengthType);
						}
						
						// format is kept only when it is not the empty string, while bScript is
						// copied as it is.
						if(!rowObj.get("format").equals( "")){
							
							eachColumnObj.put("format", rowObj.getString("format"));
						}
						eachColumnObj.put("bScript",rowObj.getString("bScript"));
						
								String lengthValue = rowObj.getString("lengthValue");
								if(lengthValue.equals(""))
									lengthValue = "0";
								
								// Comma-separated lengths are trimmed and blanks are dropped, so "
								// 10, ,5" gives ["10", "5"] and an empty value gives ["0"]. The
								// list is stored only if something remains.
								String[] lengthValueArray = lengthValue.split(",");
								ArrayList<String> lengthValueList = new ArrayList<String>();
								for(String string : lengthValueArray){
									
									lengthValueList.add(string.trim());
								}
								
								for(int j = 0;j < lengthValueList.size();j++){
									
									if(lengthValueList.get(j).equals(""))
										lengthValueList.remove(j--);
								}
								
								if(lengthValueList.size() > 0)
								eachColumnObj.put("lengthValue", lengthValueList);
								
								String options = (String) rowObj.get("options");
								String optionsArray[] = options.split(",");
								ArrayList<String> optionsList = new ArrayList<String>();
								for(String opString : optionsArray)
								{
									optionsList.add(opString.trim());
								}
								
								for(int l = 0;l < optionsList.size();l++){
									
									if(optionsList.get(l).equals("")){
										// removetakes the first blank, which is the one
										// at l because earlier blanks are already gone. l-- then
										// revisits the shifted slot. If no options remain, no
										// "options" key is written.
										optionsList.remove(optionsList.get(l));
										l--;
									}
								}
								
								if(optionsList.size() > 0)
								eachColumnObj.put("options",optionsList);
								
								// caseSensitive is always stored, as "No" when blank.
								String caseSensitive = (String) rowObj.get("caseSensitive");
								if(caseSensitive.equals(""))
									caseSensitive = "No";
								
								eachColumnObj.put("caseSensitive", caseSensitive);
								
								String columnHeader = rowObj.get("columnHeader").toString().toUpperCase().trim();
								if(mode == IHandler.ON_THREAD_CREATED)
									configData.append(columnHeader, eachColumnObj);
								else
									updateConfigData.put(columnHeader, eachColumnObj);	
						
								}
					
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
				
					// In mode 3 the columns and colSeq/colNames join the thread's configData. In
					// other modes they make a new "configData", which is replaced whole.
					if(mode == IHandler.ON_THREAD_CREATED){
						
						configData.append("colSeq", colSeqArray);
						configData.append("colNames", colNameArray);
						
						// $set on the configData field replaces any stored value with the merged
						// object, on the thread matched by its id.
						set = new BasicDBObject().append("$set",new BasicDBObject("configData", configData));
						m_mongoMgr.update(cond, set, false, false, "thread");
					}
					else{
						
						updateConfigData.append("colSeq", colSeqArray);
						updateConfigData.append("colNames", colNameArray);
						
						configDataObj.append("configData", updateConfigData);
						set = new BasicDBObject().append("$set",configDataObj);
						m_mongoMgr.update(cond, set, false, false, "thread");
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}

package com.bramezo.customLanding.scrubber.OOB;

import applicationLogger.LoggerManager;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCursor;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import javax.servlet.http.HttpSession;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.bson.Document;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class ScrubberManager extends ServiceManager {
	
	private LoggerManager LOGGER;
	private SharedStringsTable sst;
	private StylesTable st;

	private int count =0;
	private String errorType = null;
	
	private boolean isError = false;
	
	private String filePath = null;

	public void landingFromPentaho(ActionEvent event)throws Exception 
	{		
		System.out.println("*************************************************landingFromPentaho *******************" + new Date());
		Calendar cal = Calendar.getInstance();
		HttpSession session = event.getSession(false);
		System.out.println("User Id ------------------------------------->" + session.getAttribute("userId"));
		String fp = event.getParameter("filePath");
		String fileName = event.getParameter("fileName");
		int id = Integer.parseInt(event.getParameter("universeYear"));
		String universeType = event.getString("universeType");
		String universeCategory = event.getString("universeCategory");
		String etl_status = event.getParameter("etl_status");//get from pentaho
		String etlFilePath = event.getParameter("etlFilePath");
		String schemaErrCnt = event.getParameter("schemaErrCnt");//get from pentaho
		
		event.setParameter("userId", event.getParameter("currentuserId"));
		/*
		 * start parsing happening here
		 */
		if(etl_status.equalsIgnoreCase("ok"))
		{
			String newFilePath = etlFilePath + "/"+ fileName;
			event.setParameter("filePath", newFilePath.replace("+", " "));
			event.setParameter("schemaErrCnt", schemaErrCnt);
			parseExcelData(event);
		}else{
			String[] strArr = fp.split("\\.");
			String exten = strArr[strArr.length-1].toLowerCase();
			boolean isFound = exten.indexOf("xlsx") != -1;
			fp = isFound?fp:fp+"/"+fileName;
			System.out.println("Normal Parsing without Sanitization for file------------------>"+fp);
			event.setParameter("filePath", fp.replace("+", " "));
			parseExcelData(event);
		}
		
	}
	
	public void CreateExcelSheetFromDB(ActionEvent event){
		
		 try{
			 
			 Boolean hasKPIRule = Boolean.parseBoolean(event.getParameter("hasKPIRule"));
			 if(hasKPIRule){
					this.KPIRuleExecution(event);
				}
			 
			 
			 Date startDate = new Date();
			 int threadId = event.getParameter("threadId")==null?Integer.parseInt(event.getParameter("parentId")):Integer.parseInt(event.getParameter("threadId"));
			 int superParentID = event.getParameter("superParentId") == null? 0: Integer.parseInt(event.getParameter("superParentId"));
			 
			 BasicDBObject query = new BasicDBObject().append("bundleId", 2025)
			   .append("recentData.parentId", threadId)
			   .append("isTrash",false);
			 		
			 BasicDBObject projections = new BasicDBObject("recentData",1);
			 
			 String fileName =  event.getParameter("fileName");
			 String filePath =  event.getParameter("publishFolder").equals("")?event.getParameter("filePath"):event.getParameter("publishFolder");
			 String extention[] = fileName.split("\\.(?=[^\\.]+$)");
			 		
			 BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1)
					 .append("recentData.rowId",1);
			
	         MongoCursor cursor = MongoDBManager.getInstance().findAll(query, projections, sort, -1, -1, "thread", new BasicDBList());
			 int r =0;
	         //Blank workbook 
	         Workbook workbook = new SXSSFWorkbook(100);
		         
	         //Create a blank sheet 
	         Sheet sheet  = null;
	         Row row = null;
	       
	        	String prvSheetName =  "";
	        	BasicDBList newData = new BasicDBList();
	        	int colSize = 0;
	         while(cursor.hasNext()){
	        	  
	        	  System.out.println("Row No-->"+r);
		          Document docObj = (Document)cursor.next();
		          BasicDBObject obj = new BasicDBObject();
	        	  obj = BasicDBObject.parse(docObj.toJson());
		          BasicDBObject object = (BasicDBObject) obj.get("recentData");
		          BasicDBList dataList = (BasicDBList)object.get("dataGrid");
		          String curSheetName = object.getString("sheetName");
				 if(extention[1].equals("xlsx"))
				 {
		          		if(!prvSheetName.equals("")  && prvSheetName.equals(curSheetName))
		          		{
		          			row =  sheet.createRow(r);
		          		}
		          		else
		          		{
		          			sheet = workbook.createSheet(curSheetName);
		          			r = 0;
		          			row = sheet.createRow(r);
		          		}
		          		
		          		prvSheetName = curSheetName;
		          		
			           for(int i =0;i<dataList.size();i++){
			    				BasicDBObject cellData = (BasicDBObject)dataList.get(i);
			    				boolean isKPICol = cellData.getBoolean("isKPICol");
			    				if(!isKPICol){
			    						Cell cell = row.createCell(i);
				    					String value = cellData.getString("cellValue");
		    				    		cell.setCellValue(value);		
			    				}
	    				    	    		
							}//End of for dataList
				 }else{
					 		colSize = dataList.size();
					 		for(int i =0;i<colSize;i++){
								BasicDBObject cellData = (BasicDBObject)dataList.get(i);
								String value = cellData.getString("cellValue");
								newData.add(value);
									
							}
						}
		         r++;
		         
	         }//End of while cursor
	         
	         String tempFileName = "";
	        //Write output file
	         if(extention[1].equals("xlsx"))
	         {
	        	 tempFileName = threadId + ".xlsx";
	        	 FileOutputStream out = new FileOutputStream(filePath + tempFileName);
	             workbook.write(out);
	             out.close();
	         }
	         else
	         {
	        	 tempFileName = threadId +".tsv";
	        	 getTabSeparatedFile(newData,tempFileName,filePath,colSize);  
	         }
	         
	         System.out.println("=======>>Universe file published, Started At======--> " + startDate + ",  Finished at-->" + new Date() );
	         updateMainThread(threadId,filePath+tempFileName,superParentID);
	         sendPublishNotification(event,fileName,startDate.toLocaleString(),threadId);
	         
			}
			catch(Exception e)
			{
				e.printStackTrace();
				LOGGER.error("OOBScrubber_logger", e);
			}
			
		 		 
		 		event.getSession(false).invalidate();
	}
	
	private void sendPublishNotification(ActionEvent event2,String fileName,String startDate,int threadId) 
	{
		try{
			System.out.println("sendPublishNotification -------------");
			String FS = File.separator;
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			String portalName = props.getProperty("portalName");
			String portalAlias =props.getProperty("portalNameForEmail");
			
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			BasicDBObject data = new BasicDBObject(
										 "fileName",fileName)
									 .append("startDate",startDate.toString())
									 .append("senderProfile",senderProfile.toString())
									 .append("threadId",threadId)
									 .append("portalName", portalName)
									 .append("portalAlias", portalAlias);
			
				data.put("appKey","universePublishNotification");
				data.put("event","publish");
		
		ActionEvent event = new ActionEvent();
		AlertManager alert_mgr = new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
		event.setParameter("src", src.toString());
		
		
		alert_mgr.executeAlertEnginePolicy(event);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LOGGER.error("OOBScrubber_logger", e);
		}
		
	}

	public void KPIRuleExecution(ActionEvent event)throws Exception 
	{
		System.out.println("KPIRuleExecution ------------------------------>");

			 int threadId = event.getParameter("threadId")==null?Integer.parseInt(event.getParameter("parentId")):Integer.parseInt(event.getParameter("threadId"));
			 BasicDBObject prentThreadData =  m_mongoMgr.findOne(new BasicDBObject("id",threadId)
					 .append("isTrash",false), "thread");
			 
			 BasicDBObject parentRecentData = (BasicDBObject) prentThreadData.get("recentData");
			 String universeCategory = parentRecentData.getString("universeCategory");
			 String universeType = parentRecentData.getString("universeType");
			 int universeYear = Integer.parseInt(parentRecentData.get("universeYear").toString());
		
			 BasicDBObject query = new BasicDBObject()
						.append("bundleId", 3000)
						.append("recentData.universeCategory",universeCategory)
						.append("recentData.universeType",universeType)
						.append("recentData.universeYear",universeYear)
						.append("recentData.active","Yes")
						.append("isTrash",false);
						
				BasicDBObject KPIRulethread =  MongoDBManager.getInstance().findOne(query, "thread");
				
				if(!KPIRulethread.isEmpty()){
					
					BasicDBObject KPIRuleRecentData = (BasicDBObject) KPIRulethread.get("recentData");
					BasicDBList KPIRulesList = (BasicDBList)KPIRuleRecentData.get("KPIRulesGrid");
					BasicDBList latestDataList = new BasicDBList();
					BasicDBObject dataRowObj = new BasicDBObject();
					
					
					/*
					 * Get Updated Data of ParentThread for KPIRule
					 */
					MongoCursor mCursor = m_mongoMgr.findAll(new BasicDBObject()
					.append("recentData.parentId", threadId)
					.append("isTrash", false), new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
					
					String errorMsg = "";
					String hashTag="";
					try {
					while(mCursor.hasNext()){
						Document docObj = (Document)mCursor.next();
		
						BasicDBObject obj = new BasicDBObject();
						obj = BasicDBObject.parse(docObj.toJson());
						BasicDBObject object = (BasicDBObject) obj.get("recentData");
						BasicDBList dataList = (BasicDBList)object.get("dataGrid");
						latestDataList = (BasicDBList) dataList.clone();
						int rowId = object.getInt("rowId");
					
					if(rowId >0){
						/*
						 * Send Daily Data Row by Row to KPIRule
						 */
						
						int id = obj.getInt("id");
						
							for(Object data:dataList){
								BasicDBObject singleDataObj = (BasicDBObject)data;
								dataRowObj.append(singleDataObj.getString("excelColName"), singleDataObj.getString("cellValue"));
								
								}
							
							
							for(Object KpiObj:KPIRulesList){
								BasicDBObject KPIRulesObj = (BasicDBObject)KpiObj;
							String KPIScript = KPIRulesObj.getString("KPIScript");
							String columnName = KPIRulesObj.getString("columnName");
							String headerText = KPIRulesObj.getString("headerText");
							/*
							 * Line by Line execution of KPIScript
							 */
							ScrubberManager manager = new ScrubberManager();
							
							ScrubberService ser = new ScrubberService(sst, st,manager);
							Object errObj = ser.executeBusinessLogic(dataRowObj, KPIScript);
							
							if(errObj instanceof String){
								errorMsg = (String)errObj;
							}else{
							org.json.simple.JSONObject result = (org.json.simple.JSONObject)errObj; 
							errorMsg  = result.containsKey("errorMsg")?(String)result.get("errorMsg"):"";
							hashTag  = result.containsKey("hashTag")?(String)result.get("hashTag"):"";
							}
							
								Boolean isError = errorMsg.equals("Script Error");
								String errorType = isError?"KPI Level":"";
								BasicDBObject tempObj = new BasicDBObject();
								tempObj.append("isError", isError)
								.append("errorDesc", "")
								.append("isKPICol", true)
								.append("excelColName", columnName)
								.append("errorType", errorType)
								.append("colHeader", headerText)
								.append("colIndex", 0)
								.append("cellAddress", columnName+rowId)
								.append("cellValue", errorMsg)
								.append("hashTag", hashTag);
								latestDataList.add(tempObj);
							}
							
							
							/*
							 * Update 
							 */
							m_mongoMgr.update(new BasicDBObject("id", id), new BasicDBObject("$set",new BasicDBObject().append("recentData.dataGrid", latestDataList)), "thread");
						}	
					
					}
					}
					finally {
			             mCursor.close();
					}
				}//End of if
		
	}
	
	public void getTabSeparatedFile(BasicDBList list,String fileName,String filePath,int colSize){
		
		String filepath = filePath + fileName;
		File outFile = new File(filepath);
		 try {
			FileOutputStream out = new FileOutputStream(outFile);
			String prnt_string = "";
			int k = 0, l = 0;
			int size=list.size(),count=size;
			
			list.iterator();
			while(size>=0) {
				for(k=0;k<colSize && l<count; k++) {
					prnt_string= getValue(list.get(l),prnt_string);
					l++;
					size--;
				}//end for
				
				prnt_string=prnt_string+"\r\n";
				out.write(prnt_string.getBytes());
				prnt_string="";
				if(l>=count)
					break;
			}//end while
			out.close();
			
		} catch (FileNotFoundException fnfEx) {
			fnfEx.printStackTrace();
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	public String CreateErrorExcelSheet(ActionEvent event){
		System.out.println("Landed at ================================================================================> CreateErrorExcelSheet===================================================>");
		Date startDate = new Date();
		int currentParentThreadID = Integer.parseInt(event.getParameter("parentId"));
		String filePath = event.getParameter("filePath");
		String fileName = event.getParameter("fileName");
		BasicDBObject errorColHeaderAndKeys = event.getBasicDBObject("errorColHeaderAndKeys");
		//Blank workbook 
        Workbook workbook = new SXSSFWorkbook(100);
	         
        //Create a blank sheet
        try{
        int r =0;
        Sheet sheet  = null;
        Row row = null;
       
        BasicDBList colHeaders = new BasicDBList();
        BasicDBList colKeyVal = new BasicDBList();
        BasicDBObject errColList1 = new BasicDBObject();
        errColList1.append("Column", "dataGrid.excelColName");
        errColList1.append("Row", "recentData.rowId");
        errColList1.append("Error Type", "dataGrid.errorType");
        errColList1.append("Error Details", "dataGrid.errorDesc");

		if(errorColHeaderAndKeys != null) {
			errColList1 = (BasicDBObject) errorColHeaderAndKeys.clone();
		}
		
        Set<String> colKeys = errColList1.keySet();
        for (String key : colKeys) {
        	colHeaders.add(key);
        	colKeyVal.add(errColList1.getString(key));
		 }
             
        	BasicDBObject query = new BasicDBObject().append("bundleId", 2025)
			    .append("recentData.parentId", currentParentThreadID)
			    .append("recentData.hasError", true)
			    .append("isTrash",false);
						 		
				
			 BasicDBObject projections = new BasicDBObject("recentData",1)
				.append("_id", 0);
			 
			 BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1)
					 .append("recentData.rowId",1);
			 
			 BasicDBObject qry = new BasicDBObject("id", currentParentThreadID);
			 BasicDBObject parentData = (BasicDBObject)MongoDBManager.getInstance().find(qry, projections, null, -1, -1, "thread", new BasicDBList()).get(0);
			 BasicDBObject ParentRecentData = (BasicDBObject)parentData.get("recentData");
	         
	         String currentSheetName = ParentRecentData.getString("fileName");
	         sheet = workbook.createSheet(currentSheetName);
	         sheet.setColumnWidth(0,80*32);
	         sheet.setColumnWidth(1,64*32);
	         sheet.setColumnWidth(2,144*32);
	         sheet.setColumnWidth(3,255*256);
                   
	         Font font = sheet.getWorkbook().createFont();
	         font.setFontName("Arial");
	         font.setBold(true);
	         font.setColor(IndexedColors.BLACK.getIndex());
	            
	            CellStyle style  = sheet.getWorkbook().createCellStyle();
	            style.setFont(font);
	            style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
	            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	            
	            r = 0;
		         for (int l = 0; l<4; l++) {
		        	 row = sheet.createRow(l);
		        	 for (int m = 0; m<4; m++) {
		        		 Cell cell = row.createCell(m);
		        		 		 switch (m) {
		        		 		case 0:
		        		 			cell.setCellValue("");
		        		 			break;
		        		 		case 1:
		        		 			cell.setCellValue("");
		        		 			break;
		        		 		case 2:
			        		 		switch(l){
				        		 		case 0:
				        		 			cell.setCellValue("File Name:");
				        		 			break;
				        		 		case 1:
				        		 			cell.setCellValue("Category:");
				        		 			break;
				        		 		case 2:
				        		 			cell.setCellValue("Type:");
				        		 			break;
				        		 		case 3:
				        		 			cell.setCellValue("Year:");
				        		 			break;
		        		 			}
				        		 				
				        		 			
			        		 		break;
		        		 		case 3:
		        		 			switch(l){
		        		 			case 0:
		        		 				cell.setCellValue(ParentRecentData.getString("fileName"));
		        		 				break;
		        		 			case 1:
		        		 				cell.setCellValue(ParentRecentData.getString("universeCategory"));
		        		 				break;
		        		 			case 2:
		        		 				cell.setCellValue(ParentRecentData.getString("universeType"));
		        		 				break;
		        		 			case 3:
		        		 				cell.setCellValue(ParentRecentData.getString("universeYear"));
		        		 				break;
		        		 			}
		        		 			
		        		 			break;
	        		 			}	
		        		 		
		        		 		cell.setCellStyle(style);
		        	 			}
		        	  }
		         
		         row = sheet.createRow(5);
		         for (int x=0; x<colHeaders.size(); x++) 
		         {
		         	Cell headerCell = row.createCell(x);
		         	headerCell.setCellValue(colHeaders.get(x).toString());
		         	headerCell.setCellStyle(style);
				 }
        	
	         MongoCursor cursor = MongoDBManager.getInstance().findAll(query, projections, sort, -1, -1, "thread", new BasicDBList());

	         r = 6;
	         while(cursor.hasNext()){
	        	   
	        	System.out.println("Error Row No-->"+(r-6));
		        Document docObj = (Document)cursor.next();
		        BasicDBObject obj = new BasicDBObject();
		        obj = BasicDBObject.parse(docObj.toJson());
		        BasicDBObject recentData = (BasicDBObject) obj.get("recentData");
		        BasicDBList dataList = (BasicDBList)recentData.get("dataGrid");
		        
		        for(int j = 0; j<dataList.size(); j++){
		        	BasicDBObject dataGrid = (BasicDBObject)dataList.get(j);
		        	if(dataGrid.getBoolean("isError")){
		        		row =  sheet.createRow(r);
		        		for(int k = 0; k<colKeyVal.size(); k++){
		        			Cell dataCell = row.createCell(k);
		        			String errorColName = colKeyVal.get(k).toString();
		        			String key[] = errorColName.split("\\.");
		        			String value = key[0].equals("recentData")?recentData.getString(key[1]):dataGrid.get(key[1])==null?"":dataGrid.getString(key[1]);
		        			value = value.equals("0")?"NA":value;
		        			
		        			String sp = Jsoup.parse(value).text();
		        			
		        			dataCell.setCellValue(sp);
		        				
		        			}
		        		r++;
		        		}
		        	}
			          
	        	}
	         System.out.println("filePath+fileName---------------------------------------------->"+filePath + File.separator +fileName);	 
	        //Write excel file
	         FileOutputStream out = new FileOutputStream(filePath + File.separator +fileName);
	         workbook.write(out);
	         out.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
         System.out.println("=======>>Universe Error file Downloaded, Started At--> " + startDate + ",  Finished at-->" + new Date() );   
         return filePath + File.separator +fileName;
}

	 
}

/*
 * Propagates state from a parent box's thread document to the child boxes listed in its
 * configData.childThreads. On thread creation, execute marks every child entry "In-Progress" and
 * writes the list back to the parent. It then activates each child and stores the parent id in it.
 * The helper methods copy fields from the parent's recent data into particular children, chosen by
 * position in childThreads: entry 0 for auditors and owners, entry 1 for documents and mode, entry
 * 2 for sampling. Every write is a $set through MongoDBManager.update on the "thread" collection,
 * matched by the numeric id.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

public class MolinaEABoxHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	/**
	 * Only ON_THREAD_CREATED performs writes; any other mode just reads its keys and returns.
	 * Reading keys happens outside the try, so a missing "id" or "threadId" propagates to the
	 * caller, while failures inside the try are printed and logged, not rethrown.
	 */
	@Override
	public void execute(BasicDBObject data,ActionEvent event,int mode) throws Exception {
		System.out.println("--------------Inside MolinaEABoxHandler Class---------------");
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId ="";
		
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		if(mode ==IHandler.ON_THREAD_CREATED){
			availData = (BasicDBObject) data.get("recentData");
			// When configData is absent the empty object yields a null childThreads, so the size()
			// call in the loop below throws and is caught by the handler at the end.
			confData =(data.keySet().contains("configData") ? (BasicDBObject)data.get("configData"):new BasicDBObject());
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		}
		else{
			availData = (BasicDBObject) data.get("newRecentData");
			// Without a "data" key the empty fallback makes ownerId null rather than failing.
			BasicDBObject dataAvail =(data.keySet().contains("data") ? (BasicDBObject)data.get("data"):new BasicDBObject());
			confData =(BasicDBObject)data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}

		try
		{
			if(mode ==IHandler.ON_THREAD_CREATED){
				    BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
				    
				 // Mark every child box as in progress
				    for(int i=0;i<childThreads.size();i++){
				         BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(i);
					     childThreadsObj.put("class", "In-Progress");
					     // The entry object was already changed in place, so this writes the same
					     // object back into its index.
					     childThreads.put(i, childThreadsObj);
				    }
					BasicDBObject cond = new BasicDBObject("id", threadId); 
					// $set replaces the whole stored childThreads array with the marked copy, so
					// entries are stored exactly as held here.
					BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("configData.childThreads",childThreads));
					// The parent is saved before any child is activated; a failure while
					// activating children leaves the parent marked but later children untouched.
					m_mongoMgr.update(cond, update, false, true, "thread");
					int childLength = childThreads.size();
					for(int i=0;i<childLength;i++){
							// Child ids are stored as strings and parsed to int in
							// updateChildSteps; a non-numeric id throws NumberFormatException,
							// ending the loop.
							updateChildSteps(((BasicDBObject) childThreads.get(i)).getString("id"), threadId);
					}	
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	 /**
	  * Each target list holds at most the first element of its source list, or stays empty when
	  * the source is absent. For example, complianceAuditor [A, B] becomes
	  * issueCorrectionAssignedToUsers [A].
	  */
	 private void updateEngagmentAuditor(BasicDBObject availData,BasicDBObject confData, MongoDBManager m_mongoMgr) {
		// Update the Auditor Field in the EngagmentDetails box
		    BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
			String engegmentId = ((BasicDBObject) childThreads.get(0)).getString("id");
			
			//Storing Complaince Auditor
			BasicDBList complianceAuditor = new BasicDBList();
			BasicDBList Auditor = new BasicDBList();
			if(availData.get("complianceAuditor") != null){
			complianceAuditor = (BasicDBList) availData.get("complianceAuditor");
			Auditor.add(complianceAuditor.get(0));
			}	
			
			BasicDBList complianceAuditor_DataSet = new BasicDBList();
			BasicDBList Auditor_DataSet = new BasicDBList();
			if(availData.get("complianceAuditor_DataSet")!=null){
			complianceAuditor_DataSet = (BasicDBList) availData.get("complianceAuditor_DataSet");
			Auditor_DataSet.add(complianceAuditor_DataSet.get(0));
			}
			
			//Store the FO user also
			BasicDBList functionalOwner = new BasicDBList();
			BasicDBList functionalOwner_DataSet = new BasicDBList();
			BasicDBList Owner = new BasicDBList(); 
			BasicDBList Owner_DataSet = new BasicDBList(); 
			if(availData.get("functionalOwner") != null){
			functionalOwner = (BasicDBList) availData.get("functionalOwner");
			// The _DataSet list is read only when functionalOwner exists and must then be present
			// too, or get(0) fails on null.
			functionalOwner_DataSet = (BasicDBList) availData.get("functionalOwner_DataSet"); 
			Owner.add(functionalOwner.get(0));
			Owner_DataSet.add(functionalOwner_DataSet.get(0));
			}
			BasicDBList FODesignee = (availData.get("FODesignee") != null ? (BasicDBList) availData.get("FODesignee") : new BasicDBList()); 
			BasicDBList FODesigneeOwner = new BasicDBList();
			BasicDBList FODesigneeOwner_DataSet = new BasicDBList();
			if(FODesignee.size()>0){
				// An FODesignee list with entries requires FODesignee_DataSet to be present as
				// well.
				BasicDBList FODesignee_DataSet =  (BasicDBList) availData.get("FODesignee_DataSet"); 
				FODesigneeOwner.add(FODesignee.get(0));
				FODesigneeOwner_DataSet.add(FODesignee_DataSet.get(0));
				}
			
			BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(engegmentId)); 
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.issueCorrectionAssignedToUsers",Auditor).append("recentData.issueCorrectionAssignedToUsers_DataSet",Auditor_DataSet)
					.append("recentData.notifytoDeptOwner", Owner).append("recentData.notifytoDeptOwner_DataSet", Owner_DataSet).append("recentData.FODesignee",FODesigneeOwner).append("recentData.FODesignee_DataSet", FODesigneeOwner_DataSet)
					.append("recentData.auditStartDate", availData.getString("auditStartDate")));
			m_mongoMgr.update(cond, set, false, true, "thread");
		}
	/**
	 * Marks one child thread active and links it to its parent by numeric id.
	 */
	private void updateChildSteps(String id,int parentId) {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(id));
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.parentId", parentId).append("active", true));
			m_mongoMgr.update(cond, set, false, true, "thread");
		}
    /**
     * Rows whose activateWithdraw is exactly "No" contribute their documentName; a row lacking
     * activateWithdraw throws on equals. Rows No, Yes, No give two names. With no grid, an empty
     * list is written, clearing requestedDocumentInfo on child entry 1.
     */
    public void crossOverDocsRequested(ActionEvent event,BasicDBObject availData,BasicDBObject confData,BasicDBObject data, MongoDBManager m_mongoMgr){
    	//cross over list of requested documents where they are not withdrawn...
		//check the documents are not withdrawn
    	BasicDBObject toUpdate = new BasicDBObject();
		BasicDBList docsRequested = new BasicDBList();
		if(availData.get("DataRequestGrid") != null ){
			docsRequested = (BasicDBList) availData.get("DataRequestGrid");
		}
        BasicDBList docNames = new BasicDBList();
		if(docsRequested.size() > 0){
			for(int i = 0 ;i<docsRequested.size();i++){
				if(((BasicDBObject)docsRequested.get(i)).getString("activateWithdraw").equals("No")){
				 docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
				}
			}
		}
		//Get the "Requested Documents" Box Id
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		String docsReqThreadId = ((BasicDBObject) childThreads.get(1)).getString("id");
		
		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId)); 
		toUpdate.append("recentData.requestedDocumentInfo",docNames);
		BasicDBObject update = new BasicDBObject("$set",toUpdate);
		m_mongoMgr.update(cond, update, false, true, "thread");
    }

    public void updateSampleCases(ActionEvent event,BasicDBObject availData,BasicDBObject confData,BasicDBObject data, MongoDBManager m_mongoMgr){	
 	  //cross over the sampling settings to the sample cases box...
		String samplingType = availData.getString("samplingType") != null ? availData.getString("samplingType") : "";
		// A missing sampleSize becomes 0, and missing text settings become empty strings, so the
		// child always receives defined values.
		int sampleSize = availData.get("sampleSize") == null ? 0 : availData.getInt("sampleSize");
		String scrubbingType = availData.getString("scrubbingType") != null ? availData.getString("scrubbingType") : "";
		//Get the "Sample Cases Box list"
		
		
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		String sampleCasesThreadId = ((BasicDBObject) childThreads.get(2)).getString("id");
 		
		// An empty scrubbingType leaves child entry 1's modeSelection unchanged, while child entry
		// 2 below still gets an empty scrubbingType.
		if(scrubbingType != null && !scrubbingType.isEmpty()){
			String IntialDocsThreadId = ((BasicDBObject) childThreads.get(1)).getString("id");
			BasicDBObject cond0 = new BasicDBObject("id", Integer.parseInt(IntialDocsThreadId)); 
			BasicDBObject update0 = new BasicDBObject("$set", new BasicDBObject("recentData.modeSelection",scrubbingType));
			m_mongoMgr.update(cond0, update0, false, true, "thread"); 
		}
		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(sampleCasesThreadId)); 
		// For samplingType "random", sampleSize 25 and scrubbingType "" this sets recordLimit 25,
		// samplingType "random" and scrubbingType "" on child entry 2 only.
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.recordLimit", sampleSize).append("recentData.samplingType",samplingType).append("recentData.scrubbingType", scrubbingType));
		m_mongoMgr.update(cond, update, false, true, "thread"); 
	}
}

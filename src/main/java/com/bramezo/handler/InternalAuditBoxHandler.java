/*
 * When an audit thread is created, this hands its process steps out to child step threads. It
 * assigns owners to the matching entries in configData.childThreads and saves that list back on
 * the parent. It then assigns and activates the child threads and copies the audit start date and
 * the requested document names into fixed children. execute reads recentData, configData, id and
 * ownerId on creation, or newRecentData, newConfigData, threadId and data.ownerId otherwise, but
 * only the creation mode does any work. updateStepOwner must run before updateNextStepUser. It
 * writes each step's child ids into the step objects inside recentData's list and returns those
 * steps keyed by execution order, and updateNextStepUser reads both.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

public class InternalAuditBoxHandler implements IHandler {
	
	/**
	 * Used only to log exceptions raised on the creation path.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		
		System.out.println("----------------inside AuditBoxHandler-----------------");
		System.out.println("\n\n\ndata-------------"+data);
		
		BasicDBObject availData = new BasicDBObject();
		
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// These field reads sit outside the try, so a missing id or threadId makes execute throw
		// to its caller instead of being logged.
		if(mode == IHandler.ON_THREAD_CREATED){
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject)(data.keySet().contains("configData")?data.get("configData"):new BasicDBObject());
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		}else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject)(data.keySet().contains("data")?data.get("data"):new BasicDBObject());
			confData  = (BasicDBObject)data.get("newConfigData");
			threadId = data.getInt("threadId");			
			ownerId = dataAvail.getString("ownerId");
		}
		
		System.out.println("Available data in ProcessHandler file------------------------------1"+data.toString());
		
		try {
			//Insert mode
			if(mode == IHandler.ON_THREAD_CREATED){
				System.out.println("insert mode ProcessHandler function------------------------------1"+data.toString());
				BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers")?(BasicDBList)availData.get("issueCorrectionAssignedToUsers"):new BasicDBList();
				System.out.println("issueCorrectionAssignedToUsers : "+issueCorrectionAssignedToUsers);
				// Order matters: childInfoObj and the "id" values that updateStepOwner puts on
				// each step are what updateNextStepUser uses to build its queries.
				BasicDBObject childInfoObj = updateStepOwner(availData,confData,threadId);
				System.out.println("\n\n\n\nchildInfoObj : "+childInfoObj);
				updateNextStepUser(availData,confData,threadId,childInfoObj,ownerId);
				updateAuditStartDateInClosureStep(event,availData,confData,data,m_mongoMgr);
				crossOverDocsRequested(event,availData,confData,data,m_mongoMgr);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	/**
	 * Copies auditStartDate and auditStartDateISODate onto the child at position 6 of
	 * configData.childThreads, taken as the audit closure step. A list with fewer than 7 entries
	 * throws, and execute catches the exception.
	 */
	private void updateAuditStartDateInClosureStep(ActionEvent event,
			BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----updateAuditStartDateInClosureStep-----");
		String auditStartDate =  availData.getString("auditStartDate");
		String auditStartDateISODate =  availData.getString("auditStartDateISODate");
		
		BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
		// Child ids are held as strings in childThreads and are parsed to int so they match the
		// numeric id stored on thread documents.
		String auditClosureId = ((BasicDBObject)childThreads.get(6)).getString("id");
		
		BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(auditClosureId));
		BasicDBObject update =  new BasicDBObject("$set",new BasicDBObject("recentData.auditStartDate",auditStartDate)
															.append("recentData.auditStartDateISODate", auditStartDateISODate)); 
		m_mongoMgr.update(cond , update, false, true, "thread");
		
	}
	/**
	 * Collects the documentName of every docsRequestedGrid row, in order, and sets that list as
	 * recentData.requestedDocumentInfo on the child at position 0. A missing grid throws and is
	 * caught in execute.
	 */
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data,MongoDBManager m_mongoMgr) {
		System.out.println("----Inside crossOverDocsRequested on create audit-----");	
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		if(docsRequested.size()>0) {
			for(int i=0; i<docsRequested.size(); i++) {
				docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
			}
		}
		System.out.println("docNames--->>>"+docNames);
		BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
		String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");

		BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
		BasicDBObject update =  new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo",docNames));
		m_mongoMgr.update(cond , update, false, true, "thread");
	}
	/**
	 * For each assigned step, this finds the childThreads entries whose displayName equals the
	 * step's processSteps. It stores those children's thread ids on the step as a comma-separated
	 * "id" and copies processStepsAssignedTo into the child's owner. It returns the steps keyed by
	 * stepsExecutionOrder, so a duplicated order keeps only the last step, and it finally saves
	 * childThreads onto the parent.
	 */
	public BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData,int threadId) {
		 System.out.println("-------------------updateStepOwner---------------------");
		 BasicDBList childThreads = (BasicDBList)(configData.keySet().contains("childThreads")?configData.get("childThreads"):new BasicDBList());
		 BasicDBList auditStepsAssignedToUsers = (BasicDBList)(recentData.keySet().contains("processStepsAssignedToUsers")?recentData.get("processStepsAssignedToUsers"):new BasicDBList());
		 BasicDBObject childInfoObj = new BasicDBObject();
		 String childIds = "";
		 System.out.println("auditStepsAssignedToUsers : "+auditStepsAssignedToUsers);
		 
		 for(int i=0; i<auditStepsAssignedToUsers.size(); i++){
			 BasicDBObject stepObj = (BasicDBObject)auditStepsAssignedToUsers.get(i);
			  System.out.println("childThreads --------------"+childThreads);
			 for(int j = 0; j<childThreads.size(); j++){
				 BasicDBObject childObj = (BasicDBObject)childThreads.get(j);
				 // Reset for every child so ids gathered for one replicated child are not carried
				 // into the next.
				 childIds = "";
				 if(childObj.getString("displayName").equals(stepObj.getString("processSteps"))){
					 if(childObj.getBoolean("replication")){
						 BasicDBList childIdList = (BasicDBList) (childObj.keySet().contains("replicaList")?childObj.get("replicaList"):new BasicDBList());
						 for(Object ids : childIdList){
						 	childIds = childIds +","+ ids ;
						 }
						 // Example: replicaList [41, 42] builds ",41,42" and stores "41,42"; an
						 // empty replicaList stores "0".
						 stepObj.put("id",childIds.isEmpty()?"0":childIds.substring(1));
					 }else {
						 // A non-replicated child's id must be stored as a String for this cast; a
						 // missing id becomes 0.
						 int thread = childObj.get("id")!=null?Integer.parseInt((String) childObj.get("id")):0;
						 childIds = thread + "";
						 stepObj.put("id",childIds);
					 }
					 childObj.append("owner", stepObj.getString("processStepsAssignedTo"));
				 }
				 childThreads.set(j, childObj);
			 }
			 // Keys are the order strings such as "1" and "2", so updateNextStepUser can look up
			 // the following step with Integer.toString(currStep + 1).
			 childInfoObj.put(stepObj.getString("stepsExecutionOrder"), stepObj);
		 }
		 System.out.println("-------------------updateStepOwner Child---------------------"+childThreads.toString());
		 updateParentStep(threadId, childThreads);
		 return childInfoObj;
	}
	
	/**
	 * Replaces the parent's whole configData.childThreads list with the list that now carries
	 * owners.
	 */
	public void updateParentStep(int threadId, BasicDBList childThreads){
		System.out.println("updateParentStep >>>>>>>>>>>" +childThreads.toString());
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads)), false, false, "thread");
	}
	
	/**
	 * Builds one query per childThreads entry, in list order. The query matches the child thread
	 * ids in the step's "id", sets assignedTo and capAdmin, and, when a step with the next order
	 * exists, sets the ids, name and users of that next step. A step that matched no child in
	 * updateStepOwner has no "id", so split here throws.
	 */
	public void updateNextStepUser(BasicDBObject availData, BasicDBObject configData,int threadId,BasicDBObject childInfoObj,String ownerId){
		System.out.println("-------------------updateNextStepUser---------------------");
		BasicDBList childThreads = (BasicDBList)(configData.keySet().contains("childThreads")?configData.get("childThreads"):new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList)(availData.keySet().contains("processStepsAssignedToUsers")?availData.get("processStepsAssignedToUsers"):new BasicDBList());
		BasicDBList queryList = new BasicDBList();
		for(int i = 0 ;i<childThreads.size();i++){
			BasicDBObject childObj = (BasicDBObject)childThreads.get(i);
			BasicDBObject childQueryObj = new BasicDBObject();
			for(int j=0; j<auditStepsAssignedToUsers.size();j++){
				BasicDBObject stepObj = (BasicDBObject)auditStepsAssignedToUsers.get(j);
				System.out.println("stepObj --------------------"+stepObj.toString());
				if(childObj.getString("displayName").equals(stepObj.getString("processSteps"))){
					// A missing order is treated as 0, so the step looks for order 1 as its next
					// step.
					int currStep = stepObj.getString("stepsExecutionOrder") != null ? Integer.parseInt(stepObj.getString("stepsExecutionOrder")) : 0;
					int nextStep = currStep + 1;
					// Example: id "41,42" gives the condition {id: {$in: [41, 42]}}, so every
					// replica of the step is updated together.
					String[] ids = stepObj.getString("id").split(",");
					BasicDBList nextStepsIds = new BasicDBList();
					for(String id : ids){
						nextStepsIds.add(Integer.parseInt(id));
					}
					BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in", nextStepsIds));
					childQueryObj.put("cond", cond);
					BasicDBObject update = new BasicDBObject();
							String assignedTo = stepObj.getString("processStepsAssignedTo");
							System.out.println("assignto >>>>>>>>>>>>>>>"+assignedTo);
					         update =  new BasicDBObject("recentData.assignedTo", assignedTo.split(","));
					         BasicDBList capAdmin = new BasicDBList();
					         capAdmin.add(ownerId);
					         update.append("recentData.capAdmin",capAdmin);
					
					         // Example: for a step at order 2 this looks up key "3"; when the key
					         // is present, toBeActivated gets that step's id string, such as "51".
					         if(childInfoObj.keySet().contains(Integer.toString(nextStep))){
					        	 BasicDBObject nextStepInfo = (BasicDBObject)childInfoObj.get(Integer.toString(nextStep));
					        	 update.append("recentData.toBeActivated", nextStepInfo.get("id"));
					        	 update.append("recentData.processNextStep", new String[]{nextStepInfo.getString("processSteps")});
					        	 update.append("recentData.processNextStepUser", (nextStepInfo.getString("processStepsAssignedTo")).split(","));
					         } 
					         // Only the children of the first step are activated now; later steps
					         // are reached through toBeActivated.
					         if("1".equals(stepObj.getString("stepsExecutionOrder"))){
					        	 update.append("active", true);
					         }
				         // When several steps match the same child, the later step overwrites cond
				         // and $set, so only its update is kept.
				         childQueryObj.append("$set", update);
				}
			}
			// A child with no matching step still adds an empty object, which keeps one entry per
			// child and is skipped in updateChildSteps.
			queryList.add(childQueryObj);
		}
				System.out.println("final query list >>>>>>>>>>>>>"+queryList.toString());
				updateChildSteps(queryList);
			
	}
	
	/**
	 * Runs each built query as a separate $set update on the "thread" collection; if one update
	 * fails partway, the updates before it stay applied.
	 */
	public void updateChildSteps(BasicDBList queryList){
		System.out.println("updateChildSteps >>>>>>>>>>>>>>" +queryList.toString());
		if(queryList.size() > 0 ){
			for(int i=0; i<queryList.size(); i++){
				BasicDBObject queryObj = (BasicDBObject)queryList.get(i);
				// An entry equal to an empty object is a child with no matching step, so no update
				// is sent for it.
				if(!queryObj.equals(new BasicDBObject())){
					BasicDBObject cond = (BasicDBObject)(queryObj.keySet().contains("cond")?queryObj.get("cond"):new BasicDBObject());
					BasicDBObject update = (BasicDBObject)(queryObj.keySet().contains("$set")?queryObj.get("$set"):new BasicDBObject());
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					m_mongoMgr.update(cond, new BasicDBObject("$set", update), false, true, "thread");
				}
			}
		}
	}

}

/*
 * Runs when a parent audit thread is created: it fills in owners and thread ids for the child
 * steps, writes the updated child list back to the parent, and then updates each child thread in
 * the "thread" collection. execute reads recentData and configData from the payload, and only the
 * creation mode goes on to the helpers. Their order matters. updateStepOwner adds an "id" to each
 * matched step object in recentData's processStepsAssignedToUsers and returns those objects keyed
 * by execution order. updateNextStepUser then reads the same objects to build one update per
 * child. The remaining helpers copy audit dates, requested document names and a survey template
 * onto children found at fixed positions in configData.childThreads.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

public class BaselineFDRBoxHandler implements IHandler {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * The two modes read different payload shapes. Creation uses recentData, configData, id and
	 * ownerId. Any other mode uses newRecentData, newConfigData, threadId and the ownerId inside
	 * "data", but none of that is used afterwards.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("----------------inside AuditBoxHandler-----------------");
		System.out.println("\n\n\ndata-------------"+data);
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data")
					: new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
		System.out.println("Available data in ProcessHandler file------------------------------1" + data.toString());
		// An exception from any helper is printed and logged here but not rethrown, so the helpers
		// after it are skipped. updateTemplateIdForSurveyStep is the exception, because it catches
		// its own errors.
		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				System.out.println("insert mode ProcessHandler function------------------------------1"
						+ data.toString());
				// This list is only printed and does not feed any later step.
				BasicDBList issueCorrectionAssignedToUsers = availData.keySet()
						.contains("issueCorrectionAssignedToUsers")
						? (BasicDBList) availData.get("issueCorrectionAssignedToUsers")
						: new BasicDBList();
				System.out.println("issueCorrectionAssignedToUsers : " + issueCorrectionAssignedToUsers);
				// Must run before updateNextStepUser, which splits the "id" this call writes onto
				// each matched step object.
				BasicDBObject childInfoObj = updateStepOwner(availData, confData, threadId);
				System.out.println("\n\n\n\nchildInfoObj : " + childInfoObj);
				updateNextStepUser(availData, confData, threadId, childInfoObj, ownerId);
				// This call and the next two look up children by position: 0 for requested
				// documents, 3 for field work and survey, 4 for CAPs and 6 for closure. A list
				// with fewer than seven children throws inside this call, so the two calls after
				// it are skipped too.
				updateAuditStartDateInClosureStep(event, availData, confData, data, m_mongoMgr);
				crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);
				updateTemplateIdForSurveyStep(event, availData, confData, data, m_mongoMgr);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	/** updating template id and name respective subprocess for survey template*/
	private void updateTemplateIdForSurveyStep(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr){
		// Catches its own errors, so a failure here only skips the survey template update.
		try{
			System.out.println("updateTemplateIdForSurveyStep--->>>");
			// Only the first subProcess entry is used. A missing or empty list throws and lands in
			// the catch below.
			String subProcess = ((BasicDBList)availData.get("subProcess")).get(0).toString();
			int templateId = 0;
			String templateName = "";
			switch(subProcess){
			case "Appeals":
				templateId = 110053;
				templateName = "FDRAuditSurveyForAppeals";
				break;
			case "Claims":
				templateId = 110045;
				templateName = "FDRAuditSurveyForClaims";
				break;
			case "Grievances":
				templateId = 110054;
				templateName = "FDRAuditSurveyForGrievances";
				break;
				// Any subProcess other than the three named ones gets the Claims survey template.
				default:
					templateId = 110045;
					templateName = "FDRAuditSurveyForClaims";
					break;
			}
		    BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
			// Index 3 is the same child that updateAuditStartDateInClosureStep treats as the
			// field-work step.
			String surveyStepThreadId = ((BasicDBObject)childThreads.get(3)).getString("id");
            BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(surveyStepThreadId));
            BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("templateId", templateId)
            		.append("templateName",templateName));
            m_mongoMgr.update(cond, update, false, true, "thread");
		}catch(Exception ex){
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	/** updating audit start date on the closure, caps and field work steps*/
	private void updateAuditStartDateInClosureStep(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr){
		System.out.println("----updateAuditStartDateInClosureStep-----");
		// BasicDBObject.getString returns null for a missing key, so an absent date is written as
		// null by the $set calls below.
		String auditStartDate = availData.getString("auditStartDate");
		String auditStartDateISODate = availData.getString("auditStartDateISODate");
		
		BasicDBList  childThreads = (BasicDBList)confData.get("childThreads");
		// Each child's "id" is stored as a string and parsed to an int, because the thread
		// documents are matched by a numeric id.
		String auditClosureId = ((BasicDBObject)childThreads.get(6)).getString("id");
		String capsStepThreadId = ((BasicDBObject)childThreads.get(4)).getString("id");
		String fieldWorkThreadId = ((BasicDBObject)childThreads.get(3)).getString("id");
		
    		//query to update audit start date in the closure step
    		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(auditClosureId));
            BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.auditStartDate", auditStartDate)
            		.append("recentData.auditStartDateISODate",auditStartDateISODate));
            m_mongoMgr.update(cond, update, false, true, "thread");
            
            m_mongoMgr.update(new BasicDBObject("id", Integer.parseInt(capsStepThreadId)), 
					new BasicDBObject("$set", new BasicDBObject("recentData.auditStartDate", auditStartDate)
	            		.append("recentData.auditStartDateISODate",auditStartDateISODate)),
					false, true, "thread");
			// The field-work step stores the same dates under different field names,
			// dateAuditStarted and dateAuditStartedISODate, and also receives the audit's
			// contracts as auditContractType.
			m_mongoMgr.update(new BasicDBObject("id", Integer.parseInt(fieldWorkThreadId)), 
					new BasicDBObject("$set", new BasicDBObject("recentData.dateAuditStarted", auditStartDate)
	            		.append("recentData.dateAuditStartedISODate",auditStartDateISODate)
	            		.append("recentData.auditContractType", (BasicDBList)availData.get("contracts"))),
					false, true, "thread");
    }
	
	/** cross over doc names for requested docs step*/
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr){
		System.out.println("----Inside crossOverDocsRequested on create audit-----");
		// docsRequestedGrid must be present. An empty grid still writes an empty
		// requestedDocumentInfo list to the child at index 0.
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		if(docsRequested.size() > 0){
			for(int i=0;i<docsRequested.size(); i++){
				docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
			}
		}
		
		System.out.println("docNames--->>>"+docNames);
		BasicDBList  childThreads = (BasicDBList)confData.get("childThreads");
		String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));
        BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo", docNames));
        m_mongoMgr.update(cond, update, false, true, "thread");
	}
	
	//action call function to update the step owner
	public BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData, int threadId) {
		// Each assigned step is paired with the child whose displayName equals its processSteps. A
		// match puts the child's thread id or ids on the step object and the assignee on the
		// child. Steps are returned keyed by stepsExecutionOrder, so a duplicate order keeps only
		// the last step.
		System.out.println("-------------------updateStepOwner---------------------");
		BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads")
				?configData.get("childThreads"):new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (
				recentData.keySet().contains("processStepsAssignedToUsers")
				?recentData.get("processStepsAssignedToUsers"):new BasicDBList());

		BasicDBObject childInfoObj = new BasicDBObject();
		System.out.println("auditStepsAssignedToUsers : "+auditStepsAssignedToUsers);
		for (int i = 0; i < auditStepsAssignedToUsers.size(); i++) {
			BasicDBObject stepObj = (BasicDBObject)auditStepsAssignedToUsers.get(i);
			System.out.println("childThreads --------------" + childThreads);
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				String childIds = "";
				// A child without a displayName throws a NullPointerException here.
				if (childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
					//storing the step's thread ids (replicas joined by commas) on the step object
					if (childObj.getBoolean("replication")) {
						BasicDBList childIdList = (BasicDBList) (childObj.keySet().contains("replicaList")
								?childObj.get("replicaList"):new BasicDBList());
						// Replicas are joined with a leading comma that is then cut off. For
						// example, replicaList [101, 102] builds ",101,102" and stores "101,102",
						// and an empty list stores "0".
						for (Object ids : childIdList) {
							childIds = childIds+","+ids;
						}
						stepObj.put("id", childIds.isEmpty() ? "0" : childIds.substring(1));
					} else {
						// The id must be stored as a String, or the cast fails. A missing id gives
						// "0".
						int thread = childObj.get("id") != null ? Integer.parseInt((String) childObj.get("id")) : 0;
						childIds = thread+"";
						stepObj.put("id", childIds);
					}
					// append overwrites any earlier owner on the same map.
					childObj.append("owner", stepObj.getString("processStepsAssignedTo"));
				}
				
				childThreads.set(j, childObj);
			}
			// Unmatched steps are stored too, without an "id". updateNextStepUser never reads
			// their id, because it only reaches that point for matched steps.
			childInfoObj.put(stepObj.getString("stepsExecutionOrder"), stepObj);
		}

		System.out.println("-------------------updateStepOwner Child---------------------" + childThreads.toString());
		// The whole child list, now carrying owners, replaces the parent's
		// configData.childThreads.
		updateParentStep(threadId, childThreads);
		return childInfoObj;
	}

	public void updateParentStep(int threadId, BasicDBList childThreads) {
		System.out.println("updateParentStep >>>>>>>>>>>" + childThreads.toString());
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// Matches the parent by its numeric id and replaces only the childThreads array inside
		// configData.
		m_mongoMgr.update(new BasicDBObject("id", threadId),
				new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads)), false, false,
				"thread");
	}

	public void updateNextStepUser(BasicDBObject availData, BasicDBObject configData, int threadId,
			BasicDBObject childInfoObj, String ownerId) {
		// Builds one entry per child, in childThreads order. Each entry holds a "cond" and a
		// "$set" map. A child with no matching step adds an empty map, which updateChildSteps
		// skips.
		System.out.println("-------------------updateNextStepUser---------------------");
		BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads")
				?configData.get("childThreads"):new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (
				availData.keySet().contains("processStepsAssignedToUsers")?
						availData.get("processStepsAssignedToUsers"):new BasicDBList());
		BasicDBList queryList = new BasicDBList();
		//loop over child steps of parent step
		for (int i = 0; i < childThreads.size(); i++) {
			BasicDBObject childObj = (BasicDBObject) childThreads.get(i);
			BasicDBObject childQueryObj = new BasicDBObject();
			// loop over step with assigned users
			for (int j = 0; j < auditStepsAssignedToUsers.size(); j++) {
				BasicDBObject stepObj = (BasicDBObject)auditStepsAssignedToUsers.get(j);
				System.out.println("stepObj --------------------" + stepObj.toString());
				//condition to compare step name
				if (childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
					// fetching current step and finding next step from execution order
					int currStep = (stepObj.getString("stepsExecutionOrder") != null ? Integer.parseInt(stepObj.getString("stepsExecutionOrder")) : 0);
					int nextStep = currStep + 1;
					//split the ids to find multiple thread objects
					String[] ids = stepObj.getString("id").split(",");
					BasicDBList nextStepsIds = new BasicDBList();
					for (String id : ids) {
						nextStepsIds.add(Integer.parseInt(id));
					}
					BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", nextStepsIds));
					childQueryObj.put("cond", cond);
					BasicDBObject update = new BasicDBObject();
					String assignedTo = stepObj.getString("processStepsAssignedTo");
					System.out.println("assignto >>>>>>>>>>>>>>>" + assignedTo);

					// Assignees are stored as a comma-separated string and split into an array. A
					// null processStepsAssignedTo throws here.
					update = new BasicDBObject("recentData.assignedTo",
							assignedTo.split(","));
					BasicDBList capAdmin = new BasicDBList();
					// The audit owner becomes the only capAdmin on every matched child.
					capAdmin.add(ownerId);
					update.append("recentData.capAdmin", capAdmin);

					// condition to check if a next step exists
					if (childInfoObj.keySet().contains(Integer.toString(nextStep))) {
						BasicDBObject nextStepInfo = (BasicDBObject) childInfoObj.get(Integer.toString(nextStep));
						update.append("recentData.toBeActivated", nextStepInfo.get("id"));
						update.append("recentData.processNextStep",
								new String[] { nextStepInfo.getString("processSteps") });
						update.append("recentData.processNextStepUser",
								nextStepInfo.getString("processStepsAssignedTo").split(","));
					}
					// Only the step with execution order "1" starts out active.
					if("1".equals(stepObj.getString("stepsExecutionOrder"))){
						update.append("active", true);
					}

					// If several steps share one displayName, the last match overwrites cond and
					// $set for this child.
					childQueryObj.append("$set", update);
 
				} 

			}
			// Entries are added even when empty, so queryList always has one entry per child.
			queryList.add(childQueryObj);
		}
		System.out.println("final query list >>>>>>>>>>>>>" + queryList.toString());
		updateChildSteps(queryList);
	}

	public void updateChildSteps(BasicDBList queryList) {
		System.out.println("updateChildSteps >>>>>>>>>>>>>>" + queryList.toString());
		// Each "$set" map built in updateNextStepUser is wrapped in a new $set for the update
		// call. An entry that lacks cond falls back to an empty condition map.
		if (queryList.size() > 0) {
			for (int i = 0; i < queryList.size(); i++) {
				BasicDBObject queryObj = (BasicDBObject) queryList.get(i);
				if (!queryObj.equals(new BasicDBObject())) {
					BasicDBObject cond = (BasicDBObject) (queryObj.keySet().contains("cond") ? queryObj.get("cond")
							: new BasicDBObject());
					BasicDBObject update = (BasicDBObject) (queryObj.keySet().contains("$set") ? queryObj.get("$set")
							: new BasicDBObject());
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					m_mongoMgr.update(cond, new BasicDBObject("$set", update), false, true, "thread");
				}
			}
		}
	}

}

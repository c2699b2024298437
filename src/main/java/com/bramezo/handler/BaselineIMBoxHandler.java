/*
 * Runs when an audit thread is created, setting up its child step threads from the creation
 * payload; other modes only read their fields and then stop. It assigns owners and step ids to the
 * child threads in configData.childThreads, then writes assignees, next-step links and activation
 * to each step thread. It then copies the first process and subProcess values, dates and requested
 * document names into child steps found by display name. updateStepOwner must run before
 * updateNextStepUser, because it writes the "id" field into the same processStepsAssignedToUsers
 * entries that updateNextStepUser splits. All writes go to the "thread" collection through the
 * MongoDBManager singleton.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BaselineIMBoxHandler implements IHandler {

	/**
	 * Shared by all instances; only the catch in execute writes to it.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * The payload's key names depend on mode: creation uses recentData, configData, id and
	 * ownerId, while other modes use newRecentData, newConfigData, threadId and an ownerId nested
	 * under data.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)  throws Exception {
		System.out.println("----------------inside IM Box Handler-----------------");
		
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		
		// On create audit mode
		if (mode == IHandler.ON_THREAD_CREATED) {
			
			availData = (BasicDBObject) data.get("recentData");
			// A missing configData becomes an empty object, so the later childThreads lookups find
			// no steps.
			confData =  (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		}else{
			//Other All Event mode
			availData =  (BasicDBObject) data.get("newRecentData");
			// Without a nested data object, getString returns null and ownerId stays null.
			BasicDBObject dataAvail =  (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
			
		}
		
		System.out.println("Available data in ProcessHandler file------------------------------1"+data.toString());
		
		// Any exception from the steps below is logged and swallowed, so execute does not throw
		// it. The steps after the failing one are skipped.
		try{
			if(mode ==IHandler.ON_THREAD_CREATED){
				System.out.println("insert mode ProcessHandler function------------------------------1"+data.toString());
				
				BasicDBList issueCorrectionAssignedToUsers = (availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList) availData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
				System.out.println("issueCorrectionAssignedToUsers : "+ issueCorrectionAssignedToUsers);
				
				// Returns the assigned steps keyed by their stepsExecutionOrder string. It also
				// stores each step's child thread ids in its entry under "id".
				BasicDBObject childInfoObj = updateStepOwner(availData, confData, threadId);
				System.out.println("\n\n\n\nchildInfoObj : "+ childInfoObj);
				
				updateNextStepUser(availData, confData, threadId, childInfoObj, ownerId);
				
				// Crossing over Data from the parent thread.
				updateDataInSampleCaseStep(event, availData, confData, data, m_mongoMgr);
				updateDataInSupportingDocstep(event, availData, confData, data, m_mongoMgr);
				updateDataInFieldWorkstep(event, availData, confData, data, m_mongoMgr);
				// An empty docsRequestedGrid still writes an empty list, clearing
				// requestedDocumentInfo on that step.
				crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);
				
				// getInt throws when previousThreadId is absent, and the catch below logs it.
				// process must hold at least one element.
				System.out.println(availData.getInt("previousThreadId")+"   "+((BasicDBList) availData.get("process")).get(0));
				
				// Look up the child threads of the previous audit, if there is one.
				if(availData.getInt("previousThreadId")!=0){
					System.out.println("Eligible for crossing over previous data.");
					pushRecordsIntoSlaveThreads(data, availData.getInt("previousThreadId"), m_mongoMgr);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();

			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Reads the new child threads from the payload and the previous thread's childThreads from the
	 * "thread" collection by id, and prints both. It performs no database writes.
	 */
	private void pushRecordsIntoSlaveThreads(BasicDBObject data, int previousThreadId, MongoDBManager m_mongoMgr) {
		System.out.println("---------------Inside pushRecordsIntoSlaveThreads----------------------");
		BasicDBObject newConfigData = (BasicDBObject) data.get("configData");
		BasicDBList newChildThreads = (BasicDBList) newConfigData.get("childThreads");
		System.out.println("newChildThreads --- >>>" + newChildThreads);
		
		// fetching previous thread data
		DBObject searchById = new BasicDBObject().append("id", previousThreadId);
		BasicDBObject preThreadData = m_mongoMgr.findOne(searchById, "thread");
		System.out.println("previousThreadData----->>>>>"+preThreadData);
		BasicDBObject preThreadConfigData = (BasicDBObject) preThreadData.get("configData");
		BasicDBList preChildThreads = (BasicDBList) preThreadConfigData.get("childThreads");
		System.out.println("preChildThreads --- >>>" + preChildThreads);
		
		
	}

	/**
	 * Copies the first process and subProcess elements into recentData of the child thread named
	 * "Sample Cases". If no such step exists, getStepId returns 0 and the condition matches id 0.
	 */
	private void updateDataInSampleCaseStep(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----updateDataInSampleCaseStep-----");
		BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
		BasicDBList process = (BasicDBList) availData.get("process");
		
		int sampleCaseStepId = getStepId(data,"Sample Cases");
		BasicDBObject cond = new BasicDBObject("id", sampleCaseStepId);
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.subProcess", subProcess.get(0))
																	.append("recentData.process", process.get(0)));
		m_mongoMgr.update(cond, update, false, true, "thread");
		
	}

	/**
	 * Unlike the other copy steps, this one catches its own exceptions, so an unparsable date
	 * skips only this step.
	 */
	private void updateDataInSupportingDocstep(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		try{
		System.out.println("----updateDataInSupportingDocstep-----");
		BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
		BasicDBList process = (BasicDBList) availData.get("process");
		// Reads monitoringReviewStartDate, whereas the field work step reads monitoringStartDate.
		String monitoringStartDate = availData.getString("monitoringReviewStartDate");
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		Date strtDate = sdf.parse(monitoringStartDate);
		Calendar cal = Calendar.getInstance();
		cal.setTime(strtDate);
		// Calendar.MONTH counts January as 0, so adding 1 gives months 1 to 12. SimpleDateFormat
		// is lenient by default, so an out-of-range month rolls into the next year rather than
		// failing.
		int month = cal.get(cal.MONTH) +1;
		int year = cal.get(cal.YEAR);
		System.out.println("month-->>>"+month);
		
		int supportingDocStepId = getStepId(data,"Supporting Doc Submission and Review");
		
		BasicDBObject cond = new BasicDBObject("id", supportingDocStepId);
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.subProcess", subProcess.get(0))
																	.append("recentData.process", process.get(0))
																	.append("recentData.yearValue", year)
																	.append("recentData.monthValue", month));
		m_mongoMgr.update(cond, update, false, true, "thread");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the child thread whose displayName matches case-insensitively and returns its id
	 * parsed from a string. It returns 0 when configData, childThreads or a match is missing, or
	 * when any exception occurs. A missing configData falls back to a list whose cast to
	 * BasicDBObject fails, which the catch also turns into 0.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		System.out.println("parentInfo--->>>"+parentInfo);
		System.out.println("stepName--->>>"+StepName);
		int id = 0;
		try{
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBList());
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
			
			for(int j =0; j<childThreads.size(); j++){
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				
				// A child without displayName throws here, and the search ends with 0.
				if(childObj.getString("displayName").equalsIgnoreCase(StepName)){
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return id;
	}

	/**
	 * Copies the process and subProcess heads and stores monitoringStartDate, unparsed, as
	 * dateAuditStarted on the "Field Work" step.
	 */
	private void updateDataInFieldWorkstep(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----update Field work step-----");
		BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
		BasicDBList process = (BasicDBList) availData.get("process");
		String monitoringStartDate = availData.getString("monitoringStartDate");
		
		
		int fieldWorkStepId = getStepId(data,"Field Work");
		BasicDBObject cond = new BasicDBObject("id", fieldWorkStepId);
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.subProcess", subProcess.get(0))
																	.append("recentData.process", process.get(0))
																	.append("recentData.dateAuditStarted", monitoringStartDate));
		m_mongoMgr.update(cond, update, false, true, "thread");
		
	}

	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
	BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----Inside crossOverDocsRequested on create audit-----");
		// A missing grid makes the size call throw, and execute's catch handles it.
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		if (docsRequested.size() > 0) {
			for (int i = 0; i < docsRequested.size(); i++) {
				docNames.add(((BasicDBObject) docsRequested.get(i)).getString("documentName"));
			}
		}

		int docsReqThreadId = getStepId(data, "Doc Submission and Review");
		BasicDBObject cond = new BasicDBObject("id", docsReqThreadId);
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentInfo", docNames));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}
	

	/**
	 * Matches each assigned step to child threads by exact, case-sensitive displayName, unlike
	 * getStepId. On a match it writes the child ids into the step and the assignee into the child
	 * as owner, then saves all child threads to the parent. Steps with no matching child get no
	 * "id". Two steps with the same execution order leave only the later one in the returned map.
	 */
	public BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData, int threadId) {
		System.out.println("-------------------updateStepOwner---------------------");
		BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads") ? configData.get("childThreads") : new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (recentData.keySet().contains("processStepsAssignedToUsers") ? recentData.get("processStepsAssignedToUsers") : new BasicDBList());
		
		BasicDBObject childInfoObj = new BasicDBObject();
		System.out.println("auditStepsAssignedToUsers : "+auditStepsAssignedToUsers);
		for(int i = 0 ; i< auditStepsAssignedToUsers.size(); i++){
			BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(i);
			
			System.out.println("childThreads --------------"+childThreads);
			for(int j = 0; j< childThreads.size(); j++){
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				
				String childIds = "";
				if(childObj.getString("displayName").equals(stepObj.getString("processSteps"))){
					
					// A replicated step takes every id in replicaList joined by commas, so [12,
					// 13] gives "12,13". An empty replicaList gives "0".
					if(childObj.getBoolean("replication")){
						BasicDBList childIdList = (BasicDBList) (childObj.keySet().contains("replicaList") ? childObj.get("replicaList") : new BasicDBList());
						for(Object ids : childIdList){
							childIds += ","+ids;
						}
						// The leading comma from the loop is dropped by substring(1).
						stepObj.put("id", childIds.isEmpty() ? "0" : childIds.substring(1));
					}else{
						// The child id is expected as a string, so "7" gives "7"; an absent id
						// gives "0".
						int thread = childObj.get("id") != null ? Integer.parseInt((String) childObj.get("id")) : 0;
						childIds = thread + "";
						stepObj.put("id", childIds);
					}
					
					// the users assigned to the step become its owner
					childObj.append("owner", stepObj.getString("processStepsAssignedTo"));
				}
				
				childThreads.set(j, childObj);
				
			}
			// Keyed by execution order as a string, such as "2", so updateNextStepUser can look up
			// the step that follows with Integer.toString(currStep + 1).
			childInfoObj.put(stepObj.getString("stepsExecutionOrder"), stepObj);
		}
		System.out.println("-------------------updateStepOwner Child---------------------"+childThreads.toString());
		updateParentStep(threadId, childThreads);
		return childInfoObj;
	}
	
	/**
	 * Overwrites configData.childThreads on the parent thread with the list carrying owners.
	 */
	public void updateParentStep(int threadId, BasicDBList childThreads) {
		System.out.println("updateParentStep >>>>>>>>>>>"+childThreads.toString());
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		
		m_mongoMgr.update(new BasicDBObject("id", threadId), 
				new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads)),
				false, false, "thread");
	}

	/**
	 * Adds one query entry per child thread, in childThreads order. A matched child gets an $in
	 * condition on its step ids plus the fields to set. An unmatched child leaves an empty entry
	 * that updateChildSteps skips. If several assigned steps match one child, the last match
	 * replaces cond and $set.
	 */
	public void updateNextStepUser(BasicDBObject availData, BasicDBObject configData, int threadId, BasicDBObject childInfoObj, String ownerId) {
		
		System.out.println("-------------------updateNextStepUser---------------------");
		
		BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads") ? configData.get("childThreads") : new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (availData.keySet().contains("processStepsAssignedToUsers") ? availData.get("processStepsAssignedToUsers") : new BasicDBList());
		
		// constructing a query list to save the data in DB.
		BasicDBList queryList = new BasicDBList();
		
		for(int i = 0; i< childThreads.size(); i++){
			BasicDBObject childObj = (BasicDBObject) childThreads.get(i);
			BasicDBObject childQueryObj = new BasicDBObject();
			
			for(int j = 0; j< auditStepsAssignedToUsers.size(); j++){
				
				BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(j);
				System.out.println("stepObj --------------------"+stepObj.toString());
				
				if(childObj.getString("displayName").equals(stepObj.getString("processSteps"))){
					
					// A step without an order counts as 0, so it links to the step ordered "1".
					int currStep = (stepObj.getString("stepsExecutionOrder") != null) ? Integer.parseInt(stepObj.getString("stepsExecutionOrder")) : 0;
					int nextStep = currStep + 1;
					
					// "12,13" becomes [12, 13], so every replica of the step receives the same
					// update. Without the "id" that updateStepOwner writes, this line throws.
					String[] ids = stepObj.getString("id").split(",");
					BasicDBList nextStepsIds = new BasicDBList();
					
					for(String id : ids){
						
						nextStepsIds.add(Integer.parseInt(id));
					}
					
					
					BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", nextStepsIds));
					childQueryObj.put("cond", cond);
					
					BasicDBObject update = new BasicDBObject();
					 String assignedTo = stepObj.getString("processStepsAssignedTo");
					 System.out.println("assignto >>>>>>>>>>>>>>>"+assignedTo);
					 // An assignee string such as "u1,u2" is stored as the array ["u1", "u2"].
					 update = new BasicDBObject("recentData.assignedTo", assignedTo.split(","));
					 
					 BasicDBList capAdmin = new BasicDBList();
					 // capAdmin is a one-element list holding the parent's owner.
					 capAdmin.add(ownerId);
					 update.append("recentData.capAdmin", capAdmin); 
					 
					// Step 2 receives step 3's ids, name and users. The last step, with no
					// successor in the map, gets none of these fields.
					if(childInfoObj.keySet().contains(Integer.toString(nextStep))){
						
						BasicDBObject nextStepInfo = (BasicDBObject) childInfoObj.get(Integer.toString(nextStep));
						update.append("recentData.toBeActivated", nextStepInfo.get("id"));
						update.append("recentData.processNextStep", new String[]{nextStepInfo.getString("processSteps")});
						update.append("recentData.processNextStepUser", nextStepInfo.getString("processStepsAssignedTo").split(","));
					}
					
					// Only the step ordered "1" is activated; the others wait for toBeActivated to
					// reach them.
					if("1".equals(stepObj.getString("stepsExecutionOrder"))){
						update.append("active", true);
					}
					
					childQueryObj.append("$set",update);
				} 
			}
			queryList.add(childQueryObj);
		}
		
		System.out.println("final query list >>>>>>>>>>>>>"+queryList.toString());
		updateChildSteps(queryList);
	}
	
	/**
	 * Call DB to save the data of each step using the query list created by updateNextStepUser
	 * 
	 * @param queryList
	 */
	public void updateChildSteps(BasicDBList queryList) {
		
		System.out.println("updateChildSteps >>>>>>>>>>>>>>"+queryList.toString());
		
		if(queryList.size() > 0)
		{
			for(int i = 0; i< queryList.size(); i++)
			{
				BasicDBObject queryObj = (BasicDBObject) queryList.get(i);
				if(!queryObj.equals(new BasicDBObject()))
				{
					BasicDBObject cond = (BasicDBObject) (queryObj.keySet().contains("cond") ? queryObj.get("cond") : new BasicDBObject());
					BasicDBObject update = (BasicDBObject) (queryObj.keySet().contains("$set") ? queryObj.get("$set") : new BasicDBObject());
					
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					// Each entry's stored field map is wrapped in $set again, since the entry
					// keeps the fields only under its own "$set" key.
					m_mongoMgr.update(cond, new BasicDBObject("$set", update), false, true, "thread");
				}
			}
		}
	}
}

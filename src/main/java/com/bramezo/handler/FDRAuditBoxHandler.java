/*
 * Reacts to thread events for an audit record by pushing its step assignments, dates and activity
 * type into its child step threads in the "thread" collection. Work happens only when a thread is
 * created: execute pulls recentData, configData, id and ownerId from the payload, then runs four
 * steps in a fixed order. updateStepOwner stamps each assigned step with its child thread id(s)
 * and each matched child with its owner, saves the child list on the parent, and returns the steps
 * keyed by execution order. updateNextStepUser relies on those stamped ids and that map to build
 * one $set per child, which updateChildSteps applies. The last two steps copy the monitoring start
 * dates and the activity type into child threads chosen by fixed list positions.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

/**
 * Holds no instance state, so every value moves between the steps through method arguments and the
 * shared payload objects.
 */
public class FDRAuditBoxHandler implements IHandler{
	
	/**
	 * Static logger, used only to record the exceptions caught in execute.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	/**
	 * Reads the payload in one of two shapes: on creation the fields sit at top level (recentData,
	 * configData, id, ownerId); otherwise they sit under newRecentData, newConfigData, threadId
	 * and data.ownerId. The second shape is read, but every update below runs only in creation
	 * mode.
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
		
		// mode 3 is the insert call
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// configData is optional on creation; an absent key yields an empty object, so
			// updateStepOwner and updateNextStepUser then find no child threads.
			confData = (data.keySet().contains("configData")
					? (BasicDBObject) data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (data.keySet().contains("data")
					? (BasicDBObject) data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) (data.get("newConfigData"));

			threadId = data.getInt("threadId");
			// When the data key is absent, dataAvail is empty and ownerId becomes null.
			ownerId = dataAvail.getString("ownerId");
		}

		System.out.println(
				"Available data in ProcessHandler file------------------------------1" + data.toString());
		// An exception from any of the four steps is printed and logged, not rethrown, so updates
		// sent before the failure stay in place and the caller sees a normal return.
		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				System.out.println(
						"insert mode ProcessHandler function------------------------------1" + data.toString());
				BasicDBList issueCorrectionAssignedToUsers = (availData.keySet()
						.contains("issueCorrectionAssignedToUsers")
								? (BasicDBList) availData.get("issueCorrectionAssignedToUsers")
								: new BasicDBList());
				System.out.println("issueCorrectionAssignedToUsers : " + issueCorrectionAssignedToUsers);
				// Must run before updateNextStepUser, which splits an id field on each step object
				// in recentData's processStepsAssignedToUsers that only updateStepOwner writes
				// into those same objects.
				BasicDBObject childInfoObj = updateStepOwner(availData, confData, threadId);
				System.out.println("\n\n\n\nchildInfoObj : "+childInfoObj);
				updateNextStepUser(availData, confData, threadId,childInfoObj,ownerId);
				updateMonitoringStartDateInClosureStep(event, availData,confData,data, m_mongoMgr);
				crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	
	/**
	 * Copies the two monitoring start date strings from the audit's recentData onto the closure
	 * child thread; a missing source field is written as null. configData.childThreads must hold
	 * at least seven entries, and that entry's id must parse as an integer.
	 */
	private void updateMonitoringStartDateInClosureStep(ActionEvent event, BasicDBObject availData,
			BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----updateMonitoringStartDateInClosureStep-----");
		String monitoringStartDate = availData.getString("monitoringStartDate");
		String monitoringStartDateISODate = availData.getString("monitoringStartDateISODate");
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		// the seventh child thread is the audit closure step
		String auditClosureId = ((BasicDBObject)childThreads.get(6)).getString("id");
		
		BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(auditClosureId));
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.monitoringStartDate",monitoringStartDate).append("recentData.monitoringStartDateISODate", monitoringStartDateISODate));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}


	/**
	 * Collects documentName from each row of docsRequestedGrid, e.g. rows named "A" and "B" give
	 * ["A","B"], and sets that list plus the activity type on the first child. Children two
	 * through seven get the activity type only. The grid must be present and childThreads must
	 * hold at least seven entries; with fewer, get throws after the earlier children are already
	 * updated.
	 */
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData,
			BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr){
		System.out.println("----Inside crossOverDocsRequested on create audit-----");
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		if(docsRequested.size() > 0){
			for(int i = 0;i < docsRequested.size();i++){
				docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
			}
		}

		String activityType = availData.getString("activityType");
		System.out.println("docNames--->>>"+docNames);
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		// the first child thread receives the requested document names
		String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
		BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo",docNames).append("recentData.activityType", activityType));
		m_mongoMgr.update(cond, update, false, true, "thread");
		
		String threadId2 = ((BasicDBObject)childThreads.get(1)).getString("id");
		BasicDBObject cond2 = new BasicDBObject("id",Integer.parseInt(threadId2));
		BasicDBObject update2 = new BasicDBObject("$set",new BasicDBObject("recentData.activityType", activityType));
		m_mongoMgr.update(cond2, update2, false, true, "thread");
		
		String threadId3 = ((BasicDBObject)childThreads.get(2)).getString("id");
		BasicDBObject cond3 = new BasicDBObject("id",Integer.parseInt(threadId3));
		BasicDBObject update31 = new BasicDBObject("$set",new BasicDBObject("recentData.activityType", activityType));
		m_mongoMgr.update(cond3, update31, false, true, "thread");
		
		String threadId4 = ((BasicDBObject)childThreads.get(3)).getString("id");
		BasicDBObject cond4 = new BasicDBObject("id",Integer.parseInt(threadId4));
		BasicDBObject update41 = new BasicDBObject("$set",new BasicDBObject("recentData.activityType", activityType));
		m_mongoMgr.update(cond4, update41, false, true, "thread");
		
		String threadId5 = ((BasicDBObject)childThreads.get(4)).getString("id");
		BasicDBObject cond5 = new BasicDBObject("id",Integer.parseInt(threadId5));
		BasicDBObject update51 = new BasicDBObject("$set",new BasicDBObject("recentData.activityType", activityType));
		m_mongoMgr.update(cond5, update51, false, true, "thread");
		
		String threadId6 = ((BasicDBObject)childThreads.get(5)).getString("id");
		BasicDBObject cond6 = new BasicDBObject("id",Integer.parseInt(threadId6));
		BasicDBObject update61 = new BasicDBObject("$set",new BasicDBObject("recentData.activityType", activityType));
		m_mongoMgr.update(cond6, update61, false, true, "thread");
		
		String threadId7 = ((BasicDBObject)childThreads.get(6)).getString("id");
		BasicDBObject cond7 = new BasicDBObject("id",Integer.parseInt(threadId7));
		BasicDBObject update71 = new BasicDBObject("$set",new BasicDBObject("recentData.activityType", activityType));
		m_mongoMgr.update(cond7, update71, false, true, "thread");
		
		System.out.println("activityType : "+ activityType);
		
	}

	/**
	 * Matches steps to child threads by comparing a child's displayName with a step's
	 * processSteps, and records each match on both objects in place: the step gets id, the child
	 * gets owner. Steps are returned keyed by their stepsExecutionOrder string; two steps with the
	 * same order leave only the later one, and a step that matches no child is still returned,
	 * without an id.
	 */
	public BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData, int threadId) {
		System.out.println("-------------------updateStepOwner---------------------");
		BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads")
				? configData.get("childThreads") : new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (recentData.keySet()
				.contains("processStepsAssignedToUsers") ? recentData.get("processStepsAssignedToUsers")
						: new BasicDBList());
		BasicDBObject childInfoObj = new BasicDBObject();
		System.out.println("auditStepsAssignedToUsers : " + auditStepsAssignedToUsers);
		for(int i = 0 ; i<auditStepsAssignedToUsers.size();i++) {
			BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(i);
			System.out.println("childThreads --------------"+childThreads);
			for(int j = 0;j<childThreads.size();j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				String childIds = "";
				if (childObj.getString("displayName").equals(stepObj.getString("processSteps"))){
					// replicated steps carry all replica thread ids, comma-separated
					if(childObj.getBoolean("replication")){
						BasicDBList childIdList = (BasicDBList) (childObj.keySet().contains("replicaList")
								? childObj.get("replicaList") : new BasicDBList());
						for(Object ids : childIdList) {
							childIds+=","+ids;
						}
						stepObj.put("id", childIds.isEmpty() ? "0" : childIds.substring(1));
					}
					else {
						// The id is kept as a string so both branches give step id the same form;
						// a child with no id gives "0".
						int thread = (childObj.get("id") != null ? Integer.parseInt((String) childObj.get("id")) : 0);
						childIds = thread+"";
						stepObj.put("id", childIds);
					}
					// append replaces any earlier owner, so when several steps match one child,
					// the last step's assignee is kept.
					childObj.append("owner", stepObj.getString("processStepsAssignedTo"));
				}
				childThreads.set(j, childObj);
			}
			childInfoObj.put(stepObj.getString("stepsExecutionOrder"), stepObj);
		}
		System.out.println("-------------------updateStepOwner Child---------------------"+childThreads.toString());
		// Writes the whole child list, now carrying owners, into the parent thread's
		// configData.childThreads.
		updateParentStep(threadId, childThreads);
		return childInfoObj;
	}
	
	public void updateParentStep(int threadId, BasicDBList childThreads) {
		System.out.println("updateParentStep >>>>>>>>>>>"+childThreads.toString());
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id",threadId), new BasicDBObject("$set",new BasicDBObject("configData.childThreads",childThreads)),false, false, "thread");
	}
	
	/**
	 * Builds one query entry per child thread, in childThreads order. A child with no matching
	 * step contributes an empty object, which updateChildSteps skips; if several steps match the
	 * same child, the later step's cond and $set replace the earlier ones.
	 */
	public void updateNextStepUser(BasicDBObject availData, BasicDBObject configData, int threadId,
			BasicDBObject childInfoObj, String ownerId) {
		System.out.println("-------------------updateNextStepUser---------------------");
		BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads")
				? configData.get("childThreads") : new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (availData.keySet()
				.contains("processStepsAssignedToUsers") ? availData.get("processStepsAssignedToUsers")
						: new BasicDBList());
		BasicDBList queryList = new BasicDBList();
		for (int i = 0; i < childThreads.size(); i++) {
			BasicDBObject childObj = (BasicDBObject) childThreads.get(i);
			BasicDBObject childQueryObj = new BasicDBObject();
			for (int j = 0; j < auditStepsAssignedToUsers.size(); j++) {
				BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(j);
				System.out.println("stepObj --------------------"+stepObj.toString());
				if (childObj.getString("displayName")
						.equals(stepObj.getString("processSteps"))) {
					int currStep = (stepObj.getString("stepsExecutionOrder") != null
							? Integer.parseInt(stepObj.getString("stepsExecutionOrder")) : 0);
					int nextStep = currStep + 1;
					// Example: id "101,102" from a replicated step gives cond {id: {$in: [101,
					// 102]}}, so every replica gets the same update; a non-numeric part makes
					// parseInt throw.
					String[] ids = stepObj.getString("id").split(",");
					BasicDBList nextStepsIds = new BasicDBList();
					for (String id : ids) {
						nextStepsIds.add(Integer.parseInt(id));
					}

					BasicDBObject cond = new BasicDBObject("id",
							new BasicDBObject("$in", nextStepsIds));
					childQueryObj.put("cond", cond);
					BasicDBObject update = new BasicDBObject();
					String assignedTo = stepObj.getString("processStepsAssignedTo");
					System.out.println("assignto >>>>>>>>>>>>>>>"+assignedTo);
					// The comma-separated assignee string is stored as an array of users; a null
					// processStepsAssignedTo makes split throw.
					update = new BasicDBObject("recentData.assignedTo", assignedTo.split(","));
					BasicDBList capAdmin = new BasicDBList();
					capAdmin.add(ownerId);

					update.append("recentData.capAdmin", capAdmin);
					// link this step to the one that follows in execution order
					if(childInfoObj.keySet().contains(Integer.toString(nextStep))){
						// Example: a step with order "2" looks up key "3"; if it exists,
						// toBeActivated gets that step's id string, such as "103" or "104,105",
						// and its name and users are stored as arrays. The last step in order has
						// no such key, so these fields stay unset, while a step with no order gets
						// nextStep 1 and links to step "1".
						BasicDBObject nextStepInfo = (BasicDBObject) childInfoObj.get(Integer.toString(nextStep));

						update.append("recentData.toBeActivated", nextStepInfo.get("id"));
						update.append("recentData.processNextStep",
								new String[] { nextStepInfo.getString("processSteps") });
						update.append("recentData.processNextStepUser", nextStepInfo.getString("processStepsAssignedTo").split(","));
					}
					// Only the step whose order is exactly "1" is activated.
					if ("1".equals(stepObj.getString("stepsExecutionOrder"))) {
						update.append("active", true);
					}
					childQueryObj.append("$set", update);
				}
			}
			queryList.add(childQueryObj);
		}

		System.out.println("final query list >>>>>>>>>>>>>"+queryList.toString());
		updateChildSteps(queryList);
	}
	
	/**
	 * Applies each non-empty entry as a $set on the threads matched by its cond.
	 * updateNextStepUser writes cond and $set together, so every non-empty entry carries both.
	 */
	public void updateChildSteps(BasicDBList queryList) {
		System.out.println("updateChildSteps >>>>>>>>>>>>>>"+queryList.toString());
		if (queryList.size() > 0) {
			for (int i = 0; i < queryList.size(); i++) {
				BasicDBObject queryObj = (BasicDBObject) queryList.get(i);
				if (!queryObj.equals(new BasicDBObject())) {
					BasicDBObject cond = (BasicDBObject) (queryObj.keySet().contains("cond")
							? queryObj.get("cond") : new BasicDBObject());
					BasicDBObject update = (BasicDBObject) (queryObj.keySet().contains("$set")
							? queryObj.get("$set") : new BasicDBObject());
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					m_mongoMgr.update(cond, new BasicDBObject("$set", update), false, true,
							"thread");
				}
			}
		}
	}
}

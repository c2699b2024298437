/*
 * Sets up the child step threads of a newly created parent thread in the "thread" collection,
 * using the parent's step assignments and audit data. In create mode, updateStepOwner matches each
 * assignment row to child threads by display name, records child ids on the row and owners on the
 * children, and saves the child list to the parent. updateNextStepUser then reads those ids and
 * writes assignees, the owner as capAdmin and next-step details into each child. Further calls
 * copy process, sub-process, dates and requested document names into steps found by name. The
 * shared childThreads and assignment objects are changed in place, so this call order matters.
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

public class DRHCP_IMBoxHandler implements IHandler {
	/**
	 * Used only in execute's catch block, where exceptions from the create-mode steps are logged.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * The mode picks which keys hold the thread data: create mode reads recentData, configData, id
	 * and ownerId, and other modes read newRecentData, newConfigData, threadId and data.ownerId.
	 * These reads sit outside the try, so any exception they throw reaches the caller. Only create
	 * mode writes anything.
	 */
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("----------------inside IM Box Handler-----------------");
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// A missing configData becomes an empty object, so no child threads are found and the
			// step updates below look up id 0.
			confData = (BasicDBObject) ((data.keySet().contains("configData")) ? data.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) ((data.keySet().contains("data")) ? data.get("data")
					: new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
		System.out.println("Available data in ProcessHandler file------------------------------1" + data.toString());
		try {
			// Any exception in the steps below skips the remaining steps and is printed and
			// logged, not rethrown.
			if (mode == IHandler.ON_THREAD_CREATED) {
				System.out.println(
						"insert mode ProcessHandler function------------------------------1" + data.toString());
				BasicDBList issueCorrectionAssignedToUsers = (availData.keySet()
						.contains("issueCorrectionAssignedToUsers"))
								? (BasicDBList) availData.get("issueCorrectionAssignedToUsers")
								: new BasicDBList();
				System.out.println("issueCorrectionAssignedToUsers : " + issueCorrectionAssignedToUsers);
				// Must run before updateNextStepUser, because it writes the "id" string on each
				// assignment row, and updateNextStepUser splits and parses that string.
				BasicDBObject childInfoObj = updateStepOwner(availData, confData, threadId);
				System.out.println("\n\n\n\nchildInfoObj : " + childInfoObj);
				updateNextStepUser(availData, confData, threadId, childInfoObj, ownerId);
				// Each of these calls finds its target child thread by display name through
				// getStepId and writes into that thread's recentData.
				updateDataInSampleCaseStep(event, availData, confData, data, m_mongoMgr);
				updateDataInSupportingDocstep(event, availData, confData, data, m_mongoMgr);
				updateDataInFieldWorkstep(event, availData, confData, data, m_mongoMgr);
				crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);
				System.out.println(availData.getInt("previousThreadId")+"   "+((BasicDBList) availData.get("process")).get(0));
			// A nonzero previousThreadId links this thread to an earlier one, whose child thread
			// list is then read.
			if(availData.getInt("previousThreadId")!=0){
				System.out.println("Eligible for crossing over previous data.");
				pushRecordsIntoSlaveThreads(data, availData.getInt("previousThreadId"), m_mongoMgr);
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}

	}
	
	/**
	 * Loads the previous thread by id from the thread collection and reads the childThreads lists
	 * of both the current and the previous configData. It only prints them and writes nothing.
	 */
	private void pushRecordsIntoSlaveThreads(BasicDBObject data,
		int previousThreadId, MongoDBManager m_mongoMgr) {
		System.out
				.println("---------------Inside pushRecordsIntoSlaveThreads----------------------");
		BasicDBObject newConfigData = (BasicDBObject) data.get("configData");
		BasicDBList newChildThreads = (BasicDBList) newConfigData.get("childThreads");

		System.out.println("newChildThreads --- >>>" + newChildThreads);

		DBObject searchById = new BasicDBObject().append("id", previousThreadId);

		BasicDBObject preThreadData = m_mongoMgr.findOne(searchById, "thread");

		System.out.println("previousThreadData----->>>>>" + preThreadData);
		
		BasicDBObject preThreadConfigData = (BasicDBObject) preThreadData.get("configData");
		BasicDBList preChildThreads = (BasicDBList) preThreadConfigData.get("childThreads");
		
		System.out.println("preChildThreads --- >>>" + preChildThreads);
	}

/**
 * Copies only the first element of the subProcess and process lists, plus
 * monitoringReviewStartDate, into the "Sample Cases" child thread.
 */
private void updateDataInSampleCaseStep(ActionEvent event,	BasicDBObject availData, BasicDBObject confData, BasicDBObject data,
			MongoDBManager m_mongoMgr) {
		System.out.println("----updateDataInSampleCaseStep-----");
		BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
		BasicDBList process = (BasicDBList) availData.get("process");
		int sampleCaseStepId = getStepId(data,"Sample Cases");
		BasicDBObject cond = new BasicDBObject("id", sampleCaseStepId);
		BasicDBObject update = new BasicDBObject(
				"$set",
				new BasicDBObject("recentData.subProcess", subProcess.get(0)).append("recentData.process",
						process.get(0)).append("recentData.monitoringReviewStartDate", availData.getString("monitoringReviewStartDate")));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * Sets only monitoringReviewStartDate on the child thread whose display name matches
	 * "Validation".
	 */
	private void updateDataInValidationStep(ActionEvent event, BasicDBObject availData,
			BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----updateDataInValidationStep-----");
		int validationStepId = getStepId(data,"Validation");
		BasicDBObject cond = new BasicDBObject("id", validationStepId);
		BasicDBObject update = new BasicDBObject(
				"$set",
				new BasicDBObject("recentData.monitoringReviewStartDate", availData.getString("monitoringReviewStartDate")));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * Looks up its target with the step name "Validation" and sets monitoringReviewStartDate on
	 * that thread.
	 */
	private void updateDataInCAPStep(ActionEvent event, BasicDBObject availData,
			BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----updateDataInCAPStep-----");
		int capStepId = getStepId(data,"Validation");
		BasicDBObject cond = new BasicDBObject("id", capStepId);
		BasicDBObject update = new BasicDBObject(
				"$set",
				new BasicDBObject("recentData.monitoringReviewStartDate", availData.getString("monitoringReviewStartDate")));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * Its whole body is inside a try, so a missing list or an unparsable date is printed and the
	 * create flow goes on with the next step.
	 */
	private void updateDataInSupportingDocstep(ActionEvent event, BasicDBObject availData,
			BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		try{
		System.out.println("----updateDataInSupportingDocstep-----");
		BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
		BasicDBList process = (BasicDBList) availData.get("process");
		String monitoringStartDate = availData.getString("monitoringReviewStartDate");
		// The start date must be in month-day-year form with dashes; any other layout makes parse
		// throw.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		Date strtDate =  sdf.parse(monitoringStartDate);
		Calendar cal = Calendar.getInstance();
		cal.setTime(strtDate);
		// Calendar.MONTH counts from zero, so a March date gives 2 and is stored as 3.
		int month = (cal.get(Calendar.MONTH))+1;
		int year = cal.get(Calendar.YEAR);
		System.out.println("month-->>>"+month);
		int supportingDocStepId = getStepId(data,"Supporting Doc Submission and Review");
		BasicDBObject cond = new BasicDBObject("id", supportingDocStepId);
		BasicDBObject update = new BasicDBObject(
				"$set",
				new BasicDBObject("recentData.subProcess", subProcess.get(0)).append("recentData.process",
						process.get(0)).append("recentData.yearValue",
								year).append("recentData.monthValue", month));
		m_mongoMgr.update(cond, update, false, true, "thread");
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	// Looks up the id of the child thread whose display name matches the given step name; 0 if none
	private int getStepId(BasicDBObject parentInfo, String stepName) {
		System.out.println("parentInfo--->>>" + parentInfo);
		System.out.println("stepName--->>>" + stepName);
		int id = 0;
		try {
			BasicDBObject parentConfigData = (BasicDBObject) ((parentInfo.keySet().contains("configData"))
					? parentInfo.get("configData") : new BasicDBObject());
			BasicDBList childThreads = (BasicDBList) ((parentConfigData.keySet().contains("childThreads"))
					? parentConfigData.get("childThreads") : new BasicDBList());
			// The match ignores case and the first matching child wins; its id is stored as a
			// string and parsed to an int here.
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName").equalsIgnoreCase(stepName)) {
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}
			return id;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	private void updateDataInFieldWorkstep(ActionEvent event, BasicDBObject availData,
			BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----update Field work step-----");
		BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
		BasicDBList process = (BasicDBList) availData.get("process");
		// This reads monitoringStartDate, a different key from monitoringReviewStartDate; the step
		// stores it as dateAuditStarted and also gets the review start date.
		String monitoringStartDate = availData.getString("monitoringStartDate");
		int fieldWorkStepId = getStepId(data,"Field Work");
		BasicDBObject cond = new BasicDBObject("id", fieldWorkStepId);
		BasicDBObject update = new BasicDBObject(
				"$set",
				new BasicDBObject("recentData.subProcess", subProcess.get(0)).append("recentData.process",
						process.get(0)).append("recentData.dateAuditStarted",
								monitoringStartDate).append("recentData.monitoringReviewStartDate", availData.getString("monitoringReviewStartDate")));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * Collects the documentName of each docsRequestedGrid row, in order, and writes the list as
	 * requestedDocumentInfo on the "Doc Submission and Review" step. An empty grid writes an empty
	 * list.
	 */
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject recentData,
			BasicDBObject configData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----Inside crossOverDocsRequested on create audit-----");
		BasicDBList docsRequested = (BasicDBList) recentData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		if (docsRequested.size() > 0) {
			for (int i = 0; i < docsRequested.size(); i++) {
				docNames.add(((BasicDBObject) docsRequested.get(i)).getString("documentName"));
			}
		}
		int docsReqThreadId = getStepId(data, "Doc Submission and Review");
		BasicDBObject cond = new BasicDBObject("id", docsReqThreadId);
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentInfo",
				docNames));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * For each assignment row, finds the child threads whose displayName equals the row's
	 * processSteps value exactly, with case counting, unlike getStepId. It stores their ids on the
	 * row and makes the assignee the child's owner. It returns the rows keyed by execution order
	 * and saves the updated child list on the parent thread.
	 */
	public BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData, int threadId) {
		System.out.println("-------------------updateStepOwner---------------------");

		BasicDBList childThreads = (BasicDBList) ((configData.keySet().contains("childThreads"))
				? configData.get("childThreads") : new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) ((recentData.keySet()
				.contains("processStepsAssignedToUsers")) ? recentData.get("processStepsAssignedToUsers")
						: new BasicDBList());

		BasicDBObject childInfoObj = new BasicDBObject();
		System.out.println("auditStepsAssignedToUsers : " + auditStepsAssignedToUsers);
		for (int i = 0; i < auditStepsAssignedToUsers.size(); i++) {
			BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(i);
			System.out.println("childThreads --------------" + childThreads);
			for (int j = 0; j < childThreads.size(); j++) {

				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				String childIds = "";
				if (childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
					// A replicated step is carried out by several threads, so the row gets every
					// replica id instead of the child's own id.
					if (childObj.getBoolean("replication") == true) {
						BasicDBList childIdList = (BasicDBList) ((childObj.keySet().contains("replicaList"))
								? childObj.get("replicaList") : new BasicDBList());
						for (Object ids : childIdList) {
							// Each id gets a leading comma, and substring(1) drops the first one.
							// For example, replicaList [12, 13] gives ",12,13", which becomes
							// "12,13". An empty replicaList gives "0".
							childIds += "," + ids;
						}
						stepObj.put("id", childIds.isEmpty() ? "0" : childIds.substring(1));
					} else {
						// Child ids are kept as strings; a child without an id gives the row the
						// id "0".
						int thread = (childObj.get("id") != null)
								? (Integer.parseInt((String) childObj.get("id"))) : 0;
						childIds = thread + "";
						stepObj.put("id", childIds);
					}
					// put the user as owner of the thread
					childObj.append("owner", stepObj.getString("processStepsAssignedTo"));
				}
				// childObj is the list's own element and was already changed in place, so this
				// writes back the same object.
				childThreads.set(j, childObj);
			}
			// Keys are execution order strings such as "2". If two rows share an order, the later
			// row replaces the earlier one.
			childInfoObj.put(stepObj.getString("stepsExecutionOrder"), stepObj);

		}
		System.out.println("-------------------updateStepOwner Child---------------------" + childThreads.toString());
		updateParentStep(threadId, childThreads);
		return childInfoObj;
	}
		
	/**
	 * Replaces the whole configData.childThreads array on the parent thread, so owners set in
	 * updateStepOwner are saved together.
	 */
	public void updateParentStep(int threadId, BasicDBList childThreads) {
		System.out.println("updateParentStep >>>>>>>>>>>" + childThreads.toString());
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id", threadId),
				new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads)), false, false,
				"thread");
	}

	/**
	 * Builds one query entry per child thread, in childThreads order. A child with no matching
	 * assignment row adds an empty entry, which updateChildSteps skips. The ownerId becomes the
	 * only capAdmin entry on each updated child.
	 */
	public void updateNextStepUser(BasicDBObject availData, BasicDBObject configData, int threadId,
			BasicDBObject childInfoObj, String ownerId) {
		System.out.println("-------------------updateNextStepUser---------------------");

		BasicDBList childThreads = (BasicDBList) ((configData.keySet().contains("childThreads"))
				? configData.get("childThreads") : new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) ((availData.keySet()
				.contains("processStepsAssignedToUsers")) ? availData.get("processStepsAssignedToUsers")
						: new BasicDBList());
		BasicDBList queryList = new BasicDBList();
		for (int i = 0; i < childThreads.size(); i++) {
			BasicDBObject childObj = (BasicDBObject) childThreads.get(i);
			BasicDBObject childQueryObj = new BasicDBObject();
			for (int j = 0; j < auditStepsAssignedToUsers.size(); j++) {
				BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(j);
				System.out.println("stepObj --------------------" + stepObj.toString());
				if (childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
					// get the next user assigned
					int currStep = ((stepObj.getString("stepsExecutionOrder") != null)
							? Integer.parseInt(stepObj.getString("stepsExecutionOrder")) : 0);
					int nextStep = currStep + 1;
					// The id string comes from updateStepOwner. For example, "12,13" becomes [12,
					// 13], so the $in condition reaches both replica threads.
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
					// A comma-separated assignee string is stored as an array, one entry per user.
					update = new BasicDBObject("recentData.assignedTo", assignedTo.split(","));
					BasicDBList capAdmin = new BasicDBList();
					capAdmin.add(ownerId);
					update.append("recentData.capAdmin", capAdmin);
					// The last step in execution order has no next entry, so its update leaves out
					// the next-step fields.
					if (childInfoObj.keySet().contains(Integer.toString(nextStep))) {
						BasicDBObject nextStepInfo = (BasicDBObject) childInfoObj.get(Integer.toString(nextStep));
						// toBeActivated holds the next row's id string as it is, such as "12,13",
						// without splitting it.
						update.append("recentData.toBeActivated", nextStepInfo.get("id"));
						update.append("recentData.processNextStep", new String[] { nextStepInfo.getString("processSteps") });
						update.append("recentData.processNextStepUser",nextStepInfo.getString("processStepsAssignedTo").split(","));
					}
					// Only the step with execution order "1" is marked active when the thread is
					// created.
					if ("1".equals(stepObj.getString("stepsExecutionOrder"))) {
						update.append("active", true);
					}
					// If several rows match the same child, the last row's cond and update replace
					// the earlier ones.
					childQueryObj.append("$set", update);
				}
			}
			queryList.add(childQueryObj);
		}
		System.out.println("final query list >>>>>>>>>>>>>" + queryList.toString());
		updateChildSteps(queryList);
	}

	
	/**
	 * Runs each entry's cond with its fields wrapped in $set against the thread collection, one
	 * update call per non-empty entry.
	 */
	public void updateChildSteps(BasicDBList queryList) {
		System.out.println("updateChildSteps >>>>>>>>>>>>>>" + queryList.toString());
		if (queryList.size() > 0) {
			for (int i = 0; i < queryList.size(); i++) {
				BasicDBObject queryObj = (BasicDBObject) queryList.get(i);
				// An empty entry means the child had no assignment row, and updating with an empty
				// condition is avoided.
				if (!queryObj.equals(new BasicDBObject())) {
					BasicDBObject cond = (BasicDBObject) ((queryObj.keySet().contains("cond")) ? queryObj.get("cond")
							: new BasicDBObject());
					BasicDBObject update = (BasicDBObject) ((queryObj.keySet().contains("$set")) ? queryObj.get("$set")
							: new BasicDBObject());
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					m_mongoMgr.update(cond, new BasicDBObject("$set", update), false, true, "thread");
				}
			}
		}
	}

}

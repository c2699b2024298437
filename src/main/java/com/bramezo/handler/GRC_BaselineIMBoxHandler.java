/*
 * Propagates a newly created parent thread's form data and step assignments into its child step
 * threads in the "thread" collection. In creation mode, execute matches
 * processStepsAssignedToUsers entries to configData.childThreads by display name. updateStepOwner
 * writes child ids onto the step objects and owners onto the children in place, then saves the
 * children on the parent. updateNextStepUser relies on those step ids to build per-child updates.
 * After that, process data, dates and requested document names are copied into children located by
 * display name through getStepId. In other modes execute only reads and prints its inputs.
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

public class GRC_BaselineIMBoxHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Mode decides where the inputs come from. On creation they are recentData, configData, id and
	 * ownerId at the top level. Otherwise they are newRecentData, newConfigData, threadId, and an
	 * ownerId nested under data. Only creation mode writes anything.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("----------------inside IM Box Handler-----------------");

		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;

		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = data.keySet().contains("configData") ? (BasicDBObject) data.get("configData")
					: new BasicDBObject();
			// getInt throws when the key is absent, and this block sits outside the try, so such a
			// failure leaves execute instead of being logged.
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = data.keySet().contains("data") ? (BasicDBObject) data.get("data")
					: new BasicDBObject();
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}

		System.out.println("Available data in ProcessHandler file------------------------------1" + data.toString());

		// Exceptions from the creation steps are logged and swallowed here, so a failure midway
		// keeps the updates already made and skips every later step.
		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				System.out.println(
						"insert mode ProcessHandler function------------------------------1" + data.toString());

				BasicDBList issueCorrectionAssignedToUsers = availData.keySet()
						.contains("issueCorrectionAssignedToUsers")
								? (BasicDBList) availData.get("issueCorrectionAssignedToUsers")
								: new BasicDBList();
				System.out.println("issueCorrectionAssignedToUsers : " + issueCorrectionAssignedToUsers);
				// This must run before updateNextStepUser, which reads the "id" that this call
				// puts on each matched step object. The returned map lets a step find its
				// successor by execution order.
				BasicDBObject childInfoObj = updateStepOwner(availData, confData, threadId);
				System.out.println("\n\n\n\nchildInfoObj : " + childInfoObj);
				// update the stepUsers and Step for the child threads
				updateNextStepUser(availData, confData, threadId, childInfoObj, ownerId);

				// In creation mode data.configData is the same object as confData, so getStepId
				// inside these calls sees the child list that updateStepOwner has just modified.
				updateDataInSampleCaseStep(event, availData, confData, data, m_mongoMgr);

				updateDataInSupportingDocstep(event, availData, confData, data, m_mongoMgr);

				updateDataInFieldWorkstep(event, availData, confData, data, m_mongoMgr);

				crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);

				// Code for pushing data in different threads
				System.out.println(availData.getInt("previousThreadId") + "   "
						+ ((BasicDBList) availData.get("process")).get(0));

				// Both this check and the print above need previousThreadId present and a
				// non-empty process list, or the catch below ends the creation steps.
				if (availData.getInt("previousThreadId") != 0) {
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
	 * Loads the previous thread by its numeric id and reads the childThreads of both the new and
	 * the previous configuration, but only prints them. A missing previous record makes
	 * preThreadData null, and the resulting exception is caught in execute.
	 */
	private void pushRecordsIntoSlaveThreads(BasicDBObject data, int previousThreadId, MongoDBManager m_mongoMgr) {
		System.out.println("---------------Inside pushRecordsIntoSlaveThreads----------------------");
		BasicDBObject newConfigData = (BasicDBObject) data.get("configData");
		BasicDBList newChildThreads = (BasicDBList) newConfigData.get("childThreads");
		System.out.println("newChildThreads --- >>>" + newChildThreads);

		// Query for getting record for previous Audit.
		DBObject searchById = new BasicDBObject().append("id", previousThreadId);
		BasicDBObject preThreadData = m_mongoMgr.findOne(searchById, "thread");
		System.out.println("previousThreadData----->>>>>" + preThreadData);

		BasicDBObject preThreadConfigData = (BasicDBObject) preThreadData.get("configData");
		BasicDBList preChildThreads = (BasicDBList) preThreadConfigData.get("childThreads");
		System.out.println("preChildThreads --- >>>" + preChildThreads);

	}

	/**
	 * update data in sample case step
	 * 
	 * @param event
	 * @param availData
	 * @param confData
	 * @param data
	 * @param m_mongoMgr
	 */
	private void updateDataInSampleCaseStep(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----updateDataInSampleCaseStep-----");
		// Only the first element of process and subProcess is copied. A missing or empty list
		// throws, and the exception propagates to execute, skipping the remaining steps.
		BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
		BasicDBList process = (BasicDBList) availData.get("process");

		// query sample case steps recentData
		int sampleCaseStepId = getStepId(data, "Sample Cases");
		// The target is whatever id getStepId returns, which is 0 when no child is named "Sample
		// Cases".
		BasicDBObject cond = new BasicDBObject("id", sampleCaseStepId);
		BasicDBObject update = new BasicDBObject("$set",
				new BasicDBObject("recentData.subProcess", subProcess.get(0)).append("recentData.process",
						process.get(0)));

		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	private void updateDataInSupportingDocstep(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr) {
		// Unlike the sibling steps, failures here, such as an unparsable date, are caught locally,
		// so only this step is skipped.
		try {
			System.out.println("----updateDataInSupportingDocstep-----");
			BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
			BasicDBList process = (BasicDBList) availData.get("process");
			String monitoringStartDate = availData.getString("monitoringReviewStartDate");

			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			Date strtDate = sdf.parse(monitoringStartDate);

			Calendar cal = Calendar.getInstance();
			cal.setTime(strtDate);

			// Calendar.MONTH is zero-based, so a March start date gives 2, which is stored as
			// monthValue 3.
			int month = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR);
			System.out.println("month-->>>" + month);
			// query supporting doc step recentData
			int supportingDocStepId = getStepId(data, "Supporting Doc Submission and Review");
			BasicDBObject cond = new BasicDBObject("id", supportingDocStepId);
			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.subProcess", subProcess.get(0))
							.append("recentData.process", process.get(0)).append("recentData.yearValue", year)
							.append("recentData.monthValue", month));

			m_mongoMgr.update(cond, update, false, true, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the parsed id of the first child in configData.childThreads whose displayName equals
	 * stepName, ignoring case. It returns 0 when the keys are missing, when nothing matches, or
	 * when any exception occurs, for example a child without displayName or with a non-numeric id.
	 * Child ids are expected as strings.
	 */
	private int getStepId(BasicDBObject parentInfo, String stepName) {
		System.out.println("parentInfo--->>>" + parentInfo);
		System.out.println("stepName--->>>" + stepName);
		int id = 0;
		try {
			BasicDBObject parentConfigData = parentInfo.keySet().contains("configData")
					? (BasicDBObject) parentInfo.get("configData") : new BasicDBObject();
			BasicDBList childThreads = parentConfigData.keySet().contains("childThreads")
					? (BasicDBList) parentConfigData.get("childThreads") : new BasicDBList();
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName").equalsIgnoreCase(stepName)) {
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	private void updateDataInFieldWorkstep(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----update Field work step-----");
		BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
		BasicDBList process = (BasicDBList) availData.get("process");
		// The start date is copied as the raw string under dateAuditStarted, and
		// monitoringReviewStartDate is copied under its own name, with no parsing in either case.
		String monitoringStartDate = availData.getString("monitoringStartDate");

		// query field work step recentData
		int fieldWorkStepId = getStepId(data, "Field Work");
		BasicDBObject cond = new BasicDBObject("id", fieldWorkStepId);
		BasicDBObject update = new BasicDBObject("$set",
				new BasicDBObject("recentData.subProcess", subProcess.get(0)).append("recentData.process",
						process.get(0)).append("recentData.dateAuditStarted", monitoringStartDate).append(
								"recentData.monitoringReviewStartDate", availData.getString("monitoringReviewStartDate")));

		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * copy the names of the requested documents into the doc submission and
	 * review step
	 * 
	 * @param event
	 * @param availData
	 * @param confData
	 * @param data
	 * @param m_mongoMgr
	 */
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----Inside crossOverDocsRequested on create audit-----");
		// docsRequestedGrid must exist or size() throws into execute's catch. Names keep grid
		// order, and an empty grid stores an empty list.
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		if (docsRequested.size() > 0) {
			for (int i = 0; i < docsRequested.size(); i++) {
				docNames.add(((BasicDBObject) docsRequested.get(i)).getString("documentName"));
			}
		}

		// query doc submission and review step recentData
		int docsReqThreadId = getStepId(data, "Doc Submission and Review");
		BasicDBObject cond = new BasicDBObject("id", docsReqThreadId);
		BasicDBObject update = new BasicDBObject("$set",
				new BasicDBObject("recentData.requestedDocumentInfo", docNames));

		m_mongoMgr.update(cond, update, false, true, "thread");

	}

	/**
	 * update the step owner and ID
	 * 
	 * @param recentData
	 * @param configData
	 * @param threadId
	 * @return BasicDBObject
	 */
	public BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData, int threadId) {
		System.out.println("-------------------updateStepOwner---------------------");
		BasicDBList childThreads = configData.keySet().contains("childThreads")
				? (BasicDBList) configData.get("childThreads") : new BasicDBList();
		BasicDBList auditStepsAssignedToUsers = recentData.keySet().contains("processStepsAssignedToUsers")
				? (BasicDBList) recentData.get("processStepsAssignedToUsers") : new BasicDBList();
		BasicDBObject childInfoObj = new BasicDBObject();
		System.out.println("auditStepsAssignedToUsers : " + auditStepsAssignedToUsers);
		for (int i = 0; i < auditStepsAssignedToUsers.size(); i++) {
			BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(i);
			System.out.println("childThreads --------------" + childThreads);
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				String childIds = "";
				if (childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
					if (childObj.getBoolean("replication")) {
						BasicDBList childIdList = childObj.keySet().contains("replicaList")
								? (BasicDBList) childObj.get("replicaList") : new BasicDBList();
						for (Object ids : childIdList) {
							childIds = childIds + "," + ids;
						}
						stepObj.put("id", childIds.isEmpty() ? "0" : childIds.substring(1));
					} else {
						// The child id must be stored as a String, since any other type fails this
						// cast.
						int thread = childObj.get("id") != null ? Integer.parseInt((String) childObj.get("id")) : 0;
						childIds = thread + "";
						stepObj.put("id", childIds);
					}
					childObj.append("owner", stepObj.getString("processStepsAssignedTo"));
				}

				// This puts the same object back, because the changes were already made in place.
				// The parent update below therefore saves the owners.
				childThreads.set(j, childObj);
			}
			childInfoObj.put(stepObj.getString("stepsExecutionOrder"), stepObj);
		}

		System.out.println("-------------------updateStepOwner Child---------------------" + childThreads.toString());
		updateParentStep(threadId, childThreads);

		return childInfoObj;
	}

	/**
	 * update parent thread child thread
	 * 
	 * @param threadId
	 * @param childThreads
	 */
	public void updateParentStep(int threadId, BasicDBList childThreads) {
		System.out.println("updateParentStep >>>>>>>>>>>" + childThreads.toString());
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id", threadId),
				new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads)), false, false,
				"thread");
	}

	/**
	 * update the next step user and name
	 * 
	 * @param availData
	 * @param configData
	 * @param threadId
	 * @param childInfoObj
	 * @param ownerId
	 */
	public void updateNextStepUser(BasicDBObject availData, BasicDBObject configData, int threadId,
			BasicDBObject childInfoObj, String ownerId) {
		System.out.println("-------------------updateNextStepUser---------------------");
		BasicDBList childThreads = configData.keySet().contains("childThreads")
				? (BasicDBList) configData.get("childThreads") : new BasicDBList();
		BasicDBList auditStepsAssignedToUsers = availData.keySet().contains("processStepsAssignedToUsers")
				? (BasicDBList) availData.get("processStepsAssignedToUsers") : new BasicDBList();
		BasicDBList queryList = new BasicDBList();
		for (int i = 0; i < childThreads.size(); i++) {
			BasicDBObject childObj = (BasicDBObject) childThreads.get(i);
			BasicDBObject childQueryObj = new BasicDBObject();
			for (int j = 0; j < auditStepsAssignedToUsers.size(); j++) {
				BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(j);
				System.out.println("stepObj --------------------" + stepObj.toString());
				if (childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
					// A non-numeric order throws NumberFormatException, which reaches execute's
					// catch. A missing order counts as 0, so the successor lookup uses "1".
					int currStep = stepObj.getString("stepsExecutionOrder") != null
							? Integer.parseInt(stepObj.getString("stepsExecutionOrder")) : 0;
					int nextStep = currStep + 1;

					// The matched step always has an id here, because updateStepOwner set it for
					// the same displayName match. A replicated step such as "12,13" targets both
					// children, and "0" targets id 0.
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
					// Comma-separated assignees become an array, for example "a,b" gives [a, b].
					// capAdmin becomes a one-element list holding the thread owner.
					update = new BasicDBObject("recentData.assignedTo", assignedTo.split(","));
					BasicDBList capAdmin = new BasicDBList();
					capAdmin.add(ownerId);
					update.append("recentData.capAdmin", capAdmin);
					// For step order 2, the successor is the entry keyed "3". When it exists, its
					// id string, step name and assignees tell this child what to activate and whom
					// to notify next. The last step gets none of these fields.
					if (childInfoObj.keySet().contains(Integer.toString(nextStep))) {
						BasicDBObject nextStepInfo = (BasicDBObject) childInfoObj.get(Integer.toString(nextStep));
						update.append("recentData.toBeActivated", nextStepInfo.get("id"));
						update.append("recentData.processNextStep",
								new String[] { nextStepInfo.getString("processSteps") });
						update.append("recentData.processNextStepUser",
								nextStepInfo.getString("processStepsAssignedTo").split(","));
					}
					// Only the step with execution order "1" starts active.
					if ("1".equals(stepObj.getString("stepsExecutionOrder")))
						update.append("active", true);
					childQueryObj.append("$set", update);
				}
			}
			queryList.add(childQueryObj);
		}
		System.out.println("final query list >>>>>>>>>>>>>" + queryList.toString());
		updateChildSteps(queryList);
	}

	/**
	 * UPDATE CHILD STEP
	 * 
	 * @param queryList
	 */
	public void updateChildSteps(BasicDBList queryList) {
		System.out.println("updateChildSteps >>>>>>>>>>>>>>" + queryList.toString());
		if (queryList.size() > 0) {
			for (int i = 0; i < queryList.size(); i++) {
				BasicDBObject queryObj = (BasicDBObject) queryList.get(i);
				if (!queryObj.equals(new BasicDBObject())) {
					BasicDBObject cond = queryObj.keySet().contains("cond")
							? (BasicDBObject) queryObj.get("cond") : new BasicDBObject();
					BasicDBObject update = queryObj.keySet().contains("$set")
							? (BasicDBObject) queryObj.get("$set") : new BasicDBObject();
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					m_mongoMgr.update(cond, new BasicDBObject("$set", update), false, true, "thread");
				}
			}
		}
	}

}

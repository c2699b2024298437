/*
 * When a thread is created (mode ON_THREAD_CREATED), this handler fans the new thread's recentData
 * and configData out to its child step threads in the "thread" collection; in other modes it only
 * reads the mode-specific keys and prints the payload. updateStepOwner runs first: it writes
 * owners into the parent's childThreads and resolves each assignment entry's target ids.
 * updateNextStepUser relies on those ids and on the returned map, keyed by execution order, to
 * build per-step assignment and activation updates. Four helpers then find child steps by display
 * name through getStepId and copy process, date and requested-document values into them.
 * Everything shares the in-memory lists of availData and confData, which are changed in place.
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

/**
 * Stateless apart from the shared logger, so a single instance can serve repeated events.
 */
public class GRC_MetricsEMBoxHandler implements IHandler {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Handles the event; the step updates are only done in insert mode (3).
	 */

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("----------Executing GRC_MetricsEMBoxHandler-------mode : " + mode + "----------");
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		// Insert and update payloads use different key names, so this branch maps both onto the
		// same locals (availData, confData, threadId, ownerId).
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			// A payload without "data" yields an empty object, so ownerId ends up null rather than
			// the call throwing here.
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");

		}

		System.out.println("Available data in ProcessHandler file------------------------------1" + data.toString());

		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				System.out.println("insert mode ProcessHandler function------------------------------1" + data.toString());

				/**
				 * Update the users in the step user information at the configuration
				 */
				BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers")
						? (BasicDBList) availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
				System.out.println("issueCorrectionAssignedToUsers : " + issueCorrectionAssignedToUsers);
				// Must run before updateNextStepUser, because it adds an "id" field to each
				// matched entry of processStepsAssignedToUsers that updateNextStepUser later
				// splits and parses.
				BasicDBObject childInfoObj = updateStepOwner(availData, confData, threadId);
				System.out.println("\n\n\n\nchildInfoObj : " + childInfoObj);

				/**
				 * Update the users in the step user information at the step level
				 */
				updateNextStepUser(availData, confData, threadId, childInfoObj, ownerId);
				
				/**
				 * Copy recent data values into the following steps
				 */
				updateDataInSampleCaseStep(event, availData, confData, data, m_mongoMgr);

				updateDataInSupportingDocstep(event, availData, confData, data, m_mongoMgr);

				updateDataInFieldWorkstep(event, availData, confData, data, m_mongoMgr);
				
				crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);

				/** Look at the child threads of the previous thread, if there is one **/
				
				System.out.println(availData.getInt("previousThreadId") + "   " + ((BasicDBList) availData.get("process")).get(0));
				
				// A previousThreadId of 0 means there is no earlier thread, so nothing is carried
				// over.
				if(availData.getInt("previousThreadId") != 0 ) {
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
	 * Looks up the previous thread by id and reads the childThreads lists from both the new and
	 * the previous configData; so far the result is only printed.
	 */
	private void pushRecordsIntoSlaveThreads(BasicDBObject data, int previousThreadId, MongoDBManager m_mongoMgr) {
		System.out.println("---------------Inside pushRecordsIntoSlaveThreads----------------------");
		BasicDBObject newConfigData = (BasicDBObject) data.get("configData");
		BasicDBList newChildThreads = (BasicDBList) newConfigData.get("childThreads");
		System.out.println("newChildThreads --- >>>" + newChildThreads);
		DBObject searchById = new BasicDBObject().append("id", previousThreadId);
		BasicDBObject preThreadData = m_mongoMgr.findOne(searchById, "thread");
		System.out.println("previousThreadData----->>>>>" + preThreadData);
		BasicDBObject preThreadConfigData = (BasicDBObject) preThreadData.get("configData");
		BasicDBList preChildThreads = (BasicDBList) preThreadConfigData.get("childThreads");
		System.out.println("preChildThreads --- >>>" + preChildThreads );
		
	}

	/**
	 * Copies only the first element of the process and subProcess lists into the "Sample Cases"
	 * child thread.
	 */
	private void updateDataInSampleCaseStep(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data,
			MongoDBManager m_mongoMgr) {

		System.out.println("----updateDataInSampleCaseStep-----");
		BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
		BasicDBList process = (BasicDBList) availData.get("process");
		// get Id of Sample Cases step
		int sampleCaseStepId = getStepId(data, "Sample Cases");
		
		
		
		BasicDBObject cond = new BasicDBObject("id", sampleCaseStepId);
		BasicDBObject update = new BasicDBObject("$set",
				new BasicDBObject("recentData.subProcess", subProcess.get(0)).append("recentData.process", process.get(0)));

		// If no child is named "Sample Cases", getStepId returns 0 and the update is sent with id
		// 0.
		m_mongoMgr.update(cond, update, false, true, "thread");

	}
	
	
	private void updateDataInSupportingDocstep(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data,
			MongoDBManager m_mongoMgr) {

		
		try {
				System.out.println("----updateDataInSupportingDocstep-----");
				
				BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
				BasicDBList process = (BasicDBList) availData.get("process");
				
				String monitoringStartDate = availData.getString("monitoringReviewStartDate");
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
				// Expects month-day-year text. A parse failure or a missing value goes to the
				// catch below, so no update is written for this step.
				Date strtDate = sdf.parse(monitoringStartDate);
			
				Calendar cal = Calendar.getInstance();
				cal.setTime(strtDate);
				// Calendar.MONTH is zero-based, so a March date reads as 2 and is stored as
				// monthValue 3.
				int month = cal.get(Calendar.MONTH) + 1;
				int year = cal.get(Calendar.YEAR);
							
				
				System.out.println("month-->>>"+month);
				
				
				// get Id of Supporting doc submission step
				int supportingDocStepId = getStepId(data, "Supporting Doc Submission and Review");
				
				
				
				BasicDBObject cond = new BasicDBObject("id", supportingDocStepId);
				BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.subProcess", subProcess.get(0))
						.append("recentData.process", process.get(0)).append("recentData.yearValue", year).append("recentData.monthValue", month));
				
				
				m_mongoMgr.update(cond, update, false, true, "thread");
			
		}
		
		catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the id of the first child thread whose displayName matches StepName ignoring case,
	 * or 0 when nothing matches. The id is stored as a string and parsed to int, so a non-numeric
	 * id also ends in the catch and returns 0.
	 */
	private int getStepId(BasicDBObject  parentInfo, String StepName) {
		System.out.println("parentInfo--->>>"+parentInfo);
		System.out.println("stepName--->>>"+StepName);
		int id = 0;
		try {
			
		// When configData is absent the fallback is a list, so the cast fails; the catch then
		// yields 0.
		BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBList());
		BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
			
		for (int j = 0; j < childThreads.size(); j++) {
				
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
			 if(childObj.getString("displayName").equalsIgnoreCase(StepName)) {
				 id =  Integer.parseInt(childObj.getString("id"));
				 return id;
			 }
			 
				
		}
		
		return id;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return id;
	
	}

	private void updateDataInFieldWorkstep(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data,
			MongoDBManager m_mongoMgr) {

		System.out.println("----update Field work step-----");
		BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
		BasicDBList process = (BasicDBList) availData.get("process");
		
		// Sets dateAuditStarted from monitoringStartDate, which is a different field from the
		// monitoringReviewStartDate copied alongside it.
		String monitoringStartDate = availData.getString("monitoringStartDate");
		// get Id of Field work step
		int fieldWorkStepId = getStepId(data, "Field Work");
		// update recent data in field work step
		BasicDBObject cond = new BasicDBObject("id", fieldWorkStepId);
		BasicDBObject update = new BasicDBObject("$set",
				new BasicDBObject("recentData.subProcess", subProcess.get(0)).append("recentData.process", process.get(0))
				.append("recentData.dateAuditStarted", monitoringStartDate).append("recentData.monitoringReviewStartDate", availData.getString("monitoringReviewStartDate")));

		m_mongoMgr.update(cond, update, false, true, "thread");

	}
	
	/**
	 * Collects the documentName of every row in docsRequestedGrid and stores the resulting list as
	 * requestedDocumentInfo on the "Doc Submission and Review" step. An empty grid stores an empty
	 * list.
	 */
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data,
			MongoDBManager m_mongoMgr) {

		System.out.println("----Inside crossOverDocsRequested on create audit-----");

		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");

		BasicDBList docNames = new BasicDBList();

		if (docsRequested.size() > 0) {
			for (int i = 0; i < docsRequested.size(); i++) {
				docNames.add(((BasicDBObject) docsRequested.get(i)).getString("documentName"));

			}
		}

		int docsReqThreadId = getStepId(data, "Doc Submission and Review");
		
		BasicDBObject cond = new BasicDBObject("id", docsReqThreadId);
		BasicDBObject update = new BasicDBObject("$set",
				new BasicDBObject("recentData.requestedDocumentInfo", docNames));

		m_mongoMgr.update(cond, update, false, true, "thread");

	}
	
	/**
	 * For each assignment entry, finds the child threads whose displayName equals processSteps
	 * (case-sensitive, unlike getStepId). It records the target ids on the entry and appends the
	 * assigned user as the child's owner. Returns the entries keyed by stepsExecutionOrder; two
	 * entries with the same order leave only the later one.
	 */
	public BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData, int threadId) {

		System.out.println("-------------------updateStepOwner---------------------");
		BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads") ? configData.get("childThreads")
				: new BasicDBList());

		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (recentData.keySet().contains("processStepsAssignedToUsers")
				? recentData.get("processStepsAssignedToUsers") : new BasicDBList());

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
						BasicDBList childIdList = (BasicDBList) (childObj.keySet().contains("replicaList") ? childObj.get("replicaList")
								: new BasicDBList());

						// Replica ids [12, 13] give ",12,13", which becomes "12,13" once the
						// leading comma is cut. An empty replicaList gives "0".
						for (Object ids : childIdList) {
							childIds += "," + ids;
						}

						// The id is kept as a comma-separated string so that updateNextStepUser
						// can split it back into ints.
						stepObj.put("id", childIds.isEmpty() ? "0" : childIds.substring(1));

					} else {

						// A non-replicated child contributes its own id. A missing id becomes "0",
						// so the later $in query matches id 0.
						int thread = childObj.get("id") != null ? Integer.parseInt((String) childObj.get("id")) : 0;
						childIds = thread + "";

						stepObj.put("id", childIds);
					}

					// This mutates the shared childThreads list inside configData, which
					// updateParentStep persists below.
					childObj.append("owner", stepObj.getString("processStepsAssignedTo"));

				}
				childThreads.set(j, childObj);
			}

			childInfoObj.put(stepObj.getString("stepsExecutionOrder"), stepObj);

		}

		System.out.println("-------------------updateStepOwner Child---------------------" + childThreads.toString());
		// Persists the owner-annotated childThreads back onto the parent thread before the child
		// updates are built.
		updateParentStep(threadId, childThreads);

		return childInfoObj;
	}

	/**
	 * Replaces the whole configData.childThreads array of the parent thread with the given list.
	 */
	public void updateParentStep(int threadId, BasicDBList childThreads) {

		System.out.println("updateParentStep >>>>>>>>>>>" + childThreads.toString());

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		m_mongoMgr.update(new BasicDBObject("id", threadId),
				new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads)), false, false, "thread");
	}

	/**
	 * Builds one query object per child thread: a condition selecting that step's thread ids and a
	 * $set with the assignees, capAdmin (the parent owner) and next-step links. Children with no
	 * matching assignment contribute an empty object, which updateChildSteps skips.
	 */
	public void updateNextStepUser(BasicDBObject availData, BasicDBObject configData, int threadId, BasicDBObject childInfoObj, String ownerId) {

		System.out.println("-------------------updateNextStepUser---------------------");
		BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads") ? configData.get("childThreads")
				: new BasicDBList());

		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (availData.keySet().contains("processStepsAssignedToUsers")
				? availData.get("processStepsAssignedToUsers") : new BasicDBList());

		BasicDBList queryList = new BasicDBList();

		for (int i = 0; i < childThreads.size(); i++) {
			BasicDBObject childObj = (BasicDBObject) childThreads.get(i);

			BasicDBObject childQueryObj = new BasicDBObject();
			for (int j = 0; j < auditStepsAssignedToUsers.size(); j++) {
				BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(j);
				System.out.println("stepObj --------------------" + stepObj.toString());
				if (childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
					// A missing execution order counts as 0, so the following step looked up is
					// order 1.
					int currStep = stepObj.getString("stepsExecutionOrder") != null ? Integer.parseInt(stepObj.getString("stepsExecutionOrder"))
							: 0;
					int nextStep = currStep + 1;
					// For replicated steps "12,13" becomes $in [12, 13], so every replica receives
					// the same update. The entry always has an id here because updateStepOwner
					// matched the same names.
					String[] ids = stepObj.getString("id").split(",");
					BasicDBList nextStepsIds = new BasicDBList();
					for (String id : ids) {
						nextStepsIds.add(Integer.parseInt(id));
					}
					BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", nextStepsIds));
					// If several assignment entries match one child, the later entry overwrites
					// cond and $set.
					childQueryObj.put("cond", cond);
					BasicDBObject update = new BasicDBObject();
					String assignedTo = stepObj.getString("processStepsAssignedTo");
					System.out.println("assignto >>>>>>>>>>>>>>>" + assignedTo);
					// assignedTo is stored as an array split on commas, e.g. "a,b" becomes ["a",
					// "b"].
					update = new BasicDBObject("recentData.assignedTo", assignedTo.split(","));
					/**
					 * Updating Cap Admin
					 */
					BasicDBList capAdmin = new BasicDBList();
					capAdmin.add(ownerId);
					update.append("recentData.capAdmin", capAdmin);

					// Links to the step whose order is one higher. Example: for order "1", entry
					// "2" with id "14" sets toBeActivated "14", along with that step's name and
					// users. The last step has no successor and gets no such fields.
					if (childInfoObj.keySet().contains(Integer.toString(nextStep))) {
						BasicDBObject nextStepInfo = (BasicDBObject) childInfoObj.get(Integer.toString(nextStep));
						update.append("recentData.toBeActivated", nextStepInfo.get("id"));
						update.append("recentData.processNextStep", new String[] { nextStepInfo.getString("processSteps") });
						update.append("recentData.processNextStepUser",
								nextStepInfo.getString("processStepsAssignedTo").split(","));
					}

					/**
					 * Activating child
					 */

					if ("1".equals(stepObj.getString("stepsExecutionOrder"))) {
						update.append("active", true);
					}
					childQueryObj.append("$set", update);

				}

			}
			queryList.add(childQueryObj);

		}

		System.out.println("final query list >>>>>>>>>>>>>" + queryList.toString());

		updateChildSteps(queryList);

	}

	public void updateChildSteps(BasicDBList queryList) {

		System.out.println("updateChildSteps >>>>>>>>>>>>>>" + queryList.toString());
		if (queryList.size() > 0) {
			for (int i = 0; i < queryList.size(); i++) {
				BasicDBObject queryObj = (BasicDBObject) queryList.get(i);

				// Empty objects stand for children with no assignment and produce no write.
				if (!queryObj.equals(new BasicDBObject())) {
					BasicDBObject cond = (BasicDBObject) (queryObj.keySet().contains("cond") ? queryObj.get("cond") : new BasicDBObject());
					BasicDBObject update = (BasicDBObject) (queryObj.keySet().contains("$set") ? queryObj.get("$set") : new BasicDBObject());

					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					// Each update applies to every thread matching cond, which covers all replica
					// ids at once.
					m_mongoMgr.update(cond, new BasicDBObject("$set", update), false, true, "thread");
				}
			}
		}

	}

}

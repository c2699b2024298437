/*
 * Tracks IM task threads stored in the "thread" collection and the parent audit thread each one
 * points to through parentThreadId. When a task is created it gets a yearly sequence id, its first
 * assignee joins the parent's stakeholders, the parent's monitoring progress moves on and an
 * assignment alert is raised. On a reply carrying finalSubmit, the task is marked Review Pending,
 * the submitted grid is copied onto a review child thread of the parent, progress advances and a
 * submission alert is raised. Metrics and FDR Metrics supporting-document submissions are also
 * scored month by month through activateSupportingDocTaskGrid.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class DRHCP_IMTaskHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Starts from the event's finalSubmit parameter and is replaced by a finalSubmit key in the
	 * recent data when one is present; only reply handling reads it.
	 */
	boolean finalSubmit;
	MongoDBManager m_manager = MongoDBManager.getInstance();

	/**
	 * Creation reads the id and recentData keys, while replies read threadId and newRecentData.
	 * Lines before the try block are unguarded, so a missing recent-data object reaches the caller
	 * as an exception. Anything thrown inside the try is printed and logged, and execute then
	 * returns normally, keeping the writes already made.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		System.out.println("\n\n\n\n----------------inside BaselineIMTaskHandler-----------------");

		System.out.println("\n\n\n data received------------->" + data);
		BasicDBObject availData = new BasicDBObject();
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		finalSubmit = event.getBoolean("finalSubmit");
		int threadId;
		String userId;

		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			threadId = data.getInt("id");
			userId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data")
					: new BasicDBObject());
			threadId = data.getInt("threadId");
			userId = dataAvail.getString("ownerId");
		}

		System.out.println("Available data in ProcessHandler file------------------------------1" + data.toString());
		// A finalSubmit key in the submitted data takes precedence over the event parameter.
		if (availData.keySet().contains("finalSubmit")) {
			finalSubmit = availData.getBoolean("finalSubmit");
		}

		System.out.println("finalSubmit --->>> " + finalSubmit);

		try {

			// Both parentInfo and auditParentThreadData are read from the thread whose id is
			// parentThreadId. The next line needs that key to exist, so without it the rest is
			// skipped through the catch.
			BasicDBObject parentInfo = getParentInfo(m_mongoMgr, availData);

			int auditParentThreadId = availData.getInt("parentThreadId");
			System.out.println("auditParentThreadId : " + auditParentThreadId);
			BasicDBObject auditParentThreadQuery = new BasicDBObject("id", auditParentThreadId);
			System.out.println("auditParentThreadQuery -->" + auditParentThreadQuery);
			BasicDBObject auditParentThreadData = MongoDBManager.getInstance().findOne(auditParentThreadQuery,
					"thread");
			System.out.println("auditParentThreadData -->" + auditParentThreadData);
			// The parent's configData.childThreads lists its review steps, and reply handling
			// picks entries from it by position.
			BasicDBObject auditParentConfigData = (BasicDBObject) auditParentThreadData.get("configData");
			System.out.println("auditParentConfigData -->" + auditParentConfigData);

			if (mode == IHandler.ON_THREAD_CREATED) {

				// Insert mode: assign task id

				System.out.println("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
				System.out.println("insert mode ProcessHandler function------------------------------1" + data.toString());
				System.out.println("availData::" + availData);

				// The id is the current calendar year, then "-TASK-", then the next task_id_seq
				// value; sequence 42 gives <year>-TASK-42. It is put into availData as well as
				// stored, so the assignment alert below carries it.
				String task_Id = Calendar.getInstance().get(Calendar.YEAR) + "-TASK-"
						+ m_mongoMgr.getSequenceNextVal("task_id_seq");
				availData.put("task_Id", task_Id);

				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.task_Id", task_Id));
				m_mongoMgr.update(cond, set, false, false, "thread");

				// Append assigned user in stakeHolders field of parent thread

				BasicDBList taskTypeObj = (BasicDBList) availData.get("taskType");

				// Only the first taskType entry picks the branch; any other value leaves the task
				// with just its saved id.
				String taskType = (String) taskTypeObj.get(0);

				if (taskType.equals("IM Document Requests")) {
					System.out.println();

					// Only the first assignee's userID becomes a stakeholder, wrapped in a
					// one-element list because appendInStakeHolder reads index 0 of a list.
					BasicDBList fo = (BasicDBList) availData.get("taskAssignee_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					BasicDBObject ob = (BasicDBObject) fo.get(0);
					assignedUser.add(ob.getString("userID"));

					// Append in Stack Holders
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
					// The stakeholder is added to the parent audit thread, not to the task thread
					// itself.
					appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);
					updateAuditProgress(auditParentThreadId, m_mongoMgr, "Yet To Submit Documents Through Task");

					monitoringTaskAssignmentNotificationToFO(event, availData, data, taskType);

				} else if (taskType.equals("IM Supporting Document Requests")) {

					BasicDBList fo = (BasicDBList) availData.get("taskAssignee_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					BasicDBObject ob = (BasicDBObject) fo.get(0);
					assignedUser.add(ob.getString("userID"));

					// Append in Stack Holders
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
					appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);
					updateAuditProgress(auditParentThreadId, m_mongoMgr, "Yet To Submit Supp Documents Through Task");

					monitoringTaskAssignmentNotificationToFO(event, availData, data, taskType);
				} else if (taskType.equals("Additional IM Supporting Document Requests")) {
					// This task type gets an id but no stakeholder, progress or alert change.
					System.out.println("tasktype --- >>> Additional IM Supporting Document Requests");
				}

			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				System.out.println("\n\n\n\n Contents of availData : " + availData);

				BasicDBList taskType = (BasicDBList) availData.get("taskType");
				System.out.println("\n\n\n\n=======taskType : " + taskType);

				// Only a final submit changes anything; other replies are just printed.
				if (finalSubmit == true) {

					// Task status is written first, so it stays Review Pending even if a later
					// step throws.
					updateTaskStatus(threadId, m_mongoMgr, "Review Pending");

					// Copy the submitted grid to the matching review child thread of the parent

					if (taskType.get(0).equals("IM Document Requests")) {

						// Audit status moves to Documents Under Review once the documents are submitted

						System.out.println("Inside update IM Document Requests-------");
						BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
						// The document review step is taken from position 0 of childThreads, and
						// its id is stored as a string that is parsed to an int.
						BasicDBObject docSubmissionReview = (BasicDBObject) childThreads.get(0); // taking from
																									// childThreadID
						int docSubmissionReviewID = Integer.parseInt(docSubmissionReview.getString("id"));
						BasicDBList requestedDocumentGrid = new BasicDBList();
						requestedDocumentGrid = (BasicDBList) availData.get("requestedDocumentGrid");
						BasicDBObject cond = new BasicDBObject("id", docSubmissionReviewID);
						BasicDBObject update = new BasicDBObject("$set",
								new BasicDBObject("recentData.requestedDocumentGrid", requestedDocumentGrid));
						System.out.println("condition:::" + cond);
						System.out.println("update::" + update);
						m_mongoMgr.update(cond, update, false, true, "thread");

						// update audit status to Documents Under Review
						updateAuditProgress(auditParentThreadId, m_mongoMgr, "Documents Under Review");
						docSubmissionNotification(event, availData, data, parentInfo, "Documents Under Review");

					} else if (taskType.get(0).equals("IM Supporting Document Requests")) {

						// Audit status moves to Supporting Documents Under Review once the additional
						// documents are submitted

						BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
						// The supporting-document review step is taken from position 2, while
						// activateSupportingDocTaskGrid finds Field Work by displayName instead.
						BasicDBObject supportingDocSubmissionReview = (BasicDBObject) childThreads.get(2); // taking from
																											// childThreadID
						int supportingDocSubmissionReviewID = Integer
								.parseInt(supportingDocSubmissionReview.getString("id"));
						System.out.println("availdata......" + availData);

						// Metrics and FDR Metrics submit sampleDocumentGrid and are also scored
						// into Field Work; every other process submits auditSampleDocumentGrid,
						// which is copied without scoring.
						if (availData.getString("process").equals("Metrics")
								|| availData.getString("process").equals("FDR Metrics")) {
							BasicDBList sampleDocumentGrid = (BasicDBList) availData.get("sampleDocumentGrid");
							BasicDBObject cond = new BasicDBObject("id", supportingDocSubmissionReviewID);
							BasicDBObject update = new BasicDBObject("$set",
								new BasicDBObject("recentData.sampleDocumentGrid", sampleDocumentGrid));
							m_mongoMgr.update(cond, update, false, true, "thread");
							updateAuditProgress(auditParentThreadId, m_mongoMgr, "Supporting Documents Under Review");
							docSubmissionNotification(event, availData, data, parentInfo, "Supporting Documents Under Review");
							// Scoring runs after the alert and catches its own exceptions, so a
							// scoring failure neither blocks the notification nor reaches
							// execute's catch.
							activateSupportingDocTaskGrid(parentInfo, m_mongoMgr, availData);
						} else {
							BasicDBList sampleDocumentGrid = (BasicDBList) availData.get("auditSampleDocumentGrid");
							BasicDBObject cond = new BasicDBObject("id", supportingDocSubmissionReviewID);
							BasicDBObject update = new BasicDBObject("$set",
								new BasicDBObject("recentData.auditSampleDocumentGrid", sampleDocumentGrid));
							m_mongoMgr.update(cond, update, false, true, "thread");
							updateAuditProgress(auditParentThreadId, m_mongoMgr, "Supporting Documents Under Review");
							docSubmissionNotification(event, availData, data, parentInfo, "Supporting Documents Under Review");
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	private void updateTaskStatus(int threadId, MongoDBManager m_mongoMgr, String status) {
		// update task status
		System.out.println("update task status : " + threadId + "progress : " + status);
		BasicDBObject cond = new BasicDBObject("id", threadId);
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.taskStatus", status));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * Replaces the whole monitoringProgress value with a one-element list; "Documents Under
	 * Review" is stored as ["Documents Under Review"].
	 */
	private void updateAuditProgress(int auditParentThreadId, MongoDBManager m_mongoMgr, String auditProgress) {

		// update audit status
		System.out.println("auditParentThreadId : " + auditParentThreadId + "progress : " + auditProgress);

		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);

		BasicDBObject cond = new BasicDBObject("id", auditParentThreadId);
		BasicDBObject update = new BasicDBObject("$set",
				new BasicDBObject("recentData.monitoringProgress", auditProgressObj));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * This scores each submitted sample row and writes the result to the Field Work step and to
	 * the thread named by bramezoUID. Any exception is printed, and both writes are skipped, because
	 * they come after the loop.
	 */
	private void activateSupportingDocTaskGrid(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBObject availData) throws JSONException {

		try {
			System.out.println("------availData----------" + availData);
			System.out.println(availData);
			BasicDBList newSampleCases = (BasicDBList) availData.get("sampleDocumentGrid");
			BasicDBObject parentRecData = (BasicDBObject) parentInfo.get("recentData");
			// The start date must parse as MM-dd-yyyy, and its month picks which comma-separated
			// yearTrend cell is rewritten.
			String monitoringStartDate = parentRecData.getString("monitoringReviewStartDate");
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			Date strtDate = sdf.parse(monitoringStartDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(strtDate);
			// Calendar months start at 0, so the +1 makes a 03-15 start date give month 3.
			int month = cal.get(Calendar.MONTH) + 1;
			System.out.println("month-->>>" + month);

			// getStepId matches displayName ignoring case and returns 0 when no child is called
			// Field Work.
			int fieldWorkStepId = getStepId(parentInfo, "Field Work");
			System.out.println("new sample cases added......." + fieldWorkStepId);
			BasicDBObject supDocReviewStep = m_mongoMgr.findOne(new BasicDBObject("id", fieldWorkStepId), "thread");
			System.out.println("supDocReviewStep--->>>" + supDocReviewStep);
			BasicDBObject supDocReviewStepRecData = (BasicDBObject) supDocReviewStep.get("recentData");
			System.out.println("supDocReviewStepRecData--->>>" + supDocReviewStepRecData);
			BasicDBList supDocSamples = (supDocReviewStepRecData.get("supportingDocumentGrid") == null
					? new BasicDBList()
					: (BasicDBList) supDocReviewStepRecData.get("sampleDocumentGrid"));
			System.out.println("newSampleCases--->>>" + newSampleCases);
			System.out.println("supDocSamples1111--->>>" + supDocSamples);
			BasicDBList newsupDocGrid = new BasicDBList();
			for (int i = 0; i < newSampleCases.size(); i++) {
				BasicDBObject newSampleObj = (BasicDBObject) newSampleCases.get(i);
				// comma-separated status per month
				String yearTrend = newSampleObj.getString("yearTrend");
				int index = 0;
				// index is where this month's cell starts: month 1 starts at 0, and month m starts
				// just after the (m-1)th comma. With yearTrend "A,B,C,D" and month 3,
				// ordinalIndexOf(..., 1) returns 3, so index 4 points at C.
				if (month == 1) {
					index = 0;
				} else {
					index = ordinalIndexOf(yearTrend, ",", month - 2) + 1;
				}
				System.out.println("index-->>>" + index);
				String numerator = newSampleObj.getString("numerator");
				String denominator = newSampleObj.getString("denominator");
				// A numerator or denominator of "0" counts as No Data (Grey) and is tested before
				// the empty check. An empty value with neither side "0" is a GAP (Yellow).
				if (!(numerator.equals("0")) && !(denominator.equals("0"))){
					if (!(numerator.equals("")) && !(denominator.equals(""))){
						// Rounds numerator/denominator*100 to the nearest whole number. 19 of 20
						// gives 95 and Green; 37 of 40 gives 92.5, which rounds to 93 and Red.
						int actualPercentage = (int) (Math.round(
								(Double.parseDouble((newSampleObj.getString("numerator"))))
										/ (Double.parseDouble((newSampleObj.getString("denominator")))) * 100));
						System.out.println("actualPercentage --- >>>" + actualPercentage);
						if (actualPercentage >= 95) {
							// append replaces any existing actual, currentStatus or yearTrend
							// value on the row.
							newSampleObj.append("actual", actualPercentage + "%");
							newSampleObj.append("currentStatus", "Green");
							StringBuilder builder = new StringBuilder(yearTrend);
							// Before December the cell ends at the next comma; December is the
							// last cell and runs to the end. This needs a comma after the current
							// month's cell whenever the month is below 12.
							if (month < 12) {
								builder.replace(index, builder.indexOf(",", index), "Green");	
							} else {
								builder.replace(index, builder.length(), "Green");
							}
							newSampleObj.append("yearTrend", builder.toString());
						} else {
							newSampleObj.append("actual", actualPercentage + "%");
							newSampleObj.append("currentStatus", "Red");
							StringBuilder builder = new StringBuilder(yearTrend);
							if (month < 12) {
								builder.replace(index, builder.indexOf(",", index), "Red");
							} else {
								builder.replace(index, builder.length(), "Red");
							}
							newSampleObj.append("yearTrend", builder.toString());
						}
					} else {
						//GAP Case
						System.out.println("-----------GAP-------------");
						newSampleObj.append("actual", "GAP");
						newSampleObj.append("currentStatus", "GAP");
						StringBuilder builder = new StringBuilder(yearTrend);
						if (month < 12) {
							builder.replace(index, builder.indexOf(",", index), "Yellow");
						} else {
							builder.replace(index, builder.length(), "Yellow");
						}
						newSampleObj.append("yearTrend", builder.toString());
					}
				} else {
					//No Data Case
						System.out.println("-----------No Data-------------");
						newSampleObj.append("actual", "No Data");
						newSampleObj.append("currentStatus", "No Data");
						StringBuilder builder = new StringBuilder(yearTrend);
						if (month < 12) {
							builder.replace(index, builder.indexOf(",", index), "Grey");
						} else {
							builder.replace(index, builder.length(), "Grey");
						}
						newSampleObj.append("yearTrend", builder.toString());
				}
				// The scored rows form a new grid that fully replaces Field Work's
				// supportingDocumentGrid instead of merging with rows already there.
				newsupDocGrid.add(newSampleObj);
			}

			System.out.println("--------newsupDocSamplesGrid---" + newsupDocGrid);
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkStepId),
					new BasicDBObject("$set", new BasicDBObject("recentData.supportingDocumentGrid", newsupDocGrid)),
					false, false, "thread");
			// The same scored grid is written to the thread whose id equals availData's bramezoUID
			// value.
			m_mongoMgr.update(new BasicDBObject("id", availData.get("bramezoUID")),
					new BasicDBObject("$set", new BasicDBObject("recentData.sampleDocumentGrid", newsupDocGrid)), false, false,
					"thread");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the id of the first child whose displayName equals StepName ignoring case, or 0 if
	 * none matches or the lookup throws.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		System.out.println("parentInfo--->>>" + parentInfo);
		System.out.println("stepName--->>>" + StepName);
		int id = 0;
		try {
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData")
					? parentInfo.get("configData") : new BasicDBList());
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads")
					? parentConfigData.get("childThreads") : new BasicDBList());
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName").equalsIgnoreCase(StepName)) {
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Returns the index of the (n+1)th occurrence of substr, so n counts from zero, or -1 if there
	 * are fewer occurrences. For "a,b,c" with ",", n=0 gives 1 and n=1 gives 3.
	 */
	private int ordinalIndexOf(String str, String substr, int n) {
	    int pos = -1;
	    do {
	        pos = str.indexOf(substr, pos + 1);
	    } while (n-- > 0 && pos != -1);
	    return pos;
	}
	
	/**
	 * Pushes the first id in ownerList onto recentData.stakeHolders of thread threadId unless the
	 * given data already lists it. The check uses the parent data read earlier in execute, and
	 * that data must contain a stakeHolders list.
	 */
	@SuppressWarnings("unchecked")
	private void appendInStakeHolder(BasicDBList ownerList, BasicDBObject availData, MongoDBManager m_mongoMgr,
			int threadId) {

		boolean flag = true;
		System.out.println("\n" + "-----------------inside Append StackHolders function-----------" + "\n");

		String owner = (String) ownerList.get(0);

		System.out.println("availData::" + availData);
		BasicDBList stackHolders = (BasicDBList) availData.get("stakeHolders");

		/**
		 * Comparing the owner and stackHolders array
		 * if same userid exist then dont append else append
		 */

		for (int i = 0; i < stackHolders.size(); i++) {
			if (owner.equals(stackHolders.get(i))) {
				flag = false;
				break;
			}
		}

		if (flag) {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$push",
					new BasicDBObject("recentData.stakeHolders", owner));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
	}

	/**
	 * The payload holds the recent data, the whole thread data and the session's userProfileInfo,
	 * tagged with appKey MONITORING TASK ASSIGNMENT. It is passed to the alert engine as a
	 * one-element list string in the src parameter of a new ActionEvent. Without an existing
	 * session or profile attribute, the exception is printed and no alert is sent.
	 */
	private void monitoringTaskAssignmentNotificationToFO(ActionEvent event2, BasicDBObject availData,
			BasicDBObject threadInfo, String taskType) {

		try {
			// task type will have values of - IM Document Requests or IM Supporting Document Requests
			System.out.println("monitoringTaskAssignmentNotificationToFO -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			data.put("appKey", "MONITORING TASK ASSIGNMENT");
			data.put("event", "create/update");
			data.put("taskType", taskType);

			ActionEvent event = new ActionEvent();

			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same delivery path as the assignment alert and adds parentInfo and auditStatus.
	 * appKey is set only for the two Under Review statuses, which are the only values execute
	 * passes.
	 */
	private void docSubmissionNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo,
			BasicDBObject parentInfo, String auditStatus) {

		try {
			System.out.println("docSubmissionNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo)
					.append("auditStatus", auditStatus);
			if (auditStatus.equals("Documents Under Review") || auditStatus.equals("Supporting Documents Under Review")) {
				data.put("appKey", "IM DOCUMENT SUBMISSION NOTIFICATION");
			}
			data.put("auditStatus", auditStatus);
			data.put("event", "update");

			ActionEvent event = new ActionEvent();

			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the parent thread by recentData's parentThreadId and falls back to id 0 when the
	 * key is absent.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();

		int parentId = (recentData.keySet().contains("parentThreadId") ? recentData.getInt("parentThreadId") : 0);

		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");

		return parentInfo;
	}

}

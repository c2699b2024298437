/*
 * Handles creation of, and replies to, metrics task threads kept in the thread collection. execute
 * first picks the payload for the mode and loads the parent audit thread. On creation it stamps a
 * task id, adds the first assignee to the audit's stakeholders, sets the audit's progress and
 * sends an assignment alert. On a final-submit reply it marks the task as pending review, copies
 * the submitted grid to the matching review child of the audit, updates progress and sends a
 * submission alert. For Metrics and FDR Metrics processes it also colours the current month in
 * each sample's trend and saves that grid to the Field Work step.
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

public class GRC_MetricsEMTaskHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	MongoDBManager m_manager = MongoDBManager
			.getInstance();
	/**
	 * Set at the start of each execute from the event, then replaced by the payload's own
	 * finalSubmit when that key is present; replies change stored data only when it ends up true.
	 */
	boolean finalSubmit;

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		System.out.println(
				"\n\n\n\n----------------inside GRC_MetricsEMTaskHandler-----------------");
		BasicDBObject availData = new BasicDBObject();
		MongoDBManager m_mongoMgr = MongoDBManager
				.getInstance();

		int threadId;
		String ownerId;
		finalSubmit = event.getBoolean("finalSubmit");

		// Creation payloads carry the task data at recentData and the thread id at top-level id.
		// Replies carry newRecentData and threadId, with ownerId nested under data, which falls
		// back to an empty object when data is absent.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet()
					.contains("data") ? data.get("data")
							: new BasicDBObject());
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}

		System.out.println(
				"Available data in ProcessHandler file------------------------------1"
						+ data.toString());

		if (availData.keySet().contains("finalSubmit")) {
			finalSubmit = availData.getBoolean("finalSubmit");
		}
		System.out.println("finalSubmit --->>> " + finalSubmit);

		// Every failure below, including a missing field, a failed cast or a null lookup result,
		// is printed and logged but not rethrown, so the caller sees a normal return.
		try {
			// parentInfo and auditParentThreadData are two reads of the same thread, the one whose
			// id is the payload's parentThreadId.
			BasicDBObject parentInfo = getParentInfo(m_mongoMgr,
					availData);

			// get audit threadId
			int auditParentThreadId = availData.getInt("parentThreadId");
			System.out.println("auditParentThreadId : " + auditParentThreadId);

			// get audit document info
			BasicDBObject auditParentThreadQuery = new BasicDBObject("id",
					auditParentThreadId);
			System.out.println(
					"auditParentThreadQuery -->" + auditParentThreadQuery);
			BasicDBObject auditParentThreadData = MongoDBManager.getInstance()
					.findOne(auditParentThreadQuery, "thread");
			System.out.println(
					"auditParentThreadData -->" + auditParentThreadData);
			// configData.childThreads on the audit thread is later read by position to find the
			// review threads.
			BasicDBObject auditParentConfigData = (BasicDBObject) auditParentThreadData
					.get("configData");
			System.out.println(
					"auditParentConfigData -->" + auditParentConfigData);

			if (mode == IHandler.ON_THREAD_CREATED) {

				System.out.println(
						"\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
				System.out.println(
						"insert mode ProcessHandler function------------------------------1"
								+ data.toString());
				System.out.println("availData::" + availData);

				// Builds the id from the current calendar year and the next value of a named
				// sequence; with sequence value 17 the id is that year, then -TASK-17.
				String task_Id = Calendar.getInstance().get(Calendar.YEAR)
						+ "-TASK-" + m_mongoMgr
								.getSequenceNextVal("emMetrics_Task_id_seq");

				// The id goes both into the in-memory payload, which the assignment alert later
				// sends, and into the stored thread's recentData.
				availData.put("task_Id", task_Id);
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject set = new BasicDBObject("$set",
						new BasicDBObject("recentData.task_Id", task_Id));
				m_mongoMgr.update(cond, set, false, false, "thread");
				BasicDBList taskTypeObj = (BasicDBList) availData
						.get("taskType");
				// Only the first taskType entry selects the branch; a type matching none of the
				// branches gets the task id and nothing more.
				String taskType = (String) taskTypeObj.get(0);
				if (taskType.equals("EM Metrics Document Requests")) {
					System.out.println();
					BasicDBList fo = (BasicDBList) availData
							.get("taskAssignee_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					// Only the first assignee's userID is passed on, so any further assignees are
					// not added as stakeholders.
					BasicDBObject ob = (BasicDBObject) fo.get(0);
					assignedUser.add(ob.getString("userID"));
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData
							.get("recentData");
					// updating assigned to in stackholder list
					appendInStakeHolder(assignedUser, auditParentRecentData,
							m_mongoMgr, auditParentThreadId);
					updateAuditProgress(auditParentThreadId, m_mongoMgr,
							"Yet To Submit Documents Through Task");
					monitoringTaskAssignmentNotificationToFO(event, availData,
							data, taskType);

				} else {
					if (taskType.equals(
							"EM Metrics Supporting Document Requests")) {
						BasicDBList fo = (BasicDBList) availData
								.get("taskAssignee_DataSet");
						BasicDBList assignedUser = new BasicDBList();
						BasicDBObject ob = (BasicDBObject) fo
								.get(0);
						assignedUser.add(ob.getString("userID"));
						BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData
								.get("recentData");
						// updating assigned to in stackholder list
						appendInStakeHolder(assignedUser, auditParentRecentData,
								m_mongoMgr, auditParentThreadId);
						updateAuditProgress(auditParentThreadId, m_mongoMgr,
								"Yet To Submit Supp Documents Through Task");
						monitoringTaskAssignmentNotificationToFO(event,
								availData, data, taskType);

					} else {
						// This type is only printed, with no stakeholder, progress or alert
						// update.
						if (taskType.equals(
								"Additional IM Supporting Document Requests")) {
							System.out.println(
									"tasktype --- >>> Additional IM Supporting Document Requests");
						}

					}
				}

			} else if (mode == IHandler.ON_FIRST_REPLY
					|| mode == IHandler.ON_NEXT_REPLY) {

				System.out.println(
						"\n\n\n\n Contents of availData : " + availData);
				BasicDBList taskType = (BasicDBList) availData.get("taskType");
				System.out.println("\n\n\n\n=======taskType : " + taskType);
				// Replies that are not final submits change nothing stored and send no alert.
				if (finalSubmit) {
					updateTaskStatus(threadId, m_mongoMgr, "Review Pending");
					if (taskType.get(0)
							.equals("EM Metrics Document Requests")) {
						System.out.println(
								"Inside update IM Document Requests-------");
						// Position 0 of childThreads is taken as the document submission review
						// thread, whose id is stored as a string and parsed here.
						BasicDBList childThreads = (BasicDBList) auditParentConfigData
								.get("childThreads");
						BasicDBObject docSubmissionReview = (BasicDBObject) childThreads
								.get(0);
						int docSubmissionReviewID = Integer.parseInt(
								docSubmissionReview.getString("id"));
						BasicDBList requestedDocumentGrid = new BasicDBList();
						requestedDocumentGrid = (BasicDBList) availData
								.get("requestedDocumentGrid");
						// update doc submission review
						BasicDBObject cond = new BasicDBObject("id",
								docSubmissionReviewID);
						BasicDBObject update = new BasicDBObject("$set",
								new BasicDBObject(
										"recentData.requestedDocumentGrid",
										requestedDocumentGrid));
						System.out.println("condition:::" + cond);
						System.out.println("update::" + update);
						// Upsert is off, so a missing review thread is not created; multi is on,
						// so every thread with that id is updated.
						m_mongoMgr.update(cond, update, false, true, "thread");

						updateAuditProgress(auditParentThreadId, m_mongoMgr,
								"Documents Under Review");
						docSubmissionNotification(event, availData, data,
								parentInfo, "Documents Under Review");

					} else if (taskType.get(0).equals(
							"EM Metrics Supporting Document Requests")) {
						BasicDBList childThreads = (BasicDBList) auditParentConfigData
								.get("childThreads");
						// Position 2 of childThreads is taken as the supporting document review
						// thread.
						BasicDBObject supportingDocSubmissionReview = (BasicDBObject) childThreads
								.get(2);
						int supportingDocSubmissionReviewID = Integer.parseInt(
								supportingDocSubmissionReview.getString("id"));
						System.out.println("availdata......" + availData);
						// getString gives null when process is absent, so equals throws and
						// execute's catch ends the reply handling here.
						if (availData.getString("process").equals("Metrics")
								|| availData.getString("process")
										.equals("FDR Metrics")) {
							BasicDBList sampleDocumentGrid = (BasicDBList) availData
									.get("sampleDocumentGrid");
							// update doc submission review
							BasicDBObject cond = new BasicDBObject("id",
									supportingDocSubmissionReviewID);
							BasicDBObject update = new BasicDBObject("$set",
									new BasicDBObject(
											"recentData.sampleDocumentGrid",
											sampleDocumentGrid));
							m_mongoMgr.update(cond, update, false, true,
									"thread");

							updateAuditProgress(auditParentThreadId, m_mongoMgr,
									"Supporting Documents Under Review");
							docSubmissionNotification(event, availData, data,
									parentInfo, "Supporting Documents Under Review");
							// The alert has already serialised the payload by this point; the
							// recolouring then edits the same sample objects in place and stores
							// the result.
							activateSupportingDocTaskGrid(parentInfo, m_mongoMgr,
									availData);

						} else {
							// Other processes send the audit sample grid instead and skip the
							// trend colouring.
							BasicDBList sampleDocumentGrid = (BasicDBList) availData
									.get("auditSampleDocumentGrid");
							// update doc submission review
							BasicDBObject cond = new BasicDBObject("id",
									supportingDocSubmissionReviewID);
							BasicDBObject update = new BasicDBObject("$set",
									new BasicDBObject(
											"recentData.auditSampleDocumentGrid",
											sampleDocumentGrid));
							m_mongoMgr.update(cond, update, false, true,
									"thread");

							updateAuditProgress(auditParentThreadId, m_mongoMgr,
									"Supporting Documents Under Review");
							docSubmissionNotification(event, availData, data,
									parentInfo, "Supporting Documents Under Review");
						}

					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Sets recentData.taskStatus on the task thread itself, with upsert off and multi on.
	 */
	private void updateTaskStatus(int threadId, MongoDBManager m_mongoMgr,
			String status) {
		System.out.println("update task status : " + threadId + "progress : "
				+ status);
		BasicDBObject cond = new BasicDBObject("id", threadId);
		BasicDBObject update = new BasicDBObject("$set",
				new BasicDBObject("recentData.taskStatus", status));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * Wraps the progress text in a one-element list and replaces recentData.monitoringProgress on
	 * the audit thread with it.
	 */
	private void updateAuditProgress(int auditParentThreadId,
			MongoDBManager m_mongoMgr, String auditProgress) {
		System.out.println("auditParentThreadId : " + auditParentThreadId
				+ "progress : " + auditProgress);
		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);
		BasicDBObject cond = new BasicDBObject("id", auditParentThreadId);
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject(
				"recentData.monitoringProgress", auditProgressObj));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * Colours the current month's slot in each sample's yearTrend and writes the grid to the Field
	 * Work step and to the thread named by bramezoUID. Errors are only printed.
	 */
	private void activateSupportingDocTaskGrid(BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr, BasicDBObject availData)
			throws JSONException {

		try {


			System.out.println("------availData----------" + availData);

			System.out.println(availData);
			BasicDBList newSampleCases = (BasicDBList) availData
					.get("sampleDocumentGrid");
			BasicDBObject parentRecData = (BasicDBObject) parentInfo
					.get("recentData");
			String monitoringStartDate = parentRecData
					.getString("monitoringReviewStartDate");
			// The start date must be in MM-dd-yyyy form; a value beginning 03- gives month 3. A
			// parse failure is printed and nothing is written.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			Date strtDate = sdf.parse(monitoringStartDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(strtDate);
			int month = cal.get(Calendar.MONTH) + 1;
			System.out.println("month-->>>" + month);

			// Returns 0 when no child thread is named Field Work; findOne then looks up id 0, and
			// a null result makes the next read throw into the catch.
			int fieldWorkStepId = getStepId(parentInfo, "Field Work");
			System.out.println(
					"new sample cases added......." + fieldWorkStepId);

			BasicDBObject supDocReviewStep = m_mongoMgr
					.findOne(new BasicDBObject("id", fieldWorkStepId), "thread");
			System.out.println(
					"supDocReviewStep--->>>" + supDocReviewStep);

			BasicDBObject supDocReviewStepRecData = (BasicDBObject) supDocReviewStep
					.get("recentData");
			System.out.println(
					"supDocReviewStepRecData--->>>" + supDocReviewStepRecData);

			BasicDBList supDocSamples = supDocReviewStepRecData.get(
					"supportingDocumentGrid") == null
							? new BasicDBList()
							: (BasicDBList) supDocReviewStepRecData
									.get("sampleDocumentGrid");
			System.out.println("newSampleCases--->>>" + newSampleCases);
			System.out
					.println("supDocSamples1111--->>>" + supDocSamples);
			BasicDBList newsupDocGrid = new BasicDBList();
			// Each sample's yearTrend is a comma-separated list with one slot per month, and only
			// the slot for the start month is replaced with a colour.
			for (int i = 0; i < newSampleCases.size(); i++) {
				BasicDBObject newSampleObj = (BasicDBObject) newSampleCases
						.get(i);
				String yearTrend = newSampleObj.getString("yearTrend");
				// For month m above 1 the slot starts just after the (m-1)th comma. Example:
				// yearTrend x,y,z,w with month 3 finds the second comma at index 3, so index 4 is
				// where z starts.
				int index = (month == 1) ? 0
						: ordinalIndexOf(yearTrend, ",", month - 2) + 1;
				System.out.println("index-->>>" + index);
				String numerator = newSampleObj.getString("numerator");
				String denominator = newSampleObj.getString("denominator");
				// A literal 0 in numerator or denominator means No Data and Grey, and is tested
				// before empty strings, which mean GAP and Yellow. A null numerator or denominator
				// throws and aborts the whole grid.
				if (numerator.equals("0") || denominator.equals("0")) {
					System.out.println("-----------No Data-------------");
					// append overwrites existing keys, so these edits change the sample objects
					// held inside the payload itself.
					newSampleObj.append("actual", "No Data");
					newSampleObj.append("currentStatus", "No Data");
					StringBuilder builder = new StringBuilder(yearTrend);
					// Months 1 to 11 end at the next comma; month 12 is the last slot, has no
					// trailing comma, and runs to the end of the string.
					if (month < 12) {
						builder.replace(index,
								builder.indexOf(",", index), "Grey");
					} else {
						builder.replace(index, builder.length(), "Grey");
					}
					newSampleObj.append("yearTrend", builder.toString());
				} else if (numerator.equals("") || denominator.equals("")) {
					System.out.println("-----------GAP-------------");
					newSampleObj.append("actual", "GAP");
					newSampleObj.append("currentStatus", "GAP");
					StringBuilder builder = new StringBuilder(yearTrend);
					if (month < 12) {
						builder.replace(index,
								builder.indexOf(",", index), "Yellow");
					} else {
						builder.replace(index, builder.length(), "Yellow");
					}
					newSampleObj.append("yearTrend", builder.toString());
				} else {
					// Rounds numerator/denominator×100 to the nearest whole percent. For example,
					// 19 and 20 give 95, which is Green, while 18 and 20 give 90, which is Red. A
					// non-numeric value throws into the catch.
					int actualPercentage = (int) Math.round(Double
							.parseDouble(newSampleObj.getString("numerator"))
							/ Double.parseDouble(
									newSampleObj.getString("denominator"))
							* 100);
					System.out.println(
							"actualPercentage --- >>>" + actualPercentage);
					if (actualPercentage >= 95) {
						newSampleObj.append("actual", actualPercentage + "%");
						newSampleObj.append("currentStatus", "Green");
						StringBuilder builder = new StringBuilder(yearTrend);
						if (month < 12) {
							builder.replace(index,
									builder.indexOf(",", index), "Green");
						} else {
							builder.replace(index, builder.length(), "Green");
						}
						newSampleObj.append("yearTrend", builder.toString());
					} else {
						newSampleObj.append("actual", actualPercentage + "%");
						newSampleObj.append("currentStatus", "Red");
						StringBuilder builder = new StringBuilder(yearTrend);
						if (month < 12) {
							builder.replace(index,
									builder.indexOf(",", index), "Red");
						} else {
							builder.replace(index, builder.length(), "Red");
						}
						newSampleObj.append("yearTrend", builder.toString());
					}

				}

				newsupDocGrid.add(newSampleObj);
			}

			System.out.println(
					"--------newsupDocSamplesGrid---" + newsupDocGrid);
			// update field work step with supporting Doc Grid
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkStepId),
					new BasicDBObject("$set", new BasicDBObject(
							"recentData.supportingDocumentGrid", newsupDocGrid)),
					false, false, "thread");

			// update value in pre section
			m_mongoMgr.update(new BasicDBObject("id", availData.get("bramezoUID")),
					new BasicDBObject("$set", new BasicDBObject(
							"recentData.sampleDocumentGrid", newsupDocGrid)),
					false, false, "thread");




		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Gives the parsed id of the first child thread whose displayName equals StepName ignoring
	 * case, or 0 when none matches or reading fails.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		System.out.println("parentInfo--->>>" + parentInfo);
		System.out.println("stepName--->>>" + StepName);
		int id = 0;
		try {
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet()
					.contains("configData") ? parentInfo.get("configData")
							: new BasicDBList());
			BasicDBList childThreads = (BasicDBList) (parentConfigData
					.keySet().contains("childThreads")
							? parentConfigData.get("childThreads")
							: new BasicDBList());
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName")
						.equalsIgnoreCase(StepName)) {
					id = Integer.parseInt(childObj.getString("id"));
					// Pushing j past the size ends the loop at the first match.
					j = childThreads.size() + 1;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Gives the index of occurrence n+1 of substr, with n counted from 0, or -1 when there are
	 * fewer. On x,y,z with n=1 the loop finds commas at 1 and then 3, so it returns 3.
	 */
	private int ordinalIndexOf(String str, String substr, int n) {
		int pos = -1;
		do {
			pos = str.indexOf(substr, pos + 1);
		} while (n-- > 0 && pos != -1);
		return pos;
	}

	/**
	 * Pushes the first owner onto the audit thread's stakeHolders unless the in-memory recentData
	 * passed as availData already lists it. A missing stakeHolders list throws up to execute's
	 * catch.
	 */
	private void appendInStakeHolder(BasicDBList ownerList,
			BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {

		boolean flag = true;
		System.out.println(
				"\n-----------------inside Append StackHolders function-----------\n");
		String owner = (String) ownerList.get(0);
		System.out.println("availData::" + availData);
		BasicDBList stackHolders = (BasicDBList) availData.get("stakeHolders");
		for (int i = 0; i < stackHolders.size(); i++) {
			if (owner.equals(stackHolders.get(i))) {
				flag = false;
				break;
			}
		}

		if (flag) {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$push", new BasicDBObject(
					"recentData.stakeHolders", owner));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}

	}

	/**
	 * Builds one alert record from the task data, the raw thread payload and the sender's session
	 * profile. It passes the record to the alert engine as a one-element JSON list in the src
	 * parameter of a new event. A null session or absent profile attribute throws inside the try,
	 * and the error is only printed.
	 */
	private void monitoringTaskAssignmentNotificationToFO(ActionEvent event2,
			BasicDBObject availData, BasicDBObject threadInfo, String taskType) {
		try {
			System.out.println(
					"monitoringTaskAssignmentNotificationToFO -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData)
					.append("threadInfo", threadInfo)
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
	 * Sends the same kind of alert as the assignment one, adding parentInfo and auditStatus.
	 * appKey is set only for the two under-review statuses, which are the only ones execute
	 * passes.
	 */
	private void docSubmissionNotification(ActionEvent event2,
			BasicDBObject recentData, BasicDBObject threadInfo,
			BasicDBObject parentInfo, String auditStatus) {
		try {
			System.out.println(
					"docSubmissionNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString())
					.append("parentInfo", parentInfo)
					.append("auditStatus", auditStatus);
			if (auditStatus.equals("Documents Under Review")
					|| auditStatus.equals("Supporting Documents Under Review")) {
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
	 * Reads the thread named by parentThreadId, or id 0 when that key is absent, and returns
	 * whatever findOne gives, including null.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr,
			BasicDBObject recentData) {

		BasicDBObject parentInfo = new BasicDBObject();

		int parentId = recentData.keySet().contains("parentThreadId")
				? recentData.getInt("parentThreadId")
				: 0;

		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId),
				"thread");

		return parentInfo;
	}

}

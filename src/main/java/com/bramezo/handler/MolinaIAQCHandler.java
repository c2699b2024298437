/*
 * Reacts to events on QC review task threads of an audit. execute reads the task's data and loads
 * its parent audit thread from the "thread" collection. It then picks an audit phase and
 * completion percentage from the first task type and, on replies, from who replied and what review
 * answer they gave. updatePhasechangeGrid pushes a row onto the parent's phase grid and sets the
 * parent's current phase; when the phase name changes it calls auditPhaseChangeNotification, which
 * alerts only if the parent's notifyDirector is On. auditQCNotification hands QC events to the
 * alert engine, appendInStakeHolder adds the assignee to the parent's stakeholders on creation,
 * and execute ends by writing the task's own QC status fields.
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

/**
 * Receives events through IHandler.execute, whose mode tells whether the task thread was just
 * created or got a reply; any other mode only reads data and writes nothing.
 */
public class MolinaIAQCHandler implements IHandler {

	/** The logger. */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/** The m manager. */
	MongoDBManager m_manager = MongoDBManager.getInstance();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bramezo.handler.IHandler#execute(com.mongodb.BasicDBObject,
	 * com.bramezo.web.utils.ActionEvent, int)
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		// data is the created thread document on creation, or on replies a wrapper holding the
		// stored document and the newly submitted values. event supplies the HTTP session whose
		// userProfileInfo attribute must be JSON with an idStr field wherever the sender is read.
		System.out.println("--------------Inside MolinaIAQCHandler Class---------------");
		BasicDBObject availData = new BasicDBObject(), confData;
		int threadId = 0;
		confData = new BasicDBObject();
		String ownerId = "";
		// This local reference to the database singleton is the one passed into every helper
		// below.
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		BasicDBObject oldData = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		Calendar cal = Calendar.getInstance();
		Date dNow = new Date();
		// The pattern gives weekday name, day, abbreviated month, four-digit year, 24-hour time
		// and a numeric zone offset. This reading becomes each grid row's auditStatusDate, while
		// the row's createdOn comes from a second clock reading taken inside
		// updatePhasechangeGrid.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");
		System.out.println(simpleDateFormat.format(dNow));
		// Creation events carry the thread document itself, so its fields are read directly. In
		// this mode oldData and oldAvailData stay empty objects and are sent that way in QC
		// notifications.
		if (mode == IHandler.ON_THREAD_CREATED) {

			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData")
					: new BasicDBObject());
			// The created thread's key is id, while reply events carry the same value as threadId.
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");

		} else {

			// Reply events hold the previous thread document under data and the submitted values
			// under newRecentData. A reply without data throws at the next lines, which sit before
			// the try, so the exception propagates to the caller.
			availData = (BasicDBObject) data.get("newRecentData");
			oldData = (BasicDBObject) data.get("data");
			oldAvailData = (BasicDBObject) oldData.get("recentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data")
					: new BasicDBObject());

			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			// ownerId comes from the stored thread document, not from the newly submitted values.
			ownerId = dataAvail.getString("ownerId");

		}

		try {
			String eventNames = "";

			// Every QC task points at its audit thread through parentThreadId. The parent is
			// loaded once here, and its recentData snapshot is what the helpers compare against,
			// so writes made during this call are not reflected in it.
			int auditParentThreadId = availData.getInt("parentThreadId");
			String auditStatus = "";
			BasicDBObject auditParentThreadQuery = new BasicDBObject("id", auditParentThreadId);
			// If no thread has this id the result is null and the next line throws; the catch at
			// the end then stops all processing.
			BasicDBObject auditParentThreadData = MongoDBManager.getInstance().findOne(auditParentThreadQuery, "thread");
			BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
			BasicDBObject auditParentConfigData = (BasicDBObject) auditParentThreadData.get("configData");
			String auditPhase = "";
			int auditCompletionPercentage = 0;
			String taskAssigneeID = "";

			// Only the first element of taskType selects a branch. A value matching none of the
			// listed review types changes no phase.
			BasicDBList taskType = (BasicDBList) availData.get("taskType");
			// The two maps below gather $set fields for the task thread itself. They are written
			// only after all branching, each in its own update, and only when non-empty.
			BasicDBObject conditionUpdateCurrentThread = new BasicDBObject("id", threadId);
			BasicDBObject dataUpdateCurrentThread = new BasicDBObject();
			BasicDBObject QCStatusUpdate = new BasicDBObject();
			if (mode == IHandler.ON_THREAD_CREATED) {
				// On creation, the value field of the first assignee entry names the user added to
				// the parent's stakeholders. An empty list throws here, and the catch ends
				// processing before any phase change.
				BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) availData.get("taskAssignee_DataSet");
				BasicDBObject ob = (BasicDBObject) issueCorrectionAssignedToUsers.get(0);
				BasicDBList assignedUser = new BasicDBList();
				assignedUser.add(ob.getString("value"));
				// Receives the parent's recentData snapshot and the parent's id, so the
				// stakeholder is added to the audit thread, not to this task.
				appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);

				// Each review type opens its phase on the parent at a fixed percentage: Scoping
				// 10, Audit Notice 15, Universe Analysis 40, Sample Selection, Sample Analysis and
				// Sample Upload 50, Sample Testing 60, Preliminary Report 70, Analysis of
				// Preliminary Report 80, and Final Report 90. Status is always Open and the
				// notification type is always create.
				if (taskType.get(0).equals("Scoping QC Review")) {
					auditPhase = "Scoping QC Review";
					auditCompletionPercentage = 10;
					auditStatus = "Open";
					// Writes the grid row and the current phase on the parent. The percentage may
					// be replaced inside the call when the same value already appears in the grid.
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr,
							auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
					// Sent after the grid update, so any phase-change alert from that call goes
					// out before this QC alert.
					auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData, auditPhase,
							"create");
				} else if (taskType.get(0).equals("Audit Notice QC Review")) {
					auditPhase = "Audit Notice QC Review";
					auditCompletionPercentage = 15;
					auditStatus = "Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr,
							auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
					auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData, auditPhase,
							"create");
				} else if (taskType.get(0).equals("Universe Analysis QC Review")) {
					auditPhase = "Universe Analysis QC Review";
					auditCompletionPercentage = 40;
					auditStatus = "Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr,
							auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
					auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData, auditPhase,
							"create");
				} else if (taskType.get(0).equals("Sample Selection QC Review")) {
					auditPhase = "Sample Selection QC Review";
					auditCompletionPercentage = 50;
					auditStatus = "Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr,
							auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
					auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData, auditPhase,
							"create");
				} else if (taskType.get(0).equals("Sample Analysis QC Review")) {
					auditPhase = "Sample Analysis QC Review";
					auditCompletionPercentage = 50;
					auditStatus = "Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr,
							auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
					auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData, auditPhase,
							"create");
				} else if (taskType.get(0).equals("Sample Upload QC Review")) {
					auditPhase = "Sample Upload QC Review";
					auditCompletionPercentage = 50;
					auditStatus = "Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr,
							auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
					auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData, auditPhase,
							"create");
				} else if (taskType.get(0).equals("Sample Testing QC Review")) {
					auditPhase = "Sample Testing QC Review";
					auditCompletionPercentage = 60;
					auditStatus = "Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr,
							auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
					auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData, auditPhase,
							"create");
				} else if (taskType.get(0).equals("Preliminary Report QC Review")) {
					auditPhase = "Preliminary Report QC Review";
					auditCompletionPercentage = 70;
					auditStatus = "Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr,
							auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
					auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData, auditPhase,
							"create");
				} else if (taskType.get(0).equals("Analysis of Preliminary Report QC Review")) {
					// The recorded phase name differs from the task type here: it reads Analysis
					// of Response to Preliminary Report.
					auditPhase = "Analysis of Response to Preliminary Report QC Review";
					auditCompletionPercentage = 80;
					auditStatus = "Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr,
							auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
					auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData, auditPhase,
							"create");
				} else if (taskType.get(0).equals("Final Report QC Review")) {
					auditPhase = "Final Report QC Review";
					auditCompletionPercentage = 90;
					auditStatus = "Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr,
							auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
					auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData, auditPhase,
							"create");
				}
				// Runs whether or not a task type matched, so every newly created QC task starts
				// with QCStatus Incomplete.
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject updateThread = new BasicDBObject("$set",
						new BasicDBObject("recentData.QCStatus", "Incomplete"));
				m_mongoMgr.update(cond, updateThread, false, false, "thread");

			} else {
				// First and later replies share the same logic. Any other mode skips it, leaving
				// both update maps empty, so nothing is written at the end.
				if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
					HttpSession session = event.getSession(false);
					// A missing session or profile attribute throws here and is caught below.
					JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
					String userID = senderProfile.getString("idStr");

					// Replies compare against the first assignee's userID field, while creation
					// used the value field of the same list. An empty list leaves the id empty, so
					// the assignee branch then runs only for an empty idStr.
					BasicDBList taskAssignee = (BasicDBList) availData.get("taskAssignee_DataSet");
					String taskAssigneeUserId = "";
					if (taskAssignee.size() > 0) {
						BasicDBObject taskAssigneeObject = (BasicDBObject) taskAssignee.get(0);
						taskAssigneeUserId = taskAssigneeObject.getString("userID");
					}

					// Each task type makes the same three-way choice. If the assignee answers with
					// either Yes value, the review is completed. If a non-assignee sets the
					// additional-review flag to Yes, the review is reopened. Anything else from a
					// non-assignee moves the parent to the underlying work phase with no
					// notification and no status change. An assignee reply with any other answer
					// writes nothing at all.
					if (taskType.get(0).equals("Scoping QC Review")) {

						if (userID.equals(taskAssigneeUserId)) {
							// A missing answer field makes getString return null, and the equals
							// call then throws, ending the event in the catch. The same holds for
							// every answer and flag field read below.
							if (availData.getString("scopingQCReviewComplete").equals("Yes, Feedback Provided")
									|| availData.getString("scopingQCReviewComplete")
											.equals("Yes, No Feedback Provided")) {
								auditPhase = "Scoping QC Review Complete";
								auditCompletionPercentage = 10;
								auditStatus = "Open";
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
										m_mongoMgr, auditStatus, event, auditParentRecentData,
										simpleDateFormat.format(dNow));
								// Only the scoping branch also clears its additional-review flag
								// when completing.
								dataUpdateCurrentThread.append("recentData.additionalScopingQCReviewRequested", "No");

								QCStatusUpdate.append("recentData.QCStatus", "Complete");

								// The answer string itself is passed on as the notification type,
								// instead of create.
								auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
										auditPhase, availData.getString("scopingQCReviewComplete"));
							}
						} else if (availData.getString("additionalScopingQCReviewRequested").equals("Yes")) {
							// A non-assignee requesting another review returns the parent to the
							// review phase, resets the completion answer to No, marks QCStatus
							// Incomplete and notifies with type create, the same as on creation.
							auditPhase = "Scoping QC Review";
							auditCompletionPercentage = 10;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
							dataUpdateCurrentThread.append("recentData.scopingQCReviewComplete", "No");

							QCStatusUpdate.append("recentData.QCStatus", "Incomplete");

							auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
									auditPhase, "create");
						} else {
							// Otherwise the parent goes back to the Scoping work phase. A
							// phase-change alert can still follow from inside
							// updatePhasechangeGrid when the name differs from the stored one.
							auditPhase = "Scoping";
							auditCompletionPercentage = 10;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));

						}

					} else if (taskType.get(0).equals("Audit Notice QC Review")) {
						// Same choice, keyed on auditNoticeQCReviewComplete and
						// additionalAuditNoticeQCReviewRequested at 15 percent. On completion the
						// additional-review flag is left as it is.
						if (userID.equals(taskAssigneeUserId)) {
							if (availData.getString("auditNoticeQCReviewComplete").equals("Yes, Feedback Provided")
									|| availData.getString("auditNoticeQCReviewComplete")
											.equals("Yes, No Feedback Provided")) {
								auditPhase = "Audit Notice QC Review Complete";
								auditCompletionPercentage = 15;
								auditStatus = "Open";
								QCStatusUpdate.append("recentData.QCStatus", "Complete");
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
										m_mongoMgr, auditStatus, event, auditParentRecentData,
										simpleDateFormat.format(dNow));
								auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
										auditPhase, availData.getString("auditNoticeQCReviewComplete"));

							}
						} else if (availData.getString("additionalAuditNoticeQCReviewRequested").equals("Yes")) {
							auditPhase = "Audit Notice QC Review";
							auditCompletionPercentage = 15;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
							dataUpdateCurrentThread.append("recentData.auditNoticeQCReviewComplete", "No");

							QCStatusUpdate.append("recentData.QCStatus", "Incomplete");

							auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
									auditPhase, "create");
						} else {
							// The fallback phase for this type is also Scoping, recorded here at
							// 15 percent.
							auditPhase = "Scoping";
							auditCompletionPercentage = 15;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));

						}

					} else if (taskType.get(0).equals("Universe Analysis QC Review")) {
						// Universe analysis uses auditUniverseAnalysisQCReviewComplete and its
						// additional-review flag at 40 percent, falling back to Universe and
						// Document Analysis.
						if (userID.equals(taskAssigneeUserId)) {
							if (availData.getString("auditUniverseAnalysisQCReviewComplete")
									.equals("Yes, Feedback Provided")
									|| availData.getString("auditUniverseAnalysisQCReviewComplete")
											.equals("Yes, No Feedback Provided")) {
								auditPhase = "Universe Analysis QC Review Complete";
								auditCompletionPercentage = 40;
								auditStatus = "Open";
								QCStatusUpdate.append("recentData.QCStatus", "Complete");
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
										m_mongoMgr, auditStatus, event, auditParentRecentData,
										simpleDateFormat.format(dNow));
								auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
										auditPhase, availData.getString("auditUniverseAnalysisQCReviewComplete"));
							}
						} else if (availData.getString("additionalUniverseAnalysisQCReviewRequested").equals("Yes")) {
							auditPhase = "Universe Analysis QC Review";
							auditCompletionPercentage = 40;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
							dataUpdateCurrentThread.append("recentData.auditUniverseAnalysisQCReviewComplete", "No");

							QCStatusUpdate.append("recentData.QCStatus", "Incomplete");

							auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
									auditPhase, "create");
						} else {
							auditPhase = "Universe and Document Analysis";
							auditCompletionPercentage = 40;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));

						}
					} else if (taskType.get(0).equals("Sample Selection QC Review")) {
						// Sample selection follows the same pattern at 50 percent, with Field Work
						// - Sample Selection as the fallback phase.
						if (userID.equals(taskAssigneeUserId)) {
							if (availData.getString("sampleSelectionQCReviewComplete")
									.equals("Yes, Feedback Provided")
									|| availData.getString("sampleSelectionQCReviewComplete")
											.equals("Yes, No Feedback Provided")) {
								auditPhase = "Sample Selection QC Review Complete";
								auditCompletionPercentage = 50;
								auditStatus = "Open";
								QCStatusUpdate.append("recentData.QCStatus", "Complete");
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
										m_mongoMgr, auditStatus, event, auditParentRecentData,
										simpleDateFormat.format(dNow));
								auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
										auditPhase, availData.getString("sampleSelectionQCReviewComplete"));
							}
						} else if (availData.getString("additionalSampleSelectionQCReviewRequested").equals("Yes")) {
							auditPhase = "Sample Selection QC Review";
							auditCompletionPercentage = 50;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
							dataUpdateCurrentThread.append("recentData.sampleSelectionQCReviewComplete", "No");

							QCStatusUpdate.append("recentData.QCStatus", "Incomplete");

							auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
									auditPhase, "create");
						} else {
							auditPhase = "Field Work - Sample Selection";
							auditCompletionPercentage = 50;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));

						}
					} else if (taskType.get(0).equals("Sample Analysis QC Review")) {
						// Sample analysis shares the 50 percent level with selection and upload.
						// The grid lookup in updatePhasechangeGrid can therefore replace its
						// percentage with the last row's value.
						if (userID.equals(taskAssigneeUserId)) {
							if (availData.getString("sampleAnalysisQCReviewComplete")
									.equals("Yes, Feedback Provided")
									|| availData.getString("sampleAnalysisQCReviewComplete")
											.equals("Yes, No Feedback Provided")) {
								auditPhase = "Sample Analysis QC Review Complete";
								auditCompletionPercentage = 50;
								auditStatus = "Open";
								QCStatusUpdate.append("recentData.QCStatus", "Complete");
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
										m_mongoMgr, auditStatus, event, auditParentRecentData,
										simpleDateFormat.format(dNow));
								auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
										auditPhase, availData.getString("sampleAnalysisQCReviewComplete"));
							}
						} else if (availData.getString("additionalSampleAnalysisQCReviewRequested").equals("Yes")) {
							auditPhase = "Sample Analysis QC Review";
							auditCompletionPercentage = 50;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
							dataUpdateCurrentThread.append("recentData.sampleAnalysisQCReviewComplete", "No");

							QCStatusUpdate.append("recentData.QCStatus", "Incomplete");

							auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
									auditPhase, "create");
						} else {
							auditPhase = "Field Work - Sample Document Analysis";
							auditCompletionPercentage = 50;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));

						}
					} else if (taskType.get(0).equals("Sample Upload QC Review")) {
						// Sample upload is keyed on sampleUploadQCReviewComplete, with Field Work
						// - Sample Document Upload as the fallback phase.
						if (userID.equals(taskAssigneeUserId)) {
							if (availData.getString("sampleUploadQCReviewComplete").equals("Yes, Feedback Provided")
									|| availData.getString("sampleUploadQCReviewComplete")
											.equals("Yes, No Feedback Provided")) {
								auditPhase = "Sample Upload QC Review Complete";
								auditCompletionPercentage = 50;
								auditStatus = "Open";
								QCStatusUpdate.append("recentData.QCStatus", "Complete");
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
										m_mongoMgr, auditStatus, event, auditParentRecentData,
										simpleDateFormat.format(dNow));
								auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
										auditPhase, availData.getString("sampleUploadQCReviewComplete"));
							}
						} else if (availData.getString("additionalSampleUploadQCReviewRequested").equals("Yes")) {
							auditPhase = "Sample Upload QC Review";
							auditCompletionPercentage = 50;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
							dataUpdateCurrentThread.append("recentData.sampleUploadQCReviewComplete", "No");

							QCStatusUpdate.append("recentData.QCStatus", "Incomplete");

							auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
									auditPhase, "create");
						} else {
							auditPhase = "Field Work - Sample Document Upload";
							auditCompletionPercentage = 50;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));

						}
					} else if (taskType.get(0).equals("Sample Testing QC Review")) {
						// Sample testing runs at 60 percent, with Field Work - Sample Testing
						// Complete as the fallback phase.
						if (userID.equals(taskAssigneeUserId)) {
							if (availData.getString("sampleTestingQCReviewComplete").equals("Yes, Feedback Provided")
									|| availData.getString("sampleTestingQCReviewComplete")
											.equals("Yes, No Feedback Provided")) {
								auditPhase = "Sample Testing QC Review Complete";
								auditCompletionPercentage = 60;
								auditStatus = "Open";
								QCStatusUpdate.append("recentData.QCStatus", "Complete");
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
										m_mongoMgr, auditStatus, event, auditParentRecentData,
										simpleDateFormat.format(dNow));
								auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
										auditPhase, availData.getString("sampleTestingQCReviewComplete"));
							}
						} else if (availData.getString("additionalSampleTestingQCReviewRequested").equals("Yes")) {
							auditPhase = "Sample Testing QC Review";
							auditCompletionPercentage = 60;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
							dataUpdateCurrentThread.append("recentData.sampleTestingQCReviewComplete", "No");

							QCStatusUpdate.append("recentData.QCStatus", "Incomplete");

							auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
									auditPhase, "create");
						} else {
							auditPhase = "Field Work - Sample Testing Complete";
							auditCompletionPercentage = 60;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));

						}
					} else if (taskType.get(0).equals("Preliminary Report QC Review")) {
						// Preliminary report runs at 70 percent, falling back to Draft Preliminary
						// Audit Report.
						if (userID.equals(taskAssigneeUserId)) {
							if (availData.getString("preliminaryReportQCReviewComplete")
									.equals("Yes, Feedback Provided")
									|| availData.getString("preliminaryReportQCReviewComplete")
											.equals("Yes, No Feedback Provided")) {
								auditPhase = "Preliminary Report QC Review Complete";
								auditCompletionPercentage = 70;
								auditStatus = "Open";
								QCStatusUpdate.append("recentData.QCStatus", "Complete");
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
										m_mongoMgr, auditStatus, event, auditParentRecentData,
										simpleDateFormat.format(dNow));
								auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
										auditPhase, availData.getString("preliminaryReportQCReviewComplete"));
							}
						} else if (availData.getString("additionalPreliminaryReportQCReviewRequested").equals("Yes")) {
							auditPhase = "Preliminary Report QC Review";
							auditCompletionPercentage = 70;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
							dataUpdateCurrentThread.append("recentData.preliminaryReportQCReviewComplete", "No");

							QCStatusUpdate.append("recentData.QCStatus", "Incomplete");

							auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
									auditPhase, "create");
						} else {
							auditPhase = "Draft Preliminary Audit Report";
							auditCompletionPercentage = 70;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));

						}

					} else if (taskType.get(0).equals("Analysis of Preliminary Report QC Review")) {
						// The field names here spell out analysisofResponsetoPreliminaryReport,
						// while the task type reads Analysis of Preliminary Report; both must
						// match exactly.
						if (userID.equals(taskAssigneeUserId)) {
							if (availData.getString("analysisofResponsetoPreliminaryReportQCReviewComplete")
									.equals("Yes, Feedback Provided")
									|| availData.getString("analysisofResponsetoPreliminaryReportQCReviewComplete")
											.equals("Yes, No Feedback Provided")) {
								auditPhase = "Analysis of Response to Preliminary Report QC Review Complete";
								auditCompletionPercentage = 80;
								auditStatus = "Open";
								QCStatusUpdate.append("recentData.QCStatus", "Complete");
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
										m_mongoMgr, auditStatus, event, auditParentRecentData,
										simpleDateFormat.format(dNow));
								auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
										auditPhase,
										availData.getString("analysisofResponsetoPreliminaryReportQCReviewComplete"));
							}
						} else if (availData.getString("additionalAnalysisofResponsetoPreliminaryReportQCReviewRequested")
								.equals("Yes")) {
							auditPhase = "Analysis of Response to Preliminary Report QC Review";
							auditCompletionPercentage = 80;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
							dataUpdateCurrentThread.append("recentData.analysisofResponsetoPreliminaryReportQCReviewComplete", "No");

							QCStatusUpdate.append("recentData.QCStatus", "Incomplete");

							auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
									auditPhase, "create");
						} else {
							auditPhase = "Analysis of Response to Preliminary Audit Report";
							auditCompletionPercentage = 80;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));

						}
					} else if (taskType.get(0).equals("Final Report QC Review")) {
						// Final report runs at 90 percent, falling back to Draft Final Audit
						// Report.
						if (userID.equals(taskAssigneeUserId)) {
							if (availData.getString("finalReportQCReviewComplete").equals("Yes, Feedback Provided")
									|| availData.getString("finalReportQCReviewComplete")
											.equals("Yes, No Feedback Provided")) {
								auditPhase = "Final Report QC Review Complete";
								auditCompletionPercentage = 90;
								auditStatus = "Open";
								QCStatusUpdate.append("recentData.QCStatus", "Complete");
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
										m_mongoMgr, auditStatus, event, auditParentRecentData,
										simpleDateFormat.format(dNow));
								auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
										auditPhase, availData.getString("finalReportQCReviewComplete"));
							}
						} else if (availData.getString("additionalFinalReportQCReviewRequested").equals("Yes")) {
							auditPhase = "Final Report QC Review";
							auditCompletionPercentage = 90;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));
							dataUpdateCurrentThread.append("recentData.finalReportQCReviewComplete", "No");

							QCStatusUpdate.append("recentData.QCStatus", "Incomplete");

							auditQCNotification(event, availData, data, auditParentThreadData, oldAvailData,
									auditPhase, "create");
						} else {
							auditPhase = "Draft Final Audit Report";
							auditCompletionPercentage = 90;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId,
									m_mongoMgr, auditStatus, event, auditParentRecentData, simpleDateFormat.format(dNow));

						}

					}

				}
			}

			// Written before and separately from QCStatus. Both updates target the task thread by
			// id, so a reply that chose no change leaves the thread untouched.
			if (!dataUpdateCurrentThread.isEmpty()) {
				BasicDBObject updateThread = new BasicDBObject("$set", dataUpdateCurrentThread);
				m_mongoMgr.update(conditionUpdateCurrentThread, updateThread, false, false, "thread");
			}
			BasicDBObject cond = new BasicDBObject("id", threadId);

			if (!QCStatusUpdate.isEmpty()) {
				BasicDBObject updateThread = new BasicDBObject("$set", QCStatusUpdate);
				m_mongoMgr.update(cond, updateThread, false, false, "thread");
			}
		} catch (Exception ex) {
			// Errors are printed and logged but not rethrown. Any parent writes already made, such
			// as a pushed grid row, stay in place.
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Adds the first name in ownerList to the given thread's stakeholders unless the recentData
	 * snapshot already lists it. Here availData is the parent's recentData and threadId is the
	 * parent's id.
	 */
	private void appendInStakeHolder(BasicDBList ownerList, BasicDBObject availData, MongoDBManager m_mongoMgr,
			int threadId) {

		boolean flag = true;
		// Only the first entry is used, and it must be a String.
		String owner = (String) ownerList.get(0);
		// A missing stakeHolders list throws here, and execute's catch handles it before any phase
		// change.
		BasicDBList stackHolders = (BasicDBList) availData.get("stakeHolders");
		// A single match anywhere in the list is enough to skip the push.
		for (int i = 0; i < stackHolders.size(); i++) {
			if (owner.equals(stackHolders.get(i))) {
				flag = false;
			}
		}
		if (flag) {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			// $push appends without checking the stored array, so the duplicate test depends
			// entirely on the snapshot scanned above.
			BasicDBObject update = new BasicDBObject("$push", new BasicDBObject("recentData.stakeHolders", owner));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
	}

	/**
	 * Builds one alert payload for a QC task event and hands it to the alert engine. recentData is
	 * the task's new data, currThreadInfo is the raw event data, and parentThreadInfo is the audit
	 * thread. Any failure, including a missing session, is printed and swallowed, so a failed
	 * alert never stops execute.
	 */
	private void auditQCNotification(ActionEvent sessionEvent, BasicDBObject recentData, BasicDBObject currThreadInfo,
			BasicDBObject parentThreadInfo, BasicDBObject oldAvailData, String auditPhase, String notificationType) {
		try {

			HttpSession session = sessionEvent.getSession(false);

			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			// senderProfile is stored as its JSON text, not as a nested document.
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", currThreadInfo)
					.append("senderProfile", senderProfile.toString()).append("auditParentThreadData", parentThreadInfo)
					.append("oldAvailData", oldAvailData).append("auditPhase", auditPhase)
					.append("notificationType", notificationType);
			// These two fixed values mark the payload as a QC notification for the alert engine.
			data.put("appKey", "Audit QC Notification");
			data.put("event", "create/update");
			// The engine receives a fresh ActionEvent whose src parameter is the text of a
			// one-element list holding the payload. The request event is not passed on.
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
	 * Appends a phase row to the thread's phaseChangeGrid, then sets its current phase, completion
	 * percentage and status. availData is the recentData snapshot read before the call, and
	 * statusDay is recorded as auditStatusDate.
	 */
	@SuppressWarnings("unused")
	private void updatePhasechangeGrid(String auditPhases, int auditPercent, int threadId, MongoDBManager m_mongoMgr,
			String auditStats, ActionEvent event, BasicDBObject availData, String statusDay) throws JSONException {
		Boolean status = false;
		int gridLen = 0;
		BasicDBObject phaseObj = new BasicDBObject();
		BasicDBList currStatus = new BasicDBList();
		BasicDBObject cond = new BasicDBObject("id", threadId);
		// Holds the phase stored before this call; comparing against it at the end decides whether
		// a phase-change alert goes out.
		String oldAuditPhase = availData.containsKey("auditPhase") ? availData.getString("auditPhase") : "";

		// A missing grid is treated as empty.
		BasicDBList PhaseGrid = (BasicDBList) (availData.get("phaseChangeGrid") != null
				? availData.get("phaseChangeGrid") : new BasicDBList());

		// Row numbers continue from the current length: two existing rows give 3, and an empty
		// grid gives 1.
		gridLen = PhaseGrid.size() > 0 ? PhaseGrid.size() + 1 : 1;
		if (PhaseGrid.size() > 0) {

			// Collects each row's phase name and percentage by position. A row missing either
			// field throws, from trim or from unboxing.
			String[] capturedPhases = new String[PhaseGrid.size()];
			int[] auditPercent1 = new int[PhaseGrid.size()];
			for (int i = 0; i < PhaseGrid.size(); i++) {

				BasicDBObject phaseObj1 = (BasicDBObject) PhaseGrid.get(i);
				capturedPhases[i] = ((String) phaseObj1.get("auditPhases")).trim();
				auditPercent1[i] = ((Integer) phaseObj1.get("auditPercent"));

			}

			// A percentage already in the grid is replaced by the last recorded one
			for (int k : auditPercent1) {
				// Example: grid percentages 10, 15, 40 and a requested 15 give 40, the last row's
				// value. A requested 50 matches nothing and stays 50. A requested 0 that meets a 0
				// stops the search unchanged.
				if (k == auditPercent) {
					if (k != 0) {

						auditPercent = auditPercent1[auditPercent1.length - 1];
					}
					break;

				}
			}

		}

		// The row records the current user's idStr as createdBy.
		HttpSession session = event.getSession(false);

		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		String userID = senderProfile.getString("idStr");
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy");
		Date dateobj = new Date();
		Calendar cal = Calendar.getInstance();
		Date dNow = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");
		System.out.println(simpleDateFormat.format(dNow));

		// eventOrder rounds the percentage up to the next ten: 15 gives 2, 40 gives 4 and 90 gives
		// 9. slNo and currentFlag both take the row number from above.
		phaseObj = new BasicDBObject(new BasicDBObject("", "")).append("slNo", gridLen).append("bundleNo", "6190")
				.append("auditPercent", auditPercent).append("eventName", auditPhases).append("eventOutput", "")
				.append("createdOn", simpleDateFormat.format(dNow)).append("createdBy", userID)
				.append("currentFlag", gridLen).append("auditPhases", auditPhases).append("auditStats", auditStats)
				.append("auditStatusDate", statusDay).append("eventOrder", (int) Math.ceil(auditPercent / 10.0));
		BasicDBObject updatePhaseGridset = new BasicDBObject("$push", new BasicDBObject(
				"recentData.phaseChangeGrid", phaseObj));
		// The row is pushed first and the phase fields are set next. The notification below
		// reloads the thread afterwards, so it sees both writes.
		m_mongoMgr.update(cond, updatePhaseGridset, false, false, "thread");

		BasicDBObject conds = new BasicDBObject("id", threadId);
		BasicDBObject set = new BasicDBObject("$set", (new BasicDBObject("recentData.auditPhase", auditPhases))
				.append("recentData.auditCompletionPercentage", auditPercent).append("recentData.auditStatus", auditStats));
		m_mongoMgr.update(conds, set, false, false, "thread");
		// Compares names only. Re-entering the same phase adds a grid row but sends no alert,
		// while moving from Scoping to Scoping QC Review does send one.
		if (!oldAuditPhase.equals(auditPhases)) {

			auditPhaseChangeNotification(event, threadId, m_mongoMgr);

		}

	}

	/**
	 * Reloads the audit thread by id and, when its notifyDirector flag is On, sends an Audit Phase
	 * Change alert carrying the thread's current recentData and full document. Any failure,
	 * including a missing thread, is printed and ignored.
	 */
	private void auditPhaseChangeNotification(ActionEvent sessionEvent, int parentTheadId, MongoDBManager m_mongoMgr) {
		try {
			BasicDBObject parentThreadData = new BasicDBObject();
			parentThreadData = m_mongoMgr.findOne(new BasicDBObject("id", parentTheadId), "thread");
			BasicDBObject parentThreadRecentData = (BasicDBObject) parentThreadData.get("recentData");
			// An absent flag counts as Off, and any value other than exactly On sends nothing.
			String notifyDirector = parentThreadRecentData.getString("notifyDirector") != null
					? parentThreadRecentData.getString("notifyDirector")
					: "Off";
			System.out.println("notifyDirector QC Handler : " + notifyDirector);
			if (notifyDirector.equals("On")) {

				HttpSession session = sessionEvent.getSession(false);

				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

				// The payload has the same shape as the QC alert but no phase or type fields; the
				// new phase is already inside the reloaded recentData.
				BasicDBObject data = new BasicDBObject("recentData", parentThreadRecentData)
						.append("threadInfo", parentThreadData).append("senderProfile", senderProfile.toString());
				data.put("appKey", "Audit Phase Change");
				data.put("event", "create/update");
				ActionEvent event = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				// Same hand-off as auditQCNotification: the one-payload list is serialized into
				// the src parameter of a new event.
				event.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

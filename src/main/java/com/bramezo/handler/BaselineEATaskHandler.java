/*
 * Handles create and reply events for external-audit task threads kept in the Mongo "thread"
 * collection, each linked to an audit parent thread by parentThreadId. On creation it gives the
 * task a year-prefixed id, adds the first assignee to the parent's stakeholders, sets the parent's
 * audit progress and sends an assignment alert. On a reply flagged as a final submit, it marks the
 * task "Review Pending" and merges the task's document rows into the grid of a fixed child thread
 * of the parent. It then moves the parent's progress on once no sibling task of the same type is
 * still "Pending", and sends a submission alert. The private helpers each run one $set or $push
 * update, build an alert payload for AlertManager, or look up the parent thread.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Calendar;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class BaselineEATaskHandler implements IHandler {
	
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");	
	MongoDBManager m_manager = MongoDBManager.getInstance();
	/**
	 * Set on every execute call from the event, then overridden by the recent data's own
	 * finalSubmit when that key exists; it is an instance field, so it keeps the last call's value
	 * between calls.
	 */
	boolean finalSubmit;
	
	/**
	 * Mode picks where the payload lives: ON_THREAD_CREATED reads recentData and the thread's id
	 * key, any other mode reads newRecentData and threadId. Failures inside the try block are
	 * printed and logged but not rethrown, while missing payload keys read before it propagate to
	 * the caller.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		System.out.println("\n\n\n\n----------------inside BaselineEATaskHandler-----------------");
		System.out.println("\n\n\n data received------------->" + data	);
		int threadId;
		BasicDBObject availData = new BasicDBObject();
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		finalSubmit = event.getBoolean("finalSubmit");
		System.out.println("finalSubmit --->>> "+finalSubmit);
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			threadId = data.getInt("id");
			data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			// A payload without a data key falls back to an empty object rather than null.
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data")
					: new BasicDBObject());
			threadId = (data.getInt("threadId"));
			dataAvail.getString("ownerId");
		}
		System.out.println("Available data in ProcessHandler file------------------------------1" + data.toString());
		
		// The flag inside the submitted recent data wins over the event parameter.
		if (availData.keySet().contains("finalSubmit")) {
			finalSubmit = availData.getBoolean("finalSubmit");			
		}
		
		try {
			// Looks up the parent thread by parentThreadId, or by id 0 when the key is absent; the
			// result is only used in the submission alert.
			BasicDBObject parentInfo = getParentInfo(m_mongoMgr, availData);
			// getInt throws when parentThreadId is missing, and a parent id with no matching
			// thread makes the configData read below throw; either way the catch block ends the
			// call before any update is made.
			int auditParentThreadId = availData.getInt("parentThreadId");
			System.out.println("auditParentThreadId : "+auditParentThreadId);
			BasicDBObject auditParentThreadQuery = new BasicDBObject("id",auditParentThreadId);
			System.out.println("auditParentThreadQuery -->"+auditParentThreadQuery);
			BasicDBObject auditParentThreadData = MongoDBManager.getInstance().findOne(auditParentThreadQuery, "thread");
			System.out.println("auditParentThreadData -->"+auditParentThreadData);
			BasicDBObject auditParentConfigData = (BasicDBObject) auditParentThreadData.get("configData");
			System.out.println("auditParentConfigData -->" +auditParentConfigData);		

			if (mode == IHandler.ON_THREAD_CREATED) {
				System.out.println("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
				System.out.println("insert mode ProcessHandler function------------------------------1" + data.toString());
				System.out.println("availData::" + availData);
				// The id joins the current year, the literal "-TASK-" and the next value of
				// task_id_seq, so sequence value 57 gives "<year>-TASK-57".
				String task_Id = Calendar.getInstance().get(Calendar.YEAR) + "-TASK-"
						+ m_mongoMgr.getSequenceNextVal("task_id_seq");
				// Also placed in availData so the assignment alert payload carries the new id.
				availData.put("task_Id", task_Id);
				BasicDBObject cond = new BasicDBObject("id", Integer.valueOf(threadId));
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.task_Id", task_Id));

				m_mongoMgr.update(cond, set, false, false, "thread");

				BasicDBList taskTypeObj = (BasicDBList) availData.get("taskType");
				// Only the first taskType entry chooses the branch; a type matching none of the
				// three listed leaves the parent untouched.
				String taskType = (String) taskTypeObj.get(0);

				if (taskType.equals("EA Document Requests")) {
					// append taskAssignee user in stakeHolder
					BasicDBList fo = (BasicDBList) availData.get("taskAssignee_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					// Only the first entry of taskAssignee_DataSet is taken; its userID becomes
					// the candidate stakeholder.
					BasicDBObject ob = (BasicDBObject) fo.get(0);
					assignedUser.add(ob.getString("userID"));
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
					// Stakeholders and progress are written to the parent audit thread, not to
					// this task thread, and the duplicate check uses the parent's recentData as
					// loaded above.
					appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);
					updateAuditProgress(auditParentThreadId, m_mongoMgr, "Yet To Submit Documents Through Task");
					auditTaskAssignmentNotificationToFO(event, availData, data, taskType);					
				} else if (taskType.equals("EA Supporting Document Requests")) {
					// append taskAssignee user in stakeHolder
					BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) availData
							.get("taskAssignee_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					BasicDBObject ob = (BasicDBObject) issueCorrectionAssignedToUsers.get(0);
					assignedUser.add(ob.getString("userID"));
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
					appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);
					updateAuditProgress(auditParentThreadId, m_mongoMgr, "Yet To Submit Supp Documents Through Task");
					auditTaskAssignmentNotificationToFO(event, availData, data, taskType);					
				} else if (taskType.equals("Additional Audit Supporting Document Requests")) {
					// This task type only logs; it gets no stakeholder, progress or alert
					// handling.
					System.out.println("tasktype --- >>> Additional Audit Supporting Document Requests");
				}
			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				
				System.out.println("\n\n\n\n Contents of availData : "+ availData);
				BasicDBList taskType =(BasicDBList) availData.get("taskType");
				
				System.out.println("\n\n\n\n=======taskType : "+taskType );
				// Replies without a final submit change nothing.
				if (finalSubmit) {
					// Runs before the sibling scan below, so this task already counts as no longer
					// "Pending" when the scan reads the stored statuses.
					updateTaskStatus(threadId,m_mongoMgr,"Review Pending");
					//////////////// code for Update Document in Document Grid//////////////////////
					if (taskType.get(0).equals("EA Document Requests")) {
						// update requested document grid of auditee acceptable
						// document screen at config level
						BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
						
						//Below Code is for "Acceptable Document Submission through task"
						BasicDBObject docSubmissionReview = (BasicDBObject) childThreads.get(0);
						// The parent's first config child thread holds the requested-document
						// grid; its id is stored as a string and parsed here.
						int docSubmissionReviewID = Integer.parseInt(docSubmissionReview.getString("id"));
						
						BasicDBList requestedDocumentGrid = new BasicDBList();
						requestedDocumentGrid = (BasicDBList) availData.get("requestedDocumentGrid");

						BasicDBObject cond = new BasicDBObject("id", Integer.valueOf(docSubmissionReviewID));
						BasicDBObject threadData = m_mongoMgr.findOne(cond, "thread");

						// Starts from the child thread's current grid, or an empty list when it
						// has none yet.
						BasicDBList existingRequestedDocumentGrid = (((BasicDBObject) threadData.get("recentData"))
								.keySet().contains("requestedDocumentGrid")
										? (BasicDBList) ((BasicDBObject) threadData.get("recentData"))
												.get("requestedDocumentGrid")
										: new BasicDBList());

						boolean docExists = false;

						// Merges by uniqueId: a matching existing row gets the five task fields
						// overwritten, an unmatched task row is appended. With existing rows A,B
						// and task rows B,C, the result is A, B (updated), C. The inner loop does
						// not break, so every existing row sharing that uniqueId is updated.
						for (int docCnt = 0; docCnt < requestedDocumentGrid.size(); docCnt++) {
							BasicDBObject taskDocObj = (BasicDBObject) requestedDocumentGrid.get(docCnt);
							docExists = false;
							for (int extDocCnt = 0; extDocCnt < existingRequestedDocumentGrid.size(); extDocCnt++) {
								BasicDBObject existingDocObj = (BasicDBObject) existingRequestedDocumentGrid
										.get(extDocCnt);
								// Existing rows here are read as always carrying a uniqueId; the
								// supporting-document branch guards for rows without one.
								if (existingDocObj.getString("uniqueId").equals(taskDocObj.getString("uniqueId"))) {
									existingDocObj.append("requestedDocument", taskDocObj.get("requestedDocument"))
											.append("task_Id", taskDocObj.get("task_Id"))
											.append("taskAssignee", taskDocObj.get("taskAssignee"))
											.append("taskDueDate", taskDocObj.get("taskDueDate"))
											.append("taskcreatedDate", taskDocObj.get("taskcreatedDate"));
									docExists = true;
								}
							}
							if (!docExists) {
								existingRequestedDocumentGrid.add(requestedDocumentGrid.get(docCnt));
							}
						}
						BasicDBObject update = new BasicDBObject("$set", new BasicDBObject(
								"recentData.requestedDocumentGrid", existingRequestedDocumentGrid));
						// The merged list replaces the whole stored grid in one $set.
						m_mongoMgr.update(cond, update, false, true, "thread");
						
						//check if all task submitted then set audit progress is under review
						BasicDBObject tskCond = new BasicDBObject("recentData.parentThreadId",auditParentThreadId)
								.append("recentData.taskType.0",taskType.get(0));
						
						// Siblings are every thread with the same parent and the same first task
						// type, including this task.
						BasicDBList tasks = m_mongoMgr.find(tskCond, "thread", event.getSession());
						
						boolean allTasksSubmitted = true;
						for (int tskCnt=0;tskCnt<tasks.size();tskCnt++) {
							BasicDBObject currentTask = (BasicDBObject) tasks.get(tskCnt);
							// Only the exact status "Pending" holds the parent back; "Review
							// Pending" or any other value counts as submitted.
							if (((BasicDBObject)currentTask.get("recentData")).getString("taskStatus").equals("Pending")) {
								allTasksSubmitted = false;
							}
						}
						
						// Progress moves only when no sibling is pending, but the submission alert
						// below is sent either way.
						if (allTasksSubmitted) {
							// update progress of the parent audit
							updateAuditProgress(auditParentThreadId,m_mongoMgr,"Documents Under Review");						
						}
						
						// notify about the document submission
						docSubmissionNotification(event,availData,data,parentInfo,"Documents Under Review");					
							
					}
					////////////// supporting Document Update//////////////
					else if (taskType.get(0).equals("EA Supporting Document Requests")) {

						// update sample document grid of supporting
						// document screen at config level
						BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
						
						// Below Code is for "Supporting Document Submission through task"
						BasicDBObject supportingDocSubmissionReview = (BasicDBObject) childThreads.get(3);
						// The fourth config child thread (index 3) holds the supporting
						// sample-document grid.
						int supportingDocSubmissionReviewID = Integer
								.parseInt(supportingDocSubmissionReview.getString("id"));

						BasicDBList sampleDocumentGrid = (BasicDBList) availData.get("sampleDocumentGrid");

						BasicDBObject cond = new BasicDBObject("id", Integer.valueOf(supportingDocSubmissionReviewID));
						BasicDBObject threadData = m_mongoMgr.findOne(cond, "thread");

						BasicDBList existingSupDocGrid = (((BasicDBObject) threadData.get("recentData"))
								.keySet().contains("sampleDocumentGrid")
										? (BasicDBList) ((BasicDBObject) threadData.get("recentData"))
												.get("sampleDocumentGrid")
										: new BasicDBList());

						boolean supportDocExists = false;

						for (int docCnt = 0; docCnt < sampleDocumentGrid.size(); docCnt++) {
							BasicDBObject taskDocObj = (BasicDBObject) sampleDocumentGrid.get(docCnt);
							supportDocExists = false;
							for (int extDocCnt = 0; extDocCnt < existingSupDocGrid.size(); extDocCnt++) {
								BasicDBObject existingDocObj = (BasicDBObject) existingSupDocGrid
										.get(extDocCnt);

								// Existing rows without a uniqueId are skipped instead of
								// compared.
								if (existingDocObj.keySet().contains("uniqueId") && existingDocObj
										.getString("uniqueId").equals(taskDocObj.getString("uniqueId"))) {
									existingDocObj.append("sampleDocument", taskDocObj.get("sampleDocument"))
											.append("task_Id", taskDocObj.get("task_Id"))
											.append("taskAssignee", taskDocObj.get("taskAssignee"))
											.append("taskDueDate", taskDocObj.get("taskDueDate"))
											.append("taskcreatedDate", taskDocObj.get("taskcreatedDate"));
									supportDocExists = true;
								}
							}
							if (!supportDocExists) {
								// A newly appended row copies memberName into documentName; this
								// changes the object inside the task's own sampleDocumentGrid as
								// well.
								BasicDBObject sampleDoc = (BasicDBObject) sampleDocumentGrid.get(docCnt);
								sampleDoc.append("documentName", sampleDoc.getString("memberName"));
								existingSupDocGrid.add(sampleDoc);
							}
						}
						BasicDBObject update = new BasicDBObject("$set",
								new BasicDBObject("recentData.sampleDocumentGrid", existingSupDocGrid));
						m_mongoMgr.update(cond, update, false, true, "thread");
						
						//check if all task submitted then set audit progress is under review
						BasicDBObject tskCond = new BasicDBObject("recentData.parentThreadId",auditParentThreadId)
								.append("recentData.taskType.0",taskType.get(0));
						
						BasicDBList tasks = m_mongoMgr.find(tskCond, "thread", event.getSession());
						
						boolean allTasksSubmitted = true;
						for (int tskCnt=0;tskCnt<tasks.size();tskCnt++) {
							BasicDBObject currentTask = (BasicDBObject) tasks.get(tskCnt);
							if (((BasicDBObject)currentTask.get("recentData")).getString("taskStatus").equals("Pending")) {
								allTasksSubmitted = false;
							}
						}
						
						if (allTasksSubmitted) {
							// Same all-submitted rule as the document branch, with the
							// supporting-document progress label.
							updateAuditProgress(auditParentThreadId,m_mongoMgr,"Supporting Documents Under Review");							
						}

						// notify about the supporting document submission
						docSubmissionNotification(event,availData,data,parentInfo,"Supporting Documents Under Review");	

					}
				}
			}
		} catch (Exception ex) {
			// Errors after the point of failure are skipped, so updates already written stay in
			// place.
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Overwrites recentData.taskStatus on the thread whose id matches.
	 */
	private void updateTaskStatus(int threadId, MongoDBManager m_mongoMgr,String status) {
		System.out.println("update task status : "+threadId+ "progress : " + status);
		
		BasicDBObject cond = new BasicDBObject("id",threadId);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.taskStatus", status));
		m_mongoMgr.update(cond, update, false, true, "thread");
		
	}

	/**
	 * Progress is stored as a one-element list, replacing whatever list was there before.
	 */
	private void updateAuditProgress(int auditParentThreadId, MongoDBManager m_mongoMgr,String auditProgress) {
		System.out.println("auditParentThreadId : "+auditParentThreadId+ "progress : " + auditProgress);
		
		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);
		
		BasicDBObject cond = new BasicDBObject("id",auditParentThreadId);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress", auditProgressObj));
		m_mongoMgr.update(cond, update, false, true, "thread");
		
	}

	/**
	 * Pushes only the first owner in ownerList, and only when it is not already in the given
	 * stakeHolders list. That list is the caller's in-memory copy, not a fresh read, so two pushes
	 * in one call sequence could add the same user twice. For stakeHolders [u1,u2], owner u2 is
	 * skipped and owner u3 is pushed.
	 */
	private void appendInStakeHolder(BasicDBList ownerList, BasicDBObject availData, MongoDBManager m_mongoMgr,
			int threadId) {
		boolean flag = true;
		System.out.println("\n-----------------inside Append StackHolders function-----------\n");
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
			
			BasicDBObject cond = new BasicDBObject("id", Integer.valueOf(threadId));
			BasicDBObject update = new BasicDBObject("$push", new BasicDBObject("recentData.stakeHolders", owner));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}

	}

	/**
	 * Builds one alert payload from the recent data, the raw thread payload, the sender profile
	 * found in the session's userProfileInfo attribute, a fixed appKey, the event kind and the
	 * task type. It wraps the payload in a one-element list serialised to the "src" parameter of a
	 * new ActionEvent. Exceptions, including a missing session or profile, are printed and
	 * swallowed, so a failed alert never undoes the thread updates already made.
	 */
	private void auditTaskAssignmentNotificationToFO(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo,String taskType) {
		try {
			System.out.println("auditScopeAssignmentNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());			
			data.put("appKey", "EXT AUDIT TASK ASSIGNMENT");
			data.put("event", "create/update");
			data.put("taskType",taskType);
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
	 * Same payload shape as the assignment alert, plus parentInfo and auditStatus. The appKey is
	 * set only for the two "Under Review" statuses, which are the only values the callers pass.
	 * Failures are printed and not rethrown.
	 */
	private void docSubmissionNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo, BasicDBObject parentInfo,String auditStatus) {
		try {
			System.out.println("docSubmissionNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("parentInfo",parentInfo).append("auditStatus",auditStatus);
			
			if (auditStatus.equals("Documents Under Review") || (auditStatus.equals("Supporting Documents Under Review"))) {
				data.put("appKey", "EA DOCUMENT SUBMISSION NOTIFICATION");
			}	
			data.put("auditStatus",auditStatus);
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
	 * Falls back to id 0 when parentThreadId is absent and returns whatever findOne yields for
	 * that query.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = recentData.keySet().contains("parentThreadId") ? recentData.getInt("parentThreadId") : 0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		return parentInfo;
	}

}

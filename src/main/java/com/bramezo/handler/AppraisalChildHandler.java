/*
 * Reacts to replies on an appraisal child thread by updating the related step threads in the
 * "thread" collection and sending alerts. execute reads the child's recent data, config, ids and
 * owner from mode-specific keys, then loads the parent thread by recentData.parentId. On the first
 * or a later reply it builds a BoxChildProcess and passes it to updateChildStatus.
 * updateChildStatus checks the investigation and closure status lists. When a status is Active, it
 * activates the listed threads, sets next users, reassigns the "Employee Self Appraisal" or "Team
 * Lead Review" step on the parent and sends an assignment alert. When a status is Completed, it
 * hands that step to activeNextStep. Step threads are found by display name in the parent's
 * configData.childThreads.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class AppraisalChildHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;

		// The config file is decrypted and loaded on every call, outside any try block. A read or
		// decrypt failure therefore propagates out of execute before any thread is touched.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject dataAvail = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";
		// Created events hold "id" and "ownerId" at top level. Reply events use "threadId" and
		// read both owner and configData from the nested "data" object, which defaults to empty
		// when absent.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) (dataAvail.keySet().contains("configData") ? dataAvail.get("configData") : new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}
		System.out.println("Available data is ------------------------------" + data.toString());
		System.out.println("mode------->>>>" + mode);
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// The parent is loaded for every mode, before the mode check. A recent data record with no
		// parentId looks up id 0.
		BasicDBObject parentInfo = getParentInfo(m_mongoMgr, availData);
		// Thread creation does no further work here. Only ON_FIRST_REPLY and ON_NEXT_REPLY reach
		// the status update.
		if (mode != IHandler.ON_THREAD_CREATED) {
			if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				// One child process object is built per reply and shared by all the checks in
				// updateChildStatus, which call its stakeholder and next-step methods.
				BoxChildProcess childProcess = new BoxChildProcess(event, availData, confData, threadId, mode, ownerId, bundleId, parentInfo,data);

				updateChildStatus(event, availData, m_mongoMgr, parentInfo, childProcess, threadId,data);
			}
		}

	}

	/**
	 * Returns the id of the first child thread whose displayName equals StepName, ignoring case,
	 * parsed from its string id. It returns 0 when nothing matches or any step throws, such as a
	 * child without displayName or with a non-numeric id. Example: childThreads
	 * [{displayName:"Team Lead Review", id:"42"}] searched with "team lead review" gives 42.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		int id = 0;
		try {
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBList());
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads")
					: new BasicDBList());
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName").equalsIgnoreCase(StepName)) {
					id = Integer.parseInt(childObj.getString("id"));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Sets the first matching processStepsAssignedToUsers entry's "processStepsAssignedTo", and
	 * the first matching childThreads entry's "owner", to the first assigned user. Both lists are
	 * then written back to the parent in one $set. The entries are changed in place inside
	 * parentInfo, so later steps that read parentInfo in the same call see the new owner. An empty
	 * assignee list makes get(0) throw; that exception is printed, and the write is skipped.
	 */
	private void updateParent(String subPrecessName, BasicDBList assignToAuditee, int parentId, BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {

		try {

			BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData") : new BasicDBList());
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBList());
			BasicDBList processStepsAssignedToUsers = (BasicDBList) (parentRecentData.keySet().contains("processStepsAssignedToUsers") ? parentRecentData
					.get("processStepsAssignedToUsers") : new BasicDBList());
			for (int i = 0; i < processStepsAssignedToUsers.size(); i++) {
				BasicDBObject childObj = (BasicDBObject) processStepsAssignedToUsers.get(i);
				if (childObj.getString("processSteps").equalsIgnoreCase(subPrecessName)) {
					childObj.put("processStepsAssignedTo", assignToAuditee.get(0));
					processStepsAssignedToUsers.set(i, childObj);
					break;
				}
			}
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads")
					: new BasicDBList());
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName").equalsIgnoreCase(subPrecessName)) {
					childObj.put("owner", assignToAuditee.get(0));
					childThreads.set(j, childObj);
					break;
				}
			}
			m_mongoMgr
					.update(new BasicDBObject("id", parentId), new BasicDBObject("$set", new BasicDBObject("recentData.processStepsAssignedToUsers",
							processStepsAssignedToUsers).append("configData.childThreads", childThreads)), false, false, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * parentId defaults to 0 when recentData lacks it, and the parent thread is fetched from the
	 * "thread" collection by its numeric id.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = (recentData.keySet().contains("parentId") ? recentData.getInt("parentId") : 0);
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		return parentInfo;
	}

	/**
	 * The four checks below are independent, and more than one can fire in the same call. Both
	 * status lists are read with get(0). An empty investigation status list skips only its own
	 * checks; an empty closure status list throws, which is caught below and skips every remaining
	 * check.
	 */
	private void updateChildStatus(ActionEvent event, BasicDBObject recentData, MongoDBManager m_mongoMgr, BasicDBObject parentInfo,
			BoxChildProcess childProcess, int threadId, BasicDBObject data) {
		try {

			BasicDBList assignToAuditee = (BasicDBList) (recentData.keySet().contains("assignToAuditee") ? recentData.get("assignToAuditee")
					: new BasicDBList());
			BasicDBList investigationStatus = (BasicDBList) (recentData.keySet().contains("investigationStatus") ? recentData.get("investigationStatus")
					: new BasicDBList());
			BasicDBList assignToAuditObserver = (BasicDBList) (recentData.keySet().contains("assignToAuditObserver") ? recentData.get("assignToAuditObserver")
					: new BasicDBList());
			BasicDBList closureStatus = (BasicDBList) (recentData.keySet().contains("closureStatus") ? recentData.get("closureStatus") : new BasicDBList());
			System.out.println("assignToAuditee-------" + assignToAuditee.toString());
			System.out.println("Status--------------" + investigationStatus.toString());
			// Investigation path, in this order: activate the threads in toBeActivated with the
			// auditees as assignees, then set the auditees as this thread's next step users. Next,
			// update the parent's stakeholders and the "Employee Self Appraisal" owner. The alert
			// runs last, so it carries the step id looked up after the owner change.
			if (assignToAuditee.size() > 0 && investigationStatus.size() > 0 && ((String) investigationStatus.get(0)).equalsIgnoreCase("Active")) {

				activeAuditInvestigation(recentData, m_mongoMgr, assignToAuditee);

				updateNextUserOfAuditScope(m_mongoMgr, threadId, assignToAuditee);
				// getInt throws when parentId is absent, which skips the rest of this and every
				// later check.
				int parentId = recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId, parentInfo, assignToAuditee);

				updateParent("Employee Self Appraisal", assignToAuditee, parentId, parentInfo, m_mongoMgr);
				int auditInvestId = getStepId(parentInfo, "Employee Self Appraisal");
				auditAssignEmpNotification(event, auditInvestId, recentData, data);

			}
			// The closure path mirrors the investigation path for "Team Lead Review" with the
			// observers. It is keyed on closureStatus and does not look at investigationStatus.
			if (assignToAuditObserver.size() > 0 && ((String) closureStatus.get(0)).equalsIgnoreCase("Active")) {
				activeAuditClouser(parentInfo, m_mongoMgr, assignToAuditObserver);
				updateNextUserOfAuditInvestigation(m_mongoMgr, recentData, assignToAuditObserver);
				int parentId = recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId, parentInfo, assignToAuditObserver);
				updateParent("Team Lead Review", assignToAuditObserver, parentId, parentInfo, m_mongoMgr);

				int auditClosureId = getStepId(parentInfo, "Team Lead Review");
				auditAssignTLNotification(event, auditClosureId, recentData, data);

			}
			// On completion the step thread is reloaded. subProcessStatus is set to Completed only
			// on the in-memory copy of its recentData before it is passed to activeNextStep. An id
			// of 0 from getStepId still queries for id 0.
			if (investigationStatus.size() > 0 && ((String) investigationStatus.get(0)).equalsIgnoreCase("Completed")) {

				int id = getStepId(parentInfo, "Employee Self Appraisal");
				BasicDBObject investigationThread = m_mongoMgr.findOne(new BasicDBObject("id", id), new BasicDBObject(), "thread");
				BasicDBObject investigationRecentData = (BasicDBObject) investigationThread.get("recentData");
				investigationRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(investigationRecentData, m_mongoMgr, id);

			}
			// This check needs no observers, only a first closure status of Completed.
			if (((String) closureStatus.get(0)).equalsIgnoreCase("Completed")) {

				int id = getStepId(parentInfo, "Team Lead Review");
				BasicDBObject auditClosureThread = m_mongoMgr.findOne(new BasicDBObject("id", id), new BasicDBObject(), "thread");
				BasicDBObject auditClosureRecentData = (BasicDBObject) auditClosureThread.get("recentData");
				auditClosureRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(auditClosureRecentData, m_mongoMgr, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a "TL REVIEW COMPLETION" update alert holding the recent data, thread info and the
	 * session's "userProfileInfo" as JSON. It wraps it in a one-element list serialized into the
	 * "src" parameter of a new event for the alert engine. Without a session, getSession(false)
	 * returns null and the resulting exception is caught, so no alert goes out.
	 */
	private void tlReviewCompletion(ActionEvent requestEvent, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("auditClosureNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile",
					senderProfile.toString());
			data.put("appKey", "TL REVIEW COMPLETION");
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
	 * Same payload shape and session rule as tlReviewCompletion, with appKey "SELF APPRAISAL
	 * COMPLETION".
	 */
	private void selfAppraisalCompletionNotification(ActionEvent requestEvent, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {

			System.out.println("auditClosureNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile",
					senderProfile.toString());
			data.put("appKey", "SELF APPRAISAL COMPLETION");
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
	 * Like the completion alerts, but the payload also carries the Team Lead Review step id as
	 * "threadId" so the alert refers to that step rather than the replying thread.
	 */
	private void auditAssignTLNotification(ActionEvent requestEvent, int auditClosureId, BasicDBObject recentData, BasicDBObject threadInfo) {

		try {
			System.out.println("auditClosureNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadId", auditClosureId).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "APPRAISAL ASSIGN TL");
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
	 * Same as auditAssignTLNotification with appKey "APPRAISAL ASSIGN SELF". Here "threadId" is
	 * the Employee Self Appraisal step id, which is 0 when that step was not found.
	 */
	private void auditAssignEmpNotification(ActionEvent requestEvent, int auditInvestId, BasicDBObject recentData, BasicDBObject threadInfo) {

		try {
			System.out.println("sendAuditCreatedNotification -------------");

			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadId", auditInvestId).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "APPRAISAL ASSIGN SELF");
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

	private void updateNextUserOfAuditInvestigation(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBList assignToAuditObserver) {
		try {
			// "toBeActivated" holds a comma-separated list of thread ids. Absent gives an empty
			// list, which skips the update.
			String toActivateThreadIds = (recentData.keySet().contains("toBeActivated") ? recentData.getString("toBeActivated") : "");
			BasicDBList auditInvestigationIds = new BasicDBList();
			if (!toActivateThreadIds.equals("")) {
				// Each piece must parse as an integer. For "12,15" the list is [12, 15], but "12,
				// 15" fails on " 15", and the caught exception skips the whole update.
				for (String id : toActivateThreadIds.split(",")) {
					auditInvestigationIds.add(Integer.parseInt(id));
				}
			}
			if (auditInvestigationIds.size() > 0) {
				// All listed threads are marked active and given the observers as next step users.
				// This writes processNextStepUser, unlike activeAuditInvestigation, which writes
				// assignedTo.
				m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", auditInvestigationIds)),
						new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.processNextStepUser", assignToAuditObserver)), false,
						true, "thread");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void activeAuditClouser(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBList assignToAuditObserver) {
		try {
			BasicDBObject parentConfig = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBObject());
			BasicDBList childThreads = (BasicDBList) (parentConfig.keySet().contains("childThreads") ? parentConfig.get("childThreads") : new BasicDBList());

			// An id of 0 means no child named "Team Lead Review" was found on the parent, so
			// nothing is written.
			int auditClouserId = getStepId(parentInfo, "Team Lead Review");
			if (auditClouserId != 0) {
				// Activate the Team Lead Review step and assign its responsible users
				m_mongoMgr.update(new BasicDBObject("id", auditClouserId),
						new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.assignedTo", assignToAuditObserver)), false, true,
						"thread");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateNextUserOfAuditScope(MongoDBManager m_mongoMgr, int threadId, BasicDBList assignToAuditee) {
		try {
			System.out.println("updateNextUserOfAuditScope---------" + threadId);
			// Only the replying thread itself is updated: its processNextStepUser becomes the
			// auditee list.
			m_mongoMgr.update(new BasicDBObject("id", threadId),
					new BasicDBObject("$set", new BasicDBObject("recentData.processNextStepUser", assignToAuditee)), false, true, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void activeAuditInvestigation(BasicDBObject recentData, MongoDBManager m_mongoMgr, BasicDBList assignToAuditee) {
		try {

			// "toBeActivated" holds a comma-separated list of thread ids
			String toActivateThreadIds = (String) (recentData.keySet().contains("toBeActivated") && recentData.get("toBeActivated") != null ? recentData
					.get("toBeActivated") : "");
			BasicDBList toActivateThread = new BasicDBList();
			if (!toActivateThreadIds.equals("")) {
				String[] threads = toActivateThreadIds.split(",");
				for (String id : threads) {
					// Same parsing rule as in updateNextUserOfAuditInvestigation: one malformed id
					// throws, which is caught, and no thread is activated.
					toActivateThread.add(Integer.parseInt(id));
				}

				if (toActivateThread.size() > 0) {
					m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", toActivateThread)),
							new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.assignedTo", assignToAuditee)), false, true,
							"thread");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends an "AUDIT" insert alert with only the recent data and thread id. It has no sender
	 * profile, so unlike the other alerts it needs no HTTP session.
	 */
	public void sendAuditCreatedNotification(BasicDBObject recentData, int threadId) {
		try {
			System.out.println("sendAuditCreatedNotification -------------");
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadId", threadId);
			data.put("appKey", "AUDIT");
			data.put("event", "insert");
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

}

/*
 * Applies a child process thread's reply to its parent thread. When the child's subProcessStatus
 * is Completed or CAP Closed, it activates the child and any listed follow-on threads, assigns the
 * first next-step user to the matching parent step and child entry, and adds the next-step users
 * to the parent's stakeholders. On any reply it then merges the child's sharedWith users into the
 * parent and raises a ShareWith alert. The constructor runs all of this at once through init. The
 * helpers edit the lists inside parentInfo in place before each writes its part back to the thread
 * collection, so later steps see earlier changes.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.mail.EmailService;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class BoxChildProcess {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Building the object performs the whole update immediately, and any exception from init, such
	 * as a bad thread id, is thrown from the constructor.
	 */
	public BoxChildProcess(ActionEvent event, BasicDBObject recentData, BasicDBObject configData, int threadId,
			int mode, String ownerId, int bundleId, BasicDBObject parentInfo, BasicDBObject threadInfo)
			throws Exception {
		init(event, recentData, configData, threadId, mode, ownerId, bundleId, parentInfo, threadInfo);
	}

	public void init(ActionEvent event, BasicDBObject recentData, BasicDBObject configData, int threadId, int mode,
			String ownerId, int bundleId, BasicDBObject parentInfo, BasicDBObject threadInfo) throws Exception {
		// Other modes do nothing.
		if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
			String subProcessStatus = (recentData.keySet().contains("subProcessStatus"))
					? recentData.getString("subProcessStatus")
					: "";
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			int parentId = (recentData.keySet().contains("parentId")) ? recentData.getInt("parentId") : 0;
			// The status match ignores case, so "completed" or "cap closed" also trigger
			// activation.
			if (subProcessStatus.equalsIgnoreCase("Completed") || subProcessStatus.equalsIgnoreCase("CAP Closed")) {
				System.out.println("availData >>>>>>>>>>>>>>>>>>" + recentData.toString());
				BasicDBList nextStepUser = (BasicDBList) ((recentData.keySet().contains("processNextStepUser"))
						? recentData.get("processNextStepUser")
						: new BasicDBList());
				BasicDBList nextStep = (BasicDBList) ((recentData.keySet().contains("processNextStep"))
						? recentData.get("processNextStep")
						: new BasicDBList());
				activeNextStep(recentData, m_mongoMgr, threadId);

				// The parent's step and child owner are set only when both lists are non-empty,
				// and then only from the first next step.
				if (nextStepUser.size() > 0 && nextStep.size() > 0) {
					updateParentData(parentId, parentInfo, nextStepUser, (String) nextStep.get(0));
				} 
				// This mutates the stakeHolders list inside parentInfo. The share-with call below
				// then writes that same list, so both sets of users are kept.
				if (nextStepUser.size() > 0) {
					updateAuditStaHolder(parentId, parentInfo, nextStepUser);
				}
			}
			updateParentForShareWith(event, recentData, parentId, parentInfo, bundleId, threadInfo);
		}
	}

	private void sendNotificationToNextStepUser(BasicDBList nextStepUser, BasicDBList nextStep) {
		try {
			BasicDBObject src = new BasicDBObject();
			src.put("appKey", "APP_KEY_PLACEHOLDER");
			src.put("event", "mailService");
			src.put("to", nextStepUser);
			src.put("cc", new BasicDBList());
			src.put("bcc", new BasicDBList());
			src.put("subject", "Actionvation Notification");
			src.put("content", "Hi Team," + "<br/>" + "Now " + nextStep.toString() + "  process has activated."
					+ "<br /> " + "Thanks " + "<br/> " + "Example Company");
			ActionEvent event = new ActionEvent();
			event.setParameter("mailConfig", src.toString());
			EmailService mailService = new EmailService();
			mailService.sendMail(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * toBeActivated is a comma-separated string of thread ids, e.g. "12,15" activates threads 12
	 * and 15 in one update. Ids with spaces or non-digits make parseInt throw, which propagates to
	 * the caller. The status is checked again here because the method is public, and the current
	 * thread itself is always activated under that status.
	 */
	public void activeNextStep(BasicDBObject recentData, MongoDBManager m_mongoMgr, int threadId) {
		System.out.println("activeNextStep >>>>>>>>>>>>");
		String subProcessStatus = (recentData.keySet().contains("subProcessStatus"))
				? recentData.getString("subProcessStatus")
				: "";
		BasicDBList toActivateThread = new BasicDBList();
		String toActivateThreadIds = (String) ((recentData.keySet().contains("toBeActivated")
				&& recentData.get("toBeActivated") != null) ? recentData.get("toBeActivated") : "");
		if (!toActivateThreadIds.equals("")) {
			String[] threads = toActivateThreadIds.split(",");
			for (String id : threads) {
				toActivateThread.add(Integer.parseInt(id));
			}
		}
		if (subProcessStatus.equalsIgnoreCase("Completed") || subProcessStatus.equalsIgnoreCase("CAP Closed")) {
			if (toActivateThread.size() > 0) {
				m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", toActivateThread)),
						new BasicDBObject("$set", new BasicDBObject("active", true)), false, true, "thread");
			}
			m_mongoMgr.update(new BasicDBObject("id", threadId),
					new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");
		}
	}

	/**
	 * Finds the parent's child entry whose bundleId equals this bundle as a string, e.g. bundleId
	 * 7 matches "7" but not a stored number 7, and stores the child's sharedWith list on it. It
	 * then merges the shared users into every parent step assignment whose processSteps equals
	 * that child's displayName. Child entries without a bundleId make the equals call throw.
	 * Nothing is written when sharedWith is empty.
	 */
	private void updateParentForShareWith(ActionEvent event, BasicDBObject availData, int parentId,
			BasicDBObject parentInfo, int bundleId, BasicDBObject threadInfo) {
		System.out.println("available bundleId >>>>>>>>>>>>>>>>>" + bundleId);
		BasicDBObject parentConfig = (BasicDBObject) (parentInfo.keySet().contains("configData")
				? parentInfo.get("configData")
				: new BasicDBObject());
		BasicDBObject parentRecent = (BasicDBObject) (parentInfo.keySet().contains("recentData")
				? parentInfo.get("recentData")
				: new BasicDBObject());
		BasicDBList childThreads = (BasicDBList) (parentConfig.keySet().contains("childThreads")
				? parentConfig.get("childThreads")
				: new BasicDBList());
		BasicDBList sharedWithData = (BasicDBList) (availData.keySet().contains("sharedWith")
				? availData.get("sharedWith")
				: new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) ((parentRecent.keySet().contains("processStepsAssignedToUsers"))
				? parentRecent.get("processStepsAssignedToUsers")
				: new BasicDBList());
		if (sharedWithData.size() > 0) {
			System.out.println("sharedWithData >>>>>>>>>>>>>>>>>" + sharedWithData.toString());
			for (int i = 0; i < childThreads.size(); i++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(i);
				if (childObj.get("bundleId").equals(bundleId + "")) {
					System.out.println("bundleMatched >>>>>>>>>>>>>>>>>" + childObj.get("bundleId"));
					for (int j = 0; j < auditStepsAssignedToUsers.size(); j++) {
						BasicDBObject stepsObj = (BasicDBObject) auditStepsAssignedToUsers.get(j);
						if (stepsObj.getString("processSteps").equals(childObj.getString("displayName"))) {
							String processStepsAssignedTo = stepsObj.getString("processStepsAssignedTo");
							// Shared users are appended to the comma-separated string without
							// checking for names already present, e.g. "u1" with shared [u2, u3]
							// becomes "u1,u2,u3".
							for (Object shared : sharedWithData) {
								String sharedElem = (String) shared;
								processStepsAssignedTo = processStepsAssignedTo + "," + sharedElem;
							}
							stepsObj.put("processStepsAssignedTo", processStepsAssignedTo);
							auditStepsAssignedToUsers.set(j, stepsObj);
						}
					}
					childObj.put("sharedWith", sharedWithData);
				}
				childThreads.set(i, childObj);
			}
			System.out.println("Shared data update >>>>>>>>>>>>>>>>>" + childThreads.toString());
			// Both parent lists are written in one $set, after which the shared users also become
			// stakeholders and the alert is sent.
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			//updating into parents
			m_mongoMgr.update(new BasicDBObject("id", parentId),
					new BasicDBObject("$set",
							new BasicDBObject("configData.childThreads", childThreads).append(
									"recentData.processStepsAssignedToUsers", auditStepsAssignedToUsers)),
					false, false, "thread");
			updateAuditStaHolder(parentId, parentInfo, sharedWithData);
			sendNotificationForShareWith(event, availData, parentRecent, sharedWithData, threadInfo);
		}
	}

	/**
	 * Unlike the creation alert, this one is sent through a fresh ActionEvent; the caller's event
	 * is only used to read the sender profile from its session. A missing session or profile is
	 * printed and no alert goes out.
	 */
	private void sendNotificationForShareWith(ActionEvent event, BasicDBObject recentData, BasicDBObject parentRecent,
			BasicDBList sharedWithData, BasicDBObject threadInfo) {
		try {
			System.out.println("sendNotificationForShareWith -------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("parentRecent", parentRecent)
					.append("sharedWithData", sharedWithData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "ShareWith");
			data.put("event", "update");

			ActionEvent alertEvent = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			alertEvent.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(alertEvent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assigns only the first next-step user, both as stepsAssignedTo on each stepsClass entry
	 * whose steps equals nextStep and as owner on each child entry whose displayName equals it.
	 * Both lists are written back to the parent together, even when no entry matched. A stepsClass
	 * entry without steps or a child entry without displayName makes equals throw.
	 */
	public void updateParentData(int parentThreadId, BasicDBObject parentInfo, BasicDBList nextStepUser,
			String nextStep) {

		BasicDBObject parentCondition = new BasicDBObject();
		BasicDBObject parentuUpdate = new BasicDBObject();
		BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData")
				? parentInfo.get("recentData")
				: new BasicDBObject());
		parentCondition.put("id", parentThreadId);
		BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData")
				? parentInfo.get("configData")
				: new BasicDBObject());
		BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads")
				? parentConfigData.get("childThreads")
				: new BasicDBList());
		BasicDBList stepsClass = (BasicDBList) ((parentRecentData.keySet().contains("stepsClass"))
				? parentRecentData.get("stepsClass")
				: new BasicDBList());
		System.out.println("data ------------------------------" + nextStepUser.toString());
		System.out.println("nextStep-----------------------" + nextStep);
		for (int i = 0; i < stepsClass.size(); i++) {
			BasicDBObject stepsClassObj = (BasicDBObject) stepsClass.get(i);
			if (stepsClassObj.get("steps").equals(nextStep)) {
				System.out.println("if     steps------------------------------" + stepsClassObj.get("steps"));
				stepsClassObj.put("stepsAssignedTo", nextStepUser.get(0));
				stepsClass.set(i, stepsClassObj);
			}

		}
		parentuUpdate.put("recentData.stepsClass", stepsClass);
		for (int i = 0; i < childThreads.size(); i++) {
			BasicDBObject childObj = (BasicDBObject) childThreads.get(i);
			if (childObj.get("displayName").equals(nextStep)) {
				childObj.append("owner", nextStepUser.get(0));
				childThreads.set(i, childObj);
			}
		}
		parentuUpdate.put("configData.childThreads", childThreads);
		//updating into parents
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(parentCondition, new BasicDBObject("$set", parentuUpdate), false, false, "thread");
	}

	/**
	 * Sets the same next-step user list as recentData.assignedTo on every thread whose id is in
	 * childThreadId, in a single update.
	 */
	public void updateNextChildData(BasicDBObject parentInfo, BasicDBList childThreadId, BasicDBObject childInfo,
			BasicDBList nextStepUser) {
		BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData")
				? parentInfo.get("recentData")
				: new BasicDBObject());
		BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData")
				? parentInfo.get("configData")
				: new BasicDBObject());

		String wantToAssignAllStepsToUsers = (String) ((parentRecentData.keySet()
				.contains("wantToAssignAllStepsToUsers")) ? parentRecentData.get("wantToAssignAllStepsToUsers") : "");

		BasicDBObject childCondition = new BasicDBObject();
		BasicDBObject childUpdate = new BasicDBObject();

		childCondition.put("id", new BasicDBObject("$in", childThreadId));
		childUpdate.put("recentData.assignedTo", nextStepUser);
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(childCondition, new BasicDBObject("$set", childUpdate), false, true, "thread");
	}

	/**
	 * Each query entry holds a cond filter and a $set document, applied as one separate update per
	 * entry. Empty entries are skipped, and a missing cond or $set key falls back to an empty
	 * object.
	 */
	public void updateChildSteps(BasicDBList queryList) {

		System.out.println("queryList >>>>>>>>>>>>>>>>>>>>>" + queryList.toString());
		if (queryList.size() > 0) {
			for (int i = 0; i < queryList.size(); i++) {
				BasicDBObject queryObj = (BasicDBObject) queryList.get(i);
				if (!queryObj.equals(new BasicDBObject())) {
					BasicDBObject cond = (BasicDBObject) (queryObj.keySet().contains("cond") ? queryObj.get("cond")
							: new BasicDBObject());
					BasicDBObject update = (BasicDBObject) (queryObj.keySet().contains("$set") ? queryObj.get("$set")
							: new BasicDBObject());
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					m_mongoMgr.update(cond, new BasicDBObject("$set", update), false, false, "thread");
				}
			}
		}
	}

	/**
	 * Adds each user not already in the parent's stakeHolders list, matched by equals, then writes
	 * the whole list back. The list is also put back into parentInfo, so a later call with the
	 * same parentInfo keeps the users added here, e.g. stakeholders [u1] plus users [u1, u2]
	 * become [u1, u2].
	 */
	public void updateAuditStaHolder(int parentThreadId, BasicDBObject parentInfo, BasicDBList nextStepUser) {
		BasicDBObject recentData = (BasicDBObject) (parentInfo.keySet().contains("recentData")
				? parentInfo.get("recentData")
				: new BasicDBObject());
		BasicDBList stakeHolders = (BasicDBList) ((recentData.keySet().contains("stakeHolders"))
				? recentData.get("stakeHolders")
				: new BasicDBList());
		recentData.put("stakeHolders", stakeHolders);
		parentInfo.put("recentData", recentData);
		for (Object stakeHolderName : nextStepUser) {
			if (!stakeHolders.contains(stakeHolderName)) {
				stakeHolders.add(stakeHolderName);
			}
		}
		//updating into parents
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id", parentThreadId),
				new BasicDBObject("$set", new BasicDBObject("recentData.stakeHolders", stakeHolders)), false, false,
				"thread");
	}
}

/*
 * Propagates step assignments from a parent process thread to its child step threads in the
 * "thread" collection. On a first or next reply whose isActiveProcess starts with "Yes", init runs
 * four steps in order: updateStepOwner writes owners onto matching children and returns step
 * records keyed by execution order, updateNextStepUser turns those records into per-child updates
 * applied by updateChildSteps, updateStakeHolder rebuilds the parent's stakeholders, and
 * addOwnerIdForRepSteps adds the session user to the "Issue Correction" owner. The order matters
 * because updateStepOwner writes each step's "id", which updateNextStepUser parses as target
 * thread ids.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.mail.EmailService;
import com.bramezo.web.utils.ActionEvent;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxParentProcess {

	/**
	 * All work happens during construction through init; the instance keeps no state.
	 */
	public BoxParentProcess(ActionEvent event, BasicDBObject recentData,
			BasicDBObject configData, int threadId, int mode, String ownerId)
			throws Exception {
		init(event, recentData, configData, threadId, mode, ownerId);
	}

	public void init(ActionEvent event, BasicDBObject recentData,
			BasicDBObject configData, int threadId, int mode, String ownerId)
			throws Exception {
		// The returned manager is not used here; each helper fetches it again when it writes.
		MongoDBManager.getInstance();

		// Only reply modes are handled; thread creation and any other mode leave the thread
		// untouched.
		if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
			System.out
					.println("update Mode ProcessHandler------------------------------"
							+ recentData.toString());
			// When the key is present this is the same list object that updateStepOwner later
			// changes in place, so the owner values it sets are visible to addOwnerIdForRepSteps.
			// A missing key gives an empty list and the loops do nothing.
			BasicDBList childThreads = (BasicDBList) (configData
					.keySet().contains("childThreads") ? configData
					.get("childThreads") : new BasicDBList());
			BasicDBList auditActiveInfo = (BasicDBList) (recentData
					.keySet().contains("isActiveProcess") ? recentData
					.get("isActiveProcess") : new BasicDBList());
			// An empty isActiveProcess list skips propagation entirely, as does any first entry
			// other than exactly "Yes".
			if (auditActiveInfo.size() > 0
					&& auditActiveInfo.get(0).equals("Yes")) {
				System.out.println("Active Cap--------------------"
						+ auditActiveInfo.toString());

				// Assign the step owners to the matching child threads
				BasicDBObject childInfoObj = updateStepOwner(recentData,
						configData, threadId);

				// Depends on both the returned childInfoObj and the "id" values that
				// updateStepOwner wrote into each step record.
				updateNextStepUser(recentData, configData, threadId,
						childInfoObj, ownerId);

				updateStakeHolder(event, recentData, configData, threadId,
						ownerId);

				addOwnerIdForRepSteps(event, childThreads, ownerId, threadId,
						recentData);
			}
		}

	}

	/**
	 * Only the catch block in addOwnerIdForRepSteps logs through this.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Builds the parent's stakeholder list as the union of the stored stakeHolders, every user in
	 * each step's processStepsAssignedTo, ownerId and, when active, the session user, then saves
	 * it to recentData.stakeHolders. Contains checks skip duplicates, e.g. stored [u1], steps
	 * "u1,u2" and "u3", owner u4 gives [u1,u2,u3,u4]. The stored list is extended in place.
	 */
	public void updateStakeHolder(ActionEvent event, BasicDBObject availData,
			BasicDBObject configData, int threadId, String ownerId)
			throws JSONException {
		System.out
				.println("---------------updateNextStepUser---------------");

		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (availData
				.keySet().contains("processStepsAssignedToUsers") ? availData
				.get("processStepsAssignedToUsers") : new BasicDBList());
		BasicDBList auditStakeHolders = (BasicDBList) (availData
				.keySet().contains("stakeHolders") ? availData
				.get("stakeHolders") : new BasicDBList());

		// Every user assigned to a step becomes a stakeholder
		for (int j = 0; j < auditStepsAssignedToUsers.size(); j++) {
			BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers
					.get(j);
			// Ids are split on bare commas without trimming, so values must be joined without
			// spaces for the duplicate check to match them.
			String[] assignedUser = stepObj.getString(
					"processStepsAssignedTo").split(",");
			for (Object user : assignedUser) {
				if (!auditStakeHolders.contains(user)) {
					auditStakeHolders.add(user);
				}
			}

		}

		if (!auditStakeHolders.contains(ownerId)) {
			auditStakeHolders.add(ownerId);
		}
		HttpSession session = event.getSession(false);
		// The logged-in user's id comes from the idStr field of the session's userProfileInfo
		// JSON.
		JSONObject senderProfile = new JSONObject(session.getAttribute(
				"userProfileInfo").toString());
		String ownerIdStr = senderProfile.getString("idStr");
		BasicDBList auditActiveInfo = (BasicDBList) (availData
				.keySet().contains("isActiveProcess") ? availData
				.get("isActiveProcess") : new BasicDBList());

		if (!auditStakeHolders.contains(ownerIdStr)
				&& auditActiveInfo.get(0).equals("Yes")) {
			auditStakeHolders.add(ownerIdStr);
		}

		System.out
				.println("---------------------Latest Stake holder-----------------"
						+ auditStakeHolders.toString());
		// Update Stake Holder for the Main Bundle(Parent Process) Stake Holder
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// Replaces the whole recentData.stakeHolders array on the thread whose id matches.
		m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject(
				"$set", new BasicDBObject("recentData.stakeHolders",
						auditStakeHolders)), false, false, "thread");

	}

	/**
	 * For each child thread, finds the step record whose processSteps equals the child's
	 * displayName and builds a {cond, $set} pair. cond targets the thread ids held in the step's
	 * "id"; $set assigns assignedTo, capAdmin (ownerId alone) and, when a step with the next
	 * execution order exists, that step's id, name and users. Children with no matching step add
	 * an empty object, which updateChildSteps skips.
	 */
	public void updateNextStepUser(BasicDBObject availData,
			BasicDBObject configData, int threadId,
			BasicDBObject childInfoObj, String ownerId) {
		System.out
				.println("-------------------updateNextStepUser---------------------");
		// Assign Child Threads Next to the User Owner
		BasicDBList childThreads = (BasicDBList) (configData
				.keySet().contains("childThreads") ? configData
				.get("childThreads") : new BasicDBList());

		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (availData
				.keySet().contains("processStepsAssignedToUsers") ? availData
				.get("processStepsAssignedToUsers") : new BasicDBList());
		BasicDBList queryList = new BasicDBList();
		for (int i = 0; i < childThreads.size(); i++) {
			BasicDBObject childObj = (BasicDBObject) childThreads.get(i);
			BasicDBObject childQueryObj = new BasicDBObject();
			for (int j = 0; j < auditStepsAssignedToUsers.size(); j++) {
				BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers
						.get(j);
				System.out.println("stepObj --------------------"
						+ stepObj.toString());

				if (childObj.getString("displayName").equals(
						stepObj.getString("processSteps"))) {
					// A missing order counts as 0, so nextStep becomes 1; a non-numeric value
					// throws NumberFormatException.
					int currStep = stepObj
							.getString("stepsExecutionOrder") != null ? Integer
							.parseInt(stepObj
									.getString("stepsExecutionOrder")) : 0;
					int nextStep = currStep + 1;

					// This "id" was written by updateStepOwner, e.g. "12,15" for two replicas
					// becomes [12, 15] for the $in condition.
					String[] ids = stepObj.getString("id").split(",");
					BasicDBList nextStepsIds = new BasicDBList();
					for (String id : ids) {
						nextStepsIds.add(Integer.parseInt(id));
					}
					BasicDBObject cond = new BasicDBObject("id",
							new BasicDBObject("$in", nextStepsIds));
					childQueryObj.put("cond", cond);

					BasicDBList queryUpdate = new BasicDBList();

					BasicDBObject update = new BasicDBObject();

					String assignedTo = stepObj
							.getString("processStepsAssignedTo");

					System.out.println("assignto >>>>>>>>>>>>>>>" + assignedTo);

					// assignedTo is stored as an array, e.g. "u1,u2" becomes ["u1","u2"].
					update = new BasicDBObject("recentData.assignedTo",
							assignedTo.split(","));
					BasicDBList capAdmin = new BasicDBList();
					capAdmin.add(ownerId);

					update.append("recentData.capAdmin", capAdmin);
					// childInfoObj is keyed by the order string, so step "2" looks up key "3";
					// toBeActivated receives that step's "id" string, which may hold several
					// comma-joined replica ids.
					if (childInfoObj.keySet().contains(
							Integer.toString(nextStep))) {
						BasicDBObject nextStepInfo = (BasicDBObject) childInfoObj
								.get(Integer.toString(nextStep));
						update.append("recentData.toBeActivated",
								nextStepInfo.get("id"));
						update.append("recentData.processNextStep",
								new String[] { nextStepInfo
										.getString("processSteps") });
						update.append("recentData.processNextStepUser",
								nextStepInfo.getString(
										"processStepsAssignedTo").split(","));
					}
					// Only the step with order "1" is set active here.
					if ("1".equals(stepObj.getString("stepsExecutionOrder"))) {
						update.append("active", true);
					}
					// If two step records share a displayName, the later one overwrites cond and
					// $set for this child.
					childQueryObj.append("$set", update);
				}
			}
			queryList.add(childQueryObj);
		}
		System.out.println("final query list >>>>>>>>>>>>>"
				+ queryList.toString());
		updateChildSteps(queryList);
	}

	/**
	 * Matches step records to child threads by name, writes the target thread ids into each step's
	 * "id" and its assignees into each child's "owner", saves childThreads to the parent's
	 * configData, and returns the step records keyed by stepsExecutionOrder. Both the recentData
	 * step objects and the configData children are changed in place.
	 */
	public BasicDBObject updateStepOwner(BasicDBObject recentData,
			BasicDBObject configData, int threadId) {
		System.out
				.println("-------------------updateStepOwner---------------------");
		BasicDBList childThreads = (BasicDBList) (configData
				.keySet().contains("childThreads") ? configData
				.get("childThreads") : new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (recentData
				.keySet().contains("processStepsAssignedToUsers") ? recentData
				.get("processStepsAssignedToUsers") : new BasicDBList());
		BasicDBObject childInfoObj = new BasicDBObject();
		for (int i = 0; i < auditStepsAssignedToUsers.size(); i++) {
			BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers
					.get(i);
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				String childIds = "";

				if (childObj.getString("displayName").equals(
						stepObj.getString("processSteps"))) {
					// check whether the replication is selected for this step

					if (childObj.getBoolean("replication")) {

						BasicDBList childIdList = (BasicDBList) (childObj
								.keySet().contains("replicaList") ? childObj
								.get("replicaList") : new BasicDBList());
						for (Object ids : childIdList) {
							childIds = childIds + "," + ids;
						}
						stepObj.put("id", childIds.length() > 0 ? childIds.substring(1) : "0");
					} else {

						// A non-replicated child's id is read as a String and parsed; a missing id
						// stores "0".
						int thread = childObj.get("id") != null ? (Integer
								.parseInt((String) childObj.get("id")))
								: 0;
						childIds = "" + thread;
						stepObj.put("id", childIds);
					}
					childObj.append("owner",
							stepObj.getString("processStepsAssignedTo"));

				}
				childThreads.set(j, childObj);
			}
			// Steps sharing an execution order overwrite each other in this map, so the last one
			// wins.
			childInfoObj.put(stepObj.getString("stepsExecutionOrder"), stepObj);
		}

		System.out.println("-------------------updateStepOwner Child---------------------"
				+ childThreads.toString());
		updateParentStep(threadId, childThreads);
		return childInfoObj;
	}

	/**
	 * Appends the logged-in user to the owner of each child named "Issue Correction" and saves
	 * childThreads to the parent's configData, replacing what updateParentStep saved. It builds on
	 * owners that updateStepOwner set on the same objects, e.g. owner "u1,u2" becomes "u1,u2,s9"
	 * for session user s9, and an empty owner becomes "s9". Exceptions are printed and logged, not
	 * thrown, so init's earlier writes remain.
	 */
	private void addOwnerIdForRepSteps(ActionEvent event,
			BasicDBList childList, String ownerId, int threadId,
			BasicDBObject availData) {

		try {
			System.out
					.println("--------------------addOwnerIdForRepSteps----------------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute(
					"userProfileInfo").toString());
			String ownerIdStr = senderProfile.getString("idStr");
			BasicDBList auditActiveInfo = (BasicDBList) (availData
					.keySet().contains("isActiveProcess") ? availData
					.get("isActiveProcess") : new BasicDBList());
			if (auditActiveInfo.get(0).equals("Yes")) {
				// The logged-in user becomes an owner of the "Issue Correction" step
				for (int i = 0; i < childList.size(); i++) {
					BasicDBObject child = (BasicDBObject) childList.get(i);
					String owner = child.keySet().contains("owner") ? child
							.getString("owner") : "";
					if (child.getString("displayName").equals("Issue Correction")) {
						if (owner.equals("")) {
							child.put("owner", ownerIdStr);
						} else {
							child.put("owner", child.getString("owner") + ","
									+ ownerIdStr);
						}
					}
					childList.set(i, child);
				}
				System.out
						.println("-------------------owner for replica------------------"
								+ childList);

				MongoDBManager.getInstance().update(
						new BasicDBObject("id", threadId),
						new BasicDBObject("$set", new BasicDBObject(
								"configData.childThreads", childList)), false,
						false, "thread");

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}

	}

	/**
	 * Merges newStakeHolder into currentStakeHolder in place, skipping empty strings and names
	 * already present, and returns that same list.
	 */
	public BasicDBList addAuditStakeUser(BasicDBList currentStakeHolder,
			BasicDBList newStakeHolder) {
		for (int i = 0; i < newStakeHolder.size(); i++) {
			String stakeHolderName = (String) newStakeHolder.get(i);
			if (!currentStakeHolder.contains(stakeHolderName)
					&& !stakeHolderName.equals("")) {
				currentStakeHolder.add(stakeHolderName);
			}
		}
		return currentStakeHolder;
	}

	/**
	 * Overwrites the parent's configData.childThreads array as a whole.
	 */
	public void updateParentStep(int threadId, BasicDBList childThreads) {
		System.out.println("updateParentStep >>>>>>>>>>>"
				+ childThreads.toString());
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject(
				"$set", new BasicDBObject("configData.childThreads",
						childThreads)), false, false, "thread");

	}

	/**
	 * Applies the owner and session-user rules from the end of updateStakeHolder to a
	 * caller-supplied list, without merging step assignees.
	 */
	public void updateAuditStakeHolders(ActionEvent event, String ownerId,
			int threadId, BasicDBList auditStakeHolders, BasicDBObject availData)
			throws JSONException {
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		if (!auditStakeHolders.contains(ownerId)) {
			auditStakeHolders.add(ownerId);
		}
		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute(
				"userProfileInfo").toString());
		String ownerIdStr = senderProfile.getString("idStr");
		BasicDBList auditActiveInfo = (BasicDBList) (availData
				.keySet().contains("isActiveProcess") ? availData
				.get("isActiveProcess") : new BasicDBList());

		if (!auditStakeHolders.contains(ownerIdStr)
				&& auditActiveInfo.get(0).equals("Yes")) {
			auditStakeHolders.add(ownerIdStr);
		}

		m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject(
				"$set", new BasicDBObject("recentData.stakeHolders",
						auditStakeHolders)), false, false, "thread");
	}

	/**
	 * Runs one update per {cond, $set} pair from updateNextStepUser; it passes true as the fourth
	 * argument where the single-thread updates pass false, since cond here can match several
	 * thread ids.
	 */
	public void updateChildSteps(BasicDBList queryList) {
		System.out.println("updateChildSteps >>>>>>>>>>>>>>"
				+ queryList.toString());
		if (queryList.size() > 0) {
			for (int i = 0; i < queryList.size(); i++) {
				BasicDBObject queryObj = (BasicDBObject) queryList.get(i);
				// Children without a matching step produced an empty object; comparing against a
				// fresh BasicDBObject skips them.
				if (!queryObj.equals(new BasicDBObject())) {
					BasicDBObject cond = (BasicDBObject) (queryObj
							.keySet().contains("cond") ? queryObj.get("cond")
							: new BasicDBObject());
					BasicDBObject update = (BasicDBObject) (queryObj
							.keySet().contains("$set") ? queryObj.get("$set")
							: new BasicDBObject());

					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					m_mongoMgr.update(cond, new BasicDBObject("$set", update),
							false, true, "thread");
				}
			}
		}
	}

	/**
	 * Sends one mail per child thread through EmailService, addressed to the comma-separated owner
	 * ids; a child without an owner gets an empty recipient list. The request travels as a JSON
	 * string in the mailConfig parameter of a new ActionEvent.
	 */
	public void sendNotification(BasicDBList childThreads) throws Exception {
		System.out.println("---------------sendNotification---------------");
		for (int i = 0; i < childThreads.size(); i++) {
			BasicDBObject childObj = (BasicDBObject) childThreads.get(i);
			String[] to = childObj.keySet().contains("owner") ? childObj
					.getString("owner").split(",") : new String[0];
			String step = childObj.getString("displayName");
			BasicDBObject src = new BasicDBObject();
			src.put("appKey", "APP_KEY_PLACEHOLDER");
			src.put("event", "mailService");
			src.put("to", to);
			src.put("cc", new BasicDBList());
			src.put("bcc", new BasicDBList());
			src.put("subject", "Corrective Action Plan Notification");
			src.put("content", "Hi Team,<br/> One new CAP form(" + step
					+ ") is assigned to you.<br/> Thanks <br/> Example Corp.");
			ActionEvent event = new ActionEvent();
			event.setParameter("mailConfig", src.toString());
			EmailService mailService = new EmailService();
			mailService.sendMail(event);
		}
	}

}

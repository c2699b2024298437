/*
 * Updates the workflow state of an audit's step threads in the MongoDB "thread" collection. A
 * parent audit thread lists its step threads under configData.childThreads. When a thread is
 * created, execute copies the parent's scope fields onto it. On a first or later reply it builds a
 * BoxChildProcess, runs updateChildStatus, then applies bundle-specific status changes and
 * completion alerts. Steps are found by display name through getStepId, which gives 0 when nothing
 * matches, and every write this class makes itself is a MongoDBManager.update on "thread". Each
 * helper catches and prints its own exceptions, so a failure inside one does not stop execute from
 * calling the next.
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

/**
 * The Class AuditChildHandler.
 */
public class AuditChildHandler implements IHandler {

	/** The logger. */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/* (non-Javadoc)
	 * @see com.bramezo.handler.IHandler#execute(com.mongodb.BasicDBObject, com.bramezo.web.utils.ActionEvent, int)
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		// The properties file under WEB-INF/classes is decrypted and parsed on every call, before
		// the event is read. A failure to read, decrypt or parse it therefore throws out of
		// execute before any thread is updated.
		String configFile = CryptoHandler.getDecryptedFileContent(
				AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject confData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";
		// Created events carry the new thread's own document, with id, recentData, configData and
		// ownerId at the top level. Every other mode carries the changed fields under
		// newRecentData and the thread under threadId, with configData and ownerId inside a nested
		// "data" object. A missing configData or "data" falls back to an empty object, but a
		// missing id, threadId or bundleId makes getInt throw out of execute.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData")
					: new BasicDBObject());

			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");

		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data")
					: new BasicDBObject());
			confData = (BasicDBObject) (dataAvail.keySet().contains("configData") ? dataAvail.get("configData")
					: new BasicDBObject());

			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// The parent is looked up for every mode from parentId in the incoming recent data, or id
		// 0 when that key is absent. This one parentInfo document is then shared by all later
		// helpers, which read step ids from its configData.childThreads.
		BasicDBObject parentInfo = getParentInfo(m_mongoMgr, availData);

		if (mode == IHandler.ON_THREAD_CREATED) {
			int parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;
			// On creation the new step thread only inherits the parent's scope fields; none of the
			// reply handling below runs for this mode.
			updateaUditScope(m_mongoMgr, parentId, availData, threadId);
		} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {

			int parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;
			// BoxChildProcess receives the whole event context, including the raw incoming data,
			// and updateChildStatus then uses it for its updateAuditStaHolder and activeNextStep
			// calls.
			BoxChildProcess childProcess = new BoxChildProcess(event, availData, confData, threadId, mode, ownerId,
					bundleId, parentInfo, data);
			// This runs before the bundle-specific updates below. Through updateParent it edits
			// the lists inside parentInfo in place, so the same parentInfo object carries those
			// edits for the rest of this call.
			updateChildStatus(event, availData, m_mongoMgr, parentInfo, childProcess, threadId, data);

			// Bundle 8005 turns its investigationStatus, closureStatus and closedStatus into
			// status changes on the reporting step, the close-out step and the parent. Bundles
			// 8007 and 8008 write to the field work step instead.
			if (bundleId == 8005) {
				updateAuditClosureThread(parentInfo, m_mongoMgr, availData, parentId);

			}
			if (bundleId == 8007 || bundleId == 8008) {
				updateAuditScopeThread(parentInfo, m_mongoMgr, availData, bundleId);
			}

			// subProcessStatus must be present for bundles 8007 and 8008: getString returns null
			// when it is absent, and equals then throws out of execute. This test runs after
			// updateAuditScopeThread has already issued its write to the field work step.
			if (bundleId == 8007 && availData.getString("subProcessStatus").equals("Completed")) {
				System.out.println("availData.getString(subProcessStatus) : " + availData.getString("subProcessStatus"));
				auditInvestCompleteNotification(event, availData, data, parentInfo, m_mongoMgr);
			}

			// Bundle 8008 gets the same treatment with the closure completion alert in place of
			// the investigation one.
			if (bundleId == 8008 && availData.getString("subProcessStatus").equals("Completed")) {

				auditClosureCompleteNotification(event, availData, data, parentInfo, m_mongoMgr);
			}

		}
	}

	/**
	 * Flags the step named "Audit Reporting" in the parent's childThreads as active. If the step
	 * is not found, getStepId returns 0, and that value is used as the id filter unchanged.
	 */
	public void updateAuditInvestThread(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData) {

		try {
			int auditInvestId = getStepId(parentInfo, "Audit Reporting");
			m_mongoMgr.update(new BasicDBObject("id", auditInvestId),
					new BasicDBObject("$set", new BasicDBObject("active", true)), false, true, "thread");

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Used for bundle 8005. Element 0 of investigationStatus drives the "Audit Reporting" step's
	 * recentData.subProcessStatus, element 0 of closureStatus drives the "Audit Validation and
	 * Close Out" step, and closedStatus drives the parent's recentData.auditStatus. "Active" maps
	 * to "In Progress", "Closed" stays "Closed", and any other value leaves that target alone.
	 * Example: investigationStatus ["Closed"], closureStatus ["Active"] and closedStatus "Open"
	 * set reporting to Closed and close-out to In Progress, and leave the parent unchanged.
	 */
	public void updateAuditClosureThread(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		try {
			BasicDBList investigationStatus = (BasicDBList) availData.get("investigationStatus");
			// Only the first element of each status list is read. A missing or empty investigation
			// list is skipped. A missing or empty closure list throws, and the catch skips every
			// later update in this method, including the parent closure.
			if (investigationStatus != null && investigationStatus.size() > 0
					&& investigationStatus.get(0).equals("Active")) {
				int auditInvestigationId = getStepId(parentInfo, "Audit Reporting");
				m_mongoMgr.update(new BasicDBObject("id", auditInvestigationId),
						new BasicDBObject("$set", new BasicDBObject("recentData.subProcessStatus", "In Progress")),
						false, true, "thread");
			}

			if (investigationStatus != null && investigationStatus.size() > 0
					&& investigationStatus.get(0).equals("Closed")) {
				int auditInvestigationId = getStepId(parentInfo, "Audit Reporting");
				m_mongoMgr.update(new BasicDBObject("id", auditInvestigationId),
						new BasicDBObject("$set", new BasicDBObject("recentData.subProcessStatus", "Closed")), false,
						true, "thread");
			}

			BasicDBList closureStatus = (BasicDBList) availData.get("closureStatus");
			if (closureStatus.get(0).equals("Active")) {
				int auditClosureId = getStepId(parentInfo, "Audit Validation and Close Out");
				m_mongoMgr.update(new BasicDBObject("id", auditClosureId),
						new BasicDBObject("$set", new BasicDBObject("recentData.subProcessStatus", "In Progress")),
						false, true, "thread");
			}
			if (closureStatus.get(0).equals("Closed")) {
				int auditClosureId = getStepId(parentInfo, "Audit Validation and Close Out");
				m_mongoMgr.update(new BasicDBObject("id", auditClosureId),
						new BasicDBObject("$set", new BasicDBObject("recentData.subProcessStatus", "Closed")), false,
						true, "thread");
			}

			// A missing closedStatus throws at equals and lands in the catch, after both step
			// updates have already been written.
			String closedStatus = (String) availData.get("closedStatus");
			if (closedStatus.equals("Closed")) {

				m_mongoMgr.update(new BasicDBObject("id", parentId),
						new BasicDBObject("$set", new BasicDBObject("recentData.auditStatus", "Closed")), false, true,
						"thread");
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Used for bundles 8007 and 8008 with the incoming subProcessStatus. On "Completed" it writes
	 * a status list to the "Audit Field Work" step: investigationStatus for 8007, closureStatus
	 * for 8008. On "Closed" it sets active false on the matching step: "Audit Reporting" for 8007,
	 * "Audit Validation and Close Out" for 8008. Other statuses write nothing.
	 */
	public void updateAuditScopeThread(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int bundleId) {
		try {
			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");

			if (bundleId == 8007) {
				if (availData.getString("subProcessStatus").equals("Completed")) {
					// The value is a one-element list because updateChildStatus and
					// updateAuditClosureThread compare only element 0 of these status lists. The
					// $set replaces any earlier list.
					BasicDBList investigationStatus = new BasicDBList();
					investigationStatus.add("Completed");
					m_mongoMgr.update(new BasicDBObject("id", auditFieldWorkId), new BasicDBObject("$set",
							new BasicDBObject("recentData.investigationStatus", investigationStatus)), false, false,
							"thread");
				} else if (availData.getString("subProcessStatus").equals("Closed")) {
					int auditReportingId = getStepId(parentInfo, "Audit Reporting");
					System.out.println("auditReportingId : " + auditReportingId);
					m_mongoMgr.update(new BasicDBObject("id", auditReportingId),
							new BasicDBObject("$set", new BasicDBObject("active", false)), false, false, "thread");
				}
			} else if (bundleId == 8008) {
				if (availData.getString("subProcessStatus").equals("Completed")) {
					BasicDBList closureStatus = new BasicDBList();
					closureStatus.add("Completed");
					m_mongoMgr.update(new BasicDBObject("id", auditFieldWorkId),
							new BasicDBObject("$set", new BasicDBObject("recentData.closureStatus", closureStatus)),
							false, false, "thread");
				} else if (availData.getString("subProcessStatus").equals("Closed")) {
					int auditValidationandCloseOutId = getStepId(parentInfo, "Audit Validation and Close Out");
					System.out.println("auditReportingId : " + auditValidationandCloseOutId);
					m_mongoMgr.update(new BasicDBObject("id", auditValidationandCloseOutId),
							new BasicDBObject("$set", new BasicDBObject("active", false)), false, false, "thread");
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Update audit scope.
	 *
	 * @param m_mongoMgr the m mongo mgr
	 * @param parentId the parent id
	 * @param recentData the recent data
	 * @param threadId the thread id
	 */
	private void updateaUditScope(MongoDBManager m_mongoMgr, int parentId, BasicDBObject recentData, int threadId) {

		try {

			// The parent is fetched here directly by id rather than through getParentInfo.
			// parentId is 0 when the new thread's recent data has none.
			BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
			BasicDBObject parentrecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData")
					? parentInfo.get("recentData")
					: new BasicDBList());
			// Each list defaults to an empty list and audit_Id defaults to "". When the parent is
			// found, the child therefore receives all four keys, some possibly empty.
			BasicDBList stateOrDept = (BasicDBList) (parentrecentData.keySet().contains("stateOrDept")
					? parentrecentData.get("stateOrDept")
					: new BasicDBList());
			BasicDBList lOBorDepts = (BasicDBList) (parentrecentData.keySet().contains("LOBorDepts")
					? parentrecentData.get("LOBorDepts")
					: new BasicDBList());
			BasicDBList contracts = (BasicDBList) (parentrecentData.keySet().contains("contracts")
					? parentrecentData.get("contracts")
					: new BasicDBList());
			String audit_Id = (String) (parentrecentData.keySet().contains("audit_Id")
					? parentrecentData.get("audit_Id")
					: "");
			System.out.println("audit_Id ======= : " + audit_Id);

			// Dotted keys make $set replace just these four fields inside the child's recentData
			// and keep its other recentData fields.
			BasicDBObject auditScopeDetails = new BasicDBObject();

			auditScopeDetails.put("recentData.stateOrDept", stateOrDept);
			auditScopeDetails.put("recentData.LOBorDepts", lOBorDepts);
			auditScopeDetails.put("recentData.contracts", contracts);
			auditScopeDetails.put("recentData.audit_Id", audit_Id);

			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", auditScopeDetails), false,
					false, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Gets the step id.
	 *
	 * @param parentInfo the parent info
	 * @param StepName the step name
	 * @return the step id
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		// Returns the id of the first entry in the parent's configData.childThreads whose
		// displayName matches StepName ignoring case, or 0 when none matches. Any exception is
		// printed and also gives 0, for example a null parentInfo, a missing configData (the list
		// fallback cannot be cast to BasicDBObject) or an entry without displayName. Example:
		// entries {displayName "Audit Field Work", id "41"} and {displayName "audit reporting", id
		// "42"} give 42 for "Audit Reporting".
		int id = 0;
		try {
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData")
					? parentInfo.get("configData")
					: new BasicDBList());

			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads")
					? parentConfigData.get("childThreads")
					: new BasicDBList());
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName").equalsIgnoreCase(StepName)) {
					// The id is stored as a string. A non-numeric value throws
					// NumberFormatException, which the catch turns into 0. Most callers pass the
					// result straight into an id filter; activeAuditClouser is the only one that
					// skips 0.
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

	/**
	 * Update parent.
	 *
	 * @param subPrecessName the sub precess name
	 * @param assignToAuditee the assign to auditee
	 * @param parentId the parent id
	 * @param parentInfo the parent info
	 * @param m_mongoMgr the m mongo mgr
	 */
	private void updateParent(String subPrecessName, BasicDBList assignToAuditee, int parentId,
			BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {

		// Makes the first element of assignToAuditee the assignee of the named step in two places
		// on the parent. It sets processStepsAssignedTo on the first processStepsAssignedToUsers
		// entry whose processSteps matches, and owner on the first childThreads entry whose
		// displayName matches, both ignoring case. Both calls in this class come after a size
		// check, so get(0) has an element.
		try {
			BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData")
					? parentInfo.get("recentData")
					: new BasicDBList());

			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData")
					? parentInfo.get("configData")
					: new BasicDBList());

			BasicDBList processStepsAssignedToUsers = (BasicDBList) (parentRecentData.keySet()
					.contains("processStepsAssignedToUsers") ? parentRecentData.get("processStepsAssignedToUsers")
					: new BasicDBList());
			for (int i = 0; i < processStepsAssignedToUsers.size(); i++) {
				BasicDBObject childObj = (BasicDBObject) processStepsAssignedToUsers.get(i);
				if (childObj.getString("processSteps").equalsIgnoreCase(subPrecessName)) {
					// The entry object is changed in place, so the list held by parentInfo changes
					// too; set stores the same object back.
					childObj.put("processStepsAssignedTo", assignToAuditee.get(0));
					processStepsAssignedToUsers.set(i, childObj);
					break;
				}
			}

			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads")
					? parentConfigData.get("childThreads")
					: new BasicDBList());
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName").equalsIgnoreCase(subPrecessName)) {
					childObj.put("owner", assignToAuditee.get(0));
					childThreads.set(j, childObj);
					break;
				}
			}

			// Both whole arrays are written back in one $set, even when no entry matched, in which
			// case they are rewritten unchanged.
			m_mongoMgr.update(new BasicDBObject("id", parentId),
					new BasicDBObject("$set",
							new BasicDBObject("recentData.processStepsAssignedToUsers", processStepsAssignedToUsers)
									.append("configData.childThreads", childThreads)),
					false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Gets the parent info.
	 *
	 * @param m_mongoMgr the m mongo mgr
	 * @param recentData the recent data
	 * @return the parent info
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();
		// With no parentId the lookup searches for a thread with id 0.
		int parentId = recentData.keySet().contains("parentId") ? recentData.getInt("parentId") : 0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		return parentInfo;
	}

	/**
	 * Update child status.
	 *
	 * @param event the event
	 * @param recentData the recent data
	 * @param m_mongoMgr the m mongo mgr
	 * @param parentInfo the parent info
	 * @param childProcess the child process
	 * @param threadId the thread id
	 * @param data the data
	 */
	private void updateChildStatus(ActionEvent event, BasicDBObject recentData, MongoDBManager m_mongoMgr,
			BasicDBObject parentInfo, BoxChildProcess childProcess, int threadId, BasicDBObject data) {
		try {
			// Each of the four lists defaults to an empty list when its key is absent, so the size
			// checks below see 0 instead of a missing value.
			BasicDBList assignToAuditee = (BasicDBList) (recentData.keySet().contains("assignToAuditee")
					? recentData.get("assignToAuditee")
					: new BasicDBList());
			BasicDBList investigationStatus = (recentData.keySet().contains("investigationStatus")
					? (BasicDBList) recentData.get("investigationStatus")
					: new BasicDBList());
			BasicDBList assignToAuditObserver = (BasicDBList) (recentData.keySet().contains("assignToAuditObserver")
					? recentData.get("assignToAuditObserver")
					: new BasicDBList());
			BasicDBList closureStatus = (BasicDBList) (recentData.keySet().contains("closureStatus")
					? recentData.get("closureStatus")
					: new BasicDBList());

			// The size check comes first so investigationStatus.get(0) is read only when an
			// auditee is assigned. The closure completion check further down reads get(0) without
			// such a guard, so an empty or missing closure list throws there and the catch ends the
			// method.
			if (assignToAuditee.size() > 0 && ((String) investigationStatus.get(0)).equalsIgnoreCase("Active")) {

				// An assigned auditee with investigation Active runs these steps in order. The
				// reporting step is activated, the toBeActivated threads become active with
				// assignedTo set, this thread's processNextStepUser points at the auditees, and
				// the parent's assignment records are updated. Last, the investigation assignment
				// alert is sent.
				int auditInvestId = getStepId(parentInfo, "Audit Reporting");

				m_mongoMgr.update(new BasicDBObject("id", auditInvestId),
						new BasicDBObject("$set", new BasicDBObject("active", true)), false, true, "thread");

				activeAuditInvestigation(recentData, m_mongoMgr, assignToAuditee);

				updateNextUserOfAuditScope(m_mongoMgr, threadId, assignToAuditee);

				// Unlike getParentInfo, this read has no default. A missing parentId throws, and
				// the catch skips the rest of the method.
				int parentId = recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId, parentInfo, assignToAuditee);
				updateParent("Audit Reporting", assignToAuditee, parentId, parentInfo, m_mongoMgr);

				auditInvestAssignmentNotification(event, recentData, data);
			}
			// The closure block mirrors the investigation one, for observers with closure Active,
			// and targets the close-out step. activeAuditClouser sets that step active again and
			// adds recentData.assignedTo. The toBeActivated threads get the observers as
			// processNextStepUser rather than as assignedTo.
			if (assignToAuditObserver.size() > 0 && ((String) closureStatus.get(0)).equalsIgnoreCase("Active")) {
				int auditClosureId = getStepId(parentInfo, "Audit Validation and Close Out");

				m_mongoMgr.update(new BasicDBObject("id", auditClosureId),
						new BasicDBObject("$set", new BasicDBObject("active", true)), false, true, "thread");

				activeAuditClouser(parentInfo, m_mongoMgr, assignToAuditObserver);

				updateNextUserOfAuditInvestigation(m_mongoMgr, recentData, assignToAuditObserver);

				int parentId = recentData.getInt("parentId");

				childProcess.updateAuditStaHolder(parentId, parentInfo, assignToAuditObserver);
				updateParent("Audit Validation and Close Out", assignToAuditObserver, parentId, parentInfo, m_mongoMgr);

				auditClosureAssignNotification(event, recentData, data);
			}

			// This block must stay before the closure block. If investigationStatus is empty it
			// is skipped, and the closure completion check below still runs.
			if (investigationStatus.size() > 0
					&& ((String) investigationStatus.get(0)).equalsIgnoreCase("Completed")) {
				// When investigation is Completed, the reporting step's stored document is loaded
				// and its recentData, with its id, is passed to childProcess.activeNextStep.
				int id = getStepId(parentInfo, "Audit Reporting");

				BasicDBObject investigationThread = m_mongoMgr.findOne(new BasicDBObject("id", id),
						new BasicDBObject(), "thread");
				BasicDBObject investigationRecentData = (BasicDBObject) investigationThread.get("recentData");
				// append changes only the loaded copy; this method itself writes nothing back for
				// subProcessStatus.
				investigationRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(investigationRecentData, m_mongoMgr, id);

			}

			// The close-out step gets the same completed handling when element 0 of closureStatus
			// is "Completed".
			if (((String) closureStatus.get(0)).equalsIgnoreCase("Completed")) {
				int id = getStepId(parentInfo, "Audit Validation and Close Out");

				BasicDBObject auditClosureThread = m_mongoMgr.findOne(new BasicDBObject("id", id), new BasicDBObject(),
						"thread");
				BasicDBObject auditClosureRecentData = (BasicDBObject) auditClosureThread.get("recentData");
				auditClosureRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(auditClosureRecentData, m_mongoMgr, id);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Audit closure assign notification.
	 *
	 * @param event2 the event2
	 * @param recentData the recent data
	 * @param threadInfo the thread info
	 */
	private void auditClosureAssignNotification(ActionEvent event2, BasicDBObject recentData,
			BasicDBObject threadInfo) {
		try {
			System.out.println("auditClosureAssignNotification -------------");
			// Each alert builds the same envelope. It holds the incoming recent data, the full
			// incoming event data as threadInfo, and the sender profile taken from the session
			// attribute userProfileInfo and re-serialized as a JSON string. A null session or
			// attribute throws, and the catch drops the alert.
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "AUDIT CLOSURE ASSIGNMENT");
			data.put("event", "update");

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			// The alert engine receives its input as the string form of a one-element list, under
			// the "src" parameter of a new ActionEvent rather than the caller's event.
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Audit invest assignment notification.
	 *
	 * @param event2 the event2
	 * @param recentData the recent data
	 * @param threadInfo the thread info
	 */
	private void auditInvestAssignmentNotification(ActionEvent event2, BasicDBObject recentData,
			BasicDBObject threadInfo) {
		try {
			System.out.println("auditInvestAssignmentNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			// Assignment alerts use event "update", while the completion alerts reuse the appKey
			// as the event.
			data.put("appKey", "AUDIT INVESTIGATION ASSIGNMENT");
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
	 * Audit invest complete notification.
	 *
	 * @param event2 the event2
	 * @param recentData the recent data
	 * @param threadInfo the thread info
	 * @param parentInfo the parent info
	 * @param m_mongoMgr the m mongo mgr
	 */
	public void auditInvestCompleteNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo,
			BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try {
			System.out.println("auditInvestCompleteNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			// Completion alerts also attach the whole "Audit Field Work" step document under
			// auditFieldWorkInfo, found through the parent's childThreads.
			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");

			BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id", auditFieldWorkId), "thread");
			System.out.println("auditFieldWorkInfo : " + auditFieldWorkInfo);

			data.put("auditFieldWorkInfo", auditFieldWorkInfo);

			data.put("appKey", "AUDIT INVESTIGATION COMPLETION");
			data.put("event", "AUDIT INVESTIGATION COMPLETION");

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
	 * Audit closure complete notification.
	 *
	 * @param event2 the event2
	 * @param recentData the recent data
	 * @param threadInfo the thread info
	 * @param parentInfo the parent info
	 * @param m_mongoMgr the m mongo mgr
	 */
	public void auditClosureCompleteNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo,
			BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try {
			System.out.println("auditClosureCompleteNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			// This is the same as the investigation completion alert; only appKey and event
			// differ.
			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");

			BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id", auditFieldWorkId), "thread");
			System.out.println("auditFieldWorkInfo : " + auditFieldWorkInfo);

			data.put("auditFieldWorkInfo", auditFieldWorkInfo);

			data.put("appKey", "AUDIT CLOSURE COMPLETION");
			data.put("event", "AUDIT CLOSURE COMPLETION");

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
	 * Update next user of audit investigation.
	 *
	 * @param m_mongoMgr the m mongo mgr
	 * @param recentData the recent data
	 * @param assignToAuditObserver the assign to audit observer
	 */
	private void updateNextUserOfAuditInvestigation(MongoDBManager m_mongoMgr, BasicDBObject recentData,
			BasicDBList assignToAuditObserver) {
		try {
			// "toBeActivated" holds a comma-separated list of thread ids, such as "12,15". Absent
			// gives an empty list, which skips the update.
			String toActivateThreadIds = recentData.keySet().contains("toBeActivated")
					? recentData.getString("toBeActivated")
					: "";
			// Parsing finishes before the single update. One bad id, such as " 15" with a leading
			// space, throws NumberFormatException, and no listed thread is touched.
			BasicDBList auditInvestigationIds = new BasicDBList();
			if (!toActivateThreadIds.equals("")) {
				for (String id : toActivateThreadIds.split(",")) {
					auditInvestigationIds.add(Integer.parseInt(id));
				}
			}
			if (auditInvestigationIds.size() > 0) {
				// Every listed thread becomes active and gets the observers as processNextStepUser
				// in one update matched with $in.
				m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", auditInvestigationIds)),
						new BasicDBObject("$set", new BasicDBObject("active", true)
								.append("recentData.processNextStepUser", assignToAuditObserver)),
						false, true, "thread");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Active audit clouser.
	 *
	 * @param parentInfo the parent info
	 * @param m_mongoMgr the m mongo mgr
	 * @param assignToAuditObserver the assign to audit observer
	 */
	private void activeAuditClouser(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBList assignToAuditObserver) {
		try {
			BasicDBObject parentConfig = (BasicDBObject) (parentInfo.keySet().contains("configData")
					? parentInfo.get("configData")
					: new BasicDBObject());
			BasicDBList childThreads = (BasicDBList) (parentConfig.keySet().contains("childThreads")
					? parentConfig.get("childThreads")
					: new BasicDBList());

			// Only the step id is used here. A result of 0 means the close-out step was not found,
			// and the update is then skipped instead of targeting id 0.
			int auditClouserId = getStepId(parentInfo, "Audit Validation and Close Out");

			if (auditClouserId != 0) {
				m_mongoMgr.update(new BasicDBObject("id", auditClouserId),
						new BasicDBObject("$set", new BasicDBObject("active", true)
								.append("recentData.assignedTo", assignToAuditObserver)),
						false, true, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Update next user of audit scope.
	 *
	 * @param m_mongoMgr the m mongo mgr
	 * @param threadId the thread id
	 * @param assignToAuditee the assign to auditee
	 */
	private void updateNextUserOfAuditScope(MongoDBManager m_mongoMgr, int threadId, BasicDBList assignToAuditee) {
		try {
			System.out.println("updateNextUserOfAuditScope---------" + threadId);
			// Writes the auditee list onto the current thread and replaces any earlier
			// processNextStepUser.
			m_mongoMgr.update(new BasicDBObject("id", threadId),
					new BasicDBObject("$set", new BasicDBObject("recentData.processNextStepUser", assignToAuditee)),
					false, true, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Active audit investigation.
	 *
	 * @param recentDataParent the recent data parent
	 * @param m_mongoMgr the m mongo mgr
	 * @param assignToAuditee the assign to auditee
	 */
	private void activeAuditInvestigation(BasicDBObject recentDataParent, MongoDBManager m_mongoMgr,
			BasicDBList assignToAuditee) {

		try {
			// Unlike updateNextUserOfAuditInvestigation, this also treats a toBeActivated key with
			// a null value as empty.
			String toActivateThreadIds = (String) ((recentDataParent.keySet().contains("toBeActivated")
					&& recentDataParent.get("toBeActivated") != null) ? recentDataParent.get("toBeActivated") : "");
			BasicDBList toActivateThread = new BasicDBList();
			if (!toActivateThreadIds.equals("")) {
				String[] threads = toActivateThreadIds.split(",");
				for (String id : threads) {
					toActivateThread.add(Integer.parseInt(id));
				}

				if (toActivateThread.size() > 0) {
					// The listed threads get active true and recentData.assignedTo set to the
					// auditees in one $in update. A non-numeric entry throws during parsing,
					// before this update, so nothing is written.
					m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", toActivateThread)),
							new BasicDBObject("$set", new BasicDBObject("active", true)
									.append("recentData.assignedTo", assignToAuditee)),
							false, true, "thread");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

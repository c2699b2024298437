/*
 * Turns audit workflow events into updates on "thread" documents in MongoDB and into alert or mail
 * requests. execute is the entry point: on thread creation it issues an external-audit ID, builds
 * the stakeholder list and sets the first phase. On replies it advances the phase, copies phase
 * and dates to each child thread and adds role holders as stakeholders. Every mode then switches
 * child threads on or off by auditStatus, may copy auditors into children and send an engagement
 * alert, and may add the first assignee as a stakeholder. The other helpers pick child threads by
 * their position in configData.childThreads, keep the phase grids, and hand payloads to
 * AlertManager or to an HTTP mail service.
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IHandler, so execute receives a mode constant that picks the branch. The class keeps
 * no per-instance state; its only other fields are the shared LOGGER and the static counter
 * phasevars.
 */
public class MolinaEAParentHandler implements IHandler {
	/**
	 * Logger for logging messages
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Does its work through side effects and returns nothing. The data fields it reads depend on
	 * mode, and the shared tail after the mode branch runs for every mode, including modes neither
	 * branch names.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		System.out.println("--------------Inside MolinaIAParentHandler Class---------------");

		// Starts as an empty object but is replaced by the event's recentData (newRecentData on
		// replies). The code appends to this object in memory, so later steps and alert payloads
		// see those additions.
		BasicDBObject availData = new BasicDBObject();

		int threadId = 0;
		String FS = File.separator;
		// Loads MongoConfig.properties from the web app's WEB-INF/classes folder through
		// CryptoHandler and parses the returned text as Properties.
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
						+ "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));

		BasicDBObject confData = new BasicDBObject();
		BasicDBObject oldData = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// These field reads sit outside the try block, so a missing or wrongly typed field here is
		// thrown out of execute rather than logged.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// On creation, configData is optional and falls back to an empty object; childThreads
			// then reads as null.
			confData = (BasicDBObject) ((data.keySet().contains("configData")) ? data.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("id");

			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			// On replies, the previous thread document arrives under "data", and the owner is
			// taken from it rather than from the top level.
			availData = (BasicDBObject) data.get("newRecentData");
			oldData = ((BasicDBObject) data.get("data"));
			oldAvailData = (BasicDBObject) (oldData.get("recentData"));
			BasicDBObject dataAvail = ((BasicDBObject) ((data.keySet().contains("data")) ? data.get("data")
					: new BasicDBObject()));
			confData = (BasicDBObject) (data.get("newConfigData"));
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
		// Any exception from here on is printed and logged, and the remaining steps are skipped.
		// Mongo updates that already ran are not rolled back.
		try {

			BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
			String auditPhase = "";
			int auditCompletionPercentage = 0;
			if (mode == IHandler.ON_THREAD_CREATED) {

				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBList capAdmin = new BasicDBList();
				capAdmin.add(ownerId);

				String audit_Id = "";
				// Draws the next value of the named counter, so each created audit gets its own
				// sequence number.
				int eaSequence = m_mongoMgr.getSequenceNextVal("externalAudit_id_seq");
				// zero-pad the sequence to three digits
				String eaSequenceForId = "";
				// Pads to three digits: 7 becomes "007", 42 becomes "042" and 123 stays "123".
				// Zero or a negative value takes the last branch unpadded, so 0 gives "0".
				if (eaSequence > 0 && eaSequence < 10) {
					eaSequenceForId = "00" + eaSequence;
				} else if (eaSequence > 9 && eaSequence < 100) {
					eaSequenceForId = "0" + eaSequence;
				} else {
					eaSequenceForId = eaSequence + "";
				}
				// Yields "<current year>-EA-007" for sequence 7. The year comes from the default
				// Calendar at creation time, not from any audit date.
				audit_Id = Calendar.getInstance().get(Calendar.YEAR) + "-" + "EA" + "-" + eaSequenceForId;
				// Stored in the in-memory recentData too, so the engagement alert sent later in
				// this call carries the new ID.
				availData.append("audit_Id", audit_Id);
				System.out.println("erxternal audit ID:" + audit_Id);

				/////////////////// Assignment of permission for all users/////////////////////
				BasicDBList allassignedUser = new BasicDBList();
				// The stakeholders are, in order, the owner, every issueCorrectionAssignedToUsers
				// entry and then the first externalAuditAdministrator. Duplicates are not removed,
				// so an owner who is also assigned appears twice.
				allassignedUser.add(ownerId);
				BasicDBList issueCorrectionAssignedToUsers = availData.keySet()
						.contains("issueCorrectionAssignedToUsers")
								? ((BasicDBList) availData.get("issueCorrectionAssignedToUsers"))
								: new BasicDBList();
				if (issueCorrectionAssignedToUsers.size() > 0) {
					for (int i = 0; i < issueCorrectionAssignedToUsers.size(); i++) {
						allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
					}
				}
				// Only index 0 of the administrator list is added, even when it holds several
				// users.
				BasicDBList complianceAuditor = availData.keySet().contains("externalAuditAdministrator")
						? ((BasicDBList) availData.get("externalAuditAdministrator"))
						: new BasicDBList();
				if (complianceAuditor.size() > 0) {
					allassignedUser.add(complianceAuditor.get(0));
				}
				/////////////////////// for update phase and completetion value//////////////
				auditPhase = "Audit Engagement";
				auditCompletionPercentage = 10;

				// The dotted $set paths change only these recentData fields and leave the rest of
				// the stored recentData untouched.
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.audit_Id", audit_Id)
						.append("recentData.stakeHolders", allassignedUser)
						.append("recentData.capAdmin", capAdmin)
						.append("recentData.auditPhase", auditPhase)
						.append("recentData.auditCompletionPercentage", auditCompletionPercentage));

				// Matches the parent by its numeric id. capAdmin holds only the owner.
				m_mongoMgr.update(cond, set, false, false, "thread");
			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {

				// A reply with the scoping box checked moves the parent to the second phase at
				// 20%. If the key is missing, getString gives null, and the equals call throws
				// into the outer catch.
				if (availData.getString("scopingCheckBox").equals("checked")) {

					BasicDBObject cond1 = new BasicDBObject("id", threadId);
					auditPhase = "Initial Documents Request";
					auditCompletionPercentage = 20;

					BasicDBObject set1 = new BasicDBObject("$set",
							new BasicDBObject("recentData.auditPhase", auditPhase).append(
									"recentData.auditCompletionPercentage", auditCompletionPercentage));
					System.out.println("set value 1:" + set1);
					m_mongoMgr.update(cond1, set1, false, false, "thread");
				}

				// Each child id is stored as a string and parsed to int for the match. These
				// values go into top-level fields of the child, not into recentData, and the
				// completion percentage is copied as a string.
				for (int i = 0; i < childThreads.size(); i++) {
					String Id = ((BasicDBObject) childThreads.get(i)).getString("id");
					BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(Id));
					System.out.println("auditPhase-------->" + availData.getString("auditPhase"));
					BasicDBObject cond_update = new BasicDBObject("$set",
							new BasicDBObject("auditPhase", availData.getString("auditPhase"))
									.append("auditStartDate", availData.getString("auditStartDate"))
									.append("dueDate", availData.getString("dueDate"))
									.append("auditCompletionPercentage",
											availData.getString("auditCompletionPercentage")));
					m_mongoMgr.update(cond, cond_update, false, true, "thread");
				}

				// appendInStakeHolder looks only at the first entry of each role list. The three
				// lists must be present, because a missing one throws on size().
				BasicDBList complianceManager = (BasicDBList) availData.get("complianceManager");
				if (complianceManager.size() > 0) {
					appendInStakeHolder(complianceManager, availData, m_mongoMgr, threadId);
				}
				BasicDBList AuditDirector = (BasicDBList) availData.get("auditDirector");
				if (AuditDirector.size() > 0) {
					appendInStakeHolder(AuditDirector, availData, m_mongoMgr, threadId);
				}
				BasicDBList complianceAuditor = (BasicDBList) availData.get("complianceAuditor");
				if (complianceAuditor.size() > 0) {
					appendInStakeHolder(complianceAuditor, availData, m_mongoMgr, threadId);
				}

			}
			// Runs in every mode, after the mode-specific writes, so child activation always
			// follows the latest auditStatus.
			changeThreadStatusforAuditStatus(availData, threadId, confData, m_mongoMgr);
			String auditActiveInfo = availData.keySet().contains("isActiveProcessScope")
					? availData.getString("isActiveProcessScope")
					: "";
			// Child auditors are refreshed and the assignment alert is sent only when the value is
			// exactly "Yes". A missing key becomes "" and skips both.
			if (auditActiveInfo.equals("Yes")) {
				updateAuditorInChilds(m_mongoMgr, availData, confData, threadId);
				auditEngagementAssignmentNotification(event, availData, data);
			}

			// Only the first assignee is considered, and only while the audit is "Open". The list
			// must be present in every mode.
			BasicDBList Owner = (BasicDBList) availData.get("issueCorrectionAssignedToUsers");
			BasicDBList ownerList = new BasicDBList();
			if (Owner.size() > 0) {
				ownerList.add(Owner.get(0));

				if (availData.getString("auditStatus").equals("Open"))
					appendInStakeHolder(ownerList, availData, m_mongoMgr, threadId);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}

	}

	/**
	 * Does something only when plannedAuditId is present. It marks that planned thread as
	 * converted and inactive, then reloads this parent so the alert gets the stored recentData
	 * rather than the incoming copy.
	 */
	private void updatePlanedAuditThread(MongoDBManager m_mongoMgr, BasicDBObject availData,
			BasicDBObject oldAvailData, ActionEvent event, BasicDBObject data, int threadId) {
		if (availData.get("plannedAuditId") != null) {
			int plannedAuditId = availData.getInt("plannedAuditId");
			BasicDBObject cond = new BasicDBObject("id", plannedAuditId);

			BasicDBObject set = new BasicDBObject("$set",
					new BasicDBObject("recentData.convertedAudit", "Yes").append("active", false));
			m_mongoMgr.update(cond, set, false, true, "thread");

			BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", threadId), "thread");
			BasicDBObject parentUpdateRecentData = (BasicDBObject) ((parentInfo.keySet().contains("recentData"))
					? parentInfo.get("recentData")
					: new BasicDBList());

			auditCreatedFromAWPNotification(event, availData, oldAvailData, data, parentUpdateRecentData);
		}
	}

	/**
	 * Sends the "Audit Parent Action" alert with the flag toCreateAuditFromAWP. The sender profile
	 * is the JSON text of the session attribute userProfileInfo. The payload is wrapped in a
	 * one-element list and passed as the src string of a fresh ActionEvent. Exceptions are
	 * printed, not rethrown.
	 */
	@SuppressWarnings("unused")
	private void auditCreatedFromAWPNotification(ActionEvent event2, BasicDBObject availData,
			BasicDBObject oldAvailData, BasicDBObject threadInfo, BasicDBObject parentUpdateRecentData) {
		try {
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("oldRecentData", oldAvailData)
					.append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString())
					.append("toCreateAuditFromAWP", true).append("parentUpdateRecentData", parentUpdateRecentData);
			data.put("appKey", "Audit Parent Action");
			data.put("event", "create/update");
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

	// to change the status of threads to inprogess /not-started based on auditstatus
	private void changeThreadStatusforAuditStatus(BasicDBObject availData, int threadId, BasicDBObject confData,
			MongoDBManager m_mongoMgr) {

		// "Open" activates every child and marks it In-Progress. "Postponed" and "Cancelled"
		// deactivate every child and mark it Not-Started. Any other status changes nothing.
		String auditStatus = availData.getString("auditStatus");
		if (auditStatus.equals("Open")) {
			BasicDBList childThreads = confData.get("childThreads") != null ? (BasicDBList) confData.get("childThreads")
					: new BasicDBList();
			for (int i = 0; i < childThreads.size(); i++) {
				BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(i);
				// Changes the map object held in confData itself, so callers that reuse confData
				// later in the same call see the new class value.
				childThreadsObj.put("class", "In-Progress");
				childThreads.put(i, childThreadsObj);

				int id = Integer.parseInt(childThreadsObj.getString("id"));
				BasicDBObject cond = new BasicDBObject("id", id);
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active", true));
				m_mongoMgr.update(cond, set, false, true, "thread");
			}
			// On "Open", the parent's configData.childThreads is rewritten only when acceptedByCM
			// is "Approve" or "Approve with Revisions". Otherwise the children's active flags
			// change but their stored class labels stay as before.
			if (availData.get("acceptedByCM").equals("Approve")
					|| availData.get("acceptedByCM").equals("Approve with Revisions")) {
				BasicDBObject cond1 = new BasicDBObject("id", threadId);
				BasicDBObject update = new BasicDBObject("$set",
						new BasicDBObject("configData.childThreads", childThreads));
				m_mongoMgr.update(cond1, update, false, true, "thread");
			}

		} else if (auditStatus.equals("Postponed") || auditStatus.equals("Cancelled")) {
			BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
			for (int i = 0; i < childThreads.size(); i++) {
				BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(i);
				childThreadsObj.put("class", "Not-Started");
				childThreads.put(i, childThreadsObj);

				int id = Integer.parseInt(childThreadsObj.getString("id"));
				BasicDBObject cond = new BasicDBObject("id", id);
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active", false));
				m_mongoMgr.update(cond, set, false, true, "thread");
			}
			// Postponed or cancelled audits always write the Not-Started labels back to the
			// parent.
			BasicDBObject cond1 = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads));
			m_mongoMgr.update(cond1, update, false, true, "thread");
		}

	}

//	Engagement Overview Assign To Auditor to Externalaudit-child
	private void updateEngagmentAuditor(BasicDBObject availData, BasicDBObject confData, MongoDBManager m_mongoMgr) {
		// Assumes childThreads[0] is the engagement child. The first auditor, the first functional
		// owner and their _DataSet entries are copied as one-element lists, so each name stays
		// paired with its data-set entry.
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		String engegmentId = ((BasicDBObject) childThreads.get(0)).getString("id");
		BasicDBList complianceAuditor = (BasicDBList) availData.get("complianceAuditor");
		BasicDBList complianceAuditor_DataSet = (BasicDBList) availData.get("complianceAuditor_DataSet");
		BasicDBList Auditor = new BasicDBList();
		Auditor.add(complianceAuditor.get(0));
		BasicDBList Auditor_DataSet = new BasicDBList();
		Auditor_DataSet.add(complianceAuditor_DataSet.get(0));

		BasicDBList functionalOwner = (BasicDBList) availData.get("functionalOwner");
		BasicDBList functionalOwner_DataSet = (BasicDBList) availData.get("functionalOwner_DataSet");
		BasicDBList Owner = new BasicDBList();
		Owner.add(functionalOwner.get(0));
		BasicDBList Owner_DataSet = new BasicDBList();
		Owner_DataSet.add(functionalOwner_DataSet.get(0));

		BasicDBList FODesignee = (BasicDBList) availData.get("FODesignee");
		BasicDBList FODesigneeOwner = new BasicDBList();
		BasicDBList FODesigneeOwner_DataSet = new BasicDBList();

		// The designee is optional. With none, empty lists are written, which clears any designee
		// already stored on the child.
		if (FODesignee.size() > 0) {
			BasicDBList FODesignee_DataSet = (BasicDBList) availData.get("FODesignee_DataSet");
			FODesigneeOwner.add(FODesignee.get(0));
			FODesigneeOwner_DataSet.add(FODesignee_DataSet.get(0));
		}
		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(engegmentId));
		BasicDBObject set = new BasicDBObject("$set",
				new BasicDBObject("recentData.issueCorrectionAssignedToUsers", Auditor)
						.append("recentData.issueCorrectionAssignedToUsers_DataSet", Auditor_DataSet)
						.append("recentData.notifytoDeptOwner", Owner)
						.append("recentData.notifytoDeptOwner_DataSet", Owner_DataSet)
						.append("recentData.FODesignee", FODesigneeOwner)
						.append("recentData.FODesignee_DataSet", FODesigneeOwner_DataSet)
						.append("recentData.auditStartDate", availData.getString("auditStartDate")));

		m_mongoMgr.update(cond, set, false, true, "thread");

	}

	/**
	 * Adds only ownerList[0], and only when it is absent from availData's stakeHolders. The check
	 * reads that in-memory list, so the stored array is not re-read between calls.
	 */
	@SuppressWarnings("unused")
	private void appendInStakeHolder(BasicDBList ownerList, BasicDBObject availData, MongoDBManager m_mongoMgr,
			int threadId) {
		boolean flag = true;
		String owner = (String) ownerList.get(0);
		BasicDBList stackHolders = (BasicDBList) availData.get("stakeHolders");
		for (int i = 0; i < stackHolders.size(); i++) {
			if (owner.equals(stackHolders.get(i))) {
				flag = false;
			}
		}

		if (flag) {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			// $push appends one entry to the stored stakeholders array of the thread with that id.
			BasicDBObject update = new BasicDBObject("$push", new BasicDBObject("recentData.stakeHolders", owner));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}

	}

// Docs Requested to Externalaudit-child
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr) {

		// Writes the document request details to childThreads[1]. Each universe field takes the
		// first element of its list, or "" when the list is empty.
		BasicDBObject toUpdate = new BasicDBObject();

		BasicDBList docsRequested = (BasicDBList) availData.get("DataRequestGrid");
		String universeCategory = (String) ((((BasicDBList) availData.get("universeCategory")).size() > 0)
				? ((BasicDBList) availData.get("universeCategory")).get(0)
				: "");
		String universeType = (String) ((((BasicDBList) availData.get("universeType")).size() > 0)
				? ((BasicDBList) availData.get("universeType")).get(0)
				: "");
		String Universe_Year = (String) ((((BasicDBList) availData.get("universeYear")).size() > 0)
				? ((BasicDBList) availData.get("universeYear")).get(0)
				: "");
		// A year of "2023" is stored as the int 2023. An empty list gives "" and stores 0.
		int universeYear = 0;
		if (!Universe_Year.isEmpty()) {
			universeYear = Integer.parseInt(Universe_Year);
		}
		if (availData.get("universeYear") != null) {
			toUpdate.append("recentData.universeYear", universeYear);
		} else {
			toUpdate.append("recentData.universeYear", null);
		}

		String universeDescription = availData.getString("universeDescription");
		BasicDBList docNames = new BasicDBList();
		// Only rows whose activateWithdraw is "No" are requested. Rows {A, "No"} and {B, "Yes"}
		// give ["A"].
		if (docsRequested.size() > 0) {
			for (int i = 0; i < docsRequested.size(); i++) {
				if (((BasicDBObject) docsRequested.get(i)).getString("activateWithdraw").equals("No")) {
					docNames.add(((BasicDBObject) docsRequested.get(i)).getString("documentName"));
				}
			}
		}

		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		String docsReqThreadId = ((BasicDBObject) childThreads.get(1)).getString("id");
		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));

		toUpdate.append("recentData.requestedDocumentInfo", docNames)
				.append("recentData.universeCategory", universeCategory).append("recentData.universeType", universeType)
				.append("recentData.universeDescription", universeDescription);

		BasicDBObject update = new BasicDBObject("$set", toUpdate);

		m_mongoMgr.update(cond, update, false, true, "thread");

	}

	/**
	 * Writes the sampling settings to childThreads[2], so confData must list at least three
	 * children in that order.
	 */
	public void updateSampleCases(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data,
			MongoDBManager m_mongoMgr) {

		String samplingType = (availData.getString("samplingType") != null ? availData.getString("samplingType") : "");
		// A missing sampleSize is stored as a recordLimit of 0. The two strings default to "".
		int sampleSize = (availData.get("sampleSize") == null ? 0 : availData.getInt("sampleSize"));
		String scrubbingType = (availData.getString("scrubbingType") != null ? availData.getString("scrubbingType") : "");

		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		String sampleCasesThreadId = ((BasicDBObject) childThreads.get(2)).getString("id");

		// A non-empty scrubbing type is also set as modeSelection on childThreads[1] before the
		// sample-cases child is updated.
		if (scrubbingType != null && !scrubbingType.isEmpty()) {
			String IntialDocsThreadId = ((BasicDBObject) childThreads.get(1)).getString("id");
			BasicDBObject cond0 = new BasicDBObject("id", Integer.parseInt(IntialDocsThreadId));
			BasicDBObject update0 = new BasicDBObject("$set",
					new BasicDBObject("recentData.modeSelection", scrubbingType));
			m_mongoMgr.update(cond0, update0, false, true, "thread");
		}

		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(sampleCasesThreadId));
		BasicDBObject update = new BasicDBObject("$set",
				new BasicDBObject("recentData.recordLimit", sampleSize)
						.append("recentData.samplingType", samplingType)
						.append("recentData.scrubbingType", scrubbingType));

		m_mongoMgr.update(cond, update, false, true, "thread");

	}

	// Assign To Auditor to Externalaudit-child
	private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData,
			int threadId) {
		// Copies the current assignee list into recentData.auditor on every child in one update.
		// Exceptions are printed and not rethrown.
		try {
			BasicDBList auditorInfo = (BasicDBList) (recentData.get("issueCorrectionAssignedToUsers") != null
					? recentData.get("issueCorrectionAssignedToUsers")
					: new BasicDBList());
			BasicDBList childInfo = (BasicDBList) (confData.get("childThreads") != null ? confData.get("childThreads")
					: new BasicDBList());
			BasicDBList childIds = new BasicDBList();
			// Child ids are stored as strings and parsed to int, so the $in list matches the
			// numeric id field.
			if (childInfo.size() > 0) {
				for (Object child : childInfo) {
					BasicDBObject childObj = (BasicDBObject) child;
					childIds.add(Integer.parseInt(childObj.getString("id")));
				}
			}
			// With no children the $in list is empty and no thread is matched.
			BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", childIds));
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.auditor", auditorInfo));
			m_mongoMgr.update(cond, update, false, true, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the eight phase rows, numbered "1" to "8", with empty dates and phaseCompleted set to
	 * "No".
	 */
	@SuppressWarnings("unchecked")
	private void CreatingAuditInfoGrid(int threadId, MongoDBManager m_mongoMgr) throws JSONException {

		BasicDBObject InfoFieldGridData = new BasicDBObject();
		BasicDBList AuditInfoGridList = new BasicDBList();
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "1").append("auditPhaseName", "Notifications")
				.append("phaseStartDate", "").append("phaseEndDate", "").append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "2")
				.append("auditPhaseName", "Audit Engagement").append("phaseStartDate", "").append("phaseEndDate", "")
				.append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "3").append("auditPhaseName", "Initial Docs")
				.append("phaseStartDate", "").append("phaseEndDate", "").append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);

		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "4")
				.append("auditPhaseName", "FW Sample Selection").append("phaseStartDate", "").append("phaseEndDate", "")
				.append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);

		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "5")
				.append("auditPhaseName", "FW Sample Docs").append("phaseStartDate", "").append("phaseEndDate", "")
				.append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "6")
				.append("auditPhaseName", "FW Sample Testing").append("phaseStartDate", "").append("phaseEndDate", "")
				.append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);

		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "7").append("auditPhaseName", "PAR")
				.append("phaseStartDate", "").append("phaseEndDate", "").append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);

		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "8").append("auditPhaseName", "FAR")
				.append("phaseStartDate", "").append("phaseEndDate", "").append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);

		// $set replaces the whole InfoFieldGrid, dropping any dates or completion flags already
		// recorded.
		BasicDBObject updatePhaseGridset = new BasicDBObject("$set",
				new BasicDBObject("recentData.InfoFieldGrid", AuditInfoGridList));
		BasicDBObject cond = new BasicDBObject("id", threadId);
		m_mongoMgr.update(cond, updatePhaseGridset, false, false, "thread");
	}

	/**
	 * Rewrites every grid row whose auditPhaseName equals auditTempName, using the caller's
	 * values, including the slNo given.
	 */
	private void updateAuditInfoGrid(String slno, String auditTempName, String start_date, String complete_date,
			BasicDBObject auditParentData, String completed, int threadId, MongoDBManager m_mongoMgr)
			throws JSONException {
		BasicDBList InfoFieldGrid = auditParentData.get("InfoFieldGrid") != null
				? (BasicDBList) auditParentData.get("InfoFieldGrid")
				: new BasicDBList();
		BasicDBObject InfoFieldGridData = new BasicDBObject();
		if (InfoFieldGrid.size() > 0) {
			for (int i = 0; i < InfoFieldGrid.size(); i++) {
				if (((BasicDBObject) InfoFieldGrid.get(i)).getString("auditPhaseName").equals(auditTempName)) {
					InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", slno)
							.append("auditPhaseName", auditTempName).append("phaseStartDate", start_date)
							.append("phaseEndDate", complete_date).append("phaseCompleted", completed));
					BasicDBObject updatePhaseGridset = new BasicDBObject("$set",
							new BasicDBObject("recentData.InfoFieldGrid." + i, InfoFieldGridData));
					BasicDBObject cond = new BasicDBObject("id", threadId);
					m_mongoMgr.update(cond, updatePhaseGridset, false, false, "thread");
				}
			}
		}
	}

	/**
	 * Static, so one count is shared by every handler instance. updatePhasechangeGrid adds one on
	 * each call.
	 */
	static int phasevars = 0;

// Parent thread
	private void updatePhasechangeGrid(String auditPhase, int auditCompletionPercentage, int threadId,
			MongoDBManager m_mongoMgr, String auditStatus, ActionEvent event2, BasicDBObject auditParentData)
			throws JSONException {
		// Appends one history entry to the parent's phaseChangeGrid, then sets its current phase,
		// percentage and status to the values in that entry.
		phasevars++;
		int gridLen = 0;

		BasicDBObject phaseChangeData = new BasicDBObject();
		BasicDBObject cond = new BasicDBObject("id", threadId);
		BasicDBList PhaseGrid = auditParentData.get("phaseChangeGrid") != null
				? (BasicDBList) auditParentData.get("phaseChangeGrid")
				: new BasicDBList();
		// The new slNo and currentFlag are the entry count plus one: three recorded entries give
		// 4, and an empty grid gives 1.
		gridLen = (PhaseGrid.size() > 0) ? PhaseGrid.size() + 1 : 1;
		if (PhaseGrid.size() > 0) {

			String[] capturedPhases = new String[PhaseGrid.size()];
			int[] auditPercent = new int[PhaseGrid.size()];
			for (int i = 0; i < PhaseGrid.size(); i++) {

				BasicDBObject phaseObj = (BasicDBObject) PhaseGrid.get(i);
				capturedPhases[i] = ((String) phaseObj.get("auditPhases")).trim();
				// Each stored entry must have a string auditPhases and an int auditPercent;
				// otherwise a cast throws out of the method.
				auditPercent[i] = (int) phaseObj.get("auditPercent");

			}
			// A phase already in the grid is replaced by the last recorded phase. With phases [A,
			// B], a call with A records B, and a phase not in the grid is kept.
			for (String element : capturedPhases) {
				if (element.equals(auditPhase)) {
					if (element != null) {
						auditPhase = capturedPhases[capturedPhases.length - 1];
					}
					break;
				}
			}

			// The same substitution applies to the percentage, except when it equals 0. With [10,
			// 20], a call with 10 records 20, and a call with 0 stays 0.
			for (int element : auditPercent) {
				if (element == auditCompletionPercentage) {
					if (element != 0) {
						auditCompletionPercentage = auditPercent[auditPercent.length - 1];
					}
					break;
				}
			}

		}

		HttpSession session = event2.getSession(false);
		// The creator id is idStr from the JSON profile stored in the session attribute
		// userProfileInfo.
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		String userID = senderProfile.getString("idStr");
		// createdOn is formatted month-day with a two-digit year, using the server's default time
		// zone.
		DateFormat df = new SimpleDateFormat("MM-dd-yy");
		Date dateobj = new Date();

		// slNo auto-increments: one greater than the latest entry, starting at 1
		phaseChangeData = new BasicDBObject(new BasicDBObject("", "").append("slNo", gridLen)
				.append("bundleNo", "8003").append("auditPercent", auditCompletionPercentage)
				.append("eventName", auditPhase).append("eventOutput", "").append("createdOn", df.format(dateobj))
				.append("createdBy", userID).append("currentFlag", gridLen)
				.append("auditPhases", auditPhase).append("auditStats", auditStatus).append("eventOrder",
						(int) Math.ceil(auditCompletionPercentage / 10.0))
		);
		// eventOrder in the pushed entry is ceil(percent / 10): 20 gives 2 and 25 gives 3.
		BasicDBObject updatePhaseGridset = new BasicDBObject("$push",
				new BasicDBObject("recentData.phaseChangeGrid", phaseChangeData));
		m_mongoMgr.update(cond, updatePhaseGridset, false, false, "thread");
		BasicDBObject conds = new BasicDBObject("id", threadId);
		// The parent's current phase, percentage and status are set from the possibly substituted
		// values, so they match the entry just pushed.
		BasicDBObject set = new BasicDBObject("$set",
				new BasicDBObject("recentData.auditPhase", auditPhase)
						.append("recentData.auditCompletionPercentage", auditCompletionPercentage)
						.append("recentData.auditStatus", auditStatus));
		m_mongoMgr.update(conds, set, false, false, "thread");

	}

// Engagement Overview send Notification to User
	private void auditEngagementAssignmentNotification(ActionEvent event2, BasicDBObject availData,
			BasicDBObject threadInfo) {
		// Sends the "AUDIT ENGAGEMENT ASSIGNMENT" alert with the recentData, the raw event data
		// and the sender's profile. Failures are printed so that execute continues.
		try {
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "AUDIT ENGAGEMENT ASSIGNMENT");
			data.put("event", "create/update");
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
	 * Sends the "AUDIT" insert alert. It needs no session, so it can run without a logged-in
	 * sender.
	 */
	public void sendAuditCreatedNotification(BasicDBObject recentData, int threadId, BasicDBObject threadInfo) {
		try {
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadId", threadId).append(
					"threadInfo", threadInfo);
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

	/**
	 * Posts one mail request to the configured mail service. Errors are printed and never reach
	 * the caller.
	 */
	public void sendEmailNotification(BasicDBObject recentData) {
		try {

			String FS = File.separator;
			String configFile = CryptoHandler
					.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
							+ "MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			String USER_AGENT = "Mozilla/5.0";
			String url = props.getProperty("MailserviceProtocol") + "://" + props.getProperty("MailserviceHost") + ":"
					+ props.getProperty("MailservicePort") + "/" + props.getProperty("MailService") + "/";

			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			// add request header
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			BasicDBObject src = new BasicDBObject();
			src.put("appKey", "MAIL_SERVICE_APP_KEY");
			src.put("event", "mailService");
			// to, cc and bcc default to empty lists, and from, sub and content default to "".
			// "subject" maps to sub and "message" maps to content.
			src.put("to", ((recentData.keySet().contains("to")) ? recentData.get("to")
					: new BasicDBList()));
			src.put("cc", ((recentData.keySet().contains("cc")) ? recentData.get("cc")
					: new BasicDBList()));
			src.put("bcc", ((recentData.keySet().contains("bcc")) ? recentData.get("bcc")
					: new BasicDBList()));
			src.put("from", ((recentData.keySet().contains("from")) ? (recentData.get("from")) : ""));
			src.put("sub", ((recentData.keySet().contains("subject")) ? (recentData.get("subject")) : ""));
			src.put("content", ((recentData.keySet().contains("message")) ? (recentData.get("message")) : ""));

			// Sends the body as one form field named details that holds the URL-encoded JSON text
			// of the payload.
			String urlParameters = "details=" + URLEncoder.encode(src.toString(), "UTF-8");

			// Send post request
			con.setDoOutput(true);
			try {
				try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
					wr.writeBytes(urlParameters);
					wr.flush();
				}

				// Reads the whole response to complete the exchange. The text is then dropped, so
				// the caller learns nothing about whether the mail was sent.
				try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
					String inputLine;
					StringBuffer response = new StringBuffer();
					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
				}
			} finally {
				// Runs even when writing or reading fails, so the connection is released before
				// the exception reaches the outer catch.
				con.disconnect();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

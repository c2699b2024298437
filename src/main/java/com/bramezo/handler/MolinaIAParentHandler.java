/*
 * Keeps an audit's parent thread in the "thread" collection and its child task threads in step,
 * both when the parent is created and when someone replies to it. execute picks the incoming
 * recentData and configData according to the mode and builds the acting user's display name from
 * the session. On creation it then assigns an audit id and name, seeds the eight-row
 * InfoFieldGrid, records the first phase and the stakeholders, and pushes settings to the
 * children. On a reply it copies audit fields to every child, appends history rows for dates,
 * sample size and phase, and moves task threads to a new officer or owner when one changes.
 * Children are addressed by their position in configData.childThreads, and alerts go out through
 * AlertManager.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields. Every method works from its arguments and writes through the
 * MongoDBManager singleton, so one instance can serve any number of execute calls.
 */
public class MolinaIAParentHandler implements IHandler {
	/**
	 * Shared logger. It is written to only when execute's outer catch swallows an exception.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * mode selects the input shape and the path. Only ON_THREAD_CREATED and the two reply modes
	 * write anything. Any other mode stops after the user lookup inside the try block.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("--------------Inside MolinaIAParentHandler Class---------------");
		// These defaults stay empty for whatever the mode does not fill. On creation oldData and
		// oldAvailData remain empty documents, so later code that reads old values finds none.
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		String configFile = CryptoHandler.getDecryptedFileContent(
				AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));

		BasicDBObject confData = new BasicDBObject();
		BasicDBObject oldData = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;

		Calendar calendar = Calendar.getInstance();
		Date now = new Date();
		// Formatted once here, using the default time zone and a numeric offset. The result is
		// passed as auditStatusDate to every updatePhasechangeGrid call in this run, so all phase
		// rows from one call carry the same status date.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");

		System.out.println(simpleDateFormat.format(now));
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// On creation, data is the new thread document itself: recentData, an optional configData
		// (an empty document when absent), id, bundleId and ownerId. The child writes at the end
		// of this path read configData's childThreads by position, so creation expects configData
		// to list the children.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData"): new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			// Reply modes: data holds newRecentData, newConfigData, threadId and the previous
			// thread under "data". The previous thread's recentData becomes oldAvailData for the
			// change checks, and ownerId comes from the previous thread rather than from the new
			// payload.
			availData = (BasicDBObject) data.get("newRecentData");
			oldData = (BasicDBObject) data.get("data");
			oldAvailData = (BasicDBObject) oldData.get("recentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data"): new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}

		// Everything from here runs under one catch. The first exception is logged and swallowed;
		// writes already made stay in place and every later step is skipped.
		try {
			// Ordered list of child entries, each with a string "id". Later steps read fixed
			// positions 0 to 4 directly, so the order of the entries matters as much as their
			// content.
			BasicDBList childThreads = (BasicDBList) confData.get("childThreads");

			String auditPhase = "";
			int auditCompletionPercentage = 0;

			// The user lookup needs a live session holding userProfileInfo as JSON with an idStr.
			// It also needs a thread matching the fixed bundleId whose recentData.userID equals
			// that idStr. userName is userFullName, a space, then jobTitle in parentheses, and it
			// is stamped on every history row this call writes.
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			String ID = senderProfile.getString("idStr");
			BasicDBObject cond0 = new BasicDBObject("bundleId", 7100).append("recentData.userID", ID);
			BasicDBObject orgData = MongoDBManager.getInstance().findOne(cond0, "thread");
			BasicDBObject OrgRecentData = (BasicDBObject) orgData.get("recentData");
			String userName = OrgRecentData.getString("userFullName") + " " + "(" + OrgRecentData.getString("jobTitle") + ")";
		

			if (mode == IHandler.ON_THREAD_CREATED) {

				// Filters by the new thread's id. The same filter serves the read-back of the
				// stored thread and the final $set on the parent.
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBList capAdmin = new BasicDBList();
				capAdmin.add(ownerId);
				BasicDBList auditRationale = (BasicDBList) availData.get("auditRationale");

				String audit_Id = "";
				String audit_name = "";
				// The first auditRationale entry picks both the id prefix and the sequence
				// counter; each of the three known values has its own counter. For example,
				// "Internal Validation" with a next counter value of 12 gives "AUDIT-IVA-12". Any
				// other value leaves audit_Id empty, and an empty or missing list throws into the
				// outer catch.
				String auditType = (String) auditRationale.get(0);
				if (auditType.equals("New Audit")) {
					audit_Id = "AUDIT-NEW-" + m_mongoMgr.getSequenceNextVal("audit_id_seq");

				} else if (auditType.equals("Internal Validation")) {

					audit_Id = "AUDIT-IVA-" + m_mongoMgr.getSequenceNextVal("val_audit_id_seq");

				} else if (auditType.equals("Regulatory Validation")) {
					audit_Id = "AUDIT-RVA-" + m_mongoMgr.getSequenceNextVal("reg_audit_id_seq");
				} 
				// audit_Id and audit_name are also appended to availData in memory, so the alerts
				// sent later in this call carry them.
				availData.append("audit_Id", audit_Id);
				
				// The name is three groups joined by "-", and entries inside a group are
				// concatenated with no separator. For example, stateOrDept [CA, TX], LOBorDepts
				// [Ops] and scopeComponent [Claims] give "CATX-Ops-Claims". All three lists must
				// be present in availData.
				BasicDBList State = (BasicDBList) availData.get("stateOrDept");
				for (int i = 0; i < State.size(); i++) {
					audit_name += (String) State.get(i)	+ "";
				}
				audit_name += "-";

				BasicDBList LOBorDepts = (BasicDBList) availData.get("LOBorDepts");
				for (int i = 0; i < LOBorDepts.size(); i++) {
					audit_name += (String) LOBorDepts.get(i) + "";
				}
				audit_name += "-";
				BasicDBList scopeComponent = (BasicDBList) availData.get("scopeComponent");
				for (int i = 0; i < scopeComponent.size(); i++) {
					audit_name += (String) scopeComponent.get(i) + "";
				}
				
				// Writes the default eight-row grid to the stored thread. updateAuditInfoGrid
				// below looks rows up in the stored thread's InfoFieldGrid, read back after
				// this write.
				CreatingAuditInfoGrid(threadId, m_mongoMgr);

				availData.append("audit_name", audit_name);
				
				// scopingStarted is true only for the exact string "checked". phaseBeforeGrid
				// keeps the submitted phase so that a later check can tell whether
				// updatePhasechangeGrid changed availData's auditPhase.
				Boolean scopingStarted = availData.keySet().contains("scopingStarted") ? availData.get("scopingStarted").equals("checked") : false;
				String phaseBeforeGrid = String.valueOf(availData.get("auditPhase"));
				// Three exclusive cases set the starting phase. An inactive scope with scoping
				// started gives Scoping at 10 with status Open. An inactive scope without it gives
				// Not Started at 0. An active scope with scopingCheckBox checked gives Scoping CO
				// Review at 15 and keeps the submitted auditStatus. Any other combination records
				// no phase row and leaves auditPhase empty and the percentage 0.
				// isActiveProcessScope must be present.
				if (availData.get("isActiveProcessScope").equals("No") && scopingStarted) {
					auditPhase = "Scoping";
					auditCompletionPercentage = 10;
					String auditStatus = "Open";
					calendar = Calendar.getInstance();
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, threadId, m_mongoMgr, auditStatus,	userName, availData,simpleDateFormat.format(now), event, availData, data);
				} else if (!scopingStarted && availData.get("isActiveProcessScope").equals("No")) {
					auditPhase = "Not Started";
					auditCompletionPercentage = 0;
					String auditStatus = "Not Started";
					calendar = Calendar.getInstance();
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, threadId, m_mongoMgr, auditStatus,userName, availData,	simpleDateFormat.format(now), event, availData, data);
				} else if (availData.get("isActiveProcessScope").equals("Yes") && (availData.containsKey("scopingCheckBox") ? availData.get("scopingCheckBox") : "").equals("checked")) {
					auditPhase = "Scoping CO Review";
					auditCompletionPercentage = 15;
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, threadId, m_mongoMgr, availData.getString("auditStatus"), userName, availData,simpleDateFormat.format(now), event, availData, data);
				}

				// Scoping dates default to "" when absent, so the Audit Engagement row then gets
				// empty start and end dates.
				String start_date = availData.containsKey("scopingStartingDate") ? availData.getString("scopingStartingDate") : "";
				String complete_date = availData.containsKey("scopingCompletedDate") ? availData.getString("scopingCompletedDate") : "";
				BasicDBObject storedThread = m_mongoMgr.findOne(cond, "thread");
				BasicDBObject storedRecentData = (BasicDBObject) (storedThread.keySet().contains("recentData") ? storedThread.get("recentData") : new BasicDBObject());
				String scopingCompleted = availData.keySet().contains("scopingCompleted") ? availData.getString("scopingCompleted") : "";
				
				// Only the Audit Engagement row is touched, and only once scoping has started.
				// phaseCompleted is "Yes" when scopingCompleted is exactly "checked", and "No"
				// otherwise, including when scopingCompleted is absent.
				if (scopingStarted) {
					if (scopingCompleted.equals("checked")) {
						updateAuditInfoGrid("1", "Audit Engagement", start_date,complete_date, storedRecentData, "Yes", threadId, m_mongoMgr);
					} else {
						updateAuditInfoGrid("1", "Audit Engagement", start_date,complete_date, storedRecentData, "No", threadId,m_mongoMgr);
					}
				}
                
				// stakeHolders starts with the owner, then every issue-correction assignee in list
				// order, then the first internal auditor when assign is "Yes". Duplicates are not
				// removed at this step; the whole list is written by the $set below.
				BasicDBList allassignedUser = new BasicDBList();
				allassignedUser.add(ownerId);
				
				BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList) availData.get("issueCorrectionAssignedToUsers"): new BasicDBList();
				if (issueCorrectionAssignedToUsers.size() > 0) {
					for (int i = 0; i < issueCorrectionAssignedToUsers.size(); i++) {
						allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
					}
				}
				
				BasicDBList complianceAuditor = availData.keySet().contains("internalAuditorType") ? (BasicDBList) availData.get("internalAuditorType"): new BasicDBList();
				System.out.println("complianceAuditor :--------------: "+ complianceAuditor);
				
				// assign counts as "" when the key is absent or null, so only an explicit "Yes"
				// adds the auditor.
				String assign = availData.keySet().contains("assign") && (availData.getString("assign") != null) ? availData.getString("assign"): "";
				if (assign.equals("Yes") && complianceAuditor.size() > 0) {
					allassignedUser.add(complianceAuditor.get(0));
				}
				
				/*-----Checking audit is created from AWP----*/
				String createdById = "";
				
				// An audit whose source list starts with "Import" gets a createdBy id from its own
				// counter; for example, a next value of 5 gives "AWP-NEW-5". With no source, or
				// any other first entry, createdBy stays empty and is not written.
				if (availData.get("source") != null) {
					BasicDBList auditSource = (BasicDBList) availData.get("source");
					String auditSourceType = (String) auditSource.get(0);			
					if (auditSourceType.equals("Import")) {	
						createdById = "AWP-NEW-" + m_mongoMgr.getSequenceNextVal("awp_id_seq");
					}
				}

				// The two $set documents differ only in recentData.createdBy. This write runs
				// after updatePhasechangeGrid, so the stored auditPhase and
				// auditCompletionPercentage end up as the values picked by the case above ("" and
				// 0 when none matched), not any values the grid step adjusted.
				BasicDBObject set = new BasicDBObject();
				if (createdById.equals("")) {
					set = new BasicDBObject("$set", new BasicDBObject("recentData.audit_Id", audit_Id)
							.append("recentData.audit_name", audit_name)
							.append("recentData.stakeHolders", allassignedUser)
							.append("recentData.capAdmin", capAdmin)
							.append("recentData.auditPhase", auditPhase)
							.append("recentData.auditCompletionPercentage",	auditCompletionPercentage));
				} else {
					set = new BasicDBObject("$set", new BasicDBObject("recentData.audit_Id", audit_Id)
							.append("recentData.createdBy", createdById)
							.append("recentData.audit_name", audit_name)
							.append("recentData.stakeHolders", allassignedUser)
							.append("recentData.capAdmin", capAdmin)
							.append("recentData.auditPhase", auditPhase)
							.append("recentData.auditCompletionPercentage",	auditCompletionPercentage));
				}
				m_mongoMgr.update(cond, set, false, false, "thread");
				
				// updatePhasechangeGrid sends the phase-change alert itself only when it changes
				// availData's auditPhase; this call covers every other case. Each creation
				// therefore calls auditPhaseChangeNotification exactly once, and that method still
				// alerts only when notifyDirector is "On".
				if (phaseBeforeGrid.equals(String.valueOf(availData.get("auditPhase")))) {
					auditPhaseChangeNotification(event, availData, data);
				}
				
				// Runs after the write above. It adds any new officers to the stored
				// stakeHolders.
				BasicDBList complianceOfficer = (BasicDBList) availData.get("complianceOfficer") != null ? (BasicDBList) availData.get("complianceOfficer"): new BasicDBList();
				if (complianceOfficer.size() > 0) {
					// The compliance officer list is the only role list added whole here. The
					// manager, director and internal auditor below each contribute just their
					// first entry.
					appendInMultipleStakeHolder(complianceOfficer, availData,m_mongoMgr, threadId);
				}
				// appendInStakeHolder checks for duplicates against availData's stakeHolders, not
				// the stored list. availData must therefore carry stakeHolders whenever one of
				// these role lists is non-empty.
				BasicDBList complianceManager = (BasicDBList) availData.get("complianceManager") != null ? (BasicDBList) availData.get("complianceManager"): new BasicDBList();
				if (complianceManager.size() > 0) {
					appendInStakeHolder(complianceManager, availData,m_mongoMgr, threadId);
				}
				BasicDBList AuditDirector = (BasicDBList) availData.get("auditDirector") != null ? (BasicDBList) availData.get("auditDirector"): new BasicDBList();
				if (AuditDirector.size() > 0) {
					appendInStakeHolder(AuditDirector, availData, m_mongoMgr, threadId);
				}
				
				// This uses the same assign test as the list built above, so when it passes, the
				// first internal auditor is already in the stored stakeHolders. Whether it is
				// pushed again depends only on availData's in-memory list.
				BasicDBList internalAuditorType = (BasicDBList) availData.get("internalAuditorType") != null ? (BasicDBList) availData.get("internalAuditorType"): new BasicDBList();
				if (assign.equals("Yes") && internalAuditorType.size() > 0) {
					appendInStakeHolder(internalAuditorType, availData, m_mongoMgr,	threadId);
				}
			
				// The children are updated last, in this order: the planned-audit conversion and
				// its AWP alert, then sample settings on children 1 to 4, then universe fields on
				// child 1.
				updatePlanedAuditThread(m_mongoMgr,availData,oldAvailData,event,data,threadId);
				
				updateSampleCases(event,availData, confData, data, m_mongoMgr);
				
				crossOverDocsRequested(event,availData, confData, data, m_mongoMgr, threadId, "create");
				
			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				
				
				// Reply path. dueDate and auditStartDate default to "" only for the first copy to
				// the children. The change checks further down read both keys directly, so both
				// must exist in the old and new data.
				String scopingCompleted = availData.keySet().contains("scopingCompleted") ? availData.getString("scopingCompleted") : "";
				String dueDate = availData.keySet().contains("dueDate") ? availData.getString("dueDate") : "";
				String startDate = availData.keySet().contains("auditStartDate") ? availData.getString("auditStartDate") : "";
				
				// Copies the audit's identity and status fields onto each child as top-level
				// fields, not under recentData. The child's scopeComponent comes from availData's
				// "component" key. multi is true, so every thread sharing that id receives the
				// copy.
				for (int i = 0; i < childThreads.size(); i++) {

					String Id = ((BasicDBObject) childThreads.get(i)).getString("id");
					// Child ids are stored as strings in the config and parsed to int for the
					// filter, so a non-numeric id throws into the outer catch.
					BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(Id));
					BasicDBObject cond_update = new BasicDBObject("$set", new BasicDBObject("audit_name", availData.getString("audit_name"))
							 															.append("auditRationale", availData.get("auditRationale"))
							 															.append("auditStartDate", startDate)
							 															.append("dueDate", dueDate)
																						.append("audit_Id", availData.getString("audit_Id"))
																						.append("stateOrDept",	availData.get("stateOrDept"))
																						.append("LOBorDepts", availData.get("LOBorDepts"))
																						.append("scopeComponent", availData.get("component"))
																						.append("auditPhase", availData.get("auditPhase"))
																						.append("auditStatus", availData.get("auditStatus"))
																						.append("auditCompletionPercentage", availData.getString("auditCompletionPercentage"))
																						.append("createdBy", availData.getString("createdBy")));

					m_mongoMgr.update(cond, cond_update, false, true, "thread");

				}
				
					// A start-date change appends one history row to the parent. The reason is the
					// first entry of auditStartChangeReason, or "" when the list is missing or
					// empty, and the description defaults to "". Both old and new data must hold
					// auditStartDate.
					if((!oldAvailData.getString("auditStartDate").equals(availData.getString("auditStartDate")))) {
						BasicDBList auditStartChange = availData.containsKey("auditStartChangeReason") ? (BasicDBList)availData.get("auditStartChangeReason") : new BasicDBList();
						String auditStartChangeReason = "";
						if(auditStartChange.size() > 0) {
							auditStartChangeReason = (String)auditStartChange.get(0);
						} 
						updateAuditStartDateGrid(oldAvailData.getString("auditStartDate"),availData.getString("auditStartDate"), auditStartChangeReason, availData.containsKey("auditStartChangeDescription") ? availData.getString("auditStartChangeDescription") : "",
								availData, threadId, m_mongoMgr,userName);
					}
				
				
					// Due-date changes are recorded the same way, using auditEndChangeReason and
					// auditEndChangeDescription, into auditDueDateChangeGrid.
					if(!(oldAvailData.getString("dueDate").equals(availData.getString("dueDate")))) {
						BasicDBList auditEndChange = availData.containsKey("auditEndChangeReason") ? (BasicDBList)availData.get("auditEndChangeReason") : new BasicDBList();
						String auditEndChangeReason = "";
						if( auditEndChange.size() > 0) {
							auditEndChangeReason = (String)auditEndChange.get(0);
						} 
						updateAuditDueDateGrid(oldAvailData.getString("dueDate"),availData.getString("dueDate"), auditEndChangeReason, availData.containsKey("auditEndChangeDescription") ? availData.getString("auditEndChangeDescription") : "",
								availData, threadId, m_mongoMgr,userName);
					}
				
				

				// A missing or null sampleSize counts as 0. Setting 25 where no size existed
				// therefore logs a revision from 0 to 25, while clearing a size of 25 logs 25 to
				// 0.
				int old_sampleSize = oldAvailData.get("sampleSize") == null ? 0: oldAvailData.getInt("sampleSize");
				int sampleSize = availData.get("sampleSize") == null ? 0: availData.getInt("sampleSize");
				
				if(sampleSize != old_sampleSize) {
					updateAuditSampleSizeGrid(old_sampleSize,sampleSize,availData,threadId, m_mongoMgr, userName);
				}

				// A second pass over the children, run after the history rows. It sets phase, both
				// dates and percentage again, and adds severity, which the first pass does not
				// copy. The dates here have no "" default.
				BasicDBList severity = (BasicDBList)availData.get("severity");

				for (int i = 0; i < childThreads.size(); i++) {

					String Id = ((BasicDBObject) childThreads.get(i)).getString("id");
					BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(Id));
					BasicDBObject cond_update = new BasicDBObject("$set", new BasicDBObject("auditPhase", availData.get("auditPhase"))
																						.append("auditStartDate",availData.getString("auditStartDate"))
																						.append("dueDate", availData.getString("dueDate"))
																						.append("severity", severity)
																						.append("auditCompletionPercentage", availData.getString("auditCompletionPercentage")));

					m_mongoMgr.update(cond, cond_update, false, true, "thread");
				}
				
				

				// Each role list below adds only its first entry to the stored stakeHolders, and
				// only when availData's list does not already hold it. The internal auditor is
				// added only when assign is "Yes".
				BasicDBList complianceAuditor = (BasicDBList) availData.get("internalAuditorType") != null ? (BasicDBList) availData.get("internalAuditorType"): new BasicDBList();
				String assign = availData.keySet().contains("assign") && (availData.getString("assign") != null) ? availData.getString("assign"): "";
				if (assign.equals("Yes") && complianceAuditor.size() > 0) {
					appendInStakeHolder(complianceAuditor, availData, m_mongoMgr,threadId);
				}
				
				BasicDBList FODesignee = (BasicDBList) availData.get("FODesignee") != null ? (BasicDBList) availData.get("FODesignee"): new BasicDBList();
				if (FODesignee.size() > 0) {
					appendInStakeHolder(FODesignee, availData, m_mongoMgr,threadId);
				}
				
				BasicDBList functionalOwner = (BasicDBList) availData.get("functionalOwner") != null ? (BasicDBList) availData.get("functionalOwner"): new BasicDBList();
				if (functionalOwner.size() > 0) {
					appendInStakeHolder(functionalOwner, availData, m_mongoMgr,	threadId);
				}
				
				// The three approval flags default to "", which never matches any of the approval
				// values tested below.
				String acceptedByComplianceLeadership = availData.keySet().contains("acceptedByComplianceLeadership")? availData.getString("acceptedByComplianceLeadership") : "";
				String aproveScopingonbehalfofComplianceOfficer = availData.keySet().contains("aproveScopingonbehalfofComplianceOfficer") ? availData.getString("aproveScopingonbehalfofComplianceOfficer") : "";
				String acceptedByCM = availData.keySet().contains("acceptedByCM") ? availData.getString("acceptedByCM") : "";
				// The phase is recomputed only when auditStatus is unchanged from the previous
				// reply. A status change leaves the phase and its history untouched on this pass.
				// Both old and new data must hold auditStatus.
				if(availData.getString("auditStatus").equals(oldAvailData.getString("auditStatus"))) {
					
					Boolean scopingStarted = availData.keySet().contains("scopingStarted") ? availData.get("scopingStarted").equals("checked") : false;
					
					// Approval is tested before the plain review branch, so an approved or
					// rejected CO decision moves the phase to "Scoping CO Review Complete". A
					// missing acceptedByCM counts as no CO decision.
					if (availData.get("isActiveProcessScope").equals("Yes") && availData.get("scopingCheckBox").equals("checked") && (acceptedByCM.equals("Yes, Approved") 
					    	|| acceptedByCM.equals("Yes, Approved with Revisions") || acceptedByCM.equals("Yes, Rejected") || acceptedByComplianceLeadership.equals("Yes"))) {
						// All three review outcomes pass status "Open" to the grid, overriding the
						// submitted auditStatus. When isActiveProcessScope is "Yes",
						// scopingCheckBox must be present, because equals is called on its value.
						auditPhase = "Scoping CO Review Complete";
						auditCompletionPercentage = 15;
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage, threadId, m_mongoMgr, "Open",userName, availData,simpleDateFormat.format(now), event, availData, data);
					} else if(aproveScopingonbehalfofComplianceOfficer.equals("Yes") && scopingCompleted.equals("checked")) {
						// Approval on behalf of the compliance officer reaches the same completed
						// phase without the active-scope test, but it needs scopingCompleted to be
						// exactly "checked".
						auditPhase = "Scoping CO Review Complete";
						auditCompletionPercentage = 15;
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage, threadId, m_mongoMgr, "Open",userName, availData,simpleDateFormat.format(now), event, availData, data);
					} else if (availData.get("isActiveProcessScope").equals("Yes") && availData.get("scopingCheckBox").equals("checked")) {
						auditPhase = "Scoping CO Review";
						auditCompletionPercentage = 15;
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage, threadId, m_mongoMgr, "Open",userName, availData,simpleDateFormat.format(now), event, availData, data);
						// Only the plain review case writes the incoming child list back into the
						// parent's configData.
						childThreads = (BasicDBList) confData.get("childThreads");
						BasicDBObject cond1 = new BasicDBObject("id", threadId);
						BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("configData.childThreads",childThreads));
						m_mongoMgr.update(cond1, update, false, true, "thread");
					} else if (availData.get("isActiveProcessScope").equals("No") && scopingStarted) {
						// The two inactive-scope cases match creation: Scoping at 10 with status
						// Open, or Not Started at 0 with status Not Started.
						auditPhase = "Scoping";
						auditCompletionPercentage = 10;
						String auditStatus = "Open";
						calendar = Calendar.getInstance();
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage, threadId, m_mongoMgr, auditStatus,	userName, availData,simpleDateFormat.format(now), event, availData, data);
					} else if (!scopingStarted && availData.get("isActiveProcessScope").equals("No")) {
						auditPhase = "Not Started";
						auditCompletionPercentage = 0;
						String auditStatus = "Not Started";
						calendar = Calendar.getInstance();
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage, threadId, m_mongoMgr, auditStatus,userName, availData,	simpleDateFormat.format(now), event, availData, data);
					}

					
					// Unlike creation, the Audit Engagement row is looked up in the submitted
					// availData's InfoFieldGrid, so a reply that does not carry that grid writes
					// nothing to it.
					String start_date = availData.getString("scopingStartingDate") != "" ? availData.getString("scopingStartingDate") : "";
					String complete_date = availData.getString("scopingCompletedDate") != "" ? availData.getString("scopingCompletedDate") : "";
					
					if (scopingStarted) {
						if (scopingCompleted.equals("checked")) {
							updateAuditInfoGrid("1", "Audit Engagement", start_date,complete_date, availData, "Yes", threadId, m_mongoMgr);
						} else {
							updateAuditInfoGrid("1", "Audit Engagement", start_date,complete_date, availData, "No", threadId,m_mongoMgr);
						}
					} 
				}
				
				// A change in the number of auditActionGrid rows, up or down, re-derives every
				// child's active flag and class from auditStatus. A missing grid counts as empty,
				// so its first row also triggers this step.
				BasicDBList old_auditActionGrid = oldAvailData.keySet().contains("auditActionGrid") ? (BasicDBList)oldAvailData.get("auditActionGrid") : new BasicDBList();
				BasicDBList auditActionGrid = availData.keySet().contains("auditActionGrid") ? (BasicDBList)availData.get("auditActionGrid") : new BasicDBList();
				
                if(old_auditActionGrid.size() != auditActionGrid.size()) {
					changeThreadStatusforAuditStatus(availData,threadId,confData,m_mongoMgr);
				}
				
				// For an active process scope, every child gets the current issue-correction
				// assignees as recentData.auditor. The assignment alert goes out on every such
				// reply, not only when the assignees change.
				String auditActiveInfo = availData.keySet().contains("isActiveProcessScope") ? availData.getString("isActiveProcessScope") : "";
				
				if(auditActiveInfo.equals("Yes")) {
					updateAuditorInChilds(m_mongoMgr,availData,confData,threadId);	
					auditEngagementAssignmentNotification(event, availData, data);
					
				}
				// Only the first issue-correction assignee is added, and only while auditStatus is
				// "Open".
				BasicDBList Owner = availData.containsKey("issueCorrectionAssignedToUsers") ? (BasicDBList)availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
				BasicDBList ownerList = new BasicDBList();
				if(Owner.size() > 0) {
					ownerList.add(Owner.get(0));
					if(availData.getString("auditStatus").equals("Open")) {
						appendInStakeHolder(ownerList, availData, m_mongoMgr,threadId);
					}
				}
				


				// Review dates default to "" when absent. A change to either date rebuilds child
				// 0's scoping grids so that every row takes the new effective dates.
				String old_reviewStartDate = oldAvailData.containsKey("auditReviewStartDate") ? oldAvailData.getString("auditReviewStartDate") != "" ? oldAvailData.getString("auditReviewStartDate") : "": "" ;
				String reviewStartDate = availData.containsKey("auditReviewStartDate") ? availData.getString("auditReviewStartDate") != "" ? availData.getString("auditReviewStartDate") : "" : "";
				String old_reviewEndDate = oldAvailData.containsKey("auditReviewEndDate") ? oldAvailData.getString("auditReviewEndDate") != "" ? oldAvailData.getString("auditReviewEndDate") : "": "";
				String reviewEndDate = availData.containsKey("auditReviewEndDate") ? availData.getString("auditReviewEndDate") != "" ? availData.getString("auditReviewEndDate") : "": "";
				
				if ((!reviewStartDate.equals(old_reviewStartDate)) || (!reviewEndDate.equals(old_reviewEndDate))) {
					updateScopingGrids(availData, m_mongoMgr, confData,threadId,reviewStartDate,reviewEndDate);
				}
				
				
				String oldFM = "";
				String updatedFM = "";
				// Owners are compared by the first entry of each list. A change to a new non-empty
				// owner, including a first assignment, moves this parent's document-request and
				// PAR tasks whose completion flag is unset. Clearing the owner changes no task.
				BasicDBList oldFunctionalOwner = oldAvailData.containsKey("functionalOwner") ? (BasicDBList)oldAvailData.get("functionalOwner") : new BasicDBList();
				BasicDBList updatedFunctionalOwner = availData.containsKey("functionalOwner") ? (BasicDBList)availData.get("functionalOwner") : new BasicDBList();
				//FM DataSet for child
				BasicDBList updatedFunctionalOwner_Dataset = availData.containsKey("functionalOwner_DataSet") ? (BasicDBList)availData.get("functionalOwner_DataSet") : new BasicDBList();
				oldFM = oldFunctionalOwner.size() > 0 ?(String)oldFunctionalOwner.get(0) : "";
				updatedFM = updatedFunctionalOwner.size() > 0 ? (String)updatedFunctionalOwner.get(0) : "";
				
				if((!updatedFM.isEmpty()) && (!oldFM.equals(updatedFM))) {
					updateFOTaskThreads(updatedFunctionalOwner,updatedFunctionalOwner_Dataset,threadId,m_mongoMgr,"FO");
				}
				
				String oldCO = "";
				String updatedCO = "";
				BasicDBList oldOfficer = oldAvailData.containsKey("complianceOfficer") ? (BasicDBList)oldAvailData.get("complianceOfficer") : new BasicDBList();
				BasicDBList updatedOfficer = availData.containsKey("complianceOfficer") ? (BasicDBList)availData.get("complianceOfficer") : new BasicDBList();
				// The officer dataset is read without a default and is written as-is to the
				// approval tasks, so it may be null there.
				BasicDBList updatedCO_Dataset = (BasicDBList)availData.get("complianceOfficer_DataSet");
				oldCO = oldOfficer.size() > 0 ? (String)oldOfficer.get(0) : "";
				updatedCO= updatedOfficer.size() > 0 ? (String)updatedOfficer.get(0) : "";
				// Both the old and the new officer must be non-empty, so a first assignment or a
				// removal changes no task thread. A missing complianceOfficer counts as empty.
				if((!oldCO.isEmpty()) && (!updatedCO.isEmpty())) {
					if(!oldCO.equals(updatedCO)) {
						updateCOTaskThreads(updatedOfficer,updatedCO_Dataset,threadId,m_mongoMgr);
					}
				}
				
				
				String oldFOD = "";
				String updatedFOD = "";
				// The FO designee is handled like the functional owner, but it writes the sub-task
				// assignee fields and leaves the PAR review task alone.
				BasicDBList old_FOD = oldAvailData.containsKey("FODesignee") ? (BasicDBList)oldAvailData.get("FODesignee") : new BasicDBList();
				BasicDBList updated_FOD = availData.containsKey("FODesignee") ? (BasicDBList)availData.get("FODesignee") : new BasicDBList();
				BasicDBList updatedFOD_Dataset = availData.containsKey("FODesignee_DataSet") ? (BasicDBList)availData.get("FODesignee_DataSet") : new BasicDBList();
				oldFOD = old_FOD.size() > 0 ? (String)old_FOD.get(0) : "";
				updatedFOD = updated_FOD.size() > 0 ? (String)updated_FOD.get(0) : "";
				if((!updatedFOD.isEmpty()) && (!oldFOD.equals(updatedFOD))) {
					updateFOTaskThreads(updated_FOD,updatedFOD_Dataset,threadId,m_mongoMgr,"FOD");
				}
				
				
				// Pushes auditor, owner, designee and dates to child 0, then sample settings to
				// children 1 to 4 and universe fields to child 1. Each write overwrites whatever
				// the child held for those fields.
				updateEngagmentAuditor(availData, confData, m_mongoMgr);
				
				updateSampleCases(event,availData, confData, data, m_mongoMgr);
				
				crossOverDocsRequested(event,availData, confData, data, m_mongoMgr, threadId, "update");
				// The parent is read back after all the writes above, so the AWP alert carries the
				// stored recentData next to the submitted and previous versions.
				BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", threadId), "thread");
				BasicDBObject parentUpdateRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData") : new BasicDBList());
			    auditCreatedFromAWPNotification(event, availData, oldAvailData, data,parentUpdateRecentData);
			    
			    // The postpone action runs only when the request parameter is exactly "Audit
			    // Postpone", and the parameter is then cleared on the event. Because it runs after
			    // every other step, its replacement of the parent's recentData overrides what
			    // those steps wrote.
			    String auditPostpone = event.getParameter("auditPostpone") != null ? event.getString("auditPostpone") : "";
			    
			    if(auditPostpone != null && auditPostpone.equals("Audit Postpone")) {
			    	actionForAuditPostpone(threadId, m_mongoMgr, availData, childThreads);
			    	event.setParameter("auditPostpone", "");
			    }
				
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	/**
	 * Rolls the audit back to the recentData held in thread_data while keeping the postpone
	 * decision. Each availData key read here that is missing comes back as null and is stored as
	 * null.
	 */
	private void actionForAuditPostpone(int threadId, MongoDBManager m_mongoMgr, BasicDBObject availData, BasicDBList childThreads) {
		
		String postponeDate = availData.getString("postponeDate");
		String auditStartDate = availData.getString("auditStartDate");
		String auditStartDateISODate = availData.getString("auditStartDateISODate");
		String auditStatus = availData.getString("auditStatus");
		String auditPhase = availData.getString("auditPhase");
		String postponeReason = availData.getString("postponeReason");
		String dateOfPostpone = availData.getString("dateOfPostpone");
		String dueDate = availData.getString("dueDate");
		String dueDateISODate = availData.getString("dueDateISODate");
		BasicDBList auditActionGrid = (BasicDBList)availData.get("auditActionGrid");
		BasicDBList newPhaseChangeGrid = new BasicDBList();
		
		BasicDBObject parentFirstThread = new BasicDBObject();
		// The thread_data record is matched on data.id. Its data.recentData is the base for the
		// reset, and it is an empty document when either level is missing.
		parentFirstThread = m_mongoMgr.findOne(new BasicDBObject("data.id", threadId), "thread_data");
		BasicDBObject parentFirstThreadData = (BasicDBObject) (parentFirstThread.keySet().contains("data") ? parentFirstThread.get("data") : new BasicDBObject());
		BasicDBObject parentFirstThreadRecentData = (BasicDBObject) (parentFirstThreadData.keySet().contains("recentData") ? parentFirstThreadData.get("recentData") : new BasicDBObject());
		
		// When a record is found, the base overlaid with availData's postpone fields, status,
		// phase, dates and action grid replaces the parent's whole recentData. Fields written
		// since that record are lost unless the base holds them, and phaseChangeGrid restarts
		// empty.
		if(parentFirstThread.size() > 0) {
			parentFirstThreadRecentData.append("postponeDate", postponeDate);
			parentFirstThreadRecentData.append("auditStartDate", auditStartDate);
			parentFirstThreadRecentData.append("auditStartDateISODate", auditStartDateISODate);
			parentFirstThreadRecentData.append("auditStatus", auditStatus);
			parentFirstThreadRecentData.append("auditPhase", auditPhase);
			parentFirstThreadRecentData.append("postponeReason", postponeReason);
			parentFirstThreadRecentData.append("dateOfPostpone", dateOfPostpone);
			parentFirstThreadRecentData.append("dueDate", dueDate);
			parentFirstThreadRecentData.append("dueDateISODate", dueDateISODate);
			parentFirstThreadRecentData.append("auditActionGrid", auditActionGrid);
			parentFirstThreadRecentData.append("phaseChangeGrid", newPhaseChangeGrid);
			
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData", parentFirstThreadRecentData));
			m_mongoMgr.update(cond, update, false, true, "thread");
			
		} else {
			// When no record is found, the rest of recentData stays as it is and only the phase
			// history is cleared.
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.phaseChangeGrid", newPhaseChangeGrid));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}

		
		// Each child is restored from its own thread_data record with no overlay. A child with no
		// such record keeps its current recentData.
		for(int i=0 ; i<childThreads.size() ; i++) {
			BasicDBObject childEachObj = (BasicDBObject)childThreads.get(i);
			int childId = Integer.parseInt(childEachObj.getString("id"));
			
			BasicDBObject childFirstThread = new BasicDBObject();
			childFirstThread = m_mongoMgr.findOne(new BasicDBObject("data.id", childId), "thread_data");
			
			if(childFirstThread.size() > 0) {
				BasicDBObject childFirstThreadData = (BasicDBObject) (childFirstThread.keySet().contains("data") ? childFirstThread.get("data") : new BasicDBObject());
				BasicDBObject childFirstThreadRecentData = (BasicDBObject) (childFirstThreadData.keySet().contains("recentData") ? childFirstThreadData.get("recentData") : new BasicDBObject());

				
				BasicDBObject cond1 = new BasicDBObject("id", childId);
				
				BasicDBObject update1 = new BasicDBObject("$set",new BasicDBObject("recentData",childFirstThreadRecentData));
				m_mongoMgr.update(cond1, update1, false, true, "thread");
				
			}
			
		}
		
		// Finally, one multi update flags as isTrash every thread with the fixed bundleId whose
		// recentData.parentThreadId is this audit.
		BasicDBObject cond2 = new BasicDBObject("bundleId", 6190).append("recentData.parentThreadId",threadId);
		BasicDBObject update2 = new BasicDBObject("$set",new BasicDBObject("isTrash", true));
		m_mongoMgr.update(cond2, update2, false, true, "thread");

		
	}
	
	
	/**
	 * Moves this parent's two compliance-officer approval tasks, the scoping approval and the
	 * preliminary report approval, to the new officer. Each task's state starts as "noData",
	 * becomes its acceptedByCM value when the task has recentData, or becomes "" when that key is
	 * missing. A task is reassigned only for "" or "Yes, Rejected", so an approved task, or one
	 * without recentData, keeps its assignee.
	 */
	private void updateCOTaskThreads(BasicDBList UpdatedCO, BasicDBList CODataset, int threadId, MongoDBManager m_mongoMgr) {
		
		String COScopeTaskCompleted = "noData";
		String PARScopeTaskCompleted = "noData";
		BasicDBObject scopeCORecentData,PARCORecentData;
		
		BasicDBObject scopeCOCond  = new BasicDBObject("recentData.parentThreadId",threadId).append("recentData.taskType", "Audit CO Approvals").append("recentData.taskName", "Scoping Approval Request");
		BasicDBObject scopeCOData = MongoDBManager.getInstance().findOne(scopeCOCond, "thread");
		BasicDBObject PARCOCond = new BasicDBObject("recentData.parentThreadId",threadId).append("recentData.taskType", "Audit CO Approvals").append("recentData.taskName","Preliminary Report Approval from CO");
		BasicDBObject PARCOData = MongoDBManager.getInstance().findOne(PARCOCond, "thread");
		
		if(scopeCOData.keySet().contains("recentData")) {
			scopeCORecentData = (BasicDBObject)scopeCOData.get("recentData");
			COScopeTaskCompleted = scopeCORecentData.keySet().contains("acceptedByCM") ? scopeCORecentData.getString("acceptedByCM") : "";
		}
		if(PARCOData.keySet().contains("recentData")) {
			PARCORecentData = (BasicDBObject)PARCOData.get("recentData");
			PARScopeTaskCompleted = PARCORecentData.keySet().contains("acceptedByCM") ? PARCORecentData.getString("acceptedByCM") : "";
		}
		
		// One update document serves both tasks. The lookup filters double as update conditions
		// with multi set, so every task matching a filter is changed.
		BasicDBObject update1 = new BasicDBObject("$set",new BasicDBObject("recentData.scopeAssigneeTask", UpdatedCO).append("recentData.scopeAssigneeTask_DataSet", CODataset));
		
		if(COScopeTaskCompleted.equals("Yes, Rejected") || COScopeTaskCompleted.equals("")) {
				m_mongoMgr.update(scopeCOCond, update1, false, true, "thread");
		}
		if(PARScopeTaskCompleted.equals("Yes, Rejected") || PARScopeTaskCompleted.equals("")) {
			m_mongoMgr.update(PARCOCond, update1, false, true, "thread");
		}
		
	}
	
	/**
	 * Reassigns this parent's universe document request, supporting document request and PAR
	 * review tasks. A task's flag is "" when it has no recentData and "noData" when its recentData
	 * lacks the completion key, and only "noData" tasks are updated. "FO" writes the taskAssignee
	 * fields on all three tasks; "FOD" writes the subTaskAssigneeTask fields and skips the PAR
	 * task.
	 */
	private void updateFOTaskThreads(BasicDBList UpdatedFM, BasicDBList FMDataset, int threadId, MongoDBManager m_mongoMgr,String type) {
	
		String initialDocsTaskCompleted = "";
		String supportingDocsTaskCompleted = "";
		String PARTaskCompleted = "";
		BasicDBObject update1 = new BasicDBObject();
		
		BasicDBObject universeCond  = new BasicDBObject("recentData.parentThreadId",threadId).append("recentData.taskType", "Audit Document Requests");
		BasicDBObject universeData = MongoDBManager.getInstance().findOne(universeCond, "thread");
		BasicDBObject sampleCond = new BasicDBObject("recentData.parentThreadId",threadId).append("recentData.taskType", "Audit Supporting Document Requests");
		BasicDBObject sampleData = MongoDBManager.getInstance().findOne(sampleCond, "thread");
		BasicDBObject PARCond = new BasicDBObject("recentData.parentThreadId",threadId).append("recentData.taskType","Audit PAR Review");
		BasicDBObject PARData = MongoDBManager.getInstance().findOne(PARCond,"thread");
		
		BasicDBObject universeTaskRecentData,sampleTaskRecentData,PARTaskRecentData;
		if(universeData.keySet().contains("recentData")) {
			universeTaskRecentData = (BasicDBObject)universeData.get("recentData");
			initialDocsTaskCompleted = universeTaskRecentData.keySet().contains("initialDocsTaskCompleted") ? universeTaskRecentData.getString("initialDocsTaskCompleted") : "noData";
		}
		if(sampleData.keySet().contains("recentData")) {
			sampleTaskRecentData = (BasicDBObject)sampleData.get("recentData");
			supportingDocsTaskCompleted = sampleTaskRecentData.keySet().contains("supportingDocsTaskCompleted") ?  sampleTaskRecentData.getString("supportingDocsTaskCompleted") : "noData";
		}
		if(PARData.keySet().contains("recentData")) {
			PARTaskRecentData = (BasicDBObject)PARData.get("recentData");
			PARTaskCompleted = PARTaskRecentData.keySet().contains("PARTaskCompleted") ? PARTaskRecentData.getString("PARTaskCompleted") : "noData";
			
		}
		
		if(type == "FO") {
			update1 = new BasicDBObject("$set",new BasicDBObject("recentData.taskAssignee", UpdatedFM).append("recentData.taskAssignee_DataSet", FMDataset));
		} else if(type == "FOD") {
			update1 = new BasicDBObject("$set",new BasicDBObject("recentData.subTaskAssigneeTask", UpdatedFM).append("recentData.subTaskAssigneeTask_DataSet", FMDataset));
		}
		
		if(initialDocsTaskCompleted.equals("noData")) {
			m_mongoMgr.update(universeCond, update1, false, true, "thread");
		}
		if(supportingDocsTaskCompleted.equals("noData")) {
			m_mongoMgr.update(sampleCond, update1, false, true, "thread");
		}
		if(PARTaskCompleted.equals("noData") && type == "FO") {
			m_mongoMgr.update(PARCond, update1, false, true, "thread");
		}
		
	}

	/**
	 * When the new audit came from a planned audit, that planned thread is marked convertedAudit
	 * "Yes" and set inactive at top level, and the parent is read back to feed the alert. The AWP
	 * alert is sent in every case; parentUpdateRecentData stays an empty document when there is no
	 * plannedAuditId.
	 */
	private void updatePlanedAuditThread(MongoDBManager m_mongoMgr,BasicDBObject availData, BasicDBObject oldAvailData,ActionEvent event, BasicDBObject data, int threadId) {
		
		BasicDBObject parentUpdateRecentData = new BasicDBObject();
		
		if (availData.get("plannedAuditId") != null) {
			int plannedAuditId = availData.getInt("plannedAuditId");

			BasicDBObject cond = new BasicDBObject("id", plannedAuditId);
			BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.convertedAudit", "Yes").append("active", false));
			m_mongoMgr.update(cond, set, false, true, "thread");
			
			BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", threadId), "thread");
			parentUpdateRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData") : new BasicDBList());
			
		}
		
	    auditCreatedFromAWPNotification(event, availData, oldAvailData, data,parentUpdateRecentData);
	}
	
	/**
	 * Alerts only when availData's notifyDirector is "On"; a missing value counts as "Off". The
	 * payload holds the recentData, the thread info and the sender's profile JSON as a string. It
	 * is wrapped in a one-element list whose string form becomes the src parameter of a fresh
	 * ActionEvent. Exceptions are printed and not rethrown, so a failed alert never stops the
	 * caller.
	 */
	private void auditPhaseChangeNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo) {
		try{	 
			String notifyDirector = availData.getString("notifyDirector") != null ? availData.getString("notifyDirector") : "Off";
			System.out.println("notifyDirector Parent Handler : "+notifyDirector);
			if(notifyDirector.equals("On")) {
				
				HttpSession session = event2.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString()); 
		
				BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
				data.put("appKey", "Audit Phase Change");
				data.put("event", "create/update");
				
				ActionEvent event = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				event.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event);
			}
			}
			catch (Exception e) {
				e.printStackTrace();
		}	
	}

	
	/**
	 * Always sends the "Audit Parent Action" alert with toCreateAuditFromAWP set, carrying the
	 * current and previous recentData plus the parent as stored. On creation the previous data is
	 * an empty document. It needs the session's userProfileInfo, and failures are only printed.
	 */
	private void auditCreatedFromAWPNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject oldAvailData, BasicDBObject threadInfo, BasicDBObject parentUpdateRecentData) {
		try{	 	
		    
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());    
			BasicDBObject data = new BasicDBObject("recentData",availData).append("oldRecentData", oldAvailData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("toCreateAuditFromAWP", true).append("parentUpdateRecentData", parentUpdateRecentData);
			data.put("appKey", "Audit Parent Action");
			data.put("event", "create/update");
				
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
			
			}
			catch (Exception e) {
				e.printStackTrace();
		}	
	}
	
	/**
	 * Edits confData's child list in place, so later steps in the same execute call see the new
	 * class values, then writes the list back to the parent's configData. Open or Not Started
	 * activates every child and marks it In-Progress. Postponed or Cancelled deactivates every
	 * child and marks it Not-Started. Any other status writes the list back unchanged.
	 */
	private void changeThreadStatusforAuditStatus(BasicDBObject availData,int threadId,BasicDBObject confData,MongoDBManager m_mongoMgr) {
		
		String auditStatus = availData.getString("auditStatus");
		BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
		
		if(auditStatus.equals("Open") || auditStatus.equals("Not Started")) {
			for(int i =0 ; i<childThreads.size();i++) {
				BasicDBObject childThreadsObj = (BasicDBObject)childThreads.get(i);
				childThreadsObj.put("class", "In-Progress");
				childThreads.put(i, childThreadsObj);
				int id = Integer.parseInt(childThreadsObj.getString("id"));
				
				BasicDBObject cond = new BasicDBObject("id", id);
				BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active", true));
				m_mongoMgr.update(cond, set, false, true, "thread");

			}
		} else if(auditStatus.equals("Postponed") || auditStatus.equals("Cancelled")) {
			
			childThreads = (BasicDBList)confData.get("childThreads");
			for(int i =0 ; i<childThreads.size();i++) {
				BasicDBObject childThreadsObj = (BasicDBObject)childThreads.get(i);
				childThreadsObj.put("class", "Not-Started");
				childThreads.put(i, childThreadsObj);
				int id = Integer.parseInt(childThreadsObj.getString("id"));
				
				BasicDBObject cond = new BasicDBObject("id", id);
				BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active", false));
				m_mongoMgr.update(cond, set, false, true, "thread");

			}
		}
		
		BasicDBObject cond1 = new BasicDBObject("id", threadId);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("configData.childThreads",childThreads));
		m_mongoMgr.update(cond1, update, false, true, "thread");
	}
	
	
	/**
	 * Targets child 0 only. Each role contributes its first name and first dataset entry, or empty
	 * lists. The auditor needs both its name list and its dataset non-empty. The functional owner
	 * and FO designee test only the name list, so their dataset must have an entry whenever the
	 * name list does. The three dates are copied as-is, null when absent.
	 */
	private void updateEngagmentAuditor(BasicDBObject availData, BasicDBObject confData, MongoDBManager m_mongoMgr){
		
		BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
		String engegmentId = ((BasicDBObject)childThreads.get(0)).getString("id");
                
		BasicDBList complianceAuditor = availData.keySet().contains("internalAuditorType") ? (BasicDBList) availData.get("internalAuditorType"): new BasicDBList();
		BasicDBList complianceAuditor_DataSet = availData.keySet().contains("internalAuditorType_DataSet") ? (BasicDBList) availData.get("internalAuditorType_DataSet"): new BasicDBList();
		BasicDBList Auditor = new BasicDBList();
		BasicDBList Auditor_DataSet = new BasicDBList();
		if(complianceAuditor.size()>0 && complianceAuditor_DataSet.size()>0) {
			Auditor.add(complianceAuditor.get(0));
			Auditor_DataSet.add(complianceAuditor_DataSet.get(0));
		}
		
		BasicDBList functionalOwner = availData.containsKey("functionalOwner") ? (BasicDBList)availData.get("functionalOwner") : new BasicDBList();
		//select DataSet for child from availData
		BasicDBList functionalOwner_DataSet = availData.containsKey("functionalOwner_DataSet") ? (BasicDBList)availData.get("functionalOwner_DataSet") : new BasicDBList();
		BasicDBList Owner = new BasicDBList();
		BasicDBList Owner_DataSet = new BasicDBList(); 
		if(functionalOwner.size()>0) {
			Owner.add(functionalOwner.get(0));
			Owner_DataSet.add(functionalOwner_DataSet.get(0));
		}
		
		BasicDBList FODesignee = availData.containsKey("FODesignee") ? (BasicDBList)availData.get("FODesignee") : new BasicDBList();
		BasicDBList FODesigneeOwner = new BasicDBList(); 
		BasicDBList FODesigneeOwner_DataSet = new BasicDBList();
		if(FODesignee.size()>0) {
			BasicDBList FODesignee_DataSet = availData.containsKey("FODesignee_DataSet") ? (BasicDBList)availData.get("FODesignee_DataSet") : new BasicDBList();
			FODesigneeOwner.add(FODesignee.get(0));
			FODesigneeOwner_DataSet.add(FODesignee_DataSet.get(0));
		}
		
		
		
		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(engegmentId));
		BasicDBObject set = new BasicDBObject("$set",(new BasicDBObject("recentData.issueCorrectionAssignedToUsers", Auditor))
				 										.append("recentData.issueCorrectionAssignedToUsers_DataSet", Auditor_DataSet)
				 										.append("recentData.notifytoDeptOwner", Owner)
				 										.append("recentData.notifytoDeptOwner_DataSet",Owner_DataSet)
				 										.append("recentData.FODesignee", FODesigneeOwner)
				 										.append("recentData.FODesignee_DataSet", FODesigneeOwner_DataSet)
				 										.append("recentData.auditStartDate", availData.getString("auditStartDate"))
				 										.append("recentData.auditReviewStartDate", availData.getString("auditReviewStartDate"))
				 										.append("recentData.auditReviewEndDate", availData.getString("auditReviewEndDate")));
		m_mongoMgr.update(cond, set, false, true, "thread");
		
	}
	
	
	/**
	 * Adds every officer to availData's stakeHolders list in place, so later appendInStakeHolder
	 * checks see them, and to the stored list. A name repeated in ownerList is added once.
	 * availData must carry stakeHolders.
	 */
	private void appendInMultipleStakeHolder(BasicDBList ownerList,BasicDBObject availData, MongoDBManager m_mongoMgr,int threadId) {
		boolean flag = true;
		String owner = "";
		BasicDBList stackHolders = (BasicDBList)availData.get("stakeHolders");

		BasicDBObject cond = new BasicDBObject("id", threadId);

		for (int j = 0; j < ownerList.size(); j++) {
			owner = (String) ownerList.get(j);
			flag = true;
			for (int i = 0; i < stackHolders.size(); i++) {
				if (owner.equals(stackHolders.get(i))) {
					flag = false;
				}
			}
			if (flag) {
				stackHolders.add(owner);
			}
		}
		// $addToSet with $each adds only names the stored list lacks. The stored list therefore
		// gets no repeats from this call, even though the in-memory check above looks only at
		// availData.
		BasicDBObject update = new BasicDBObject("$addToSet", new BasicDBObject("recentData.stakeHolders", new BasicDBObject("$each", ownerList)));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}
	
	/**
	 * Pushes only ownerList's first entry onto the stored stakeHolders when availData's list lacks
	 * it, so ownerList must be non-empty. The check never reads the stored list, and availData's
	 * list is not updated, so two calls with the same name in one run both push.
	 */
	private void appendInStakeHolder(BasicDBList ownerList, BasicDBObject availData, MongoDBManager m_mongoMgr,int threadId) {

		boolean flag = true;
		String owner = "";
		owner = (String) ownerList.get(0);
		BasicDBList stackHolders = (BasicDBList)availData.get("stakeHolders");

		for (int i = 0; i < stackHolders.size(); i++) {
			if (owner.equals(stackHolders.get(i))) {

				flag = false;
			}
		}
		if (flag) {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$push", new BasicDBObject("recentData.stakeHolders", owner));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
	}
	
	
	/**
	 * Writes universe settings to child 1 only. universeCategory and universeType are each their
	 * list's first entry, but universeType is read whenever universeCategory has entries, so
	 * universeType must then be a non-empty list. universeYear's first entry is parsed with
	 * Integer.parseInt. documentUniverseYear is that number, 0 when the list is empty, and null
	 * when the key is absent.
	 */
	public void crossOverDocsRequested(ActionEvent event,BasicDBObject availData, BasicDBObject confData, BasicDBObject data,	MongoDBManager m_mongoMgr, int parentId, String creationTime) {
		int i = 0;
		BasicDBObject toUpdate = new BasicDBObject();
		BasicDBObject cond2 = new BasicDBObject();
		String universeCategory = availData.containsKey("universeCategory") ? (String) (((BasicDBList) availData.get("universeCategory")).size() > 0 ? ((BasicDBList) availData.get("universeCategory")).get(0) : "") : "";
		String universeType = availData.containsKey("universeCategory") ? (String) (((BasicDBList) availData.get("universeCategory")).size() > 0 ? ((BasicDBList) availData.get("universeType")).get(0) : "") : "";
		String Universe_Year= availData.containsKey("universeYear") ? (String) (((BasicDBList) availData.get("universeYear")).size() > 0 ? ((BasicDBList) availData.get("universeYear")).get(0) : "") : "";
		int universeYear = 0;
		if(!Universe_Year.isEmpty()) {
			universeYear = Integer.parseInt(Universe_Year);
		}
		if((availData.containsKey("universeYear") ? availData.get("universeYear") : null) != null) {
			toUpdate.append("recentData.documentUniverseYear", universeYear);
		} else {
			toUpdate.append("recentData.documentUniverseYear", null);
		}

		 String universeDescription = availData.containsKey("universeDescription") ? availData.getString("universeDescription") : "";
		BasicDBList auditTypesList = new BasicDBList();
		BasicDBList auditAreasList = new BasicDBList();
		
		BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
		String docsReqThreadId = ((BasicDBObject)childThreads.get(1)).getString("id");
		// for Docs request save
		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));

		toUpdate.append("recentData.universeCategory", universeCategory).append("recentData.universeType", universeType)
																		.append("recentData.universeDescription",universeDescription);
		BasicDBObject update = new BasicDBObject("$set", toUpdate);
		m_mongoMgr.update(cond, update, false, true, "thread");
	
	}
	
	/**
	 * Reads children 1 to 4 by position, so childThreads needs at least five entries. samplingType
	 * is the first entry of the samplingType list, or "" when the list is empty. Child 2 receives
	 * the whole list, while children 3 and 4 receive that string. recordLimit on child 2 is
	 * sampleSize, 0 when absent or null.
	 */
	public void updateSampleCases(ActionEvent event,BasicDBObject availData, BasicDBObject confData, BasicDBObject data,	MongoDBManager m_mongoMgr) {
		
		BasicDBList sampling = availData.keySet().contains("samplingType") ? (BasicDBList)availData.get("samplingType") : new BasicDBList();
		String samplingType = "";
		if(sampling.size()>0) {
			samplingType = (String) sampling.get(0);
		}
		String ManualType = availData.keySet().contains("manualType") ? availData.getString("manualType") : "";
		int sampleSize = availData.containsKey("sampleSize") ? availData.get("sampleSize") == null ? 0: availData.getInt("sampleSize") : 0;
		String scrubbingType = availData.keySet().contains("scrubbingType") ? availData.getString("scrubbingType") : "";
		
		BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
		String sampleCasesThreadId = ((BasicDBObject)childThreads.get(2)).getString("id");
		String sampleDocsThreadId = ((BasicDBObject)childThreads.get(3)).getString("id");
		String sampleTestingThreadId = ((BasicDBObject)childThreads.get(4)).getString("id");
		
		/*------- Send modeSelection to Docs request task threads----*/
		if(samplingType != null && !samplingType.isEmpty()) {
			// Only a chosen sampling type is copied to child 1 as modeSelection. An empty choice
			// leaves child 1's earlier value in place.
			String IntialDocsThreadId = ((BasicDBObject)childThreads.get(1)).getString("id");
			BasicDBObject cond0 = new BasicDBObject("id",Integer.parseInt(IntialDocsThreadId));
			BasicDBObject update0 = new BasicDBObject("$set", new BasicDBObject("recentData.modeSelection",samplingType));
			m_mongoMgr.update(cond0, update0, false, true, "thread");
		}
		
		// to update Sample selection thread
		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(sampleCasesThreadId));

		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.recordLimit",sampleSize).append("recentData.samplingType",sampling).append("recentData.manualType",ManualType));
		m_mongoMgr.update(cond, update, false, true, "thread");
				
		// to update sample documents thread
		BasicDBObject cond1 = new BasicDBObject("id", Integer.parseInt(sampleDocsThreadId));
		
		BasicDBObject update11 = new BasicDBObject("$set",new BasicDBObject("recentData.samplingType",samplingType));
		m_mongoMgr.update(cond1, update11, false, true, "thread");
		
		// to update sample Testing thread
		BasicDBObject cond2 = new BasicDBObject("id", Integer.parseInt(sampleTestingThreadId));

		BasicDBObject update21 = new BasicDBObject("$set",new BasicDBObject("recentData.samplingType",samplingType));
		m_mongoMgr.update(cond2, update21, false, true, "thread");
				
		// "NA" disables child 3 in the parent's child list. Otherwise child 2 is read back after
		// the write above, and child 3 is enabled unless that child's byPassSampleDocumentRequest
		// is "Yes", in which case nothing is written. Both paths edit confData's list in place and
		// need data to carry threadId.
		if (samplingType.equals("NA")) {
			BasicDBObject sampleDocChildObj = (BasicDBObject)childThreads.get(3);
			sampleDocChildObj.put("disabled", true);
			childThreads.put(3, sampleDocChildObj);
			int threadId = data.getInt("threadId");

			BasicDBObject con = new BasicDBObject("id", threadId);
			BasicDBObject updates = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads));
			m_mongoMgr.update(con, updates, false, true, "thread");
		} else {
			BasicDBObject sampleSelectionChildData = MongoDBManager.getInstance().findOne(cond, "thread");
			BasicDBObject sampleSelectionRecentData = (BasicDBObject) sampleSelectionChildData.get("recentData");
			
			String byPassSampleDocumentRequest = sampleSelectionRecentData.keySet().contains("byPassSampleDocumentRequest")? sampleSelectionRecentData.getString("byPassSampleDocumentRequest") : "No";
		
			if(!(byPassSampleDocumentRequest.equals("Yes"))) {
				BasicDBObject sampleDocChildObj = (BasicDBObject)childThreads.get(3);
				sampleDocChildObj.put("disabled", false);
				childThreads.put(3, sampleDocChildObj);
				int threadId = data.getInt("threadId");
				
				BasicDBObject con = new BasicDBObject("id", threadId);
				BasicDBObject updates = new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads));
				m_mongoMgr.update(con, updates, false, true, "thread");
			}
		
		}
	}
	
	/**
	 * Sets recentData.auditor on all children in one $in update. With no children the $in list is
	 * empty and nothing matches. A missing assignee list writes an empty list, and errors are
	 * printed while the caller carries on.
	 */
	private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData,
			int threadId) {
		try {
			BasicDBList auditorInfo = (BasicDBList) (recentData
					.get("issueCorrectionAssignedToUsers") != null
							? recentData.get("issueCorrectionAssignedToUsers")
							: new BasicDBList());
			BasicDBList childInfo = (BasicDBList) (confData.get("childThreads") != null ? confData.get("childThreads")
					: new BasicDBList());
			BasicDBList childIds = new BasicDBList();
			if (childInfo.size() > 0) {
				for (Object child : childInfo) {
					BasicDBObject childObj = (BasicDBObject) child;
					childIds.add(Integer.parseInt(childObj.getString("id")));
				}
			}
			BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", childIds));
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.auditor", auditorInfo));
			m_mongoMgr.update(cond, update, false, true, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Creating default Audit Engagement information grid in parent recent data
	private void CreatingAuditInfoGrid(int threadId, MongoDBManager m_mongoMgr)	throws JSONException {
		
		BasicDBObject InfoFieldGridData = new BasicDBObject();
		BasicDBList AuditInfoGridList = new BasicDBList();
		
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "1")
				.append("auditPhaseName", "Audit Engagement")
				.append("phaseStartDate", "").append("phaseEndDate", "").append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "2")
				.append("auditPhaseName", "Notifications")
				.append("phaseStartDate", "").append("phaseEndDate", "").append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "3")
				.append("auditPhaseName", "Universe and Documents")
				.append("phaseStartDate", "").append("phaseEndDate", "").append("phaseCompleted", "No"));

		AuditInfoGridList.add(InfoFieldGridData);
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "4")
				.append("auditPhaseName", "Sample Selection")
				.append("phaseStartDate", "")
				.append("phaseEndDate", "")
				.append("phaseCompleted", "No"));

		AuditInfoGridList.add(InfoFieldGridData);
		InfoFieldGridData = new BasicDBObject(
				new BasicDBObject("slNo", "5").append("auditPhaseName", "Sample Documents")
						.append("phaseStartDate", "").append("phaseEndDate", "").append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "6")
				.append("auditPhaseName", "Sample Testing")
				.append("phaseStartDate", "")
				.append("phaseEndDate", "")
				.append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "7")
				.append("auditPhaseName", "Preliminary Audit Report")
				.append("phaseStartDate", "").append("phaseEndDate", "").append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);
		InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo", "8")
				.append("auditPhaseName", "Final Audit Report")
				.append("phaseStartDate", "").append("phaseEndDate", "").append("phaseCompleted", "No"));
		AuditInfoGridList.add(InfoFieldGridData);
		
		// Rows carry slNo "1" to "8" as strings, empty dates and phaseCompleted "No". This $set
		// replaces any grid already stored, with upsert and multi off.
		BasicDBObject updatePhaseGridset = new BasicDBObject("$set",new BasicDBObject("recentData.InfoFieldGrid",AuditInfoGridList));
		BasicDBObject cond = new BasicDBObject("id", threadId);
		m_mongoMgr.update(cond,updatePhaseGridset, false, false,"thread" );
		
	}
	
	//Updating status of Audit Engagement information
	private void updateAuditInfoGrid(String slno, String auditTempName,String start_date,String complete_date, BasicDBObject auditParentData,String completed, int threadId, MongoDBManager m_mongoMgr) throws JSONException {
		
		// Scans the grid passed in, not the stored one, for rows named auditTempName, and replaces
		// each match whole at its index; for example, a match at position 0 sets
		// recentData.InfoFieldGrid.0. slNo becomes the passed string. An empty or missing grid, or
		// no match, writes nothing. The index only addresses the right stored row when the passed
		// grid has the stored order.
		BasicDBList InfoFieldGrid = (BasicDBList) auditParentData.get("InfoFieldGrid") != null ? (BasicDBList) auditParentData.get("InfoFieldGrid")  : new BasicDBList();
		BasicDBObject InfoFieldGridData = new BasicDBObject();
		
		if(InfoFieldGrid.size() > 0 ) {
			for(int i =0; i < InfoFieldGrid.size(); i++) {
				if(((BasicDBObject)InfoFieldGrid.get(i)).getString("auditPhaseName").equals(auditTempName)) {
                  InfoFieldGridData = new BasicDBObject(new BasicDBObject("slNo",slno ).append("auditPhaseName", auditTempName).append("phaseStartDate", start_date).append("phaseEndDate", complete_date).append("phaseCompleted", completed));	
                  BasicDBObject updatePhaseGridset = new BasicDBObject("$set",new BasicDBObject("recentData.InfoFieldGrid." + i, InfoFieldGridData));
				  BasicDBObject cond = new BasicDBObject("id", threadId);
				  m_mongoMgr.update(cond,updatePhaseGridset, false, false,"thread" );
				}					
			}
		}
		
	}
	
	/**
	 * Appends one row to the stored auditStartDateChangeGrid. slNo is the row count in
	 * auditParentData plus one, so two earlier rows give 3. The count comes from the submitted
	 * data, not the stored list. modificationDate is the current time formatted in GMT.
	 */
	private void updateAuditStartDateGrid(String old_start_date,String new_start_date,String auditStartChangeReason,String auditStartChangeDescription,BasicDBObject auditParentData,int threadId,MongoDBManager m_mongoMgr,String userName) throws JSONException {
		BasicDBList auditDateChangeGrid = (BasicDBList) auditParentData.get("auditStartDateChangeGrid") != null ? (BasicDBList) auditParentData.get("auditStartDateChangeGrid"): new BasicDBList();
				
		Calendar calendar = Calendar.getInstance();
		Date now = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		System.out.println(simpleDateFormat.format(now));
	     		
		int gridLen =0;
		gridLen = (auditDateChangeGrid.size() > 0) ? auditDateChangeGrid.size() + 1 : 1;
					
		BasicDBObject auditStartDateChangeGrid = new BasicDBObject();
		auditStartDateChangeGrid = new BasicDBObject(new BasicDBObject("slNo", gridLen)
				 .append("old_AuditStartDate", old_start_date)
				 .append("new_AuditStartDate", new_start_date)
				 .append("auditStartDateChangeReason", auditStartChangeReason)
				 .append("auditStartDateChangeDescription", auditStartChangeDescription)
				 .append("startDateModifiedBy", userName)
				 .append("modificationDate",simpleDateFormat.format(now)));
			
		BasicDBObject updateStartDateGridset = new BasicDBObject("$push",new BasicDBObject("recentData.auditStartDateChangeGrid", auditStartDateChangeGrid));
		BasicDBObject cond = new BasicDBObject("id", threadId);
		m_mongoMgr.update(cond, updateStartDateGridset, false, false, "thread");
	}
	
	
	/**
	 * Works like the start-date history but for the due date. slNo follows the count in
	 * auditParentData's auditDueDateChangeGrid, and the timestamp is again in GMT.
	 */
	private void updateAuditDueDateGrid(String old_due_date,String new_due_date, String auditEndChangeReason, String auditEndChangeDescription,	BasicDBObject auditParentData, int threadId, MongoDBManager m_mongoMgr,String userName) throws JSONException {
		
		BasicDBList auditDateChangeGrid = (BasicDBList) auditParentData.get("auditDueDateChangeGrid") != null ? (BasicDBList) auditParentData.get("auditDueDateChangeGrid"): new BasicDBList();
		
		Calendar calendar = Calendar.getInstance();
		Date now = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		System.out.println(simpleDateFormat.format(now));

		int gridLen = 0;
		gridLen = (auditDateChangeGrid.size() > 0) ? auditDateChangeGrid.size() + 1 : 1;	
		BasicDBObject auditDueDateChangeGrid = new BasicDBObject();
		auditDueDateChangeGrid = new BasicDBObject(new BasicDBObject("slNo", gridLen)
						 .append("old_AuditDueDate", old_due_date)
						 .append("new_AuditDueDate", new_due_date)
						 .append("auditDueDateChangeReason", auditEndChangeReason)
						 .append("auditDueDateChangeDescription", auditEndChangeDescription)
						 .append("DueDateModifiedBy", userName)
						 .append("modificationDate",simpleDateFormat.format(now)));
		BasicDBObject updateDueDateGridset = new BasicDBObject("$push",	new BasicDBObject("recentData.auditDueDateChangeGrid", auditDueDateChangeGrid));
		BasicDBObject cond = new BasicDBObject("id", threadId);
		
		m_mongoMgr.update(cond, updateDueDateGridset, false, false, "thread");

	}

	
	/**
	 * Appends one sampleSizeRevisionHistory row with the old size, the new size and the user. slNo
	 * is the submitted history length plus one. Unlike the date histories, the timestamp uses the
	 * default time zone with a numeric offset.
	 */
	private void updateAuditSampleSizeGrid(int old_SampleSize, int new_SampleSize, BasicDBObject auditParentData, int threadId,MongoDBManager m_mongoMgr,String userName) throws JSONException {
		
		BasicDBList sampleSizeRevisionHistory = (BasicDBList) auditParentData.get("sampleSizeRevisionHistory") != null ? (BasicDBList) auditParentData.get("sampleSizeRevisionHistory"): new BasicDBList();
		
		Calendar calendar = Calendar.getInstance();
		Date now = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");

		System.out.println(simpleDateFormat.format(now));

		int gridLen = 0;
		gridLen = (sampleSizeRevisionHistory.size() > 0) ? sampleSizeRevisionHistory.size() + 1: 1;
		BasicDBObject sampleSizeChangeGrid = new BasicDBObject();
		sampleSizeChangeGrid = new BasicDBObject(new BasicDBObject("slNo", gridLen)
						.append("originalSampleSize", old_SampleSize)
						.append("changedSampleSize",new_SampleSize)
						.append("sampleModifiedBy",userName)
						.append("sampleModificationDate", simpleDateFormat.format(now)));

		BasicDBObject updateSampleSizeGridset = new BasicDBObject("$push",new BasicDBObject("recentData.sampleSizeRevisionHistory", sampleSizeChangeGrid));
		BasicDBObject cond = new BasicDBObject("id", threadId);
		m_mongoMgr.update(cond, updateSampleSizeGridset, false, false, "thread");

	}
	
	static int phasevars = 0;
	//Phase change event
	private void updatePhasechangeGrid(String auditPhase, int auditCompletionPercentage,int threadId,MongoDBManager m_mongoMgr,String auditStatus,String userName,BasicDBObject auditParentData,String auditStatusDate,ActionEvent event,BasicDBObject availData,BasicDBObject data) throws JSONException {

		// Appends one phase row, then sets auditPhase, auditCompletionPercentage and auditStatus
		// on the parent and sets availData's auditPhase. The requested phase and percentage can be
		// overridden by the history read from auditParentData's phaseChangeGrid; every call site
		// passes the same availData for both auditParentData and availData.
		phasevars++;
		int gridLen = 0;
		Boolean flag = true;
		BasicDBObject phaseChangeData = new BasicDBObject();
		BasicDBObject cond = new BasicDBObject("id", threadId);
		
		String oldAuditPhase = auditParentData.containsKey("auditPhase") ? auditParentData.getString("auditPhase") : ""; 
		
         BasicDBList  PhaseGrid =  (BasicDBList) auditParentData.get("phaseChangeGrid") != null ? (BasicDBList) auditParentData.get("phaseChangeGrid"): new BasicDBList();
         gridLen = (PhaseGrid.size() > 0) ?  PhaseGrid.size() + 1 : 1; 
		 // If any earlier row's auditPercent exceeds the requested percentage, the first such row
		 // switches the percentage to the last row's value and clears flag. The phase loop then
		 // takes the last row's phase when flag is clear or when the requested phase already
		 // appears. For example, rows Scoping 10 and Scoping CO Review 15 with a request of Not
		 // Started 0 record Scoping CO Review at 15, while a request of Scoping CO Review 15
		 // against only Scoping 10 is kept as requested.
		 if(PhaseGrid.size() > 0) {
			 int [] auditPercent = new int[PhaseGrid.size()];
			 String [] capturedPhases = new String[PhaseGrid.size()];
			 // Stored rows must hold auditPhases as a String and auditPercent as an Integer,
			 // because both are cast directly.
			 for(int i=0; i<PhaseGrid.size(); i++ ) {
				 BasicDBObject phaseObj = (BasicDBObject)PhaseGrid.get(i);
				 capturedPhases[i] = ((String)phaseObj.get("auditPhases")).trim();
				 auditPercent[i] = (Integer)phaseObj.get("auditPercent") ;
			 }
				for (int element : auditPercent) {
					if (element > auditCompletionPercentage) {
						if (element != 0) {
							auditCompletionPercentage = auditPercent[auditPercent.length - 1];
							flag = false;
						}
						break;
					}
				}
			    
				for (String element : capturedPhases) {
					if (element.equals(auditPhase) || (!flag)) {
						if (element != null) {
							auditPhase = capturedPhases[capturedPhases.length - 1];
						}
						break;
					}
				}
		 }
			    

		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy");
		Date date = new Date();

		Calendar calendar = Calendar.getInstance();
		Date now = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");

		System.out.println(simpleDateFormat.format(now));

		// slNo and currentFlag both equal the new row count, so a grid that held 2 rows gets 3.
		// eventOrder is the percentage divided by ten and rounded up: 15 gives 2, 10 gives 1 and 0
		// gives 0.
		phaseChangeData = new BasicDBObject(new BasicDBObject("", "")
				.append("slNo", gridLen).append("bundleNo", "8003").append("auditPercent", auditCompletionPercentage)
				.append("eventName", auditPhase).append("eventOutput", "")
				.append("createdOn", simpleDateFormat.format(now))
				.append("createdBy", userName)
				.append("currentFlag", gridLen).append("auditPhases", auditPhase).append("auditStats", auditStatus)
				.append("auditStatusDate",auditStatusDate).append("eventOrder",(int)Math.ceil(auditCompletionPercentage / 10.0))); 

		BasicDBObject updatePhaseGridset = new BasicDBObject("$push",new BasicDBObject("recentData.phaseChangeGrid", phaseChangeData));

		m_mongoMgr.update(cond, updatePhaseGridset, false, false, "thread");
		
        BasicDBObject conds = new BasicDBObject("id", threadId);
		// This second update keeps the summary fields in step with the new last row, using the
		// phase and percentage after any override.
		BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.auditPhase", auditPhase)
																	.append("recentData.auditCompletionPercentage",auditCompletionPercentage)
																	.append("recentData.auditStatus",auditStatus));	
		m_mongoMgr.update(conds,set, false, false, "thread");
         
		// The final phase is written back into availData so the caller's later steps and the alert
		// see it. The alert fires only when that phase differs from the one availData held on
		// entry.
		availData.append("auditPhase", auditPhase);
		
		if(!oldAuditPhase.equals(auditPhase)) {
			auditPhaseChangeNotification(event, availData, data);
		}
		
	}
	
	
	/* updating Scoping grids ---------------------*/
	private void updateScopingGrids(BasicDBObject availData, MongoDBManager m_mongoMgr, BasicDBObject confData,	int parentId, String reviewStartDate, String reviewEndDate) {
		
		// These lists are declared outside the loops and renewed for each row, so each row
		// holds only the last document of its own tool or regulation.
		BasicDBList ToolDocuments = new BasicDBList();
		BasicDBList ToolsupportingDocuments = new BasicDBList();
		BasicDBList RegDocuments = new BasicDBList();
		BasicDBList RegsupportingDocuments = new BasicDBList();
		
		// Works on child 0. Its stored scopeAuditToolGrid and scopeRegulationGrid are rebuilt row
		// by row and written back in one $set. Each row keeps its ids, titles, descriptions,
		// author lists and upload fields, and takes the review dates as its effective start and
		// end. Only the last entry of each document list is kept, so documents d1, d2, d3 become
		// just d3. Every row's document and supporting-document lists must be present.
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		String scopingID = ((BasicDBObject) childThreads.get(0)).getString("id");

		BasicDBObject cond0 = new BasicDBObject("id", Integer.parseInt(scopingID));
		BasicDBObject auditFirstChildData = MongoDBManager.getInstance().findOne(cond0, "thread");
		BasicDBObject scopingRecentData = (BasicDBObject) auditFirstChildData.get("recentData");
		
		BasicDBList scopeAuditToolGrid = scopingRecentData.keySet().contains("scopeAuditToolGrid") ? (BasicDBList) scopingRecentData.get("scopeAuditToolGrid") : new BasicDBList();
		BasicDBList FinalAuditToolGridData = new BasicDBList();
		BasicDBList FinalRegulationGrid = new BasicDBList();
		
		if (scopeAuditToolGrid.size() > 0) {
			for (int i = 0; i < scopeAuditToolGrid.size(); i++) {
				BasicDBObject AuditToolGridData = new BasicDBObject();
				AuditToolGridData.put("","");
				ToolDocuments = new BasicDBList();
				ToolsupportingDocuments = new BasicDBList();
				AuditToolGridData.put("auditToolID",	((BasicDBObject) scopeAuditToolGrid.get(i)).getString("auditToolID"));
				AuditToolGridData.put("auditToolTitle", ((BasicDBObject) scopeAuditToolGrid.get(i)).getString("auditToolTitle"));
				AuditToolGridData.put("auditToolEffectiveStartDate", reviewStartDate);
				AuditToolGridData.put("auditToolEffectiveEndDate", reviewEndDate);
				AuditToolGridData.put("auditToolDescription",((BasicDBObject) scopeAuditToolGrid.get(i)).getString("auditToolDescription"));
				
				BasicDBObject AuditToolVal = (BasicDBObject) scopeAuditToolGrid.get(i);
				BasicDBList Documents = (BasicDBList)AuditToolVal.get("auditToolDocuments");
				BasicDBList supportingDocuments = (BasicDBList)AuditToolVal.get("supportingDocuments");
				BasicDBList author = (BasicDBList)AuditToolVal.get("auditToolAuthor");
				BasicDBList auditToolAuthor_DataSet =  (BasicDBList)AuditToolVal.get("auditToolAuthor_DataSet");
				
				if (Documents.size() > 0)  {
					int last=Documents.size()-1;
					BasicDBObject reqDocVal = (BasicDBObject)Documents.get(last);
					ToolDocuments.add(reqDocVal);
				}
				
				if(supportingDocuments.size() > 0 ) {
					int last=supportingDocuments.size()-1;
					BasicDBObject reqDocVal = (BasicDBObject)supportingDocuments.get(last);
					ToolsupportingDocuments.add(reqDocVal);
				}
					
				AuditToolGridData.put("auditToolAuthor", author);
				AuditToolGridData.put("auditToolAuthor_DataSet", auditToolAuthor_DataSet);
				AuditToolGridData.put("auditToolDocuments",ToolDocuments);
				AuditToolGridData.put("supportingDocuments", ToolsupportingDocuments);
				AuditToolGridData.put("uploadDate", ((BasicDBObject) scopeAuditToolGrid.get(i)).getString("uploadDate"));
				AuditToolGridData.put("auditToolUploadedBy", ((BasicDBObject) scopeAuditToolGrid.get(i)).getString("auditToolUploadedBy"));
				FinalAuditToolGridData.add(AuditToolGridData);
			}
		}
		
		BasicDBList scopeRegulationGrid = scopingRecentData.keySet().contains("scopeRegulationGrid") ? (BasicDBList) scopingRecentData.get("scopeRegulationGrid") : new BasicDBList();
		if (scopeRegulationGrid.size() > 0) {
			for (int i = 0; i < scopeRegulationGrid.size(); i++) {
				BasicDBObject RegulationGridData = new BasicDBObject();
				RegulationGridData.put("", "");
				RegDocuments = new BasicDBList();
				RegsupportingDocuments = new BasicDBList();
				RegulationGridData.put("regulationToolID",((BasicDBObject) scopeRegulationGrid.get(i)).getString("regulationToolID"));
				RegulationGridData.put("regulationTitle",((BasicDBObject) scopeRegulationGrid.get(i)).getString("regulationTitle"));
				RegulationGridData.put("regulationEffectiveStartDate", reviewStartDate);
				RegulationGridData.put("regulationEffectiveEndDate", reviewEndDate);
				RegulationGridData.put("regulationDescription",((BasicDBObject) scopeRegulationGrid.get(i)).getString("regulationDescription"));
				
				BasicDBObject RegulationVal = (BasicDBObject) scopeRegulationGrid.get(i);
				BasicDBList Documents = (BasicDBList)RegulationVal.get("regulationDcuments");
				BasicDBList supportingDocuments = (BasicDBList)RegulationVal.get("regulationSupportingDocuments");
				BasicDBList author = (BasicDBList)RegulationVal.get("regulationAuthor");
				BasicDBList regulationAuthor_DataSet =  (BasicDBList)RegulationVal.get("regulationAuthor_DataSet");
				
				if (Documents.size() > 0) {
					int last=Documents.size()-1;
					BasicDBObject reqDocVal = (BasicDBObject)Documents.get(last);
					RegDocuments.add(reqDocVal);
				}
				if (supportingDocuments.size() > 0) {
					int last=supportingDocuments.size()-1;
					BasicDBObject reqDocVal = (BasicDBObject)supportingDocuments.get(last);
					RegsupportingDocuments.add(reqDocVal);
				}
				
	            RegulationGridData.put("regulationAuthor", author);
	            RegulationGridData.put("regulationAuthor_DataSet", regulationAuthor_DataSet);
	            RegulationGridData.put("regulationDcuments",RegDocuments);
	            RegulationGridData.put("regulationSupportingDocuments", RegsupportingDocuments);
				RegulationGridData.put("regulationUploadDate",((BasicDBObject) scopeRegulationGrid.get(i)).getString("regulationUploadDate"));
				RegulationGridData.put("regulationUploadedBy",((BasicDBObject) scopeRegulationGrid.get(i)).getString("regulationUploadedBy"));
				FinalRegulationGrid.add(RegulationGridData);
			}
			
		}

		// A grid that is missing on the child is written back as an empty list.
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.scopeAuditToolGrid",FinalAuditToolGridData).append("recentData.scopeRegulationGrid", FinalRegulationGrid));
		m_mongoMgr.update(cond0, update, false, true, "thread");
	}
	
	/**
	 * Sent on every reply with an active process scope. It has the same payload shape as the
	 * phase-change alert, under its own appKey, with no notifyDirector test.
	 */
	private void auditEngagementAssignmentNotification(ActionEvent event2, BasicDBObject availData,BasicDBObject threadInfo) {
		try{	 

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString()); 

			BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "AUDIT ENGAGEMENT ASSIGNMENT");
			data.put("event", "create/update");

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);

		}
		catch (Exception e) {
			e.printStackTrace();
		}	 
	}
	
	/**
	 * Builds an insert alert with appKey AUDIT from the given recentData, thread id and thread
	 * info. It needs no session, and errors are only printed.
	 */
	public void sendAuditCreatedNotification(BasicDBObject recentData, int threadId, BasicDBObject threadInfo) {
		try{ 
			
			BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadId", threadId).append("threadInfo", threadInfo);
			data.put("appKey", "AUDIT");
			data.put("event", "insert");

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString()); 
			alert_mgr.executeAlertEnginePolicy(event);

		}
		catch (Exception e) {
			e.printStackTrace();
		}	 
	}
	
	public void sendEmailNotification(BasicDBObject recentData){
		try{
			String FS = File.separator;
			String configFile = CryptoHandler.getDecryptedFileContent(
					AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			String USER_AGENT = "Mozilla/5.0";
			String url = props.getProperty("MailserviceProtocol")+"://"+props.getProperty("MailserviceHost")+":"+props.getProperty("MailservicePort")+"/"+props.getProperty("MailService")+"/";
			
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			
			//add reuqest header
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			BasicDBObject src = new BasicDBObject();
			src.put("appKey", "MAIL_SERVICE_APP_KEY");
			src.put("event", "mailService");
			src.put("to", recentData.keySet().contains("to") ? recentData.get("to") : new BasicDBList());
			src.put("cc", recentData.keySet().contains("cc") ? recentData.get("cc") : new BasicDBList());
			src.put("bcc", recentData.keySet().contains("bcc") ? recentData.get("bcc") : new BasicDBList());
			src.put("from", recentData.keySet().contains("from") ? recentData.get("from") : "");
			src.put("sub", recentData.keySet().contains("subject") ? recentData.get("subject") : "");
			src.put("content", recentData.keySet().contains("message") ? recentData.get("message") : "");

			String urlParameters = "details=" + URLEncoder.encode(src.toString(), "UTF-8");

			// Send post request
			con.setDoOutput(true);
			try {
				// The response is read and discarded, and failures are only printed.
				try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
					wr.writeBytes(urlParameters);
					wr.flush();
				}

				try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
				}
			} finally {
				// disconnect runs whether or not the write and the read succeeded.
				con.disconnect();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
}

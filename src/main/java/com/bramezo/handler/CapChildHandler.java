/*
 * Keeps a CAP parent thread and its child step threads in the "thread" collection in step, and
 * raises alert-engine notifications, in response to events on one child step. When a thread is
 * created, only a bundle 8102 child gets the parent's issue fields copied in. On a first or next
 * reply, execute does the following in order: it records comments, sends accept/reject alerts, and
 * runs the status, date, grid and sharing updates for bundle 8102, 8104 or 8105. It then copies
 * the parent's CAPStatus and this thread's monitoring grid to the siblings. Parent data is read
 * once as a snapshot. Most helpers catch and print their own exceptions, so one failing step does
 * not stop the next.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Holds no instance state apart from the static logger. Each call to execute gathers its inputs
 * from the event data and MongoDBManager afresh, so one instance can serve successive events.
 */
public class CapChildHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * The shape of data depends on mode. On creation the fields sit at the top level (recentData,
	 * configData, id, bundleId, ownerId). On replies the submitted state is newRecentData, and the
	 * stored thread sits under data with its own recentData. Any mode other than creation, first
	 * reply or next reply reads its inputs and loads the parent, but then writes nothing.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		// The platform separator keeps the built path valid on both Windows and Unix file systems.
		String FS = File.separator;
		// The properties file is stored encrypted under WEB-INF/classes, so it is decrypted to
		// text first. A missing file or a failed decryption throws out of execute before any
		// thread is read or written.
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");

		Properties props = new Properties();
		// Parses the decrypted text in the standard key=value properties format; a malformed
		// escape here also aborts execute.
		props.load(new StringReader(configFile));
		BasicDBObject result = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		BasicDBObject prevRecentData = new BasicDBObject();
		BasicDBList documents = new BasicDBList();
		// These defaults hold only until one of the two branches below assigns them from data.
		int bundleId = 0;
		String ownerId = "";
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// configData is optional on creation; an empty object is used when the key is absent,
			// so later reads need no null checks.
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			// A new thread's own id is under the top-level id key here, whereas reply events carry
			// it as threadId.
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			// newRecentData is what the user just submitted. It is the source of every value
			// written below, and getBiggestDate rewrites two of its date fields in place.
			availData = (BasicDBObject) data.get("newRecentData");
			// The stored thread may be missing from a reply event; an empty object is then used so
			// that configData and ownerId resolve to defaults.
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) (dataAvail.keySet().contains("configData") ? dataAvail.get("configData") : new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			// documents feeds the DELIVERABLE DOCUMENTS rows that updateDocumentCollectionGrid
			// builds for bundle 8102.
			documents = (BasicDBList) dataAvail.get("documents");
			ownerId = dataAvail.getString("ownerId");
			// prevRecentData is the thread's state before this reply. Several steps compare it
			// with availData so that they act only on what changed: grid-change alerts, the CAP
			// extension alert and the removal of un-shared names.
			prevRecentData = (BasicDBObject) ((BasicDBObject) data.get("data")).get("recentData");
		}
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// parentInfo is loaded once, by availData.parentId, before any update in this call. Later
		// reads of parentInfo, such as the CAPStatus check for bundle 8102, therefore see the
		// parent as it was when the event arrived.
		BasicDBObject parentInfo = getParentInfo(m_mongoMgr, availData);
		if (mode == IHandler.ON_THREAD_CREATED) {
			// On creation only a bundle 8102 child receives the parent's issue details; creating
			// any other bundle writes nothing here.
			if (bundleId == 8102) {
				updateIssueDetailInIssueCorrection(m_mongoMgr, threadId, parentInfo);
			}
		} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {

			// updateComment and acceptRejectFunctionality have no catch of their own. An exception
			// from either leaves execute before BoxChildProcess and all of the bundle-specific
			// steps run.
			updateComment(event, availData, parentInfo, threadId, m_mongoMgr, data);
			acceptRejectFunctionality(event, availData, parentInfo, data);

			// The new instance is not kept, so only its constructor's work matters. It runs after
			// comments and accept/reject alerts, and before the bundle-specific updates.
			new BoxChildProcess(event, availData, confData, threadId, mode, ownerId, bundleId, parentInfo, data);

			// Read once, before the bundle-specific steps run. getBiggestDate later changes other
			// availData fields but not this one, so the completion check below sees the submitted
			// status.
			String subProcessStatus = availData.keySet().contains("subProcessStatus") ? availData.getString("subProcessStatus") : "";

			// update as issue correction status
			if (bundleId == 8102) {

				// The parent's current CAPStatus is the first element of its CAPStatus list. An
				// absent or empty list skips the status update below entirely.
				BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.get("recentData") != null ? parentInfo.get("recentData") : new BasicDBObject());
				BasicDBList CAPStatus = (BasicDBList) (parentRecentData.get("CAPStatus") != null ? parentRecentData.get("CAPStatus") : new BasicDBList());
				if (CAPStatus.size() > 0) {
					String currCAPStatus = (String) CAPStatus.get(0);
					// Once the parent shows "CAP Completed - Monitoring In Progress", an 8102
					// reply no longer moves CAPStatus back to review, even with subProcessStatus
					// CAP Submitted or CAP Deliverables Submitted.
					if (!currCAPStatus.equalsIgnoreCase("CAP Completed - Monitoring In Progress")) {
						updateAsIssueCorrStatus(event, parentInfo, availData, m_mongoMgr, data);
					}
				}
				// updateInCapDetail must run before the steps after it. Through getBiggestDate it
				// rewrites beneficiaryOutreachCompleted and operationalRemediationCompleted in
				// availData from the grid due dates, and updateTodaysDateRef and the alert
				// payloads then carry the recalculated values.
				updateInCapDetail(threadId, parentInfo, availData, m_mongoMgr, data);
				updateTodaysDateRef(threadId, availData, m_mongoMgr);
				sendCAPExtensionChangeNotification(event, parentInfo, data, availData, prevRecentData);
				// Only removals are applied. Names dropped from sharedWith since prevRecentData
				// are pulled from the parent's stakeHolders here, and from this thread's
				// assignedTo on the next line.
				updateAssignedTo(m_mongoMgr, parentInfo.getInt("id"), availData, prevRecentData, "sharedWith", "stakeHolders");
				updateAssignedTo(m_mongoMgr, threadId, availData, prevRecentData, "sharedWith", "assignedTo");

				// Rebuilds this thread's document summary grid on every 8102 reply, so its
				// contents always follow the current grids and document list.
				updateDocumentCollectionGrid(m_mongoMgr, threadId, availData, documents);

				sendMonitoringGridChangeNotification(event, parentInfo, data, availData, prevRecentData);

			} else if (bundleId == 8104) {
				// This runs before the pulls at 108-110. The first name currently in cdrSharedWith
				// is added first unless already there, and afterwards only names dropped since
				// prevRecentData are pulled.
				updateCompDeptRevSharedWithToOther(parentInfo, availData, m_mongoMgr);

				// update as comp dept rev status
				updateAsCompDeptRevStatus(parentInfo, availData, m_mongoMgr, event, data, prevRecentData);
				// The same removed cdrSharedWith names are pulled three times: from the parent's
				// stakeHolders, from this thread's assignedTo and from the parent's assignedTo.
				updateAssignedTo(m_mongoMgr, parentInfo.getInt("id"), availData, prevRecentData, "cdrSharedWith", "stakeHolders");
				updateAssignedTo(m_mongoMgr, threadId, availData, prevRecentData, "cdrSharedWith", "assignedTo");
				updateAssignedTo(m_mongoMgr, parentInfo.getInt("id"), availData, prevRecentData, "cdrSharedWith", "assignedTo");
				sendComplianceOfcrReviewGridChangeNotification(event, parentInfo, data, availData, prevRecentData);

				// Unlike the grid-change alert above, this one is not compared with
				// prevRecentData. It depends only on the current cdr_monitoringTableData rows, so
				// it is sent again on each reply while every row is unrejected.
				sendComplianceDeptMonitoringCompletedNotification(event, parentInfo, data, availData, m_mongoMgr);

			} else if (bundleId == 8105) {
				// update cap closure status
				updateAsCapClosStatus(event, parentInfo, availData, data, m_mongoMgr);
				// updateAsCapClosStatus has already been called on the line above, so the parent's
				// CAPStatus is updated before any of the 8105 notifications are built.
				BasicDBList cl_monitoringTableData = (BasicDBList) (availData.get("cl_monitoringTableData") != null ? availData.get("cl_monitoringTableData")
						: new BasicDBList());
				BasicDBList prev_cl_monitoringTableData = (BasicDBList) (prevRecentData.get("cl_monitoringTableData") != null
						? prevRecentData.get("cl_monitoringTableData") : new BasicDBList());
				// An absent grid on either side counts as an empty list. For example, no grid
				// before and none now gives two empty lists, which are equal, so no alert is sent.
				if (!cl_monitoringTableData.equals(prev_cl_monitoringTableData)) {
					sendCapAnalystFinalMonitoringNotification(event, parentInfo, data, availData, m_mongoMgr);
				}
				// Checked on every 8105 reply, case-insensitively. The alert is repeated each time
				// the submitted field still says Yes.
				String isMonitoringCompleted = availData.getString("isMonitoringCompletedDup") != null ? availData.getString("isMonitoringCompletedDup") : "";
				if (isMonitoringCompleted.equalsIgnoreCase("Yes")) {
					sendCapAnalystMonitoringCompletedNotification(event, parentInfo, data, availData, m_mongoMgr);
				}
				String validationResultDuplicate = availData.getString("validationResultDuplicate") != null ? availData.getString("validationResultDuplicate") : "";
				System.out.println("validationResultDuplicate--------------------" + validationResultDuplicate);
				// Only "Pass" and "Fail", in any letter case, send an alert; any other value or an
				// absent field sends nothing.
				if (validationResultDuplicate.equalsIgnoreCase("Pass")) {

					sendValidationReviewPassNotification(event, parentInfo, data, availData, m_mongoMgr);
				}
				if (validationResultDuplicate.equalsIgnoreCase("Fail")) {
					sendValidationReviewFailNotification(event, parentInfo, data, availData, m_mongoMgr);
				}
			}
			// Any of the four completion statuses, in any letter case, triggers the completion
			// alert for the current bundle. For example, "cap closed" on an 8104 reply sends the
			// compliance review completion alert.
			if (subProcessStatus.equalsIgnoreCase("CAP Deliverables Submitted") || subProcessStatus.equalsIgnoreCase("CAP Accepted & Completed")
					|| subProcessStatus.equalsIgnoreCase("CAP Completed") || subProcessStatus.equalsIgnoreCase("CAP Closed")) {

				if (bundleId == 8102) {
					issueCorrectionCompletionNotification(event, parentInfo, availData, data);
				} else if (bundleId == 8104) {
					functionalReviewCompletionNotification(event, parentInfo, data);
				} else if (bundleId == 8105) {
					capClosureCompletion(event, parentInfo, availData, data);
					// Runs after updateAsCapClosStatus has written the parent's CAPStatus to the
					// database. closeIssueStatus re-reads CAP statuses from the database, so it
					// can see this parent as Closed.
					closeIssueStatus(availData, parentInfo, m_mongoMgr);
				}
			}
			// Runs on every reply for every bundle. updateParentCAPStatus re-reads the parent, so
			// the children receive the CAPStatus written earlier in this call, not the snapshot in
			// parentInfo.
			updateParentCAPStatus(parentInfo, m_mongoMgr);
			// Last step: it pushes this thread's monitoring grid into its two sibling bundles
			// after every comparison against prevRecentData above has been made.
			updateMonitoringTable(availData, bundleId, m_mongoMgr);
		}

	}

	/**
	 * This is the shape shared by most senders here. It loads every thread whose
	 * recentData.parentId is the parent's id and takes the sender's profile from the session
	 * attribute userProfileInfo. It builds one payload tagged with an appKey and event "update",
	 * wraps it in a one-element list serialized to a string, and hands it to AlertManager on a
	 * fresh ActionEvent as the "src" parameter.
	 */
	private void sendCapAnalystMonitoringCompletedNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData,
			MongoDBManager m_mongoMgr) {

		try {

			System.out.println("sendCapAnalystMonitoringCompletedNotification -------------");
			BasicDBObject cond = new BasicDBObject("recentData.parentId", parentInfo.getInt("id"));
			BasicDBList CAPData = m_mongoMgr.find(cond, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());

			HttpSession session = event2.getSession(false);
			// The profile is stored in the session as JSON text, so it is parsed and later
			// re-serialized into the payload as a string.
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			// parentInfo and CAPData go in as serialized strings, while threadInfo and recentData
			// go in as nested objects. Alert policies reading this payload depend on that mix.
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString())
					.append("parentInfo", parentInfo.toString()).append("CAPData", CAPData.toString());
			data.put("appKey", "CapAnalystMonitoringCompleted");
			data.put("event", "update");

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);

		} catch (Exception e) {
			// Any failure is printed and swallowed, so a failed alert does not stop the remaining
			// steps of execute.
			e.printStackTrace();
		}

	}

	/**
	 * Sends only when the grid has at least one row and no row's monitoringDtls_review is exactly
	 * "Reject", with letter case significant. For example, [Accept, Accept] sends, but [Accept,
	 * Reject] stops at the second row and sends nothing.
	 */
	private void sendComplianceDeptMonitoringCompletedNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData,
			MongoDBManager m_mongoMgr) {

		try {

			boolean monitorAccept = true;
			BasicDBList cdr_monitoringTableData = (BasicDBList) (recentData.get("cdr_monitoringTableData") != null ? recentData.get("cdr_monitoringTableData")
					: new BasicDBList());
			BasicDBObject obj;
			if (cdr_monitoringTableData.size() > 0) {
				for (int i = 0; i < cdr_monitoringTableData.size(); i++) {
					obj = (BasicDBObject) cdr_monitoringTableData.get(i);
					// A row without monitoringDtls_review gives null from getString. The equals
					// call then throws, and the catch below means no alert is sent.
					if (obj.getString("monitoringDtls_review").equals("Reject")) {
						monitorAccept = false;
						break;
					}
				}
			} else {
				// An absent or empty cdr_monitoringTableData counts as not accepted, so there is
				// nothing to notify about.
				monitorAccept = false;
			}
			if (monitorAccept) {
				System.out.println("sendCAPCompleteNotification -------------");
				BasicDBObject cond = new BasicDBObject("recentData.parentId", parentInfo.getInt("id"));
				BasicDBList CAPData = m_mongoMgr.find(cond, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());

				HttpSession session = event2.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

				BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString())
						.append("parentInfo", parentInfo.toString()).append("CAPData", CAPData.toString());
				data.put("appKey", "ComplianceDeptMonitoringCompleted");
				data.put("event", "update");

				ActionEvent event = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				event.setParameter("src", src.toString());

				alert_mgr.executeAlertEnginePolicy(event);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called from the 8105 branch only after cl_monitoringTableData differs from the stored copy.
	 * The payload is built like the other CAP-wide alerts but tagged CapAnalystFinalMonitoring.
	 */
	private void sendCapAnalystFinalMonitoringNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData,
			MongoDBManager m_mongoMgr) {

		try {

			System.out.println("sendCAPCompleteNotification -------------");
			BasicDBObject cond = new BasicDBObject("recentData.parentId", parentInfo.getInt("id"));
			BasicDBList CAPData = m_mongoMgr.find(cond, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString())
					.append("parentInfo", parentInfo.toString()).append("CAPData", CAPData.toString());
			data.put("appKey", "CapAnalystFinalMonitoring");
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
	 * Alerts on any change to IC_monitoringTableData. Here threadInfo is serialized to a string
	 * and parentInfo is nested as an object, the reverse of the CAP-wide senders.
	 */
	private void sendMonitoringGridChangeNotification(ActionEvent event, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData,
			BasicDBObject prevRecentData) {
		try {

			BasicDBList IC_monitoringTableData = (BasicDBList) (recentData.get("IC_monitoringTableData") != null ? recentData.get("IC_monitoringTableData")
					: new BasicDBList());
			BasicDBList prev_IC_monitoringTableData = (BasicDBList) (prevRecentData.get("IC_monitoringTableData") != null ? prevRecentData.get("IC_monitoringTableData")
					: new BasicDBList());
			// A grid that is absent both before and now compares as two equal empty lists, so no
			// alert is sent.
			if (!IC_monitoringTableData.equals(prev_IC_monitoringTableData)) {
				HttpSession session = event.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data = new BasicDBObject("recentData", recentData).append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString())
						.append("parentInfo", parentInfo);
				data.put("appKey", "MonitoringAttachment");
				data.put("event", "update");

				ActionEvent event1 = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				event1.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same change check as the monitoring grid alert, applied to complianceOfcrReviewGrid, with
	 * the appKey spelled exactly as the alert policy expects to match it.
	 */
	private void sendComplianceOfcrReviewGridChangeNotification(ActionEvent event, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData,
			BasicDBObject prevRecentData) {
		try {

			BasicDBList complianceOfcrReviewGrid = (BasicDBList) (recentData.get("complianceOfcrReviewGrid") != null ? recentData.get("complianceOfcrReviewGrid")
					: new BasicDBList());
			BasicDBList prev_complianceOfcrReviewGrid = (BasicDBList) (prevRecentData.get("complianceOfcrReviewGrid") != null
					? prevRecentData.get("complianceOfcrReviewGrid") : new BasicDBList());
			if (!complianceOfcrReviewGrid.equals(prev_complianceOfcrReviewGrid)) {
				HttpSession session = event.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data = new BasicDBObject("recentData", recentData).append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString())
						.append("parentInfo", parentInfo);
				data.put("appKey", "CapDeliveriablesReview");
				data.put("event", "update");

				ActionEvent event1 = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				event1.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds recentData.issueCorrDocSumaryGrid from scratch and replaces the stored grid with
	 * one $set. Rows whose source rows were removed therefore disappear. Sections are scanned in
	 * this order: interim, beneficiary, systemic, validation, monitoring and deliverables.
	 */
	private void updateDocumentCollectionGrid(MongoDBManager m_mongoMgr, int threadId, BasicDBObject recentData, BasicDBList documents) {
		try {
			BasicDBList documentCollection = new BasicDBList();
			// cnt gives 1-based ids running across all sections. For example, two interim rows
			// with attachments, then one beneficiary row, get ids 1, 2 and 3.
			int cnt = 0;
			BasicDBObject object;
			BasicDBObject dataObj;
			// interim cap grid
			BasicDBList interimCAPGrid = (BasicDBList) (recentData.get("interimCAPGrid") != null ? recentData.get("interimCAPGrid") : new BasicDBList());
			if (interimCAPGrid.size() > 0) {
				for (int i = 0; i < interimCAPGrid.size(); i++) {
					dataObj = (BasicDBObject) interimCAPGrid.get(i);
					// Rows with an empty attachment value are skipped. A row with no attachments
					// key makes toString throw; the catch absorbs it, and the summary grid is not
					// written at all in that call.
					if (!dataObj.get("interimCAP_Attachments").toString().equals("")) {
						object = new BasicDBObject("issueCorrDocSumary_Attachments", dataObj.get("interimCAP_Attachments")).append("issueCorrDocSumary_tableName",
								"INTERIM CORRECTIVE ACTION");
						cnt = cnt + 1;
						documentCollection.add(object.append("id", cnt));

					}

				}
			}

			// Beneficiary Remediation Grid
			BasicDBList beneficiaryRemediationGrid = (BasicDBList) (recentData.get("beneficiaryRemediationGrid") != null ? recentData.get("beneficiaryRemediationGrid")
					: new BasicDBList());
			if (beneficiaryRemediationGrid.size() > 0) {
				for (int i = 0; i < beneficiaryRemediationGrid.size(); i++) {
					dataObj = (BasicDBObject) beneficiaryRemediationGrid.get(i);
					if (!dataObj.get("beneficiaryRemediation_Attachments").toString().equals("")) {
						object = new BasicDBObject("issueCorrDocSumary_Attachments", dataObj.get("beneficiaryRemediation_Attachments"))
								.append("issueCorrDocSumary_tableName", "BENEFICIARY REMEDIATION");
						cnt = cnt + 1;
						documentCollection.add(object.append("id", cnt));
					}

				}
			}

			// Systemic Operational Remediation Grid
			BasicDBList systemicOperationalRemediationGrid = (BasicDBList) (recentData.get("systemicOperationalRemediationGrid") != null
					? recentData.get("systemicOperationalRemediationGrid") : new BasicDBList());
			if (systemicOperationalRemediationGrid.size() > 0) {
				for (int i = 0; i < systemicOperationalRemediationGrid.size(); i++) {
					dataObj = (BasicDBObject) systemicOperationalRemediationGrid.get(i);
					if (!dataObj.get("systemicOperationalRemediation_Attachments").toString().equals("")) {
						object = new BasicDBObject("issueCorrDocSumary_Attachments", dataObj.get("systemicOperationalRemediation_Attachments"))
								.append("issueCorrDocSumary_tableName", "SYSTEMIC/OPERATIONAL REMEDIATION");
						cnt = cnt + 1;
						documentCollection.add(object.append("id", cnt));
					}

				}
			}

			// Validation of Compliance Grid
			BasicDBList validationofComplianceGrid = (BasicDBList) (recentData.get("validationofComplianceGrid") != null ? recentData.get("validationofComplianceGrid")
					: new BasicDBList());
			if (validationofComplianceGrid.size() > 0) {
				for (int i = 0; i < validationofComplianceGrid.size(); i++) {
					dataObj = (BasicDBObject) validationofComplianceGrid.get(i);
					if (!dataObj.get("validationofCompliance_Attachments").toString().equals("")) {
						object = new BasicDBObject("issueCorrDocSumary_Attachments", dataObj.get("validationofCompliance_Attachments"))
								.append("issueCorrDocSumary_tableName", "VALIDATION METHOD");
						cnt = cnt + 1;
						documentCollection.add(object.append("id", cnt));
					}

				}
			}

			// monitoringDetailsGridRows
			BasicDBList IC_monitoringTableData = (BasicDBList) (recentData.get("IC_monitoringTableData") != null ? recentData.get("IC_monitoringTableData")
					: new BasicDBList());
			if (IC_monitoringTableData.size() > 0) {
				for (int i = 0; i < IC_monitoringTableData.size(); i++) {
					dataObj = (BasicDBObject) IC_monitoringTableData.get(i);
					if (!dataObj.get("monitoringDtls_Attachments").toString().equals("")) {
						object = new BasicDBObject("issueCorrDocSumary_Attachments", dataObj.get("monitoringDtls_Attachments"))
								.append("issueCorrDocSumary_tableName", "MONITORING DETAILS");
						cnt = cnt + 1;
						documentCollection.add(object.append("id", cnt));
					}

				}
			}

			// deliverable documents
			if (documents.size() > 0) {
				// Each uploaded document becomes its own row, whose attachment list holds just
				// that document. The document object itself is changed in place to gain fileName,
				// copied from name, and isTrash false.
				for (int i = 0; i < documents.size(); i++) {
					BasicDBList docObj = new BasicDBList();
					BasicDBObject obj = (BasicDBObject) documents.get(i);
					obj.put("fileName", obj.getString("name"));
					obj.put("isTrash", false);
					docObj.add(obj);
					object = new BasicDBObject("issueCorrDocSumary_Attachments", docObj).append("issueCorrDocSumary_tableName", "DELIVERABLE DOCUMENTS");
					cnt = cnt + 1;
					documentCollection.add(object.append("id", cnt));
				}
			}
			// updating document summary grid
			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", new BasicDBObject("recentData.issueCorrDocSumaryGrid", documentCollection)),
					false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Computes the names in the old list under keyName that are absent from the new one, and pulls
	 * them from recentData.<dataStoreKeyname> on the given thread. Additions are ignored. For
	 * example, old [a, b, c] and new [b, d] pull [a, c].
	 */
	public void updateAssignedTo(MongoDBManager m_mongoMgr, int threadId, BasicDBObject recentData, BasicDBObject oldRecentData, String keyName,
			String dataStoreKeyname) {

		try {
			// A key missing on either side counts as an empty list. A missing old list removes
			// nothing; a missing new list removes every old name.
			BasicDBList oldAssignedTo = (BasicDBList) (oldRecentData.keySet().contains(keyName) ? oldRecentData.get(keyName) : new BasicDBList());
			BasicDBList newAssignedTo = (BasicDBList) (recentData.keySet().contains(keyName) ? recentData.get(keyName) : new BasicDBList());
			BasicDBList assignedTo = new BasicDBList();
			for (Object assignedName : oldAssignedTo) {
				// Membership uses equals, so names must match exactly, including letter case, to
				// count as still present.
				if (!newAssignedTo.contains(assignedName)) {
					assignedTo.add(assignedName);
				}
			}
			// No database call is made when nothing was removed.
			if (assignedTo.size() > 0) {
				m_mongoMgr.update(new BasicDBObject("id", threadId),
						new BasicDBObject("$pull", new BasicDBObject("recentData." + dataStoreKeyname, new BasicDBObject("$in", assignedTo))), false, false,
						"thread");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies this thread's monitoring grid into the other two steps under the same parentId, each
	 * under its own field name. For example, an 8104 reply writes its cdr grid to
	 * IC_monitoringTableData on the 8102 sibling and to cl_monitoringTableData on the 8105
	 * sibling.
	 */
	private void updateMonitoringTable(BasicDBObject availData, int bundleId, MongoDBManager m_mongoMgr) {
		try {
			// parentId is read from the submitted data. If it is missing, getInt throws and the
			// catch skips both sibling updates.
			int parentId = availData.getInt("parentId");
			BasicDBObject cond1 = new BasicDBObject();
			BasicDBObject cond2 = new BasicDBObject();
			BasicDBObject update1 = new BasicDBObject();
			BasicDBObject update2 = new BasicDBObject();

			BasicDBList monitorTable = new BasicDBList();
			if (bundleId == 8102) {
				// An absent grid is written as an empty list, so it clears the siblings' copies
				// rather than leaving them as they were.
				monitorTable = (BasicDBList) (availData.get("IC_monitoringTableData") != null ? availData.get("IC_monitoringTableData") : new BasicDBList());

				cond1 = new BasicDBObject("bundleId", 8104).append("recentData.parentId", parentId);

				update1 = new BasicDBObject("$set", new BasicDBObject("recentData.cdr_monitoringTableData", monitorTable));

				cond2 = new BasicDBObject("bundleId", 8105).append("recentData.parentId", parentId);
				update2 = new BasicDBObject("$set", new BasicDBObject("recentData.cl_monitoringTableData", monitorTable));
			}
			if (bundleId == 8104) {
				monitorTable = (BasicDBList) (availData.get("cdr_monitoringTableData") != null ? availData.get("cdr_monitoringTableData") : new BasicDBList());

				cond1 = new BasicDBObject("bundleId", 8102).append("recentData.parentId", parentId);

				update1 = new BasicDBObject("$set", new BasicDBObject("recentData.IC_monitoringTableData", monitorTable));

				cond2 = new BasicDBObject("bundleId", 8105).append("recentData.parentId", parentId);
				update2 = new BasicDBObject("$set", new BasicDBObject("recentData.cl_monitoringTableData", monitorTable));

			}
			if (bundleId == 8105) {
				monitorTable = (BasicDBList) (availData.get("cl_monitoringTableData") != null ? availData.get("cl_monitoringTableData") : new BasicDBList());

				cond1 = new BasicDBObject("bundleId", 8104).append("recentData.parentId", parentId);

				update1 = new BasicDBObject("$set", new BasicDBObject("recentData.cdr_monitoringTableData", monitorTable));

				cond2 = new BasicDBObject("bundleId", 8102).append("recentData.parentId", parentId);
				update2 = new BasicDBObject("$set", new BasicDBObject("recentData.IC_monitoringTableData", monitorTable));

			}

			// The two sibling updates are independent. If the first throws, the catch skips the
			// second, so the siblings can differ until the next reply.
			m_mongoMgr.update(cond1, update1, false, false, "thread");
			m_mongoMgr.update(cond2, update2, false, false, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies cdrSharedWith and its data set to the parent and to every child of that parent, and
	 * adds the first shared name to the parent's assignedTo and stakeHolders unless already there.
	 */
	private void updateCompDeptRevSharedWithToOther(BasicDBObject parentInfo, BasicDBObject availData, MongoDBManager m_mongoMgr) {
		// Both updates are built before either runs. If cdrSharedWith is missing or empty, the
		// get(0) throws first and neither the parent nor the children change.
		try {
			int parentId = parentInfo.getInt("id");
			BasicDBList cdrSharedWith = (BasicDBList) availData.get("cdrSharedWith");
			BasicDBList cdrSharedWith_DataSet = (BasicDBList) availData.get("cdrSharedWith_DataSet");
			BasicDBObject parentUpdateSet = new BasicDBObject("recentData.cdrSharedWith", cdrSharedWith).append("recentData.cdrSharedWith_DataSet", cdrSharedWith_DataSet);
			BasicDBObject parentUpdatePush = new BasicDBObject("recentData.assignedTo", cdrSharedWith.get(0)).append("recentData.stakeHolders", cdrSharedWith.get(0));
			m_mongoMgr.update(new BasicDBObject("id", parentId), new BasicDBObject("$set", parentUpdateSet).append("$addToSet", parentUpdatePush), true, false, "thread");
			// Applies the same set to every child of the parent, this thread included; only the
			// parent gets the $addToSet of the first name.
			m_mongoMgr.update(new BasicDBObject("recentData.parentId", parentId), new BasicDBObject("$set", parentUpdateSet), true, true, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Re-reads the parent from the database instead of using parentInfo, so any CAPStatus written
	 * earlier in this execute call is what gets copied.
	 */
	private void updateParentCAPStatus(BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try {
			int parentId = parentInfo.getInt("id");
			BasicDBObject parentData = m_mongoMgr.findOne(new BasicDBObject("id", parentId), new BasicDBObject("recentData.CAPStatus", 1), "thread");
			BasicDBObject recentData = (BasicDBObject) parentData.get("recentData");
			BasicDBList CAPStatus = (BasicDBList) recentData.get("CAPStatus");
			// Every child of the parent gets the parent's CAPStatus list as parentCAPStatus. This
			// replaces the plain "Failed Validation" text that updateAsCapClosStatus may have
			// written a moment earlier with the list form.
			m_mongoMgr.update(new BasicDBObject("recentData.parentId", parentId), new BasicDBObject("$set", new BasicDBObject("recentData.parentCAPStatus", CAPStatus)),
					true, true, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Alerts only when IC_capExtensionTable has more rows than before. Editing or removing rows
	 * sends nothing: for example, 2 rows before and 3 now sends, while 3 before and 3 now does
	 * not.
	 */
	private void sendCAPExtensionChangeNotification(ActionEvent event, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject availData,
			BasicDBObject prevRecentData) {
		try {
			System.out.println("issueCorrCAPExtensionNotification -------------");
			BasicDBList prevCAPExtension = (BasicDBList) (prevRecentData.get("IC_capExtensionTable") != null ? prevRecentData.get("IC_capExtensionTable")
					: new BasicDBList());
			BasicDBList currCAPExtension = (BasicDBList) (availData.get("IC_capExtensionTable") != null ? availData.get("IC_capExtensionTable") : new BasicDBList());
			if (currCAPExtension.size() > prevCAPExtension.size()) {
				HttpSession session = event.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				// availData has already been passed through getBiggestDate, so the payload carries
				// its recalculated completion dates.
				BasicDBObject data = new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString())
						.append("parentInfo", parentInfo);
				data.put("appKey", "ISSUE CORRECTION CAP Extension Change");
				data.put("event", "update");

				ActionEvent event1 = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				event1.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves reference copies of two dates on this thread, but only once departmentSubmissionDate
	 * is filled in. operationalRemediationCompleted may still be "" and is written as such.
	 */
	private void updateTodaysDateRef(int threadId, BasicDBObject availData, MongoDBManager m_mongoMgr) {
		try {
			String departmentSubmissionDate = availData.getString("departmentSubmissionDate") != null ? availData.getString("departmentSubmissionDate") : "";
			String operationalRemediationCompleted = availData.getString("operationalRemediationCompleted") != null ? availData.getString("operationalRemediationCompleted")
					: "";
			BasicDBObject update = new BasicDBObject("recentData.deptSubmissionRefDate", departmentSubmissionDate).append("recentData.operationalRemedCompRefDate",
					operationalRemediationCompleted);
			if (!departmentSubmissionDate.equals("")) {
				m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", update), false, false, "thread");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pushes the CAP extension and remediation dates from the 8102 thread to the parent. It also
	 * appends change-log rows on this thread whenever the outreach or remediation completion date
	 * differs from the stored value.
	 */
	private void updateInCapDetail(int threadId, BasicDBObject parentInfo, BasicDBObject availData, MongoDBManager m_mongoMgr, BasicDBObject data) {
		System.out.println("---------Inside updateInCapDetail-----------");
		try {

			int parentId = parentInfo.getInt("id");
			// These submitted values are read before getBiggestDate runs. The parent write and the
			// change-log comparisons below therefore use them as submitted, while the recalculated
			// values reach only availData for later steps and, for outreach, this thread's stored
			// field.
			String beneficiaryOutreachCompleted = availData.getString("beneficiaryOutreachCompleted") != null ? availData.getString("beneficiaryOutreachCompleted") : "";
			BasicDBList IC_capExtensionTable = (BasicDBList) (availData.get("IC_capExtensionTable") != null ? availData.get("IC_capExtensionTable") : new BasicDBList());
			String IC_capSubmisionDtExt = availData.getString("IC_capSubmisionDtExt") != null ? availData.getString("IC_capSubmisionDtExt") : "";
			String IC_capComplDtExt = availData.getString("IC_capComplDtExt") != null ? availData.getString("IC_capComplDtExt") : "";
			String operationalRemediationCompleted = availData.getString("operationalRemediationCompleted") != null ? availData.getString("operationalRemediationCompleted") : "";
			String operationalRemediationCompletedISODate = availData.getString("operationalRemediationCompletedISODate") != null
					? availData.getString("operationalRemediationCompletedISODate") : "";

			String biggestDate = getBiggestDate(availData, m_mongoMgr, threadId);
			BasicDBObject update = new BasicDBObject();
			// null means a date failed to parse, and the parent keeps its revisedTargetCompletion.
			// An empty string means no dates at all, and it is written as "".
			if (biggestDate != null) {
				update.append("recentData.revisedTargetCompletion", biggestDate);
			}

			update.append("recentData.capExtensionTable", IC_capExtensionTable);
			// A missing or empty IC_capSubmisionDtExt or IC_capComplDtExt makes parseInt throw.
			// The catch then skips the parent update and both change logs, although getBiggestDate
			// may already have written this thread's outreach date.
			update.append("recentData.capSubmisionDtExt", Integer.parseInt(IC_capSubmisionDtExt));
			update.append("recentData.capComplDtExt", Integer.parseInt(IC_capComplDtExt));
			update.append("recentData.operationalRemediationCompleted", operationalRemediationCompleted);
			update.append("recentData.operationalRemediationCompletedISODate", operationalRemediationCompletedISODate);
			m_mongoMgr.update(new BasicDBObject("id", parentId), new BasicDBObject("$set", update), false, false, "thread");
			// The stored thread must be present under data here; its recentData is the old state
			// used for both change checks.
			BasicDBObject oldData = (BasicDBObject) data.get("data");
			BasicDBObject oldRecentData = (BasicDBObject) oldData.get("recentData");
			String oldBeneficiaryOutreachCompleted = oldRecentData.getString("beneficiaryOutreachCompleted") != null ? oldRecentData.getString("beneficiaryOutreachCompleted")
					: "";
			// The comparison ignores letter case. A change from empty to a date, or back, also
			// counts and is logged.
			if (!oldBeneficiaryOutreachCompleted.equalsIgnoreCase(beneficiaryOutreachCompleted)) {
				// Log rows are dated with today's date in America/Los_Angeles as MM-dd-yyyy,
				// independent of the server's own zone.
				BasicDBObject beneficiaryOutreachCompletedGrid = new BasicDBObject("dateOfModified", getDateString("MM-dd-yyyy", "America/Los_Angeles"))
						.append("beneficiaryOutreachCompletedModified", beneficiaryOutreachCompleted);

				m_mongoMgr.update(new BasicDBObject("id", threadId),
						new BasicDBObject("$push", new BasicDBObject("recentData.beneficiaryOutreachChangeLog", beneficiaryOutreachCompletedGrid)), false, false, "thread");

			}

			String oldOperationalRemediationCompleted = oldRecentData.getString("operationalRemediationCompleted") != null
					? oldRecentData.getString("operationalRemediationCompleted") : "";
			if (!oldOperationalRemediationCompleted.equalsIgnoreCase(operationalRemediationCompleted)) {
				BasicDBObject operationalRemediationCompletedGrid = new BasicDBObject("dateOfModified", getDateString("MM-dd-yyyy", "America/Los_Angeles"))
						.append("operationalRemediationCompletedModified", operationalRemediationCompleted);

				m_mongoMgr.update(new BasicDBObject("id", threadId),
						new BasicDBObject("$push", new BasicDBObject("recentData.operationalRemediationChangeLog", operationalRemediationCompletedGrid)), false, false,
						"thread");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the latest of the interim CAP, validation, beneficiary outreach and operational
	 * remediation dates as MM-dd-yyyy, "" when there is none, or null when a date fails to parse.
	 * Along the way it rewrites the two completion dates in availData from their grids' latest due
	 * dates.
	 */
	private String getBiggestDate(BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		System.out.println("/---------Inside getBiggestDate-----------/");
		String bigestDate = "";
		Date date = new Date();
		SimpleDateFormat formatter1 = new SimpleDateFormat("MM-dd-yyyy");
		String strDate1 = formatter1.format(date);

		SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy");
		String strDate2 = formatter2.format(date);

		SortedSet<Date> dateSet = new TreeSet<Date>();
		try {
			// An empty field is treated the same as an absent one, so "" never reaches the parser.
			String beneficiaryOutreachCompleted = availData.getString("beneficiaryOutreachCompleted") != null && !availData.getString("beneficiaryOutreachCompleted").equals("")
					? availData.getString("beneficiaryOutreachCompleted") : null;
			String operationalRemediationCompleted = availData.getString("operationalRemediationCompleted") != null
					&& !availData.getString("operationalRemediationCompleted").equals("") ? availData.getString("operationalRemediationCompleted") : null;

			// SimpleDateFormat is lenient by default, so an out-of-range part such as month 13
			// rolls forward into the next year instead of failing.
			Date beneficiaryOutreachCompletedDate = beneficiaryOutreachCompleted != null ? new SimpleDateFormat("MM-dd-yyyy").parse(beneficiaryOutreachCompleted) : null;
			Date operationalRemediationCompletedDate = operationalRemediationCompleted != null ? new SimpleDateFormat("MM-dd-yyyy").parse(operationalRemediationCompleted)
					: null;
			// The beneficiary set collects the grid's due dates and then the submitted outreach
			// date, so the later of the two survives as the new outreach date.
			SortedSet<Date> beneficiaryRemediationDataSet = new TreeSet<Date>();
			SortedSet<Date> systemicOperationalRemediationDataSet = new TreeSet<Date>();
			BasicDBList beneficiaryRemediationGrid = (BasicDBList) (availData.get("beneficiaryRemediationGrid") != null ? availData.get("beneficiaryRemediationGrid")
					: new BasicDBList());
			String beneficiaryRemediation_DueDate = null;
			Date beneficiaryRemediationDueDate = null;

			for (int i = 0; i < beneficiaryRemediationGrid.size(); i++) {

				beneficiaryRemediation_DueDate = ((BasicDBObject) beneficiaryRemediationGrid.get(i)).getString("beneficiaryRemediation_DueDate") != null
						? ((BasicDBObject) beneficiaryRemediationGrid.get(i)).getString("beneficiaryRemediation_DueDate") : null;

				// A "/" anywhere after the first character selects MM/dd/yyyy, otherwise
				// MM-dd-yyyy is used. A text that fits neither throws, and the catch returns
				// null, so the caller leaves revisedTargetCompletion as it was. In that case
				// availData may be left partly rewritten.
				beneficiaryRemediationDueDate = beneficiaryRemediation_DueDate != null && !beneficiaryRemediation_DueDate.equals("")
						? (beneficiaryRemediation_DueDate.indexOf("/") > 0) ? new SimpleDateFormat("MM/dd/yyyy").parse(beneficiaryRemediation_DueDate)
								: new SimpleDateFormat("MM-dd-yyyy").parse(beneficiaryRemediation_DueDate)
						: null;

				if (beneficiaryRemediationDueDate != null) {
					beneficiaryRemediationDataSet.add(beneficiaryRemediationDueDate);
				}

			}
			// Because the submitted outreach date joins the set, recalculation cannot move it
			// earlier. With grid due dates D1 and D3 and an outreach date D2 between them, the
			// result is D3.
			if (beneficiaryOutreachCompletedDate != null) {
				beneficiaryRemediationDataSet.add(beneficiaryOutreachCompletedDate);
			}

			// systemic operational remediation grid fetching Due Date

			BasicDBList systemicOperationalRemediationGrid = (BasicDBList) (availData.get("systemicOperationalRemediationGrid") != null
					? availData.get("systemicOperationalRemediationGrid") : new BasicDBList());
			String systemicOperationalRemediation_DueDate = null;
			Date systemicOperationalRemediationDueDate = null;

			for (int i = 0; i < systemicOperationalRemediationGrid.size(); i++) {

				// The systemic grid's due date key uses a hyphen, unlike the beneficiary key with
				// its underscore; rows must use these exact spellings to be read.
				systemicOperationalRemediation_DueDate = ((BasicDBObject) systemicOperationalRemediationGrid.get(i)).getString("systemicOperationalRemediation-DueDate") != null
						? ((BasicDBObject) systemicOperationalRemediationGrid.get(i)).getString("systemicOperationalRemediation-DueDate") : null;

				systemicOperationalRemediationDueDate = systemicOperationalRemediation_DueDate != null && !systemicOperationalRemediation_DueDate.equals("")
						? (systemicOperationalRemediation_DueDate.indexOf("/") > 0) ? new SimpleDateFormat("MM/dd/yyyy").parse(systemicOperationalRemediation_DueDate)
								: new SimpleDateFormat("MM-dd-yyyy").parse(systemicOperationalRemediation_DueDate)
						: null;

				if (systemicOperationalRemediationDueDate != null) {
					systemicOperationalRemediationDataSet.add(systemicOperationalRemediationDueDate);
				}

			}

			// Only the beneficiary result is persisted here, on this thread; the systemic result
			// goes into availData alone.
			BasicDBObject updateQuery = new BasicDBObject();
			DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");

			// If the beneficiary grid is empty but an outreach date was given, the set holds one
			// date yet the written value is "". The outreach field is cleared on this thread and
			// in availData, and that date is left out of the maximum.
			if (beneficiaryRemediationDataSet.size() > 0) {
				String dateString = beneficiaryRemediationGrid.size() > 0 ? dateFormat.format(beneficiaryRemediationDataSet.last()) : "";

				updateQuery.append("recentData.beneficiaryOutreachCompleted", dateString);
				availData.put("beneficiaryOutreachCompleted", dateString);
				beneficiaryOutreachCompletedDate = beneficiaryRemediationGrid.size() > 0 ? beneficiaryRemediationDataSet.last() : null;
			}
			// A non-empty systemic set replaces operationalRemediationCompleted with the grid's
			// latest due date. The submitted completion date is not added to this set.
			if (systemicOperationalRemediationDataSet.size() > 0) {
				String dateString = systemicOperationalRemediationGrid.size() > 0 ? dateFormat.format(systemicOperationalRemediationDataSet.last()) : "";
				availData.put("operationalRemediationCompleted", dateString);
				operationalRemediationCompletedDate = systemicOperationalRemediationGrid.size() > 0 ? systemicOperationalRemediationDataSet.last() : null;
			} else {
				// With no systemic due dates the field is blanked in availData, but the local date
				// parsed from the submitted value is kept. It still counts toward the maximum
				// below.
				availData.put("operationalRemediationCompleted", "");

			}
			// Comparing with an empty object detects whether any field was queued, so no write
			// happens when the beneficiary set was empty.
			if (!updateQuery.equals(new BasicDBObject())) {
				m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", updateQuery), false, false, "thread");
			}

			// validationof compliance grid fetching due date
			BasicDBList validationofComplianceGrid = (BasicDBList) (availData.get("validationofComplianceGrid") != null ? availData.get("validationofComplianceGrid")
					: new BasicDBList());
			String validationofComplianceRecordDueDate = null;
			Date validationofComplianceRecordDueDt = null;
			// interimCAPGrid
			BasicDBList interimCAPGrid = (BasicDBList) (availData.get("interimCAPGrid") != null ? availData.get("interimCAPGrid") : new BasicDBList());
			String interimCAPRecordDueDate = null;
			Date interimCAPRecordDueDt = null;

			for (int i = 0; i < interimCAPGrid.size(); i++) {

				// Interim and validation due dates go straight into the overall set; they do not
				// rewrite any availData field.
				interimCAPRecordDueDate = ((BasicDBObject) interimCAPGrid.get(i)).getString("interimCAP-dueDate") != null ? ((BasicDBObject) interimCAPGrid.get(i)).getString("interimCAP-dueDate") : null;

				interimCAPRecordDueDt = interimCAPRecordDueDate != null && !interimCAPRecordDueDate.equals("")
						? (interimCAPRecordDueDate.indexOf("/") > 0) ? new SimpleDateFormat("MM/dd/yyyy").parse(interimCAPRecordDueDate)
								: new SimpleDateFormat("MM-dd-yyyy").parse(interimCAPRecordDueDate)
						: null;

				if (interimCAPRecordDueDt != null) {
					dateSet.add(interimCAPRecordDueDt);
				}

			}
			for (int i = 0; i < validationofComplianceGrid.size(); i++) {

				validationofComplianceRecordDueDate = ((BasicDBObject) validationofComplianceGrid.get(i)).getString("validationofCompliance-DueDate") != null
						? ((BasicDBObject) validationofComplianceGrid.get(i)).getString("validationofCompliance-DueDate") : null;

				validationofComplianceRecordDueDt = validationofComplianceRecordDueDate != null && !validationofComplianceRecordDueDate.equals("")
						? (validationofComplianceRecordDueDate.indexOf("/") > 0) ? new SimpleDateFormat("MM/dd/yyyy").parse(validationofComplianceRecordDueDate)
								: new SimpleDateFormat("MM-dd-yyyy").parse(validationofComplianceRecordDueDate)
						: null;

				if (validationofComplianceRecordDueDt != null) {
					dateSet.add(validationofComplianceRecordDueDt);
				}

			}

			// The overall maximum spans the interim and validation due dates plus the two
			// completion dates as adjusted above. For example, the latest interim due date wins if
			// it falls after both completion dates.
			if (beneficiaryOutreachCompletedDate != null) {
				dateSet.add(beneficiaryOutreachCompletedDate);
			}
			if (operationalRemediationCompletedDate != null) {
				dateSet.add(operationalRemediationCompletedDate);
			}
			if (dateSet.size() > 0) {
				// The result is formatted in the server's default zone as MM-dd-yyyy, the same
				// pattern used for parsing.
				bigestDate = formatter1.format(dateSet.last());

			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any parse or cast failure yields null, which tells updateInCapDetail to leave
			// revisedTargetCompletion unchanged.
			bigestDate = null;
		}

		return bigestDate;
	}

	/**
	 * Formats the current instant with the given pattern in the named zone. An unrecognised zone
	 * ID makes TimeZone.getTimeZone fall back to GMT, and any failure returns "".
	 */
	private String getDateString(String format, String timezone) {
		String dateString = "";
		try {
			Date startTime = new Date();
			TimeZone pstTimeZone = TimeZone.getTimeZone(timezone);
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(pstTimeZone);
			dateString = formatter.format(startTime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dateString;
	}

	/**
	 * Builds a SHARE WITH COMPLAINCE OFFICER alert whose payload nests availData, threadInfo and
	 * the parent's recentData (parentRecent) as objects. Unlike the other senders, it does not
	 * query the CAP's child threads.
	 */
	private void sharedWithComplainceOfficerNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo, BasicDBObject parentRecent) {
		try {
			System.out.println("sharedWithComplainceOfficerNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo).append("parentRecent",
					parentRecent);
			data.put("appKey", "SHARE WITH COMPLAINCE OFFICER");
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
	 * Maps the 8105 step's subProcessStatus, compared case-sensitively, onto the parent CAP. CAP
	 * Completed sets CAPStatus to Monitoring In Progress, Pending Validation keeps its own name,
	 * and CAP Closed becomes Closed. Each change is logged in the parent's status tracker.
	 */
	private void updateAsCapClosStatus(ActionEvent event, BasicDBObject parentInfo, BasicDBObject availData, BasicDBObject threadInfo, MongoDBManager m_mongoMgr) {

		try {
			String currStatus = availData.keySet().contains("subProcessStatus") ? availData.getString("subProcessStatus") : "";
			if (currStatus.equals("CAP Completed")) {
				// The parent id comes from availData.parentId, the same id that was used to load
				// parentInfo.
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Completed - Monitoring In Progress");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false, "thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Completed - Monitoring In Progress", capDetailId, availData);
				String monitoringRequired = availData.getString("monitoringRequired") != null ? availData.getString("monitoringRequired") : "";
				// The CAP completion alert is sent only when monitoring is required; other values
				// log the status without an alert.
				if (monitoringRequired.equalsIgnoreCase("Yes")) {
					sendCAPCompleteNotification(event, parentInfo, threadInfo, availData, m_mongoMgr);
				}

			}
			if (currStatus.equals("Pending Validation")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("Pending Validation");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false, "thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "Pending Validation", capDetailId, availData);
				String wantToValidateCap = availData.getString("wantToValidateCap") != null ? availData.getString("wantToValidateCap") : "";
				if (wantToValidateCap.equalsIgnoreCase("Yes")) {
					sendCapAnalystPendingValidationNotification(event, parentInfo, threadInfo, availData);
				}
				// Values of wantToValidateCap other than Yes or No, in any letter case, set the
				// status without sending any alert.
				if (wantToValidateCap.equalsIgnoreCase("No")) {
					sendValidationReviewNotRequiredNotification(event, parentInfo, threadInfo, availData, m_mongoMgr);
				}

			}
			if (currStatus.equals("CAP Closed")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("Closed");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false, "thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "Closed", capDetailId, availData);

				// family update of issue correction
				int IssueCorrId;
				// Closing the CAP also sets its two sibling steps: Issue Correction is marked as
				// CAP Deliverables Submitted, and Compliance Department Review as CAP Accepted &
				// Completed and active.
				IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "CAP Deliverables Submitted");
				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId), new BasicDBObject("$set", update2), false, false, "thread");
				// compliance department review
				int compDeptRevId;
				compDeptRevId = getStepId(parentInfo, "Compliance Department Review");
				BasicDBObject update31 = new BasicDBObject("recentData.subProcessStatus", "CAP Accepted & Completed").append("active", true);
				m_mongoMgr.update(new BasicDBObject("id", compDeptRevId), new BasicDBObject("$set", update31), false, false, "thread");

			}
			// Checked independently of subProcessStatus, so a Fail result overrides whichever
			// CAPStatus was set above in the same call.
			String validationResult = availData.getString("validationResult") != null ? availData.getString("validationResult") : "";
			if (validationResult.equalsIgnoreCase("Fail")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("Failed Validation");
				BasicDBObject update = new BasicDBObject("recentData.CAPStatus", statusUpdate).append("recentData.parentCAPStatus", "Failed Validation");
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update), false, false, "thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "Failed Validation", capDetailId, availData);
				BasicDBList cond2 = new BasicDBList();
				cond2.add(8102);
				cond2.add(8104);
				cond2.add(8105);

				// Marks every 8102, 8104 and 8105 child of this CAP with "Failed Validation" as
				// text; updateParentCAPStatus later replaces it with the parent's CAPStatus list.
				m_mongoMgr.update(new BasicDBObject("recentData.parentId", capDetailId).append("bundleId", new BasicDBObject("$in", cond2)),
						new BasicDBObject("$set", new BasicDBObject("recentData.parentCAPStatus", "Failed Validation")), false, true, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent from the 8105 branch when validationResultDuplicate is Fail. It has the same payload
	 * shape as the other CAP-wide alerts, tagged ValidationReviewFailedToOwner.
	 */
	private void sendValidationReviewFailNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData,
			MongoDBManager m_mongoMgr) {
		try {
			System.out.println("sendValidationReviewFailNotification -------------");
			BasicDBObject cond = new BasicDBObject("recentData.parentId", parentInfo.getInt("id"));
			BasicDBList CAPData = m_mongoMgr.find(cond, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString())
					.append("parentInfo", parentInfo.toString()).append("CAPData", CAPData.toString());
			data.put("appKey", "ValidationReviewFailedToOwner");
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
	 * Sent when validationResultDuplicate is Pass; the same CAP-wide payload is tagged
	 * ValidationReviewPass.
	 */
	private void sendValidationReviewPassNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData,
			MongoDBManager m_mongoMgr) {
		try {
			System.out.println("sendValidationReviewPassNotification -------------");
			BasicDBObject cond = new BasicDBObject("recentData.parentId", parentInfo.getInt("id"));
			BasicDBList CAPData = m_mongoMgr.find(cond, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString())
					.append("parentInfo", parentInfo.toString()).append("CAPData", CAPData.toString());
			data.put("appKey", "ValidationReviewPass");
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
	 * Sent when the CAP is set to Pending Validation and wantToValidateCap is No; the same
	 * CAP-wide payload is tagged ValidationReviewNotRequired.
	 */
	private void sendValidationReviewNotRequiredNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData,
			MongoDBManager m_mongoMgr) {
		try {
			System.out.println("sendCAPCompleteNotification -------------");
			BasicDBObject cond = new BasicDBObject("recentData.parentId", parentInfo.getInt("id"));
			BasicDBList CAPData = m_mongoMgr.find(cond, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString())
					.append("parentInfo", parentInfo.toString()).append("CAPData", CAPData.toString());
			data.put("appKey", "ValidationReviewNotRequired");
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
	 * Unlike the CAP-wide senders, this does not query the child threads. The payload carries only
	 * recentData, threadInfo, the sender and the serialized parentInfo.
	 */
	private void sendCapAnalystPendingValidationNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData) {
		try {
			System.out.println("sendCapAnalystPendingValidationNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString())
					.append("parentInfo", parentInfo.toString());
			data.put("appKey", "CapAnalystPendingValidation");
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
	 * Sent when the CAP is marked completed and monitoringRequired is Yes. It includes every child
	 * of the parent as serialized CAPData.
	 */
	private void sendCAPCompleteNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData, MongoDBManager m_mongoMgr) {
		try {
			System.out.println("sendCAPCompleteNotification -------------");
			BasicDBObject cond = new BasicDBObject("recentData.parentId", parentInfo.getInt("id"));
			BasicDBList CAPData = m_mongoMgr.find(cond, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString())
					.append("parentInfo", parentInfo.toString()).append("CAPData", CAPData.toString());
			data.put("appKey", "CAPAnalystCAPComplete");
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
	 * Maps the 8104 step's subProcessStatus, compared case-sensitively, onto the parent's
	 * CAPStatus and onto the Issue Correction sibling's subProcessStatus. For example, CAP
	 * Rejected sets the parent to CAP Revisions Pending Owner and returns Issue Correction to CAP
	 * In Progress.
	 */
	private void updateAsCompDeptRevStatus(BasicDBObject parentInfo, BasicDBObject availData, MongoDBManager m_mongoMgr, ActionEvent event, BasicDBObject data,
			BasicDBObject prevRecentData) {
		try {
			String currStatus = availData.keySet().contains("subProcessStatus") ? availData.getString("subProcessStatus") : "";
			if (currStatus.equals("Compliance Review In Progress")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Under Review by Compliance");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false, "thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Under Review by Compliance", capDetailId, availData);
				// family update of issue correction
				int IssueCorrId;
				// Moving to review marks the Issue Correction sibling as having submitted its
				// deliverables.
				IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "CAP Deliverables Submitted");
				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId), new BasicDBObject("$set", update2), false, false, "thread");
			}
			if (currStatus.equals("CAP Accepted")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Accepted Pending Deliverables");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false, "thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Accepted Pending Deliverables", capDetailId, availData);
				// family update of issue correction
				int IssueCorrId;
				IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "CAP In Progress");
				// departmentApproverDate is copied as capAcceptedDate. addCapStatusChangeLog uses
				// the same field as the date of the CAP Accepted Pending Deliverables entry, so
				// the two agree.
				update2.append("recentData.capAcceptedDate", availData.getString("departmentApproverDate") != null ? availData.getString("departmentApproverDate") : "");

				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId), new BasicDBObject("$set", update2), false, false, "thread");
			}
			if (currStatus.equals("CAP Rejected")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Revisions Pending Owner");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false, "thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Revisions Pending Owner", capDetailId, availData);
				// family update of issue correction
				int IssueCorrId;
				IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "CAP In Progress");

				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId), new BasicDBObject("$set", update2), false, false, "thread");

			}
			// Shared With Compliance Officer Notification
			if (currStatus.equals("Compliance Officer Review Pending")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Pending Compliance Officer");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false, "thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Pending Compliance Officer", capDetailId, availData);
				// The alert goes out only when sharedWith (not cdrSharedWith) lists at least one
				// person; the status change happens either way.
				BasicDBList sharedWith = (BasicDBList) (availData.get("sharedWith") != null ? availData.get("sharedWith") : new BasicDBList());
				if (sharedWith.size() > 0) {
					sendComplianceDeptReviewPendingNotification(event, parentInfo, data, availData);
				}
			}
			if (currStatus.equals("CAP Accepted & Completed")) {
				int capClosId;
				// Accepting and completing reopens the Closure sibling as CAP In Progress and
				// active. Its alert is sent only if the cdr monitoring grid changed in this reply.
				capClosId = getStepId(parentInfo, "Closure");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "CAP In Progress").append("active", true);
				m_mongoMgr.update(new BasicDBObject("id", capClosId), new BasicDBObject("$set", update2), false, false, "thread");

				BasicDBList cdr_monitoringTableData = (BasicDBList) (availData.get("cdr_monitoringTableData") != null ? availData.get("cdr_monitoringTableData")
						: new BasicDBList());
				BasicDBList prev_cdr_monitoringTableData = (BasicDBList) (prevRecentData.get("cdr_monitoringTableData") != null ? prevRecentData.get("cdr_monitoringTableData")
						: new BasicDBList());
				if (!cdr_monitoringTableData.equals(prev_cdr_monitoringTableData)) {
					sendCapDeliveriablesAcceptedNotification(event, parentInfo, data, availData);
				}
			}
			// Evaluated on every 8104 reply regardless of subProcessStatus. The alert repeats for
			// as long as the submitted compOfcrStatus stays Review Submitted.
			String compOfcrStatus = availData.getString("compOfcrStatus") != null ? availData.getString("compOfcrStatus") : "";
			if (compOfcrStatus.equalsIgnoreCase("Review Submitted")) {
				sendComplianceDeptReviewSubmittedNotification(event, parentInfo, data, availData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sent when the 8104 step is CAP Accepted & Completed and its cdr monitoring grid changed.
	 * threadInfo is serialized; parentInfo is nested.
	 */
	private void sendCapDeliveriablesAcceptedNotification(ActionEvent event, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData) {
		try {
			System.out.println("sendCapDeliveriablesAcceptedNotification----------------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString())
					.append("parentInfo", parentInfo);
			data.put("appKey", "CapDeliveriablesAccepted");
			data.put("event", "update");

			ActionEvent event1 = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event1.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent whenever compOfcrStatus reads Review Submitted, in any letter case. The payload has the
	 * same shape as the deliverables accepted alert.
	 */
	private void sendComplianceDeptReviewSubmittedNotification(ActionEvent event, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData) {
		try {
			System.out.println("sendComplianceDeptReviewSubmittedNotification----------------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString())
					.append("parentInfo", parentInfo);
			data.put("appKey", "ComplianceDeptReviewSubmitted");
			data.put("event", "update");

			ActionEvent event1 = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event1.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sent when the 8104 step moves to Compliance Officer Review Pending with a non-empty
	 * sharedWith. The payload has the same shape as the other compliance review alerts.
	 */
	private void sendComplianceDeptReviewPendingNotification(ActionEvent event, BasicDBObject parentInfo, BasicDBObject threadInfo, BasicDBObject recentData) {
		try {
			System.out.println("sendComplianceDeptReviewPendingNotification----------------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString())
					.append("parentInfo", parentInfo);
			data.put("appKey", "ComplianceDeptReviewPending");
			data.put("event", "update");

			ActionEvent event1 = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event1.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reached for 8102 replies only while the parent is not in monitoring. Both CAP Submitted and
	 * a final deliverables submission move the parent to CAP Under Review by Compliance and
	 * activate the Compliance Department Review sibling.
	 */
	private void updateAsIssueCorrStatus(ActionEvent event, BasicDBObject parentInfo, BasicDBObject availData, MongoDBManager m_mongoMgr, BasicDBObject threadInfo) {
		try {
			String currStatus = availData.keySet().contains("subProcessStatus") ? availData.getString("subProcessStatus") : "";
			if (currStatus.equals("CAP Submitted")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Under Review by Compliance");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);

				// Only a fresh CAP submission copies the three capDtls fields up to the parent;
				// the deliverables path below leaves them untouched.
				update1.append("recentData.capDtls_stOrDept", availData.get("capDtls_stOrDept"));
				update1.append("recentData.capDtls_planType", availData.get("capDtls_planType"));
				update1.append("recentData.capDtls_contracts", availData.get("capDtls_contracts"));
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false, "thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Under Review by Compliance", capDetailId, availData);
				// family update of compliance department review
				int compDeptRevId;
				compDeptRevId = getStepId(parentInfo, "Compliance Department Review");

				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "Compliance Review In Progress").append("active", true);
				m_mongoMgr.update(new BasicDBObject("id", compDeptRevId), new BasicDBObject("$set", update2), false, false, "thread");
				issueCorrSubmitNotification(event, availData, parentInfo, threadInfo);
			}
			if (currStatus.equals("CAP Deliverables Submitted")) {
				// The first element decides the path: Yes sends the CAP back to review, and No
				// only alerts that deliverables are still pending. An absent list throws, and the
				// catch leaves this status unhandled.
				BasicDBList lastDeliverablesStatus = (BasicDBList) availData.get("lastDeliverablesStatus");
				if (lastDeliverablesStatus.get(0).equals("Yes")) {
					int capDetailId = availData.getInt("parentId");
					BasicDBList statusUpdate = new BasicDBList();
					statusUpdate.add("CAP Under Review by Compliance");
					BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
					m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false, "thread");
					addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Under Review by Compliance", capDetailId, availData);
					// family update of compliance department review
					int compDeptRevId;
					compDeptRevId = getStepId(parentInfo, "Compliance Department Review");

					BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "Compliance Review In Progress").append("active", true);
					m_mongoMgr.update(new BasicDBObject("id", compDeptRevId), new BasicDBObject("$set", update2), false, false, "thread");
					issueCorrSubmitNotification(event, availData, parentInfo, threadInfo);
				} else if (lastDeliverablesStatus.get(0).equals("No")) {
					capDeliverableSubmitNotification(event, availData, parentInfo, threadInfo);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Tagged ISSUE CORRECTION SUBMIT. It is sent for both a CAP submission and a final
	 * deliverables submission, after the parent and sibling updates.
	 */
	private void issueCorrSubmitNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("issueCorrSubmitNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString())
					.append("parentInfo", parentInfo);
			data.put("appKey", "ISSUE CORRECTION SUBMIT");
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
	 * Sent when deliverables are submitted without being marked as the last ones; it changes no
	 * thread, only alerts.
	 */
	private void capDeliverableSubmitNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("issueCorrSubmitNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString()).append("threadInfo", threadInfo.toString())
					.append("parentInfo", parentInfo);
			data.put("appKey", "CAPDeliveriablesPending");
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
	 * Finds a sibling step by its displayName in the parent's configData.childThreads, ignoring
	 * letter case, and returns the first match's id parsed from text. It returns 0 when no child
	 * matches, when configData is absent, or on any failure, and callers then aim their update at
	 * id 0.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		int id = 0;
		try {
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBList());
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
			BasicDBObject childObj;
			for (int j = 0; j < childThreads.size(); j++) {
				childObj = (BasicDBObject) childThreads.get(j);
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
	 * Appends a status row to the parent's capStatusTrackerGrid and rewrites the whole grid with
	 * $set; the grid comes from the recentData passed in, not from a fresh read.
	 */
	public void addCapStatusChangeLog(MongoDBManager m_mongoMgr, BasicDBObject recentDataParent, String Status, int threadId, BasicDBObject recentData) {

		try {
			BasicDBList capStatusTrackerGrid = (BasicDBList) (recentDataParent.keySet().contains("capStatusTrackerGrid") ? recentDataParent.get("capStatusTrackerGrid")
					: new BasicDBList());
			// An empty or absent tracker grid has no last entry, so the status is logged as its
			// first row.
			BasicDBObject lastStatus = capStatusTrackerGrid.isEmpty() ? null : (BasicDBObject) capStatusTrackerGrid.get(capStatusTrackerGrid.size() - 1);
			// A status equal to the last logged one, ignoring case, adds no row, although the grid
			// is still rewritten unchanged. For example, logging Pending Validation twice in a row
			// keeps one entry.
			if (lastStatus == null || !lastStatus.getString("capStatus").equalsIgnoreCase(Status)) {
				String formattedDate = "";
				// Three statuses take their date from a field the user submitted; a missing field
				// stores a null date. Any other status is dated today in America/Los_Angeles.
				if (Status.equalsIgnoreCase("CAP Accepted Pending Deliverables")) {
					formattedDate = recentData.getString("departmentApproverDate");
				} else if (Status.equalsIgnoreCase("Closed")) {
					formattedDate = recentData.getString("capClosedDate");
				} else if (Status.equalsIgnoreCase("CAP Completed - Monitoring In Progress")) {
					formattedDate = recentData.getString("capCompletedDate");
				} else {
					Date startTime = new Date();
					TimeZone pstTimeZone = TimeZone.getTimeZone("America/Los_Angeles");
					SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
					formatter.setTimeZone(pstTimeZone);
					formattedDate = formatter.format(startTime);
				}

				BasicDBObject currentStatus = new BasicDBObject("capStatus", Status).append("statusChangeDate", formattedDate);
				// When the key exists, the row is added to parentInfo's own list, so a later call
				// in the same execute sees it as the last status.
				capStatusTrackerGrid.add(currentStatus);
			}
			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", new BasicDBObject("recentData.capStatusTrackerGrid", capStatusTrackerGrid)),
					false, false, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills a new 8102 child with the parent's issue fields under IC_-prefixed names, using one
	 * $set. Absent parent fields become "", except offerExtrnalReqGrid, which becomes an empty
	 * list.
	 */
	private void updateIssueDetailInIssueCorrection(MongoDBManager m_mongoMgr, int threadId, BasicDBObject parentInfo) {
		try {
			BasicDBObject issueDetails = new BasicDBObject();
			BasicDBObject recentData = (BasicDBObject) parentInfo.get("recentData");

			issueDetails.put("recentData.IC_issueCreatedBy", recentData.keySet().contains("issueCreatedBy") ? recentData.get("issueCreatedBy") : "");
			issueDetails.put("recentData.IC_issueName", recentData.keySet().contains("issueName") ? recentData.get("issueName") : "");
			issueDetails.put("recentData.IC_issueDesc", recentData.keySet().contains("issueDesc") ? recentData.get("issueDesc") : "");
			issueDetails.put("recentData.IC_issueReporter", recentData.keySet().contains("issueReporter") ? recentData.get("issueReporter") : "");
			issueDetails.put("recentData.IC_issueReporter_DataSet", recentData.keySet().contains("issueReporter_DataSet") ? recentData.get("issueReporter_DataSet") : "");

			issueDetails.put("recentData.IC_notificationArea", recentData.keySet().contains("notificationArea") ? recentData.get("notificationArea") : "");
			issueDetails.put("recentData.IC_implications", recentData.keySet().contains("implications") ? recentData.get("implications") : "");
			issueDetails.put("recentData.IC_otherImplications", recentData.keySet().contains("otherImplications") ? recentData.get("otherImplications") : "");
			issueDetails.put("recentData.IC_functionalArea", recentData.keySet().contains("functionalArea") ? recentData.get("functionalArea") : "");
			issueDetails.put("recentData.IC_functionalOwnerName", recentData.keySet().contains("functionalOwnerName") ? recentData.get("functionalOwnerName") : "");
			issueDetails.put("recentData.IC_functionalOwnerName_DataSet",
					recentData.keySet().contains("functionalOwnerName_DataSet") ? recentData.get("functionalOwnerName_DataSet") : "");
			issueDetails.put("recentData.IC_executiveOwnerNameandTitle",
					recentData.keySet().contains("issueCorrectionAssignedToUsers") ? recentData.get("issueCorrectionAssignedToUsers") : "");
			issueDetails.put("recentData.IC_executiveOwnerNameandTitle_DataSet",
					recentData.keySet().contains("issueCorrectionAssignedToUsers_DataSet") ? recentData.get("issueCorrectionAssignedToUsers_DataSet") : "");
			issueDetails.put("recentData.IC_regulatoryRequirement", recentData.keySet().contains("regulatoryRequirement") ? recentData.get("regulatoryRequirement") : "");
			issueDetails.put("recentData.IC_dateIssueStarted", recentData.keySet().contains("dateIssueStarted") ? recentData.get("dateIssueStarted") : "");
			issueDetails.put("recentData.IC_dateIssueIdentified", recentData.keySet().contains("dateIssueIdentified") ? recentData.get("dateIssueIdentified") : "");
			issueDetails.put("recentData.IC_issueIdentified", recentData.keySet().contains("issueIdentified") ? recentData.get("issueIdentified") : "");
			issueDetails.put("recentData.IC_listtheattachments", recentData.keySet().contains("listtheattachments") ? recentData.get("listtheattachments") : "");
			issueDetails.put("recentData.IC_offerAnyBackground", recentData.keySet().contains("offerAnyBackground") ? recentData.get("offerAnyBackground") : "");
			issueDetails.put("recentData.IC_fineOrMonetarySanc", recentData.keySet().contains("fineOrMonetarySanc") ? recentData.get("fineOrMonetarySanc") : "");
			issueDetails.put("recentData.IC_externalAgencyName", recentData.keySet().contains("externalAgencyName") ? recentData.get("externalAgencyName") : "");
			issueDetails.put("recentData.IC_finePaidDate", recentData.keySet().contains("finePaidDate") ? recentData.get("finePaidDate") : "");
			issueDetails.put("recentData.IC_offerExtrnalReqGrid",
					recentData.keySet().contains("offerExtrnalReqGrid") ? recentData.get("offerExtrnalReqGrid") : new BasicDBList());
			issueDetails.put("recentData.IC_extDraftDueDate", recentData.keySet().contains("extDraftDueDate") ? recentData.get("extDraftDueDate") : "");
			issueDetails.put("recentData.IC_issueInfoForCapSection", recentData.keySet().contains("issueInfoForCapSection") ? recentData.get("issueInfoForCapSection") : "");
			issueDetails.put("recentData.IC_auditId", recentData.keySet().contains("auditId") ? recentData.get("auditId") : "");
			issueDetails.put("recentData.IC_kpiId", recentData.keySet().contains("kpiId") ? recentData.get("kpiId") : "");
			issueDetails.put("recentData.capDtls_contracts", recentData.keySet().contains("capDtls_contracts") ? recentData.get("capDtls_contracts") : "");
			issueDetails.put("recentData.capDtls_planType", recentData.keySet().contains("capDtls_planType") ? recentData.get("capDtls_planType") : "");
			issueDetails.put("recentData.capDtls_stOrDept", recentData.keySet().contains("capDtls_stOrDept") ? recentData.get("capDtls_stOrDept") : "");
			// DataSet in recentData thread
			issueDetails.put("recentData.delegatedAssociateName", recentData.keySet().contains("functionalOwnerName") ? recentData.get("functionalOwnerName") : "");
			// functionalOwnerName and issueCorrectionAssignedToUsers, with their data sets, each
			// feed two targets: the IC_ copy and the delegated associate or department owner
			// field.
			issueDetails.put("recentData.delegatedAssociateName_DataSet",
					recentData.keySet().contains("functionalOwnerName_DataSet") ? recentData.get("functionalOwnerName_DataSet") : "");
			issueDetails.put("recentData.departmentOwnerName",
					recentData.keySet().contains("issueCorrectionAssignedToUsers") ? recentData.get("issueCorrectionAssignedToUsers") : "");
			issueDetails.put("recentData.departmentOwnerName_DataSet",
					recentData.keySet().contains("issueCorrectionAssignedToUsers_DataSet") ? recentData.get("issueCorrectionAssignedToUsers_DataSet") : "");

			// associate Line of Business with CAP
			issueDetails.put("recentData.capDtls_LineOfBusiness", recentData.keySet().contains("capDtls_LineOfBusiness") ? recentData.get("capDtls_LineOfBusiness") : "");

			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", issueDetails), false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A missing parentId looks up id 0. The result of findOne is returned as is and becomes the
	 * parentInfo every later step reads.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = recentData.keySet().contains("parentId") ? recentData.getInt("parentId") : 0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		return parentInfo;
	}

	/**
	 * Closes the issue only when every CAP (bundle 8100) sharing this parent's issue_Id has
	 * Closed, in any letter case, as the first element of its CAPStatus. It then marks the bundle
	 * 2042 issue threads and the source thread Closed and stamps capCloseDate on those CAPs.
	 */
	private void closeIssueStatus(BasicDBObject avialData, BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try {

			BasicDBObject capConfigData = (BasicDBObject) parentInfo.get("configData");

			BasicDBList capChildThreadData = (BasicDBList) capConfigData.get("childThreads");
			BasicDBList childThreadIds = new BasicDBList();

			for (int i = 0; i < capChildThreadData.size(); i++) {
				BasicDBObject childThreadData = (BasicDBObject) capChildThreadData.get(i);
				childThreadIds.add(Integer.parseInt(childThreadData.getString("id")));

			}

			// getting all the CAP id
			BasicDBList capList;
			int parentId = avialData.getInt("parentId");
			BasicDBList capIds = new BasicDBList();

			BasicDBObject recentData = (BasicDBObject) (parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData") : new BasicDBObject());
			String issue_Id = recentData.keySet().contains("issue_Id") ? recentData.getString("issue_Id") : "";

			// An empty or absent issue_Id leaves everything as it is.
			if (!issue_Id.equals("")) {
				BasicDBObject cond = new BasicDBObject("recentData.issue_Id", issue_Id).append("bundleId", 8100);
				BasicDBObject proj = new BasicDBObject("recentData", 1).append("id", 1);
				capList = m_mongoMgr.find(cond, proj, new BasicDBObject(), -1, -1, "thread", new BasicDBList());
				String currCapStatus = "";
				boolean isClosed = true;
				if (capList.size() > 0) {
					for (Object cap : capList) {
						BasicDBObject capObj = (BasicDBObject) cap;
						int capId = capObj.getInt("id");
						BasicDBObject capRecentData = (BasicDBObject) (capObj.keySet().contains("recentData") ? capObj.get("recentData") : new BasicDBObject());
						BasicDBList CAPStatus = (BasicDBList) (capRecentData.get("CAPStatus") != null ? capRecentData.get("CAPStatus") : new BasicDBList());
						// A CAP with an empty CAPStatus list throws here, and the catch stops the
						// whole closing step.
						currCapStatus = (String) CAPStatus.get(0);
						if (!currCapStatus.equalsIgnoreCase("Closed")) {
							isClosed = false;
						}
						capIds.add(capId);
					}

				}

				BasicDBObject condition;
				// If no CAP with this issue_Id is found, isClosed stays true. The issue is then
				// still closed, and the capCloseDate update matches an empty id list.
				if (isClosed) {
					if (!issue_Id.equals("")) {
						condition = new BasicDBObject("recentData.issue_Id", issue_Id).append("bundleId", 2042);
						BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.issueStatus", "Closed"));
						// The source thread is updated only when sourceId is non-empty text; a
						// non-numeric value throws and ends the step before any closing write.
						int sourceId = recentData.get("sourceId") != null && !recentData.getString("sourceId").equals("") ? Integer.parseInt(recentData.getString("sourceId")) : 0;
						if (sourceId != 0) {
							BasicDBObject issueCond = new BasicDBObject("id", sourceId);
							BasicDBObject issueUpdate = new BasicDBObject("recentData.issueId", issue_Id).append("recentData.issueStatus", "Closed").append("recentData.issueStatusDate",
									getISOString());
							m_mongoMgr.update(issueCond, new BasicDBObject("$set", issueUpdate), false, false, "thread");
						}
						m_mongoMgr.update(condition, set, false, false, "thread");
						String capClosedDate = getISOString();
						m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", capIds)), new BasicDBObject("$set", new BasicDBObject("recentData.capCloseDate", getISOString())), false, true, "thread");

					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats the current time with a literal Z suffix. TimeZone.getTimeZone returns GMT for an ID
	 * it does not recognise, and "ISO" is not a zone ID, so the text is in GMT, matching the
	 * suffix.
	 */
	public String getISOString() {
		String isoString = "";
		try {
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("ISO"));
			isoString = sdf.format(date);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isoString;
	}

	/**
	 * Sent on completion of an 8102 step. It is tagged IssueCorrectionCompletion, with recentData,
	 * parentInfo and threadInfo nested as objects.
	 */
	private void issueCorrectionCompletionNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("issueCorrectionCompletionNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("parentInfo", parentInfo).append("threadInfo", threadInfo).append("senderProfile",
					senderProfile.toString());
			data.put("appKey", "IssueCorrectionCompletion");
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
	 * Sent on completion of an 8104 step. Unlike the other completion alerts, its payload carries
	 * no recentData.
	 */
	private void functionalReviewCompletionNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("functionalReviewCompletionNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("parentInfo", parentInfo).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "ComplianceReviewCompletion");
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
	 * Sent on completion of an 8105 step, just before closeIssueStatus checks whether the whole
	 * issue can be closed.
	 */
	private void capClosureCompletion(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("capClosureCompletion -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("parentInfo", parentInfo).append("threadInfo", threadInfo).append("senderProfile",
					senderProfile.toString());
			data.put("appKey", "CapCloser");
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
	 * Records a new comment at the top of the comment grid on this thread and copies the same grid
	 * to the parent's capDtlsCommentsGrid. Both input fields are then cleared, so the same text is
	 * not added again on the next reply.
	 */
	public void updateComment(ActionEvent event, BasicDBObject recentData, BasicDBObject parentInfo, int threadId, MongoDBManager m_mongoMgr, BasicDBObject threadInfo)
			throws Exception {
		String commentsOnIssueCorrection = recentData.keySet().contains("commentsOnIssueCorrection") ? recentData.getString("commentsOnIssueCorrection") : "";
		BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData") : new BasicDBObject());
		BasicDBList assignedTo = (BasicDBList) (parentRecentData.keySet().contains("assignedTo") ? parentRecentData.get("assignedTo") : new BasicDBList());
		// The addressee is the first name in the parent's assignedTo, or "" when that list is
		// empty.
		String capAnalyst = (String) (assignedTo.size() > 0 ? assignedTo.get(0) : "");
		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		String from = senderProfile.getString("name");
		int parentThreadId = parentInfo.getInt("id");
		// This lookup and the session read run before the empty-comment check, and this method has
		// no catch. A failure here propagates out of execute even when there is no comment to
		// record.
		BasicDBObject capAnalystThread = m_mongoMgr.findOne(new BasicDBObject("bundleId", 7100).append("recentData.userID", capAnalyst), "thread");
		BasicDBObject capAnalystRecentData = (BasicDBObject) capAnalystThread.get("recentData");
		String capAnalystName = "";
		if (!capAnalystThread.equals(new BasicDBObject())) {
			capAnalystName = capAnalystRecentData.getString("userFirstName") + " " + capAnalystRecentData.getString("userLastName");
		}

		String notifyUsers = recentData.keySet().contains("notifyUsers") ? recentData.getString("notifyUsers") : "";
		if (!commentsOnIssueCorrection.equals("")) {
			BasicDBList issueCorrectnComntsGrid = (BasicDBList) (recentData.keySet().contains("issueCorrectnComntsGrid") ? recentData.get("issueCorrectnComntsGrid")
					: new BasicDBList());
			// Without commentSentDate, the server's current time is used in Date.toString form,
			// which differs from the MM-dd-yyyy dates used elsewhere.
			String commentDate = recentData.keySet().contains("commentSentDate") ? recentData.getString("commentSentDate") : (new Date()).toString();
			// notifyUsers must be exactly "checked" to mark the comment as notified and send the
			// alert below.
			String notifyStatus = notifyUsers.equals("checked") ? "Yes" : "No";
			BasicDBObject capDtlsCommentsGridObj = new BasicDBObject("id", issueCorrectnComntsGrid.size() + 1).append("commentDate", commentDate)
					.append("comment", commentsOnIssueCorrection).append("notificationStatus", notifyStatus).append("to", capAnalystName).append("from", from);
			// Reversing, appending and reversing again puts the new comment first. For example,
			// [c2, c1] becomes [c1, c2], then [c1, c2, new], then [new, c2, c1].
			Collections.reverse(issueCorrectnComntsGrid);
			issueCorrectnComntsGrid.add(capDtlsCommentsGridObj);
			Collections.reverse(issueCorrectnComntsGrid);
			// makeOrder renumbers ids from 1, so the newest comment ends up with id 1 and the
			// size+1 id given above is replaced.
			BasicDBList orderedData = makeOrder(issueCorrectnComntsGrid);
			updateCapDetailsComment(parentThreadId, orderedData, m_mongoMgr);
			m_mongoMgr.update(new BasicDBObject("id", threadId),
					new BasicDBObject("$set",
							new BasicDBObject("recentData.issueCorrectnComntsGrid", orderedData).append("recentData.commentsOnIssueCorrection", "")),
					false, false, "thread");
			if (notifyUsers.equals("checked")) {
				issueCorrectionCommentNotification(event, recentData, parentRecentData, commentsOnIssueCorrection, threadInfo);

			}
		}

	}

	/**
	 * Sets each row's id to its 1-based position and collects the same objects into a new list.
	 * The rows passed in are changed in place.
	 */
	private BasicDBList makeOrder(BasicDBList data) {
		BasicDBList orderedData = new BasicDBList();
		try {

			for (int i = 0; i < data.size(); i++) {

				BasicDBObject obj = (BasicDBObject) data.get(i);
				obj.put("id", i + 1);
				orderedData.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderedData;
	}

	/**
	 * The parent keeps the same comment grid under capDtlsCommentsGrid, and its own pending
	 * comment field commentsOnCAPDtls is cleared at the same time.
	 */
	private void updateCapDetailsComment(int parentThreadId, BasicDBList issueCorrectnComntsGrid, MongoDBManager m_mongoMgr) {
		try {
			m_mongoMgr.update(new BasicDBObject("id", parentThreadId),
					new BasicDBObject("$set",
							new BasicDBObject("recentData.capDtlsCommentsGrid", issueCorrectnComntsGrid).append("recentData.commentsOnCAPDtls", "")),
					false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Sent only when the commenter ticked notifyUsers. The payload carries the comment text
	 * alongside both recentData sets and the thread.
	 */
	private void issueCorrectionCommentNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject parentRecentData, String commentsOnIssueCorrection,
			BasicDBObject threadInfo) {
		try {
			System.out.println("issueCorrectionCommentNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("parentRecentData", parentRecentData)
					.append("commentsOnIssueCorrection", commentsOnIssueCorrection).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "IssueCorrectionComment");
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
	 * Sends the CAP accepted or rejected alert to the Issue Correction step's owners. It is not
	 * compared with prevRecentData, so each reply while the status stays CAP Accepted or CAP
	 * Rejected sends again.
	 */
	public void acceptRejectFunctionality(ActionEvent event, BasicDBObject recentData, BasicDBObject parentInfo, BasicDBObject threadInfo) throws Exception {
		System.out.println("acceptRejectFunctionality ---------------");
		BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBObject());
		// Missing configData or childThreads gives an empty list, so no owners are found and
		// functionalHeads stays null in the payload.
		BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
		String subProcessStatus = recentData.get("subProcessStatus") != null ? (String) recentData.get("subProcessStatus") : "";
		String[] functionalHeads = null;
		int threadId = 0;
		BasicDBObject childObj;
		for (Object childs : childThreads) {
			childObj = (BasicDBObject) childs;
			if (childObj.getString("displayName").equalsIgnoreCase("Issue Correction")) {
				// The owner field is a comma-separated list; it is split as is, without trimming
				// spaces.
				functionalHeads = childObj.getString("owner").split(",");
				threadId = Integer.parseInt(childObj.getString("id"));
				break;
			}

		}

		// CAP Accepted,CAP Rejected
		if (subProcessStatus.length() > 0) {
			// Both checks ignore letter case; any other status sends nothing.
			if (subProcessStatus.equalsIgnoreCase("CAP Accepted")) {
				compDeptReviewAcceptance(event, recentData, functionalHeads, parentInfo, threadInfo);
			} else if (subProcessStatus.equalsIgnoreCase("CAP Rejected")) {
				compDeptReviewRejection(event, recentData, functionalHeads, parentInfo, threadInfo);
			}
		}
	}

	/**
	 * Tagged compDeptReviewRejection; the owners' array goes into the payload as functionalHeads
	 * next to the thread data.
	 */
	private void compDeptReviewRejection(ActionEvent event2, BasicDBObject recentData, String[] functionalHeads, BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("compDeptReviewRejection -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("functionalHeads", functionalHeads).append("parentInfo", parentInfo)
					.append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "compDeptReviewRejection");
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
	 * Tagged compDeptReviewAcceptance; the payload has the same shape as the rejection alert.
	 */
	private void compDeptReviewAcceptance(ActionEvent event2, BasicDBObject recentData, String[] functionalHeads, BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("compDeptReviewAcceptance -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("functionalHeads", functionalHeads).append("parentInfo", parentInfo)
					.append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "compDeptReviewAcceptance");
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
	 * Marks the given thread In Progress and active. It uses the shared manager instance and has
	 * no catch, so a failed update propagates to the caller.
	 */
	public void activeStep(int threadId) {
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id", threadId),
				new BasicDBObject("$set", new BasicDBObject("recentData.subProcessStatus", "In Progress").append("active", true)), false, false, "thread");
	}

}

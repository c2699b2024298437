/*
 * Drives the child step threads of an audit workflow stored in the Mongo "thread" collection,
 * reacting to the creation and reply events passed to execute. execute pulls the thread id, bundle
 * id and recent form data from a payload whose layout depends on the mode, then loads the parent
 * thread once through getParentInfo. On creation it copies audit scope fields from the parent into
 * the child. On a reply it branches on bundleId to adjust status fields, toggle the active flag of
 * sibling steps found by display name through getStepId, record auditProgress on the parent and
 * raise AlertManager alerts.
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
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state: every collaborator is fetched inside the methods, and all inputs come
 * from the payload and session that reach execute.
 */
public class InternalAuditChildHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Entry point, called with the thread event payload, the request event and a mode. Only
	 * ON_THREAD_CREATED, ON_FIRST_REPLY and ON_NEXT_REPLY lead to writes; any other mode stops
	 * after the config and parent lookups. Mongo updates are issued one after another with no
	 * rollback, so an exception part-way through a reply branch leaves the earlier writes in
	 * place.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;

		// Builds the path of MongoConfig.properties under WEB-INF/classes of the application root,
		// using the platform separator. The file is decrypted through CryptoHandler and the text
		// is parsed via a StringReader, because Properties.load takes a reader rather than a
		// String.
		String FS = File.separator;
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF"
				+ FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject dataAvail = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";
		// The payload comes in two shapes. A created thread carries recentData, configData, id and
		// ownerId at the top level. A reply carries newRecentData and threadId at the top and
		// nests configData and ownerId under data. A reply without data falls back to an empty
		// object, so getString gives a null ownerId.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) ((data.keySet().contains("configData")) ? data.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			dataAvail = (BasicDBObject) ((data.keySet().contains("data")) ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) ((dataAvail.keySet().contains("configData")) ? dataAvail.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		// The parent is read once, before any write below. Every later step id lookup,
		// notification target and parent field in this call therefore sees the parent as it was on
		// entry.
		BasicDBObject parentInfo = getParentInfo(m_mongoMgr, availData);

		if (mode == IHandler.ON_THREAD_CREATED) {

			// A child without parentId uses id 0 for the parent lookup in the scope copy.
			int parentId = (availData.keySet().contains("parentId")) ? availData.getInt("parentId") : 0;
			updateaUditScope(m_mongoMgr, parentId, availData, threadId);
		}

		else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {

			// parentId picks the parent thread that receives auditProgress at the end of each
			// bundle branch.
			int parentId = (availData.keySet().contains("parentId")) ? availData.getInt("parentId") : 0;
			String auditProgress = "";
			BoxChildProcess childProcess = new BoxChildProcess(event, availData, confData, threadId, mode, ownerId,
					bundleId, parentInfo, data);

			System.out.println("child update-->>>" + availData);
			System.out.println("bundleId-->>>" + bundleId);

			/**
			 * Document Submission and Review
			 */
			if (bundleId == 8005) {
				// Role checks test whether the JSON text of the session's roleNames array contains
				// a role name. Because this is a substring test, a role such as "Senior CMS
				// Auditor" would also set CMSAuditor.
				HttpSession session = event.getSession(false);
				JSONArray roleNames = (JSONArray) session.getAttribute("roleNames");
				boolean FO = roleNames.toString().contains("Functional Owner");
				boolean CMSAuditor = roleNames.toString().contains("CMS Auditor");
				Boolean found = false;
				boolean superAdmin = roleNames.toString().contains("Super Admin");
				// The super admin status rewrite goes only to the database. availData keeps the
				// values as received, so the review scan and status tests below still work on the
				// incoming snapshot.
				if (superAdmin) {
					changeStatusForSuperAdmin(m_mongoMgr, availData, threadId);
				}
				// found becomes true when any row of filesReviewGrid (or of requestedDocumentGrid
				// when filesReviewGrid is absent) has a review of "Reject" or an empty string
				// after trimming. For example, reviews "Accept" and " Reject " give true, while
				// all "Accept" or an empty grid give false. Every row must hold a review string,
				// since a missing one cannot be trimmed.
				if (!availData.containsField("filesReviewGrid")) {
					BasicDBList reviewList = (BasicDBList) availData.get("requestedDocumentGrid");
					int len = reviewList.size();
					String[] reviews = new String[len];
					for (int i = 0; i < reviewList.size(); i++) {
						BasicDBObject reviewObj = (BasicDBObject) reviewList.get(i);

						reviews[i] = ((String) reviewObj.get("review")).trim();
					}
					for (String element : reviews) {
						if (element.equals("Reject") || element.equals("")) {
							found = true;
							break;
						}
					}

				} else {
					BasicDBList reviewList = (BasicDBList) availData.get("filesReviewGrid");
					int len = reviewList.size();
					String[] reviews = new String[len];
					for (int i = 0; i < reviewList.size(); i++) {
						BasicDBObject reviewObj = (BasicDBObject) reviewList.get(i);

						reviews[i] = ((String) reviewObj.get("review")).trim();
					}

					for (String element : reviews) {
						if (element.equals("Reject") || element.equals("")) {
							found = true;
							break;
						}

					}
				}

				// When some row is rejected or blank, a functional owner's submission reopens the
				// review step and sends the Document Submitted alert. A CMS auditor's submitted
				// review instead reopens the owner's submission. The FO test runs first, so a user
				// with both roles takes only the first path when both statuses are Submitted.
				if (found && availData.get("docSubmittedStatus").equals("Submitted") && FO) {

					BasicDBObject cond = new BasicDBObject("id", threadId);
					BasicDBObject update = new BasicDBObject("$set",
							new BasicDBObject("recentData.subProcessStatus", "In Progress"));
					m_mongoMgr.update(cond, update, false, true, "thread");
					docSubmissionCompleteNotification(event, availData, data, parentInfo, "Document Submitted");
				} else if (found && availData.get("subProcessStatus").equals("Submitted") && CMSAuditor) {
					String docSubmittedStatus = "In Progress";
					BasicDBObject cond = new BasicDBObject("id", threadId);
					BasicDBObject update = new BasicDBObject("$set",
							new BasicDBObject("recentData.docSubmittedStatus", docSubmittedStatus));
					m_mongoMgr.update(cond, update, false, true, "thread");
				}
				// Moves the workflow on to Sample Cases only when no row was rejected or blank and
				// the review itself is Submitted.
				activeDocumentReviewStep(parentInfo, m_mongoMgr, availData, parentId, found);
				// auditProgress comes from the incoming snapshot, and a later assignment replaces
				// an earlier one. For example, docSubmittedStatus Submitted, subProcessStatus
				// Submitted and reviewButton Accept give "Document Accepted", not "Document
				// Submitted". docSubmittedStatus and subProcessStatus must be present, and
				// reviewButton must be too once subProcessStatus is Submitted.
				if (availData.get("docSubmittedStatus").equals("Submitted"))
				{
					auditProgress = "Document Submitted";
				}
				if (availData.get("subProcessStatus").equals("Submitted") && availData.get("reviewButton").equals("Reject"))
				{
					auditProgress = "Document Rejected";
					docSubmissionCompleteNotification(event, availData, data, parentInfo, "Document Rejected");
				} else if (availData.get("subProcessStatus").equals("Submitted")
						&& availData.get("reviewButton").equals("Accept"))
				{
					auditProgress = "Document Accepted";
					docSubmissionCompleteNotification(event, availData, data, parentInfo, "Document Accepted");
				}
				// If no condition matched, auditProgress stays empty and updateAuditProgress
				// leaves the parent's earlier value in place.
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);
			}
			if (bundleId == 8006) {
				// Activation and the copying of sample case ids come first, then progress, then
				// the functional owner alert.
				activeSupportingDocRequestStep(parentInfo, m_mongoMgr, availData, parentId);
				if (availData.get("subProcessStatus").equals("Submitted"))
				{
					auditProgress = "Supporting Document Requested";
				}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);

				// The alert target comes from notifytoDeptOwner in the parent snapshot. That list
				// must exist, and the alert goes out whenever it has at least one entry, whether
				// or not the step was submitted.
				BasicDBObject parentData = (BasicDBObject) parentInfo.get("recentData");
				BasicDBList fo = (BasicDBList) parentData.get("notifytoDeptOwner");
				if (fo.size() > 0) {
					auditSampleCaseNotificationToFO(event, availData, data, parentInfo);
				}

			}
			if (bundleId == 8007) {
				/**
				 * Supporting Doc Submission and Review
				 */
				HttpSession session = event.getSession(false);
				// Uses the same role tests and review scan as the document review branch, applied
				// to the supporting document grids.
				JSONArray roleNames = (JSONArray) session.getAttribute("roleNames");
				boolean FO = roleNames.toString().contains("Functional Owner");
				boolean CMSAuditor = roleNames.toString().contains("CMS Auditor");
				Boolean found = false;
				boolean superAdmin = roleNames.toString().contains("Super Admin");
				if (superAdmin) {
					changeStatusForSuperAdminInSupportingDoc(m_mongoMgr, availData, threadId);
				}
				// The review key depends on the grid: sampleDocumentGrid rows carry sampleReview,
				// while sampleDocReviews rows carry review. found still means some row was
				// rejected or blank.
				if (!availData.containsField("sampleDocReviews")) {
					BasicDBList reviewList = (BasicDBList) availData.get("sampleDocumentGrid");
					int len = reviewList.size();
					String[] reviews = new String[len];
					for (int i = 0; i < reviewList.size(); i++) {
						BasicDBObject reviewObj = (BasicDBObject) reviewList.get(i);

						reviews[i] = ((String) reviewObj.get("sampleReview")).trim();
					}
					for (String element : reviews) {
						if (element.equals("Reject") || element.equals("")) {
							found = true;
							break;
						}
					}
				} else {
					BasicDBList reviewList = (BasicDBList) availData.get("sampleDocReviews");
					int len = reviewList.size();
					String[] reviews = new String[len];
					for (int i = 0; i < reviewList.size(); i++) {
						BasicDBObject reviewObj = (BasicDBObject) reviewList.get(i);

						reviews[i] = ((String) reviewObj.get("review")).trim();
					}

					for (String element : reviews) {
						if (element.equals("Reject") || element.equals("")) {
							found = true;
							break;
						}
					}
				}

				// A CMS auditor's submitted review raises Document Rejected when found is true and
				// Document Accepted when it is false, unless the functional owner condition
				// matched first. The reject path also reopens the submission.
				if (found && availData.get("docSubmittedStatus").equals("Submitted") && FO) {
					BasicDBObject cond = new BasicDBObject("id", threadId);
					BasicDBObject update = new BasicDBObject("$set",
							new BasicDBObject("recentData.subProcessStatus", "In Progress"));
					m_mongoMgr.update(cond, update, false, true, "thread");
					supDocSubmissionCompleteNotification(event, availData, data, parentInfo, "Supporting Document Submitted");
				} else if (found && availData.get("subProcessStatus").equals("Submitted") && CMSAuditor) {
					String docSubmittedStatus = "In Progress";
					BasicDBObject cond = new BasicDBObject("id", threadId);
					BasicDBObject update = new BasicDBObject("$set",
							new BasicDBObject("recentData.docSubmittedStatus", docSubmittedStatus));
					m_mongoMgr.update(cond, update, false, true, "thread");
					supDocSubmissionCompleteNotification(event, availData, data, parentInfo, "Document Rejected");
				} else if (!found && availData.get("subProcessStatus").equals("Submitted") && CMSAuditor) {
					supDocSubmissionCompleteNotification(event, availData, data, parentInfo, "Document Accepted");
				}
				// Opens Field Work, CAP and Validation together once no row is rejected or blank
				// and the review is Submitted.
				activeFieldWorkStep(parentInfo, m_mongoMgr, availData, parentId, found);
				if (availData.get("docSubmittedStatus").equals("Submitted"))
				{
					auditProgress = "Supporting Document Submitted";
				}
				// Labels follow the same precedence as in the document branch: a submitted review
				// with reviewButton Reject or Accept replaces "Supporting Document Submitted".
				if (availData.get("subProcessStatus").equals("Submitted") && availData.get("reviewButton").equals("Reject"))
				{
					auditProgress = "Supporting Document Rejected";
				} else if (availData.get("subProcessStatus").equals("Submitted")
						&& availData.get("reviewButton").equals("Accept"))
				{
					auditProgress = "Supporting Document Accepted";
				}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);

			}
			// The remaining bundles share one pattern. Each calls the step change for its stage,
			// then maps subProcessStatus In Progress or Submitted to a progress label; any other
			// status leaves auditProgress empty and the parent unchanged.
			if (bundleId == 8008) {
				// A field work submission seeds the CAP step with the deficiency rows.
				activeAuditValidationStep(parentInfo, m_mongoMgr, availData, parentId);
				if (availData.get("subProcessStatus").equals("In Progress"))
				{
					auditProgress = "Field Work In Progress";
				} else if (availData.get("subProcessStatus").equals("Submitted")) {
					auditProgress = "Field Work Completed";
				}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);
			}
			if (bundleId == 8009) { // CAPs
				// Submitting CAPs activates the thread named by toBeActivated.
				activeCAPsStep(parentInfo, m_mongoMgr, availData, parentId);
				if (availData.get("subProcessStatus").equals("In Progress"))
				{

					auditProgress = "CAPs In Progress";
				} else if (availData.get("subProcessStatus").equals("Submitted")) {
					auditProgress = "CAPs Completed";
				}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);
			}
			if (bundleId == 8010) { // Validation
				// Submitting validation closes Validation, Field Work and CAP and opens Final
				// Review and Closure.
				activeAuditClosureStep(parentInfo, m_mongoMgr, availData, parentId);
				if (availData.get("subProcessStatus").equals("In Progress"))
				{
					auditProgress = "Validation In Progress";
				} else if (availData.get("subProcessStatus").equals("Submitted")) {
					auditProgress = "Validation Completed";
				}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);

			}
			if (bundleId == 8011) {// Final Review and Closure
				// Submitting this stage deactivates the step and the parent and marks the parent
				// audit Closed.
				disableClosureandParentStep(parentInfo, m_mongoMgr, availData, parentId);
				if (availData.get("subProcessStatus").equals("In Progress"))
				{
					auditProgress = "Final Review and Closer In Progress";
				} else if (availData.get("subProcessStatus").equals("Submitted")) {
					auditProgress = "Audit Closed";
				}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);
			}

		}
	}

	/**
	 * Sends the AUDIT SAMPLE CASES DOCUMENT REQUEST alert with event create/update. The payload
	 * holds the child's recent data, the whole event payload as threadInfo, the parent thread, and
	 * the sender profile from the session's userProfileInfo as JSON text. It is wrapped in a
	 * one-element list whose text becomes the src parameter of a new ActionEvent, which goes to
	 * executeAlertEnginePolicy. Any exception, such as a missing profile, is printed and
	 * swallowed, so the database updates execute already made are kept.
	 */
	private void auditSampleCaseNotificationToFO(ActionEvent requestEvent, BasicDBObject availData,
			BasicDBObject threadInfo, BasicDBObject parentInfo) {
		try {
			System.out.println("auditScopeAssignmentNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo);
			data.put("appKey", "AUDIT SAMPLE CASES DOCUMENT REQUEST");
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
	 * Uses the same packaging as the sample case alert, under appKey SUPPORTING DOC SUBMISSION
	 * COMPLETION with event update. It adds auditStatus, carrying the outcome label chosen by the
	 * caller, for example "Document Rejected".
	 */
	private void supDocSubmissionCompleteNotification(ActionEvent requestEvent, BasicDBObject recentData,
			BasicDBObject threadInfo, BasicDBObject parentInfo, String auditStatus) {
		try {
			System.out.println("supDocSubmissionCompleteNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo)
					.append("auditStatus", auditStatus);
			data.put("appKey", "SUPPORTING DOC SUBMISSION COMPLETION");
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
	 * The document review counterpart of the supporting document alert: appKey DOC SUBMISSION
	 * COMPLETION, event update, plus the caller's auditStatus label. Failures are printed and
	 * dropped.
	 */
	private void docSubmissionCompleteNotification(ActionEvent requestEvent, BasicDBObject recentData,
			BasicDBObject threadInfo, BasicDBObject parentInfo, String auditStatus) {
		try {
			System.out.println("docSubmissionCompleteNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo)
					.append("auditStatus", auditStatus);
			data.put("appKey", "DOC SUBMISSION COMPLETION");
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
	 * Lets a super admin settle the supporting document step in one save by rewriting both status
	 * fields from the sampleReview values. review becomes "Reject" at the first rejected row,
	 * otherwise "Accept" if any row is accepted, otherwise "notGiven". For example, Accept then
	 * Reject gives Reject, Accept then blank gives Accept, and all blank gives notGiven.
	 * docSubmittedStatus In Progress is tested before subProcessStatus In Progress, so the
	 * submission cases win when both hold. If neither is In Progress, nothing is written.
	 */
	private void changeStatusForSuperAdminInSupportingDoc(MongoDBManager m_mongoMgr, BasicDBObject availData,
			int threadId) {
		String review = "notGiven";
		BasicDBList sampleDocumentGrid = (BasicDBList) availData.get("sampleDocumentGrid");
		Iterator<Object> it = sampleDocumentGrid.iterator();
		while (it.hasNext()) {
			BasicDBObject result = (BasicDBObject) it.next();
			if (result.getString("sampleReview").equals("Reject")) {
				review = "Reject";
				break;
			}
			if (result.getString("sampleReview").equals("Accept")) {
				review = "Accept";
			}
		}
		// If the submission is In Progress, docSubmittedStatus becomes Submitted; the review goes
		// to In Progress unless accepted, in which case both become Submitted. If only the review
		// is In Progress, an acceptance sets both to Submitted; otherwise the review becomes
		// Submitted and the submission is reopened.
		if (availData.getString("docSubmittedStatus").equals("In Progress")
				&& (review == "notGiven" || review == "Reject")) {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.docSubmittedStatus", "Submitted").append("recentData.subProcessStatus",
							"In Progress"));
			m_mongoMgr.update(cond, update, false, true, "thread");

		} else if (availData.getString("docSubmittedStatus").equals("In Progress") && review == "Accept") {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.docSubmittedStatus", "Submitted").append("recentData.subProcessStatus",
							"Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
		else if (availData.getString("subProcessStatus").equals("In Progress") && review == "Accept") {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.docSubmittedStatus", "Submitted").append("recentData.subProcessStatus",
							"Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
		else if (availData.getString("subProcessStatus").equals("In Progress")
				&& (review == "notGiven" || review == "Reject")) {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.docSubmittedStatus", "In Progress")
							.append("recentData.subProcessStatus", "Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
	}

	/**
	 * Performs the same status rewrite as the supporting document version, driven by the review
	 * field of requestedDocumentGrid. The grid and both status fields must be present, and each
	 * row needs a review string.
	 */
	private void changeStatusForSuperAdmin(MongoDBManager m_mongoMgr, BasicDBObject availData, int threadId) {

		String review = "notGiven";
		BasicDBList requestDocumentGrid = (BasicDBList) availData.get("requestedDocumentGrid");
		Iterator<Object> it = requestDocumentGrid.iterator();
		while (it.hasNext()) {
			BasicDBObject result = (BasicDBObject) it.next();
			if (result.getString("review").equals("Reject")) {
				review = "Reject";
				break;
			}
			if (result.getString("review").equals("Accept")) {
				review = "Accept";
			}

		}
		System.out.println("review::" + review);
		if (availData.getString("docSubmittedStatus").equals("In Progress")
				&& (review == "notGiven" || review == "Reject")) {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.docSubmittedStatus", "Submitted").append("recentData.subProcessStatus",
							"In Progress"));
			m_mongoMgr.update(cond, update, false, true, "thread");

		} else if (availData.getString("docSubmittedStatus").equals("In Progress") && review == "Accept") {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.docSubmittedStatus", "Submitted").append("recentData.subProcessStatus",
							"Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
		else if (availData.getString("subProcessStatus").equals("In Progress") && review == "Accept") {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.docSubmittedStatus", "Submitted").append("recentData.subProcessStatus",
							"Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
		else if (availData.getString("subProcessStatus").equals("In Progress")
				&& (review == "notGiven" || review == "Reject")) {
			BasicDBObject cond = new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.docSubmittedStatus", "In Progress")
							.append("recentData.subProcessStatus", "Submitted"));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
	}

	/**
	 * Writes the label into recentData.auditProgress of the parent thread. An empty label returns
	 * before the write, which is how bundle branches that matched no status keep the previous
	 * progress.
	 */
	private void updateAuditProgress(int parentId, MongoDBManager m_mongoMgr, String auditProgress) {
		System.out.println("inside update audit progress");
		if (auditProgress.equals("")) return;

		BasicDBObject cond = new BasicDBObject("id", parentId);
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.auditProgress", auditProgress));
		m_mongoMgr.update(cond, set, false, false, "thread");

	}
	/**
	 * CAP Active
	 * 
	 * @param m_mongoMgr
	 * @param parentId
	 */

	private void activeCAPsStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		System.out.println("------CAP----------");
		// On submission, activates the thread whose id is the integer in toBeActivated; for
		// example, "42" activates thread 42. The value must parse as one integer.
		if (availData.getString("subProcessStatus").equals("Submitted")) {

			int stepIdToBeInactive = getStepId(parentInfo, "CAP");
			System.out.println("auditReportingId : " + stepIdToBeInactive);
			m_mongoMgr.update(
					new BasicDBObject("id", Integer.parseInt(availData.getString("toBeActivated"))),
					new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");
		}
	}

	private void disableClosureandParentStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBObject availData, int parentId) {
		System.out.println("------Final Review and Closure----------");
		// On submission, sets both the Final Review and Closure step and the parent thread
		// inactive. The parent's recentData.auditStatus becomes Closed in the same update as its
		// active flag.
		if (availData.getString("subProcessStatus").equals("Submitted")) {

			int stepIdToBeInactive = getStepId(parentInfo, "Final Review and Closure");
			System.out.println("auditReportingId : " + stepIdToBeInactive);
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive),
					new BasicDBObject("$set", new BasicDBObject("active", false)), false, false, "thread");
			m_mongoMgr.update(new BasicDBObject("id", parentId),
					new BasicDBObject("$set",
							new BasicDBObject("active", false).append("recentData.auditStatus", "Closed")),
					false, false, "thread");

		}
	}
	/**
	 * Audit Closure Active
	 * 
	 * @param m_mongoMgr
	 * @param parentId
	 */

	private void activeAuditClosureStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		System.out.println("------Validation----------");
		// On submission, deactivates Validation and activates Final Review and Closure. Each
		// step's id is resolved by display name through getStepId, with one update per step.
		if (availData.getString("subProcessStatus").equals("Submitted")) {

			int stepIdToBeInactive = getStepId(parentInfo, "Validation");
			System.out.println("auditReportingId : " + stepIdToBeInactive);
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive),
					new BasicDBObject("$set", new BasicDBObject("active", false)), false, false, "thread");
			int finalReviewandClosure = getStepId(parentInfo, "Final Review and Closure");
			m_mongoMgr.update(new BasicDBObject("id", finalReviewandClosure),
					new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");

			// the earlier Field Work and CAP steps are made inactive
			int fieldWorkTempId = getStepId(parentInfo, "Field Work");
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkTempId),
					new BasicDBObject("$set", new BasicDBObject("active", false)), false, false, "thread");
			int capTempid = getStepId(parentInfo, "CAP");
			m_mongoMgr.update(new BasicDBObject("id", capTempid),
					new BasicDBObject("$set", new BasicDBObject("active", false)), false, false, "thread");


		}
	}

	/**
	 * activeAuditValidationStep active
	 * 
	 * @param m_mongoMgr
	 * @param parentId
	 */

	private void activeAuditValidationStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		System.out.println("------Field Work----------");

		// Every deficiencyDetailsGrid row is collected before the status test, and an absent grid
		// yields an empty list.
		BasicDBList caseDetails = (BasicDBList) ((availData.keySet().contains("deficiencyDetailsGrid"))
				? availData.get("deficiencyDetailsGrid")
				: new BasicDBList());

		BasicDBList capsToBeCreated = new BasicDBList();

		for (int i = 0; i < caseDetails.size(); i++) {
			BasicDBObject obj = (BasicDBObject) caseDetails.get(i);

			capsToBeCreated.add(obj);
		}

		// On submission, the CAP step is activated and receives the deficiency rows as
		// correctiveActionsGrid. A second update then gives it a mapping grid with one row per
		// deficiency: three deficiencies give slNo 1, 2 and 3, each with empty issueId and capId.
		// Both updates target the same thread and set different fields.
		if (availData.getString("subProcessStatus").equals("Submitted")) {

			int stepIdToBeActive = getStepId(parentInfo, "CAP");
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeActive),
					new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.correctiveActionsGrid", capsToBeCreated)),
					false, false, "thread");
			
			/**
			 * make mapping between the field work and cap tab
			 **/
			
			BasicDBList correctiveActionsMappingGridList = new BasicDBList();
			for (int i = 0; i < capsToBeCreated.size(); i++) {
				BasicDBObject row = new BasicDBObject();
				row.append("slNo", i + 1);
				row.append("issueId", "");
				row.append("capId", "");
				correctiveActionsMappingGridList.add(row);
			}
			System.out.println("\n\n\n\n\n=====================--------");
			System.out.println("cond : "+new BasicDBObject("id", stepIdToBeActive));
			System.out.println("update : "+new BasicDBObject("$set", new BasicDBObject("recentData.correctiveActionsMappingGrid", correctiveActionsMappingGridList)));
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeActive), new BasicDBObject("$set",
					new BasicDBObject("recentData.correctiveActionsMappingGrid", correctiveActionsMappingGridList)), false, false, "thread");

		}
	}

	private void activeFieldWorkStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId, Boolean found) {
		System.out.println("------Supporting Doc Submission and Review----------");

		// Acts only when no supporting document row was rejected or blank and the review is
		// Submitted. It then deactivates Supporting Doc Submission and Review and activates Field
		// Work, CAP and Validation, each with its own update.
		if (!found && availData.getString("subProcessStatus").equals("Submitted")) {
			int stepIdToBeInactive = getStepId(parentInfo, "Supporting Doc Submission and Review");
			System.out.println("auditReportingId : " + stepIdToBeInactive);
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive),
					new BasicDBObject("$set", new BasicDBObject("active", false)), false, false, "thread");
			int fieldWorkTempId = getStepId(parentInfo, "Field Work");
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkTempId),
					new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");
			int capTempId = getStepId(parentInfo, "CAP");
			int validationTempId = getStepId(parentInfo, "Validation");
			m_mongoMgr.update(new BasicDBObject("id", capTempId),
					new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");
			m_mongoMgr.update(new BasicDBObject("id", validationTempId),
					new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");
		}
	}
	/****
	 * Supporting Doc Request Active
	 * 
	 * @param m_mongoMgr
	 * @param parentId
	 */

	private void activeSupportingDocRequestStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBObject availData, int parentId) {
		System.out.println("------Sample Cases----------");

		// Collects the sampleCaseNumber of each selected sample case in grid order;
		// sampleCasesSelectedGrid must be present. On submission, Sample Cases is deactivated and
		// the supporting document step activated. The same id list is stored as sampleCases on
		// Field Work and as sampleDocumentInfo on the supporting document step.
		BasicDBList sampleCaseIds = new BasicDBList();
		BasicDBList sampleCases = (BasicDBList) availData.get("sampleCasesSelectedGrid");
		System.out.println("sampleCases--->>>" + sampleCases);

		for (int i = 0; i < sampleCases.size(); i++) {
			sampleCaseIds.add(((BasicDBObject) sampleCases.get(i)).getString("sampleCaseNumber"));
		}

		if (availData.getString("subProcessStatus").equals("Submitted")) {

			int stepIdToBeInactive = getStepId(parentInfo, "Sample Cases");
			int fieldWorkStepId = getStepId(parentInfo, "Field Work");
			int supDocSubmitStepId = getStepId(parentInfo, "Supporting Doc Submission and Review");
			System.out.println("auditReportingId : " + stepIdToBeInactive);
			System.out.println("fieldWorkStepId : " + fieldWorkStepId);
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive),
					new BasicDBObject("$set", new BasicDBObject("active", false)), false, false, "thread");
			m_mongoMgr.update(new BasicDBObject("id", supDocSubmitStepId),
					new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkStepId),
					new BasicDBObject("$set", new BasicDBObject("recentData.sampleCases", sampleCaseIds)), false, false,
					"thread");
			m_mongoMgr.update(new BasicDBObject("id", supDocSubmitStepId),
					new BasicDBObject("$set", new BasicDBObject("recentData.sampleDocumentInfo", sampleCaseIds)), false,
					false, "thread");
		}
	}

	/**
	 * ****Doc Submission and Review Active
	 * 
	 * @param m_mongoMgr
	 * @param parentId
	 */
	private void activeDocumentReviewStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId, Boolean found) {
		System.out.println("------Doc Submission and Review----------");

		// Advances from document review to Sample Cases. Only when found is false and the review
		// is Submitted is the review step deactivated and Sample Cases activated.
		if (!found && availData.getString("subProcessStatus").equals("Submitted")) {
			int stepIdToBeInactive = getStepId(parentInfo, "Doc Submission and Review");
			System.out.println("auditReportingId : " + stepIdToBeInactive);
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive),
					new BasicDBObject("$set", new BasicDBObject("active", false)), false, false, "thread");
			int sampleCasesId = getStepId(parentInfo, "Sample Cases");
			m_mongoMgr.update(new BasicDBObject("id", sampleCasesId),
					new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");
		}

	}

	/**
	 * Runs when a child thread is created. It copies stateOrDept, LOBorDepts, contracts and
	 * audit_Id from the parent's recentData into the child in one $set, replacing any values the
	 * child had. Missing parent fields default to empty lists or an empty string. Exceptions are
	 * printed and swallowed, so thread creation goes on even when the copy fails.
	 */
	private void updateaUditScope(MongoDBManager m_mongoMgr, int parentId, BasicDBObject recentData, int threadId) {
		try {
			BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
			BasicDBObject parentrecentData = (BasicDBObject) (((parentInfo.keySet().contains("recentData"))
					? parentInfo.get("recentData")
					: new BasicDBList()));
			/* for Audit Scope */
			BasicDBList stateOrDept = (BasicDBList) (((parentrecentData.keySet().contains("stateOrDept"))
					? parentrecentData.get("stateOrDept")
					: new BasicDBList()));
			BasicDBList lOBorDepts = (BasicDBList) (((parentrecentData.keySet().contains("LOBorDepts"))
					? parentrecentData.get("LOBorDepts")
					: new BasicDBList()));
			BasicDBList contracts = (BasicDBList) (((parentrecentData.keySet().contains("contracts"))
					? parentrecentData.get("contracts")
					: new BasicDBList()));
			String audit_Id = (String) (((parentrecentData.keySet().contains("audit_Id")) ? parentrecentData.get("audit_Id")
					: ""));
			System.out.println("audit_Id ======= : "+audit_Id);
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
	 * Resolves a step's thread id from the parent's configData.childThreads. It takes the first
	 * entry whose displayName equals StepName ignoring case, so "field work" matches "Field Work",
	 * and parses its id as an int. It returns 0 when the list is absent, no name matches, or an
	 * error occurs, such as a non-numeric id.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		System.out.println("parentInfo--->>>" + parentInfo);
		System.out.println("stepName--->>>" + StepName);
		int id = 0;

		try {
			BasicDBObject parentConfigData = (BasicDBObject) (((parentInfo.keySet().contains("configData"))
					? parentInfo.get("configData")
					: new BasicDBList()));
			BasicDBList childThreads = (BasicDBList) (((parentConfigData.keySet().contains("childThreads"))
					? parentConfigData.get("childThreads")
					: new BasicDBList()));

			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName").equalsIgnoreCase(StepName)) {
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Records the first entry of assignToAuditee as the assignee of the named step in two parent
	 * lists. These are the first processStepsAssignedToUsers row whose processSteps matches and
	 * the first childThreads entry whose displayName matches, both compared ignoring case. Both
	 * lists are written back in one $set. An empty assignee list makes get(0) throw at the first
	 * match; this is caught, so nothing is written.
	 */
	private void updateParent(String subPrecessName, BasicDBList assignToAuditee, int parentId, BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr) {
		try {
			BasicDBObject parentRecentData = (BasicDBObject) (((parentInfo.keySet().contains("recentData"))
					? parentInfo.get("recentData")
					: new BasicDBList()));
			BasicDBObject parentConfigData = (BasicDBObject) (((parentInfo.keySet().contains("configData"))
					? parentInfo.get("configData")
					: new BasicDBList()));
			BasicDBList processStepsAssignedToUsers = (BasicDBList) (((parentRecentData.keySet()
					.contains("processStepsAssignedToUsers")) ? parentRecentData.get("processStepsAssignedToUsers")
							: new BasicDBList()));

			for (int i = 0; i < processStepsAssignedToUsers.size(); i++) {
				BasicDBObject childObj = (BasicDBObject) processStepsAssignedToUsers.get(i);
				if (childObj.getString("processSteps").equalsIgnoreCase(subPrecessName)) {
					childObj.put("processStepsAssignedTo", assignToAuditee.get(0));
					processStepsAssignedToUsers.set(i, childObj);
					break;
				}
			}

			BasicDBList childThreads = (BasicDBList) (((parentConfigData.keySet().contains("childThreads"))
					? parentConfigData.get("childThreads")
					: new BasicDBList()));

			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if (childObj.getString("displayName").equalsIgnoreCase(subPrecessName)) {
					childObj.put("owner", assignToAuditee.get(0));
					childThreads.set(j, childObj);
					break;
				}
			}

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
	 * Finds the parent thread by the child's parentId, or by id 0 when there is none, and returns
	 * the findOne result.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = (recentData.keySet().contains("parentId")) ? recentData.getInt("parentId") : 0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		return parentInfo;
	}

	/**
	 * Advances audit reporting and close-out from status lists in recentData, reading each list's
	 * first element. investigationStatus "Active" with auditees activates Audit Reporting and the
	 * toBeActivated threads, sets this thread's next user and records the auditees on the parent.
	 * closureStatus "Active" with observers does the same for Audit Validation and Close Out. A
	 * "Completed" status hands that step to activeNextStep. All blocks share one try, so an
	 * exception skips the later ones.
	 */
	private void updateChildStatus(ActionEvent event, BasicDBObject recentData, MongoDBManager m_mongoMgr,
			BasicDBObject parentInfo, BoxChildProcess childProcess, int threadId, BasicDBObject data) {
		try {

			BasicDBList assignToAuditee = (BasicDBList) (((recentData.keySet().contains("assignToAuditee"))
					? recentData.get("assignToAuditee")
					: new BasicDBList()));
			BasicDBList investigationStatus = (BasicDBList) ((recentData.keySet().contains("investigationStatus"))
					? recentData.get("investigationStatus")
					: new BasicDBList());

			BasicDBList assignToAuditObserver = (BasicDBList) (((recentData.keySet().contains("assignToAuditObserver"))
					? recentData.get("assignToAuditObserver")
					: new BasicDBObject()));

			BasicDBList closureStatus = (BasicDBList) (((recentData.keySet().contains("closureStatus"))
					? recentData.get("closureStatus")
					: new BasicDBList()));

			if ((assignToAuditee.size() > 0) && ((String) investigationStatus.get(0)).equalsIgnoreCase("Active")) {
				/**
				 * activate audit investigation
				 */
				int auditInvestId = getStepId(parentInfo, "Audit Reporting");
				m_mongoMgr.update(new BasicDBObject("id", auditInvestId),
						new BasicDBObject("$set", new BasicDBObject("active", true)), false, true, "thread");
				/**
				 * get toBeActivated and activate the child threads
				 */
				activeAuditInvestigation(recentData, m_mongoMgr, assignToAuditee);

				/**
				 * update the next step user in the Audit scope thread
				 */
				updateNextUserOfAuditScope(m_mongoMgr, threadId, assignToAuditee);

				/**
				 * update the audit parent thread for stakeHolder
				 */
				int parentId = recentData.getInt("parentId");

				childProcess.updateAuditStaHolder(parentId, parentInfo, assignToAuditee);

				/**
				 * updating the parent details in audit parent thread
				 */

				updateParent("Audit Reporting", assignToAuditee, parentId, parentInfo, m_mongoMgr);
			}

			if ((assignToAuditObserver.size() > 0) && ((String) closureStatus.get(0)).equalsIgnoreCase("Active")) {
				/**
				 * activate audit closure
				 */
				int auditClosureId = getStepId(parentInfo, "Audit Validation and Close Out");
				m_mongoMgr.update(new BasicDBObject("id", auditClosureId),
						new BasicDBObject("$set", new BasicDBObject("active", true)), false, true, "thread");

				/**
				 * activate the audit closure thread
				 */
				activeAuditClouser(parentInfo, m_mongoMgr, assignToAuditObserver);

				/**
				 * activate the toBeActivated thread and set its next step user
				 */
				updateNextUserOfAuditInvestigation(m_mongoMgr, recentData, assignToAuditObserver);

				/**
				 * update the audit parent thread for stakeHolder
				 */
				int parentId = recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId, parentInfo, assignToAuditObserver);

				/**
				 * updating the parent details in audit parent thread
				 */

				updateParent("Audit Validation and Close Out", assignToAuditObserver, parentId, parentInfo, m_mongoMgr);

			}

			// These completion checks read the first status element without a size test. An empty
			// investigationStatus or closureStatus list therefore throws here and ends the method
			// through the catch.
			if (((String) investigationStatus.get(0)).equalsIgnoreCase("Completed")) {
				/**
				 * mark the audit reporting step completed and activate the next step
				 */
				int id = getStepId(parentInfo, "Audit Reporting");
				// The step thread is reloaded, and Completed is set only on its in-memory
				// recentData before activeNextStep receives it; nothing in this method writes it
				// back.
				BasicDBObject investigationThread = m_mongoMgr.findOne(new BasicDBObject("id", id), new BasicDBObject(),
						"thread");

				BasicDBObject investigationRecentData = (BasicDBObject) investigationThread.get("recentData");
				investigationRecentData.append("subProcessStatus", "Completed");

				childProcess.activeNextStep(investigationRecentData, m_mongoMgr, id);

			}

			if (((String) closureStatus.get(0)).equalsIgnoreCase("Completed")) {
				/**
				 * mark the audit closure step completed and activate the next step
				 */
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
	 * Sends the AUDIT CLOSURE ASSIGNMENT alert with the same src packaging as the other alerts,
	 * but without parent info or auditStatus.
	 */
	private void auditClosureAssignNotification(ActionEvent requestEvent, BasicDBObject recentData,
			BasicDBObject threadInfo) {
		try {
			System.out.println("auditClosureAssignNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "AUDIT CLOSURE ASSIGNMENT");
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
	 * Sends the investigation assignment alert under AUDIT INVESTIGATION ASSIGNMENT, packaged like
	 * the closure assignment alert.
	 */
	private void auditInvestAssignmentNotification(ActionEvent requestEvent, BasicDBObject recentData,
			BasicDBObject threadInfo) {
		try {
			System.out.println("auditInvestAssignmentNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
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
	 * Public completion alert. Besides recent data, thread info and sender profile, it attaches
	 * the full Audit Field Work thread, found in the parent through getStepId, as
	 * auditFieldWorkInfo. It uses AUDIT INVESTIGATION COMPLETION as both appKey and event.
	 */
	public void auditInvestCompleteNotification(ActionEvent requestEvent, BasicDBObject recentData,
			BasicDBObject threadInfo, BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try {
			System.out.println("auditInvestCompleteNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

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
	 * Close-out counterpart of the investigation completion alert. It attaches the same Audit
	 * Field Work thread and uses AUDIT CLOSURE COMPLETION for appKey and event.
	 */
	public void auditClosureCompleteNotification(ActionEvent requestEvent, BasicDBObject recentData,
			BasicDBObject threadInfo, BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try {
			System.out.println("auditClosureCompleteNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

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
	 * Activates the one thread named by toBeActivated and sets its processNextStepUser to the
	 * observers. An absent key gives 0 and skips the write; a comma-separated value fails to parse
	 * and is caught.
	 */
	private void updateNextUserOfAuditInvestigation(MongoDBManager m_mongoMgr, BasicDBObject recentData,
			BasicDBList assignToAuditObserver) {
		try {
			int auditInvestigationId = (recentData.keySet().contains("toBeActivated"))
					? Integer.parseInt(recentData.getString("toBeActivated"))
					: 0;

			if (auditInvestigationId != 0) {
				m_mongoMgr.update(new BasicDBObject("id", auditInvestigationId),
						new BasicDBObject("$set", new BasicDBObject("active", true)
								.append("recentData.processNextStepUser", assignToAuditObserver)),
						false, true, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Activates the Audit Validation and Close Out step and stores the observers as its
	 * assignedTo. When getStepId finds no such step it returns 0, and nothing is written.
	 */
	private void activeAuditClouser(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBList assignToAuditObserver) {
		try {
			BasicDBObject parentConfig = (BasicDBObject) (((parentInfo.keySet().contains("configData"))
					? parentInfo.get("configData")
					: new BasicDBObject()));
			BasicDBList childThreads = (BasicDBList) (((parentConfig.keySet().contains("childThreads"))
					? parentConfig.get("childThreads")
					: new BasicDBList()));
			int auditClouserId = getStepId(parentInfo, "Audit Validation and Close Out");
			if (auditClouserId != 0) {
				m_mongoMgr.update(new BasicDBObject("id", auditClouserId),
						new BasicDBObject("$set",
								new BasicDBObject("active", true).append("recentData.assignedTo", assignToAuditObserver)),
						false, true, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the given user list as recentData.processNextStepUser on the thread with id threadId.
	 */
	private void updateNextUserOfAuditScope(MongoDBManager m_mongoMgr, int threadId, BasicDBList assignToAuditObserver) {
		try {
			System.out.println("updateNextUserOfAuditScope---------" + threadId);
			m_mongoMgr.update(new BasicDBObject("id", threadId),
					new BasicDBObject("$set", new BasicDBObject("recentData.processNextStepUser", assignToAuditObserver)),
					false, true, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Activates every thread listed in toBeActivated, a comma-separated string of integer ids,
	 * with one $in update that also sets assignedTo; "12,15" updates threads 12 and 15. All ids
	 * are parsed before the update, so a malformed entry such as " 15" throws, is caught, and
	 * leaves every thread unchanged. An absent, null or empty value does nothing.
	 */
	private void activeAuditInvestigation(BasicDBObject recentData, MongoDBManager m_mongoMgr,
			BasicDBList assignToAuditee) {
		try {
			String toActivateThreadIds = (String) ((recentData.keySet().contains("toBeActivated")
					&& recentData.get("toBeActivated") != null) ? recentData.get("toBeActivated") : "");
			BasicDBList toActivateThread = new BasicDBList();
			if (!toActivateThreadIds.equals("")) {
				String[] threads = toActivateThreadIds.split(",");

				for (String id : threads) {
					toActivateThread.add(Integer.parseInt(id));
				}

				if (toActivateThread.size() > 0) {
					m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", toActivateThread)),
							new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.assignedTo",
									assignToAuditee)),
							false, true, "thread");

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

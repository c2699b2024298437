/*
 * Updates audit records in the "thread" collection when an audit task thread is created or replied
 * to. execute reads the task's recentData and loads the audit parent named by parentThreadId. It
 * then branches on the first taskType entry and writes derived grids, dates and flags to the
 * parent and to child threads, which it picks by their position in the parent's
 * configData.childThreads. Shared helpers add users to the parent's stakeHolders, log
 * reassignments in reAssignGrid, and append a phaseChangeGrid row while setting auditPhase and
 * auditCompletionPercentage. Each run ends with an "Audit Task Notification" to the alert engine.
 * A phase change can also send an "Audit Phase Change" alert.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler that receives a thread payload, the triggering event and a mode constant. It keeps no
 * per-call state in instance fields, so each execute call works only from its arguments and from
 * database reads.
 */
public class MolinaIATaskHandler implements IHandler {

	/**
	 * Shared by all instances; it records only the exception text caught at the end of execute.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Set once from the singleton accessor in the constructor; execute fetches its own local
	 * reference from the same accessor.
	 */
	MongoDBManager m_manager = null;

	public MolinaIATaskHandler() {

		m_manager = MongoDBManager.getInstance();

	}

	/**
	 * The payload layout depends on mode. A created thread carries recentData, optional
	 * configData, id and ownerId; a reply carries newRecentData, newConfigData, threadId and the
	 * stored thread under "data". The setup before the try block is not guarded, so a missing key
	 * there (for example an absent "data" on a reply) throws out of execute instead of being
	 * logged.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("--------------Inside MolinaIATaskHandler Class---------------");
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		BasicDBObject oldData = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		Calendar rightNow = Calendar.getInstance();
		Date now = new Date();
		// Timestamp pattern shared by phase rows and response dates: weekday, day, month
		// abbreviation, year, 24-hour time and a numeric zone offset directly after the seconds.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");
		System.out.println(simpleDateFormat.format(now));
		// Any mode other than ON_THREAD_CREATED reads the reply layout here, but the try block
		// below acts only on creation or the two reply modes; other modes run the lookups and then
		// do nothing.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// configData is optional on creation and becomes an empty object when absent.
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		}
		else {
			// On a reply the new values come from newRecentData, while the previous recentData is
			// kept in oldAvailData and passed to the notification so both versions reach the alert
			// policy.
			availData = (BasicDBObject) data.get("newRecentData");
			oldData = (BasicDBObject) data.get("data");
			oldAvailData = (BasicDBObject) oldData.get("recentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
		try {
			String taskCreatedDate = "";
			String taskDueDate = "";
			String acceptedByCM = "";
			String additionalCOReview = "";
			String eventNames = "";
			// parentThreadId must be present; getInt throws when it is missing, and the catch at
			// the end logs the error without any write having happened.
			int auditParentThreadId = availData.getInt("parentThreadId");
			String auditStatus = "";
			BasicDBObject auditParentThreadQuery = new BasicDBObject("id", auditParentThreadId);
			// The parent thread is read once. Every later branch reads this in-memory copy, so
			// writes made during the run are not visible through it, and later phase checks
			// compare against the grid as it was at the start.
			BasicDBObject auditParentThreadData = MongoDBManager.getInstance().findOne(auditParentThreadQuery, "thread");
			BasicDBObject auditParentConfigData = (BasicDBObject) auditParentThreadData.get("configData");
			String auditPhase = "";
			int auditCompletionPercentage = 0;
			String taskAssigneeID = "";
			HttpSession session = event.getSession(false);
			// The session's userProfileInfo attribute must hold a JSON profile; its idStr
			// identifies the replying user and drives the CO assignee check further down.
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			String ID = senderProfile.getString("idStr");
			//getting logged in userData
			BasicDBObject orgCond = new BasicDBObject("bundleId", 7100).append("recentData.userID", ID);
			// The user's profile thread is found by bundleId 7100 and recentData.userID; if none
			// matches, findOne's result is dereferenced on the next line and the run stops in the
			// catch.
			BasicDBObject orgData = MongoDBManager.getInstance().findOne(orgCond, "thread");
			BasicDBObject OrgRecentData = (BasicDBObject) orgData.get("recentData");
			// Label used as createdBy and reAssignedBy; a full name "A B" with job title "Lead"
			// gives "A B (Lead)".
			String loggedInuser =  OrgRecentData.getString("userFullName") + " ("+ OrgRecentData.getString("jobTitle") + ")"; 
			// Only the first taskType entry is compared, and only exact matches act; an unmatched
			// type still reaches the notification at the end of this branch.
			if(mode == IHandler.ON_THREAD_CREATED){
				BasicDBList taskType = (BasicDBList) availData.get("taskType");
				if(taskType.get(0).equals("Audit Document Requests")){

					//adding task assignee to stakeholders
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
					BasicDBList assignedUser = new BasicDBList();
					BasicDBObject ob = new BasicDBObject();
					// Only the first dataset entry is used, through its userID; an absent or empty
					// list adds nobody.
					BasicDBList fo = (availData.get("taskAssignee_DataSet") != null ? (BasicDBList) availData.get("taskAssignee_DataSet") : new BasicDBList());
					if(fo.size() > 0){
						ob = (BasicDBObject)fo.get(0);
						assignedUser.add(ob.getString("userID"));
						appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);
					}
					//adding sub task assignee to stakeholders
					BasicDBList fod = (availData.get("subTaskAssigneeTask_DataSet") != null ? (BasicDBList) availData.get("subTaskAssigneeTask_DataSet") : new BasicDBList());
					if(fod.size() > 0){
						BasicDBList fodUser = new BasicDBList();
						BasicDBObject fodObj = (BasicDBObject)fod.get(0);
						fodUser.add(fodObj.getString("userID"));
						appendInStakeHolder(fodUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);
					}
					// The engagement child is taken from index 0 of childThreads; the code depends
					// on the children keeping a fixed order. Ids are stored as strings, and a
					// non-numeric one throws NumberFormatException.
					BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
					BasicDBObject EnagementChild = (BasicDBObject) childThreads.get(0);
					int engagementID = Integer.parseInt(EnagementChild.getString("id")); //Engagement 

					//updating active process of the first child
					BasicDBObject cond = new BasicDBObject("id", engagementID);
					BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.isActiveProcess", "Yes"));
					m_mongoMgr.update(cond, update, false, true, "thread");


					// Opening the document task sets the parent to 25 percent;
					// updatePhasechangeGrid may still replace this phase and percentage with the
					// latest recorded ones.
					auditPhase = "Universe and Document Submission Requested";
					auditCompletionPercentage = 25;
					auditStatus = "Open";

					//marking the document task as created on the audit parent
					BasicDBObject conds = new BasicDBObject("id", auditParentThreadId);
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.documentTaskCreated", "Yes"));
					m_mongoMgr.update(conds, set, false, false, "thread");


					BasicDBObject auditParentData = (BasicDBObject) auditParentThreadData.get("recentData");
					// The start-of-run parent data is passed here, so the grid row number is the
					// stored row count plus one.
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
							auditParentData, simpleDateFormat.format(now), event);

					//checking sampling type and updating the doc submission
					BasicDBList sampling = auditParentData.get("samplingType") != null ? (BasicDBList) auditParentData.get("samplingType") : new BasicDBList();
					// Only the first samplingType entry is copied onto the new task, and only when
					// it is non-empty.
					String taskSamplingType = sampling.size() > 0 ? (String)sampling.get(0) : null;
					if(taskSamplingType != null && !taskSamplingType.isEmpty()){
						BasicDBObject cond0 = new BasicDBObject("id", threadId);
						BasicDBObject set0 = new BasicDBObject("$set", new BasicDBObject("recentData.taskSamplingType", taskSamplingType));
						m_mongoMgr.update(cond0, set0, false, false, "thread");
					}

					BasicDBList DocumentRequest = (BasicDBList) auditParentRecentData.get("DocumentRequestGrid");
					String taskCreatedDate2 = availData.getString("taskCreatedDate");
					BasicDBList RequestedDocsData = new BasicDBList(); 
					BasicDBList RequestedDocs = new BasicDBList();
					SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
					String date1 = availData.getString("taskCreatedDate");
					// taskCreatedDate must be MM-dd-yyyy in English month numbering; a parse
					// failure aborts the rest of this branch after the stakeholder, active-process
					// and phase writes have already been made.
					Date dateObj1 = sdf.parse(date1);

					BasicDBList requestedDocumentGrid = new BasicDBList(); 
					requestedDocumentGrid = (BasicDBList) availData.get("requestedDocumentGrid");
					BasicDBObject cond0=new BasicDBObject();
					if(taskCreatedDate2 != null || !taskCreatedDate2.isEmpty()){
						cond0 = new BasicDBObject("id", engagementID);

						BasicDBObject auditFirstChildData = MongoDBManager.getInstance().findOne(cond0, "thread");
						BasicDBObject auditFirstChildRecentData =  (BasicDBObject) auditFirstChildData.get("recentData");
						BasicDBList DataRequestGrid = (BasicDBList) auditFirstChildRecentData.get("DataRequestGrid");
						// The loop follows the engagement child's DataRequestGrid and uses the
						// same index into the parent's DocumentRequestGrid and the task's
						// requestedDocumentGrid. Both of those lists must be at least as long as
						// DataRequestGrid.
						for(int i=0;i<DataRequestGrid.size();i++){
							BasicDBObject finalDocsData = new BasicDBObject();
							// Each rebuilt row starts with the same empty-key column used in the
							// other grid rows this class builds.
							finalDocsData.put("", "");
							finalDocsData.put("requestedDocumentName", ((BasicDBObject)DataRequestGrid.get(i)).getString("requestedDocumentName"));
							finalDocsData.put("templateSource", ((BasicDBObject)DataRequestGrid.get(i)).getString("templateSource"));
							finalDocsData.put("requestedDocDescription", ((BasicDBObject)DataRequestGrid.get(i)).get("requestedDocDescription"));

							BasicDBObject reqDocumentGridVal = (BasicDBObject) DataRequestGrid.get(i);
							BasicDBList reqDocumentVal = (BasicDBList) reqDocumentGridVal.get("requestedDocument");
							finalDocsData.put("requestedDocument", reqDocumentVal);	

							// Every row's dateRequested is replaced by the task's creation date,
							// whatever the engagement grid held.
							finalDocsData.put("dateRequested", taskCreatedDate2);
							finalDocsData.put("DateSubmissionDue", ((BasicDBObject)DataRequestGrid.get(i)).getString("DateSubmissionDue"));
							finalDocsData.put("activateWithdraw", ((BasicDBObject)DataRequestGrid.get(i)).getString("activateWithdraw"));
							finalDocsData.put("dateOfWithdrawing", ((BasicDBObject)DataRequestGrid.get(i)).getString("dateOfWithdrawing"));
							finalDocsData.put("withdrawnDescription", ((BasicDBObject)DataRequestGrid.get(i)).getString("withdrawnDescription"));
							RequestedDocsData.add(finalDocsData);


							BasicDBObject DocsData = new BasicDBObject();
							DocsData.put("requestedDocTitle", ((BasicDBObject)DocumentRequest.get(i)).getString("requestedDocTitle"));
							DocsData.put("templateSource", ((BasicDBObject)DocumentRequest.get(i)).getString("templateSource"));
							DocsData.put("requestedDocDescription", ((BasicDBObject)DocumentRequest.get(i)).getString("requestedDocDescription"));
							DocsData.put("requestedDocAttachment", ((BasicDBObject)DocumentRequest.get(i)).getString("requestedDocAttachment"));
							DocsData.put("dateRequested", availData.getString("taskCreatedDate"));
							DocsData.put("dateSubmisionDue", ((BasicDBObject)DataRequestGrid.get(i)).getString("DateSubmissionDue"));
							String date2 = ((BasicDBObject)DataRequestGrid.get(i)).getString("DateSubmissionDue");
							// Each row's DateSubmissionDue must parse as MM-dd-yyyy; one bad value
							// aborts the loop before either grid is written.
							Date dateObj2 = sdf.parse(date2);
							long diff = dateObj2.getTime() - dateObj1.getTime();
							int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
							// Turnaround time comes from the task's own grid at the same index,
							// not from the engagement child or the parent.
							DocsData.put("requestedTurnaroundTime", ((BasicDBObject)requestedDocumentGrid.get(i)).getString("requestedTurnaroundTime"));

							RequestedDocs.add(DocsData);

						}
						// The engagement child's DataRequestGrid is replaced whole with the
						// rebuilt rows.
						BasicDBObject set0 = new BasicDBObject("$set", new BasicDBObject("recentData.DataRequestGrid", RequestedDocsData));
						// Waits 300 ms before the engagement child is updated.
						Thread.sleep(300);
						m_mongoMgr.update(cond0, set0, false, false, "thread");
						BasicDBObject cond1 = new BasicDBObject("id", auditParentThreadId);
						BasicDBObject set1 = new BasicDBObject("$set", new BasicDBObject("recentData.DocumentRequestGrid", RequestedDocs));
						// The parent's DocumentRequestGrid is replaced with the rows built
						// alongside, in the same order as the engagement grid.
						m_mongoMgr.update(cond1, set1, false, false, "thread");

					}

				}

				else if(taskType.get(0).equals("Audit PAR Additional Doc Request")){

					// Index 5 of childThreads is taken as the PAR child here and in the other PAR
					// branches.
					BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
					BasicDBObject pARInfo = (BasicDBObject) childThreads.get(5);
					int parId = Integer.parseInt(pARInfo.getString("id"));
					Date todaysDate = new Date();
					// Today's date is formatted with the default locale in MM-dd-yyyy and stored
					// with the task's due date on the PAR child.
					String date = new SimpleDateFormat("MM-dd-yyyy").format(todaysDate);
					BasicDBObject conds = new BasicDBObject("id", parId);
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.dateInformationRequestedPAR", date)
							.append("recentData.informationRequestDueDatePAR", availData.getString("taskDueDate")));
					m_mongoMgr.update(conds, set, false, false, "thread");
				}
				else if(taskType.get(0).equals("Audit CO Approvals")){
					// This list must be present. Each entry contributes its "value" field, not
					// userID, and each entry triggers its own stakeholder write.
					BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) availData.get("scopeAssigneeTask_DataSet");
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");

					//Adding scope assignees to stakeHolder grid
					BasicDBObject ob = new BasicDBObject();
					for (int i = 0; i < issueCorrectionAssignedToUsers.size(); i++) {

						ob = (BasicDBObject) issueCorrectionAssignedToUsers.get(i);
						BasicDBList assignedUser = new BasicDBList();
						assignedUser.add(ob.getString("value"));
						appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);
					}

					BasicDBObject auditParentData = (BasicDBObject) auditParentThreadData.get("recentData");
					// COApprovalFor must be present. On creation, "PAR" takes this path and every
					// other value takes the scope path below.
					if(availData.getString("COApprovalFor").equals("PAR")){
						auditPhase = "Preliminary Report CO Review";
						auditCompletionPercentage = 70;
						auditStatus = "Open";
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
								auditParentData, simpleDateFormat.format(now), event);

						// Resolves the same PAR child as the lookup a few lines down, so both
						// updates land on one thread.
						int parId = returnChildId(auditParentConfigData, 5);
						BasicDBObject cond = new BasicDBObject("id", parId);
						BasicDBObject update= new BasicDBObject("$set", new BasicDBObject("recentData.parSentForApproval", "Yes"));
						m_mongoMgr.update(cond, update, false, true, "thread");

						// Either date stays an empty string when its key is absent, and the empty
						// string is then written to the PAR child.
						if(availData.keySet().contains("taskCreatedDate")){
							taskCreatedDate = availData.getString("taskCreatedDate");
						}
						if(availData.keySet().contains("taskDueDate")){
							taskDueDate = availData.getString("taskDueDate");
						}
						//updating preliminary report approval dates on the PAR child
						BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
						BasicDBObject PAR = (BasicDBObject) childThreads.get(5);
						int PAR_ID = Integer.parseInt(PAR.getString("id"));
						BasicDBObject cond1 = new BasicDBObject("id", PAR_ID);
						BasicDBObject toUpdate1 = new BasicDBObject("$set", new BasicDBObject("recentData.datePreliminaryReportApprovalDue", taskDueDate).append("recentData.datePreliminaryReportApprovalRequested", taskCreatedDate));
						m_mongoMgr.update(cond1, toUpdate1, false, true, "thread");
					}

					else{
						//getting assignee id from data set to add in compliance officer
						BasicDBList assignedTo = (availData.get("scopeAssigneeTask") != null ? (BasicDBList)availData.get("scopeAssigneeTask") : new BasicDBList());
						// Both lists default to empty when absent, but the next line reads entry
						// 0, so an empty dataset throws and stops the run.
						BasicDBList assignedTo_Dataset = (availData.get("scopeAssigneeTask_DataSet") != null ? (BasicDBList)availData.get("scopeAssigneeTask_DataSet") : new BasicDBList());
						BasicDBObject assignee = (BasicDBObject)assignedTo_Dataset.get(0);
						taskAssigneeID = assignee.getString("userID");

						// Requesting scope approval puts the parent at 15 percent under "Scoping
						// CO Review".
						auditPhase = "Scoping CO Review";
						auditCompletionPercentage = 15;
						auditStatus = "Open";
						BasicDBObject cond = new BasicDBObject("id", auditParentThreadId);
						// This update also sets scopeDateScopingApprovalRequested from dueDate.
						// The write at the end of this branch sets the same field again from
						// taskCreatedDate, or "" when that key is missing, so the later value is
						// what remains.
						BasicDBObject update= new BasicDBObject("$set", new BasicDBObject("recentData.issueCorrectionAssignedToUsers", assignedTo)
								.append("recentData.issueCorrectionAssignedToUsers_DataSet", assignedTo_Dataset)
								.append("recentData.scopeDateScopingApprovalRequested", availData.getString("dueDate"))
								.append("recentData.isActiveProcessScope","Yes"));
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
								auditParentData, simpleDateFormat.format(now), event);
						m_mongoMgr.update(cond, update, false, true, "thread");


						//Updating scoping active process to  1st child
						cond = new BasicDBObject("id", returnChildId(auditParentConfigData, 0));
						// The first child is also marked as the active scoping process.
						update= new BasicDBObject("$set", new BasicDBObject("recentData.isActiveProcessScope", "Yes"));
						m_mongoMgr.update(cond, update, false, true, "thread");

						//checking if compliance officer is assigned or not
						BasicDBList CO = (BasicDBList) auditParentRecentData.get("complianceOfficer");
						BasicDBList CO_DataSet = (BasicDBList) auditParentRecentData.get("complianceOfficer_DataSet");
						// Scope assignees become the compliance officer only when either officer
						// list is missing or empty; an assigned officer is kept.
						if(CO == null || CO_DataSet == null || CO.size()<1 || CO_DataSet.size()<1){
							BasicDBObject COupdate = new BasicDBObject("$set", new BasicDBObject("recentData.complianceOfficer", assignedTo).append("recentData.complianceOfficer_DataSet", assignedTo_Dataset));
							m_mongoMgr.update(new BasicDBObject("id", auditParentThreadId), COupdate, false, true, "thread");
						}


						if(availData.keySet().contains("taskCreatedDate")){
							taskCreatedDate = availData.getString("taskCreatedDate");
						}
						if(availData.keySet().contains("taskDueDate")){
							taskDueDate = availData.getString("taskDueDate");
						}
						BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
						BasicDBObject Notification = (BasicDBObject) childThreads.get(0);
						int NotificationID = Integer.parseInt(Notification.getString("id")); 
						BasicDBObject cond1 = new BasicDBObject("id", auditParentThreadId);
						BasicDBObject toUpdate1 = new BasicDBObject().append("$set", new BasicDBObject("recentData.dateScopingApprovalDue", taskDueDate).append("recentData.scopeDateScopingApprovalRequested", taskCreatedDate));
						// Writes the approval due date and replaces the requested date written
						// above.
						m_mongoMgr.update(cond1, toUpdate1, false, true, "thread");
					}		
				}
				else if(taskType.get(0).equals("Audit Supporting Document Requests")){
					// taskAssignee_DataSet is used when present; otherwise
					// subTaskAssigneeTask_DataSet is used. At least one of them must exist,
					// because size() is called on the result.
					BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) availData.get("taskAssignee_DataSet") == null ? (BasicDBList) availData.get("subTaskAssigneeTask_DataSet") : (BasicDBList) availData.get("taskAssignee_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
					if(issueCorrectionAssignedToUsers.size() > 0){
						BasicDBObject ob = (BasicDBObject) issueCorrectionAssignedToUsers.get(0);
						assignedUser.add(ob.getString("userID"));
						appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);	
					}
					// Defaults to an empty list so the sample selection child still receives a
					// grid value when the task has none.
					BasicDBList supportDocGrid = (availData.get("supportDocGrid") != null ? (BasicDBList) availData.get("supportDocGrid"): new BasicDBList());
					BasicDBList fod = (availData.get("subTaskAssigneeTask_DataSet") != null ? (BasicDBList) availData.get("subTaskAssigneeTask_DataSet") : new BasicDBList());
					if(fod.size() > 0){
						BasicDBList fodUser = new BasicDBList();
						BasicDBObject fodObj = (BasicDBObject)fod.get(0);
						fodUser.add(fodObj.getString("userID"));
						appendInStakeHolder(fodUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);
					}

					// Requesting sample documents sets the parent to 50 percent.
					auditPhase = "Field Work - Sample Documents Requested";
					auditCompletionPercentage = 50;
					auditStatus = "Open";
					BasicDBObject auditParentData = (BasicDBObject) auditParentThreadData.get("recentData");
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
							auditParentData, simpleDateFormat.format(now), event);

					//updating supporting doc submission tab data

					BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
					// Index 2 of childThreads is the FW sample selection child in this and the
					// reply branch.
					BasicDBObject FWSampleSelection = (BasicDBObject) childThreads.get(2);
					int FWSampleSelectionID = Integer.parseInt(FWSampleSelection.getString("id"));

					String taskCreatedDate3 = availData.getString("taskCreatedDate") != "" ? availData.getString("taskCreatedDate") : "";
					BasicDBList sampleDocumentData = new BasicDBList(); 

					BasicDBObject cond0=new BasicDBObject();
					String taskDueDate3 = availData.getString("taskDueDate") != "" ? availData.getString("taskDueDate") : "";
					SimpleDateFormat sdf3 = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
					// taskCreatedDate must parse as MM-dd-yyyy; failure aborts before either grid
					// is written.
					Date dateObj1s = sdf3.parse(taskCreatedDate3);
					BasicDBList taskSampleDocumentGrid = new BasicDBList();
					taskSampleDocumentGrid = (BasicDBList) availData.get("supportDocGrid");


					if(taskCreatedDate3 != null || !taskCreatedDate3.isEmpty()){
						cond0 = new BasicDBObject("id", auditParentThreadId);

						BasicDBObject auditChildData = MongoDBManager.getInstance().findOne(cond0, "thread");
						BasicDBObject auditChildRecentData =  (BasicDBObject) auditChildData.get("recentData");
						//Parent sampleDocumentRequest
						BasicDBList sampleDocumentRequestGrid = (BasicDBList) auditParentRecentData.get("sampleDocumentRequestGrid");

						// The rows come from the parent's sampleDocumentRequestGrid as read at the
						// start of the run. The task's supportDocGrid is read at the same index
						// and must be at least as long.
						for(int i=0;i<sampleDocumentRequestGrid.size();i++){
							BasicDBObject sampleDocsData = new BasicDBObject();
							// Same empty-key leading column as the other rebuilt rows.
							sampleDocsData.put("", "");
							sampleDocsData.put("requestedDocTitle", ((BasicDBObject)sampleDocumentRequestGrid.get(i)).getString("requestedDocTitle"));
							sampleDocsData.put("sampleCaseNumber", ((BasicDBObject)sampleDocumentRequestGrid.get(i)).getString("sampleCaseNumber"));
							sampleDocsData.put("MemberName", ((BasicDBObject)sampleDocumentRequestGrid.get(i)).getString("MemberName"));
							sampleDocsData.put("MemberID", ((BasicDBObject)sampleDocumentRequestGrid.get(i)).getString("MemberID"));
							sampleDocsData.put("Reference", ((BasicDBObject)sampleDocumentRequestGrid.get(i)).getString("Reference"));

							BasicDBObject reqDocumentGridVal = (BasicDBObject) sampleDocumentRequestGrid.get(i);
							BasicDBList reqDocumentVal = (BasicDBList) reqDocumentGridVal.get("requestedDocAttachment");
							sampleDocsData.put("requestedDocAttachment", reqDocumentVal);	

							sampleDocsData.put("dateRequested", taskCreatedDate3);
							sampleDocsData.put("dateSubmisionDue", ((BasicDBObject)sampleDocumentRequestGrid.get(i)).getString("dateSubmisionDue"));
							String date2 = ((BasicDBObject)sampleDocumentRequestGrid.get(i)).getString("dateSubmisionDue");
							Date dateObj2 = sdf3.parse(date2);
							long diff = dateObj2.getTime() - dateObj1s.getTime();
							int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
							// The stored turnaround comes from the task row's
							// sampleTurnaroundTime, not from the parent row.
							sampleDocsData.put("requestedTurnaroundTime", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("sampleTurnaroundTime"));
							sampleDocumentData.add(sampleDocsData);
						}


						// cond0 targets the audit parent, so this replaces the parent's
						// sampleDocumentRequestGrid with the rebuilt rows.
						BasicDBObject set0 = new BasicDBObject("$set", new BasicDBObject("recentData.sampleDocumentRequestGrid", sampleDocumentData));
						m_mongoMgr.update(cond0, set0, false, false, "thread");
						//updating the sample selection child thread

						childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
						BasicDBObject sampleSelection = (BasicDBObject) childThreads.get(2);
						int sampleSelection_ID = Integer.parseInt(sampleSelection.getString("id"));
						BasicDBObject cond1 = new BasicDBObject("id", sampleSelection_ID);
						// The sample selection child gets the task's supportDocGrid and a
						// sampleTaskCreated marker.
						BasicDBObject set1 = new BasicDBObject("$set", new BasicDBObject("recentData.supportDocGrid", supportDocGrid)
								.append("recentData.sampleTaskCreated", "Yes"));
						m_mongoMgr.update(cond1, set1, false, false, "thread");


					}
				}
				else if(taskType.get(0).equals("Audit QC Task")){
					// assigining qc task assignee to staeholders
					BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) availData.get("qcAssigneeTask_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					// qcAssigneeTask_DataSet must be present and non-empty; only its first userID
					// is added to stakeholders.
					BasicDBObject ob = (BasicDBObject)issueCorrectionAssignedToUsers.get(0);
					assignedUser.add(ob.getString("userID"));
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
					appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);	
				}
				else if(taskType.get(0).equals("Audit PAR Review")){	

					BasicDBObject auditParentData = (BasicDBObject) auditParentThreadData.get("recentData");
					// Distributing the preliminary report sets the parent to 70 percent.
					auditPhase = "Preliminary Audit Report Distributed";
					auditCompletionPercentage = 70;
					auditStatus = "Open";
					updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
							auditParentData, simpleDateFormat.format(now), event);
				}	
				else if(taskType.get(0).equals("Audit Additional CO Approvals")){
					// Same per-entry stakeholder additions as Audit CO Approvals, using each
					// entry's "value", but with no phase or date change.
					BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) availData.get("scopeAssigneeTask_DataSet");
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");

					//Adding scope assignees to stakeHolder grid
					BasicDBObject ob = new BasicDBObject();
					for (int i = 0; i < issueCorrectionAssignedToUsers.size(); i++) {

						ob = (BasicDBObject) issueCorrectionAssignedToUsers.get(i);
						BasicDBList assignedUser = new BasicDBList();
						assignedUser.add(ob.getString("value"));
						appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);
					}

				}

				// Runs for every created task, matched or not; oldAvailData is an empty object on
				// creation.
				auditTaskNotification(event, availData, data, auditParentThreadData, oldAvailData);

			}//CREATE ENDS
			else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				//define recent data of parent of Audit Parent Thread
				BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");

				// Replies dispatch on the first taskType entry in the same way, using the reply's
				// newRecentData.
				BasicDBList taskType = (BasicDBList) availData.get("taskType");
				if(taskType.get(0).equals("Audit Document Requests")){

					//Updating stakeholders, sub task assignee and FOD grid when document submission is shared
					if(availData.getString("shareDocSubmission").equals("Yes")){
						//Updating sharedWith grid to subAssignee
						BasicDBList updatedFOD = availData.keySet().contains("docSubmissionSharedWith_DataSet") ? (BasicDBList) availData.get("docSubmissionSharedWith_DataSet"): new BasicDBList();
						// The list is the object held in the start-of-run parent data, so the
						// removals below also change that in-memory copy, which later
						// appendInStakeHolder calls check.
						BasicDBList stakeHolders = (auditParentRecentData.get("stakeHolders") != null ? (BasicDBList)auditParentRecentData.get("stakeHolders") : new BasicDBList());
						BasicDBList oldFOD = (availData.get("subTaskAssigneeTask") != null ? (BasicDBList)availData.get("subTaskAssigneeTask") : new BasicDBList());
						// Entries are cast to String, so the previous sub-assignee must be stored
						// as a string; with none, only empty-string stakeholders are removed.
						String OldFOD = oldFOD.size() > 0 ? (String)oldFOD.get(0) : "";
						for (int i = 0; i < stakeHolders.size(); i++) {
							// Stepping the index back after a removal re-checks the element that
							// shifted into the freed slot. For [a, b, b, c] with b removed, both b
							// entries go and [a, c] remains.
							if(stakeHolders.get(i) .equals(OldFOD)) stakeHolders.remove(i--);	
						}

						BasicDBObject cond = new BasicDBObject("id", auditParentThreadId);
						BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.stakeHolders", stakeHolders));
						// The whole filtered list is written back with $set, replacing the
						// parent's stakeHolders array.
						m_mongoMgr.update(cond, update, false, true, "thread");


						BasicDBObject cond1 = new BasicDBObject("id", threadId);
						// The task's sub-assignee fields are replaced by the shared-with values; a
						// null from get is written as-is when those keys are absent.
						BasicDBObject update11 = new BasicDBObject("$set", new BasicDBObject("recentData.subTaskAssigneeTask", availData.get("docSubmissionSharedWith"))
								.append("recentData.subTaskAssigneeTask_DataSet",availData.get("docSubmissionSharedWith_DataSet")));
						m_mongoMgr.update(cond1, update11, false, true, "thread");

						// Logs the designee change on the parent's reAssignGrid; the new user is
						// added to stakeholders further down from the same dataset.
						auditTaskFODUpdation(event, updatedFOD, auditParentThreadData, auditParentThreadId, m_mongoMgr, loggedInuser);

					}

					BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
					BasicDBObject docSubmissionReview = (BasicDBObject) childThreads.get(1);
					// Index 1 is the document submission review child, and index 2 is the FW
					// sample selection child.
					int docSubmissionReviewID = Integer.parseInt(docSubmissionReview.getString("id")); //Document Submission Review 
					BasicDBObject FWSelection = (BasicDBObject) childThreads.get(2);
					int FWSelectionID = Integer.parseInt(FWSelection.getString("id")); //FW Sample Selection 

					//getting requested document grid data from the task data
					BasicDBList requestedDocumentGrid = new BasicDBList(); 
					requestedDocumentGrid = (BasicDBList) availData.get("requestedDocumentGrid");


					// Defaults to an empty list, in which case no rows are rebuilt and the
					// parent's grid is set to empty.
					BasicDBList DocumentRequest = (auditParentRecentData.get("DocumentRequestGrid") != null ? (BasicDBList)auditParentRecentData.get("DocumentRequestGrid") : new BasicDBList());
					SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
					BasicDBList RequestedDocsData = new BasicDBList();
					String date3 = availData.getString("docsCreatedAt");

					DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
					Date dateobj = new Date();
					String date1 = availData.getString("taskCreatedDate");
					String date2 = availData.getString("taskDueDate");
					// Both task dates must be MM-dd-yyyy; a missing one makes parse throw and
					// stops the reply before any write in this branch.
					Date dateObj1 = sdf.parse(date1);
					Date dateObj2 = sdf.parse(date2);
					long diff = dateObj2.getTime() - dateObj1.getTime();
					int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
					// Today is formatted and parsed back, so it is compared at midnight like the
					// parsed due date.
					Date todaysdateObj2 = sdf.parse(df.format(dateobj));
					long diff2 = todaysdateObj2.getTime() - dateObj1.getTime();
					int diffDays2 = (int) (diff2 / (24 * 60 * 60 * 1000));
					String submisionTimeliness = "";
					// A due date on or after today gives "On-Time". With today one day past the
					// due date the result is "Delayed", and the due day itself still counts as on
					// time.
					if(dateObj2.compareTo(todaysdateObj2) >= 0 ){
						submisionTimeliness = "On-Time";
					}
					else{
						submisionTimeliness = "Delayed";
					}

					// Each parent request row is merged with the task row at the same index, so
					// requestedDocumentGrid must be at least as long as the parent's
					// DocumentRequestGrid.
					for(int i=0;i<DocumentRequest.size();i++){
						BasicDBObject finalDocsData = new BasicDBObject();

						//For Requested Doc grid-------------------------
						finalDocsData.put("requestedDocTitle", ((BasicDBObject)DocumentRequest.get(i)).getString("requestedDocTitle"));
						finalDocsData.put("templateSource", ((BasicDBObject)DocumentRequest.get(i)).getString("templateSource"));
						finalDocsData.put("requestedDocDescription", ((BasicDBObject)DocumentRequest.get(i)).getString("requestedDocDescription"));
						finalDocsData.put("requestedDocAttachment", ((BasicDBObject)DocumentRequest.get(i)).getString("requestedDocAttachment"));
						finalDocsData.put("dateRequested",availData.getString("taskCreatedDate"));
						finalDocsData.put("dateSubmisionDue", ((BasicDBObject)DocumentRequest.get(i)).getString("dateSubmisionDue"));
						finalDocsData.put("requestedTurnaroundTime", ((BasicDBObject)DocumentRequest.get(i)).getString("requestedTurnaroundTime"));
						RequestedDocsData.add(finalDocsData);
						//----------------------------
						//For submitted Doc grid-------------------------

						BasicDBObject reqDocumentGridVal = (BasicDBObject) requestedDocumentGrid.get(i);
						// submittedDocAttachment must be a list on every task row, even when it is
						// empty.
						BasicDBList reqDocumentVal = (BasicDBList) reqDocumentGridVal.get("submittedDocAttachment");
						String reqDocName = "";
						// Only the first attachment's fileName is kept, as a plain string; an
						// empty list leaves "".
						if(reqDocumentVal.size()>0){
							BasicDBObject reqDocVal = (BasicDBObject) reqDocumentVal.get(0);
							reqDocName = (String) reqDocVal.get("fileName");
						}
						finalDocsData.put("submittedDocTitle", ((BasicDBObject)requestedDocumentGrid.get(i)).getString("submittedDocTitle"));
						finalDocsData.put("submittedDocDescription", ((BasicDBObject)requestedDocumentGrid.get(i)).getString("submittedDocDescription"));
						finalDocsData.put("submittedDocAttachment", reqDocName);
						finalDocsData.put("submittedBy", ((BasicDBObject)requestedDocumentGrid.get(i)).getString("submittedBy"));
						finalDocsData.put("datesubmitted", ((BasicDBObject)requestedDocumentGrid.get(i)).getString("datesubmitted"));
						finalDocsData.put("submissionTurnaroundTime", ((BasicDBObject)requestedDocumentGrid.get(i)).getString("submissionTurnaroundTime"));
						// submittedDocTitle must be present, because a null title throws here;
						// rows with an empty title get blank timeliness.
						if(((BasicDBObject)requestedDocumentGrid.get(i)).getString("submittedDocTitle").isEmpty()){
							finalDocsData.put("submisionTimeliness", "");
						}
						else{
							finalDocsData.put("submisionTimeliness", submisionTimeliness);
						}
						//----------------------------

					}

					BasicDBObject cond1 = new BasicDBObject("id", auditParentThreadId);
					BasicDBObject toUpdate1 = new BasicDBObject().append("$set", new BasicDBObject("recentData.DocumentRequestGrid", RequestedDocsData));
					// The parent's DocumentRequestGrid is replaced by the merged rows, which now
					// hold both requested and submitted columns.
					m_mongoMgr.update(cond1, toUpdate1, false, true, "thread");


					//updating the doc submission tab data
					//Scrb data--------------------------------------------
					BasicDBList scrubStatus = (BasicDBList) availData.get("scrubStatus");
					// Scrubber and published-file values are copied from the task as they stand,
					// null included.
					String publishedFilePath = availData.getString("publishedFilePath");
					String publishedFileName = availData.getString("publishedFileName");
					BasicDBList requestedUniverse = (BasicDBList) availData.get("requestedUniverse");
					// Only the first shared-with user is added to the parent's stakeholders, and
					// only when the dataset is non-empty.
					BasicDBList sharedWith = (availData.get("docSubmissionSharedWith_DataSet")  != null ? (BasicDBList) availData.get("docSubmissionSharedWith_DataSet") : new BasicDBList());

					if(sharedWith.size() > 0){
						BasicDBList assignedUser = new BasicDBList();
						BasicDBObject ob = (BasicDBObject)sharedWith.get(0);
						assignedUser.add(ob.getString("userID"));
						auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
						appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);	
					}	
					// Defaults to 0 when the task has no scrbrParentId; the 0 is still written to
					// both child threads.
					int scrbrParentId = availData.get("scrbrParentId") != null  ? availData.getInt("scrbrParentId"): 0 ;
					BasicDBList finalRequestedDocumentGrid = new BasicDBList();
					BasicDBList docNames = new BasicDBList();
					if(requestedDocumentGrid.size() > 0){
						for (int i = 0; i < requestedDocumentGrid.size(); i++) {
							// Only rows with a submitted title are kept, and docNames collects
							// their requestedDocumentName in the same order.
							if(!((BasicDBObject)requestedDocumentGrid.get(i)).getString("submittedDocTitle").isEmpty()){	
								finalRequestedDocumentGrid.add((BasicDBObject)requestedDocumentGrid.get(i));

								docNames.add(((BasicDBObject)requestedDocumentGrid.get(i)).getString("requestedDocumentName"));
							}

						}
					}

					//------------------------------------------------------
					BasicDBList uploadUniverseFile = (availData.get("uploadUniverseFile") != null ? (BasicDBList)availData.get("uploadUniverseFile") : new BasicDBList());
					// Built on every reply, but written only when the task is marked complete.
					BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentGrid", finalRequestedDocumentGrid)
							.append("recentData.scrubStatus", scrubStatus)
							.append("recentData.publishedFilePath", publishedFilePath)
							.append("recentData.publishedFileName", publishedFileName)
							.append("recentData.requestedUniverse", requestedUniverse)
							.append("recentData.scrbrParentId", scrbrParentId)
							.append("recentData.requestedDocumentInfo", docNames)
							.append("recentData.uploadUniverseFile", uploadUniverseFile)
							);

					String initialDocsTaskCompleted = availData.keySet().contains("initialDocsTaskCompleted") ? availData.getString("initialDocsTaskCompleted") : "";
					BasicDBObject auditParentData = (BasicDBObject) auditParentThreadData.get("recentData");
					// Only the exact string "checked" counts as completion.
					if(initialDocsTaskCompleted.equals("checked")){
						BasicDBObject cond = new BasicDBObject("id", docSubmissionReviewID);
						// Completion copies the submitted rows and scrubber data to the document
						// submission review child and moves the parent to 30 percent.
						m_mongoMgr.update(cond, update1, false, true, "thread");

						auditPhase = "Universe and Document Submission Complete";
						auditCompletionPercentage = 30;
						auditStatus = "Open";
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser, 
								auditParentData, simpleDateFormat.format(now), event);
					}

					//Updating scrubber parent id on FW sample selection
					BasicDBObject FW_cond = new BasicDBObject("id", FWSelectionID);
					// Written on every document reply, under the key scruberParentId on the FW
					// child, which is spelled differently from the task's scrbrParentId.
					BasicDBObject FW_update= new BasicDBObject("$set", new BasicDBObject("recentData.scruberParentId", scrbrParentId));
					m_mongoMgr.update(FW_cond, FW_update, false, true, "thread");

				}
				else if(taskType.get(0).equals("Audit PAR Additional Doc Request")){

					// PAR is childThreads index 5, as on creation.
					BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
					BasicDBObject pARInfo = (BasicDBObject) childThreads.get(5);
					int parId = Integer.parseInt(pARInfo.getString("id")); //Audit PAR

					String additionalPARTaskCompleted = availData.keySet().contains("additionalPARTaskCompleted") ? availData.getString("additionalPARTaskCompleted") : "";

					// The task's additionalParDocreqGrid is copied to the PAR child only when the
					// task is marked "checked".
					if(additionalPARTaskCompleted.equals("checked")){
						BasicDBObject conds = new BasicDBObject("id", parId);
						BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.additionalParDocreqGridPAR", availData.get("additionalParDocreqGrid")));
						m_mongoMgr.update(conds, set, false, false, "thread");
					}


				}
				else if(taskType.get(0).equals("Audit CO Approvals")){


					//Define audit parent recent data
					BasicDBObject auditParentData = (BasicDBObject) auditParentThreadData.get("recentData");

					// Becomes "true" when the replying user's idStr equals any scope assignee's
					// userID, so that user is treated as the assigned compliance officer.
					String flag = "false";
					BasicDBList scopeAssigneeTask_DataSet = (BasicDBList) availData.get("scopeAssigneeTask_DataSet");
					// scopeAssigneeTask_DataSet must be present on a CO approval reply; each entry
					// needs a userID.
					for(int len = 0; len <scopeAssigneeTask_DataSet.size(); len++){
						BasicDBObject scopeAssigneeeObject = (BasicDBObject)scopeAssigneeTask_DataSet.get(len);
						String scopeUserID = scopeAssigneeeObject.getString("userID");
						if(scopeUserID.equals(ID)) 	 flag = "true";
					}
					// The three review fields default to "" when absent, so the string checks
					// below never see null.
					acceptedByCM= availData.keySet().contains("acceptedByCM") ? availData.getString("acceptedByCM") : "";
					additionalCOReview = availData.keySet().contains("additionalCOReview") ? availData.getString("additionalCOReview") : "";
					String reasonForRejectionAddressed = availData.keySet().contains("reasonForRejectionAddressed") ? availData.getString("reasonForRejectionAddressed") : "";
					String coApprovalFlag = "true" ;
					BasicDBObject con1 = new BasicDBObject("id", threadId);
					BasicDBObject dataUpdate = new BasicDBObject();
					// Starting value: true only when an additional review is requested and either
					// the rejection reason is addressed or the decision is not a rejection.
					if(additionalCOReview.equals("Yes") && (reasonForRejectionAddressed.equals("Yes") || !acceptedByCM.equals("Yes, Rejected"))){
						coApprovalFlag = "true" ;
					}else{
						coApprovalFlag = "false" ;
					}
					// The branches below can clear the local acceptedByCM, and the final check
					// then forces coApprovalFlag to "true".
					if(flag.equals("true")){
						//scope approvl 
						if(!acceptedByCM.equals("")){
							// When the assigned officer has recorded any decision, the
							// reason-addressed flag is cleared, the additional review is turned
							// off, and approval is held back.
							dataUpdate.append("recentData.reasonForRejectionAddressed", "").append("recentData.additionalCOReview", "No");
							coApprovalFlag = "false" ;
						}

					}
					else{
						//scope approval or prelim report approval for compliance leadership
						if(acceptedByCM.equals("Yes, Rejected")){
							// For other users, a rejection is cleared only when an additional
							// review was requested and the rejection reason is marked addressed.
							if(additionalCOReview.equals("Yes") && reasonForRejectionAddressed.equals("Yes")){
								acceptedByCM = "";
								dataUpdate.append("recentData.acceptedByCM", "").append("recentData.descriptionForRejection", "")
								.append("recentData.descriptionForRevisions", "");
							}
						}
						else{
							if(!acceptedByCM.equals("")){
								// A non-rejection decision by another user is cleared when an
								// additional review is requested. For example, "Yes, Approved"
								// with additionalCOReview "Yes" clears acceptedByCM, sets
								// additionalCOReview "No", and ends with coApprovalFlag "true".
								if(additionalCOReview.equals("Yes")){
									acceptedByCM = "";
									dataUpdate.append("recentData.acceptedByCM", "").append("recentData.descriptionForRejection", "")
									.append("recentData.descriptionForRevisions", "").append("recentData.additionalCOReview", "No");
								}
							}
						}

					}
					// Any empty decision, original or cleared above, leaves approval open.
					if(acceptedByCM.equals(""))	coApprovalFlag = "true" ;

					dataUpdate.append("recentData.coApprovalFlag", coApprovalFlag);

					BasicDBObject updat1 = new BasicDBObject("$set", dataUpdate);
					// All the resets and the flag go to the task thread in one $set.
					m_mongoMgr.update(con1, updat1, false, true, "thread");


					// COApprovalFor must be present. "PAR" and "Scope" are handled; any other
					// value skips the phase updates.
					if(availData.getString("COApprovalFor").equals("PAR")){
						int parId = returnChildId(auditParentConfigData, 5);
						BasicDBObject  cond = new BasicDBObject("id", parId);

						// Re-read from the task because the local value may have been cleared
						// above; the PAR decisions use the submitted value.
						acceptedByCM = availData.keySet().contains("acceptedByCM") ? availData.getString("acceptedByCM") : "";

						if(flag.equals("true")){
							if(!acceptedByCM.equals("")){
								// The assigned officer's decision completes the CO review of the
								// preliminary report, still at 70 percent.
								auditPhase = "Preliminary Report CO Review Complete";
								auditCompletionPercentage = 70;
								auditStatus = "Open";
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
										auditParentData, simpleDateFormat.format(now), event);
								// The decision text is stored on the PAR child as coPARReview,
								// with the response time in the long timestamp format.
								BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.coPARReview", acceptedByCM)
										.append("recentData.datePreliminaryReportReviewResponseReceived", simpleDateFormat.format(now)));
								m_mongoMgr.update(cond, update1, false, true, "thread");

								//updating scoping response date

								BasicDBObject cond1 = new BasicDBObject("id", threadId);
								BasicDBObject update11 = new BasicDBObject("$set", new BasicDBObject("recentData.dateScopingResponseReceived", simpleDateFormat.format(now)));
								m_mongoMgr.update(cond1, update11, false, true, "thread");
							}

						}
						else{

							// For other users, the report returns to drafting when
							// additionalCOReview is "No" or leadership accepted. If
							// additionalCOReview is neither "No" nor present,
							// acceptedByComplianceLeadership must exist, or getString returns null
							// and equals throws.
							if(additionalCOReview.equals("No") || availData.getString("acceptedByComplianceLeadership").equals("Yes")){

								auditPhase = "Draft Preliminary Audit Report";
								auditCompletionPercentage = 70;
								auditStatus = "Open";
								updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
										auditParentData, simpleDateFormat.format(now), event);
								BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.datePreliminaryReportReviewResponseReceived", simpleDateFormat.format(now)));
								m_mongoMgr.update(cond, update1, false, true, "thread");


								//updating scoping response date

								BasicDBObject cond1 = new BasicDBObject("id", threadId);
								BasicDBObject update11 = new BasicDBObject("$set", new BasicDBObject("recentData.dateScopingResponseReceived", simpleDateFormat.format(now)));
								m_mongoMgr.update(cond1, update11, false, true, "thread");


							}
						}
						//updating when additional CO review is requested
						if(additionalCOReview.equals("Yes")){

							// A requested extra review pushes a further row, so one reply can add
							// two rows. Both compare against the start-of-run grid, and both get
							// the same slNo, the stored row count plus one.
							auditPhase = "Preliminary Report CO Review";
							auditCompletionPercentage = 70;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
									auditParentData, simpleDateFormat.format(now), event);

						}
					}

					else if(availData.getString("COApprovalFor").equals("Scope")){

						// These are the children as read at the start, written back unchanged with
						// the decision below.
						BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
						// acceptedByCM must be present on a scope reply, because get returns null
						// otherwise and equals throws. The test uses the submitted value, but the
						// write below stores the local acceptedByCM, which may have been cleared
						// to "".
						if(availData.get("acceptedByCM").equals("Yes, Approved") || availData.get("acceptedByCM").equals("Yes, Approved with Revisions") || availData.get("acceptedByCM").equals("Yes, Rejected")){
							auditPhase = "Scoping CO Review Complete";
							auditCompletionPercentage = 15;
							auditStatus = "Open";
							BasicDBObject cond0 = new BasicDBObject("id", auditParentThreadId);
							// Writes the decision, rejection description and response time to the
							// parent with the unchanged child list.
							BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads)
									.append("recentData.acceptedByCM", acceptedByCM)
									.append("recentData.descriptionForRejection", availData.get("descriptionForRejection"))
									.append("recentData.dateScopingResponseReceived", simpleDateFormat.format(now)));
							m_mongoMgr.update(cond0, update1, false, true, "thread");
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
									auditParentData, simpleDateFormat.format(now), event);
							BasicDBObject cond1 = new BasicDBObject("id", threadId);
							BasicDBObject update11 = new BasicDBObject("$set", new BasicDBObject("recentData.dateScopingResponseReceived", simpleDateFormat.format(now)));
							m_mongoMgr.update(cond1, update11, false, true, "thread");

						}
						else if(availData.get("acceptedByComplianceLeadership").equals("Yes")){
							// Leadership acceptance without a CO decision returns the parent to
							// "Scoping".
							auditPhase = "Scoping";
							auditCompletionPercentage = 15;
							auditStatus = "Open";
							BasicDBObject conds = new BasicDBObject("id", auditParentThreadId);
							// Sets the phase fields directly. The helper call after it sets the
							// same fields again, so the helper's choice of phase and percentage is
							// what remains.
							BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.dateScopingResponseReceived", simpleDateFormat.format(now)).append("recentData.auditPhase", auditPhase)
									.append("recentData.auditCompletionPercentage", auditCompletionPercentage).append("recentData.acceptedByComplianceLeadership", "Yes")
									.append("recentData.auditStatus", auditStatus));
							m_mongoMgr.update(conds, update1, false, true, "thread");
							//updating scope response date when audit leadership approves the scope
							BasicDBObject cond1 = new BasicDBObject("id", threadId);
							BasicDBObject update11 = new BasicDBObject("$set", new BasicDBObject("recentData.dateScopingResponseReceived", simpleDateFormat.format(now)));
							m_mongoMgr.update(cond1, update11, false, true, "thread");


							// May record the latest stored phase rather than "Scoping", following
							// the helper's duplicate and percentage checks.
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
									auditParentData, simpleDateFormat.format(now), event);
						}
						// A requested extra review by someone other than the assigned officer
						// sends the scope back to CO review.
						if(flag.equals("false") && additionalCOReview.equals("Yes")){
							//updating audit phase 
							auditPhase = "Scoping CO Review";
							auditCompletionPercentage = 15;
							auditStatus = "Open";
							updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser,
									auditParentData, simpleDateFormat.format(now), event);
						}

						//Updating additional CO review
						additionalCOReview = availData.keySet().contains("additionalCOReview") ? (String) availData.get("additionalCOReview") : "";

						BasicDBObject cond0 = new BasicDBObject("id", auditParentThreadId);
						// The parent's additionalCOReview mirrors the task on every scope reply,
						// "" when the task has none.
						BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.additionalCOReview", additionalCOReview));
						m_mongoMgr.update(cond0, update1, false, true, "thread");
					}

				}
				else if(taskType.get(0).equals("Audit Supporting Document Requests")){

					BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
					// Index 3 is the supporting document submission review child.
					BasicDBObject supportingDocSubmissionReview = (BasicDBObject) childThreads.get(3);
					int supportingDocSubmissionReviewID = Integer.parseInt(supportingDocSubmissionReview.getString("id")); //Supporting Document Submission Review 

					BasicDBList sampleDocumentGrid = new BasicDBList(); 
					// sampleDocumentGrid must be present on the task, since its size is read
					// below.
					sampleDocumentGrid = (BasicDBList) availData.get("sampleDocumentGrid");

					//sharing task assigned to

					BasicDBList sharedWith = (availData.get("SupportingDocSubmissionSharedWith_DataSet")  != null ? (BasicDBList) availData.get("SupportingDocSubmissionSharedWith_DataSet") : new BasicDBList());
					// shareSupportingDocSubmission must be present, because a null from getString
					// throws on equals.
					if(availData.getString("shareSupportingDocSubmission").equals("Yes")){

						//Updating FOD grid 
						BasicDBList assignedUser = (availData.get("SupportingDocSubmissionSharedWith") != null ? (BasicDBList) availData.get("SupportingDocSubmissionSharedWith") : new BasicDBList());
						// Used only for the reassignment row; the stakeholder addition below uses
						// the plain shared-with list.
						BasicDBList updatedFOD = availData.keySet().contains("SupportingDocSubmissionSharedWith_DataSet") ? (BasicDBList) availData.get("SupportingDocSubmissionSharedWith_DataSet"): new BasicDBList();

						auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
						// Same removal of the previous sub-assignee as in the document branch,
						// applied to the start-of-run stakeholder list.
						BasicDBList stakeHolders = (auditParentRecentData.get("stakeHolders") != null ? (BasicDBList)auditParentRecentData.get("stakeHolders") : new BasicDBList());
						BasicDBList oldFOD = (availData.get("subTaskAssigneeTask") != null ? (BasicDBList)availData.get("subTaskAssigneeTask") : new BasicDBList());
						String OldFOD = oldFOD.size() > 0 ? (String)oldFOD.get(0) : "";
						for (int i = 0; i < stakeHolders.size(); i++) {
							if(stakeHolders.get(i) .equals(OldFOD)) stakeHolders.remove(i--);	
						}
						BasicDBObject cond = new BasicDBObject("id", auditParentThreadId);
						BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.stakeHolders", stakeHolders));
						m_mongoMgr.update(cond, update, false, true, "thread");
						// Unlike the document branch, the task's own subTaskAssigneeTask is not
						// rewritten here.
						auditTaskFODUpdation(event, updatedFOD, auditParentThreadData, auditParentThreadId, m_mongoMgr, loggedInuser);
						// Uses the first shared-with entry; an empty list makes get(0) throw
						// inside appendInStakeHolder.
						appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);


					}

					//updating when mark as complete is achecked

					BasicDBObject auditParentData = (BasicDBObject) auditParentThreadData.get("recentData");
					// Only "checked" triggers the writes at the end; otherwise the lists built
					// below are discarded.
					String supportingDocsTaskCompleted = availData.keySet().contains("supportingDocsTaskCompleted") ? availData.getString("supportingDocsTaskCompleted") : "";
					BasicDBObject cond0 = new BasicDBObject("id", supportingDocSubmissionReviewID);
					// The review child is read fresh from the database, not from the start-of-run
					// parent data.
					BasicDBObject auditSampleDocData = MongoDBManager.getInstance().findOne(cond0, "thread");
					BasicDBObject auditSampleDocRecentData =  (BasicDBObject) auditSampleDocData.get("recentData");
					// The child must already hold a sampleDocumentGrid list, or its size() call
					// throws.
					BasicDBList sampleAnalysisData = (BasicDBList) auditSampleDocRecentData.get("sampleDocumentGrid");

					// Existing child rows come first, then the task's submitted rows are appended
					// without any duplicate check. For example, 2 stored rows and 3 task rows with
					// 1 submitted give 3 rows, and a second completion would append again.
					BasicDBList modifiedSampleDoc = new BasicDBList();
					if(sampleAnalysisData.size() > 0){
						for (int i = 0; i < sampleAnalysisData.size(); i++) {
							modifiedSampleDoc.add(sampleAnalysisData.get(i));
						}
					} 

					if(sampleDocumentGrid.size() > 0){
						for (int i = 0; i < sampleDocumentGrid.size() ; i++) {
							// Rows need a submittedDocTitle key; rows with an empty title are
							// skipped.
							if(!((BasicDBObject)sampleDocumentGrid.get(i)).getString("submittedDocTitle").isEmpty()){
								modifiedSampleDoc.add(sampleDocumentGrid.get(i));
							}

						}
					}

					BasicDBList sampleDocSubmission = (BasicDBList)(auditParentRecentData.get("sampleDocumentRequestGrid"));
					// The parent must already hold sampleDocumentSubmissionGrid, since its size is
					// read below.
					BasicDBList sampleDocSubmissionParent = (BasicDBList)(auditParentRecentData.get("sampleDocumentSubmissionGrid"));


					SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
					BasicDBList finalSampleDocsData = new BasicDBList(); 
					BasicDBList taskSampleDocumentGrid = new BasicDBList();
					taskSampleDocumentGrid = (BasicDBList) availData.get("sampleDocumentGrid");

					DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
					Date dateobj = new Date();
					// Both task dates must parse as MM-dd-yyyy, or the reply stops here before any
					// write in this branch.
					String date1 = availData.getString("taskCreatedDate") != "" ? availData.getString("taskCreatedDate") : "";
					String date2 = availData.getString("taskDueDate") != "" ? availData.getString("taskDueDate") : "";
					Date dateObj1 = sdf.parse(date1);
					Date dateObj2 = sdf.parse(date2);
					long diff = dateObj2.getTime() - dateObj1.getTime();
					int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
					Date todaysdateObj2 = sdf.parse(df.format(dateobj));
					long diff2 = todaysdateObj2.getTime() - dateObj1.getTime();
					int diffDays2 = (int) (diff2 / (24 * 60 * 60 * 1000));
					String submisionTimeliness = "";
					// Same day-level rule as the document branch: due today or later is "On-Time".
					if(dateObj2.compareTo(todaysdateObj2) >= 0 ){
						submisionTimeliness = "On-Time";
					}
					else{
						submisionTimeliness = "Delayed";
					}

					// The parent's existing submission rows are kept first, so repeated
					// completions keep adding rows.
					if(sampleDocSubmissionParent.size()>0)
					{
						for(int i=0;i<sampleDocSubmissionParent.size();i++)
						{
							finalSampleDocsData.add(sampleDocSubmissionParent.get(i));  
						}
					}
					//for final data
					for(int i=0;i<taskSampleDocumentGrid.size();i++){
						// Every task row is appended, submitted or not. With 2 stored rows and 3
						// task rows the grid holds 5.
						BasicDBObject finalDocsData = new BasicDBObject();
						finalDocsData.put("", "");
						// The request title comes from the task row's documentName.
						finalDocsData.put("requestedDocTitle", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("documentName"));
						finalDocsData.put("sampleCaseNumber", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("sampleCaseNumber"));
						finalDocsData.put("MemberName", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("MemberName"));
						finalDocsData.put("MemberID", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("MemberID"));
						finalDocsData.put("Reference", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("Reference"));

						BasicDBObject reqDocumentGridVal = (BasicDBObject) taskSampleDocumentGrid.get(i);
						// Attachments are kept as the stored lists here, unlike the document
						// branch, which keeps only a file name.
						BasicDBList reqDocumentVal = (BasicDBList) reqDocumentGridVal.get("RequestedDocumentAttachment");
						finalDocsData.put("requestedDocAttachment", reqDocumentVal);	
						finalDocsData.put("dateRequested",	date1);
						finalDocsData.put("dateSubmisionDue", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("DateSubmissionDue"));
						finalDocsData.put("requestedTurnaroundTime", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("sampleTurnaroundTime"));

						//Submitted document grid

						BasicDBObject submittedDocumentGridVal = (BasicDBObject) taskSampleDocumentGrid.get(i);
						BasicDBList submittedDocumentVal = (BasicDBList) submittedDocumentGridVal.get("submittedDocAttachment");
						finalDocsData.put("submittedDocTitle", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("submittedDocTitle"));
						finalDocsData.put("submittedDocDescription", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("submittedDocDescription"));
						finalDocsData.put("submittedDocAttachment", submittedDocumentVal);	
						finalDocsData.put("submittedBy", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("submittedBy"));
						finalDocsData.put("datesubmitted", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("datesubmitted"));
						finalDocsData.put("submissionTurnaroundTime", ((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("submissionTurnaroundTime"));

						// Unsubmitted rows get blank timeliness; the others share the single value
						// computed from the task's due date.
						if(((BasicDBObject)taskSampleDocumentGrid.get(i)).getString("submittedDocTitle").isEmpty()){
							finalDocsData.put("submisionTimeliness", "");
						}
						else{
							finalDocsData.put("submisionTimeliness", submisionTimeliness);
						}

						finalSampleDocsData.add(finalDocsData);  
					}


					// Completion writes the merged child grid, moves the parent to 50 percent, and
					// replaces the parent's submission grid.
					if(supportingDocsTaskCompleted.equals("checked")){
						BasicDBObject cond = new BasicDBObject("id", supportingDocSubmissionReviewID);
						BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.sampleDocumentGrid", modifiedSampleDoc));
						m_mongoMgr.update(cond, update, false, true, "thread");

						auditPhase = "Field Work - Sample Document Submission Complete";
						auditCompletionPercentage = 50;
						auditStatus = "Open";
						updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser, 
								auditParentData, simpleDateFormat.format(now), event);

						//adding sample doc to the samplDoc sumission request data
						BasicDBObject cond1 = new BasicDBObject("id", auditParentThreadId);
						// Replaces the whole parent grid with the stored rows followed by this
						// task's rows.
						BasicDBObject toUpdate1 = new BasicDBObject().append("$set", new BasicDBObject("recentData.sampleDocumentSubmissionGrid", finalSampleDocsData));
						m_mongoMgr.update(cond1, toUpdate1, false, true, "thread");
					}
				}
				else if(taskType.get(0).equals("Audit PAR Review")){

					// PAR child at index 5, as in the other PAR branches.
					BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
					BasicDBObject pAR = (BasicDBObject) childThreads.get(5);
					int parID = Integer.parseInt(pAR.getString("id")); // (Audit PAR)

					//getting par review grid from task data
					BasicDBList PARReviewGrid = (BasicDBList) availData.get("PARReviewGrid");

					BasicDBObject auditParentData = (BasicDBObject) auditParentThreadData.get("recentData");
					BasicDBList ObsDocNames = new BasicDBList();
					BasicDBList FindingDocNames = new BasicDBList();
					// Only the exact value "checked" writes the split grids.
					String PARTaskCompleted = availData.keySet().contains("PARTaskCompleted") ? availData.getString("PARTaskCompleted") : "";

					// Rows with an empty findingId are observations. Otherwise rows with an empty
					// observationId are findings, and rows with both ids set go into neither list.
					// findingId must be present on every row.
					for (int i = 0; i < PARReviewGrid.size(); i++) {
						if(((BasicDBObject)PARReviewGrid.get(i)).getString("findingId").equals("")){
							ObsDocNames.add((BasicDBObject) PARReviewGrid.get(i));
						}
						else
							if(((BasicDBObject)PARReviewGrid.get(i)).getString("observationId").equals("")){
								FindingDocNames.add((BasicDBObject) PARReviewGrid.get(i));
							}	
					}
					//sharing task with others

					if(availData.getString("sharePARTask").equals("Yes")){
						//updating fod grid
						BasicDBList assignedUser = (availData.get("PARTaskSharedWith") != null ? (BasicDBList) availData.get("PARTaskSharedWith") : new BasicDBList());
						BasicDBList updatedFOD = availData.keySet().contains("PARTaskSharedWith_DataSet") ? (BasicDBList) availData.get("PARTaskSharedWith_DataSet"): new BasicDBList();

						// auditParentRecentData is the start-of-run copy from the top of the reply
						// branch.
						BasicDBList stakeHolders = (auditParentRecentData.get("stakeHolders") != null ? (BasicDBList)auditParentRecentData.get("stakeHolders") : new BasicDBList());
						BasicDBList oldFOD = (availData.get("subTaskAssigneeTask") != null ? (BasicDBList)availData.get("subTaskAssigneeTask") : new BasicDBList());
						String OldFOD = oldFOD.size() > 0 ? (String)oldFOD.get(0) : "";
						// Removes every stored stakeholder equal to the previous sub-assignee,
						// re-checking the shifted slot after each removal.
						for (int i = 0; i < stakeHolders.size(); i++) {
							if(stakeHolders.get(i) .equals(OldFOD)) stakeHolders.remove(i--);	
						}
						BasicDBObject cond = new BasicDBObject("id", auditParentThreadId);
						BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.stakeHolders", stakeHolders));
						m_mongoMgr.update(cond, update, false, true, "thread");


						BasicDBObject cond1 = new BasicDBObject("id", threadId);
						// The task's sub-assignee fields take the PAR shared-with values; nulls
						// are written when those keys are absent.
						BasicDBObject update11 = new BasicDBObject("$set", new BasicDBObject("recentData.subTaskAssigneeTask", availData.get("PARTaskSharedWith"))
								.append("recentData.subTaskAssigneeTask_DataSet",availData.get("PARTaskSharedWith_DataSet")));

						m_mongoMgr.update(cond1, update11, false, true, "thread");

						//Updating fod grid

						auditTaskFODUpdation(event, updatedFOD, auditParentThreadData, auditParentThreadId, m_mongoMgr, loggedInuser);
						// Only the first PARTaskSharedWith entry is added, and an empty list
						// throws inside appendInStakeHolder.
						appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);

					}

					//updating when task completed is checked
					if(PARTaskCompleted.equals("checked")){
						BasicDBObject cond = new BasicDBObject("id", parID);
						// Observations and findings go to separate PAR grids, and the response
						// analysis is marked "checked".
						BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.PARReviewObservationGrid", ObsDocNames)
								.append("recentData.PARReviewFindingsGrid", FindingDocNames)
								.append("recentData.AnalysisofResponsePAR", "checked"));
						m_mongoMgr.update(cond, update, false, true, "thread");
						// Completing the PAR response moves the parent to 80 percent.
						auditPhase = "Response to Preliminary Audit Report Complete";
						auditCompletionPercentage = 80;
						auditStatus = "Open";

						updatePhasechangeGrid(auditPhase, auditCompletionPercentage, auditParentThreadId, m_mongoMgr, auditStatus, loggedInuser, 
								auditParentData, simpleDateFormat.format(now), event);
					}


				}
				else if(taskType.get(0).equals("Audit QC Task")){
					// additionalQCReview_DataSet must be present; only its first userID is added.
					BasicDBList aditionalQCReviewDataSet = (BasicDBList) availData.get("additionalQCReview_DataSet");
					if(aditionalQCReviewDataSet.size()>0){
						BasicDBObject ob = (BasicDBObject)aditionalQCReviewDataSet.get(0);
						BasicDBList assignedUser = new BasicDBList();
						auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
						assignedUser.add(ob.getString("userID"));
						appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);	
					}
				}



				// Sent after every handled reply type, with oldAvailData holding the recentData
				// stored before this reply.
				auditTaskNotification(event, availData, data, auditParentThreadData, oldAvailData);	
			}

		}
		catch(Exception ex){
			// Exceptions inside the try are printed and logged as text only, and execute returns
			// normally; writes made before the failure stay in place.
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}


	}

	/**
	 * Returns the numeric id of the child at a zero-based position in configData.childThreads;
	 * index 5 gives the sixth child. It throws if the list is shorter or the stored id string is
	 * not numeric.
	 */
	private int returnChildId(BasicDBObject auditParentConfigData, int childNoFrom0){
		BasicDBList childThreads = (BasicDBList) auditParentConfigData.get("childThreads");
		BasicDBObject childObject = (BasicDBObject) childThreads.get(childNoFrom0);
		int id = Integer.parseInt(childObject.getString("id")); 
		return id;
	}

	/**
	 * Wraps the task data, the raw payload as threadInfo, the sender profile as a JSON string, the
	 * parent thread and the previous task data into a one-element list. It serialises that list as
	 * the "src" parameter of a new ActionEvent for the alert policy. Failures are only printed, so
	 * earlier database writes are unaffected.
	 */
	private void auditTaskNotification(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo, BasicDBObject auditParentThreadData,
			BasicDBObject oldAvailData ){

		try{
			HttpSession session = event2.getSession(false);
			// Needs the same session profile that execute parsed earlier.
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData)
					.append("threadInfo", threadInfo)
					.append("senderProfile",senderProfile.toString())
					.append("auditParentThreadData", auditParentThreadData)
					.append("oldAvailData", oldAvailData);

			// appKey and event tell the alert policy which notification this is.
			data.put("appKey", "Audit Task Notification");

			data.put("event", "create/update");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Adds the first entry of ownerList to a thread's recentData.stakeHolders. The third parameter
	 * is the parent's recentData in every call here. It must hold a stakeHolders list, and
	 * ownerList must be non-empty, or size() or get(0) throws.
	 */
	private void appendInStakeHolder(BasicDBList ownerList, BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {

		boolean flag = true;
		// Entries after the first are ignored, so callers pass one-element lists.
		String owner = (String) ownerList.get(0);
		BasicDBList stackHolders = (BasicDBList) availData.get("stakeHolders");
		// The check uses the in-memory list, which is not updated after the write. Two calls for
		// the same user in one run both write, and $addToSet keeps a single copy.
		for (int i = 0; i < stackHolders.size(); i++) {
			if (owner.equals(stackHolders.get(i))) flag = false;

		}
		if(flag){
			BasicDBObject cond = new BasicDBObject("id", threadId);
			// $addToSet adds the id only if the array does not already contain it.
			BasicDBObject update = new BasicDBObject("$addToSet", new BasicDBObject("recentData.stakeHolders", owner));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}

	}

	/**
	 * Pushes one reassignment row for the functional owner designee onto the parent's
	 * reAssignGrid. The previous and new designee keys come from the first entries of the stored
	 * and supplied datasets. The method does not change FODesignee_DataSet itself.
	 */
	private void auditTaskFODUpdation(ActionEvent event, BasicDBList updatedFOD, BasicDBObject auditParentThreadData, int auditParentThreadId,
			MongoDBManager m_mongoMgr, String loggedInuser) {
		boolean flag = true;
		int gridLen = 0;
		String oldFOD = "";
		String newFOD = "";
		BasicDBObject FodData = new BasicDBObject();
		BasicDBObject reAssignUpdateData = new BasicDBObject();

		BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
		// Read from the start-of-run parent data, so rows pushed earlier in the same run are not
		// counted.
		BasicDBList reAssignGrid = (auditParentRecentData.get("reAssignGrid") != null ? (BasicDBList)auditParentRecentData.get("reAssignGrid") : new BasicDBList());
		// Both cases give the row count plus one: 0 rows give 1, and 3 rows give 4.
		gridLen = reAssignGrid.size() > 0 ? reAssignGrid.size()+1 : 1;

		BasicDBList oldFodDetails = (auditParentRecentData.get("FODesignee_DataSet") != null ? (BasicDBList)auditParentRecentData.get("FODesignee_DataSet") : new BasicDBList());
		// The previous designee is the "key" of the first stored entry, or "" when none is stored.
		if(oldFodDetails.size() > 0){
			FodData = (BasicDBObject) oldFodDetails.get(0);
			oldFOD = FodData.getString("key");	
		}
		// The new designee is the "key" of the first supplied entry; an empty list leaves "".
		if(updatedFOD.size() > 0){
			FodData= (BasicDBObject) updatedFOD.get(0);
			newFOD = FodData.getString("key");	
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yy");
		Date date = new Date();
		Calendar rightNow = Calendar.getInstance();
		Date now = new Date();
		// Same long timestamp pattern as execute; the short pattern set above is discarded.
		simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");
		System.out.println(simpleDateFormat.format(now));
		// Reason and description are left empty; only the row number, designees, time and acting
		// user are filled.
		reAssignUpdateData = new BasicDBObject(new BasicDBObject("", "")
		.append("slNo", gridLen)
		.append("auditorType", "Functional Owner Designee")
		.append("previousAssignee", oldFOD)
		.append("assignedTo", newFOD)
		.append("reAssignReason", "")
		.append("reAssignDescription", "")
		.append("reAssignedDate", simpleDateFormat.format(now))
		.append("reAssignedBy", loggedInuser)
				);


		BasicDBObject cond = new BasicDBObject("id", auditParentThreadId);
		// $push appends the row, so existing rows keep their order.
		BasicDBObject updatePhaseGridset = new BasicDBObject().append("$push", new BasicDBObject("recentData.reAssignGrid", reAssignUpdateData));
		m_mongoMgr.update(cond, updatePhaseGridset, false, false, "thread");
	}
	static int phasevar = 0;
	/**
	 * Appends a phaseChangeGrid row to the audit parent and sets its auditPhase,
	 * auditCompletionPercentage and auditStatus. The requested phase and percentage may be
	 * replaced by the latest recorded ones. It alerts only when the final phase differs from the
	 * phase in the parent data passed in.
	 */
	private void updatePhasechangeGrid(String auditPhase,int auditCompletionPercentage,int threadId,MongoDBManager m_mongoMgr,
			String auditStatus,String userName, BasicDBObject auditParentData,String auditStatusDate, ActionEvent event) throws JSONException {
		Boolean foundPhase = false;
		int gridLen = 0;
		Boolean flag = true;
		BasicDBObject phaseChangeData = new BasicDBObject();
		BasicDBList finalPhaseChange = new BasicDBList();
		BasicDBObject cond = new BasicDBObject("id", threadId);
		// Read from the caller's parent data, which is the start-of-run copy, so several calls in
		// one run compare against the same old phase.
		String oldAuditPhase = auditParentData.containsKey("auditPhase") ? auditParentData.getString("auditPhase") : "";
		BasicDBList PhaseGrid = (BasicDBList) (auditParentData.get("phaseChangeGrid") != null ? auditParentData.get("phaseChangeGrid") : new BasicDBList());
		// Equals the row count plus one in both cases, and it serves as both slNo and currentFlag.
		gridLen = PhaseGrid.size() > 0 ? PhaseGrid.size()+1 : 1;

		if(PhaseGrid.size()>0){

			String[] capturedPhases = new String[PhaseGrid.size()];
			int[] auditPercent = new int[PhaseGrid.size()];
			for(int i = 0; i < PhaseGrid.size(); i++){	
				BasicDBObject phaseObj = (BasicDBObject) PhaseGrid.get(i);
				// Every stored row must carry auditPhases and an Integer auditPercent; a missing
				// value or another number type throws.
				capturedPhases[i] = ((String) phaseObj.get("auditPhases")).trim();
				auditPercent[i] = ((Integer) phaseObj.get("auditPercent")).intValue();
			}

			//a higher percentage already recorded keeps the latest recorded percentage
			for (int element : auditPercent) {
				// The first stored percentage above the requested one replaces it with the last
				// stored percentage and turns flag off. Stored [25, 30, 50] with 15 requested
				// gives 50.
				if (element <= auditCompletionPercentage) {
					continue;
				}
				if (element != 0) {
					auditCompletionPercentage= auditPercent[auditPercent.length-1];
					flag = false;
				}
				break;
			}

			//CO review phases at 15% and 70% may be repeated
			if(auditPercent[auditPercent.length-1] != 15 || 
					(!(auditPhase.equals("Scoping CO Review Complete") || auditPhase.equals("Scoping CO Review")))){
				// Outside the 15 and 70 percent exemptions, the loop below runs. With stored
				// phases [A, B] and A requested, the phase becomes B, the latest recorded one.
				// When flag is off, the first stored phase triggers the same replacement.
				if(!(auditPercent[auditPercent.length-1] == 70 && 
						(auditPhase.equals("Preliminary Report CO Review Complete") || auditPhase.equals("Preliminary Report CO Review")|| auditPhase.equals("Draft Preliminary Audit Report")))){
					//an already recorded phase or a lower percentage keeps the latest recorded phase
					for (String element : capturedPhases) {
						// When the last stored percentage is 15 and "Scoping CO Review" is
						// requested, this loop is skipped and the phase is recorded as given.
						if (!element.equals(auditPhase) && flag) {
							continue;
						}
						if (element != null) {
							auditPhase = capturedPhases[capturedPhases.length-1];
						}
						break;
					}
				}
			}
		}


		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yy");
		Date date = new Date();
		Calendar rightNow = Calendar.getInstance();
		Date now = new Date();
		simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ssZ");
		System.out.println(simpleDateFormat.format(now));
		// eventOrder is the percentage divided by ten and rounded up: 15 gives 2, 25 gives 3, and
		// 70 gives 7.
		phaseChangeData = new BasicDBObject(new BasicDBObject("", "")
		.append("slNo", gridLen)
		.append("bundleNo", "6190")
		.append("auditPercent", auditCompletionPercentage)
		.append("eventName", auditPhase )
		.append("eventOutput", "")
		.append("createdOn", simpleDateFormat.format(now))
		.append("createdBy", userName)
		.append("currentFlag", gridLen)
		.append("auditPhases", auditPhase)
		.append("auditStats", auditStatus)
		.append("auditStatusDate", auditStatusDate) 
		.append("eventOrder", (int)Math.ceil((double)auditCompletionPercentage/(double)10))
		)
		;

		// The row is appended first, then the parent's summary fields are set to the same phase
		// and percentage.
		BasicDBObject updatePhaseGridset = new BasicDBObject().append("$push", new BasicDBObject("recentData.phaseChangeGrid", phaseChangeData));
		m_mongoMgr.update(cond, updatePhaseGridset, false, false, "thread");

		BasicDBObject conds = new BasicDBObject("id", threadId);
		// These values can differ from the caller's arguments after the checks above.
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.auditPhase", auditPhase)
				.append("recentData.auditCompletionPercentage", auditCompletionPercentage).append("recentData.auditStatus", auditStatus));
		m_mongoMgr.update(conds, set, false, false, "thread");
		// The old phase is not trimmed while recorded phases were, so only the parent's stored
		// auditPhase string is compared here.
		if(!oldAuditPhase.equals(auditPhase))
			auditPhaseChangeNotification(event, threadId, m_mongoMgr);
	}
	/**
	 * Sends an "Audit Phase Change" alert for the parent when its notifyDirector is exactly "On".
	 * Any failure, including a missing session profile, is only printed.
	 */
	private void auditPhaseChangeNotification(ActionEvent event2, int parentId, MongoDBManager m_mongoMgr) {
		try{
			BasicDBObject parentInfo = new BasicDBObject();
			// Read fresh after the phase writes, so the alert carries the updated phase and grid.
			parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
			BasicDBObject parentData = (BasicDBObject) parentInfo.get("recentData");
			// An absent notifyDirector counts as "Off".
			String notifyDirector = parentData.getString("notifyDirector") != null ? parentData.getString("notifyDirector") : "Off";
			System.out.println("notifyDirector Task Handler : " + notifyDirector);
			if(notifyDirector.equals("On")){
				HttpSession session = event2.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data = new BasicDBObject("recentData", parentData)
						.append("threadInfo", parentInfo)
						.append("senderProfile",senderProfile.toString());

				// The message has the same shape as the task notification but carries the parent's
				// data and thread, not the task's.
				data.put("appKey", "Audit Phase Change");

				data.put("event", "create/update");
				ActionEvent event = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				event.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event);

			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

/*
 * Handles creation of, and replies on, the child step threads of a CAP parent thread, all stored
 * in the "thread" collection through MongoDBManager. execute reads the event payload, whose shape
 * depends on the mode. It loads the parent into the parentInfo field and keeps bundleId and
 * finalSubmit in fields that the step helpers read later. When a bundle 8102 thread is created, it
 * copies issue fields from the parent. On a reply, it deactivates later step threads and clears
 * their completion flags, and records comments. It then maps the step's subProcessStatus to a
 * parent CAPStatus, a status-log entry, the next step's state and alert-engine notifications, and
 * spreads closure out to task, issue and audit threads.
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
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The three instance fields are written at the start of execute and read by helpers such as
 * makeStepComplete and setCAPClosedInAudit. Those helpers therefore see the current event's values
 * only after execute has assigned them.
 */
public class BaselineCapChildHandler implements IHandler {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Parent CAP thread document loaded by execute through getParentInfo. makeStepComplete,
	 * makeStepInComplete and setCAPClosedInAudit read this field directly rather than taking a
	 * parameter. Edits they make to its childThreads list stay in memory for the rest of the
	 * event.
	 */
	BasicDBObject parentInfo = new BasicDBObject();
	/**
	 * Bundle id of the thread that fired the event. makeStepComplete marks the childThreads entry
	 * whose bundleId equals this field. makeStepInComplete instead uses a parameter of the same
	 * name.
	 */
	int bundleId = 0;
	/**
	 * Taken first from the event parameter and then, if present, from the submitted recentData. It
	 * gates the bundle 8105 closure work and the "CAP Approved and Implementation Completed"
	 * handling.
	 */
	boolean finalSubmit;
	
	@Override
	@SuppressWarnings({ "unchecked", "deprecation" })
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		// Provisional value; the submitted recentData can override it after the parent is loaded.
		finalSubmit = event.getBoolean("finalSubmit");
		System.out.println("finalSubmit --->>> " + finalSubmit);
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		// The Mongo properties file is read from WEB-INF/classes under the application path, and
		// its content is decrypted into a string before it is loaded as Properties.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();

		StringReader strReader = new StringReader(configFile);
		props.load(strReader);
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		// On creation, data is the new thread itself, with recentData, configData, id, bundleId
		// and ownerId at the top level. On a reply, data is an envelope: newRecentData holds the
		// submitted values, threadId and bundleId sit at the top, and the stored thread sits under
		// "data" with its configData and ownerId.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// A missing configData becomes an empty object, so later code gets an empty document
			// instead of null.
			confData = (BasicDBObject) ((data.keySet().contains("configData"))? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			// Without a "data" key, dataAvail is empty, so confData is empty and ownerId comes
			// back from getString as whatever an absent key yields.
			BasicDBObject dataAvail=(BasicDBObject)  (((data.keySet().contains("data"))? data.get("data") : new BasicDBObject()));
			confData=(BasicDBObject)  ((dataAvail.keySet().contains("configData"))? dataAvail.get("configData") : new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}
		
		System.out.println("Available data is ------------------------------"
				+ data.toString());
		System.out.println("mode------->>>>" + mode);
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// The parent is found by the parentId in the submitted data. Without one, the lookup asks
		// for id 0.
		parentInfo = getParentInfo(m_mongoMgr, availData);

		// An explicit finalSubmit in the submitted data wins over the event parameter read above.
		if (availData.keySet().contains("finalSubmit")) {
			finalSubmit = availData.getBoolean("finalSubmit");
			System.out.println("finsalSubmit A8--- >>>" + finalSubmit);
		}
		if (mode == IHandler.ON_THREAD_CREATED) {
			// Only bundle 8102 gets the parent's issue details copied onto the new thread at
			// creation.
			if (bundleId == 8102) {
				updateIssueDetailInIssueCorrection(m_mongoMgr, threadId,
						parentInfo);
			}
		} else if ((mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY)) {

			// A reply without parentId uses 0. The child-deactivation queries and the
			// stepInProgress update below then match parent id 0.
			int parentId = ((availData.keySet().contains("parentId")) ? availData
					.getInt("parentId") : 0);

			// One $set document is shared by both branches. It turns off "active" on every later
			// step thread of this parent.
			BasicDBObject inactivateChild = new BasicDBObject("$set",
					new BasicDBObject("active", false));
			BasicDBObject childCondition = new BasicDBObject();

			// A reply on bundle 8102 deactivates the 8104 and 8105 threads under the same parent
			// and clears their isCompleted flags in the parent's childThreads. Those steps then
			// count as not done again.
			if (bundleId == 8102) {
				BasicDBList childBundles = new BasicDBList();
				childBundles.add(8104);
				childBundles.add(8105);
				childCondition.append("bundleId",
						new BasicDBObject("$in", childBundles)).append(
						"recentData.parentId", parentId);
				m_mongoMgr
						.update(childCondition, inactivateChild, false, true,
								"thread");
				makeStepInComplete(m_mongoMgr, 8104);
				makeStepInComplete(m_mongoMgr, 8105);

			} else if (bundleId == 8104) {
				childCondition.append("bundleId", 8105).append(
						"recentData.parentId", parentId);
				m_mongoMgr
						.update(childCondition, inactivateChild, false, true,
								"thread");
				makeStepInComplete(m_mongoMgr, 8105);
			}

			// For every reply, the parent records the replying bundle id as
			// recentData.stepInProgress, for example 8104 after a compliance review reply.
			m_mongoMgr
					.update(new BasicDBObject("id", parentId), new BasicDBObject(
							"$set", new BasicDBObject(
									"recentData.stepInProgress", bundleId)),
							false, true, "thread");
			
			// Order matters here. Comments are stored before the status handling. updateComment
			// has no catch, so a failure there ends execute before any status work runs.
			updateComment(event, availData, parentInfo, threadId, m_mongoMgr,
					data);
			acceptRejectFunctionality(event, availData, parentInfo, data);
			// The object is only constructed and not kept, so whatever it does happens in its
			// constructor. It runs before the per-bundle status updates below.
			new BoxChildProcess(event, availData, confData, threadId, mode, ownerId, bundleId, parentInfo,data);
			String subProcessStatus="";
			// A missing subProcessStatus becomes "". No status branch matches "", so only the
			// unconditional updates run.
			subProcessStatus = (availData.keySet().contains("subProcessStatus"))?availData.getString("subProcessStatus"):"";
			// Each bundle's status handler maps the step's subProcessStatus to a parent CAPStatus
			// and the next step's state. Bundle 8102 also refreshes the parent's CAP detail fields
			// and the Closure step's isGeneratedFromAudit.
			if (bundleId == 8102) {
				System.out.println("---------Inside 8102 update-----------");
				updateAsIssueCorrStatus(event, parentInfo, availData,
						m_mongoMgr, data);
				updateInCapDetail(threadId, parentInfo, availData, m_mongoMgr,
						data);
				updateCapCloserStep(parentInfo, m_mongoMgr);
			} 
			else if (bundleId == 8104)
			{	updateAsCompDeptRevStatus(event, parentInfo, availData, data,
						m_mongoMgr);
			} 
			else if (bundleId == 8105) {
				// Closure status changes for bundle 8105 take effect only on a final submit. Any
				// other 8105 reply changes no CAPStatus.
				if(finalSubmit)
				{
				updateAsCapClosStatus(parentInfo, availData, m_mongoMgr);
				}
			}
			// The closure notification and the issue closing need one of these three statuses,
			// bundle 8105 and a final submit together. Among the bundle tests on the next line,
			// only 8105 passes.
			if(subProcessStatus.equalsIgnoreCase("CAP Deliverables Submitted") || subProcessStatus.equalsIgnoreCase("CAP Approved and Implementation Completed") 
							|| subProcessStatus.equalsIgnoreCase("CAP Closed")){
					

					if(bundleId !=8102 && bundleId !=8104 && bundleId ==8105)
					{
						if(finalSubmit){
							capClosureCompletionNotification(event, parentInfo, availData, data);
							closeIssueStatus(parentInfo,m_mongoMgr);}
				}
			}
			// These two run after every reply, whatever the bundle and status. They sync the Issue
			// Correction task and the issue's CAP grid from what is now stored.
			updateFromIssueCorrToTask(threadId,parentInfo,
					m_mongoMgr);
			updateIssueGridOnCAPStatusChange(threadId,parentInfo,
					m_mongoMgr);
		}
	}

	/**
	 * When the parent CAP came from an issue, copies its current CAPStatus into the matching row
	 * of the bundle 2042 issue thread's capInfoForIssueSection grid. Errors are printed and
	 * swallowed, so a missing issue thread leaves the grid unchanged.
	 */
	private void updateIssueGridOnCAPStatusChange(int threadId,
			BasicDBObject parentInfo2, MongoDBManager m_mongoMgr) {
		try
		{
			BasicDBObject parentRecentData = (BasicDBObject) ((parentInfo2.get("recentData") != null) ? parentInfo2.get("recentData") : new BasicDBObject());
			int parentId = (parentInfo2.get("id") != null) ? parentInfo2.getInt("id") : 0;
			String capOrigin = (parentRecentData.getString("capOrigin") != null) ? parentRecentData.getString("capOrigin") : "";
			String cap_Id = (parentRecentData.getString("cap_Id") != null) ? parentRecentData.getString("cap_Id") : "";
			// Only a capOrigin containing "ISSUE" is treated as an issue id. Audit-originated CAPs
			// skip the grid.
			if(capOrigin.indexOf("ISSUE")>-1)
			{
				// The parent is read again because parentInfo was loaded before this event's
				// status handlers changed CAPStatus, so its copy may be out of date.
				BasicDBObject latestParentObj = m_mongoMgr.findOne(new BasicDBObject("id",parentId), new BasicDBObject(), "thread");
				BasicDBObject latestParentObjRecentData = (BasicDBObject) ((latestParentObj.get("recentData") != null) ? latestParentObj.get("recentData") : new BasicDBObject());
				// CAPStatus is stored as a list whose first element is the current status. No
				// status means nothing is written.
				String CAPStatus = (latestParentObjRecentData.get("CAPStatus") != null) ? ((BasicDBList) latestParentObjRecentData.get("CAPStatus")).get(0).toString() : "";
				if(!CAPStatus.equals(""))
				{
					BasicDBObject issueDetails = m_mongoMgr.findOne(new BasicDBObject("recentData.issue_Id",capOrigin).append("bundleId", 2042), new BasicDBObject(), "thread");
					BasicDBObject issueDetailsRecentData = (BasicDBObject) ((issueDetails.get("recentData") != null) ? issueDetails.get("recentData") : new BasicDBObject());
					BasicDBList capInfoForIssueSection = (BasicDBList) ((issueDetailsRecentData.get("capInfoForIssueSection") != null) ? issueDetailsRecentData.get("capInfoForIssueSection") : new BasicDBList());
					if(capInfoForIssueSection.size()>0)
					{
						for(int i=0;i<capInfoForIssueSection.size();i++)
						{
							BasicDBObject gridObj = (BasicDBObject) capInfoForIssueSection.get(i);
							// Rows are matched by capId against the parent id as text, ignoring
							// case. For example, parent id 512 matches capId "512".
							if(gridObj.getString("capId").equalsIgnoreCase(String.valueOf(parentId)))
							{
								gridObj.put("CAPStatus", CAPStatus);
								capInfoForIssueSection.put(i,gridObj);
								// Only the first matching row is changed.
								break;
							}
						}
						// The whole grid is written back, even when no row matched.
						m_mongoMgr.update(new BasicDBObject("id", issueDetails.getInt("id")), new BasicDBObject("$set", new BasicDBObject("recentData.capInfoForIssueSection",capInfoForIssueSection)),false, false, "thread");
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies the parent's isGeneratedFromAudit to the child whose displayName is "Closure". If
	 * there is no such child, getStepId returns 0 and the update targets id 0.
	 */
	private void updateCapCloserStep(BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr) {
		int closureStepId=getStepId(parentInfo, "Closure");
		String isGeneratedFromAudit = ((BasicDBObject)parentInfo.get("recentData")).getString("isGeneratedFromAudit");
		m_mongoMgr.update(new BasicDBObject("id", closureStepId), new BasicDBObject("$set", new BasicDBObject("recentData.isGeneratedFromAudit",isGeneratedFromAudit)),false, false, "thread");
	}

	/**
	 * When the CAP has taskEnabledCapWorkflow "True", copies the Issue Correction step's
	 * recentData onto its bundle 6190 task, the one with taskType[0] "Issue Correction" and
	 * parentId equal to the step id. parentId and bramezoUID are removed first, so the task keeps
	 * its own link and UID. putAll keeps task-only fields, and the merged recentData then replaces
	 * the stored one whole.
	 */
	private void updateFromIssueCorrToTask(int threadId,
			BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try {
			System.out
					.println("----------Inside updateFromIssueCorrToTask-----------------");
			
			BasicDBObject parentRecentData=(BasicDBObject) parentInfo.get("recentData");
			System.out.println("---------parentRecentData---------" + parentRecentData.toString());
			
			String taskEnabledCapWorkflow=parentRecentData.getString("taskEnabledCapWorkflow")!=null?parentRecentData.getString("taskEnabledCapWorkflow"):"";
			System.out.println("---------------taskEnabledCapWorkflow"+taskEnabledCapWorkflow);
			// The comparison ignores case, so "true" and "TRUE" also enable the copy. A missing
			// value becomes "" and skips it.
			if(taskEnabledCapWorkflow.equalsIgnoreCase("True")){
				
			int IssueCorrId = 0;
			IssueCorrId = getStepId(parentInfo, "Issue Correction");
			System.out.println("IssueCorrId--------------------"+IssueCorrId+"");
			BasicDBObject issueCorrData=m_mongoMgr.findOne(new BasicDBObject("id",IssueCorrId), new BasicDBObject(), "thread");
			System.out.println("issueCorrData -------------------------"+issueCorrData.toString());
			BasicDBObject issueCorrRecentData=(BasicDBObject) issueCorrData.get("recentData");
			// These removals only change the in-memory copy that is about to be merged. The step's
			// stored document keeps them.
			issueCorrRecentData.removeField("parentId");
			issueCorrRecentData.removeField("bramezoUID");
			// The task stores the step id as text in recentData.parentId, hence String.valueOf. If
			// no task matches, the following get on the result fails and the catch skips the
			// update.
			BasicDBObject issueCorrTaskData=m_mongoMgr.findOne(new BasicDBObject("bundleId",6190).append("recentData.parentId",String.valueOf(IssueCorrId)).append("recentData.taskType.0","Issue Correction"), new BasicDBObject(), "thread");
			BasicDBObject issueCorrTaskRecentData=(BasicDBObject) issueCorrTaskData.get("recentData");
			// Fields with the same key take the step's value. Fields only the task has stay.
			issueCorrTaskRecentData.putAll(issueCorrRecentData.toMap());
			int issueCorrTaskId=issueCorrTaskData.getInt("id");
			System.out.println("--------issueCorrTaskId"+issueCorrTaskId);
			System.out.println("-------------issueCorrTaskRecentData"+issueCorrTaskRecentData);
			m_mongoMgr.update(new BasicDBObject("id",issueCorrTaskId), new BasicDBObject("$set", new BasicDBObject("recentData",issueCorrTaskRecentData)), false, false,"thread");
			
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs for bundle 8102 replies. It writes the CAP detail fields to the parent: a revised
	 * target completion date from getBiggestDate, the extension table and day counts, and the two
	 * completion dates. It then appends change-log entries to this step when a completion value
	 * differs from the stored one.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	private void updateInCapDetail(int threadId, BasicDBObject parentInfo,
			BasicDBObject availData, MongoDBManager m_mongoMgr,
			BasicDBObject data) {
		System.out.println("---------Inside updateInCapDetail-----------");
		try {
			int parentId = parentInfo.getInt("id");

			// These values are read before getBiggestDate runs. getBiggestDate can replace them in
			// availData, but these locals keep the submitted values, and those go to the parent
			// and the logs.
			String beneficiaryOutreachCompleted = (availData
					.getString("beneficiaryOutreachCompleted") != null) ? availData
					.getString("beneficiaryOutreachCompleted") : "";
			BasicDBList IC_capExtensionTable = (BasicDBList) ((availData
					.get("IC_capExtensionTable") != null) ? availData
					.get("IC_capExtensionTable") : new BasicDBList());
			String IC_capSubmisionDtExt = (availData
					.getString("IC_capSubmisionDtExt") != null) ? availData
					.getString("IC_capSubmisionDtExt") : "";
			String IC_capComplDtExt = (availData
					.getString("IC_capComplDtExt") != null) ? availData
					.getString("IC_capComplDtExt") : "";
			String operationalRemediationCompleted = (availData
					.getString("operationalRemediationCompleted") != null) ? availData
					.getString("operationalRemediationCompleted") : "";
			String operationalRemediationCompletedISODate = (availData
					.getString("operationalRemediationCompletedISODate") != null) ? availData
					.getString("operationalRemediationCompletedISODate") : "";

			String biggestDate = getBiggestDate(availData, m_mongoMgr, threadId);
			BasicDBObject update = new BasicDBObject();
			// getBiggestDate returns null only after a parse failure, so the field is then left
			// unchanged. With no dates at all it returns "", and "" is written.
			if (biggestDate != null) {
				update.append("recentData.revisedTargetCompletion", biggestDate);
			}
			update.append("recentData.capExtensionTable", IC_capExtensionTable);
			// Empty extension counts become 0. A non-numeric count throws here, before the parent
			// update, and the catch below skips every write that follows.
			update.append("recentData.capSubmisionDtExt", (IC_capSubmisionDtExt
					.equals("") ? 0 : Integer.parseInt(IC_capSubmisionDtExt)));
			update.append("recentData.capComplDtExt", (IC_capComplDtExt
					.equals("") ? 0 : Integer.parseInt(IC_capComplDtExt)));
			update.append("recentData.operationalRemediationCompleted",
					operationalRemediationCompleted);
			update.append("recentData.operationalRemediationCompletedISODate",
					operationalRemediationCompletedISODate);

			m_mongoMgr.update(new BasicDBObject("id", parentId),
					new BasicDBObject("$set", update), false, false, "thread");

			// The stored thread from the reply envelope gives the values as they were before this
			// submit.
			BasicDBObject oldData = (BasicDBObject) data.get("data");
			BasicDBObject oldRecentData = (BasicDBObject) oldData
					.get("recentData");

			String oldBeneficiaryOutreachCompleted = (oldRecentData
					.getString("beneficiaryOutreachCompleted") != null) ? oldRecentData
					.getString("beneficiaryOutreachCompleted") : "";
			// Differences are checked ignoring case. Each change pushes one entry dated MM-dd-yyyy
			// in America/Los_Angeles time onto this step's change log.
			if (!oldBeneficiaryOutreachCompleted
					.equalsIgnoreCase(beneficiaryOutreachCompleted)) {
				BasicDBObject beneficiaryOutreachCompletedGrid = new BasicDBObject(
						"dateOfModified",
						getDateString("MM-dd-yyyy", "America/Los_Angeles"))
						.append("beneficiaryOutreachCompletedModified",
								beneficiaryOutreachCompleted);
				// $push appends, so earlier log entries stay in order.
				m_mongoMgr
						.update(new BasicDBObject("id", threadId),
								new BasicDBObject("$push", new BasicDBObject(
										"recentData.beneficiaryOutreachChangeLog",
										beneficiaryOutreachCompletedGrid)),
								false, false, "thread");
			}

			String oldOperationalRemediationCompleted = (oldRecentData
					.getString("operationalRemediationCompleted") != null) ? oldRecentData
					.getString("operationalRemediationCompleted") : "";
			// The same rule as the beneficiary log, applied to the operational remediation
			// completion value and its own change log.
			if (!oldOperationalRemediationCompleted
					.equalsIgnoreCase(operationalRemediationCompleted)) {
				BasicDBObject operationalRemediationCompletedGrid = new BasicDBObject(
						"dateOfModified",
						getDateString("MM-dd-yyyy", "America/Los_Angeles"))
						.append("operationalRemediationCompletedModified",
								operationalRemediationCompleted);
				m_mongoMgr
						.update(new BasicDBObject("id", threadId),
								new BasicDBObject(
										"$push",
										new BasicDBObject(
												"recentData.operationalRemediationChangeLog",
												operationalRemediationCompletedGrid)),
								false, false, "thread");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Derives the step's completion dates and the CAP's revised target completion date. Each
	 * remediation grid's latest due date replaces the matching completion date, both on the thread
	 * and in availData. The latest of all interim CAP, validation-of-compliance and completion
	 * dates is then returned as MM-dd-yyyy. Example: remediation due dates D1 < D2 and an entered
	 * completion date D0 < D1 give a completion date of D2. An interim due date D3 > D2 then makes
	 * D3 the result. A parse failure returns null, and if it happens in the remediation grids the
	 * thread update is skipped too.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private String getBiggestDate(BasicDBObject availData,
			MongoDBManager m_mongoMgr, int threadId) {
		System.out
				.println("/---------Inside getBiggestDate-----------/");
		String bigestDate = "";
		Date date = new Date();
		SimpleDateFormat formatter1 = new SimpleDateFormat("MM-dd-yyyy");
		formatter1.format(date);
		SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy");
		formatter2.format(date);
		// A TreeSet keeps dates sorted and drops duplicates, so last() is the latest date.
		SortedSet<Date> dateSet = new TreeSet<Date>();
		try {
			// An empty string counts as no date, the same as a missing key.
			String beneficiaryOutreachCompleted = (availData
					.getString("beneficiaryOutreachCompleted") != null && !availData
					.getString("beneficiaryOutreachCompleted").equals("")) ? availData
					.getString("beneficiaryOutreachCompleted") : null;
			String operationalRemediationCompleted = (availData
					.getString("operationalRemediationCompleted") != null && !availData
					.getString("operationalRemediationCompleted").equals("")) ? availData
					.getString("operationalRemediationCompleted") : null;

			// Entered completion dates must be in MM-dd-yyyy form. Grid due dates below also
			// accept MM/dd/yyyy.
			@SuppressWarnings("deprecation")
			Date beneficiaryOutreachCompletedDate = (beneficiaryOutreachCompleted != null) ? (new SimpleDateFormat(
					"MM-dd-yyyy").parse(beneficiaryOutreachCompleted))
					: null;
			@SuppressWarnings("deprecation")
			Date operationalRemediationCompletedDate = (operationalRemediationCompleted != null) ? (new SimpleDateFormat(
					"MM-dd-yyyy").parse(operationalRemediationCompleted))
					: null;
			
			
			// Each remediation kind keeps its own set, so each completion date is derived only
			// from its own grid.
			SortedSet<Date> beneficiaryRemediationDataSet = new TreeSet<Date>();
			SortedSet<Date> systemicOperationalRemediationDataSet = new TreeSet<Date>();
			
			BasicDBList beneficiaryRemediationGrid = (BasicDBList) ((availData
					.get("beneficiaryRemediationGrid") != null) ? availData
					.get("beneficiaryRemediationGrid") : new BasicDBList());
			for (int i = 0; i < beneficiaryRemediationGrid.size(); i++) {
				String beneficiaryRemediation_DueDate = (((BasicDBObject) beneficiaryRemediationGrid
						.get(i)).getString("beneficiaryRemediation_DueDate") != null) ? ((BasicDBObject) beneficiaryRemediationGrid
						.get(i)).getString("beneficiaryRemediation_DueDate")
						: null;
				// The format is chosen by the first "/" at any index above 0. For example,
				// "04/30/2025" is parsed as MM/dd/yyyy and "04-30-2025" as MM-dd-yyyy.
				@SuppressWarnings("deprecation")
				Date beneficiaryRemediationDueDate = (beneficiaryRemediation_DueDate != null) ? ((beneficiaryRemediation_DueDate
						.indexOf("/") > 0) ? (new SimpleDateFormat("MM/dd/yyyy")
						.parse(beneficiaryRemediation_DueDate))
						: (new SimpleDateFormat("MM-dd-yyyy")
								.parse(beneficiaryRemediation_DueDate)))
						: null;
				if (beneficiaryRemediationDueDate != null) {
					beneficiaryRemediationDataSet.add(beneficiaryRemediationDueDate);
				}
			}
			// The entered completion date joins the grid dates, so a later entered date wins over
			// every due date.
			if(beneficiaryOutreachCompletedDate != null)
			{
				beneficiaryRemediationDataSet.add(beneficiaryOutreachCompletedDate);
			}
			
			
			BasicDBList systemicOperationalRemediationGrid = (BasicDBList) ((availData
					.get("systemicOperationalRemediationGrid") != null) ? availData
					.get("systemicOperationalRemediationGrid")
					: new BasicDBList());
			for (int i = 0; i < systemicOperationalRemediationGrid.size(); i++) {
				String systemicOperationalRemediation_DueDate = ((BasicDBObject) systemicOperationalRemediationGrid
						.get(i)).getString("systemicOperationalRemediation-DueDate") != null ? ((BasicDBObject) systemicOperationalRemediationGrid
						.get(i))
						.getString("systemicOperationalRemediation-DueDate")
						: null;
				@SuppressWarnings("deprecation")
				Date systemicOperationalRemediationDueDate = (systemicOperationalRemediation_DueDate != null) ? ((systemicOperationalRemediation_DueDate
						.indexOf("/") > 0) ? (new SimpleDateFormat("MM/dd/yyyy")
						.parse(systemicOperationalRemediation_DueDate))
						: (new SimpleDateFormat("MM-dd-yyyy")
								.parse(systemicOperationalRemediation_DueDate)))
						: null;
				if (systemicOperationalRemediationDueDate != null) {
					systemicOperationalRemediationDataSet.add(systemicOperationalRemediationDueDate);
				}
			}
			if(operationalRemediationCompletedDate != null)
			{
				systemicOperationalRemediationDataSet.add(operationalRemediationCompletedDate);
			}
			
			BasicDBObject updateQuery = new BasicDBObject();
			DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
			// The replacement happens only when the grid has rows. With no rows but an entered
			// date, the set holds one date, so this writes "" and drops that date from the result.
			if(beneficiaryRemediationDataSet.size() > 0)
			{
				String dateString = (beneficiaryRemediationGrid.size()>0) ? (dateFormat.format(beneficiaryRemediationDataSet.last())) : "";
				updateQuery.append("recentData.beneficiaryOutreachCompleted", dateString);
				availData.put("beneficiaryOutreachCompleted", dateString);
				beneficiaryOutreachCompletedDate = (beneficiaryRemediationGrid.size()>0) ? beneficiaryRemediationDataSet.last() : null;
				
			}
			if(systemicOperationalRemediationDataSet.size() > 0)
			{
				String dateString = (systemicOperationalRemediationGrid.size()>0) ? (dateFormat.format(systemicOperationalRemediationDataSet.last())) : "";
				updateQuery.append("recentData.operationalRemediationCompleted", dateString);
				availData.put("operationalRemediationCompleted", dateString);
				operationalRemediationCompletedDate = (systemicOperationalRemediationGrid.size()>0) ? systemicOperationalRemediationDataSet.last() : null;

			}
			// The update is sent only if at least one completion field was set. BasicDBObject
			// equality compares contents.
			if(!updateQuery.equals(new BasicDBObject()))
			{
				m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", updateQuery),false, false, "thread");
			}
			BasicDBList validationofComplianceGrid = (BasicDBList) ((availData
					.get("validationofComplianceGrid") != null) ? availData
					.get("validationofComplianceGrid") : new BasicDBList());
			BasicDBList interimCAPGrid = (BasicDBList) ((availData
					.get("interimCAPGrid") != null) ? availData
					.get("interimCAPGrid") : new BasicDBList());
			// Interim CAP and validation-of-compliance due dates only count toward the returned
			// date. They are never stored by this method.
			for (int i = 0; i < interimCAPGrid.size(); i++) {
				String interimCAPRecordDueDate = ((BasicDBObject) interimCAPGrid
						.get(i)).getString("interimCAP-dueDate") != null ? ((BasicDBObject) interimCAPGrid
						.get(i)).getString("interimCAP-dueDate") : null;
				@SuppressWarnings("deprecation")
				Date interimCAPRecordDueDt = (interimCAPRecordDueDate != null) ? ((interimCAPRecordDueDate
						.indexOf("/") > 0) ? (new SimpleDateFormat("MM/dd/yyyy")
						.parse(interimCAPRecordDueDate))
						: (new SimpleDateFormat("MM-dd-yyyy")
								.parse(interimCAPRecordDueDate)))
						: null;
				if (interimCAPRecordDueDt != null) {
					dateSet.add(interimCAPRecordDueDt);
				}
			}
			for (int i = 0; i < validationofComplianceGrid.size(); i++) {
				String validationofComplianceRecordDueDate = ((BasicDBObject) validationofComplianceGrid
						.get(i)).getString("validationofCompliance-DueDate") != null ? ((BasicDBObject) validationofComplianceGrid
						.get(i)).getString("validationofCompliance-DueDate")
						: null;
				@SuppressWarnings("deprecation")
				Date validationofComplianceRecordDueDt = (validationofComplianceRecordDueDate != null) ? ((validationofComplianceRecordDueDate
						.indexOf("/") > 0) ? (new SimpleDateFormat(
						"MM/dd/yyyy").parse(validationofComplianceRecordDueDate))
						: (new SimpleDateFormat("MM-dd-yyyy")
								.parse(validationofComplianceRecordDueDate)))
						: null;
				if (validationofComplianceRecordDueDt != null) {
					dateSet.add(validationofComplianceRecordDueDt);
				}
			}
			// These are the derived completion dates from above, or the entered ones when their
			// grid branch did not run.
			if (beneficiaryOutreachCompletedDate != null) {
				dateSet.add(beneficiaryOutreachCompletedDate);
			}
			if (operationalRemediationCompletedDate != null) {
				dateSet.add(operationalRemediationCompletedDate);
			}
				// With no dates from any source, the result stays "".
				if (dateSet.size() > 0) {
					bigestDate = formatter1.format(dateSet.last());
				}
		} catch (Exception e) {
			e.printStackTrace();
			bigestDate = null;
		}
		return bigestDate;
	}

	/**
	 * Formats the current time in the given pattern and zone. TimeZone.getTimeZone falls back to
	 * GMT for an ID it does not know, and the method returns "" on failure.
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
	 * Sends the alert engine a "SHARE WITH COMPLAINCE OFFICER" update. The notification helpers in
	 * this class share one pattern: build a payload with an appKey and event "update", wrap it as
	 * a one-element list, and hand its JSON text to a fresh ActionEvent under "src".
	 */
	private void sharedWithComplainceOfficerNotification(ActionEvent event2,
			BasicDBObject availData, BasicDBObject threadInfo,
			BasicDBObject parentRecent) {
		try {
			System.out
					.println("sharedWithComplainceOfficerNotification -------------");

			// getSession(false) does not create a session. Without a session or a userProfileInfo
			// attribute, the call throws and the catch drops the notification.
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData)
					.append("senderProfile", senderProfile.toString())
					.append("threadInfo", threadInfo)
					.append("parentRecent", parentRecent);
			data.put("appKey", "SHARE WITH COMPLAINCE OFFICER");
			data.put("event", "update");

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			System.out.println("Data-------------" + data.toString());
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs for bundle 8105 on a final submit. "CAP Completed" only updates the parent CAPStatus
	 * and its log. "CAP Closed" also resets the earlier steps' statuses, marks this step complete,
	 * and updates the audit and the issue.
	 */
	private void updateAsCapClosStatus(BasicDBObject parentInfo,
			BasicDBObject availData, MongoDBManager m_mongoMgr) {
		try {
			String currStatus = (availData.keySet().contains("subProcessStatus")) ? availData
					.getString("subProcessStatus") : "";
			if (currStatus.equals("CAP Completed")) {
				// parentId here is the CAP detail thread, the same id as the parent loaded in
				// execute. If it is missing, getInt throws and the catch skips all updates.
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Completed - Monitoring In Progress");

				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus",
						statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId),
						new BasicDBObject("$set", update1), false, false,
						"thread");
				//CAP status update log added : starts ----------------
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Completed - Monitoring In Progress", capDetailId, availData);
				//CAP status update log added : ends ----------------
			}
			if (currStatus.equals("CAP Closed")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("Closed");

				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus",
						statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId),
						new BasicDBObject("$set", update1), false, false,
						"thread");
				//CAP status update log added : starts ----------------
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "Closed", capDetailId, availData);
				//CAP status update log added : ends ----------------
				int IssueCorrId = 0;
				// Issue Correction is set back to "CAP Deliverables Submitted", and Compliance
				// Department Review gets its completed status and is made active again.
				IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject(
						"recentData.subProcessStatus",
						"CAP Deliverables Submitted");
				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId),
						new BasicDBObject("$set", update2), false, false,
						"thread");
				int compDeptRevId = 0;
				compDeptRevId = getStepId(parentInfo,
						"Compliance Department Review");
				BasicDBObject update31 = new BasicDBObject(
						"recentData.subProcessStatus",
						"CAP Approved and Implementation Completed").append(
						"active", true);
				m_mongoMgr.update(new BasicDBObject("id", compDeptRevId),
						new BasicDBObject("$set", update31), false, false,
						"thread");

				// The current bundleId field is 8105 here, so the 8105 entry in the parent's
				// childThreads is marked complete.
				makeStepComplete(m_mongoMgr);
					// setCAPClosedInAudit has no catch. Its failure jumps to the catch below, so
					// the issue update after it does not run.
					setCAPClosedInAudit(availData,m_mongoMgr);
				// Issue Status Update Block Starts :
					setCAPClosedInIssue(parentInfo, availData, m_mongoMgr);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the CAP came from an issue, closes that issue once no bundle 8100 CAP with the same
	 * capOrigin has a first CAPStatus other than "Closed". The current CAP was set to "Closed"
	 * just before, so it does not block the close.
	 */
	private void setCAPClosedInIssue(BasicDBObject parentInfo,
			BasicDBObject availData, MongoDBManager m_mongoMgr) {
		try
		{
			BasicDBObject parentRecientData = (BasicDBObject) ((parentInfo.get("recentData") != null) ? parentInfo.get("recentData") : new BasicDBObject());
			String capOrigin = (parentRecientData.getString("capOrigin") != null) ? parentRecientData.getString("capOrigin") : "";
			if(capOrigin.indexOf("ISSUE") > -1)
			{
				// The query matches on recentData.CAPStatus.0, so only the first status entry is
				// compared.
				BasicDBObject cond = new BasicDBObject("bundleId", 8100).append("recentData.CAPStatus.0", new BasicDBObject("$ne","Closed")).append("recentData.capOrigin", capOrigin);
				BasicDBList allCAPsFromSameIssue = m_mongoMgr.find(cond, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread");
				// Zero open CAPs means every CAP from this issue, this one included, is now
				// closed.
				if(allCAPsFromSameIssue.size() == 0)//all caps have been closed.updateIssueAsClosedhere
				{
					// The issue is written before the audit update, so setIssueClosedInAudit reads
					// the issue status as "Closed".
					m_mongoMgr.update(new BasicDBObject("bundleId",2042).append("recentData.issue_Id", capOrigin), new BasicDBObject("$set",new BasicDBObject("recentData.issueStatus","Closed")), false, false, "thread");
					setIssueClosedInAudit(capOrigin,m_mongoMgr);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the issue's status into its row of the origin audit's correctiveActionsMappingGrid.
	 * The audit is found by the issue's issueOrigin as audit_Id and its originBundleId as bundle.
	 */
	private void setIssueClosedInAudit(String capOrigin, MongoDBManager m_mongoMgr) {
		try
		{
			BasicDBObject issueInfo = m_mongoMgr.findOne(new BasicDBObject("bundleId",2042).append("recentData.issue_Id", capOrigin), new BasicDBObject(), "thread"); 
			BasicDBObject issueRecentData = (BasicDBObject) ((issueInfo.get("recentData") != null) ? issueInfo.get("recentData") : new BasicDBObject());
			String issueOrigin = (issueRecentData.keySet().contains("issueOrigin")) ? issueRecentData.getString("issueOrigin") : "";
			// originBundleId is parsed below. If it is missing or not a number, the parse throws
			// and the catch skips the audit update.
			String originBundleId = (issueRecentData.getString("originBundleId"));
			// An issue with no issueOrigin has no audit to update.
			if(!issueOrigin.equals(""))
			{
				BasicDBObject auditInfo = m_mongoMgr.findOne(new BasicDBObject("bundleId",Integer.parseInt(originBundleId)).append("recentData.audit_Id", issueOrigin), new BasicDBObject(), "thread");
				BasicDBObject recentData = (BasicDBObject) ((auditInfo.get("recentData") != null) ? auditInfo.get("recentData") : new BasicDBObject());
				BasicDBList correctiveActionsMappingGrid = (BasicDBList) recentData.get("correctiveActionsMappingGrid");
				for (int i = 0; i < correctiveActionsMappingGrid.size(); i++) {
					BasicDBObject issueMapObj = (BasicDBObject) correctiveActionsMappingGrid.get(i);
					// Rows are matched by the numeric issue thread id. Only the first match is
					// changed.
					if (issueMapObj.getInt("issueId") == issueInfo.getInt("id")) {
						issueMapObj.put("capStatus",issueRecentData.getString("issueStatus"));
						correctiveActionsMappingGrid.put(i, issueMapObj);
						break;
					}
				}
				BasicDBObject cond = new BasicDBObject("recentData.audit_Id", issueOrigin).append("bundleId", Integer.parseInt(originBundleId));
				// The whole grid is written back to the audit thread found by the same audit_Id
				// and bundle.
				m_mongoMgr.update(cond,new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionsMappingGrid",correctiveActionsMappingGrid)),false, false, "thread");
			
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Treats the CAP's capOrigin as an audit_Id and marks this CAP as "CAP Closed" in the
	 * correctiveActionsMappingGrid of that audit's "Field Work" and "CAP"/"CAPs" child steps. It
	 * reads the parentInfo field rather than a parameter and has no catch of its own.
	 */
	private void setCAPClosedInAudit(BasicDBObject availData,
			MongoDBManager m_mongoMgr) {
		System.out
				.println("----------Inside updateCAPOrigin due to cap cancelled-------------");
		BasicDBObject parentRecData = (BasicDBObject) parentInfo
				.get("recentData");
		String capOrigin = parentRecData.getString("capOrigin");
		// The lookup has no bundle filter, so any thread whose recentData.audit_Id equals
		// capOrigin can match.
		BasicDBObject origin = m_mongoMgr.findOne(new BasicDBObject(
				"recentData.audit_Id", capOrigin), "thread");
		// A result without an id counts as not found, and then nothing is updated.
		if (origin.keySet().contains("id")) {
			System.out.println("----------origin - " + origin.getInt("id")
					+ "-------------");
			BasicDBObject configData = (BasicDBObject) origin.get("configData");
			BasicDBList chldThreads = (BasicDBList) configData
					.get("childThreads");
			int fieldWorkStepId = 0;
			int capStepId = 0;
			if (chldThreads.size() > 0) {
				// There is no break, so if several children share a display name, the last one's
				// id is used.
				for (Object childThread : chldThreads) {
					BasicDBObject obj = (BasicDBObject) childThread;
					if (obj.getString("displayName").equals("Field Work")) {
						fieldWorkStepId = Integer.parseInt(obj.getString("id"));
					}
					if ((obj.getString("displayName").equals("CAP")) || (obj.getString("displayName").equals("CAPs"))) {
						capStepId = Integer.parseInt(obj.getString("id"));
					}
				}
			}
			if (fieldWorkStepId != 0) {
				BasicDBObject fieldWorkStep = m_mongoMgr.findOne(
						new BasicDBObject("id", fieldWorkStepId), "thread");
				if (fieldWorkStep.keySet().contains("id")) {
					System.out
							.println("---------Updating fieldwork step-------------");
					BasicDBList correctiveActionsMappingGrid = new BasicDBList();
					correctiveActionsMappingGrid = (BasicDBList) ((BasicDBObject) fieldWorkStep
							.get("recentData"))
							.get("correctiveActionsMappingGrid");
					for (Object obj : correctiveActionsMappingGrid) {
						BasicDBObject capMapObj = (BasicDBObject) obj;
						// Grid rows are matched by capId against the CAP's bramezoUID, not its
						// numeric id. Only the first matching row is changed, in place, before the
						// whole grid is written back.
						if (capMapObj.getString("capId").equals(
								parentRecData.getString("bramezoUID"))) {
							capMapObj.append("capStatus", "CAP Closed");
							break;
						}
					}
					m_mongoMgr
							.update(new BasicDBObject("id", fieldWorkStepId),
									new BasicDBObject("$set",
											new BasicDBObject(
													"recentData.correctiveActionsMappingGrid",
													correctiveActionsMappingGrid)),
									false, false, "thread");
				}
			}
			// The CAP step gets the same row update as the Field Work step.
			if (capStepId != 0) {
				BasicDBObject capStep = m_mongoMgr.findOne(new BasicDBObject(
						"id", capStepId), "thread");
				if (capStep.keySet().contains("id")) {
					System.out
							.println("---------Updating CAP step-------------");
					BasicDBList correctiveActionsMappingGrid = new BasicDBList();
					correctiveActionsMappingGrid = (BasicDBList) ((BasicDBObject) capStep
							.get("recentData"))
							.get("correctiveActionsMappingGrid");
					for (Object obj : correctiveActionsMappingGrid) {
						BasicDBObject capMapObj = (BasicDBObject) obj;
						if (capMapObj.getString("capId").equals(
								parentRecData.getString("bramezoUID"))) {
							capMapObj.append("capStatus", "CAP Closed");
							break;
						}
					}
					m_mongoMgr.update(new BasicDBObject("id", capStepId),
							new BasicDBObject("$set", new BasicDBObject(
									"recentData.correctiveActionsMappingGrid",
									correctiveActionsMappingGrid)), false,
							false, "thread");
				}
			}
		}
	}

	/**
	 * Runs for bundle 8104 replies. Each subProcessStatus maps to a parent CAPStatus plus a log
	 * entry, and some also move the Issue Correction or Closure step. The checks are separate ifs,
	 * but each tests a different exact value, so at most one runs per reply.
	 */
	private void updateAsCompDeptRevStatus(ActionEvent event,
			BasicDBObject parentInfo, BasicDBObject availData,
			BasicDBObject threadInfo, MongoDBManager m_mongoMgr) {
		try {
			String currStatus = (availData.keySet().contains("subProcessStatus")) ? availData
					.getString("subProcessStatus") : "";
			// The review has started: the parent shows "CAP Under Review by Compliance" and Issue
			// Correction is set to "CAP Deliverables Submitted".
			if (currStatus.equals("Compliance Review In Progress")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Under Review by Compliance");

				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus",
						statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId),
						new BasicDBObject("$set", update1), false, false,
						"thread");
				
				//CAP status update log added : starts ----------------
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Under Review by Compliance", capDetailId, availData);
				//CAP status update log added : ends ----------------
				
				int IssueCorrId = 0;
				IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject(
						"recentData.subProcessStatus",
						"CAP Deliverables Submitted");
				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId),
						new BasicDBObject("$set", update2), false, false,
						"thread");
			}
			// Approval sends Issue Correction back to "CAP In Progress", active, and stores the
			// department approver date as its capAcceptedDate, or "" if there is none.
			if (currStatus.equals("CAP Approved for Implementation")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Accepted Pending Deliverables");

				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus",
						statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId),
						new BasicDBObject("$set", update1), false, false,
						"thread");
				//CAP status update log added : starts ----------------
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Accepted Pending Deliverables", capDetailId, availData);
				//CAP status update log added : ends ----------------
				
				int IssueCorrId = 0;
				IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject(
						"recentData.subProcessStatus", "CAP In Progress")
						.append("active", true);
				update2.append("recentData.capAcceptedDate",(availData.getString("departmentApproverDate") != null) ? availData.getString("departmentApproverDate") : "");
				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId),
						new BasicDBObject("$set", update2), false, false,
						"thread");
				cdrReviewNotification(event, availData, parentInfo, threadInfo);
			}
			// A rejection returns the work to Issue Correction. The step and its bundle 6190 task
			// go back to in progress and pending, and both 8102 and 8104 lose their completion
			// flags.
			if (currStatus.equals("CAP Rejected")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Revisions Pending Owner");

				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus",
						statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId),
						new BasicDBObject("$set", update1), false, false,
						"thread");
				
				//CAP status update log added : starts ----------------
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Revisions Pending Owner", capDetailId, availData);
				//CAP status update log added : ends ----------------
				
				int IssueCorrId = 0;
				IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject(
						"recentData.subProcessStatus", "CAP In Progress")
						.append("active", true);
				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId),
						new BasicDBObject("$set", update2), false, false,
						"thread");
				
				
				//task -------------------------------
				BasicDBObject issueCorrTaskData=m_mongoMgr.findOne(new BasicDBObject("bundleId",6190).append("recentData.parentId",String.valueOf(IssueCorrId)).append("recentData.taskType.0","Issue Correction"), new BasicDBObject(), "thread");
				if (issueCorrTaskData.keySet().size() > 0) {
					int issueCorrTaskId=issueCorrTaskData.getInt("id");
					System.out.println("--------issueCorrTaskId"+issueCorrTaskId);
					m_mongoMgr.update(new BasicDBObject("id",issueCorrTaskId), new BasicDBObject("$set", new BasicDBObject("recentData.subProcessStatus","CAP In Progress").append("recentData.taskStatus","Pending").append("active", true)), false, false,"thread");
				}
				//task end ---------------------------------
				
				makeStepInComplete(m_mongoMgr, 8102);
				// Both calls edit the same in-memory childThreads list, so the second write still
				// carries the first call's change.
				makeStepInComplete(m_mongoMgr, 8104);
				cdrReviewNotification(event, availData, parentInfo, threadInfo);
			}
			if (currStatus.equals("Compliance Officer Review Pending")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Pending Compliance Officer");

				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus",
						statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId),
						new BasicDBObject("$set", update1), false, false,
						"thread");
				//CAP status update log added : starts ----------------
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Pending Compliance Officer", capDetailId, availData);
				//CAP status update log added : ends ----------------
			} 
			// Full approval acts only on a final submit. It activates the Closure step, marks 8104
			// complete, completes and deactivates the parent's Issue Correction tasks, and sets
			// "Compliance Dept Review Complete".
			if (currStatus.equals("CAP Approved and Implementation Completed")) {
				int capClosId = 0;
				capClosId = getStepId(parentInfo, "Closure");
				if(finalSubmit){
				BasicDBObject update2 = new BasicDBObject(
						"recentData.subProcessStatus", "CAP In Progress")
						.append("active", true);
				m_mongoMgr.update(new BasicDBObject("id", capClosId),
						new BasicDBObject("$set", update2), false, false,
						"thread");
				
				makeStepComplete(m_mongoMgr);
				
				System.out.println("task query --->>" + parentInfo.getInt("id"));
				// Here tasks are matched by recentData.parentThreadId against the numeric parent
				// id, unlike the step-id text match used for rejection.
				m_mongoMgr.update(new BasicDBObject("bundleId",6190).append("recentData.parentThreadId", parentInfo.getInt("id")).append("recentData.taskType.0","Issue Correction"),new BasicDBObject("$set",new BasicDBObject("recentData.taskStatus","Completed").append("active", false)), false, false,"thread");
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("Compliance Dept Review Complete");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus",statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId),new BasicDBObject("$set", update1), false, false,"thread");
				
				//CAP status update log added : starts ----------------
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "Compliance Dept Review Complete", capDetailId, availData);
				//CAP status update log added : ends ----------------
				cdrReviewNotification(event, availData, parentInfo, threadInfo);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs for bundle 8102 replies. "CAP Submitted" and "CAP Deliverables Submitted" both put the
	 * parent under compliance review and start the Compliance Department Review step. Only
	 * deliverables also mark 8102 complete. Other statuses change nothing here.
	 */
	private void updateAsIssueCorrStatus(ActionEvent event,
			BasicDBObject parentInfo, BasicDBObject availData,
			MongoDBManager m_mongoMgr, BasicDBObject threadInfo) {
		try {
			String currStatus = (availData.keySet().contains("subProcessStatus")) ? availData
					.getString("subProcessStatus") : "";
			System.out.println("currStatus----------------" + currStatus);
			if ((currStatus.equals("CAP Submitted"))) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Under Review by Compliance");

				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus",
						statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId),
						new BasicDBObject("$set", update1), false, false,
						"thread");
				
				//CAP status update log added : starts ----------------
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Under Review by Compliance", capDetailId, availData);
				//CAP status update log added : ends ----------------
				
				int compDeptRevId = 0;
				compDeptRevId = getStepId(parentInfo,
						"Compliance Department Review");
				// The review step also receives the submitted beneficiaryImpactIdentified and the
				// status that triggered it, saved as issueCorrectionStatus.
				BasicDBObject update2 = new BasicDBObject(
						"recentData.subProcessStatus", "Compliance Review In Progress")
						.append("active", true).append("recentData.beneficiaryImpactIdentified", availData.get("beneficiaryImpactIdentified")).append("recentData.issueCorrectionStatus", currStatus);
				m_mongoMgr.update(new BasicDBObject("id", compDeptRevId),
						new BasicDBObject("$set", update2), false, false,
						"thread");
			}
			if ((currStatus.equals("CAP Deliverables Submitted"))) {
				// The current bundleId field is 8102 here, so the 8102 entry in the parent's
				// childThreads is marked complete.
				makeStepComplete(m_mongoMgr);
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Under Review by Compliance");

				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus",
						statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId),
						new BasicDBObject("$set", update1), false, false,
						"thread");
				
				//CAP status update log added : starts ----------------
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "CAP Under Review by Compliance", capDetailId, availData);
				//CAP status update log added : ends ----------------
				
				int compDeptRevId = 0;
				compDeptRevId = getStepId(parentInfo,
						"Compliance Department Review");
				BasicDBObject update2 = new BasicDBObject(
						"recentData.subProcessStatus", "Compliance Review In Progress")
						.append("active", true).append("recentData.beneficiaryImpactIdentified", availData.get("beneficiaryImpactIdentified")).append("recentData.issueCorrectionStatus", currStatus);
				m_mongoMgr.update(new BasicDBObject("id", compDeptRevId),
						new BasicDBObject("$set", update2), false, false,
						"thread");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets isCompleted true on the first childThreads entry whose bundleId, stored as text,
	 * matches the bundleId field. It then writes the whole list to the parent. The list belongs to
	 * parentInfo, so later reads in the same event see the change.
	 */
	private void makeStepComplete(MongoDBManager m_mongoMgr) {
		System.out.println("inside make step complete -->>" + "bundle : "
				+ bundleId);
		BasicDBList childThreads = (BasicDBList) ((BasicDBObject) parentInfo
				.get("configData")).get("childThreads");
		Iterator<Object> itr = childThreads.iterator();
		while (itr.hasNext()) {
			BasicDBObject curChildObj = (BasicDBObject) itr.next();
			// A child with no bundleId or a non-numeric one makes parseInt throw. There is no
			// catch here, so the caller's catch ends that caller.
			if ((Integer.parseInt(curChildObj.getString("bundleId")) == bundleId)) {
				curChildObj.append("isCompleted", true);
				break;
			}
		}
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(
				"configData.childThreads", childThreads));
		m_mongoMgr.update(new BasicDBObject("id", parentInfo.getInt("id")),
				set, false, false, "thread");
	}

	/**
	 * Sets isCompleted false on the first childThreads entry with the given bundle, then writes
	 * the whole list back. The parameter hides the bundleId field. Repeated calls edit the same
	 * list, so after 8104 then 8105 both entries are false.
	 */
	private void makeStepInComplete(MongoDBManager m_mongoMgr, int bundleId) {
		System.out.println("inside make step incomplete -->>" + "bundle : "
				+ bundleId);
		BasicDBList childThreads = (BasicDBList) ((BasicDBObject) parentInfo
				.get("configData")).get("childThreads");
		Iterator<Object> itr = childThreads.iterator();
		while (itr.hasNext()) {
			BasicDBObject curChildObj = (BasicDBObject) itr.next();
			if ((Integer.parseInt(curChildObj.getString("bundleId")) == bundleId)) {
				curChildObj.append("isCompleted", false);
				break;
			}
		}
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(
				"configData.childThreads", childThreads));
		m_mongoMgr.update(new BasicDBObject("id", parentInfo.getInt("id")),
				set, false, false, "thread");
	}

	/**
	 * Sends an "ISSUE CORRECTION SUBMIT" alert. threadInfo is passed as text, while parentInfo
	 * stays a document.
	 */
	private void issueCorrSubmitNotification(ActionEvent event2,
			BasicDBObject availData, BasicDBObject parentInfo,
			BasicDBObject threadInfo) {
		try {
			System.out.println("issueCorrSubmitNotification -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData)
					.append("senderProfile", senderProfile.toString())
					.append("threadInfo", threadInfo.toString())
					.append("parentInfo", parentInfo);

			data.put("appKey", "ISSUE CORRECTION SUBMIT");
			data.put("event", "update");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			System.out.println("Data-------------" + data.toString());
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a "CDR REVIEW" alert carrying the submitted data, the sender's profile, the thread as
	 * text and the parent.
	 */
	private void cdrReviewNotification(ActionEvent event2,
			BasicDBObject availData, BasicDBObject parentInfo,
			BasicDBObject threadInfo) {
		try {
			System.out.println("----------- CDR Review Notification -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData)
					.append("senderProfile", senderProfile.toString())
					.append("threadInfo", threadInfo.toString())
					.append("parentInfo", parentInfo);

			data.put("appKey", "CDR REVIEW");
			data.put("event", "update");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			System.out.println("Data-------------" + data.toString());
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the id of the first child whose displayName matches the name, ignoring case, or 0
	 * when none does. For example, "closure" finds a child named "Closure". Ids are stored as text
	 * and parsed. A parse failure also gives 0.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		int id = 0;
		try {
			// A parent without configData falls back to an empty list object here.
			BasicDBObject parentConfigData = (BasicDBObject) ((parentInfo
					.keySet().contains("configData")) ? parentInfo
					.get("configData") : new BasicDBList());
			BasicDBList childThreads = (BasicDBList) ((parentConfigData
					.keySet().contains("childThreads")) ? parentConfigData
					.get("childThreads") : new BasicDBList());
			for (int j = 0; j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if ((childObj.getString("displayName"))
						.equalsIgnoreCase(StepName)) {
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
  * Adds a status entry to the CAP's capStatusTrackerGrid unless the last entry already has that
  * status. The grid list comes from the given parent recentData, so an add also changes that
  * in-memory copy. The grid is written back to threadId even when nothing was added.
  */
 public void addCapStatusChangeLog(MongoDBManager m_mongoMgr,BasicDBObject recentDataParent,String Status,int threadId,BasicDBObject recentData) {
		try{
			BasicDBList capStatusTrackerGrid=(BasicDBList) (recentDataParent.keySet().contains("capStatusTrackerGrid")?recentDataParent.get("capStatusTrackerGrid"):new BasicDBList());
			// Only the newest entry is compared. Going A → B → A therefore logs A again, while A →
			// A is skipped.
			BasicDBObject lastStatus=capStatusTrackerGrid.isEmpty()?null:(BasicDBObject) capStatusTrackerGrid.get(capStatusTrackerGrid.size()-1);
																																// The comparison ignores case.
																																if(lastStatus==null || !lastStatus.getString("capStatus").equalsIgnoreCase(Status)){
				// The date depends on the status: "CAP Accepted Pending Deliverables" uses
				// departmentApproverDate, "Closed" uses complianceApproverDate, and any other
				// status uses today's date as MM-dd-yyyy in America/Los_Angeles time.
				String formattedDate = "";																												if(Status.equalsIgnoreCase("CAP Accepted Pending Deliverables")){
					formattedDate = recentData.getString("departmentApproverDate");																			}
																																						else if(Status.equalsIgnoreCase("Closed"))																			{
					formattedDate = recentData.getString("complianceApproverDate");																			}else																													{																																		Date startTime = new Date();																																	TimeZone pstTimeZone = TimeZone.getTimeZone("America/Los_Angeles");																				SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");																					formatter.setTimeZone(pstTimeZone);																																		   formattedDate = formatter.format(startTime);																					   }
				BasicDBObject currentStatus=new BasicDBObject("capStatus", Status).append("statusChangeDate", formattedDate);
				capStatusTrackerGrid.add(currentStatus);
																																			}
																																						// The unconditional $set also rewrites an unchanged
																																						// grid.
																																						m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", new BasicDBObject("recentData.capStatusTrackerGrid", capStatusTrackerGrid) ), false, false, "thread");
		}catch(Exception e){																																					e.printStackTrace();                                                                																}
	}
	
	/**
	 * When a bundle 8102 thread is created, copies the parent's issue fields onto it under IC_
	 * names in one $set. Missing fields become "", and the external request grid becomes an empty
	 * list.
	 */
	@SuppressWarnings("unchecked")
	private void updateIssueDetailInIssueCorrection(
			MongoDBManager m_mongoMgr, int threadId, BasicDBObject parentInfo) {
		try {
			BasicDBObject issueDetails = new BasicDBObject();
			BasicDBObject recentData = (BasicDBObject) parentInfo
					.get("recentData");
			// A parent without lookUpIssueModule counts as "True", so the copy runs unless the
			// flag says otherwise.
			String lookUpIssueModule = (recentData
					.keySet().contains("lookUpIssueModule")) ? recentData
					.getString("lookUpIssueModule") : "True";
			
			if (lookUpIssueModule.equalsIgnoreCase("True")){
			
				issueDetails.put("recentData.IC_issueCreatedBy",
						recentData.keySet().contains("issueCreatedBy") ? recentData
								.get("issueCreatedBy") : "");
				issueDetails.put("recentData.IC_issueName",
						recentData.keySet().contains("issueName") ? recentData
								.get("issueName") : "");
				issueDetails.put("recentData.IC_issueDesc",
						recentData.keySet().contains("issueDesc") ? recentData
								.get("issueDesc") : "");
				issueDetails.put("recentData.IC_issueReporter",
						recentData.keySet().contains("issueReporter") ? recentData
								.get("issueReporter") : "");
				issueDetails
						.put("recentData.IC_issueReporter_DataSet",
								recentData.keySet().contains(
										"issueReporter_DataSet") ? recentData
										.get("issueReporter_DataSet") : "");
				issueDetails.put("recentData.IC_notificationArea",
						recentData.keySet().contains("notificationArea") ? recentData
								.get("notificationArea") : "");
				issueDetails.put("recentData.IC_implications",
						recentData.keySet().contains("implications") ? recentData
								.get("implications") : "");
				issueDetails.put("recentData.IC_otherImplications",
						recentData.keySet().contains("otherImplications") ? recentData
								.get("otherImplications") : "");
				issueDetails.put("recentData.IC_functionalArea",
						recentData.keySet().contains("functionalArea") ? recentData
								.get("functionalArea") : "");
				issueDetails.put("recentData.IC_functionalOwnerName",
						recentData.keySet().contains("functionalOwnerName") ? recentData
								.get("functionalOwnerName") : "");
				issueDetails.put("recentData.IC_functionalOwnerName_DataSet",
						recentData.keySet().contains("functionalOwnerName_DataSet") ? recentData
								.get("functionalOwnerName_DataSet") : "");
				// The executive owner fields come from issueCorrectionAssignedToUsers, not from a
				// field with the executive owner's name.
				issueDetails
						.put("recentData.IC_executiveOwnerNameandTitle",
								recentData
										.keySet()
										.contains(
												"issueCorrectionAssignedToUsers") ? recentData
										.get("issueCorrectionAssignedToUsers")
										: "");
				issueDetails
						.put("recentData.IC_executiveOwnerNameandTitle_DataSet",
								recentData
										.keySet()
										.contains(
												"issueCorrectionAssignedToUsers_DataSet") ? recentData
										.get("issueCorrectionAssignedToUsers_DataSet")
										: "");
				issueDetails.put("recentData.IC_regulatoryRequirement",
						recentData.keySet().contains("regulatoryRequirement") ? recentData
								.get("regulatoryRequirement") : "");
				issueDetails.put("recentData.IC_dateIssueStarted",
						recentData.keySet().contains("dateIssueStarted") ? recentData
								.get("dateIssueStarted") : "");
				issueDetails.put("recentData.IC_dateIssueIdentified",
						recentData.keySet().contains("dateIssueIdentified") ? recentData
								.get("dateIssueIdentified") : "");
				issueDetails.put("recentData.IC_issueIdentified",
						recentData.keySet().contains("issueIdentified") ? recentData
								.get("issueIdentified") : "");
				issueDetails.put("recentData.IC_listtheattachments",
						recentData.keySet().contains("listtheattachments") ? recentData
								.get("listtheattachments") : "");
				issueDetails.put("recentData.IC_offerAnyBackground",
						recentData.keySet().contains("offerAnyBackground") ? recentData
								.get("offerAnyBackground") : "");
				issueDetails
						.put("recentData.IC_fineOrMonetarySanc",
								recentData.keySet().contains(
										"fineOrMonetarySanc") ? recentData
										.get("fineOrMonetarySanc") : "");
				issueDetails
						.put("recentData.IC_externalAgencyName",
								recentData.keySet().contains(
										"externalAgencyName") ? recentData
										.get("externalAgencyName") : "");
				issueDetails.put("recentData.IC_finePaidDate",
						recentData.keySet().contains("finePaidDate") ? recentData
								.get("finePaidDate") : "");
				issueDetails.put("recentData.IC_offerExtrnalReqGrid",
						recentData.keySet().contains("offerExtrnalReqGrid") ? recentData
								.get("offerExtrnalReqGrid") : new BasicDBList());
				issueDetails.put("recentData.IC_extDraftDueDate",
						recentData.keySet().contains("extDraftDueDate") ? recentData
								.get("extDraftDueDate") : "");
				issueDetails
						.put("recentData.IC_issueInfoForCapSection",
								recentData.keySet().contains(
										"issueInfoForCapSection") ? recentData
										.get("issueInfoForCapSection") : "");
				issueDetails.put("recentData.capDtls_contracts",
						recentData.keySet().contains("capDtls_contracts") ? recentData
								.get("capDtls_contracts") : "");
				issueDetails.put("recentData.capDtls_planType",
						recentData.keySet().contains("capDtls_planType") ? recentData
								.get("capDtls_planType") : "");
				issueDetails.put("recentData.capDtls_stOrDept",
						recentData.keySet().contains("capDtls_stOrDept") ? recentData
								.get("capDtls_stOrDept") : "");
	
				
				// The delegated associate reuses the functional owner, and the department owner
				// reuses the Issue Correction assignees. The step gets these as its own fields as
				// well as the IC_ copies.
				issueDetails
				.put("recentData.delegatedAssociateName",
						recentData.keySet().contains("functionalOwnerName") ? recentData
								.get("functionalOwnerName"): "");
				issueDetails.put("recentData.delegatedAssociateName_DataSet",
						recentData.keySet().contains("functionalOwnerName_DataSet") ? recentData
								.get("functionalOwnerName_DataSet") : "");
				issueDetails
						.put("recentData.departmentOwnerName",
								recentData
										.keySet()
										.contains(
												"issueCorrectionAssignedToUsers") ? recentData
										.get("issueCorrectionAssignedToUsers")
										: "");
				issueDetails
						.put("recentData.departmentOwnerName_DataSet",
								recentData
										.keySet()
										.contains(
												"issueCorrectionAssignedToUsers_DataSet") ? recentData
										.get("issueCorrectionAssignedToUsers_DataSet")
										: "");
	
				m_mongoMgr.update(new BasicDBObject("id", threadId),
						new BasicDBObject("$set", issueDetails), false, false,
						"thread");
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the parent by the parentId in the given recentData, or by id 0 without one. It returns
	 * whatever findOne gives for that id.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr,
			BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = 0;
		parentId = recentData.keySet().contains("parentId") ? recentData
				.getInt("parentId") : 0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId),
				"thread");
		return parentInfo;
	}
	
	
	/**
	 * Called after a final 8105 closure. If every bundle 8100 CAP sharing the parent's issue_Id
	 * has a first CAPStatus of "Closed", it closes the bundle 2042 issue and stamps a close date
	 * on those CAPs. It also deactivates the CAPs, their child threads, and the ids listed in this
	 * parent's childThreads.
	 */
	@SuppressWarnings("unchecked")
	private void closeIssueStatus(BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr) {
		try
		{
			BasicDBObject parentRecentData =(BasicDBObject) parentInfo.get("recentData");
			// A missing lookUpIssueModule counts as "True", the same default used at creation.
			String lookUpIssueModule =  (parentRecentData.keySet().contains("lookUpIssueModule")) ? parentRecentData.getString("lookUpIssueModule") : "True";			
			if(lookUpIssueModule.equalsIgnoreCase("True")){
				BasicDBObject capConfigData =(BasicDBObject) parentInfo.get("configData");
				BasicDBList capChildThreadData=(BasicDBList) capConfigData.get("childThreads");
				BasicDBList childThreadIds = new BasicDBList();
			for(int i=0;i<capChildThreadData.size();i++)
			{
				BasicDBObject childThreadData=(BasicDBObject) capChildThreadData.get(i);
				// Child ids are stored as text and parsed. A non-numeric id throws, and the catch
				// skips all the closing.
				childThreadIds.add(Integer.parseInt(childThreadData.getString("id")));	
			}
			System.out.println("childThreadIds------------>>>>>"+childThreadIds);
			BasicDBList capIds = new BasicDBList();
			BasicDBObject recentData = (BasicDBObject) ((parentInfo.keySet().contains("recentData"))?parentInfo.get("recentData"):new BasicDBObject());
			String issue_Id = recentData.keySet().contains("issue_Id")? recentData.getString("issue_Id") :"";
			// Without an issue_Id, no CAP group exists and nothing is closed.
			if(!issue_Id.equals(""))
			{
				BasicDBObject cond = new BasicDBObject("recentData.issue_Id",issue_Id).append("bundleId",8100);		
				BasicDBObject proj = new BasicDBObject("recentData",1).append("id", 1);

				BasicDBList allCapsForIssue = m_mongoMgr.find(cond, proj, new BasicDBObject(), -1, -1, "thread", new BasicDBList());

				// If the query finds no CAPs, isClosed stays true and the issue is still closed.
				boolean isClosed = true;
				if(allCapsForIssue.size() > 0)
				{
					for(Object cap : allCapsForIssue)
					{
						BasicDBObject capObj  = (BasicDBObject) cap;
						int capId = capObj.getInt("id");
						BasicDBObject capRecentData = (BasicDBObject) ((capObj.keySet().contains("recentData")) ? capObj.get("recentData") : new BasicDBObject());
						BasicDBList CAPStatus = (BasicDBList) ((capRecentData.get("CAPStatus") != null) ? capRecentData.get("CAPStatus") : new BasicDBList());
						// A CAP with no CAPStatus gets an empty list, and get(0) throws. The catch
						// then skips every update.
						String currCapStatus = (String) CAPStatus.get(0);
						// For example, three CAPs with statuses "Closed", "Closed" and "Compliance
						// Dept Review Complete" leave isClosed false.
						if(!currCapStatus.equalsIgnoreCase("Closed"))
						{
							isClosed = false;
						}

						capIds.add(capId);
					}
				}

				if(isClosed)
				{
					if(!issue_Id.equals(""))
					{
						BasicDBObject condition =new BasicDBObject("recentData.issue_Id", issue_Id).append("bundleId",2042);
						BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.issueStatus", "Closed"));
						m_mongoMgr.update(condition,set, false,false, "thread");

						getISOString();
						// All CAPs found for the issue are deactivated and get the current time as
						// capCloseDate.
						m_mongoMgr.update(new BasicDBObject("id",new BasicDBObject("$in",capIds)),new BasicDBObject("$set",new BasicDBObject("recentData.capCloseDate",getISOString()).append("active", false)),false,true,"thread");
						System.out.println("capIds------------>>>>>"+capIds);
						System.out.println("childThreadIds------------>>>>>"+childThreadIds);
						// This reaches every thread whose recentData.parentId is one of those CAP
						// ids. 1319 covers the ids this parent lists in its childThreads.
						m_mongoMgr.update(new BasicDBObject("recentData.parentId", new BasicDBObject("$in",capIds)),new BasicDBObject("$set",new BasicDBObject("active", false)),false,true, "thread");
						m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in",childThreadIds)),new BasicDBObject("$set",new BasicDBObject("active", false)),false,true, "thread");

					}

				}
			}
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Formats the current time as year-month-day 'T' time with milliseconds and a literal 'Z'
	 * suffix. It returns "" on failure.
	 */
	public String getISOString(){
		String isoString = "";
		try {
			Date date = new Date(System.currentTimeMillis());		
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("ISO"));
			isoString = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isoString;
	}

	/**
	 * Sends an "IssueCorrectionCompletion" alert carrying the step data, the parent, the thread
	 * and the sender's profile.
	 */
	private void issueCorrectionCompletionNotification(ActionEvent event2, BasicDBObject parentInfo,BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("issueCorrectionCompletionNotification -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("parentInfo", parentInfo)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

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
	 * Sends a "ComplianceReviewCompletion" alert. Unlike the other alerts, it carries no step
	 * recentData.
	 */
	private void functionalReviewCompletionNotification(ActionEvent event2, BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("functionalReviewCompletionNotification -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject(
					"parentInfo", parentInfo)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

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
	 * Sends a "CapClosure" alert. execute calls it only for a final 8105 submit with one of the
	 * three closing statuses.
	 */
	private void capClosureCompletionNotification(ActionEvent event2, BasicDBObject parentInfo,BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("capClosureCompletion -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("parentInfo", parentInfo)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			data.put("appKey", "CapClosure");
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
	 * Adds a non-empty Issue Correction comment to the top of the comment grid, renumbers the
	 * rows, and stores the grid on both the parent and this step. It also clears both input
	 * fields. The recipient is the parent's first assignee, named through that user's bundle 7100
	 * profile thread. The sender is the session profile's name.
	 */
	@SuppressWarnings("unchecked")
	public void updateComment(ActionEvent event, BasicDBObject recentData,BasicDBObject parentInfo,int threadId,MongoDBManager m_mongoMgr,BasicDBObject threadInfo)
			throws Exception {

		String commentsOnIssueCorrection = recentData
				.keySet().contains("commentsOnIssueCorrection") ? recentData
				.getString("commentsOnIssueCorrection") : "";
		BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.keySet()
				.contains("recentData") ? parentInfo.get("recentData")
				: new BasicDBObject());
		BasicDBList assignedTo = (BasicDBList) (parentRecentData.keySet()
				.contains("assignedTo") ? parentRecentData.get("assignedTo")
				: new BasicDBList());
		// With no assignee, capAnalyst is "" and the profile lookup is for userID "".
		String capAnalyst = (String) (assignedTo.size() > 0 ? assignedTo.get(0)
				: "");

		// There is no catch in this method. Without a session or profile, the exception leaves
		// execute before any status handling.
		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject(session
				.getAttribute("userProfileInfo").toString());
		String from = senderProfile.getString("name");
		// CAP ANALYST CORRECTION Start-------
		int parentThreadId = parentInfo.getInt("id");
		BasicDBObject capAnalystThread = m_mongoMgr.findOne(new BasicDBObject(
				"bundleId", 7100).append("recentData.userID", capAnalyst),
				"thread");
		BasicDBObject capAnalystRecentData = (BasicDBObject) capAnalystThread
				.get("recentData");

		String capAnalystName = "";
		// An empty lookup result leaves the recipient name "". The null recentData is only read
		// inside this guard.
		if (!capAnalystThread.equals(new BasicDBObject())) {
			capAnalystName = capAnalystRecentData.getString("userFirstName")
					+ " " + capAnalystRecentData.getString("userLastName");
		}
		// ---------- CAP ANALYST CORRECTION END
		String notifyUsers = recentData
				.keySet().contains("notifyUsers") ? recentData
				.getString("notifyUsers") : "";
		if (!commentsOnIssueCorrection.equals("")) {
			BasicDBList issueCorrectnComntsGrid = (BasicDBList) (recentData
					.keySet().contains("issueCorrectnComntsGrid") ? recentData
					.get("issueCorrectnComntsGrid") : new BasicDBList());
			// Without a commentSentDate, the current time is used in Date.toString form, not
			// MM-dd-yyyy.
			String commentDate = recentData.keySet().contains(
					"commentSentDate") ? recentData
					.getString("commentSentDate") : new Date().toString();
			// The notify flag is the text "checked". Anything else records "No" and sends no
			// alert.
			String notifyStatus = notifyUsers.equals("checked") ? "Yes" : "No";
			BasicDBObject capDtlsCommentsGridObj = new BasicDBObject("id",
					issueCorrectnComntsGrid.size() + 1)
					.append("commentDate", commentDate)
					.append("comment", commentsOnIssueCorrection)
					.append("notificationStatus", notifyStatus)
					.append("to", capAnalystName).append("from", from);

			// Reverse, append, reverse puts the new comment first. For example, [A, B] becomes [B,
			// A], then [B, A, C], then [C, A, B]. makeOrder then numbers them C=1, A=2, B=3.
			Collections.reverse(issueCorrectnComntsGrid);
			issueCorrectnComntsGrid.add(capDtlsCommentsGridObj);
			Collections.reverse(issueCorrectnComntsGrid);

			BasicDBList orderedData = makeOrder(issueCorrectnComntsGrid);

			// The parent's capDtlsCommentsGrid is replaced by the same ordered list, so both
			// threads show the same comments.
			updateCapDetailsComment(parentThreadId, orderedData, m_mongoMgr);
			m_mongoMgr.update(new BasicDBObject("id",
					threadId), new BasicDBObject("$set",
					new BasicDBObject("recentData.issueCorrectnComntsGrid",
							orderedData).append(
							"recentData.commentsOnIssueCorrection", "")), false, false, "thread");

			if (notifyUsers.equals("checked")) {
				issueCorrectionCommentNotification(event, recentData, parentRecentData, commentsOnIssueCorrection, threadInfo);
			}

		}

	}
	
	/**
	 * Sets each row's id to its 1-based position and returns a new list holding the same row
	 * objects. The rows passed in are changed too.
	 */
	private BasicDBList makeOrder(BasicDBList data) {
		BasicDBList orderedData = new BasicDBList();
		try{
			for(int i=0;i<data.size();i++)
			{
				BasicDBObject obj=(BasicDBObject) data.get(i);
				obj.put("id",(i+1));
				orderedData.add(obj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return orderedData;
	}
	
	
	/**
	 * Replaces the parent's capDtlsCommentsGrid and clears its commentsOnCAPDtls input.
	 */
	private void updateCapDetailsComment(int parentThreadId, BasicDBList issueCorrectnComntsGrid, MongoDBManager m_mongoMgr) {
		try
		{
			m_mongoMgr.update(new BasicDBObject("id",
					parentThreadId), new BasicDBObject("$set",
					new BasicDBObject("recentData.capDtlsCommentsGrid",
							issueCorrectnComntsGrid).append(
							"recentData.commentsOnCAPDtls", "")), false, false, "thread");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends an "IssueCorrectionComment" alert with the comment text, the step and parent
	 * recentData, the thread and the sender's profile.
	 */
	private void issueCorrectionCommentNotification(ActionEvent event2,
			BasicDBObject recentData, BasicDBObject parentRecentData,
			String commentsOnIssueCorrection, BasicDBObject threadInfo) {

		try {
			System.out
			.println("issueCorrectionCommentNotification -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("parentRecentData", parentRecentData)
					.append("commentsOnIssueCorrection",
							commentsOnIssueCorrection)
							.append("threadInfo", threadInfo)
							.append("senderProfile", senderProfile.toString());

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
	 * Finds the Issue Correction child in the parent's childThreads and splits its comma-separated
	 * owner list. There is no catch here, so a matching child without an owner makes split throw
	 * out of execute.
	 */
	public void acceptRejectFunctionality(ActionEvent event, BasicDBObject recentData,BasicDBObject parentInfo,BasicDBObject threadInfo) throws Exception{
		System.out.println("acceptRejectFunctionality ---------------");
		BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet()
				.contains("configData") ? parentInfo.get("configData")
				: new BasicDBObject());		 
		BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet()
				.contains("childThreads") ? parentConfigData.get("childThreads")
						: new BasicDBList());
		String subProcessStatus = (String) (recentData.get("subProcessStatus") != null ? recentData
				.get("subProcessStatus") : "");
		String[] functionalHeads = null;
		int threadId = 0;
		for(Object childs : childThreads){
			BasicDBObject childObj = (BasicDBObject) childs;
			if((childObj.getString("displayName")).equalsIgnoreCase("Issue Correction")){
				functionalHeads=childObj.getString("owner").split(",");
				threadId = Integer.parseInt(childObj.getString("id"));
				break;
			}
		}
		// A status is needed, and "CAP Approved for Implementation" is excluded, before the
		// rejection check.
		if(subProcessStatus.length()>0 && !subProcessStatus.equalsIgnoreCase("CAP Approved for Implementation")){
			if(subProcessStatus.equalsIgnoreCase("CAP Rejected")){
			}
		}
	}

	/**
	 * Sends a "compDeptReviewRejection" alert that carries the functional heads array alongside
	 * the step data, parent, thread and sender.
	 */
	private void compDeptReviewRejection(ActionEvent event2,BasicDBObject recentData, String[] functionalHeads, BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("compDeptReviewRejection -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("functionalHeads", functionalHeads)
					.append("parentInfo", parentInfo)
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
	 * Sends a "compDeptReviewAcceptance" alert with the same payload shape as the rejection alert.
	 */
	@SuppressWarnings("unused")
	private void compDeptReviewAcceptance(ActionEvent event2,BasicDBObject recentData, String[] functionalHeads, BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("compDeptReviewAcceptance -------------");

			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("functionalHeads", functionalHeads)
					.append("parentInfo", parentInfo)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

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
	 * Reopens a thread by id: it sets subProcessStatus to "In Progress" and makes it active. It
	 * gets its own manager instance, so it needs no state set by execute.
	 */
	public void activeStep(int threadId){
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set",new BasicDBObject("recentData.subProcessStatus", "In Progress").append("active",true)),false, false, "thread");	
	}

}

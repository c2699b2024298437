/*
 * Keeps the child steps of a CAP parent thread (bundles 8102, 8104 and 8105) in step with each
 * other through the "thread" collection. execute reads the step data from the event payload
 * according to mode and loads the parent by the step's parentId into the parentInfo field. When an
 * 8102 step is created, it copies the parent's issue details onto that step. On a reply it
 * deactivates later sibling steps and records the step in progress; only on a final submit does it
 * then record comments, apply bundle-specific status transitions with a status change log on the
 * parent, and send alerts through AlertManager. The parentInfo and bundleId fields are set by
 * execute and read later by makeStepComplete, so execute must run before any of the helpers that
 * depend on them.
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

public class DRHCP_CapChildHandler implements IHandler {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Parent thread document loaded by execute through getParentInfo. makeStepComplete reads
	 * childThreads from this field rather than from a parameter. Nested lists changed in memory
	 * here carry over between the helper calls of a single execute.
	 */
	BasicDBObject parentInfo = new BasicDBObject();
	/**
	 * Bundle of the step being handled, taken from the payload in execute. It selects the status
	 * branch in execute and tells makeStepComplete which childThreads entry to mark as completed.
	 */
	int bundleId = 0;
	/**
	 * Read from the event on every call. When false, a reply only updates activity and
	 * stepInProgress and returns before any comment, status or alert work.
	 */
	boolean finalSubmit;

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		finalSubmit = event.getBoolean("finalSubmit");
		
		System.out.println("finalSubmit --->>> " + finalSubmit);
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		// Decrypts MongoConfig.properties from WEB-INF/classes under the application root and
		// loads it into props. Nothing in execute catches exceptions, so any failure while reading
		// or decrypting propagates out before any database work.
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
						+ "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		// The two modes carry the step differently. A newly created thread has its fields at the
		// top level (recentData, configData, id). A reply nests configData and ownerId under data,
		// and sends the updated fields as newRecentData with the id as threadId. In either mode a
		// missing configData falls back to an empty object.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) ((data.keySet().contains("configData")) ? data.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");

			BasicDBObject dataAvail = (BasicDBObject) ((data.keySet().contains("data")) ? data.get("data")
					: new BasicDBObject());
			confData = (BasicDBObject) ((dataAvail.keySet().contains("configData")) ? dataAvail.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}
		System.out.println("Available data is ------------------------------" + data.toString());
		System.out.println("mode------->>>>" + mode);
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		// Every later step depends on this lookup: it finds the parent by the step's parentId, or
		// by id 0 when the step has none.
		parentInfo = getParentInfo(m_mongoMgr, availData);
		
		if(mode == IHandler.ON_THREAD_CREATED) {
			// Only bundle 8102 does anything on creation: the parent's issue fields are copied
			// onto the new step. Other bundles return without writing.
			if (bundleId == 8102) {
				updateIssueDetailInIssueCorrection(m_mongoMgr, threadId, parentInfo);
			}
		}
		else if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
			
			// Inactivate the later child steps and record this step as in progress on the parent
			int parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;
			// Shared $set that turns active off; it is applied to every sibling step matched by
			// childCondition below.
			BasicDBObject inactivateChild = new BasicDBObject("$set", new BasicDBObject("active", false));
			BasicDBObject childCondition = new BasicDBObject();
			
			// A reply deactivates the steps that follow it under the same parent. A reply on 8102
			// turns off 8104 and 8105 steps, and a reply on 8104 turns off 8105 steps. A reply on
			// 8105 deactivates none, because neither branch matches.
			if (bundleId == 8102) {
				BasicDBList childBundles = new BasicDBList();
				childBundles.add(8104);
				childBundles.add(8105);
				childCondition = childCondition.append("bundleId", new BasicDBObject("$in", childBundles)).append("recentData.parentId", parentId);
				m_mongoMgr.update(childCondition, inactivateChild, false, true, "thread");
			}
			else if (bundleId == 8104) {
				childCondition = childCondition.append("bundleId", 8105).append("recentData.parentId", parentId);
				m_mongoMgr.update(childCondition, inactivateChild, false, true, "thread");
			}
			
			// Runs on every reply, final or not, so the parent always shows the bundle last
			// replied on; for example, a reply on an 8104 step sets stepInProgress to 8104.
			m_mongoMgr.update(new BasicDBObject("id", parentId),
					new BasicDBObject("$set", new BasicDBObject("recentData.stepInProgress", bundleId)), false, true,
					"thread");
			
			if (!finalSubmit)
				return;
			
			// Order matters here. Comments and the accept/reject lookup run first, and the bundle
			// branch below then writes status transitions. updateFromIssueCorrToTask runs last, so
			// the task copy it reads from the database already includes what the branch wrote.
			// updateComment and acceptRejectFunctionality have no catch, so a failure in either
			// stops everything after it.
			updateComment(event, availData, parentInfo, threadId, m_mongoMgr, data);
			acceptRejectFunctionality(event, availData, parentInfo, data);
			// Built from the step, config and parent data; the instance is not kept, so only what
			// its constructor does has any effect here.
			new BoxChildProcess(event, availData, confData, threadId, mode, ownerId, bundleId, parentInfo, data);
			// A missing subProcessStatus becomes "", which matches none of the status comparisons.
			String subProcessStatus = availData.keySet().contains("subProcessStatus")
					? availData.getString("subProcessStatus") : "";
			// For bundle 8102, status transitions run first, then the parent's CAP detail fields
			// are updated, then the Closure step receives the parent's isGeneratedFromAudit value.
			if (bundleId == 8102) {
				System.out.println("---------Inside 8102 update-----------");
				updateAsIssueCorrStatus(event, parentInfo, availData, m_mongoMgr, data);
				updateInCapDetail(threadId, parentInfo, availData, m_mongoMgr, data);
				updateCapCloserStep(parentInfo, m_mongoMgr);
			}

			else if (bundleId == 8104) {
				updateAsCompDeptRevStatus(event, parentInfo, availData, data, m_mongoMgr);
			}
			
			else if (bundleId == 8105) {
				System.out.println("----------------------8105---------------------------" + subProcessStatus);
				updateAsCapClosStatus(parentInfo, availData, m_mongoMgr);
				// The closure alert is sent only for CAP Closed, compared ignoring case, whereas
				// updateAsCapClosStatus matches its statuses exactly.
				if(subProcessStatus.equalsIgnoreCase("CAP Closed"))
					capClosureCompletionNotification(event, parentInfo, availData, data);
			}
			// Runs on every final submit regardless of bundle, after the bundle-specific writes.
			updateFromIssueCorrToTask(threadId, parentInfo, m_mongoMgr);
		}
		
	}
	
	/**
	 * Copies the parent's isGeneratedFromAudit value onto the step listed as Closure in the
	 * parent's childThreads. If no child has that name, getStepId returns 0 and the filter is id
	 * 0. A value absent on the parent is written as null.
	 */
	private void updateCapCloserStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		int closureStepId = getStepId(parentInfo, "Closure");
		BasicDBObject recentDataParent = (BasicDBObject)parentInfo.get("recentData");
		String isGeneratedFromAudit = recentDataParent.getString("isGeneratedFromAudit");
		
		m_mongoMgr.update(new BasicDBObject("id", closureStepId),
				new BasicDBObject("$set", new BasicDBObject("recentData.isGeneratedFromAudit", isGeneratedFromAudit)), false, false, "thread");
	}
	
	/**
	 * When the parent has taskEnabledCapWorkflow set to True, copies the Issue Correction step's
	 * current recentData into its task (bundle 6190). The step's values overwrite same-named task
	 * keys, while task-only keys stay.
	 */
	private void updateFromIssueCorrToTask(int threadId, BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try {
			System.out.println("----------Inside updateFromIssueCorrToTask-----------------");
			
			BasicDBObject parentRecentData = (BasicDBObject) parentInfo.get("recentData");
			System.out.println("---------parentRecentData---------"+parentRecentData.toString());
			// A missing flag becomes "", so no sync happens unless the parent explicitly holds
			// True, in any case.
			String taskEnabledCapWorkflow = parentRecentData.getString("taskEnabledCapWorkflow")!=null?parentRecentData.getString("taskEnabledCapWorkflow"):"";
			System.out.println("---------------taskEnabledCapWorkflow"+taskEnabledCapWorkflow);
			if(taskEnabledCapWorkflow.equalsIgnoreCase("True")) {
				
				int IssueCorrId = getStepId(parentInfo, "Issue Correction");
				System.out.println("IssueCorrId--------------------"+IssueCorrId+"");
				BasicDBObject issueCorrData = m_mongoMgr.findOne(new BasicDBObject("id", IssueCorrId), new BasicDBObject(), "thread"); // Get Issue Correction Thread
				System.out.println("issueCorrData -------------------------"+issueCorrData.toString());
				BasicDBObject issueCorrRecentData = (BasicDBObject) issueCorrData.get("recentData"); // Get recent Data
				// Removed so that putAll below leaves the task's own parentId and bramezoUID in
				// place.
				issueCorrRecentData.removeField("parentId"); // remove parentId key
				issueCorrRecentData.removeField("bramezoUID"); // remove bramezoUID key
			
				// The task is matched by bundle 6190, a parentId equal to the step id as a number,
				// and Issue Correction as the first taskType entry.
				BasicDBObject issueCorrTaskData = m_mongoMgr.findOne(new BasicDBObject("bundleId", 6190).append("recentData.parentId", IssueCorrId).append("recentData.taskType.0", "Issue Correction"), new BasicDBObject(), "thread"); // Get Issue Correction Task Box
				BasicDBObject issueCorrTaskRecentData = (BasicDBObject) issueCorrTaskData.get("recentData"); // Get Issue Correction Task box recentData
				
				// map of issue Correction thread data
				issueCorrTaskRecentData.putAll(issueCorrRecentData.toMap());
				
				int issueCorrTaskId = issueCorrTaskData.getInt("id");
				System.out.println("--------issueCorrTaskId"+issueCorrTaskId);
				System.out.println("-------------issueCorrTaskRecentData"+issueCorrTaskRecentData);
				// The task's whole recentData is replaced with the merged map. Keys present only
				// on the task survive because putAll merged onto the task's existing map; keys
				// present in both now hold the step's values.
				m_mongoMgr.update(new BasicDBObject("id",issueCorrTaskId),  new BasicDBObject("$set",new BasicDBObject("recentData", issueCorrTaskRecentData)),false, false, "thread");
			}
		}catch(Exception e) {
			// Any failure, such as a step or task that isn't found, is printed and swallowed, so
			// execute still returns normally.
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the submitted CAP extension fields, completion dates and revised target date to the
	 * parent. It also appends a change-log row on the step for each completion date that differs
	 * from the pre-submit value.
	 */
	private void updateInCapDetail(int threadId, BasicDBObject parentInfo, BasicDBObject availData,
			MongoDBManager m_mongoMgr, BasicDBObject data) {
		System.out.println("---------Inside updateInCapDetail-----------");
		try {
			int parentId = parentInfo.getInt("id");
			// These values are read before getBiggestDate runs. getBiggestDate may rewrite both
			// completion dates in availData, but the parent update and the change-log comparisons
			// below use the values as read here. A missing value becomes "".
			String beneficiaryOutreachCompleted = availData.getString("beneficiaryOutreachCompleted") != null
					? availData.getString("beneficiaryOutreachCompleted")
					: "";
			BasicDBList IC_capExtensionTable = availData.get("IC_capExtensionTable") != null
					? (BasicDBList) availData.get("IC_capExtensionTable")
					: new BasicDBList();
			String IC_capSubmisionDtExt = availData.getString("IC_capSubmisionDtExt") != null
					? availData.getString("IC_capSubmisionDtExt")
					: "";
			String IC_capComplDtExt = availData.getString("IC_capComplDtExt") != null
					? availData.getString("IC_capComplDtExt")
					: "";
			String operationalRemediationCompleted = availData.getString("operationalRemediationCompleted") != null
					? availData.getString("operationalRemediationCompleted")
					: "";
			
			String operationalRemediationCompletedISODate = availData.getString("operationalRemediationCompletedISODate") != null
					? availData.getString("operationalRemediationCompletedISODate")
					: "";
			
			// A null result means a date failed to parse, and revisedTargetCompletion is then left
			// unchanged. When there are no dates at all, the result is "" and is written as is.
			String biggestDate = getBiggestDate(availData, m_mongoMgr, threadId);
			BasicDBObject update = new BasicDBObject();
			if (biggestDate != null) {
				update.append("recentData.revisedTargetCompletion", biggestDate);
			}
			update.append("recentData.capExtensionTable", IC_capExtensionTable);
			// Extension counts arrive as strings: "" is stored as 0 and "3" as 3. A non-numeric
			// value throws here, before the update. In that case nothing is written to the parent
			// and both change logs are skipped.
			update.append("recentData.capSubmisionDtExt",
					IC_capSubmisionDtExt.equals("") ? 0 : Integer.parseInt(IC_capSubmisionDtExt));
			update.append("recentData.capComplDtExt",
					IC_capComplDtExt.equals("") ? 0 : Integer.parseInt(IC_capComplDtExt));
			update.append("recentData.operationalRemediationCompleted", operationalRemediationCompleted);
			update.append("recentData.operationalRemediationCompletedISODate", operationalRemediationCompletedISODate);

			m_mongoMgr.update(new BasicDBObject("id", parentId), new BasicDBObject("$set", update), false, false,
					"thread");

			// The reply payload's data.recentData holds the step as it was before this submit, so
			// comparing it with availData shows whether a completion date changed.
			BasicDBObject oldData = (BasicDBObject) data.get("data");
			BasicDBObject oldRecentData = (BasicDBObject) oldData.get("recentData");

			String oldBeneficiaryOutreachCompleted = oldRecentData.getString("beneficiaryOutreachCompleted") != null
					? oldRecentData.getString("beneficiaryOutreachCompleted")
					: "";

			// A difference, ignoring case, pushes one row with today's Pacific date and the new
			// value onto the step's own log. Clearing a date also counts: a previous value changed
			// to "" logs an empty value.
			if (!oldBeneficiaryOutreachCompleted.equalsIgnoreCase(beneficiaryOutreachCompleted)) {
				BasicDBObject beneficiaryOutreachCompletedGrid = new BasicDBObject("dateOfModified",
						getDateString("MM-dd-yyyy", "America/Los_Angeles"))
								.append("beneficiaryOutreachCompletedModified", beneficiaryOutreachCompleted);

				m_mongoMgr.update(new BasicDBObject("id", threadId),
						new BasicDBObject("$push", new BasicDBObject("recentData.beneficiaryOutreachChangeLog",
								beneficiaryOutreachCompletedGrid)),
						false, false, "thread");
			}

			String oldOperationalRemediationCompleted = oldRecentData.getString("operationalRemediationCompleted") != null
					? oldRecentData.getString("operationalRemediationCompleted")
					: "";

			// Same rule as above for the operational remediation completion date, logged to a
			// separate list on the step.
			if (!oldOperationalRemediationCompleted.equalsIgnoreCase(operationalRemediationCompleted)) {
				BasicDBObject operationalRemediationCompletedGrid = new BasicDBObject("dateOfModified",
						getDateString("MM-dd-yyyy", "America/Los_Angeles")).append(
								"operationalRemediationCompletedModified", operationalRemediationCompleted);

				m_mongoMgr.update(new BasicDBObject("id", threadId),
						new BasicDBObject("$push", new BasicDBObject("recentData.operationalRemediationChangeLog",
								operationalRemediationCompletedGrid)),
						false, false, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the latest date, formatted MM-dd-yyyy, across the interimCAP and
	 * validationofCompliance due dates and the two completion dates. It returns "" when there are
	 * no dates, and null when any date fails to parse.
	 */
	private String getBiggestDate(BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		System.out.println("/---------Inside getBiggestDate-----------/");
		String bigestDate = "";
		Date date = new Date();
		SimpleDateFormat formatter1 = new SimpleDateFormat("MM-dd-yyyy");
		formatter1.format(date);
		SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy");
		formatter2.format(date);
		// Collects the candidates for the overall latest date. The TreeSet keeps them sorted and
		// drops duplicates, so last() is the maximum.
		SortedSet<Date> dateSet = new TreeSet<Date>();
		try {
			String beneficiaryOutreachCompleted = availData.getString("beneficiaryOutreachCompleted") != null
					&& !availData.getString("beneficiaryOutreachCompleted").equals("")
							? availData.getString("beneficiaryOutreachCompleted")
							: null;
			String operationalRemediationCompleted = availData.getString("operationalRemediationCompleted") != null
					&& !availData.getString("operationalRemediationCompleted").equals("")
							? availData.getString("operationalRemediationCompleted")
							: null;
			// Completion dates must be dash-separated MM-dd-yyyy, whereas the grid due dates below
			// accept either separator. A slash-separated completion date throws, and the method
			// then returns null.
			Date beneficiaryOutreachCompletedDate = beneficiaryOutreachCompleted != null
					? new SimpleDateFormat("MM-dd-yyyy").parse(beneficiaryOutreachCompleted)
					: null;
			Date operationalRemediationCompletedDate = operationalRemediationCompleted != null
					? new SimpleDateFormat("MM-dd-yyyy").parse(operationalRemediationCompleted)
					: null;
			SortedSet<Date> beneficiaryRemediationDataSet = new TreeSet<Date>();
			SortedSet<Date> systemicOperationalRemediationDataSet = new TreeSet<Date>();

			BasicDBList beneficiaryRemediationGrid = availData.get("beneficiaryRemediationGrid") != null
					? (BasicDBList) availData.get("beneficiaryRemediationGrid")
					: new BasicDBList();
			for (int i = 0; i < beneficiaryRemediationGrid.size(); i++) {
				String beneficiaryRemediation_DueDate = ((BasicDBObject) beneficiaryRemediationGrid.get(i))
						.getString("beneficiaryRemediation_DueDate") != null
								? ((BasicDBObject) beneficiaryRemediationGrid.get(i))
										.getString("beneficiaryRemediation_DueDate")
								: null;
				// The pattern is chosen by a slash after the first character: a slash-separated
				// value parses with MM/dd/yyyy and anything else with MM-dd-yyyy. Rows without a
				// due date are skipped, and one unparseable due date aborts the whole method.
				Date beneficiaryRemediationDueDate = beneficiaryRemediation_DueDate != null
						? (beneficiaryRemediation_DueDate.indexOf("/") > 0
								? new SimpleDateFormat("MM/dd/yyyy").parse(beneficiaryRemediation_DueDate)
								: new SimpleDateFormat("MM-dd-yyyy").parse(beneficiaryRemediation_DueDate))
						: null;
				if (beneficiaryRemediationDueDate != null) {
					beneficiaryRemediationDataSet.add(beneficiaryRemediationDueDate);
				}
			}
			// The submitted completion date joins its grid's due dates, so the maximum below
			// covers both.
			if (beneficiaryOutreachCompletedDate != null) {
				beneficiaryRemediationDataSet.add(beneficiaryOutreachCompletedDate);
			}

			BasicDBList systemicOperationalRemediationGrid = availData.get("systemicOperationalRemediationGrid") != null
					? (BasicDBList) availData.get("systemicOperationalRemediationGrid")
					: new BasicDBList();
			for (int i = 0; i < systemicOperationalRemediationGrid.size(); i++) {
				String systemicOperationalRemediation_DueDate = ((BasicDBObject) systemicOperationalRemediationGrid.get(i))
						.getString("systemicOperationalRemediation-DueDate") != null
								? ((BasicDBObject) systemicOperationalRemediationGrid.get(i))
										.getString("systemicOperationalRemediation-DueDate")
								: null;
				Date systemicOperationalRemediationDueDate = systemicOperationalRemediation_DueDate != null
						? (systemicOperationalRemediation_DueDate.indexOf("/") > 0
								? new SimpleDateFormat("MM/dd/yyyy").parse(systemicOperationalRemediation_DueDate)
								: new SimpleDateFormat("MM-dd-yyyy").parse(systemicOperationalRemediation_DueDate))
						: null;
				if (systemicOperationalRemediationDueDate != null) {
					systemicOperationalRemediationDataSet.add(systemicOperationalRemediationDueDate);
				}
			}
			if (operationalRemediationCompletedDate != null) {
				systemicOperationalRemediationDataSet.add(operationalRemediationCompletedDate);
			}

			BasicDBObject updateQuery = new BasicDBObject();
			DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");

			// When the beneficiary grid has rows, the completion date becomes the latest of its
			// due dates and the submitted date: due dates in months 2 and 5 with a completion date
			// in month 4 give the month-5 date. When the grid is empty but a date was submitted,
			// the date is cleared to "" and stops counting toward the overall latest date. The new
			// value goes to both the update and availData.
			if (beneficiaryRemediationDataSet.size() > 0) {
				String dateString = beneficiaryRemediationGrid.size() > 0
						? dateFormat.format(beneficiaryRemediationDataSet.last())
						: "";
				updateQuery.append("recentData.beneficiaryOutreachCompleted", dateString);
				availData.put("beneficiaryOutreachCompleted", dateString);
				beneficiaryOutreachCompletedDate = beneficiaryRemediationGrid.size() > 0
						? beneficiaryRemediationDataSet.last()
						: null;
			}
			// Same rule for the systemic operational grid and operationalRemediationCompleted.
			if (systemicOperationalRemediationDataSet.size() > 0) {
				String dateString = systemicOperationalRemediationGrid.size() > 0
						? dateFormat.format(systemicOperationalRemediationDataSet.last())
						: "";
				updateQuery.append("recentData.operationalRemediationCompleted", dateString);
				availData.put("operationalRemediationCompleted", dateString);
				operationalRemediationCompletedDate = systemicOperationalRemediationGrid.size() > 0
						? systemicOperationalRemediationDataSet.last()
						: null;
			}
			// Writes to the step only when at least one of the two sets above was non-empty; an
			// unchanged empty updateQuery means both were empty.
			if (!updateQuery.equals(new BasicDBObject())) {
				m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", updateQuery), false,
						false, "thread");
			}

			// Interim CAP and validation due dates only feed the overall result; unlike the
			// completion dates, they are never written back.
			BasicDBList validationofComplianceGrid = availData.get("validationofComplianceGrid") != null
					? (BasicDBList) availData.get("validationofComplianceGrid")
					: new BasicDBList();
			BasicDBList interimCAPGrid = availData.get("interimCAPGrid") != null
					? (BasicDBList) availData.get("interimCAPGrid")
					: new BasicDBList();

			for (int i = 0; i < interimCAPGrid.size(); i++) {
				String interimCAPRecordDueDate = ((BasicDBObject) interimCAPGrid.get(i)).getString("interimCAP-dueDate") != null
						? ((BasicDBObject) interimCAPGrid.get(i)).getString("interimCAP-dueDate")
						: null;
				Date interimCAPRecordDueDt = interimCAPRecordDueDate != null
						? (interimCAPRecordDueDate.indexOf("/") > 0
								? new SimpleDateFormat("MM/dd/yyyy").parse(interimCAPRecordDueDate)
								: new SimpleDateFormat("MM-dd-yyyy").parse(interimCAPRecordDueDate))
						: null;
				if (interimCAPRecordDueDt != null) {
					dateSet.add(interimCAPRecordDueDt);
				}
			}
			for (int i = 0; i < validationofComplianceGrid.size(); i++) {
				String validationofComplianceRecordDueDate = ((BasicDBObject) validationofComplianceGrid.get(i))
						.getString("validationofCompliance-DueDate") != null
								? ((BasicDBObject) validationofComplianceGrid.get(i))
										.getString("validationofCompliance-DueDate")
								: null;
				Date validationofComplianceRecordDueDt = validationofComplianceRecordDueDate != null
						? (validationofComplianceRecordDueDate.indexOf("/") > 0
								? new SimpleDateFormat("MM/dd/yyyy").parse(validationofComplianceRecordDueDate)
								: new SimpleDateFormat("MM-dd-yyyy").parse(validationofComplianceRecordDueDate))
						: null;
				if (validationofComplianceRecordDueDt != null) {
					dateSet.add(validationofComplianceRecordDueDt);
				}
			}
			// The normalised completion dates join the due dates; a date cleared above is null and
			// adds nothing.
			if (beneficiaryOutreachCompletedDate != null) {
				dateSet.add(beneficiaryOutreachCompletedDate);
			}
			if (operationalRemediationCompletedDate != null) {
				dateSet.add(operationalRemediationCompletedDate);
			}
			// With no candidates, bigestDate keeps its initial "", which the caller writes as the
			// revised target date.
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
	 * Formats the current moment in the given zone; for example, MM-dd-yyyy in America/Los_Angeles
	 * gives the Pacific calendar date whatever zone the server runs in. An unknown zone id makes
	 * TimeZone use GMT, and an invalid pattern throws inside the try, so "" is returned.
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
	 * Sends a SHARE WITH COMPLAINCE OFFICER alert. The payload carries the step data, the thread
	 * payload, the parent recentData and the sender profile taken from the session attribute
	 * userProfileInfo. It is wrapped as a one-element list and serialised into the src parameter
	 * of a new ActionEvent for AlertManager. Any failure, including a missing session or profile,
	 * is printed and no alert is sent.
	 */
	private void sharedWithComplainceOfficerNotification(ActionEvent requestEvent, BasicDBObject availData,
			BasicDBObject threadInfo, BasicDBObject parentRecent) {
		try {
			System.out.println("sharedWithComplainceOfficerNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString())
					.append("threadInfo", threadInfo).append("parentRecent", parentRecent);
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
	 * Handles the closure step's statuses, compared exactly. CAP Completed only moves the parent
	 * to monitoring. CAP Closed closes the parent, resets the Issue Correction and review steps to
	 * their final statuses and marks this bundle complete on the parent.
	 */
	private void updateAsCapClosStatus(BasicDBObject parentInfo, BasicDBObject availData, MongoDBManager m_mongoMgr) {
		try {

			String currStatus = availData.keySet().contains("subProcessStatus")
					? availData.getString("subProcessStatus")
					: "";
			if (currStatus.equals("CAP Completed")) {
				// The step's parentId is the parent thread's id, the same thread as parentInfo.
				// CAPStatus is always stored as a one-element list, which closeIssueStatus reads
				// at index 0.
				int capDetailId = availData.getInt("parentId");

				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Completed - Monitoring In Progress");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false,
						"thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"),
						"CAP Completed - Monitoring In Progress", capDetailId, availData);
			}
			if (currStatus.equals("CAP Closed")) {
				int capDetailId = availData.getInt("parentId");

				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("Closed");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false,
						"thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"), "Closed", capDetailId,
						availData);

				// Issue Correction sub-process status to CAP Deliverables Submitted
				int IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "CAP Deliverables Submitted");
				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId), new BasicDBObject("$set", update2), false, false,
						"thread");

				// cdr to capApproved
				int compDeptRevId = getStepId(parentInfo, "Compliance Department Review");
				// The Compliance Department Review step is reactivated and given its final status,
				// so it no longer shows a review in progress.
				BasicDBObject update31 = new BasicDBObject("recentData.subProcessStatus",
						"CAP Approved and Implementation Completed").append("active", true);
				m_mongoMgr.update(new BasicDBObject("id", compDeptRevId), new BasicDBObject("$set", update31), false,
						false, "thread");

				// Runs last in this branch. Because it has no catch of its own, a failure in it is
				// caught below and leaves the status updates above in place.
				makeStepComplete(m_mongoMgr);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the review step's subProcessStatus, compared exactly, to a parent CAPStatus, a
	 * change-log row and updates to sibling steps. A status in another case, or none, changes
	 * nothing. The CDR REVIEW alert is still sent at the end unless an earlier step threw.
	 */
	private void updateAsCompDeptRevStatus(ActionEvent event, BasicDBObject parentInfo, BasicDBObject availData,
			BasicDBObject threadInfo, MongoDBManager m_mongoMgr) {
		try {

			String currStatus = availData.keySet().contains("subProcessStatus")
					? availData.getString("subProcessStatus")
					: "";
			// Review started: the parent shows it is under review and the Issue Correction step
			// records that deliverables were submitted.
			if (currStatus.equals("Compliance Review In Progress")) { // compliance Under Review
				int capDetailId = availData.getInt("parentId");

				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Under Review by Compliance");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false,
						"thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"),
						"CAP Under Review by Compliance", capDetailId, availData);

				int IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "CAP Deliverables Submitted");
				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId), new BasicDBObject("$set", update2), false, false,
						"thread");
			}

			// Approved: the parent awaits deliverables, and the Issue Correction step is reopened
			// as CAP In Progress with the approval date as capAcceptedDate.
			if (currStatus.equals("CAP Approved for Implementation")) { // CDR Approved Case
				int capDetailId = availData.getInt("parentId");

				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Accepted Pending Deliverables");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false,
						"thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"),
						"CAP Accepted Pending Deliverables", capDetailId, availData);

				int IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "CAP In Progress").append("active", true);
				
				// departmentApproverDate also dates the accepted row written by
				// addCapStatusChangeLog just above. When it is missing, that row gets null while
				// capAcceptedDate here gets "".
				update2.append("recentData.capAcceptedDate", availData.getString("departmentApproverDate") != null ? availData.getString("departmentApproverDate") : "");
				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId), new BasicDBObject("$set", update2), false, false,
						"thread");
			}

			// Rejected: the parent goes back to the owner, and the Issue Correction step and its
			// task are reopened as CAP In Progress.
			if (currStatus.equals("CAP Rejected")) {
				int capDetailId = availData.getInt("parentId");

				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Revisions Pending Owner");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false,
						"thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"),
						"CAP Revisions Pending Owner", capDetailId, availData);

				int IssueCorrId = getStepId(parentInfo, "Issue Correction");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "CAP In Progress");
				update2.append("active", true);

				m_mongoMgr.update(new BasicDBObject("id", IssueCorrId), new BasicDBObject("$set", update2), false, false,
						"thread");
				
				// Reactivate the Issue Correction task
				BasicDBObject issueCorrTaskData = m_mongoMgr.findOne(new BasicDBObject("bundleId", 6190).append("recentData.parentId", String.valueOf(IssueCorrId)).append("recentData.taskType.0", "Issue Correction"), new BasicDBObject(), "thread"); // Get Issue Correction Task Box
				// An empty result means no task matched, and the task update is skipped.
				if(issueCorrTaskData.keySet().size()>0) { // if Issue correction Exist
					int issueCorrTaskId = issueCorrTaskData.getInt("id");
					System.out.println("--------issueCorrTaskId"+issueCorrTaskId);
					m_mongoMgr.update(new BasicDBObject("id",issueCorrTaskId),  new BasicDBObject("$set",new BasicDBObject("recentData.subProcessStatus","CAP In Progress").append("recentData.taskStatus","Pending").append("active", true)),false, false, "thread");
				}
				
			}
			// Escalation to the compliance officer changes only the parent's status and log, not
			// any sibling step.
			if (currStatus.equals("Compliance Officer Review Pending")) {
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Pending Compliance Officer");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false,
						"thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"),
						"CAP Pending Compliance Officer", capDetailId, availData);
			}
			
			// Implementation complete: the Closure step opens, this 8104 entry is marked complete
			// on the parent, the Issue Correction task is completed and deactivated, and the
			// parent records that the review is done.
			if (currStatus.equals("CAP Approved and Implementation Completed")) {
				int capClosId = getStepId(parentInfo, "Closure");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus", "CAP In Progress").append("active", true);
				m_mongoMgr.update(new BasicDBObject("id", capClosId), new BasicDBObject("$set", update2), false, false,
						"thread");
				makeStepComplete(m_mongoMgr);
				
				// Make Task Complete - Issue Correction -
				System.out.println("task query --->>" + parentInfo.getInt("id"));
				// This task is matched by parentThreadId equal to the parent's id, not by the step
				// id that the other task lookups use.
				m_mongoMgr.update(new BasicDBObject("bundleId", 6190).append("recentData.parentThreadId", parentInfo.getInt("id")).append("recentData.taskType.0", "Issue Correction"), 
						new BasicDBObject("$set", new BasicDBObject("recentData.taskStatus", "Completed").append("active", false)), false, false, "thread");
				
				int capDetailId = availData.getInt("parentId");
				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("Compliance Dept Review Complete");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false,
						"thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"),
						"Compliance Dept Review Complete", capDetailId, availData);
			}
			cdrReviewNotification(event, availData, parentInfo, threadInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the two submissions from the 8102 step, compared exactly. Both put the parent under
	 * compliance review and open the Compliance Department Review step. Any other status changes
	 * nothing.
	 */
	private void updateAsIssueCorrStatus(ActionEvent event, BasicDBObject parentInfo, BasicDBObject availData,
			MongoDBManager m_mongoMgr, BasicDBObject threadInfo) {

		try {

			String currStatus = availData.keySet().contains("subProcessStatus")
					? availData.getString("subProcessStatus")
					: "";
			System.out.println("currStatus----------------" + currStatus);
			if (currStatus.equals("CAP Submitted")) { // CAP Submitted from Issue Correction
				int capDetailId = availData.getInt("parentId");

				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Under Review by Compliance");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false,
						"thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"),
						"CAP Under Review by Compliance", capDetailId, availData);

				// The review step is activated with its starting status, the step's
				// beneficiaryImpactIdentified (null when absent) and the submitted status as
				// issueCorrectionStatus.
				int compDeptRevId = getStepId(parentInfo, "Compliance Department Review");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus",
						"Compliance Review In Progress").append("active", true)
								.append("recentData.beneficiaryImpactIdentified",
										availData.get("beneficiaryImpactIdentified"))
								.append("recentData.issueCorrectionStatus", currStatus);
				m_mongoMgr.update(new BasicDBObject("id", compDeptRevId), new BasicDBObject("$set", update2), false,
						false, "thread");

			}

			// Case : CapDeliverableSubmitted
			if (currStatus.equals("CAP Deliverables Submitted")) {
				// Deliverables mark the 8102 entry complete first. If that throws, none of the
				// status updates below run.
				makeStepComplete(m_mongoMgr);
				int capDetailId = availData.getInt("parentId");

				BasicDBList statusUpdate = new BasicDBList();
				statusUpdate.add("CAP Under Review by Compliance");
				BasicDBObject update1 = new BasicDBObject("recentData.CAPStatus", statusUpdate);
				m_mongoMgr.update(new BasicDBObject("id", capDetailId), new BasicDBObject("$set", update1), false, false,
						"thread");
				addCapStatusChangeLog(m_mongoMgr, (BasicDBObject) parentInfo.get("recentData"),
						"CAP Under Review by Compliance", capDetailId, availData);

				int compDeptRevId = getStepId(parentInfo, "Compliance Department Review");
				BasicDBObject update2 = new BasicDBObject("recentData.subProcessStatus",
						"Compliance Review In Progress").append("active", true)
								.append("recentData.beneficiaryImpactIdentified",
										availData.get("beneficiaryImpactIdentified"))
								.append("recentData.issueCorrectionStatus", currStatus);
				m_mongoMgr.update(new BasicDBObject("id", compDeptRevId), new BasicDBObject("$set", update2), false,
						false, "thread");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the first childThreads entry whose bundleId, stored as a string, equals the bundleId
	 * field, then writes the whole list back to the parent. If no entry matches, the list is
	 * written back unchanged. It has no catch, so a parent without configData or a non-numeric
	 * bundleId throws to the caller.
	 */
	private void makeStepComplete(MongoDBManager m_mongoMgr) {
		System.out.println("inside make step complete -->>bundle : " + bundleId);
		BasicDBList childThreads = (BasicDBList) ((BasicDBObject) parentInfo.get("configData")).get("childThreads");
		Iterator<Object> itr = childThreads.iterator();
		while (itr.hasNext()) {
			BasicDBObject curChildObj = (BasicDBObject) itr.next();
			if (Integer.parseInt(curChildObj.getString("bundleId")) == bundleId) {
				curChildObj.append("isCompleted", true);
				break;
			}
		}
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads));
		m_mongoMgr.update(new BasicDBObject("id", parentInfo.getInt("id")), set, false, false, "thread");
	}

	/**
	 * Sends an ISSUE CORRECTION SUBMIT alert built like the other notifications. Here the thread
	 * payload is sent as its string form and the full parent document is included. Failures are
	 * printed and no alert is sent.
	 */
	private void issueCorrSubmitNotification(ActionEvent requestEvent, BasicDBObject availData, BasicDBObject parentInfo,
			BasicDBObject threadInfo) {
		try {
			System.out.println("issueCorrSubmitNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString())
					.append("threadInfo", threadInfo.toString()).append("parentInfo", parentInfo);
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
	 * Sends a CDR REVIEW alert with the step data, the thread payload as a string, the parent
	 * document and the sender profile from the session. Failures are printed and swallowed, so a
	 * missing session never stops the status updates that precede the call.
	 */
	private void cdrReviewNotification(ActionEvent requestEvent, BasicDBObject availData,
			BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("----------- CDR Review Notification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("senderProfile", senderProfile.toString())
					.append("threadInfo", threadInfo.toString()).append("parentInfo", parentInfo);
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
	 * Returns the id of the first childThreads entry whose displayName matches StepName ignoring
	 * case, parsed from its string form; an entry named Closure with id "4512" gives 4512. It
	 * returns 0 when nothing matches or when the lookup throws, for instance on a parent without
	 * configData or a non-numeric id. Callers then address thread id 0.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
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
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Appends a status row to the parent's capStatusTrackerGrid when the status differs from the
	 * last row, then writes the grid to threadId. When the grid exists on recentDataParent, rows
	 * added in memory are seen by later calls in the same execute; a grid created here because
	 * none existed is not.
	 */
	public void addCapStatusChangeLog(MongoDBManager m_mongoMgr, BasicDBObject recentDataParent, String Status,
			int threadId, BasicDBObject recentData)

	{
		try {

			BasicDBList capStatusTrackerGrid = (BasicDBList) (recentDataParent.keySet().contains("capStatusTrackerGrid")
					? recentDataParent.get("capStatusTrackerGrid")
					: new BasicDBList());

			// An empty or missing grid has no last status, so the status is logged as its first row.
			BasicDBObject lastStatus = capStatusTrackerGrid.isEmpty() ? null
					: (BasicDBObject) capStatusTrackerGrid.get(capStatusTrackerGrid.size() - 1);

			// Consecutive duplicates are not logged: if the last row already reads CAP Under
			// Review by Compliance in any case, a second submit adds nothing, although the grid is
			// still rewritten.
			if (lastStatus == null || !lastStatus.getString("capStatus").equalsIgnoreCase(Status)) {
				String formattedDate = "";

				// Accepted status takes the department approver's date
				if (Status.equalsIgnoreCase("CAP Accepted Pending Deliverables")) {
					// Accepted and Closed rows take their dates from the step's approver date
					// fields, which are null when absent. Every other status uses today's Pacific
					// date.
					formattedDate = recentData.getString("departmentApproverDate");

				} else if (Status.equalsIgnoreCase("Closed")) { // for CAP Closure - status changed
					formattedDate = recentData.getString("complianceApproverDate");
				} else {
					Date startTime = new Date();
					TimeZone pstTimeZone = TimeZone.getTimeZone("America/Los_Angeles");
					SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
					formatter.setTimeZone(pstTimeZone);
					formattedDate = formatter.format(startTime);
				}

				BasicDBObject currentStatus = new BasicDBObject("capStatus", Status)
						.append("statusChangeDate", formattedDate);
				capStatusTrackerGrid.add(currentStatus);

			}
			m_mongoMgr.update(new BasicDBObject("id", threadId),
					new BasicDBObject("$set", new BasicDBObject("recentData.capStatusTrackerGrid", capStatusTrackerGrid)), false,
					false, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the parent's issue fields onto the new 8102 step under IC_ or capDtls_ names in one
	 * $set. Fields missing on the parent become "", except offerExtrnalReqGrid, which becomes an
	 * empty list. Failures are printed and nothing is written.
	 */
	private void updateIssueDetailInIssueCorrection(MongoDBManager m_mongoMgr, int threadId, BasicDBObject parentInfo) {
		try {
			BasicDBObject issueDetails = new BasicDBObject();
			BasicDBObject recentData = (BasicDBObject) parentInfo.get("recentData");
			// A parent without lookUpIssueModule is treated as True, so only an explicit value
			// other than True skips the copy.
			String lookUpIssueModule = recentData.keySet().contains("lookUpIssueModule")
					? recentData.getString("lookUpIssueModule")
					: "True";

			if (lookUpIssueModule.equalsIgnoreCase("True")) {
				issueDetails.put("recentData.IC_issueCreatedBy",
						recentData.keySet().contains("issueCreatedBy") ? recentData.get("issueCreatedBy") : "");
				issueDetails.put("recentData.IC_issueName",
						recentData.keySet().contains("issueName") ? recentData.get("issueName") : "");
				issueDetails.put("recentData.IC_issueDesc",
						recentData.keySet().contains("issueDesc") ? recentData.get("issueDesc") : "");
				issueDetails.put("recentData.IC_issueReporter",
						recentData.keySet().contains("issueReporter") ? recentData.get("issueReporter") : "");
				issueDetails.put("recentData.IC_issueReporter_DataSet",
						recentData.keySet().contains("issueReporter_DataSet") ? recentData.get("issueReporter_DataSet") : "");
				
				issueDetails.put("recentData.IC_notificationArea",
						recentData.keySet().contains("notificationArea") ? recentData.get("notificationArea") : "");
				issueDetails.put("recentData.IC_implications",
						recentData.keySet().contains("implications") ? recentData.get("implications") : "");
				issueDetails.put("recentData.IC_otherImplications",
						recentData.keySet().contains("otherImplications") ? recentData.get("otherImplications") : "");

				issueDetails.put("recentData.IC_functionalArea",
						recentData.keySet().contains("functionalArea") ? recentData.get("functionalArea") : "");
				issueDetails.put("recentData.IC_functionalOwnerName",
						recentData.keySet().contains("functionalOwnerName") ? recentData.get("functionalOwnerName") : "");
				issueDetails.put("recentData.IC_functionalOwnerName_DataSet",
						recentData.keySet().contains("functionalOwnerName_DataSet") ? recentData.get("functionalOwnerName_DataSet") : "");

				// Both the executive owner and the department owner fields come from
				// issueCorrectionAssignedToUsers, while delegatedAssociateName below comes from
				// functionalOwnerName.
				issueDetails.put("recentData.IC_executiveOwnerNameandTitle",
						recentData.keySet().contains("issueCorrectionAssignedToUsers") ? recentData.get("issueCorrectionAssignedToUsers") : "");
				
				issueDetails.put("recentData.IC_executiveOwnerNameandTitle_DataSet",
						recentData.keySet().contains("issueCorrectionAssignedToUsers_DataSet") ? recentData.get("issueCorrectionAssignedToUsers_DataSet") : "");
				
				issueDetails.put("recentData.IC_regulatoryRequirement",
						recentData.keySet().contains("regulatoryRequirement") ? recentData.get("regulatoryRequirement")
								: "");
				issueDetails.put("recentData.IC_dateIssueStarted",
						recentData.keySet().contains("dateIssueStarted") ? recentData.get("dateIssueStarted") : "");

				issueDetails.put("recentData.IC_dateIssueIdentified",
						recentData.keySet().contains("dateIssueIdentified") ? recentData.get("dateIssueIdentified") : "");
				
				issueDetails.put("recentData.IC_issueIdentified",
						recentData.keySet().contains("issueIdentified") ? recentData.get("issueIdentified") : "");

				issueDetails.put("recentData.IC_listtheattachments",
						recentData.keySet().contains("listtheattachments") ? recentData.get("listtheattachments") : "");
				issueDetails.put("recentData.IC_offerAnyBackground",
						recentData.keySet().contains("offerAnyBackground") ? recentData.get("offerAnyBackground") : "");
				issueDetails.put("recentData.IC_fineOrMonetarySanc",
						recentData.keySet().contains("fineOrMonetarySanc") ? recentData.get("fineOrMonetarySanc") : "");
				issueDetails.put("recentData.IC_externalAgencyName",
						recentData.keySet().contains("externalAgencyName") ? recentData.get("externalAgencyName") : "");

				issueDetails.put("recentData.IC_finePaidDate",
						recentData.keySet().contains("finePaidDate") ? recentData.get("finePaidDate") : "");

				issueDetails.put("recentData.IC_offerExtrnalReqGrid",
						recentData.keySet().contains("offerExtrnalReqGrid") ? recentData.get("offerExtrnalReqGrid")
								: new BasicDBList());
				issueDetails.put("recentData.IC_extDraftDueDate",
						recentData.keySet().contains("extDraftDueDate") ? recentData.get("extDraftDueDate") : "");
				issueDetails.put("recentData.IC_issueInfoForCapSection",
						recentData.keySet().contains("issueInfoForCapSection") ? recentData.get("issueInfoForCapSection")
								: "");
				issueDetails.put("recentData.capDtls_contracts",
						recentData.keySet().contains("capDtls_contracts") ? recentData.get("capDtls_contracts") : "");
				issueDetails.put("recentData.capDtls_planType",
						recentData.keySet().contains("capDtls_planType") ? recentData.get("capDtls_planType") : "");
				issueDetails.put("recentData.capDtls_stOrDept",
						recentData.keySet().contains("capDtls_stOrDept") ? recentData.get("capDtls_stOrDept") : "");

				issueDetails.put("recentData.delegatedAssociateName",
						recentData.keySet().contains("functionalOwnerName") ? recentData.get("functionalOwnerName") : "");
				
				issueDetails.put("recentData.delegatedAssociateName_DataSet",
						recentData.keySet().contains("functionalOwnerName_DataSet") ? recentData.get("functionalOwnerName_DataSet") : "");

				issueDetails.put("recentData.departmentOwnerName",
						recentData.keySet().contains("issueCorrectionAssignedToUsers") ? recentData.get("issueCorrectionAssignedToUsers") : "");
				
				issueDetails.put("recentData.departmentOwnerName_DataSet",
						recentData.keySet().contains("issueCorrectionAssignedToUsers_DataSet") ? recentData.get("issueCorrectionAssignedToUsers_DataSet") : "");


				m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", issueDetails), false,
						false, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the parent by the parentId in the given step data, or by id 0 when the key is absent;
	 * the result is whatever findOne returns.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = recentData.keySet().contains("parentId") ? recentData.getInt("parentId") : 0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		return parentInfo;
	}
	
	/**
	 * When every CAP (bundle 8100) sharing the parent's issue_Id has Closed as its first
	 * CAPStatus, marks the issue thread (bundle 2042) closed. It then stamps and deactivates those
	 * CAPs, their child threads and the children listed on this parent. Nothing happens when
	 * lookUpIssueModule is not True or issue_Id is empty.
	 */
	private void closeIssueStatus(BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try {
			BasicDBObject parentRecentData = (BasicDBObject) parentInfo.get("recentData");
			String lookUpIssueModule = parentRecentData.keySet().contains("lookUpIssueModule")
					? parentRecentData.getString("lookUpIssueModule")
					: "True";

			if (lookUpIssueModule.equalsIgnoreCase("True")) {
				BasicDBObject capConfigData = (BasicDBObject) parentInfo.get("configData");
				BasicDBList capChildThreadData = (BasicDBList) capConfigData.get("childThreads");

				// Child ids are parsed from their string form; a non-numeric id throws and ends
				// the method through the catch below.
				BasicDBList childThreadIds = new BasicDBList();
				for (int i = 0; i < capChildThreadData.size(); i++) {
					BasicDBObject childThreadData = (BasicDBObject) capChildThreadData.get(i);
					childThreadIds.add(Integer.parseInt(childThreadData.getString("id")));
				}
				System.out.println("childThreadIds------------>>>>>" + childThreadIds);

				BasicDBList capIds = new BasicDBList(); // List of all cap Ids related to issue ID
				BasicDBObject recentData = (BasicDBObject) (parentInfo.keySet().contains("recentData")
						? parentInfo.get("recentData")
						: new BasicDBObject());
				String issue_Id = recentData.keySet().contains("issue_Id") ? recentData.getString("issue_Id") : "";
				if (!issue_Id.equals("")) {
					BasicDBObject cond = new BasicDBObject("recentData.issue_Id", issue_Id).append("bundleId", 8100);
					BasicDBObject proj = new BasicDBObject("recentData", 1).append("id", 1);
					BasicDBList allCapsForIssue = m_mongoMgr.find(cond, proj, new BasicDBObject(), -1, -1, "thread",
							new BasicDBList());

					// Starts as true, so when the query finds no CAPs the issue is still closed.
					boolean isClosed = true;
					if (allCapsForIssue.size() > 0) {
						for (Object cap : allCapsForIssue) {
							BasicDBObject capObj = (BasicDBObject) cap;
							int capId = capObj.getInt("id");
							BasicDBObject capRecentData = (BasicDBObject) (capObj.keySet().contains("recentData")
									? capObj.get("recentData")
									: new BasicDBObject());

							BasicDBList CAPStatus = (BasicDBList) (capRecentData.get("CAPStatus") != null
									? capRecentData.get("CAPStatus")
									: new BasicDBList());

							// A CAP without CAPStatus gives an empty list, and get(0) throws. The
							// catch then prints the error and nothing is closed.
							String currCapStatus = (String) CAPStatus.get(0);
							if (!currCapStatus.equalsIgnoreCase("Closed")) {
								isClosed = false;
							}
							capIds.add(capId);
						}
					}

					if (isClosed && !issue_Id.equals("")) {
						BasicDBObject condition = new BasicDBObject("recentData.issue_Id", issue_Id).append("bundleId",
								2042);
						BasicDBObject set = new BasicDBObject("$set",
								new BasicDBObject("recentData.issueStatus", "Closed"));
						m_mongoMgr.update(condition, set, false, false, "thread");
						getISOString();
						// Close the CAP threads directly by id, then their child threads
						m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", capIds)),
								new BasicDBObject("$set", new BasicDBObject("recentData.capCloseDate", getISOString())
										.append("active", false)),
								false, true, "thread");
						System.out.println("capIds------------>>>>>" + capIds);
						System.out.println("childThreadIds------------>>>>>" + childThreadIds);
						// After the CAPs themselves, threads whose parentId is one of the CAP ids
						// are deactivated, and finally the children listed on this parent.
						m_mongoMgr.update(new BasicDBObject("recentData.parentId", new BasicDBObject("$in", capIds)), new BasicDBObject("$set", new BasicDBObject("active", false)),
								false, true, "thread");
						m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", childThreadIds)),
								new BasicDBObject("$set", new BasicDBObject("active", false)), false, true, "thread");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the current time as yyyy-MM-dd'T'HH:mm:ss.SSS with a literal Z suffix.
	 */
	public String getISOString() {
		String isoString = "";
		try {
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			// "ISO" is not a recognised zone id, so TimeZone.getTimeZone returns GMT and the
			// digits are UTC time, matching the Z suffix.
			sdf.setTimeZone(TimeZone.getTimeZone("ISO"));
			isoString = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isoString;
	}

	/**
	 * Sends an IssueCorrectionCompletion alert with the step data, parent document, thread payload
	 * and sender profile. It follows the same src-list pattern as the other notifications, and
	 * failures are printed and swallowed.
	 */
	private void issueCorrectionCompletionNotification(ActionEvent requestEvent, BasicDBObject parentInfo,
			BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("issueCorrectionCompletionNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("parentInfo", parentInfo)
					.append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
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
	 * Sends a ComplianceReviewCompletion alert carrying only the parent, the thread payload and
	 * the sender profile, with no step data.
	 */
	private void functionalReviewCompletionNotification(ActionEvent requestEvent, BasicDBObject parentInfo,
			BasicDBObject threadInfo) {
		try {
			System.out.println("functionalReviewCompletionNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("parentInfo", parentInfo).append("threadInfo", threadInfo)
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
	 * Sends the CapClosure alert from execute after a CAP Closed submit on bundle 8105. The
	 * payload holds the step data, parent document, thread payload and sender profile; failures
	 * are printed and swallowed.
	 */
	private void capClosureCompletionNotification(ActionEvent requestEvent, BasicDBObject parentInfo,
			BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("capClosureCompletion -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("parentInfo", parentInfo)
					.append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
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
	 * Records a submitted Issue Correction comment on both the step and the parent, then clears
	 * the comment inputs. It sends a comment alert when notifyUsers is checked. It has no catch,
	 * so a missing session or user profile throws out of execute and stops the rest of the final
	 * submit.
	 */
	public void updateComment(ActionEvent event, BasicDBObject recentData, BasicDBObject parentInfo, int threadId,
			MongoDBManager m_mongoMgr, BasicDBObject threadInfo) throws Exception {

		String commentsOnIssueCorrection = recentData.keySet().contains("commentsOnIssueCorrection")
				? recentData.getString("commentsOnIssueCorrection")
				: "";

		// Get the CAP analyst name from the CAP analyst id
		BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData")
				? parentInfo.get("recentData")
				: new BasicDBObject());

		BasicDBList assignedTo = (BasicDBList) (parentRecentData.keySet().contains("assignedTo")
				? parentRecentData.get("assignedTo")
				: new BasicDBList());
		// The CAP analyst is the parent's first assignedTo entry, or "" when the list is empty or
		// missing.
		String capAnalyst = assignedTo.size() > 0 ? (String) assignedTo.get(0) : "";

		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		String from = senderProfile.getString("name");

		int parentThreadId = parentInfo.getInt("id");
		// Get CAP Analyst details From 7100 Bundle
		BasicDBObject capAnalystThread = m_mongoMgr.findOne(
				new BasicDBObject("bundleId", 7100).append("recentData.userID", capAnalyst), "thread");
		BasicDBObject capAnalystRecentData = (BasicDBObject) capAnalystThread.get("recentData");
		String capAnalystName = "";

		// An empty result from the bundle 7100 user lookup leaves the recipient name "". Otherwise
		// the name is the user's first and last names joined by a space.
		if (!capAnalystThread.equals(new BasicDBObject())) {
			capAnalystName = capAnalystRecentData.getString("userFirstName") + " "
					+ capAnalystRecentData.getString("userLastName");
		}

		String notifyUsers = recentData.keySet().contains("notifyUsers") ? recentData.getString("notifyUsers") : "";
		// An empty or missing comment writes nothing and sends no alert.
		if (!commentsOnIssueCorrection.equals("")) {
			BasicDBList issueCorrectnComntsGrid = (BasicDBList) (recentData.keySet()
					.contains("issueCorrectnComntsGrid") ? recentData.get("issueCorrectnComntsGrid")
							: new BasicDBList());
			// Without commentSentDate, the server's current time is used in Date.toString form,
			// which differs from the MM-dd-yyyy dates used elsewhere.
			String commentDate = recentData.keySet().contains("commentSentDate")
					? recentData.getString("commentSentDate")
					: new Date().toString();

			String notifyStatus = notifyUsers.equals("checked") ? "Yes" : "No";

			BasicDBObject capDtlsCommentsGridObj = new BasicDBObject("id", issueCorrectnComntsGrid.size() + 1)
					.append("commentDate", commentDate).append("comment", commentsOnIssueCorrection)
					.append("notificationStatus", notifyStatus).append("to", capAnalystName).append("from", from);

			// The reverse, add, reverse sequence puts the new comment first. With three existing
			// comments, the new one starts with id 4 and lands at index 0, and makeOrder then
			// renumbers the list so the new comment has id 1 and the older ones 2, 3 and 4.
			Collections.reverse(issueCorrectnComntsGrid);
			issueCorrectnComntsGrid.add(capDtlsCommentsGridObj);
			Collections.reverse(issueCorrectnComntsGrid);

			BasicDBList orderedData = makeOrder(issueCorrectnComntsGrid);
			// The parent receives the same ordered list as capDtlsCommentsGrid before the step is
			// updated. Both copies therefore hold identical ids and order.
			updateCapDetailsComment(parentThreadId, orderedData, m_mongoMgr);

			m_mongoMgr.update(new BasicDBObject("id", threadId),
					new BasicDBObject("$set",
							new BasicDBObject("recentData.issueCorrectnComntsGrid", orderedData)
									.append("recentData.commentsOnIssueCorrection", "")),
					false, false, "thread");

			if (notifyUsers.equals("checked")) {
				issueCorrectionCommentNotification(event, recentData, parentRecentData, commentsOnIssueCorrection,
						threadInfo);
			}
		}
	}

	/**
	 * Renumbers the entries 1 to n in list order, changing the same objects in place. If an entry
	 * is not a BasicDBObject, the loop stops and the entries collected so far are returned.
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
	 * Overwrites the parent's comment grid and clears its commentsOnCAPDtls input. Failures are
	 * printed and the step update in updateComment still runs.
	 */
	private void updateCapDetailsComment(int parentThreadId, BasicDBList issueCorrectnComntsGrid,
			MongoDBManager m_mongoMgr) {
		try {
			m_mongoMgr.update(new BasicDBObject("id", parentThreadId),
					new BasicDBObject("$set", new BasicDBObject("recentData.capDtlsCommentsGrid", issueCorrectnComntsGrid)
							.append("recentData.commentsOnCAPDtls", "")),
					false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends an IssueCorrectionComment alert with the step data, the parent recentData, the comment
	 * text, the thread payload and the sender profile. Failures are printed and swallowed.
	 */
	private void issueCorrectionCommentNotification(ActionEvent requestEvent, BasicDBObject recentData,
			BasicDBObject parentRecentData, String commentsOnIssueCorrection, BasicDBObject threadInfo) {
		try {
			System.out.println("issueCorrectionCommentNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("parentRecentData", parentRecentData)
					.append("commentsOnIssueCorrection", commentsOnIssueCorrection).append("threadInfo", threadInfo)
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
	 * Finds the Issue Correction entry in the parent's childThreads, splits its owner string on
	 * commas into functionalHeads ("u1,u2" gives two entries) and parses its id. It writes nothing
	 * and sends nothing. Without a catch, an entry lacking displayName or owner, or a non-numeric
	 * id, throws out of execute.
	 */
	public void acceptRejectFunctionality(ActionEvent event, BasicDBObject recentData, BasicDBObject parentInfo,
			BasicDBObject threadInfo) throws Exception {
		System.out.println("acceptRejectFunctionality ---------------");
		BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData")
				? parentInfo.get("configData")
				: new BasicDBObject());
		BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads")
				? parentConfigData.get("childThreads")
				: new BasicDBList());
		String subProcessStatus = (String) (recentData.get("subProcessStatus") != null
				? recentData.get("subProcessStatus")
				: "");
		String[] functionalHeads = null;
		int threadId = 0;

		for (Object childs : childThreads) {
			BasicDBObject childObj = (BasicDBObject) childs;
			if (childObj.getString("displayName").equalsIgnoreCase("Issue Correction")) {
				functionalHeads = childObj.getString("owner").split(",");
				threadId = Integer.parseInt(childObj.getString("id"));
				break;
			}
		}
		if (subProcessStatus.length() > 0) {
			if (!subProcessStatus.equalsIgnoreCase("CAP Approved for Implementation")) {
			}
			if (subProcessStatus.equalsIgnoreCase("CAP Rejected")) {
			}
		}
	}
	
	/**
	 * Sends a compDeptReviewRejection alert that also carries the functionalHeads array alongside
	 * the step, parent, thread payload and sender profile. Failures are printed and swallowed.
	 */
	private void compDeptReviewRejection(ActionEvent requestEvent, BasicDBObject recentData, String[] functionalHeads,
			BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("compDeptReviewRejection -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("functionalHeads", functionalHeads)
					.append("parentInfo", parentInfo).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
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
	 * Sends a compDeptReviewAcceptance alert with the same payload shape as the rejection alert,
	 * differing only in appKey.
	 */
	private void compDeptReviewAcceptance(ActionEvent requestEvent, BasicDBObject recentData, String[] functionalHeads,
			BasicDBObject parentInfo, BasicDBObject threadInfo) {
		try {
			System.out.println("compDeptReviewAcceptance -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("functionalHeads", functionalHeads)
					.append("parentInfo", parentInfo).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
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
	 * Marks the given thread active with subProcessStatus In Progress, using its own
	 * MongoDBManager lookup instead of one passed in.
	 */
	public void activeStep(int threadId) {
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id", threadId),
				new BasicDBObject("$set",
						new BasicDBObject("recentData.subProcessStatus", "In Progress").append("active", true)),
				false, false, "thread");
	}
}

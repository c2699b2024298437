/*
 * Reacts to lifecycle events of a CAP thread kept in the "thread" collection, reading different
 * payload keys depending on the mode it is called with. When the thread is created, it links the
 * CAP to each referenced issue, assigns a year-prefixed CAP id from a sequence, sends a creation
 * alert, stamps the thread's recentData and records the CAP in audit grids. On a first or later
 * reply, it pushes approver names, comments, CAP status and condition down to child threads.
 * Children are found either by recentData.parentId or by the childThreads list in config data.
 * While the process is flagged active, it also sends an assignment alert, applies status-driven
 * child changes, logs status changes and copies issue details into the Issue Correction step. Most
 * helpers catch and print their own exceptions, so one failed write does not stop the steps after
 * it.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Handler whose execute method is the single entry point; all other methods are helpers called
 * from it in a fixed order per mode, and a few are public so they can be called on their own.
 */
public class CapParentHandler implements IHandler{

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Work is split by mode: ON_THREAD_CREATED runs the creation path, and ON_FIRST_REPLY or
	 * ON_NEXT_REPLY run the reply path. Any other mode only reads the payload and writes nothing.
	 * Everything before the try block, including config decryption and payload parsing, can throw
	 * out to the caller.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception
	{
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		// Decrypts MongoConfig.properties under WEB-INF/classes and loads it into props; a missing
		// or unreadable file throws before any thread is touched.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS
				+ "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		
		BasicDBObject updateRecord = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		BasicDBObject prevRecentData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		// boxId comes from the request event, not the payload, and is only stored as capBoxId in
		// linked issues on creation.
		int boxId = event.getInt("boxId");
		System.out.println("boxId--->>>"+boxId);
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// A creation payload is the new thread itself (recentData, optional configData, id,
		// bundleId, ownerId). A reply payload instead wraps the stored thread under "data" and
		// carries the edited values as newRecentData and newConfigData.
		if(mode == IHandler.ON_THREAD_CREATED){
			availData = (BasicDBObject) data.get("recentData");
			confData =  (data.keySet().contains("configData") ? (BasicDBObject) data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		}else{
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail =  (data.keySet().contains("data") ? (BasicDBObject) data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
			// The stored recentData from before this reply is kept so updateAssignedTo can compare
			// old and new assignee lists.
			prevRecentData = (BasicDBObject) ((BasicDBObject) data.get("data")).get("recentData");
		}
		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				
				// Runs before cap_Id is generated, so the capDetails entries written into issues
				// identify the CAP by thread id rather than by cap_Id.
				updateCapDetailsInIssue(threadId, availData, bundleId, boxId, m_mongoMgr);
				
				BasicDBObject cond = new BasicDBObject("id", threadId);
				
				BasicDBList capAdmin = new BasicDBList();
				capAdmin.add(ownerId);
				
				// Builds an id of the form current year, "-CAP-", then the next cap_id_seq value.
				// For example, sequence value 57 gives "<year>-CAP-57".
				String cap_Id = Calendar.getInstance().get(Calendar.YEAR)+"-CAP-"+m_mongoMgr.getSequenceNextVal("cap_id_seq");
				
				// cap_Id is put into availData before the alert and audit steps so both the
				// notification payload and updateAuditInfo see it.
				availData.put("cap_Id", cap_Id);
				
				sendCapCreatedNotification(event, availData, data);
				
				// Uses dotted $set paths so only these recentData fields change. stakeHolders and
				// capAdmin both start out holding just the owner, and parentId is set to the
				// thread's own bramezoUID value.
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject()
						.append("recentData.boxId", 121).append("recentData.cap_Id", cap_Id)
						.append("recentData.stakeHolders", new String [] {ownerId}).append("recentData.capAdmin",capAdmin).append("recentData.issueStatus", "In Progress").append("recentData.parentId", availData.get("bramezoUID")));
				
				m_mongoMgr.update(cond, set, false, false, "thread");
				
				// Sets issueStatus "In Progress" on the issue thread (bundleId 2042) that shares
				// this CAP's issue_Id; it is skipped when issue_Id is absent or empty.
				updateIssueStatus(m_mongoMgr, availData);
				
				// Last creation step; needs cap_Id and CAPStatus already present in availData for
				// the audit CAP entry.
				updateAuditInfo(event, m_mongoMgr, threadId, availData);
				
			}else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY){
				
				BoxParentProcess boxParentProcess = new BoxParentProcess(event, availData, confData, threadId, mode, ownerId);
				
				// isActiveProcess is a list whose first element "Yes" switches on the extra steps
				// further down; a missing key acts like an inactive process.
				BasicDBList auditActiveInfo = availData.keySet().contains("isActiveProcess") ? (BasicDBList) availData.get("isActiveProcess")
						: new BasicDBList();
				
				updateCompDeptReview(availData, m_mongoMgr, threadId);
				
				updateCapClosure(availData, m_mongoMgr, threadId);
				
				// Unlike the other helpers, updateComment lets exceptions escape, so a failure
				// there skips every later step of this reply branch.
				updateComment(event, data, availData, confData, threadId, m_mongoMgr);
				
				updateChildStatusAsCAPStatus(threadId, data, availData, confData, m_mongoMgr);
				
				// Finds the Issue Correction child by case-insensitive displayName, taking the
				// first match. issueCorrId stays 0 when there is no such child.
				BasicDBList childThreads =  (confData.keySet().contains("childThreads") ? (BasicDBList) confData.get("childThreads") : new BasicDBList());
				BasicDBObject childObj = null;
				int issueCorrId = 0;
				if(childThreads.size()>0){
					
					for (Object child : childThreads) {

						childObj = (BasicDBObject) child;
						if (childObj.getString("displayName").equalsIgnoreCase("Issue Correction")) {
							issueCorrId = Integer.parseInt(childObj.getString("id"));
							break;
						}
					}
				} 
				// Only for an active process. The assignment alert goes out first, then child
				// statuses and the status log are updated, and finally issue details are copied
				// into the Issue Correction thread found above.
				if(auditActiveInfo.size()>0 && auditActiveInfo.get(0).equals("Yes")){
					issueCorrectionAssignment(event, availData, data);
					updateAsCapDetailStatus(threadId, data, availData, confData, m_mongoMgr);
					// CAPStatus is passed uncast-checked; when it is absent, addCapStatusChangeLog
					// fails inside its own catch and no log entry is written.
					addCapStatusChangeLog(m_mongoMgr, availData, (BasicDBList) availData.get("CAPStatus"), threadId);
					updateIssueDetailInIssueCorrection(m_mongoMgr, issueCorrId, availData);
				}
				
				updateCapConditionInChilds(m_mongoMgr, availData, threadId);
				
				// Drops users removed from issueCorrectionAssignedToUsers in this reply, first
				// from this thread's stakeHolders and then from the Issue Correction thread's
				// assignedTo.
				updateAssignedTo(m_mongoMgr, threadId, availData, prevRecentData, "issueCorrectionAssignedToUsers", "stakeHolders");
				updateAssignedTo(m_mongoMgr, issueCorrId, availData, prevRecentData, "issueCorrectionAssignedToUsers", "assignedTo");
			}
		}catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	} 
	
	/**
	 * Computes old minus new for the list under keyName and pulls those values from
	 * recentData.<dataStoreKeyname> on thread threadId. Users added in this reply are not added
	 * here. For example, old [a, b, c] and new [b] pull a and c. Missing lists count as empty.
	 */
	public void updateAssignedTo(MongoDBManager m_mongoMgr, int threadId, BasicDBObject recentData, BasicDBObject oldRecentData, String keyName, String dataStoreKeyname){
		try{
			BasicDBList oldAssignedTo = (oldRecentData.keySet().contains(keyName) ? (BasicDBList) oldRecentData.get(keyName) : new BasicDBList());
			BasicDBList newAssignedTo = (recentData.keySet().contains(keyName) ? (BasicDBList) recentData.get(keyName) : new BasicDBList());
			
			// Users that were assigned before but are no longer assigned
			BasicDBList assignedTo = new BasicDBList();
			
			for(Object assignedName : oldAssignedTo){
				
				if(!newAssignedTo.contains(assignedName))
					assignedTo.add(assignedName);
			}
			// No write happens when nobody was removed.
			if(assignedTo.size() > 0){
				BasicDBObject cond = new BasicDBObject("id",threadId);
				
				// $pull with $in removes every occurrence of each listed value from the target
				// array.
				BasicDBObject update = new BasicDBObject("$pull", new BasicDBObject("recentData."+dataStoreKeyname, new BasicDBObject("$in", assignedTo)));
				
				m_mongoMgr.update(cond, update, false, false, "thread");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a one-item alert source with appKey "CapCreate" and event "create" and hands it to
	 * AlertManager. Any failure, such as a session without userProfileInfo, is printed and only
	 * the alert is lost.
	 */
	private void sendCapCreatedNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo) {

		try {
			System.out.println("sendCapCreatedNotification -------------");
			
			HttpSession session = event.getSession(false);

			// The sender profile is read from the current HTTP session and passed on as a JSON
			// string.
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			data.put("appKey", "CapCreate");
			data.put("event", "create");

			ActionEvent evt = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList SRC = new BasicDBList();
			SRC.add(data);
			// The alert engine receives its input as the string form of a one-element list under
			// the "src" parameter.
			evt.setParameter("src", SRC.toString());
			alert_mgr.executeAlertEnginePolicy(evt);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies this CAP's condition into parentCAPCondition on every thread whose
	 * recentData.parentId is this thread id. If condition is absent, the stored value is whatever
	 * get returns for a missing key.
	 */
	private void updateCapConditionInChilds(MongoDBManager m_mongoMgr, BasicDBObject availData, int threadId){
		try{
			m_mongoMgr.update(new BasicDBObject("recentData.parentId", threadId), 
							new BasicDBObject("$set",
								new BasicDBObject("recentData.parentCAPCondition", availData.get("condition"))), 
								false, true, "thread");
		}catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Same fan-out as updateCapConditionInChilds, but for CAPStatus, writing an empty list when
	 * the CAP has none.
	 */
	private void updateChildStatusAsCAPStatus(int threadId, BasicDBObject data, BasicDBObject availData, BasicDBObject confData,	MongoDBManager m_mongoMgr) {
		
		try {
			
			BasicDBList capStatus = (availData.keySet().contains("CAPStatus") ? (BasicDBList) availData.get("CAPStatus") : new BasicDBList());
			
			m_mongoMgr.update(new BasicDBObject("recentData.parentId", threadId), 
					new BasicDBObject("$set",
						new BasicDBObject("recentData.parentCAPStatus", capStatus)), 
						false, true, "thread");
		}catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	/**
	 * Links a new CAP back to where it came from, in two independent parts. The first uses the
	 * event's otherInfo to write a row into a grid on an audit thread. The second uses
	 * recentData.sourceId to push a CAP summary onto the source's child thread with bundleId 8011.
	 */
	private void updateAuditInfo(ActionEvent event, MongoDBManager m_mongoMgr, int threadId, BasicDBObject recentData) {
		
		try{
			BasicDBObject auditInfo = event.getBasicDBObject("otherInfo") != null ? event.getBasicDBObject("otherInfo") : new BasicDBObject();
			
			// An empty or absent otherInfo skips the grid write, but the sourceId part still runs.
			if(!auditInfo.equals(new BasicDBObject())){
				int issueId = event.getInt("issueId");
				String auditId = auditInfo.getString("childId");
				String targetGrid = auditInfo.getString("gridName");
				int gridIndex = auditInfo.getInt("gridIndex");
				
				BasicDBObject update = new BasicDBObject();
				
				BasicDBObject newRecord = new BasicDBObject().append("slNo", gridIndex+1)
								 .append("issueId", issueId)
								 .append("capId", threadId);
				
				// Writes the row at a fixed array index instead of appending. For example,
				// gridName "g" and gridIndex 2 set "recentData.g.2" to a row whose slNo is 3.
				update.append("$set", new BasicDBObject("recentData."+targetGrid+"."+gridIndex, newRecord));
				
				m_mongoMgr.update(new BasicDBObject("id", Integer.parseInt(auditId)), update, false, false, "thread");
			}
			
			// sourceId is stored as a string; absence maps to 0, which means there is no source to
			// update.
			int sourceId = recentData.get("sourceId") != null ? Integer.parseInt(recentData.getString("sourceId")) : 0;
			
			if(sourceId != 0){
				BasicDBObject sourceInfo = m_mongoMgr.findOne(new BasicDBObject("id", sourceId), new BasicDBObject(), "thread");
				
				BasicDBObject sourceConfig = (BasicDBObject) sourceInfo.get("configData");
				
				// A source whose configData has no childThreads list throws here, and the
				// exception is printed by the catch below.
				BasicDBList childThreads = (BasicDBList) sourceConfig.get("childThreads");
				
				int sourceLastThreadId = 0;
				
				for(int i = 0; i < childThreads.size(); i++){
					BasicDBObject child = (BasicDBObject) childThreads.get(i);
					// bundleId is compared as a string, so a child stored with a numeric or
					// differently formatted value does not match.
					if(child.getString("bundleId").equals("8011"))
					{
						sourceLastThreadId = Integer.parseInt(child.getString("id"));
						break;
					}
				}
				// When no child with that bundleId exists, nothing is written for the source.
				if(sourceLastThreadId == 0){
					return;
				}else{
					// Only the first CAPStatus element is recorded; CAPStatusDate is left empty
					// and action is fixed to "View".
					BasicDBObject auditCAPDetails = new BasicDBObject("CAPId",recentData.get("cap_Id"))
															.append("CAPStatus", ((BasicDBList)recentData.get("CAPStatus")).get(0))
															.append("CAPStatusDate","")
															.append("CAPThreadID", threadId)
															.append("action","View");
					
					m_mongoMgr.update(new BasicDBObject("id", sourceLastThreadId) , 
							new BasicDBObject("$push",
									new BasicDBObject("recentData.auditCAPDetails", auditCAPDetails)), false, false, "thread");
				}
			}else{
				return;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats the current instant with the given pattern and time zone id. For example,
	 * "MM-dd-yyyy" with "America/Los_Angeles" yields the Pacific calendar date. An invalid pattern
	 * returns "".
	 */
	private String getDateString(String format, String timeZone) {

		String dateString = "";
		try {
			Date startTime = new Date();
			TimeZone pstTimeZone = TimeZone.getTimeZone(timeZone);
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(pstTimeZone);
			dateString = formatter.format(startTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateString;
	}
	
	/**
	 * Copies the compliance staff selection, with its _DataSet companion, into
	 * complianceApproverName on the child with bundleId 8105 under this thread. Absent source
	 * fields are written as empty lists.
	 */
	private void updateCapClosure(BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		try{
			BasicDBList complianceDepartmentStaffName = (BasicDBList) (availData.get("complianceDepartmentStaffName") != null ? availData.get("complianceDepartmentStaffName") : new BasicDBList());
			BasicDBList complianceDepartmentStaffName_DataSet = (BasicDBList) (availData.get("complianceDepartmentStaffName_DataSet") != null ? availData.get("complianceDepartmentStaffName_DataSet") : new BasicDBList());
			
			BasicDBObject cond = new BasicDBObject("bundleId", 8105).append("recentData.parentId", threadId);
			
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.complianceApproverName", complianceDepartmentStaffName).append("recentData.complianceApproverName_DataSet", complianceDepartmentStaffName_DataSet));
			
			m_mongoMgr.update(cond, update, false, false, "thread");
		}catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Same source fields as updateCapClosure, but written as departmentApproverName on the child
	 * with bundleId 8104.
	 */
	private void updateCompDeptReview(BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		try{
			BasicDBList complianceDepartmentStaffName = (BasicDBList) (availData.get("complianceDepartmentStaffName") != null ? availData.get("complianceDepartmentStaffName") : new BasicDBList());
			BasicDBList complianceDepartmentStaffName_DataSet = (BasicDBList) (availData.get("complianceDepartmentStaffName_DataSet") != null ? availData.get("complianceDepartmentStaffName_DataSet") : new BasicDBList());
			
			BasicDBObject cond = new BasicDBObject("bundleId", 8104).append("recentData.parentId", threadId);
			
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.departmentApproverName", complianceDepartmentStaffName).append("recentData.departmentApproverName_DataSet", complianceDepartmentStaffName_DataSet));
			
			m_mongoMgr.update(cond, update, false, false, "thread");
		}catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	/**
	 * Applies three independent rules driven by CAPStatus, condition and CAPAdhocStatus. An empty
	 * CAPStatus makes get(0) throw, so none of the rules run and the error is only printed.
	 */
	private void updateAsCapDetailStatus(int threaId, BasicDBObject parentInfo,	BasicDBObject availData, BasicDBObject confData, MongoDBManager m_mongoMgr) {
		
		try{ 
			BasicDBList condition = (availData.keySet().contains("condition") ? (BasicDBList) availData.get("condition") : new BasicDBList());
			BasicDBList capStatus = (availData.keySet().contains("CAPStatus") ? (BasicDBList) availData.get("CAPStatus") : new BasicDBList());
			
			BasicDBList capAdhocStatus = (availData.keySet().contains("CAPAdhocStatus") ? (BasicDBList) availData.get("CAPAdhocStatus") : new BasicDBList());
			
			String adHocStatus = capAdhocStatus.size() > 0 ? (String) capAdhocStatus.get(0) : "";
			
			BasicDBList issueCorrectionAssignedToUsers = (availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList) availData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
			BasicDBList issueCorrectionAssignedToUsers_DataSet = (availData.keySet().contains("issueCorrectionAssignedToUsers_DataSet") ? (BasicDBList) availData.get("issueCorrectionAssignedToUsers_DataSet") : new BasicDBList());
			
			// Overwrites configData in the caller's payload with newConfigData so that getStepId
			// resolves steps from the configuration sent with this reply.
			parentInfo.put("configData", (BasicDBObject) parentInfo.get("newConfigData"));
			
			// "CAP Requested" reopens the Issue Correction step: it becomes active with
			// subProcessStatus "CAP In Progress".
			if( ((String) capStatus.get(0)).equals("CAP Requested") ){
				
				int issueCorrId = getStepId(parentInfo, "Issue Correction");
				
				m_mongoMgr.update(new BasicDBObject("id", issueCorrId), new BasicDBObject("$set", 
						new BasicDBObject("recentData.subProcessStatus", "CAP In Progress").append("active", true)), false, false, "thread");
			}
			
			// Tracking with condition Risk shares the Compliance Department Review step with the
			// first Issue Correction assignee. Both lists must be non-empty, or the exception is
			// caught and the ad hoc rule below is skipped.
			if( ((String) capStatus.get(0)).equals("Tracking") && ((String) condition.get(0)).equals("Risk") ){
				
				int CDRId = getStepId(parentInfo, "Compliance Department Review");
				
				m_mongoMgr.find(new BasicDBObject("id", CDRId), new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
				
				// A single $push appends one value to each of the two arrays, so sharedWith and
				// sharedWith_DataSet grow in step.
				m_mongoMgr.update(new BasicDBObject("id", CDRId), new BasicDBObject("$push", 
						new BasicDBObject("recentData.sharedWith",issueCorrectionAssignedToUsers.get(0))
						.append("recentData.sharedWith_DataSet", issueCorrectionAssignedToUsers_DataSet.get(0))), false, false, "thread");
				
			}
			
			// Any of these three ad hoc statuses puts every child with bundleId 8102, 8104 or 8105
			// under this thread on hold and marks it inactive.
			if( adHocStatus.equals("Fine/Sanction Under Appeal by Health Plan") || adHocStatus.equals("On Hold") || adHocStatus.equals("Retracted"))
			{
				BasicDBList updateBundleIds = new BasicDBList();

				updateBundleIds.add(8102);
				updateBundleIds.add(8104);
				updateBundleIds.add(8105);
	
				m_mongoMgr.update(new BasicDBObject("recentData.parentId", threaId).append("bundleId", new BasicDBObject ("$in", updateBundleIds)), 
						new BasicDBObject("$set", new BasicDBObject("recentData.subProcessStatus", "On Hold").append("active", false)), false, true, "thread");
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps capStatusTrackerGrid as a history of distinct consecutive statuses and always writes
	 * the whole grid back, even when nothing was appended.
	 */
	public void addCapStatusChangeLog(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBList Status, int threadId) {
		
		try{
			BasicDBList capStatusTrackerGrid = (recentData.keySet().contains("capStatusTrackerGrid") ? (BasicDBList) recentData.get("capStatusTrackerGrid") : new BasicDBList());
			// Only the last entry is compared, so a status that returns after a different one is
			// logged again.
			BasicDBObject lastStatus = capStatusTrackerGrid.size() > 0 ? (BasicDBObject) capStatusTrackerGrid.get(capStatusTrackerGrid.size() - 1) : null;
			
			// Comparison ignores case. For example, a last entry of "Tracking" with a new
			// "tracking" appends nothing, while a new "Closed" appends a row.
			if(lastStatus == null || !lastStatus.getString("capStatus").equalsIgnoreCase( (String) Status.get(0))){
				Date startTime = new Date();
				TimeZone pstTimeZone = TimeZone.getTimeZone("America/Los_Angeles");
				SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
				formatter.setTimeZone(pstTimeZone);
				
				String formattedDate = formatter.format(startTime);
				
				BasicDBObject currentStatus = new BasicDBObject("capStatus",Status.get(0)).append("statusChangeDate",formattedDate);
				// The date is stamped as MM-dd-yyyy in the America/Los_Angeles zone, independent
				// of server time zone.
				capStatusTrackerGrid.add(currentStatus);
			}
			m_mongoMgr.update(new BasicDBObject("id", threadId), 
					new BasicDBObject("$set", new BasicDBObject("recentData.capStatusTrackerGrid", capStatusTrackerGrid)), false, false, "thread");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up a child step's thread id by case-insensitive displayName in
	 * parentInfo.configData.childThreads. It returns 0 when the step is missing or an entry cannot
	 * be parsed.
	 */
	private int getStepId(BasicDBObject parentInfo , String StepName) {
		
		int id = 0;
		try{
			BasicDBObject parentConfigData = (parentInfo.keySet().contains("configData") ? (BasicDBObject) parentInfo.get("configData") : new BasicDBObject());
			
			BasicDBList childThreads =  (parentConfigData.keySet().contains("childThreads") ? (BasicDBList) parentConfigData.get("childThreads") : new BasicDBList());
			
			for(int j=0;j<childThreads.size();j++){
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(StepName)) {
					id = Integer.parseInt(childObj.getString("id"));
					break;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Runs only when commentsOnCAPDtls is non-empty. It adds the comment to the top of
	 * capDtlsCommentsGrid, mirrors the grid to the Issue Correction step, clears the input field
	 * and, when notifying is allowed, alerts the owners.
	 */
	public void updateComment(ActionEvent event, BasicDBObject threadInfo,BasicDBObject recentData,BasicDBObject configData,int threadId,MongoDBManager m_mongoMgr) throws Exception{
		String commentsOnCAPDtls=recentData.keySet().contains("commentsOnCAPDtls") ? recentData.getString("commentsOnCAPDtls"):"";
		BasicDBList shareWith = new BasicDBList();
		String notifyUsers=recentData.keySet().contains("notifyUsers") ? recentData.getString("notifyUsers") : "";
		
		if(commentsOnCAPDtls.equals("") == false){
			HttpSession session = event.getSession(false);

			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			String from=senderProfile.getString("name");
			
			String functionHeadName = "";

			BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) 	(recentData.get("issueCorrectionAssignedToUsers") != null ? recentData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
			
			BasicDBList functionalOwnerName = (BasicDBList) (recentData.get("functionalOwnerName") != null ? recentData.get("functionalOwnerName") : new BasicDBList());
			BasicDBList executiveOwnerName = new BasicDBList();
			// A fresh list is filled so that adding functional owners and assignees does not
			// extend the executiveOwnerName list held in recentData.
			executiveOwnerName.addAll((BasicDBList) (recentData.get("executiveOwnerName") != null ? recentData.get("executiveOwnerName") : new BasicDBList()));

			executiveOwnerName.addAll(functionalOwnerName);
			executiveOwnerName.addAll(issueCorrectionAssignedToUsers);
			
			// User profile threads (bundleId 7100) whose userID is in the combined owner list
			// supply the display names for the "to" column.
			BasicDBObject query = new BasicDBObject("bundleId", 7100)
					.append("recentData.userID", new BasicDBObject("$in", executiveOwnerName));
			
			BasicDBList functionHeadThread = m_mongoMgr.find(query, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			
			for(Object threads : functionHeadThread){
				
				BasicDBObject threadObj = (BasicDBObject) threads;
				
				BasicDBObject recentDataObj = (BasicDBObject) threadObj.get("recentData");
				
				// Builds a comma-separated list of "First Last" names in the order the find
				// returns threads, for example "Ann Lee, Raj Das".
				if(functionHeadName == "")
					functionHeadName += recentDataObj.getString("userFirstName")+" "+recentDataObj.getString("userLastName");
				else
					functionHeadName += ", "+recentDataObj.getString("userFirstName")+" "+recentDataObj.getString("userLastName"); 
			}

			BasicDBList capDtlsCommentsGrid=(recentData.keySet().contains("capDtlsCommentsGrid") ? (BasicDBList) recentData.get("capDtlsCommentsGrid") : new BasicDBList());
			// Uses the client-sent commentSentDate when present, otherwise the server's
			// Date.toString() text.
			String commentDate=recentData.keySet().contains("commentSentDate") ? recentData.getString("commentSentDate"):new Date().toString();
			BasicDBList auditActiveInfo = recentData.keySet().contains("isActiveProcess") ? (BasicDBList) recentData.get("isActiveProcess") : new BasicDBList();
			String notificationEnableFlag=	recentData.keySet().contains("notificationEnableFlag") ? recentData.getString("notificationEnableFlag") : "";
			// "Yes" only when both notification checkboxes are "checked" and the process is
			// active; the same test decides the to/from columns and whether the alert is sent.
			String notifyStatus=(notificationEnableFlag.equals("checked") && notifyUsers.equals("checked") && auditActiveInfo.size() > 0 &&  auditActiveInfo.get(0).equals("Yes")) ? "Yes" : "No" ;

			BasicDBObject capDtlsCommentsGridObj = new BasicDBObject();
			if(notificationEnableFlag.equals("checked") && notifyUsers.equals("checked") && auditActiveInfo.size() > 0 &&  auditActiveInfo.get(0).equals("Yes")){
				capDtlsCommentsGridObj = new BasicDBObject("id", capDtlsCommentsGrid.size() + 1)
						.append("commentDate", commentDate)
						.append("comment", commentsOnCAPDtls)
						.append("notificationStatus", notifyStatus)
						.append("to", functionHeadName).append("from", from);
			}else{
				capDtlsCommentsGridObj = new BasicDBObject("id", capDtlsCommentsGrid.size() + 1).append("commentDate", commentDate).append("comment", commentsOnCAPDtls).append("notificationStatus", notifyStatus).append("to", "").append("from", "");
			}
			
			// Put the new comment at the top of the grid
			Collections.reverse(capDtlsCommentsGrid);
			capDtlsCommentsGrid.add(capDtlsCommentsGridObj);
			Collections.reverse(capDtlsCommentsGrid);
			
			// The id given above is provisional; makeOrder renumbers from the top. For example, a
			// grid [c2 id 2, c1 id 1] with a new comment becomes [new, c2, c1] with ids 1, 2 and
			// 3.
			BasicDBList orderedData = makeOrder(capDtlsCommentsGrid);
			
			// The Issue Correction step receives the same ordered grid, so both threads show
			// identical comment history.
			updateIssueCorrectionStep(configData, orderedData, m_mongoMgr);
			
			// Clearing commentsOnCAPDtls after saving keeps the same comment from being added
			// again on the next reply.
			m_mongoMgr.update(new BasicDBObject("id",threadId), 
								new BasicDBObject("$set",
										new BasicDBObject("recentData.capDtlsCommentsGrid", orderedData)
													.append("recentData.commentsOnCAPDtls", "")), false, false, "thread");
			
			if(notificationEnableFlag.equals("checked") && notifyUsers.equals("checked") && auditActiveInfo.size() > 0 &&  auditActiveInfo.get(0).equals("Yes")){
				sendCapAnalystCommentNotification(event, recentData, executiveOwnerName, commentsOnCAPDtls, shareWith, threadInfo);
			}
		}

	}
	
	/**
	 * Renumbers each object's id to its 1-based position. It changes the objects in place, so the
	 * input list sees the new ids too.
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
	 * Same alert flow as the creation alert, with appKey "CapAnalystComment" and event "update".
	 * The combined owner and assignee list is passed as issueCorrectionOwner.
	 */
	private void sendCapAnalystCommentNotification(ActionEvent event, BasicDBObject recentData,
			BasicDBList issueCorrectionOwner, String commentsOnCAPDtls, BasicDBList shareWith, BasicDBObject threadInfo) {
		try {
			System.out.println("sendCapAnalystCommentNotification -------------");
			
			HttpSession session = event.getSession(false);

			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("issueCorrectionOwner", issueCorrectionOwner)
					.append("commentsOnCAPDtls", commentsOnCAPDtls)
					.append("shareWith", shareWith)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			data.put("appKey", "CapAnalystComment");
			data.put("event", "update");

			ActionEvent evt = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList SRC = new BasicDBList();
			SRC.add(data);
			evt.setParameter("src", SRC.toString());
			alert_mgr.executeAlertEnginePolicy(evt);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends the Issue Correction "Assignment" alert through the same AlertManager flow, carrying
	 * the current recentData, the raw reply payload and the sender profile.
	 */
	private void issueCorrectionAssignment(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo) 
	{
		try 
		{
			System.out.println("sendCapCreatedNotification -------------");
			HttpSession session = event.getSession(false);

			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());

			data.put("appKey", "IssueCorrection");
			data.put("event", "Assignment");

			ActionEvent evt = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList SRC = new BasicDBList();
			SRC.add(data);
			evt.setParameter("src", SRC.toString());
			alert_mgr.executeAlertEnginePolicy(evt);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the ordered comment grid into the Issue Correction child's issueCorrectnComntsGrid
	 * and clears its commentsOnIssueCorrection field.
	 */
	private void updateIssueCorrectionStep(BasicDBObject configData, BasicDBList capDtlsCommentsGrid, MongoDBManager m_mongoMgr)
	{
		try{
			int childThreadId = 0;
			
			BasicDBList childThreads =  (configData.keySet().contains("childThreads") ? (BasicDBList) configData.get("childThreads") : new BasicDBList());
			
			BasicDBObject childObj = null;
			
			if(childThreads.size()>0){
				
				for (Object child : childThreads) {

					childObj = (BasicDBObject) child;

					if (childObj.getString("displayName").equalsIgnoreCase("Issue Correction")) 
					{
						childThreadId = Integer.parseInt(childObj.getString("id"));
						break;
					}
				}
			}
			// Without an Issue Correction child in configData, no write is made.
			if(childThreadId != 0){
				m_mongoMgr.update(new BasicDBObject("id", childThreadId), 
						new BasicDBObject("$set", new BasicDBObject("recentData.issueCorrectnComntsGrid", capDtlsCommentsGrid).append("recentData.commentsOnIssueCorrection", "")), false, false, "thread");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches the issue by its issue_Id string together with bundleId 2042.
	 */
	private void updateIssueStatus(MongoDBManager m_mongoMgr, BasicDBObject availData) {
		try{
			String issue_Id = availData.keySet().contains("issue_Id") ? availData.getString("issue_Id") : "";
			
			if( !(issue_Id.equals("")) ){
				
				BasicDBObject cond = new BasicDBObject("recentData.issue_Id", issue_Id).append("bundleId", 2042);

				BasicDBObject set = new BasicDBObject("$set",
						new BasicDBObject("recentData.issueStatus", "In Progress"));
				
				m_mongoMgr.update(cond, set, false, false, "thread");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends this CAP's summary to each linked issue's capInfoForIssueSection and flags the issue
	 * with isCapCreated "Yes".
	 */
	public void updateCapDetailsInIssue(int threadId, BasicDBObject recentData, int bundleId, int boxId, MongoDBManager m_mongoMgr){
		try{
			
			System.out.println("updateCapDetailsInIssue----------------------");
			
			BasicDBList issueInfoForCapSection = (recentData.keySet().contains("issueInfoForCapSection") ? (BasicDBList) recentData.get("issueInfoForCapSection") : new BasicDBList());
			
			BasicDBList severity = (recentData.keySet().contains("severity") ? (BasicDBList) recentData.get("severity") : new BasicDBList());
			BasicDBList condition = (recentData.keySet().contains("condition") ? (BasicDBList) recentData.get("condition") : new BasicDBList());
			BasicDBList CAPStatus = (recentData.keySet().contains("CAPStatus") ? (BasicDBList) recentData.get("CAPStatus") : new BasicDBList());
			
			BasicDBObject issueInfoForCapSectionObj = null;
			
			for(Object Obj : issueInfoForCapSection){
				
				issueInfoForCapSectionObj = (BasicDBObject) Obj;
				
				// Entries without an issueId parse as 0 and are skipped; a non-numeric value
				// throws and stops the loop for the remaining entries.
				int issueId = Integer.parseInt(issueInfoForCapSectionObj.keySet().contains("issueId") ? issueInfoForCapSectionObj.getString("issueId") : "0");
				
				if(issueId != 0){
					
					// A read-modify-write of the issue: the whole recentData is loaded here and
					// written back below, so the append is built on the copy just read.
					BasicDBObject issueObj = m_mongoMgr.findOne( new BasicDBObject("id", issueId), "thread");
					
					BasicDBObject issueObjRecentData = (BasicDBObject) issueObj.get("recentData");
					
					BasicDBList capInfoForIssueSection = (issueObjRecentData.keySet().contains("capInfoForIssueSection") ? (BasicDBList) issueObjRecentData.get("capInfoForIssueSection") : new BasicDBList());
				
					BasicDBObject capDetails = new BasicDBObject();
					
					capDetails.put("capId", threadId);
					capDetails.put("capBundleId", bundleId);
					capDetails.put("capBoxId", boxId);
					capDetails.put("severity", severity.size() > 0 ? severity.get(0) : "" );
					capDetails.put("condition", condition.size() > 0 ? condition.get(0) : "");
					capDetails.put("CAPStatus", CAPStatus.size() > 0 ? CAPStatus.get(0) : "");
					
					capInfoForIssueSection.add(capDetails);
					// Severity, condition and CAPStatus keep only their first element, or "" when
					// the list is empty.
					issueObjRecentData.put("capInfoForIssueSection", capInfoForIssueSection);
					issueObjRecentData.put("isCapCreated", "Yes");
				
					// Replaces the issue's entire recentData with the modified copy rather than
					// setting individual fields.
					m_mongoMgr.update(new BasicDBObject("id", issueId), new BasicDBObject("$set", new BasicDBObject("recentData", issueObjRecentData)), false, false, "thread");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	
	/**
	 * Copies the CAP's issue fields into the Issue Correction thread in one $set, mostly under
	 * IC_-prefixed names. Absent fields are written as "", except offerExtrnalReqGrid, which
	 * defaults to an empty list.
	 */
	private void updateIssueDetailInIssueCorrection(MongoDBManager m_mongoMgr, int threadId, BasicDBObject recentData)	{
		
		try{
			BasicDBObject issueDetails = new BasicDBObject();
			
			issueDetails.put("recentData.IC_issueCreatedBy", recentData.keySet().contains("issueCreatedBy") ? recentData.get("issueCreatedBy") : "");
			issueDetails.put("recentData.IC_issueName", recentData.keySet().contains("issueName") ? recentData.get("issueName") : "" );
			issueDetails.put("recentData.IC_issueDesc", recentData.keySet().contains("issueDesc") ? recentData.get("issueDesc") : "");
			
			issueDetails.put("recentData.IC_issueReporter", recentData.keySet().contains("issueReporter") ? recentData.get("issueReporter") : "");
			issueDetails.put("recentData.IC_issueReporter_DataSet", recentData.keySet().contains("issueReporter_DataSet") ? recentData.get("issueReporter_DataSet") : "");
			
			issueDetails.put("recentData.IC_notificationArea", recentData.keySet().contains("notificationArea") ? recentData.get("notificationArea") : "");
			issueDetails.put("recentData.IC_implications", recentData.keySet().contains("implications") ? recentData.get("implications") : "");
			issueDetails.put("recentData.IC_otherImplications", recentData.keySet().contains("otherImplications") ? recentData.get("otherImplications") : "");
			
			issueDetails.put("recentData.IC_functionalArea", recentData.keySet().contains("functionalArea") ? recentData.get("functionalArea") : "");
			issueDetails.put("recentData.IC_functionalOwnerName", recentData.keySet().contains("functionalOwnerName") ? recentData.get("functionalOwnerName") : "");
			issueDetails.put("recentData.IC_functionalOwnerName_DataSet", recentData.keySet().contains("functionalOwnerName_DataSet") ? recentData.get("functionalOwnerName_DataSet") : "");
			
			// Several source fields are written under two target names: executiveOwnerName also
			// fills departmentOwnerName, and functionalOwnerName also fills
			// delegatedAssociateName.
			issueDetails.put("recentData.IC_executiveOwnerNameandTitle", recentData.keySet().contains("executiveOwnerName") ? recentData.get("executiveOwnerName") : "");
			issueDetails.put("recentData.IC_executiveOwnerNameandTitle_DataSet", recentData.keySet().contains("executiveOwnerName_DataSet") ? recentData.get("executiveOwnerName_DataSet") : "");
			
			issueDetails.put("recentData.IC_regulatoryRequirement", recentData.keySet().contains("regulatoryRequirement") ? recentData.get("regulatoryRequirement") : "");
			
			issueDetails.put("recentData.IC_dateIssueStarted", recentData.keySet().contains("dateIssueStarted") ? recentData.get("dateIssueStarted") : "" );
			issueDetails.put("recentData.IC_dateIssueIdentified", recentData.keySet().contains("dateIssueIdentified") ? recentData.get("dateIssueIdentified") : "" );
			issueDetails.put("recentData.IC_issueIdentified", recentData.keySet().contains("issueIdentified") ? recentData.get("issueIdentified") : "" );
			issueDetails.put("recentData.IC_listtheattachments", recentData.keySet().contains("listtheattachments") ? recentData.get("listtheattachments") : "");
			issueDetails.put("recentData.IC_offerAnyBackground", recentData.keySet().contains("offerAnyBackground") ? recentData.get("offerAnyBackground") : "");
			issueDetails.put("recentData.IC_fineOrMonetarySanc", recentData.keySet().contains("fineOrMonetarySanc") ? recentData.get("fineOrMonetarySanc") : "");
			issueDetails.put("recentData.IC_externalAgencyName", recentData.keySet().contains("externalAgencyName") ? recentData.get("externalAgencyName") : "");
			issueDetails.put("recentData.IC_finePaidDate", recentData.keySet().contains("finePaidDate") ? recentData.get("finePaidDate") : "");
			issueDetails.put("recentData.IC_offerExtrnalReqGrid", recentData.keySet().contains("offerExtrnalReqGrid") ? recentData.get("offerExtrnalReqGrid") : new BasicDBList());
			issueDetails.put("recentData.IC_extDraftDueDate", recentData.keySet().contains("extDraftDueDate") ? recentData.get("extDraftDueDate") : "" );
			issueDetails.put("recentData.IC_issueInfoForCapSection", recentData.keySet().contains("issueInfoForCapSection") ? recentData.get("issueInfoForCapSection") : "" );
			
			issueDetails.put("recentData.IC_auditId", recentData.keySet().contains("auditId") ? recentData.get("auditId") : "");
			issueDetails.put("recentData.IC_kpiId", recentData.keySet().contains("kpiId") ? recentData.get("kpiId") : "" );
			
			issueDetails.put("recentData.capDtls_contracts", recentData.keySet().contains("capDtls_contracts") ? recentData.get("capDtls_contracts") : "" );

			issueDetails.put("recentData.capDtls_planType", recentData.keySet().contains("capDtls_planType") ? recentData.get("capDtls_planType") : "" );
			issueDetails.put("recentData.capDtls_stOrDept", recentData.keySet().contains("capDtls_stOrDept") ? recentData.get("capDtls_stOrDept") : "" );
			
			issueDetails.put("recentData.delegatedAssociateName", recentData.keySet().contains("functionalOwnerName") ? recentData.get("functionalOwnerName") : "");
			issueDetails.put("recentData.delegatedAssociateName_DataSet", recentData.keySet().contains("functionalOwnerName_DataSet") ? recentData.get("functionalOwnerName_DataSet") : "");
			
			issueDetails.put("recentData.departmentOwnerName", recentData.keySet().contains("executiveOwnerName") ? recentData.get("executiveOwnerName") : "");
			issueDetails.put("recentData.departmentOwnerName_DataSet", recentData.keySet().contains("executiveOwnerName_DataSet") ? recentData.get("executiveOwnerName_DataSet") : "");
			
			issueDetails.put("recentData.IC_subFunctionalArea", recentData.keySet().contains("subFunctionalArea") ? recentData.get("subFunctionalArea") : "");
			issueDetails.put("recentData.IC_subOperationalElement", recentData.keySet().contains("subOperationalElement") ? recentData.get("subOperationalElement") : "");
			// The source key here is capDtls_subContract_PBP, while the target name drops the
			// capDtls_ prefix.
			issueDetails.put("recentData.IC_subContract_PBP", recentData.keySet().contains("capDtls_subContract_PBP") ? recentData.get("capDtls_subContract_PBP") : "");
			
			issueDetails.put("recentData.IC_notifctnAreaStRegNotice", recentData.keySet().contains("notifctnAreaStRegNotice") ? recentData.get("notifctnAreaStRegNotice") : "");
			
			//Source info
			issueDetails.put("recentData.sourceName", recentData.keySet().contains("sourceName") ? recentData.get("sourceName") : "");
			issueDetails.put("recentData.sourceId", recentData.keySet().contains("sourceId") ? recentData.get("sourceId") : "");
			
			issueDetails.put("recentData.IC_auditObservationsRefGrid", recentData.keySet().contains("auditObservationsRefGrid") ? recentData.get("auditObservationsRefGrid") : "");
			issueDetails.put("recentData.IC_auditIssueFindingsRefGrid", recentData.keySet().contains("auditIssueFindingsRefGrid") ? recentData.get("auditIssueFindingsRefGrid") : "");
			
			issueDetails.put("recentData.IC_secondaryFunctionalArea", recentData.keySet().contains("secondaryFunctionalArea") ? recentData.get("secondaryFunctionalArea") : "");
			issueDetails.put("recentData.capDtls_LineOfBusiness", recentData.keySet().contains("capDtls_LineOfBusiness") ? recentData.get("capDtls_LineOfBusiness") : "");
			
			//Update in Issue Correction info
			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set",issueDetails), false, false, "thread");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}

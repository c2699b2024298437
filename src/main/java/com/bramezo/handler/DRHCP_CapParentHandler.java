/*
 * Handles the lifecycle events of a CAP thread stored in the "thread" collection, and the mode
 * passed to execute decides which work runs. On creation it assigns a yearly CAP number, seeds
 * owner and status fields, marks the linked issue as in progress, records the CAP in the grid of
 * the originating audit, and sends a creation alert. On replies it copies approver lists to child
 * steps and logs comments. While the process is flagged active, it also syncs status, status
 * history and issue details into child threads. A "Cancelled" status instead deactivates the CAP
 * and its children, alerts users and unlinks the CAP from its source audit. The helpers share one
 * MongoDBManager instance and the incoming recentData object, and most of them catch and print
 * their own exceptions, so one failed update does not stop the steps after it.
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
 * The only field is the static logger, so every other piece of state lives inside a single execute
 * call and is passed explicitly between the helpers.
 */
public class DRHCP_CapParentHandler implements IHandler {

	/**
	 * Used only in a few catch blocks, next to printStackTrace, to record the exception text.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	/**
	 * Entry point for every thread event. Values are pulled from data before the try block, so a
	 * missing or mistyped key there (for example a non-integer "id") propagates to the caller.
	 * Failures inside the try block are only logged. Modes other than thread creation, first reply
	 * and next reply run the extraction but change nothing.
	 */
	@Override
	@SuppressWarnings("unused")
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		// The decrypted properties text is loaded into props below; nothing else in this method
		// reads it.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() +FS+ "WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject dataAvail = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// A created thread carries its payload under recentData, configData, id and ownerId. Reply
		// events use newRecentData, newConfigData and threadId, and the owner is nested under
		// data.ownerId. The else branch therefore serves every non-creation mode.
		if(mode ==IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// configData may be absent on creation, so an empty object stands in and later lookups
			// simply find no keys.
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		}
		else {
			availData = (BasicDBObject) data.get("newRecentData");
			// When "data" is missing, the empty object makes getString("ownerId") return null
			// rather than throw.
			dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData =  (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
		
		System.out.println("Available data in ProcessHandler file------------------------------"+data.toString());

		try {
			if(mode ==IHandler.ON_THREAD_CREATED) {
				System.out.println("insert mode ProcessHandler function------------------------------"+data.toString());
				
				BasicDBObject cond = new BasicDBObject();
				cond.put("id", threadId);
				BasicDBList capAdmin = new BasicDBList();
				capAdmin.add(ownerId);
				// Combines the current calendar year with the next value of the "cap_id_seq"
				// sequence. For example, year Y and sequence value 57 produce "Y-CAP-57". Each
				// creation consumes one sequence value even if a later step fails.
				String cap_Id = (Calendar.getInstance().get(Calendar.YEAR)) + "-CAP-" + m_mongoMgr.getSequenceNextVal("cap_id_seq") ;
				// The new number is also written into the in-memory availData so that
				// updateIssueStatus and the creation notification see the same cap_Id that is
				// stored in the thread.
				availData.put("cap_Id", cap_Id);
				// Dot-notation $set keys change only these recentData fields of the thread and
				// leave the rest of recentData as stored. The creator becomes both the single
				// stakeholder and the single CAP admin.
				BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.boxId",121)
						.append("recentData.cap_Id", cap_Id)
						.append("recentData.stakeHolders", new String[] {ownerId})
						.append("recentData.capAdmin", capAdmin)
						.append("recentData.issueStatus", "In Progress"));
				m_mongoMgr.update(cond, set, false, false, "thread");
				// Order on creation: the stored thread is updated first, then the linked issue,
				// then the audit grid, and the alert goes last so it carries the final cap_Id.
				updateIssueStatus(m_mongoMgr,availData);
				updateAuditInfo(event,m_mongoMgr,threadId);
				sendCapCreatedNotification(event,availData,data);
			}
			else if(mode ==IHandler.ON_FIRST_REPLY || mode ==IHandler.ON_NEXT_REPLY){ 
				// CAPStatus is expected as a list whose first element is the current status. If it
				// is missing or empty, the exception is caught by the outer catch and no reply
				// work happens.
				BasicDBList CAPStatusArr = (BasicDBList) availData.get("CAPStatus");
				String CAPStatus = CAPStatusArr.get(0).toString();
				if(!CAPStatus.equals("Cancelled")) {
					BoxParentProcess boxParent  = new BoxParentProcess(event,availData,confData,threadId,mode,ownerId);
					// isActiveProcess is also a single-element list. Only a first element equal to
					// "Yes" enables the status and issue synchronisation further down.
					BasicDBList auditActiveInfo = availData.keySet().contains("isActiveProcess") ? (BasicDBList) availData.get("isActiveProcess") : new BasicDBList();
					// These three calls run on every non-cancelled reply, whether or not the
					// process is active. Approver lists are pushed to the child steps and any
					// pending comment is recorded first.
					updateCompDeptReview(availData,m_mongoMgr,threadId);
					updateCapClosure(availData,m_mongoMgr,threadId);
					updateComment(event,data,availData,confData,threadId,m_mongoMgr);
					if(auditActiveInfo.size()>0 && auditActiveInfo.get(0).equals("Yes")) {
						// Passes the whole event data as parentInfo. updateAsCapDetailStatus
						// copies newConfigData into its configData key, and getStepId reads the
						// child list from there.
						updateAsCapDetailStatus(data,availData,confData,m_mongoMgr);
						addCapStatusChangeLog(m_mongoMgr,availData,(BasicDBList) availData.get("CAPStatus"),threadId);
						// Looks up the child step named "Issue Correction" case-insensitively and
						// stops at the first match. issueCorrId stays 0 when no child has that
						// name.
						BasicDBList childThreads = (BasicDBList) (confData.keySet().contains("childThreads") ? confData.get("childThreads") : new BasicDBList());
						int issueCorrId = 0;
						if(childThreads.size()>0) {
							for(Object child:childThreads) {
								BasicDBObject childObj = (BasicDBObject)child;
								if(childObj.getString("displayName").equalsIgnoreCase("Issue Correction")) {
									issueCorrId = Integer.parseInt(childObj.getString("id"));
									break;
								}
							}
						}
						updateIssueDetailInIssueCorrection(m_mongoMgr,issueCorrId,availData);
						updateCapExtensionReviewDetails(m_mongoMgr,threadId,availData);
					}
					
				}
				else {// Cap Cancelled 
					System.out.println("---------CAP Cancelled------------");
					m_mongoMgr.update(new BasicDBObject("id",availData.getInt("bramezoUID")), new BasicDBObject("$set",new BasicDBObject("active",false)), false, false, "thread");
					// Here the boolean pair is false, true, unlike the single-thread update above.
					// This follows the driver's upsert, multi order, so all matching child threads
					// are changed rather than one.
					m_mongoMgr.update(new BasicDBObject("recentData.parentId",availData.getInt("bramezoUID")), new BasicDBObject("$set",new BasicDBObject("active",false)), false, true, "thread");
					m_mongoMgr.update(new BasicDBObject("recentData.parentThreadId",availData.getInt("bramezoUID")), new BasicDBObject("$set",new BasicDBObject("active",false)), false, true, "thread");
					sendCancelCAPNotification(event,availData,data);
					// Only a CAP that records a "source" audit has grid rows to unlink.
					if(availData.keySet().contains("source")) {
						updateCAPOrigin(availData,m_mongoMgr);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Finds the audit thread whose recentData.audit_Id equals the cancelled CAP's source. It then
	 * clears this CAP from the correctiveActionsMappingGrid of that audit's "Field Work" step and
	 * of its "CAP"/"CAPs" step.
	 */
	private void updateCAPOrigin(BasicDBObject availData,MongoDBManager m_mongoMgr) {
		System.out.println("----------Inside updateCAPOrigin due to cap cancelled-------------");
		String capOrigin = availData.getString("source");
		BasicDBObject origin = m_mongoMgr.findOne(new BasicDBObject("recentData.audit_Id",capOrigin),"thread");
		// The update only proceeds when the returned document actually has an id, which guards the
		// case where no audit matches.
		if(origin.keySet().contains("id")) {
			System.out.println("----------origin - "+origin.getInt("id")+"-------------");
			BasicDBObject configData =(BasicDBObject) origin.get("configData");
			BasicDBList chldThreads = (BasicDBList) configData.get("childThreads");
			int fieldWorkStepId = 0;
			int capStepId = 0;
			// There is no break in this loop, so if several children share a display name, the
			// last one wins. An id of 0 means the step was not found and is skipped below.
			if(chldThreads.size() >0) {
				for(Object childThread:chldThreads) {
					BasicDBObject obj = (BasicDBObject)childThread;
					if(obj.getString("displayName").equals("Field Work")) {
						fieldWorkStepId = Integer.parseInt(obj.getString("id"));
					}
					if(obj.getString("displayName").equals("CAP") || obj.getString("displayName").equals("CAPs")) {
						capStepId = Integer.parseInt(obj.getString("id"));
					}
				}
			}
	
			//FieldWork Process
			if(fieldWorkStepId != 0) {
				BasicDBObject fieldWorkStep = m_mongoMgr.findOne(new BasicDBObject("id",fieldWorkStepId), "thread");
				if(fieldWorkStep.keySet().contains("id")) {
					System.out.println("---------Updating fieldwork step-------------");
					BasicDBList correctiveActionsMappingGrid = new BasicDBList();
					 // The grid is read, edited in memory and written back whole. Only the first
					 // row whose capId equals the CAP's bramezoUID (compared as strings) has its
					 // capId blanked; the row itself stays in the grid.
					 correctiveActionsMappingGrid = (BasicDBList)((BasicDBObject)fieldWorkStep.get("recentData")).get("correctiveActionsMappingGrid");
					 for(Object obj:correctiveActionsMappingGrid) {
						 BasicDBObject capMapObj = (BasicDBObject) obj;
						 if(capMapObj.getString("capId").equals(availData.getString("bramezoUID"))) {
							 capMapObj.append("capId", "");
							 break;
						 }
					 }
					m_mongoMgr.update(new BasicDBObject("id",fieldWorkStepId), new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionsMappingGrid",correctiveActionsMappingGrid)), false, false, "thread");
				}
			}
			
			//CAP top process
			if(capStepId != 0) {
				// Same unlinking as the Field Work block, applied to the CAP step's own copy of
				// the mapping grid.
				BasicDBObject capStep = m_mongoMgr.findOne(new BasicDBObject("id",capStepId), "thread");
				if(capStep.keySet().contains("id")) {
					System.out.println("---------Updating CAP step-------------");
					BasicDBList correctiveActionsMappingGrid = new BasicDBList();
					correctiveActionsMappingGrid = (BasicDBList)((BasicDBObject)capStep.get("recentData")).get("correctiveActionsMappingGrid");
					 for(Object obj:correctiveActionsMappingGrid) {
						 BasicDBObject capMapObj = (BasicDBObject) obj;
						 if(capMapObj.getString("capId").equals(availData.getString("bramezoUID"))) {
							 capMapObj.append("capId", "");
							 break;
						 }
					 }
					 m_mongoMgr.update(new BasicDBObject("id",capStepId), new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionsMappingGrid",correctiveActionsMappingGrid)), false, false, "thread");
				}
			}
		}
	}

	/**
	 * Builds an alert payload of the CAP data, the raw thread info and the sender's profile,
	 * tagged with appKey "CAP CANCELLED". It hands the payload to the alert engine on a fresh
	 * ActionEvent. Any failure, including a missing session or profile, is printed and swallowed,
	 * so cancellation still finishes.
	 */
	public void sendCancelCAPNotification(ActionEvent eventObjRecvd,BasicDBObject availData,BasicDBObject threadInfo){
		try {
			System.out.println("send CAP Cancelled Notification -------------");
			// getSession(false) returns null when no session exists. The next line would then
			// throw, and that exception ends in the catch below.
			HttpSession session = eventObjRecvd.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data  = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "CAP CANCELLED");
			data.put("event", "create");
			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			// The alert engine receives its input as the string form of a one-element list under
			// the "src" parameter.
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same payload shape as the cancellation alert, tagged "CAP CREATION" with event "create".
	 */
	public void sendCapCreatedNotification(ActionEvent eventObjRecvd,BasicDBObject availData,BasicDBObject threadInfo){
			try {
				System.out.println("send CAP Created Notification -------------");
				HttpSession session = eventObjRecvd.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data  = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
				data.put("appKey", "CAP CREATION");
				data.put("event", "create");
				ActionEvent sendEventObj = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				sendEventObj.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(sendEventObj);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
	}
	
	@SuppressWarnings("unused")
	private void sendCapAssignmentNotification(ActionEvent eventObjRecvd, BasicDBObject availData,
			BasicDBObject threadInfo) {
		try {
			System.out.println("auditScopeAssignmentNotification -------------");
		HttpSession session = eventObjRecvd.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data  = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
		data.put("appKey", "CAP ASSIGNMENT NOTIFICATION");
		data.put("event", "create/update");
		ActionEvent sendEventObj = new ActionEvent();
		AlertManager alert_mgr = new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
		sendEventObj.setParameter("src", src.toString());
		alert_mgr.executeAlertEnginePolicy(sendEventObj);
	}
	catch(Exception e) {
		e.printStackTrace();
	}		
	}
	
	/**
	 * When the event carries an "otherInfo" object, this writes a row linking the new CAP to the
	 * defect in the named grid of the audit threads. An absent or empty otherInfo leaves
	 * everything untouched.
	 */
	private void updateAuditInfo(ActionEvent event, MongoDBManager m_mongoMgr, int threadId) {
		try {
			
			BasicDBObject auditInfo = event.getBasicDBObject("otherInfo") !=null ? event.getBasicDBObject("otherInfo") : new BasicDBObject();
			if(!auditInfo.equals(new BasicDBObject())) {
				String auditId = auditInfo.getString("childId");
				String targetGrid = auditInfo.getString("gridName");
				int gridIndex = auditInfo.getInt("gridIndex");
				String defId = auditInfo.getString("defId");
				
				BasicDBObject update = new BasicDBObject();
				// The row's slNo is the grid index plus one, and the row is placed at that index
				// through dot notation. For example, gridName "capGrid" with gridIndex 2 sets
				// recentData.capGrid.2 to {slNo: 3, capId: threadId, defId}, replacing whatever
				// was at position 2.
				BasicDBObject newRecord = new BasicDBObject("slNo",gridIndex+1)
						.append("capId",threadId)
						.append("defId", defId); 
				update.append("$set", new BasicDBObject("recentData."+targetGrid+"."+gridIndex, newRecord));
				// The same row is written to the thread with id childId and to the thread whose id
				// is one lower. childId must parse as an integer, or the catch below skips both
				// writes.
				m_mongoMgr.update(new BasicDBObject("id",Integer.parseInt(auditId)),update, false, false, "thread");
				m_mongoMgr.update(new BasicDBObject("id",Integer.parseInt(auditId)-1),update, false, false, "thread");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getDateString(String format,String timezone) {
		String dateString = "";
		try {
			Date startTime = new Date();
			TimeZone pstTimeZone = TimeZone.getTimeZone(timezone);
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(pstTimeZone);
			dateString =  formatter.format(startTime);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return dateString;
	}
		
	/**
	 * Copies the compliance staff list and its data set into the child thread of bundle 8105 that
	 * has this CAP as parentId, under complianceApproverName. Missing source lists become empty
	 * lists, so the child's fields are then cleared.
	 */
	private void updateCapClosure(BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		try {
			BasicDBList complianceDepartmentStaffName = (BasicDBList) (availData.get("complianceDepartmentStaffName") != null ? availData.get("complianceDepartmentStaffName") : new BasicDBList());
			BasicDBList complianceDepartmentStaffName_DataSet =(BasicDBList) (availData.get("complianceDepartmentStaffName_DataSet") != null ? availData.get("complianceDepartmentStaffName_DataSet") : new BasicDBList());
			BasicDBObject cond = new BasicDBObject("bundleId",8105).append("recentData.parentId",threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.complianceApproverName",complianceDepartmentStaffName).append("recentData.complianceApproverName_DataSet", complianceDepartmentStaffName_DataSet));
			m_mongoMgr.update(cond, update, false, false, "thread");
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Does the same copy as updateCapClosure, but targets the bundle 8104 child and its
	 * departmentApproverName fields.
	 */
	private void updateCompDeptReview(BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		try {
			BasicDBList complianceDepartmentStaffName = (BasicDBList) (availData.get("complianceDepartmentStaffName") != null ? availData.get("complianceDepartmentStaffName") : new BasicDBList());
			BasicDBList complianceDepartmentStaffName_DataSet =(BasicDBList) (availData.get("complianceDepartmentStaffName_DataSet") != null ? availData.get("complianceDepartmentStaffName_DataSet") : new BasicDBList());
			BasicDBObject cond = new BasicDBObject("bundleId",8104).append("recentData.parentId",threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.departmentApproverName",complianceDepartmentStaffName).append("recentData.departmentApproverName_DataSet", complianceDepartmentStaffName_DataSet));
			m_mongoMgr.update(cond, update, false, false, "thread");
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Moves child steps according to the CAP status. "CAP Requested" activates Issue Correction as
	 * "CAP In Progress". The ad hoc statuses Fine/Sanction Under Appeal, On Hold and Retracted put
	 * Issue Correction, Compliance Department Review and Closure on hold and deactivate them. An
	 * empty CAPStatus list throws on get(0) and is caught, so no step changes.
	 */
	private void updateAsCapDetailStatus(BasicDBObject parentInfo, BasicDBObject availData, BasicDBObject confData, MongoDBManager m_mongoMgr) {
		try {
			BasicDBList capStatus = (BasicDBList)(availData.keySet().contains("CAPStatus") ?  availData.get("CAPStatus") : new BasicDBList());
			BasicDBList capAdhocStatus = (BasicDBList)(availData.keySet().contains("CAPAdhocStatus") ?  availData.get("CAPAdhocStatus") : new BasicDBList());
			String adHocStatus = capAdhocStatus.size()>0 ? (String)capAdhocStatus.get(0) : "";
			// Replacing configData with newConfigData on the caller's object is what lets
			// getStepId see the child list of this reply. It also changes the data object that
			// execute passes on to later calls.
			parentInfo.put("configData", (BasicDBObject)parentInfo.get("newConfigData"));
			if( ((String)capStatus.get(0)).equals("CAP Requested")) {
				int issueCorrId = getStepId(parentInfo, "Issue Correction"); 
				m_mongoMgr.update(new BasicDBObject("id",issueCorrId), new BasicDBObject("$set",new BasicDBObject("recentData.subProcessStatus","CAP In Progress").append("active", true)), false, false, "thread");
			}
			
			// The ad hoc check runs independently of the first check, so both updates can happen
			// in one call.
			if( adHocStatus.equals("Fine/Sanction Under Appeal by Health Plan") ||
				adHocStatus.equals("On Hold") ||
							adHocStatus.equals("Retracted")) {
				int issueCorrId = getStepId(parentInfo, "Issue Correction"); 
				int compDeptRevId = getStepId(parentInfo, "Compliance Department Review"); 
				int capClosId = getStepId(parentInfo, "Closure");
				BasicDBList ids = new BasicDBList();
				ids.add(issueCorrId);
				ids.add(compDeptRevId);
				ids.add(capClosId);
				
				// Matches all three ids at once with $in. Any step that was not found contributes
				// an id of 0 to the list.
				m_mongoMgr.update(new BasicDBObject("id",new BasicDBObject("$in",ids)), new BasicDBObject("$set",new BasicDBObject("recentData.subProcessStatus", "On Hold").append("active", false)), false, true, "thread");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a history row only when the status has changed. It then writes the grid back and sets
	 * recentData.isCompleted to true on the thread in every successful call.
	 */
	public void addCapStatusChangeLog(MongoDBManager m_mongoMgr,BasicDBObject recentData,BasicDBList Status,int threadId) {
		try {
			BasicDBList capStatusTrackerGrid = (BasicDBList) (recentData.keySet().contains("capStatusTrackerGrid") ? recentData.get("capStatusTrackerGrid") : new BasicDBList());
			BasicDBObject lastStatus = (capStatusTrackerGrid.size() > 0 ? (BasicDBObject) capStatusTrackerGrid.get(capStatusTrackerGrid.size() - 1) : new BasicDBObject());
			// A row is appended only if the grid already has a last entry with a capStatus that
			// differs from the new status, ignoring case. For example, last "Open" and new
			// "Closed" appends {capStatus: "Closed", statusChangeDate}. An empty grid never gets
			// its first row here.
			if((lastStatus.get("capStatus")!= null) && !(lastStatus.getString("capStatus").equalsIgnoreCase((String)Status.get(0)))) {
				Date startTime = new Date();
				// The change date uses the MM-dd-yyyy pattern in the America/Los_Angeles zone,
				// regardless of the server's default zone.
				TimeZone pstTimeZone = TimeZone.getTimeZone("America/Los_Angeles");
				SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
				formatter.setTimeZone(pstTimeZone);
				String formattedDate =  formatter.format(startTime);
				BasicDBObject currentStatus = new BasicDBObject("capStatus",Status.get(0)).append("statusChangeDate", formattedDate);
				capStatusTrackerGrid.add(currentStatus);
			}
			m_mongoMgr.update(new BasicDBObject("id",threadId),  new BasicDBObject("$set",new BasicDBObject("recentData.capStatusTrackerGrid", capStatusTrackerGrid).append("recentData.isCompleted", true)), false, false, "thread");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the integer id of the first configData.childThreads entry whose displayName matches
	 * StepName, ignoring case. It returns 0 when configData, the list or a match is missing, or
	 * when the id does not parse.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		int id = 0;
		try {
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBObject());
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
			for(int j=0 ;j < childThreads.size(); j++) {
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(StepName)) {
					id = Integer.parseInt(childObj.getString("id"));
					break;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Records a pending CAP comment only when commentsOnCAPDtls is non-empty. The new comment is
	 * prepended to capDtlsCommentsGrid, the grid is mirrored into the Issue Correction step, and
	 * the input field is cleared. A notification goes out only under the active, notify-enabled
	 * conditions. Unlike most helpers, it lets exceptions propagate to execute.
	 */
	public void updateComment(ActionEvent event,BasicDBObject threadInfo, BasicDBObject recentData,BasicDBObject configData, int threadId, MongoDBManager m_mongoMgr)throws Exception {
		
		String commentsOnCAPDtls = (recentData.keySet().contains("commentsOnCAPDtls") ? recentData.getString("commentsOnCAPDtls") : "");
		
		BasicDBList shareWith = new BasicDBList(); 
		String notifyUsers = (recentData.keySet().contains("notifyUsers") ? recentData.getString("notifyUsers") : "");
		
		if(!(commentsOnCAPDtls.equals(""))) {
		
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			String from = senderProfile.getString("name");
			String functionHeadName = "";
			
			BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) (recentData.get("issueCorrectionAssignedToUsers") != null ? recentData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
			BasicDBList functionalOwnerName = (BasicDBList) (recentData.get("functionalOwnerName") != null ? recentData.get("functionalOwnerName") : new BasicDBList());
			BasicDBList executiveOwnerName = new BasicDBList();
			// The owners go into a new list, so adding the functional owners and the Issue
			// Correction assignees does not grow the executiveOwnerName list held in recentData.
			// This merged list is both the user query filter and the recipient list passed to the
			// alert.
			executiveOwnerName.addAll((BasicDBList) (recentData.get("executiveOwnerName") != null ? recentData.get("executiveOwnerName") : new BasicDBList()));
		
			
			executiveOwnerName.addAll(functionalOwnerName);
			executiveOwnerName.addAll(issueCorrectionAssignedToUsers);
			
			// Finds the bundle 7100 threads whose userID is any of the merged owner ids, and their
			// names become the comment's "to" text.
			BasicDBObject query = new BasicDBObject("bundleId",7100).append("recentData.userID", new BasicDBObject("$in",executiveOwnerName));
			System.out.println("query >>>>>>>>>"+query.toString());
			
			 BasicDBList functionHeadThread = m_mongoMgr.find(query,new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			 for(Object threads:functionHeadThread) {
				 BasicDBObject threadObj = (BasicDBObject)threads;
				 BasicDBObject recentDataObj = (BasicDBObject)threadObj.get("recentData");
				 // The first name is appended without a separator and later ones after ", ". For
				 // example, two matches give "F1 L1, F2 L2".
				 if(functionHeadName == "") {
					 functionHeadName = functionHeadName + recentDataObj.getString("userFirstName") + " " + recentDataObj.getString("userLastName");
				 }
				 else {
					 functionHeadName = functionHeadName +", "+ recentDataObj.getString("userFirstName") + " " + recentDataObj.getString("userLastName");
					 
				 }
			 }
			 
			BasicDBList capDtlsCommentsGrid = (BasicDBList) (recentData.keySet().contains("capDtlsCommentsGrid") ? recentData.get("capDtlsCommentsGrid") : new BasicDBList());
			// Falls back to the current time's Date.toString() text when the form sent no
			// commentSentDate.
			String commentDate = (recentData.keySet().contains("commentSentDate") ? recentData.getString("commentSentDate") : new Date().toString());
			BasicDBList auditActiveInfo = recentData.keySet().contains("isActiveProcess") ? (BasicDBList) recentData.get("isActiveProcess") : new BasicDBList();
			String notificationEnableFlag = (recentData.keySet().contains("notificationEnableFlag") ? recentData.getString("notificationEnableFlag") : "");
			
			// "Yes" requires all four conditions: notificationEnableFlag and notifyUsers both
			// equal "checked", and isActiveProcess starts with "Yes". Without them, the stored row
			// also gets empty "to" and "from" fields.
			String notifyStatus = (notificationEnableFlag.equals("checked") && (notifyUsers.equals("checked")) && (auditActiveInfo.size() >0) && auditActiveInfo.get(0).equals("Yes") ) ? "Yes" : "No"; 
			
			BasicDBObject capDtlsCommentsGridObj = new BasicDBObject();
			
			if(notificationEnableFlag.equals("checked") && (notifyUsers.equals("checked")) && (auditActiveInfo.size() >0) && auditActiveInfo.get(0).equals("Yes") ) {
				capDtlsCommentsGridObj = new BasicDBObject("id",capDtlsCommentsGrid.size()+1)
						.append("commentDate", commentDate)
						.append("comment", commentsOnCAPDtls)
						.append("notificationStatus", notifyStatus)
						.append("to", functionHeadName)
						.append("from", from);
			}
			else {
				capDtlsCommentsGridObj = new BasicDBObject("id",capDtlsCommentsGrid.size()+1)
						.append("commentDate", commentDate)
						.append("comment", commentsOnCAPDtls)
						.append("notificationStatus", notifyStatus)
						.append("to", "")
						.append("from", "");
			}
			
			// Reversing, appending and reversing again puts the new comment first. For example,
			// [A, B] becomes [B, A], then [B, A, C], then [C, A, B].
			Collections.reverse(capDtlsCommentsGrid);
			capDtlsCommentsGrid.add(capDtlsCommentsGridObj);
			Collections.reverse(capDtlsCommentsGrid);

			// Renumbering follows list position, so in that example C gets id 1, A gets 2 and B
			// gets 3. The provisional id set above is overwritten.
			BasicDBList orderedData = makeOrder(capDtlsCommentsGrid);
			
			// The Issue Correction step receives the same ordered grid before the CAP thread
			// itself is updated.
			updateIssueCorrectionStep(configData,orderedData,m_mongoMgr);
			m_mongoMgr.update(new BasicDBObject("id",threadId), new BasicDBObject("$set",new BasicDBObject("recentData.capDtlsCommentsGrid", orderedData).append("recentData.commentsOnCAPDtls", "")), false, false, "thread");
			
			if(notificationEnableFlag.equals("checked") && (notifyUsers.equals("checked")) && (auditActiveInfo.size() >0) && auditActiveInfo.get(0).equals("Yes") ) {
				sendCapAnalystCommentNotification(event,recentData,executiveOwnerName,commentsOnCAPDtls,shareWith,threadInfo);
			}
		}
	}
	
	/**
	 * Returns a new list holding the same objects, with each object's "id" overwritten by its
	 * 1-based position. The input objects are therefore changed in place. If a non-object element
	 * makes the cast fail, the list returned holds only the elements before it.
	 */
	private BasicDBList makeOrder(BasicDBList data) {
		BasicDBList orderedData = new BasicDBList();
	
		try {
			for(int i=0; i < data.size(); i++) {
				BasicDBObject obj = (BasicDBObject)data.get(i);
				obj.put("id", i + 1);
				orderedData.add(obj);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return orderedData;
	}
	
	/**
	 * Sends the comment alert with appKey "CapAnalystComment" and event "update". It carries the
	 * merged owner list as issueCorrectionOwner, the comment text and the shareWith list, which
	 * updateComment always passes empty.
	 */
	private void sendCapAnalystCommentNotification(ActionEvent event2,BasicDBObject recentData,
			BasicDBList issueCorrectionOwner,String commentsOnCAPDtls, BasicDBList shareWith,BasicDBObject threadInfo) {
		try {
			System.out.println("sendCapAnalystCommentNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data  = new BasicDBObject("recentData", recentData)
					.append("issueCorrectionOwner", issueCorrectionOwner)
					.append("commentsOnCAPDtls", commentsOnCAPDtls)
					.append("shareWith", shareWith)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "CapAnalystComment");
			data.put("event", "update");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			System.out.println("Data-------------"+data.toString());
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}

	private void issueCorrectionAssignment(ActionEvent event2, BasicDBObject recentData,
            BasicDBObject threadInfo) {
		try {
			System.out.println("sendCapCreatedNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data  = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "IssueCorrection");
			data.put("event", "Assignment");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}

   /**
    * Writes the comment grid into the first child named "Issue Correction" and clears that step's
    * comment input. Nothing is written when no such child exists.
    */
   private void updateIssueCorrectionStep(BasicDBObject configData,BasicDBList capDtlsCommentsGrid,MongoDBManager m_mongoMgr) {
	   try {
		   int childThreadId = 0;
		   BasicDBList childThreads = (BasicDBList)(configData.keySet().contains("childThreads") ? configData.get("childThreads") : new BasicDBList());
		   if(childThreads.size() >0) {
			   for(Object child:childThreads) {
				   BasicDBObject childObj = (BasicDBObject)child;
				   if(childObj.getString("displayName").equalsIgnoreCase("Issue Correction")) {
					   childThreadId = Integer.parseInt(childObj.getString("id"));
					   break;
				   }
			   }
		   }
		   if(childThreadId !=0) {
			   m_mongoMgr.update(new BasicDBObject("id",childThreadId), new BasicDBObject("$set",new BasicDBObject("recentData.issueCorrectnComntsGrid", capDtlsCommentsGrid).append("recentData.commentsOnIssueCorrection", "")), false, false, "thread");
		   }
	   }
	   catch(Exception e) {
		   e.printStackTrace();
	   }
   }
	
	/**
	 * Marks the bundle 2042 issue thread with a matching issue_Id as "In Progress". A missing
	 * lookUpIssueModule counts as "True", so only an explicit other value, or an empty issue_Id,
	 * skips the update.
	 */
	private void updateIssueStatus(MongoDBManager m_mongoMgr,BasicDBObject availData) {
		try {
			String lookUpIssueModule = availData.keySet().contains("lookUpIssueModule")? availData.getString("lookUpIssueModule"):"True";
			if(lookUpIssueModule.equalsIgnoreCase("True")) {
				String issue_Id = availData.keySet().contains("issue_Id")? availData.getString("issue_Id"):"";
				if(!issue_Id.equals("")) {
					BasicDBObject cond = new BasicDBObject("recentData.issue_Id",issue_Id).append("bundleId", 2042);
					BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.issueStatus","In Progress"));
					m_mongoMgr.update(cond, set, false, false, "thread");
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/********** Code to update CAP details in respective issues STARTS************/
	
	public void updateCapDetailsInIssue(int threadId,BasicDBObject recentData, int bundleId, int boxId, MongoDBManager m_mongoMgr) {
		// For each entry in issueInfoForCapSection that has a non-zero issueId, this loads that
		// issue thread, appends a summary of this CAP, and rewrites the issue's whole recentData
		// with isCapCreated set to "Yes". The summary holds the ids plus the first severity,
		// condition and CAPStatus values, or "" for each one missing. Each call appends a new
		// summary, so repeated calls for one CAP add repeated rows.
		try {
			System.out.println("updateCapDetailsInIssue----------------------");
			String lookUpIssueModule = recentData.keySet().contains("lookUpIssueModule")? recentData.getString("lookUpIssueModule"):"True";
			if(lookUpIssueModule.equalsIgnoreCase("True")) {
				BasicDBList issueInfoForCapSection = (BasicDBList) (recentData.keySet().contains("issueInfoForCapSection") ? recentData.get("issueInfoForCapSection") : new BasicDBList());
				BasicDBList severity = (BasicDBList) (recentData.keySet().contains("severity") ? recentData.get("severity") : new BasicDBList());
				BasicDBList condition = (BasicDBList) (recentData.keySet().contains("condition") ? recentData.get("condition") : new BasicDBList());
				BasicDBList CAPStatus = (BasicDBList) (recentData.keySet().contains("CAPStatus") ? recentData.get("CAPStatus") : new BasicDBList());
				System.out.println("issueInfoForCapSection----------------------"+issueInfoForCapSection.toString());
				for(Object Obj:issueInfoForCapSection) {
						BasicDBObject issueInfoForCapSectionObj =  (BasicDBObject) Obj;
						// An entry without issueId defaults to "0" and is skipped. A non-numeric
						// issueId throws and ends the loop through the outer catch.
						int issueId = Integer.parseInt(issueInfoForCapSectionObj.keySet().contains("issueId")? issueInfoForCapSectionObj.getString("issueId") :"0") ;
						
						System.out.println("issueId----------------------"+issueId+"");
						if(issueId !=0) {
							BasicDBObject issueObj =m_mongoMgr.findOne(new BasicDBObject("id",issueId),"thread");
							BasicDBObject issueObjRecentData = (BasicDBObject) issueObj.get("recentData");
							BasicDBList capInfoForIssueSection = (BasicDBList)(issueObjRecentData.keySet().contains("capInfoForIssueSection") ? issueObjRecentData.get("capInfoForIssueSection") : new BasicDBList());
							BasicDBObject capDetails = new BasicDBObject();
							capDetails.put("capId", threadId);
							capDetails.put("capBundleId", bundleId);
							capDetails.put("capBoxId", boxId);
							capDetails.put("severity", severity.size()>0 ? severity.get(0) :"");
							capDetails.put("condition",condition.size()>0 ? condition.get(0) :"");
							capDetails.put("CAPStatus", CAPStatus.size()>0 ? CAPStatus.get(0) :"");
							capInfoForIssueSection.add(capDetails);
							issueObjRecentData.put("capInfoForIssueSection", capInfoForIssueSection);
							issueObjRecentData.put("isCapCreated", "Yes");
							m_mongoMgr.update(new BasicDBObject("id",issueId), new BasicDBObject("$set",new BasicDBObject("recentData",issueObjRecentData)), false, false, "thread");
						}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	/********** Code to update CAP details in respective issues ENDS************/
	
	private void updateIssueDetailInIssueCorrection(MongoDBManager m_mongoMgr, int threadId, BasicDBObject recentData) {
		// Copies the issue fields of the CAP into the Issue Correction thread in a single $set,
		// adding the IC_ prefix. Each field missing from recentData becomes "", except
		// offerExtrnalReqGrid, which becomes an empty list. Functional and executive owners are
		// also copied a second time as the delegated associate and department owner.
		try {
			BasicDBObject issueDetails = new BasicDBObject();
			String lookUpIssueModule = recentData.keySet().contains("lookUpIssueModule")? recentData.getString("lookUpIssueModule"):"True";
			if(lookUpIssueModule.equalsIgnoreCase("True")) {
				issueDetails.put("recentData.IC_issueCreatedBy", recentData.keySet().contains("issueCreatedBy")? recentData.get("issueCreatedBy"):"");
				issueDetails.put("recentData.IC_issueName", recentData.keySet().contains("issueName")? recentData.get("issueName"):"");
				issueDetails.put("recentData.IC_issueDesc", recentData.keySet().contains("issueDesc")? recentData.get("issueDesc"):"");
				issueDetails.put("recentData.IC_issueReporter", recentData.keySet().contains("issueReporter")? recentData.get("issueReporter"):"");
				issueDetails.put("recentData.IC_issueReporter_DataSet", recentData.keySet().contains("issueReporter_DataSet")? recentData.get("issueReporter_DataSet"):"");
				issueDetails.put("recentData.IC_notificationArea", recentData.keySet().contains("notificationArea")? recentData.get("notificationArea"):"");
				issueDetails.put("recentData.IC_implications", recentData.keySet().contains("implications")? recentData.get("implications"):"");
				issueDetails.put("recentData.IC_otherImplications", recentData.keySet().contains("otherImplications")? recentData.get("otherImplications"):"");
				issueDetails.put("recentData.IC_functionalArea", recentData.keySet().contains("functionalArea")? recentData.get("functionalArea"):"");
				issueDetails.put("recentData.IC_functionalOwnerName", recentData.keySet().contains("functionalOwnerName")? recentData.get("functionalOwnerName"):"");
				issueDetails.put("recentData.IC_functionalOwnerName_DataSet", recentData.keySet().contains("functionalOwnerName_DataSet")? recentData.get("functionalOwnerName_DataSet"):"");
				issueDetails.put("recentData.IC_executiveOwnerNameandTitle", recentData.keySet().contains("executiveOwnerName")? recentData.get("executiveOwnerName"):"");
				issueDetails.put("recentData.IC_executiveOwnerNameandTitle_DataSet", recentData.keySet().contains("executiveOwnerName_DataSet")? recentData.get("executiveOwnerName_DataSet"):"");
				issueDetails.put("recentData.IC_regulatoryRequirement", recentData.keySet().contains("regulatoryRequirement")? recentData.get("regulatoryRequirement"):"");
				issueDetails.put("recentData.IC_dateIssueStarted", recentData.keySet().contains("dateIssueStarted")? recentData.get("dateIssueStarted"):"");
				issueDetails.put("recentData.IC_dateIssueIdentified", recentData.keySet().contains("dateIssueIdentified")? recentData.get("dateIssueIdentified"):"");
				issueDetails.put("recentData.IC_issueIdentified", recentData.keySet().contains("issueIdentified")? recentData.get("issueIdentified"):"");
				issueDetails.put("recentData.IC_listtheattachments", recentData.keySet().contains("listtheattachments")? recentData.get("listtheattachments"):"");
				issueDetails.put("recentData.IC_offerAnyBackground", recentData.keySet().contains("offerAnyBackground")? recentData.get("offerAnyBackground"):"");
				
				issueDetails.put("recentData.IC_fineOrMonetarySanc", recentData.keySet().contains("fineOrMonetarySanc")? recentData.get("fineOrMonetarySanc"):"");
				issueDetails.put("recentData.IC_externalAgencyName", recentData.keySet().contains("externalAgencyName")? recentData.get("externalAgencyName"):"");
				issueDetails.put("recentData.IC_finePaidDate", recentData.keySet().contains("finePaidDate")? recentData.get("finePaidDate"):"");
				
				issueDetails.put("recentData.IC_offerExtrnalReqGrid", recentData.keySet().contains("offerExtrnalReqGrid")? recentData.get("offerExtrnalReqGrid"):new BasicDBList());
				issueDetails.put("recentData.IC_extDraftDueDate", recentData.keySet().contains("extDraftDueDate")? recentData.get("extDraftDueDate"):"");
				issueDetails.put("recentData.IC_issueInfoForCapSection", recentData.keySet().contains("issueInfoForCapSection")? recentData.get("issueInfoForCapSection"):"");
				
				issueDetails.put("recentData.capDtls_contracts", recentData.keySet().contains("capDtls_contracts")? recentData.get("capDtls_contracts"):"");
				issueDetails.put("recentData.capDtls_planType", recentData.keySet().contains("capDtls_planType")? recentData.get("capDtls_planType"):"");
				issueDetails.put("recentData.capDtls_stOrDept", recentData.keySet().contains("capDtls_stOrDept")? recentData.get("capDtls_stOrDept"):"");
				issueDetails.put("recentData.delegatedAssociateName", recentData.keySet().contains("functionalOwnerName")? recentData.get("functionalOwnerName"):"");
				issueDetails.put("recentData.delegatedAssociateName_DataSet", recentData.keySet().contains("functionalOwnerName_DataSet")? recentData.get("functionalOwnerName_DataSet"):"");
				issueDetails.put("recentData.departmentOwnerName", recentData.keySet().contains("executiveOwnerName")? recentData.get("executiveOwnerName"):"");
				issueDetails.put("recentData.departmentOwnerName_DataSet", recentData.keySet().contains("executiveOwnerName_DataSet")? recentData.get("executiveOwnerName_DataSet"):"");
				
				m_mongoMgr.update(new BasicDBObject("id",threadId), new BasicDBObject("$set",issueDetails), false, false, "thread"); 
				
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the bundle 6190 task whose parentThreadId is this CAP and whose taskName is "Issue
	 * Correction". It copies the CAP's capExtensionTable into that task's IC_capExtensionTable.
	 */
	private void updateCapExtensionReviewDetails(MongoDBManager m_mongoMgr,int threadId,BasicDBObject recentData) {
		try {
			System.out.println("parent recentData >>>>>>>>>"+recentData.toString());
			System.out.println("threadId >>>>>>>>>"+threadId);
			BasicDBObject whereQuery = new  BasicDBObject();
			whereQuery.put("bundleId", 6190);
			whereQuery.put("recentData.parentThreadId",threadId);
			whereQuery.put("recentData.taskName","Issue Correction");
			BasicDBObject taskInfo = new BasicDBObject();
			taskInfo=m_mongoMgr.findOne(whereQuery, "thread");
			System.out.println("taskInfo >>>>>>>>>"+taskInfo.toString());
			// If the task found has no id, getInt throws, the exception is caught, and nothing is
			// written.
			m_mongoMgr.update(new BasicDBObject("id",taskInfo.getInt("id")), new BasicDBObject("$set",new BasicDBObject("recentData.IC_capExtensionTable",recentData.get("capExtensionTable"))), false, false, "thread");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	

}

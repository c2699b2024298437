/*
 * Reacts to thread events for bundle ids 3031, 3032 and 3033. execute reads the thread's recent
 * data, whose location differs between thread creation and replies, then updates the parent
 * thread's polDraftStatus and sends alert-engine notifications. On creation it also stamps the new
 * thread with a generated task id through updatePolicyTaskId. On a reply whose status field reads
 * Completed, the 3031 and 3032 paths first ask checkPolicyReviewComplete or
 * checkPolicyApproveComplete whether every sibling under the same parent is done before marking
 * the parent. Every notification method wraps the data with the sender's profile from the HTTP
 * session, passes it to AlertManager and swallows its own failures.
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
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class PolicyTaskHandler implements IHandler
{
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	
	/**
	 * Dispatches on mode, then on bundle id. Modes other than thread creation, first reply and
	 * next reply read the fields but act on nothing. Each bundle branch is independent, so a
	 * bundle id outside 3031 to 3033 sends no notification and changes no parent status.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event,int mode) throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId=0;
		String FS = File.separator;
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject dataAvail = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";
		// Mode decides where the fields live. On creation they sit at the top of data under
		// recentData, configData, id and bundleId. On replies the recent data is newRecentData,
		// the thread id is threadId, and configData and ownerId sit inside the nested data object.
		// A missing configData or data falls back to an empty object rather than null.
		if(mode ==IHandler.ON_THREAD_CREATED)
		{
			 availData = (BasicDBObject)data.get("recentData");
			 confData = ((BasicDBObject)(data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject()));
			 // getInt throws when the key is absent, so a payload without the thread id or
			 // bundleId stops execute before any update.
			 threadId = data.getInt("id");
			 bundleId = data.getInt("bundleId");
			 ownerId = data.getString("ownerId");
			
		}
		else
		{
			availData = (BasicDBObject)data.get("newRecentData");
			  dataAvail = ((BasicDBObject)(data.keySet().contains("data") ? data.get("data") : new BasicDBObject()));
			 confData = ((BasicDBObject)(dataAvail.keySet().contains("configData") ? dataAvail.get("configData") : new BasicDBObject()));
			 threadId = data.getInt("threadId");
			 bundleId = data.getInt("bundleId");
			 ownerId = dataAvail.getString("ownerId");
		}
		System.out.println("Available data is ------------------------------"+data.toString());
		System.out.println("mode------->>>>"+mode);
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		if(mode == IHandler.ON_THREAD_CREATED)
		{
			if(bundleId == 3031)
			{
			updateParentPolicyStatus(availData,"Review In Progress",m_mongoMgr);
			policyReviewInitiateNotification(event,availData,data);
			}
			if(bundleId == 3032)
			{
			updateParentPolicyStatus(availData,"Approval In Progress",m_mongoMgr);
			policyApproveInitiateNotification(event,availData,data);
			}
			if(bundleId == 3033)
			{
			policyTaskInitiateNotification(event,availData,data);
			}
			// Runs for every created thread after its bundle branch, so the task id is written
			// even when the parent update or notification failed, since those methods catch their
			// own exceptions.
			updatePolicyTaskId(m_mongoMgr,bundleId,threadId);
		}
		else if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY)
		{
			if(bundleId == 3031)
			{
			// The status must be present: getString returns null for a missing key, and
			// equalsIgnoreCase on it then throws out of execute.
			String policyReviewStatus = availData.getString("polReviewTaskStatus");
			int parentId = availData.getInt("parentId");
			if(policyReviewStatus.equalsIgnoreCase("Completed"))
			{
				// Only the parent status update waits for all siblings to be complete. The
				// notification below is sent for every completed review reply either way.
				if(checkPolicyReviewComplete(m_mongoMgr,parentId))
				updateParentPolicyStatus(availData,"Review Completed",m_mongoMgr);
				policyReviewCompleteNotification(event,availData,data);
			}
			}
			if(bundleId == 3032)
			{
			String policyApproveStatus = availData.getString("policyApproveStatus");
			int parentId = availData.getInt("parentId");
			if(policyApproveStatus.equalsIgnoreCase("Completed"))
			{
				if(checkPolicyApproveComplete(m_mongoMgr,parentId))
				{
					updateParentPolicyStatus(availData,"Approved",m_mongoMgr);
				}
				// Sent for each completed approval reply, whether or not the parent was just
				// marked Approved.
				policyApproveCompleteNotification(event,availData,data);
			}
			}
			if(bundleId == 3033)
			{
			// Bundle 3033 never touches a parent status; a completed reply only triggers the
			// task-complete notification.
			String polTaskStatus = availData.getString("polTaskStatus");
			if(polTaskStatus.equalsIgnoreCase("Completed"))
			{
				policyTaskCompleteNotification(event,availData,data);
			}
			}
		}
	}
	/**
	 * Builds one alert record holding the recent data, the whole thread payload and the sender
	 * profile as a JSON string, tagged appKey policyTaskComplete and event insert. It then sends
	 * that record as a one-element list, serialized into the src parameter of a fresh ActionEvent.
	 */
	private void policyTaskCompleteNotification(ActionEvent requestEvent, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("policyApproveInitiateNotification -------------");
			// getSession(false) does not create a session. With no session, or no userProfileInfo
			// attribute, the resulting NullPointerException is caught below, no alert is sent, and
			// execute carries on.
			HttpSession session = requestEvent.getSession(false);
			// The profile text is parsed into a JSONObject and turned back into a string, so text
			// that is not a JSON object throws and the alert is dropped.
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "policyTaskComplete");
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
	 * Same alert shape, tagged appKey policyTaskStart with event insert.
	 */
	private void policyTaskInitiateNotification(ActionEvent requestEvent, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("policyApproveInitiateNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "policyTaskStart");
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
	 * Builds an id of the form year, prefix, counter from the current calendar year and the next
	 * value of a per-bundle sequence, then $sets it on the matching thread. For example, bundle
	 * 3032 with a sequence value of 41 stores "<year>-PA-41" in recentData.polApprvTaskId. Each
	 * bundle uses its own sequence name and its own target field.
	 */
	public void updatePolicyTaskId(MongoDBManager m_mongoMgr, int bundleId, int threadId) {
		try {
			String PolicyTaskId = "";
			String update = "";
			if(bundleId==3031)
			{
				PolicyTaskId = Calendar.getInstance().get(Calendar.YEAR)+"-PR-"+m_mongoMgr.getSequenceNextVal("policy_review_task");
				update = "recentData.polReviewTaskId";
			}
			if(bundleId == 3032)
			{
				PolicyTaskId = Calendar.getInstance().get(Calendar.YEAR)+"-PA-"+m_mongoMgr.getSequenceNextVal("policy_approve_task");
				update = "recentData.polApprvTaskId";
			}
			if(bundleId == 3033)
			{
				PolicyTaskId = Calendar.getInstance().get(Calendar.YEAR)+"-PT-"+m_mongoMgr.getSequenceNextVal("policy_task");
				update = "recentData.polGenTaskId";
			}
		
			// Matches on the thread's own id field, not Mongo's _id. Exceptions, including one
			// from the sequence lookup, are printed and swallowed so execute continues.
			m_mongoMgr.update(new BasicDBObject("id",threadId), new BasicDBObject("$set", new BasicDBObject(update,PolicyTaskId)), false, false,
					"thread");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Returns true only if no untrashed 3031 thread under this parent has a status other than
	 * exactly "Completed". The match is case-sensitive, unlike the check in execute. No matching
	 * threads leaves the result true; a missing status or an exception yields false.
	 */
	public boolean checkPolicyReviewComplete(MongoDBManager m_mongoMgr, int parentId) {
		boolean flag = true;
		try {

			BasicDBObject query = new BasicDBObject("isTrash", false)
					.append("bundleId", 3031)
					.append("recentData.parentId", parentId);

			BasicDBList reviewList = m_mongoMgr.find(query,
					new BasicDBObject("recentData.polReviewTaskStatus", 1), new BasicDBObject(), -1, -1,
					"thread", new BasicDBList());

			// Stops at the first sibling whose status is not exactly Completed. For example,
			// stored statuses Completed then completed give false at the second entry.
			for (int i = 0; i < reviewList.size(); i++) {
				BasicDBObject reviewObj = (BasicDBObject) reviewList.get(i);
				BasicDBObject reviewObjRecentData = (BasicDBObject) reviewObj.get("recentData");
				String polReviewTaskStatus = reviewObjRecentData.getString("polReviewTaskStatus");
				if(!("Completed".equals(polReviewTaskStatus)))
				{
					flag = false;
					break;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	/**
	 * Same rule for 3032 threads, checking policyApproveStatus: an empty result yields true;
	 * a missing status or an exception yields false.
	 */
	public boolean checkPolicyApproveComplete(MongoDBManager m_mongoMgr, int parentId) {
		boolean flag = true;
		try {

			BasicDBObject query = new BasicDBObject("isTrash", false)
					.append("bundleId", 3032)
					.append("recentData.parentId", parentId);

			BasicDBList approveList = m_mongoMgr.find(query,
					new BasicDBObject("recentData.policyApproveStatus", 1), new BasicDBObject(), -1, -1,
					"thread", new BasicDBList());

			// Same scan as the review check. For example, statuses Completed, Completed, In
			// Progress leave the parent unapproved.
			for (int i = 0; i < approveList.size(); i++) {
				BasicDBObject approveObj = (BasicDBObject) approveList.get(i);
				BasicDBObject approveObjRecentData = (BasicDBObject) approveObj.get("recentData");
				String policyApproveStatus = approveObjRecentData.getString("policyApproveStatus");
				if(!("Completed".equals(policyApproveStatus)))
				{
					flag = false;
					break;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
		
	}
	/**
	 * Writes the given label into recentData.polDraftStatus of the thread whose id equals
	 * availData's parentId. A missing parentId throws inside the try and is only printed, so the
	 * parent stays unchanged.
	 */
	private void updateParentPolicyStatus(BasicDBObject availData,String polDraftStatus, MongoDBManager m_mongoMgr) {
		try {
			m_mongoMgr.update(new BasicDBObject("id", availData.getInt("parentId")),
					new BasicDBObject("$set",
							new BasicDBObject("recentData.polDraftStatus", polDraftStatus)),
					false, false, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Same alert shape, tagged appKey policyAproveStart with event insert.
	 */
	private void policyApproveInitiateNotification(ActionEvent requestEvent, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("policyApproveInitiateNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "policyAproveStart");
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
	 * Tagged appKey policyAproveComplete with event update; completion alerts use update where
	 * start alerts use insert.
	 */
	private void policyApproveCompleteNotification(ActionEvent requestEvent, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("policyApproveCompleteNotification -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "policyAproveComplete");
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
	 * Tagged appKey policyReviewComplete with event update.
	 */
	private void policyReviewCompleteNotification(ActionEvent requestEvent, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("sendPolicyRevierForReview -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "policyReviewComplete");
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
	 * Tagged appKey policyReviewStart with event insert; execute reaches it only on creation of a
	 * 3031 thread.
	 */
	public void policyReviewInitiateNotification(ActionEvent requestEvent, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("sendPolicyRevierForReview -------------");
			HttpSession session = requestEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(
					session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "policyReviewStart");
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
	
}

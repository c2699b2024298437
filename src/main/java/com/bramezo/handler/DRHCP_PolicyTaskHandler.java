/*
 * Reacts to lifecycle events of policy task threads, told apart by bundle ids 3031, 3032 and 3033,
 * and keeps the parent policy thread's draft status in step with its child tasks. On thread
 * creation it may move the parent to an in-progress status, sends a start alert and stamps a
 * generated task id on the new thread. On a reply it sends a completion alert. When the reply's
 * status is "Completed", it queries all non-trashed sibling threads under the same parentId and
 * advances the parent only if every one is completed. Alerts go either through UtilityManager's
 * alert engine call or through AlertManager with a serialized "src" list built from the session's
 * sender profile.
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
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DRHCP_PolicyTaskHandler implements IHandler{
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Where fields are read from depends on mode: on creation from recentData, configData and the
	 * top-level id, and on replies from newRecentData, the nested data object and threadId. A
	 * missing key for getInt throws out of execute, because only the helper methods catch
	 * exceptions.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		
		String FS = File.separator;
		// The encrypted config is decrypted and loaded on every call, so a decryption or load
		// failure ends execute before any mode handling.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
		
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		
		BasicDBObject recentData_1 = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";
		if(mode == IHandler.ON_THREAD_CREATED){
			availData = (BasicDBObject) data.get("recentData");
			// A missing configData falls back to an empty object, so confData is never null after
			// this branch.
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		}else {
			availData = (BasicDBObject) data.get("newRecentData");
			// If the reply payload has no nested data, an empty object stands in, and
			// getString("ownerId") then yields null rather than throwing.
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) (dataAvail.keySet().contains("configData") ? dataAvail.get("configData") : new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}
		// alertData wraps the whole incoming payload, and each branch appends its own appKey to
		// this one object. Since bundleId matches at most one branch, each alert carries a single
		// appKey.
		BasicDBObject alertData = new BasicDBObject("threadInfo",data).append("recentData", availData);
		event.getLOGGER().info("Available data is ------------------------------"+ data.toString());
		event.getLOGGER().info("mode------->>>>"+mode);
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		if (mode == IHandler.ON_THREAD_CREATED) {
			if (bundleId == 3031){
				updateParentPolicyStatus(availData, "Review In Progress", m_mongoMgr, bundleId);
				UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(event, alertData.append("appKey", "DRHCP POLICY REVIEW START"));
			}
			
			if (bundleId == 3032){
				updateParentPolicyStatus(availData, "Approval In Progress", m_mongoMgr, bundleId);
				UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(event, alertData.append("appKey", "DRHCP POLICY APPROVE START"));
			}
			if (bundleId == 3033){
				policyTaskInitiateNotification(event, availData, data);
			}
			// Runs on every creation, after any parent update and alert, so the task id is written
			// whatever the bundle.
			updatePolicyTaskId(m_mongoMgr, bundleId, threadId);
		}else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
			
			if (bundleId == 3031) {
				String policyReviewStatus = availData.getString("polReviewTaskStatus");
				int parentId = availData.getInt("parentId");
				// This gate ignores case, while checkPolicyReviewComplete needs the exact
				// "Completed". A thread stored as "completed" passes here but counts as incomplete
				// among the siblings, so the parent would not advance.
				if (policyReviewStatus.equalsIgnoreCase("Completed")){
					if (checkPolicyReviewComplete(m_mongoMgr,parentId)){
						updateParentPolicyStatus(availData, "Review Completed", m_mongoMgr, bundleId);
					}
				}
				
				// Sent on every reply to a 3031 thread, whether or not the review was completed.
				UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(event, alertData.append("appKey", "DRHCP POLICY REVIEW COMPLETE"));
			}
			
			if(bundleId == 3032){
				
				String policyApproveStatus = availData.getString("policyApproveStatus");
				int parentId = availData.getInt("parentId");
				if (policyApproveStatus.equalsIgnoreCase("Completed")) {
					// Approval follows the same rule: the parent becomes "Approved" only when no
					// non-trashed 3032 sibling under parentId lacks "Completed".
					if (checkPolicyApproveComplete(m_mongoMgr, parentId)) {
						updateParentPolicyStatus(availData, "Approved", m_mongoMgr, bundleId);
					}
				}
				UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(event, alertData.append("appKey", "DRHCP POLICY APPROVE COMPLETE"));
			}
			
			// 3033 threads have no parent status to update; only a completion alert is sent, and
			// only once polTaskStatus is "Completed".
			if (bundleId == 3033) {
				String polTaskStatus = availData.getString("polTaskStatus");
				if (polTaskStatus.equalsIgnoreCase("Completed")) {
					policyTaskCompleteNotification(event, availData, data);
				}
			}
		}
	}
	

	/**
	 * Builds an alert payload of recentData, threadInfo, the session's userProfileInfo as a
	 * string, appKey "policyTaskComplete" and event "insert". It wraps the payload in a
	 * one-element list and passes it as the "src" parameter of a fresh ActionEvent to
	 * AlertManager. Any failure, such as a missing session or profile attribute, is printed and
	 * the alert is skipped.
	 */
	private void policyTaskCompleteNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			event2.getLOGGER().info("policyApproveInitiateNotification -------------");
			HttpSession session = event2.getSession(false);

			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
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
	 * Same payload and delivery as policyTaskCompleteNotification, but with appKey
	 * "policyTaskStart"; called only when a 3033 thread is created.
	 */
	private void policyTaskInitiateNotification(ActionEvent event2, BasicDBObject recentData,
			BasicDBObject threadInfo) {
		try {
			event2.getLOGGER().info("policyApproveInitiateNotification -------------");
			HttpSession session = event2.getSession(false);

			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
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
	 * Builds a task id from a bundle-specific sequence and writes it into the new thread's
	 * recentData under a bundle-specific field. For example, bundle 3031 with next sequence value
	 * 12 gives "PnP_Rev_Req_ID-12" in recentData.polReviewTaskId. Bundle 3033 with value 5 gives
	 * "<current year>-PT-5" in recentData.polGenTaskId.
	 */
	public void updatePolicyTaskId(MongoDBManager m_mongoMgr, int bundleId, int threadId) {
		try {
			String PolicyTaskId = "";
			String update = "";

			if (bundleId == 3031) {
				PolicyTaskId = "PnP_Rev_Req_ID" + "-" + m_mongoMgr.getSequenceNextVal("policy_review_task", true);
				update = "recentData." + "polReviewTaskId";
			}

			if (bundleId == 3032) {
				PolicyTaskId = "PnP_App_Req_ID" + "-" + m_mongoMgr.getSequenceNextVal("policy_approve_task", true);
				update = "recentData." + "polApprvTaskId";
			}

			if (bundleId == 3033) {
				PolicyTaskId = Calendar.getInstance().get(Calendar.YEAR) + "-PT" + "-" + m_mongoMgr.getSequenceNextVal("policy_task");
				update = "recentData." + "polGenTaskId";
			}
			
			Boolean updStatus = m_mongoMgr.update(new BasicDBObject("id", threadId),
                    new BasicDBObject("$set", new BasicDBObject(update, PolicyTaskId)),
                    false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false as soon as one non-trashed 3031 thread under parentId lacks the exact,
	 * case-sensitive status "Completed". An empty result leaves the flag at true; any exception returns false.
	 */
	public boolean checkPolicyReviewComplete(MongoDBManager m_mongoMgr, int parentId) {
		boolean flag = true;
		try {
			BasicDBObject query = new BasicDBObject("isTrash", false).append("bundleId", 3031)
					.append("recentData.parentId", parentId);
			BasicDBList reviewList = m_mongoMgr.find(query,
					new BasicDBObject("recentData.polReviewTaskStatus", 1), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			for (int i = 0; i < reviewList.size(); i++) {
				BasicDBObject reviewObj = (BasicDBObject) reviewList.get(i);
				BasicDBObject reviewObjRecentData = (BasicDBObject) reviewObj.get("recentData");
				String polReviewTaskStatus = reviewObjRecentData.getString("polReviewTaskStatus");
				if (!"Completed".equals(polReviewTaskStatus)) {
					 flag = false;
					 return flag;
				}
			}
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Mirrors checkPolicyReviewComplete for non-trashed 3032 threads under parentId, fetching only
	 * recentData.policyApproveStatus. It returns false at the first status that is not exactly
	 * "Completed", true when all match or none are found, and false on any exception.
	 */
	public boolean checkPolicyApproveComplete(MongoDBManager m_mongoMgr, int parentId) {
		boolean flag = true;
		try {
			BasicDBObject query = new BasicDBObject("isTrash", false).append("bundleId", 3032)
					.append("recentData.parentId", parentId);
			BasicDBList approveList = m_mongoMgr.find(query,
					new BasicDBObject("recentData.policyApproveStatus", 1), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			for (int i = 0; i < approveList.size(); i++) {
				BasicDBObject approveObj = (BasicDBObject) approveList.get(i);
				BasicDBObject approveObjRecentData = (BasicDBObject) approveObj.get("recentData");
				String policyApproveStatus = approveObjRecentData.getString("policyApproveStatus");
				if (!"Completed".equals(policyApproveStatus)) {
					 flag = false;
					 return flag;
				}
			}
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Finds the parent thread by availData.parentId and sets its recentData.polDraftStatus. For
	 * bundle 3032 with status "Approved" it also sets recentData.policyStatus to the one-element
	 * list ["Yet to Activate"]. Other bundle ids write nothing, and errors are printed, not
	 * rethrown.
	 */
	private void updateParentPolicyStatus(BasicDBObject availData, String status, MongoDBManager m_mongoMgr, int bundleId) {
		try {
			BasicDBList policyStatus = new BasicDBList();
			policyStatus.add("Yet to Activate");
			if (bundleId == 3031) {
				m_mongoMgr.update(new BasicDBObject("id", availData.getInt("parentId")), new BasicDBObject("$set", new BasicDBObject("recentData.polDraftStatus", status)),
						false, false, "thread");
			} else if (bundleId == 3032) {
				BasicDBObject cond1 = new BasicDBObject("id", availData.getInt("parentId"));
				BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.polDraftStatus", status));
				if (status.equals("Approved")) {
					update1 = new BasicDBObject("$set",
							new BasicDBObject("recentData.polDraftStatus", status).append("recentData.policyStatus",policyStatus));
				}
				m_mongoMgr.update(cond1, update1, false, false, "thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Runs after an issue thread is saved; on creation it gives the thread a year-and-sequence issue
 * id, marks the matching row of the origin audit's corrective-actions grid, and hands an
 * "IssueCreation" alert to AlertManager. execute reads the thread fields from data, whose layout
 * depends on mode, and loads the user map with getUserList. Only in ON_THREAD_CREATED mode does it
 * then call updateIssueId, updateCorrectiveActionsMappingGrid and sendIssueCreatedNotification, in
 * that order. The helpers catch and print their own exceptions, so one failing step does not stop
 * the next. All database writes go to the "thread" collection through the MongoDBManager
 * singleton.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class BaselineIssueManagementHandler implements IHandler {
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		int bundleId = 0;
		String ownerId = "";
		String FS = File.separator;
		// Decrypts MongoConfig.properties from WEB-INF/classes under the application path and
		// loads it into props; this step is outside any try, so a failure here escapes execute
		// before anything is written.
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS
						+ "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject jsonRespObj = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		// Created events hold the thread at top level (id, bundleId, ownerId, recentData, optional
		// configData). Other modes use threadId, newRecentData and newConfigData, with ownerId
		// nested under an optional "data" object.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			// When "data" is absent, the empty fallback makes getString return null, so ownerId is
			// null rather than an error.
			ownerId = dataAvail.getString("ownerId");
			
		}
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		String issueId = "";
		// The user map is queried on every call, whatever the mode.
		BasicDBObject userList = getUserList(m_mongoMgr);
		
		if (mode == IHandler.ON_THREAD_CREATED) {
			// With a sequence value of 57, this gives "<current year>-ISSUE-57".
			issueId = Calendar.getInstance().get(Calendar.YEAR) + "-ISSUE-"
				+ m_mongoMgr.getSequenceNextVal("issue_id_seq");
			// Putting the id into availData lets the grid update and the alert payload see it;
			// updateIssueId stores it separately on the saved thread.
			availData.put("issue_Id",issueId);
			updateIssueId(threadId, m_mongoMgr, issueId);
			updateCorrectiveActionsMappingGrid(availData,threadId,m_mongoMgr);
			sendIssueCreatedNotification(event,availData,threadId,userList,data);
		}
	}
		
		/**
		 * Runs only when recentData has a non-empty issueOrigin. It stamps the first grid row
		 * whose defId equals recentData.defId with the numeric threadId (not the issue_Id string)
		 * and with issueStatus as capStatus. It then $sets the whole grid on the thread whose
		 * recentData.audit_Id equals issueOrigin and whose bundleId is originBundleId. A missing
		 * grid, a null row defId or a non-numeric originBundleId throws, is printed, and leaves
		 * the database unchanged.
		 */
		public void updateCorrectiveActionsMappingGrid(BasicDBObject recentData, int threadId, MongoDBManager m_mongoMgr) {
			try {
				String issueOrigin = recentData.keySet().contains("issueOrigin") ? recentData.getString("issueOrigin") : "";
				if(!issueOrigin.equals("")) {
					BasicDBList correctiveActionsMappingGrid = (BasicDBList)recentData.get("correctiveActionsMappingGrid");
					for (Object obj :correctiveActionsMappingGrid) {
						BasicDBObject issueMapObj = (BasicDBObject)obj;
						if(issueMapObj.getString("defId").equals(recentData.getString("defId"))) {
							issueMapObj.append("issueId",threadId)
									   .append("capStatus",recentData.getString("issueStatus"));
							// Stops at the first match; if no row matches, the unchanged grid is
							// still written back.
							break;
						}
					}
					String originBundleId = recentData.getString("originBundleId");
					BasicDBObject cond = new BasicDBObject("recentData.audit_Id", issueOrigin)
							.append("bundleId", Integer.parseInt(originBundleId));
					BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.correctiveActionsMappingGrid",correctiveActionsMappingGrid));
					boolean multiple = false;
					boolean upsert = false;
					String collName = "thread";
					// With upsert and multiple both false, at most one origin thread is updated,
					// and none if the condition matches nothing.
					m_mongoMgr.update(cond, update, upsert, multiple, collName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		/**
		 * Builds a map from recentData.userID to recentData over every bundle 7100 thread; a
		 * repeated userID keeps the last one read. A failure returns whatever was collected so
		 * far, possibly an empty map.
		 */
		public BasicDBObject getUserList(MongoDBManager m_mongoMgr) {
			BasicDBObject userList = new BasicDBObject(); 
			try {
				BasicDBObject cond  = new BasicDBObject("bundleId",7100);
				BasicDBObject field = new BasicDBObject();
				BasicDBObject sort = new BasicDBObject();
				BasicDBList userData = m_mongoMgr.find(cond, field, sort, -1, -1, "thread", new BasicDBList());
				if(userData.size() > 0) {
					for(Object userDataObj: userData) {
						BasicDBObject userObj = (BasicDBObject)userDataObj;
						BasicDBObject recentData = (BasicDBObject)userObj.get("recentData");
						userList.put(recentData.getString("userID"), recentData);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return userList;
		}
	
		
		/**
		 * Sets recentData.issue_Id on the single thread whose id is threadId, without upsert;
		 * errors are printed and swallowed.
		 */
		public void updateIssueId(int threadId,MongoDBManager m_mongoMgr,String issueId) {
			try {
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject set = new BasicDBObject("$set",
						new BasicDBObject("recentData.issue_Id", issueId));
				boolean multiple = false;
				boolean upsert = false;
				String collName = "thread";
				m_mongoMgr.update(cond, set, upsert, multiple, collName);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void sendIssueCreatedNotification(ActionEvent event2, BasicDBObject recentData,int threadId,BasicDBObject userList, BasicDBObject threadInfo) {
			try {
				// An absent flag counts as true, so only an explicit false skips the alert; a
				// non-Boolean value throws ClassCastException, which the catch below absorbs.
				Boolean issueModuleRequired = recentData.keySet().contains("issueModuleRequired") ?  (boolean)recentData.get("issueModuleRequired") : true;
				if(issueModuleRequired) {
				// With getSession(false) there is no new session, so without an existing one (or
				// without userProfileInfo) the call throws and no alert is sent.
				HttpSession session = event2.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				System.out.println("sendCapCreatedNotification -------------" + senderProfile.toString());
				// threadInfo is the raw data map given to execute, so the alert sees both the
				// saved thread and the extracted recentData.
				BasicDBObject data = new BasicDBObject("recentData", recentData)
										.append("threadId", threadId)
										.append("threadInfo", threadInfo)
										.append("senderProfile", senderProfile.toString());
				data.put("appKey", "IssueCreation");
				data.put("event", "insert");
				data.put("userList", userList);
				ActionEvent event = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				// The payload is wrapped in a one-element list and passed as the "src" string on a
				// fresh ActionEvent, so the caller's event parameters are left untouched.
				event.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event);
				// Reached only if the alert engine returned without throwing.
				event2.setParameter("triggerIssueNotification", "");
				
			}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
}

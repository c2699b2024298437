/*
 * Handles reply events for survey child threads of bundles 8093 and 8094, which hang off a parent
 * thread whose configData.childThreads list orders them. The 8093 branch treats index 0 as its own
 * entry and index 1 as the next child; the 8094 branch updates index 1. execute pulls recent data
 * and ids from the creation or reply payload and needs a session profile. On replies it either
 * records an interim update or, on final submit, marks the child complete, advances the parent
 * status and, for 8093, activates the next child. Notifications go to the alert engine through the
 * caller's own ActionEvent.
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
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class BaselineSurveyChildHandler implements IHandler
{
	private  static Logger  LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Instance state: assigned only when recentData carries finalSubmit, so otherwise it keeps
	 * whatever value an earlier call on this instance left.
	 */
	boolean finalSubmit;
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception 
	{
		BasicDBObject availData = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		int threadId = 0;
		int bundleId = 0;
		String FS = File.separator;
		// Decrypts and parses MongoConfig.properties on every call; a missing or unreadable file
		// throws before any handling.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		
		
		String ownerId = "";
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		BasicDBObject confData = new BasicDBObject();
		
		
		if(mode==IHandler.ON_THREAD_CREATED)
		{
			availData = (BasicDBObject)data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");	
		}
		else
		{		
			availData = (BasicDBObject)data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			// The stored recent data before this reply, kept apart from newRecentData.
			oldAvailData = (BasicDBObject)dataAvail.get("recentData");
			confData = (BasicDBObject) (dataAvail.keySet().contains("configData") ? dataAvail.get("configData") : new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}
		

		// Looks up the parent by parentId, or by id 0 when recentData has none.
		BasicDBObject parentInfo = getParentInfo(m_mongoMgr,availData);
		
		// An absent session or userProfileInfo attribute makes execute throw here, before any mode
		// handling.
		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject( session.getAttribute("userProfileInfo").toString() );
		String senderID = senderProfile.getString( "idStr" );
		
		if(availData.keySet().contains("finalSubmit"))
			finalSubmit = availData.getBoolean("finalSubmit");
		
		if(mode==IHandler.ON_THREAD_CREATED)
		{				
			int parentId =0;
			parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;
					
		}
		else if(mode==IHandler.ON_FIRST_REPLY || mode==IHandler.ON_NEXT_REPLY)
		{
			BasicDBList delegatedEntity = new BasicDBList();
			BasicDBList subProcess =  new BasicDBList();
			
			int parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;
			
			// The parent's delegatedEntity and subProcess lists are read up front because both
			// notification paths forward them.
			if(bundleId==8093)
			{
				BasicDBObject parentThread = m_mongoMgr.findOne(new BasicDBObject("id",parentId), "thread");
				BasicDBObject parentRecentData = (BasicDBObject)(parentThread.keySet().contains("recentData")? parentThread.get("recentData") : new BasicDBObject());
				delegatedEntity = parentRecentData.keySet().contains("delegatedEntity") ? (BasicDBList)parentRecentData.get("delegatedEntity"):new BasicDBList();
				subProcess = parentRecentData.keySet().contains("subProcess") ? (BasicDBList)parentRecentData.get("subProcess"):new BasicDBList();
				
				// Final submit marks this child complete and sends the review notification. It
				// then flags the first childThreads entry complete, sets the parent to Review
				// Complete & Pending Closure and activates the thread whose id sits in the second
				// entry.
				if(finalSubmit)
				{
						BasicDBObject cond = new BasicDBObject("id",threadId);
						BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.isCompleted", true));
						m_mongoMgr.update(cond, update, false, true, "thread");
						surveyReviewNotification(event,availData, data,delegatedEntity,subProcess);
					
						BasicDBObject parentConfigData = (BasicDBObject)(parentThread.keySet().contains("configData") ? 
								parentThread.get("configData") : new BasicDBObject());
						// childThreads must exist and hold at least two entries with an id at
						// index 1; otherwise these lookups throw out of execute.
						BasicDBList childThreads = (BasicDBList)parentConfigData.get("childThreads");
						BasicDBObject FirstchildData = (BasicDBObject)childThreads.get(0);
						FirstchildData.put("isCompleted",true);
						// The whole modified list is written back with $set, replacing the stored
						// childThreads.
						childThreads.put(0, FirstchildData);
						BasicDBObject cond1 = new BasicDBObject( "id", parentId );
						BasicDBObject update11 = new BasicDBObject( "$set", new BasicDBObject( "configData.childThreads", childThreads ).append( "recentData.status", "Review Complete & Pending Closure" ) );
						m_mongoMgr.update( cond1, update11, false, true, "thread" );

						// The id is kept as a string, so it is parsed before matching the integer
						// id field.
						String childID = ((BasicDBObject)childThreads.get(1)).getString("id");
						BasicDBObject cond2 = new BasicDBObject("id",Integer.parseInt(childID));
						BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active", true));
						m_mongoMgr.update(cond2, set, false, true, "thread");
				}
				else
				{		
					// The parent moves to Admin Review Pending only when updateDE has as many
					// entries as the parent's delegatedEntity, e.g. 3 updates against 3 entities;
					// the update notification goes out regardless.
					BasicDBList updateDE = availData.keySet().contains("updateDE")? (BasicDBList)availData.get("updateDE"):new BasicDBList();
					if(updateDE.size()==delegatedEntity.size()){
					BasicDBObject cond1 = new BasicDBObject( "id", parentId );
					BasicDBObject update11 = new BasicDBObject( "$set", new BasicDBObject( "recentData.status", "Admin Review Pending" ) );
					m_mongoMgr.update( cond1, update11, false, true, "thread" );
					}
						surveyUpdateNotification(event, availData,data,delegatedEntity,subProcess);
				}
			}
			if(bundleId==8094)
			{
				// For bundle 8094, final submit marks this child complete, flags entry 1 of the
				// parent's childThreads and closes the parent; non-final replies do nothing.
				if(finalSubmit)
				{
						BasicDBObject cond = new BasicDBObject("id",threadId);
						BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.isCompleted", true));
						m_mongoMgr.update(cond, update, false, true, "thread");
						BasicDBObject parentThread = m_mongoMgr.findOne(new BasicDBObject("id",parentId), "thread");
						BasicDBObject parentConfigData = (BasicDBObject)(parentThread.keySet().contains("configData") ? 
								parentThread.get("configData") : new BasicDBObject());
						BasicDBList childThreads = (BasicDBList)parentConfigData.get("childThreads");
						BasicDBObject childData = (BasicDBObject)childThreads.get(1);
						childData.put("isCompleted",true);
						childThreads.put(1, childData);
						BasicDBObject cond1 = new BasicDBObject( "id", parentId );
						BasicDBObject update11 = new BasicDBObject( "$set", new BasicDBObject( "configData.childThreads", childThreads ).append( "recentData.status", "Closed" ) );
						m_mongoMgr.update( cond1, update11, false, true, "thread" );
				
				}
			}
			
		}
		

	}	

	/**
	 * Sends FDR SURVEY UPDATE with recent data, thread info, the sender profile and the parent's
	 * lists. It reuses the incoming event, so that event's src parameter is overwritten; errors
	 * are printed and swallowed.
	 */
	private void surveyUpdateNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo,BasicDBList delegatedEntity,BasicDBList subProcess) 
	{
        try
        {
            event.getLOGGER().info( "\n-----------------------------Survey Update Notification ----------------------------\n" );
            HttpSession session = event.getSession( false ); 
            JSONObject senderProfile = new JSONObject( session.getAttribute("userProfileInfo").toString() );
            BasicDBObject data = new BasicDBObject("recentData", recentData ).append("threadInfo", threadInfo).append( "senderProfile", senderProfile.toString() ).append("delegatedEntity", delegatedEntity).append("subProcess",subProcess);
            data.put("appKey", "FDR SURVEY UPDATE");
            data.put("event", "insert");
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            event.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(event);                    
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	/**
	 * Same payload and event reuse as the update notification, with appKey FDR SURVEY REVIEW.
	 */
	private void surveyReviewNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo,BasicDBList delegatedEntity,BasicDBList subProcess) 
	{
        try
        {
            event.getLOGGER().info( "\n-----------------------------Survey Review Notification ----------------------------\n" );
            HttpSession session = event.getSession( false ); 
            JSONObject senderProfile = new JSONObject( session.getAttribute("userProfileInfo").toString() );
            BasicDBObject data = new BasicDBObject("recentData", recentData ).append("threadInfo", threadInfo).append( "senderProfile", senderProfile.toString() ).append("delegatedEntity", delegatedEntity).append("subProcess",subProcess);
            data.put("appKey", "FDR SURVEY REVIEW");
            data.put("event", "insert");
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            event.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(event);                    
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	/**
	 * Returns whatever findOne gives for the parent id, using 0 when recentData has no parentId.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = recentData.keySet().contains("parentId") ? recentData.getInt("parentId") : 0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id",parentId), "thread");	
		return parentInfo;
	}

}

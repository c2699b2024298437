/*
 * Reacts to thread lifecycle events for bundles 3031, 3032 and 3033 by moving a parent policy
 * thread's draft status forward and sending alert-engine notifications. execute reads the recent
 * data, thread id and bundle id from different keys depending on whether the call is for a newly
 * created thread or a reply, then branches on the bundle id. On creation it sets the parent status
 * or sends a start notification, then stamps a generated task id on the thread. On a reply it
 * moves the parent on only when every sibling task under the same parent reports Completed. All
 * writes go through MongoDBManager against the thread collection, matched by the integer id field.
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

public class BaselinePolicyTaskHandler implements IHandler
{
	private  static Logger  LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Dispatches on mode. ON_THREAD_CREATED reads top-level keys of the thread document, while the
	 * reply modes read newRecentData and take the owner and config from the nested data object;
	 * any other mode only logs.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception 
	{
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		// Decrypts and parses MongoConfig.properties from WEB-INF/classes on every call, so a
		// missing or unreadable file throws out of execute before any handling.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		
		BasicDBObject callData = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";
		
		

		if(mode==IHandler.ON_THREAD_CREATED)
		{
			availData = (BasicDBObject)data.get("recentData");
			// configData is optional; an empty object is used when the key is absent.
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");	
		}
		else
		{		
			// Reply payloads carry the updated recent data under newRecentData and the stored
			// thread under data, so the thread id comes from threadId rather than id.
			availData = (BasicDBObject)data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) (dataAvail.keySet().contains("configData") ? dataAvail.get("configData") : new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}
		
		// Each bundle branch appends its own appKey to this one object before passing it to the
		// alert engine.
		BasicDBObject alertData = new BasicDBObject("threadInfo", data).append("recentData", availData);
		
		event.getLOGGER().info("Available data is ------------------------------" + data.toString());		
		event.getLOGGER().info("mode------->>>>" + mode);
		
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		
		
		
		
		if(mode==IHandler.ON_THREAD_CREATED)
		{
			// On creation, bundles 3031 and 3032 mark the parent draft as in progress before
			// notifying; 3033 sends its own start notification through AlertManager instead.
			if(bundleId==3031)
			{
				updateParentPolicyStatus(availData,"Review In Progress" ,m_mongoMgr,bundleId);
				UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod( event,   alertData.append("appKey","DRHCP POLICY REVIEW START") );
			}
			if(bundleId==3032)
			{
				updateParentPolicyStatus(availData,"Approval In Progress" ,m_mongoMgr,bundleId);
				UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod( event,   alertData.append("appKey","DRHCP POLICY APPROVE START") );
			}
			if(bundleId==3033)
			{				
				policyTaskInitiateNotification(event,availData,data);
			}
			// Runs after the bundle branch for every created thread.
			updatePolicyTaskId(m_mongoMgr,bundleId,threadId);

		}
		else if(mode==IHandler.ON_FIRST_REPLY || mode==IHandler.ON_NEXT_REPLY)
		{
			
			if(bundleId==3031)
			{
				String policyReviewStatus = availData.getString("polReviewTaskStatus");
				int parentId = availData.getInt("parentId");
				// The parent moves to Review Completed only if this reply says Completed and every
				// non-trashed review thread for the same parent is Completed too; the notification
				// below is sent either way.
				if(policyReviewStatus.equalsIgnoreCase("Completed") && checkPolicyReviewComplete(m_mongoMgr,parentId))
					updateParentPolicyStatus(availData,"Review Completed" ,m_mongoMgr,bundleId);
				UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod( event,   alertData.append("appKey","DRHCP POLICY REVIEW COMPLETE") );
			}				
			if(bundleId==3032)
			{
				String policyApproveStatus = availData.getString("policyApproveStatus");
				int parentId = availData.getInt("parentId");
				// Same rule for approvals, checked through policyApproveStatus; reaching Approved
				// also resets the parent's policyStatus.
				if(policyApproveStatus.equalsIgnoreCase("Completed") && checkPolicyApproveComplete(m_mongoMgr,parentId))
					updateParentPolicyStatus(availData,"Approved" ,m_mongoMgr,bundleId);	
				UtilityManager.sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod( event,   alertData.append("appKey","DRHCP POLICY APPROVE COMPLETE") );
			}			
			if(bundleId==3033)
			{
				String polTaskStatus = availData.getString("polTaskStatus");
				// Bundle 3033 notifies only on completion; any other status does nothing.
				if(polTaskStatus.equalsIgnoreCase("Completed"))
				{
					policyTaskCompleteNotification(event, availData, data);
				}
			}			
			
		}
		

	}
	
	
	/**
	 * Wraps recent data, thread info, the sender profile and appKey policyTaskComplete in a
	 * one-element list, serialises it into the src parameter of a fresh ActionEvent and hands that
	 * to the alert engine. Needs an existing HTTP session holding userProfileInfo; any failure is
	 * printed and swallowed so execute carries on.
	 */
	private void policyTaskCompleteNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo) {
        try
        {
            event.getLOGGER().info( "policyApproveInitiateNotification -------------" );          
            HttpSession session = event.getSession( false ); 
            JSONObject senderProfile = new JSONObject( session.getAttribute("userProfileInfo").toString() );      
            BasicDBObject data = new BasicDBObject("recentData", recentData ).append("threadInfo", threadInfo).append( "senderProfile", senderProfile.toString() );         
            data.put("appKey", "policyTaskComplete");
            data.put("event", "insert");
            ActionEvent e = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            e.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(e);
        }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	}

	/**
	 * Same payload shape as the completion notification, but with appKey policyTaskStart.
	 */
	private void policyTaskInitiateNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo) 
	{
        try
        {
            event.getLOGGER().info( "policyApproveInitiateNotification -------------" );          
            HttpSession session = event.getSession( false ); 
            JSONObject senderProfile = new JSONObject( session.getAttribute("userProfileInfo").toString() );      
            BasicDBObject data = new BasicDBObject("recentData", recentData ).append("threadInfo", threadInfo).append( "senderProfile", senderProfile.toString() );         
            data.put("appKey", "policyTaskStart");
            data.put("event", "insert");
            ActionEvent e = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            e.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(e);                    
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Stamps a readable task id on the thread's recentData: bundles 3031 and 3032 prefix a value
	 * from their own sequence, and 3033 prefixes the current year, so sequence value 42 gives
	 * <year>-PT-42 under polGenTaskId.
	 */
	public void updatePolicyTaskId(MongoDBManager m_mongoMgr,int bundleId,int threadId)
	{
		try
		{
			String PolicyTaskId ="";
			String update ="";
			if(bundleId==3031)
			{
				PolicyTaskId = "PnP_Rev_Req_ID-"+m_mongoMgr.getSequenceNextVal("policy_review_task", true);
				update = "recentData.polReviewTaskId";
				
			}
			if(bundleId==3032)
			{
				PolicyTaskId = "PnP_App_Req_ID-"+m_mongoMgr.getSequenceNextVal("policy_approve_task", true);
				update = "recentData.polApprvTaskId";
				
			}
			if(bundleId==3033)
			{
				PolicyTaskId = Calendar.getInstance().get(Calendar.YEAR)+"-PT-"+ m_mongoMgr.getSequenceNextVal("policy_task");
				update = "recentData.polGenTaskId";
				
			}
			// Targets the created thread by its integer id; exceptions are printed and swallowed,
			// so execute continues even without a task id.
			m_mongoMgr.update( new BasicDBObject( "id", threadId ), 
					new BasicDBObject( "$set", new BasicDBObject( update, PolicyTaskId ) ), false, false, "thread" );
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
	/**
	 * Returns true only when every non-trashed bundle 3031 thread with this parentId has
	 * polReviewTaskStatus exactly Completed, compared case-sensitively unlike the caller's check.
	 * No matching threads also yields true, while a thread lacking the field throws and, like any
	 * query error, yields false.
	 */
	public boolean checkPolicyReviewComplete(MongoDBManager m_mongoMgr,int parentId)
	{
		boolean flag =true;	
		try
		{
			BasicDBObject reviewObj;
			BasicDBObject query = new BasicDBObject("isTrash",false)
					.append("bundleId", 3031)
					.append("recentData.parentId", parentId);
			// Projects just the status field, since only it is read below.
			BasicDBList reviewList = m_mongoMgr.find(query, new BasicDBObject("recentData.polReviewTaskStatus", 1), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			for(int i=0;i<reviewList.size();i++)
			{
				reviewObj = (BasicDBObject)reviewList.get(i);
				BasicDBObject reviewObjRecentData = (BasicDBObject) reviewObj.get("recentData");
				String polReviewTaskStatus = reviewObjRecentData.getString("polReviewTaskStatus");
				if(!polReviewTaskStatus.equals("Completed"))
				{
					flag = false;
					break;
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			flag = false;
			
		}
		return flag;		
	}
	
	/**
	 * Mirror of the review check for bundle 3032 threads and policyApproveStatus, with the same
	 * outcomes for empty results, missing fields and errors.
	 */
	public boolean checkPolicyApproveComplete(MongoDBManager m_mongoMgr,int parentId)
	{
		boolean flag =true;	
		try
		{
			BasicDBObject approveObj;
			BasicDBObject query = new BasicDBObject("isTrash",false)
					.append("bundleId", 3032)
					.append("recentData.parentId", parentId);
			BasicDBList approveList = m_mongoMgr.find(query, new BasicDBObject("recentData.policyApproveStatus", 1), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			for(int i=0;i<approveList.size();i++)
			{
				approveObj = (BasicDBObject)approveList.get(i);
				BasicDBObject approveObjRecentData = (BasicDBObject) approveObj.get("recentData");
				String policyApproveStatus = approveObjRecentData.getString("policyApproveStatus");
				if(!policyApproveStatus.equals("Completed"))
				{
					flag = false;
					break;
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			flag = false;
			
		}
		return flag;	
		
	}

	/**
	 * Sets the parent thread's polDraftStatus; for bundle 3032, reaching Approved also sets
	 * policyStatus to the list [New]. Other bundle ids change nothing, and errors are printed and
	 * swallowed.
	 */
	private void updateParentPolicyStatus(BasicDBObject availData,String status,MongoDBManager m_mongoMgr,int bundleId) {
		
		try
		{
			BasicDBList policyStatus = new BasicDBList();
			policyStatus.add("New");
			if(bundleId==3031)
			{	
				m_mongoMgr.update( new BasicDBObject( "id", availData.getInt("parentId") ), 
						new BasicDBObject( "$set", new BasicDBObject( "recentData.polDraftStatus", status ) ), false, false, "thread" );
			}
			else if(bundleId==3032)
			{
				BasicDBObject cond1 = new BasicDBObject( "id", availData.getInt("parentId") );
				BasicDBObject update1 = new BasicDBObject( "$set", new BasicDBObject( "recentData.polDraftStatus", status ) );
				if(status.equals("Approved"))
				{
					update1 = new BasicDBObject( "$set", new BasicDBObject( "recentData.polDraftStatus", status ).append( "recentData.policyStatus", policyStatus ) );
				}
				m_mongoMgr.update(cond1, update1, false, false, "thread" );					
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
}

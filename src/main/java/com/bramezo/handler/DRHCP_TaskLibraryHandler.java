/*
 * Reacts to events on task threads. When a thread is created, it stamps task IDs, marks the parent
 * thread In Progress and increments the parent's taskCount, records stakeholders and fires a
 * created alert. On a reply, one branch is chosen from the reject and reopen flags, the first
 * taskStatus entry, the sharedWith parameter or the acknowledge-only fields. Every alert is built
 * the same way: the new recentData, the whole incoming data as threadInfo and the session's
 * userProfileInfo go into a one-element list, which is passed to AlertManager as the "src"
 * parameter. Closing a task closes the parent once no sibling task is still Open.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;

public class DRHCP_TaskLibraryHandler implements IHandler{
	
	/**
	 * Instance state that is overwritten at the start of each execute call; updateTaskThread reads
	 * ownerId from here rather than taking it as a parameter, so execute must set it first.
	 */
	String ownerId = "";
	boolean reopen = false;
	boolean rejectFlag = false;
	
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) {
		System.out.println("Available data in handler --->>>\n"+data);
		// Both flags come from the request event, not from the stored data, and they take
		// precedence over any status value in the reply branch below.
		reopen = event.getBoolean("reopen");
		rejectFlag = event.getBoolean("rejectFlag");
		System.out.println("reopen -- >>"+reopen);
		System.out.println("rejectFlag -- >>"+rejectFlag);
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			// In creation mode "id" is the new task thread itself; the reply branches instead
			// address the thread through newRecentData's bramezoUID.
			int threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
			 BasicDBObject oldRecentData=new BasicDBObject();
			 if(mode == IHandler.ON_THREAD_CREATED){
				    updateTaskId(threadId, m_mongoMgr);
					BasicDBObject availData = (BasicDBObject) data.get("recentData");
					int parentId = availData.getInt("parentId");
					updateParentThread(parentId,"In Progress");
					// updateTaskId and updateTaskThread both write recentData.task_Id, from
					// different sequences; updateTaskThread runs second, so its "-RL-TASK-" value
					// is the one that stays stored. It also puts that ID into availData, so the
					// created alert below carries it.
					updateTaskThread(threadId, m_mongoMgr, availData);
					// notification
					taskCreatedNotification(event, availData, data);
			}else if (mode == IHandler.ON_FIRST_REPLY||mode==IHandler.ON_NEXT_REPLY){
				BasicDBObject availData = (BasicDBObject) data.get("newRecentData");
				// The "data" key is optional. Without it, oldRecentData is null and the general
				// update branch below counts the assignee as unchanged.
				BasicDBObject dataAvail =(data.keySet().contains("data") ? (BasicDBObject) data.get("data") : new BasicDBObject());
				oldRecentData=(BasicDBObject) dataAvail.get("recentData");
				System.out.println("oldRecentData --- >>>"+oldRecentData);
				BasicDBList status = (BasicDBList) availData.get("taskStatus"); 
				// Only the first taskStatus entry decides the branch; the list must exist and be
				// non-empty, otherwise the cast or get throws and the catch below ends handling.
				String statusStr = (String) status.get(0);
				int parentId =  availData.getInt("parentId");
				// Precedence is reject, reopen, Deleted, Closed, shared, acknowledge-only, then
				// the general update; a reply that is both rejected and Closed only fires the
				// reject alert.
				if(rejectFlag){
					taskRejectNotificaion(event, availData, data);
				}else if(reopen == true){
					taskReopenNotificaion(event, availData, data);
					// Reopening a task puts the parent back to In Progress but leaves its
					// closeddate and taskCount as they were.
					reOpenReglib(parentId,event);
				}else if(statusStr.equals("Deleted")){
					taskDeletedNotification(event, availData, data);
				}else if(statusStr.equals("Closed")){
					taskClosedNotification(event, availData, data);
					// Closing one task may close the parent too, but only after checking every
					// sibling task's current status.
					updateParentThreadForStatusDone(parentId,event);
			   }else if(event.getParameter("sharedWith")!=null && event.getBoolean("sharedWith")){
					taskSharedNotification(event, availData, data);
				}else if(((BasicDBList)availData.get("cannedResponse")).size()>0 && ((BasicDBList)availData.get("cannedResponse")).get(0).toString().equals("Informational Acknowledgment Required")
							&& availData.getString("impacted").equals("Acknowledge Only")){
					System.out.println("-----------Acknowledged only--------");
						BasicDBList statusArray = new BasicDBList();
						// Status is stored as a one-element list to match how taskStatus is read
						// everywhere, by index 0.
						statusArray.add("Closed");
						BasicDBObject set =new BasicDBObject("$set",new BasicDBObject("recentData.comment",availData.getString("AcknowledgeOnlyReviewComments"))
								.append("recentData.taskStatus", statusArray));
						Thread.sleep(300);
						// The thread is matched by bramezoUID from the new data, not by threadId.
						m_mongoMgr.update(new BasicDBObject("id",availData.getInt("bramezoUID")),set,false,false,"thread");
					    taskClosedNotification(event, availData, data);
					    updateParentThreadForStatusDone(parentId,event);
				}else{
					 boolean isAssigneeChanged=false;
					 BasicDBObject set =new BasicDBObject();
					 // Any non-empty impacted value moves the task to Admin Review Pending; an
					 // empty value leaves set empty, so the write below is skipped.
					 if(!availData.getString("impacted").equals("")){
						 BasicDBList statusObj = new BasicDBList();
						 statusObj.add("Admin Review Pending");
						 set.append("recentData.taskStatus", statusObj);
					 }
					 // A changed assignee is announced as a created alert instead of an updated
					 // one, so at most one of the two alerts fires for this reply.
					 if(oldRecentData != null && !oldRecentData.get("taskAssignee").equals(availData.get("taskAssignee"))){
						 isAssigneeChanged=true;
						 taskCreatedNotification(event, availData, data);
					 }
						 
					if(!set.isEmpty())
						 m_mongoMgr.update(new BasicDBObject("id",availData.getInt("bramezoUID")),new BasicDBObject("$set",set),false,false,"thread");
					if(!isAssigneeChanged)
						taskUpdatedNotification(event, availData, data);
				}
				// This runs after every mode 1/2 branch, including reject and reopen. It stores
				// the first LibraryType entry on the thread matched by bramezoUID.
				m_mongoMgr.update(new BasicDBObject("id",availData.getInt("bramezoUID")),new BasicDBObject("$set",new BasicDBObject("recentData.tasklibraryType",((BasicDBList)availData.get("LibraryType")).get(0) )),false,false,"thread");
			} 
		}
		catch (Exception ex) {
			System.out.println("Exception Occured..." + ex.toString());
		}
	}
	

	/**
	 * Sets only the parent thread's Status, through the three-argument update overload; other
	 * parent fields are not touched.
	 */
	private void reOpenReglib(int parentId,
			ActionEvent event) {
		System.out.println("---------------re-open Reglinb on re-open task---------------------------");
		BasicDBObject match = new BasicDBObject("id", parentId);
		BasicDBObject updateData=new BasicDBObject("recentData.Status","In Progress");
		 BasicDBObject update = new BasicDBObject().append("$set",updateData);
		 MongoDBManager.getInstance().update(match, update, "thread");
	}


	/**
	 * Sends the reopen alert under appKey "RL TASK REOPEN" with event "closed". If the session or
	 * its userProfileInfo attribute is null, the exception is caught here and no alert is sent.
	 */
	private void taskReopenNotificaion(ActionEvent event,BasicDBObject recentData,BasicDBObject threadInfo) {
		try {
			System.out.println("------------Firing RL task re-open Notification -------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "RL TASK REOPEN");
			data.put("event", "closed");
			ActionEvent eventClosed = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
		    eventClosed.setParameter("src",src.toString());
			alert_mgr.executeAlertEnginePolicy(eventClosed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}


	/**
	 * Same payload shape as the other alerts, labelled "RL TASK REJECTION"; the event value is
	 * also "closed".
	 */
	private void taskRejectNotificaion(ActionEvent event,
			BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("------------Firing RL task reject Notification -------------");
		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
		data.put("appKey", "RL TASK REJECTION");
		data.put("event", "closed");
		ActionEvent eventClosed = new ActionEvent();
		AlertManager alert_mgr = new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
	    eventClosed.setParameter("src",src.toString());
		alert_mgr.executeAlertEnginePolicy(eventClosed);
	} catch (Exception e) {
		e.printStackTrace();
	}
	}

	/**
	 * Deleted tasks get only this alert; no parent status change follows, unlike the Closed
	 * branch.
	 */
	private void taskDeletedNotification(ActionEvent event,BasicDBObject recentData,BasicDBObject threadInfo) {
		try {
			System.out.println("---------------Firing RL task deleted Notification -------------");
		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
		data.put("appKey", "RL TASK DELETED");
		data.put("event", "closed");
		ActionEvent eventClosed = new ActionEvent();
		AlertManager alert_mgr = new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
	    eventClosed.setParameter("src",src.toString());
		alert_mgr.executeAlertEnginePolicy(eventClosed);
	} catch (Exception e) {
		e.printStackTrace();
	}
	}


	/**
	 * Unlike the other alerts, this one reads the profile attribute as a Jackson ObjectNode
	 * instead of re-parsing its string form, and adds a threadType field taken from shareType.
	 */
	private void shareWithNotification(ActionEvent event2,BasicDBObject availData,BasicDBObject threadInfo,String shareType) {
		try {
			System.out.println("Reglib task share notification -------------");
			HttpSession session = event2.getSession(false);
			ObjectNode senderProfile = (ObjectNode) session.getAttribute("userProfileInfo");
			BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "SHARE WITH");
			data.put("event", "create/update");
			data.put("threadType", shareType);
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
		    event.setParameter("src",src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built like shareWithNotification, but under appKey "TASK WITHDRAWN"; threadType again comes
	 * from shareType.
	 */
	private void taskWithdrawnFromUser(ActionEvent event2,BasicDBObject availData,BasicDBObject threadInfo,String shareType) {
		try {
			System.out.println("Reglib task withdrawn notification -------------");
		HttpSession session = event2.getSession(false);
		ObjectNode senderProfile = (ObjectNode) session.getAttribute("userProfileInfo");
		BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
		data.put("appKey", "TASK WITHDRAWN");
		data.put("event", "create/update");
		data.put("threadType", shareType);
		ActionEvent event = new ActionEvent();
		AlertManager alert_mgr = new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
	    event.setParameter("src",src.toString());
		alert_mgr.executeAlertEnginePolicy(event);
	} catch (Exception e) {
		e.printStackTrace();
	}
	}

	/**
	 * appKey and event are both "TASKSHARED"; the payload otherwise matches the other alerts.
	 */
	private void taskSharedNotification(ActionEvent event2,BasicDBObject recentData,BasicDBObject threadInfo) {
		try {
		HttpSession session = event2.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
		data.put("appKey", "TASKSHARED");
		data.put("event", "TASKSHARED");
		ActionEvent eventUpdated = new ActionEvent();
		AlertManager alert_mgr = new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
	    eventUpdated.setParameter("src",src.toString());
		alert_mgr.executeAlertEnginePolicy(eventUpdated);
	} catch (Exception e) {
		e.printStackTrace();
	}
		
	}
	/**
	 * Builds the ID from the current calendar year and the next value of rl_task_id_seq; with
	 * sequence value 17 the result is "<year>-Task-17". Each call consumes a sequence value even
	 * if the update that follows fails.
	 */
	private void updateTaskId(int threadId,MongoDBManager m_mongoMgr) {
		    System.out.println("-----Inside updateTaskId--------");
			try {
					String task_Id = Calendar.getInstance().get(Calendar.YEAR) + "-Task-"
							+  m_mongoMgr.getSequenceNextVal("rl_task_id_seq");
					 BasicDBObject set =new BasicDBObject("$set",new BasicDBObject("recentData.task_Id",task_Id));
					 boolean status =  m_mongoMgr.update(new BasicDBObject("id",threadId),set ,false,false,"thread");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	}


	/**
	 * Looks up the parent's non-trashed tasks in bundle 2035 whose first status is not Deleted.
	 * The parent is closed only if none of them is Open. Example: siblings with first statuses
	 * Closed and Admin Review Pending close the parent, while one Open sibling blocks it. If no
	 * tasks are found, nothing changes.
	 */
	public void updateParentThreadForStatusDone(int parentId,ActionEvent event){
		System.out.println("----inside updateParentThreadForStatusDone----");
		try {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBList allTaskThreads = m_mongoMgr.find(
					new BasicDBObject("bundleId", 2035).append("isTrash", false)
							.append("recentData.parentId", parentId)
							.append("recentData.taskStatus.0", new BasicDBObject("$ne", "Deleted")),
					"thread", event.getSession());
			System.out.println("task threads found --->>>\n" + allTaskThreads);
			boolean toUpdate = true;
			if(allTaskThreads.size()>0){
				for (Object taskThreadObj : allTaskThreads){
					BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
					BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
					BasicDBList statusArray = (BasicDBList) recentData.get("taskStatus");
					String statusStr = (String) statusArray.get(0);
					if(statusStr.equals("Open")){
						toUpdate=false;
						break;
					}
				}
				if(toUpdate){
					Date createdDate = new Date();
					// The close date is the current date at handling time, stored as an MM-dd-yyyy
					// string, not as a date value.
					Format f = new SimpleDateFormat("MM-dd-yyyy");
				    String closeDate=f.format(createdDate);
				    BasicDBObject match = new BasicDBObject("id", parentId);
					BasicDBObject updateData=new BasicDBObject("recentData.closeddate",closeDate);
					updateData.append("recentData.Status","Closed");
					 BasicDBObject update = new BasicDBObject().append("$set",updateData);
					 MongoDBManager.getInstance().update(match, update, "thread");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Issues two separate updates, $set then $inc, so each call raises taskCount by exactly 1 and
	 * the two writes are not applied together.
	 */
	public void updateParentThread(int parentId,String status){
		 BasicDBObject match = new BasicDBObject("id", parentId);
		 BasicDBObject update = new BasicDBObject().append("$set",new BasicDBObject().append("recentData.Status", status));
		 MongoDBManager.getInstance().update(match, update, "thread");
		 update = new BasicDBObject().append("$inc",new BasicDBObject().append("recentData.taskCount", 1));
		 MongoDBManager.getInstance().update(match, update, "thread");
	}
	/**
	 * Stakeholders are the owner, then the first assignee's userID and the first designee's userID
	 * when those lists are present and non-empty. For example, an owner with one assignee and no
	 * designee gives two entries; if one person fills several roles, their ID appears more than
	 * once.
	 */
	private void updateTaskThread(int threadId, MongoDBManager m_mongoMgr, BasicDBObject availData) {
		try {
			String task_Id = Calendar.getInstance().get(Calendar.YEAR) + "-RL-TASK-"
							+  m_mongoMgr.getSequenceNextVal("task_id_seq");
			   BasicDBList allassignedUser= new BasicDBList();
			   allassignedUser.add(ownerId);
				BasicDBList assignees =(BasicDBList) (availData.keySet().contains("taskAssignee_DataSet")   ? availData.get("taskAssignee_DataSet") : new BasicDBList());
				if(assignees.size()>0)
			    allassignedUser.add(((BasicDBObject)assignees.get(0)).getString("userID"));
				BasicDBList designees = (BasicDBList) (availData.keySet().contains("taskDesignee_DataSet")  ? availData.get("taskDesignee_DataSet") : new BasicDBList());
				if(designees.size()>0)
			     allassignedUser.add(((BasicDBObject)designees.get(0)).getString("userID"));
			   availData.put("task_Id",task_Id);
				 BasicDBObject set =new BasicDBObject("$set",new BasicDBObject("recentData.task_Id",task_Id).append("recentData.stakeHolders",allassignedUser));
			     boolean status =  m_mongoMgr.update(new BasicDBObject("id",threadId),set ,false,false,"thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Public, so it is callable outside execute; execute uses it from both the Closed and the
	 * acknowledge-only branches, with appKey "TASKCLOSED".
	 */
	public void taskClosedNotification(ActionEvent event1,BasicDBObject recentData,BasicDBObject threadInfo) {
		try{
			HttpSession session = event1.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "TASKCLOSED");
			data.put("event", "closed");
			ActionEvent eventClosed = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
		    eventClosed.setParameter("src",src.toString());
			alert_mgr.executeAlertEnginePolicy(eventClosed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fires "TASKUPDATED" for general replies that do not change the assignee.
	 */
	public void taskUpdatedNotification(ActionEvent event2,BasicDBObject recentData,BasicDBObject threadInfo) {
		try{
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "TASKUPDATED");
			data.put("event", "updated");
			ActionEvent eventUpdated = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
		    eventUpdated.setParameter("src",src.toString());
			alert_mgr.executeAlertEnginePolicy(eventUpdated);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Used on thread creation and again when a reply changes taskAssignee, so a reassignment
	 * produces a "TASKCREATED" alert.
	 */
	public void taskCreatedNotification(ActionEvent event3,BasicDBObject recentData,BasicDBObject threadInfo) {
		try{
		HttpSession session = event3.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
		data.put("appKey", "TASKCREATED");
		data.put("event", "created");
		ActionEvent eventCreated = new ActionEvent();
		AlertManager alert_mgr = new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
	    eventCreated.setParameter("src",src.toString());
		alert_mgr.executeAlertEnginePolicy(eventCreated);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

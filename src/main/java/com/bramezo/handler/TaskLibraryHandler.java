/*
 * Reacts to lifecycle events of task threads stored in the "thread" collection, keeps each task's
 * parent thread status in step, and raises alerts for every change. On creation it sets the parent
 * to "In Progress", bumps the parent's task count, gives the task a generated id and stakeholder
 * list, then sends a created alert. On a reply it runs exactly one branch, chosen in a fixed order
 * of precedence: rejection, reopen, deleted, closed, shared, acknowledge-only, stakeholder share,
 * then a general update. Every alert method builds the same payload (recentData, threadInfo,
 * senderProfile, appKey, event), wraps it in a one-element list under "src" on a new ActionEvent,
 * and passes that to AlertManager.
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

public class TaskLibraryHandler implements IHandler{
	/**
	 * Overwritten on every execute call and read later by updateTaskThread as the first
	 * stakeholder, so it holds the owner of the most recent event handled by this instance.
	 */
	String ownerId = "";

	@Override
	public void execute(BasicDBObject data, ActionEvent event,int mode) {
		System.out.println("Available data in handler --->>>\n"+data);
		try {
        
            MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
            // BasicDBObject.getInt throws when the key is absent, which ends the call before any
            // branch runs.
            int threadId = data.getInt("id");
            ownerId = data.getString("ownerId");
            BasicDBObject oldRecentData = new BasicDBObject();
            
            if(mode == IHandler.ON_THREAD_CREATED){
            	BasicDBObject availData = (BasicDBObject)data.get("recentData");
            	int parentId = availData.getInt("parentId");
            	// Runs before the task thread is written. updateParentThread catches nothing, so
            	// if it fails, the task id is not generated and no alert is sent.
            	updateParentThread(parentId,"In Progress");
            	// updateTaskThread puts the generated task_Id into availData, so it must run
            	// before the created alert for that alert to carry the id.
            	updateTaskThread(threadId,m_mongoMgr,availData);
            	taskCreatedNotification(event,availData,data);
            }
            else if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY){
            	BasicDBObject availData = (BasicDBObject)data.get("newRecentData");
            	// When the event has no "data" key an empty object is used, so oldRecentData
            	// becomes null. The swap checks further down skip on null, but the keySet call in
            	// the stakeholder-share branch throws and the share alert has already gone out.
            	BasicDBObject dataAvail = (BasicDBObject)(data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
            	oldRecentData = (BasicDBObject)dataAvail.get("recentData");
            	System.out.println("oldRecentData --- >>>"+oldRecentData);
            	BasicDBList status = (BasicDBList)availData.get("taskStatus");
    			// Status is held as a list and only its first element counts, e.g. ["Closed"]
    			// yields "Closed". A missing taskStatus throws here.
    			String statusStr = (String)status.get(0);
    			int parentId = availData.getInt("parentId");
    			System.out.println("is reopen -- >>>"+availData.getBoolean("reOpenFlag"));
    			// getBoolean returns false for a missing key. The first matching branch wins, so a
    			// reply with both rejectionFlag and reOpenFlag set is handled as a rejection only,
    			// and its reOpenFlag stays as stored.
    			if(availData.getBoolean("rejectionFlag")){
    				taskRejectionNotificaion(event,availData,data);
    				BasicDBObject set = new BasicDBObject("$set", 
            				new BasicDBObject("recentData.rejectionFlag", false));
                    // The thread is matched by bramezoUID from the new data, not by the id read at
                    // the top. Only the flag is reset here, after the notification has been sent.
                    m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")),
                                      set, false, false, "thread");
    			}else if(availData.getBoolean("reOpenFlag")){
    				taskReopenNotificaion(event,availData,data);
    				// Reopen moves the parent back to "In Progress" but leaves its taskCount
    				// unchanged, unlike creation.
    				reOpenReglib(parentId,event);
    				BasicDBObject set = new BasicDBObject("$set", 
            				new BasicDBObject("recentData.reOpenFlag", false));
                    // Clears the flag so that a later reply to the same thread does not fire the
                    // reopen alert and parent update again.
                    m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")),
                                      set, false, false, "thread");
    			}else if(statusStr.equals("Deleted")){
    				taskDeletedNotification(event,availData,data);
    				// The parent check leaves out tasks whose first status is "Deleted", so
    				// deleting the last unfinished task can close the parent.
    				updateParentThreadForStatusDone(parentId,event);
    			}else if(statusStr.equals("Closed")){
    				taskClosedNotification(event,availData,data);
    				updateParentThreadForStatusDone(parentId,event);
    			}else if(event.getParameter("sharedWith") != null && event.getBoolean("sharedWith")){
    				taskSharedNotification(event,availData,data);
    			}
    			else if(((BasicDBList)availData.get("cannedResponse")).get(0).toString().equals("Informational Acknowledgment Required") && availData.getString("impacted").equals("Acknowledge Only")){
    				// An acknowledge-only response closes the task directly
    				System.out.println("-----------Acknowledged only--------");
    				// The new status is written as a one-element list to keep the shape that is
    				// read at index 0 elsewhere, including in updateParentThreadForStatusDone.
    				BasicDBList statusArray = new BasicDBList();
    				statusArray.add("Closed");
    				BasicDBObject set = new BasicDBObject("$set",
    			                                          new BasicDBObject("recentData.comment", availData.getString("AcknowledgeOnlyReviewComments")).
    			                                          append("recentData.taskStatus", statusArray));
    			        m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")),
    			                          set, false, false, "thread");
    					// The alert gets availData unchanged, so its taskStatus still holds the
    					// value from before the close. The parent check that follows queries the
    					// database after the write and therefore sees this task as "Closed".
    					taskClosedNotification(event,availData,data);
    					updateParentThreadForStatusDone(parentId,event);
    			}else if(availData.getBoolean("updateStakeHolderInParent")){
    				// Sends the share alert first. The withdrawn alert goes out only when the
    				// previous recentData already had a sharedWith entry.
    				shareWithNotification(event,availData,data,"reglibtask");
    				if(oldRecentData.keySet().contains("sharedWith")){
    					taskWithdrawnFromUser(event, availData, data, "reglibtask");
    				}
    			}
    			else{
    				BasicDBObject set = new BasicDBObject();
    				// A non-empty "impacted" value moves the task to "Admin Review Pending". An
    				// empty string leaves the stored status as it is.
    				if(!availData.getString("impacted").equals("")){
        				BasicDBList statusObj = new BasicDBList();
        				statusObj.add("Admin Review Pending");
        				set.append("recentData.taskStatus", statusObj);
        			}
    				
    				// Swap a changed assignee or designee in the stakeholder list
    				BasicDBList stakeHolders = (BasicDBList)availData.get("stakeHolders");
    				System.out.println("prev stakes --->>>"+stakeHolders);
    				// Compares whole lists but swaps only first elements. For example, old ["u1"]
    				// and new ["u2"] removes "u1" and appends "u2". ArrayList.remove(Object) drops
    				// only the first occurrence, and nothing is removed if "u1" was not present.
    				if(oldRecentData != null && !oldRecentData.get("taskAssignee").equals(availData.get("taskAssignee"))){
    					stakeHolders.remove(((BasicDBList)oldRecentData.get("taskAssignee")).get(0));
    					stakeHolders.add(((BasicDBList)availData.get("taskAssignee")).get(0));
    				}
    				if(oldRecentData != null && !oldRecentData.get("taskDesignee").equals(availData.get("taskDesignee"))){
    					stakeHolders.remove(((BasicDBList)oldRecentData.get("taskDesignee")).get(0));
    					stakeHolders.add(((BasicDBList)availData.get("taskDesignee")).get(0));
    				}
    				System.out.println("aft update stakes --->>>"+stakeHolders);
    				
    				// The stakeholder list is written on every general update, even when neither
    				// the assignee nor the designee changed.
    				set.append("recentData.stakeHolders", stakeHolders);
    	            m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")),
    	                              new BasicDBObject("$set", set), false, false, "thread");
                    // The update alert goes out only after the write has returned without
                    // throwing.
                    taskUpdatedNotification(event,availData,data);
    			}
            }
        } catch (Exception ex) {
            // Only the exception text is printed. Alerts that were already sent and writes that
            // already happened are not rolled back.
            System.out.println("Exception Occured..." + ex.toString());
        }
		
	}

	/**
	 * Sets both the "Status" and "status" fields of the parent to "In Progress". This uses the
	 * three-argument update, unlike the task-thread writes, which pass both flags explicitly.
	 */
	private void reOpenReglib(int parentId, ActionEvent event) {
		System.out.println("---------------re-open Reglinb on re-open task---------------------------");
		BasicDBObject match = new BasicDBObject("id",parentId);
		BasicDBObject updateData = new BasicDBObject("recentData.Status","In Progress")
                                    .append("recentData.status","In Progress");
		BasicDBObject update = new BasicDBObject().append("$set", updateData);
		MongoDBManager.getInstance().update(match,
                update,
                "thread");
		
	}

	/**
	 * Sends the "RL TASK REOPEN" alert. Its event value is "closed", the same as the rejection,
	 * deletion and close alerts.
	 */
	private void taskReopenNotificaion(ActionEvent event,BasicDBObject recentData,BasicDBObject threadInfo) {
		try {
			System.out.println("------------Firing RL task re-open Notification -------------");
			// getSession(false) does not create a session. Without a session, or without a
			// "userProfileInfo" attribute, an exception is thrown and caught here, and no alert is
			// sent.
			HttpSession session = event.getSession(false);
			// The attribute's string form is parsed as JSON and turned back into text, so the
			// value must print as valid JSON.
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
            .append("threadInfo", threadInfo)
            .append("senderProfile", senderProfile.toString());
			data.put("appKey", "RL TASK REOPEN");
	        data.put("event","closed");
	        ActionEvent eventClosed = new ActionEvent();
	        AlertManager alert_mgr = new AlertManager();
	        BasicDBList src = new BasicDBList();
	        src.add(data);
	        // The alert engine gets the payload only as the string form of a one-element list
	        // under the "src" parameter.
	        eventClosed.setParameter("src", src.toString());
	        alert_mgr.executeAlertEnginePolicy(eventClosed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Sends the "RL TASK REJECTION" alert, built the same way as the reopen alert, using the
	 * session profile and the "src" list.
	 */
	private void taskRejectionNotificaion(ActionEvent event,BasicDBObject recentData,BasicDBObject threadInfo) {
		try {
			System.out.println("------------Firing RL task rejection Notification -------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
            .append("threadInfo", threadInfo)
            .append("senderProfile", senderProfile.toString());
			data.put("appKey", "RL TASK REJECTION");
	        data.put("event","closed");
	        ActionEvent eventClosed = new ActionEvent();
	        AlertManager alert_mgr = new AlertManager();
	        BasicDBList src = new BasicDBList();
	        src.add(data);
	        eventClosed.setParameter("src", src.toString());
	        alert_mgr.executeAlertEnginePolicy(eventClosed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Sends the "RL TASK DELETED" alert, built the same way as the reopen alert.
	 */
	private void taskDeletedNotification(ActionEvent event,BasicDBObject recentData,BasicDBObject threadInfo) {
		try {
			System.out.println("Firing RL task deleted Notification -------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData)
            .append("threadInfo", threadInfo)
            .append("senderProfile", senderProfile.toString());
			data.put("appKey", "RL TASK DELETED");
	        data.put("event","closed");
	        ActionEvent eventClosed = new ActionEvent();
	        AlertManager alert_mgr = new AlertManager();
	        BasicDBList src = new BasicDBList();
	        src.add(data);
	        eventClosed.setParameter("src", src.toString());
	        alert_mgr.executeAlertEnginePolicy(eventClosed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Sends the "SHARE WITH" alert with event "create/update" and adds threadType, so the receiver
	 * can tell which kind of thread was shared; execute passes "reglibtask".
	 */
	private void shareWithNotification(ActionEvent event2,
			BasicDBObject availData, BasicDBObject threadInfo,String shareType) {
		try {
			System.out.println("Reglib task share notification -------------");
			HttpSession session = event2.getSession(false);
			// Unlike the other alert builders, this casts the profile attribute to a Jackson
			// ObjectNode. Any other type throws ClassCastException, which is caught below, and no
			// alert is sent.
			ObjectNode senderProfile = (ObjectNode)session.getAttribute("userProfileInfo");
			BasicDBObject data = new BasicDBObject("recentData", availData)
            .append("threadInfo", threadInfo)
            .append("senderProfile", senderProfile.toString());
			data.put("appKey", "SHARE WITH");
	        data.put("event","create/update");
	        data.put("threadType",shareType);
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
	 * Same payload and profile handling as shareWithNotification, but with appKey "TASK
	 * WITHDRAWN"; execute calls it only after the share alert.
	 */
	private void taskWithdrawnFromUser(ActionEvent event2,
			BasicDBObject availData, BasicDBObject threadInfo,String shareType) {
		try {
			System.out.println("Reglib task withdrawn notification -------------");
			HttpSession session = event2.getSession(false);
			ObjectNode senderProfile = (ObjectNode)session.getAttribute("userProfileInfo");
			BasicDBObject data = new BasicDBObject("recentData", availData)
            .append("threadInfo", threadInfo)
            .append("senderProfile", senderProfile.toString());
			data.put("appKey", "TASK WITHDRAWN");
	        data.put("event","create/update");
	        data.put("threadType",shareType);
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
	 * Sends "TASKSHARED" as both the appKey and the event, with no threadType.
	 */
	private void taskSharedNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {
        try {
            HttpSession session = event2.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData", recentData)
            .append("threadInfo", threadInfo)
            .append("senderProfile", senderProfile.toString());
            
            data.put("appKey", "TASKSHARED");
            data.put("event","TASKSHARED");
            ActionEvent eventUpdated = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            eventUpdated.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(eventUpdated);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	/**
	 * Updates task_Id in RecentData
	 * @param threadId
	 * @param m_mongoMgr
	 */
	private void updateTaskId(int threadId, MongoDBManager m_mongoMgr) {
        System.out.println("-----Inside updateTaskId--------");
        try {
            // The id is the current year, "-Task-" and the next value of the sequence, e.g.
            // sequence value 17 gives "<year>-Task-17". updateTaskThread draws from the same
            // "rl_task_id_seq" sequence.
            String task_Id = Calendar.getInstance().get(Calendar.YEAR)+"-Task-"+m_mongoMgr.getSequenceNextVal("rl_task_id_seq");
            BasicDBObject set = new BasicDBObject("$set", 
            		                               new BasicDBObject("recentData.task_Id", task_Id));
      						
            m_mongoMgr.update(new BasicDBObject("id", threadId),
                                     set, false, false, "thread");
        } catch (Exception e) {
            e.printStackTrace();
        }
       
    }

	/**
	 * Closes the parent thread once none of its non-deleted tasks is still
	 * open or pending admin review.
	 */
	public void updateParentThreadForStatusDone(int parentId, ActionEvent event) {
        System.out.println("----inside updateParentThreadForStatusDone----");
        try {
        	MongoDBManager m_mongoMgr =  MongoDBManager.getInstance();
            // Only threads with bundleId 2035 are checked; they must also not be trashed, must
            // share the parent and must not have "Deleted" as their first status. The session
            // passed here is event.getSession(), not getSession(false).
            BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject("bundleId",2035).append("isTrash",false)
            		                          .append("recentData.parentId",parentId).append("recentData.taskStatus.0",new BasicDBObject("$ne","Deleted")),
            		                          "thread", event.getSession());
            System.out.println("task threads found --->>>\n"+allTaskThreads);
            boolean toUpdate = true;
            // An empty result leaves the parent untouched, so a parent whose tasks are all deleted
            // or trashed is not closed here.
            if(allTaskThreads.size() > 0){
            	for (Object taskThreadObj : allTaskThreads) {
        			BasicDBObject taskThread = (BasicDBObject)taskThreadObj;
        			BasicDBObject recentData = (BasicDBObject)taskThread.get("recentData");
        			BasicDBList statusArray = (BasicDBList)recentData.get("taskStatus");
        			String statusStr = (String)statusArray.get(0);
        			// One unfinished task blocks the close. For example, statuses
        			// ["Closed","Open"] stop at "Open", while ["Closed","Closed"] close the
        			// parent.
        			if(statusStr.equals("Open") || statusStr.equals("Admin Review Pending")){
        				toUpdate = false;
        				break;
        			}
        		}
            	 if(toUpdate == true){
            		 Date createdDate = new Date();
           		     // The close date is stored as text in MM-dd-yyyy form, using the server's
           		     // default time zone.
           		     Format f = new SimpleDateFormat("MM-dd-yyyy");
         		     String closeDate = f.format(createdDate);
         		     BasicDBObject match = new BasicDBObject("id",parentId);
                     BasicDBObject updateData = new BasicDBObject("recentData.closeddate",closeDate);
                     updateData.append("recentData.Status", "Closed")
                               .append("recentData.status", "Closed");
     			     BasicDBObject update = new BasicDBObject().append("$set", updateData);
     				
     			   MongoDBManager.getInstance().update(match,
                         update,
                         "thread");
            	 }
            }
	    } catch (Exception e) {
	           e.printStackTrace();
	    }
    }

    /**
     * The status and the count are set by two separate updates. The $inc creates taskCount at 1
     * when the field is absent. Both "Status" and "status" are set here.
     */
    public void updateParentThread(int parentId, String status) {
        // Nothing is caught here. An exception reaches the caller, and in execute that skips
        // creating the task thread and sending the created alert.
        BasicDBObject match = new BasicDBObject("id",parentId);
        BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.Status",
                                                                                               status).append("recentData.status", status));
        MongoDBManager.getInstance().update(match,
                update,
                "thread");
        update = new BasicDBObject().append("$inc", new BasicDBObject().append("recentData.taskCount",
                                                                               1));
        MongoDBManager.getInstance().update(match,
                update,
                "thread");
    }
    
    
	private void updateTaskThread(int threadId, MongoDBManager m_mongoMgr,
			BasicDBObject availData) {
		try{
			// Creation ids use "-RL-TASK-" rather than updateTaskId's "-Task-" but take the next
			// value from the same sequence, so the two kinds of id never share a number.
			String task_Id = Calendar.getInstance().get(Calendar.YEAR)+"-RL-TASK-"+m_mongoMgr.getSequenceNextVal("rl_task_id_seq");
			BasicDBList allassignedUser = new BasicDBList();
			// Stakeholders start with the owner set by execute, then add the first assignee's
			// userID and the first designee's userID. For example, owner "o", assignee "a" and
			// designee "a" give ["o","a","a"], because duplicates are kept.
			allassignedUser.add(ownerId);
			BasicDBList assignees = availData.keySet().contains("taskAssignee_DataSet") ?
	                  (BasicDBList)availData.get("taskAssignee_DataSet") : new BasicDBList();
	        if(assignees.size() > 0){
	        	allassignedUser.add(((BasicDBObject)assignees.get(0)).getString("userID"));
	        }
	        BasicDBList designees = availData.keySet().contains("taskDesignee_DataSet") ?
	                  (BasicDBList)availData.get("taskDesignee_DataSet") : new BasicDBList();
	        if(designees.size() > 0){
	        	allassignedUser.add(((BasicDBObject)designees.get(0)).getString("userID"));
	        }
	        // Written into the caller's map as well as the database, so later code that reads
	        // availData, such as the created alert, sees the new id.
	        availData.put("task_Id", task_Id);
			BasicDBObject set = new BasicDBObject("$set", 
                    new BasicDBObject("recentData.task_Id", task_Id).append("recentData.stakeHolders", allassignedUser));
                    
            m_mongoMgr.update(new BasicDBObject("id", threadId),
                           set, false, false, "thread");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Sends the "TASKCLOSED"/"closed" alert. It is public, and execute uses it for the closed and
	 * acknowledge-only branches; any failure is printed and ignored.
	 */
	public void taskClosedNotification(ActionEvent event1,BasicDBObject recentData,BasicDBObject threadInfo) {
        try {
            HttpSession session = event1.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData", recentData)
            .append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
            
            data.put("appKey", "TASKCLOSED");
            data.put("event","closed");
            ActionEvent eventClosed = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            eventClosed.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(eventClosed);
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
	/**
	 * Sends the "TASKUPDATED"/"updated" alert. execute calls it only from the general-update
	 * branch, after the stakeholder write.
	 */
	public void taskUpdatedNotification(ActionEvent event2,BasicDBObject recentData,BasicDBObject threadInfo) {
        try {
            HttpSession session = event2.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData", recentData)
            .append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
            
            data.put("appKey", "TASKUPDATED");
            data.put("event","updated");
            ActionEvent eventUpdated = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            eventUpdated.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(eventUpdated);
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
	
	/**
	 * Sends the "TASKCREATED"/"created" alert. execute calls it last on creation, after the task
	 * id has been put into recentData.
	 */
	public void taskCreatedNotification(ActionEvent event3,BasicDBObject recentData,BasicDBObject threadInfo) {
        try {
            HttpSession session = event3.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData", recentData)
            .append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
            
            data.put("appKey", "TASKCREATED");
            data.put("event","created");
            ActionEvent eventCreated = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            eventCreated.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(eventCreated);
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

}

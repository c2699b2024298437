/*
 * Handles lifecycle events for task threads linked to a parent library thread through
 * recentData.parentId, keeping the parent's Status in step with its tasks. On creation it moves
 * the parent to Internal Feedback, gives the task a year-based RL-TASK id and a stakeholder list,
 * and sends a TASKCREATED alert. On a reply, a Closed task closes the parent once no sibling is
 * Open. A Save or Submit instead checks all non-trashed bundleId 2035 threads under the same
 * parent before moving the parent to its next stage, and a Submit also sends a TASKCLOSED alert.
 * The ownerId field carries the current event's owner from execute into updateTaskThread, so those
 * two must run in that order on the same instance.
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

public class MolinaTaskLibraryHandler implements IHandler {

    /**
     * Set at the start of each execute call and read by updateTaskThread as the first stakeholder.
     */
    String ownerId = "";

    /**
     * The task's id comes from "id" in every mode. In the reply modes, a Closed status takes
     * priority over Save/Submit handling, and any other submittedBy value changes nothing.
     * Exceptions only print their text.
     */
    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) {
        try {
            MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
            int threadId = data.getInt("id");
            ownerId = data.getString("ownerId");
            if (mode == IHandler.ON_THREAD_CREATED) {
                BasicDBObject availData = (BasicDBObject) data.get("recentData");
                int parentId = availData.getInt("parentId");
                // updateParentThread also adds one to the parent's taskCount, both here and on
                // every stage change below.
                updateParentThread(parentId, "Internal Feedback");
                // Returns availData with task_Id added, so the created alert carries the new id.
                availData = updateTaskThread(threadId, m_mongoMgr,availData);
                taskCreatedNotification(event,availData,data);
            } else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
                // Reply modes read the incoming values from newRecentData, not recentData.
                BasicDBObject availData = (BasicDBObject) data.get("newRecentData");
                BasicDBList status = (BasicDBList) availData.get("taskStatus");
                String statusStr = (String) status.get(0);
                String submitedBy = availData.getString("submittedBy");
                int parentId = availData.getInt("parentId");
                // A closed task only closes the parent when no sibling is still Open; no stage
                // change or alert follows.
                if (statusStr.equals("Closed")) {
                    updateParentThreadForStatusDone(parentId);
                } else {
                    String dcType = (String) ((BasicDBList) availData.get("regulatorytype")).get(0);
                    // submittedBy is compared without a null check, so a missing value throws and
                    // is caught at the end of execute.
                    if(submitedBy.equals("Save")){
                        // Save only advances Proposed Regulation parents, to External Response,
                        // and only once every sibling has some submittedBy value.
                        if (dcType.equals("Proposed Regulation")) {
                            Boolean checkStatus = checkAllTaskStatusForSave(parentId, submitedBy);
                            if (checkStatus) {
                                updateParentThread(parentId, "External Response");
                            }
                        }
                    }
                    else if(submitedBy.equals("Submit")){
                            // Submit requires every sibling to be Submit. A Final Regulation
                            // parent then goes to Compliance Validation and a Proposed Regulation
                            // parent to Awaiting Final Rule; other types keep their status.
                            Boolean checkStatus = checkAllTaskStatusForSubmit(parentId, submitedBy);
                            if (checkStatus) {
                                if (dcType.equals("Final Regulation")) {
                                    updateParentThread(parentId, "Compliance Validation");
                                } else if (dcType.equals("Proposed Regulation")) {
                                    updateParentThread(parentId, "Awaiting Final Rule");
                                }
                            }
                        // The TASKCLOSED alert goes out on every Submit, whether or not the parent
                        // moved.
                        taskClosedNotification(event, availData, data);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception Occured..."+ ex.toString());
        }
    }

    /**
     * Returns true when every non-trashed thread with bundleId 2035 under parentId has some
     * submittedBy value, so a mix of Save and Submit passes. No matching threads also gives true,
     * and a lookup error gives false.
     */
    public boolean checkAllTaskStatusForSave(int parentId, String submittedBy) {
        try {
            MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
            BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject("bundleId", 2035).append("isTrash", false).append("recentData.parentId", parentId), new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
            boolean toUpdate = true;
            if (allTaskThreads.size() > 0) {
                // every task must have been saved or submitted at least once
                for (Object taskThreadObj : allTaskThreads) {
                    BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
                    BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
                    String submitedByVal = recentData.getString("submittedBy");
                    if (submitedByVal == null) {
                        toUpdate = false;
                        break;
                    }
                }
            }
            return toUpdate;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stricter than the Save check: every sibling's submittedBy must equal the given value, e.g.
     * siblings Submit, Submit, Save give false. An empty match gives true and an exception gives
     * false.
     */
    public boolean checkAllTaskStatusForSubmit(int parentId, String submittedBy) {
        try {
            MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
            BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject("bundleId", 2035).append("isTrash", false).append("recentData.parentId", parentId), new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
            boolean toUpdate = true;
            if (allTaskThreads.size() > 0) {
                for (Object taskThreadObj : allTaskThreads) {
                    BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
                    BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
                    String submitedByVal = recentData.getString("submittedBy");
                    if (submitedByVal == null || !submitedByVal.equals(submittedBy)) {
                        toUpdate = false;
                        break;
                    }
                }
            }
            return toUpdate;
        } catch (Exception e) {
            return false;
        }
    }

   /**
    * Sends a SHARE WITH alert whose threadType is shareType. It expects the session's
    * userProfileInfo to be a Jackson ObjectNode; any other type throws and is caught.
    */
   private void shareWithNotification(ActionEvent event, BasicDBObject availData,
			BasicDBObject threadInfo, String shareType) {
		try {
                    System.out.println("issue correction task share notification -------------");
			HttpSession session = event.getSession(false);
			ObjectNode senderProfile = (ObjectNode) session
					.getAttribute("userProfileInfo");
			BasicDBObject data = new BasicDBObject("recentData", availData)
					.append("threadInfo", threadInfo).append("senderProfile",
							senderProfile.toString());
			data.put("appKey", "SHARE WITH");
			data.put("event", "create/update");
			data.put("threadType", shareType);
			ActionEvent alertEvent = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			alertEvent.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(alertEvent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * Sends a TASKSHARED alert, with both appKey and event set to TASKSHARED.
     */
    private void taskSharedNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo) {
        try {
            HttpSession session = event.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
            data.put("appKey", "TASKSHARED");
            data.put("event", "TASKSHARED");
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
     * Once no non-trashed sibling's first taskStatus is Open, sets the parent's Status to Closed
     * and its closeddate to today in MM-dd-yyyy. Unlike the Save/Submit checks, an empty match
     * leaves the parent untouched because the update sits inside the size check. taskCount is not
     * changed here.
     */
    public void updateParentThreadForStatusDone(int parentId) {
                System.out.println("----inside updateParentThreadForStatusDone----");

        try {
            MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
            BasicDBList allTaskThreads = m_mongoMgr.find(new BasicDBObject("bundleId", 2035).append("isTrash", false).append("recentData.parentId", parentId), new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
            boolean toUpdate = true;
            if (allTaskThreads.size() > 0) {
                for (Object taskThreadObj : allTaskThreads) {
                    BasicDBObject taskThread = (BasicDBObject) taskThreadObj;
                    BasicDBObject recentData = (BasicDBObject) taskThread.get("recentData");
                    BasicDBList statusArray = (BasicDBList) recentData.get("taskStatus");
                    // Only the first taskStatus entry counts, and any value other than Open is
                    // treated as done.
                    String statusStr = (String) statusArray.get(0);
                    if (statusStr.equals("Open")) {
                        toUpdate = false;
                        break;
                    }
                }
                if(toUpdate){
                    Date createdDate = new Date();
                        Format f = new SimpleDateFormat("MM-dd-yyyy");
                        String closeDate = f.format(createdDate);
                        BasicDBObject match = new BasicDBObject("id", parentId);
                        BasicDBObject updateData = new BasicDBObject("recentData.closeddate", closeDate);
                        updateData.append("recentData.Status","Closed");
                        BasicDBObject update = new BasicDBObject().append("$set", updateData);
                         MongoDBManager.getInstance().update(match, update, "thread");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs two separate updates, setting Status and then adding one to taskCount, e.g. taskCount 2
     * becomes 3. There is no catch here, so a failure propagates to the caller, and if the second
     * update fails the status change stays without the increment.
     */
    public void updateParentThread(int parentId, String status) {
        BasicDBObject match = new BasicDBObject("id", parentId);
        BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.Status", status));
        MongoDBManager.getInstance().update(match, update, "thread");
        update = new BasicDBObject().append("$inc", new BasicDBObject().append("recentData.taskCount", 1));
        MongoDBManager.getInstance().update(match, update, "thread");

    }

    /**
     * Builds stakeHolders as ownerId followed by the userID of the first taskAssignee_DataSet
     * entry when one exists, e.g. owner u1 with assignees u2 and u3 gives [u1, u2]. Both task_Id
     * and stakeHolders are written to the task thread, but only task_Id is added to availData.
     * availData is returned whether or not the update succeeded.
     */
    private BasicDBObject updateTaskThread(int threadId, MongoDBManager m_mongoMgr,BasicDBObject availData) {
        try {
            // Gives "<year>-RL-TASK-<next rl_task_id_seq value>".
            String task_Id = Calendar.getInstance().get(Calendar.YEAR) + "-RL-TASK-" + m_mongoMgr.getSequenceNextVal("rl_task_id_seq");
            BasicDBList allassignedUser = new BasicDBList();
            allassignedUser.add(ownerId);
            BasicDBList assignees = availData.keySet().contains("taskAssignee_DataSet") ? (BasicDBList) availData.get("taskAssignee_DataSet") : new BasicDBList();
            if(assignees.size()>0){
            allassignedUser.add(((BasicDBObject)assignees.get(0)).getString("userID"));
            }
            availData.put("task_Id", task_Id);
            final BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.task_Id", task_Id).append("recentData.stakeHolders", allassignedUser));
            final Boolean isUpdated = m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");
            return availData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availData;
    }

    /**
     * Each alert sender wraps recentData, threadInfo and the session user's profile into a
     * one-element list serialized under parameter "src" for AlertManager; only appKey and event
     * differ, here TASKCLOSED and closed.
     */
    public void taskClosedNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo) {
        try {
            HttpSession session = event.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
            data.put("appKey", "TASKCLOSED");
            data.put("event", "closed");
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
     * Same payload as the other senders, with appKey TASKUPDATED and event updated.
     */
    public void taskUpdatedNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo) {
        try {
            HttpSession session = event.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
            data.put("appKey", "TASKUPDATED");
            data.put("event", "updated");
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
     * Same payload with appKey TASKCREATED and event created. execute calls it on creation with
     * the task's recentData, which by then carries task_Id.
     */
    public void taskCreatedNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo) {
        try {
            HttpSession session = event.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
            data.put("appKey", "TASKCREATED");
            data.put("event", "created");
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

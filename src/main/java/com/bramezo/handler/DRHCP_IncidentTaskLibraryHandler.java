/*
 * Handles lifecycle events for incident task threads. When a task thread is created, it builds a
 * task id from the current year and a Mongo sequence, writes that id onto the task thread, sets
 * the parent thread's status and raises its task count, then sends a "created" alert. When a reply
 * comes in, it copies the task's investigation, resolution and corrective-action fields onto the
 * parent thread and sends an "updated" alert. Any exception is printed and not rethrown, so later
 * steps are skipped.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Calendar;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DRHCP_IncidentTaskLibraryHandler implements IHandler{
MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
/**
 * Holds the record data from the latest execute call and is overwritten on every call, so it is
 * shared by all calls on the same handler instance.
 */
BasicDBObject availData = new BasicDBObject();
int threadId = 0 ;

@Override
public void execute(BasicDBObject data, ActionEvent event, int mode) {
	try{
		if(mode==IHandler.ON_THREAD_CREATED){
			availData =(BasicDBObject) data.get("recentData");
			threadId = data.getInt("id");
			System.out.println("DRHCP_IncidentLibraryHandler -  Insert mode Handler called. availData-->> \n"+availData);
				int parentId = availData.getInt("parentId");
				threadId  =  data.getInt("id");
				// The id takes the form year-INC-Task-n; if the sequence returns 57, the id ends
				// in "-INC-Task-57".
				String incident_Task_Id = Calendar.getInstance().get(Calendar.YEAR)+"-INC-Task-"+m_mongoMgr.getSequenceNextVal("inc_task_id_seq");
				// Put on the in-memory data as well, so the created alert carries the new id,
				// since the update below only changes the stored thread.
				availData.put("incident_Task_Id", incident_Task_Id);
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject set = new BasicDBObject("recentData.incident_Task_Id", incident_Task_Id);
				// With the multi flag false, at most one thread with this id is changed.
				m_mongoMgr.update(cond, new BasicDBObject("$set",set), false, false, "thread");
				// The parent is updated only after the task id is stored; a missing parentId
				// already failed at getInt above, so nothing is written in that case.
				updateParentThread(parentId,"In Progress");
				taskCreatedNotification(event,availData,data);
		 }
		else if(mode==IHandler.ON_FIRST_REPLY || mode==IHandler.ON_NEXT_REPLY){
				// Reply payloads carry threadId and newRecentData rather than id and recentData.
				threadId = data.getInt("threadId");
				availData =(BasicDBObject) data.get("newRecentData");
				System.out.println("DRHCP_IncidentLibraryHandler - update mode Handler called. availData-->> \n"+availData);		
				String investigation = availData.getString("investigation");
				String resolutionComments = availData.getString("resolutionComments");
				String proposedCorrectiveAction = availData.getString("proposedCorrectiveAction");
				// If no thread matches parentId, incidentThread is null and the next update
				// throws, so the parent is not changed and no alert is sent.
				BasicDBObject incidentThread = m_mongoMgr.findOne(new BasicDBObject("id", availData.getInt("parentId")),"thread");
				// Task fields are renamed on the parent: investigation to Investigation,
				// resolutionComments to Resolution, proposedCorrectiveAction to correctiveAction;
				// a missing field is written as null.
				BasicDBObject update = new BasicDBObject("recentData.Investigation", investigation).append("recentData.Resolution", resolutionComments).append("recentData.correctiveAction", proposedCorrectiveAction);
				BasicDBObject set1 = new BasicDBObject("$set", update);
				m_mongoMgr.update(new BasicDBObject("id", incidentThread.getInt("id")), set1, false, false, "thread");
				taskUpdatedNotification(event,availData,data);
		}
	}
	catch(Exception ex){
		ex.printStackTrace();
	}

	}

/**
 * Runs two separate updates on the same parent: one sets the status, then one adds 1 to taskCount,
 * which Mongo creates as 1 if it is absent.
 */
public void updateParentThread(int parentId,String status){
	BasicDBObject match = new BasicDBObject("id", parentId);
    BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.incStatus", status));
    m_mongoMgr.update(match, update,"thread");
    update = new BasicDBObject().append("$inc", new BasicDBObject().append("recentData.taskCount", 1));
    m_mongoMgr.update(match, update,"thread");
}

/**
 * Needs an existing session that holds userProfileInfo; otherwise the call throws, the error is
 * printed and no alert is sent. The alert payload is a one-element list serialised into the "src"
 * parameter of a new ActionEvent.
 */
public void taskCreatedNotification(ActionEvent event,BasicDBObject recentData,BasicDBObject threadInfo){
	try{
		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo",threadInfo).append("senderProfile",senderProfile.toString());
		data.put("appKey", "INCIDENTTASKCREATED");
		data.put("event", "created");
		ActionEvent eventCreated = new ActionEvent();
		AlertManager alert_mgr = new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
		eventCreated.setParameter("src", src.toString());
		alert_mgr.executeAlertEnginePolicy(eventCreated);
	}catch(Exception e){
		e.printStackTrace();
	}
  }

/**
 * Mirrors the created notification but tags the payload with the updated app key and event name.
 */
public void taskUpdatedNotification(ActionEvent event,BasicDBObject recentData,BasicDBObject threadInfo){
	try{
		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo",threadInfo).append("senderProfile",senderProfile.toString());
		data.put("appKey", "INCIDENTTASKUPDATED");
		data.put("event", "updated");
		ActionEvent eventUpdated = new ActionEvent();
		AlertManager alert_mgr = new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
		eventUpdated.setParameter("src", src.toString());
		alert_mgr.executeAlertEnginePolicy(eventUpdated);
	}catch(Exception e){
		e.printStackTrace();
	}
  }

}

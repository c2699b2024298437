/*
 * Gives each new task thread a year-based task id and sends alert-engine notifications when tasks
 * are created or finally submitted. execute first settles the threadId, the working recentData and
 * the finalSubmit flag for the mode. In the create mode it stores the id on the thread and sends a
 * creation notice; in reply modes it sends an update notice only for a final submit. The two
 * private notifiers build the same payload from the session's user profile and differ only in
 * their appKey.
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

public class ScrubberTaskHandler implements IHandler{

		MongoDBManager m_manager = MongoDBManager.getInstance();
		/**
		 * Set at the start of every execute call, so it carries the flag of the latest call only.
		 */
		boolean finalSubmit;
		
		@Override
		public void execute(BasicDBObject data, ActionEvent event,int mode) throws Exception {
			
			System.out.println("\n\n\n\n----------------Inside ScrubberTaskHandler-----------------");
			System.out.println("\n\n\n data received------------->"+data);
			BasicDBObject availData = new BasicDBObject();
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			
			finalSubmit = data.getBoolean("finalSubmit");
			int threadId;
			if(mode == IHandler.ON_THREAD_CREATED){
				
				availData = (BasicDBObject) data.get("recentData");
				threadId = data.getInt("id");
				data.getString("ownerId");
			}
			else{
				
				availData = (BasicDBObject) data.get("newRecentData");
				// A reply without a "data" object uses an empty one instead.
				BasicDBObject dataAvail = (data.keySet().contains("data") ? (BasicDBObject) data.get("data") : new BasicDBObject());
				threadId = data.getInt("threadId");
				dataAvail.getString("ownerId");
			}
			
			// The flag on data wins, and recentData's "finalSubmit" string is consulted only when
			// that flag is false. Boolean.valueOf makes "true" in any letter case true and
			// anything else false.
			if(finalSubmit == false && availData.keySet().contains("finalSubmit")){
				
				finalSubmit = Boolean.valueOf(availData.getString("finalSubmit"));
			}
				
			
			try {
				
				
				if(mode == IHandler.ON_THREAD_CREATED){
					
					System.out.println("\n\n\n insert mode ProcessHandler function------1"+data.toString());
					System.out.println("\n\n availData::"+availData);
				// The id is the current year, "-TASK-" and the next task_id_seq value, so a
				// sequence value of 17 gives <year>-TASK-17. It goes both into the in-memory
				// recentData, which the notification carries, and into the stored thread's
				// recentData.task_Id.
				String task_Id = Calendar.getInstance().get(Calendar.YEAR) + "-TASK-" + m_mongoMgr.getSequenceNextVal("task_id_seq");
				
				availData.put("task_Id", task_Id);
				
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.task_Id", task_Id));
				
				m_mongoMgr.update(cond, set, false, false, "thread");
				
				
				String taskName = (availData.keySet().contains("taskName") ? availData.getString("taskName") : "");
				taskCreationNotification(event,availData,data,taskName);
				}
				else{
					// Replies that are not final submits, and any other mode, send nothing.
					if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY){
						System.out.println("\n\n\n\n Inside update mode : "+availData);
						
						String taskName = (availData.keySet().contains("taskName") ? availData.getString("taskName") : "");
						
						if(finalSubmit == true){
							
							taskUpdateNotification(event, availData, data,taskName);
						}
						
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		
	}

		private void taskUpdateNotification(ActionEvent event,
				BasicDBObject availData, BasicDBObject threadInfo,String taskName) {
					
			try {
				System.out.println("\n\n\n UMS taskUpdateNotification -------------"+availData);
				HttpSession session = event.getSession(false);
				// The sender is the profile JSON stored in the session. With no session or profile
				// the call fails and is only printed, so no alert is sent and execute still
				// returns normally.
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				
				BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo",threadInfo).append("senderProfile",senderProfile.toString());
				data.put("appKey", "UMS TASK UPDATE");
				data.put("event", "create/update");
				data.put("taskName",taskName);
				AlertManager alert_mgr = new AlertManager();
				
				BasicDBList src = new BasicDBList();
				src.add(data);
				
				// The single payload is wrapped in a list and handed over as the event's "src"
				// parameter string before the alert engine policy runs on that event.
				event.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event);
				System.out.println("\n\n taskUpdateNotification Finished-------------");
		}catch(Exception e){
					e.printStackTrace();
			}
		
	}

		private void taskCreationNotification(ActionEvent event,
				BasicDBObject availData, BasicDBObject threadInfo,String taskName) {
			
			try {
				System.out.println("\n\n\n UMS taskCreationNotification -------------"+availData);
				HttpSession session = event.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				
				BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo",threadInfo).append("senderProfile",senderProfile.toString());
				data.put("appKey", "UMS TASK CREATION");
				data.put("event", "create/update");
				data.put("taskName",taskName);
				AlertManager alert_mgr = new AlertManager();
				
				BasicDBList src = new BasicDBList();
				src.add(data);
				
				event.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event);
				System.out.println("\n\n taskCreationNotification Finished-------------");
		}catch(Exception e){
					e.printStackTrace();
			}
	}
}

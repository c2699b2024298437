/*
 * Keeps an audit parent thread in the thread collection in step with its child threads, its
 * stakeholders and its progress. execute reads the recent data and config data from the event
 * payload; the key names differ between creation and replies. On creation it assigns an audit id,
 * seeds progress and stakeholders, and sends alerts. On replies it deactivates later child steps
 * and activates the first child when the audit turns active. It also resets the engagement's
 * progress and pushes the requested document names to the first child and to a matching task
 * thread. Alerts go to AlertManager as a one-element src list, and alert failures are printed
 * without stopping the database updates.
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Apart from finalSubmit, each call to execute builds its working objects fresh from the payload
 * and the shared MongoDBManager instance.
 */
public class BaselineIAParentHandler implements IHandler {

	private static Logger LOGGER = com.bramezo.logger.LoggingManager.getLoggerByName("bramezo");
	/**
	 * Instance state, assigned only when the incoming recent data carries a finalSubmit key;
	 * otherwise it keeps the value from an earlier call on this instance.
	 */
	boolean finalSubmit;
		@Override
		public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception
		{
			
			
			System.out.println("----------Executing BaselineIAParentHandler-------mode : "+mode+"----------");
			System.out.println("Available data in ProcessHandler file------------------------------"+data);
			BasicDBObject availData = new BasicDBObject();
			BasicDBObject oldDataObj=new BasicDBObject();
			BasicDBObject oldAvailData=new BasicDBObject();
			int threadId=0;
			String FS=File.separator;
			// The config is decrypted and parsed before the try block, so a missing or unreadable
			// file throws out of execute instead of being logged.
			String configFile=CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
			java.util.Properties props = new java.util.Properties();
			props.load(new StringReader(configFile));
			BasicDBObject recentDataObj=new BasicDBObject();
			BasicDBObject confData = new BasicDBObject();
			String ownerId="";
			int bundleId=0;
			int boxId = event.getInt("boxId");
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			// Creation payloads carry the thread fields at top level (recentData, configData, id).
			// Replies nest the stored thread under data and send the edited values as
			// newRecentData and newConfigData, so oldAvailData holds the values as they were
			// before this reply.
			if(mode==IHandler.ON_THREAD_CREATED){
				availData = (BasicDBObject) data.get("recentData");
				confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData"): new BasicDBObject());
				threadId = data.getInt("id");
				bundleId=data.getInt("bundleId");
				ownerId=data.getString("ownerId");
			}else{
				availData=(BasicDBObject) data.get("newRecentData");
				oldDataObj=(BasicDBObject) data.get("data");
				oldAvailData=(BasicDBObject) oldDataObj.get("recentData");
				BasicDBObject dataAvail=(BasicDBObject) (data.keySet().contains("data") ? data.get("data"): new BasicDBObject());
				confData = (BasicDBObject) data.get("newConfigData");
				threadId=data.getInt("threadId");
				ownerId=dataAvail.getString("ownerId");
			}
			// Every step from here on shares one catch: an exception logs and skips the remaining
			// steps, and writes already made stay in place.
			try{
				BasicDBList auditProgress=new  BasicDBList();
				if(availData.keySet().contains("finalSubmit")){
					finalSubmit=availData.getBoolean("finalSubmit");
				}
				if(mode==IHandler.ON_THREAD_CREATED){
					System.out.println("insert mode ProcessHandler function------------------------------"+data.toString());
					BasicDBObject cond=new BasicDBObject("id",threadId);
					BasicDBList capAdmin=new BasicDBList();
					capAdmin.add(ownerId);
					//creating audit id on audit creation
					String auditProcess=((BasicDBList)availData.get("process")).get(0).toString();
					// For example, process Internal Audit and sequence value 42 give the current
					// year followed by -AUDIT-42; FDR gives the FDR label, and any other process
					// gives NA.
					String audit_Id = Calendar.getInstance().get(Calendar.YEAR) + "-"
								+ (  auditProcess.equals("Internal Audit") ? "AUDIT" : auditProcess.equals("FDR")  ? "FDR" :  "NA")
								+"-"+ m_mongoMgr.getSequenceNextVal("audit_id_seq");
					// Put into availData before the notifications below, so their payloads carry
					// the new id.
					availData.put("audit_Id",audit_Id);
					// Progress starts as a one-entry list chosen from isActiveProcess: No gives
					// Yet to Start, Yes gives Documents Requested.
					if(availData.get("isActiveProcess").equals("No")){
						auditProgress.add("Yet to Start");
					}else if(availData.get("isActiveProcess").equals("Yes")){
						auditProgress.add("Documents Requested");
					}
					// Stakeholders are the owner first, then each assigned user appended as given,
					// with no duplicate check at creation.
					BasicDBList allassignedUser=new BasicDBList();
					allassignedUser.add(ownerId);
					BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList)availData.get("issueCorrectionAssignedToUsers") :new BasicDBList();
					System.out.println("audit_Id---->>>"+audit_Id);
					// The creation alert is always sent; the assignment alert is sent only when at
					// least one user is assigned.
					sendAuditCreatedNotification(event, availData, data);
					if(issueCorrectionAssignedToUsers.size()>0){
						for(int i=0;i<issueCorrectionAssignedToUsers.size();i++){
							allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
						}
						auditEngagementAssignmentNotification(event,availData,data);
					}
					 
					System.out.println("issueCorrectionAssignedToUsers---->>>"+issueCorrectionAssignedToUsers);
					System.out.println("allassignedUser---->>>"+allassignedUser);
					// Dotted $set paths change only these fields of recentData and leave the rest
					// of the stored thread as it is.
					BasicDBObject set=new BasicDBObject("recentData.audit_Id", audit_Id)
												.append("recentData.stakeHolders", allassignedUser)
												.append("recentData.capAdmin", capAdmin)
												.append("recentData.auditProgress", auditProgress)
												;
					// An audit that is created already active is marked complete at this stage.
					if(auditProgress.get(0).toString().equals("Documents Requested")){
						set.append("recentData.isCompleted", true);
					}
					m_mongoMgr.update(cond, new BasicDBObject("$set", set), false, false,"thread");
				}
				else if(mode==IHandler.ON_FIRST_REPLY ||mode==IHandler.ON_NEXT_REPLY){
					// Statuses are compared as strings; a change from No to Yes is the only
					// transition with its own handling.
					String oldAuditStatus=oldAvailData.getString("isActiveProcess");
					String newAuditStatus=availData.getString("isActiveProcess");
					System.out.println("AuditStatus  -- >>"+oldAuditStatus+"     "+newAuditStatus);
					BasicDBList childThreads=(BasicDBList) confData.get("childThreads");
					
					// Runs on every reply, whatever the status, so children with bundleId above
					// 8005 are switched off each time before any activation below.
					inactiveNextSteps(m_mongoMgr,childThreads);
					if(oldAuditStatus.equals("No") && newAuditStatus.equals("Yes")){
						auditProgress.add("Documents Requested");
						// The first entry of childThreads is taken as the document request thread;
						// its string id is parsed to match the numeric id field.
						String docsReqThreadId=((BasicDBObject)childThreads.get(0)).getString("id");
						BasicDBObject cond=new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
					    BasicDBObject set=new BasicDBObject("$set",new BasicDBObject("active",true));
						m_mongoMgr.update(cond, set, false, true,"thread");
						auditEngagementAssignmentNotification(event,availData,data);
						cond=new BasicDBObject("id",threadId);
						set=new BasicDBObject("recentData.auditProgress", auditProgress).append("recentData.isCompleted",true);
						boolean flag=false;
						BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList)availData.get("issueCorrectionAssignedToUsers") :new BasicDBList();
						BasicDBList stakeHolders=(BasicDBList) availData.get("stakeHolders");
						// Unlike creation, each assigned user is added only if not already a
						// stakeholder, and stakeholders are written only when something was added;
						// for example, stakeholders [a] and assigned users [a, b] give [a, b] and
						// a write.
						for (int i = 0; i < issueCorrectionAssignedToUsers.size(); i++) {
							if(!stakeHolders.contains(issueCorrectionAssignedToUsers.get(i))){
								stakeHolders.add(issueCorrectionAssignedToUsers.get(i));
								flag=true;
							}
						}
						if(flag){
							set.append("recentData.stakeHolders", stakeHolders);
						}
						m_mongoMgr.update(cond, new BasicDBObject("$set", set), false, false,"thread");
					}
					
					// This runs on every update while the status is Yes, not only on the No-to-Yes change, so the parent's
					// progress is reset to "Documents Requested" each time. crossOverDocsRequested
					// runs after it and may overwrite that with "Yet To Submit Documents Through
					// Task", so the two calls must stay in this order.
					if("Yes".equals(newAuditStatus)){
						updateAuditProgress(availData.getInt("bramezoUID"),m_mongoMgr,"Documents Requested",confData);
					}
					
					// Runs on every reply, whatever the status.
					crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);
				}
			}catch(Exception ex){
				ex.printStackTrace();
				LOGGER.error(ex.toString());
				
			}
		}
		/**
		 * Writes a one-entry progress list to the thread whose id is engagementId and rewrites
		 * that thread's configData.childThreads from confData. Child objects are changed in place:
		 * bundleId 8004 is marked complete, higher ones incomplete, and lower ones keep their
		 * flag; for example, bundleIds 8004, 8005 and 8006 become true, false and false. Because
		 * these are the same objects, the caller's confData sees the change as well.
		 */
		private void updateAuditProgress(int engagementId, MongoDBManager m_mongoMgr, String auditProgress,BasicDBObject confData) {
			System.out.println("inside update audit progress");
			BasicDBList auditProgressObj=new BasicDBList();
			auditProgressObj.add(auditProgress);
			BasicDBObject cond = new BasicDBObject("id", engagementId);
			BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
			Iterator<Object> itr=childThreads.iterator();
			while(itr.hasNext()){
				BasicDBObject curChildObj=(BasicDBObject) itr.next();
				if(Integer.parseInt(curChildObj.getString("bundleId"))>8004 ){
					curChildObj.append("isCompleted", false);
				}
				if(Integer.parseInt(curChildObj.getString("bundleId"))==8004){
					curChildObj.append("isCompleted", true);
				}
			}
			BasicDBObject set =new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress", auditProgressObj).append("configData.childThreads", childThreads));
			m_mongoMgr.update(cond, set, false, false,"thread");
		}
		/**
		 * Copies document names from docsRequestedGrid, in grid order, to the first child thread
		 * on every call. It then looks for a task thread with bundleId 6190 under this engagement
		 * whose first taskType is Audit Document Requests. When that task's list differs, the task
		 * is reopened as Pending with the new names, the engagement's progress is set to Yet To
		 * Submit Documents Through Task, and an alert is sent.
		 */
		public void crossOverDocsRequested(ActionEvent event,BasicDBObject availData,BasicDBObject confData,BasicDBObject data,MongoDBManager m_mongoMgr){
			/**
			 * Functionality to perform in Add internal audit child thread
			 */
			System.out.println("----Inside crossOverDocsRequested on create audit-----");
			BasicDBList docsRequested= (BasicDBList)availData.get("docsRequestedGrid");
			BasicDBList docNames=new BasicDBList();
			for(int i=0;i<docsRequested.size();i++){
				docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
			}
			BasicDBList childThreads=(BasicDBList) confData.get("childThreads");
			String docsReqThreadId=((BasicDBObject)childThreads.get(0)).getString("id");
			BasicDBObject cond=new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
			BasicDBObject update=new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentInfo",docNames));
			m_mongoMgr.update(cond, update, false, true,"thread");
			System.out.println("task parent id --- >>> "+availData);
			BasicDBObject task=m_mongoMgr.findOne(new BasicDBObject("bundleId", 6190)
					.append("recentData.parentThreadId", availData.getInt("bramezoUID"))
					.append("recentData.taskType.0", "Audit Document Requests"), "thread");
			// With no matching task, or an empty result, only the first child thread has been
			// updated.
			if(task!=null && task.keySet().size()>0){
				// A list equal to the task's current one, compared element by element in order,
				// returns early. The task is then not reactivated and no notification goes out.
				if(docNames.equals(((BasicDBObject) task.get("recentData")).get("requestedDocumentInfo"))){
					return;
				}
				 m_mongoMgr.update(new BasicDBObject("id", task.getInt("id")),new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentInfo",docNames).append("active",true).append("recentData.taskStatus", "Pending")), false, false,"thread");
				 BasicDBList auditProgressObj=new BasicDBList();
				 auditProgressObj.add("Yet To Submit Documents Through Task");
				 // Targets the engagement by bramezoUID, the same thread that updateAuditProgress
				 // wrote to earlier in this reply.
				 m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")),new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress",auditProgressObj)), false, false,"thread");
				 additionalDocRequestNotification(event,task,"Audit Documents Request");
			}
		}
		/**
		 * Sends the whole task thread and its type to the alert engine under the IA ADDITIONAL DOC
		 * REQUEST key, with the sender read from the session's userProfileInfo attribute. Any
		 * exception, such as a missing profile attribute, is printed and swallowed; since this is
		 * the last step of crossOverDocsRequested, the writes before it remain.
		 */
		private void additionalDocRequestNotification(ActionEvent event, BasicDBObject taskThread, String taskType ) {
			/**
			 * To notify an assignee when a task is assigned to him
			 */
			try {
				System.out.println("IA Additional Document Request Notification -------------");
				HttpSession session = event.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data = new BasicDBObject();
				data.append("taskThread",taskThread).append("taskType",taskType).append("senderProfile", senderProfile.toString());
				data.put("appKey", "IA ADDITIONAL DOC REQUEST");
				data.put("event", "create");
				ActionEvent sendEventObj = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				// The alert engine receives a JSON array holding one payload as the src parameter;
				// the other two alert methods use the same shape.
				sendEventObj.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(sendEventObj);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		/**
		 * Sets recentData.auditor on each child thread listed in confData to the
		 * issueCorrectionAssignedToUsers list, or to an empty list when that key is absent. With
		 * no children the $in list is empty and matches no documents, so nothing changes.
		 */
		private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData, int threadId) {
			/**
			 * Update Auditor field in child threads for each change made audit thread
			 */
			try{
			BasicDBList auditorInfo=(BasicDBList)recentData.get("issueCorrectionAssignedToUsers")!=null ? (BasicDBList)recentData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
			BasicDBList childInfo = ( confData.get("childThreads")!=null ? (BasicDBList)confData.get("childThreads") : new BasicDBList());
			BasicDBList childIds=new BasicDBList();
			if(childInfo.size()>0){
			for (Object child : childInfo) {
				BasicDBObject childObj = (BasicDBObject) child;
				// Child ids are stored as strings and parsed to match the numeric id field; a
				// non-numeric id throws, and the catch below prints it.
				childIds.add(Integer.parseInt(childObj.getString("id")));
			}
			}
			BasicDBObject cond=new BasicDBObject("id",new BasicDBObject("$in",childIds));
			BasicDBObject update=new BasicDBObject("$set",new BasicDBObject("recentData.auditor",auditorInfo));
			m_mongoMgr.update(cond,update,false,true,"thread");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Sends the recent data and the full incoming payload under AUDIT ENGAGEMENT ASSIGNMENT
		 * with event create/update. execute uses it at creation when users are assigned and when
		 * an audit turns from No to Yes. Failures are printed and swallowed.
		 */
		private void auditEngagementAssignmentNotification(ActionEvent eventObjRecvd, BasicDBObject availData,BasicDBObject threadInfo) {
			try{
				
				System.out.println("auditScopeAssignmentNotification -------------");
				HttpSession session = eventObjRecvd.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data = new BasicDBObject();
				data.append("recentData",availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
				data.put("appKey", "AUDIT ENGAGEMENT ASSIGNMENT");
				data.put("event","create/update");
				ActionEvent sendEventObj = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				sendEventObj.setParameter("src",src.toString());
				alert_mgr.executeAlertEnginePolicy(sendEventObj);
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Same payload shape as the assignment alert, but keyed AUDIT CREATE NOTIFICATION with
		 * event create; execute calls it once per creation, after audit_Id has been set.
		 */
		public void sendAuditCreatedNotification(ActionEvent eventObjRecvd, BasicDBObject availData,BasicDBObject threadInfo) {
			try {
				System.out.println("sendAuditCreatedNotification -------------");
				HttpSession session = eventObjRecvd.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data = new BasicDBObject();
				data.append("recentData",availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
				data.put("appKey", "AUDIT CREATE NOTIFICATION");
				data.put("event","create");
				ActionEvent sendEventObj = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				sendEventObj.setParameter("src",src.toString());
				alert_mgr.executeAlertEnginePolicy(sendEventObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void sendEmailNotification(BasicDBObject recentData) {
			try{
				String FS=File.separator;
				String configFile=CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
				java.util.Properties props = new java.util.Properties();
				props.load(new StringReader(configFile));
				String USER_AGENT = "Mozilla/5.0";
				String url =props.getProperty("MailserviceProtocol")+"://"+props.getProperty("MailserviceHost")+":"+props.getProperty("MailservicePort")
				+"/"+props.getProperty("MailService")+"/";
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("User-Agent", USER_AGENT);
				con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
				BasicDBObject src=new BasicDBObject();
				src.put("appKey","YOUR_MAIL_SERVICE_APP_KEY");
				src.put("event","mailService");
				src.put("to",(recentData.keySet().contains("to") ? recentData.get("to"):(new BasicDBList())));
				src.put("cc",(recentData.keySet().contains("cc") ? recentData.get("cc"):(new BasicDBList())));
				src.put("bcc",(recentData.keySet().contains("bcc") ? recentData.get("bcc"):(new BasicDBList())));
				src.put("from",recentData.keySet().contains("from")?recentData.get("from"):"");
				// The recent data's subject and message keys are sent as sub and content.
				src.put("sub",recentData.keySet().contains("subject")?recentData.get("subject"):"");
				src.put("content",recentData.keySet().contains("message")?recentData.get("message"):"");
				
				// The JSON payload travels as a single form field named details, URL-encoded in
				// UTF-8.
				String urlParameters = "details="+URLEncoder.encode(src.toString(), "UTF-8");
				con.setDoOutput(true);
				try {
					try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
						wr.writeBytes(urlParameters);
						wr.flush();
					}
					// Reading the status and body completes the exchange; an error status makes
					// getInputStream throw, and the outer catch prints it.
					int responseCode = con.getResponseCode();
					try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
						String inputLine;
						StringBuffer response = new StringBuffer();
						while ((inputLine = in.readLine()) != null) {
							response.append(inputLine);
						}
					}
				} finally {
					// Runs whether or not the write or read failed, so the connection is released
					// on every path.
					con.disconnect();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Collects the ids of children whose bundleId is above 8005 and sets active to false on
		 * them through one update with an $in filter. For example, bundleIds 8005 and 8006
		 * deactivate only the 8006 child, and with no such child the empty $in matches nothing.
		 */
		private void inactiveNextSteps(MongoDBManager m_mongoMgr,BasicDBList childThreads) {
			System.out.println("-----------------Inside inactiveNextsteps---------");
			Iterator<Object> itr=childThreads.iterator();
			BasicDBList nxtStepIds=new BasicDBList();
			while(itr.hasNext()){
				BasicDBObject curChildObj=(BasicDBObject) itr.next();
				// A non-numeric bundleId or id throws NumberFormatException up to execute's catch,
				// which skips the rest of the reply handling.
				if(Integer.parseInt(curChildObj.getString("bundleId"))>8005){
					nxtStepIds.add(Integer.parseInt(curChildObj.getString("id")));
				}
			}
			BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in",nxtStepIds));
			System.out.println("proceeding for deactivating ids -->>"+nxtStepIds);
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active", false));
			m_mongoMgr.update(cond, set, false, true,"thread");
			
		}
}

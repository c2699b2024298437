/*
 * Handles lifecycle events for audit engagement threads kept in the "thread" collection through
 * MongoDBManager. When a thread is created, execute builds an audit id from the current year, a
 * process code and a sequence value, then stores stakeholders, admin and progress and raises
 * alerts. On a reply, a change of isActiveProcess from No to Yes activates the first child thread,
 * records "Documents Requested" and adds newly assigned users to the stakeholders. On every reply,
 * document names are copied to the first child thread and to a matching task thread. Alerts go
 * through AlertManager with the session's user profile, and sendEmailNotification posts to a mail
 * service built from the decrypted properties.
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

public class DRHCP_IAParentHandler implements IHandler{
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Set only when the incoming recentData has the key, so on one handler instance it keeps the
	 * last value seen by an earlier execute call.
	 */
	boolean finalSubmit;

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception 
	{
		System.out.println("----------Executing BaselineIAParentHandler-------mode : "+mode+"----------");
		System.out.println("Available data in ProcessHandler file------------------------------"+data);
		
		BasicDBObject availData = new BasicDBObject();
		BasicDBObject oldDataObj = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		int threadId = 0;
		
		String FS=File.separator;
		// The properties file is stored encrypted, so it is decrypted to text and then parsed by
		// Properties through a StringReader.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));

		BasicDBObject recentData = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		int boxId = event.getInt("boxId");
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		
		// Created threads carry their id under "id" and their fields under recentData and
		// configData. Any other mode reads newRecentData and newConfigData, takes its id from
		// "threadId", and keeps the stored recentData as the old state.
		if(mode == IHandler.ON_THREAD_CREATED)
		{
			availData = (BasicDBObject) data.get("recentData");
			// A missing configData becomes an empty object, so later lookups return null instead
			// of failing on the cast.
			confData = (data.keySet().contains("configData") ? (BasicDBObject) data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		}
		else
		{
			availData = (BasicDBObject)data.get("newRecentData");
			oldDataObj = (BasicDBObject)data.get("data");
			// This runs before the try block, so a missing "data" key throws straight to the
			// caller instead of being logged.
			oldAvailData = (BasicDBObject)oldDataObj.get("recentData");
			BasicDBObject dataAvail = (data.keySet().contains("data") ? (BasicDBObject) data.get("data") : new BasicDBObject());
			confData = (BasicDBObject)data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}

		// Failures inside this block are printed and logged but not rethrown, and updates already
		// written are not undone.
		try 
		{
			BasicDBList auditProgress = new BasicDBList();
			if(availData.keySet().contains("finalSubmit"))
				finalSubmit = availData.getBoolean("finalSubmit");
			
			if(mode == IHandler.ON_THREAD_CREATED)	// Insert mode
			{
				System.out.println("insert mode ProcessHandler function------------------------------"+data.toString());
				BasicDBObject cond = new BasicDBObject("id",threadId);

				BasicDBList capAdmin = new BasicDBList();
				capAdmin.add(ownerId);
				String auditProcess = ((BasicDBList)availData.get("process")).get(0).toString();
				
				// Example: process "FDR" with next sequence value 12 gives "<current
				// year>-FDR-12". Processes other than the three listed get "NA", and the sequence
				// advances on every creation.
				String audit_Id=Calendar.getInstance().get(Calendar.YEAR)+"-"+(auditProcess.equals("Internal Audit") ? "AUDIT" : auditProcess.equals("FDR") ? "FDR" : 
					auditProcess.equals("Investigations") ? "INV" : "NA")+"-"+ (m_mongoMgr.getSequenceNextVal("audit_id_seq"));
				availData.put("audit_Id", audit_Id);
				
				// If isActiveProcess is neither "No" nor "Yes", auditProgress stays empty, the
				// get(0) further down throws, and the outer catch logs it before the thread update
				// is written.
				if(availData.get("isActiveProcess").equals("No"))
					auditProgress.add("Yet to Start");
				else if(availData.get("isActiveProcess").equals("Yes"))
					auditProgress.add("Documents Requested");
				
				//Adding stakeholders
				BasicDBList allassignedUser = new BasicDBList();
				// The owner is always the first stakeholder, ahead of any assigned users.
				allassignedUser.add(ownerId);

				BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList)availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
				
				
				System.out.println("audit_Id---->>>"+audit_Id);
				// Sent before the database update but after audit_Id is placed into availData, so
				// the alert payload carries the new id.
				sendAuditCreatedNotification(event,availData,data);
				
				// Assigned users are appended without checking for duplicates, and the assignment
				// alert is sent only when at least one is assigned.
				if(issueCorrectionAssignedToUsers.size()>0)
				{
					for(int i=0; i<issueCorrectionAssignedToUsers.size(); i++)
						allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
					
					auditEngagementAssignmentNotification(event,availData,data);
				}
				System.out.println("issueCorrectionAssignedToUsers---->>>"+issueCorrectionAssignedToUsers);
				System.out.println("allassignedUser---->>>"+allassignedUser);
				// The dotted paths under $set replace only these fields of recentData and leave
				// its other fields in place.
				BasicDBObject set = new BasicDBObject("recentData.audit_Id",audit_Id).append("recentData.stakeHolders", allassignedUser).append("recentData.capAdmin", capAdmin).append("recentData.auditProgress", auditProgress);
				// Only an audit that is active when created is marked complete at this step.
				if(auditProgress.get(0).toString().equals("Documents Requested"))
				{
					set.append("recentData.isCompleted", true);
				}
					
				m_mongoMgr.update(cond, new BasicDBObject("$set",set),false, false, "thread");								
			}
			else if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY)
			{
				// Both statuses are read with getString, so a missing isActiveProcess in either
				// object makes equals throw into the outer catch.
				String oldAuditStatus = oldAvailData.getString("isActiveProcess");
				String newAuditStatus = availData.getString("isActiveProcess");
				System.out.println("AuditStatus  -- >>"+oldAuditStatus+"     "+newAuditStatus);
				// Only the No-to-Yes transition takes this path; an unchanged status or a
				// Yes-to-No change skips it.
				if(oldAuditStatus.equals("No") && newAuditStatus.equals("Yes"))
				{
					auditProgress.add("Documents Requested");
					// The first entry of childThreads is treated as the documents-request thread,
					// and its id is stored as a string that must parse as an int.
					BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
					String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
					BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active",true));
					m_mongoMgr.update(cond, set, false, true, "thread");
					
					auditEngagementAssignmentNotification(event,availData,data);
					
					cond = new BasicDBObject("id",threadId);
					// Built without the $set wrapper so more fields can be appended; it is wrapped
					// when the update is sent.
					set = new BasicDBObject("recentData.auditProgress",auditProgress).append("recentData.isCompleted", true);
					
					boolean flag = false;
					BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList)availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();

					// Required on the incoming recentData here; a missing list throws in the loop
					// below if any users are assigned.
					BasicDBList stakeHolders = (BasicDBList)availData.get("stakeHolders");

					for(int i=0; i<issueCorrectionAssignedToUsers.size(); i++)
					{
						// Duplicates are found by the string form. Example: stakeholders [a, b]
						// and assigned users [b, c] give [a, b, c], and flag becomes true.
						if(!stakeHolders.contains(issueCorrectionAssignedToUsers.get(i).toString()))
						{
							stakeHolders.add(issueCorrectionAssignedToUsers.get(i));
							flag = true;
						}
					}
					// The flag keeps stakeholders out of the update when no user was added.
					if(flag)
						set.append("recentData.stakeHolders",stakeHolders);

					m_mongoMgr.update(cond, new BasicDBObject("$set",set),false, false, "thread");
				}
				// The requested documents are passed on at every update in modes 1 and 2; the
				// progress and step flags are reset only when the status changes from No to Yes.
				crossOverDocsRequested(event,availData,confData,data,m_mongoMgr);
				
				// bramezoUID is used as the engagement thread id.
				if(oldAuditStatus.equals("No") && newAuditStatus.equals("Yes"))
					updateAuditProgress(availData.getInt("bramezoUID"),m_mongoMgr,"Documents Requested",confData);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	
	/**
	 * Replaces the engagement's auditProgress with a one-entry list and rewrites the completion
	 * flag on each child thread. Example: children with bundleIds 8003, 8004 and 8005 end up
	 * unchanged, true and false. The child objects in confData are changed in place, and the whole
	 * list is written back under configData.childThreads.
	 */
	private void updateAuditProgress(int engagementId,MongoDBManager m_mongoMgr,String auditProgress,BasicDBObject confData)
	{
		System.out.println("inside update audit progress");
		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);
		BasicDBObject cond = new BasicDBObject("id", engagementId);

		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");	
		Iterator<Object> itr = childThreads.iterator();
		while(itr.hasNext()){
			BasicDBObject curChildObj = (BasicDBObject)itr.next();
			
			// bundleId is stored as a string, so each comparison parses it and a non-numeric value
			// throws.
			if(Integer.parseInt(curChildObj.getString("bundleId")) > 8004){
				curChildObj.append("isCompleted", false);
			}
			if(Integer.parseInt(curChildObj.getString("bundleId")) == 8004){
				curChildObj.append("isCompleted", true);
			}
		}
		
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.auditProgress",auditProgressObj).append("configData.childThreads", childThreads));
		
		m_mongoMgr.update(cond, set, false, false, "thread");
	}
	
	
	/**
	 * docsRequestedGrid must be present. Document names keep the grid order. The same name list
	 * goes to the first child thread and, when it differs from the task's, to the matching task.
	 */
	public void crossOverDocsRequested(ActionEvent event,BasicDBObject availData,BasicDBObject confData,
			BasicDBObject data,MongoDBManager m_mongoMgr) {
		System.out.println("----Inside crossOverDocsRequested on create audit-----");

		// Updating doc requested thread
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		
		for(int i=0;i<docsRequested.size();i++){
			docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
		}
			
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");	
		String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
		BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentInfo",docNames));
		// Sent with the second flag true, as the other child-thread updates are, while updates to
		// a single parent thread pass false.
		m_mongoMgr.update(cond, update, false, true, "thread");
		
		System.out.println("task parent id --- >>> "+availData);
		
		// Looks for a task thread with bundleId 6190 whose parentThreadId is this engagement's
		// bramezoUID and whose first taskType is "Audit Document Requests".
		BasicDBObject task = m_mongoMgr.findOne(new BasicDBObject("bundleId", 6190).append("recentData.parentThreadId", availData.getInt("bramezoUID")).append("recentData.taskType.0", "Audit Document Requests"), "thread");
		// findOne may return null or an empty object, and both skip the task update. When the task
		// is found and its document list differs, it is set active and Pending, and the engagement
		// progress is reset to "Documents Requested".
		if(task != null && task.keySet().size() > 0){
			// List equality is order-sensitive, so a reordered grid counts as a change. Returning
			// here also skips the progress reset and the alert.
			if(docNames.equals(((BasicDBObject) task.get("recentData")).get("requestedDocumentInfo")))
				return;
			m_mongoMgr.update(new BasicDBObject("id", task.getInt("id")), new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentInfo", docNames).append("active", true).append("recentData.taskStatus", "Pending")), false, false, "thread");
			BasicDBList auditProgressObj = new BasicDBList();
			auditProgressObj.add("Documents Requested");
			m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")), new BasicDBObject("$set", new BasicDBObject("recentData.auditProgress", auditProgressObj)), false, false, "thread");
			
			additionalDocRequestNotification(event, task, "Audit Documents Request");
		}
	}
	
	
	
	/**
	 * Sends an "IA ADDITIONAL DOC REQUEST" alert for the task thread. The payload is put in a
	 * one-entry list whose string form becomes the "src" parameter of a new ActionEvent. A missing
	 * session or profile attribute throws inside the try, so no alert is sent and only a stack
	 * trace is printed.
	 */
	private void additionalDocRequestNotification(ActionEvent event, BasicDBObject taskThread, String taskType)
	{
		try
		{
			System.out.println("IA Additional Document Request Notification -------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			BasicDBObject data = new BasicDBObject("taskThread", taskThread).append("taskType", taskType).append("senderProfile", senderProfile.toString());
			data.put("appKey", "IA ADDITIONAL DOC REQUEST");
			data.put("event", "create");
			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Collects the numeric ids of all child threads and sets recentData.auditor on each of them in
	 * one $in update. With no children the $in list is empty and the update matches nothing.
	 */
	private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData, int threadId)
	{
		try
		{
			BasicDBList auditorInfo = (BasicDBList)((recentData.get("issueCorrectionAssignedToUsers") != null) ? recentData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
			BasicDBList childInfo = (BasicDBList)((confData.get("childThreads") != null) ? confData.get("childThreads") : new BasicDBList());
			BasicDBList childIds = new BasicDBList();
			
			if(childInfo.size() > 0)
			{
				for(Object child : childInfo)
				{
					BasicDBObject childObj = (BasicDBObject)child;
					childIds.add(Integer.parseInt(childObj.getString("id")));
				}
			}
			BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", childIds));
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.auditor",auditorInfo));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Used both at creation and on the No-to-Yes change, which is why the event is
	 * "create/update". It sends the recent data, the raw thread payload and the sender's profile,
	 * in the same "src" list form as the other alerts.
	 */
	private void auditEngagementAssignmentNotification(ActionEvent eventObjRecvd, BasicDBObject availData, BasicDBObject threadInfo)
	{
		try
		{
			System.out.println("auditScopeAssignmentNotification -------------");
			HttpSession session = eventObjRecvd.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "AUDIT ENGAGEMENT ASSIGNMENT");
			data.put("event", "create/update");
			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * Same payload shape as the assignment alert, under the key "AUDIT CREATE NOTIFICATION" and
	 * the event "create". It is sent once per created audit.
	 */
	public void sendAuditCreatedNotification(ActionEvent eventObjRecvd, BasicDBObject availData, BasicDBObject threadInfo)
	{
		try
		{
			System.out.println("sendAuditCreatedNotification -------------");
			HttpSession session = eventObjRecvd.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "AUDIT CREATE NOTIFICATION");
			data.put("event", "create");
			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Posts a mail request to the service built from four properties. Missing to, cc and bcc
	 * default to empty lists, and missing from, subject and message default to empty strings. The
	 * fields are sent as "sub" and "content".
	 */
	public void sendEmailNotification(BasicDBObject recentData)
	{
		try
		{
			String FS=File.separator;
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			String USER_AGENT = "Mozilla/5.0";
			// A missing property is concatenated as the text "null", which makes the URL invalid
			// or wrong, and the catch below absorbs the error.
			String url = props.getProperty("MailserviceProtocol")+"://"+props.getProperty("MailserviceHost")+":"+props.getProperty("MailservicePort")+"/"+props.getProperty("MailService")+"/";
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection)obj.openConnection();

			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			BasicDBObject src = new BasicDBObject();
			src.put("appKey","MAIL_SERVICE_APP_KEY");
			src.put("event","mailService");
			src.put("to",recentData.keySet().contains("to") ? recentData.get("to") : new BasicDBList());
			src.put("cc",recentData.keySet().contains("cc") ? recentData.get("cc") : new BasicDBList());
			src.put("bcc",recentData.keySet().contains("bcc") ? recentData.get("bcc") : new BasicDBList());
			src.put("from",recentData.keySet().contains("from") ? recentData.get("from") : "");
			src.put("sub",recentData.keySet().contains("subject") ? recentData.get("subject") : "");
			src.put("content",recentData.keySet().contains("message") ? recentData.get("message") : "");
			
			// The body is "details=" followed by the JSON text, URL-encoded as UTF-8.
			String urlParameters = "details="+URLEncoder.encode(src.toString(), "UTF-8");


			con.setDoOutput(true);
			// writeBytes keeps only the low byte of each char, which is enough here because
			// URL-encoded text is ASCII.
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			// For error statuses getInputStream throws an IOException, which the catch block
			// prints, so no error body is read.
			int responseCode = con.getResponseCode();

			BufferedReader in = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while((inputLine = in.readLine()) != null){
				response.append(inputLine);
			}
			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


}

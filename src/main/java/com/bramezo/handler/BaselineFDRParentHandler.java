/*
 * Reacts to lifecycle events of an audit record held as a document in the "thread" collection,
 * choosing its work by the mode passed to execute. On creation it assigns a yearly-prefixed audit
 * id from a sequence, seeds stakeholders, capAdmin and auditProgress, and sends alert-engine
 * notifications. On each reply it deactivates later child threads and copies the requested
 * document names to the first child thread and to a matching task thread. When isActiveProcess
 * changes from "No" to "Yes", it also activates the first child and marks progress. Every
 * notification is built the same way: a one-element list is serialised into the "src" parameter of
 * a fresh ActionEvent and passed to AlertManager.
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
 * Implements IHandler, so the framework drives it through execute with one of the IHandler mode
 * constants.
 */
public class BaselineFDRParentHandler implements com.bramezo.handler.IHandler 
{
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Assigned only when the incoming recentData carries a finalSubmit key, so on the same
	 * instance it otherwise keeps the value from an earlier call.
	 */
	boolean finalSubmit;
	/**
	 * Reads the payload according to mode, then either initialises the new audit thread or
	 * processes a reply. Failures inside the try block are logged and swallowed, but a malformed
	 * payload read before it propagates to the caller.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception 
	{
		System.out.println("----------Executing BaselineIAParentHandler-------mode : "+mode+"----------");
		System.out.println("Available data in ProcessHandler file------------------------------"+data);
		BasicDBObject availData = new BasicDBObject();
		BasicDBObject oldDataObj = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		// The properties file is stored encrypted, so it is decrypted to text first and then
		// parsed through a StringReader.
		String configFile =CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject cond = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId ="";
		int bundleId =0;
		int boxId = event.getInt("boxId");
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();		
		// A creation payload carries recentData, an optional configData, the thread id, bundleId
		// and ownerId; a reply payload carries newRecentData, newConfigData, threadId and the
		// previously stored document under "data".
		if(mode==IHandler.ON_THREAD_CREATED)
		{
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData")?data.get("configData") : new BasicDBObject());			
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		}
		else 
		{
			availData = (BasicDBObject) data.get("newRecentData");
			oldDataObj   = (BasicDBObject) data.get("data");				
			// The previous recentData is kept so the reply branch can compare the old and new
			// isActiveProcess values.
			oldAvailData = (BasicDBObject) oldDataObj.get("recentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data")?data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}		
		try
		{  
			BasicDBList auditProgress = new BasicDBList();

			// Absence of the key leaves the field unchanged rather than resetting it to false.
			if(availData.keySet().contains("finalSubmit"))
			{
				finalSubmit = availData.getBoolean("finalSubmit");
			}			
			if(mode==IHandler.ON_THREAD_CREATED)
			{
				System.out.println("insert mode ProcessHandler function------------------------------"+data.toString());
				cond = new BasicDBObject("id",threadId);
				BasicDBList capAdmin = new BasicDBList();
				capAdmin.add(ownerId);
				String audit_Id="";
				String serviceType=((BasicDBList)availData.get("process")).get(0).toString();
				Calendar cal=Calendar.getInstance();
				// The id is the current year, "-FDR-", then the next value of fdr_id_seq; year
				// YYYY with sequence value 57 gives "YYYY-FDR-57".
				audit_Id=cal.get(Calendar.YEAR)+"-FDR-"+m_mongoMgr.getSequenceNextVal("fdr_id_seq");
				availData.put("audit_Id", audit_Id);
				// "No" maps to "Yet to Start" and "Yes" to "Documents Requested"; any other value
				// leaves auditProgress empty, so the get(0) check below throws and the outer catch
				// skips the database update.
				if(availData.get("isActiveProcess").equals("No"))
				{
					auditProgress.add("Yet to Start");
				}
				else if(availData.get("isActiveProcess").equals("Yes"))
				{
					auditProgress.add("Documents Requested");
				}
				// The owner comes first, and issue-correction users are appended without any
				// duplicate check.
				BasicDBList allassignedUser = new BasicDBList(); 
				allassignedUser.add(ownerId);
				BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers")?
						(BasicDBList)availData.get("issueCorrectionAssignedToUsers"): new BasicDBList();
				System.out.println("audit_Id---->>>"+audit_Id);

				// Sent after audit_Id has been put into availData, so the notification payload
				// already includes the new id.
				sendAuditCreatedNotification(event, availData, data); //Notification Event

				if(issueCorrectionAssignedToUsers.size()>0)
				{     		
					for(int i=0;i<issueCorrectionAssignedToUsers.size();i++)
					{
						allassignedUser.add(issueCorrectionAssignedToUsers.get(i));				
					}
					// The assignment notification is sent only when at least one issue-correction
					// user exists.
					auditEngagementAssignmentNotification(event, availData, data);	//Notification Event
				}

				System.out.println("issueCorrectionAssignedToUsers---->>>"+issueCorrectionAssignedToUsers);
				System.out.println("allassignedUser---->>>"+allassignedUser);
				// Dotted $set paths change only these fields inside recentData and leave the rest
				// of the stored document as it is.
				BasicDBObject set = new BasicDBObject("recentData.audit_Id",audit_Id)
						.append("recentData.stakeHolders", allassignedUser)
						.append("recentData.capAdmin", capAdmin)
						.append("recentData.auditProgress", auditProgress);

				if(auditProgress.get(0).toString().equals("Documents Requested")){

					set.append("recentData.isCompleted", true);

				}
				// Targets the newly created thread by its numeric id in the "thread" collection.
				m_mongoMgr.update(cond, new BasicDBObject("$set",set), false, false,"thread");
			}
			else if(mode ==IHandler.ON_FIRST_REPLY||mode ==IHandler.ON_NEXT_REPLY)
			{
				String oldAuditStatus = oldAvailData.getString("isActiveProcess");
				String newAuditStatus = availData.getString("isActiveProcess");
				System.out.println("AuditStatus  -- >>"+oldAuditStatus+"     "+newAuditStatus);
				// Child thread entries store id and bundleId as strings, which is why they are
				// parsed to int wherever they are used.
				BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
				// Runs on every reply, before the status check, so later steps are deactivated
				// even when the status does not change.
				inactiveNextSteps(m_mongoMgr,childThreads);
				if(oldAuditStatus.equals("No") && newAuditStatus.equals("Yes"))
				{
					auditProgress.add("Documents Requested");
					//Activate the child thread (documents requested)
					String docsReqThreadId = ((BasicDBObject) childThreads.get(0)).getString("id");
					cond = new BasicDBObject("id",Integer.parseInt(docsReqThreadId));

					BasicDBObject set = new BasicDBObject();
					set = new BasicDBObject("$set", new BasicDBObject("active", true));
					m_mongoMgr.update(cond, set, false, true,"thread");
					auditEngagementAssignmentNotification(event, availData, data);
					cond = new BasicDBObject("id",threadId);	   		//Audit Progress
					set = new BasicDBObject("recentData.auditProgress", auditProgress)
							.append("recentData.isCompleted", true);
					// flag makes stakeHolders get written only when a new user was actually added;
					// for example stakeHolders [a] with issue users [a, b] becomes [a, b] and flag
					// is true.
					boolean flag = false;
					BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers")?
							(BasicDBList)availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
							BasicDBList stakeHolders = (BasicDBList) availData.get("stakeHolders");
							for(int i=0;i<issueCorrectionAssignedToUsers.size();i++)
							{
								if(!stakeHolders.contains(issueCorrectionAssignedToUsers.get(i)))
								{
									stakeHolders.add(issueCorrectionAssignedToUsers.get(i));
									flag = true;
								}
							}
							if(flag)
							{
								set.append("recentData.stakeHolders", stakeHolders);
							}
							m_mongoMgr.update(cond,new BasicDBObject("$set",set), false, false,"thread");
				}
				// The engagement thread updated here is addressed by recentData.bramezoUID, not by
				// threadId, and the update runs on every reply whose status is "Yes".
				if("Yes".equals(newAuditStatus))
				{
					updateAuditProgress(availData.getInt("bramezoUID"), m_mongoMgr, "Documents Requested", confData);
				}
				// Runs on every reply whatever the status, so the document list is always pushed
				// on to the child and task threads.
				crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	/**
	 * Replaces the engagement's auditProgress with a single value and rewrites
	 * configData.childThreads. Children with bundleId above 8041 get isCompleted false and the one
	 * equal to 8041 gets true; lower ones are left as they are. For example, bundleIds 8041 and
	 * 8042 become true and false. The child objects in confData are changed in place before the
	 * whole array is written back.
	 */
	private void updateAuditProgress(int engagementId, MongoDBManager m_mongoMgr, String auditProgress, BasicDBObject confData) 
	{
		System.out.println("inside update audit progress");
		BasicDBObject cond = new BasicDBObject();
		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);
		// Query for engagement thread
		cond = new BasicDBObject("id",engagementId);
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");

		Iterator<Object> itr = childThreads.iterator();
		while(itr.hasNext())
		{
			BasicDBObject curChildObj = (BasicDBObject) itr.next();
			if(Integer.parseInt(curChildObj.getString("bundleId"))>8041)
			{	
				curChildObj.append("isCompleted", false);
			}		
			if(Integer.parseInt(curChildObj.getString("bundleId"))==8041)
			{	
				curChildObj.append("isCompleted", true);	
			}		
		}

		// Update engagement status
		BasicDBObject set = new BasicDBObject(	"$set",
				new BasicDBObject("recentData.auditProgress", auditProgressObj)
				.append("configData.childThreads", childThreads));
		m_mongoMgr.update(cond,set, false, false,"thread");
	}

	/**
	 * Requires availData to hold docsRequestedGrid and confData to hold at least one child thread.
	 * The documentName of each grid row, kept in grid order, is written to the first child thread.
	 */
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data,MongoDBManager m_mongoMgr) 	{

		System.out.println("----Inside crossOverDocsRequested on create audit-----");

		BasicDBList docsRequested =  (BasicDBList)availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		for(int i=0;i<docsRequested.size();i++)
		{
			docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
		}

		BasicDBList  childThreads = (BasicDBList) confData.get("childThreads");


		String docsReqThreadId = ((BasicDBObject) childThreads.get(0)).getString("id");
		BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo", docNames));
		m_mongoMgr.update(cond,update, false, true,"thread");
		System.out.println("task parent id --- >>> "+availData);


		// The task is found by bundleId 6190, a parentThreadId equal to the engagement's
		// bramezoUID, and a first taskType of "Audit Document Requests".
		cond = new BasicDBObject("bundleId",6190)
				.append("recentData.parentThreadId", availData.getInt("bramezoUID"))
				.append("recentData.taskType.0", "Audit Document Requests");
		BasicDBObject task = m_mongoMgr.findOne(cond, "thread");
		// findOne may return nothing or an empty document, and in both cases the task step is
		// skipped.
		if(task!=null && task.keySet().size()>0){


			// BasicDBList compares as a list, so a change in names or in their order reopens the
			// task. An unchanged list sends no repeat notification.
			if(!docNames.equals(((BasicDBObject)task.get("recentData")).get("requestedDocumentInfo"))){
				cond = new BasicDBObject("id",task.getInt("id"));
				update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo", docNames)
						.append("active", true)
						.append("recentData.taskStatus", "Pending")
						);
				// Reopens the task by setting it active with status Pending and giving it the new
				// document list.
				m_mongoMgr.update(cond,update, false, false,"thread");
				BasicDBList auditProgressObj = new BasicDBList();
				auditProgressObj.add("Yet To Submit Documents Through Task");
				cond = new BasicDBObject("id",availData.getInt("bramezoUID"));
				update = new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress", auditProgressObj));
				m_mongoMgr.update(cond,update, false, false,"thread");

				additionalDocRequestNotification(event, task, "Audit Documents Request"); //Notification Event

			}
		}


	}
	/**
	 * Sends the additional-document-request alert for the task thread. The sender profile is
	 * parsed from the session attribute userProfileInfo as JSON, and any exception, such as a
	 * missing session or attribute, is printed and not rethrown.
	 */
	private void additionalDocRequestNotification(ActionEvent event,BasicDBObject taskThread,String taskType)
	{
		try {
			System.out.println("IA Additional Document Request Notification -------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = (new BasicDBObject("taskThread" , taskThread))
					.append("taskType", taskType).append("senderProfile", senderProfile.toString());
			data.put("appKey", "FDR IA ADDITIONAL DOC REQUEST");
			data.put("event", "create");
			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			// The alert engine reads a serialised one-element list from the "src" parameter.
			sendEventObj.setParameter("src", src.toString());	
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies recentData.issueCorrectionAssignedToUsers into recentData.auditor on every child
	 * thread in a single update matched by $in. A missing list becomes empty, and with no children
	 * the $in list is empty and matches nothing.
	 */
	private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData, int threadId)
	{
		try
		{
			BasicDBObject cond=null;
			BasicDBObject update=null;
			BasicDBList auditorInfo  = (BasicDBList)(recentData.get("issueCorrectionAssignedToUsers")!=null?recentData.get("issueCorrectionAssignedToUsers"):new BasicDBList());
			BasicDBList childInfo = (BasicDBList)((confData.get("childThreads")!=null?confData.get("childThreads"):new BasicDBList()));
			BasicDBList childIds=new BasicDBList();
			if(childInfo.size()>0)
			{
				for(Object child : childInfo)
				{
					BasicDBObject childObj = (BasicDBObject) child;
					childIds.add(Integer.parseInt(childObj.getString("id")));
				}
			}
			cond = new BasicDBObject("id", new BasicDBObject("$in",childIds));
			update = new BasicDBObject("$set", new BasicDBObject("recentData.auditor",auditorInfo));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same kind of payload as the created notification but with the assignment appKey
	 * and the event "create/update"; errors are printed and swallowed so the caller continues.
	 */
	private void auditEngagementAssignmentNotification(ActionEvent eventObjRecvd,BasicDBObject availData, BasicDBObject threadInfo)
	{
		try {
			System.out.println("auditScopeAssignmentNotification -------------");
			HttpSession session = eventObjRecvd.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = (new BasicDBObject("recentData" , availData)).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString()) ;
			data.put("appKey", "FDR AUDIT ENGAGEMENT ASSIGNMENT");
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
	 * Sends the audit-created alert with recentData, the raw thread payload and the sender
	 * profile. Errors are printed and not rethrown.
	 */
	public void sendAuditCreatedNotification(ActionEvent eventObjRecvd,BasicDBObject availData,BasicDBObject threadInfo)
	{
		try {
			System.out.println("sendAuditCreatedNotification -------------");
			HttpSession session = eventObjRecvd.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = (new BasicDBObject("recentData" , availData)).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString()) ;
			data.put("appKey", "FDR AUDIT CREATE NOTIFICATION");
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
	 * POSTs a mail request to the mail service named in the decrypted properties. Missing to, cc
	 * and bcc default to empty lists, and missing from, subject and message default to empty
	 * strings. Any failure is printed and not rethrown.
	 */
	public  void sendEmailNotification(BasicDBObject recentData)
	{
		try
		{

			String FS = File.separator;
			String configFile =CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			String USER_AGENT = "Mozilla/5.0";

			String url = props.getProperty("MailserviceProtocol") + "://" + props.getProperty("MailserviceHost") + ":" + props.getProperty("MailservicePort") + "/" + props.getProperty("MailService") + "/";

			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			// optional default is GET
			con.setRequestMethod("POST");

			// add request header
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");


			BasicDBObject src = new BasicDBObject();
			src.put("appKey", "MAIL_SERVICE_APP_KEY");
			src.put("event", "mailService");
			src.put("to",recentData.keySet().contains("to")?recentData.get("to") : new BasicDBList());
			src.put("cc",recentData.keySet().contains("cc")?recentData.get("cc") : new BasicDBList());
			src.put("bcc",recentData.keySet().contains("bcc")?recentData.get("bcc") : new BasicDBList());
			src.put("from",recentData.keySet().contains("from")?recentData.get("from") : "");
			src.put("sub",recentData.keySet().contains("subject")?recentData.get("subject") : "");
			src.put("content",recentData.keySet().contains("message")?recentData.get("message") : "");

			// The JSON text is URL-encoded so that its braces, quotes and spaces survive as the
			// value of the form field "details".
			String urlParameters = "details="+URLEncoder.encode(src.toString(), "UTF-8");
			// Send post request
			con.setDoOutput(true);
			try
			{
				// The stream is closed before the response code is read, so the whole body has
				// been sent by then.
				try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
					wr.writeBytes(urlParameters);
					wr.flush();
				}

				// For an error status, HttpURLConnection.getInputStream throws an IOException,
				// which the outer catch prints.
				int responseCode = con.getResponseCode();

				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(con.getInputStream()))) {
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
				}
			}
			finally
			{
				// Disconnecting in finally releases the connection even when writing or reading
				// fails.
				con.disconnect();
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Collects the ids of children whose bundleId is above 8042 and sets all of them inactive with
	 * one $in update. For example, bundleIds 8041, 8042 and 8043 select only the third.
	 */
	private void inactiveNextSteps(MongoDBManager m_mongoMgr, BasicDBList childThreads)
	{
		System.out.println("-----------------Inside inactiveNextsteps---------");
		Iterator<Object> itr = childThreads.iterator();
		BasicDBList nxtStepIds = new BasicDBList();
		while(itr.hasNext())
		{
			BasicDBObject curChildObj = (BasicDBObject) itr.next();
			if(Integer.parseInt(curChildObj.getString("bundleId"))>8042)
			{	
				nxtStepIds.add(Integer.parseInt(curChildObj.getString("id")));
			}		
		}
		BasicDBObject cond  = new BasicDBObject("id", new BasicDBObject("$in",nxtStepIds));
		System.out.println("proceeding for deactivating ids -->>"+nxtStepIds);
		BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active", false));
		m_mongoMgr.update(cond, set, false, true, "thread");
	}
}

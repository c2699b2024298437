/*
 * Reacts to thread lifecycle events for appraisal records. On thread creation it gives the record
 * an appraisal identifier and seeds its stakeholder and admin lists in the thread collection. On a
 * first or later reply it runs BoxParentProcess and, when the record is flagged active, sends an
 * insert alert to the AlertManager policy engine. Input keys differ by mode, so execute first
 * picks out the recent data, config data, thread id and owner id. The alert helpers wrap one
 * record in a single-element list passed as the src parameter of a fresh ActionEvent.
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
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Process Related:  Process Owner, Status, Next Process, etc.,
 */
public class AppraisalParentHandler implements IHandler
{
	 private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * The mode decides where inputs live: on creation they are top-level id, bundleId and ownerId
	 * beside recentData and configData; otherwise they are newRecentData, newConfigData and
	 * threadId, with the owner inside the nested data object. Extraction happens outside the try
	 * block, so anything thrown there reaches the caller, while errors during the update or
	 * notification are only printed and logged.
	 */
	@ Override
	public void execute(BasicDBObject data,ActionEvent event,int mode) throws Exception
	{
		
		 BasicDBObject availData=new BasicDBObject();
		 int threadId=0;
		 String FS=File.separator;
		 String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
 		 Properties props = new Properties();  
 		 props.load(new StringReader(configFile));
		 BasicDBObject auditData=new BasicDBObject();
		 BasicDBObject confData=new BasicDBObject();
		 String ownerId="";
		 int bundleId=0;
		 // boxId is read from the event, not from the data object.
		 int boxId=event.getInt("boxId");
		 System.out.println("boxId--->>>"+ boxId);
		 MongoDBManager m_mongoMgr=MongoDBManager.getInstance();
		 if(mode == IHandler.ON_THREAD_CREATED)
		 {
			  availData=(BasicDBObject)data.get("recentData");
			  // configData is optional on creation; an absent key yields an empty object instead
			  // of null.
			  confData=(BasicDBObject)(data.keySet().contains("configData") ? data.get("configData"):new BasicDBObject());
			  threadId=data.getInt("id");
			  bundleId=data.getInt("bundleId");
			  ownerId=data.getString("ownerId");
		 }
		 else
		 {
			  availData=(BasicDBObject)data.get("newRecentData");
			  // When data is absent an empty object is used, and getString on it returns null, so
			  // ownerId becomes null.
			  BasicDBObject dataAvail=(BasicDBObject)(data.keySet().contains("data") ? data.get("data"):new BasicDBObject());
			  confData=(BasicDBObject)data.get("newConfigData");
			  threadId=data.getInt("threadId");
			  ownerId=dataAvail.getString("ownerId");
		 }
			System.out.println("Available data in ProcessHandler file------------------------------"+data.toString());
		 try
		 {
		 	 if(mode == IHandler.ON_THREAD_CREATED)
			 {
		 		System.out.println("insert mode ProcessHandler function------------------------------"+data.toString());
		 		BasicDBObject cond = new BasicDBObject("id", threadId);
		 		BasicDBList capAdmin=new BasicDBList();
		 		capAdmin.add(ownerId);
		 		// The id is the fixed prefix followed by the next appraal_id_seq value; for
		 		// example, a sequence value of 42 ends the id in -42. It is also put into
		 		// availData so the in-memory copy matches what is stored.
		 		String audit_Id="2019-APPRAISAL-"+m_mongoMgr.getSequenceNextVal("appraisal_id_seq");
		 		availData.put("appraisal_Id",audit_Id);
		 		// Dotted $set paths change only these three recentData fields of the thread whose
		 		// id matches. stakeHolders and capAdmin each hold just the owner.
		 		BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.appraisal_Id",audit_Id).append("recentData.stakeHolders",new String [] {ownerId}).append("recentData.capAdmin",capAdmin));
		 		m_mongoMgr.update(cond, set, false, false, "thread");
			 }
		 	 else if(mode == IHandler.ON_FIRST_REPLY ||mode == IHandler.ON_NEXT_REPLY)
			 {
				// Runs before the active-process check, so its work happens whether or not a
				// notification follows.
				new BoxParentProcess(event,availData,confData,threadId,mode,ownerId);
				// Only the first entry of isActiveProcess counts: a list starting with "Yes"
				// triggers the notification, while an absent key, an empty list or any other first
				// value sends nothing.
				BasicDBList auditActiveInfo=availData.keySet().contains("isActiveProcess") ?(BasicDBList)availData.get("isActiveProcess"):new BasicDBList();
			 	System.out.println("isActiveProcess >>>>>>>>>>>>>>>>"+auditActiveInfo.toString());
			 	if(auditActiveInfo.size()>0){
			 	if(auditActiveInfo.get(0).equals("Yes"))
				{
			 	sendAppreisalCreatedNotification(event,availData,threadId,data);
				}}
				
			 }
			 
			 
			
		 }
		 catch(Exception ex)
		 {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		 }
	}
	
	/**
	 * Builds an AUDIT SCOPE update alert carrying the recent data and thread info; failures are
	 * printed rather than thrown.
	 */
	private void auditScopeAssignmentNotification(BasicDBObject availData,BasicDBObject threadInfo)
	{
		try
		{
			System.out.println("auditScopeAssignmentNotification -------------");
			BasicDBObject data=new BasicDBObject("recentData",availData).append("threadInfo",threadInfo);
			data.put("appKey","AUDIT SCOPE");
			data.put("event","update");
			ActionEvent event=new ActionEvent();
			AlertManager  alert_mgr= new AlertManager();
			BasicDBList src=new BasicDBList();
			src.add(data);
			event.setParameter("src",src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	
	/**
	 * Uses the same alert path with app key APPREISAL and event insert, adding the thread id and
	 * the session's userProfileInfo attribute, re-serialised through JSONObject into a JSON
	 * string. A missing session or attribute raises an exception that the catch only prints.
	 */
	public  void sendAppreisalCreatedNotification(ActionEvent event2,BasicDBObject recentData,int threadId,BasicDBObject threadInfo)
	{
		try
		{
			System.out.println("sendAuditCreatedNotification -------------");
			HttpSession session =event2.getSession(false);
			JSONObject senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data=new BasicDBObject("recentData",recentData).append("threadId",threadId).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey","APPREISAL");
			data.put("event","insert");
			ActionEvent event=new ActionEvent();
			AlertManager  alert_mgr= new AlertManager();
			BasicDBList src=new BasicDBList();
			src.add(data);
			event.setParameter("src",src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}
		catch(Exception e){e.printStackTrace();}
	}


	
	public void sendEmailNotification(BasicDBObject recentData)
	{
		try
		{
			String FS=File.separator;
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
	 		Properties props = new Properties();  
	 		props.load(new StringReader(configFile));
			String USER_AGENT = "Mozilla/5.0";
			String url =props.getProperty("MailserviceProtocol")+"://"+props.getProperty("MailserviceHost")+":"+props.getProperty("MailservicePort")+"/"+props.getProperty("MailService")+"/";
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			try {
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			BasicDBObject src=new  BasicDBObject();
			src.put("appKey","YOUR_MAIL_SERVICE_APP_KEY");
			src.put("event","mailService");
			src.put("to",recentData.keySet().contains("to") ? recentData.get("to"):new BasicDBList());
			src.put("cc",recentData.keySet().contains("cc") ? recentData.get("cc"):new BasicDBList());
			src.put("bcc",recentData.keySet().contains("bcc") ? recentData.get("bcc"):new BasicDBList());
			src.put("from",recentData.keySet().contains("from") ? recentData.get("from"):"");
			src.put("sub",recentData.keySet().contains("subject") ? recentData.get("subject"):"");
			src.put("content",recentData.keySet().contains("message") ? recentData.get("message"):"");
			// The whole JSON goes in one form field named details, URL-encoded as UTF-8 so that &
			// or = in message text cannot split the body.
			String urlParameters ="details="+java.net.URLEncoder.encode(src.toString(),"UTF-8");
			con.setDoOutput(true);
			try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
			wr.write(urlParameters.getBytes("UTF-8"));
			wr.flush();
			}
			// Reading the status and draining the body complete the exchange; for an error status
			// getInputStream throws, and the outer catch prints it.
			@SuppressWarnings("unused")
			int responseCode = con.getResponseCode();
			try (BufferedReader in = new BufferedReader( new InputStreamReader(con.getInputStream()))) {
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) 
			{
				response.append(inputLine);
			}
			}
			} finally {
				// Runs once the connection is opened, whether the exchange succeeded or threw.
				con.disconnect();
			}
		}
		catch(Exception e){e.printStackTrace();};
	}
	
}

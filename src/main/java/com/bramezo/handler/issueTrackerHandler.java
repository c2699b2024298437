/*
 * Forwards a newly created or updated issue record to a remote application over HTTP and, when the
 * issue has assignees, stores an unread notification for them in MongoDB. execute picks the record
 * by mode: on thread creation it takes recentData and tags it Insert; otherwise it takes
 * newRecentData, tags it Update and first writes an IssueDetails thread through
 * addRecordForIssueDetails, which builds on buildCmnThreadObj. Host, port and application path for
 * the POST come from an encrypted properties file read on every call.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class issueTrackerHandler implements IHandler
{
	
  public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception
  {
     MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
     BasicDBObject availData = new BasicDBObject(); 
     BasicDBObject allData = new BasicDBObject();
     BasicDBObject cond = new BasicDBObject();
     String FS = File.separator;
     // The properties file is decrypted to text and loaded from a StringReader; a failure here
     // throws out of execute before anything is sent or stored.
     String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
     Properties props = new Properties();
     props.load(new StringReader(configFile));
     String issueStatus = "";
     // Any mode other than ON_THREAD_CREATED is handled as an update, so allData and the session
     // profile are read only on that path.
     if(mode == IHandler.ON_THREAD_CREATED)
     {
        availData = (BasicDBObject) data.get("recentData");
	issueStatus = "Insert";
     }
     else
     {
       allData = (BasicDBObject) data.get("data");
       availData = (BasicDBObject) data.get("newRecentData");
       issueStatus = "Update";
       HttpSession session = event.getSession(false);
       // Expects the session to hold userProfileInfo as JSON text with an idStr field.
       JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
       String ownerIdStr = senderProfile.getString("idStr");
       int parentThreadId = allData.getInt("id");
       // Failures of this insert are caught inside addRecordForIssueDetails, so the POST and
       // notification still run.
       addRecordForIssueDetails(ownerIdStr,parentThreadId,allData);
     }
     JSONObject issueData = new JSONObject();
     JSONArray valuesArr = new JSONArray();
     JSONObject values = new JSONObject();
     values.put("recentData",availData);
     values.put("issueStatus",issueStatus);
     valuesArr.put(values);
     // Payload shape: [{value:{values:[{recentData, issueStatus}]}, appKey:ISSUETRACKER,
     // event:Update, bundleId}], with event fixed to Update even for inserts.
     issueData.put("value", (new JSONObject()).put("values",valuesArr));
     issueData.put("appKey","ISSUETRACKER");
     issueData.put("event","Update");
     issueData.put("bundleId",event.getInt("bundleId"));
     JSONArray src = new JSONArray();
     src.put(issueData);
     String USER_AGENT = "Mozilla/5.0";
     // A missing property is concatenated as the text null into the URL.
     String url = "http://" + props.getProperty("Host") + ":" +props.getProperty("Port") + "/" + props.getProperty("Application") + "/";
     URL obj = new URL(url);
     HttpURLConnection con = (HttpURLConnection) obj.openConnection();
     con.setRequestMethod("POST");
     con.setRequestProperty("User-Agent", USER_AGENT);
     con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
     // The JSON array is URL-encoded as UTF-8 into the single form field details;
     // setDoOutput(true) is needed before getOutputStream can carry the body.
     String urlParameters = "details=" + URLEncoder.encode(src.toString(), "UTF-8");
     con.setDoOutput(true);
     try
     {
     try (DataOutputStream wr = new DataOutputStream(con.getOutputStream()))
     {
     wr.writeBytes(urlParameters);
     wr.flush();
     }
     // For an HTTP error status, getInputStream below throws an IOException that leaves execute
     // after the finally block, so no notification is stored.
     int responseCode = con.getResponseCode();
     try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream())))
     {
     String inputLine;
     StringBuffer response = new StringBuffer();
     while(((inputLine = in.readLine()) != null))
     {
        response.append(inputLine);
     }
     }
     }
     finally
     {
     con.disconnect();
     }
     // availData must carry assignTo and stakeHolders as lists.
     BasicDBList assignToList =(BasicDBList) availData.get("assignTo");
     BasicDBList stakeHoldersList =(BasicDBList) availData.get("stakeHolders");
     if(assignToList.size()>0)
     {
        String notificationSubject = availData.getString("issueSummary"); 
        String notificationDescription = availData.getString("description");
        HttpSession session = event.getSession(false);
        JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
        BasicDBObject sendNotification = null;
        String senderEmailId = senderProfile.getString("primaryEmailId");
        // Both lists are stored as their text rendering, not as arrays.
        String recepient = assignToList.toString();
	String stakeHolder = stakeHoldersList.toString();
        boolean insertStatus = true;
        String status = "unread";
        sendNotification = new BasicDBObject().append("id",m_mongoMgr.getSequenceNextVal("notification_id_seq"))
                                    .append("sender",senderEmailId).append("subject",notificationSubject)
                                    .append("description", notificationDescription)
                                    .append("status", status).append("issueStatus",issueStatus)
				    .append("createdAt", new Date())
                                    .append("recepient",recepient)
				    .append("stakeHolder",stakeHolder);
        System.out.println("\n\t sendNotification --->" + sendNotification);
        
	insertStatus = m_mongoMgr.insertIntoCollection(MongoCollection.SEND_NOTIFICATION.getCollectionName(),sendNotification);
        System.out.println("\n\t insertStatus --->" + insertStatus);
     }

  }
  
  /**
   * Copies selected fields of the issue's recentData into a new IssueDetails thread that points
   * back through issueId, with its id from thread_id_seq and fixed values 400002 and 117. Any
   * exception, such as a missing recentData or createdAt, is printed and swallowed.
   */
  public void addRecordForIssueDetails(String ownerIdStr,int parentThreadId,BasicDBObject allData)
  {
	  try
	  {
		  BasicDBObject recentData = new BasicDBObject();
		  recentData =(BasicDBObject)allData.get("recentData");
		  BasicDBObject recordObj = buildCmnThreadObj(ownerIdStr);
		  int nextSeq = MongoDBManager.getInstance().getSequenceNextVal("thread_id_seq");
		  // createdAt must be a Date; it is stored as locale-formatted text.
		  Date date=(Date)allData.get("createdAt");
		  System.out.println(date);
		  BasicDBObject rcntData = new BasicDBObject()
										.append("issueId", parentThreadId)
										.append("issueSummary",recentData.get("issueSummary"))
										.append("status",recentData.get("status"))
										.append("createdBy",recentData.get("createdBy"))
										.append("createdAt", date.toLocaleString())
										.append("assignTo", recentData.get("assignTo"));
		  recordObj.append("id", nextSeq)
		 	    .append("templateId", 400002)
				 .append("templateName", "IssueDetails")
				 .append("bundleId", 117)
				 .append("recentData", rcntData);
		  MongoDBManager.getInstance().insertIntoCollection("thread", recordObj);
	  }
	  catch(Exception ex)
	  {
		  System.out.println("Exception Occured..." + ex.toString());
	  }
	  
  }
  /**
   * Returns a fresh document marked public, not trashed and singleton, owned by ownerIdStr, with
   * empty lists and configData. createdAt and modifiedOn each get their own new Date, so they can
   * differ by milliseconds.
   */
  public BasicDBObject buildCmnThreadObj(String ownerIdStr)
  {
	  BasicDBObject cmnObj = new BasicDBObject();
	  cmnObj.append("createdAt", new Date())
			 .append("isTrash", false)
			 .append("documents", new BasicDBList())
			 .append("dashboards", new BasicDBList())
			 .append("configData", new BasicDBObject())
			 .append("isPublicThread", true)
			 .append("ownerId", ownerIdStr)
			 .append("modifiedOn", new Date()).append("singleTon", true)
			 .append("recipients", new BasicDBList());
	  return cmnObj;
  }
}

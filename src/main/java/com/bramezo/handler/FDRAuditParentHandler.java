/*
 * Reacts to the creation of an audit thread, and to replies on it, in the Mongo "thread"
 * collection. It derives an audit id, a progress label and stakeholders from the thread's recent
 * data and writes them back with $set and $push updates. execute chooses a path by mode: creation
 * writes the id, stakeholders and progress in one update; a reply sets progress, activates child
 * threads listed in the config data's childThreads and fills them in, and appends missing
 * stakeholders. Alerts reach AlertManager as a one-element list serialized into an event's "src"
 * parameter, and sendEmailNotification posts to a mail service configured in the decrypted
 * properties file.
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
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class FDRAuditParentHandler implements IHandler 
{

    /**
     * Receives the text of any exception that execute catches after its setup phase.
     */
    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
    
	/**
	 * Updates the FDR audit thread after an insert (mode 3) or an update (mode 1 or 2).
	 * 
	 * @param data thread data
	 * @param event current action event
	 * @param mode handler mode
	 */
    
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception 
	{
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		final String FS = File.separator;
		// The properties file is decrypted and then parsed; an error here happens before the try
		// block below and so propagates to the caller.
		final String configFile=CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
	    Properties props=new Properties();
	    props.load(new StringReader(configFile));
	    
	    BasicDBObject dataAvail = new BasicDBObject();
	    BasicDBObject confData = new BasicDBObject();
	    String ownerId = "";
	    int bundleId = 0;
	    int boxId = event.getInt("boxId");
	    
	    System.out.println("boxId--->>>" + boxId);
	     
	    MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
	    
	    // Creation payloads carry recentData, configData, id, bundleId and ownerId at the top
	    // level, while reply payloads carry newRecentData, newConfigData and threadId, with the
	    // owner nested under "data".
	    if (mode == IHandler.ON_THREAD_CREATED)
	    {
	    	availData = (BasicDBObject) data.get("recentData");
	    	confData = (BasicDBObject) (data.keySet().contains("configData")? data.get("configData") : new  BasicDBObject());
	    	
	    	// getInt is called outside the try block, so a missing or non-numeric id propagates
	    	// out of execute instead of being logged.
	    	threadId = data.getInt("id");
	    	bundleId = data.getInt("bundleId");
	    	ownerId = data.getString("ownerId");
	    }else
	    {
	    	availData = (BasicDBObject) data.get("newRecentData");
	    	dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data"):new BasicDBObject());
	    	confData = (BasicDBObject) data.get("newConfigData");
	    	
	    	threadId = data.getInt("threadId");
	    	ownerId = dataAvail.getString("ownerId");
	    }
	   System.out.println("Available data in ProcessHandler file------------------------------" + data.toString());
	   // From here on, exceptions are printed and logged but not rethrown, so updates made before
	   // a failure stay in the database.
	   try{
		   String auditProgress = "";
		   
		   if (mode == IHandler.ON_THREAD_CREATED)
		   {
			   System.out.println("insert mode ProcessHandler function------------------------------" + data.toString());
			   BasicDBObject cond = new BasicDBObject();
	    	   cond.append("id", threadId);
	    	   BasicDBList capAdmin = new BasicDBList();
	    	   capAdmin.add(ownerId);
	    	   
	    	   //audit_Id = year-FDRAudit-seq
	    	   String audit_Id = (Calendar.getInstance().get(Calendar.YEAR))+"-"+"FDRAudit-"+m_mongoMgr.getSequenceNextVal("fdr_id_seq");
			   availData.put("audit_Id",audit_Id);
	    	   
	    	   System.out.println("checking avail data");
			   // isActiveProcess must be present, because equals on a missing value throws and
			   // skips the update; any value other than "No" or "Yes" leaves auditProgress as an
			   // empty string, which is still written.
			   if (availData.get("isActiveProcess").equals("No"))
			   {
				   System.out.println("hiiii its devon");
				   auditProgress = "Audit Created";
	    	   }else if(availData.get("isActiveProcess").equals("Yes"))
	    	   {
	    		   auditProgress = "Document Requested";
	    	   }
			   
			   // Stakeholders are built in order: owner, each issue-correction user, then the
			   // first department owner only, with no duplicate removal. With owner "u1", assigned
			   // ["u2","u3"] and notifytoDeptOwner ["u4","u5"], the list is ["u1","u2","u3","u4"].
			   BasicDBList allassignedUser = new BasicDBList();
			   allassignedUser.add(ownerId);
			   BasicDBList issueCorrectionAssignedToUsers= ((BasicDBList) (availData.keySet().contains("issueCorrectionAssignedToUsers") ? availData.get("issueCorrectionAssignedToUsers"): new BasicDBList()));
			   System.out.println("audit_Id---->>>"+audit_Id);
			   
			    if (issueCorrectionAssignedToUsers.size() > 0)
			    {
			    	for (int i = 0; i < issueCorrectionAssignedToUsers.size(); i++)
			    	{
			    		allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
			    	}
			    	// On creation, the engagement alert goes out only when at least one
			    	// issue-correction user is assigned.
			    	auditEngagementAssignmentNotification(event,availData,data);
			    }
				System.out.println("issueCorrectionAssignedToUsers---->>>"+issueCorrectionAssignedToUsers);
			   // Unlike the assigned-users list, notifytoDeptOwner has no default, so a missing
			   // key makes size() throw.
			   BasicDBList funOwner = (BasicDBList) availData.get("notifytoDeptOwner");
			   
			   if(funOwner.size()>0){
				   allassignedUser.add(funOwner.get(0));
			   }
			   System.out.println("allassignedUser---->>>"+allassignedUser);
	    	   BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.audit_Id",audit_Id).append("recentData.stakeHolders", allassignedUser)
	    			   .append("recentData.capAdmin", capAdmin)
		                .append("recentData.auditProgress", auditProgress));
	           
	    	   
	           m_mongoMgr.update(cond, set, false, false, "thread");
		   }else if (mode == IHandler.ON_FIRST_REPLY || mode ==IHandler.ON_NEXT_REPLY)
		   {
			   if (availData.get("isActiveProcess").equals("No"))
			   {
				   auditProgress = "Audit Created";
	    	   }else if(availData.get("isActiveProcess").equals("Yes"))
	    	   {
	    		   auditProgress = "Document Requested";
	    		   // The first entry of childThreads is the documents-request thread; its id is
	    		   // stored as a string and parsed so that it matches the numeric id field.
	    		   BasicDBList childThreads = ((BasicDBList) confData.get("childThreads"));
	    		   String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
	    		   
	    		   BasicDBObject cond = new BasicDBObject();
		    	   cond.append("id", Integer.parseInt(docsReqThreadId));
		    	   BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active",true));
		    	   m_mongoMgr.update(cond, set, false, true, "thread");
	    	   }
			   
			   // The parent's progress is written after any child activation, on both the "Yes"
			   // and "No" paths.
			   BasicDBObject cond = new BasicDBObject();
	    	   cond.append("id", threadId);
	    	   BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress",auditProgress));
	           m_mongoMgr.update(cond, set, false, false, "thread");
	           
	           // Unlike the checks above, this one tolerates a missing isActiveProcess by treating
	           // it as an empty string.
	           String auditActiveInfo = (availData.keySet().contains("isActiveProcess")?availData.getString("isActiveProcess"):"");
	           
	           if (auditActiveInfo.equals("Yes"))
	           {
	        	   //Update the auditor in the child threads
	        	   updateAuditorInChilds(m_mongoMgr,availData,confData,threadId);
	           
	        	   auditEngagementAssignmentNotification(event,availData,data);
	           }
	           
	           // The first element of each list is taken, or an empty string if the list is empty;
	           // entries are cast to String, so a non-string element throws ClassCastException.
	           String complianceAuditor = (String) (((BasicDBList) availData.get("issueCorrectionAssignedToUsers")).size()>0?((BasicDBList) availData.get("issueCorrectionAssignedToUsers")).get(0):"");
	           String functionalOwner = (String) (((BasicDBList) availData.get("notifytoDeptOwner")).size()>0?((BasicDBList) availData.get("notifytoDeptOwner")).get(0):"");
	           
	           // Presence is checked against the stakeholders in the incoming data, not against
	           // the stored document.
	           appendInStakeHolder(complianceAuditor,functionalOwner,availData,m_mongoMgr,threadId);
	           
	           //Copy the requested document names to the first child thread
	          crossOverDocsRequested(event,availData,confData,data,m_mongoMgr);
		   }
	    }catch(Exception ex)
		{
	    	ex.printStackTrace();
	    	LOGGER.error(ex.toString());
		}
	}
	
	
	/**
	 * Pushes the trimmed FO and CA onto the stored stakeholders only when each is non-blank and
	 * absent from the list. For ["u1","u4"] with FO "u4" and CA " u2 ", only "u2" is pushed. If FO
	 * and CA are equal and both absent, the value is pushed twice.
	 */
	private void appendInStakeHolder(String CA, String FO,BasicDBObject availData, MongoDBManager m_mongoMgr,int threadId)
	{
		boolean flag1 = true;
		boolean flag2 = true;
		
		System.out.println("\n-----------------inside FDR Append StackHolders function-----------\n");
		
		FO = FO.trim();
		CA = CA.trim();
		
		// A missing stakeHolders key throws here, and the exception is caught by execute.
		BasicDBList stackHolders = (BasicDBList) availData.get("stakeHolders");
		
		for (int i = 0 ;i<stackHolders.size();i++)
		{
			if (FO.length() == 0 || FO.equals(stackHolders.get(i)))
			{
				flag1 = false;
			}
			
			if (CA.length() == 0 || CA.equals(stackHolders.get(i)))
			{
				flag2 = false;
			}
		}
		
		if (flag1)
		{
			BasicDBObject cond = new BasicDBObject();
	    	   cond.append("id", threadId);
	    	   BasicDBObject update = new BasicDBObject("$push",new BasicDBObject("recentData.stakeHolders", FO));
	           m_mongoMgr.update(cond, update, false, true, "thread");
		}
		if (flag2)
		{
			BasicDBObject cond = new BasicDBObject();
	    	   cond.append("id", threadId);
	    	   BasicDBObject update = new BasicDBObject("$push",new BasicDBObject("recentData.stakeHolders", CA));
	           m_mongoMgr.update(cond, update, false, true, "thread");
		}
		
	}
	
	
	/**
	 * Collects documentName from each row of docsRequestedGrid, in order, and sets that list as
	 * requestedDocumentInfo on the first child thread. A row without a name contributes null, and
	 * an empty or missing childThreads list throws.
	 */
	public void crossOverDocsRequested(ActionEvent event,BasicDBObject availData, BasicDBObject confData, BasicDBObject data,MongoDBManager m_mongoMgr)
	{
		System.out.println("----Inside crossOverDocsRequested on create audit-----");
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		
		BasicDBList docNames = new BasicDBList();
		
		System.out.println("docNames--->>>"+docNames);
		
		for (int i =0;i<docsRequested.size();i++)
        {
        	docNames.add(((BasicDBObject) docsRequested.get(i)).getString("documentName"));
        }
		
		
		BasicDBList childThreads = ((BasicDBList) confData.get("childThreads"));
        String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
        
		BasicDBObject cond = new BasicDBObject();
	    	   cond.append("id", Integer.parseInt(docsReqThreadId));
	    	   
	    	   BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo",docNames));
	    	   
	           m_mongoMgr.update(cond, update, false, true, "thread");
        
	}
	
	/**
	 * Gives every child thread listed in childThreads the full issue-correction list as its
	 * auditor. Missing keys become empty lists, and with no children the $in list is empty, so no
	 * thread matches. Errors are swallowed here so execute can carry on to the alert.
	 */
	private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData, int threadId) {
		try {
			BasicDBList auditorInfo = (BasicDBList) (recentData.get("issueCorrectionAssignedToUsers")!=null?recentData.get("issueCorrectionAssignedToUsers"):new BasicDBList());
			BasicDBList childInfo = (BasicDBList) (confData.get("childThreads")!=null?confData.get("childThreads"):new BasicDBList());
			
			BasicDBList childIds = new BasicDBList();
			
			if(childInfo.size()>0){
				for (Object child :childInfo){
					BasicDBObject childObj = (BasicDBObject)child;
					childIds.add(Integer.parseInt(childObj.getString("id")));
				}
			}
			
			BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in",childIds));
			BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.auditor", auditorInfo) );
		    m_mongoMgr.update(cond, update, false, true, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The sender profile comes from the session attribute userProfileInfo. If there is no session
	 * or no attribute, the resulting exception is printed and no alert is sent.
	 */
	private void auditEngagementAssignmentNotification(ActionEvent event2, BasicDBObject availData,BasicDBObject threadInfo) {
		try{
			System.out.println("auditScopeAssignmentNotification -------------");
			//get SendarInfo
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).
					append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			
			data.put("appKey", "AUDIT ENGAGEMENT ASSIGNMENT");
			data.put("event", "create/update");
			
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			// The alert engine reads its input as the string form of this list under the "src"
			// parameter.
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);		
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Works like the engagement alert but needs no session: it sends appKey "AUDIT" with event
	 * "insert" and includes the thread id.
	 */
	public void sendAuditCreatedNotification(BasicDBObject recentData, int threadId,BasicDBObject threadInfo) {
		try{
			System.out.println("sendAuditCreatedNotification -------------");
			BasicDBObject data = new BasicDBObject("recentData", recentData).
					append("threadId", threadId).append("threadInfo", threadInfo);
			
			data.put("appKey", "AUDIT");
			data.put("event", "insert");
			
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void sendEmailNotification(BasicDBObject recentData) {
		HttpURLConnection con = null;
		try{
			
			final String FS = File.separator;
			final String configFile=CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
		    Properties props=new Properties();
		    props.load(new StringReader(configFile));
		    
			
			String USER_AGENT = "Mozilla/5.0";
			
			String url = props.getProperty("MailserviceProtocol")+"://"+props.getProperty("MailserviceHost")+":"+props.getProperty("MailservicePort")+"/"+props.getProperty("MailService")+"/";
			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();

			//add request header
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			
			BasicDBObject src = new BasicDBObject();
			src.put("appKey", "YOUR_MAIL_SERVICE_APP_KEY");
			src.put("event", "mailService");
			// Missing recipients default to empty lists, and a missing sender, subject or message
			// defaults to an empty string; subject and message are renamed sub and content for the
			// service.
			src.put("to",(recentData.keySet().contains("to") ? recentData.get("to"):new BasicDBList()));
			src.put("cc",(recentData.keySet().contains("cc") ? recentData.get("cc"):new BasicDBList()));
			src.put("bcc",(recentData.keySet().contains("bcc") ? recentData.get("bcc"):new BasicDBList()));
			src.put("from",recentData.keySet().contains("from") ? recentData.get("from"):"");
			src.put("sub",recentData.keySet().contains("subject") ? recentData.get("subject"):"");
			src.put("content",recentData.keySet().contains("message") ? recentData.get("message"):"");
			
			// The whole payload travels as one form field, "details", holding the URL-encoded JSON
			// text.
			String urlParameters = "details="+URLEncoder.encode(src.toString(), "UTF-8");
			// Send post request
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			// Reading the status makes sure the request has completed; an error status makes
			// getInputStream throw, which sends control to the catch block that disconnects.
			con.getResponseCode();

			BufferedReader in = new BufferedReader(
			        new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		}catch(Exception e){
			if(con != null) con.disconnect();
			e.printStackTrace();
		}
	}

}

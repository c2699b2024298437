/*
 * Reacts to lifecycle events of an internal monitoring audit thread stored in the Mongo "thread"
 * collection. On creation, execute assigns an audit id built from the year and a sequence, derives
 * a progress label from isActiveProcess, and writes stakeholders and the cap admin into
 * recentData. On replies it refreshes the progress, activates the first child thread when the
 * process is active, and pushes auditors, stakeholders and requested document names out to child
 * threads. Child threads are read by position from configData.childThreads: index 0 is the
 * document request thread, indexes 0 to 2 carry hidden flags, and index 3 is the field work
 * thread.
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

public class  InternalMonitoringParentHandler implements IHandler {

    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

    @Override
    public void execute(BasicDBObject data, ActionEvent event , int mode) throws Exception {
        BasicDBObject availData = new BasicDBObject();
        int threadId = 0;
        String FS = File.separator;
        String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
        Properties props = new Properties();
        props.load(new StringReader(configFile));
        BasicDBObject dataAvail = new BasicDBObject();
        BasicDBObject confData = new BasicDBObject();
        int bundleId = 0;
        String ownerId = "";
        int boxId=event.getInt("boxId");
        System.out.println("boxId--->>>"+boxId);
        MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
        // mode 3 = insert, 1 / 2 = update / delete
        if (mode == IHandler.ON_THREAD_CREATED) 
        {
        	availData = (BasicDBObject) data.get("recentData");
        	// configData is optional on creation; an absent key gives an empty object, so later
        	// lookups return null instead of failing on the container.
        	confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
            threadId = data.getInt("id");
            bundleId = data.getInt("bundleId");
            ownerId = data.getString("ownerId");
        } 
        else
        {
        	availData = (BasicDBObject) data.get("newRecentData");
            dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
            confData = (BasicDBObject) data.get("newConfigData");  
            threadId = data.getInt("threadId");
            // The owner comes from the nested data document; if data or its ownerId is absent,
            // getString yields null.
            ownerId = dataAvail.getString("ownerId");
           
        }
        System.out.println("Available data in ProcessHandler file------------------------------"+data.toString());
        try {
            String auditProgress = "";
            if (mode == IHandler.ON_THREAD_CREATED) {
            	System.out.println("insert mode ProcessHandler function------------------------------"+data.toString());
            	
            	BasicDBObject cond = new BasicDBObject("id", threadId);
            	
                BasicDBList capAdmin = new BasicDBList();
                capAdmin.add(ownerId);
                // The id joins the current calendar year, the literal MONITORING and the next
                // value of monitoring_id_seq, e.g. sequence value 17 gives "<year>-MONITORING-17".
                // It is put into availData before the alert below, so the alert payload carries
                // it.
                String audit_Id = Calendar.getInstance().get(Calendar.YEAR) + "-" + "MONITORING" + "-" + m_mongoMgr.getSequenceNextVal("monitoring_id_seq");
                availData.put("audit_Id", audit_Id);
                System.out.println("checking avail data");
                // isActiveProcess must be present, otherwise equals throws and the outer catch
                // ends the handling; "No" maps to Audit Created, "Yes" to Document Requested, and
                // any other value leaves the progress empty.
                if ((availData.get("isActiveProcess")).equals("No")) {
                	System.out.println("hiiii its alex");
                    auditProgress = "Audit Created";
                } else if ((availData.get("isActiveProcess")).equals("Yes")) {
                    auditProgress = "Document Requested";
                }

                // The stakeholder list is the owner, then each issue-correction assignee in order,
                // then the first department owner, with no duplicate check; e.g. owner u1,
                // assignees [u2, u3], department owners [u4] gives [u1, u2, u3, u4].
                BasicDBList allassignedUser = new BasicDBList();
                allassignedUser.add(ownerId);
                BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList) availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
                System.out.println("audit_Id---->>>"+audit_Id);
                if(issueCorrectionAssignedToUsers.size()>0){
                	for (int i = 0; i < issueCorrectionAssignedToUsers.size(); i++) {
                		allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
                	}
                	// The assignment alert goes out on creation only when at least one assignee
                	// exists.
                	auditEngagementAssignmentNotification(event, availData, data);
                }
                System.out.println("issueCorrectionAssignedToUsers---->>>"+issueCorrectionAssignedToUsers);
                // notifytoDeptOwner is required here; only its first entry becomes a stakeholder.
                BasicDBList funOwner = (BasicDBList) availData.get("notifytoDeptOwner");
                if(funOwner.size() > 0){
                	allassignedUser.add(funOwner.get(0));
                }
                System.out.println("allassignedUser---->>>"+allassignedUser);
               
                // One $set writes the audit id, stakeholders, cap admin and progress together on
                // the created thread.
                BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.audit_Id", audit_Id).append("recentData.stakeHolders", allassignedUser).append("recentData.capAdmin", capAdmin).append("recentData.auditProgress", auditProgress));
                m_mongoMgr.update(cond, set, false, false, "thread");

            } else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
            	
                // Uses the same Yes/No mapping as creation; the active case also switches on the
                // first child thread, whose id is stored as a string and parsed to match the
                // numeric thread id.
                if ((availData.get("isActiveProcess")).equals("No")) {
                    auditProgress = "Audit Created";
                } else if ((availData.get("isActiveProcess")).equals("Yes")) {
                    auditProgress = "Document Requested";

                    BasicDBList childThreads = (BasicDBList) (confData.get("childThreads"));
					
                    String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
					
                    BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));
                    BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active", true));
                    m_mongoMgr.update(cond, set, false, true, "thread");
                }
                // The replied thread's progress is always rewritten, with an empty string when
                // isActiveProcess is neither Yes nor No.
                BasicDBObject cond = new BasicDBObject("id", threadId);
                BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.auditProgress", auditProgress));
                m_mongoMgr.update(cond, set, false, false, "thread"); 
            
				// A missing isActiveProcess counts as inactive; when active, the assignees become
				// auditors on every child and an assignment alert is sent.
				String auditActiveInfo = availData.keySet().contains("isActiveProcess") ? availData.getString("isActiveProcess") : "";
				if(auditActiveInfo.equals("Yes")){
					updateAuditorInChilds(m_mongoMgr,availData,confData,threadId);
					auditEngagementAssignmentNotification(event, availData, data);
                }
            		
	        	// The first assignee is treated as compliance auditor and the first department
	        	// owner as functional owner, each empty when its list is empty; both lists must be
	        	// present or the cast chain throws.
	        	String complianceAuditor = (String) (((BasicDBList) availData.get("issueCorrectionAssignedToUsers")).size() > 0 ? ((BasicDBList) availData.get("issueCorrectionAssignedToUsers")).get(0) : "");
	        	String functionalOwner = (String) (((BasicDBList) availData.get("notifytoDeptOwner")).size() > 0 ? ((BasicDBList) availData.get("notifytoDeptOwner")).get(0) : "");
	        	appendInStakeHolder(complianceAuditor, functionalOwner, availData, m_mongoMgr, threadId);
	        	// Runs on every reply, active or not, so child visibility follows the current
	        	// document request grid.
	        	crossOverDocsRequested(event,availData,confData,data,m_mongoMgr,threadId);
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.error(ex.toString());
        }
    }
    /**
     * Pushes the functional owner and the compliance auditor onto the stored
     * recentData.stakeHolders unless the value is blank after trimming or already appears in the
     * incoming stakeHolders list. The check uses the payload's list, not the stored one; e.g.
     * stakeholders [u1, u2], CA u2, FO u5 pushes only u5.
     */
    private void appendInStakeHolder(String CA ,String FO  ,BasicDBObject availData , MongoDBManager m_mongoMgr,int threadId ) {
    	boolean flag1 = true;
        boolean flag2 = true;
        System.out.println("\n-----------------inside IM Append StackHolders function-----------\n");
        FO = FO.trim();
        CA = CA.trim();
        BasicDBList stackHolders = (BasicDBList) availData.get("stakeHolders");
        for (int i = 0; i < stackHolders.size(); i++) {
          if (FO.length() == 0 || FO.equals(stackHolders.get(i))) {
            flag1 = false;
          }
          if (CA.length() == 0 || CA.equals(stackHolders.get(i))) {
            flag2 = false;
          }
        }
        if (flag1) {
          BasicDBObject cond1 = new BasicDBObject("id", threadId);
          BasicDBObject update = new BasicDBObject(
            "$push", new BasicDBObject("recentData.stakeHolders", FO));
          m_mongoMgr.update(cond1, update, false, true, "thread");
        }
        if (flag2) {
          BasicDBObject cond1 = new BasicDBObject("id", threadId);
          BasicDBObject update = new BasicDBObject(
            "$push", new BasicDBObject("recentData.stakeHolders", CA));
          m_mongoMgr.update(cond1, update, false, true, "thread");
        }
      }
    /**
     * Collects documentName from each row of docsRequestedGrid and stores the list as
     * requestedDocumentInfo on the document request child (childThreads index 0); an empty grid
     * stores an empty list. It then sets child visibility: with any requested documents, children
     * 0 to 2 are shown and the field work child is made inactive; with none, children 0 to 2 are
     * hidden and the field work child is made active.
     */
    public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData,BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr , int threadId ) 
	{	
		System.out.println("----Inside crossOverDocsRequested on create audit-----");
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		System.out.println("docNames--->>>"+docNames);
		for (int i = 0; i < docsRequested.size() ; i++){
			
			BasicDBObject docsRequestedObj = (BasicDBObject) docsRequested.get(i);
					
			docNames.add(docsRequestedObj.getString("documentName"));
		
		}
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
				
		String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
					
        BasicDBObject cond1 = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));
        BasicDBObject update = new BasicDBObject("$set",
                                  new BasicDBObject("recentData.requestedDocumentInfo", docNames));
       	m_mongoMgr.update(cond1, update, false, true, "thread");
       	if(docsRequested.size() > 0)
		{
				setConfigDataHiddenFlag(threadId,confData,m_mongoMgr,childThreads,false,false);
				
		}else{
		
				setConfigDataHiddenFlag(threadId,confData,m_mongoMgr,childThreads,true,true);
		
		}

	}
	/**
	 * Sets hidden on the first three entries of confData.childThreads, changing those objects in
	 * the caller's confData, then writes the whole array back into the parent's
	 * configData.childThreads. Finally it sets active on the thread named by index 3 of the
	 * childThreads argument; the list needs at least four entries. From crossOverDocsRequested
	 * both lists are the same object.
	 */
	public void setConfigDataHiddenFlag(int threadId, BasicDBObject confData, MongoDBManager m_mongoMgr, BasicDBList childThreads , boolean flag, boolean activeFlag)
	{
		
		BasicDBObject cond = new BasicDBObject("id", threadId);
					
		BasicDBList toUpdateChildThreads = (BasicDBList) confData.get("childThreads");
		
		BasicDBObject childThreadsFirstObj = (BasicDBObject) toUpdateChildThreads.get(0);
					
		childThreadsFirstObj.put("hidden",flag);

		toUpdateChildThreads.put(0,childThreadsFirstObj);
	
		BasicDBObject childThreadsSecondObj = (BasicDBObject) toUpdateChildThreads.get(1);
					
		childThreadsSecondObj.put("hidden",flag);

		toUpdateChildThreads.put(1,childThreadsSecondObj);	

		BasicDBObject childThreadsThirdObj = (BasicDBObject) toUpdateChildThreads.get(2);
					
		childThreadsThirdObj.put("hidden",flag);

		toUpdateChildThreads.put(2,childThreadsThirdObj);

		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("configData.childThreads", toUpdateChildThreads));
		
		m_mongoMgr.update(cond, update, false, true, "thread");

       String fieldWorkThreadId = ((BasicDBObject)childThreads.get(3)).getString("id");
					
       BasicDBObject cond1 = new BasicDBObject("id", Integer.parseInt(fieldWorkThreadId));
       BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("active", activeFlag));
       
          m_mongoMgr.update(cond1, update1, false, true, "thread");
	}
    /**
     * Parses each child's string id to an int and sets recentData.auditor to the full assignee
     * list on all matching threads in one $in update. Missing assignees or children default to
     * empty lists, and an empty $in list matches no thread; exceptions are printed and not
     * rethrown.
     */
    private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData, int threadId) {
        try {
            BasicDBList auditorInfo = (BasicDBList) (recentData.get("issueCorrectionAssignedToUsers") != null ? recentData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
            BasicDBList childInfo = (BasicDBList) (confData.get("childThreads") != null ? confData.get("childThreads") : new BasicDBList());

            BasicDBList childIds = new BasicDBList();
            if (childInfo.size() > 0) {
                for (Object child : childInfo) {
                    BasicDBObject childObj = (BasicDBObject) child;
                    childIds.add(Integer.parseInt(childObj.getString("id")));
                }
            }

            BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", childIds));
            BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.auditor", auditorInfo));
            m_mongoMgr.update(cond, update, false, true, "thread");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds an alert with the recent data, the thread payload and the sender profile parsed from
     * the session's userProfileInfo attribute, tagged with the AUDIT ENGAGEMENT ASSIGNMENT app
     * key. The record is wrapped in a one-element list and serialized into the src parameter of a
     * fresh ActionEvent for AlertManager; any failure, including a missing profile attribute, is
     * printed and swallowed.
     */
    private void auditEngagementAssignmentNotification(ActionEvent event2,BasicDBObject availData,BasicDBObject threadInfo){
    	try{
    		System.out.println("auditScopeAssignmentNotification -------------");
    		HttpSession session= event2.getSession(false);
    		JSONObject  senderProfile=new JSONObject(session.getAttribute("userProfileInfo").toString());
     		BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo",threadInfo).append("senderProfile",senderProfile.toString());
     		data.put("appKey","AUDIT ENGAGEMENT ASSIGNMENT");
     		data.put("event","create/update");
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
    /**
     * Sends an alert with app key AUDIT and event insert, carrying the thread id but no sender
     * profile, wrapped the same way as the assignment alert.
     */
    public void sendAuditCreatedNotification(BasicDBObject recentData , int threadId,BasicDBObject threadInfo){
    	try{
    		System.out.println("sendAuditCreatedNotification -------------");
     		BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadId",threadId).append("threadInfo",threadInfo);
     		data.put("appKey","AUDIT");
     		data.put("event","insert");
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
   /**
    * Posts a mail request to the mail service as a form field named details holding URL-encoded
    * JSON. Missing to, cc and bcc become empty lists and missing from, subject and message become
    * empty strings; subject and message are sent under the keys sub and content. Failures are
    * printed and swallowed.
    */
   public void sendEmailNotification(BasicDBObject recentData) {
        HttpURLConnection con = null;
        try {
            String FS = File.separator;
            String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
            Properties props = new Properties();
            props.load(new StringReader(configFile));

            //Sending an http POST request to the MailService micro-service to send the email to the receipients.

            String USER_AGENT = "Mozilla/5.0";

            String url = props.getProperty("MailserviceProtocol") + "://" + props.getProperty("MailserviceHost") + ":" + props.getProperty("MailservicePort") + "/" + props.getProperty("MailService") + "/";
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();

            //add request header
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            BasicDBObject src = new BasicDBObject();
            src.put("appKey", "MAIL_SERVICE_APP_KEY");
            src.put("event", "mailService");
            src.put("to", recentData.keySet().contains("to") ? recentData.get("to") : new BasicDBList());
            src.put("cc", recentData.keySet().contains("cc") ? recentData.get("cc") : new BasicDBList());
            src.put("bcc", recentData.keySet().contains("bcc") ? recentData.get("bcc") : new BasicDBList());
            src.put("from", recentData.keySet().contains("from") ? recentData.get("from") : "");
            src.put("sub", recentData.keySet().contains("subject") ? recentData.get("subject") : "");
            src.put("content", recentData.keySet().contains("message") ? recentData.get("message") : "");

            // The JSON is URL-encoded as UTF-8 after "details=".
            String urlParameters = "details=" + URLEncoder.encode(src.toString(), "UTF-8");

            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // Reading the response code completes the request; for an HTTP error status
            // getInputStream then throws, which the catch below handles.
            con.getResponseCode();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
        } catch (Exception e) {
            if (con != null) con.disconnect();
            e.printStackTrace();
        }
    }
}

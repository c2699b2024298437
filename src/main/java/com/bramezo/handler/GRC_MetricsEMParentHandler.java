/*
 * Keeps a monitoring engagement thread and its child step threads in the "thread" collection in
 * line with edits to the engagement, driven by execute and the IHandler mode it is given. On
 * ON_THREAD_CREATED it builds the audit id, the first progress value, the stakeholder list and the
 * monitoring month, sends the created and assignment alerts, and writes the results back with one
 * $set. On ON_FIRST_REPLY or ON_NEXT_REPLY it deactivates child steps above a fixed bundleId and
 * reactivates the first child step when the engagement turns active. It also copies the requested
 * document names and process values into child and task threads, then recomputes the month and
 * progress. Alerts go through AlertManager, with the sender profile read from the HTTP session,
 * and sendEmailNotification posts mail details to an HTTP service named in the decrypted config
 * file.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Handler invoked through IHandler.execute with one of the IHandler mode constants; the other
 * methods are helpers that each issue their own database writes or alerts.
 */
public class GRC_MetricsEMParentHandler implements IHandler 
{
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	boolean finalSubmit;
	/**
	 * The payload shape depends on mode. On ON_THREAD_CREATED, data is the new thread itself, with
	 * recentData, configData, id, bundleId and ownerId. In the reply modes it holds newRecentData,
	 * newConfigData, threadId and the previous thread under "data".
	 */
	public void execute(BasicDBObject data,ActionEvent event,int mode) throws Exception 
	{
		System.out.println("----------Executing GRC_MetricsEMParentHandler-------mode : "+mode+"----------");
		System.out.println("Available data in ProcessHandler file------------------------------"+data);
		
		BasicDBObject availData = new BasicDBObject();
		BasicDBObject oldDataObj= new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		
		int threadId = 0;
		
		String FS = File.separator;
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		
		//Fetching New Recent and configData(Constants Object)
		
		BasicDBObject confData = new BasicDBObject();
		String ownerId="";
		int bundleId = 0;
		int boxId = event.getInt("boxId");
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		 // Reading the payload happens outside the try block, so a missing key or a wrong cast
		 // here reaches the caller as an exception. Failures further down are only logged.
		 if(mode==IHandler.ON_THREAD_CREATED)
			{
				availData = (BasicDBObject) data.get("recentData");
				confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData"):new BasicDBObject());
				threadId = data.getInt("id");
				bundleId = data.getInt("bundleId");
				ownerId = data.getString("ownerId");
			}
			else
			{
				//Fetching New Recent and configData and Old Recent and configData(Constants Object)
				availData = (BasicDBObject) data.get("newRecentData");
				oldDataObj =  (BasicDBObject) data.get("data");
				oldAvailData = (BasicDBObject) oldDataObj.get("recentData");
				
				BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data"):new BasicDBObject());
				confData = (BasicDBObject) data.get("newConfigData");
				threadId = data.getInt("threadId");
				ownerId = dataAvail.getString("ownerId");
			}
		
		
		try
		{
			
			BasicDBList imProgress = new  BasicDBList();
			if(availData.keySet().contains("finalSubmit"))
			{
			    finalSubmit = availData.getBoolean("finalSubmit");
			}
			
			//Inside Insert Mode
			if(mode ==IHandler.ON_THREAD_CREATED)
			{
				System.out.println("insert mode ProcessHandler function------------------------------"+data.toString());
				BasicDBObject cond = new BasicDBObject("id",threadId);				 
				BasicDBList allassignedUser = new BasicDBList();
				BasicDBList capAdmin = new BasicDBList();
				// Only the first entry of the process list decides the id prefix.
				String auditProcess = ((BasicDBList)availData.get("process")).get(0).toString();
				
				// The id is the current calendar year (not the review start date), "EM-FDR" for
				// process "FDR" or "FDR Metrics" and "EM" otherwise, then the next value of the
				// emMetrics_id_seq sequence. For example, process "FDR Metrics" with sequence
				// value 57 gives "<year>-EM-FDR-57".
				String audit_Id = Calendar.getInstance().get(Calendar.YEAR)
						+ "-"+(auditProcess.equals("FDR")||auditProcess.equals("FDR Metrics")?"EM-FDR":"EM") + "-" + m_mongoMgr.getSequenceNextVal("emMetrics_id_seq");
				// Put into availData before the alerts below, so the created notification already
				// carries the new audit id.
				availData.put("audit_Id", audit_Id);
					
				// "No" maps to "Yet to Start" and "Yes" to "Documents Requested". Any other value
				// leaves the progress list empty.
				if(availData.get("isActiveProcess").equals("No"))
					imProgress.add("Yet to Start");
				else if(availData.get("isActiveProcess").equals("Yes"))
					imProgress.add("Documents Requested");
				
				String reviewStartDate = availData.getString("monitoringReviewStartDate");
				// The start date must be in MM-dd-yyyy form, or parse throws and the catch below
				// ends the whole insert. For example, "03-15-…" becomes "Mar, " followed by the
				// year, with the month abbreviation in the JVM's default locale.
				SimpleDateFormat sdf=new SimpleDateFormat("MM-dd-yyyy");
				Date strtDate=sdf.parse(reviewStartDate);
				Calendar cal = Calendar.getInstance();
				cal.setTime(strtDate);
				String monitoringMonth = new SimpleDateFormat("MMM").format(cal.getTime())+", "+cal.get(Calendar.YEAR);
			
				
				
				// The owner always comes first in stakeholders. Assigned users are appended after
				// it with no duplicate check in this mode.
				allassignedUser.add(ownerId);
				
				BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList) availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
				System.out.println("audit_Id---->>>"+audit_Id);
				// The created alert is sent on every insert. The assignment alert follows only
				// when at least one issue-correction user is assigned.
				sendMonitoringCreatedNotification(event,availData,data);
				if(issueCorrectionAssignedToUsers.size()>0)
				{
					for(int i=0;i<issueCorrectionAssignedToUsers.size();i++)
					{
						allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
					}
					monitoringEngagementAssignmentNotification(event,availData,data);
					
				}
				System.out.println("issueCorrectionAssignedToUsers---->>>"+issueCorrectionAssignedToUsers);
				System.out.println("allassignedUser---->>>"+allassignedUser);
				
				// Dotted $set paths change only these recentData fields and leave the rest of the
				// stored recentData as it is.
				BasicDBObject set = new BasicDBObject("recentData.audit_Id",audit_Id)
						.append("recentData.stakeHolders",allassignedUser)
						.append("recentData.capAdmin",capAdmin)
						.append("recentData.monitoringProgress",imProgress)
						.append("recentData.monitoringMonth",monitoringMonth);
				
				// An engagement that starts active is flagged completed at creation, matching its
				// "Documents Requested" progress.
				if(imProgress.get(0).toString().equals("Documents Requested"))
				{
					set.append("recentData.isCompleted",true);
				
				}
				
				m_mongoMgr.update(cond, new BasicDBObject("$set",set), false, false, "thread");
						
			}
				else if(mode ==IHandler.ON_FIRST_REPLY || mode ==IHandler.ON_NEXT_REPLY)
				{
					// The status comparison uses the previous stored recentData against the newly
					// submitted one.
					String oldAuditStatus = oldAvailData.getString("isActiveProcess");
					String newAuditStatus = availData.getString("isActiveProcess");
					
					System.out.println("IMStatus  -- >>"+oldAuditStatus+"     "+newAuditStatus);
					BasicDBObject parentUpdateCond = new BasicDBObject("id",threadId);
					
					// Entry 0 of childThreads is treated as the documents-requested step here and
					// in crossOverDocsRequested.
					BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
					
					// Runs on every reply, whether or not the status changed.
					inactiveNextSteps(m_mongoMgr,childThreads);
					
					//if audit is switched from inactive to active
					if(oldAuditStatus.equals("No") && newAuditStatus.equals("Yes"))
					{
						 // Only a "No" to "Yes" change enters this block. Other changes, including
						 // "Yes" to "No", skip it.
						 imProgress.add("Documents Requested");
						 // Child ids are stored as strings and parsed to int to match the numeric
						 // id field.
						 String docsReqThreadId = ((BasicDBObject) childThreads.get(0)).getString("id");
						 BasicDBObject cond =new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
					     
							
							BasicDBObject set= new BasicDBObject("$set",new BasicDBObject("active",true));
							m_mongoMgr.update(cond, set, false, true, "thread");
							monitoringEngagementAssignmentNotification(event,availData,data);
							
							// Reuses the names cond and set for a second write, this time aimed at
							// the parent thread.
							cond = new BasicDBObject("id",threadId);
							set = new BasicDBObject("recentData.monitoringProgress",imProgress)
									.append("recentData.isCompleted",true);
							
							// flag makes sure stakeholders are written only when at least one new
							// user was added.
							boolean flag = false;
							//add issueCorrectionAssignedToUsers in stakeholders.
							BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList) availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
							BasicDBList stakeHolders = (BasicDBList) availData.get("stakeHolders");
							// Merges without duplicates. For example, stakeholders [u1] with
							// assigned [u1, u2] becomes [u1, u2] and sets flag; assigned [u1]
							// alone leaves flag false.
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
							m_mongoMgr.update(cond, new BasicDBObject("$set",set), false, false, "thread");
							
					}
					
					//Get Docs requested from docs requested Grid
					//If docs are change in documents requested info of FDR docs requested step
					//update documents requested info.
					
					crossOverDocsRequested(event,availData,confData,data,m_mongoMgr);
					
					//update data in SupportingDoc step
					
					updateDataInSupportingDocstep(event,availData,confData,data,m_mongoMgr);
					
					//update data in Sample Case Step
					updateDataInSampleCaseStep(event,availData,confData,data,m_mongoMgr);
					
					//Update monthValue
					String reviewStartDate = availData.getString("monitoringReviewStartDate");
					System.out.println("reviewStartDate --->>>"+reviewStartDate);
					
					SimpleDateFormat sdf=new SimpleDateFormat("MM-dd-yyyy");
					Date strtDate=sdf.parse(reviewStartDate);
					Calendar cal = Calendar.getInstance();
					cal.setTime(strtDate);
					
					// Recomputed on every reply so that editing the review start date moves the
					// stored month, for example "07-01-…" gives "Jul, " followed by the year.
					String monitoringMonth = new SimpleDateFormat("MMM").format(cal.getTime())+", "+cal.get(Calendar.YEAR);
					
					System.out.println("monitoringMonth--->>>"+monitoringMonth);

					BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.monitoringMonth",monitoringMonth));
					m_mongoMgr.update(parentUpdateCond, set, false, false, "thread");
					
					// Progress is set to "Documents Requested" on every mode 1 or 2 update of an
					// active engagement, after the step updates above have run.
					if("Yes".equals(newAuditStatus))
						updateAuditProgress(availData.getInt("bramezoUID"),m_mongoMgr,"Documents Requested",confData);
		
			}
		}
		catch(Exception ex)
		{
			// Any exception inside the try is printed and logged, then execute returns normally,
			// so steps after the failing one are skipped without the caller seeing an error.
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
		
	}
	
	
	/**
	 * engagementId is the parent's UID value from recentData, not the handler's threadId. Entries
	 * in confData's childThreads are changed in place and the whole list is written back under
	 * configData.childThreads. For example, bundleIds 6070, 6071 and 6080 end up untouched,
	 * isCompleted true and isCompleted false.
	 */
	private void updateAuditProgress(int engagementId, MongoDBManager m_mongoMgr, String auditProgress, BasicDBObject confData) {

		System.out.println("inside update audit progress");
		BasicDBList auditProgressObj = new BasicDBList();
		// monitoringProgress is stored as a one-element list, matching the insert path.
		auditProgressObj.add(auditProgress);
		BasicDBObject cond = new BasicDBObject("id", engagementId);
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		Iterator<Object> itr = childThreads.iterator();
		while (itr.hasNext()) {
			BasicDBObject curChildObj = (BasicDBObject) itr.next();

			// bundleId is kept as a string in childThreads and parsed for the numeric comparison.
			if (Integer.parseInt(curChildObj.getString("bundleId")) > 6071) {
				curChildObj.append("isCompleted", false);
			}
			if (Integer.parseInt(curChildObj.getString("bundleId")) == 6071) {
				curChildObj.append("isCompleted", true);
			}
		}
		
		BasicDBObject set= new BasicDBObject("$set",new BasicDBObject("recentData.monitoringProgress",auditProgressObj).append("configData.childThreads", childThreads));
		m_mongoMgr.update(cond, set, false, false, "thread");
	
	}


	/**
	 * Copies the first process and subProcess values, plus the review start month and year, into
	 * the child step whose displayName is "Supporting Doc Submission and Review". Any failure is
	 * printed and swallowed, so the caller continues.
	 */
	private void updateDataInSupportingDocstep(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr) 
	{

		try 
		{
			System.out.println("----updateDataInSupportingDocstep-----");
			BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
			BasicDBList process = (BasicDBList) availData.get("process");

			String monitoringStartDate = availData.getString("monitoringReviewStartDate");
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			Date strtDate = sdf.parse(monitoringStartDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(strtDate);
			// Calendar.MONTH is zero-based, so 1 is added: "03-15-…" stores monthValue 3.
			int month = cal.get(Calendar.MONTH)+1;
			int year = cal.get(Calendar.YEAR);

			System.out.println("month-->>>"+month);

			int supportingDocStepId = getStepId(data, "Supporting Doc Submission and Review");

			BasicDBObject cond = new BasicDBObject("id", supportingDocStepId);

			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.subProcess", subProcess.get(0))
					.append("recentData.process", process.get(0)).append("recentData.yearValue", year)
					.append("recentData.monthValue", month));

			m_mongoMgr.update(cond, update, false, true, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
    
	
	/**
	 * Searches newConfigData first, then configData, and otherwise uses an empty object. Names
	 * match without regard to case, the first match wins, and 0 is returned when nothing matches
	 * or an exception is caught.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) 
	{ 
		System.out.println("parentInfo--->>>"+parentInfo);	
		System.out.println("stepName--->>>"+StepName);	
	      int id = 0;
		try { 
	        BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("newConfigData") ? parentInfo.get("newConfigData"):parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBObject());
	        BasicDBList childThreads = (BasicDBList) ((parentConfigData.keySet().contains("childThreads")) ? parentConfigData.get("childThreads") : new BasicDBList());        
	        
	        for (int j = 0; j < childThreads.size(); j++) 
	        {
	            BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
	            if(childObj.getString("displayName").equalsIgnoreCase(StepName)) 
	            {
	            	// The id is stored as a string and parsed, so a non-numeric id lands in the
	            	// catch and yields 0.
	            	id = Integer.parseInt(childObj.getString("id"));
	                break; 
	            } 
	        } 
			return id;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * The document names are collected in grid order, so the list comparison below is
	 * order-sensitive: ["A","B"] against a stored ["B","A"] counts as a change.
	 */
	public void crossOverDocsRequested(ActionEvent event,BasicDBObject availData, BasicDBObject confData, BasicDBObject data,MongoDBManager m_mongoMgr)
	{
		
		System.out.println("----Inside crossOverDocsRequested on create audit-----");
		
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		for(int i=0;i<docsRequested.size();i++)
		{
			docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
		}
		
		
		BasicDBList childThreads  = (BasicDBList) confData.get("childThreads");
		
		 // The documents-requested step gets the names every time. The task thread further down is
		 // touched only when its stored list differs.
		 String docsReqThreadId = ((BasicDBObject) childThreads.get(0)).getString("id");
		 BasicDBObject cond =new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
		
		
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentInfo", docNames));
		
		m_mongoMgr.update(cond, update, false, true, "thread");
		
		
		
		//Update docs in Task step
		System.out.println("task parent id --- >>> "+availData);
		// The task is looked up by bundleId 6190, the parent's bramezoUID, and "EM Metrics Document
		// Requests" as its first taskType.
		BasicDBObject task = m_mongoMgr.findOne(new BasicDBObject("bundleId", 6190).append("recentData.parentThreadId",availData.getInt("bramezoUID"))
			.append("recentData.taskType.0", "EM Metrics Document Requests"), "thread");
		
		
		
		// When the names differ, the task is reactivated and set back to "Pending", the parent's
		// auditProgress is reset, and an additional-document alert is sent for the task.
		if(task.keySet().contains("id") && !((BasicDBObject)task.get("recentData")).get("requestedDocumentInfo").equals(docNames))
		{
			m_mongoMgr.update(new BasicDBObject("id", task.getInt("id")),new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo", docNames)
					.append("active", true).append("recentData.taskStatus", "Pending")), false, false, "thread");
			
			//change status
			BasicDBList auditProgressObj = new BasicDBList();
			auditProgressObj.add("Yet To Submit Documents Through Task");
			// This write targets the parent by its UID value and sets recentData.auditProgress, a
			// different key from the monitoringProgress used elsewhere.
			m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")),
					new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress", auditProgressObj)), false, false, "thread");
			
			additionalDocRequestNotification(event,task,"IM Documents Request");
		}
	}
	
	/**
	 * Wraps the task thread, task type and sender profile into a one-element list, sends it as the
	 * "src" string parameter to the alert engine, and prints any failure instead of throwing.
	 */
	private void additionalDocRequestNotification(ActionEvent event,BasicDBObject taskThread,String taskType) 
	 {
			try
			{
				System.out.println("IM Additional Document Request Notification -------------");
				   HttpSession session  = event.getSession(false);
			       // Needs an existing session holding "userProfileInfo" as JSON text. Without it,
			       // the exception is caught and no alert is sent.
			       JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			       BasicDBObject data = new BasicDBObject("taskThread",taskThread)
			    		   .append("taskType", taskType)
			    		   .append("senderProfile", senderProfile.toString());	    
			       data.put("appKey", "IM ADDITIONAL DOC REQUEST");
			       data.put("event","create");
			       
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
	
	private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData,int threadId) 
	{
		try 
		{
			 BasicDBList auditorInfo = (BasicDBList) (recentData.get("issueCorrectionAssignedToUsers") != null ? recentData.get("issueCorrectionAssignedToUsers") : new BasicDBList());	
			 BasicDBList childInfo = (BasicDBList) (confData.get("childThreads") != null ? confData.get("childThreads") : new BasicDBList());
			 
			 BasicDBList childIds = new BasicDBList();
			 if(childInfo.size()>0)
			 {
				 for(Object child : childInfo)
				 {
					 BasicDBObject childObj = (BasicDBObject)child;
					 childIds.add(Integer.parseInt(childObj.getString("id")));
				 } 
			 }
			 
			 BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in", childIds));
			 
			 BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.auditor",auditorInfo));
			 m_mongoMgr.update(cond, update, false, true, "thread");   
		}
		 catch (Exception e) {
			e.printStackTrace();
			
		}
		
		
	}


	/**
	 * Builds the same kind of alert payload as the other notifiers, carrying both the new
	 * recentData and the raw payload as threadInfo. A failure here is printed and does not stop
	 * execute.
	 */
	private void monitoringEngagementAssignmentNotification(ActionEvent eventObjRecvd,BasicDBObject availData,BasicDBObject threadInfo) 
	 {
			try
			{
				System.out.println("monitoringEngagementAssignmentNotification -------------");
				   HttpSession session  = eventObjRecvd.getSession(false);
			       JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			       BasicDBObject data = new BasicDBObject("recentData",availData)
			    		   .append("threadInfo", threadInfo)
			    		   .append("senderProfile", senderProfile.toString());	    
			       data.put("appKey", "MONITORING ENGAGEMENT ASSIGNMENT");
			       // The "create/update" event value lets the same alert key serve both the insert
			       // path and the inactive-to-active transition.
			       data.put("event","create/update");
			       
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
	  * Sent once per created engagement, before the database write, with the audit id already set
	  * in availData.
	  */
	 public void sendMonitoringCreatedNotification(ActionEvent eventObjRecvd,BasicDBObject availData,BasicDBObject threadInfo) 
	 {
		
			try
			{
				System.out.println("sendMonitoringCreatedNotification -------------");
				   HttpSession session  = eventObjRecvd.getSession(false);
			       JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			       BasicDBObject data = new BasicDBObject("recentData",availData)
			    		   .append("threadInfo", threadInfo)
			    		   .append("senderProfile", senderProfile.toString());	    
			       data.put("appKey", "MONITORING CREATE NOTIFICATION");
			       data.put("event","create");
			       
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
		
	 
	 
	 public void sendEmailNotification(BasicDBObject recentData)
	 {
		 
		 HttpURLConnection con = null;
		 try
		 {
			 String FS = File.separator;
			 String configFile =
					 CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
								+ "MongoConfig.properties");
			 Properties props = new Properties();
				props.load(new StringReader(configFile));
			 String USER_AGENT = "Mozilla/5.0";
			 
			 // Each property must be present, or "null" is placed into the URL and the request
			 // fails into the catch.
			 String url = props.getProperty("MailserviceProtocol") + "://" + props.getProperty("MailserviceHost")
						+ ":" + props.getProperty("MailservicePort") + "/" + props.getProperty("MailService") + "/";
			
			 URL obj = new URL(url);
		        con = (HttpURLConnection) obj.openConnection();

		        //add request header
		        con.setRequestMethod("POST");
		        con.setRequestProperty("User-Agent", USER_AGENT);
		        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		        BasicDBObject src = new BasicDBObject();
		        src.put("appKey", "YOUR_APP_KEY");
				src.put("event", "mailService");
				// Missing to, cc and bcc become empty lists, and a missing from, subject or
				// message becomes an empty string. subject and message are renamed to sub and
				// content.
				src.put("to", recentData.keySet().contains("to") ? recentData.get("to") : new BasicDBList());
				src.put("cc", recentData.keySet().contains("cc") ? recentData.get("cc") : new BasicDBList());
				src.put("bcc", recentData.keySet().contains("bcc") ? recentData.get("bcc") : new BasicDBList());
				src.put("from", recentData.keySet().contains("from") ? recentData.get("from") : "");
				src.put("sub", recentData.keySet().contains("subject") ? recentData.get("subject"): "");
				src.put("content", recentData.keySet().contains("message") ? recentData.get("message"): "");
				
		        String urlParameters = "details="+ URLEncoder.encode(src.toString(), "UTF-8");
		        // Send post request
		        con.setDoOutput(true);
		        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		        wr.writeBytes(urlParameters);
		        wr.flush();
		        wr.close();

		        // getResponseCode and getInputStream wait for the reply. An error status makes
		        // getInputStream throw, which leads to the disconnect below.
		        int responseCode = con.getResponseCode();
		        BufferedReader in = new BufferedReader(
		                new InputStreamReader(con.getInputStream()));
		        String inputLine;
		        StringBuffer response = new StringBuffer();

		        while ((inputLine = in.readLine()) != null) {
		            response.append(inputLine);
		        }
		        in.close();
		 }
		 catch(Exception e)
		 {
			 // The connection is disconnected only on failure.
			 if(con != null) con.disconnect();
			 e.printStackTrace();
		 }
		 
		 
	 }
	 
	
	 
	 /**
	  * Collects the ids of every child whose bundleId exceeds 6072 and sets active false on all of
	  * them in one $in update. For example, children with bundleIds 6071, 6072 and 6073 deactivate
	  * only the third, and an empty list matches no thread.
	  */
	 private void inactiveNextSteps(MongoDBManager m_mongoMgr, BasicDBList childThreads) 
		{

			System.out.println("-----------------Inside inactiveNextsteps---------");
			Iterator<Object> itr = childThreads.iterator();
			
			BasicDBList nxtStepIds = new  BasicDBList();
			while (itr.hasNext()) {
				BasicDBObject curChildObj = (BasicDBObject) itr.next();
				
				// Inactive next steps.
				if (Integer.parseInt(curChildObj.getString("bundleId")) > 6072) 
				{
					nxtStepIds.add(Integer.parseInt(curChildObj.getString("id")));
				}						
			}
			
			BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in",nxtStepIds));
			System.out.println("proceeding for deactivating ids -->>"+nxtStepIds);
			BasicDBObject set= new BasicDBObject("$set",new BasicDBObject("active",false));
			m_mongoMgr.update(cond, set, false, true, "thread");

		}


	/**
	 * Copies the first process and subProcess values into the child step named "Sample Cases".
	 * Unlike the supporting-doc update, it has no own catch, so a failure here skips the month and
	 * progress updates that follow in execute.
	 */
	private void updateDataInSampleCaseStep(ActionEvent event, BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr) 
	{
		
			BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
			BasicDBList process = (BasicDBList) availData.get("process");
			// The step id is resolved by display name from newConfigData or configData in the raw
			// payload.
			int sampleCaseStepId = getStepId(data,"Sample Cases");

			BasicDBObject cond = new BasicDBObject("id", sampleCaseStepId);

			BasicDBObject update = new BasicDBObject("$set",
					new BasicDBObject("recentData.subProcess", subProcess.get(0))
					.append("recentData.process", process.get(0)));

			m_mongoMgr.update(cond, update, false, true, "thread");

	}
}

/*
 * Handles create and reply events for a parent monitoring thread stored in the "thread" collection
 * and keeps its child step threads, a linked task and alert notifications in step with it. execute
 * picks a path by mode: on creation it builds an audit id from a sequence, seeds stakeholders,
 * progress and the monitoring month, and raises alerts. On replies it deactivates later steps,
 * opens the first child step when isActiveProcess turns from No to Yes, and pushes document names,
 * process and date values into child steps and the task. Notifications all travel as a one-element
 * list serialized into an ActionEvent "src" parameter for AlertManager. Exceptions inside the main
 * steps are printed or logged and not rethrown.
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
 * Stateless apart from finalSubmit, so one instance can serve many events as long as that field is
 * not relied on between calls.
 */
public class GRC_BaselineIMParentHandler implements IHandler {
	private static Logger LOGGER = LoggingManager
			.getLoggerByName("bramezo");
	
	/**
	 * Assigned only when recentData carries a finalSubmit key; otherwise it keeps false or
	 * whatever an earlier call on the same instance stored.
	 */
	boolean finalSubmit;

	/**
	 * The shape of data depends on mode: creation payloads hold recentData, configData, id,
	 * bundleId and ownerId at the top level, while reply payloads hold newRecentData and
	 * newConfigData plus the previous thread document under "data".
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		System.out.println("----------Executing GRC_BaselineIMParentHandler-------mode : "+mode+"----------");
		System.out.println("Available data in ProcessHandler file------------------------------"
						+ data);
		BasicDBObject availData =  new BasicDBObject();
		BasicDBObject oldDataObj = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		int threadId = 0;

		String FS = File.separator;
		// The properties file is stored encrypted, so it is decrypted to text first and then
		// parsed through a StringReader.
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+ FS + "WEB-INF" + FS + "classes" + FS+ "MongoConfig.properties");

		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject new_data = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		// boxId is read from the event before either path runs, so a missing key fails here,
		// outside the try block below.
		int boxId = event.getInt("boxId");

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// On creation the thread's own id comes from "id", and ownerId is read from the payload
		// itself.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (data.keySet().contains("configData") ? (BasicDBObject) data
					.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			// On reply the previous recentData sits inside the old document under "data", and
			// ownerId is taken from that old document rather than the new values.
			availData = (BasicDBObject) data.get("newRecentData");
			oldDataObj = (BasicDBObject) data.get("data");
			oldAvailData = (BasicDBObject) oldDataObj.get("recentData");
			BasicDBObject dataAvail = (data.keySet().contains("data") ? (BasicDBObject) data.get("data")
					: new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
		try {
			BasicDBList imProgress = new BasicDBList();
			// The flag is read for both modes before the mode-specific work starts.
			if(availData.keySet().contains("finalSubmit")){
				finalSubmit = availData.getBoolean("finalSubmit");
			}
			if (mode == IHandler.ON_THREAD_CREATED) { // INSERT
				System.out.println("insert mode ProcessHandler function------------------------------"+ data.toString());
				BasicDBObject cond = new BasicDBObject("id",threadId);
				BasicDBList capAdmin = new BasicDBList();
				// Only the first entry of the process list decides the id prefix.
				String auditProcess = ((BasicDBList)availData.get("process")).get(0).toString();
				// The prefix is "IM-FDR" for process "FDR" or "FDR Metrics" and "IM" otherwise;
				// for example, process "FDR" with a next sequence value of 15 yields the current
				// year followed by "-IM-FDR-15".
				String audit_Id = Calendar.getInstance().get(Calendar.YEAR)+"-"+
								  ((auditProcess.equals("FDR") || auditProcess.equals("FDR Metrics"))?"IM-FDR":"IM")+"-"+m_mongoMgr.getSequenceNextVal("im_id_seq");
				
				availData.put("audit_Id", audit_Id);
				// "No" maps to "Yet to Start" and "Yes" to "Documents Requested"; any other value
				// leaves the progress list empty.
				if(availData.get("isActiveProcess").equals("No")){
					imProgress.add("Yet to Start");
				} else if(availData.get("isActiveProcess").equals("Yes")){
					imProgress.add("Documents Requested");
				}
				// The start date must match MM-dd-yyyy; a month part of 03 gives "Mar, " followed
				// by the four-digit year, with the month name in the default locale.
				String reviewStartDate = availData.getString("monitoringReviewStartDate");
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
				Date strtDate = sdf.parse(reviewStartDate);
				Calendar cal = Calendar.getInstance();
				cal.setTime(strtDate);
				String monitoringMonth = new SimpleDateFormat("MMM").format(cal.getTime())+", "+cal.get(Calendar.YEAR);
				
				// Stakeholders start with the owner, then every assigned user is appended without
				// removing duplicates.
				BasicDBList allassignedUser = new BasicDBList();
				allassignedUser.add(ownerId);
				BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers")?(BasicDBList)availData.get("issueCorrectionAssignedToUsers"):new BasicDBList();
				System.out.println("audit_Id---->>>"+audit_Id);
				// The creation alert goes out before the database write, and the assignment alert
				// only when at least one user is assigned.
				sendMonitoringCreatedNotification(event, availData, data);
				
				if(issueCorrectionAssignedToUsers.size()>0){
					for(int i=0;i<issueCorrectionAssignedToUsers.size();i++){
							allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
					}
					monitoringEngagementAssignmentNotification(event, availData, data);
				}
				System.out.println("issueCorrectionAssignedToUsers---->>>"+issueCorrectionAssignedToUsers);
				System.out.println("allassignedUser---->>>"+allassignedUser);
				// Dotted $set paths change only these recentData fields and leave the rest of the
				// stored document intact.
				BasicDBObject set = new BasicDBObject("recentData.audit_Id", audit_Id)
										.append("recentData.stakeHolders", allassignedUser)
										.append("recentData.capAdmin", capAdmin)
								  		.append("recentData.monitoringProgress", imProgress)
								  		.append("recentData.monitoringMonth", monitoringMonth);
				// Reads the single progress entry added above; an active start marks the parent
				// completed at once.
				if(imProgress.get(0).toString().equals("Documents Requested")){
					set.append("recentData.isCompleted", true);
				}
				m_mongoMgr.update(cond, new BasicDBObject("$set",set),  false, false,"thread");
			} else if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				String oldAuditStatus = oldAvailData.getString("isActiveProcess");
				String newAuditStatus = availData.getString("isActiveProcess");
				BasicDBObject set;
				System.out.println("IMStatus  -- >>"+oldAuditStatus+"     "+newAuditStatus);
				BasicDBObject parentUpdateCond = new BasicDBObject("id",threadId);
				// The first child thread is treated as the document request step here and in
				// crossOverDocsRequested.
				BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
				// Later steps are deactivated on every reply, before and regardless of the status
				// check.
				inactiveNextSteps(m_mongoMgr, childThreads);
				// Only a No-to-Yes change activates the first child; Yes to Yes, Yes to No or
				// other values skip this block.
				if(oldAuditStatus.equals("No") && newAuditStatus.equals("Yes")){
					imProgress.add("Documents Requested");
					String docsReqThreadId = ((BasicDBObject) childThreads.get(0)).getString("id");
					BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
					set = new BasicDBObject("$set",new BasicDBObject("active",true));
					m_mongoMgr.update(cond,set,false,true,"thread");
					monitoringEngagementAssignmentNotification(event, availData, data);
					cond = new BasicDBObject("id", threadId);
					set = new BasicDBObject("recentData.monitoringProgress", imProgress).append("recentData.isCompleted", true);
					boolean flag = false;
					BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers")?(BasicDBList)availData.get("issueCorrectionAssignedToUsers"):new BasicDBList();
					// Assigned users missing from the current stakeholders are appended, and flag
					// keeps an unchanged list from being rewritten.
					BasicDBList stakeHolders = (BasicDBList)availData.get("stakeHolders");
					for(int i=0;i<issueCorrectionAssignedToUsers.size();i++){
						if(!stakeHolders.contains(issueCorrectionAssignedToUsers.get(i))){
							stakeHolders.add(issueCorrectionAssignedToUsers.get(i));
							flag = true;
						}
					}
					if(flag){
						set = set.append("recentData.stakeHolders", stakeHolders);
					}
					m_mongoMgr.update(cond, new BasicDBObject("$set",set), false, false, "thread");
				} 
				// Document names and Supporting Doc fields are pushed on every reply, whatever the
				// status.
				crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);
				updateDataInSupportingDocstep(event, availData, confData, data, m_mongoMgr);
				String reviewStartDate = availData.getString("monitoringReviewStartDate");
				System.out.println("reviewStartDate --->>>"+reviewStartDate);
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
				Date strtDate = sdf.parse(reviewStartDate);
				Calendar cal = Calendar.getInstance();
				cal.setTime(strtDate);
				String monitoringMonth = new SimpleDateFormat("MMM").format(cal.getTime())+", "+cal.get(Calendar.YEAR);
				System.out.println("monitoringMonth--->>>"+monitoringMonth);
				
				// The month is recomputed on each reply so a changed start date reaches the stored
				// monitoringMonth.
				set = new BasicDBObject("$set",new BasicDBObject("recentData.monitoringMonth",monitoringMonth));
				m_mongoMgr.update(parentUpdateCond, set, false, false, "thread");
				
				// The id here is bramezoUID, not threadId. monitoringProgress is overwritten with
				// "Documents Requested" on every update while the status is Yes.
				if("Yes".equals(newAuditStatus))
					updateAuditProgress(availData.getInt("bramezoUID"), m_mongoMgr, "Documents Requested", confData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}

	}

	/**
	 * Writes a one-entry progress list to the thread whose id is engagementId and rewrites
	 * configData.childThreads with fresh completion flags. The flags are set on the caller's
	 * confData list itself: bundleId 8071 becomes completed, higher bundleIds not completed, lower
	 * ones keep their flag. For children with bundleIds 8071, 8072 and 8073 the result is true,
	 * false, false. bundleId is stored as a string and parsed here.
	 */
	private void updateAuditProgress(int engagementId, MongoDBManager m_mongoMgr, String auditProgress, BasicDBObject confData) {
		System.out.println("inside update audit progress");
		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);
		BasicDBObject cond = new BasicDBObject("id", engagementId);
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		
		Iterator<Object> itr = childThreads.iterator();
		while(itr.hasNext()){
			BasicDBObject curChildObj = (BasicDBObject)itr.next();
			if(Integer.parseInt(curChildObj.getString("bundleId")) > 8071){
				curChildObj.append("isCompleted", false);
			}
			if(Integer.parseInt(curChildObj.getString("bundleId")) == 8071){
				curChildObj.append("isCompleted", true);
			}
		}
		
		BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.monitoringProgress",auditProgressObj).append("configData.childThreads", childThreads));
		m_mongoMgr.update(cond, set, false, false, "thread");
	}

	
	/**
	 * Copies the first subProcess and process entries plus the start date's month and year into
	 * the child step whose display name is "Supporting Doc Submission and Review". Calendar.MONTH
	 * is zero-based, so one is added: a start date beginning "03-" stores monthValue 3. If no step
	 * matches, getStepId returns 0 and the update targets id 0. Errors are printed and ignored.
	 */
	private void updateDataInSupportingDocstep(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		try {
			System.out.println("----updateDataInSupportingDocstep-----");
			BasicDBList subProcess = (BasicDBList) availData.get("subProcess");
			BasicDBList process = (BasicDBList) availData.get("process");
			String monitoringStartDate = availData.getString("monitoringReviewStartDate");
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			Date strtDate = sdf.parse(monitoringStartDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(strtDate);
			int month = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR);
			System.out.println("month-->>>"+month);
			// confData is wrapped under "configData" because getStepId expects the parent's
			// document shape.
			int supportingDocStepId = getStepId(new BasicDBObject("configData", confData), "Supporting Doc Submission and Review");
			BasicDBObject cond = new BasicDBObject("id",supportingDocStepId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.subProcess", subProcess.get(0))
																					.append("recentData.process", process.get(0))
																					.append("recentData.yearValue", year)
																					.append("recentData.monthValue", month));
			m_mongoMgr.update(cond, update,false,true,"thread");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches displayName case-insensitively and returns the first matching child's id parsed as
	 * an int. A missing configData or childThreads counts as an empty list, and both no match and
	 * any exception yield 0.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		System.out.println("parentInfo--->>>"+parentInfo);
		System.out.println("stepName--->>>"+StepName);
		int id = 0;
		try {
			BasicDBObject parentConfigData = (parentInfo.keySet().contains("configData") ? (BasicDBObject) parentInfo
					.get("configData") : new BasicDBObject());
			BasicDBList childThreads = (parentConfigData.keySet().contains("childThreads") ? (BasicDBList) parentConfigData
					.get("childThreads") : new BasicDBList());
			
			for(int j=0; j<childThreads.size(); j++){
				BasicDBObject childObj = (BasicDBObject)childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(StepName)){
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Collects the documentName of each docsRequestedGrid row, keeping row order, and stores the
	 * list on the first child step. It then looks up the task whose bundleId is 6190, whose
	 * parentThreadId equals bramezoUID, and whose first taskType element is "IM Document
	 * Requests". Only when that task's stored list differs from the new one is the task
	 * reactivated with status Pending, the parent's auditProgress reset and an alert sent. List
	 * equality is order-sensitive, so reordered rows also count as a change.
	 */
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
		System.out.println("----Inside crossOverDocsRequested on create audit-----");
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList docNames = new BasicDBList();
		for (int i = 0; i < docsRequested.size(); i++) {
			docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
		}
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		String docsReqThreadId = ((BasicDBObject) childThreads.get(0)).getString("id");
		BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo",
				docNames));
		m_mongoMgr.update(cond, update, false,true, "thread");		
		System.out.println("task parent id --- >>> "+availData);
		// "recentData.taskType.0" uses Mongo dot notation to match the first array element only.
		BasicDBObject task = m_mongoMgr.findOne(new BasicDBObject("bundleId", 6190).append("recentData.parentThreadId",availData.getInt("bramezoUID"))
																					.append("recentData.taskType.0","IM Document Requests"), "thread");
		// The task is handled only when the lookup returned a document with an id.
		if(task.keySet().contains("id")){
			if( !((BasicDBObject)task.get("recentData")).get("requestedDocumentInfo").equals(docNames)){
				m_mongoMgr.update(new BasicDBObject("id",task.getInt("id")),
						new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo", docNames).append("active", true).append("recentData.taskStatus", "Pending")), false, false, "thread");
				BasicDBList auditProgressObj = new BasicDBList();
				auditProgressObj.add("Yet To Submit Documents Through Task");
				m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")), new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress",auditProgressObj)), false, false, "thread");
				additionalDocRequestNotification(event, task, "IM Documents Request");
			}
		}
	}
	
	/**
	 * Sends the task document and type to the alert engine under its own appKey, with the sender
	 * profile taken from the session's userProfileInfo attribute. Failures, including a missing
	 * session or attribute, are printed and swallowed.
	 */
	private void additionalDocRequestNotification(ActionEvent event,
			BasicDBObject taskThread, String taskType) {
		try{
			System.out.println("IM Additional Document Request Notification -------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			// The sender profile is parsed as JSON and re-serialized to a string before being
			// placed in the payload.
			BasicDBObject data = new BasicDBObject("taskThread",taskThread).append("taskType", taskType).append("senderProfile", senderProfile.toString());
			data.put("appKey","IM METRICS ADDITIONAL DOC REQUEST");
			data.put("event","create");
			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src",src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sets recentData.auditor to the assigned-user list on every child thread in one
	 * multi-document update, selecting them with $in over the parsed child ids. Missing lists are
	 * treated as empty, so no children give an empty $in.
	 */
	private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData, int threadId) {
		try {
			BasicDBList auditorInfo = (recentData.get("issueCorrectionAssignedToUsers") != null ? (BasicDBList) recentData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
			BasicDBList childInfo = (confData.get("childThreads") != null ? (BasicDBList) confData.get("childThreads") : new BasicDBList());
			BasicDBList childIds = new BasicDBList();
			if(childInfo.size()>0){
				for (Object child: childInfo) {
					BasicDBObject childObj = (BasicDBObject)child;
					childIds.add(Integer.parseInt(childObj.getString("id")));
				}
			}
			BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in", childIds));
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.auditor",	auditorInfo));
			m_mongoMgr.update(cond, update,false,true,"thread");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the same payload shape as the creation alert, with the new recentData and the raw
	 * event data as threadInfo, but with the assignment appKey and event "create/update".
	 */
	private void monitoringEngagementAssignmentNotification(ActionEvent eventObjRecvd, BasicDBObject availData, BasicDBObject threadInfo){
		try {
			System.out.println("monitoringEngagementAssignmentNotification -------------");
			HttpSession session = eventObjRecvd.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey","IM METRICS ENGAGEMENT ASSIGNMENT");
			data.put("event","create/update");
			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src",src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Alert for a newly created monitoring thread, carrying the recentData as it stands before the
	 * audit id and other fields are written to the database, although audit_Id has already been
	 * put into it.
	 */
	public void sendMonitoringCreatedNotification(ActionEvent eventObjRecvd, BasicDBObject availData, BasicDBObject threadInfo){
		try {
			System.out.println("sendMonitoringCreatedNotification -------------");
			HttpSession session = eventObjRecvd.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey","IM METRICS CREATE NOTIFICATION");
			data.put("event","create");
			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src",src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void sendEmailNotification(BasicDBObject recentData){
		HttpURLConnection con = null;
		try {
			String FS = File.separator;
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			String USER_AGENT = "Mozilla/5.0";
			String url = props.getProperty("MailserviceProtocol")+"://"+props.getProperty("MailserviceHost")+":"+props.getProperty("MailservicePort")+"/"+props.getProperty("MailService")+"/";
			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();

			// optional default is GET
			con.setRequestMethod("POST");

			//add request header
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			BasicDBObject src = new BasicDBObject();
			src.put("appKey","MAIL_SERVICE_APP_KEY");
			src.put("event","mailService");
			src.put("to",(recentData.keySet().contains("to")?recentData.get("to"):new BasicDBList()));
			src.put("cc",(recentData.keySet().contains("cc")?recentData.get("cc"):new BasicDBList()));
			src.put("bcc",(recentData.keySet().contains("bcc")?recentData.get("bcc"):new BasicDBList()));
			src.put("from",(recentData.keySet().contains("from")?recentData.get("from"):""));
			src.put("sub",(recentData.keySet().contains("subject")?recentData.get("subject"):""));
			src.put("content",(recentData.keySet().contains("message")?recentData.get("message"):""));
			String urlParameters = "details="+URLEncoder.encode(src.toString(), "UTF-8");

			// Send post request
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			// Reading the response code and body completes the exchange; the body is collected but
			// not returned.
			int responseCode = con.getResponseCode();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		}catch(Exception e){
			// The connection is disconnected only on the failure path.
			if(con != null) con.disconnect();
			e.printStackTrace();
		}
	}
	/**
	 * Deactivates, in one multi-document update, every child thread whose bundleId is greater than
	 * 8072. For children with bundleIds 8071, 8072 and 8073 only the 8073 thread is set inactive.
	 * The document request step stays untouched, so activation on a No-to-Yes reply still applies
	 * to it.
	 */
	private void inactiveNextSteps(MongoDBManager m_mongoMgr,BasicDBList childThreads) {
		System.out.println("-----------------Inside inactiveNextsteps---------");
		Iterator<Object> itr = childThreads.iterator();
		BasicDBList nxtStepIds = new BasicDBList();
		while(itr.hasNext()){
			BasicDBObject curChildObj = (BasicDBObject)itr.next();
			if(Integer.parseInt(curChildObj.getString("bundleId")) > 8072){
				nxtStepIds.add(Integer.parseInt(curChildObj.getString("id")));
			}
		}
		BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in", nxtStepIds));
		System.out.println("proceeding for deactivating ids -->>"+nxtStepIds);
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active",false));
		m_mongoMgr.update(cond, set, false, true, "thread");
	}
}

/*
 * Handles thread events for audit tasks stored in the MongoDB "thread" collection, following two
 * paths chosen by mode. When a task thread is created, execute gives it a year-based task id and,
 * for the two document-request task types, adds the assignee to the parent audit's stakeholders,
 * sets the parent's progress and sends an assignment alert. On a first or later reply marked as a
 * final submit, it sets the task to review, copies the submitted grid onto a child thread of the
 * parent audit, updates progress and sends a submission alert. Errors after the mode-specific
 * fields are read are printed and logged, not rethrown.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Calendar;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Entry point is execute; every private helper works on thread documents by their numeric "id", or
 * posts a payload to AlertManager.
 */
public class BaselineIATaskHandler 
implements IHandler
{
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	MongoDBManager m_manager = MongoDBManager.getInstance();
	/**
	 * Reset from the event at the start of every execute call, so no value carries over from a
	 * previous call.
	 */
	boolean finalSubmit;
	
	public BaselineIATaskHandler() {

	}
	
	@Override	
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("\n\n\n\n----------------inside BaselineIATaskHandler-----------------");
		System.out.println("\n\n\n data received------------->"+data);
		BasicDBObject availData = new BasicDBObject();
		MongoDBManager m_mongoMgr;
		m_mongoMgr = MongoDBManager.getInstance();
		BasicDBObject cond;
		BasicDBObject update;
		finalSubmit = event.getBoolean("finalSubmit");
		
		System.out.println("finalSubmit --->>> "+finalSubmit);
		
		int threadId;
		
		// mode 3: insert
		if(mode==IHandler.ON_THREAD_CREATED)
		{
			// Creation events carry the task's fields under "recentData" and the thread id under
			// "id", while reply events use "newRecentData" and "threadId".
			availData = (BasicDBObject) data.get("recentData");
			threadId = data.getInt("id");
			String ownerId = data.getString("ownerId");
			
		}
		else
		{
			availData  = (BasicDBObject) data.get("newRecentData");
			// A missing "data" key gives an empty object, so the owner lookup gets no value
			// instead of failing.
			BasicDBObject dataAvail  = (BasicDBObject) (data.keySet().contains("data")?data.get("data"):new BasicDBObject());
			threadId = data.getInt("threadId");
			String ownerId = dataAvail.getString("ownerId");
		}

		System.out.println("Available data in ProcessHandler file------------------------------1"+data.toString());
		
		
		// Only when the event did not set the flag does recentData get a say; Boolean.valueOf
		// gives true only for the text "true" in any case, and false for anything else.
		if(!finalSubmit && availData.keySet().contains("finalSubmit"))
		{
			finalSubmit = Boolean.valueOf(availData.getString("finalSubmit"));	
		}
		
		System.out.println("consider A8 finalSubmit --->>>"+finalSubmit);
		
		try
		{
			//Setting Parent info
			BasicDBObject parentInfo = getParentInfo(m_mongoMgr,availData);
			
			// Unlike getParentInfo, this read has no default of 0, so the rest of the handler
			// needs parentThreadId in recentData.
			int auditParentThreadId = availData.getInt("parentThreadId");
			System.out.println("auditParentThreadId : "+auditParentThreadId);		
			
			BasicDBObject auditParentThreadQuery = new BasicDBObject("id",auditParentThreadId);
			System.out.println("auditParentThreadQuery -->"+auditParentThreadQuery);
			BasicDBObject auditParentThreadData = MongoDBManager.getInstance().findOne(auditParentThreadQuery, "thread");
			System.out.println("auditParentThreadData -->"+auditParentThreadData);
			// The parent audit's configData holds its childThreads list, which the reply path
			// below reads by position.
			BasicDBObject auditParentConfigData = (BasicDBObject) auditParentThreadData.get("configData");
			System.out.println("auditParentConfigData -->"+auditParentConfigData);

			if(mode==IHandler.ON_THREAD_CREATED){
				System.out.println("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
				System.out.println("insert mode ProcessHandler function------------------------------1"+data.toString());
				System.out.println("availData::"+availData);
				// Joins the current year, the word TASK and the next value of task_id_seq with
				// hyphens; with sequence value 57 the id ends in "-TASK-57".
				String task_Id = Calendar.getInstance().get(Calendar.YEAR) + "-" + "TASK" + "-"
                        + m_mongoMgr.getSequenceNextVal("task_id_seq");
				// Put into availData as well as saved on the thread, so the assignment alert built
				// below carries the new id.
				availData.put("task_Id", task_Id);
				cond= new BasicDBObject("id", threadId);;
				update = new BasicDBObject("$set", new BasicDBObject("recentData.task_Id", task_Id));
				m_mongoMgr.update(cond, update, false, false, "thread");
				
				BasicDBList taskTypeObj = (BasicDBList) availData.get("taskType");
				// Only the first entry of the taskType list decides the branch.
				String taskType = (String) taskTypeObj.get(0);
				if(taskType.equals("Audit Document Requests"))
				{
					BasicDBList fo = (BasicDBList)availData.get("taskAssignee_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					// Only the first assignee's userID is added as a stakeholder, even if the
					// dataset lists more.
					BasicDBObject ob = (BasicDBObject) fo.get(0);
					assignedUser.add(ob.getString("userID"));
					BasicDBObject auditParentRecentData = (BasicDBObject)auditParentThreadData.get("recentData");
					// The parent's recentData is passed only for the duplicate check; the $push
					// goes to the parent thread by id.
					appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);	
					updateAuditProgress(auditParentThreadId, m_mongoMgr,"Yet To Submit Documents Through Task");					
					auditTaskAssignmentNotificationToFO(event,availData,data,taskType);
				}//ADS
				else if(taskType.equals("Audit Supporting Document Requests"))
				{
					BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) availData.get("taskAssignee_DataSet");
					BasicDBList assignedUser = new BasicDBList();
					BasicDBObject ob = (BasicDBObject) issueCorrectionAssignedToUsers.get(0);
					assignedUser.add(ob.getString("userID"));
					BasicDBObject auditParentRecentData = (BasicDBObject) auditParentThreadData.get("recentData");
					appendInStakeHolder(assignedUser, auditParentRecentData, m_mongoMgr, auditParentThreadId);
					updateAuditProgress(auditParentThreadId, m_mongoMgr,"Yet To Submit Supp Documents Through Task");
					auditTaskAssignmentNotificationToFO(event,availData,data,taskType);
				}//ASDS
				else if(taskType.equals("Additional Audit Supporting Document Requests"))
				{
					// This task type only logs: no stakeholder, progress or alert change is made
					// on creation.
					System.out.println("tasktype --- >>> Additional Audit Supporting Document Requests");
				}//AADSDS
				// Returning here keeps creation events out of the reply branch below.
				return;
			}
			// modes 1 and 2: update
			if(mode==IHandler.ON_FIRST_REPLY || mode==IHandler.ON_NEXT_REPLY){
						
				System.out.println("\n\n\n\n Contents of availData : "+availData);
				BasicDBList taskType = (BasicDBList)availData.get("taskType");
				System.out.println("\n\n\n\n=======taskType : "+taskType);							
				
				// Replies without a final submit make no change at all.
				if(finalSubmit){
					updateTaskStatus(threadId,m_mongoMgr,"Review Pending");
					if(taskType.get(0).equals("Audit Document Requests")){
						// copy the requested document grid to the first child thread of the audit
						BasicDBList childThreads = (BasicDBList)auditParentConfigData.get("childThreads");						
						// The document-submission review thread is taken as position 0 of the
						// parent's childThreads; its id is stored as text and parsed, so a
						// non-numeric id throws into the catch.
						BasicDBObject docSubmissionReview = (BasicDBObject)childThreads.get(0);						
						int docSubmissionReviewID = Integer.parseInt(docSubmissionReview.getString("id"));	
						
						BasicDBList requestedDocumentGrid = new BasicDBList();
						requestedDocumentGrid = (BasicDBList)availData.get("requestedDocumentGrid");
												
						cond = new BasicDBObject("id",docSubmissionReviewID);
						update = new BasicDBObject("$set",	new BasicDBObject("recentData.requestedDocumentGrid",requestedDocumentGrid));
						System.out.println("condition:::"+cond);
						System.out.println("update::"+update);
						m_mongoMgr.update(cond, update, false, true, "thread");						
					
						// Progress and alert follow the grid copy, so the alert is sent after the
						// review thread holds the submitted documents.
						updateAuditProgress(auditParentThreadId, m_mongoMgr,"Documents Under Review");	
						docSubmissionNotification(event,availData,data,parentInfo,"Documents Under Review");
					}//ADS
					else if(taskType.get(0).equals("Audit Supporting Document Requests"))
					{
						BasicDBList childThreads = (BasicDBList)auditParentConfigData.get("childThreads");
						// Supporting-document review uses position 2 of childThreads, so the
						// parent needs at least three child threads.
						BasicDBObject supportingDocSubmissionReview = (BasicDBObject) childThreads.get(2);
						int supportingDocSubmissionReviewID = Integer.parseInt(supportingDocSubmissionReview.getString("id"));	
						BasicDBList sampleDocumentGrid = (BasicDBList)availData.get("sampleDocumentGrid");
						cond = new BasicDBObject("id",supportingDocSubmissionReviewID);
						update = new BasicDBObject("$set",	new BasicDBObject("recentData.sampleDocumentGrid",sampleDocumentGrid));
						m_mongoMgr.update(cond, update, false, true, "thread");						
						updateAuditProgress(auditParentThreadId, m_mongoMgr,"Supporting Documents Under Review");
						docSubmissionNotification(event,availData,data,parentInfo,"Supporting Documents Under Review");
					}//ASDS
				}//true
			}//update
		}//try
		catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}//catch
	}
	
/**
 * Sets recentData.taskStatus on the task's own thread, replacing any previous status.
 */
private void updateTaskStatus(int threadId,MongoDBManager m_mongoMgr, String status) {
		
		System.out.println("update task status : "+threadId+"progress : "+status);
		BasicDBObject cond = new BasicDBObject("id",threadId);							
		BasicDBObject update = new BasicDBObject("$set",	new BasicDBObject("recentData.taskStatus",status));
		m_mongoMgr.update(cond, update, false, true, "thread");		
	}

	/**
	 * Progress is stored as a one-element list and replaces the whole previous list, e.g.
	 * ["Documents Under Review"].
	 */
	private void updateAuditProgress(int auditParentThreadId, MongoDBManager m_mongoMgr, String auditProgress) {
		
		System.out.println("auditParentThreadId : "+auditParentThreadId+"progress : "+auditProgress);			
		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);
		BasicDBObject cond = new BasicDBObject("id",auditParentThreadId);							
		BasicDBObject update = new BasicDBObject("$set",	new BasicDBObject("recentData.auditProgress",auditProgressObj));
		m_mongoMgr.update(cond, update, false, true, "thread");		
	}

	/**
	 * Adds the first user in ownerList to the thread's stakeholders unless the given snapshot
	 * already lists that user, so repeated assignment of the same user pushes nothing.
	 */
	private void appendInStakeHolder(BasicDBList ownerList,
			BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		boolean flag = true;
		System.out.println("\n-----------------inside Append StackHolders function-----------\n");
		String owner = (String)ownerList.get(0);
		System.out.println("availData::"+availData);
		// The snapshot must contain a stakeHolders list; the match compares the user id string
		// with each entry by equals.
		BasicDBList stackHolders = (BasicDBList) availData.get("stakeHolders");
		for(int i=0;i<stackHolders.size();i++)
		{
			if(owner.equals(stackHolders.get(i)))
			{
				flag = false;
				break;
			}
		}
		if(flag)
		{
			BasicDBObject cond = new BasicDBObject("id", threadId);					
			BasicDBObject update = new BasicDBObject("$push",	new BasicDBObject("recentData.stakeHolders", owner));
			m_mongoMgr.update(cond, update, false, true, "thread");								
		
		}
	}

	/**
	 * Builds an alert payload of recentData, the triggering thread document and the sender
	 * profile, tagged with the assignment appKey, and hands it to the alert engine as a
	 * one-element list serialised into the "src" parameter of a fresh ActionEvent.
	 */
	private void auditTaskAssignmentNotificationToFO(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo, String taskType)
	{
		try{
			
			System.out.println("auditScopeAssignmentNotification -------------");
			HttpSession session;
			// getSession(false) does not create a session, so the profile read below needs an
			// existing session with "userProfileInfo" set; otherwise the exception is only printed
			// and no alert goes out.
			session = event2.getSession(false);
			
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			BasicDBObject data = new BasicDBObject("recentData", availData)
			.append("threadInfo", threadInfo)
			.append("senderProfile", senderProfile.toString());
			
			data.put("appKey", "AUDIT TASK ASSIGNMENT");
			data.put("event", "create/update");
			data.put("taskType", taskType);
			// Call Alert Engine module
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
			
		}//try
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same hand-off as the assignment alert, but it also carries parentInfo and auditStatus and
	 * marks the event as "update".
	 */
	private void docSubmissionNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo, BasicDBObject parentInfo, String auditStatus) {
		try{
			
			System.out.println("docSubmissionNotification -------------");
			HttpSession session;
			session = event2.getSession(false);
			
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			BasicDBObject data = new BasicDBObject("recentData", recentData)
			.append("threadInfo", threadInfo)
			.append("senderProfile", senderProfile.toString())			
			.append("parentInfo", parentInfo)
			.append("auditStatus", auditStatus);
			
			// Both callers pass one of these two statuses, so the submission appKey is set on
			// every alert sent from execute.
			if(auditStatus.equals("Documents Under Review")||auditStatus.equals("Supporting Documents Under Review")){
				data.put("appKey", "DOCUMENT SUBMISSION NOTIFICATION");
			}			
			
			data.put("auditStatus", auditStatus);
			data.put("event", "update");
			
			// Call Alert Engine module
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
			
		}//try
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Looks up the parent thread by recentData's parentThreadId, querying id 0 when the key is
	 * absent, and returns whatever findOne gives back.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData)
	{
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = recentData.keySet().contains("parentThreadId")?recentData.getInt("parentThreadId"):0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		
		return parentInfo;
	}

}//class

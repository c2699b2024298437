/*
 * Handles events on an external audit engagement parent thread, kept as a document in the Mongo
 * "thread" collection, and keeps its child steps and linked tasks in step with it. execute splits
 * on the event mode. On creation it stamps an audit id, stakeholders, admin and progress onto the
 * thread and sends alerts. On a reply it deactivates later child steps, activates the first child
 * when the status moves from No to Yes, and copies the engagement's requested documents into the
 * Doc Submission step and into matching document-request tasks. The instance field threadId is set
 * in execute and read later by crossOverDocsRequestedInTasks, so those helpers rely on execute
 * having run first on the same instance.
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
 * Event handler whose per-call values (threadId, finalSubmit) live in instance fields, so one
 * instance carries state from one execute call into the next.
 */
public class BaselineEAParentHandler  implements IHandler
{
	
	private static Logger LOGGER	= LoggingManager.getLoggerByName("bramezo");
	
	/**
	 * Set only when the incoming recentData carries finalSubmit; otherwise it keeps whatever an
	 * earlier call on this instance left.
	 */
	boolean finalSubmit;
	
	/**
	 * Shared Mongo access used by every helper; the helpers that take a MongoDBManager parameter
	 * are passed this same object from execute.
	 */
	MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
	/**
	 * Id of the parent thread being handled; overwritten by each execute call and later used by
	 * crossOverDocsRequestedInTasks to target the parent record.
	 */
	int threadId=0;
	
	/**
	 * Entry point called with the event payload and a mode; the first block picks where values
	 * live for that mode, and the try block then runs either the create path or the reply path.
	 */
	public void execute(BasicDBObject data,ActionEvent event,int mode) throws Exception
	{
		System.out.println("----------Executing BaselineEAParentHandler-------mode : "+mode);
		
		
		System.out.println("Available data in ProcessHandler file------------------------------"+data);
		BasicDBObject availData = new BasicDBObject();
		BasicDBObject oldDataObj = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		String FS 		= File.separator;
		
		/*Get DB Configuration from Properties file*/
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject confData = new BasicDBObject();
		String ownerId ="";
		int bundleId=0,boxId=0;
		// boxId is read from the request event rather than from the payload, so it is the same in
		// every mode.
		boxId=event.getInt("boxId");
		
		// On creation the payload is the new thread itself: values are in recentData, configData
		// is optional and defaults to empty, and the thread id is under "id".
		if (mode==IHandler.ON_THREAD_CREATED)
		{
				availData = (BasicDBObject) data.get("recentData");
				confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
				threadId=data.getInt("id");
				bundleId=data.getInt("bundleId");
				ownerId = data.getString("ownerId");
				
		
		}
		else
		{
				// On a reply the new values arrive in newRecentData and newConfigData, while the
				// stored document before the change sits under "data"; its recentData is what old
				// and new values are compared against below.
				availData = (BasicDBObject) data.get("newRecentData");
				oldDataObj = (BasicDBObject) data.get("data");
				oldAvailData = (BasicDBObject) oldDataObj.get("recentData");
				BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
				confData = (BasicDBObject) data.get("newConfigData");
				System.out.println("confData--->>>"+confData);
				threadId=data.getInt("threadId");
				// ownerId comes from the stored document on replies, because the incoming
				// newRecentData is not read for it.
				ownerId = dataAvail.getString("ownerId");
			
		}
		// Any exception below is printed and logged but not rethrown, so the caller sees success
		// and any database writes made before the failure stay applied.
		try
		{
			BasicDBList auditProgress = new BasicDBList();
			
			if (availData.keySet().contains("finalSubmit"))
			{
				finalSubmit = availData.getBoolean("finalSubmit");
					
			}
			/*Insert mode*/
			if (mode==IHandler.ON_THREAD_CREATED)
			{
					System.out.println("insert mode ProcessHandler function------------------------------"+data.toString());
					BasicDBObject cond = new BasicDBObject("id",threadId);
					BasicDBList capAdmin = new BasicDBList();
					capAdmin.add(ownerId);
					String entityName = ((BasicDBList)availData.get("process")).get(0).toString();
					// Builds the id as current year, "-EA-", then the next value of the ea_id_seq
					// sequence; a sequence value of 57 gives "<year>-EA-57". It is also put into
					// availData so the notification below carries it.
					String audit_Id = Calendar.getInstance().get(Calendar.YEAR) +"-EA-"+ m_mongoMgr.getSequenceNextVal("ea_id_seq");
					availData.put("audit_Id", audit_Id);
					// Only the exact strings "No" and "Yes" set a progress value; with any other
					// value auditProgress stays empty and the get(0) further down throws, which
					// ends this path in the catch block before the thread update.
					if(availData.get("isActiveProcess").equals("No"))
					{
						auditProgress.add("Yet to Start");
					}
					else if(availData.get("isActiveProcess").equals("Yes"))
					{
						auditProgress.add("Documents Requested");
					}
					
					
					//send notification to external audit engagement parties
					BasicDBList allassignedUser = new BasicDBList();
					// The stakeholder list starts with the owner, then each assigned user is
					// appended in order; no check for repeats is made on this path.
					allassignedUser.add(ownerId);
					BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList)availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();

					System.out.println("audit_Id---->>>"+audit_Id);
					// The creation alert is sent every time, while the assignment alert below is
					// sent only when at least one user is assigned.
					sendAuditCreatedNotification(event,availData,data);
					if(issueCorrectionAssignedToUsers.size() > 0){
						for(int i=0;i<issueCorrectionAssignedToUsers.size();i++){
							allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
						}	
						auditEngagementAssignmentNotification(event,availData,data);
					}
					System.out.println("issueCorrectionAssignedToUsers---->>>"+issueCorrectionAssignedToUsers);
					System.out.println("auditProgress.get(0).toString()---->>>"+auditProgress.get(0).toString());
					// Dotted paths in $set change only these fields of recentData and leave the
					// rest of the stored document as it was.
					BasicDBObject set = new BasicDBObject("recentData.audit_Id",audit_Id).append("recentData.stakeHolders", allassignedUser).append("recentData.capAdmin", capAdmin).append("recentData.auditProgress", auditProgress);
					// isCompleted is marked only when the engagement starts active, i.e. progress
					// is "Documents Requested".
					if (auditProgress.get(0).toString().equals("Documents Requested"))
					{
							set.append("recentData.isCompleted",true);	
					}
					m_mongoMgr.update(cond,new BasicDBObject("$set",set),false,false,"thread");
			}
			else if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY)
			{
				// Old and new isActiveProcess values are compared to detect the No-to-Yes
				// transition below.
				String oldAuditStatus = oldAvailData.getString("isActiveProcess");
				String newAuditStatus = availData.getString("isActiveProcess");
				System.out.println("AuditStatus  -- >>"+oldAuditStatus+"     "+newAuditStatus);
				BasicDBList childThreads = ((BasicDBList)confData.get("childThreads"));
				// Later child steps are deactivated on every reply before anything is reactivated,
				// so only the first child can be turned back on by the transition branch.
				inactiveNextSteps(m_mongoMgr,childThreads);
				
				// Runs only on the transition from "No" to "Yes"; a reply that keeps "Yes" skips
				// this block.
				if(oldAuditStatus.equals("No") && newAuditStatus.equals("Yes"))
				{
					auditProgress.add("Documents Requested");
					// The first entry in childThreads is the step that gets activated; its id is
					// stored as a string and parsed to the integer form that ids are matched on.
					String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
					BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active",true));
					m_mongoMgr.update(cond, set, false, true, "thread");
					
					auditEngagementAssignmentNotification(event,availData,data);
					
					cond = new BasicDBObject("id",threadId);
					set = new BasicDBObject("recentData.auditProgress", auditProgress).append("recentData.isCompleted",true);
					
					// Adds assigned users missing from stakeHolders; e.g. stakeHolders [A] and
					// assigned [A, B] give [A, B] with flag true, while assigned [A] alone leaves
					// flag false and stakeHolders is not rewritten. The list inside availData is
					// changed in place.
					boolean flag = false;
					BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList)availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
					BasicDBList stakeHolders = (BasicDBList)availData.get("stakeHolders");
					for(int i=0;i<issueCorrectionAssignedToUsers.size();i++){
						if(!stakeHolders.contains(issueCorrectionAssignedToUsers.get(i))){
							stakeHolders.add(issueCorrectionAssignedToUsers.get(i));
							flag = true;
						}
					}
					
					if(flag){
						set.append("recentData.stakeHolders", stakeHolders);
					}
					
					m_mongoMgr.update(cond,new BasicDBObject("$set",set),false,false,"thread");
					
				}
				// This runs after the branch above and on every update while the status is Yes, so
				// progress is reset to "Documents Requested" on the bramezoUID record even without a status change.
				if("Yes".equals(newAuditStatus)){
					// Must run before the task sync below, because crossOverDocsRequestedInTasks
					// can write a different progress value to the same record and the later write
					// is the one that stays.
					updateAuditProgress(availData.getInt("bramezoUID"),m_mongoMgr,"Documents Requested",confData);
				}
				// The Doc Submission step is synced from the unsuffixed docsRequestedGrid, while
				// tasks are synced from per-subprocess grids.
				crossOverDocsRequestedInDocSubmissionStep(event,availData,confData,data,m_mongoMgr);
				crossOverDocsRequestedInTasks(event,availData,confData,data,m_mongoMgr);
				// Child steps receive the new subProcess only when its string value differs from
				// the stored one.
				if(!oldAvailData.getString("subProcess").equals(availData.getString("subProcess"))){
					updateComponentsInDocSubmissionStep(data,availData);
				}
				
			}
		}
		catch (Exception ex)
		{
				ex.printStackTrace();
				LOGGER.error(ex.toString());
		}
			
	}
	/**
	 * Collects the ids of children whose bundleId is greater than 8032 and deactivates them all in
	 * one $in update; e.g. children with bundleIds 8031, 8032 and 8033 deactivate only the 8033
	 * child. With none matching, $in gets an empty list and matches nothing.
	 */
	private void inactiveNextSteps(MongoDBManager m_mongoMgr,
			BasicDBList childThreads)
	{
		System.out.println("-----------------Inside inactiveNextsteps---------");
		Iterator<Object> itr = childThreads.iterator();
		BasicDBList nxtStepIds = new BasicDBList();
		while(itr.hasNext())
		{
			BasicDBObject curChildObj = (BasicDBObject)itr.next();
			if(Integer.parseInt(curChildObj.getString("bundleId")) > 8032)
			{
				nxtStepIds.add(Integer.parseInt(curChildObj.getString("id")));
			}
		}

		BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in",nxtStepIds));
		System.out.println("proceeding for deactivating ids -->>"+nxtStepIds);
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active",false));
		m_mongoMgr.update(cond, set, false, true, "thread");
		
	}
	/**
	 * Marks the child with bundleId 8031 completed and every child above 8031 not completed,
	 * leaving lower ones untouched, then writes the single-element progress list and the whole
	 * childThreads array to the thread whose id is engagementId. The child objects in confData are
	 * changed in place, so later readers of confData see these flags.
	 */
	private void updateAuditProgress(int engagementId,
			MongoDBManager m_mongoMgr, String auditProgress, BasicDBObject confData)
	{
		System.out.println("inside update audit progress");
		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);
		BasicDBObject cond = new BasicDBObject("id",engagementId);
		BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
		Iterator<Object> itr = childThreads.iterator();
		while(itr.hasNext())
		{
			BasicDBObject curChildObj = (BasicDBObject)itr.next();
			if(Integer.parseInt(curChildObj.getString("bundleId")) > 8031)
			{
				curChildObj.append("isCompleted", false);
			}
			if(Integer.parseInt(curChildObj.getString("bundleId")) == 8031)
			{
				curChildObj.append("isCompleted", true);
			}
		}
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.auditProgress", auditProgressObj).append("configData.childThreads",childThreads));
		m_mongoMgr.update(cond, set, false, false, "thread");
	}
	/**
	 * Finds tasks with bundleId 6190 whose parentThreadId is this engagement's bramezoUID and
	 * whose first taskType is "EA Document Requests", then for each one prunes and merges its two
	 * document grids against the engagement's grid for the task's subprocess.
	 */
	private void crossOverDocsRequestedInTasks(ActionEvent event,
			BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager mongoMgr) {
		System.out.println("----Inside crossOver DocsRequested on update audit engagement to tasks-----");
		BasicDBList tasks =m_mongoMgr.find(new BasicDBObject("bundleId",6190).append("recentData.parentThreadId",availData.getInt("bramezoUID")).append("recentData.taskType.0","EA Document Requests"),"thread",event.getSession());
		if(tasks.size() > 0){
			for(Object task : tasks){
				boolean taskToBeActive = false;
				BasicDBObject updateObj = new BasicDBObject();
				BasicDBObject taskThread =(BasicDBObject)task;
				// The grid key uses the first word of the task's first subProcess; "Payroll
				// Processing" becomes "Payroll" and reads availData's "docsRequestedGridPayroll".
				String tskSubProcess = ((BasicDBList)((BasicDBObject)taskThread.get("recentData")).get("subProcess")).get(0).toString();
				tskSubProcess =  tskSubProcess.split(" ")[0].trim();
				BasicDBList docsRequestedEng = (BasicDBList)availData.get("docsRequestedGrid"+tskSubProcess);
				BasicDBList docsRequestedTask =(BasicDBList)((BasicDBObject)taskThread.get("recentData")).get("docsRequestedGrid");
				// requestedDocumentGrid may be absent or stored as null; both cases start from an
				// empty list so the merge can append to it.
				BasicDBList requestedDoumentGridTask = ((BasicDBObject)taskThread.get("recentData")).keySet().contains("requestedDocumentGrid") ? (BasicDBList)((BasicDBObject)taskThread.get("recentData")).get("requestedDocumentGrid") : new BasicDBList();
				if(requestedDoumentGridTask == null ){
				    requestedDoumentGridTask = new BasicDBList();
				}
				// A task row is kept only if its name appears somewhere in the engagement grid's
				// string form; this is a substring test, so a name contained in another listed
				// name also survives.
				Iterator<Object> itrdocReqGrid = docsRequestedTask.iterator();
				while(itrdocReqGrid.hasNext())
				{
					BasicDBObject curDoc =(BasicDBObject) itrdocReqGrid.next();
					// Rows carry their name either as documentName or as the first element of
					// requestedDocumentName; documentName is preferred when present.
					String curDocName = curDoc.getString("documentName") != null ? curDoc.getString("documentName") : ((BasicDBList)curDoc.get("requestedDocumentName")).get(0).toString();
					if(!(docsRequestedEng.toString().contains(curDocName))){
						itrdocReqGrid.remove();
					}
				}/* When the audit engagement does not have the document that already requested in the Task, remove it from Task's document grid*/
				
				Iterator<Object> itrReqDocGrid = requestedDoumentGridTask.iterator();
				while(itrReqDocGrid.hasNext())
				{
					BasicDBObject curDoc =(BasicDBObject) itrReqDocGrid.next();
					if(!(docsRequestedEng.toString().contains(((BasicDBList)curDoc.get("requestedDocumentName")).get(0).toString()))){
						itrReqDocGrid.remove();
					}
				}/* When the audit engagement does not have the document requested in the Task's Doc Request step, remove it from Task's requestedDocumentGrid*/
				
				
				//update the requestedDocumentInfo in a given task
				BasicDBList reqDocInfo = new BasicDBList();
				// For each engagement document, the name goes into reqDocInfo, and the rows with
				// the same uniqueId in each task grid get the engagement's name, description and
				// dates; if no row matches, a new row is appended.
				for(int i=0;i<docsRequestedEng.size();i++){
					reqDocInfo.add(((BasicDBObject)docsRequestedEng.get(i)).getString("documentName"));
					boolean isFound = false;
					boolean isFoundInDocGrid = false;
					for(int docCnt=0;docCnt<docsRequestedTask.size();docCnt++){
						if(((BasicDBObject)docsRequestedEng.get(i)).getString("uniqueId").equals(((BasicDBObject)docsRequestedTask.get(docCnt)).getString("uniqueId"))){
							isFound = true;
							BasicDBList reqDocNameCombo = new BasicDBList();
							reqDocNameCombo.add(((BasicDBObject)docsRequestedEng.get(i)).getString("documentName"));
							((BasicDBObject)docsRequestedTask.get(docCnt)).append("requestedDocumentName", reqDocNameCombo);
							((BasicDBObject)docsRequestedTask.get(docCnt)).append("documentDescription",((BasicDBObject)docsRequestedEng.get(i)).getString("documentDescription"));
							((BasicDBObject)docsRequestedTask.get(docCnt)).append("auditdocRequstedDate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditdocRequstedDate"));
							((BasicDBObject)docsRequestedTask.get(docCnt)).append("auditdocRequstedDateISODate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditdocRequstedDateISODate"));
							((BasicDBObject)docsRequestedTask.get(docCnt)).append("auditDocDueDate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditDocDueDate"));
							((BasicDBObject)docsRequestedTask.get(docCnt)).append("auditDocDueDateISODate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditDocDueDateISODate"));
						}
						
					}
					// A document new to docsRequestedGrid is what makes the task active again;
					// additions to requestedDocumentGrid alone do not.
					if(!isFound){
						taskToBeActive = true;
						System.out.println("task -- >>"+taskThread.getInt("id")+"needs to be active");
						BasicDBObject docObj =new BasicDBObject();
						BasicDBList reqDocNameCombo = new BasicDBList();
						reqDocNameCombo.add(((BasicDBObject)docsRequestedEng.get(i)).getString("documentName"));
						docObj.append("uniqueId", ((BasicDBObject)docsRequestedEng.get(i)).getString("uniqueId"))
							  .append("requestedDocumentName",reqDocNameCombo)
							  .append("subProcess", ((BasicDBObject)docsRequestedEng.get(i)).getString("subProcess"))
							  .append("documentDescription",((BasicDBObject)docsRequestedEng.get(i)).getString("documentDescription"))
							  .append("auditdocRequstedDate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditdocRequstedDate"))
							  .append("auditdocRequstedDateISODate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditdocRequstedDateISODate"))
							  .append("auditDocDueDate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditDocDueDate"))
							  .append("auditDocDueDateISODate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditDocDueDateISODate"));
						docsRequestedTask.add(docObj);
					}
					
					/*Update Doc Request step in Task*/
					for(int docCnt=0;docCnt<requestedDoumentGridTask.size();docCnt++){
						if(((BasicDBObject)docsRequestedEng.get(i)).getString("uniqueId").equals(((BasicDBObject)requestedDoumentGridTask.get(docCnt)).getString("uniqueId"))){
							isFoundInDocGrid = true;
							BasicDBList reqDocNameCombo = new BasicDBList();
							reqDocNameCombo.add(((BasicDBObject)docsRequestedEng.get(i)).getString("documentName"));
							((BasicDBObject)requestedDoumentGridTask.get(docCnt)).append("requestedDocumentName", reqDocNameCombo);
							((BasicDBObject)requestedDoumentGridTask.get(docCnt)).append("documentDescription",((BasicDBObject)docsRequestedEng.get(i)).getString("documentDescription"));
							((BasicDBObject)requestedDoumentGridTask.get(docCnt)).append("auditdocRequstedDate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditdocRequstedDate"));
							((BasicDBObject)requestedDoumentGridTask.get(docCnt)).append("auditdocRequstedDateISODate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditdocRequstedDateISODate"));
							((BasicDBObject)requestedDoumentGridTask.get(docCnt)).append("auditDocDueDate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditDocDueDate"));
							((BasicDBObject)requestedDoumentGridTask.get(docCnt)).append("auditDocDueDateISODate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditDocDueDateISODate"));
						}
						
					}
					if(!isFoundInDocGrid){
						BasicDBObject docObj =new BasicDBObject();
						BasicDBList reqDocNameCombo = new BasicDBList();
						reqDocNameCombo.add(((BasicDBObject)docsRequestedEng.get(i)).getString("documentName"));
						docObj.append("uniqueId", ((BasicDBObject)docsRequestedEng.get(i)).getString("uniqueId"))
							  .append("requestedDocumentName",reqDocNameCombo)
							  .append("subProcess", ((BasicDBObject)docsRequestedEng.get(i)).getString("subProcess"))
							  .append("documentDescription",((BasicDBObject)docsRequestedEng.get(i)).getString("documentDescription"))
							  .append("auditdocRequstedDate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditdocRequstedDate"))
							  .append("auditdocRequstedDateISODate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditdocRequstedDateISODate"))
							  .append("auditDocDueDate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditDocDueDate"))
							  .append("auditDocDueDateISODate",((BasicDBObject)docsRequestedEng.get(i)).getString("auditDocDueDateISODate"));
						requestedDoumentGridTask.add(docObj);
					}
						
				}
				// The three task fields are replaced whole with the lists rebuilt above, so
				// removals and additions both reach the stored task.
				updateObj = new BasicDBObject("recentData.requestedDocumentInfo",reqDocInfo)
				            .append("recentData.docsRequestedGrid", docsRequestedTask)
				            .append("recentData.requestedDocumentGrid", requestedDoumentGridTask);
				
				// When a task gained new documents, the parent progress is set, the task is
				// activated with status "Pending", an alert is sent and child completion flags are
				// reset; this runs once for each such task, so several activated tasks repeat
				// these writes.
				if(taskToBeActive){
					System.out.println("taskToBeActive --->>>"+taskThread.getInt("id"));
					BasicDBList status = new BasicDBList();
					status.add("Documents Requested");
					// This targets the parent by threadId, while updateAuditProgress targets it by
					// bramezoUID.
					m_mongoMgr.update(new BasicDBObject("id",threadId), new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress",status)), false, false, "thread");
					updateObj.append("active", true).append("recentData.taskStatus", "Pending");
					additionalDocRequestNotification(event,taskThread,"Audit Documents Request");
					// This later write sets progress on the bramezoUID record to "Yet To Submit
					// Documents Through Task", replacing the "Documents Requested" written earlier
					// in execute.
					updateAuditProgress(availData.getInt("bramezoUID"),m_mongoMgr,"Yet To Submit Documents Through Task",confData);
				}
				m_mongoMgr.update(new BasicDBObject("id",taskThread.getInt("id")), new BasicDBObject("$set",updateObj), false, false, "thread");
				taskToBeActive = false;
				updateObj = new BasicDBObject();
			}
			
		}
	}
	/**
	 * Sends an "ADDITIONAL DOC REQUEST" alert for one task: the payload holds the task document,
	 * the task type and the sender profile from the current session, and is wrapped in a
	 * one-element list whose string form is passed as "src" to the alert engine. Any failure,
	 * including a missing session or profile, is printed and swallowed.
	 */
	private void additionalDocRequestNotification(ActionEvent event, BasicDBObject taskThread,String taskType) 
	{
		try{
			System.out.println("sendAuditCreatedNotification -------------");
			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("taskThread",taskThread).append("taskType",taskType).append("senderProfile", senderProfile.toString());
			data.put("appKey", "ADDITIONAL DOC REQUEST");
			data.put("event","create");
			ActionEvent sendEventObj = new ActionEvent(); 
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);

		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	/**
	 * Copies the engagement's subProcess to the two child steps found by display name, in one $in
	 * update; a name not found contributes id 0 to the match list.
	 */
	private void updateComponentsInDocSubmissionStep(
			BasicDBObject auditParentThreadData, BasicDBObject availData) {
		System.out.println("---------Inside updateComponentsInDocSubmissionStep---------------");
		System.out.println("auditParentThreadData-->>"+auditParentThreadData);
		System.out.println("availData--->>>"+availData);
		int docSubmissionStepId = getStepId(auditParentThreadData,"Doc Submission and Review");
		int sampleDocsStepId = getStepId(auditParentThreadData,"Sample Cases");
		BasicDBList childsToUpdate = new BasicDBList();
		childsToUpdate.add(docSubmissionStepId);
		childsToUpdate.add(sampleDocsStepId);
		BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in",childsToUpdate));
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.subProcess",availData.get("subProcess")));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}
	/**
	 * Looks up a child step id by display name, ignoring case, and returns the first match.
	 * configData is preferred; on replies the top-level object has newConfigData instead, so that
	 * supplies the children. Returns 0 when nothing matches or an exception occurs.
	 */
	private int getStepId(BasicDBObject parentInfo,String StepName){
		int id = 0;
		try{
			BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData"): (parentInfo.keySet().contains("newConfigData") ? parentInfo.get("newConfigData") : new BasicDBObject()));
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
			for(int j=0;j<childThreads.size();j++){
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(StepName))
				{
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
		}
		
	}
		catch(Exception e){
			e.printStackTrace();
		}
		return id;
}
	/**
	 * Syncs the engagement's docsRequestedGrid into the Doc Submission and Review step: rows no
	 * longer requested are removed, matching rows are refreshed by uniqueId, new ones appended,
	 * and the step's name list and grid are written back whole.
	 */
	public void crossOverDocsRequestedInDocSubmissionStep(ActionEvent event,
			BasicDBObject availData, BasicDBObject confData,
			BasicDBObject data, MongoDBManager m_mongoMgr) {
		/*Update documents requested in doc Submission step*/
		System.out.println("----Inside crossOver DocsRequested on update audit engagement to doc submission step-----");
		BasicDBList docsRequestedEngagement = (BasicDBList)availData.get("docsRequestedGrid");
		int docSubmissionStepId = getStepId(data,"Doc Submission and Review");
		BasicDBObject docSubmissionThread = m_mongoMgr.findOne(new BasicDBObject("id",docSubmissionStepId),"thread");
		/*update engagement document in a child step*/
		BasicDBList existingRequestedDocumentGrid = (BasicDBList) ((BasicDBObject)docSubmissionThread.get("recentData")).get("requestedDocumentGrid");
		if(existingRequestedDocumentGrid == null ){
		    existingRequestedDocumentGrid = new BasicDBList();
		}
		System.out.println("requestedDocumentGrid from doc submission --- >>>"+existingRequestedDocumentGrid);
		BasicDBList docNames = new BasicDBList();
		Iterator<Object> itr = existingRequestedDocumentGrid.iterator();
		while(itr.hasNext())
		{
			BasicDBObject curDoc =(BasicDBObject) itr.next();
			// Removal uses the same substring test against the engagement grid's string form as
			// the task sync does.
			if(!(docsRequestedEngagement.toString().contains(((BasicDBList)curDoc.get("requestedDocumentName")).get(0).toString()))){
				itr.remove();
			}
		}//Removing the deleted components in the child tab (audit engagement sub tab of doc submission and review)
		// docNames is rebuilt from the engagement grid in order, so it always matches the
		// engagement's list rather than the step's old rows.
		for(int i=0 ; i<docsRequestedEngagement.size();i++)
		{
			docNames.add(((BasicDBObject)docsRequestedEngagement.get(i)).getString("documentName"));
			boolean isFound = false;
			for(int docCnt=0;docCnt<existingRequestedDocumentGrid.size();docCnt++){
				if(((BasicDBObject)docsRequestedEngagement.get(i)).getString("uniqueId").equals(((BasicDBObject)existingRequestedDocumentGrid.get(docCnt)).getString("uniqueId"))){
					BasicDBList reqDocNameCombo = new BasicDBList();
					reqDocNameCombo.add(((BasicDBObject)docsRequestedEngagement.get(i)).getString("documentName"));
					((BasicDBObject)existingRequestedDocumentGrid.get(docCnt)).append("requestedDocumentName",reqDocNameCombo);
					((BasicDBObject)existingRequestedDocumentGrid.get(docCnt)).append("documentDescription",((BasicDBObject)docsRequestedEngagement.get(i)).getString("documentDescription"));
					((BasicDBObject)existingRequestedDocumentGrid.get(docCnt)).append("auditdocRequstedDate",((BasicDBObject)docsRequestedEngagement.get(i)).getString("auditdocRequstedDate"));
					((BasicDBObject)existingRequestedDocumentGrid.get(docCnt)).append("auditdocRequstedDateISODate",((BasicDBObject)docsRequestedEngagement.get(i)).getString("auditdocRequstedDateISODate"));
					((BasicDBObject)existingRequestedDocumentGrid.get(docCnt)).append("auditDocDueDate",((BasicDBObject)docsRequestedEngagement.get(i)).getString("auditDocDueDate"));
					((BasicDBObject)existingRequestedDocumentGrid.get(docCnt)).append("auditDocDueDateISODate",((BasicDBObject)docsRequestedEngagement.get(i)).getString("auditDocDueDateISODate"));
					isFound = true;
				}
			}
			if(!isFound){
				BasicDBObject docObj =new BasicDBObject();
				BasicDBList reqDocNameCombo = new BasicDBList();
				reqDocNameCombo.add(((BasicDBObject)docsRequestedEngagement.get(i)).getString("documentName"));
				docObj.append("uniqueId", ((BasicDBObject)docsRequestedEngagement.get(i)).getString("uniqueId"))
							  .append("requestedDocumentName",reqDocNameCombo)
							  .append("subProcess", ((BasicDBObject)docsRequestedEngagement.get(i)).getString("subProcess"))
							  .append("documentDescription",((BasicDBObject)docsRequestedEngagement.get(i)).getString("documentDescription"))
							  .append("auditdocRequstedDate",((BasicDBObject)docsRequestedEngagement.get(i)).getString("auditdocRequstedDate"))
							  .append("auditdocRequstedDateISODate",((BasicDBObject)docsRequestedEngagement.get(i)).getString("auditdocRequstedDateISODate"))
							  .append("auditDocDueDate",((BasicDBObject)docsRequestedEngagement.get(i)).getString("auditDocDueDate"))
							  .append("auditDocDueDateISODate",((BasicDBObject)docsRequestedEngagement.get(i)).getString("auditDocDueDateISODate"));
						existingRequestedDocumentGrid.add(docObj);
			}
		}
	
		BasicDBObject cond = new BasicDBObject("id",docSubmissionStepId);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo",docNames)
													.append("recentData.requestedDocumentGrid",existingRequestedDocumentGrid));
		m_mongoMgr.update(cond, update, false, true, "thread");
		
		

	}
	/**
	 * Sets recentData.auditor on every child listed in confData to the engagement's
	 * issueCorrectionAssignedToUsers; a missing list writes an empty one, and an empty child list
	 * gives a $in with no ids.
	 */
	private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData,BasicDBObject confData,int threadId) 
	{
		try{
			BasicDBList auditorInfo = (BasicDBList) (recentData.get("issueCorrectionAssignedToUsers") != null ? recentData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
			BasicDBList childInfo = (BasicDBList) (confData.get("childThreads") != null ? confData.get("childThreads") : new BasicDBList());
			BasicDBList childIds = new BasicDBList();
			if(childInfo.size() > 0){
				for(Object child :childInfo)
				{
					BasicDBObject childObj = (BasicDBObject) child;
					childIds.add(Integer.parseInt(childObj.getString("id")));
				}
			}
			BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in",childIds));
			BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.auditor",auditorInfo));
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Sends an "EXT AUDIT ENGAGEMENT NOTIFICATION" alert with event "create/update", carrying the
	 * engagement values, the whole event payload and the sender profile; it uses the existing
	 * session only, and any failure is printed and swallowed.
	 */
	private void auditEngagementAssignmentNotification(ActionEvent eventObjRecvd,BasicDBObject availData, BasicDBObject threadInfo)
	{ 
		
		try{
			System.out.println("auditScopeAssignmentNotification -------------");
			HttpSession	session = eventObjRecvd.getSession(false);
			JSONObject	senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject	data = new BasicDBObject("recentData",availData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "EXT AUDIT ENGAGEMENT NOTIFICATION");
			data.put("event","create/update");
			ActionEvent sendEventObj = new ActionEvent(); 
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);

		}
		catch(Exception e){
			e.printStackTrace();
		}
	
	
	}
	/**
	 * Same alert flow as the assignment alert but with appKey "EXT AUDIT CREATE NOTIFICATION" and
	 * event "create"; called once when a thread is created, before any assignment alert.
	 */
	public void sendAuditCreatedNotification(ActionEvent eventObjRecvd,BasicDBObject availData, BasicDBObject threadInfo)
	{ 
		try{
			System.out.println("sendAuditCreatedNotification -------------");
			HttpSession	session = eventObjRecvd.getSession(false);
			JSONObject	senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject	data = new BasicDBObject("recentData",availData).append("threadInfo",threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey", "EXT AUDIT CREATE NOTIFICATION");
			data.put("event","create");
			ActionEvent sendEventObj = new ActionEvent(); 
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);

		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	@SuppressWarnings("resource")
	public void sendEmailNotification(BasicDBObject recentData)
	{
		try
		{
			String FS 		= File.separator;
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));

		    
		    	String USER_AGENT = "Mozilla/5.0";
		    	String url = props.getProperty("MailserviceProtocol")+"://"+props.getProperty("MailserviceHost") +":"+props.getProperty("MailservicePort")+"/"+props.getProperty("MailService")+"/" ;
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("User-Agent", USER_AGENT);
				con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			
				BasicDBObject src = new BasicDBObject();
				src.put("appKey","YOUR_APP_KEY");
				src.put("event", "mailService");
				// Missing recipient lists default to empty lists and missing text fields to empty
				// strings; "subject" is sent as "sub" and "message" as "content".
				src.put("to",recentData.keySet().contains("to")?recentData.get("to") : new BasicDBList());
				src.put("cc", recentData.keySet().contains("cc")?recentData.get("cc") : new BasicDBList());
				src.put("bcc",recentData.keySet().contains("bcc")?recentData.get("bcc") :  new BasicDBList());
				src.put("from", recentData.keySet().contains("from")?recentData.get("from") : "");
				src.put("sub", recentData.keySet().contains("subject")?recentData.get("subject") : "");
				src.put("content", recentData.keySet().contains("message")? recentData.get("message") : "");
				// The JSON payload is URL-encoded as UTF-8 and sent as a single form field named
				// "details".
				String urlParameters ="details="+ URLEncoder.encode(src.toString(), "UTF-8");
		
				con.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
		
				// Reading the response code completes the request; for an error status
				// HttpURLConnection throws from getInputStream, which lands in the catch below.
				int responseCode = con.getResponseCode();
				BufferedReader in = new BufferedReader(
				        new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
		 
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				
		}//end of try
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}

	

	
}

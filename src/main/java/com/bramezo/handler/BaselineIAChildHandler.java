/*
 * Reacts to saves of one child step in an audit workflow whose parent thread lists its steps under
 * configData.childThreads, and every read and write goes to the thread collection through
 * MongoDBManager. execute takes a mode. On thread creation it copies scope fields from the parent
 * onto the new step. On a first or later reply it switches off later steps, records the step in
 * progress on the parent and branches on bundleId. Those branches sync review grids into task
 * threads, set the parent's auditProgress, switch on the next step found by display name through
 * getStepId, and raise alerts through AlertManager. execute sets finalSubmit, bundleId and
 * parentInfo before any helper runs, and the helpers read these fields instead of taking
 * parameters.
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

import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaselineIAChildHandler implements IHandler {
	
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	/**
	 * Every find and update in this class addresses the thread collection; helpers that also take
	 * a manager parameter may still use this field, as countDeficienciesFound does.
	 */
	MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
	/**
	 * Starts from the event's flag and may be replaced by the saved form's own flag.
	 * updateAuditProgress uses it to pick the bundle to mark complete, and several activate
	 * helpers do nothing when it is false. activateAuditValidationStep sets it back to false when
	 * CAPs or issues remain open.
	 */
	boolean finalSubmit;
	/**
	 * Parent thread loaded in execute from the form's parentId. updateAuditProgress edits the
	 * isCompleted flags of its childThreads entries in place and writes the whole list back, so
	 * successive progress updates in one execute call build on the same in-memory list.
	 */
	BasicDBObject parentInfo = new BasicDBObject();
	/**
	 * Bundle of the step being saved. inactiveNextSteps switches off children with a larger
	 * bundleId, and updateAuditProgress uses it, or one less, as the bundle to mark complete.
	 */
	int bundleId = 0;
	/*
	 * Execute Override Function for Post Action Execution.
	 * */
	 @Override
	 public void execute( BasicDBObject data, ActionEvent event, int mode ) throws Exception {
		
 		 // availData is the form as now saved; oldAvailData is the version stored before this
 		 // reply and stays empty when a thread is created.
 		 BasicDBObject availData = new BasicDBObject();
 		 BasicDBObject oldAvailData = new BasicDBObject();
		 int threadId=0;
		 String FS = File.separator;
		 // The event flag is only the starting value: a finalSubmit key inside the saved form
		 // replaces it a few steps below.
		 finalSubmit = event.getBoolean("finalSubmit");
		 System.out.println("finalSubmit --->>> "+finalSubmit);
		 // Reads MongoConfig.properties under WEB-INF/classes of the application path through
		 // CryptoHandler and loads the text as properties; an exception here leaves execute before
		 // any database write.
		 String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
         Properties props = new Properties();
         props.load(new StringReader(configFile));
         
		 BasicDBObject confData = new BasicDBObject();
		 String ownerId = "";
		 // On creation the form is under recentData and the thread id under id, and configData
		 // defaults to an empty object when the key is absent.
		 if(mode ==IHandler.ON_THREAD_CREATED) {
				availData = (BasicDBObject)data.get("recentData");
				confData = (BasicDBObject) (data.keySet().contains("configData")?data.get("configData"):new BasicDBObject());
				threadId = data.getInt("id");
				bundleId = data.getInt("bundleId");
				ownerId = data.getString("ownerId");
		 }else {	
				// On replies the new form is under newRecentData, the stored thread under data and
				// the thread id under threadId. The stored thread's recentData becomes
				// oldAvailData, and its configData and ownerId are used, with configData
				// defaulting to empty when missing.
				availData = (BasicDBObject)data.get("newRecentData");
				BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ?data.get("data"):new BasicDBObject());
				oldAvailData = (BasicDBObject)dataAvail.get("recentData");
				confData = (BasicDBObject) (dataAvail.keySet().contains("configData")?dataAvail.get("configData"):new BasicDBObject());
				threadId = data.getInt("threadId");
				bundleId = data.getInt("bundleId");
				ownerId = dataAvail.getString("ownerId");
		 }
		 // Key presence, not the event, decides here: a form holding finalSubmit false turns a
		 // final-submit event into a plain save.
		 if(availData.keySet().contains("finalSubmit")){
			 finalSubmit = availData.getBoolean("finalSubmit");
			 System.out.println("finsalSubmit A8--- >>>"+finalSubmit);
		 }
		 // Loaded before any branch because updateAuditProgress, getStepId and the alert helpers
		 // all read it; a form without parentId looks up id 0.
		 parentInfo = getParentInfo(m_mongoMgr, availData);
		 if(mode ==IHandler.ON_THREAD_CREATED) {
			int parentId= availData.keySet().contains("parentId")?availData.getInt("parentId"):0;
			// Only the creation path copies the audit scope; no bundle branch runs for a new
			// thread.
			updateAuditScope(m_mongoMgr, parentId, availData, threadId);
		 }else if(mode==IHandler.ON_FIRST_REPLY || mode ==IHandler.ON_NEXT_REPLY){
			int parentId= availData.keySet().contains("parentId")?availData.getInt("parentId"):0;
			// Runs before the bundle branches, so a save first switches off every later step and
			// the branch then switches on only the next one on final submit. Example: if the
			// parent lists children for bundles 8005 to 8011, saving 8007 deactivates those for
			// 8008 to 8011, and a final submit of 8007 then reactivates Field Work.
			inactiveNextSteps(m_mongoMgr,availData,parentId);
			String auditProgress = "";
			BoxChildProcess childProcess = new BoxChildProcess(event, availData, confData, threadId, mode, ownerId, bundleId, parentInfo, data);
			System.out.println("child update-->>>"+availData);
			System.out.println("bundleId-->>>"+bundleId);
			// Marks on the parent which bundle was saved last, before any branch runs.
			m_mongoMgr.update(new BasicDBObject("id",parentId),new BasicDBObject("$set",new BasicDBObject("recentData.stepInProgress",bundleId)),false,true,"thread");
			// Bundle 8005 works on filesReviewGrid and on the tasks typed Audit Document Requests.
			if(bundleId == 8005){
								
				HttpSession session = event.getSession(false);
				JSONArray roleNames = (JSONArray)session.getAttribute("roleNames");
				// Substring test on the JSON text of the session's roleNames, so ["Auditor","Super
				// Admin"] matches; only then are the submitted and sub-process statuses recomputed
				// from requestedDocumentGrid.
				boolean superAdmin = roleNames.toString().contains("Super Admin");
				String taskType = "Audit Document Requests";
				if(superAdmin){
					changeStatusForSuperAdmin(m_mongoMgr,availData,threadId);
				}
				
				// Each review cell may hold a list, whose first entry is taken, or a plain string,
				// which is trimmed; rows without a review key leave their slot null.
				if (availData.containsField("filesReviewGrid")) {
					BasicDBList reviewList = (BasicDBList) availData.get("filesReviewGrid");
					System.out.println("filesReviewGrid -- >>"+reviewList);
					int len = reviewList.size();
					String [] reviews = new String[len];
					for(int i=0;i<reviewList.size();i++){
						BasicDBObject reviewObj = (BasicDBObject)reviewList.get(i);
						if(reviewObj.keySet().contains("review")){
						if(reviewObj.get("review").toString().contains("[")){
							reviews[i] = (String)((BasicDBList)reviewObj.get("review")).get(0);
						}else{
							reviews[i] = ((String)reviewObj.get("review")).trim();
						}
						}
					}
					// Copies the whole grid into every task of this type under the parent and
					// reopens them. On a final submit completeDocRequestedTask runs afterwards and
					// closes them again, so the grid is kept but the task ends Completed.
					updateAssociatedTask(parentId, reviewList, taskType);
				}
				
				// Parent's recentData, whose wantToInvolveFO must equal exactly Yes for the alerts
				// below to go out.
				BasicDBObject recParentData = (BasicDBObject)parentInfo.get("recentData");
				
				// A final submit closes the document task, records Documents Review Complete,
				// opens the Sample Cases step and, with FO involvement, sends the completion
				// alert, in that order.
				if(finalSubmit){
				completeDocRequestedTask(parentId);
				updateAuditProgress(parentId, m_mongoMgr, "Documents Review Complete");
				activateSampleCasesStep(parentInfo, m_mongoMgr, availData, parentId);
				if(recParentData.getString("wantToInvolveFO").equals("Yes")){
				docSubmissionCompleteNotification(event, availData, data, parentInfo, "Documents Review Complete");
				}
				}else{
					// Without a final submit the review alert carries both the old and the new
					// form.
					if(recParentData.getString("wantToInvolveFO").equals("Yes")){
					docsReviewNotification(event, availData, oldAvailData, data, parentInfo,"Initial Documents Review");
					   }
					
					// Counts occurrences of the text ["Reject"] in the string form of the old and
					// new grids, and moves progress back only when the count grew. Example: old 1
					// and new 2 sets Yet To Submit Documents Through Task, while old 2 and new 2,
					// or new 1, leaves progress unchanged.
					if(oldAvailData.keySet().contains("filesReviewGrid")){	
						int oldRejCount = StringUtils.countMatches(oldAvailData.getString("filesReviewGrid"), "[\"Reject\"]");
						int newRejCount = StringUtils.countMatches(availData.getString("filesReviewGrid"), "[\"Reject\"]");
						System.out.println("11 --->>>"+oldRejCount);
						System.out.println("22 --->>>"+newRejCount);
						if(newRejCount>oldRejCount){
							updateAuditProgress(parentId, m_mongoMgr, "Yet To Submit Documents Through Task");
						}
					}
					
					else if(availData.keySet().contains("filesReviewGrid")){
						// With no previous grid any occurrence counts as new, so a first save with
						// one rejection already sets the progress; StringUtils.countMatches gives
						// 0 for a null string.
						int newRejCount = StringUtils.countMatches(availData.getString("filesReviewGrid"), "[\"Reject\"]");
						System.out.println("22 --->>>"+newRejCount);
						if(newRejCount>0){
							updateAuditProgress(parentId, m_mongoMgr, "Yet To Submit Documents Through Task");
						}
					}
				}
				}
				
				if(bundleId == 8006){
					if(finalSubmit){
					 auditProgress ="Supporting Documents Requested";
					 // activateSupportingDocRequestStep can itself set progress to Yet To Submit
					 // Supp Documents Through Task when it finds the supporting task, but the next
					 // line runs after it and overwrites that with Supporting Documents Requested.
					 activateSupportingDocRequestStep(event, parentInfo, m_mongoMgr, availData,oldAvailData, parentId);
					 updateAuditProgress(parentId, m_mongoMgr, auditProgress);
					}else
					{
						 // A non-final save of this step puts progress back to the earlier stage's
						 // label, and updateAuditProgress marks bundleId - 1 complete.
						 updateAuditProgress(parentId, m_mongoMgr, "Documents Review Complete");
					}
				}
				
				
				// Bundle 8007 follows the 8005 pattern for sampleDocReviewsGrid and Audit
				// Supporting Document Requests tasks, but without the super admin status change,
				// and on final submit it opens Field Work.
				if(bundleId == 8007){
					HttpSession session = event.getSession(false);
					Boolean found = false;
					String taskType = "Audit Supporting Document Requests";
					if (availData.containsField("sampleDocReviewsGrid")) {
						BasicDBList reviewList = (BasicDBList) availData.get("sampleDocReviewsGrid");
						int len = reviewList.size();
						String [] reviews = new String[len];
						for(int i=0;i<reviewList.size();i++){
							BasicDBObject reviewObj = (BasicDBObject)reviewList.get(i);
							if(reviewObj.keySet().contains("review")){
							if(reviewObj.get("review").toString().contains("[")){
								reviews[i] = (String)((BasicDBList)reviewObj.get("review")).get(0);
							}else{
								reviews[i] = ((String)reviewObj.get("review")).trim();
							}
							}
							}
						// Stops at the first row that is missing a review, empty or rejected, and
						// sets found.
						for(String element : reviews ){
							// rows without a review count as not yet reviewed
							if(element == null || element.equals("Reject") || element.equals("")){
								found = true;
								break;
							}
						}
						// Same reopen-then-close order as the document branch:
						// updateAssociatedTask sets the tasks to Pending, and on final submit
						// completeSupDocRequestedTask closes them just after.
						updateAssociatedTask(parentId, reviewList, taskType);
					}
					
					
					BasicDBObject recParentData = (BasicDBObject)parentInfo.get("recentData");
					
					// A final submit records the review as complete before closing the task,
					// alerts when FO is involved, and opens Field Work last.
					if(finalSubmit){
						updateAuditProgress(parentId, m_mongoMgr, "Supporting Documents Review Complete");
						completeSupDocRequestedTask(parentId);
						if(recParentData.getString("wantToInvolveFO").equals("Yes")){
						docSubmissionCompleteNotification(event, availData, data, parentInfo, "Supporting Documents Review Complete");
						}
						activateFieldWorkStep(parentInfo, m_mongoMgr, availData, parentId);
					}else{
						if(recParentData.getString("wantToInvolveFO").equals("Yes")){
						docsReviewNotification(event, availData, oldAvailData, data, parentInfo, "Supporting Documents Review");
						   }
					
						// Same rejection-count comparison as for the document grid, with the Supp
						// Documents label.
						if(oldAvailData.keySet().contains("sampleDocReviewsGrid")){	
							int oldRejCount = StringUtils.countMatches(oldAvailData.getString("sampleDocReviewsGrid"), "[\"Reject\"]");
							int newRejCount = StringUtils.countMatches(availData.getString("sampleDocReviewsGrid"), "[\"Reject\"]");
							if(newRejCount>oldRejCount){
								updateAuditProgress(parentId, m_mongoMgr, "Yet To Submit Supp Documents Through Task");
							}
						}else if(availData.keySet().contains("sampleDocReviewsGrid")){
							int newRejCount = StringUtils.countMatches(availData.getString("sampleDocReviewsGrid"), "[\"Reject\"]");
							if(newRejCount>0){
								updateAuditProgress(parentId, m_mongoMgr, "Yet To Submit Supp Documents Through Task");
							}
						}
					}
					
				}
				
				if(bundleId == 8008){
					 // Runs on every save, final or not, so the deficiency totals and the
					 // validation step's description follow the grid as it changes.
					 countDeficienciesFound(parentInfo, m_mongoMgr, availData, parentId);
					if(finalSubmit){
						updateAuditProgress(parentId, m_mongoMgr, "Field Work - Deficiencies Submitted"); 
						// Progress is written first, marking bundle 8008 complete, and then the
						// CAP step is filled from the deficiency grid.
						activateCAPsStep(parentInfo, m_mongoMgr, availData, parentId);
					}else
					{
						 updateAuditProgress(parentId, m_mongoMgr, "Supporting Documents Review Complete");
					}
				}
				
				if(bundleId == 8009){
					if(finalSubmit){
					// activateAuditValidationStep writes progress itself, either Audit Validation
					// Pending or Audit Complete and Cap Pending, so no progress call follows it
					// here.
					activateAuditValidationStep(parentInfo, m_mongoMgr, availData,parentId);		
					}else
					{
						 updateAuditProgress(parentId, m_mongoMgr, "Field Work - Deficiencies Submitted");
					}
				}
				
				// A final submit records Audit Validated and opens Final Review and Closure;
				// otherwise progress returns to Audit Validation Pending.
				if(bundleId == 8010){
					if(finalSubmit){
						updateAuditProgress(parentId, m_mongoMgr, "Audit Validated"); 
						activateAuditClosureStep(parentInfo, m_mongoMgr, availData, parentId);		
					}else
					{
						 updateAuditProgress(parentId, m_mongoMgr, "Audit Validation Pending");
					}	
				}
				
				
				if(bundleId == 8011){
					if(finalSubmit){
						updateAuditProgress(parentId, m_mongoMgr, "Audit Closed"); 
						// The closure alert is sent only here, after progress is set to Audit
						// Closed.
						auditClosureNotification(event, availData, data, parentInfo);
					}else
					{
						 updateAuditProgress(parentId, m_mongoMgr, "Audit Validated");
					}
				}
		 }
	}

	 /**
	  * Recounts the deficiency grid on every save of this bundle and writes the totals to the
	  * current thread, bramezoUID. A row counts when conditionModal is not Observation and duplicate
	  * is No. It also requires a corrective action when conditionModal is not No-CAP and
	  * capRequired is Yes. Example: rows (CAR, No, Yes), (Observation, No, Yes) and (CAR, Yes,
	  * Yes) give a count of 1 and correctiveActionRequired Yes.
	  */
	 private void countDeficienciesFound(BasicDBObject parentInfo, MongoDBManager m_mongoMgr2, BasicDBObject availData, int parentId) {
		// A missing grid counts as empty, giving zero deficiencies and the No path below.
		BasicDBList deficiencies = (BasicDBList) (availData.keySet().contains("deficiencyDetailsGrid")? availData.get("deficiencyDetailsGrid"):new BasicDBList());
		int defCount = 0;
		// The Validation step is found by display name among the parent's children, and its stored
		// description decides whether the defaults below may be written.
		int validationStepId = getStepId(parentInfo, "Validation");
			 BasicDBObject validationStepObj = m_mongoMgr.findOne(new BasicDBObject("id",validationStepId), new BasicDBObject(), "thread");
				System.out.println("validationStepObj -- >>"+validationStepObj);
			 String correctiveActionDescription = ((BasicDBObject)validationStepObj.get("recentData")).keySet().contains("correctiveActionDescription")?((BasicDBObject)validationStepObj.get("recentData")).getString("correctiveActionDescription"):"";
			 String correctiveActionRequired = "No";
			 for(int i=0;i<deficiencies.size();i++){
				 BasicDBObject obj = (BasicDBObject) deficiencies.get(i);
				 System.out.println("obj no finalSubmit ---->>>>>"+obj);
				 String conditionModal = "";
				 String duplicate = "";
				 String capRequired = "";
				 // A cell whose string form contains [ is read as a list and its first entry used;
				 // duplicate and capRequired of the same row are then read as lists too.
				 if(obj.getString("conditionModal").contains("[")){			
					 conditionModal = ((BasicDBList)obj.get("conditionModal")).get(0).toString();
					 duplicate = ((BasicDBList)obj.get("duplicate")).get(0).toString();
					 capRequired = ((BasicDBList)obj.get("capRequired")).get(0).toString();
				 }else{
					 conditionModal = obj.getString("conditionModal");
					 duplicate = obj.getString("duplicate");
					 capRequired = obj.getString("capRequired");
				 }
					 if(!conditionModal.equals("Observation") && duplicate.equals("No")){
						 defCount++;
					 }
					 if(!conditionModal.equals("Observation") && !conditionModal.equals("No-CAP") && duplicate.equals("No") && capRequired.equals("Yes")){
						 correctiveActionRequired = "Yes"; 
					 }
			 }
			 BasicDBObject update = new BasicDBObject();
			 // The validation description is overwritten only when it is blank or N/A, so typed
			 // text is kept. With deficiencies it is cleared to blank, and without them it is set
			 // to N/A.
			 if(defCount>0){
				 update.append("recentData.noOfDeficienciesIdentified", defCount);
				 update.append("recentData.deficienciesIdentified", "Yes");
				 if (correctiveActionDescription.equals("") || correctiveActionDescription.equals("N/A")) {
					 m_mongoMgr.update(new BasicDBObject("id",validationStepId),new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionDescription", "")),false,false,"thread");
		         }
			 }else{
				 // With no deficiencies the count is stored as the string "0", while a positive
				 // count is stored as a number.
				 update.append("recentData.noOfDeficienciesIdentified", "0");
				 update.append("recentData.deficienciesIdentified", "No");
				 if (correctiveActionDescription.equals("") || correctiveActionDescription.equals("N/A")) {
					 m_mongoMgr.update(new BasicDBObject("id",validationStepId),new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionDescription", "N/A")),false,false,"thread");
		         }
			 }
			 update.append("recentData.correctiveActionRequired", correctiveActionRequired);
			 // Totals go to the thread named by the form's bramezoUID, not to the threadId used in
			 // execute.
			 m_mongoMgr.update(new BasicDBObject("id",availData.getInt("bramezoUID")), new BasicDBObject("$set",update), false,false,"thread");
	}

	 /**
	  * Sends the closure alert. The payload holds the saved form, the reply data, the sender
	  * profile as a JSON string read from the session attribute userProfileInfo, and the parent
	  * thread.
	  */
	 private void auditClosureNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo,
				BasicDBObject parentInfo) {
			try{
				System.out.println("auditClosureNotification ------------->");
				HttpSession session =  event2.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo);
				data.put("appKey","AUDIT CLOSURE NOTIFICATION");
				data.put("sender","auditor");
				data.put("event", "update");
				// As in every alert helper here, the payload is wrapped in a one-element list,
				// serialized to a string and passed as the src parameter of a new ActionEvent. An
				// Exception is printed and swallowed, so the database updates already made stand.
				ActionEvent event = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				event.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

	 /**
	  * Review alert with both versions of the form. The new form appears under both recentData and
	  * availData, and step carries the stage label passed by execute.
	  */
	 private void docsReviewNotification(ActionEvent event, BasicDBObject availData, BasicDBObject oldAvailData, BasicDBObject threadInfo, BasicDBObject parentInfo, String step) {
			try{
				System.out.println("docsReviewNotification -------------"+step+"------->>"+threadInfo);
				HttpSession session =  event.getSession(false);
				JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
				BasicDBObject data = new BasicDBObject("recentData",availData).append("oldAvailData",oldAvailData).append("availData",availData).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo).append("reviewStep", step).append("threadInfo", threadInfo);
				data.put("appKey","AUDIT DOCS REVIEW");
				data.put("event", "update");
				ActionEvent event1 = new ActionEvent();
				AlertManager alert_mgr = new AlertManager();
				BasicDBList src = new BasicDBList();
				src.add(data);
				event1.setParameter("src", src.toString());
				alert_mgr.executeAlertEnginePolicy(event1);
			}catch (Exception e) {
				e.printStackTrace();
			}
	 }

	 /**
	  * Closes every task of type Audit Document Requests under the parent by setting taskStatus
	  * Completed and active false.
	  */
	 private void completeDocRequestedTask(int parentId) {
		 BasicDBList taskType = new BasicDBList();
		 taskType.add("Audit Document Requests");
		 // The taskType condition is a one-element list, so it matches tasks whose stored taskType
		 // equals that list; the update is applied to all matches.
		 BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType",taskType);
		 BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.taskStatus","Completed").append("active",false));
		 System.out.println("condition:::"+cond);
		 System.out.println("update::"+update);
		 m_mongoMgr.update(cond, update, false, true, "thread");
	}
	 
	 /**
	  * Same as completeDocRequestedTask, for Audit Supporting Document Requests tasks.
	  */
	 private void completeSupDocRequestedTask(int parentId) {
		 BasicDBList taskType = new BasicDBList();
		 taskType.add("Audit Supporting Document Requests");
		 BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType",taskType);
		 BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.taskStatus","Completed").append("active",false));
		 System.out.println("condition:::"+cond);
		 System.out.println("update::"+update);
		 m_mongoMgr.update(cond, update, false, true, "thread");
	}
	 
	 /**
	  * Pushes the auditor's review grid into the matching tasks under the parent and reopens them
	  * as active and Pending.
	  */
	 private void updateAssociatedTask(int parentId,BasicDBList reviewList,String taskType){
		 System.out.println("--------inside updateAssociatedTask---------");
		 System.out.println("parentId--"+parentId);
		 System.out.println("reviewList--"+reviewList);
		 String gridType;
		 // Audit Document Requests maps to filesReviewGrid; any other type, including Audit
		 // Supporting Document Requests, maps to sampleDocReviewsGrid.
		 if(taskType.equals("Audit Document Requests")){
			gridType = "filesReviewGrid"; 
		 }else{
			gridType = "sampleDocReviewsGrid"; 
		 }
		 BasicDBList taskTypeObj = new BasicDBList();
		 taskTypeObj.add(taskType);
		 BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType",taskTypeObj);
		 BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData."+gridType,reviewList).append("active",true).append("recentData.taskStatus","Pending"));
		 System.out.println("condition:::"+cond);
		 System.out.println("update::"+update);
		 m_mongoMgr.update(cond, update, false, true, "thread");
	}
	 
	/**
	 * Sample-case document request alert with event create/update; its payload has the same parts
	 * as the closure alert but no sender key.
	 */
	private void auditSampleCaseNotificationToFO(ActionEvent event2, BasicDBObject availData, BasicDBObject threadInfo, BasicDBObject parentInfo) {
		try{
			System.out.println("auditScopeAssignmentNotification -------------");
			HttpSession session =  event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo);
			data.put("appKey","AUDIT SAMPLE CASES DOCUMENT REQUEST");
			data.put("event", "create/update");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * appKey is set only for Documents Under Review or Supporting Documents Under Review, so any
	 * other status sends a payload without appKey.
	 */
	private void docSubmissionNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo, BasicDBObject parentInfo,String auditStatus) {
		try{
			System.out.println("docSubmissionCompleteNotification -------------");
			HttpSession session =  event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo).append("auditStatus", auditStatus);
			if(auditStatus.equals("Documents Under Review") || auditStatus.equals("Supporting Documents Under Review")){
				data.put("appKey","DOCUMENT SUBMISSION NOTIFICATION");
			}
			data.put("auditStatus",auditStatus);
			data.put("sender","auditor");
			data.put("event", "update");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * appKey is set only for Documents Review Complete or Supporting Documents Review Complete,
	 * which are the two statuses execute passes.
	 */
	private void docSubmissionCompleteNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo, BasicDBObject parentInfo, String auditStatus) {
		try{
			System.out.println("docSubmissionCompleteNotification -------------");
			HttpSession session =  event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("parentInfo", parentInfo).append("auditStatus", auditStatus);
			if(auditStatus.equals("Documents Review Complete") || auditStatus.equals("Supporting Documents Review Complete")){
				data.put("appKey","DOCUMENT SUBMISSION COMPLETED NOTIFICATION");
			}
			data.put("auditStatus",auditStatus);
			data.put("event", "update");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recomputes docSubmittedStatus and subProcessStatus of the thread from the sampleReview
	 * values of sampleDocumentGrid.
	 */
	private void changeStatusForSuperAdminInSupportingDoc(MongoDBManager m_mongoMgr,BasicDBObject availData,int threadId){
		String review="notGiven";
		BasicDBList sampleDocumentGrid = (BasicDBList)availData.get("sampleDocumentGrid");
		Iterator<Object> it=sampleDocumentGrid.iterator();
		while(it.hasNext()){
			BasicDBObject result=(BasicDBObject) it.next();
			// A Reject ends the scan and wins, and an Accept is kept unless a later Reject
			// appears. Example: Accept then Pending gives Accept, Accept then Reject gives Reject,
			// and an empty grid gives notGiven.
			if(result.getString("sampleReview").equals("Reject")) { review = "Reject"; break;}
			if(result.getString("sampleReview").equals("Accept"))  review = "Accept";
	}
		// Only the first matching branch writes. docSubmittedStatus In Progress becomes Submitted,
		// with subProcessStatus In Progress unless review is Accept. Otherwise subProcessStatus In
		// Progress becomes Submitted, with docSubmittedStatus Submitted on Accept and In Progress
		// if not. The == tests hold because review is only ever given string literals, which Java
		// interns.
		if(availData.getString("docSubmittedStatus").equals("In Progress") && (review == "notGiven" || review=="Reject")){
			 BasicDBObject cond = new BasicDBObject("id",threadId);
			 BasicDBObject update =  new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","In Progress"));
			 m_mongoMgr.update(cond, update, false, true, "thread");
			 
			}
			else if(availData.getString("docSubmittedStatus").equals("In Progress") && review=="Accept"){
			 BasicDBObject cond = new BasicDBObject("id",threadId);
			 BasicDBObject update =  new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
			 m_mongoMgr.update(cond, update, false, true, "thread");
			}
			else if(availData.getString("subProcessStatus").equals("In Progress") && review=="Accept"){
				 BasicDBObject cond = new BasicDBObject("id",threadId);
				 BasicDBObject update =  new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
				 m_mongoMgr.update(cond, update, false, true, "thread");
				}
			else if(availData.getString("subProcessStatus").equals("In Progress") && (review == "notGiven" || review=="Reject")){
				 BasicDBObject cond = new BasicDBObject("id",threadId);
				 BasicDBObject update =  new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","In Progress").append("recentData.subProcessStatus","Submitted"));
				 m_mongoMgr.update(cond, update, false, true, "thread");
				}
	}
	
	/**
	 * Same decision table as the supporting-document variant, fed from the review column of
	 * requestedDocumentGrid.
	 */
	private void changeStatusForSuperAdmin(MongoDBManager m_mongoMgr,BasicDBObject availData,int threadId){
		String review="notGiven";
			BasicDBList requestDocumentGrid = (BasicDBList)availData.get("requestedDocumentGrid");
			Iterator<Object> it=requestDocumentGrid.iterator();
			while(it.hasNext()){
				BasicDBObject result=(BasicDBObject) it.next();
				Object rvObj = result.get("review");
				// A review stored as a non-empty list contributes its first entry; otherwise the
				// field's string value is used.
				String rv = (rvObj instanceof BasicDBList && ((BasicDBList)rvObj).size() > 0) ? ((BasicDBList)rvObj).get(0).toString() : result.getString("review");
				if(rv.equals("Reject")) { review = "Reject"; break;}
				if(rv.equals("Accept"))  review = "Accept";
			}
			System.out.println("review::"+review);
			if(availData.getString("docSubmittedStatus").equals("In Progress") && (review == "notGiven" || review=="Reject")){
				 BasicDBObject cond = new BasicDBObject("id",threadId);
				 BasicDBObject update =  new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","In Progress"));
				 m_mongoMgr.update(cond, update, false, true, "thread");
				 
				}
				else if(availData.getString("docSubmittedStatus").equals("In Progress") && review=="Accept"){
				 BasicDBObject cond = new BasicDBObject("id",threadId);
				 BasicDBObject update =  new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
				 m_mongoMgr.update(cond, update, false, true, "thread");
				}
				else if(availData.getString("subProcessStatus").equals("In Progress") && review=="Accept"){
					 BasicDBObject cond = new BasicDBObject("id",threadId);
					 BasicDBObject update =  new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));
					 m_mongoMgr.update(cond, update, false, true, "thread");
					}
				else if(availData.getString("subProcessStatus").equals("In Progress") && (review == "notGiven" || review=="Reject")){
					 BasicDBObject cond = new BasicDBObject("id",threadId);
					 BasicDBObject update =  new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","In Progress").append("recentData.subProcessStatus","Submitted"));
					 m_mongoMgr.update(cond, update, false, true, "thread");
					}
	}

	/**
	 * Writes a one-element auditProgress list on the parent together with updated completion flags
	 * for its children.
	 */
	private void updateAuditProgress(int parentId, MongoDBManager m_mongoMgr,String auditProgress) {
		System.out.println("inside update audit progress");
		BasicDBList auditProgressObj = new BasicDBList();
		auditProgressObj.add(auditProgress);
		BasicDBObject cond = new BasicDBObject("id",parentId);
		// A final submit marks the current bundle complete, otherwise the one before it. Example:
		// bundleId 8008 with finalSubmit false gives 8007, so the child with bundle 8007 gets
		// isCompleted true and those from 8008 up get false.
		int currentBundleId = finalSubmit ? bundleId : bundleId-1;
		// Reads the list from the parentInfo field, not from the database, so flags set by an
		// earlier call in the same execute remain; children below the chosen bundle are left
		// untouched.
		BasicDBList childThreads = (BasicDBList) ((BasicDBObject)parentInfo.get("configData")).get("childThreads");
		 Iterator<Object> itr = childThreads.iterator();
		 while(itr.hasNext()) {
			 BasicDBObject curChildObj = (BasicDBObject)itr.next();
			 // Each child's bundleId is stored as a string and parsed for the comparison.
			 if(Integer.parseInt(curChildObj.getString("bundleId")) == currentBundleId)
			 curChildObj.append("isCompleted",true);
			 if(Integer.parseInt(curChildObj.getString("bundleId")) > currentBundleId)
			 curChildObj.append("isCompleted",false);
		 }
		BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress",auditProgressObj).append("configData.childThreads",childThreads));
		m_mongoMgr.update(cond, set, false, false, "thread");
	}

	/**
	 * When selfDisclosure is No it opens the Validation step at once. Otherwise it opens the step
	 * only when all found CAPs are closed and no linked issue is open, and if not it records Audit
	 * Complete and Cap Pending and clears finalSubmit.
	 */
	private void activateAuditValidationStep(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------CAPs----------");
		if(finalSubmit){
		String isCapAvailable = "No";
		int stepIdToBeActive = getStepId(parentInfo, "Validation");
		System.out.println("stepIdToBeActive from getStepID(): "+stepIdToBeActive);
		BasicDBList capIds = new BasicDBList();
		BasicDBList capsFound = new BasicDBList();
		BasicDBList issueIds = new BasicDBList();
		BasicDBList caps = (BasicDBList) availData.get("correctiveActionsMappingGrid");
		String capRequired = availData.getString("selfDisclosure");
		if(caps!=null && caps.size()>0){
		for (int i = 0; i < caps.size(); i++) {
			BasicDBObject obj = (BasicDBObject)caps.get(i);
		    // isCapAvailable becomes Yes when any mapping row has a non-empty capId.
		    if(!obj.getString("capId").equals("") ) isCapAvailable = "Yes"; 
		  }
		}
		if(capRequired.equals("No")){
			m_mongoMgr.update(new BasicDBObject("id",stepIdToBeActive), new BasicDBObject("$set",new BasicDBObject("active",true).append("recentData.isCapAvailable",isCapAvailable).append("recentData.correctiveActionDescription", "N/A")),false,false,"thread");
			updateAuditProgress(parentId,m_mongoMgr,"Audit Validation Pending");
		}else{
		// capId values are parsed from strings, while issueId is read as an int and empty ones are
		// skipped.
		for (int capCnt = 0; caps != null && capCnt < caps.size(); capCnt++) {
			BasicDBObject capDtl = (BasicDBObject) caps.get(capCnt);
			if(!capDtl.getString("capId").equals("")){
				capIds.add(Integer.parseInt(capDtl.getString("capId")));
			}
			if(capDtl.get("issueId") != null && !capDtl.getString("issueId").equals("")){
			issueIds.add(capDtl.getInt("issueId"));
			}
		}
		if(capIds.size() > 0){

		int noOfClosedCaps = 0;

		// The projection keeps only recentData.CAPStatus, whose first entry is the status checked
		// below.
		capsFound = m_mongoMgr.find(new BasicDBObject("id", new BasicDBObject("$in", capIds)),new BasicDBObject("recentData.CAPStatus", 1), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			for (int found = 0; found < capsFound.size(); found++) {
				BasicDBObject foundObj = (BasicDBObject) capsFound.get(found);
				BasicDBList status = (BasicDBList) ((BasicDBObject) foundObj.get("recentData")).get("CAPStatus");
				if (status.get(0).equals("Closed")) {
					noOfClosedCaps++;
				}
			}
			// Example: capIds 12 and 15 both found with Closed give 2 == 2 and open Validation;
			// one still open gives 1 and the pending path.
			if (noOfClosedCaps == capsFound.size()) {
				m_mongoMgr.update(new BasicDBObject("id",stepIdToBeActive), new BasicDBObject("$set",new BasicDBObject("active",true).append("recentData.isCapAvailable",isCapAvailable)),false,false,"thread");
				updateAuditProgress(parentId,m_mongoMgr,"Audit Validation Pending");
			} else {
				// Clearing finalSubmit makes this and later progress updates mark bundleId - 1
				// complete, and stops the issue check below from opening the step.
				finalSubmit = false;
				updateAuditProgress(parentId,m_mongoMgr,"Audit Complete and Cap Pending");
			}
		 }
		// This check runs after the CAP check and opens the step only when that check left
		// finalSubmit set. If the CAP check cleared finalSubmit, the
		// progress update here also uses the previous bundle.
		if(issueIds.size()>0){
			// Finds the listed issue threads whose issueStatus is not Closed.
			BasicDBList issueNotClosed = m_mongoMgr.find(new BasicDBObject("id",new BasicDBObject("$in",issueIds)).append("recentData.issueStatus", new BasicDBObject("$ne", "Closed")),new BasicDBObject(),new BasicDBObject(),-1,-1,"thread",new BasicDBList());
			if(issueNotClosed.size()==0 && finalSubmit){
				m_mongoMgr.update(new BasicDBObject("id",stepIdToBeActive), new BasicDBObject("$set",new BasicDBObject("active",true)),false,false,"thread");
				updateAuditProgress(parentId,m_mongoMgr,"Audit Validation Pending");
			}else{
				finalSubmit = false;
				updateAuditProgress(parentId,m_mongoMgr,"Audit Complete and Cap Pending");
			}
		}
		}
		}
	}
	
	/**
	 * On final submit switches off the Final Review and Closure step and closes the parent with
	 * active false and auditStatus Closed.
	 */
	private void disableClosureandParentStep(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------Final Review and Closure----------");
		if(finalSubmit){
		int stepIdToBeInactive = getStepId(parentInfo, "Final Review and Closure");
		System.out.println("auditReportingId : "+stepIdToBeInactive);
		m_mongoMgr.update(new BasicDBObject("id",stepIdToBeInactive), new BasicDBObject("$set",new BasicDBObject("active",false)),false,false,"thread");
		m_mongoMgr.update(new BasicDBObject("id",parentId), new BasicDBObject("$set",new BasicDBObject("active",false).append("recentData.auditStatus","Closed")),false,false,"thread");
		}
	}
	
	/**
	 * On final submit switches on the Final Review and Closure step.
	 */
	private void activateAuditClosureStep(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------Validation----------");
		if(finalSubmit){
		int finalReviewandClosure = getStepId(parentInfo, "Final Review and Closure");
		m_mongoMgr.update(new BasicDBObject("id",finalReviewandClosure), new BasicDBObject("$set",new BasicDBObject("active",true)),false,false,"thread");
		}
	}
	
	/**
	 * Syncs the CAP step's corrective-action grid and mapping grid with the submitted deficiency
	 * grid, then opens that step.
	 */
	private void activateCAPsStep(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------activateCAPsStep----------");
		if(finalSubmit){
			BasicDBList deficiencies = (BasicDBList) (availData.keySet().contains("deficiencyDetailsGrid")?availData.get("deficiencyDetailsGrid"):new BasicDBList());
			// getStepId returns 0 when no child matches, so a parent without a CAP step falls back
			// to the step named Issue.
			int capsStepId = getStepId(parentInfo, "CAP") == 0 ? getStepId(parentInfo, "Issue") : getStepId(parentInfo, "CAP") ;
			BasicDBObject capsThread = m_mongoMgr.findOne(new BasicDBObject("id",capsStepId), "thread");
			BasicDBList correctiveActionsGrid = (BasicDBList) (((BasicDBObject)capsThread.get("recentData")).keySet().contains("correctiveActionsGrid")? ((BasicDBObject)capsThread.get("recentData")).get("correctiveActionsGrid") : new BasicDBList());
			BasicDBList capsMapList = (BasicDBList) (((BasicDBObject)capsThread.get("recentData")).keySet().contains("correctiveActionsMappingGrid") ? ((BasicDBObject)capsThread.get("recentData")).get("correctiveActionsMappingGrid") : new BasicDBList());	
			// First pass, per deficiency: a grid row with the same deficiencyNo is replaced when
			// still eligible, or removed with its mapping row when not. A deficiency without a row
			// is appended with a new mapping row when eligible.
			for (int i=0; i<deficiencies.size(); i++) {
				BasicDBObject obj = (BasicDBObject) deficiencies.get(i);
				boolean isDefFound = false;
				System.out.println("obj---->>>>>" + obj);
				int capsCount = 0;
				while (capsCount < correctiveActionsGrid.size()) {
					System.out.println("capsCount --->>>" + capsCount);
					BasicDBObject capObj = (BasicDBObject) correctiveActionsGrid.get(capsCount) ;
					if (obj.getString("deficiencyNo").equals(capObj.getString("deficiencyNo"))) {
						System.out.println("correctiveActionsGrid --- >>>>" + correctiveActionsGrid);
						// getObjectFromListByValue returns the matching row under objFound and its
						// index under sequence.
						BasicDBObject resObj = getObjectFromListByValue(correctiveActionsGrid, "deficiencyNo", obj.getString("deficiencyNo"));
						BasicDBObject mapObj = getObjectFromListByValue(capsMapList, "defId", obj.getString("deficiencyNo"));
						// Rows whose mapping row has no CAP id yet are left as they are, even when
						// no longer eligible.
						if (!((BasicDBObject)mapObj.get("objFound")).getString("capId").equals("")) {
							// Eligibility tests string forms, so list and plain values both pass:
							// capRequired contains Yes, duplicate contains No and conditionModal
							// contains CAR.
							if (obj.get("capRequired").toString().contains("Yes") && obj.get("duplicate").toString().contains("No") && obj.get("conditionModal").toString().contains("CAR")) {
								correctiveActionsGrid.set(resObj.getInt("sequence"), obj);
								
							} else {
								//removeDefFromGrid 
								correctiveActionsGrid.remove(resObj.getInt("sequence"));
								// getInt yields an int, so remove(int) deletes by position; later
								// deficiencies look their rows up again, so shifted positions are
								// found afresh.
								capsMapList.remove(mapObj.getInt("sequence"));
							}
						}
						isDefFound = true;
						break;
					} else {
						capsCount++;
					}
				}
				if (isDefFound == false) {
					if (obj.get("capRequired").toString().contains("Yes") && obj.get("duplicate").toString().contains("No") && obj.get("conditionModal").toString().contains("CAR")) {
						System.out.println("Def eligible for cap");
						correctiveActionsGrid.add(obj);
						BasicDBObject row = new BasicDBObject();
						// slNo is the deficiency's 1-based position in the deficiency grid, so the
						// third deficiency gets 3; issueId and capId start empty.
						row.append("slNo", i+1).append("issueId", "").append("capId", "").append("defId", obj.getString("deficiencyNo"));
						capsMapList.add(row);
					}
				}
			}
			
             // The first write also copies the mapping grid onto the thread named by bramezoUID.
             BasicDBObject cond = new BasicDBObject("id",capsStepId);
             BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("active",true).append("recentData.correctiveActionsGrid", correctiveActionsGrid).append("recentData.correctiveActionsMappingGrid", capsMapList));
             m_mongoMgr.update(cond, update, false, false, "thread");
             m_mongoMgr.update(new BasicDBObject("id",availData.getInt("bramezoUID")), new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionsMappingGrid", capsMapList)),false,false,"thread");
             
             // Second pass re-reads the step and keeps only rows whose deficiency number is still
             // in the submitted grid. Example: step rows D1 and D2 with submitted D1 and an
             // eligible D3 become D1, D2, D3 after the first pass, and then D1, D3 here.
             BasicDBObject capsThreadNew = m_mongoMgr.findOne(new BasicDBObject("id",capsStepId), "thread");
 			 BasicDBList correctiveActionsGridNew = (BasicDBList) (((BasicDBObject)capsThreadNew.get("recentData")).keySet().contains("correctiveActionsGrid")? ((BasicDBObject)capsThreadNew.get("recentData")).get("correctiveActionsGrid") : new BasicDBList());
 			 BasicDBList capsMapListNew = (BasicDBList) (((BasicDBObject)capsThreadNew.get("recentData")).keySet().contains("correctiveActionsMappingGrid")? ((BasicDBObject)capsThreadNew.get("recentData")).get("correctiveActionsMappingGrid") : new BasicDBList());
 			 BasicDBList defIdList = new BasicDBList();
 			 for(int d=0; d<deficiencies.size(); d++){
 				BasicDBObject obj = (BasicDBObject) deficiencies.get(d);
 				 defIdList.add(obj.getString("deficiencyNo"));
 			 }
 			 System.out.println("defIdList : "+defIdList);
 			 BasicDBList newCorrectiveActionsGrid = new BasicDBList();
 			 for(int cag=0; cag<correctiveActionsGridNew.size(); cag++){
 				BasicDBObject obj = (BasicDBObject) correctiveActionsGridNew.get(cag);
 				if(defIdList.indexOf(obj.getString("deficiencyNo"))>-1) newCorrectiveActionsGrid.add(obj);
 			 }
 			 System.out.println("newCorrectiveActionsGrid : "+newCorrectiveActionsGrid);
 			 BasicDBList newCapsMapList = new BasicDBList();
 			 for(int cml=0; cml<capsMapListNew.size(); cml++){
 				BasicDBObject obj = (BasicDBObject) capsMapListNew.get(cml);
 				if(defIdList.indexOf(obj.getString("defId"))>-1) newCapsMapList.add(obj);
 			 }
 			 System.out.println("newCapsMapList : "+newCapsMapList);
 			 BasicDBObject newCond = new BasicDBObject("id",capsStepId);
             BasicDBObject newUpdate = new BasicDBObject("$set", new BasicDBObject("active",true).append("recentData.correctiveActionsGrid", newCorrectiveActionsGrid).append("recentData.correctiveActionsMappingGrid", newCapsMapList));
             // Writes the filtered grids to the step and the mapping grid to the current thread
             // again, leaving both in agreement.
             m_mongoMgr.update(newCond, newUpdate, false, false, "thread");
             m_mongoMgr.update(new BasicDBObject("id",availData.getInt("bramezoUID")), new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionsMappingGrid", newCapsMapList)),false,false,"thread");
		}
	}

	/**
	 * Scans the whole list, so with repeated values the last match wins; an empty object comes
	 * back when nothing matches.
	 */
	private BasicDBObject getObjectFromListByValue(BasicDBList list, String key, String value) {
		System.out.println("--------Inside getObjectFromListByValue----------");
		BasicDBObject resObj = new BasicDBObject();
		for (int objCounter=0; objCounter<list.size(); objCounter++) {
			BasicDBObject curObj = (BasicDBObject)list.get(objCounter) ;
			if (curObj.getString(key).equals(value)) {
				resObj.append("objFound", curObj).append("sequence", objCounter);
			}
		}
		return resObj;
	}

	/**
	 * Opens the Field Work step without checking finalSubmit; execute calls it only on final
	 * submit.
	 */
	private void activateFieldWorkStep(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------Supporting Doc Submission and Review----------");
		int fieldWorkTempId = getStepId(parentInfo, "Field Work");
		m_mongoMgr.update(new BasicDBObject("id",fieldWorkTempId), new BasicDBObject("$set",new BasicDBObject("active",true)),false,false,"thread");
		
	}

	/**
	 * Merges the selected sample cases into the Supporting Doc Submission and Review step and
	 * extends the supporting-document task with new cases. On final submit it opens that step and
	 * hands the case labels to Field Work.
	 */
	private void activateSupportingDocRequestStep(ActionEvent event, BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBObject availData, BasicDBObject oldAvailData, int parentId) {
		System.out.println("------Sample Cases----------");
		BasicDBList newSampleCases=  (BasicDBList)availData.get("sampleCasesSelectedGrid");
		// A missing old grid is treated as empty, so the guard below depends only on the new grid
		// being present.
		BasicDBList oldSampleCases = (BasicDBList)oldAvailData.get("sampleCasesSelectedGrid")==null ? new BasicDBList() : (BasicDBList)oldAvailData.get("sampleCasesSelectedGrid");
		BasicDBList sampleCasesSelected = new BasicDBList();
		BasicDBList sampleDocumentInfo = new BasicDBList();
		System.out.println("newSampleCases"+newSampleCases);
		System.out.println("oldSampleCases"+oldSampleCases);
		BasicDBList sampleCaseIds = oldAvailData.get("sampleCases")==null ? new BasicDBList() : (BasicDBList) oldAvailData.get("sampleCases");
			int supDocSubmitStepId = getStepId(parentInfo, "Supporting Doc Submission and Review");
			
			if(oldSampleCases != null && newSampleCases != null){
				System.out.println("new sample cases added.......");
				BasicDBObject supDocReviewStep = m_mongoMgr.findOne(new BasicDBObject("id",supDocSubmitStepId), "thread");
				BasicDBObject supDocReviewStepRecData = (BasicDBObject) supDocReviewStep.get("recentData");
				BasicDBList supDocSamples = (supDocReviewStepRecData.get("sampleDocumentGrid") == null ? new BasicDBList() :(BasicDBList) supDocReviewStepRecData.get("sampleDocumentGrid"));
				 BasicDBList newCasesForTask = new BasicDBList();
				 System.out.println("sampleCases--->>>"+newSampleCases);
				for(int i =0;i<newSampleCases.size();i++){
					BasicDBObject reqDoc = (BasicDBObject) newSampleCases.get(i);
					// Labels join member name and id, so name N and id 7 give N(7); they are
					// written to Field Work on final submit.
					sampleCasesSelected.add(reqDoc.getString("memberName")+"("+reqDoc.getString("memberId")+")");
					BasicDBObject newObj = new BasicDBObject();
					// Each info entry is keyed by the case number, mapping it to the member name,
					// and also holds the document name.
					newObj.append(reqDoc.getString("sampleCaseNumber"), reqDoc.getString("memberName")).append("sampleDocumentName",reqDoc.getString("supportDocName"));
					sampleDocumentInfo.add(newObj);
					// Presence is tested against the step grid rows' sampleCaseNumber. New cases get empty
					// document and review lists and a requestedOn of now. Known cases only get
					// their names refreshed, so their uploads and reviews are kept.
					if(!containsSampleCase(supDocSamples, reqDoc.getString("sampleCaseNumber"))){
						sampleCaseIds.add(reqDoc.getString("sampleCaseNumber"));
						supDocSamples.add(new BasicDBObject("sampleCaseNumber",reqDoc.getString("sampleCaseNumber")).append("documentName",reqDoc.getString("memberName")).append("sampleDocumentName",reqDoc.getString("supportDocName")).append("sampleDocument",new BasicDBList()).append("sampleDocumentDescription","").append("sampleReview",new BasicDBList()).append("action_view","").append("requestedOn",new Date()));
						 newCasesForTask.add(new BasicDBObject("sampleCaseNumber",reqDoc.getString("sampleCaseNumber")).append("documentName",reqDoc.getString("memberName")).append("sampleDocumentName",reqDoc.getString("supportDocName")));
					}else{
						for(int supDocCnt = 0;supDocCnt < supDocSamples.size();supDocCnt++){
							if(((BasicDBObject)supDocSamples.get(supDocCnt)).getString("sampleCaseNumber").equals(reqDoc.getString("sampleCaseNumber"))){
								((BasicDBObject)supDocSamples.get(supDocCnt)).append("documentName",reqDoc.getString("memberName")).append("sampleDocumentName",reqDoc.getString("supportDocName"));
							}
						}
					}
				}
				// Writes the merged grid and the info list, which is rebuilt from the new grid
				// alone.
				m_mongoMgr.update(new BasicDBObject("id",supDocSubmitStepId),new BasicDBObject("$set",new BasicDBObject("recentData.sampleDocumentGrid",supDocSamples).append("recentData.sampleDocumentInfo",sampleDocumentInfo)),false,false,"thread");
				// Looks for this parent's supporting-document task in bundle 6190 by its first
				// taskType entry. The block runs only when the lookup returns a document with
				// fields and that task already holds a sampleDocumentGrid.
				BasicDBObject task = m_mongoMgr.findOne(new BasicDBObject("bundleId",6190).append("recentData.parentThreadId",parentId).append("recentData.taskType.0","Audit Supporting Document Requests"), "thread");
				if(task.keySet().size() > 0){
					BasicDBList sampleDocumentsInTask = (BasicDBList)((BasicDBObject)task.get("recentData")).get("sampleDocumentGrid");
					if(sampleDocumentsInTask != null){
						for(int i=0; i<sampleDocumentsInTask.size();i++){
							for(int j=0; j<newSampleCases.size();j++){
								// Every task row whose case number appears in the new grid takes
								// the new member name.
								if(((BasicDBObject)sampleDocumentsInTask.get(i)).getString("sampleCaseNumber").equals(((BasicDBObject)newSampleCases.get(j)).getString("sampleCaseNumber"))){
									((BasicDBObject)sampleDocumentsInTask.get(i)).append("documentName",((BasicDBObject)newSampleCases.get(j)).getString("memberName"));
								}
							}
						}
						// Only cases not yet in the step grid are appended, so known cases are not
						// repeated in the task.
						sampleDocumentsInTask.addAll(newCasesForTask);
						// Reopens the task with finalSubmit No, sends the alert and sets progress;
						// execute overwrites that progress right after this method returns.
						m_mongoMgr.update(new BasicDBObject("id",task.getInt("id")),new BasicDBObject("$set",new BasicDBObject("recentData.sampleDocumentGrid",sampleDocumentsInTask).append("active", true).append("recentData.taskStatus","Pending").append("recentData.finalSubmit","No")),false,false,"thread");
						additionalDocRequestNotification(event, task, "Audit Supporting Documents Request");
						updateAuditProgress(parentId,m_mongoMgr,"Yet To Submit Supp Documents Through Task");
					}
				}	
			}
			int stepIdToBeInactive = getStepId(parentInfo, "Sample Cases");
			int fieldWorkStepId = getStepId(parentInfo, "Field Work");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			System.out.println("fieldWorkStepId : "+fieldWorkStepId);
			// execute calls this method only on final submit, so from there this block always
			// runs.
			if(finalSubmit) {
				m_mongoMgr.update(new BasicDBObject("id",supDocSubmitStepId), new BasicDBObject("$set",new BasicDBObject("active",true)),false,false,"thread");
				m_mongoMgr.update(new BasicDBObject("id",fieldWorkStepId), new BasicDBObject("$set",new BasicDBObject("recentData.sampleCases",sampleCasesSelected)),false,false,"thread");
			}
	}

	/**
	 * Linear match on sampleCaseNumber; rows without that key never match.
	 */
	private boolean containsSampleCase(BasicDBList rows, String caseNumber) {
		for (int r = 0; r < rows.size(); r++) {
			if (caseNumber.equals(((BasicDBObject) rows.get(r)).getString("sampleCaseNumber"))) return true;
		}
		return false;
	}

	/**
	 * Opens Sample Cases without checking finalSubmit; the 8005 branch calls it only on final
	 * submit.
	 */
	private void activateSampleCasesStep(BasicDBObject parentInfo,MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId){
		System.out.println("------Doc Submission and Review----------");
		int sampleCasesId = getStepId(parentInfo, "Sample Cases");
		m_mongoMgr.update(new BasicDBObject("id",sampleCasesId), new BasicDBObject("$set",new BasicDBObject("active",true)),false,false,"thread");
	}
	
	/**
	 * Copies stateOrDept, LOBorDepts, contracts and audit_Id from the parent onto the new thread,
	 * writing empty lists or an empty string for missing keys. An exception is printed and the
	 * thread keeps its own values.
	 */
	private void updateAuditScope(MongoDBManager m_mongoMgr, int parentId, BasicDBObject recentData, int threadId) {
		try{
			// This local variable hides the parentInfo field, so the lookup leaves the field
			// unchanged.
			BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id",parentId), "thread");
			BasicDBObject parentrecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData")? parentInfo.get("recentData"):new BasicDBObject());
			BasicDBList stateOrDept = (BasicDBList) (parentrecentData.keySet().contains("stateOrDept")? parentrecentData.get("stateOrDept"):new BasicDBList());
			BasicDBList lOBorDepts = (BasicDBList) (parentrecentData.keySet().contains("LOBorDepts")? parentrecentData.get("LOBorDepts"):new BasicDBList());
			BasicDBList contracts = (BasicDBList) (parentrecentData.keySet().contains("contracts")? parentrecentData.get("contracts"):new BasicDBList());
			String audit_Id = (String) (parentrecentData.keySet().contains("audit_Id")? parentrecentData.get("audit_Id"):"");
			System.out.println("audit_Id ======= : "+audit_Id);
			BasicDBObject auditScopeDetails = new BasicDBObject();
			auditScopeDetails.put("recentData.stateOrDept", stateOrDept);
			auditScopeDetails.put("recentData.LOBorDepts", lOBorDepts);
			auditScopeDetails.put("recentData.contracts", contracts);
			auditScopeDetails.put("recentData.audit_Id", audit_Id);
			m_mongoMgr.update(new BasicDBObject("id",threadId), new BasicDBObject("$set",auditScopeDetails),false,false,"thread");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the id of the first child whose displayName equals StepName ignoring case, or 0 when
	 * none matches or the id fails to parse. Example: a child with displayName Field Work and id
	 * "412" gives 412 for "field work".
	 */
	private int getStepId(BasicDBObject parentInfo,String StepName){
		System.out.println("parentInfo--->>>"+parentInfo);
		System.out.println("stepName--->>>"+StepName);
		int id = 0;
		try{
			BasicDBObject parentConfigData =(BasicDBObject) (parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBObject());
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads")?parentConfigData.get("childThreads"):new BasicDBList()); 
			for(int j=0;j <childThreads.size();j++){
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(StepName)){
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	
	/**
	 * Sets the first assignee as processStepsAssignedTo on the first matching processSteps row and
	 * as owner on the first matching child, both compared ignoring case. Both lists are edited in
	 * place inside parentInfo and written to the parent together.
	 */
	private void updateParent(String subPrecessName,BasicDBList assignToAuditee,int parentId,BasicDBObject parentInfo, MongoDBManager m_mongoMgr){
		try{
			BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData")?parentInfo.get("recentData"):new BasicDBList()); 
			BasicDBObject parentConfigData =(BasicDBObject) (parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBList()); 
			BasicDBList processStepsAssignedToUsers = (BasicDBList) (parentRecentData.keySet().contains("processStepsAssignedToUsers")?parentRecentData.get("processStepsAssignedToUsers"):new BasicDBList());
			for(int i=0;i <processStepsAssignedToUsers.size();i++){
				BasicDBObject childObj = (BasicDBObject) processStepsAssignedToUsers.get(i);
				if(childObj.getString("processSteps").equalsIgnoreCase(subPrecessName)){
					childObj.put("processStepsAssignedTo", assignToAuditee.get(0));
					processStepsAssignedToUsers.set(i,childObj);
					break;
				}
			} 
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads")?parentConfigData.get("childThreads"):new BasicDBList());
			for(int j=0;j <childThreads.size();j++){
				BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(subPrecessName)){
					childObj.put("owner", assignToAuditee.get(0));
					childThreads.set(j,childObj);
					break;
				}
			}
			m_mongoMgr.update(new BasicDBObject("id",parentId), new BasicDBObject("$set",new BasicDBObject("recentData.processStepsAssignedToUsers",processStepsAssignedToUsers).append("configData.childThreads",childThreads)), false, false, "thread");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr,BasicDBObject recentData){
		 BasicDBObject parentInfo = new BasicDBObject();
		 // parentId defaults to 0 when the form has none.
		 int parentId = recentData.keySet().contains("parentId") ? recentData.getInt("parentId") : 0;
		 parentInfo = m_mongoMgr.findOne( new BasicDBObject("id",parentId), "thread");
		 return parentInfo;
	}
	
	/**
	 * An active investigation with an assignee opens Audit Reporting and the threads in
	 * toBeActivated, and an active closure with an observer opens Audit Validation and Close Out.
	 * A Completed status hands that step's data to childProcess.activeNextStep.
	 */
	private void updateChildStatus(ActionEvent event2, BasicDBObject recentData, MongoDBManager m_mongoMgr, BasicDBObject parentInfo, BoxChildProcess childProcess,int threadId,BasicDBObject data){
		try{
			BasicDBList assignToAuditee = (BasicDBList) (recentData.keySet().contains("assignToAuditee") ? recentData.get("assignToAuditee") : new BasicDBList());
			BasicDBList investigationStatus = (recentData.keySet().contains("investigationStatus") ? (BasicDBList) recentData.get("investigationStatus") : new BasicDBList());
			BasicDBList assignToAuditObserver = (BasicDBList) (recentData.keySet().contains("assignToAuditObserver") ? recentData.get("assignToAuditObserver") : new BasicDBObject());
			BasicDBList closureStatus = (BasicDBList) (recentData.keySet().contains("closureStatus") ? recentData.get("closureStatus") : new BasicDBList());
				
			if(assignToAuditee.size() > 0 && ((String) investigationStatus.get(0)).equalsIgnoreCase("Active")){
				int auditInvestId = getStepId(parentInfo, "Audit Reporting");
				m_mongoMgr.update(new BasicDBObject("id",auditInvestId), new BasicDBObject("$set", new BasicDBObject("active",true)),false,true,"thread");
				activeAuditInvestigation(recentData,m_mongoMgr,assignToAuditee);
				updateNextUserOfAuditScope(m_mongoMgr, threadId, assignToAuditee); 
				int parentId = recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId,parentInfo,assignToAuditee);
				updateParent("Audit Reporting", assignToAuditee, parentId, parentInfo,m_mongoMgr);
			}
			if(assignToAuditObserver.size() >0 && ((String) closureStatus.get(0)).equalsIgnoreCase("Active")){
				int auditClosureId = getStepId(parentInfo, "Audit Validation and Close Out");
				m_mongoMgr.update(new BasicDBObject("id",auditClosureId), new BasicDBObject("$set", new BasicDBObject("active",true)),false,true,"thread");
				activeAuditClouser(parentInfo,m_mongoMgr,assignToAuditObserver);
				updateNextUserOfAuditInvestigation(m_mongoMgr, recentData, assignToAuditObserver);
				int parentId = recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId,parentInfo,assignToAuditObserver);
				updateParent("Audit Validation and Close Out", assignToAuditObserver, parentId, parentInfo,m_mongoMgr);
			}
			// An empty investigationStatus or closureStatus throws here, and the catch ends the
			// method.
			if( ((String)investigationStatus.get(0)).equalsIgnoreCase("Completed")){
				int id = getStepId(parentInfo, "Audit Reporting");
				BasicDBObject investigationThread = m_mongoMgr.findOne(new BasicDBObject("id", id), new BasicDBObject(), "thread");
				BasicDBObject investigationRecentData = (BasicDBObject) investigationThread.get("recentData");
				// subProcessStatus Completed is set only on the in-memory copy before it is passed
				// on.
				investigationRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(investigationRecentData, m_mongoMgr, id);
			}
			if( ((String)closureStatus.get(0)).equalsIgnoreCase("Completed")){
				int id = getStepId(parentInfo, "Audit Validation and Close Out");
				BasicDBObject auditClosureThread = m_mongoMgr.findOne(new BasicDBObject("id", id), new BasicDBObject(),"thread");
				BasicDBObject auditClosureRecentData = (BasicDBObject) auditClosureThread.get("recentData");
				auditClosureRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(auditClosureRecentData, m_mongoMgr, id);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closure assignment alert; the payload has no parent thread.
	 */
	private void auditClosureAssignNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {
		try{
			System.out.println("auditClosureAssignNotification -------------");
			HttpSession session =  event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey","AUDIT CLOSURE ASSIGNMENT");
			data.put("event", "update");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Investigation assignment alert; the payload has no parent thread.
	 */
	private void auditInvestAssignmentNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {
		try{
			System.out.println("auditInvestAssignmentNotification -------------");
			HttpSession session =  event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			data.put("appKey","AUDIT INVESTIGATION ASSIGNMENT");
			data.put("event", "update");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void auditInvestCompleteNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo, BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try{
			System.out.println("auditInvestCompleteNotification -------------");
			HttpSession session =  event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			// Adds the Audit Field Work step thread to the payload; event carries the same text as
			// appKey.
			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");
			BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id",auditFieldWorkId), "thread");
			System.out.println("auditFieldWorkInfo : "+auditFieldWorkInfo);
			data.put("auditFieldWorkInfo", auditFieldWorkInfo);
			data.put("appKey","AUDIT INVESTIGATION COMPLETION");
			data.put("event", "AUDIT INVESTIGATION COMPLETION");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void auditClosureCompleteNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo, BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try{
			System.out.println("auditClosureCompleteNotification -------------");
			HttpSession session =  event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			// Same as the investigation completion alert, with the closure completion key.
			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");
			BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id",auditFieldWorkId), "thread");
			System.out.println("auditFieldWorkInfo : "+auditFieldWorkInfo);
			data.put("auditFieldWorkInfo", auditFieldWorkInfo);
			data.put("appKey","AUDIT CLOSURE COMPLETION");
			data.put("event", "AUDIT CLOSURE COMPLETION");
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Announces the reopened task; the payload holds the task thread and taskType.
	 */
	private void additionalDocRequestNotification(ActionEvent event, BasicDBObject taskThread, String taskType) {
		try{
			System.out.println("IA Additional Document Request Notification -------------");
			HttpSession session =  event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("taskThread",taskThread).append("taskType", taskType).append("senderProfile", senderProfile.toString()); 
			data.put("appKey","IA ADDITIONAL DOC REQUEST");
			data.put("event", "create");
			ActionEvent sendEventObj = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			sendEventObj.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(sendEventObj);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the threads listed in toBeActivated and sets their processNextStepUser to the
	 * observers.
	 */
	private void updateNextUserOfAuditInvestigation(MongoDBManager m_mongoMgr, BasicDBObject recentData,
			BasicDBList assignToAuditObserver) {
		try{
			String toActivateThreadIds =recentData.keySet().contains("toBeActivated") ? recentData.getString("toBeActivated"):"";
			BasicDBList auditInvestigationIds = new BasicDBList();
			if(!toActivateThreadIds.equals("")){
				// The value is split on commas without trimming, so "101,102" gives 101 and 102,
				// while "101, 102" fails to parse and the catch skips the update.
				for(String id : toActivateThreadIds.split(",")){
					auditInvestigationIds.add(Integer.parseInt(id));
				}
			}
			if(auditInvestigationIds.size() > 0){
			m_mongoMgr.update(new BasicDBObject("id",new BasicDBObject("$in",auditInvestigationIds)), new BasicDBObject("$set", new BasicDBObject("active",true).append("recentData.processNextStepUser", assignToAuditObserver)),false,true,"thread");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Opens Audit Validation and Close Out and sets its assignedTo, skipping the write when no
	 * such step is found.
	 */
	private void activeAuditClouser(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBList assignToAuditObserver) {
		try{
			BasicDBObject parentConfig = (BasicDBObject) (parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBObject());
			BasicDBList childThreads = (BasicDBList) (parentConfig.keySet().contains("childThreads")?parentConfig.get("childThreads"):new BasicDBList());
			int auditClouserId = getStepId(parentInfo, "Audit Validation and Close Out");
			if(auditClouserId != 0){
			m_mongoMgr.update(new BasicDBObject("id",auditClouserId), new BasicDBObject("$set", new BasicDBObject("active",true).append("recentData.assignedTo",assignToAuditObserver)),false,true,"thread");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

  /**
   * Sets processNextStepUser on the current thread.
   */
  private void updateNextUserOfAuditScope(MongoDBManager m_mongoMgr, int threadId, BasicDBList assignToAuditee) {
	try{ 
		 System.out.println("updateNextUserOfAuditScope---------"+threadId);
			m_mongoMgr.update(new BasicDBObject("id",threadId), new BasicDBObject("$set",new BasicDBObject("recentData.processNextStepUser",assignToAuditee)),false,true,"thread");
	}catch (Exception e) {
		e.printStackTrace();
 	}	
 }

  private void activeAuditInvestigation(BasicDBObject recentData,
	 		MongoDBManager m_mongoMgr, BasicDBList assignToAuditee) {
	try{
		// Same parsing as updateNextUserOfAuditInvestigation, but a null value counts as empty and
		// the threads get assignedTo instead.
		String toActivateThreadIds = (String) (recentData.keySet().contains("toBeActivated") &&  recentData.get("toBeActivated") != null ? recentData.get("toBeActivated") : "");
		BasicDBList toActivateThread = new BasicDBList();
		if(!toActivateThreadIds.equals("")){
			 String [] threads = toActivateThreadIds.split(",");
			  for(String id:threads) toActivateThread.add(Integer.parseInt(id));
			if(toActivateThread.size() > 0){
				m_mongoMgr.update(new BasicDBObject("id",new BasicDBObject("$in",toActivateThread)), new BasicDBObject("$set",new BasicDBObject("active",true).append("recentData.assignedTo",assignToAuditee)),false,true,"thread");
			}
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
 }
	
  /**
   * Reloads the parent instead of using the parentInfo field, and collects the ids of all children
   * whose bundleId is greater than the one being saved.
   */
  private void inactiveNextSteps(MongoDBManager m_mongoMgr,BasicDBObject availData, int parentId){
	System.out.println("-----------------Inside inactiveNextsteps---------");
	BasicDBObject parentData = getParentInfo(m_mongoMgr, availData);
	BasicDBList childThreads = (BasicDBList)((BasicDBObject)parentData.get("configData")).get("childThreads");
	Iterator<Object> itr = childThreads.iterator();
	BasicDBList nxtStepIds = new BasicDBList();
	while(itr.hasNext()) {
		 BasicDBObject curChildObj = (BasicDBObject)itr.next();
		if(Integer.parseInt(curChildObj.getString("bundleId")) > bundleId)
		 nxtStepIds.add(Integer.parseInt(curChildObj.getString("id")));
	 }
	BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in",nxtStepIds));
     System.out.println("proceeding for deactivating ids -->>"+nxtStepIds);
     BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active",false));
     // Updates all matched children; an empty id list matches nothing.
     m_mongoMgr.update(cond, set, false, true, "thread");
 }

}

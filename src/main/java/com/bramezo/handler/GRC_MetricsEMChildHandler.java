/*
 * Drives a multi-step monitoring workflow kept in the MongoDB collection "thread". Each step is a
 * child thread of a parent, and the parent's configData.childThreads lists every step's id,
 * bundleId and displayName. execute takes one step's submitted data, records it as the parent's
 * stepInProgress and then branches on bundle ids 6072 to 6078. Each branch updates the parent's
 * monitoringProgress, activates or fills later step threads, syncs the related task threads and
 * queues alert-engine notifications. The fields finalSubmit, bundleId and parentInfo are set by
 * execute and then read, and sometimes changed, by the helpers, so the helpers depend on execute
 * having run first in the same call.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GRC_MetricsEMChildHandler implements
		IHandler {
	private static Logger 							LOGGER = LoggingManager.getLoggerByName("bramezo");									
	/**
	 * Every read and write in this class goes through this manager instance, and every one of them
	 * names the collection "thread".
	 */
	MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
	/**
	 * Starts from the event's finalSubmit flag and is overridden by a finalSubmit value in the
	 * submitted data. updateMonitoringProgress reads it to pick which step counts as completed,
	 * and activateAuditValidationStep may set it back to false partway through a call.
	 */
	boolean finalSubmit;
	/**
	 * Bundle id of the step being handled, copied from the request on every call.
	 * inactiveNextSteps deactivates children with a larger bundle id, and updateMonitoringProgress
	 * uses it, or the value one below it, as the completed step.
	 */
	int bundleId=0;
	/**
	 * Parent thread document loaded in execute. Helpers read recentData and
	 * configData.childThreads from it, and updateMonitoringProgress edits its childThreads list in
	 * memory before writing it back, so later calls in the same request see those edits.
	 */
	BasicDBObject parentInfo = new BasicDBObject();

	/**
	 * On thread creation the step data sits at the top level of data, under recentData, and only
	 * scope fields are copied from the parent. On a first or later reply the new values come from
	 * newRecentData and the previous saved thread comes from data.data. Then every later step is
	 * deactivated, and the branch for the current bundle id updates progress and the following
	 * steps. Exceptions from the config read, the session lookups and the unguarded field reads
	 * propagate to the caller.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		System.out.println("----------Executing GRC_MetricsEMChildHandler-------mode : "+ mode + "----------");
		BasicDBObject availData = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		int threadId =0;
		String FS = File.separator;
		// The event's flag is only a default; the check after the parent lookup lets the submitted
		// data's own finalSubmit replace it.
		boolean flag = event.getBoolean("finalSubmit");
        finalSubmit = flag;
		System.out.println("finalSubmit --->>> "+finalSubmit);
		// The properties file is decrypted and parsed before anything is written, so a decrypt or
		// parse failure aborts execute with no database change.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() +FS + "WEB-INF" + FS+ "classes" +FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject supDocConfig = new BasicDBObject();
		BasicDBObject config= new BasicDBObject();
		String ownerId="";
		// Creation mode reads the thread id from "id", while reply modes read it from "threadId";
		// both take bundleId from the top level of data.
		if(mode==IHandler.ON_THREAD_CREATED){
			availData= (BasicDBObject)data.get("recentData");
			config=(BasicDBObject)(data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId=data.getInt("id");
			bundleId=data.getInt("bundleId");
			ownerId= data.getString("ownerId");
		}else{
			// In reply modes, oldAvailData is the recentData last saved for this thread. The
			// reject-count comparisons below use it to tell which rejections are new in this
			// submission.
			availData= (BasicDBObject)data.get("newRecentData");
			BasicDBObject dataAvail=(BasicDBObject)(data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			oldAvailData= (BasicDBObject)dataAvail.get("recentData");
			config=(BasicDBObject)(dataAvail.keySet().contains("configData") ? dataAvail.get("configData") : new BasicDBObject());
			threadId=data.getInt("threadId");
			bundleId=data.getInt("bundleId");
			ownerId= dataAvail.getString("ownerId");

		}

		// Loaded from the parentId inside the step data. When that key is absent, the lookup uses
		// id 0.
		parentInfo = getParentInfo(m_mongoMgr,availData);

		// A finalSubmit key in the step data takes priority over the flag carried on the event.
		if(availData.keySet().contains("finalSubmit"))
            finalSubmit = availData.getBoolean("finalSubmit");

		if(mode==IHandler.ON_THREAD_CREATED){
			int parentId = (availData.keySet().contains("parentId")) ? availData.getInt("parentId") : 0;
			// Creation only copies scope fields from the parent into the new thread; none of the
			// bundle branches run in this mode.
			updateAuditScope(m_mongoMgr, parentId, availData, threadId);
		}else if(mode==IHandler.ON_FIRST_REPLY || mode==IHandler.ON_NEXT_REPLY){

			int parentId = (availData.keySet().contains("parentId")) ? availData.getInt("parentId") : 0;
			

			// Runs before any branch, so a reply to an earlier step reopens the flow. For example,
			// replying on bundle 6073 sets active false on the children with bundle ids 6074 to
			// 6078.
			inactiveNextSteps(m_mongoMgr, availData, parentId);
			String monitoringProgress = "";
			BoxChildProcess childProcess = new BoxChildProcess(event, availData, config, threadId, mode, ownerId, bundleId,parentInfo ,data);
			System.out.println("child update-->>>"+availData);
			System.out.println("bundleId-->>>"+bundleId);
			// Written before the branches and again after them, so the parent's stepInProgress
			// names this bundle both while the branch helpers run and after they finish.
			m_mongoMgr.update(new BasicDBObject("id",parentId),new BasicDBObject("$set",new BasicDBObject("recentData.stepInProgress",bundleId)), false, false, "thread");
			// Bundle 6072 handles review of the requested documents. It sets super-admin statuses,
			// pushes the review grid to the open document-request tasks, and then either completes
			// the step or records progress that depends on rejections.
			if(bundleId==6072){
				HttpSession session = event.getSession(false);
				// Requires an existing session that holds a roleNames JSONArray. The check is a
				// substring match on the array's JSON text, so any role name containing "Super
				// Admin" passes.
				JSONArray roleNames = (JSONArray) session.getAttribute("roleNames");
				boolean superAdmin = roleNames.toString().contains("Super Admin")?true:false;
				String taskType="EM Metrics Document Requests";
					
				if(superAdmin){
					changeStatusForSuperAdmin(m_mongoMgr,availData,threadId); //superAdmin
				}

				// Each row's review may be stored as a one-element list or as a plain string. The
				// value found is put into reviews at the row's index, and rows without a review
				// leave null. The whole grid, not the extracted values, is what
				// updateAssociatedTask writes to the tasks.
				if(availData.containsField("filesReviewGrid")){
					BasicDBList reviewList = (BasicDBList)availData.get("filesReviewGrid");	
					System.out.println("filesReviewGrid -- >>"+reviewList);
					int len = reviewList.size();
					String[] reviews = new String[len];
					BasicDBObject reviewObj;

					for(int i = 0; i < reviewList.size(); i++) {

						reviewObj = (BasicDBObject)reviewList.get(i);
						if(reviewObj.keySet().contains("review")){

							// The check uses the value's text: ["Accept"] takes the first list
							// element, "Accept", while a plain " Accept " string is trimmed to
							// "Accept".
							if(reviewObj.get("review").toString().contains("[")){
								reviews[i] = (String) ((BasicDBList)(reviewObj.get("review"))).get(0); 
							}else{
								reviews[i] = ((String)reviewObj.get("review")).trim();
							}
						}
					}

	
					updateAssociatedTask(parentId, reviewList, taskType);
				}

				// The parent's recentData must contain wantToInvolveFO, because equals is called
				// on the value read from it.
				BasicDBObject recParentData = (BasicDBObject)parentInfo.get("recentData");
				// On final submit the steps run in this order: close the document-request tasks,
				// set progress with this bundle marked completed, activate the Sample Cases step,
				// and notify only when wantToInvolveFO is "Yes".
				if(finalSubmit){
					completeDocRequestedTask(parentId);
					monitoringProgress = "Documents Review Complete";
					updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
					activateSampleCasesStep(parentInfo,m_mongoMgr,availData,parentId);
					if((recParentData.getString("wantToInvolveFO")).equals("Yes"))
						docSubmissionCompleteNotification(event,availData,data,parentInfo,monitoringProgress);

				}else{
					if((recParentData.getString("wantToInvolveFO")).equals("Yes")){
						docsReviewNotification(event,availData,oldAvailData,data,parentInfo,"Initial Documents Review");
					}


					// Counts occurrences of the exact text ["Reject"] in each grid's string form.
					// For example, an old count of 1 and a new count of 2 moves progress to "Yet
					// To Submit Documents Through Task", while equal counts leave progress
					// unchanged.
					if(oldAvailData.keySet().contains("filesReviewGrid")){

						int oldRejCount = StringUtils.countMatches(oldAvailData.getString("filesReviewGrid"), "[\"Reject\"]");
						int newRejCount = StringUtils.countMatches(availData.getString("filesReviewGrid"), "[\"Reject\"]");
						if(newRejCount>oldRejCount){
							monitoringProgress = "Yet To Submit Documents Through Task";
							updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
						}						    
					}else{
						// With no earlier grid saved, any rejection at all counts as new.
						if(availData.keySet().contains("filesReviewGrid")){
							int newRejCount = StringUtils.countMatches(availData.getString("filesReviewGrid"), "[\"Reject\"]");
							if(newRejCount>0){
								monitoringProgress = "Yet To Submit Documents Through Task";
								updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
							}
						}
					}
				}
			}
			
		
			// Bundle 6073 decides on final submit how supporting documents are requested. The
			// process field must be present on the step data.
			if(bundleId==6073){
				monitoringProgress="";
				if(finalSubmit){
					monitoringProgress = "Supporting Documents Requested";	
					updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);

					// "Metrics" and "FDR Metrics" go to the monthly-trend grid builder, and every
					// other process value goes to the member sample-case builder.
					if((availData.getString("process")).equals("Metrics") || (availData.getString("process")).equals("FDR Metrics"))
						activateSupportingDocRequestStep(parentInfo,m_mongoMgr,availData,oldAvailData,parentId,event);
					else
                        activateAuditSupportingDocRequestStep(event,parentInfo,m_mongoMgr,availData,oldAvailData,parentId);

				}else{
					 // A non-final save puts back the previous progress label. With finalSubmit
					 // false, updateMonitoringProgress marks bundle 6072 as completed and 6073
					 // onward as not completed.
					 monitoringProgress = "Documents Review Complete";
					 updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
				}
			}

			// Bundle 6074 scores the sample document grid into the Field Work step first, whether
			// or not this is a final submit. It then reads the review grid, syncs tasks and sets
			// progress.
			if(bundleId==6074){
				HttpSession session = event.getSession(false);
				Boolean found = false;
				String taskType="EM Metrics Supporting Document Requests";
				activateFieldWorkRequestStep(parentInfo,m_mongoMgr,availData,oldAvailData,parentId);


				if(availData.containsField("sampleDocReviewsGrid")){
					// Reads the same row fields as the 6072 branch, so the review extraction works
					// the same way for list and string reviews.
					BasicDBList reviewList = availData.keySet().contains("sampleDocReviewsGrid") ? (BasicDBList)availData.get("sampleDocReviewsGrid"): (BasicDBList)availData.get("auditSampleDocumentGrid");
					int len = reviewList.size();
					String[] reviews = new String[len];
					BasicDBObject reviewObj;
					for(int i = 0; i < reviewList.size(); i++) {
						reviewObj = (BasicDBObject)reviewList.get(i);
						if(reviewObj.keySet().contains("review")){

							if(reviewObj.get("review").toString().contains("[")){
								reviews[i] = (String) ((BasicDBList)(reviewObj.get("review"))).get(0); 
							}else{
								reviews[i] = ((String)reviewObj.get("review")).trim();
							}
						}

					}
					// found becomes true at the first review that is null (no review key), empty
					// or "Reject". For example, reviews {"Accept", null} set it at the second
					// entry.
					for(String element : reviews) {
						if(element == null || element.equals("Reject")||(element.equals(""))){
							found = true;
							break;
						}
					}

					updateAssociatedTask(parentId, reviewList, taskType);
				}

				// Same parent precondition as in bundle 6072: wantToInvolveFO must be present.
				BasicDBObject recParentData = (BasicDBObject)parentInfo.get("recentData");

				// Final submit sets progress, closes the supporting-document tasks, notifies when
				// wantToInvolveFO is "Yes" and only then activates the Field Work step.
				if(finalSubmit){
					monitoringProgress = "Supporting Documents Review Complete";
					updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
					completeSupDocRequestedTask(parentId);
					if((recParentData.getString("wantToInvolveFO")).equals("Yes"))
						docSubmissionCompleteNotification(event,availData,data,parentInfo,monitoringProgress);

					activateFieldWorkStep(parentInfo,m_mongoMgr,availData,parentId);
				}else{
					if((recParentData.getString("wantToInvolveFO")).equals("Yes")){
						docsReviewNotification(event,availData,oldAvailData,data,parentInfo,"Supporting Documents Review");
					}

					// Same reject-count comparison as in bundle 6072, applied to
					// sampleDocReviewsGrid and its supporting-document progress label.
					if(oldAvailData.keySet().contains("sampleDocReviewsGrid")){

						int oldRejCount = StringUtils.countMatches(oldAvailData.getString("sampleDocReviewsGrid"), "[\"Reject\"]");
						int newRejCount = StringUtils.countMatches(availData.getString("sampleDocReviewsGrid"), "[\"Reject\"]");
						if(newRejCount>oldRejCount){
							monitoringProgress = "Yet To Submit Supp Documents Through Task";
							updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
						}
					}else{
						if(availData.keySet().contains("sampleDocReviewsGrid")){
							int newRejCount = StringUtils.countMatches(availData.getString("sampleDocReviewsGrid"), "[\"Reject\"]");
							if(newRejCount>0){
								monitoringProgress = "Yet To Submit Supp Documents Through Task";
								updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
							}
						}
					}
				}
			
			}

			// Bundle 6075 recounts deficiencies on every save, final or not, before deciding
			// whether the CAPs step is activated.
			if(bundleId==6075){

				countDeficienciesFound(parentInfo,m_mongoMgr,availData,parentId);
				
				if(finalSubmit){
					monitoringProgress = "Field Work - Deficiencies Submitted";	
					updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
					activateCAPsStep(parentInfo,m_mongoMgr,availData,parentId);
				}else{
					monitoringProgress = "Supporting Documents Review Complete";
					updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
				}
			}

			// Bundle 6076 on final submit may itself set progress and clear finalSubmit when
			// linked CAPs are still open. A non-final save sets the previous label here.
			if(bundleId==6076){

				if(finalSubmit)
					activateAuditValidationStep(parentInfo,m_mongoMgr,availData,parentId);
				else{
					monitoringProgress = "Field Work - Deficiencies Submitted";
					updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
				}
			}

			// Bundle 6077 on final submit marks validation done and activates the Final Review and
			// Closure step; otherwise progress falls back to pending validation.
			if(bundleId==6077){
				if(finalSubmit){
					monitoringProgress = "Monitoring Validated";
					updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
					activateAuditClosureStep(parentInfo,m_mongoMgr,availData,parentId);
				}else{
					monitoringProgress = "Monitoring Validation Pending";
					updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
				}
			}

			// Bundle 6078 on final submit closes the monitoring: it sets progress, marks the
			// closure step Submitted and sends the closure alert.
			if(bundleId==6078){
				if(finalSubmit){
					
					monitoringProgress = "Monitoring Closed";
					updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
					updateClosureStep(parentInfo,m_mongoMgr,availData,parentId);
					monitoringClosureNotification(event,availData,data,parentInfo);
				}else{
					monitoringProgress = "Monitoring Validated";
					updateMonitoringProgress(parentId,m_mongoMgr, monitoringProgress);
				}
			}
			m_mongoMgr.update(new BasicDBObject("id",parentId),new BasicDBObject("$set",new BasicDBObject("recentData.stepInProgress",bundleId)), false, false, "thread");
		}
	}

/**
 * Reloads the parent rather than using the parentInfo field, then collects the ids of children
 * whose bundleId is larger than the current one. Both bundleId and id are stored as strings in
 * childThreads and parsed here, so a non-numeric value throws. configData.childThreads must exist
 * on the parent. An empty id list makes the $in filter match no thread.
 */
private void inactiveNextSteps(MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId) {
	System.out.println("-----------------Inside inactiveNextsteps---------");
	BasicDBObject parentData = getParentInfo(m_mongoMgr, availData);
	BasicDBList childThreads = (BasicDBList)((BasicDBObject)(parentData.get("configData"))).get("childThreads");
	Iterator<Object> itr = childThreads.iterator();
	BasicDBList nxtStepIds = new BasicDBList();
	while(itr.hasNext()){
		BasicDBObject curChildObj = (BasicDBObject)itr.next();
		if(Integer.parseInt(curChildObj.getString("bundleId")) >bundleId){
			nxtStepIds.add(Integer.parseInt(curChildObj.getString("id")));
		}
	}
	
	// One update with $in switches off all later steps together.
	BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in",nxtStepIds));
	System.out.println("proceeding for deactivating ids -->>"+nxtStepIds);

	BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active", false));
	m_mongoMgr.update(cond, set, false, true, "thread");
}

/**
 * Counts new deficiencies and decides whether corrective action is needed. The counts go to the
 * current step's thread, and the Validation step's correctiveActionDescription is reset when it
 * holds only a placeholder. A date that fails to parse is caught at the end, which skips every
 * write.
 */
private void countDeficienciesFound(BasicDBObject parentInfo, MongoDBManager mongoMgr, BasicDBObject availData, int parentId) {
	try{
	BasicDBList deficiencies = (BasicDBList)(availData.keySet().contains("deficiencyDetailsGrid") ? availData.get("deficiencyDetailsGrid") : new BasicDBList());
	int defCount = 0;

	int validationStepId = getStepId(parentInfo,"Validation");
	BasicDBObject recParentData = (BasicDBObject)parentInfo.get("recentData");
	String monitoringReviewStartDate = recParentData.getString("monitoringReviewStartDate");
	SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
	// monitoringReviewStartDate must be in MM-dd-yyyy form. For example, "03-15-2019" gives
	// monitoringYear 2019.
	Date startDate = formatter.parse(monitoringReviewStartDate);
	Calendar cal = Calendar.getInstance();
	cal.setTime(startDate);
	int monitoringYear = cal.get(Calendar.YEAR);
	System.out.println("monitoringYear --->>>"+monitoringYear);

	BasicDBObject validationStepObj = mongoMgr.findOne(new BasicDBObject("id",validationStepId),new BasicDBObject(),"thread");
	System.out.println("validationStepObj -- >>"+validationStepObj);

	// The Validation step thread must exist and have recentData. A missing description is treated
	// as "".
	String correctiveActionDescription = ((BasicDBObject)validationStepObj.get("recentData")).keySet().contains("correctiveActionDescription") ? ((BasicDBObject)validationStepObj.get("recentData")).getString("correctiveActionDescription") : "";
	String correctiveActionRequired = "No";

	for(int i=0;i<deficiencies.size();i++){
		BasicDBObject obj = (BasicDBObject)deficiencies.get(i);
		System.out.println("obj no finalSubmit ---->>>>>"+obj);
		String conditionModal = "";
		String duplicate = "";
		String capRequired = "";
		// The shape is decided by conditionModal alone: when its text contains "[", all three
		// fields are read as one-element lists, otherwise as plain strings.
		if(obj.getString("conditionModal").contains("[")){
			conditionModal = ((BasicDBList)obj.get("conditionModal")).get(0).toString();
			duplicate = ((BasicDBList)obj.get("duplicate")).get(0).toString();
			capRequired = ((BasicDBList)obj.get("capRequired")).get(0).toString();
		}else{
			conditionModal = obj.getString("conditionModal");
			duplicate = obj.getString("duplicate");
			capRequired = obj.getString("capRequired");
		}
		// For example, rows {CAR, No, Yes}, {Observation, No, Yes} and {No-CAP, No, No} give
		// defCount 2 and correctiveActionRequired "Yes", set by the first row only.
		if(!conditionModal.equals("Observation") && (duplicate.equals("No")))
			defCount++;
		if(!conditionModal.equals("Observation") && !conditionModal.equals("No-CAP") && (duplicate.equals("No")) && (capRequired.equals("Yes"))){
			correctiveActionRequired = "Yes";
		}
	}

	BasicDBObject update = new BasicDBObject();

	// A positive count is stored as a number, while the zero case stores the string "0" along with
	// "No".
	if(defCount>0){
		update.append("recentData.noOfDeficienciesIdentified", defCount);
		update.append("recentData.deficienciesIdentified", "Yes");
		// Only the placeholders "", "NA" and "N/A" are overwritten; any other entered description
		// stays. With deficiencies it becomes "". With none it becomes "N/A" for start years
		// before 2020 and "NA" from 2020 on, so 2019 gives "N/A".
		if(correctiveActionDescription.equals("") || correctiveActionDescription.equals("NA") || correctiveActionDescription.equals("N/A"))
		mongoMgr.update(new BasicDBObject("id",validationStepId),new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionDescription","")), false, false, "thread");	
	}else{
		update.append("recentData.noOfDeficienciesIdentified", "0");
		update.append("recentData.deficienciesIdentified", "No");
		if(correctiveActionDescription.equals("") || correctiveActionDescription.equals("NA") || correctiveActionDescription.equals("N/A"))
			mongoMgr.update(new BasicDBObject("id",validationStepId),new BasicDBObject("$set",new BasicDBObject("recentData.correctiveActionDescription",monitoringYear<2020 ? "N/A" : "NA")), false, false, "thread");
	}
	update.append("recentData.correctiveActionRequired", correctiveActionRequired);
	// Targets the current step's own thread, whose id is read as an int from availData.
	mongoMgr.update(new BasicDBObject("id",availData.getInt("bramezoUID")),new BasicDBObject("$set",update), false, false, "thread");
	}catch(ParseException e){
		e.printStackTrace();
	}
}

/**
 * Builds one alert payload from the step data, the raw request (threadInfo), the parent and the
 * sender profile taken from the session. It wraps the payload in a one-element list, serialises
 * that into the "src" parameter of a fresh ActionEvent and runs the alert engine policy on it. Any
 * exception, including a missing session or profile, is printed and swallowed, so the database
 * updates already made stay in place.
 */
private void monitoringClosureNotification(ActionEvent sourceEvent,
		BasicDBObject recentData, BasicDBObject threadInfo,
		BasicDBObject parentInfo) {
	try {
		System.out.println("monitoringClosureNotification ------------->");
		HttpSession session = sourceEvent.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData)
		.append("threadInfo", threadInfo)
		.append("senderProfile",senderProfile.toString())
		.append("parentInfo", parentInfo);
		data.put("appKey", "MONITORING CLOSURE NOTIFICATION");
		data.put("sender", "auditor");
		data.put("event", "update");
		ActionEvent event  = new ActionEvent();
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
 * Same alert pattern as the closure notice. The new step data is sent under both recentData and
 * availData, together with the previous data and the review-step label passed by the caller, such
 * as "Initial Documents Review".
 */
private void docsReviewNotification(ActionEvent sourceEvent,
		BasicDBObject recentData, BasicDBObject oldAvailData, BasicDBObject threadInfo,
		BasicDBObject parentInfo, String step) {
	try {
		System.out.println("docsReviewNotification -------------"+step+"------->>"+threadInfo);
		HttpSession session = sourceEvent.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData)
								.append("oldAvailData", oldAvailData)
								.append("availData", recentData)
								.append("senderProfile",senderProfile.toString())
								.append("parentInfo", parentInfo)
								.append("reviewStep", step)
								.append("threadInfo", threadInfo);
		data.put("appKey", "MONITORING DOCS REVIEW");
		data.put("event", "update");
		ActionEvent event  = new ActionEvent();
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
 * Matches task threads by parentThreadId and a taskType equal to the one-element list built here,
 * then marks every match Completed and inactive in a single update.
 */
private void completeDocRequestedTask(int parentId) {
		BasicDBList taskType = new BasicDBList();
		taskType.add("EM Metrics Document Requests");
		BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType",taskType);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.taskStatus","Completed").append("active",false));
			System.out.println("condition:::"+cond);
			System.out.println("update::"+update);
			m_mongoMgr.update(cond, update, false, true, "thread");
	}

	/**
	 * Same as the document-request completion, but for tasks typed "EM Metrics Supporting Document
	 * Requests".
	 */
	private void completeSupDocRequestedTask(int parentId) {
		BasicDBList taskType = new BasicDBList();
		taskType.add("EM Metrics Supporting Document Requests");
		BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType",taskType);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.taskStatus","Completed").append("active",false));
			System.out.println("condition:::"+cond);
			System.out.println("update::"+update);
			m_mongoMgr.update(cond, update, false, true, "thread");
	}
	

	/**
	 * Copies the reviewed grid into every matching task, then reactivates it with status Pending.
	 * "EM Metrics Document Requests" maps to filesReviewGrid, and any other type maps to
	 * sampleDocReviewsGrid. The same one-element taskType list is used as the match value.
	 */
	private void updateAssociatedTask(int parentId, BasicDBList reviewList, String taskType) {
		System.out.println("--------inside updateAssociatedTask---------");
		System.out.println("parentId--"+parentId);
		System.out.println("reviewList--"+reviewList);
		String gridType = "";
		if(taskType.equals("EM Metrics Document Requests"))
			gridType = "filesReviewGrid";
		else
			gridType = "sampleDocReviewsGrid";

		BasicDBList taskTypeObj = new BasicDBList();
		taskTypeObj.add(taskType);

		BasicDBObject cond = new BasicDBObject("recentData.parentThreadId",parentId).append("recentData.taskType",taskTypeObj);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData."+gridType,reviewList).append("active",true).append("recentData.taskStatus","Pending") );
				System.out.println("condition:::"+cond);
			System.out.println("update::"+update);
			m_mongoMgr.update(cond, update, false, true, "thread");
	}

/**
 * Follows the same alert pattern with its own appKey and the event label "create/update", without
 * a sender field.
 */
private void auditSampleCaseNotificationToFO(ActionEvent sourceEvent,
		BasicDBObject recentData, BasicDBObject threadInfo,BasicDBObject parentInfo) {
	try {
		System.out.println("auditScopeAssignmentNotification -------------");
		HttpSession session = sourceEvent.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData)
								.append("threadInfo", threadInfo)
								.append("senderProfile",senderProfile.toString())
								.append("parentInfo", parentInfo);
		data.put("appKey", "MONITORING SAMPLE CASES DOCUMENT REQUEST");
		data.put("event", "create/update");
		ActionEvent event  = new ActionEvent();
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
 * The appKey is set only for the two "Under Review" statuses; any other status is sent without
 * one. auditStatus is written twice with the same value.
 */
private void docSubmissionNotification(ActionEvent sourceEvent,
		BasicDBObject recentData, BasicDBObject threadInfo,BasicDBObject parentInfo, String auditStatus) {
	try {
		System.out.println("docSubmissionCompleteNotification -------------");
		HttpSession session = sourceEvent.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData)
										.append("threadInfo", threadInfo)
										.append("senderProfile",senderProfile.toString())
										.append("parentInfo", parentInfo)
										.append("auditStatus",auditStatus);
			if(auditStatus.equals("Documents Under Review") || auditStatus.equals("Supporting Documents Under Review")){
				data.put("appKey", "DOCUMENT SUBMISSION NOTIFICATION MONITORING");
			}
		
		data.put("auditStatus",auditStatus);
		data.put("sender", "auditor");
		data.put("event", "update");
		ActionEvent event  = new ActionEvent();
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
 * Used by bundles 6072 and 6074 with exactly the two "Review Complete" labels that select the
 * appKey. The status travels as monitoringStatus.
 */
private void docSubmissionCompleteNotification(ActionEvent sourceEvent,
		BasicDBObject recentData, BasicDBObject threadInfo,BasicDBObject parentInfo, String auditStatus) {
	try {
		System.out.println("docSubmissionCompleteNotification -------------");
		HttpSession session = sourceEvent.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		BasicDBObject data = new BasicDBObject("recentData",recentData)
										.append("threadInfo", threadInfo)
										.append("senderProfile",senderProfile.toString())
										.append("parentInfo", parentInfo)
										.append("monitoringStatus",auditStatus);
		if(auditStatus.equals("Documents Review Complete") || auditStatus.equals("Supporting Documents Review Complete")){
				data.put("appKey", "IM DOCUMENT SUBMISSION COMPLETED NOTIFICATION");
			}
		data.put("event", "update");
		ActionEvent event  = new ActionEvent();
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
 * Combines the grid's sampleReview values into one state: any "Reject" wins and stops the scan,
 * otherwise any "Accept" gives Accept, and an empty grid stays notGiven. review is only ever
 * assigned string literals, so the == tests compare those same interned constants.
 */
private void changeStatusForSuperAdminInSupportingDoc(
		MongoDBManager m_mongoMgr, BasicDBObject availData, int threadId
		) {
	String review="notGiven";
	BasicDBList sampleDocumentGrid=(BasicDBList)availData.get("sampleDocumentGrid");
	Iterator<Object> it = sampleDocumentGrid.iterator();
	while(it.hasNext()){
		BasicDBObject result = (BasicDBObject) it.next();
		
			if(result.getString("sampleReview").equals("Reject")){
					review="Reject";
					break;	
			}
			if(result.getString("sampleReview").equals("Accept")){
					review="Accept";	
			}
	}


	// Transition table, checked in order. docSubmittedStatus "In Progress" with no accept sets
	// Submitted/In Progress, and with Accept sets Submitted/Submitted. Otherwise, subProcessStatus
	// "In Progress" with Accept sets Submitted/Submitted, and without it sets In
	// Progress/Submitted. Both status fields must be present when reached.
	if(availData.getString("docSubmittedStatus").equals("In Progress") && (review=="notGiven"|| review=="Reject")){
		BasicDBObject cond = new BasicDBObject("id",threadId);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","In Progress"));		
		m_mongoMgr.update(cond, update, false, true, "thread");

	}else if (availData.getString("docSubmittedStatus").equals("In Progress") && review=="Accept"){
		BasicDBObject cond = new BasicDBObject("id",threadId);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));		
		m_mongoMgr.update(cond, update, false, true, "thread");
	}
	else if (availData.getString("subProcessStatus").equals("In Progress") && review=="Accept"){
		BasicDBObject cond = new BasicDBObject("id",threadId);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));		
		m_mongoMgr.update(cond, update, false, true, "thread");
	}
	else if (availData.getString("subProcessStatus").equals("In Progress") && (review=="notGiven"|| review=="Reject")){
		BasicDBObject cond = new BasicDBObject("id",threadId);
		BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","In Progress").append("recentData.subProcessStatus","Submitted"));		
		m_mongoMgr.update(cond, update, false, true, "thread");
	}
}

	/**
	 * Same combining rule and transition table as the supporting-document version, applied to
	 * requestedDocumentGrid and its review field. Every row must carry a review value, because
	 * equals is called on it.
	 */
	private void changeStatusForSuperAdmin(
			MongoDBManager m_mongoMgr, BasicDBObject availData, int threadId
			) {
		String review="notGiven";
		BasicDBList requestDocumentGrid=(BasicDBList)availData.get("requestedDocumentGrid");
		Iterator<Object> it = requestDocumentGrid.iterator();
		while(it.hasNext()){
			BasicDBObject result = (BasicDBObject) it.next();
			
				if(result.getString("review").equals("Reject")){
						review="Reject";
						break;	
				}
				if(result.getString("review").equals("Accept")){
						review="Accept";	
				}
		}
		System.out.println("review::"+review);

		// Called from bundle 6072 only when the session user holds a Super Admin role; the status
		// pair written follows the same order of checks as above.
		if(availData.getString("docSubmittedStatus").equals("In Progress") && (review=="notGiven"|| review=="Reject")){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","In Progress"));		
			m_mongoMgr.update(cond, update, false, true, "thread");

		}else if (availData.getString("docSubmittedStatus").equals("In Progress") && review=="Accept"){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));		
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
		else if (availData.getString("subProcessStatus").equals("In Progress") && review=="Accept"){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","Submitted").append("recentData.subProcessStatus","Submitted"));		
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
		else if (availData.getString("subProcessStatus").equals("In Progress") && (review=="notGiven"|| review=="Reject")){
			BasicDBObject cond = new BasicDBObject("id",threadId);
			BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.docSubmittedStatus","In Progress").append("recentData.subProcessStatus","Submitted"));		
			m_mongoMgr.update(cond, update, false, true, "thread");
		}
	}

	/**
	 * Stores the label as a one-element list and recomputes completion flags on the parent's
	 * steps. The step counted completed is bundleId on final submit and bundleId-1 otherwise.
	 * Steps above it are set false and steps below it are left untouched. For example, bundle 6074
	 * without final submit marks 6073 true and 6074 to 6078 false. finalSubmit is read at call
	 * time, so clearing it first changes the result.
	 */
	private void updateMonitoringProgress(int parentId, MongoDBManager m_mongoMgr, String monitoringProgress) {
		System.out.println("inside update audit progress");
		BasicDBList monitoringProgressObj = new BasicDBList();
		monitoringProgressObj.add(monitoringProgress);
		BasicDBObject cond = new BasicDBObject("id", parentId);
		int currentBundleId = finalSubmit ? bundleId : (bundleId-1);
		// Edits the childThreads list held in the parentInfo field and writes the whole list back,
		// so several calls in one request build on each other's flags.
		BasicDBList childThreads = (BasicDBList)((BasicDBObject)parentInfo.get("configData")).get("childThreads");
		Iterator<Object> itr = childThreads.iterator();
		while(itr.hasNext()){
			BasicDBObject curChildObj = (BasicDBObject)itr.next();
			if(Integer.parseInt(curChildObj.getString("bundleId")) == currentBundleId){
				curChildObj.append("isCompleted",true);
			}
			if(Integer.parseInt(curChildObj.getString("bundleId")) > currentBundleId){
				curChildObj.append("isCompleted",false);
			}
		}

		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.monitoringProgress", monitoringProgressObj).append("configData.childThreads", childThreads));
		m_mongoMgr.update(cond, set, false, false, "thread");
	}

	/**
	 * Activates the Validation step when no CAP blocks it. When selfDisclosure is "No" it
	 * activates directly. Otherwise it looks up every linked CAP thread and activates only when
	 * all found CAPs are Closed; if not, it clears finalSubmit so progress marks the previous
	 * bundle completed. With selfDisclosure other than "No" and no capIds, nothing is written.
	 */
	private void activateAuditValidationStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,BasicDBObject availData, int parentId) {
		System.out.println("------CAPs----------");
		if(finalSubmit){
			String isCapAvailable = "No";
			int stepIdToBeActive = getStepId(parentInfo,"Validation");
			System.out.println("stepIdToBeActive from getStepID(): " + stepIdToBeActive);
			BasicDBList capIds = new BasicDBList();
			BasicDBList capsFound = new BasicDBList();
			// isCapAvailable becomes "Yes" when any mapping row has a non-empty capId. Each row
			// must carry capId, and selfDisclosure must be present.
			BasicDBList caps = (BasicDBList)availData.get("correctiveActionsMappingGrid");	
			String capRequired = availData.getString("selfDisclosure");

			if(caps != null && caps.size()>0){
				for(int i=0;i<caps.size();i++){
					BasicDBObject obj = (BasicDBObject)caps.get(i);
					if(!obj.getString("capId").equals("")){
						isCapAvailable = "Yes";
					}
				}
			}
			if(capRequired.equals("No"))	{
				m_mongoMgr.update(new BasicDBObject("id",stepIdToBeActive),new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.isCapAvailable",isCapAvailable)), false, false, "thread");	
				updateMonitoringProgress(parentId,m_mongoMgr, "Monitoring Validation Pending");
			}else{

				for(int capCnt = 0; caps != null && capCnt<caps.size(); capCnt++){
					BasicDBObject capDtl = (BasicDBObject)caps.get(capCnt);
					if(!capDtl.getString("capId").equals("")){
						capIds.add(Integer.parseInt(capDtl.getString("capId")));
					}	
				}
				if(capIds.size()>0){
					int noOfClosedCaps=0;
					// Only CAPStatus is projected. The closed count is compared with the number of
					// CAP threads found, so for three ids with two found and both Closed, the step
					// is activated.
					capsFound = m_mongoMgr.find(new BasicDBObject("id",new BasicDBObject("$in",capIds)),new BasicDBObject("recentData.CAPStatus",1),new BasicDBObject(),-1,-1,"thread", new BasicDBList());

					for(int found=0; found<capsFound.size();found++){
						BasicDBObject foundObj= (BasicDBObject)capsFound.get(found);
						// CAPStatus is stored as a list; only its first entry is compared with
						// "Closed".
						BasicDBList status = (BasicDBList)((BasicDBObject)foundObj.get("recentData")).get("CAPStatus");
						if((status.get(0).equals("Closed")))
							noOfClosedCaps = noOfClosedCaps + 1;
					}

					if(noOfClosedCaps==capsFound.size()){
						m_mongoMgr.update(new BasicDBObject("id",stepIdToBeActive),new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.isCapAvailable",isCapAvailable)), false, false, "thread");	
						updateMonitoringProgress(parentId,m_mongoMgr, "Monitoring Validation Pending");
					}else{
						 finalSubmit = false;
						 updateMonitoringProgress(parentId,m_mongoMgr, "Monitoring Complete and Cap Pending");
					}
				}
			}
		}
	}

/**
 * Runs only on final submit and marks the Final Review and Closure step's subProcessStatus as
 * Submitted without changing its active flag.
 */
private void updateClosureStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId) {
		System.out.println("------Final Review and Closure----------");
		if(finalSubmit){
			int closureStepId = getStepId(parentInfo,"Final Review and Closure");
			m_mongoMgr.update(new BasicDBObject("id",closureStepId),new BasicDBObject("$set", new BasicDBObject("recentData.subProcessStatus", "Submitted")), false, false, "thread");	
		}
	}

	/**
	 * Sets the same Final Review and Closure step active; the bundle 6077 branch reaches this only
	 * on final submit.
	 */
	private void activateAuditClosureStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,BasicDBObject availData, int parentId) {
		System.out.println("------Validation----------");
		if(finalSubmit){
		
			int finalReviewandClosure = getStepId(parentInfo,"Final Review and Closure");
			m_mongoMgr.update(new BasicDBObject("id",finalReviewandClosure),new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");	
		}
	}

	/**
	 * Brings the CAPs step in line with the deficiency grid. A qualifying deficiency has
	 * capRequired containing Yes, duplicate containing No and conditionModal containing CAR; these
	 * text tests match both list and plain string values. A qualifying deficiency with no CAP row
	 * gets a copied row and a mapping row with blank issueId and capId. A deficiency that already
	 * has a CAP row and a mapping with a capId is replaced in place, or has both rows removed when
	 * it no longer qualifies. Rows whose deficiency is gone are then pruned.
	 */
	private void activateCAPsStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,BasicDBObject availData, int parentId) {
		System.out.println("------activateCAPsStep----------");
		if(finalSubmit){
			BasicDBList deficiencies = (BasicDBList)(availData.keySet().contains("deficiencyDetailsGrid") ? availData.get("deficiencyDetailsGrid") : new BasicDBList());
			
			int capsStepId = getStepId(parentInfo,"CAPs");
			
			BasicDBObject capsThread = m_mongoMgr.findOne(new BasicDBObject("id", capsStepId), "thread");

			BasicDBList correctiveActionsGrid = ((BasicDBObject)capsThread.get("recentData")).get("correctiveActionsGrid") == null ? new BasicDBList() : (BasicDBList)((BasicDBObject)capsThread.get("recentData")).get("correctiveActionsGrid");
			BasicDBList capsMapList = ((BasicDBObject)capsThread.get("recentData")).get("correctiveActionsMappingGrid") == null ? new BasicDBList() : (BasicDBList)((BasicDBObject)capsThread.get("recentData")).get("correctiveActionsMappingGrid");

			for(int i=0;i<deficiencies.size();i++){
				
				BasicDBObject obj = (BasicDBObject)deficiencies.get(i);
				// Presence is decided by the last CAP row with the same deficiencyNo, as returned
				// by the lookup helper.
				boolean capExists = getObjectFromListByValue(correctiveActionsGrid,"deficiencyNo",obj.getString("deficiencyNo")).containsField("objFound");
				if(!capExists && (obj.get("capRequired").toString()).contains("Yes") && (obj.get("duplicate")).toString().contains("No") && (obj.get("conditionModal").toString()).contains("CAR") ){
					
					System.out.println("Helloooooo");
					correctiveActionsGrid.add(obj);
					BasicDBObject row =new BasicDBObject();
					// slNo is the deficiency's 1-based position, so the third deficiency gets slNo
					// 3.
					row.append("slNo", i+1).append("issueId", "").append("capId", "").append("defId", obj.getString("deficiencyNo"));
					capsMapList.add(row);

				}else if(capExists){
					System.out.println("correctiveActionsGrid --- >>>>"+correctiveActionsGrid);
					BasicDBObject resObj = getObjectFromListByValue(correctiveActionsGrid,"deficiencyNo",obj.getString("deficiencyNo"));
					BasicDBObject mapObj = getObjectFromListByValue(capsMapList,"defId",obj.getString("deficiencyNo"));
					// Requires a mapping row for every existing CAP row. A mapping with an empty
					// capId leaves the CAP row as it is.
					if(!"".equals(((BasicDBObject)(mapObj.get("objFound"))).getString("capId"))){

						if((obj.get("capRequired").toString()).contains("Yes") && (obj.get("duplicate")).toString().contains("No") &&  (obj.get("conditionModal").toString()).contains("CAR"))
							correctiveActionsGrid.set(resObj.getInt("sequence"),obj);
						else{
							// Both lists are shortened by the positions found earlier in this same
							// iteration, so the CAP row and its mapping row leave together.
							correctiveActionsGrid.remove(resObj.getInt("sequence"));
							capsMapList.remove(mapObj.getInt("sequence"));
						}
					}	
				}

				// Walks backwards so that removing an index does not shift rows still to be
				// checked. It runs inside the deficiency loop, once per deficiency.
				for(int j=correctiveActionsGrid.size()-1;j>=0;j--){
					BasicDBObject capObj = (BasicDBObject)correctiveActionsGrid.get(j);
					if(!getObjectFromListByValue(deficiencies,"deficiencyNo",capObj.getString("deficiencyNo")).containsField("objFound"))
						correctiveActionsGrid.remove(j);	
				}

			}

			// The CAPs step receives the parent's monitoringStartDate along with both grids, and
			// it is activated in the same update.
			BasicDBObject parentRecentData = (BasicDBObject)(parentInfo.keySet().contains("recentData")? parentInfo.get("recentData"):  new BasicDBObject());
			String monitoringStartDate = parentRecentData.getString("monitoringStartDate");

			BasicDBObject cond = new BasicDBObject("id",capsStepId);
			BasicDBObject update =new BasicDBObject("$set",new BasicDBObject("active",true).append("recentData.correctiveActionsGrid",correctiveActionsGrid).append("recentData.correctiveActionsMappingGrid",capsMapList).append("recentData.monitoringStartDate",monitoringStartDate));
			System.out.println("cond : " +cond);
			System.out.println("update : " +update);
			m_mongoMgr.update(cond, update, false, false, "thread");

			// The current step's thread gets the mapping grid, and correctiveActionRequired is
			// "Yes" when at least one CAP row remains.
			int fieldWorkStepId = availData.getInt("bramezoUID");
			update =new BasicDBObject("recentData.correctiveActionsMappingGrid",capsMapList);
			if(correctiveActionsGrid.size()>0)
				update.append("recentData.correctiveActionRequired","Yes");
			else
				update.append("recentData.correctiveActionRequired","No");
			m_mongoMgr.update(new BasicDBObject("id",fieldWorkStepId),new BasicDBObject("$set",update), false, false, "thread");
		}
	}

	/**
	 * Returns {objFound: row, sequence: index} for the last row whose key equals value, or an
	 * empty object when none match, so callers test containsField("objFound"). Every row must
	 * carry the key. For example, deficiencyNo values D1, D2, D1 searched for D1 give sequence 2.
	 */
	private BasicDBObject getObjectFromListByValue(BasicDBList list, String key, String value){
		System.out.println("--------Inside getObjectFromListByValue----------");
		BasicDBObject resObj = new BasicDBObject();
		for(int objCounter=0; objCounter<list.size(); objCounter++){

			BasicDBObject curObj = (BasicDBObject)list.get(objCounter);
			if((curObj.getString(key)).equals(value)){

				resObj.append("objFound", curObj).append("sequence" , objCounter);
			}
		}

		System.out.println("getObjectFromListByValue resObj --->>>"+resObj);

		return resObj;
	}

	/**
	 * Activates the Field Work step without checking finalSubmit; the bundle 6074 branch calls it
	 * only on final submit.
	 */
	private void activateFieldWorkStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId) {
		System.out.println("------Supporting Doc Submission and Review----------");
		
			int fieldWorkTempId = getStepId(parentInfo,"Field Work");
			m_mongoMgr.update(new BasicDBObject("id",fieldWorkTempId),new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");	
		
	}

	/**
	 * Builds the Supporting Doc step's sampleDocumentGrid from the selected sample cases. New rows
	 * get defaults and an all-Grey twelve-month yearTrend. Rows already present, matched by slNo,
	 * keep their data except docName and comment. For months before the review start month, trend
	 * slots are filled from this year's bundle 6074 threads with the same process and subProcess.
	 * The step is then activated and the case numbers are stored on Field Work.
	 */
	private void activateSupportingDocRequestStep(BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr, BasicDBObject availData,
			BasicDBObject oldAvailData, int parentId, ActionEvent event) throws JSONException {
		System.out.println("------activateSupportingDocRequestStep----------");
		
		try{
			int supDocSubmitStepId = getStepId(parentInfo,"Supporting Doc Submission and Review");
			BasicDBObject parentRecData = (BasicDBObject)parentInfo.get("recentData");

			String monitoringReviewStartDate = parentRecData.getString("monitoringReviewStartDate");

			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			Date strtDate = sdf.parse (monitoringReviewStartDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(strtDate);

			int month = cal.get(Calendar.MONTH)+1;
			int year = cal.get(Calendar.YEAR);

			// Finds every bundle 6074 thread for the same process, subProcess and year; their
			// monthValue and sampleDocumentGrid feed the backfill below.
			BasicDBList allMetricesForCurrentYear = m_mongoMgr.find(new BasicDBObject("bundleId",6074).append("recentData.process",availData.getString("process")).append("recentData.subProcess",availData.getString("subProcess")).append("recentData.yearValue",year),"thread",event.getSession());
			System.out.println("previousMetrics --->>>"+allMetricesForCurrentYear);

			BasicDBList newSampleCases  = (BasicDBList)availData.get("sampleCasesSelectedGrid");
			
			BasicDBList sampleCasesSelected =new BasicDBList();

			BasicDBObject supDocReviewStep = m_mongoMgr.findOne(new BasicDBObject("id",supDocSubmitStepId),"thread");
			BasicDBObject supDocReviewStepRecData = (BasicDBObject)supDocReviewStep.get("recentData");
			BasicDBList supDocSamples = (supDocReviewStepRecData.keySet().contains("sampleDocumentGrid")) ? (BasicDBList)(supDocReviewStepRecData.get("sampleDocumentGrid")) : new BasicDBList();

			// One slot per month, January first, separated by commas with no trailing comma; the
			// slot texts change length as colours replace Grey.
			String monthTrend = "Grey,Grey,Grey,Grey,Grey,Grey,Grey,Grey,Grey,Grey,Grey,Grey";
			BasicDBObject tempObj;
			BasicDBList newsupDocSamplesGrid = new BasicDBList();
			for(int i=0;i<newSampleCases.size();i++){
				BasicDBObject newSampleObj = (BasicDBObject)newSampleCases.get(i);
				String scn = newSampleObj.getString("scn");
				sampleCasesSelected.add(scn);

				StringBuilder builder = new StringBuilder(monthTrend);
				tempObj = new BasicDBObject();

				if(!getObjectFromListByValue(supDocSamples,"slNo",newSampleObj.getString("slNo")).containsField("objFound")){
					
					tempObj.append("slNo", newSampleObj.get("slNo"));
					tempObj.append("sampleCaseNumber",newSampleObj.get("scn"));
					tempObj.append("sampleDocumentDescription",newSampleObj.get("desc"));
					tempObj.append("documentName",newSampleObj.get("docName"));
					tempObj.append("comment",newSampleObj.get("comment"));
					tempObj.append("sampleDocument","");
					tempObj.append("sampleReview","");
					tempObj.append("action_view","");
					tempObj.append("requestedOn",new Date());
					// Target is chosen from text in the case number: "ENR02" or "MS 02" gives
					// "5%", "MS 01" gives "88%", "MS 03" gives "120s", and anything else gives
					// "95%". For example, "MS 03-A" gets "120s".
					tempObj.append("target",(!(newSampleObj.getString("scn").contains("ENR02") || newSampleObj.getString("scn").contains("MS 02"))) ? ((newSampleObj.getString("scn")).contains("MS 01") ? "88%" : ((newSampleObj.getString("scn")).contains("MS 03") ? "120s" :"95%")): "5%");
					tempObj.append("actual","No Data");
					tempObj.append("numerator","");
					tempObj.append("denominator","");
					tempObj.append("currentStatus","No Data");
					tempObj.append("yearTrend",monthTrend);

				}else{
		
					tempObj=(BasicDBObject)getObjectFromListByValue(supDocSamples,"slNo",newSampleObj.getString("slNo")).get("objFound");
					tempObj.append("documentName",newSampleObj.get("docName"));
					tempObj.append("comment",newSampleObj.get("comment"));
					builder = new StringBuilder(tempObj.getString("yearTrend"));

				}

				// January has no earlier months, so no backfill runs, and the trend keeps its seed
				// or stored value.
				if(month != 1){
					
					if(allMetricesForCurrentYear.size()>0){
						int metricIndex = 0;
						String finalTrend = tempObj.getString("yearTrend");

						while(metricIndex<allMetricesForCurrentYear.size()){

							BasicDBObject currObj = (BasicDBObject)allMetricesForCurrentYear.get(metricIndex);
							BasicDBObject recentData = (BasicDBObject)currObj.get("recentData");

							// Only metrics from months before the start month are copied. With
							// start month 4, threads for months 1 to 3 are used and later ones are
							// skipped.
							if(recentData.getInt("monthValue") != month && recentData.getInt("monthValue") < month){

								int index;
								// Month m's slot starts one character after the (m-1)th comma. For
								// monthValue 3, ordinalIndexOf(trend, ",", 1) finds the second
								// comma, at position 9 in an all-Grey trend, so the slot starts at
								// 10.
								if(recentData.getInt("monthValue")==1)
									index = 0;
								else
									index = ordinalIndexOf(finalTrend, ",", (recentData.getInt("monthValue")-2))+1;
								
								String currentStatus = "";
								if(recentData.get("sampleDocumentGrid")!=null){
									BasicDBList sampleCaselist = (BasicDBList)recentData.get("sampleDocumentGrid");
									if(i<sampleCaselist.size()){
										// Rows are paired by position i, not by slNo. "No Data"
										// becomes Grey, "GAP" becomes Yellow, and any other status
										// is copied as is. A missing row gives Grey.
										currentStatus =( ((BasicDBObject)sampleCaselist.get(i)).getString("currentStatus").equals("No Data")) ? "Grey" : (((BasicDBObject)sampleCaselist.get(i)).getString("currentStatus").equals("GAP")) ? "Yellow" : ((BasicDBObject)sampleCaselist.get(i)).getString("currentStatus");
									}else
										currentStatus = "Grey";
					
									// Months before December end at the next comma; December is
									// the last slot, which runs to the end of the string.
									if(recentData.getInt("monthValue") < 12){
										builder.replace(index, builder.indexOf(",",index), currentStatus);
									}else{
										builder.replace(index, builder.length(), currentStatus);
									}
								}else{
									if(recentData.getInt("monthValue") < 12){
										builder.replace(index, builder.indexOf(",",index), "Grey");
									}else{
										builder.replace(index, builder.length(), "Grey");
									}

								}
								// finalTrend is refreshed after every replacement because colour
								// names differ in length (Grey 4, Yellow 6, Red 3), and the next
								// slot index must be measured on the current text.
								tempObj.append("yearTrend",builder.toString());
								finalTrend = builder.toString();
							}else{
								System.out.println("No metrics for previous months to be added.");
								
							}

							metricIndex++;
							
						}
					}else{
						tempObj.append("yearTrend",monthTrend);
					}
				}
			
				newsupDocSamplesGrid.add(tempObj);
			}
			 // The grid is written first, then the step is activated, then Field Work gets the
			 // case numbers. An exception before these writes leaves all three unchanged, because
			 // the catch below only prints it.
			 m_mongoMgr.update(new BasicDBObject("id",supDocSubmitStepId),new BasicDBObject("$set", new BasicDBObject("recentData.sampleDocumentGrid", newsupDocSamplesGrid)), false, false, "thread");
	
			int fieldWorkStepId = getStepId(parentInfo,"Field Work");

			m_mongoMgr.update(new BasicDBObject("id",supDocSubmitStepId),new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");	
			m_mongoMgr.update(new BasicDBObject("id",fieldWorkStepId)   ,new BasicDBObject("$set", new BasicDBObject("recentData.sampleCases", sampleCasesSelected)), false, false, "thread");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the index of the (occurrence+1)th match, counting occurrence from 0, or -1 when
	 * there are fewer matches. For "a,b,c" with occurrence 1, the first pass finds 1, the counter
	 * drops to 0, and the second pass finds 3, which is returned.
	 */
	private int ordinalIndexOf(String text, final String search, int occurrence) {
    	int pos = -1;
    	do {
        	pos = text.indexOf(search, pos + 1);
    	} while (occurrence-- > 0 && pos != -1);
    	return pos;
	}

	/**
	 * Used for processes other than the metric ones. It records each selected member as name(id)
	 * and merges new sample case numbers into the Supporting Doc step's auditSampleDocumentGrid
	 * while refreshing names on existing rows. It then updates the open supporting-document task,
	 * if one exists, reopens it and sends a request alert. On final submit it also activates the
	 * step and stores the member list on Field Work.
	 */
	private void activateAuditSupportingDocRequestStep(ActionEvent event, BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, BasicDBObject oldAvailData, int parentId) {
		System.out.println("------Sample Cases----------");

		BasicDBList newSampleCases  = (BasicDBList)availData.get("auditSampleCasesSelectedGrid");
		BasicDBList oldSampleCases  = (BasicDBList)oldAvailData.get("auditSampleCasesSelectedGrid")== null ? new BasicDBList() : (BasicDBList)oldAvailData.get("auditSampleCasesSelectedGrid");
		BasicDBList sampleCasesSelected =new BasicDBList();
		BasicDBList sampleDocumentInfo = new BasicDBList();
		System.out.println("newSampleCases"+newSampleCases);
		System.out.println("oldSampleCases"+oldSampleCases);

		BasicDBList sampleCaseIds = (BasicDBList)(oldAvailData.get("sampleCases") ==null ?  new BasicDBList() : oldAvailData.get("sampleCases"));
		int supDocSubmitStepId = getStepId(parentInfo,"Supporting Doc Submission and Review");

		// ---- Adding newly selected sample cases and refreshing names of existing ones
		if(oldSampleCases!=null && newSampleCases!=null){
		System.out.println("new sample cases added.......");

		BasicDBObject supDocReviewStep = m_mongoMgr.findOne(new BasicDBObject("id",supDocSubmitStepId),"thread");
		BasicDBObject supDocReviewStepRecData = (BasicDBObject)supDocReviewStep.get("recentData");
		BasicDBList supDocSamples = ((BasicDBList)supDocReviewStepRecData.get("auditSampleDocumentGrid")== null? new BasicDBList() : (BasicDBList)supDocReviewStepRecData.get("auditSampleDocumentGrid"));
		BasicDBList newCasesForTask = new BasicDBList();
		for(int i=0;i<newSampleCases.size();i++){
			BasicDBObject reqDoc = (BasicDBObject)newSampleCases.get(i);
			sampleCasesSelected.add(reqDoc.getString("memberName")+"("+reqDoc.getString("memberId")+")");

			BasicDBObject newObj = new BasicDBObject();
			newObj.append(reqDoc.getString("sampleCaseNumber"), reqDoc.getString("memberName")).append("sampleDocumentName",reqDoc.getString("supportDocName"));
			sampleDocumentInfo.add(newObj);

			// Presence is tested by searching the text of the whole grid for the case number.
			// Unmatched cases go into both the step grid and newCasesForTask, and matched rows
			// only get their names refreshed.
			if(!(supDocSamples.toString().contains(reqDoc.getString("sampleCaseNumber")))){

				sampleCaseIds.add(reqDoc.getString("sampleCaseNumber"));
				supDocSamples.add(new BasicDBObject("sampleCaseNumber",reqDoc.getString("sampleCaseNumber")).append("documentName",reqDoc.getString("memberName")).append("sampleDocumentName",reqDoc.getString("supportDocName")).append("sampleDocument",new BasicDBList()).append("sampleDocumentDescription","").append("sampleReview",new BasicDBList()).append("action_view","").append("requestedOn",new Date()));
				newCasesForTask.add(new BasicDBObject("sampleCaseNumber",reqDoc.getString("sampleCaseNumber")).append("documentName",reqDoc.getString("memberName")).append("sampleDocumentName",reqDoc.getString("supportDocName")));
			}else{
				for(int supDocCnt = 0; supDocCnt<supDocSamples.size(); supDocCnt++){
					if(((BasicDBObject)(supDocSamples.get(supDocCnt))).getString("sampleCaseNumber").equals(reqDoc.getString("sampleCaseNumber"))){
						((BasicDBObject)(supDocSamples.get(supDocCnt))).append("documentName",reqDoc.getString("memberName")).append("sampleDocumentName",reqDoc.getString("supportDocName"));

					}
				}
			}
		}
		
		System.out.println("sampleDocumentInfo--->>>"+sampleDocumentInfo);

		 // Saves the merged grid and the per-case name list before the task lookup, so these
		 // changes persist even when no task is found.
		 m_mongoMgr.update(new BasicDBObject("id",supDocSubmitStepId),new BasicDBObject("$set", new BasicDBObject("recentData.auditSampleDocumentGrid", supDocSamples).append("recentData.sampleDocumentInfo", sampleDocumentInfo)), false, false, "thread");	
		// Checking to see if task is already created.

			BasicDBObject task = m_mongoMgr.findOne(new BasicDBObject("bundleId",6190).append("recentData.parentThreadId",parentId).append("recentData.taskType.0","EM Metrics Supporting Document Requests"),"thread");
			// An empty result means no supporting-document task has been created for this parent
			// yet, and the task sync is skipped.
			if(task.keySet().size()>0){
				BasicDBList sampleDocumentsInTask=(BasicDBList)((BasicDBObject)task.get("recentData")).get("auditSampleDocumentGrid");
				if(sampleDocumentsInTask!=null){
					for(int i= 0;i<sampleDocumentsInTask.size();i++){
						for(int j= 0;j<newSampleCases.size();j++){
							// Task rows take documentName from supportDocName when present, else
							// memberName. This differs from the step grid, where documentName is
							// always memberName.
							if((((BasicDBObject)sampleDocumentsInTask.get(i)).getString("sampleCaseNumber")).equals(((BasicDBObject)newSampleCases.get(j)).getString("sampleCaseNumber"))){
								((BasicDBObject)sampleDocumentsInTask.get(i)).append("documentName",((BasicDBObject)newSampleCases.get(j)).keySet().contains("supportDocName") ? ((BasicDBObject)newSampleCases.get(j)).getString("supportDocName") :((BasicDBObject)newSampleCases.get(j)).getString("memberName"));
								((BasicDBObject)sampleDocumentsInTask.get(i)).append("sampleDocumentName",((BasicDBObject)newSampleCases.get(j)).getString("supportDocName"));

							}
						}
					}
					// Only cases newly added in this call are appended, so a case already in the
					// task is not added twice.
					sampleDocumentsInTask.addAll(newCasesForTask);
					// Reopens the task with status Pending and finalSubmit "No", a string, then
					// alerts and sets progress.
					m_mongoMgr.update(new BasicDBObject("id",task.getInt("id")),new BasicDBObject("$set", new BasicDBObject("recentData.auditSampleDocumentGrid",sampleDocumentsInTask).append("active",true).append("recentData.taskStatus","Pending").append("recentData.finalSubmit","No")), false, false, "thread");	
					
					additionalDocRequestNotification(event,task,"IM Metrics Supporting Documents Request");
					updateMonitoringProgress(parentId,m_mongoMgr, "Yet To Submit Supp Documents Through Task");
				}
			}
		}

		int stepIdToBeInactive = getStepId(parentInfo,"Sample Cases");
		int fieldWorkStepId = getStepId(parentInfo,"Field Work");
		System.out.println("auditReportingId : " + stepIdToBeInactive);
		System.out.println("fieldWorkStepId : " + fieldWorkStepId);

		// The bundle 6073 branch calls this method only on final submit, so these two writes
		// follow every merge it makes.
		if(finalSubmit){
			m_mongoMgr.update(new BasicDBObject("id",supDocSubmitStepId),new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");	
			m_mongoMgr.update(new BasicDBObject("id",fieldWorkStepId), new BasicDBObject("$set", new BasicDBObject("recentData.sampleCases", sampleCasesSelected)), false, false, "thread");
		}

	}

/**
 * Sends the whole task thread and its type label in one alert payload, following the same
 * single-element src pattern with the event "create".
 */
private void additionalDocRequestNotification(ActionEvent sourceEvent, BasicDBObject taskThread, String taskType) {
		try {
			System.out.println("IM Additional Document Request Notification -------------");
			HttpSession session = sourceEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("taskThread",taskThread)
					.append("taskType", taskType)
										.append("senderProfile",senderProfile.toString());
			data.put("appKey", "IM ADDITIONAL DOC REQUEST");
			data.put("event", "create");
			ActionEvent sendEventObj  = new ActionEvent();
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
	 * Scores each row of the submitted sampleDocumentGrid for the month of
	 * monitoringReviewStartDate. It sets actual and currentStatus and colours that month's
	 * yearTrend slot. The scored grid is saved to Field Work's supportingDocumentGrid and back to
	 * the current step. Any exception is printed and skipped, and a failure before the two updates
	 * writes nothing.
	 */
	private void activateFieldWorkRequestStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, BasicDBObject oldAvailData, int parentId) throws JSONException{

		try{
			System.out.println("------availData----------"+availData);
			System.out.println(availData);
			BasicDBList newSampleCases  = (BasicDBList)availData.get("sampleDocumentGrid");
			BasicDBObject parentRecData = (BasicDBObject)parentInfo.get("recentData");

			String monitoringStartDate = parentRecData.getString("monitoringReviewStartDate");

			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			Date strtDate = sdf.parse (monitoringStartDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(strtDate);

			int month = cal.get(Calendar.MONTH)+1;
			System.out.println("month-->>>"+month);

			int fieldWorkStepId = getStepId(parentInfo,"Field Work");
			System.out.println("new sample cases added......."+fieldWorkStepId);

			BasicDBObject supDocReviewStep = m_mongoMgr.findOne(new BasicDBObject("id",fieldWorkStepId),"thread");
			System.out.println("supDocReviewStep--->>>"+supDocReviewStep );
			BasicDBObject supDocReviewStepRecData = (BasicDBObject)supDocReviewStep.get("recentData");
			System.out.println("supDocReviewStepRecData--->>>"+supDocReviewStepRecData );
			BasicDBList supDocSamples = ((supDocReviewStepRecData.get("supportingDocumentGrid"))== null? new BasicDBList() : (BasicDBList)supDocReviewStepRecData.get("sampleDocumentGrid"));

			System.out.println("newSampleCases--->>>"+newSampleCases );
			System.out.println("supDocSamples1111--->>>"+supDocSamples );

			BasicDBList newsupDocGrid = new BasicDBList();

			for(int i=0;i<newSampleCases.size();i++){
				BasicDBObject newSampleObj = (BasicDBObject)newSampleCases.get(i);
				// position of the current month in the comma-separated year trend
				String yearTrend = newSampleObj.getString("yearTrend");
				// Same slot rule as the backfill: month 1 starts at 0, and month 2 starts one past
				// the first comma.
				int index = (month == 1 ? 0: ordinalIndexOf(yearTrend, ",", (month-2))+1);
				System.out.println("index-->>>"+index);

				String  numerator = newSampleObj.getString("numerator");
				String denominator = newSampleObj.getString("denominator");
					//If denominatorValue is Zero / no data / GAP submitted / Green / Red 
					if(denominator.equals("0")){
						System.out.println("-----------No Data-------------");
						newSampleObj.append("actual","No Data");
						newSampleObj.append("currentStatus","No Data");

						StringBuilder builder = new StringBuilder(yearTrend);
						if(month < 12){
							builder.replace(index, builder.indexOf(",",index), "Grey");
						}else{
							builder.replace(index, builder.length(), "Grey");
						}

						newSampleObj.append("yearTrend",builder.toString());

					}else if(newSampleObj.getString("target").charAt(newSampleObj.getString("target").length()-1)=='s'){
					//----------------------For Time Targets---------------------------

					StringBuilder builder = new StringBuilder(yearTrend);
					// For time targets, an empty actual gives GAP and Yellow, and "0" gives No
					// Data and Grey. Otherwise the digits before "s" are compared: actual "100s"
					// against target "120s" is Green, and "150s" is Red.
					if(newSampleObj.getString("actual").equals("")){
						newSampleObj.append("actual","GAP");
						newSampleObj.append("currentStatus","GAP");
						if(month < 12){
							builder.replace(index, builder.indexOf(",",index), "Yellow");
						}else{
							builder.replace(index, builder.length(), "Yellow");
						}
					}else if(newSampleObj.getString("actual").equals("0")){
						newSampleObj.append("currentStatus","No Data");
						if(month < 12){
							builder.replace(index, builder.indexOf(",",index), "Grey");
						}else{
							builder.replace(index, builder.length(), "Grey");
						}
					}else{
						int actualSeconds = Integer.parseInt((newSampleObj.getString("actual").substring(0,newSampleObj.getString("actual").indexOf("s"))));
						int maxSeconds = Integer.parseInt((newSampleObj.getString("target").substring(0,newSampleObj.getString("target").indexOf("s"))));
						if(actualSeconds <=maxSeconds){
							newSampleObj.append("currentStatus","Green");
							if(month < 12){
								builder.replace(index, builder.indexOf(",",index), "Green");
							}else{
								builder.replace(index, builder.length(), "Green");
							}
						}else{
							newSampleObj.append("currentStatus","Red");
							if(month < 12){
								builder.replace(index, builder.indexOf(",",index), "Red");
							}else{
								builder.replace(index, builder.length(), "Red");
							
							}
						}
					}
					newSampleObj.append("yearTrend",builder.toString());

				}else if(!numerator.equals("")&& !denominator.equals("")){
					//----------------------2. For percentage targets--------------
					//-------------To check only if its a % target-----------------
					if(newSampleObj.getString("target").indexOf("%")>=0){
						 // Rounded whole percentage. For example, 45 of 50 gives 90, which against
						 // a 95% target is Red for ordinary cases.
						 int actualPercentage = (int) Math.round((Double.parseDouble(newSampleObj.getString("numerator"))/Double.parseDouble(newSampleObj.getString("denominator")) * 100));
						 System.out.println("actualPercentage --- >>>"+actualPercentage);
							String targetedPercentageStr = (newSampleObj.getString("target").indexOf("%") == -1) ? "95%" : newSampleObj.getString("target");;
							double targetedPercentage = Double.parseDouble(targetedPercentageStr.substring(0,(targetedPercentageStr.indexOf("%"))));
							StringBuilder builder;
							// Case numbers containing "MS 02" or "ENR02" are scored the other way
							// round, lower being better: 4 of 100 gives 4%, which is Green against
							// 5%.
							if(!(newSampleObj.getString("sampleCaseNumber").contains("MS 02") || (newSampleObj.getString("sampleCaseNumber")).contains("ENR02"))){
									if(actualPercentage >= targetedPercentage){
											newSampleObj.append("actual",actualPercentage+"%");
											newSampleObj.append("currentStatus","Green");
											builder = new StringBuilder(yearTrend);
											if(month < 12){
												builder.replace(index, builder.indexOf(",",index), "Green");
											}else{
												builder.replace(index, builder.length(), "Green");
											}
											newSampleObj.append("yearTrend",builder.toString());
									}else{
											newSampleObj.append("actual",actualPercentage+"%");
											newSampleObj.append("currentStatus","Red");
											builder = new StringBuilder(yearTrend);
											if(month < 12){
												builder.replace(index, builder.indexOf(",",index), "Red");
											}else{
												builder.replace(index, builder.length(), "Red");
											}
											newSampleObj.append("yearTrend",builder.toString());
									}
							}else{
									if(actualPercentage <= targetedPercentage){
											newSampleObj.append("actual",actualPercentage+"%");
											newSampleObj.append("currentStatus","Green");
											builder = new StringBuilder(yearTrend);
											if(month < 12){
												builder.replace(index, builder.indexOf(",",index), "Green");
											}else{
												builder.replace(index, builder.length(), "Green");
											}
											newSampleObj.append("yearTrend",builder.toString());
									}
									else{
											newSampleObj.append("actual",actualPercentage+"%");
											newSampleObj.append("currentStatus","Red");
											builder = new StringBuilder(yearTrend);
											if(month < 12){
												builder.replace(index, builder.indexOf(",",index), "Red");
											}else{
												builder.replace(index, builder.length(), "Red");
											}	
											newSampleObj.append("yearTrend",builder.toString());
									}
							}
					}
				}else{
					//If numerator or denominator is empty ...for GAP
					System.out.println("-----------GAP-------------");
					// Reached when the denominator is not "0", the target does not end in "s", and
					// either value is empty; the row is marked GAP with a Yellow slot.
					newSampleObj.append("actual","GAP");
					newSampleObj.append("currentStatus","GAP");
					StringBuilder builder = new StringBuilder(yearTrend);
					if(month < 12){
						builder.replace(index, builder.indexOf(",",index), "Yellow");
					}else{
						builder.replace(index, builder.length(), "Yellow");
					}
					newSampleObj.append("yearTrend",builder.toString());
				}

			newsupDocGrid.add(newSampleObj);
				
			}
			System.out.println("--------newsupDocSamplesGrid---"+newsupDocGrid);
			// Field Work keeps its copy as supportingDocumentGrid, while the current step keeps
			// the same list under sampleDocumentGrid, addressed by its own id from availData.
			m_mongoMgr.update(new BasicDBObject("id",fieldWorkStepId),new BasicDBObject("$set", new BasicDBObject("recentData.supportingDocumentGrid", newsupDocGrid)), false, false, "thread");	

			m_mongoMgr.update(new BasicDBObject("id",availData.get("bramezoUID")),new BasicDBObject("$set", new BasicDBObject("recentData.sampleDocumentGrid", newsupDocGrid)), false, false, "thread");	
		
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}

	

	/**
	 * Activates the step named "Sample Cases", found by display name. If no such step exists,
	 * getStepId gives 0 and the update targets id 0.
	 */
	private void activateSampleCasesStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId) {
		System.out.println("------Doc Submission and Review----------");
		int sampleCasesId = getStepId(parentInfo,"Sample Cases");
		m_mongoMgr.update(new BasicDBObject("id",sampleCasesId), new BasicDBObject("$set", new BasicDBObject("active", true)), false, false, "thread");
	}

	/**
	 * On creation, copies the parent's stateOrDept, LOBorDepts, contracts (stored as
	 * imContractType) and audit_Id into the new thread. Missing parent fields are written as empty
	 * lists or "". Exceptions are printed, so creation is not interrupted.
	 */
	private void updateAuditScope(MongoDBManager m_mongoMgr,
			int parentId, BasicDBObject recentData, int threadId) {
		try {
			BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id",parentId), "thread");
			BasicDBObject parentrecentData =  (BasicDBObject)(parentInfo.keySet().contains("recentData")? parentInfo.get("recentData"):  new BasicDBList());
			BasicDBList stateOrDept =  (BasicDBList)  (parentrecentData.keySet().contains("stateOrDept")? parentrecentData.get("stateOrDept"):  new BasicDBList());  
			BasicDBList lOBorDepts =  (BasicDBList) (parentrecentData.keySet().contains("LOBorDepts")? parentrecentData.get("LOBorDepts"):  new BasicDBList());
			BasicDBList contracts =  (BasicDBList) (parentrecentData.keySet().contains("contracts")? parentrecentData.get("contracts"):  new BasicDBList());
			String audit_Id =  (String)  (parentrecentData.keySet().contains("audit_Id")? parentrecentData.get("audit_Id"):  "");
			System.out.println("audit_Id ======= : " +audit_Id);
			BasicDBObject auditScopeDetails = new BasicDBObject();
			auditScopeDetails.put("recentData.stateOrDept",stateOrDept);
			auditScopeDetails.put("recentData.LOBorDepts",lOBorDepts);
			auditScopeDetails.put("recentData.imContractType",contracts);
			auditScopeDetails.put("recentData.audit_Id",audit_Id);			
			m_mongoMgr.update(new BasicDBObject("id",threadId), new BasicDBObject("$set", auditScopeDetails), false, false, "thread");	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the first child whose displayName matches StepName ignoring case and returns its
	 * string id parsed as an int. It returns 0 when there is no match or an error, for example
	 * when "validation" matches "Validation".
	 */
	private  int getStepId(BasicDBObject parentInfo,String StepName){
		System.out.println("parentInfo--->>>" +parentInfo);
		System.out.println("stepName--->>>" +StepName);
		int id = 0;
		try{
			BasicDBObject parentConfigData = (BasicDBObject)(parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBObject());
			BasicDBList childThreads = (BasicDBList)(parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
			for(int j=0;j<childThreads.size();j++){
				BasicDBObject childObj = (BasicDBObject)childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(StepName)){
					id = Integer.parseInt(childObj.getString("id"));
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return id;
		
	}

	/**
	 * Assigns the first entry of assignToAuditee to the first matching processStepsAssignedToUsers
	 * row and to the first child thread with that display name, then writes both lists to the
	 * parent in one update. assignToAuditee must not be empty.
	 */
	private void updateParent(String subPrecessName, BasicDBList assignToAuditee,
			int parentId , BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try{
			
			BasicDBObject parentRecentData = (BasicDBObject)(parentInfo.keySet().contains("recentData")? parentInfo.get("recentData"):  new BasicDBList());
			BasicDBObject parentConfigData = (BasicDBObject)(parentInfo.keySet().contains("configData")? parentInfo.get("configData"):  new BasicDBList());

			BasicDBList processStepsAssignedToUsers = (BasicDBList)(parentRecentData.keySet().contains("processStepsAssignedToUsers")? parentRecentData.get("processStepsAssignedToUsers"):  new BasicDBList());
			for(int i=0 ; i<processStepsAssignedToUsers.size();i++ ){
				BasicDBObject childObj = (BasicDBObject)processStepsAssignedToUsers.get(i);
				if(childObj.getString("processSteps").equalsIgnoreCase(subPrecessName)){
					childObj.put("processStepsAssignedTo",assignToAuditee.get(0));
					processStepsAssignedToUsers.set(i, childObj);
					break;
				}
			}
			BasicDBList childThreads = (BasicDBList)(parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
			for(int j=0;j<childThreads.size();j++){
				BasicDBObject childObj = (BasicDBObject)childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(subPrecessName)){
					childObj.put("owner",assignToAuditee.get(0));
					childThreads.set(j, childObj);
					break;
				}
			}
			m_mongoMgr.update(new BasicDBObject("id",parentId), new BasicDBObject("$set", new BasicDBObject("recentData.processStepsAssignedToUsers",processStepsAssignedToUsers).append("configData.childThreads", childThreads)), false, false, "thread");
		}catch(Exception e){
			e.printStackTrace();
		}	
	}

	/**
	 * Uses id 0 when recentData has no parentId, and returns whatever the manager's findOne gives
	 * for that id.
	 */
	private  BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData){

		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = (recentData.keySet().contains("parentId"))?recentData.getInt("parentId"):0;
		
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id",parentId), "thread");


		return parentInfo;

	}



	/**
	 * Handles assignment and completion of the reporting and close-out steps. Assignees plus an
	 * Active status activate that step, set next-step users and update the parent's owners. A
	 * Completed status marks the step's data Completed and passes it to
	 * childProcess.activeNextStep. Each status is read by its first element, and any exception
	 * ends the method at that point.
	 */
	private void updateChildStatus(ActionEvent event,BasicDBObject recentData, MongoDBManager m_mongoMgr, BasicDBObject parentInfo, BoxChildProcess childProcess, int threadId, BasicDBObject data){

		try{
			
			BasicDBList assignToAuditee = (BasicDBList)(recentData.keySet().contains("assignToAuditee")  ? recentData.get("assignToAuditee") : new BasicDBList());
			BasicDBList investigationStatus = (recentData.keySet().contains("investigationStatus")  ? (BasicDBList)(recentData.get("investigationStatus")) :new BasicDBList());
			BasicDBList assignToAuditObserver = (BasicDBList)(recentData.keySet().contains("assignToAuditObserver")  ? recentData.get("assignToAuditObserver") : new BasicDBObject());
			BasicDBList closureStatus= (BasicDBList)(recentData.keySet().contains("closureStatus")  ? recentData.get("closureStatus") : new BasicDBList());

			if(assignToAuditee.size()> 0 && (((String) investigationStatus.get(0)).equalsIgnoreCase("Active"))){

				
				// The order matters: activate the step, assign users on the threads listed in
				// toBeActivated, set this thread's next user, then update the parent's owner
				// records.
				int auditInvestId= getStepId(parentInfo, "Audit Reporting");
				//activating Audit Reporting
				m_mongoMgr.update(new BasicDBObject("id",auditInvestId),new BasicDBObject("$set", new BasicDBObject("active", true)), false, true, "thread");
				activeAuditInvestigation(recentData,m_mongoMgr,assignToAuditee);
				// Updating next step user of this thread
				updateNextUserOfAuditScope(m_mongoMgr,threadId,assignToAuditee);
				// updating AuditSta Holder
				int parentId = recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId, parentInfo, assignToAuditee);
				// Updating the owner of parent children
				updateParent("Audit Reporting",assignToAuditee,parentId,parentInfo, m_mongoMgr);
			}

			if(assignToAuditObserver.size() > 0 && (((String) closureStatus.get(0)).equalsIgnoreCase("Active"))){
				
					
				
				int auditClosureId = getStepId(parentInfo, "Audit Validation and Close Out");
				//activating Audit Validation and Close Out
				m_mongoMgr.update(new BasicDBObject("id",auditClosureId),new BasicDBObject("$set", new BasicDBObject("active", true)), false, true, "thread");
				activeAuditClouser(parentInfo,m_mongoMgr,assignToAuditObserver);
				updateNextUserOfAuditInvestigation(m_mongoMgr,recentData,assignToAuditObserver);
				// updating AuditSta Holder
				int parentId = recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId, parentInfo,assignToAuditObserver);
				// Updating the owner of parent children
				updateParent("Audit Validation and Close Out",assignToAuditObserver,parentId,parentInfo, m_mongoMgr);

			}
			// The step's data is marked Completed in memory only and then passed on, so whether
			// that status is saved depends on activeNextStep.
			if(((String) investigationStatus.get(0)).equalsIgnoreCase("Completed")){
				int id = getStepId(parentInfo, "Audit Reporting");
				BasicDBObject investigationThread = m_mongoMgr.findOne(new BasicDBObject("id",id),new BasicDBObject(),"thread");
				BasicDBObject investigationRecentData = (BasicDBObject)investigationThread.get("recentData");
				investigationRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(investigationRecentData, m_mongoMgr, id);
			}
			if(((String) closureStatus.get(0)).equalsIgnoreCase("Completed")){
				int id = getStepId(parentInfo, "Audit Validation and Close Out");
				BasicDBObject auditClosureThread = m_mongoMgr.findOne(new BasicDBObject("id",id),new BasicDBObject(),"thread");
				BasicDBObject auditClosureRecentData = (BasicDBObject)auditClosureThread.get("recentData");
				auditClosureRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(auditClosureRecentData, m_mongoMgr, id);
			}
		}catch(Exception e){
			e.printStackTrace();	
		}
	}

	/**
	 * Assignment alert for the close-out step; it carries the step data, the request and the
	 * sender profile with the event "update".
	 */
	private void auditClosureAssignNotification(ActionEvent sourceEvent,
			BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("auditClosureAssignNotification -------------");
			HttpSession session = sourceEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData)
			.append("threadInfo", threadInfo)
			.append("senderProfile",senderProfile.toString());
			data.put("appKey", "MONITORING CLOSURE ASSIGNMENT");
			data.put("event", "update");
			ActionEvent event  = new ActionEvent();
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
	 * Same pattern as the close-out assignment alert, under its own appKey for the investigation
	 * assignment.
	 */
	private void auditInvestAssignmentNotification(ActionEvent sourceEvent,
			BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			System.out.println("auditInvestAssignmentNotification -------------");
			HttpSession session = sourceEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData)
			.append("threadInfo", threadInfo)
			.append("senderProfile",senderProfile.toString());
			data.put("appKey", "AUDIT INVESTIGATION ASSIGNMENT");
			data.put("event", "update");
			ActionEvent event  = new ActionEvent();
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
	 * Adds the full "Audit Field Work" thread to the payload, found by display name, and uses the
	 * same text as both appKey and event.
	 */
	public void auditInvestCompleteNotification(ActionEvent sourceEvent,BasicDBObject recentData,BasicDBObject threadInfo,BasicDBObject parentInfo,MongoDBManager m_mongoMgr)
	{
		try{
			System.out.println("auditInvestCompleteNotification -------------");
			HttpSession session = sourceEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData)
			.append("threadInfo", threadInfo)
			.append("senderProfile",senderProfile.toString());
			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");
			BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id",auditFieldWorkId),"thread");
			System.out.println("auditFieldWorkInfo : " +auditFieldWorkInfo);
			data.put("auditFieldWorkInfo", auditFieldWorkInfo);
			data.put("appKey", "AUDIT INVESTIGATION COMPLETION");
			data.put("event", "AUDIT INVESTIGATION COMPLETION");
			ActionEvent event  = new ActionEvent();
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
	 * Same as the investigation completion alert, including the Audit Field Work thread, with the
	 * closure completion key as appKey and event.
	 */
	public void auditClosureCompleteNotification(ActionEvent sourceEvent,BasicDBObject recentData,BasicDBObject threadInfo,BasicDBObject parentInfo,MongoDBManager m_mongoMgr)
	{
		try{
			System.out.println("auditClosureCompleteNotification -------------");
			HttpSession session = sourceEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData",recentData)
			.append("threadInfo", threadInfo)
			.append("senderProfile",senderProfile.toString());
			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");
			BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id",auditFieldWorkId),"thread");
			System.out.println("auditFieldWorkInfo : " +auditFieldWorkInfo);
			data.put("auditFieldWorkInfo", auditFieldWorkInfo);
			data.put("appKey", "AUDIT CLOSURE COMPLETION");
			data.put("event", "AUDIT CLOSURE COMPLETION");
			ActionEvent event  = new ActionEvent();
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
	 * Here toBeActivated is parsed as one id. A value such as "12,13" fails to parse, and the
	 * catch skips the update; 0 or a missing key also skips it.
	 */
	private void updateNextUserOfAuditInvestigation(MongoDBManager m_mongoMgr,BasicDBObject recentData,BasicDBList assignToAuditObserver){
		try{
			int auditInvestigationId = (recentData.keySet().contains("toBeActivated") ) ? Integer.parseInt(recentData.getString("toBeActivated")):0;
			if(auditInvestigationId!=0)
				m_mongoMgr.update(new BasicDBObject("id",auditInvestigationId),new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.processNextStepUser",assignToAuditObserver)), false, true, "thread");
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Activates "Audit Validation and Close Out" with the observers as assignedTo only when that
	 * step exists, that is when getStepId returns a non-zero id.
	 */
	private void activeAuditClouser(BasicDBObject parentInfo,MongoDBManager m_mongoMgr,BasicDBList assignToAuditObserver){
		try{
			BasicDBObject parentConfig = (BasicDBObject)(parentInfo.keySet().contains("configData")  ? parentInfo.get("configData") : new BasicDBObject());
			BasicDBList childThreads = (BasicDBList)(parentConfig.keySet().contains("childThreads")  ? parentConfig.get("childThreads") : new BasicDBList());
			int auditClouserId = getStepId(parentInfo, "Audit Validation and Close Out");
			if(auditClouserId!=0){
				m_mongoMgr.update(new BasicDBObject("id",auditClouserId),new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.assignedTo",assignToAuditObserver)), false, true, "thread");	
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sets processNextStepUser on the current thread to the chosen assignees.
	 */
	private void updateNextUserOfAuditScope(MongoDBManager m_mongoMgr, int threadId, BasicDBList assignToAuditee){
		try{
			System.out.println("updateNextUserOfAuditScope---------"+threadId);
			m_mongoMgr.update(new BasicDBObject("id",threadId),new BasicDBObject("$set", new BasicDBObject("recentData.processNextStepUser",assignToAuditee)), false, true, "thread");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * toBeActivated here is a comma-separated id list, for example "101,102", which gives [101,
	 * 102]. All listed threads are activated with assignedTo in one update. Spaces around ids make
	 * parseInt throw, and the catch skips the update.
	 */
	private void activeAuditInvestigation(BasicDBObject recentData,
			MongoDBManager m_mongoMgr, BasicDBList assignToAuditee) {
		try{
			String toActivateThreadIds = (String)(recentData.keySet().contains("toBeActivated") && recentData.get("toBeActivated") !=null  ? recentData.get("toBeActivated") : "");
			BasicDBList toActivateThread = new BasicDBList();

			if(!toActivateThreadIds.equals("")){

				String[] threads = toActivateThreadIds.split(",");
				for(String id: threads){
					toActivateThread.add(Integer.parseInt(id));
				}

				if(toActivateThread.size()>0){


					m_mongoMgr.update(new BasicDBObject("id",new BasicDBObject("$in",toActivateThread)),new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.assignedTo",assignToAuditee)), false, true, "thread");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}

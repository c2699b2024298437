/*
 * Drives the child step threads of a monitoring workflow stored in the Mongo "thread" collection,
 * reacting to thread-created and reply events passed to execute. When a child is created, the
 * parent's scope fields are copied into the new child. On a first or next reply, a BoxChildProcess
 * is constructed and then, depending on bundleId, sibling step threads are switched on or off and
 * a progress label is written on the parent. Sibling steps are found through getStepId, which
 * matches display names in the parent's configData.childThreads, and execute loads the parent once
 * and hands that same snapshot to every step helper. Further helpers assign step owners and build
 * alert payloads for AlertManager.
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
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Stateless apart from the static logger, so one instance can serve any number of events; all
 * persistent state lives in the "thread" collection.
 */
public class InternalMonitoringChildHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName( "bramezo" );
	
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		// Placeholders only; both mode branches below replace availData, threadId, bundleId and
		// ownerId, and configData whenever its key is present.
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		
		String FS = File.separator;
		// Reads the encrypted properties file under WEB-INF/classes of the application root and
		// decrypts it to text; a failure here propagates out of execute before any database read
		// or write.
		String configFile = CryptoHandler
		.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");

		// Parses the decrypted text as standard key=value properties from an in-memory reader.
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		
		BasicDBObject configData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";
		// The two event shapes differ: on creation the thread body is under "recentData" and the
		// id under "id", while for replies the body is under "newRecentData", the id under
		// "threadId" and configData and ownerId sit one level down inside "data".
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			// A missing configData becomes an empty object so later key checks on it do not need a
			// null test.
			configData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			// An absent "data" wrapper is replaced by an empty object, which in turn yields an
			// empty configData.
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data")
					: new BasicDBObject());
			configData = (BasicDBObject) (dataAvail.keySet().contains("configData") ? dataAvail.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");

		}
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		// Loaded before the mode switch, so every step helper below works from the parent as it
		// was before this call's own updates.
		BasicDBObject parentInfo = getParentInfo(m_mongoMgr, availData);

		if (mode == IHandler.ON_THREAD_CREATED) {
			// Without a parentId the scope copy looks up the thread whose id is 0.
			int parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;
			updateaUditScope(m_mongoMgr, parentId, availData, threadId);
			
		}else if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY){
			// Same default as in the creation branch: a missing parentId means 0, and progress is
			// then written to the thread with id 0.
			int parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;
			String auditProgress = "";
			// Constructed with every input of this event and not kept; it runs before the
			// bundle-specific activation below.
			new BoxChildProcess(event, availData, configData, threadId, mode, ownerId, bundleId, parentInfo, data);
			System.out.println("child update-->>>"+availData);
			System.out.println("bundleId-->>>"+bundleId);
			
			// Only one bundle block can match per call. Each block first switches steps, then
			// chooses a label; later assignments win, so docSubmittedStatus "Submitted" plus
			// subProcessStatus "Submitted" and reviewButton "Reject" ends as "Document Rejected".
			if(bundleId == 8022){  //internal monitor doc submit and review
				activeDocumentReviewStep(parentInfo,m_mongoMgr,availData,parentId);
				if(availData.get("docSubmittedStatus").equals("Submitted")){
					auditProgress = "Document Submitted";
				}
				if(availData.get("subProcessStatus").equals("Submitted") && availData.get("reviewButton").equals("Reject")){
					auditProgress = "Document Rejected";
				}else if(availData.get("subProcessStatus").equals("Submitted") && availData.get("reviewButton").equals("Accept")){
					auditProgress = "Document Accepted";
				}
				// If no condition matched, auditProgress is still empty and updateAuditProgress
				// writes nothing.
				updateAuditProgress(parentId,m_mongoMgr,auditProgress);
			}
			
			// One label only: "Supporting Document Requested" once subProcessStatus is
			// "Submitted"; otherwise the parent's progress is left untouched.
			if(bundleId == 8023){  //internal monitor supporting document request
				activeSupportingDocRequestStep(parentInfo,m_mongoMgr,availData,parentId);
				if(availData.get("subProcessStatus").equals("Submitted")){
					auditProgress = "Supporting Document Requested";
				}
				updateAuditProgress(parentId,m_mongoMgr,auditProgress);
			}
			
			// Same precedence as the 8022 block: an accept or reject decision overrides the plain
			// submitted label.
			if(bundleId == 8024){  //internal monitoring supporting doc submit and review
				activeFieldWorkStep(parentInfo,m_mongoMgr,availData,parentId);
				if(availData.get("docSubmittedStatus").equals("Submitted")){
					auditProgress = "Supporting Document Submitted";
				}
				if(availData.get("subProcessStatus").equals("Submitted") && availData.get("reviewButton").equals("Reject")){
					auditProgress = "Supporting Document Rejected";
				}else if(availData.get("subProcessStatus").equals("Submitted") && availData.get("reviewButton").equals("Accept")){
					auditProgress = "Supporting Document Accepted";
				}
				updateAuditProgress(parentId,m_mongoMgr,auditProgress);
			}
			
			// "In Progress" and "Submitted" are mutually exclusive here; any other status leaves
			// the label empty, so nothing is written.
			if(bundleId == 8025){  //internal monitor filwork step
				activeAuditValidationStep(parentInfo,m_mongoMgr,availData,parentId);
				if(availData.get("subProcessStatus").equals("In Progress")){
					auditProgress = "Field Work In Progress";
				}else if(availData.get("subProcessStatus").equals("Submitted")){
					auditProgress = "Field Work Completed";
				}
				updateAuditProgress(parentId,m_mongoMgr,auditProgress);
			}
			
			// Switches steps through activeCAPsStep before choosing the CAP label from the same
			// status values.
			if(bundleId == 8026){  //internal monitoring validate CAP
				activeCAPsStep(parentInfo,m_mongoMgr,availData,parentId);
				if(availData.get("subProcessStatus").equals("In Progress")){
					auditProgress = "CAPs In Progress";
				}else if(availData.get("subProcessStatus").equals("Submitted")){
					auditProgress = "CAPs Completed";
				}
				updateAuditProgress(parentId,m_mongoMgr,auditProgress);
			}
			
			// Validation labels come from the same two status values; the step switch happens in
			// activeAuditClosureStep.
			if(bundleId == 8027){  //internal monitoring final audit step
				activeAuditClosureStep(parentInfo,m_mongoMgr,availData,parentId);
				if(availData.get("subProcessStatus").equals("In Progress")){
					auditProgress = "Validation In Progress";
				}else if(availData.get("subProcessStatus").equals("Submitted")){
					auditProgress = "Validation Completed";
				}
				updateAuditProgress(parentId,m_mongoMgr,auditProgress);
			}
			
			// On "Submitted" this block also deactivates the parent thread itself, so the label
			// written afterwards lands on an inactive parent.
			if(bundleId == 8028){  //disable final review and closer and parent thread
				disableClosureandParentStep(parentInfo,m_mongoMgr,availData,parentId);
				if(availData.get("subProcessStatus").equals("In Progress")){
					auditProgress = "Final Review and Closer In Progress";
				}else if(availData.get("subProcessStatus").equals("Submitted")){
					auditProgress = "Audit Closed";
				}
				updateAuditProgress(parentId,m_mongoMgr,auditProgress);
			}
			
		}

	}

	/**
	 * Writes recentData.auditProgress on the parent through a dotted $set path, so the other
	 * recentData fields stay as they are.
	 */
	private void updateAuditProgress(int parentId, MongoDBManager m_mongoMgr, String auditProgress) {
		System.out.println("inside update audit progress");
		// The empty string is the no-change marker used by every bundle block in execute.
		if(auditProgress.equals("")) return;
		BasicDBObject cond = new BasicDBObject("id", parentId);
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.auditProgress", auditProgress));
		m_mongoMgr.update(cond, set, false, false, "thread");
		
	}

	/**
	 * Acts only on "Submitted" and then activates the step named "Validation"; other statuses
	 * cause no write. An unmatched name gives id 0, and the update then targets id 0.
	 */
	private void activeCAPsStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId) {
		System.out.println("------CAP----------");
		if(availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo, "CAP");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			int stepIdToBeActive = getStepId(parentInfo, "Validation");
			
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeActive), new BasicDBObject("$set", new BasicDBObject("active", true)),
					false, false, "thread");
		}
		
	}

	/**
	 * On "Submitted", deactivates the "Final Review and Closure" step, then deactivates the parent
	 * and marks its monitoringStatus "Closed" in a single $set.
	 */
	private void disableClosureandParentStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		System.out.println("------Final Review and Closure----------");
		if(availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo, "Final Review and Closure");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive), new BasicDBObject("$set", new BasicDBObject("active", false)),
					false, false, "thread");
			// Both fields go in one update, so the parent's inactive flag and its Closed status
			// are written together.
			m_mongoMgr.update(new BasicDBObject("id", parentId), new BasicDBObject("$set", new BasicDBObject("active", false).append("recentData.monitoringStatus", "Closed")),
					false, false, "thread");
		}
		
	}

	/**
	 * On "Submitted", runs four separate updates: Validation off, Final Review and Closure on,
	 * then Field Work and CAP off, leaving Final Review and Closure as the only active step of
	 * these four. The updates are not atomic as a group, so a failure partway leaves the earlier
	 * ones applied.
	 */
	private void activeAuditClosureStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,int parentId) {
		System.out.println("------Validation----------");
		if(availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo, "Validation");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive), new BasicDBObject("$set", new BasicDBObject("active", false)),
					false, false, "thread");
			
			
			int finalReviewandClosure = getStepId(parentInfo, "Final Review and Closure");
			m_mongoMgr.update(new BasicDBObject("id", finalReviewandClosure), new BasicDBObject("$set", new BasicDBObject("active", true)),
					false, false, "thread");
			
			int fieldWorkTempId = getStepId(parentInfo, "Field Work");
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkTempId), new BasicDBObject("$set", new BasicDBObject("active", false)),
					false, false, "thread");
			
			int capTempid = getStepId(parentInfo, "CAP");
			m_mongoMgr.update(new BasicDBObject("id", capTempid), new BasicDBObject("$set", new BasicDBObject("active", false)),
					false, false, "thread");
		}
		
	}

	/**
	 * Expects deficiencyDetailsGrid to be a list of row objects. The filter runs for any status,
	 * but its result is used only on "Submitted".
	 */
	private void activeAuditValidationStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,int parentId) {
		System.out.println("------Field Work----------");
		
		BasicDBList caseDetails = (BasicDBList) availData.get("deficiencyDetailsGrid");
		System.out.println("caseDetails : "+caseDetails);
		BasicDBList capsToBeCreated = new BasicDBList();
		
		
		for(int i=0; i<caseDetails.size(); i++){
			BasicDBObject obj = (BasicDBObject) caseDetails.get(i);
			// Exact, case-sensitive match; for rows {Yes,No}, {Yes,Yes} and {No,No}, only the
			// first is kept as a corrective action.
			if(obj.getString("capRequired").equals("Yes") && obj.getString("duplicate").equals("No")){
				capsToBeCreated.add(obj);
			}
		}
		
		System.out.println("capsToBeCreated : "+capsToBeCreated);
		
		if(availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo, "Field Work");
			int stepIdToBeActive = getStepId(parentInfo, "CAP");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			
			int stepIdToBeActive1 = getStepId(parentInfo, "CAP");
			
			
			// Activates the CAP step and replaces its correctiveActionsGrid with the filtered rows
			// in one $set, discarding any rows stored there before.
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeActive1), new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.correctiveActionsGrid", capsToBeCreated)),
					false, false, "thread");
			
		}
		
	}

	/**
	 * Advances past supporting-document review when it is submitted and either accepted or the
	 * parent has no notifytoDeptOwner entries. With an empty list, a submitted "Reject" also
	 * advances.
	 */
	private void activeFieldWorkStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		System.out.println("------Supporting Doc Submission and Review----------");
		
		// A parent without recentData, or without the list, is treated as having an empty
		// notifytoDeptOwner list, which lets any submission through.
		BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData")
				: new BasicDBObject());
		
		BasicDBList notifytoDeptOwner = (BasicDBList) (parentRecentData.keySet().contains("notifytoDeptOwner") ? parentRecentData.get("notifytoDeptOwner") : new BasicDBList());
		
		if(availData.getString("subProcessStatus").equals("Submitted") && (availData.getString("reviewButton").equals("Accept") || notifytoDeptOwner.size()==0)){
			int stepIdToBeInactive = getStepId(parentInfo, "Supporting Doc Submission and Review");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			
			// Deactivates the review step first, then activates Field Work, CAP and Validation
			// together, so all three later steps are open at the same time.
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive), new BasicDBObject("$set", new BasicDBObject("active", false)),
					false, false, "thread");
			
			
			int fieldWorkTempId = getStepId(parentInfo, "Field Work");
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkTempId), new BasicDBObject("$set", new BasicDBObject("active", true)),
					false, false, "thread");
			
			int capTempId = getStepId(parentInfo, "CAP");
			int validationTempId = getStepId(parentInfo, "Validation");
			m_mongoMgr.update(new BasicDBObject("id", capTempId), new BasicDBObject("$set", new BasicDBObject("active", true)),
					false, false, "thread");
			
			m_mongoMgr.update(new BasicDBObject("id", validationTempId), new BasicDBObject("$set", new BasicDBObject("active", true)),
					false, false, "thread");
			
		}
		
	}

	/**
	 * Collects the sampleCaseNumber of each selected row; for rows numbered S1 and S2, the list is
	 * ["S1","S2"]. The grid must be present, because its size is read directly.
	 */
	private void activeSupportingDocRequestStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData, int parentId) {
		
		System.out.println("------Sample Cases----------");
		
		BasicDBList sampleCaseIds = new BasicDBList();
		
		BasicDBList sampleCases =  (BasicDBList) availData.get("sampleCasesSelectedGrid");
		System.out.println("sampleCases--->>>"+sampleCases);
		for(int i=0; i<sampleCases.size(); i++){
			sampleCaseIds.add(((BasicDBObject)sampleCases.get(i)).getString("sampleCaseNumber"));
		}
		
		// On "Submitted", Sample Cases is switched off and supporting-document submission switched
		// on. Field Work receives only the case numbers and is not activated here.
		if(availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo, "Sample Cases");
			int fieldWorkStepId = getStepId(parentInfo, "Field Work");
			int supDocSubmitStepId = getStepId(parentInfo, "Supporting Doc Submission and Review");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			System.out.println("fieldWorkStepId : "+fieldWorkStepId);
			
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive), new BasicDBObject("$set", new BasicDBObject("active", false)),
					false, false, "thread");
			
			m_mongoMgr.update(new BasicDBObject("id", supDocSubmitStepId), new BasicDBObject("$set", new BasicDBObject("active", true)),
					false, false, "thread");
			
			// The same id list is stored under different keys on two threads:
			// recentData.sampleCases on Field Work and recentData.sampleDocumentInfo on the
			// submission step.
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkStepId), new BasicDBObject("$set", new BasicDBObject("recentData.sampleCases", sampleCaseIds)),
					false, false, "thread");
			
			m_mongoMgr.update(new BasicDBObject("id", supDocSubmitStepId), new BasicDBObject("$set", new BasicDBObject("recentData.sampleDocumentInfo", sampleCaseIds)),
					false, false, "thread");
		}
		
	}

	/**
	 * Uses the same accept-or-no-department-owner gate as activeFieldWorkStep, then hands over
	 * from document review to the Sample Cases step.
	 */
	private void activeDocumentReviewStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		
		System.out.println("------Doc Submission and Review----------");
		
		BasicDBObject parentRecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData")
				: new BasicDBObject());
		
		BasicDBList notifytoDeptOwner = (BasicDBList) (parentRecentData.keySet().contains("notifytoDeptOwner") ? parentRecentData.get("notifytoDeptOwner") : new BasicDBList());
		
		// A submitted "Reject" advances only when the parent's notifytoDeptOwner list is empty or
		// missing; otherwise the review step stays active.
		if(availData.getString("subProcessStatus").equals("Submitted") && (availData.getString("reviewButton").equals("Accept") || notifytoDeptOwner.size()==0)){
			int stepIdToBeInactive = getStepId(parentInfo, "Doc Submission and Review");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive), new BasicDBObject("$set", new BasicDBObject("active", false)),
					false, false, "thread");
			
			int sampleCasesId = getStepId(parentInfo, "Sample Cases");
			m_mongoMgr.update(new BasicDBObject("id", sampleCasesId), new BasicDBObject("$set", new BasicDBObject("active", true)),
					false, false, "thread");
			
		}
		
	}

	/**
	 * Runs only when a child is created, copying four scope fields from the parent into the new
	 * thread's recentData.
	 */
	private void updateaUditScope(MongoDBManager m_mongoMgr, int parentId, BasicDBObject recentData, int threadId) {

		try {
			BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
			// A parent without recentData contributes nothing, so the copies below fall back to
			// empty values.
			BasicDBObject parentrecentData = (BasicDBObject) (parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData")
					: new BasicDBObject());

			BasicDBList stateOrDept = (BasicDBList) (parentrecentData.keySet().contains("stateOrDept") ? parentrecentData.get("stateOrDept")
					: new BasicDBList());

			BasicDBList lOBorDepts = (BasicDBList) (parentrecentData.keySet().contains("LOBorDepts") ? parentrecentData.get("LOBorDepts")
					: new BasicDBList());

			BasicDBList contracts = (BasicDBList) (parentrecentData.keySet().contains("contracts") ? parentrecentData.get("contracts")
					: new BasicDBList());
			
			// Missing fields are written as an empty list or an empty string, so the child always
			// receives all four keys.
			String audit_Id = (String) (parentrecentData.keySet().contains("audit_Id") ? parentrecentData.get("audit_Id")
					: "");
			System.out.println("audit_Id ======= : " + audit_Id);
			
			
			BasicDBObject auditScopeDetails = new BasicDBObject();
			
			auditScopeDetails.put("recentData.stateOrDept", stateOrDept);

			auditScopeDetails.put("recentData.LOBorDepts", lOBorDepts);
			
			auditScopeDetails.put("recentData.contracts", contracts);
			auditScopeDetails.put("recentData.audit_Id", audit_Id);
			
			// Targets the new child by threadId, not the parent. Any exception from the lookup or
			// the update is printed and swallowed, so creation handling still completes.
			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", auditScopeDetails), false,
					false, "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scans the parent's configData.childThreads for the first entry whose displayName matches,
	 * ignoring case, and parses its id string to an int; "cap" matches "CAP".
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName){
		System.out.println("parentInfo--->>>"+parentInfo);
		System.out.println("stepName--->>>"+StepName);
		// Returns 0 when configData or childThreads is missing, no name matches, or an id does not
		// parse. Callers pass that 0 straight into their updates.
		int id = 0;
		try{
			BasicDBObject parentConfigData =  (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBList());
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
			
			for(int j=0; j<childThreads.size(); j++){
				BasicDBObject childObj = (BasicDBObject)childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(StepName)){
					id = Integer.parseInt(childObj.getString("id"));
					return id;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Puts the first assignee on the matching entry in the parent's processStepsAssignedToUsers
	 * (matched on processSteps) and childThreads (matched on displayName), each on its first match
	 * only. It then writes both lists back in one $set.
	 */
	private void updateParent(String subPrecessName, BasicDBList assignToAuditee,
			int parentId, BasicDBObject parentInfo,
			MongoDBManager m_mongoMgr) {
		try{
			BasicDBObject parentRecentData =  (BasicDBObject) (parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData") : new BasicDBList());
			BasicDBObject parentConfigData =  (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBList());
			
			// These lists are the parent's own nested objects, so the edits below also change the
			// caller's parentInfo in memory, not only the stored copy.
			BasicDBList processStepsAssignedToUsers = (BasicDBList) (parentRecentData.keySet().contains("processStepsAssignedToUsers") ? parentRecentData.get("processStepsAssignedToUsers") : new BasicDBList());
			for(int i=0; i<processStepsAssignedToUsers.size(); i++){
				BasicDBObject childObj = (BasicDBObject) processStepsAssignedToUsers.get(i);
				if(childObj.getString("processSteps").equalsIgnoreCase(subPrecessName)){
					// An empty assignee list makes get(0) throw; the catch below then skips the
					// update entirely.
					childObj.put("processStepsAssignedTo", assignToAuditee.get(0));
					processStepsAssignedToUsers.set(i, childObj);
					break;
				}
			}
			
			BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
			for(int j=0; j<childThreads.size(); j++){
				BasicDBObject childObj = (BasicDBObject)childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(subPrecessName)){
					childObj.put("owner", assignToAuditee.get(0));
					childThreads.set(j, childObj);
					break;
				}
			}
			
			m_mongoMgr.update(new BasicDBObject("id", parentId),
					new BasicDBObject("$set", new BasicDBObject("recentData.processStepsAssignedToUsers", processStepsAssignedToUsers).append("configData.childThreads", childThreads)),
					false, false, "thread");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A missing parentId queries id 0; the result of findOne is returned as is.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId = recentData.keySet().contains("parentId") ? recentData.getInt("parentId") : 0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		return parentInfo;
	}
	
	/**
	 * Reacts to status lists in recentData: an active investigation or closure with assignees
	 * opens the matching step and routes the assignees. A "Completed" status advances the workflow
	 * through childProcess.activeNextStep.
	 */
	private void updateChildStatus(ActionEvent event, BasicDBObject recentData, MongoDBManager m_mongoMgr,
			BasicDBObject parentInfo, BoxChildProcess childProcess, int threadId, BasicDBObject data) {
		
		try{
			BasicDBList assignToAuditee = (BasicDBList) (recentData.keySet().contains("assignToAuditee") ? recentData.get("assignToAuditee")
					: new BasicDBList());
			// Only the first element of each status list is inspected. An empty list makes get(0)
			// throw, the catch ends the method, and the remaining checks are skipped.
			BasicDBList investigationStatus =  (recentData.keySet().contains("investigationStatus") ? (BasicDBList)recentData.get("investigationStatus") : new BasicDBList()) ;
			
			BasicDBList assignToAuditObserver = (BasicDBList) (recentData.keySet().contains("assignToAuditObserver") ? recentData.get("assignToAuditObserver")
					: new BasicDBList());
			BasicDBList closureStatus = (BasicDBList) (recentData.keySet().contains("closureStatus") ? recentData.get("closureStatus") : new BasicDBList());
			
			if(assignToAuditee.size()>0){
				if(((String)investigationStatus.get(0)).equalsIgnoreCase("Active")){
					int auditInvestId = getStepId(parentInfo, "Audit Reporting");
					m_mongoMgr.update(new BasicDBObject("id", auditInvestId), new BasicDBObject("$set", new BasicDBObject("active", true)), false, true,
							"thread");
					
					// Order: open Audit Reporting, open the toBeActivated threads with the
					// assignees, set this thread's next user, update stakeholders, then record the
					// owner on the parent.
					activeAuditInvestigation(recentData, m_mongoMgr, assignToAuditee);
					updateNextUserOfAuditScope(m_mongoMgr, threadId, assignToAuditee);
					int parentId = recentData.getInt("parentId");
					childProcess.updateAuditStaHolder(parentId, parentInfo, assignToAuditee);
					updateParent("Audit Reporting", assignToAuditee, parentId, parentInfo, m_mongoMgr);
				}
			}
			
			if(assignToAuditObserver.size()>0){
				if(((String)closureStatus.get(0)).equalsIgnoreCase("Active")){
					int auditClosureId = getStepId(parentInfo, "Audit Validation and Close Out");
					m_mongoMgr.update(new BasicDBObject("id", auditClosureId), new BasicDBObject("$set", new BasicDBObject("active", true)), false, true,
							"thread");
					
					// Mirrors the investigation branch for observers, using the "Audit Validation
					// and Close Out" step.
					activeAuditClouser(parentInfo, m_mongoMgr, assignToAuditObserver);
					updateNextUserOfAuditInvestigation(m_mongoMgr, recentData, assignToAuditObserver);
					int parentId = recentData.getInt("parentId");
					childProcess.updateAuditStaHolder(parentId, parentInfo, assignToAuditObserver);
					updateParent("Audit Validation and Close Out", assignToAuditObserver, parentId, parentInfo, m_mongoMgr);
				}
			}
			
			// subProcessStatus is set only on the in-memory copy passed to activeNextStep; this
			// method does not save that change itself.
			if(((String)investigationStatus.get(0)).equalsIgnoreCase("Completed")){
				int id = getStepId(parentInfo, "Audit Reporting");
				BasicDBObject investigationThread =  m_mongoMgr.findOne(new BasicDBObject("id", id), new BasicDBObject(), "thread");
				BasicDBObject investigationRecentData = (BasicDBObject) investigationThread.get("recentData");
				investigationRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(investigationRecentData, m_mongoMgr, id);
			}
			
			if(((String)closureStatus.get(0)).equalsIgnoreCase("Completed")){
				int id = getStepId(parentInfo, "Audit Validation and Close Out");
				BasicDBObject auditClosureThread =  m_mongoMgr.findOne(new BasicDBObject("id", id), new BasicDBObject(), "thread");
				BasicDBObject auditClosureRecentData = (BasicDBObject) auditClosureThread.get("recentData");
				auditClosureRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(auditClosureRecentData, m_mongoMgr, id);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the record, the thread and the sender's session profile in a one-element list,
	 * serialises it as the "src" parameter of a new ActionEvent and hands it to the alert engine.
	 * Errors, including a missing session or profile, are printed and swallowed.
	 */
	private void auditClosureAssignNotification(ActionEvent senderEvent, BasicDBObject recentData,
			BasicDBObject threadInfo) {

		try {
			System.out.println("auditClosureAssignNotification -------------");
			HttpSession session = senderEvent.getSession(false);
			// The profile is parsed as JSON and then turned back into a string before it goes into
			// the payload.
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "AUDIT CLOSURE ASSIGNMENT");
			data.put("event", "update");

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();

			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same payload shape as the closure assignment alert; only appKey differs, and event is again
	 * "update".
	 */
	private void auditInvestAssignmentNotification(ActionEvent senderEvent, BasicDBObject recentData,
			BasicDBObject threadInfo) {

		try {
			System.out.println("auditInvestAssignmentNotification -------------");

			HttpSession session = senderEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "AUDIT INVESTIGATION ASSIGNMENT");
			data.put("event", "update");

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();

			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the "Audit Field Work" step thread to the payload, and uses the same string for both
	 * appKey and event.
	 */
	public void auditInvestCompleteNotification(ActionEvent senderEvent, BasicDBObject recentData,
			BasicDBObject threadInfo, BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {

		try {
			System.out.println("auditInvestCompleteNotification -------------");

			HttpSession session = senderEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			// If the step name is not found, the lookup runs with id 0 and whatever it returns is
			// attached.
			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");
			BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id", auditFieldWorkId),
					"thread");

			System.out.println("auditFieldWorkInfo : " + auditFieldWorkInfo);
			data.put("auditFieldWorkInfo", auditFieldWorkInfo);

			data.put("appKey", "AUDIT INVESTIGATION COMPLETION");
			data.put("event", "AUDIT INVESTIGATION COMPLETION");

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();

			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the same payload as the investigation completion alert, under the closure completion
	 * key.
	 */
	public void auditClosureCompleteNotification(ActionEvent senderEvent, BasicDBObject recentData,
			BasicDBObject threadInfo, BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {

		try {
			System.out.println("auditClosureCompleteNotification -------------");

			HttpSession session = senderEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");
			BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id", auditFieldWorkId),
					"thread");

			System.out.println("auditFieldWorkInfo : " + auditFieldWorkInfo);
			data.put("auditFieldWorkInfo", auditFieldWorkInfo);

			data.put("appKey", "AUDIT CLOSURE COMPLETION");
			data.put("event", "AUDIT CLOSURE COMPLETION");

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();

			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	


	/**
	 * Reads toBeActivated as a single integer id; an absent key or 0 means no write. A value that
	 * does not parse is caught, and nothing is updated.
	 */
	private void updateNextUserOfAuditInvestigation(MongoDBManager m_mongoMgr, BasicDBObject recentData,
			BasicDBList assignToAuditObserver) {
		try{
			int auditInvestigationId = recentData.keySet().contains("toBeActivated") ? Integer.parseInt(recentData.getString("toBeActivated")) : 0;
			if(auditInvestigationId!=0){
				m_mongoMgr.update(new BasicDBObject("id", auditInvestigationId), new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.processNextStepUser",
						assignToAuditObserver)), false, true,
						"thread");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Looks the closure step up by name and, when found, activates it and stores the observers as
	 * its recentData.assignedTo.
	 */
	private void activeAuditClouser(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBList assignToAuditObserver) {
		try{
			BasicDBObject parentConfig = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData")
					: new BasicDBObject());
			BasicDBList childThreads = (BasicDBList) (parentConfig.keySet().contains("childThreads") ? parentConfig.get("childThreads")
					: new BasicDBList());
			int auditClouserId = getStepId(parentInfo, "Audit Validation and Close Out");
			// A 0 id means the step was not found, so no update is sent.
			if (auditClouserId != 0) {
				m_mongoMgr.update(new BasicDBObject("id", auditClouserId), new BasicDBObject("$set", new BasicDBObject("active", true).append("recentData.assignedTo",assignToAuditObserver)), false, true,
						"thread");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the assignees as processNextStepUser on the thread given by threadId.
	 */
	private void updateNextUserOfAuditScope(MongoDBManager m_mongoMgr, int threadId, BasicDBList assignToAuditee){
		try{
			System.out.println("updateNextUserOfAuditScope---------"+threadId);
			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", new BasicDBObject("recentData.processNextStepUser", assignToAuditee)),
					false, true,
					"thread");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void activeAuditInvestigation(BasicDBObject recentData, MongoDBManager m_mongoMgr,
			BasicDBList assignToAuditee) {
		try {
			// "toBeActivated" holds a comma-separated list of thread ids
			String toActivateThreadIds = (String) (recentData.keySet().contains("toBeActivated") && recentData.get("toBeActivated") != null ? recentData.get("toBeActivated") : "");
			BasicDBList toActivateThread = new BasicDBList();

			// Empty or null means there is nothing to activate, so no update is sent.
			if (!toActivateThreadIds.equals("")) {
				String[] threads = toActivateThreadIds.split(",");
				for (String id : threads) {
					// Each piece is parsed as written; "12,15" gives [12,15], but " 15" with a
					// space throws, and the catch then skips the update because it comes after the
					// loop.
					toActivateThread.add(Integer.parseInt(id));
				}

				// Needed because an input such as "," splits into an empty array, which would
				// leave an empty $in list.
				if (toActivateThread.size() > 0) {
					// A single update activates every listed thread and sets assignedTo on each of
					// them through $in.
					m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in", toActivateThread)), new BasicDBObject("$set",
							new BasicDBObject("active", true).append("recentData.assignedTo", assignToAuditee)),
							false, true, "thread");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

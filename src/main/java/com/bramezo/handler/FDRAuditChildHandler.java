/*
 * Advances a parent audit workflow as its child step threads are created and answered, reading and
 * writing documents in the "thread" collection through MongoDBManager. execute takes the child's
 * recent data, config data, thread id, bundle id and owner from the event payload, whose keys
 * differ by mode, then loads the parent thread. On creation it copies the parent's audit scope
 * onto the child. On a reply it picks the step-transition method for the bundle id and writes a
 * progress label onto the parent. Every step lookup goes through getStepId, which finds a sibling
 * step's thread id by display name in the parent's configData.childThreads.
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
 * Stateless IHandler: every call to execute works only from its arguments and what it reads back
 * from the database, so concurrent calls share nothing but the static logger.
 */
public class FDRAuditChildHandler implements IHandler {
	/**
	 * Shared by all instances; obtained once by name from LoggingManager.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	
	/**
	 * Entry point called with one of the IHandler mode constants. Creation copies scope; first and
	 * later replies run the step chain, which moves forward one step per bundle: Doc Submission
	 * and Review, Sample Cases, Supporting Doc Submission and Review, then Field Work, CAP and
	 * Validation, then Final Review and Closure, and finally the closed parent. Any other mode
	 * only loads the config and the parent and then returns without writing anything.
	 */
	@Override
	public void execute(BasicDBObject data,ActionEvent event,int mode) throws Exception{
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		// Decrypts MongoConfig.properties from WEB-INF/classes under the application's absolute
		// path and parses it into props. Any exception here leaves execute before any database
		// read or write, because the method declares throws Exception.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS +"MongoConfig.properties");
		Properties props = new Properties();
        props.load(new StringReader(configFile));
		BasicDBObject dataAvail = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";
		
		// A new thread carries its fields at the top level under recentData and id. A reply
		// carries them under newRecentData and threadId, with configData and ownerId nested inside
		// "data". A missing data or configData becomes an empty object, but getInt has no default,
		// so a missing id, threadId or bundleId throws.
		if(mode == IHandler.ON_THREAD_CREATED){
			availData =(BasicDBObject)data.get("recentData"); 
			confData =(BasicDBObject)(data.keySet().contains("configData")?data.get("configData"):new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		}
		else{
			availData =(BasicDBObject)data.get("newRecentData"); 
			 dataAvail =(BasicDBObject)(data.keySet().contains("data")?data.get("data"):new BasicDBObject());
			confData =(BasicDBObject)(dataAvail.keySet().contains("configData")?dataAvail.get("configData"):new BasicDBObject());
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}
		
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		
		// Loaded for every mode. When availData has no parentId, the lookup uses id 0.
		BasicDBObject parentInfo = getParentInfo(m_mongoMgr,availData);
		

		
		// A freshly created child starts with the parent's scope fields so that later steps can
		// read them from the child itself.
		if(mode ==IHandler.ON_THREAD_CREATED){
			int parentId = availData.keySet().contains("parentId")?availData.getInt("parentId"):0;
			updateaUditScope(m_mongoMgr,parentId,availData,threadId);
		}
		else if(mode == IHandler.ON_FIRST_REPLY ||mode ==IHandler.ON_NEXT_REPLY){
			int parentId = availData.keySet().contains("parentId")?availData.getInt("parentId"):0;
			String auditProgress = "";
			BoxChildProcess childProcess = new BoxChildProcess(event, availData, confData, threadId, mode, ownerId, bundleId, parentInfo, data);
			System.out.println("child update-->>>"+availData);
			System.out.println("bundleId-->>>"+bundleId);
			// The later checks overwrite the earlier label. For example, docSubmittedStatus
			// "Submitted", subProcessStatus "Submitted" and reviewButton "Accept" end as "Document
			// Accepted", not "Document Submitted".
			if(bundleId == 8042){
				activeDocumentReviewStep(parentInfo, m_mongoMgr, availData, parentId);
				if(availData.get("docSubmittedStatus").equals("Submitted")){
					auditProgress = "Document Submitted";
				}
				if(availData.get("subProcessStatus").equals("Submitted") && availData.get("reviewButton").equals("Reject")){
					auditProgress = "Document Rejected";
				}else if(availData.get("subProcessStatus").equals("Submitted") && availData.get("reviewButton").equals("Accept")){
					auditProgress = "Document Accepted";}
				// When no condition matched, auditProgress stays "" and updateAuditProgress writes
				// nothing, so the parent keeps its previous label.
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);
			}
			// Only a Submitted status produces a label here. Any other status leaves it empty.
			if(bundleId == 8043){
				activeSupportingDocRequestStep(parentInfo, m_mongoMgr, availData, parentId);
				if(availData.get("subProcessStatus").equals("Submitted")){
					auditProgress = "Supporting Document Requested";}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);

			}
			// Uses the same three-way precedence as bundle 8042: submitted first, then rejected or
			// accepted overriding it.
			if(bundleId == 8044){
				activeFieldWorkStep(parentInfo, m_mongoMgr, availData, parentId);
				if(availData.get("docSubmittedStatus").equals("Submitted")){
					auditProgress = "Supporting Document Submitted";
				}
				if(availData.get("subProcessStatus").equals("Submitted") && availData.get("reviewButton").equals("Reject")){
					auditProgress = "Supporting Document Rejected";
				}else if(availData.get("subProcessStatus").equals("Submitted") && availData.get("reviewButton").equals("Accept")){
					auditProgress = "Supporting Document Accepted";}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);
				
			}
			// "In Progress" and "Submitted" each map to a label. Any other status leaves the label
			// empty and the parent unchanged.
			if(bundleId == 8045){
				
				activeAuditValidationStep(parentInfo, m_mongoMgr, availData, parentId);
				if(availData.get("subProcessStatus").equals("In Progress")){
					auditProgress = "Field Work In Progress";
				}else if(availData.get("subProcessStatus").equals("Submitted")){
					auditProgress = "Field Work Completed";
				}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);
			}
			if(bundleId == 8046){
				activeCAPsStep(parentInfo, m_mongoMgr, availData, parentId);
				if(availData.get("subProcessStatus").equals("In Progress")){
					auditProgress = "CAPs In Progress";
				}else if(availData.get("subProcessStatus").equals("Submitted")){
					auditProgress = "CAPs Completed";
				}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);
			}
			
			if(bundleId == 8047){
				activeAuditClosureStep(parentInfo, m_mongoMgr, availData, parentId);
				if(availData.get("subProcessStatus").equals("In Progress")){
					auditProgress = "Validation In Progress";
				}else if(availData.get("subProcessStatus").equals("Submitted")){
					auditProgress = "Validation Completed";
				}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);
			}
			
			// A Submitted status in this bundle also closes the parent inside
			// disableClosureandParentStep, before the "Audit Closed" label is written.
			if(bundleId == 8048){
				disableClosureandParentStep(parentInfo, m_mongoMgr, availData, parentId);
				if(availData.get("subProcessStatus").equals("In Progress")){
					auditProgress = "Final Review and Closer In Progress";
				}else if(availData.get("subProcessStatus").equals("Submitted")){
					auditProgress = "Audit Closed";
				}
				updateAuditProgress(parentId, m_mongoMgr, auditProgress);
			}
		}
	}
	
	/**
	 * Writes the label into the parent's recentData.auditProgress with a single $set matched on
	 * the parent id. The empty-string guard lets callers pass "" to mean no change.
	 */
	private void updateAuditProgress(int parentId, MongoDBManager m_mongoMgr, String auditProgress) {
		System.out.println("inside update audit progress");
		if(auditProgress.equals("")) return;
		BasicDBObject cond	= new BasicDBObject("id",parentId);
		BasicDBObject set	= new BasicDBObject("$set",new BasicDBObject().append("recentData.auditProgress",auditProgress));
		m_mongoMgr.update(cond, set,false,false,"thread");
	}

	/**
	 * On Submitted, activates every thread listed in toBeActivated with one $in update. The list
	 * must be comma-separated integers with no spaces: "12,15" becomes [12, 15], but "12, 15"
	 * makes parseInt throw on " 15", and an empty string throws as well.
	 */
	private void activeCAPsStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		System.out.println("------CAP----------");
		if(availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo,"CAP");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			BasicDBList toActivateThread = new BasicDBList();
			for(String id : availData.getString("toBeActivated").split(",")){
				toActivateThread.add(Integer.parseInt(id));
			}
			m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in",toActivateThread)), new BasicDBObject("$set", new BasicDBObject().append("active", true)), false,
					true,"thread");
		}
		
	}

	/**
	 * On Submitted, two separate updates run in order: the Final Review and Closure step is
	 * deactivated, then the parent itself is set inactive with recentData.auditStatus "Closed".
	 * Any other status changes nothing.
	 */
	private void disableClosureandParentStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBObject availData, int parentId) {
		System.out.println("------Final Review and Closure----------");
		if(availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo,"Final Review and Closure");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive), new BasicDBObject("$set", new BasicDBObject().append("active", false)), false,
					false,"thread");
			m_mongoMgr.update(new BasicDBObject("id", parentId), new BasicDBObject("$set", new BasicDBObject().append("active", false).append("recentData.auditStatus", "Closed")), false,
					false,"thread");
		}
		
	}

	/**
	 * On Submitted, the Validation step is deactivated and Final Review and Closure is activated.
	 * Field Work and CAP are also switched off, and they stay off because no later step
	 * reactivates them.
	 */
	private void activeAuditClosureStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		System.out.println("------Validation----------");
		if(availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo,"Validation");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive), new BasicDBObject("$set", new BasicDBObject().append("active", false)), false,
					false,"thread");
			int finalReviewandClosure = getStepId(parentInfo,"Final Review and Closure");
			m_mongoMgr.update(new BasicDBObject("id", finalReviewandClosure), new BasicDBObject("$set", new BasicDBObject().append("active", true)), false,
					false,"thread");
			int fieldWorkTempId = getStepId(parentInfo,"Field Work");
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkTempId), new BasicDBObject("$set", new BasicDBObject().append("active", false)), false,
					false,"thread");
			int capTempid = getStepId(parentInfo,"CAP");
			m_mongoMgr.update(new BasicDBObject("id", capTempid), new BasicDBObject("$set", new BasicDBObject().append("active", false)), false,
					false,"thread");
		}
		
	}

	//************ CAP Update ********/
	private void activeAuditValidationStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) { 
		// Filters deficiencyDetailsGrid on every call, but writes only on Submitted. A row is kept
		// when capRequired is "Yes" and duplicate is "No": from rows {Yes,No}, {Yes,Yes} and
		// {No,No}, only the first is kept. The grid must be present, because a missing grid casts
		// to null and size() then throws. The CAP step is activated, and its correctiveActionsGrid
		// is replaced with the kept rows in the same $set. Field Work is left active;
		// activeAuditClosureStep switches it off later.
		System.out.println("------Field Work----------");
		BasicDBList caseDetails = (BasicDBList)availData.get("deficiencyDetailsGrid");
		System.out.println("caseDetails : "+caseDetails);
		BasicDBList capsToBeCreated = new BasicDBList();
		for(int i=0;i<caseDetails.size();i++){
			BasicDBObject obj = (BasicDBObject)caseDetails.get(i);
			if(obj.getString("capRequired").equals("Yes") && obj.getString("duplicate").equals("No")){
				capsToBeCreated.add(obj);
			}
		}
		System.out.println("capsToBeCreated : "+capsToBeCreated);
		if(availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo,"Field Work");
			int capStepID = getStepId(parentInfo,"CAP");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			int stepIdToBeActive = getStepId(parentInfo,"CAP");
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeActive), new BasicDBObject("$set", new BasicDBObject().append("active", true).append("recentData.correctiveActionsGrid", capsToBeCreated)), false,
					false,"thread");
		}
		
	}

	/**
	 * Needs both Accept and Submitted. It deactivates Supporting Doc Submission and Review, then
	 * activates Field Work, CAP and Validation together, so these three steps are open at the same
	 * time. A Reject leaves every step unchanged.
	 */
	private void activeFieldWorkStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		System.out.println("------Supporting Doc Submission and Review----------");
		if(availData.getString("reviewButton").equals("Accept") && availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo,"Supporting Doc Submission and Review");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive), new BasicDBObject("$set", new BasicDBObject().append("active", false)), false,
					false,"thread");
			int fieldWorkTempId = getStepId(parentInfo,"Field Work");
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkTempId), new BasicDBObject("$set", new BasicDBObject().append("active", true)), false,
					false,"thread");
			int capTempId = getStepId(parentInfo,"CAP");
			int validationTempId = getStepId(parentInfo,"Validation");
			m_mongoMgr.update(new BasicDBObject("id", capTempId), new BasicDBObject("$set", new BasicDBObject().append("active", true)), false,
					false,"thread");
			m_mongoMgr.update(new BasicDBObject("id", validationTempId), new BasicDBObject("$set", new BasicDBObject().append("active", true)), false,
					false,"thread");
		}
		
	}

	/**
	 * Collects the sampleCaseNumber of each selected sample-case row, keeping their order,
	 * whatever the status. sampleCasesSelectedGrid must be present.
	 */
	private void activeSupportingDocRequestStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBObject availData, int parentId) {
		System.out.println("------Sample Cases----------");
		BasicDBList sampleCaseIds = new BasicDBList();
		BasicDBList sampleCases = (BasicDBList)availData.get("sampleCasesSelectedGrid");
		System.out.println("sampleCases--->>>"+sampleCases);
		for(int i=0;i<sampleCases.size();i++){
			sampleCaseIds.add(((BasicDBObject)sampleCases.get(i)).getString("sampleCaseNumber"));
		}
		// On Submitted, Sample Cases is closed and Supporting Doc Submission and Review is opened.
		// The same list of case numbers is then stored twice: as recentData.sampleCases on Field
		// Work and as recentData.sampleDocumentInfo on the supporting-document step.
		if(availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo,"Sample Cases");
			int fieldWorkStepId = getStepId(parentInfo,"Field Work");
			int supDocSubmitStepId = getStepId(parentInfo,"Supporting Doc Submission and Review");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			System.out.println("fieldWorkStepId : "+fieldWorkStepId);
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive), new BasicDBObject("$set", new BasicDBObject().append("active", false)), false,
					false,"thread");
			m_mongoMgr.update(new BasicDBObject("id", supDocSubmitStepId), new BasicDBObject("$set", new BasicDBObject().append("active", true)), false,
					false,"thread");
			m_mongoMgr.update(new BasicDBObject("id", fieldWorkStepId), new BasicDBObject("$set", new BasicDBObject().append("recentData.sampleCases", sampleCaseIds)), false,
					false,"thread");
			m_mongoMgr.update(new BasicDBObject("id", supDocSubmitStepId), new BasicDBObject("$set", new BasicDBObject().append("recentData.sampleDocumentInfo", sampleCaseIds)), false,
					false,"thread");
			
		}
		
	}

	/**
	 * Only an accepted and submitted review moves the chain on. It deactivates Doc Submission and
	 * Review and then activates Sample Cases. A Reject leaves both steps as they are, so the
	 * document step stays open for resubmission.
	 */
	private void activeDocumentReviewStep(BasicDBObject parentInfo, MongoDBManager m_mongoMgr, BasicDBObject availData,
			int parentId) {
		System.out.println("------Doc Submission and Review----------");
		if(availData.getString("reviewButton").equals("Accept") && availData.getString("subProcessStatus").equals("Submitted")){
			int stepIdToBeInactive = getStepId(parentInfo,"Doc Submission and Review");
			System.out.println("auditReportingId : "+stepIdToBeInactive);
			m_mongoMgr.update(new BasicDBObject("id", stepIdToBeInactive), new BasicDBObject("$set", new BasicDBObject().append("active", false)), false,
					false,"thread");
			int sampleCasesId = getStepId(parentInfo,"Sample Cases");
			m_mongoMgr.update(new BasicDBObject("id", sampleCasesId), new BasicDBObject("$set", new BasicDBObject().append("active", true)), false,
					false,"thread");
		}
	}


	/**
	 * Copies stateOrDept, LOBorDepts, contracts and audit_Id from the parent's recentData onto the
	 * child thread in one $set. Missing lists become empty lists, and a missing audit_Id becomes
	 * "". Any exception is printed and swallowed, which leaves the child's scope unwritten without
	 * failing execute.
	 */
	private void updateaUditScope(MongoDBManager m_mongoMgr, int parentId, BasicDBObject recentData, int threadId){
		try {
			BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
			BasicDBObject parentrecentData = (BasicDBObject)(parentInfo.keySet().contains("recentData")?parentInfo.get("recentData"):new BasicDBList());
			BasicDBList stateOrDept = (BasicDBList)(parentrecentData.keySet().contains("stateOrDept")?parentrecentData.get("stateOrDept"):new BasicDBList());
			BasicDBList lOBorDepts = (BasicDBList)(parentrecentData.keySet().contains("LOBorDepts")?parentrecentData.get("LOBorDepts"):new BasicDBList());
			BasicDBList contracts = (BasicDBList)(parentrecentData.keySet().contains("contracts")?parentrecentData.get("contracts"):new BasicDBList());
			String audit_Id = (String)(parentrecentData.keySet().contains("audit_Id")?parentrecentData.get("audit_Id"):"");
			System.out.println("audit_Id ======= : "+audit_Id );
			BasicDBObject auditScopeDetails = new BasicDBObject();
				auditScopeDetails.put("recentData.stateOrDept", stateOrDept);
				auditScopeDetails.put("recentData.LOBorDepts", lOBorDepts);
				auditScopeDetails.put("recentData.contracts", contracts);
				auditScopeDetails.put("recentData.audit_Id", audit_Id);
				m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", auditScopeDetails), false,
						false,"thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Scans the parent's configData.childThreads in order and returns the id of the first entry
	 * whose displayName matches, ignoring case. The stored id is a string and is parsed to an int.
	 * For example, {displayName:"CAP", id:"57"} looked up as "cap" gives 57. It returns 0 when
	 * nothing matches or on any exception, and callers pass that 0 straight into their updates as
	 * the id to match.
	 */
	private int getStepId(BasicDBObject parentInfo, String StepName) {
		System.out.println("parentInfo--->>>"+parentInfo);
		System.out.println("stepName--->>>"+StepName);
		int id =0;
		try {
			BasicDBObject parentConfigData = (BasicDBObject)(parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBList());
			BasicDBList childThreads = (BasicDBList)(parentConfigData.keySet().contains("childThreads")?parentConfigData.get("childThreads"):new BasicDBList());
			for(int j=0;j<childThreads.size();j++){
				BasicDBObject childObj = (BasicDBObject)childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(StepName)){
					id = Integer.parseInt(childObj.getString("id"));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Assigns the first entry of assignToAuditee to the named step in two places: as
	 * processStepsAssignedTo on the first matching processStepsAssignedToUsers entry, and as owner
	 * on the first matching childThreads entry. The entries are changed in place inside parentInfo
	 * before both arrays are written back in one $set on the parent. An empty assignee list makes
	 * get(0) throw, and the exception is caught and printed, so nothing is written.
	 */
	private void updateParent(String subPrecessName, BasicDBList assignToAuditee, int parentId,
			BasicDBObject parentInfo,MongoDBManager m_mongoMgr) {
		try {
			BasicDBObject parentRecentData = (BasicDBObject)(parentInfo.keySet().contains("recentData")?parentInfo.get("recentData"):new BasicDBList());
			
			BasicDBObject parentConfigData = (BasicDBObject)(parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBList());
			BasicDBList processStepsAssignedToUsers = (BasicDBList)(parentRecentData.keySet().contains("processStepsAssignedToUsers")?parentRecentData.get("processStepsAssignedToUsers"):new BasicDBList());
			for(int i=0;i<processStepsAssignedToUsers.size();i++){
				BasicDBObject childObj = (BasicDBObject)processStepsAssignedToUsers.get(i);
				if(childObj.getString("processSteps").equalsIgnoreCase(subPrecessName)){
					childObj.put("processStepsAssignedTo", assignToAuditee.get(0));
					processStepsAssignedToUsers.set(i, childObj);
					break;
				}
			}
			BasicDBList childThreads = (BasicDBList)(parentConfigData.keySet().contains("childThreads")?parentConfigData.get("childThreads"):new BasicDBList());
			for(int j=0;j<childThreads.size();j++){
				BasicDBObject childObj = (BasicDBObject)childThreads.get(j);
				if(childObj.getString("displayName").equalsIgnoreCase(subPrecessName)){
					childObj.put("owner", assignToAuditee.get(0));
					childThreads.set(j, childObj);
					break;
				}
			}
			
			m_mongoMgr.update(new BasicDBObject("id", parentId), new BasicDBObject("$set",
					new BasicDBObject().append("recentData.processStepsAssignedToUsers", processStepsAssignedToUsers).append("configData.childThreads", childThreads)), false,
					false,"thread");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The parent id comes from the child's recentData, with 0 used when parentId is absent.
	 */
	private BasicDBObject getParentInfo(MongoDBManager m_mongoMgr, BasicDBObject recentData) {
		BasicDBObject parentInfo = new BasicDBObject();
		int parentId=recentData.keySet().contains("parentId")?recentData.getInt("parentId"):0;
		parentInfo = m_mongoMgr.findOne(new BasicDBObject("id", parentId), "thread");
		return parentInfo;
	}

	/**
	 * Drives assignment and completion for the investigation and closure steps, in this fixed
	 * order: assign investigation, assign closure, complete investigation, complete closure.
	 */
	private void updateChildStatus(ActionEvent event, BasicDBObject recentData, MongoDBManager m_mongoMgr,
			BasicDBObject parentInfo, BoxChildProcess childProcess, int threadId,BasicDBObject data) {
		try {
			BasicDBList assignToAuditee = (BasicDBList)(recentData.keySet().contains("assignToAuditee")?recentData.get("assignToAuditee"):new BasicDBList());
			BasicDBList investigationStatus = recentData.keySet().contains("investigationStatus")?(BasicDBList)recentData.get("investigationStatus"):new BasicDBList();
			BasicDBList assignToAuditObserver = (BasicDBList)(recentData.keySet().contains("assignToAuditObserver")?recentData.get("assignToAuditObserver"):new BasicDBList());
			BasicDBList closureStatus = (BasicDBList)(recentData.keySet().contains("closureStatus")?recentData.get("closureStatus"):new BasicDBList());
			
			// Runs only when at least one auditee is given and the first investigationStatus value
			// is "Active". It opens Audit Reporting, activates the listed threads with the
			// auditees as assignedTo, records them as processNextStepUser on this thread, updates
			// stakeholders, and records the owner on the parent.
			if(assignToAuditee.size()>0 && ((String)investigationStatus.get(0)).equalsIgnoreCase("Active")){
				int auditInvestId = getStepId(parentInfo,"Audit Reporting");
				m_mongoMgr.update(new BasicDBObject("id", auditInvestId), new BasicDBObject("$set",
						new BasicDBObject().append("active", true)), false,
						true,"thread");
				
				activeAuditInvestigation(recentData, m_mongoMgr, assignToAuditee);
				
				updateNextUserOfAuditScope(m_mongoMgr, threadId, assignToAuditee);
				
				int parentId = recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId,parentInfo,assignToAuditee);
				
				updateParent("Audit Reporting", assignToAuditee, parentId, parentInfo, m_mongoMgr);
			}
			
			// Does the same as the auditee branch, but for audit observers on the Audit Validation
			// and Close Out step, with the listed threads receiving the observers as their
			// next-step user.
			if(assignToAuditObserver.size()>0 && ((String)closureStatus.get(0)).equalsIgnoreCase("Active")){
				int auditClosureId = getStepId(parentInfo,"Audit Validation and Close Out");
				m_mongoMgr.update(new BasicDBObject("id", auditClosureId), new BasicDBObject("$set",
						new BasicDBObject().append("active", true)), false,
						true,"thread");
				activeAuditClouser(parentInfo, m_mongoMgr, assignToAuditObserver);
				
				updateNextUserOfAuditInvestigation(m_mongoMgr, recentData, assignToAuditObserver);
				
				int parentId = recentData.getInt("parentId");
				childProcess.updateAuditStaHolder(parentId,parentInfo,assignToAuditObserver);
				
				updateParent("Audit Validation and Close Out", assignToAuditObserver, parentId, parentInfo, m_mongoMgr);
			}
			
			// investigationStatus must be non-empty here. An empty list makes get(0) throw, which
			// skips both completion checks because the catch covers the whole method.
			// subProcessStatus is set to Completed only on the copy just loaded into memory, which
			// is then passed to activeNextStep.
			if(((String)investigationStatus.get(0)).equalsIgnoreCase("Completed")){
				int id=getStepId(parentInfo, "Audit Reporting");
				BasicDBObject investigationThread = m_mongoMgr.findOne(new BasicDBObject("id", id) , new BasicDBObject(), "thread");
				BasicDBObject investigationRecentData=(BasicDBObject) investigationThread.get("recentData");
				investigationRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(investigationRecentData, m_mongoMgr, id);
			}
			// Mirrors the investigation-completion branch for the Audit Validation and Close Out
			// step.
			if(((String)closureStatus.get(0)).equalsIgnoreCase("Completed")){
				int id=getStepId(parentInfo, "Audit Validation and Close Out");
				BasicDBObject auditClosureThread = m_mongoMgr.findOne(new BasicDBObject("id", id) , new BasicDBObject(), "thread");
				BasicDBObject auditClosureRecentData=(BasicDBObject) auditClosureThread.get("recentData");
				auditClosureRecentData.append("subProcessStatus", "Completed");
				childProcess.activeNextStep(auditClosureRecentData, m_mongoMgr, id);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Builds an alert payload from recentData, threadInfo and the sender's profile taken from the
	 * userProfileInfo session attribute, tagged with appKey "AUDIT CLOSURE ASSIGNMENT" and event
	 * "update". It wraps the payload as a one-element list, serialises it into the "src" parameter
	 * of a fresh ActionEvent, and hands that to AlertManager. Any failure is printed and
	 * swallowed.
	 */
	private void auditClosureAssignNotification(ActionEvent event2, BasicDBObject recentData,BasicDBObject threadInfo) {
		try {
			System.out.println("auditClosureAssignNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject( "recentData", recentData );
			data.append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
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
	 * Built the same way as the closure-assignment alert, except that appKey is "AUDIT
	 * INVESTIGATION ASSIGNMENT".
	 */
	private void auditInvestAssignmentNotification(ActionEvent event2, BasicDBObject recentData,BasicDBObject threadInfo) {
		try {
			System.out.println("auditInvestAssignmentNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject( "recentData", recentData );
			data.append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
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
	 * Adds the full Audit Field Work step document to the payload as auditFieldWorkInfo, located
	 * through getStepId. Both appKey and event are "AUDIT INVESTIGATION COMPLETION".
	 */
	public void auditInvestCompleteNotification(ActionEvent event2, BasicDBObject recentData,BasicDBObject threadInfo, BasicDBObject parentInfo, MongoDBManager m_mongoMgr) {
		try {
			System.out.println("auditInvestCompleteNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject( "recentData", recentData );
			data.append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");
			BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id", auditFieldWorkId), "thread");
			System.out.println("auditFieldWorkInfo : "+auditFieldWorkInfo);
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
	 * Identical to the investigation-completion alert except for the appKey and event value "AUDIT
	 * CLOSURE COMPLETION".
	 */
	public void auditClosureCompleteNotification(ActionEvent event2, BasicDBObject recentData,BasicDBObject threadInfo, BasicDBObject parentInfo,MongoDBManager m_mongoMgr) {
		try {
			System.out.println("auditClosureCompleteNotification -------------");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject( "recentData", recentData );
			data.append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			int auditFieldWorkId = getStepId(parentInfo, "Audit Field Work");
			BasicDBObject auditFieldWorkInfo = m_mongoMgr.findOne(new BasicDBObject("id", auditFieldWorkId), "thread");
			System.out.println("auditFieldWorkInfo : "+auditFieldWorkInfo);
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
	 * An absent or empty toBeActivated skips the update. Otherwise every listed id is activated
	 * and given the observers as recentData.processNextStepUser in one $in update.
	 */
	private void updateNextUserOfAuditInvestigation(MongoDBManager m_mongoMgr, BasicDBObject recentData,
			BasicDBList assignToAuditObserver) {
		try {
			String toActivateThreadIds = recentData.keySet().contains("toBeActivated")?recentData.getString("toBeActivated"):"";
			BasicDBList auditInvestigationIds = new BasicDBList();
			if(!toActivateThreadIds.equals("")){
				for(String id : toActivateThreadIds.split(",")){
					auditInvestigationIds.add(Integer.parseInt(id));
				}
			}
			if(auditInvestigationIds.size()>0){
				m_mongoMgr.update(new BasicDBObject("id", new BasicDBObject("$in",auditInvestigationIds)), new BasicDBObject("$set", new BasicDBObject().append("active", true).append("recentData.processNextStepUser", assignToAuditObserver)), false,
						true,"thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only when the Audit Validation and Close Out step is found, that is when its id is
	 * not 0. It then activates the step and sets its recentData.assignedTo to the observers.
	 */
	private void activeAuditClouser(BasicDBObject parentInfo, MongoDBManager m_mongoMgr,
			BasicDBList assignToAuditObserver) {
		try {
			BasicDBObject parentConfig = (BasicDBObject)(parentInfo.keySet().contains("configData")?parentInfo.get("configData"):new BasicDBObject());
			BasicDBList childThreads = (BasicDBList)(parentConfig.keySet().contains("childThreads")?parentConfig.get("childThreads"):new BasicDBList());
			int auditClouserId = getStepId(parentInfo,"Audit Validation and Close Out");
			if(auditClouserId !=0){
				m_mongoMgr.update(new BasicDBObject("id", auditClouserId), new BasicDBObject("$set", new BasicDBObject().append("active", true).append("recentData.assignedTo", assignToAuditObserver)), false,
						true,"thread");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Records the auditees as the next-step user on the given thread itself.
	 */
	private void updateNextUserOfAuditScope(MongoDBManager m_mongoMgr, int threadId, BasicDBList assignToAuditee) {
		try { 
			System.out.println("updateNextUserOfAuditScope---------"+threadId);
			m_mongoMgr.update(new BasicDBObject("id", threadId), new BasicDBObject("$set", new BasicDBObject().append("recentData.processNextStepUser", assignToAuditee)), false,
					true,"thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	



	/**
	 * A toBeActivated key that is absent or null is treated as "", and no update is made.
	 * Otherwise every listed id is activated and given the auditees as recentData.assignedTo. A
	 * malformed id makes parseInt throw, which is caught, so no thread is updated.
	 */
	private void activeAuditInvestigation(BasicDBObject recentData, MongoDBManager m_mongoMgr,
			BasicDBList assignToAuditee) {
		try {
		String toActivateThreadIds = (String)(recentData.keySet().contains("toBeActivated") && recentData.get("toBeActivated") !=null?recentData.get("toBeActivated"):"");
		BasicDBList toActivateThread = new BasicDBList();
		if(!toActivateThreadIds.equals("")){
			String[] threads = toActivateThreadIds.split(",");
			for(String id : threads){
				toActivateThread.add(Integer.parseInt(id));
			}
			if(toActivateThread.size()>0){
				m_mongoMgr.update(new BasicDBObject("id",  new BasicDBObject("$in",toActivateThread)), new BasicDBObject("$set", new BasicDBObject().append("active", true).append("recentData.assignedTo", assignToAuditee)), false,
						true,"thread");
			}
		}
		
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

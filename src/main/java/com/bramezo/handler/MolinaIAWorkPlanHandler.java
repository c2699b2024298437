/*
 * Reacts to the creation of, and replies to, audit work plan threads stored in the "thread"
 * collection, keyed by their numeric id. On creation, execute derives a plan id from the first
 * audit type and resets the stored stakeholder list. It then merges the auditor, director and
 * compliance officers into that list, raises an alert unless the plan was imported, and flags
 * whether a start date exists. When an audit is required, it also saves a new audit thread built
 * from the plan's fields. On replies it merges the same roles, alerts only when the plan status
 * changed, and refreshes the start date flag.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Stateless apart from the shared logger and database manager, so one instance can serve every
 * event; all per-call data lives in locals.
 */
public class MolinaIAWorkPlanHandler implements IHandler{
	private static Logger LOGGER = LoggingManager .getLoggerByName("bramezo");

	MongoDBManager m_manager = MongoDBManager.getInstance();
	
	/**
	 * The mode picks which keys of data hold the current record. A created thread carries
	 * recentData, configData and id. A reply carries newRecentData, newConfigData, threadId and
	 * the previous thread under data. Any other mode reads the same keys as a reply but runs
	 * neither branch inside the try.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		System.out.println("--------------Inside MolinaIAWorkPlanHandler Class---------------");
		BasicDBObject availData = new BasicDBObject();
		int threadId=0;
		BasicDBObject confData=new BasicDBObject();
		String ownerId="";
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();;
		BasicDBObject oldAvailData=new BasicDBObject();
		BasicDBObject oldRecentData=new BasicDBObject();
		if(mode==IHandler.ON_THREAD_CREATED)
		{
			availData = (BasicDBObject)data.get("recentData");
			// configData is optional on creation and falls back to an empty object.
			confData =(data.keySet().contains("configData")?(BasicDBObject) data.get("configData"):new BasicDBObject());
			threadId=data.getInt("id");
			ownerId=data.getString("ownerId");
		}
		else
		{
			availData = (BasicDBObject)data.get("newRecentData");
			// The previous thread snapshot is optional. Its recentData is kept only so the reply
			// branch can compare the old work plan status with the new one.
			BasicDBObject dataAvail =(data.keySet().contains("data")?(BasicDBObject) data.get("data"):new BasicDBObject());
			confData = (BasicDBObject)data.get("newConfigData");
			threadId=data.getInt("threadId");
			ownerId=data.getString("ownerId");
			oldRecentData=(BasicDBObject) dataAvail.get("recentData");
		}
		try {
			if(mode==IHandler.ON_THREAD_CREATED)
			{	
				BasicDBList internalAuditType = (BasicDBList) availData.get("internalAuditType");
				String auditWorkPlanId="";
				// Only the first selected audit type decides the prefix; for example "Validation
				// Audit" on thread 42 gives "AUDIT-IVA-42".
				String auditType = (String) internalAuditType.get(0);
				
				if(auditType.equals("New Audit")){
					auditWorkPlanId="AUDIT-NEW-"+threadId;
				}
				else if(auditType.equals("Validation Audit")){
					auditWorkPlanId="AUDIT-IVA-"+threadId;
				}
				else if(auditType.equals("Regulatory Validation Audit")){
					auditWorkPlanId="AUDIT-RVA-"+threadId;
				}
				//Update threadId with AuditWorkPlanId
				BasicDBObject cond=new BasicDBObject("id",threadId);
				// The stakeholder list starts with the thread owner, and at most one assignee (the
				// first in assignedTo) is added after it.
				BasicDBList allassignedUser= new BasicDBList();
				allassignedUser.add(ownerId);
				BasicDBList assignedTo = availData.keySet().contains("assignedTo")?(BasicDBList)availData.get("assignedTo"):new BasicDBList();
				if(assignedTo.size()>0)
				{
					allassignedUser.add(assignedTo.get(0));
				}
				// The $set replaces the stored stakeholders outright, so the role merges below add
				// to this fresh list rather than to any earlier one.
				BasicDBObject set=new BasicDBObject("$set",new BasicDBObject("recentData.audit_AWPId", auditWorkPlanId).append("recentData.stakeHolders", allassignedUser));
				m_mongoMgr.update(cond, set, false, false, "thread");
				// Put into the in-memory record as well, so the alert payload and
				// createAuditFromAWP, which reads audit_AWPId, see the new id without reloading
				// the thread.
				availData.put("audit_AWPId", auditWorkPlanId);
				// A missing role field counts as an empty list, so that role is skipped rather
				// than failing.
				BasicDBList internalAuditorType = availData.get("internalAuditorType") != null?(BasicDBList) availData.get("internalAuditorType"):new BasicDBList();
				if(internalAuditorType.size()>0)
				{
					appendInStakeHolder(internalAuditorType,availData,m_mongoMgr,threadId);
				}
				// Only the first director is considered, because appendInStakeHolder reads element
				// 0 alone.
				BasicDBList AuditDirector = availData.get("auditDirector") != null?(BasicDBList) availData.get("auditDirector"):new BasicDBList();
				if(AuditDirector.size()>0)
				{
					appendInStakeHolder(AuditDirector,availData,m_mongoMgr,threadId);
				}
				BasicDBList complianceOfficer = availData.get("complianceOfficer") != null?(BasicDBList) availData.get("complianceOfficer"):new BasicDBList();
				if(complianceOfficer.size()>0)
				{
					// Runs after the single-role appends. It adds any new officers to the stored
					// list.
					appendInMultipleStakeHolder(complianceOfficer,availData,m_mongoMgr,threadId);
				}
				
				// Only the first source entry is checked. An absent or empty source list leaves
				// sourceVal empty, so the alert still fires.
				BasicDBList source = availData.get("source")!=null?(BasicDBList) availData.get("source"):new BasicDBList();
				String sourceVal="";
				if(source.size()>0) {
				 sourceVal = (String) source.get(0);
				}
				if(!sourceVal.equals("Import"))
				{
					//Action notification on submission of the work plan
					auditWorkPlanActionNotification(event,availData,data,auditWorkPlanId,null);
				}
				//set "auditStartDateAvailable Value"
				String auditStartDate=availData.getString("auditStartDate");
				// An empty start date stores "No" and any other value stores "Yes"; a reply
				// recomputes the flag the same way, so it tracks later edits.
				if(auditStartDate.equals("")){
					setAuditStartDateAvailableField(m_mongoMgr, threadId, "No");
				} else 
				{
					setAuditStartDateAvailableField(m_mongoMgr, threadId, "Yes");
				}
				// A missing auditRequired field counts as not required, so no audit is created.
				String auditRequired = availData.containsField("auditRequired")?availData.getString("auditRequired") :"";
				if(auditRequired.equals("Yes")){
					createAuditFromAWP(event,availData,m_mongoMgr,threadId,ownerId);
				}
			}
			else if (mode==IHandler.ON_FIRST_REPLY || mode==IHandler.ON_NEXT_REPLY){
				// Replies repeat the role merges, so roles changed on a later reply still reach
				// the stored stakeholders.
				BasicDBList internalAuditorType = availData.get("internalAuditorType") != null?(BasicDBList) availData.get("internalAuditorType"):new BasicDBList();
				if(internalAuditorType.size()>0)
				{
					appendInStakeHolder(internalAuditorType,availData,m_mongoMgr,threadId);
				}
				BasicDBList AuditDirector = availData.get("auditDirector") != null?(BasicDBList) availData.get("auditDirector"):new BasicDBList();
				if(AuditDirector.size()>0)
				{
					appendInStakeHolder(AuditDirector,availData,m_mongoMgr,threadId);
				}
				BasicDBList complianceOfficer = availData.get("complianceOfficer") != null?(BasicDBList) availData.get("complianceOfficer"):new BasicDBList();
				if(complianceOfficer.size()>0)
				{
					appendInMultipleStakeHolder(complianceOfficer,availData,m_mongoMgr,threadId);
				}
				String auditWorkPlanStatus=availData.getString("auditWorkPlanStatus");
				String oldAuditWorkPlanStatus=oldRecentData.getString("auditWorkPlanStatus");
				
				// For example, an old status "Draft" and a new status "Approved" trigger one alert
				// carrying "Draft" as the old value; an unchanged status sends none.
				if(!auditWorkPlanStatus.equals(oldAuditWorkPlanStatus)){
					//Action notification when the work plan status changes
					auditWorkPlanActionNotification(event,availData,data,null,oldAuditWorkPlanStatus);
				}
				//set "auditStartDateAvailable Value"
				String auditStartDate=availData.getString("auditStartDate");
				if(auditStartDate.equals("")){
					setAuditStartDateAvailableField(m_mongoMgr, threadId, "No");
				} else 
				{
					setAuditStartDateAvailableField(m_mongoMgr, threadId, "Yes");
				}
			}
		} catch (Exception ex) {
			// Any exception ends the remaining steps and is printed and logged but not rethrown,
			// so the caller cannot tell a partial update from a full one. For example, a failed
			// merge skips the alert and the start date flag.
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	/**
	 * Copies the work plan's fields into infoData for a new audit thread and saves it through
	 * ThreadManager using the caller's event. Several fields are stored twice under different
	 * names (start date, due date, component). Others start fixed: status "Not Started", an empty
	 * progress list, sample size 0.
	 */
	private void createAuditFromAWP(ActionEvent event,
			BasicDBObject recentData,
			MongoDBManager m_mongoMgr, int threadId, String ownerId) {
		try{
			
			BasicDBObject fData = new BasicDBObject();
			if(recentData.get("source") != null){
				fData.append("source", recentData.get("source"));
			}
			fData.append("auditRationale", recentData.get("internalAuditType"));
			fData.append("internalAuditType", recentData.get("internalAuditType"));
			fData.append("stateOrDept", recentData.get("stateOrDept"));
			fData.append("LOBorDepts", recentData.get("LOBorDepts"));
			fData.append("contracts", recentData.get("contracts"));
			fData.append("subComponent", recentData.get("subComponent"));
			fData.append("scopeComponent", recentData.get("component"));
			fData.append("component", recentData.get("component"));
			fData.append("mainPlanType", recentData.get("mainPlanType"));
			fData.append("auditType", recentData.get("auditType"));
			fData.append("auditStartDate", recentData.get("auditStartDate"));
			fData.append("auditStartDateISODate", recentData.get("auditStartDateISODate")); 
			fData.append("auditStartDateReplica", recentData.get("auditStartDate"));
			fData.append("auditStartDateReplicaISODate", recentData.get("auditStartDateISODate"));
			fData.append("dueDateReplica", recentData.get("dueDate"));
			fData.append("dueDateReplicaISODate", recentData.get("dueDateISODate"));
			fData.append("dueDate", recentData.get("dueDate"));	
			fData.append("dueDateISODate", recentData.get("dueDateISODate"));
			
			// Links the audit back to the plan by both its thread id and the derived plan id.
			fData.append("plannedAuditId", threadId);
			fData.append("plannedAuditCreatedId", recentData.get("audit_AWPId"));
			fData.append("preAuditRiskLevel", recentData.get("preAuditRiskLevel"));
			fData.append("auditStatus", "Not Started");
			fData.append("auditProgress", new BasicDBList());
			// The audit's stakeholders are the owner plus the first internal auditor only, not the
			// full list stored on the plan.
			BasicDBList assignedToArr = new BasicDBList();
			assignedToArr.add(ownerId);
			if(recentData.get("internalAuditorType")!=null || recentData.get("internalAuditorType")!=""){
				BasicDBList internalAuditorType = recentData.get("internalAuditorType") != null?(BasicDBList) recentData.get("internalAuditorType"):new BasicDBList();
				if(internalAuditorType.size()>0)
				{
					assignedToArr.add(internalAuditorType.get(0));
				}
			}
			fData.append("stakeHolders", assignedToArr);
			fData.append("isActiveProcessScope", "No");
			fData.append("scopingStartDate", recentData.get("auditStartDate"));
			fData.append("complianceAuditor", recentData.get("internalAuditorType"));
			fData.append("complianceAuditor_DataSet", recentData.get("internalAuditorType_DataSet"));
			fData.append("auditDirector", recentData.get("auditDirector"));
			fData.append("auditDirector_DataSet", recentData.get("auditDirector_DataSet"));
			fData.append("complianceOfficer", recentData.get("complianceOfficer"));
			fData.append("complianceOfficer_DataSet", recentData.get("complianceOfficer_DataSet"));
			fData.append("auditMethodology", recentData.get("methodology"));
			fData.append("nameOfSystem", recentData.get("nameOfSystem"));
			fData.append("HealthPlan", recentData.get("HealthPlan"));
			// The first AWPYear entry becomes the scoping year.
			BasicDBList AWPYear = (BasicDBList) recentData.get("AWPYear");
			fData.append("scopingYear", AWPYear.get(0));
			fData.append("requestorName", recentData.get("Requestor"));
			fData.append("requestorName_DataSet", recentData.get("Requestor_DataSet"));
			fData.append("AuditComponent", recentData.get("component"));
			BasicDBList process = new BasicDBList();
			// The single AWP_Process value is wrapped in a one-element list.
			process.add(recentData.get("AWP_Process"));
			fData.append("process", process);
			fData.append("externalAuditorType", recentData.get("externalAuditorType"));
			fData.append("externalAuditorTypeOthers", recentData.get("externalAuditorTypeOthers"));
			fData.append("assignedBy", recentData.get("assignedBy"));
			fData.append("assignedDate", recentData.get("assignedDate"));
			fData.append("assignInternalAuditor", recentData.get("assignInternalAuditor"));
			fData.append("auditFrequency", recentData.get("auditFrequency"));
			fData.append("ComplianceorFWA", recentData.get("ComplianceorFWA"));
			fData.append("executiveNotes", recentData.get("executiveNotes"));
			fData.append("notesForAuditor", recentData.get("notesForAuditor"));
			fData.append("internalAuditorType", recentData.get("internalAuditorType"));
			fData.append("internalAuditorType_DataSet", recentData.get("internalAuditorType_DataSet"));
			fData.append("assign", recentData.get("assign"));
			fData.append("dateOfCreation", recentData.get("dateOfCreation"));
			fData.append("auditCompletionDate","");
			fData.append("sampleSize", 0);
			//Create an audit
			event.setParameter("bundleId", "8003");
			event.setParameter("boxId", "113");
			event.setParameter("templateId", "110005");
			ThreadManager tm = new ThreadManager();
			BasicDBObject dataObj = new BasicDBObject();
			dataObj.put("infoData", fData);
			dataObj.put("configData", new BasicDBObject());
			dataObj.put("singleTon", true);
			dataObj.put("isPublicThread", true);
			dataObj.put("id", "110005");
			// The template travels as a JSON string holding infoData, an empty configData and the
			// template id.
			event.setParameter("template", dataObj.toString());
			synchronized(tm)
			{
				event.setParameter("responseRequired", "No");
				tm.saveBoxThread(event);
			}
			// Overwritten after the save so that any later reader of the same event sees these
			// values instead of the audit's.
			event.setParameter("bundleId", "8002");
			event.setParameter("templateId", "110004");

		}catch(Exception e){
			// Failures are only printed, so a failed audit creation leaves the work plan update in
			// place.
			e.printStackTrace();
		}
	}
	/**
	 * Stores the "Yes" or "No" flag under recentData.auditStartDateAvailable on the thread with
	 * this id.
	 */
	private void setAuditStartDateAvailableField(MongoDBManager m_mongoMgr, int threadId,
			String value) {
		BasicDBObject cond1=new BasicDBObject("id",threadId);
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.auditStartDateAvailable", value));
		m_mongoMgr.update(cond1, update , false, true, "thread");
	}
	/**
	 * Sends the current record, the raw thread payload and the sender's profile to the alert
	 * engine under the "Audit Work Plan Action" key. On creation the plan id is passed and the old
	 * status is null; on a status change it is the other way round.
	 */
	private void auditWorkPlanActionNotification(ActionEvent actionEvent,
			BasicDBObject availData, BasicDBObject threadInfo, String auditWorkPlanId,String oldAuditWorkPlanStatus) {
		try{
			// Passing false means no new session is created. The sender profile is read from the
			// session attribute userProfileInfo and parsed as JSON before being stored as a
			// string.
			HttpSession session = actionEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			BasicDBObject data = new BasicDBObject("recentData", availData).append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString()).append("auditWorkPlanId", auditWorkPlanId).append("oldAuditWorkPlanStatus", oldAuditWorkPlanStatus);
			data.put("appKey", "Audit Work Plan Action");
			data.put("event", "create/update");
			// A fresh event carries the payload as a one-element list in the "src" parameter,
			// separate from the request's own event.
			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		}
		catch(Exception e)
		{
			// Alert failures are only printed and never stop the caller's later steps.
			e.printStackTrace();
		}
		
	}
	/**
	 * Adds every listed owner that is not yet a stakeholder. It mutates availData's list in place
	 * and adds the listed owners to the stored list.
	 */
	private void appendInMultipleStakeHolder(BasicDBList ownerList,
			BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		boolean flag=true;
		String owner="";
		BasicDBList stackHolders=(BasicDBList) availData.get("stakeHolders");
		BasicDBObject cond=new BasicDBObject("id",threadId);
		// The flag is reset for each owner. Once an owner is added to the in-memory list, a repeat
		// of that owner later in ownerList finds it and is not added again.
		for (int j = 0; j < ownerList.size(); j++) {
			owner = (String)ownerList.get(j);
			flag = true;
			for (int i = 0; i < stackHolders.size(); i++) {
				if (owner.equals(stackHolders.get(i)))
				flag = false;
			}	
			if (flag) {
				stackHolders.add(owner);
			}
		}
		
		// The database check is independent of the in-memory one. $addToSet with $each sends the
		// whole ownerList, and only values missing from the stored list are added; for example,
		// stored [a, b] plus [b, c] becomes [a, b, c].
		BasicDBObject update = new BasicDBObject("$addToSet", new BasicDBObject("recentData.stakeHolders",new BasicDBObject("$each", ownerList)));	
		m_mongoMgr.update(cond, update, false, true, "thread");
	    }
	/**
	 * Merges just the first listed owner. It checks the in-memory stakeholder list and pushes the
	 * owner onto the stored list only when absent there; the in-memory list itself is left
	 * unchanged.
	 */
	private void appendInStakeHolder(BasicDBList ownerList,
			BasicDBObject availData, MongoDBManager m_mongoMgr, int threadId) {
		boolean flag=true;
		String owner=(String) ownerList.get(0);
		BasicDBList stackHolders=(BasicDBList) availData.get("stakeHolders");
		
		for (int i = 0; i < stackHolders.size(); i++) {
			if(owner.equals(stackHolders.get(i)))
			flag=false;
		}	
		if (flag) {	
			BasicDBObject cond=new BasicDBObject("id",threadId);
			// $push does no duplicate check of its own, so the in-memory check above is the only
			// guard.
			BasicDBObject update = new BasicDBObject("$push", new BasicDBObject("recentData.stakeHolders",owner));	
			m_mongoMgr.update(cond, update, false, true, "thread");
			}
		}
	
}

/*
 * Copies a parent audit thread's data into its child threads in the "thread" collection when
 * execute runs in ON_THREAD_CREATED mode. The parent's configData.childThreads list is positional:
 * entry 0 gets engagement, auditor and owner fields, entry 1 gets universe and mode fields, and
 * entries 2 to 4 get sampling fields. Every entry gets the shared audit fields and an In-Progress
 * class, and last of all a parentId. execute reads the inputs, writes the shared fields, then
 * calls updateSampleCases, crossOverDocsRequested and updateEngagmentAuditor in turn with the same
 * availData and confData. Any exception stops the remaining writes and is only logged, so earlier
 * updates stay applied.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

/*
* update Engagements based on their parents Data
*
* Scenario:
*               |Engagement|----Audit details/Objectives|----Sub Audit|:
*
*               When engagements audit details/Objectives are updated we need to update child fields
*
* */
public class MolinaIABoxHandler implements IHandler {
	/**
	 * Shared by all instances; only the catch in execute uses it, to log the exception text.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Reads the payload keys that match the mode, then applies the updates below only for
	 * ON_THREAD_CREATED; in any other mode nothing is written after the inputs are read.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("--------------Inside MolinaIABoxHandler Class---------------");
		
		// Declare Objects
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		// Obtained once here and passed to the helpers, except updateChildSteps, which fetches it
		// itself.
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		// Updating Audit objectives
		if(mode == IHandler.ON_THREAD_CREATED){
			// Created mode reads the top-level keys recentData, configData, id and ownerId;
			// configData falls back to an empty object when absent, which leaves childThreads
			// null.
			availData = (BasicDBObject) data.get("recentData");
			confData = data.keySet().contains("configData") ? (BasicDBObject) data.get("configData") : new BasicDBObject();
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		} else { // Creating Audit objectives
			// The other mode reads newRecentData, newConfigData and threadId instead; ownerId
			// comes from the nested data object, which defaults to empty so getString then yields
			// null.
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = data.keySet().contains("data") ? (BasicDBObject) data.get("data") : new BasicDBObject();
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
		
		try
		{
			// This same list object is later changed in place and written back, and every helper
			// relies on the order of its entries.
			BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
			if(mode == IHandler.ON_THREAD_CREATED){
				//Check the parent Engagement data and updating it

				String createdBy ="";
				
				// When the payload lacks createdBy, the value is read from the stored parent's
				// recentData, falling back to an empty string when recentData or createdBy is
				// absent there.
				if(availData.getString("createdBy")==null)
				{
				BasicDBObject parentInfo = m_mongoMgr.findOne(new BasicDBObject("id",threadId), "thread");
			    BasicDBObject parentrecentData = (BasicDBObject)(parentInfo.keySet().contains("recentData") ? parentInfo.get("recentData") : new BasicDBObject());
			    createdBy = (String)(parentrecentData.keySet().contains("createdBy")? parentrecentData.get("createdBy") : "");

			}
		    else{
		    	createdBy = availData.getString("createdBy");
		    }
		    
			// Optional engagement details carried on the event; an empty object skips the
			// engagement block below.
			BasicDBObject engagementInfo = event.getBasicDBObject("otherEngagement") != null ? event.getBasicDBObject("otherEngagement") : new BasicDBObject();
			// Absent dates become empty strings rather than null, while the other copied fields
			// pass through as read, including null.
			String dueDate = availData.keySet().contains("dueDate") ? availData.getString("dueDate") : "";
			String startDate = availData.keySet().contains("auditStartDate") ? availData.getString("auditStartDate") : "";
			for(int i=0; i<childThreads.size(); i++)
			{
				
				// Child ids are stored as strings but matched as integers; a non-numeric id throws
				// NumberFormatException and ends the run through the catch.
				String Id = ((BasicDBObject)childThreads.get(i)).getString("id"); 
				BasicDBObject cond=new BasicDBObject("id", Integer.parseInt(Id));
				// These fields are set at the top level of each child document, not under
				// recentData; scopeComponent takes the value of component, and active is forced to
				// true.
				BasicDBObject cond_update = new BasicDBObject("$set", new BasicDBObject("audit_name",availData.getString("audit_name")).append("auditRationale", availData.get("auditRationale")).append("auditStartDate", startDate).append("dueDate",dueDate).append("audit_Id",availData.getString("audit_Id")).append("stateOrDept",availData.get("stateOrDept")).append("LOBorDepts",availData.get("LOBorDepts")).append("scopeComponent",availData.get("component")).append("auditPhase",availData.get("auditPhase")).append("auditStatus",availData.get("auditStatus")).append("auditCompletionPercentage",availData.getString("auditCompletionPercentage")).append("createdBy",createdBy).append("active", true));
				System.out.println("update ::"+cond_update);
				m_mongoMgr.update(cond,cond_update, false,true,"thread");
			}
			

			
			// Start-- Engagement Data
			if(!engagementInfo.equals(new BasicDBObject())){
				
				//audit Frequency engagement
				BasicDBList externalAuditorType = (BasicDBList)engagementInfo.get("externalAuditorType");
				BasicDBList auditFrequency = (BasicDBList)engagementInfo.get("auditFrequency");
				String processHierarchy = engagementInfo.getString("processHierarchy");
				
				BasicDBList CA = (BasicDBList)engagementInfo.get("internalAuditorType");
				BasicDBList CA_DataSet = (BasicDBList)engagementInfo.get("internalAuditorType_DataSet");
			
				// Entry 0 is treated as the engagement thread; its recentData receives the process
				// hierarchy, frequency and both auditor lists from the event.
				String engegmentId = ((BasicDBObject)childThreads.get(0)).getString("id");
				
				BasicDBObject cond1 = new BasicDBObject("id",Integer.parseInt(engegmentId));
				BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.processHierarchy", processHierarchy).append("recentData.auditFrequency", auditFrequency).append("recentData.externalAuditorType", externalAuditorType).append("recentData.internalAuditorType", CA).append("recentData.internalAuditorType_DataSet", CA_DataSet));
				m_mongoMgr.update(cond1,update, false,true,"thread");
				
			}
			// End -- Engagement Data

			// Marking child threads as In-Progress
			childThreads = (BasicDBList)confData.get("childThreads");
			
			// Each entry's class is set to In-Progress in place, so the same marked list is also
			// what the later Open-status update writes.
			for(int i=0; i<childThreads.size(); i++){
				BasicDBObject childThreadsObj = (BasicDBObject) childThreads.get(i);
				childThreadsObj.put("class","In-Progress");
				childThreads.put(i,childThreadsObj);	
			}
				
			// The whole modified list replaces configData.childThreads on the parent thread
			// matched by threadId.
			BasicDBObject cond1=new BasicDBObject("id", threadId);
			BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("configData.childThreads",childThreads));
			m_mongoMgr.update(cond1,update, false,true,"thread");
			
			//Updating Child Thread Sample Size,Sampling Type//
			updateSampleCases(event,availData,confData,data,m_mongoMgr);
			
			//Continuous Feeds-Cross over Documents requested//
			crossOverDocsRequested(event,availData,confData,data,m_mongoMgr);
			
			// Auditors ID updated in engagement
			updateEngagmentAuditor(availData,confData,m_mongoMgr);

			// Status becomes Open only when all three checks hold, e.g. isActiveProcessScope Yes,
			// acceptedByCM "Yes, Approved with Revisions" and scopingCheckBox checked. All three
			// keys must be present, since get returns null for a missing key and calling equals on
			// it throws, which skips the parentId step through the catch.
			if(availData.get("isActiveProcessScope").equals("Yes") && (availData.get("acceptedByCM").equals("Yes, Approved") || availData.get("acceptedByCM").equals("Yes, Approved with Revisions")) && availData.get("scopingCheckBox").equals("checked")){
				
				BasicDBObject cond0=new BasicDBObject("id", threadId);
				BasicDBObject update0 = new BasicDBObject("$set", new BasicDBObject("configData.childThreads",childThreads).append("recentData.auditStatus", "Open"));
				m_mongoMgr.update(cond0,update0, false,true,"thread");
			}

			// parentId is written last, one update per child, so no child gets it if any earlier
			// step threw.
			int childLength = childThreads.size();
			for(int i=0; i<childLength; i++){
				String Id = ((BasicDBObject)childThreads.get(i)).getString("id"); 
				updateChildSteps(Id,threadId);
			}

			}
		}

		catch(Exception ex){
			// The exception is printed and logged but not rethrown, so the caller cannot tell that
			// later updates were skipped.
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Copies the first entry of each people list from the parent data into the engagement thread
	 * at childThreads index 0, plus three audit dates. Lists that are absent or empty are written
	 * as empty lists, replacing whatever the engagement held; for example internalAuditorType [a,
	 * b] stores [a] in issueCorrectionAssignedToUsers.
	 */
	private void updateEngagmentAuditor(BasicDBObject availData, BasicDBObject confData, MongoDBManager m_mongoMgr) {
		BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
		String engegmentId = ((BasicDBObject)childThreads.get(0)).getString("id");
		// auditors //
		BasicDBList complianceAuditor = new BasicDBList();
		BasicDBList Auditor = new BasicDBList();
		
			if(availData.get("internalAuditorType")!=null){
				complianceAuditor = (BasicDBList)availData.get("internalAuditorType");
				// Only the first auditor is kept; a present but empty list adds none.
				if(complianceAuditor.size()>0){
					Auditor.add(complianceAuditor.get(0));
				}
			}


		BasicDBList complianceAuditor_DataSet = new BasicDBList();
		BasicDBList Auditor_DataSet = new BasicDBList();
		
			if(availData.get("internalAuditorType_DataSet")!=null){
				complianceAuditor_DataSet = (BasicDBList)availData.get("internalAuditorType_DataSet");
				if(complianceAuditor_DataSet.size()>0){
					Auditor_DataSet.add(complianceAuditor_DataSet.get(0));
				}
			}
		
		// functional owner //
		BasicDBList functionalOwner = new BasicDBList();
		BasicDBList functionalOwner_DataSet = new BasicDBList();
		BasicDBList Owner = new BasicDBList();
		BasicDBList Owner_DataSet = new BasicDBList();
			
			// A present functionalOwner must be non-empty and functionalOwner_DataSet must exist
			// with at least one entry, or get(0) throws and no update is made.
			if(availData.get("functionalOwner")!=null){
				functionalOwner = (BasicDBList)availData.get("functionalOwner");
				functionalOwner_DataSet = (BasicDBList)availData.get("functionalOwner_DataSet");
				Owner.add(functionalOwner.get(0));
				Owner_DataSet.add(functionalOwner_DataSet.get(0));
			}
		// Designees //
		BasicDBList FODesignee = availData.get("FODesignee")!=null ? (BasicDBList)availData.get("FODesignee") : new BasicDBList();
		BasicDBList FODesigneeOwner = new BasicDBList();
		BasicDBList FODesigneeOwner_DataSet = new BasicDBList();
			
		// A non-empty FODesignee needs a FODesignee_DataSet with at least one entry, for the same
		// reason.
		if(FODesignee.size()>0){
			BasicDBList FODesignee_DataSet = (BasicDBList)availData.get("FODesignee_DataSet");
			FODesigneeOwner.add(FODesignee.get(0));
			FODesigneeOwner_DataSet.add(FODesignee_DataSet.get(0));
		}
	
       BasicDBObject cond=new BasicDBObject("id", Integer.parseInt(engegmentId));
		// The three dates are written as read, so an absent date is stored as null.
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.issueCorrectionAssignedToUsers", Auditor).append("recentData.issueCorrectionAssignedToUsers_DataSet", Auditor_DataSet).append("recentData.notifytoDeptOwner", Owner).append("recentData.notifytoDeptOwner_DataSet", Owner_DataSet).append("recentData.FODesignee", FODesigneeOwner).append("recentData.FODesignee_DataSet", FODesigneeOwner_DataSet).append("recentData.auditStartDate",availData.getString("auditStartDate")).append("recentData.auditReviewStartDate",availData.getString("auditReviewStartDate")).append("recentData.auditReviewEndDate",availData.getString("auditReviewEndDate")));
	   m_mongoMgr.update(cond,set, false,true,"thread");
	}

	/**
	 * Sets recentData.parentId on the one child whose numeric id matches.
	 */
	private void updateChildSteps(String id,int parentId) {

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		BasicDBObject cond=new BasicDBObject("id", Integer.parseInt(id));
		BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.parentId",parentId));
		m_mongoMgr.update(cond,set, false,true,"thread");

	}

	/**
	 * Writes the universe fields from the parent data into the thread at childThreads index 1,
	 * keeping only the first entry of each list. For example universeCategory [x, y] stores x, and
	 * an empty or absent list stores an empty string.
	 */
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr){

		BasicDBObject toUpdate=new BasicDBObject();
		BasicDBList child_addFields = new BasicDBList();

		BasicDBList universeCategory = availData.get("universeCategory")!= null ? (BasicDBList)availData.get("universeCategory") : new BasicDBList();
		BasicDBList universeType = availData.get("universeType")!= null ? (BasicDBList)availData.get("universeType") : new BasicDBList();
		String toUpdateUniverseCategory="";
		String toUpdateUniverseType="";
	
		if(universeCategory.size()>0){
					toUpdateUniverseCategory = (String)universeCategory.get(0);
			}
			
		if(universeType.size()>0){
					toUpdateUniverseType = (String)universeType.get(0);
			}

		// universeYear is a list of strings whose first entry is parsed to an int, so [12] stores
		// 12 and a non-numeric entry throws.
		BasicDBList Universe_Year1= availData.containsKey("universeYear") ? (BasicDBList)availData.get("universeYear") : new BasicDBList();
		String Universe_Year ="";
			if(Universe_Year1.size()>0){
						Universe_Year=(String)Universe_Year1.get(0);
					}
		int universeYear = 0;			
		if(!"".equals(Universe_Year)){
		      universeYear = Integer.parseInt(Universe_Year); 
		}
		
		// A present but empty universeYear list stores 0, while an absent key stores null.
		if(availData.get("universeYear")!=null){
			toUpdate.append("recentData.documentUniverseYear", universeYear);
		}
		else{
			toUpdate.append("recentData.documentUniverseYear", null);
		}
		// An absent description is stored as null.
		String universeDescription = availData.getString("universeDescription");			

		BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
		String docsReqThreadId = ((BasicDBObject)childThreads.get(1)).getString("id");
		BasicDBObject cond=new BasicDBObject("id", Integer.parseInt(docsReqThreadId));
		toUpdate.append("recentData.universeCategory", toUpdateUniverseCategory).append("recentData.universeType", toUpdateUniverseType).append("recentData.universeDescription",universeDescription);
		BasicDBObject update = new BasicDBObject("$set", toUpdate);
		m_mongoMgr.update(cond,update, false,true,"thread");
	}
	
	/**
	 * Spreads the sampling settings across entries 1 to 4 of childThreads, so the list needs at
	 * least five entries or get throws before any write.
	 */
	public void updateSampleCases(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr){
		
		BasicDBList sampling = availData.keySet().contains("samplingType") ? (BasicDBList)availData.get("samplingType") : new BasicDBList();
		String samplingType = "";
		
		if (sampling.size()>0){
			samplingType=(String)sampling.get(0);
		}
		
		// An absent sampleSize becomes 0, written as recordLimit on the sample cases thread.
		int sampleSize= availData.get("sampleSize") == null ? 0 : availData.getInt("sampleSize");
		String scrubbingType = availData.keySet().contains("scrubbingType") ? availData.getString("scrubbingType") : "";
		
		BasicDBList childThreads = (BasicDBList)confData.get("childThreads");

		String sampleCasesThreadId = ((BasicDBObject)childThreads.get(2)).getString("id");
		String sampleDocsThreadId = ((BasicDBObject)childThreads.get(3)).getString("id");
		String sampleTestingThreadId = ((BasicDBObject)childThreads.get(4)).getString("id");
		
		// modeSelection on entry 1 is updated only when a sampling type exists; otherwise its
		// previous value stays.
		if(samplingType!=null&&!samplingType.isEmpty()){
			String IntialDocsThreadId = ((BasicDBObject)childThreads.get(1)).getString("id");
			BasicDBObject cond0=new BasicDBObject("id", Integer.parseInt(IntialDocsThreadId));
			BasicDBObject update0 = new BasicDBObject("$set", new BasicDBObject("recentData.modeSelection",samplingType));
			m_mongoMgr.update(cond0,update0, false,true,"thread");
		}
		
		BasicDBObject cond=new BasicDBObject("id", Integer.parseInt(sampleCasesThreadId));
		// Entry 2 receives the whole samplingType list while entries 3 and 4 get only its first
		// entry as a string; for [A, B] entry 2 stores [A, B] and the others store A.
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.recordLimit",sampleSize).append("recentData.samplingType",sampling));
		m_mongoMgr.update(cond,update, false,true,"thread");
				
		BasicDBObject cond1=new BasicDBObject("id", Integer.parseInt(sampleDocsThreadId));
		BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.samplingType",samplingType));
		m_mongoMgr.update(cond1,update1, false,true,"thread");
		
		BasicDBObject cond2=new BasicDBObject("id", Integer.parseInt(sampleTestingThreadId));
		BasicDBObject update2 = new BasicDBObject("$set", new BasicDBObject("recentData.samplingType",samplingType));
		m_mongoMgr.update(cond2,update2, false,true,"thread");
		
	}
}

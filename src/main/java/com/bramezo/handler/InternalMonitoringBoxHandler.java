/*
 * Fans a newly created parent thread's setup out to its child thread records in the "thread"
 * collection. execute unpacks the payload and, only for ON_THREAD_CREATED, runs four steps in a
 * fixed order. updateStepOwner writes child ids into the step entries of recentData and owners
 * into configData's childThreads, in place, and updateNextStepUser reads those ids, so it must run
 * second. The same in-memory childThreads list is written back to the parent twice: by
 * updateParentStep, then with hidden flags by setConfigDataHiddenFlag, and each write keeps the
 * owners.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

public class InternalMonitoringBoxHandler implements IHandler  
{
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Both modes read the parent id, owner and data blocks from differently named keys, but only
	 * the create mode acts on them.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception 
	{
		System.out.println("----------------inside AuditBoxHandler-----------------");
		System.out.println("\n\n\ndata-------------"+data);
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		if(mode == IHandler.ON_THREAD_CREATED){
			availData = (BasicDBObject) data.get("recentData");
			// A missing configData falls back to an empty object here. In the other branch a
			// missing "data" key gives an empty object, so ownerId is taken from it as null.
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData"): new BasicDBObject());
			threadId = data.getInt("id");
			ownerId = data.getString("ownerId");
		}
		else
		{
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data"): new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
		System.out.println("Available data in ProcessHandler file------------------------------1"+data.toString());
		// Failures while unpacking the payload above are outside this try and reach the caller.
		// Failures in the four steps below are only printed and logged, and any updates already
		// sent stay in place.
		try
		{
			if(mode == IHandler.ON_THREAD_CREATED)
			{  
				System.out.println("insert mode ProcessHandler function------------------------------1"+data.toString());
				BasicDBList issueCorrectionAssignedToUsers = (BasicDBList) (availData.keySet().contains("issueCorrectionAssignedToUsers") ? availData.get("issueCorrectionAssignedToUsers"):new BasicDBList());
				System.out.println("issueCorrectionAssignedToUsers : "+issueCorrectionAssignedToUsers);
				// Returns the step entries keyed by their stepsExecutionOrder string. Its side
				// effect of putting "id" on each matched step is what updateNextStepUser splits.
				BasicDBObject childInfoObj = updateStepOwner(availData,confData,threadId);
				System.out.println("\n\n\n\nchildInfoObj : "+childInfoObj);
				updateNextStepUser(availData,confData,threadId,childInfoObj,ownerId);
				updateMonitoringStartDateInClosureStep(event,availData,confData,data,m_mongoMgr);
				crossOverDocsRequested(event,availData,confData,data,m_mongoMgr,threadId);	
			}		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Copies both monitoring start date fields into the recentData of the child at index 6 of
	 * childThreads. This needs at least seven children and a numeric "id" on that entry.
	 */
	private void updateMonitoringStartDateInClosureStep(ActionEvent event, BasicDBObject availData, 
			BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) 
	{
		System.out.println("----updateMonitoringStartDateInClosureStep-----");
		String monitoringStartDate = availData.getString("monitoringStartDate");
		String monitoringStartDateISODate = availData.getString("monitoringStartDateISODate");
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		String auditClosureId = ((BasicDBObject)childThreads.get(6)).getString("id");
		BasicDBObject cond = new BasicDBObject("id" , Integer.parseInt(auditClosureId));
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.monitoringStartDate",monitoringStartDate)
				.append("recentData.monitoringStartDateISODate", monitoringStartDateISODate));
		m_mongoMgr.update(cond, update,false,true,"thread");
	}

	/**
	 * Child 0 receives the list of requested document names. An empty grid still overwrites
	 * requestedDocumentInfo, with an empty list.
	 */
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData,
			BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr, int threadId) 
	{
		System.out.println("----Inside crossOverDocsRequested on create audit-----");
		BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
		BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
		String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
		BasicDBList docNames = new BasicDBList();
		// A non-empty grid shows children 0–2 and deactivates child 3. An empty grid hides 0–2 and
		// activates child 3.
		if (docsRequested.size() > 0){
			for (int i =0 ; i < docsRequested.size() ; i++){
				docNames.add( ((BasicDBObject)docsRequested.get(i)).getString("documentName") );
			}
			//this two will make visible the child thread
			setConfigDataHiddenFlag(threadId, confData, m_mongoMgr, childThreads, false,false);
		}
		else	//*************If there are no docs requested, hide the doc threads*****************
		{
			// hiding the child threads if no object present in grid
			setConfigDataHiddenFlag(threadId, confData, m_mongoMgr, childThreads, true,true);
		}
		System.out.println("docNames--->>>"+ docNames);
		BasicDBObject cond = new BasicDBObject("id" , Integer.parseInt(docsReqThreadId));
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentInfo",docNames));
		m_mongoMgr.update(cond, update,false,true,"thread");
	}
	
	/**
	 * The flag goes to the hidden field of children 0, 1 and 2 in the parent's configData.
	 * activeFlag goes to the top-level active field of child 3's own record.
	 */
	public void setConfigDataHiddenFlag(int threadId, BasicDBObject confData, MongoDBManager m_mongoMgr, BasicDBList childThreads, boolean flag,boolean activeFlag) {
		BasicDBObject cond = new BasicDBObject("id" , threadId);
		
		 
		// Edits the entries of confData's list in place, so the owners set earlier by
		// updateStepOwner are also saved in this whole-list write.
		BasicDBList toUpdateChildThreads = (BasicDBList) confData.get("childThreads");
		BasicDBObject childThreadsFirstObj =  (BasicDBObject) toUpdateChildThreads.get(0);
		childThreadsFirstObj.put("hidden", flag);
		toUpdateChildThreads.put(0, childThreadsFirstObj);
		
		BasicDBObject childThreadsSecondObj =  (BasicDBObject) toUpdateChildThreads.get(1);
		childThreadsSecondObj.put("hidden", flag);
		toUpdateChildThreads.put(1, childThreadsSecondObj);
		
		BasicDBObject childThreadsThirdObj =  (BasicDBObject) toUpdateChildThreads.get(2);
		childThreadsThirdObj.put("hidden", flag);
		toUpdateChildThreads.put(2, childThreadsThirdObj);
		
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("configData.childThreads",toUpdateChildThreads));
		m_mongoMgr.update(cond, update,false,true,"thread");
		
		
		// Child 3's id is read from the childThreads argument, not from confData.
		// crossOverDocsRequested passes the same list for both.
		String fieldWorkThreadId = ((BasicDBObject)childThreads.get(3)).getString("id");
		BasicDBObject cond1 = new BasicDBObject("id" , Integer.parseInt(fieldWorkThreadId));
		BasicDBObject update11 = new BasicDBObject("$set", new BasicDBObject("active",activeFlag));
		m_mongoMgr.update(cond1, update11,false,true,"thread");
	}

	/**
	 * Each assigned step is compared with every child, and a match is made by exact equality of
	 * displayName and processSteps. A step with no matching child gets no "id", yet it is still
	 * recorded in childInfoObj.
	 */
	public BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData, int threadId)
	{
		System.out.println("-------------------updateStepOwner---------------------");
		BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads") ? configData.get("childThreads"):new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (recentData.keySet().contains("processStepsAssignedToUsers" ) ? recentData.get("processStepsAssignedToUsers"):new BasicDBList());
		BasicDBObject stepObj;
		BasicDBObject childObj;
		BasicDBObject childInfoObj = new BasicDBObject();
		System.out.println("auditStepsAssignedToUsers : "+auditStepsAssignedToUsers);
		for(int i = 0 ; i < auditStepsAssignedToUsers.size(); i++ )
		{
			stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(i);
			System.out.println("childThreads --------------"+childThreads);
			for(int j = 0 ; j < childThreads.size() ; j++)
			{
				childObj = (BasicDBObject) childThreads.get(j);
				String childIds = "";
				if(childObj.getString("displayName").equals(stepObj.getString("processSteps")))
				{
					// for replication child
					if(childObj.getBoolean("replication"))
					{
						BasicDBList childIdList = (BasicDBList) (childObj.keySet().contains("replicaList") ? childObj.get("replicaList"):new BasicDBList());
						for(Object ids : childIdList)
						{
							// Joins the replica ids with commas. For example, [12, 15] builds
							// ",12,15", and substring(1) then gives "12,15". An empty
							// replicaList gives "0".
							childIds = childIds+","+ids;
						}
						stepObj.put("id", childIds.isEmpty() ? "0" : childIds.substring(1));
					}
					// for single child
					else
					{
						// The id is cast to String before parsing. A child without an id gives
						// "0".
						int thread = childObj.get("id")!=null ? Integer.parseInt((String)childObj.get("id")):0;
						childIds = thread+"";
						stepObj.put("id", childIds);
					}

					// Also marks the matched child in the shared childThreads list with the step's
					// assignee. updateParentStep persists this.
					childObj.append("owner", stepObj.getString("processStepsAssignedTo"));
				}
				childThreads.set(j,childObj);
			}
			// Steps sharing an execution order overwrite each other here, so the last one wins.
			childInfoObj.put(stepObj.getString("stepsExecutionOrder"), stepObj);

		}
		System.out.println("-------------------updateStepOwner Child---------------------"+childThreads.toString());
		updateParentStep(threadId,childThreads);
		return childInfoObj;
	}
	/**
	 * Writes the whole childThreads array, with owners, into the parent's configData.
	 */
	public void updateParentStep(int threadId, BasicDBList childThreads)
	{
		System.out.println("updateParentStep >>>>>>>>>>>"+childThreads.toString());
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id",threadId),new BasicDBObject("$set",new BasicDBObject("configData.childThreads", childThreads)), false, false, "thread");
	}
	/**
	 * Builds one query per child, in childThreads order. Children that match no step add an empty
	 * object, which updateChildSteps skips.
	 */
	public void updateNextStepUser(BasicDBObject availData,BasicDBObject configData,int threadId,BasicDBObject childInfoObj, String ownerId)
	{
		System.out.println("-------------------updateNextStepUser---------------------");
		BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads")? configData.get("childThreads"):new BasicDBList());
		BasicDBList auditStepsAssignedToUsers = (BasicDBList) (availData.keySet().contains("processStepsAssignedToUsers")? availData.get("processStepsAssignedToUsers"):new BasicDBList());
		BasicDBObject stepObj;
		BasicDBObject childObj;
		BasicDBList queryList = new BasicDBList();
		for(int i = 0 ; i < childThreads.size();  i ++)
		{
			childObj = (BasicDBObject) childThreads.get(i);
			BasicDBObject childQueryObj = new BasicDBObject();
			for(int j = 0 ; j < auditStepsAssignedToUsers.size() ; j++)
			{
				stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(j);
				System.out.println("stepObj --------------------"+stepObj.toString());
				if(childObj.getString("displayName").equals(stepObj.getString("processSteps")))
				{
					// A missing execution order counts as 0, so the step looked up as "next" is
					// order 1.
					int currStep =stepObj.getString("stepsExecutionOrder") != null ? Integer.parseInt(stepObj.getString("stepsExecutionOrder")) : 0;
					int nextStep = currStep+1;
					// Every id must parse as an integer. An empty replica list was stored as "0",
					// which targets id 0.
					String ids[] = stepObj.getString("id").split(",");
					BasicDBList nextStepsIds = new BasicDBList();
					for(String id : ids)
						nextStepsIds.add(Integer.parseInt(id));
					// If several steps match one child, the later step replaces this cond and the
					// $set built below.
					BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in",nextStepsIds));
					childQueryObj.put("cond", cond);
					BasicDBObject update = new BasicDBObject();
					String assignedTo= stepObj.getString("processStepsAssignedTo");
					System.out.println("assignto >>>>>>>>>>>>>>>"+assignedTo);
					// assignedTo is split into an array, so "u1,u2" becomes ["u1", "u2"]. A step
					// with no assignee makes this split fail.
					update = new BasicDBObject("recentData.assignedTo",assignedTo.split(","));
					BasicDBList capAdmin = new BasicDBList();
					capAdmin.add(ownerId);
					update.append("recentData.capAdmin", capAdmin);
					// For example, a step of order 2 looks up key "3". If that step exists, its id
					// string (possibly comma-joined), its name and its users are saved as the next
					// step.
					if(childInfoObj.keySet().contains(Integer.toString(nextStep)))
					{
						BasicDBObject nextStepInfo = (BasicDBObject)childInfoObj.get(Integer.toString(nextStep));
						update.append("recentData.toBeActivated", nextStepInfo.get("id"));
						update.append("recentData.processNextStep", new String[]{nextStepInfo.getString("processSteps")});
						update.append("recentData.processNextStepUser", nextStepInfo.getString("processStepsAssignedTo").split(","));
					}
					// Only the step whose order is exactly "1" is switched active at creation.
					if("1".equals(stepObj.getString("stepsExecutionOrder")))
						update.append("active", true);
					childQueryObj.append("$set", update);
				}
			}
			queryList.add(childQueryObj);
		}
		System.out.println("final query list >>>>>>>>>>>>>"+queryList.toString());
		updateChildSteps(queryList);
	}
	/**
	 * Each query sets fields on every record whose id is in the $in list.
	 */
	public void updateChildSteps(BasicDBList queryList)
	{
		System.out.println("updateChildSteps >>>>>>>>>>>>>>"+queryList.toString());

		if(queryList.size()>0)
		{
			for(int i = 0 ; i < queryList.size() ; i++)
			{
				BasicDBObject queryObj = (BasicDBObject) queryList.get(i);
				// Skips the empty placeholders added for children that matched no step.
				if(!queryObj.equals(new BasicDBObject()))
				{
		            BasicDBObject cond = (BasicDBObject) (queryObj.keySet().contains("cond") ? queryObj.get("cond"):new BasicDBObject());
		            BasicDBObject update = (BasicDBObject) (queryObj.keySet().contains("$set") ? queryObj.get("$set"):new BasicDBObject());
					MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
					m_mongoMgr.update(cond,new BasicDBObject("$set",update), false, true, "thread");
				}
			
			}
		}
	}
}

/*
 * On thread creation, links an audit box's child threads to the process steps assigned in its
 * recent data. updateStepOwner matches each assigned step to a child thread by display name,
 * records the child ids on the step and the owner on the child, then saves the child list back to
 * the parent thread. It returns a map keyed by execution order, which updateNextStepUser uses to
 * give each child its assignees, its next step's ids and users, and an active flag for step 1;
 * updateChildSteps then writes these to the child threads. Other modes do nothing.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

/**
 * Process Related:  Process Owner, Status, Next Process, etc.,
 */
public class AuditBoxHandler implements IHandler
{
	 private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Work happens only on creation and only when issueCorrectionAssignedToUsers is non-empty,
	 * although the steps themselves come from processStepsAssignedToUsers.
	 */
	@ Override
	public void execute(BasicDBObject data,ActionEvent event,int mode) throws Exception
	{
		
		 System.out.println("----------------inside AuditBoxHandler-----------------");
		 System.out.println("\n\n\ndata-------------"+ data);
		 
		 BasicDBObject availData=new BasicDBObject();
		 int threadId=0;
		 BasicDBObject confData=new BasicDBObject();
		 String ownerId="";
		 int bundleId=0;
		 if(mode == IHandler.ON_THREAD_CREATED)
		 {
			  availData=(BasicDBObject)data.get("recentData");
			  confData=(BasicDBObject)(data.keySet().contains("configData") ? data.get("configData"):new BasicDBObject());
			  threadId=data.getInt("id");
			  bundleId=data.getInt("bundleId");
			  ownerId=data.getString("ownerId");
		 }
		 else
		 {
			  availData=(BasicDBObject)data.get("newRecentData");
			  BasicDBObject dataAvail=(BasicDBObject)(data.keySet().contains("data") ? data.get("data"):new BasicDBObject());
			  confData=(BasicDBObject)data.get("newConfigData");
			  threadId=data.getInt("threadId");
			  ownerId=dataAvail.getString("ownerId");
		 }
			System.out.println("Available data in ProcessHandler file------------------------------1"+data.toString());
		 try
		 {
			System.out.println("---------------------mode------------------");
		 	if(mode == IHandler.ON_THREAD_CREATED)
			{
			 	System.out.println("insert mode ProcessHandler function------------------------------1"+data.toString());
			 	BasicDBList issueCorrectionAssignedToUsers=availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList)availData.get("issueCorrectionAssignedToUsers"):new BasicDBList();
			 	System.out.println("issueCorrectionAssignedToUsers : "+issueCorrectionAssignedToUsers);
			 		if(issueCorrectionAssignedToUsers.size()>0)
			 		{
			 			// Order matters: updateStepOwner writes each step's id field in place
			 			// inside availData, and updateNextStepUser later splits and parses that
			 			// field.
			 			BasicDBObject childInfoObj=updateStepOwner(availData,confData,threadId);
			 			System.out.println("\n\n\n\nchildInfoObj : "+ childInfoObj);
			 			updateNextStepUser(availData,confData,threadId,childInfoObj,ownerId);
			 		}
			}
		 	
		 
		 }
		 catch(Exception ex)
		 {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		 }
	}
	
	
	/**
	 * Mutates its inputs in place: each matched step gains an id string and each matched child
	 * gains an owner, so recentData and configData carry these changes afterwards. A replicated
	 * child's id is its comma-joined replicaList; for example, [12, 15] gives "12,15" and an empty
	 * list gives "0". Otherwise the child's own id is used, and a missing id gives "0". Steps
	 * sharing an execution order overwrite each other in the returned map, and the later step
	 * wins.
	 */
	public BasicDBObject updateStepOwner(BasicDBObject recentData,BasicDBObject configData,int threadId)
	{
		System.out.println("-------------------updateStepOwner---------------------");
		BasicDBList childThreads=(BasicDBList)(configData.keySet().contains("childThreads") ? configData.get("childThreads"):new BasicDBList());
		BasicDBList auditStepsAssignedToUsers=(BasicDBList)(recentData.keySet().contains("processStepsAssignedToUsers") ? recentData.get("processStepsAssignedToUsers"):new BasicDBList());
		BasicDBObject childInfoObj=new BasicDBObject();
		System.out.println("auditStepsAssignedToUsers : "+ auditStepsAssignedToUsers);
		for(int i=0;i<auditStepsAssignedToUsers.size();i++)
		{
			BasicDBObject stepObj=(BasicDBObject)auditStepsAssignedToUsers.get(i);
			System.out.println("childThreads --------------"+childThreads);
			for(int j=0;j<childThreads.size();j++)
			{
				BasicDBObject childObj=(BasicDBObject)childThreads.get(j);
				String childIds="";
				if(childObj.getString("displayName").equals(stepObj.getString("processSteps")))
				{
					if(childObj.getBoolean("replication"))
					{
						BasicDBList childIdList=(childObj.keySet().contains("replicaList") ?(BasicDBList)childObj.get("replicaList"):new BasicDBList());
						for(Object ids:childIdList)
							childIds=childIds+","+ids;
						// Each id is prefixed with a comma, so substring(1) drops the leading one.
						stepObj.put("id",childIds.length()>0 ? childIds.substring(1) : "0");
					}
					else
					{	
						 // The child's id must be stored as a String for this cast to succeed.
						 int thread=childObj.get("id")!=null ? Integer.parseInt((String)childObj.get("id")):0;
						 childIds=thread+"";
						stepObj.put("id",childIds);
					}
					// append replaces an existing owner, so a later step with the same display
					// name wins.
					childObj.append("owner",stepObj.getString("processStepsAssignedTo"));
				}
				childThreads.set(j,childObj);
			}
			childInfoObj.put(stepObj.getString("stepsExecutionOrder"),stepObj);
		}
		System.out.println("-------------------updateStepOwner Child---------------------"+childThreads.toString());
		// Persists the child list, now carrying owners, into the parent thread before the children
		// are updated.
		updateParentStep(threadId,childThreads);
		return childInfoObj;
	}
	
	
	/**
	 * Replaces the whole configData.childThreads array of the thread with the given id.
	 */
	public void updateParentStep(int threadId,BasicDBList childThreads)
	{
		System.out.println("updateParentStep >>>>>>>>>>>"+ childThreads.toString());
		MongoDBManager m_mongoMgr=MongoDBManager.getInstance();
		m_mongoMgr.update(new BasicDBObject("id",threadId),new BasicDBObject("$set",new BasicDBObject("configData.childThreads",childThreads)),false,false,"thread");
	}
	
	/**
	 * Builds one query per child thread, in child order, from the step whose display name matches
	 * it; a child with no matching step contributes an empty object. Each query targets every id
	 * in the step's id string, so all replicas of a step are updated together. For example, step 2
	 * assigned to "a,b" with ids "12,15" sets assignedTo [a,b] on threads 12 and 15. If the map
	 * holds step 3, those threads also get step 3's ids in toBeActivated and its name and users as
	 * the next step.
	 */
	public void updateNextStepUser(BasicDBObject availData,BasicDBObject configData,int threadId,BasicDBObject childInfoObj,String ownerId)
	{
		System.out.println("-------------------updateNextStepUser---------------------");
		BasicDBList childThreads=(BasicDBList)(configData.keySet().contains("childThreads") ? configData.get("childThreads"):new BasicDBList());
		BasicDBList auditStepsAssignedToUsers=(BasicDBList)(availData.keySet().contains("processStepsAssignedToUsers") ? availData.get("processStepsAssignedToUsers"):new BasicDBList());
		BasicDBList queryList=new BasicDBList();
		for(int i=0;i<childThreads.size();i++)
		{
			BasicDBObject childObj=(BasicDBObject)childThreads.get(i);
			BasicDBObject childQueryObj=new BasicDBObject();
			for(int j=0;j<auditStepsAssignedToUsers.size();j++)
			{
				BasicDBObject stepObj=(BasicDBObject)auditStepsAssignedToUsers.get(j);
				System.out.println("stepObj --------------------"+ stepObj.toString());
				if(childObj.getString("displayName").equals(stepObj.getString("processSteps")))
				{
					// A missing execution order counts as 0, so its next step is 1; present values
					// must be integer strings.
					int currStep=stepObj.getString("stepsExecutionOrder")!=null ? Integer.parseInt(stepObj.getString("stepsExecutionOrder")):0; //Current Step
					int nextStep=currStep+1; //Next Step
					// Relies on updateStepOwner having set id; without it getString returns null
					// and split throws.
					String[] ids=stepObj.getString("id").split(",");
					BasicDBList nextStepsIds=new BasicDBList();
					for(String id:ids)
					{
						nextStepsIds.add(Integer.parseInt(id));
					}
					BasicDBObject cond=new BasicDBObject("id",new BasicDBObject("$in",nextStepsIds));
					childQueryObj.put("cond",cond);
					BasicDBList assignto=new BasicDBList();
					BasicDBObject update=new BasicDBObject();
					String assignedTo=stepObj.getString("processStepsAssignedTo");
					System.out.println("assignto >>>>>>>>>>>>>>>"+assignedTo);
					update=new BasicDBObject("recentData.assignedTo",assignedTo.split(","));
					BasicDBList capAdmin=new BasicDBList();
					capAdmin.add(ownerId);
				 	update.append("recentData.capAdmin", capAdmin);
				 	// Map keys are execution-order strings, so the last step finds no entry and
				 	// gets no next-step fields.
				 	if(childInfoObj.keySet().contains(Integer.toString(nextStep)))
				 	{
				 		BasicDBObject nextStepInfo=(BasicDBObject)childInfoObj.get(Integer.toString(nextStep));
					 	update.append("recentData.toBeActivated",nextStepInfo.get("id"));
					 	update.append("recentData.processNextStep",new String[]{nextStepInfo.getString("processSteps")});
					 	update.append("recentData.processNextStepUser",nextStepInfo.getString("processStepsAssignedTo").split(","));
				 	}
				 	if("1".equals(stepObj.getString("stepsExecutionOrder"))) // make the first child as active
				 	{
				 		update.append("active",true);
				 	}
					// If several steps match one child, the later $set replaces the earlier one in
					// this query.
					childQueryObj.append("$set",update);
				}
			}
			queryList.add(childQueryObj);
		}
		System.out.println("final query list >>>>>>>>>>>>>"+queryList.toString());
		updateChildSteps(queryList);
	}
	
	
	/**
	 * Applies each query as a $set on the threads whose id is in its cond. Empty queries are
	 * skipped, because their empty cond would impose no filter on the update.
	 */
	public void updateChildSteps(BasicDBList queryList)
	{
		System.out.println("updateChildSteps >>>>>>>>>>>>>>"+ queryList.toString());
		if(queryList.size()>0)
		{
			for(int i=0;i<queryList.size();i++)
			{
				BasicDBObject queryObj=(BasicDBObject)queryList.get(i);
				if(!(queryObj.equals(new BasicDBObject())))
				{
				BasicDBObject cond=(BasicDBObject)(queryObj.keySet().contains("cond") ? queryObj.get("cond"):new BasicDBObject());
				BasicDBObject update=(BasicDBObject)(queryObj.keySet().contains("$set") ? queryObj.get("$set"):new BasicDBObject());
				MongoDBManager m_mongoMgr=MongoDBManager.getInstance();
				m_mongoMgr.update(cond,new BasicDBObject("$set",update),false,true,"thread");
				}
			}
		}
	}
}

/*
 * On thread creation, pushes audit setup data from a parent thread out to its child step threads
 * in the "thread" collection. execute reads the recent and config data, then, only in
 * ON_THREAD_CREATED mode, calls updateStepOwner, updateNextStepUser and then the date and document
 * copy helpers, in that order. updateStepOwner writes an "id" into each matched step entry and an
 * owner into each matching child entry in place, then saves the children on the parent.
 * updateNextStepUser reads those ids, so it must run second. Each child thread's assignment, next
 * step and activation are written through updateChildSteps.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

/**
 * Holds no per-call state; every value passes between the methods as arguments or goes through the
 * shared MongoDBManager instance.
 */
public class BaselineIABoxHandler implements IHandler {
    
    /**
     * Used only to record exceptions caught in execute.
     */
    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
    
    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
        
        System.out.println("----------------inside AuditBoxHandler-----------------");
       
        System.out.println("\n\n\ndata-------------"+ data);
        
        BasicDBObject availData = new BasicDBObject();
        int threadId=0;
        BasicDBObject confData = new BasicDBObject();
        String ownerId="";
        
        MongoDBManager m_mongoMgr= MongoDBManager.getInstance();
        
        // The two modes keep the same values under different keys. Creation reads recentData,
        // configData, id and ownerId from the top level; other modes read newRecentData,
        // newConfigData and threadId, and take ownerId from a nested data object. These reads sit
        // outside the try block, so a failure here reaches the caller.
        if(mode == IHandler.ON_THREAD_CREATED){
        	availData = (BasicDBObject) data.get("recentData");
        	// An absent configData becomes an empty object, which leaves updateStepOwner and
        	// updateNextStepUser with no children to match.
        	confData = (BasicDBObject) (data.keySet().contains("configData")?data.get("configData"):new BasicDBObject());
        	threadId = data.getInt("id");
        	ownerId = data.getString("ownerId");
			
        }else{
        	availData = (BasicDBObject) data.get("newRecentData");
        	// The nested data object may be absent; the empty fallback then gives a null ownerId.
        	BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data")?data.get("data"):new BasicDBObject());
        	confData = (BasicDBObject) data.get("newConfigData");
        	threadId = data.getInt("threadId");
        	ownerId = dataAvail.getString("ownerId");
        }
        
        System.out.println("Available data in ProcessHandler file------------------------------1"+data.toString());
        
        
        
    try{
      // Only creation does any writing; in every other mode the handler just reads and prints the
      // values above.
      if(mode==IHandler.ON_THREAD_CREATED){
          
         
          System.out.println("insert mode ProcessHandler function------------------------------1"+data.toString());
          
          		BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers")?(BasicDBList)availData.get("issueCorrectionAssignedToUsers"):new BasicDBList();
          		System.out.println("issueCorrectionAssignedToUsers : "+issueCorrectionAssignedToUsers);
          		// update the step owner for child threads
          		BasicDBObject childInfoObj = updateStepOwner(availData,confData,threadId );
          		System.out.println("\n\n\n\nchildInfoObj : "+childInfoObj);
          		// Must follow updateStepOwner, because it splits the "id" that updateStepOwner
          		// stored on each step entry and looks up next steps in the returned childInfoObj.
          		updateNextStepUser(availData, confData, threadId, childInfoObj,ownerId);
          
				// All these calls share one try block, so an exception in any of them skips the
				// remaining ones; it is printed and logged, not rethrown.
				updateAuditStartDateInClosureStep(event, availData, confData, data, m_mongoMgr);
          			crossOverDocsRequested(event, availData, confData, data, m_mongoMgr);

      }
    } 
    catch (Exception ex) {
    	ex.printStackTrace();
        LOGGER.error(ex.toString());
    }
   
    }
    // copies the audit start date into the closure, CAPs and field work child threads
    private void updateAuditStartDateInClosureStep(ActionEvent event, BasicDBObject availData, BasicDBObject confData,BasicDBObject data, MongoDBManager m_mongoMgr) {
    	System.out.println("----updateAuditStartDateInClosureStep-----");
    	String auditStartDate = availData.getString("auditStartDate");
    	String auditStartDateISODate = availData.getString("auditStartDateISODate");
    	BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
    	// Children are picked by fixed position, so configData.childThreads must hold at least
    	// seven entries in that order. Ids are stored as strings and parsed because thread
    	// documents are matched by integer id.
    	String auditClosureId = ((BasicDBObject) childThreads.get(6)).getString("id");
    	String capsStepThreadId = ((BasicDBObject) childThreads.get(4)).getString("id");
    	String fieldWorkThreadId = ((BasicDBObject) childThreads.get(3)).getString("id");
    	BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(auditClosureId));
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.auditStartDate", auditStartDate).append("recentData.auditStartDateISODate", auditStartDateISODate));
		m_mongoMgr.update(cond, update, false, true, "thread");
		
		m_mongoMgr.update(new BasicDBObject("id", Integer.parseInt(capsStepThreadId)), new BasicDBObject("$set", new BasicDBObject("recentData.auditStartDate", auditStartDate).append("recentData.auditStartDateISODate", auditStartDateISODate)), false, true, "thread");
		// The field work child gets the same date under dateAuditStarted names, plus the contracts
		// list as auditContractType.
		m_mongoMgr.update(new BasicDBObject("id", Integer.parseInt(fieldWorkThreadId)), new BasicDBObject("$set",new BasicDBObject("recentData.dateAuditStarted", auditStartDate).append("recentData.dateAuditStartedISODate", auditStartDateISODate).append("recentData.auditContractType", (BasicDBList)availData.get("contracts"))), false, true, "thread");
		
	}

	// copies the requested document names into the first child thread
	public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
    	System.out.println("----Inside crossOverDocsRequested on create audit-----");
    	// Each grid row contributes its documentName in row order; an empty grid writes an empty
    	// list.
    	BasicDBList docsRequested = (BasicDBList)availData.get("docsRequestedGrid");
    	BasicDBList docNames = new BasicDBList();
    	if(docsRequested.size() > 0) {
    		for(int i =0;i<docsRequested.size();i++) {
    			docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
    		}
    	}
    	System.out.println("docNames--->>>"+docNames);
    	BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
    	
    	// The first child thread receives the list.
    	String docsReqThreadId = ((BasicDBObject) childThreads.get(0)).getString("id");
    	BasicDBObject cond = new BasicDBObject("id", Integer.parseInt(docsReqThreadId));
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("recentData.requestedDocumentInfo", docNames));
		m_mongoMgr.update(cond, update, false, true, "thread");
	}
    
    /**
     * Matches each assigned step to the child threads whose displayName equals the step's
     * processSteps. It writes the child id or ids onto the step entry and the step's assignee onto
     * the child as owner. Both lists are changed in place, so the caller's availData and confData
     * carry these edits into updateNextStepUser. Returns the steps keyed by stepsExecutionOrder,
     * e.g. "2" maps to the second step, after saving the updated children on the parent thread.
     */
    public BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData,int threadId) {
    	System.out.println("-------------------updateStepOwner---------------------");
    	
    	 // Missing lists become empty ones, so absent children leave every step entry without an
    	 // id.
    	 BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads")?configData.get("childThreads"):new BasicDBList());
    	 BasicDBList auditStepsAssignedToUsers = (BasicDBList) (recentData.keySet().contains("processStepsAssignedToUsers")?recentData.get("processStepsAssignedToUsers"):new BasicDBList());
    	 
    	 BasicDBObject childInfoObj = new BasicDBObject();
    	System.out.println("auditStepsAssignedToUsers : "+auditStepsAssignedToUsers);
    	for(int i=0;i<auditStepsAssignedToUsers.size();i++) {
    		 BasicDBObject stepObj = (BasicDBObject)auditStepsAssignedToUsers.get(i);
    		 System.out.println("childThreads --------------"+childThreads);
    		 for(int j=0;j<childThreads.size();j++) {
    			 BasicDBObject childObj = (BasicDBObject)childThreads.get(j);
    			 String childIds ="";
    			 if(childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
    				 // getBoolean treats a missing replication flag as false. Replicated children
    				 // store their replica thread ids as the step's id.
    				 if(childObj.getBoolean("replication")) {
    					 BasicDBList childIdList = (BasicDBList)(childObj.keySet().contains("replicaList")?childObj.get("replicaList"):new BasicDBList());
    					 for (Object ids : childIdList) {
    						 childIds = childIds +","+ids;
    					 }
    					 // Drops the leading comma of the joined list, so a replicaList of [12,
    					 // 15] becomes "12,15". An empty replicaList gives "0".
    					 stepObj.put("id", childIds.isEmpty() ? "0" : childIds.substring(1));
    				 }else {
    					 // A non-replicated child's id is stored as a string; parsing and
    					 // re-formatting it yields plain digits, and a missing id gives "0".
    					 int thread = childObj.get("id")!=null?Integer.parseInt((String)childObj.get("id")):0;
    					 childIds = thread+"";
    					 stepObj.put("id", childIds);
    				 } 
    				 
    				// If several children share the step's name, each gets the owner, but the step
    				// keeps the id of the last one.
    				childObj.append("owner", stepObj.getString("processStepsAssignedTo"));
    			 }
    			 
    			 childThreads.set(j,childObj);
    		 }
    		 // A step with no matching child is still recorded, without an id; a later step with
    		 // the same execution order replaces an earlier one.
    		 childInfoObj.put(stepObj.getString("stepsExecutionOrder"),stepObj);
    	}
	      System.out.println("-------------------updateStepOwner Child---------------------"+childThreads.toString());
	      updateParentStep(threadId,childThreads);
	      return childInfoObj;
    }
    public void updateParentStep(int threadId,BasicDBList childThreads) {
    	System.out.println("updateParentStep >>>>>>>>>>>"+childThreads.toString());
    	MongoDBManager m_mongoMgr= MongoDBManager.getInstance();
    	
    	// Persists the children, now carrying owners, back into the parent thread whose id is
    	// threadId.
    	m_mongoMgr.update(new BasicDBObject("id",threadId),new BasicDBObject("$set",new BasicDBObject("configData.childThreads",childThreads)),false,false,"thread");
    }
    
     /**
      * Builds one update per child thread. For the step matching that child, it targets the step's
      * ids, assigns the step's users and records ownerId as capAdmin. When childInfoObj holds the
      * step with the next execution order, it also points the child at that step's ids, name and
      * users. Children with no matching step get an empty entry, which updateChildSteps skips.
      */
     public void updateNextStepUser(BasicDBObject availData, BasicDBObject configData,int threadId,BasicDBObject childInfoObj,String ownerId) {
    	 System.out.println("-------------------updateNextStepUser---------------------");
    	 
    	 BasicDBList childThreads = (BasicDBList) (configData.keySet().contains("childThreads")?configData.get("childThreads"):new BasicDBList());
    	 BasicDBList auditStepsAssignedToUsers = (BasicDBList) (availData.keySet().contains("processStepsAssignedToUsers")?availData.get("processStepsAssignedToUsers"):new BasicDBList());
    	 
    	 
    	 BasicDBList queryList = new BasicDBList();
    	 for(int i=0;i<childThreads.size();i++) {
    		 BasicDBObject childObj = (BasicDBObject)childThreads.get(i);
    		 BasicDBObject childQueryObj = new BasicDBObject();
    		 for(int j=0;j<auditStepsAssignedToUsers.size();j++) {
    			 BasicDBObject stepObj = (BasicDBObject)auditStepsAssignedToUsers.get(j);
    	    		 System.out.println("stepObj --------------------"+stepObj.toString());
    			 if(childObj.getString("displayName").equals(stepObj.getString("processSteps"))) {
    				 
    				 // Example: a step with stepsExecutionOrder "2" and id "12,15" gives a
    				 // condition of id in [12, 15] and looks up step "3" for the next-step fields.
    				 // A missing order counts as 0, so step "1" is looked up.
    				 int currStep = stepObj.getString("stepsExecutionOrder")!=null?Integer.parseInt(stepObj.getString("stepsExecutionOrder")):0;
    				 int nextStep  = currStep + 1;
    				 
    				 // Requires the id that updateStepOwner stored; each comma-separated part must
    				 // parse as an integer.
    				 String[] ids = stepObj.getString("id").split(",");
    				 BasicDBList nextStepsIds = new BasicDBList();
    				 for(String id:ids) {
    					 nextStepsIds.add(Integer.parseInt(id));
    				 }
    				 
    				 BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in", nextStepsIds));
	     		     childQueryObj.put("cond", cond);
	     		     
		     		 BasicDBObject update = new BasicDBObject();
		     		 String assignedTo = stepObj.getString("processStepsAssignedTo");
	     			System.out.println("assignto >>>>>>>>>>>>>>>"+assignedTo);
	     			// The update is built as plain field paths and is wrapped in $set only inside
	     			// updateChildSteps.
	     			update = new BasicDBObject("recentData.assignedTo",assignedTo.split(","));
		     		 BasicDBList capAdmin = new BasicDBList();
		     		 capAdmin.add(ownerId);
		     		 update.append("recentData.capAdmin",capAdmin);
		     		
		     		 if(childInfoObj.keySet().contains(Integer.toString(nextStep))){
		     			BasicDBObject nextStepInfo = (BasicDBObject)childInfoObj.get(Integer.toString(nextStep));
		     			// toBeActivated takes the next step's id string as stored, e.g. "12,15"
		     			// for a replicated step.
		     			update.append("recentData.toBeActivated",nextStepInfo.get("id"));
		     			update.append("recentData.processNextStep",new String[]{nextStepInfo.getString("processSteps")});
		     			update.append("recentData.processNextStepUser",nextStepInfo.getString("processStepsAssignedTo").split(","));
		     		 }
		     		 // Only the child of the first step in execution order is activated now.
		     		 if("1".equals(stepObj.getString("stepsExecutionOrder")))
		     			 update.append("active",true);
		     		// If two steps match one child, the later step's cond and update overwrite the
		     		// earlier ones.
		     		childQueryObj.append("$set",update);
    			 }
    			 
    		 }
    		 // Added for every child, even when empty, so the list has one entry per child thread.
    		 queryList.add(childQueryObj);
    	 }
    	 System.out.println("final query list >>>>>>>>>>>>>"+queryList.toString());
    	 updateChildSteps(queryList);
     }
     /**
      * Runs each collected update against the thread collection, skipping the empty entries left
      * for children with no matching step. The cond and the field map stored under "$set" are
      * reassembled into a $set update.
      */
     public void updateChildSteps(BasicDBList queryList) {
    	 System.out.println("updateChildSteps >>>>>>>>>>>>>>"+queryList.toString());
     	if(queryList.size()>0) {
     	  for(int i=0;i<queryList.size();i++) {
     		 BasicDBObject queryObj = (BasicDBObject)queryList.get(i);
     		 if(!queryObj.equals(new BasicDBObject())) {
     			BasicDBObject cond = (BasicDBObject) (queryObj.keySet().contains("cond")?queryObj.get("cond"):new BasicDBObject());
     			BasicDBObject update = (BasicDBObject) (queryObj.keySet().contains("$set")?queryObj.get("$set"):new BasicDBObject());
          	 
     			MongoDBManager m_mongoMgr= MongoDBManager.getInstance();
     			m_mongoMgr.update(cond,new BasicDBObject("$set",update),false,true,"thread");
 					
     		 }
     	  }
     	}
     }
}

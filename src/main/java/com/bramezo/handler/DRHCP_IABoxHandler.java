/*
 * Reacts to a thread event by copying an audit's set-up from its recentData and configData onto
 * the child step threads in the "thread" collection. On ON_THREAD_CREATED, updateStepOwner matches
 * each processStepsAssignedToUsers entry to a child thread by display name. It writes the
 * resulting id and owner back into both lists and saves the owners on the parent.
 * updateNextStepUser then uses those ids to set assignees, the next step and activation on each
 * child, and two further steps copy the audit start date and contracts, and the requested document
 * names, into child threads picked by fixed positions in childThreads.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

/**
 * Handler for the audit box: on mode 3 it assigns owners to the child step threads,
 * prepares the next-step users, and copies the audit start date, contracts and
 * requested documents into the respective child step threads.
 */
public class DRHCP_IABoxHandler  implements IHandler{


    /**
     * Static, so every handler instance shares it; only the catch in execute writes to it.
     */
    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

    @SuppressWarnings("unchecked")
    public void execute(BasicDBObject data, ActionEvent event,int mode) throws Exception
    {
        System.out.println("----------------inside AuditBoxHandler-----------------");

        System.out.println("\n\n\ndata-------------"+data);
        BasicDBObject availData = new BasicDBObject();
        int threadId = 0;
        BasicDBObject confData = new BasicDBObject();
        String ownerId = "";
        MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

        // A created event carries the thread's own fields at the top level (id, recentData,
        // configData, ownerId), while other modes read newRecentData, newConfigData, threadId and
        // a nested data object. These reads sit outside the try, so a failure here reaches the
        // caller instead of being logged.
        if( mode == IHandler.ON_THREAD_CREATED)
        {
            availData = (BasicDBObject)data.get("recentData");
            // A missing configData becomes an empty object, which the step-owner methods treat as
            // having no child threads.
            confData = (BasicDBObject)  ( (data.keySet().contains("configData"))? data.get("configData") :  new BasicDBObject());
            threadId = data.getInt("id");
            ownerId = data.getString("ownerId");
        }
        else
        {
            availData = (BasicDBObject)data.get("newRecentData");
            // In other modes ownerId comes from the nested data object; when data is absent it is
            // read from an empty object and is null.
            BasicDBObject dataAvail = (BasicDBObject) ( (data.keySet().contains("data"))? data.get("data") : new BasicDBObject());
            confData = (BasicDBObject)data.get("newConfigData");
            threadId = data.getInt("threadId");
            ownerId = dataAvail.getString("ownerId");
        }
        System.out.println("Available data in ProcessHandler file------------------------------1"+data.toString());
        try {

            // All writes happen only for a created thread. Any exception inside is printed and
            // logged, not rethrown, so the remaining steps are skipped and the caller still
            // returns normally.
            if(mode==IHandler.ON_THREAD_CREATED) {
                System.out.println("insert mode ProcessHandler function------------------------------1"+data.toString());

                BasicDBList issueCorrectionAssignedToUsers = (BasicDBList)((availData.keySet().contains("issueCorrectionAssignedToUsers"))? availData.get("issueCorrectionAssignedToUsers"): new BasicDBList());
                System.out.println("issueCorrectionAssignedToUsers : "+issueCorrectionAssignedToUsers);
                //Map to assign users to their respective steps
                BasicDBObject childInfoObj = updateStepOwner(availData, confData, threadId);

                System.out.println("\n\n\n\nchildInfoObj : "+childInfoObj);

                // Must run after updateStepOwner, because it splits the id each step entry
                // received there and looks up the next step in childInfoObj, which is keyed by
                // execution order.
                updateNextStepUser(availData, confData, threadId, childInfoObj, ownerId);

                updateAuditStartDateInClosureStep(event,availData,confData,data,m_mongoMgr);

                crossOverDocsRequested(event,availData,confData,data,m_mongoMgr);

            }

        }
        catch(Exception ex) {

            ex.printStackTrace();
            LOGGER.error(ex.toString());
        }

    }

    private void updateAuditStartDateInClosureStep(ActionEvent event,
                                                   BasicDBObject availData, BasicDBObject confData, BasicDBObject data,MongoDBManager m_mongoMgr) {
        System.out.println("----updateAuditStartDateInClosureStep-----");
        String auditStartDate = availData.getString("auditStartDate");
        String auditStartDateISODate = availData.getString("auditStartDateISODate");
        BasicDBList childThreads =(BasicDBList)confData.get("childThreads");
        // childThreads is read by position: entries 6, 4 and 3 supply auditClosureId,
        // capsStepThreadId and fieldWorkThreadId. The list therefore needs at least seven entries
        // with numeric string ids, or get or parseInt throws and execute logs it.
        String auditClosureId = ((BasicDBObject)childThreads.get(6)).getString("id");
        String capsStepThreadId = ((BasicDBObject)childThreads.get(4)).getString("id");
        String fieldWorkThreadId = ((BasicDBObject)childThreads.get(3)).getString("id");
        BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(auditClosureId));
        BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.auditStartDate",auditStartDate).append("recentData.auditStartDateISODate",auditStartDateISODate));
        m_mongoMgr.update(cond, update, false, true, "thread");
        m_mongoMgr.update(new BasicDBObject("id",Integer.parseInt(capsStepThreadId)), new BasicDBObject("$set",new BasicDBObject("recentData.auditStartDate",auditStartDate).append("recentData.auditStartDateISODate",auditStartDateISODate)), false, true, "thread");
        // The field-work thread receives the same two date values under dateAuditStarted names,
        // plus the contracts list as auditContractType, while the other two threads keep the
        // source field names.
        m_mongoMgr.update(new BasicDBObject("id",Integer.parseInt(fieldWorkThreadId)), new BasicDBObject("$set",new BasicDBObject("recentData.dateAuditStarted",auditStartDate).append("recentData.dateAuditStartedISODate",auditStartDateISODate).append("recentData.auditContractType",(BasicDBList)availData.get("contracts"))), false, true, "thread");
    }

    public void crossOverDocsRequested(ActionEvent event,
                                       BasicDBObject availData, BasicDBObject confData, BasicDBObject data,MongoDBManager m_mongoMgr) {
        System.out.println("----Inside crossOverDocsRequested on create audit-----");
        // docsRequestedGrid must be present. Each row contributes its documentName, so an empty
        // grid writes an empty requestedDocumentInfo list, and a row without documentName adds a
        // null.
        BasicDBList docsRequested =(BasicDBList)availData.get("docsRequestedGrid");
        BasicDBList docNames = new BasicDBList();
        if(docsRequested.size()>0)
        {
            for(int i=0;i<docsRequested.size();i++)
            {
                docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
            }
        }
        System.out.println("docNames--->>>"+docNames);
        BasicDBList childThreads =(BasicDBList)confData.get("childThreads");
        // Entry 0 of childThreads is the thread that receives the collected names.
        String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
        BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
        BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo",docNames));
        m_mongoMgr.update(cond, update, false, true, "thread");
    }

    //Method to update child list in configdata
    public  BasicDBObject updateStepOwner(BasicDBObject recentData, BasicDBObject configData, int threadId){
        System.out.println("-------------------updateStepOwner---------------------");
        // Both lists are the objects held inside configData and recentData, so the put and append
        // calls below change them in place, and the later calls in execute see the new ids and
        // owners.
        BasicDBList childThreads = (BasicDBList) ( (configData.keySet().contains("childThreads"))? configData.get("childThreads") :  new  BasicDBList());
        BasicDBList auditStepsAssignedToUsers = (BasicDBList) ((recentData.keySet().contains("processStepsAssignedToUsers"))? recentData.get("processStepsAssignedToUsers"): new BasicDBList());
        BasicDBObject childInfoObj = new BasicDBObject();
        System.out.println("auditStepsAssignedToUsers : "+auditStepsAssignedToUsers);
        // Each step entry is compared with every child thread, displayName against processSteps. A
        // step matching several children keeps the id of the last match, and every matching child
        // gets the step's owner.
        for(int i=0;i<auditStepsAssignedToUsers.size();i++)
        {
            BasicDBObject stepObj = (BasicDBObject) auditStepsAssignedToUsers.get(i);
            System.out.println("childThreads --------------"+childThreads);
            for(int j=0;j<childThreads.size();j++)
            {
                BasicDBObject childObj = null;
                String childIds ="";
                childObj = (BasicDBObject)childThreads.get(j);
                if(childObj.getString("displayName").equals(stepObj.getString("processSteps")))
                {
                    if(childObj.getBoolean("replication")){
                        BasicDBList childIdList = (BasicDBList) ((childObj.keySet().contains("replicaList"))? childObj.get("replicaList"): new BasicDBList());
                        for(Object ids : childIdList)
                        {
                            childIds = childIds+","+ids;
                        }
                        // Drops the leading comma, so replicas 11 and 12 give "11,12". An
                        // empty replicaList gives "0".
                        stepObj.put("id", childIds.isEmpty() ? "0" : childIds.substring(1));
                    } else {
                        // Non-replicated child ids are stored as strings and go through parseInt,
                        // so "7" stays "7" and a missing id becomes "0".
                        int thread = (childObj.get("id")!=null)? Integer.parseInt((String)childObj.get("id")): 0;
                        childIds = thread+"";
                        stepObj.put("id", childIds);
                    }
                    childObj.append("owner", stepObj.getString("processStepsAssignedTo"));
                }
                childThreads.set(j,childObj);
            }
            // Keyed by the stepsExecutionOrder string, e.g. "2". Two steps with the same order
            // leave only the later one, and a step that matched no child is stored without an id.
            childInfoObj.put(stepObj.getString("stepsExecutionOrder"),stepObj);
        }
        System.out.println("-------------------updateStepOwner Child---------------------"+childThreads.toString());
        // Saves the whole updated childThreads list, owners included, into configData.childThreads
        // of the parent thread identified by threadId.
        updateParentStep(threadId, childThreads);
        return childInfoObj;
    }

    public void updateParentStep(int threadId, BasicDBList childThreads)
    {
        System.out.println("updateParentStep >>>>>>>>>>>"+childThreads.toString());
        MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
        m_mongoMgr.update( new BasicDBObject("id", threadId),new BasicDBObject("$set", new BasicDBObject("configData.childThreads", childThreads)), false, false, "thread");
    }


    public void updateNextStepUser(BasicDBObject availData, BasicDBObject configData, int threadId, BasicDBObject childInfoObj,String ownerId){
        System.out.println("-------------------updateNextStepUser---------------------");
        BasicDBList childThreads = (BasicDBList) ( (configData.keySet().contains("childThreads"))? configData.get("childThreads") :  new  BasicDBList());
        BasicDBList auditStepsAssignedToUsers = (BasicDBList) ((availData.keySet().contains("processStepsAssignedToUsers"))? availData.get("processStepsAssignedToUsers"): new BasicDBList());
        BasicDBList queryList = new BasicDBList();
        // Builds one query object per child thread, in childThreads order. A child that matches no
        // step stays an empty object, which updateChildSteps skips.
        for(int i=0;i<childThreads.size();i++){
            BasicDBObject childObj = (BasicDBObject)childThreads.get(i);
            BasicDBObject update;
            BasicDBObject childQueryObj = new BasicDBObject();
            for(int j=0;j<auditStepsAssignedToUsers.size();j++){
                BasicDBObject stepObj = (BasicDBObject)auditStepsAssignedToUsers.get(j);
                System.out.println("stepObj --------------------"+stepObj.toString());
                if(childObj.getString("displayName").equals(stepObj.getString("processSteps")))
                {
                    // A missing order counts as 0, so its next step is 1.
                    int currStep = (stepObj.getString("stepsExecutionOrder")!= null)? Integer.parseInt(stepObj.getString("stepsExecutionOrder")): 0;
                    int nextStep = currStep+1;
                    // The id set by updateStepOwner, e.g. "11,12" for two replicas, becomes the
                    // $in list [11, 12], so every replica gets the same update.
                    String[] ids = stepObj.getString("id").split(",");
                    BasicDBList nextStepsIds = new BasicDBList();
                    BasicDBObject cond;
                    for(String id: ids)
                    {
                        nextStepsIds.add(Integer.parseInt(id));
                    }

                    cond = new BasicDBObject("id", new BasicDBObject("$in", nextStepsIds));

                    childQueryObj.put("cond", cond);
                    update = new BasicDBObject();
                    String assignedTo = stepObj.getString("processStepsAssignedTo");
                    //assigned To user for step
                    System.out.println("assignto >>>>>>>>>>>>>>>"+assignedTo);
                    // assignedTo and processNextStepUser hold comma-separated user lists that are
                    // split into arrays; capAdmin is always the single event owner.
                    update = new BasicDBObject("recentData.assignedTo", assignedTo.split(","));
                    BasicDBList capAdmin = new BasicDBList();
                    capAdmin.add(ownerId);
                    update.append("recentData.capAdmin", capAdmin);
                    // Example: for a step with order "2", the entry under key "3" supplies
                    // toBeActivated (its id string, such as "11,12"), its processSteps name and
                    // its assignees. The step with the highest order has no successor and gets
                    // none of these.
                    if(childInfoObj.keySet().contains(Integer.toString(nextStep)))
                    {
                        BasicDBObject nextStepInfo = (BasicDBObject)childInfoObj.get(Integer.toString(nextStep));
                        update.append("recentData.toBeActivated", nextStepInfo.get("id"));
                        update.append("recentData.processNextStep", new String[] {nextStepInfo.getString("processSteps")});
                        update.append("recentData.processNextStepUser", nextStepInfo.getString("processStepsAssignedTo").split(","));
                    }//Active First step of audit when it is created
                    if("1".equals(stepObj.getString("stepsExecutionOrder")))
                    {
                        update.append("active", true);
                    }

                    // If several steps match the same child, later ones replace cond and $set,
                    // since put and append overwrite an existing key.
                    childQueryObj.append("$set", update);

                }
            }
            queryList.add(childQueryObj);
        }
        System.out.println("final query list >>>>>>>>>>>>>"+queryList.toString());
        updateChildSteps(queryList);
    }

    //Method to update steps related fields
    public void updateChildSteps(BasicDBList queryList)
    {
        System.out.println("updateChildSteps >>>>>>>>>>>>>>"+queryList.toString());
        if(queryList.size()>0)
        {
            for(int i =0;i<queryList.size();i++)
            {
                BasicDBObject queryObj = (BasicDBObject)queryList.get(i);
                // Empty objects come from child threads with no matching step and are not written.
                if(!queryObj.equals(new BasicDBObject()))
                {
                    BasicDBObject cond = (BasicDBObject)((queryObj.keySet().contains("cond"))? queryObj.get("cond"): new BasicDBObject());
                    BasicDBObject update = (BasicDBObject)((queryObj.keySet().contains("$set"))? queryObj.get("$set"): new BasicDBObject());
                    MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
                    // The stored update is wrapped in $set again here, because queryObj keeps it
                    // under the $set key only as a holder next to cond.
                    m_mongoMgr.update( cond,new BasicDBObject("$set", update), false, true, "thread");
                }
            }
        }
    }
}

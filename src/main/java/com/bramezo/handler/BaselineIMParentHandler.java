/*
 * Reacts to lifecycle events of a monitoring parent record in the "thread" collection. execute
 * picks a path from its mode. On creation it builds an audit id, stakeholder list, progress and
 * monitoring month for the parent and sends alert-engine events. On each reply it deactivates
 * later child steps, may activate the first child step, copies requested documents and process and
 * date fields into child steps, may reactivate a matching task, and refreshes the month. Child
 * steps are found through configData.childThreads, entries whose id and bundleId are strings
 * parsed to ints. The notification helpers share one pattern: a payload wrapped in a one-element
 * list and passed as the "src" parameter of a fresh ActionEvent.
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Implements IHandler so the caller can invoke execute with one of the IHandler mode constants;
 * execute only acts on ON_THREAD_CREATED, ON_FIRST_REPLY and ON_NEXT_REPLY, and any other mode
 * runs the setup and then does nothing.
 */
public class BaselineIMParentHandler implements IHandler
{
    /**
     * Shared logger, written only by the catch block at the end of execute.
     */
    private static Logger LOGGER                =LoggingManager.getLoggerByName("bramezo");

    /**
     * Instance state, not a local, so on a reused instance it keeps the last value seen whenever
     * recentData arrives without a finalSubmit key.
     */
    boolean finalSubmit;
    
    
    /**
     * Reads its inputs from different keys by mode: creation takes recentData, configData, id and
     * ownerId from the top level of data, while a reply takes newRecentData, newConfigData and
     * threadId, and reads the previous recentData and ownerId from the nested "data" object.
     * Everything before the try block, including config decryption and these lookups, can throw
     * straight to the caller; failures inside the try are only logged.
     */
    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception 
    {
        System.out.println("----------Executing BaselineIMParentHandler-------mode : "+ mode +"----------");
        System.out.println("Available data in ProcessHandler file------------------------------"+ data);
        // Start as empty objects so that in creation mode the old-state variables are never null,
        // even though only the reply path reads them.
        BasicDBObject availData = new BasicDBObject();
        BasicDBObject oldDataObj = new BasicDBObject(); 
        BasicDBObject oldAvailData = new BasicDBObject();
        int threadId = 0;
        // Getting path of Mongo Config file
        String FS = File.separator;
        // Decrypts the properties file found under WEB-INF/classes of the application path; a
        // failure to read or decrypt it aborts execute before any database work.
        String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
        Properties props = new Properties();
        // Load all properties into the config instance
        props.load(new StringReader(configFile));
        BasicDBObject confData = new BasicDBObject(); 
        String ownerId ="";
        int bundleId = 0;
        int boxId =  event.getInt("boxId");
        MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
        if(mode == IHandler.ON_THREAD_CREATED) 
        {
            // creation
            availData = (BasicDBObject) data.get("recentData");
            // A record without configData falls back to an empty object rather than null.
            confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
            threadId = data.getInt("id");
            bundleId = data.getInt("bundleId");
            ownerId = data.getString("ownerId");
        }
        else
        {
            availData = (BasicDBObject) data.get("newRecentData");
            oldDataObj = (BasicDBObject) data.get("data");
            // Holds the state before this reply, compared below with the new isActiveProcess value
            // to detect the No-to-Yes transition.
            oldAvailData = (BasicDBObject) oldDataObj.get("recentData");
            BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
            // The new child-step configuration; the reply branch and every helper it calls read
            // childThreads from it.
            confData = (BasicDBObject) data.get("newConfigData");
            threadId = data.getInt("threadId");
            ownerId = dataAvail.getString("ownerId");
        }
        try
        {
            BasicDBList imProgress = new BasicDBList();
          
        // Only overwritten when the key is present, so an absent key does not reset the field to
        // false.
        if(availData.keySet().contains("finalSubmit")) {
            finalSubmit = availData.getBoolean("finalSubmit");
        }
        if(mode ==IHandler.ON_THREAD_CREATED)
        {   
            System.out.println("insert mode ProcessHandler function------------------------------"+ data.toString());
            BasicDBObject cond= new BasicDBObject("id", threadId);
            BasicDBList capAdmin = new BasicDBList();
            
            // The first entry of the process list decides which id prefix is used.
            String auditProcess = ((BasicDBList)availData.get("process")).get(0).toString();
            
            // The id is year, kind and next value of the im_id_seq sequence: a first process of
            // "FDR" or "FDR Metrics" yields "<year>-IM-FDR-<seq>", and any other value yields
            // "<year>-IM-<seq>". The year is the current year, not the review year.
            String audit_Id = Calendar.getInstance().get(Calendar.YEAR)+"-"+(auditProcess.equals("FDR") || auditProcess.equals("FDR Metrics") ? "IM-FDR" : "IM") +"-"+m_mongoMgr.getSequenceNextVal("im_id_seq");
            // Stored in availData before the notification below so the alert payload already
            // carries the new id; it is also persisted by the $set further down.
            availData.put("audit_Id", audit_Id);
            // Only "No" and "Yes" add a progress entry. Another value leaves imProgress empty, and
            // imProgress.get(0) below then throws. A missing key throws here on the null. Both are
            // caught at the end of execute, so the parent record is left without its audit fields.
            if(availData.get("isActiveProcess").equals("No"))
            {
                imProgress.add("Yet to Start");
            }
            else if(availData.get("isActiveProcess").equals("Yes"))
            {
                imProgress.add("Documents Requested");
            }
            
            // The start date must be MM-dd-yyyy; SimpleDateFormat is lenient by default, so an
            // out-of-range month such as 13 rolls into the next year instead of failing.
            String reviewStartDate = availData.getString("monitoringReviewStartDate");
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
            Date strtDate = sdf.parse(reviewStartDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(strtDate);
            // Formats as the short month name in the JVM default locale, a comma, a space and the
            // year; an input with month 03 gives "Mar, " followed by its four-digit year.
            String monitoringMonth = new SimpleDateFormat("MMM").format(cal.getTime()) + ", "+ cal.get(Calendar.YEAR) ;
            
            /*create specific user list for only parent thread . */
            
            BasicDBList allassignedUser = new BasicDBList();
            // The owner always comes first; assignees are appended after it without a duplicate
            // check, so an owner who is also an assignee appears twice.
            allassignedUser.add(ownerId);
            
            // A missing assignee list becomes empty, which skips both the copy loop and the
            // assignment notification.
            BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList)availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
            
            System.out.println("audit_Id---->>>"+audit_Id);

            // Creating and send Event for 'MONITORING CREATE NOTIFICATION'
            sendMonitoringCreatedNotification(event,availData,data);
            if(issueCorrectionAssignedToUsers.size()>0)
            {
                for(int i=0;i< issueCorrectionAssignedToUsers.size();i++){
                    allassignedUser.add(issueCorrectionAssignedToUsers.get(i));
                }
                // The assignment notification goes out only when at least one assignee exists.
                monitoringEngagementAssignmentNotification(event,availData,data);
            }
            System.out.println("issueCorrectionAssignedToUsers---->>>"+ issueCorrectionAssignedToUsers);
            System.out.println("allassignedUser---->>>"+ allassignedUser);
            
            // capAdmin is written as an empty list on every creation; all five fields are set in
            // one update on the thread whose id matches.
            BasicDBObject set = new BasicDBObject("recentData.audit_Id",audit_Id).append("recentData.stakeHolders" , allassignedUser).append("recentData.capAdmin" , capAdmin).append("recentData.monitoringProgress",imProgress).append("recentData.monitoringMonth",monitoringMonth);
                // A parent that starts active is marked completed at once; a "Yet to Start" parent
                // gets no isCompleted field.
                if(imProgress.get(0).toString().equals("Documents Requested")) {
                    set.append("recentData.isCompleted", true);
                }

            
            m_mongoMgr.update(cond, new BasicDBObject("$set",set), false, false,"thread");
            
        } 
        else if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) 
        {
            // Comparing the stored status with the new one tells a first activation apart from
            // later edits; a null old status throws at the equals below and is caught at the end
            // of execute.
            String oldAuditStatus = oldAvailData.getString("isActiveProcess");
            String newAuditStatus = availData.getString("isActiveProcess");
            System.out.println("IMStatus  -- >>"+oldAuditStatus+"     "+newAuditStatus);
            BasicDBObject parentUpdateCond = new BasicDBObject("id",threadId);
            
            BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
            // Runs on every reply, before any activation, so later steps are switched off again
            // even when the status did not change.
            inactiveNextSteps(m_mongoMgr,childThreads );
            
            // Only the No-to-Yes transition runs this block; Yes-to-Yes edits skip it and do not
            // send the assignment notification again.
            if(oldAuditStatus.equals("No") && newAuditStatus.equals("Yes"))
            {
                imProgress.add("Documents Requested");
                // The first childThreads entry is taken as the document-request step; its id is
                // stored as a string, hence the parseInt.
                String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
                BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
                BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active",true));
                m_mongoMgr.update(cond,set, false, true,"thread");
                monitoringEngagementAssignmentNotification(event,availData,data);
                cond = new BasicDBObject("id",threadId);
                // On activation the parent gets "Documents Requested" progress and isCompleted
                // true, matching what creation sets for a parent that starts active.
                set = new BasicDBObject("recentData.monitoringProgress",imProgress).append("recentData.isCompleted", true);
                boolean flag = false;
                BasicDBList issueCorrectionAssignedToUsers = availData.keySet().contains("issueCorrectionAssignedToUsers") ? (BasicDBList)availData.get("issueCorrectionAssignedToUsers") : new BasicDBList();
                
                // This list is the object inside availData, so adding to it also changes the
                // availData later passed to crossOverDocsRequested; a missing stakeHolders key
                // throws once any assignee is checked.
                BasicDBList stakeHolders = (BasicDBList)availData.get("stakeHolders");
                for(int i=0;i<issueCorrectionAssignedToUsers.size();i++)
                {
                    if(!stakeHolders.contains(issueCorrectionAssignedToUsers.get(i)))
                    {
                        stakeHolders.add(issueCorrectionAssignedToUsers.get(i));
                        flag = true;
                    }
                }
                // stakeHolders is only written when at least one new assignee was added, so an
                // unchanged list causes no extra field update.
                if(flag) {
                    set.append("recentData.stakeHolders" , stakeHolders);
                }
                
                m_mongoMgr.update(cond, new BasicDBObject("$set",set), false, false,"thread");
            }
            // This targets the thread whose id equals bramezoUID. It rewrites monitoringProgress to
            // "Documents Requested" on every update while the status is Yes.
            if("Yes".equals(newAuditStatus)) {
                // Besides progress, updateAuditProgress rewrites configData.childThreads with
                // isCompleted flags and changes confData's entries in place, which the later
                // helpers then see.
                updateAuditProgress(availData.getInt("bramezoUID"),m_mongoMgr, "Documents Requested",confData );
            }
            // crossOverDocsRequested catches nothing itself, so a failure there, such as a missing
            // docsRequestedGrid, skips the supporting-doc copy and the month refresh that follow.
            crossOverDocsRequested(event,availData,confData,data,m_mongoMgr);
            updateDataInSupportingDocstep(event,availData,confData,data,m_mongoMgr);
            /*
             * Update monitoring month at parent level.
             */
            String reviewStartDate = availData.getString("monitoringReviewStartDate");
            System.out.println("reviewStartDate --->>>"+ reviewStartDate);
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
            Date strtDate = sdf.parse(reviewStartDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(strtDate);
            // Same month formatting as at creation, redone on every reply so that a changed start
            // date also changes the parent's monitoringMonth.
            String monitoringMonth = new SimpleDateFormat("MMM").format(cal.getTime()) + ", "+ cal.get(Calendar.YEAR) ;
            
            System.out.println("monitoringMonth--->>>"+ monitoringMonth);
            BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.monitoringMonth",monitoringMonth));
            m_mongoMgr.update(parentUpdateCond, set, false, false,"thread");
            
        } 
        }catch(Exception ex) {
            // Any failure in either branch is printed and logged but not rethrown; updates already
            // made before the failure stay in the database.
            ex.printStackTrace();
            LOGGER.error(ex.toString());
        }
    }
    
    /**
     * Sets the engagement thread's progress to a one-element list and flags child entries by
     * bundleId: above 8021 gets isCompleted false, exactly 8021 gets true, and lower values are
     * left alone. With bundleIds "8020", "8021" and "8025" the flags become none, true and false.
     * A child without a numeric bundleId throws NumberFormatException out to execute's catch.
     */
    private  void updateAuditProgress(int engagementId, MongoDBManager m_mongoMgr, String auditProgress, BasicDBObject confData)
    {
        System.out.println("inside update audit progress");
        BasicDBList auditProgressObj = new BasicDBList();
        auditProgressObj.add(auditProgress);
        BasicDBObject cond = new BasicDBObject("id", engagementId);
        BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
        Iterator<Object> itr = childThreads.iterator();
        while(itr.hasNext())
        {
            BasicDBObject curChildObj = (BasicDBObject) itr.next();
            if(Integer.parseInt(curChildObj.getString("bundleId")) > 8021)
            {
                curChildObj.append("isCompleted", false);
            }
            if(Integer.parseInt(curChildObj.getString("bundleId")) == 8021)
            {
                curChildObj.append("isCompleted", true);
            }
            
        }
        // Progress and the re-flagged child list are written together in one $set on the thread
        // whose id is engagementId.
        BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.monitoringProgress",auditProgressObj).append("configData.childThreads", childThreads));
        m_mongoMgr.update(cond, set, false, false,"thread");
    }
    /**
     * Copies the first subProcess and process values and the review start year and month into the
     * child step named "Supporting Doc Submission and Review". Errors are printed and swallowed
     * here, so execute still refreshes the monitoring month afterwards.
     */
    private void updateDataInSupportingDocstep(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr) {
        try
        {
            System.out.println("----updateDataInSupportingDocstep-----");
            BasicDBList subProcess = (BasicDBList)availData.get("subProcess");
            BasicDBList process = (BasicDBList)availData.get("process");
            
            String monitoringStartDate = availData.getString("monitoringReviewStartDate");
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
            Date strtDate = sdf.parse(monitoringStartDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(strtDate);
            // Calendar.MONTH counts from 0, so the +1 stores a 1-based month: a March start date
            // gives 3.
            int month = cal.get(Calendar.MONTH)+1;
            int year = cal.get(Calendar.YEAR);
             
            System.out.println("month-->>>"+month);
            // confData is wrapped under configData because getStepId expects a parent-shaped
            // object; when no step matches, the id is 0 and the update condition below becomes id
            // 0.
            int supportingDocStepId = getStepId(new BasicDBObject("configData", confData),"Supporting Doc Submission and Review");
            
            BasicDBObject cond = new BasicDBObject("id",supportingDocStepId);
            BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.subProcess",subProcess.get(0)).append("recentData.process",process.get(0)).append("recentData.yearValue",year).append("recentData.monthValue",month));
            m_mongoMgr.update(cond, update, false, true,"thread");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

/**
 * Returns the parsed id of the first child whose displayName equals StepName ignoring case. It
 * returns 0 when configData or childThreads is absent, when nothing matches, or when an exception
 * is caught. For example, a child without displayName throws a NullPointerException that is caught
 * before any id is set.
 */
private int getStepId(BasicDBObject parentInfo, String StepName)
{
    System.out.println("parentInfo--->>>"+parentInfo);
    System.out.println("stepName--->>>"+StepName);
    int id=0;
    try
    {
        BasicDBObject parentConfigData = (BasicDBObject) (parentInfo.keySet().contains("configData") ? parentInfo.get("configData") : new BasicDBObject());
        BasicDBList childThreads = (BasicDBList) (parentConfigData.keySet().contains("childThreads") ? parentConfigData.get("childThreads") : new BasicDBList());
        
        for(int j=0; j<childThreads.size(); j++) {
            BasicDBObject childObj = (BasicDBObject) childThreads.get(j);
            
            if(childObj.getString("displayName").equalsIgnoreCase(StepName)) 
            {
                id = Integer.parseInt(childObj.getString("id"));
                return id;
            }
        }
        
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    return id;
}
    
    /**
     * Collects each grid row's documentName in grid order and writes the list onto the first child
     * step. It then looks for the parent's document-request task and reactivates it when its
     * stored names differ. A missing grid or empty childThreads throws to the caller.
     */
    public void crossOverDocsRequested(ActionEvent event, BasicDBObject availData, BasicDBObject confData, BasicDBObject data, MongoDBManager m_mongoMgr)
    {
        System.out.println("----Inside crossOverDocsRequested on create audit-----");
        BasicDBList docsRequested = (BasicDBList) availData.get("docsRequestedGrid");
        BasicDBList docNames = new BasicDBList();
        for(int i=0;i < docsRequested.size();i++)
        {
            docNames.add(((BasicDBObject)docsRequested.get(i)).getString("documentName"));
        }
        BasicDBList childThreads = (BasicDBList)confData.get("childThreads");
        String docsReqThreadId = ((BasicDBObject)childThreads.get(0)).getString("id");
        BasicDBObject cond = new BasicDBObject("id",Integer.parseInt(docsReqThreadId));
        BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.requestedDocumentInfo",docNames));
        m_mongoMgr.update(cond, update, false, true,"thread");
        
        System.out.println("task parent id --- >>> "+availData);
        // The task is found by bundle 6190, the parent's bramezoUID and a first taskType entry of
        // "IM Document Requests".
        BasicDBObject task = m_mongoMgr.findOne(new BasicDBObject("bundleId", 6190).append("recentData.parentThreadId", availData.getInt("bramezoUID")).append("recentData.taskType.0", "IM Document Requests"), "thread");

        /**
        * Re activate the Task if the requested docs changed
        */
        if(task != null && task.keySet().contains("id") && !docNames.equals(((BasicDBObject)task.get("recentData")).get("requestedDocumentInfo")))
        {
            //after reactivating task just make requested document new ones.
                   m_mongoMgr.update(new BasicDBObject("id", task.getInt("id")), new BasicDBObject("$set",
                           new BasicDBObject("recentData.requestedDocumentInfo", docNames).
                           append("active", true).
                           append("recentData.taskStatus","Pending")), false, false, "thread");
                           
                           BasicDBList auditProgressObj = new BasicDBList();
                           // This progress goes into the parent's recentData.auditProgress, a
                           // field separate from the monitoringProgress written elsewhere in this
                           // class.
                           auditProgressObj.add("Yet To Submit Documents Through Task");
                           m_mongoMgr.update(new BasicDBObject("id", availData.getInt("bramezoUID")), new BasicDBObject("$set",new BasicDBObject("recentData.auditProgress",auditProgressObj)), false, false, "thread");
                   // The task passed on is the snapshot read before the update, so its recentData
                   // in the alert still shows the previous document list and status.
                   additionalDocRequestNotification(event, task,"IM Documents Request");
        }
    }
    
    /**
     * Builds an "IM ADDITIONAL DOC REQUEST" create event that carries the task thread, task type
     * and sender profile. A missing userProfileInfo session attribute makes toString throw; the
     * exception is printed and no alert is sent.
     */
    private void additionalDocRequestNotification(ActionEvent event,BasicDBObject taskThread, String taskType)
    {
        try
        {
            System.out.println("IM Additional Document Request Notification -------------");
            HttpSession session = event.getSession(false);
            // Parsing the profile into a JSONObject and back makes it fail fast on malformed JSON
            // and stores it in the payload as a string.
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("taskThread",taskThread).append("taskType",taskType).append("senderProfile",senderProfile.toString());
            data.put("appKey", "IM ADDITIONAL DOC REQUEST");
            data.put("event", "create");
            ActionEvent sendEventObj = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            // The alert engine receives the payload only through this "src" string on a fresh
            // ActionEvent, not through the incoming event.
            sendEventObj.setParameter("src",src.toString());
            alert_mgr.executeAlertEnginePolicy(sendEventObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the assignee list into recentData.auditor of every child listed in confData, matched
     * by parsed id through $in. Absent assignees or children fall back to empty lists, so an empty
     * child list sends $in with no ids.
     */
    private void updateAuditorInChilds(MongoDBManager m_mongoMgr, BasicDBObject recentData, BasicDBObject confData, int threadId)
    {
        try
        {
            BasicDBList auditorInfo = (BasicDBList) (recentData.get("issueCorrectionAssignedToUsers") != null ? recentData.get("issueCorrectionAssignedToUsers") : new BasicDBList());
            BasicDBList childInfo = (BasicDBList) (confData.get("childThreads") != null ? confData.get("childThreads") : new BasicDBList());
            BasicDBList childIds = new BasicDBList();
            if(childInfo.size()>0)
            {
                for (Object child : childInfo)
                {
                    BasicDBObject childObj = (BasicDBObject) child;
                    childIds.add(Integer.parseInt(childObj.getString("id")));
                }
            }
                BasicDBObject cond = new BasicDBObject("id",new BasicDBObject("$in",childIds));
                BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("recentData.auditor",auditorInfo));
                m_mongoMgr.update(cond, update, false, true,"thread");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends a "MONITORING ENGAGEMENT ASSIGNMENT" event with the record data, the raw thread info
     * and the sender profile. execute calls it at creation when there are assignees and again on
     * the No-to-Yes activation.
     */
    private void monitoringEngagementAssignmentNotification(ActionEvent eventObjRecvd, BasicDBObject availData, BasicDBObject threadInfo)
    {
        try
        {
            System.out.println("monitoringEngagementAssignmentNotification -------------");
            HttpSession session = eventObjRecvd.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo",threadInfo).append("senderProfile",senderProfile.toString());
            data.put("appKey", "MONITORING ENGAGEMENT ASSIGNMENT");
            data.put("event", "create/update");
            ActionEvent sendEventObj = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            sendEventObj.setParameter("src",src.toString());
            alert_mgr.executeAlertEnginePolicy(sendEventObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends a "MONITORING CREATE NOTIFICATION" event in the same shape as the assignment event;
     * execute calls it once per creation, before the parent update.
     */
    public void sendMonitoringCreatedNotification(ActionEvent eventObjRecvd, BasicDBObject availData, BasicDBObject threadInfo)
    {
        try
        {
            System.out.println("sendMonitoringCreatedNotification -------------");
            HttpSession session = eventObjRecvd.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("recentData",availData).append("threadInfo",threadInfo).append("senderProfile",senderProfile.toString());
            data.put("appKey", "MONITORING CREATE NOTIFICATION");
            data.put("event", "create");
            ActionEvent sendEventObj = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            sendEventObj.setParameter("src",src.toString());
            alert_mgr.executeAlertEnginePolicy(sendEventObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void sendEmailNotification(BasicDBObject recentData)
    {
        try
        {
            // Getting path of Mongo Config file
            String FS = File.separator;
            String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS+"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
            Properties props = new Properties();
            // Load all properties into the config instance
            props.load(new StringReader(configFile));
            String USER_AGENT = "Mozilla/5.0";
            String url = props.getProperty("MailserviceProtocol") + "" + "://" + "" + props.getProperty("MailserviceHost") +":"+props.getProperty("MailservicePort")+ "/" + "" + props.getProperty("MailService") + "/";
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            
            BasicDBObject src = new BasicDBObject();
            src.put("appKey","YOUR_MAIL_APP_KEY");
            src.put("event","mailService");
            // Missing recipient lists default to empty lists and missing from, subject and message
            // to empty strings; subject is sent as "sub" and message as "content".
            src.put("to",recentData.keySet().contains("to") ? recentData.get("to") : new BasicDBList());
            src.put("cc",recentData.keySet().contains("cc") ? recentData.get("cc") : new BasicDBList());
            src.put("bcc",recentData.keySet().contains("bcc") ? recentData.get("bcc") : new BasicDBList());
            src.put("from", recentData.keySet().contains("from") ? recentData.get("from") : "");
            src.put("sub",recentData.keySet().contains("subject") ? recentData.get("subject"):"");
            src.put("content",recentData.keySet().contains("message") ? recentData.get("message") :"" );
            // The payload JSON is URL-encoded as UTF-8 and sent as a single form field named
            // details.
            String urlParameters = "details="+URLEncoder.encode(src.toString(), "UTF-8");
            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            int responseCode = con.getResponseCode();
            
            // For an error status HttpURLConnection throws from getInputStream, so such responses
            // end in the catch block rather than being read.
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null)
            {
                response.append(inputLine);
            }
            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /*
     *non+active all next step to IM documents requests
     */
    private void inactiveNextSteps(MongoDBManager m_mongoMgr, BasicDBList childThreads)
    {
        System.out.println("-----------------Inside inactiveNextsteps---------");
        
        Iterator<Object> itr = childThreads.iterator();
        BasicDBList nxtStepIds = new BasicDBList();
        while(itr.hasNext())
        {
            BasicDBObject curChildObj = (BasicDBObject) itr.next();
            if(Integer.parseInt(curChildObj.getString("bundleId")) > 8022)
            {
                nxtStepIds.add(Integer.parseInt(curChildObj.getString("id")));
            }
            
        }
        // An empty id list still issues the update, with a $in condition that lists no ids.
        BasicDBObject cond = new BasicDBObject("id", new BasicDBObject("$in",nxtStepIds));
        System.out.println("proceeding for deactivating ids -->>" +nxtStepIds);
        BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("active",false));
        m_mongoMgr.update(cond, set, false, true,"thread");
    }
    
}

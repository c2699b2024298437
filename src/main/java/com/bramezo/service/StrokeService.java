/*
 * Takes patient records from an ActionEvent and matches each one by account number against stored
 * threads with bundleId 124 in the thread collection. For each record it either updates the newest
 * matching thread or creates a new one, then prints a JSON summary to the event's writer. The
 * create and recall handlers share the same steps: isReschedulingCase does the lookup,
 * checkAndReturnRecentData overlays incoming fields onto a base object, and updateAppointment or
 * createAppointment hands the payload on. That payload travels to MessagingManager or
 * ThreadManager through event parameters, so whatever parameters are set just before each save are
 * the ones that count. The remaining handlers soft-delete threads by setting isTrash and
 * modifiedOn, count records for four query parameters, and assign sequence ids to discharged
 * patients flagged on both diagnosis fields.
 */
package com.bramezo.service;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.db.MongoCollection;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.MessagingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every find, count, update and sequence call below goes through m_mongoMgr, which this class
 * inherits from ServiceManager rather than declaring.
 */
public class StrokeService extends ServiceManager {
	
	/**
	 * One logger shared by all instances; the static EPIC path can use it as well.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	/**
	 * Has no state of its own, so the static EPIC path can build a fresh instance on each call
	 * just to reach the instance helpers.
	 */
	public StrokeService() throws Exception {
    }
    
    /**
     * Handles a recall batch in which each entry carries recentData and configData. An entry whose
     * account already has a thread is marked inSystem and resolved; any other entry gets a new
     * thread with those flags false. Both counts and both account lists are reported.
     */
    public void createRecallStrokePatient(ActionEvent event) throws IOException {
        try {
            int newPatientCount = 0;
            int navReqPatResolveCount = 0;
            // Each element must be a BasicDBObject holding recentData, which has an accountnumber,
            // and configData; a missing piece throws and lands in the catch below.
            BasicDBList strokeData = event.getBasicDBList("recallStrokePatientList");
            DBObject paramData = new BasicDBObject();
            String navReqPatAcctStr="";
            String newPatAcctStr="";
           
            // The base recentData template is read from a JSON file under the application's
            // absolute path. The lines are joined with no separator, which JSON parsing tolerates
            // because line breaks are only whitespace there.
            String fp = AbsolutePath.getInstance().getPath()+"/bramezo/js/json/Stroke.json";
            BufferedReader br = new BufferedReader(new FileReader(fp));
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            String result = sb.toString();
            paramData = (DBObject) JSON.parse(result);
            
            br.close();
            // Entries are processed in order. If one fails, the loop stops, the entries before it
            // stay saved, and the error reply is printed instead of the summary.
            for (int cnt = 0; cnt < strokeData.size(); cnt++) {
                BasicDBObject recentPostgresData = (BasicDBObject) ((BasicDBObject) strokeData.get(cnt)).get("recentData");
                String accountNumber = recentPostgresData.getString("accountnumber");
                // The template is copied for each patient so that merging one patient's fields
                // into it does not carry over into the next patient's record.
                BasicDBObject recentData = (BasicDBObject) ((BasicDBObject) paramData).copy();
                BasicDBObject configData = (BasicDBObject) ((BasicDBObject) strokeData.get(cnt)).get("configData");
                // These four flags are reset on the incoming config before any merge, so a new
                // thread always starts with them false.
                configData.put("followupStatus",false);
                configData.put("day3FollowupStatus",false);
                configData.put("day30CompleteStatus",false);
                configData.put("day90CompleteStatus",false);
                
                // The lookup returns threads sorted newest first, so element 0 below is the most
                // recently modified thread for this account.
                BasicDBList existingAppointment = this.isReschedulingCase(accountNumber);
                // Incoming fields overwrite the template's fields that share a key; template keys
                // the entry lacks keep their default values.
                recentData = this.checkAndReturnRecentData(recentData, recentPostgresData);
                
                if(existingAppointment.size() > 0) {
                    
                    BasicDBObject existingAppointmentDetails = (BasicDBObject) existingAppointment.get(0);
                    BasicDBObject existConfigData = (BasicDBObject) existingAppointmentDetails.get("configData");
                    // Here the stored config is merged over the incoming one, so stored values
                    // win. For example, if followupStatus was just reset to false but is stored as
                    // true, it ends up true.
                    configData = this.checkAndReturnRecentData(configData, existConfigData);
                    // These two flags are set after the merge so they end up true whatever the
                    // stored config held.
                    configData.put("inSystem",true);
                    configData.put("resolved",true);
                    this.updateAppointment(event, recentData, configData, existingAppointmentDetails);
                    navReqPatResolveCount  = navReqPatResolveCount + 1;
                    // The string gains a leading comma per account; accounts A1 then B2 give
                    // ",A1,B2".
                    navReqPatAcctStr = navReqPatAcctStr + "," + accountNumber.toString();
                    System.out.println("Updated : "+accountNumber);
                    
                }else {
                    
                    // A brand-new record starts with all four of these flags false, in addition to
                    // the four status flags reset above.
                    configData.put("requestedByNavigator", false);
                    configData.put("inSystem", false);
                    configData.put("resolved",false);
                    configData.put("etl", false);
                    // 124 and 30004 become the bundleId and templateId parameters that
                    // createAppointment sets on the event.
                    this.createAppointment(event, recentData, configData,124,30004);
                    newPatientCount = newPatientCount + 1;
                    newPatAcctStr = newPatAcctStr + "," + accountNumber.toString();
                                    
                }
            }
            br.close();
            // The reply keeps new patients and resolved patients apart, each with a count and its
            // comma-prefixed account list.
            DBObject resObj = new BasicDBObject(); 
            resObj.put("newPatientCount", newPatientCount);
            resObj.put("newPatientAcctDetails", newPatAcctStr);
            resObj.put("navReqPatResolveCount", navReqPatResolveCount);
            resObj.put("navReqPatAcctStrDetails", navReqPatAcctStr);
            event.getWriter().print(resObj.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.toString());
            DBObject errObj = new BasicDBObject();
            errObj.put("status", false);
            event.getWriter().print(errObj.toString());
        }
    }
    
    /**
     * Handles a batch of stroke in-patients by updating the thread of each known account or
     * creating a thread for each new one. After the batch it flags the discharge queue for every
     * stored patient that was not in the batch.
     */
    public void createStrokePatient(ActionEvent event) throws IOException {
        try {
            int newPatientCount = 0;
            int updatePatientCount = 0;
            BasicDBList strokeData = event.getBasicDBList("strokeInfo");
            // Collects every account in the batch, whether new or existing, for the
            // discharge-queue sweep after the loop.
            ArrayList<String> strokeInPatient = new ArrayList<String>();
            DBObject paramData = new BasicDBObject();
           
            String fp = AbsolutePath.getInstance().getPath()+"/bramezo/js/json/Stroke.json";
            BufferedReader br = new BufferedReader(new FileReader(fp));
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            String result = sb.toString();
            br.close();
            paramData = (DBObject) JSON.parse(result);
            String newPatAcctStr="";
            String oldPatAcctStr="";
            for (int cnt = 0; cnt < strokeData.size(); cnt++) {
                BasicDBObject recentPostgresData = (BasicDBObject) ((BasicDBObject) strokeData.get(cnt)).get("recentData");
                String accountNumber = recentPostgresData.getString("accountnumber");
                // This starts as an alias of the shared template, but both branches reassign
                // recentData before it is used, so the template itself is never written to.
                BasicDBObject recentData = (BasicDBObject) paramData;
                BasicDBObject configData = (BasicDBObject) ((BasicDBObject) strokeData.get(cnt)).get("configData");
                // Six status flags are reset on the incoming config for both new and existing
                // patients, including dischargeStatus and dischargeQ.
                configData.put("dischargeStatus",false);
                configData.put("dischargeQ",false);
                configData.put("followupStatus",false);
                configData.put("day3FollowupStatus",false);
                configData.put("day30CompleteStatus",false);
                configData.put("day90CompleteStatus",false);
                strokeInPatient.add(accountNumber);
                BasicDBList existingAppointment = this.isReschedulingCase(accountNumber);
                if(existingAppointment.size() > 0) {
                    BasicDBObject existingAppointmentDetails = (BasicDBObject) existingAppointment.get(0);
                    // For an existing patient, the stored recentData is the base, so stored keys
                    // the incoming data lacks are kept.
                    recentData= (BasicDBObject)existingAppointmentDetails.get("recentData");
                    // Incoming values replace stored values that share a key.
                    recentData = this.checkAndReturnRecentData(recentData, recentPostgresData);
                    // The config sent here is the incoming one with its six flags reset; unlike
                    // the recall path, it is not merged with the stored config.
                    this.updateAppointment(event, recentData, configData, existingAppointmentDetails);
                    updatePatientCount = updatePatientCount + 1;
                    oldPatAcctStr = oldPatAcctStr + "," + accountNumber.toString();
                }else {
                    // A new patient gets a fresh copy of the template, overlaid with the incoming
                    // data.
                    recentData = (BasicDBObject) ((BasicDBObject) paramData).copy();
                    recentData = this.checkAndReturnRecentData(recentData, recentPostgresData);
                    this.createAppointment(event, recentData, configData,124,30004);
                    newPatientCount = newPatientCount + 1;
                    newPatAcctStr = newPatAcctStr + "," + accountNumber.toString();
                }
            }
            
            // This must run after the loop so the exclusion list holds every account in the batch;
            // running it earlier would flag patients that appear later in the same batch.
            this.updateDischargeQForStrokeAppointment(strokeInPatient);
            br.close();
            
            DBObject resObj = new BasicDBObject(); 
            resObj.put("updatedPatientCount", updatePatientCount);
            resObj.put("updatedPatientAcctDetails", oldPatAcctStr);
	         resObj.put("newPatientCount", newPatientCount); 
	         resObj.put("newPatientAcctDetails", newPatAcctStr); 
	 
            event.getWriter().print(resObj.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.toString());
        }
    }
    
    /**
     * Handles a single patient object rather than a list. Its recentData is saved as received,
     * with no template and no merge, and each count in the reply is 0 or 1.
     */
    public void customStrokePatient(ActionEvent event) throws IOException {
        try {
            int newPatientCount = 0;
            int updatePatientCount = 0;
            // strokeInfo must hold recentData with an accountnumber, plus configData.
            BasicDBObject strokeData = event.getBasicDBObject("strokeInfo");
            String newPatAcctStr="";
            String oldPatAcctStr="";
            BasicDBObject recentDataOfObj = (BasicDBObject) strokeData.get("recentData");
            String accountNumber = recentDataOfObj.getString("accountnumber");
            BasicDBObject configData = (BasicDBObject)  strokeData.get("configData");
            configData.put("dischargeStatus",false);
            configData.put("dischargeQ",false);
            configData.put("followupStatus",false);
            configData.put("day3FollowupStatus",false);
            configData.put("day30CompleteStatus",false);
            configData.put("day90CompleteStatus",false);
            BasicDBList existingAppointment = this.isReschedulingCase(accountNumber);
            if(existingAppointment.size() > 0) {
            	System.out.println("EXISTING PATIENT FOUND  :");
                BasicDBObject existingAppointmentDetails = (BasicDBObject) existingAppointment.get(0);
                // The template id is put on the event here because updateAppointment does not set
                // one itself, while createAppointment sets its own.
                event.setParameter("templateId",  "30004");
                // The existing thread receives the incoming recentData and config as they are,
                // after the six flags are reset.
                this.updateAppointment(event, recentDataOfObj, configData, existingAppointmentDetails);
                updatePatientCount = updatePatientCount + 1;
                oldPatAcctStr = oldPatAcctStr + "," + accountNumber.toString();
            }else {
                this.createAppointment(event, recentDataOfObj, configData,124,30004);
                newPatientCount = newPatientCount + 1;
                newPatAcctStr = newPatAcctStr + "," + accountNumber.toString();
            }
            DBObject resObj = new BasicDBObject();
            resObj.put("updatedPatientCount", updatePatientCount);
            resObj.put("updatedPatientAcctDetails", oldPatAcctStr);
            resObj.put("newPatientCount", newPatientCount);
            resObj.put("newPatientAcctDetails", newPatAcctStr);
            event.getWriter().print(resObj.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.toString());
        }
    }
    /**
     * Delegates to the static synchronized method, so calls for the EPIC feed are handled one at a
     * time.
     */
    public void createEPICStrokePatient(ActionEvent event) throws IOException {
        createEPICStrokePatientInSync(event);
    }
    
    /**
     * Being static and synchronized, this locks on the StrokeService class itself, which
     * serializes calls across all instances. It therefore builds its own instance to reach the
     * instance helpers. Unlike createStrokePatient, it reads no template file and does not run the
     * discharge-queue sweep.
     */
    private synchronized static void createEPICStrokePatientInSync(ActionEvent event){
        try {
        	// The new instance gives access to m_mongoMgr and the private helpers, which a static
        	// method cannot reach through this.
        	StrokeService srvPrvdr = new StrokeService();
        	
            System.out.println("Starts event --->" + event);
            int newPatientCount = 0;
            int updatePatientCount = 0;
            BasicDBList strokeData = event.getBasicDBList("strokeInfo");
            ArrayList<String> strokeInPatient = new ArrayList<String>();
            // With no template file, this empty object is the base, so a new patient's recentData
            // holds only the incoming fields.
            DBObject paramData = new BasicDBObject();
           
          
            String newPatAcctStr="";
            String oldPatAcctStr="";
            // The per-entry logic matches createStrokePatient: reset six flags, look up by
            // account, then update or create.
            for (int cnt = 0; cnt < strokeData.size(); cnt++) {
                BasicDBObject recentPostgresData = (BasicDBObject) ((BasicDBObject) strokeData.get(cnt)).get("recentData");
                String accountNumber = recentPostgresData.getString("accountnumber");
                BasicDBObject recentData = (BasicDBObject) paramData;
                BasicDBObject configData = (BasicDBObject) ((BasicDBObject) strokeData.get(cnt)).get("configData");
                configData.put("dischargeStatus",false);
                configData.put("dischargeQ",false);
                configData.put("followupStatus",false);
                configData.put("day3FollowupStatus",false);
                configData.put("day30CompleteStatus",false);
                configData.put("day90CompleteStatus",false);
                strokeInPatient.add(accountNumber);
                BasicDBList existingAppointment = srvPrvdr.isReschedulingCase(accountNumber);
                if(existingAppointment.size() > 0) {
                	System.out.println("Previous Appointment Exists ACCT# : "+accountNumber);
                    BasicDBObject existingAppointmentDetails = (BasicDBObject) existingAppointment.get(0);
                    recentData= (BasicDBObject)existingAppointmentDetails.get("recentData");
                    recentData = srvPrvdr.checkAndReturnRecentData(recentData, recentPostgresData);
                    srvPrvdr.updateAppointment(event, recentData, configData, existingAppointmentDetails);
                    updatePatientCount = updatePatientCount + 1;
                    oldPatAcctStr = oldPatAcctStr + "," + accountNumber.toString();
                }else {
                	System.out.println("New Appointment Exists ACCT# : "+accountNumber);
                    // Copying the empty base and overlaying the incoming data yields exactly the
                    // incoming recentData fields.
                    recentData = (BasicDBObject) ((BasicDBObject) paramData).copy();
                    recentData = srvPrvdr.checkAndReturnRecentData(recentData, recentPostgresData);
                    srvPrvdr.createAppointment(event, recentData, configData, 124, 30004);
                    newPatientCount = newPatientCount + 1;
                    newPatAcctStr = newPatAcctStr + "," + accountNumber.toString();
                }
            }
            
            DBObject resObj = new BasicDBObject(); 
            resObj.put("updatedPatientCount", updatePatientCount);
            resObj.put("updatedPatientAcctDetails", oldPatAcctStr);
	         resObj.put("newPatientCount", newPatientCount); 
	         resObj.put("newPatientAcctDetails", newPatAcctStr); 
	 
            event.getWriter().print(resObj.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.toString());
        }
        System.out.println("Ends event --->" + event);
    }
    
    /**
     * Saves each discharged patient back to its thread through MessagingManager. A patient flagged
     * Yes on both diagnosis fields is ensured a quintile sequence id and counted as eligible for
     * follow-up.
     */
    public void updateStrokeDischargedPatientInfo(ActionEvent event) throws IOException {
        try {
            int followupEligible = 0;
            ThreadManager m_tmgr = new ThreadManager();
            // The parameter is a JSON array string; each element needs an integer id, a configData
            // object and a recentData object that holds accountnumber.
            BasicDBList dischargePatientArr = (BasicDBList)JSON.parse(event.getParameter("dischargePatientArr"));
            String allUpdatedAcctStr = "";
            for (int i = 0; i < dischargePatientArr.size(); ++i) {
                DBObject data = new BasicDBObject();
                DBObject singlePatient = (BasicDBObject)dischargePatientArr.get(i);
                DBObject configData = (BasicDBObject)singlePatient.get("configData");
                DBObject recentData = (BasicDBObject)singlePatient.get("recentData");
                // The id is cast to Integer, so it must be stored as an int; any other numeric
                // type throws ClassCastException into the catch.
                String threadId=new Integer((Integer)singlePatient.get("id")).toString();
                allUpdatedAcctStr = allUpdatedAcctStr + "," + (String)recentData.get("accountnumber");
                String strokeDiagICD = (String)recentData.get("strokeDiagnosedByICD");
                String strokeDiagOrderSet = (String)recentData.get("strokeDiagnosed");
                // Both flags must equal "Yes", ignoring case, so "yes" and "YES" count and "No"
                // does not. A missing flag is null here and throws, which ends the loop.
                if (strokeDiagICD.toString().equalsIgnoreCase("Yes") && strokeDiagOrderSet.toString().equalsIgnoreCase("Yes")) {
                    // A sequence value is drawn only when the key is absent or empty, so a patient
                    // who already has an id keeps it on later runs.
                    if (!recentData.containsKey("quintileSeqID")) {
                        String quintileSeqID = String.valueOf(this.m_mongoMgr.getSequenceNextVal("quintiles_seq_id"));
                        recentData.put("quintileSeqID", quintileSeqID.toString());
                    }
                    else {
                        String qID = recentData.get("quintileSeqID").toString();
                        if (qID.length() == 0) {
                            String quintileSeqID = String.valueOf(this.m_mongoMgr.getSequenceNextVal("quintiles_seq_id"));
                            recentData.put("quintileSeqID", quintileSeqID.toString());
                        }
                    }
                    // Only patients with both flags set to Yes are counted, while totalUpdated
                    // counts every entry.
                    ++followupEligible;
                }
               
                data.put("configData", configData);
                data.put("recentData", recentData);
                // The documents and dashboards lists are sent empty on every save, the same as in
                // updateAppointment.
                data.put("documents", new BasicDBList());
                data.put("dashboards", new BasicDBList());
                // The event carries this patient's thread id and data into
                // modifiedSaveThreadReplayData and is overwritten for the next patient, so saving
                // must happen inside the loop.
                event.setParameter("threadId", threadId);
                event.setParameter("bundleId", event.getParameter("bundleId"));
                event.setParameter("templateId", event.getParameter("templateId"));
                event.setParameter("data", data.toString());
                MessagingManager mm = new MessagingManager();
                synchronized (mm) {
                    mm.modifiedSaveThreadReplayData(event);
                }
            }
            DBObject resObj = new BasicDBObject();
            // This is the size of the whole array, including patients that were not eligible for
            // follow-up.
            resObj.put("totalUpdated", dischargePatientArr.size());
            resObj.put("totalUpdatedPatientAcctDetails", allUpdatedAcctStr);
	         resObj.put("followupEligible", followupEligible);
            event.getWriter().print(resObj.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            StrokeService.LOGGER.error(e.toString());
        }
    }
    
    
    
    /**
     * Sets dischargeQ to true on every bundle 124 thread that is not yet discharged or queued and
     * whose account is not in the given list. For example, with a batch of A and B, a stored
     * thread for C with both flags false is queued, while A's thread is left alone.
     */
    private void updateDischargeQForStrokeAppointment(ArrayList<String> strokeInPatient) throws ParseException {
    	DBObject match = new BasicDBObject();
        DBObject accountMatch = new BasicDBObject();
    	// $nin excludes the listed accounts; an empty list excludes nothing, so every matching
    	// thread gets flagged.
    	accountMatch.put("$nin", strokeInPatient);
    	match.put("bundleId", 124);
        match.put("configData.dischargeStatus", false);
        match.put("configData.dischargeQ", false);
        match.put("recentData.accountnumber", accountMatch);
        DBObject update = new BasicDBObject();
        update.put("$set", new BasicDBObject().append("configData.dischargeQ", true));
    	// The argument positions are the same ones removeThreadByQuery fills with false and its
    	// multi flag, so this update can touch many threads at once.
    	this.m_mongoMgr.update(match, update, false, true, MongoCollection.THREAD.getCollectionName());
    }
    
    /**
     * Finds the threads for an account under bundle 124 in the thread collection, returning only
     * recentData, configData, bundleId and id. An empty list means the account has no thread yet.
     */
    public BasicDBList isReschedulingCase(String accountNumber) throws JSONException, IOException {
        BasicDBList result = new BasicDBList();
        DBObject query = new BasicDBObject();
        DBObject projection = new BasicDBObject();
        DBObject orderBy = new BasicDBObject();
        query.put("recentData.accountnumber", accountNumber);
        query.put("bundleId", 124);
        projection.put("recentData", 1);
        projection.put("configData", 1);
        projection.put("bundleId", 1);
        projection.put("id", 1);
        // Sorting on modifiedOn in descending order puts the most recently modified thread first,
        // which is the one callers take as element 0.
        orderBy.put("modifiedOn", Integer.valueOf(-1));
        String CollectionName = "thread";
        int start = 0;
        int limit = 0;
        result = this.m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());
        return result;
    }
    
    /**
     * Copies every key of the second object into the first, replacing keys they share, and returns
     * the first object itself, now changed, rather than a new one.
     */
    private BasicDBObject checkAndReturnRecentData(DBObject recentData, DBObject recentPostgresData) {
        recentData.putAll(recentPostgresData);
        return (BasicDBObject)recentData;
    }
    
    /**
     * Builds the replacement payload for an existing thread and saves it through MessagingManager.
     * The target thread id comes from the stored record, and the bundleId and templateId already
     * on the event are used as they are.
     */
    private void updateAppointment(ActionEvent event, BasicDBObject recentData, BasicDBObject configData, BasicDBObject existingAppointmentDetails) throws Exception {
        DBObject data = new BasicDBObject();
        data.put("documents", new BasicDBList());
        data.put("dashboards", new BasicDBList());
        data.put("configData", configData);
        String newBundleId=event.getParameter("bundleId");
        System.out.println("newBundleId : "+newBundleId);
        String oldBundleId= existingAppointmentDetails.get("bundleId").toString();
       
        data.put("recentData", recentData);
        // The stored id decides which thread is replaced; the account number is not used past this
        // point.
        String threadId = existingAppointmentDetails.get("id").toString();
        event.setParameter("threadId", threadId);
        event.setParameter("bundleId", event.getParameter("bundleId"));
        // The whole payload travels as a JSON string parameter, which modifiedSaveThreadReplayData
        // reads from the event.
        event.setParameter("data", data.toString());
        event.setParameter("singleTon", (String)existingAppointmentDetails.get("singleTon"));
        MessagingManager mm = new MessagingManager();
        synchronized (mm) {
            mm.modifiedSaveThreadReplayData(event);
        }
    }
    
    /**
     * Creates a new thread by writing the bundle and template ids and a JSON template onto the
     * event, then calling ThreadManager.saveThread, which reads them back from the event.
     */
    private void createAppointment(ActionEvent event, BasicDBObject recentData, BasicDBObject configData,int bundleId, int templateId) throws Exception {
        // The ids are passed as strings; 124 becomes "124".
        event.setParameter("bundleId", bundleId+"");
        event.setParameter("templateId", templateId+"");
        ThreadManager tm = new ThreadManager();
        BasicDBObject dataObj = new BasicDBObject();
        // The merged recentData is stored under infoData in this template, not under recentData.
        dataObj.put("infoData", recentData);
        dataObj.put("configData", configData);
        dataObj.put("title", "NurseNavigator");
        dataObj.put("about", "");
        dataObj.put("name", "NurseNavigator");
        dataObj.put("recipients", "");
        dataObj.put("singleTon", true);
        dataObj.put("isPublicThread", true);
        // The template's id is the template id as a string, for example "30004".
        dataObj.put("id", (templateId+""));
       
        event.setParameter("template", dataObj.toString());
        synchronized (tm) {
            tm.saveThread(event);
        }
    }
    
    /**
     * Trashes a follow-up thread by id and marks the matching follow-up as Removed on the
     * patient's bundle 124 threads. For a 30 or 90 day follow-up, it also trashes the matching
     * alerts under bundle 122. The reply always has success true, and msg tells which step stopped
     * or that all went through.
     */
    public void removeFolowup(ActionEvent event) throws Exception {
        DBObject responseObject = new BasicDBObject();
        BasicDBObject followupRecentData = new BasicDBObject();
        BasicDBObject followupConfigData = new BasicDBObject();
        BasicDBObject match = new BasicDBObject();
        BasicDBObject projection = new BasicDBObject();
        BasicDBObject orderBy = new BasicDBObject();
        int start = 0;
        int limit = 0;
        String collection = "thread";
        boolean upsert = false;
        // threadId must be an integer parameter; it selects the follow-up thread itself.
        int threadId = event.getInt("threadId");
        match.put("id", threadId);
        BasicDBList existingFollowup = this.m_mongoMgr.find(match, projection, orderBy, start, limit, collection, new BasicDBList());
        String msg = "ok";
        if (existingFollowup.size() > 0) {
            BasicDBObject existingFollowupToUpdate = (BasicDBObject)existingFollowup.get(0);
            followupRecentData = (BasicDBObject)existingFollowupToUpdate.get("recentData");
            followupConfigData = (BasicDBObject)existingFollowupToUpdate.get("configData");
            // The account is read from the follow-up's configData, then used to find the patient
            // by recentData.accountnumber.
            String accountnumber = followupConfigData.get("accountnumber").toString();
            match = new BasicDBObject();
            match.put("recentData.accountnumber", accountnumber);
            match.put("bundleId", 124);
            projection = new BasicDBObject();
            orderBy = new BasicDBObject();
            // The follow-up is trashed only if at least one bundle 124 patient thread exists for
            // that account.
            BasicDBList existingPatientDataArr = this.m_mongoMgr.find(match, projection, orderBy, start, limit, collection, new BasicDBList());
            if (existingPatientDataArr.size() > 0) {
                BasicDBObject existingPatientData = (BasicDBObject)existingPatientDataArr.get(0);
                match = new BasicDBObject();
                projection = new BasicDBObject();
                orderBy = new BasicDBObject();
                upsert = false;
                // This is a soft delete: isTrash is set and modifiedOn is refreshed, but the
                // document stays in place.
                DBObject updateFollowupData = new BasicDBObject().append("$set", new BasicDBObject().append("isTrash", true).append("modifiedOn", new Date()));
                match.put("id", threadId);
                if (this.m_mongoMgr.update(match, updateFollowupData, upsert, collection)) {
                    match = new BasicDBObject();
                    match.put("bundleId", 124);
                    match.put("recentData.accountnumber", accountnumber);
                    // The message prefix picks the field. "30 days Stroke..." does not start with
                    // "3 days Stroke" because of the space after 3, so it maps to
                    // _30followUpCompleted and day30, while a 3 day follow-up sets
                    // followUpCompleted and has no alert step.
                    String followupType = followupRecentData.get("message").toString();
                    String patientFollowupTypeRemoved = "";
                    String backDaysFollowUp = "";
                    if (followupType.startsWith("3 days Stroke")) {
                        patientFollowupTypeRemoved = "followUpCompleted";
                    }
                    if (followupType.startsWith("30 days Stroke")) {
                        patientFollowupTypeRemoved = "_30followUpCompleted";
                        backDaysFollowUp = "day30";
                    }
                    if (followupType.startsWith("90 days Stroke")) {
                        patientFollowupTypeRemoved = "_90followUpCompleted";
                        backDaysFollowUp = "day90";
                    }
                    // A message matching none of the prefixes leaves the patient and alerts
                    // untouched, yet msg stays "ok".
                    if (patientFollowupTypeRemoved != "") {
                        BasicDBObject updatePatientData = new BasicDBObject();
                        BasicDBObject updatePatientInfo = new BasicDBObject();
                        // Dot notation sets a single field inside recentData, leaving its other
                        // fields as they are.
                        updatePatientInfo.put("recentData." + patientFollowupTypeRemoved, "Removed");
                        updatePatientData.put("$set", updatePatientInfo);
                        if (this.m_mongoMgr.update(match, updatePatientData, upsert, collection)) {
                            if (backDaysFollowUp != "") {
                                match = new BasicDBObject();
                                // Alerts are separate bundle 122 threads tied back to the patient
                                // through configData bundleId, accountnumber and backDaysFollowUp.
                                match.put("bundleId", 122);
                                match.put("configData.bundleId", 124);
                                match.put("configData.accountnumber", accountnumber);
                                match.put("recentData.notificationType", "Alert");
                                match.put("configData.backDaysFollowUp", backDaysFollowUp);
                                BasicDBList existingFollowupAlert = this.m_mongoMgr.find(match, projection, orderBy, start, limit, collection, new BasicDBList());
                                if (existingFollowupAlert.size() > 0) {
                                    DBObject updateAlertData = new BasicDBObject().append("$set", new BasicDBObject().append("isTrash", true).append("modifiedOn", new Date()));
                                    if (this.m_mongoMgr.update(match, updateAlertData, upsert, collection)) {
                                        System.out.println("Updated Alert :" + backDaysFollowUp);
                                    }
                                }
                                else {
                                    System.out.println("Updated Alert Failed :" + backDaysFollowUp);
                                }
                            }
                        }
                        else {
                            System.out.println("Update failed");
                        }
                    }
                }
                else {
                    msg = "Follow up updation failed!";
                }
            }
            else {
                msg = "No paatient found for this follow up!";
                System.out.println("No patient found!");
            }
        }
        else {
            msg = "No follow up found!";
            System.out.println("No Followup found!");
        }
        System.out.println("status : " + msg);
        // success is true on every path here; callers must check msg to see what happened.
        responseObject.put("success", true);
        responseObject.put("msg", msg);
        event.getWriter().print(responseObject.toString());
    }
    
    /**
     * Counts documents in the requested collection for four JSON query parameters and replies with
     * them as red, purple, green and yellow patient counts.
     */
    public void getPatientCount(ActionEvent event) throws Exception {
        DBObject respondDataObj = new BasicDBObject();
        DBObject inPatientQuery = new BasicDBObject();
        DBObject purpleQuery = new BasicDBObject();
        DBObject greenQuery = new BasicDBObject();
        DBObject yellowQuery = new BasicDBObject();
        Long count = 0L;
        String collection = event.getParameter("collection");
        try {
            // inPatientQuery supplies the red count; each query is parsed and counted in turn.
            inPatientQuery = (DBObject)JSON.parse(event.getParameter("inPatientQuery"));
            count = this.m_mongoMgr.count(inPatientQuery, collection, event.getSession(false));
            respondDataObj.put("redPatient", count);
            purpleQuery = (DBObject)JSON.parse(event.getParameter("purpleQuery"));
            count = this.m_mongoMgr.count(purpleQuery, collection, event.getSession(false));
            respondDataObj.put("purplePatient", count);
            greenQuery = (DBObject)JSON.parse(event.getParameter("greenQuery"));
            count = this.m_mongoMgr.count(greenQuery, collection, event.getSession(false));
            respondDataObj.put("greenPatient", count);
            yellowQuery = (DBObject)JSON.parse(event.getParameter("yellowQuery"));
            count = this.m_mongoMgr.count(yellowQuery, collection, event.getSession(false));
            respondDataObj.put("yellowPatient", count);
            event.getWriter().print(respondDataObj.toString());
        }
        catch (Exception ex) {
            respondDataObj.put("status", false);
            event.getWriter().print(respondDataObj.toString());
            ex.printStackTrace();
        }
    }
    
    /**
     * After a remove permission check, soft-deletes the threads that match a query passed in as
     * JSON. The reply carries status as the string "true" or "false", plus a message.
     */
    public void removeThreadByQuery(ActionEvent event) throws Exception {
        String returnStatus = "false";
        String msg = "";
        BasicDBObject statusObj = new BasicDBObject();
        boolean status = false;
        try {
            // The permission result is a JSON object whose permissionFlag must be a Boolean;
            // anything else throws into the catch.
            JSONObject removeMessageObj = ThreadManager.checkThreadPermission(event, "remove");
            boolean permissionFlag = (Boolean)removeMessageObj.get("permissionFlag");
            if (permissionFlag) {
                // paramList must hold a query object, a collection name and a multi flag.
                BasicDBObject queryParaams = (BasicDBObject)JSON.parse(event.getParameter("paramList"));
                BasicDBObject queryObj = (BasicDBObject)queryParaams.get("query");
                // The event's bundleId overwrites any bundleId in the supplied query, so only
                // threads in that bundle can match.
                queryObj.put("bundleId", event.getInt("bundleId"));
                String collectionName = queryParaams.get("collection").toString();
                Boolean multi = (Boolean)queryParaams.get("multi");
                DBObject update = new BasicDBObject().append("$set", new BasicDBObject().append("isTrash", true).append("modifiedOn", new Date()));
                // The update runs only when multi is exactly Boolean.TRUE; false or an absent flag
                // leaves status false and msg "Not updated".
                if (Boolean.TRUE.equals(multi)) {
                    status = this.m_mongoMgr.update(queryObj, update, false, multi, collectionName);
                }
                msg = status ? "Updated successfully" : "Not updated";
            }
            else {
                returnStatus = "false";
                msg = "permissionDenied";
            }
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
            status = false;
            StrokeService.LOGGER.error(ex.toString());
            returnStatus = "false";
            msg = ex.toString();
        }
        // returnStatus becomes "true" only when the update reported success; every other path,
        // including permission denial, leaves "false".
        if (status) {
            returnStatus = "true";
        }
        statusObj.append("status", returnStatus);
        statusObj.append("msg", msg);
        event.getWriter().print(statusObj.toString());
    }
    
    /**
     * Moves the patient message to the trash, then soft-deletes every bundle 124 follow-up and
     * reminder thread whose configData points back at that thread id. The outcome goes only to the
     * console; nothing is written to the event.
     */
    public void removePatientDetails(ActionEvent event) throws Exception {
        MessagingManager msgM = new MessagingManager();
        // MessagingManager reads what it needs from the same event, so the trash step runs before
        // the threadId lookup below.
        msgM.moveMessageToTrash(event);
        BasicDBObject match = new BasicDBObject();
        DBObject updateFollowupAndReminderData = new BasicDBObject();
        String collection = "thread";
        boolean upsert = false;
        boolean status = false;
        int threadId = event.getInt("threadId");
        // Follow-ups and reminders are found by the patient thread id stored in their configData,
        // not by their own id.
        match.put("configData.bundleId", 124);
        match.put("configData.threadId", threadId);
        updateFollowupAndReminderData = new BasicDBObject().append("$set", new BasicDBObject().append("isTrash", true).append("modifiedOn", new Date()));
        // The extra true argument sits in the multi position used elsewhere, so all linked threads
        // are trashed in one update.
        status = this.m_mongoMgr.update(match, updateFollowupAndReminderData, upsert, true, collection);
        if (status) {
            System.out.print("Patient Follow Up and Reminder removed susscessfully");
        }
        else {
            System.out.print("Patient Follow Up and Reminder removed failed!");
        }
    }
    
}

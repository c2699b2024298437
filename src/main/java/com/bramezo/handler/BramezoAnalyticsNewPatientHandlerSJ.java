/*
 * Handles thread-creation events for bundles other than 216 by filling codeStatus, diagnosis and
 * unitAdmittedTo into the incoming recentData from the newest bundle 216 thread record with the
 * same medicalAccount. It then posts the enriched record to a host, port and application read from
 * the decrypted MongoConfig.properties. updateWithoutOrdersetInfo works by changing the availData
 * object it is given, so execute must call it before building the payload. Failures in the lookup
 * or the HTTP call are caught, printed and logged inside execute and never reach the caller. A
 * failure to read or parse the config file happens before that try block, so it does propagate.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.service.SepsisService;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class BramezoAnalyticsNewPatientHandlerSJ implements IHandler {
    
    /**
     * One logger, looked up by name, is shared by every instance of the handler.
     */
    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
    
    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode)
            throws Exception {
        // This is the same object stored under data's recentData, so the fields filled in later
        // also appear in data.
        BasicDBObject availData = (BasicDBObject) data.get("recentData");
        BasicDBObject configData = (BasicDBObject) data.get("configData");
        String FS = File.separator;
        // The properties are decrypted into a string and loaded from memory, from the path <app
        // root>/WEB-INF/classes/MongoConfig.properties.
        String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath
                .getInstance().getPath()
                + FS
                + "WEB-INF"
                + FS
                + "classes"
                + FS
                + "MongoConfig.properties");

        Properties props = new Properties();
        props.load(new StringReader(configFile));
        try {
            // Bundle 216 records and every other mode skip both the fill and the post; nothing
            // happens for them.
            if (mode == IHandler.ON_THREAD_CREATED
                    && event.getInt("bundleId") != 216) {
                // Fill missing patient fields from earlier bundle 216 records
                updateWithoutOrdersetInfo(event, availData,configData,data);
                
                // updateWithoutOrdersetInfo mutates availData first, so the posted JSON already
                // carries the filled fields. The payload is
                // [{"value":{"values":[{"recentData":...}]},"appKey":"BRAMEZO_SJ","event":"insert","bundleId":n}].
                JSONObject patientData = new JSONObject();
                JSONArray valuesArr = new JSONArray();
                JSONObject values = new JSONObject();
                values.put("recentData", availData);
                valuesArr.put(values);
                patientData.put("value", new JSONObject().put("values",
                        valuesArr));
                patientData.put("appKey", "BRAMEZO_SJ");
                patientData.put("event", "insert");
                patientData.put("bundleId", event.getInt("bundleId"));
                JSONArray src = new JSONArray();
                src.put(patientData);
                
                String USER_AGENT = "Mozilla/5.0";
                String url = "http://"+props.getProperty("Host")+":"+props.getProperty("Port")+"/"+props.getProperty("Application")+"/";
                
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                // add request header
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", USER_AGENT);
                con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                
                // The JSON is URL-encoded as UTF-8 after "details=", so writeBytes sends only
                // ASCII characters.
                String urlParameters = "details=" + URLEncoder.encode(src.toString(), "UTF-8");
                
                // Send post request
                con.setDoOutput(true);
                // The finally block disconnects the connection even when writing the body or
                // reading the reply throws.
                try {
                    try (DataOutputStream wr = new DataOutputStream(
                            con.getOutputStream())) {
                        wr.writeBytes(urlParameters);
                        wr.flush();
                    }
                    
                    // Asking for the status forces the request to complete. For an error status,
                    // getInputStream below throws an IOException, which the outer catch prints and
                    // logs.
                    int responseCode = con.getResponseCode();
                    
                    // The reply body is read to its end line by line, with line breaks dropped.
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(
                            con.getInputStream()))) {
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                    }
                } finally {
                    con.disconnect();
                }
            }
        } catch (Exception ex) {
            // Exceptions are reported to both stderr and the logger and then swallowed, so the
            // calling thread event goes on as if the post had succeeded.
            ex.printStackTrace();
            LOGGER.error(ex.toString());
        }
        
    }

    // Copies codeStatus, diagnosis and unitAdmittedTo from the latest bundle 216 record of the same medical account
    public void updateWithoutOrdersetInfo(ActionEvent event, BasicDBObject availData,BasicDBObject configData, BasicDBObject data) throws Exception {

        MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
        SepsisService sepsisService = new SepsisService();
        
        int counter = 0;
        BasicDBObject cond1 = new BasicDBObject();
        BasicDBObject cond2 = new BasicDBObject();
        BasicDBObject cond3 = new BasicDBObject();

        // condobject is {$nin: ["", null]}, which rejects records whose field is an empty string
        // or null. In MongoDB it also rejects records where the field is absent.
        BasicDBObject condobject = new BasicDBObject(); 
        BasicDBObject condobject2 = new BasicDBObject();
        BasicDBList condarr = new BasicDBList();
        condarr.add("");
        condarr.add(null);
        condobject.append("$nin", condarr);
        condobject2.append("$exists", 1);
        
        // Sorting on id in descending order puts the record with the highest id first, and only
        // the first element of each result is used.
        DBObject sort = new BasicDBObject().append("id", -1);
        
        // Each of the three lookups uses the same base filter: bundleId 216 plus this record's
        // medicalAccount.
        cond1.append("bundleId", 216)
        .append("recentData.medicalAccount", availData.getString("medicalAccount"))
        .append("recentData.codeStatus", condobject2)
        .append("recentData.codeStatus", condobject);
        
        // The query runs even when availData already has a codeStatus; the containsField check
        // below only guards the write.
        BasicDBList codeStatusPatientInfoArr = m_mongoMgr.find(cond1,new BasicDBObject(),sort, 0, 1, "thread",new BasicDBList());
        
        if (codeStatusPatientInfoArr != null && codeStatusPatientInfoArr.size() > 0) {
            BasicDBObject codeStatusPatientInfo = (BasicDBObject) codeStatusPatientInfoArr.get(0);
            BasicDBObject codeStatusPatientInfoRecentData = (BasicDBObject) codeStatusPatientInfo.get("recentData");
            // The value is filled only when the key is absent. A codeStatus that is present but
            // empty or null is kept unchanged, unlike the unitAdmittedTo rule below.
            if (!availData.containsField("codeStatus")) {
                String codeStatusVal = codeStatusPatientInfoRecentData.getString("codeStatus");
                System.out.println("codeStatusVal-->\t"+codeStatusVal);
                availData.append("codeStatus", codeStatusVal);
                counter++;
            }
        }
        
        cond2.append("bundleId", 216)
        .append("recentData.medicalAccount", availData.getString("medicalAccount"))
        .append("recentData.diagnosis", condobject2)
        .append("recentData.diagnosis", condobject);
        
        BasicDBList diagnosisPatientInfoArr = m_mongoMgr.find(cond2,new BasicDBObject(),sort, 0, 1, "thread",new BasicDBList());        
        if (diagnosisPatientInfoArr != null && diagnosisPatientInfoArr.size() > 0) {
            BasicDBObject diagnosisPatientInfo = (BasicDBObject) diagnosisPatientInfoArr.get(0);
            BasicDBObject diagnosisPatientInfoRecentData = (BasicDBObject) diagnosisPatientInfo.get("recentData");
            // Diagnosis follows the same rule: copy from the latest matching record only when
            // availData has no diagnosis key at all.
            if (!availData.containsField("diagnosis")) {
                String diagnosisVal = diagnosisPatientInfoRecentData.getString("diagnosis");
                System.out.println("diagnosisVal-->\t"+diagnosisVal);
                availData.append("diagnosis", diagnosisVal);
                counter++;
            }
        }
        
        // cond3 is built once and used by whichever of the two unitAdmittedTo branches runs.
        cond3.append("bundleId", 216)
        .append("recentData.medicalAccount", availData.getString("medicalAccount"))
        .append("recentData.unitAdmittedTo", condobject2)
        .append("recentData.unitAdmittedTo", condobject);

        // unitAdmittedTo is filled in two cases: when the key is present but holds null or "", and
        // (in the else branch) when the key is absent.
        if (availData.containsField("unitAdmittedTo")) {
            if (availData.getString("unitAdmittedTo") == null || availData.getString("unitAdmittedTo").equals("")) {
                
                BasicDBList unitAdmittedToPatientInfoArr = m_mongoMgr.find(cond3,new BasicDBObject(),sort, 0, 1, "thread",new BasicDBList());
                if (unitAdmittedToPatientInfoArr != null && unitAdmittedToPatientInfoArr.size() > 0) {
                    BasicDBObject unitAdmittedToPatientInfo = (BasicDBObject) unitAdmittedToPatientInfoArr.get(0);
                    BasicDBObject unitAdmittedToPatientInfoRecentData = (BasicDBObject) unitAdmittedToPatientInfo.get("recentData");
                    if (!availData.containsField("unitAdmittedTo") || availData.getString("unitAdmittedTo") == null || availData.getString("unitAdmittedTo").equals("")) {
                        // The value is copied with get rather than getString, so its stored type
                        // is kept. On a key that already exists, append replaces the empty value.
                        availData.append("unitAdmittedTo", unitAdmittedToPatientInfoRecentData.get("unitAdmittedTo") );
                        counter++;
                    }
                }
            }
        } else {
            
            // The key is absent here, so the lookup always runs and the first matching record
            // supplies the value.
            BasicDBList unitAdmittedToPatientInfoArr = m_mongoMgr.find(cond3,new BasicDBObject(),sort, 0, 1, "thread",new BasicDBList());
            if (unitAdmittedToPatientInfoArr != null && unitAdmittedToPatientInfoArr.size() > 0) {
                BasicDBObject unitAdmittedToPatientInfo = (BasicDBObject) unitAdmittedToPatientInfoArr.get(0);
                BasicDBObject unitAdmittedToPatientInfoRecentData = (BasicDBObject) unitAdmittedToPatientInfo.get("recentData");
                if (!availData.containsField("unitAdmittedTo") || availData.getString("unitAdmittedTo") != null ) {
                    availData.append("unitAdmittedTo", unitAdmittedToPatientInfoRecentData.get("unitAdmittedTo") );
                    counter++;
                }
            }
        }
        
        // The log line shows availData after all fills, so it shows exactly what execute is about
        // to post.
        LOGGER.info("final availData"+availData);
    }
    
}

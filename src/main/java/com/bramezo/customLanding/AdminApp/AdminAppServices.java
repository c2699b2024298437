/*
 * Reserves an unused appConfigMapping record for a spin-off application, runs an external
 * database-creation script, and then rewrites that application's pulled configuration files before
 * running a YAML script and, when requested, a promotion script. checkAppData drives the whole
 * flow. It copies request parameters into instance fields, which the file modifiers read to build
 * names and which each runBuildScript overload exports as environment variables, so those fields
 * must be set before any modifier or script runs. Connection settings come from
 * StartUpInitializer's property sets when the object is created. Outcomes are recorded by $set
 * updates on the thread and appConfigMapping collections.
 */
package com.bramezo.customLanding.AdminApp;

import applicationLogger.LoggerManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCursor;
import com.bramezo.init.StartUpInitializer;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminAppServices extends ServiceManager {

    /**
     * Spin-off application name. It is the folder name under pulledResourcePath and, lower-cased,
     * part of every generated database name and host name (for example "Demo" with purpose "QA"
     * gives "zdemo_qa_db").
     */
    private String applicationName = "";
    /**
     * Purpose suffix combined with applicationName in database and host names. It is also the key
     * of the promotion entry written to the source thread.
     */
    private String appPurpose = "";
    /**
     * Name of the appConfigMapping record reserved by checkAppData; exported to scripts as
     * appConfigName.
     */
    private String appConfigName = "";
    /**
     * Spin-off identifier taken from the request's bramezoUID. It selects the spin-off thread and
     * is exported as spinnOffAppId and DestSpinnOffAppId.
     */
    private int id = 0;
    /**
     * Id of the source application thread. modifyConfigurations overwrites it for the UMS product
     * line before its base-metadata lookup.
     */
    private int sourceConf_id = 0;
    /**
     * Product line read from the source thread (first list element); used with sourceAppName to
     * find an Available mapping.
     */
    private String product_Line = "";
    private String sourceAppName = "";
    private String efsFolderPath = "";
    private String efsId = "";
    /**
     * Exported as versionToSync; an empty string unless a caller sets it.
     */
    private String versionSeletedToSync = "";
    private String subdomain = "";
    private String cpSpinnoffApp_id = "";
    /**
     * Database name read from the applog record for CustomerPortal spin-offs; exported as
     * CpmongoDB.
     */
    private String CPmongoDB = "";
    /**
     * Request bundle id kept as text. It is parsed to an int for thread matching and exported as
     * bundleId to the scripts.
     */
    private String bundleId = "";
    /**
     * Host taken from the request; used for the first child application URL and the global
     * baseURL.
     */
    private String parentURL = "";


    public String getParentURL() {
        return parentURL;
    }

    public void setParentURL(String parentURL) {
        this.parentURL = parentURL;
    }

    public String getCpSpinnoffApp_id() {
        return cpSpinnoffApp_id;
    }

    public void setCpSpinnoffApp_id(String cpSpinnoffApp_id) {
        this.cpSpinnoffApp_id = cpSpinnoffApp_id;
    }

    public String getCPmongoDB() {
        return CPmongoDB;
    }

    public void setCPmongoDB(String CPmongoDB) {
        this.CPmongoDB = CPmongoDB;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    public String getVersionSeletedToSync() {
        return versionSeletedToSync;
    }

    public void setVersionSeletedToSync(String versionSeletedToSync) {
        this.versionSeletedToSync = versionSeletedToSync;
    }

    public String getEfsId() {
        return efsId;
    }

    public void setEfsId(String efsId) {
        this.efsId = efsId;
    }

    public String getEfsFolderPath() {
        return efsFolderPath;
    }

    public void setEfsFolderPath(String efsFolderPath) {
        this.efsFolderPath = efsFolderPath;
    }


    public String getProduct_Line() {
        return product_Line;
    }

    public void setProduct_Line(String product_Line) {
        this.product_Line = product_Line;
    }


    public String getSourceAppName() {
        return sourceAppName;
    }

    public void setSourceAppName(String sourceAppName) {
        this.sourceAppName = sourceAppName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSourceConf_id() {
        return sourceConf_id;
    }

    public void setSourceConf_id(int sourceConf_id) {
        this.sourceConf_id = sourceConf_id;
    }

    public String getAppConfigName() {
        return appConfigName;
    }

    public void setAppConfigName(String appConfigName) {
        this.appConfigName = appConfigName;
    }

    public String getAppPurpose() {
        return appPurpose;
    }

    public void setAppPurpose(String appPurpose) {
        this.appPurpose = appPurpose;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    /**
     * Does nothing itself. The field initializers below still run first and dereference
     * StartUpInitializer's property sets, so those must be loaded before any instance is created,
     * or construction fails with a NullPointerException.
     */
    public AdminAppServices() throws Exception {

    }


    /**
     * Both references are read once per instance; each setting below is copied from them at
     * construction and is not re-read later.
     */
    Properties bramezoConfigProp = StartUpInitializer.bramezoConfigProp;
    Properties mongoConfigProp = StartUpInitializer.mongoConfigProp;

    /**
     * Each setting falls back to an empty string when its key is absent. MONGO_PORT is the only
     * one without a fallback, so it can stay null; that is why several methods test it before
     * parsing.
     */
    String MONGO_USER = bramezoConfigProp.getProperty("MONGO.USER") != null ? bramezoConfigProp.getProperty("MONGO.USER") : "";
    String MONGO_PORT = bramezoConfigProp.getProperty("MONGO.PORT");
    String MONGO_IP = bramezoConfigProp.getProperty("MONGO.IP") != null ? bramezoConfigProp.getProperty("MONGO.IP") : "";
    String MONGO_PWD = bramezoConfigProp.getProperty("MONGO.PWD") != null ? bramezoConfigProp.getProperty("MONGO.PWD") : "";
    String pg_con_ip = bramezoConfigProp.getProperty("pg.con_ip") != null ? bramezoConfigProp.getProperty("pg.con_ip") : "";
    String pg_con_port = bramezoConfigProp.getProperty("pg.con_port") != null ? bramezoConfigProp.getProperty("pg.con_port") : "";
    String pg_db_user_name = bramezoConfigProp.getProperty("pg.db_user_name") != null ? bramezoConfigProp.getProperty("pg.db_user_name") : "";
    String pg_db_password = bramezoConfigProp.getProperty("pg.db_password") != null ? bramezoConfigProp.getProperty("pg.db_password") : "";
    /**
     * Root folder that holds each application's pulled files. Paths are built by plain
     * concatenation (base + name + "/file"), so the value must end with a separator for files to
     * land inside the application's folder.
     */
    String pulledResourcePath = bramezoConfigProp.getProperty("partnerpPortal.pulledResourcePath") != null ? bramezoConfigProp.getProperty("partnerpPortal.pulledResourcePath") : "";


    String promoteScriptPath = bramezoConfigProp.getProperty("partnerpPortal.promoteScriptPath") != null ? bramezoConfigProp.getProperty("partnerpPortal.promoteScriptPath") : "";
    /**
     * The parent_* values come from the mongo property set and the spinoff_* values from the main
     * property set under the same key names. Only the promotion script receives them.
     */
    String parent_mongo_ip = mongoConfigProp.getProperty("MONGO.IP") != null ? mongoConfigProp.getProperty("MONGO.IP") : "";
    String parent_mongo_dataBaseName = mongoConfigProp.getProperty("MONGO.DATABASE") != null ? mongoConfigProp.getProperty("MONGO.DATABASE") : "";
    String parent_mongo_user = mongoConfigProp.getProperty("MONGO.USER") != null ? mongoConfigProp.getProperty("MONGO.USER") : "";
    String parent_mongo_password = mongoConfigProp.getProperty("MONGO.PWD") != null ? mongoConfigProp.getProperty("MONGO.PWD") : "";
    String spinoff_mongo_ip = bramezoConfigProp.getProperty("MONGO.IP") != null ? bramezoConfigProp.getProperty("MONGO.IP") : "";
    String spinoff_mongo_user = bramezoConfigProp.getProperty("MONGO.USER") != null ? bramezoConfigProp.getProperty("MONGO.USER") : "";
    String spinoff_mongo_password = bramezoConfigProp.getProperty("MONGO.PWD") != null ? bramezoConfigProp.getProperty("MONGO.PWD") : "";
    /**
     * Passed through to the promotion script as an environment variable; not run directly here.
     */
    String mongoCleanupScriptPath = bramezoConfigProp.getProperty("partnerpPortal.mongoCleanupScriptPath") != null ? bramezoConfigProp.getProperty("partnerpPortal.mongoCleanupScriptPath") : "";

    /**
     * Runs one spin-off request end to end. It reads the source thread, reserves the
     * alphabetically first Available mapping, links it to the spin-off thread and runs the DB
     * script. On exit code 0 it rewrites the configs and runs the YAML script; if promotion is
     * requested and that script exits 0, it runs the promotion script and updates both threads. If
     * no mapping can be reserved, the spin-off thread is marked Failed and deleted.
     */
    public void checkAppData(ActionEvent event) throws Exception {

        // Stored before anything else because jsonConfigModifier and
        // jsonConfigModifier_globalBramezoConfig read it through getParentURL during
        // modifyConfigurations.
        String parentURL = event.getParameter("parentURL") != null ? event.getParameter("parentURL") : "";
        setParentURL(parentURL);

        LoggerManager.info("appAdmin_logger", "Curser landed on landing method(checkAppData) method  ");
        LoggerManager.info("appAdmin_logger", "Curser landed on landing method(checkAppData) method  parentURL===>>>" + parentURL);


        System.out.println("***************** curser landed in to step 111 ***************** ");
        // whenever this method starts operating, the status of the app config mapping is set to Reserved
        String appName = event.getParameter("appName") != null ? event.getParameter("appName") : "";
        // bundleId stays a string here; it is parsed with Integer.parseInt when the thread filter
        // is built, so a missing or non-numeric value raises NumberFormatException inside the try
        // block below.
        String bundleID = event.getParameter("bundleId") != null ? event.getParameter("bundleId") : "";
        System.out.println("bundle id get from event =======================> " + bundleID);
        setBundleId(bundleID);
        String appDNS = event.getParameter("appDNS") != null ? event.getParameter("appDNS") : "";
        // Boolean.parseBoolean yields true only for "true" in any letter case; an absent parameter
        // gives false, so no promotion happens.
        Boolean isPromotingToProd = Boolean.parseBoolean(event.getParameter("isPromotingToProd"));
        setApplicationName(appName);
        String appPurpose = event.getParameter("appPurpose") != null ? event.getParameter("appPurpose") : "";
        setAppPurpose(appPurpose);
        int sourceConf_id = event.getInt("sourceConf_id");
        System.out.println("sourceConf_id from event =======================> " + sourceConf_id);
        setSourceConf_id(sourceConf_id);
        setId(event.getInt("bramezoUID"));
        setSubdomain(event.getParameter("subdomain") != null ? event.getParameter("subdomain") : "");

        String scriptType = "";
        int deployStatus = event.getInt("deployStatus");


        setCpSpinnoffApp_id(event.getParameter("cpSpinnoffApp_id") != null ? event.getParameter("cpSpinnoffApp_id") : "");
        // Defaults to 0 when the parameter is absent. Only the CustomerPortal branch uses it, as
        // the applog parentId.
        int cpSourceSpinoffId = event.getParameter("cpSourceSpinoffId") != null ? event.getInt("cpSourceSpinoffId") : 0;
        String mongodb = "";
        String spinOffFrom = event.getParameter("spinOffFrom") != null ? event.getParameter("spinOffFrom") : "";
        // The applog lookup sits before the try block, so a missing applog record or dbDetails
        // field makes checkAppData throw to its caller instead of being logged by the catch below.
        // No mapping has been reserved at that point.
        if (spinOffFrom.equalsIgnoreCase("CustomerPortal")) {
            BasicDBObject applogThread = m_mongoMgr.findOne(new BasicDBObject().append("parentId", cpSourceSpinoffId), "applog");
            System.out.println("applogThread===>>" + applogThread);
            BasicDBObject dbDetails = (BasicDBObject) applogThread.get("dbDetails");
            mongodb = dbDetails.getString("mongodb");

            // Kept in a field because runBuildScript(String) exports it as CpmongoDB to the DB,
            // YAML and intercom scripts.
            setCPmongoDB(mongodb);
        }


        try {

            // Script locations are read on every call, with an empty string when unset.
            String interComScriptPath = bramezoConfigProp.getProperty("partnerpPortal.interComScriptPath") != null ? bramezoConfigProp.getProperty("partnerpPortal.interComScriptPath") : "";
            String dBCreateScriptPath = bramezoConfigProp.getProperty("partnerpPortal.dBCreateScriptPath") != null ? bramezoConfigProp.getProperty("partnerpPortal.dBCreateScriptPath") : "";
            String yamlInvokeScriptPath = bramezoConfigProp.getProperty("partnerpPortal.yamlInvokeScriptPath") != null ? bramezoConfigProp.getProperty("partnerpPortal.yamlInvokeScriptPath") : "";


            scriptType = "dbCreation";
            // The source application's thread is found by its numeric id. Its recentData supplies
            // the product line and app name that select candidate mappings.
            BasicDBObject sourceApplicationThread = m_mongoMgr.findOne(new BasicDBObject("id", getSourceConf_id()), "thread");

            // A thread without recentData gets an empty object. The Product_Line cast then yields
            // null, so productLineList.get(0) requires the field to be present as a non-empty
            // list.
            BasicDBObject sourceApplicationThreadRecentData = sourceApplicationThread.get("recentData") != null ? (BasicDBObject) sourceApplicationThread.get("recentData") : new BasicDBObject();
            BasicDBList productLineList = (BasicDBList) sourceApplicationThreadRecentData.get("Product_Line");

            // Only the first element is used; for example a Product_Line of ["UMS", "PD"] selects
            // "UMS".
            String productLine = (String) productLineList.get(0);
            String sourceAppName = sourceApplicationThreadRecentData.getString("App_Name");

            setProduct_Line(productLine);
            setSourceAppName(sourceAppName);


            // Becomes true only when the reserve update reports success. Together with
            // configMappingAvailbale, it decides between the DB script and the failure path.
            Boolean updated_appConfig = false;
            // fetch the app config thread which is unused and then update it with current thread key and update the status also
            DBObject match_appConfig = new BasicDBObject().append("recentData.Product_Line", getProduct_Line())
                    .append("recentData.App_Name", getSourceAppName())
                    .append("recentData.status", "Available");
            System.out.println("match_appConfig ======>>" + match_appConfig);
            MongoCursor m_cursor = null;
            BasicDBObject srcRuleObj = new BasicDBObject();
            BasicDBObject appConfigMappingThreadRecentData = new BasicDBObject();
            Document srcRuleDoc = new Document();
            // Ascending order on appConfigName makes the first cursor element the lowest name. For
            // example, with Available mappings "cfg-02" and "cfg-01", "cfg-01" is reserved.
            BasicDBObject orderBy = new BasicDBObject("recentData.appConfigName", 1);

            m_cursor = m_mongoMgr.findAll(match_appConfig, new BasicDBObject(), orderBy, 0, 0, "appConfigMapping", new BasicDBList());

            Boolean configMappingAvailbale = false;

            String appConfigName = "";
            // Only the first match is taken. The driver Document is converted to a BasicDBObject
            // through JSON, so nested recentData can be read with getString.
            if (m_cursor.hasNext()) {
                configMappingAvailbale = true;
                srcRuleDoc = (Document) m_cursor.next();
                srcRuleObj = BasicDBObject.parse(srcRuleDoc.toJson());
                appConfigMappingThreadRecentData = (BasicDBObject) srcRuleObj.get("recentData");
                appConfigName = appConfigMappingThreadRecentData.getString("appConfigName");
                setAppConfigName(appConfigName);
            }


            LoggerManager.info("appAdmin_logger", "currently app-config-mappiing resource is available ===>>" + configMappingAvailbale + "<======>" + new Date());

            if (configMappingAvailbale) {
                // if available then update the thread and set the status as Reserved

                BasicDBObject set_appConfig = new BasicDBObject();
                BasicDBObject update_appConfig = new BasicDBObject();
                update_appConfig.append("recentData.status", "Reserved");

                // The filter still contains status Available and is narrowed to the chosen name.
                // The Reserved status is therefore written only to that mapping, and only while it
                // is still Available.
                set_appConfig.put("$set", update_appConfig);
                match_appConfig.put("recentData.appConfigName", appConfigName);
                updated_appConfig = m_mongoMgr.update(match_appConfig, set_appConfig, false, true, "appConfigMapping");
            }

            LoggerManager.info("appAdmin_logger", "current spinn off thread status updated to Reserved===>>" + updated_appConfig + new Date());

            // Reads the mapping back by name. modifyConfigurations takes its recentData
            // (Product_Line, efsId) from this object.
            BasicDBObject appConfigObject = m_mongoMgr.findOne(new BasicDBObject("recentData.appConfigName", appConfigName), "appConfigMapping");
            System.out.println("appConfigObject =====>>>" + appConfigObject);


            // Selects the spin-off thread: same bundle, recentData.bramezoUID equal to id, and not
            // in trash. The same filter is reused for the success link and for the failure
            // marking.
            DBObject match = new BasicDBObject().append("bundleId", Integer.parseInt(bundleID))
                    .append("recentData.bramezoUID", getId())
                    .append("isTrash", false);

            BasicDBObject set = new BasicDBObject();
            BasicDBObject update = new BasicDBObject();

            // Links the reserved mapping name onto the spin-off thread only when the reservation
            // write succeeded.
            if (updated_appConfig) {
                update.append("recentData.appConfigName", appConfigName);
                set.put("$set", update);
                Boolean updated = m_mongoMgr.update(match, set, false, true, "thread");
                System.out.println("updated ========>>>>>" + updated);
                LoggerManager.info("appAdmin_logger", "app-config mapping done with current spinn off thread ===>>" + updated + new Date());

            }

            System.out.println("updated_appConfig :" + updated_appConfig);
            // Starts at 1 so the configuration stage, which requires 0, is skipped whenever the DB
            // script does not run or does not succeed.
            int exitCode = 1;
            if (updated_appConfig && configMappingAvailbale) {

                LoggerManager.info("appAdmin_logger", "runBuildScript method called for invoking the db creation script" + new Date());
                // runBuildScript(String) exports bundleId, id, appConfigName and the
                // CustomerPortal fields as environment variables, so all the setters above must
                // run before this call.
                exitCode = runBuildScript(dBCreateScriptPath);
                LoggerManager.info("appAdmin_logger", "exit code after executing the dbScript===>>" + exitCode + "<<====>>" + new Date());
            } else {
                // make spin off process to fail since no app config mapping can be done
                LoggerManager.info("appAdmin_logger", "since app-config-mapping resource is not available so spin-off process is STOPPED===>>" + new Date());

                // In this branch updated_appConfig is false, so update carries no appConfigName.
                // The $set marks the spin-off thread as Failed and deleted.
                update.append("recentData.spinOffProcessStatus", "Failed")
                        .append("isDeleted", true);

                set.put("$set", update);
                m_mongoMgr.update(match, set, false, true, "thread");

                // For CustomerPortal requests, the intercom script runs with the same exported
                // fields; its exit code is ignored.
                if (spinOffFrom.equalsIgnoreCase("CustomerPortal")) {
                    System.out.println("getCpSpinnoffApp_id()=====>>"+getCpSpinnoffApp_id());
                    System.out.println("cpSourceSpinoffId============>>>"+cpSourceSpinoffId);
                    System.out.println("mongo details====>>"+CPmongoDB);
                    runBuildScript(interComScriptPath);
                }
            }

            if (exitCode == 0) {


                // Rewrites the application's files before the YAML script runs, so the script sees
                // the new values.
                modifyConfigurations(appConfigObject);


                LoggerManager.info("appAdmin_logger", " yaml invokation script called " + new Date());


                int exitcode_yaml = runBuildScript(yamlInvokeScriptPath);

                boolean promotionStatus = (event.getParameter("promotionStatus") != null) ? (event.getParameter("promotionStatus") != null) : false;
                // Existing promotion details from the request. The new entry keyed by appPurpose
                // is added to this object before it is written to the source thread.
                BasicDBObject promotionDetailsinfo = (event.getBasicDBObject("promotionDetails") != null) ? event.getBasicDBObject("promotionDetails") : new BasicDBObject();

                // Promotion requires both the request flag and a zero exit code from the YAML
                // script.
                if (isPromotingToProd && exitcode_yaml == 0) {
                    LoggerManager.info("appAdmin_logger", "Curser came here to promote the application======>>>" + new Date());

                    int idFromPromoting = event.getInt("idFromPromoting");
                    String appFromPromoting = (event.getParameter("appFromPromoting") != null) ? event.getParameter("appFromPromoting") : "";

                    // Runs the promotion script with the source id and app name from the request
                    // and this spin-off as the destination.
                    int exitCodeAfterPromotionScriptInvokation = runBuildScript(idFromPromoting, appFromPromoting);

                    // The destination filter is the current spin-off thread. The source filter
                    // picks the thread of idFromPromoting in the same bundle.
                    DBObject match_2067_dest = new BasicDBObject().append("bundleId", Integer.parseInt(bundleID))
                            .append("recentData.bramezoUID", getId())
                            .append("isTrash", false);

                    BasicDBObject update_2067_dest = new BasicDBObject();
                    BasicDBObject set_2067_dest = new BasicDBObject();

                    DBObject match_2067_source = new BasicDBObject().append("bundleId", Integer.parseInt(bundleID))
                            .append("recentData.bramezoUID", idFromPromoting)
                            .append("isTrash", false);

                    BasicDBObject update_2067_source = new BasicDBObject();
                    BasicDBObject set_2067_source = new BasicDBObject();
                    Boolean updated = false;


                    if (exitCodeAfterPromotionScriptInvokation == 0) {
                        LoggerManager.info("appAdmin_logger", "appPurpose===After the new application creation$$$$$$$$$$$$$$$$>>" + appPurpose);

                        // On success the destination is flagged as promoted with deployStatus 1.
                        update_2067_dest.append("recentData.promotionStatus", true)
                                .append("recentData.deployStatus", 1);


                        BasicDBObject promotiondata = new BasicDBObject();
                        promotiondata.append("appDNS", appDNS);
                        promotiondata.append("destappId", getId());
                        promotiondata.append("promoteCount", 0);

                        // append replaces any existing entry with the same key. For example,
                        // appPurpose "prod" yields {"prod": {"appDNS": ..., "destappId": id,
                        // "promoteCount": 0}} inside the request's promotionDetails.
                        promotionDetailsinfo.append(appPurpose, promotiondata);
                        update_2067_source.append("recentData.promotionDetails", promotionDetailsinfo);
                        System.out.println("promotionDetailsinfo : " + promotionDetailsinfo);
                        LoggerManager.info("appAdmin_logger", "promotionDetailsinfo" + promotionDetailsinfo);


                        set_2067_dest.put("$set", update_2067_dest);
                        updated = m_mongoMgr.update(match_2067_dest, set_2067_dest, false, true, "thread");


                        set_2067_source.put("$set", update_2067_source);
                        updated = m_mongoMgr.update(match_2067_source, set_2067_source, false, true, "thread");


                    } else {
                        // On failure the destination keeps the request's deployStatus and has
                        // promotionStatus set to false.
                        update_2067_dest.append("recentData.promotionStatus", false)
                                .append("recentData.deployStatus", deployStatus);

                        set_2067_dest.put("$set", update_2067_dest);
                        updated = m_mongoMgr.update(match_2067_dest, set_2067_dest, false, true, "thread");


                        set_2067_source.put("$set", update_2067_source);
                        updated = m_mongoMgr.update(match_2067_source, set_2067_source, false, true, "thread");
                    }
                }


                LoggerManager.info("appAdmin_logger", "exit code after executing the yaml invokation script===>>" + exitcode_yaml + "<<====>>" + new Date());
            }


        } catch (Exception e) {
            // Exceptions raised in the try block are printed and not rethrown, so checkAppData
            // returns normally. The result is visible only in the thread and mapping records and
            // in the log.
            e.printStackTrace();
        } finally {
            System.out.println("inside the finally block....");

        }
    }


    /**
     * Rewrites the pulled configuration files of applicationName for the mapping's product line.
     * The Mongo properties file and the DB, watch, Postgres and edit configs are rewritten for
     * every line. UMS additionally creates lambda resources and rewrites its lambda and S3 files.
     * CustomerPortal uses its own admin and logger modifiers. Finally it fills the YAML template
     * from the base metadata thread.
     */
    public void modifyConfigurations(BasicDBObject AppConfigThread) throws IOException, JSONException, Exception {

        BasicDBObject appConfigRecentData = (AppConfigThread.get("recentData")) != null ? (BasicDBObject) AppConfigThread.get("recentData") : new BasicDBObject();
        BasicDBList Product_LineList = (BasicDBList) appConfigRecentData.get("Product_Line");

        // The product line comes from the mapping record rather than the source thread, and only
        // its first element is used.
        String product_line = (String) Product_LineList.get(0);

        LoggerManager.info("appAdmin_logger", "Curser came here to update configuration at modifyConfigurations method " + new Date());

        System.out.println("curser came here to change the configurations at AppRepo");
        // Rejects an application name that escapes the base folder before any file is touched. For
        // example, base "/data/" with name "../x" normalizes to "/x" and throws an IOException.
        requireInsideBase(pulledResourcePath, pulledResourcePath + getApplicationName());
        String mongoFilePath = pulledResourcePath + getApplicationName() + "/MongoConfig.properties";
        String bramezoConfigFilePath = pulledResourcePath + getApplicationName() + "/bramezoConfig.properties";
        String adminConfFilePath = pulledResourcePath + getApplicationName() + "/admin_con_info.json";
        String yamlTemplateFilePath = pulledResourcePath + getApplicationName() + "/template.yaml";
        String DBConfigFilePath = pulledResourcePath + getApplicationName() + "/DBConfig.json";
        String mongoWatchConfigFilePath = pulledResourcePath + getApplicationName() + "/mongoWatchConfig.json";
        String postgresConfFilePath = pulledResourcePath + getApplicationName() + "/postgresConf.json";
        String editConfFilePath = pulledResourcePath + getApplicationName() + "/editConfig.json";
        String loggerConfFilePath = pulledResourcePath + getApplicationName() + "/logger_config.json";
        String applicationConfigFilePath = pulledResourcePath + getApplicationName() + "/applicationConfig.json";
        System.out.println("product_line======================>>>>" + product_line);
        String LambdaMongoConfigFilePath = pulledResourcePath + getApplicationName() + "/mongoConfig.json";
        String LambdaPostgresConfigFilePath = pulledResourcePath + getApplicationName() + "/postgresConfig.json";
        String directoryConfigFilePath = pulledResourcePath + getApplicationName() + "/directory.json";

        String s3ConfigFilePath = pulledResourcePath + getApplicationName() + "/s3Config.json";

        // Runs first and for every product line; it sets the Mongo database name and async host in
        // MongoConfig.properties.
        propertiesFileModifier_mongo(mongoFilePath);


        if (product_line.equalsIgnoreCase("UMS")) {

            String GlobalConfigFilePath = pulledResourcePath + getApplicationName() + "/GlobalBramezoConfig.json";
            // Overwrites sourceConf_id. The bundle 2097 lookup at the end of this method therefore
            // uses this fixed value for UMS instead of the request's id.
            setSourceConf_id(1050);

            String lambdaFunctionCreationScriptPath = bramezoConfigProp.getProperty("partnerPortal.lambdaFunctionCreationScriptPath") != null ? bramezoConfigProp.getProperty("partnerPortal.lambdaFunctionCreationScriptPath") : "";
            String lambdaCreationScriptPath = bramezoConfigProp.getProperty("partnerPortal.lambdaCreationScriptPath") != null ? bramezoConfigProp.getProperty("partnerPortal.lambdaCreationScriptPath") : "";
            // For example, application "DemoUMS" on line "UMS" gives "demoums_ums_rnd.json" in
            // that folder. The external script is expected to write this file.
            String filePathResulted = "/mnt/lambda_api_details/" + (getApplicationName() + "_" + product_line).toLowerCase() + "_rnd.json";
            requireInsideBase("/mnt/lambda_api_details/", filePathResulted);

            // The lambda creation script runs first; its result file is read immediately
            // afterwards, so the script must have written it by the time it returns.
            AdminAppCommonServices.runBuildScript(lambdaCreationScriptPath, lambdaFunctionCreationScriptPath, getApplicationName(), "RND");

            BasicDBObject resultObject = AdminAppCommonServices.readJsonFile(filePathResulted);

            // A missing API_GATEWAY_URL leaves an empty string. new URL("") then throws
            // MalformedURLException, which is caught, so both Kafka values stay empty.
            String API_GATEWAY_URL = resultObject.get("API_GATEWAY_URL") != null ? (String) resultObject.get("API_GATEWAY_URL") : "";
            String KafkaPublishAPI = "";
            String KafkaPublishHost = "";


            try {

                // KafkaPublishAPI is the text after the last slash. A URL whose path ends in
                // /stage/publish gives "publish"; a trailing slash gives an empty string.
                int lastSlashIndex = API_GATEWAY_URL.lastIndexOf('/');

                if (lastSlashIndex != -1 && lastSlashIndex + 1 < API_GATEWAY_URL.length()) {
                    KafkaPublishAPI = API_GATEWAY_URL.substring(lastSlashIndex + 1);
                } else {
                    KafkaPublishAPI = "";
                }

                URL url = new URL(API_GATEWAY_URL);
                // Only the host part is kept, without scheme, port or path.
                KafkaPublishHost = url.getHost();


                System.out.println("KafkaPublishHost=====>>" + KafkaPublishHost);
                System.out.println("KafkaPublishAPI===>>" + KafkaPublishAPI);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            AdminAppCommonServices commonService = new AdminAppCommonServices();
            // The UMS files are rewritten in sequence with the Kafka values just derived. The
            // application config receives the API name with a leading slash.
            propertiesFileModifier_bramezo(bramezoConfigFilePath, KafkaPublishAPI, KafkaPublishHost);
            commonService.jsonConfigModifier(applicationConfigFilePath, "/" + KafkaPublishAPI, KafkaPublishHost, applicationName, appPurpose, product_line);
            jsonConfigModifier_LamdaMongoConfig(LambdaMongoConfigFilePath);
            jsonConfigModifier_LamdaPostgresConfig(LambdaPostgresConfigFilePath);
            jsonConfigModifier_LamdadirectoryConfig(directoryConfigFilePath);
            jsonConfigModifier_s3Config(s3ConfigFilePath);
            jsonConfigModifier_globalBramezoConfig(GlobalConfigFilePath);

        }


        // Product lines are compared ignoring case. CustomerPortal admin files get the multi-child
        // rewrite plus the logger name; all other lines get the single-object admin rewrite.
        if (product_line.equalsIgnoreCase("CustomerPortal")) {
            jsonConfigModifier_cp(adminConfFilePath);
            loggerConfigModifier(loggerConfFilePath);
        } else {

            jsonConfigModifier(adminConfFilePath);
        }

        // These four rewrites run for every product line. Each one prints and swallows its own
        // read or parse errors.
        modifyDBConfig(DBConfigFilePath);
        modifyMongoWatchConfig(mongoWatchConfigFilePath);
        modifyPostgresConf(postgresConfFilePath);
        mocifyEditConf(editConfFilePath);


        // Finds the base application's metadata thread in bundle 2097 by sourceConf_id.
        // createDynamicYaml dereferences the result, so a missing thread fails there.
        BasicDBObject match = new BasicDBObject("bundleId", 2097)
                .append("recentData.bramezoUID", getSourceConf_id());

        BasicDBObject baseAppMetaDataThread = m_mongoMgr.findOne(match, "thread");
        System.out.println("baseAppMetaDataThread ===>>" + baseAppMetaDataThread);
        System.out.println("AppConfigThread ===>>" + AppConfigThread);
        createDynamicYaml(yamlTemplateFilePath, baseAppMetaDataThread, AppConfigThread);


    }


    /**
     * Normalizes both paths to absolute form and throws an IOException unless the target starts
     * with the base. Path.startsWith compares whole name elements, so "/data2/app" is not inside
     * "/data".
     */
    private static void requireInsideBase(String base, String path) throws IOException {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (!target.startsWith(basePath)) {
            throw new IOException("Path is outside of base folder " + base + ": " + path);
        }
    }

    /**
     * Loads the properties file, overwrites the Mongo connection keys, database name and async
     * host, and stores it again. If loading fails, the error is printed and the file is still
     * rewritten with only the keys set here.
     */
    public void propertiesFileModifier_mongo(String path) throws IOException {

        LoggerManager.info("appAdmin_logger", "Curser came here to update configuration at propertiesFileModifier method " + new Date());
        System.out.println("curser came here to propertiesFileModifier...............................");

        System.out.println("MONGO_PORT==>>" + MONGO_PORT);

        // The parse only checks the value. A non-numeric port throws NumberFormatException out of
        // this method before the file is opened.
        if (MONGO_PORT != null) {
            int value = Integer.parseInt(MONGO_PORT);
            System.out.println("Value: " + value);
        } else {
            System.out.println("Key not found in the property file.");
        }
        System.out.println("path===>>" + path);
        CustomProperties properties = new CustomProperties();
        try (InputStream inputStream = new FileInputStream(path)) {
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set new data to the properties object.

        properties.setProperty("MONGO.DATABASE", ("z" + getApplicationName() + "_" + getAppPurpose() + "_db").toLowerCase());
        properties.setProperty("MONGO.PORT", MONGO_PORT);
        properties.setProperty("MONGO.IP", MONGO_IP);
        properties.setProperty("MONGO.USER", MONGO_USER);
        properties.setProperty("MONGO.PWD", MONGO_PWD);
        // For example, name "Demo" and purpose "QA" give the database "zdemo_qa_db" and an
        // Async-Host beginning "demoqa".
        properties.setProperty("Async-Host", (getApplicationName() + getAppPurpose()).toLowerCase() + ".apps.example");
        properties.setProperty("Async-Protocol", "https");

        // Save the updated properties back to the file.
        try (OutputStream outputStream = new FileOutputStream(path)) {
            properties.store(outputStream, "Your comments here");
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println("Properties file updated successfully.");
    }


    /**
     * Rewrites bramezoConfig.properties for a UMS spin-off with the async host, the Kafka API and
     * host derived from the lambda result, and the storage bucket settings copied from the main
     * property set. Load and store errors are printed, not thrown.
     */
    public void propertiesFileModifier_bramezo(String path, String KafkaPublishAPI, String KafkaPublishHost) {

        LoggerManager.info("appAdmin_logger", "Curser came here to update bramezoConfig at propertiesFileModifier method " + new Date());
        System.out.println("curser came here to modify bramezo config propertiesFileModifier...............................");

        System.out.println("path===>>" + path);
        CustomProperties properties = new CustomProperties();
        try (InputStream inputStream = new FileInputStream(path)) {
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String bucketName = bramezoConfigProp.getProperty("partnerPortal.ums.bucketName") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.bucketName") : "";
        String s3BucketName = bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketName") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketName") : "";
        String s3AccessKey = bramezoConfigProp.getProperty("partnerPortal.ums.s3AccessKey") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3AccessKey") : "";
        String s3SecretKey = bramezoConfigProp.getProperty("partnerPortal.ums.s3SecretKey") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3SecretKey") : "";
        String s3BucketRegion = bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketRegion") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketRegion") : "";

        String s3BucketName_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketName_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketName_localUploaded") : "";
        String s3AccessKey_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3AccessKey_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3AccessKey_localUploaded") : "";
        String s3SecretKey_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3SecretKey_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3SecretKey_localUploaded") : "";
        String s3BucketRegion_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketRegion_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketRegion_localUploaded") : "";

        // Takes the text before the first "UMS". For example, "DemoUMS" with purpose "QA" gives
        // "demoqaums". A name without "UMS" is used whole.
        String[] parts = getApplicationName().split("UMS");
        String async_host = (parts[0] + getAppPurpose() + "UMS").toLowerCase();
        System.out.println("async_host===>>" + async_host);
        // Set new data to the properties object.
        properties.setProperty("Async-Host", async_host + ".apps.example");
        properties.setProperty("Async-Protocol", "https");
        // A later setProperty for the same key replaces this value with the lower-cased form
        // without a trailing slash.
        properties.setProperty("s3UploadFolderName_localUploaded", getApplicationName() + "/universe_container/");


        properties.setProperty("KafkaPublishAPI", KafkaPublishAPI);
        properties.setProperty("KafkaPublishHost", KafkaPublishHost);
        properties.setProperty("bucketName", bucketName);
        properties.setProperty("s3BucketName", s3BucketName);
        // Upload folders use the lower-cased application name, for example "demoums" and
        // "demoums/universe_container".
        properties.setProperty("s3UploadFolderName", getApplicationName().toLowerCase());
        properties.setProperty("s3AccessKey", s3AccessKey);
        properties.setProperty("s3SecretKey", s3SecretKey);
        properties.setProperty("s3BucketRegion", s3BucketRegion);


        properties.setProperty("s3BucketName_localUploaded", s3BucketName_localUploaded);
        properties.setProperty("s3UploadFolderName_localUploaded", getApplicationName().toLowerCase() + "/universe_container");
        properties.setProperty("s3AccessKey_localUploaded", s3AccessKey_localUploaded);
        properties.setProperty("s3SecretKey_localUploaded", s3SecretKey_localUploaded);
        properties.setProperty("s3BucketRegion_localUploaded", s3BucketRegion_localUploaded);


        // Save the updated properties back to the file.
        try (OutputStream outputStream = new FileOutputStream(path)) {
            properties.store(outputStream, "Your comments here");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites admin_con_info.json for non-CustomerPortal lines. The file must be a JSON array
     * holding exactly one object; otherwise a message is printed and the file is left unchanged.
     * The Postgres settings, root database name and present URL are set on that object.
     */
    public void jsonConfigModifier(String filePath) throws IOException {

        LoggerManager.info("appAdmin_logger", "Curser came here to update configuration at jsonConfigModifier method when the prodline is not CP " + new Date());
        System.out.println("curser came here to jsonConfigModifier......................................");

        try {
            File jsonFile = new File(filePath);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonArray = objectMapper.readValue(jsonFile, JsonNode.class);

            if (jsonArray.isArray() && jsonArray.size() == 1) {
                JsonNode objectNode = jsonArray.get(0);
                ((ObjectNode) objectNode).put("db_name", ("z" + getApplicationName() + "_" + getAppPurpose() + "_root").toLowerCase());
                ((ObjectNode) objectNode).put("con_ip", pg_con_ip);
                ((ObjectNode) objectNode).put("con_port", pg_con_port);
                ((ObjectNode) objectNode).put("db_user_name", pg_db_user_name);
                ((ObjectNode) objectNode).put("db_password", pg_db_password);
                ((ObjectNode) objectNode).put("present_application_url", "https://" + (getApplicationName() + getAppPurpose()).toLowerCase() + ".apps.example/");


                // When child_applications is absent, an empty array stands in and no child URL is
                // changed; only the first child gets the parent URL.
                JsonNode childJsonArray = objectNode.has("child_applications") ? objectNode.get("child_applications") : JsonNodeFactory.instance.arrayNode();
                System.out.println("\n\nchildJsonArray ---------->" + childJsonArray);
                if (childJsonArray.size() > 0) {
                    JsonNode childObjectNode = childJsonArray.get(0);
                    ((ObjectNode) childObjectNode).put("application_url", "https://" + getParentURL() + "/");
                }
                objectMapper.writeValue(jsonFile, jsonArray);
                System.out.println("Values changed successfully.");
            } else {
                System.out.println("Invalid JSON format: Expected an array of a single object.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills template.yaml from two records: efsId from the mapping's recentData, and six image
     * paths from the base thread's App_ImageFile entries, matched by App_ImageFile_Name. Each
     * placeholder is then replaced throughout the text and the file is overwritten. Read and write
     * errors are printed, not thrown.
     */
    public void createDynamicYaml(String filePath, BasicDBObject baseAppMetaDataThread, BasicDBObject AppConfigThread) {
        System.out.println("***************** curser landed in to step 333 ***************** ");

        System.out.println("baseAppMetaDataThread ====>>>" + baseAppMetaDataThread);

        LoggerManager.info("appAdmin_logger", "Curser came here to update template Yaml file at createDynamicYaml method " + new Date());


        BasicDBObject appConfigMappingRecentadata = (AppConfigThread.get("recentData")) != null ? (BasicDBObject) AppConfigThread.get("recentData") : new BasicDBObject();
        String efsId = appConfigMappingRecentadata.getString("efsId") != null ? appConfigMappingRecentadata.getString("efsId") : "";
        String bramezoAppImagePath = "";
        String kafkaAppImagePath = "";
        String letterAppImagePath = "";
        String alertAppImagePath = "";
        String scrubberAppImagePath = "";
        String overrideDashboardAppImagePath = "";


        // The base thread must have recentData with an App_ImageFile list; a null list makes the
        // loop throw a NullPointerException.
        BasicDBObject baseAppMetaDataThreadRecentData = (BasicDBObject) baseAppMetaDataThread.get("recentData");
        BasicDBList App_ImageFileList = (BasicDBList) baseAppMetaDataThreadRecentData.get("App_ImageFile");

        for (Object obj : App_ImageFileList) {
            BasicDBObject App_ImageFileObject = new BasicDBObject();
            // Each element is turned into a BasicDBObject through its string form, whatever type
            // the driver returned.
            App_ImageFileObject = BasicDBObject.parse(obj.toString());
            String App_ImageFile_Name = (App_ImageFileObject.getString("App_ImageFile_Name")) != null ? App_ImageFileObject.getString("App_ImageFile_Name") : "";


            // Matching is exact and case-sensitive ("scrubberapp" is all lower case). Unknown
            // names are ignored, and a later entry with the same name replaces an earlier path.
            switch (App_ImageFile_Name) {
                case "bramezoApp":
                    bramezoAppImagePath = App_ImageFileObject.getString("appImagePath") != null ? App_ImageFileObject.getString("appImagePath") : "";
                    break;
                case "kafkaApp":
                    kafkaAppImagePath = App_ImageFileObject.getString("appImagePath") != null ? App_ImageFileObject.getString("appImagePath") : "";
                    break;

                case "letterApp":
                    letterAppImagePath = App_ImageFileObject.getString("appImagePath") != null ? App_ImageFileObject.getString("appImagePath") : "";
                    break;

                case "alertApp":
                    alertAppImagePath = App_ImageFileObject.getString("appImagePath") != null ? App_ImageFileObject.getString("appImagePath") : "";
                    break;

                case "scrubberapp":
                    scrubberAppImagePath = App_ImageFileObject.getString("appImagePath") != null ? App_ImageFileObject.getString("appImagePath") : "";
                    break;

                case "overrideDashboardApp":
                    overrideDashboardAppImagePath = App_ImageFileObject.getString("appImagePath") != null ? App_ImageFileObject.getString("appImagePath") : "";
                    break;

                default:
                    break;
            }


        }


        System.out.println("bramezoAppImagePath ==>>>" + bramezoAppImagePath);
        System.out.println("kafkaAppImagePath ==>>>" + kafkaAppImagePath);
        System.out.println("letterAppImagePath ==>>>" + letterAppImagePath);
        System.out.println("alertAppImagePath ==>>>" + alertAppImagePath);
        System.out.println("scrubberAppImagePath ==>>>" + scrubberAppImagePath);
        System.out.println("overrideDashboardApp ==>>>" + overrideDashboardAppImagePath);


        try {
            File file = new File(filePath);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = "", oldtext = "";
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, is rejoined with CRLF, whatever line endings the
                // template used.
                oldtext += line + "\r\n";
            }
            reader.close();


            // replaceAll treats the placeholder as a regex and the value as a replacement string,
            // so a "$" or "\" in a value is read as a group reference or escape. The app name here
            // uses a hyphen, for example "zdemo-qa".
            String replacedtext = oldtext.replaceAll("@appname", ("z" + getApplicationName() + "-" + getAppPurpose()).toLowerCase());
            replacedtext = replacedtext.replaceAll("@efs_path", efsId);
            replacedtext = replacedtext.replaceAll("@app_image", bramezoAppImagePath);
            replacedtext = replacedtext.replaceAll("@alert_image", alertAppImagePath);
            replacedtext = replacedtext.replaceAll("@kafka_image", kafkaAppImagePath);
            replacedtext = replacedtext.replaceAll("@letter_image", letterAppImagePath);
            replacedtext = replacedtext.replaceAll("@scrubber_image", scrubberAppImagePath);
            replacedtext = replacedtext.replaceAll("@overridedashboard_image", overrideDashboardAppImagePath);
            replacedtext = replacedtext.replaceAll("@subdomain", getSubdomain());


            FileWriter writer = new FileWriter(filePath);
            writer.write(replacedtext);

            writer.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Sets the top-level Mongo connection and the "_alertdb" database, then the same connection
     * with the "_db" database in the nested gshDB and molinaDB objects. A missing nested object
     * throws JSONException, which is caught, and the file is left unwritten.
     */
    public void modifyDBConfig(String filePath) {
        System.out.println("***************** curser landed in to modifyDBConfig method ***************** ");

        LoggerManager.info("appAdmin_logger", "Curser came here to update DBConfig file " + new Date());

        // A non-numeric port throws NumberFormatException out of this method, because only
        // IOException and JSONException are caught below.
        if (MONGO_PORT != null) {
            int value = Integer.parseInt(MONGO_PORT);
            System.out.println("Value: " + value);
        } else {
            System.out.println("Key not found in the property file.");
        }


        try {
            // Read the JSON content from the file
            String jsonContent = new String(Files.readAllBytes(Paths.get(filePath)));

            // Parse the JSON content into a JSONObject
            JSONObject jsonObject = new JSONObject(jsonContent);

            // The port is stored as a JSON string, not a number.
            jsonObject.put("ip", MONGO_IP);
            jsonObject.put("port", MONGO_PORT);
            jsonObject.put("userName", MONGO_USER);
            jsonObject.put("password", MONGO_PWD);
            jsonObject.put("mongoAtlas", true);
            jsonObject.put("dbName", ("z" + getApplicationName() + "_" + getAppPurpose() + "_alertdb").toLowerCase());

            JSONObject gshDB = jsonObject.getJSONObject("gshDB");

            gshDB.put("host", MONGO_IP);
            gshDB.put("port", MONGO_PORT);
            gshDB.put("password", MONGO_PWD);
            gshDB.put("database", ("z" + getApplicationName() + "_" + getAppPurpose() + "_db").toLowerCase());
            gshDB.put("username", MONGO_USER);
            gshDB.put("mongoAtlas", true);

            JSONObject molinaDB = jsonObject.getJSONObject("molinaDB");
            molinaDB.put("host", MONGO_IP);
            molinaDB.put("port", MONGO_PORT);
            molinaDB.put("password", MONGO_PWD);
            molinaDB.put("mongoAtlas", true);
            molinaDB.put("database", ("z" + getApplicationName() + "_" + getAppPurpose() + "_db").toLowerCase());
            molinaDB.put("username", MONGO_USER);

            // Writes compact JSON using the platform default charset, so the original formatting
            // is lost.
            Files.write(Paths.get(filePath), jsonObject.toString().getBytes());

            System.out.println("Value updated successfully.");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates only the first object of the "configs" array with the Mongo connection, the customer
     * name (for example "demoqa") and the "_db" database. A missing array is caught as a
     * JSONException and the file is left unchanged.
     */
    public void modifyMongoWatchConfig(String filePath) {
        System.out.println("***************** curser landed in to modifyMongoWatchConfig method ***************** ");

        LoggerManager.info("appAdmin_logger", "Curser came here to  modify MongoWatchConfig file " + new Date());
        if (MONGO_PORT != null) {
            int value = Integer.parseInt(MONGO_PORT);
            System.out.println("Value: " + value);
        } else {
            System.out.println("Key not found in the property file.");
        }


        try {
            // Read the JSON content from the file
            String jsonContent = new String(Files.readAllBytes(Paths.get(filePath)));

            // Parse the JSON content into a JSONObject
            JSONObject jsonObject = new JSONObject(jsonContent);

            JSONArray jsonArray = jsonObject.getJSONArray("configs");
            JSONObject configs = (JSONObject) jsonArray.get(0);
            configs.put("ip", MONGO_IP);
            configs.put("port", MONGO_PORT);
            configs.put("user", MONGO_USER);
            configs.put("password", MONGO_PWD);
            configs.put("customerName", (getApplicationName() + getAppPurpose()).toLowerCase());
            configs.put("databaseName", ("z" + getApplicationName() + "_" + getAppPurpose() + "_db").toLowerCase());
            Files.write(Paths.get(filePath), jsonObject.toString().getBytes());
            System.out.println("Value updated successfully.");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Points database.pool at the main Postgres settings and the "_dwdb" database, for example
     * "zdemo_qa_dwdb". Both nested objects must exist, or the JSONException is caught and nothing
     * is written.
     */
    public void modifyPostgresConf(String filePath) {
        System.out.println("***************** curser landed in to modifyPostgresConf method ***************** ");

        LoggerManager.info("appAdmin_logger", "Curser came here to  modify PostgresConf file " + new Date());


        try {
            // Read the JSON content from the file
            String jsonContent = new String(Files.readAllBytes(Paths.get(filePath)));

            // Parse the JSON content into a JSONObject
            JSONObject jsonObject = new JSONObject(jsonContent);

            JSONObject databaseConfigs = jsonObject.getJSONObject("database");
            JSONObject poolConfig = databaseConfigs.getJSONObject("pool");

            poolConfig.put("host", pg_con_ip);
            poolConfig.put("user", pg_db_user_name);
            poolConfig.put("port", pg_con_port);
            poolConfig.put("password", pg_db_password);
            poolConfig.put("database", ("z" + getApplicationName() + "_" + getAppPurpose() + "_dwdb").toLowerCase());

            Files.write(Paths.get(filePath), jsonObject.toString().getBytes());
            System.out.println("Value updated successfully.");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces responseAPI.url with the application's own host plus a fixed path. Any exception is
     * printed and the file is left as it was.
     */
    public void mocifyEditConf(String editConfFilePath) {
        System.out.println("***************** curser landed in to mocifyEditConf method ***************** ");

        LoggerManager.info("appAdmin_logger", "Curser came here to  modify editConf file " + new Date());


        try {
            // Read the JSON content from the file
            String jsonContent = new String(Files.readAllBytes(Paths.get(editConfFilePath)));

            // Parse the JSON content into a JSONObject
            JSONObject jsonObject = new JSONObject(jsonContent);

            JSONObject responseAPI = jsonObject.getJSONObject("responseAPI");
            responseAPI.put("url", "https://" + (getApplicationName() + getAppPurpose()).toLowerCase() + ".apps.example/bramezo");


            Files.write(Paths.get(editConfFilePath), jsonObject.toString().getBytes());
            System.out.println("Value updated successfully.");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Runs one external program with the spin-off fields exported as environment variables and
     * returns its exit code. It returns 1 when the program cannot be started or when reading or
     * waiting fails. Output lines are printed and logged as they arrive.
     */
    public int runBuildScript(String cmd) {
        System.out.println("getBundleId=======>>while setting in to the env var....>>>" + getBundleId());
        LoggerManager.info("appAdmin_logger", "getBundleId=======>>while setting in to the env var....>>>" + getBundleId() + new Date());
        LoggerManager.info("appAdmin_logger", "get MongoDB Details..>>>" + getCPmongoDB() + new Date());
        LoggerManager.info("appAdmin_logger", "get CpSpinoffid Details..>>>" + getCpSpinnoffApp_id() + new Date());
        // The whole string is used as the program path; no argument splitting is done, so cmd
        // cannot carry arguments.
        ProcessBuilder pb = new ProcessBuilder(cmd);
        int exitCode = 1;

        try {
            pb.environment().put("spinnOffAppId", Integer.toString(getId()));
            pb.environment().put("bundleId", getBundleId());
            pb.environment().put("appConfigName", (getAppConfigName() != null) ? getAppConfigName() : "");
            pb.environment().put("pulledResources_temp_dump", pulledResourcePath + getApplicationName());
            pb.environment().put("efsFolderPath", (getEfsFolderPath() != null) ? getEfsFolderPath() : "");
            // efsId is exported without a null check, unlike the neighboring fields.
            pb.environment().put("efsId", getEfsId());
            pb.environment().put("versionToSync", (getVersionSeletedToSync() != null) ? getVersionSeletedToSync() : "");
            pb.environment().put("cpSpinnoffApp_id", (getCpSpinnoffApp_id() != null) ? getCpSpinnoffApp_id() : "");
            pb.environment().put("CpmongoDB", (getCPmongoDB() != null) ? getCPmongoDB() : "");
            // Merging stderr into stdout and draining it fully before waitFor keeps the child from
            // blocking on a full output pipe.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                System.out.println("line=====>>>" + line);
                LoggerManager.info("appAdmin_logger", line + "<<<<<========>>>" + new Date());
            }
            exitCode = process.waitFor();
            System.out.println("exitCode :" + exitCode);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return exitCode;
    }


    /**
     * Runs a program with only fileName exported. Its exit code is printed but not returned, and
     * exceptions are printed.
     */
    public void runBuildScript(String cmd, String fileName) {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        try {
            pb.environment().put("fileName", fileName);

            pb.redirectErrorStream(true);
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                System.out.println("line=====>>>" + line);
                LoggerManager.info("appAdmin_logger", line + "<<<<<========>>>" + new Date());
            }
            int exitCode = process.waitFor();
            System.out.println("exitCode :" + exitCode);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs the promotion script with the source and destination ids and names, the pulled-resource
     * path, both Mongo connection sets, the cleanup script path and bundleId. It returns the
     * script's exit code, or 1 if starting, reading or waiting fails.
     */
    public int runBuildScript(int idFromPromoting, String appFromPromoting) {
        int exitCode = 1;
        ProcessBuilder pb = new ProcessBuilder(promoteScriptPath);
        try {
            pb.environment().put("sourceSpinnOffAppId", Integer.toString(idFromPromoting));
            pb.environment().put("DestSpinnOffAppId", Integer.toString(getId()));
            pb.environment().put("SoureAppName", appFromPromoting);
            pb.environment().put("DestAppName", getApplicationName());
            pb.environment().put("pulledResourcePath", pulledResourcePath);
            pb.environment().put("parent_mongo_ip", parent_mongo_ip);
            pb.environment().put("parent_mongo_dataBaseName", parent_mongo_dataBaseName);
            pb.environment().put("parent_mongo_user", parent_mongo_user);
            pb.environment().put("parent_mongo_password", parent_mongo_password);
            pb.environment().put("spinoff_mongo_ip", spinoff_mongo_ip);
            pb.environment().put("spinoff_mongo_user", spinoff_mongo_user);
            pb.environment().put("spinoff_mongo_password", spinoff_mongo_password);
            pb.environment().put("mongoCleanupScriptPath", mongoCleanupScriptPath);
            pb.environment().put("bundleId",getBundleId());

            pb.redirectErrorStream(true);
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                System.out.println("line=====>>>" + line);
                LoggerManager.info("appAdmin_logger", line + "<<<<<========>>>" + new Date());
            }
            exitCode = process.waitFor();
            System.out.println("exitCode :" + exitCode);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return exitCode;

    }

    /**
     * Sets Mongo connection fields and the "_db" database name on the root of mongoConfig.json.
     * The root must be a non-empty JSON object; an empty one only logs a message, and an array
     * root fails the ObjectNode cast with a ClassCastException that is not caught here.
     */
    public void jsonConfigModifier_LamdaMongoConfig(String filePath) throws Exception {

        System.out.println("curser came here to jsonConfigModifier......................................");
        LoggerManager.info("appAdmin_logger", "Curser came here at jsonConfigModifier_LamdaMongoConfig method to modify MongoConfig" + new Date());

        try {


            new AdminAppServices();


            File jsonFile = new File(filePath);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonArray = objectMapper.readValue(jsonFile, JsonNode.class);


            if (jsonArray.size() >= 1) {

                ((ObjectNode) jsonArray).put("ip", MONGO_IP);
                ((ObjectNode) jsonArray).put("port", MONGO_PORT);
                ((ObjectNode) jsonArray).put("user", MONGO_USER);
                ((ObjectNode) jsonArray).put("password", MONGO_PWD);
                ((ObjectNode) jsonArray).put("databaseName", ("z" + getApplicationName() + "_" + getAppPurpose() + "_db").toLowerCase());

                objectMapper.writeValue(jsonFile, jsonArray);
                System.out.println("Values changed successfully.");
            } else {
                LoggerManager.info("Invalid JSON format: Expected an array of a single object." + new Date());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Points database.pool in postgresConfig.json at the UMS Postgres settings. The same host is
     * used for the host, writeHost and readHost keys. The root must be non-empty and contain
     * "database" with a "pool" object, otherwise a null node is dereferenced.
     */
    public void jsonConfigModifier_LamdaPostgresConfig(String filePath) throws IOException {
        System.out.println("filePath inside jsonConfigModifier_LamdaPostgresConfig====>>" + filePath);
        System.out.println("curser came here to jsonConfigModifier......................................");
        LoggerManager.info("appAdmin_logger", "Curser came here at jsonConfigModifier_LamdaPostgresConfig method to modify PostgresConfig" + new Date());
        try {

            File jsonFile = new File(filePath);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonArray = objectMapper.readValue(jsonFile, JsonNode.class);


            if (jsonArray.size() >= 1) {
                JsonNode objectNode_lambdaFuncConfig = jsonArray.get("database");
                JsonNode objectNode_lambdaFuncConfig_pool = objectNode_lambdaFuncConfig.get("pool");


                // These are the UMS-specific Postgres keys, distinct from the general pg.*
                // settings used by the admin and pool rewrites.
                String pg_ums_con_ip = bramezoConfigProp.getProperty("pg.ums.con_ip") != null ? bramezoConfigProp.getProperty("pg.ums.con_ip") : "";
                String pg_ums_con_port = bramezoConfigProp.getProperty("pg.ums.con_port") != null ? bramezoConfigProp.getProperty("pg.ums.con_port") : "";
                String pg_ums_db_user_name = bramezoConfigProp.getProperty("pg.ums.db_user_name") != null ? bramezoConfigProp.getProperty("pg.ums.db_user_name") : "";
                String pg_ums_db_password = bramezoConfigProp.getProperty("pg.ums.db_password") != null ? bramezoConfigProp.getProperty("pg.ums.db_password") : "";


                ((ObjectNode) objectNode_lambdaFuncConfig_pool).put("database", ("z" + getApplicationName() + "_" + getAppPurpose()).toLowerCase() + "_dwdb");
                ((ObjectNode) objectNode_lambdaFuncConfig_pool).put("host", pg_ums_con_ip);
                ((ObjectNode) objectNode_lambdaFuncConfig_pool).put("writeHost", pg_ums_con_ip);
                ((ObjectNode) objectNode_lambdaFuncConfig_pool).put("readHost", pg_ums_con_ip);
                ((ObjectNode) objectNode_lambdaFuncConfig_pool).put("user", pg_ums_db_user_name);
                ((ObjectNode) objectNode_lambdaFuncConfig_pool).put("password", pg_ums_db_password);
                ((ObjectNode) objectNode_lambdaFuncConfig_pool).put("port", pg_ums_con_port);


                objectMapper.writeValue(jsonFile, jsonArray);
                System.out.println("Values changed successfully.");
            } else {
                System.out.println("Invalid JSON format: Expected an array of a single object.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets s3FileDir on the root object of directory.json to applicationName in its original case,
     * unlike the lower-cased upload folders elsewhere.
     */
    public void jsonConfigModifier_LamdadirectoryConfig(String filePath) throws IOException {

        System.out.println("curser came here to jsonConfigModifier......................................");
        LoggerManager.info("appAdmin_logger", "Curser came here at jsonConfigModifier_LamdadirectoryConfig method to modify directoryConfig" + new Date());
        try {

            File jsonFile = new File(filePath);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonArray = objectMapper.readValue(jsonFile, JsonNode.class);


            if (jsonArray.size() >= 1) {
                ((ObjectNode) jsonArray).put("s3FileDir", applicationName);

                objectMapper.writeValue(jsonFile, jsonArray);
                System.out.println("Values changed successfully.");
            } else {
                System.out.println("Invalid JSON format: Expected an array of a single object.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void jsonConfigModifier_globalBramezoConfig(String filePath) throws IOException {
        LoggerManager.info("appAdmin_logger", "Curser came here at jsonConfigModifier_globalBramezoConfig method to modify GlobalBramezoConfig" + new Date());

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(new File(filePath));

            // Modify the "baseURL" value
            ((ObjectNode) rootNode).put("baseURL", "https://" + (getParentURL() + "/bramezo/#/custom/customer-portal"));

            // Write the updated JSON back to the file
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(new File(filePath), rootNode);

            System.out.println("baseURL value updated successfully!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the locally uploaded bucket credentials into the s3Data object of s3Config.json and
     * sets Folder to the lower-cased name plus "/universe_container/". The root must be non-empty
     * and contain s3Data.
     */
    public void jsonConfigModifier_s3Config(String filePath) throws IOException {
        LoggerManager.info("appAdmin_logger", "Curser came here at jsonConfigModifier_s3Config method to modify S3Config" + new Date());
        try {
            File jsonFile = new File(filePath);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonArray = objectMapper.readValue(jsonFile, JsonNode.class);


            if (jsonArray.size() >= 1) {

                JsonNode objectNode_s3Data = jsonArray.get("s3Data");

                String s3BucketName_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketName_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketName_localUploaded") : "";
                String s3AccessKey_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3AccessKey_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3AccessKey_localUploaded") : "";
                String s3SecretKey_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3SecretKey_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3SecretKey_localUploaded") : "";
                String s3BucketRegion_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketRegion_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketRegion_localUploaded") : "";


                ((ObjectNode) objectNode_s3Data).put("accessKeyId", s3AccessKey_localUploaded);
                ((ObjectNode) objectNode_s3Data).put("secretAccessKey", s3SecretKey_localUploaded);
                ((ObjectNode) objectNode_s3Data).put("region", "");
                ((ObjectNode) objectNode_s3Data).put("Bucket", s3BucketName_localUploaded);
                ((ObjectNode) objectNode_s3Data).put("Folder", getApplicationName().toLowerCase() + "/universe_container/");


                objectMapper.writeValue(jsonFile, jsonArray);
                System.out.println("Values changed successfully.");
            } else {
                System.out.println("Invalid JSON format: Expected an array of a single object.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets applicationName on the single object of logger_config.json; any other shape prints a
     * message and leaves the file unchanged.
     */
    public void loggerConfigModifier(String filePath) throws IOException {

        LoggerManager.info("appAdmin_logger", "Curser came here to update configuration at loggerConfigModifier method " + new Date());

        System.out.println("curser came here to loggerConfigModifier......................................");

        try {
            File jsonFile = new File(filePath);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonArray = objectMapper.readValue(jsonFile, JsonNode.class);

            if (jsonArray.isArray() && jsonArray.size() == 1) {
                JsonNode objectNode = jsonArray.get(0);
                ((ObjectNode) objectNode).put("applicationName", getApplicationName());
                objectMapper.writeValue(jsonFile, jsonArray);
                System.out.println("Values changed successfully.");
            } else {
                System.out.println("Invalid JSON format: Expected an array of a single object.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


    }


    /**
     * Rewrites admin_con_info.json for CustomerPortal. Every object in the array gets the Postgres
     * settings, the present URL and the root database name, plus five appended child_applications
     * entries. Entries are appended, not replaced, so a second run adds five more to each object.
     * A missing child_applications array raises a JSONException that is caught, and the file is
     * not written.
     */
    public void jsonConfigModifier_cp(String filePath) throws IOException, JSONException {
        try {
            // Read the configuration from the file
            String configFileContent = new String(Files.readAllBytes(Paths.get(filePath)));

            // Parse the configuration into a JSONArray
            JSONArray configArray = new JSONArray(configFileContent);

            // Modify the configuration values
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject configObject = configArray.getJSONObject(i);

                configObject.put("con_ip", pg_con_ip);
                configObject.put("con_port", pg_con_port);
                configObject.put("db_user_name", pg_db_user_name);
                configObject.put("db_password", pg_db_password);
                configObject.put("present_application_url", "https://" + (getApplicationName() + getAppPurpose()).toLowerCase() + ".apps.example/");
                configObject.put("db_name", ("z" + getApplicationName() + "_" + getAppPurpose() + "_root").toLowerCase());

                // The list is rebuilt for each config object. Each listed product line gets its
                // own child URL; for example "Demo", "QA" and "AnG" give a host beginning
                // "demoqaang".
                BasicDBList prodLineList = new BasicDBList();
                prodLineList.add("UMS");
                prodLineList.add("Srijn");
                prodLineList.add("AnG");
                prodLineList.add("PD");
                prodLineList.add("GRC");

                for (Object prodLine : prodLineList) {
                    JSONObject extraChildApp = new JSONObject();
                    extraChildApp.put("application_url", "https://" + (getApplicationName() + getAppPurpose() + prodLine).toLowerCase() + ".apps.example/");
                    extraChildApp.put("create_user_in_admin", true);
                    extraChildApp.put("create_user_in_orgHierarchy", false);
                    extraChildApp.put("logout_user_in_child_applications", true);
                    extraChildApp.put("login_user_name", "portaluser");
                    extraChildApp.put("login_password", "<LOGIN_PASSWORD>");
                    JSONArray childApplications = configObject.getJSONArray("child_applications");
                    childApplications.put(extraChildApp);
                }
            }

            // Write the modified configuration back to the file
            FileWriter fileWriter = new FileWriter(filePath);
            fileWriter.write(configArray.toString(4)); // Pretty printing the JSON with an indentation of 4 spaces
            fileWriter.flush();
            fileWriter.close();

            System.out.println("Configuration updated successfully.");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

}

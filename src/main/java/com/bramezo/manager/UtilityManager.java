/*
 * Handles request actions passed in as ActionEvent, and offers static helpers that other managers
 * call. The upload actions read Excel, tab-separated or document files from disk and check them
 * against expected headers or configuration. They turn rows into thread documents, which are saved
 * through ThreadManager, through MessagingManager or by direct Mongo inserts on the inherited
 * m_mongoMgr. The notification actions wrap a payload in a one-element list, set it on the event
 * as the src parameter and hand the event to AlertManager. Many methods pass state to the next
 * callee by setting parameters on the shared event, so the order of setParameter calls before each
 * save matters.
 */
package com.bramezo.manager;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManager;
import com.bramezo.customLanding.importConfigManager.ImportUtility;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.init.StartUpInitializer;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.utils.UserUtils;
import com.bramezo.web.utils.ActionEvent;
import com.bramezo.web.CustomUploadManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * m_mongoMgr is used here but not declared here, so it is inherited through ServiceManager. The
 * constructor only delegates, and it passes on anything the parent constructor throws.
 */
public class UtilityManager extends ServiceManager {

    public UtilityManager() throws Exception {
        super();
    }

    /**
     * A process-wide cache keyed by template id and filled by setHtmlSanitizeData. Each value
     * holds isHtmlSanitizeRequired and allowedTag. The field is static and public, so every
     * instance and thread shares it, and its writer locks on the class.
     */
    public static BasicDBObject setSanitizeData = new BasicDBObject();
    /**
     * Used by readXlsxWorkbookForBulkUpload to render non-date numeric cells as the text Excel
     * shows. For example, 42 in a General cell gives "42" rather than "42.0".
     */
    DataFormatter formatter = new DataFormatter();
    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

    /**
     * importUtilityInternalMethod uses this per-instance ThreadManager for saveThread and
     * saveBoxThread. The other methods create their own ThreadManager.
     */
    ThreadManager tManager = new ThreadManager();

    /**
     * Reports whether fileName exists under filePath and replies with {"data":{success, errMsg}},
     * adding filePath only on success so the client learns which directory held the file. Ordinary
     * failures are not thrown. A missing session, empty parameters, a missing file or an exception
     * each give success false with its own errMsg.
     */
    public void isFileExists(ActionEvent event) throws Exception {
        BasicDBObject respObj = new BasicDBObject();
        BasicDBObject data = new BasicDBObject();
        boolean success = false;
        String errMsg = "";
        try {
            HttpSession session = event.getHttpRequest().getSession(false);
            // getSession(false) never creates a session. A caller without one therefore gets
            // "Session is not Available..." rather than a new, empty session.
            if (session != null) {
                String fileName = event.getHttpRequest().getParameter("fileName");
                String filePath = event.getHttpRequest().getParameter("filePath");
                if (filePath != null && filePath.length() > 0 && fileName != null && fileName.length() > 0) {
                    // filePath may be a JSON array of candidate directories; take the first one holding the file
                    try {
                        JSONParser parser = new JSONParser();
                        // A plain path is not valid JSON, so parse throws and the catch keeps
                        // filePath as it was given. A value that parses to something other than an
                        // array fails the cast and is handled the same way.
                        JSONArray arr = (JSONArray) parser.parse(filePath);
                        if (arr.size() > 0) {
                            // The first directory that holds the file wins: with ["/a","/b"] and
                            // the file only in /b, filePath becomes /b. If no entry has the file,
                            // filePath keeps the raw JSON text, and the check below uses that text
                            // as the directory.
                            for (Object pathObj : arr) {
                                File f = new File(pathObj.toString(), fileName);
                                if (f.exists()) {
                                    filePath = pathObj.toString();
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Single FilePath");
                    }
                    // This check serves both cases. filePath is now either the matching directory
                    // or the unchanged parameter.
                    File file = new File(filePath, fileName);
                    if (file.exists()) {
                        success = true;
                        data.append("success", success).append("errMsg", errMsg).append("filePath", filePath);
                        respObj.append("data", data);
                        event.getWriter().println(respObj.toString());
                    } else {
                        errMsg = "Sorry!!! File Does Not Exists...";
                        data.append("success", success).append("errMsg", errMsg);
                        respObj.append("data", data);
                        event.getWriter().println(respObj.toString());
                    }
                } else {
                    errMsg = "There is some error in FilePath or FileName...";
                    data.append("success", success).append("errMsg", errMsg);
                    respObj.append("data", data);
                    event.getWriter().println(respObj.toString());
                }

            } else {
                errMsg = "Session is not Available...";
                data.append("success", success).append("errMsg", errMsg);
                respObj.append("data", data);
                event.getWriter().println(respObj.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.error("Error Info doPost()-->" + ex.toString());
            errMsg = "Some Error Occured...";
            data.append("success", success).append("errMsg", errMsg);
            respObj.append("data", data);
            event.getWriter().println(respObj.toString());
        }
    }

    /**
     * Builds a new singleton thread document with empty documents, dashboards, recipients and
     * configData. The thread id is taken from thread_id_seq before the try, so the sequence
     * advances even if building the document fails. The caller's recentData is changed in place:
     * it gains createdAt and bramezoUID, and the same object is stored as the thread's recentData.
     * The owner comes from the ownerId argument, and no ownerName or ownerEmail is set.
     */
    @Deprecated
    public static BasicDBObject getThreadBody(int bundleId, int templateId, String templateName, String ownerId, BasicDBObject recentData) {
        BasicDBObject threadBody = new BasicDBObject();
        MongoDBManager m_manager = MongoDBManager.getInstance();
        int threadId = m_manager.getSequenceNextVal("thread_id_seq");
        try {

            // Inside recentData, createdAt is the ISO string from
            // getCurrentDateTimeInGMT_ISO_format. The thread-level createdAt and modifiedOn below
            // are Date objects.
            recentData.append("createdAt", UtilityManager.getCurrentDateTimeInGMT_ISO_format().getString("iso"));
            threadBody.append("ownerId", ownerId);
            threadBody.append("id", threadId);
            threadBody.append("bundleId", bundleId);
            threadBody.append("truncated", false);
            threadBody.append("active", true);
            threadBody.append("createdAt", new Date());
            threadBody.append("isTrash", false);
            threadBody.append("replyCount", 0);
            threadBody.append("templateId", templateId);
            threadBody.append("templateName", templateName);
            threadBody.append("documents", new BasicDBList());
            threadBody.append("dashboards", new BasicDBList());
            threadBody.append("configData", new BasicDBObject());
            threadBody.append("recentData", recentData.append("bramezoUID", threadId));
            threadBody.append("singleTon", true);
            threadBody.append("recipients", new BasicDBList());
            threadBody.append("modifiedOn", new Date());
        } catch (Exception ex) {
            System.out.println("Exception occured in getThreadBody() -->" + ex.toString());
        }
        return threadBody;
    }

    /**
     * Builds the same document as the deprecated overload, but takes the owner id, name and email
     * from the session user through getCurrentUserDetails. If the session has no usable
     * userProfileInfo, that helper returns {}, so all three owner fields are stored as null and no
     * error is raised. recentData is changed in place, and bulkUploadInternalMethod reads it back
     * from the returned body.
     */
    public static BasicDBObject getThreadBody(ActionEvent event, int bundleId, int templateId, String templateName, String ownerId, BasicDBObject recentData) {
        BasicDBObject threadBody = new BasicDBObject();
        MongoDBManager m_manager = MongoDBManager.getInstance();
        // The sequence call sits outside the try, so a failure there propagates to the caller.
        // Failures after it are only printed, and the partly built body is returned.
        int threadId = m_manager.getSequenceNextVal("thread_id_seq");
        try {

            recentData.append("createdAt", UtilityManager.getCurrentDateTimeInGMT_ISO_format().getString("iso"));

            BasicDBObject senderProfile = getCurrentUserDetails(event);
            String ownerIdStr = senderProfile.getString("idStr");
            String ownerNameStr = senderProfile.getString("name");
            String ownerEmailStr = senderProfile.getString("primaryEmailId");
            threadBody.append("ownerId", ownerIdStr);
            threadBody.append("ownerName", ownerNameStr);
            threadBody.append("ownerEmail", ownerEmailStr);
            threadBody.append("id", threadId);
            threadBody.append("bundleId", bundleId);
            threadBody.append("truncated", false);
            threadBody.append("active", true);
            // These Date values sit beside the ISO string that createdAt holds inside recentData.
            threadBody.append("createdAt", new Date());
            threadBody.append("isTrash", false);
            threadBody.append("replyCount", 0);
            threadBody.append("templateId", templateId);
            threadBody.append("templateName", templateName);
            threadBody.append("documents", new BasicDBList());
            threadBody.append("dashboards", new BasicDBList());
            threadBody.append("configData", new BasicDBObject());
            // recentData ends up holding bramezoUID equal to the thread id, so the thread and its
            // data carry the same number.
            threadBody.append("recentData", recentData.append("bramezoUID", threadId));
            threadBody.append("singleTon", true);
            threadBody.append("recipients", new BasicDBList());
            threadBody.append("modifiedOn", new Date());
        } catch (Exception ex) {
            System.out.println("Exception occured in getThreadBody() -->" + ex.toString());
        }
        return threadBody;
    }

    /**
     * Loads the template whose id equals templateId and caches its sanitize settings in
     * setSanitizeData. The query compares id with a String, so it only finds templates whose id is
     * stored as that string. A missing isHtmlSanitizeRequired counts as false and a missing
     * allowedTag as an empty list. A second call for the same templateId replaces the earlier
     * entry, because append puts by key.
     */
    public void setHtmlSanitizeData(String templateId) {
        DBObject object = new BasicDBObject();
        object.put("id", templateId);
        DBObject templateData = m_mongoMgr.findOne(object, MongoCollection.TEMPLATE.getCollectionName());
        boolean isHtmlSanitizeRequired = templateData.get("isHtmlSanitizeRequired") == null ? false : (boolean) templateData.get("isHtmlSanitizeRequired");
        BasicDBList allowedTag = (BasicDBList) templateData.get("allowedTag") == null ? new BasicDBList() : (BasicDBList) templateData.get("allowedTag");
        // The lock is on the class because setSanitizeData is static. An instance lock would not
        // keep out writers running on other instances.
        synchronized (UtilityManager.class) {
            UtilityManager.setSanitizeData.append(templateId, new BasicDBObject().append("isHtmlSanitizeRequired", isHtmlSanitizeRequired)
                    .append("allowedTag", allowedTag));
        }
    }

    /**
     * Saves one singleton thread through ThreadManager.customSaveThread. bundleId, templateId and
     * a template JSON reach it only as event parameters, so they must be set before the call.
     * recentData becomes infoData, configData is passed unchanged, and the template is marked
     * inactive and public. Failures are printed and logged but not rethrown, so the caller cannot
     * tell whether a thread was saved.
     */
    public void saveCustomThread(ActionEvent event, String templateName, String templateId, String bundleId, BasicDBObject recentData, BasicDBObject configData) throws Exception {
        try {
            System.out.println("saveChildThread >>>>>>>>>>>");
            event.setParameter("bundleId", bundleId);
            event.setParameter("templateId", templateId);
            ThreadManager tm = new ThreadManager();
            BasicDBObject dataObj = new BasicDBObject();

            dataObj.put("infoData", recentData);
            dataObj.put("configData", configData);
            dataObj.put("title", templateName);
            dataObj.put("about", "");
            dataObj.put("templateName", templateName);
            dataObj.put("recipients", "");
            dataObj.put("singleTon", true);
            dataObj.put("active", false);
            dataObj.put("isPublicThread", true);
            dataObj.put("id", templateId);

            // This replaces the event's template parameter, so any earlier template value on the
            // same event is lost.
            event.setParameter("template", dataObj.toString());
            synchronized (tm) {
                tm.customSaveThread(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.toString());
        }
    }

    /**
     * Removes HTML from the whole JSON text of threadRecentData, keys and values alike, keeping
     * only the tags in allowedTags. The result is parsed back into a new BasicDBObject. Every
     * element of allowedTags must be a String, because toArray into a String[] throws
     * ArrayStoreException otherwise. The cleaned text must still be valid JSON for JSON.parse to
     * succeed. The input object is not modified.
     */
    public BasicDBObject getSanitizeData(BasicDBObject threadRecentData, BasicDBList allowedTags) {
        String[] allowedAllTags = allowedTags.toArray(new String[allowedTags.size()]);
        String recentDataStr = threadRecentData.toString();
        Whitelist whitelist = Whitelist.none().addTags(allowedAllTags);
        String safeData = recentDataStr;
        // Jsoup escapes <, > and & in text, which would hide encoded markup from later passes. The
        // loop unescapes them and cleans again until a pass changes nothing. For example,
        // "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>" after the first pass and "x" after the second
        // if b is not allowed. A third pass leaves "x" unchanged and ends the loop.
        do {
            recentDataStr = safeData;
            safeData = Jsoup.clean(recentDataStr, whitelist).replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
        } while (!safeData.equals(recentDataStr));
        threadRecentData = (BasicDBObject) JSON.parse(safeData);
        return threadRecentData;
    }

    public void createLetterThread(ActionEvent event) throws Exception {
        String FS = File.separator;
        String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
        Properties props = new Properties();
        props.load(new StringReader(configFile));
        try {
            System.out.println("-----------------------Inside createLetterThread ----------------");
            JSONObject letterData = new JSONObject();
            org.json.JSONArray valuesArr = new org.json.JSONArray();
            JSONObject values = new JSONObject();
            // A missing data object becomes {}, so the payload still carries values[0].recentData.
            BasicDBObject data = event.getBasicDBObject("data") == null ? new BasicDBObject() : event.getBasicDBObject("data");
            values.put("recentData", data);
            valuesArr.put(values);
            String policyEventKey = event.getString("policyEventKey");
            // A null or empty policyEventKey falls back to LetterCreator, which is sent as appKey.
            if (policyEventKey == null || policyEventKey.equalsIgnoreCase("")) {
                policyEventKey = "LetterCreator";
            }
            System.out.println("-----------------------policyEventKey : " + policyEventKey);
            letterData.put("value", new JSONObject().put("values", valuesArr));
            letterData.put("appKey", policyEventKey);
            letterData.put("event", "insert");
            letterData.put("letterTemplateId", event.getInt("letterTemplateId"));
            letterData.put("recipientName", event.getString("recipientName"));
            letterData.put("recipientEmailId", event.getString("recipientEmailId"));
            letterData.put("sourceThreadId", event.getInt("sourceThreadId"));
            HttpSession session = event.getSession(false);
            // Needs an existing session whose userProfileInfo prints as JSON that org.json can
            // parse. A null session or attribute throws into the catch, so no request is sent.
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            letterData.put("senderProfile", senderProfile);
            org.json.JSONArray src = new org.json.JSONArray();
            src.put(letterData);
            String USER_AGENT = "Mozilla/5.0";
            String url = "http://" + props.getProperty("Host") + ":" + props.getProperty("Port") + "/" + props.getProperty("Application") + "/";
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            // add request header
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            // URL-encoding with UTF-8 keeps the JSON as a single form value. writeBytes below
            // writes only the low byte of each char. That is enough, because URL-encoded text is
            // pure ASCII.
            String urlParameters = "details=" + URLEncoder.encode(src.toString(), "UTF-8");
            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // This call performs the exchange. For a 4xx or 5xx status, the getInputStream call
            // below throws IOException, and the catch only logs it.
            con.getResponseCode();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Error Info doPost()-->" + e.toString());
            String errMsg = "Some Error Occured...";
            System.out.println(errMsg);
        }

    }

    /**
     * Replies with {"data": [...], "success"} listing every regular file below the path parameter,
     * gathered through listOfFiles. A missing path parameter makes new File throw and gives
     * success false. An unreadable or missing directory is caught inside listOfFiles, so it still
     * gives success true with whatever entries were collected.
     */
    public static void getFolderFileTree(ActionEvent event) throws Exception {
        BasicDBObject respObj = new BasicDBObject();

        BasicDBList list = new BasicDBList();
        try {
            String path = event.getParameter("path");
            File file = new File(path);
            list = listOfFiles(file, list);
            System.out.println("list : " + list);
            respObj.append("data", list).append("success", true);
        } catch (Exception e) {
            e.printStackTrace();
            respObj.append("data", list).append("success", false);
        }
        event.getWriter().println(respObj.toString());
    }

    /**
     * Adds one entry per regular file under dirPath to list and returns that same list, walking
     * subdirectories depth-first in listFiles order. Each entry holds the absolute path and a size
     * in kilobytes, computed as bytes / 1024 + 1 in integer arithmetic. So 0 bytes gives 1, 1023
     * gives 1, 1024 gives 2 and 2048 gives 3. Anything that is not a regular file is recursed
     * into.
     */
    public static BasicDBList listOfFiles(File dirPath, BasicDBList list) {
        try {
            // listFiles returns null when the path is not a readable directory. The for loop then
            // throws NullPointerException, and the catch returns the list as filled so far. A
            // recursive call catches its own failure, so a bad subdirectory ends only its own walk
            // and the parent continues.
            File[] filesList = dirPath.listFiles();
            for (File file : filesList) {
                if (file.isFile()) {
                    BasicDBObject obj = new BasicDBObject();

                    String filePath = file.getAbsolutePath();
                    Path path = Paths.get(filePath);
                    long fileSize = Files.size(path);
                    obj.append("filePath", filePath).append("fileSize", (fileSize / 1024) + 1);
                    list.add(obj);
                } else {
                    listOfFiles(file, list);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;

    }

    /**
     * Sends the event's data object as an alertEmail newNotification through AlertManager and
     * replies with {"data":{success, errMsg}}. The payload is a one-element list placed on the
     * event as the src parameter, and senderProfile is the session user's profile turned into a
     * string. Without a session or userProfileInfo, the profile lookup throws and the reply
     * reports failure.
     */
    public static void sendMailUsingAlertEngine(ActionEvent event) throws Exception {
        System.out.println("\n\n 0.1 --> sendMailUsingAlertEngine() is called .......");
        String errMsg = "";
        BasicDBObject respObj = new BasicDBObject();
        BasicDBObject dataObj = new BasicDBObject();
        try {
            HttpSession session = event.getSession(false);
            BasicDBObject eventThreadObj = event.getBasicDBObject("data");
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("data", eventThreadObj).append("senderProfile", senderProfile.toString());
            data.put("appKey", "alertEmail");
            data.put("event", "newNotification");
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            event.setParameter("src", src.toString());
            System.out.println("0.2 --> calling executeAlertEnginePolicy() ...");
            alert_mgr.executeAlertEnginePolicy(event);
            dataObj.append("success", true).append("errMsg", errMsg);
            respObj.append("data", dataObj);
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = "Error occurred during sending the Notification...";
            dataObj.append("success", false).append("errMsg", errMsg);
            respObj.append("data", dataObj);
        }
        event.getWriter().println(respObj.toString());
    }

    /**
     * Builds the same payload as sendMailUsingAlertEngine plus alertMethodName, which is set both
     * inside the payload and as its own event parameter. Nothing is written to the response, and
     * errors are only printed, so the caller gets no result either way.
     */
    public static void sendMailUsingAlertEngine_with_noResponse(ActionEvent event, String alertMethodName) {
        System.out.println("\n\n 0.1 --> sendMailUsingAlertEngine_with_noResponse() is called .......");
        String errMsg = "";
        BasicDBObject respObj = new BasicDBObject();
        BasicDBObject dataObj = new BasicDBObject();
        try {
            HttpSession session = event.getSession(false);
            BasicDBObject eventThreadObj = event.getBasicDBObject("data");
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("data", eventThreadObj).append("senderProfile", senderProfile.toString());
            data.put("appKey", "alertEmail");
            data.put("event", "newNotification");
            data.put("alertMethodName", alertMethodName);

            AlertManager alert_mgr = new AlertManager();

            BasicDBList src = new BasicDBList();
            src.add(data);
            event.setParameter("src", src.toString());
            System.out.println("0.2 --> calling executeAlertEnginePolicy() ...");
            event.setParameter("alertMethodName", alertMethodName);
            alert_mgr.executeAlertEnginePolicy(event);

        } catch (Exception e) {
            e.printStackTrace();
            errMsg = "Error occurred during sending the Notification...";
            System.out.println("errMsg -->" + errMsg);
        }
    }

    /**
     * Forwards alertData to AlertManager with event create/update and the current user as
     * senderProfile. alertData keys are appended after those two, so an alertData entry named
     * event or senderProfile replaces the default. Nothing is sent without a session or with empty
     * alertData. Being static synchronized, calls from all instances run one at a time on the
     * class lock. Exceptions are printed and swallowed.
     */
    public static synchronized void sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod(ActionEvent event, BasicDBObject alertData) {
        try {
            event.getLOGGER().info("\n\n\n----------------------------------Inside sendNotificationUsingAlertEngine_with_noResponse_without_alertMethod ----------------------------->");
            HttpSession session = event.getSession(false);
            if (session != null && alertData.size() > 0) {
                // getCurrentUserDetails supplies only idStr, name and primaryEmailId. This
                // senderProfile is therefore narrower than the full profile string the other alert
                // helpers send.
                BasicDBObject data = new BasicDBObject("senderProfile", getCurrentUserDetails(event).toString()).append("event", "create/update");
                for (Object obj : alertData.keySet()) {
                    data.append(obj.toString(), alertData.get(obj));
                }
                BasicDBList src = new BasicDBList();
                src.add(data);
                event.setParameter("src", src.toString());
                new AlertManager().executeAlertEnginePolicy(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the client's data object into the collection named by the collection parameter,
     * after adding the session user's id, name and email and createdAt. The reply is success with
     * the stored object, or success false with {}. If anything throws, the reply is {} with no
     * success field.
     */
    public void createCustomUploadConfThread(ActionEvent event) throws IOException {
        BasicDBObject resObj = new BasicDBObject();
        try {
            BasicDBObject threadObj = event.getBasicDBObject("data");
            String collectionName = event.getParameter("collection");
            BasicDBObject currentUserDetails = UserUtils.getCurrentUserDetails(event);
            String idStr = currentUserDetails.getString("idStr");
            String userName = currentUserDetails.getString("name");
            String primaryEmailId = currentUserDetails.getString("primaryEmailId");
            threadObj.append("owner", idStr).append("username", userName).append("ownerEmail", primaryEmailId)
                    .append("createdAt", new Date());
            Boolean isInserted = m_mongoMgr.insertIntoCollection(collectionName, threadObj);
            if (isInserted) {
                resObj.append("success", isInserted);
                resObj.append("data", threadObj);
            } else {
                resObj.append("success", isInserted);
                resObj.append("data", new BasicDBObject());
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        event.getWriter().print(resObj);
    }

    /**
     * Reads the first sheet of the workbook at filePath and returns its data rows as objects keyed
     * by the first-row headers. Those headers are checked against the expected list, and each cell
     * against optional length limits and mandatory flags. The reply is success true with
     * ExcelData, or success false with msg. An IOException gives success false with no msg. The
     * xlsx and xls branches repeat the same steps on XSSF and HSSF types.
     */
    public void getUploadedExcelData(ActionEvent event) throws IOException {
        BasicDBObject resObj = new BasicDBObject();
        String sourceFileExtension = "";
        String sourceFilePath = event.getParameter("filePath");
        BasicDBList header = event.getBasicDBList("header");
        // headerDataLength and mandatoryFields are positional: entry i applies to column i, and an
        // empty list turns that check off. A non-empty list needs an entry for every column a row
        // has. Otherwise get(cellNum) throws IndexOutOfBoundsException, which is not an
        // IOException and is not caught here.
        BasicDBList headerDataLength = event.getBasicDBList("headerDataLength") != null ? event.getBasicDBList("headerDataLength") : new BasicDBList();
        BasicDBList mandatoryFields = event.getBasicDBList("mandatoryFields") != null ? event.getBasicDBList("mandatoryFields") : new BasicDBList();

        FileInputStream fileInputStream = null;
        Iterator<Row> iterator;
        List excelData = new ArrayList();
        try {
            fileInputStream = new FileInputStream(sourceFilePath);
            Row nextRow;
            XSSFWorkbook workbook = null;
            XSSFSheet firstSheet;
            HSSFWorkbook excelWorkBook = null;
            HSSFSheet excelSheet;
            Iterator rows, cells;
            HSSFRow row;
            HSSFCell cell;
            BasicDBList toSendArray = new BasicDBList();
            BasicDBList excelHeaderList = new BasicDBList();
            String dataLengthMatchMsg = "";
            boolean dataLengthMatchFlag = true;
            // Any dot-separated part equal to xlsx in any case selects the XSSF reader, for
            // example data.XLSX or data.xlsx.tmp. Everything else is opened as the older xls
            // format with HSSF.
            String[] splitedPath = sourceFilePath.split("\\.");
            for (String w : splitedPath) {
                if (w.toLowerCase().equals("xlsx")) {
                    sourceFileExtension = w;
                }
            }

            if (sourceFileExtension.toLowerCase().equals("xlsx")) {
                workbook = new XSSFWorkbook(fileInputStream);
                firstSheet = workbook.getSheetAt(0);
                iterator = firstSheet.iterator();
                while (iterator.hasNext()) {
                    nextRow = iterator.next();
                    List cellData = new ArrayList();
                    // getLastCellNum is one past the last cell index, and CREATE_NULL_AS_BLANK
                    // fills gaps, so row lists hold no nulls. Their lengths can still differ from
                    // row to row, and a row with no cells gives -1 and an empty list.
                    for (int c = 0; c < nextRow.getLastCellNum(); c++) {
                        cellData.add(nextRow.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
                    }
                    excelData.add(cellData);
                }

                for (int rowNum = 0; rowNum < excelData.size(); rowNum++) {
                    List list = (List) excelData.get(rowNum);
                    BasicDBObject toSendRowObj = new BasicDBObject();
                    // Row 0, handled in the else branch, only builds excelHeaderList. Later rows
                    // are mapped onto it by position.
                    if (rowNum != 0) {
                        int cellNum = 0;
                        while (cellNum < list.size()) {
                            Cell cell1 = (Cell) list.get(cellNum);

                            // A blank cell's toString is empty, so a MANDATORY column with no
                            // value stops the row. rowNum counts the header as 0, so the first
                            // data row is reported as row no 1, and the column is reported
                            // 1-based.
                            if (mandatoryFields.size() > 0 && !(mandatoryFields.get(cellNum)).equals(null) && mandatoryFields.get(cellNum).toString().toUpperCase().equals("MANDATORY")) {
                                if (cell1.toString().length() == 0) {
                                    dataLengthMatchFlag = false;
                                    int toShowRowNum = (rowNum);
                                    int toShowColumnNum = (cellNum + 1);
                                    dataLengthMatchMsg = "Mandatory field missing on row no " + toShowRowNum + " and column no " + toShowColumnNum + ".";
                                    // break only leaves this row, and later rows are still
                                    // checked. dataLengthMatchMsg therefore ends up describing the
                                    // last violation found, not the first.
                                    break;
                                }
                            }

                            // Only string cells are length-checked, against their character count:
                            // a limit of 5 accepts "abcde" and rejects "abcdef". Cells of other
                            // types, such as formula cells, add nothing to the row object.
                            if (cell1.getCellType() == CellType.STRING) {
                                if (headerDataLength.size() > 0 && !(headerDataLength.get(cellNum)).equals(null) && Integer.parseInt((headerDataLength.get(cellNum)).toString()) < cell1.getRichStringCellValue().getString().length()) {
                                    dataLengthMatchFlag = false;
                                    int toShowRowNum = (rowNum);
                                    int toShowColumnNum = (cellNum + 1);
                                    dataLengthMatchMsg = "Data length mismatch on row no " + toShowRowNum + " and column no " + toShowColumnNum + ".";
                                    break;
                                }
                                // Keys come from excelHeaderList by position through toString, so
                                // a numeric header cell holding 7 becomes the key "7.0".
                                toSendRowObj.append((excelHeaderList.get(cellNum)).toString(), cell1.getRichStringCellValue().getString());
                            } else if (cell1.getCellType() == CellType.NUMERIC) {
                                toSendRowObj.append((excelHeaderList.get(cellNum)).toString(), cell1.getNumericCellValue());
                            } else if (cell1.getCellType() == CellType.BOOLEAN) {
                                toSendRowObj.append((excelHeaderList.get(cellNum)).toString(), cell1.getBooleanCellValue());
                            }
                            cellNum++;
                        }
                        // A row whose cells were all blank or of unhandled types yields an empty
                        // object and is left out.
                        if (!toSendRowObj.isEmpty()) {
                            toSendArray.add(toSendRowObj);
                        }
                    } else {
                        for (int cellNum = 0; cellNum < list.size(); cellNum++) {
                            Cell cell1 = (Cell) list.get(cellNum);
                            if (cell1.getCellType() == CellType.STRING) {
                                // Only string, numeric and boolean header cells are collected. A
                                // blank or formula header cell is skipped, which shifts every
                                // later header one place left of its column.
                                excelHeaderList.add(cell1.getRichStringCellValue().getString());
                            } else if (cell1.getCellType() == CellType.NUMERIC) {
                                excelHeaderList.add(cell1.getNumericCellValue());
                            } else if (cell1.getCellType() == CellType.BOOLEAN) {
                                excelHeaderList.add(cell1.getBooleanCellValue());
                            }
                        }

                    }
                }
            } else {
                // Same steps as the xlsx branch, using HSSF types.
                excelWorkBook = new HSSFWorkbook(fileInputStream);
                excelSheet = excelWorkBook.getSheetAt(0);
                rows = excelSheet.rowIterator();
                while (rows.hasNext()) {
                    row = (HSSFRow) rows.next();
                    List cellData = new ArrayList();
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        cellData.add(row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
                    }
                    excelData.add(cellData);
                }

                for (int rowNum = 0; rowNum < excelData.size(); rowNum++) {
                    List list = (List) excelData.get(rowNum);
                    BasicDBObject toSendRowObj = new BasicDBObject();
                    if (rowNum != 0) {
                        int cellNum = 0;
                        while (cellNum < list.size()) {
                            HSSFCell cell1 = (HSSFCell) list.get(cellNum);

                            if (mandatoryFields.size() > 0 && !(mandatoryFields.get(cellNum)).equals(null) && mandatoryFields.get(cellNum).toString().toUpperCase().equals("MANDATORY")) {
                                if (cell1.toString().length() == 0) {
                                    dataLengthMatchFlag = false;
                                    int toShowRowNum = (rowNum);
                                    int toShowColumnNum = (cellNum + 1);
                                    dataLengthMatchMsg = "Mandatory field missing on row no " + toShowRowNum + " and column no " + toShowColumnNum + ".";
                                    break;
                                }
                            }

                            if (cell1.getCellType() == CellType.STRING) {
                                if (headerDataLength.size() > 0 && !(headerDataLength.get(cellNum)).equals(null) && Integer.parseInt((headerDataLength.get(cellNum)).toString()) < cell1.getRichStringCellValue().getString().length()) {
                                    dataLengthMatchFlag = false;
                                    int toShowRowNum = (rowNum);
                                    int toShowColumnNum = (cellNum + 1);
                                    dataLengthMatchMsg = "Data length mismatch on row no " + toShowRowNum + " and column no " + toShowColumnNum + ".";
                                    break;
                                }
                                toSendRowObj.append((excelHeaderList.get(cellNum)).toString(), cell1.getRichStringCellValue().getString());
                            } else if (cell1.getCellType() == CellType.NUMERIC) {
                                toSendRowObj.append((excelHeaderList.get(cellNum)).toString(), cell1.getNumericCellValue());
                            } else if (cell1.getCellType() == CellType.BOOLEAN) {
                                toSendRowObj.append((excelHeaderList.get(cellNum)).toString(), cell1.getBooleanCellValue());
                            }
                            cellNum++;
                        }

                        if (!toSendRowObj.isEmpty()) {
                            toSendArray.add(toSendRowObj);
                        }
                    } else {
                        for (int cellNum = 0; cellNum < list.size(); cellNum++) {
                            HSSFCell cell1 = (HSSFCell) list.get(cellNum);
                            if (cell1.getCellType() == CellType.STRING) {
                                excelHeaderList.add(cell1.getRichStringCellValue().getString());
                            } else if (cell1.getCellType() == CellType.NUMERIC) {
                                excelHeaderList.add(cell1.getNumericCellValue());
                            } else if (cell1.getCellType() == CellType.BOOLEAN) {
                                excelHeaderList.add(cell1.getBooleanCellValue());
                            }
                        }
                        System.out.println("list : " + list);

                    }
                }
            }

            System.out.println("toSendArray : " + toSendArray);
            // Headers must match in count and order, compared with equals on the stored values. A
            // numeric header cell, stored as a Double, never equals a String in header even when
            // the text looks the same.
            if (header.size() == excelHeaderList.size()) {
                boolean flag = true;
                String misingHeader = "";
                for (int i = 0; i < header.size(); i++) {
                    if (!header.get(i).equals(excelHeaderList.get(i))) {
                        flag = false;
                        misingHeader = "Header mismatch, " + header.get(i).toString() + " : " + excelHeaderList.get(i).toString();
                        break;
                    }
                }
                // A header mismatch takes precedence over data errors. ExcelData is sent only when
                // both checks pass.
                if (flag) {
                    if (dataLengthMatchFlag) {
                        resObj.append("success", true);
                        resObj.append("ExcelData", toSendArray);
                    } else {
                        resObj.append("success", false);
                        resObj.append("msg", dataLengthMatchMsg);
                    }
                } else {
                    resObj.append("success", false);
                    resObj.append("msg", misingHeader);
                }
            } else {
                resObj.append("success", false);
                resObj.append("msg", "Header count mismatch.");
            }

        } catch (IOException e) {
            resObj.append("success", false);
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
        event.getWriter().print(resObj);
    }

    /**
     * Saves one thread per entry of threadDataArr through a single ThreadManager, reusing the
     * event. The template parameter is rewritten before each customSaveThread call, so each call
     * sees its own entry as infoData. The method needs a session with userProfileInfo. A failure
     * part way through leaves earlier threads saved and replies success false.
     */
    public void createMultipleThread(ActionEvent event) throws IOException {
        BasicDBObject resObj = new BasicDBObject();
        try {

            HttpSession session = event.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            String idStr = senderProfile.getString("idStr");
            String collectionName = event.getParameter("collection");
            Integer bundleId = event.getInt("bundleId");
            Integer templateId = event.getInt("templateId");
            String templateName = event.getString("templateName");
            BasicDBList threadDataArr = event.getBasicDBList("threadDataArr");

            BasicDBList insertedInfo = new BasicDBList();
            ThreadManager tm = new ThreadManager();
            synchronized (tm) {
                for (int i = 0; i < threadDataArr.size(); i++) {
                    BasicDBObject recentData = (BasicDBObject) threadDataArr.get(i);

                    BasicDBObject dataObj = new BasicDBObject();
                    dataObj.put("infoData", recentData);
                    dataObj.put("configData", new BasicDBObject());
                    dataObj.put("title", templateName);
                    dataObj.put("about", "");
                    dataObj.put("templateName", templateName);
                    dataObj.put("recipients", "");
                    dataObj.put("singleTon", true);
                    dataObj.put("active", false);
                    dataObj.put("isPublicThread", true);
                    dataObj.put("id", templateId);

                    event.setParameter("template", dataObj.toString());
                    tm.customSaveThread(event);
                }
            }
            resObj.append("success", true);
            resObj.append("insertedInfo", insertedInfo);
        } catch (Exception e) {
            resObj.append("success", false);
            e.printStackTrace();
        }
        event.getWriter().print(resObj);
    }

    /**
     * Returns the current moment twice: gmt is text in the pattern EEE, dd MMM yyyy HH:mm:ss zzz
     * in GMT. iso is text in yyyy-MM-dd'T'HH:mm:ss.SSSXXX, formatted in the zone that
     * TimeZone.getTimeZone returns for the ID USA. iso is made by parsing gmt back, and the gmt
     * text has no milliseconds, so iso ends in .000 for the same second. On any error both fields
     * are empty strings.
     */
    public static BasicDBObject getCurrentDateTimeInGMT_ISO_format() {
        BasicDBObject resObj = new BasicDBObject();
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdff = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
            SimpleDateFormat sdfIsoFormatt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            sdfIsoFormatt.setTimeZone(TimeZone.getTimeZone("USA"));
            sdff.setTimeZone(TimeZone.getTimeZone("GMT"));
            String gmt = sdff.format(c.getTime());
            c.setTime(sdff.parse(gmt));
            String iso = sdfIsoFormatt.format(c.getTime());
            resObj.append("gmt", gmt);
            resObj.append("iso", iso);

        } catch (Exception e) {
            e.printStackTrace();
            resObj.append("gmt", "");
            resObj.append("iso", "");
        }
        return resObj;
    }

    /**
     * Parses customDate with customFormat in the JVM default zone, then renders it in the same gmt
     * and iso forms as getCurrentDateTimeInGMT_ISO_format. With MM-dd-yyyy, for example, the value
     * is read as local midnight, and gmt shows that midnight shifted to GMT. SimpleDateFormat is
     * lenient by default, so month 13 rolls into the next year instead of failing. A parse failure
     * or a pattern SimpleDateFormat rejects gives empty gmt and iso.
     */
    public static BasicDBObject convertCustomDateTimeInGMT_ISO_format(String customDate, String customFormat) {
        BasicDBObject resObj = new BasicDBObject();
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat(customFormat);
            Date inputDate = inputFormat.parse(customDate);

            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdff = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
            SimpleDateFormat sdfIsoFormatt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            sdfIsoFormatt.setTimeZone(TimeZone.getTimeZone("USA"));
            sdff.setTimeZone(TimeZone.getTimeZone("GMT"));
            String gmt = sdff.format(inputDate);
            c.setTime(sdff.parse(gmt));
            String iso = sdfIsoFormatt.format(c.getTime());
            resObj.append("gmt", gmt);
            resObj.append("iso", iso);

        } catch (Exception e) {
            e.printStackTrace();
            resObj.append("gmt", "");
            resObj.append("iso", "");
        }
        return resObj;
    }

    /**
     * Reads an ISO string with offset, such as the helpers above produce, and formats it with
     * customFormat in the zone looked up for USA. The offset in the input decides the instant, so
     * the zone set on the parser does not change the result. Returns "" if either step fails.
     */
    public static String getCustomDateFromISO(String isoDate, String customFormat) {
        String customDate = "";
        try {
            SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            sdff.setTimeZone(TimeZone.getTimeZone("USA"));
            Date inputDate = sdff.parse(isoDate);

            sdff = new SimpleDateFormat(customFormat);
            sdff.setTimeZone(TimeZone.getTimeZone("USA"));

            customDate = sdff.format(inputDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customDate;
    }

    /**
     * Parses userDateString in the gmt text form and adds hourOrDay hours when type is hour in any
     * case, or days for any other type. The shifted time is returned in gmt and iso forms. For
     * example, 30 with type hour moves 13:00 to 19:00 on the next day, and -2 with type day moves
     * back two days. Calendar.add carries overflow into the larger fields. Bad input gives empty
     * strings.
     */
    public static BasicDBObject getFutureDate(String userDateString, String type, int hourOrDay) {
        BasicDBObject resObj = new BasicDBObject();
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdff = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
            sdff.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat sdfIsoFormatt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            sdfIsoFormatt.setTimeZone(TimeZone.getTimeZone("USA"));
            Date userDate = sdff.parse(userDateString);

            c.setTime(userDate);
            c.add(type.equalsIgnoreCase("hour") ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_MONTH, hourOrDay);
            Date futDate = c.getTime();
            String gmt = sdff.format(futDate);

            c.setTime(sdff.parse(gmt));
            String iso = sdfIsoFormatt.format(c.getTime());
            resObj.append("gmt", gmt);
            resObj.append("iso", iso);
        } catch (Exception e) {
            e.printStackTrace();
            resObj.append("gmt", "");
            resObj.append("iso", "");
        }
        return resObj;
    }

    /**
     * Reads idStr, name and primaryEmailId from the session's userProfileInfo, which must be a
     * Jackson ObjectNode for the cast to work. All three are read before any is stored, so the
     * result is either complete or {}, and callers then get null from getString. A missing field
     * makes get return null, and the getTextValue call on it throws, which also gives {}.
     */
    public static BasicDBObject getCurrentUserDetails(ActionEvent event) {
        BasicDBObject res = new BasicDBObject();
        try {
            HttpSession session = event.getSession(false);
            ObjectNode userProfileInfo = (ObjectNode) session.getAttribute("userProfileInfo");
            String idStr = userProfileInfo.get("idStr").getTextValue();
            String name = userProfileInfo.get("name").getTextValue();
            String primaryEmailId = userProfileInfo.get("primaryEmailId").getTextValue();
            res.append("idStr", idStr);
            res.append("name", name);
            res.append("primaryEmailId", primaryEmailId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Follows the same pattern for lastLoginInfoObj, which must be an org.json JSONObject. A
     * missing key makes getString throw, so the result holds all of user_id, login_time and
     * login_ip, or is empty.
     */
    public static BasicDBObject getLastLoginInfoObj(ActionEvent event) {
        BasicDBObject res = new BasicDBObject();
        try {
            HttpSession session = event.getSession(false);
            JSONObject lastLoginInfoObj = (JSONObject) session.getAttribute("lastLoginInfoObj");
            String user_id = lastLoginInfoObj.getString("user_id");
            String login_time = lastLoginInfoObj.getString("login_time");
            String login_ip = lastLoginInfoObj.getString("login_ip");
            res.append("user_id", user_id);
            res.append("login_time", login_time);
            res.append("login_ip", login_ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Imports the rows of an uploaded xlsx, txt or tsv file as threads, driven by the
     * configuration thread in bundle 5566 whose id is the threadId parameter. The file is fileId
     * inside filePath; an empty filePath means uploads/docs under the application root. Each row
     * goes through importUtilityInternalMethod. The reply carries success, the ids of created or
     * updated threads, and ctmImportSummary from the optional per-row hook. Any other extension
     * replies {}, and a missing file replies success false with File not found.
     */
    public void importThreadsByBundleOrBox(ActionEvent event) throws Exception {

        String fileName = event.getParameter("fileName");
        String filePath = event.getParameter("filePath");
        String fileId = event.getParameter("fileId");
        BasicDBObject resObj = new BasicDBObject();
        // Takes the text after the last dot, so a.b.tsv gives tsv. An id with no dot gives the
        // whole id, which matches no branch below.
        String fileExtension = fileId.substring(fileId.lastIndexOf('.') + 1);
        if (filePath.equals("")) {
            filePath = AbsolutePath.getInstance().getPath() + File.separator + "uploads" + File.separator + "docs";
        }
        File f = new File(filePath + File.separator + fileId);
        System.out.println("fileExtension==============>" + fileExtension);
        if (f.exists()) {
            int threadId = event.getInt("threadId");
            int bundleId = event.getInt("bundleId");

            Object additionalCustomMethodClassObject = null;
            Method additionalCustomMethod = null;
            BasicDBObject boxDetails = event.getBasicDBObject("boxDetails");
            // If no such configuration thread is found, reading its recentData on the next lines
            // throws. The error leaves this method and no reply is written.
            BasicDBObject configThread = m_mongoMgr.findOne(new BasicDBObject("bundleId", 5566).append("id", threadId).append("isTrash", false), "thread");
            BasicDBObject additionalMethoResObj = new BasicDBObject();
            BasicDBObject configRecentData = (BasicDBObject) configThread.get("recentData");
            event.setParameter("configRecentData", configRecentData.toString());
            String additionalCustomClassPathName = configRecentData.getString("additionalCustomMethod") == null ? "" : configRecentData.getString("additionalCustomMethod");
            if (!additionalCustomClassPathName.equals("")) {
                // expected as "<class name>@<method name>"
                String[] classPathArr = additionalCustomClassPathName.split("@");
                // The class is loaded by name and must have a public no-argument constructor. The
                // method must be public and take exactly the ten parameter types below, in that
                // order. Any of these failing throws out of this method. A value with no @ only
                // prints a message, and the import runs without a hook.
                if (classPathArr.length > 1) {
                    String classPath = classPathArr[0];
                    String additionalMethodName = classPathArr[1];
                    Class additionalClass = Class.forName(classPath);
                    additionalCustomMethod = additionalClass.getMethod(additionalMethodName, int.class, BasicDBObject.class, BasicDBObject.class, JSONObject.class, boolean.class, boolean.class, String.class, String.class, String.class, ActionEvent.class);
                    additionalCustomMethodClassObject = additionalClass.getConstructor().newInstance();

                } else {
                    System.out.println("Invalid ClassPath or Mathod Name");
                }
            }

            // The hook object and its Method are created once, here, and reused for every row.
            if (fileExtension.equalsIgnoreCase("xlsx")) {
                resObj = parseExcelFile(event, f, configRecentData, boxDetails, additionalCustomMethodClassObject, additionalCustomMethod, additionalMethoResObj);
            } else if (fileExtension.equalsIgnoreCase("txt") || fileExtension.equalsIgnoreCase("tsv")) {
                resObj = parseTSVFile(event, f, configRecentData, boxDetails, additionalCustomMethodClassObject, additionalCustomMethod, additionalMethoResObj);

            }
        } else {
            resObj.append("success", false).append("ids", new BasicDBList()).append("msg", "File not found.");
        }
        event.getWriter().write(resObj.toString());
    }

    /**
     * Reads a tab-separated file twice: first to count lines so the last data row can be flagged,
     * then to build one object per data row keyed by the uppercased first-row headers. Each row
     * goes to importUtilityInternalMethod with the ids and hook summary returned for the previous
     * row, so both build up across rows. Any exception stops the import and returns success false
     * with the ids gathered so far.
     */
    private BasicDBObject parseTSVFile(ActionEvent event, File f, BasicDBObject configRecentData, BasicDBObject boxDetails, Object additionalCustomMethodClassObject, Method additionalCustomMethod, BasicDBObject additionalMethoResObj) {
        System.out.println("parseTSVFile Called !!!!");
        BasicDBObject resObj = new BasicDBObject();
        int rowCount = 0;
        String line, datavalue[] = null;
        BasicDBList headerRowColNames = new BasicDBList();
        BasicDBObject dataRow = new BasicDBObject();
        BasicDBList idList = new BasicDBList();
        boolean isLastRow = false;
        try {
            int lines = 0;
            try (BufferedReader bReader2 = new BufferedReader(new FileReader(f))) {
                while (bReader2.readLine() != null) {
                    lines++;
                }
            }
            System.out.println("lines=============>" + lines);
            try (BufferedReader bReader = new BufferedReader(new FileReader(f))) {

            while ((line = bReader.readLine()) != null) {
                // String.split drops trailing empty fields, so a row ending in tabs simply lacks
                // those columns in dataRow. A row with more fields than headers makes
                // headerRowColNames.get throw and stops the import.
                datavalue = line.split("\t");
                if (rowCount == 0) {
                    for (int i = 0; i < datavalue.length; i++) {
                        headerRowColNames.add(datavalue[i].toUpperCase());
                    }
                } else {
                    dataRow = new BasicDBObject();
                    for (int i = 0; i < datavalue.length; i++) {
                        dataRow.append(headerRowColNames.get(i).toString(), datavalue[i]);
                    }
                }

                if (rowCount > 0) {
                    // lines includes the header. With 4 lines, the data rows have rowCount 1, 2
                    // and 3, and only 3 satisfies 4 == 3 + 1. An extra empty line at the end is
                    // counted as well, so that empty line, not the last real row, is the one
                    // flagged.
                    isLastRow = (lines == rowCount + 1) ? true : false;
                    BasicDBObject internalMethodRes = importUtilityInternalMethod(event, dataRow, configRecentData, boxDetails, idList, additionalCustomMethodClassObject, additionalCustomMethod, additionalMethoResObj, isLastRow);
                    // The returned list and summary replace the locals, so the next row starts
                    // from what this row produced.
                    idList = (BasicDBList) ((BasicDBList) internalMethodRes.get("idList")).clone();
                    additionalMethoResObj = (BasicDBObject) ((BasicDBObject) internalMethodRes.get("additionalCustomMethodResponse")).clone();
                }
                rowCount++;
            }
            resObj.append("success", true).append("ids", idList).append("ctmImportSummary", additionalMethoResObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resObj.append("success", false).append("ids", idList).append("ctmImportSummary", additionalMethoResObj);
        }

        return resObj;
    }

    /**
     * Follows the same row flow as parseTSVFile for the first sheet of an xlsx workbook.
     * DataFormatter renders numbers and dates as the cell displays them. A number column may
     * therefore arrive as text such as 3 or 1,200, and the second makes a later Number Field
     * parseInt throw. An exception returns success false with the ids gathered so far, and the
     * workbook is closed in either case.
     */
    public BasicDBObject parseExcelFile(ActionEvent event, File f, BasicDBObject configRecentData, BasicDBObject boxDetails, Object additionalCustomMethodClassObject, Method additionalCustomMethod, BasicDBObject additionalMethoResObj) throws Exception {
        FileInputStream file;
        BasicDBObject resObj = new BasicDBObject();
        BasicDBList idList = new BasicDBList();
        boolean isLastRow = false;
        XSSFWorkbook wb = null;
        try {
            file = new FileInputStream(f);
            wb = new XSSFWorkbook(file);
            XSSFSheet sheet = null;
            DataFormatter formatter = new DataFormatter();
            int numberOfSheets = wb.getNumberOfSheets();
            BasicDBList headerRowColNames = new BasicDBList();

            sheet = wb.getSheetAt(0);
            XSSFRow row;
            int rows = sheet.getPhysicalNumberOfRows(); // No of rows
            int cols = 0; // No of columns
            // The loop bound is the physical row count. isLastRow compares that count with the row
            // index plus one, so 5 physical rows with no gaps flag row index 4.
            for (int r = 0; r < rows; r++) {
                row = sheet.getRow(r);
                BasicDBObject dataRow = new BasicDBObject();

                // sheet.getRow returns null for a row that was never written, and such rows are
                // skipped.
                if (row != null) {
                    cols = sheet.getRow(r).getLastCellNum();
                    for (int c = 0; c < cols; c++) {
                        String cellVal = formatter.formatCellValue(row.getCell(c)).trim(); //Returns the formatted value of a cell as a String regardless of the cell type.
                        if (cellVal != null) {
                            // getRowNum is the row's index in the sheet, so headers are taken only
                            // from the sheet's first row.
                            if (row.getRowNum() == 0) {
                                headerRowColNames.add(cellVal.toUpperCase());

                            } else {
                                // A data cell to the right of the last header makes
                                // headerRowColNames.get throw, which ends the import.
                                dataRow.append(headerRowColNames.get(c).toString(), cellVal);
                            }
                        }

                    }
                    if (row.getRowNum() > 0) {
                        isLastRow = (rows == (row.getRowNum() + 1)) ? true : false;
                        BasicDBObject internalMethodRes = importUtilityInternalMethod(event, dataRow, configRecentData, boxDetails, idList, additionalCustomMethodClassObject, additionalCustomMethod, additionalMethoResObj, isLastRow);
                        idList = (BasicDBList) ((BasicDBList) internalMethodRes.get("idList")).clone();
                        additionalMethoResObj = (BasicDBObject) ((BasicDBObject) internalMethodRes.get("additionalCustomMethodResponse")).clone();
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // This early return skips the success reply below, but the finally block still closes
            // the workbook.
            return new BasicDBObject().append("success", false).append("ids", idList).append("ctmImportSummary", additionalMethoResObj);
        } finally {
            if (wb != null) {
                wb.close();
            }
        }

        resObj.append("success", true).append("ids", idList).append("ctmImportSummary", additionalMethoResObj);
        return resObj;
    }

    /**
     * Turns one data row into saved thread data according to configRecentData. It returns {idList,
     * additionalCustomMethodResponse}, which the caller passes into the next row.
     * configDetailsGrid maps each uppercased excelHeader to an appKey and a widgetType. Combo
     * Field splits on commas without trimming, and Number Field parses an int, with "" read as 0.
     * Date and DateTime Field store the gmt text under appKey and the iso text under appKey plus
     * ISODate. importingFor BUNDLE saves plain threads in boxBundleId; any other value builds a
     * box thread. An empty dataRow does nothing.
     */
    private BasicDBObject importUtilityInternalMethod(ActionEvent event, BasicDBObject dataRow, BasicDBObject configRecentData, BasicDBObject boxDetails, BasicDBList idList, Object additionalCustomMethodClassObject, Method additionalCustomMethod, BasicDBObject additionalMethoResObj, boolean isLastRow) throws Exception {
        System.out.println("dataRow===============>" + dataRow);
        int customBundleIdParameter = 0;
        JSONObject currentInsertedThread = new JSONObject();
        BasicDBObject additionalCustomMethodResponse = new BasicDBObject();
        String fileName = event.getParameter("fileName");
        String filePath = event.getParameter("filePath");
        String fileId = event.getParameter("fileId");
        if (dataRow.size() > 0) {
            BasicDBObject infoData = new BasicDBObject();
            // importingFor and boxBundleId are lists, and only their first element is used. If
            // either is missing this throws, and the caller's catch ends the whole file's import.
            String importingFor = ((String) ((BasicDBList) configRecentData.get("importingFor")).get(0));
            String boxBundleId = ((String) ((BasicDBList) configRecentData.get("boxBundleId")).get(0));
            BasicDBList importConfig = (BasicDBList) configRecentData.get("configDetailsGrid");
            BasicDBList matchingKeys = configRecentData.get("matchingKeys") == null ? new BasicDBList() : (BasicDBList) configRecentData.get("matchingKeys");
            // Keeps only the part before the first dot, so "9500.0" gives "9500" and "9500" stays
            // as it is. A missing masterBundleId gives "0".
            String masterBundleId = configRecentData.getString("masterBundleId") != null ? (configRecentData.getString("masterBundleId")).split("\\.").length > 1 ? (configRecentData.getString("masterBundleId")).split("\\.")[0] : configRecentData.getString("masterBundleId") : "0";
            customBundleIdParameter = Integer.parseInt(importingFor.equalsIgnoreCase("BUNDLE") ? boxBundleId : boxBundleId);
            String defaultTemplateId = configRecentData.getString("templateId") == null ? "" : configRecentData.getString("templateId");
            String defaultTemplateName = configRecentData.getString("templateName") == null ? "" : configRecentData.getString("templateName");
            String boxBundleCustomMethodName = configRecentData.getString("boxBundleCustomMethodName") == null ? "" : configRecentData.getString("boxBundleCustomMethodName");
            String dependencyBundleCustomMethodName = configRecentData.getString("dependencyBundleCustomMethodName");
            // Without matchingDocAction, existing matches are updated. Any value other than update
            // leaves matches untouched.
            String matchingDocAction = configRecentData.containsField("matchingDocAction") ? configRecentData.getString("matchingDocAction") : "update";
            BasicDBObject matchQry = new BasicDBObject();
            BasicDBList matchingThreads = new BasicDBList();
            if (importingFor.equalsIgnoreCase("BUNDLE")) {
                for (Object o : importConfig) {
                    BasicDBObject appKeyConfig = (BasicDBObject) o;
                    String excelHeader = appKeyConfig.getString("excelHeader").toUpperCase();
                    String appKey = (String) ((BasicDBList) appKeyConfig.get("appKey")).get(0);
                    String isManadatory = (String) ((BasicDBList) appKeyConfig.get("isManadatory")).get(0);
                    String widgetType = (String) ((BasicDBList) appKeyConfig.get("widgetType")).get(0);
                    String value = dataRow.getString(excelHeader) == null ? "" : dataRow.getString(excelHeader);
                    if (widgetType.equalsIgnoreCase("Combo Field")) {
                        String valArr[] = value.split(",");
                        BasicDBList appVal = new BasicDBList();
                        for (Object oo : valArr) {
                            appVal.add(oo);
                        }
                        infoData.append(appKey, appVal);
                    } else if (widgetType.equalsIgnoreCase("Number Field")) {
                        // A non-integer value such as 3.5 throws NumberFormatException, which
                        // stops the import instead of skipping the row.
                        infoData.append(appKey, Integer.parseInt((value.equals("") ? "0" : value)));
                    } else if (widgetType.equalsIgnoreCase("DateTime Field") || widgetType.equalsIgnoreCase("Date Field")) {
                        BasicDBObject convertedDateType = new BasicDBObject();
                        if (!value.equals("")) {
                            // MM-dd-yyyy is the default pattern. A value that fails to parse gives
                            // "" in both fields, the same as an empty cell.
                            String format = appKeyConfig.getString("dateTimeFormatType") == null ? "MM-dd-yyyy" : appKeyConfig.getString("dateTimeFormatType");
                            convertedDateType = convertCustomDateTimeInGMT_ISO_format(value, format);
                        }
                        infoData.append(appKey, convertedDateType.getString("gmt") == null ? "" : convertedDateType.getString("gmt"));
                        infoData.append(appKey + "ISODate", convertedDateType.getString("iso") == null ? "" : convertedDateType.getString("iso"));
                    } else {
                        infoData.append(appKey, value);
                    }
                    // Each matching key found among the configured appKeys adds an equality
                    // condition on recentData.<key>, and all conditions are combined with AND.
                    // Combo Field values match with $in, so sharing any one listed value is
                    // enough. bundleId and isTrash are put again each time with the same values.
                    if (matchingKeys.size() > 0) {
                        for (Object k : matchingKeys) {
                            if (k.equals(appKey)) {
                                matchQry.append("bundleId", Integer.parseInt(boxBundleId)).append("isTrash", false).append("recentData." + (String) k, widgetType.equalsIgnoreCase("Combo Field") ? new BasicDBObject("$in", infoData.get(k)) : infoData.get(k));
                                break;
                            }
                        }
                    }
                }
                // If no matching keys are configured or found, matchQry stays empty, no lookup is
                // made and the row creates a new thread.
                if (matchQry.size() > 0) {
                    matchingThreads = m_mongoMgr.find(matchQry, "thread", event.getSession(false));
                }
                // Stored in infoData as the string "true" or "false", not as a boolean, before the
                // custom method runs.
                infoData.append("isThreadAvalibale", matchingThreads.size() > 0 ? "true" : "false");

                // The ImportUtility method named by boxBundleCustomMethodName may rewrite the row
                // data. callCustomMethod returns {} when the call fails, so a misspelled name
                // saves empty data instead of raising an error.
                BasicDBObject latestData = boxBundleCustomMethodName.equals("") ? infoData : callCustomMethod(boxBundleCustomMethodName, infoData, event);
                event.setParameter("latestData", latestData.toString());
                if (matchingThreads.size() > 0) {
                    if (matchingDocAction.equalsIgnoreCase("update")) {
                        for (Object obj : matchingThreads) {
                            BasicDBObject currentObj = (BasicDBObject) obj;
                            BasicDBObject oldRecentData = (BasicDBObject) currentObj.get("recentData");
                            // putAll merges field by field: keys in latestData overwrite stored
                            // ones, and other stored keys survive. isSaveThreadReplyDataModified
                            // receives the thread only through the event parameters set below, so
                            // all of them must be in place before the call.
                            oldRecentData.putAll(latestData.toMap());
                            BasicDBObject modefiedThread = new BasicDBObject();
                            modefiedThread.put("recentData", oldRecentData);
                            modefiedThread.put("configData", currentObj.get("configData"));
                            modefiedThread.put("documents", new BasicDBList());
                            modefiedThread.put("dashboards", new BasicDBList());
                            event.setParameter("data", modefiedThread.toString());
                            event.setParameter("threadId", currentObj.getString("id"));
                            event.setParameter("bundleId", currentObj.getString("bundleId"));
                            if (currentObj.keySet().contains("boxId")) {
                                event.setParameter("boxId", currentObj.getString("boxId"));
                            }
                            event.setParameter("templateId", currentObj.getString("templateId"));
                            event.setParameter("singleTon", currentObj.getString("singleTon"));
                            event.setParameter("active", currentObj.getString("active"));
                            BasicDBObject updateData = new MessagingManager().isSaveThreadReplyDataModified(event);
                            // When the save reports failure, the merged local recentData stands in
                            // for the saved one, and the id is not added to idList.
                            BasicDBObject threadRecentData = updateData.getBoolean("success") ? (BasicDBObject) ((BasicDBObject) updateData.get("data")).get("recentData") : oldRecentData;
                            // bundleId comes from the first match. Every match shares the bundleId
                            // in matchQry, so this is the right value for each. After the loop,
                            // currentInsertedThread describes the last thread updated.
                            currentInsertedThread = new JSONObject().put("id", currentObj.getString("id")).put("bundleId", ((BasicDBObject) matchingThreads.get(0)).getString("bundleId")).put("recentData", threadRecentData);
                            System.out.println("Row Updated !!!!!!!!!!!!!!!!!!!!!");
                            if (updateData.getBoolean("success")) {
                                idList.add(Integer.parseInt(currentObj.getString("id")));
                            }

                        }
                    } else {

                        // For a non-update action nothing is written. The first match is passed to
                        // the hook as the current thread, and no id is added.
                        BasicDBObject curRecData = (BasicDBObject) ((BasicDBObject) matchingThreads.get(0)).get("recentData");
                        currentInsertedThread = new JSONObject().put("id", ((BasicDBObject) matchingThreads.get(0)).getString("id")).put("bundleId", ((BasicDBObject) matchingThreads.get(0)).getString("bundleId")).put("recentData", curRecData);
                        System.out.println("Row Skipped !!!!!!!!!!!!!!");
                    }
                } else {
                    // With no match, a new singleton thread is saved in boxBundleId with the
                    // processed row data as infoData. saveThread's JSON result supplies success,
                    // threadId and data.recentData.
                    BasicDBObject template = new BasicDBObject();
                    template.append("infoData", latestData);
                    template.append("documents", new BasicDBList());
                    template.append("dashboards", new BasicDBList());
                    template.append("singleTon", true);
                    template.append("isPublicThread", true);
                    template.append("id", defaultTemplateId);
                    template.append("name", defaultTemplateName);
                    template.append("title", "");
                    template.append("recipients", "");
                    template.append("about", "");
                    template.append("configData", new BasicDBObject());
                    event.setParameter("bundleId", boxBundleId);
                    event.setParameter("template", template.toString());
                    event.setParameter("uniqueQueryList", new BasicDBList().toString());
                    event.setParameter("httpResponseDisabled", "true");
                    event.setParameter("handlerDisabled", "false");
                    JSONObject response = tManager.saveThread(event);
                    // A failed save returns at once with the ids so far and an empty hook
                    // response. The hook is not called for this row, and the running summary
                    // restarts from {} for the next row.
                    if (!response.getBoolean("success")) {
                        return new BasicDBObject().append("idList", idList).append("additionalCustomMethodResponse", additionalCustomMethodResponse);
                    }
                    idList.add(Integer.parseInt(response.getString("threadId")));
                    currentInsertedThread = response.put("recentData", (BasicDBObject) ((JSONObject) response.get("data")).get("recentData"));
                }
            } else {
                // Box mode sorts each config entry by its gridTemplateId and bundleId. Fields of
                // the configured template go to infoData, fields of the dependency bundle to
                // dependencyThreadData, and the rest to childThreadRecentData keyed by their
                // bundle id.
                BasicDBList dependencyBundleIdArr = (BasicDBList) (configRecentData.get("dependencyBundleId") == null ? new BasicDBList() : configRecentData.get("dependencyBundleId"));
                // Only the first listed dependency bundle is used. If none is listed, this gives
                // "" and no dependency thread is created.
                String dependencyBundleId = dependencyBundleIdArr.size() > 0 ? (String) dependencyBundleIdArr.get(0) : "";
                BasicDBObject childThreadRecentData = new BasicDBObject();
                BasicDBObject dependencyThreadData = new BasicDBObject();
                String dependencyTemplateId = "";
                String dependencyTemplateName = "";
                for (Object o : importConfig) {
                    BasicDBObject appKeyConfig = (BasicDBObject) o;
                    String excelHeader = appKeyConfig.getString("excelHeader").toUpperCase();
                    String appKey = (String) ((BasicDBList) appKeyConfig.get("appKey")).get(0);
                    String isManadatory = (String) ((BasicDBList) appKeyConfig.get("isManadatory")).get(0);
                    String widgetType = (String) ((BasicDBList) appKeyConfig.get("widgetType")).get(0);
                    String gridTemplateId = appKeyConfig.getString("gridTemplateId");
                    String gridTemplateName = appKeyConfig.getString("gridTemplateName");
                    String value = dataRow.getString(excelHeader) == null ? "" : dataRow.getString(excelHeader);
                    String gridBundleId = (String) ((BasicDBList) appKeyConfig.get("bundleId")).get(0);
                    if (defaultTemplateId.equals(gridTemplateId)) {
                        if (widgetType.equalsIgnoreCase("Combo Field")) {
                            String valArr[] = value.split(",");
                            BasicDBList appVal = new BasicDBList();
                            for (Object oo : valArr) {
                                appVal.add(oo);
                            }
                            infoData.append(appKey, appVal);
                        } else if (widgetType.equalsIgnoreCase("DateTime Field") || widgetType.equalsIgnoreCase("Date Field")) {
                            BasicDBObject convertedDateType = new BasicDBObject();
                            if (!value.equals("")) {
                                String format = appKeyConfig.getString("dateTimeFormatType") == null ? "MM-dd-yyyy" : appKeyConfig.getString("dateTimeFormatType");
                                convertedDateType = convertCustomDateTimeInGMT_ISO_format(value, format);
                            }
                            infoData.append(appKey, convertedDateType.getString("gmt") == null ? "" : convertedDateType.getString("gmt"));
                            infoData.append(appKey + "ISODate", convertedDateType.getString("iso") == null ? "" : convertedDateType.getString("iso"));
                        } else if (widgetType.equalsIgnoreCase("Number Field")) {
                            infoData.append(appKey, Integer.parseInt((value.equals("") ? "0" : value)));
                        } else {
                            infoData.append(appKey, value == null ? "" : value);
                        }
                    } else {
                        System.out.println("gridBundleId===========>" + gridBundleId);
                        System.out.println("dependencyBundleId=============>" + dependencyBundleId);
                        // When several entries belong to the dependency bundle,
                        // dependencyTemplateId and dependencyTemplateName come from the last of
                        // them.
                        if (gridBundleId.equals(dependencyBundleId)) {
                            dependencyTemplateId = appKeyConfig.getString("gridTemplateId");
                            dependencyTemplateName = appKeyConfig.getString("gridTemplateName");
                            if (widgetType.equalsIgnoreCase("Combo Field")) {
                                String valArr[] = value.split(",");
                                BasicDBList appVal = new BasicDBList();
                                for (Object oo : valArr) {
                                    appVal.add(oo);
                                }
                                dependencyThreadData.append(appKey, appVal);
                            } else if (widgetType.equalsIgnoreCase("DateTime Field") || widgetType.equalsIgnoreCase("Date Field")) {
                                BasicDBObject convertedDateType = new BasicDBObject();
                                if (!value.equals("")) {
                                    String format = appKeyConfig.getString("dateTimeFormatType") == null ? "MM-dd-yyyy" : appKeyConfig.getString("dateTimeFormatType");
                                    convertedDateType = convertCustomDateTimeInGMT_ISO_format(value, format);
                                }
                                dependencyThreadData.append(appKey, convertedDateType.getString("gmt") == null ? "" : convertedDateType.getString("gmt"));
                                dependencyThreadData.append(appKey + "ISODate", convertedDateType.getString("iso") == null ? "" : convertedDateType.getString("iso"));
                            } else if (widgetType.equalsIgnoreCase("Number Field")) {
                                dependencyThreadData.append(appKey, Integer.parseInt((value.equals("") ? "0" : value)));
                            } else {
                                dependencyThreadData.append(appKey, value);
                            }
                        } else {
                            // Entries for the same gridBundleId build up in one object. Two
                            // columns for bundle 12, for example, give childThreadRecentData
                            // {"12": {a, b}}.
                            BasicDBObject currentChildBundleData = (BasicDBObject) (childThreadRecentData.get(gridBundleId) == null ? new BasicDBObject() : childThreadRecentData.get(gridBundleId));
                            if (widgetType.equalsIgnoreCase("Combo Field")) {
                                String valArr[] = value.split(",");
                                BasicDBList appVal = new BasicDBList();
                                for (Object oo : valArr) {
                                    appVal.add(oo);
                                }
                                currentChildBundleData.append(appKey, appVal);
                            } else if (widgetType.equalsIgnoreCase("DateTime Field") || widgetType.equalsIgnoreCase("Date Field")) {
                                BasicDBObject convertedDateType = new BasicDBObject();
                                if (!value.equals("")) {
                                    String format = appKeyConfig.getString("dateTimeFormatType") == null ? "MM-dd-yyyy" : appKeyConfig.getString("dateTimeFormatType");
                                    convertedDateType = convertCustomDateTimeInGMT_ISO_format(value, format);
                                }
                                currentChildBundleData.append(appKey, convertedDateType.getString("gmt") == null ? "" : convertedDateType.getString("gmt"));
                                currentChildBundleData.append(appKey + "ISODate", convertedDateType.getString("iso") == null ? "" : convertedDateType.getString("iso"));
                            } else if (widgetType.equalsIgnoreCase("Number Field")) {
                                currentChildBundleData.append(appKey, Integer.parseInt((value.equals("") ? "0" : value)));
                            } else {
                                currentChildBundleData.append(appKey, value);
                            }
                            childThreadRecentData.append(gridBundleId, currentChildBundleData);
                        }
                    }

                    if (matchingKeys.size() > 0) {
                        for (Object k : matchingKeys) {
                            if (k.equals(appKey)) {
                                // Box mode looks for duplicates among threads of masterBundleId,
                                // and the compared value is read from infoData. A matching key
                                // must therefore be one of the configured template's own fields to
                                // carry a value.
                                matchQry.append("bundleId", Integer.parseInt(masterBundleId)).append("isTrash", false).append("recentData." + (String) k, widgetType.equalsIgnoreCase("Combo Field") ? new BasicDBObject("$in", infoData.get(k)) : infoData.get(k));
                                break;
                            }
                        }
                    }
                }
                if (matchQry.size() > 0) {
                    matchingThreads = m_mongoMgr.find(matchQry, "thread", event.getSession(false));
                }
                System.out.println("count===============>" + matchingThreads.size());
                // With no duplicate, the dependency thread, if one is configured, is saved first
                // so that its id and data can be merged into the box thread's infoData.
                if (matchingThreads.size() == 0) {
                    if (!dependencyBundleId.equals("")) {
                        BasicDBObject dependecncyBundleTemplate = new BasicDBObject("infoData", (dependencyBundleCustomMethodName == null || dependencyBundleCustomMethodName.equals("") ? dependencyThreadData : callCustomMethod(dependencyBundleCustomMethodName, dependencyThreadData, event))).append("dashboards", new BasicDBList()).append("configData", new BasicDBObject()).append("id", dependencyTemplateId).append("name", dependencyTemplateName);
                        System.out.println("dependecncyBundleTemplate==========>" + dependecncyBundleTemplate);
                        event.setParameter("bundleId", dependencyBundleId);
                        event.setParameter("template", dependecncyBundleTemplate.toString());
                        event.setParameter("uniqueQueryList", new BasicDBObject().toString());
                        event.setParameter("req", "1202");
                        event.setParameter("GZIPFlag", "true");
                        event.setParameter("httpResponseDisabled", "true");
                        event.setParameter("handlerDisabled", "false");
                        // This save uses the same event, so bundleId, template and the other
                        // parameters set here are set again before the box save below.
                        JSONObject dependencyResObj = new ThreadManager().saveThread(event);
                        int dependencyThreadId = Integer.parseInt(dependencyResObj.getString("threadId"));
                        idList.add(dependencyThreadId);
                        // The dependency thread is read back by id. Its recentData keys fill only
                        // those infoData keys that are still absent, and the whole stored document
                        // is nested under dependencyThreadData. Its id goes into idList before the
                        // box thread's id.
                        BasicDBObject dependencyThreadObj = m_mongoMgr.findOne(new BasicDBObject("id", dependencyThreadId), "thread");
                        infoData.append("dependencyThreadId", dependencyThreadId);
                        if (dependencyThreadObj.size() > 0) {
                            BasicDBObject dependencyThreadRecentData = (BasicDBObject) dependencyThreadObj.get("recentData");
                            Set allRecentDataKeys = dependencyThreadRecentData.keySet();
                            infoData.append("dependencyThreadData", dependencyThreadObj);
                            for (Object key : allRecentDataKeys) {
                                if (!infoData.containsKey(key)) {
                                    infoData.append((String) key, dependencyThreadRecentData.get(key));
                                }
                            }
                        }
                    }
                    BasicDBObject boxTemplate = new BasicDBObject();
                    // The box custom method runs after the dependency merge, so it sees
                    // dependencyThreadId and the merged fields.
                    boxTemplate.append("infoData", boxBundleCustomMethodName.equals("") ? infoData : callCustomMethod(boxBundleCustomMethodName, infoData, event));
                    boxTemplate.append("documents", new BasicDBList());
                    boxTemplate.append("dashboards", new BasicDBList());
                    boxTemplate.append("singleTon", true);
                    boxTemplate.append("isPublicThread", true);
                    boxTemplate.append("id", defaultTemplateId);
                    boxTemplate.append("name", defaultTemplateName);
                    boxTemplate.append("title", "");
                    boxTemplate.append("recipients", "");
                    boxTemplate.append("about", "");
                    boxTemplate.append("configData", new BasicDBObject());
                    System.out.println("boxTemplate=================>" + boxTemplate);
                    // bundleId is the master bundle and boxId is the configured box bundle.
                    // saveBoxThread's result must carry threadeObj and threadId.
                    event.setParameter("bundleId", masterBundleId);
                    event.setParameter("boxId", boxBundleId);
                    event.setParameter("boxDetails", boxDetails.toString());
                    event.setParameter("template", boxTemplate.toString());
                    event.setParameter("responseRequired", "No");
                    event.setParameter("childThreadRecentData", childThreadRecentData.toString());
                    System.out.println("childThreadRecentData==========================>" + childThreadRecentData);
                    JSONObject boxResponse = tManager.saveBoxThread(event);
                    currentInsertedThread = boxResponse.getJSONObject("threadeObj");
                    System.out.println("boxResponse=================================>" + boxResponse);
                    idList.add(boxResponse.getInt("threadId"));
                } else {
                    // For a duplicate in box mode nothing is saved. The first match, converted to
                    // org.json form, is passed to the hook.
                    currentInsertedThread = new JSONObject(JSON.serialize((BasicDBObject) matchingThreads.get(0)));
                    System.out.println("Duplicate Data Found On DB");
                }
            }
            // The hook receives, in order: boxBundleId as an int, the raw row, the summary
            // returned for the previous row, the current thread, isLastRow, whether a match
            // existed, the file path, name and id, and the event. Its return value becomes the
            // next row's summary, so the hook can keep totals across rows and act once isLastRow
            // is true.
            if (additionalCustomMethodClassObject != null) {
                System.out.println("currentInsertedThread=============>" + currentInsertedThread);
                additionalCustomMethodResponse = (BasicDBObject) additionalCustomMethod.invoke(additionalCustomMethodClassObject, customBundleIdParameter, dataRow, additionalMethoResObj, currentInsertedThread, isLastRow, matchingThreads.size() > 0 ? true : false, filePath, fileName, fileId, event);
            }
        }
        return new BasicDBObject().append("idList", idList).append("additionalCustomMethodResponse", additionalCustomMethodResponse);
    }

    /**
     * Calls the public ImportUtility method named funcName, taking (BasicDBObject, ActionEvent),
     * on a new ImportUtility and returns its result. A missing method, an exception inside it or a
     * result that is not a BasicDBObject all give {}, and callers then save that as the row data.
     */
    private static BasicDBObject callCustomMethod(String funcName, BasicDBObject infoData, ActionEvent event) {
        BasicDBObject updatedInfoData = new BasicDBObject();
        try {
            System.out.println("\n\n callCustomMethod --->" + funcName);
            Class importUtilityClass = ImportUtility.class;
            Method method = importUtilityClass.getMethod(funcName, BasicDBObject.class, ActionEvent.class);
            updatedInfoData = (BasicDBObject) method.invoke(new ImportUtility(), infoData, event);
        } catch (Exception e) {
            e.printStackTrace();
            updatedInfoData = new BasicDBObject();
        }
        return updatedInfoData;
    }

    /**
     * Registers employees in bulk from the first sheet of the xlsx at data.filePath. They belong
     * to the organization thread in bundle 9500 whose recentData.orgId equals data.orgId. Column
     * rules come from LinkageVBConfig.json under bramezo/js/config. Valid new rows become bundle
     * 9501 threads; invalid or duplicate rows become bundle 9503 records. Both are inserted
     * directly into the thread collection in batches. The reply counts inserted, skipped and blank
     * rows and lists the skipped ones, and the registered emails then go to UserRegNotification.
     */
    public void readXlsxWorkbookForBulkUpload(ActionEvent event) throws IOException {
        BasicDBObject headerRow = new BasicDBObject();
        BasicDBObject newDataRow = new BasicDBObject();
        BasicDBList skipRows = new BasicDBList();
        BasicDBList resSkipRows = new BasicDBList();
        BasicDBList rowData = new BasicDBList();
        int dbInsertedCount = 0;
        int totalReadingRows = 0;
        int skipCounter = 0;
        int threadInsertCounter = 0;
        BasicDBObject internalMethodResObj = new BasicDBObject();
        int blankRowCount = 0;
        String FS = File.separator;
        BasicDBList emailList = new BasicDBList();
        BasicDBObject resObj = new BasicDBObject();
        XSSFWorkbook wb = null;
        try {
            BasicDBObject reqData = event.getBasicDBObject("data");
            System.out.println("reqData========>" + reqData + "<--->" + reqData.size());
            String filePath = reqData.getString("filePath");
            String orgId = reqData.getString("orgId");
            BasicDBObject orgThreadData = m_mongoMgr.findOne(new BasicDBObject("bundleId", 9500).append("isTrash", false).append("recentData.orgId", orgId), "thread");

            // An empty result replies success false with Oraganization Not Found.
            if (orgThreadData.size() > 0) {
                String configFilePath = AbsolutePath.getInstance().getPath() + FS + "bramezo" + FS
                        + "js" + FS + "config" + FS
                        + "LinkageVBConfig.json";
                JSONParser parser = new JSONParser();
                org.json.simple.JSONObject configData;
                try (FileReader configReader = new FileReader(configFilePath)) {
                    configData = (org.json.simple.JSONObject) parser.parse(configReader);
                }
                // headerList entries are objects with widget, excelHeaderName, templateKey and
                // mandatory, plus optional extraChars, validationType, minCharCount, maxCharCount
                // and multi. matchingKeys lists templateKey names.
                JSONArray headerList = (JSONArray) configData.get("headerList");
                JSONArray matchingKeyList = (JSONArray) configData.get("matchingKeys");
                String orgName = ((BasicDBObject) orgThreadData.get("recentData")).getString("organization");
                // orgName is added to reqData so that bulkUploadInternalMethod can name the
                // per-organization id sequence after it.
                reqData.append("orgName", orgName);
                File file = new File(filePath);
                // The stream closes as soon as the workbook is built. XSSFWorkbook reads the whole
                // input on construction, so the workbook stays usable.
                try (FileInputStream fis = new FileInputStream(file)) {
                    wb = new XSSFWorkbook(fis);
                }
                XSSFSheet sheet = null;
                sheet = wb.getSheetAt(0);
                XSSFRow row;
                XSSFCell cell;
                wb.getCreationHelper().createFormulaEvaluator();
                int rows = sheet.getPhysicalNumberOfRows(); // No of rows
                // The loop covers every index from the first to the last row, gaps included, while
                // rows counts only rows that exist. Rows at indexes 0, 1, 2 and 5, for example,
                // give totalRowCount 6 and rows 4. The flush test below compares against rows - 1,
                // the number of existing data rows.
                int totalRowCount = (sheet.getLastRowNum() - sheet.getFirstRowNum()) + 1;
                System.out.println("Total Row present in current sheet===>" + rows);
                System.out.println("Actual Row Count ===>" + totalRowCount);
                int cols = 0; // No of columns

                String refKey[];
                for (int r = 0; r < totalRowCount; r++) {
                    row = sheet.getRow(r);
                    System.out.println("row No----------------->" + r);
                    BasicDBObject dataRow = new BasicDBObject();
                    if (row != null) {
                        cols = sheet.getRow(r).getPhysicalNumberOfCells();
                        for (int c = 0; c < cols; c++) {
                            System.out.println("Total Cols present in current Row===>" + cols);
                            cell = row.getCell((short) c);
                            System.out.println("cell==============>" + cell);
                            if (cell != null) {
                                // column letters of the cell reference, e.g. "AB" from "AB12"
                                refKey = cell.getReference().split("(?<=\\D)(?=\\d)");
                                // Row 0 maps column letters to header text, and later rows map
                                // column letters to values. The two are joined below by letter, so
                                // a value whose column has no header is dropped.
                                if (r == 0) {
                                    headerRow.append(refKey[0], cell.toString().trim());
                                } else {
                                    String cellVal = "";
                                    switch (cell.getCellType()) {
                                        // Date-formatted numbers become MM-dd-yyyy text, the
                                        // pattern the dob check in cellValValidation parses. Other
                                        // numbers go through DataFormatter so they read as
                                        // displayed, for example 1234567890 rather than
                                        // 1.23456789E9.
                                        case NUMERIC:
                                            if (DateUtil.isCellDateFormatted(cell)) {
                                                java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("MM-dd-yyyy");
                                                cellVal = dateFormat.format(cell.getDateCellValue());
                                            } else {
                                                cellVal = formatter.formatCellValue(cell);
                                            }
                                            break;
                                        case BOOLEAN:
                                            cellVal = new String(new Boolean(cell.getBooleanCellValue()).toString());
                                            break;
                                        case STRING:
                                        // Blank cells fall through to the default branch and give
                                        // "".
                                        default:
                                            cellVal = cell.getStringCellValue().trim();
                                            break;
                                    }
                                    dataRow.append(refKey[0], cellVal);
                                }
                            }

                        }
                        if (r != 0) {
                            int blankCount = 0;
                            // A row counts as blank when every collected value is empty, which
                            // includes a row whose cells were all null. Blank rows are counted but
                            // not validated or stored.
                            for (String key : dataRow.keySet()) {
                                if (dataRow.getString(key).equals("")) {
                                    blankCount++;
                                }
                            }
                            if (dataRow.size() == blankCount) {
                                blankRowCount++;
                            } else {
                                Set<String> keys = headerRow.keySet();
                                // newDataRow is reused across rows, but every header key is
                                // written again for each row, with "" where the cell was missing.
                                // No value carries over from the previous row unless two columns
                                // share the same header text.
                                for (String key : keys) {
                                    String finalValue = dataRow.getString(key) == null ? "" : dataRow.getString(key);
                                    String finalKey = headerRow.getString(key);
                                    if (finalKey.equalsIgnoreCase("Phone Number")) {

                                        // Parentheses are removed before validation, so
                                        // (123)4567890 becomes 1234567890 and can pass a ten-digit
                                        // phNumber check.
                                        finalValue = finalValue.replaceAll("(\\(|\\))+", "");
                                    }

                                    newDataRow.append(finalKey, finalValue);
                                }
                                // The running lists and the skip count go in and come back in the
                                // result. The returned lists replace the locals as clones, while
                                // emailList is taken as the same object.
                                internalMethodResObj = bulkUploadInternalMethod(r, headerRow, newDataRow, rowData, skipRows, resSkipRows, skipCounter, reqData, headerList, matchingKeyList, emailList, event);
                                rowData = internalMethodResObj.get("rowData") == null ? new BasicDBList() : (BasicDBList) ((BasicDBList) internalMethodResObj.get("rowData")).clone();
                                skipCounter = internalMethodResObj.get("skipCounter") == null ? 0 : internalMethodResObj.getInt("skipCounter");
                                skipRows = internalMethodResObj.get("skipRows") == null ? new BasicDBList() : (BasicDBList) ((BasicDBList) internalMethodResObj.get("skipRows")).clone();
                                resSkipRows = internalMethodResObj.get("resSkipRows") == null ? new BasicDBList() : (BasicDBList) ((BasicDBList) internalMethodResObj.get("resSkipRows")).clone();
                                emailList = internalMethodResObj.get("emailList") == null ? new BasicDBList() : (BasicDBList) internalMethodResObj.get("emailList");
                                // Counts the rows accounted for so far: 100 per flushed batch,
                                // plus pending rows, plus skips. For example, one flushed batch, 7
                                // pending rows and 3 skips give 110. When this reaches rows - 1,
                                // the last data row has been read and the pending rows are
                                // flushed.
                                totalReadingRows = dbInsertedCount * 100 + rowData.size() + skipCounter;
                            }
                            // flush in batches of 100, or once the last data row has been read
                            if (rowData.size() > 0 && (rows - 1 == totalReadingRows || rowData.size() == 100)) {
                                m_mongoMgr.insertManyIntoCollection("thread", rowData);
                                // After a full batch the counter resets to 0, and dbInsertedCount
                                // counts that batch instead. A partial final batch is remembered
                                // here. The reported total is dbInsertedCount * 100 +
                                // threadInsertCounter, so 2 full batches and 37 final rows give
                                // 237.
                                threadInsertCounter = rowData.size() == 100 ? 0 : rowData.size();
                                // Any skipped rows pending at this point are written together with
                                // the data batch.
                                if (skipRows.size() > 0) {
                                    m_mongoMgr.insertManyIntoCollection("thread", skipRows);
                                }

                                if (rowData.size() == 100) {
                                    dbInsertedCount++;
                                }
                                rowData = new BasicDBList();
                                skipRows = new BasicDBList();

                            } else if (skipRows.size() == rows - 1) {
                                // When every existing data row has been skipped, the skip records
                                // are written as one batch; with rows 5, for example, four skips
                                // trigger it.
                                m_mongoMgr.insertManyIntoCollection("thread", skipRows);
                                skipRows = new BasicDBList();
                            }
                        }

                    } else {
                        System.out.println("No Row Found In This Sheet");
                        blankRowCount++;
                    }

                }

                // Rows still pending after the last row, for example when blank rows kept the
                // count from reaching rows - 1, are written here and added to the partial count.
                if (rowData.size() > 0) {
                    m_mongoMgr.insertManyIntoCollection("thread", rowData);
                    threadInsertCounter += rowData.size();
                }

                if (skipRows.size() > 0) {
                    m_mongoMgr.insertManyIntoCollection("thread", skipRows);
                }
                resObj.append("success", true).append("skipRowCount", skipCounter).append("totalInsertedrows", (dbInsertedCount * 100) + threadInsertCounter).
                        append("skipRowData", resSkipRows).append("blankRowCount", blankRowCount);
                System.out.println("\n\n==================calling User reg Notification============>\n\n");
                // The notification is sent before the reply is written. It carries the emails of
                // every employee inserted.
                UserRegNotification(event, emailList);
            } else {
                resObj.append("success", false);
                resObj.append("msg", "Oraganization Not Found");
            }

        } catch (Exception e) {
            e.printStackTrace();
            resObj.append("success", false);
        } finally {
            if (wb != null) {
                wb.close();
            }
        }
        event.getWriter().write(resObj.toString());
    }

    /**
     * Validates one mapped row against headerList. The row is added either to rowData as a new
     * employee thread, or to skipRows and resSkipRows as an invalid-employee record. For each
     * configured column, the method ignores absent columns, adds matching keys to the duplicate
     * query, validates the value when validationType is set and rejects an empty mandatory value.
     * The first failure ends the column loop. Any exception is printed and adds one to
     * skipCounter.
     */
    private BasicDBObject bulkUploadInternalMethod(int r, BasicDBObject headerRow, BasicDBObject dataRow, BasicDBList rowData, BasicDBList skipRows, BasicDBList resSkipRows, int skipCounter, BasicDBObject reqData, JSONArray headerList, JSONArray matchingKeyList, BasicDBList emailList, ActionEvent event) throws FileNotFoundException, IOException, ParseException {
        System.out.println("headerRow===============>" + headerRow);
        System.out.println("newDataRow==================>" + dataRow);
        BasicDBObject obj = new BasicDBObject();
        BasicDBObject recentData = new BasicDBObject();
        BasicDBList temp = null;
        String orgName = reqData.getString("orgName");
        String orgId = reqData.getString("orgId");
        try {

            System.out.println("headerList===========>" + headerList);

            BasicDBObject findQry = new BasicDBObject("bundleId", 9501).append("isTrash", false);
            boolean isInvalidEmp = false;
            String invalidColName = "";
            for (Object header : headerList) {
                org.json.simple.JSONObject configKeyObjs = (org.json.simple.JSONObject) header;
                String widget = (String) configKeyObjs.get("widget");
                String excelHeaderName = (String) configKeyObjs.get("excelHeaderName");
                String templateKey = (String) configKeyObjs.get("templateKey");
                String excelCellValue = dataRow.getString(excelHeaderName);
                // mandatory must be a JSON boolean. If it is missing, the unboxing cast throws and
                // the row is counted as skipped.
                boolean mandatory = (boolean) configKeyObjs.get("mandatory");
                String extraChars = (configKeyObjs.get("extraChars") == null ? "" : (String) configKeyObjs.get("extraChars"));
                String validationType = (configKeyObjs.get("validationType") == null ? "" : (String) configKeyObjs.get("validationType"));
                // minCharCount and maxCharCount must be JSON strings such as "10". A numeric JSON
                // value fails this cast.
                String minCharCount = configKeyObjs.containsKey("minCharCount") ? (String) configKeyObjs.get("minCharCount") : "0";
                String maxCharCount = configKeyObjs.containsKey("maxCharCount") ? (String) configKeyObjs.get("maxCharCount") : "0";
                // A header missing from the sheet gives null here, and the column is ignored
                // entirely, even when it is mandatory.
                if (excelCellValue == null) {
                    continue;
                }
                if (matchingKeyList.contains(templateKey)) {
                    findQry.append("recentData." + templateKey, excelCellValue);
                }

                // Columns without a validationType pass. See cellValValidation for how patterns
                // and length limits combine.
                boolean isValueValidated = validationType.equals("") ? true : cellValValidation(validationType, excelCellValue, extraChars, minCharCount, maxCharCount);
                if (!isValueValidated || (mandatory && (excelCellValue == null || excelCellValue.equals("")))) {
                    System.out.println("ROw Skiped ====>");
                    // The failing value is kept so the skip record shows what was rejected.
                    recentData.append(templateKey, excelCellValue);
                    isInvalidEmp = true;
                    invalidColName = excelHeaderName;
                    break;
                } else {
                    if (widget.contentEquals("fileWidget")) {
                        continue;
                    }
                    if (widget.contentEquals("textField") || widget.equalsIgnoreCase("radio")) {
                        recentData.append(templateKey, excelCellValue);
                    } else if (widget.equalsIgnoreCase("checkbox")) {
                        continue;
                    } else if (widget.equalsIgnoreCase("combo")) {
                        temp = new BasicDBList();
                        Boolean isMulti = (Boolean) configKeyObjs.get("multi");

                        if (excelCellValue != null) {
                            String strArr[] = excelCellValue.split(",");
                            // Splits only for multi combos with more than one part, trimming each
                            // part, so "a, b" gives [a, b]. Otherwise the whole text is one
                            // element. A combo with no multi in the config makes the Boolean
                            // unboxing throw, and the row is skipped.
                            if (isMulti && strArr.length > 1 && excelCellValue != null) {
                                for (String val : strArr) {
                                    temp.add(val.trim());
                                }
                            } else {
                                temp.add(excelCellValue);
                            }
                        }
                        recentData.append(templateKey, temp);
                    } else if (widget.equalsIgnoreCase("numberField")) {
                        int val = 0;
                        try {
                            val = Integer.parseInt(excelCellValue);
                        } catch (Exception e) {
                            val = 0;
                        }
                        recentData.append(templateKey, val);
                    } else if (widget.equalsIgnoreCase("dateField")) {
                        // An empty date is stored as "" in both the value field and the ISODate
                        // field.
                        recentData.append(templateKey, (!excelCellValue.equals("") ? ComplianceCentralManager.getDate(excelCellValue) : excelCellValue));
                        recentData.append(templateKey + "ISODate", (!excelCellValue.equals("") ? ComplianceCentralManager.getISODate(excelCellValue) : excelCellValue));
                    } else if (widget.equalsIgnoreCase("dateTimeField")) {
                    }
                }
            }
            // If no matching-key column is present, findQry holds only bundleId and isTrash. Any
            // live thread in bundle 9501 then counts as a match, and the row is skipped as
            // Existing Data.
            BasicDBObject matchingThread = m_mongoMgr.findOne(findQry, "thread");
            String idStr = UtilityManager.getCurrentUserDetails(event).getString("idStr");
            // A row is inserted only if it is valid, has no match in the database and has an
            // emailId not seen earlier in this file. emailList catches repeats within one upload,
            // because earlier rows may still be pending and not yet in the database.
            if (!isInvalidEmp && matchingThread.size() <= 0 && !emailList.contains(recentData.getString("emailId"))) {
                emailList.add(recentData.getString("emailId"));
                // getThreadBody uses recentData itself as the thread's recentData and adds
                // createdAt and bramezoUID to it. A new thread id is drawn from thread_id_seq for
                // skipped rows as well.
                BasicDBObject threadObj = UtilityManager.getThreadBody(event, 9501, 95001, "LinkageVBEmployee", idStr, recentData);
                recentData = (BasicDBObject) threadObj.get("recentData");
                // The sequence is per organization and named orgName plus _id_seq. The second
                // argument is passed as true.
                int nextCurrentOrgSeq = m_mongoMgr.getSequenceNextVal(orgName + "_id_seq", true);
                // left-pad the sequence to at least three digits
                String nextOrgSeqInString = Integer.toString(nextCurrentOrgSeq);
                // For example, orgId 42 and sequence 7 give Emp-42-007, while sequence 1234 gives
                // Emp-42-1234.
                int noofZerostoAdd = 3 - nextOrgSeqInString.length();
                while (noofZerostoAdd-- > 0) {
                    nextOrgSeqInString = "0" + nextOrgSeqInString;
                }
                String memmberId = "Emp-" + orgId + "-" + nextOrgSeqInString;
                recentData.append("memmberId", memmberId);
                recentData.append("organization", orgName);
                recentData.append("orgId", orgId);
                recentData.append("bramezoUID", threadObj.getInt("id"));
                threadObj.append("recentData", recentData);
                // Stored in rowData as a bson Document for insertManyIntoCollection, not in
                // BasicDBObject form.
                rowData.add(new Document(threadObj.toMap()));
            } else {
                skipCounter++;
                System.out.println("Row Skipped");
                recentData.append("errorMsg", isInvalidEmp ? invalidColName + " is Invalid" : "Existing Data");
                recentData.append("invalidColName", invalidColName);
                // Skip records are threads in bundle 9503 carrying errorMsg, invalidColName and
                // errorRowNo. errorRowNo is r + 1, which matches the sheet's 1-based row number.
                // The BasicDBObject goes to the reply, and a Document copy goes to the insert
                // batch.
                BasicDBObject skipThreadObj = UtilityManager.getThreadBody(event, 9503, 95006, "LinkageVBInvalidEmployee", idStr, recentData.append("errorRowNo", r + 1));
                resSkipRows.add(skipThreadObj);
                skipRows.add(new Document(skipThreadObj.toMap()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            skipCounter++;
        }
        obj.append("rowData", rowData);
        obj.append("skipCounter", skipCounter);
        obj.append("skipRows", skipRows);
        obj.append("resSkipRows", resSkipRows);
        obj.append("emailList", emailList);
        return obj;
    }

    /**
     * Sends one linkageVBUserReg notification carrying every registered email through
     * AlertManager. The src parameter is set on a new ActionEvent rather than on event2, so
     * event2's parameters are not passed along. Failures are only printed.
     */
    private void UserRegNotification(ActionEvent event2, BasicDBList emailList) {
        System.out.println("\n\n RowData from UserRegNotification-------------->" + emailList);
        try {
            HttpSession session = event2.getSession(false);
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            BasicDBObject data = new BasicDBObject("emailList", emailList).append("senderProfile", senderProfile.toString());
            data.put("appKey", "linkageVBUserReg");
            data.put("event", "create/update");
            ActionEvent event = new ActionEvent();
            AlertManager alert_mgr = new AlertManager();
            BasicDBList src = new BasicDBList();
            src.add(data);
            event.setParameter("src", src.toString());
            alert_mgr.executeAlertEnginePolicy(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks val against a pattern chosen by validationType, then against optional length limits
     * given as decimal strings, where "0" means no limit. The patterns must match the whole value.
     * For dob, the pattern's result is replaced by a strict parse as MM-dd-yyyy that must not lie
     * in the future. For an unknown type or an empty value no pattern is checked; the result is
     * false with no length limit and otherwise depends only on the lengths. For example, numeric
     * with "123", min "2" and max "5" passes.
     */
    private boolean cellValValidation(String validationType, String val, String extraChars, String minCharCount, String maxCharCount) {
        boolean isValidated = false;
        String regx = "";
        switch (validationType) {
            case "email":
                regx = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
                break;

            case "numeric":
                regx = "[+-]?[0-9]+";
                break;

            case "phNumber":
                regx = "\\d{10}|\\(\\d{3}\\)\\d{7}";
                break;

            case "alphanumeric":
                // With extraChars " ." the finished pattern is ^[a-zA-Z0-9 .]+$. extraChars goes
                // into the brackets as regex text, so characters special there, such as ] or \,
                // must be escaped in the config.
                regx = "^[a-zA-Z0-9";
                break;

            case "alphabet":
                // \p{L} accepts letters of any script, and a space is allowed by default.
                // extraChars "'", for example, gives ^[\p{L} ']+$.
                regx = "^[\\p{L} ";
                break;

            case "dob":
                // The parse check below overrides whatever this pattern decides.
                regx = "[01]\\d-[0-3]\\d-\\d{4}";
                break;
        }
        // character-class patterns are closed here after the configured extra characters
        if (validationType.equalsIgnoreCase("alphanumeric") || validationType.equalsIgnoreCase("alphabet")) {
            regx += extraChars + "]+$";
        }
        if (!regx.equals("") && !val.equals("")) {
            Pattern pat = Pattern.compile(regx);
            isValidated = pat.matcher(val).matches();
        }

        if (validationType.equalsIgnoreCase("dob")) {
            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
            // Non-lenient parsing rejects impossible dates such as month 13 or day 32, which a
            // lenient parser would roll forward. An empty value fails to parse and gives false
            // here.
            df.setLenient(false);
            try {
                Date dob = df.parse(val);
                if (dob.after(new Date())) {
                    isValidated = false;
                } else {
                    isValidated = true;
                }

            } catch (Exception ex) {
                isValidated = false;
            }
        }
        // where no pattern was checked, the lengths alone decide
        if ((regx.equals("") || val.equals("")) && (Integer.parseInt(minCharCount) > 0 || Integer.parseInt(maxCharCount) > 0)) {
            isValidated = true;
        }
        // Limits apply after the pattern, so a value must satisfy both. For example, alphabet with
        // min "3" rejects "Al" even though it matches the pattern.
        if (Integer.parseInt(minCharCount) > 0) {
            isValidated = (isValidated && val.length() >= Integer.parseInt(minCharCount)) ? true : false;
        }
        if (Integer.parseInt(maxCharCount) > 0) {
            isValidated = (isValidated && val.length() <= Integer.parseInt(maxCharCount)) ? true : false;
        }
        return isValidated;
    }
    
    /**
     * Writes the data list as tab-separated text to fileName, default tsv.txt, in filePath,
     * default uploads/docs under the application root. The file then goes to
     * ThreadManager.saveDocFile through the request attribute file, and its result is returned.
     * Columns come from the first row's keys; later rows fill only those columns, with "" where a
     * key is missing, and their extra keys are dropped. Every field, including the last, is
     * followed by a tab. Errors are printed and give an empty result.
     */
    public DBObject convertJSONtoTSV(ActionEvent event) throws IOException {
		boolean httpResponseDisabled = Boolean.parseBoolean(event.getString("httpResponseDisabled"));
		DBObject responseObject = new BasicDBObject();
		BasicDBList jsonData = event.getBasicDBList("data") == null? new BasicDBList(): event.getBasicDBList("data");
		boolean isHeaderRequired= Boolean.parseBoolean(event.getString("isHeaderRequired"));
		String fileName = event.getString("fileName") == null? "tsv.txt":event.getString("fileName");
		String filePath = event.getString("filePath") == null || event.getString("filePath").equals("")? 
				AbsolutePath.getInstance().getPath()+File.separator+"uploads"+File.separator+"docs":event.getString("filePath");
		Set<String> headerRow = new HashSet<String>();
		FileWriter fos = null;
		PrintWriter dos = null;
		try {
			// When isInsideFolder reports that the target is not inside filePath, the write is
			// refused by throwing. The catch below handles that IOException like any other
			// failure.
			if (!CustomUploadManager.isInsideFolder(new File(filePath), new File(filePath+"/"+fileName))) {
				throw new IOException("File name is outside its folder: " + fileName);
			}
			// FileWriter replaces any existing file of that name and writes in the platform's
			// default charset.
			fos=new FileWriter(filePath+"/"+fileName);
			dos = new PrintWriter(fos);
			int i = 0;
			for(Object obj:jsonData) {
				BasicDBObject dataRow = (BasicDBObject)obj;
				if(i==0) {
					// The first row's keySet fixes the columns in its insertion order. An empty
					// first row leaves headerRow empty, and no row's values are written.
					headerRow  = dataRow.keySet();
					if(isHeaderRequired) {
						for(Object o:headerRow) {
							dos.print(o+"\t");
						}
						dos.println();
					}
				}
				if(headerRow.size()>0) {
					for(Object o:headerRow) {
						String key = (String)o;
						String val = dataRow.getString(key) == null?"":dataRow.getString(key);
						dos.print(val+"\t");
					}
					dos.println();
				}
				i++;
			}
			dos.flush(); // the file is copied below, before the writer is closed
			// The request gets the file attribute and is set back on the event, so saveDocFile
			// finds the file on the request it receives.
			HttpServletRequest httpRequest = event.getHttpRequest();
			httpRequest.setAttribute("file", new File(filePath+"/"+fileName));
			event.setHttpRequest(httpRequest);
			event.setParameter("filePath", filePath);
			// httpResponseDisabled is overwritten on the event for saveDocFile. This method read
			// its own copy at the start, so the overwrite does not change the decision below.
			event.setParameter("isFilePathOutOfProjectScope", "true");
			event.setParameter("httpResponseDisabled", "true");
			responseObject = new ThreadManager().saveDocFile(event);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(dos != null) {
				dos.close();
			}
			if(fos != null) {
				fos.close();
			}	
		}
		System.out.println("responseObject===============>"+responseObject);
		// Uses the value read at the top, not the parameter overwritten before the save.
		if(!httpResponseDisabled){
			event.getWriter().print(responseObject.toString());
		}
		return responseObject;
	}
    
    
    /**
     * Extracts text from a pdf, docx, doc, xlsx or xls file with ComplianceCentralManager. The
     * text is stored with $set on the thread whose id is threadId, under upateAppKey or, by
     * default, configData.content. The format is decided by the last dot-separated part of
     * fileName in any case, while the parsers read filePath. Any other extension leaves
     * parseResult as "" and still writes it. A dotted key sets a nested field without touching its
     * siblings.
     */
    public void parseCustomFilesAndUpdateThread(ActionEvent event) throws Exception {
    	ComplianceCentralManager complianceCentralManager = new ComplianceCentralManager(); 
    	String filePath = event.getString("filePath");
    	String fileName = event.getString("fileName");
    	String upateAppKey = event.getString("upateAppKey") != null && !event.getString("upateAppKey").equals("")?event.getString("upateAppKey"):"configData.content";
    	// threadId must be a decimal string. A NumberFormatException from parseInt leaves the
    	// method before anything is read or written.
    	int threadId = Integer.parseInt(event.getString("threadId"));
    	String parseResult = "";
    	String[] nameParts = fileName.split("\\.");
    	String extension = nameParts[nameParts.length - 1].toLowerCase();
    	if(extension.equalsIgnoreCase("pdf")){
    		parseResult = complianceCentralManager.parsePdfData(filePath, null);
    	}
    	else if(extension.equalsIgnoreCase("docx")){
    		parseResult = complianceCentralManager.parseWordDocx(filePath, null);
    	}
    	else if(extension.equalsIgnoreCase("doc")){
    		parseResult = complianceCentralManager.parseWordDoc(filePath, null);
    	} 
    	else if(extension.equalsIgnoreCase("xlsx")){
    		parseResult = complianceCentralManager.parseXlsx(filePath, null);
    	}
    	else if(extension.equalsIgnoreCase("xls")){
    		parseResult = complianceCentralManager.parseXls(filePath, null);
    	}
    	m_mongoMgr.update(new BasicDBObject("id", threadId),
    			new BasicDBObject("$set", new BasicDBObject(upateAppKey, parseResult)),
                "thread");
    }
    
    public void callbmbiEndPointAPI(ActionEvent event) throws IOException {
        System.out.println("=====================================callbmbiEndPointAPI=================================================");
        Properties props = StartUpInitializer.mongoConfigProp;
        String eventData = event.getString("paramsData");
        BasicDBObject parsedData = new BasicDBObject();
        // BasicDBObject.parse throws on text that is not a JSON object, before any reply is
        // written.
        parsedData = BasicDBObject.parse(eventData);
        String endPoint = (String) (parsedData.keySet().contains("endPoint") ? parsedData.get("endPoint") : "");
        String endPointProtocol = props.getProperty("endPointProtocol") == null ? "" : props.getProperty("endPointProtocol");
        String endPointHost = props.getProperty("endPointHost") == null ? "" : props.getProperty("endPointHost");
        String endPointPort = props.getProperty("endPointPort") == null ? "" : props.getProperty("endPointPort");
        String endPointUrl = "";
        // If any of the three settings is missing, the URL stays "". new URL("") then throws
        // MalformedURLException inside the try, and the client gets the Server not reachable
        // reply.
        if (endPointProtocol.equalsIgnoreCase("") || endPointHost.equalsIgnoreCase("") || endPointPort.equalsIgnoreCase("")) {
            endPointUrl = "";
        } else {
            // No separators are added beyond ://, : and /, so endPoint must not begin with a slash
            // to avoid a doubled one.
            endPointUrl = endPointProtocol + "://" + endPointHost + ":" + endPointPort + "/" + endPoint;
        }
        System.out.println("====> overrideDashboardUrl is " + endPointUrl);
        // A missing inner paramsData sends {}.
        BasicDBObject datatoPass = (BasicDBObject) (parsedData.keySet().contains("paramsData") ? parsedData.get("paramsData") : new BasicDBObject());
        System.out.println("=== event data : " + datatoPass);
        try {
            URL url = new URL(endPointUrl);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");

            httpConnection.setRequestProperty("Content-Type", "text/plain");

            httpConnection.setDoOutput(true);
            OutputStream outStream = httpConnection.getOutputStream();
            OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream, "UTF-8");

            outStreamWriter.write(datatoPass.toString());
            outStreamWriter.flush();
            outStreamWriter.close();
            outStream.close();

            // getInputStream throws IOException for a 4xx or 5xx status. Error statuses therefore
            // also give the Server not reachable reply, not the server's own error body.
            InputStream data = httpConnection.getInputStream();
            String response = IOUtils.toString(data, StandardCharsets.UTF_8);
            System.out.println("responce from req ======>" + response);
            event.getWriter().print(response.toString());
        } catch (Exception e) {
            System.out.println("\n\n Error while connecting to server:: " + e);
            BasicDBObject response = new BasicDBObject();
            response.append("msg", "Server not reachable").append("status", false);
            event.getWriter().print(response.toString());
        }
    }

}

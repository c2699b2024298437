/*
 * Imports threads into, and exports them out of, the MongoDB "thread" collection, driven by a
 * configuration thread whose recentData maps spreadsheet headers to field keys and widget types.
 * An import logs a tracking record, then either reads an xlsx, txt or tsv file row by row or
 * copies the matching threads from another MongoDB server. For file imports, each row goes through
 * importUtilityInternalMethod, which converts it into field values and creates or updates threads;
 * custom methods loaded by reflection can be called along the way. An export queries threads and
 * writes them to an xlsx or text file, or copies them into other servers. The log writer and date
 * are set up once in the constructor, and the grid cache fills lazily during an import.
 */
package com.bramezo.utils;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.util.JSON;
import com.bramezo.manager.MessagingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ImpotExportUtility extends ServiceManager {

    /**
     * Log writer opened in append mode by the constructor. The request methods close it when they
     * finish, so nothing should write to it after either request method has returned.
     */
    FileWriter fr = null;
    /**
     * Day stamp in day-month-year form with two-digit day and month, taken once when the object is
     * built. It names the daily log file and is the suffix of the per-user backup collections
     * "thread_<user idStr>_<day>", so all runs by one user on one day share one backup collection.
     */
    String currentDate = "";

    /**
     * Makes sure the tracking collection exists, then opens the daily log file and writes a
     * request header to it. Every instance writes to the shared file for the same day rather than
     * to a file of its own.
     */
    public ImpotExportUtility() throws Exception {
        try {
            // Any exception from the existence check or the create is caught and only printed, so
            // a collection that already exists does not stop the constructor.
            if (m_mongoMgr.getCollection("importExportCollection") == null) {
                m_mongoMgr.createCollection("importExportCollection");
            }
        } catch (Exception e) {
            System.out.println("Collection Exist !!!!!");
        }
        Calendar cal = Calendar.getInstance();
        currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
        File logFile = new File(AbsolutePath.getInstance().getPath() + "/LOGGER/ImpExpUtility-" + currentDate + ".txt");
        // The true flag appends, so several requests on the same day add to one file instead of
        // overwriting earlier entries.
        fr = new FileWriter(logFile, true);
        fr.append("\n\r");
        fr.append("************************************ INFO *********************************");
        fr.append("\n\r");
        fr.append("Import Export Request coming at : ," + new Date());
    }

    /**
     * Saves new threads for bundle imports and new box threads for box imports. The
     * dependency-thread save uses a fresh ThreadManager instead.
     */
    ThreadManager tManager = new ThreadManager();
    /**
     * Renders each cell as its displayed text, so numeric and date cells reach the mapping code as
     * strings, and an absent cell comes back as an empty string.
     */
    DataFormatter formatter = new DataFormatter();
    /**
     * Cache of grid sheets for this instance. It maps a sheet name to an object that maps each
     * first-column value to the list of row objects sharing it. creatGridObjFromXlsxFile fills it,
     * so each sheet is parsed at most once, on first use.
     */
    BasicDBObject allGridInfo = new BasicDBObject();

    /**
     * Entry point for an import. It records the request in the tracking collection, loads the
     * configuration thread, runs either the file import or the database import, stores that result
     * on the tracking record and writes it to the response as JSON.
     */
    public void importThreadsByBundleOrBox(ActionEvent event) throws java.io.IOException {
        try {
            BasicDBObject currentDateDetails = UtilityManager.getCurrentDateTimeInGMT_ISO_format();
            BasicDBObject resObj = null;
            BasicDBObject modalData = event.getBasicDBObject("modalData");
            // The values stored in the tracking record are the modal data plus the file and box
            // details taken from the event, with the query removed.
            BasicDBObject importModalData = event.getBasicDBObject("modalData");
            String importFrom = modalData.getString("importFrom");
            int threadId = event.getInt("threadId");
            importModalData.append("fileName", event.getParameter("fileName"));
            importModalData.append("filePath", event.getParameter("filePath"));
            importModalData.append("fileId", event.getParameter("fileId"));
            importModalData.append("boxDetails", event.getBasicDBObject("boxDetails"));
            importModalData.append("txtFileSeparator", event.getBasicDBObject("boxDetails"));
            importModalData.append("modalRes", modalData.get("modalRes"));
            importModalData.remove("qry");
            // The configuration thread is looked up by its id inside the fixed configuration
            // bundle, and trashed copies are skipped. Its recentData controls the bundle ids, the
            // field mapping, the matching keys and the custom class that both import paths use.
            BasicDBObject configThread = m_mongoMgr.findOne(new BasicDBObject("bundleId", 5566).append("id", threadId).append("isTrash", false), "thread");
            BasicDBObject configRecentData = (BasicDBObject) configThread.get("recentData");
            BasicDBObject importExportInfoData = new BasicDBObject("importExportBy", UtilityManager.getCurrentUserDetails(event).getString("idStr"));
            importExportInfoData.append("initiatedDateTime", currentDateDetails.getString("gmt"))
                    .append("initiatedDateTimeISODate", currentDateDetails.getString("iso"))
                    .append("initiatedDateTimeISODate", currentDateDetails.getString("iso"))
                    .append("importFrom", importFrom)
                    .append("importExportType", "import")
                    .append("configThreadId", threadId)
                    .append("modalData", importModalData);
            // Wraps the tracking data into a thread body. The id on that body is later used to
            // attach the responseData.
            BasicDBObject importExportThreadBody = UtilityManager.getThreadBody(event, 5560, 555667, "ImportExportTrackingUtility", UtilityManager.getCurrentUserDetails(event).getString("idStr"), importExportInfoData);
            // The tracking record is inserted before any thread is written, so a started import
            // leaves a record even when no result is attached later.
            boolean isImportExportThreadInserted = m_mongoMgr.insertIntoCollection("importExportCollection", importExportThreadBody);
            System.out.println("isImportExportThreadInserted====================>" + isImportExportThreadInserted);
            // The comparison is exact and case-sensitive. Only the string "From File" selects the
            // file path; every other value, including null, goes to the database import.
            if (importFrom.equals("From File")) {
                resObj = importThreadsFromFile(event, configRecentData);
            } else {
                resObj = importThreadsFromDB(event, configRecentData, modalData);
            }
            // Stores the result object under responseData on the tracking record found by the id
            // assigned above.
            m_mongoMgr.update(new BasicDBObject("id", importExportThreadBody.getInt("id")), new BasicDBObject("$set", new BasicDBObject("responseData", resObj)), "importExportCollection");
            event.getWriter().write(resObj.toString());
        } finally {
            // The log writer is closed even when the import throws, so the instance cannot log
            // after this call.
            fr.close();
        }
    }

    /**
     * Replaces the local threads that match the query with the same query's threads read from a
     * source server. The current local matches are first copied into the per-user backup
     * collection and then removed. Each source document is then inserted with a new id from
     * thread_id_seq. The result holds success, the new ids and a message.
     */
    private BasicDBObject importThreadsFromDB(ActionEvent event, BasicDBObject configRecentData, BasicDBObject modalData) {
        BasicDBObject resObj = new BasicDBObject();
        BasicDBObject userDetails = UtilityManager.getCurrentUserDetails(event);
        String FS = java.io.File.separator;
        BasicDBList avaliableImportDBList = (BasicDBList) modalData.get("avaliableImportDBList");
        BasicDBList idList = new BasicDBList();
        MongoCursor existingMCursor = null;
        MongoCursor<Document> mCursor = null;
        MongoClient mongo = null;
        try {
            // Both bundle fields are stored as lists, and only their first element is used.
            String importingFor = (String) ((BasicDBList) configRecentData.get("importingFor")).get(0);
            String boxBundleId = (String) ((BasicDBList) configRecentData.get("boxBundleId")).get(0);
            // The master bundle id keeps the part before the first dot. For example, "12.0" splits
            // into "12" and "0" and gives "12"; "12" stays "12"; a missing value gives "0".
            String masterBundleId = configRecentData.getString("masterBundleId") != null ? configRecentData.getString("masterBundleId").split("\\.").length > 1 ? configRecentData.getString("masterBundleId").split("\\.")[0] : configRecentData.getString("masterBundleId") : "0";
            // "BUNDLE", in any case, selects the box bundle id; anything else selects the master
            // bundle id. A non-numeric id throws NumberFormatException, which the catch below
            // turns into a failure result.
            int customBundleIdParameter = Integer.parseInt(importingFor.equalsIgnoreCase("BUNDLE") ? boxBundleId : masterBundleId);
            BasicDBObject defaultQry = new BasicDBObject("bundleId", customBundleIdParameter).append("isTrash", false);
            // A caller query is used only when it is present and has at least one key; otherwise
            // every non-trashed thread of the chosen bundle matches.
            BasicDBObject query = modalData.containsField("qry") && ((BasicDBObject) modalData.get("qry")).size() > 0 ? (BasicDBObject) modalData.get("qry") : defaultQry;
            BasicDBObject projection = new BasicDBObject("_id", 0).append("ownerId", 1).append("ownerEmail", 1).append("bundleId", 1).append("active", 1)
                    .append("truncated", 1).append("createdAt", 1).append("isTrash", 1).append("replyCount", 1).append("templateId", 1).append("documents", 1).append("dashboards", 1)
                    .append("configData", 1).append("singleTon", 1).append("recipients", 1).append("modifiedOn", 1);
            BasicDBList configDetailsGrid = (BasicDBList) configRecentData.get("configDetailsGrid");
            for (Object object : configDetailsGrid) {
                BasicDBObject currentKeyObject = (BasicDBObject) object;
                String appKey = (String) ((BasicDBList) currentKeyObject.get("appKey")).get(0);
                projection.append("recentData." + appKey, 1);
            }
            // The connection file is decrypted and parsed as JSON. Its keys are database names,
            // and each value holds the string fields IP, PORT, DB, USER and PASS; a non-string
            // value would fail the String cast and end in the catch.
            String DBConfigFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "BulkUploadDBConfig.json");
            JSONParser parser = new JSONParser();
            JSONObject DBConfigObj = (JSONObject) parser.parse(DBConfigFile);
            // Only the first selected database is used. When its name is not a key in the file,
            // the empty object leads to the failure branch.
            JSONObject srcDBObj = DBConfigObj.containsKey(avaliableImportDBList.get(0)) ? (JSONObject) DBConfigObj.get(avaliableImportDBList.get(0)) : new JSONObject();
            if (srcDBObj.size() > 0) {
                String srcIP = srcDBObj.get("IP") == null ? "" : (String) srcDBObj.get("IP");
                String srcPORT = srcDBObj.get("PORT") == null ? "" : (String) srcDBObj.get("PORT");
                String srcDB = srcDBObj.get("DB") == null ? "" : (String) srcDBObj.get("DB");
                String srcUSER = srcDBObj.get("USER") == null ? "" : (String) srcDBObj.get("USER");
                String srcPASS = srcDBObj.get("PASS") == null ? "" : (String) srcDBObj.get("PASS");
                // All five connection values must be non-empty. If any is empty, neither local
                // removal nor copying happens and the returned object has no keys at all.
                if (!srcIP.equals("") && !srcPORT.equals("") && !srcDB.equals("") && !srcUSER.equals("") && !srcPASS.equals("")) {
                    BasicDBList existingDoc = new BasicDBList();
                    //Store Existing Documents 
                    existingMCursor = m_mongoMgr.findAll(query, new BasicDBObject(), new BasicDBObject(), 0, 0, "thread", new BasicDBList());
                    while (existingMCursor.hasNext()) {
                        existingDoc.add((Document) existingMCursor.next());
                    }
                    try {
                        // The collection name joins the user id and the day, for example
                        // "thread_u7_" followed by the day stamp. The existence check and create
                        // sit in their own try so that an existing collection does not end the
                        // import.
                        if (m_mongoMgr.getCollection("thread_" + userDetails.getString("idStr") + "_" + currentDate) == null) {
                            m_mongoMgr.createCollection("thread_" + userDetails.getString("idStr") + "_" + currentDate);
                        }
                    } catch (Exception e) {
                        System.out.println("Collection Allready Exist!!!");
                    }
                    // The backup insert runs before the removal. Reversing these two steps would
                    // lose the old documents.
                    m_mongoMgr.insertManyIntoCollection("thread_" + userDetails.getString("idStr") + "_" + currentDate, existingDoc);
                    //Remove All Exiting Data From Dest DB.
                    m_mongoMgr.remove(query, "thread");
                    MongoCredential credential = MongoCredential.createCredential(srcUSER, srcDB, srcPASS.toCharArray());
                    mongo = new MongoClient(new ServerAddress(srcIP, Integer.parseInt(srcPORT)), Arrays.asList(credential));
                    MongoDatabase database = mongo.getDatabase(srcDB);
                    MongoCollection<Document> currentCollection = database.getCollection("thread");
                    // The same query runs against the source server's thread collection, so it
                    // must mean the same thing on both servers.
                    mCursor = currentCollection.find(query).iterator();
                    BasicDBList mongoDocs = new BasicDBList();
                    while (mCursor.hasNext()) {
                        Document threadDoc = mCursor.next();
                        Document recentDataDoc = (Document) threadDoc.get("recentData");
                        // Each imported document takes the next value of thread_id_seq. That value
                        // becomes both the top-level id and the UID field inside recentData, and
                        // the importing user's id is recorded as bulkUpdateDonedBy. For example,
                        // two source documents with the sequence at 500 would receive 501 and 502.
                        int latestSeq = m_mongoMgr.getSequenceNextVal("thread_id_seq");
                        recentDataDoc.put("bramezoUID", latestSeq);
                        threadDoc.append("id", latestSeq);
                        threadDoc.put("recentData", recentDataDoc.append("bulkUpdateDonedBy", userDetails.getString("idStr")));
                        mongoDocs.add(threadDoc);
                        idList.add(latestSeq);
                    }
                    // All copied documents are buffered and written in one insertMany call, and
                    // only then is success reported.
                    m_mongoMgr.insertManyIntoCollection("thread", mongoDocs);
                    resObj.append("success", true).append("ids", idList).append("msg", "");
                }
            } else {
                resObj.append("success", false).append("ids", new BasicDBList()).append("msg", "File not found.");
                System.out.println("DB Details Not Found.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            resObj.append("success", false).append("ids", new BasicDBList()).append("msg", e.toString());
            return resObj;
        } finally {
            if (existingMCursor != null) {
                existingMCursor.close();
            }
            if (mCursor != null) {
                mCursor.close();
            }
            if (mongo != null) {
                mongo.close();
            }
        }
        return resObj;
    }

    /**
     * Finds the uploaded file, loads the optional custom class and methods from the configuration,
     * and passes everything to the parser chosen by the file extension. It returns the parser's
     * result or a failure object.
     */
    private BasicDBObject importThreadsFromFile(ActionEvent event, BasicDBObject configRecentData) throws java.io.IOException {
        String filePath = event.getParameter("filePath");
        String fileId = event.getParameter("fileId");
        BasicDBObject resObj = new BasicDBObject();
        // The extension is whatever follows the last dot of fileId. "data.XLSX" gives "XLSX",
        // which matches below because the comparison ignores case. A name without a dot yields the
        // whole name, which matches no parser and leaves the result empty.
        String fileExtension = fileId.substring(fileId.lastIndexOf('.') + 1);
        // An empty path falls back to uploads/docs under the application root.
        if (filePath.equals("")) {
            filePath = AbsolutePath.getInstance().getPath() + File.separator + "uploads" + File.separator + "docs";
        }
        File f = new File(filePath + File.separator + fileId);
        if (f.exists()) {
            BasicDBObject boxDetails = event.getBasicDBObject("boxDetails");
            // The configuration is placed on the event as a string so that code reached through
            // the event, such as the custom methods, can read it.
            event.setParameter("configRecentData", configRecentData.toString());
            // An empty or missing class name falls back to the default import utility class.
            String fullyQualifiedCustomClassPath = configRecentData.getString("fullyQualifiedCustomClassPath") != null && !configRecentData.getString("fullyQualifiedCustomClassPath").equals("") ? configRecentData.getString("fullyQualifiedCustomClassPath") : "com.bramezo.customLanding.importConfigManager.ImportUtility";
            String additionalCustomMethodName = configRecentData.getString("additionalCustomMethod") == null ? "" : configRecentData.getString("additionalCustomMethod");
            String boxBundleCustomMethodName = configRecentData.getString("boxBundleCustomMethodName") == null ? "" : configRecentData.getString("boxBundleCustomMethodName");
            Object customClassObject = null;
            Method additionalCustomMethod = null;
            Method boxBundleCustomMethod = null;
            try {
                // The custom class is loaded and instantiated only when an additional method name
                // is set. Without one, customClassObject stays null and the row handler makes no
                // custom call. The box or bundle method is looked up only inside this branch.
                if (!additionalCustomMethodName.equals("")) {
                    Class<?> customClass = Class.forName(fullyQualifiedCustomClassPath);
                    //Creating and Calling Custom Class Constructor.
                    customClassObject = customClass.getConstructor().newInstance();
                    // The custom method must be public and take exactly these ten parameter types
                    // in this order. A mismatch throws NoSuchMethodException, which is reported
                    // through the catch below.
                    additionalCustomMethod = customClass.getMethod(additionalCustomMethodName, new Class[]{
                        int.class,
                        BasicDBObject.class,
                        BasicDBObject.class,
                        org.json.JSONObject.class,
                        boolean.class,
                        boolean.class,
                        String.class,
                        String.class,
                        String.class,
                        ActionEvent.class});
                    if (!boxBundleCustomMethodName.equals("")) {
                        boxBundleCustomMethod = customClass.getMethod(boxBundleCustomMethodName, new Class[]{BasicDBObject.class, ActionEvent.class});
                    }
                }
                // Only xlsx, txt and tsv are handled, with case ignored. Any other extension
                // returns an empty result object.
                if (fileExtension.equalsIgnoreCase("xlsx")) {
                    resObj = parseExcelFile(event, f, configRecentData, boxDetails, customClassObject, additionalCustomMethod, boxBundleCustomMethod);
                } else if (fileExtension.equalsIgnoreCase("txt") || fileExtension.equalsIgnoreCase("tsv")) {
                    resObj = parseTSVFile(event, f, configRecentData, boxDetails, customClassObject, additionalCustomMethod, boxBundleCustomMethod);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resObj.append("success", false).append("ids", new BasicDBList()).append("msg", "Custom Class or Method Not Found");
            }
        } else {
            resObj.append("success", false).append("ids", new BasicDBList()).append("msg", "File not found.");
        }
        return resObj;
    }

    /**
     * Reads a delimited text file twice. The first pass counts the lines so that the last data row
     * can be flagged. The second pass turns the first line into upper-cased headers and each later
     * line into a header-to-value object for importUtilityInternalMethod. The id list and the
     * custom summary are carried from row to row.
     */
    private BasicDBObject parseTSVFile(ActionEvent event, java.io.File f, BasicDBObject configRecentData, BasicDBObject boxDetails, Object customClassObject, Method additionalCustomMethod, Method boxBundleCustomMethod) throws java.io.IOException {
        System.out.println("parseTSVFile Called !!!!");
        BasicDBObject resObj = new BasicDBObject();
        BasicDBObject additionalMethoResObj = new BasicDBObject();
        // The separator choice is read from the event: "Pipe" in any case splits on a literal "|",
        // and any other value splits on tabs.
        String txtFileSeparator = event.getString("txtFileSeparator");
        int rowCount = 0;
        String[] datavalue = null;
        BasicDBList headerRowColNames = new BasicDBList();
        BasicDBObject dataRow = new BasicDBObject();
        BasicDBList idList = new BasicDBList();
        boolean isLastRow = false;
        String line;
        BufferedReader bReader2 = null;
        try {
            int lines = 0;
            bReader2 = new BufferedReader(new FileReader(f));
            // This counting pass exists only so that the last data row can be marked as last when
            // it is processed.
            while ((line = bReader2.readLine()) != null) {
                lines++;
            }
            BufferedReader bReader = new BufferedReader(new FileReader(f));
            while ((line = bReader.readLine()) != null) {
                // for tsv separator is tab (\t)
                datavalue = line.split(txtFileSeparator.equalsIgnoreCase("Pipe") ? "\\|" : "\t");
                // Headers are upper-cased so that they match the upper-cased excelHeader values in
                // the configuration. A header "Name" is looked up as "NAME".
                if (rowCount == 0) {
                    for (int i = 0; i < datavalue.length; i++) {
                        headerRowColNames.add(datavalue[i].toUpperCase());
                    }
                } else {
                    dataRow = new BasicDBObject();
                    // Values pair with headers by position. String.split drops trailing empty
                    // fields, so "a\tb\t\t" yields two values and the later headers stay absent,
                    // which the row handler treats as empty or default. A row with more fields
                    // than headers throws and ends the parse.
                    for (int i = 0; i < datavalue.length; i++) {
                        dataRow.append(headerRowColNames.get(i).toString(), datavalue[i]);
                    }
                }
                if (rowCount > 0) {
                    // lines counts the header too and rowCount is the zero-based line index. In a
                    // four-line file, data rows sit at indexes 1, 2 and 3, and only index 3 gives
                    // lines == rowCount + 1.
                    isLastRow = lines == (rowCount + 1);
                    BasicDBObject internalMethodRes = importUtilityInternalMethod(event, dataRow, configRecentData, boxDetails, idList, customClassObject, additionalCustomMethod, boxBundleCustomMethod, additionalMethoResObj, isLastRow);
                    // The returned list and summary are copied so that the next row works on its
                    // own objects.
                    idList = (BasicDBList) ((BasicDBList) internalMethodRes.get("idList")).clone();
                    additionalMethoResObj = (BasicDBObject) ((BasicDBObject) internalMethodRes.get("additionalCustomMethodResponse")).clone();
                }
                rowCount++;
            }
            resObj.append("success", true).append("ids", idList).append("ctmImportSummary", additionalMethoResObj);
            bReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, the ids collected from earlier rows and the summary so far are still
            // returned along with the error text.
            resObj.append("success", false).append("ids", idList).append("ctmImportSummary", additionalMethoResObj).append("msg", e.toString());
            return resObj;
        } finally {
            if (bReader2 != null) {
                bReader2.close();
            }
        }
        return resObj;
    }

    /**
     * Parses the first sheet of an xlsx workbook. Row 0 supplies the upper-cased headers, and each
     * later row becomes a header-to-text object passed to importUtilityInternalMethod. The
     * workbook is stored on the event first so that grid fields can read other sheets while rows
     * are processed.
     */
    public BasicDBObject parseExcelFile(ActionEvent event, java.io.File f, BasicDBObject configRecentData, BasicDBObject boxDetails, Object customClassObject, Method additionalCustomMethod, Method boxBundleCustomMethod) throws Exception {
        BasicDBObject resObj = new BasicDBObject();
        BasicDBList idList = new BasicDBList();
        BasicDBObject additionalMethoResObj = new BasicDBObject();
        boolean isLastRow = false;
        XSSFWorkbook wb = null;
        try {
            FileInputStream file = new FileInputStream(f);
            wb = new XSSFWorkbook(file);
            event.setXssfWorkbook(wb);
            BasicDBList headerRowColNames = new BasicDBList();
            XSSFSheet sheet = wb.getSheetAt(0);
            // The loop runs row indexes 0 up to the physical row count. Indexes with no row object
            // return null and are skipped.
            int rows = sheet.getPhysicalNumberOfRows();
            int cols = 0;
            for (int r = 0; r < rows; r++) {
                XSSFRow row = sheet.getRow(r);
                BasicDBObject dataRow = new BasicDBObject();
                if (row != null) {
                    // getLastCellNum is one past the last cell index, so every column up to the
                    // last filled cell is read. Gaps are formatted as empty strings.
                    cols = sheet.getRow(r).getLastCellNum();
                    for (int c = 0; c < cols; c++) {
                        String cellVal = formatter.formatCellValue(row.getCell(c)).trim();
                        if (cellVal != null) {
                            // getRowNum is used rather than the loop index to tell the header row
                            // from data rows.
                            if (row.getRowNum() == 0) {
                                headerRowColNames.add(cellVal.toUpperCase());
                            } else {
                                dataRow.append(headerRowColNames.get(c).toString(), cellVal);
                            }
                        }
                    }
                    if (row.getRowNum() > 0) {
                        // A row is last when its number plus one equals the physical row count.
                        // With five contiguous rows numbered 0 to 4, only row 4 is flagged.
                        isLastRow = rows == (row.getRowNum() + 1);
                        BasicDBObject internalMethodRes = importUtilityInternalMethod(event, dataRow, configRecentData, boxDetails, idList, customClassObject, additionalCustomMethod, boxBundleCustomMethod, additionalMethoResObj, isLastRow);
                        idList = (BasicDBList) ((BasicDBList) internalMethodRes.get("idList")).clone();
                        additionalMethoResObj = (BasicDBObject) ((BasicDBObject) internalMethodRes.get("additionalCustomMethodResponse")).clone();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resObj.append("success", false).append("ids", idList).append("ctmImportSummary", additionalMethoResObj).append("msg", e.toString());
            return resObj;
        } finally {
            // The workbook is closed only after all rows, and so all grid-sheet reads, have
            // finished.
            if (wb != null) {
                wb.close();
            }
        }
        resObj.append("success", true).append("ids", idList).append("ctmImportSummary", additionalMethoResObj);
        return resObj;
    }

    /**
     * Converts one data row into field values using configDetailsGrid, finds existing threads
     * through matchingKeys, then creates or updates threads. The bundle branch handles plain
     * threads; the box branch also handles a dependency thread and child bundle data. It returns
     * the id list, which it also changes in place, and the custom method's response, which the
     * parser feeds into the next row.
     */
    private BasicDBObject importUtilityInternalMethod(ActionEvent event, BasicDBObject dataRow, BasicDBObject configRecentData, BasicDBObject boxDetails, BasicDBList idList, Object customClassObject, Method additionalCustomMethod, Method boxBundleCustomMethod, BasicDBObject additionalMethoResObj, boolean isLastRow) throws Exception {
        int customBundleIdParameter = 0;
        org.json.JSONObject currentInsertedThread = new org.json.JSONObject();
        BasicDBObject additionalCustomMethodResponse = new BasicDBObject();
        String fileName = event.getParameter("fileName");
        String filePath = event.getParameter("filePath");
        String fileId = event.getParameter("fileId");
        // An empty row does nothing: the same id list comes back with an empty custom response and
        // no custom call is made.
        if (dataRow.size() > 0) {
            BasicDBObject infoData = new BasicDBObject();
            String importingFor = (String) ((BasicDBList) configRecentData.get("importingFor")).get(0);
            String boxBundleId = (String) ((BasicDBList) configRecentData.get("boxBundleId")).get(0);
            BasicDBList importConfig = (BasicDBList) configRecentData.get("configDetailsGrid");
            // Each entry is a field key. A key used here adds a condition on that field to the
            // query that looks for existing threads.
            BasicDBList matchingKeys = configRecentData.get("matchingKeys") == null ? new BasicDBList() : (BasicDBList) configRecentData.get("matchingKeys");
            String masterBundleId = configRecentData.getString("masterBundleId") != null ? configRecentData.getString("masterBundleId").split("\\.").length > 1 ? configRecentData.getString("masterBundleId").split("\\.")[0] : configRecentData.getString("masterBundleId") : "0";
            customBundleIdParameter = Integer.parseInt(importingFor.equalsIgnoreCase("BUNDLE") ? boxBundleId : masterBundleId);
            String defaultTemplateId = configRecentData.getString("templateId") == null ? "" : configRecentData.getString("templateId");
            String defaultTemplateName = configRecentData.getString("templateName") == null ? "" : configRecentData.getString("templateName");
            String boxBundleCustomMethodName = configRecentData.getString("boxBundleCustomMethodName") == null ? "" : configRecentData.getString("boxBundleCustomMethodName");
            String dependencyBundleCustomMethodName = configRecentData.getString("dependencyBundleCustomMethodName");
            // Any value other than "update", in any case, leaves matching threads untouched and
            // only reports the first one.
            String matchingDocAction = configRecentData.containsField("matchingDocAction") ? configRecentData.getString("matchingDocAction") : "update";
            BasicDBObject matchQry = new BasicDBObject();
            BasicDBList matchingThreads = new BasicDBList();
            // Bundle import: every configured field goes into one recentData object for a thread
            // in the box bundle.
            if (importingFor.equalsIgnoreCase("BUNDLE")) {
                //Importing for Bundle
                for (Object o1 : importConfig) {
                    BasicDBObject appKeyConfig = (BasicDBObject) o1;
                    String excelHeader = appKeyConfig.getString("excelHeader").toUpperCase();
                    String appKey = (String) ((BasicDBList) appKeyConfig.get("appKey")).get(0);
                    String widgetType = (String) ((BasicDBList) appKeyConfig.get("widgetType")).get(0);
                    String defaultValue = appKeyConfig.getString("defaultValue");
                    // A value present in the row wins, then the configured defaultValue, then an
                    // empty string. A row missing the "CODE" column with a defaultValue of "N/A"
                    // stores "N/A".
                    String value = dataRow.getString(excelHeader) == null ? (defaultValue == null ? "" : defaultValue) : dataRow.getString(excelHeader);
                    // Combo values are split on commas without trimming, so "a, b" becomes ["a", "
                    // b"].
                    if (widgetType.equalsIgnoreCase("Combo Field")) {
                        String[] valArr = value.split(",");
                        BasicDBList appVal = new BasicDBList();
                        for (Object oo : valArr) {
                            appVal.add(oo);
                        }
                        infoData.append(appKey, appVal);
                    } else if (widgetType.equalsIgnoreCase("Number Field")) {
                        // Empty becomes 0. Text such as "3.5" or "12 " throws
                        // NumberFormatException, which aborts the whole file parse.
                        infoData.append(appKey, Integer.parseInt(value.equals("") ? "0" : value));
                    } else if (widgetType.equalsIgnoreCase("DateTime Field")) {
                        BasicDBObject convertedDateType = new BasicDBObject();
                        if (!value.equals("")) {
                            String format = appKeyConfig.getString("dateTimeFormatType") != null && !appKeyConfig.getString("dateTimeFormatType").equals("") ? appKeyConfig.getString("dateTimeFormatType") : "MM-dd-yyyy";
                            convertedDateType = UtilityManager.convertCustomDateTimeInGMT_ISO_format(value, format);
                        }
                        infoData.append(appKey, convertedDateType.getString("gmt") == null ? "" : convertedDateType.getString("gmt"));
                        infoData.append(appKey + "ISODate", convertedDateType.getString("iso") == null ? "" : convertedDateType.getString("iso"));
                    } else if (widgetType.equalsIgnoreCase("Grid Field")) {
                        // The grid sheet is the configured gridSheetName, or the field key when
                        // that is empty. It is parsed only the first time it is needed.
                        String sheetName = appKeyConfig.getString("gridSheetName") != null && !appKeyConfig.getString("gridSheetName").equals("") ? appKeyConfig.getString("gridSheetName") : appKey;
                        if (!this.allGridInfo.containsField(sheetName)) {
                            creatGridObjFromXlsxFile(sheetName, event, appKeyConfig);
                        }
                        BasicDBObject currentGridData = allGridInfo.containsField(sheetName) ? (BasicDBObject) this.allGridInfo.get(sheetName) : new BasicDBObject();
                        // BasicDBObject keeps insertion order, so this is the first column of the
                        // row. Its value picks the grid rows: a main row starting with "ORD1"
                        // receives every grid-sheet row whose first column is "ORD1", or an empty
                        // list if there are none.
                        String firstHeaderKey = new ArrayList<String>(dataRow.keySet()).get(0);
                        String gridRefKey = dataRow.getString(firstHeaderKey);
                        BasicDBList currentKeyGridData = currentGridData.containsField(gridRefKey) ? (BasicDBList) currentGridData.get(gridRefKey) : new BasicDBList();
                        infoData.append(appKey, currentKeyGridData);
                    } else {
                        infoData.append(appKey, value);
                    }
                    // For a matching key, the query gains the box bundle id, isTrash false and
                    // recentData.<key> equal to the converted value; combo values use $in. Several
                    // matching keys add conditions that must all hold, for example {bundleId: 42,
                    // isTrash: false, recentData.code: "X1"}.
                    if (matchingKeys.size() > 0) {
                        for (Object k : matchingKeys) {
                            if (!k.equals(appKey)) {
                                continue;
                            }
                            matchQry.append("bundleId", Integer.parseInt(boxBundleId)).append("isTrash", false).append("recentData." + (String) k, widgetType.equalsIgnoreCase("Combo Field") ? new BasicDBObject("$in", infoData.get(k)) : infoData.get(k));
                            break;
                        }
                    }
                }
                if (matchQry.size() > 0) {
                    matchingThreads = m_mongoMgr.find(matchQry, "thread", event.getSession(false));
                }
                // When a box or bundle custom method is named, its return value replaces the built
                // field data for every later step.
                BasicDBObject latestData = boxBundleCustomMethodName.equals("") ? infoData : (BasicDBObject) boxBundleCustomMethod.invoke(customClassObject, infoData, event);
                event.setParameter("latestData", latestData.toString());
                if (matchingThreads.size() > 0) {
                    if (matchingDocAction.equalsIgnoreCase("update")) {
                        // Update mode merges the new values over each matching thread's
                        // recentData, so new keys win and untouched keys remain. The save goes
                        // through the event parameters. Only successful saves add ids, but the
                        // thread reported to the custom method is always the last one tried.
                        for (Object obj : matchingThreads) {
                            BasicDBObject currentObj = (BasicDBObject) obj;
                            BasicDBObject oldRecentData = (BasicDBObject) currentObj.get("recentData");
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
                            // The update result supplies the saved recentData on success; on
                            // failure the merged data is reported instead.
                            BasicDBObject updateData = new MessagingManager().isSaveThreadReplyDataModified(event);
                            BasicDBObject threadRecentData = (BasicDBObject) (updateData.getBoolean("success") ? ((BasicDBObject) updateData.get("data")).get("recentData") : oldRecentData);
                            currentInsertedThread = new org.json.JSONObject().put("id", currentObj.getString("id")).put("bundleId", ((BasicDBObject) matchingThreads.get(0)).getString("bundleId")).put("recentData", threadRecentData);
                            if (!updateData.getBoolean("success")) {
                                continue;
                            }
                            idList.add(Integer.parseInt(currentObj.getString("id")));
                        }
                    } else {
                        BasicDBObject curRecData = (BasicDBObject) ((BasicDBObject) matchingThreads.get(0)).get("recentData");
                        currentInsertedThread = new org.json.JSONObject().put("id", ((BasicDBObject) matchingThreads.get(0)).getString("id")).put("bundleId", ((BasicDBObject) matchingThreads.get(0)).getString("bundleId")).put("recentData", curRecData);
                    }
                } else {
                    // With no match, a new single-instance public thread is built from the
                    // configured template id and name and saved through ThreadManager with the
                    // HTTP response disabled.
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
                    org.json.JSONObject response = tManager.saveThread(event);
                    // A failed save returns at once, so the custom method is not called for this
                    // row.
                    if (!response.getBoolean("success")) {
                        return new BasicDBObject().append("idList", idList).append("additionalCustomMethodResponse", additionalCustomMethodResponse);
                    }
                    idList.add(Integer.parseInt(response.getString("threadId")));
                    // The reported thread is the save response with the saved recentData added.
                    currentInsertedThread = response.put("recentData", (BasicDBObject) ((org.json.JSONObject) response.get("data")).get("recentData"));
                }
            } else {
                //Importing for Box
                BasicDBList dependencyBundleIdArr = configRecentData.get("dependencyBundleId") == null ? new BasicDBList() : (BasicDBList) configRecentData.get("dependencyBundleId");
                String dependencyBundleId = dependencyBundleIdArr.size() > 0 ? (String) dependencyBundleIdArr.get(0) : "";
                BasicDBObject childThreadRecentData = new BasicDBObject();
                BasicDBObject dependencyThreadData = new BasicDBObject();
                String dependencyTemplateId = "";
                String dependencyTemplateName = "";
                for (Object o1 : importConfig) {
                    BasicDBObject appKeyConfig = (BasicDBObject) o1;
                    String excelHeader = appKeyConfig.getString("excelHeader").toUpperCase();
                    String appKey = (String) ((BasicDBList) appKeyConfig.get("appKey")).get(0);
                    String widgetType = (String) ((BasicDBList) appKeyConfig.get("widgetType")).get(0);
                    String gridTemplateId = appKeyConfig.getString("gridTemplateId");
                    // Unlike the bundle branch, a missing column here always becomes an empty
                    // string; no default value applies.
                    String value = dataRow.getString(excelHeader) == null ? "" : dataRow.getString(excelHeader);
                    String gridBundleId = (String) ((BasicDBList) appKeyConfig.get("bundleId")).get(0);
                    // Template membership is decided by an exact match between the field's
                    // gridTemplateId and the configured templateId. A field with no gridTemplateId
                    // never matches.
                    if (defaultTemplateId.equals(gridTemplateId)) {
                        if (widgetType.equalsIgnoreCase("Combo Field")) {
                            String[] valArr = value.split(",");
                            BasicDBList appVal = new BasicDBList();
                            for (Object oo : valArr) {
                                appVal.add(oo);
                            }
                            infoData.append(appKey, appVal);
                        } else if (widgetType.equalsIgnoreCase("DateTime Field")) {
                            BasicDBObject convertedDateType = new BasicDBObject();
                            if (!value.equals("")) {
                                String format = appKeyConfig.getString("dateTimeFormatType") != null && !appKeyConfig.getString("dateTimeFormatType").equals("") ? appKeyConfig.getString("dateTimeFormatType") : "MM-dd-yyyy";
                                convertedDateType = UtilityManager.convertCustomDateTimeInGMT_ISO_format(value, format);
                            }
                            infoData.append(appKey, convertedDateType.getString("gmt") == null ? "" : convertedDateType.getString("gmt"));
                            infoData.append(appKey + "ISODate", convertedDateType.getString("iso") == null ? "" : convertedDateType.getString("iso"));
                        } else if (widgetType.equalsIgnoreCase("Number Field")) {
                            infoData.append(appKey, Integer.parseInt(value.equals("") ? "0" : value));
                        } else if (widgetType.equalsIgnoreCase("Grid Field")) {
                            String sheetName = appKeyConfig.getString("gridSheetName") != null && !appKeyConfig.getString("gridSheetName").equals("") ? appKeyConfig.getString("gridSheetName") : appKey;
                            if (!this.allGridInfo.containsField(sheetName)) {
                                creatGridObjFromXlsxFile(sheetName, event, appKeyConfig);
                            }
                            BasicDBObject currentGridData = allGridInfo.containsField(sheetName) ? (BasicDBObject) this.allGridInfo.get(sheetName) : new BasicDBObject();
                            String firstHeaderKey = new ArrayList<String>(dataRow.keySet()).get(0);
                            String gridRefKey = dataRow.getString(firstHeaderKey);
                            BasicDBList currentKeyGridData = currentGridData.containsField(gridRefKey) ? (BasicDBList) currentGridData.get(gridRefKey) : new BasicDBList();
                            infoData.append(appKey, currentKeyGridData);
                        } else {
                            infoData.append(appKey, value == null ? "" : value);
                        }
                    } else if (gridBundleId.equals(dependencyBundleId)) {
                        // The dependency template id and name come from the last dependency field
                        // seen.
                        dependencyTemplateId = appKeyConfig.getString("gridTemplateId");
                        dependencyTemplateName = appKeyConfig.getString("gridTemplateName");
                        if (widgetType.equalsIgnoreCase("Combo Field")) {
                            String[] valArr = value.split(",");
                            BasicDBList appVal = new BasicDBList();
                            for (Object oo : valArr) {
                                appVal.add(oo);
                            }
                            dependencyThreadData.append(appKey, appVal);
                        } else if (widgetType.equalsIgnoreCase("DateTime Field")) {
                            BasicDBObject convertedDateType = new BasicDBObject();
                            if (!value.equals("")) {
                                String format = appKeyConfig.getString("dateTimeFormatType") != null && !appKeyConfig.getString("dateTimeFormatType").equals("") ? appKeyConfig.getString("dateTimeFormatType") : "MM-dd-yyyy";
                                convertedDateType = UtilityManager.convertCustomDateTimeInGMT_ISO_format(value, format);
                            }
                            dependencyThreadData.append(appKey, convertedDateType.getString("gmt") == null ? "" : convertedDateType.getString("gmt"));
                            dependencyThreadData.append(appKey + "ISODate", convertedDateType.getString("iso") == null ? "" : convertedDateType.getString("iso"));
                        } else if (widgetType.equalsIgnoreCase("Number Field")) {
                            dependencyThreadData.append(appKey, Integer.parseInt(value.equals("") ? "0" : value));
                        } else {
                            dependencyThreadData.append(appKey, value);
                        }
                    } else {
                        // Child values collect in one object per bundle id. The re-append puts the
                        // same object back under its key, so each bundle keeps a single entry.
                        BasicDBObject currentChildBundleData = (BasicDBObject) (childThreadRecentData.get(gridBundleId) == null ? new BasicDBObject() : childThreadRecentData.get(gridBundleId));
                        if (widgetType.equalsIgnoreCase("Combo Field")) {
                            String[] valArr = value.split(",");
                            BasicDBList appVal = new BasicDBList();
                            for (Object oo : valArr) {
                                appVal.add(oo);
                            }
                            currentChildBundleData.append(appKey, appVal);
                        } else if (widgetType.equalsIgnoreCase("DateTime Field")) {
                            BasicDBObject convertedDateType = new BasicDBObject();
                            if (!value.equals("")) {
                                String format = appKeyConfig.getString("dateTimeFormatType") != null && !appKeyConfig.getString("dateTimeFormatType").equals("") ? appKeyConfig.getString("dateTimeFormatType") : "MM-dd-yyyy";
                                convertedDateType = UtilityManager.convertCustomDateTimeInGMT_ISO_format(value, format);
                            }
                            currentChildBundleData.append(appKey, convertedDateType.getString("gmt") == null ? "" : convertedDateType.getString("gmt"));
                            currentChildBundleData.append(appKey + "ISODate", convertedDateType.getString("iso") == null ? "" : convertedDateType.getString("iso"));
                        } else if (widgetType.equalsIgnoreCase("Number Field")) {
                            currentChildBundleData.append(appKey, Integer.parseInt(value.equals("") ? "0" : value));
                        } else {
                            currentChildBundleData.append(appKey, value);
                        }
                        childThreadRecentData.append(gridBundleId, currentChildBundleData);
                    }
                    if (matchingKeys.size() > 0) {
                        for (Object k : matchingKeys) {
                            if (!k.equals(appKey)) {
                                continue;
                            }
                            // Box matching looks in the master bundle and reads the value only
                            // from infoData. A matching key therefore contributes a value only
                            // when it is a field of the box template.
                            matchQry.append("bundleId", Integer.parseInt(masterBundleId)).append("isTrash", false).append("recentData." + (String) k, widgetType.equalsIgnoreCase("Combo Field") ? new BasicDBObject("$in", infoData.get(k)) : infoData.get(k));
                            break;
                        }
                    }
                }
                if (matchQry.size() > 0) {
                    matchingThreads = m_mongoMgr.find(matchQry, "thread", event.getSession(false));
                }
                // New threads are created only when no existing box thread matched. The dependency
                // thread is saved first so that its id and data can go into the box thread.
                if (matchingThreads.size() == 0) {
                    if (!dependencyBundleId.equals("")) {
                        //Creating dependency Thread.
                        BasicDBObject dependecncyBundleTemplate = new BasicDBObject("infoData", dependencyBundleCustomMethodName == null || dependencyBundleCustomMethodName.equals("") ? dependencyThreadData : (BasicDBObject) customClassObject.getClass().getMethod(dependencyBundleCustomMethodName, BasicDBObject.class, ActionEvent.class).invoke(customClassObject, dependencyThreadData, event)).append("dashboards", new BasicDBList()).append("configData", new BasicDBObject()).append("id", dependencyTemplateId).append("name", dependencyTemplateName);
                        event.setParameter("bundleId", dependencyBundleId);
                        event.setParameter("template", dependecncyBundleTemplate.toString());
                        event.setParameter("uniqueQueryList", new BasicDBObject().toString());
                        event.setParameter("req", "1202");
                        event.setParameter("GZIPFlag", "true");
                        event.setParameter("httpResponseDisabled", "true");
                        event.setParameter("handlerDisabled", "false");
                        org.json.JSONObject dependencyResObj = new ThreadManager().saveThread(event);
                        if (!dependencyResObj.getBoolean("success")) {
                            return new BasicDBObject().append("idList", idList).append("additionalCustomMethodResponse", additionalCustomMethodResponse);
                        }
                        int dependencyThreadId = Integer.parseInt(dependencyResObj.getString("threadId"));
                        idList.add(dependencyThreadId);
                        // The saved dependency thread is read back. Its recentData keys fill only
                        // the infoData keys that are still missing, so box fields take precedence;
                        // its id and the whole thread are stored first so the merge skips them
                        // too.
                        BasicDBObject dependencyThreadObj = m_mongoMgr.findOne(new BasicDBObject("id", dependencyThreadId), "thread");
                        infoData.append("dependencyThreadId", dependencyThreadId);
                        if (dependencyThreadObj.size() > 0) {
                            BasicDBObject dependencyThreadRecentData = (BasicDBObject) dependencyThreadObj.get("recentData");
                            Set allRecentDataKeys = dependencyThreadRecentData.keySet();
                            infoData.append("dependencyThreadData", dependencyThreadObj);
                            for (Object key : allRecentDataKeys) {
                                if (infoData.containsKey(key)) {
                                    continue;
                                }
                                infoData.append((String) key, dependencyThreadRecentData.get(key));
                            }
                        }
                    }
                    // The box thread is saved under the master bundle with the box bundle as
                    // boxId. The child bundle data travels as a string parameter, and its id is
                    // added to the list without checking the response's success flag.
                    BasicDBObject boxTemplate = new BasicDBObject();
                    boxTemplate.append("infoData", boxBundleCustomMethodName.equals("") ? infoData : (BasicDBObject) boxBundleCustomMethod.invoke(customClassObject, infoData, event));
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
                    event.setParameter("bundleId", masterBundleId);
                    event.setParameter("boxId", boxBundleId);
                    event.setParameter("boxDetails", boxDetails.toString());
                    event.setParameter("template", boxTemplate.toString());
                    event.setParameter("responseRequired", "No");
                    event.setParameter("childThreadRecentData", childThreadRecentData.toString());
                    org.json.JSONObject boxResponse = tManager.saveBoxThread(event);
                    currentInsertedThread = boxResponse.getJSONObject("threadeObj");
                    idList.add(boxResponse.getInt("threadId"));
                } else {
                    // When a box thread already exists, nothing is written and the first match,
                    // serialized to JSON, is what the custom method receives.
                    currentInsertedThread = new org.json.JSONObject(JSON.serialize((BasicDBObject) matchingThreads.get(0)));
                }
            }
            // The custom method runs once for each non-empty row. It receives the bundle id, the
            // raw row, the previous row's summary, the saved or matched thread, the last-row flag,
            // whether matches existed, and the file details; its return value becomes the summary
            // for the next row.
            if (customClassObject != null) {
                additionalCustomMethodResponse = (BasicDBObject) additionalCustomMethod.invoke(customClassObject, customBundleIdParameter, dataRow, additionalMethoResObj, currentInsertedThread, isLastRow, matchingThreads.size() > 0, filePath, fileName, fileId, event);
            }
        }
        return new BasicDBObject().append("idList", idList).append("additionalCustomMethodResponse", additionalCustomMethodResponse);
    }

    /**
     * Reads a named sheet from the workbook stored on the event. Each data row becomes an object
     * keyed by the sheet's own header text, which is not upper-cased, and the rows are grouped by
     * first-column value. For example, rows (A,1), (A,2), (B,3) give {A: [row1, row2], B: [row3]}.
     * The result is cached in allGridInfo under the sheet name.
     */
    private BasicDBObject creatGridObjFromXlsxFile(String sheetName, ActionEvent event, BasicDBObject appKeyConfig) {
        BasicDBList headerRowColNames = new BasicDBList();
        BasicDBObject gridDataObj = new BasicDBObject();
        BasicDBObject gridConfig = (BasicDBObject) appKeyConfig.get("gridConfig");
        try {
            XSSFWorkbook xssfWorkbook = event.getXssfWorkbook();
            XSSFSheet gridSheet = xssfWorkbook.getSheet(sheetName);
            int rows = gridSheet.getPhysicalNumberOfRows();
            int cols = 0;
            for (int r = 0; r < rows; r++) {
                XSSFRow row = gridSheet.getRow(r);
                BasicDBObject dataRow = new BasicDBObject();
                if (row != null) {
                    cols = gridSheet.getRow(r).getLastCellNum();
                    for (int c = 0; c < cols; c++) {
                        String cellVal = formatter.formatCellValue(row.getCell(c)).trim();
                        if (cellVal != null) {
                            if (row.getRowNum() == 0) {
                                // Header text is kept as written, so the keys in gridConfig must
                                // match it exactly, case included.
                                headerRowColNames.add(cellVal);
                            } else {
                                BasicDBObject currentGridColConfig = (BasicDBObject) gridConfig.get(headerRowColNames.get(c));
                                // Only columns listed in gridConfig are converted and kept. An
                                // unlisted first column is still kept as plain text because it is
                                // the grouping key.
                                if (currentGridColConfig != null) {
                                    String widget = currentGridColConfig.getString("widget");
                                    switch (widget) {
                                        case "Combo Field": {
                                            String[] valArr = cellVal.split(",");
                                            BasicDBList appVal = new BasicDBList();
                                            for (Object oo : valArr) {
                                                appVal.add(oo);
                                            }
                                            dataRow.append((String) headerRowColNames.get(c), appVal);
                                            break;
                                        }
                                        case "Number Field": {
                                            dataRow.append((String) headerRowColNames.get(c), Integer.parseInt(cellVal.equals("") ? "0" : cellVal));
                                            break;
                                        }
                                        case "DateTime Field": {
                                            BasicDBObject convertedDateType = new BasicDBObject();
                                            if (!cellVal.equals("")) {
                                                // Unlike the main mapping, only a null pattern falls
                                                // back to MM-dd-yyyy; an empty pattern is passed on
                                                // as it is.
                                                String format = currentGridColConfig.getString("dateTimeFormatType") == null ? "MM-dd-yyyy" : currentGridColConfig.getString("dateTimeFormatType");
                                                convertedDateType = UtilityManager.convertCustomDateTimeInGMT_ISO_format(cellVal, format);
                                            }
                                            dataRow.append((String) headerRowColNames.get(c), convertedDateType.getString("gmt") == null ? "" : convertedDateType.getString("gmt")).append(headerRowColNames.get(c) + "ISODate", convertedDateType.getString("iso") == null ? "" : convertedDateType.getString("iso"));
                                            break;
                                        }
                                        default: {
                                            dataRow.append((String) headerRowColNames.get(c), cellVal == null ? "" : cellVal);
                                            break;
                                        }
                                    }
                                } else if (c == 0) {
                                    dataRow.append((String) headerRowColNames.get(c), cellVal == null ? "" : cellVal);
                                }
                            }
                        }
                    }
                    if (row.getRowNum() > 0) {
                        // The first header names the grouping key, and rows with equal
                        // first-column text are appended to one list.
                        String mathingGridHeaderKey = (String) headerRowColNames.get(0);
                        String mathingGridCellValKey = dataRow.getString(mathingGridHeaderKey);
                        BasicDBList gridListObj = gridDataObj.containsField(mathingGridCellValKey) ? (BasicDBList) gridDataObj.get(mathingGridCellValKey) : new BasicDBList();
                        gridListObj.add(dataRow);
                        gridDataObj.append(mathingGridCellValKey, gridListObj);
                    }
                }
            }
            this.allGridInfo.append(sheetName, gridDataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Callers ignore this return value and read allGridInfo directly.
        return this.allGridInfo;
    }

    /**
     * Entry point for an export. It records the request in the tracking collection, builds the
     * query from the configuration and the modal data, opens one cursor, and hands it to either
     * the database-copy export or the file export. The result is stored on the tracking record and
     * printed to the response.
     */
    public void exportThreadsByBundleOrBox(ActionEvent event) throws Exception {
        BasicDBObject res = new BasicDBObject();
        BasicDBObject modalData = event.getBasicDBObject("modalData");
        BasicDBObject cloneModalData = event.getBasicDBObject("modalData");
        // The tracking copy drops the query and the sort order; the original modal data still
        // supplies both below.
        cloneModalData.remove("qry");
        cloneModalData.remove("orderBy");
        int threadId = modalData.getInt("threadId");
        String exportType = modalData.getString("exportType");
        BasicDBObject currentDateDetails = UtilityManager.getCurrentDateTimeInGMT_ISO_format();
        BasicDBObject importExportInfoData = new BasicDBObject("importExportBy", UtilityManager.getCurrentUserDetails(event).getString("idStr"));
        importExportInfoData.append("initiatedDateTime", currentDateDetails.getString("gmt")).append("initiatedDateTimeISODate", currentDateDetails.getString("iso")).append("initiatedDateTimeISODate", currentDateDetails.getString("iso")).append("exportType", exportType).append("importExportType", "export").append("configThreadId", threadId).append("modalData", cloneModalData);
        BasicDBObject importExportThreadBody = UtilityManager.getThreadBody(event, 5560, 555667, "ImportExportTrackingUtility", UtilityManager.getCurrentUserDetails(event).getString("idStr"), importExportInfoData);
        m_mongoMgr.insertIntoCollection("importExportCollection", importExportThreadBody);
        BasicDBObject configThread = m_mongoMgr.findOne(new BasicDBObject("bundleId", 5566).append("id", threadId).append("isTrash", false), "thread");
        BasicDBObject configRecentData = (BasicDBObject) configThread.get("recentData");
        BasicDBList configDetailsGrid = (BasicDBList) configRecentData.get("configDetailsGrid");
        BasicDBObject projection = new BasicDBObject("_id", 0).append("ownerId", 1).append("ownerEmail", 1).append("bundleId", 1).append("active", 1).append("truncated", 1).append("createdAt", 1).append("isTrash", 1).append("replyCount", 1).append("templateId", 1).append("documents", 1).append("dashboards", 1).append("configData", 1).append("singleTon", 1).append("recipients", 1).append("modifiedOn", 1);
        BasicDBList excelHeaders = new BasicDBList();
        BasicDBList gridKeys = new BasicDBList();
        BasicDBList gridAppKeyList = new BasicDBList();
        BasicDBList appKeyList = new BasicDBList();
        // Configuration order decides column order. Grid fields are kept apart, so only non-grid
        // headers and their keys, aligned index by index, reach the file writers.
        for (Object object1 : configDetailsGrid) {
            BasicDBObject currentKeyObject = (BasicDBObject) object1;
            String appKey = (String) ((BasicDBList) currentKeyObject.get("appKey")).get(0);
            String widgetType = (String) ((BasicDBList) currentKeyObject.get("widgetType")).get(0);
            projection.append("recentData." + appKey, 1);
            if (widgetType.equals("Grid Field")) {
                gridKeys.add(currentKeyObject.getString("excelHeader"));
                gridAppKeyList.add(appKey);
            } else {
                excelHeaders.add(currentKeyObject.getString("excelHeader"));
                appKeyList.add(appKey);
            }
        }
        String importingFor = (String) ((BasicDBList) configRecentData.get("importingFor")).get(0);
        String boxBundleId = (String) ((BasicDBList) configRecentData.get("boxBundleId")).get(0);
        String masterBundleId = configRecentData.getString("masterBundleId") != null ? configRecentData.getString("masterBundleId").split("\\.").length > 1 ? configRecentData.getString("masterBundleId").split("\\.")[0] : configRecentData.getString("masterBundleId") : "0";
        int customBundleIdParameter = Integer.parseInt(importingFor.equalsIgnoreCase("BUNDLE") ? boxBundleId : masterBundleId);
        // The base query limits results to the resolved bundle and to non-trashed threads.
        BasicDBObject query = new BasicDBObject("bundleId", customBundleIdParameter).append("isTrash", false);
        BasicDBObject defaultOrderBy = new BasicDBObject("_id", 1);
        if (modalData.containsField("qry")) {
            // Caller conditions are merged over the base, then bundleId is set again so the bundle
            // cannot be changed; isTrash, however, can be overridden. A qry of {bundleId: 9,
            // status: "open"} keeps status and restores the resolved bundle id.
            query.putAll(((BasicDBObject) modalData.get("qry")).toMap());
            query.append("bundleId", customBundleIdParameter);
        }
        // Defaults apply when a value is missing or empty: ascending _id order, a start of 0 and a
        // limit of 5000 documents.
        BasicDBObject orderBy = modalData.containsField("orderBy") && ((BasicDBObject) modalData.get("orderBy")).size() > 0 ? (BasicDBObject) modalData.get("orderBy") : defaultOrderBy;
        int start = modalData.containsField("start") && !modalData.getString("start").equals("") ? modalData.getInt("start") : 0;
        int limit = modalData.containsField("limit") && !modalData.getString("limit").equals("") ? modalData.getInt("limit") : 5000;
        String collectionName = modalData.getString("collection") != null ? modalData.getString("collection") : "thread";
        // An index is created on the sort fields of the chosen collection before the sorted query
        // runs.
        String indexRes = m_mongoMgr.createIndex(collectionName, orderBy);
        System.out.println("indexRes===================>" + indexRes);
        MongoCursor<?> mCursor = m_mongoMgr.findAll(query, new BasicDBObject(), orderBy, start, limit, collectionName, new BasicDBList());
        // "DB to DB", in any case, copies into other servers; every other value writes a file.
        if (exportType.equalsIgnoreCase("DB to DB")) {
            res = exportBulkDataDBToDB(modalData, configRecentData, limit, mCursor, event, query);
        } else {
            res = exportBulkDataInFile(modalData, configRecentData, projection, excelHeaders, gridKeys, gridAppKeyList, appKeyList, mCursor, event);
        }
        m_mongoMgr.update(new BasicDBObject("id", importExportThreadBody.getInt("id")), new BasicDBObject("$set", new BasicDBObject("responseData", res)), "importExportCollection");
        // The cursor is closed here, after the exporter has consumed it.
        if (mCursor != null) {
            mCursor.close();
        }
        event.getWriter().print(res.toString());
        fr.close();
    }

    /**
     * Resolves the output folder and picks a writer. When isFilePathOutOfProjectScope parses as
     * true, in any case, the folder is used as given; otherwise it is taken relative to the
     * application root, and a null flag counts as false. Only the exact value "xlsx" produces a
     * workbook.
     */
    private BasicDBObject exportBulkDataInFile(BasicDBObject modalData, BasicDBObject configRecentData, BasicDBObject projection, BasicDBList excelHeaders, BasicDBList gridKeys, BasicDBList gridAppKeyList, BasicDBList appKeyList, MongoCursor<?> mCursor, ActionEvent event) throws java.io.IOException {
        BasicDBObject res = new BasicDBObject();
        String bulkDownloadFilePath = modalData.getString("bulkDownloadFilePath");
        String isFilePathOutOfProjectScope = modalData.getString("isFilePathOutOfProjectScope");
        String exportFileType = modalData.getString("exportFileType");
        String txtFileSeparator = modalData.getString("txtFileSeparator");
        String importingFor = (String) ((BasicDBList) configRecentData.get("importingFor")).get(0);
        String boxBundleId = (String) ((BasicDBList) configRecentData.get("boxBundleId")).get(0);
        String filePath = Boolean.parseBoolean(isFilePathOutOfProjectScope) ? bulkDownloadFilePath : AbsolutePath.getInstance().getPath() + File.separator + bulkDownloadFilePath;
        if (exportFileType.equals("xlsx")) {
            res = writeBulkDataInXlsx(filePath, mCursor, importingFor, boxBundleId, configRecentData, excelHeaders, appKeyList);
        } else {
            res = writeBulkDataInTxt(txtFileSeparator, filePath, mCursor, importingFor, boxBundleId, configRecentData, excelHeaders, appKeyList);
        }
        return res;
    }

    /**
     * Writes a delimited text file named after the configuration's name field, replacing any
     * earlier file with that name. "Tab", in any case, selects tabs and anything else selects a
     * pipe.
     */
    private BasicDBObject writeBulkDataInTxt(String txtFileSeparator, String filePath, MongoCursor<?> mCursor, String importingFor, String boxBundleId, BasicDBObject configRecentData, BasicDBList excelHeaders, BasicDBList appKeyList) throws java.io.IOException {
        String separator = txtFileSeparator.equalsIgnoreCase("Tab") ? "\t" : "|";
        FileWriter fos = null;
        PrintWriter dos = null;
        BasicDBObject res = new BasicDBObject();
        try {
            // mkdir creates only the last folder level, so the parent folders must already exist.
            if (!new java.io.File(filePath).exists()) {
                new java.io.File(filePath).mkdir();
            }
            fos = new FileWriter(filePath + File.separator + configRecentData.getString("name") + ".txt");
            dos = new PrintWriter(fos);
            // Every header and value is followed by the separator, the last one included, giving
            // lines such as "A|B|".
            for (Object excelHeader : excelHeaders) {
                dos.print(excelHeader + separator);
            }
            while (mCursor.hasNext()) {
                // Each thread starts with a line break, so the file does not end with a newline.
                dos.println();
                // Each document goes through JSON into a BasicDBObject so that its fields can be
                // read as strings with getString. Missing keys are written as empty.
                BasicDBObject thread = BasicDBObject.parse(((Document) mCursor.next()).toJson());
                BasicDBObject currentRecentData = (BasicDBObject) thread.get("recentData");
                for (Object appkey : appKeyList) {
                    dos.print(currentRecentData.containsField((String) appkey) ? currentRecentData.getString((String) appkey) + separator : "" + separator);
                }
            }
            res.append("success", true).append("filePath", filePath).append("fileName", configRecentData.getString("name") + ".txt");
        } catch (IOException e) {
            e.printStackTrace();
            res.append("success", false).append("filePath", "").append("fileName", "");
        } finally {
            if (dos != null) {
                dos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return res;
    }

    /**
     * Writes one sheet named importingFor_boxBundleId, for example "BUNDLE_42". The header row is
     * followed by one row per thread, with every value written as text. An SXSSF workbook with a
     * window of 100 keeps at most 100 rows in memory and flushes older rows to temporary storage.
     */
    private BasicDBObject writeBulkDataInXlsx(String filePath, MongoCursor<?> mCursor, String importingFor, String boxBundleId, BasicDBObject configRecentData, BasicDBList excelHeaders, BasicDBList appKeyList) throws java.io.IOException {
        BasicDBObject res = new BasicDBObject();
        Workbook wb = null;
        Sheet sh = null;
        Row row = null;
        String curSheetName = importingFor + "_" + boxBundleId;
        int r = 0;
        int c = 0;
        FileOutputStream out = null;
        try {
            wb = new SXSSFWorkbook(100);
            sh = wb.createSheet(curSheetName);
            row = sh.createRow(r);
            c = 0;
            Cell cell = null;
            for (Object excelHeader : excelHeaders) {
                cell = row.createCell(c);
                cell.setCellValue(excelHeader.toString());
                ++c;
            }
            r = 1;
            while (mCursor.hasNext()) {
                c = 0;
                row = sh.createRow(r);
                BasicDBObject thread = BasicDBObject.parse(((Document) mCursor.next()).toJson());
                BasicDBObject currentRecentData = (BasicDBObject) thread.get("recentData");
                for (Object appkey : appKeyList) {
                    cell = row.createCell(c);
                    cell.setCellValue(currentRecentData.containsField((String) appkey) ? currentRecentData.getString((String) appkey) : "");
                    ++c;
                }
                ++r;
            }
            // The folder is created only after all rows are built, right before the file is
            // opened.
            if (!new java.io.File(filePath).exists()) {
                new java.io.File(filePath).mkdir();
            }
            // The file is named after the configuration's name field with an xlsx extension,
            // replacing any earlier file with that name.
            out = new FileOutputStream(filePath + File.separator + configRecentData.getString("name") + ".xlsx");
            wb.write(out);
            out.close();
            res.append("success", true).append("filePath", filePath).append("fileName", configRecentData.getString("name") + ".xlsx");
        } catch (Exception e) {
            e.printStackTrace();
            res.append("success", false).append("filePath", "").append("fileName", "");
        } finally {
            if (wb != null) {
                wb.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return res;
    }

    /**
     * Copies the source threads into each selected server whose connection details are complete.
     * On each server, the threads matching the query are first moved into the per-user backup
     * collection in batches of 100; the source documents are then inserted with ids from a range
     * reserved in thread_id_seq.
     */
    private BasicDBObject exportBulkDataDBToDB(BasicDBObject modalData, BasicDBObject configRecentData, int limit, MongoCursor<?> mCursor, ActionEvent event, BasicDBObject qry) {
        System.out.println("exportBulkDataDBToDB Called=========================>");
        BasicDBObject userDetails = UtilityManager.getCurrentUserDetails(event);
        BasicDBObject res = new BasicDBObject();
        String FS = File.separator;
        String DBConfigFile = null;
        BasicDBList selectedDBList = (BasicDBList) modalData.get("avaliableDBList");
        try {
            DBConfigFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "BulkUploadDBConfig.json");
            JSONParser parser = new JSONParser();
            JSONObject DBConfigObj = (JSONObject) parser.parse(DBConfigFile);
            // All source documents are read once and reused for every server. Because they are
            // changed in place, a later server assigns its own ids over those written for the
            // previous one.
            ArrayList<Document> srcDocs = new ArrayList<Document>();
            while (mCursor.hasNext()) {
                srcDocs.add((Document) mCursor.next());
            }
            for (Object obj : selectedDBList) {
                JSONObject destDBObj = DBConfigObj.containsKey(obj) ? (JSONObject) DBConfigObj.get(obj) : new JSONObject();
                String destIP = destDBObj.get("IP") == null ? "" : (String) destDBObj.get("IP");
                String destPORT = destDBObj.get("PORT") == null ? "" : (String) destDBObj.get("PORT");
                String destDB = destDBObj.get("DB") == null ? "" : (String) destDBObj.get("DB");
                String destUSER = destDBObj.get("USER") == null ? "" : (String) destDBObj.get("USER");
                String destPASS = destDBObj.get("PASS") == null ? "" : (String) destDBObj.get("PASS");
                // A server whose entry is missing or has an empty value is skipped without any
                // error.
                if (!destIP.equals("") && !destPORT.equals("") && !destDB.equals("") && !destUSER.equals("") && !destPASS.equals("")) {
                    MongoCredential credential = MongoCredential.createCredential(destUSER, destDB, destPASS.toCharArray());
                    MongoClient mongo = new MongoClient(new ServerAddress(destIP, Integer.parseInt(destPORT)), Arrays.asList(credential));
                    MongoDatabase database = mongo.getDatabase(destDB);
                    //Coping Current collection to backup Collection
                    MongoCollection<Document> currentCollection = database.getCollection("thread");
                    ArrayList<Document> mongoDocs = new ArrayList<Document>();
                    ArrayList<Document> destDBData = new ArrayList<Document>();
                    BasicDBList idList = new BasicDBList();
                    // A range of ids is reserved with the limit as its size. The insert loop stops
                    // when the range runs out: startSeq 1001 and endSeq 1100 allow at most 100
                    // documents.
                    BasicDBObject seqIdObj = m_mongoMgr.getPreserveSequenceNextVal("thread_id_seq", true, limit);
                    int startSeq = seqIdObj.getInt("startSeq");
                    int endSeq = seqIdObj.getInt("endSeq");
                    String collectionName = "thread_" + userDetails.getString("idStr") + "_" + currentDate;
                    MongoCollection<Document> currentUserCollection = null;
                    try {
                        if (database.getCollection(collectionName) == null) {
                            database.createCollection(collectionName);
                        }
                    } catch (Exception e) {
                        System.out.println("Collection Allready Exist!!!");
                    }
                    currentUserCollection = database.getCollection(collectionName);
                    MongoCursor<Document> destDBCursor = currentCollection.find(qry).iterator();
                    // Each batch of 100 is copied to the backup collection and then deleted from
                    // the server's thread collection by id, so removed threads are always copied
                    // first. Any remainder is handled after the loop.
                    while (destDBCursor.hasNext()) {
                        Document threadDoc = destDBCursor.next();
                        destDBData.add(threadDoc);
                        idList.add(threadDoc.get("id"));
                        if (destDBData.size() == 100) {
                            if (currentUserCollection != null) {
                                currentUserCollection.insertMany(destDBData);
                            }
                            currentCollection.deleteMany(new BasicDBObject("id", new BasicDBObject("$in", idList)));
                            destDBData = new ArrayList<>();
                            idList = new BasicDBList();
                        }
                    }
                    destDBCursor.close();
                    if (destDBData.size() > 0) {
                        if (currentUserCollection != null) {
                            currentUserCollection.insertMany(destDBData);
                        }
                        currentCollection.deleteMany(new BasicDBObject("id", new BasicDBObject("$in", idList)));
                        destDBData = new ArrayList<>();
                        idList = new BasicDBList();
                    }
                    for (int i = 0; i < srcDocs.size() && startSeq <= endSeq; i++) {
                        Document threadDoc = srcDocs.get(i);
                        // _id is removed so that the server assigns a new one, and the id, the UID
                        // field and bulkUpdateDonedBy are set as in the import.
                        threadDoc.remove("_id");
                        Document recentDataDoc = (Document) threadDoc.get("recentData");
                        recentDataDoc.put("bramezoUID", startSeq);
                        threadDoc.append("id", startSeq);
                        threadDoc.put("recentData", recentDataDoc.append("bulkUpdateDonedBy", userDetails.getString("idStr")));
                        mongoDocs.add(threadDoc);
                        if (mongoDocs.size() == 100) {
                            currentCollection.insertMany(mongoDocs);
                            mongoDocs = new ArrayList<>();
                        }
                        startSeq += 1;
                    }
                    if (mongoDocs.size() > 0) {
                        currentCollection.insertMany(mongoDocs);
                    }
                    mongo.close();
                }
            }
            // Success is reported even when no server had complete details.
            res.append("success", true).append("errMsg", "DB Export Import Successfully.");
        } catch (IOException | ParseException e) {
            res.append("success", false).append("errMsg", "DB Export Import Unsuccessfully, Please Try Again.");
        }
        return res;
    }
}

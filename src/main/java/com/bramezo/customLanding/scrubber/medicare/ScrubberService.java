/*
 * Validates an uploaded universe file row by row against per-column rules read from MongoDB,
 * reports a result for each cell, and saves row records in batches. The first sheet of an xlsx
 * workbook is streamed through SAX callbacks. Tab-separated text and JSON payloads are fed by hand
 * into the same validateRow path. All progress lives in the shared ScrubberManager: parseExcel
 * loads parameters and rules first, and xlsx and text rows are validated only once the following
 * row begins, with the last row handled in a final step. Buffered records are saved through
 * ThreadManager before updateMainThread writes the totals to the parent thread, and rule checks
 * are JavaScript bodies run in the manager's ScriptEngine.
 */
package com.bramezo.customLanding.scrubber.medicare;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.customLanding.scrubber.OOB.ReadXlsxFile;
import com.bramezo.customLanding.scrubber.custom.oob.PortalConfig;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Acts both as the driver reached through parseExcel and as the SAX ContentHandler.
 * processAllSheets registers a fresh instance as the handler, so per-parse fields such as
 * lastContents and tempDateErrList live on that instance, while everything durable goes through
 * the shared manager.
 */
class ScrubberService
extends DefaultHandler {
    /**
     * Shared-strings table of the workbook; a cell whose type attribute is "s" carries an index
     * into it instead of text.
     */
    private final SharedStringsTable sst;
    /**
     * Turns a cell's style index into its data-format index; processAllSheets replaces it once the
     * real workbook is opened.
     */
    private StylesTable st;
    private boolean inlineStr;
    /**
     * Text buffer filled by characters(); startElement empties it, so each value element collects
     * only its own text.
     */
    private String lastContents;
    /**
     * Set in startElement for the current cell and consumed in endElement: nextIsString means the
     * buffer holds a shared-string index, and isGeneral means the cell uses format index 0.
     */
    private boolean nextIsString;
    private boolean isGeneral = false;
    public ActionEvent inputData;
    /**
     * True when the cell's display format is one the raw value cannot be read under; endElement
     * then lists the address in the manager's date error list, and contentValidation reports the
     * field as unreadable.
     */
    private boolean nextFormatedCell;
    private boolean nextIsStyledBoolean;
    /**
     * Updated only when a cell carries an s attribute, so a cell without one looks up the style
     * index of the last styled cell.
     */
    private int styleIndex;
    private DataFormatter formatter;
    private Locale locale;
    /**
     * Address of the cell currently open, such as "B7"; set in startElement and used as the
     * row-map key in endElement.
     */
    public String cellAddr;
    public String cellVal;
    public BasicDBList errList = new BasicDBList();
    public String sheetName = "";
    public int columnCount = 0;
    public String cellType = "";
    public BasicDBObject rule = new BasicDBObject();
    /**
     * Holds everything shared between handler instances and passes: rules, counters, row buffers
     * and flags.
     */
    public ScrubberManager manager = null;
    /**
     * Keeps the 50 most recently used shared-string lookups, so repeated values skip the table.
     */
    private final LruCache<Integer, String> lruCache = new LruCache<Integer, String>(50);
    public boolean Blank = false;
    public int rowCount = 0;
    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
    public int totalRow = 0;
    /**
     * Local copies of the manager's business, timeliness and audit error counters; each validation
     * pass reloads one, increments it and writes it back.
     */
    public int bLogicErrorCount = 0;
    public int tnLogicErrorCount = 0;
    public int auditBLogicErrorCount = 0;
    public String errorType = null;
    public BasicDBObject uniqueRowData = new BasicDBObject();
    /**
     * Number of tab-separated fields on the last text line read; it is quoted in the extra-field
     * message of contentValidation.
     */
    public int totalColCntOfTxt = 0;
    public Date startdate = null;
    /**
     * Snapshot of the previous row's unreadable-cell addresses, taken in startElement before the
     * manager's list is cleared for the next row.
     */
    public BasicDBList tempDateErrList = new BasicDBList();
    /**
     * Maps each rule column name to its occurrence kind: "Single" when the rule gives none, or
     * "MultiPaired". validateRow adds repeated paired columns to it.
     */
    public BasicDBObject occurrence = new BasicDBObject();

    /**
     * Builds the lookup from allowed data-type names to accepted POI data-format indices and
     * stores it statically on ScrubberManager. Every handler instance rewrites the same table with
     * identical content.
     */
    ScrubberService(SharedStringsTable sst, StylesTable st, ScrubberManager manager) {
        this.manager = manager;
        this.sst = sst;
        this.st = st;
        this.styleIndex = 0;
        this.formatter = new DataFormatter(Locale.getDefault(), true);
        BasicDBList numberList = new BasicDBList();
        numberList.add(2);
        numberList.add(3);
        numberList.add(1);
        // Keys are the type names used as values in the allowedDataType parameter; for example, a
        // column configured as "Number" accepts format indices 2, 3 and 1.
        BasicDBObject dataMappingTable = new BasicDBObject().append("General", ScrubberService.formatList(0)).append("Text", ScrubberService.formatList(49)).append("Number", numberList).append("ShortDate", ScrubberService.formatList(14)).append("LongDate", ScrubberService.formatList(164)).append("Percentge", ScrubberService.formatList(10)).append("Currency", ScrubberService.formatList(6));
        ScrubberManager.setDataMappingTable(dataMappingTable);
    }

    /**
     * Wraps one format index in a list, so every mapping value can be tested with contains.
     */
    private static BasicDBList formatList(int formatIndex) {
        BasicDBList list = new BasicDBList();
        list.add(formatIndex);
        return list;
    }

    /**
     * Entry point: copies request parameters onto the manager, loads the column rules, then picks
     * a reader by file extension. An xlsx file goes to processAllSheets, any other extension to
     * processTsvFile, and an absent file name to processJSONData. Returns tCount, the sum of the
     * schema, business, data and timeliness error counts, and allData, which holds the per-row
     * grids for JSON and the schema result otherwise.
     */
    public BasicDBObject parseExcel(ActionEvent event, FileWriter fr) throws Exception {
        try {
            String schemaErrCnt = event.getParameter("schemaErrCnt") == null ? "" : event.getParameter("schemaErrCnt");
            // In a data pass, the schema errors counted by an earlier schema pass seed both
            // counters. The schema-row flag makes createExcelRowsForDB skip buffering the first
            // record it builds.
            if (event.getParameter("operationType").equalsIgnoreCase("data")) {
                int sErrCnt = Integer.parseInt(schemaErrCnt);
                this.manager.setSchemaErrorCount(sErrCnt);
                this.manager.setErrorCount(sErrCnt);
                this.manager.setSchemaRowInstred(true);
            }
            this.manager.setUserId(event.getParameter("userId"));
            this.manager.setUserName(event.getParameter("userName"));
            this.manager.setFr(fr);
            Calendar cal = Calendar.getInstance();
            String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
            this.startdate = new Date();
            fr.append("\n\r");
            fr.append("Landed to parseExcel() and Parsing Start Time ---------->" + currentDate);
            this.manager.setInputData(event);
            this.inputData = this.manager.getInputData();
            String filePath = this.inputData.getParameter("filePath") == null ? "" : this.inputData.getParameter("filePath");
            String fileName = this.inputData.getParameter("fileName") == null ? "" : this.inputData.getParameter("fileName");
            // A missing or empty universeYear becomes 0, which is also the year key looked up in
            // allowedDataType.
            int universeYear = Integer.parseInt(this.inputData.getParameter("universeYear") == null || this.inputData.getParameter("universeYear").equals("") ? "0" : this.inputData.getParameter("universeYear"));
            this.manager.setFilePath(filePath);
            String universeType = this.inputData.getString("universeType") == null ? "" : this.inputData.getString("universeType");
            String universeCategory = this.inputData.getString("universeCategory") == null ? "" : this.inputData.getString("universeCategory");
            String universeTemplate = this.inputData.getString("universeTemplate") == null ? "" : this.inputData.getString("universeTemplate");
            this.manager.setUniveraseFileName(fileName);
            this.manager.setUniverseCategory(universeCategory);
            this.manager.setUniverseType(universeType);
            this.manager.setUniverseYear(universeYear);
            this.manager.setUniverseTemplate(universeTemplate);
            // parentId falls back to 0; it keys the unique-value maps and is stored on every row
            // record.
            int parentThreadId = Integer.parseInt(this.inputData.getParameter("parentId") == null ? "0" : this.inputData.getParameter("parentId"));
            this.manager.setParentId(parentThreadId);
            this.manager.setIsETLRequired(Boolean.parseBoolean(event.getParameter("isEtlReq") == null ? "false" : event.getParameter("isEtlReq")));
            this.manager.setIsEtlReqForDataPooling(Boolean.parseBoolean(event.getParameter("isEtlReqForDataPooling") == null ? "false" : event.getParameter("isEtlReqForDataPooling")));
            // allowedDataType is nested by category, then type, then year, down to a map from
            // column letter to data-type name. For example,
            // {"C1":{"T1":{"2023":{"B":"ShortDate"}}}} with category C1, type T1 and year 2023
            // gives {"B":"ShortDate"}. The manager's map is replaced only when the lookup ends in
            // a non-null map.
            BasicDBObject allowedAllUniDataType = (BasicDBObject)JSON.parse(event.getParameter("allowedDataType") == null ? "{}" : event.getParameter("allowedDataType"));
            BasicDBObject allowedUnivCategory = allowedAllUniDataType == null ? new BasicDBObject() : (BasicDBObject)allowedAllUniDataType.get(universeCategory);
            BasicDBObject allowedUnivType = allowedUnivCategory == null ? new BasicDBObject() : (BasicDBObject)allowedUnivCategory.get(universeType);
            BasicDBObject allowedColNames = allowedUnivType == null ? new BasicDBObject() : (BasicDBObject)allowedUnivType.get(Integer.toString(universeYear));
            if (allowedColNames != null) {
                this.manager.setAllowedDataType(allowedColNames);
            }
            // Boolean.parseBoolean treats an absent flag as false.
            Boolean whiteSpaceAllowed = Boolean.parseBoolean(this.inputData.getParameter("whiteSpaceAllowed"));
            this.manager.setWhiteSpaceAllowed(whiteSpaceAllowed);
            this.manager.setHeaderCaseSensitive(Boolean.parseBoolean(this.inputData.getParameter("isHeaderCaseSensitive")));
            this.manager.setOperationType(this.inputData.getParameter("operationType"));
            this.manager.setRowCount(0);
            this.manager.initRowData();
            // With no file name the list stays empty, which later selects the JSON path.
            String[] extention = new String[]{};
            if (!fileName.equals("")) {
                // Splits on the last dot only: "claims.v2.xlsx" gives ["claims.v2", "xlsx"], and
                // the second element becomes the extension.
                extention = fileName.split("\\.(?=[^\\.]+$)");
                this.manager.setExtension(extention[1]);
            }
            fr.append("\n\r");
            fr.append("Parent Thread Id  ----------------->" + parentThreadId);
            fr.append("\n\r");
            fr.append("fileName ---------->" + fileName);
            fr.append("\n\r");
            fr.append("filePath ---------->" + filePath);
            fr.append("\n\r");
            fr.append("universeType ---------->" + universeType);
            fr.append("\n\r");
            fr.append("universeCategory ---------->" + universeCategory);
            fr.append("\n\r");
            fr.append("universeYear ---------->" + universeYear);
            fr.append("\n\r");
            System.out.println("Header Case sensitive--->" + this.manager.isHeaderCaseSensitive());
            String jsonString = event.getParameter("jsonData");
            String incidents = event.getParameter("incidents");
            String tokenURL = event.getParameter("tokenURL") == null ? "" : event.getParameter("tokenURL");
            String apiURL = event.getParameter("apiURL") == null ? "" : event.getParameter("apiURL");
            String callBackUserId = event.getParameter("callBackUserId") == null ? "" : event.getParameter("callBackUserId");
            String callBackPassword = event.getParameter("callBackPassword") == null ? "" : event.getParameter("callBackPassword");
            // Rules for the chosen template, ordered by colIndex so that the header and column
            // lists built from them follow the sheet's column order.
            BasicDBObject query = new BasicDBObject("bundleId", 3023).append("isTrash", false).append("recentData.universeTemplate", universeTemplate);
            BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
            BasicDBObject orderBy = new BasicDBObject("recentData.colIndex", 1);
            BasicDBList getRuleThread = this.getRuleThread(query, projections, orderBy);
            this.manager.setRuleThread(getRuleThread);
            // Must run after getRuleThread, which stores the uniqueness flags this reads.
            BasicDBObject setUniqObj = this.createSuperUniqueObj(parentThreadId);
            this.manager.setAllUniqHashObj(setUniqObj);
            // Outside category FA, the per-column error counters are keyed "NAME(HEADER)" right
            // away; for example, column A with header MEMBER ID gives "A(MEMBER ID)". For FA the
            // map stays empty until validateRow builds it after the header row, which may have
            // added paired columns.
            int colHedIndx = 0;
            BasicDBObject colErrorDataCount = new BasicDBObject();
            if (!this.manager.getUniverseCategory().equalsIgnoreCase("FA")) {
                System.out.println("FA Universe Not Found !!!!!!");
                for (Object colKeyName : this.manager.getAllColNames()) {
                    String key = (String)colKeyName + "(" + (String)this.manager.getAllColHeaderNames().get(colHedIndx) + ")";
                    colErrorDataCount.append(key, new BasicDBObject());
                    ++colHedIndx;
                }
            } else {
                System.out.println("FA Universe Found !!!!!!!!!!!!!!!!!!");
            }
            this.manager.setColErrorDataCount(colErrorDataCount);
            // When ETL is required in a schema pass, or in a data pass with no rewritten copy yet,
            // a portal config is looked up by a name built from the portal name before "Scrubber",
            // the type and the year; "AbcScrubber", T1 and 2023 give "abc_t1_2023". When found,
            // PortalConfig writes a rewritten copy into customModifiedFTPFolder and parsing
            // continues on that copy. A data pass whose copy already exists reuses it.
            if (this.manager.getIsETLRequired()) {
                try {
                    if (this.manager.getOperationType().equals("schema") || !new File(event.getParameter("customModifiedFTPFolder") + fileName).exists()) {
                        String currentPortalConfigName = event.getParameter("portalName").split("Scrubber")[0].toLowerCase() + "_" + universeType.toLowerCase() + "_" + universeYear;
                        BasicDBObject portalConfig = ScrubberUtils.oobPortalConfig();
                        BasicDBObject currentPortalConfig = portalConfig == null ? new BasicDBObject() : (BasicDBObject)portalConfig.get(currentPortalConfigName);
                        System.out.println("currentPortalConfig==============>" + currentPortalConfig);
                        System.out.println("this.manager.getAllColHeaderNames()=========>" + this.manager.getAllColHeaderNames());
                        if (currentPortalConfig != null && currentPortalConfig.size() > 0) {
                            PortalConfig p = new PortalConfig();
                            p.processAllSheets(this.manager.getAllColHeaderNames(), filePath, event.getParameter("customModifiedFTPFolder"), currentPortalConfig);
                            System.out.println("Real File Path ============>" + filePath);
                            filePath = event.getParameter("customModifiedFTPFolder") + fileName;
                            System.out.println("Modified File Path ===>" + filePath);
                        }
                    } else {
                        filePath = event.getParameter("customModifiedFTPFolder") + fileName;
                    }
                }
                catch (Exception e) {
                    // A failed rewrite is only printed; parsing goes on with whichever path was
                    // set by then.
                    e.printStackTrace();
                }
                finally {
                    // The ETL flag is cleared whether or not the rewrite ran.
                    this.manager.setIsETLRequired(false);
                }
            }
            fr.append("new File Path ===>" + filePath);
            if (extention.length > 0) {
                if (extention[1].equalsIgnoreCase("xlsx")) {
                    this.processAllSheets(event, filePath, fr);
                } else {
                    this.processTsvFile(filePath);
                }
            } else {
                this.processJSONData(jsonString, incidents, tokenURL, apiURL, callBackUserId, callBackPassword);
            }
        }
        catch (Exception e) {
            // Any exception here, including one thrown out of the readers, becomes a single
            // file-level error row typed Unknown, plus an invalid schema and a parent-thread
            // update.
            e.printStackTrace();
            this.manager.setLastRow(true);
            this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", "Error in the File.</br>  The file name should not contain any special characters.", "", "NA", "Unknown", 1));
            this.createExcelRowsForDB(1);
            this.manager.setValidSchema(false);
            boolean updated = this.updateMainThread();
            System.out.println("updated------------>" + updated);
            LOGGER.error(e.toString());
        }
        fr.close();
        int tCount = this.manager.getSchemaErrorCount() + this.manager.getbLogicErrorCount() + this.manager.getDataErrorCount() + this.manager.getTimelinessTestLogicErrorCount();
        BasicDBObject resData = new BasicDBObject();
        resData.append("tCount", tCount);
        resData.append("allData", this.manager.getExtension().equals("json") ? this.manager.getStoreAllRowData() : this.manager.getSchemaOpreationRes());
        // A schema pass stops parsing right after the header row, because validateRow marks the
        // schema invalid and startElement then throws. The full sheet row count is therefore read
        // separately.
        if (this.manager.getOperationType().equals("schema") && this.manager.getExtension().equalsIgnoreCase("xlsx")) {
            Date startdate1 = new Date();
            int totalRowcount = ReadXlsxFile.getTotalRowCount(this.manager.getFilePath());
            System.out.println("Reading Successfully --->" + totalRowcount + "<--Time-->" + startdate1 + "<----->" + new Date());
            resData.append("wholeSheetRowCount", totalRowcount);
        }
        return resData;
    }

    /**
     * Reads the rule documents and builds per-column maps keyed by the rule's columnName, which is
     * the column letter that cell addresses are built from. Header names are trimmed and
     * upper-cased unless headers are case sensitive. Also derives the multi-paired column sets and
     * the audit settings, stores everything on the manager and returns the raw rule list.
     */
    public BasicDBList getRuleThread(BasicDBObject query, BasicDBObject projections, BasicDBObject orderBy) {
        BasicDBList allColNames = new BasicDBList();
        BasicDBList allColHeaderNames = new BasicDBList();
        BasicDBObject allDataScript = new BasicDBObject();
        BasicDBObject allBusinessScript = new BasicDBObject();
        BasicDBObject allTimelinessTestScript = new BasicDBObject();
        BasicDBObject colIndex = new BasicDBObject();
        BasicDBObject uniqColData = new BasicDBObject();
        BasicDBObject ingoringValues = new BasicDBObject();
        BasicDBObject hasAuditBusinessLogic = new BasicDBObject();
        BasicDBObject allAuditBusinessScript = new BasicDBObject();
        BasicDBList multiPairedCols = new BasicDBList();
        BasicDBList multiPairedColsHeader = new BasicDBList();
        BasicDBObject multiPairedDataScript = new BasicDBObject();
        BasicDBObject multiPairedBusinessScript = new BasicDBObject();
        BasicDBObject multiPairedUniqColData = new BasicDBObject();
        BasicDBList rulethread = new BasicDBList();
        BasicDBObject dependencyUniqueCols = new BasicDBObject();
        BasicDBList allDependencyCols = new BasicDBList();
        rulethread = MongoDBManager.getInstance().find(query, projections, orderBy, -1, -1, "thread", new BasicDBList());
        for (int i = 0; i < rulethread.size(); ++i) {
            BasicDBObject Obj = (BasicDBObject)rulethread.get(i);
            BasicDBObject ruleObj = (BasicDBObject)Obj.get("recentData");
            allColNames.add(ruleObj.getString("columnName"));
            allColHeaderNames.add(this.manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() : ruleObj.getString("columnHeader").trim().toUpperCase());
            allDataScript.append(ruleObj.getString("columnName"), ruleObj.getString("dataScript"));
            allBusinessScript.append(ruleObj.getString("columnName"), ruleObj.getString("bScript"));
            allTimelinessTestScript.append(ruleObj.getString("columnName"), ruleObj.getString("timelinessTestScript"));
            colIndex.append(ruleObj.getString("columnName"), ruleObj.getInt("colIndex"));
            uniqColData.append(ruleObj.getString("columnName"), ruleObj.getString("isUnique"));
            ingoringValues.append(ruleObj.getString("columnName"), ruleObj.getString("ignoringValues"));
            // For a unique column, dependencyUniqueCols such as "b,c" becomes ["B","C"], and the
            // value must then be unique together with those columns. Each dependency column is
            // also merged into allDependencyCols, so contentValidation knows which values to
            // collect.
            if (ruleObj.getString("isUnique").equalsIgnoreCase("Yes")) {
                BasicDBList tempList = new BasicDBList();
                String dependencyUniqueColsStringArr = ruleObj.getString("dependencyUniqueCols") == null ? "" : ruleObj.getString("dependencyUniqueCols");
                if (!dependencyUniqueColsStringArr.equals("")) {
                    String[] dependencyUniqueColList = dependencyUniqueColsStringArr.split("\\,");
                    for (String col : dependencyUniqueColList) {
                        tempList.add(col.toUpperCase());
                    }
                    dependencyUniqueCols.append(ruleObj.getString("columnName"), tempList);
                    allDependencyCols.putAll(tempList);
                }
            }
            hasAuditBusinessLogic.append(ruleObj.getString("columnName"), ruleObj.getString("auditBusinessLogicAvailable"));
            allAuditBusinessScript.append(ruleObj.getString("columnName"), ruleObj.getString("auditBusinessScript"));
            // A MultiPaired rule describes a column group that may repeat. Its header is taken out
            // of the plain header list, the letters in its columns field go once each into
            // multiPairedCols, and its header goes once into multiPairedColsHeader. Its scripts
            // and unique flag are kept for chkSquPairCol to copy onto each repetition.
            String currentoccurrence = ruleObj.getString("occurrence") == null ? "Single" : ruleObj.getString("occurrence");
            this.occurrence.append(ruleObj.getString("columnName"), currentoccurrence);
            if (!currentoccurrence.equals("MultiPaired")) continue;
            this.manager.setMultiPaired(true);
            this.manager.setMultiPairedSingleoccurrence(true);
            String[] pairedCol = ruleObj.getString("columns").split("\\,");
            allColHeaderNames.remove(this.manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() : ruleObj.getString("columnHeader").trim().toUpperCase());
            for (String col : pairedCol) {
                if (!multiPairedCols.contains(this.manager.isHeaderCaseSensitive() ? col : col.toUpperCase())) {
                    multiPairedCols.add(this.manager.isHeaderCaseSensitive() ? col : col.toUpperCase());
                }
                if (multiPairedColsHeader.contains(this.manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() : ruleObj.getString("columnHeader").trim().toUpperCase())) continue;
                multiPairedColsHeader.add(this.manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() : ruleObj.getString("columnHeader").trim().toUpperCase());
            }
            multiPairedDataScript.append(ruleObj.getString("columnName"), ruleObj.getString("dataScript"));
            multiPairedBusinessScript.append(ruleObj.getString("columnName"), ruleObj.getString("bScript"));
            multiPairedUniqColData.append(ruleObj.getString("columnName"), ruleObj.getString("isUnique"));
        }
        this.manager.setoccurrence(this.occurrence);
        this.manager.setMultiPairedUniqColData(multiPairedUniqColData);
        this.manager.setMultiPairedDataScript(multiPairedDataScript);
        this.manager.setMultiPairedBusinessScript(multiPairedBusinessScript);
        this.manager.setMultiPairedColsHeader(multiPairedColsHeader);
        this.manager.setMultiPairedCols(multiPairedCols);
        this.manager.setAllColNames(allColNames);
        this.manager.setAllColHeaderNames(allColHeaderNames);
        this.manager.setColIndex(colIndex);
        this.manager.setAllDataScript(allDataScript);
        this.manager.setAllBusinessScript(allBusinessScript);
        this.manager.setAllTimelinessTestScript(allTimelinessTestScript);
        this.manager.setUniqCols(uniqColData);
        this.manager.setIngoringValues(ingoringValues);
        this.manager.setDependencyUniqueCols(dependencyUniqueCols.append("allDependencyCols", allDependencyCols));
        this.manager.setAllAuditBusinessScript(allAuditBusinessScript);
        this.manager.setHasAuditBusinessLogicAll(hasAuditBusinessLogic);
        BasicDBObject auditValidationThread = new BasicDBObject();
        // Audit validation is on only when both auditStartDate and auditEndDate are non-empty; one
        // empty date gives "No".
        BasicDBObject auditValidationRecentData = new BasicDBObject().append("auditStartDate", this.manager.getInputData().getString("auditStartDate")).append("auditEndDate", this.manager.getInputData().getString("auditEndDate")).append("auditValidationLogic", this.manager.getInputData().getString("auditStartDate").equals("") || this.manager.getInputData().getString("auditEndDate").equals("") ? "No" : "Yes");
        auditValidationThread.append("recentData", auditValidationRecentData);
        this.manager.setAuditValidationThread(auditValidationThread);
        return rulethread;
    }

    /**
     * Creates one empty value map per unique column, keyed by parent id and column; parent 57 and
     * column C give "57_C". isUnquieCell records the first cell address of each value there for
     * the rest of the file.
     */
    public BasicDBObject createSuperUniqueObj(int parentThreadId) {
        BasicDBObject singleUniqObj = new BasicDBObject();
        BasicDBObject unqRowData = this.manager.getUniqCols();
        Set<String> uniqColKeys = unqRowData.keySet();
        for (String key : uniqColKeys) {
            if (!unqRowData.getString(key).equalsIgnoreCase("Yes")) continue;
            singleUniqObj.append(parentThreadId + "_" + key, new BasicDBObject());
        }
        return singleUniqObj;
    }

    // Shared-string cache that evicts the least recently accessed entry once full.
    private static class LruCache<A, B> extends LinkedHashMap<A, B> {
        private final int maxEntries;

        public LruCache(int maxEntries) {
            // Access order makes get() refresh an entry. With capacity maxEntries + 1 and load
            // factor 1.0, the table does not need to grow before eviction starts.
            super(maxEntries + 1, 1.0f, true);
            this.maxEntries = maxEntries;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<A, B> eldest) {
            // Called after each put; once the 51st entry goes in, the least recently accessed one
            // is dropped.
            return super.size() > this.maxEntries;
        }
    }

    /**
     * Drives row validation. A row element means the previous row is complete, so that row is
     * validated before the new row number is stored and its cell map reset. A cell element records
     * how its value must be read. Parsing is stopped by throwing SAXException once the schema is
     * invalid or a blank row was found.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (name.equals("row")) {
            int prvRowNo = this.manager.getRowCount();
            int rowNo = Integer.parseInt(attributes.getValue("r"));
            System.out.println("******************Thread Created*******" + rowNo);
            // Row 1 is validated when row 2 starts. The last row has no successor and is validated
            // in the final step of processAllSheets.
            if (prvRowNo >= 1) {
                try {
                    // The previous row's unreadable-cell list is copied before the manager's list
                    // is reset, because contentValidation reads this copy for every row except the
                    // last.
                    this.tempDateErrList = (BasicDBList)this.manager.getDateErrorList().clone();
                    this.manager.initialDateErrorList();
                    this.validateRow(prvRowNo);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.error(e.toString());
                }
            } else if (prvRowNo == 0 && rowNo > 1) {
                try {
                    this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", "Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected", "", "NA", "Schema Level", 1));
                    this.manager.setValidSchema(false);
                    this.createExcelRowsForDB(prvRowNo);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.manager.setRowCount(rowNo);
            this.manager.initRowData();
            this.rowCount = this.manager.getRowCount();
        }
        // Every element, including the row just opened, passes this gate. A schema pass becomes
        // invalid after its header row, so the next element ends the parse here.
        if (this.manager.isValidSchema() && !this.manager.isBlankRow()) {
            FileWriter fr;
            // For types other than RCT-N and RCT-P, reaching row 3 of an xlsx file with ETL
            // required keeps only the first buffered record, hands off to the ETL service and
            // stops the parse.
            if (!this.manager.getUniverseType().equalsIgnoreCase("RCT-N") && !this.manager.getUniverseType().equalsIgnoreCase("RCT-P") && this.manager.getRowCount() == 3 && this.manager.getIsETLRequired() && this.manager.getExtension().equals("xlsx")) {
                fr = this.manager.getFr();
                try {
                    fr.append("\n\r");
                    fr.append("Trying to call ETL for Sanitize!!!!");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.manager.getEach100Row().size() == 2) {
                    this.manager.getEach100Row().remove(1);
                }
                this.CreateSchemaThreadAndCallETL(this.manager.getInputData(), true, fr);
                System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");
                throw new SAXException("**************** Parsing Function Called and Cursor returned *******************");
            }
            if (name.equals("c")) {
                // The r attribute holds the address. t is "s" for shared strings, "inlineStr" for
                // inline text and "b" for booleans.
                this.cellAddr = attributes.getValue("r");
                String cellType = attributes.getValue("t");
                this.nextIsString = cellType != null && cellType.equals("s");
                this.inlineStr = cellType != null && cellType.equals("inlineStr");
                String cellStyle = attributes.getValue("s");
                if (cellStyle != null) {
                    this.styleIndex = Integer.parseInt(cellStyle);
                }
                XSSFCellStyle style = this.st.getStyleAt(this.styleIndex);
                int dataFormatIndex = style.getDataFormat();
                this.nextFormatedCell = true;
                // Formats 49 and 0, and any cell without a style attribute, are read as plain
                // values. Format 1 counts as formatted only when the cell names its style.
                if (dataFormatIndex == 49 || dataFormatIndex == 1 || dataFormatIndex == 0 || cellStyle == null) {
                    this.nextFormatedCell = false;
                }
                if (cellStyle != null && dataFormatIndex == 1) {
                    this.nextFormatedCell = true;
                }
                this.isGeneral = dataFormatIndex == 0;
                this.nextIsStyledBoolean = cellType != null && cellType.equals("b");
                // When the universe restricts a column's data type, that setting overrides the
                // decision above for cells in that column. A cell whose format index is in the
                // allowed list is read plainly; anything else, or an unstyled cell whose format is
                // not 49, is flagged. For example, with B mapped to ShortDate, a B cell styled
                // with format 14 is read as is, while format 0 is flagged.
                BasicDBObject dataMappingTable = ScrubberManager.getDataMappingTable();
                BasicDBObject currentUniAllowedDataType = this.manager.getAllowedDataType();
                if (currentUniAllowedDataType != null || currentUniAllowedDataType != new BasicDBObject()) {
                    Set<String> allowedDataTypeKeys = currentUniAllowedDataType.keySet();
                    for (String key : allowedDataTypeKeys) {
                        // The lookaround splits between the letters and the digits, so "AB12"
                        // gives ["AB","12"].
                        String[] cellKey = this.cellAddr.split("(?<=\\D)(?=\\d)");
                        if (!key.equalsIgnoreCase(cellKey[0].toString())) continue;
                        BasicDBList dataMappingKey = (BasicDBList)dataMappingTable.get(currentUniAllowedDataType.getString(key));
                        if (cellStyle == null && dataFormatIndex != 49 || !dataMappingKey.contains(dataFormatIndex)) {
                            this.nextFormatedCell = true;
                            continue;
                        }
                        this.nextFormatedCell = false;
                        break;
                    }
                }
            }
            // cellVal keeps whatever text arrived before this element; clearing the buffer makes
            // characters() collect only this element's text.
            this.cellVal = this.lastContents;
            this.lastContents = "";
        } else {
            // A blank row found by validateRow also ends the parse. The row count drops by 2, or
            // by 1 once the last row is flagged, so the count in updateMainThread, which excludes
            // the header, covers only data rows. For example, with rows 2 to 6 holding data and
            // row 7 blank, the count goes from 8 to 6 when row 8 starts, and 6 minus the header
            // gives 5.
            if (this.manager.isBlankRow()) {
                int deletedRow = this.manager.isLastRow() ? 1 : 2;
                this.manager.setRowCount(this.manager.getRowCount() - deletedRow);
            }
            throw new SAXException("some error occoured !!!");
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Turns the raw text of a value into the stored cell string. Shared-string indexes are
        // resolved, booleans spelled out, and whole-number decimals and exponent notation
        // normalised. The result is saved in the manager's row map under the cell address.
        this.rule = this.manager.getRule();
        // Here the buffer holds an index such as "5", which is replaced through the cache by entry
        // 5 of the shared-strings table.
        if (this.nextIsString) {
            Integer idx = Integer.valueOf(this.lastContents);
            this.lastContents = this.lruCache.get(idx);
            if (this.lastContents == null && !this.lruCache.containsKey(idx)) {
                this.lastContents = new XSSFRichTextString(this.sst.getEntryAt(idx)).toString();
                this.lruCache.put(idx, this.lastContents);
            }
            this.nextIsString = false;
            this.manager.setRowData(this.cellAddr, this.lastContents);
        }
        // Every cell address seen gets at least an empty string, so a cell element without a value
        // still counts as a column of the row.
        BasicDBObject rowData = this.manager.getRowData();
        Set<String> rowDataKeys = rowData.keySet();
        if (!rowDataKeys.contains(this.cellAddr)) {
            this.manager.setRowData(this.cellAddr, "");
        }
        // Values are finalised at the end of a v element, or at the end of the c element for
        // inline strings.
        if (name.equals("v") || this.inlineStr && name.equals("c")) {
            // A flagged cell keeps its text in the row map, but its address is listed so that
            // contentValidation replaces the value with "Formating Applied".
            if (this.nextFormatedCell) {
                try {
                    this.manager.setDateErrorList(this.cellAddr);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this.nextIsStyledBoolean) {
                if (this.lastContents.equals("1")) {
                    this.lastContents = "True";
                } else if (this.lastContents.equals("0")) {
                    this.lastContents = "False";
                }
            }
            boolean atleastOneAlpha = this.lastContents.matches(".*[a-zA-Z]+.*");
            // Under the General format, a value with exactly one dot, no letters and only zeros
            // after the dot loses the fraction when the integer part parses. "12.000" becomes
            // "12", while "12.50" and "1.2.3" are kept.
            if (this.isGeneral) {
                try {
                    if (this.lastContents.contains(".") && !atleastOneAlpha && this.lastContents.indexOf(".", this.lastContents.indexOf(".") + 1) == -1) {
                        String[] result = this.lastContents.split("\\.");
                        if (result[1].matches("[0]+")) {
                            try {
                                new BigInteger(result[0]);
                                this.lastContents = result[0];
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Space-free values that have no letters, or that use exponent notation, are checked
            // as numbers. A value that parses as a BigInteger stays as it is; otherwise it is
            // rewritten through a double, so "1.5E+3" becomes "1500.0" and "0.1" stays "0.1". The
            // trimmed text is parsed unless whitespace is allowed.
            if (this.lastContents.indexOf(" ") < 0 && (!atleastOneAlpha || this.lastContents.contains("E+") || this.lastContents.contains("E-") || this.lastContents.contains("e+") || this.lastContents.contains("e-"))) {
                try {
                    new BigInteger(this.manager.isWhiteSpaceAllowed() ? this.lastContents : this.lastContents.trim());
                }
                catch (NumberFormatException e) {
                    try {
                        this.lastContents = BigDecimal.valueOf(Double.parseDouble(this.manager.isWhiteSpaceAllowed() ? this.lastContents : this.lastContents.trim())).toString();
                    }
                    catch (NumberFormatException nfe) {
                        // not a number; the raw value is kept
                    }
                }
            }
            this.manager.setRowData(this.cellAddr, this.lastContents);
        }
    }

    /**
     * Streams only the first worksheet through a new handler instance that shares this manager.
     * The handler ends the parse itself by throwing, so the final block does the closing work. It
     * validates the last row, reports a workbook without rows, may hand off to ETL, updates the
     * parent thread, and closes the writers and the package.
     */
    public void processAllSheets(ActionEvent event, String filePath, FileWriter fr) throws Exception {
        System.out.println("Inside processAllSheets ----------------------->" + filePath);
        fr.append("\n\r");
        fr.append(" processAllSheets() called for File ------------->" + filePath);
        OPCPackage pkg = OPCPackage.open(filePath, PackageAccess.READ);
        ZipSecureFile.setMinInflateRatio(0.0);
        try {
            // fetchSheetParser already attaches a handler, but it is replaced below by another
            // instance, and that instance receives every callback.
            XSSFReader r = new XSSFReader(pkg);
            SharedStringsTable sst = r.getSharedStringsTable();
            this.st = r.getStylesTable();
            XMLReader parser = this.fetchSheetParser(sst, this.st);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator)r.getSheetsData();
            ContentHandler handler = new ScrubberService(sst, this.st, this.manager);
            parser.setContentHandler(handler);
            System.out.println("Processing new sheet:\n");
            // Only the first sheet returned by the iterator is parsed.
            InputStream sheet = sheets.next();
            this.sheetName = sheets.getSheetName();
            this.manager.setSheetName(this.sheetName);
            this.sheetName = this.manager.getSheetName();
            InputSource sheetSource = new InputSource(sheet);
            parser.parse(sheetSource);
            sheet.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println("Sorry This Type of file does not support");
            LOGGER.error(e.toString());
        }
        finally {
            // the parser stops early on purpose, so the last row and the parent thread are handled here
            FileWriter frr = null;
            try {
                // The last row is marked first, so createExcelRowsForDB flushes the buffer and
                // contentValidation reads the manager's live unreadable-cell list; this instance's
                // own tempDateErrList was never filled.
                this.manager.setLastRow(true);
                System.out.println("**************************Inside Finally Block**********************isETLRequired**" + this.manager.getIsETLRequired());
                fr.close();
                Calendar cal = Calendar.getInstance();
                String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
                // The log writer passed in is closed, and a daily log file under LOGGER is
                // reopened in append mode for the rest of this step.
                File logFile = new File(AbsolutePath.getInstance().getPath() + "/LOGGER/scrubberParsingLog-" + currentDate + ".txt");
                frr = new FileWriter(logFile, true);
                frr.append("\n\r");
                frr.append("**************************Inside Finally Block**********************");
                // rowNo is the number of the last row element the parse reached.
                int rowNo = this.manager.getRowCount();
                String etl_status = event.getParameter("etl_status") != null ? event.getParameter("etl_status") : "";
                // This branch handles the case where only the header row was reached, there is no
                // etl_status, ETL is required and the schema is valid. The header is validated
                // and, for types other than RCT-N and RCT-P, the ETL service is called.
                if (rowNo == 1 && etl_status.equals("") && this.manager.getIsETLRequired() && this.manager.isValidSchema()) {
                    if (this.manager.isValidSchema() && !this.manager.isBlankRow()) {
                        this.validateRow(rowNo);
                    }
                    if (this.manager.isValidSchema() && !this.manager.getUniverseType().equalsIgnoreCase("RCT-N") && !this.manager.getUniverseType().equalsIgnoreCase("RCT-P")) {
                        frr.append("\n\r");
                        frr.append("Only Header Row Present,  Trying to call ETL for Sanitize!!!!");
                        this.manager.callETLService(this.manager.getInputData(), true, frr, 0, this.manager.getUserId());
                    }
                    System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");
                } else if (this.manager.getIsETLRequired() && this.manager.isValidSchema() && !this.manager.isBlankRow() && !this.manager.getUniverseType().equalsIgnoreCase("RCT-N") && !this.manager.getUniverseType().equalsIgnoreCase("RCT-P") && rowNo != 0) {
                    String errMsg;
                    if (rowNo == 2 && this.manager.isValidSchema() && this.manager.getRowData().size() == 1) {
                        errMsg = this.manager.getRowData().size() == 1 ? "Empty Universe" : "Data Not Found";
                        this.manager.setLastRow(true);
                        this.manager.initialEachColumnInfo();
                        this.manager.initialNewEachColumnInfo();
                        this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", errMsg, "", "NA", "Data Level", 1));
                        this.createExcelRowsForDB(1);
                    } else if (!(this.manager.getUniverseType().equalsIgnoreCase("RCT-N") || this.manager.getUniverseType().equalsIgnoreCase("RCT-P") || this.manager.getRowCount() != 2 || this.manager.getRowData().size() <= 1 || !this.manager.getIsETLRequired() || !this.manager.getExtension().equals("xlsx"))) {
                        System.out.println("Landing inside else if ================>");
                        try {
                            frr.append("\n\r");
                            frr.append("Trying to call ETL for Sanitize!!!!");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (this.manager.getEach100Row().size() == 2) {
                            this.manager.getEach100Row().remove(1);
                        }
                        this.CreateSchemaThreadAndCallETL(this.manager.getInputData(), true, frr);
                        System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");
                        frr.close();
                        throw new SAXException("**************** Parsing Function Called and Cursor returned *******************");
                    }
                } else {
                    // Normal end: the last row is validated here because no following row element
                    // triggered it. A file with no row element at all is reported as a column
                    // count mismatch.
                    this.inputData = this.manager.getInputData();
                    this.manager.setLastRow(true);
                    if (this.manager.isValidSchema() && rowNo > 0 && !this.manager.isBlankRow()) {
                        this.validateRow(rowNo);
                    }
                    if (rowNo == 0) {
                        this.manager.initialEachColumnInfo();
                        this.manager.initialNewEachColumnInfo();
                        this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", "Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected", "", "NA", "Schema Level", 1));
                        this.manager.setValidSchema(false);
                        this.createExcelRowsForDB(rowNo);
                    }
                }
                // The parent thread gets the totals, then the manager's error count and the error
                // list are reset.
                boolean updated = this.updateMainThread();
                System.out.println("updated----------->" + updated);
                System.out.println("Scrub Start Time -->" + this.startdate + "---------End Time ---------->" + new Date());
                this.manager.setErrorCount(0);
                this.errList.clear();
            }
            catch (Exception e) {
                // If any step above fails, one more error row is written. It carries a rule-level
                // message when no rule is loaded, or a column count mismatch when the parse
                // stopped by the header row; otherwise it holds only the column results already
                // collected.
                e.printStackTrace();
                this.manager.setLastRow(true);
                System.out.println("inside Finally Catch----------------->");
                if (this.manager.getRule() == null) {
                    this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", "Error!!! Please review the universe rule", "", "NA", "Rule Level", 1));
                } else if (this.manager.getRowCount() <= 1) {
                    this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", "Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected", "", "NA", "Schema Level", 1));
                }
                this.createExcelRowsForDB(1);
                this.manager.setValidSchema(false);
                this.updateMainThread();
                LOGGER.error(e.toString());
            }
            finally {
                if (frr != null) {
                    frr.close();
                }
                // The package is closed last, after all records have been written.
                pkg.close();
            }
        }
    }

    /**
     * Validates the completed row rowNo, while the manager's row count may already point at a
     * later row. The cells become parallel lists of column letters and values in document order.
     * Row 1 of xlsx and JSON goes to the schema checks, including multi-paired expansion; later
     * rows go to the content, business, timeliness and audit checks. Rows skipped between the two
     * numbers become "Value Missing" rows, and the result is buffered as a record, or the buffer
     * is flushed for a blank row.
     */
    public void validateRow(int rowNo) throws Exception {
        int blankValCnt = 0;
        int curRowNo = this.manager.getRowCount();
        this.manager.initialEachColumnInfo();
        this.manager.initialNewEachColumnInfo();
        this.sheetName = this.manager.getSheetName();
        BasicDBList columnIndexs = this.manager.getAllColNames();
        BasicDBList ColumnNameList = this.manager.getAllColHeaderNames();
        BasicDBList celAdrs = new BasicDBList();
        BasicDBList celVal = new BasicDBList();
        BasicDBObject rowData = this.manager.getRowData();
        BasicDBObject uniqueData = this.manager.getUniqCols();
        BasicDBObject occurrence = this.manager.getoccurrence();
        BasicDBObject colIndex = this.manager.getColIndex();
        BasicDBList repetationColsHeader = new BasicDBList();
        BasicDBList repetationColsName = new BasicDBList();
        BasicDBList repetationColsIndex = new BasicDBList();
        boolean firstMultiPairCol = false;
        int firstMultiPairColAsciiVal = 0;
        // A row counts as blank when every stored value is null or empty.
        if (rowData.size() > 0) {
            Boolean isABlankRow = true;
            Set<String> rowDataTocheckBlankRow = rowData.keySet();
            for (String o : rowDataTocheckBlankRow) {
                if (rowData.getString(o) == null || rowData.getString(o).equals("")) continue;
                isABlankRow = false;
            }
            if (isABlankRow) {
                this.manager.setBlankRow(true);
            }
        }
        // A blank row is scrubbed only when isBlankRowAllowed is "true"; other rows always are.
        Boolean isSurubbingAllowed = this.manager.isBlankRow() ? this.manager.getInputData().getParameter("isBlankRowAllowed").equalsIgnoreCase("true") : true;
        if (isSurubbingAllowed) {
            Set<String> colKeys = rowData.keySet();
            // rowData keeps insertion order, so celAdrs and celVal follow the sheet's cell order,
            // and schemaValidation compares them with the rule lists by position.
            for (String key : colKeys) {
                String value;
                String[] cellKey = key.split("(?<=\\D)(?=\\d)");
                // From the first multi-paired column letter on, every header cell is also
                // collected as a repetition. With multiPairedCols ["D","E"] and headers in A to H,
                // cells D to H are collected.
                if (this.manager.isMultiPaired() && cellKey[0].equals(this.manager.getMultiPairedCols().get(0))) {
                    firstMultiPairCol = true;
                }
                celAdrs.add(cellKey[0]);
                if ((value = (String)rowData.get(key)).equals("")) {
                    ++blankValCnt;
                }
                // Header values are upper-cased unless headers are case sensitive, matching how
                // getRuleThread stored the expected headers. All values are trimmed unless
                // whitespace is allowed.
                if (rowNo == 1) {
                    value = this.manager.isHeaderCaseSensitive() ? value : value.toUpperCase();
                    celVal.add(this.manager.isWhiteSpaceAllowed() ? value : value.trim());
                    if (!firstMultiPairCol) continue;
                    repetationColsHeader.add(this.manager.isWhiteSpaceAllowed() ? value : value.trim());
                    repetationColsName.add(cellKey[0]);
                    continue;
                }
                celVal.add(this.manager.isWhiteSpaceAllowed() ? value : value.trim());
            }
            if (rowNo == 1 && (this.manager.getExtension().equalsIgnoreCase("xlsx") || this.manager.getExtension().equalsIgnoreCase("json"))) {
                // Multi-paired handling stays on only when more headers were collected than there
                // are paired columns; 2 paired columns and 5 collected headers keep it on.
                // Otherwise the paired headers are added to the plain header list and the handling
                // is switched off for the rest of the file.
                boolean isMultiPairedAvaliable = repetationColsHeader.size() > this.manager.getMultiPairedCols().size();
                if (!isMultiPairedAvaliable) {
                    for (Object colHead : this.manager.getMultiPairedColsHeader()) {
                        if (ColumnNameList.contains(colHead)) continue;
                        ColumnNameList.add(colHead);
                    }
                    this.manager.setAllColHeaderNames(ColumnNameList);
                    this.manager.setMultiPaired(isMultiPairedAvaliable);
                }
                if (this.manager.isMultiPaired()) {
                    // Repeated columns get consecutive indices from the first paired column's
                    // configured index, so index 4 with 5 repetitions gives 4 to 8.
                    String firstCol = this.manager.getMultiPairedCols().get(0).toString();
                    int firstMultiPairColIndex = Integer.parseInt(colIndex.get(firstCol).toString());
                    for (int i = 0; i < repetationColsHeader.size(); ++i) {
                        repetationColsIndex.add(firstMultiPairColIndex++);
                    }
                    // Repeated column letters not yet in the rule list are added and marked
                    // MultiPaired.
                    for (Object col : repetationColsName) {
                        if (columnIndexs.contains(col)) continue;
                        columnIndexs.add(col);
                        occurrence.append(col.toString(), "MultiPaired");
                    }
                    // An empty header among the repetitions is a schema error and stops the loop.
                    for (Object colHead : repetationColsHeader) {
                        if (colHead.equals("")) {
                            String eMsg = colHead.equals("") ? "Paired Column Header Missing" : "Column Name Repetition";
                            this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", eMsg, "", "NA", "Schema Level", 1));
                            this.manager.setValidSchema(false);
                            break;
                        }
                        ColumnNameList.add(colHead);
                    }
                    for (int i = 0; i < repetationColsIndex.size(); ++i) {
                        colIndex.append(repetationColsName.get(i).toString(), repetationColsIndex.get(i));
                    }
                    this.manager.setoccurrence(occurrence);
                    this.manager.setAllColNames(columnIndexs);
                    this.manager.setAllColHeaderNames(ColumnNameList);
                    this.manager.setColIndex(colIndex);
                    this.manager.setRepetationColsHeader(repetationColsHeader);
                    this.manager.setRepetationColsName(repetationColsName);
                    this.manager.setRepetationColsIndex(repetationColsIndex);
                    // The repetitions must fill whole groups. With 2 paired columns, 6 headers go
                    // on to chkSquPairCol and 5 give "Column Pairing Mismatch". An empty result
                    // from chkSquPairCol means the order and the suffixes passed.
                    if (repetationColsHeader.size() % this.manager.getMultiPairedCols().size() == 0 && this.manager.isValidSchema()) {
                        BasicDBObject chkSquPairCol = this.chkSquPairCol();
                        if (chkSquPairCol.equals(new BasicDBObject())) {
                            if (this.manager.isValidSchema()) {
                                this.schemaValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, this.sheetName, repetationColsHeader);
                            }
                        } else {
                            this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", chkSquPairCol.getString("errorMsg"), "", "NA", "Schema Level", 1));
                            this.manager.setValidSchema(false);
                        }
                    } else {
                        if (this.manager.isValidSchema()) {
                            this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", "Column Pairing Mismatch", "", "NA", "Schema Level", 1));
                        }
                        this.manager.setValidSchema(false);
                    }
                } else if (this.manager.isValidSchema()) {
                    this.schemaValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, this.sheetName, repetationColsHeader);
                }
                // For category FA, the per-column error counters are built only now, after the
                // header row may have added repeated columns.
                if (this.manager.getColErrorDataCount().size() == 0) {
                    BasicDBObject colErrorDataCount = new BasicDBObject();
                    int colHedIndx = 0;
                    if (this.manager.getUniverseCategory().equalsIgnoreCase("FA")) {
                        for (Object colKeyName : this.manager.getAllColNames()) {
                            String key = (String)colKeyName + "(" + (String)this.manager.getAllColHeaderNames().get(colHedIndx) + ")";
                            colErrorDataCount.append(key, new BasicDBObject());
                            ++colHedIndx;
                        }
                    }
                    this.manager.setColErrorDataCount(colErrorDataCount);
                }
            } else if (rowNo > 1 || !this.manager.getExtension().equalsIgnoreCase("xlsx") && this.manager.isValidSchema()) {
                this.contentValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, this.sheetName, uniqueData);
                // The business, timeliness and audit passes read the row map that
                // contentValidation just stored.
                this.businessValidation(this.manager.getAllRowData());
                this.timelinessTestValidation(this.manager.getAllRowData());
                if (this.manager.getAuditValidationThread() != null && !this.manager.getAuditValidationThread().equals(new BasicDBObject()) && ((BasicDBObject)this.manager.getAuditValidationThread().get("recentData")).getString("auditValidationLogic").equalsIgnoreCase("Yes")) {
                    this.auditBusinessValidation(this.manager.getAllRowData());
                }
            }
            // This handles a gap between rowNo and the current row, or a row whose cells are all
            // empty. For example, validating row 5 while row 8 has started leaves rows 6 and 7
            // missing, and a row with no cells counts as empty because 0 blanks equal 0 cells.
            // With blank rows allowed, this row is written and the gap filled; otherwise the row
            // is marked blank, which stops the xlsx parse.
            if ((curRowNo - rowNo > 1 || blankValCnt == celAdrs.size()) && this.manager.isValidSchema()) {
                if (this.manager.getInputData().getParameter("isBlankRowAllowed").equalsIgnoreCase("true")) {
                    this.createExcelRowsForDB(rowNo);
                    BasicDBList each100Row = this.manager.getEach100Row();
                    this.ErrorDataPush(curRowNo, rowNo);
                    this.manager.setEach100Row(each100Row);
                } else {
                    this.manager.setBlankRow(true);
                }
            }
        }
        // A schema pass checks one row only; marking the schema invalid makes startElement stop at
        // the next element.
        if (this.manager.getOperationType().equalsIgnoreCase("schema")) {
            this.manager.setValidSchema(false);
        }
        // A blank row adds no record and only flushes the buffer.
        if (this.manager.isBlankRow()) {
            this.insertExcelRowsInDB();
        } else {
            this.createExcelRowsForDB(rowNo);
        }
    }

    /**
     * Writes a record for each row number strictly between prvrowNo and curRowNo, with one "Value
     * Missing" entry per rule column. prvrowNo 5 and curRowNo 8 give rows 6 and 7, with addresses
     * such as "C6". The error-row flag makes createExcelRowsForDB take the first-pass column
     * results and save each record at once.
     */
    public void ErrorDataPush(int curRowNo, int prvrowNo) {
        this.manager.initialEachColumnInfo();
        this.manager.initialEach100Row();
        for (int i = prvrowNo + 1; i < curRowNo; ++i) {
            this.manager.setErrorRow(true);
            BasicDBList ColumnSeq = this.manager.getAllColNames();
            BasicDBObject colIndex = this.manager.getColIndex();
            for (int j = 0; j < ColumnSeq.size(); ++j) {
                String currentColHeader = (String)ColumnSeq.get(j);
                int currentColIndex = colIndex.getInt(currentColHeader);
                this.manager.setEachColumnInfo(this.getColumnInfo(ColumnSeq.get(j).toString() + i, "", "Value Missing", currentColHeader, ColumnSeq.get(j).toString(), "Data Level", currentColIndex));
            }
            try {
                this.createExcelRowsForDB(i);
                this.manager.initialEachColumnInfo();
            }
            catch (Exception e) {
                e.printStackTrace();
                LOGGER.error(e.toString());
            }
        }
        // Column results and the buffer are emptied again, which is why validateRow puts back the
        // buffer it held before the call.
        this.manager.initialEachColumnInfo();
        this.manager.initialEach100Row();
    }

    /**
     * Checks the repeated paired headers collected from row 1. Returns an empty object when they
     * are in order, otherwise squenPair false with the last error message found. pairCountChk
     * cycles through the paired positions and pairColSeqChk counts groups from 1, and each header
     * must be its paired base header followed by the group number. Also copies the paired rule's
     * data script, business script and unique flag onto each repeated column letter.
     */
    public BasicDBObject chkSquPairCol() {
        BasicDBObject ResultOfChkSquPairCol = new BasicDBObject();
        int pairCountChk = 0;
        int curentColAsciiVal = 0;
        int prvColAsciiVal = 0;
        int curentAsciiValOf1stChar = 0;
        int prvAsciiValOf1stChar = 0;
        BasicDBList RepetationColsHeader = this.manager.getRepetationColsHeader();
        BasicDBList repetationColName = this.manager.getRepetationColsName();
        BasicDBList multiPairedColsHeader = this.manager.getMultiPairedColsHeader();
        BasicDBList multiPairedCols = this.manager.getMultiPairedCols();
        BasicDBObject allDataScript = this.manager.getAllDataScript();
        BasicDBObject allBusinessScript = this.manager.getAllBusinessScript();
        BasicDBObject UniqColData = this.manager.getUniqCols();
        BasicDBObject multiPairedDataScript = this.manager.getMultiPairedDataScript();
        BasicDBObject multiPairedBusinessScript = this.manager.getMultiPairedBusinessScript();
        BasicDBObject multiPairedUniqColData = this.manager.getMultiPairedUniqColData();
        try {
            BasicDBList postfixChkList = new BasicDBList();
            int pairColSeqChk = 1;
            for (int i = 0; i < RepetationColsHeader.size(); ++i) {
                // Splitting by the base header leaves the suffix: with base "DX", the header "DX
                // 1" splits into ["", " 1"].
                String colHeaderName = this.manager.isHeaderCaseSensitive() ? RepetationColsHeader.get(i).toString() : RepetationColsHeader.get(i).toString().toUpperCase();
                String[] colNameArr = colHeaderName.split(Pattern.quote(this.manager.isHeaderCaseSensitive() ? multiPairedColsHeader.get(pairCountChk).toString() : multiPairedColsHeader.get(pairCountChk).toString().toUpperCase()));
                String curentColName = multiPairedCols.get(pairCountChk).toString();
                String currentDataScript = multiPairedDataScript.getString(curentColName);
                String currentBusinessScript = multiPairedBusinessScript.getString(curentColName);
                String currentUniqColData = multiPairedUniqColData.getString(curentColName);
                // Letters are compared by character code: a one-letter column uses its only
                // character, and a two-letter column uses its second, with its first character
                // tracked separately.
                char[] c = repetationColName.get(i).toString().toCharArray();
                if (c.length == 1) {
                    curentColAsciiVal = c[0];
                    curentAsciiValOf1stChar = 0;
                } else {
                    curentAsciiValOf1stChar = c[0];
                    curentColAsciiVal = c[1];
                    if (prvAsciiValOf1stChar == 0 && curentAsciiValOf1stChar != 0) {
                        prvAsciiValOf1stChar = curentAsciiValOf1stChar;
                    }
                }
                // The first repetition is treated as following its own predecessor.
                prvColAsciiVal = i == 0 ? curentColAsciiVal - 1 : prvColAsciiVal;
                prvAsciiValOf1stChar = i == 0 ? curentAsciiValOf1stChar : prvAsciiValOf1stChar;
                // A change of first letter, or a jump in the letter sequence such as D followed by
                // F, means a paired column is missing. The step from Z to AA passes, because the
                // tracked first letter is taken over from AA and A may follow Z.
                if (curentAsciiValOf1stChar != prvAsciiValOf1stChar || curentColAsciiVal > prvColAsciiVal + 1) {
                    ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Paired Column Header Missing");
                    break;
                }
                if (curentColAsciiVal == 65) {
                    if (prvColAsciiVal != 90) {
                        ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Paired Column Header Missing");
                        break;
                    }
                    prvColAsciiVal = curentColAsciiVal;
                    prvAsciiValOf1stChar = curentAsciiValOf1stChar;
                } else {
                    prvColAsciiVal = curentColAsciiVal;
                    prvAsciiValOf1stChar = curentAsciiValOf1stChar;
                }
                allDataScript.append(repetationColName.get(i).toString(), currentDataScript);
                allBusinessScript.append(repetationColName.get(i).toString(), currentBusinessScript);
                UniqColData.append(repetationColName.get(i).toString(), currentUniqColData);
                this.manager.setAllDataScript(allDataScript);
                this.manager.setAllBusinessScript(allBusinessScript);
                this.manager.setUniqCols(UniqColData);
                // The suffix must have at least two characters, contain no double space and parse
                // to the current group number. " 1" in the first group and " 2" in the second
                // pass, while "DX1" leaves "1" and fails as "Header Suffix Mismatch".
                if (colNameArr.length == 2 && colNameArr[1].toString().length() >= 2 && pairColSeqChk == Integer.parseInt(colNameArr[1].trim()) && !colNameArr[1].contains("  ")) {
                    if (!postfixChkList.contains(colNameArr[1])) {
                        postfixChkList.add(colNameArr[1]);
                    }
                } else {
                    ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Header Suffix Mismatch");
                }
                // After the last paired position a group is complete. Exactly one distinct suffix
                // must have been seen in it, else "Column Sequence mismatch", and the expected
                // group number moves on.
                if (multiPairedColsHeader.size() - 1 == pairCountChk) {
                    pairCountChk = 0;
                    if (postfixChkList.size() > 1 || postfixChkList.size() < 1) {
                        ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Column Sequence mismatch");
                    }
                    postfixChkList = new BasicDBList();
                    ++pairColSeqChk;
                } else {
                    ++pairCountChk;
                }
                ++curentColAsciiVal;
            }
        }
        catch (Exception e) {
            // A non-numeric suffix such as " 1a", or any other failure in the walk, is reported as
            // "PostFix must be a number".
            e.printStackTrace();
            ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "PostFix must be a number");
        }
        return ResultOfChkSquPairCol;
    }

    /**
     * Compares the header row with the rule headers position by position, recording one result per
     * column and marking the schema invalid on any mismatch. Runs only when the request carries no
     * etl_status. A different number of header cells and rule columns, such as 10 rules against 9
     * cells, gives one column count mismatch instead.
     */
    public void schemaValidation(BasicDBList columnIndexs, BasicDBList ColumnNameList, BasicDBObject colIndex, BasicDBList celAdrs, BasicDBList celVal, int rowNo, String sheetName, BasicDBList repetationCols) {
        int pairCountChk = 0;
        String etl_status = this.manager.getInputData().getParameter("etl_status") == null ? "" : this.manager.getInputData().getParameter("etl_status");
        if (etl_status.equals("")) {
            if (columnIndexs.size() == celAdrs.size()) {
                for (int i = 0; i < columnIndexs.size(); ++i) {
                    String currentIndexName = (String)columnIndexs.get(i);
                    int currentColIndex = colIndex.getInt(currentIndexName);
                    String currentColHeader = ColumnNameList.get(i).toString().trim();
                    String otherColHeaderName = ColumnNameList.get(i).toString().trim() + " 1";
                    if (celAdrs.contains(columnIndexs.get(i)) && !"".equals(celVal.get(i)) && celVal.get(i) != null) {
                        // A differing header may still pass when repeated groups were switched off
                        // but the rules contain a MultiPaired column. For such a column "DX 1" is
                        // accepted in place of "DX", and the error message names both forms when
                        // the column is one of the paired letters.
                        if (this.manager.isHeaderCaseSensitive() ? !celVal.get(i).toString().equals(currentColHeader) : !celVal.get(i).toString().equalsIgnoreCase(currentColHeader)) {
                            if (!this.manager.isMultiPaired() && this.manager.isMultiPairedSingleoccurrence()) {
                                if (this.manager.getoccurrence().getString(currentIndexName).equals("MultiPaired") && celVal.get(i).toString().equalsIgnoreCase(otherColHeaderName)) {
                                    this.manager.setEachColumnInfo(this.getColumnInfo("NA", celVal.get(i).toString(), "", currentColHeader, currentIndexName, "", i));
                                } else {
                                    String eMsg = this.manager.getMultiPairedCols().contains(currentIndexName) ? "<b>" + currentColHeader + " or " + otherColHeaderName + "</b>  should be present in place of  <b>" + StringEscapeUtils.escapeHtml4(celVal.get(i).toString()) + "</b>" : "<b>" + currentColHeader + "</b>  should be present in place of  <b>" + StringEscapeUtils.escapeHtml4(celVal.get(i).toString()) + "</b>";
                                    this.manager.setEachColumnInfo(this.getColumnInfo("NA", celVal.get(i).toString(), eMsg, ColumnNameList.get(i).toString(), currentIndexName, "Schema Level", currentColIndex));
                                    this.manager.setValidSchema(false);
                                }
                            } else {
                                this.manager.setEachColumnInfo(this.getColumnInfo("NA", celVal.get(i).toString(), "<b>" + currentColHeader + "</b>  should be present in place of  <b>" + StringEscapeUtils.escapeHtml4(celVal.get(i).toString()) + "</b>", ColumnNameList.get(i).toString(), currentIndexName, "Schema Level", currentColIndex));
                                this.manager.setValidSchema(false);
                            }
                            continue;
                        }
                        // A matching header of a MultiPaired column must also contain the rule
                        // header, compared case-insensitively.
                        if (this.manager.getoccurrence().getString(currentIndexName).equals("MultiPaired")) {
                            Pattern p = Pattern.compile(Pattern.quote(currentColHeader), Pattern.CASE_INSENSITIVE);
                            boolean isContain = p.matcher(celVal.get(i).toString()).find();
                            if (!isContain) {
                                this.manager.setEachColumnInfo(this.getColumnInfo("NA", celVal.get(i).toString(), "<b>" + currentColHeader + "</b>  should be present in place of  <b>" + StringEscapeUtils.escapeHtml4(celVal.get(i).toString()) + "</b>", ColumnNameList.get(i).toString(), currentIndexName, "Schema Level", currentColIndex));
                                this.manager.setValidSchema(false);
                                continue;
                            }
                            // Successful header entries carry the position i as their index, while
                            // error entries carry the configured colIndex.
                            this.manager.setEachColumnInfo(this.getColumnInfo("NA", celVal.get(i).toString(), "", currentColHeader, currentIndexName, "", i));
                            continue;
                        }
                        this.manager.setEachColumnInfo(this.getColumnInfo("NA", celVal.get(i).toString(), "", currentColHeader, currentIndexName, "", i));
                        continue;
                    }
                    // This is reached when this position has no cell of the expected column or its
                    // header value is empty.
                    this.manager.setValidSchema(false);
                    this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", "<b>" + ColumnNameList.get(i).toString() + "</b> Header Missing <b>", ColumnNameList.get(i).toString(), currentIndexName, "Schema Level", currentColIndex));
                }
            } else {
                this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", "Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected", "", "NA", "Schema Level", 1));
                this.manager.setValidSchema(false);
            }
        }
    }

    /**
     * Checks each rule column of a data row in rule order. It finds the column's cell by letter,
     * checks uniqueness, then runs the column's data script on the value, or on an empty string
     * when the cell is absent. It collects the row as a map from column letter to value for the
     * business scripts, and reports more fields than rule columns.
     */
    public void contentValidation(BasicDBList columnIndexs, BasicDBList ColumnNameList, BasicDBObject colIndex, BasicDBList celAdrs, BasicDBList celVal, int rowNo, String sheetName, BasicDBObject uniqueData) throws SAXException {
        BasicDBObject newObj = new BasicDBObject();
        int totalColCnt = 0;
        int blankColCount = 0;
        BasicDBObject dependecyColKeyValues = new BasicDBObject();
        BasicDBList allDependencyCols = (BasicDBList)this.manager.getDependencyUniqueCols().get("allDependencyCols");
        for (int i = 0; i < columnIndexs.size(); ++i) {
            boolean isUniqueValue = true;
            String currentColumnIndex = (String)columnIndexs.get(i);
            String newCellAdd = (String)columnIndexs.get(i) + rowNo;
            String CellAddress = newCellAdd;
            String currentColHeader = (String)ColumnNameList.get(i);
            BasicDBObject allDataScript = this.manager.getAllDataScript();
            String dataScript = (String)allDataScript.get(currentColumnIndex);
            int currentColIndex = (Integer)colIndex.get(currentColumnIndex);
            String currentUniqCol = uniqueData.getString(currentColumnIndex);
            // index is -1 when the row has no cell in this column.
            int index = celAdrs.indexOf(columnIndexs.get(i));
            // Dependency values are collected while walking the columns, so a unique column sees
            // only dependency columns that come before it in rule order.
            if (allDependencyCols != null && allDependencyCols.contains(currentColumnIndex) && index >= 0) {
                dependecyColKeyValues.append(currentColumnIndex, celVal.get(index).toString());
            }
            if (currentUniqCol.equalsIgnoreCase("Yes") && index >= 0) {
                // Ignoring values such as "NA, N/A" are split on commas and stripped, and a value
                // in that list skips the uniqueness check. With no list configured, the split
                // yields one empty string, so an empty cell skips the check.
                String ingoringValues = this.manager.getIngoringValues().getString(columnIndexs.get(i).toString()) == null ? "" : this.manager.getIngoringValues().getString(columnIndexs.get(i).toString());
                String[] ingoringValuesArr = ingoringValues.split(",");
                ingoringValuesArr = StringUtils.stripAll(ingoringValuesArr);
                List<String> ingoringValuesList = Arrays.asList(ingoringValuesArr);
                if (!ingoringValuesList.contains(celVal.get(index).toString())) {
                    isUniqueValue = this.isUnquieCell(currentColumnIndex, celVal.get(index).toString(), CellAddress, currentColHeader, currentColIndex, dependecyColKeyValues, ingoringValuesList);
                }
            }
            // A duplicate keeps only the error entry added by isUnquieCell and is left out of the
            // row map.
            if (!isUniqueValue) continue;
            if (celAdrs.contains(currentColumnIndex)) {
                newObj.append(celAdrs.get(index).toString(), celVal.get(index).toString());
                try {
                    BasicDBList FormatingErrorList;
                    String updateVal = celVal.get(index).toString();
                    String msg = "";
                    // The last row reads the manager's live list; other rows read the copy
                    // startElement takes when the next row begins.
                    FormatingErrorList = this.manager.isLastRow() ? (BasicDBList)this.manager.getDateErrorList().clone() : (BasicDBList)this.tempDateErrList.clone();
                    if (FormatingErrorList.contains(newCellAdd)) {
                        updateVal = "Formating Applied";
                        msg = "This Field could not be Read";
                    } else {
                        msg = this.executeDataValidationScript(updateVal, dataScript.toString(), currentColHeader);
                    }
                    // An empty result or "success" is a pass. Anything else, including "Script
                    // Error", becomes a Data Level error carrying the script's message.
                    if (msg.equals("") || msg.equalsIgnoreCase("success")) {
                        this.manager.setEachColumnInfo(this.getColumnInfo(CellAddress, updateVal, "", currentColHeader, currentColumnIndex, "", currentColIndex));
                        continue;
                    }
                    if (msg.equals("Script Error")) {
                        this.manager.setEachColumnInfo(this.getColumnInfo(CellAddress, updateVal, msg, currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
                        continue;
                    }
                    this.manager.setEachColumnInfo(this.getColumnInfo(CellAddress, updateVal, msg, currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    this.manager.setEachColumnInfo(this.getColumnInfo(CellAddress, celVal.get(index).toString(), "Script Error", currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
                }
                continue;
            }
            // An absent column is still run through its data script with an empty value, so a
            // required-field script can report it.
            ++blankColCount;
            newObj.append((String)columnIndexs.get(i), "");
            try {
                String msg = this.executeDataValidationScript("", dataScript.toString(), currentColHeader);
                if (msg.equals("") || msg.equalsIgnoreCase("success")) {
                    this.manager.setEachColumnInfo(this.getColumnInfo(CellAddress, "", "", currentColHeader, currentColumnIndex, "", currentColIndex));
                    continue;
                }
                this.manager.setEachColumnInfo(this.getColumnInfo(CellAddress, "", msg, currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
            }
            catch (Exception e) {
                e.printStackTrace();
                this.manager.setEachColumnInfo(this.getColumnInfo(CellAddress, "", "Script Error", currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
            }
        }
        // More cells and absent columns than rule columns means extra cells: rules A to E against
        // cells A to F give 6 against 5. For text files, the flag set while reading extra fields
        // gives the same message with the line's field count.
        totalColCnt = celAdrs.size() + blankColCount;
        int tempColIndex = columnIndexs.size() + 1;
        if (columnIndexs.size() < totalColCnt) {
            this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", "Field Count exceeds the Header Count.</br>Header Count :" + columnIndexs.size() + ", Field Count :" + totalColCnt, "", "NA", "Data Level", tempColIndex));
        } else if (this.manager.isExtraCol()) {
            this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", "Field Count exceeds the Header Count.</br>Header Count :" + columnIndexs.size() + ", Field Count :" + this.totalColCntOfTxt, "", "NA", "Data Level", tempColIndex));
            this.manager.setExtraCol(false);
        }
        this.manager.setAllRowData(newObj);
    }

    /**
     * Checks one value against all earlier values of the same unique column in this file. With
     * dependency columns the key joins the value with theirs, so C = "X" with A = "1" and B = "2"
     * gives "X,1,2". The first occurrence stores its cell address, and a later one gets a
     * Duplicate Value error naming that column and row. If any dependency value is in the ignore
     * list, the check is skipped and true returned.
     */
    public boolean isUnquieCell(String currentColumnIndex, String CellValue, String CellAddress, String currentColHeader, int currentColIndex, BasicDBObject dependecyColKeyValues, List ingoringValuesList) {
        boolean isUnquieCell = true;
        boolean isDependencyColContainIngoringVal = false;
        String newValue = CellValue;
        BasicDBObject obj = this.manager.getAllUniqHashObj();
        int parentThreadId = this.manager.getParentId();
        BasicDBList dependencyColsOfCurrentCol = (BasicDBList)(this.manager.getDependencyUniqueCols().get(currentColumnIndex) == null ? new BasicDBList() : this.manager.getDependencyUniqueCols().get(currentColumnIndex));
        String dependencyColNames = "";
        if (dependencyColsOfCurrentCol.size() > 0) {
            for (Object cObj : dependencyColsOfCurrentCol) {
                String cellName = (String)cObj;
                String dependencyCellVal = dependecyColKeyValues.getString(cellName);
                if (ingoringValuesList.contains(dependencyCellVal)) {
                    isDependencyColContainIngoringVal = true;
                    break;
                }
                newValue = newValue + "," + dependencyCellVal;
                dependencyColNames = dependencyColNames + "," + cellName;
            }
        }
        if (!isDependencyColContainIngoringVal) {
            BasicDBObject bdo = (BasicDBObject)obj.get(parentThreadId + "_" + currentColumnIndex);
            if (bdo.containsKey(newValue)) {
                // The stored address is split into letters and row, "C4" giving "C" and "4". With
                // dependencies, the column part lists them too, as in "C,A,B".
                String[] dupliocateCellAdd = bdo.get(newValue).toString().split("(?<=\\D)(?=\\d)");
                String duplicateErrorCellName = dependencyColsOfCurrentCol.size() > 0 ? dupliocateCellAdd[0] + dependencyColNames : dupliocateCellAdd[0];
                this.manager.setEachColumnInfo(this.getColumnInfo(CellAddress, CellValue, "Duplicate Value</br> Value &nbsp;'" + newValue + "'&nbsp; is found in Column '" + duplicateErrorCellName + "' Row '" + dupliocateCellAdd[1] + "'", currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
                isUnquieCell = false;
            } else {
                bdo.put(newValue, CellAddress);
            }
        }
        return isUnquieCell;
    }

    /**
     * Runs each column's business script, if it has one, against the whole row for entries not
     * already in error. An empty result counts as "success" and is written into errorDesc. Any
     * other message marks the entry as a Business Logic Level error and raises the manager's
     * counter. The resulting entries become the manager's new column results, which
     * createExcelRowsForDB stores for ordinary data rows.
     */
    public void businessValidation(BasicDBObject rowData) {
        try {
            this.bLogicErrorCount = this.manager.getbLogicErrorCount();
            BasicDBList newAllColInfo = new BasicDBList();
            for (int i = 0; i < this.manager.getEachColumnInfo().size(); ++i) {
                BasicDBObject SingleColInfo = (BasicDBObject)this.manager.getEachColumnInfo().get(i);
                boolean isError = SingleColInfo.getBoolean("isError");
                String colName = SingleColInfo.getString("excelColName");
                String businessScript = this.manager.getAllBusinessScript().getString(colName);
                String bScript = businessScript == null ? "" : businessScript;
                if (!bScript.equals("") && !isError) {
                    String errorMsg = this.executeBusinessLogic(rowData, bScript);
                    errorMsg = errorMsg.equals("") ? "success" : errorMsg;
                    SingleColInfo.put("errorDesc", errorMsg);
                    if (!errorMsg.equalsIgnoreCase("success")) {
                        ++this.bLogicErrorCount;
                        SingleColInfo.put("isError", true);
                        SingleColInfo.put("errorType", "Business Logic Level");
                    }
                }
                newAllColInfo.add(SingleColInfo);
            }
            this.manager.setbLogicErrorCount(this.bLogicErrorCount);
            this.manager.setNewEachColumnINfo(newAllColInfo);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pass as businessValidation but using the timeliness scripts; failures are typed
     * "Timeliness Test" and counted separately.
     */
    public void timelinessTestValidation(BasicDBObject rowData) {
        try {
            this.tnLogicErrorCount = this.manager.getTimelinessTestLogicErrorCount();
            BasicDBList newAllColInfo = new BasicDBList();
            for (int i = 0; i < this.manager.getEachColumnInfo().size(); ++i) {
                BasicDBObject SingleColInfo = (BasicDBObject)this.manager.getEachColumnInfo().get(i);
                boolean isError = SingleColInfo.getBoolean("isError");
                String colName = SingleColInfo.getString("excelColName");
                String timelinessTestScript = this.manager.getAllTimelinessTestScript().getString(colName);
                String tnScript = timelinessTestScript == null ? "" : timelinessTestScript;
                if (!tnScript.equals("") && !isError) {
                    String errorMsg = this.executeBusinessLogic(rowData, tnScript);
                    errorMsg = errorMsg.equals("") ? "success" : errorMsg;
                    SingleColInfo.put("errorDesc", errorMsg);
                    if (!errorMsg.equalsIgnoreCase("success")) {
                        ++this.tnLogicErrorCount;
                        SingleColInfo.put("isError", true);
                        SingleColInfo.put("errorType", "Timeliness Test");
                    }
                }
                newAllColInfo.add(SingleColInfo);
            }
            this.manager.setTimelinessTestLogicErrorCount(this.tnLogicErrorCount);
            this.manager.setNewEachColumnINfo(newAllColInfo);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Audit pass for columns whose rule has auditBusinessLogicAvailable "Yes" and a non-empty
     * script. The audit start and end dates are first added to the row map, so a script can read
     * row.auditValidationStartDate and row.auditValidationEndDate. Failures are typed "Audit
     * Level".
     */
    public void auditBusinessValidation(BasicDBObject rowData) {
        try {
            BasicDBObject auditValidationThread = this.manager.getAuditValidationThread();
            BasicDBObject auditValidationRecentData = (BasicDBObject)auditValidationThread.get("recentData");
            String auditValidationStartDate = auditValidationRecentData.getString("auditStartDate");
            String auditValidationEndDate = auditValidationRecentData.getString("auditEndDate");
            this.auditBLogicErrorCount = this.manager.getAuditBLogicErrorCount();
            BasicDBList newAllColInfo = new BasicDBList();
            for (int i = 0; i < this.manager.getEachColumnInfo().size(); ++i) {
                BasicDBObject SingleColInfo = (BasicDBObject)this.manager.getEachColumnInfo().get(i);
                boolean isError = SingleColInfo.getBoolean("isError");
                String colName = SingleColInfo.getString("excelColName");
                String hasAuditBusinessLogic = this.manager.getHasAuditBusinessLogicAll().getString(colName);
                String auditBusinessScript = this.manager.getAllAuditBusinessScript().getString(colName) == null ? "" : this.manager.getAllAuditBusinessScript().getString(colName);
                if (hasAuditBusinessLogic != null && hasAuditBusinessLogic.equalsIgnoreCase("Yes") && !auditBusinessScript.equals("") && !isError) {
                    rowData.append("auditValidationStartDate", auditValidationStartDate);
                    rowData.append("auditValidationEndDate", auditValidationEndDate);
                    String errorMsg = this.executeBusinessLogic(rowData, auditBusinessScript);
                    errorMsg = errorMsg.equals("") ? "success" : errorMsg;
                    SingleColInfo.put("errorDesc", errorMsg);
                    if (!errorMsg.equalsIgnoreCase("success")) {
                        ++this.auditBLogicErrorCount;
                        SingleColInfo.put("isError", true);
                        SingleColInfo.put("errorType", "Audit Level");
                    }
                }
                newAllColInfo.add(SingleColInfo);
            }
            this.manager.setAuditBLogicErrorCount(this.auditBLogicErrorCount);
            this.manager.setNewEachColumnINfo(newAllColInfo);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SAX may deliver one text node in several chunks, so each chunk is appended to the buffer
     * that startElement cleared.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        this.lastContents = this.lastContents + new String(ch, start, length);
    }

    /**
     * Creates a SAX reader with a handler sharing this manager; processAllSheets swaps in its own
     * handler instance.
     */
    public XMLReader fetchSheetParser(SharedStringsTable sst, StylesTable st) throws SAXException, ParserConfigurationException {
        XMLReader parser = XMLReaderFactory.createXMLReader();
        // sheet XML never needs a DOCTYPE; refusing it blocks external entities
        parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        ContentHandler handler = new ScrubberService(sst, st, this.manager);
        parser.setContentHandler(handler);
        return parser;
    }

    /**
     * Wraps the current column results as one row record, then either buffers it or saves the
     * buffer. The header row and error rows store the first-pass column results; other rows store
     * the results after the business, timeliness and audit passes. checkRowError runs here and
     * adds the row to the per-column error counts.
     */
    public void createExcelRowsForDB(int rowNo) throws Exception {
        int latestRowNo = 0;
        String newrowNo = "";
        if (this.manager.getExtension().equalsIgnoreCase("xlsx")) {
            // For xlsx, the header row gets rowId 0 and other rows keep their number: rowNo 1
            // gives "NA" and so 0, and rowNo 5 gives "4" and so 5. Other formats use rowNo as is.
            newrowNo = rowNo - 1 <= 0 ? "NA" : String.valueOf(rowNo - 1);
            try {
                latestRowNo = Integer.parseInt(newrowNo) + 1;
            }
            catch (Exception e) {
                System.out.println("Row no is not an integer");
            }
        } else {
            newrowNo = String.valueOf(rowNo);
            latestRowNo = Integer.parseInt(newrowNo);
        }
        this.inputData = this.manager.getInputData();
        BasicDBObject recentData = new BasicDBObject();
        int parentId = Integer.parseInt(this.inputData.getParameter("parentId") == null ? "0" : this.inputData.getParameter("parentId"));
        recentData.put("parentId", parentId);
        recentData.put("sheetName", this.manager.getSheetName());
        if (newrowNo.equals("NA")) {
            recentData.put("rowId", 0);
        } else {
            recentData.put("rowId", latestRowNo);
        }
        if (rowNo <= 1) {
            recentData.put("dataGrid", this.manager.getEachColumnInfo());
        } else if (this.manager.isErrorRow()) {
            recentData.put("dataGrid", this.manager.getEachColumnInfo());
        } else {
            recentData.put("dataGrid", this.manager.getNewEachColumnINfo());
        }
        recentData.put("fileName", this.manager.getUniveraseFileName());
        recentData.put("universeTemplate", this.manager.getUniverseTemplate());
        recentData.put("isPending", "true");
        recentData.put("hasError", this.checkRowError(latestRowNo));
        recentData.put("colWiseErrorCount", this.manager.getColWiseErrorCountPerRow());
        recentData.put("errorCount", this.manager.gettError());
        recentData.put("userId", this.manager.getUserId());
        recentData.put("userName", this.manager.getUserName());
        BasicDBObject configData = new BasicDBObject();
        this.inputData.setParameter("bundleId", "3025");
        BasicDBObject dataObj = new BasicDBObject();
        dataObj.put("infoData", recentData);
        dataObj.put("configData", configData);
        dataObj.put("title", "MedicareDateTemplate");
        dataObj.put("about", "");
        dataObj.put("name", "MedicareDateTemplate");
        dataObj.put("recipients", "");
        dataObj.put("singleTon", true);
        dataObj.put("isPublicThread", true);
        dataObj.put("id", "100013");
        // The schema-row flag set by a data pass suppresses buffering of the first record built in
        // that pass, and is then cleared.
        if (!this.manager.isSchemaRowInstred()) {
            this.manager.setEach100Row(dataObj);
        } else {
            this.manager.setSchemaRowInstred(false);
            this.manager.initialEachColumnInfo();
            this.manager.initialNewEachColumnInfo();
        }
        // For JSON, every row's grid is also kept by rowId, for the callback summary and the
        // returned allData.
        if (this.manager.getExtension().equals("json")) {
            BasicDBObject tempObj = this.manager.getStoreAllRowData();
            tempObj.append(Integer.toString(recentData.getInt("rowId")), recentData.get("dataGrid"));
            this.manager.setStoreAllRowData(tempObj);
        }
        // A schema pass returns this record with the column counters both as a map and as a list
        // in which each entry carries its key as columnName.
        if (this.manager.getOperationType().equalsIgnoreCase("schema")) {
            BasicDBList aggregateErrorCountInColWiseArr = new BasicDBList();
            for (Object headerKey : this.manager.getColErrorDataCount().keySet()) {
                BasicDBObject temp = new BasicDBObject();
                BasicDBObject colWiseError = (BasicDBObject)this.manager.getColErrorDataCount().get(headerKey);
                temp = (BasicDBObject)colWiseError.clone();
                temp.append("columnName", headerKey);
                aggregateErrorCountInColWiseArr.add(temp);
            }
            this.manager.setSchemaOpreationRes(recentData.append("aggregateErrorCountInColWiseArr", aggregateErrorCountInColWiseArr).append("aggregateErrorCountInColWise", this.manager.getColErrorDataCount()));
        }
        // Records are buffered until 100 are waiting. The last row, an invalid schema or a blank
        // row saves at once, and an error row saves the buffer immediately even below 100.
        if (this.manager.getEach100Row().size() < 100 && !this.manager.isLastRow() && this.manager.isValidSchema() && !this.manager.isBlankRow()) {
            if (this.manager.isErrorRow()) {
                this.insertExcelRowsInDB();
                this.manager.setErrorRow(false);
            }
        } else {
            this.insertExcelRowsInDB();
        }
    }

    /**
     * Saves the buffered records as one batch through ThreadManager and empties the buffer; a
     * schema pass saves nothing. A failed save is rethrown as an Error, which the catch
     * (Exception) blocks of the callers do not intercept.
     */
    public void insertExcelRowsInDB() {
        try {
            if (!this.manager.getOperationType().equals("schema")) {
                this.inputData = this.manager.getInputData();
                if (this.manager.getEach100Row().size() > 0) {
                    this.inputData.setParameter("allTemplateData", this.manager.getEach100Row().toString());
                    this.inputData.setParameter("httpResponseDisabled", "true");
                    ThreadManager thread = new ThreadManager();
                    thread.saveMultipleThreads(this.inputData);
                    System.out.println("***********************Row Inserted*************************");
                }
                this.manager.initialEach100Row();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println("Thread Not Inserted..." + e.toString());
            LOGGER.error(e.toString());
            throw new Error("Thread Not Inserted..." + e.toString());
        }
    }

    /**
     * Writes the final counters and the per-column error summary to the pending parent thread, and
     * to the superParentId thread when one is given. It then calls the ETL service when data
     * pooling is requested, the upload is not auto-published and the type is neither RCT-N nor
     * RCT-P. A schema pass skips all of this and returns false; otherwise the result of the parent
     * update is returned.
     */
    public boolean updateMainThread() {
        boolean updated = false;
        if (!this.manager.getOperationType().equalsIgnoreCase("schema")) {
            FileWriter fr = this.manager.getFr();
            BasicDBObject update = new BasicDBObject();
            try {
                // The manager's log writer is closed and the daily log reopened in append mode;
                // the finally block closes the new writer.
                fr.close();
                Calendar cal = Calendar.getInstance();
                String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
                File logFile = new File(AbsolutePath.getInstance().getPath() + "/LOGGER/scrubberParsingLog-" + currentDate + ".txt");
                fr = new FileWriter(logFile, true);
                fr.append("\n\r");
                fr.append("Parsing Finished and updateMainThread() called, ------------->" + new Date());
                int totalRowCount = this.manager.getRowCount();
                System.out.println("totalRowCount=============>" + totalRowCount);
                // For xlsx the row count includes the header row, so one is subtracted.
                if (this.manager.getExtension().equalsIgnoreCase("xlsx")) {
                    totalRowCount = this.manager.getRowCount() - 1;
                }
                int parentId = Integer.parseInt(this.inputData.getParameter("parentId"));
                DBObject match = new BasicDBObject().append("bundleId", 3024).append("recentData.isPending", "true").append("id", parentId);
                BasicDBObject currentDataOfParentThread = MongoDBManager.getInstance().findOne(match, "thread");
                BasicDBObject currentRecentDataOfParentThread = (BasicDBObject)currentDataOfParentThread.get("recentData");
                BasicDBObject set = new BasicDBObject();
                // This status only goes into the log line written further down.
                String parentThreadUpdateStatus = this.manager.isValidSchema() && !Boolean.parseBoolean(this.manager.getInputData().getParameter("isAutoPublish")) && this.manager.getInputData().getParameter("etl_status") != null && !this.manager.getUniverseType().equalsIgnoreCase("RCT-N") && !this.manager.getUniverseType().equalsIgnoreCase("RCT-P") ? (this.manager.getIsEtlReqForDataPooling() ? "true" : "false") : "false";
                update.append("recentData.isPending", "true");
                update.append("recentData.isScrubbingFinish", "true");
                update.append("recentData.errorCount", this.manager.getErrorCount());
                update.append("recentData.rowCount", totalRowCount);
                update.append("recentData.actualErrorCount", this.manager.getErrorCount());
                update.append("recentData.actualRowCount", totalRowCount);
                update.append("recentData.schemaErrorCount", this.manager.getSchemaErrorCount());
                update.append("recentData.bLogicErrorCount", this.manager.getbLogicErrorCount());
                update.append("recentData.timelinessTestLogicErrorCount", this.manager.getTimelinessTestLogicErrorCount());
                update.append("recentData.dataErrorCount", this.manager.getDataErrorCount());
                update.append("recentData.AuditLogicErrorCount", this.manager.getAuditBLogicErrorCount());
                update.append("recentData.aggregateErrorCountInColWise", this.manager.getColErrorDataCount());
                update.append("recentData.isSchemaValidationComplete", true);
                update.append("recentData.isDataValidationComplete", !this.manager.getOperationType().equals("schema"));
                update.append("recentData.scrubbingStatus", this.manager.getOperationType().equals("schema") ? "Scrubbing..." : "Scrubbed");
                System.out.println("this.manager.getOperationType()------------->" + this.manager.getOperationType());
                BasicDBList aggregateErrorCountInColWiseArr = new BasicDBList();
                for (Object headerKey : this.manager.getColErrorDataCount().keySet()) {
                    BasicDBObject temp = new BasicDBObject();
                    BasicDBObject colWiseError = (BasicDBObject)this.manager.getColErrorDataCount().get(headerKey);
                    temp = (BasicDBObject)colWiseError.clone();
                    temp.append("columnName", headerKey);
                    aggregateErrorCountInColWiseArr.add(temp);
                }
                update.append("recentData.aggregateErrorCountInColWiseArr", aggregateErrorCountInColWiseArr);
                System.out.println("updateObj ==========>" + update);
                set.put("$set", update);
                updated = MongoDBManager.getInstance().update(match, set, false, true, "thread");
                if (this.manager.getInputData().getString("superParentId") != null && !this.manager.getInputData().getString("superParentId").equals("")) {
                    boolean superParentUpdated = MongoDBManager.getInstance().update(new BasicDBObject("id", Integer.parseInt(this.manager.getInputData().getString("superParentId"))), set, false, true, "thread");
                    System.out.println("superParentUpdated ==========>" + superParentUpdated);
                }
                fr.append("\n\r");
                fr.append("call updateMainThread------------->" + parentThreadUpdateStatus + ", " + new Date());
                if (this.manager.getIsEtlReqForDataPooling() && !Boolean.parseBoolean(this.manager.getInputData().getParameter("isAutoPublish")) && !this.manager.getUniverseType().equalsIgnoreCase("RCT-N") && !this.manager.getUniverseType().equalsIgnoreCase("RCT-P")) {
                    fr.append("\n\r");
                    fr.append("Successfully parsed and ETL is called for data pooling from mongodb to postgres, " + new Date());
                    System.out.println("Call ETL again===============================================================>");
                    this.manager.callETLService(this.manager.getInputData(), false, fr, 0, this.manager.getUserId());
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                try {
                    fr.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return updated;
    }

    /**
     * Counts the error entries in the current column results. Each adds one to the manager's
     * running error count and to this row's count. An entry tied to a column also updates that
     * column's counter object, keyed "LETTER(HEADER)" or, failing that, the bare letter. Returns
     * whether the row has any error.
     */
    public boolean checkRowError(int latestRowNo) {
        boolean isErr = false;
        int tError = 0;
        this.manager.settError(tError);
        BasicDBObject colWiseErrorCount = this.manager.getColErrorDataCount();
        BasicDBObject colWiseErrorCountPerRow = new BasicDBObject();
        BasicDBObject currentRowColError = new BasicDBObject();
        for (Object columnObj : this.manager.getEachColumnInfo()) {
            int errorCount = this.manager.getErrorCount();
            BasicDBObject colObj = (BasicDBObject)columnObj;
            if (colObj.getBoolean("isError")) {
                ++errorCount;
                ++tError;
                this.manager.setErrorCount(errorCount);
                this.manager.settError(tError);
                isErr = true;
                // Entries whose column is "NA" count only toward the totals.
                if (!colObj.getString("excelColName").equals("NA")) {
                    String currentExcelColName = colObj.getString("excelColName");
                    String currentErrType = colObj.getString("errorType");
                    String currentColHeaderName = colObj.getString("colHeader");
                    BasicDBObject currentColErrObj = (BasicDBObject)(colWiseErrorCount.get(currentExcelColName + "(" + currentColHeaderName + ")") == null ? colWiseErrorCount.get(currentExcelColName) : colWiseErrorCount.get(currentExcelColName + "(" + currentColHeaderName + ")"));
                    // Each error type gets its own tally and the row number is appended. A Data
                    // Level error in column B headed DOB on row 7 gives "Data Level": 1 and
                    // errorRowArr [7] under "B(DOB)".
                    int currentErrTypeErrCnt = currentColErrObj.get(currentErrType) != null ? currentColErrObj.getInt(currentErrType) + 1 : 1;
                    BasicDBList errorRowArr = currentColErrObj.get("errorRowArr") != null ? (BasicDBList)currentColErrObj.get("errorRowArr") : new BasicDBList();
                    errorRowArr.add(latestRowNo);
                    currentColErrObj.append(currentErrType, currentErrTypeErrCnt);
                    currentColErrObj.append("errorRowArr", errorRowArr);
                    currentColErrObj.append("excelColName", currentExcelColName);
                    currentColErrObj.append("colHeaderName", currentColHeaderName);
                    colWiseErrorCountPerRow.append(currentExcelColName + "(" + currentColHeaderName + ")", currentColErrObj);
                    currentRowColError.append(colObj.getString("excelColName") == null ? "NA" : colObj.getString("excelColName"), 1);
                }
            }
        }
        this.manager.setColWiseErrorCountPerRow(currentRowColError);
        // The updated counter objects are merged back over the file-wide map.
        colWiseErrorCount.putAll(colWiseErrorCountPerRow.toMap());
        this.manager.setColErrorDataCount(colWiseErrorCount);
        this.manager.setError(isErr);
        return isErr;
    }

    /**
     * Builds one column result and, as a side effect, raises the schema or data error counter when
     * errorType is "Schema Level" or "Data Level"; other error types count nothing here. isError
     * is true for any message other than empty or "success".
     */
    public BasicDBObject getColumnInfo(String cellAddress, String cellValue, String errMsg, String colHeaderName, String excelColName, String errorType, int colIndex) {
        switch (errorType) {
            case "Schema Level": {
                this.manager.setSchemaErrorCount(this.manager.getSchemaErrorCount() + 1);
                break;
            }
            case "Data Level": {
                this.manager.setDataErrorCount(this.manager.getDataErrorCount() + 1);
            }
        }
        BasicDBObject columnInfo = new BasicDBObject();
        columnInfo.put("excelColName", excelColName);
        columnInfo.put("cellAddress", cellAddress);
        columnInfo.put("cellValue", cellValue);
        columnInfo.put("errorDesc", errMsg);
        columnInfo.put("colHeader", colHeaderName);
        columnInfo.put("isError", (!errMsg.equals("") && !errMsg.equalsIgnoreCase("success")));
        columnInfo.put("errorType", errorType);
        columnInfo.put("colIndex", colIndex);
        return columnInfo;
    }

    /**
     * Wraps the rule's script body in a function executeScript(cellValue, cellName) that ends with
     * return '', so a body that returns nothing passes. A body such as if (cellValue == '') return
     * 'Required'; gives "Required" for an empty cell. The wrapper is evaluated again on every call
     * in the manager's engine, and any failure to evaluate or run gives "Script Error".
     */
    public String executeDataValidationScript(String cellValue, String dataScript, String cellName) throws ScriptException, NoSuchMethodException {
        String result = "";
        try {
            Object myScript;
            String basicJavaScriptCode = "var myScript = new Object();myScript.executeScript = function (cellValue,cellName) {";
            String TotalJavaScriptcode = basicJavaScriptCode + dataScript + "return '';};";
            ScriptEngine engine = this.manager.getScriptEngine();
            if (!(engine instanceof Invocable)) {
                return "Invoking methods is not supported.";
            }
            Invocable inv = (Invocable)engine;
            engine.eval(TotalJavaScriptcode);
            myScript = engine.get("myScript");
            result = (String)inv.invokeMethod(myScript, "executeScript", cellValue.toString(), cellName.toString());
        }
        catch (Exception e) {
            System.out.println("Script Error at --->" + cellName);
            result = "Script Error";
        }
        return result;
    }

    /**
     * Same wrapper for row-level scripts: the row map is passed as JSON text and parsed into row,
     * so a script reads a cell as row.B.
     */
    public String executeBusinessLogic(BasicDBObject rowData, String script) throws ScriptException, NoSuchMethodException {
        String result = "";
        try {
            Object myScript;
            String basicJavaScriptCode = "var myScript = new Object();myScript.executeScript = function (rowData) {var row = JSON.parse(rowData);";
            String TotalJavaScriptcode = basicJavaScriptCode + script + "return '';};";
            ScriptEngine engine = this.manager.getScriptEngine();
            if (!(engine instanceof Invocable)) {
                return "Invoking methods is not supported.";
            }
            Invocable inv = (Invocable)engine;
            engine.eval(TotalJavaScriptcode);
            myScript = engine.get("myScript");
            result = (String)inv.invokeMethod(myScript, "executeScript", rowData.toString());
        }
        catch (Exception e) {
            System.out.println("<--------------Script Error at Business level--------------->");
            result = "Script Error";
        }
        return result;
    }

    public void processTsvFile(String fp) {
        int rowCount = 0;
        int colCount = 0;
        String[] datavalue = null;
        String cellAddr = "";
        BufferedReader bReader = null;
        try {
            this.rule = this.manager.getRule();
            this.sheetName = this.manager.getSheetName();
            BasicDBList columnIndexs = this.manager.getAllColNames();
            bReader = new BufferedReader(new FileReader(fp));
            int cnt = 0;
            String line = "";
            while ((line = bReader.readLine()) != null) {
                ++rowCount;
                System.out.println("Row No---------------->" + rowCount);
                this.manager.setRowCount(rowCount);
                if (rowCount > 1) {
                    this.validateRow(rowCount - 1);
                    this.manager.initialEachColumnInfo();
                    this.manager.initialNewEachColumnInfo();
                }
                this.manager.initRowData();
                ++cnt;
                datavalue = line.split("\t");
                this.totalColCntOfTxt = datavalue.length;
                // A line of tabs only splits into an empty array, because trailing empty strings
                // are dropped. Like an empty line after the first, it flags an error row and ends
                // reading, leaving the rest to the final block.
                if (datavalue.length <= 0) {
                    System.out.println("*********************Blank Row Found******************************");
                    this.manager.setErrorRow(true);
                    return;
                }
                for (int i = 0; i < datavalue.length; ++i) {
                    if (datavalue.length == 1 && datavalue[i].equals("") && rowCount != 1) {
                        System.out.println("************Blank Row********************");
                        this.manager.setErrorRow(true);
                        return;
                    }
                    // Fields beyond the rule columns raise an index error here, which sets the
                    // extra-column flag and skips the field.
                    try {
                        cellAddr = (String)columnIndexs.get(colCount) + rowCount;
                    }
                    catch (Exception e) {
                        this.manager.setExtraCol(true);
                        System.out.println("Exception occoured--------->" + e.toString());
                        continue;
                    }
                    this.manager.setRowData(cellAddr, datavalue[i]);
                    ++colCount;
                }
                colCount = 0;
            }
            if (this.manager.getRowData().size() > 0) {
                this.manager.setLastRow(true);
                this.validateRow(rowCount);
                this.manager.initialEachColumnInfo();
                this.manager.initialNewEachColumnInfo();
            }
            bReader.close();
        }
        catch (Exception e) {
            System.out.println("Error Ocoured------------>");
            String ErrMsg = null;
            // A failure becomes a Data Level error, with the extra-field message when the
            // exception is an index error.
            ErrMsg = e.toString().toLowerCase().contains("java.lang.IndexOutOfBoundsException".toLowerCase()) ? "Field Count exceeds the Header Count" : "Unrecognized Error found !!!</br>" + e.toString();
            this.manager.setEachColumnInfo(this.getColumnInfo("NA", "", ErrMsg, "", "NA", "Data Level", rowCount));
            this.manager.setErrorRow(true);
            e.printStackTrace();
        }
        finally {
            if (bReader != null) {
                try {
                    bReader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // If records are still buffered and the file ended after at most one line or on an
            // error row, the last row is flagged. Then either the buffer is saved or, when column
            // results are pending, one more record is built.
            if (!this.manager.getEach100Row().equals(new BasicDBList())) {
                try {
                    if ((rowCount <= 1 || this.manager.isErrorRow()) && this.manager.isValidSchema()) {
                        this.manager.setLastRow(true);
                        if (this.manager.getEachColumnInfo().equals(new BasicDBList()) && this.manager.getNewEachColumnINfo().equals(new BasicDBList())) {
                            System.out.println("get into insertExcelRowsInDB");
                            this.insertExcelRowsInDB();
                        } else {
                            this.createExcelRowsForDB(rowCount);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The schema flag is set back to valid before the parent update.
            this.manager.setValidSchema(true);
            boolean updated = this.updateMainThread();
            System.out.println("*************************All Rows are Scrubbed ?******************>" + updated);
            System.out.println("Scrub Start Time -->" + this.startdate + "---------End Time ---------->" + new Date());
        }
    }

    /**
     * Saves any buffered schema error records first, then calls the ETL service with the schema
     * error count.
     */
    public void CreateSchemaThreadAndCallETL(ActionEvent event, Boolean callForParse, FileWriter fr) {
        System.out.println("CreateSchemaThreadAndCallETL Called-------------------------->");
        try {
            System.out.println("getSchemaErrorCount---------------------------->" + this.manager.getSchemaErrorCount());
            if (this.manager.getSchemaErrorCount() > 0) {
                this.manager.setLastRow(true);
                System.out.println("Inside If ------->" + this.manager.isLastRow());
                this.insertExcelRowsInDB();
            }
            this.manager.callETLService(this.manager.getInputData(), true, fr, this.manager.getSchemaErrorCount(), this.manager.getUserId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the jsonData parameter. An array is treated as a single row of header/value objects;
     * an object is treated as a header list with data rows, and the incidents parameter then names
     * each data row. Progress goes to a daily JSONAPI log file, and a parse failure is only
     * printed.
     */
    public void processJSONData(String jsonString, String incidents, String tokenURL, String apiURL, String callBackUserId, String callBackPassword) throws IOException {
        this.manager.setExtension("json");
        Calendar cal = Calendar.getInstance();
        String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
        FileWriter fr = null;
        System.out.println("Landing at processJSONFile-------------->");
        JSONParser parser = new JSONParser();
        try {
            File logFile = new File(AbsolutePath.getInstance().getPath() + "/LOGGER/JSONAPI-" + currentDate + ".txt");
            fr = new FileWriter(logFile, true);
            fr.append("\n\r");
            fr.append("Successfully Landed to the processJSONData Method : " + new Date());
            Object obj = parser.parse(jsonString);
            if (obj instanceof JSONArray) {
                fr.append("\n\r");
                fr.append("is This MultiRow Json String : No");
                this.processSingleRowJsonData((JSONArray)obj, fr);
            } else {
                fr.append("\n\r");
                fr.append("is This MultiRow Json String : Yes");
                this.processMultiRowJsonData((JSONObject)obj, (JSONArray)parser.parse(incidents), tokenURL, apiURL, callBackUserId, callBackPassword, fr);
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        finally {
            if (fr != null) {
                fr.close();
            }
        }
    }

    /**
     * Each array element supplies a header for row 1 and a value for row 2, in columns A, B, C and
     * so on. Row 2 is read only when the header row passed; otherwise the buffered schema errors
     * are saved.
     */
    public void processSingleRowJsonData(JSONArray jsonData, FileWriter fr) throws IOException {
        System.out.println("Landed at processSingleRowJsonData====================>");
        fr.append("\n\r");
        fr.append("Successfully Landed to the processSingleRowJsonData Method : " + new Date());
        try {
            int i = 0;
            for (Object obj : jsonData) {
                JSONObject jsonObj = (JSONObject)obj;
                String cellAdd = ScrubberService.getExcelHeader(i);
                this.manager.setRowData(cellAdd + "1", jsonObj.get("header").toString());
                ++i;
            }
            this.manager.setRowCount(1);
            this.validateRow(1);
            this.manager.initRowData();
            if (this.manager.isValidSchema()) {
                System.out.println("schema Validated =========>");
                int j = 0;
                for (Object obj : jsonData) {
                    JSONObject jsonObj = (JSONObject)obj;
                    String cellAdd = ScrubberService.getExcelHeader(j);
                    this.manager.setRowData(cellAdd + "2", jsonObj.get("value").toString());
                    ++j;
                }
                this.manager.setRowCount(2);
                this.manager.setLastRow(true);
                this.validateRow(2);
                this.updateMainThread();
            } else {
                fr.append("\n\r");
                fr.append("Schema Error ");
                this.manager.setLastRow(true);
                System.out.println("schema Not Validated =========>");
                this.insertExcelRowsInDB();
                this.updateMainThread();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the header list as row 1 and each data object as a following row, looking values up
     * by header name and using "" when absent. After validating the rows, it builds the error
     * summary by incident and posts it to the callback API.
     */
    public void processMultiRowJsonData(JSONObject jsonData, JSONArray incidents, String tokenURL, String apiURL, String callBackUserId, String callBackPassword, FileWriter fr) throws IOException {
        System.out.println("Landed at processMultiRowJsonData====================>");
        fr.append("\n\r");
        fr.append("Successfully Landed to the processMultiRowJsonData Method : " + new Date());
        try {
            int i = 0;
            JSONArray headerRow = (JSONArray)jsonData.get("header");
            for (Object headerObj : headerRow) {
                String header = (String)headerObj;
                String cellAdd = ScrubberService.getExcelHeader(i);
                this.manager.setRowData(cellAdd + "1", header);
                ++i;
            }
            this.manager.setRowCount(1);
            this.validateRow(1);
            this.manager.initRowData();
            if (this.manager.isValidSchema()) {
                System.out.println("schema Validated =========>");
                JSONArray dataRows = (JSONArray)jsonData.get("data");
                // Data rows start at 2, and after the loop k is one past the last row, so 3 data
                // rows leave it at 5.
                int k = 2;
                for (Object obj : dataRows) {
                    this.manager.initRowData();
                    int j = 0;
                    JSONObject singleRowObj = (JSONObject)obj;
                    for (Object headerObj : headerRow) {
                        String header = (String)headerObj;
                        String value = singleRowObj.get(header) == null ? "" : String.valueOf(singleRowObj.get(header));
                        String cellAdd = ScrubberService.getExcelHeader(j);
                        this.manager.setRowData(cellAdd + k, value);
                        ++j;
                    }
                    this.manager.setRowCount(k);
                    this.validateRow(k);
                    ++k;
                }
                this.manager.setRowCount(k);
                this.manager.setLastRow(true);
                this.insertExcelRowsInDB();
                Boolean isStored = this.updateMainThread();
                System.out.println("isStored==============>" + isStored);
            } else {
                this.manager.setLastRow(true);
                System.out.println("schema Not Validated =========>");
                this.updateMainThread();
            }
            BasicDBObject errorData = this.storeErrorDataInParent(incidents);
            BasicDBObject resData = new BasicDBObject();
            String msg = errorData.size() > 0 ? "Error Found" : "No Error Found";
            resData.append("msg", msg);
            resData.append("transactionId", this.inputData.getParameter("parentId"));
            resData.append("errorData", errorData);
            fr.append("\n\r");
            fr.append("msg : " + msg);
            fr.append("\n\r");
            fr.append("TransactionId : " + this.inputData.getParameter("parentId"));
            this.sendCallBackResponse(resData, tokenURL, apiURL, callBackUserId, callBackPassword, fr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the error entries of each stored row, dropping excelColName and colIndex and
     * adding "Row No" from the address: "B3" gives "3" and "NA" gives "". Each row's list is filed
     * under a readable key: row 1 as "Schema Error", and row n as incidents[n - 2], so row 3 maps
     * to the second incident. The result is saved on the parent thread as resErrorData and
     * returned.
     */
    private BasicDBObject storeErrorDataInParent(JSONArray incidents) {
        BasicDBObject allRowData = this.manager.getStoreAllRowData();
        BasicDBObject newAllRowData = new BasicDBObject();
        System.out.println("allRowData=================================>" + allRowData);
        Set keySets = allRowData.keySet();
        for (Object key : keySets) {
            BasicDBList singleRowData = (BasicDBList)allRowData.get(key);
            BasicDBList errorDataList = new BasicDBList();
            for (Object eachCell : singleRowData) {
                BasicDBObject eachCellData = (BasicDBObject)eachCell;
                if (!eachCellData.getBoolean("isError")) continue;
                eachCellData.remove("excelColName");
                String[] cellAddr = eachCellData.getString("cellAddress").split("(?<=\\D)(?=\\d)");
                eachCellData.append("Row No", (cellAddr.length > 1 ? cellAddr[1] : ""));
                eachCellData.remove("colIndex");
                errorDataList.add(eachCellData);
            }
            String newKey = "";
            newKey = Integer.parseInt(key.toString()) == 1 ? "Schema Error" : (String)incidents.get(Integer.parseInt(key.toString()) - 2);
            newAllRowData.append(newKey, errorDataList);
        }
        int parentId = Integer.parseInt(this.inputData.getParameter("parentId"));
        DBObject match = new BasicDBObject().append("bundleId", 2061).append("id", parentId);
        MongoDBManager.getInstance().update(match, new BasicDBObject("$set", new BasicDBObject("resErrorData", newAllRowData)), "thread");
        return newAllRowData;
    }

    /**
     * Posts the callback credentials to tokenURL, then posts the error summary to apiURL with the
     * returned token as a Bearer header. Only the response message "Data submitted successfully"
     * marks the parent thread's isAPIResSubmitted as Yes. An empty response or a missing token is
     * logged and ends the exchange.
     */
    private void sendCallBackResponse(BasicDBObject errorResData, String tokenURL, String apiURL, String callBackUserId, String callBackPassword, FileWriter fr) throws IOException {
        try {
            String token = "";
            JSONParser parser = new JSONParser();
            BasicDBObject dataObj = new BasicDBObject("UserId", callBackUserId).append("password", callBackPassword);
            String result = ScrubberService.callExternalURL(tokenURL, dataObj, "");
            fr.append("\n\r");
            fr.append("Response of Token URL : " + result);
            System.out.println(result);
            if (!result.equals("")) {
                JSONObject tokenResObj = (JSONObject)parser.parse(result);
                token = tokenResObj.get("token") == null ? "" : (String)tokenResObj.get("token");
                System.out.println("token===========>" + token);
                if (!token.equals("")) {
                    String apiUrlRes = ScrubberService.callExternalURL(apiURL, errorResData, token);
                    fr.append("\n\r");
                    fr.append("API URL Response : " + apiUrlRes);
                    System.out.println("apiUrlRes===========>" + apiUrlRes);
                    if (!apiUrlRes.equals("")) {
                        JSONObject apiUrlResObj = (JSONObject)parser.parse(apiUrlRes);
                        if (apiUrlResObj.get("responseMsg").equals("Data submitted successfully")) {
                            int parentId = Integer.parseInt(this.inputData.getParameter("parentId"));
                            MongoDBManager.getInstance().update(new BasicDBObject("id", parentId), new BasicDBObject("$set", new BasicDBObject("recentData.isAPIResSubmitted", "Yes")), "thread");
                            fr.append("\n\r");
                            fr.append("Parent Thread Updated After getting API Response");
                        }
                    } else {
                        fr.append("\n\r");
                        fr.append("API URL Response Not Found");
                    }
                } else {
                    fr.append("\n\r");
                    fr.append("Token Not Found");
                    System.out.println("Token Not Found !!!");
                }
            } else {
                fr.append("\n\r");
                fr.append("Response of Token URL : NotFound");
                System.out.println("No Response Found On This Given URL : " + tokenURL);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a zero-based column index to its letters: 0 gives A, 25 gives Z, 26 gives AA, 27 gives
     * AB and 701 gives ZZ. The two-letter form takes index / 26 for the first letter and index %
     * 26 for the second, so the result is letters only up to index 701.
     */
    public static String getExcelHeader(int index) {
        String val = "";
        int quotient = index / 26;
        int remainder = index % 26;
        if (quotient == 0) {
            val = Character.toString((char)(index + 65));
        } else {
            val = Character.toString((char)(quotient + 64)) + Character.toString((char)(remainder + 65));
        }
        return val;
    }

    /**
     * Posts dataObj as JSON text, with an Authorization Bearer header when a token is given, and
     * returns only the first line of the response body. Any failure is printed and yields an empty
     * string.
     */
    private static String callExternalURL(String urlString, BasicDBObject dataObj, String token) throws IOException {
        String res = "";
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(urlString);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            if (!token.equals("")) {
                post.setHeader("Authorization", "Bearer " + token);
            }
            StringEntity input = new StringEntity(dataObj.toString());
            post.setEntity(input);
            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            res = rd.readLine();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            client.close();
        }
        return res;
    }
}

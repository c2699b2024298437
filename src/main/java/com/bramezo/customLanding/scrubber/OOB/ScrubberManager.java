/*
 * Handles spreadsheet scrubbing requests and the files built from their results. Per-run parse
 * state sits in many fields behind getters and setters, for ScrubberService to use; each parse
 * entry point builds that service around a fresh ScrubberManager. Entry points take an ActionEvent
 * and work on MongoDB documents in the thread collection: parent file documents found by id, and
 * row documents found by recentData.parentId and ordered by recentData.rowId, each holding a
 * dataGrid of cell objects with values, error flags, rule types and hash tags. From those rows it
 * builds Apache POI workbooks or tab-separated files for publishing, error reports and commented
 * copies of the source, then updates status fields on the parent documents. Other methods start
 * outside jobs over HTTP with the shared async client, send alert and email notices, soft-delete
 * error rows, and export or import rule documents as JSON files; a static request counter and the
 * start field carry state from one call to the next.
 */
package com.bramezo.customLanding.scrubber.OOB;

import applicationLogger.LoggerManager;
import bmbi.util.AbsolutePath;
import com.bramezo.db.MongoDBManager;
import com.bramezo.init.StartUpInitializer;
import com.bramezo.manager.AlertManager;
import com.bramezo.manager.MessagingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.msn.AsyncHttpClientWithThreadPool.BramezoThreadPoolExecutor;
import com.bramezo.utils.UserUtils;
import com.bramezo.web.UploadManager;
import com.bramezo.web.utils.ActionEvent;
import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.util.JSON;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.naming.LimitExceededException;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.http.HttpSession;
import org.apache.commons.codec.binary.Base64;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.bson.Document;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.jsoup.Jsoup;

public class ScrubberManager extends ServiceManager {

    private LoggerManager LOGGER;
    /**
     * Static, so every instance and request thread sees one value. parseExcelDataSchema rejects a
     * request once this reaches the configured maximum, and parseExcelData lowers it under the
     * class lock when a parse finishes.
     */
    public static int scrubberReqCount = 0;
    /**
     * Passed as they are into each ScrubberService built by the parse and KPI methods, together
     * with a new ScrubberManager.
     */
    private SharedStringsTable sst;
    private StylesTable st;
    private ActionEvent inputData;
    private String sheetName ="";
    private int count=0;
    private int rowCount =0;
    private int prvRowNo =0;
    private int currentRowNo =0;
    private int indexCount =0;
    private int errorCount =0;
    private int tError =0;
    private int schemaErrorCount=0;
    private int bLogicErrorCount=0;
    private int timelinessTestLogicErrorCount=0;
    private int dataErrorCount=0;
    private String errorType=null;
    // Audit Validation for Business Rule
    private int auditBLogicErrorCount=0;
    /**
     * Error entries of the current parse, replaced as a whole through setErrList rather than
     * cleared in place.
     */
    private BasicDBList errList = new BasicDBList();
    private BasicDBObject rule = new BasicDBObject();
    private boolean Blank = false;
    private boolean isError = false;
    private BasicDBObject rowData= new BasicDBObject();
    /**
     * Buffer of row documents waiting to be stored; both setEach100Row overloads append to it and
     * initialEach100Row swaps in an empty list.
     */
    private BasicDBList each100Row =new BasicDBList();
    private BasicDBList eachColumnINfo =new BasicDBList();
    private BasicDBList newEachColumnINfo =new BasicDBList();
    private boolean isValidSchema=true;
    private boolean isLastRow=false;
    private boolean isFirstRow=true;
    private boolean isErrorRow=false;
    private boolean isBlankRow=false;
    private String filePath=null;
    private boolean isBlankSheet=true;
    private boolean isFirstSheet=true;
    private BasicDBObject AllRowData =new BasicDBObject();
    /**
     * JavaScript engine made in the constructor with the moment script already evaluated, so
     * scripts run through getScriptEngine can call moment.
     */
    private ScriptEngine scriptEngine =null;
    private  int totalRowCount=0;
    /**
     * Static and shared by every instance; callETLService and AsyncPublishUniverseService both
     * send their requests through it.
     */
    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    private BasicDBList allColNames =new BasicDBList();
    private BasicDBList allColHeaderNames =new BasicDBList();
    private BasicDBObject allDataScript =new BasicDBObject();
    private BasicDBObject allBusinessScript =new BasicDBObject();
    private BasicDBObject allTimelinessTestScript =new BasicDBObject();
    private BasicDBList ruleThread =new BasicDBList();
    private BasicDBObject colIndex =new BasicDBObject();

    private BasicDBObject uniqCols =new BasicDBObject();
    private BasicDBObject ingoringValues =new BasicDBObject();
    private BasicDBObject dependencyUniqueCols =new BasicDBObject();
    //information about columns whose name is Unique Hash Tag
    private BasicDBObject uniqueCol_HashTag_Description =new BasicDBObject();
    private BasicDBObject contractPlanTypeThreadData =new BasicDBObject();
    private BasicDBObject allAuditBusinessScript =new BasicDBObject();
    private BasicDBObject hasAuditBusinessLogicAll =new BasicDBObject();

    private BasicDBObject auditValidationThread =new BasicDBObject();
    private BasicDBObject allUniqHashObj=new BasicDBObject();
    private BasicDBObject allUniqMapObj=new BasicDBObject();

    private BasicDBList dateErrorList=new BasicDBList();

    private String extension="";
    private boolean isExtraCol=false;
    //variables for refereance
    private int parentId;
    /**
     * getValue writes this single space for a null or blank value, so an empty cell still fills
     * its tab-separated field.
     */
    private static final String BLANK_STRING=" ";
    // veribales for multiple columns repetation
    private boolean isMultiple=false;
    private boolean isMultiPaired=false;
    private boolean isMultiPairedSingleoccurrence=false;
    private BasicDBList multipleCols=new BasicDBList();
    private BasicDBList multiPairedCols=new BasicDBList();
    private BasicDBObject occurrence=new BasicDBObject();
    private BasicDBList repetationColsHeader=new BasicDBList();
    private BasicDBList repetationColsName=new BasicDBList();
    private BasicDBList repetationColsIndex=new BasicDBList();
    //multi paired repeationCols header
    private BasicDBList multiPairedColsHeader=new BasicDBList();
    private BasicDBObject multiPairedDataScript=new BasicDBObject();
    private BasicDBObject multiPairedBusinessScript=new BasicDBObject();
    private BasicDBObject multiPairedUniqColData=new BasicDBObject();
    private BasicDBObject allowedDataType=new BasicDBObject();
    /**
     * Static, so the table set through setDataMappingTable is seen by every instance, not only the
     * one that set it.
     */
    private static BasicDBObject dataMappingTable=new BasicDBObject();
    private BasicDBObject storeAllRowData=new BasicDBObject();
    private boolean whiteSpaceAllowed;
    private Boolean isETLRequired=false;
    private Boolean isEtlReqForDataPooling=false;
    private FileWriter fr1;
    private String univeraseFileName="";
    private String universeType="";
    private String universeCategory="";
    private int universeYear=0;
    private String userName="";
    private String userId="";

    private boolean isSchemaRowInstred=false;
    private boolean isHeaderCaseSensitive=false;
    private BasicDBObject colErrorDataCount =new BasicDBObject();
    private BasicDBObject colWiseErrorCountPerRow =new BasicDBObject();

    private String operationType="";

    private BasicDBObject schemaOpreationRes =new BasicDBObject();

    private BasicDBObject hashTagCountDetails =new BasicDBObject();

    private BasicDBObject rowIdDeatsils =new BasicDBObject();

    private BasicDBObject rowWiseAllErrorCount =new BasicDBObject();

    /**
     * Instance flag with its own getter and setter; generateNewSourceFileWithErrorAndComment
     * declares a local of the same name that it reads from each row document, so that method
     * ignores this field.
     */
    public boolean outOfScopeRowValidation=false;

    /**
     * Resume position for split downloads: generateNewSourceFileWithErrorAndComment stores the
     * rowId of the last row it wrote when a limit is hit, passes this value to findAll on the next
     * recursive call, and sets it back to 0 for filtered downloads.
     */
    int start=0;
    /**
     * Names of the files written by generateNewSourceFileWithErrorAndComment; it lives on the
     * instance so each recursive split call adds to one list, which is returned and recorded after
     * the last part.
     */
    BasicDBList allDownloadedFileNames=new BasicDBList();

    public boolean getOutOfScopeRowValidation() {
        return outOfScopeRowValidation;
    }

    public void setOutOfScopeRowValidation(boolean outOfScopeRowValidation) {
        this.outOfScopeRowValidation = outOfScopeRowValidation;
    }

    public BasicDBObject getRowWiseAllErrorCount() {
        return rowWiseAllErrorCount;
    }

    public void setRowWiseAllErrorCount(BasicDBObject rowWiseAllErrorCount) {
        this.rowWiseAllErrorCount = rowWiseAllErrorCount;
    }

    public void initRowWiseErrorCount(){
        // Starts a new object instead of clearing the old one, so a caller still holding the
        // previous object keeps its counts.
        this.rowWiseAllErrorCount=new BasicDBObject();
    }

    public void setRowIdDeatsils(BasicDBObject rowIdDeatsils) {
        this.rowIdDeatsils = rowIdDeatsils;
    }

    public BasicDBObject getRowIdDeatsils() {
        return rowIdDeatsils;
    }

    public void setHashTagCountDetails(BasicDBObject hashTagCountDetails) {
        this.hashTagCountDetails = hashTagCountDetails;
    }

    public BasicDBObject getHashTagCountDetails() {
        return hashTagCountDetails;
    }

    public BasicDBObject getSchemaOpreationRes() {
        return schemaOpreationRes;
    }

    public void setSchemaOpreationRes(BasicDBObject schemaOpreationRes) {
        this.schemaOpreationRes = schemaOpreationRes;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public BasicDBObject getColWiseErrorCountPerRow() {
        return colWiseErrorCountPerRow;
    }

    public void setColWiseErrorCountPerRow(BasicDBObject colWiseErrorCountPerRow) {
        this.colWiseErrorCountPerRow = colWiseErrorCountPerRow;
    }

    public BasicDBObject getColErrorDataCount() {
        return colErrorDataCount;
    }

    public void setColErrorDataCount(BasicDBObject colErrorDataCount) {
        this.colErrorDataCount = colErrorDataCount;
    }

    public boolean isHeaderCaseSensitive() {
        return isHeaderCaseSensitive;
    }

    public void setHeaderCaseSensitive(boolean headerCaseSensitive) {
        isHeaderCaseSensitive = headerCaseSensitive;
    }

    public boolean isSchemaRowInstred() {
        return isSchemaRowInstred;
    }

    public void setSchemaRowInstred(boolean isInstred) {
        this.isSchemaRowInstred = isInstred;
    }

    public BasicDBObject getStoreAllRowData() {
        return storeAllRowData;
    }

    public void setStoreAllRowData(BasicDBObject storeAllRowData) {
        this.storeAllRowData = storeAllRowData;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BasicDBObject getAuditValidationThread() {
        return auditValidationThread;
    }

    public void setAuditValidationThread(BasicDBObject auditValidationThread) {
        this.auditValidationThread = auditValidationThread;
    }

    public int getAuditBLogicErrorCount() {
        return auditBLogicErrorCount;
    }

    public void setAuditBLogicErrorCount(int auditBLogicErrorCount) {
        this.auditBLogicErrorCount = auditBLogicErrorCount;
    }

    public BasicDBObject getAllAuditBusinessScript() {
        return allAuditBusinessScript;
    }

    public void setAllAuditBusinessScript(BasicDBObject allAuditBusinessScript) {
        this.allAuditBusinessScript = allAuditBusinessScript;
    }

    public BasicDBObject getHasAuditBusinessLogicAll() {
        return hasAuditBusinessLogicAll;
    }

    public void setHasAuditBusinessLogicAll(BasicDBObject hasAuditBusinessLogicAll) {
      this.hasAuditBusinessLogicAll = hasAuditBusinessLogicAll;
    }


    public String getUniveraseFileName() {
        return univeraseFileName;
    }

    public void setUniveraseFileName(String univeraseFileName) {
        this.univeraseFileName = univeraseFileName;
    }

    public String getUniverseCategory() {
        return universeCategory;
    }

    public void setUniverseCategory(String universeCategory) {
        this.universeCategory = universeCategory;
    }

    public int getUniverseYear() {
        return universeYear;
    }

    public void setUniverseYear(int universeYear) {
        this.universeYear = universeYear;
    }

    public String getUniverseType() {
        return universeType;
    }

    public void setUniverseType(String universeType) {
        this.universeType = universeType;
    }

    public FileWriter getFr() {
        return fr1;
    }

    public void setFr(FileWriter fr) {
        this.fr1 = fr;
    }

    public Boolean getIsETLRequired() {
        return isETLRequired;
    }

    public void setIsETLRequired(Boolean isETLRequired) {
        this.isETLRequired = isETLRequired;
    }

    public Boolean getIsEtlReqForDataPooling() {
        return isEtlReqForDataPooling;
    }

    public void setIsEtlReqForDataPooling(Boolean isEtlReqForDataPooling) {
        this.isEtlReqForDataPooling = isEtlReqForDataPooling;
    }

    public boolean isWhiteSpaceAllowed() {
        return whiteSpaceAllowed;
    }

    public void setWhiteSpaceAllowed(boolean whiteSpaceAllowed) {
        this.whiteSpaceAllowed = whiteSpaceAllowed;
    }

    public BasicDBObject getAllowedDataType() {
        return allowedDataType;
    }

    public void setAllowedDataType(BasicDBObject allowedDataType) {
        this.allowedDataType = allowedDataType;
    }

    public static BasicDBObject getDataMappingTable() {
        return dataMappingTable;
    }

    public static void setDataMappingTable(BasicDBObject obj) {
        // Static setter: replacing the table here changes what getDataMappingTable returns for
        // every instance.
        dataMappingTable = obj;
    }


    public BasicDBObject getMultiPairedUniqColData() {
        return multiPairedUniqColData;
    }

    public void setMultiPairedUniqColData(BasicDBObject multiPairedUniqColData) {
        this.multiPairedUniqColData = multiPairedUniqColData;
    }

    public BasicDBObject getMultiPairedDataScript() {
        return multiPairedDataScript;
    }

    public void setMultiPairedDataScript(BasicDBObject multiPairedDataScript) {
        this.multiPairedDataScript = multiPairedDataScript;
    }

    public BasicDBObject getMultiPairedBusinessScript() {
        return multiPairedBusinessScript;
    }

    public void setMultiPairedBusinessScript(BasicDBObject multiPairedBusinessScript) {
        this.multiPairedBusinessScript = multiPairedBusinessScript;
    }

    public BasicDBList getMultiPairedColsHeader() {
        return multiPairedColsHeader;
    }

    public void setMultiPairedColsHeader(BasicDBList multiPairedColsHeader) {
        this.multiPairedColsHeader = multiPairedColsHeader;
    }

    public BasicDBList getRepetationColsHeader() {
        return repetationColsHeader;
    }

    public void setRepetationColsHeader(BasicDBList repetationColsHeader) {
        this.repetationColsHeader = repetationColsHeader;
    }

    public BasicDBList getRepetationColsName() {
        return repetationColsName;
    }

    public void setRepetationColsName(BasicDBList repetationColsName) {
        this.repetationColsName = repetationColsName;
    }

    public BasicDBList getRepetationColsIndex() {
        return repetationColsIndex;
    }

    public void setRepetationColsIndex(BasicDBList repetationColsIndex) {
        this.repetationColsIndex = repetationColsIndex;
    }

    public BasicDBObject getoccurrence() {
        return occurrence;
    }

    public void setoccurrence(BasicDBObject occurrence) {
        this.occurrence = occurrence;
    }


    public boolean isMultiple() {
        return isMultiple;
    }

    public void setMultiple(boolean isMultiple) {
        this.isMultiple = isMultiple;
    }


    public boolean isMultiPairedSingleoccurrence() {
        return isMultiPairedSingleoccurrence;
    }

    public void setMultiPairedSingleoccurrence(boolean isMultiPairedSingleoccurrence) {
        this.isMultiPairedSingleoccurrence = isMultiPairedSingleoccurrence;
    }

    public boolean isMultiPaired() {
        return isMultiPaired;
    }

    public void setMultiPaired(boolean isMultiPaired) {
        this.isMultiPaired = isMultiPaired;
    }
    public BasicDBList getMultipleCols() {
        return multipleCols;
    }

    public void setMultipleCols(BasicDBList multipleCols) {
        this.multipleCols = multipleCols;
    }

    public BasicDBList getMultiPairedCols() {
        return multiPairedCols;
    }

    public void setMultiPairedCols(BasicDBList multiPairedCols) {
        this.multiPairedCols = multiPairedCols;
    }
    public boolean isExtraCol() {
        return isExtraCol;
    }

    public void setExtraCol(boolean isExtraCol) {
        this.isExtraCol = isExtraCol;
    }
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
    public BasicDBList getDateErrorList() {
        return dateErrorList;
    }

    public void setDateErrorList(String date) {
        // Appends one value instead of replacing the list; use initialDateErrorList to start again
        // from an empty list.
        this.dateErrorList.add(date);
    }

    public void initialDateErrorList() {
        this.dateErrorList = null;
        this.dateErrorList = new BasicDBList();
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
    public BasicDBObject getAllUniqHashObj() {
        return allUniqHashObj;
    }

    public void setAllUniqHashObj(BasicDBObject allUniqHashObj) {
        this.allUniqHashObj = allUniqHashObj;
    }

    public BasicDBObject getAllUniqMapObj() {
        return allUniqMapObj;
    }

    public void setAllUniqMapObj(BasicDBObject allUniqMapObj) {
        this.allUniqMapObj = allUniqMapObj;
    }

    public BasicDBObject getUniqCols() {
        return uniqCols;
    }

    public void setUniqCols(BasicDBObject uniqCols) {
        this.uniqCols = uniqCols;
    }

    public BasicDBObject getUniqueCol_HashTag_Description() {
        return uniqueCol_HashTag_Description;
    }

    public void setUniqueCol_HashTag_Description(BasicDBObject uniqueCol_HashTag_Description) {
        this.uniqueCol_HashTag_Description = uniqueCol_HashTag_Description;
    }

    public BasicDBObject getIngoringValues() {
        return ingoringValues;
    }

    public void setIngoringValues(BasicDBObject ingoringValues) {
        this.ingoringValues = ingoringValues;
    }

    public BasicDBObject getDependencyUniqueCols() {
        return dependencyUniqueCols;
    }

    public void setDependencyUniqueCols(BasicDBObject dependencyUniqueCols) {
        this.dependencyUniqueCols = dependencyUniqueCols;
    }
    public boolean isBlankRow() {
        return isBlankRow;
    }

    public void setBlankRow(boolean isBlankRow) {
        this.isBlankRow = isBlankRow;
    }
    public BasicDBObject getColIndex() {
        return colIndex;
    }

    public void setColIndex(BasicDBObject colIndex) {
        this.colIndex = colIndex;
    }

    public BasicDBList getRuleThread() {
        return ruleThread;
    }

    public void setRuleThread(BasicDBList ruleThread) {
        this.ruleThread = ruleThread;
    }

    public BasicDBList getAllColNames() {
        return allColNames;
    }

    public void setAllColNames(BasicDBList allColNames) {
        this.allColNames = allColNames;
    }

    public BasicDBList getAllColHeaderNames() {
        return allColHeaderNames;
    }

    public void setAllColHeaderNames(BasicDBList allColHeaderNames) {
        this.allColHeaderNames = allColHeaderNames;
    }

    public BasicDBObject getAllDataScript() {
        return allDataScript;
    }

    public void setAllDataScript(BasicDBObject allDataScript) {
        this.allDataScript = allDataScript;
    }

    public BasicDBObject getAllBusinessScript() {
        return allBusinessScript;
    }

    public void setAllBusinessScript(BasicDBObject allBusinessScript) {

        this.allBusinessScript = allBusinessScript;
    }
     public BasicDBObject getAllTimelinessTestScript() {
        return allTimelinessTestScript;
    }

    public void setAllTimelinessTestScript(BasicDBObject allTimelinessTestScript) {

        this.allTimelinessTestScript = allTimelinessTestScript;
    }
    public int getSchemaErrorCount() {
        return schemaErrorCount;
    }

    public void setSchemaErrorCount(int schemaErrorCount) {
        this.schemaErrorCount = schemaErrorCount;
    }

    public int getbLogicErrorCount() {
        return bLogicErrorCount;
    }

    public void setbLogicErrorCount(int bLogicErrorCount) {
        this.bLogicErrorCount = bLogicErrorCount;
    }

    public int getTimelinessTestLogicErrorCount() {
        return timelinessTestLogicErrorCount;
    }

    public void setTimelinessTestLogicErrorCount(int timelinessTestLogicErrorCount) {
        this.timelinessTestLogicErrorCount = timelinessTestLogicErrorCount;
    }
    public int getDataErrorCount() {
        return dataErrorCount;
    }

    public void setDataErrorCount(int dataErrorCount) {
        this.dataErrorCount = dataErrorCount;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public BasicDBList getNewEachColumnINfo() {
        return newEachColumnINfo;
    }

    public void setNewEachColumnINfo(BasicDBList newEachColumnINfo) {
        // The fresh list made by initialNewEachColumnInfo is at once replaced by the caller's
        // list, so this object and the caller share that list afterwards.
        initialNewEachColumnInfo();
        this.newEachColumnINfo = newEachColumnINfo;
    }

    public BasicDBObject getAllRowData() {
        return AllRowData;
    }

    public void setAllRowData(BasicDBObject allRowData) {
        this.AllRowData = allRowData;
    }

    public boolean isFirstSheet() {
        return isFirstSheet;
    }

    public void setFirstSheet(boolean isFirstSheet) {
        this.isFirstSheet = isFirstSheet;
    }
    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public boolean isBlankSheet() {
        return isBlankSheet;
    }

    public void setBlankSheet(boolean isBlankSheet) {
        this.isBlankSheet = isBlankSheet;
    }
    public boolean isErrorRow() {
        return isErrorRow;
    }

    public void setErrorRow(boolean isErrorRow) {
        this.isErrorRow = isErrorRow;
    }
    public int getCurrentRowNo() {
        return currentRowNo;
    }
    public void setCurrentRowNo(int currentRowNo) {
        this.currentRowNo = currentRowNo;
    }
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isFirstRow() {
        return isFirstRow;
    }

    public void setFirstRow(boolean isFirstRow) {
        this.isFirstRow = isFirstRow;
    }


    public boolean isLastRow() {
        return isLastRow;
    }

    public void setLastRow(boolean isLastRow) {
        this.isLastRow = isLastRow;
    }

    public boolean isValidSchema() {
        return isValidSchema;
    }

    public void setValidSchema(boolean isValidSchema) {
        this.isValidSchema = isValidSchema;
    }

    public ActionEvent getInputData() {
        return inputData;
    }

    public int gettError() {
        return tError;
    }

    public void settError(int tError) {
        this.tError = tError;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setInputData(ActionEvent inputData) {
        this.inputData = inputData;
    }

    public String getSheetName() {
        return sheetName;
    }

    public BasicDBList getEach100Row() {
        return each100Row;
    }



//******************************************************************************

	/**
	 * These methods fill the row list which is used to dump the data in the DB
	 */
	
	public void setEach100Row(BasicDBList eachRowInfo){
		// Appends every entry of the given list to the buffer; call initialEach100Row first when
		// the buffer must start empty.
		each100Row.addAll(eachRowInfo);
	}

	public void setEach100Row(BasicDBObject eachRowInfo) throws NumberFormatException, Exception {
		// Expects an infoData object holding a userId; the row's own name key becomes the document
		// name.
		BasicDBObject recentData = (BasicDBObject) eachRowInfo.get("infoData");
		// UtilityManager.getThreadBody takes bundle id, template id, template name, owner id and
		// recent data, as in ExportRule; bundle id 2025 is the same value the row queries in this
		// class filter on.
		each100Row.add(new Document(new UtilityManager().getThreadBody(getInputData(), 2025, 100003, eachRowInfo.getString("name"), recentData.getString("userId"), recentData).toMap()));
	}

	
	@SuppressWarnings("unchecked")
	public void initialEach100Row() {
		// Replaces the buffer rather than clearing it, so a list already handed out through
		// getEach100Row keeps its rows.
		each100Row = new BasicDBList();
	}

	public BasicDBObject getContractPlanTypeMappingData() {
		return contractPlanTypeThreadData;
	}

	public void setContractPlanTypeMappingData(BasicDBObject contractPlanTypeThread) {
		// Takes two keys from recentData, contractPlanTypeMap2022 and contractId, and uses an
		// empty object or list for a key that is missing. An empty argument leaves the earlier
		// mapping in place, because the field is assigned only inside the check.
		BasicDBObject contractPlanTypeData = new BasicDBObject();
		if(!contractPlanTypeThread.isEmpty()) {
			BasicDBObject contractPlanTypeThreadRecentData = (BasicDBObject) contractPlanTypeThread.get("recentData");
			BasicDBObject contractPlanTypeMap2022  = contractPlanTypeThreadRecentData.keySet().contains("contractPlanTypeMap2022") ? (BasicDBObject) contractPlanTypeThreadRecentData.get("contractPlanTypeMap2022")  : new BasicDBObject();
			BasicDBList contractIds  = contractPlanTypeThreadRecentData.keySet().contains("contractId") ? (BasicDBList) contractPlanTypeThreadRecentData.get("contractId")  : new BasicDBList();
			contractPlanTypeData.append("contractPlanTypeMap2022", contractPlanTypeMap2022)
								.append("contractId", contractIds);
			
			contractPlanTypeThreadData = contractPlanTypeData;
		}
	}

	/**
	 * These methods get and set the column information
	 */
	//1.GET THE VALUE FOR COLUMN INFO
	public BasicDBList getEachColumnInfo() {
		// Returns the live list, so a caller that changes it also changes this object's state.
		return eachColumnINfo;
	}

	//2.SET THE VALUE FOR COLUMN INFO
	public void setEachColumnInfo(BasicDBList eachColumnINfo) {
		// Clears first, so the result holds only the given entries; the entries are added one by
		// one into a new list, not shared as one list.
		initialEachColumnInfo();
		this.eachColumnINfo.addAll(eachColumnINfo);
	}

	//3.SET THE VALUE FOR COLUMN INFO
	public void setEachColumnInfo(BasicDBObject eachColumnInfo) {
		//1.MAKE SURE OR ADD ERROR DESC AND ISERROR AFTER COMPLETING ALL THE RULE FOR VALIDATION
		eachColumnInfo.put("errorDesc", eachColumnInfo.getString("errorDesc"));
		// A cell counts as an error only if errorDesc is neither empty nor "success" in any case.
		// For example "" gives false, "Success" gives false and "Invalid date" gives true.
		// errorDesc must be present, since the comparison is called on its value.
		eachColumnInfo.put("isError", !eachColumnInfo.getString("errorDesc").equals("") && !eachColumnInfo.getString("errorDesc").equalsIgnoreCase("success") ? true : false);
		
		//2.INSERT THE EACH COLUMN INFO
		this.eachColumnINfo.add(eachColumnInfo);
	}
	
	
	/**
	 * This method used to initialize the Column info
	 */
	//4.initial Function
	public void initialEachColumnInfo() {
		// Swaps in a new empty list; lists returned earlier by getEachColumnInfo are left as they
		// were.
		eachColumnINfo =  null;
		eachColumnINfo = new BasicDBList();
	}

	//5.initial Function To release the memory
	public void initialNewEachColumnInfo() {
		newEachColumnINfo =  null;
		newEachColumnINfo = new BasicDBList();
	}
	
	
	/**
	 * This Method is used to set the Sheet Name
	 * @param sheetName
	 */
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

//*************************************** GETTER AND SETTER MODULE ************************************************************
	//1.Set and Get for Scrubber Counts
	//2.get the count
	public int getCount() {
		return count;
	}

	//3.set the count
	public void setCount(int count) {
		this.count = count;
	}

	//4.get index count
	public int getIndexCount() {
		return indexCount;
	}

	//5.set index count
	public void setIndexCount(int indexCount) {
		this.indexCount = indexCount;
	}
	
	//6.ERROR LIST
	public BasicDBList getErrList() {
		return errList;
	}

	//7.ERROR LIST
	public void setErrList(BasicDBList errList) {
		this.errList = errList;
	}
    
	//8.RULE
	public BasicDBObject getRule() {
		return rule;
	}

	//9.RULE
	public void setRule(BasicDBObject rule) {
		this.rule = rule;
	}
	
	//10.BLANK
	public boolean isBlank() {
		return Blank;
	}

	//11.BLANK
	public void setBlank(boolean blank) {
		Blank = blank;
	}
	
	//12.ROW COUNT
	public int getRowCount() {
		return rowCount;
	}

	//13.ROW COUNT
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	//14.PREVIOUS ROW NO
	public int getPrvRowNo() {
		return prvRowNo;
	}

	//15.PREVIOUS ROW NO
	public void setPrvRowNo(int prvRowNo) {
		this.prvRowNo = prvRowNo;
	}
	
	//16.row Data
	public BasicDBObject getRowData() {
		return rowData;
	}

	//17.row data
	public void setRowData(String cellAddr , String cellVal) {
		// Keyed by cell address, so writing the same address twice keeps only the last value.
		rowData.put(cellAddr, cellVal);
	}
	//18.row data
	public void initRowData() {
		// Starts the next row with a new object; the previous row object stays with anyone who got
		// it from getRowData.
		rowData = new BasicDBObject();
	}

	//19.error checking
	public boolean isError() {
		return isError;
	}

	//20.error checking
	public void setError(boolean isError) {
		this.isError = isError;
	}
	
	/*
	 * # Constructor to initializing ScriptEngine Object
	 */
	public ScrubberManager() throws Exception {
		
		// The engine must exist before the moment script is evaluated into it, so these two calls
		// run in this order.
		intializeScriptEngine();
		addMomentLibToSriptEngine();
	}

	/*
	 * # Create a ScriptEngine Object
	 */
	public void intializeScriptEngine() {
		
		ScriptEngineManager scriptManager = new ScriptEngineManager();
		// Looks the engine up by the name "JavaScript" from the engines the runtime has
		// registered.
		scriptEngine = scriptManager.getEngineByName("JavaScript");
	}

	/*
	 * # Add moment lib in scriptEngine
	 */
	public void addMomentLibToSriptEngine() throws IOException, ScriptException {
		Reader reader =null;
		try {
			final String FS = File.separator;
			// Builds the path to moment.min.js below the application root with the platform
			// separator, so it resolves on any OS.
			String momentFile = AbsolutePath.getInstance().getPath()+FS+"bramezo"+FS+"lib"+FS+"plugins"+FS+"momentJS"+FS+"js"+FS+"moment.min.js";
			reader = new FileReader(momentFile);
			// Evaluating the file defines moment in the engine's global scope, where later scripts
			// on this engine find it.
			scriptEngine.eval(reader);
			
		} catch (Exception e) {
			// A missing or broken script file is only printed, so construction still succeeds,
			// just without moment in the engine.
			e.printStackTrace();
		}finally {
			// The reader is closed even when eval fails; an IOException from close is thrown out
			// of the method, and so out of the constructor.
			if (reader != null) {
				reader.close();
			}

		}
	}

	/*
	 * # getter method of ScriptEngine Object
	 */
	public ScriptEngine getScriptEngine() {
	
		return scriptEngine;
	}
	
	/**
	 * This method is used to process the excel format and read the excel data.
	 * @throws Exception
	 */
	
	 //1.Excel parse Code implementation
	public BasicDBObject parseExcelData(ActionEvent event) throws Exception {
		// The dd-MM-yyyy date names the log file, so every parse on one day appends to the same
		// scrubberParsingLog file.
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime()); 
		// A missing arrivedFromAPI counts as false; API callers keep their session at the end of
		// the parse.
		Boolean arrivedFromAPI = event.getParameter("arrivedFromAPI") == null ? false : Boolean.parseBoolean(event.getParameter("arrivedFromAPI"));
		File logFile = new File(AbsolutePath.getInstance().getPath()+"/LOGGER/scrubberParsingLog-"+currentDate+".txt");
		// Opened in append mode and closed right after one entry, so this log never holds an open
		// handle during the long parse.
		final FileWriter fr = new FileWriter(logFile, true);
		try {
			fr.append("\n\r");
			fr.append("************************************ INFO *********************************");
			fr.append("\n\r");
			fr.append("Successfully Landed to the Parsing Function,"+new Date());
		} finally {
			fr.close();
		}
		
		HttpSession session = event.getSession(false);
		if(session != null) {
			// A negative interval means the session does not time out, so a long parse cannot lose
			// it; the session is invalidated below once the work is done.
			session.setMaxInactiveInterval(-1);
		}
		
		// A fresh manager gives the parse its own field state, separate from this instance and
		// from other requests.
		ScrubberManager manager = new ScrubberManager();
	    System.out.println("cursor landing on getExcelData---->"+new Date());
	    LOGGER.info("OOBScrubber_logger", "cursor landing on getExcelData---->"+new Date());

	    BasicDBObject loogerObj = new BasicDBObject();
	    loogerObj.append("parentId", event.getString("parentId"))
				 .append("universeYear", event.getString("universeYear"))
				 .append("universeCategory", event.getString("universeCategory"))
				 .append("universeType", event.getString("universeType"))
				 .append("auditStartDate", event.getString("auditStartDate"))
				 .append("auditEndDate", event.getString("auditEndDate"))
				 .append("requestInProgressTime", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()))
				 .append("requestStatus", "InProgress")
				 .append("userId", event.getString("userId"))
				;
	    // Writes the same logger object again at the end, with the completion time and the
	    // Completed status added to it.
	    new ScrubberUtils().writeLOG(loogerObj);
		
		//mark the request as in progress
	    m_mongoMgr.update(new BasicDBObject("bundleId", 5555).append("parentId", loogerObj.getString("parentId")), new BasicDBObject("$set", new BasicDBObject("requestInProgressTime", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime())).append("requestStatus", "InProgress")), "ScrubberStatus");
	    
		ScrubberService service = new ScrubberService(sst , st ,manager);
		// ScrubberService returns an object with tCount and allData; only allData goes back to the
		// caller.
		BasicDBObject resData = service.parseExcel(event);
		int tCount = resData.getInt("tCount");

		//5.reduce the count of Scrubber Request Count
		synchronized (ScrubberManager.class) {
			// Updated inside a lock on the class object so two parses that finish together do not
			// lose a decrement.
			ScrubberManager.scrubberReqCount = ScrubberManager.scrubberReqCount-1;
		}

		//7.InCase total count is zero and auto publish is on, the excel sheet is created from the DB
		if(tCount <= 0 && Boolean.parseBoolean(event.getParameter("isAutoPublish"))) {
			// Auto-publish runs only when tCount is zero or below and isAutoPublish is "true".
			// CreateExcelSheetFromDB invalidates the session itself, so the local reference is set
			// to null to skip the second invalidate below.
			CreateExcelSheetFromDB(event);
			session = null;
		}
		
		//8.invalidate the session after whole operation is done.
		if(session != null && !arrivedFromAPI) {
			// Browser requests lose their session here; requests that set arrivedFromAPI to true
			// keep it.
			session.invalidate();
		}
		
		loogerObj.append("requestCompletionTime", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
		loogerObj.append("requestStatus", "Completed");
		
	    new ScrubberUtils().writeLOG(loogerObj);
		
		 //mark the request as completed
	    m_mongoMgr.update(new BasicDBObject("parentId", loogerObj.getString("parentId")), new BasicDBObject("$set", new BasicDBObject("requestCompletionTime", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime())).append("requestStatus", "Completed")), "ScrubberStatus");
	    
		// Returns the allData part of the service result, or null when the service did not supply
		// it.
		return (BasicDBObject) resData.get("allData");
	}
	
	public void parseExcelDataSchema(ActionEvent event ) throws Exception {
		
		// The status lines below read the static pool, so an executor is built first when the pool
		// is still null.
		if(BramezoThreadPoolExecutor.pool == null) {
			new BramezoThreadPoolExecutor(null, null);
		}
		
		LOGGER.info("Reqest came for validating schema only At "+new Date());
		
		BasicDBObject availData = event.getBasicDBObject("availData");
		
		if(m_mongoMgr.getCollection("ScrubberStatus") == null) {
			// Creates the ScrubberStatus collection on first use; parseExcelData updates documents
			// in it.
			m_mongoMgr.createCollection("ScrubberStatus");
		}
		
		LOGGER.info("OOBScrubber_logger", availData+"");
		BasicDBObject loogerObj = new BasicDBObject();
		loogerObj.append("parentId:", availData.getString("parentId"))
				.append("filePath", availData.getString("filePath"))
				.append("universeYear", availData.getString("universeYear"))
				.append("universeType", availData.getString("universeType"))
				.append("universeCategory", availData.getString("universeCategory"))
				.append("fileName", availData.getString("fileName"))
				.append("auditStartDate:", availData.getString("auditStartDate"))
				.append("auditEndDate:", availData.getString("auditEndDate"))
				.append("requestStartDateForSchemaValidation:", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()))
				.append("requestStatus:", "InProgress")
				.append("userId:", availData.getString("userId"));
		new ScrubberUtils().writeLOG(loogerObj);
		
		System.out.println("*****************************parseExcelDataSchema************************ Pool Status Checking ....");
		System.out.println("Total Job Count (Running + Completed )===>"+BramezoThreadPoolExecutor.pool.getTaskCount());
		System.out.println("Total Running Job Count===>"+BramezoThreadPoolExecutor.pool.getActiveCount());
		System.out.println("Total Completed Job Count==>"+BramezoThreadPoolExecutor.pool.getCompletedTaskCount());
		System.out.println("Total getQueue Job Count==>"+BramezoThreadPoolExecutor.pool.getQueue().size());
		
		
		BasicDBObject senderProfile = UtilityManager.getCurrentUserDetails(event);
		LOGGER.info("OOBScrubber_logger", "Reqest sender user details "+ senderProfile.toString());
				
		// Startup configuration; each property read below has a default for when it is missing.
		Properties props = StartUpInitializer.mongoConfigProp;
		BasicDBObject resData = new BasicDBObject();
		System.out.println("************************************ Start Schema Validation *********************************");
		Calendar.getInstance();
		
		try {
			
			// A missing scrubber.maxScrubRequestCount allows 5 requests; a value that is not a
			// number throws and ends in the catch below.
			int totalTaskAllowed = props.getProperty("scrubber.maxScrubRequestCount") == null ? 5 : Integer.parseInt(props.getProperty("scrubber.maxScrubRequestCount"));
			LOGGER.info("OOBScrubber_logger", "Allowed Task Count "+totalTaskAllowed);
			LOGGER.info("OOBScrubber_logger", "Active Task Count "+BramezoThreadPoolExecutor.pool.getActiveCount());
			LOGGER.info("OOBScrubber_logger", "Queue Task Count "+BramezoThreadPoolExecutor.pool.getQueue().size());
			LOGGER.info("OOBScrubber_logger", "Completion Task Count "+BramezoThreadPoolExecutor.pool.getCompletedTaskCount());

			// The response fields are filled in before the throw. The catch below only logs, so
			// the client still gets success false, the error message and the pool counts.
			if(scrubberReqCount >= totalTaskAllowed ) {
				resData.append("success", false);
				resData.append("errMsg", "You have reached maximum scrubbing limit "+ totalTaskAllowed +" , Please wait for sometime and try again");
				resData.append("scrubberTaskRunningCount", BramezoThreadPoolExecutor.pool.getActiveCount());
				resData.append("scrubberTaskQueueCount", BramezoThreadPoolExecutor.pool.getQueue().size());
				LOGGER.info("OOBScrubber_logger"," Error !!!!! Task Limit Exceed");
				throw new LimitExceededException("Maximum Scrubber Request Count Exceed");
			}
			//0.Getting Session Object
			event.getSession(false);
			String currentUserId = senderProfile.getString("idStr");
			String currentUserName = senderProfile.getString("name");
			// Every flag is kept as the string "true" or "false" because it is passed on through
			// event parameters, which are strings.
			String hasKPIRule = props.getProperty("hasKPIRule") == null ? "false" : props.getProperty("hasKPIRule");
			String isEtlReq = props.getProperty("scrubber.isETLRequired") == null ? "false" : props.getProperty("scrubber.isETLRequired");
			String isEtlReqForDataPooling = props.getProperty("scrubber.isEtlReqForDataPooling") == null ? "false" : props.getProperty("scrubber.isEtlReqForDataPooling");
			String whiteSpaceAllowed = props.getProperty("whiteSpaceAllowed") == null ? "false" : props.getProperty("whiteSpaceAllowed");
			String isBlankRowAllowed = props.getProperty("scrubber.isBlankRowAllowed") == null ? "false" : props.getProperty("scrubber.isBlankRowAllowed");
			String isHeaderCaseSensitive = props.getProperty("scrubber.isHeaderCaseSensitive") == null ? "false" : props.getProperty("scrubber.isHeaderCaseSensitive");
			String customModifiedFTPFolder = props.getProperty("scrubber.customModifiedFTPFolder") == null ? "/home/" : props.getProperty("scrubber.customModifiedFTPFolder");

			//custom ETL configuration of the current user for this portal
			BasicDBObject customETLConfig = MongoDBManager.getInstance().findOne(new BasicDBObject("bundleId", 2062).append("ownerId", currentUserId).append("recentData.scrubberModuleName", availData.getString("portalName")), "thread");
			System.out.println("customETLConfig=============>"+customETLConfig);
			if(customETLConfig.size() > 0) {
				BasicDBObject customETLConfigRecentData = (BasicDBObject) customETLConfig.get("recentData");
				if(customETLConfigRecentData.size() > 0 ) {
					// An isETLReq of "Yes" in any case gives "true" and any other value gives
					// "false"; a null keeps the global setting.
					isEtlReq = customETLConfigRecentData.getString("isETLReq") == null ? isEtlReq : customETLConfigRecentData.getString("isETLReq").equalsIgnoreCase("Yes") ? "true" : "false";
				}
			}else {
				// With no custom configuration document, ETL is off for this request whatever the
				// global property says.
				isEtlReq = "false";
			}
			
			String isAutoPublish = availData.get("isAutoPublish") != null ? availData.get("isAutoPublish").toString() : "false";

			event.setParameter("filePath", availData.getString("filePath"));
			event.setParameter("universeYear", availData.getString("universeYear"));
			event.setParameter("universeType",availData.getString("universeType"));
			event.setParameter("universeCategory", availData.getString("universeCategory"));
			event.setParameter("fileName", availData.getString("fileName"));
			event.setParameter("rulesThreadId", availData.getString("rulesThreadId"));
			event.setParameter("allowedDataType", availData.get("allowedDataType") != null ? availData.get("allowedDataType").toString() : new BasicDBObject().toString());
			event.setParameter("isAutoPublish", isAutoPublish);
			event.setParameter("publishFolder", availData.get("publishFolder") != null ? availData.get("publishFolder").toString() : "");
			event.setParameter("hasKPIRule", hasKPIRule);
			event.setParameter("userId", currentUserId);
			event.setParameter("userName", currentUserName);
			// Auto-publish turns ETL off: with isAutoPublish "true" this sends "false", otherwise
			// the value worked out above.
			event.setParameter("isEtlReq",( availData.get("isAutoPublish") == null ? isEtlReq : (availData.get("isAutoPublish").toString()).equalsIgnoreCase("true") ? "false"  : isEtlReq));
			event.setParameter("whiteSpaceAllowed",(availData.get("whiteSpaceAllowed") == null ? whiteSpaceAllowed : availData.getString("whiteSpaceAllowed")));
			event.setParameter("isEtlReqForDataPooling",isEtlReqForDataPooling);
			event.setParameter("isBlankRowAllowed",isBlankRowAllowed);
			event.setParameter("isHeaderCaseSensitive",isHeaderCaseSensitive);
			// Missing operationType means "schemawithdata"; missing schemaErrorCount becomes "0"
			// and a missing column-wise error count becomes "{}".
			event.setParameter("operationType", availData.getString("operationType") == null ? "schemawithdata" : availData.getString("operationType"));
			event.setParameter("schemaErrCnt", availData.getString("schemaErrorCount") == null ? "0" : availData.getString("schemaErrorCount"));
			event.setParameter("aggregateSchemaErrorCountInColWise", availData.getString("aggregateErrorCountInColWise") == null ? new BasicDBObject().toString() : availData.getString("aggregateErrorCountInColWise"));
			event.setParameter("auditStartDate",availData.getString("auditStartDate") == null ? "" : availData.getString("auditStartDate"));
			event.setParameter("auditEndDate",availData.getString("auditEndDate") == null ? "" : availData.getString("auditEndDate"));
			event.setParameter("portalName", availData.getString("portalName"));
			event.setParameter("customModifiedFTPFolder", customModifiedFTPFolder);
			event.setParameter("legalEntity", availData.getString("legalEntity") == null ? "" : availData.getString("legalEntity"));
			
			
			LOGGER.info("OOBScrubber_logger", "******* Scrubbing Universe Details of the above scrubbing request for Schema Validation ********* ");
			// Defaults to "Yes" when the request does not say otherwise.
			event.setParameter("requiredWholeSheetRowCount", availData.getString("requiredWholeSheetRowCount") == null ? "Yes" : availData.getString("requiredWholeSheetRowCount"));
			LOGGER.info("OOBScrubber_logger", "File Path : " + availData.getString("filePath"));
			LOGGER.info("OOBScrubber_logger", "Universe Year : " + availData.getString("universeYear"));
			LOGGER.info("OOBScrubber_logger", "Universe Category : " + availData.getString("universeCategory"));
			LOGGER.info("OOBScrubber_logger", "Universe Type : " + availData.getString("universeType"));

		
		    
			//2.ScrubberManager instance creation
			ScrubberManager manager = new ScrubberManager();
		    System.out.println("cursor landing on getExcelData---->"+new Date());
			
		    //3.Instance creation of scrubber service
			ScrubberService service = new ScrubberService(sst , st ,manager);
			//4.parsing file process is happen from
			resData = service.parseExcel(event);
			
			System.out.println("resData==================>"+resData);
			
		}catch(Exception e) {
			// Any failure, the task limit included, is only logged; the status log and response
			// below are still written.
			LOGGER.error("OOBScrubber_logger", e);
		}
		
		loogerObj.append("requestEndDateForSchemaValidation:", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
		loogerObj.append("requestStatus:", "Ending Schema Validation");
		
		new ScrubberUtils().writeLOG(loogerObj);
		// resData is the service result, the limit response built above, or an empty object if
		// something failed before either was set.
		event.getWriter().print(resData.toString());
		
	}


	public void landingFromPentaho(ActionEvent event)throws Exception 
	{		
		System.out.println("*************************************************landingFromPentaho *******************" + new Date());
		Calendar cal = Calendar.getInstance();
		HttpSession session = event.getSession(false);
		// Needs an existing session; the user id is read from it only for logging.
		System.out.println("User Id ------------------------------------->" + session.getAttribute("userId"));
		String fp = event.getParameter("filePath");
		String fileName = event.getParameter("fileName");
		int id = Integer.parseInt(event.getParameter("universeYear"));
		String universeType = event.getString("universeType");
		String universeCategory = event.getString("universeCategory");
		String etl_status = event.getParameter("etl_status");//get from pentaho
		String etlFilePath = event.getParameter("etlFilePath");
		String schemaErrCnt = event.getParameter("schemaErrCnt");//get from pentaho
		
		// Copies currentuserId into userId, the name parseExcelData and the status log read.
		event.setParameter("userId", event.getParameter("currentuserId"));
		/*
		 * start parsing happening here
		 */
		if(etl_status.equalsIgnoreCase("ok"))
		{
			String newFilePath = etlFilePath + "/"+ fileName;
			// '+' in the joined path becomes a space, turning form-encoded spaces back into
			// spaces.
			event.setParameter("filePath", newFilePath.replace("+", " "));
			event.setParameter("schemaErrCnt", schemaErrCnt);
			parseExcelData(event);
		}else{
			String[] strArr = fp.split("\\.");
			String exten = strArr[strArr.length-1].toLowerCase();
			boolean isFound = exten.indexOf("xlsx") != -1;
			// A path whose part after the last dot holds "xlsx" is already a file. Otherwise it is
			// treated as a folder: "/data/in" gets "/report.xlsx" added when fileName is
			// "report.xlsx".
			fp = isFound?fp:fp+"/"+fileName;
			System.out.println("Normal Parsing without Sanitization for file------------------>"+fp);
			event.setParameter("filePath", fp.replace("+", " "));
			parseExcelData(event);
		}
		
	}
	
	public void CreateExcelSheetFromDB(ActionEvent event){
		
		 try{
			 
			 Boolean hasKPIRule = Boolean.parseBoolean(event.getParameter("hasKPIRule"));
			 // KPI rules run first so their cells are stored in the row documents before export.
			 // The xlsx branch skips cells flagged isKPICol, while the tab branch writes every
			 // cell.
			 if(hasKPIRule){
					this.KPIRuleExecution(event);
				}
			 
			 
			 Date startDate = new Date();
			 // Without threadId the parentId parameter names the parent; either must hold a
			 // number.
			 int threadId = event.getParameter("threadId")==null?Integer.parseInt(event.getParameter("parentId")):Integer.parseInt(event.getParameter("threadId"));
			 // 0 means there is no super parent, so updateMainThread updates only the main
			 // document.
			 int superParentID = event.getParameter("superParentId") == null? 0: Integer.parseInt(event.getParameter("superParentId"));
			 
			 BasicDBObject query = new BasicDBObject().append("bundleId", 2025)
			   .append("recentData.parentId", threadId)
			   .append("isTrash",false);
			 		
			 BasicDBObject projections = new BasicDBObject("recentData",1);
			 
			 String fileName =  event.getParameter("fileName");
			 // An empty publishFolder sends the output to filePath. The folder and the file name
			 // are joined with no separator, so the folder value must end with one.
			 String filePath =  event.getParameter("publishFolder").equals("")?event.getParameter("filePath"):event.getParameter("publishFolder");
			 // Splits at the last dot only: "a.b.xlsx" gives ["a.b", "xlsx"], so element 1 is the
			 // extension.
			 String extention[] = fileName.split("\\.(?=[^\\.]+$)");
			 		
			 BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1)
					 .append("recentData.rowId",1);
			
	         MongoCursor cursor = MongoDBManager.getInstance().findAll(query, projections, sort, -1, -1, "thread", new BasicDBList());
			 int r =0;
	         //Blank workbook 
	         Workbook workbook = new SXSSFWorkbook(100);
		         
	         //Create a blank sheet 
	         Sheet sheet  = null;
	         Row row = null;
	       
	        	String prvSheetName =  "";
	        	BasicDBList newData = new BasicDBList();
	        	int colSize = 0;
	         try {
	         while(cursor.hasNext()){
	        	  
	        	  System.out.println("Row No-->"+r);
		          Document docObj = (Document)cursor.next();
		          BasicDBObject obj = new BasicDBObject();
	        	  obj = BasicDBObject.parse(docObj.toJson());
		          BasicDBObject object = (BasicDBObject) obj.get("recentData");
		          BasicDBList dataList = (BasicDBList)object.get("dataGrid");
		          String curSheetName = object.getString("sheetName");
				 if(extention[1].equals("xlsx"))
				 {
		          		// Rows are ordered by rowId; while the sheetName stays the same, the row
		          		// goes on the current sheet at the next index.
		          		if(!prvSheetName.equals("")  && prvSheetName.equals(curSheetName))
		          		{
		          			row =  sheet.createRow(r);
		          		}
		          		else
		          		{
		          			// A new sheetName starts a new sheet and restarts the row index at 0;
		          			// the r++ below then makes the next row 1.
		          			sheet = workbook.createSheet(curSheetName);
		          			r = 0;
		          			row = sheet.createRow(r);
		          		}
		          		
		          		prvSheetName = curSheetName;
		          		
			           for(int i =0;i<dataList.size();i++){
			    				BasicDBObject cellData = (BasicDBObject)dataList.get(i);
			    				boolean isKPICol = cellData.getBoolean("isKPICol");
			    				if(!isKPICol){
			    						// The cell index stays equal to the list position, so a
			    						// skipped KPI cell leaves an empty column instead of
			    						// moving later cells left.
			    						Cell cell = row.createCell(i);
				    					String value = cellData.getString("cellValue");
		    				    		cell.setCellValue(value);		
			    				}
	    				    	    		
							}//End of for dataList
				 }else{
					 		// The tab branch joins all rows into one list, and the size of the
					 		// last row's dataGrid sets how many values go on each line.
					 		colSize = dataList.size();
					 		for(int i =0;i<colSize;i++){
								BasicDBObject cellData = (BasicDBObject)dataList.get(i);
								String value = cellData.getString("cellValue");
								newData.add(value);
									
							}
						}
		         r++;
		         
	         }//End of while cursor
	         } finally {
	        	 cursor.close();
	         }
	         
	         String tempFileName = "";
	        //Write output file
	         if(extention[1].equals("xlsx"))
	         {
	        	 // The published file is named after the thread id, for example 42.xlsx, whatever
	        	 // the original file was called.
	        	 tempFileName = threadId + ".xlsx";
	        	 FileOutputStream out = new FileOutputStream(filePath + tempFileName);
	             workbook.write(out);
	             out.close();
	         }
	         else
	         {
	        	 tempFileName = threadId +".tsv";
	        	 // A failed write throws IllegalStateException, which the catch below logs, so
	        	 // updateMainThread and the notice are skipped.
	        	 getTabSeparatedFile(newData,tempFileName,filePath,colSize);  
	         }
	         
	         System.out.println("=======>>Universe file published, Started At======--> " + startDate + ",  Finished at-->" + new Date() );
	         // The parent is marked published before the notice goes out; superParentID 0 leaves
	         // any super parent untouched.
	         updateMainThread(threadId,filePath+tempFileName,superParentID);
	         sendPublishNotification(event,fileName,startDate.toLocaleString(),threadId);
	         
			}
			catch(Exception e)
			{
				e.printStackTrace();
				LOGGER.error("OOBScrubber_logger", e);
			}
			
		 		 
		 		// Runs after the try, so the session ends whether or not publishing worked.
		 		event.getSession(false).invalidate();
	}
	
	private void sendPublishNotification(ActionEvent event2,String fileName,String startDate,int threadId) 
	{
		try{
			System.out.println("sendPublishNotification -------------");
			String FS = File.separator;
			// The properties file is stored encrypted and decrypted into a string before loading.
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			String portalName = props.getProperty("portalName");
			String portalAlias =props.getProperty("portalNameForEmail");
			
			HttpSession session = event2.getSession(false);
			// The sender profile comes from the session's userProfileInfo attribute, so this needs
			// a live session that has that attribute.
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			
			BasicDBObject data = new BasicDBObject(
										 "fileName",fileName)
									 .append("startDate",startDate.toString())
									 .append("senderProfile",senderProfile.toString())
									 .append("threadId",threadId)
									 .append("portalName", portalName)
									 .append("portalAlias", portalAlias);
			
				// appKey and event go inside the data object that executeAlertEnginePolicy
				// receives.
				data.put("appKey","universePublishNotification");
				data.put("event","publish");
		
		ActionEvent event = new ActionEvent();
		AlertManager alert_mgr = new AlertManager();
		BasicDBList src = new BasicDBList();
		src.add(data);
		// The alert manager reads its input from an "src" parameter holding a JSON list, so the
		// single data object is wrapped in a list.
		event.setParameter("src", src.toString());
		
		
		alert_mgr.executeAlertEnginePolicy(event);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LOGGER.error("OOBScrubber_logger", e);
		}
		
	}

	public void KPIRuleExecution(ActionEvent event)throws Exception 
	{
		System.out.println("KPIRuleExecution ------------------------------>");

			 // Works out the parent id the same way as CreateExcelSheetFromDB, using threadId and
			 // falling back to parentId.
			 int threadId = event.getParameter("threadId")==null?Integer.parseInt(event.getParameter("parentId")):Integer.parseInt(event.getParameter("threadId"));
			 // The parent must exist and not be trashed; its recentData gives the category, type
			 // and year that select the KPI rules.
			 BasicDBObject prentThreadData =  m_mongoMgr.findOne(new BasicDBObject("id",threadId)
					 .append("isTrash",false), "thread");
			 
			 BasicDBObject parentRecentData = (BasicDBObject) prentThreadData.get("recentData");
			 String universeCategory = parentRecentData.getString("universeCategory");
			 String universeType = parentRecentData.getString("universeType");
			 // Parsed through toString, so a year stored as a number or as text both become an
			 // int.
			 int universeYear = Integer.parseInt(parentRecentData.get("universeYear").toString());
		
			 // Matches the active rule document (bundleId 3000) with the same category, type and
			 // year; findOne returns one document even if several match.
			 BasicDBObject query = new BasicDBObject()
						.append("bundleId", 3000)
						.append("recentData.universeCategory",universeCategory)
						.append("recentData.universeType",universeType)
						.append("recentData.universeYear",universeYear)
						.append("recentData.active","Yes")
						.append("isTrash",false);
						
				BasicDBObject KPIRulethread =  MongoDBManager.getInstance().findOne(query, "thread");
				
				// No matching rule document means no KPI cells are added.
				if(!KPIRulethread.isEmpty()){
					
					BasicDBObject KPIRuleRecentData = (BasicDBObject) KPIRulethread.get("recentData");
					BasicDBList KPIRulesList = (BasicDBList)KPIRuleRecentData.get("KPIRulesGrid");
					BasicDBList latestDataList = new BasicDBList();
					// Made once for all rows, so each row overwrites the values under the same
					// column names. A column missing from a later row keeps the value from an
					// earlier row.
					BasicDBObject dataRowObj = new BasicDBObject();
					
					
					/*
					 * Get Updated Data of ParentThread for KPIRule
					 */
					MongoCursor mCursor = m_mongoMgr.findAll(new BasicDBObject()
					.append("recentData.parentId", threadId)
					.append("isTrash", false), new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
					
					String errorMsg = "";
					String hashTag="";
					try {
					while(mCursor.hasNext()){
						Document docObj = (Document)mCursor.next();
		
						BasicDBObject obj = new BasicDBObject();
						obj = BasicDBObject.parse(docObj.toJson());
						BasicDBObject object = (BasicDBObject) obj.get("recentData");
						BasicDBList dataList = (BasicDBList)object.get("dataGrid");
						// The KPI cells go onto a clone, while the original list is read to build
						// the script input.
						latestDataList = (BasicDBList) dataList.clone();
						int rowId = object.getInt("rowId");
					
					// Rows with rowId 0 are left unchanged; only rows numbered 1 and up get KPI
					// cells.
					if(rowId >0){
						/*
						 * Send Daily Data Row by Row to KPIRule
						 */
						
						int id = obj.getInt("id");
						
							for(Object data:dataList){
								BasicDBObject singleDataObj = (BasicDBObject)data;
								// Script input maps each excelColName to its cell value, for
								// example {"A": "100", "B": "x"}.
								dataRowObj.append(singleDataObj.getString("excelColName"), singleDataObj.getString("cellValue"));
								
								}
							
							
							for(Object KpiObj:KPIRulesList){
								BasicDBObject KPIRulesObj = (BasicDBObject)KpiObj;
							String KPIScript = KPIRulesObj.getString("KPIScript");
							String columnName = KPIRulesObj.getString("columnName");
							String headerText = KPIRulesObj.getString("headerText");
							/*
							 * Line by Line execution of KPIScript
							 */
							ScrubberManager manager = new ScrubberManager();
							
							// A new manager and service for every rule on every row, each with its
							// own script engine loaded with moment.
							ScrubberService ser = new ScrubberService(sst, st,manager);
							// The script result is either a String or a JSON object that can hold
							// errorMsg and hashTag.
							Object errObj = ser.executeBusinessLogic(dataRowObj, KPIScript);
							
							if(errObj instanceof String){
								errorMsg = (String)errObj;
							}else{
							org.json.simple.JSONObject result = (org.json.simple.JSONObject)errObj; 
							errorMsg  = result.containsKey("errorMsg")?(String)result.get("errorMsg"):"";
							hashTag  = result.containsKey("hashTag")?(String)result.get("hashTag"):"";
							}
							
								// Only the exact message "Script Error" marks the KPI cell as an
								// error, with the type "KPI Level"; any other message is stored as
								// the cell value.
								Boolean isError = errorMsg.equals("Script Error");
								String errorType = isError?"KPI Level":"";
								BasicDBObject tempObj = new BasicDBObject();
								// KPI cells carry isKPICol true and colIndex 0; the address joins
								// the column name and the row id, so column "Z" on row 12 gives
								// "Z12".
								tempObj.append("isError", isError)
								.append("errorDesc", "")
								.append("isKPICol", true)
								.append("excelColName", columnName)
								.append("errorType", errorType)
								.append("colHeader", headerText)
								.append("colIndex", 0)
								.append("cellAddress", columnName+rowId)
								.append("cellValue", errorMsg)
								.append("hashTag", hashTag);
								latestDataList.add(tempObj);
							}
							
							
							/*
							 * Update 
							 */
							m_mongoMgr.update(new BasicDBObject("id", id), new BasicDBObject("$set",new BasicDBObject().append("recentData.dataGrid", latestDataList)), "thread");
						}	
					
					}
					}
					finally {
			             mCursor.close();
					}
				}//End of if
		
	}
	
	public void getTabSeparatedFile(BasicDBList list,String fileName,String filePath,int colSize){
		
		// The folder and the name are joined with no separator, so filePath must end with one.
		String filepath = filePath + fileName;
		File outFile = new File(filepath);
		 try {
			FileOutputStream out = new FileOutputStream(outFile);
			String prnt_string = "";
			int k = 0, l = 0;
			// size counts down the values left and count is the total; l is the index of the next
			// value across all lines.
			int size=list.size(),count=size;
			
			list.iterator();
			// Each pass writes one line of up to colSize values. With 6 values and colSize 3,
			// lines hold values 0 to 2 and 3 to 5, and the loop stops once l reaches 6.
			while(size>=0) {
				for(k=0;k<colSize && l<count; k++) {
					// getValue adds a tab after every value, so each line also ends with a tab
					// before the CRLF.
					prnt_string= getValue(list.get(l),prnt_string);
					l++;
					size--;
				}//end for
				
				// An empty list still writes one line holding only CRLF, because count is 0 and
				// the check below breaks right after the first pass.
				prnt_string=prnt_string+"\r\n";
				out.write(prnt_string.getBytes());
				prnt_string="";
				if(l>=count)
					break;
			}//end while
			out.close();
			
		} catch (FileNotFoundException fnfEx) {
			fnfEx.printStackTrace();
			// Every failure becomes an IllegalStateException naming the path, so callers see one
			// unchecked exception type.
			throw new IllegalStateException("Tab separated file could not be written: " + filepath, fnfEx);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			throw new IllegalStateException("Tab separated file could not be written: " + filepath, ioEx);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Tab separated file could not be written: " + filepath, e);
		}
		
		
	}
	
	public String CreateErrorExcelSheet(ActionEvent event){
		System.out.println("Landed at ================================================================================> CreateErrorExcelSheet===================================================>");
		Date startDate = new Date();
		// parentId names the parent file, whose error rows fill the sheet.
		int currentParentThreadID = Integer.parseInt(event.getParameter("parentId"));
		String filePath = event.getParameter("filePath");
		String fileName = event.getParameter("fileName");
		// An optional map from column header to source field, such as "Row" to "recentData.rowId",
		// replaces the default columns in full.
		BasicDBObject errorColHeaderAndKeys = event.getBasicDBObject("errorColHeaderAndKeys");
		//Blank workbook 
        Workbook workbook = new SXSSFWorkbook(100);
	         
        //Create a blank sheet
        try{
        int r =0;
        Sheet sheet  = null;
        Row row = null;
       
        BasicDBList colHeaders = new BasicDBList();
        BasicDBList colKeyVal = new BasicDBList();
        BasicDBObject errColList1 = new BasicDBObject();
        // BasicDBObject keeps insertion order, so these keys give the left-to-right column order:
        // Column, Row, Error Type, Error Details.
        errColList1.append("Column", "dataGrid.excelColName");
        errColList1.append("Row", "recentData.rowId");
        errColList1.append("Error Type", "dataGrid.errorType");
        errColList1.append("Error Details", "dataGrid.errorDesc");

		if(errorColHeaderAndKeys != null) {
			errColList1 = (BasicDBObject) errorColHeaderAndKeys.clone();
		}
		
        // Splits the map into parallel lists, headers for row 5 and source fields for the data
        // cells, matched by position.
        Set<String> colKeys = errColList1.keySet();
        for (String key : colKeys) {
        	colHeaders.add(key);
        	colKeyVal.add(errColList1.getString(key));
		 }
             
        	// Selects only the parent's untrashed row documents flagged hasError, in rowId order.
        	BasicDBObject query = new BasicDBObject().append("bundleId", 2025)
			    .append("recentData.parentId", currentParentThreadID)
			    .append("recentData.hasError", true)
			    .append("isTrash",false);
						 		
				
			 BasicDBObject projections = new BasicDBObject("recentData",1)
				.append("_id", 0);
			 
			 BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1)
					 .append("recentData.rowId",1);
			 
			 BasicDBObject qry = new BasicDBObject("id", currentParentThreadID);
			 // Takes the first parent document found; with none, get(0) throws, the catch prints
			 // it and no file is written.
			 BasicDBObject parentData = (BasicDBObject)MongoDBManager.getInstance().find(qry, projections, null, -1, -1, "thread", new BasicDBList()).get(0);
			 BasicDBObject ParentRecentData = (BasicDBObject)parentData.get("recentData");
	         
	         String currentSheetName = ParentRecentData.getString("fileName");
	         sheet = workbook.createSheet(currentSheetName);
	         // Widths are in 1/256 of a character: 80*32 = 2560 is 10 characters, 64*32 = 2048 is
	         // 8, 144*32 = 4608 is 18 and 255*256 is 255, the widest a column can be.
	         sheet.setColumnWidth(0,80*32);
	         sheet.setColumnWidth(1,64*32);
	         sheet.setColumnWidth(2,144*32);
	         sheet.setColumnWidth(3,255*256);
                   
	         Font font = sheet.getWorkbook().createFont();
	         font.setFontName("Arial");
	         font.setBold(true);
	         font.setColor(IndexedColors.BLACK.getIndex());
	            
	            CellStyle style  = sheet.getWorkbook().createCellStyle();
	            style.setFont(font);
	            style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
	            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	            
	            r = 0;
		         // Rows 0 to 3 form a 4-by-4 block: empty cells in columns 0 and 1, a label in
		         // column 2 and the parent's value in column 3, every cell styled grey and bold.
		         for (int l = 0; l<4; l++) {
		        	 row = sheet.createRow(l);
		        	 for (int m = 0; m<4; m++) {
		        		 Cell cell = row.createCell(m);
		        		 		 switch (m) {
		        		 		case 0:
		        		 			cell.setCellValue("");
		        		 			break;
		        		 		case 1:
		        		 			cell.setCellValue("");
		        		 			break;
		        		 		case 2:
			        		 		switch(l){
				        		 		case 0:
				        		 			cell.setCellValue("File Name:");
				        		 			break;
				        		 		case 1:
				        		 			cell.setCellValue("Category:");
				        		 			break;
				        		 		case 2:
				        		 			cell.setCellValue("Type:");
				        		 			break;
				        		 		case 3:
				        		 			cell.setCellValue("Year:");
				        		 			break;
		        		 			}
				        		 				
				        		 			
			        		 		break;
		        		 		case 3:
		        		 			switch(l){
		        		 			case 0:
		        		 				cell.setCellValue(ParentRecentData.getString("fileName"));
		        		 				break;
		        		 			case 1:
		        		 				cell.setCellValue(ParentRecentData.getString("universeCategory"));
		        		 				break;
		        		 			case 2:
		        		 				cell.setCellValue(ParentRecentData.getString("universeType"));
		        		 				break;
		        		 			case 3:
		        		 				cell.setCellValue(ParentRecentData.getString("universeYear"));
		        		 				break;
		        		 			}
		        		 			
		        		 			break;
	        		 			}	
		        		 		
		        		 		cell.setCellStyle(style);
		        	 			}
		        	  }
		         
		         // Row 4 stays empty, so the header row is row 5.
		         row = sheet.createRow(5);
		         for (int x=0; x<colHeaders.size(); x++) 
		         {
		         	Cell headerCell = row.createCell(x);
		         	headerCell.setCellValue(colHeaders.get(x).toString());
		         	headerCell.setCellStyle(style);
				 }
        	
	         MongoCursor cursor = MongoDBManager.getInstance().findAll(query, projections, sort, -1, -1, "thread", new BasicDBList());

	         // Data starts at row 6 and r - 6 counts error lines written so far.
	         r = 6;
	         while(cursor.hasNext()){
	        	   
	        	System.out.println("Error Row No-->"+(r-6));
		        Document docObj = (Document)cursor.next();
		        BasicDBObject obj = new BasicDBObject();
		        obj = BasicDBObject.parse(docObj.toJson());
		        BasicDBObject recentData = (BasicDBObject) obj.get("recentData");
		        BasicDBList dataList = (BasicDBList)recentData.get("dataGrid");
		        
		        for(int j = 0; j<dataList.size(); j++){
		        	BasicDBObject dataGrid = (BasicDBObject)dataList.get(j);
		        	// Each error cell gets its own sheet row, so a row document with three error
		        	// cells gives three lines.
		        	if(dataGrid.getBoolean("isError")){
		        		row =  sheet.createRow(r);
		        		for(int k = 0; k<colKeyVal.size(); k++){
		        			Cell dataCell = row.createCell(k);
		        			String errorColName = colKeyVal.get(k).toString();
		        			String key[] = errorColName.split("\\.");
		        			// "recentData.rowId" reads the row document and any other prefix reads
		        			// the cell; a missing cell field gives "". The key must contain a dot,
		        			// since element 1 is read.
		        			String value = key[0].equals("recentData")?recentData.getString(key[1]):dataGrid.get(key[1])==null?"":dataGrid.getString(key[1]);
		        			// A value of exactly "0" is shown as "NA".
		        			value = value.equals("0")?"NA":value;
		        			
		        			// Jsoup parses the value as HTML and keeps only its text, so
		        			// "<b>Bad</b> date" becomes "Bad date".
		        			String sp = Jsoup.parse(value).text();
		        			
		        			dataCell.setCellValue(sp);
		        				
		        			}
		        		r++;
		        		}
		        	}
			          
	        	}
	         System.out.println("filePath+fileName---------------------------------------------->"+filePath + File.separator +fileName);	 
	        //Write excel file
	         FileOutputStream out = new FileOutputStream(resolveInside(filePath, fileName));
	         workbook.write(out);
	         out.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
         System.out.println("=======>>Universe Error file Downloaded, Started At--> " + startDate + ",  Finished at-->" + new Date() );   
         // The joined path is returned even when the workbook was never written, so callers that
         // need the file should check that it exists.
         return filePath + File.separator +fileName;
}

	 

    /**
     * Builds the same layout as the other CreateErrorExcelSheet, but reads from the collection
     * passed in instead of the default database. It joins filePath and fileName with the platform
     * separator without resolveInside.
     */
    public String CreateErrorExcelSheet(ActionEvent event, MongoCollection<Document> currentPortalDBCollection) {
        System.out.println("Landed at ================================================================================> currentPortalDBCollection CreateErrorExcelSheet===================================================>");
        Date startDate = new Date();
        int currentParentThreadID = Integer.parseInt(event.getParameter("parentId"));
        String filePath = event.getParameter("filePath");
        String fileName = event.getParameter("fileName");
        BasicDBObject errorColHeaderAndKeys = event.getBasicDBObject("errorColHeaderAndKeys");
        Workbook wb = new SXSSFWorkbook(100);
        int r = 0;
        try {
            Sheet sh = null;
            Row row = null;
            BasicDBList colHeaders = new BasicDBList();
            BasicDBList colKeyVal = new BasicDBList();

            BasicDBObject errColList1 = new BasicDBObject();
            errColList1.append("Column", "dataGrid.excelColName");
            errColList1.append("Row", "recentData.rowId");
            errColList1.append("Error Type", "dataGrid.errorType");
            errColList1.append("Error Details", "dataGrid.errorDesc");

            if (errorColHeaderAndKeys != null) {
                errColList1 = (BasicDBObject) errorColHeaderAndKeys.clone();
            }

            Set<String> colKeys = errColList1.keySet();
            for (String key : colKeys) {
                colHeaders.add(key);
                colKeyVal.add(errColList1.getString(key));
            }

            BasicDBObject query = new BasicDBObject().append("bundleId", 2025).append("recentData.parentId", currentParentThreadID).append("recentData.hasError", true).append("isTrash", false);
            BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
            BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1).append("recentData.rowId", 1);
            BasicDBObject qry = new BasicDBObject("id", currentParentThreadID);
            // Takes the first matching parent; with none, next() throws, the catch prints it and
            // the joined path is still returned.
            Document doc = currentPortalDBCollection.find(qry).projection(projections).iterator().next();
            BasicDBObject parentData = BasicDBObject.parse(doc.toJson());
            BasicDBObject ParentRecentData = (BasicDBObject) parentData.get("recentData");
            String currentSheetName = ParentRecentData.getString("fileName");
            System.out.println("currentSheetName----------->" + currentSheetName);
            sh = wb.createSheet(currentSheetName);

            // The same widths as the other overload written as plain numbers: 2560 = 10
            // characters, 2048 = 8, 4608 = 18, 65280 = 255.
            sh.setColumnWidth(0, 2560);
            sh.setColumnWidth(1, 2048);
            sh.setColumnWidth(2, 4608);
            sh.setColumnWidth(3, 65280);

            Font font = sh.getWorkbook().createFont();
            font.setFontName("Arial");
            font.setBold(true);
            font.setColor(IndexedColors.BLACK.getIndex());

            CellStyle style = sh.getWorkbook().createCellStyle();
            style.setFont(font);

            style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            r = 0;

            // Summary block: file name, category, type and year of the parent file
            for (int rowNo = 0; rowNo < 4; ++rowNo) {
                row = sh.createRow(rowNo);
                for (int colNo = 0; colNo < 4; ++colNo) {
                    Cell cell = row.createCell(colNo);

                    switch (colNo) {
                        case 0:
                            cell.setCellValue("");
                            break;

                        case 1:
                            cell.setCellValue("");
                            break;

                        case 2:

                            switch (rowNo) {
                                case 0:
                                    cell.setCellValue("File Name:");
                                    break;
                                case 1:
                                    cell.setCellValue("Category:");
                                    break;
                                case 2:
                                    cell.setCellValue("Type:");
                                    break;
                                case 3:
                                    cell.setCellValue("Year:");
                                    break;
                            }
                            break;

                        case 3:

                            switch (rowNo) {
                                case 0:
                                    cell.setCellValue(ParentRecentData.getString("fileName"));
                                    break;
                                case 1:
                                    cell.setCellValue(ParentRecentData.getString("universeCategory"));
                                    break;
                                case 2:
                                    cell.setCellValue(ParentRecentData.getString("universeType"));
                                    break;
                                case 3:
                                    cell.setCellValue(ParentRecentData.getString("universeYear"));
                                    break;
                            }
                            break;
                    }
                    cell.setCellStyle(style);
                }
            }

            row = sh.createRow(5);

            for (int x = 0; x < colHeaders.size(); x++) {
                Cell headerCell = row.createCell(x);
                headerCell.setCellValue(colHeaders.get(x).toString());
                headerCell.setCellStyle(style);
            }

            // Error rows come from the passed collection in rowId order, and the cursor is closed
            // in the finally below even if a row fails.
            MongoCursor<Document> cursor = currentPortalDBCollection.find(query).projection(projections).sort(sort).iterator();
            r = 6;
            try {

            while (cursor.hasNext()) {
                System.out.println("Error Row No-->" + (r - 6));
                Document docObj = cursor.next();
                BasicDBObject obj = new BasicDBObject();
                obj = BasicDBObject.parse(docObj.toJson());
                BasicDBObject recentData = (BasicDBObject) obj.get("recentData");
                BasicDBList dataList = (BasicDBList) recentData.get("dataGrid");

                for (int j = 0; j < dataList.size(); j++) {
                    BasicDBObject dataGrid = (BasicDBObject) dataList.get(j);
                    if (dataGrid.getBoolean("isError")) {
                        row = sh.createRow(r);
                        for (int k = 0; k < colKeyVal.size(); k++) {
                            Cell dataCell = row.createCell(k);
                            String errorColName = colKeyVal.get(k).toString();
                            String[] key = errorColName.split("\\.");
                            String value = key[0].equals("recentData") ? recentData.getString(key[1]) : dataGrid.get(key[1]) == null ? "" : dataGrid.getString(key[1]);
                            // Values are treated as in the other overload: "0" becomes "NA" and
                            // HTML is cut down to its text.
                            value = value.equals("0") ? "NA" : value;
                            dataCell.setCellValue(Jsoup.parse(value).text());

                        }
                        r++;
                    }
                }
            }
            } finally {
                cursor.close();
            }

            System.out.println("filePath+fileName---------------------------------------------->" + filePath + File.separator + fileName);
            FileOutputStream out = new FileOutputStream(filePath + File.separator + fileName);
            wb.write(out);
            out.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("=======>>Universe Error file Downloaded, Started At--> " + startDate + ",  Finished at-->" + new Date());
        return filePath + File.separator + fileName;
    }

    public void CreateErrorExcelSheetFromDB(ActionEvent event) throws IOException {

        Workbook wb = null;
        int totalErrors = 0;

        try {

            Date startDate = new Date();
            // threadId names the download request document that updateMainErrorThread completes;
            // fileIdList holds the parent ids whose errors go into the workbook.
            int threadId = event.getInt("threadId");
            BasicDBList threadIds = event.getBasicDBList("fileIdList");
            String fileName = event.getParameter("fileName");
            String filePath = event.getString("filePath");
            // Passed on as text; null or empty means the default limit used by the internal
            // method.
            String errorDownloadLimit = event.getString("ErrorDownloadLimit");
            wb = new SXSSFWorkbook(100);

            // An empty filter and an empty sheet name make the internal method use its own default
            // sheet names and add no query terms.
            totalErrors = createErrorExcelSheetFromDBInternalMethod(event, wb, threadIds, fileName, filePath, errorDownloadLimit, new BasicDBObject(), "");

            System.out.println("filePath+fileName---------->" + filePath + fileName);
            System.out.println("=======>>Universe Error file Downloaded, Started At--> " + startDate + ",  Finished at-->" + new Date());
            // Records the path, made by joining filePath and fileName with no separator, and the
            // error total on the request document.
            updateMainErrorThread(threadId, fileName, filePath + fileName, totalErrors);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (wb != null) {
                // Closed here as well as inside the internal method.
                wb.close();
            }
        }

        // Runs after the try, so the session ends whether or not the workbook was written.
        event.getSession(false).invalidate();

    }

    private int createErrorExcelSheetFromDBInternalMethod(ActionEvent event, Workbook wb, BasicDBList threadIds, String fileName, String filePath, String errorDownloadLimit, BasicDBObject findQry, String sheetName) throws IOException {

        // With no list every error cell is written; with a list only cells whose first hash tag is
        // in it are written.
        BasicDBList filteredHashTagList = event.getBasicDBList("filteredHashTagList") == null ? new BasicDBList() : event.getBasicDBList("filteredHashTagList");
        Sheet sh = null;
        Row row = null;
        int r = 0;
        BasicDBList colHeaders = new BasicDBList();
        BasicDBList colKeyVal = new BasicDBList();

        BasicDBObject errColList1 = new BasicDBObject();
        // Six columns in this order; "dataGrid.hashTag" holds a list and is joined into one value
        // below.
        errColList1.append("Row", "recentData.rowId");
        errColList1.append("Column", "dataGrid.excelColName");
        errColList1.append("Error Id", "dataGrid.errorId");
        errColList1.append("Rule Type", "dataGrid.errorType");
        errColList1.append("Error Type", "dataGrid.hashTag");
        errColList1.append("Error Details", "dataGrid.errorDesc");

        // A missing or empty limit means 200000; a value that is not a number throws out of the
        // method.
        int limit = errorDownloadLimit != null && !errorDownloadLimit.equals("") ? Integer.parseInt(errorDownloadLimit) : 200000;
        Set<String> colKeys = errColList1.keySet();
        for (String key : colKeys) {
            colHeaders.add(key);
            colKeyVal.add(errColList1.getString(key));
        }

        int totalErrors = 0;
        // Each parent file id gets its own sheet, in the order of the list.
        for (int i = 0; i < threadIds.size(); i++) {
            int currentParentThreadID = Integer.parseInt(threadIds.get(i).toString());
            BasicDBObject query = new BasicDBObject().append("bundleId", 2025).append("isTrash", false).append("recentData.parentId", currentParentThreadID).append("recentData.hasError", true);
            BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
            BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1).append("recentData.rowId", 1);
            BasicDBObject qry = new BasicDBObject("id", currentParentThreadID);

            BasicDBObject parentData = (BasicDBObject) MongoDBManager.getInstance().find(qry, projections, null, -1, -1, "thread", new BasicDBList()).get(0);

            BasicDBObject ParentRecentData = (BasicDBObject) parentData.get("recentData");
            // The parent's stored errorCount is added first. When several files are requested and
            // the sum reaches the limit, that file's count is taken back out and it and all later
            // files are left out. With limit 100 and counts 60 and 50, only the first file is
            // exported and 60 is returned.
            totalErrors += ParentRecentData.getInt("errorCount");
            if (threadIds.size() > 1 && totalErrors >= limit) {
                totalErrors -= ParentRecentData.getInt("errorCount");
                break;
            }
            // Default sheet names put the list position before the file name, for example
            // "0_members.xlsx", so two files with the same name still get different sheet names.
            String currentSheetName = sheetName.equals("") ? i + "_" + ParentRecentData.getString("fileName") : sheetName;
            sh = wb.createSheet(currentSheetName);

            sh.setColumnWidth(0, 2560);
            sh.setColumnWidth(1, 2048);
            sh.setColumnWidth(2, 4608);
            sh.setColumnWidth(3, 4608);
            sh.setColumnWidth(4, 4608);
            sh.setColumnWidth(5, 65280);

            Font font = sh.getWorkbook().createFont();
            font.setFontName("Arial");
            font.setBold(true);
            font.setColor(IndexedColors.BLACK.getIndex());

            CellStyle style = sh.getWorkbook().createCellStyle();
            style.setFont(font);

            style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            row = sh.createRow(r);

            for (int x = 0; x < colHeaders.size(); x++) {
                Cell headerCell = row.createCell(x);
                headerCell.setCellValue(colHeaders.get(x).toString());
                headerCell.setCellStyle(style);
            }

            if (!findQry.isEmpty()) {
                // Extra filter terms are added to the query and replace any key of the same name.
                query.putAll(findQry.toMap());
            }

            MongoCursor<Document> cursor = MongoDBManager.getInstance().findAll(query, projections, sort, -1, -1, "thread", new BasicDBList());
            r++;

            outer:
            while (cursor.hasNext()) {
                System.out.println("Error Row No-->" + r);
                Document docObj = cursor.next();
                BasicDBObject obj = new BasicDBObject();
                obj = BasicDBObject.parse(docObj.toJson());
                BasicDBObject recentData = (BasicDBObject) obj.get("recentData");
                BasicDBList dataList = (BasicDBList) recentData.get("dataGrid");

                for (int j = 0; j < dataList.size(); j++) {
                    BasicDBObject cellData = (BasicDBObject) dataList.get(j);

                    BasicDBList hashTag = (BasicDBList) cellData.get("hashTag");

                    // With no filter every error cell passes; otherwise a cell passes only if it
                    // has at least one hash tag and its first tag is in the filter list.
                    boolean isCommentAddingIntoCell = filteredHashTagList.isEmpty() ? true : !hashTag.isEmpty() && filteredHashTagList.contains(hashTag.get(0));

                    if (isCommentAddingIntoCell) {

                        if (cellData.getBoolean("isError")) {
                            row = sh.createRow(r);
                            for (int k = 0; k < colKeyVal.size(); k++) {
                                Cell dataCell = row.createCell(k);
                                String errorColName = colKeyVal.get(k).toString();
                                String[] key = errorColName.split("\\.");
                                // "recentData" fields come from the row document and all other
                                // fields from the cell, both read as raw objects before
                                // formatting.
                                Object value = key[0].equals("recentData") ? recentData.get(key[1]) : cellData.get(key[1]);

                                // Hash tags are written as one comma-separated value
                                if (key[1].equals("hashTag")) {
                                    ArrayList<String> listVal = (ArrayList) value;
                                    String newValue = "";
                                    if (listVal.size() > 0) {
                                        for (Object item : listVal) {
                                            newValue += (item + ",");
                                        }
                                        // Cuts off the comma added after the last tag: ["A", "B"]
                                        // gives "A,B".
                                        newValue = newValue.substring(0, newValue.length() - 1);
                                    } else {
                                        newValue = "";
                                    }
                                    value = newValue;
                                }
                                // A missing value becomes "" and the string "0" becomes "NA"; any
                                // other value is written as its HTML-free text.
                                value = value == null ? "" : value.equals("0") ? "NA" : value;
                                dataCell.setCellValue(Jsoup.parse(value.toString()).text());
                            }
                            ++r;
                        }
                    }
                }

                // Checked after each row document, so a document's error cells are all written
                // before the stop. With limit 10 the loop ends once r reaches 15.
                if (limit <= (r - 5)) {
                    break outer;
                }

            }

            cursor.close();
        }

        // resolveInside keeps the output inside filePath, and try-with-resources closes the stream
        // even if the write fails.
        try (FileOutputStream out = new FileOutputStream(resolveInside(filePath, fileName))) {
            wb.write(out);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } finally {
            if (wb != null) {
                wb.close();
            }
        }

        // Returns the summed stored error counts of the files exported, not the number of lines
        // written.
        return totalErrors;
    }

    public boolean updateMainErrorThread(int threadId, String fileName, String filePath, int totalErrorCount) {

        boolean updated = false;

        try {
            Date date = new Date(System.currentTimeMillis());
            // The ISO form includes milliseconds and the offset, for example
            // "...T10:15:30.000+01:00", using Central European time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            sdf.setTimeZone(TimeZone.getTimeZone("CET"));
            String ISODate = sdf.format(date);
            System.out.println("***********************updateMainErrorThread Called***********************");
            // Matches only while isPending is the string "true", so a request that is already
            // complete is not updated again.
            DBObject match = new BasicDBObject().append("bundleId", 2034).append("recentData.isPending", "true").append("id", threadId);
            BasicDBObject set = new BasicDBObject();
            BasicDBObject update = new BasicDBObject();
            update.append("recentData.isPending", "false");
            update.append("recentData.downloadFilePath", filePath);
            update.append("recentData.totalErrorCount", totalErrorCount);
            update.append("recentData.downloadCompleteDate", new Date().toLocaleString());
            update.append("recentData.downloadCompleteDateISODate", ISODate);
            set.put("$set", update);
            // Returns what the database manager reports; any exception leaves the result false.
            updated = MongoDBManager.getInstance().update(match, set, false, false, "thread");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updated;
    }

    public String getValue(Object value, String prnt_string) {
        String formatedValue = "";
        // A null value or one that is only whitespace becomes the single-space placeholder, and
        // other values are trimmed: "  abc " gives "abc\t" and null gives " \t".
        if (value == null || value.toString().trim().length() == 0) {
            formatedValue = BLANK_STRING;
        } else {
            String valStrng = value.toString().trim();

            formatedValue = valStrng;
        }
        // The value and a tab are added to the line text passed in, and the longer text is
        // returned for the next call.
        prnt_string += formatedValue + "\t";
        return prnt_string;

    }

    public void uploadDocumentsToFTPfolder(ActionEvent event) throws Exception {

        DBObject responseObject = new BasicDBObject();

        try {
            String fileDestination = event.getString("fileDestination");
            File file = event.getFile("file");
            ObjectNode obj = (ObjectNode) event.getSession().getAttribute("userProfileInfo");
            AbsolutePath.getInstance().getPath();
            String filePath = fileDestination;
            // The sequence value becomes the stored id, joined with the extension, for example
            // "17.xlsx".
            int fileId = m_mongoMgr.getSequenceNextVal("attachment_id_seq");
            if (file != null) {
                String fileName = file.getName();
                // The last underscore part before the extension is removed: "report_12345.xlsx" is
                // stored as "report.xlsx". A name with no underscore makes substring throw, and
                // the catch reports success false.
                String uploadFileName = fileName.substring(0, fileName.lastIndexOf("_")) + fileName.substring(fileName.lastIndexOf("."));
                String fileStorePath = filePath + "/" + uploadFileName;

                File renameFile = new File(fileStorePath);
                // Makes the target folder when it does not exist, so the rename below has
                // somewhere to go.
                if (!renameFile.getParentFile().exists()) {
                    renameFile.getParentFile().mkdirs();
                }
                // renameTo moves the upload to its final name; when it returns false the exception
                // gives a response with success false.
                if (!file.renameTo(renameFile))
                    throw new Exception("Could not store " + uploadFileName);

                BasicDBObject uploadConf = new BasicDBObject().append("id", fileId + fileName.substring(fileName.lastIndexOf(".")))
                        .append("name", uploadFileName)
                        .append("size", event.getLong("size"))
                        .append("extension", fileName.substring(fileName.lastIndexOf(".")).toUpperCase())
                        .append("owner", obj.get("idStr").getTextValue())
                        .append("ownerEmail", obj.get("primaryEmailId").getTextValue())
                        .append("createdAt", new Date())
                        .append("tag", event.getString("tag"))
                        .append("description", event.getString("description"));

                m_mongoMgr.insertIntoCollection(com.bramezo.db.MongoCollection.UPLOAD_CONF.getCollectionName(), uploadConf);

                responseObject.put("success", true);
                responseObject.put("data", uploadConf);
            } else {
                responseObject.put("success", false);
            }

        } catch (Exception ex) {
            responseObject.put("success", false);
            responseObject.put("errorMsg", ex.toString());
        }

        // The response is written in every case, with success false and errorMsg after a failure.
        event.getWriter().print(responseObject.toString());

    }
	//KPICC Errors Removing Module 
	public void deleteUniverseErrorData(ActionEvent p_event) throws IOException{

		BasicDBObject l_responseObject = new BasicDBObject();
		boolean l_success = false;
		BasicDBList l_statusArray = new BasicDBList();
		try{
			MessagingManager msgingManager = new MessagingManager();
			// paramList is a JSON list; each entry holds either a full "query" or just an "id".
			Object o = JSON.parse(p_event.getParameter("paramList"));
			BasicDBList l_paramList = (BasicDBList)o;
			int errorCount =0;
			int rowCount = 0;
			// Missing collection means "thread"; a missing parentId means 0.
			String collection = (p_event.getString("collection") != null) ? p_event.getString("collection") : "thread";
			int parentId = (p_event.getString("parentId") != null) ? p_event.getInt("parentId") : 0 ;
				
			JSONObject removeMessageObj = ThreadManager.checkThreadPermission(p_event,"remove");
			// Without remove permission nothing is changed, and the response data holds
			// "permissionDenied".
			boolean permissionFlag = (boolean) removeMessageObj.get("permissionFlag");
			
			if(permissionFlag){
				for(int i=0;i<l_paramList.size();i++){
					BasicDBObject l_eachParamObj = (BasicDBObject)l_paramList.get(i);
					Set<String> l_eachParamObjKeys = l_eachParamObj.keySet();
					// Entries without a query are matched on their id; every lookup then gets
					// isTrash false so trashed rows are not counted twice.
					BasicDBObject l_query = (l_eachParamObjKeys.contains("query")) ? (BasicDBObject) l_eachParamObj.get("query") : new BasicDBObject("id", l_eachParamObj.get("id"));
					l_query.append("isTrash", false);
					// The current query goes into the event before
					// MessagingManager.addRecordToThreadDataCollection is called with the same
					// query.
					p_event.setParameter("query",  l_query.toString());
					BasicDBObject l_projection = new BasicDBObject().append("recentData.errorCount", 1).append("_id", 0);
					// Only recentData.errorCount is read; an entry that matches nothing adds no
					// count and no status.
					BasicDBObject findMatchedData = m_mongoMgr.findOne(l_query, l_projection, collection);
					if(findMatchedData.size()>0){
						//addRecordToThreadDataCollection
						msgingManager.addRecordToThreadDataCollection(p_event, l_query, false, new BasicDBObject());
						BasicDBObject findMatchedRecentData = (BasicDBObject) findMatchedData.get("recentData");
						// The cast needs errorCount stored as an integer.
						int recentErrorCount = (int) findMatchedRecentData.get("errorCount");
						errorCount=errorCount+recentErrorCount;
						rowCount++;
						// Removal is a soft delete: the row is flagged isTrash true with a new
						// modifiedOn, and the document is kept.
						DBObject update = new BasicDBObject().append("$set", 
							new BasicDBObject().append("isTrash",true).append("modifiedOn", new Date()));
						// The lookup uses the requested collection, while this update always goes
						// to the THREAD collection.
						boolean status = m_mongoMgr.update(l_query, update, com.bramezo.db.MongoCollection.THREAD.getCollectionName());
						l_statusArray.add(status);
					}
				}
		
				// The parent's counts go down by the removed errors and rows, and the response
				// gets the parent's new error count.
				int toUpdateErrorCount = updateParentThreadReplyErrorCount(p_event,parentId,errorCount,rowCount);
				l_responseObject.put("updatedErrorCount", toUpdateErrorCount);
				l_responseObject.put("noOfErrorRemoved", errorCount);
			
			}else{
				l_statusArray.add("permissionDenied");
			}	
			// Set even when permission was denied; only an exception turns success false.
			l_success = true;
			l_responseObject.put("data",l_statusArray);
		}catch(Exception ex){
			ex.printStackTrace();
			l_success = false;
			l_responseObject.put("msg", "Failed to Remove!");
			l_responseObject.put("data",l_statusArray);
		}
		l_responseObject.put("success", l_success);
		p_event.getWriter().print(l_responseObject.toString());
	}
	
	private int updateParentThreadReplyErrorCount(ActionEvent p_event,int parentId,int errorCount,int rowCount) throws Exception{
		MessagingManager msgingManager = new MessagingManager();
		///for parentThreadReplyErrorCount
		BasicDBObject match = new BasicDBObject().append("bundleId", 2024).append("recentData.isPending", "false").append("id", parentId);
		//addRecordToThreadDataCollection
		msgingManager.addRecordToThreadDataCollection(p_event, match, false, new BasicDBObject());
		BasicDBObject parentThreadprojection = new BasicDBObject().append("recentData.errorCount", 1).append("recentData.rowCount", 1).append("_id", 0);
		DBObject findParentThreadData = m_mongoMgr.findOne(match, parentThreadprojection, "thread");
		
		BasicDBObject findParentThreadRecentData = (BasicDBObject) findParentThreadData.get("recentData");
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		
		int parentThreadErrorCount = findParentThreadRecentData.getInt("errorCount");
		// Removing more errors or rows than the parent holds is clamped to zero: a count of 10
		// with 12 removed is stored as 0, not -2.
		int toUpdateErrorCount = parentThreadErrorCount - errorCount; 
		
		int parentThreadRowCount =  findParentThreadRecentData.getInt("rowCount");
		int toUpdateRowCount = parentThreadRowCount - rowCount;
		
		if(toUpdateErrorCount<0){
			toUpdateErrorCount=0;
		}
		
		if(toUpdateRowCount<0){
			toUpdateRowCount=0;
		}
		update.append("recentData.errorCount",toUpdateErrorCount );
		update.append("recentData.rowCount", toUpdateRowCount);
		set.put("$set", update);
		MongoDBManager.getInstance().update(match,set, false, false,"thread");
		return toUpdateErrorCount;
	}
	
	public boolean updateMainThread(int threadId, String filePath,int superParentID) {
		System.out.println("***********************updateMainThread Called ***********************==>"+threadId);
		// Matches only while isPending is "true", so a parent that is already published is left
		// unchanged.
		DBObject match =  new BasicDBObject().append("bundleId", 2024).append("recentData.isPending", "true").append("id", threadId);
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		update.append("recentData.isPending","false" );
		update.append("recentData.isPublished", "true");
		update.append("recentData.publishedFilePath", filePath);
		update.append("recentData.isPending", "false");
		update.append("recentData.scrubbingStatus","Document published");
		set.put("$set", update);
		boolean updated=MongoDBManager.getInstance().update(match,set, false, false,"thread");
		
		// The same set of fields is applied to the super parent (bundleId 2063) when one is given;
		// its result is not part of the return value.
		if(superParentID!=0){
			
			System.out.println("superParentID============>"+superParentID);
			DBObject match2 =  new BasicDBObject().append("bundleId", 2063).append("recentData.isPending", "true").append("id", superParentID);
			System.out.println("match2============>"+match2);
			MongoDBManager.getInstance().update(match2,set, false, false,"thread");
			System.out.println("Is Super Parent Thread updated==================>"+updated);
		}
		// Returns only whether the main parent update succeeded.
		return updated;
		
	}
	
	public void AsyncPublishUniverseService(ActionEvent p_event){
		
		try{
			 String FS = java.io.File.separator;
			 String appName = null, url=null;
			
			 String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
			 
			 String projectPath = bmbi.util.AbsolutePath.getInstance().getPath();
			if (projectPath.endsWith(FS))
				 {
				 	// A trailing separator is removed so that taking the last path part gives the
				 	// application folder name, for example "/opt/apps/portal/" gives "portal".
				 	appName = projectPath.substring(0, projectPath.length()-1);
				 } 
			else appName = projectPath;

			java.util.Properties props = new Properties();
			props.load(new StringReader(configFile));
				
			BasicDBObject dataObj = p_event.getBasicDBObject("data");
			
			// Only the last path part of the application root is sent as appName.
			dataObj.put("appName", appName.substring(appName.lastIndexOf(File.separator)+1));
			
			BasicDBObject availData=(BasicDBObject)dataObj.get("recentData");
			
			String serviceName= dataObj.getString("serviceName");
			
			String USER_AGENT = "Mozilla/5.0";
			
			String userId=props.getProperty("Application-login-user");
			String pass=props.getProperty("Application-login-pass");
			String hasKPIRule = props.getProperty("hasKPIRule") == null ? "false" : props.getProperty("hasKPIRule");
			
			 if(props.getProperty("Async-Port")!=null)
			 {
				 url=props.getProperty("Async-Protocol")+"://"+props.getProperty("Async-Host")+":"+props.getProperty("Async-Port")+"/"+
			    		props.getProperty("Async-Application")+"/bramezo";
			
			 }
			 else{
				 url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") +  "/" +
				    		props.getProperty("Async-Application")  + "/bramezo";
			  } 
			  System.out.println("url--------->"+url);
			BasicDBObject universeInfo = new BasicDBObject();
			universeInfo.put("threadId", Integer.toString(dataObj.getInt("threadId")));
			universeInfo.put("filePath", dataObj.getString("filePath"));
			universeInfo.put("appName", dataObj.getString("appName"));
			universeInfo.put("bundleId", dataObj.getString("bundleId"));
		    universeInfo.put("fileName", dataObj.getString("fileName"));
		    
		    // The publish call is a POST with the thread, file and publish options as query
		    // parameters; superParentId defaults to "0" and isAutoPublish to "false".
		    Future<Response> future = asyncHttpClient.preparePost(url)
            .addQueryParam("threadId", Integer.toString(dataObj.getInt("threadId")))
            .addQueryParam("superParentId",dataObj.getString("superParentId") == null ? "0" : dataObj.getString("superParentId"))
            .addQueryParam("filePath", dataObj.getString("filePath"))
            .addQueryParam("appName", dataObj.getString("appName"))
            .addQueryParam("fileName", dataObj.getString("fileName"))
            .addQueryParam("bundleId", dataObj.getString("bundleId"))
            .addQueryParam("isAutoPublish", dataObj.get("isAutoPublish") != null ? dataObj.get("isAutoPublish").toString() : "false")
            .addQueryParam("publishFolder", dataObj.get("publishFolder") != null ? dataObj.get("publishFolder").toString() : "")
            .addQueryParam("hasKPIRule",hasKPIRule)
            .addQueryParam("req", dataObj.getString("req"))
            .addQueryParam("userid",userId)
            .addFormParam("password", pass)
            .addQueryParam("orgId","1")
            .addQueryParam("defaultLogin", "ok")
            .execute();
		    
		    
		    System.out.println("Url Called******************* and Cursor Return");
		    DataOutputStream wr = new DataOutputStream(new OutputStream()
			    {
			    	@Override
			    	public void write(int b) throws IOException
			    	{	
			    		
			    		
			    	}
			
					
			    });
		    
		    wr.writeBytes(universeInfo.toString());
			wr.flush();
			wr.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(null));
			StringBuffer response = new StringBuffer();
			String inputLine;
			while ((inputLine = in.readLine()) != null) 
			{
				response.append(inputLine);
			}
			in.close();
			// Waits here for the HTTP response, so the method returns only after the remote
			// publish has answered.
			Response r = future.get();
			asyncHttpClient.closeAsynchronously();
			if(r.getResponseBody()!=null){
				System.out.println("called--------------->");
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	private static File resolveInside(String baseDir, String name) throws IOException {
		// Both paths are made canonical, so "." and ".." parts and symbolic links are resolved
		// before they are compared.
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Path.startsWith compares whole name parts, so "/srv/outside" is not inside "/srv/out".
		// The base folder itself is refused as a target, and "../x.xlsx" from "/srv/out" gives
		// "/srv/x.xlsx", which is refused.
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}
	
	public void ExportRule(ActionEvent p_event) throws IOException{

		BasicDBObject l_responseObject = new BasicDBObject();
		BasicDBObject template = p_event.getBasicDBObject("template");
		int bundleId = p_event.getInt("bundleId");
		BasicDBObject infoData = (BasicDBObject) template.get("infoData");
		String fileName = infoData.getString("fileName");
		String FS = File.separator;
		// Exports go under the application's uploads/docs folder, ending with a separator so the
		// file name can be added straight on.
		String filePath = AbsolutePath.getInstance().getPath()+FS+"uploads"+FS+"docs"+FS;
		String universeCategory = infoData.getString("universeCategory");
		String universeType = infoData.getString("universeType");
		int universeYear = infoData.getInt("universeYear");
		String isExport = infoData.getString("isExport");
		BasicDBObject query = new BasicDBObject().append("bundleId", bundleId).append("isTrash", false);
		
		// An empty category or type and a year of 0 each mean no filter on that field; with all
		// three empty every untrashed document of the bundle matches.
		if(!universeCategory.equals(""))
		{
			query.append("recentData.universeCategory", universeCategory);
		}
		
		if(!universeType.equals(""))
		{
			query.append("recentData.universeType", universeType);
		}
		
		if(universeYear != 0)
		{
			query.append("recentData.universeYear", universeYear);
		}
		
		// Keeps just the fields getThreadBody needs to rebuild each document, and leaves out _id.
		BasicDBObject proj = new BasicDBObject().append("recentData", 1).append("bundleId", 1).append("templateId", 1).append("templateName", 1).append("ownerId", 1).append("_id", 0);
		
		// "true" in any case exports the matching documents; any other value only reports how many
		// match.
		if(isExport.equalsIgnoreCase("true"))
		{
			BasicDBList ruleList = MongoDBManager.getInstance().find(query, proj, null, -1, -1, "thread",new BasicDBList());
			if(ruleList.size() > 0)
			{
			    BasicDBList finalRuleThread = new BasicDBList();
			    for (Object thread : ruleList) 
				{
					BasicDBObject obj = (BasicDBObject) thread;
					// Each document is rebuilt through UtilityManager.getThreadBody from its
					// bundle, template, owner and recentData before it is written.
					BasicDBObject threadBody = UtilityManager.getThreadBody(p_event, obj.getInt("bundleId"), obj.getInt("templateId"),obj.getString("templateName"), obj.getString("ownerId"), (BasicDBObject) obj.get("recentData"));
					finalRuleThread.add(threadBody);
				}
				try (FileWriter file = new FileWriter(resolveInside(filePath, fileName)))
				{
		 			// The file holds one JSON array with every rebuilt document, written as a
		 			// single string.
		 			file.write(finalRuleThread.toString());
					file.flush(); 
					l_responseObject.put("success", true);	
					l_responseObject.put("fileName", fileName);
					l_responseObject.put("msg", "File Export Sucessfully");
				} 
	 			catch (IOException e)
				{
					e.printStackTrace();
					l_responseObject.put("success", false);
				}
		    }
			else
			{
				l_responseObject.put("success", false);
				l_responseObject.put("msg", "The Given Rule Not Found");
			}
		}
		else
		{
			long ruleCount = MongoDBManager.getInstance().count(query, "thread");
			l_responseObject.put("success", true);
			l_responseObject.put("msg", "Total Rule Count is :"+ruleCount);
		}
		p_event.getWriter().print(l_responseObject.toString());
	}
	
	public void ImportRule(ActionEvent p_event) throws IOException{

		BasicDBObject l_responseObject = new BasicDBObject();
		BasicDBObject template = p_event.getBasicDBObject("template");
		int bundleId = p_event.getInt("bundleId");
		String collectionName = p_event.getString("collection");
		BasicDBObject infoData = (BasicDBObject) template.get("infoData");
		String fileName = infoData.getString("fileName");
		String FS = File.separator;
		String filePath = AbsolutePath.getInstance().getPath()+FS+"uploads"+FS+"docs"+FS;
		String universeCategory = infoData.getString("universeCategory");
		String universeType = infoData.getString("universeType");
		int universeYear = infoData.getInt("universeYear");
		String isImport = infoData.getString("isImport");
		// Unlike ExportRule this query has no isTrash term, so trashed documents also count as
		// existing.
		BasicDBObject query = new BasicDBObject().append("bundleId", bundleId);
		
		if(!universeCategory.equals(""))
		{
			query.append("recentData.universeCategory", universeCategory);
		}
		
		if(!universeType.equals(""))
		{
			query.append("recentData.universeType", universeType);
		}
		
		if(universeYear != 0)
		{
			query.append("recentData.universeYear", universeYear);
		}
		
		BasicDBObject proj = new BasicDBObject().append("recentData", 1).append("bundleId", 1).append("templateId", 1).append("templateName", 1).append("ownerId", 1).append("_id", 0);
		
		if(isImport.equalsIgnoreCase("true"))
		{
			BasicDBList isRuleExist = MongoDBManager.getInstance().find(query, proj, null, -1, -1, collectionName,new BasicDBList());
			
			// Imports only when nothing matches the filters yet, so running it twice does not add
			// the same rules twice.
			if(isRuleExist.size() == 0)
			{
				try
				{
		            JSONParser parser = new JSONParser();
		            JSONArray ruleList;
		            // The file name is checked by resolveInside, so it must stay inside
		            // uploads/docs.
		            try (FileReader ruleReader = new FileReader(resolveInside(filePath, fileName))) {
		            	ruleList = (JSONArray) parser.parse(ruleReader);
		            }
		            
		            for(Object thread : ruleList)
		            {
		            	org.json.simple.JSONObject obj = (org.json.simple.JSONObject) thread;
		            	org.json.simple.JSONObject recentData = (org.json.simple.JSONObject) obj.get("recentData");
		            	BasicDBObject newRecentData = new BasicDBObject();
		            	Set<String> colKeys = recentData.keySet();
		            
		            	for(String key :colKeys)
		            	{
		            		Object value = recentData.get(key);
		            
		            		// These three keys are turned into ints: a plain value like "7"
		            		// becomes 7, and an extended-JSON object {"$numberLong": "7"} also
		            		// becomes 7.
		            		if(key.equalsIgnoreCase("universeYear") || key.equalsIgnoreCase("colIndex") || key.equalsIgnoreCase("bramezoUID"))
		            		{
		            			if(value.getClass().getSimpleName().equalsIgnoreCase("JSONObject"))
		            			{
		               				org.json.simple.JSONObject numberLongVal = (org.json.simple.JSONObject) value;
		               				if(numberLongVal.containsKey("$numberLong"))
		            				{
		            					value = Integer.parseInt(numberLongVal.get("$numberLong").toString());
		            				}
		            			}
		            			else
		            			{
		            				value = Integer.parseInt(value.toString());
		            			}
		            		}
		              		newRecentData.append(key, value);
		            	}
		            	// Each imported document is rebuilt through getThreadBody with its own
		            	// bundle, template and owner, then inserted into the requested collection.
		            	BasicDBObject threadBody = UtilityManager.getThreadBody(p_event, Integer.parseInt(obj.get("bundleId").toString()), Integer.parseInt(obj.get("templateId").toString()),obj.get("templateName").toString(), obj.get("ownerId").toString(), newRecentData);
		            	MongoDBManager.getInstance().insertIntoCollection(collectionName, threadBody);
		            }
		            l_responseObject.put("success", true);
		        }
				catch(Exception e)
				{
		        	 e.printStackTrace();
		             l_responseObject.put("success", false);
		             l_responseObject.put("msg", "Rule Imported Failed!!!");
				}
			}
			else
			{
				// Reached when matching rules already exist, so no import is done.
				l_responseObject.put("success", false);
				l_responseObject.put("msg", "The Given Rule Not Found");
			}
		}
		else
		{
			long ruleCount = MongoDBManager.getInstance().count(query, collectionName);
			l_responseObject.put("success", true);
			l_responseObject.put("msg", ruleCount);
		}
		p_event.getWriter().print(l_responseObject.toString());
	}

    public void callETLService(ActionEvent event, Boolean callForParse, int schemaErrCnt, String currentUserId){
        try {

            // temp names the mode: "Sanitize" when callForParse is true, "Data Pooling" otherwise.
            String temp = (callForParse) ? "Sanitize" : "Data Pooling";
            String fp = event.getParameter("filePath");
            // The file path must contain '/'; the part before the last one is sent as the folder.
            int index = fp.lastIndexOf('/');
            String filePathWoName = fp.substring(0, index);

            String fileName = event.getParameter("fileName");
            int universeYear = Integer.parseInt(event.getParameter("universeYear"));
            String universeType = event.getString("universeType");
            String universeCategory = event.getString("universeCategory");
            String etl_status = event.getParameter("etl_status") == null ? "" : event.getParameter("etl_status");
            String etlFilePath = event.getParameter("etlFilePath");
            // parentId is read from the inputData field, not from the event argument, so
            // setInputData must be called first.
            int parentThreadId = Integer.parseInt(inputData.getParameter("parentId"));

            // A previous ETL run that reported "ok" moves the source to etlFilePath.
            String filePath =  etl_status.equalsIgnoreCase("ok") ? etlFilePath : fp;

            String FS = File.separator;
            String appName = null;
            String url = null;
            String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
            Properties props = new Properties();
            props.load(new StringReader(configFile));
            String projectPath = AbsolutePath.getInstance().getPath();
            if (projectPath.endsWith(FS)) appName = projectPath.substring(0, projectPath.length() - 1);
            else appName = projectPath;

            String userId = props.getProperty("Application-login-user");
            String pass = props.getProperty("Application-login-pass");
            /*---------ETL Properties---------*/
            String etlProtocol = props.getProperty("scrubber.ETLProtocol");
            String etlHost = props.getProperty("scrubber.ETLHost");
            String etlPort = props.getProperty("scrubber.ETLPort");
            String etlRestUrl = props.getProperty("scrubber.ETLRestUrl");
            String etlUser = props.getProperty("scrubber.ETLUser");
            String etlPassword = props.getProperty("scrubber.ETLPass");
            String etlJobPath = props.getProperty("scrubber.ETLJobPath");
            String etlErrPath = props.getProperty("scrubber.ETLDataPoolingPath");
            String KTR_FOLDER_PATH = props.getProperty("scrubber.ETLJobPath");
            String FormattedFilePath = props.getProperty("scrubber.FormattedFilePath");

            String job = "";
            String etlURL = "";
            if(callForParse)
            {
                // The parse job file is named from the universe, in the form
                // <etlJobPath><year>_<category>_<type>.kjb.
                job = etlJobPath+universeYear+"_"+universeCategory+"_"+universeType+".kjb";

                etlURL = etlProtocol+":"+FS+FS+etlHost+":"+etlPort+FS+etlRestUrl+"?job="+URLEncoder.encode(job, StandardCharsets.UTF_8.name())+"&FILENAME="+URLEncoder.encode(fileName, StandardCharsets.UTF_8.name())+"&parentId="+ parentThreadId+"&filePath="+URLEncoder.encode(filePathWoName, StandardCharsets.UTF_8.name())+"&universeYear="+universeYear+"&appName="+appName.substring(appName.lastIndexOf(FS)+1)+"&universeType="+URLEncoder.encode(universeType, StandardCharsets.UTF_8.name())+"&universeCategory="+URLEncoder.encode(universeCategory, StandardCharsets.UTF_8.name())+"&fileName="+URLEncoder.encode(fileName, StandardCharsets.UTF_8.name())+"&req=1726.1&userid="+userId+"&userId="+currentUserId+"&password="+pass+"&orgId=1&defaultLogin=ok&KTR_FOLDER_PATH="+KTR_FOLDER_PATH+"&FormattedFilePath="+FormattedFilePath+"&schemaErrCnt="+schemaErrCnt;
            }else{
                // The data-pooling job gets only the configured job path, the parent id as
                // bramezoUID and the user id.
                etlURL = etlProtocol+":"+FS+FS+etlHost+":"+etlPort+FS+etlRestUrl+"?job="+etlErrPath+"&bramezoUID="+parentThreadId+"&userId="+currentUserId;
            }

            System.out.println("callForParse=============================================>"+callForParse);
            // the login password is masked before logging
            System.out.println("etlURL==================================================>"+etlURL.replace("&password="+pass, "&password=****"));

            // HTTP Basic credentials: the ETL user and password joined with ':' and Base64-encoded
            // as UTF-8.
            String encoded = Base64.encodeBase64String((etlUser+':'+etlPassword).getBytes(StandardCharsets.UTF_8));
            // The GET runs asynchronously and the handler just returns the response, so this
            // method does not wait for the job or check its result.
            asyncHttpClient.prepareGet(etlURL).addHeader("Authorization", "Basic " + encoded)
                    .execute(new AsyncCompletionHandler<Object>() {
                        @Override
                        public Object onCompleted(Response response) throws Exception {
                            return response;
                        }
                    });

            System.out.println("*******************>> Url Called and Cursor Return");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void ETLCallForIntiateScrubbing(ActionEvent event)
    {
        try {
            System.out.println("ETLCalledForIntiateScrubbing=============================>Landeddddddddddddddd");

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            String currentDate = sdf.format(cal.getTime());
            ThreadManager tManager = new ThreadManager();
            // All the work is done by ThreadManager.saveThread with the incoming event.
            tManager.saveThread(event);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void unPublishedUniverseFile(ActionEvent event) throws IOException {
        BasicDBObject resObj = new BasicDBObject();
        BasicDBObject senderProfile = UserUtils.getCurrentUserDetails(event);

        int id = event.getInt("id");
        String unPublishedDate = event.getString("unPublishedDate");
        String unPublishedDateISODate = event.getString("unPublishedDateISODate");
        BasicDBObject q = new BasicDBObject("id", id);

        // The document is looked up by id; its recentData supplies the published file path and
        // latestParentId.
        BasicDBObject recentData = (BasicDBObject)  m_mongoMgr.findOne(q, "thread").get("recentData");
        String filePath = recentData.getString("publishedFilePath");
        int parentThreadId = recentData.getInt("latestParentId");

        File publishedFile = new File(filePath);
        // Database changes depend on the file being deleted; a file already gone gives false and
        // leaves both documents unchanged.
        boolean isDeleted = publishedFile.delete();
        Boolean isSuperParentThreadUpdate = false;
        Boolean isParentThreadUpdate = false;
        BasicDBObject updateObj = new BasicDBObject();

        updateObj.append("recentData.isPublished", "false");
        updateObj.append("recentData.isPending", "true");
        updateObj.append("recentData.scrubbingStatus", "Scrubbed");
        updateObj.append("recentData.unPublishedDate", unPublishedDate);
        updateObj.append("recentData.unPublishedDateISODate", unPublishedDateISODate);
        updateObj.append("recentData.unpublishedUser", senderProfile.getString("idStr"));

        if(isDeleted)
        {
            // The same fields are set on the requested document and on its latest parent:
            // unpublished, pending again and status "Scrubbed".
            isSuperParentThreadUpdate = m_mongoMgr.update(new BasicDBObject("id", id), new BasicDBObject("$set", updateObj), "thread");
            isParentThreadUpdate = m_mongoMgr.update(new BasicDBObject("id", parentThreadId), new BasicDBObject("$set", updateObj), "thread");
        }
        resObj.append("success", isDeleted);
        resObj.append("isParentUpdate", isParentThreadUpdate);
        resObj.append("isSuperParentThreadUpdate", isSuperParentThreadUpdate);
        resObj.append("filePath", filePath);

        event.getWriter().print(resObj.toString());
    }



    public void updateOverRideStatusAndComment(ActionEvent event) {
        MongoClient srcMongo = null;
        MongoClient currentportalMongoClient = null;
        try {
            BasicDBObject eventData = event.getBasicDBObject("bmbiData");
            BasicDBList childData = (BasicDBList) eventData.get("childData");
            String parentId = eventData.getString("parentId");
            String dbname = eventData.getString("dbname");
            boolean sendNotification = Boolean.parseBoolean(eventData.getString("sendNotification"));
            String FS = File.separator;

            // Portal database settings come from a JSON file stored encrypted, keyed by database
            // name under allPortalDBConfig.
            String configString = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "DBConfig.json");

            JSONParser parser = new JSONParser();
            org.json.simple.JSONObject configObj = (org.json.simple.JSONObject) parser.parse(configString);

            if (configObj.size() > 0) {

                org.json.simple.JSONObject allPortalDBConfig = configObj.get("allPortalDBConfig") == null ? new org.json.simple.JSONObject() : (org.json.simple.JSONObject) configObj.get("allPortalDBConfig");
                org.json.simple.JSONObject currentPortalDBConfig = (org.json.simple.JSONObject) allPortalDBConfig.get(dbname);

                String currentPortalDBIP = (String) currentPortalDBConfig.get("IP");
                String currentPortalDBPORT = (String) currentPortalDBConfig.get("PORT");
                String currentPortalDBName = (String) currentPortalDBConfig.get("DB");
                String currentPortalDBUSER = (String) currentPortalDBConfig.get("USER");
                String currentPortalDBPASS = (String) currentPortalDBConfig.get("PASS");

                MongoCredential portalMongoCredential = MongoCredential.createCredential(currentPortalDBUSER, currentPortalDBName, currentPortalDBPASS.toCharArray());
                // A separate client for the chosen portal's database; the finally block closes it.
                currentportalMongoClient = new MongoClient(new ServerAddress(currentPortalDBIP, Integer.parseInt(currentPortalDBPORT)), Arrays.asList(portalMongoCredential));
                MongoDatabase currentPortalMongoDatabase = currentportalMongoClient.getDatabase(currentPortalDBName);
                MongoCollection<Document> currentPortalDBCollection = currentPortalMongoDatabase.getCollection("thread");

                // With no fileName, "0.xlsx" is used to name the report.
                String fileName = eventData.get("fileName") == null ? "0.xlsx" : eventData.getString("fileName");

                if(sendNotification) {
                    // When a notice will be sent, the parent is marked inProgress first and then
                    // Completed after the report is written.
                    currentPortalDBCollection.updateOne(
                            new BasicDBObject("id", Integer.parseInt(parentId)),
                            new BasicDBObject("$set", new BasicDBObject("recentData.errorNotificationStatus", "inProgress")),
                            new UpdateOptions().upsert(true)
                    );
                }

                try {
                    // createCollection throws if the collection exists; that exception is caught
                    // so repeat calls carry on.
                    currentPortalMongoDatabase.createCollection("scrubberThreadData");
                } catch (Exception e) {
                    System.out.println("Collection Allready Exist--->");
                }

                MongoCollection<Document> scrubberThreadDataCol;
                BasicDBObject matchQry, updateObj;
                int acceptCount = 0;
                for (Object cellObject : childData) {
                    BasicDBObject cellData = (BasicDBObject) cellObject;
                    scrubberThreadDataCol = currentPortalMongoDatabase.getCollection("scrubberThreadData");
                    // Every override decision is stored in full in scrubberThreadData before it is
                    // applied.
                    scrubberThreadDataCol.insertOne(new Document(cellData.toMap()));

                    // The positional $ in the update changes the first dataGrid element whose
                    // colIndex equals columnIndex; threadId and columnIndex must be numeric text.
                    matchQry = new BasicDBObject("id", Integer.parseInt(cellData.getString("threadId"))).append("recentData.dataGrid.colIndex", Integer.parseInt(cellData.getString("columnIndex")));
                    updateObj = new BasicDBObject("recentData.dataGrid.$.status", cellData.getString("status")).append("recentData.dataGrid.$.comments", cellData.getString("comments"));
                    currentPortalDBCollection.updateOne(matchQry, new BasicDBObject("$set", updateObj), new UpdateOptions().upsert(true));
                    // Counts approvals in any case, for example "APPROVED" also counts.
                    if (cellData.getString("status").equalsIgnoreCase("Approved"))
                        acceptCount++;
                }

                // The override report shows row, error type, column header, value, description,
                // override status and comments, in this order.
                BasicDBObject errorColHeaderAndKeys = new BasicDBObject("Row No", "recentData.rowId")
                        .append("Error Type", "dataGrid.errorType")
                        .append("Column", "dataGrid.colHeader")
                        .append("Value", "dataGrid.cellValue")
                        .append("Error Desc", "dataGrid.errorDesc")
                        .append("Override Status", "dataGrid.status")
                        .append("Comments", "dataGrid.comments");

                String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
                Properties props = new Properties();
                props.load(new StringReader(configFile));
                String notificationDocPath = props.getProperty("scrubber.notificationDocPath");

                event.setParameter("parentId", parentId);
                event.setParameter("filePath", notificationDocPath);
                // The report name keeps the part before the first dot and adds the parent id:
                // "members.xlsx" with parent 42 gives "members_42.xlsx".
                event.setParameter("fileName", fileName.split("\\.")[0] + "_" + parentId + ".xlsx");
                event.setParameter("errorColHeaderAndKeys", errorColHeaderAndKeys.toString());

                // The overload that reads from the portal's own collection builds the report in
                // the notification folder.
                String filePath = CreateErrorExcelSheet(event, currentPortalDBCollection);

                currentPortalDBCollection.updateOne(
                        new BasicDBObject("id", Integer.parseInt(parentId)),
                        new BasicDBObject("$set", new BasicDBObject("recentData.errorNotificationStatus", "Completed").append("acceptCount", acceptCount)),
                        new UpdateOptions().upsert(true)
                );

                // Notices are sent only when the report file really exists, since
                // CreateErrorExcelSheet returns its path even after a failure.
                if (new File(filePath).exists()) {
                    String ALERTDBUSER = props.getProperty("ALERTUSER");
                    String ALERTDBNAME = props.getProperty("ALERTDB");
                    String ALERTDBPASS = props.getProperty("ALERTPASS");
                    String ALERTDBIP = props.getProperty("ALERTIP");
                    String ALERTDBPORT = props.getProperty("ALERTPORT");
                    String portalName = props.getProperty("portalName");

                    MongoCredential srcCredential = MongoCredential.createCredential(ALERTDBUSER, ALERTDBNAME, ALERTDBPASS.toCharArray());
                    srcMongo = new MongoClient(new ServerAddress(ALERTDBIP, Integer.parseInt(ALERTDBPORT)), Arrays.asList(srcCredential));
                    MongoDatabase srcDatabase = srcMongo.getDatabase(ALERTDBNAME);
                    MongoCollection<Document> srcCurrentCollection = srcDatabase.getCollection("portal_notification_info");

                    // Groups the notification documents for this database by portal name,
                    // gathering portal email ids, DO email ids and portal aliases as sets without
                    // repeats.
                    BasicDBObject groupObj = new BasicDBObject("_id", "$portalName").append("emailIds", new BasicDBObject("$addToSet", "$emailIdPortal")).
                            append("emailIdDOs", new BasicDBObject("$addToSet", "$emailIdDO")).
                            append("portalAlias", new BasicDBObject("$addToSet", "$portalAlias"));

                    BasicDBObject matchObj = new BasicDBObject("dbname", dbname);
                    AggregateIterable<Document> output1 = srcCurrentCollection.aggregate(Arrays.asList(new Document("$match", matchObj), new Document("$group", groupObj)));

                    if (output1 != null && output1.first() != null) {
                        ArrayList emailIds = (ArrayList) output1.first().get("emailIds");
                        ArrayList emailIdDOs = (ArrayList) output1.first().get("emailIdDOs");
                        ArrayList portalAlias = (ArrayList) output1.first().get("portalAlias");
                        String portalNameForEmail = (String) portalAlias.get(0);

                        String content = portalNameForEmail + " Team,";
                        String msg1 = "\n\nYour request for override on universe " + fileName + ", has been granted.See attached for override comments.";
                        String msg2 = "\n\nYour request for override on universe " + fileName + ", has not been granted. See attached for override issues that need correction. Please correct and resubmit universe.";
                        // The granted message is used only when every decision was approved. An
                        // empty childData counts as all approved, since 0 equals 0.
                        content = content + ((acceptCount == childData.size()) ? msg1 : msg2);
                        content = content + "\n\n\nThank you\nDelegation Oversight Team";

                        BasicDBList bcc = new BasicDBList();
                        BasicDBObject emailConfig = new BasicDBObject();
                        emailConfig.append("to", emailIds);
                        emailConfig.append("cc", emailIdDOs);
                        emailConfig.append("bcc", bcc);
                        emailConfig.append("from", "donotreply@notifications.example");
                        emailConfig.append("subject", "Universe Override Notification");
                        emailConfig.append("content", content);

                        // The mail goes out only when sendNotification is true, with the report
                        // attached from the notification folder.
                        Boolean isNotificationSent = (sendNotification) ? ScrubberUtils.sentNotificationMailWithAttachment(fileName.split("\\.")[0] + "_" + parentId + ".xlsx", notificationDocPath, emailConfig) : false;
                        System.out.println("isNotificationSent============>" + isNotificationSent);

                        if (isNotificationSent) {
                            BasicDBObject currentDateDetails = UtilityManager.getCurrentDateTimeInGMT_ISO_format();
                            BasicDBObject notificationMatchObj = new BasicDBObject("id", Integer.parseInt(parentId));
                            // isAllErrGranted and the notice times in GMT and ISO form are saved
                            // only after a successful send.
                            BasicDBObject notificationUpdateObj = new BasicDBObject(new BasicDBObject("recentData.isAllErrGranted", (acceptCount == childData.size()) ? "true" : "false"));
                            notificationUpdateObj.append("recentData.overrideNotificationDate", currentDateDetails.get("gmt"));
                            notificationUpdateObj.append("recentData.overrideNotificationISODate", currentDateDetails.get("iso"));
                            currentPortalDBCollection.updateOne(notificationMatchObj, new BasicDBObject("$set", notificationUpdateObj), new UpdateOptions().upsert(true));
                        }
                    } else {
                        System.out.println("Email Ids Not Avaliable !!!");
                    }
                } else {
                    System.out.println("Error occoured while creating Override Excel File");
                }
            } else {
                System.out.println("Portal DB Config Not Avalibale !!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both clients are closed here whatever happened above; either may still be null if
            // setup failed early.
            if (srcMongo != null)
                srcMongo.close();
            if (currentportalMongoClient != null)
                currentportalMongoClient.close();
        }
    }


	public void generateNewSourceFileWithErrorAndComment(ActionEvent event) throws IOException {
		// Kept so that gc can be requested when the method ends.
		Runtime r = Runtime.getRuntime();
		
		// Sheet order is Appendix first, then the data sheet, then Error Details, since sheets
		// follow the order they were created in.
		SXSSFWorkbook excelWorkbook = new SXSSFWorkbook();
		Sheet spreadsheet = excelWorkbook.createSheet("Appendix");
		XSSFCellStyle style1=(XSSFCellStyle) excelWorkbook.createCellStyle();
		XSSFCellStyle style2=(XSSFCellStyle) excelWorkbook.createCellStyle();
		XSSFCellStyle style3=(XSSFCellStyle) excelWorkbook.createCellStyle();
		XSSFCellStyle style4=(XSSFCellStyle) excelWorkbook.createCellStyle();
		XSSFCellStyle style5=(XSSFCellStyle) excelWorkbook.createCellStyle();  //Added for out of scope rows
		
		int colorR = 255, colorG = 160,  colorB = 122;
		Properties props = StartUpInitializer.mongoConfigProp;
		
		// Defaults of 50000 apply when the properties are missing; either limit reached starts a
		// new file.
		int errorDownloadLimit = props.getProperty("scrubber.errorDownloadLimit")!=null ? Integer.parseInt(props.getProperty("scrubber.errorDownloadLimit")) 	: 50000 ;
		int recordDownloadLimit = props.getProperty("scrubber.recordDownloadLimit")!=null ? Integer.parseInt(props.getProperty("scrubber.recordDownloadLimit")) 	: 50000 ;
		
		System.out.println("errorDownloadLimit=================>>>>"+errorDownloadLimit+"recordDownloadLimit : "+recordDownloadLimit);
		
		// Each colour group falls back to the values left by the group before it, not to
		// 255,160,122. With DL set to 200,0,0 and BLL unset, business errors are also 200,0,0.
		colorR = props.getProperty("DL.R")!=null ? Integer.parseInt(props.getProperty("DL.R")) : colorR ;
		colorG = props.getProperty("DL.G")!=null ? Integer.parseInt(props.getProperty("DL.G")) : colorG ;
		colorB = props.getProperty("DL.B")!=null ? Integer.parseInt(props.getProperty("DL.B")) : colorB ;
		style1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style1.setFillForegroundColor(new XSSFColor(new java.awt.Color(colorR, colorG, colorB))); 
        // Default value - 255,160,122
		
		colorR = props.getProperty("BLL.R")!=null ? Integer.parseInt(props.getProperty("BLL.R")) : colorR ;
		colorG = props.getProperty("BLL.G")!=null ? Integer.parseInt(props.getProperty("BLL.G")) : colorG ;
		colorB = props.getProperty("BLL.B")!=null ? Integer.parseInt(props.getProperty("BLL.B")) : colorB ;
        style2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style2.setFillForegroundColor(new XSSFColor(new java.awt.Color(colorR, colorG, colorB)));
        
		colorR = props.getProperty("TT.R")!=null ? Integer.parseInt(props.getProperty("TT.R")) : colorR ;
		colorG = props.getProperty("TT.G")!=null ? Integer.parseInt(props.getProperty("TT.G")) : colorG ;
		colorB = props.getProperty("TT.B")!=null ? Integer.parseInt(props.getProperty("TT.B")) : colorB ;
        style3.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style3.setFillForegroundColor(new XSSFColor(new java.awt.Color(colorR, colorG, colorB)));
        
		colorR = props.getProperty("AL.R")!=null ? Integer.parseInt(props.getProperty("AL.R")) : colorR ;
		colorG = props.getProperty("AL.G")!=null ? Integer.parseInt(props.getProperty("AL.G")) : colorG ;
		colorB = props.getProperty("AL.B")!=null ? Integer.parseInt(props.getProperty("AL.B")) : colorB ;
        style4.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style4.setFillForegroundColor(new XSSFColor(new java.awt.Color(colorR, colorG, colorB)));
        
		colorR = props.getProperty("OSRV.R")!=null ? Integer.parseInt(props.getProperty("OSRV.R")) : colorR ;
		colorG = props.getProperty("OSRV.G")!=null ? Integer.parseInt(props.getProperty("OSRV.G")) : colorG ;
		colorB = props.getProperty("OSRV.B")!=null ? Integer.parseInt(props.getProperty("OSRV.B")) : colorB ;
        style5.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        System.out.println("Colour code after reading from mongoconfig"+colorR+colorG+colorB);
        style5.setFillForegroundColor(new XSSFColor(new java.awt.Color(colorR, colorG, colorB)));
        
		Boolean splitFlag = false;
		BasicDBObject resObj = new BasicDBObject("success", false);
		// "No" means the filter details arrive as JSON text, no response is written and the
		// download record is marked as made during scrubbing.
		String responseRequiredFlag = (event.getParameter("responseRequiredFlag")!=null) ? event.getParameter("responseRequiredFlag") : "Yes" ;

		String filePath=event.getString("filePath");
		int parentThreadId = event.getInt("parentThreadId");
		String parentId = Integer.toString(parentThreadId);
		// A missing or empty searchingType means "all"; any other value limits the export to the
		// rows listed in rowIds.
		String searchingType = (event.getString("searchingType")!=null && !event.getString("searchingType").equals("")) ? event.getString("searchingType") : "all";
		BasicDBList rowIds = event.getBasicDBList("rowIds");
		
		BasicDBList filteredHashTagList=( event.getBasicDBList("filteredHashTagList") == null)? new BasicDBList(): event.getBasicDBList("filteredHashTagList") ;
		BasicDBList filteredRuleType=(event.getBasicDBList("filteredRuleType") == null)  ? new BasicDBList(): event.getBasicDBList("filteredRuleType") ;
		BasicDBObject errorExcelSheetDetails=new BasicDBObject();
		BasicDBObject errorHashTagExcelSheetDetails=new BasicDBObject();
		
		if( responseRequiredFlag.equals("No") ){
			String errorExcelSheetDetail=( event.getParameter("errorExcelSheetDetails") == null) ? "" : event.getParameter("errorExcelSheetDetails");
			String errorHashTagExcelSheetDetail=( event.getParameter("errorHashTagExcelSheetDetails") == null) ? "" : event.getParameter("errorHashTagExcelSheetDetails");
			
			// With "No", both detail values must hold JSON, and a missing one becomes "" before it
			// is parsed.
			errorExcelSheetDetails=BasicDBObject.parse(errorExcelSheetDetail);
			errorHashTagExcelSheetDetails=BasicDBObject.parse(errorHashTagExcelSheetDetail);
		}else{
		
			 errorExcelSheetDetails = ( event.getBasicDBObject("errorExcelSheetDetails")==null ) ? new BasicDBObject(): event.getBasicDBObject("errorExcelSheetDetails") ;
			 errorHashTagExcelSheetDetails = ( event.getBasicDBObject("errorHashTagExcelSheetDetails")==null ) ? new BasicDBObject(): event.getBasicDBObject("errorHashTagExcelSheetDetails") ;
			
		}
		
		
		if(!rowIds.contains(0)){
			// rowId 0 is always requested, so a filtered export still starts with that first row.
			rowIds.add(0);
		}
		BasicDBObject parentRecentData = new BasicDBObject();
		MongoCursor m_cursor = null;
		Sheet errorSheet = null;
		Sheet errorDetailsSheet = null;
		Row errorSheetRow = null;
		Row errorDetailsSheetRow=null;
		Cell errorDetailsSheetcell=null;
		Cell errorSheetcell = null;
		ZipSecureFile.setMinInflateRatio(0);
		String fileName="";
		try {
			BasicDBObject parentObj = m_mongoMgr.findOne(new BasicDBObject("id", parentThreadId), "thread");
			// An unknown parent leaves parentRecentData empty; reading fileName below then gives
			// null and the work stops in the catch.
			if(!parentObj.isEmpty()){
				parentRecentData = (BasicDBObject) parentObj.get("recentData");
			}
			
			String sheetName = parentRecentData.containsField("sheetName") ? parentRecentData.getString("sheetName") : "";
			String setVirtualRule = parentRecentData.containsField("setVirtualRule") ? parentRecentData.getString("setVirtualRule") : "false";
			System.out.println("setVirtualRule====>"+setVirtualRule);
			String realfileName = parentRecentData.getString("fileName");
			
			// Removes the last extension, then adds a sequence number and the parent id: with
			// sequence 17, "members.xlsx" and parent 42 the name becomes
			// "17_members_42_result_report.xlsx".
			fileName = realfileName.replaceFirst("[.][^.]+$", "");
			int oob_scrubber_download_id_seq = m_mongoMgr.getSequenceNextVal("oob_scrubber_download_id_seq");
			String id_seq = Integer.toString(oob_scrubber_download_id_seq);
			fileName = id_seq+"_"+fileName+"_"+parentId+"_"+"result_report.xlsx" ;
			// The data sheet takes the parent's stored sheetName, or "" when it has none.
			errorSheet = excelWorkbook.createSheet(sheetName);
			
			
			errorDetailsSheet = excelWorkbook.createSheet ("Error Details");
		errorDetailsSheet.setColumnWidth(0, 2560);
			errorDetailsSheet.setColumnWidth(1, 2048);
			errorDetailsSheet.setColumnWidth(2, 4608);
			errorDetailsSheet.setColumnWidth(3, 4608);
			errorDetailsSheet.setColumnWidth(4, 4864);
			errorDetailsSheet.setColumnWidth(5, 65280);
		    Font font = errorDetailsSheet.getWorkbook().createFont();
		    font.setFontName("Arial");
			font.setBold(true);
			font.setColor(IndexedColors.BLACK.index);
		
			CellStyle style = errorDetailsSheet.getWorkbook().createCellStyle();
			style.setFont(font);
			style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			// The same six columns as the multi-file error report, so both downloads share one
			// layout.
			String[] header = {"Row","Column","Error Id","Rule Type","Error Type","Error Details"};
			Row headerRow = errorDetailsSheet.createRow(0);
			int cellNo=0;
			for (String headerValue : header) {
				Cell headerCell = headerRow.createCell(cellNo);
				System.out.println(headerValue);
				headerCell.setCellValue(headerValue);
				headerCell.setCellStyle(style);
				cellNo++;
			}
			
			BasicDBObject findQry = new BasicDBObject("bundleId", 2025)
					.append("isTrash", false)
					.append("recentData.parentId", parentThreadId);
			if(!searchingType.equals("all")){ 
				// A filtered export fetches only the listed rowIds, which always include 0.
				findQry.append("recentData.rowId", new BasicDBObject( "$in", rowIds ));
			}
		    System.out.println( "findQry for Filter case========>>>"+findQry );
			if ( !searchingType.equals("all") ){
				System.out.println( "Inside if to change the value of start  " );
				// A filtered export starts from the first match, so an earlier split position is
				// not reused.
				start=0;
			}
			System.out.println( "\n\n\n"+"\n : start : " +start );
			BasicDBObject orderBy = new BasicDBObject("recentData.rowId",1);
			// start goes to findAll as its position argument together with the rowId ordering; a
			// later split call passes the value saved below.
			m_cursor = m_mongoMgr.findAll(findQry, new BasicDBObject(), 
					orderBy, start, 0, "thread", new BasicDBList());
			int i = 0;
			BasicDBList dataGrid = null;
			BasicDBObject cellData = new BasicDBObject();
			BasicDBList errorType = new BasicDBList();
			String Error_Type=null;
			int rowNo=1;
			String errorDesc=null;
			String errorDescription=null;
			BasicDBObject srcRuleObj = new BasicDBObject() ;
			BasicDBObject recentData = new BasicDBObject();
			Document srcRuleDoc = new Document();
			int rowErrorCount = 0, totalErrorCount = 0, rowId = 0, firstRowId=0, lastRowId=0;
			int reference=0; int dataGridSize=0;
		
			while (m_cursor.hasNext()) {
				srcRuleDoc = (Document) m_cursor.next();
				srcRuleObj = BasicDBObject.parse(srcRuleDoc.toJson());
				recentData = (BasicDBObject) srcRuleObj.get("recentData");
				// Each row document has its own outOfScopeRowValidation flag, which must be stored
				// as a boolean.
				boolean outOfScopeRowValidation =(boolean) recentData.get("outOfScopeRowValidation");
				System.out.println("outOfScopeRowValidation=====>"+outOfScopeRowValidation);
				dataGrid = (BasicDBList) recentData.get("dataGrid");
				errorSheetRow = errorSheet.createRow(i);
				rowErrorCount = (int) recentData.get("errorCount");
				rowId = (int) recentData.get("rowId");
				
				if(setVirtualRule.equals("true"))
				{
					// When the parent has setVirtualRule "true", the last dataGrid entry of every
					// row is dropped before it is written.
					dataGrid.remove(dataGrid.size()-1);
				}
				
				if(!searchingType.equals("all")){
					// Each written rowId is removed from the list, so the ids left over are the
					// ones passed on to the next split call.
					rowIds.remove(rowIds.indexOf(rowId));
				}
				if(i==0){
				// The first row's id names the file's range in the "all" mode, next to the last
				// rowId.
				firstRowId= (int) recentData.get("rowId");
				}
				BasicDBList getHasTagInEachDataGrid = new BasicDBList();
				for(int j=0; j<dataGrid.size(); j++){
					cellData = (BasicDBObject) dataGrid.get(j);
					
					errorType = (BasicDBList) cellData.get("hashTag");
					
					if(errorType.size()>0){
						// Only the first hash tag is used as the Error Type column value; a cell
						// with no tags gets "".
						Error_Type = (String)errorType.get(0);
					}
					else{
						Error_Type="";
					}
					
					errorDesc = cellData.getString("errorDesc");
					
					// wholeText keeps line breaks and spacing from the HTML description, where
					// text() would fold them into single spaces.
					errorDescription = Jsoup.parse(errorDesc).wholeText();
					
					if(cellData.getBoolean("isError")){
					errorDetailsSheetRow = errorDetailsSheet.createRow(rowNo);

					// One detail line per error cell: row id, column letter, error id, rule type,
					// first hash tag and description.
					String[] data = {recentData.getString("rowId"),cellData.getString("excelColName"),cellData.getString("errorId"),cellData.getString("errorType"),Error_Type,errorDescription};
					
				int	dataCellNo = 0;
					for (String dataValue : data) {
						errorDetailsSheetcell = errorDetailsSheetRow.createCell(dataCellNo);
						errorDetailsSheetcell.setCellValue(dataValue);
						
						dataCellNo++;
					}
					rowNo++;
					}
					
					BasicDBList hashTagArr = ((BasicDBList) cellData.get("hashTag"))!=null ? (BasicDBList) cellData.get("hashTag") : new BasicDBList() ;					
					
					if(hashTagArr.size()>0){
						// Gathers each cell's first hash tag so the hash tag columns below can
						// show Y or N for the row.
						getHasTagInEachDataGrid.add(hashTagArr.get(0));
					}
					
					errorSheetcell = errorSheetRow.createCell(j);
					// In a continuation file of an "all" export, the first fetched row shows each
					// cell's column header instead of its value, so every part begins with a
					// header row.
					if(start > 0 && i == 0 && searchingType.equals("all")){
						errorSheetcell.setCellValue(cellData.getString("colHeader"));
					}else {
						errorSheetcell.setCellValue(cellData.getString("cellValue"));
					}
					
					ArrayList hashTag = (ArrayList) cellData.get("hashTag");		
					// An empty filter lets every rule type through; otherwise the cell's errorType
					// must be in the list.
					boolean checkRuleTypeForAddingComment =( filteredRuleType.isEmpty() )? true : filteredRuleType.contains(cellData.getString("errorType")) ;
					boolean checkHashTagsForAddingComment =( filteredHashTagList.isEmpty() )? true : (!hashTag.isEmpty() && filteredHashTagList.contains(hashTag.get(0)) );
					
					
					// A comment and colour are added only to error cells that pass both the hash
					// tag and the rule type filters.
					if(cellData.getBoolean("isError") && checkHashTagsForAddingComment && checkRuleTypeForAddingComment)
					{
						addComment(excelWorkbook, errorSheet, i, j, errorSheetcell, cellData.getString("errorType"), cellData.getString("errorType")+" : "+ Jsoup.parse(cellData.getString("errorDesc")).wholeText(), hashTag,filteredHashTagList, style1, style2, style3, style4);
					}
				}
				
				dataGridSize = dataGrid.size();
				int additionalCell=0;
				
				if(errorHashTagExcelSheetDetails.size()>0){		
				for(int c=0; c<errorHashTagExcelSheetDetails.size(); c++){
				
					Set<String> hKeySet = errorHashTagExcelSheetDetails.keySet(); 
				    // Hash tag keys are taken by position, one extra column each, placed to the
				    // right of the data cells.
				    String  [] keyArr= hKeySet.toArray(new String[hKeySet.size()]);
				    String hashtag=keyArr[c];
					
				    	errorSheetcell = errorSheetRow.getCell(dataGridSize+additionalCell);
				    	
				    	// Only an empty cell is filled, so a data cell already in that position is
				    	// kept.
				    	if(errorSheetcell==null){
						errorSheetcell = errorSheetRow.createCell(dataGridSize+additionalCell);
				    	
					
					// Row 0 gets the hash tag names as headers; every other row gets "Y" when one
					// of its cells has that tag first and "N" when none does.
					if(i==0){
						if(c==0){
							errorSheetcell.setCellValue(hashtag);
						}
						else{
							errorSheetcell.setCellValue(hashtag);
						}
					}
					else{
						if(c==0){
							if(getHasTagInEachDataGrid.indexOf(hashtag)>-1){
							errorSheetcell.setCellValue("Y");
							}
							else{
							errorSheetcell.setCellValue("N");
							}
						}else{
							if(getHasTagInEachDataGrid.indexOf(hashtag)>-1){
							errorSheetcell.setCellValue("Y");
							}
							else{
							errorSheetcell.setCellValue("N");
							}
						}
						}
					
					 errorSheetcell.getAddress();
					}
					additionalCell++;
					}
				}
				
			
				
				int lastCellNum = errorSheet.getRow(i).getLastCellNum();
				// Colouring stops before the hash tag columns: 10 cells with 2 tag columns colour
				// cells 0 to 7.
				int lastCellUpToWhcihColoured = lastCellNum - errorHashTagExcelSheetDetails.size();
				if(outOfScopeRowValidation){
					System.out.println("rowIdToBeColoured====>>>"+rowId);
					System.out.println("i value is====> "+i);
					Row rowToBeColoured = errorSheet.getRow(i);
				for( int j=0; j<lastCellUpToWhcihColoured; j++)
				{
					// Out-of-scope rows are filled with style5, the colour shown as "Out of Scope
					// Rows" in the appendix legend.
					rowToBeColoured.getCell(j).setCellStyle(style5);					//Setting the style of the cell
				}
				}
				i++;
			
				
				
				// Adds the row's stored errorCount, not the number of error cells written, so the
				// split limit counts stored errors.
				totalErrorCount += rowErrorCount;
				// Limit reached: the remaining rows go into another file starting from this row
				if (totalErrorCount >= errorDownloadLimit || i==recordDownloadLimit) {
					splitFlag = true;
					// The last written rowId is kept so the next recursive call can continue from
					// it.
					start = rowId;
					break;
				}
			}
			
			
			// Column letters of the last filled column, used for the auto filter range
			reference = dataGrid.size() + errorHashTagExcelSheetDetails.size();
			int left_count ; int right_count ;
			// For 27 and up, a number not divisible by 26 gives left = n/26 and right = n%26; a
			// multiple of 26 borrows one so right is 26. For example 30 gives 1 and 4, "AD", and
			// 52 gives 1 and 26, "AZ". This covers one- and two-letter names.
			if(reference>26)
			{
				if		(reference%26!=0)	{left_count = (reference/26); 		right_count= (reference%26);}
				else { left_count = (reference/26)-1;	right_count=26;}
			}else
				{
					left_count=reference;
					right_count=0;}
			
			String lastColAdr="";
			
			
			if(reference>26)
			{
			String left,right;
			// 64 plus a count from 1 to 26 gives the letters 'A' (65) to 'Z' (90).
			left = Character.toString((char) (64+left_count));
			right = Character.toString((char) (64+right_count));
			lastColAdr = left+right;
			}
			else
			{
			String left;
			left = Character.toString((char) (64+left_count));
			lastColAdr = left;
			}
			
			
			if( !searchingType.equals("all") ){
				// Filtered exports get an auto filter over the written block: with 12 rows and
				// last column AD the range is "A1:AD12", since i equals the number of rows
				// written.
				errorSheet.setAutoFilter( CellRangeAddress.valueOf("A1:"+lastColAdr+i));
			}
			lastRowId=rowId;
			String fileNameReference = fileName.replaceFirst("[.][^.]+$", "");
			// The "all" export names each part after its row range, for example
			// "17_members_42_result_report_fromRowId-0_toRowId-499.xlsx".
			String modified_File_Name=fileNameReference+"_fromRowId-"+firstRowId+"_toRowId-"+lastRowId+".xlsx";
			String errType=(event.getString("errType")==null) ? "Rule Type" :event.getString("errType");
			// Without these parameters the appendix says "Rule Type" and lists all four rule
			// kinds.
			String errorName=(event.getString("errorName")==null) ? "Data Level, Business Logic Level, Timeliness Test, Audit Level" :event.getString("errorName");
			
	           //Font all bold
			Font fontAppendix = spreadsheet.getWorkbook().createFont();
			fontAppendix.setBold(true);
			fontAppendix.setColor(IndexedColors.BLACK.index);
			
			// Adding Filter details
			Row row = spreadsheet.createRow(0);
	        // Appendix layout: Filters title at row 0 and the filter text at row 1, Summary from
	        // row 3, and the legend from row 16, each title merged across columns.
	        Cell cell = row.createCell(1);
	        cell.setCellValue("Filters");
	        XSSFCellStyle filterStyle = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        filterStyle.setAlignment(HorizontalAlignment.CENTER);
	        filterStyle.setFont(fontAppendix);
	        filterStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        filterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(filterStyle);
	        spreadsheet.addMergedRegion(new CellRangeAddress(0, 0, 1, 3));
	        
	        row = spreadsheet.createRow(1);
	        Cell celll = row.createCell(1); 
			celll.setCellValue(errType);
			XSSFCellStyle sty = (XSSFCellStyle) excelWorkbook.createCellStyle();
			sty.setFont(fontAppendix);
			celll.setCellStyle(sty);
			celll = row.createCell(2);
	        celll.setCellValue(errorName);
	        
			//Adding Summary Details
	        if(!errorExcelSheetDetails.isEmpty()){
	        row = spreadsheet.createRow(3);
	        cell = row.createCell(1);
	        cell.setCellValue("Summary");
	        XSSFCellStyle summaryStyle = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        summaryStyle.setAlignment(HorizontalAlignment.CENTER);
	        summaryStyle.setFont(fontAppendix);
	        summaryStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        summaryStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(summaryStyle);
	        spreadsheet.addMergedRegion(new CellRangeAddress(3, 3, 1, 3));
			       
	        cell = row.createCell(5);
	        cell.setCellValue("Issues");
	        XSSFCellStyle issuesyStyle = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        issuesyStyle.setAlignment(HorizontalAlignment.CENTER);
	        issuesyStyle.setFont(fontAppendix);
	        issuesyStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        issuesyStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(issuesyStyle);
	        spreadsheet.addMergedRegion(new CellRangeAddress(3, 3, 5, 7));
	 
	        	       
	        cell = row.createCell(8);
	        cell.setCellValue("No of Issues");
	        XSSFCellStyle issuesyStyle_1 = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        issuesyStyle_1.setAlignment(HorizontalAlignment.CENTER);
	        issuesyStyle_1.setFont(fontAppendix);
	        issuesyStyle_1.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        issuesyStyle_1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(issuesyStyle_1);
	        spreadsheet.addMergedRegion(new CellRangeAddress(3, 3, 8, 9));
	        
	        cell = row.createCell(10);
	        cell.setCellValue("No of Imapcted Records");
	        XSSFCellStyle issuesyStyle_2 = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        issuesyStyle_2.setAlignment(HorizontalAlignment.CENTER);
	        issuesyStyle_2.setFont(fontAppendix);
	        issuesyStyle_2.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        issuesyStyle_2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(issuesyStyle_2);
	        spreadsheet.addMergedRegion(new CellRangeAddress(3, 3, 10, 12));
	        
	        int rowNoForApndx=4;
	        int p=0;
	        String key1=null,val1=null,val=null,No_of_issues=null,No_of_Impacted_Records=null;
	        
	        if(errorHashTagExcelSheetDetails.size()>0){
	        	
	        	 for (String key : errorHashTagExcelSheetDetails.keySet()) {
	 			 row = spreadsheet.createRow(rowNoForApndx);
	   			 // p walks through errorExcelSheetDetails alongside the hash tag keys; once it
	   			 // passes the last summary entry, later rows fill only the hash tag columns.
	   			 if(p>=0 && p<=(errorExcelSheetDetails.size()-1)){
	   			 Set<String> hKeySet = errorExcelSheetDetails.keySet(); 
	   		     String  [] keyArr= hKeySet.toArray(new String[hKeySet.size()]);
	   		     key1=keyArr[p];
	   		     val1= (String) errorExcelSheetDetails.get(key1);
	   			 cell = row.createCell(1); 
		   		 cell.setCellValue(key1);
		   		 
		   		 cell = row.createCell(3);
		   		 cell.setCellValue(val1);
		   		
		   		XSSFCellStyle valueStyle = (XSSFCellStyle) excelWorkbook.createCellStyle();
		        valueStyle.setAlignment(HorizontalAlignment.CENTER);
		        cell.setCellStyle(valueStyle);
		   		
		   		 spreadsheet.addMergedRegion(new CellRangeAddress(rowNoForApndx, rowNoForApndx, 1, 2));
	   			 }
	   			  	    
	 	        
	   			 val= (String) errorHashTagExcelSheetDetails.get(key);
	   			cell = row.createCell(5); 
		        cell.setCellValue(key);
		        spreadsheet.addMergedRegion(new CellRangeAddress(rowNoForApndx, rowNoForApndx, 5, 7));
		        
		        
		        String arrOfStr[];
		        if(val.indexOf("_")>-1){
		        	 // Each hash tag value holds two numbers split by "_", or by "@" when there is
		        	 // no underscore: "12_5" means 12 issues in 5 records.
		        	 arrOfStr = val.split("_");
		        }
		        else{
		        	arrOfStr = val.split("@");
		        }
		        No_of_issues=arrOfStr[0];
		        No_of_Impacted_Records=arrOfStr[1];
		        
		        cell = row.createCell(8);
		        cell.setCellValue(No_of_issues);
		        XSSFCellStyle No_of_issues_Style = (XSSFCellStyle) excelWorkbook.createCellStyle();
		        No_of_issues_Style.setAlignment(HorizontalAlignment.CENTER);
		        cell.setCellStyle(No_of_issues_Style);
		        spreadsheet.addMergedRegion(new CellRangeAddress(rowNoForApndx, rowNoForApndx, 8, 9));
		       
		        cell = row.createCell(10);
		        cell.setCellValue(No_of_Impacted_Records);
		        XSSFCellStyle No_of_Impacted_Records_Style = (XSSFCellStyle) excelWorkbook.createCellStyle();
		        No_of_Impacted_Records_Style.setAlignment(HorizontalAlignment.CENTER);
		        cell.setCellStyle(No_of_Impacted_Records_Style);
		        spreadsheet.addMergedRegion(new CellRangeAddress(rowNoForApndx, rowNoForApndx, 10, 12));
				
				 rowNoForApndx++;
				 p++;
	        } 
	        }
	        else{
	        	 // Without hash tag details each summary entry fills its own row, key in column 1
	        	 // and value in column 3, starting at row 4.
	        	 for (String key : errorExcelSheetDetails.keySet()) {
	        	
	        		row = spreadsheet.createRow(rowNoForApndx);
					if(p>=0 && p<=(errorExcelSheetDetails.size()-1)){
					Set<String> hKeySet = errorExcelSheetDetails.keySet(); 
					String  [] keyArr= hKeySet.toArray(new String[hKeySet.size()]);
					key1=keyArr[p];
					val1= (String) errorExcelSheetDetails.get(key1);
					cell = row.createCell(1); 
					cell.setCellValue(key1);
				     
					cell = row.createCell(3);
					cell.setCellValue(val1);
					     
					XSSFCellStyle valueStyle = (XSSFCellStyle) excelWorkbook.createCellStyle();
					valueStyle.setAlignment(HorizontalAlignment.CENTER);
				    cell.setCellStyle(valueStyle);
					     
				    spreadsheet.addMergedRegion(new CellRangeAddress(rowNoForApndx, rowNoForApndx, 1, 2));
					}
					 rowNoForApndx++;
					 p++;
	        	 }
	        	 }
	        	 }
	        
	        // The legend always starts at row 16, which leaves rows 4 to 15 for summary lines.
	        row = spreadsheet.createRow(16);
	        cell = row.createCell(1);
	        cell.setCellValue("Error Legends");
	        XSSFCellStyle styl = (XSSFCellStyle) excelWorkbook.createCellStyle();
	        styl.setFont(fontAppendix);
	        styl.setAlignment(HorizontalAlignment.CENTER);
	        styl.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
	        styl.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cell.setCellStyle(styl);
	     	spreadsheet.addMergedRegion(new CellRangeAddress(16, 16, 1, 2));
	     	spreadsheet.addMergedRegion(new CellRangeAddress(1, 1, 2, 9));
	     		     	
	     	// Row range details appear only in the "all" mode, where each file covers a range of
	     	// rowIds.
	     	if(searchingType.equals("all")){
	     		
	     		cell = row.createCell(5);
	     		cell.setCellValue("Row Count Details");
	     		cell.setCellStyle(styl);
	     		spreadsheet.addMergedRegion(new CellRangeAddress(16, 16, 5,8));
	     	}
	     
	       
	        row = spreadsheet.createRow(17);
	        cell = row.createCell(1);
	        cell.setCellValue("Data");
	        cell = row.createCell(2);
	        cell.setCellValue("");
	        cell.setCellStyle(style1);
	        if(searchingType.equals("all")){
	       
	        cell = row.createCell(5);
	 	    cell.setCellValue("From RowId");
	        spreadsheet.addMergedRegion(new CellRangeAddress(17, 17, 5, 6));
	     
	        cell = row.createCell(7);
	        cell.setCellValue(Integer.toString(firstRowId));
	        spreadsheet.addMergedRegion(new CellRangeAddress(17, 17, 7, 8));
	    
	        }
	        
	        row = spreadsheet.createRow(18);
	        cell = row.createCell(1);
	        cell.setCellValue("Business");
	        cell = row.createCell(2);
	        cell.setCellValue("");
	        cell.setCellStyle(style2);
	        if(searchingType.equals("all")){
	        cell = row.createCell(5);
	        cell.setCellValue("To RowId");
	        spreadsheet.addMergedRegion(new CellRangeAddress(18, 18, 5, 6));
		     
	        cell = row.createCell(7);
	        cell.setCellValue(Integer.toString(lastRowId));
	        spreadsheet.addMergedRegion(new CellRangeAddress(18, 18, 7, 8));
	        }
	     
	        
	        row = spreadsheet.createRow(19);
	        cell = row.createCell(1);
	        cell.setCellValue("Audit");
	        cell = row.createCell(2);
	        cell.setCellValue("");
	        cell.setCellStyle(style4);
	        
	        row = spreadsheet.createRow(20);
	        cell = row.createCell(1);
	        cell.setCellValue("Timeliness");
	        cell = row.createCell(2);
	        cell.setCellValue("");
	        cell.setCellStyle(style3);
	        
	        row = spreadsheet.createRow(21);
	        cell = row.createCell(1);
	        cell.setCellValue("Out of Scope Rows");
	        cell = row.createCell(2);
	        cell.setCellValue("");
	        cell.setCellStyle(style5);
			FileOutputStream fileOutputStream ;

			// A filtered export keeps the plain sequence name, while an "all" export uses the name
			// with the row range.
			if( !searchingType.equals("all") )
			{
				System.out.println("fileName=====================####>>>"+fileName);
				fileOutputStream = new FileOutputStream(new File(filePath + fileName));
				allDownloadedFileNames.add(fileName);
			}
			else
			{
				fileOutputStream = new FileOutputStream(new File(filePath + modified_File_Name));
				allDownloadedFileNames.add(modified_File_Name);
			}
			excelWorkbook.write(fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			
			// success is set only when no split happened, so in a split export it is the last
			// recursive call that reports the result.
			if(!splitFlag){
			resObj
				.append("success", true)
				.append("filePath", filePath)
				.append("fileName", fileName)
				.append("realFileName", fileName)
				.append("allDownloadedFileNames", allDownloadedFileNames);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			resObj.append("success", false);
		}finally{

			if(excelWorkbook!=null){
				// dispose deletes the temporary files the streaming workbook used for rows already
				// flushed.
				excelWorkbook.dispose();
			}
			if(m_cursor!=null){
				m_cursor.close();
			}
			
			System.out.println("splitFlag : " + splitFlag);
			if(splitFlag){
				start = start;
				System.out.println("\n\n generateNewSourceFileWithErrorAndComment called again : ");   
				if( !responseRequiredFlag.equals("No") ){
					event.setParameter("rowIds", rowIds.toString());
				}
				// The recursive call builds the next part with a new sequence number and the saved
				// start. In the response mode it also gets the rowIds still left.
				generateNewSourceFileWithErrorAndComment(event);
			}else{
			String downloadedWhileScrubbed="";
				if( responseRequiredFlag.equals("No") ){
					downloadedWhileScrubbed="Downloaded While Scrubbed";
				}
				// The download is recorded once, after the last part, with every file name
				// gathered across the recursive calls.
				updateDownloadDetails(event, fileName, allDownloadedFileNames, downloadedWhileScrubbed) ;
			}

			
		}
		// Split calls write nothing here, so only the final call answers the request.
		if( !responseRequiredFlag.equals("No") && !splitFlag ){
			event.getWriter().print(resObj.toString());  
		}
		
		// Requests a garbage collection after a large workbook, as a hint to the JVM.
		r.gc();
	}
	

    
     public void zipDownloadedErrorExcelFile(ActionEvent event) throws IOException {

        BasicDBObject resObject = new BasicDBObject("success", false);
        System.out.println("Inside the Zip making Method");
        String zipFileName = (event.getParameter("zipFileName")!=null)?event.getParameter("zipFileName"):"myFile";
        String filePath = event.getParameter("filePath");
        int oob_scrubber_download_zip_id_seq = m_mongoMgr.getSequenceNextVal("oob_scrubber_download_zip_id_seq");
        String id_seq = Integer.toString(oob_scrubber_download_zip_id_seq);
        // The archive goes into a zips folder under filePath, named from the requested name and a
        // sequence number, for example "zips/myFile23.zip".
        String fileNameToBeZipped = "zips/" + zipFileName + id_seq + ".zip";
        String zipFile = filePath + fileNameToBeZipped;
        BasicDBList fileNames = new BasicDBList();
        fileNames = event.getBasicDBList("fileNames");
        
        resObject.append("fileNameToBeZipped", fileNameToBeZipped);
        
        BasicDBList srcFiles = new BasicDBList();
        
        for (int k = 0; k < fileNames.size(); k++) {
            srcFiles.add(filePath + fileNames.get(k));
        }

        try {
            byte[] buffer = new byte[1024];
            // Both the archive path and every source path must lie inside their folders according
            // to UploadManager.isInsideFolder, or no archive is written.
            if (!UploadManager.isInsideFolder(filePath + "zips/", zipFile))
                throw new IOException("Zip file name is outside its folder: " + zipFileName);
            for (Object srcFile : srcFiles) {
                if (!UploadManager.isInsideFolder(String.valueOf(filePath), (String) srcFile))
                    throw new IOException("File name is outside its folder: " + srcFile);
            }

            // The zips folder must already exist, since FileOutputStream does not create folders;
            // try-with-resources closes both streams.
            try (FileOutputStream fos = new FileOutputStream(zipFile);
                 ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (int i = 0; i < srcFiles.size(); i++) {
                File srcFile = new File((String) srcFiles.get(i));
                try (FileInputStream fis = new FileInputStream(srcFile)) {

                // Entries take only the base name of each source, so the archive has no folder
                // structure.
                zos.putNextEntry(new ZipEntry(srcFile.getName()));

                int length;

                // Copies in 1 KB chunks until read returns -1, the end of the file.
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }

                zos.closeEntry();
                }
            }

            }
            // Reached only when every file was added; any IOException gives success false with the
            // archive name still in the response.
            resObject.append("success", true);

        } catch (IOException ioe) {
            System.out.println("Error creating zip file: " + ioe);
            resObject.append("success", false);

        }
       
        event.getWriter().print(resObject.toString());

    }
    
    public void updateDownloadDetails(ActionEvent event, String fileName, BasicDBList allDownloadedFileNames, String downloadedWhileScrubbed) {
        System.out.println("Curser Came here to update the Download information , " + "fileName=======>>>>>" + fileName +" : "+allDownloadedFileNames);
        try {
            int parentThreadId = event.getInt("parentThreadId");
            
            BasicDBObject reqiredInfo = new BasicDBObject();
             
            String filePath = event.getString("filePath");
            
            HttpSession session = event.getSession(false);
            // The owner comes from the session's userProfileInfo, so a live session is needed.
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            String ownerIdStr = senderProfile.getString("idStr");
            // One sequence value is used both as the new document id and as its bramezoUID,
            // linking the two.
            int thread_id_seq = m_mongoMgr.getSequenceNextVal("thread_id_seq");
            BasicDBList filteredHashTagList = (event.getBasicDBList("filteredHashTagList")==null)?new BasicDBList():event.getBasicDBList("filteredHashTagList");
            BasicDBList filteredRuleType = (event.getBasicDBList("filteredRuleType")==null)?new BasicDBList():event.getBasicDBList("filteredRuleType");
            BasicDBList rowIds = event.getBasicDBList("rowIds");
            
            reqiredInfo.append("filePath", filePath);
            reqiredInfo.append("fileName", allDownloadedFileNames);
            reqiredInfo.append("parentId", parentThreadId);
            reqiredInfo.append("bramezoUID", thread_id_seq);
            reqiredInfo.append("downloadedWhileScrubbed", downloadedWhileScrubbed);
            reqiredInfo.append("rowIds", rowIds);
            reqiredInfo.append("filteredHashTagList", filteredHashTagList);
            reqiredInfo.append("filteredRuleType", filteredRuleType);

            BasicDBObject configData = new BasicDBObject();

            BasicDBObject insertObject = new BasicDBObject();  //Table:: Thread

            // The history entry is a public thread document with bundleId 2064 and template
            // 1002064, holding the file list and the filters used.
            insertObject.append("templateId", 1002064);
            insertObject.append("bundleId", 2064);

            insertObject.append("ownerId", ownerIdStr);

            insertObject.append("name", "DownloadHistory");

            insertObject.append("recentData", reqiredInfo);

            insertObject.append("configData", configData);

            insertObject.append("id", thread_id_seq);

            insertObject.append("active", true);

            insertObject.append("isTrash", false);

            insertObject.append("truncated", false);

            insertObject.append("singleTon", "true");

            insertObject.append("isPublicThread", true);

            insertObject.append("modifiedOn", new Date());

            insertObject.append("createdAt", new Date());

            insertObject.append("recipients", new BasicDBList());

            insertObject.append("documents", new BasicDBList());

            insertObject.append("dashboards", new BasicDBList());

            m_mongoMgr.insertIntoCollection("thread", insertObject);
            
            

        } catch (Exception e) {
                e.printStackTrace();
        }
    }
    
    
   private void addComment(SXSSFWorkbook workbook, Sheet sheet, int rowIdx, int colIdx, 
            Cell cell, String errorType, String commentText, ArrayList<String> hashTag, 
            BasicDBList filteredHashTagList, XSSFCellStyle style1, XSSFCellStyle style2,
            XSSFCellStyle style3, XSSFCellStyle style4 ){
        
         // The hash tag list is shown first as text, for example "HashTag :[Format]" and then the
         // comment text on the next line.
         String newCommentText = "HashTag :"+hashTag.toString()+"\n"+commentText;
         
         CreationHelper factory = workbook.getCreationHelper();
            ClientAnchor anchor = factory.createClientAnchor();
            // The comment box covers 7 columns and 7 rows starting at the cell, which sets its
            // size when shown.
            anchor.setCol1( cell.getColumnIndex() );
            anchor.setCol2( cell.getColumnIndex() + 7 );
            anchor.setRow1( rowIdx );
            anchor.setRow2( rowIdx + 7 );

            // createDrawingPatriarch is called for each comment and shares one drawing per sheet,
            // so earlier comments on the sheet are kept.
            Drawing drawing = sheet.createDrawingPatriarch();
            Comment comment = drawing.createCellComment( anchor );
            // The hash tag heading is added only when the cell has at least one tag; otherwise the
            // plain comment text is used.
            comment.setString(factory.createRichTextString(hashTag.size()>0? newCommentText:commentText));
            cell.setCellComment( comment );
            
            // highlight the cell with the style that belongs to its error type
            if(errorType.equals("Data Level")){
                cell.setCellStyle( style1 );
            }
            else if(errorType.equals("Business Logic Level")){
                cell.setCellStyle( style2 );
            }
            else if(errorType.equals("Timeliness Test")){
                cell.setCellStyle( style3 );
            }
            else if(errorType.equals("Audit Level")){
                cell.setCellStyle( style4 );
            }
    }
   
}

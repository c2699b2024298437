package com.bramezo.customLanding.scrubber.OOB;

import applicationLogger.LoggerManager;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.ning.http.client.AsyncHttpClient;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;
import java.io.FileWriter;
import javax.script.ScriptEngine;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;

/**
 * Holds the mutable state of one scrubber run: counters, row and sheet flags, column metadata and
 * rule scripts kept as Mongo BasicDBObject and BasicDBList. Getters return the live collections,
 * not copies, so callers that mutate a returned list or object change this manager's state
 * directly.
 */
public class ScrubberManager extends ServiceManager {

    private LoggerManager LOGGER;
    /**
     * Static, so this one counter is shared by every ScrubberManager instance rather than kept per
     * run.
     */
    public static int scrubberReqCount = 0;
    private SharedStringsTable sst;
    private StylesTable st;
    private ActionEvent inputData;
    /**
     * Starts empty; this class declares only a getter for it, so it reads as an empty string until
     * something else assigns it.
     */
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
    /**
     * Starts null, so readers of getErrorType must handle null until setErrorType has been called.
     */
    private String errorType=null;
    // Audit Validation for Business Rule
    private int auditBLogicErrorCount=0;
    private BasicDBList errList = new BasicDBList();
    private BasicDBObject rule = new BasicDBObject();
    private boolean Blank = false;
    private boolean isError = false;
    private BasicDBObject rowData= new BasicDBObject();
    private BasicDBList each100Row =new BasicDBList();
    private BasicDBList eachColumnINfo =new BasicDBList();
    private BasicDBList newEachColumnINfo =new BasicDBList();
    /**
     * The schema counts as valid until something sets this to false.
     */
    private boolean isValidSchema=true;
    private boolean isLastRow=false;
    /**
     * Starts true because no row has been handled when the manager is created.
     */
    private boolean isFirstRow=true;
    private boolean isErrorRow=false;
    private boolean isBlankRow=false;
    private String filePath=null;
    /**
     * Starts true, so a sheet reads as blank until a caller clears the flag.
     */
    private boolean isBlankSheet=true;
    /**
     * Starts true so the first sheet handled is treated as the first sheet.
     */
    private boolean isFirstSheet=true;
    private BasicDBObject AllRowData =new BasicDBObject();
    private ScriptEngine scriptEngine =null;
    private  int totalRowCount=0;
    /**
     * Static and built when the class loads, so one HTTP client is shared by every instance and
     * every run.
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
     * A single space, not an empty string, so comparisons against it do not match "".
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
     * Static, so every instance reads the same mapping table, and setDataMappingTable replaces it
     * for all of them at once.
     */
    private static BasicDBObject dataMappingTable=new BasicDBObject();
    private BasicDBObject storeAllRowData=new BasicDBObject();
    /**
     * A primitive with no initializer, so it reads false until setWhiteSpaceAllowed is called.
     */
    private boolean whiteSpaceAllowed;
    /**
     * Boxed Boolean, so a null passed to the setter is stored and returned as is, and callers that
     * unbox the getter's result would then throw.
     */
    private Boolean isETLRequired=false;
    private Boolean isEtlReqForDataPooling=false;
    /**
     * The manager only holds this writer through getFr and setFr; nothing in this class opens,
     * flushes or closes it.
     */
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
     * Public as well as having accessors, so it can be changed directly without going through
     * setOutOfScopeRowValidation.
     */
    public boolean outOfScopeRowValidation=false;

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

    /**
     * Swaps in a fresh object rather than clearing the old one, so any reference obtained earlier
     * from getRowWiseAllErrorCount keeps its old counts.
     */
    public void initRowWiseErrorCount(){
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

    /**
     * Returns the shared static table, so changes made through it are seen by every instance.
     */
    public static BasicDBObject getDataMappingTable() {
        return dataMappingTable;
    }

    public static void setDataMappingTable(BasicDBObject obj) {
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

    /**
     * Despite the setter name, this appends one date to the existing list instead of replacing it.
     * Repeated and duplicate dates accumulate until initialDateErrorList is called.
     */
    public void setDateErrorList(String date) {
        this.dateErrorList.add(date);
    }

    /**
     * Replaces the list with a new empty one, so a list returned earlier by getDateErrorList keeps
     * its old entries and stops tracking later additions.
     */
    public void initialDateErrorList() {
        this.dateErrorList = null;
        this.dateErrorList = new BasicDBList();
    }

    /**
     * An int with no initializer, so it reads 0 until setParentId is called.
     */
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

    /**
     * Business-logic errors are counted here apart from auditBLogicErrorCount, which has its own
     * accessors.
     */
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

    /**
     * initialNewEachColumnInfo runs before the assignment, so the field always ends up holding the
     * argument, whatever that call set.
     */
    public void setNewEachColumnINfo(BasicDBList newEachColumnINfo) {
        initialNewEachColumnInfo();
        this.newEachColumnINfo = newEachColumnINfo;
    }

    public BasicDBObject getAllRowData() {
        return AllRowData;
    }

    /**
     * The argument is stored by reference, so later changes the caller makes to it show up here.
     */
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

    /**
     * Returns the stored event itself; this class does not copy it on set or get.
     */
    public ActionEvent getInputData() {
        return inputData;
    }

    /**
     * tError is separate from errorCount; each has its own getter and setter and neither updates
     * the other.
     */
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

    /**
     * There is no setter; callers fill and clear this list through the returned reference.
     */
    public BasicDBList getEach100Row() {
        return each100Row;
    }

}

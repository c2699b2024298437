/*
 * Runs the spreadsheet scrubbing workflow and carries each run's state: counters, row and column
 * buffers, script maps and repeated-column settings, all reached through accessors. parseExcelData
 * and landingFromPentaho log to a daily file and hand a fresh instance to
 * ScrubberService.parseExcel. When auto-publish is asked for, CreateExcelSheetFromDB rebuilds the
 * file from row documents (bundleId 2025) in the "thread" collection and marks the parent thread
 * (bundleId 2024) published. Other handlers build error workbooks, soft-delete error rows, export
 * and import rule threads as JSON files, and call remote ETL or publish endpoints through one
 * shared static AsyncHttpClient. Connection settings come from the decrypted
 * MongoConfig.properties file.
 */
package com.bramezo.customLanding.scrubber;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCursor;
import com.mongodb.util.JSON;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.MessagingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Future;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.bson.Document;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.jsoup.Jsoup;

public class ScrubberManager extends ServiceManager {



	/**
	 * Handed unchanged to every ScrubberService this class builds; no method in this class assigns
	 * them.
	 */
	private SharedStringsTable sst;
	private StylesTable st;
	public ActionEvent inputData;
	public String sheetName ="";
	/**
	 * The counters and flags from here on are public and also have setters. This class's own
	 * methods touch them only through those accessors, so their meaning during a run is set by
	 * whoever drives the parse.
	 */
	public int count = 0;
	public int rowCount = 0;
	public int currentRowNo = 0;
	public int indexCount = 0;
	public int errorCount = 0;
	public int tError = 0;
	public int schemaErrorCount = 0;
	public int bLogicErrorCount = 0;
	public int dataErrorCount = 0;
	public String errorType = null;
	public int auditBLogicErrorCount = 0;
	public BasicDBList errList = new BasicDBList();
	public BasicDBObject rule = new BasicDBObject();
	public boolean Blank = false;
	public boolean isError = false;
	public BasicDBObject rowData = new BasicDBObject();
	/**
	 * Grows through the two setEach100Row overloads, which append rather than replace, until
	 * initialEach100Row swaps in an empty list.
	 */
	public BasicDBList each100Row = new BasicDBList();
	/**
	 * setEachColumnInfo(BasicDBList) resets this list and then copies elements into it, while
	 * setEachColumnInfo(BasicDBObject) appends one cell object after deriving its isError flag.
	 */
	public BasicDBList eachColumnINfo = new BasicDBList();
	public BasicDBList newEachColumnINfo = new BasicDBList();
	public boolean isValidSchema = true;
	public boolean isLastRow = false;
	public boolean isFirstRow = true;
	public boolean isErrorRow = false;
	public boolean isBlankRow = false;
	public String filePath = null;
	public boolean isBlankSheet = true;
	public boolean isFirstSheet = true;
	public BasicDBObject AllRowData = new BasicDBObject();
	/**
	 * One engine per instance, created by the constructor; addMomentLibToSriptEngine evaluates a
	 * helper script into it before any rule script runs.
	 */
	public ScriptEngineManager ScriptManager = null ;
	public ScriptEngine scriptEngine = null;
	public int totalRowCount = 0;

	private static Logger LOGGER		= LoggingManager.getLoggerByName("bramezo");

	/**
	 * Static, so every instance and every request shares one client; AsyncPublishUniverseService
	 * and callETLService both send through it.
	 */
	public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

	BasicDBList allColNames = new BasicDBList();
	BasicDBList allColHeaderNames = new BasicDBList();
	BasicDBObject allDataScript = new BasicDBObject();
	BasicDBObject allBusinessScript = new BasicDBObject();
	BasicDBList  ruleThread = new BasicDBList();
	BasicDBObject colIndex = new BasicDBObject();
	BasicDBObject uniqCols = new BasicDBObject();
	BasicDBObject allAuditBusinessScript = new BasicDBObject();
	BasicDBObject hasAuditBusinessLogicAll = new BasicDBObject();
	BasicDBObject auditValidationThread = new BasicDBObject();
	BasicDBObject allUniqHashObj = new BasicDBObject();
	BasicDBObject allUniqMapObj = new BasicDBObject();	
	BasicDBList dateErrorList = new BasicDBList();
	public String extension = "";
	public boolean isExtraCol = false;
	int parentId;
	/**
	 * getValue writes this single space for null or blank values, so every column of a
	 * tab-separated line keeps a non-empty placeholder.
	 */
	private static final String BLANK_STRING = " ";
	private boolean isMultiple = false;  
	private boolean isMultiPaired = false;
	private boolean isMultiPairedSingleoccurrence = false;
	private BasicDBList multipleCols = new BasicDBList();
	private BasicDBList multiPairedCols = new BasicDBList();
	private BasicDBObject occurrence = new BasicDBObject();
	private BasicDBList repetationColsHeader = new BasicDBList();
	private BasicDBList repetationColsName = new BasicDBList();
	private BasicDBList repetationColsIndex = new BasicDBList();
	private BasicDBList multiPairedColsHeader = new BasicDBList();
	private BasicDBObject multiPairedDataScript = new BasicDBObject();
	private BasicDBObject multiPairedBusinessScript = new BasicDBObject();
	private BasicDBObject multiPairedUniqColData = new BasicDBObject();
	public BasicDBObject allowedDataType = new BasicDBObject();
	/**
	 * Static, so the setter replaces the table for every instance at once, including those serving
	 * other requests.
	 */
	public static BasicDBObject dataMappingTable = new BasicDBObject();
	public Boolean isETLRequired = false;
	/**
	 * Only reached through getFr and setFr; the parse handlers below open their own local writers
	 * on the daily log file instead.
	 */
	public FileWriter fr;
	public String univeraseFileName = "";
	public String universeType = "";
	public String universeCategory = "";
	public int universeYear = 0;
	public String userName = "";
	public String userId = "";


	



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
		return fr;
	}

	public void setFr(FileWriter fr) {
		this.fr = fr;
	}

	public Boolean getIsETLRequired() {
		return isETLRequired;
	}

	public void setIsETLRequired(Boolean isETLRequired) {
		this.isETLRequired = isETLRequired;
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

	public static void setDataMappingTable(BasicDBObject dataMappingTable) {
		ScrubberManager.dataMappingTable = dataMappingTable;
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



	public BasicDBList  getMultipleCols() {
		return multipleCols;
	}



	public void setMultipleCols(BasicDBList multipleCols) {
		this.multipleCols = multipleCols;
	}



	public BasicDBList  getMultiPairedCols() {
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
	 * Appends one date string to the list rather than replacing it; initialDateErrorList is the
	 * way to empty it.
	 */
	public void setDateErrorList(String date) {
		dateErrorList.add(date);
	}
	/**
	 * Installs a new list, so a reference taken earlier from getDateErrorList keeps the old
	 * entries.
	 */
	public void initialDateErrorList()
	{
		dateErrorList = null;
		dateErrorList = new BasicDBList();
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
	 * The empty list made by initialNewEachColumnInfo is at once replaced by the argument, so the
	 * field ends up holding the caller's own list and later changes made by the caller show
	 * through.
	 */
	public void setNewEachColumnINfo(BasicDBList newEachColumnINfo) {
		this.initialNewEachColumnInfo();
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

	/**
	 * Appends every element of the given list to the current buffer; it does not replace the
	 * buffer.
	 */
	public void setEach100Row(BasicDBList eachRowInfo) {
		this.each100Row.addAll( eachRowInfo);
	}

	public void setEach100Row(BasicDBObject eachRowInfo) {
		this.each100Row.add(eachRowInfo);
	}


	public void initialEach100Row() {
		this.each100Row = new BasicDBList();
	}



	public BasicDBList getEachColumnInfo() {
		return eachColumnINfo;
	}

	/**
	 * Resets the field to a new list before copying, so later additions or removals on the
	 * argument list do not reach this one, though the element objects are shared.
	 */
	public void setEachColumnInfo(BasicDBList eachColumnINfo) {
		this.initialEachColumnInfo();
		this.eachColumnINfo.addAll(eachColumnINfo);

	}

	/**
	 * errorDesc must be present: a missing key makes getString return null and the equals call
	 * throws. isError becomes true unless the description is empty or "success" in any case, so
	 * "Invalid date" gives true and "SUCCESS" gives false.
	 */
	public void setEachColumnInfo(BasicDBObject eachColumnInfo) {
		// Writes the value back in its string form, so a non-string errorDesc is stored as text
		// from here on.
		eachColumnInfo.put("errorDesc",eachColumnInfo.getString("errorDesc"));
		eachColumnInfo.put("isError", !(eachColumnInfo.getString("errorDesc").equals("") || eachColumnInfo.getString("errorDesc").equalsIgnoreCase("success")));
		this.eachColumnINfo.add(eachColumnInfo);

	}

	public void initialEachColumnInfo() {

		this.eachColumnINfo =null;
		this.eachColumnINfo = new BasicDBList();
	}
	public void initialNewEachColumnInfo() {

		this.newEachColumnINfo =null;
		this.newEachColumnINfo = new BasicDBList();
	}


	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getIndexCount() {
		return indexCount;
	}

	public void setIndexCount(int indexCount) {
		this.indexCount = indexCount;
	}

	public BasicDBList getErrList() {
		return errList;
	}

	public void setErrList(BasicDBList errList) {
		this.errList = errList;
	}

	public BasicDBObject getRule() {
		return rule;
	}

	public void setRule(BasicDBObject rule) {
		this.rule = rule;
	}

	public boolean isBlank() {
		return Blank;
	}

	public void setBlank(boolean blank) {
		Blank = blank;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public BasicDBObject getRowData() {
		return rowData;
	}

	/**
	 * Keyed by cell address, so a second value for the same address replaces the first.
	 */
	public void setRowData(String cellAddr, String cellVal) {
		this.rowData.put(cellAddr, cellVal);
	}
	public void initRowData() {
		this.rowData= new BasicDBObject();
	}

	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	/**
	 * The order matters: the engine must exist before the helper script is evaluated into it.
	 */
	public ScrubberManager() throws Exception{
		intializeScriptEngine();
		addMomentLibToSriptEngine();
	}
	
	public void intializeScriptEngine(){
	    ScriptManager = new ScriptEngineManager();
		// getEngineByName returns null when the runtime has no JavaScript engine. The eval in
		// addMomentLibToSriptEngine then fails, and its catch only prints the trace.
		scriptEngine = ScriptManager.getEngineByName("JavaScript");

	}
	
	/**
	 * Reads the helper script from a fixed folder under the application root. Any failure, whether
	 * a missing file or a null engine, is caught and printed, so the declared exceptions never
	 * escape and the constructor still completes.
	 */
	public void addMomentLibToSriptEngine() throws IOException, ScriptException {
		try{
				String FS = File.separator;
				String momentFile = AbsolutePath.getInstance().getPath() + FS +"bramezo"+FS+"lib"+FS+"plugins"+FS+"momentJS"+FS+"js"+FS+"moment.min.js";
				try (Reader reader = new FileReader(momentFile)) {
					scriptEngine.eval(reader); 
				}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	public ScriptEngine getScriptEngine() {
		return scriptEngine;
	}

	/**
	 * The log file name carries the day in dd-MM-yyyy form, and the writer opens in append mode,
	 * so every run of the same day adds to one file. The writer is handed to parseExcel, which
	 * records its own progress in it.
	 */
	public void parseExcelData(ActionEvent event) throws Exception {
		Calendar cal = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		File logFile = new File(AbsolutePath.getInstance().getPath()+"/LOGGER/scrubberParsingLog-"+currentDate+".txt");
		FileWriter fr 		= new FileWriter(logFile, true);
		fr.append("\n\r");
		fr.append("************************************ INFO *********************************");
		fr.append("\n\r");
		fr.append("Successfully Landed to the Parsing Function,"+new Date());
		HttpSession session = event.getSession(false);
		// A negative interval means the servlet session never times out, which keeps it alive for
		// the whole parse.
		if(session != null)
			session.setMaxInactiveInterval(-1); //Tomcat setting Parameter
		// A new instance gives the service its own counters, buffers and script engine, so state
		// from this object or from an earlier run does not leak into this parse.
		ScrubberManager manager = new ScrubberManager();//Initialize Scriptmanager Instance
		System.out.println("cursor landing on getExcelData---->"+ new Date());
		ScrubberService service = new ScrubberService(sst,st,manager);

		int tCount  = service.parseExcel(event,fr);

		// The publish step runs only when parseExcel returns zero or less and isAutoPublish is
		// "true" in any case; Boolean.parseBoolean treats a missing parameter as false.
		if(tCount <= 0 ){
			boolean isAutoPublish = Boolean.parseBoolean(event.getParameter("isAutoPublish"));
			if(isAutoPublish) {
				CreateExcelSheetFromDB(event);
				return; // the publish step has already ended the session
			}
		}


		// Reached when no auto-publish happened; the session kept open for the parse is ended
		// here.
		if(session != null)
			session.invalidate();

	}

	/**
	 * Works out which file to scrub and rewrites the filePath parameter before calling
	 * parseExcelData. A session must exist because its userId is printed. universeYear must parse
	 * as an int, and etl_status must be present.
	 */
	public void landingFromPentaho(ActionEvent event) throws Exception{
		System.out.println("*************************************************landingFromPentaho *******************"+new Date());
		Calendar cal = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		File logFile = new File(AbsolutePath.getInstance().getPath()+"/LOGGER/scrubberParsingLog-"+currentDate+".txt");
		FileWriter fr 		= new FileWriter(logFile, true);
		fr.append("\n\r");
		fr.append("landingFromPentaho() is called from the ETL and Scrubbing Started, "+new Date());
		HttpSession session = event.getSession(false);
		System.out.println("User Id ------------------------------------->"+session.getAttribute("userId"));
		String fp = event.getParameter("filePath");
		String fileName = event.getParameter("fileName");
		int universeYear = Integer.parseInt(event.getParameter("universeYear"));
		String universeType = event.getString("universeType");
		String universeCategory = event.getString("universeCategory");
		String etl_status = event.getParameter("etl_status");
		String etlFilePath = event.getParameter("etlFilePath");
		fr.append("\n\r");
		fr.append("Incoming Parameter Details ->");
		fr.append("\n\r");
		fr.append("filePath --------------->"+ fp);
		fr.append("\n\r");
		fr.append("fileName --------------->"+ fileName);
		fr.append("\n\r");
		fr.append("universeYear --------------->"+ universeYear);
		fr.append("\n\r");
		fr.append("universeType --------------->"+ universeType);
		fr.append("\n\r");
		fr.append("universeCategory --------------->"+ universeCategory);
		fr.append("\n\r");
		fr.append("etl_status----------------->"+etl_status);

		System.out.println("filePath --------------->"+ fp);
		System.out.println("fileName --------------->"+ fileName);
		System.out.println("universeYear --------------->"+ universeYear);
		System.out.println("universeType --------------->"+ universeType);
		System.out.println("universeCategory --------------->"+ universeCategory);
		System.out.println("etl_status----------------->"+etl_status);
		
		// With etl_status "ok" the file is read from etlFilePath joined with fileName. In both
		// branches any "+" in the path becomes a space before the path is stored back on the
		// event.
		if(etl_status.equalsIgnoreCase("ok")){

			fr.append(	"Parsing after Sanitization ------------------>" );

			System.out.println("etlFilePath--->"+etlFilePath+"/"+ fileName);
			System.out.println(	"Parsing after Sanitization ------------------>" );
			fr.append("\n\r");
			fr.append("etlFilePath--->"+etlFilePath+"/"+ fileName);
			fr.append("\n\r");
			String newFilePath = etlFilePath+"/"+fileName;
			event.setParameter("filePath", newFilePath.replace("+", " "));
			// Closing flushes this writer's text into the log before parseExcelData opens its own
			// appending writer on the same file, so the two writers' entries do not interleave.
			fr.close();
			parseExcelData(event);

		} else {

			// The last dot-separated piece is checked for "xlsx". For fp "/in/a.xlsx" the path is
			// kept as it is. For fp "/in/batch" the split yields only "/in/batch", no "xlsx" is
			// found, and the path becomes "/in/batch/" plus fileName.
			String[] strArr = fp.split("\\.");
			String exten = strArr[strArr.length-1];
			exten = exten.toLowerCase();
			boolean isFound = (exten.indexOf("xlsx") != -1);
			fp = (isFound)?fp:fp+"/"+fileName;
			System.out.println(	"Normal Parsing without Sanitization for file------------------>"+fp);
			fr.append("\n\r");
			fr.append(	"Normal Parsing without Sanitization ------------------>"+fp );
			fr.append("\n\r");
			event.setParameter("filePath", fp.replace("+", " "));
			fr.close();
			parseExcelData(event);
		}
		
	

	}
	
	/**
	 * Rebuilds the scrubbed file from the stored row documents and then marks the parent thread
	 * published. Every exception is caught and logged, and the session is invalidated in all
	 * cases, including after a failure.
	 */
	public void CreateExcelSheetFromDB(ActionEvent event)  {
		try{
			// KPI rules run first, because KPIRuleExecution appends KPI cells to each row's
			// dataGrid, which the loop below then reads.
			Boolean hasKPIRule = Boolean.parseBoolean(event.getParameter("hasKPIRule"));
            if(hasKPIRule){
			KPIRuleExecution(event);
            }
			Date startDate = new Date();
			// The threadId parameter wins; when it is absent, parentId is used, and either one
			// must parse as an int.
			int threadId = event.getParameter("threadId") == null?Integer.parseInt(event.getParameter("parentId")):Integer.parseInt(event.getParameter("threadId")); 

			BasicDBObject query = new BasicDBObject().append("bundleId", 2025).append("recentData.parentId",threadId).append("isTrash", false);
			BasicDBObject projections = new BasicDBObject("recentData", 1);
			String fileName = event.getParameter("fileName");
			// An empty publishFolder falls back to filePath. The folder and the file name are
			// joined by plain concatenation, so the folder must end with a separator.
			String filePath = event.getParameter("publishFolder").equals("")?event.getParameter("filePath"):event.getParameter("publishFolder");
			// Splits only on the last dot, so "report.v2.xlsx" gives "report.v2" and "xlsx". A
			// name without a dot leaves no second element, and the later index fails into the
			// outer catch.
			String[] extention = fileName.split("\\.(?=[^\\.]+$)");
			BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1).append("recentData.rowId", 1);
			MongoCursor cursor =  MongoDBManager.getInstance().findAll(query, projections, sort, -1, -1, "thread",new  BasicDBList());
			int r = 0;
			// A streaming workbook that keeps a window of 100 rows in memory and flushes older
			// rows out, so large universes do not have to fit in memory.
			Workbook wb = new SXSSFWorkbook(100);
			Sheet sh =null;
			Row row = null;
			String prvSheetName = "";
			BasicDBList newData = new BasicDBList();
			int colSize = 0;
			try{
			while(cursor.hasNext()){
				System.out.println("Row No-->"+r);
				Document  docObj = (Document) cursor.next();
				BasicDBObject obj = new BasicDBObject();
				obj = BasicDBObject.parse(docObj.toJson());
				BasicDBObject object = (BasicDBObject) obj.get("recentData");
				BasicDBList dataList = (BasicDBList) object.get("dataGrid");
				String curSheetName = object.getString("sheetName");
				if(extention[1].equals("xlsx")){
					System.out.println("Row No-->"+r);
					// A new sheet starts whenever the sheet name changes, and the row counter is
					// reset. Rows of one sheet must therefore arrive together in the rowId sort
					// order, because the workbook refuses a second sheet with a name it already
					// has.
					if(!prvSheetName.equals("")&&prvSheetName.equals(curSheetName)){
						row = sh.createRow(r);
					}
					else
					{
						sh =  wb.createSheet(curSheetName);
						r = 0;
						row = sh.createRow(r);

					}
					prvSheetName = curSheetName;
					for(int i = 0; i < dataList.size(); i++){
						BasicDBObject cellData = (BasicDBObject) dataList.get(i);
						// getBoolean yields false when the key is absent, so only cells marked
						// isKPICol are left out of the xlsx output; the tab-separated branch
						// writes every cell.
						boolean isKPICol = cellData.getBoolean("isKPICol");
						if(!isKPICol){
						Cell cell = row.createCell(i);
						String value = cellData.getString("cellValue");
						cell.setCellValue(value);
						}
					}
				}else{
					// Every row's values go into one flat list, and colSize ends as the size of
					// the last row read; getTabSeparatedFile cuts the flat list back into lines of
					// that width.
					colSize = dataList.size();
					for(int i = 0; i < colSize; i++){
						BasicDBObject cellData = (BasicDBObject) dataList.get(i);
						String value = cellData.getString("cellValue");
						newData.add(value);
					}
				}

				++r;
			}
			} finally {
				cursor.close();
			}
			if(extention[1].equals("xlsx")){
				try (FileOutputStream out = new FileOutputStream(filePath+fileName)) {
					wb.write(out);
				}
			}
			else
			{
				getTabSeparatedFile(newData,fileName,filePath,colSize);

			}
			System.out.println("=======>>Universe file published, "+"Started At--> "+startDate+",  Finished at-->"+ new Date());
			// Records the joined publish path on the parent thread; updateMainThread only matches
			// a parent whose isPending is the string "false".
			updateMainThread(threadId,filePath+fileName);

		}catch(Exception e){
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		HttpSession session = event.getSession(false);
		if(session != null)
			session.invalidate();

	}
	
	/**
	 * Loads the parent thread's category, type and year and finds the single active KPI rule
	 * thread (bundleId 3000) that matches them. If no rule thread is found, nothing happens.
	 * Otherwise each child row with rowId above zero gets one extra cell per KPI rule, and its
	 * whole dataGrid is overwritten.
	 */
	public void KPIRuleExecution(ActionEvent event) throws Exception {
		System.out.println("KPIRuleExecution ------------------------------>");
		int threadId = event.getParameter("threadId") == null?Integer.parseInt(event.getParameter("parentId")):Integer.parseInt(event.getParameter("threadId"));
		BasicDBObject prentThreadData = m_mongoMgr.findOne(new BasicDBObject("id", threadId).append("isTrash", false), "thread");
		BasicDBObject parentRecentData = (BasicDBObject)prentThreadData.get("recentData");
		String universeCategory = parentRecentData.getString("universeCategory");
		String universeType = parentRecentData.getString("universeType");
		int universeYear = Integer.parseInt(parentRecentData.get("universeYear").toString());
		BasicDBObject query = new BasicDBObject("bundleId",3000).append("recentData.universeCategory", universeCategory).append("recentData.universeType",universeType).append("recentData.universeYear", universeYear).append("recentData.active","Yes").append("isTrash", false);
		BasicDBObject KPIRulethread = MongoDBManager.getInstance().findOne(query, "thread");
		if(!KPIRulethread.isEmpty()){
		BasicDBObject KPIRuleRecentData = (BasicDBObject)KPIRulethread.get("recentData");
		BasicDBList KPIRulesList = (BasicDBList)KPIRuleRecentData.get("KPIRulesGrid");
		BasicDBList latestDataList = new BasicDBList();
		// Created once outside the row loop and reused, so each row's cells overwrite the entries
		// under the same column names before the scripts run.
		BasicDBObject dataRowObj = new BasicDBObject();
	    MongoCursor mCursor = m_mongoMgr.findAll(new BasicDBObject("recentData.parentId",threadId).append("isTrash",false), new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
	    try{
	    	while(mCursor.hasNext()){
	    		
			Document  docObj = (Document) mCursor.next();
			BasicDBObject obj = new BasicDBObject();
			obj = BasicDBObject.parse(docObj.toJson());
			BasicDBObject object = (BasicDBObject) obj.get("recentData");
			BasicDBList dataList = (BasicDBList) object.get("dataGrid");
			// A shallow copy that receives the new KPI cells while dataList is being walked; the
			// existing cell objects are shared between both lists.
			latestDataList = (BasicDBList)dataList.clone();
			int rowId = object.getInt("rowId");
			if(rowId>0){
			int id = obj.getInt("id");
			for(Object data :dataList){
				BasicDBObject singleDataObj = (BasicDBObject)data;
				dataRowObj.append(singleDataObj.getString("excelColName"), singleDataObj.getString("cellValue"));
			}
			for(Object KpiObj : KPIRulesList){
				BasicDBObject KPIRulesObj = (BasicDBObject)KpiObj;
				String KPIScript = KPIRulesObj.getString("KPIScript");
				String columnName = KPIRulesObj.getString("columnName");
				String headerText = KPIRulesObj.getString("headerText");
				// A fresh manager per rule means each script runs in a new engine with the helper
				// script loaded again, so no variables carry over from one rule script to the
				// next.
				ScrubberManager manager = new ScrubberManager();//Initialize Scriptmanager Instance
				ScrubberService ser = new ScrubberService(sst,st,manager);
				String errorMsg = ser.executeBusinessLogic(dataRowObj, KPIScript);
				// Only the exact result "Script Error" counts as a failure and gets the "KPI
				// Level" error type. Any other returned text is stored as the KPI cell's value.
				Boolean isError = errorMsg.equals("Script Error");
				String errorType = isError ? "KPI Level" : "";
				BasicDBObject tempObj = new BasicDBObject();
				// The address is the column name followed by the row id, so column "KPI1" on row 7
				// gives "KPI17". colIndex is always 0 for these added cells.
				tempObj.append("isError", isError).append("errorDesc", "").append("isKPICol", true).append("excelColName", columnName).append("errorType", errorType).append("colHeader", headerText).append("colIndex", 0).append("cellAddress", columnName+rowId).append("cellValue", errorMsg);
				latestDataList.add(tempObj);				
			}
			// Replaces the entire dataGrid with the copy that holds the added KPI cells, matched
			// by the row document's own id.
			m_mongoMgr.update(new BasicDBObject("id", id), new BasicDBObject("$set",new BasicDBObject("recentData.dataGrid",latestDataList)), "thread");

			}
		}
		  }
		  finally { 
				mCursor.close(); 
			} 
	}
	}

	/**
	 * Writes the flat value list as lines of colSize tab-separated values with CRLF line ends.
	 * Each value, the last one included, is followed by a tab. Bytes come from the platform's
	 * default charset.
	 */
	public void getTabSeparatedFile(BasicDBList  list,String fileName, String filePath, int colSize){
		String filepath=filePath+fileName;
		File outFile = new File(filepath);
		try {
			FileOutputStream out = new FileOutputStream(outFile);
			String prnt_string="";
			int k=0;
			int l=0;
			int size = list.size();
			int count = size;
			list.iterator();
			// With 5 values and colSize 2 the lines are "a\tb\t", "c\td\t" and "e\t", and the loop
			// stops once l reaches 5. An empty list yields one empty line. colSize must be
			// positive for a non-empty list, since with zero l never advances and the loop never
			// ends.
			while(size>=0){
				for(k=0; k<colSize && l<count; k++){
					prnt_string= getValue(list.get(l),prnt_string);
					l++;
					size--;				
				}
				prnt_string= prnt_string + "\r\n";
				out.write(prnt_string.getBytes()); 
				prnt_string="";
				if(l>=count)
					break;
			}
			out.close();

		}
		catch(FileNotFoundException fnfEx) {
			fnfEx.printStackTrace();
			throw new RuntimeException(fnfEx);
		} 
		catch(IOException ioEx) { 
			ioEx.printStackTrace();
			throw new RuntimeException(ioEx);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Builds an error workbook for a single parent upload. Rows 0 to 3 hold file details, row 4
	 * stays empty, row 5 holds the column headers, and from row 6 on each cell flagged isError
	 * gets its own line. Exceptions are only printed.
	 */
	public void CreateErrorExcelSheet(ActionEvent event){
		System.out.println("Landed at ================================================================================> CreateErrorExcelSheet===================================================>");
		Date startDate = new Date();
		try{
			// to add headers in excel sheet 
			int r = 0; 
			Workbook wb 		= new SXSSFWorkbook(100);
			Sheet sh =null;
			Row row = null;

			BasicDBList colHeaders =  new BasicDBList(); 
			BasicDBList colKeyVal = new BasicDBList(); 
			// BasicDBObject keeps insertion order, so the headers come out as Column, Row, Error
			// Type, Error Details. Each path's prefix before the dot says whether the value comes
			// from the row document or from the cell.
			BasicDBObject errColList1 = new BasicDBObject();
			errColList1.append("Column", "dataGrid.excelColName");
			errColList1.append("Row", "recentData.rowId");
			errColList1.append("Error Type", "dataGrid.errorType");
			errColList1.append("Error Details","dataGrid.errorDesc");

			Set<String> colKeys = errColList1.keySet();
			for(String key: colKeys){
				colHeaders.add(key);
				colKeyVal.add(errColList1.getString(key));
			}

			int currentParentThreadID = Integer.parseInt(event.getParameter("parentId"));
			String filePath = event.getParameter("filePath");
			String fileName = event.getParameter("fileName");
			BasicDBObject query = new BasicDBObject().append("bundleId", 2025).append("recentData.parentId", currentParentThreadID).append("recentData.hasError", true).append("isTrash", false);
			BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
			BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1).append("recentData.rowId", 1);

			BasicDBObject qry = new BasicDBObject("id" , currentParentThreadID);
			// Takes the first match by id; if no parent exists, get(0) throws and the whole export
			// ends in the catch.
			BasicDBObject parentData = (BasicDBObject) MongoDBManager.getInstance().find(qry, projections, null, -1, -1, "thread", new BasicDBList()).get(0);
			BasicDBObject ParentRecentData = (BasicDBObject)parentData.get("recentData");
			String currentSheetName = ParentRecentData.getString("fileName");
			System.out.println("currentSheetName----------->"+currentSheetName);
			sh =  wb.createSheet(currentSheetName);

			// Widths are in 1/256 of a character, giving columns of 10, 8, 18 and 255 characters;
			// 255 is the widest a column can be.
			sh.setColumnWidth(0, 256*10);
			sh.setColumnWidth(1, 256*8);
			sh.setColumnWidth(2, 256*18);
			sh.setColumnWidth(3, 256*255);

			Font font = sh.getWorkbook().createFont();
			font.setFontName("Arial");
			font.setBold(true);
			font.setColor(IndexedColors.BLACK.index);
			CellStyle style = sh.getWorkbook().createCellStyle();
			style.setFont(font);
			style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index); 
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND); 
			r = 0;
			// Four rows by four columns: columns 0 and 1 stay empty, column 2 holds the label and
			// column 3 the parent's value, and every cell gets the bold grey style.
			for(int l = 0; l<4; l++){

				row = sh.createRow(l);
				for(int m = 0; m<4; m++){
					Cell cell = row.createCell(m);
					switch(m){
					case 0:
						cell.setCellValue("");
						break;
					case 1:
						cell.setCellValue("");
						break;
					case 2:
						switch(l){
						case 0:	cell.setCellValue("File Name:");
						break;
						case 1:	cell.setCellValue("Category:");
						break;
						case 2:	cell.setCellValue("Type:");
						break;
						case 3:	cell.setCellValue("Year:");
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

			row = sh.createRow(5);
			for(int x = 0; x<colHeaders.size(); x++){

				Cell headerCell = row.createCell(x);
				headerCell.setCellValue(colHeaders.get(x).toString());
				headerCell.setCellStyle(style);

			}

			MongoCursor cursor =  MongoDBManager.getInstance().findAll(query, projections, sort, -1, -1, "thread",new  BasicDBList());
			r = 6 ;
			try{
			while(cursor.hasNext()){
				System.out.println("Error Row No-->"+(r-6));
				Document  docObj = (Document) cursor.next();
				BasicDBObject obj = new BasicDBObject();
				obj = BasicDBObject.parse(docObj.toJson());
				BasicDBObject recentData = (BasicDBObject) obj.get("recentData");
				BasicDBList dataList = (BasicDBList) recentData.get("dataGrid");
				for(int j=0;j<dataList.size();j++){
					BasicDBObject dataGrid = (BasicDBObject) dataList.get(j);
					// A row document can yield several output lines, one per failing cell, so r
					// advances per error rather than per document.
					if(dataGrid.getBoolean("isError"))
					{
						row = sh.createRow(r);
						for(int k = 0; k<colKeyVal.size(); k++){
							Cell dataCell = row.createCell(k);
							String errorColName = colKeyVal.get(k).toString();
							String[] key = errorColName.split("\\.");
							String value = key[0].equals("recentData")?recentData.getString(key[1]):dataGrid.getString(key[1]);
							// A stored value of exactly "0", such as rowId 0, is shown as "NA".
							value   = value.equals("0")?"NA":value;
							// Jsoup drops any HTML markup and keeps the text, so "<b>Bad</b> date"
							// is written as "Bad date".
							dataCell.setCellValue(Jsoup.parse(value).text());
						}
						++r;
					}
				}

			}
			} finally {
				cursor.close();
			}
			System.out.println("filePath+fileName---------------------------------------------->"+filePath+File.separator+fileName);
			// The folder and the name are joined with the platform separator and opened directly,
			// without the resolveInFolder check used by the multi-file export.
			try (FileOutputStream out = new FileOutputStream(filePath+File.separator+fileName)) {
				wb.write(out);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("=======>>Universe Error file Downloaded, "+"Started At--> "+startDate+",  Finished at-->"+ new Date());
	}

	/**
	 * Like CreateErrorExcelSheet, but it covers several uploads listed in fileIdList with one
	 * sheet each, caps the total error count, writes through resolveInFolder and records the
	 * result on the download request thread. The session must exist, because it is invalidated
	 * without a null check.
	 */
	public void CreateErrorExcelSheetFromDB(ActionEvent event) {
		try{
			Date startDate = new Date();
			int threadId  = event.getInt("threadId");
			BasicDBList threadIds=event.getBasicDBList("fileIdList");
			String fileName = event.getParameter("fileName");
			String filePath = event.getString("filePath");
			String ErrorDownloadLimit = event.getString("ErrorDownloadLimit");
			// A missing or empty ErrorDownloadLimit means 200000; any other value must parse as an
			// int.
			int limit = (ErrorDownloadLimit != null && !ErrorDownloadLimit.equals(""))?Integer.parseInt(ErrorDownloadLimit):200000;
			int r = 0;
			// A missing flag becomes "", which falls into the Category/Type labelling below.
			String isUniverseFileUploaded  = event.getString("isUniverseFileUploaded")!=null?event.getString("isUniverseFileUploaded"):"";
			Workbook wb 		= new SXSSFWorkbook(100);
			Sheet sh =null;
			Row row = null;

			BasicDBList colHeaders =  new BasicDBList(); 
			BasicDBList colKeyVal = new BasicDBList(); 
			BasicDBObject errColList1 = new BasicDBObject();
			errColList1.append("Column", "dataGrid.excelColName");
			errColList1.append("Row", "recentData.rowId");
			errColList1.append("Rule Type", "dataGrid.errorType");
			errColList1.append("Error Details","dataGrid.errorDesc");

			Set<String> colKeys = errColList1.keySet();
			for(String key: colKeys){
				colHeaders.add(key);
				colKeyVal.add(errColList1.getString(key));
			}
			System.out.println("threadIds.size()-------->"+threadIds.size());
			int TotalErrors = 0;
			for(int i=0; i< threadIds.size();i++){
				int currentParentThreadID = Integer.parseInt(threadIds.get(i).toString());
				BasicDBObject query = new BasicDBObject().append("bundleId", 2025).append("recentData.parentId", currentParentThreadID).append("recentData.hasError", true).append("isTrash", false);
				BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
				BasicDBObject sort = new BasicDBObject().append("recentData.parentId", 1).append("recentData.rowId", 1);

				BasicDBObject qry = new BasicDBObject("id" , currentParentThreadID);
				BasicDBObject parentData = (BasicDBObject) MongoDBManager.getInstance().find(qry, projections, null, -1, -1, "thread", new BasicDBList()).get(0);
				BasicDBObject ParentRecentData = (BasicDBObject)parentData.get("recentData");

				// Running total against the limit: with limit 1000 and files of 600 and 500
				// errors, the first file makes the total 600 and gets a sheet; the second makes it
				// 1100, so its count is taken back out and the loop stops with a total of 600. A
				// total landing exactly on the limit also stops.
				TotalErrors+=ParentRecentData.getInt("errorCount");

				// stop before the file that would reach the download limit
				if(TotalErrors>=limit ){
					TotalErrors-=ParentRecentData.getInt("errorCount");
					break;
				}
				// Prefixing the loop index keeps sheet names distinct when two uploads share a
				// file name, for example "0_a.xlsx" and "1_a.xlsx".
				String currentSheetName = i+"_"+ParentRecentData.getString("fileName");
				System.out.println("currentSheetName----------->"+currentSheetName);
				sh =  wb.createSheet(currentSheetName);

				sh.setColumnWidth(0, 256*10);
				sh.setColumnWidth(1, 256*8);
				sh.setColumnWidth(2, 256*18);
				sh.setColumnWidth(3, 256*255);

				// A font and a style are created per sheet, so the workbook gains one of each for
				// every file included.
				Font font = sh.getWorkbook().createFont();
				font.setFontName("Arial");
				font.setBold(true);
				font.setColor(IndexedColors.BLACK.index);
				CellStyle style = sh.getWorkbook().createCellStyle();
				style.setFont(font);
				style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index); 
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND); 
				
				String Category = "";
				String type = "";
				String universeCategory = "";
				String universeType = "";
				
				System.out.println("isUniverseFileUploaded====$$$$$>>>"+isUniverseFileUploaded);
				// "No" in any case switches the labels to Part and Section and reads reportingPart
				// and Section from the parent. Anything else uses the universe category and type
				// fields.
				if(isUniverseFileUploaded.equalsIgnoreCase("No")){
					Category = "Part";
					type = "Section";
					universeCategory = "reportingPart";
					universeType = "Section";
				}else{
					Category = "Category";
					type = "Type";
					universeCategory = "universeCategory";
					universeType = "universeType";
				}
				

				r = 0;
				for(int l = 0; l<4; l++){

					row = sh.createRow(l);
					for(int m = 0; m<4; m++){
						Cell cell = row.createCell(m);
						switch(m){
						case 0:
							cell.setCellValue("");
							break;
						case 1:
							cell.setCellValue("");
							break;
						case 2:
							switch(l){
							case 0:	cell.setCellValue("File Name:");
							break;
							case 1:	cell.setCellValue(Category+":");
							break;
							case 2:	cell.setCellValue(type+":");
							break;
							case 3:	cell.setCellValue("Year:");
							break;
							}
							break;
						case 3:
							switch(l){
							case 0:
								// Prefers the stored originalFileName and falls back to fileName
								// when it is absent.
								cell.setCellValue((ParentRecentData.getString("originalFileName") != null)?ParentRecentData.getString("originalFileName"):ParentRecentData.getString("fileName"));
								break;
							case 1:
								cell.setCellValue(ParentRecentData.getString(universeCategory));
								break;
							case 2:
								cell.setCellValue(ParentRecentData.getString(universeType));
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
				for(int x = 0; x<colHeaders.size(); x++){

					Cell headerCell = row.createCell(x);
					headerCell.setCellValue(colHeaders.get(x).toString());
					headerCell.setCellStyle(style);

				}

				MongoCursor cursor =  MongoDBManager.getInstance().findAll(query, projections, sort, -1, -1, "thread",new  BasicDBList());
				r = 6 ;
				try{
				while(cursor.hasNext()){
					System.out.println("Error Row No-->"+(r-6));
					Document  docObj = (Document) cursor.next();
					BasicDBObject obj = new BasicDBObject();
					obj = BasicDBObject.parse(docObj.toJson());
					BasicDBObject recentData = (BasicDBObject) obj.get("recentData");
					BasicDBList dataList = (BasicDBList) recentData.get("dataGrid");
					for(int j=0;j<dataList.size();j++){
						BasicDBObject dataGrid = (BasicDBObject) dataList.get(j);
						if(dataGrid.getBoolean("isError"))
						{
							row = sh.createRow(r);
							for(int k = 0; k<colKeyVal.size(); k++){
								Cell dataCell = row.createCell(k);
								String errorColName = colKeyVal.get(k).toString();
								String[] key = errorColName.split("\\.");
								String value = key[0].equals("recentData")?recentData.getString(key[1]):dataGrid.getString(key[1]);
								value   = value.equals("0")?"NA":value;
								dataCell.setCellValue(Jsoup.parse(value).text());
							}
							++r;
						}
					}

				}
				} finally {
					cursor.close();
				}
			}
			System.out.println("filePath+fileName---------->"+filePath+fileName);
			// resolveInFolder rejects a name that would land outside filePath, so the workbook is
			// only written inside that folder.
			try (FileOutputStream out = new FileOutputStream(resolveInFolder(filePath, fileName))) {
				wb.write(out);
			}
			System.out.println("=======>>Universe Error file Downloaded, "+"Started At--> "+startDate+",  Finished at-->"+ new Date());
			// The path recorded here is the plain concatenation of folder and name, not the
			// resolved path used for writing.
			updateMainErrorThread(threadId,fileName,filePath+fileName,TotalErrors);
		}catch(Exception e){
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		HttpSession session = event.getSession(false);
		session.invalidate();
	}

	/**
	 * Marks a pending download request (bundleId 2034) as done, storing the path, the error total
	 * and two completion times. Returns the update's result, or false when anything throws.
	 */
	public boolean updateMainErrorThread(int threadId,String fileName,String filePath,int totalErrorCount){
		boolean updated = false;
		try{
		Date date = new Date(System.currentTimeMillis());
		// The ISO form carries the CET zone's offset, such as +01:00 or +02:00, while the second
		// timestamp below uses the JVM's default locale and zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		sdf.setTimeZone(TimeZone.getTimeZone("CET"));
		
		String ISODate = sdf.format(date);
		
		System.out.println("***********************updateMainErrorThread Called***********************");
		// isPending is matched as the string "true", so a document holding a boolean true does not
		// match and stays unchanged.
		DBObject match = new BasicDBObject().append("bundleId",2034).append("recentData.isPending", "true").append("id", threadId);
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		update.append("recentData.isPending","false");
		update.append("recentData.downloadFilePath", filePath);
	    update.append("recentData.totalErrorCount", totalErrorCount);
	    update.append("recentData.downloadCompleteDate",new Date().toLocaleString());
	    update.append("recentData.downloadCompleteDateISODate", ISODate);
		set.put("$set", update);
		updated = MongoDBManager.getInstance().update(match, set,false, false, "thread");
		}
		catch(Exception e){
			LOGGER.error(e.toString());
		}
		return updated;
	}
	/**
	 * Appends one value plus a tab to the line so far. Surrounding whitespace is trimmed, so "  42
	 * " adds "42\t", while null or whitespace-only input adds " \t".
	 */
	public String getValue(Object  value, String prnt_string) {
		String formatedValue ="";
		if(value!= null && value.toString().trim().length()!=0){
			String valStrng = value.toString().trim();

			formatedValue = valStrng; 

		}
		else
		{
			formatedValue = BLANK_STRING;
		}
		prnt_string = prnt_string + formatedValue+"\t";

		return prnt_string;
	}

	/**
	 * Moves an uploaded file into the requested folder under a cleaned name, records it in the
	 * upload collection, and prints a JSON result with success and data, or with an error message.
	 */
	public void uploadDocumentsToFTPfolder(ActionEvent event) throws Exception{
		DBObject responseObject = new BasicDBObject();
		try{
			String fileDestination = event.getString("fileDestination");
			File file = event.getFile("file");
			ObjectNode obj = (ObjectNode) event.getSession().getAttribute("userProfileInfo");
			String filePath = AbsolutePath.getInstance().getPath() ;
			filePath = fileDestination;
			int fileId = m_mongoMgr.getSequenceNextVal("attachment_id_seq");
			if(file!=null){
				String fileName = file.getName();
				// Drops everything from the last underscore up to the extension, so
				// "report_1699.xlsx" is stored as "report.xlsx". A name without an underscore
				// makes substring throw, and the catch reports success false.
				String uploadFileName = fileName.substring(0, fileName.lastIndexOf("_"))+fileName.substring(fileName.lastIndexOf("."));
				String fileStorePath = filePath+ "/"+ uploadFileName;
				File renameFile = new File(fileStorePath);
				if(!renameFile.getParentFile().exists())
					renameFile.getParentFile().mkdirs();
				// renameTo only returns false on failure, so the result is checked and turned into
				// an exception that the catch reports.
				if (!file.renameTo(renameFile))
					throw new Exception("Could not store " + uploadFileName);
				// The record id joins the sequence value and the extension, so 57 with ".xlsx"
				// gives "57.xlsx", while the extension field is stored in upper case as ".XLSX".
				// Owner fields come from the userProfileInfo object kept in the session.
				BasicDBObject uploadConf = new BasicDBObject().append("id", (fileId+fileName.substring(fileName.lastIndexOf("."))))
						.append("name", uploadFileName)
						.append("size", event.getLong("size"))
						.append("extension", fileName.substring(fileName.lastIndexOf(".")).toUpperCase())
						.append("owner", obj.get("idStr").getTextValue())
						.append("ownerEmail",obj.get("primaryEmailId").getTextValue())
						.append("createdAt", new Date())
						.append("tag", event.getString("tag"))
						.append("description", event.getString("description"));
				m_mongoMgr.insertIntoCollection(MongoCollection.UPLOAD_CONF.getCollectionName(), uploadConf);
				responseObject.put("success", true);
				responseObject.put("data", uploadConf);
			}
			else
				responseObject.put("success", false);
		}
		catch(Exception ex){
			responseObject.put("success", false);
			responseObject.put("errorMsg", ex.toString());
			LOGGER.error(ex.toString());
		}
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Soft-deletes the listed error rows by setting isTrash, adds up their errorCount values and
	 * takes those totals off the parent upload. Without remove permission nothing is changed, data
	 * holds "permissionDenied" and success is still true.
	 */
	public void deleteUniverseErrorData(ActionEvent event) throws IOException{
		
		DBObject responseObject = new BasicDBObject();
		boolean success = false;
		BasicDBList statusArray = new BasicDBList();
		try{
			MessagingManager msgingManager = new MessagingManager();
			Object o = JSON.parse(event.getParameter("paramList")); 
			BasicDBList paramList = (BasicDBList)o;
			int errorCount = 0;
			int rowCount = 0;
			String collection = event.getString("collection") != null ? event.getString("collection") : "thread";
			// A missing parentId becomes 0, which will not match a parent in
			// updateParentThreadReplyErrorCount.
			int parentId = event.getString("parentId") != null ? event.getInt("parentId") : 0;
			
			JSONObject removeMessageObj = ThreadManager.checkThreadPermission(event, "remove");
			boolean permissionFlag = (boolean)removeMessageObj.get("permissionFlag");
			if(permissionFlag){
			for(int i=0;i<paramList.size();i++){
				BasicDBObject eachParamObj = (BasicDBObject)paramList.get(i);
				Set<String> eachParamObjKeys = eachParamObj.keySet();
				// An entry may carry a full query or just an id; either way only documents not yet
				// in the trash are matched.
				BasicDBObject query = (eachParamObjKeys.contains("query"))?(BasicDBObject)eachParamObj.get("query"):new BasicDBObject("id", eachParamObj.get("id"));
				query.append("isTrash", false);
				event.setParameter("query", query.toString());
				BasicDBObject projection = new BasicDBObject().append("recentData.errorCount", 1).append("_id", 0);
				BasicDBObject findMatchedData = m_mongoMgr.findOne(query, projection,collection);
				// findOne is expected to return an empty object when nothing matches, so unmatched
				// entries are skipped without changing the counters.
				if(findMatchedData.size()>0){
					msgingManager.addRecordToThreadDataCollection(event, query, false,new BasicDBObject());
					BasicDBObject findMatchedRecentData = (BasicDBObject)findMatchedData.get("recentData");
					// The cast requires errorCount to be stored as an int; any other numeric type
					// throws, and the catch answers with "Failed to Remove!".
					int recentErrorCount = (int) findMatchedRecentData.get("errorCount");
					errorCount += recentErrorCount;
					rowCount += 1;
					DBObject update = new BasicDBObject().append("$set", new BasicDBObject().append("isTrash", true).append("modifiedOn", new Date()));
					boolean status = m_mongoMgr.update(query, update,MongoCollection.THREAD.getCollectionName());
					statusArray.add(status);
				}
				
			}
			int toUpdateErrorCount = updateParentThreadReplyErrorCount(event,parentId,errorCount,rowCount);
			responseObject.put("updatedErrorCount",toUpdateErrorCount);
			responseObject.put("noOfErrorRemoved",errorCount);
			}else{
				statusArray.add("permissionDenied");
			}
			success = true;
			responseObject.put("data", statusArray);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			success = false;
			responseObject.put("msg", "Failed to Remove!");
			responseObject.put("data", statusArray);
			LOGGER.error(ex.toString());

		}
		responseObject.put("success", success);
		event.getWriter().print(responseObject.toString());

	}
	
	

	/**
	 * Subtracts the removed errors and rows from the parent upload thread (bundleId 2024,
	 * isPending "false") and clamps each at zero. For example, a parent with 10 errors and 12
	 * removed ends at 0. Returns the new error count.
	 */
	private int updateParentThreadReplyErrorCount(ActionEvent event, int parentId, int errorCount, int rowCount) throws Exception{
		MessagingManager msgingManager = new MessagingManager();
		BasicDBObject match = new BasicDBObject().append("bundleId",2024).append("recentData.isPending", "false").append("id", parentId);
		msgingManager.addRecordToThreadDataCollection(event, match, false,new BasicDBObject());
		BasicDBObject parentThreadprojection = new BasicDBObject().append("recentData.errorCount", 1).append("recentData.rowCount", 1).append("_id", 0);
		DBObject findParentThreadData = m_mongoMgr.findOne(match, parentThreadprojection,"thread");
		BasicDBObject findParentThreadRecentData = (BasicDBObject)findParentThreadData.get("recentData");
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		int parentThreadErrorCount = findParentThreadRecentData.getInt("errorCount");
		int toUpdateErrorCount = parentThreadErrorCount - errorCount;
		int parentThreadRowCount = findParentThreadRecentData.getInt("rowCount");
		int toUpdateRowCount = parentThreadRowCount - rowCount;
		if(toUpdateErrorCount < 0)
			toUpdateErrorCount = 0;
		if(toUpdateRowCount < 0)
			toUpdateRowCount = 0;
		update.append("recentData.errorCount", toUpdateErrorCount);
		update.append("recentData.rowCount", toUpdateRowCount);
		set.put("$set", update);
		MongoDBManager.getInstance().update(match, set,false, false, "thread");
		
		return toUpdateErrorCount;
	}
	
	
	/**
	 * Sets isPublished to the string "true" and stores the published path on a non-pending parent
	 * upload thread, returning the update's result.
	 */
	public boolean updateMainThread(int threadId,String filePath) {
		System.out.println("***********************updateMainThread Called***********************");
		DBObject match = new BasicDBObject().append("bundleId",2024).append("recentData.isPending", "false").append("id", threadId);
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		update.append("recentData.isPublished", "true");;
		update.append("recentData.publishedFilePath", filePath);
		set.put("$set", update);
		boolean updated = MongoDBManager.getInstance().update(match, set,false, false, "thread");
		return updated;
	}
	
	
	/**
	 * Asks another instance of the application, reached at the configured Async host, to run a
	 * publish request. Thread, file and flag values go as query parameters and the password as a
	 * form parameter. The method waits for the reply, and every exception is only printed.
	 */
	public void AsyncPublishUniverseService(ActionEvent event){
		try{
			String FS = File.separator;
			String appName = null;
			String url = null;
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS +"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
			String projectPath = AbsolutePath.getInstance().getPath();
			// A trailing separator is removed first, so a root of "/opt/app/" still yields the app
			// name "app" below.
			if(projectPath.endsWith(FS)) {
				appName = projectPath.substring(0,projectPath.length()-1);
			}else{
				appName = projectPath;
			}			
			Properties props = new Properties();
			props.load(new StringReader(configFile));

			BasicDBObject dataObj = event.getBasicDBObject("data");
			dataObj.put("appName", appName.substring(appName.lastIndexOf(FS)+1));
			BasicDBObject availData = (BasicDBObject)dataObj.get("recentData");
			String selectedServiceName = dataObj.getString("serviceName");
			String USER_AGENT = "Mozilla/5.0";
			String userId = props.getProperty("Application-login-user");
			String pass = props.getProperty("Application-login-pass");
			String hasKPIRule = props.getProperty("hasKPIRule") == null ? "false":props.getProperty("hasKPIRule");
			// The port is put in the URL only when Async-Port is configured; otherwise the
			// protocol's default port applies.
			if(props.getProperty("Async-Port") != null) {
				url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + ":" + props.getProperty("Async-Port") + "/" + props.getProperty("Async-Application") + "/bramezo";
			}else {
				url = props.getProperty("Async-Protocol") + "://" + props.getProperty("Async-Host") + "/" + props.getProperty("Async-Application") + "/bramezo";
			}
			System.out.println("url--------->"+url);


			BasicDBObject universeInfo = new BasicDBObject();
			universeInfo.put("threadId", Integer.toString(dataObj.getInt("threadId")));
			universeInfo.put("filePath", dataObj.getString("filePath"));
			universeInfo.put("appName", dataObj.getString("appName"));
			universeInfo.put("bundleId", dataObj.getString("bundleId"));
			universeInfo.put("fileName", dataObj.getString("fileName"));
			
			AsyncHttpClient asyncHttpClient = ScrubberManager.asyncHttpClient;
			ListenableFuture<Response> future = 
	                asyncHttpClient.preparePost(url)
	                  .addQueryParam("threadId", Integer.toString(dataObj.getInt("threadId")))
	                  .addQueryParam("filePath",dataObj.getString("filePath"))
	                  .addQueryParam("appName", dataObj.getString("appName"))
	                  .addQueryParam("fileName",dataObj.getString("fileName"))
	                  .addQueryParam("bundleId", dataObj.getString("bundleId"))
	                  .addQueryParam("isAutoPublish", dataObj.get("isAutoPublish")!= null ? dataObj.get("isAutoPublish").toString() : "false")
	                  .addQueryParam("publishFolder", dataObj.get("publishFolder")!= null ? dataObj.get("publishFolder").toString() : "")
	                  .addQueryParam("hasKPIRule",hasKPIRule)
	                  .addQueryParam("req", dataObj.getString("req"))
	                  .addQueryParam("userid",userId)
					  .addFormParam("password",pass)
					  .addQueryParam("orgId","1")
					  .addQueryParam("defaultLogin","ok")
	                  .execute();
			System.out.println("Url Called******************* and Cursor Return");
			DataOutputStream wr = new DataOutputStream(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
				}
			});

			wr.writeBytes(universeInfo.toString());
			wr.flush();
			wr.close();

		BufferedReader in = new BufferedReader(new InputStreamReader(new InputStream() {
			@Override
			public int read() throws IOException {
				return -1;
			}
		}));
		String inputLine;
		StringBuffer response = new StringBuffer();
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();
			// get blocks until the POST has completed, so this handler returns only after the
			// remote side answers or the request fails.
			Response r= future.get();
			if(r.getResponseBody()!= null){

				System.out.println("called--------------->");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Either counts the rule threads that match the filters or writes them as a JSON array of
	 * thread bodies to uploads/docs, depending on whether isExport is "true" in any case.
	 */
	public void ExportRule(ActionEvent event) throws IOException {
		BasicDBObject responseObject = new BasicDBObject();
		BasicDBObject template = event.getBasicDBObject("template");
		int bundleId = event.getInt("bundleId");
		BasicDBObject infoData = (BasicDBObject) template.get("infoData");
		String fileName = infoData.getString("fileName");
		String FS = File.separator;
		String filePath = AbsolutePath.getInstance().getPath()+FS+"uploads"+FS+"docs"+FS;
		System.out.println("filePath---------->"+filePath);
		System.out.println("fileName---------->"+fileName);
		String universeCategory = infoData.getString("universeCategory");
		String universeType = infoData.getString("universeType");
		int universeYear = infoData.getInt("universeYear");
		String isExport = infoData.getString("isExport");
		BasicDBObject query = new BasicDBObject().append("bundleId",bundleId);
				// Empty category or type and year 0 act as wildcards: category "", type "X" and
				// year 0 give a query on bundleId and recentData.universeType "X" only.
				if (!universeCategory.equals("")) {
						query.append("recentData.universeCategory", universeCategory);
				}
				if (!universeType.equals("")) {
						query.append("recentData.universeType", universeType);
				}
				if (universeYear != 0) {
						query.append("recentData.universeYear", universeYear);
				}
		BasicDBObject proj = new BasicDBObject().append("recentData", 1).append("bundleId", 1).append("templateId",1).append("templateName",1).append("ownerId",1).append("_id",0);
		
		if(isExport.equalsIgnoreCase("true")){
		BasicDBList ruleList = MongoDBManager.getInstance().find(query, proj, null, -1, -1, "thread", new BasicDBList());
        if(ruleList.size() > 0){
        	BasicDBList finalRuleThread = new BasicDBList();
            for (Object thread : ruleList) {
            	BasicDBObject obj = (BasicDBObject) thread;
            	BasicDBObject threadBody = UtilityManager.getThreadBody(event, obj.getInt("bundleId"), obj.getInt("templateId"), obj.getString("templateName"), obj.getString("ownerId"), (BasicDBObject)obj.get("recentData"));
            	finalRuleThread.add(threadBody);
            }
            // A file name rejected by resolveInFolder throws IOException inside the try, so it is
            // reported as success false like any write failure.
            try (FileWriter file = new FileWriter(resolveInFolder(filePath, fileName))) {
            	file.write(finalRuleThread.toString());
                file.flush();
                responseObject.put("success", true);
                responseObject.put("fileName", fileName);
                responseObject.put("msg", "File Export Sucessfully");
            } catch (IOException e) {
            	e.printStackTrace();
                responseObject.put("success", false);
            }

        } else {
        	responseObject.put("success", false);
        	responseObject.put("msg", "The Given Rule Not Found");
        }
		}else{
			long ruleCount = MongoDBManager.getInstance().count(query, "thread");
			responseObject.put("success", true);
			responseObject.put("msg", "Total Rule Count is :"+ruleCount);
		}
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Imports rule threads from a JSON file in uploads/docs into the given collection, but only
	 * when no thread there already matches the filters; otherwise it refuses. When isImport is not
	 * "true", it only returns the count of matching threads.
	 */
	public void ImportRule(ActionEvent event) throws IOException {
		BasicDBObject responseObject = new BasicDBObject();
		BasicDBObject template = event.getBasicDBObject("template");
		int bundleId = event.getInt("bundleId");
		String collectionName = event.getString("collection");
		BasicDBObject infoData = (BasicDBObject) template.get("infoData");
		String fileName = infoData.getString("fileName");
		String FS = File.separator;
		String filePath = AbsolutePath.getInstance().getPath()+FS+"uploads"+FS+"docs"+FS;
		System.out.println("filePath---------->"+filePath);
		System.out.println("fileName---------->"+fileName);
		String universeCategory = infoData.getString("universeCategory");
		String universeType = infoData.getString("universeType");
		int universeYear = infoData.getInt("universeYear");
		String isImport = infoData.getString("isImport");
		BasicDBObject query = new BasicDBObject().append("bundleId",bundleId);
				if (!universeCategory.equals("")) {
						query.append("recentData.universeCategory", universeCategory);
				}
				if (!universeType.equals("")) {
						query.append("recentData.universeType", universeType);
				}
				if (universeYear != 0) {
						query.append("recentData.universeYear", universeYear);
				}
		BasicDBObject proj = new BasicDBObject().append("recentData", 1).append("bundleId", 1).append("templateId",1).append("templateName",1).append("ownerId",1).append("_id",0);
		if(isImport.equalsIgnoreCase("true")){
		
		BasicDBList isRuleExist = MongoDBManager.getInstance().find(query, proj, null, -1, -1, collectionName, new BasicDBList());
		if(isRuleExist.size()==0){
        try {
        	JSONParser parser = new JSONParser();
        	JSONArray ruleList;
        	// json-simple parses the whole file into memory; the file must hold a top-level array,
        	// or the cast fails into the catch.
        	try (Reader ruleReader = new FileReader(resolveInFolder(filePath, fileName))) {
        		ruleList = (JSONArray) parser.parse(ruleReader);
        	}
            for (Object thread : ruleList) {
            	org.json.simple.JSONObject obj = (org.json.simple.JSONObject) thread;
            	org.json.simple.JSONObject recentData = (org.json.simple.JSONObject) obj.get("recentData");
            	BasicDBObject newRecentData = new BasicDBObject();
            	Set<String> colKeys = recentData.keySet();
            	for(String key: colKeys){
            		Object value = recentData.get(key);
            	// Export can write these three fields in extended form, such as
            	// {"$numberLong":"7"}; this turns them back into the Integer 7. A value above the
            	// int range throws, and threads already inserted before the failing entry stay
            	// inserted.
            	if((key.equalsIgnoreCase("universeYear") || key.equalsIgnoreCase("colIndex") || key.equalsIgnoreCase("bramezoUID")) && value.getClass().getSimpleName().equalsIgnoreCase("JSONObject")){
					org.json.simple.JSONObject numberLongVal = (org.json.simple.JSONObject)value;
					if(numberLongVal.containsKey("$numberLong")){
					value=Integer.parseInt(numberLongVal.get("$numberLong").toString());
					}
					}
            	newRecentData.append(key, value);
            	}
            	BasicDBObject threadBody = UtilityManager.getThreadBody(event, Integer.parseInt(obj.get("bundleId").toString()), Integer.parseInt(obj.get("templateId").toString()), obj.get("templateName").toString(), obj.get("ownerId").toString(), newRecentData);
            	// Each thread is inserted as soon as it is built; there is no rollback if a later
            	// entry fails.
            	MongoDBManager.getInstance().insertIntoCollection(collectionName, threadBody);
            }
            responseObject.put("success", true);
        }catch(Exception e){
        	e.printStackTrace();
            responseObject.put("success", false);
            responseObject.put("msg", "Rule Imported Failed!!!");
        }
		} else{
        	responseObject.put("success", false);
        	responseObject.put("msg", "The Given Rule Not Found");
        }
		}else{
			long ruleCount = MongoDBManager.getInstance().count(query, collectionName);
			responseObject.put("success", true);
			responseObject.put("msg", ruleCount);
		}
		event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Resolves the name against the folder after both are made canonical. It throws when the
	 * result leaves the folder or is the folder itself. With folder "/data/docs", the name
	 * "../etc/x" resolves to "/data/etc/x" and is rejected, and an empty name resolves to the
	 * folder and is rejected too.
	 */
	private static File resolveInFolder(String folder, String name) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Triggers an ETL job over HTTP and waits for it: the sanitize job when callForParse is true,
	 * the data-pooling job otherwise. parentId is read from the inputData field, so setInputData
	 * must have been called first. The caller's log writer is closed here, so the caller must not
	 * write to it afterwards.
	 */
	public void callETLService(ActionEvent event,Boolean callForParse, FileWriter fr){
		try{
			String temp = callForParse?"Sanitize":"Data Pooling";
			fr.append("\n\r");
			fr.append("Successfully Landed at callETLService() for "+temp);
			String fp = event.getParameter("filePath");
			int index = fp.lastIndexOf('/');
			// Keeps the folder part of the path; "/in/a.xlsx" gives "/in". A path without "/"
			// makes substring throw, and the whole call ends in the catch.
			String filePathWoName = fp.substring(0,index);
			String fileName = event.getParameter("fileName");
			int universeYear = Integer.parseInt(event.getParameter("universeYear"));
			String universeType = event.getString("universeType");
			String universeCategory = event.getString("universeCategory");
			String etl_status =  event.getParameter("etl_status") == null ?"":event.getParameter("etl_status");
			String etlFilePath = event.getParameter("etlFilePath");

			int parentThreadId = Integer.parseInt(inputData.getParameter("parentId"));
			String filePath = etl_status.equalsIgnoreCase("ok") ? etlFilePath:fp;
			String FS = File.separator;
			String appName = null;
			String url = null;
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+FS +"WEB-INF"+FS+"classes"+FS+"MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			String projectPath = AbsolutePath.getInstance().getPath();
			if(projectPath.endsWith(FS)) {
				appName = projectPath.substring(0,projectPath.length()-1);
			}else{
				appName = projectPath;
			}
			String userId = props.getProperty("Application-login-user");
			String pass = props.getProperty("Application-login-pass");
			String etlProtocol = props.getProperty("scrubber.ETLProtocol") ;
			String etlHost = props.getProperty("scrubber.ETLHost");
			String etlPort = props.getProperty("scrubber.ETLPort");
			String etlRestUrl = props.getProperty("scrubber.ETLRestUrl");
			String etlUser= props.getProperty("scrubber.ETLUser");
			String etlPassword= props.getProperty("scrubber.ETLPass");
			String etlJobPath= props.getProperty("scrubber.ETLJobPath");
			String etlErrPath= props.getProperty("scrubber.ETLDataPoolingPath");
			String KTR_FOLDER_PATH= props.getProperty("scrubber.ETLJobPath");
			String FormattedFilePath= props.getProperty("scrubber.FormattedFilePath");
			String job ="";
			String etlURL ="";	
			if(callForParse)
			{			
				// The job file name is built from the run's values, so year Y, category C and type
				// T give the job path followed by "Y_C_T.kjb".
				job = etlJobPath+universeYear+"_"+universeCategory+"_"+universeType+".kjb";
				String UTF8 = StandardCharsets.UTF_8.name();
				etlURL = etlProtocol+":"+FS+FS+etlHost+":"+etlPort+FS+etlRestUrl+"?job="+URLEncoder.encode(job, UTF8)+"&FILENAME="+URLEncoder.encode(fileName, UTF8)+"&parentId="+parentThreadId+"&filePath="+URLEncoder.encode(filePathWoName, UTF8)+
						"&universeYear="+universeYear+"&appName="+appName.substring(appName.lastIndexOf(FS)+1)+"&universeType="+URLEncoder.encode(universeType, UTF8)+"&universeCategory="+URLEncoder.encode(universeCategory, UTF8)
						+"&fileName="+URLEncoder.encode(fileName, UTF8)+"&req=1726&userid="+userId+"&password="+pass+"&orgId=1&defaultLogin=ok"+"&KTR_FOLDER_PATH="+KTR_FOLDER_PATH+"&FormattedFilePath="+FormattedFilePath;
			}
			else
			{
				// Data pooling passes only the configured job and the parent id as bramezoUID.
				etlURL = etlProtocol+":"+FS+FS+etlHost+":"+etlPort+FS+etlRestUrl+"?job="+etlErrPath+"&bramezoUID="+parentThreadId;
			}
			// password masked before the URL is written to the logs
			String loggableURL = (pass != null && !pass.isEmpty()) ? etlURL.replace("&password="+pass, "&password=****") : etlURL;
			System.out.println("callForParse=============================================>"+callForParse);
			System.out.println("etlURL==================================================>"+loggableURL);
			Future<Response> f = null;
			String body = "";
			AsyncHttpClient asyncHttpClient = ScrubberManager.asyncHttpClient;
			
			// Standard HTTP Basic credentials: the ETL user and password joined by a colon,
			// Base64-encoded from UTF-8 bytes.
			final String encoded = Base64.encodeBase64String((etlUser+':'+etlPassword).getBytes(StandardCharsets.UTF_8));
			f = asyncHttpClient.prepareGet(etlURL).addHeader("Authorization","Basic "+encoded).execute();
			// Blocks until the ETL endpoint answers; the body is decoded as UTF-8.
			body =  f.get().getResponseBody(StandardCharsets.UTF_8.name());
		
			System.out.println("*******************>> Url Called and Cursor Return");
			



			fr.append("\n\r");
			fr.append("Successfully Called ETL with this URL -->"+loggableURL);
			fr.close();
			DataOutputStream wr = new DataOutputStream(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
				}
			});
			wr.writeBytes("");
			wr.flush();
			wr.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(new InputStream() {
				@Override
				public int read() throws IOException {
					return -1;
				}
			}));
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			Response r= f.get();
			if(r.getResponseBody()!= null){

				System.out.println("async function() called--------------->");

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Entry point for starting a scrubbing run from an ETL call: it logs the incoming template to
	 * the daily file and then saves the thread through ThreadManager.saveThread. Any failure is
	 * only printed.
	 */
	public void ETLCallForIntiateScrubbing(ActionEvent event){
		try {
			System.out.println("ETLCalledForIntiateScrubbing=============================>Landeddddddddddddddd");
			{
				Calendar cal = Calendar.getInstance();
				String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
				File logFile = new File(AbsolutePath.getInstance().getPath()+"/LOGGER/scrubberParsingLog-"+currentDate+".txt");
				FileWriter fr 		= new FileWriter(logFile, true);
				fr.append("\n\r");
				fr.append("**************************************Automated Scrubbing Initiated**********************************");
				fr.append("\n\r");
				fr.append("ETLCalledForIntiateScrubbing() is called from the ETL and Scrubbing Initiated, "+new Date());
				fr.append("\n\r");
				fr.append("Input Details ==============================>\n"+event.getBasicDBObject("template"));
				ThreadManager tManager = new ThreadManager();
				fr.append("\n\r");
				fr.append("saveThread() Method Called");
				// The log writer is closed before saveThread runs, so this entry is flushed even
				// if saving throws.
				fr.close();
				tManager.saveThread(event);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

}

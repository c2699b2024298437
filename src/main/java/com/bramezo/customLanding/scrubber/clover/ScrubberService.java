/*
 * Validates an uploaded universe file row by row against column rules read from the database, and
 * stores one result document per row in batches. parseExcel copies request parameters into the
 * shared ScrubberManager, loads the rules through getRuleThread, and then sends the file to one of
 * three readers: SAX parsing for xlsx, a tab-separated reader, or a JSON reader. Each reader fills
 * the manager's row data and calls validateRow. validateRow runs schemaValidation on the header
 * row, and contentValidation, businessValidation and optional audit checks on data rows, with rule
 * snippets run as JavaScript in the manager's script engine. createExcelRowsForDB buffers row
 * documents and insertExcelRowsInDB saves them, while updateMainThread writes totals to the parent
 * record. Nearly all cross-row state lives in the manager, which is shared by several handler
 * instances, so the order of calls on it matters.
 */
package com.bramezo.customLanding.scrubber.clover;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.customLanding.scrubber.custom.clover.PortalConfig;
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
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.BuiltinFormats;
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
 * Serves as the SAX content handler for sheet XML and as the driver for the whole scrub. The
 * fields below hold per-cell parse state for a single handler instance, while anything that must
 * survive across rows or instances is kept in the manager.
 */
class ScrubberService extends DefaultHandler {

	/**
	 * Shared strings of the workbook; endElement resolves the index held in a type "s" cell
	 * through this table.
	 */
	private final SharedStringsTable sst;
	/**
	 * Styles of the workbook; processAllSheets replaces it with the styles read from the opened
	 * package.
	 */
	private StylesTable st;
	/**
	 * Set when the cell type is inlineStr, so endElement stores the value at the closing c tag
	 * because no v tag is expected.
	 */
	private boolean inlineStr;
	/**
	 * Text gathered by characters() since the last startElement; it holds a cell's raw value, a
	 * shared-string index or formatted output.
	 */
	private String lastContents;
	/**
	 * True between a type "s" cell's start and the resolution of its index in endElement.
	 */
	private boolean nextIsString;
	/**
	 * True when the cell's format index is 0, which makes endElement strip an all-zero fraction
	 * such as "12.000".
	 */
	private boolean isGeneral = false;
	public ActionEvent inputData;
	/**
	 * True means the cell is treated as formatted: endElement records its address in the manager's
	 * date-error list rather than converting the boolean.
	 */
	private boolean nextFormatedCell;
	private boolean nextIsStyledBoolean;
	private boolean nextIsStyledNumeric;
	/**
	 * Keeps the last style attribute seen, so a cell without an s attribute is looked up with the
	 * previous cell's style index.
	 */
	private int styleIndex;
	private DataFormatter formatter;
	private Locale locale;
	public String cellAddr;
	public String cellVal;
	/**
	 * Cleared once scrubbing finishes in processAllSheets; nothing in this class adds to it.
	 */
	public BasicDBList errList = new BasicDBList();
	public String sheetName = "";
	public  int columnCount = 0;
	public  String cellType = "";
	public BasicDBObject rule = new BasicDBObject();
	public ScrubberManager manager = null;
	/**
	 * Small cache from shared-string index to decoded text, holding at most 50 entries, so
	 * repeated strings skip the table lookup.
	 */
	private final LruCache<Integer, String> lruCache = new LruCache<>(50);;
	public boolean Blank = false;
	public int rowCount = 0;
	public  int totalRow = 0;
	public int bLogicErrorCount = 0;
	public int auditBLogicErrorCount = 0;
	public String errorType = null;
	public BasicDBObject uniqueRowData = new BasicDBObject();
	/**
	 * Field count of the latest tab-separated line, reported when the manager flags an extra
	 * column.
	 */
	public int totalColCntOfTxt = 0;
	/**
	 * Set at the start of parseExcel and printed next to the end time once scrubbing finishes.
	 */
	public Date startdate = null;
	/**
	 * Copy of the date-error addresses of the row just finished, taken before the manager's list
	 * is reset for the next row; contentValidation reads it for every row except the last.
	 */
	public BasicDBList tempDateErrList = new BasicDBList();
	/**
	 * Map from column name to occurrence kind ("Single" by default, or "MultiPaired"), filled by
	 * getRuleThread and extended by validateRow.
	 */
	public BasicDBObject occurrence = new BasicDBObject();
	
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * @param sst contains all worksheet's unique strings in the xlsx file
	 */
	ScrubberService(SharedStringsTable sst,StylesTable st,ScrubberManager manager) {
		// Every instance builds the same format mapping table and stores it on the manager, so the
		// handlers that processAllSheets and fetchSheetParser create overwrite it with equal
		// content.
		super();
		this.manager = manager;
		this.sst  = sst;
		this.st = st;
		this.styleIndex = 0;
		// The second argument turns on CSV emulation in POI's DataFormatter, which affects how
		// formatRawCellContents renders values in endElement.
		this.formatter = new DataFormatter(Locale.getDefault(), true);
		//DataFormat mapping table
		BasicDBList numberList = new BasicDBList();
		// The label "Number" accepts three format indices (2, 3 and 1); startElement checks a
		// cell's index against the list for its column's allowed label.
		numberList.add(2);numberList.add(3);numberList.add(1);
		
		// Maps each allowed-type label, as stored in the allowedDataType parameter, to the list of
		// format indices accepted for it.
		BasicDBObject dataMappingTable = new BasicDBObject()
		.append("General",singleValueList(0))
		.append("Text",singleValueList(49))
		.append("Number",numberList)
		.append("ShortDate",singleValueList(14))
		.append("LongDate",singleValueList(164))
		.append("Percentge",singleValueList(10))
		.append("Currency",singleValueList(6));
		manager.setDataMappingTable(dataMappingTable);
		
		
		
	}
	
	private static BasicDBList singleValueList(int value) {
		BasicDBList list = new BasicDBList();
		list.add(value);
		return list;
	}
	
	/**
	 * Runs one whole scrub for the request and returns tCount (schema, business and data errors
	 * added together) and allData, which only the JSON path fills. Any exception inside the try
	 * block becomes a single "Unknown" error row, marks the schema invalid and updates the parent
	 * record, so the caller still gets a result.
	 */
	public BasicDBObject parseExcel(ActionEvent event) throws Exception {
		try {
			String schemaErrCnt = event.getParameter("schemaErrCnt") == null ? "" :event.getParameter("schemaErrCnt");
			String etl_status = event.getParameter("etl_status") == null ? "" :event.getParameter("etl_status");
			// A schema error count passed in, or an etl_status of "ok", seeds both error counters
			// and sets the schema-row-inserted flag, which makes createExcelRowsForDB skip
			// buffering the next row once.
			if(!schemaErrCnt.equals("") || etl_status.equalsIgnoreCase("ok")){
				int sErrCnt = schemaErrCnt.equals("") ? 0 : Integer.parseInt(schemaErrCnt);
				manager.setSchemaErrorCount(sErrCnt);
				manager.setErrorCount(sErrCnt);
				manager.setSchemaRowInstred(true);
			}
			manager.setUserId(event.getParameter("userId"));
			manager.setUserName(event.getParameter("userName"));
			Calendar cal = Calendar.getInstance();
			String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
			this.startdate =new Date();
			manager.setInputData(event);
			inputData = manager.getInputData();
			String fp = inputData.getParameter("filePath") ==null ? "" :  inputData.getParameter("filePath");
			String fileName = inputData.getParameter("fileName") ==null ? "" :  inputData.getParameter("fileName");
			// A missing year becomes 0; a non-numeric year throws and ends in the catch block
			// below.
			int universeYear = Integer.parseInt(inputData.getParameter("universeYear") ==null ? "0" :  inputData.getParameter("universeYear"));
			manager.setFilePath(fp);
			String universeType = inputData.getString("universeType") ==null ? "" :  inputData.getString("universeType");
			String universeCategory = inputData.getString("universeCategory") ==null ? "" :  inputData.getString("universeCategory");
			manager.setUniveraseFileName(fileName);
			manager.setUniverseCategory(universeCategory);
			manager.setUniverseType(universeType);
			manager.setUniverseYear(universeYear);
			int parentThreadId = Integer.parseInt(inputData.getParameter("parentId") ==null ? "0" :  inputData.getParameter("parentId"));
			manager.setParentId(parentThreadId);
			manager.setIsETLRequired(Boolean.parseBoolean(event.getParameter("isEtlReq")==null ? "false" :event.getParameter("isEtlReq")));
			manager.setIsEtlReqForDataPooling(Boolean.parseBoolean(event.getParameter("isEtlReqForDataPooling")==null ? "false" :event.getParameter("isEtlReqForDataPooling")));
			BasicDBObject allowedAllUniDataType = (BasicDBObject)JSON.parse(event.getParameter("allowedDataType")==null ? "{}" :event.getParameter("allowedDataType"));
			// Walks allowedDataType by category, then type, then year. For example
			// {"Cat":{"Type":{"2024":{"C":"Number"}}}} with those three selections gives
			// {"C":"Number"}, a map from column letter to mapping label. If the last level
			// resolves to null, the manager keeps its previous value.
			BasicDBObject allowedUnivCategory = allowedAllUniDataType !=null ?(BasicDBObject)allowedAllUniDataType.get(universeCategory) :new BasicDBObject();
			BasicDBObject allowedUnivType = allowedUnivCategory!=null ?(BasicDBObject)allowedUnivCategory.get(universeType) : new BasicDBObject();
			BasicDBObject allowedColNames = allowedUnivType!=null ?(BasicDBObject)allowedUnivType.get(Integer.toString(universeYear)) : new BasicDBObject();
			if(allowedColNames!=null){
				manager.setAllowedDataType(allowedColNames);
			}
			Boolean whiteSpaceAllowed = Boolean.parseBoolean(inputData.getParameter("whiteSpaceAllowed"));
			manager.setWhiteSpaceAllowed(whiteSpaceAllowed);
			manager.setHeaderCaseSensitive(Boolean.parseBoolean(inputData.getParameter("isHeaderCaseSensitive")));
			manager.setRowCount(0);
			manager.initRowData();
			String [] extention = {};
			if(!fileName.equals("")){
				// Splits on the last dot only, so "sales.v2.xlsx" gives ["sales.v2","xlsx"]. A
				// name without a dot gives a one-element array, and reading index 1 then throws
				// into the catch block.
				extention = fileName.split("\\.(?=[^\\.]+$)");
				manager.setExtension(extention[1]);
			}
			// isHeaderCaseSensitive has to be set before getRuleThread runs, because the rule
			// loader normalises header text according to it.
			System.out.println("Header Case sensitive--->"+manager.isHeaderCaseSensitive());
			String jsonString = event.getParameter("jsonData");
			String incidents = event.getParameter("incidents");
			String tokenURL = event.getParameter("tokenURL") == null ? "" : event.getParameter("tokenURL");
			String apiURL = event.getParameter("apiURL") == null ? "" : event.getParameter("apiURL");
			String callBackUserId = event.getParameter("callBackUserId") == null ? "" : event.getParameter("callBackUserId");
			String callBackPassword = event.getParameter("callBackPassword") == null ? "" : event.getParameter("callBackPassword");
			//Call for getting the Rule
			BasicDBObject query = new BasicDBObject("bundleId", 2023);
			query.append("recentData.universeCategory", universeCategory)
			.append("recentData.universeType", universeType)
			.append("recentData.universeYear", universeYear)
			.append("isTrash",false);
			BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
			BasicDBObject orderBy = new BasicDBObject("recentData.colIndex", 1);
			BasicDBList getRuleThread = getRuleThread(query, projections, orderBy);
			manager.setRuleThread(getRuleThread);

			// For example, portal "SalesScrubber", type "RCT" and year 2024 give the config key
			// "sales_rct_2024". When that key has a config, PortalConfig writes a modified copy of
			// the file into customModifiedFTPFolder and fp is pointed at the copy. The finally
			// block clears isETLRequired whether or not this step succeeds.
			if(manager.getIsETLRequired()){
				try{
					String []portalNameArr = event.getParameter("portalName").split("Scrubber");
				    String currentPortalConfigName = portalNameArr[0].toLowerCase()+"_"+universeType.toLowerCase()+"_"+universeYear;
					BasicDBObject portalConfig = ScrubberUtils.cloverPortConfig();
				    BasicDBObject currentPortalConfig = portalConfig == null ? new BasicDBObject() :(BasicDBObject)portalConfig.get(currentPortalConfigName);
					if(currentPortalConfig != null && currentPortalConfig.size() >0){
						new PortalConfig().processAllSheets(manager.getAllColHeaderNames(), fp, event.getParameter("customModifiedFTPFolder"), currentPortalConfig);
						System.out.println("Real File Path ============>"+fp);
						fp = event.getParameter("customModifiedFTPFolder")+fileName;
						System.out.println("Modified File Path ===>"+fp);
					}
				}catch (Exception e) {
					e.printStackTrace();
					throw e;
				}finally{
					manager.setIsETLRequired(false);
				}
			}
			// Must run after getRuleThread, because the uniqueness buckets are created from the
			// unique-column flags that it stores on the manager.
			BasicDBObject setUniqObj = new BasicDBObject();
			setUniqObj = createSuperUniqueObj(parentThreadId);
			manager.setAllUniqHashObj(setUniqObj);
			// A file name ending in xlsx goes to the SAX reader and any other extension goes to
			// the tab-separated reader; with no file name, the request's jsonData is processed
			// instead.
			if(extention.length >0){
				if(extention[1].equalsIgnoreCase("xlsx")){
					processAllSheets(event,fp);
				}else{
					processTsvFile(fp);
				}
			}else{
				processJSONData(jsonString,incidents,tokenURL,apiURL,callBackUserId,callBackPassword);
			}
		} catch (Exception e) {
			// Setting the last-row flag first makes createExcelRowsForDB flush this error row at
			// once instead of holding it in the 100-row buffer.
			manager.setLastRow(true);
			manager.setEachColumnInfo(getColumnInfo("NA","","Error in the File.</br>  The file name should not contain any special characters.","","NA","Unknown",1));
			createExcelRowsForDB(1);
			manager.setValidSchema(false);
			boolean updated=updateMainThread();
			System.out.println("updated------------>"+updated);
			e.printStackTrace();LOGGER.error(e.toString());
		}
		// The audit error count is not part of this total.
		int tCount = (manager.getSchemaErrorCount()+manager.getbLogicErrorCount()+manager.getDataErrorCount());
		BasicDBObject resData = new BasicDBObject();
		resData.append("tCount", tCount);
		resData.append("allData",manager.getStoreAllRowData());
		return resData;
	}
	
	/**
	 * Loads the column rules and builds parallel lookups keyed by each rule's columnName, all of
	 * which it stores on the manager. columnName acts as a column letter, because
	 * contentValidation appends row numbers to it to form cell addresses. It also loads the audit
	 * validation record for the current user and portal.
	 */
	public BasicDBList getRuleThread(BasicDBObject query,BasicDBObject projections,BasicDBObject orderBy){
		BasicDBList allColNames = new BasicDBList();
		BasicDBList allColHeaderNames = new BasicDBList();
		BasicDBObject allDataScript = new BasicDBObject();
		BasicDBObject allBusinessScript = new BasicDBObject();
		BasicDBObject colIndex = new BasicDBObject();
		BasicDBObject uniqColData = new BasicDBObject();
		BasicDBObject ingoringValues = new BasicDBObject();
		BasicDBObject hasAuditBusinessLogic = new BasicDBObject();
		BasicDBObject allAuditBusinessScript = new BasicDBObject();
		
		// added for paired occurrence check
		BasicDBList multiPairedCols = new BasicDBList();
		BasicDBList multiPairedColsHeader = new BasicDBList();
		BasicDBObject multiPairedDataScript = new BasicDBObject();
		BasicDBObject multiPairedBusinessScript = new BasicDBObject();
		BasicDBObject multiPairedUniqColData = new BasicDBObject();
		BasicDBObject dependencyUniqueCols = new BasicDBObject();
		BasicDBList allDependencyCols = new BasicDBList();
	   	BasicDBList rulethread = MongoDBManager.getInstance().find(query, projections, orderBy, -1, -1, "thread", new BasicDBList());
	   	for (int i = 0; i < rulethread.size(); i++) {
			BasicDBObject Obj = (BasicDBObject) rulethread.get(i);
			BasicDBObject ruleObj = (BasicDBObject)Obj.get("recentData");
			String hasCSpecficDataSript = (ruleObj.getString("hasCSpecficDataSript") == null ? "No" : ruleObj.getString("hasCSpecficDataSript"));
			String hasCSpecficBusinessSript = (ruleObj.getString("hasCSpecficBusinessSript") == null ? "No" : ruleObj.getString("hasCSpecficBusinessSript"));
			String hasCSpecficAuditSript = (ruleObj.getString("hasCSpecficAuditSript") == null ? "No" : ruleObj.getString("hasCSpecficAuditSript"));
			allColNames.add(ruleObj.getString("columnName"));
			// Header text is trimmed and, unless headers are case-sensitive, upper-cased, so that
			// schemaValidation compares it with the header cells normalised the same way.
			allColHeaderNames.add(manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() :  ruleObj.getString("columnHeader").trim().toUpperCase());
			// A flag value of exactly "Yes" picks the client-specific script; any other value, or
			// no value, picks the generic one.
			allDataScript.append(ruleObj.getString("columnName"), (hasCSpecficDataSript.equals("Yes") ? ruleObj.getString("clientSpecficDataScript") : ruleObj.getString("dataScript")));
			allBusinessScript.append(ruleObj.getString("columnName"), (hasCSpecficBusinessSript.equals("Yes") ? ruleObj.getString("clientSpecficBScript") : ruleObj.getString("bScript")));
			colIndex.append(ruleObj.getString("columnName"), ruleObj.getInt("colIndex"));
			uniqColData.append(ruleObj.getString("columnName"),ruleObj.getString("isUnique"));
			//Ingoring Value of each universe column name along with the column name
			ingoringValues.append(ruleObj.getString("columnName"),(ruleObj.getString("ignoringValues")));
			//Dependency Constraint columns
			if(ruleObj.getString("isUnique").equalsIgnoreCase("Yes")){
					BasicDBList tempList = new BasicDBList();
					String dependencyUniqueColsStringArr = ruleObj.getString("dependencyUniqueCols") == null ? "" :ruleObj.getString("dependencyUniqueCols");
					if(!dependencyUniqueColsStringArr.equals("")){
						String [] dependencyUniqueColList = dependencyUniqueColsStringArr.split("\\,");
						for (String col : dependencyUniqueColList) {
							tempList.add(col.toUpperCase());
						}
						dependencyUniqueCols.append(ruleObj.getString("columnName"),tempList);
						allDependencyCols.putAll(tempList);
					}				
			}
			//Check for Audit Business Logic
			hasAuditBusinessLogic.append(ruleObj.getString("columnName"),ruleObj.getString("auditBusinessLogicAvailable"));
			allAuditBusinessScript.append(ruleObj.getString("columnName"), (hasCSpecficAuditSript.equals("Yes") ? ruleObj.getString("clientSpecficAuditBusinessScript") : ruleObj.getString("auditBusinessScript")));
			
			//added for Paired occurrence check
			String currentoccurrence=ruleObj.getString("occurrence") == null ? "Single" : ruleObj.getString("occurrence");
			occurrence.append(ruleObj.getString("columnName"),currentoccurrence);
			// For a MultiPaired rule, the header is taken out of the main header list and kept
			// once in multiPairedColsHeader. Each letter from the rule's "columns" field is added
			// to multiPairedCols without duplicates. For example, columns "D,E" with header
			// "Amount" give [D,E] and [AMOUNT]. validateRow later decides whether the header row
			// actually repeats these columns.
			if(currentoccurrence.equals("MultiPaired")){
				manager.setMultiPaired(true);;
				manager.setMultiPairedSingleoccurrence(true);;
				String [] pairedCol = ruleObj.getString("columns").split("\\,");
				//Added to remove existing occurance from ColumnHeaderList
				allColHeaderNames.remove(manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() :  ruleObj.getString("columnHeader").trim().toUpperCase());
				for (String col : pairedCol) {
					if(!multiPairedCols.contains((manager.isHeaderCaseSensitive() ? col : col.toUpperCase()))){
						multiPairedCols.add(manager.isHeaderCaseSensitive() ? col : col.toUpperCase());
					}
					//Added to add occurance to ColumnHeaderList
					if(!multiPairedColsHeader.contains((manager.isHeaderCaseSensitive() ?  ruleObj.getString("columnHeader").trim() :  ruleObj.getString("columnHeader").trim().toUpperCase()))){
						multiPairedColsHeader.add(manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() :  ruleObj.getString("columnHeader").trim().toUpperCase());
					}
				}
				// Paired scripts always use the generic dataScript and bScript fields, never the
				// client-specific ones.
				multiPairedDataScript.append(ruleObj.getString("columnName"), ruleObj.getString("dataScript"));
				multiPairedBusinessScript.append(ruleObj.getString("columnName"), ruleObj.getString("bScript"));
				multiPairedUniqColData.append(ruleObj.getString("columnName"),ruleObj.getString("isUnique"));
			}
			
		}		
	   	
	   	manager.setoccurrence(occurrence);
	   	//Added for Multi Paired 
		manager.setMultiPairedUniqColData(multiPairedUniqColData);
		manager.setMultiPairedDataScript(multiPairedDataScript);
		manager.setMultiPairedBusinessScript(multiPairedBusinessScript);
		manager.setMultiPairedColsHeader(multiPairedColsHeader);
		manager.setMultiPairedCols(multiPairedCols);
		manager.setAllColNames(allColNames);
		manager.setAllColHeaderNames(allColHeaderNames);
		manager.setColIndex(colIndex);
		manager.setAllDataScript(allDataScript);
		manager.setAllBusinessScript(allBusinessScript);
		manager.setUniqCols(uniqColData);
		manager.setIngoringValues(ingoringValues);
		// The pooled dependency list is stored inside the same object under the key
		// "allDependencyCols", next to the per-column lists.
		manager.setDependencyUniqueCols(dependencyUniqueCols.append("allDependencyCols", allDependencyCols));
		manager.setAllAuditBusinessScript(allAuditBusinessScript);
		manager.setHasAuditBusinessLogicAll(hasAuditBusinessLogic);
		//Get Audit Validation Thread
		String portalName = manager.getInputData().getString("portalName");
		System.out.println("portalName==================>"+portalName);
		// Returns null when no audit record matches; validateRow checks for null before it runs
		// audit validation.
		BasicDBObject auditValidationThread =  MongoDBManager.getInstance().findOne(new BasicDBObject("bundleId",2060).append("ownerId", manager.getUserId()).append("recentData.scrubberModuleName", portalName),"thread");
		manager.setAuditValidationThread(auditValidationThread);
	   	return rulethread;
	}
	
	
	/**
	 * Creates an empty bucket named "parentId_column" for each column whose unique flag is "Yes",
	 * for example "57_B". isUnquieCell fills each bucket with value-to-cell-address entries, so
	 * duplicates are found across the whole file, not only within one row.
	 */
	public BasicDBObject createSuperUniqueObj(int parentThreadId){
		BasicDBObject singleUniqObj = new BasicDBObject();
		BasicDBObject unqRowData = manager.getUniqCols();
		Set<String> uniqColKeys = unqRowData.keySet();
		for (String key : uniqColKeys) {
			if(unqRowData.getString(key).equalsIgnoreCase("Yes")){
				singleUniqObj.append(parentThreadId+"_"+key, new BasicDBObject());
			}
		}
		return singleUniqObj;
	}

	/**
	 * Keeps entries in access order, so a get moves the entry to the end and the least recently
	 * used entry is the eldest.
	 */
	private static class LruCache<A, B> extends LinkedHashMap<A, B> {
		private final int maxEntries;

		public LruCache(final int maxEntries) {
			// A capacity of maxEntries + 1 with load factor 1.0 lets the map reach one entry past
			// the limit without rehashing, and that extra entry is then evicted at once.
			super(maxEntries + 1, 1.0f, true);
			this.maxEntries = maxEntries;
		}

		/**
		 * Returns <tt>true</tt> if this <code>LruCache</code> has more entries than
		 * the maximum specified when it was created.
		 *
		 * <p>
		 * This method <em>does not</em> modify the underlying <code>Map</code>; it
		 * relies on the implementation of <code>LinkedHashMap</code> to do that, but
		 * that behavior is documented in the JavaDoc for
		 * <code>LinkedHashMap</code>.
		 * </p>
		 *
		 * @param eldest
		 *            the <code>Entry</code> in question; this implementation
		 *            doesn't care what it is, since the implementation is only
		 *            dependent on the size of the cache
		 * @return <tt>true</tt> if the eldest entry should be removed
		 * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
		 */
		@Override
		protected boolean removeEldestEntry(final Map.Entry<A, B> eldest) {
			return super.size() > maxEntries;
		}
	}

	/*
	 * Parsing xlsx File Starts Here
	 */

	@Override
	public void startElement(String uri, String localName,
                             String name, Attributes attributes) throws SAXException {
		// A row element starts a new row, and the previous row, still held in the manager, is
		// validated at this point. The last row of the sheet never gets a following row element,
		// so processAllSheets validates it in its finally block.
		if (name.equals("row")){
			int prvRowNo=manager.getRowCount();
			// The r attribute is the 1-based row number. Rows that are absent from the XML show up
			// as a gap between prvRowNo and rowNo.
			int rowNo=Integer.parseInt(attributes.getValue("r"));
			System.out.println("******************Current Row No*******"+rowNo);
			System.out.println("******************Validation Row No *******"+prvRowNo);
			manager.setRowCount(rowNo);
			manager.setPrvRowNo(prvRowNo);
			
			//Blank Row Check and Row Validation
			if(prvRowNo >= 1){
				try {
					// The date-error list is copied before it is reset, so contentValidation for
					// the finished row still sees the addresses that were flagged while that row's
					// cells were parsed.
					this.tempDateErrList = (BasicDBList)this.manager.getDateErrorList().clone();
					this.manager.initialDateErrorList();
					if(manager.getRowData().size()>0 && !manager.isBlankRow()){
						validateRow(prvRowNo);
					}
				} catch (Exception e) {
					e.printStackTrace();LOGGER.error(e.toString());
				}
			}else if(prvRowNo== 0 && rowNo > 1){
				try {
					manager.setEachColumnInfo(getColumnInfo("NA","","Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected","","NA","Schema Level",1));
					manager.setValidSchema(false);
					createExcelRowsForDB(prvRowNo);
				} catch (Exception e) {e.printStackTrace();}
			}
			manager.initRowData();
			this.rowCount = manager.getRowCount();
		}

		// Parsing stops by throwing SAXException, which processAllSheets catches. For a blank row,
		// the row count is moved back past the skipped rows first. For example, previous row 5 and
		// current row 8 give diffRows 3, so 3 is subtracted and the count returns to 5.
		if(!manager.isValidSchema() || manager.isBlankRow()){
			System.out.println("Inside Blank Block"+manager.getRowCount());
			if(!manager.isValidSchema()){
				throw new SAXException("Schema Error!!!");
			}else if(manager.isBlankRow() && (!manager.isRowMissOut() || !manager.getIsETLRequired())){
				int deletedRow = 1;
				int diffRows = manager.getRowCount()-manager.getPrvRowNo();
				if(diffRows > 1){
					deletedRow = deletedRow+(diffRows-1);
				}
				manager.setRowCount(manager.getRowCount()-deletedRow);
				System.out.println("getRowCount bfore generating exp-->"+manager.getRowCount());
				throw new SAXException("Blank Row !!!");
			}
		}
		
			// ETL handoff: once the row count reaches 3 for an xlsx file that requires ETL and has
			// a type other than RCT-N or RCT-P, the buffered rows are saved, the ETL service is
			// called and parsing is stopped by exception. When exactly two rows are buffered, the
			// second is dropped first.
			if(!manager.getUniverseType().equalsIgnoreCase("RCT-N") && !manager.getUniverseType().equalsIgnoreCase("RCT-P") && (manager.getRowCount() >= 3) && (manager.getIsETLRequired()) && manager.getExtension().equals("xlsx")){
				//Send Each 100 Row after inserting all 100 and start Parsing
				if(manager.getEach100Row().size() == 2){
					manager.getEach100Row().remove(1);
				}
				CreateSchemaThreadAndCallETL(manager.getInputData(),true);
				System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");
				throw new SAXException("**************** Parsing Function Called and Cursor returned *******************");
			}

        // The attribute r is the cell address, t the cell type and s the style index.
        if (name.equals("c")) {
            this.cellAddr = attributes.getValue("r");
            String cellType = attributes.getValue("t");
            this.nextIsString = cellType != null && cellType.equals("s");
            this.inlineStr = cellType != null && cellType.equals("inlineStr");
            String cellStyle = attributes.getValue("s");
            if (cellStyle != null) {
            	this.styleIndex = Integer.parseInt(cellStyle);
            }
            XSSFCellStyle style = st.getStyleAt(this.styleIndex);    
            int dataFormatIndex = style.getDataFormat();
            this.nextFormatedCell = true;
            //Checking Dataformate of an Excel
            if((dataFormatIndex==49) || (dataFormatIndex==1) || (dataFormatIndex==0) ||  cellStyle == null){
            	this.nextFormatedCell = false;
            }
            //DataFormatIndex=1 belong to Number type ref() But,sometimes combination of '0' also belongs to it.
            if((cellStyle != null && (dataFormatIndex == 1))){
            	this.nextFormatedCell = true;
            }
            this.isGeneral = (dataFormatIndex == 0);
            this.nextIsStyledBoolean = (cellType != null) && (cellType.equals("b"));
            BasicDBObject dataMappingTable = manager.getDataMappingTable();
            BasicDBObject currentUniAllowedDataType = manager.getAllowedDataType();
                // A per-column allowed type overrides the result above. The address is split into
                // letters and digits ("AB12" gives "AB"), the column's label is looked up in the
                // mapping table, and the cell is read as a plain value only if its format index is
                // in that label's list. For example, column C allowed "Number" with a cell at
                // index 3 is read normally, while index 14 marks it formatted.
                if(currentUniAllowedDataType != null || currentUniAllowedDataType != new BasicDBObject()){
                	Set<String> allowedDataTypeKeys = currentUniAllowedDataType.keySet();
                    for (String key : allowedDataTypeKeys) {
                    	String[] cellKey = cellAddr.split("(?<=\\D)(?=\\d)");
						if(key.equalsIgnoreCase(cellKey[0].toString())){
							BasicDBList dataMappingKey = (BasicDBList)dataMappingTable.get(currentUniAllowedDataType.getString(key));
	                    	if((cellStyle != null || dataFormatIndex == 49) && dataMappingKey.contains(dataFormatIndex)){
	                        	this.nextFormatedCell = false;
	                        	break;
	                        }else{
	                        	this.nextFormatedCell = true;
	                        }
						}
                	}	
                }
            //Number Type Detection
            this.nextIsStyledNumeric = false;
            // Cells of type "n", or with no type, that carry a style attribute are formatted
            // through DataFormatter in endElement.
            if( ((cellType != null && cellType.equals("n") ) || cellType == null) && cellStyle != null){
            	this.styleIndex = Integer.parseInt(cellStyle);
            	this.nextIsStyledNumeric = true;
            }
        }
		// This runs for every element, so lastContents is always reset and characters() collects
		// only the text of the element that follows.
		this.cellVal=lastContents;
		lastContents = "";
	}

	/**
	 * Stores the value of the finished cell in the row data.
	 * @throws SAXException 
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Called for every closing tag (v, c, row and others), so each step below checks its own
		// flags or tag name before acting.
		this.rule = manager.getRule();
		
		// For a type "s" cell the gathered text is a shared-string index. It is resolved through
		// the cache, falling back to the table, and the flag is cleared so that the cell's closing
		// c tag does not resolve it a second time.
		if (this.nextIsString) {
			Integer idx = Integer.valueOf(lastContents);
			lastContents = lruCache.get(idx);
			if (lastContents == null && !lruCache.containsKey(idx)) {
				lastContents = new XSSFRichTextString(sst.getEntryAt(idx)).toString();
				lruCache.put(idx, lastContents);
			}
			this.nextIsString = false;
			manager.setRowData(this.cellAddr,lastContents);
		}
		BasicDBObject rowData = manager.getRowData();
		Set<String> rowDataKeys = rowData.keySet();
		// Every cell address that is seen gets at least an empty entry, so cells without a value
		// still appear in the row data and count toward the field totals.
		if (!rowDataKeys.contains(this.cellAddr)){
			manager.setRowData(this.cellAddr,"");
		}

		// The value is final at the closing v tag, or at the closing c tag for inline strings.
		if (name.equals("v") || (this.inlineStr && name.equals("c"))) {
			if(this.nextFormatedCell){
				try {
					manager.setDateErrorList(this.cellAddr);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}else if(this.nextIsStyledBoolean){
				// Boolean cells store 1 or 0, which become "True" and "False"; any other content
				// is left as it is.
				if (lastContents.equals("1")){
					lastContents = "True";
				}else if(lastContents.equals("0")){
					lastContents = "False";
				}
			}
			//Check whether at least one letter is present
			boolean atleastOneAlpha = lastContents.matches(".*[a-zA-Z]+.*");
			//Checking for Data Type General
			if(this.isGeneral){
				try {
						if(lastContents.contains(".")){
							if(!atleastOneAlpha && lastContents.indexOf(".",lastContents.indexOf(".")+1)==-1){
								String [] result = lastContents.split("\\.");
								if(result[1].matches("[0]+")){
									try {
										BigInteger biVal = new BigInteger(result[0]);
										lastContents = result[0];
									} catch (Exception e) {
										e.printStackTrace();
									}
								};
							}
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Values with no spaces and either no letters or an exponent marker are normalised. A
			// whole number such as "42" is kept. Anything else that parses as a double is
			// rewritten through BigDecimal.valueOf, so "1.5E+3" becomes "1500.0". Text that fails
			// both parses stays unchanged.
			if(lastContents.indexOf(" ") < 0 && (!atleastOneAlpha || (lastContents.contains("E+") || lastContents.contains("E-") || lastContents.contains("e+") || lastContents.contains("e-")))){
				try {
					BigInteger bValue = new BigInteger((manager.isWhiteSpaceAllowed() ? lastContents  : lastContents.trim()));
				} catch (NumberFormatException e) {
					try {
						lastContents = BigDecimal.valueOf((Double.parseDouble((manager.isWhiteSpaceAllowed() ? lastContents  : lastContents.trim())))).toString();
					} catch (NumberFormatException e1) {}
				}
			}
			
            // Styled numerics are rendered with the style's format string, or the built-in format
            // for the index. "m/d/yy" is first changed to "dd/mm/yy". When isDateFormatingReq is
            // true, date-like format strings that are not exactly "@" and contain no "$" become
            // "yyyy/MM/dd". Content that is not numeric makes Double.valueOf throw, which ends the
            // parse.
            if(this.nextIsStyledNumeric){
                XSSFCellStyle style = st.getStyleAt(this.styleIndex);
                int formatIndex = style.getDataFormat();
                String formatString = style.getDataFormatString();
                if (formatString == null){
                    formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
                }
                System.out.println("formatString=======================>"+formatString);
                System.out.println("formatIndex================>"+formatIndex);
                
                if(!formatString.contains("@")&& formatString.equals("m/d/yy")){
                	formatString = formatString.replace("m/d/yy", "dd/mm/yy");
                }
                
                if(Boolean.parseBoolean(manager.getInputData().getString("isDateFormatingReq")) && !formatString.equals("@") && !formatString.contains("$") && (formatString.contains("@") || formatString.contains("dd/mm/yy") || formatString.contains("mmmm") )){
    				formatString = "yyyy/MM/dd";
                }
                
                double value = Double.valueOf(lastContents);
                System.out.println(formatString+"<===========value======================>"+value);
                lastContents = this.formatter.formatRawCellContents(value, formatIndex, formatString);
                nextIsStyledNumeric = false;
                System.out.println("last Content1--> "+lastContents);
            }
			manager.setRowData(this.cellAddr,lastContents);
		}
	}

	/**
	 * Parses only the first sheet of the workbook and then, in the finally block, validates the
	 * last row, handles the special row counts and updates the parent record. The SAXExceptions
	 * that startElement throws for schema errors, blank rows and the ETL handoff all land in the
	 * catch block here.
	 */
	public void processAllSheets(ActionEvent event,String filePath) throws Exception {
		System.out.println("Inside processAllSheets ----------------------->"+filePath);
		OPCPackage pkg = OPCPackage.open(filePath,PackageAccess.READ);
		// A minimum inflate ratio of 0 makes POI's zip compression-ratio check accept any ratio
		// for the packages opened afterwards.
		ZipSecureFile.setMinInflateRatio(0);
		try {
			XSSFReader r = new XSSFReader(pkg);
			SharedStringsTable sst = r.getSharedStringsTable();
			st = r.getStylesTable();

			XMLReader parser = fetchSheetParser(sst,st);

			XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
			// This handler replaces the one that fetchSheetParser installed on the same parser;
			// both share the manager, so all row state still collects there.
			ContentHandler handler = new ScrubberService(sst,st,manager);
			parser.setContentHandler(handler);
			System.out.println("Processing new sheet:\n");
			InputStream sheet = sheets.next();
			sheetName = sheets.getSheetName(); manager.setSheetName(sheetName);
			sheetName = manager.getSheetName();
			InputSource sheetSource = new InputSource(sheet);
			try {
				parser.parse(sheetSource);
			} finally {
				sheet.close();
			}
		} catch (Exception e1) {
			// Marks that parsing ended early, so updateMainThread does not subtract missed-out
			// rows from the total.
			manager.setParsingStoppedByExp(true);
			System.out.println("Is Exception Occoured ----->"+manager.isParsingStoppedByExp());
			e1.printStackTrace(); LOGGER.error(e1.toString());
		} finally {
			try {
				manager.setLastRow(true);
				System.out.println("**************************Inside Finally Block**********************isETLRequired**"+manager.getIsETLRequired());
				Calendar cal = Calendar.getInstance();
				String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
				int rowNo = manager.getRowCount();
				String etl_status = (event.getParameter("etl_status") != null) ? event.getParameter("etl_status") : "";
				Boolean isEmptyUniverse = false;
				// For exactly two rows, checkIsEmptyUniverse decides whether the single data row
				// counts as an empty universe.
				if(rowNo == 2){
					isEmptyUniverse =checkIsEmptyUniverse();
				}
				// A header-only file with ETL required and no etl_status validates the header and,
				// unless the type is RCT-N or RCT-P, calls the ETL service.
				if(rowNo == 1 && etl_status.equals("") && manager.getIsETLRequired() && manager.isValidSchema()){
					if(manager.isValidSchema() && !manager.isBlankRow()){
						validateRow(rowNo);
					}
					if(manager.isValidSchema() && !manager.isBlankRow() && !manager.getUniverseType().equalsIgnoreCase("RCT-N") && !manager.getUniverseType().equalsIgnoreCase("RCT-P")){
						manager.callETLService(manager.getInputData(),true,0,manager.getUserId());
					}
					System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");
				}else if(rowNo == 2 && manager.isValidSchema() && isEmptyUniverse){
					System.out.println(" in 2nd else If-->");
					String errMsg = isEmptyUniverse ? "Empty Universe" : "Data Not Found";
					manager.setLastRow(true);
					manager.initialEachColumnInfo();
					manager.initialNewEachColumnInfo();
					manager.setEachColumnInfo(getColumnInfo("NA","",errMsg,"","NA","Data Level",1));
					createExcelRowsForDB(1);
				}else if(manager.getIsETLRequired() && manager.isValidSchema() && !manager.isBlankRow() && !manager.getUniverseType().equalsIgnoreCase("RCT-N") && !manager.getUniverseType().equalsIgnoreCase("RCT-P")
						&& !(rowNo == 0)){
					if(!manager.getUniverseType().equalsIgnoreCase("RCT-N") && !manager.getUniverseType().equalsIgnoreCase("RCT-P") && (manager.getRowCount() == 2)  && manager.getRowData().size()>1 && (manager.getIsETLRequired()) && manager.getExtension().equals("xlsx")){
							/*Send Each 100 Row after inserting all 100 and start Parsing Calling ETL*/
							System.out.println("Landing inside else if ================>");
							if(manager.getEach100Row().size() == 2){
								manager.getEach100Row().remove(1);
							}
							CreateSchemaThreadAndCallETL(manager.getInputData(),true);
							System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");
							throw new SAXException("**************** Parsing Function Called and Cursor returned *******************");
					}
				}else {
					inputData = manager.getInputData();
					manager.setLastRow(true);
					// The default path validates the last row, which no following row element
					// triggered. A row count of 0 means the sheet had no row element at all, so a
					// column count mismatch is written.
					if(manager.isValidSchema() && rowNo > 0 && !manager.isBlankRow()){
						validateRow(rowNo);
					}
					if(rowNo == 0){
						manager.initialEachColumnInfo();
						manager.initialNewEachColumnInfo();
						manager.setEachColumnInfo(getColumnInfo("NA","","Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected","","NA","Schema Level",1));
						manager.setValidSchema(false);
						createExcelRowsForDB(rowNo);
					}
				}
				boolean updated=updateMainThread();
				System.out.println("updated----------->"+updated);
				System.out.println("Scrub Start Time -->"+this.startdate+"---------End Time ---------->"+new Date());
				// The error counter is reset only after updateMainThread has written it to the
				// parent record.
				manager.setErrorCount(0);
				errList.clear();

			} catch (Exception e) {
				e.printStackTrace();
				manager.setLastRow(true);
				System.out.println("inside Finally Catch----------------->");
				// Failures in the finish-up pick their message by state: no rule gives a
				// rule-level error, and row 1 or less gives a column count mismatch. In both cases
				// row 1 is written, the schema is marked invalid and the parent is updated.
				if(manager.getRule() == null ){
					manager.setEachColumnInfo(getColumnInfo("NA","","Error!!! Please review the universe rule","","NA","Rule Level",1));
				}else if(manager.getRowCount() <= 1){
					manager.setEachColumnInfo(getColumnInfo("NA","","Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected","","NA","Schema Level",1));
				}
				createExcelRowsForDB(1);
				manager.setValidSchema(false);
				updateMainThread();
				LOGGER.error(e.toString());
			} finally {
				// The package is closed last, after all the finish-up work, even when that work
				// fails.
				pkg.close();
			}
		}
	}
	
	/**
	 * Returns true only when exactly one cell in the current row data is non-empty. For example,
	 * {A2:"x", B2:""} gives true, {A2:"x", B2:"y"} gives false, and empty row data gives false.
	 */
	private boolean checkIsEmptyUniverse(){
		boolean isEmptyUniverse = false;
		if(manager.getRowData().size() >0){
			int i=0;
			for (String o : manager.getRowData().keySet()) {
				if(!manager.getRowData().getString(o).equals("")){
					i++;
				}
			}
			if(i== 1){
				isEmptyUniverse = true;
			}
		}
		return isEmptyUniverse;
	}	

	/**
	 * Validates one row held in the manager: schema checks for row 1, content, business and audit
	 * checks for later rows, and blank-row or gap handling. It then writes or flushes the row.
	 * rowNo is the row being validated, and curRowNo is the manager's current row; in xlsx parsing
	 * that is the row that just began, so a difference above 1 means rows were skipped.
	 */
	public void validateRow(int rowNo) throws Exception{
		Date startTime = new Date();
		int blankValCnt = 0;
		int curRowNo = manager.getRowCount();
		manager.initialEachColumnInfo();
		manager.initialNewEachColumnInfo();
		sheetName = manager.getSheetName();
		BasicDBList columnIndexs = manager.getAllColNames();
		BasicDBList ColumnNameList = manager.getAllColHeaderNames();
		BasicDBList celAdrs = new BasicDBList();
		BasicDBList celVal = new BasicDBList();
		BasicDBObject rowData = manager.getRowData();
		BasicDBObject uniqueData = manager.getUniqCols();
		BasicDBObject occurrence=manager.getoccurrence();
		BasicDBObject colIndex = manager.getColIndex();
		BasicDBList repetationColsHeader = new BasicDBList();
		BasicDBList repetationColsName = new BasicDBList();
		BasicDBList repetationColsIndex = new BasicDBList();
		boolean firstMultiPairCol = false;
		int firstMultiPairColAsciiVal = 0;
		
		//if complete row is empty it,ll set isBlankRow to true
		if(rowData.size()>0){
			Boolean isABlankRow = true;
			for (String o : rowData.keySet() ) {
				if(rowData.getString(o) != null && !rowData.getString(o).equals("")){
					isABlankRow = false;
				}
			}
			if(isABlankRow){
				manager.setBlankRow(true);
			}
		}
		System.out.println("isBlank Row -->"+manager.isBlankRow());
		System.out.println("isBlankRowAllowed -->"+manager.getInputData().getParameter("isBlankRowAllowed"));
        // A blank row is scrubbed only when isBlankRowAllowed is "true"; any non-blank row is
        // always scrubbed.
        Boolean isSurubbingAllowed = ((manager.isBlankRow()) ? (manager.getInputData().getParameter("isBlankRowAllowed").equalsIgnoreCase("true") ? true : false) :true);
        System.out.println("isSurubbingAllowed===================>"+isSurubbingAllowed);
		if(isSurubbingAllowed){
			Set<String> colKeys = rowData.keySet();
			for (String key : colKeys){
				// Splits a cell address between letters and digits, so "AB12" gives ["AB","12"].
				// celAdrs and celVal then hold the column letters and values in row-data order.
				String []cellKey = key.split("(?<=\\D)(?=\\d)");
				
				// The flag is never reset inside the loop, so once the first paired column's
				// letter is reached, every later header cell in the row is collected as a
				// repetition column.
				if(manager.isMultiPaired() && cellKey[0].equals(manager.getMultiPairedCols().get(0))){
					firstMultiPairCol = true;
				}
				
				celAdrs.add(cellKey[0]); 
				String value = (String)rowData.get(key);
				if(value.equals("")){blankValCnt++;}
				if(rowNo == 1){
					//Paired occurrence detection Start
					value = manager.isHeaderCaseSensitive() ? value : value.toUpperCase();
						celVal.add((manager.isWhiteSpaceAllowed() ? value  : value.trim()));
						
						if(firstMultiPairCol){
							repetationColsHeader.add((manager.isWhiteSpaceAllowed() ? value  : value.trim()));
							repetationColsName.add(cellKey[0]);
						}
				}else{
					celVal.add((manager.isWhiteSpaceAllowed() ? value  : value.trim()));
				}
			}
			
			// Paired repetition exists only when the header row has more repetition cells than
			// paired columns are defined. For example, paired [D,E] with a header running A to H
			// gives D to H, which is 5 cells, more than 2. Otherwise the paired headers are added
			// to the header list once and paired mode is switched off.
			if(rowNo == 1 && (manager.getExtension().equalsIgnoreCase("xlsx") || manager.getExtension().equalsIgnoreCase("json"))){
				boolean isMultiPairedAvaliable =	repetationColsHeader.size() > manager.getMultiPairedCols().size() ? true : false;
				
				if(!isMultiPairedAvaliable){
					for(Object colHead : manager.getMultiPairedColsHeader()){
						if(!ColumnNameList.contains(colHead)){
							ColumnNameList.add(colHead);
						}
					}
					manager.setAllColHeaderNames(ColumnNameList);
					manager.setMultiPaired(isMultiPairedAvaliable);
				}

				//if there is paired occurrence
				if(manager.isMultiPaired()){
					String firstCol = manager.getMultiPairedCols().get(0).toString();
					int firstMultiPairColIndex = Integer.parseInt(colIndex.get(firstCol).toString());

					// Paired Occurrence
					for(int i=0;i < repetationColsHeader.size();i++){
						repetationColsIndex.add(firstMultiPairColIndex++);
					}
					for(Object col : repetationColsName){
						if(!columnIndexs.contains(col)){
							columnIndexs.add(col);
							occurrence.append(col.toString(), "MultiPaired");
						}
					}
					for(Object colHead : repetationColsHeader){
						if(!colHead.equals("")){
							ColumnNameList.add(colHead);
						}else{
							String eMsg =colHead.equals("") ? "Paired Column Header Missing" : "Column Name Repetition" ; 
							manager.setEachColumnInfo(getColumnInfo("NA","",eMsg,"","NA","Schema Level",1));
						}
					}
					for (int i = 0; i < repetationColsIndex.size(); i++) {
						colIndex.append(repetationColsName.get(i).toString(),repetationColsIndex.get(i));
					}
				 
					manager.setoccurrence(occurrence);
					manager.setAllColNames(columnIndexs);
					manager.setAllColHeaderNames(ColumnNameList);
					manager.setColIndex(colIndex);
					manager.setRepetationColsHeader(repetationColsHeader);
					manager.setRepetationColsName(repetationColsName);
					manager.setRepetationColsIndex(repetationColsIndex);
					
					// The repetition count must be a whole multiple of the pair width. For
					// example, 5 cells over 2 paired columns gives "Column Pairing Mismatch",
					// while 4 cells pass to chkSquPairCol, and an empty result from it leads to
					// schemaValidation.
					if(repetationColsHeader.size()%manager.getMultiPairedCols().size() == 0  && manager.isValidSchema()){
						BasicDBObject chkSquPairCol = chkSquPairCol();
						if(chkSquPairCol.equals(new BasicDBObject())){
							if(manager.isValidSchema()){
								schemaValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, sheetName,repetationColsHeader);	
							}
						}else{
							manager.setEachColumnInfo(getColumnInfo("NA","",chkSquPairCol.getString("errorMsg"),"","NA","Schema Level",1));
						}
					}else{
						if(manager.isValidSchema()){manager.setEachColumnInfo(getColumnInfo("NA","","Column Pairing Mismatch","","NA","Schema Level",1));}
					}

				} else{
					if(manager.isValidSchema()){
						schemaValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, sheetName,repetationColsHeader);
					}
				}
			}else if(rowNo >1 || (!manager.getExtension().equalsIgnoreCase("xlsx") &&  manager.isValidSchema())){
				// do not check content for header row
				contentValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, sheetName,uniqueData);
				businessValidation(manager.getAllRowData());
				
				// Audit Logic
				if(manager.getAuditValidationThread() != null && !manager.getAuditValidationThread().equals(new BasicDBObject())){
					if(((BasicDBObject)manager.getAuditValidationThread().get("recentData")).getString("auditValidationLogic").equalsIgnoreCase("Yes")){
						auditBusinessValidation(manager.getAllRowData());
					}	
				}
			}

           

			// A row gap, or a row whose values are all blank, sets the miss-out state. For
			// example, rowNo 4 with curRowNo 7 records 3 missed rows. With blank rows allowed, the
			// row is written and ErrorDataPush adds "Value Missing" rows 5 and 6; otherwise the
			// row is marked blank.
			if(((curRowNo-rowNo > 1) || (blankValCnt == celAdrs.size())) && manager.isValidSchema()){
				System.out.println("Setting Blank ROw");
				manager.setRowMissOut(true);
				manager.setMissOutRowCount(curRowNo-rowNo);
				if(manager.getInputData().getParameter("isBlankRowAllowed").equalsIgnoreCase("true")){
					createExcelRowsForDB(rowNo);
					// The buffer reference is taken before ErrorDataPush, which resets the buffer,
					// and is handed back to the manager afterwards.
					BasicDBList each100Row = manager.getEach100Row();
					this.ErrorDataPush(curRowNo,rowNo);
					manager.setEach100Row(each100Row);
				}else{
					manager.setBlankRow(true);
				}
			}

		}		
		
		// A blank row flushes the buffer, writing this row first if rows were missed and no ETL is
		// required; any other row is written through createExcelRowsForDB.
		if(manager.isBlankRow()){
			if(manager.isRowMissOut() && !manager.getIsETLRequired()){
				createExcelRowsForDB(rowNo);
			}
			insertExcelRowsInDB();
		}else{
			createExcelRowsForDB(rowNo);
		}
	}

	//adds a "Value Missing" error row for every row skipped between the two row numbers
	public void ErrorDataPush(int curRowNo,int prvrowNo) {
		System.out.println("curRowNo===========>"+curRowNo);
		System.out.println("prvrowNo=============>"+prvrowNo);
		 manager.initialEachColumnInfo();
		 manager.initialEach100Row();
       // Each skipped row number gets a "Value Missing" data error for every rule column,
       // addressed as letter plus row, for example "C5". The error-row flag makes
       // createExcelRowsForDB use this raw info and save it at once.
       for (int i = prvrowNo+1 ;i<curRowNo ; i++) {
 		  manager.setErrorRow(true);
 		  BasicDBList ColumnNameList = manager.getAllColHeaderNames();
 		  BasicDBList ColumnSeq = manager.getAllColNames();
 		  BasicDBObject colIndex = manager.getColIndex();
 		 for (int j = 0; j < ColumnSeq.size(); j++) {
 			String currentColHeader = (String)ColumnSeq.get(j);
 			int currentColIndex = colIndex.getInt(currentColHeader);
 			manager.setEachColumnInfo(getColumnInfo(ColumnSeq.get(j).toString()+i,"","Value Missing",currentColHeader,ColumnSeq.get(j).toString(),"Data Level",currentColIndex));
 		}
 		System.out.println("***********>"+manager.getEachColumnInfo());
  		try { 
			createExcelRowsForDB(i);
			manager.initialEachColumnInfo();
		} catch (Exception e) {
			e.printStackTrace();LOGGER.error(e.toString());
		}
       }
       manager.initialEachColumnInfo();
       manager.initialEach100Row();
	}

	/**
	 * Checks that the repetition columns form an unbroken run of letters and that each group of
	 * paired headers carries the same numeric suffix, starting at 1. Along the way it copies each
	 * paired column's scripts and unique flag to every repetition letter. It returns an empty
	 * object when all checks pass; otherwise errorMsg holds the last error appended, because each
	 * append to the same key replaces the earlier one.
	 */
	public BasicDBObject chkSquPairCol(){
		BasicDBObject ResultOfChkSquPairCol = new BasicDBObject();
		int pairCountChk=0;
		int curentColAsciiVal=0;
		int prvColAsciiVal=0;
		int curentAsciiValOf1stChar = 0;
		int prvAsciiValOf1stChar = 0;
		BasicDBList RepetationColsHeader = manager.getRepetationColsHeader();
		BasicDBList repetationColName = manager.getRepetationColsName();
		BasicDBList multiPairedColsHeader = manager.getMultiPairedColsHeader();
		BasicDBList multiPairedCols = manager.getMultiPairedCols();
		BasicDBObject allDataScript = manager.getAllDataScript();
		BasicDBObject allBusinessScript = manager.getAllBusinessScript();
		BasicDBObject UniqColData = manager.getUniqCols();
		BasicDBObject multiPairedDataScript = manager.getMultiPairedDataScript();
		BasicDBObject multiPairedBusinessScript = manager.getMultiPairedBusinessScript();
		BasicDBObject multiPairedUniqColData = manager.getMultiPairedUniqColData();
		try {
			BasicDBList postfixChkList = new BasicDBList();
			int pairColSeqChk = 1; 
			for(int i=0;i<RepetationColsHeader.size();i++){
				String colHeaderName = manager.isHeaderCaseSensitive() ? RepetationColsHeader.get(i).toString() : RepetationColsHeader.get(i).toString().toUpperCase();
				// Splitting the header by the paired header text leaves the suffix. For example,
				// "AMOUNT 1" split by "AMOUNT" gives ["", " 1"].
				String colNameArr[] = colHeaderName.split(Pattern.quote(manager.isHeaderCaseSensitive() ? multiPairedColsHeader.get(pairCountChk).toString() : multiPairedColsHeader.get(pairCountChk).toString().toUpperCase()));
				String curentColName = multiPairedCols.get(pairCountChk).toString();
				String currentDataScript = multiPairedDataScript.getString(curentColName);
				String currentBusinessScript = multiPairedBusinessScript.getString(curentColName);
				String currentUniqColData = multiPairedUniqColData.getString(curentColName);
				// Letters are compared by character code. A one-letter column uses its only
				// letter, and a two-letter column uses its second letter while also tracking the
				// first. On the first pass prvColAsciiVal is set one below the current code, so
				// the first column always passes.
				char [] c = repetationColName.get(i).toString().toCharArray();
				if(c.length == 1){
					curentColAsciiVal = c[0];
					curentAsciiValOf1stChar=0;
				}else {
					curentAsciiValOf1stChar = c[0];
					curentColAsciiVal = c[1];
					if(prvAsciiValOf1stChar == 0 && curentAsciiValOf1stChar != 0 ){prvAsciiValOf1stChar=curentAsciiValOf1stChar;}
				}

				prvColAsciiVal = i==0 ? curentColAsciiVal-1 : prvColAsciiVal;
				prvAsciiValOf1stChar = (i==0 ? curentAsciiValOf1stChar : prvAsciiValOf1stChar);
				// A change of first letter, or a jump of more than one letter (D followed by F),
				// means a paired header is absent. An "A" is accepted only right after "Z", which
				// lets the run wrap from Z to AA.
				if(curentAsciiValOf1stChar != prvAsciiValOf1stChar  || (curentColAsciiVal > prvColAsciiVal+1)){
					ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Paired Column Header Missing");
					break;
				}else if(curentColAsciiVal ==65){
					if(prvColAsciiVal ==90){
						prvColAsciiVal=curentColAsciiVal;
						prvAsciiValOf1stChar = curentAsciiValOf1stChar;
					}else{
						ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Paired Column Header Missing");
						break;
					}
				}else {
					prvColAsciiVal = curentColAsciiVal;
					prvAsciiValOf1stChar = (curentAsciiValOf1stChar);
				}
				allDataScript.append(repetationColName.get(i).toString(), currentDataScript);
				allBusinessScript.append(repetationColName.get(i).toString(), currentBusinessScript);
				UniqColData.append(repetationColName.get(i).toString(), currentUniqColData);
				manager.setAllDataScript(allDataScript);
				manager.setAllBusinessScript(allBusinessScript);
				manager.setUniqCols(UniqColData);
				
				// The suffix must be at least two characters long including its space, its trimmed
				// number must equal the current group number, and it must not contain a double
				// space. A suffix that is not a number throws and ends in the "PostFix must be a
				// number" result.
				if((colNameArr.length == 2) && ((colNameArr[1].toString().length()>=2) && (pairColSeqChk == Integer.parseInt(colNameArr[1].trim()))) && !colNameArr[1].contains("  ")){
					if(!postfixChkList.contains(colNameArr[1])){
						postfixChkList.add(colNameArr[1]);
					}
				}else{
					ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Header Suffix Mismatch");
				}
				
				// At the end of each group of paired headers, the group must have used exactly one
				// distinct suffix; the next group then expects the next number.
				if(multiPairedColsHeader.size()-1 == pairCountChk){
					pairCountChk = 0;
					if(postfixChkList.size() >1 || (postfixChkList.size() < 1)){
						ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Column Sequence mismatch");
					}
					postfixChkList = new BasicDBList();
					pairColSeqChk++;
				}else{
					pairCountChk++;
				}
				curentColAsciiVal++;
			}
		} catch (Exception e) {
			e.printStackTrace(); 
			ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "PostFix must be a number");
		}
		return ResultOfChkSquPairCol;
	}
	
	/**
	 * Runs only when no etl_status is given. The header row must have exactly as many cells as
	 * there are rule columns, or the schema is marked invalid. Each position i is compared with
	 * the rule header at the same position, either exactly or ignoring case depending on the
	 * case-sensitivity setting; cell text is HTML-escaped before it goes into the message.
	 */
	public void schemaValidation(BasicDBList columnIndexs,BasicDBList ColumnNameList,BasicDBObject colIndex,BasicDBList celAdrs,BasicDBList celVal,int rowNo,String sheetName,BasicDBList repetationCols){
		int pairCountChk=0;
		System.out.println("this.manager.getInputData()==========================>"+this.manager.getInputData());
		String etl_status = this.manager.getInputData().getParameter("etl_status") == null ? "" :this.manager.getInputData().getParameter("etl_status");
		if(etl_status.equals("")){
			if(columnIndexs.size() == celAdrs.size()){
				for (int i = 0; i < columnIndexs.size(); i++) {
					String currentIndexName = (String)columnIndexs.get(i);
						int currentColIndex = colIndex.getInt(currentIndexName);
						String currentColHeader = ColumnNameList.get(i).toString().trim();
						String otherColHeaderName = ColumnNameList.get(i).toString().trim()+" 1";
						if (celAdrs.contains(columnIndexs.get(i)) && !"".equals(celVal.get(i)) && celVal.get(i) != null){
							if(manager.isHeaderCaseSensitive() ? !celVal.get(i).toString().equals(currentColHeader) : !celVal.get(i).toString().equalsIgnoreCase(currentColHeader)){
								// When paired mode was switched off but the rules define a paired
								// column, its header may also appear as the rule header followed
								// by " 1", for example "AMOUNT 1".
								if(!manager.isMultiPaired() && manager.isMultiPairedSingleoccurrence()){
									if(manager.getoccurrence().getString(currentIndexName).equals("MultiPaired") && celVal.get(i).toString().equalsIgnoreCase(otherColHeaderName)){
										manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),"",currentColHeader,currentIndexName,"",i));
									}else{
										String eMsg =  manager.getMultiPairedCols().contains(currentIndexName) ? "<b>"+currentColHeader+" or "+otherColHeaderName+"</b>"+"  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>" : "<b>"+currentColHeader+"</b>"+"  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>";
										manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),eMsg,ColumnNameList.get(i).toString(),currentIndexName,"Schema Level",currentColIndex));
									}
								}else{
									manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),"<b>"+currentColHeader+"</b>"+"  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>",ColumnNameList.get(i).toString(),currentIndexName,"Schema Level",currentColIndex));
								}
							}else if(manager.getoccurrence().getString(currentIndexName).equals("MultiPaired")){
								boolean isContain = Pattern.compile(Pattern.quote(currentColHeader), Pattern.CASE_INSENSITIVE).matcher(celVal.get(i).toString()).find();
								if(!isContain){
									manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),"<b>"+currentColHeader+"</b>"+"  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>",ColumnNameList.get(i).toString(),currentIndexName,"Schema Level",currentColIndex));
								}else{
									manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),"",currentColHeader,currentIndexName,"",i));
								}
							}else{
								manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),"",currentColHeader,currentIndexName,"",i));
							}

						}else{
							// An empty header cell, or a rule column letter absent from the row,
							// is reported as a missing header.
							manager.setEachColumnInfo(getColumnInfo("NA","","<b>"+ColumnNameList.get(i).toString()+"</b>"+" Header Missing <b>",ColumnNameList.get(i).toString(),currentIndexName,"Schema Level",currentColIndex));
						}
				}
			}else{
				manager.setEachColumnInfo(getColumnInfo("NA","","Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected","","NA","Schema Level",1));
				manager.setValidSchema(false);
			}
		}
	}
	
	/**
	 * Checks each rule column's cell in the current data row: uniqueness first, then the column's
	 * data script. It records one column-info entry per column and stores the row's
	 * letter-to-value map as allRowData for the business scripts.
	 */
	public void contentValidation(BasicDBList columnIndexs,BasicDBList ColumnNameList,BasicDBObject colIndex,BasicDBList celAdrs,BasicDBList celVal,int rowNo,String sheetName,BasicDBObject uniqueData) throws SAXException{
		BasicDBObject newObj = new BasicDBObject();
		int blankColCount = 0;
		BasicDBObject dependecyColKeyValues = new BasicDBObject();
		BasicDBList allDependencyCols = (BasicDBList)manager.getDependencyUniqueCols().get("allDependencyCols");
		for (int i = 0; i <columnIndexs.size(); i++) {
			//Unique Validation Start.
			boolean isUniqueValue = true;
			String currentColumnIndex = (String)columnIndexs.get(i);
			String newCellAdd = (String)columnIndexs.get(i)+rowNo;
			String CellAddress = newCellAdd;
			String currentColHeader = (String)ColumnNameList.get(i);
			BasicDBObject allDataScript = manager.getAllDataScript();
			String dataScript = (String)allDataScript.get(currentColumnIndex);
			int currentColIndex = (Integer)colIndex.get(currentColumnIndex);
			String currentUniqCol = uniqueData.getString(currentColumnIndex);
			// The value is found by column letter in celAdrs, so positions in the row data do not
			// need to match rule order.
			int index = celAdrs.indexOf(columnIndexs.get(i));
			
			//Collect All the Dependency Columns data.
			if(allDependencyCols !=null && allDependencyCols.contains(currentColumnIndex)){
				dependecyColKeyValues.append(currentColumnIndex, celVal.get(index).toString());
			}
			
			
			if(currentUniqCol.equalsIgnoreCase("Yes") && index>=0){
				// Ignoring values are split on commas and stripped: "NA, N/A" gives ["NA","N/A"].
				// A cell matching one of them skips the uniqueness check.
				String ingoringValues = manager.getIngoringValues().getString(columnIndexs.get(i).toString()) == null ? "" :manager.getIngoringValues().getString(columnIndexs.get(i).toString());
				String[] ingoringValuesArr = ingoringValues.split(",");
				ingoringValuesArr = StringUtils.stripAll(ingoringValuesArr);
				@SuppressWarnings("rawtypes")
				List ingoringValuesList = Arrays.asList(ingoringValuesArr);
				if(!ingoringValuesList.contains(celVal.get(index).toString())){
					isUniqueValue = isUnquieCell(currentColumnIndex,celVal.get(index).toString(),CellAddress,currentColHeader,currentColIndex,dependecyColKeyValues,ingoringValuesList);
				}
			}
			
			//Unique Validation End
			
			if(isUniqueValue){
				if(celAdrs.contains(currentColumnIndex)){
					newObj.append(celAdrs.get(index).toString(), celVal.get(index).toString());
					try {
						String updateVal = celVal.get(index).toString();
						String msg = "";
						// On the last row the manager's live list is used, because no later
						// startElement copied it into tempDateErrList.
						BasicDBList FormatingErrorList = (manager.isLastRow() ?  ((BasicDBList)this.manager.getDateErrorList().clone()) : ((BasicDBList)this.tempDateErrList.clone()));
						// When reading formatted cells is not allowed, a flagged cell's value is
						// replaced by a placeholder and reported as unreadable without running the
						// script.
						if((manager.getInputData().getString("isAllowedToReadFormatedCell").equals("false")) && FormatingErrorList.contains(newCellAdd)){
							updateVal = "Formating Applied";
							msg = "This Field could not be Read";

						}else{
							//Calling Data validation Script
							msg = executeDataValidationScript(updateVal,dataScript.toString(),currentColHeader);
						}

						// An empty result or "success" from the script means no error.
						if((msg.equals("") || msg.equalsIgnoreCase("success"))){
							manager.setEachColumnInfo(getColumnInfo(CellAddress,updateVal,"",currentColHeader,currentColumnIndex,"",currentColIndex));
						}else{
							if(msg.equals("Script Error")){
								manager.setEachColumnInfo(getColumnInfo(CellAddress, updateVal, msg, currentColHeader, currentColumnIndex,"Data Level", currentColIndex));
							}else{
								manager.setEachColumnInfo(getColumnInfo(CellAddress,updateVal,msg,currentColHeader,currentColumnIndex,"Data Level",currentColIndex));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						manager.setEachColumnInfo(getColumnInfo(CellAddress,celVal.get(index).toString(),"Script Error",currentColHeader,currentColumnIndex,"Data Level",currentColIndex));
					}
				}else{
					// A rule column with no cell in the row is counted as blank and still run
					// through its script with an empty value, so required-field scripts can report
					// it.
					blankColCount++;
					newObj.append((String)columnIndexs.get(i), "");
					try {
							String msg = executeDataValidationScript("",dataScript.toString(),currentColHeader);
							if((msg.equals("") || msg.equalsIgnoreCase("success"))){
								manager.setEachColumnInfo(getColumnInfo(CellAddress, "", "", currentColHeader,currentColumnIndex, "", currentColIndex));
							}else{
								manager.setEachColumnInfo(getColumnInfo(CellAddress, "", msg, currentColHeader,currentColumnIndex, "Data Level", currentColIndex));
							}		
					} catch (Exception e) {
						e.printStackTrace();
						manager.setEachColumnInfo(getColumnInfo(CellAddress,"","Script Error",currentColHeader,currentColumnIndex,"Data Level",currentColIndex));
					}
				}
			}
			
		}
		// Present cells plus blanks above the rule column count means the row has extra cells. For
		// example, 6 cell letters over 5 rule columns gives "Field Count 6". For tab-separated
		// input the extra-column flag set while reading is reported once and then cleared.
		int totalColCnt = celAdrs.size()+blankColCount;
		int tempColIndex=columnIndexs.size()+1;
		if(columnIndexs.size() < totalColCnt){
			manager.setEachColumnInfo(getColumnInfo("NA", "", "Field Count exceeds the Header Count.</br>Header Count :"+columnIndexs.size()+", Field Count :"+totalColCnt, "", "NA", "Data Level", tempColIndex));
		}else if(manager.isExtraCol()){
			manager.setEachColumnInfo(getColumnInfo("NA", "", "Field Count exceeds the Header Count.</br>Header Count :"+columnIndexs.size()+", Field Count :"+totalColCntOfTxt, "", "NA", "Data Level", tempColIndex));
			manager.setExtraCol(false);
		}
		manager.setAllRowData(newObj);
	}
	
	/**
	 * Builds a key from the value followed by each dependency value, separated by commas. For
	 * example, "X" with B="1" and C="2" gives "X,1,2". If any dependency value is in the ignore
	 * list, the check is skipped and true is returned. Otherwise the key is looked up in the
	 * column's bucket from createSuperUniqueObj.
	 */
	public boolean isUnquieCell(String currentColumnIndex,String CellValue,String CellAddress,String currentColHeader,int currentColIndex,BasicDBObject dependecyColKeyValues,List ingoringValuesList){
		boolean isUnquieCell  = true;
		boolean isDependencyColContainIngoringVal = false;
		String newValue = CellValue;
		BasicDBObject obj = manager.getAllUniqHashObj();
		int parentThreadId = manager.getParentId();
		BasicDBList dependencyColsOfCurrentCol = (BasicDBList)(manager.getDependencyUniqueCols().get(currentColumnIndex) == null ? new BasicDBList() : manager.getDependencyUniqueCols().get(currentColumnIndex));
		System.out.println("dependencyColsOfCurrentCol=============>"+dependencyColsOfCurrentCol);
		String dependencyColNames = "";
		System.out.println(newValue+"<--------dependencyColsOfCurrentCol.size()====>"+dependencyColsOfCurrentCol.size());
		if(dependencyColsOfCurrentCol.size() >0){
			for (Object cObj : dependencyColsOfCurrentCol) {
				String cellName = (String)cObj;
				String dependencyCellVal = dependecyColKeyValues.getString(cellName);
				if(ingoringValuesList.contains(dependencyCellVal)){
					isDependencyColContainIngoringVal = true;
					break;
				}
				newValue=newValue+","+dependencyCellVal;
				dependencyColNames=dependencyColNames+","+cellName;
			}
		}
		System.out.println("newValue2============>"+newValue);
		if(!isDependencyColContainIngoringVal){
			BasicDBObject bdo = (BasicDBObject)obj.get(parentThreadId+"_"+currentColumnIndex);
			// On a duplicate, the message names the first occurrence. For example, key first
			// stored at "A5", with dependencies B and C, reports Column "A,B,C" Row "5". The first
			// address is kept, so any later duplicates also point back to row 5.
			if(bdo.containsKey(newValue)){
				String [] dupliocateCellAdd = bdo.get(newValue).toString().split("(?<=\\D)(?=\\d)");
				String duplicateErrorCellName = dependencyColsOfCurrentCol.size() >0 ? dupliocateCellAdd[0]+dependencyColNames : dupliocateCellAdd[0];
				manager.setEachColumnInfo(getColumnInfo(CellAddress,CellValue,"Duplicate Value</br> Value &nbsp;'"+newValue+"'&nbsp; is found in Column '"+duplicateErrorCellName+"' Row '"+dupliocateCellAdd[1]+"'",currentColHeader,currentColumnIndex,"Data Level",currentColIndex)); 
				isUnquieCell = false;
			}else{
				bdo.put(newValue, CellAddress);
			}
		}	
		return isUnquieCell;
	}
	/**
	 * Runs each column's business script against the whole row, passed as JSON, but only for
	 * columns that have no error yet. An empty result counts as "success". Any other result marks
	 * the column as a "Business Logic Level" error and increments the manager's count. The list it
	 * produces becomes the new column info that createExcelRowsForDB writes for data rows.
	 */
	public void businessValidation(BasicDBObject rowData){
		try {
			this.bLogicErrorCount =manager.getbLogicErrorCount();
			BasicDBList newAllColInfo = new BasicDBList();
			for (int i = 0; i < manager.getEachColumnInfo().size(); i++) {
				BasicDBObject SingleColInfo =  (BasicDBObject)manager.getEachColumnInfo().get(i);
				boolean isError = SingleColInfo.getBoolean("isError");
				String colHeader = SingleColInfo.getString("colHeader");
				String colName = SingleColInfo.getString("excelColName");
				String businessScript = manager.getAllBusinessScript().getString(colName);
				String bScript = (businessScript == null ? "" : businessScript);
				if(!bScript.equals("") && !isError){
					//Call BusinessValidation
					String errorMsg = executeBusinessLogic(rowData,bScript);
					errorMsg = errorMsg.equals("") ? "success" :errorMsg;
					SingleColInfo.put("errorDesc", errorMsg);
					if(!errorMsg.equalsIgnoreCase("success")){
						bLogicErrorCount++;
						SingleColInfo.put("isError",true);
						SingleColInfo.put("errorType", "Business Logic Level");
					}
				}
				newAllColInfo.add(SingleColInfo);
			}
			manager.setbLogicErrorCount(bLogicErrorCount);
			manager.setNewEachColumnINfo(newAllColInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Works like businessValidation for columns whose audit flag is "Yes" and that have an audit
	 * script. The audit start and end dates from the audit record are added to rowData before each
	 * script run, so scripts can read them from row.
	 */
	public void auditBusinessValidation(BasicDBObject rowData){
		try {
			BasicDBObject auditValidationThread = manager.getAuditValidationThread();
			BasicDBObject auditValidationRecentData = (BasicDBObject)auditValidationThread.get("recentData");
			String auditValidationStartDate = auditValidationRecentData.getString("auditStartDate");
			String auditValidationEndDate = auditValidationRecentData.getString("auditEndDate");
			this.auditBLogicErrorCount = manager.getAuditBLogicErrorCount();
			BasicDBList newAllColInfo = new BasicDBList();
			for (int i = 0; i < manager.getEachColumnInfo().size(); i++) {
				BasicDBObject SingleColInfo =  (BasicDBObject)manager.getEachColumnInfo().get(i);
				boolean isError = SingleColInfo.getBoolean("isError");
				String colHeader = SingleColInfo.getString("colHeader");
				String colName = SingleColInfo.getString("excelColName");
				String hasAuditBusinessLogic = manager.getHasAuditBusinessLogicAll().getString(colName);
				String auditBusinessScript = (manager.getAllAuditBusinessScript().getString(colName)) == null ? "" :manager.getAllAuditBusinessScript().getString(colName);
				if((hasAuditBusinessLogic != null && hasAuditBusinessLogic.equalsIgnoreCase("Yes")) && !auditBusinessScript.equals("") && !isError){
					//Call BusinessValidation
					rowData.append("auditValidationStartDate", auditValidationStartDate);
					rowData.append("auditValidationEndDate", auditValidationEndDate);
					String errorMsg = executeBusinessLogic(rowData,auditBusinessScript);
					errorMsg = errorMsg.equals("") ? "success" :errorMsg;
					SingleColInfo.put("errorDesc", errorMsg);
					if(!errorMsg.equalsIgnoreCase("success")){
						auditBLogicErrorCount++;
						SingleColInfo.put("isError",true);
						SingleColInfo.put("errorType", "Audit Level");
					}
				}
				newAllColInfo.add(SingleColInfo);
			}
			manager.setAuditBLogicErrorCount(auditBLogicErrorCount);
			manager.setNewEachColumnINfo(newAllColInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver an element's text in several chunks, so they are concatenated until the
		// next startElement resets the buffer.
		lastContents += new String(ch, start, length);
	}

	public XMLReader fetchSheetParser(SharedStringsTable sst,StylesTable st)
			throws SAXException, ParserConfigurationException {
		XMLReader parser = XMLReaderFactory.createXMLReader();
		// sheet XML comes from the uploaded file, so DTDs and external entities are refused
		parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		// A handler is attached here, but processAllSheets replaces it with its own handler before
		// parsing.
		ContentHandler handler = new ScrubberService(sst,st,manager);
		parser.setContentHandler(handler);
		return parser;
	}

	
	/**
	 * Builds the stored document for one row and adds it to the 100-row buffer, flushing when
	 * needed. For xlsx, rows 1 and below get rowId 0, while row 5 gives "4" and then rowId 5, so
	 * rowId equals the row number from row 2 on. For other formats rowId is always the row number.
	 */
	public  void createExcelRowsForDB(int rowNo) throws Exception{
		String newrowNo="";
		int latestRowNo =0;
		if(manager.getExtension().equalsIgnoreCase("xlsx")){
			newrowNo = ((rowNo-1)<=0 ? "NA" : String.valueOf(rowNo-1));
			try {
				latestRowNo = Integer.parseInt(newrowNo)+1;
			} catch (Exception e) {
				System.out.println("Row no is not an integer");
			}
		}else{
			newrowNo = String.valueOf(rowNo);
			latestRowNo = Integer.parseInt(newrowNo);
		}
		inputData = manager.getInputData();
		BasicDBObject recentData = new BasicDBObject();
			int parentId =Integer.parseInt(inputData.getParameter("parentId"));
			recentData.put("parentId", parentId);
			recentData.put("sheetName", manager.getSheetName());
			if(newrowNo.equals("NA")){
				recentData.put("rowId",0);
			}else{
				recentData.put("rowId", latestRowNo);
			}
			
			// The header row and error rows store the raw column info; data rows store the list
			// updated by business and audit validation.
			if(rowNo <=1 ){
				recentData.put("dataGrid",manager.getEachColumnInfo());
			}else if(manager.isErrorRow()){
				recentData.put("dataGrid",manager.getEachColumnInfo());
			}else{
				recentData.put("dataGrid",manager.getNewEachColumnINfo());
			}
			recentData.put("fileName", manager.getUniveraseFileName());
			recentData.put("universeCategory", manager.getUniverseCategory());
			recentData.put("universeType", manager.getUniverseType());
			recentData.put("universeYear", manager.getUniverseYear());
			recentData.put("isPending", "true");
			// checkRowError also adds this row's errors to the global error count and sets the row
			// total that the next line reads, so it must run before errorCount is read.
			recentData.put("hasError", checkRowError());
			recentData.put("errorCount", manager.gettError());
			recentData.put("userId", manager.getUserId());
			recentData.put("userName", manager.getUserName());
	
			BasicDBObject configData = new BasicDBObject();
			inputData.setParameter("bundleId","2025");
			BasicDBObject dataObj = new BasicDBObject();
			dataObj.put("infoData", recentData);dataObj.put("configData", configData);
			dataObj.put("title", "SurubberTemplate");
			dataObj.put("about", "");
			dataObj.put("name", "SurubberTemplate");
			dataObj.put("recipients", "");
			dataObj.put("singleTon", true);
			dataObj.put("isPublicThread", true);
			dataObj.put("id", "100003");
			// When the schema row was already inserted by an earlier run, this row is skipped once
			// and the column info is cleared instead of buffered.
			if(!manager.isSchemaRowInstred()){
				manager.setEach100Row(dataObj);
			}else{
				manager.setSchemaRowInstred(false);
				manager.initialEachColumnInfo();
				manager.initialNewEachColumnInfo();
			}
			
			// JSON input keeps every row's grid keyed by rowId, so storeErrorDataInParent can
			// report errors per incident.
			if(manager.getExtension().equals("json")){
				BasicDBObject tempObj = manager.getStoreAllRowData();
				tempObj.append(Integer.toString(recentData.getInt("rowId")), recentData.get("dataGrid"));
				manager.setStoreAllRowData(tempObj);
			}

			// While the buffer holds fewer than 100 rows and the scrub is still running normally,
			// only error rows are saved at once; everything else waits for the flush.
			if(manager.getEach100Row().size() < 100 && !manager.isLastRow() && manager.isValidSchema() && !manager.isBlankRow()){
				if(manager.isErrorRow()){
					this.insertExcelRowsInDB();
					manager.setErrorRow(false);
				}
			}else{
				//flush when 100 rows are collected, on the last row, on schema failure or on a blank row
				this.insertExcelRowsInDB();
			}
	}
	/**
	 * Serialises the buffer into the allTemplateData parameter and saves it through ThreadManager,
	 * then resets the buffer even when it was empty. A failure is rethrown as java.lang.Error,
	 * which catch (Exception) blocks up the stack do not catch.
	 */
	public void insertExcelRowsInDB(){
		try{
			inputData = manager.getInputData();
			if(manager.getEach100Row().size()>0){
				inputData.setParameter("allTemplateData", manager.getEach100Row().toString());
				inputData.setParameter("httpResponseDisabled", "true");
				ThreadManager thread = new ThreadManager();
				thread.saveMultipleThreads(inputData);
				System.out.println("***********************Row Inserted*************************");
			}
			manager.initialEach100Row();
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println("Thread Not Inserted..."+e.toString());LOGGER.error(e.toString());throw new Error("Thread Not Inserted..."+e.toString());
		}
	}
	
	/**
	 * Writes the final counts and status to the pending parent record whose id is the request's
	 * parentId. The row count drops the header for xlsx, subtracts missed-out rows unless parsing
	 * stopped by exception, and subtracts a trailing blank row. For example, xlsx with row count
	 * 12 and 3 missed rows gives 11 and then 8. Negative totals are written as 0.
	 */
	public boolean updateMainThread(){
		BasicDBObject update = new BasicDBObject();
		boolean updated=false;
		Calendar cal = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		File file = new File(AbsolutePath.getInstance().getPath()+"/LOGGER/scrubberParsingLog-"+currentDate+".txt");
		int totalRowCount = manager.getRowCount();
		if(manager.getExtension().equalsIgnoreCase("xlsx")){
			totalRowCount = manager.getRowCount()-1;
		}
		
		System.out.println("totalRowCount==============>"+totalRowCount);
		System.out.println("getMissOutRowCount=======>"+manager.getMissOutRowCount());
		System.out.println("this.manager.isParsingStoppedByExp()=============>"+manager.isParsingStoppedByExp());
		totalRowCount = manager.isParsingStoppedByExp() ? totalRowCount :(manager.isRowMissOut() ? (totalRowCount-manager.getMissOutRowCount()):totalRowCount);
		totalRowCount = manager.isLastRow() && manager.isBlankRow() && !manager.isRowMissOut() ? (totalRowCount-1):totalRowCount;
		int parentId = Integer.parseInt(inputData.getParameter("parentId"));
		DBObject match = new BasicDBObject()
		.append("bundleId", 2024)
		.append("recentData.isPending", "true")
		.append("id", parentId);

		BasicDBObject set = new BasicDBObject();
		// Pending status: "true" when ETL was called; otherwise, with data pooling, "false" if
		// auto-publish is on and "true" if not; otherwise "false".
		String parentThreadUpdateStatus =(manager.getIsETLCalled() ? "true"  : (manager.getIsEtlReqForDataPooling() ? (Boolean.parseBoolean(manager.getInputData().getParameter("isAutoPublish")) ? "false" :"true"): "false"));
		update.append("recentData.isPending",parentThreadUpdateStatus);
		update.append("recentData.isScrubbingFinish","true");
		update.append("recentData.errorCount",manager.getErrorCount());
		update.append("recentData.rowCount",totalRowCount < 0 ? 0 : totalRowCount);
		update.append("recentData.actualErrorCount",manager.getErrorCount());
		update.append("recentData.actualRowCount",totalRowCount < 0 ? 0 : totalRowCount);
		update.append("recentData.schemaErrorCount",manager.getSchemaErrorCount());
		update.append("recentData.bLogicErrorCount",manager.getbLogicErrorCount());
		update.append("recentData.dataErrorCount",manager.getDataErrorCount());
		update.append("recentData.AuditLogicErrorCount",manager.getAuditBLogicErrorCount());
		update.append("recentData.isOtherSchemaPresent",manager.isOtherSchemaPresent());
		set.put("$set", update);
		updated = MongoDBManager.getInstance().update(match, set, false, false, "thread");
		// Data pooling without auto-publish calls the ETL service again once the parent is
		// updated, except for the RCT-N and RCT-P types.
		if(manager.getIsEtlReqForDataPooling() && !(Boolean.parseBoolean(manager.getInputData().getParameter("isAutoPublish"))) && !manager.getUniverseType().equalsIgnoreCase("RCT-N") && !manager.getUniverseType().equalsIgnoreCase("RCT-P")){
			System.out.println("Call ETL again===============================================================>");
			manager.callETLService(manager.getInputData(),false,0,manager.getUserId());
		}
		return updated;
	}
	
	/**
	 * Counts the error entries in the current column info, adding each one to the global error
	 * count and to the row total tError. It also flags other schema errors when an error without a
	 * column header is of type Schema Level or Unknown.
	 */
	public boolean checkRowError(){
		boolean isErr = false;
		int tError = 0;
		manager.settError(tError);
		for (Object columnObj : manager.getEachColumnInfo()) {
			int errorCount = manager.getErrorCount();
			BasicDBObject colObj = (BasicDBObject)columnObj;
			if(colObj.getBoolean("isError")){
				errorCount++;
				tError++;
				manager.setErrorCount(errorCount);
				manager.settError(tError);
				isErr = true;
			if(colObj.getString("colHeader").equals("") && (colObj.getString("errorType").equals("Schema Level") || colObj.getString("errorType").equals("Unknown"))){
					manager.setOtherSchemaPresent(true);
				}
			}
		}
		manager.setError(isErr);
		return isErr;
	}
	/**
	 * Builds one column-info entry. The schema or data counter is incremented by the errorType
	 * label alone, even when errMsg is empty, so success entries should pass an empty type.
	 * isError is true unless the message is empty or "success".
	 */
	public BasicDBObject getColumnInfo(String cellAddress , String cellValue , String errMsg,String colHeaderName,String excelColName,String errorType,int colIndex){
		switch (errorType) {
		case "Schema Level":
			this.manager.setSchemaErrorCount(this.manager.getSchemaErrorCount()+1);
			break;
		case "Data Level":
			this.manager.setDataErrorCount(this.manager.getDataErrorCount()+1);		
			break;
		default:
			break;
		}
		BasicDBObject columnInfo = new BasicDBObject();
		columnInfo.put("excelColName",excelColName);
		columnInfo.put("cellAddress", cellAddress);
		columnInfo.put("cellValue", cellValue);
		columnInfo.put("errorDesc", errMsg);
		columnInfo.put("colHeader", colHeaderName);
		columnInfo.put("isError", !(errMsg.equals("") || errMsg.equalsIgnoreCase("success")));
		columnInfo.put("errorType",errorType);
		columnInfo.put("colIndex", colIndex);
		return columnInfo; 
	}
	
	/**
	 * Wraps the rule snippet as the body of a function taking cellValue and cellName, followed by
	 * a final return of an empty string, so a snippet that returns nothing means success. For
	 * example, "if(cellValue=='') return 'Required';" returns "Required" for an empty cell. Each
	 * call evaluates the wrapper again in the shared engine, redefining the global myScript. Any
	 * exception returns "Script Error".
	 */
	public String executeDataValidationScript(String cellValue,String dataScript,String cellName) throws ScriptException, NoSuchMethodException{
		String result = "";
		try{
			String basicJavaScriptCode = "var myScript = new Object();myScript.executeScript = function (cellValue,cellName) {";		
			String TotalJavaScriptcode = basicJavaScriptCode + dataScript+ "return '';};";		
			ScriptEngine engine =  manager.getScriptEngine();
			if (!(engine instanceof Invocable)) {
				return "Invoking methods is not supported.";
			}
			Invocable inv = (Invocable) engine;
			engine.eval(TotalJavaScriptcode);
			Object myScript = engine.get("myScript");
			result = (String) inv.invokeMethod(myScript, "executeScript", cellValue.toString(),cellName.toString());
			}catch (Exception e) {
			System.out.println("Script Error at --->"+cellName);
			result = "Script Error";
		}
		return result;
	}
	/**
	 * Like the data script wrapper, but the function takes the row as a JSON string and parses it
	 * into a variable named row, so a script can test, for example, row.B == ''. Errors return
	 * "Script Error".
	 */
	public String executeBusinessLogic(BasicDBObject rowData,String script) throws ScriptException, NoSuchMethodException{
		String result = "";
		try{
		String basicJavaScriptCode = "var myScript = new Object();myScript.executeScript = function (rowData) {var row = JSON.parse(rowData);";		
		String TotalJavaScriptcode = basicJavaScriptCode + script+ "return '';};";		
		ScriptEngine engine =  manager.getScriptEngine();
		if (!(engine instanceof Invocable)) {
			return "Invoking methods is not supported.";
		}
		Invocable inv = (Invocable) engine;
		engine.eval(TotalJavaScriptcode);
		Object myScript = engine.get("myScript");
		result = (String) inv.invokeMethod(myScript, "executeScript", rowData.toString());
		}catch (Exception e) {
			System.out.println("<--------------Script Error at Business level--------------->");
			result = "Script Error";
		}
		return result;
	}
	/**
	 * Reads tab-separated lines. Each new line first validates the previous line's row data, then
	 * stores its own fields under rule column letters in order, so field i goes to columnIndexs[i]
	 * plus the row number. A field beyond the rule columns throws on the list lookup and sets the
	 * extra-column flag. The finally block flushes leftovers, resets the schema flag and updates
	 * the parent.
	 */
	public  void processTsvFile(String fp) {
		int rowCount=0;int colCount = 0;
		String datavalue []=null;
		String cellAddr="";
		BufferedReader bReader = null;
		try {
			this.rule = manager.getRule();
			sheetName = manager.getSheetName();
			BasicDBList columnIndexs = manager.getAllColNames();
			bReader = new BufferedReader(new FileReader(fp));
			int cnt = 0;String line;
			while((line = bReader.readLine()) != null){
				 rowCount++;
				System.out.println("Row No---------------->"+rowCount);
				manager.setRowCount(rowCount);
				if(rowCount > 1){
					validateRow(rowCount-1);
					manager.initialEachColumnInfo();
					manager.initialNewEachColumnInfo();
				}
				manager.initRowData();
				cnt++;
				datavalue = line.split("\t");
				this.totalColCntOfTxt = datavalue.length;
				// String.split drops trailing empty fields, so a line made only of tabs gives zero
				// fields and stops reading as a blank row. An empty line gives one empty field,
				// which the loop below treats as blank after row 1.
				if(datavalue.length <= 0){
					System.out.println("*********************Blank Row Found******************************");
					manager.setErrorRow(true);
					return;
				}else{
					for (int i = 0; i < datavalue.length; i++) {
						if(datavalue.length == 1 && datavalue[i].equals("") && rowCount!=1){
							System.out.println("************Blank Row********************");
							manager.setErrorRow(true);
							return;
						}
						try {
							cellAddr = ((String)columnIndexs.get(colCount)+rowCount);	
							manager.setRowData(cellAddr,datavalue[i] );
						}catch (Exception e) {
							manager.setExtraCol(true);
							System.out.println("Exception occoured--------->"+e.toString());
						}
						colCount++;
					}
				}
				colCount = 0;
			}

			// The last line is validated here with the last-row flag set, since no later line
			// triggers it.
			if(manager.getRowData().size()>0){
				manager.setLastRow(true);
				validateRow(rowCount);
				manager.initialEachColumnInfo();
				manager.initialNewEachColumnInfo();
			}
			bReader.close();

		}catch (Exception e) {
			System.out.println("Error Ocoured------------>");
			String ErrMsg=null; 
			// The message is chosen by exception text: an index-out-of-bounds error is reported as
			// extra fields, and anything else is reported with the exception text.
			if(e.toString().toLowerCase().contains("java.lang.IndexOutOfBoundsException".toLowerCase())){
		    	  ErrMsg = "Field Count exceeds the Header Count";
		      }else{
		    	  ErrMsg = "Unrecognized Error found !!!</br>"+e.toString();
		      }
		      manager.setEachColumnInfo(getColumnInfo("NA","",ErrMsg,"","NA","Data Level",rowCount));
		      manager.setErrorRow(true);
		      e.printStackTrace();
		}finally{
			if(bReader != null){
				try {
					bReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(!manager.getEach100Row().equals(new BasicDBList())){
				try {
					// With rows still buffered after a header-only file or an error row, they are
					// flushed directly if no column info is pending, or written as a row
					// otherwise.
					if((rowCount <= 1 || manager.isErrorRow()) && manager.isValidSchema()){
						manager.setLastRow(true);
						if(manager.getEachColumnInfo().equals(new BasicDBList()) && manager.getNewEachColumnINfo().equals(new BasicDBList())){
							System.out.println("get into insertExcelRowsInDB");
							this.insertExcelRowsInDB();
						}else{
							createExcelRowsForDB(rowCount);
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			manager.setValidSchema(true);
			boolean updated=updateMainThread();
			System.out.println("*************************All Rows are Scrubbed ?******************>"+updated);
			System.out.println("Scrub Start Time -->"+this.startdate+"---------End Time ---------->"+new Date());
		}
	}
	//Stores the collected rows and hands the file over to the ETL service
	public void CreateSchemaThreadAndCallETL(ActionEvent event,Boolean callForParse) {
		System.out.println("CreateSchemaThreadAndCallETL Called-------------------------->");
		try {
			System.out.println("getSchemaErrorCount---------------------------->"+manager.getSchemaErrorCount());
			manager.setLastRow(true);
			System.out.println("Inside If ------->"+manager.isLastRow());
			insertExcelRowsInDB();
			manager.callETLService(manager.getInputData(),true,manager.getSchemaErrorCount(),manager.getUserId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the input as json, appends progress to a dated log file and parses the JSON text. An
	 * array is the single-row form and an object is the multi-row form, which also needs the
	 * incidents array. A JSON parse error becomes one "Unknown" error row, marks the schema
	 * invalid and updates the parent.
	 */
	public void processJSONData(String jsonString,String incidents,String tokenURL,String apiURL,String callBackUserId,String callBackPassword) throws IOException{
		manager.setExtension("json");
		Calendar cal = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		FileWriter fr = null;
		System.out.println("Landing at processJSONFile-------------->");
		JSONParser parser = new JSONParser();
        try {
        	File logFile = new File(AbsolutePath.getInstance().getPath()+"/LOGGER/JSONAPI-"+currentDate+".txt");
			fr = new FileWriter(logFile,true);
        	 fr.append("\n\r");
        	 fr.append("Successfully Landed to the processJSONData Method : "+new Date());
			Object obj = parser.parse(jsonString);
			if(obj instanceof JSONArray){
				 fr.append("\n\r");
				 fr.append("is This MultiRow Json String : No");
				processSingleRowJsonData((JSONArray)obj,fr);
			}else{
				 fr.append("\n\r");
				 fr.append("is This MultiRow Json String : Yes");
				processMultiRowJsonData((JSONObject)obj,(JSONArray)parser.parse(incidents),tokenURL,apiURL,callBackUserId,callBackPassword,fr);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			manager.setLastRow(true);
			manager.setEachColumnInfo(getColumnInfo("NA","","Error in the JSON data.","","NA","Unknown",1));
			try {
				createExcelRowsForDB(1);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			manager.setValidSchema(false);
			updateMainThread();
		}finally{
			if(fr !=null){
				fr.close();
			}
		}
		
	}
	
	/**
	 * Each array element supplies a header and a value. Headers are placed at A1, B1 and so on and
	 * validated as row 1; if the schema holds, values are placed in row 2 and validated as the
	 * last row.
	 */
	public void processSingleRowJsonData(JSONArray jsonData,FileWriter fr) throws IOException{
		System.out.println("Landed at processSingleRowJsonData====================>");
		fr.append("\n\r");
		fr.append("Successfully Landed to the processSingleRowJsonData Method : "+new Date());
		try {
			int i=0;
			for (Object obj : jsonData) {
				JSONObject jsonObj = (JSONObject)obj;
				String cellAdd = getExcelHeader(i);
				manager.setRowData(cellAdd+"1",jsonObj.get("header").toString());
				i++;
			}
			manager.setRowCount(1);
			validateRow(1);
			manager.initRowData();
			if(manager.isValidSchema()){
				System.out.println("schema Validated =========>");
				int j=0;
				for (Object obj : jsonData) {
					JSONObject jsonObj = (JSONObject)obj;
					String cellAdd = getExcelHeader(j);
					manager.setRowData(cellAdd+"2",jsonObj.get("value").toString());
					j++;
				}
				manager.setRowCount(2);
				manager.setLastRow(true);
				validateRow(2);
				updateMainThread();
			}else{
				fr.append("\n\r");
				fr.append("Schema Error ");
				manager.setLastRow(true);
				System.out.println("schema Not Validated =========>");
				insertExcelRowsInDB();
				updateMainThread();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Headers come from the header array. Each data object is read by header name, with a missing
	 * key stored as "", and rows are numbered from 2. After the rows, the per-row errors are
	 * collected and sent to the callback URLs, whether or not the schema was valid.
	 */
	public void processMultiRowJsonData(JSONObject jsonData,JSONArray incidents,String tokenURL,String apiURL
			                                                            ,String callBackUserId,String callBackPassword,FileWriter fr) throws IOException{
		System.out.println("Landed at processMultiRowJsonData====================>");
		fr.append("\n\r");
		fr.append("Successfully Landed to the processMultiRowJsonData Method : "+new Date());
		try {
			int i=0;int j = 2;
			JSONArray headerRow = (JSONArray)jsonData.get("header");
			for(Object headerObj :  headerRow){
				String header = (String)headerObj;
				String cellAdd = getExcelHeader(i);
				manager.setRowData(cellAdd+"1",header);
				i++;
			}
			manager.setRowCount(1);
			validateRow(1);
			manager.initRowData();
			if(manager.isValidSchema()){
				System.out.println("schema Validated =========>");
				JSONArray dataRows = (JSONArray)jsonData.get("data");
				int k=2;
				for(Object obj : dataRows){
					manager.initRowData();
					 j=0;
					JSONObject singleRowObj = (JSONObject)obj;
					for(Object headerObj :  headerRow){
						String header = (String)headerObj;
						String value = singleRowObj.get(header) == null ? "" : String.valueOf(singleRowObj.get(header));
						String cellAdd = getExcelHeader(j);
						manager.setRowData(cellAdd+k,value);
						j++;
					}
					manager.setRowCount(k);
					validateRow(k);
					k++;
				}
				// The row count is left one past the last data row, because updateMainThread
				// derives totals from it.
				manager.setRowCount(k);
				manager.setLastRow(true);
				insertExcelRowsInDB();
				Boolean isStored = updateMainThread();
				System.out.println("isStored==============>"+isStored);
			}else{
				manager.setLastRow(true);
				System.out.println("schema Not Validated =========>");
				updateMainThread();
			}
			BasicDBObject errorData = storeErrorDataInParent(incidents);
			BasicDBObject resData = new BasicDBObject();
			String msg = errorData.size() >0 ? "Error Found" : "No Error Found";
			resData.append("msg", msg);
			resData.append("transactionId", inputData.getParameter("parentId"));
			resData.append("errorData", errorData);
			fr.append("\n\r");
			fr.append("msg : "+msg);
			fr.append("\n\r");
			fr.append("TransactionId : "+inputData.getParameter("parentId"));
			sendCallBackResponse(resData,tokenURL,apiURL,callBackUserId,callBackPassword,fr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only the error cells of each stored row, drops excelColName and colIndex, and adds
	 * "Row No" taken from the address ("B7" gives "7", "NA" gives ""). Row 1 is keyed "Schema
	 * Error", and row k from 2 on is keyed by incidents[k-2], so incidents must follow the data
	 * rows in order. The result is written to the parent record under resErrorData.
	 */
	private BasicDBObject storeErrorDataInParent(JSONArray incidents) {
		BasicDBObject allRowData = manager.getStoreAllRowData();
		BasicDBObject newAllRowData = new BasicDBObject();
		System.out.println("allRowData=================================>"+allRowData);
		Set keySets = allRowData.keySet();
		for (Object key : keySets) {
			BasicDBList singleRowData = (BasicDBList)allRowData.get(key);
			BasicDBList errorDataList = new BasicDBList();
			for (Object eachCell : singleRowData) {
				BasicDBObject eachCellData = (BasicDBObject)eachCell;
				if(eachCellData.getBoolean("isError")){
					eachCellData.remove("excelColName");
					String []cellAddr = eachCellData.getString("cellAddress").split("(?<=\\D)(?=\\d)");
					eachCellData.append("Row No", cellAddr.length >1 ? cellAddr[1] :"");
					eachCellData.remove("colIndex");
					errorDataList.add(eachCellData);
				}
			}
			String newKey ="";
			if(Integer.parseInt(key.toString()) ==1){
				newKey = "Schema Error";
			}else{
				newKey= (String)incidents.get(Integer.parseInt(key.toString())-2);
			}
			newAllRowData.append(newKey, errorDataList);
		}
		
		//Send Error Data to Parent Thread
		 int parentId = Integer.parseInt(inputData.getParameter("parentId"));
		DBObject match = new BasicDBObject().append("bundleId", 2061).append("id", parentId);
		Boolean isDataUpdated = MongoDBManager.getInstance().update(match, new BasicDBObject("$set", new BasicDBObject("resErrorData", newAllRowData)),"thread");
		return newAllRowData;
	}
	
	/**
	 * First posts the callback user id and password to the token URL and reads the "token" field.
	 * It then posts the error data with that bearer token to the API URL. Only the exact response
	 * message "Data submitted successfully" marks the parent record as submitted. The log records
	 * only whether a token response arrived, not its content, and every failure is only printed.
	 */
	private void sendCallBackResponse(BasicDBObject errorResData, String tokenURL, String apiURL, String callBackUserId, String callBackPassword,FileWriter fr) throws IOException {
		try {
			String token = "";
			JSONParser parser = new JSONParser();
			BasicDBObject dataObj = new BasicDBObject("UserId", callBackUserId).append("password", callBackPassword);
			String result = callExternalURL(tokenURL,dataObj,"");
			fr.append("\n\r");
			fr.append("Response of Token URL : "+(result == null || result.equals("") ? result : "[received]"));
			if(!result.equals("")){
				JSONObject tokenResObj = (JSONObject) parser.parse(result);
				 token = tokenResObj.get("token") == null ? "" : (String)tokenResObj.get("token");
				 System.out.println("token===========>"+(token.equals("") ? "" : "[hidden]"));
				if(!(token.equals(""))){
					
					String apiUrlRes = callExternalURL(apiURL, errorResData, token);
					fr.append("\n\r");
					fr.append("API URL Response : "+apiUrlRes);
					System.out.println("apiUrlRes===========>"+apiUrlRes);
					if(!apiUrlRes.equals("")){
						JSONObject apiUrlResObj = (JSONObject) parser.parse(apiUrlRes);
						if(apiUrlResObj.get("responseMsg").equals("Data submitted successfully")){
							int parentId = Integer.parseInt(inputData.getParameter("parentId"));
							MongoDBManager.getInstance().update(new BasicDBObject("id", parentId), new BasicDBObject("$set",new BasicDBObject("recentData.isAPIResSubmitted", "Yes")), "thread");
							fr.append("\n\r");
							fr.append("Parent Thread Updated After getting API Response");
						}
					}else{
						fr.append("\n\r");
						fr.append("API URL Response Not Found");
					}
				}else{
					fr.append("\n\r");
					fr.append("Token Not Found");
					System.out.println("Token Not Found !!!");
				}
			}else{
				fr.append("\n\r");
				fr.append("Response of Token URL : NotFound");
				System.out.println("No Response Found On This Given URL : "+tokenURL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts a 0-based column position into letters: 0 gives "A", 25 gives "Z", 26 gives "AA"
	 * (quotient 1, remainder 0) and 52 gives "BA". The two-letter form covers indexes up to 701,
	 * which gives "ZZ".
	 */
	public static String getExcelHeader(int index){
		String val = "";
		int quotient = index/26;
		int remainder = index%26;
		if(quotient ==0){
			val =Character.toString((char)(index+65));
		}else{
			val = Character.toString((char)(quotient+64))+Character.toString((char)(remainder+65));
		}
		return val;
	}
	
	/**
	 * Posts the object as JSON, adding a bearer header when a token is given. It returns only the
	 * first line of the response body: an empty string when the request throws, and null when the
	 * body is empty. The client is closed in every case.
	 */
	private static String callExternalURL(String urlString,BasicDBObject dataObj,String token) throws IOException{
		String res = "";
		CloseableHttpClient client = new DefaultHttpClient();
	    try {
	    	    HttpPost post = new HttpPost(urlString);   
	            post.setHeader("Accept", "application/json");
	            post.setHeader("Content-type","application/json");
	            if(!token.equals("")){
	            	post.setHeader("Authorization","Bearer "+token);
	            	
	            }
	            StringEntity input = new StringEntity(dataObj.toString());
	            post.setEntity(input);
	            HttpResponse response = client.execute(post);  
			    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			    res =(rd.readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			client.close();
		}
		
	    return res;
	}
	
	
}

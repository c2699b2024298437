/*
 * Scrubs an uploaded universe (an xlsx sheet, tab-separated text or JSON) against per-column rules
 * read from MongoDB threads. parseExcel copies request parameters into the shared ScrubberManager,
 * loads the rules with getRuleThread and dispatches by file extension. For xlsx the class is
 * itself the SAX handler: startElement, characters and endElement gather a row's cells into the
 * manager. That row is validated only when the next row element opens, or in processAllSheets'
 * finally block for the last one. validateRow checks headers on row 1 and runs scripts on later
 * rows; createExcelRowsForDB buffers results for batch insertion, and updateMainThread writes
 * totals to the parent thread.
 */
package com.bramezo.customLanding.scrubberMolina;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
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

class ScrubberService extends DefaultHandler{
	
	/**
	 * Shared strings table of the workbook; endElement resolves "s"-typed cell values through it
	 * by index, with lruCache in front.
	 */
	private final SharedStringsTable sst;
	/**
	 * Style table; startElement reads each cell's data-format index from it, and processAllSheets
	 * replaces it with the workbook's own table.
	 */
	private StylesTable st;
	private boolean inlineStr;
	/**
	 * Text gathered by characters() since the last start element; startElement resets it to "" and
	 * endElement turns it into the cell value.
	 */
	private String lastContents;
	private boolean nextIsString;
	/**
	 * True when the cell's style uses data-format index 0; only then does endElement drop an
	 * all-zero fractional part, so "12.000" becomes "12".
	 */
	private boolean isGeneral = false;
	/**
	 * Request event, refreshed from the manager before rows are written; createExcelRowsForDB and
	 * updateMainThread read parentId from it.
	 */
	public ActionEvent inputData;
	/**
	 * When true at the end of a value, the cell address goes into the manager's date error list,
	 * and contentValidation later reports the cell as unreadable instead of running its script.
	 */
	private  boolean nextFormatedCell;
	private  boolean nextIsStyledBoolean;
	private  boolean nextIsStyledNumeric;
	/**
	 * Carries over between cells: a cell without an s attribute is looked up with the style index
	 * of the last styled cell this handler saw.
	 */
	private int styleIndex;
	private DataFormatter formatter;
	private Locale locale;
	public String cellAddr;
	public String cellVal;
	public BasicDBList errList = new BasicDBList();
	public String sheetName = "";
	public int columnCount = 0;
	public String cellType = "";
	public BasicDBObject rule = new BasicDBObject();
	public ScrubberManager manager = null;
	/**
	 * Caches up to 50 shared-string lookups by index, evicting the least recently used one.
	 */
	private final LruCache<Integer, String> lruCache = new LruCache<>(50);
	public boolean Blank = false;
	public int rowCount = 0;
	
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	public int totalRow= 0;
	public int bLogicErrorCount= 0;
	public int tnLogicErrorCount = 0;
	public int auditBLogicErrorCount=0;
	public String errorType=null;
	public BasicDBObject uniqueRowData = new BasicDBObject();
	/**
	 * Field count of the latest text line, shown in the "Field Count exceeds" message when surplus
	 * fields were found.
	 */
	public int totalColCntOfTxt = 0;
	
	public Date startdate = null;
	/**
	 * Copy of the manager's date error list taken just before the previous row is validated in
	 * startElement, because the manager list is reset right after and then fills with the new
	 * row's cells.
	 */
	public BasicDBList tempDateErrList = new BasicDBList();
	/**
	 * Column name to occurrence kind ("Single" when the rule gives none, or "MultiPaired"), filled
	 * by getRuleThread and extended by validateRow.
	 */
	public BasicDBObject occurrence = new BasicDBObject();

	/**
	 * Every construction rebuilds the format mapping table and stores it statically in
	 * ScrubberManager, where startElement reads it.
	 */
	ScrubberService(SharedStringsTable sst, StylesTable st , ScrubberManager manager) {
		this.manager = manager;
		this.sst = sst;
		this.st = st;
		styleIndex = 0;
		 locale = null;
			formatter = new DataFormatter(Locale.getDefault(), true);
		
		BasicDBList numberList = new BasicDBList();
		numberList.add(2);
		numberList.add(3);
		numberList.add(1);
		
		// Maps each data type name used in the allowed-data-type settings to the style format
		// indices accepted for it; "Number" accepts three indices, the other names one each.
		BasicDBObject dataMappingTable = new BasicDBObject().append("General", listOf(0))
				                                             .append("Text", listOf(49))
				                                             .append("Number",numberList)
				                                             .append("ShortDate", listOf(14))
				                                             .append("LongDate", listOf(164))
				                                             .append("Percentge", listOf(10))
				                                             .append("Currency", listOf(6));
	     ScrubberManager.setDataMappingTable(dataMappingTable);
	}

	private static BasicDBList listOf(int value) {
		BasicDBList list = new BasicDBList();
		list.add(value);
		return list;
	}
	
	
	/**
	 * Entry point: returns tCount, the summed error count, and allData, the per-row grids kept for
	 * JSON input; the given FileWriter is closed before returning on both the normal and the error
	 * path.
	 */
	public  BasicDBObject parseExcel(ActionEvent event,FileWriter fr) throws Exception {
			try {
				
				String schemaErrCnt = event.getParameter("schemaErrCnt") == null ? "" : event.getParameter("schemaErrCnt");
				String etl_status   = event.getParameter("etl_status")   == null ? "" : event.getParameter("etl_status");
				// A schema error count or an etl_status of "ok" marks a resumed run: the count
				// seeds both the schema and the total error counts, and the flag makes the next
				// createExcelRowsForDB skip buffering its row. For example "3" gives both counts
				// 3, while "ok" with no count gives 0.
				if(!schemaErrCnt.equals("") || etl_status.equalsIgnoreCase("ok")){
					int sErrCnt = Integer.parseInt(schemaErrCnt.equals("") ? "0" : schemaErrCnt);
					manager.setSchemaErrorCount(sErrCnt);
					manager.setErrorCount(sErrCnt);
					manager.setSchemaRowInstred(true);
				}
				// The user id must be set before getRuleThread, which looks up the audit thread by
				// this owner id.
				manager.setUserId(event.getParameter("userId"));
				manager.setUserName(event.getParameter("userName"));
				manager.setFr(fr);
				Calendar cal = Calendar.getInstance();
				String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
				
				startdate = new Date();
				fr.append("\n\r");
				fr.append("Landed to parseExcel() and Parsing Start Time ---------->"+currentDate);

				manager.setInputData(event);
				inputData	= manager.getInputData();
				String fp  	= inputData.getParameter("filePath") == null ? "" : inputData.getParameter("filePath");
				String fileName  	= inputData.getParameter("fileName") == null ? "" : inputData.getParameter("fileName");
				// A missing year becomes 0; a non-numeric one throws and ends in the catch below.
				int universeYear 	= Integer.parseInt(inputData.getParameter("universeYear")== null ? "0" : inputData.getParameter("universeYear"));
				manager.setFilePath(fp);
				
				String universeType		= inputData.getString("universeType") == null ? "" : inputData.getString("universeType");
				String universeCategory = inputData.getString("universeCategory") == null ? "" : inputData.getString("universeCategory");
				
				manager.setUniveraseFileName(fileName);
				manager.setUniverseCategory(universeCategory);
				manager.setUniverseType(universeType);
				manager.setUniverseYear(universeYear);
				
				int parentThreadId  = Integer.parseInt(inputData.getParameter("parentId")== null ? "0" : inputData.getParameter("parentId"));  
				manager.setParentId(parentThreadId);

				manager.setIsETLRequired(Boolean.parseBoolean(event.getParameter("isEtlReq") == null ? "false" : event.getParameter("isEtlReq")));
				manager.setIsEtlReqForDataPooling(Boolean.parseBoolean(event.getParameter("isEtlReqForDataPooling")==null ? "false" : event.getParameter("isEtlReqForDataPooling")));

				// allowed data types per column for the current universe category, type and year
				BasicDBObject allowedAllUniDataType	=(BasicDBObject) JSON.parse(event.getParameter("allowedDataType")==null ?"{}":event.getParameter("allowedDataType"));
				// Each level falls back to an empty object only when its parent is null, and a
				// missing key yields null at the next step. Example:
				// {"C1":{"T1":{"5":{"A":"Number"}}}} with category C1, type T1 and year 5 gives
				// {"A":"Number"}, so cells in column A are checked against the "Number" format
				// list.
				BasicDBObject allowedUnivCategory=allowedAllUniDataType!=null?(BasicDBObject)allowedAllUniDataType.get(universeCategory):new BasicDBObject();
				BasicDBObject allowedUnivType=allowedUnivCategory!=null?(BasicDBObject) allowedUnivCategory.get(universeType):new BasicDBObject();
				BasicDBObject allowedColNames=allowedUnivType!=null?(BasicDBObject) allowedUnivType.get(Integer.toString(universeYear)):new BasicDBObject();
				// When the type entry exists but holds no key for the year the value is null and
				// nothing is set on the manager.
				if(allowedColNames!=null) {
					manager.setAllowedDataType(allowedColNames);
				}
				// Boolean.parseBoolean gives false for a missing parameter, so whitespace is
				// trimmed and headers are matched case-insensitively unless the request says
				// "true".
				Boolean whiteSpaceAllowed=Boolean.parseBoolean(inputData.getParameter("whiteSpaceAllowed"));
				manager.setWhiteSpaceAllowed(whiteSpaceAllowed);
				manager.setHeaderCaseSensitive(Boolean.parseBoolean(inputData.getParameter("isHeaderCaseSensitive")));
				// A row count of 0 is what startElement reads as "no row seen yet" when the first
				// row element arrives.
				manager.setRowCount(0);

				manager.initRowData();

				String[] extention = new String[] {};
				if ( !fileName.equals("") ) {
					// Splits at the last dot only: "report.v2.xlsx" gives ["report.v2", "xlsx"]. A
					// name without a dot yields one element, so extention[1] throws and the catch
					// records the special-characters error.
					extention = fileName.split("\\.(?=[^\\.]+$)");
					manager.setExtension(extention[1]);
				}

				fr.append("\n\r");
				fr.append("Parent Thread Id  ----------------->"+parentThreadId);
				fr.append("\n\r");
				fr.append("fileName ---------->"+fileName);
				fr.append("\n\r");
				fr.append("filePath ---------->"+fp);        
				fr.append("\n\r");
				fr.append("universeType ---------->"+universeType);
				fr.append("\n\r");
				fr.append("universeCategory ---------->"+universeCategory);
				fr.append("\n\r");
				fr.append("universeYear ---------->"+universeYear);
				fr.append("\n\r");
				System.out.println("Header Case sensitive--->"+manager.isHeaderCaseSensitive());
				
				String jsonString   	= event.getParameter("jsonData");
				String incidents   	    = event.getParameter("incidents");
				String tokenURL    	    = event.getParameter("tokenURL")==null?"":event.getParameter("tokenURL");
				String apiURL    	    = event.getParameter("apiURL")==null?"":event.getParameter("apiURL");
				String callBackUserId	= event.getParameter("callBackUserId")==null?"":event.getParameter("callBackUserId");
				String callBackPassword = event.getParameter("callBackPassword")==null?"":event.getParameter("callBackPassword");
				String clientName 		= event.getParameter("clientName")==null?"":event.getParameter("clientName");
				
				//---------------------------------------Get the Rule-------------------------------------------------
				BasicDBObject query       = new BasicDBObject("bundleId", 2023);
				// Rule threads of bundle 2023 for this category, type and year that are not
				// trashed; ordering by recentData.colIndex makes the column lists built in
				// getRuleThread follow sheet column order.
				query.append("recentData.universeCategory", universeCategory)
			    	 .append("recentData.universeType", universeType)
			   		 .append("recentData.universeYear", universeYear)
			    	 .append("isTrash", false);	

				BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
				BasicDBObject orderBy 	  = new BasicDBObject("recentData.colIndex", 1);

				BasicDBList  getRuleThread = getRuleThread(query, projections, orderBy);
				manager.setRuleThread(getRuleThread);
				
				// Must run after getRuleThread, which stores the unique-column flags this reads.
				BasicDBObject setUniqObj= createSuperUniqueObj(parentThreadId);
				manager.setAllUniqHashObj(setUniqObj);
				
				//-------------------------------------For uploaded File----------------------------------------------------
				if(extention.length > 0) {
					if(extention[1].equalsIgnoreCase("xlsx")) {
						processAllSheets(event,fp,fr);
					}
					else {
						//-----------------For txt File---------------------------------------
						processTsvFile(fp,fr);
					}
				}
				else {
					processJSONData(jsonString, incidents, tokenURL, apiURL,callBackUserId,callBackPassword,clientName);
				}

			} catch (Exception e) {
				// Any failure above is recorded as one "Unknown" error row for row 1, the schema
				// is marked invalid and the parent thread is still updated with the counts.
				manager.setLastRow(true);
				manager.setEachColumnInfo(getColumnInfo("NA","","Error in the File.</br>  The file name should not contain any special characters.","","NA","Unknown",1));
				createExcelRowsForDB(1);
				manager.setValidSchema(false);
				boolean updated = updateMainThread();
				System.out.println("updated------------>"+updated);
				e.printStackTrace();
				LOGGER.error(e.toString());


			}
		fr.close();
		
		// Timeliness and audit error counts are kept separately and are not part of tCount.
		int tCount = manager.getSchemaErrorCount() + manager.getbLogicErrorCount()+manager.getDataErrorCount();
		
		BasicDBObject resData = new BasicDBObject();
		resData.append("tCount", tCount);
		resData.append("allData", manager.getStoreAllRowData());
		
		return resData;
	}
	
	/**
	 * Builds per-column maps keyed by columnName from each rule's recentData, taking the
	 * client-specific script whenever the matching hasCSpecfic flag is "Yes", stores them all on
	 * the manager and returns the raw rule list.
	 */
	public BasicDBList getRuleThread(BasicDBObject query,BasicDBObject projections,BasicDBObject orderBy) {
		
		BasicDBList allColNames 		    = new BasicDBList(); 
		BasicDBList allColHeaderNames       = new BasicDBList(); 
		BasicDBObject allDataScript 		= new BasicDBObject(); 
		BasicDBObject allBusinessScript 	= new BasicDBObject(); 
		BasicDBObject allTimelinessTestScript 	= new BasicDBObject(); 
		BasicDBObject colIndex 				= new BasicDBObject();
		BasicDBObject uniqColData 			= new BasicDBObject();
		BasicDBObject ingoringValues 		= new BasicDBObject();
		BasicDBObject hasAuditBusinessLogic = new BasicDBObject();
		BasicDBObject allAuditBusinessScript =new BasicDBObject();
		
		
		BasicDBList multiPairedCols 			= new BasicDBList();
		BasicDBList multiPairedColsHeader 		= new BasicDBList();
		BasicDBObject multiPairedDataScript     = new BasicDBObject();
		BasicDBObject multiPairedBusinessScript = new BasicDBObject();
		BasicDBObject multiPairedUniqColData    = new BasicDBObject();
		BasicDBObject dependencyUniqueCols      = new BasicDBObject();
		BasicDBList allDependencyCols = new BasicDBList();
		
		BasicDBList  rulethread = MongoDBManager.getInstance().find(query,projections,orderBy,-1,-1,"thread",new BasicDBList());
		
		for(int i=0;i<rulethread.size();i++) {
			
			BasicDBObject Obj = (BasicDBObject) rulethread.get(i);
			BasicDBObject ruleObj = (BasicDBObject) Obj.get("recentData"); 
			
			// Absent flags count as "No", so the generic script is used.
			String hasCSpecficDataSript                    = ruleObj.getString("hasCSpecficDataSript")                     == null ? "No"  : ruleObj.getString("hasCSpecficDataSript");
			String hasCSpecficBusinessSript                = ruleObj.getString("hasCSpecficBusinessSript")                 == null ? "No"  : ruleObj.getString("hasCSpecficBusinessSript");
			String hasCSpecficAuditSript                   = ruleObj.getString("hasCSpecficAuditSript")          			   == null ? "No"  : ruleObj.getString("hasCSpecficAuditSript");
			String hasCSpecficTimelinessTestScript         = ruleObj.getString("hasCSpecficTimelinessTestScript")          == null ? "No"  : ruleObj.getString("hasCSpecficTimelinessTestScript");
			
			allColNames         .add(ruleObj.getString("columnName"));
	    	// Headers are trimmed, and upper-cased unless matching is case-sensitive, the same
	    	// treatment validateRow gives row 1 values so the two compare directly.
	    	allColHeaderNames   .add(manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() : ruleObj.getString("columnHeader").trim().toUpperCase());
	    	allDataScript       .append(ruleObj.getString("columnName"), hasCSpecficDataSript.equals("Yes") ? ruleObj.getString("clientSpecficDataScript") : ruleObj.getString("dataScript"));
		    allBusinessScript   .append(ruleObj.getString("columnName"), hasCSpecficBusinessSript.equals("Yes") ? ruleObj.getString("clientSpecficBScript") : ruleObj.getString("bScript"));
			allTimelinessTestScript.append(ruleObj.getString("columnName"), hasCSpecficTimelinessTestScript.equals("Yes") ? ruleObj.getString("clientSpecficTimelinessTestScript") : ruleObj.getString("timelinessTestScript"));
		    colIndex            .append(ruleObj.getString("columnName"),ruleObj.getInt("colIndex"));
		    uniqColData         .append(ruleObj.getString("columnName"),ruleObj.getString("isUnique"));
		    ingoringValues      .append(ruleObj.getString("columnName"),ruleObj.getString("ignoringValues"));
		    // A unique column's dependency list such as "B,C" becomes ["B","C"]; isUnquieCell then
		    // treats the value together with those columns' values as the key that must not
		    // repeat.
		    if(ruleObj.getString("isUnique").equalsIgnoreCase("Yes")) {
		    	BasicDBList tempList = new BasicDBList();
		    	String dependencyUniqueColsStringArr = ruleObj.getString("dependencyUniqueCols") == null ? "" : ruleObj.getString("dependencyUniqueCols");
		    	if(!dependencyUniqueColsStringArr.equals("")){
		    		String[] dependencyUniqueColList = dependencyUniqueColsStringArr.split("\\,");
					for(String col : dependencyUniqueColList){
						tempList.add(col.toUpperCase());
					}
					dependencyUniqueCols.append(ruleObj.getString("columnName"), tempList);
					allDependencyCols.putAll(tempList);
				}
			}
		    
		    hasAuditBusinessLogic.append(ruleObj.getString("columnName"), ruleObj.getString("auditBusinessLogicAvailable"));
		    allAuditBusinessScript.append(ruleObj.getString("columnName"), hasCSpecficAuditSript.equals("Yes") ? ruleObj.getString("clientSpecficAuditBusinessScript") : ruleObj.getString("auditBusinessScript"));
			
			

			String currentoccurrence = ruleObj.getString("occurrence") == null ? "Single": ruleObj.getString("occurrence");
			occurrence.append(ruleObj.getString("columnName"), currentoccurrence );

			// A MultiPaired rule leaves the plain header list and registers its comma-separated
			// "columns" letters and its header once each; both flags start true, and validateRow
			// may later clear isMultiPaired when the sheet holds no repeated groups.
			if(currentoccurrence.equals("MultiPaired")) {
				manager.setMultiPaired(true);
				manager.setMultiPairedSingleoccurrence(true);
				String pairedCol[] = ruleObj.getString("columns").split("\\,");
				allColHeaderNames.remove(manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() : ruleObj.getString("columnHeader").trim().toUpperCase());
				
				for(String col : pairedCol) {
					if(!multiPairedCols.contains(manager.isHeaderCaseSensitive() ? col :col.toUpperCase())) {
						multiPairedCols.add(manager.isHeaderCaseSensitive() ? col :col.toUpperCase());
					}
					
					if(!multiPairedColsHeader.contains(manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() :ruleObj.getString("columnHeader").trim().toUpperCase())) {
						multiPairedColsHeader.add(manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim() :ruleObj.getString("columnHeader").trim().toUpperCase());
					}
				}
				
				// chkSquPairCol copies these paired scripts and unique flags to every repeated
				// column letter found in the header row.
				multiPairedDataScript.append(ruleObj.getString("columnName"), ruleObj.getString("dataScript"));
				multiPairedBusinessScript.append(ruleObj.getString("columnName"), ruleObj.getString("bScript"));
				multiPairedUniqColData.append(ruleObj.getString("columnName"), ruleObj.getString("isUnique"));
			}

		}
		manager.setoccurrence(occurrence);		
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
		manager.setAllTimelinessTestScript(allTimelinessTestScript);
	    manager.setUniqCols(uniqColData);
	    manager.setIngoringValues(ingoringValues);
	    // The extra "allDependencyCols" key lists the dependency columns, letting
	    // contentValidation record those values as it walks a row.
	    manager.setDependencyUniqueCols(dependencyUniqueCols.append("allDependencyCols",allDependencyCols));

		manager.setAllAuditBusinessScript(allAuditBusinessScript);
		manager.setHasAuditBusinessLogicAll(hasAuditBusinessLogic);

		// Bundle 2060 thread owned by the current user; auditBusinessValidation runs only when its
		// recentData.auditValidationLogic is "Yes", and validateRow checks for a null result
		// first.
		BasicDBObject auditValidationThread = MongoDBManager.getInstance().findOne(new BasicDBObject("bundleId",2060).append("ownerId",manager.getUserId()),"thread");
		manager.setAuditValidationThread(auditValidationThread);
		
		return rulethread;
	}
	
	/**
	 * One empty value map per column flagged "Yes", under "<parentId>_<column>", so parent 7 and
	 * column "B" give "7_B"; isUnquieCell fills these maps with value → first cell address.
	 */
	public BasicDBObject createSuperUniqueObj(int parentThreadId) {
		BasicDBObject singleUniqObj= new BasicDBObject();
		BasicDBObject rowData =manager.getUniqCols();		
		Set<String> UniqColKeys = rowData.keySet();
		for (String key : UniqColKeys) {
			
			if( rowData.getString(key).equalsIgnoreCase("Yes")) {
				singleUniqObj.append(parentThreadId+"_"+key, new BasicDBObject());
			}
		}
		return singleUniqObj;		
		
	}
	
	/**
	 * LinkedHashMap in access order (third super argument true), so each get moves an entry to the
	 * end and removeEldestEntry drops the least recently used entry once size passes maxEntries; a
	 * capacity of maxEntries + 1 at load factor 1.0 holds that many entries without resizing.
	 */
	private static class LruCache<A, B> extends LinkedHashMap<A, B> {
          private final int maxEntries;
          
          public LruCache(final int maxEntries) {
              super(maxEntries + 1, 1.0f, true);
              this.maxEntries = maxEntries;
          }
          
          
          @Override
          protected boolean removeEldestEntry(final Map.Entry<A, B> eldest) {
              return super.size() > maxEntries;
          }
      }
	
	/**
	 * Runs for every element of the sheet XML, not only rows and cells, so the schema, blank-row
	 * and ETL checks below fire at the first element after the state changes.
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		boolean isETLAllowdForThisFile = false;
		if(name.equals("row")) {
			int prvRowNo = manager.getRowCount();
			// The r attribute of a row is its 1-based sheet row number, which jumps over numbers
			// of rows absent from the file.
			int rowNo = Integer.parseInt(attributes.getValue("r"));
			System.out.println("******************Current Row No*******"+rowNo);
			System.out.println("******************Validation Row No *******"+prvRowNo);


			// From here on the manager's row count is the new row, so validateRow sees a current
			// row number ahead of the one it validates and can detect skipped rows.
			manager.setRowCount(rowNo);
			manager.setPrvRowNo(prvRowNo);

			// Validate the previous row once a new row starts
			if(prvRowNo >= 1) {
				try {
					
					// Cloned before the reset so contentValidation of the previous row still sees
					// that row's flagged cells.
					tempDateErrList = (BasicDBList) manager.getDateErrorList().clone();
					manager.initialDateErrorList();
					// Blank rows are not validated here; the checks below deal with them.
					if (manager.getRowData().size() > 0 && !manager.isBlankRow()){
						validateRow(prvRowNo);
					}

				} catch (Exception e) {
					e.printStackTrace();
					LOGGER.error(e.toString());
				}

			}else if(prvRowNo == 0 && rowNo > 1){
				try {
					
					manager.setEachColumnInfo(getColumnInfo("NA","","Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected","","NA","Column Name Error",1));
					manager.setValidSchema(false);
					createExcelRowsForDB(prvRowNo);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Clear data grid for next Rows
			manager.initRowData();
			rowCount = manager.getRowCount();
		}

		if (manager.isValidSchema() && !manager.isBlankRow()) {
			// Go through
		}else if (manager.isValidSchema() && manager.isBlankRow() && (manager.isRowMissOut() && manager.getIsETLRequired())) {
			// Go through
		}else {
			// Stop parsing on a schema error or a blank row
			if (!manager.isValidSchema()){
				throw new SAXException("Schema Error!!!");
			}
			if (manager.isBlankRow()){
				// The blank row and any row numbers skipped just before it come off the count:
				// previous row 5 and current row 8 give diffRows 3, so the count drops from 8 to
				// 5.
				int deletedRow = 1;
				int diffRows   = manager.getRowCount() - manager.getPrvRowNo();
				if(diffRows > 1){
					deletedRow = deletedRow + (diffRows - 1);
				}
				manager.setRowCount(manager.getRowCount() - deletedRow);
				throw new SAXException("Blank Row !!!");
			}
		}

		// xlsx files always qualify for ETL, text files only for universe type FA.
		isETLAllowdForThisFile = (manager.getUniverseType().equalsIgnoreCase("FA") && manager.getExtension().equals("txt")) ? true : manager.getExtension().equals("xlsx");
		// With ETL required and a type other than RCT-N or RCT-P, scrubbing stops when row 3
		// opens: row 2 was validated just above, the buffer is flushed, ETL takes over and the
		// SAXException ends the parse.
		if( !manager.getUniverseType().equalsIgnoreCase("RCT-N") &&  !manager.getUniverseType().equalsIgnoreCase("RCT-P") && (manager.getRowCount() >= 3 && (manager.getIsETLRequired() && isETLAllowdForThisFile) ) ) {
			FileWriter fr = manager.getFr();
			try {
				fr.append("\n\r");
				fr.append("Trying to call ETL for Sanitize!!!!");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// When two entries are buffered the second is dropped, so only the first is inserted
			// before ETL is called.
			if(manager.getEach100Row().size()==2) {
				manager.getEach100Row().remove(1);
			}
			CreateSchemaThreadAndCallETL(manager.getInputData(), true, fr);
			System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");
			throw new SAXException("**************** Parsing Function Called and Cursor returned *******************");

		}



		// Cell attributes: r is the address such as "C7", t the value type ("s" shared string
		// index, "inlineStr" inline text, "b" boolean) and s the style index.
		if (name.equals("c")) {
			cellAddr = attributes.getValue("r");


			String cellType = attributes.getValue("t");
			nextIsString = cellType != null && cellType.equals("s");
			inlineStr = cellType != null && cellType.equals("inlineStr");

			String cellStyle = attributes.getValue("s");

			if (cellStyle != null) {
				styleIndex = Integer.parseInt(cellStyle);
			}
			XSSFCellStyle style = st.getStyleAt(styleIndex);
			int dataFormatIndex = style.getDataFormat();





			nextFormatedCell = true;

			// Cells with no style or with format index 0, 1 or 49 are not flagged, except that a
			// styled cell with index 1 is; a styled cell with index 14 is flagged and one with
			// index 0 is not.
			if( dataFormatIndex == 49 || dataFormatIndex == 1 || dataFormatIndex == 0 || cellStyle == null) {
				nextFormatedCell = false;
			}
			if(cellStyle != null && dataFormatIndex == 1) {
				nextFormatedCell = true;
			}
			isGeneral = dataFormatIndex == 0;
			nextIsStyledBoolean = cellType != null && cellType.equals("b");

			BasicDBObject dataMappingTable = ScrubberManager.getDataMappingTable();


			BasicDBObject currentUniAllowedDataType = manager.getAllowedDataType();
			// Columns listed in the allowed-data-type settings replace that default: the cell's
			// letters ("C7" gives "C") are matched to a key, and the cell stays unflagged only if
			// it is styled (or uses index 49) and its format index is in the mapping list of the
			// configured type. Example: {"C":"ShortDate"} accepts index 14, so a styled C7 with
			// index 0 is flagged.
			if(currentUniAllowedDataType!=null || currentUniAllowedDataType!=new BasicDBObject()) {
				Set<String> allowedDataTypeKeys=currentUniAllowedDataType.keySet();

				for(String key:allowedDataTypeKeys) {
					String cellKey[] = cellAddr.split("(?<=\\D)(?=\\d)");
					if(key.equalsIgnoreCase(cellKey[0].toString())) {
						BasicDBList dataMappingKey = (BasicDBList)dataMappingTable.get(currentUniAllowedDataType.getString(key));
						if(cellStyle != null || dataFormatIndex == 49) {
							if(dataMappingKey.contains(dataFormatIndex)) {
								nextFormatedCell=false;
								break;
							}

						}
						nextFormatedCell=true;
					}
				}
			}



		}
		// cellVal takes the text collected before this element; clearing lastContents makes
		// characters() gather only the coming element's text.
		cellVal = lastContents;
		lastContents = "";

	}

	/**
	 * At the end of any element a pending shared-string index is resolved first, then the current
	 * cell address gets at least an empty entry, so cells with no value element still count as
	 * columns in validateRow.
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		rule = manager.getRule();

		if (nextIsString) {
			Integer idx = Integer.valueOf(lastContents);
			lastContents = lruCache.get(idx);
			// The containsKey test separates a cached null from a missing entry, so sst is read
			// only on a real miss.
			if (lastContents == null && !lruCache.containsKey(idx)) {
				lastContents = new XSSFRichTextString(sst.getEntryAt(idx)).toString();
				lruCache.put(idx, lastContents);
			}
			nextIsString = false;
			manager.setRowData(cellAddr, lastContents);
		}
		BasicDBObject rowData = manager.getRowData();
		Set<String> rowDataKeys = rowData.keySet();

		if(!rowDataKeys.contains(cellAddr)) {
			manager.setRowData(cellAddr, "");
		}

		// Value text is complete at the end of a v element, or at the end of the c element for
		// inline strings.
		if (name.equals("v") || (inlineStr && name.equals("c")) ) {

			if(nextFormatedCell) {
				try {
					manager.setDateErrorList(cellAddr);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}else if(nextIsStyledBoolean) {
				if(lastContents.equals("1")) {
					lastContents = "True";
				}
				else if(lastContents.equals("0")) {
					lastContents = "False";
				}
			}
			boolean atleastOneAlpha = lastContents.matches(".*[a-zA-Z]+.*");

			if(isGeneral){

				try{
					// Only a single dot, no letters and an all-zero fraction qualify, and the
					// integer part must parse: "12.000" becomes "12", while "12.50" and "1.2.0"
					// stay as they are.
					if(lastContents.contains(".") && !atleastOneAlpha && lastContents.indexOf(".",((lastContents.indexOf(".")+1)))== -1){
						String[] result = lastContents.split("\\.");
						if(result[1].matches("[0]+")) {
							try{
								new BigInteger(result[0]);
								lastContents = result[0];
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// Values without spaces that have no letters, or carry an exponent marker, are
			// normalised: integers stay untouched, other values that parse as double are rewritten
			// through BigDecimal, so "1.5E+3" becomes "1500.0", and text that is no number is
			// kept.
			if(lastContents.indexOf(" ") < 0) {
				if(!atleastOneAlpha || (lastContents.contains("E+") ||lastContents.contains("E-") ||lastContents.contains("e+") ||lastContents.contains("e-"))) {
					try{

						new BigInteger(manager.isWhiteSpaceAllowed() ? lastContents : lastContents.trim());
					}catch (NumberFormatException e) {
						try{
							lastContents = BigDecimal.valueOf( (Double.parseDouble( ( manager.isWhiteSpaceAllowed() ? lastContents : lastContents.trim() ) ) ) ).toString();
						}catch (NumberFormatException e2) {
				            // the String is not a number of any kind.
				        }
					}
				}
			}
			
			// Overwrites any earlier entry for this address, including the resolved string set for
			// shared strings above.
			manager.setRowData(cellAddr, lastContents);


		}

	}

	/**
	 * Scrubs the first sheet of the workbook, then in finally settles the last row, which no later
	 * row element triggers, and updates the parent thread.
	 */
	public void processAllSheets(ActionEvent event, String filePath,FileWriter fr) throws Exception {
		System.out.println("Inside processAllSheets ----------------------->"+filePath);
		fr.append("\n\r");
		fr.append(" processAllSheets() called for File ------------->"+filePath);
		// The package is closed in the finally block, on both its normal and its error path.
		OPCPackage pkg = OPCPackage.open(filePath,PackageAccess.READ);
			
		// Turn off POI's zip bomb inflate ratio check
		ZipSecureFile.setMinInflateRatio(0);


		
		FileWriter frr = null;
		XSSFReader r;
		try {
			r = new XSSFReader(pkg);
			SharedStringsTable sst = r.getSharedStringsTable();
			st = r.getStylesTable();
			XMLReader parser = fetchSheetParser(sst,st);

			XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
			// This handler replaces the one fetchSheetParser attached; the handlers share this
			// manager, which holds all state that outlives a single cell.
			ContentHandler handler = new ScrubberService(sst,st,manager);
			parser.setContentHandler(handler);

			// Only the first sheet is scrubbed
			System.out.println("Processing new sheet:\n");
			InputStream sheet = sheets.next();
			// The manager's sheet name is what createExcelRowsForDB stores on each row.
			sheetName = sheets.getSheetName();
			manager.setSheetName(sheetName);
			sheetName = manager.getSheetName();
			InputSource sheetSource = new InputSource(sheet);
			parser.parse(sheetSource);
			sheet.close();


		} catch (Exception e) {  
			
			// The SAXExceptions startElement throws for schema errors, blank rows and the ETL
			// handoff end up here; the flag makes updateMainThread keep missed-out rows in its row
			// count.
			manager.setParsingStoppedByExp(true);
			System.out.println("Is Exception Occoured ----->"+manager.isParsingStoppedByExp());
			e.printStackTrace();
			LOGGER.error(e.toString());

		}finally {
			try {
				
				// Last-row mode makes createExcelRowsForDB flush the buffer and contentValidation
				// read the manager's own date error list.
				manager.setLastRow(true);
				
				System.out.println("**************************Inside Finally Block**********************isETLRequired**"+ manager.getIsETLRequired());
				// The request writer is closed here; logging goes on in a daily file appended
				// under the LOGGER folder.
				fr.close();
				Calendar cal = Calendar.getInstance();
				String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
				File logFile= new File(AbsolutePath.getInstance().getPath()+"/LOGGER/scrubberParsingLog-"+currentDate+".txt");
				frr = new FileWriter(logFile, true);
				frr.append("\n\r");
				frr.append("**************************Inside Finally Block**********************");
				
				// Number of the last row element seen, lowered if a blank row stopped the parse.
				int rowNo = manager.getRowCount();
				String etl_status = event.getParameter("etl_status") != null ? event.getParameter("etl_status") : "";
				Boolean isEmptyUniverse = false;
				// A two-row sheet counts as empty when exactly one of row 2's cells holds a value.
				if(rowNo == 2){
					isEmptyUniverse = checkIsEmptyUniverse();
				}
				// Only a header row on a fresh run with ETL required: the header is validated and,
				// if it passes and the type is not RCT-N or RCT-P, the file goes to ETL.
				if(rowNo == 1 && (etl_status.equals("")) && (manager.getIsETLRequired() && manager.isValidSchema())) {
					if(manager.isValidSchema() && !manager.isBlankRow()) {
						validateRow(rowNo);
					}
					if (manager.isValidSchema() && !manager.isBlankRow() && !manager.getUniverseType().equalsIgnoreCase("RCT-N")
							&& !manager.getUniverseType().equalsIgnoreCase("RCT-P")) {
						frr.append("\n\r");
						frr.append("Only Header Row Present,  Trying to call ETL for Sanitize!!!!");
						manager.callETLService(manager.getInputData(), true, frr,0,manager.getUserId());
						
					}
					System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");


				}
				else if(rowNo == 2 && manager.isValidSchema() && isEmptyUniverse){
					System.out.println(" in 2nd else If-->");
					String errMsg = isEmptyUniverse ? "Empty Universe" : "Data Not Found";
					manager.setLastRow(true);
					manager.initialEachColumnInfo();
					manager.initialNewEachColumnInfo();
					manager.setEachColumnInfo(getColumnInfo("NA","",errMsg,"","NA","Data Level",1));
					createExcelRowsForDB(1);
				}else if( manager.getIsETLRequired() &&
						manager.isValidSchema() && !manager.isBlankRow() &&
						!manager.getUniverseType().equalsIgnoreCase("RCT-N") &&
						!manager.getUniverseType().equalsIgnoreCase("RCT-P") && rowNo != 0) {

					if (!manager.getUniverseType().equalsIgnoreCase("RCT-N") && !manager.getUniverseType().equalsIgnoreCase("RCT-P")
							&& manager.getRowCount() == 2 && manager.getRowData().size() > 1 && manager.getIsETLRequired() && manager.getExtension().equals("xlsx")) {
						System.out.println("Landing inside else if ================>");
						try {

							frr.append("\n\r");
							frr.append("Trying to call ETL for Sanitize!!!!");
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(manager.getEach100Row().size()==2) {
							manager.getEach100Row().remove(1);	
						}

						CreateSchemaThreadAndCallETL(manager.getInputData(), true, frr);
						System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");
						frr.close();

						throw new SAXException("**************** Parsing Function Called and Cursor returned *******************");
					}

				} else {
					inputData		= manager.getInputData();
					manager.setLastRow(true);
					if(manager.isValidSchema() && rowNo > 0 && !manager.isBlankRow()) {
						validateRow(rowNo);

					}
					if(rowNo == 0){
						manager.initialEachColumnInfo();
						manager.initialNewEachColumnInfo();
						manager.setEachColumnInfo(getColumnInfo("NA","","Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected","","NA","Column Name Error",1));
						manager.setValidSchema(false);
						createExcelRowsForDB(rowNo);
					}

				}
				// Totals go to the parent thread before the error count and errList are reset.
				boolean updated = updateMainThread();
				System.out.println("updated----------->"+updated);
				System.out.println("Scrub Start Time -->"+startdate+"---------End Time ---------->" + new Date());


				manager.setErrorCount(0);
				errList.clear();
				pkg.close();
				frr.close();
			} catch (Exception e2) {
				e2.printStackTrace();
				try {
					pkg.close();
				} catch (Exception e3) {
					e3.printStackTrace();
				}
				if(frr != null) {
					try {
						frr.close();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
				}

				manager.setLastRow(true);
				System.out.println("inside Finally Catch----------------->");
				if(manager.getRule() == null){
					manager.setEachColumnInfo(getColumnInfo("NA","","Error!!! Please review the universe rule","","NA","Rule Level",1));
				}else if(manager.getRowCount() <= 1) {
					manager.setEachColumnInfo(getColumnInfo("NA","","Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected","","NA","Column Name Error",1));
				}
				createExcelRowsForDB(1);
				manager.setValidSchema(false);
				updateMainThread();
				LOGGER.error(e2.toString());


			}
		}


	}
	

	/**
	 * Counts non-empty cells in the current row data and answers true only for exactly one:
	 * {A2:"x", B2:"", C2:""} is empty, but a row with no filled cell is not.
	 */
	private boolean checkIsEmptyUniverse() {
		boolean isEmptyUniverse = false;
		if (manager.getRowData().size() > 0){
			int i=0;
			for(String o: manager.getRowData().keySet()){
				if(!manager.getRowData().getString(o).equals("")){
					i++;
				}
			}
			if(i == 1){
				isEmptyUniverse = true;
			}
		}
		
		return isEmptyUniverse;
	}



	/**
	 * Validates the collected row: row 1 of xlsx or JSON gets schema checks, including expansion
	 * of repeated multi-paired columns, while later rows, and every text row while the schema is
	 * valid, get content, business, timeliness and audit checks before the row is buffered or
	 * written.
	 */
	public void validateRow(int rowNo) throws Exception {
		
		Date startdate = new Date();
		int blankValCnt = 0;
		// The manager may already hold a later row number than rowNo; in the xlsx path, validating
		// row 4 after row 7 opened gives a gap of 3.
		int curRowNo = manager.getRowCount();
		manager.initialEachColumnInfo();
		manager.initialNewEachColumnInfo();

		sheetName = manager.getSheetName();

		BasicDBList columnIndexs = manager.getAllColNames(); 
		BasicDBList ColumnNameList = manager.getAllColHeaderNames(); 
		BasicDBList celAdrs = new BasicDBList();
		BasicDBList celVal= new BasicDBList();
		BasicDBObject rowData = manager.getRowData();
		BasicDBObject uniqueData = manager.getUniqCols(); 
		BasicDBObject occurrence=manager.getoccurrence();
		BasicDBObject colIndex = manager.getColIndex();
		BasicDBList RepetationColsHeader = new BasicDBList();
		BasicDBList RepetationColsName = new BasicDBList();
		BasicDBList RepetationColsIndex =  new BasicDBList();

		boolean firstMultiPairCol = false;
		int firstMultiPairColAsciiVal = 0;
		
		// A row whose cells are all empty sets the blank flag; this method never clears it.
		if(rowData.size() > 0){
			Boolean isABlankRow = true;
			for(String o: rowData.keySet()){
				if(rowData.getString(o) != null && !rowData.getString(o).equals("") ){
					isABlankRow = false;
				}
			}
			if(isABlankRow){
				manager.setBlankRow(isABlankRow);
			}
		}

		
		// Blank rows are scrubbed only when the request's isBlankRowAllowed is "true".
		Boolean isSurubbingAllowed = manager.isBlankRow() ? (manager.getInputData().getParameter("isBlankRowAllowed").equalsIgnoreCase("true")) : true;

		if(isSurubbingAllowed) {
			Set<String> colKeys = rowData.keySet();
			for(String key : colKeys) {
				// Splits letters from digits, so "AB12" gives ["AB","12"]; only the letters are
				// kept as the row's column addresses.
				String cellKey[] = key.split("(?<=\\D)(?=\\d)");
				
				// From the first multi-paired column letter on, every later cell of the header row
				// is collected as a repeated paired column, in sheet order because row data keeps
				// insertion order.
				if(manager.isMultiPaired() && (cellKey[0].equals(manager.getMultiPairedCols().get(0)))){
					firstMultiPairCol = true;
				}
				
				
				
				celAdrs. add(cellKey[0]);
				String value = (String) rowData.get(key);
				if(value.equals("")) {
					blankValCnt++;
				}
				// Row 1 values get the same case and trim treatment as the rule headers, so the
				// comparisons in schemaValidation line up.
				if(rowNo == 1) {
					value = manager.isHeaderCaseSensitive() ? value : value.toUpperCase();
					celVal.add(manager.isWhiteSpaceAllowed() ? value : value.trim());
					
					if(firstMultiPairCol) {
						RepetationColsHeader.add(manager.isWhiteSpaceAllowed() ? value : value.trim());
						RepetationColsName.add(cellKey[0]);
					}
					
				}else {
					celVal.add(manager.isWhiteSpaceAllowed() ? value : value.trim());
				}
			}
			
			
			if( rowNo == 1 && (manager.getExtension().equalsIgnoreCase("xlsx") || manager.getExtension().equalsIgnoreCase("json"))) {
				// Paired mode stays on only when the repeated headers outnumber the paired
				// letters: with letters [D,E], header cells D to G give 4 > 2 and stay paired,
				// while just D and E fall back to plain columns whose headers join the header
				// list.
				boolean isMultiPairedAvaliable = RepetationColsHeader.size() > manager.getMultiPairedCols().size() ;
				
				if(!isMultiPairedAvaliable) {
					for (Object colHead : manager.getMultiPairedColsHeader()) {
						if(!ColumnNameList.contains(colHead)) {
							ColumnNameList.add(colHead );
						}
					}
					
					manager.setAllColHeaderNames(ColumnNameList);
					manager.setMultiPaired(isMultiPairedAvaliable);
				}
				
				if(manager.isMultiPaired()) {
					String firstCol = manager.getMultiPairedCols().get(0).toString();
					
					// Repeated columns get consecutive indices from the first paired column's
					// index; index 4 with four repeats gives 4, 5, 6 and 7.
					int firstMultiPairColIndex = Integer.parseInt(colIndex.get(firstCol ).toString() );
					
					
					for (int i=0;i<RepetationColsHeader.size();i++) {
						RepetationColsIndex.add(firstMultiPairColIndex++);
					}
					
					// Letters not yet known become new columns marked MultiPaired, so
					// contentValidation scrubs them on later rows.
					for (Object col : RepetationColsName) {
						if(!columnIndexs.contains(col)) {
							columnIndexs.add(col);
							occurrence.append(col.toString(), "MultiPaired");
						}
					}
					for (Object colHead : RepetationColsHeader) {
						if(!colHead.equals("")) {
							ColumnNameList.add(colHead );
						}else {
							String eMsg = colHead.equals("") ? "Paired Column Header Missing" : "Column Name Repetition";
							manager.setEachColumnInfo(getColumnInfo("NA","",eMsg,"","NA","Column Name Error",1));
						}
					}

					for (int i =0; i<RepetationColsIndex.size();i++) {
						colIndex.append(RepetationColsName.get(i).toString(), RepetationColsIndex.get(i));
					}

					manager.setoccurrence(occurrence);
					manager.setAllColNames(columnIndexs);
					manager.setAllColHeaderNames(ColumnNameList);
					manager.setColIndex(colIndex);
					
					manager.setRepetationColsHeader(RepetationColsHeader);
					manager.setRepetationColsName(RepetationColsName);
					manager.setRepetationColsIndex(RepetationColsIndex);
					
					
					
					// The repeated headers must form whole groups: with two paired letters, five
					// repeated headers give "Column Pairing Mismatch". Whole groups go to
					// chkSquPairCol, and only its empty result lets schemaValidation run.
					if(RepetationColsHeader.size() % manager.getMultiPairedCols().size() == 0 && manager.isValidSchema()) {


						BasicDBObject chkSquPairCol=chkSquPairCol();
						if(chkSquPairCol.equals(new BasicDBObject())) {
							if(manager.isValidSchema()) {
								schemaValidation(columnIndexs,ColumnNameList,colIndex,celAdrs,celVal,rowNo,sheetName,RepetationColsHeader);
							}
						}else {
							manager.setEachColumnInfo(getColumnInfo("NA","",chkSquPairCol.getString("errorMsg") ,"","NA","Column Name Error",1));
						}
					}else {
						if(manager.isValidSchema()) {
							manager.setEachColumnInfo(getColumnInfo("NA","","Column Pairing Mismatch","","NA","Column Name Error",1));
						}
					}
				}else if(manager.isValidSchema()) {
					schemaValidation(columnIndexs,ColumnNameList,colIndex,celAdrs,celVal,rowNo,sheetName,RepetationColsHeader);
				}
			}else if(rowNo > 1 || (!manager.getExtension().equalsIgnoreCase("xlsx") && manager.isValidSchema())) {
				contentValidation(columnIndexs,ColumnNameList,colIndex,celAdrs,celVal,rowNo,sheetName,uniqueData);
				// The script passes read the row object contentValidation stores and mark the same
				// column info entries in place, so a cell failed by one pass is skipped by the
				// passes after it.
				businessValidation(manager.getAllRowData());

				timelinessTestValidation(manager.getAllRowData());

				// The audit pass needs the audit settings thread loaded in getRuleThread with
				// auditValidationLogic "Yes".
				if(manager.getAuditValidationThread()!=null && !manager.getAuditValidationThread().equals(new BasicDBObject()) && ((BasicDBObject)manager.getAuditValidationThread().get("recentData")).getString("auditValidationLogic").equalsIgnoreCase("Yes")) {
					auditBusinessValidation(manager.getAllRowData()); 
				}

			}
			// A gap in row numbers or an all-blank row counts as missed out; row 4 validated after
			// row 7 opened gives a miss count of 3. With blank rows allowed this row is written
			// and ErrorDataPush adds "Value Missing" rows for each skipped number, otherwise the
			// row is marked blank.
			if( (curRowNo - rowNo > 1 || blankValCnt == celAdrs.size()) && manager.isValidSchema() ) {
				System.out.println("Setting Blank ROw");
				manager.setRowMissOut(true);
				manager.setMissOutRowCount(curRowNo-rowNo);
				if(manager.getInputData().getParameter("isBlankRowAllowed").equalsIgnoreCase("true")) {
					createExcelRowsForDB(rowNo);
					BasicDBList each100Row = manager.getEach100Row();
					ErrorDataPush( curRowNo, rowNo);
					manager.setEach100Row(each100Row);
				}else {
					manager.setBlankRow(true);
				}
			}
		}
		// Blank rows flush the buffer, being written first only when missed out with ETL not
		// required; other rows go through createExcelRowsForDB.
		if(manager.isBlankRow()) {
			if(manager.isRowMissOut() && 	!manager.getIsETLRequired() ){
				createExcelRowsForDB(rowNo);
			}
			insertExcelRowsInDB();
		}else {
			createExcelRowsForDB(rowNo);  
		}

	}
	
	/**
	 * Writes a "Value Missing" entry for every known column on each row number strictly between
	 * prvrowNo and curRowNo; prvrowNo 4 and curRowNo 7 give rows 5 and 6, with addresses like
	 * "B5".
	 */
	public void ErrorDataPush(int curRowNo, int prvrowNo) {
		manager.initialEachColumnInfo();
		manager.initialEach100Row();
		for(int i = prvrowNo + 1; i < curRowNo; i++){
			// The error-row flag makes createExcelRowsForDB use eachColumnInfo as the grid and
			// insert at once.
			manager.setErrorRow(true);
			BasicDBList ColumnHeaderList = manager.getAllColHeaderNames();
			BasicDBList ColumnSeq = manager.getAllColNames();
			BasicDBObject colIndex = manager.getColIndex();
			for(int j = 0; j < ColumnSeq.size(); j++){
				String currentColHeader = (String)ColumnSeq.get(j);
				int currentColIndex = colIndex.getInt(currentColHeader);
				// Each entry goes through getColumnInfo as "Data Level", so every missing cell
				// also raises the data error count.
				manager.setEachColumnInfo(getColumnInfo(ColumnSeq.get(j).toString()+i,"","Value Missing",currentColHeader, ColumnSeq.get(j).toString(),"Data Level",currentColIndex));
			}
			try {


				createExcelRowsForDB(i);
				manager.initialEachColumnInfo();
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.toString());

			}
		}
		manager.initialEachColumnInfo();
		manager.initialEach100Row();
	}
	
	/**
	 * Walks the repeated header row group by group and returns an empty object when the columns
	 * are contiguous, each header carries its group number as suffix and each group shares one
	 * suffix; otherwise the result holds squenPair false and an errorMsg.
	 */
	public BasicDBObject chkSquPairCol() {

		BasicDBObject ResultOfChkSquPairCol = new BasicDBObject();
		int pairCountChk = 0;
		int curentColAsciiVal=0;
		int prvColAsciiVal=0;
		int curentAsciiValOf1stChar=0;
		int prvAsciiValOf1stChar=0;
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
			// pairCountChk cycles through the paired headers (0, 1, … then back to 0), and
			// pairColSeqChk is the group number expected as suffix, starting at 1.
			for(int i =0;i<RepetationColsHeader.size();i++) {
				String colHeaderName = manager.isHeaderCaseSensitive() ? RepetationColsHeader.get(i).toString() :RepetationColsHeader.get(i).toString().toUpperCase();
				String colNameArr[] = colHeaderName.split(Pattern.quote(manager.isHeaderCaseSensitive() ? multiPairedColsHeader.get(pairCountChk).toString() :multiPairedColsHeader.get(pairCountChk).toString().toUpperCase())); 

				String curentColName = multiPairedCols.get(pairCountChk).toString() ;
				String currentDataScript = multiPairedDataScript.getString(curentColName);
				String currentBusinessScript = multiPairedBusinessScript.getString(curentColName);
				String currentUniqColData = multiPairedUniqColData.getString(curentColName);



				// One-letter columns compare their letter code; two-letter columns compare the
				// second letter and require the first to stay the same, taking the first
				// two-letter column's first letter after a run of one-letter columns.
				char[] c = repetationColName.get(i).toString().toCharArray();
				if(c.length==1) {
					curentColAsciiVal = (int) c[0];
					curentAsciiValOf1stChar = 0;
				}else {
					curentAsciiValOf1stChar = (int)c[0];
					curentColAsciiVal = (int) c[1];

					if(prvAsciiValOf1stChar==0 && curentAsciiValOf1stChar!=0) {
						prvAsciiValOf1stChar = curentAsciiValOf1stChar;
					}
				}
				// The first column always passes because its predecessor is set to one below it.
				prvColAsciiVal = i==0 ? curentColAsciiVal-1 : prvColAsciiVal;
				prvAsciiValOf1stChar = i==0 ? curentAsciiValOf1stChar : prvAsciiValOf1stChar;

				// A skipped letter, such as D followed by F, returns "Paired Column Header
				// Missing" at once.
				if(curentAsciiValOf1stChar != prvAsciiValOf1stChar || curentColAsciiVal > prvColAsciiVal+1) {
					ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Paired Column Header Missing");
					return ResultOfChkSquPairCol;
				}else if(curentColAsciiVal == 65) {
					if(prvColAsciiVal != 90) {
						ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Paired Column Header Missing");
						return ResultOfChkSquPairCol;
					}else {
						prvColAsciiVal = curentColAsciiVal;
						prvAsciiValOf1stChar = curentAsciiValOf1stChar;
					}
				}else {
					prvColAsciiVal = curentColAsciiVal;
					prvAsciiValOf1stChar = curentAsciiValOf1stChar;
				}
				// Each repeated column letter gets the paired rule's data script, business script
				// and unique flag, so the data-row passes find rules for it.
				allDataScript      .append(repetationColName.get(i).toString(), currentDataScript);
				allBusinessScript  .append(repetationColName.get(i).toString(), currentBusinessScript);
				UniqColData        .append(repetationColName.get(i).toString(), currentUniqColData);

				manager.setAllDataScript(allDataScript);
				manager.setAllBusinessScript(allBusinessScript);
				manager.setUniqCols(UniqColData);
				// The header is split on the paired header name and what follows must be at least
				// two characters forming the group number: "AMOUNT 1" splits into ["", " 1"] and
				// passes in group 1, while "AMOUNT1" leaves "1" and gives "Header Suffix
				// Mismatch". A non-numeric suffix throws and ends with "PostFix must be a number".
				if(colNameArr.length==2 && colNameArr[1].toString().length()>=2 && pairColSeqChk == Integer.parseInt(colNameArr[1].trim()) && !colNameArr[1].contains("  ")) {
					if(!postfixChkList.contains(colNameArr[1])) {
						postfixChkList.add(colNameArr[1]);
					}
				}else {
					// This does not return; a later failure appends the same keys and replaces the
					// message.
					ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Header Suffix Mismatch");
				}


				// At the end of a group all its suffixes must be one string, as with "AMOUNT 1"
				// and "DATE 1"; the expected group number then advances.
				if(multiPairedColsHeader.size()-1==pairCountChk) {
					pairCountChk=0;
					if(postfixChkList.size()>1 || postfixChkList.size()<1) {
						ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Column Sequence mismatch");
					}
					postfixChkList = new BasicDBList();
					pairColSeqChk++;
				}else {
					pairCountChk++;
				}
				curentColAsciiVal++;
			}
		}catch (Exception e) {
			e.printStackTrace();
			ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "PostFix must be a number");
		}

		return ResultOfChkSquPairCol;
	}
	
	/**
	 * Compares header row cells position by position with the rule headers, only on fresh runs
	 * without etl_status; each column yields an info entry, which is an error entry when the
	 * header differs or is missing.
	 */
	public void schemaValidation(BasicDBList columnIndexs,BasicDBList ColumnNameList,BasicDBObject colIndex,BasicDBList celAdrs, BasicDBList celVal,int rowNo,String sheetName,BasicDBList repetationCols) {

		int pairCountChk=0;


		String etl_status   = manager.getInputData().getParameter("etl_status") == null ? "" : manager.getInputData().getParameter("etl_status");
		if(etl_status.equals("")) {
			// Counts must match first: five rule columns against six header cells give one column
			// count error and an invalid schema.
			if(columnIndexs.size() == celAdrs.size()) {
				for(int i=0;i<columnIndexs.size();i++) {
					String currentIndexName = (String) columnIndexs.get(i);
					int    currentColIndex = colIndex.getInt(currentIndexName);
					String currentColHeader = ColumnNameList.get(i).toString().trim();
					String otherColHeaderName = ColumnNameList.get(i).toString().trim()+" 1";

					// The letter must appear somewhere in the row and the cell at this position
					// must be non-empty; otherwise "Header Missing" is recorded.
					if(celAdrs.contains(columnIndexs.get(i)) && !"".equals(celVal.get(i)) && celVal.get(i) != null) {

						if(manager.isHeaderCaseSensitive() ? !celVal.get(i).toString().equals(currentColHeader) : !celVal.get(i).toString().equalsIgnoreCase(currentColHeader) ){
							// added for Multipaired columns
							if( !manager.isMultiPaired() && manager.isMultiPairedSingleoccurrence()) {
								// With paired mode dropped, a MultiPaired column may also be
								// headed "<header> 1", so expected "AMOUNT" accepts "AMOUNT 1".
								if(manager.getoccurrence().getString(currentIndexName).equals("MultiPaired") && celVal.get(i).toString().equalsIgnoreCase(otherColHeaderName)) {
									manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),"",currentColHeader,currentIndexName,"",i));
									}else {
								
										// Paired columns name both accepted headers in the
										// message; the sheet text is HTML-escaped because the
										// messages carry HTML tags.
										String eMsg = manager.getMultiPairedCols().contains(currentIndexName) ? "<b>"+currentColHeader+ " or "+otherColHeaderName+"</b>  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>" : "<b>"+currentColHeader+"</b>  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>";
										manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), eMsg, ColumnNameList.get(i).toString(), currentIndexName, "Column Name Error",currentColIndex));
									}
								}else {
								manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),"<b>"+currentColHeader+"</b>  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>",ColumnNameList.get(i).toString(),currentIndexName,"Column Name Error",currentColIndex));
							}
						}else if(manager.getoccurrence().getString(currentIndexName).equals("MultiPaired")) {
							boolean isContain = Pattern.compile(Pattern.quote(currentColHeader), Pattern.CASE_INSENSITIVE).matcher(celVal.get(i).toString()).find();

							if(!isContain) {
								manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),"<b>"+currentColHeader+"</b>  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>",ColumnNameList.get(i).toString(),currentIndexName,"Column Name Error",currentColIndex));
							}else{
								manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),"",currentColHeader,currentIndexName,"",i));
							}
						}else{

							// Passing entries carry the position i as colIndex, while error
							// entries carry the rule's colIndex.
							manager.setEachColumnInfo(getColumnInfo("NA",celVal.get(i).toString(),"",currentColHeader,currentIndexName,"",i));
						}
					}else {
						manager.setEachColumnInfo(getColumnInfo("NA","","<b>"+ColumnNameList.get(i).toString()+"</b> Header Missing <b>",ColumnNameList.get(i).toString(),currentIndexName,"Column Name Error",currentColIndex));
					}

				}

			}else {
				manager.setEachColumnInfo(getColumnInfo("NA","","Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected","","NA","Column Name Error",1));
				manager.setValidSchema(false);
			}
		}
	}
	
	/**
	 * Checks each expected column of a data row, first the duplicate check for unique columns and
	 * then the column's data script on the value, adding one info entry per column, and stores the
	 * row as letter → value for the script passes.
	 */
	public void contentValidation(BasicDBList columnIndexs,BasicDBList ColumnNameList,BasicDBObject colIndex,BasicDBList celAdrs, BasicDBList celVal,int rowNo,String sheetName,BasicDBObject uniqueData) throws SAXException {
		BasicDBObject newObj = new BasicDBObject();
		int blankColCount=0;
		BasicDBObject dependecyColKeyValues = new BasicDBObject();
		BasicDBList allDependencyCols = (BasicDBList)manager.getDependencyUniqueCols().get("allDependencyCols");
		for(int i=0;i<columnIndexs.size();i++) {
			boolean isUniqueValue=true;
			String currentColumnIndex = (String) columnIndexs.get(i);
			String newCellAdd = (String) columnIndexs.get(i)+rowNo;
			String CellAddress = newCellAdd.toString();
			String currentColHeader = (String)ColumnNameList.get(i);
			BasicDBObject allDataScript = manager.getAllDataScript();
			String dataScript = (String) allDataScript.get(currentColumnIndex);
			int currentColIndex = (int) colIndex.get(currentColumnIndex); 
			String currentUniqCol = uniqueData.getString(currentColumnIndex);		
			// -1 when the row has no cell for this letter, which sends the column to the
			// missing-value branch below.
			int index = celAdrs.indexOf(columnIndexs.get(i));
			// Dependency values are recorded in column order, so when a unique column is checked
			// only dependency columns up to and including it have values here.
			if(allDependencyCols != null && allDependencyCols.contains(currentColumnIndex)){
				dependecyColKeyValues.append(currentColumnIndex, index >= 0 ? celVal.get(index).toString() : "");
			}
			if(currentUniqCol.equalsIgnoreCase("Yes") && index >= 0){
				String ingoringValues = manager.getIngoringValues().getString(columnIndexs.get(i).toString()) == null ? "" : manager.getIngoringValues().getString(columnIndexs.get(i).toString());
				// Ignored values are a comma list trimmed one by one, "NA, N/A" giving
				// ["NA","N/A"]; cells equal to one of them skip the duplicate check.
				String[] ingoringValuesArr = ingoringValues.split(",");
				ingoringValuesArr = StringUtils.stripAll(ingoringValuesArr);
				List<String> ingoringValuesList = Arrays.asList(ingoringValuesArr);
				if(!ingoringValuesList.contains(celVal.get(index).toString())){
					isUniqueValue = isUnquieCell(currentColumnIndex, celVal.get(index).toString(), CellAddress, currentColHeader, currentColIndex, dependecyColKeyValues, ingoringValuesList);
				}
			}
			// A duplicate already has its error entry from isUnquieCell, so neither an info entry
			// nor a row value is added for it here.
			if(isUniqueValue){
				if(celAdrs.contains(currentColumnIndex)) {
					newObj.append(celAdrs.get(index).toString(), celVal.get(index).toString());
					try {
						String updateVal=celVal.get(index).toString();
						String msg = "";
						// The last row reads the manager's live list; earlier rows read the copy
						// startElement took before resetting it.
						BasicDBList FormatingErrorList = (BasicDBList)(manager.isLastRow() ? manager.getDateErrorList().clone() :tempDateErrList.clone());
						// Cells flagged for their format are reported as unreadable with the value
						// shown as "Formating Applied", and their script is not run.
						if(FormatingErrorList.contains(newCellAdd)){
							updateVal="Formating Applied";
							msg = "This Field could not be Read";
						}else{
							msg = executeDataValidationScript(updateVal, dataScript.toString(),currentColHeader );
						}
						// An empty result or "success" means the value passed; any other text is
						// the error message.
						if(!msg.equals("") && !msg.equalsIgnoreCase("success")) {
							if(msg.equals("Script Error")) {
								manager.setEachColumnInfo(getColumnInfo(CellAddress,updateVal, msg, currentColHeader, currentColumnIndex,"Data Level",currentColIndex));
							}else {
								manager.setEachColumnInfo(getColumnInfo(CellAddress,updateVal, msg, currentColHeader, currentColumnIndex,"Data Level",currentColIndex));
							}
						}else {
							manager.setEachColumnInfo(getColumnInfo(CellAddress,updateVal,"" ,currentColHeader ,currentColumnIndex,"",currentColIndex));
						}

					} catch (Exception e) {
						e.printStackTrace();
						manager.setEachColumnInfo(getColumnInfo(CellAddress,celVal.get(index).toString(), "Script Error", currentColHeader, currentColumnIndex,"Data Level",currentColIndex));
					}
				}else {
					// Missing cells still run the script with "", so a script can require a value.
					blankColCount++;
					newObj.append((String) columnIndexs.get(i), "");
					try {
						String msg = executeDataValidationScript("", dataScript.toString(),currentColHeader );
						if(!msg.equals("") && !msg.equalsIgnoreCase("success")) {
							manager.setEachColumnInfo(getColumnInfo(CellAddress, "",msg,currentColHeader, currentColumnIndex,"Data Level",currentColIndex));
						}else {
							manager.setEachColumnInfo(getColumnInfo(CellAddress, "", "", currentColHeader, currentColumnIndex,"",currentColIndex));
						}
					} catch (Exception e) {
						e.printStackTrace();
						manager.setEachColumnInfo(getColumnInfo(CellAddress,"", "Script Error", currentColHeader, currentColumnIndex,"Data Level",currentColIndex));
					}

				}

			}

		}
		// Present cells plus missing expected columns; above the expected count means surplus
		// cells, so five columns with a sixth letter in the row give 6 > 5. The error's colIndex
		// is one past the last column.
		int totalColCnt = celAdrs.size()+ blankColCount;
		int tempColIndex = (columnIndexs.size() + 1);
		if( columnIndexs.size() < totalColCnt) {
			manager.setEachColumnInfo(getColumnInfo("NA","","Field Count exceeds the Header Count.</br>Header Count :"+columnIndexs.size()+", Field Count :"+((totalColCnt)),"","NA","Data Level",tempColIndex));
		} else if ( manager.isExtraCol() ){
			manager.setEachColumnInfo(getColumnInfo("NA","","Field Count exceeds the Header Count.</br>Header Count :"+columnIndexs.size()+", Field Count :"+((totalColCntOfTxt)),"","NA","Data Level",tempColIndex));
			manager.setExtraCol(false);
		}
		// Business, timeliness and audit scripts receive this object as the row, keyed by column
		// letter.
		manager.setAllRowData(newObj);
	}	
	/**
	 * Returns false and records a duplicate error when the column's value, extended by its
	 * dependency values, was already seen in this parent's scrub; otherwise remembers the cell
	 * address as the first occurrence.
	 */
	public boolean isUnquieCell(String currentColumnIndex, String CellValue, String CellAddress, String currentColHeader, int currentColIndex, BasicDBObject dependecyColKeyValues, List ingoringValuesList){
		boolean isUnquieCell = true;
		boolean isDependencyColContainIngoringVal = false;

		String cellName,dependencyCellVal;
		String[] dupliocateCellAdd;
		String newValue = CellValue;
		String dependencyColNames = "";
		BasicDBObject obj = manager.getAllUniqHashObj();
		int parentThreadId = manager.getParentId();

		BasicDBList dependencyColsOfCurrentCol = (BasicDBList)(manager.getDependencyUniqueCols().get(currentColumnIndex) == null ? new BasicDBList() : manager.getDependencyUniqueCols().get(currentColumnIndex));
		if(dependencyColsOfCurrentCol.size() > 0){
			for(Object o: dependencyColsOfCurrentCol ){
				cellName = (String)o;
				dependencyCellVal = dependecyColKeyValues.getString(cellName);
				// If any dependency value is an ignored value the check is skipped and the cell
				// counts as unique.
				if(ingoringValuesList.contains(dependencyCellVal)){
					isDependencyColContainIngoringVal=true;
					break;
				}
				// Value "100" with dependency B holding "x" gives the key "100,x", and the names
				// accumulate as ",B".
				newValue += ","+dependencyCellVal;
				dependencyColNames += ","+cellName;
			}
		}

		if(!isDependencyColContainIngoringVal){
			BasicDBObject bdo = (BasicDBObject) obj.get(parentThreadId+"_"+currentColumnIndex);
			// Columns added after createSuperUniqueObj, such as repeated paired letters, get their
			// map here on first use.
			if(bdo == null) {
				bdo = new BasicDBObject();
				obj.put(parentThreadId+"_"+currentColumnIndex, bdo);
			}
			if(bdo.containsKey(newValue)){
				dupliocateCellAdd = bdo.get(newValue).toString().split("(?<=\\D)(?=\\d)");
				// The stored first address "C4" splits into letter and row, so a repeat at C9
				// reports column 'C' (or "C,B" with dependency B) and row '4'.
				String duplicateErrorCellName = dependencyColsOfCurrentCol.size() > 0 ? dupliocateCellAdd[0] + dependencyColNames : dupliocateCellAdd[0];
				manager.setEachColumnInfo(getColumnInfo(CellAddress, CellValue, "Duplicate Value</br> Value &nbsp;'"+newValue+"'&nbsp; is found in Column '"+duplicateErrorCellName+"' Row '"+dupliocateCellAdd[1]+"'", currentColHeader, currentColumnIndex,"Data Level",currentColIndex));
				isUnquieCell = false;
			}else{
				bdo.put(newValue, CellAddress);
			}
		}

		return isUnquieCell;
	}
	
	/**
	 * For each column info entry without an error whose column has a business script, runs the
	 * script on the whole row; an empty result is stored as "success", and any other text marks
	 * the entry as a Business Logic Level error and raises the count.
	 */
	public void businessValidation(BasicDBObject rowData){
		try {
			String colName,businessScript,bScript,errorMsg;
			boolean isError;
			bLogicErrorCount    = manager.getbLogicErrorCount();
			BasicDBObject SingleColInfo;
			BasicDBList newAllColInfo = new BasicDBList();

			for(int i=0;i<manager.getEachColumnInfo().size();i++){
				SingleColInfo = (BasicDBObject)manager.getEachColumnInfo().get(i);
				isError = SingleColInfo.getBoolean("isError");
				String currentColHeader = SingleColInfo.getString("colHeader");
				colName         = SingleColInfo.getString("excelColName");
				businessScript = manager.getAllBusinessScript().getString(colName);
				bScript = businessScript == null ? "" : businessScript;
				if(!bScript.equals("") && !isError){
					errorMsg = executeBusinessLogic(rowData, bScript);
					errorMsg = errorMsg.equals("") ? "success" : errorMsg;
					SingleColInfo.put("errorDesc", errorMsg);
					// Entries change in place and are also collected into the new list that
					// createExcelRowsForDB uses for data rows.
					if(!errorMsg.equalsIgnoreCase("success")){
						bLogicErrorCount++;
						SingleColInfo.put("isError", true);
						SingleColInfo.put("errorType", "Business Logic Level");
					}
				}
				newAllColInfo.add(SingleColInfo);
			}
			manager.setbLogicErrorCount(bLogicErrorCount);
			manager.setNewEachColumnINfo(newAllColInfo);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Same pass as businessValidation for timeliness scripts, run on the same entry objects, so
	 * cells already failed by a business script are skipped.
	 */
	public void timelinessTestValidation(BasicDBObject rowData){
		try {
			String colName,timelinessTestScript,tnScript,errorMsg;
			boolean isError;
			tnLogicErrorCount    = manager.getTimelinessTestLogicErrorCount();
			BasicDBObject SingleColInfo;
			BasicDBList newAllColInfo = new BasicDBList();

			for(int i=0;i<manager.getEachColumnInfo().size();i++){
				SingleColInfo = (BasicDBObject)manager.getEachColumnInfo().get(i);
				System.out.println("SingleColInfo==============>"+SingleColInfo);
				isError = SingleColInfo.getBoolean("isError");
				String currentColHeader = SingleColInfo.getString("colHeader");
				colName         = SingleColInfo.getString("excelColName");
				timelinessTestScript = manager.getAllTimelinessTestScript().getString(colName);
				tnScript = timelinessTestScript == null ? "" : timelinessTestScript;
				System.out.println("isError -->"+isError);
				if(!tnScript.equals("") && !isError){
					errorMsg = executeBusinessLogic(rowData, tnScript);
					errorMsg = errorMsg.equals("") ? "success" : errorMsg;
					SingleColInfo.put("errorDesc", errorMsg);
					if(!errorMsg.equalsIgnoreCase("success")){
						tnLogicErrorCount++;
						SingleColInfo.put("isError", true);
						SingleColInfo.put("errorType", "Timeliness Test");
					}
				}
				newAllColInfo.add(SingleColInfo);
			}
			manager.setTimelinessTestLogicErrorCount(tnLogicErrorCount);
			manager.setNewEachColumnINfo(newAllColInfo);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	
	/**
	 * Runs audit scripts for columns whose auditBusinessLogicAvailable is "Yes"; before each run
	 * the audit start and end dates from the audit thread are added to the row object, so scripts
	 * read them as row fields.
	 */
	public void auditBusinessValidation(BasicDBObject rowData){
		try {
			String colName,errorMsg;
			boolean isError;

			BasicDBObject auditValidationThread = manager.getAuditValidationThread();
			BasicDBObject auditValidationRecentData = (BasicDBObject) auditValidationThread.get("recentData");
			String auditValidationStartDate = auditValidationRecentData.getString("auditStartDate");
			String auditValidationEndDate = auditValidationRecentData.getString("auditEndDate");
			
			
			auditBLogicErrorCount    = manager.getAuditBLogicErrorCount();
			BasicDBObject SingleColInfo;
			BasicDBList newAllColInfo = new BasicDBList();

			for(int i=0;i<manager.getEachColumnInfo().size();i++){
				SingleColInfo = (BasicDBObject)manager.getEachColumnInfo().get(i);
				isError = SingleColInfo.getBoolean("isError");
				String currentColHeader = SingleColInfo.getString("colHeader");
				colName         = SingleColInfo.getString("excelColName");
				String hasAuditBusinessLogic   = manager.getHasAuditBusinessLogicAll().getString(colName);
				String auditBusinessScript2 = manager.getAllAuditBusinessScript().getString(colName)==null ? "" :manager.getAllAuditBusinessScript().getString(colName);
						

				if(hasAuditBusinessLogic!=null && hasAuditBusinessLogic.equalsIgnoreCase("Yes")) {
					if(!auditBusinessScript2.equals("") && !isError){
						// This changes the manager's stored row object, so the dates stay in it
						// afterwards.
						rowData.append("auditValidationStartDate", auditValidationStartDate);
						rowData.append("auditValidationEndDate", auditValidationEndDate);
						errorMsg = executeBusinessLogic(rowData, auditBusinessScript2);
						errorMsg = errorMsg.equals("") ? "success" : errorMsg;
						SingleColInfo.put("errorDesc", errorMsg);
						if(!errorMsg.equalsIgnoreCase("success")){
							auditBLogicErrorCount++;
							SingleColInfo.put("isError", true);
							SingleColInfo.put("errorType", "Audit Level");
						}
					}
				}
				newAllColInfo.add(SingleColInfo);
			}
			manager.setAuditBLogicErrorCount(auditBLogicErrorCount);
			manager.setNewEachColumnINfo(newAllColInfo);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// SAX may hand one text node over in several chunks, so they are appended rather than
		// assigned.
		lastContents += new String(ch,start, length);
	}

	/**
	 * Builds the parser for sheet XML with a new handler that shares this manager.
	 */
	public  XMLReader fetchSheetParser(SharedStringsTable sst ,StylesTable st) throws SAXException, ParserConfigurationException{
		XMLReader parser = XMLReaderFactory.createXMLReader();
		// Sheet XML never needs a DOCTYPE; refusing it keeps external entities out
		parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		ContentHandler handler = new ScrubberService(sst,st,manager);
		parser.setContentHandler(handler);
		return parser;
	}



	
	/**
	 * Wraps the row's column info into a thread document and buffers it, inserting the buffer when
	 * it fills or the run ends.
	 */
	public void createExcelRowsForDB(int rowNo) throws Exception{
		
		String newrowNo = "";
		int    latestRowNo = 0;
		// For xlsx the stored rowId equals rowNo from 2 up, so rowNo 5 gives "4" and then 5, while
		// rows 1 and below are stored as 0; other inputs store rowNo itself.
		if(manager.getExtension().equalsIgnoreCase("xlsx")) {
			newrowNo =  rowNo - 1  <=0 ? "NA" : String.valueOf(rowNo-1);
			try {
				latestRowNo = (Integer.parseInt(newrowNo))+1;
			}catch (Exception e) {
				System.out.println("Row no is not an integer");
			}
		}else {
			newrowNo =  String.valueOf(rowNo);
			latestRowNo = (Integer.parseInt(newrowNo));
		}
		inputData		= manager.getInputData();
		BasicDBObject recentData= new BasicDBObject();
		int parentId = Integer.parseInt(inputData.getParameter("parentId"));
		recentData.put("parentId", parentId);
		recentData.put("sheetName", manager.getSheetName());
		if(newrowNo.equals("NA")) {
			recentData.put("rowId", 0);
		}else {
			recentData.put("rowId", latestRowNo);
		}
		// The header row and error rows keep the raw column info; data rows use the list the
		// script passes produced.
		if(rowNo <= 1) {
			recentData.put("dataGrid", manager.getEachColumnInfo());
		}else if(manager.isErrorRow()) {
			recentData.put("dataGrid", manager.getEachColumnInfo()); 
		}else {
			recentData.put("dataGrid", manager.getNewEachColumnINfo()); 
		}
		recentData.put("fileName",manager.getUniveraseFileName());
		recentData.put("universeCategory",manager.getUniverseCategory());
		recentData.put("universeType",manager.getUniverseType());
		recentData.put("universeYear",manager.getUniverseYear());
		recentData.put("isPending", "true");
		// checkRowError also adds this row's errors to the running total, so it must run once per
		// row.
		recentData.put("hasError", checkRowError());
		recentData.put("errorCount", manager.gettError());
		recentData.put("userId", manager.getUserId());
		recentData.put("userName", manager.getUserName());
		BasicDBObject configData = new BasicDBObject();

		// Saved threads go to bundle 2025 through the request parameters that insertExcelRowsInDB
		// passes on.
		inputData.setParameter("bundleId", "2025");
		BasicDBObject dataObj = new BasicDBObject();
		dataObj.put("infoData", recentData); 
		dataObj.put("configData", configData);
		dataObj.put("title","SurubberTemplate");
		dataObj.put("about", "");
		dataObj.put("name","SurubberTemplate");
		dataObj.put("recipients", "");
		dataObj.put("singleTon",true);
		dataObj.put("isPublicThread",true);
		dataObj.put("id", "100003");

		// On a resumed run the first row created here is not buffered; the flag is cleared and the
		// info lists are reset.
		if (!manager.isSchemaRowInstred()) {
			manager.setEach100Row(dataObj);
		}else {
			manager.setSchemaRowInstred(false);
			manager.initialEachColumnInfo();
			manager.initialNewEachColumnInfo();
		}
		// JSON input keeps every grid by rowId for storeErrorDataInParent.
		if(manager.getExtension().equals("json")){
			BasicDBObject tempObj = manager.getStoreAllRowData();
			tempObj.append(Integer.toString(recentData.getInt("rowId")), recentData.get("dataGrid"));
			manager.setStoreAllRowData(tempObj);
		}

		// Error rows are inserted at once along with whatever is buffered; other rows wait until
		// 100 are buffered, the last row comes, the schema fails or the row is blank.
		if (manager.getEach100Row().size() < 100 && !manager.isLastRow() &&
				manager.isValidSchema() && !manager.isBlankRow()) {
			if(manager.isErrorRow()) {
				insertExcelRowsInDB();
				manager.setErrorRow(false);
			}
			// Rows are buffered and inserted in batches of 100

		}else{
			// Flush the buffered rows into the DB
			insertExcelRowsInDB();
		}  	   	

	}
	
	/**
	 * Saves all buffered rows in one ThreadManager call and empties the buffer.
	 */
	public void insertExcelRowsInDB(){

		try {
			inputData		= manager.getInputData();
			if(manager.getEach100Row().size()>0) {
				inputData.setParameter("allTemplateData", manager.getEach100Row().toString());
				inputData.setParameter("httpResponseDisabled", "true");
				ThreadManager thread = new ThreadManager();
				thread.saveMultipleThreads(inputData);
				System.out.println("***********************All 100 Row Inserted*************************");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Thread Not Inserted..."+e.toString());
			LOGGER.error(e.toString());

			// Error is not an Exception, so the callers' catch (Exception) blocks let it through
			// and the buffer is not reset.
			throw new Error("Thread Not Inserted..."+e.toString());
		}
		manager.initialEach100Row();

	}
	
	/**
	 * Writes the final counts onto the pending parent thread and, for data pooling without
	 * auto-publish, calls ETL again; returns whether the update went through.
	 */
	public boolean updateMainThread(){
		FileWriter fr = manager.getFr();
		BasicDBObject update = new BasicDBObject();
		boolean updated = false;
		
		try {
			// Closes the manager's writer and logs through a fresh writer on the daily file,
			// closed in finally.
			fr.close();
			Calendar cal = Calendar.getInstance();
			String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
			File logFile= new File(AbsolutePath.getInstance().getPath()+"/LOGGER/scrubberParsingLog-"+currentDate+".txt");
			fr = new FileWriter(logFile, true);
			fr.append("\n\r");
			fr.append("Parsing Finished and updateMainThread() called, ------------->"+new Date());
			
			// xlsx drops the header row; missed-out rows come off unless an exception stopped
			// parsing, and a trailing blank row comes off too. An xlsx row count of 11 with a
			// miss-out count of 2 and no exception gives 8; negative results are stored as 0.
			int totalRowCount   = manager.getRowCount();
			if(manager.getExtension().equalsIgnoreCase("xlsx")){
				totalRowCount   = manager.getRowCount() - 1;
			}
			if(!manager.isParsingStoppedByExp()) {
				totalRowCount   = manager.isRowMissOut() ? totalRowCount - manager.getMissOutRowCount() : totalRowCount;
			}
			
			totalRowCount = (manager.isLastRow() && manager.isBlankRow() && !manager.isRowMissOut()) ? totalRowCount - 1 :	totalRowCount;



			 int parentId      = Integer.parseInt(inputData.getParameter("parentId"));
			 // Matches the bundle 2024 parent with this id only while it is still pending, so a
			 // finished parent is not updated again.
			 DBObject match = new BasicDBObject().append("bundleId",2024)
					 					         .append("recentData.isPending", "true")
					 					         .append("id", parentId);
			 BasicDBObject set = new BasicDBObject();
			// "true" once ETL was called; otherwise, with data pooling, "false" for auto-publish
			// and "true" without it; otherwise "false".
			String parentThreadUpdateStatus = manager.getIsETLCalled() ? "true" : (manager.getIsEtlReqForDataPooling()) ? ((Boolean.parseBoolean(manager.getInputData().getParameter("isAutoPublish")) ? "false" : "true") ) :  "false";
			update.append("recentData.isPending", parentThreadUpdateStatus);
			update.append("recentData.isScrubbingFinish", "true");
			update.append("recentData.errorCount", manager.getErrorCount());
			update.append("recentData.rowCount", (totalRowCount < 0 ? 0 : totalRowCount));
			update.append("recentData.actualErrorCount", manager.getErrorCount());
			update.append("recentData.actualRowCount", (totalRowCount < 0 ? 0 : totalRowCount));
			update.append("recentData.schemaErrorCount", manager.getSchemaErrorCount());
			update.append("recentData.bLogicErrorCount", manager.getbLogicErrorCount());
			update.append("recentData.dataErrorCount", manager.getDataErrorCount());
			update.append("recentData.AuditLogicErrorCount", manager.getAuditBLogicErrorCount());
			update.append("recentData.isOtherSchemaPresent", manager.isOtherSchemaPresent());
			
			set.put("$set", update);

			updated = MongoDBManager.getInstance().update(match, set, false, false, "thread");
			fr.append("\n\r");
			fr.append("call updateMainThread------------->"+parentThreadUpdateStatus+", "+ new Date());
			
			if(manager.getIsEtlReqForDataPooling() && !Boolean.parseBoolean(manager.getInputData().getParameter("isAutoPublish")) && !manager.getUniverseType().equalsIgnoreCase("RCT-N") && !manager.getUniverseType().equalsIgnoreCase("RCT-P") ){
				fr.append("\n\r");
				fr.append("Successfully parsed and ETL is called for data pooling from mongodb to postgres, " + new Date());

				System.out.println("Call ETL again===============================================================>");
				manager.callETLService(manager.getInputData(), false, fr,0,manager.getUserId());
			}
			


		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return updated;
	}
	
	/**
	 * Counts flagged entries of the current column info: each adds 1 to the running error total
	 * and to tError, the per-row count that starts at 0, so three flagged entries add 3 and set
	 * tError to 3.
	 */
	public boolean checkRowError() {

		boolean isErr  = false;

		int tError = 0;
		manager.settError(tError);
		for(Object columnObj : manager.getEachColumnInfo()) {
			int errorCount = manager.getErrorCount();
			BasicDBObject colObj = (BasicDBObject) columnObj; 
			if(colObj.getBoolean("isError")) {
				errorCount++;
				tError++;
				manager.setErrorCount(errorCount);
				manager.settError(tError);
				isErr = true;

				// Header-less Column Name Error or Unknown entries mark the parent as having
				// another schema present.
				if(colObj.getString("colHeader").equals("") && (colObj.getString("errorType").equals("Column Name Error") || colObj.getString("errorType").equals("Unknown"))){
					manager.setOtherSchemaPresent(true);
				}

			}

		}

		manager.setError(isErr);
		return isErr;


	}
	
	/**
	 * Builds one cell result; the "Column Name Error" and "Data Level" types raise the schema or
	 * data error counts whatever the message, so passing cells are created with an empty type.
	 */
	public BasicDBObject getColumnInfo(String cellAddress,String cellValue,String errMsg,String colHeaderName,String excelColName,String errorType,int colIndex) {
		
		switch(errorType){
		case "Column Name Error" :
			manager.setSchemaErrorCount(manager.getSchemaErrorCount() + 1);
			break;
		case "Data Level" :
			manager.setDataErrorCount(manager.getDataErrorCount() + 1);
			break;
		}

		BasicDBObject columnInfo = new BasicDBObject();
		columnInfo.put("excelColName", excelColName);
		columnInfo.put("cellAddress", cellAddress);
		columnInfo.put("cellValue", cellValue);
		columnInfo.put("errorDesc", errMsg);
		columnInfo.put("colHeader", colHeaderName);
		// isError is true for any message other than "" or "success".
		columnInfo.put("isError",!errMsg.equals("") && !errMsg.equalsIgnoreCase("success"));
		columnInfo.put("errorType", errorType);
		columnInfo.put("colIndex", colIndex);
		return columnInfo;

	}
	/**
	 * The rule script becomes the body of myScript.executeScript(cellValue, cellName), and the
	 * appended return '' makes a script that returns nothing pass. The body if(cellValue=='')
	 * return 'Value Missing'; gives "Value Missing" for an empty cell and "" otherwise.
	 */
	public String executeDataValidationScript(String cellValue, String dataScript,String cellName) throws ScriptException, NoSuchMethodException {
		String result = "";
		try { 

			String basicJavaScriptCode=   "var myScript = new Object();"
					+ "myScript.executeScript = function (cellValue,cellName) {"
					;
			String TotalJavaScriptcode = basicJavaScriptCode+dataScript+"return '';};";

			ScriptEngine engine = manager.getScriptEngine();
			if (! (engine instanceof Invocable)) {
				return "Invoking methods is not supported.";
			}
			Invocable inv = (Invocable) engine;
			// The shared engine redefines myScript on every call, so each call runs the script
			// just passed in.
			engine.eval(TotalJavaScriptcode);
			Object myScript = engine.get("myScript");
			result = (String)inv.invokeMethod(myScript, "executeScript",cellValue.toString(),cellName.toString());
		}catch(Exception e) {
			System.out.println("Script Error at --->"+cellName);
			// Syntax errors, thrown errors and non-string results all become "Script Error".
			result = "Script Error";
		}
		return result;
	}
	/**
	 * Same wrapping as executeDataValidationScript, but the function receives the row as JSON text
	 * and parses it into row, so scripts read fields like row.A.
	 */
	public String executeBusinessLogic(BasicDBObject rowData,String script) throws ScriptException, NoSuchMethodException {

		String result = "";
		try {
			String basicJavaScriptCode=
					"var myScript = new Object();"+
							"myScript.executeScript = function (rowData) {"+
							"var row = JSON.parse(rowData);";

			String TotalJavaScriptcode = basicJavaScriptCode+script+"return '';};";

			ScriptEngine engine = manager.getScriptEngine();
			if (!(engine instanceof Invocable)) {
				return "Invoking methods is not supported.";
			}
			Invocable inv = (Invocable) engine;
			engine.eval(TotalJavaScriptcode);
			Object myScript = engine.get("myScript");
			result = (String)inv.invokeMethod(myScript, "executeScript",rowData.toString());



		}catch(Exception e) {
			System.out.println("<--------------Script Error at Business level--------------->");
			result = "Script Error";
		}
		return result;
	}

	/**
	 * Reads a tab-separated file line by line, mapping field i to the i-th rule column letter plus
	 * the line number ("A3"); each line is validated when the next is read, and the last one after
	 * the loop. The local rowCount and cellAddr shadow the fields.
	 */
	public void processTsvFile(String fp,FileWriter fr) {
		int rowCount = 0;
		int colCount = 0;
		String[] datavalue = null;
		String cellAddr = "";
		BufferedReader bReader = null;
		try {
			rule = manager.getRule();
			sheetName = manager.getSheetName();
			BasicDBList columnIndexs = manager.getAllColNames();
			bReader = new BufferedReader(new FileReader(fp));
			int cnt = 0;
			String line;
			while ((line = bReader.readLine()) != null) {
				rowCount++;
				System.out.println("Row No---------------->"+rowCount);
				manager.setRowCount(rowCount);

				// With ETL required, reading the second line hands the file to ETL and stops the
				// loop; without it, the previous line is validated first.
				if(rowCount > 1) {
					if(manager.getIsETLRequired()){
						manager.callETLService(manager.getInputData(), true, fr, manager.getSchemaErrorCount(),manager.getUserId());
						break;
					}
					else {
						validateRow(rowCount-1);
						manager.initialEachColumnInfo();
						manager.initialNewEachColumnInfo();
					}

				}
				manager.initRowData();
				cnt++;
				datavalue = line.split("\t");
				totalColCntOfTxt = datavalue.length;
				if(datavalue.length <= 0) {
					System.out.println("*********************Blank Row Found******************************");
					manager.setErrorRow(true);
					return;
				}
				for(int i = 0 ; i < datavalue.length  ; i++) {
					
					if(datavalue.length ==1 && datavalue[i].equals("") && rowCount != 1) {
						System.out.println("************Blank Row********************");
						manager.setErrorRow(true);
						return;
					}					
					try {
						cellAddr = columnIndexs.get(colCount)+""+rowCount;
					} catch (Exception e) {
						// Fields beyond the rule columns throw here, set the extra-column flag and
						// are skipped; colCount stays put, so every later field of the line lands
						// here too.
						manager.setExtraCol(true);
						System.out.println("Exception occoured--------->"+e.toString());
						continue;
					}
					manager.setRowData(cellAddr, datavalue[i]);
					colCount++;
				}
				colCount = 0;
			}
			// validate the last row read
			if(manager.getRowData().size() > 0){
				manager.setLastRow(true);
				validateRow(rowCount);
				manager.initialEachColumnInfo();
				manager.initialNewEachColumnInfo();
			}
			bReader.close();

		}catch(Exception e) {
			System.out.println("Error Ocoured------------>");
			String ErrMsg = null;
			// Index errors are reported as surplus fields; anything else carries its exception
			// text.
			if(e.toString().toLowerCase().contains("java.lang.IndexOutOfBoundsException".toLowerCase())) {
				ErrMsg = "Field Count exceeds the Header Count";
			}else {
				ErrMsg = "Unrecognized Error found !!!</br>"+e.toString();
				
			}
			manager.setEachColumnInfo(getColumnInfo("NA","",ErrMsg,"","NA","Data Level",rowCount));
			manager.setErrorRow(true);
			e.printStackTrace();
		}finally {
			
			if(bReader != null) {
				try {
					bReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// When rows are still buffered, the schema is valid and the file held at most a header
			// or ended on an error row, the buffer is flushed, or the current info written with
			// it, before the parent is updated.
			if(!manager.getEach100Row().equals(new BasicDBList())) {
				
				try {
					if(rowCount <= 1 || manager.isErrorRow()) {
						if( manager.isValidSchema()) {
							manager.setLastRow(true);
							if(manager.getEachColumnInfo().equals(new BasicDBList()) && manager.getNewEachColumnINfo().equals(new BasicDBList())) {
								System.out.println("get into insertExcelRowsInDB");
								insertExcelRowsInDB();
							}else {
								createExcelRowsForDB(rowCount);
							}
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
			// The schema flag is reset to true just before updateMainThread.
			manager.setValidSchema(true);
			boolean updated = updateMainThread();

			System.out.println("*************************All Rows are Scrubbed ?******************>"+updated);
			System.out.println("Scrub Start Time -->"+startdate+"---------End Time ---------->" + new Date());

		}

	}
	
	/**
	 * Flushes the buffer in last-row mode and hands the file to ETL with the current schema error
	 * count.
	 */
	public void CreateSchemaThreadAndCallETL(ActionEvent event,Boolean callForParse,FileWriter fr) {
		System.out.println("CreateSchemaThreadAndCallETL Called-------------------------->");
		try {
			
			System.out.println("getSchemaErrorCount---------------------------->"+manager.getSchemaErrorCount());
			manager.setLastRow(true);
			System.out.println("Inside If ------->"+manager.isLastRow());
			insertExcelRowsInDB();
			manager.callETLService(manager.getInputData(), true, fr, manager.getSchemaErrorCount(),manager.getUserId());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Switching the extension to "json" routes validateRow and createExcelRowsForDB through their
	 * JSON branches. A JSON array is one row of {header, value} pairs; an object carries header
	 * and data arrays, with the incidents array naming each data row.
	 */
	public void processJSONData(String jsonString,String incidents,String tokenURL,String apiURL,String callBackUserId,String callBackPassword,String clientName) throws IOException {
		manager.setExtension("json");
		Calendar cal = Calendar.getInstance();
        String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
        FileWriter fr = null;
		System.out.println("Landing at processJSONFile-------------->");
		JSONParser parser = new JSONParser();
		try {
			File logFile= new File(AbsolutePath.getInstance().getPath()+"/LOGGER/JSONAPI-"+currentDate+".txt");
			fr = new FileWriter(logFile, true);
			fr.append("\n\r");
			fr.append("Successfully Landed to the processJSONData Method : "+ new Date());
			
			Object obj = parser.parse(jsonString);
			if(obj instanceof JSONArray ) {
				fr.append("\n\r");
				fr.append("is This MultiRow Json String : No");
				processSingleRowJsonData((JSONArray)obj,fr);
			}else{
				fr.append("\n\r");
				fr.append("is This MultiRow Json String : Yes");
				processMultiRowJsonData((JSONObject)obj,(JSONArray)parser.parse(incidents),tokenURL,apiURL,callBackUserId,callBackPassword,fr,clientName);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}finally {
			if(fr != null) {
				fr.close();
			}
		}

	}
	
	/**
	 * Puts each header at A1, B1 and so on via getExcelHeader and validates it as row 1; if the
	 * schema holds, the values go to row 2 and are validated as the last row.
	 * [{"header":"NAME","value":"x"}] gives A1 "NAME" and A2 "x".
	 */
	public void processSingleRowJsonData(JSONArray jsonData,FileWriter fr) throws IOException {
		System.out.println("Landed at processSingleRowJsonData====================>");
		fr.append("\n\r");
		fr.append("Successfully Landed to the processSingleRowJsonData Method : "+ new Date());
		try {
			int i=0;
			for(Object obj : jsonData) {
				JSONObject jsonObj = (JSONObject)obj; 
				String cellAdd = getExcelHeader(i);
				manager.setRowData(cellAdd +"1",jsonObj.get("header").toString());
				i++;
			}
			manager.setRowCount(1);
			validateRow(1);
			
			manager.initRowData(); 
			if(manager.isValidSchema()) {
				System.out.println("schema Validated =========>");
				int j=0;
				for(Object obj : jsonData) {
					JSONObject jsonObj = (JSONObject)obj;
					String cellAdd = getExcelHeader(j);
					manager.setRowData(cellAdd +"2",jsonObj.get("value").toString());
					j++;
				}
				manager.setRowCount(2);
				manager.setLastRow(true);
				validateRow(2);
				updateMainThread();
			}else {
				fr.append("\n\r");
				fr.append("Schema Error ");
				manager.setLastRow(true);
				System.out.println("schema Not Validated =========>");
				// A failed header only flushes what the header validation buffered.
				insertExcelRowsInDB();
				updateMainThread();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Validates the header array as row 1, then each data object as rows 2, 3 and on, reading each
	 * value by its header name ("" when absent); the error data is then stored on the request
	 * thread and posted to the callback API whether or not the schema held.
	 */
	public void processMultiRowJsonData(JSONObject jsonData,JSONArray incidents,String tokenURL,String apiURL,String callBackUserId,String callBackPassword,FileWriter fr,String clientName) throws IOException {
		System.out.println("Landed at processMultiRowJsonData====================>");
		fr.append("\n\r");
		fr.append("Successfully Landed to the processMultiRowJsonData Method : "+ new Date());

		try {
			int i=0;
			JSONArray headerRow = (JSONArray)jsonData.get("header");
			for(Object headerObj : headerRow) {
				String header  = (String)headerObj;
				String cellAdd = getExcelHeader(i);
				manager.setRowData(cellAdd +"1", header);
				i++;
			}
			manager.setRowCount(1);
			validateRow(1);
			
			manager.initRowData();
			
			if(manager.isValidSchema()) {
				System.out.println("schema Validated =========>");
				JSONArray dataRows = (JSONArray) jsonData.get("data");
				int k=2;
				for(Object obj : dataRows) {
					manager.initRowData(); 
					int j=0;
					JSONObject singleRowObj = (JSONObject)obj;
					for(Object headerObj : headerRow) {
						String header  = (String)headerObj;
						String value   = (String) (singleRowObj.get(header) == null ? "" : singleRowObj.get(header));
						String cellAdd = getExcelHeader(j);
						manager.setRowData(cellAdd +k,value);
						j++;
						
					}
					manager.setRowCount(k);
					validateRow(k);
					
					k++;
				}
				// After three data rows k is 5, the value the row count ends with.
				manager.setRowCount(k);
				manager.setLastRow(true);
				insertExcelRowsInDB();
				Boolean isStored = updateMainThread();
				System.out.println("isStored==============>"+isStored);
			}else {
				manager.setLastRow(true);
				System.out.println("schema Not Validated =========>");
				updateMainThread();
			}
			
			BasicDBObject errorData   = storeErrorDataInParent(incidents,clientName);
			BasicDBObject resData = new BasicDBObject();
			String msg            = (errorData.getBoolean("isErrorFound") ? "Error Found" : "No Error Found");
			resData.append("msg",msg );
			resData.append("transactionId", inputData.getParameter("parentId") );
			resData.append("errorData",errorData.getBoolean("isErrorFound") ? errorData.get("errorData") : new BasicDBObject());
			resData.append("clientName",clientName);
			
			fr.append("\n\r");
			fr.append("msg : "+msg);
			fr.append("\n\r");
			fr.append("TransactionId : "+inputData.getParameter("parentId"));
			fr.append("\n\r");
			fr.append("clientName : "+clientName);
			
			sendCallBackResponse( resData, tokenURL, apiURL, callBackUserId, callBackPassword,fr);
        
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Groups flagged cells per stored row: row 1 goes under "Schema Error", and row n of 2 or more
	 * is paired with incidents[n-2] under IncidentList; the result is saved on the bundle 2061
	 * thread and returned.
	 */
	private BasicDBObject storeErrorDataInParent(JSONArray incidents,String clientName) {

		BasicDBObject resObj      = new BasicDBObject();
		BasicDBObject allRowData  = manager.getStoreAllRowData();
		BasicDBObject newAllRowData  = new BasicDBObject();
		BasicDBList IncidentList  = new BasicDBList();
		BasicDBObject tempObj = new BasicDBObject();
		System.out.println("allRowData=================================>"+allRowData);
		Set keySets = allRowData.keySet();
		BasicDBList errorDataList;
		for(Object key : keySets) {
			BasicDBList singleRowData = (BasicDBList)allRowData.get(key);
			errorDataList = new BasicDBList();
			for(Object eachCell : singleRowData) {
				BasicDBObject eachCellData = (BasicDBObject)eachCell;
				if(eachCellData.getBoolean("isError")) {
					eachCellData.remove("excelColName");
					// "C5" gives Row No "5"; addresses without digits such as "NA" give "".
					String[] cellAddr = eachCellData.getString("cellAddress").split("(?<=\\D)(?=\\d)");
					eachCellData.append("Row No", cellAddr.length > 1 ? cellAddr[1] : "");
					eachCellData.remove("colIndex");
					errorDataList.add(eachCellData);
				}
			}
			
			resObj.append("isErrorFound",errorDataList.size() > 0);
			String newKey = "";
			if(Integer.parseInt(key.toString()) == 1) {
				newKey = "Schema Error";
				if(errorDataList.size() > 0) {
					newAllRowData.append(newKey,errorDataList);
				}
			}else {
				// rowId 2 maps to incidents[0], the first data row's incident.
				newKey = (String)incidents.get(Integer.parseInt(key.toString())-2);
				tempObj = new BasicDBObject();
				tempObj.append("incidentNo", newKey).append("Fieldlist", errorDataList);
				IncidentList.add(tempObj);
			}
		}
		
		newAllRowData = IncidentList.size()>0 ? newAllRowData.append("IncidentList", IncidentList) : newAllRowData;
		int parentId      = Integer.parseInt(inputData.getParameter("parentId"));
		 DBObject match = new BasicDBObject().append("bundleId",2061)
				 					         .append("id",parentId);
		 Boolean update = MongoDBManager.getInstance().update(match, new BasicDBObject("$set", (new BasicDBObject("resErrorData",newAllRowData)).append("clientName", clientName)) , "thread");
		
		resObj.append("errorData",newAllRowData);
		return resObj;
	}
	
	/**
	 * Posts the credentials to tokenURL, reads "token" from the reply, posts the error data to
	 * apiURL with it as bearer token, and marks the parent thread isAPIResSubmitted "Yes" when
	 * responseMsg equals "Data submitted successfully"; empty replies are only logged.
	 */
	private void sendCallBackResponse(BasicDBObject errorResData,String tokenURL,String apiURL,String callBackUserId,String callBackPassword,FileWriter fr) throws IOException {
		
		try {
			String token = "";
			JSONParser parser = new JSONParser();
			BasicDBObject dataObj = new BasicDBObject("UserId", callBackUserId).append("password", callBackPassword);
			String result = callExternalURL(tokenURL,dataObj,"",fr);
			fr.append("\n\r");
			fr.append("Response of Token URL : "+result);
			System.out.println(result);
			
			if(!result.equals("")){
				JSONObject tokenResObj = (JSONObject)parser.parse(result);
				token = tokenResObj.get("token") == null ? "" : (String)tokenResObj.get("token");
				System.out.println("token===========>"+(token.equals("") ? "not found" : "received"));
				if(!token.equals("")){
					String apiUrlRes = callExternalURL(apiURL,errorResData,token,fr);
					fr.append("\n\r");
					fr.append("API URL Response : "+apiUrlRes);
					System.out.println("apiUrlRes===========>"+apiUrlRes);
					
					if(!apiUrlRes.equals("")) {
						JSONObject apiUrlResObj = (JSONObject)parser.parse(apiUrlRes);
						if(apiUrlResObj.get("responseMsg").equals("Data submitted successfully")){
							int parentId      = Integer.parseInt(inputData.getParameter("parentId"));
							 MongoDBManager.getInstance().update(new BasicDBObject("id",parentId), new BasicDBObject("$set",(new BasicDBObject("recentData.isAPIResSubmitted","Yes"))) , "thread");
							 fr.append("\n\r");
							 fr.append("Parent Thread Updated After getting API Response");
						}
					}else {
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
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * To get the excel header
	 * @param index
	 * index will be greater or equal to 0
	 */
	public static String getExcelHeader(int index) {

		String val = "";

		// 0 gives "A", 25 "Z", 26 "AA" and 27 "AB"; two letters reach up to index 701, "ZZ".
		int quotient  = index / 26;
		int remainder = index % 26;
		if(quotient == 0) {
			val = Character.toString((char)(index + 65));
		}else{
			val = Character.toString((char)(quotient + 64)) + Character.toString((char)(remainder + 65));
		}
		return val;
	}
	
	/**
	 * POSTs dataObj as JSON, with a bearer header when a token is given, logs request and reply
	 * both to a daily file under LOGGER/ScrubberLog and to frr, and returns the reply's first
	 * line, or "" on any exception.
	 */
	private static  String callExternalURL(String urlString,BasicDBObject dataObj,String token,FileWriter frr) throws IOException{
		String res = "";
		DefaultHttpClient client = new DefaultHttpClient();
		FileWriter fr = null;
		try{
			Calendar cal = Calendar.getInstance();
	        String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
	    	String loggerFilePath = AbsolutePath.getInstance().getPath()+"/LOGGER/ScrubberLog/";
	    	String loggerFileName = currentDate+".txt";
	    	File directory = new File(loggerFilePath);
			// mkdir creates only the last folder, so LOGGER must already exist.
			if (!directory.exists()) {
				directory.mkdir();
			}
			// the password is masked in the request log
			String requestLog = dataObj.containsField("password") ? new BasicDBObject(dataObj).append("password", "*****").toString() : dataObj.toString();
	        fr = new FileWriter(new File(loggerFilePath+loggerFileName), true);
	        fr.append("-----------------Request Data Start------------------------\n");
	        fr.append(requestLog+"\n");
	        fr.append("-----------------Request Data End------------------------\n");
	        
	        frr.append("-----------------Request Data Start------------------------\n");
	        frr.append(requestLog+"\n");
	        frr.append("-----------------Request Data End------------------------\n");
	        
			HttpPost post = new HttpPost(urlString);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");
			if(!token.equals("")){    
				post.setHeader("Authorization", "Bearer "+token);
			}

			StringEntity input = new StringEntity(dataObj.toString());
			post.setEntity(input);
			HttpResponse response = client.execute(post);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Only the first line of the response body is read.
			res = rd.readLine();
			
			fr.append("-----------------Response Data Start------------------------\n");
	        fr.append(res+"\n");
	        fr.append("-----------------Response Data End------------------------\n");
	        
	        frr.append("-----------------Response Data Start------------------------\n");
	        frr.append(res+"\n");
	        frr.append("-----------------Response Data End------------------------\n");
	        fr.close();
	        
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			// The client is closed in finally on both the success and the failure path.
			client.close();
			if(fr != null) {
				fr.close();
			}
		}
		
		return res;
	}
	
}

/*
 * Reads an uploaded spreadsheet (the first sheet of an XLSX package, streamed with SAX, or a
 * tab-separated text file), collects each row's cell values, and checks them against per-column
 * rules loaded from MongoDB. parseExcel copies the request into the shared ScrubberManager and
 * loads the rules, then hands off to processAllSheets or processTsvFile. Each row is validated
 * only when the next row begins, or at the end for the last row. validateRow runs header checks on
 * row 1 of an XLSX file and data, business and audit script checks on later rows, then passes the
 * result to createExcelRowsForDB, which batches one document per row for saving. Almost all state
 * lives in the manager, which every handler instance shares, and updateMainThread finally writes
 * the totals onto the parent record.
 */
package com.bramezo.customLanding.scrubber;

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
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.json.simple.parser.JSONParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Extends DefaultHandler so an instance can serve as the SAX content handler for sheet XML; the
 * per-cell fields below describe the cell currently being parsed, while everything kept across
 * rows is stored in the manager.
 */
class ScrubberService extends DefaultHandler {

    /**
     * Shared strings of the package; a cell whose t attribute is "s" holds only an index into this
     * table.
     */
    private final SharedStringsTable sst;
    /**
     * Styles used to turn a cell's s attribute into a data format index; processAllSheets
     * reassigns it from the package it opens.
     */
    private StylesTable st;
    /**
     * Set when the current cell is an inline string, whose text is then stored when the c element
     * closes instead of the v element.
     */
    private boolean inlineStr;
    /**
     * Text gathered by characters() for the current element; startElement clears it so each
     * element starts empty.
     */
    private String lastContents;
    /**
     * Set by startElement for shared-string cells and cleared once endElement has replaced the
     * index with the string.
     */
    private boolean nextIsString;

    /**
     * True when the cell's format index is 0; endElement then drops an all-zero fractional part
     * from numbers.
     */
    private boolean isGeneral = false;

    public ActionEvent inputData;
    /**
     * True when the cell's format is not accepted for its column; endElement adds the address to
     * the manager's date error list.
     */
    private boolean nextFormatedCell;
    /**
     * Set for t="b" cells so endElement turns 1 and 0 into True and False.
     */
    private boolean nextIsStyledBoolean;
    /**
     * Not reset per cell, so a cell without an s attribute is looked up with the style index of
     * the previous styled cell.
     */
    private int styleIndex;
    private DataFormatter formatter;
    private Locale locale;

    /**
     * Address of the cell being parsed, such as "B7", taken from the r attribute.
     */
    public String cellAddr;
    public String cellVal;

    public BasicDBList errList = new BasicDBList();

    public String sheetName = "";
    public int columnCount = 0;
    public String cellType = "";
    public BasicDBObject rule = new BasicDBObject();
    
    public ScrubberManager manager = null;

    /**
     * Up to 50 recently resolved shared strings, keyed by their index in sst.
     */
    private final LruCache<Integer, String> lruCache;

    
    public boolean Blank;

    public int rowCount;

    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

    public int totalRow;

    public int bLogicErrorCount;

    public int auditBLogicErrorCount;

    public String errorType;

    public BasicDBObject uniqueRowData;

    /**
     * Number of tab-separated fields on the current text line, reported when a line has more
     * fields than there are rule columns.
     */
    public int totalColCntOfTxt;

    /**
     * Set at the start of parseExcel and printed with the end time once scrubbing finishes.
     */
    public Date startdate;

    /**
     * Copy of the manager's date error list for the row being validated, taken before the
     * manager's list is reset for the next row's cells.
     */
    public BasicDBList tempDateErrList;

    /**
     * Maps each rule column name to its occurrence, "Single" by default or "MultiPaired".
     */
    public BasicDBObject occurrence;

    /**
     * Each instance resets its counters and writes the same data mapping table into the manager,
     * so creating more handlers during one parse leaves the table unchanged.
     */
    ScrubberService(SharedStringsTable sst, StylesTable st, ScrubberManager manager) {
        // Holds 50 entries; the 51st insertion evicts the least recently used one.
        lruCache = new LruCache<>(50);
        Blank = false;
        rowCount = 0;
        totalRow = 0;
        bLogicErrorCount = 0;
        auditBLogicErrorCount = 0;
        errorType = null;
        uniqueRowData = new BasicDBObject();
        totalColCntOfTxt = 0;
        startdate = null;
        tempDateErrList = new BasicDBList();
        occurrence = new BasicDBObject();
        
        this.manager = manager;
        this.sst = sst;
        this.st = st;
        this.styleIndex = 0;
        
        this.formatter = new DataFormatter(Locale.getDefault(),true);

        // The "Number" type accepts three format indices, unlike the other types, which accept
        // one.
        BasicDBList numberList = new BasicDBList();
        numberList.add(2);
        numberList.add(3);
        numberList.add(1);
        
        
        // Maps each allowed type name, as spelled in the allowed data type configuration, to the
        // cell format indices it accepts; startElement looks up a column's type here and checks
        // the cell's format index against the list.
        BasicDBObject dataMappingTable = new BasicDBObject()
        	.append("General", singleValueList(0))
            .append("Text", singleValueList(49))
            .append("Number", numberList)
            .append("ShortDate", singleValueList(14))
            .append("LongDate", singleValueList(164))
            .append("Percentge", singleValueList(10))
            .append("Currency", singleValueList(6));
		
        // Stored on the manager because startElement runs on a different handler instance than the
        // one that built the table.
        manager.setDataMappingTable(dataMappingTable);
    }

    // Builds a list holding a single data format index
    private static BasicDBList singleValueList(int value) {
        BasicDBList list = new BasicDBList();
        list.add(value);
        return list;
    }
    
    /**
     * Returns the total of schema, business and data errors. Any exception during setup or
     * dispatch is caught: a single "Unknown" error row is saved, the schema is marked invalid, the
     * parent record is updated, and the writer is closed on both paths.
     */
    public int parseExcel(ActionEvent event,FileWriter fr) throws Exception {
        try {
        	//For Set UserId & UserName
        	this.manager.setUserId(event.getParameter("userId"));
        	
        	this.manager.setUserName(event.getParameter("userName"));
			
			manager.setFr(fr);
			
			Calendar cal = Calendar.getInstance();
			// Only the day is logged here; startdate keeps the full time for the end-of-scrub
			// message.
			String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime()); 
			this.startdate = new Date();
			fr.append("\n\r");
			fr.append("Landed to parseExcel() and Parsing Start Time ---------->"+currentDate);
			// Stored on the manager first, because later methods and other handler instances read
			// the request from the manager.
			manager.setInputData(event);
			inputData = manager.getInputData();
			
			String fp = inputData.getParameter("filePath");
			
			String fileName = inputData.getParameter("fileName");
			
			// A missing or non-numeric year throws NumberFormatException here, which lands in the
			// catch block below.
			int universeYear = Integer.parseInt(inputData.getParameter("universeYear"));
			
			 manager.setFilePath(fp);
			
			String universeType = inputData.getString("universeType");
			
			String universeCategory = inputData.getString("universeCategory");
			
			manager.setUniveraseFileName(fileName);
			manager.setUniverseCategory(universeCategory);
			manager.setUniverseType(universeType);
			manager.setUniverseYear(universeYear);
			
			
			// Get Universe rule from thread
			BasicDBObject query = new BasicDBObject("bundleId", 2023);//for rule thread
			// Rules must match category, type and year and must not be trashed; orderBy sorts them
			// by colIndex, so every list built in getRuleThread follows column order.
			query.append("recentData.universeCategory", universeCategory).append("recentData.universeType", universeType)
			.append("recentData.universeYear", universeYear).append("isTrash", false);
			
			// Only recentData is returned, and getRuleThread reads each rule from it.
			BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
			BasicDBObject orderBy = new BasicDBObject("recentData.colIndex", 1);
			
			//Get Parent ThreadId
			int parentThreadId = Integer.parseInt(inputData.getParameter("parentId"));
			manager.setParentId(parentThreadId);
			// Must run before createSuperUniqueObj, because it is what stores the isUnique flags
			// that createSuperUniqueObj reads back from the manager.
			BasicDBList getRuleThread = getRuleThread(query, projections, orderBy);
			manager.setRuleThread(getRuleThread);
			
			
			//Creating one Object with all unq hash object
			BasicDBObject setUniqObj = createSuperUniqueObj(parentThreadId);
			manager.setAllUniqHashObj(setUniqObj);
			
			// A missing isEtlReq parameter counts as false.
			boolean initETL = Boolean.parseBoolean(event.getParameter("isEtlReq") == null ? "false" : event.getParameter("isEtlReq"));
			manager.setIsETLRequired(initETL);
            
			//Get Allowed Data
			BasicDBObject allowedAllUniDataType = (BasicDBObject) JSON.parse(event.getParameter("allowedDataType"));
			
			BasicDBObject allowedUnivCategory = allowedAllUniDataType != null?(BasicDBObject) allowedAllUniDataType.get(universeCategory) : new BasicDBObject();
			
			BasicDBObject allowedUnivType = allowedUnivCategory != null?(BasicDBObject) allowedUnivCategory.get(universeType):new BasicDBObject();

			BasicDBObject allowedColNames = allowedUnivType != null?(BasicDBObject)allowedUnivType.get(Integer.toString(universeYear)):new BasicDBObject();
			
			if (allowedColNames != null) {	
				manager.setAllowedDataType(allowedColNames);	
			}
			manager.setRowCount(0);
			manager.initRowData();
			// Splits only on the last dot: "data.v2.xlsx" gives ["data.v2", "xlsx"]. A name with
			// no dot gives a single element, so extention[1] throws and the catch reports the
			// file-name error.
			String[] extention = fileName.split("\\.(?=[^\\.]+$)");
			manager.setExtension(extention[1]);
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
			fr.append("file Type ---------->"+extention[1]);
			//For xlsx file
			if (extention[1].equals("xlsx")) {	
			this.processAllSheets(event,fp,fr);
			}
			else {
			//For txt and tsv files
			this.processTsvFile(fp);
			}
		
	            
         }
		catch (Exception e) {
			// Marking the last row makes createExcelRowsForDB flush the error document at once
			// instead of batching it.
			manager.setLastRow(true);
			manager.setEachColumnInfo(getColumnInfo("NA", "",
					"Error in the File.</br> "
							+ " The file name should not contain any special characters.",
					"", "NA", "Unknown", 1));
			// A row number of 1 gives rowId 0 for XLSX and stores the manager's each-column info
			// as the grid.
			createExcelRowsForDB(1);
			manager.setValidSchema(false);
			boolean updated = updateMainThread();
			System.out.println("updated------------>" + updated);
			fr.append("\n\r");
			fr.append("Sorry !!!! Failed To Read or Open given file...");
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
        fr.close();
        int tCount = manager.getSchemaErrorCount() + manager.getbLogicErrorCount() + manager.getDataErrorCount();
        return tCount;
	}

	//Get Rule Thread based on universe category, universe type and universe year
	public BasicDBList getRuleThread(BasicDBObject query, BasicDBObject projections, BasicDBObject orderBy) {
		BasicDBList allColNames = new BasicDBList();
		BasicDBList allColHeaderNames = new BasicDBList();
		BasicDBObject allDataScript = new BasicDBObject();
		BasicDBObject allBusinessScript = new BasicDBObject();
		BasicDBObject colIndex = new BasicDBObject();
		BasicDBObject uniqColData = new BasicDBObject();
		BasicDBObject hasAuditBusinessLogic = new BasicDBObject();
		BasicDBObject allAuditBusinessScript = new BasicDBObject();
		BasicDBList multiPairedCols = new BasicDBList();
		BasicDBList multiPairedColsHeader = new BasicDBList();
		BasicDBObject multiPairedDataScript = new BasicDBObject();
		BasicDBObject multiPairedBusinessScript = new BasicDBObject();
		BasicDBObject multiPairedUniqColData = new BasicDBObject();
		
		BasicDBList rulethread = new BasicDBList();
		rulethread = MongoDBManager.getInstance().find(query, projections, orderBy, -1, -1, "thread", new BasicDBList());
		for(int i =0; i<rulethread.size(); i++) {
			
			BasicDBObject Obj =(BasicDBObject) rulethread.get(i);
			BasicDBObject ruleObj =(BasicDBObject) Obj.get("recentData");
			
			allColNames.add(ruleObj.getString("columnName"));
			allColHeaderNames.add(ruleObj.getString("columnHeader").trim().toUpperCase());
			allDataScript.append(ruleObj.getString("columnName"), ruleObj.getString("dataScript"));
			allBusinessScript.append(ruleObj.getString("columnName"), ruleObj.getString("bScript"));
			colIndex.append(ruleObj.getString("columnName"), ruleObj.getInt("colIndex"));
			uniqColData.append(ruleObj.getString("columnName"), ruleObj.getString("isUnique"));
			hasAuditBusinessLogic.append(ruleObj.getString("columnName"), ruleObj.getString("auditBusinessLogicAvailable"));
			allAuditBusinessScript.append(ruleObj.getString("columnName"), ruleObj.getString("auditBusinessScript"));
			// A rule without an occurrence value counts as "Single".
			String currentoccurrence = ruleObj.getString("occurrence") == null?"Single":ruleObj.getString("occurrence");
			occurrence.append(ruleObj.getString("columnName"),currentoccurrence);
			if(currentoccurrence.equals("MultiPaired")) {
				manager.setMultiPaired(true);
				manager.setMultiPairedSingleoccurrence(true);
				String[] pairedCol= ruleObj.getString("columns").split("\\,");
				// The header was added just above; remove(Object) drops that first equal entry.
				allColHeaderNames.remove(ruleObj.getString("columnHeader").trim().toUpperCase());
				for (String col : pairedCol) {
					if (!multiPairedCols.contains(col.toUpperCase())) {
						multiPairedCols.add(col.toUpperCase());
					}
					if (!multiPairedColsHeader.contains(ruleObj.getString("columnHeader").trim().toUpperCase())) {
						multiPairedColsHeader.add(ruleObj.getString("columnHeader").trim().toUpperCase());
					}
				}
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
		manager.setUniqCols(uniqColData);
		manager.setAllAuditBusinessScript(allAuditBusinessScript);
		manager.setHasAuditBusinessLogicAll(hasAuditBusinessLogic);
		
		// Loaded once per parse; validateRow runs audit checks only when this record's
		// recentData.auditValidationLogic is "Yes".
		BasicDBObject auditValidationThread = MongoDBManager.getInstance().findOne(new BasicDBObject("bundleId", 2060),"thread");
		manager.setAuditValidationThread(auditValidationThread);
		
		
		return rulethread;		
	}

	/**
	 * Builds one empty map per column whose isUnique flag is "Yes" (in any case), keyed as parent
	 * id, underscore, column; for parent 57 and column C the key is "57_C". isUnquieCell fills
	 * these maps with value-to-address entries as rows are checked.
	 */
	public BasicDBObject createSuperUniqueObj(int parentThreadId) {
		BasicDBObject singleUniqObj = new BasicDBObject();
		BasicDBObject unqRowData = manager.getUniqCols();
		Set<String> uniqColKeys = unqRowData.keySet();
		for(String key : uniqColKeys) {
			if (unqRowData.getString(key).equalsIgnoreCase("Yes")) {
				singleUniqObj.append(parentThreadId +"_"+key, new BasicDBObject());
			}
		}		
		return singleUniqObj;
	}
	
	/**
	 * An access-ordered LinkedHashMap (the third constructor argument is true), so each get moves
	 * its entry to the end and the eldest entry is the least recently used.
	 */
	private static class LruCache<A, B> extends LinkedHashMap<A, B> {
        private final int maxEntries;

        public LruCache(final int maxEntries) {
            // An initial capacity one above the limit with load factor 1.0 means the map never
            // needs to resize before eviction starts.
            super(maxEntries + 1, 1.0f, true);
            this.maxEntries = maxEntries;
        }

        @Override
        protected boolean removeEldestEntry(final Map.Entry<A, B> eldest) {
            // Returning true after an insert that pushes the size past maxEntries makes
            // LinkedHashMap drop the eldest entry.
            return super.size() > maxEntries;
        }
    }

    
    /**
     * Called for every element. A row element first validates the previous row, whose cells have
     * all been collected by then, and sets up storage for the new row. After that, any element
     * ends the parse with a SAXException once the schema is invalid or a blank row has been seen;
     * processAllSheets sees those flags and records no extra error for that stop.
     */
    public void startElement(String uri, String localName, String name,Attributes attributes) throws SAXException {
    	if (name.equals("row")) {
    		
			// The row number still held by the manager is the row whose cells were just collected.
			int prvRowNo = manager.getRowCount();
			int rowNo = Integer.parseInt(attributes.getValue("r"));
			System.out.println("******************Thread Created*******" + rowNo);
			manager.setRowCount(rowNo);
			if(prvRowNo>=1) {
				
				try {
					// The snapshot keeps this row's formatting errors for contentValidation, and
					// the reset makes the new row's cells start an empty list.
					this.tempDateErrList = (BasicDBList) manager.getDateErrorList().clone();
					manager.initialDateErrorList();
					
					validateRow(prvRowNo);
				} 
				catch (Exception e) {
					e.printStackTrace();
					LOGGER.error(e.toString());
				}
			}
			else if (prvRowNo == 0 && rowNo > 1) {
				// Checking Column Count Mismatch
				try {
					manager.setEachColumnInfo(getColumnInfo("NA", "",
							"Column Count Mismatch", "", "NA", "Schema Level",
							1));
					manager.setValidSchema(false);
					createExcelRowsForDB(prvRowNo);
					
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			// Row data is reset only after the previous row has been validated, because
			// validateRow reads it from the manager.
			manager.initRowData();
    		rowCount = manager.getRowCount();
    	}
    	
    	if (manager.isValidSchema() && !manager.isBlankRow()) {
    		// Once the second row starts and ETL is required, hand the file over to ETL
    		if (manager.getRowCount() == 2 && manager.getIsETLRequired() && manager.getExtension().equals("xlsx")) {
    			
    			FileWriter fr = manager.getFr();
    			try {
					fr.append("\n\r");
	    			fr.append("Trying to call ETL for Sanitize!!!!");
    			}
    			catch(Exception e) {
    				e.printStackTrace();
    			}
    			manager.callETLService(manager.getInputData(), true,fr);
    			System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");
    			throw new SAXException("**************** Parsing Function Called and Cursor returned *******************");
    		}
			// Only c elements carry a cell's address, type and style; other elements just reset
			// the text buffer below.
			if (name.equals("c")) {
				cellAddr = attributes.getValue("r");
				String cellType = attributes.getValue("t");
				// For t="s" the cell value is an index into the shared strings table, resolved in
				// endElement.
				this.nextIsString = cellType != null && cellType.equals("s");
				this.inlineStr = cellType != null && cellType.equals("inlineStr");
				String cellStyle = attributes.getValue("s");

				if (cellStyle != null) {
					this.styleIndex = Integer.parseInt(cellStyle);
				}

				XSSFCellStyle style = this.st.getStyleAt((this.styleIndex));
				int dataFormatIndex = style.getDataFormat();
				nextFormatedCell = true;
				// These two checks together flag a cell only when it has a style whose format
				// index is neither 0 nor 49; for example, a styled cell with format 1 is flagged,
				// while an unstyled cell is not.
				if(dataFormatIndex == 49 || dataFormatIndex ==1 || dataFormatIndex == 0 || cellStyle == null) {
					nextFormatedCell = false;
				}
				if (cellStyle != null && dataFormatIndex == 1) {
					nextFormatedCell = true;
				}
				isGeneral = dataFormatIndex == 0;
				this.nextIsStyledBoolean = cellType != null && cellType.equals("b");
				
				
				BasicDBObject dataMappingTable = manager.getDataMappingTable();
				BasicDBObject currentUniAllowedDataType = manager.getAllowedDataType();
				
				// For the column that has an allowed type, the result above is replaced. The cell
				// is flagged if it has no style and a format other than 49, or if its format index
				// is not in the type's list; otherwise it is accepted. For example, a column
				// allowed "ShortDate" accepts a styled cell with format 14 and flags one with
				// format 0.
				if(currentUniAllowedDataType != null || currentUniAllowedDataType != new BasicDBObject()) {
					Set<String> allowedDataTypeKeys = currentUniAllowedDataType.keySet();
					for(String key : allowedDataTypeKeys) {
						// The split falls between the letters and the digits, so "AB12" gives
						// ["AB", "12"] and cellKey[0] is the column letter.
						String[] cellKey = cellAddr.split("(?<=\\D)(?=\\d)");
						if(key.equalsIgnoreCase(cellKey[0].toString())) {
							BasicDBList dataMappingKey = (BasicDBList) dataMappingTable.get(currentUniAllowedDataType.getString(key));
							if(cellStyle == null && dataFormatIndex != 49 || !dataMappingKey.contains(dataFormatIndex)) {
								nextFormatedCell = true;
							}
							else {
								nextFormatedCell = false;
								break;
							}
						}
					}
				}
				
				
				System.out.println(cellAddr + "----------------->"
						+ nextFormatedCell);

			}
			// Clearing the buffer here means characters() gathers only the text of the element
			// that starts now.
			cellVal = lastContents;
			lastContents = "";
			return;
    	}
    	else {
    		throw new SAXException("some error occoured !!!");
    	}
    	
    	
    }



	@SuppressWarnings("unchecked")
	public void endElement(String uri, String localName, String name) throws SAXException {
    	rule = manager.getRule();
        if (this.nextIsString) {
            Integer idx = Integer.valueOf(lastContents);
            // A cache miss is told apart from a cached null by containsKey; only a real miss reads
            // sst, turning the rich text entry into a plain string before caching it.
            lastContents = lruCache.get(idx);
            if (lastContents == null && !lruCache.containsKey(idx)) {
                lastContents = new XSSFRichTextString(sst.getEntryAt(idx)).toString();
                lruCache.put(idx, lastContents);
            }
            this.nextIsString = false;
            manager.setRowData(cellAddr, lastContents);
        }
    	BasicDBObject rowData = manager.getRowData();
    	Set<String> rowDataKeys = rowData.keySet();
    	if (!rowDataKeys.contains(cellAddr)) {
			manager.setRowData(cellAddr, "");
		}

        if (name.equals("v") || (this.inlineStr && name.equals("c"))) {
        	// A flagged cell keeps its value in the row data; its address goes onto the date error
        	// list, and contentValidation reports it as "Formating Applied" instead of running the
        	// script.
        	if (nextFormatedCell) {
				try {
					manager.setDateErrorList(cellAddr);	
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else if (this.nextIsStyledBoolean) {

				if (lastContents.equals("1")) {
					lastContents = "True";
				} else if (lastContents.equals("0")) {
					lastContents = "False";
				}
			}
			
			
			// Counts only ASCII letters, so a value such as "1.5E+10" still has letters and is
			// numeric-checked below only because of its exponent marker.
			boolean atleastOneAlpha = lastContents.matches(".*[a-zA-Z]+.*");
			
			
			if (isGeneral) {

				try {
					// Applies only to values with exactly one dot and no letters: "42.000" splits
					// into ["42", "000"] and, since "42" parses as a BigInteger, becomes "42",
					// while "42.50" stays as it is. "42." splits into a single element, and the
					// resulting exception is caught, leaving the value unchanged.
					if (lastContents.contains(".") && !atleastOneAlpha
							&& lastContents.indexOf(".", lastContents.indexOf(".") + 1) == -1) {
						
						String[] result = lastContents.split("\\.");
						
						if (result[1].matches("[0]+")) {
							try {
								new BigInteger(result[0]);
								lastContents = result[0];
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();

				}
				
			}
			
			// A value that is not a whole number but parses as a double is rewritten through
			// BigDecimal, so "12.50" becomes "12.5". An empty string fails both parses and stays
			// empty, and a value with surrounding spaces that parses as an integer keeps its
			// spaces.
			if (!atleastOneAlpha || lastContents.contains("E+") || lastContents.contains("E-")
					|| lastContents.contains("e+") || lastContents.contains("e-")) {

				try {
					 new BigInteger(lastContents.trim());
				} catch (NumberFormatException e) {
					try {
						lastContents = BigDecimal.valueOf(Double.parseDouble(lastContents.trim())).toString();
					} catch (NumberFormatException e1) {
						// not a number, keep the text as it is
					}
				}

			}

            manager.setRowData(cellAddr, lastContents);
        }
    }

    /**
     * Opens the package read-only and streams its first sheet through a fresh handler that shares
     * this manager. The finally block then validates the last collected row, which no following
     * row element triggers, and either calls the ETL service or writes the parent record totals.
     */
    public void processAllSheets(ActionEvent event,String filePath,FileWriter fr) throws Exception {
    	System.out.println("Inside processAllSheets ----------------------->"+filePath);
    	fr.append("\n\r");
    	fr.append(" processAllSheets() called for* File ------------->"+filePath);
    	
        OPCPackage pkg = OPCPackage.open(filePath, PackageAccess.READ);
        ZipSecureFile.setMinInflateRatio(0.0);
        try {
            XSSFReader r = new XSSFReader(pkg);
            SharedStringsTable sst = r.getSharedStringsTable();
            // Also kept in this instance's field, although parsing runs on the handler created
            // below.
            st = r.getStylesTable();
            XMLReader parser = fetchSheetParser(sst,st);

            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
            // Replaces the handler fetchSheetParser attached; this instance receives the sheet
            // events, and its state reaches the rest of the code only through the manager.
            ContentHandler handler = new ScrubberService(sst, st,manager);
            parser.setContentHandler(handler);

            // Only the first sheet is processed
            System.out.println("Processing new sheet:\n");
            // Only the first sheet from the iterator is parsed; any further sheets are ignored.
            InputStream sheet = sheets.next();
            sheetName = sheets.getSheetName();
            manager.setSheetName(sheetName);
            sheetName = manager.getSheetName();
            InputSource sheetSource = new InputSource(sheet);
            parser.parse(sheetSource);
            sheet.close();
        }
        catch(Exception e) {
        	e.printStackTrace();
        	System.out.println("Sorry This Type of file does not support");
        	LOGGER.error(e.toString());
        	// Records a read error only for an unexpected failure; the deliberate stops for an
        	// invalid schema, a blank row or the row-2 ETL hand-off are skipped.
        	if (manager.isValidSchema() && !manager.isBlankRow()
        			&& !(manager.getIsETLRequired() && manager.getRowCount() == 2)) {
        		manager.setLastRow(true);
        		manager.initialEachColumnInfo();
        		manager.setEachColumnInfo(getColumnInfo("NA", "", "Error in the File.</br> The file could not be read completely.", "", "NA", "Unknown", 1));
        		createExcelRowsForDB(1);
        		manager.setValidSchema(false);
        	}
        }
        finally {
        	try {
				System.out.println("**************************Inside Finally Block**********************isETLRequired**"+manager.getIsETLRequired());				
				int rowNo = manager.getRowCount();
				// A missing etl_status parameter counts as "".
				String etl_status = event.getParameter("etl_status")!=null ? event.getParameter("etl_status") :"";
    			// A row count of 1 means the sheet held only the header row, so startElement never
    			// reached the row-2 ETL hand-off; the header is validated here and ETL is called,
    			// or the parent record is updated if the schema failed.
    			if (rowNo == 1 && etl_status.equals("") && manager.getIsETLRequired() && manager.isValidSchema()) {
    				
    				if (manager.isValidSchema() && !manager.isBlankRow()) {
    					validateRow(rowNo);
    				}
    				
    				if (manager.isValidSchema()) {
    					manager.callETLService(manager.getInputData(),true,fr);
    				}
    				else {
    					updateMainThread();
    				}
    				
    				try {
    					fr.append("\n\r");
		    			fr.append("Only Header Row Present,  Trying to call ETL for Sanitize!!!!");
	    			}
	    			catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    			System.out.println("*******************************************************************************************************Cursor Return ******************************************************************************");
    			}
    			else if(!manager.getIsETLRequired() || !manager.isValidSchema() || manager.isBlankRow()) {
    				inputData = manager.getInputData();
    				manager.setLastRow(true);
    				// The last row is validated here because rows are otherwise validated only
    				// when the next row element starts.
    				if (manager.isValidSchema() && rowNo > 0 && !manager.isBlankRow()) {
    					validateRow(rowNo);
    				}
    				// A row count of 0 means the sheet had no row elements, which is reported as a
    				// column count mismatch.
    				if (rowNo == 0) {
    					manager.initialEachColumnInfo();
    					manager.initialNewEachColumnInfo();
						manager.setEachColumnInfo(getColumnInfo("NA", "",
								"Column Count Mismatch", "", "NA",
								"Schema Level", 1));
						manager.setValidSchema(false);
						
						createExcelRowsForDB(rowNo);
					}
    				
					boolean updated = updateMainThread();
					System.out.println("updated----------->" + updated);
					System.out.println("Scrub Start Time -->"+startdate+"---------End Time ---------->" + new Date());
    			} 
				// Cleared after updateMainThread has written the count, so it does not carry into
				// a later use of the same manager.
				manager.setErrorCount(0);
				errList.clear();
				pkg.close();
				 
			} catch (Exception e) {
				manager.setLastRow(true);
				System.out.println("inside Finally Catch----------------->");
				// A missing rule gives a rule-level message; otherwise, a failure while only the
				// header row has been seen is reported as a column count mismatch.
				if(manager.getRule() == null) {
				manager.setEachColumnInfo(getColumnInfo("NA", "","Error!!! Please review the universe rule", 
						"", "NA", "Rule Level", 1));
				}
				else if(manager.getRowCount() <=1) {
					manager.setEachColumnInfo(getColumnInfo("NA", "","Column Count Mismatch", "", "NA", "Schema Level", 1));
				}
				createExcelRowsForDB(1);
				manager.setValidSchema(false);
				updateMainThread();
				e.printStackTrace();
				LOGGER.error(e.toString());
				pkg.close();
			}
        }

    }

    
    /**
     * Turns the manager's row data into a list of column letters and a parallel list of trimmed
     * values, in the order the cells were stored. For row 1 of an XLSX file it resolves repeated
     * paired columns and checks the header; for later rows, or any row of a text file, it runs the
     * content, business and audit checks. It then detects blank rows and hands the result to
     * createExcelRowsForDB.
     */
    public void validateRow(int rowNo) throws Exception {

		Date endDate = new Date();
		int blankValCnt = 0;
    	// The manager's row count is the row the parser has already moved on to; a gap of more
    	// than one (validating row 5 while row 7 starts) means empty rows were skipped.
    	int curRowNo = manager.getRowCount();
        manager.initialEachColumnInfo();
        manager.initialNewEachColumnInfo();
        sheetName = manager.getSheetName();
       
        BasicDBList columnIndexs =  manager.getAllColNames();
        BasicDBList ColumnNameList =  manager.getAllColHeaderNames();
        BasicDBList celAdrs = new BasicDBList();
        BasicDBList celVal = new BasicDBList();
        BasicDBObject rowData = manager.getRowData();
        BasicDBObject uniqueData = manager.getUniqCols();
        BasicDBObject occurrence = manager.getoccurrence();
        BasicDBObject colIndex = manager.getColIndex();
        BasicDBList repetationColsHeader = new BasicDBList();
        BasicDBList repetationColsName = new BasicDBList();
        BasicDBList repetationColsIndex = new BasicDBList();
        boolean firstMultiPairCol = false;
        int firstMultiPairColAsciiVal = 0;
      
        Set<String> colKeys = rowData.keySet();
        for (String key : colKeys) {
            String[] cellKey = key.split("(?<=\\D)(?=\\d)");
            // Once the first paired column is reached the flag stays true, so in a header row
            // every cell from that column onward is collected as a repeated paired header; with
            // pair columns [D, E] and cells A to H, cells D to H are collected.
            if(manager.isMultiPaired() && cellKey[0].equals(manager.getMultiPairedCols().get(0))) {
            	firstMultiPairCol = true;
			}
            celAdrs.add(cellKey[0]);
            String value = (String) rowData.get(key);
            if(value.equals(""))
            	blankValCnt = blankValCnt+1;
           
            if (rowNo == 1) {
				// Header values are uppercased to match the uppercased rule headers.
				celVal.add(value.toUpperCase().trim());
                if(firstMultiPairCol) {
            		repetationColsHeader.add(value.toUpperCase().trim());
	            	repetationColsName.add(cellKey[0]);
                }
				
			}
			else {
				celVal.add(value.trim());
            }
            
        }
       
        /*
         * Column Paring
         */
        if(rowNo==1 && manager.getExtension().equalsIgnoreCase("xlsx")) {
        	
        	// More repeated headers than pair columns means at least one extra pair group, for
        	// example 4 headers against 2 pair columns; otherwise the pair headers go back into
        	// the plain header list and pairing is switched off.
        	boolean isMultiPairedAvaliable = repetationColsHeader.size() > manager.getMultiPairedCols().size() ? true : false;
        	
        	if (isMultiPairedAvaliable == false) {

				for (Object colHead : manager.getMultiPairedColsHeader()) {

					if (!ColumnNameList.contains(colHead)) {
						ColumnNameList.add(colHead);
					}

				}
				manager.setAllColHeaderNames(ColumnNameList);
        		manager.setMultiPaired(isMultiPairedAvaliable);
        		
        	}
        	
        	if(manager.isMultiPaired()) {
        		String firstCol = manager.getMultiPairedCols().get(0).toString();
        		// Repeated columns get consecutive indices starting from the first pair column's
        		// index; a first index of 4 and four repeated columns give 4, 5, 6 and 7.
        		int firstMultiPairColIndex = Integer.parseInt(colIndex.get(firstCol).toString());
        		
        		for(int i =0; i<repetationColsHeader.size(); i++) {
        			repetationColsIndex.add(firstMultiPairColIndex++);
        		}
        		for(Object col : repetationColsName) {
        			if(!columnIndexs.contains(col)) {
        				columnIndexs.add(col);
        				occurrence.append(col.toString(), "MultiPaired");
        			}
        		}
        		// An empty repeated header stops the loop with "Paired Column Header Missing";
        		// non-empty ones are appended to the expected header list.
        		for(Object colHead : repetationColsHeader) {
        			if(colHead.equals("")) {
        				String eMsg = colHead.equals("") ? "Paired Column Header Missing" : "Column Name Repetition";
    					manager.setEachColumnInfo(getColumnInfo("NA", "", eMsg, "", "NA", "Schema Level", 1));
        				manager.setValidSchema(false);
        				break;
        			}
        			else 
        				ColumnNameList.add(colHead);
        		}
        		
        		
        		for(int i =0; i<repetationColsIndex.size(); i++) {
        			colIndex.append(repetationColsName.get(i).toString(), repetationColsIndex.get(i));
        		}
        		
        		manager.setoccurrence(occurrence);
        		manager.setAllColNames(columnIndexs);
            	manager.setAllColHeaderNames(ColumnNameList);
            	manager.setColIndex(colIndex);
            	manager.setRepetationColsHeader(repetationColsHeader);
            	manager.setRepetationColsName(repetationColsName);
            	manager.setRepetationColsIndex(repetationColsIndex);
        		
        		// The repeated headers must split evenly into groups of the pair size; 5 headers
        		// against 2 pair columns leave a remainder of 1 and give "Column Pairing
        		// Mismatch".
        		if((repetationColsHeader.size())%(manager.getMultiPairedCols().size())==0 && manager.isValidSchema()) {
        			
        			BasicDBObject chkSquPairCol = this.chkSquPairCol();
        			
        			// An empty result means chkSquPairCol found no ordering or suffix error.
        			if(chkSquPairCol.equals(new BasicDBObject())) {
        				if (manager.isValidSchema()) {
							schemaValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, sheetName,
									repetationColsHeader);
						}
        			}
        			else {
        				manager.setEachColumnInfo(getColumnInfo("NA", "", chkSquPairCol.getString("errorMsg"), "", "NA", "Schema Level", 1));
        				manager.setValidSchema(false);
        			}
        			
        		}
        		else {
        			if (manager.isValidSchema()) {

						manager.setEachColumnInfo(
								getColumnInfo("NA", "", "Column Pairing Mismatch", "", "NA", "Schema Level", 1));
        			}
        			manager.setValidSchema(false);
        		}
        	}
        	else if(manager.isValidSchema()){
        		schemaValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, sheetName,repetationColsHeader);
        	}
        	
        }
        else if ((rowNo > 1 ||  !manager.getExtension().equalsIgnoreCase("xlsx")) && !manager.isBlankRow()) {

			// A row whose values are all empty is only flagged as blank and gets no content or
			// business checks.
			if(blankValCnt == celAdrs.size() && manager.isValidSchema()) {
				manager.setBlankRow(true);
			}
        	else {			
        	contentValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, sheetName, uniqueData);	
        	
        	// Relies on contentValidation having just stored the column-to-value map that the
        	// business scripts read.
        	businessValidation(manager.getAllRowData());
			
			/*
			 * Audit business validation
			 */
			
			if (manager.getAuditValidationThread() != null
					&& !manager.getAuditValidationThread().equals(new BasicDBObject())
					&& ((BasicDBObject) (manager.getAuditValidationThread().get("recentData")))
							.getString("auditValidationLogic").equalsIgnoreCase("Yes")) {
				auditBusinessValidation(manager.getAllRowData());
			}
        	}
        }
        // A skipped row or an all-blank row marks the blank flag, which stops parsing at the next
        // element. An all-blank row is not stored, and any pending batch is flushed; a non-blank
        // row before a gap is still stored.
        if((curRowNo-rowNo>1 || blankValCnt == celAdrs.size()) && manager.isValidSchema()) 
        	manager.setBlankRow(true);
		
			if(manager.isBlankRow() && blankValCnt == celAdrs.size()) {
				insertExcelRowsInDB();
			}
			else {
				createExcelRowsForDB(rowNo);
			}
    }

	/**
	 * Walks the repeated header cells in order, cycling through the pair definition. It checks
	 * that column letters follow on, copies each pair member's data script, business script and
	 * uniqueness flag onto the matching repeated column, and checks each header's numbered suffix.
	 * It returns an empty object when all is well; letter gaps return at once, while suffix and
	 * sequence errors are recorded and the walk continues, so the last message wins.
	 */
	public BasicDBObject chkSquPairCol() {
		BasicDBObject ResultOfChkSquPairCol = new BasicDBObject();
		int pairCountChk = 0;
		int curentColAsciiVal = 0;
		int prvColAsciiVal = 0;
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
			for(int i = 0; i < RepetationColsHeader.size(); i++) {
				
				String colHeaderName = RepetationColsHeader.get(i).toString();
				// Splits the header on the pair header text: "AMOUNT 1" with pair header "AMOUNT"
				// gives ["", " 1"], and the " 1" part is the suffix checked below.
				String [] colNameArr = colHeaderName.toUpperCase().split(Pattern.quote(multiPairedColsHeader.get(pairCountChk).toString().toUpperCase()));
				
				String curentColName = multiPairedCols.get(pairCountChk).toString();
				String currentDataScript = multiPairedDataScript.getString(curentColName);
				String currentBusinessScript = multiPairedBusinessScript.getString(curentColName);
				String currentUniqColData = multiPairedUniqColData.getString(curentColName); 
				
				
				// One-letter columns use their single character code with a first character of 0;
				// two-letter columns keep the first and second character codes separately.
				char[] c = repetationColName.get(i).toString().toCharArray();
				if(c.length == 1) {
					curentColAsciiVal = ((int) c[0]);
					curentAsciiValOf1stChar = 0;
				}
				else {
					curentAsciiValOf1stChar = ((int) c[0]);
					curentColAsciiVal = ((int) c[1]);
					// The first time a two-letter column appears after one-letter ones, its first
					// character is taken as the previous one, so Z followed by AA passes through
					// the Z-to-A branch below.
					if (prvAsciiValOf1stChar == 0 && curentAsciiValOf1stChar != 0) {
						prvAsciiValOf1stChar = curentAsciiValOf1stChar;
					}
				}
				
				
				// For the first column, the previous code is set one below the current code so the
				// first column always counts as adjacent.
				prvColAsciiVal = (i == 0? curentColAsciiVal-1: prvColAsciiVal);
				prvAsciiValOf1stChar = (i == 0? curentAsciiValOf1stChar: prvAsciiValOf1stChar);
				// A change of first letter between two-letter columns, such as AZ to BA, fails
				// here with "Paired Column Header Missing".
				if (curentAsciiValOf1stChar == prvAsciiValOf1stChar) {
					// Fails when the letter code is more than one past the previous one, so a
					// skipped column is rejected; an A is accepted only right after a Z.
					if(curentColAsciiVal <= prvColAsciiVal+1) {
						if(curentColAsciiVal == 65) {
							if(prvColAsciiVal == 90) {
								prvColAsciiVal = curentColAsciiVal;
								prvAsciiValOf1stChar = curentAsciiValOf1stChar;
							}
							
							else {
								ResultOfChkSquPairCol.append("squenPair",false).append("errorMsg","Paired Column Header Missing");
								return ResultOfChkSquPairCol;
							}
						}
						else {
							prvColAsciiVal = curentColAsciiVal;
							prvAsciiValOf1stChar = curentAsciiValOf1stChar;
						}
						
						
					}
					else {
						ResultOfChkSquPairCol.append("squenPair",false).append("errorMsg","Paired Column Header Missing");
						return ResultOfChkSquPairCol;						
					}
				}
				else {
					ResultOfChkSquPairCol.append("squenPair",false).append("errorMsg","Paired Column Header Missing");
					return ResultOfChkSquPairCol;					
				}
				
				
				/*
				 *-------------- Updating data script and business logic obj for unique pair Col---------------- 
				 */
				
				allDataScript.append(repetationColName.get(i).toString(), currentDataScript);
				allBusinessScript.append(repetationColName.get(i).toString(), currentBusinessScript);
				UniqColData.append(repetationColName.get(i).toString(), currentUniqColData);
				
				manager.setAllDataScript(allDataScript);
				manager.setAllBusinessScript(allBusinessScript);
				manager.setUniqCols(UniqColData);

				// The suffix must be at least two characters, must equal the group number once
				// trimmed, and must not contain a double space: " 1" passes for the first group,
				// while "AMOUNT1" leaves only a one-character suffix and fails.
				if (colNameArr.length == 2 && colNameArr[1].toString().length() >= 2
						&& pairColSeqChk == Integer.parseInt(colNameArr[1].trim())
						&& !colNameArr[1].contains("  ")) {
					if (!postfixChkList.contains(colNameArr[1])) {
						postfixChkList.add(colNameArr[1]);
					}
				} else {
					ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Header Suffix Mismatch");
				}

				// At the end of each group, the distinct suffixes seen must number exactly one; "
				// 1" and " 01" both parse as 1 but differ as text and give "Column Sequence
				// mismatch". The next group expects the next number.
				if (multiPairedColsHeader.size() - 1 == pairCountChk) {
					pairCountChk = 0;
					if (postfixChkList.size() > 1 || postfixChkList.size() < 1) {
						ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "Column Sequence mismatch");
					}
					postfixChkList = new BasicDBList();
					pairColSeqChk++;
				} else {
					pairCountChk++;
				}
				
				
				curentColAsciiVal++;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			ResultOfChkSquPairCol.append("squenPair",false).append("errorMsg","PostFix must be a number");
		}
		
		
		return ResultOfChkSquPairCol;
	}

	/**
	 * Compares the i-th header value with the i-th expected header, so both count and order
	 * matter. A mismatch or an empty cell adds a schema-level entry and marks the schema invalid.
	 * A matching header adds an error-free entry, which carries the loop position as colIndex,
	 * while errors carry the rule's index.
	 */
	public void schemaValidation(BasicDBList columnIndexs, BasicDBList ColumnNameList, BasicDBObject colIndex,
			BasicDBList celAdrs, BasicDBList celVal, int rowNo, String sheetName, BasicDBList repetationCols) {
		
		int pairCountChk = 0;
		if(columnIndexs.size() == celAdrs.size()) {
			for(int i = 0; i < columnIndexs.size(); i++) {
				String currentIndexName = (String) columnIndexs.get(i);
                int currentColIndex = colIndex.getInt(currentIndexName);
                String currentColHeader = ColumnNameList.get(i).toString().trim();
                
                // When pairing was switched off for lack of extra groups, a paired column may be
                // named with the header plus " 1", for example "AMOUNT 1".
                String otherColHeaderName = ColumnNameList.get(i).toString().trim() + " " + 1;
                
				  if(celAdrs.contains(columnIndexs.get(i)) && !"".equals(celVal.get(i)) && celVal.get(i) != null) {
						  if(!celVal.get(i).toString().equalsIgnoreCase(currentColHeader)) {
							  
							  // This case applies when the rules define paired columns but
							  // validateRow found no extra pair groups.
							  if(!manager.isMultiPaired() && manager.isMultiPairedSingleoccurrence()) {
								  if (manager.getoccurrence().getString(currentIndexName).equals("MultiPaired")
										  && celVal.get(i).toString().equalsIgnoreCase(otherColHeaderName)){
										  manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), "", currentColHeader, currentIndexName, "", i));
								  }
								  else if(manager.getMultiPairedCols().contains(currentIndexName)) {
									  String eMsg = "<b>"+currentColHeader+" or " +otherColHeaderName+"</b>  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>";
									  manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), eMsg, ColumnNameList.get(i).toString(), currentIndexName, "Schema Level", currentColIndex));
									  manager.setValidSchema(false);
								  }
								  else {
										String eMsg= "<b>"+currentColHeader+"</b>  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>";
										manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), eMsg, ColumnNameList.get(i).toString(), currentIndexName, "Schema Level", currentColIndex));
										manager.setValidSchema(false);
								  	}
									  
							  }
							  else {
								    String eMsg= "<b>"+currentColHeader+"</b>  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>";
									manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), eMsg, ColumnNameList.get(i).toString(), currentIndexName, "Schema Level", currentColIndex));
									manager.setValidSchema(false);
							  }
							   
                        }
						  else if(manager.getoccurrence().getString(currentIndexName).equals("MultiPaired")){
							 
							boolean isContain = Pattern.compile(Pattern.quote(currentColHeader),
									Pattern.CASE_INSENSITIVE).matcher(celVal.get(i).toString()).find();
							
							if(isContain == false) {
								manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), "<b>"+currentColHeader+"</b>  should be present in place of  <b>"+StringEscapeUtils.escapeHtml4(celVal.get(i).toString())+"</b>", ColumnNameList.get(i).toString(), currentIndexName, "Schema Level", currentColIndex));
								manager.setValidSchema(false);
								
							}
							else {
									manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), "", currentColHeader, currentIndexName, "", i));
							}
							
							
						} 		  
						  else {
							  manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), "", currentColHeader, currentIndexName, "", i));
						  }
						    

                    }
                    else {
                        manager.setValidSchema(false);
                        manager.setEachColumnInfo(getColumnInfo("NA", "", "<b>" + ColumnNameList.get(i).toString() + "</b> Header Missing <b>", ColumnNameList.get(i).toString(), currentIndexName, "Schema Level", currentColIndex));
                    }
			}
			
		}
		
		else{
			manager.setEachColumnInfo(getColumnInfo("NA", "",
					"Column Count Mismatch", "", "NA", "Schema Level",
					1));
			manager.setValidSchema(false);
		}
		
	}
    
    /**
     * For every expected column it finds the row's value by column letter, checks uniqueness where
     * required, and either marks a formatting error or runs the column's data script, adding one
     * column-info entry per column. Columns missing from the row are checked as empty values. The
     * column-to-value map it builds is stored for the business and audit scripts.
     */
    public void contentValidation(BasicDBList columnIndexs, BasicDBList ColumnNameList, BasicDBObject colIndex, BasicDBList celAdrs, BasicDBList celVal, int rowNo, String sheetName, BasicDBObject uniqueData) throws SAXException {
    	
        BasicDBObject newObj = new BasicDBObject();
        int blankColCount = 0;

        for (int i = 0; i < columnIndexs.size(); i++) {
        	boolean isUniqueValue = true;
        	
            String currentColumnIndex = (String) columnIndexs.get(i);
            // The address comes from the rule's column letter and the row number, so column C of
            // row 8 is "C8".
            String newCellAdd = (String) columnIndexs.get(i) + String.valueOf(rowNo);
            String CellAddress = newCellAdd;
            String currentColHeader = (String) ColumnNameList.get(i);
            
            BasicDBObject allDataScript = manager.getAllDataScript();
            String dataScript = (String) allDataScript.get(currentColumnIndex);
            int currentColIndex = (int) colIndex.get(currentColumnIndex);
            
            String currentUniqCol = uniqueData.getString(currentColumnIndex);
            
            // The position of this column's value in the parallel lists, or -1 when the row has no
            // cell for it.
            int index = celAdrs.indexOf(columnIndexs.get(i));
           
            
            
            if (currentUniqCol.equalsIgnoreCase("Yes")) {
				isUniqueValue = isUnquieCell(currentColumnIndex, celVal.get(index).toString(), CellAddress,
						currentColHeader, currentColIndex);
			}
			
			
			// A duplicate already has its error entry from isUnquieCell, so no other entry is
			// added for that column.
			if (isUniqueValue) {

				if (celAdrs.contains(currentColumnIndex)) {
					
					newObj.append((celAdrs.get(index)).toString(), (celVal.get(index)).toString());// saving row
																										// data
					try {
						
						String updateVal = celVal.get(index).toString();
						
						String msg = "";
						
						// The last row uses the manager's live list, since no later row start
						// copied it into tempDateErrList; every other row uses that copy.
						BasicDBList FormatingErrorList =manager.isLastRow() ? (BasicDBList) manager.getDateErrorList().clone() : (BasicDBList) this.tempDateErrList.clone();
						
						if(FormatingErrorList.contains(newCellAdd)) {
							updateVal = "Formating Applied";
							msg = "This Field could not be Read";
						}
						else
							msg = executeDataValidationScript(updateVal, dataScript.toString(), currentColHeader);
						
						// An empty result or "success" from a script means the value passed.
						if(!(msg.equals("") || msg.equalsIgnoreCase("success"))) {
							
							if (msg.equals("Script Error")) {
								
								manager.setEachColumnInfo(getColumnInfo(CellAddress, updateVal, msg,
										currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
							} else {
								manager.setEachColumnInfo(getColumnInfo(CellAddress, updateVal, msg,
										currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
							}
							
						} else {
							manager.setEachColumnInfo(getColumnInfo(CellAddress, updateVal, "", currentColHeader,
									currentColumnIndex, "", currentColIndex));
						}
					} catch (Exception e) {
						e.printStackTrace();
						manager.setEachColumnInfo(getColumnInfo(CellAddress, celVal.get(index).toString(),
								"Script Error", currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
					}
					
				} else {

					blankColCount++;
					newObj.append((String) columnIndexs.get(i), "");// saving row data
					try {
						String msg = executeDataValidationScript("", dataScript.toString(), currentColHeader);
						if (!(msg.equals("") || msg.equalsIgnoreCase("success"))) {
								manager.setEachColumnInfo(getColumnInfo(CellAddress, "", msg,
										currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
							
						} else {
							manager.setEachColumnInfo(getColumnInfo(CellAddress, "", "", currentColHeader,
									currentColumnIndex, "", currentColIndex));
						}
					} catch (Exception e) {
						e.printStackTrace();
						manager.setEachColumnInfo(getColumnInfo(CellAddress, "", "Script Error",
								currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
					}
					
						}

					}
		}
		
		/*
		 * Validate Row Field Count Based on Header
		 */
		int totalColCnt = celAdrs.size()+blankColCount;
		// One past the last column, so the field-count entry sorts after every column entry.
		int tempColIndex = columnIndexs.size()+1;
		if (columnIndexs.size() < totalColCnt) {
			manager.setEachColumnInfo(getColumnInfo("NA", "",
					"Field Count exceeds the Header Count.</br>Header Count :"+columnIndexs.size()+", Field Count :"+totalColCnt, "", "NA", "Data Level",
					tempColIndex));

			
		} else {
			if (manager.isExtraCol()) {
				manager.setEachColumnInfo(
						getColumnInfo("NA", "",
								"Field Count exceeds the Header Count.</br>Header Count :" + columnIndexs.size()
										+ ", Field Count :" + totalColCntOfTxt,
								"", "NA", "Data Level", tempColIndex));

				manager.setExtraCol(false);
				

			}

		}
    	manager.setAllRowData(newObj);
    }

	/**
	 * Keeps, per unique column, a map from value to the address where it first appeared; it is
	 * held in the manager and so spans all rows of the upload. Values are compared exactly, so
	 * "abc" and "ABC" differ. A repeat gets a data-level entry naming the first occurrence, split
	 * from "C4" into column C and row 4.
	 */
	public boolean isUnquieCell(String currentColumnIndex, String CellValue, String CellAddress, String currentColHeader, int currentColIndex) {
		boolean isUnquieCell = true;
		
		BasicDBObject obj = manager.getAllUniqHashObj();
		int parentThreadId = Integer.parseInt(manager.getParentId()+"");
		BasicDBObject bdo = (BasicDBObject) obj.get(parentThreadId+"_" + currentColumnIndex);
		// A column without a map from createSuperUniqueObj gets one here, as can happen for
		// repeated paired columns that inherit a uniqueness flag.
		if (bdo == null) {
			bdo = new BasicDBObject();
			obj.put(parentThreadId+"_" + currentColumnIndex, bdo);
		}

		if(bdo.containsKey(CellValue)) {

			String[] dupliocateCellAdd = bdo.get(CellValue).toString().split("(?<=\\D)(?=\\d)");

			manager.setEachColumnInfo(getColumnInfo(CellAddress, CellValue,
					"Duplicate Value</br> Value &nbsp;'" + CellValue + "'&nbsp; is found in column '"
							+ dupliocateCellAdd[0] + "' Row '" + dupliocateCellAdd[1] + "'",
					currentColHeader, currentColumnIndex, "Data Level", currentColIndex));
			isUnquieCell = false;

		} else {
			bdo.put(CellValue, CellAddress);
		}
		return isUnquieCell;
	}

	/**
	 * Runs each column's business script against the whole row, skipping columns that already have
	 * an error or no script. The list entries are the same objects held in the manager's
	 * each-column list, so the updates show in both. Failures raise the running business error
	 * count, and the entries are also stored as the new each-column list.
	 */
	public void businessValidation(BasicDBObject rowData) {
		try {

			bLogicErrorCount = manager.getbLogicErrorCount();
			BasicDBList newAllColInfo = new BasicDBList();
			for (int i = 0; i < manager.getEachColumnInfo().size(); i++) {

				BasicDBObject SingleColInfo = (BasicDBObject) manager.getEachColumnInfo()
						.get(i);

				boolean isError = SingleColInfo.getBoolean("isError");
				String colHeader = SingleColInfo.getString("colHeader");
				String colName = SingleColInfo.getString("excelColName");
				
				String businessScript = manager.getAllBusinessScript().getString(colName);
				String bScript = businessScript == null?"":businessScript;
				

				if (!bScript.equals("") && !isError) {

					String errorMsg = executeBusinessLogic(rowData, bScript);
					// An empty result is stored as "success", replacing the column's previous
					// error text.
					errorMsg = errorMsg.equals("") ? "success" : errorMsg;
					SingleColInfo.put("errorDesc", errorMsg);
					if (!(errorMsg.equalsIgnoreCase("success"))) {
						bLogicErrorCount += 1;
						SingleColInfo.put("isError", true);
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
    
    /*
	 * Audit business validation
	 */
    public void auditBusinessValidation(BasicDBObject rowData) {
		try {
			BasicDBObject auditValidationThread = manager.getAuditValidationThread();
			BasicDBObject auditValidationRecentData = (BasicDBObject) auditValidationThread.get("recentData");
			String auditValidationStartDate = auditValidationRecentData.getString("auditStartDate");
			String auditValidationEndDate = auditValidationRecentData.getString("auditEndDate");

			auditBLogicErrorCount = manager.getAuditBLogicErrorCount();
			BasicDBList newAllColInfo = new BasicDBList();
			for (int i = 0; i < manager.getEachColumnInfo().size(); i++) {

				BasicDBObject SingleColInfo = (BasicDBObject) manager.getEachColumnInfo().get(i);

				boolean isError = SingleColInfo.getBoolean("isError");
				String colHeader = SingleColInfo.getString("colHeader");
				String colName = SingleColInfo.getString("excelColName");
				String hasAuditBusinessLogic = manager.getHasAuditBusinessLogicAll().getString(colName);

				String auditBusinessScript = manager.getAllAuditBusinessScript().getString(colName) == null ? ""
						: manager.getAllAuditBusinessScript().getString(colName);

				if (hasAuditBusinessLogic != null && hasAuditBusinessLogic.equalsIgnoreCase("Yes")
						&& !auditBusinessScript.equals("") && !isError) {

					// The audit dates are added to the shared row map itself, so every later
					// script in this loop, and anything else reading that map, sees them too.
					rowData.append("auditValidationStartDate", auditValidationStartDate);
					rowData.append("auditValidationEndDate", auditValidationEndDate);

					String errorMsg = executeBusinessLogic(rowData, auditBusinessScript);
					errorMsg = errorMsg.equals("") ? "success" : errorMsg;
					SingleColInfo.put("errorDesc", errorMsg);
					if (!(errorMsg.equalsIgnoreCase("success"))) {
						auditBLogicErrorCount += 1;
						SingleColInfo.put("isError", true);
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
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The parser may split one text node across several calls, so the pieces are appended
        // rather than assigned.
        lastContents += new String(ch, start, length);

    }

    public XMLReader fetchSheetParser(SharedStringsTable sst, StylesTable st) throws SAXException, ParserConfigurationException {
    	XMLReader parser = XMLReaderFactory.createXMLReader();
    	// The sheet XML comes from an uploaded file, so external entities are not resolved
    	parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This handler is replaced by processAllSheets before parsing; it shares the same manager.
        ContentHandler handler = new ScrubberService(sst, st,manager);
        parser.setContentHandler(handler);
        return parser;
    }



    @SuppressWarnings("unchecked")
	public void createExcelRowsForDB(int rowNo) throws Exception {

    	String parentConfigData = manager.inputData.getString("configData");
    	
    	JSONParser parser = new JSONParser();
    	
		
		String newrowNo = "";
		int latestRowNo = 0;
		if(manager.getExtension().equalsIgnoreCase("xlsx")) {
			newrowNo = rowNo-1 <= 0?"NA": String.valueOf(rowNo-1);
			try {
				latestRowNo = Integer.parseInt(newrowNo)+1;
			}catch(Exception e) {
				System.out.println("Row no is not an integer");
			}
			
		}
		else {
			newrowNo = String.valueOf(rowNo);
			latestRowNo = Integer.parseInt(newrowNo);
		}
		
		
		
		inputData = manager.getInputData();
		
	    BasicDBObject recentData = new BasicDBObject();
	    
	    int parentId = Integer.parseInt(inputData.getParameter("parentId"));
	    recentData.put("parentId", parentId);
	    recentData.put("sheetName", manager.getSheetName());
	    if(newrowNo.equals("NA"))
	    	recentData.put("rowId", 0);
	    else
	    	recentData.put("rowId", latestRowNo);	    
	    if(rowNo <= 1)
	    	recentData.put("dataGrid", manager.getEachColumnInfo());
	    else {
	    	if(manager.isErrorRow()) {
	    		recentData.put("dataGrid", manager.getEachColumnInfo());
	    	}
	    	else {
	    		recentData.put("dataGrid", manager.getNewEachColumnINfo());
	    	}
	    }
	    recentData.put("fileName", manager.getUniveraseFileName());
	    recentData.put("universeCategory", manager.getUniverseCategory());
	    recentData.put("universeType", manager.getUniverseType());
	    recentData.put("universeYear", manager.getUniverseYear());
	    recentData.put("isPending", "true");
	    // checkRowError also adds this row's errors to the running totals as a side effect, so it
	    // runs once per stored row.
	    recentData.put("hasError",checkRowError());
	    recentData.put("errorCount", manager.gettError());
	    recentData.put("userId", manager.getUserId());
	    recentData.put("userName", manager.getUserName()); 
	    BasicDBObject configData = new BasicDBObject();
	    
	    // The parent config arrives as a JSON string and is parsed with json-simple; an empty
	    // string gives an empty object.
	    configData.put("parentConfigData",  !"".equals(parentConfigData)?parser.parse(parentConfigData):new BasicDBObject());
	    inputData.setParameter("bundleId", "2025");
	    
	    BasicDBObject dataObj = new BasicDBObject();
		dataObj.put("infoData",recentData);
		dataObj.put("configData",  configData);
		dataObj.put("title", "SurubberTemplate");
		dataObj.put("about", "");
		dataObj.put("name", "SurubberTemplate");
		dataObj.put("recipients", "");
		dataObj.put("singleTon", true);
		dataObj.put("isPublicThread", true);
		dataObj.put("id", "100003");	   
	    
	    manager.setEach100Row(dataObj);
		
	    // Rows keep batching while the batch has fewer than 100 entries and none of last-row,
	    // invalid-schema or blank-row is set; even then, an error row flushes at once and clears
	    // its flag. Any of those conditions, or a batch of 100, flushes everything.
	    if ( manager.getEach100Row().size() < 100 && !manager.isLastRow() && manager.isValidSchema() && !manager.isBlankRow()  ) {
	    	
	    	if (manager.isErrorRow() ) {
	    		insertExcelRowsInDB();
				manager.setErrorRow(false);
	    	}
		}
    	else {
    		insertExcelRowsInDB();
    	}
    }

	/**
	 * Sends the whole batch as one serialized "allTemplateData" parameter and clears it on
	 * success. A failure is rethrown as java.lang.Error, which the catch (Exception) blocks
	 * elsewhere in this class do not catch, so it ends the scrub.
	 */
	public void insertExcelRowsInDB() {
		try {
			inputData = manager.getInputData();
			inputData.setParameter("allTemplateData", manager.getEach100Row().toString());
			ThreadManager thread = new ThreadManager();
			thread.saveMultipleThreads(inputData);
			System.out.println("***********************Row Inserted*************************");
			manager.initialEach100Row();
		} catch (Exception  e) {
			
			e.printStackTrace();
			
			System.out.println("Thread Not Inserted..."+e.toString());
			LOGGER.error(e.toString());
			throw new Error("Thread Not Inserted..."+e.toString());
			
		}
	}
    

	/**
	 * Writes the final counts onto the parent record matched by parent id that is still pending.
	 * An XLSX row count leaves out the header row. The record stays pending only when the schema
	 * is valid and an etl_status parameter was sent, in which case the ETL service is also called.
	 * Returns the update result, or false if writing the log failed first.
	 */
	public boolean updateMainThread() {
		FileWriter fr = manager.getFr();
		BasicDBObject update = new BasicDBObject();
		boolean updated = false;
		try {
		fr.append("\n\r");
		fr.append("Parsing Finished and updateMainThread() called, ------------->"+new Date());
		int totalRowCount = manager.getRowCount();
    	
    	
    	if(manager.getExtension().equalsIgnoreCase("xlsx")) {
    		totalRowCount = manager.getRowCount()-1;
    	}
    	int parentId = Integer.parseInt(inputData.getParameter("parentId"));
    	DBObject match = new BasicDBObject().append("bundleId", 2024).append("recentData.isPending", "true").append("id", parentId);
    	BasicDBObject set = new BasicDBObject();
    	// A non-null etl_status is required, so a run without it always clears the pending flag.
    	String parentThreadUpdateStatus = manager.isValidSchema() && inputData.getParameter("etl_status")!=null?"true":"false";
    	update.append("recentData.isPending", parentThreadUpdateStatus);
    	update.append("recentData.isScrubbingFinish", "true");
    	update.append("recentData.errorCount", manager.getErrorCount());
    	update.append("recentData.rowCount", totalRowCount);
    	update.append("recentData.actualErrorCount", manager.getErrorCount());
    	update.append("recentData.actualRowCount", totalRowCount);
    	
    	/*
    	 * Divide Error count
    	 */
    	update.append("recentData.schemaErrorCount", manager.getSchemaErrorCount());
    	update.append("recentData.bLogicErrorCount", manager.getbLogicErrorCount());
    	update.append("recentData.dataErrorCount", manager.getDataErrorCount());
    	update.append("recentData.AuditLogicErrorCount", manager.getAuditBLogicErrorCount());
    	
    	
    	set.put("$set", update);
    	updated = MongoDBManager.getInstance().update(match, set, false, false, "thread");
    	fr.append("\n\r");
    	fr.append("call updateMainThread------------->"+parentThreadUpdateStatus+", "+new Date());
    	if(parentThreadUpdateStatus.equalsIgnoreCase("true")) {
    		fr.append("\n\r");
    		fr.append("Successfully parsed and ETL is called for data pooling from mongodb to postgres, "+new Date());
    		System.out.println("Call ETL again===============================================================>");
	    	manager.callETLService(manager.getInputData(),false,fr);
	    			
    	}
	} catch (IOException e) {
		e.printStackTrace();
	}
		return updated;
	}
    
    /**
     * Counts the current row's error entries, starting the per-row total from zero and adding each
     * error to the manager's running total; three errors on top of a running total of 10 give 13
     * and a row total of 3.
     */
    public boolean checkRowError() {

		boolean isErr = false;

		int tError = 0;
		manager.settError(tError);

		for (Object columnObj : manager.getEachColumnInfo()) {

			int errorCount = manager.getErrorCount();
			BasicDBObject colObj = (BasicDBObject) columnObj;

			if (colObj.getBoolean("isError")) {

				errorCount += 1;
				tError += 1;
				manager.setErrorCount(errorCount);
				manager.settError(tError);
				isErr = true;

			}

		}
		manager.setError(isErr);

		return isErr;

	}
    
    
    
    /**
     * Builds one grid entry; isError follows from the message, so an empty message or "success"
     * means no error. Schema-level and data-level entries also raise their counters here, while
     * business and audit errors are counted by their own methods.
     */
    public BasicDBObject getColumnInfo(String cellAddress, String cellValue, String errMsg, String colHeaderName,
			String excelColName, String errorType, int colIndex) {

		BasicDBObject columnInfo = new BasicDBObject();

		switch (errorType) {

		case "Schema Level":
			manager.setSchemaErrorCount(manager.getSchemaErrorCount() + 1);
			break;
		case "Data Level":
			manager.setDataErrorCount(manager.getDataErrorCount() + 1);
			break;
		}

		columnInfo.put("excelColName", excelColName);
		columnInfo.put("cellAddress", cellAddress);
		columnInfo.put("cellValue", cellValue);
		columnInfo.put("errorDesc", errMsg);
		columnInfo.put("colHeader", colHeaderName);
		columnInfo.put("isError", !(errMsg.equals("") || errMsg.equalsIgnoreCase("success")));
		columnInfo.put("errorType", errorType);
		columnInfo.put("colIndex", colIndex);

		return columnInfo;
	}

    /**
     * Wraps the rule's script as the body of a JavaScript function taking cellValue and cellName,
     * ending with return '' so falling through means success. For example, the body
     * "if(cellValue=='') return 'Required';" gives "Required" for an empty cell and "" otherwise.
     * The function is re-evaluated on the manager's shared engine for every call, and any failure,
     * including a return value that is not a string, gives "Script Error".
     */
    public String executeDataValidationScript( String cellValue, String dataScript, String cellName) throws ScriptException, NoSuchMethodException
    {
        String result = "";
        try{  
	        String basicJavaScriptCode = "var myScript = new Object();myScript.executeScript = function (cellValue,cellName) {";
	        String TotalJavaScriptcode = basicJavaScriptCode + dataScript + "return '';};";
	        ScriptEngine engine = manager.getScriptEngine();
	        if(!(engine instanceof Invocable)) {
	         	String notSupported = "Invoking methods is not supported.";
	         	return notSupported;
	        }
	        Invocable inv = (Invocable) engine;
	        engine.eval(TotalJavaScriptcode);
	        Object myScript = engine.get("myScript");
	        result = (String) inv.invokeMethod(myScript, "executeScript", cellValue.toString(), cellName.toString());
        }
        catch (Exception e) {
        	System.out.println("Script Error at --->"+cellName);
        	result = "Script Error";
        }
		return result;
    }
	
	/**
	 * Works like executeDataValidationScript, except the function receives the row as a JSON
	 * string and parses it into row, so a script reads values by column letter, such as row.C.
	 */
	public String executeBusinessLogic(BasicDBObject rowData, String script) throws ScriptException, NoSuchMethodException
    {
        String result = "";
        
        try { 
	        String basicJavaScriptCode = "var myScript = new Object();myScript.executeScript = function (rowData) {var row = JSON.parse(rowData);";
	        String TotalJavaScriptcode = basicJavaScriptCode + script + "return '';};";
	        ScriptEngine engine = manager.getScriptEngine();
	        if(!(engine instanceof Invocable)) {
	         	String notSupported = "Invoking methods is not supported.";
	         	return notSupported;
	        }
	        Invocable inv = (Invocable) engine;
	        engine.eval(TotalJavaScriptcode);
	        Object myScript = engine.get("myScript");
	        result = (String) inv.invokeMethod(myScript, "executeScript", rowData.toString());
        }
        catch(Exception e) {
        	System.out.println("<--------------Script Error at Business level--------------->");
        	result = "Script Error";
        }
		return result;
    }
        
	/**
	 * Reads the file line by line; each line is split on tabs and its fields are assigned, in rule
	 * column order, to addresses built from the column letter and line number. As with XLSX, a
	 * line is validated when the next one is read, and the last line after the loop. A blank line
	 * after the first stops reading and marks an error row, and the finally block flushes the
	 * batch and updates the parent record.
	 */
	public void processTsvFile(String fp) {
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
				rowCount = rowCount+1;
				System.out.println("Row No---------------->"+rowCount);
				manager.setRowCount(rowCount);
				if(rowCount>1) {
					// Validates the line read just before this one, whose fields are still in the
					// row data.
					validateRow(rowCount-1);
					manager.initialEachColumnInfo();
					manager.initialNewEachColumnInfo();
					
				}
				
				manager.initRowData();
				cnt=cnt+1;
				// String.split drops trailing empty fields, so "a\tb\t\t" gives two fields, a line
				// of only tabs gives none, and an empty line gives one empty field.
				datavalue = line.split("\t");
				totalColCntOfTxt = datavalue.length;
				if(datavalue.length <= 0) {
					System.out.println("*********************Blank Row Found******************************");
					manager.setErrorRow(true);
					return;
				}
				for (int i = 0; i < datavalue.length; i++) {

					if (datavalue.length == 1) {
						// An empty line is treated as a blank row only after the first line.
						if (datavalue[i].equals("") && rowCount != 1) {
							System.out.println("************Blank Row********************");
							manager.setErrorRow(true);
							return;
						}
					}
					try {
						cellAddr = (String) columnIndexs.get(colCount) + String.valueOf(rowCount);
					}
					catch (Exception e) {
						manager.setExtraCol(true);
						System.out.println("Exception occoured--------->" + e.toString());
						continue;
					}

					manager.setRowData(cellAddr, datavalue[i]);
					colCount = colCount + 1;
				}

				colCount = 0;
			}
			// The last line is marked as the last row so its document flushes the batch.
			if(manager.getRowData().size()>0) {
				manager.setLastRow(true);
				validateRow(rowCount);
				manager.initialEachColumnInfo();
				manager.initialNewEachColumnInfo();
			}

			bReader.close();

		} catch (Exception e) {
			System.out.println("Error Ocoured------------>");
			String ErrMsg = null;
			// An index error is reported as too many fields; anything else is reported with its
			// exception text, using the line number as the entry's colIndex.
			if (e.toString().toLowerCase().contains("java.lang.IndexOutOfBoundsException".toLowerCase())) {
				ErrMsg = "Field Count exceeds the Header Count";
			} else {
				ErrMsg = "Unrecognized Error found !!!</br>" + e.toString();
			}
			manager.setEachColumnInfo(getColumnInfo("NA", "", ErrMsg, "", "NA", "Data Level", rowCount));
			manager.setErrorRow(true);

			e.printStackTrace();

			return;
		} finally {
			if( !manager.getEach100Row().equals(new BasicDBList()) ) {
				try {
					
					// With one line or fewer, or after an error row, pending rows are flushed; a
					// document is built first only if column info is still pending for the current
					// row.
					if((rowCount <=1 || manager.isErrorRow()) && manager.isValidSchema()) {
						manager.setLastRow(true);
						if(manager.getEachColumnInfo().equals(new BasicDBList()) && manager.getNewEachColumnINfo().equals(new BasicDBList())) {
							System.out.println("get into insertExcelRowsInDB");
							insertExcelRowsInDB();
						}
						else
							createExcelRowsForDB(rowCount);
					}
					 
				}catch(Exception e) {
					e.printStackTrace();
				}
					
			}
			if (bReader != null) {
				try {
					bReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The schema is marked valid before the update, so whether the parent stays pending
			// depends only on whether etl_status was sent.
			manager.setValidSchema(true);
			boolean updated = updateMainThread();
        	System.out.println("*************************All Rows are Scrubbed ?******************>"+updated);
        	System.out.println("Scrub Start Time -->"+startdate+"---------End Time ---------->" + new Date());
		}
	}
}

/*
 * Scrubs an uploaded universe file against per-column rules read from the rule threads in MongoDB,
 * and stores one result document per row. parseExcel copies the request into the shared
 * ScrubberManager and loads the rules with getRuleThread. It then routes to one of three readers:
 * a SAX walk of the first xlsx sheet (startElement, characters, endElement), a tab-separated text
 * reader, or a JSON payload reader. Every reader feeds rows into validateRow, which checks the
 * header row against the rules and runs the data, uniqueness, business, timeliness and audit
 * scripts on later rows. createExcelRowsForDB batches each row's results for insertExcelRowsInDB,
 * and updateMainThread writes the totals to the parent thread. Row data, counters, batches and
 * flags live in the manager, so handler instances created during parsing all work on the same run.
 */
package com.bramezo.customLanding.scrubber.OOB;

import applicationLogger.LoggerManager;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.customLanding.scrubber.custom.oob.PortalConfig;
import com.bramezo.db.MongoDBManager;
import com.bramezo.init.StartUpInitializer;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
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
 * Acts both as the SAX handler that gathers cell text into the manager's row data and as the
 * orchestrator that validates and stores those rows.
 */
class ScrubberService extends DefaultHandler {
	private LoggerManager LOGGER;

	/**
	 * Shared strings of the workbook; a cell typed s holds an index into this table rather than
	 * its text.
	 */
	private final SharedStringsTable sst;
	/**
	 * Maps each cell's style index to a data format index; processAllSheets replaces it with the
	 * table of the workbook it opens.
	 */
	private StylesTable st;
	/**
	 * True while the current cell is typed inlineStr, whose text is complete when the c element
	 * closes rather than the v element.
	 */
	private boolean inlineStr;
	/**
	 * Text gathered by characters() for the element being read; startElement clears it at every
	 * element start.
	 */
	private String lastContents;
	/**
	 * Set in startElement for cells typed s; endElement then resolves the gathered text as a
	 * shared string index and clears the flag.
	 */
	private boolean nextIsString;
	private boolean isGeneral = false;
	public ActionEvent inputData;
	/**
	 * When true, endElement records the current cell's address in the manager's date error list,
	 * and contentValidation later reports that cell as unreadable.
	 */
	private boolean nextFormatedCell;
	/**
	 * Set for cells typed b, whose stored 1 or 0 is rewritten as True or False.
	 */
	private boolean nextIsStyledBoolean;
	/**
	 * Style index of the last cell that had an s attribute; a cell without one keeps the previous
	 * value.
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
	 * Recently used shared strings keyed by index, capped at 50 entries, so repeated strings skip
	 * the shared strings lookup.
	 */
	private final LruCache<Integer, String> lruCache = new LruCache<Integer, String>(50);
	public boolean Blank = false;
	public int rowCount = 0;

	public int totalRow;
	private int bLogicErrorCount = 0;
	private int tnLogicErrorCount = 0;
	private int auditBLogicErrorCount = 0;
	private String errorType = null;
	private BasicDBObject uniqueRowData = new BasicDBObject();
	/**
	 * Field count of the last text line read; contentValidation puts it in the extra-column
	 * message.
	 */
	private int totalColCntOfTxt = 0;
	private Date startdate = null;
	/**
	 * Copy of the manager's date error list taken in startElement before that list is reset for
	 * the row now starting; contentValidation reads it for every row except the last.
	 */
	private BasicDBList tempDateErrList = new BasicDBList();

	/**
	 * Column letter to occurrence kind (Single or MultiPaired), filled by getRuleThread and read
	 * back through the manager.
	 */
	private BasicDBObject occurrence = new BasicDBObject();
	/**
	 * Records whether ETL preprocessing was requested; parseExcel uses it to pick the file whose
	 * rows are counted for a schema pass.
	 */
	public boolean checkETL = false;
	/**
	 * Full path of the file regenerated for an FA universe during ETL preprocessing; set only on
	 * that path.
	 */
	public String modifiedFileName;

	/**
	 * Every instance rebuilds the data mapping table on ScrubberManager. The table maps each
	 * allowed data type name to the data format indices accepted for it, and startElement uses it
	 * to decide whether a styled cell is readable.
	 */
	ScrubberService(SharedStringsTable sst, StylesTable st, ScrubberManager manager) {
		this.manager = manager;
		this.sst = sst;
		this.st = st;
		this.styleIndex = 0;
		this.formatter = new DataFormatter(Locale.getDefault(), true);

		// Number accepts three format indices, while every other type name accepts one.
		BasicDBList numberList = new BasicDBList();
		numberList.add(2);
		numberList.add(3);
		numberList.add(1); // 0

		BasicDBObject dataMappingTable = new BasicDBObject().append("General", singleValueList(0))
				.append("Text", singleValueList(49)).append("Number", numberList)
				.append("ShortDate", singleValueList(14)).append("LongDate", singleValueList(164))
				.append("Percentge", singleValueList(10)).append("Currency", singleValueList(6));

		// The table is static, so each handler built during parsing overwrites it with the same
		// content.
		ScrubberManager.setDataMappingTable(dataMappingTable);
	}

	// A list holding one data format index (BasicDBList.add answers a boolean, not the list)
	private static BasicDBList singleValueList(int value) {
		BasicDBList list = new BasicDBList();
		list.add(value);
		return list;
	}

	/**
	 * Entry point for one scrubbing request. It copies request parameters into the manager, loads
	 * the rules, builds the unique-value maps and may run ETL preprocessing to choose the file to
	 * read, then dispatches by extension. Any exception escaping these steps becomes one
	 * file-level error row followed by a parent-thread update. The response holds the sum of the
	 * schema, business, data and timeliness counts, plus either the stored JSON row results or the
	 * schema operation result.
	 */
	public BasicDBObject parseExcel(ActionEvent event) throws Exception {
		LOGGER.info("OOBScrubber_logger", "Curser landed on parseExcel method ");
		LOGGER.info("OOBScrubber_logger", "Scrubbing Type : " + event.getParameter("operationType"));

		try {
			String schemaErrCnt = event.getParameter("schemaErrCnt") == null ? "" : event.getParameter("schemaErrCnt");
			LOGGER.info("OOBScrubber_logger", "Schema Error Count : " + schemaErrCnt);
			// A data pass seeds both counters with the schema errors found in an earlier schema
			// pass. The schema row flag makes createExcelRowsForDB skip batching the next row it
			// builds. An empty count makes parseInt throw, and that exception lands in the outer
			// catch.
			if (event.getParameter("operationType").equalsIgnoreCase("data")) {
				int sErrCnt = Integer.parseInt(schemaErrCnt);
				manager.setSchemaErrorCount(sErrCnt);
				manager.setErrorCount(sErrCnt);
				manager.setSchemaRowInstred(true);
			}
			manager.setUserId(event.getParameter("userId"));
			manager.setUserName(event.getParameter("userName"));

			Calendar cal = Calendar.getInstance();
			String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
			// Start time, printed beside the end time once scrubbing finishes.
			startdate = new Date();
			manager.setInputData(event);
			inputData = manager.getInputData();
			// A missing path or name becomes an empty string. An empty name leaves the extension
			// array empty, which later sends the request down the JSON path.
			String fp = inputData.getParameter("filePath") == null ? "" : inputData.getParameter("filePath");
			String fileName = inputData.getParameter("fileName") == null ? "" : inputData.getParameter("fileName");
			// A missing universe year or parent id is read as 0.
			int universeYear = Integer.parseInt(inputData.getParameter("universeYear") == null ? "0"
					: inputData.getParameter("universeYear"));
			manager.setFilePath(fp);
			String universeType = inputData.getString("universeType") == null ? ""
					: inputData.getString("universeType");
			String universeCategory = inputData.getString("universeCategory") == null ? ""
					: inputData.getString("universeCategory");
			manager.setUniveraseFileName(fileName);
			manager.setUniverseCategory(universeCategory);
			manager.setUniverseType(universeType);
			manager.setUniverseYear(universeYear);

			int parentThreadId = Integer.parseInt(inputData.getParameter("parentId") == null ? "0"
					: inputData.getParameter("parentId"));
			manager.setParentId(parentThreadId);

			manager.setIsETLRequired(Boolean.parseBoolean(event.getParameter("isEtlReq") == null ? "false"
					: event.getParameter("isEtlReq")));
			manager.setIsEtlReqForDataPooling(Boolean.parseBoolean(event.getParameter("isEtlReqForDataPooling") == null
					? "false"
					: event.getParameter("isEtlReqForDataPooling")));

			// allowedDataType is nested JSON keyed by category, then type, then year as a string.
			// The innermost object maps column letters to type names from the data mapping table.
			// A missing category or type leads to a null at the year lookup, and then no allowed
			// types are set.
			BasicDBObject allowedAllUniDataType = (BasicDBObject) JSON
					.parse(event.getParameter("allowedDataType") == null ? "{}"
							: event.getParameter("allowedDataType"));
			BasicDBObject allowedUnivCategory = (allowedAllUniDataType != null)
					? (BasicDBObject) allowedAllUniDataType.get(universeCategory)
					: new BasicDBObject();
			BasicDBObject allowedUnivType = (allowedUnivCategory != null)
					? (BasicDBObject) allowedUnivCategory.get(universeType)
					: new BasicDBObject();
			BasicDBObject allowedColNames = (allowedUnivType != null)
					? (BasicDBObject) allowedUnivType.get(Integer.toString(universeYear))
					: new BasicDBObject();
			if (allowedColNames != null)
				manager.setAllowedDataType(allowedColNames);

			// Boolean.parseBoolean reads a missing flag as false, so values are trimmed unless
			// whiteSpaceAllowed is exactly true (ignoring case).
			Boolean whiteSpaceAllowed = Boolean.parseBoolean(inputData.getParameter("whiteSpaceAllowed"));
			manager.setWhiteSpaceAllowed(whiteSpaceAllowed);

			manager.setHeaderCaseSensitive(Boolean.parseBoolean(inputData.getParameter("isHeaderCaseSensitive")));

			manager.setOperationType(inputData.getParameter("operationType"));
			// Row counting restarts at 0; startElement reads row number 0 as no row read yet.
			manager.setRowCount(0);
			manager.initRowData();

			String[] extention = {};
			if (!fileName.equals("")) {
				// The regex splits only at the last dot, so report.v2.xlsx gives report.v2 and
				// xlsx. A name without a dot yields one part, and reading the second part throws
				// into the outer catch.
				extention = fileName.split("\\.(?=[^\\.]+$)");
				manager.setExtension(extention[1]);
			}

			System.out.println("Header Case sensitive--->" + manager.isHeaderCaseSensitive());

			/*
			 * This part is handel only api operation json data with incidents
			 **/
			String jsonString = event.getParameter("jsonData");
			// Only the JSON path uses these values; incidents supplies one name per data row for
			// the callback result.
			String incidents = event.getParameter("incidents");
			String tokenURL = event.getParameter("tokenURL") == null ? "" : event.getParameter("tokenURL");
			String apiURL = event.getParameter("apiURL") == null ? "" : event.getParameter("apiURL");
			String callBackUserId = event.getParameter("callBackUserId") == null ? ""
					: event.getParameter("callBackUserId");
			String callBackPassword = event.getParameter("callBackPassword") == null ? ""
					: event.getParameter("callBackPassword");

			// get rule thread info
			BasicDBObject query = new BasicDBObject("bundleId", 2023);
			// Rules are matched on bundle, category, type, year and a false isTrash; the year is
			// given as a one-element list holding its string form.
			BasicDBList universeYearArr = new BasicDBList();
			universeYearArr.add(Integer.toString(universeYear));

			query.append("recentData.universeCategory", universeCategory)
					.append("recentData.universeType", universeType).append("recentData.universeYear", universeYearArr)
					.append("isTrash", false);

			BasicDBObject projections = new BasicDBObject("recentData", 1).append("_id", 0);
			// Sorting by colIndex keeps the rules in column order, and every list built from them
			// later relies on that order.
			BasicDBObject orderBy = new BasicDBObject("recentData.colIndex", 1);

			BasicDBList getRuleThread = getRuleThread(query, projections, orderBy, event);

			manager.setRuleThread(getRuleThread);
			// This must follow getRuleThread, because it reads the unique-column flags that call
			// stores in the manager.
			BasicDBObject setUniqObj = createSuperUniqueObj(parentThreadId);
			manager.setAllUniqHashObj(setUniqObj);

			/* Putting col seq and col header name to colErrorMdata obj */
			int colHedIndx = 0;
			BasicDBObject colErrorDataCount = new BasicDBObject();

			// Outside FA, the per-column error table is keyed now as letter(HEADER), for example
			// B(NAME). For FA it is built in validateRow after the header row, once the paired
			// columns are known.
			if (!manager.getUniverseCategory().equalsIgnoreCase("FA")) {
				System.out.println("FA Universe Not Found !!!!!!");
				for (Object colKeyName : manager.getAllColNames()) {
					String key = (String) colKeyName + "(" + (String) manager.getAllColHeaderNames().get(colHedIndx)
							+ ")";
					colErrorDataCount.append(key, new BasicDBObject());
					colHedIndx++;
				}
			} else {
				System.out.println("FA Universe Found !!!!!!!!!!!!!!!!!!");
			}
			manager.setColErrorDataCount(colErrorDataCount);

			// call ETL Service
			if (manager.getIsETLRequired() == true) {
				// With ETL required, a prepared copy in customModifiedFTPFolder is read instead of
				// the upload. A data pass reuses an existing copy; otherwise a portal
				// configuration may rebuild the file, and FA universes are rewritten by
				// refactorMutiPairingUniverse with the extension read again.
				checkETL = true;
				try {
					// The folder parameter and the file name are joined directly, so the folder
					// value must already end with a separator for this existence check.
					if (!manager.getOperationType().equals("schema") && (new File(
							event.getParameter("customModifiedFTPFolder") + fileName)).exists() == true) {
						fp = event.getParameter("customModifiedFTPFolder") + fileName;
					} else {
						// The configuration key joins the lower-cased portal prefix before
						// Scrubber, the universe type and the year. For example, a portal
						// XyzScrubberPortal with type ABC gives xyz_abc_ followed by the year.
						String currentPortalConfigName = event.getParameter("portalName").split("Scrubber")[0]
								.toLowerCase() + "_" + universeType.toLowerCase() + "_" + universeYear;
						BasicDBObject portalConfig = ScrubberUtils.oobPortalConfig();
						BasicDBObject currentPortalConfig = (portalConfig == null) ? new BasicDBObject()
								: (BasicDBObject) portalConfig.get(currentPortalConfigName);
						if (currentPortalConfig != null && currentPortalConfig.size() > 0) {
							new PortalConfig().processAllSheets(manager.getAllColHeaderNames(), fp,
									event.getParameter("customModifiedFTPFolder"), currentPortalConfig);
							fp = event.getParameter("customModifiedFTPFolder") + fileName;
						}
						if ((universeCategory.equalsIgnoreCase("FA"))) { // FA Universe Types
							fileName = new ScrubberUtils().refactorMutiPairingUniverse(event);
							fp = event.getParameter("customModifiedFTPFolder") + File.separator + fileName;
							modifiedFileName = fp;
							extention = fileName.split("\\.(?=[^\\.]+$)");
							manager.setExtension(extention[1]);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					// The finally block clears the manager's ETL flag whatever the outcome, before
					// any file is read.
					manager.setIsETLRequired(false);
				}
			} else {
				checkETL = false;
			}

			// check source file type
			if (extention.length > 0) {
				// Files are read as xlsx, or as tab-separated text for any other extension.
				// Without a file name, the request's JSON data is scrubbed instead.
				System.out.println("extention:  :" + extention[1]);
				// process excel file
				if (extention[1].equalsIgnoreCase("xlsx")) {
					processAllSheets(event, fp);
				} else {
					// process tsv/text file
					processTsvFile(fp, event);
				}
			} else {
				// process json data(api operation)
				processJSONData(jsonString, incidents, tokenURL, apiURL, callBackUserId, callBackPassword, event);
			}
		} catch (Exception e) {
			// Any failure before or during reading becomes one error row. The row is marked as the
			// last one so the batch is flushed at once, and the schema is marked invalid before
			// the parent thread is updated.
			e.printStackTrace();
			manager.setLastRow(true);
			manager.setEachColumnInfo(getColumnInfo("NA", "",
					"Error in the File.</br>  The file name should not contain any special characters.", "", "NA",
					"Unknown", 1, "", ""));
			createExcelRowsForDB(1);
			manager.setValidSchema(false);
			System.out.println("updateMainThread() method called for the 1st time");
			boolean updated = updateMainThread(event);
			System.out.println("updated------------>" + updated);
		}

		// The audit counter is not part of this total.
		int tCount = manager.getSchemaErrorCount() + manager.getbLogicErrorCount() + manager.getDataErrorCount()
				+ manager.getTimelinessTestLogicErrorCount();
		BasicDBObject resData = new BasicDBObject();
		resData.append("tCount", tCount);
		// JSON requests return every row's stored column results. File requests return the last
		// result kept by a schema operation.
		resData.append("allData", manager.getExtension().equals("json") ? manager.getStoreAllRowData()
				: manager.getSchemaOpreationRes());
		// A schema pass over xlsx adds the whole-sheet row count unless the caller sent
		// requiredWholeSheetRowCount No. When ETL regenerated an FA file, that file is the one
		// counted.
		if (manager.getOperationType().equals("schema") && manager.getExtension().equalsIgnoreCase("xlsx")) {
			Date today = new Date();
			String universeCategory = event.getString("universeCategory");

			System.out.println("universeCategory :" + universeCategory);
			System.out.println("ETL Status  :" + checkETL);
			String requiredWholeSheetRowCount = event.getParameter("requiredWholeSheetRowCount");
			if (!requiredWholeSheetRowCount.equalsIgnoreCase("No")) {
				int TotalRowcount = 0;
				if (checkETL && universeCategory.equalsIgnoreCase("FA")) {
					System.out.println("getting row count while ETL is true and universe catagory is FA");
					TotalRowcount = ReadXlsxFile.getTotalRowCount(modifiedFileName);
				} else {
					TotalRowcount = ReadXlsxFile.getTotalRowCount(manager.getFilePath());
				}

				System.out.println("TotalRowCount=======>>" + TotalRowcount);
				resData.append("wholeSheetRowCount", TotalRowcount);
				LOGGER.info("OOBScrubber_logger", "Total Row Count : " + TotalRowcount);
			}
		}
		LOGGER.info("OOBScrubber_logger", "Scrubbing Task Finished For This Parent Id" + manager.getParentId());
		return resData;
	}

	/**
	 * Builds an extra rule placed after the last existing rule. The new rule is for a column
	 * headed Template FileName, with a data script that returns an empty string and no business,
	 * audit or timeliness scripts. The last rule is copied, and the copy's recentData is edited to
	 * form the new rule with the next column index and letter.
	 */
	public BasicDBObject getVirtualRuleThread(BasicDBList oldRulethread) {
		// Get last element object from the list...
		BasicDBObject lastRuleThread = (BasicDBObject) oldRulethread.get(oldRulethread.size() - 1);
		lastRuleThread = (BasicDBObject) lastRuleThread.copy();
		BasicDBObject lastRuleThreadRecentData = (BasicDBObject) lastRuleThread.get("recentData");

		// Modify values in virtual obj

		lastRuleThreadRecentData.append("columnHeader", "Template FileName");
		int colnIndex = (Integer) lastRuleThreadRecentData.get("colIndex");
		lastRuleThreadRecentData.append("colIndex", colnIndex + 1);
		lastRuleThreadRecentData.append("columns", null);
		lastRuleThreadRecentData.append("isUnique", "No");
		lastRuleThreadRecentData.append("auditBusinessScript", null);

		lastRuleThreadRecentData.append("occurrence", "Single");
		lastRuleThreadRecentData.append("isPending", true);
		lastRuleThreadRecentData.append("dataScriptDesc", "");
		lastRuleThreadRecentData.append("bScriptDesc", null);
		lastRuleThreadRecentData.append("bScript", null);
		lastRuleThreadRecentData.append("universeDescription", "Standard Pre-Services ODs");
		lastRuleThreadRecentData.append("ignoringValues", null);
		lastRuleThreadRecentData.append("checkMandatory", true);
		lastRuleThreadRecentData.append("auditBusinessLogicAvailable", "No");
		lastRuleThreadRecentData.append("dataScript", "return '';");
		int reference = colnIndex + 1;
		int left_count;
		int right_count;

		// Converts the 1-based column number to letters. 5 gives E. 28 gives left 1 and right 2,
		// so AB. 52 divides evenly, so left 1 and right 26 give AZ.
		if (reference > 26) {
			if (reference % 26 != 0) {
				left_count = reference / 26;
				right_count = reference % 26;
			} else {
				left_count = reference / 26 - 1;
				right_count = 26;
			}
		} else {
			left_count = reference;
			right_count = 0;
		}
		String columnName = "";
		if (reference > 26) {
			// Adding n to 64 gives the nth capital letter, since A is 65.
			String left = Character.toString((char) (64 + left_count));
			String right = Character.toString((char) (64 + right_count));
			columnName = left + right;
		} else {
			columnName = Character.toString((char) (64 + left_count));
		}
		lastRuleThreadRecentData.append("columnName", columnName);
		lastRuleThreadRecentData.append("universeCategory", lastRuleThreadRecentData.get("universeCategory"));
		lastRuleThreadRecentData.append("universeType", lastRuleThreadRecentData.get("universeType"));
		lastRuleThreadRecentData.append("_remark", "    ");
		lastRuleThreadRecentData.append("dependencyUniqueCols", null);
		lastRuleThreadRecentData.append("clientSpecficAuditBusinessScript", null);
		lastRuleThreadRecentData.append("clientSpecficDataScriptDesc", null);
		lastRuleThreadRecentData.append("hasCSpecficBusinessSript", "No");
		lastRuleThreadRecentData.append("hasCSpecficDataSript", "No");
		lastRuleThreadRecentData.append("clientSpecficBScriptDesc", null);
		lastRuleThreadRecentData.append("hasCSpecficAuditSript", "No");
		lastRuleThreadRecentData.append("clientSpecficAuditBusinessScriptDesc", null);

		lastRuleThreadRecentData.append("clientSpecficBScript", "");
		lastRuleThreadRecentData.append("clientSpecficDataScript", "return '';");
		lastRuleThreadRecentData.append("auditBusinessScriptDesc", null);
		lastRuleThreadRecentData.append("clientSpecficTimelinessTestScriptDesc", null);
		lastRuleThreadRecentData.append("timelinessTestScriptDesc", null);
		lastRuleThreadRecentData.append("clientSpecficTimelinessTestScript", null);
		lastRuleThreadRecentData.append("hasCSpecficTimelinessTestScript", "No");
		lastRuleThreadRecentData.append("timelinessTestScript", null);
		lastRuleThreadRecentData.append("universeYear", lastRuleThreadRecentData.get("universeYear"));
		lastRuleThread.append("recentData", lastRuleThreadRecentData);
		return lastRuleThread;

	}

	/**
	 * Loads the rules sorted by column, appends the virtual rule when requested, then spreads each
	 * rule's fields into lookups keyed by column letter and hands them all to the manager. The
	 * lookups cover scripts, index, uniqueness, ignored values, occurrence and audit flags.
	 * MultiPaired rules are taken out of the expected header list and kept in separate lists,
	 * because their headers repeat in the file with numeric suffixes. It also stores the audit
	 * settings taken from the request.
	 */
	public BasicDBList getRuleThread(BasicDBObject query, BasicDBObject projections, BasicDBObject orderBy,
			ActionEvent event) {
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
		BasicDBObject uniqueCol_HashTag_Description = new BasicDBObject();
		BasicDBList allDependencyCols = new BasicDBList();

		rulethread = MongoDBManager.getInstance().find(query, projections, orderBy, -1, -1, "thread", new BasicDBList());

		// Only the exact string true adds the virtual rule, and only when at least one rule was
		// found.
		String setVirtualRule = event.getParameter("setVirtualRule") != null ? event.getParameter("setVirtualRule")
				: "false";

		System.out.println("rulethread.size()========================>>>>" + rulethread.size());
		System.out.println("setVirtualRule========================>>>>" + setVirtualRule);
		if (setVirtualRule.equals("true") && rulethread.size() > 0) {
			BasicDBObject createVirtualRuleThread = getVirtualRuleThread(rulethread);
			System.out.println("VirtualRuleThread#########=======>>>>" + createVirtualRuleThread);
			rulethread.add(createVirtualRuleThread);
			System.out.println("UpdatedRuleThread=======##############>>>>" + rulethread);
		}

		for (int i = 0; i < rulethread.size(); i++) {
			BasicDBObject Obj = (BasicDBObject) rulethread.get(i);
			BasicDBObject ruleObj = (BasicDBObject) Obj.get("recentData");

			allColNames.add(ruleObj.getString("columnName"));
			// Headers are later compared in upper case unless header case sensitivity is on, so
			// the expected names are stored the same way.
			allColHeaderNames.add(manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim()
					: ruleObj.getString("columnHeader").trim().toUpperCase());
			allDataScript.append(ruleObj.getString("columnName"), ruleObj.getString("dataScript"));
			allBusinessScript.append(ruleObj.getString("columnName"), ruleObj.getString("bScript"));
			allTimelinessTestScript.append(ruleObj.getString("columnName"), ruleObj.getString("timelinessTestScript"));
			colIndex.append(ruleObj.getString("columnName"), ruleObj.getInt("colIndex"));
			uniqColData.append(ruleObj.getString("columnName"), ruleObj.getString("isUnique"));
			ingoringValues.append(ruleObj.getString("columnName"), ruleObj.getString("ignoringValues"));

			// For a unique column, dependencyUniqueCols is a comma list of column letters whose
			// values join the uniqueness key, for example A,D. The letters are upper-cased and
			// also gathered under allDependencyCols, so contentValidation knows which values to
			// collect.
			if (ruleObj.getString("isUnique").equalsIgnoreCase("Yes")) {

				BasicDBList tempList = new BasicDBList();
				// Dependency Column setup
				String dependencyUniqueColsStringArr = (ruleObj.getString("dependencyUniqueCols") == null) ? ""
						: ruleObj.getString("dependencyUniqueCols");
				String hashTagForUniqCol = (ruleObj.getString("hashTag") != null) ? ruleObj.getString("hashTag") : "";
				// When present, duplicateValidationScript is a script body that builds the
				// duplicate message in place of the default text.
				String errorDescriptionForUniqCol = (ruleObj.getString("duplicateValidationScript") != null)
						? ruleObj.getString("duplicateValidationScript")
						: "";
				BasicDBObject ob1 = new BasicDBObject();
				ob1.append("errorDescriptionForUniqCol", errorDescriptionForUniqCol);
				uniqueCol_HashTag_Description.append(ruleObj.getString("columnName"), ob1);
				System.out.println("uniqueCol_HashTag_Description=====>>>" + uniqueCol_HashTag_Description);

				if (!dependencyUniqueColsStringArr.equals("")) {
					String[] dependencyUniqueColList = dependencyUniqueColsStringArr.split("\\,");

					for (String col : dependencyUniqueColList) {
						tempList.add(col.toUpperCase());
					}
					dependencyUniqueCols.append(ruleObj.getString("columnName"), tempList);
					allDependencyCols.putAll(tempList);
				}

			}
			hasAuditBusinessLogic.append(ruleObj.getString("columnName"),
					ruleObj.getString("auditBusinessLogicAvailable"));
			allAuditBusinessScript.append(ruleObj.getString("columnName"), ruleObj.getString("auditBusinessScript"));

			// A rule without occurrence counts as Single.
			String currentoccurrence = (ruleObj.getString("occurrence") == null) ? "Single"
					: ruleObj.getString("occurrence");

			occurrence.append(ruleObj.getString("columnName"), currentoccurrence);
			// A MultiPaired rule turns paired handling on and removes its header from the expected
			// header list. Its column letters and its header are each recorded once, along with
			// its data script, business script and uniqueness flag keyed by its own letter.
			if (currentoccurrence.equals("MultiPaired")) {
				manager.setMultiPaired(true);
				manager.setMultiPairedSingleoccurrence(true);
				// columns holds the comma-separated column letters of the paired group, taken in
				// the case rule used for headers.
				String[] pairedCol = ruleObj.getString("columns").split("\\,");
				allColHeaderNames.remove(manager.isHeaderCaseSensitive() ? ruleObj.getString("columnHeader").trim()
						: ruleObj.getString("columnHeader").trim().toUpperCase());

				for (String col : pairedCol) {
					if (!multiPairedCols.contains(manager.isHeaderCaseSensitive() ? col : col.toUpperCase()))
						multiPairedCols.add(manager.isHeaderCaseSensitive() ? col : col.toUpperCase());

					if (!multiPairedColsHeader.contains(manager.isHeaderCaseSensitive()
							? ruleObj.getString("columnHeader").trim()
							: ruleObj.getString("columnHeader").trim().toUpperCase()))
						multiPairedColsHeader.add(manager.isHeaderCaseSensitive()
								? ruleObj.getString("columnHeader").trim()
								: ruleObj.getString("columnHeader").trim().toUpperCase());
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
		manager.setAllTimelinessTestScript(allTimelinessTestScript);
		manager.setUniqCols(uniqColData);
		manager.setIngoringValues(ingoringValues);
		manager.setDependencyUniqueCols(dependencyUniqueCols.append("allDependencyCols", allDependencyCols));
		manager.setUniqueCol_HashTag_Description(uniqueCol_HashTag_Description);
		manager.setAllAuditBusinessScript(allAuditBusinessScript);
		manager.setHasAuditBusinessLogicAll(hasAuditBusinessLogic);

		// set auditValidationThread
		BasicDBObject auditValidationThread = new BasicDBObject();
		// Audit validation is on only when both audit dates in the request are non-empty;
		// legalEntity is kept for businessValidation.
		BasicDBObject auditValidationRecentData = new BasicDBObject()
				.append("auditStartDate", manager.getInputData().getString("auditStartDate"))
				.append("auditEndDate", manager.getInputData().getString("auditEndDate"))
				.append("auditValidationLogic", ((!manager.getInputData().getString("auditStartDate").equals(""))
						&& (!manager.getInputData().getString("auditEndDate").equals(""))) ? "Yes" : "No")
				.append("legalEntity", manager.getInputData().getString("legalEntity"));

		auditValidationThread.append("recentData", auditValidationRecentData);

		manager.setAuditValidationThread(auditValidationThread);

		return rulethread;
	}

	/**
	 * Creates one empty value map per unique column, keyed parentId_column, for example 57_C.
	 * isUnquieCell then stores each value or composite key seen there, together with the address
	 * of its first cell.
	 */
	public BasicDBObject createSuperUniqueObj(int parentId) {
		BasicDBObject singleUniqObj = new BasicDBObject();
		BasicDBObject UnqRowData = manager.getUniqCols();
		Set<String> UniqColKeys = UnqRowData.keySet();

		for (String key : UniqColKeys) {
			if (UnqRowData.getString(key).equalsIgnoreCase("Yes")) {
				singleUniqObj.append(parentId + "_" + key, new BasicDBObject());
			}
		}

		return singleUniqObj;
	}

	/**
	 * Access-ordered map that drops its least recently used entry once it holds more than
	 * maxEntries.
	 */
	private static class LruCache<A, B> extends LinkedHashMap<A, B> {
		private final int maxEntries;

		public LruCache(final int maxEntries) {
			// A capacity of max+1 with load factor 1.0 avoids a rehash at the brief overflow size.
			// The true flag orders entries by access, so get() also refreshes an entry.
			super(maxEntries + 1, 1.0f, true);
			this.maxEntries = maxEntries;
		}

		@Override
		protected boolean removeEldestEntry(final Map.Entry<A, B> eldest) {
			// Called after each put: with a limit of 50, reaching 51 entries returns true and the
			// eldest entry is removed.
			return super.size() > maxEntries;
		}
	}

	/**
	 * Called for every start tag in the sheet XML. A row element validates the previous row, whose
	 * cells are complete by then, and resets the row buffer. A c element records the cell's
	 * address and decides, from its type and style, how endElement reads its value. Any element
	 * seen while the schema is invalid or the current row is blank ends parsing with a
	 * SAXException.
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

		if (name.equals("row")) {
			// 1st update previous row and then update current row
			int prvRowNo = manager.getRowCount();
			// r is the 1-based row number. Rows absent from the XML make it jump, and validateRow
			// reports the gap.
			int rowNo = Integer.parseInt(attributes.getValue("r"));

			System.out.println("******************Thread Created*******" + rowNo);

			manager.setPrvRowNo(prvRowNo);

			// Row 0 means no row has been read yet. If the first row seen is not row 1, the header
			// is missing, and a schema error row is stored instead.
			if (prvRowNo >= 1) {
				try {
					// The date error list is copied before its reset, because contentValidation
					// still needs the previous row's entries.
					tempDateErrList = (BasicDBList) manager.getDateErrorList().clone();

					manager.initialDateErrorList();

					validateRow(prvRowNo);
				} catch (Exception e) {
					e.printStackTrace();
					LOGGER.error("OOBScrubber_logger", e);
				}
			} else if (prvRowNo == 0 && rowNo > 1) {
				// generate invalid schema json string and create update parentThread(Monog)
				try {
					manager.setEachColumnInfo(getColumnInfo("NA", "",
							"Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected",
							"", "NA", "Schema Level", 1, "", ""));
					manager.setValidSchema(false);
					createExcelRowsForDB(prvRowNo);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The new row number is set only after the previous row is validated, so validateRow
			// can compare the two numbers to find missing rows.
			manager.setRowCount(rowNo);
			manager.initRowData();
			rowCount = manager.getRowCount();
		}

		// An invalid schema or a blank current row both fall to the else branch below, which stops
		// parsing.
		if ((manager.isValidSchema() == true) && (manager.isBlankRow() == false)) {
			// With ETL required for an xlsx file whose type is neither RCT-N nor RCT-P, parsing
			// stops once row 3 starts, by which time row 2 has been validated. The thrown
			// SAXException ends parse(), and processAllSheets' catch and finally blocks take over.
			if (!manager.getUniverseType().equalsIgnoreCase("RCT-N")
					&& !manager.getUniverseType().equalsIgnoreCase("RCT-P") && manager.getRowCount() == 3
					&& manager.getIsETLRequired() == true && manager.getExtension().equals("xlsx")) {
				// A batch of two rows keeps only its first row before ETL is called.
				if (manager.getEach100Row().size() == 2) {
					manager.getEach100Row().remove(1);
				}
				CreateSchemaThreadAndCallETL(manager.getInputData(), true);

				System.out.println(
						"*******************************************************************************************************Cursor Return ******************************************************************************");
				throw new SAXException("**************** Parsing Function Called and Cursor returned *******************");
			}

			// c => cell
			if (name.equals("c")) {
				// Addresses look like B7: letters give the column and digits give the row.
				cellAddr = attributes.getValue("r");
				String cellType = attributes.getValue("t");
				// t=s means the value is a shared string index; t=inlineStr means the text sits
				// inside the cell.
				nextIsString = cellType != null && cellType.equals("s");
				inlineStr = cellType != null && cellType.equals("inlineStr");

				String cellStyle = attributes.getValue("s");
				// A cell without an s attribute reuses the style index of the previous styled
				// cell.
				if (cellStyle != null) {
					styleIndex = Integer.parseInt(cellStyle);
				}
				XSSFCellStyle style = st.getStyleAt(styleIndex);

				// Cells in formats 49, 1 or 0, or with no style, start as readable. A styled cell
				// in format 1 is then marked formatted again. For example, a styled cell in format
				// 14 ends up true and its value is reported as unreadable.
				int dataFormatIndex = style.getDataFormat();
				nextFormatedCell = true;
				if (dataFormatIndex == 49 || dataFormatIndex == 1 || dataFormatIndex == 0 || cellStyle == null) {
					nextFormatedCell = false;
				}

				if (cellStyle != null) {
					if (dataFormatIndex == 1) {
						nextFormatedCell = true;
					}
				}

				// For General-format cells, endElement drops an all-zero fraction from whole
				// numbers.
				isGeneral = dataFormatIndex == 0;

				nextIsStyledBoolean = cellType != null && cellType.equals("b");

				BasicDBObject dataMappingTable = ScrubberManager.getDataMappingTable();
				BasicDBObject currentUniAllowedDataType = manager.getAllowedDataType();

				// default allowedDataType check (true/false)
				if (currentUniAllowedDataType != null || currentUniAllowedDataType != new BasicDBObject()) {

					// If a column has a configured allowed type, that type decides instead. An
					// unstyled cell not in format 49 is unreadable, and a styled cell is readable
					// only if its format index is in the list mapped to the type. For example,
					// with column B allowed as Number, cell B5 in format 2 is readable, but in
					// format 14 it is not.
					Set<String> allowedDataTypeKeys = currentUniAllowedDataType.keySet();

					for (String key : allowedDataTypeKeys) {
						// AB12 splits into AB and 12 at the boundary between letters and digits.
						String[] cellKey = cellAddr.split("(?<=\\D)(?=\\d)");

						if (key.equalsIgnoreCase(cellKey[0].toString())) {
							BasicDBList dataMappingKey = (BasicDBList) dataMappingTable
									.get(currentUniAllowedDataType.getString(key));

							if (cellStyle == null && (dataFormatIndex != 49)) {
								nextFormatedCell = true;
							} else {
								if (!dataMappingKey.contains(dataFormatIndex)) {
									nextFormatedCell = true;
								} else {
									nextFormatedCell = false;
									break;
								}
							}
						}

					}

				}

			}

			// Starting any element discards the text gathered for the one before, so characters()
			// collects only the current element's text.
			cellVal = lastContents;
			lastContents = "";

		} else {
			// Before stopping, a blank row is taken off the row count: one row if it is the last
			// row, two otherwise.
			int deletedRow = (manager.isLastRow() == true) ? 1 : 2;

			if (manager.isBlankRow()) {
				manager.setRowCount(manager.getRowCount() - deletedRow);

			}

			throw new SAXException("some error occoured !!!");
		}
	}

	/**
	 * Called at every end tag. It resolves shared string indexes and makes sure the last cell has
	 * at least an empty entry in the row data. When a v element, or an inline cell's c element,
	 * closes, it normalises the text and stores it under the cell address.
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {

		// The rule is refreshed from the manager at every end tag.
		rule = manager.getRule();

		// For shared strings, the gathered text is an index into the table. The cache is checked
		// first and filled on a miss.
		if (nextIsString) {
			Integer idx = Integer.valueOf(lastContents);
			lastContents = lruCache.get(idx);
			if (lastContents == null && !lruCache.containsKey(idx)) {
				lastContents = new XSSFRichTextString(sst.getEntryAt(idx)).toString();
				lruCache.put(idx, lastContents);
			}
			nextIsString = false;
			manager.setRowData(cellAddr, lastContents);
		}

		BasicDBObject rowData = manager.getRowData();
		Set<String> rowDataKeys = rowData.keySet();

		// A cell with no v element still gets an empty value, so the row keeps every address it
		// contains.
		if (!rowDataKeys.contains(cellAddr)) {
			manager.setRowData(cellAddr, "");
		}

		if (name.equals("v") || (inlineStr && name.equals("c"))) {
			// formatted cells are recorded as unreadable
			if (nextFormatedCell) {
				try {
					// A formatted cell still stores its raw value, but its address goes to the
					// date error list, and contentValidation then shows it as Formatting Applied
					// with an unreadable message.
					manager.setDateErrorList(cellAddr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (nextIsStyledBoolean) {
				if (lastContents.equals("1"))
					lastContents = "True";
				else if (lastContents.equals("0"))
					lastContents = "False";
			}

			boolean atleastOneAlpha = lastContents.matches(".*[a-zA-Z]+.*");

			if (isGeneral == true) {
				try {
					// For example, the General value 12.000 has one dot and an all-zero fraction,
					// so it becomes 12, while 12.50 and 1.2.3 are left alone. BigInteger checks
					// the whole part before the assignment, so a whole part that is not an integer
					// leaves the value unchanged.
					if (lastContents.contains(".") && !atleastOneAlpha) {
						int secondDecimalIndex = lastContents.indexOf(".", lastContents.indexOf(".") + 1);

						if (secondDecimalIndex == -1) {
							String[] result = lastContents.split("\\.");
							if (result[1].matches("[0]+")) {
								try {
									// drop an all-zero fraction from a whole number
									BigInteger zeroExtendedNumberValue = new BigInteger(result[0]);
									lastContents = result[0];
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Values without spaces that contain no letters, or that carry an exponent marker, are
			// normalised as numbers. Integers stay as written; anything else goes through Double
			// and BigDecimal.valueOf, so 1.50 becomes 1.5 and 1E+3 becomes 1000.0. Text that fails
			// both parses is kept as it is.
			if (lastContents.indexOf(" ") < 0) {

				if (!atleastOneAlpha || ((lastContents.contains("E+") || lastContents.contains("E-")
						|| lastContents.contains("e+") || lastContents.contains("e-")))) {
					try {

						BigInteger bigInt = new BigInteger(
								manager.isWhiteSpaceAllowed() ? lastContents : lastContents.trim());

					} catch (NumberFormatException e) {
						try {

							BigDecimal bd = BigDecimal
									.valueOf(Double.parseDouble(manager.isWhiteSpaceAllowed() ? lastContents
											: lastContents.trim()));
							lastContents = bd.toString();
						} catch (NumberFormatException S) {

						}
					}
				}
			}

			// The value is stored under the current cell's address, replacing the empty
			// placeholder.
			manager.setRowData(cellAddr, lastContents);
		}
	}

	/**
	 * Opens the workbook read-only and streams only its first sheet through a fresh
	 * ScrubberService handler that shares this manager. Whatever happens during parsing, the
	 * finally block validates the row still pending, since parsing validates a row only when the
	 * next one starts. It also handles the ETL and empty-sheet cases and updates the parent
	 * thread. A SAXException thrown to stop parsing arrives in the catch block as an ordinary
	 * exception and is only printed.
	 */
	public void processAllSheets(ActionEvent event, String filePath) throws Exception {
		LOGGER.info("OOBScrubber_logger", "Cuser Landed on processAllSheets method");
		System.out.println("Inside processAllSheets ----------------------->" + filePath);
		OPCPackage pkg = OPCPackage.open(filePath, PackageAccess.READ);
		// A ratio of 0 lets POI open entries of any compression ratio instead of refusing highly
		// compressed ones.
		ZipSecureFile.setMinInflateRatio(0.0);

		try {
			XSSFReader r = new XSSFReader(pkg);
			SharedStringsTable sst = r.getSharedStringsTable();
			// The styles field takes the workbook's table, and the handler built below receives
			// the same table.
			st = r.getStylesTable();
			XMLReader parser = fetchSheetParser(sst, st);
			XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
			// This handler replaces the one fetchSheetParser attached. Both are new instances, so
			// per-cell state lives in the handler while row state stays in the shared manager.
			ContentHandler handler = new ScrubberService(sst, st, manager);
			parser.setContentHandler(handler);
			System.out.println("Processing new sheet:\n");

			// Only the first sheet is read.
			InputStream sheet = sheets.next();
			sheetName = sheets.getSheetName();
			manager.setSheetName(sheetName);
			sheetName = manager.getSheetName();
			InputSource sheetSource = new InputSource(sheet);
			try {
				parser.parse(sheetSource);
			} finally {
				sheet.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Sorry This Type of file does not support");
		} finally {
			try {
				// Marking the last row makes createExcelRowsForDB flush the batch for the row
				// validated here.
				manager.setLastRow(true);
				System.out.println("**************************Inside Finally Block**********************isETLRequired**"
						+ manager.getIsETLRequired());
				Calendar cal = Calendar.getInstance();
				String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
				int rowNo = manager.getRowCount();

				String etl_status = event.getParameter("etl_status") != null ? event.getParameter("etl_status") : "";

				// If only the header row was read, with ETL required and no etl_status, the header
				// is validated and ETL is called, except for the RCT-N and RCT-P types.
				if (rowNo == 1 && etl_status.equals("") && manager.getIsETLRequired() == true
						&& manager.isValidSchema() == true) {

					if (manager.isValidSchema() == true && manager.isBlankRow() == false) {
						validateRow(rowNo);
					}

					if (manager.isValidSchema() == true) {
						if (!manager.getUniverseType().equalsIgnoreCase("RCT-N")
								&& !manager.getUniverseType().equalsIgnoreCase("RCT-P")) {
							manager.callETLService(manager.getInputData(), true, 0, manager.getUserId());
						}
					}

					System.out.println(
							"*******************************************************************************************************Cursor Return ******************************************************************************");

				} else if (manager.getIsETLRequired() == true && manager.isValidSchema() == true
						&& manager.isBlankRow() == false && !manager.getUniverseType().equalsIgnoreCase("RCT-N")
						&& !manager.getUniverseType().equalsIgnoreCase("RCT-P") && rowNo != 0) {
					// With ETL required, a second row holding a single cell is stored as an Empty
					// Universe error. A fuller second row hands over to ETL and stops with a
					// SAXException.
					if (rowNo == 2 && manager.isValidSchema() == true && manager.getRowData().size() == 1) {
						String errMsg = manager.getRowData().size() == 1 ? "Empty Universe" : "Data Not Found";
						manager.setLastRow(true);
						manager.initialEachColumnInfo();
						manager.initialNewEachColumnInfo();
						manager.setEachColumnInfo(
								getColumnInfo("NA", "", errMsg, "", "NA", "Data Level", 1, "", ""));
						createExcelRowsForDB(1);
					} else {
						if (!manager.getUniverseType().equalsIgnoreCase("RCT-N")
								&& !manager.getUniverseType().equalsIgnoreCase("RCT-P")
								&& manager.getRowCount() == 2
								&& manager.getRowData().size() > 1 && manager.getIsETLRequired() == true
								&& manager.getExtension().equals("xlsx")) {
							System.out.println("Landing inside else if ================>");

							if (manager.getEach100Row().size() == 2) {
								manager.getEach100Row().remove(1);
							}

							CreateSchemaThreadAndCallETL(manager.getInputData(), true);

							System.out.println(
									"*******************************************************************************************************Cursor Return ******************************************************************************");
							// This exception is caught by the catch block below, which stores an
							// error row and updates the parent thread.
							throw new SAXException(
									"**************** Parsing Function Called and Cursor returned *******************");
						}
					}

				} else {
					// Without ETL, the pending last row is validated unless it is blank, and a
					// sheet with no rows at all is stored as a schema error.
					inputData = manager.getInputData();
					manager.setLastRow(true);

					if (manager.isValidSchema() == true && rowNo > 0) {
						if (manager.isBlankRow() == false) {
							validateRow(rowNo);
						}

					}
					if (rowNo == 0) {

						manager.initialEachColumnInfo();
						manager.initialNewEachColumnInfo();
						manager.setEachColumnInfo(getColumnInfo("NA", "",
								"Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected",
								"", "NA", "Schema Level", 1, "", ""));

						manager.setValidSchema(false);
						createExcelRowsForDB(rowNo);

					}

				}

				System.out.println("updateMainThread() method called for the 2nd time");
				// After the parent update, the run's error count and local error list are reset
				// and the package is closed.
				boolean updated = updateMainThread(event);
				System.out.println("updated----------->" + updated);
				System.out.println(
						"Scrub Start Time -->" + startdate + "---------End Time ---------->" + new Date());
				manager.setErrorCount(0);
				errList.clear();
				pkg.close();
			} catch (Exception e) {

				e.printStackTrace();
				manager.setLastRow(true);
				System.out.println("inside Finally Catch----------------->");

				// If finishing fails, a rule-level error is stored when no rule was loaded, or a
				// column count mismatch when at most the header was read. In either case an error
				// row is written and the schema is marked invalid.
				if (manager.getRule() == null) {
					manager.setEachColumnInfo(
							getColumnInfo("NA", "", "Error!!! Please review the universe rule", "", "NA",
									"Rule Level", 1, "", ""));
				} else if (manager.getRowCount() <= 1) {
					manager.setEachColumnInfo(getColumnInfo("NA", "",
							"Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected",
							"", "NA", "Schema Level", 1, "", ""));

				}
				createExcelRowsForDB(1);
				manager.setValidSchema(false);
				System.out.println("updateMainThread() method called for the 3rd time");
				updateMainThread(event);
			}
		}
	}

	/**
	 * Validates one completed row from the manager's row data. Row 1 is the header: paired column
	 * groups are detected and checked, then schemaValidation compares the headers with the rules.
	 * Later rows go through content, business, timeliness and optional audit validation, and so
	 * does row 1 of text files while the schema is valid. Gaps in row numbers and blank rows are
	 * handled next, and the row is then batched or the batch flushed.
	 */
	public void validateRow(int rowNo) throws Exception {

		LOGGER.info("OOBScrubber_logger", "<<<<=============Cuser Landed on validateRow method=================>>>");
		boolean isValidRowForScrubbing = true;

		manager.setPrvRowNo(rowNo);
		Date today = new Date();
		int blankValCnt = 0;
		// curRowNo is the row now starting and rowNo the row being validated; they differ by more
		// than one when rows are missing.
		int curRowNo = manager.getRowCount();
		manager.initialEachColumnInfo();
		manager.initialNewEachColumnInfo();

		sheetName = manager.getSheetName();

		BasicDBList columnIndexs = manager.getAllColNames(); // example - [A,B,C,D,E,F]
		BasicDBList ColumnNameList = manager.getAllColHeaderNames(); // example - [Prefix,First Name,Doccode,Rep_State,Group,Segment]
		BasicDBList celAdrs = new BasicDBList();
		BasicDBList celVal = new BasicDBList();
		BasicDBObject rowData = manager.getRowData(); // example-{"A":"value","B":"value",...}
		BasicDBObject uniqueData = manager.getUniqCols(); // example-{"A":"No","B":"Yes","C":"Yes","D":"No","E":"No","F":"No"}
		BasicDBObject occurrence = manager.getoccurrence(); // example-{"A": "Single", "B": "Single", "C": "Single", "D":
															// "Single","E":
															// "MultiPaired", "F": "MultiPaired"}
		BasicDBObject colIndex = manager.getColIndex(); // example-{"A": 1,"B": 2,"C": 3,"D": 4,"E": 5,"F": 6}

		BasicDBList repetationColsHeader = new BasicDBList();
		BasicDBList repetationColsName = new BasicDBList();
		BasicDBList repetationColsIndex = new BasicDBList();

		boolean firstMultiPairCol = false;
		int firstMultiPairColAsciiVal = 0;

		// A row whose values are all null or empty is blank, and it is flagged unless
		// isBlankRowAllowed is true.
		if (rowData.size() > 0) {
			Boolean isABlankRow = true;
			for (String o : rowData.keySet()) {
				if (rowData.getString(o) != null && !rowData.getString(o).equals(""))
					isABlankRow = false;
			}

			if (isABlankRow && !manager.getInputData().getParameter("isBlankRowAllowed").equalsIgnoreCase("true")) {
				manager.setBlankRow(true);
			}
		}

		// Non-blank rows are always scrubbed; blank rows are scrubbed only when blank rows are
		// allowed.
		Boolean isSurubbingAllowed = manager.isBlankRow()
				? manager.getInputData().getParameter("isBlankRowAllowed").equalsIgnoreCase("true")
				: true;

		if (isSurubbingAllowed) {
			Set<String> colKeys = rowData.keySet();

			// Cells are taken in row data order, which keeps celAdrs (column letters) and celVal
			// (their values) aligned by index.
			for (String key : colKeys) {
				String[] cellKey = key.split("(?<=\\D)(?=\\d)");

				// Once the first paired column letter is met, that cell and every later header
				// cell are collected as repetition columns, because firstMultiPairCol never resets
				// within the row.
				if (manager.isMultiPaired() && cellKey[0].equals(manager.getMultiPairedCols().get(0))) {
					firstMultiPairCol = true;
				}

				celAdrs.add(cellKey[0]);

				String value = (String) rowData.get(key);
				if (value.equals("")) {
					blankValCnt++;
				}

				// Header values are upper-cased unless header case matters. All values are trimmed
				// unless whitespace is allowed.
				if (rowNo == 1) {
					value = manager.isHeaderCaseSensitive() ? value : value.toUpperCase();
					celVal.add(manager.isWhiteSpaceAllowed() ? value : value.trim());
					if (firstMultiPairCol == true) {
						repetationColsHeader.add(manager.isWhiteSpaceAllowed() ? value : value.trim());
						repetationColsName.add(cellKey[0]);
					}
				} else {
					celVal.add(manager.isWhiteSpaceAllowed() ? value : value.trim());
				}

			}

			// For data rows, each rule column absent from the row is inserted with an empty value
			// at its rule position. For example, with rules A, B, C and a row holding only A and
			// C, B is inserted at index 1.
			if (rowNo > 1) {
				// lets check if the all rule are available in the current row data
				for (int i = 0; i < columnIndexs.size(); i++) {
					String rulecolIndex = (String) columnIndexs.get(i);
					if (!celAdrs.contains(rulecolIndex)) {
						celAdrs.add(i, rulecolIndex);
						celVal.add(i, "");
						rowData.append(rulecolIndex, "");
					}
				}
			}

			if (rowNo == 1 && (manager.getExtension().equalsIgnoreCase("xlsx")
					|| manager.getExtension().equalsIgnoreCase("json"))) {

				// Pairing counts as present only when more header cells follow the first paired
				// column than there are paired rule columns. Otherwise pairing is turned off, and
				// the paired headers join the expected header list once, as plain columns.
				boolean isMultiPairedAvaliable = repetationColsHeader.size() > manager.getMultiPairedCols().size();
				if (!isMultiPairedAvaliable) {
					for (Object colHead : manager.getMultiPairedColsHeader()) {
						if (!ColumnNameList.contains(colHead))
							ColumnNameList.add(colHead);
					}
					manager.setAllColHeaderNames(ColumnNameList);
					manager.setMultiPaired(isMultiPairedAvaliable);
				}

				if (manager.isMultiPaired()) {
					String firstCol = manager.getMultiPairedCols().get(0).toString();

					// Repetition columns are numbered onward from the first paired column's index:
					// index 5 with 4 repeated headers gives 5, 6, 7 and 8.
					int firstMultiPairColIndex = Integer.parseInt(colIndex.get(firstCol).toString());
					for (int i = 0; i < repetationColsHeader.size(); i++) {
						repetationColsIndex.add(firstMultiPairColIndex++);
						// series number

					}

					// Letters beyond the rule columns are added as MultiPaired columns, so content
					// validation covers them too.
					for (Object col : repetationColsName) {
						if (!columnIndexs.contains(col)) {
							columnIndexs.add(col);
							occurrence.append(col.toString(), "MultiPaired");
						}
					}
					// An empty header in the paired area is a schema error and stops the header
					// collection.
					for (Object colHead : repetationColsHeader) {
						if (colHead.equals("")) {
							String eMsg = colHead.equals("") ? "Paired Column Header Missing"
									: "Column Name Repetition";
							manager.setEachColumnInfo(
									getColumnInfo("NA", "", eMsg, "", "NA", "Schema Level", 1, "", ""));
							manager.setValidSchema(false);
							break;
						}

						ColumnNameList.add(colHead);
					}

					for (int i = 0; i < repetationColsIndex.size(); i++) {
						colIndex.append(repetationColsName.get(i).toString(), repetationColsIndex.get(i));
					}

					// set all above value to manager
					manager.setoccurrence(occurrence);
					manager.setAllColNames(columnIndexs);
					manager.setAllColHeaderNames(ColumnNameList);
					manager.setColIndex(colIndex);

					manager.setRepetationColsHeader(repetationColsHeader);
					manager.setRepetationColsName(repetationColsName);
					manager.setRepetationColsIndex(repetationColsIndex);

					// Repeated headers must form whole groups: 6 headers for 2 paired columns
					// pass, while 5 give Column Pairing Mismatch. Whole groups are then checked by
					// chkSquPairCol, where an empty result means no error.
					if (repetationColsHeader.size() % manager.getMultiPairedCols().size() == 0
							&& manager.isValidSchema() == true) {
						BasicDBObject chkSquPairCol = chkSquPairCol();

						if (chkSquPairCol.equals(new BasicDBObject())) {
							// perform schema validation

							if (manager.isValidSchema() == true) {
								schemaValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo,
										sheetName, repetationColsHeader);
							}

						} else {

							manager.setEachColumnInfo(
									getColumnInfo("NA", "", chkSquPairCol.getString("errorMsg"), "", "NA",
											"Schema Level", 1, "", ""));
							manager.setValidSchema(false);

						}
					} else {
						if (manager.isValidSchema() == true) {

							manager.setEachColumnInfo(getColumnInfo("NA", "", "Column Pairing Mismatch", "",
									"NA", "Schema Level", 1, "", ""));

						}

						manager.setValidSchema(false);

					}
				} else { // m_pairing

					if (manager.isValidSchema() == true) {
						schemaValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, sheetName,
								repetationColsHeader);
					}

				}

				// If Colerrormetadata has just created yet we should fill the header one time
				// onlt
				if (manager.getColErrorDataCount().size() == 0) { // Putting col seq and col header name to colErrorMdata
																	// obj
					BasicDBObject colErrorDataCount = new BasicDBObject();
					int colHedIndx = 0;
					// Only FA universes have their per-column error table built here, after the
					// paired columns are final; other categories got theirs in parseExcel.
					if (manager.getUniverseCategory().equalsIgnoreCase("FA")) {
						for (Object colKeyName : manager.getAllColNames()) {
							String key = ((String) colKeyName + "("
									+ (String) manager.getAllColHeaderNames().get(colHedIndx) + ")");
							colErrorDataCount.append(key, new BasicDBObject());
							colHedIndx++;
						}
					}
					manager.setColErrorDataCount(colErrorDataCount);
				}

			} else {
				// For xlsx, row 1 never reaches this branch. For other file types it does, as long
				// as the schema is valid.
				if (rowNo > 1 || (!manager.getExtension().equalsIgnoreCase("xlsx")
						&& manager.isValidSchema())) {

					// CHECK FOR OUT OF SCOPE
					isValidRowForScrubbing = isValidRowForScrubbing(celVal, ColumnNameList, columnIndexs, celAdrs);

					// isValidRowForScrubbing is worked out first. For an out-of-scope row, JSON
					// script results are blanked in every pass, and contentValidation also blanks
					// plain-string results for cells that are present.
					contentValidation(columnIndexs, ColumnNameList, colIndex, celAdrs, celVal, rowNo, sheetName,
							uniqueData, isValidRowForScrubbing);

					// call business validation

					businessValidation(manager.getAllRowData(), isValidRowForScrubbing);

					// call TimelinessTest
					timelinessTestValidation(manager.getAllRowData(), isValidRowForScrubbing);

					// call auditBusinessValidation
					if (manager.getAuditValidationThread() != null
							&& !manager.getAuditValidationThread().equals(new BasicDBObject())) {
						// Audit scripts run only when auditValidationLogic is Yes, which requires
						// both audit dates.
						BasicDBObject auditValidationRecentData;
						auditValidationRecentData = (BasicDBObject) manager.getAuditValidationThread()
								.get("recentData");
						if (auditValidationRecentData.getString("auditValidationLogic").equalsIgnoreCase("Yes")) {
							auditBusinessValidation(manager.getAllRowData(), isValidRowForScrubbing);
						}
					}

					// Stored inverted, so true means the row was out of scope.
					manager.setOutOfScopeRowValidation(!isValidRowForScrubbing);
				}

			}

			// put single null error record if missing row error occours

			if ((curRowNo - rowNo) > 1 || blankValCnt == celAdrs.size()) {
				// This handles a jump of more than one row number, or a row where every value is
				// empty. With blank rows allowed, this row is stored and ErrorDataPush writes
				// Value Missing rows for each skipped number. Otherwise the row is flagged blank.
				if (manager.isValidSchema() == true) {

					if (manager.getInputData().getParameter("isBlankRowAllowed").equalsIgnoreCase("true")) {

						createExcelRowsForDB(rowNo);

						BasicDBList each100Row = manager.getEach100Row();

						ErrorDataPush(curRowNo, rowNo);

						manager.setEach100Row(each100Row);
					} else {
						manager.setBlankRow(true);
					}

				}

			}

		}

		// A schema-only pass ends after its first validated row. For xlsx, the cleared schema flag
		// sends the startElement call that triggered this validation into its stop branch.
		if (manager.getOperationType().equalsIgnoreCase("schema")) {
			manager.setValidSchema(false);
		}

		// A blank row is not stored; the waiting batch is flushed instead.
		if (manager.isBlankRow() == true) {
			insertExcelRowsInDB();
		} else {
			createExcelRowsForDB(rowNo);
		}

	}

	/**
	 * Decides whether a row is in scope, but only when scrubber.checkOutOfScope is true. Each
	 * column's data script runs on its value. If any script returns JSON whose hashTag equals
	 * scrubber.invalidHashtag, ignoring case, the row is out of scope and the loop stops. A script
	 * failure for one column is printed and skipped.
	 */
	public boolean isValidRowForScrubbing(BasicDBList celVal, BasicDBList ColumnNameList, BasicDBList columnIndexs,
			BasicDBList celAdrs) {
		boolean allowForScrubbing = true;
		// check invalidHashtag
		Properties props = StartUpInitializer.mongoConfigProp;
		String invalidHashtag = props.getProperty("scrubber.invalidHashtag") == null ? ""
				: props.getProperty("scrubber.invalidHashtag");
		String checkOutOfScope = props.getProperty("scrubber.checkOutOfScope") == null ? "false"
				: props.getProperty("scrubber.checkOutOfScope");
		if (checkOutOfScope.equalsIgnoreCase("true")) {

			for (int i = 0; i < columnIndexs.size(); i++) {

				String currentColumnIndex = (String) columnIndexs.get(i);
				String currentColHeader = (String) ColumnNameList.get(i);

				BasicDBObject allDataScript = manager.getAllDataScript();

				String dataScript = (String) allDataScript.get(currentColumnIndex);
				// Positions come from celAdrs, which validateRow aligned with the rule order.
				int index = celAdrs.indexOf(columnIndexs.get(i));

				String msg = "";
				String hashTag = "";

				try {
					String updateVal = celVal.get(index).toString();

					Object obj = executeDataValidationScript(updateVal.toString(), dataScript.toString(),
							currentColHeader);
					if (obj instanceof String) {
						msg = (String) obj;
					} else {
						JSONObject result = (JSONObject) obj;
						hashTag = result.containsKey("hashTag") ? (String) result.get("hashTag") : "";
					}

					if (hashTag.equalsIgnoreCase(invalidHashtag)) {
						allowForScrubbing = false;
						break; // breaking for loop
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} // for loop end
		}
		return allowForScrubbing;

	}

	/**
	 * Writes placeholder rows for row numbers skipped in the sheet. For previous row 4 and current
	 * row 7 it writes rows 5 and 6, each with a Value Missing data error for every rule column.
	 * The error-row flag makes createExcelRowsForDB store the raw column info and flush each
	 * placeholder row.
	 */
	public void ErrorDataPush(int curRowNo, int prvrowNo) {

		manager.initialEachColumnInfo();
		manager.initialEach100Row();

		for (int i = (prvrowNo + 1); i < curRowNo; i++) {
			manager.setErrorRow(true);
			BasicDBList ColumnHeader = manager.getAllColHeaderNames();
			BasicDBList ColumnSeq = manager.getAllColNames();
			BasicDBObject colIndex = manager.getColIndex();

			for (int j = 0; j < ColumnSeq.size(); j++) {
				String currentColHeader = (String) ColumnSeq.get(j);

				int currentColIndex = colIndex.getInt(currentColHeader);

				// adding NullValueError in other column
				manager.setEachColumnInfo(getColumnInfo(ColumnSeq.get(j).toString() + i, "", "Value Missing",
						currentColHeader, ColumnSeq.get(j).toString(), "Data Level", currentColIndex, "", ""));

			}

			try {
				createExcelRowsForDB(i);
				manager.initialEachColumnInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		manager.initialEachColumnInfo();
		manager.initialEach100Row();

	}

	/**
	 * Checks that repeated paired headers sit in consecutive columns and carry matching numeric
	 * suffixes, group by group. With paired headers NAME and PHONE, the sequence NAME 1, PHONE 1,
	 * NAME 2, PHONE 2 passes. While walking, it copies the paired rule's data script, business
	 * script and uniqueness flag to each repeated column letter. An empty result means every check
	 * passed; otherwise errorMsg holds the last error recorded.
	 */
	public BasicDBObject chkSquPairCol() {
		BasicDBObject ResultOfChkSquPairCol = new BasicDBObject();

		int pairCountChk = 0, curentColAsciiVal = 0, prvColAsciiVal = 0, curentAsciiValOf1stChar = 0,
				prvAsciiValOf1stChar = 0;

		// check sqauen Pair column are present or not*******************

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
			for (int i = 0; i < RepetationColsHeader.size(); i++) {

				String colHeaderName = manager.isHeaderCaseSensitive() ? RepetationColsHeader.get(i).toString()
						: RepetationColsHeader.get(i).toString().toUpperCase();

				// Splitting NAME 1 by the quoted header NAME gives an empty part and " 1", and the
				// second part is the suffix.
				String colNameArr[] = colHeaderName.split(Pattern.quote(manager.isHeaderCaseSensitive()
						? multiPairedColsHeader.get(pairCountChk).toString()
						: multiPairedColsHeader.get(pairCountChk).toString().toUpperCase()));

				String curentColName = multiPairedCols.get(pairCountChk).toString();

				String currentDataScript = multiPairedDataScript.getString(curentColName);
				String currentBusinessScript = multiPairedBusinessScript.getString(curentColName);
				String currentUniqColData = multiPairedUniqColData.getString(curentColName);

				// Column letters become character codes, so B is 66. For two letters such as AC,
				// the leading code is tracked separately and the second one is compared.
				char c[] = repetationColName.get(i).toString().toCharArray();
				if(c.length == 1) {
					curentColAsciiVal = c[0];
					curentAsciiValOf1stChar = 0;
				}else {

					curentAsciiValOf1stChar = c[0];
					curentColAsciiVal = c[1];
					// When the columns move from one letter to two, the first leading letter seen
					// is adopted, so Z followed by AA is accepted.
					if(prvAsciiValOf1stChar == 0 && curentAsciiValOf1stChar != 0) {
						prvAsciiValOf1stChar = curentAsciiValOf1stChar;
					}
				}

				// The first column counts as in sequence, because its predecessor is taken to be
				// one code lower.
				prvColAsciiVal = i == 0 ? curentColAsciiVal - 1 : prvColAsciiVal;
				prvAsciiValOf1stChar = i == 0 ? curentAsciiValOf1stChar : prvAsciiValOf1stChar;

				// A skipped letter, or a change of leading letter, ends the check at once with
				// Paired Column Header Missing.
				if(curentAsciiValOf1stChar != prvAsciiValOf1stChar || curentColAsciiVal > prvColAsciiVal+1) {
					ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg",
							"Paired Column Header Missing");
					return ResultOfChkSquPairCol;
				}

				// A may only follow Z, as in Z then AA; any other predecessor is an error.
				if (curentColAsciiVal == 65) {
					if (prvColAsciiVal != 90) {
						ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg",
								"Paired Column Header Missing");
						return ResultOfChkSquPairCol;
					} else {
						prvColAsciiVal = curentColAsciiVal;
						prvAsciiValOf1stChar = curentAsciiValOf1stChar;
					}

				} else {
					prvColAsciiVal = curentColAsciiVal;
					prvAsciiValOf1stChar = curentAsciiValOf1stChar;
				}

				allDataScript.append(repetationColName.get(i).toString(), currentDataScript);
				allBusinessScript.append(repetationColName.get(i).toString(), currentBusinessScript);
				UniqColData.append(repetationColName.get(i).toString(), currentUniqColData);

				manager.setAllDataScript(allDataScript);
				manager.setAllBusinessScript(allBusinessScript);
				manager.setUniqCols(UniqColData);

				// The suffix must equal the current group number, be at least two characters
				// including the space, and contain no double space. For group 2, NAME 2 passes,
				// while NAME2 and NAME 3 do not. A suffix that is not a number throws, and the
				// catch turns that into its own message.
				if (colNameArr.length == 2 && colNameArr[1].toString().length() >= 2
						&& pairColSeqChk == Integer.parseInt(colNameArr[1].trim())
						&& !colNameArr[1].contains("  ")) // space
				{
					if (!postfixChkList.contains(colNameArr[1])) {
						postfixChkList.add(colNameArr[1]);
					}
				} else {
					ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg",
							"Header Suffix Mismatch");
				}
				// At the end of each group, exactly one distinct suffix must have been seen; the
				// group counter then advances.
				if (multiPairedColsHeader.size() - 1 == pairCountChk) {
					pairCountChk = 0;

					if (postfixChkList.size() > 1 || postfixChkList.size() < 1) {
						ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg",
								"Column Sequence mismatch");
					}
					postfixChkList = new BasicDBList();
					pairColSeqChk++;
				} else {
					pairCountChk++;
				}
				
				curentColAsciiVal++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, most often a suffix that is not a number, is reported as PostFix must
			// be a number.
			ResultOfChkSquPairCol.append("squenPair", false).append("errorMsg", "PostFix must be a number");
		}
		return ResultOfChkSquPairCol;

	}

	// to validate schema - header
	public void schemaValidation(BasicDBList columnIndexs, BasicDBList ColumnNameList, BasicDBObject colIndex,
			BasicDBList celAdrs, BasicDBList celVal, int rowNo, String sheetName, BasicDBList repetationCols) {
		// Compares each header cell with its rule's header, column by column, but only when no
		// etl_status was sent and the header has as many cells as there are rule columns. Each
		// column gets one entry in the column info. A wrong or missing header gets a Schema Level
		// error and marks the schema invalid.
		int pairCountChk = 0;
		String etl_status = (manager.getInputData().getParameter("etl_status") == null) ? ""
				: manager.getInputData().getParameter("etl_status");
		if (etl_status.equals("")) {

			if (columnIndexs.size() == celAdrs.size()) {

				for (int i = 0; i < columnIndexs.size(); i++) {
					String currentIndexName = (String) columnIndexs.get(i);
					int currentColIndex = colIndex.getInt(currentIndexName);
					String currentColHeader = ColumnNameList.get(i).toString().trim();

					// A lone paired column may appear with a 1 suffix, so both NAME and NAME 1 are
					// accepted.
					String otherColHeaderName = ColumnNameList.get(i).toString().trim() + " 1";
					if (celAdrs.contains(columnIndexs.get(i)) && (celVal.get(i) != null && !celVal.get(i).equals(""))) {

						if (manager.isHeaderCaseSensitive() ? !celVal.get(i).toString().equals(currentColHeader)
								: !celVal.get(i).toString().equalsIgnoreCase(currentColHeader)) {
							// This branch applies when paired rules exist but pairing was turned
							// off for this file, so each paired header appears once.
							if (!manager.isMultiPaired() && manager.isMultiPairedSingleoccurrence()) {
								// a single occurrence of a paired column may carry the " 1" suffix
								if (manager.getoccurrence().getString(currentIndexName).equals("MultiPaired")
										&& celVal.get(i).toString().equalsIgnoreCase(otherColHeaderName)) {

									manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), "",
											currentColHeader, currentIndexName, "", i, "", ""));
								} else {
									// The cell text is HTML-escaped because the message is shown
									// as markup.
									String eMsg = manager.getMultiPairedCols().contains(currentIndexName)
											? "<b>" + currentColHeader + " or " + otherColHeaderName
													+ "</b>  should be present in place of  <b>" + StringEscapeUtils.escapeHtml4(celVal.get(i).toString())
													+ "</b>"
											: "<b>" + currentColHeader + "</b>  should be present in place of  <b>"
													+ StringEscapeUtils.escapeHtml4(celVal.get(i).toString()) + "</b>";

									manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), eMsg,
											ColumnNameList.get(i).toString(), currentIndexName, "Schema Level",
											currentColIndex, "", ""));
									manager.setValidSchema(false);
								}
							} else {
								manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(),
										"<b>" + currentColHeader + "</b>  should be present in place of  <b>"
												+ StringEscapeUtils.escapeHtml4(celVal.get(i).toString()) + "</b>",
										ColumnNameList.get(i).toString(), currentIndexName, "Schema Level",
										currentColIndex, "", ""));
								manager.setValidSchema(false);
							}

						} else if (manager.getoccurrence().getString(currentIndexName).equals("MultiPaired")) {

							boolean isContain = Pattern.compile(Pattern.quote(currentColHeader), Pattern.CASE_INSENSITIVE).matcher(celVal.get(i).toString()).find();

							if (!isContain) {
								manager.setEachColumnInfo(
										getColumnInfo("NA", celVal.get(i).toString(),
												"<b>" + currentColHeader
														+ "</b>  should be present in place of  <b>"
														+ StringEscapeUtils.escapeHtml4(celVal.get(i).toString()) + "</b>",
												ColumnNameList.get(i).toString(), currentIndexName, "Schema Level",

												currentColIndex, "", ""));
								manager.setValidSchema(false);
							} else {

								manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), "",
										currentColHeader, currentIndexName, "", i, "", ""));
							}
						} else {
							manager.setEachColumnInfo(getColumnInfo("NA", celVal.get(i).toString(), "",
									currentColHeader, currentIndexName, "", i, "", ""));
						}
					} else {
						// A header cell that is empty or absent is reported as Header Missing.
						manager.setValidSchema(false);
						manager.setEachColumnInfo(getColumnInfo("NA", "",
								"<b>" + ColumnNameList.get(i).toString() + "</b> Header Missing <b>",
								ColumnNameList.get(i).toString(), currentIndexName, "Schema Level", currentColIndex,
								"", ""));
					}
				}

			} else {

				// A header with a different number of cells than the rule columns yields one
				// schema error for the whole row.
				manager.setEachColumnInfo(getColumnInfo("NA", "",
						"Column count mismatch, verify that the universe is in a proper format, proper universe type, and universe year are selected",
						"", "NA", "Schema Level", 1, "", ""));

				manager.setValidSchema(false);

			}

		}

	}

	// to validate content
	public void contentValidation(BasicDBList columnIndexs, BasicDBList ColumnNameList, BasicDBObject colIndex,
			BasicDBList celAdrs, BasicDBList celVal, int rowNo, String sheetName, BasicDBObject uniqueData,
			boolean isValidRowForScrubbing) throws SAXException, NoSuchMethodException, ScriptException {
		// Runs the column rules over one data row in rule order. Each column is checked for
		// uniqueness first. A unique or non-unique-rule value then runs its data script, or is
		// reported as unreadable, and adds one column info entry. The method also flags rows with
		// more fields than rules, and stores the row as a letter-to-value map for the business,
		// timeliness and audit scripts.
		BasicDBObject newObj = new BasicDBObject();
		int blankColCount = 0;
		// dependencyUniqueCol Id updation
		BasicDBObject dependecyColKeyValues = new BasicDBObject();
		// Letters of every column that some unique column depends on, as gathered by
		// getRuleThread.
		BasicDBList allDependencyCols = (BasicDBList) manager.getDependencyUniqueCols().get("allDependencyCols");

		BasicDBObject uniqueCol_HashTag_Description = manager.getUniqueCol_HashTag_Description();

		System.out.println("uniqueCol_HashTag_Description=====>>>" + uniqueCol_HashTag_Description);

		for (int i = 0; i < columnIndexs.size(); i++) {
			boolean isUniqueValue = true;
			String currentColumnIndex = (String) columnIndexs.get(i);
			String newCellAdd = (String) columnIndexs.get(i) + rowNo;
			String CellAddress = newCellAdd;
			String currentColHeader = (String) ColumnNameList.get(i);
			BasicDBObject allDataScript = manager.getAllDataScript();

			String dataScript = (String) allDataScript.get(currentColumnIndex);
			int currentColIndex = (Integer) colIndex.get(currentColumnIndex);
			String currentUniqCol = uniqueData.getString(currentColumnIndex);
			String errorDescriptionForUniqCol = "";

			// getRuleThread creates an entry in uniqueCol_HashTag_Description for every unique
			// column, so the lookup here finds one.
			if (currentUniqCol.equalsIgnoreCase("Yes")) {
				BasicDBObject uniqueCol_HashTag_Desc = ((BasicDBObject) uniqueCol_HashTag_Description
						.get(currentColumnIndex)) != null
								? (BasicDBObject) uniqueCol_HashTag_Description.get(currentColumnIndex)
								: null;
				System.out.println("uniqueCol_HashTag_Desc=====>>>>" + uniqueCol_HashTag_Desc);
				errorDescriptionForUniqCol = (uniqueCol_HashTag_Desc.getString("errorDescriptionForUniqCol") != null)
						? uniqueCol_HashTag_Desc.getString("errorDescriptionForUniqCol")
						: "";
			}

			int index = celAdrs.indexOf(columnIndexs.get(i));

			// Dependency values are gathered as the loop walks the columns, so a unique column
			// sees only the values of dependency columns already visited in this row.
			if ((allDependencyCols != null) && allDependencyCols.contains(currentColumnIndex)) {
				dependecyColKeyValues.append(currentColumnIndex, celVal.get(index).toString());
			}

			// Values listed in the column's ignoringValues skip the uniqueness check; each list
			// item is trimmed first. For example, ignoringValues NA, N/A exempts cells holding NA
			// or N/A.
			if (currentUniqCol.equalsIgnoreCase("Yes") && index >= 0) {
				String ingoringValues = (manager.getIngoringValues().getString(columnIndexs.get(i).toString()) == null)
						? ""
						: manager.getIngoringValues().getString(columnIndexs.get(i).toString());
				String ingoringValuesArr[] = ingoringValues.split(",");
				ingoringValuesArr = StringUtils.stripAll(ingoringValuesArr);

				List<String> ingoringValuesList = Arrays.asList(ingoringValuesArr);
				if (!ingoringValuesList.contains(celVal.get(index).toString()))
					isUniqueValue = isUnquieCell(currentColumnIndex, celVal.get(index).toString(), CellAddress,
							currentColHeader, currentColIndex, dependecyColKeyValues, ingoringValuesList,
							errorDescriptionForUniqCol);

			}

			// A duplicate already got its error entry from isUnquieCell, so nothing more is added
			// for it, and it stays out of the row map.
			if (isUniqueValue) {

				if (celAdrs.contains(currentColumnIndex)) {

					newObj.append(celAdrs.get(index).toString(), celVal.get(index).toString());

					String msg = "";
					String hashTag = "";
					String errorId = "";

					try {
						String updateVal = celVal.get(index).toString();
						// On the last row, the manager's live list holds this row's unreadable
						// cells. Earlier rows use the copy taken in startElement before the reset.
						BasicDBList FormatingErrorList = (manager.isLastRow()
								? (BasicDBList) manager.getDateErrorList().clone()
								: (BasicDBList) tempDateErrList.clone());

						if (FormatingErrorList.contains(newCellAdd)) {

							updateVal = "Formatting Applied";
							msg = "This Field could not be Read";

						} else {

							Object obj = executeDataValidationScript(updateVal.toString(), dataScript.toString(),
									currentColHeader);
							// A plain string result is the message itself. A JSON result may carry
							// errorMsg, hashTag and errorId. For an out-of-scope row, all of these
							// are dropped.
							if (obj instanceof String) {
								if (isValidRowForScrubbing)
									msg = (String) obj;
								else
									msg = "";
							} else {
								JSONObject result = (JSONObject) obj;
								if (isValidRowForScrubbing) {
									msg = result.containsKey("errorMsg") ? (String) result.get("errorMsg") : "";
									hashTag = result.containsKey("hashTag") ? (String) result.get("hashTag") : "";
									errorId = result.containsKey("errorId") ? (String) result.get("errorId") : "";
								} else {
									msg = "";
									hashTag = "";
									errorId = "";
								}

							}

						}

						// An empty message or success means the cell passed; Script Error is
						// stored as a Data Level error like any other message.
						if (msg.equals("") || msg.equalsIgnoreCase("success")) {
							manager.setEachColumnInfo(getColumnInfo(CellAddress, updateVal, "", currentColHeader,
									currentColumnIndex, "", currentColIndex, hashTag, errorId));

						} else {

							if (msg.equals("Script Error")) {

								manager.setEachColumnInfo(getColumnInfo(CellAddress, updateVal, msg, currentColHeader,
										currentColumnIndex, "Data Level", currentColIndex, hashTag, errorId));
							} else {
								manager.setEachColumnInfo(getColumnInfo(CellAddress, updateVal, msg, currentColHeader,
										currentColumnIndex, "Data Level", currentColIndex, hashTag, errorId));
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						manager.setEachColumnInfo(getColumnInfo(CellAddress, celVal.get(index).toString(),
								"Script Error", currentColHeader, currentColumnIndex, "Data Level", currentColIndex,
								hashTag, errorId));
					}
				} else {

					// The column is absent from the row, so it is counted as blank and its script
					// runs with an empty value.
					blankColCount++;
					newObj.append((String) columnIndexs.get(i), "");
					// executing script for null value
					String msg = "";
					String hashTag = "";
					String errorId = "";

					try {
						Object obj = executeDataValidationScript("", dataScript.toString(), currentColHeader);

						if (obj instanceof String) {
							msg = (String) obj;
						} else {
							JSONObject result = (JSONObject) obj;
							if (isValidRowForScrubbing) {
								msg = result.containsKey("errorMsg") ? (String) result.get("errorMsg") : "";
								hashTag = result.containsKey("hashTag") ? (String) result.get("hashTag") : "";
								errorId = result.containsKey("errorId") ? (String) result.get("errorId") : "";
							} else {
								msg = "";
								hashTag = "";
								errorId = "";
							}

						}

						if (msg.equals("") || msg.equalsIgnoreCase("success")) {
							manager.setEachColumnInfo(getColumnInfo(CellAddress, "", "", currentColHeader,
									currentColumnIndex, "", currentColIndex, hashTag, errorId));
						} else {
							manager.setEachColumnInfo(getColumnInfo(CellAddress, "", msg, currentColHeader,
									currentColumnIndex, "Data Level", currentColIndex, hashTag, errorId));
						}
					} catch (Exception e) {
						e.printStackTrace();
						manager.setEachColumnInfo(getColumnInfo(CellAddress, "", "Script Error", currentColHeader,
								currentColumnIndex, "Data Level", currentColIndex, hashTag, errorId));
					}

				}

			}

		}

		// For example, rules A to E and a row with a value in G give 6 addresses against 5 rules,
		// which triggers the field count message.
		int totalColCnt = celAdrs.size() + blankColCount;
		int tempColIndex = (columnIndexs.size()) + 1;

		if (columnIndexs.size() < totalColCnt) {
			manager.setEachColumnInfo(getColumnInfo("NA", "", "Field Count exceeds the Header Count."
					+ "</br>" + "Header Count :" + columnIndexs.size() + ", Field Count :" + totalColCnt, "", "NA",
					"Data Level", tempColIndex, "", ""));
		} else if (manager.isExtraCol()) {

			// Text files flag extra fields while reading; the flag is cleared after it is reported
			// once.
			manager.setEachColumnInfo(getColumnInfo("NA", "", "Field Count exceeds the Header Count."
					+ "</br>" + "Header Count :" + columnIndexs.size() + ", Field Count :" + totalColCntOfTxt, "", "NA",
					"Data Level", tempColIndex, "", ""));
			manager.setExtraCol(false);
		}

		manager.setAllRowData(newObj);
	}

	/**
	 * Checks a unique column's value against the values already seen in this run, with the values
	 * of its dependency columns appended to form the key. For example, value X1 with dependencies
	 * A and B holding 10 and Y gives the key X1,10,Y. The first occurrence stores the key with its
	 * cell address. A repeat gets a Data Level error naming the first cell and returns false. If a
	 * dependency value is in the ignore list, no check is made and the value counts as unique.
	 */
	public boolean isUnquieCell(String currentColumnIndex, String CellValue, String CellAddress,
			String currentColHeader, int currentColIndex, BasicDBObject dependecyColKeyValues, List ingoringValuesList,
			String errorDescriptionForUniqCol) throws NoSuchMethodException, ScriptException {
		// the value is combined with the values of its dependency columns before the
		// duplicate lookup

		boolean isUnquieCell = true, isDependencyColContainIngoringVal = false;
		String newValue = CellValue;

		BasicDBObject obj = manager.getAllUniqHashObj();
		int parentThreadId = manager.getParentId();

		BasicDBList dependencyColsOfCurrentCol = ((manager.getDependencyUniqueCols()
				.get(currentColumnIndex) == null ? new BasicDBList()
						: (BasicDBList) manager.getDependencyUniqueCols().get(currentColumnIndex)));
		String dependencyColNames = "";

		if (dependencyColsOfCurrentCol.size() > 0) {

			for (Object cObj : dependencyColsOfCurrentCol) {
				String cellName = (String) cObj;

				String dependencyCellVal = dependecyColKeyValues.getString(cellName);

				if (ingoringValuesList.contains(dependencyCellVal)) {
					isDependencyColContainIngoringVal = true;
					break;
				}

				newValue = newValue + "," + dependencyCellVal;
				dependencyColNames = dependencyColNames + "," + cellName;

			}

		}

		// if dependancy values doesn't contain ignoring value perform for unique value

		if (isDependencyColContainIngoringVal != true) {
			String Script = "";

			String msg = "";
			String hashTagForUniquCol = "";

			BasicDBObject bdo = (BasicDBObject) obj.get(parentThreadId + "_" + currentColumnIndex);
			if (bdo.containsKey(newValue) == true) {

				// A stored address C4 splits into C and 4. With dependencies A and B, the column
				// part becomes C,A,B.
				String[] dupliocateCellAdd = bdo.get(newValue).toString().split("(?<=\\D)(?=\\d)");

				String duplicateErrorCellName = dependencyColsOfCurrentCol.size() > 0
						? (dupliocateCellAdd[0] + dependencyColNames)
						: (dupliocateCellAdd[0]);

				// Without a duplicate script the default message is used; otherwise the script's
				// string or JSON result supplies the message and hash tag.
				if (errorDescriptionForUniqCol.equalsIgnoreCase("")) {
					msg = "Duplicate Value<br> Value &nbsp;'" + newValue + "'&nbsp; is found in Column '"
							+ duplicateErrorCellName + "' Row '" + dupliocateCellAdd[1] + "'";

				} else {
					Script = errorDescriptionForUniqCol;
					System.out.println("Script===>>" + Script);
					Object evalObj = executeDuplicateErrorValidationScript(newValue, duplicateErrorCellName, Script,
							dupliocateCellAdd[1]);

					if (evalObj instanceof String) {
						msg = (String) evalObj;
					} else {
						JSONObject result = (JSONObject) evalObj;
						msg = result.containsKey("errorMsg") ? (String) result.get("errorMsg") : "";
						hashTagForUniquCol = result.containsKey("hashTag") ? (String) result.get("hashTag") : "";

					}

				}
				System.out.println("msg====>>" + msg);

				manager.setEachColumnInfo(getColumnInfo(CellAddress, CellValue, msg, currentColHeader,
						currentColumnIndex, "Data Level", currentColIndex, hashTagForUniquCol, ""));
				isUnquieCell = false;
			} else {
				// Only first occurrences are stored, so every later duplicate points at the first
				// cell.
				bdo.put(newValue, CellAddress);
			}
		}

		return isUnquieCell;

	}

	/**
	 * Wraps the stored script body in a function taking newValue, duplicateErrorCellName and
	 * dupliocateCellAdd, evaluates it on the manager's engine and calls it. A result containing a
	 * brace is parsed as JSON when possible. Anything thrown, including the cast failing on a
	 * non-string return value, yields Script Error.
	 */
	public Object executeDuplicateErrorValidationScript(String newValue, String duplicateErrorCellName,
			String duplicateErrorScript, String dupliocateCellAdd) throws ScriptException, NoSuchMethodException {
		Object result = "";
		try {
			String basicJavaScriptCode = "var myScript = new Object();myScript.executeScript = function (newValue,duplicateErrorCellName,dupliocateCellAdd) {";

			// The appended return gives an empty result when the body returns nothing.
			String TotalJavaScriptcode = basicJavaScriptCode + duplicateErrorScript + "return '';};";

			ScriptEngine engine = manager.getScriptEngine();

			if (!(engine instanceof Invocable)) {
				result = "Invoking methods is not supported.";
				return result;
			}

			Invocable inv = (Invocable) engine;

			engine.eval(TotalJavaScriptcode);
			Object myScript = engine.get("myScript");

			result = (String) inv.invokeMethod(myScript, "executeScript", newValue.toString(),
					duplicateErrorCellName.toString(), dupliocateCellAdd.toString());

			if (!result.equals("")) {
				if ((((String) result).indexOf("{")) > -1) {
					try {
						JSONParser parser = new JSONParser();
						result = (JSONObject) parser.parse((String) result);

					} catch (Exception e) {
						// not JSON, keep the plain message
					}

				}
			}

		} catch (Exception e) {

			System.out.println("Script Error at --->" + dupliocateCellAdd);

			result = "Script Error";
		}
		return result;
	}

	/**
	 * Runs each column's business script on the whole row, for columns that have a script and are
	 * not already in error. The row map gets legalEntityName from the audit settings so scripts
	 * can read it. An empty result becomes success. Any other message marks the column as a
	 * Business Logic Level error, counts it, and records the row number under that type. The
	 * updated entries are stored as the new column info, which createExcelRowsForDB uses for
	 * normal rows.
	 */
	public void businessValidation(BasicDBObject rowData, boolean isValidRowForScrubbing) {
		try {
			/* auditValidationThread with recentData */
			BasicDBObject auditValidationThread = manager.getAuditValidationThread();
			BasicDBObject auditValidationRecentData = (BasicDBObject) auditValidationThread.get("recentData");
			String legalEntityName = (String) auditValidationRecentData.get("legalEntity");

			bLogicErrorCount = manager.getbLogicErrorCount();
			BasicDBList newAllColInfo = new BasicDBList();

			// ruleId check for manipulate User error count
			BasicDBObject hashTagrowIdDeatsils = manager.getRowIdDeatsils();
			// Row numbers with a business-level error accumulate across the run under this key.
			HashSet rowIdSet = hashTagrowIdDeatsils.containsField("Business Logic Level")
					? (HashSet) hashTagrowIdDeatsils.get("Business Logic Level")
					: new HashSet<>();

			for (int i = 0; i < manager.getEachColumnInfo().size(); i++) {
				BasicDBObject SingleColInfo = (BasicDBObject) manager.getEachColumnInfo().get(i);

				boolean isError = SingleColInfo.getBoolean("isError");
				String colHeaderName = SingleColInfo.getString("colHeader");
				String colName = SingleColInfo.getString("excelColName");

				String businessScript = manager.getAllBusinessScript().getString(colName);

				String bScript = (businessScript == null) ? "" : businessScript;

				String errorMsg = "";
				String hashTag = "";
				String errorId = "";

				if (!bScript.equals("") && !isError) {

					rowData.append("legalEntityName", legalEntityName);
					Object obj = executeBusinessLogic(rowData, bScript);

					if (obj instanceof String) {
						errorMsg = (String) obj;
					} else {
						JSONObject result = (JSONObject) obj;
						if (isValidRowForScrubbing) {
							errorMsg = result.containsKey("errorMsg") ? (String) result.get("errorMsg") : "";
							hashTag = result.containsKey("hashTag") ? (String) result.get("hashTag") : "";
							errorId = result.containsKey("errorId") ? (String) result.get("errorId") : "";
						} else {
							errorMsg = "";
							hashTag = "";
							errorId = "";
						}
					}

					// Turning an empty result into success makes the stored description show that
					// the script ran and passed.
					errorMsg = errorMsg.equals("") ? "success" : errorMsg;

					SingleColInfo.put("errorDesc", errorMsg);
					// Hash tags are registered only for failures, through getHashTagList.
					SingleColInfo.put("hashTag", (errorMsg.equals("") || errorMsg.equalsIgnoreCase("success")) ? (new ArrayList())
							: getHashTagList(hashTag, errorMsg, SingleColInfo.getString("errorType")));
					SingleColInfo.put("errorId", errorId);

					if (!errorMsg.equalsIgnoreCase("success")) {
						bLogicErrorCount++;
						SingleColInfo.put("isError", true);
						SingleColInfo.put("errorType", "Business Logic Level");
						rowIdSet.add(manager.getPrvRowNo());
						hashTagrowIdDeatsils.append("Business Logic Level", rowIdSet);

					}

				}
				newAllColInfo.add(SingleColInfo);
			}

			// reset businessScript each column info
			manager.setbLogicErrorCount(bLogicErrorCount);
			manager.setNewEachColumnINfo(newAllColInfo);
			manager.setRowIdDeatsils(hashTagrowIdDeatsils);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Follows businessValidation's flow with the timeliness scripts. Failures become Timeliness
	 * Test errors, are added to the timeliness counter, and their row numbers are recorded under
	 * that type.
	 */
	public void timelinessTestValidation(BasicDBObject rowData, boolean isValidRowForScrubbing) {
		try {
			tnLogicErrorCount = manager.getTimelinessTestLogicErrorCount();
			BasicDBList newAllColInfo = new BasicDBList();

			// ruleId check for manipulate User error count
			BasicDBObject hashTagrowIdDeatsils = manager.getRowIdDeatsils();
			HashSet rowIdSet = hashTagrowIdDeatsils.containsField("Timeliness Test")
					? (HashSet) hashTagrowIdDeatsils.get("Timeliness Test")
					: new HashSet<>();

			for (int i = 0; i < manager.getEachColumnInfo().size(); i++) {
				BasicDBObject SingleColInfo = (BasicDBObject) manager.getEachColumnInfo().get(i);

				boolean isError = SingleColInfo.getBoolean("isError");
				String colHeaderName = SingleColInfo.getString("colHeader");
				String colName = SingleColInfo.getString("excelColName");

				String timelinessTestScript = manager.getAllTimelinessTestScript().getString(colName);

				String tnScript = (timelinessTestScript == null) ? "" : timelinessTestScript;

				String errorMsg = "";
				String hashTag = "";
				String errorId = "";

				if (!tnScript.equals("") && !isError) {

					Object obj = executeBusinessLogic(rowData, tnScript);

					if (obj instanceof String) {
						errorMsg = (String) obj;
					} else {
						JSONObject result = (JSONObject) obj;
						if (isValidRowForScrubbing) {
							errorMsg = result.containsKey("errorMsg") ? (String) result.get("errorMsg") : "";
							hashTag = result.containsKey("hashTag") ? (String) result.get("hashTag") : "";
							errorId = result.containsKey("errorId") ? (String) result.get("errorId") : "";
						} else {
							errorMsg = "";
							hashTag = "";
							errorId = "";
						}
					}

					errorMsg = errorMsg.equals("") ? "success" : errorMsg;

					SingleColInfo.put("errorDesc", errorMsg);
					SingleColInfo.put("errorId", errorId);

					SingleColInfo.put("hashTag", (errorMsg.equals("") || errorMsg.equalsIgnoreCase("success")) ? (new ArrayList())
							: getHashTagList(hashTag, errorMsg, SingleColInfo.getString("errorType")));

					if (!errorMsg.equalsIgnoreCase("success")) {
						bLogicErrorCount++;
						SingleColInfo.put("isError", true);
						SingleColInfo.put("errorType", "Timeliness Test");
						rowIdSet.add(manager.getPrvRowNo());
						hashTagrowIdDeatsils.append("Timeliness Test", rowIdSet);
						tnLogicErrorCount++;

					}

				}
				newAllColInfo.add(SingleColInfo);
			}

			// reset timelinessTestScript each column info
			manager.setTimelinessTestLogicErrorCount(tnLogicErrorCount);
			manager.setNewEachColumnINfo(newAllColInfo);
			manager.setRowIdDeatsils(hashTagrowIdDeatsils);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Follows the same flow for columns flagged auditBusinessLogicAvailable Yes that have an audit
	 * script. Failures become Audit Level errors and are counted in the audit counter.
	 */
	public void auditBusinessValidation(BasicDBObject rowData, boolean isValidRowForScrubbing) {
		try {
			/* auditValidationThread with recentData */
			BasicDBObject auditValidationThread = manager.getAuditValidationThread();
			BasicDBObject auditValidationRecentData = (BasicDBObject) auditValidationThread.get("recentData");
			String auditValidationStartDate = auditValidationRecentData.getString("auditStartDate");
			String auditValidationEndDate = auditValidationRecentData.getString("auditEndDate");

			auditBLogicErrorCount = manager.getAuditBLogicErrorCount();
			BasicDBList newAllColInfo = new BasicDBList();

			// ruleId check for manipulate User error count
			BasicDBObject hashTagrowIdDeatsils = manager.getRowIdDeatsils();
			HashSet rowIdSet = hashTagrowIdDeatsils.containsField("Audit Level")
					? (HashSet) hashTagrowIdDeatsils.get("Audit Level")
					: new HashSet<>();

			for (int i = 0; i < manager.getEachColumnInfo().size(); i++) {
				BasicDBObject SingleColInfo = (BasicDBObject) manager.getEachColumnInfo().get(i);

				boolean isError = SingleColInfo.getBoolean("isError");
				String colHeaderName = SingleColInfo.getString("colHeader");
				String colName = SingleColInfo.getString("excelColName");

				String hasAuditBusinessLogic = manager.getHasAuditBusinessLogicAll().getString(colName);
				String auditBusinessScript = (manager.getAllAuditBusinessScript().getString(colName) == null) ? ""
						: manager.getAllAuditBusinessScript().getString(colName);
				String errorMsg = "";
				String hashTag = "";
				String errorId = "";

				if (hasAuditBusinessLogic != null && hasAuditBusinessLogic.equalsIgnoreCase("Yes")
						&& !auditBusinessScript.equals("") && !isError) {

					// The audit dates are added to the row map so the audit script can read them
					// from row.
					rowData.append("auditValidationStartDate", auditValidationStartDate);
					rowData.append("auditValidationEndDate", auditValidationEndDate);
					Object obj = executeBusinessLogic(rowData, auditBusinessScript);

					if (obj instanceof String) {
						errorMsg = (String) obj;
					} else {
						JSONObject result = (JSONObject) obj;
						if (isValidRowForScrubbing) {
							errorMsg = result.containsKey("errorMsg") ? (String) result.get("errorMsg") : "";
							hashTag = result.containsKey("hashTag") ? (String) result.get("hashTag") : "";
							errorId = result.containsKey("errorId") ? (String) result.get("errorId") : "";
						} else {
							errorMsg = "";
							hashTag = "";
							errorId = "";
						}
					}

					errorMsg = errorMsg.equals("") ? "success" : errorMsg;

					SingleColInfo.put("errorDesc", errorMsg);
					SingleColInfo.put("errorId", errorId);

					SingleColInfo.put("hashTag", (errorMsg.equals("") || errorMsg.equalsIgnoreCase("success")) ? (new ArrayList())
							: getHashTagList(hashTag, errorMsg, SingleColInfo.getString("errorType")));

					if (!errorMsg.equalsIgnoreCase("success")) {
						auditBLogicErrorCount++;
						SingleColInfo.put("isError", true);
						SingleColInfo.put("errorType", "Audit Level");
						rowIdSet.add(manager.getPrvRowNo());
						hashTagrowIdDeatsils.append("Audit Level", rowIdSet);

					}

				}
				newAllColInfo.add(SingleColInfo);
			}

			// reset businessScript each column info
			manager.setAuditBLogicErrorCount(auditBLogicErrorCount);
			manager.setNewEachColumnINfo(newAllColInfo);
			manager.setRowIdDeatsils(hashTagrowIdDeatsils);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * SAX may split one text node across several calls, so the pieces are appended; startElement
	 * clears the buffer.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		lastContents += new String(ch, start, length);
	}

	/**
	 * Creates a SAX reader that does not resolve external general or parameter entities, and
	 * attaches a fresh handler sharing this manager.
	 */
	public XMLReader fetchSheetParser(SharedStringsTable sst, StylesTable st)
			throws SAXException, ParserConfigurationException {
		XMLReader parser = XMLReaderFactory.createXMLReader();
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ContentHandler handler = new ScrubberService(sst, st, manager);
		parser.setContentHandler(handler);
		return parser;
	}

	/**
	 * Wraps the current row's column results into a thread document and adds it to the manager's
	 * batch. It works out the stored row id and totals the row's errors through checkRowError. It
	 * keeps JSON results and schema operation results where they are needed, and records the row
	 * as clean or in error. Finally it decides whether the batch must be flushed.
	 */
	public void createExcelRowsForDB(int rowNo) throws Exception {

		String newrowNo = "";
		int latestRowNo = 0;

		if (manager.getExtension().equalsIgnoreCase("xlsx")) {
			// For xlsx the header is row 1 and gets row id 0, while data row 5 keeps id 5. Other
			// sources use the row number as given.
			newrowNo = (rowNo - 1) <= 0 ? "NA" : String.valueOf((rowNo - 1));

			try {
				latestRowNo = Integer.parseInt(newrowNo) + 1;
			} catch (Exception e) {
				System.out.println("Row no is not an integer");
			}
		} else {
			newrowNo = String.valueOf((rowNo));
			latestRowNo = Integer.parseInt(newrowNo);
		}
		inputData = manager.getInputData();

		BasicDBObject recentData = new BasicDBObject();

		int parentId = Integer.parseInt(inputData.getParameter("parentId") == null ? "0"
				: inputData.getParameter("parentId"));
		recentData.put("parentId", parentId);
		recentData.put("sheetName", manager.getSheetName());

		if (newrowNo.equals("NA"))
			recentData.put("rowId", 0);
		else
			recentData.put("rowId", latestRowNo);

		// The header row and error rows store the raw column info; other rows store the version
		// updated by the business, timeliness and audit passes.
		if (rowNo <= 1) {
			recentData.put("dataGrid", manager.getEachColumnInfo());
		} else if (manager.isErrorRow()) {
			recentData.put("dataGrid", manager.getEachColumnInfo());
		} else {
			recentData.put("dataGrid", manager.getNewEachColumnINfo());
		}
		recentData.put("fileName", manager.getUniveraseFileName());
		recentData.put("universeCategory", manager.getUniverseCategory());
		recentData.put("universeType", manager.getUniverseType());
		recentData.put("universeYear", manager.getUniverseYear());
		recentData.put("outOfScopeRowValidation", manager.getOutOfScopeRowValidation());
		recentData.put("isPending", "true");
		// checkRowError must run before the next two lines, because it sets the per-row column
		// counts and the row error total they read.
		recentData.put("hasError", checkRowError(latestRowNo));
		recentData.put("colWiseErrorCount", manager.getColWiseErrorCountPerRow());
		recentData.put("errorCount", manager.gettError()); // for single Row
		recentData.put("userId", manager.getUserId());
		recentData.put("userName", manager.getUserName());
		recentData.put("allErrorCount", manager.getRowWiseAllErrorCount());
		// Row-wise counts are reset so the next row starts from zero.
		manager.initRowWiseErrorCount();

		BasicDBObject configData = new BasicDBObject();

		inputData.setParameter("bundleId", "2025");
		BasicDBObject dataObj = new BasicDBObject();
		dataObj.put("infoData", recentData);
		dataObj.put("configData", configData);
		dataObj.put("title", "SurubberTemplate");
		dataObj.put("about", "");
		dataObj.put("name", "SurubberTemplate");
		dataObj.put("recipients", "");
		dataObj.put("singleTon", true);
		dataObj.put("isPublicThread", true);
		dataObj.put("id", "100003");

		// When a data pass was seeded with schema errors, the first row built is not batched, and
		// clearing the flag lets later rows through.
		if (manager.isSchemaRowInstred() == false) {
			manager.setEach100Row(dataObj);
		} else {
			manager.setSchemaRowInstred(false);
			manager.initialEachColumnInfo();
			manager.initialNewEachColumnInfo();
		}

		// JSON requests keep every row's column results keyed by row id, for the response and for
		// the callback.
		if (manager.getExtension().equals("json")) {
			BasicDBObject tempObj = manager.getStoreAllRowData();
			tempObj.append(Integer.toString(recentData.getInt("rowId")), recentData.get("dataGrid"));
			manager.setStoreAllRowData(tempObj);
		}

		// In a schema pass, each column's aggregated counts are cloned, tagged with their key as
		// columnName, and returned with this row.
		if (manager.getOperationType().equalsIgnoreCase("schema")) {

			BasicDBList aggregateErrorCountInColWiseArr = new BasicDBList();
			for (Object headerKey : manager.getColErrorDataCount().keySet()) {
				BasicDBObject temp = new BasicDBObject();
				BasicDBObject colWiseError = (BasicDBObject) manager.getColErrorDataCount().get(headerKey);
				temp = (BasicDBObject) colWiseError.clone();
				temp.append("columnName", headerKey);
				aggregateErrorCountInColWiseArr.add(temp);

			}

			manager.setSchemaOpreationRes(recentData
					.append("aggregateErrorCountInColWiseArr", aggregateErrorCountInColWiseArr)
					.append("aggregateErrorCountInColWise", manager.getColErrorDataCount()));
		}

		// Header rows, with id 0, are not counted as clean or error records.
		if (recentData.getInt("rowId") != 0) {
			BasicDBObject hashTagrowIdDeatsils = manager.getRowIdDeatsils();
			HashSet cleanRecordRowIdSet = hashTagrowIdDeatsils.containsField("cleanRecordRowIdSet")
					? (HashSet) hashTagrowIdDeatsils.get("cleanRecordRowIdSet")
					: new HashSet<>();
			HashSet errorRecordRowIdSet = hashTagrowIdDeatsils.containsField("errorRecordRowIdSet")
					? (HashSet) hashTagrowIdDeatsils.get("errorRecordRowIdSet")
					: new HashSet<>();

			if (recentData.getBoolean("hasError")) {
				errorRecordRowIdSet.add(recentData.getInt("rowId"));
			} else {
				cleanRecordRowIdSet.add(recentData.getInt("rowId"));
			}
			hashTagrowIdDeatsils.append("cleanRecordRowIdSet", cleanRecordRowIdSet);
			hashTagrowIdDeatsils.append("errorRecordRowIdSet", errorRecordRowIdSet);
			// upadate manager rowIdDetail
			manager.setRowIdDeatsils(hashTagrowIdDeatsils);

		}

		// Rows are batched until 100 are waiting. The batch is written when full, on the last row,
		// when the schema is invalid or the row blank, and straight after any error row.
		if (manager.getEach100Row().size() < 100 && manager.isLastRow() == false && manager.isValidSchema() == true
				&& manager.isBlankRow() == false) {

			if (manager.isErrorRow()) {
				insertExcelRowsInDB();
				manager.setErrorRow(false);
			}

		} else {
			insertExcelRowsInDB();
		}
	}

	/**
	 * Writes the batch in one call and empties it, except in schema passes, which store no rows.
	 * Failures are rethrown as java.lang.Error, which catch (Exception) blocks in callers do not
	 * intercept.
	 */
	public void insertExcelRowsInDB() {
		try {
			if (!manager.getOperationType().equals("schema")) {
				inputData = manager.getInputData();
				if (manager.getEach100Row().size() > 0) {
					inputData.setParameter("allTemplateData", manager.getEach100Row().toString());
					inputData.setParameter("httpResponseDisabled", "true");
					MongoDBManager.getInstance().insertManyIntoCollection("thread", manager.getEach100Row());
					System.out.println("***********************Row Inserted*************************");
				}

				manager.initialEach100Row();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Thread Not Inserted..." + e.toString());
			throw new Error("Thread Not Inserted..." + e.toString());
		}

	}

	/**
	 * Writes the run's totals to the pending parent thread found by parentId, then writes the
	 * row-id, hash tag and column error details in separate updates. It may generate an error
	 * summary workbook, then sets the scrubbing status, copying key fields to a super parent
	 * thread when one is named. Schema passes skip all of this and return false. Otherwise the
	 * returned flag is the result of the last update made.
	 */
	public boolean updateMainThread(ActionEvent event) {
		System.out.println("<<<<<<===================Curser coming to updateMainThread=================>>>>>");
		boolean updated = false;
		if (!manager.getOperationType().equalsIgnoreCase("schema")) {
			BasicDBObject update = new BasicDBObject();
			try {
				Calendar cal = Calendar.getInstance();
				String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
				int totalRowCount = manager.getRowCount();
				System.out.println("totalRowCount=============>" + totalRowCount);

				// For xlsx the header row is not counted, so a sheet whose last row is 11 reports
				// 10 rows.
				if (manager.getExtension().equalsIgnoreCase("xlsx"))
					totalRowCount = manager.getRowCount() - 1;

				int parentId = Integer.parseInt(inputData.getParameter("parentId"));
				DBObject match = new BasicDBObject().append("bundleId", 2024).append("recentData.isPending", "true")
						.append("id", parentId);

				BasicDBObject currentDataOfParentThread = MongoDBManager.getInstance().findOne(match,
						"thread");
				BasicDBObject currentRecentDataOfParentThread = (BasicDBObject) currentDataOfParentThread
						.get("recentData");
				BasicDBObject set = new BasicDBObject();

				String parentThreadUpdateStatus = (manager.isValidSchema() == true
						&& !Boolean.parseBoolean(manager.getInputData().getParameter("isAutoPublish"))
						&& manager.getInputData().getParameter("etl_status") != null
						&& !manager.getUniverseType().equalsIgnoreCase("RCT-N")
						&& !manager.getUniverseType().equalsIgnoreCase("RCT-P"))
								? (manager.getIsEtlReqForDataPooling() == true ? "true" : "false")
								: "false";

				update.append("recentData.isPending", "true");
				update.append("recentData.isScrubbingFinish", "true");
				update.append("recentData.errorCount", manager.getErrorCount());
				update.append("recentData.rowCount", totalRowCount);
				update.append("recentData.actualErrorCount", manager.getErrorCount());
				update.append("recentData.actualRowCount", totalRowCount);
				update.append("recentData.schemaErrorCount", manager.getSchemaErrorCount());
				update.append("recentData.bLogicErrorCount", manager.getbLogicErrorCount());
				update.append("recentData.timelinessTestLogicErrorCount", manager.getTimelinessTestLogicErrorCount());
				update.append("recentData.dataErrorCount", manager.getDataErrorCount());
				update.append("recentData.AuditLogicErrorCount", manager.getAuditBLogicErrorCount());

				// The empty key is dropped before the row-id details are written.
				manager.getRowIdDeatsils().remove("");
				update.append("recentData.isSchemaValidationComplete", true);
				update.append("recentData.sheetName", manager.getSheetName());
				update.append("recentData.isDataValidationComplete", !manager.getOperationType().equals("schema"));

				set.put("$set", update);

				BasicDBList aggregateErrorCountInColWiseArr = new BasicDBList();
				// Column error entries are pushed when 200000 have been gathered, or when the last
				// key is reached. With 3 columns, one push of 3 entries happens.
				int counter = 0, totalCounter = 0;
				int totalSize = manager.getColErrorDataCount().size();

				for (Object headerKey : manager.getColErrorDataCount().keySet()) {
					BasicDBObject temp = new BasicDBObject();
					BasicDBObject colWiseError = (BasicDBObject) manager.getColErrorDataCount().get(headerKey);
					temp = (BasicDBObject) colWiseError.clone();
					temp.append("columnName", headerKey);
					aggregateErrorCountInColWiseArr.add(temp);

					counter++;
					totalCounter++;

					if (counter == 200000) {

						counter = 0;
						setAggregateErrorCountInColWiseArr(aggregateErrorCountInColWiseArr, updated, match);

					} else if (totalCounter == totalSize) {
						setAggregateErrorCountInColWiseArr(aggregateErrorCountInColWiseArr, updated, match);
					}

				}

				updated = MongoDBManager.getInstance().update(match, set, false, true, "thread");
				BasicDBObject updateAggregateErrorCountInColWise = new BasicDBObject()
						.append("recentData.rowIdDetails", manager.getRowIdDeatsils());
				BasicDBObject setAggregateErrorCountInColWise = new BasicDBObject();
				setAggregateErrorCountInColWise.put("$set", updateAggregateErrorCountInColWise);

				updated = MongoDBManager.getInstance().update(match, setAggregateErrorCountInColWise, false, true,
						"thread");

				/** Set Parent Hash Tag details **/

				BasicDBObject updatehashTagCountDetails = new BasicDBObject().append("recentData.hashTagCountDetails",
						manager.getHashTagCountDetails());

				BasicDBObject sethashTagCountDetails = new BasicDBObject();
				sethashTagCountDetails.put("$set", updatehashTagCountDetails);

				updated = MongoDBManager.getInstance().update(match, sethashTagCountDetails, false, true, "thread");

				BasicDBObject updaterowIdDetails = new BasicDBObject().append("recentData.rowIdDetails",
						manager.getRowIdDeatsils());

				BasicDBObject setrowIdDetails = new BasicDBObject();
				setrowIdDetails.put("$set", updaterowIdDetails);

				updated = MongoDBManager.getInstance().update(match, setrowIdDetails, false, true, "thread");

				BasicDBObject updatenewRowIdDetails = new BasicDBObject().append("recentData.newRowIdDetails",
						convertRowIdsListToString(manager.getRowIdDeatsils()));

				BasicDBObject setnewRowIdDetailsils = new BasicDBObject();
				setnewRowIdDetailsils.put("$set", updatenewRowIdDetails);

				updated = MongoDBManager.getInstance().update(match, setnewRowIdDetailsils, false, true, "thread");

				// update super parent detais if have superParentId in inputData obj
				if (manager.getInputData().getString("superParentId") != null
						&& !manager.getInputData().getString("superParentId").equals("")) {
					// The super parent receives the same totals and is matched by id alone.
					BasicDBObject superParentUpdateObj = new BasicDBObject("recentData.isPending", "true");

					superParentUpdateObj.append("recentData.isScrubbingFinish", "true")
							.append("recentData.errorCount", manager.getErrorCount())
							.append("recentData.rowCount", totalRowCount)
							.append("recentData.actualErrorCount", manager.getErrorCount())
							.append("recentData.actualRowCount", totalRowCount)
							.append("recentData.schemaErrorCount", manager.getSchemaErrorCount())
							.append("recentData.bLogicErrorCount", manager.getbLogicErrorCount())
							.append("recentData.timelinessTestLogicErrorCount",
									manager.getTimelinessTestLogicErrorCount())
							.append("recentData.dataErrorCount", manager.getDataErrorCount())
							.append("recentData.AuditLogicErrorCount", manager.getAuditBLogicErrorCount())
							.append("recentData.sheetName", manager.getSheetName())
							.append("recentData.isSchemaValidationComplete", true)
							.append("recentData.isDataValidationComplete",
									!manager.getOperationType().equals("schema"));
					MongoDBManager
							.getInstance().update(
									new BasicDBObject("id",
											Integer.parseInt(manager.getInputData().getString("superParentId"))),
									new BasicDBObject("$set", superParentUpdateObj), false, true, "thread");
				}

				/** auto submit/save by call etl service again **/

				if (manager.getIsEtlReqForDataPooling() && !Boolean.parseBoolean(manager.getInputData().getParameter("isAutoPublish"))) {
					// With ETL for data pooling and no auto publish, ETL is called again after
					// scrubbing, except for RCT-N and RCT-P.
					if (!manager.getUniverseType().equalsIgnoreCase("RCT-N")
							&& !manager.getUniverseType().equalsIgnoreCase("RCT-P")) {
						System.out.println("Call ETL again===============================================================>");

						manager.callETLService(manager.getInputData(), false, 0, manager.getUserId());
					}

				}

				// Total records for the summary are the row count just written to the parent.
				int Total_Records = ((Integer) update.get("recentData.actualRowCount"));
				Properties props = StartUpInitializer.mongoConfigProp;
				String filePath = props.getProperty("scrubber.errorSummeryExcelsheet") != null
						? props.getProperty("scrubber.errorSummeryExcelsheet")
						: "";

				// The summary workbook is generated only when scrubber.errorSummeryExcelsheet is
				// configured.
				if (!filePath.equals("")) {
					generateErrorSummeryExcelWhileScrubbing(event, Total_Records, filePath, parentId);

				}

				BasicDBObject scrubbingStatus = new BasicDBObject()
						.append("recentData.scrubbingStatus",
								manager.getOperationType().equals("schema") ? "Scrubbing..." : "Scrubbed")
						.append("recentData.errorSummeryExcelsheetPath", filePath);

				BasicDBObject scrubbingStatusObj = new BasicDBObject();
				scrubbingStatusObj.put("$set", scrubbingStatus);

				updated = MongoDBManager.getInstance().update(match, scrubbingStatusObj, false, true, "thread");
				
				// update superParent if avalible
				if (manager.getInputData().getString("superParentId") != null
						&& !manager.getInputData().getString("superParentId").equals("")) {
					BasicDBObject superParentUpdateObject = new BasicDBObject("recentData.isPending", "true");

					superParentUpdateObject.append("recentData.isScrubbingFinish", "true")
							.append("recentData.errorSummeryExcelsheetPath", filePath)
							.append("recentData.scrubbingStatus", (manager.getOperationType().equals("schema") ? "Scrubbing..." : "Scrubbed"));

					MongoDBManager
							.getInstance().update(
									new BasicDBObject("id",
											Integer.parseInt(manager.getInputData().getString("superParentId"))),
									new BasicDBObject("$set", superParentUpdateObject), false, true, "thread");
				}

			} catch (IOException e) {
				e.printStackTrace();

			}
		}
		return updated;
	}

	/**
	 * $push with $each appends every entry of the list to the parent's
	 * aggregateErrorCountInColWiseArr array in one update.
	 */
	public void setAggregateErrorCountInColWiseArr(BasicDBList aggregateErrorCountInColWiseArr, boolean updated,
			DBObject match) {
		BasicDBObject eachErr = new BasicDBObject().append("$each", aggregateErrorCountInColWiseArr);

		BasicDBObject updateaggregateErrorCountInColWiseArr = new BasicDBObject()
				.append("recentData.aggregateErrorCountInColWiseArr", eachErr);
		BasicDBObject setaggregateErrorCountInColWiseArr = new BasicDBObject();
		setaggregateErrorCountInColWiseArr.put("$push", updateaggregateErrorCountInColWiseArr);

		updated = MongoDBManager.getInstance().update(match, setaggregateErrorCountInColWiseArr, false, true,
				"thread");

	}

	/**
	 * Collects the totals and per-hash-tag figures for the error summary workbook and passes them
	 * to the manager as event parameters. Clean records are counted from the row ids that
	 * createExcelRowsForDB recorded as clean.
	 */
	public void generateErrorSummeryExcelWhileScrubbing(ActionEvent event, int Total_Records, String filePath,
			int parentId) throws IOException {

		BasicDBObject errorExcelSheetDetails = new BasicDBObject();
		BasicDBObject errorHashTagExcelSheetDetails = new BasicDBObject();

		String total_Records = Integer.toString(Total_Records);

		int Total_Errors = manager.getErrorCount();
		String total_errors = Integer.toString(Total_Errors);

		BasicDBObject hashTagrowIdDeatsils = manager.getRowIdDeatsils();

		HashSet cleanRecordRowIdSet = hashTagrowIdDeatsils.containsField("cleanRecordRowIdSet")
				? (HashSet) hashTagrowIdDeatsils.get("cleanRecordRowIdSet")
				: new HashSet<>();

		int Total_Clean_Records = cleanRecordRowIdSet.size();

		String total_Clean_Records = Integer.toString(Total_Clean_Records);

		errorExcelSheetDetails.append("Total Records", total_Records);

		errorExcelSheetDetails.append("Total Errors", total_errors);

		errorExcelSheetDetails.append("Total Clean Records", total_Clean_Records);

		BasicDBObject rowIdDeatsils = manager.getRowIdDeatsils();

		Set<String> headerKeySet_1;

		headerKeySet_1 = rowIdDeatsils.keySet();

		BasicDBObject HashTagCountDetails = manager.getHashTagCountDetails();
		Set<String> headerKeySet = HashTagCountDetails.keySet();

		for (String header : headerKeySet) {

			Object value = HashTagCountDetails.get(header);

			String value_1 = null;
			// Each hash tag's value becomes count_rows, taken from a row-id key that contains the
			// tag name; for example, 7 hits across 3 rows gives 7_3. The entry is rewritten on
			// every inner pass, so it ends with the last matching key's figure, or null when no
			// key matches.
			for (String header_1 : headerKeySet_1) {

				if (header_1.contains(header)) {
					HashSet<String> rowImpacted = (HashSet) rowIdDeatsils.get(header_1);
					int noOfRowImpacted = rowImpacted.size();

					String no_of_row_impacted = Integer.toString(noOfRowImpacted);
					System.out.println("no_of_row_impacted======>>>>>" + no_of_row_impacted);

					value_1 = value + "_" + no_of_row_impacted; // hashTag is used as key of errorHashTagExcelSheetDetails
																// & the value attached to it has dual (value,
																// no_of_row)

				}

				errorHashTagExcelSheetDetails.append(header, value_1);

			}

		}

		// These parameters ask for every row and every rule type, with no response to the caller.
		event.setParameter("filePath", filePath);
		event.setParameter("parentThreadId", String.valueOf(parentId));
		event.setParameter("searchingType", "all");
		event.setParameter("rowIds", new BasicDBList().toString());
		event.setParameter("errType", "Rule Type");
		event.setParameter("errorName", "");
		event.setParameter("filteredRuleType", new BasicDBList().toString());
		event.setParameter("filteredHashTagList", new BasicDBList().toString());
		event.setParameter("errorExcelSheetDetails", errorExcelSheetDetails.toString());
		event.setParameter("errorHashTagExcelSheetDetails", errorHashTagExcelSheetDetails.toString());
		event.setParameter("responseRequiredFlag", "No"); // used for check if we are response required for
															// scrubbedFileSaveDirectory or not , type = Yes or NO

		manager.generateNewSourceFileWithErrorAndComment(event);

	}

	/**
	 * Counts the current row's errors from its column info, adding each to the run-wide error
	 * count and to the row's own total. For a named column, the aggregate keyed letter(HEADER), or
	 * else just the letter, has its error type count raised and the row appended to errorRowArr.
	 * For example, B(NAME) holding Data Level 2 and rows [3, 5] becomes Data Level 3 and [3, 5, 8]
	 * after an error in row 8. Returns whether the row had any error.
	 */
	public boolean checkRowError(int latestRowNo) {

		boolean isErr = false;
		int tError = 0;
		manager.settError(tError);

		BasicDBObject colWiseErrorCount = manager.getColErrorDataCount();
		BasicDBObject colWiseErrorCountPerRow = new BasicDBObject();
		BasicDBObject currentRowColError = new BasicDBObject();

		for (Object columnObj : manager.getEachColumnInfo()) {

			// Read inside the loop so each increment builds on the value stored by the previous
			// one.
			int errorCount = manager.getErrorCount();

			// set TError count(count error in current row)

			BasicDBObject colObj = (BasicDBObject) columnObj;

			if (colObj.getBoolean("isError")) {
				errorCount++;
				tError++;
				manager.setErrorCount(errorCount);
				manager.settError(tError);
				isErr = true;

				if (!colObj.getString("excelColName").equals("NA")) {

					String currentExcelColName = colObj.getString("excelColName");
					String currentErrType = colObj.getString("errorType");
					String currentColHeaderName = colObj.getString("colHeader");

					BasicDBObject currentColErrObj;

					currentColErrObj = (BasicDBObject) ((colWiseErrorCount.get(
							currentExcelColName + "(" + currentColHeaderName + ")") == null)
									? colWiseErrorCount.get(currentExcelColName)
									: colWiseErrorCount.get(currentExcelColName + "(" + currentColHeaderName + ")"));

					int currentErrTypeErrCnt = (currentColErrObj.get(currentErrType) != null)
							? currentColErrObj.getInt(currentErrType) + 1
							: 1;

					BasicDBList errorRowArr = (currentColErrObj.get("errorRowArr") != null)
							? (BasicDBList) currentColErrObj.get("errorRowArr")
							: new BasicDBList();

					errorRowArr.add(latestRowNo);

					currentColErrObj.append(currentErrType, currentErrTypeErrCnt);
					currentColErrObj.append("errorRowArr", errorRowArr);
					currentColErrObj.append("excelColName", currentExcelColName);
					currentColErrObj.append("colHeaderName", currentColHeaderName);

					colWiseErrorCountPerRow.append(currentExcelColName + "(" + currentColHeaderName + ")",
							currentColErrObj);
					currentRowColError.append(
							colObj.getString("excelColName") == null ? "NA" : colObj.getString("excelColName"), 1);

				}

			}
		}

		manager.setColWiseErrorCountPerRow(currentRowColError);

		// The per-row updates are merged back into the run-wide table under their letter(HEADER)
		// keys.
		colWiseErrorCount.putAll(colWiseErrorCountPerRow.toMap());

		manager.setColErrorDataCount(colWiseErrorCount);

		manager.setError(isErr);
		return isErr;

	}

	/**
	 * Builds one column result entry. As a side effect, it raises the schema or data error counter
	 * according to the error type, whatever the message. A column counts as in error only when its
	 * message is neither empty nor success. Hash tags are registered only for entries that carry
	 * an error type.
	 */
	public BasicDBObject getColumnInfo(String cellAddress, String cellValue, String errMsg, String colHeaderName,
			String excelColName, String errorType, int colIndex, String hashTag, String errorId) {
		switch (errorType) {
		case "Schema Level":
			manager.setSchemaErrorCount((manager.getSchemaErrorCount() + 1));
			break;

		case "Data Level":
			manager.setDataErrorCount((manager.getDataErrorCount() + 1));
			break;

		default:
			break;
		}

		BasicDBObject columnInfo = new BasicDBObject();
		columnInfo.put("excelColName", excelColName);
		columnInfo.put("cellAddress", cellAddress);
		columnInfo.put("cellValue", cellValue);
		columnInfo.put("errorDesc", errMsg);
		columnInfo.put("colHeader", colHeaderName);
		columnInfo.put("isError", !errMsg.equals("") && !errMsg.equalsIgnoreCase("success"));
		columnInfo.put("errorType", errorType);
		columnInfo.put("colIndex", colIndex);
		columnInfo.put("hashTag",
				errorType.equals("") ? new ArrayList() : getHashTagList(hashTag, errMsg, errorType));
		columnInfo.put("errorId", errorId);

		return columnInfo;

	}

	/**
	 * Wraps a rule's data script body as a function of cellValue and cellName, evaluates it on the
	 * manager's engine and calls it. For example, the body if(cellValue=='') return 'Required';
	 * returns Required for an empty cell and an empty string otherwise. A returned string
	 * containing a brace, such as {"errorMsg":"Bad","hashTag":"#T1"}, is parsed into a JSONObject,
	 * and the string is kept if parsing fails. Any exception gives Script Error.
	 */
	public Object executeDataValidationScript(String cellValue, String dataScript, String cellName)
			throws ScriptException, NoSuchMethodException {
		Object result = "";
		try {
			String basicJavaScriptCode = "var myScript = new Object();myScript.executeScript = function (cellValue,cellName) {";

			String TotalJavaScriptcode = basicJavaScriptCode + dataScript + "return '';};";

			ScriptEngine engine = manager.getScriptEngine();

			if (!(engine instanceof Invocable)) {
				result = "Invoking methods is not supported.";
				return result;
			}

			Invocable inv = (Invocable) engine;

			// Each evaluation redefines myScript on the engine, so the function invoked is always
			// the one just built.
			engine.eval(TotalJavaScriptcode);
			Object myScript = engine.get("myScript");

			result = (String) inv.invokeMethod(myScript, "executeScript", cellValue.toString(), cellName.toString());
			if (!result.equals("")) {
				if ((((String) result).indexOf("{")) > -1) {
					try {
						JSONParser parser = new JSONParser();
						result = (JSONObject) parser.parse((String) result);

					} catch (Exception e) {
						// not JSON, keep the plain message
					}

				}
			}

		} catch (Exception e) {

			System.out.println("Script Error at --->" + cellName);

			result = "Script Error";
		}
		return result;

	}

	/**
	 * Works like executeDataValidationScript, but the function receives the whole row map as JSON
	 * text and parses it into row. A body such as if(row.B=='') return 'B empty'; can therefore
	 * test other columns.
	 */
	public Object executeBusinessLogic(BasicDBObject rowData, String script) throws ScriptException, NoSuchMethodException {

		Object result = "";

		try {
			String basicJavaScriptCode = "var myScript = new Object();myScript.executeScript = function (rowData) {var row = JSON.parse(rowData);";

			String TotalJavaScriptcode = basicJavaScriptCode + script + "return '';};";

			ScriptEngine engine =  manager.getScriptEngine();

			if (!(engine instanceof Invocable)) {
				result = "Invoking methods is not supported.";
				return result;
			}

			Invocable inv = (Invocable) engine;

			engine.eval(TotalJavaScriptcode);
			Object myScript = engine.get("myScript");
			result = (String) inv.invokeMethod(myScript, "executeScript", rowData.toString());
			if (!result.equals("")) {
				if ((((String) result).indexOf("{")) > -1) {
					try {
						JSONParser parser = new JSONParser();
						result = (JSONObject) parser.parse((String) result);

					} catch (Exception e) {
						// not JSON, keep the plain message
					}

				}
			}

		} catch (Exception e) {

			System.out.println("<--------------Script Error at Business level--------------->");

			result = "Script Error";
		}
		return result;
	}

	public void processTsvFile(String fp, ActionEvent event) {

		int rowCount = 0;
		int colCount = 0;
		String datavalue[] = null;
		String cellAddr = "";
		BufferedReader bReader = null;

		try {
			rule = manager.getRule();
			sheetName = manager.getSheetName();
			BasicDBList columnIndexs = manager.getAllColNames(); // example - [A,B,C,D,E,F]

			bReader = new BufferedReader(new FileReader(fp));
			String line;
			int cnt = 0;

			while ((line = bReader.readLine()) != null) {
				++rowCount;
				System.out.println("Row No---------------->" + rowCount);
				manager.setRowCount(rowCount);
				if (rowCount > 1) {

					validateRow(rowCount - 1);
					manager.initialEachColumnInfo();
					manager.initialNewEachColumnInfo();

				}

				manager.initRowData();
				++cnt;
				// split drops trailing empty fields, so a\tb\t\t gives 2 fields and a line of only
				// tabs gives none.
				datavalue = line.split("\t");
				totalColCntOfTxt = datavalue.length;

				if (datavalue.length <= 0) {
					System.out.println("*********************Blank Row Found******************************");
					manager.setErrorRow(true);
					return;

				} else {

					for (int i = 0; i < datavalue.length; i++) {

						if (datavalue.length == 1 && datavalue[i].equals("")) {
							// an empty line after the header ends the file
							if (rowCount != 1) {
								System.out.println("************Blank Row********************");
								manager.setErrorRow(true);

								return;
							}

						}

						// Fields beyond the rule columns have no letter, so get throws; the
						// extra-column flag is set and the field is skipped.
						try {
							cellAddr = (String) columnIndexs.get(colCount) + rowCount; // Column name with row no
						} // columnIndexs get value present on the basis of index (number)
						catch (Exception e) {
							manager.setExtraCol(true);
							System.out.println("Exception occoured--------->" + e.toString());
							continue;

						}

						manager.setRowData(cellAddr, datavalue[i]);
						colCount++;
					}
				}
				colCount = 0;

			} // while loop
			if (manager.getRowData().size() > 0) {

				manager.setLastRow(true);
				validateRow(rowCount);
				manager.initialEachColumnInfo();
				manager.initialNewEachColumnInfo();
			}

			bReader.close();

		} catch (Exception e) {

			// An unexpected failure becomes a Data Level error entry for the current row, which
			// the finally block may store.
			System.out.println("Error Ocoured------------>");
			String ErrMsg = null;
			if (e.toString().toLowerCase()
					.contains("java.lang.IndexOutOfBoundsException".toLowerCase())) {
				ErrMsg = "Field Count exceeds the Header Count";
			} else {
				ErrMsg = "Unrecognized Error found !!!</br>" + e.toString();
			}
			manager.setEachColumnInfo(
					getColumnInfo("NA", "", ErrMsg, "", "NA", "Data Level", rowCount, "", ""));
			manager.setErrorRow(true);
			e.printStackTrace();
		} finally {
			if (bReader != null) {
				try {
					bReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Pending rows are flushed only when the batch is not empty, the schema is valid, and
			// either at most one line was read or an error row was flagged.
			if (!manager.getEach100Row().equals(new BasicDBList())) {
				try {
					if ((rowCount <= 1 || manager.isErrorRow()) && manager.isValidSchema() == true) {
						manager.setLastRow(true);
						if (!manager.getEachColumnInfo().equals(new BasicDBList())
								|| !manager.getNewEachColumnINfo().equals(new BasicDBList())) {
							createExcelRowsForDB(rowCount);
						} else {
							System.out.println("get into insertExcelRowsInDB");
							insertExcelRowsInDB();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The schema flag is set back to true before the final parent update.
			manager.setValidSchema(true);

			System.out.println("updateMainThread() method called for the 4th time");
			boolean updated = updateMainThread(event);
			System.out.println("*************************All Rows are Scrubbed ?******************>" + updated);
			System.out.println("Scrub Start Time -->" + startdate + "---------End Time ---------->" + new Date());
		}

	}

	/**
	 * Hands over to ETL after the schema row. If schema errors exist, the batch holding them is
	 * flushed first; ETL is then called with the schema error count. Exceptions are printed and
	 * not rethrown.
	 */
	public void CreateSchemaThreadAndCallETL(ActionEvent event, Boolean callForParse) {
		System.out.println("CreateSchemaThreadAndCallETL Called-------------------------->");
		try {
			System.out.println("getSchemaErrorCount---------------------------->" + manager.getSchemaErrorCount());

			if (manager.getSchemaErrorCount() > 0) {
				manager.setLastRow(true);
				System.out.println("Inside If ------->" + manager.isLastRow());
				insertExcelRowsInDB();
			}

			manager.callETLService(manager.getInputData(), true, manager.getSchemaErrorCount(), manager.getUserId());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the API path. A JSON array is the one-row form: a list of objects, each with header
	 * and value. An object is the many-row form: a header array plus data rows, paired with
	 * incidents that name each data row for the callback. Progress is appended to a daily log file
	 * under the LOGGER folder. Only JSON parse errors are caught here, and the log file is closed
	 * either way.
	 */
	public void processJSONData(String jsonString, String incidents, String tokenURL, String apiURL,
			String callBackUserId, String callBackPassword, ActionEvent event) throws IOException {
		// The json extension makes createExcelRowsForDB keep every row's results for the response
		// and the callback.
		manager.setExtension("json");
		Calendar cal = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		FileWriter fr = null;
		System.out.println("Landing at processJSONFile-------------->");
		JSONParser parser = new JSONParser();
		try {
			File logFile = new File(
					AbsolutePath.getInstance().getPath() + "/LOGGER/" + "JSONAPI-" + currentDate + ".txt");
			fr = new FileWriter(logFile, true);
			fr.append("\n\r");
			fr.append("Successfully Landed to the processJSONData Method : " + new Date());

			Object obj = parser.parse(jsonString);
			if (obj instanceof JSONArray) {
				fr.append("\n\r");
				fr.append("is This MultiRow Json String : No");
				processSingleRowJsonData((JSONArray) obj, fr, event);
			} else {
				fr.append("\n\r");
				fr.append("is This MultiRow Json String : Yes");
				processMultiRowJsonData((JSONObject) obj, (JSONArray) parser.parse(incidents), tokenURL, apiURL,
						callBackUserId, callBackPassword, fr, event);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			if (fr != null) {
				fr.close();
			}
		}
	}

	/**
	 * Builds row 1 from each entry's header at A1, B1 and so on, and validates it. Only if the
	 * schema holds is row 2 built from the values and validated as the last row. An invalid schema
	 * flushes the error rows at once. The parent thread is updated in both cases.
	 */
	public void processSingleRowJsonData(JSONArray jsonData, FileWriter fr, ActionEvent event) throws IOException {
		System.out.println("Landed at processSingleRowJsonData====================>");
		fr.append("\n\r");
		fr.append("Successfully Landed to the processSingleRowJsonData Method : " + new Date());
		try {
			// set header to manager...
			int i = 0;
			for (Object obj : jsonData) {
				JSONObject jsonObj = (JSONObject) obj;
				String cellAdd = getExcelHeader(i);
				manager.setRowData(cellAdd + "1", jsonObj.get("header").toString());
				i++;
			}

			manager.setRowCount(1);
			validateRow(1);
			manager.initRowData();
			// check schema validate or not
			if (manager.isValidSchema()) {
				System.out.println("schema Validated =========>");
				int j = 0;
				for (Object obj : jsonData) {
					JSONObject jsonObj = (JSONObject) obj;
					String cellAdd = getExcelHeader(j);
					manager.setRowData(cellAdd + "2", jsonObj.get("value").toString());
					j++;

				}

				manager.setRowCount(2);
				manager.setLastRow(true);
				validateRow(2);
				System.out.println("updateMainThread() method called for the 5th time");
				updateMainThread(event);
			} else {

				fr.append("\n\r");
				fr.append("Schema Error ");
				manager.setLastRow(true);
				System.out.println("schema Not Validated =========>");

				insertExcelRowsInDB();
				System.out.println("updateMainThread() method called for the 6th time");
				updateMainThread(event);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Validates the header array as row 1, then each data object as rows 2, 3 and so on. Values
	 * are taken by header name, so key order within an object does not matter, and a missing key
	 * gives an empty value. After the rows, it flushes the batch, updates the parent thread,
	 * groups the errors by incident and posts them to the caller's API.
	 */
	public void processMultiRowJsonData(JSONObject jsonData, JSONArray incidents, String tokenURL, String apiURL,
			String callBackUserId, String callBackPassword, FileWriter fr, ActionEvent event) throws IOException {
		System.out.println("Landed at processMultiRowJsonData====================>");

		fr.append("\n\r");
		fr.append("Successfully Landed to the processMultiRowJsonData Method : " + new Date());
		try {

			// set header to manager...
			int i = 0;
			JSONArray headerRow = (JSONArray) jsonData.get("header");
			for (Object headerObj : headerRow) {
				String header = (String) headerObj;
				String cellAdd = getExcelHeader(i);
				manager.setRowData(cellAdd + "1", header);
				i++;
			}

			manager.setRowCount(1);
			validateRow(1);
			manager.initRowData();
			// check schema validate or not
			if (manager.isValidSchema()) {
				System.out.println("schema Validated =========>");
				JSONArray dataRows = (JSONArray) jsonData.get("data");
				int k = 2;
				for (Object obj : dataRows) {
					manager.initRowData();
					int j = 0;
					JSONObject singleRowObj = (JSONObject) obj;
					for (Object headerObj : headerRow) {
						String header = (String) headerObj;
						String value = singleRowObj.get(header) == null ? "" : String.valueOf(singleRowObj.get(header));

						String cellAdd = getExcelHeader(j);
						manager.setRowData(cellAdd + k, value);
						j++;
					}

					manager.setRowCount(k);
					validateRow(k);
					k++;
				}
				// The row count ends one past the last data row, so three data rows end at 5.
				manager.setRowCount(k);
				manager.setLastRow(true);
				insertExcelRowsInDB();
				System.out.println("updateMainThread() method called for the 7th time");
				Boolean isStored = updateMainThread(event);
				System.out.println("isStored==============>" + isStored);

			} else {
				manager.setLastRow(true);
				System.out.println("schema Not Validated =========>");

				System.out.println("updateMainThread() method called for the 8th time");
				updateMainThread(event);
			}
			// Runs whether or not the schema was valid.
			BasicDBObject errorData = storeErrorDataInParent(incidents);
			BasicDBObject resData = new BasicDBObject();
			String msg = (errorData.size() > 0) ? "Error Found" : "No Error Found";
			resData.append("msg", msg);
			resData.append("transactionId", inputData.getParameter("parentId"));
			resData.append("errorData", errorData);
			fr.append("\n\r");
			fr.append("msg : " + msg);
			fr.append("\n\r");
			fr.append("TransactionId : " + inputData.getParameter("parentId"));

			sendCallBackResponse(resData, tokenURL, apiURL, callBackUserId, callBackPassword, fr);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Turns the stored per-row results into error lists keyed by name. Row 1 becomes Schema Error,
	 * and row n takes incident n-2, so row 2 maps to the first incident. Each error cell loses
	 * excelColName and colIndex and gains Row No from its address; B3 gives 3, and NA gives an
	 * empty value. The result is saved on the thread matched by bundle and parent id, and
	 * returned.
	 */
	private BasicDBObject storeErrorDataInParent(JSONArray incidents) {
		BasicDBObject allRowData = manager.getStoreAllRowData();
		BasicDBObject newAllRowData = new BasicDBObject();
		System.out.println("allRowData=================================>" + allRowData);
		Set keySets = allRowData.keySet();

		for (Object key : keySets) {
			BasicDBList singleRowData = (BasicDBList) allRowData.get(key);
			BasicDBList errorDataList = new BasicDBList();

			for (Object eachCell : singleRowData) {
				BasicDBObject eachCellData = (BasicDBObject) eachCell;
				if (eachCellData.getBoolean("isError")) {
					eachCellData.remove("excelColName");

					String[] cellAddr = eachCellData.getString("cellAddress").split("(?<=\\D)(?=\\d)");
					eachCellData.append("Row No", (cellAddr.length > 1 ? cellAddr[1] : ""));
					eachCellData.remove("colIndex");
					errorDataList.add(eachCellData);
				}
			}

			String newKey = "";
			// Keys are the row ids used in createExcelRowsForDB, stored as strings.
			if (Integer.parseInt(key.toString()) == 1) {
				newKey = "Schema Error";
			} else {
				newKey = (String) incidents.get((Integer.parseInt(key.toString()) - 2));
			}

			newAllRowData.append(newKey, errorDataList);
		}

		int parentId = Integer.parseInt(inputData.getParameter("parentId"));
		DBObject match = new BasicDBObject().append("bundleId", 2061).append("id", parentId);

		Boolean updated = MongoDBManager.getInstance().update(match, new BasicDBObject("$set",
				new BasicDBObject("resErrorData", newAllRowData)), "thread");

		return newAllRowData;

	}

	/**
	 * Gets a bearer token by posting the callback user id and password to tokenURL, then posts the
	 * error data to apiURL with that token. If the API answers with the responseMsg Data submitted
	 * successfully, the parent thread is marked as submitted. Each step is logged to the file
	 * writer, where the token is only reported as present, and any failure is printed and
	 * swallowed.
	 */
	private void sendCallBackResponse(BasicDBObject errorResData, String tokenURL, String apiURL, String callBackUserId,
			String callBackPassword, FileWriter fr) throws IOException {
		try {
			String token = "";
			JSONParser parser = new JSONParser();
			BasicDBObject dataObj = new BasicDBObject("UserId", callBackUserId).append("password", callBackPassword);

			String result = callExternalURL(tokenURL, dataObj, "");

			fr.append("\n\r");
			fr.append("Response of Token URL : " + (result.equals("") ? "" : "[received]"));
			System.out.println(result.equals("") ? "" : "[token response received]");
			// get Token
			if (!result.equals("")) {
				JSONObject tokenResObj = (JSONObject) parser.parse(result);
				token = (tokenResObj.get("token") == null) ? "" : (String) tokenResObj.get("token");
				System.out.println("token===========>" + (token.equals("") ? "" : "****"));
				if (!token.equals("")) {

					String apiUrlRes = callExternalURL(apiURL, errorResData, token);
					fr.append("\n\r");
					fr.append("API URL Response : " + apiUrlRes);
					System.out.println("apiUrlRes===========>" + apiUrlRes);

					if (!apiUrlRes.equals("")) {
						JSONObject apiUrlResObj = (JSONObject) parser.parse(apiUrlRes);
						if (apiUrlResObj.get("responseMsg").equals("Data submitted successfully")) {
							int parentId = Integer.parseInt(inputData.getParameter("parentId"));
							MongoDBManager.getInstance().update(new BasicDBObject("id", parentId),
									new BasicDBObject("$set", new BasicDBObject("recentData.isAPIResSubmitted", "Yes")),
									"thread");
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

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts a zero-based column position to its letters: 0 gives A, 25 gives Z, 26 gives AA and
	 * 27 gives AB.
	 */
	public static String getExcelHeader(int index) {
		String val = "";
		int quotient = index / 26;
		int remainder = index % 26;

		if (quotient == 0) {
			val = Character.toString((char) (index + 65));
		} else {
			val = Character.toString((char) (quotient + 64)) + Character.toString((char) (remainder + 65));
		}

		return val;
	}

	/**
	 * Posts dataObj as a JSON body to the URL, adding a bearer token header when one is given. It
	 * returns only the first line of the response body, or an empty string if an exception occurs.
	 * The client is closed in every case.
	 */
	@SuppressWarnings("deprecation")
	private static String callExternalURL(String urlString, BasicDBObject dataObj, String token) throws IOException {
		String res = "";
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(urlString);

			// add header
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

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.close();
		}
		return res;

	}

	/**
	 * Splits a #-separated tag string into tags. When there are any, it updates the run-wide and
	 * row-wise counts for each tag and for the error type, and records the current row number
	 * under each. For example, #DOB#AGE gives an empty first part, which is dropped, and then DOB
	 * and AGE, each counted once more. An empty tag string returns an empty list and records
	 * nothing.
	 */
	private List<String> getHashTagList(String hashTag, String errorMsg, String errorType) {
		final ArrayList<String> hasgTags = (hashTag.equals("") ? new ArrayList() :
                         new ArrayList(Arrays.asList(hashTag.split("#"))));

		// HashTag_impacted count
		BasicDBObject hashTagCountDetails = manager.getHashTagCountDetails();

		BasicDBObject rowWiseAllErrorCount = manager.getRowWiseAllErrorCount();

		// hash Tag impacted_rowNo array
		BasicDBObject hashTagrowIdDeatsils = manager.getRowIdDeatsils();

		if (hasgTags.size() > 0 && (!errorMsg.equals("") || !errorMsg.equalsIgnoreCase("success"))) {

			// remove first element if blank
			if(hasgTags.get(0).equals("")){
				hasgTags.remove(0);
			}
			
			for (Object o : hasgTags) {

				if (!o.equals("")) {
					// rowwise hashtag tag append
					HashSet rowIdSet = hashTagrowIdDeatsils.containsField((String) o)
							? (HashSet) hashTagrowIdDeatsils.get((String) o)
							: new HashSet<>();
					// getPrvRowNo holds the row being validated, as set in validateRow.
					rowIdSet.add(manager.getPrvRowNo());
					hashTagrowIdDeatsils.append((String) o, rowIdSet);

					// hashTag count
					int currentHashTagCount = hashTagCountDetails.containsField((String) o)
							? (hashTagCountDetails.getInt((String) o) + 1)
							: 1;
					hashTagCountDetails.append((String) o, currentHashTagCount);

					// rowwise error tag append
					int currentRowWiseAllErrorCount = rowWiseAllErrorCount.containsField((String) o)
							? (rowWiseAllErrorCount.getInt((String) o) + 1)
							: 1;
					rowWiseAllErrorCount.append((String) o, currentRowWiseAllErrorCount);

				}

			}

			// ruleId ruleCount
			int currentRuleErrorTypeCount = hashTagCountDetails.containsField(errorType)
					? (hashTagCountDetails.getInt(errorType) + 1)
					: 1;
			hashTagCountDetails.append(errorType, currentRuleErrorTypeCount);
			manager.setHashTagCountDetails(hashTagCountDetails);

			int currentRowRuleErrorTypeCount = rowWiseAllErrorCount.containsField(errorType)
					? (rowWiseAllErrorCount.getInt(errorType) + 1)
					: 1;
			rowWiseAllErrorCount.append(errorType, currentRowRuleErrorTypeCount);
			manager.setRowWiseAllErrorCount(rowWiseAllErrorCount);

			// ruleId check for manipulate User error count
			HashSet rowIdSet = hashTagrowIdDeatsils.containsField(errorType)
					? (HashSet) hashTagrowIdDeatsils.get(errorType)
					: new HashSet<>();
			rowIdSet.add(manager.getPrvRowNo());

			hashTagrowIdDeatsils.append(errorType, rowIdSet);

			manager.setRowIdDeatsils(hashTagrowIdDeatsils);
		}

		return hasgTags;
	}

	/**
	 * Turns each set of row ids into text by stripping the brackets from its string form, so [3,
	 * 5, 8] becomes 3, 5, 8. The empty key is first removed from the passed object itself.
	 */
	private BasicDBObject convertRowIdsListToString(BasicDBObject rowIdsObject) {
		rowIdsObject.remove("");
		BasicDBObject resObj = new BasicDBObject();

		Set errorKeys = rowIdsObject.keySet();

		for (Object obj : errorKeys) {
			HashSet rowIds = (HashSet) rowIdsObject.get(obj);
			String rowIdsStringType = rowIds.toString().substring(1, rowIds.toString().length() - 1);
			resObj.append(obj.toString(), rowIdsStringType);
		}

		return resObj;
	}

}

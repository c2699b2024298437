/*
 * Reads an uploaded Excel workbook whose first sheet holds one record per row, maps each row onto
 * template fields through a JSON config file, and saves each record as a thread, either inserting
 * it or updating an existing one. bulkUploadExecute drives the flow: it parses the config, turns
 * each data row into a header-keyed object, passes it through createRecentData, and keys the
 * results by their "Primary Key" value. When the event asks for a grid, processGridData reads
 * further named sheets into child rows, and addGridWithRecentDataAndInsert attaches them to
 * parents by "Secondary Key" before saving. Otherwise each record goes straight to createThread,
 * which uses checkUserExits to choose insert or update, and the outcomes are written to a log
 * workbook. Finally the uploaded file is copied to a timestamped backup and deleted.
 */
package com.bramezo.customLanding;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.MessagingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

/**
 * m_mongoMgr, used by createRecentData and createAndInsertUploadConfThread, is not declared in
 * this class and is reached through ServiceManager.
 */
public class UserBulkUploadService extends ServiceManager {
	public UserBulkUploadService() throws Exception {
		super();
	}

	/**
	 * Expects the event to carry configFile, filePath, fileName, uploadPath, hasGrid, bundleId and
	 * templateId. Any exception from config parsing, workbook reading or name checks propagates to
	 * the caller before anything is saved. On success it answers {"success": true}, whatever the
	 * per-record results were; those are only reported in the log workbook.
	 */
	public void bulkUploadExecute(ActionEvent event) throws Exception {

		System.out.println("--------------Bulk Upload-------------------------");
		String FS = File.separator;
		String configDir = AbsolutePath.getInstance().getPath() + FS + "bramezo" + FS + "js" + FS + "config";
		String configFilePath = configDir + FS + event.getString("configFile");
		// Resolves both paths canonically, so a configFile value such as "../other.json" that
		// leaves the config directory is rejected before the file is opened.
		if (!isInside(new File(configDir), new File(configFilePath))) {
			throw new IllegalArgumentException("Invalid config file");
		}

		JSONParser parser = new JSONParser();

		JSONArray headerList;
		// The config must be a top-level JSON array of field entries; any other shape fails the
		// cast and aborts the upload.
		try (FileReader configReader = new FileReader(configFilePath)) {
			headerList = (JSONArray) parser.parse(configReader);
		}

		FileInputStream fis = new FileInputStream(new File(event.getString("filePath")));

		// The whole workbook is loaded into memory here, so the input stream can be closed at
		// once; later reads work on wb only.
		XSSFWorkbook wb;
		try {
			wb = new XSSFWorkbook(fis);
		} finally {
			fis.close();
		}

		String fileName = event.getParameter("fileName");
		String uploadPath = event.getParameter("uploadPath");

		// The name must contain a dot and have no directory part: "users.xlsx" passes, "users"
		// fails because lastIndexOf returns -1, and "a/users.xlsx" fails because getName returns
		// only "users.xlsx".
		if (fileName == null || fileName.lastIndexOf('.') < 0 || !new File(fileName).getName().equals(fileName)) {
			fis.close();
			throw new IllegalArgumentException("Invalid file name");
		}

		System.out.println("filename---" + fileName);

		System.out.println("uploadPath---" + uploadPath);

		int dotIndex = fileName.lastIndexOf('.');

		String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.util.Date());

		// For "users.xlsx" this builds "users_log_<timestamp>.xlsx" and "users_<timestamp>.xlsx";
		// the seconds-level timestamp keeps repeated uploads of the same name apart.
		String newLogFileName = fileName.substring(0, dotIndex) + "_log_" + timeStamp + "."
				+ fileName.substring(dotIndex + 1);
		String backUpFile = fileName.substring(0, dotIndex) + "_" + timeStamp + "."
				+ fileName.substring(dotIndex + 1);
		String backUpFilePath = uploadPath + FS + backUpFile;
		String newLogFilePath = uploadPath + FS + newLogFileName;
		File currFile = new File(event.getString("filePath"));
		File newBackupFile = new File(backUpFilePath);

		System.out.println("newBackupFile-------" + backUpFilePath);
		System.out.println("currFile-------" + event.getString("filePath"));
		System.out.println("newLogFilePath-------" + newLogFilePath);

		// Only the first sheet holds the main records; its row 0 must be the header row.
		XSSFSheet sheet = wb.getSheetAt(0);

		XSSFFormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();

		// Position in this list equals the column index, so a data cell in column n is named by
		// entry n.
		BasicDBList headerRowColNames = new BasicDBList();

		JSONObject dataList = new JSONObject();

		for (Row row : sheet) {

			BasicDBObject dataRow = new BasicDBObject();

			if (row != null) {

				for (Cell cell : row) {

					int index = cell.getColumnIndex();
					Object cellValue = null;

					// handle the regular field header names
					if (row.getRowNum() == 0) {
						// The cell iterator skips undefined cells, so gaps are padded with empty
						// names: headers in columns 0 and 3 give ["A", "", "", "D"].
						while (headerRowColNames.size() < index) {
							headerRowColNames.add("");
						}
						headerRowColNames.add(cell.getStringCellValue().trim());
						continue;
					}

					// evaluateInCell replaces a formula with its cached result type, so formula
					// cells land in STRING or NUMERIC; boolean, blank and error cells fall to
					// default and are left out of the row.
					switch (evaluator.evaluateInCell(cell).getCellType()) {

					case STRING: {
						cellValue = cell.getStringCellValue();
						dataRow.append(headerRowColNames.get(index).toString(), cellValue);
						break;
					}

					// handle both date and number fields, date is represented as number in excel
					case NUMERIC: {
						// Dates become MM-dd-yyyy text, a pattern getDate and getISODate accept.
						// Plain numbers use the cell's string form, so 42 arrives as "42.0", which
						// the numberField branch later turns back into 42.
						if (DateUtil.isCellDateFormatted(cell)) {
							SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
							cellValue = dateFormat.format(cell.getDateCellValue());
						} else {
							cellValue = cell.toString();
						}

						dataRow.append(headerRowColNames.get(index).toString(), cellValue);
						break;
					}

					default:
						break;
					}

				}

			}

			// The header row and rows with no string or numeric cells leave dataRow empty and are
			// skipped.
			if (!dataRow.equals(new BasicDBObject())) {

				BasicDBObject recentData = createRecentData(dataRow, headerList, event);
				if (!recentData.equals(new BasicDBObject())) {
					// Records are keyed by their "Primary Key" value, so a later row with the same
					// key replaces an earlier one. An empty result means createRecentData rejected
					// the row.
					dataList.put(recentData.getString("Primary Key"), recentData);
				}

			}

		}

		// The grid path saves records but writes no log workbook.
		if (event.getBoolean("hasGrid")) {

			JSONArray gridData = processGridData(event);
			System.out.println("gridData-----------" + gridData.toString());
			addGridWithRecentDataAndInsert(event, dataList, gridData);

		} else {
			// The first entry of resArray is a header object whose values are the column labels,
			// so it becomes the log's first row.
			org.json.JSONArray keys = dataList.names();
			BasicDBList resArray = new BasicDBList();
			BasicDBObject resHeader = new BasicDBObject();
			resHeader.append("userID", "userID");
			resHeader.append("status", "Status");
			resHeader.append("result", "Result");
			resArray.add(resHeader);

			for (int i = 0; keys != null && i < keys.length(); i++) {
				String key = keys.getString(i);
				BasicDBObject resObj = new BasicDBObject();

				// Round-trips the stored record through JSON text to get a fresh BasicDBObject for
				// createThread.
				BasicDBObject recentData = BasicDBObject.parse(dataList.get(key).toString());

				// createThread rewrites the event's bundleId and templateId parameters, so each
				// record starts from the values read here.
				resObj = createThread(event, recentData, new BasicDBObject(), event.getInt("bundleId"),
						event.getInt("templateId"));
				resArray.add(resObj);

			}

			createResultWorkSheet(newLogFilePath, resArray);

		}

		BasicDBObject resp = new BasicDBObject("success", true);

		// Opens permissions for all users before the file is copied and removed.
		currFile.setExecutable(true, false);
		currFile.setWritable(true, false);
		currFile.setReadable(true, false);

		// The backup copy and the deletion only happen when every earlier step finished without
		// throwing.
		FileUtils.copyFile(currFile, newBackupFile);

		fis.close();

		// A failed delete is only logged; the response is still success.
		boolean deleteFlag = currFile.delete();

		System.out.println("deleteFlag---" + deleteFlag);

		event.getWriter().print(resp.toString());
	}

	/**
	 * Writes one row per entry of resArray, starting at row 1 and column 1, because rowid and
	 * columnCount are incremented before use, so row 0 and column 0 stay empty. Column order
	 * follows each object's key insertion order, which createThread keeps as userID, status,
	 * result. Any failure is printed and swallowed, so the upload still reports success.
	 */
	private void createResultWorkSheet(String newFilePath, BasicDBList resArray) {

		try {
			XSSFWorkbook resLog = new XSSFWorkbook();
			XSSFSheet spreadsheet = resLog.createSheet(" User Data ");
			int rowid = 0;

			System.out.println("resArray-------" + resArray.toString());

			for (int i = 0; i < resArray.size(); i++) {

				BasicDBObject obj = (BasicDBObject) resArray.get(i);

				System.out.println("obj-------" + obj.toString());

				rowid++;

				XSSFRow row = spreadsheet.createRow(rowid);

				int columnCount = 0;

				Set<String> keySet = obj.keySet();

				for (Iterator<String> keys = keySet.iterator(); keys.hasNext();) {

					String key = keys.next();

					columnCount++;

					Cell cell = row.createCell(columnCount);

					// Missing values are written as "NA" so every cell holds text.
					cell.setCellValue(obj.get(key) != null ? obj.get(key).toString() : "NA");

				}

			}

			try (FileOutputStream outputStream = new FileOutputStream(newFilePath)) {

				resLog.write(outputStream);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each grid row carries routing fields: "Secondary Key" names the parent's primary key value,
	 * "sheetName" the parent field that holds the grid, and optional "autoInc" the field to
	 * number. Routing keys are stripped, the row is appended to its parent's array, and then every
	 * parent is saved through createThread. Failures are wrapped in a RuntimeException, which
	 * propagates out of bulkUploadExecute.
	 */
	private void addGridWithRecentDataAndInsert(ActionEvent event, JSONObject dataList, JSONArray gridData) {

		try {

			for (int i = 0; i < gridData.size(); i++) {

				// processGridData adds only BasicDBObject rows, so the cast holds for its output.
				BasicDBObject gridDataObj = (BasicDBObject) gridData.get(i);

				String secondaryKey = (String) gridDataObj.get("Secondary Key");

				String sheetName = (String) gridDataObj.get("sheetName");

				String autoInc = (gridDataObj.get("autoInc") != null ? (String) gridDataObj.get("autoInc")
						: "");

				gridDataObj.removeField("Secondary Key");
				gridDataObj.removeField("sheetName");

				// Grid rows whose secondary key matches no parent record are dropped.
				if (dataList.has(secondaryKey)) {

					JSONObject recentData = dataList.getJSONObject(secondaryKey);

					if (recentData.has(sheetName)) {

						// Numbering continues from the array size: when a parent already has two
						// rows for this sheet, the new row gets 3; the first row of a new sheet
						// gets 1.
						org.json.JSONArray grid = (org.json.JSONArray) (recentData.get(sheetName));
						if (!autoInc.equals(""))
							gridDataObj.put(autoInc, grid.length() + 1);
						grid.put(gridDataObj);

						recentData.put(sheetName, grid);

					} else {
						org.json.JSONArray grid = new org.json.JSONArray();
						if (!autoInc.equals(""))
							gridDataObj.put(autoInc, 1);
						grid.put(gridDataObj);

						recentData.put(sheetName, grid);
					}

					// Only parents that received at least one grid row lose their "Primary Key"
					// field before saving; the others keep it.
					recentData.remove("Primary Key");
					dataList.put(secondaryKey, recentData);

				}

			}

			System.out.println("Final DataList-----------" + dataList.toString());

			// Saved in DB here

			org.json.JSONArray keys = dataList.names();

			// Each parent is saved in dataList's key order. Per-record outcomes are not collected
			// on this path.
			for (int i = 0; keys != null && i < keys.length(); i++) {
				String key = keys.getString(i);
				BasicDBObject resObj = new BasicDBObject();

				BasicDBObject recentData = BasicDBObject.parse(dataList.get(key).toString());

				resObj = createThread(event, recentData, new BasicDBObject(), event.getInt("bundleId"),
						event.getInt("templateId"));

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Reads the grid config, a JSON array whose entries give the sheet name (excelHeaderName), the
	 * parent field (templateKey), child field configs (children) and an optional autoInc field.
	 * Each matching sheet is read like the main sheet, each row mapped through createRecentData,
	 * and tagged for routing. Any exception is printed and the rows gathered so far are returned.
	 */
	public JSONArray processGridData(ActionEvent event) {

		JSONArray gridData = new JSONArray();

		try {
			System.out.println("--------------processGridData-------------------------");
			String FS = File.separator;
			String gridConfigDir = AbsolutePath.getInstance().getPath() + FS + "bramezo" + FS + "js" + FS + "config";
			String gridConfigFilePath = gridConfigDir + FS + event.getString("gridConfigFile");
			// Same canonical containment check as for the main config file.
			if (!isInside(new File(gridConfigDir), new File(gridConfigFilePath))) {
				throw new IllegalArgumentException("Invalid grid config file");
			}

			JSONParser parser = new JSONParser();

			JSONArray girdHeaderList;
			try (FileReader gridConfigReader = new FileReader(gridConfigFilePath)) {
				girdHeaderList = (JSONArray) parser.parse(gridConfigReader);
			}

			BasicDBList headerRowColNames = new BasicDBList();

			// Reopens the same upload file, so grid sheets live in the workbook that holds the
			// main sheet.
			FileInputStream fis = new FileInputStream(new File(event.getString("filePath")));

			XSSFWorkbook wb;
			try {
				wb = new XSSFWorkbook(fis);
			} finally {
				fis.close();
			}

			if (girdHeaderList.size() > 0) {

				for (int i = 0; i < girdHeaderList.size(); i++) {

					org.json.simple.JSONObject gridHeaderObj = (org.json.simple.JSONObject) girdHeaderList.get(i);
					String gridName = (String) gridHeaderObj.get("templateKey");
					String gridTextName = (String) gridHeaderObj.get("excelHeaderName");
					System.out.println("GridName-------------" + gridTextName);

					JSONArray children = (JSONArray) gridHeaderObj.get("children");
					String autoIncrementField = (gridHeaderObj.get("autoInc") != null
							? (String) gridHeaderObj.get("autoInc")
							: "");

					// Sheets are looked up by exact name; a grid entry with no matching sheet is
					// skipped.
					XSSFSheet sheet = wb.getSheet(gridTextName);
					if (sheet == null) {
						System.out.println("Grid sheet not found-------------" + gridTextName);
						continue;
					}

					XSSFFormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();

					// The header list is rebuilt per sheet. Unlike the main sheet, these headers
					// are not trimmed, so they must match the children's excelHeaderName values
					// exactly.
					headerRowColNames = new BasicDBList();

					org.json.JSONArray gridDataList = new org.json.JSONArray();

					for (Row row : sheet) {

						BasicDBObject dataRow = new BasicDBObject();

						if (row != null) {

							for (Cell cell : row) {

								int index = cell.getColumnIndex();
								Object cellValue = null;

								// handle the regular field header names
								if (row.getRowNum() == 0) {
									while (headerRowColNames.size() < index) {
										headerRowColNames.add("");
									}
									headerRowColNames.add(cell.getStringCellValue());
									continue;
								}

								switch (evaluator.evaluateInCell(cell).getCellType()) {

								case STRING: {
									cellValue = cell.getStringCellValue();
									dataRow.append(headerRowColNames.get(index).toString(), cellValue);
									break;
								}

								// handle both date and number fields, date is represented as number in excel
								case NUMERIC: {
									if (DateUtil.isCellDateFormatted(cell)) {
										SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
										cellValue = dateFormat.format(cell.getDateCellValue());
									} else {
										cellValue = cell.toString();
									}

									dataRow.append(headerRowColNames.get(index).toString(), cellValue);
									break;
								}

								default:
									break;
								}

							}

						}

						if (!dataRow.equals(new BasicDBObject())) {

							BasicDBObject gridRowObj = createRecentData(dataRow, children, event);
							if (!autoIncrementField.equals(""))
								gridRowObj.put("autoInc", autoIncrementField);
							// sheetName is set to the grid's templateKey, which
							// addGridWithRecentDataAndInsert uses as the field name on the parent.
							gridRowObj.put("sheetName", gridName);

							if (!gridRowObj.equals(new BasicDBObject())) {
								if (!gridRowObj.equals(new BasicDBObject())) {
									gridData.add(gridRowObj);
								}
							}

						}

					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return gridData;

	}

	/**
	 * Builds a template payload around recentData and passes it through event parameters, because
	 * saveThread and isSaveThreadReplyDataModified read their input from the event. A new user is
	 * inserted, an existing one updated. Returns userID, status and result; exceptions are printed
	 * and whatever was filled so far is returned.
	 */
	public BasicDBObject createThread(ActionEvent event, BasicDBObject recentData, BasicDBObject configData,
			int bundleId, int templateId) throws Exception {
		JSONObject res = new JSONObject();
		BasicDBObject resObj = new BasicDBObject();
		try {
			event.setParameter("bundleId", bundleId + "");
			event.setParameter("templateId", templateId + "");
			ThreadManager tm = new ThreadManager();
			BasicDBObject dataObj = new BasicDBObject();
			dataObj.put("infoData", recentData);
			dataObj.put("configData", configData);
			dataObj.put("title", "PolicyLibraryTemplate");
			dataObj.put("about", "");
			dataObj.put("name", "PolicyLibraryTemplate");
			dataObj.put("recipients", "");
			dataObj.put("singleTon", true);
			dataObj.put("isPublicThread", true);
			dataObj.put("id", templateId + "");
			event.setParameter("template", dataObj.toString());
			// Marks the call as internal so the thread managers do not write their own HTTP
			// response, leaving the single response to bulkUploadExecute.
			event.setParameter("httpResponseDisabled", "true");

			// An empty result means no thread exists for this userID, which selects the insert
			// branch.
			BasicDBObject existsUser = checkUserExits(recentData);

			if (existsUser.equals(new BasicDBObject())) {

				synchronized (tm) {
					res = tm.saveThread(event);
					resObj.append("userID", recentData.getString("userID"));
					resObj.append("status", "insert");
					resObj.append("result", res.get("success"));
				}

			} else {

				// The update keeps the existing thread's configData, documents and dashboards and
				// replaces only recentData; missing parts become empty objects or lists.
				BasicDBObject data = new BasicDBObject();
				data.put("configData",
						existsUser.get("configData") != null ? (BasicDBObject) existsUser.get("configData")
								: new BasicDBObject());
				data.put("recentData", recentData);
				data.put("documents", existsUser.get("documents") != null ? (BasicDBList) existsUser.get("documents")
						: new BasicDBList());
				data.put("dashboards",
						existsUser.get("dashboards") != null ? (BasicDBList) existsUser.get("dashboards")
								: new BasicDBList());

				// Identifiers of the existing thread override the bundleId and templateId set
				// above, so the update targets that thread.
				event.setParameter("threadId", existsUser.getInt("id") + "");
				event.setParameter("bundleId", existsUser.getInt("bundleId") + "");
				event.setParameter("templateId", existsUser.getInt("templateId") + "");
				event.setParameter("data", data.toString());

				MessagingManager mm = new MessagingManager();

				synchronized (mm) {
					BasicDBObject result = mm.isSaveThreadReplyDataModified(event);

					System.out.println("result--" + result.toString());

					resObj.append("userID", recentData.getString("userID"));
					resObj.append("status", "Update");
					// The success flag may sit at the top level or under "data"; "NA" is recorded
					// when neither holds one.
					if (result.get("success") != null) {
						resObj.append("result", result.get("success"));
					} else {
						BasicDBObject resData = (BasicDBObject) result.get("data");
						resObj.append("result", resData.get("success") != null ? resData.get("success") : "NA");
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return resObj;
	}

	/**
	 * Looks up one document in the "thread" collection whose bundleId is 7100 and whose
	 * recentData.userID equals the record's userID. If the lookup throws, the empty object is
	 * returned, which createThread treats as "not found".
	 */
	private BasicDBObject checkUserExits(BasicDBObject recentData) {
		BasicDBObject user = new BasicDBObject();
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		try {
			String userID = recentData.getString("userID");
			BasicDBObject query = new BasicDBObject("bundleId", 7100).append("recentData.userID", userID);
			user = m_mongoMgr.findOne(query, new BasicDBObject(), "thread");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return user;

	}

	/**
	 * Walks the config entries in order; each names an excelHeaderName in the row, a templateKey
	 * in the output and a widget that decides the conversion. A mandatory entry whose header is
	 * missing or empty rejects the whole row with an empty object, as does any exception. Entries
	 * whose header is absent from the row add nothing. The "Primary Key" entry is also copied
	 * under its own header name so the caller can key the record.
	 */
	public BasicDBObject createRecentData(BasicDBObject newDataRow, JSONArray headerList, ActionEvent event) {

		BasicDBObject recentData = new BasicDBObject();

		try {

			String folderPath = event.getParameter("filePath");
			folderPath = "F:/MyWorkSpace/P&P/";
			String copyFolderPath = "F:/MyWorkSpace/P&P/";

			Set dataKeySet = newDataRow.keySet();
			String excelCellValue = "";

			System.out.println("newDataRow-----------" + newDataRow.toString());
			System.out.println("headerList-----------" + headerList.toString());
			System.out.println("dataKeySet-----------" + dataKeySet.toString());

			if (headerList.size() > 0) {

				for (int i = 0; i < headerList.size(); i++) {

					org.json.simple.JSONObject configKeyObjs = (org.json.simple.JSONObject) headerList.get(i);

					String excelHeaderName = (String) configKeyObjs.get("excelHeaderName");
					String templateKey = (String) configKeyObjs.get("templateKey");
					String widget = (String) configKeyObjs.get("widget");
					// The config value must be a JSON boolean; any other type fails the cast, the
					// exception is caught, and the row is rejected.
					boolean mandatory = (boolean) configKeyObjs.get("mandatory");

					if (excelHeaderName.equalsIgnoreCase("Primary Key")) {
						recentData.put(excelHeaderName, newDataRow.getString(excelHeaderName));
					}

					if (mandatory) {
						if (!dataKeySet.contains(excelHeaderName) || newDataRow.getString(excelHeaderName).equals("")) {
							System.out.println("Mandatory data not found!!!");
							return new BasicDBObject();
						}
					}

					excelCellValue = newDataRow.getString(excelHeaderName);
					System.out.println("excelHeaderName-----------" + excelHeaderName);
					System.out.println("excelCellValue-----------" + excelCellValue);

					if (dataKeySet.contains(excelHeaderName)) {

						// The cell names a file in folderPath. If it exists inside that folder, it
						// is copied to uploads/docs under the next attachment id and registered in
						// upload_conf, and the field holds a one-element list. getFileExtension
						// returns the extension without a dot, so "policy.pdf" with id 17 becomes
						// "17pdf".
						if (widget.contentEquals("fileWidget")) {
							String tmpFileName = newDataRow.getString(excelHeaderName);
							File tempSrcFile = new File(folderPath + "/" + tmpFileName);
							String extension = getFileExtension(tempSrcFile);
							String srcFilePath = folderPath + "/" + excelCellValue;
							File srcFile = new File(srcFilePath);

							// The canonical containment check stops names such as "../x" from
							// reaching files outside folderPath.
							if (tempSrcFile.exists() && isInside(new File(folderPath), tempSrcFile)) {
								if (!tmpFileName.equals("")) {

									int fileId = m_mongoMgr.getSequenceNextVal("attachment_id_seq");
									String destFilePath1 = AbsolutePath.getInstance().getPath() + "/uploads/docs/"
											+ fileId + extension;
									File destFile1 = new File(destFilePath1);
									FileUtils.copyFile(tempSrcFile, destFile1, false);

									createAndInsertUploadConfThread(fileId, tmpFileName, extension, srcFile.length());
									BasicDBList temp = new BasicDBList();
									temp.add(new BasicDBObject().append("fileName", tmpFileName)
											.append("id", fileId + extension).append("isTrash", false));
									recentData.append(templateKey, temp);

									String s = copyFolderPath + "/" + tmpFileName;

								}

							}

						} else if (widget.contentEquals("textfield") || widget.equalsIgnoreCase("radio")
								|| widget.equalsIgnoreCase("textarea")) {
							recentData.append(templateKey, excelCellValue);

						} else if (widget.equalsIgnoreCase("checkbox")) {

						} else if (widget.equalsIgnoreCase("combo")) {
							// With multi true and more than one comma-separated part, "a, b"
							// becomes ["a", "b"] after trimming; otherwise the raw text becomes a
							// one-element list.
							BasicDBList temp = new BasicDBList();
							Boolean isMulti = (Boolean) configKeyObjs.get("multi");
							if (excelCellValue != null) {
								String strArr[] = excelCellValue.split(",");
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
							// "42.0" becomes 42 and "3.9" is truncated to 3; text that does not
							// parse stores 0.
							int val = 0;
							try {
								val = (int) Double.parseDouble(excelCellValue);
							} catch (Exception e) {
							}
							recentData.append(templateKey, val);
						} else if (widget.equalsIgnoreCase("dateField")) {

							// Stores the normalised MM-dd-yyyy text under templateKey and an
							// ISO-8601 timestamp under templateKey plus "ISODate".
							recentData.append(templateKey, excelCellValue != "" ? getDate(excelCellValue) : excelCellValue);
							recentData.append(templateKey + "ISODate", excelCellValue != "" ? getISODate(excelCellValue) : excelCellValue);
						} else if (widget.equalsIgnoreCase("bundleFilter")) {
							System.out.println("bundleFilter----excelCellValue-------------" + excelCellValue);
							if (excelCellValue.equals("")) {
								recentData.append(templateKey, new BasicDBList());
							} else {
								// A value such as "\"A,B\"" has its surrounding quotes stripped
								// and is split into ["A", "B"].
								String[] filterValues = excelCellValue.replaceAll("^\"|\"$", "").split(",");

								// The projection fetches the configured key and value fields plus
								// each displayLists value field, skipping duplicates.
								BasicDBObject projection = new BasicDBObject();

								if (configKeyObjs.get("key") != null
										&& !projection.keySet().contains(configKeyObjs.get("key"))) {
									projection.append((String) configKeyObjs.get("key"), 1);
								}
								if (configKeyObjs.get("value") != null
										&& !projection.keySet().contains(configKeyObjs.get("value"))) {
									projection.append((String) configKeyObjs.get("value"), 1);
								}

								JSONArray displayList = (configKeyObjs.get("displayLists") != null
										? (JSONArray) configKeyObjs.get("displayLists")
										: new JSONArray());

								System.out.println("displayLists-------------" + displayList.toString());

								BasicDBList displaysKeys = new BasicDBList();

								if (displayList.size() > 0) {
									for (int j = 0; j < displayList.size(); j++) {
										org.json.simple.JSONObject displayListObj = (org.json.simple.JSONObject) displayList
												.get(j);
										if (!projection.keySet().contains(displayListObj.get("value"))) {
											projection.append((String) displayListObj.get("value"), 1);
										}

										displaysKeys.add((String) displayListObj.get("key"));
									}
								}

								BasicDBObject query = new BasicDBObject();

								query.append("bundleId", 7100);

								// Matches threads whose configured value field equals any of the
								// filter values.
								query.append((String) configKeyObjs.get("value"),
										new BasicDBObject("$in", filterValues));

								System.out.println("query-----------------------" + query.toString());

								System.out.println("projection-----------------------" + projection.toString());

								BasicDBList dataList = m_mongoMgr.find(query, projection, new BasicDBObject(), -1, -1,
										"thread", new BasicDBList());

								if (dataList.size() > 0) {
									System.out.println("DB Result-----------" + dataList.toString());
									BasicDBList dataset = new BasicDBList();

									String keyName = (String) configKeyObjs.get("key");
									String valueName = (String) configKeyObjs.get("value");

									// Everything up to the first dot of the key name is dropped,
									// so "recentData.userID" reads "userID" from each result's
									// recentData; the same cut is applied to the value name.
									int indx = keyName.indexOf(".");

									for (int k = 0; k < dataList.size(); k++) {

										BasicDBObject dataObj = (BasicDBObject) dataList.get(k);
										BasicDBObject dataObjRecentData = (BasicDBObject) dataObj.get("recentData");
										BasicDBObject datasetObj = new BasicDBObject();
										datasetObj.append("key", dataObjRecentData.get(keyName.substring(indx + 1)));
										datasetObj.append("value",
												dataObjRecentData.get(valueName.substring(indx + 1)));
										for (int l = 0; l < displaysKeys.size(); l++) {
											datasetObj.append((String) displaysKeys.get(l),
													dataObjRecentData.get(displaysKeys.get(l)));
										}

										dataset.add(datasetObj);
									}

									// Stores the lookup rows under templateKey plus "_DataSet" and
									// the raw filter values under templateKey; no match stores an
									// empty list.
									recentData.append(templateKey + "_DataSet", dataset);
									recentData.append(templateKey, filterValues);

								} else {
									recentData.append(templateKey, new BasicDBList());
								}

							}

						}

					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			return new BasicDBObject();
		}

		return recentData;

	}

	/**
	 * Returns the text after the last dot: "a.pdf" gives "pdf", while "a" and ".bashrc" give "".
	 */
	private static String getFileExtension(File file) {
		String fileName = file.getName();
		if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
			return fileName.substring(fileName.lastIndexOf(".") + 1);
		else
			return "";
	}

	/**
	 * Canonical paths resolve ".." segments and links before comparing. The trailing separator on
	 * the prefix keeps "/cfg2/x" from counting as inside "/cfg".
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Records an uploaded attachment in the upload_conf collection; its id, fileId plus extension,
	 * matches the id stored in the record's file field. Returns whether the insert succeeded.
	 */
	public boolean createAndInsertUploadConfThread(int fileId, String fileName, String extension, long size) {
		boolean isInsert = false;

		BasicDBObject threadObj = new BasicDBObject();

		threadObj.append("id", fileId + extension);
		threadObj.append("keyName", fileName);
		threadObj.append("size", size);
		threadObj.append("extension", extension);
		threadObj.append("owner", "testAdmin");
		threadObj.append("createdAt", new java.util.Date());
		threadObj.append("title", "polUploadFile");
		threadObj.append("isTrash", false);
		threadObj.append("tag", fileName);
		threadObj.append("threadId", "");
		threadObj.append("fileName", fileName);
		threadObj.append("description", "");

		isInsert = m_mongoMgr.insertIntoCollection("upload_conf", threadObj);
		return isInsert;

	}

	/**
	 * Tries the patterns in order and keeps the first successful parse. If none parse, formatting
	 * the null date throws, the exception is caught and "" is returned.
	 */
	public static String getISODate(String dateString) {
		java.util.Date date = null;
		String isoDate = "";
		try {
			List<String> formatStrings = Arrays.asList("MM-dd-yyyy", "MM/dd/yyyy", "M/d/y", "M-d-y");

			// A ParseException only moves on to the next pattern, so later patterns act as
			// fallbacks.
			for (String formatString : formatStrings) {
				try {
					date = new SimpleDateFormat(formatString).parse(dateString);
					if (date == null) {
						continue;
					}
					break;
				} catch (ParseException e) {

					System.out.println("Error!!! Failed to parse the ISO date ---------------->" + dateString);
				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			sdf.setTimeZone(TimeZone.getTimeZone("USA"));
			isoDate = sdf.format(date);
			return isoDate;

		} catch (Exception e) {
			System.out.println("Error!!! Failed to parse the ISO date---------------->" + dateString);
		}

		return isoDate;

	}

	
	/**
	 * Normalises any accepted form to zero-padded MM-dd-yyyy, so a slash-separated date with
	 * single-digit month and day comes back with dashes and leading zeros. Returns "" when no
	 * pattern parses.
	 */
	public static String getDate(String dateString) {
		java.util.Date date = null;
		String modifiedDate = "";
		try {
			// The slash pattern is tried first, so slash input parses on the first attempt and
			// dash input falls through to "M-d-y".
			List<String> formatStrings = Arrays.asList("M/d/y", "M-d-y", "MM-dd-yyyy", "MM/dd/yyyy", "mm-dd-yyyy");
			// Supported formats
			for (String formatString : formatStrings) {
				try {
					date = new SimpleDateFormat(formatString).parse(dateString);
					if (date == null) {
						continue;
					}
					break;
				} catch (ParseException e) {

					System.out.println("Error!!! Failed to parse the  date ---------------->" + dateString);
				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			modifiedDate = sdf.format(date);
			
			return modifiedDate;

		} catch (Exception e) {
			System.out.println("Error!!! Failed to parse the date ---------------->" + dateString);
		}

		return modifiedDate;
	}

}

/*
 * Reads the first sheet of an uploaded .xlsx workbook, turns each data row into a record through a
 * JSON column config, and saves each record as a thread through ThreadManager, keyed by its
 * "Primary Key" value. When the event sets hasGrid, processGridData reads extra sheets named in a
 * second config. addGridWithRecentDataAndInsert then attaches those rows as arrays onto the parent
 * record whose primary key equals their "Secondary Key" before saving. createRecentData serves
 * both paths: it checks mandatory columns, converts each cell by its widget type, copies
 * referenced files into uploads and looks up bundleFilter values in the thread collection. Row 0
 * of every sheet supplies the header names that later rows are keyed by.
 */
package com.bramezo.customLanding;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

/**
 * Uses m_mongoMgr, which is not declared here and so comes from ServiceManager.
 */
public class BulkUploadService extends ServiceManager{

	public BulkUploadService() throws Exception {
		super();
	}

	/**
	 * Expects the event parameters configFile, filePath, hasGrid, bundleId and templateId; two
	 * rows with the same primary key leave only the later one in dataList.
	 */
	public void bulkUploadExecute(ActionEvent event) throws Exception {
		System.out.println("--------------Bulk Upload-------------------------");
		String FS = File.separator;
		String configDirPath = AbsolutePath.getInstance().getPath() + FS + "bramezo" + FS + "js" + FS + "config";
		String configFileName = event.getString("configFile");
		// Canonical path check, so a name like "../other.json" that resolves outside the config
		// directory is rejected before any file is opened.
		if (!isInsideFolder(configDirPath, configFileName)) {
			throw new IOException("Config file not found: " + configFileName);
		}
		String configFilePath = configDirPath + FS + configFileName;

		JSONParser parser = new JSONParser();
		JSONArray headerList;
		try (FileReader configReader = new FileReader(configFilePath)) {
			// The config is a JSON array of column descriptors (excelHeaderName, templateKey,
			// widget, mandatory and per-widget extras) that createRecentData walks for every row.
			headerList = (JSONArray) parser.parse(configReader);
		}

		JSONObject dataList = new JSONObject();
		// The stream and workbook are closed when this block ends, so all row parsing has to stay
		// inside it.
		try (FileInputStream fis = new FileInputStream(new File(event.getString("filePath")));
				XSSFWorkbook wb = new XSSFWorkbook(fis)) {
		XSSFSheet sheet = wb.getSheetAt(0);
		// evaluateInCell replaces a formula with its computed value in memory, so the switch below
		// sees NUMERIC or STRING instead of FORMULA.
		XSSFFormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();

		BasicDBList headerRowColNames = new BasicDBList();
		for (Row row : sheet) {
			BasicDBObject dataRow = new BasicDBObject();
			if (row != null) {

				for (Cell cell : row) {
					int index = cell.getColumnIndex();

					Object cellValue = null;

					if (row.getRowNum() == 0) {
						// BasicDBList pads with nulls up to the index, so a gap in the header row
						// leaves a null slot, and the check on the next branch skips that column
						// in data rows.
						headerRowColNames.put(index, cell.getStringCellValue());
					} else if (index < headerRowColNames.size() && headerRowColNames.get(index) != null) {

						// Only numeric and string results are kept; blank, boolean and error cells
						// fall to default and leave their header absent from dataRow, which the
						// mandatory check treats as missing.
						switch (evaluator.evaluateInCell(cell).getCellType()) {

						case NUMERIC:
							if (DateUtil.isCellDateFormatted(cell)) {
								// Date-formatted numbers become MM-dd-yyyy text, matching the
								// first pattern getISODate tries.
								SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
								cellValue = dateFormat.format(cell.getDateCellValue());

							} else {
								// A plain number becomes its double text, e.g. 42 gives "42.0",
								// which the numberField branch later parses back to 42.
								cellValue = cell.toString();
							}
							dataRow.append(headerRowColNames.get(index).toString(), cellValue);
							break;
						case STRING:
							cellValue = cell.getStringCellValue();
							dataRow.append(headerRowColNames.get(index).toString(), cellValue);
							break;
						default:
							break;
						}
					}
				}
			}
			// The header row and rows with no kept cells produce an empty dataRow and are skipped
			// here.
			if (!(dataRow.equals(new BasicDBObject()))) {
				BasicDBObject recentData = this.createRecentData(dataRow, headerList, event);
				// An empty result means a mandatory column was missing or empty, or conversion
				// threw, so the row is dropped.
				if (!(recentData.equals(new BasicDBObject()))) {
					// Keyed by the value copied under "Primary Key", so the column config needs an
					// entry with exactly that excelHeaderName for this lookup to find it.
					dataList.put(recentData.getString("Primary Key"), recentData);
				}
			}

		}
		}


		System.out.println("Data List----------------"+dataList.toString());

		// On the grid path records are saved only inside addGridWithRecentDataAndInsert, so if the
		// grid sheets yield no rows, no record is saved.
		if (event.getBoolean("hasGrid")) {
			JSONArray gridData = this.processGridData(event);
			System.out.println("gridData-----------"+gridData.toString());
			if (gridData.size() > 0) {
				this.addGridWithRecentDataAndInsert(event, dataList, gridData);
			}
		}else {
			

			org.json.JSONArray keys = dataList.names();
			for (int i = 0; keys != null && i < keys.length(); i++) {

				String key = keys.getString(i);
				BasicDBObject recentData = new BasicDBObject();
				// Round-trips through JSON text to turn the org.json object into a BasicDBObject;
				// each record is saved with an empty configData.
				recentData = BasicDBObject.parse(dataList.get(key).toString());
				this.createThread(event, recentData , new BasicDBObject() , event.getInt("bundleId"), event.getInt("templateId"));	
			}	
		}
	}

	/**
	 * Attaches each grid row to the parent record whose key equals its "Secondary Key" and stores
	 * it in an array named by its sheetName, then saves every parent, with or without grid rows.
	 * Grid rows with no matching parent are dropped, and any exception stops the remaining saves
	 * and is rethrown unchecked.
	 */
	private void addGridWithRecentDataAndInsert(ActionEvent event, JSONObject dataList, JSONArray gridData) {
		try {
			for (int i = 0; i < gridData.size(); i++) {

				BasicDBObject gridDataObj = (BasicDBObject) gridData.get(i);
				String secondaryKey = (String) gridDataObj.get("Secondary Key");
				String sheetName = (String) gridDataObj.get("sheetName");
				String autoInc = (String) (gridDataObj.get("autoInc") != null ? gridDataObj.get("autoInc") : "");
				// The routing fields are read first and then removed so they are not stored inside
				// the grid row.
				gridDataObj.removeField("Secondary Key");
				gridDataObj.removeField("sheetName");
				if (dataList.has(secondaryKey)) {
					JSONObject recentData = dataList.getJSONObject(secondaryKey);
					if (recentData.has(sheetName)) {
						org.json.JSONArray grid = (org.json.JSONArray) recentData.get(sheetName);
						if (!autoInc.equals("")) {
							// The auto-increment value is the row's 1-based position: an array
							// already holding 2 rows gives the new row 3.
							gridDataObj.put(autoInc, grid.length()+1);	
						}
						grid.put(gridDataObj);
						recentData.put(sheetName, grid);
					} else {

						org.json.JSONArray grid = new org.json.JSONArray();
						if (!autoInc.equals("")) {
							gridDataObj.put(autoInc, 1);	
						}
						grid.put(gridDataObj);
						recentData.put(sheetName, grid);
					}

					// Only parents that received at least one grid row lose their "Primary Key"
					// field before saving.
					recentData.remove("Primary Key");
					dataList.put(secondaryKey, recentData);
				}
			}
			System.out.println("Final DataList-----------"+dataList.toString());
			

			org.json.JSONArray keys = dataList.names();
			for (int i = 0; keys != null && i < keys.length(); i++) {
				String key = keys.getString(i);
				BasicDBObject recentData = new BasicDBObject();
				recentData = BasicDBObject.parse(dataList.get(key).toString());
				this.createThread(event, recentData , new BasicDBObject() , event.getInt("bundleId"), event.getInt("templateId"));

			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each grid config entry names a workbook sheet (excelHeaderName), the array name on the
	 * parent (templateKey), the column config for that sheet (children) and an optional autoInc
	 * field. Reopens the same upload file and returns one flat list of converted rows, each tagged
	 * with sheetName and, if set, autoInc for the merge step; any failure is rethrown unchecked.
	 */
	public JSONArray processGridData(ActionEvent event) {

		JSONArray gridData = new JSONArray();
		try {
			System.out.println("--------------processGridData-------------------------");
			String FS = File.separator;
			String gridConfigDirPath = AbsolutePath.getInstance().getPath() + FS + "bramezo" + FS + "js" + FS + "config";
			String gridConfigFileName = event.getString("gridConfigFile");
			if (!isInsideFolder(gridConfigDirPath, gridConfigFileName)) {
				throw new IOException("Config file not found: " + gridConfigFileName);
			}
			String gridConfigFilePath = gridConfigDirPath + FS + gridConfigFileName;

			JSONParser parser = new JSONParser();
			JSONArray girdHeaderList;
			try (FileReader gridConfigReader = new FileReader(gridConfigFilePath)) {
				girdHeaderList = (JSONArray) parser.parse(gridConfigReader);
			}

			try (FileInputStream fis = new FileInputStream(new File(event.getString("filePath")));
					XSSFWorkbook wb = new XSSFWorkbook(fis)) {

			if (girdHeaderList.size() > 0) {
				
				for (int i = 0; i < girdHeaderList.size(); i++) {
					org.json.simple.JSONObject gridHeaderObj = (org.json.simple.JSONObject) girdHeaderList.get(i);
					String gridName = (String) gridHeaderObj.get("templateKey");
					String gridTextName = (String) gridHeaderObj.get("excelHeaderName");
					System.out.println("GridName-------------"+gridTextName);
					JSONArray children = (JSONArray) gridHeaderObj.get("children");
					String autoIncrementField = (String) gridHeaderObj.get("autoInc") != null ?(String) gridHeaderObj.get("autoInc"):"";

					// getSheet returns null when no sheet has this name, and the loop below then
					// throws, failing the whole grid import.
					XSSFSheet sheet = wb.getSheet(gridTextName);
					XSSFFormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();

					BasicDBList headerRowColNames = new BasicDBList();
					org.json.JSONArray gridResultArray = new org.json.JSONArray();
					for (Row row : sheet) {
						BasicDBObject dataRow = new BasicDBObject();

						if (row != null) {

							for (Cell cell : row) {

								int index = cell.getColumnIndex();

								Object cellValue = null;

								if (row.getRowNum() == 0) {
									headerRowColNames.put(index, cell.getStringCellValue());
								} else if (index < headerRowColNames.size() && headerRowColNames.get(index) != null) {

									switch (evaluator.evaluateInCell(cell).getCellType()) {

									case NUMERIC:
										if (DateUtil.isCellDateFormatted(cell)) {
											SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
											cellValue = dateFormat.format(cell.getDateCellValue());

										} else {
											cellValue = cell.toString();
										}
										dataRow.append(headerRowColNames.get(index).toString(), cellValue);
										break;
									case STRING:
										cellValue = cell.getStringCellValue();
										dataRow.append(headerRowColNames.get(index).toString(), cellValue);
										break;
									default:
										break;
									}
								}
							}

						}

						if (!(dataRow.equals(new BasicDBObject()))) {
							// The merge step finds the parent through the "Secondary Key" field,
							// so the children config must map a column to templateKey "Secondary
							// Key" for these rows to attach.
							BasicDBObject gridRowObj = this.createRecentData(dataRow, children, event);
							if (!autoIncrementField.equals("")) {
								gridRowObj.put("autoInc", autoIncrementField);	
							}
							gridRowObj.put("sheetName", gridName);
							if (!gridRowObj.equals(new BasicDBObject())) {
								if (!(gridRowObj.equals(new BasicDBObject()))) {
									gridData.add(gridRowObj);
								}
							}
						}

					}
				}
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return gridData;
	}

	
	/**
	 * Passes the record to ThreadManager.saveThread by writing bundleId, templateId and the built
	 * template JSON as parameters on the shared event, overwriting the previous call's values.
	 * Exceptions are printed and an empty JSONObject is returned, so one failed save does not stop
	 * the caller's loop.
	 */
	public JSONObject createThread(ActionEvent event, BasicDBObject recentData, BasicDBObject configData, int bundleId , int templateId) throws Exception {
		JSONObject res = new JSONObject();
		try {
			
			event.setParameter("bundleId", bundleId +"");
			event.setParameter("templateId", templateId+"");
			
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
			dataObj.put("id", templateId +"");

			event.setParameter("template", dataObj.toString());
			event.setParameter("httpResponseDisabled", "true");

			synchronized (tm) {
				res = tm.saveThread(event);
				System.out.println("Response after creation of Thread----------------"+res.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	 return res;
	}


	/**
	 * Walks the config entries in order and builds the stored record from the row by each entry's
	 * widget; row columns with no config entry are ignored. A missing or empty mandatory column,
	 * or any exception, returns an empty object, which callers treat as reject.
	 */
	public BasicDBObject createRecentData(BasicDBObject newDataRow, JSONArray headerList, ActionEvent event) {
		BasicDBObject recentData = new BasicDBObject();
		try {

			String filePath = "F:/MyWorkSpace/P&P/PPBulkUpload.xlsx";
			// folderPath is the source directory that fileWidget file names are resolved against.
			String folderPath = "F:/MyWorkSpace/P&P/";
			String copyFolderPath = "F:/MyWorkSpace/P&P/";

			Set dataKeySet = newDataRow.keySet();

			String excelCellValue = "";

			if (headerList.size() > 0) {
				for (int i = 0; i < headerList.size(); i++) {
					org.json.simple.JSONObject configKeyObjs = (org.json.simple.JSONObject) headerList.get(i);

					String excelHeaderName = (String) configKeyObjs.get("excelHeaderName");
					String templateKey = (String) configKeyObjs.get("templateKey");
					String widget = (String) configKeyObjs.get("widget");
					// Every config entry needs a boolean mandatory; a missing one fails the
					// unboxing and the whole row comes back empty.
					boolean mandatory = (Boolean) configKeyObjs.get("mandatory");
					System.out.println("mandatory-----------"+mandatory);

					System.out.println("dataKeySet-----------"+dataKeySet.toString());
					// Copied under the config's own spelling regardless of widget, since
					// bulkUploadExecute keys records by this field.
					if (excelHeaderName.equalsIgnoreCase("Primary Key")) {
						recentData.put(excelHeaderName, newDataRow.getString(excelHeaderName));
					}
					if (mandatory) {
						// An absent key covers blank, boolean and error cells as well as columns
						// missing from the sheet.
						if (!dataKeySet.contains(excelHeaderName) || newDataRow.getString(excelHeaderName).equals("")) {
							System.out.println("Mandatory data not found!!!");
							return new BasicDBObject();
						}
					}
					excelCellValue = newDataRow.getString(excelHeaderName);

					if (dataKeySet.contains(excelHeaderName)) {
						
						
						if (widget.contentEquals("fileWidget")) {
							String tmpFileName = newDataRow.getString(excelHeaderName);

							// Names are separated by semicolons, e.g. "a.pdf;b.docx"; each one
							// found under folderPath is copied to uploads/docs as
							// "<sequence>.<ext>" and registered in upload_conf, and names that
							// escape the folder or do not exist are skipped.
							String[] strArr = tmpFileName.split(";");
							BasicDBList temp = new BasicDBList();
							for (String fileName : strArr) {
								if (!isInsideFolder(folderPath, fileName)) {
									continue;
								}
								
								File tempSrcFile = new File(folderPath +"/"+fileName);
								String extension = getFileExtension(tempSrcFile);
								int fileId;
								String srcFilePath = folderPath +"/"+fileName;
								File srcFile = new File(srcFilePath);
								
								System.out.println("tempSrcFileExists---------------->"+tempSrcFile.exists());
								if (tempSrcFile.exists() && !fileName.equals("")) {
									fileId = m_mongoMgr.getSequenceNextVal("attachment_id_seq");
									String destFilePath = AbsolutePath.getInstance().getPath() + "/uploads/docs/" + fileId+"."+extension;
									File destFile = new File(destFilePath);
									
									// The false argument means the copy does not keep the source
									// file's modification time.
									FileUtils.copyFile(tempSrcFile, destFile, false);
									this.createAndInsertUploadConfThread(fileId, fileName, extension,srcFile.length());
									temp.add(new BasicDBObject().append("fileName",fileName)
											.append("id", fileId+"."+extension).append("isTrash", false));
								} 

							}
							// If no file was copied, templateKey is left out of the record.
							if(temp.size() >0) {
								recentData.append(templateKey, temp);
							}

						} else {

							if (widget.contentEquals("textfield") || widget.equalsIgnoreCase("radio") ||  widget.equalsIgnoreCase("textarea")) {

								recentData.append(templateKey, excelCellValue);
								
							}else if (widget.equalsIgnoreCase("checkbox")) {
								// Checkbox values are not imported
							}

							else if (widget.equalsIgnoreCase("combo")) {
								BasicDBList temp = new BasicDBList();
								Boolean isMulti;
								String[] strArr;
								isMulti = (Boolean) configKeyObjs.get("multi");
								if (excelCellValue != null) {
									// "A, B" with multi true gives ["A","B"]; with multi false or
									// a single part the raw text is kept as one element, giving
									// ["A, B"].
									strArr = excelCellValue.split(",");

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
								int val;
								try {
									// Parsing as double then casting truncates toward zero: "42.0"
									// gives 42 and "3.9" gives 3, and unparsable text gives 0.
									double d = Double.parseDouble(excelCellValue);
									val = (int)d;

								}catch (Exception e) {
									val= 0;
								}
								recentData.append(templateKey, val);
							}

							else if (widget.equalsIgnoreCase("dateField")) {

								// Stores the value normalised to MM-dd-yyyy under templateKey and
								// a timestamp string under templateKey plus "ISODate".
								recentData.append(templateKey,excelCellValue != "" ? getDate(excelCellValue) : excelCellValue);
								recentData.append(templateKey + "ISODate", excelCellValue != "" ? getISODate(excelCellValue): excelCellValue);
							}
							
							else if(widget.equalsIgnoreCase("bundleFilter")) {
								System.out.println("bundleFilter----excelCellValue-------------"+excelCellValue);
								
								if (excelCellValue.equals("")) {
									recentData.append(templateKey, new BasicDBList());
								}else {
									// Strips one leading and one trailing double quote and splits
									// on commas with surrounding spaces, so "\"X , Y\"" gives
									// ["X","Y"].
									String[] filterValues = excelCellValue.replaceAll("^\"|\"$", "").trim().split("\\s*,\\s*");
									// The projection limits the lookup to the configured key
									// field, value field and each displayLists value field.
									BasicDBObject projection = new BasicDBObject();
									if(configKeyObjs.get("key") != null && !projection.keySet().contains(configKeyObjs.get("key"))) {
										projection.append((String) configKeyObjs.get("key"), 1);
									}
									if (configKeyObjs.get("value") != null && !projection.keySet().contains(configKeyObjs.get("value"))) {
										projection.append((String) configKeyObjs.get("value"), 1);
									}
									
									JSONArray displayList = configKeyObjs.get("displayLists") != null ? (JSONArray) configKeyObjs.get("displayLists") : new JSONArray() ;
									System.out.println("displayLists-------------"+displayList.toString());
									
									BasicDBList displaysKeys = new BasicDBList();
									
									if (displayList.size() > 0) {
										for (int j = 0; j < displayList.size(); j++) {
												org.json.simple.JSONObject displayListObj = (org.json.simple.JSONObject) displayList.get(j);
												if (!projection.keySet().contains(displayListObj.get("value"))) {
													projection.append((String)displayListObj.get("value"), 1);
												};
												displaysKeys.add((String)displayListObj.get("key"));
										}
									}
									
									
									BasicDBObject query = new BasicDBObject();
									query.append("bundleId", 7100);
									// Matches threads with bundleId 7100 whose configured value
									// field equals any of the split filter strings.
									query.append((String) configKeyObjs.get("value"), new BasicDBObject("$in", filterValues));
									System.out.println("query-----------------------"+query.toString());
									System.out.println("projection-----------------------"+projection.toString());
									BasicDBList dataList = m_mongoMgr.find(query, projection, new BasicDBObject(),-1, -1, "thread", new BasicDBList());

									if (dataList.size() > 0) {
										System.out.println("DB Result-----------"+dataList.toString());
										BasicDBList dataset = new BasicDBList();
										
										String keyName = (String) configKeyObjs.get("key");
										String valueName = (String) configKeyObjs.get("value");
										// Config names are dotted paths into the thread document;
										// the part after the first dot is read from its
										// recentData, e.g. "recentData.name" reads "name", and a
										// name with no dot is used whole because indexOf gives -1.
										int indx = keyName.indexOf(".");
										for (int k =0; k < dataList.size(); k++) {									
											BasicDBObject dataObj = (BasicDBObject) dataList.get(k);
											BasicDBObject dataObjRecentData = (BasicDBObject) dataObj.get("recentData");
											BasicDBObject datasetObj = new BasicDBObject();
											datasetObj.append("key", dataObjRecentData.get(keyName.substring(indx +1)));
											datasetObj.append("value", dataObjRecentData.get(valueName.substring(valueName.indexOf(".") +1)));
											
											for (int l = 0; l <displaysKeys.size(); l++) {
												datasetObj.append((String)displaysKeys.get(l), dataObjRecentData.get(displaysKeys.get(l)));
											}
											dataset.add(datasetObj);
										}
										
										// The matched key/value pairs go into a sibling "_DataSet"
										// field, and the field itself keeps the raw filter
										// strings; with no match the field becomes an empty list
										// and no dataset is stored.
										recentData.append(templateKey +"_DataSet", dataset);
										recentData.append(templateKey, filterValues);
									}else {
										recentData.append(templateKey, new BasicDBList());
									}
								}
								
							}

						}
					}
				}
			}
			
			System.out.println("recentData-------------"+recentData.toString());
			

		} catch (Exception e) {
			e.printStackTrace();
			recentData = new BasicDBObject();
		}
		return recentData;
	}

	/**
	 * Both paths are canonicalised, which resolves ".." and symbolic links, and Path.startsWith
	 * compares whole name components, so "/a/configX" does not count as inside "/a/config".
	 */
	private static boolean isInsideFolder(String baseDir, String name) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

	/**
	 * For example "report.pdf" gives "pdf", "archive.tar.gz" gives "gz", and ".env" or "README"
	 * gives "".
	 */
	private static String getFileExtension(File file) {
		String fileName = file.getName();
		// if fileName do not contain "." or starts with "." then it is not a valid
		// file
		if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
			return fileName.substring(fileName.lastIndexOf(".") + 1);
		else
			return "";
	}
	
	/**
	 * Records one stored attachment in upload_conf, pairing the stored id "<fileId>.<ext>" with
	 * the original name and its size in bytes, and returns the insert result.
	 */
	public boolean createAndInsertUploadConfThread(int  fileId, String fileName , String extension, long size) {
		boolean isInsert = false;
		BasicDBObject threadObj  = new BasicDBObject();
			threadObj.append("id", fileId+"."+extension);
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
	 * Tries each pattern in order and keeps the first that parses; SimpleDateFormat reads from the
	 * start of the text, so a slash-separated value fails the first pattern and is taken by the
	 * second. If none parse, formatting the null date throws and "" is returned.
	 */
	public static String getISODate(String dateString) {

		Date date = null;
		String isoDate = "";
		try {
			List<String> formatStrings = Arrays.asList("MM-dd-yyyy", "MM/dd/yyyy", "M/d/y", "M-d-y");
			for (String formatString : formatStrings) {
				try {
					date = new SimpleDateFormat(formatString).parse(dateString);
					if (date != null) {
						break;
					}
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
	 * Normalises the text to MM-dd-yyyy by trying the patterns in order, returning "" if none of
	 * them parse.
	 */
	public static String getDate(String dateString) {

		Date date = null;
		String modifiedDate = "";
		try {

			List<String> formatStrings = Arrays.asList("M/d/y", "M-d-y", "MM-dd-yyyy", "MM/dd/yyyy", "mm-dd-yyyy");
			for (String formatString : formatStrings) {
				try {
					date = new SimpleDateFormat(formatString).parse(dateString);
					if (date != null) {
						break;
					}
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

/*
 * Builds Excel spreadsheet reports for a chosen set of stroke-patient threads. getReport parses
 * the comma-separated thread ids and loads those threads through getStrokePatientInfo. It turns
 * them into a JSON array and passes that to one of four builders, picked by the reportType
 * parameter. Each builder writes a header row, then one row per thread with one cell per key of
 * its mapping array, read from the thread's recentData; names, Yes/No flags and some timestamps
 * (through formatDateTime) are converted first. The workbook is saved as an .xlsx file in the tmp
 * folder under AbsolutePath, and only the bare file name goes back to the client inside a JSON
 * status object.
 */
package com.bramezo.service;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the m_mongoMgr inherited from ServiceManager for the thread query and keeps no state of its
 * own, so each call builds and writes a fresh workbook.
 */
public class StrokeReport extends ServiceManager {

	public StrokeReport() throws Exception {
		
	}
	
	/***
	 * @param event
	 * @throws Exception
	 */
	public void getReport(ActionEvent event) throws Exception {
		// If getParameter returns null, split throws NullPointerException.
		String threadIdStr = event.getParameter("threadIds"); 						// ex) 646536,645994,...
		// Each id must be digits only, because parseInt rejects spaces and empty pieces: "1, 2" or
		// a trailing comma throws NumberFormatException before any query runs.
		String threadIdsStrArr[] = threadIdStr.split(",");
		int threadIntArr[] = new int[threadIdsStrArr.length];
		for(int i = 0; i < threadIdsStrArr.length; i++) {
			threadIntArr[i] = Integer.parseInt(threadIdsStrArr[i]);
		}
		String reportType = event.getParameter("reportType");
					
		// Get all thread of the stroke patients from list of thread ids
		BasicDBList strokeResult = this.getStrokePatientInfo(threadIntArr);
		// Serializes the Mongo result to JSON text and parses it back so the builders can read it
		// with org.json. The database is queried before the report type is checked, so an unknown
		// type still runs the query.
		JSONArray strokePatient = new JSONArray(JSON.serialize(strokeResult));
		
		String fileLoc = "";
		DBObject resObj = new BasicDBObject();
		// status starts as success and only the default branch overwrites it. If a builder throws,
		// the exception leaves this method and no reply is written.
		resObj.put("status", "success");
		// Switching on a null reportType throws NullPointerException. Any other value that no case
		// matches falls through to the default branch.
		switch (reportType) {
			case "RRTCode20" : 
				fileLoc = createRRTCode20Report(strokePatient);
				resObj.put("fileName", fileLoc);
				break;

			case "NBThrombolytic" :
				fileLoc = createNBThrombolyticReport(strokePatient);
				resObj.put("fileName", fileLoc);
				break;
				
			// The case label is spelled NuroIntervention and must match the value the client sends
			// exactly.
			case "NuroIntervention" :
				fileLoc = createNeuroInterventionReport(strokePatient);
				resObj.put("fileName", fileLoc);
				break;
				
			case "HNB7" :
				fileLoc = createHNB7Report(strokePatient);
				resObj.put("fileName", fileLoc);
				break;
				
			// An unknown type replies with status error and an empty fileName instead of throwing.
			default :
				System.out.println("ERROR! No Report Type Found");
				resObj.put("status", "error");
				resObj.put("fileName", "");
				
				break;
		}
		// The reply is the DBObject's JSON text, for example status success with fileName set to
		// the generated HNB7 workbook name.
		event.getWriter().println(resObj.toString());	// Send the file name back to the client
	}
	
	
	/***
	 * Get stroke patients attributes (threads) from database
	 * @param threadIds : int[]
	 * @return BasicDBList
	 * @throws Exception
	 */
	public BasicDBList getStrokePatientInfo(int threadIds[]) throws Exception {
		BasicDBList result = new BasicDBList();
		
		// Selects threads whose id is in the given array, whose bundleId is 124 and that are not
		// trashed. Only recentData, configData, bundleId and id come back, and the builders read
		// only recentData.
		DBObject query = new BasicDBObject();
		DBObject projection = new BasicDBObject();
		DBObject orderBy = new BasicDBObject();

		query.put("bundleId", 124);
		query.put("isTrash", false);
		query.put("id", new BasicDBObject("$in", threadIds));
		projection.put("recentData", 1);
		projection.put("configData" , 1);
		projection.put("bundleId", 1);
		projection.put("id", 1);
		// Descending discharge time sets the row order of every report, because each builder walks
		// the array in order.
		orderBy.put("recentData.dischargeTimeISODate", -1);
		
		String CollectionName = "thread";
		int start = 0;
		int limit = 0;
		
		// The empty list created above is replaced by whatever m_mongoMgr.find returns.
		result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());
		
		return result;
	}
	
	
	/***
	 * Create RRTCode20 Report
	 * @param strokePatient : JSONArray
	 * @return String fileName
	 * @throws Exception
	 */
	public String createRRTCode20Report(JSONArray strokePatient) throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet("RRT Code 20");
				
    	// Setup the defalt headers
		Object[] excelHeader = {"Date", "Account #", "Name", "Location", "Time", "Cancelled ", "LTSN", "In CT", "New IS", "Old IS", "HS", "TIA", 
							  "Seizure", "Other", "Comments", "Transfer to", "IV tPA", "Time", "Neuro", "NIR", "Door", "Art P", "NIR MD", "NIH"}; 
		// Key j fills column j under heading excelHeader[j]. The two arrays must keep the same
		// length and order, or headings shift against their data.
		String threadKeys[] = {
									"mis_rapid_date", "accountnumber", "firstName", "mis_location", "mis_time", "mis_cancelled"
									, "mis_ltsn", "mis_inct", "mis_new_is", "mis_old_is", "mis_hs", "mis_tia"
									, "mis_seizure", "mis_other", "mis_comments", "mis_transfer_to", "mis_ivtpa", "mis_ivtpa_time"
									, "mis_neuro", "mis_nir", "mis_door", "mis_artp", "mis_nirmd", "mis_nih"
				  							  }; 
		
		int rowCount = 0;
		int columnCount = 0;
		// Row 0 is the header. The post-increment makes data rows start at index 1.
		XSSFRow row = sheet.createRow(rowCount++);

		for(Object field : excelHeader) {
			Cell cell = row.createCell(columnCount++);
			if (field instanceof String) {
				cell.setCellValue((String) field);
 			}else if (field instanceof Integer) {
				cell.setCellValue((Integer) field);
			}
		}
		
		// Set up the data
		for(int i = 0; i < strokePatient.length(); i++) {
			JSONObject strokeObj = strokePatient.getJSONObject(i);
			// Every element must carry a recentData object, or get throws JSONException here.
			JSONObject recentData = (JSONObject) strokeObj.get("recentData");
			
			row = sheet.createRow(rowCount++);
			// Reset for each row so every thread's cells start at column A.
			columnCount = 0;
			for(int j = 0; j < threadKeys.length; j++) {
				Cell cell = row.createCell(columnCount++);
				// An absent key still gets an empty-string cell, so later columns keep their
				// position.
				if (recentData.has(threadKeys[j])) {
					Object field = recentData.get(threadKeys[j]);
					switch (threadKeys[j]) {
						// Writes "lastName, firstName" into the name column. lastName must exist
						// whenever firstName does, or get throws JSONException.
						case "firstName" : 
							String fullName = recentData.get("lastName").toString() + ", " + recentData.get("firstName").toString();
							cell.setCellValue(fullName);
							break;
						// Yes becomes Y and No becomes N. Any other value leaves the created cell
						// without a value.
						case "mis_cancelled" :
							switch (field.toString()) {
								case "Yes" :
									cell.setCellValue("Y");
									break;
								case "No" :
									cell.setCellValue("N");
									break;
							}
							break;
						case "mis_time" : 
							// A GMT text time becomes Pacific time, and a five-character value
							// passes through unchanged; an empty string yields null.
							String dt = formatDateTime(field.toString());
							cell.setCellValue(dt);
							break;
						// These flag columns show "1" for Yes. No or any other value leaves the
						// cell without a value.
						case "mis_new_is" : 
						case "mis_old_is" : 
						case "mis_hs" : 
						case "mis_tia" : 
						case "mis_seizure" : 
						case "mis_other" :
						case "mis_ivtpa" : 
						case "mis_nir" :
							switch (field.toString()) {
								case "Yes" :
									cell.setCellValue("1");
									break;
							}	
							break;						
						default :
							// A stored value that is neither String nor Integer, such as a Double
							// or Boolean, throws ClassCastException here and aborts the whole
							// report.
							if (field instanceof String) {
								cell.setCellValue((String) field);
			 				}else {
								cell.setCellValue((Integer) field);
							} 
							break;
					}
				} else {
					cell.setCellValue("");
					// Prints the same fixed line to standard output for every absent key of every
					// row.
					System.out.println("mis_rapidcode20order : No ");
				}
			}
		}
		
		// Generate a temp file
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS").format(new Date());
		String fileName = "RRTCode20" + timeStamp + ".xlsx";
		// The tmp directory must already exist, or FileOutputStream throws FileNotFoundException.
		String filePath = AbsolutePath.getInstance().getPath() + "/tmp/" + fileName;

		File out = new File(filePath);
		// try-with-resources closes the stream even when write throws.
		try (OutputStream os = new FileOutputStream(out)) {
			workbook.write(os);
		}
		
		// Only the bare name is returned, so the full server path is not sent to the client.
		return fileName;
	}
	
	
	/***
	 * Create NBThrombolytic Report
	 * @param strokePatient : JSONArray
	 * @return String fileName
	 * @throws Exception
	 */
	public String createNBThrombolyticReport(JSONArray strokePatient) throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet("NB Thrombolytic");
		
    	// Setup the defalt headers
		Object[] excelHeader = {
					"Name", "Date", "Acct #", "Age", "LTSN", "Door time", "MD Saw", "Neuro called", "Neuro called back", "CT start", "DoortoCT"
					, "NonconCTR to ED", "CTA Res", "CTP Res", "CT Start to CTP Results", "Tx Decision Time", "tPA time", "Door to IVtPA"
					, "Art puncture", "Door to IA puncture", "First Pass", "Door to FP", "Median FP", "Admit NIH", "DC NIH", "Pre mRS"
					, "DC mRS", "SICH", "ER", "Neuro", "NIR", "Comments", "Reading Radiologist name", "tPA Checklist in EHR"
		};
		
		// Set up the attibute mapping
		String threadKeys[] = {
			"firstName", "mis_nb_thrombo_date", "accountnumber", "age", "mis_nb_thrombo_ltsn", "mis_nb_thrombo_doortime"
			, "mis_nb_thrombo_mdsaw", "mis_nb_thrombo_nurocalled", "mis_nb_thrombo_nurocalled_back", "mis_nb_thrombo_ctstart", 
			"mis_nb_thrombo_doortoct", "mis_nb_thrombo_noncon_ctr", "mis_nb_thrombo_ctares", "mis_nb_thrombo_ctpres"
			, "mis_nb_thrombo_ct_ctp_res", "mis_nb_thrombo_tx_decision_time", "mis_nb_thrombo_tpatime", "mis_nb_thrombo_door_ivtpa"
			, "mis_nb_thrombo_art_punct", "mis_nb_thrombo_doortoia_punct", "mis_nb_thrombo_first_pass", "mis_nb_thrombo_door_fp"
			, "mis_nb_thrombo_median_fp", "mis_nb_thrombo_admit_nih", "mis_nb_thrombo_dc_nih", "mis_nb_thrombo_pre_mrs", "mis_nb_thrombo_dc_mrs"
			, "mis_nb_thrombo_sich", "mis_nb_thrombo_er", "mis_nb_thrombo_neuro", "mis_nb_thrombo_nir", "mis_nb_thrombo_comments"
			, "mis_nb_thrombo_Radiologistname", "mis_nb_thrombo_tpa_check_ehr"
		};
		
		int rowCount = 0;
		int columnCount = 0;
		XSSFRow row = sheet.createRow(rowCount++);

		for(Object field : excelHeader) {
			Cell cell = row.createCell(columnCount++);
			if (field instanceof String) {
				cell.setCellValue((String) field);
			} else if (field instanceof Integer) {
				cell.setCellValue((Integer) field);
			}
		}
		
		for(int i = 0; i < strokePatient.length(); i++) {
			JSONObject strokeObj = strokePatient.getJSONObject(i);
			JSONObject recentData = (JSONObject) strokeObj.get("recentData");
			
			row = sheet.createRow(rowCount++);
			columnCount = 0;
			for(int j = 0; j < threadKeys.length; j++) {
				Cell cell = row.createCell(columnCount++);
				if (recentData.has(threadKeys[j])) {
					Object field = recentData.get(threadKeys[j]);
					switch (threadKeys[j]) {
						case "firstName" : 
							String fullName = recentData.get("lastName").toString() + ", " + recentData.get("firstName").toString();
							cell.setCellValue(fullName);
							break;
						// SICH is the only Yes/No column mapped here: Yes becomes Y, No becomes N,
						// and other values leave the cell without a value.
						case "mis_nb_thrombo_sich" :
							switch (field.toString()) {
								case "Yes" :
									cell.setCellValue("Y");
									break;
								case "No" :
									cell.setCellValue("N");
									break;
							}
							break;
						// Only these seven time columns pass through formatDateTime. Other timing
						// columns, such as door time or the door-to intervals, are written as
						// stored.
						case "mis_nb_thrombo_date" : 
						case "mis_nb_thrombo_ctstart" : 
						case "mis_nb_thrombo_ctares" :
						case "mis_nb_thrombo_ctpres" :
						case "mis_nb_thrombo_tpatime" : 
						case "mis_nb_thrombo_art_punct" :
						case "mis_nb_thrombo_first_pass" : 
							String dt = formatDateTime(field.toString());
							cell.setCellValue(dt);
							break;
						default :
							if (field instanceof String) {
								cell.setCellValue((String) field);
			 				}else {
								cell.setCellValue((Integer) field);
							} 
							break;
					}
				} else {
					cell.setCellValue("");
				}
			}
		}
		
		
		// Generate a temp file
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS").format(new Date());
		// The name prefix contains a space, so the returned file name contains one too.
		String fileName = "NBThrombolytic Cases" + timeStamp + ".xlsx";
		String filePath = AbsolutePath.getInstance().getPath() + "/tmp/" + fileName;

		File out = new File(filePath);
		try (OutputStream os = new FileOutputStream(out)) {
			workbook.write(os);
		}
		
		return fileName;
	}
	
	
	/***
	 * Create Neuro Intervention Report
	 * @param strokePatient : JSONArray
	 * @return String fileName
	 * @throws Exception
	 */
	public String createNeuroInterventionReport(JSONArray strokePatient) throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet("Neuro");
		
    	// Setup the defalt headers
		Object[] excelHeader = {
				"Encounter Date", "Patient Name", "Pt MRN", "Lead Physician", "Assisting Physicians", "Comments", "AIS", "SAH"
				, "Ruptured Aneurysm Unable Coil", "Ruptured Aneurysm Coiled", "Elective (Unruptured) Cerebral Aneurysm Coil"
				, "Diagnostic Angio No Interventions", "Other", "Ruptured Aneurysm Admit Time", "Ruptured Aneurysm Proc Start Time - Intend Coil"
				, "Admit to Proc Start in hrs", "Reason unable to coil", "Complications unruptured aneurysm coil w/in 24 hrs"
				, "Complications rupture aneurysm coil w/in 24 hrs", "what?", "Complications unruptured aneurysm coil 30 days", "what?"
				, "Complications w/in 24 hours or 30 days", "Stroke/Death w/in 24hrs diagnostic angio"
				};
		// This report uses mrnnumber in the identifier column where the others use accountnumber.
		String threadKeys[] = {
				"mis_nuro_encounter", "firstName", "mrnnumber", "mis_nuro_lead_phycian", "mis_nuro_assist_phycian", "mis_nuro_comments"
				, "mis_nuro_ais", "mis_nuro_sah", "mis_nuro_rupt_aneu_unable_coil", "mis_nuro_rupt_aneu_coil", "mis_nuro_elec_aneu_coil"
				, "mis_nuro_diag_ang_int", "mis_nuro_other", "mis_nuro_rupt_aneu_adm_time", "mis_nuro_rupt_aneu_proc_time"
				, "mis_nuro_admit_to_proc_hr", "mis_nuro_reason_unable_coil", "mis_nuro_complication_unrupt_aneu_coil"
				, "mis_nuro_complication_rupt_aneu_coil", "mis_nuro_what", "mis_nuro_complication_unrupt_aneu_coil_30", "mis_nuro_aneu_coil_30_what"
				, "mis_nuro_complication_win_24_30_days", "mis_nuro_stroke_death_24_angio"
		};
		
		int rowCount = 0;
		int columnCount = 0;
		XSSFRow row = sheet.createRow(rowCount++);

		for(Object field : excelHeader) {
			Cell cell = row.createCell(columnCount++);
			if (field instanceof String) {
				cell.setCellValue((String) field);
			} else if (field instanceof Integer) {
				cell.setCellValue((Integer) field);
			}
		}
		
		for(int i = 0; i < strokePatient.length(); i++) {
			JSONObject strokeObj = strokePatient.getJSONObject(i);
			JSONObject recentData = (JSONObject) strokeObj.get("recentData");
			
			row = sheet.createRow(rowCount++);
			columnCount = 0;
			for(int j = 0; j < threadKeys.length; j++) {
				Cell cell = row.createCell(columnCount++);
				if (recentData.has(threadKeys[j])) {
					Object field = recentData.get(threadKeys[j]);
					switch (threadKeys[j]) {
						case "firstName" : 
							String fullName = recentData.get("lastName").toString() + ", " + recentData.get("firstName").toString();
							cell.setCellValue(fullName);
							break;
						// Unlike the RRTCode20 flags, No maps to "0" here. Only values other than
						// Yes and No leave the cell without a value.
						case "mis_nuro_ais" :
						case "mis_nuro_sah" :
						case "mis_nuro_rupt_aneu_unable_coil" :
						case "mis_nuro_rupt_aneu_coil" : 
						case "mis_nuro_elec_aneu_coil" : 
						case "mis_nuro_diag_ang_int" :
						case "mis_nuro_other":
							switch(field.toString()) {
								case "Yes" :
									cell.setCellValue("1");
									break;
								case "No" :
									cell.setCellValue("0");
									break;
							}
							break;
						// Only these two admit and procedure times are converted.
						// mis_nuro_encounter is written as stored.
						case "mis_nuro_rupt_aneu_adm_time" : 
						case "mis_nuro_rupt_aneu_proc_time" :
							String dt = formatDateTime(field.toString());
							cell.setCellValue(dt);
							break;
						default :
							if (field instanceof String) {
								cell.setCellValue((String) field);
			 				}else {
								cell.setCellValue((Integer) field);
							} 
							break;
					}
				} else {
					cell.setCellValue("");
				}
			}
		}
		
		// Generate a temp file
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS").format(new Date());
		String fileName = "Neuro Intervention" + timeStamp + ".xlsx";
		String filePath = AbsolutePath.getInstance().getPath() + "/tmp/" + fileName;

		File out = new File(filePath);
		try (OutputStream os = new FileOutputStream(out)) {
			workbook.write(os);
		}
		
		return fileName;
	}
	
	
	/***
	 * Create HNB7 Report
	 * @param strokePatient : JSONArray
	 * @return String fileName
	 * @throws Exception
	 */
	public String createHNB7Report(JSONArray strokePatient) throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet("HNB7");
		
    	// Setup the defalt headers
		Object[] excelHeader = {
				"Name", "ACCT #", "LTSN", "EMS Dispatch", "On scene", "Pt contact", "Depart Scene", "Door", "ED MD Saw", "Neuro called back"
				, "CT Start", "Noncon results", "CTA Results", "CTP results", "IV tPA", "EMS", "ED", "Neuro"
				};
		// Every key except firstName is written without conversion, so EMS, door and CT times
		// appear exactly as stored.
		String threadKeys[] = {
				"firstName", "accountnumber", "mis_hnb7_ltsn", "mis_hnb7_ems_disp", "mis_hnb7_on_scene", "mis_hnb7_pt_contact"
				, "mis_hnb7_depart_scene", "mis_hnb7_door", "mis_hnb7_ed_md_saw", "mis_hnb7_neuro_called_back", "mis_hnb7_ct_start"
				, "mis_hnb7_non_con_res", "mis_hnb7_cta_res", "mis_hnb7_ctp_res", "mis_hnb7_ivtpa", "mis_hnb7_ems", "mis_hnb7_ed"
				, "mis_hnb7_neuro"
		};
		
		int rowCount = 0;
		int columnCount = 0;
		XSSFRow row = sheet.createRow(rowCount++);

		for(Object field : excelHeader) {
			Cell cell = row.createCell(columnCount++);
			if (field instanceof String) {
				cell.setCellValue((String) field);
			} else if (field instanceof Integer) {
				cell.setCellValue((Integer) field);
			}
		}
		
		for(int i = 0; i < strokePatient.length(); i++) {
			JSONObject strokeObj = strokePatient.getJSONObject(i);
			JSONObject recentData = (JSONObject) strokeObj.get("recentData");
			
			row = sheet.createRow(rowCount++);
			columnCount = 0;
			for(int j = 0; j < threadKeys.length; j++) {
				Cell cell = row.createCell(columnCount++);
				if (recentData.has(threadKeys[j])) {
					Object field = recentData.get(threadKeys[j]);
					// The name is the only transformed column in this report. There is no Yes/No
					// or time conversion.
					switch (threadKeys[j]) {
						case "firstName" : 
							String fullName = recentData.get("lastName").toString() + ", " + recentData.get("firstName").toString();
							cell.setCellValue(fullName);
							break;
						default :
							if (field instanceof String) {
								cell.setCellValue((String) field);
			 				}else {
								cell.setCellValue((Integer) field);
							} 
							break;
					}
				} else {
					cell.setCellValue("");
				}
			}
		}
		
		
		// Generate a temp file
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS").format(new Date());
		String fileName = "HNB7" + timeStamp + ".xlsx";
		String filePath = AbsolutePath.getInstance().getPath() + "/tmp/" + fileName;

		File out = new File(filePath);
		try (OutputStream os = new FileOutputStream(out)) {
			workbook.write(os);
		}
		
		return fileName;
	}
	
	
	/***
	 * Date String Converter, GMT to PST
	 * @param inputDate : String, a 5 character value is returned unchanged
	 * @return String formatted date, or null for an empty input
	 * @throws Exception
	 */
	public String formatDateTime(String inputDate)throws Exception {
		// An empty string returns null. A null input throws NullPointerException at length().
		String value = null;
		if (inputDate.length() > 0) {
			switch(inputDate.length()) {
				// A value of exactly five characters is returned unchanged, with no parsing or
				// zone shift.
				case 5:
					value = inputDate;
					break;
				default :
					TimeZone gmtTime = TimeZone.getTimeZone("GMT");
					// Any other length must match "EEE, dd MMM yyyy HH:mm", with day and month
					// names read in the JVM's default locale. A mismatch throws ParseException,
					// which aborts the calling report.
					DateFormat dt1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
					dt1.setTimeZone(gmtTime);
					Date d = dt1.parse(inputDate);
					// Java resolves the id PST to Pacific time with daylight saving. For example,
					// 18:30 GMT prints as 10:30 in winter and 11:30 in summer, and the date rolls
					// back one day for early-morning GMT times.
					TimeZone pstTime = TimeZone.getTimeZone("PST");
					DateFormat pstFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					pstFormat.setTimeZone(pstTime);
					value = pstFormat.format(d);
					break;
			}
		} else {
			value = null;
		}
		
		return value;
	}
}

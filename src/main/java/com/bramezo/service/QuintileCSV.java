/*
 * Builds a CSV export of stroke records. createCSV reads a JSON list of column mappings from disk,
 * loads the requested thread documents through the inherited m_mongoMgr, and turns each document's
 * recentData object into one row whose keys are the mappings' q_name values. A mapping with a
 * field name is resolved by its mapping_type and widget, optionally passing the value through a
 * small string formatter. A mapping with only a handler is computed by one of the public
 * derivation methods, which read many checkbox, medication-slot and date fields at once, usually
 * by checking that a fixed key set exists, collecting checked boxes in a fixed order and picking
 * one position from that list. The finished rows go through org.json CDL into a timestamped file
 * under tmp and to the event's writer, and only after that are the exported threads flagged as
 * downloaded.
 */
package com.bramezo.service;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.json.CDL;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuintileCSV extends ServiceManager{

	/**
	 * Static and shared by all instances; within this class it is written to only by parseJson's
	 * error path.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * constructor with exceptions
	 * 
	 * @throws Exception
	 */
	public QuintileCSV() throws Exception {
		// Superclass construction supplies m_mongoMgr, which getStrokePatientInfo and
		// updateQuintileFlag use to read from and write to the thread collection. Any exception
		// raised there propagates out of this constructor.
		super();
	}
	
	/**
	 * Returns the whole file as one string by appending each line with its line break removed, so
	 * the lines run together. That leaves JSON intact as long as no string literal spans two
	 * lines. Any failure, including a file that cannot be opened, is printed and logged, and the
	 * method returns the initial empty string instead of throwing, so createCSV sees the problem
	 * only when it tries to parse the result.
	 */
	public String parseJson(String filename){
		String json="";
		try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
			// A StringBuilder avoids copying the accumulated text on every appended line.
			StringBuilder sb = new StringBuilder();
		    String line = br.readLine();

		    while (line != null) {
		        sb.append(line);
		        line = br.readLine();
		    }
		    // The assignment runs only after the loop finishes, so a read error partway through
		    // leaves json empty rather than partly filled.
		    json = sb.toString();
		}
		catch(Exception e){
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return json;
	}
	
	/**
	 * Entry point for the export. Each patient document becomes one row, and each entry of the
	 * mapping file contributes one column, which is either looked up in or derived from that
	 * document's recentData. Exceptions from parsing, lookups and file writing all propagate to
	 * the caller. Because the flag update is the last step, threads are marked as downloaded only
	 * when both the file and the response text were produced.
	 */
	public void createCSV(ActionEvent event) throws Exception{
		// The mapping file is resolved under the application's absolute path. Its entries supply
		// name, q_name, mapping_type, widget and handler, plus a mapping object for radio,
		// checkbox and select widgets.
		String filename = AbsolutePath.getInstance().getPath()+"/bramezo/js/json/stroke_quintile_mapping.json";
		String json = parseJson(filename);
		// This throws if parseJson returned an empty or malformed string, which is how a read
		// failure surfaces here.
		JSONArray arr = new JSONArray(json);
		
		// threadIds must be a comma-separated list of integers with no spaces: "12,15" becomes
		// [12, 15], while "12, 15" makes Integer.parseInt throw on " 15". The resulting int array
		// is used both for the query and later for the flag update.
		String threadIds=event.getParameter("threadIds");
		String ThreadIdsArray[]=threadIds.split(",");
		int threadArray[] = new int[ThreadIdsArray.length];		
		for(int i=0;i<ThreadIdsArray.length;i++){
			String thread = ThreadIdsArray[i];
			threadArray[i]=Integer.parseInt(thread);
		}
		// The documents come back as a driver list. Serializing it to JSON text and reparsing it
		// with org.json lets the rest of the method work on JSONObject and JSONArray values.
		BasicDBList strokeResult = getStrokePatientInfo(threadArray);
		// The reparsed array holds one JSONObject per document, in the order the manager returned
		// them.
		JSONArray strokePatient = new JSONArray(JSON.serialize(strokeResult));
		
		// Collects one JSONObject per patient; CDL later turns this array into the CSV text.
		JSONArray quintileList = new JSONArray();
		// quoted empty string written for fields without a value
		String nullValue = "\"\"";
		// The outer loop runs over patients and the inner loop over mapping entries, so each row
		// is built column by column in mapping-file order.
		for(int i =0;i<strokePatient.length();i++){
			// A LinkedHashMap keeps the columns in the order the mapping entries are visited. If
			// two entries share a q_name, the later value overwrites the earlier one, but the key
			// keeps its first position.
			LinkedHashMap<String, String> quintileJson = new LinkedHashMap<String, String>();
			for (int j = 0; j < arr.length(); j++) {
				JSONObject strokeObj = strokePatient.getJSONObject(i);
				JSONObject quintileObj = arr.getJSONObject(j);
				// The cast follows a plain get, so every exported document must carry a recentData
				// object; without one, get throws and the whole export stops.
				JSONObject recentData = (JSONObject) strokeObj.get("recentData");
				// mapping_type, widget, q_name, handler and name are all read with get, which
				// throws when a key is absent. Every entry in the mapping file therefore has to
				// carry all five, using empty strings where a key does not apply.
				String mappingType = quintileObj.get("mapping_type").toString();
				String widget = quintileObj.get("widget").toString();
				// q_name is cast to String, so it must be a JSON string; it becomes the CSV column
				// name.
				String mappingName = (String) quintileObj.get("q_name");
				String handler = quintileObj.get("handler").toString();
				// Entries with a non-empty name read that field from recentData. Entries with an
				// empty name but a handler go to the derivations further down, and entries with
				// neither get the quoted empty value.
				if(quintileObj.get("name").toString().length()>0){
					// Textbox fields: a recognised handler passes the raw field value through a
					// formatter, and otherwise the value is copied unchanged. The formatter
					// branches read the field with get and no has-check, so they expect the field
					// to be present. They also store the formatter's result as returned, so a null
					// from a formatter is not replaced by the quoted empty string the way the
					// plain-copy branch does.
					if (mappingType.equalsIgnoreCase("single") && widget.equalsIgnoreCase("textbox")) {
						// Example: a stored value in the pattern "EEE, dd MMM yyyy HH:mm", taken
						// as GMT, is rewritten by formatDateTime as MM/dd/yyyy HH:mm in the zone
						// named PST.
						if(handler.equalsIgnoreCase("formatDateTime")){
							String mappingValue = formatDateTime((String) recentData.get(quintileObj.get("name").toString()));
							quintileJson.put(mappingName, mappingValue);
						}
						else if(handler.equalsIgnoreCase("dateTimeToDate")){
							
							String mappingValue = dateTimeToDate((String) recentData.get(quintileObj.get("name").toString()));
							quintileJson.put(mappingName, mappingValue);
						}
						else if(handler.equalsIgnoreCase("formatDecimal")){
							String mappingValue = formatDecimal((String) recentData.get(quintileObj.get("name").toString()));
							quintileJson.put(mappingName, mappingValue);
						}
						else if(handler.equalsIgnoreCase("removeDecimal")){
							String mappingValue = removeDecimal((String)recentData.get(quintileObj.get("name").toString()));
							quintileJson.put(mappingName, mappingValue);
						}
						else if(handler.equalsIgnoreCase("removeChars")){
							String mappingValue = removeChars((String)recentData.get(quintileObj.get("name").toString()));
							quintileJson.put(mappingName, mappingValue);
						}
						else if(handler.equalsIgnoreCase("keepOneZip")){
							String mappingValue = keepOneZip((String)recentData.get(quintileObj.get("name").toString()));
							quintileJson.put(mappingName, mappingValue);
						}
						else if(handler.equalsIgnoreCase("optionalField")){
							String mappingValue = optionalField((String)recentData.get(quintileObj.get("name").toString()));
							quintileJson.put(mappingName, mappingValue);
						} 
						else if (recentData.has(quintileObj.get("name").toString())) {
							String mappingValue = (String) recentData.get(quintileObj.get("name").toString());
							if (mappingValue.length() > 0) {
								quintileJson.put(mappingName, mappingValue);
							} else {
								quintileJson.put(mappingName, nullValue);
							}
						} else {
							quintileJson.put(mappingName, nullValue);
						}
					} else if (mappingType.equalsIgnoreCase("single") && widget.equalsIgnoreCase("radio")) {
						// getJSONObject throws when the entry has no mapping object, so radio,
						// checkbox and select entries each need one.
						JSONObject mapping = quintileObj.getJSONObject("mapping");

						if (recentData.has(quintileObj.get("name").toString())) {
							String fieldValue = (String) recentData.get(quintileObj.get("name").toString());
							if (fieldValue.length() > 0) {
								// The mapped code may itself be empty, and then the column gets
								// the quoted empty value.
								String mappingValue = mapping.get(fieldValue).toString();
								if (mappingValue.length() > 0) {
									quintileJson.put(mappingName, mappingValue);
								} else {
									quintileJson.put(mappingName, nullValue);
								}

							} else {
								quintileJson.put(mappingName, nullValue);
							}
						} else {
							quintileJson.put(mappingName, nullValue);
						}
					} else if (mappingType.equalsIgnoreCase("multi") && widget.equalsIgnoreCase("checkbox")) {
						JSONObject mapping = quintileObj.getJSONObject("mapping");
						Iterator keys = mapping.keys();
						String csvValue = "";
						while (keys.hasNext()) {
							String key = (String) keys.next();
							if (recentData.has(key)) {
								String fieldValue = recentData.get(key).toString();
								if (fieldValue.equalsIgnoreCase("checked")) {
									String mappingValue = mapping.get(key).toString();
									// The colon goes only between codes, so one checked box gives
									// a bare code, and none gives the quoted empty value.
									csvValue = (csvValue.length() > 0) ? csvValue + ":" + mappingValue : mappingValue;
								}
							}
						}
						if (csvValue.length() > 0) {
							quintileJson.put(mappingName, csvValue);
						} else {
							quintileJson.put(mappingName, nullValue);
						}
					} else if (mappingType.equalsIgnoreCase("single") && widget.equalsIgnoreCase("checkbox")) {
						JSONObject mapping = quintileObj.getJSONObject("mapping");
						Iterator keys = mapping.keys();
						String key = (String) keys.next();
						if (recentData.has(key)) {
							String fieldValue = recentData.get(key).toString();
							if (fieldValue.equalsIgnoreCase("checked")) {
								String mappingValue = mapping.get(key).toString();
								if (mappingValue.length() > 0) {
									quintileJson.put(mappingName, mappingValue);
								} else {
									quintileJson.put(mappingName, nullValue);
								}
							} else {
								quintileJson.put(mappingName, nullValue);
							}
						} else {
							quintileJson.put(mappingName, nullValue);
						}
					} else if (mappingType.equalsIgnoreCase("single") && widget.equalsIgnoreCase("select")) {
						JSONObject mapping = quintileObj.getJSONObject("mapping");
						if (recentData.has(quintileObj.get("name").toString())) {
							// The cast fails with ClassCastException if the field holds a plain
							// string instead of an array.
							JSONArray fieldValue = (JSONArray) recentData.get(quintileObj.get("name").toString());
							if (fieldValue.length() > 0) {
								// getString(0) requires the first array element to be a string,
								// and it must be a key of mapping.
								String mappingValue = mapping.get(fieldValue.getString(0)).toString();
								if (mappingValue.length() > 0) {
									quintileJson.put(mappingName, mappingValue);
								} else {
									quintileJson.put(mappingName, nullValue);
								}
							} else {
								quintileJson.put(mappingName, nullValue);
							}
						} else {
							quintileJson.put(mappingName, nullValue);
						}
					} else if (mappingType.equalsIgnoreCase("multi") && widget.equalsIgnoreCase("select")) {
						JSONObject mapping = quintileObj.getJSONObject("mapping");
						if (recentData.has(quintileObj.get("name").toString())) {
							JSONArray fieldValue = (JSONArray) recentData.get(quintileObj.get("name").toString());
							if (fieldValue.length() > 0) {
								String csvValue = "";
								// Options whose mapped code is empty are skipped without leaving
								// an empty place between colons.
								for (int k = 0; k < fieldValue.length(); k++) {
									String mappingValue = mapping.get(fieldValue.getString(k)).toString();
									if (mappingValue.length() > 0) {
										csvValue = (csvValue.length() > 0) ? csvValue + ":" + mappingValue : mappingValue;
									}
								}
								if (csvValue.length() > 0) {
									quintileJson.put(mappingName, csvValue);
								} else {
									quintileJson.put(mappingName, nullValue);
								}
							} else {
								quintileJson.put(mappingName, nullValue);
							}
						} else {
							quintileJson.put(mappingName, nullValue);
						}
					} else {
						quintileJson.put(mappingName, nullValue);
					}
				}
				else if(handler.length()>0){
					String mapValue=null;
					switch(handler.toString()){
						// Every case follows this pattern, and only the derivation method differs.
						// A new derivation needs a case whose label equals the handler string in
						// the mapping file exactly, because a switch on strings is case-sensitive,
						// unlike the equalsIgnoreCase tests used for mapping_type and widget.
						case "antiplateletprior": mapValue=antiplateletprior(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						
						case "anticoagprior": mapValue=anticoagprior(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "anticoagdisc": mapValue=anticoagdisc(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "priorantithrom1class": mapValue=priorantithrom1class(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "priorantithrom1": mapValue=priorantithrom1(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "priorantithrom2class": mapValue=priorantithrom2class(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "priorantithrom2": mapValue=priorantithrom2(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "priorantithrom3class": mapValue=priorantithrom3class(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "priorantithrom3": mapValue=priorantithrom3(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic1": mapValue=antithrombotic1(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic1dose": mapValue=antithrombotic1dose(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic1freq": mapValue=antithrombotic1freq(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic2": mapValue=antithrombotic2(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic2dose": mapValue=antithrombotic2dose(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;													 
						case "antithrombotic2freq": mapValue=antithrombotic2freq(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic3": mapValue=antithrombotic3(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic3dose": mapValue=antithrombotic3dose(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic3freq": mapValue=antithrombotic3freq(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic4": mapValue=antithrombotic4(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic4dose": mapValue=antithrombotic4dose(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic4freq": mapValue=antithrombotic4freq(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic1class": mapValue=antithrombotic1class(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic2class": mapValue=antithrombotic2class(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "antithrombotic3class": mapValue=antithrombotic3class(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
													 
						case "antithrombotic4class": mapValue=antithrombotic4class(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
													 
						case "patientLastKnownToBeWell": mapValue=patientLastKnownToBeWell(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "patientLastKnownToBeWellPrecision": mapValue=patientLastKnownToBeWellPrecision(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "discoveryOfStrokeSymptoms": mapValue=discoveryOfStrokeSymptoms(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "discoveryOfStrokeSymptomsPrecision": mapValue=discoveryOfStrokeSymptomsPrecision(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "dateBrainImagingInitiated": mapValue=dateBrainImagingInitiated(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													break;
						case "dateBrainImagingPrecision": mapValue=dateBrainImagingPrecision(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						case "merIcaMca": mapValue=merIcaMca(recentData);
												 if(mapValue==null){
													 quintileJson.put(mappingName, nullValue);
												 }
												 else{
													 quintileJson.put(mappingName, mapValue);
												 }
													 break;
						// A handler name not listed above still produces its column, holding the
						// quoted empty value.
						default: quintileJson.put(mappingName, nullValue);
									break;
													 
						
					}
				}	
				else{
					// Name and handler are both empty, so there is nothing to look up or derive.
					quintileJson.put(mappingName, nullValue);
				}
			}
			// The row's map is copied into a JSONObject and appended; a new map is created for the
			// next patient.
			quintileList.put(new JSONObject(quintileJson));
		}
		// The file name carries the current date and time down to milliseconds in the server's
		// default zone, placed between the quintile prefix and the .csv extension under the tmp
		// directory.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS").format(new Date());
		String csvPath = AbsolutePath.getInstance().getPath()+"/tmp/quintile"+timeStamp+".csv";
		File file = new File(csvPath);
		// CDL.toString takes the column names from the first row object, writes them as a header
		// line, and then writes one comma-separated line per row.
		String csv = CDL.toString(quintileList);
		
		// The CSV is stored on disk first and then printed to the event's writer, so the server
		// copy and the response carry the same text.
		FileWriter fw = new FileWriter(file);
		fw.write(csv);
		fw.flush();
		fw.close();
		
		// println adds a trailing line separator after the CSV text in the response.
		PrintWriter printWriter = null;
		printWriter = event.getWriter();
		printWriter.println(csv);
		// This runs last, so if anything above throws, the threads keep their previous flag and
		// the same ids can be exported again.
		updateQuintileFlag(threadArray);
	}
	/**
	 * Loads the documents for the given thread ids, restricted to bundleId 124 and to documents
	 * not marked as trash, so ids outside that bundle or in the trash simply produce no row. The
	 * results are requested in descending order of recentData.dischargeTimeISODate.
	 */
	@SuppressWarnings("unchecked")
	public BasicDBList getStrokePatientInfo(int[] threadIds) throws Exception{
		BasicDBList result = new BasicDBList();
		DBObject query = new BasicDBObject();
	    DBObject projection = new BasicDBObject();
	    DBObject orderBy = new BasicDBObject();
	    
	    // Only documents of this bundle are exported, whatever ids the request lists.
	    query.put("bundleId", 124);
	    query.put("isTrash", false);
	    // $in matches each stored document at most once, so repeating an id in threadIds still
	    // yields a single row.
	    query.put("id", new BasicDBObject("$in", threadIds));
	    
	    // The projection limits each returned document to these fields plus _id, which MongoDB
	    // includes unless it is excluded explicitly.
	    projection.put("recentData", 1);
	    projection.put("configData", 1);
	    projection.put("bundleId", 1);
	    projection.put("id", 1);
	    
	    // Descending discharge time asks for the newest discharges first, which becomes the row
	    // order the CSV follows.
	    orderBy.put("recentData.dischargeTimeISODate", -1);
	    
	    int start = 0;
	    int limit = 0;
	    String CollectionName = "thread";
	    result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());
	    
	    return result;
	}
	
	/**
	 * Derives the prior-antiplatelet answer from seven checkbox fields. A yes or no answer is
	 * given only when all seven keys exist. If even one key is absent, the result is null, which
	 * createCSV writes as the quoted empty value, even when another box is checked.
	 */
	public String antiplateletprior(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("antiplateletAspirin") && recentData.has("antiplateletAspirinDipyridamole") && recentData.has("antiplateletClopidogrel") && recentData.has("prasugrel") 
				&& recentData.has("antiplateletTicagrelor") && recentData.has("antiplateletTiclopidine") && recentData.has("otherAntiplatelet")){
			// Matching is a case-insensitive comparison with the literal "checked"; any other
			// stored value counts as unchecked, and one checked box is enough for a yes.
			if(recentData.get("antiplateletAspirin").toString().equalsIgnoreCase("checked") || recentData.get("antiplateletAspirinDipyridamole").toString().equalsIgnoreCase("checked") 
				   || recentData.get("antiplateletClopidogrel").toString().equalsIgnoreCase("checked") || recentData.get("prasugrel").toString().equalsIgnoreCase("checked")
				   || recentData.get("antiplateletTicagrelor").toString().equalsIgnoreCase("checked") || recentData.get("antiplateletTiclopidine").toString().equalsIgnoreCase("checked")
				   || recentData.get("otherAntiplatelet").toString().equalsIgnoreCase("checked")){
				value="1"; //yes
			}
			else{
				value="2"; //no
			}
		}
		else{
			value=null; //unknown
		}
		return value;
	}
	/**
	 * Follows the same rule as antiplateletprior over twelve anticoagulant-prefixed checkbox
	 * fields: all twelve keys must exist for a 1 or 2, and one checked box is enough for 1.
	 */
	public String anticoagprior(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("anticoagulantApixaban") && recentData.has("anticoagulantArgatroban") && recentData.has("anticoagulantDabigatran") && recentData.has("anticoagulantEndoxaban")
				&& recentData.has("anticoagulantdesirudin") && recentData.has("anticoagulantFondaparinux")&& recentData.has("anticoagulantFullDoseLMWHeparin") 
				&& recentData.has("anticoagulantLepirudin") && recentData.has("anticoagulantRivaroxaban")&& recentData.has("anticoagulantUnfractionatedHeparinIV") 
				&& recentData.has("anticoagulantWarfarin") && recentData.has("anticoagulantOtherAnticoagulant") 
				){
			if(recentData.get("anticoagulantApixaban").toString().equalsIgnoreCase("checked") || recentData.get("anticoagulantArgatroban").toString().equalsIgnoreCase("checked") 
			   || recentData.get("anticoagulantDabigatran").toString().equalsIgnoreCase("checked") || recentData.get("anticoagulantEndoxaban").toString().equalsIgnoreCase("checked")
			   || recentData.get("anticoagulantdesirudin").toString().equalsIgnoreCase("checked") || recentData.get("anticoagulantFondaparinux").toString().equalsIgnoreCase("checked")
			   || recentData.get("anticoagulantFullDoseLMWHeparin").toString().equalsIgnoreCase("checked") || recentData.get("anticoagulantLepirudin").toString().equalsIgnoreCase("checked")
			   || recentData.get("anticoagulantRivaroxaban").toString().equalsIgnoreCase("checked") || recentData.get("anticoagulantUnfractionatedHeparinIV").toString().equalsIgnoreCase("checked") 
			   || recentData.get("anticoagulantWarfarin").toString().equalsIgnoreCase("checked") || recentData.get("anticoagulantOtherAnticoagulant").toString().equalsIgnoreCase("checked") 
			   ){
				value="1"; //yes
			}
			else{
				value="2"; //no
			}
		}
		else{
			value=null;//unknown
		}
		return value;
	}
	/**
	 * Follows the same rule over ten unprefixed field names, apixaban through warfarin, rather
	 * than the anticoagulant-prefixed ones. These ten belong to the set that medicationList and
	 * antithrombotic1 require as well.
	 */
	public String anticoagdisc(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("apixaban") && recentData.has("argatroban") && recentData.has("dabigatran") && recentData.has("endoxaban")
				&& recentData.has("fondaparinux") && recentData.has("fullDoseLMWHeparin")&& recentData.has("lepirudin") 
				&& recentData.has("rivaroxaban") && recentData.has("unfractionatedHeparinIV") 
				&& recentData.has("warfarin") 
				){
			if(recentData.get("apixaban").toString().equalsIgnoreCase("checked") || recentData.get("argatroban").toString().equalsIgnoreCase("checked") 
			   || recentData.get("dabigatran").toString().equalsIgnoreCase("checked") || recentData.get("endoxaban").toString().equalsIgnoreCase("checked")
			   || recentData.get("fondaparinux").toString().equalsIgnoreCase("checked") || recentData.get("fullDoseLMWHeparin").toString().equalsIgnoreCase("checked")
			   || recentData.get("lepirudin").toString().equalsIgnoreCase("checked") || recentData.get("rivaroxaban").toString().equalsIgnoreCase("checked")
			   || recentData.get("unfractionatedHeparinIV").toString().equalsIgnoreCase("checked") || recentData.get("warfarin").toString().equalsIgnoreCase("checked") 
			   ){
				value="1"; //yes
			}
			else{
				value="2"; //no
			}
		}
		else{
			value=null;//unknown
		}
		return value;
	}
	
	/**
	 * Class of the first prior medication: priorMedicationList gives the checked names in a fixed
	 * order, and setPriorMedClass finds that name among the antiplateletMedication slots and
	 * converts its class with dosageClass. The result is null when no box is checked, when a
	 * required key is absent, or when the name has no case in the class lookup.
	 */
	public String priorantithrom1class(JSONObject recentData) throws Exception{
		String value=null;
		ArrayList<String> medList = priorMedicationList(recentData);
		if(!medList.isEmpty()){
			String med=medList.get(0);
			value=setPriorMedClass(recentData, med);
		}
		else{
			value=null;
		}
		return value;
	}
	
/**
 * Same as priorantithrom1class, but for the second checked prior medication; with fewer than two
 * checked boxes the result is null. The size test alone decides this, since a list longer than one
 * is never empty.
 */
public String priorantithrom2class(JSONObject recentData) throws Exception{
	String value=null;
	ArrayList<String> medList = priorMedicationList(recentData);
	if(!medList.isEmpty() && medList.size()>1){
		String med=medList.get(1);
		value=setPriorMedClass(recentData, med);
	}
	else{
		value=null;
	}
	return value;
}

/**
 * Class of the third checked prior medication; it needs at least three checked boxes. For example,
 * aspirin, clopidogrel and warfarin checked gives the list [aspirin, clopidogrel, warfarin], so
 * this looks up the warfarin slot.
 */
public String priorantithrom3class(JSONObject recentData) throws Exception{
	String value=null;
	ArrayList<String> medList = priorMedicationList(recentData);
	if(!medList.isEmpty() && medList.size()>2){
		String med=medList.get(2);
		value=setPriorMedClass(recentData, med);
	}
	else{
		value=null;
	}
	return value;
}

	
	
	/**
	 * Returns the code of the first checked prior medication, testing antiplatelets first and
	 * anticoagulants after them. Example: with clopidogrel and warfarin both checked it returns
	 * "6", because clopidogrel is tested earlier. All nineteen keys must exist, and otherwise the
	 * result is null.
	 */
	public String priorantithrom1(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("antiplateletAspirin") && recentData.has("antiplateletAspirinDipyridamole") && recentData.has("antiplateletClopidogrel") && recentData.has("prasugrel") 
				&& recentData.has("antiplateletTicagrelor") && recentData.has("antiplateletTiclopidine") && recentData.has("otherAntiplatelet") && recentData.has("anticoagulantApixaban") && recentData.has("anticoagulantArgatroban") 
				&& recentData.has("anticoagulantDabigatran") && recentData.has("anticoagulantEndoxaban") && recentData.has("anticoagulantdesirudin")
				&& recentData.has("anticoagulantFondaparinux") && recentData.has("anticoagulantFullDoseLMWHeparin") && recentData.has("anticoagulantLepirudin") && recentData.has("anticoagulantRivaroxaban") 
				&& recentData.has("anticoagulantUnfractionatedHeparinIV") && recentData.has("anticoagulantWarfarin") && recentData.has("anticoagulantOtherAnticoagulant")
				){
			// In this else-if chain the first checked box in the listed order decides, and later
			// boxes are not examined.
			if(recentData.get("antiplateletAspirin").toString().equalsIgnoreCase("checked")){
				value="3"; //aspirin
			}
			else if(recentData.get("antiplateletAspirinDipyridamole").toString().equalsIgnoreCase("checked")){
				value="4"; //aspirin/dipyridamole
			}
			else if(recentData.get("antiplateletClopidogrel").toString().equalsIgnoreCase("checked")){
				value="6"; //clopidogrel
			}
			else if(recentData.get("prasugrel").toString().equalsIgnoreCase("checked")){
				value="20"; //Prasugrel
			}
			else if(recentData.get("antiplateletTicagrelor").toString().equalsIgnoreCase("checked")){
				value="21"; //ticagrelor
			}
			else if(recentData.get("antiplateletTiclopidine").toString().equalsIgnoreCase("checked")){
				value="7"; //Ticlopidine
			}
			else if(recentData.get("otherAntiplatelet").toString().equalsIgnoreCase("checked")){
				value="11"; //Other Antiplatelet
			}
			else if(recentData.get("anticoagulantApixaban").toString().equalsIgnoreCase("checked")){
				value="19"; //apixaban
			}
			else if(recentData.get("anticoagulantArgatroban").toString().equalsIgnoreCase("checked")){
				value="15"; //argatroban
			}
			else if(recentData.get("anticoagulantDabigatran").toString().equalsIgnoreCase("checked")){
				value="16"; //dabigatran
			}
			else if(recentData.get("anticoagulantdesirudin").toString().equalsIgnoreCase("checked")){
				value="17"; //desirudin
			}
			else if(recentData.get("anticoagulantFondaparinux").toString().equalsIgnoreCase("checked")){
				value="12"; //fondaparinux
			}
			else if(recentData.get("anticoagulantFullDoseLMWHeparin").toString().equalsIgnoreCase("checked")){
				value="9"; //full dose LMW heparin
			}
			else if(recentData.get("anticoagulantLepirudin").toString().equalsIgnoreCase("checked")){
				value="18"; //lepirudin
			}
			else if(recentData.get("anticoagulantRivaroxaban").toString().equalsIgnoreCase("checked")){
				value="14"; //rivaroxaban
			}
			else if(recentData.get("anticoagulantUnfractionatedHeparinIV").toString().equalsIgnoreCase("checked")){
				value="8"; //Unfractionated heparin IV
			}
			else if(recentData.get("anticoagulantWarfarin").toString().equalsIgnoreCase("checked")){
				value="5"; //warfarin
			}
			else if(recentData.get("anticoagulantOtherAnticoagulant").toString().equalsIgnoreCase("checked")){
				value="13"; //other anticoagulant
			}
			else{
				value=null; //Null
			}
		}
		else{
			value=null; //Null
		}
		return value;
	}

	/**
	 * Collects the codes of every checked prior medication, in the same order priorantithrom1
	 * tests them, and returns the second one. Example: aspirin, clopidogrel and warfarin checked
	 * builds ["3", "6", "5"] and returns "6". A single checked box, or an absent key, gives null.
	 */
	public String priorantithrom2(JSONObject recentData) throws Exception{
		String value=null;
		String tempVal=null;
		ArrayList<String> medList= new ArrayList<String>();
		if(recentData.has("antiplateletAspirin") && recentData.has("antiplateletAspirinDipyridamole") && recentData.has("antiplateletClopidogrel") && recentData.has("prasugrel") 
				&& recentData.has("antiplateletTicagrelor") && recentData.has("antiplateletTiclopidine") && recentData.has("otherAntiplatelet") && recentData.has("anticoagulantApixaban") && recentData.has("anticoagulantArgatroban") 
				&& recentData.has("anticoagulantDabigatran") && recentData.has("anticoagulantEndoxaban") && recentData.has("anticoagulantdesirudin")
				&& recentData.has("anticoagulantFondaparinux") && recentData.has("anticoagulantFullDoseLMWHeparin") && recentData.has("anticoagulantLepirudin") && recentData.has("anticoagulantRivaroxaban") 
				&& recentData.has("anticoagulantUnfractionatedHeparinIV") && recentData.has("anticoagulantWarfarin") && recentData.has("anticoagulantOtherAnticoagulant")
				){
			// Unlike priorantithrom1, these are independent ifs, so each checked box adds its own
			// code to the list.
			if(recentData.get("antiplateletAspirin").toString().equalsIgnoreCase("checked")){
				tempVal="3"; //aspirin
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletAspirinDipyridamole").toString().equalsIgnoreCase("checked")){
				tempVal="4"; //aspirin/dipyridamole
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletClopidogrel").toString().equalsIgnoreCase("checked")){
				tempVal="6"; //clopidogrel
				medList.add(tempVal);
			}
			if(recentData.get("prasugrel").toString().equalsIgnoreCase("checked")){
				tempVal="20"; //Prasugrel
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletTicagrelor").toString().equalsIgnoreCase("checked")){
				tempVal="21"; //ticagrelor
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletTiclopidine").toString().equalsIgnoreCase("checked")){
				tempVal="7"; //Ticlopidine
				medList.add(tempVal);
			}
			if(recentData.get("otherAntiplatelet").toString().equalsIgnoreCase("checked")){
				tempVal="11"; //Other Antiplatelet
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantApixaban").toString().equalsIgnoreCase("checked")){
				tempVal="19"; //apixaban
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantArgatroban").toString().equalsIgnoreCase("checked")){
				tempVal="15"; //argatroban
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantDabigatran").toString().equalsIgnoreCase("checked")){
				tempVal="16"; //dabigatran
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantdesirudin").toString().equalsIgnoreCase("checked")){
				tempVal="17"; //desirudin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantFondaparinux").toString().equalsIgnoreCase("checked")){
				tempVal="12"; //fondaparinux
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantFullDoseLMWHeparin").toString().equalsIgnoreCase("checked")){
				tempVal="9"; //full dose LMW heparin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantLepirudin").toString().equalsIgnoreCase("checked")){
				tempVal="18"; //lepirudin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantRivaroxaban").toString().equalsIgnoreCase("checked")){
				tempVal="14"; //rivaroxaban
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantUnfractionatedHeparinIV").toString().equalsIgnoreCase("checked")){
				tempVal="8"; //Unfractionated heparin IV
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantWarfarin").toString().equalsIgnoreCase("checked")){
				tempVal="5"; //warfarin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantOtherAnticoagulant").toString().equalsIgnoreCase("checked")){
				tempVal="13"; //other anticoagulant
				medList.add(tempVal);
			}
			if(medList.size()>=2){
				value=medList.get(1);
			}
			
		}
		
		return value;
	}

	/**
	 * Returns the third entry of the same code list: with ["3", "6", "5"] it returns "5", and
	 * fewer than three checked boxes give null.
	 */
	public String priorantithrom3(JSONObject recentData) throws Exception{
		String value=null;
		String tempVal=null;
		ArrayList<String> medList= new ArrayList<String>();
		if(recentData.has("antiplateletAspirin") && recentData.has("antiplateletAspirinDipyridamole") && recentData.has("antiplateletClopidogrel") && recentData.has("prasugrel") 
				&& recentData.has("antiplateletTicagrelor") && recentData.has("antiplateletTiclopidine") && recentData.has("otherAntiplatelet") && recentData.has("anticoagulantApixaban") && recentData.has("anticoagulantArgatroban") 
				&& recentData.has("anticoagulantDabigatran") && recentData.has("anticoagulantEndoxaban") && recentData.has("anticoagulantdesirudin")
				&& recentData.has("anticoagulantFondaparinux") && recentData.has("anticoagulantFullDoseLMWHeparin") && recentData.has("anticoagulantLepirudin") && recentData.has("anticoagulantRivaroxaban") 
				&& recentData.has("anticoagulantUnfractionatedHeparinIV") && recentData.has("anticoagulantWarfarin") && recentData.has("anticoagulantOtherAnticoagulant")
				){
			if(recentData.get("antiplateletAspirin").toString().equalsIgnoreCase("checked")){
				tempVal="3"; //aspirin
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletAspirinDipyridamole").toString().equalsIgnoreCase("checked")){
				tempVal="4"; //aspirin/dipyridamole
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletClopidogrel").toString().equalsIgnoreCase("checked")){
				tempVal="6"; //clopidogrel
				medList.add(tempVal);
			}
			if(recentData.get("prasugrel").toString().equalsIgnoreCase("checked")){
				tempVal="20"; //Prasugrel
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletTicagrelor").toString().equalsIgnoreCase("checked")){
				tempVal="21"; //ticagrelor
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletTiclopidine").toString().equalsIgnoreCase("checked")){
				tempVal="7"; //Ticlopidine
				medList.add(tempVal);
			}
			if(recentData.get("otherAntiplatelet").toString().equalsIgnoreCase("checked")){
				tempVal="11"; //Other Antiplatelet
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantApixaban").toString().equalsIgnoreCase("checked")){
				tempVal="19"; //apixaban
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantArgatroban").toString().equalsIgnoreCase("checked")){
				tempVal="15"; //argatroban
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantDabigatran").toString().equalsIgnoreCase("checked")){
				tempVal="16"; //dabigatran
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantdesirudin").toString().equalsIgnoreCase("checked")){
				tempVal="17"; //desirudin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantFondaparinux").toString().equalsIgnoreCase("checked")){
				tempVal="12"; //fondaparinux
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantFullDoseLMWHeparin").toString().equalsIgnoreCase("checked")){
				tempVal="9"; //full dose LMW heparin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantLepirudin").toString().equalsIgnoreCase("checked")){
				tempVal="18"; //lepirudin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantRivaroxaban").toString().equalsIgnoreCase("checked")){
				tempVal="14"; //rivaroxaban
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantUnfractionatedHeparinIV").toString().equalsIgnoreCase("checked")){
				tempVal="8"; //Unfractionated heparin IV
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantWarfarin").toString().equalsIgnoreCase("checked")){
				tempVal="5"; //warfarin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantOtherAnticoagulant").toString().equalsIgnoreCase("checked")){
				tempVal="13"; //other anticoagulant
				medList.add(tempVal);
			}
			// The size test keeps get(2) from throwing IndexOutOfBoundsException when only one or
			// two boxes are checked.
			if(medList.size()>=3){
				value=medList.get(2);
			}
		}
		return value;
	}
	
	
	/**
	 * Finds the class of a prior medication by scanning antiplateletMedication1 to 3 for text that
	 * contains the medication name or one of the listed alternative terms. The matching slot's
	 * class text is converted with dosageClass. The first matching slot wins and the loop stops
	 * there, even if its class text maps to null. Names with no case, such as "Other Antiplatelet"
	 * and "other Anticoagulant", return null without reading any slot.
	 */
	public String setPriorMedClass(JSONObject recentData, String med) throws Exception{
		String medclas=null;
		String clas=null;
		// A switch on a String throws for null, but the callers pass entries taken from
		// priorMedicationList, which holds only the non-null literals it adds.
		switch(med){
		
		case "aspirin" : 
			// Slots are read with get, so slot keys up to the first match must exist; once an
			// earlier slot matches, later slots are not read.
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				// contains is a substring test, so a slot holding aspirin/dipyridamole text also
				// satisfies the aspirin case. If such a slot comes before a plain aspirin slot,
				// this case takes the earlier one.
				if(submed.contains(med)||submed.contains("Aspirin")){
					// The class key is spelled antiplateleClass with the slot number appended, for
					// example antiplateleClass2 for slot 2.
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "aspirin/dipyridamole": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med) || submed.contains("Aggrenox")||submed.contains("aggrenox")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "clopidogrel":
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med) || submed.contains("Plavix")||submed.contains("plavix")){
					clas=recentData.get("antiplateleClass"+j).toString();	
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "prasugrel": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med) || submed.contains("Effient")||submed.contains("effient")){
					clas=recentData.get("antiplateleClass"+j).toString();	
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "ticagrelor": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med)||submed.contains("Brilinta")||submed.contains("brilinta")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "ticlopidine":
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med) || submed.contains("Ticlid")||submed.contains("ticlid")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "apixaban": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med) || submed.contains("Eliquis")||submed.contains("eliquis")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "argatroban": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med)){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "dabigatran": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med) || submed.contains("Pradaxa")||submed.contains("pradaxa")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "desirudin": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med)||submed.contains("Iprivask")||submed.contains("iprivask")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "endoxaban": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med) || submed.contains("Savaysa")||submed.contains("savaysa")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "fondaparinux": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med) || submed.contains("Arixtra")||submed.contains("arixtra")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		// The case label must equal the name priorMedicationList emits, "full dose LMW heparin".
		// The slot text may contain that phrase or either of the other terms in the condition.
		case "full dose LMW heparin": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med)|| submed.contains("enoxaparin") || submed.contains("Lovenox")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "lepirudin": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med)||submed.contains("Refludan")||submed.contains("refludan")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "rivaroxaban": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med)||submed.contains("Xarelto")||submed.contains("xarelto")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		// Any slot text containing heparin matches here, including an LMW heparin entry, so the
		// first heparin slot decides the class.
		case "unfractionated heparin IV": 
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med)||submed.contains("heparin")||submed.contains("Heparin")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "warfarin":
			for(int j=1; j<=3; j++){
				String submed = recentData.get("antiplateletMedication"+ j).toString();
				if(submed.contains(med)||submed.contains("Coumadin")||submed.contains("coumadin")){
					clas=recentData.get("antiplateleClass"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		}
		return medclas;
	}
	
	/**
	 * Builds the list of checked prior medications as the names setPriorMedClass uses for its case
	 * labels, in a fixed order of antiplatelets first and then anticoagulants. It requires the
	 * same nineteen keys as priorantithrom1 and returns an empty list when any of them is absent.
	 * A list position is the rank among checked boxes, not a slot number, so priorantithrom2class
	 * looks for the second checked drug wherever its text sits among the slots.
	 */
	public ArrayList<String> priorMedicationList(JSONObject recentData) throws Exception{
		String tempVal=null;
		ArrayList<String> medList= new ArrayList<String>();
		if(recentData.has("antiplateletAspirin") && recentData.has("antiplateletAspirinDipyridamole") && recentData.has("antiplateletClopidogrel") && recentData.has("prasugrel") 
				&& recentData.has("antiplateletTicagrelor") && recentData.has("antiplateletTiclopidine") && recentData.has("otherAntiplatelet") && recentData.has("anticoagulantApixaban") && recentData.has("anticoagulantArgatroban") 
				&& recentData.has("anticoagulantDabigatran") && recentData.has("anticoagulantEndoxaban") && recentData.has("anticoagulantdesirudin")
				&& recentData.has("anticoagulantFondaparinux") && recentData.has("anticoagulantFullDoseLMWHeparin") && recentData.has("anticoagulantLepirudin") && recentData.has("anticoagulantRivaroxaban") 
				&& recentData.has("anticoagulantUnfractionatedHeparinIV") && recentData.has("anticoagulantWarfarin") && recentData.has("anticoagulantOtherAnticoagulant")
				){
			if(recentData.get("antiplateletAspirin").toString().equalsIgnoreCase("checked")){
				tempVal="aspirin"; //aspirin
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletAspirinDipyridamole").toString().equalsIgnoreCase("checked")){
				tempVal="aspirin/dipyridamole"; //aspirin/dipyridamole
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletClopidogrel").toString().equalsIgnoreCase("checked")){
				tempVal="clopidogrel"; //clopidogrel
				medList.add(tempVal);
			}
			if(recentData.get("prasugrel").toString().equalsIgnoreCase("checked")){
				tempVal="prasugrel"; //Prasugrel
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletTicagrelor").toString().equalsIgnoreCase("checked")){
				tempVal="ticagrelor"; //ticagrelor
				medList.add(tempVal);
			}
			if(recentData.get("antiplateletTiclopidine").toString().equalsIgnoreCase("checked")){
				tempVal="ticlopidine"; //Ticlopidine
				medList.add(tempVal);
			}
			if(recentData.get("otherAntiplatelet").toString().equalsIgnoreCase("checked")){
				// No case in setPriorMedClass uses this name, nor the "other Anticoagulant" name
				// below, so a class column that lands on either of them is null.
				tempVal="Other Antiplatelet"; //Other Antiplatelet
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantApixaban").toString().equalsIgnoreCase("checked")){
				tempVal="apixaban"; //apixaban
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantArgatroban").toString().equalsIgnoreCase("checked")){
				tempVal="argatroban"; //argatroban
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantDabigatran").toString().equalsIgnoreCase("checked")){
				tempVal="dabigatran"; //dabigatran
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantdesirudin").toString().equalsIgnoreCase("checked")){
				tempVal="desirudin"; //desirudin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantFondaparinux").toString().equalsIgnoreCase("checked")){
				tempVal="fondaparinux"; //fondaparinux
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantFullDoseLMWHeparin").toString().equalsIgnoreCase("checked")){
				tempVal="full dose LMW heparin"; //full dose LMW heparin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantLepirudin").toString().equalsIgnoreCase("checked")){
				tempVal="lepirudin"; //lepirudin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantRivaroxaban").toString().equalsIgnoreCase("checked")){
				tempVal="rivaroxaban"; //rivaroxaban
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantUnfractionatedHeparinIV").toString().equalsIgnoreCase("checked")){
				tempVal="unfractionated heparin IV"; //Unfractionated heparin IV
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantWarfarin").toString().equalsIgnoreCase("checked")){
				tempVal="warfarin"; //warfarin
				medList.add(tempVal);
			}
			if(recentData.get("anticoagulantOtherAnticoagulant").toString().equalsIgnoreCase("checked")){
				tempVal="other Anticoagulant"; //other anticoagulant
				medList.add(tempVal);
			}
		}
		return medList;
	}
	
/**
 * Class of the first current medication: medicationList gives the checked names in a fixed order,
 * and setMedClass looks that name up in medicine1 to 8 and converts the matching classForMedicine
 * value. The result is null when nothing is checked or when the lookup finds no matching slot.
 */
public String antithrombotic1class(JSONObject recentData) throws Exception{
	String value=null;
	ArrayList<String> medList = medicationList(recentData);
	if(!medList.isEmpty()){
		String med=medList.get(0);
		value=setMedClass(recentData, med);
	}
	else{
		value=null;
	}
	return value;
}

/**
 * Class of the second checked current medication; fewer than two checked boxes give null.
 */
public String antithrombotic2class(JSONObject recentData) throws Exception{
	String value=null;
	ArrayList<String> medList = medicationList(recentData);
	if(!medList.isEmpty() && medList.size()>1){
		String med=medList.get(1);
		value=setMedClass(recentData, med);
	}
	else{
		value=null;
	}
	return value;
}

/**
 * Class of the third checked current medication; it needs at least three checked boxes.
 */
public String antithrombotic3class(JSONObject recentData) throws Exception{
String value=null;
	ArrayList<String> medList = medicationList(recentData);
	if(!medList.isEmpty() && medList.size()>2){
		String med=medList.get(2);
		value=setMedClass(recentData, med);
	}
	else{
		value=null;
	}
	return value;
}

/**
 * Class of the fourth checked current medication. For example, aspirin, clopidogrel, apixaban and
 * warfarin checked gives [aspirin, clopidogrel, apixaban, warfarin], so this looks up warfarin.
 */
public String antithrombotic4class(JSONObject recentData) throws Exception{
String value=null;
	ArrayList<String> medList = medicationList(recentData);
	if(!medList.isEmpty() && medList.size()>3){
		String med=medList.get(3);
		value=setMedClass(recentData, med);
	}
	else{
		value=null;
	}
	return value;
}


	/**
	 * The current-medication counterpart of setPriorMedClass: it scans medicine1 to medicine8
	 * instead of three slots and reads classForMedicine from the first slot whose text matches.
	 * Every name medicationList emits has a case here with the same spelling, including the
	 * capitalised "Unfractionated heparin IV".
	 */
	public String setMedClass(JSONObject recentData, String med) throws Exception{
		String medclas=null;
		String clas=null;
		switch(med){
		
		case "aspirin" : 
			// medicationList already required medicine1 to 8, so these reads find their keys. The
			// classForMedicine key must also exist for the slot that matches.
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				// The substring test is case-sensitive, so all-caps text matches neither of the
				// two spellings tested.
				if(submed.contains(med)||submed.contains("Aspirin")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "aspirin/dipyridamole": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Aggrenox")||submed.contains("aggrenox")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "clopidogrel":
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Plavix")||submed.contains("plavix")){
					clas=recentData.get("classForMedicine"+j).toString();	
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "ticlopidine":
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Ticlid")||submed.contains("ticlid")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "apixaban": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Eliquis")||submed.contains("eliquis")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "argatroban": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "dabigatran": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Pradaxa")||submed.contains("pradaxa")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "endoxaban": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Savaysa")||submed.contains("savaysa")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "fondaparinux": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Arixtra")||submed.contains("arixtra")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "full dose LMW heparin": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)|| submed.contains("enoxaparin") || submed.contains("Lovenox")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "lepirudin": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)||submed.contains("Refludan")||submed.contains("refludan")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "rivaroxaban": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)||submed.contains("Xarelto")||submed.contains("xarelto")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		// The label matches medicationList's capitalised spelling, and the slot test accepts any
		// text containing heparin.
		case "Unfractionated heparin IV": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)||submed.contains("heparin")||submed.contains("Heparin")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		case "warfarin":
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)||submed.contains("Coumadin")||submed.contains("coumadin")){
					clas=recentData.get("classForMedicine"+j).toString();
					medclas=dosageClass(clas);
					break;
				}
			}
			break;
		}
		return medclas;
	}
	
	
	
	/**
	 * Maps a class label to its export code, ignoring case: "Antiplatelet" gives "1",
	 * "Anticoagulant" gives "2", and anything else, including an empty string, gives null. A null
	 * argument would throw, so the callers pass the toString() of a stored value.
	 */
	public String dosageClass(String classes) throws Exception{
		String medClass=null;
		if (classes.equalsIgnoreCase("Antiplatelet")){
			medClass="1";
		}
		else if (classes.equalsIgnoreCase("Anticoagulant")){
			medClass="2";
		}
		return medClass;
	}
	
	/**
	 * Returns the code of the first checked current medication, tested in a fixed order over
	 * fourteen unprefixed checkbox fields; endoxaban gets "20". Only these fourteen keys are
	 * required, unlike medicationList, which also needs the eight medicine, potency and frequency
	 * slots. This code can therefore be present while the dose, frequency and class columns of the
	 * same row are null.
	 */
	public String antithrombotic1(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("aspirin") && recentData.has("aspirinDipyridamole") && recentData.has("clopidogrel") && recentData.has("ticlopidine") && recentData.has("apixaban") 
				&& recentData.has("argatroban") && recentData.has("dabigatran") && recentData.has("endoxaban") && recentData.has("fondaparinux") 
				&& recentData.has("fullDoseLMWHeparin") && recentData.has("lepirudin") && recentData.has("rivaroxaban") && recentData.has("unfractionatedHeparinIV") && recentData.has("warfarin")){
			if(recentData.get("aspirin").toString().equalsIgnoreCase("checked")){
				value="3"; //aspirin
			}
			else if(recentData.get("aspirinDipyridamole").toString().equalsIgnoreCase("checked")){
				value="4"; //aspirin/dipyridamole
			}
			else if(recentData.get("clopidogrel").toString().equalsIgnoreCase("checked")){
				value="6"; //clopidogrel
			}
			else if(recentData.get("ticlopidine").toString().equalsIgnoreCase("checked")){
				value="7"; //Ticlopidine
			}
			else if(recentData.get("apixaban").toString().equalsIgnoreCase("checked")){
				value="19"; //apixaban
			}
			else if(recentData.get("argatroban").toString().equalsIgnoreCase("checked")){
				value="15"; //argatroban
			}
			else if(recentData.get("dabigatran").toString().equalsIgnoreCase("checked")){
				value="16"; //dabigatran
			}
			else if(recentData.get("endoxaban").toString().equalsIgnoreCase("checked")){
				value="20"; //Endoxaban
			}
			else if(recentData.get("fondaparinux").toString().equalsIgnoreCase("checked")){
				value="12"; //fondaparinux
			}
			else if(recentData.get("fullDoseLMWHeparin").toString().equalsIgnoreCase("checked")){
				value="9"; //full dose LMW heparin
			}
			else if(recentData.get("lepirudin").toString().equalsIgnoreCase("checked")){
				value="18"; //lepirudin
			}
			else if(recentData.get("rivaroxaban").toString().equalsIgnoreCase("checked")){
				value="14"; //rivaroxaban
			}
			else if(recentData.get("unfractionatedHeparinIV").toString().equalsIgnoreCase("checked")){
				value="8"; //Unfractionated heparin IV
			}
			else if(recentData.get("warfarin").toString().equalsIgnoreCase("checked")){
				value="5"; //warfarin
			}
			else{
				value=null; //Null
			}
		}
		else{
			value=null; //Null
		}
		
		return value;
	}
	
	/**
	 * Names of the checked current medications in a fixed order, used by the class, dose and
	 * frequency derivations. The name at each position is the case label for setMedClass,
	 * setMedDosage and setMedFrequency. It requires the fourteen checkbox keys plus medicine,
	 * potency and frequency 1 to 8; otherwise it returns an empty list, and each dependent column
	 * comes out null.
	 */
	public ArrayList<String> medicationList(JSONObject recentData) throws Exception{
		String tempVal=null;
		ArrayList<String> medList= new ArrayList<String>();
		if(recentData.has("aspirin") && recentData.has("aspirinDipyridamole") && recentData.has("clopidogrel") && recentData.has("ticlopidine") && recentData.has("apixaban") 
				&& recentData.has("argatroban") && recentData.has("dabigatran") && recentData.has("endoxaban") && recentData.has("fondaparinux") 
				&& recentData.has("fullDoseLMWHeparin") && recentData.has("lepirudin") && recentData.has("rivaroxaban") && recentData.has("unfractionatedHeparinIV") 
				&& recentData.has("warfarin") && recentData.has("medicine1") && recentData.has("potency1") && recentData.has("frequency1") && recentData.has("medicine2") 
				&& recentData.has("potency2") && recentData.has("frequency2") && recentData.has("medicine3") && recentData.has("potency3") && recentData.has("frequency3")
				&& recentData.has("medicine4") && recentData.has("potency4") && recentData.has("frequency4") && recentData.has("medicine5")&& recentData.has("potency5") 
				&& recentData.has("frequency5") && recentData.has("medicine6") && recentData.has("potency6") && recentData.has("frequency6") && recentData.has("medicine7")
				&& recentData.has("potency7") && recentData.has("frequency7") && recentData.has("medicine8") && recentData.has("potency8") && recentData.has("frequency8")){
			if(recentData.get("aspirin").toString().equalsIgnoreCase("checked")){
				tempVal="aspirin"; //aspirin
				medList.add(tempVal);
			}
			if(recentData.get("aspirinDipyridamole").toString().equalsIgnoreCase("checked")){
				tempVal="aspirin/dipyridamole"; //aspirin/dipyridamole
				medList.add(tempVal);
			}
			if(recentData.get("clopidogrel").toString().equalsIgnoreCase("checked")){
				tempVal="clopidogrel"; //clopidogrel
				medList.add(tempVal);
			}
			if(recentData.get("ticlopidine").toString().equalsIgnoreCase("checked")){
				tempVal="ticlopidine"; //ticlopidine
				medList.add(tempVal);
			}
			if(recentData.get("apixaban").toString().equalsIgnoreCase("checked")){
				tempVal="apixaban"; //apixaban
				medList.add(tempVal);
			}
			if(recentData.get("argatroban").toString().equalsIgnoreCase("checked")){
				tempVal="argatroban"; //argatroban
				medList.add(tempVal);
			}
			if(recentData.get("dabigatran").toString().equalsIgnoreCase("checked")){
				tempVal="dabigatran"; //dabigatran
				medList.add(tempVal);
			}
			if(recentData.get("endoxaban").toString().equalsIgnoreCase("checked")){
				tempVal="endoxaban"; //endoxaban
				medList.add(tempVal);
			}
			if(recentData.get("fondaparinux").toString().equalsIgnoreCase("checked")){
				tempVal="fondaparinux"; //fondaparinux
				medList.add(tempVal);
			}
			if(recentData.get("fullDoseLMWHeparin").toString().equalsIgnoreCase("checked")){
				tempVal="full dose LMW heparin"; //full dose LMW heparin
				medList.add(tempVal);
			}
			if(recentData.get("lepirudin").toString().equalsIgnoreCase("checked")){
				tempVal="lepirudin"; //lepirudin
				medList.add(tempVal);
			}
			if(recentData.get("rivaroxaban").toString().equalsIgnoreCase("checked")){
				tempVal="rivaroxaban"; //rivaroxaban
				medList.add(tempVal);
			}
			if(recentData.get("unfractionatedHeparinIV").toString().equalsIgnoreCase("checked")){
				// Capitalised here, matching the case labels in setMedClass and setMedFrequency.
				tempVal="Unfractionated heparin IV"; //Unfractionated heparin IV
				medList.add(tempVal);
			}
			if(recentData.get("warfarin").toString().equalsIgnoreCase("checked")){
				tempVal="warfarin"; //warfarin
				medList.add(tempVal);
			}
		}
		return medList;
	}
	
	/**
	 * Dose code of the first checked current medication, looked up by name in the medicine slots
	 * by setMedDosage.
	 */
	public String antithrombotic1dose(JSONObject recentData) throws Exception{
		String value=null;
		ArrayList<String> medList = medicationList(recentData);
		if(!medList.isEmpty()){
			String med=medList.get(0);
			value=setMedDosage(recentData, med);
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Frequency code of the first checked current medication, found through setMedFrequency and
	 * dosageFrequency.
	 */
	public String antithrombotic1freq(JSONObject recentData) throws Exception{
		String value=null;
		ArrayList<String> medList = medicationList(recentData);
		if(!medList.isEmpty()){
			String med=medList.get(0);
			value=setMedFrequency(recentData, med);
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Returns the second entry of the ordered code list built from the same fourteen checkboxes as
	 * antithrombotic1. For example, aspirin and warfarin checked gives ["3", "5"] and returns "5".
	 */
	public String antithrombotic2(JSONObject recentData) throws Exception{
		String value=null;
		String tempVal=null;
		ArrayList<String> medList= new ArrayList<String>();
		if(recentData.has("aspirin") && recentData.has("aspirinDipyridamole") && recentData.has("clopidogrel") && recentData.has("ticlopidine") && recentData.has("apixaban") 
				&& recentData.has("argatroban") && recentData.has("dabigatran") && recentData.has("endoxaban") && recentData.has("fondaparinux") 
				&& recentData.has("fullDoseLMWHeparin") && recentData.has("lepirudin") && recentData.has("rivaroxaban") && recentData.has("unfractionatedHeparinIV") && recentData.has("warfarin")){
			if(recentData.get("aspirin").toString().equalsIgnoreCase("checked")){
				tempVal="3"; //aspirin
				medList.add(tempVal);
			}
			if(recentData.get("aspirinDipyridamole").toString().equalsIgnoreCase("checked")){
				tempVal="4"; //aspirin/dipyridamole
				medList.add(tempVal);
			}
			if(recentData.get("clopidogrel").toString().equalsIgnoreCase("checked")){
				tempVal="6"; //clopidogrel
				medList.add(tempVal);
			}
			if(recentData.get("ticlopidine").toString().equalsIgnoreCase("checked")){
				tempVal="7"; //ticlopidine
				medList.add(tempVal);
			}
			if(recentData.get("apixaban").toString().equalsIgnoreCase("checked")){
				tempVal="19"; //apixaban
				medList.add(tempVal);
			}
			if(recentData.get("argatroban").toString().equalsIgnoreCase("checked")){
				tempVal="15"; //argatroban
				medList.add(tempVal);
			}
			if(recentData.get("dabigatran").toString().equalsIgnoreCase("checked")){
				tempVal="16"; //dabigatran
				medList.add(tempVal);
			}
			if(recentData.get("endoxaban").toString().equalsIgnoreCase("checked")){
				tempVal="20"; //endoxaban
				medList.add(tempVal);
			}
			if(recentData.get("fondaparinux").toString().equalsIgnoreCase("checked")){
				tempVal="12"; //fondaparinux
				medList.add(tempVal);
			}
			if(recentData.get("fullDoseLMWHeparin").toString().equalsIgnoreCase("checked")){
				tempVal="9"; //full dose LMW heparin
				medList.add(tempVal);
			}
			if(recentData.get("lepirudin").toString().equalsIgnoreCase("checked")){
				tempVal="18"; //lepirudin
				medList.add(tempVal);
			}
			if(recentData.get("rivaroxaban").toString().equalsIgnoreCase("checked")){
				tempVal="14"; //rivaroxaban
				medList.add(tempVal);
			}
			if(recentData.get("unfractionatedHeparinIV").toString().equalsIgnoreCase("checked")){
				tempVal="8"; //Unfractionated heparin IV
				medList.add(tempVal);
			}
			if(recentData.get("warfarin").toString().equalsIgnoreCase("checked")){
				tempVal="5"; //warfarin
				medList.add(tempVal);
			}
			if(medList.size()>=2){
				value=medList.get(1);
			}
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Dose code for the second checked medication; it needs at least two names from
	 * medicationList.
	 */
	public String antithrombotic2dose(JSONObject recentData) throws Exception{
		String value=null;
		ArrayList<String> medList = medicationList(recentData);
		if(!medList.isEmpty() && medList.size()>1){
			String med=medList.get(1);
			value=setMedDosage(recentData, med);
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Frequency code for the second checked medication, under the same size rule.
	 */
	public String antithrombotic2freq(JSONObject recentData) throws Exception{
		String value=null;
		ArrayList<String> medList = medicationList(recentData);
		if(!medList.isEmpty() && medList.size()>1){
			String med=medList.get(1);
			value=setMedFrequency(recentData, med);
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Returns the third code of the list: with clopidogrel, apixaban and warfarin checked it
	 * returns "5" from ["6", "19", "5"].
	 */
	public String antithrombotic3(JSONObject recentData) throws Exception{
		String value=null;
		String tempVal=null;
		ArrayList<String> medList= new ArrayList<String>();
		if(recentData.has("aspirin") && recentData.has("aspirinDipyridamole") && recentData.has("clopidogrel") && recentData.has("ticlopidine") && recentData.has("apixaban") 
				&& recentData.has("argatroban") && recentData.has("dabigatran") && recentData.has("endoxaban") && recentData.has("fondaparinux") 
				&& recentData.has("fullDoseLMWHeparin") && recentData.has("lepirudin") && recentData.has("rivaroxaban") && recentData.has("unfractionatedHeparinIV") && recentData.has("warfarin")){
			if(recentData.get("aspirin").toString().equalsIgnoreCase("checked")){
				tempVal="3"; //aspirin
				medList.add(tempVal);
			}
			if(recentData.get("aspirinDipyridamole").toString().equalsIgnoreCase("checked")){
				tempVal="4"; //aspirin/dipyridamole
				medList.add(tempVal);
			}
			if(recentData.get("clopidogrel").toString().equalsIgnoreCase("checked")){
				tempVal="6"; //clopidogrel
				medList.add(tempVal);
			}
			if(recentData.get("ticlopidine").toString().equalsIgnoreCase("checked")){
				tempVal="7"; //ticlopidine
				medList.add(tempVal);
			}
			if(recentData.get("apixaban").toString().equalsIgnoreCase("checked")){
				tempVal="19"; //apixaban
				medList.add(tempVal);
			}
			if(recentData.get("argatroban").toString().equalsIgnoreCase("checked")){
				tempVal="15"; //argatroban
				medList.add(tempVal);
			}
			if(recentData.get("dabigatran").toString().equalsIgnoreCase("checked")){
				tempVal="16"; //dabigatran
				medList.add(tempVal);
			}
			if(recentData.get("endoxaban").toString().equalsIgnoreCase("checked")){
				tempVal="20"; //endoxaban
				medList.add(tempVal);
			}
			if(recentData.get("fondaparinux").toString().equalsIgnoreCase("checked")){
				tempVal="12"; //fondaparinux
				medList.add(tempVal);
			}
			if(recentData.get("fullDoseLMWHeparin").toString().equalsIgnoreCase("checked")){
				tempVal="9"; //full dose LMW heparin
				medList.add(tempVal);
			}
			if(recentData.get("lepirudin").toString().equalsIgnoreCase("checked")){
				tempVal="18"; //lepirudin
				medList.add(tempVal);
			}
			if(recentData.get("rivaroxaban").toString().equalsIgnoreCase("checked")){
				tempVal="14"; //rivaroxaban
				medList.add(tempVal);
			}
			if(recentData.get("unfractionatedHeparinIV").toString().equalsIgnoreCase("checked")){
				tempVal="8"; //Unfractionated heparin IV
				medList.add(tempVal);
			}
			if(recentData.get("warfarin").toString().equalsIgnoreCase("checked")){
				tempVal="5"; //warfarin
				medList.add(tempVal);
			}
			if(medList.size()>=3){
				value=medList.get(2);
			}
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Dose code for the third checked medication; it needs at least three names.
	 */
	public String antithrombotic3dose(JSONObject recentData) throws Exception{
		String value=null;
		ArrayList<String> medList = medicationList(recentData);
		if(!medList.isEmpty() && medList.size()>2){
			String med=medList.get(2);
			value=setMedDosage(recentData, med);
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Frequency code for the third checked medication; it needs at least three names.
	 */
	public String antithrombotic3freq(JSONObject recentData) throws Exception{
		String value=null;
		ArrayList<String> medList = medicationList(recentData);
		if(!medList.isEmpty() && medList.size()>2){
			String med=medList.get(2);
			value=setMedFrequency(recentData, med);
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Returns the fourth code of the list; fewer than four checked boxes give null.
	 */
	public String antithrombotic4(JSONObject recentData) throws Exception{
		String value=null;
		String tempVal=null;
		ArrayList<String> medList= new ArrayList<String>();
		if(recentData.has("aspirin") && recentData.has("aspirinDipyridamole") && recentData.has("clopidogrel") && recentData.has("ticlopidine") && recentData.has("apixaban") 
				&& recentData.has("argatroban") && recentData.has("dabigatran") && recentData.has("endoxaban") && recentData.has("fondaparinux") 
				&& recentData.has("fullDoseLMWHeparin") && recentData.has("lepirudin") && recentData.has("rivaroxaban") && recentData.has("unfractionatedHeparinIV") && recentData.has("warfarin")){
			if(recentData.get("aspirin").toString().equalsIgnoreCase("checked")){
				tempVal="3"; //aspirin
				medList.add(tempVal);
			}
			if(recentData.get("aspirinDipyridamole").toString().equalsIgnoreCase("checked")){
				tempVal="4"; //aspirin/dipyridamole
				medList.add(tempVal);
			}
			if(recentData.get("clopidogrel").toString().equalsIgnoreCase("checked")){
				tempVal="6"; //clopidogrel
				medList.add(tempVal);
			}
			if(recentData.get("ticlopidine").toString().equalsIgnoreCase("checked")){
				tempVal="7"; //ticlopidine
				medList.add(tempVal);
			}
			if(recentData.get("apixaban").toString().equalsIgnoreCase("checked")){
				tempVal="19"; //apixaban
				medList.add(tempVal);
			}
			if(recentData.get("argatroban").toString().equalsIgnoreCase("checked")){
				tempVal="15"; //argatroban
				medList.add(tempVal);
			}
			if(recentData.get("dabigatran").toString().equalsIgnoreCase("checked")){
				tempVal="16"; //dabigatran
				medList.add(tempVal);
			}
			if(recentData.get("endoxaban").toString().equalsIgnoreCase("checked")){
				tempVal="20"; //endoxaban
				medList.add(tempVal);
			}
			if(recentData.get("fondaparinux").toString().equalsIgnoreCase("checked")){
				tempVal="12"; //fondaparinux
				medList.add(tempVal);
			}
			if(recentData.get("fullDoseLMWHeparin").toString().equalsIgnoreCase("checked")){
				tempVal="9"; //full dose LMW heparin
				medList.add(tempVal);
			}
			if(recentData.get("lepirudin").toString().equalsIgnoreCase("checked")){
				tempVal="18"; //lepirudin
				medList.add(tempVal);
			}
			if(recentData.get("rivaroxaban").toString().equalsIgnoreCase("checked")){
				tempVal="14"; //rivaroxaban
				medList.add(tempVal);
			}
			if(recentData.get("unfractionatedHeparinIV").toString().equalsIgnoreCase("checked")){
				tempVal="8"; //Unfractionated heparin IV
				medList.add(tempVal);
			}
			if(recentData.get("warfarin").toString().equalsIgnoreCase("checked")){
				tempVal="5"; //warfarin
				medList.add(tempVal);
			}
			if(medList.size()>=4){
				value=medList.get(3);
			}
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Dose code for the fourth checked medication; it needs at least four names.
	 */
	public String antithrombotic4dose(JSONObject recentData) throws Exception{
		String value=null;
		ArrayList<String> medList = medicationList(recentData);
		if(!medList.isEmpty() && medList.size()>3){
			String med=medList.get(3);
			value=setMedDosage(recentData, med);
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Frequency code for the fourth checked medication; it needs at least four names.
	 */
	public String antithrombotic4freq(JSONObject recentData) throws Exception{
		String value=null;
		ArrayList<String> medList = medicationList(recentData);
		if(!medList.isEmpty() && medList.size()>3){
			String med=medList.get(3);
			value=setMedFrequency(recentData, med);
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Turns the potency text of a medicine slot that names the medication into an export dose
	 * code, using a fixed table per drug; for aspirin, "81 mg" gives "101". The inner breaks leave
	 * the slot loop only when a potency is recognised, so a matching slot with an unlisted potency
	 * is passed over and later slots are tried. Medications without a case here, such as
	 * argatroban, endoxaban, lepirudin, full dose LMW heparin and Unfractionated heparin IV, give
	 * null.
	 */
	public String setMedDosage(JSONObject recentData, String med) throws Exception{
		String dosage=null;
		String dosg=null;
		switch(med){
		case "aspirin" : 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)||submed.contains("Aspirin")){
					dosg=recentData.get("potency"+j).toString();
					// Potency strings are compared whole, ignoring case only, so "81mg" or "81 mg
					// " with a trailing space matches nothing.
					if(dosg.equalsIgnoreCase("75 mg")){
						dosage="100";
						break;
					}
					else if(dosg.equalsIgnoreCase("81 mg")){
						dosage="101";
						break;
					}
					else if(dosg.equalsIgnoreCase("125 mg")){
						dosage="102";
						break;
					}else if(dosg.equalsIgnoreCase("162 mg")){
						dosage="103";
						break;
					}else if(dosg.equalsIgnoreCase("300 mg")){
						dosage="104";
						break;
					}else if(dosg.equalsIgnoreCase("325 mg")){
						dosage="105";
						break;
					}
					else if(dosg.equalsIgnoreCase("Other")){
						dosage="106";
						break;
					}
					else if(dosg.equalsIgnoreCase("Unknown")){
						dosage="107";
						break;
					}
				}
			}
			break;
			
		// Aspirin/dipyridamole uses a range instead of a table. The number before the first space
		// is parsed, so "200 mg" gives 200 and maps to "200", as does any value from 25 to 200.
		// Text that does not start with a number leaves range at 0 and falls through to the Other
		// and Unknown checks.
		case "aspirin/dipyridamole": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Aggrenox")||submed.contains("aggrenox")){
					dosg=recentData.get("potency"+j).toString();
					String[] ranges=dosg.split(" ");
					int range=0;
					try{
						range=Integer.parseInt(ranges[0]);
					}catch(NumberFormatException e){
						// non-numeric potency such as "Other" or "Unknown"
					}
					System.out.println("range "+range);
					// The bounds are inclusive: 25 and 200 qualify, while 24 and 201 do not, and
					// an unmatched slot lets the loop move on to the next slot.
					if(range >=25 && range<=200){
						dosage="200";
						break;
					}
					else if(dosg.equalsIgnoreCase("Other")){
						dosage="201";
						break;
					}
					else if(dosg.equalsIgnoreCase("Unknown")){
						dosage="202";
						break;
					}
				}
			}
			break;
			
		// Clopidogrel has one listed strength, plus Other and Unknown.
		case "clopidogrel":
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Plavix")||submed.contains("plavix")){
					dosg=recentData.get("potency"+j).toString();
					if(dosg.equalsIgnoreCase("75 mg")){
						dosage="400";
						break;
					}else if(dosg.equalsIgnoreCase("Other")){
						dosage="401";
						break;
					}else if(dosg.equalsIgnoreCase("Unknown")){
						dosage="402";
						break;
					}
				}
			}
			break;
			
		// Ticlopidine likewise accepts only 250 mg, Other or Unknown.
		case "ticlopidine":
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Ticlid")||submed.contains("ticlid")){
					dosg=recentData.get("potency"+j).toString();
					if(dosg.equalsIgnoreCase("250 mg")){
						dosage="500";
						break;
					}else if(dosg.equalsIgnoreCase("Other")){
						dosage="501";
						break;
					}else if(dosg.equalsIgnoreCase("Unknown")){
						dosage="502";
						break;
					}
				}
			}
			break;
		
		// Apixaban recognises only two strengths. Any other potency in a matching slot keeps the
		// loop searching, and if no slot matches, the result is null.
		case "apixaban": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Eliquis")||submed.contains("eliquis")){
					dosg=recentData.get("potency"+j).toString();
					if(dosg.equalsIgnoreCase("2.5 mg")){
						dosage="700";
						break;
					}else if(dosg.equalsIgnoreCase("5 mg")){
						dosage="701";
						break;
					}
				}
			}
			break;
		case "dabigatran": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Pradaxa")||submed.contains("pradaxa")){
					dosg=recentData.get("potency"+j).toString();
					if(dosg.equalsIgnoreCase("75 mg")){
						dosage="900";
						break;
					}else if(dosg.equalsIgnoreCase("150 mg")){
						dosage="901";
						break;
					}else if(dosg.equalsIgnoreCase("Other")){
						dosage="902";
						break;
					}else if(dosg.equalsIgnoreCase("Unknown")){
						dosage="903";
						break;
					}
				}
			}
			break;
		
		// Fondaparinux codes run from "700" for 2.5 mg up to "705" for Unknown.
		case "fondaparinux": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Arixtra")||submed.contains("arixtra")){
					dosg=recentData.get("potency"+j).toString();
					if(dosg.equalsIgnoreCase("2.5 mg")){
						dosage="700";
						break;
					}else if(dosg.equalsIgnoreCase("5 mg")){
						dosage="701";
						break;
					}else if(dosg.equalsIgnoreCase("7.5 mg")){
						dosage="702";
						break;
					}else if(dosg.equalsIgnoreCase("10 mg")){
						dosage="703";
						break;
					}else if(dosg.equalsIgnoreCase("Other")){
						dosage="704";
						break;
					}else if(dosg.equalsIgnoreCase("Unknown")){
						dosage="705";
						break;
					}
				}
			}
			break;
		// Rivaroxaban codes are not in strength order: 20 mg is "803", while Other and Unknown
		// take "801" and "802".
		case "rivaroxaban": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Xarelto")||submed.contains("xarelto")){
					dosg=recentData.get("potency"+j).toString();
					if(dosg.equalsIgnoreCase("10 mg")){
						dosage="800";
						break;
					}else if(dosg.equalsIgnoreCase("20 mg")){
						dosage="803";
						break;
					}else if(dosg.equalsIgnoreCase("Other")){
						dosage="801";
						break;
					}else if(dosg.equalsIgnoreCase("Unknown")){
						dosage="802";
						break;
					}
				}
			}
			break;
		// Warfarin has the largest table: seven strengths plus Other and Unknown, coded "300" to
		// "308" in that order.
		case "warfarin":
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)||submed.contains("Coumadin")||submed.contains("coumadin")){
					dosg=recentData.get("potency"+j).toString();
					if(dosg.equalsIgnoreCase("2 mg")){
						dosage="300";
						break;
					}else if(dosg.equalsIgnoreCase("2.5 mg")){
						dosage="301";
						break;
					}else if(dosg.equalsIgnoreCase("3 mg")){
						dosage="302";
						break;
					}else if(dosg.equalsIgnoreCase("4 mg")){
						dosage="303";
						break;	
					}else if(dosg.equalsIgnoreCase("5 mg")){
						dosage="304";
						break;
					}else if(dosg.equalsIgnoreCase("6 mg")){
						dosage="305";
						break;
					}else if(dosg.equalsIgnoreCase("7.5 mg")){
						dosage="306";
						break;
					}else if(dosg.equalsIgnoreCase("Other")){
						dosage="307";
						break;
					}else if(dosg.equalsIgnoreCase("Unknown")){
						dosage="308";
						break;
					}
				}
			}
			break;
		}
		return dosage;
	}
	
/**
 * Reads the frequency text of the first medicine slot whose text names the medication and converts
 * it with dosageFrequency. Unlike setMedDosage, the loop stops at the first matching slot even
 * when its frequency maps to null. Every name medicationList emits has a case here.
 */
public String setMedFrequency(JSONObject recentData, String med) throws Exception{
	String frequency=null;
	String freq=null;
	switch(med){
		
		case "aspirin" : 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)||submed.contains("Aspirin")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		
		case "aspirin/dipyridamole": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Aggrenox")||submed.contains("aggrenox")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		case "clopidogrel":
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Plavix")||submed.contains("plavix")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
			
		case "ticlopidine":
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Ticlid")||submed.contains("ticlid")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		
		case "apixaban": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Eliquis")||submed.contains("eliquis")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		
		case "argatroban": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		case "dabigatran": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Pradaxa")||submed.contains("pradaxa")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		
		case "endoxaban": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Savaysa")||submed.contains("savaysa")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		case "fondaparinux": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Arixtra")||submed.contains("arixtra")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		
		// The slot text must contain the exact phrase here, with no alternative terms like the
		// ones setMedClass accepts for the same name.
		case "full dose LMW heparin": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		
		case "lepirudin": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Refludan")||submed.contains("refludan")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
			
		case "rivaroxaban": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)|| submed.contains("Xarelto")||submed.contains("xarelto")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		
		// Only slot text containing the exact capitalised phrase matches here, whereas setMedClass
		// accepts any heparin text for the same name.
		case "Unfractionated heparin IV": 
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med)){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		
		case "warfarin":
			for(int j=1; j<=8; j++){
				String submed = recentData.get("medicine"+ j).toString();
				if(submed.contains(med) || submed.contains("Coumadin")||submed.contains("coumadin")){
					freq=recentData.get("frequency"+j).toString();
					frequency=dosageFrequency(freq);
					break;
				}
			}
			break;
		
		}
		return frequency;
	}
	
	/**
	 * A case-insensitive table from frequency wording to the codes "2" to "7". Unlisted wording
	 * gives null, which the handler switch writes as the quoted empty value.
	 */
	public String dosageFrequency(String freq) throws Exception{
		String frequency=null;
		
		if(freq.equalsIgnoreCase("Every day")){
			frequency="2";
		}
		else if(freq.equalsIgnoreCase("2 times a day")){
			frequency="3";
		}else if(freq.equalsIgnoreCase("3 times a day")){
			frequency="4";
		}else if(freq.equalsIgnoreCase("4 times a day")){
			frequency="5";
		}else if(freq.equalsIgnoreCase("Other")){
			frequency="6";
		}else if(freq.equalsIgnoreCase("Unknown")){
			frequency="7";
		}
		return frequency;
	}
	/**
	 * Parses a stored timestamp in the pattern EEE, dd MMM yyyy HH:mm as GMT and prints it as
	 * MM/dd/yyyy HH:mm in the zone Java resolves for the ID PST. With an eight-hour offset, 18:30
	 * GMT prints as 10:30, and a GMT time before 08:00 moves to the previous calendar day. Empty
	 * input gives null, and text that does not fit the pattern makes parse throw ParseException,
	 * which stops the export. The day and month names are parsed in the default locale.
	 */
	public String formatDateTime(String inputDate) throws Exception{
		
		String value = null;
		// A null input throws here; the callers pass a value cast from recentData, so the field
		// must exist and hold a string.
		if(inputDate.length()>0){
			TimeZone gmtTime = TimeZone.getTimeZone("GMT");
			
			DateFormat dt1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
			dt1.setTimeZone(gmtTime);
			Date d = dt1.parse(inputDate);
			TimeZone pstTime = TimeZone.getTimeZone("PST");
			DateFormat pstFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			pstFormat.setTimeZone(pstTime);
			value=pstFormat.format(d);
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * The same conversion as formatDateTime, but only the date part is kept. The day shift still
	 * applies: with an eight-hour offset, 03:00 GMT falls on the previous date.
	 */
	public String dateTimeToDate(String inputDate) throws Exception{
		String value = null;
		if(inputDate.length()>0){
			TimeZone gmtTime = TimeZone.getTimeZone("GMT");
			
			DateFormat dt1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
			dt1.setTimeZone(gmtTime);
			Date d = dt1.parse(inputDate);
			TimeZone pstTime = TimeZone.getTimeZone("PST");
			DateFormat pstFormat = new SimpleDateFormat("MM/dd/yyyy");
			pstFormat.setTimeZone(pstTime);
			value=pstFormat.format(d);
		}
		else{
			value=null;
		}
		return value;
	}
	
	/**
	 * Drops the fractional part by casting the parsed double to int, which truncates toward zero:
	 * "12.7" gives "12" and "-3.9" gives "-3". Non-numeric text throws NumberFormatException, and
	 * values beyond the int range are clamped by the cast to Integer.MAX_VALUE or MIN_VALUE. Empty
	 * input gives null.
	 */
	public String formatDecimal(String input) throws Exception{
		String value=null;
		if(input.length()>0){
			int num=(int)Double.parseDouble(input);
			value=String.valueOf(num);
		}
		return value;
	}
	
	/**
	 * Deletes every dot by splitting on a literal dot and joining the pieces: "12.34" gives
	 * "1234", and "1.2.3" gives "123". split drops trailing empty pieces, so input made only of
	 * dots produces an empty array, and the result stays null.
	 */
	public String removeDecimal(String input) throws Exception{
		String value=null;
			if(input.length()>0){
			String[] str=input.split("\\.");
			String icd="";
			if(str.length>0){
				for(int l=0;l<str.length;l++){
					icd=icd+str[l];
				}
				value=icd;
			}
		}
		return value;
	}
	
	/**
	 * Keeps only digits and dots, so "12.5 kg" gives "12.5". Text with neither, such as "n/a",
	 * reduces to an empty string and returns null.
	 */
	public String removeChars(String input) throws Exception{
		String value=null;
		if(input.length()>0){
			String str=input.replaceAll("[^\\d.]", "");
			if(str.length()>0){
				value=str;
			}
		}
		return value;
	}
	
	/**
	 * Keeps the part before the first hyphen, so "12345-6789" gives "12345". Input without a
	 * hyphen comes back unchanged, and input starting with a hyphen gives null because its first
	 * piece is empty.
	 */
	public String keepOneZip(String input) throws Exception{
		String value=null;
		if(input.length()>0){
			String[] str=input.split("-");
			if(str[0].length()>0){
				value=str[0];
			}
		}
		return value;
	}
	
	/**
	 * Sets recentData.quintileDownloaded to "Yes" on the documents whose id is in the list. Using
	 * $set with a dotted path changes that one nested field and leaves the rest of recentData as
	 * it was. Unlike getStrokePatientInfo, the query filters on id alone.
	 */
	public void updateQuintileFlag(int[] threadIds) throws Exception{
		DBObject query = new BasicDBObject();
	    DBObject update = new BasicDBObject();
	    
	    // This reuses the int array from the read, so the same requested ids are flagged.
	    query.put("id",new BasicDBObject("$in",threadIds));
	    update.put("recentData.quintileDownloaded", "Yes");

	    DBObject updateValue = new BasicDBObject("$set", update);
	    String CollectionName="thread";
	    
	    m_mongoMgr.update(query, updateValue, false, true, CollectionName);
	}
	
	/**
	 * Builds the last-known-well value from three fields. When the date-only box is checked, it
	 * returns the date alone; otherwise it returns the date and the time joined by one space, so a
	 * date with "14:30" gives the date followed by " 14:30". The result is null when any of the
	 * three keys is absent or the needed parts are empty.
	 */
	public String patientLastKnownToBeWell(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("patientLastKnownToBeWell") && recentData.has("patientLastKnownToBeWellTime") && recentData.has("patientLastKnownToBeWellDateOnly")){
				// The length tests use toString, but getString requires the date and time values
				// to be stored as strings.
				if(recentData.get("patientLastKnownToBeWellDateOnly").toString().equalsIgnoreCase("checked")){
					if(recentData.get("patientLastKnownToBeWell").toString().length()>0){
						value = recentData.getString("patientLastKnownToBeWell");
					}
				}
				else{
					// Both parts must be non-empty, so a date without a time gives null rather
					// than the date alone.
					if((recentData.get("patientLastKnownToBeWell").toString().length()>0) && (recentData.get("patientLastKnownToBeWellTime").toString().length()>0)){
						value = recentData.getString("patientLastKnownToBeWell")+" "+recentData.getString("patientLastKnownToBeWellTime");
					}
				}
			
		}
		return value;
	}
	
	/**
	 * Precision code paired with patientLastKnownToBeWell: "3" when the date-only box is checked
	 * and a date exists, "5" when both date and time exist, "0" when the chosen parts are empty,
	 * and null only when a key is absent. Because "0" is a real value, the CSV shows 0 rather than
	 * the quoted empty value in the empty case.
	 */
	public String patientLastKnownToBeWellPrecision(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("patientLastKnownToBeWell") && recentData.has("patientLastKnownToBeWellTime") && recentData.has("patientLastKnownToBeWellDateOnly")){
			if(recentData.get("patientLastKnownToBeWellDateOnly").toString().equalsIgnoreCase("checked")){
				if(recentData.get("patientLastKnownToBeWell").toString().length()>0){
					value="3";
				}
				else{
					value="0";
				}
			}
			else{
				if((recentData.get("patientLastKnownToBeWell").toString().length()>0) && (recentData.get("patientLastKnownToBeWellTime").toString().length()>0)){
					value="5";
				}
				else{
					value="0";
				}
			}
		
	}
	return value;
}
	
	/**
	 * Applies the same date or date-and-time rule as patientLastKnownToBeWell to the
	 * discoveryOfStrokeSymptoms fields.
	 */
	public String discoveryOfStrokeSymptoms(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("discoveryOfStrokeSymptoms") && recentData.has("discoveryOfStrokeSymptomsTime") && recentData.has("discoveryOfStrokeSymptomsDateOnly")){
				if(recentData.get("discoveryOfStrokeSymptomsDateOnly").toString().equalsIgnoreCase("checked")){
					if(recentData.get("discoveryOfStrokeSymptoms").toString().length()>0){
						value = recentData.getString("discoveryOfStrokeSymptoms");
					}
				}
				else{
					if((recentData.get("discoveryOfStrokeSymptoms").toString().length()>0) && (recentData.get("discoveryOfStrokeSymptomsTime").toString().length()>0)){
						value = recentData.getString("discoveryOfStrokeSymptoms")+" "+recentData.getString("discoveryOfStrokeSymptomsTime");
					}
				}
			
		}
		return value;
	}
	
	/**
	 * Precision for discoveryOfStrokeSymptoms, with the same 3, 5, 0 and null outcomes as
	 * patientLastKnownToBeWellPrecision.
	 */
	public String discoveryOfStrokeSymptomsPrecision(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("discoveryOfStrokeSymptoms") && recentData.has("discoveryOfStrokeSymptomsTime") && recentData.has("discoveryOfStrokeSymptomsDateOnly")){
			if(recentData.get("discoveryOfStrokeSymptomsDateOnly").toString().equalsIgnoreCase("checked")){
				if(recentData.get("discoveryOfStrokeSymptoms").toString().length()>0){
					value="3";
				}
				else{
					value="0";
				}
			}
			else{
				if((recentData.get("discoveryOfStrokeSymptoms").toString().length()>0) && (recentData.get("discoveryOfStrokeSymptomsTime").toString().length()>0)){
					value="5";
				}
				else{
					value="0";
				}
			}
		
	}
	return value;
}
	
	/**
	 * Applies the same rule to brain imaging. The date-only flag key is dateBrainImagingDateOnly,
	 * without the word Initiated that the other two keys carry.
	 */
	public String dateBrainImagingInitiated(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("dateBrainImagingInitiated") && recentData.has("dateBrainImagingInitiatedTime") && recentData.has("dateBrainImagingDateOnly")){
				if(recentData.get("dateBrainImagingDateOnly").toString().equalsIgnoreCase("checked")){
					if(recentData.get("dateBrainImagingInitiated").toString().length()>0){
						value = recentData.getString("dateBrainImagingInitiated");
					}
				}
				else{
					if((recentData.get("dateBrainImagingInitiated").toString().length()>0) && (recentData.get("dateBrainImagingInitiatedTime").toString().length()>0)){
						value = recentData.getString("dateBrainImagingInitiated")+" "+recentData.getString("dateBrainImagingInitiatedTime");
					}
				}
			
		}
		return value;
	}
	
	/**
	 * Precision for brain imaging, keyed on the same three fields as dateBrainImagingInitiated.
	 */
	public String dateBrainImagingPrecision(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("dateBrainImagingInitiated") && recentData.has("dateBrainImagingInitiatedTime") && recentData.has("dateBrainImagingDateOnly")){
			if(recentData.get("dateBrainImagingDateOnly").toString().equalsIgnoreCase("checked")){
				if(recentData.get("dateBrainImagingInitiated").toString().length()>0){
					value="3";
				}
				else{
					value="0";
				}
			}
			else{
				if((recentData.get("dateBrainImagingInitiated").toString().length()>0) && (recentData.get("dateBrainImagingInitiatedTime").toString().length()>0)){
					value="5";
				}
				else{
					value="0";
				}
			}
	}
	return value;
}
	
	/**
	 * Translates two case-insensitive codes to fixed values. Any other text, and empty input,
	 * gives null, which the textbox branch stores as returned.
	 */
	public String optionalField(String input) throws Exception{
		String value=null;
		if(input.length()>0){
			if(input.equalsIgnoreCase("HNB")){
				value="6774";
			}
			else if(input.equalsIgnoreCase("HHI")){
				value="5171";
			}
		}
		return value;
	}
	
	/**
	 * Builds a colon-separated list of vessel-group codes in a fixed order: 1 if any of the three
	 * ICA boxes is checked, 2 for any of the three MCA boxes, then 3 for basilar and 4 for other.
	 * Example: vesselIcaTerminus and vesselBasilarArtery checked gives "1:3". Nothing checked
	 * gives null, as do absent keys, and each group adds its code at most once however many of its
	 * boxes are checked.
	 */
	public String merIcaMca(JSONObject recentData) throws Exception{
		String value=null;
		if(recentData.has("vesselIca") && recentData.has("vesselIcaTerminus") && recentData.has("vesselCervicalIca") &&
				recentData.has("vesselMca") && recentData.has("vesselM1") && recentData.has("vesselM2") && recentData.has("vesselBasilarArtery") &&
				recentData.has("vesselOther")){
			if(recentData.get("vesselIca").toString().equalsIgnoreCase("checked") || recentData.get("vesselIcaTerminus").toString().equalsIgnoreCase("checked")
					|| recentData.get("vesselCervicalIca").toString().equalsIgnoreCase("checked")){
				value="1";
			}
			// The value test tells whether an earlier group already added a code, so a colon goes
			// only between codes.
			if(recentData.get("vesselMca").toString().equalsIgnoreCase("checked") || recentData.get("vesselM1").toString().equalsIgnoreCase("checked")
					|| recentData.get("vesselM2").toString().equalsIgnoreCase("checked")){
				if(value!=null && value.length()>0){
					value=value+":2"; //2 for mca
				}else{
					value="2";
				}
			}
			if(recentData.get("vesselBasilarArtery").toString().equalsIgnoreCase("checked")){
				if(value!=null && value.length()>0){
					value=value+":3"; //3 for basilar artery
				}
				else{
					value="3";
				}
			}
			if(recentData.get("vesselOther").toString().equalsIgnoreCase("checked")){
				if(value!=null && value.length()>0){
					value=value+":4"; //4 for other
				}else{
					value="4";
				}
			}
			
		}
		return value;
	}
}

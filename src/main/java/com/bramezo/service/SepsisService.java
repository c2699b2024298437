/*
 * Receives batches of sepsis patient records on an ActionEvent and, for each record, derives a
 * template and bundle from the hospital location. It then looks up any existing thread for the
 * medical account in the "thread" collection. When none exists it creates a new thread through
 * ThreadManager.saveThread; otherwise it merges the new data into the stored thread through
 * MessagingManager.modifiedSaveThreadReplayData. Both routes hand over their payload by writing
 * parameters such as bundleId, templateId, template, threadId and data onto the same event, so
 * those writes must happen before each save. Separate public methods push discharge, BPA and
 * observation updates given as JSON arrays and print a JSON summary to the event's writer.
 */
package com.bramezo.service;

import com.authentication.AbsolutePathResolver;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.MessagingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two static batch handlers below are static synchronized on this class, so an RMS batch and
 * an ORMSJ batch never run at the same time; each batch creates its own instance to call the
 * per-record methods.
 */
public class SepsisService extends ServiceManager {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	public SepsisService() throws Exception {

	}

	/**
	 * Returns a new array of length arr.length + data.length, with arr's bytes first and data's
	 * bytes after; neither input is changed.
	 */
	private static byte[] appendData(byte[] arr, byte[] data) {
		byte[] newArr = null;
		newArr = new byte[arr.length + data.length];

		// Copying items on newArr
		System.arraycopy(arr, 0, newArr, 0, arr.length);
		System.arraycopy(data, 0, newArr, arr.length, data.length);
		return newArr;
	}

	/**
	 * When length equals arr.length the same array is returned, not a copy; otherwise the first
	 * length bytes are copied. A length larger than arr.length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] copyBytes(byte[] arr, int length) {
		byte[] newArr = null;

		if (arr.length == length) {
			newArr = arr;
		} else {
			newArr = new byte[length];
			for (int i = 0; i < length; i++) {
				newArr[i] = arr[i];
			}
		}
		return newArr;

	}

	/**
	 * Reads default_patient_config.json from WEB-INF/classes under the resolved absolute path and
	 * parses it as one JSON object. Any failure, such as a missing file or bad JSON, is only
	 * printed, and the empty JSONObject created below is returned instead, so callers get no
	 * defaults rather than an exception.
	 */
	private JSONObject getDefaultPatientInfo() {
		String adminConDetails = AbsolutePathResolver.getInstance()
				.getAbsolutePath() + "/WEB-INF/classes/default_patient_config.json";
		System.out.println("\n adminConDetails-->" + adminConDetails);
		FileInputStream iStream = null;
		byte[] buf = new byte[128];

		JSONObject dData = new JSONObject();
		try {
			File file = new File(adminConDetails);
			iStream = new FileInputStream(file);

			// Prepare object for byte array holder
			byte[] data = new byte[0];
			int bufLength;
			// Each read fills at most 128 bytes. For a 300-byte file the reads return 128, 128 and
			// 44. copyBytes trims the last chunk to 44 bytes, so the stale tail of buf is not
			// appended, and data ends at 300 bytes. A full 128-byte read hands buf itself to
			// appendData, which copies it before the next read refills buf.
			while ((bufLength = iStream.read(buf)) != -1) {
				byte[] encText = copyBytes(buf, bufLength);
				data = appendData(data, encText);
			}
			iStream.close();
			// The bytes are decoded with the platform default charset.
			dData = new JSONObject(new String(data));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return dData;

	}

	// *******************Single patient handler ***************************

	@SuppressWarnings("unchecked")
	private void createPatient(ActionEvent event, BasicDBObject recentData,
			BasicDBObject configData, int bundleId, int templateId)
			throws Exception {

		// Fill in defaults that the received data does not carry
		JSONObject default_patient_infoObj = getDefaultPatientInfo();
		JSONArray keys = default_patient_infoObj.names();

		// Received values win: a default fills only a key that recentData lacks. The "version"
		// default, however, is always written into configData, so it replaces the "2.3" the
		// handlers set before calling here whenever the defaults file has a version key.
		for (int i = 0; i < keys.length(); i++) {
			// get the value as a String
			String key = keys.getString(i);
			String val = default_patient_infoObj.getString(key);

			if (!recentData.containsKey(key)) {
				recentData.put(key, val);
			}
			if (key.equals("version")) {
				configData.put(key, val);
			}
		}

		// Create thread per patient

		String title = "NewSEPSISClock";
		// The template wraps recentData as infoData together with configData and is passed to
		// saveThread as the event's "template" string. Its id is the templateId parameter the
		// handler wrote onto the event.
		String name = "NewSEPSISClock";
		ThreadManager tm = new ThreadManager();
		BasicDBObject dataObj = new BasicDBObject();
		dataObj.put("infoData", recentData);
		dataObj.put("configData", configData);
		dataObj.put("title", title);
		dataObj.put("about", "");
		dataObj.put("name", name);
		dataObj.put("recipients", "");
		dataObj.put("singleTon", true);
		dataObj.put("isPublicThread", true);
		dataObj.put("id", event.getParameter("templateId"));
		event.setParameter("template", dataObj.toString());
		synchronized (tm) {
			tm.saveThread(event);

			HttpServletRequest req = event.getHttpRequest();
			event.getHttpResponse();
			System.out.println("REQ........" + req.getParameter("nodeLogin"));
			// When the request carries nodeLogin=ok, the current session is marked with a logout
			// attribute and invalidated, but only after the thread has been saved.
			String chkLogin = req.getParameter("nodeLogin");
			if ("ok".equals(chkLogin)) {
				HttpSession session = req.getSession(false);
				session.setAttribute("logout", true);
				session.invalidate();
			}

		}

	}

	/**
	 * Merges the received recentData into the stored thread's recentData, recomputes the sort time
	 * and records the receivedDate. It then writes threadId, bundleId, templateId, data and
	 * singleTon taken from the stored document onto the event before saving. The bundle and
	 * template the handler derived from the location are therefore replaced by the stored thread's
	 * own values.
	 */
	@SuppressWarnings("unchecked")
	private void updatePatient(ActionEvent event, BasicDBObject recentData,
			BasicDBObject configData, BasicDBObject existingPatientInfo)
			throws Exception {

		// Update

		DBObject data = existingPatientInfo;

		BasicDBObject existRecentData = (BasicDBObject) existingPatientInfo
				.get("recentData");
		BasicDBObject existingConfigData = (BasicDBObject) existingPatientInfo
				.get("configData");

		Set<String> recievedRecentDatakeys = new HashSet<String>(
				recentData.keySet());

		// medicalAccount and both sepsis time-zero fields are never overwritten, so an existing
		// thread keeps its account and its original time zero even when a later message carries
		// different values.
		for (String key : recievedRecentDatakeys) {
			if (!key.equals("medicalAccount") && !key.equals("sepsisTimeZero")
					&& !key.equals("sepsisTimeZeroISODate")) {
				existRecentData.put(key, recentData.get(key));
			}
		}

		// ====Change Sort time while update=====================

		if (existRecentData.containsKey("triageTimeZero")) {
			System.out.println("Inside sort time update.");
			// This runs only when triageTimeZero exists. A triage time that is non-empty and not
			// "Invalid Date" becomes the sort time; otherwise the sort time falls back to sepsis
			// time zero. For example, triageTimeZero "" gives sortTimeZero = sepsisTimeZero.
			if (!existRecentData.getString("triageTimeZero").equals("")
					&& !existRecentData.getString("triageTimeZero").equals(
							"Invalid Date")) {
				existRecentData.put("sortTimeZero",
						existRecentData.getString("triageTimeZero"));

				existRecentData.put("sortTimeZeroISODate",
						existRecentData.getString("triageTimeZeroISODate"));

			} else {
				existRecentData.put("sortTimeZero",
						existRecentData.getString("sepsisTimeZero"));

				existRecentData.put("sortTimeZeroISODate",
						existRecentData.getString("sepsisTimeZeroISODate"));

			}

		}

		// ======================================

		if (existingConfigData.containsKey("modifiedReceivedDate")) {

			// modifiedReceivedDate collects one receivedDate per update, in arrival order. The
			// first update creates the list with a single entry.
			BasicDBList temp = ((BasicDBList) existingConfigData
					.get("modifiedReceivedDate"));

			temp.add(configData.get("receivedDate"));

			existingConfigData.put("modifiedReceivedDate", temp);
		} else {
			BasicDBList temp = new BasicDBList();
			temp.add(configData.get("receivedDate"));
			existingConfigData.put("modifiedReceivedDate", temp);
		}

		data.put("configData", existingConfigData);
		data.put("recentData", existRecentData);

		// The stored document must contain id, bundleId, templateId and singleTon; a missing one
		// makes toString throw, and the calling handler's catch logs the failure.
		Object threadId = existingPatientInfo.get("id");

		event.setParameter("threadId", threadId.toString());
		event.setParameter("bundleId", existingPatientInfo.get("bundleId")
				.toString());
		event.setParameter("templateId", existingPatientInfo.get("templateId")
				.toString());

		event.setParameter("data", data.toString());

		event.setParameter("singleTon", existingPatientInfo.get("singleTon").toString());

		MessagingManager mm = new MessagingManager();
		synchronized (mm) {

			mm.modifiedSaveThreadReplayData(event);
			
			System.out.println("Thread update Successfuly");

		}

	}

	/**
	 * Finds threads whose recentData.medicalAccount equals the account and whose bundleId equals
	 * the event's bundleId, newest modifiedOn first. The handlers write the location-derived
	 * bundleId onto the event before calling, so a match is only searched for within that bundle.
	 */
	@SuppressWarnings("unchecked")
	public BasicDBList getExistingAccountInfo(Object medicalAccount,
			ActionEvent event) throws JSONException, IOException {
		BasicDBList result = new BasicDBList();
		DBObject query = new BasicDBObject();
		DBObject projection = new BasicDBObject();
		DBObject orderBy = new BasicDBObject();
		DBObject bundleIdSearch = new BasicDBObject();
		
		int bundle_id = event.getInt("bundleId");
		bundleIdSearch.put("$in",bundle_id);
		query.put("recentData.medicalAccount", medicalAccount);
		query.put("bundleId", bundle_id);
		orderBy.put("modifiedOn", -1);

		// CollectionName
		String CollectionName = "thread";

		int start = 0;
		int limit = 0;

		result = m_mongoMgr.find(query, projection, orderBy, start, limit,
				CollectionName, new BasicDBList());

		return result;
	}

	// ************************************************
	@SuppressWarnings("unchecked")
	private void handleSepsisEvent(ActionEvent event, BasicDBObject recentData,
			BasicDBObject configData) throws Exception {

		try {

			Object medicalAccount = recentData.get("medicalAccount");
			String location = (String) recentData.get("hospitalLocation");

			int bundleId = 111;

			if (event.getParameter("bundleId") != null) {
				bundleId = event.getInt("bundleId");
			}
			// The hospital location decides template and bundle
			int templateId;
			// Maps the location to a template and bundle; for example, "Orange" gives template
			// 20007 and bundle 201. Any location not listed falls to template 20005 and bundle
			// 111, the same as the pair named just above. A missing hospitalLocation throws
			// NullPointerException here, which the catch at the end of this method logs.
			if (location.equals("Mission") || location.equals("Laguna")) {
				templateId = 20006;
				bundleId = 200;
			} else if (location.equals("Orange")) {
				templateId = 20007;
				bundleId = 201;
			} else if (location.equals("St Jude")) {
				templateId = 20008;
				bundleId = 204;
			} else if (location.equals("St Mary")) {
				templateId = 20009;
				bundleId = 205;
			} else if (location.equals("Newport Beach")
					|| location.equals("Irvine")) {
				templateId = 20005;
				bundleId = 111;

			} else {
				templateId = 20005;
				bundleId = 111;
			}

			System.out.println("bundleId -------------" + bundleId);

			// The ids are written back as strings so that getExistingAccountInfo and the save
			// paths read the derived values from the event.
			event.setParameter("bundleId", bundleId + "");
			event.setParameter("templateId", templateId + "");

			BasicDBList existingPatientInfo = this.getExistingAccountInfo(
					medicalAccount, event);
			
			

			// Only the first match, the most recently modified thread, is used.
			if (existingPatientInfo.size() > 0) {
				// Patient already exists, overwrite latest data

				BasicDBObject patientDetails = (BasicDBObject) existingPatientInfo
						.get(0);

				// Bundles 111 and 200 always merge into the existing thread. For other bundles the
				// stored isProactive decides: "No" creates a fresh proactive thread for the same
				// account, and any other value updates the stored one. A stored thread without
				// isProactive throws here and is only logged.
				if (bundleId == 111) {
					updatePatient(event, recentData, configData, patientDetails);

				} else if (bundleId == 200) {// same handling as 111
					updatePatient(event, recentData, configData, patientDetails);

				} else {

					BasicDBObject existingRecentData = (BasicDBObject) patientDetails
							.get("recentData");

					System.out
							.println("patientDetails isProactive-------------"
									+ existingRecentData.get("isProactive"));
					if (existingRecentData.get("isProactive").equals("No")) {
						recentData.put("isProactive", "Yes");
						recentData.put("isSepsis", "Yes");
						recentData.put("dischargedStatus", "No");
						configData.put("patientLocation",
								recentData.get("hospitalLocation"));
						configData.put("version", "2.3");
						configData.put("type", "SCM");

						configData.put("versionAvailable", "Yes");

						this.createPatient(event, recentData, configData,
								bundleId, templateId);

					} else {
						updatePatient(event, recentData, configData,
								patientDetails);

					}

				}

			} else {

				// For a new patient, bundle 111 gets its three follow-up flags set to "No", and
				// bundles other than 111 and 200 are marked proactive. Every new patient gets
				// isSepsis "Yes", dischargedStatus "No" and the fixed version and type markers;
				// createPatient then fills any remaining keys from the defaults file.
				if (bundleId == 111) {
					recentData.put("appliedVasopressor", "No");
					recentData.put("physicianReassessment", "No");
					recentData.put("additionalFluid", "No");

				}
				if (bundleId != 200 && bundleId != 111) {
					recentData.put("isProactive", "Yes");
				}

				recentData.put("isSepsis", "Yes");
				recentData.put("dischargedStatus", "No");
				configData.put("patientLocation",
						recentData.get("hospitalLocation"));
				configData.put("version", "2.3");
				configData.put("type", "SCM");
				configData.put("versionAvailable", "Yes");

				this.createPatient(event, recentData, configData, bundleId,
						templateId);

			}

		} catch (Exception e) {
			// The exception is logged and not rethrown, so a failed record does not stop the batch
			// loop in the calling handler.
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	/**
	 * Follows the same location mapping, lookup and update rules as handleSepsisEvent, with one
	 * difference in creation. For bundles other than 111, and on the proactive re-create path, a
	 * record without an orderSet field has the event's bundleId replaced with 216 before the
	 * thread is created.
	 */
	private void handleSepsisORMSJEvent(ActionEvent event,
			BasicDBObject recentData, BasicDBObject configData) throws Exception {

		try {

			Object medicalAccount = recentData.get("medicalAccount");
			String location = (String) recentData.get("hospitalLocation");

			// Only the presence of the orderSet key matters; the key counts as present even when
			// its value is null, and the value itself is only printed.
			Boolean hasOrderSet = false;
			String orderSetValue = null;
			if (recentData.containsField("orderSet")) {
				orderSetValue = (String) recentData.get("orderSet");
				hasOrderSet = true;
			}
			System.out
					.println("--------------Check OrderSet----------------------");
			System.out.println("hasOrderSet " + hasOrderSet);
			System.out.println("orderSetValue " + orderSetValue);
			System.out
					.println("--------------END----------------------");

			int bundleId = 111;

			if (event.getParameter("bundleId") != null) {
				bundleId = event.getInt("bundleId");
			}
			// The hospital location decides template and bundle
			int templateId;
			if (location.equals("Mission") || location.equals("Laguna")) {
				templateId = 20006;
				bundleId = 200;
			} else if (location.equals("Orange")) {
				templateId = 20007;
				bundleId = 201;
			} else if (location.equals("St Jude")) {
				templateId = 20008;
				bundleId = 204;
			} else if (location.equals("St Mary")) {
				templateId = 20009;
				bundleId = 205;
			} else if (location.equals("Newport Beach")
					|| location.equals("Irvine")) {
				templateId = 20005;
				bundleId = 111;

			} else {
				templateId = 20005;
				bundleId = 111;
			}

			System.out.println("bundleId -------------" + bundleId);

			event.setParameter("bundleId", bundleId + "");
			event.setParameter("templateId", templateId + "");

			BasicDBList existingPatientInfo = this.getExistingAccountInfo(
					medicalAccount, event);

			if (existingPatientInfo.size() > 0) {
				// Patient already exists, overwrite latest data

				BasicDBObject patientDetails = (BasicDBObject) existingPatientInfo
						.get(0);

				if (bundleId == 111) {
					updatePatient(event, recentData, configData, patientDetails);

				} else if (bundleId == 200) {// same handling as 111
					updatePatient(event, recentData, configData, patientDetails);

				} else {

					BasicDBObject existingRecentData = (BasicDBObject) patientDetails
							.get("recentData");

					System.out
							.println("patientDetails isProactive-------------"
									+ existingRecentData.get("isProactive"));
					if (existingRecentData.get("isProactive").equals("No")) {
						recentData.put("isProactive", "Yes");
						recentData.put("isSepsis", "Yes");
						recentData.put("dischargedStatus", "No");
						configData.put("patientLocation",
								recentData.get("hospitalLocation"));
						configData.put("version", "2.3");
						configData.put("type", "SCM");

						configData.put("versionAvailable", "Yes");
						
						// Both branches call createPatient with the same arguments; they differ
						// only in the event's bundleId parameter and in the log line.
						if (hasOrderSet) {
							this.createPatient(event, recentData, configData,
									bundleId, templateId);
						}
						else{	
							// Without an order set the thread goes to bundle 216
							event.setParameter("bundleId", "216");
          	LOGGER.info("Orderset not found medicalAccount : " +medicalAccount+" location "+location);
          	this.createPatient(event, recentData, configData,
									bundleId, templateId);
          	}

					} else {
						updatePatient(event, recentData, configData,
								patientDetails);
					}

				}

			} else {

				// A new bundle-111 patient is created directly and never reaches the orderSet
				// check. Bundle 200 takes the else branch: it is not marked proactive but still
				// goes to 216 when it has no orderSet.
				if (bundleId == 111) {
					recentData.put("appliedVasopressor", "No");
					recentData.put("physicianReassessment", "No");
					recentData.put("additionalFluid", "No");
					recentData.put("isSepsis", "Yes");
					recentData.put("dischargedStatus", "No");
					configData.put("patientLocation",
							recentData.get("hospitalLocation"));
					configData.put("version", "2.3");
					configData.put("type", "SCM");
					configData.put("versionAvailable", "Yes");
					this.createPatient(event, recentData, configData, bundleId,
							templateId);

				} else {
					// In this branch bundleId is never 111, so only bundle 200 skips the proactive
					// flag.
					if (bundleId != 200 && bundleId != 111) {
						recentData.put("isProactive", "Yes");
					}

					recentData.put("isSepsis", "Yes");
					recentData.put("dischargedStatus", "No");
					configData.put("patientLocation",
							recentData.get("hospitalLocation"));
					configData.put("version", "2.3");
					configData.put("type", "SCM");
					configData.put("versionAvailable", "Yes");
					if (hasOrderSet) {
						System.out.println("Create Patients");
						this.createPatient(event, recentData, configData,
								bundleId, templateId);
					}
					else{	
						// Without an order set the thread goes to bundle 216
						event.setParameter("bundleId", "216");
          	LOGGER.info("Orderset not found medicalAccount : " +medicalAccount+" location "+location);
          	this.createPatient(event, recentData, configData,
									bundleId, templateId);
          	}

				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	// ************************************************

	// ****Load Patient***************//

	@SuppressWarnings("unchecked")
	private static synchronized void scmPatientHandler(ActionEvent event) {

		System.out
				.println("-----------------Recive Patient From SCM-------------");
		// Each element of the event's template list carries SepsisPatientData and configData.
		// Records for the two locations tested below go to handleSepsisEvent; all others go to
		// handleSepsisORMSJEvent. A record without hospitalLocation throws in this loop, outside
		// the per-record catch, so the remaining records of the batch are skipped.
		try {

			SepsisService srvPrvdr = new SepsisService();

			BasicDBList templateData = event
					.getBasicDBList("template");
			

			for (int cnt = 0; cnt < templateData.size(); cnt++) {
				BasicDBObject recentData = (BasicDBObject) ((BasicDBObject) templateData
						.get(cnt)).get("SepsisPatientData");
				BasicDBObject configData = (BasicDBObject) ((BasicDBObject) templateData
						.get(cnt)).get("configData");

				String location = (String) recentData.get("hospitalLocation");

				if (location.equals("Newport Beach")
						|| location.equals("Irvine")) {

					srvPrvdr.handleSepsisEvent(event, recentData, configData);

				} else {
					srvPrvdr.handleSepsisORMSJEvent(event, recentData, configData);

				}
				
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}

	}

	@SuppressWarnings("unchecked")
	private static synchronized void ormPatientHandler(ActionEvent event) {

		System.out
				.println("-----------------Recive Patient From SCM-------------");
		// Unlike scmPatientHandler, this sends every record to handleSepsisORMSJEvent whatever its
		// location, so the orderSet rule applies to all of them.
		try {

			SepsisService srvPrvdr = new SepsisService();

			BasicDBList templateData = event
					.getBasicDBList("template");
		

			for (int cnt = 0; cnt < templateData.size(); cnt++) {
				BasicDBObject recentData = (BasicDBObject) ((BasicDBObject) templateData
						.get(cnt)).get("SepsisPatientData");
				BasicDBObject configData = (BasicDBObject) ((BasicDBObject) templateData
						.get(cnt)).get("configData");

				srvPrvdr.handleSepsisORMSJEvent(event, recentData, configData);

				
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}

	}
	

	public void addSepsisPatientFromRMS(ActionEvent event) throws JSONException,
			IOException {

		// The RMS and demo entry points share this handler; the ORMSJ entry point uses
		// ormPatientHandler instead.
		scmPatientHandler(event);

	}

	public void addSepsisPatientFromORMSJ(ActionEvent event)
			throws JSONException, IOException {

		ormPatientHandler(event);

	}

	public void addSepsisPatientFromDemo(ActionEvent event) throws JSONException,
			IOException {

		scmPatientHandler(event);

	}

	// *******************Discharge Patient handler ***************************
	public void updateSepsiseDischargedPatientInfo(ActionEvent event)
			throws IOException {

		System.out
				.println("------------------Inside discharge method backend---------------------");

		// For each element of dischargePatientArr, rebuilds the thread data from the given
		// configData and recentData plus empty documents and dashboards lists, then saves it under
		// the element's id. bundleId and templateId are written back from themselves, so every
		// patient uses the request-level values. The id must be an Integer, or the cast throws.
		try {
			int followupEligible = 0;

			ThreadManager tm = new ThreadManager();

			BasicDBList dischargePatientArr = (BasicDBList) JSON
					.parse(event.getParameter("dischargePatientArr"));

			String allUpdatedAcctStr = "";

			System.out.println("--------------------------------------- \n");
			System.out.println("dischargePatientArr.size()-->"
					+ dischargePatientArr.size());
			System.out.println("---------------------------------------");

			for (int i = 0; i < dischargePatientArr.size(); i++) {
				DBObject data = new BasicDBObject();
				DBObject singlePatient = (BasicDBObject) dischargePatientArr
						.get(i);

				DBObject configData = (BasicDBObject) singlePatient
						.get("configData");
				DBObject recentData = (BasicDBObject) singlePatient
						.get("recentData");

				// integer to string threadID
				String threadId = new Integer((Integer) singlePatient.get("id"))
						.toString();

				// Each account is prefixed with a comma; for example, accounts A1 and B2 give
				// ",A1,B2".
				allUpdatedAcctStr += "," + recentData.get("medicalAccount");

				data.put("configData", configData);
				data.put("recentData", recentData);
				data.put("documents", new BasicDBList());
				data.put("dashboards", new BasicDBList());

				event.setParameter("threadId", threadId);
				event.setParameter("bundleId", event.getParameter("bundleId"));
				event.setParameter("templateId",
						event.getParameter("templateId"));
				event.setParameter("data", data.toString());

				MessagingManager mm = new MessagingManager();
				synchronized (mm) {

					mm.modifiedSaveThreadReplayData(event);

				}

			}
			// The summary is written only after every save succeeds. Any failure skips it and is
			// rethrown as IOException, unlike the two update methods below, which only log the
			// failure.
			DBObject resObj = new BasicDBObject();
			resObj.put("totalUpdated", dischargePatientArr.size());
			resObj.put("totalUpdatedPatientAcctDetails", allUpdatedAcctStr);
			resObj.put("followupEligible", followupEligible);
			event.getWriter().print(resObj.toString());

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
			throw new IOException(e);
		}
	}

	public void updateBPASepsiPatienrInfo(ActionEvent event) throws IOException {

		System.out
				.println("------------------Inside discharge method backend---------------------");

		// Uses the same loop as the discharge update, but bundleId and templateId come from each
		// patient's own Integer fields. A failure is logged without writing a response body.
		try {

			int followupEligible = 0;

			ThreadManager tm = new ThreadManager();

			BasicDBList updatedPatientArr = (BasicDBList) JSON.parse(event
					.getParameter("updatedPatientArr"));

			String allUpdatedAcctStr = "";
			System.out.println("--------------------------------------- \n");
			System.out.println("updatedPatientArr.size()-->"
					+ updatedPatientArr.size());
			System.out.println("---------------------------------------");

			for (int i = 0; i < updatedPatientArr.size(); i++) {
				DBObject data = new BasicDBObject();
				DBObject singlePatient = (BasicDBObject) updatedPatientArr
						.get(i);

				DBObject configData = (BasicDBObject) singlePatient
						.get("configData");
				DBObject recentData = (BasicDBObject) singlePatient
						.get("recentData");
				String threadId = new Integer((Integer) singlePatient.get("id"))
						.toString();

				String templateId = new Integer(
						(Integer) singlePatient.get("templateId")).toString();

				String bundleId = new Integer(
						(Integer) singlePatient.get("bundleId")).toString();

				allUpdatedAcctStr += "," + recentData.get("medicalAccount");

				System.out.println("templateId-->" + templateId
						+ "\n bundleId--->" + bundleId + "\n threadId--->"
						+ threadId);

				data.put("configData", configData);
				data.put("recentData", recentData);
				data.put("documents", new BasicDBList());
				data.put("dashboards", new BasicDBList());

				event.setParameter("threadId", threadId);

				event.setParameter("bundleId", bundleId);
				event.setParameter("templateId", templateId);

				event.setParameter("data", data.toString());

				MessagingManager mm = new MessagingManager();
				synchronized (mm) {

					mm.modifiedSaveThreadReplayData(event);

				}

			}
			DBObject resObj = new BasicDBObject();
			resObj.put("totalUpdated", updatedPatientArr.size());
			resObj.put("totalUpdatedPatientAcctDetails", allUpdatedAcctStr);
			resObj.put("followupEligible", followupEligible);
			event.getWriter().print(resObj.toString());

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	public void updateUsingSJObservationInfo(ActionEvent event) throws Exception {

		System.out
				.println("------------------Inside updateUsingSJObservationInfo backend---------------------");

		// Creates a new thread per observation through saveThread instead of updating existing
		// threads, using the request's bundleId and templateId. The response reports only the
		// array size.
		try {

			int followupEligible = 0;
			ThreadManager tm = new ThreadManager();

			BasicDBList observationDataArr = (BasicDBList) JSON.parse(event
					.getParameter("observationDataArr"));

			String allUpdatedAcctStr = "";
			System.out.println("--------------------------------------- \n");
			System.out.println("observationDataArr.size()-->"
					+ observationDataArr.size());
			System.out.println("---------------------------------------");

			for (int i = 0; i < observationDataArr.size(); i++) {
				DBObject template = new BasicDBObject();

				DBObject singlePatient = (BasicDBObject) observationDataArr
						.get(i);

				System.out.println("--------------------------------------- \n");
				System.out.println("singlePatient--->" + singlePatient);
				System.out.println("---------------------------------------");

				DBObject configData = (BasicDBObject) singlePatient
						.get("configData");
				DBObject recentData = (BasicDBObject) singlePatient
						.get("recentData");

				// The template's configData is empty; the patient object, including its own
				// configData, travels whole as infoData.
				template.put("configData", new BasicDBObject());
				template.put("infoData", singlePatient);
				template.put("documents", new BasicDBList());
				template.put("dashboards", new BasicDBList());
				template.put("bundleId", event.getParameter("bundleId"));
				template.put("id", event.getParameter("templateId"));
				event.setParameter("bundleId", event.getParameter("bundleId"));

				event.setParameter("template", template.toString());

				synchronized (tm) {
					tm.saveThread(event);
				}

			}

			DBObject resObj = new BasicDBObject();

			resObj.put("totalUpdated", observationDataArr.size());

			resObj.put("followupEligible", followupEligible);
			event.getWriter().print(resObj.toString());

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

	}

}

/*
 * On thread creation for the bundle ids listed in execute, sends the thread's patient fields as a
 * JSON "insert" payload to a URL built from an encrypted properties file, then retires matching
 * post-op reminder threads. On replies it switches bundle 122 alert threads on or off according to
 * the to-do status, retires the same reminders, and stamps lastModifiedBy on checklist rows the
 * current user changed. All database writes go through MongoDBManager on the "thread" collection.
 * Each helper catches and logs its own exceptions, so a failure in one does not skip the ones
 * called after it.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NurseNavNewPatientHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;

		/*
		 * To get the NurseNav application details stored in MongoConfig.properties
		 * file
		 */
		String FS = File.separator;
		// Decrypting and loading the config sits outside the try below, so a missing or unreadable
		// file makes execute throw instead of being logged.
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
						+ "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));

		BasicDBObject tempData = new BasicDBObject();
		// Thread creation supplies only "recentData"; replies carry the stored thread under "data"
		// and the edited values under "newRecentData".
		if(mode == IHandler.ON_THREAD_CREATED){
			availData = (BasicDBObject) data.get("recentData");
		} else{
			tempData = (BasicDBObject) data.get("data");
			availData = (BasicDBObject) data.get("newRecentData");
		}

		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				// This list is wider than the one in updateAlert: ids such as 123, 2004, 6001,
				// 1231 and 1232 are posted here but never toggle alerts.
				ArrayList<Integer> bundleArray = new ArrayList<Integer>(
						Arrays.asList(1001, 1002, 1003, 2001, 2002, 2003, 2004, 3001, 3002, 3003, 123, 4001, 4002,
								4003, 5001, 5002, 5003, 6001, 1231, 1232));

				if (bundleArray.contains(event.getInt("bundleId"))) {
					JSONObject patientData = new JSONObject();

					JSONArray valuesArr = new JSONArray();
					JSONObject values = new JSONObject();

					// Some keys are renamed for the payload, for example accountnumber becomes
					// medicalAccount and mrnnumber becomes mrnNumber; org.json drops a key whose
					// value is null, so missing fields are simply absent.
					values.put("medicalAccount", availData.get("accountnumber"));
					values.put("mrnNumber", availData.get("mrnnumber"));
					values.put("firstName", availData.get("firstName"));
					values.put("lastName", availData.get("lastName"));
					values.put("appointmentstarttime", availData.get("appointmentstarttime"));
					values.put("phase", availData.get("phase"));
					values.put("procedure", availData.get("procedure"));
					values.put("department", availData.get("department"));

					valuesArr.put(values);

					// The resulting body is a one-element array:
					// [{"value":{"values":[{...patient...}]},"appKey":"NURSENAV","event":"insert","bundleId":n}].
					patientData.put("value", new JSONObject().put("values", valuesArr));
					patientData.put("appKey", "NURSENAV");
					patientData.put("event", "insert");
					patientData.put("bundleId", event.getInt("bundleId"));
					JSONArray src = new JSONArray();
					src.put(patientData);

					String USER_AGENT = "Mozilla/5.0";
					String url = "http://" + props.getProperty("Host") + ":" + props.getProperty("Port") +
							"/" + props.getProperty("Application") + "/";
					URL obj = new URL(url);
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();

					// add request header
					con.setRequestMethod("POST");
					con.setRequestProperty("User-Agent", USER_AGENT);
					con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

					// The whole JSON array travels as a single form field, details, URL-encoded as
					// UTF-8.
					String urlParameters = "details=" + URLEncoder.encode(src.toString(), "UTF-8");

					// Send post request
					con.setDoOutput(true);
					try {
					try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
					wr.writeBytes(urlParameters);
					wr.flush();
					}

					// Reading the status code makes sure the request has been sent; getInputStream
					// then throws for an error status, which jumps to the outer catch and skips
					// updateFollowUpVisit.
					con.getResponseCode();

					try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					}
					} finally {
						// Disconnecting in finally releases the connection even when writing or
						// reading fails.
						con.disconnect();
					}

					updateFollowUpVisit(availData);
				}
			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				// The thread id arrives as a string and is parsed inside updateAlert, so a
				// non-numeric value only aborts that step.
				int bundleId = event.getInt("bundleId");
				String id = data.getString("threadId");
				updateAlert(availData, bundleId, id);
				updateFollowUpVisit(availData);
				updateLatestCheckListModifiedUser(event, data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Finds non-trashed bundle 122 "SystemReminder" threads in the Post-Op phase with the same
	 * procedure and MRN as this patient, and if any exist, sets them inactive and trashed using
	 * the same condition as the filter. An empty availData does nothing.
	 */
	public void updateFollowUpVisit(BasicDBObject availData) throws Exception {
		try {
			if (availData.size() > 0) {
				String procedure = availData.getString("procedure");
				String phase = "Post-Op";
				int bundleId = 122;
				String notificationType = "SystemReminder";
				String mrnnumber = availData.getString("mrnnumber");

				BasicDBObject cond = new BasicDBObject();

				cond.put("configData.procedure", procedure);
				cond.put("configData.mrnnumber", mrnnumber);
				cond.put("configData.phase", phase);
				cond.put("bundleId", bundleId);
				cond.put("recentData.notificationType", notificationType);
				cond.put("isTrash", false);
				MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
				BasicDBList result = m_mongoMgr.find(cond, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread",
						new BasicDBList());

				if (result.size() > 0) {
					BasicDBObject update = new BasicDBObject();
					update.put("active", false);
					update.put("isTrash", true);

					BasicDBObject set = new BasicDBObject();
					set.put("$set", update);

					m_mongoMgr.update(cond, set, false, true, "thread");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	@SuppressWarnings({ "unused", "resource" })
	public void updateAlert(BasicDBObject availData, int bundleId, String id) throws Exception {
		try {

			String toDoListStatus = availData.getString("toDoListStatus");
			ArrayList<Integer> bundleArray = new ArrayList<Integer>(
					Arrays.asList(1001, 1002, 1003, 2001, 2002, 2003, 3001, 3002, 3003, 4001, 4002, 4003, 5001,
							5002, 5003));

			if (bundleArray.contains(bundleId)) {
				MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
				BasicDBObject cond = new BasicDBObject();
				cond.put("configData.threadId", Integer.parseInt(id));
				cond.put("bundleId", 122);

				BasicDBObject match = new BasicDBObject();
				match.put("$match", cond);

				BasicDBObject update = new BasicDBObject();
				if (toDoListStatus.equalsIgnoreCase("Completed")) {
					update.put("active", false);
					update.put("isTrash", true);
				} else {
					update.put("active", true);
					update.put("isTrash", false);
				}

				BasicDBObject set = new BasicDBObject();
				set.put("$set", update);
				m_mongoMgr.update(cond, set, false, false, "thread");

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Compares the edited checklist rows with the stored ones by position and stamps rows that
	 * changed with the user id from the session's "userProfileInfo" JSON, then writes the whole
	 * grid back to the thread whose id matches threadId.
	 */
	public void updateLatestCheckListModifiedUser(ActionEvent event, BasicDBObject data) throws JSONException {
		try {
			HttpSession session = event.getSession(false);
			JSONObject userProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			String userIdStr = userProfile.getString("idStr");
			BasicDBObject currRecentData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject prevRecentData = (BasicDBObject) ((BasicDBObject) data.get("data")).get("recentData");

			// A grid stored as an empty object or an empty list is normalised to an empty list; a
			// missing checkListGrid throws here and the thread is left untouched.
			BasicDBList currCheckListGrid = currRecentData.get("checkListGrid").equals(new BasicDBObject())
					|| currRecentData.get("checkListGrid").equals(new BasicDBList()) ? new BasicDBList()
							: (BasicDBList) currRecentData.get("checkListGrid");
			BasicDBList prevCheckListGrid = prevRecentData.get("checkListGrid").equals(new BasicDBObject())
					|| prevRecentData.get("checkListGrid").equals(new BasicDBList()) ? new BasicDBList()
							: (BasicDBList) prevRecentData.get("checkListGrid");
			String currPhase = currRecentData.containsField("phase") ? currRecentData.getString("phase") : "";
			String currProcedure = currRecentData.containsField("procedure") ? currRecentData.getString("procedure")
					: "";
			String prevPhase = prevRecentData.containsField("phase") ? prevRecentData.getString("phase") : "";
			String prevProcedure = prevRecentData.containsField("procedure") ? prevRecentData.getString("procedure")
					: "";
			int currThreadId = data.getInt("threadId");
			boolean updateFlag = false;
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

			// Rows are compared only when phase and procedure are unchanged (case-insensitive, a
			// missing field counting as ""), so switching either one stamps nothing.
			if (currPhase.equalsIgnoreCase(prevPhase) && currProcedure.equalsIgnoreCase(prevProcedure)) {
				for (int i = 0; i < currCheckListGrid.size(); i++) {
					BasicDBObject currCheckList = i >= 0 && i < currCheckListGrid.size()
							? (BasicDBObject) currCheckListGrid.get(i)
							: new BasicDBObject();
					// If the previous grid had 2 rows and the new one has 3, row 2 is compared
					// with an empty object and gets stamped unless it is empty too; rows that were
					// removed are never visited.
					BasicDBObject prevCheckList = i >= 0 && i < prevCheckListGrid.size()
							? (BasicDBObject) prevCheckListGrid.get(i)
							: new BasicDBObject();

					// lastModifiedBy is removed from clones so that an earlier editor's stamp
					// alone does not count as a change, while the stored rows keep their values.
					BasicDBObject cloneCurrentCheckList = (BasicDBObject) currCheckList.clone();
					BasicDBObject clonePriveousCheckList = (BasicDBObject) prevCheckList.clone();
					if (cloneCurrentCheckList.containsField("lastModifiedBy")) {
						cloneCurrentCheckList.removeField("lastModifiedBy");
					}
					if (clonePriveousCheckList.containsField("lastModifiedBy")) {
						clonePriveousCheckList.removeField("lastModifiedBy");
					}

					if (!cloneCurrentCheckList.equals(clonePriveousCheckList)) {
						BasicDBObject currentCheckList = (BasicDBObject) currCheckListGrid.get(i);
						// The row is modified in place inside currCheckListGrid, which is the list
						// written back below.
						currentCheckList.put("lastModifiedBy", userIdStr);
						currCheckListGrid.set(i, currentCheckList);
						updateFlag = true;
					}
				}
			}

			// The write happens only when at least one row differed, so saving an unchanged
			// checklist leaves the stored stamps alone.
			if (updateFlag) {
				BasicDBObject cond = new BasicDBObject();
				BasicDBObject match = new BasicDBObject();
				BasicDBObject set = new BasicDBObject("$set",
						new BasicDBObject("recentData.checkListGrid", currCheckListGrid));

				cond.put("id", currThreadId);
				match.put("$match", cond);

				m_mongoMgr.update(cond, set, false, false, "thread");

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

}

/*
 * Forwards each created or updated issue-tracker record to another service over HTTP. It reads
 * host, port and application from the decrypted MongoConfig.properties, gives new threads a
 * sequence-based issueId, wraps recentData with an issueStatus of "Insert" or "Update" in a
 * one-element JSON array, and POSTs it URL-encoded as the details form field. The response is read
 * fully and discarded.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class COVIDIssueTrackerHandler implements IHandler {

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		System.out.println("****************" + "\n");
		System.out.println("INSIDE ISSUE TRACKER HANDLER COVID");
		System.out.println("\n" + "****************");
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		BasicDBObject availData = new BasicDBObject();
		BasicDBObject allData = new BasicDBObject();
		BasicDBObject unProcessData = new BasicDBObject();
		String FS = File.separator;
		// The properties file sits encrypted under WEB-INF/classes and is decrypted into memory
		// before Properties parses it.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath
				.getInstance().getPath()
				+ FS
				+ "WEB-INF"
				+ FS
				+ "classes"
				+ FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));

		String issueStatus;
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");

			// The new issueId is added to recentData in memory only; here it reaches storage only
			// through the posted payload.
			availData.put("issueId", m_mongoMgr
					.getSequenceNextVal("covidissue_id_seq"));
			issueStatus = "Insert";
		} else {
			allData = (BasicDBObject) data.get("data");
			// Replies carry their new values in newRecentData rather than recentData.
			availData = (BasicDBObject) data.get("newRecentData");
			issueStatus = "Update";
			HttpSession session = event.getSession(false);

			JSONObject senderProfile = new JSONObject(session.getAttribute(
					"userProfileInfo").toString());

			String ownerId = senderProfile.getString("idStr");
			int threadId = allData.getInt("id");
		}

		// Payload shape is [{value:{values:[{recentData, issueStatus}]}, appKey, event,
		// bundleId}]; event is "Update" even for inserts, and bundleId comes from the request
		// parameters.
		JSONObject patientData = new JSONObject();
		JSONArray valuesArr = new JSONArray();
		JSONObject values = new JSONObject();
		values.put("recentData", availData);
		values.put("issueStatus", issueStatus);
		valuesArr.put(values);
		patientData.put("value",
				(new JSONObject()).put("values", valuesArr));
		patientData.put("appKey", "ISSUETRACKERCOVID");
		patientData.put("event", "Update");
		patientData.put("bundleId", event.getInt("bundleId"));

		JSONArray src = new JSONArray();

		src.put(patientData);

		String USER_AGENT = "Mozilla/5.0";
		// The URL is plain http to Host:Port/Application/ with a trailing slash.
		String url = "http://" + props.getProperty("Host") + ":"
				+ props.getProperty("Port") + "/"
				+ props.getProperty("Application") + "/";
		URL endpoint = new URL(url);
		HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();
		// add request header
		con.setRequestMethod("POST");
		con.setRequestProperty("User-Agent", USER_AGENT);
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		String urlParameters = "details="
				+ URLEncoder.encode(src.toString(), "UTF-8");
		// Send post request
		con.setDoOutput(true);
		try {
		try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
		wr.writeBytes(urlParameters);
		wr.flush();
		}

		// Reading the response completes the exchange; a status of 400 or above makes
		// getInputStream throw IOException, which propagates after disconnect.
		int responseCode = con.getResponseCode();

		try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
		StringBuffer response = new StringBuffer();
		String inputLine;
		while ((inputLine = in.readLine()) != null)
		{
		response.append(inputLine);
		}
		}
		} finally {
			// Runs whether sending or reading succeeds or fails, so the connection is always
			// released.
			con.disconnect();
		}
	}

}

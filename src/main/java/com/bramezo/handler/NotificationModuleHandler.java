/*
 * Forwards a thread's recent data as an e-mail request to a mail service over HTTP. execute
 * decrypts MongoConfig.properties and collects the thread id, bundle, owner and configData for
 * either creation or reply mode, then passes only the recent data (recentData or newRecentData) to
 * sendEmailNotification. That method decrypts the configuration again to build the service URL. It
 * packs to, cc, bcc, from, subject and message into one JSON details form field, posts it and
 * reads the reply.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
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
import java.util.Properties;

public class NotificationModuleHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF"
						+ FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject confData = new BasicDBObject();
		int bundleId = 0;
		String ownerId = "";
		// Creation reads id, bundleId and ownerId from the top level; other modes read threadId
		// from the top level but ownerId and configData from the nested data object, and a missing
		// data or configData is replaced by an empty object.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (data.keySet().contains("configData")) ? (BasicDBObject) data
					.get("configData") : new BasicDBObject();
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (data.keySet().contains("data")) ? (BasicDBObject) data
					.get("data") : new BasicDBObject();
			confData = (dataAvail.keySet().contains("configData")) ? (BasicDBObject) dataAvail
					.get("configData") : new BasicDBObject();
			threadId = data.getInt("threadId");
			bundleId = data.getInt("bundleId");
			ownerId = dataAvail.getString("ownerId");
		}
		System.out.println("Available data is ------------------------------"
				+ data.toString());
		System.out.println("mode------->>>>" + mode);

		sendEmailNotification(availData);

	}

	public void sendEmailNotification(BasicDBObject recentData) {
		try {
			String FS = File.separator;
			String configFile = CryptoHandler
					.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF"
							+ FS + "classes" + FS + "MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));

			String USER_AGENT = "Mozilla/5.0";
			String url = props.getProperty("MailserviceProtocol") + "://"
					+ props.getProperty("MailserviceHost") + ":"
					+ props.getProperty("MailservicePort") + "/"
					+ props.getProperty("MailService") + "/";

			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			// add request header

			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			BasicDBObject src = new BasicDBObject();
			src.put("appKey", "YOUR_APP_KEY");
			src.put("event", "mailService");
			// A missing "to" still sends a list holding one empty string; cc and bcc default to
			// empty lists, from and subject to "", and content is taken from the "message" key.
			String to = recentData.keySet().contains("to") ? recentData
					.getString("to") : "";
			BasicDBList toList = new BasicDBList();
			toList.add(to);
			src.put("to", toList);
			src.put("cc",
					recentData.keySet().contains("cc") ? recentData.get("cc")
							: new BasicDBList());
			src.put("bcc",
					recentData.keySet().contains("bcc") ? recentData.get("bcc")
							: new BasicDBList());
			src.put("from",
					recentData.keySet().contains("from") ? recentData
							.get("from") : "");
			src.put("subject",
					recentData.keySet().contains("subject") ? recentData
							.get("subject") : "");
			src.put("content",
					recentData.keySet().contains("message") ? recentData
							.get("message") : "");

			// The whole payload is serialized with toString and URL-encoded into a single details
			// form parameter.
			String urlParameters = "details=" + URLEncoder.encode(src.toString(), "UTF-8");

			// Send post request
			con.setDoOutput(true);
			// The inner finally disconnects the connection even when writing or reading fails; the
			// outer catch then prints the failure.
			try {
			try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
			wr.writeBytes(urlParameters);
			wr.flush();
			}

			// getResponseCode waits for the reply, and for an error status getInputStream throws
			// an IOException that reaches the outer catch.
			int responseCode = con.getResponseCode();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()))) {
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			}
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

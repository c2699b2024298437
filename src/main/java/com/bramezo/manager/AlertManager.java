package com.bramezo.manager;

import com.bramezo.init.StartUpInitializer;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Hands the event's "src" entries (a JSON array of alert objects) on to the alert engine, which
 * listens at http://{Host}:{Port}/{Application}/ of MongoConfig.properties and takes them as the
 * form field "details". A failure is logged and does not stop the caller's job.
 */
public class AlertManager {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	public void executeAlertEnginePolicy(ActionEvent event) {
		try {
			Properties props = StartUpInitializer.mongoConfigProp;
			URL url = new URL("http://" + props.getProperty("Host") + ":" + props.getProperty("Port") + "/"
					+ props.getProperty("Application") + "/");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			try {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
					wr.writeBytes("details=" + URLEncoder.encode(event.getParameter("src"), "UTF-8"));
				}
				LOGGER.info("alert engine answered " + con.getResponseCode());
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			LOGGER.error(e.toString());
		}
	}
}

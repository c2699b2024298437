/*
 * Sends a Content to the push service in one blocking POST. The URL is read from
 * StartUpInitializer.mongoConfigProp on each call, the body is the content's JSON in UTF-8, and
 * the API key goes in the Authorization header. The reply's status and body are printed, and
 * nothing is returned, so a caller cannot tell success from failure.
 */
package com.bramezo.push;

import com.bramezo.init.StartUpInitializer;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Hands a push message to the push service: POSTs its JSON to Push-URL of MongoConfig.properties,
 * signed with the API key. Failures are logged only.
 */
public class POST2GCM {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	public static void post(String apiKey, Content content) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(StartUpInitializer.mongoConfigProp.getProperty("Push-URL")).openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Authorization", "key=" + apiKey);
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(content.toJSON().toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			// From status 400 up, getInputStream would throw, so the error stream is read instead;
			// it may be null, which prints an empty body.
			try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
				System.out.println("push service answered " + status + ": " + (in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			LOGGER.error(e.toString());
		}
	}
}

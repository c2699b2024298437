/*
 * Reads the JSON array from config/TaskBundleList.json under the application's absolute path and
 * prints it to the event's writer as {"success":true,"data":[...]}. Any failure while reading or
 * parsing prints {"success":false} instead, with no data or message.
 */
package com.bramezo.service;

import com.authentication.AbsolutePathResolver;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleService extends ServiceManager {


	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	public BubbleService() throws Exception {
	}

	public void readBundleTemplate(ActionEvent event) throws JSONException, IOException {
		JSONObject responseObject = new JSONObject();
		String content = "";
		try {
			String bundleDetails = AbsolutePathResolver.getInstance().getAbsolutePath() + "/config/TaskBundleList.json";
					
			BufferedReader reader = new BufferedReader(new FileReader(bundleDetails));
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			// Lines are joined with the platform separator, so the parsed text keeps its original
			// line breaks.
			String ls = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append(ls);
			}
			// delete the last new line separator
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			reader.close();
			// An empty file leaves nothing for the deleteCharAt above to remove, so it throws and
			// the catch reports success false.
			content = stringBuilder.toString();
			JSONArray bundleInfo = new JSONArray(content);
			responseObject.put("success", true);
			responseObject.put("data", bundleInfo);

			event.getWriter().print(responseObject.toString());

		} catch (Exception e) {
			// On failure only the false flag goes out, so a client cannot tell a missing file from
			// malformed JSON.
			responseObject.put("success", false);
			event.getWriter().print(responseObject.toString());
			e.printStackTrace();
		}
	}

	
}

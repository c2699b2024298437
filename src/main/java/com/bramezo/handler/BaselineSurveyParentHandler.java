/*
 * Reacts to events on a survey parent thread: on creation or on a reply it sets the thread's
 * status from the isActiveProcess flag. When survey owners are assigned, it also marks the thread
 * completed, activates its first child thread and raises a survey-creation alert. execute reads
 * its input keys according to the mode. On creation it first gives the thread a new survey ID
 * through updateSurveyId, so that the ID can go into the alert. All writes go through the shared
 * MongoDBManager to the thread collection, and failures inside the main work are printed rather
 * than thrown.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class BaselineSurveyParentHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		// The config is decrypted and parsed before the try block, so a missing or undecryptable
		// file throws out of execute instead of being printed.
		String configFile = CryptoHandler
				.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
						+ "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject tempData = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// Only the creation branch reads bundleId; for replies it stays 0, and an absent data
		// object leaves ownerId null.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data")
					: new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}

		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				// A new survey ID is drawn and stored on every creation event, even when no owner
				// is assigned and no alert follows.
				String survey_Id = updateSurveyId(threadId, m_mongoMgr);
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBList assignToSurveyOwner = availData.keySet().contains("assignToSurveyOwner")
						? (BasicDBList) availData.get("assignToSurveyOwner")
						: new BasicDBList();
				String isActiveProcess = availData.keySet().contains("isActiveProcess")
						? availData.getString("isActiveProcess")
						: "";
				// The match is exact and case-sensitive, so "Yes" gives "Pending with DEs", while
				// "yes", any other value or a missing key gives "Yet to Activate Survey".
				String statusVal = (isActiveProcess.equals("Yes")) ? "Pending with DEs" : "Yet to Activate Survey";
				BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.status", statusVal));
				m_mongoMgr.update(cond, update1, false, true, "thread");
				// Only a non-empty assignToSurveyOwner list moves the survey on; otherwise only
				// the status is written.
				if (assignToSurveyOwner.size() > 0) {
					BasicDBObject update2 = new BasicDBObject("$set",
							new BasicDBObject("recentData.isCompleted", true));
					m_mongoMgr.update(cond, update2, false, true, "thread");
					BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
					// Only the first child thread is activated, and its id is stored as a string
					// and parsed here; a missing or empty childThreads list or a non-numeric id
					// throws, and the catch below prints it, skipping the activation and the
					// alert.
					String childID = ((BasicDBObject) childThreads.get(0)).getString("id");
					BasicDBObject cond1 = new BasicDBObject("id", Integer.parseInt(childID));
					// The activated child starts with an empty updateDE list in its recentData.
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active", true)
							.append("recentData.updateDE", new BasicDBList()));
					m_mongoMgr.update(cond1, set, false, true, "thread");

					surveyCreationNotification(event, availData, data, survey_Id);

				}

			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				BasicDBList assignToSurveyOwner = availData.keySet().contains("assignToSurveyOwner")
						? (BasicDBList) availData.get("assignToSurveyOwner")
						: new BasicDBList();
				String isActiveProcess = availData.keySet().contains("isActiveProcess")
						? availData.getString("isActiveProcess")
						: "";
				String statusVal = (isActiveProcess.equals("Yes")) ? "Pending with DEs" : "Yet to Activate Survey";
				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject update1 = new BasicDBObject("$set", new BasicDBObject("recentData.status", statusVal));
				m_mongoMgr.update(cond, update1, false, true, "thread");
				if (assignToSurveyOwner.size() > 0) {
					BasicDBObject update2 = new BasicDBObject("$set",
							new BasicDBObject("recentData.isCompleted", true));
					m_mongoMgr.update(cond, update2, false, true, "thread");
					BasicDBList childThreads = (BasicDBList) confData.get("childThreads");
					String childID = ((BasicDBObject) childThreads.get(0)).getString("id");
					BasicDBObject cond1 = new BasicDBObject("id", Integer.parseInt(childID));
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("active", true)
							.append("recentData.updateDE", new BasicDBList()));
					m_mongoMgr.update(cond1, set, false, true, "thread");

					surveyCreationNotification(event, availData, data, "");

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the ID from the current calendar year and the next value of the survey_id_seq
	 * sequence, so a sequence value of 17 gives "<year>-SURVEY-17". It is stored as
	 * recentData.surveyID on the thread. If the sequence or the write fails, the error is printed
	 * and an empty or unsaved ID is returned.
	 */
	private String updateSurveyId(int threadId, MongoDBManager m_mongoMgr) {
		String survey_Id = "";
		try {
			survey_Id = Calendar.getInstance().get(Calendar.YEAR) + "-SURVEY-"
					+ m_mongoMgr.getSequenceNextVal("survey_id_seq");
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.surveyID", survey_Id));
			m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return survey_Id;
	}

	/**
	 * The alert carries the thread's recentData, the whole event payload as threadInfo, the
	 * sender's profile as a JSON string and the survey ID, tagged with the app key and the insert
	 * event. It goes to the alert engine as a one-element list serialized into the src parameter
	 * of the caller's own event. A missing session or userProfileInfo attribute fails the profile
	 * parse, and the exception is printed with no alert sent.
	 */
	private void surveyCreationNotification(ActionEvent event, BasicDBObject recentData, BasicDBObject threadInfo,
			String survey_Id) {
		try {
			event.getLOGGER().info(
					"\n-----------------------------Survey Creation Notification ----------------------------\n");

			HttpSession session = event.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString()).append("surveyID", survey_Id);
			data.put("appKey", "FDR SURVEY CREATION");
			data.put("event", "insert");

			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

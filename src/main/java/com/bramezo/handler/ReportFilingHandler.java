/*
 * Assigns a report filing ID to a new thread and may send a creation alert for it. execute reads
 * its inputs from different keys depending on mode: recentData, configData, id, bundleId and
 * ownerId on creation, or newRecentData, data, newConfigData and threadId otherwise. Only
 * ON_THREAD_CREATED leads to any work. In that mode a year-prefixed ID is drawn from a database
 * sequence and written into the thread's recentData. If recentData holds any entries in
 * inventoryNotifyCheckboxGrp, an alert payload is then handed to AlertManager.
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

@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
public class ReportFilingHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		String FS = File.separator;
		/*** Reading MongoDB properties ***/
		String configFile = CryptoHandler.getDecryptedFileContent(
				AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));

		BasicDBObject consolidatedData = new BasicDBObject();

		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// The two modes read different shapes. A created thread is read from its own document,
		// while any other event carries its new values under newRecentData and the owner under
		// data.ownerId.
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
				// The ID is generated before the alert so the payload can carry it. If generation
				// fails, the helper returns an empty string and the alert still goes out with that
				// empty ID.
				String invRpt_Id = updateInventoryReportId(threadId, m_mongoMgr);

				// A missing inventoryNotifyCheckboxGrp becomes an empty list. Only a list with at
				// least one entry triggers the alert.
				BasicDBList notify = availData.keySet().contains("inventoryNotifyCheckboxGrp")
						? (BasicDBList) availData.get("inventoryNotifyCheckboxGrp")
						: new BasicDBList();

				if (notify.size() > 0)
					inventoryCreationNotification(event, availData, data, invRpt_Id);

			}
		} catch (Exception e) {

		}

	}

	// Joins the current calendar year, "-RF-" and the next value of ReportFiling_id_seq, so
	// sequence value 17 in year Y gives Y-RF-17. It sets that ID as recentData.reportFilingID on
	// the thread whose id matches threadId. Errors are printed, and the ID built so far is
	// returned, which is empty if the sequence call failed.
	private String updateInventoryReportId(int threadId, MongoDBManager m_mongoMgr) {
		String invRpt_Id = "";
		try {
			invRpt_Id = Calendar.getInstance().get(Calendar.YEAR) + "-RF-"
					+ m_mongoMgr.getSequenceNextVal("ReportFiling_id_seq");
			BasicDBObject set = new BasicDBObject("$set",
					new BasicDBObject("recentData." + "reportFilingID", invRpt_Id));
			m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return invRpt_Id;
	}

	// Builds one document from recentData, the raw thread input, the sender profile and the report
	// ID, tagged appKey REPORT INVENTORY CREATION with event insert. It wraps that document in a
	// one-element list and passes the list's string form as the src parameter of the same event
	// that goes to the alert engine. The session is fetched without creating one. With no session
	// or no userProfileInfo attribute, the exception is printed and no alert is sent.
	private void inventoryCreationNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo,
			String invRpt_Id) {

		try {
			event2.getLOGGER().info(
					"\n-----------------------------Inventory Creation Notification ----------------------------\n");
			HttpSession session = event2.getSession(false);

			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString()).append("inventoryReportId", invRpt_Id);

			data.put("appKey", "REPORT INVENTORY CREATION");
			data.put("event", "insert");
			com.bramezo.manager.AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			src.add(data);
			event2.setParameter("src", src.toString());

			alert_mgr.executeAlertEnginePolicy(event2);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

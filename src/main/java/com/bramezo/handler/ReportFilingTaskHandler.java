/*
 * Handles report filing tasks, each linked to a parent report through recentData.parentId. execute
 * parses its input by mode, then finds the parent thread in bundle 2045. The parent's
 * inventoryNotifyCheckboxGrp decides whether any alert is sent. On creation it stores a
 * year-prefixed task ID, increments the parent's task count and may send a creation alert. On a
 * first or later reply it may send a completion alert when taskStatus is Completed. Each write and
 * alert helper catches and prints its own errors, so one failing helper does not stop the ones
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
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
public class ReportFilingTaskHandler implements IHandler {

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

			// A missing parentId becomes 0, so the lookup below then searches for bramezoUID 0.
			int parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;

			BasicDBList notify = new BasicDBList();
			// Whether any alert is sent depends on the parent's inventoryNotifyCheckboxGrp, not
			// the task's own data. The parent is found by recentData.bramezoUID within bundle 2045.
			BasicDBObject parentCond = new BasicDBObject("bundleId", 2045).append("recentData.bramezoUID", parentId);
			BasicDBObject parentThread = m_mongoMgr.findOne(parentCond, "thread");
			// notify stays empty when no parent is found or the parent lacks recentData. This
			// turns off both the creation and the completion alert for this task.
			if (!parentThread.isEmpty() && parentThread.keySet().contains("recentData")) {
				BasicDBObject parentRecentData = (BasicDBObject) parentThread.get("recentData");
				notify = parentRecentData.keySet().contains("inventoryNotifyCheckboxGrp")
						? (BasicDBList) parentRecentData.get("inventoryNotifyCheckboxGrp")
						: new BasicDBList();
			}

			if (mode == IHandler.ON_THREAD_CREATED) {
				// The task ID is written to the thread by the helper itself. availData is not
				// changed, so the creation alert payload does not carry the new ID.
				updateInventoryReportTaskId(threadId, m_mongoMgr);
				// This matches the parent by its "id" field, while the lookup above matched
				// recentData.bramezoUID. Both use the same parentId value.
				updateParentThread(parentId, "Distributed");

				if (notify.size() > 0)
					taskCreationNotification(event, availData, data);
			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				// The check runs on every reply, so each reply whose taskStatus equals Completed
				// (case-sensitive) sends its own completion alert. A missing taskStatus makes
				// getString return null, and the equals call then throws into the outer catch.
				if (notify.size() > 0 && availData.getString("taskStatus").equals("Completed"))
					taskCompletionNotification(event, availData, data);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Adds 1 to recentData.taskCount on the thread whose id equals parentId, creating the field at
	// 1 if it is absent, as $inc does. The status argument is not read by the body. A task without
	// parentId arrives here as 0, so the increment targets a thread with id 0.
	public void updateParentThread(int parentId, String status) {

		try {
			BasicDBObject match = new BasicDBObject("id", parentId);
			BasicDBObject update = new BasicDBObject()
					.append("$inc", new BasicDBObject().append("recentData.taskCount", 1));
			MongoDBManager.getInstance().update(match, update, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Joins the year, "-TASK-" after "RF" and the next value of ReportFilingTask_id_seq, so value
	// 5 in year Y gives Y-RF-TASK-5. It sets that ID as recentData.reportFilingTaskID on the
	// thread with this id. On error it prints the exception and returns the ID built so far, or an
	// empty string.
	private String updateInventoryReportTaskId(int threadId, MongoDBManager m_mongoMgr) {
		String invRptTask_Id = "";
		try {
			invRptTask_Id = Calendar.getInstance().get(Calendar.YEAR) + "-RF-TASK-"
					+ m_mongoMgr.getSequenceNextVal("ReportFilingTask_id_seq");
			BasicDBObject set = new BasicDBObject("$set",
					new BasicDBObject("recentData." + "reportFilingTaskID", invRptTask_Id));
			m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return invRptTask_Id;
	}

	// Sends the task's recentData and the raw thread input with the sender profile, tagged REPORT
	// TASK CREATION and event insert, through the src parameter of the incoming event. It needs an
	// existing session holding userProfileInfo. Without one, the failure is printed and no alert
	// goes out.
	private void taskCreationNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			event2.getLOGGER().info(
					"\n-----------------------------Inventory Task Creation Notification ----------------------------\n");
			HttpSession session = event2.getSession(false);

			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			data.put("appKey", "REPORT TASK CREATION");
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

	// Same payload shape and session requirement as the creation alert, but tagged REPORT TASK
	// COMPLETION. The event value is still insert.
	private void taskCompletionNotification(ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {

		try {
			event2.getLOGGER().info(
					"\n-----------------------------Inventory Task Completion Notification ----------------------------\n");
			HttpSession session = event2.getSession(false);

			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());

			data.put("appKey", "REPORT TASK COMPLETION");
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

/*
 * Handles material-filing task threads. On creation it gives the task an id built from the year,
 * "MF-TASK" and the next value of materialFilingTask_id_seq, and adds one to the parent's
 * taskCount. On replies it raises a "REPORT TASK COMPLETION" alert when taskStatus is "Completed".
 * That alert goes out only if the parent has a non-empty notify list. execute reads the fields by
 * mode, then looks up the parent among bundle 2047 threads and takes its
 * inventoryNotifyCheckboxGrp; that list gates the reply-path alert. All writes go to the "thread"
 * collection through the MongoDBManager singleton.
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

public class BaselineMaterialFilingTaskHandler implements IHandler
{

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception
	{
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		int bundleId = 0;
		String ownerId = "";

		String FS = File.separator;
		// Decrypts and loads MongoConfig.properties outside the try, so failures here escape
		// execute.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS
				+ "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject jsonRespObj = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();

		// Manager classes
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// Created events carry id, bundleId and ownerId at top level; reply modes carry threadId,
		// newRecentData and newConfigData, with ownerId under an optional "data" object.
		if (mode == IHandler.ON_THREAD_CREATED)
		{
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		}
		else
		{
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}

			try
			{
					String invRptTask_Id = "";
					// Defaults to 0 when absent. It is matched against recentData.bramezoUID of a
					// bundle 2047 thread.
					int parentId = availData.keySet().contains("parentId") ? availData.getInt("parentId") : 0;
					BasicDBList notify = new BasicDBList();
					BasicDBObject parentCond = new BasicDBObject("bundleId", 2047).append("recentData.bramezoUID", parentId);
					// An empty result counts as "no parent", so notify stays empty and no
					// completion alert can follow.
					BasicDBObject parentThread = m_mongoMgr.findOne(parentCond, "thread");
					if (!parentThread.isEmpty() && parentThread.keySet().contains("recentData"))
					{
						BasicDBObject parentRecentData = (BasicDBObject) parentThread.get("recentData");
						notify = parentRecentData.keySet().contains("inventoryNotifyCheckboxGrp")
								? (BasicDBList) parentRecentData.get("inventoryNotifyCheckboxGrp")
								: new BasicDBList();
					}

					if (mode == IHandler.ON_THREAD_CREATED)
					{
						invRptTask_Id = updateInventoryReportTaskId(threadId, m_mongoMgr);
						// Each created task adds 1 to the parent's taskCount. The parent is
						// matched by "id" there, not by bramezoUID as in the lookup above.
						updateParentThread(parentId, "Distributed");
						if(notify.size() > 0)
						{
						}


					}
					else if ((mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) && notify.size() > 0)
					{
						// A missing taskStatus gives null, and the equals call then throws into
						// the catch below, so no alert is sent.
						String status = availData.getString("taskStatus");
						if(status.equals("Completed"))
						{
							// data is passed as threadInfo, so the alert carries the raw event map
							// alongside the new recentData.
							taskCompletionNotification(event,availData,data);
						}


					}


			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

	}

	/**
	 * Adds 1 to recentData.taskCount on the thread whose "id" equals parentId. The lookup in
	 * execute matches the same number against recentData.bramezoUID instead.
	 */
	public void updateParentThread(int parentId, String status)
	{
		try
		{
			BasicDBObject match = new BasicDBObject("id", parentId);
			// $inc creates recentData.taskCount with value 1 if the parent lacks it; if no thread
			// matches parentId, nothing changes.
			BasicDBObject update = new BasicDBObject().append("$inc", new BasicDBObject().append("recentData.taskCount", 1));
			MongoDBManager.getInstance().update(match, update, "thread");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A sequence value of 5 gives "<current year>-MF-TASK-5", stored in
	 * recentData.reportFilingTaskID. It uses its own sequence, so task numbers run apart from
	 * filing ids. The method returns "" if the sequence call fails.
	 */
	private String updateInventoryReportTaskId(int threadId, MongoDBManager m_mongoMgr)
	{
		String invRptTask_Id = "";
		try
		{
			invRptTask_Id = Calendar.getInstance().get(Calendar.YEAR) + "-" + "MF" + "-" + "TASK" + "-"
					+ m_mongoMgr.getSequenceNextVal("materialFilingTask_id_seq");

			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.reportFilingTaskID", invRptTask_Id));
			m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return invRptTask_Id;
	}



	/**
	 * Sends a "REPORT TASK CREATION" alert with recentData, threadInfo and the session's sender
	 * profile. It overwrites the "src" parameter on the passed event; a missing session makes it
	 * throw into the catch.
	 */
	private void taskCreationNotification(final ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			event2.getLOGGER().info("\n-----------------------------Inventory Task Creation Notification ----------------------------\n");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "REPORT TASK CREATION");
			data.put("event", "insert");

			AlertManager alert_mgr = new AlertManager();
			BasicDBList src =  new BasicDBList();
			src.add(data);
			event2.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event2);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same payload shape as the creation alert, under appKey "REPORT TASK COMPLETION". recentData
	 * here is the reply's newRecentData, so the alert reflects the status after the reply.
	 */
	private void taskCompletionNotification(final ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo) {
		try {
			event2.getLOGGER().info("\n-----------------------------Inventory Task Completion Notification ----------------------------\n");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString());
			data.put("appKey", "REPORT TASK COMPLETION");
			data.put("event", "insert");

			AlertManager alert_mgr = new AlertManager();
			BasicDBList src =  new BasicDBList();
			src.add(data);
			event2.setParameter("src", src.toString());
			alert_mgr.executeAlertEnginePolicy(event2);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


}

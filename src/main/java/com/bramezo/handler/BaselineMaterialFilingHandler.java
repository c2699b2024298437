/*
 * Runs after a material-filing thread is saved. On creation it gives the thread an id built from
 * the year, "MF" and the next value of materialFiling_id_seq, stored in
 * recentData.materialFilingID. execute extracts the thread fields by mode the same way for every
 * event, but only the created path writes to the database. It also reads the thread's
 * inventoryNotifyCheckboxGrp list. inventoryCreationNotification builds a "REPORT INVENTORY
 * CREATION" alert that carries the new id.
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

public class BaselineMaterialFilingHandler implements IHandler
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
		// Decrypts and loads MongoConfig.properties; this sits outside the try, so a read or
		// decryption failure escapes execute.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS
				+ "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject jsonRespObj = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();

		// Manager classes
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// Created events carry id, bundleId and ownerId at top level; other modes carry threadId
		// and nest ownerId under an optional "data" object, giving null when it is absent.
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

			// Exceptions in this block are swallowed silently, with no stack trace.
			try
			{
				String invRpt_Id = "";



				if (mode == IHandler.ON_THREAD_CREATED)
				{

					invRpt_Id = updateInventoryReportId(threadId, m_mongoMgr);

					// Falls back to an empty list when the key is absent; a value that is not a
					// list throws ClassCastException, which the catch absorbs.
					BasicDBList notify = availData.keySet().contains("inventoryNotifyCheckboxGrp")
							? (BasicDBList) availData.get("inventoryNotifyCheckboxGrp")
							: new BasicDBList();
					if(notify.size() > 0)
					{
					}


				}


			}
			catch (Exception e)
			{
				// failures here are ignored
			}

	}

	/**
	 * A sequence value of 12 gives "<current year>-MF-12". The method returns "" if the sequence
	 * call fails. If only the update fails, it still returns the id even though the id was not
	 * stored.
	 */
	private String updateInventoryReportId(int threadId, MongoDBManager m_mongoMgr)
	{
		String invRpt_Id = "";
		try
		{
			invRpt_Id = Calendar.getInstance().get(Calendar.YEAR) + "-" + "MF" + "-"
					+ m_mongoMgr.getSequenceNextVal("materialFiling_id_seq");

			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.materialFilingID", invRpt_Id));
			m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return invRpt_Id;
	}

	/**
	 * Sends a "REPORT INVENTORY CREATION" alert with the thread data, the sender profile from the
	 * existing session and the report id. It sets "src" on the passed event itself, replacing any
	 * earlier value there. Without a session, the call throws and the catch only prints the error.
	 */
	private void inventoryCreationNotification(final ActionEvent event2, BasicDBObject recentData, BasicDBObject threadInfo, String invRpt_Id) {
		try {
			event2.getLOGGER().info("\n-----------------------------Inventory Creation Notification ----------------------------\n");
			HttpSession session = event2.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());

			BasicDBObject data = new BasicDBObject("recentData", recentData)
					.append("threadInfo", threadInfo)
					.append("senderProfile", senderProfile.toString())
					.append("inventoryReportId", invRpt_Id);
			data.put("appKey", "REPORT INVENTORY CREATION");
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

/*
 * Assigns a generated ID to newly created threads: in ON_THREAD_CREATED mode it writes
 * recentData.FTEID as "<year>-FDRID-<next FTE_id_seq value>" to the thread whose id came with the
 * event. Before branching, it reads the decrypted MongoConfig.properties file into a Properties
 * object on every call. In other modes it only copies payload fields into locals.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Properties;

public class DelegatedEntitiesHandler implements IHandler {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		 String FS = File.separator;
		// This file read sits outside the try, so a failure here propagates to the caller through
		// the method's throws clause.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS
				+ "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject oldRecentData = new BasicDBObject();
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;

		System.out.println("dataevent-----\n\n" + data);
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		
	   // The key names differ by mode: creation reads "id", "recentData" and "configData" at the
	   // top level, while other modes read "threadId", "newRecentData" and "newConfigData", with
	   // ownerId nested inside "data".
	   if(mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (data.keySet().contains("configData") ? (BasicDBObject) data.get("configData")
					: new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		}else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail =(data.keySet().contains("data") ? (BasicDBObject) data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId =data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
	   
		System.out.println("Available data in ProcessHandler file------------------------------" + data.toString());
		// Only the ID write is guarded; its errors are printed and logged, not rethrown.
		try {
			if (mode == IHandler.ON_THREAD_CREATED) {
				System.out.println(
						"insert mode ProcessHandler function------------------------------" + data.toString());
				
				BasicDBObject cond = new BasicDBObject("id" , threadId);
				BasicDBList capAdmin = new BasicDBList();
				capAdmin.add(ownerId);
				
				
				int year = Calendar.getInstance().get(Calendar.YEAR);
				// With sequence value 5 the stored ID is "<year>-FDRID-5"; the year is taken from
				// the clock when the call runs.
				String FTE_Id = year + "-FDRID-"
						+ m_mongoMgr.getSequenceNextVal("FTE_id_seq");
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.FTEID", FTE_Id));
				m_mongoMgr.update(cond, set, false, false, "thread");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	   
	}

}

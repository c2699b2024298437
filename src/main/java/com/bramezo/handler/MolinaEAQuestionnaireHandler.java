/*
 * Gives a newly created thread a questionnaire id. It draws the next value of a database sequence,
 * adds a fixed prefix, and stores the result under recentData.questionId on the thread with the
 * event's id. Other modes read the event fields but write nothing.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;

public class MolinaEAQuestionnaireHandler implements IHandler {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");



	/**
	 * In reply mode the config comes from newConfigData and bundleId is left at 0.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception
	{
		System.out.println("--------------Inside MolinaEAParentHandler Class---------------");

		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;

		final String FS = File.separator;
		String configFile =  CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() 
				+FS+"WEB-INF"+FS+ "classes"+FS+"MongoConfig.properties");
		Properties props = new Properties();
		props.load(new StringReader(configFile));
		BasicDBObject confData = new BasicDBObject();
		BasicDBObject oldData = new BasicDBObject();
		BasicDBObject oldAvailData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		if(mode == IHandler.ON_THREAD_CREATED)
		{
			availData = (BasicDBObject)data.get("recentData");
			confData = (BasicDBObject)(data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");

		}
		else 
		{
			availData = (BasicDBObject)data.get("newRecentData");
			oldData = (BasicDBObject)data.get("data");
			oldAvailData = (BasicDBObject)oldData.get("recentData");
			BasicDBObject dataAvail = (BasicDBObject)(data.keySet().contains("data") ?  data.get("data") : new BasicDBObject());
			confData =  (BasicDBObject)data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}


		try
		{ 
			if(mode == IHandler.ON_THREAD_CREATED)
			{
				// The prefix is joined to the sequence value; for example, a value of 12 gives
				// "EXTAUDIT-QUE-12".
				String questionId = "EXTAUDIT-QUE-"+ m_mongoMgr.getSequenceNextVal("externalAudit_ques_seq");

				BasicDBObject cond = new BasicDBObject("id", threadId);
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject("recentData.questionId", questionId));
				m_mongoMgr.update(cond, set, false, false, "thread");

			}

		} 
		catch(Exception ex)
		{
			// Failures in the sequence call or the update are printed and logged, not rethrown, so
			// execute returns normally and the thread keeps no questionId.
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}



	}


}

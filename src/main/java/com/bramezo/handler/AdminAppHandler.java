/*
 * Unpacks a thread event and, only when a thread is first created, forwards its recent data
 * through an asynchronous HTTP request. The fields are read from different keys depending on the
 * mode. In created mode, the recent data gets a request id, an app name and the bundle id before
 * being sent. The event object carries that JSON as its "data" parameter. Other modes parse the
 * input but send nothing.
 */
package com.bramezo.handler;

import applicationLogger.LoggerManager;

import com.mongodb.BasicDBObject;
import com.bramezo.customLanding.AdminApp.BramezoAsyncHttpClientUtils;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Date;

public class AdminAppHandler extends ServiceManager implements IHandler {
	private LoggerManager LOGGER;
	
	public AdminAppHandler() throws Exception {
	}

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		System.out.println("----------------inside AppAdminHandler-----------------");
		System.out.println("\n\n\ndata-------------" + data);
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		// Created events carry "recentData", "id", "bundleId" and "ownerId" at top level. Later
		// events use "newRecentData", "newConfigData" and "threadId", take the owner from the
		// nested "data" object, and leave bundleId at 0.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {
			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains("data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}
		System.out.println("Available data in ProcessHandler file------------------------------1" + data.toString());
		try {

			System.out.println("---------------------mode------------------" + mode);
			LOGGER.info("AppAdmin_logger", "cursor landed in AppAdminHandler---->" + new Date());
			LOGGER.info("AppAdmin_logger", "mode---->" + mode);
			LOGGER.info("AppAdmin_logger", "data---->" + data);
			if (mode == IHandler.ON_THREAD_CREATED) {
				// appName is re-appended as its own value or "" so the payload always has the key.
				// setParameter runs before asyncReq so the event handed over already holds the
				// enriched record.
				availData
				.append("asyncCallableReqId", "8000")
				.append("appName",availData.get("appName")==null?"":availData.getString("appName"))
				.append("bundleId", bundleId); 
				event.setParameter("data", availData.toString());
				new BramezoAsyncHttpClientUtils().asyncReq(event); 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString(), ex);
		}

	}

}

/*
 * Looks up a template by id and runs each of its configured box handlers whose type fits the
 * requested execution status. It creates each one by reflection through a public no-argument
 * constructor and calls execute with the same data, event and mode. Handlers run in list order.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.lang.reflect.Constructor;

public class BoxHandleExecutor {

	public static void processForHandler(BasicDBObject data, int mode, String templateId, ActionEvent event,
			String ExecutionStatus) {
		try {
			System.out.println("\n\n\n *********** Box HandleExecutor Called --------------------->" + ExecutionStatus);
			DBObject object = new BasicDBObject();
			object.put("id", templateId);
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBObject template = m_mongoMgr.findOne(object, MongoCollection.TEMPLATE.getCollectionName());
			if (template != null) {
				BasicDBList handlers = (BasicDBList) template.get("boxHandlers");
				if (handlers != null && handlers.size() > 0) {
					for (Object handleObject : handlers) {
						BasicDBObject handle = (BasicDBObject) handleObject;
						String handleClass = handle.getString("className");
						String handlerType = handle.getString("handlerType");
						String status = ExecutionStatus;
						//PRE:The handler should run only on PRE method execution
						//POST:The handler should run only on POST method execution
						if (handlerType != null && handlerType.equals("pre") && ExecutionStatus.equals("forcePre")) {
							status = "pre";
						} else if (handlerType == null && ExecutionStatus.equals("forcePost")) {
							status = "pre";
						} else if (handlerType != null && handlerType.equals("post")
								&& ExecutionStatus.equals("forcePost")) {
							status = "post";
						}
						handlerType = (handlerType == null) ? "pre" : handlerType;
						if (handlerType.equals(status)) {
							// A fresh handler instance is created for every match. An unknown
							// class, a missing constructor or a handler that throws stops the
							// remaining handlers, and the catch below prints the error.
							Class actionClass = Class.forName(handleClass);
							Constructor constructor = actionClass.getConstructor();
							IHandler handlerInstance = (IHandler) constructor.newInstance();
							handlerInstance.execute(data, event, mode);
						}
					}
				}
			} else {
				System.out.println("Getting Wrong Template ID : " + templateId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

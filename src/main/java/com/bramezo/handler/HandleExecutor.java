/*
 * Runs the handlers listed on a template against one thread event. It loads the template by id,
 * walks its handlers array, and instantiates each selected class through its no-argument
 * constructor for every call. Any exception, including one thrown by a handler, is printed and
 * stops the remaining handlers.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.lang.reflect.Constructor;

public class HandleExecutor {
	public static void processForHandler(BasicDBObject data, int mode,
			String templateId, ActionEvent event, String ExecutionStatus) {
		try {
			System.out.println(
					"\n\n\n *********** HandleExecutor Called --------------------->"
							+ ExecutionStatus);
			// get all handlers
			DBObject object = new BasicDBObject();
			object.put("id", templateId);
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			BasicDBObject template = m_mongoMgr.findOne(object,
					MongoCollection.TEMPLATE.getCollectionName());
			if(template != null) {
				BasicDBList handlers = (BasicDBList) template.get("handlers");
				if (handlers != null && handlers.size() > 0) {
					for (Object handleObject : handlers) {
						BasicDBObject handle = (BasicDBObject) handleObject;
						String handleClass = handle.getString("className");
						String handlerType = handle.getString("handlerType");
						// A handler runs when its type, defaulting to pre, equals the status.
						// Under forcePre only pre-typed handlers run; under forcePost untyped and
						// post handlers run, but pre-typed ones do not.
						String status = ExecutionStatus;
						if (handlerType != null && handlerType.equals("pre")
								&& ExecutionStatus.equals("forcePre")) {
							status = "pre";
			
						} else if (handlerType == null
								&& ExecutionStatus.equals("forcePost")) {
							status = "pre";
			
						} else if (handlerType != null
								&& handlerType.equals("post")
								&& ExecutionStatus.equals("forcePost")) {
							status = "post";
						}
			
						handlerType = handlerType == null ? "pre" : handlerType;
			
						if (handlerType.equals(status)) {
							Class actionClass = Class.forName(handleClass);
							Constructor constructor = actionClass.getConstructor();
							IHandler handlerInstance = (IHandler) constructor
									.newInstance();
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

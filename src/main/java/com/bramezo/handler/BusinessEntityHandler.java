/*
 * Gives each business-entity thread a generated id and keeps a copy of its first selected business
 * entity. On thread creation it writes recentData.businessEntityId, built from the current year,
 * "-BE-" and the next businessEntityId_seq value, together with businessEntityCopy; on first or
 * next replies it refreshes only businessEntityCopy. Other modes write nothing.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Calendar;

public class BusinessEntityHandler implements IHandler {

	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode)
			throws Exception {
		BasicDBObject availData = new BasicDBObject();
		int threadId = 0;
		BasicDBObject confData = new BasicDBObject();
		String ownerId = "";
		int bundleId = 0;
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// Created threads arrive as the stored document with its id, while replies wrap new values
		// in newRecentData and newConfigData and carry the id as threadId and the owner under
		// data.
		if (mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject) data.get("recentData");
			confData = (BasicDBObject) (data.keySet().contains("configData") ? data
					.get("configData") : new BasicDBObject());
			threadId = data.getInt("id");
			bundleId = data.getInt("bundleId");
			ownerId = data.getString("ownerId");
		} else {

			availData = (BasicDBObject) data.get("newRecentData");
			BasicDBObject dataAvail = (BasicDBObject) (data.keySet().contains(
					"data") ? data.get("data") : new BasicDBObject());
			confData = (BasicDBObject) data.get("newConfigData");
			threadId = data.getInt("threadId");
			ownerId = dataAvail.getString("ownerId");
		}

		try {

			if (mode == IHandler.ON_THREAD_CREATED) {
				// Insert: generate a new business entity id
				System.out
						.println("insert mode ProcessHandler function------------------------------"
								+ data.toString());
				BasicDBObject cond = new BasicDBObject("id", threadId);

				// E.g. a sequence value of 7 gives the current year followed by "-BE-7".
				String businessEntityId = Calendar.getInstance().get(
						Calendar.YEAR)
						+ "-BE-"
						+ m_mongoMgr.getSequenceNextVal("businessEntityId_seq");

				BasicDBList businessEntity = (BasicDBList) (availData
						.keySet().contains("businessEntity") ? availData
						.get("businessEntity") : new BasicDBList());
				// Only the first list entry is copied; an empty or missing list stores an empty
				// string.
				String businessEntityCopy = businessEntity.size() > 0 ? (String) businessEntity
						.get(0) : "";
				BasicDBObject set = new BasicDBObject("$set",
						new BasicDBObject("recentData.businessEntityId",
								businessEntityId).append(
								"recentData.businessEntityCopy",
								businessEntityCopy));

				m_mongoMgr.update(cond, set, false, false, "thread");

			} else if (mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				BasicDBObject cond = new BasicDBObject("id", threadId);

				BasicDBList businessEntity = (BasicDBList) (availData
						.keySet().contains("businessEntity") ? availData
						.get("businessEntity") : new BasicDBList());
				String businessEntityCopy = businessEntity.size() > 0 ? (String) businessEntity
						.get(0) : "";
				BasicDBObject set = new BasicDBObject("$set",
						new BasicDBObject("recentData.businessEntityCopy",
								businessEntityCopy));
				m_mongoMgr.update(cond, set, false, false, "thread");
			}

		} catch (Exception ex) {

			// Errors from the update are printed and swallowed, so the caller sees no failure.
			ex.printStackTrace();

		}

	}

}

/*
 * Runs a MongoDB group operation with a client-chosen collection, key, initial value and reduce
 * function. The condition first goes through getFinalQuery with the session's bundleInfo. The
 * grouped rows are then paged and printed as {success, data}.
 */
package com.bramezo.manager;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;

public class SearchManager extends ServiceManager {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	public SearchManager() throws Exception {
	};

	public void getGroupedData(ActionEvent ae) throws Exception {
		BasicDBList list = new BasicDBList();
		BasicDBList flist = new BasicDBList();
		DBObject responseObject = new BasicDBObject();
		try {
			DBObject key = ae.getBasicDBObject("key");
			DBObject condition = ae.getBasicDBObject("condition");
			HttpSession session = ae.getSession(false);

			BasicDBObject finalCondition = m_mongoMgr.getFinalQuery(
					session.getAttribute("bundleInfo").toString(), condition, session);

			DBObject initial = ae.getBasicDBObject("initial");
			String collection = ae.getString("collection");
			String reduce = ae.getString("reduce");
			int start = ae.getInt("start");
			int limit = ae.getInt("limit");

			// as find: users who are not org admins and have no bundles see nothing
			if ("true".equals(session.getAttribute("isOrgAdmin"))
					|| new JSONArray(session.getAttribute("bundleInfo").toString()).length() > 0)
				list = m_mongoMgr.group(collection, key, finalCondition, initial, reduce);
			int count = 0;
			int limitCount = 0;
			// A limit of 0 returns every group. Otherwise rows whose 1-based position is above
			// start are kept, up to limit rows. With start 5 and limit 5, rows 6 to 10 are
			// returned and the loop breaks at row 11.
			if (limit != 0) {
				for (Object listItem : list) {
					count++;
					if (count > start && limitCount < limit) {
						limitCount++;
						flist.add(listItem);
					} else {
						if (count <= start + limit) {
							continue;
						} else {
							break;
						}
					}
				}
			} else {
				flist = list;
			}
			responseObject.put("success", true);

		} catch (Exception ex) {
			// data is printed after the catch as well, so a failure still sends whatever flist
			// held, normally an empty list.
			responseObject.put("success", false);
			responseObject.put("errMsg", ex.getMessage());
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
		responseObject.put("data", flist);
		ae.getWriter().print(responseObject.toString());
	}
}

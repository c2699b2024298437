/*
 * Searches saved "thread" documents of bundle 500. getSavedComponents first checks that the
 * session grants bundle 500. It then uses the accessMode request value to run either a public
 * query or a private one limited to the caller's ownerId, and prints a JSON response with success
 * and data. Both queries handle paging and sorting the same way: they pass start, limit, orderBy
 * and sortingOrderConfig from the event to MongoDBManager.find along with the session. Permission
 * comes from the session attributes isOrgAdmin and bundleInfo, so a session has to exist before
 * this runs.
 */
package com.bramezo.service;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Objects;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CogSearchService extends ServiceManager {

	/**
	 * Logger Declaration
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	public CogSearchService() throws Exception {
	}

	public void getSavedComponents(ActionEvent event) throws Exception {

		System.out.println("\n\n\n\n\n");
		System.out.println("***************************");

		DBObject responseObject = new BasicDBObject();
		BasicDBList result = new BasicDBList();
		try {

			// This id has to match the bundleId both queries filter on, or users could be checked
			// for one bundle and shown another.
			int bundleId = 500;
			boolean permissionFlag = checkThreadPermission(event, bundleId);
			System.out.println("\n\n\npermissionFlag-------->" + permissionFlag);
			if (permissionFlag) {
				// An accessMode other than "Public" or "Private" leaves result as the empty list,
				// which is still reported with success true.
				String accessMode = event.getString("accessMode");
				// The helpers use only the event and their arguments, so a fresh instance returns
				// the same results as this one.
				CogSearchService srvPrvdr = new CogSearchService();

				System.out.println("\n\n\naccessMode-------->" + accessMode);
				if (accessMode.equals("Public")) {
					result = srvPrvdr.getPublicResults(event, accessMode);
				} else if (accessMode.equals("Private")) {
					result = srvPrvdr.getPrivateResults(event, accessMode);
				}
				responseObject.put("success", true);
				responseObject.put("data", result);
				event.getWriter().print(responseObject.toString());
			} else {
				responseObject.put("success", false);
				responseObject.put("msg", "Permission Denied!");
				event.getWriter().print(responseObject.toString());
			}
		} catch (Exception ex) {
			// Any exception, such as a missing session or non-numeric paging values, ends here and
			// is reported as success false with whatever result was set, usually the empty list.
			responseObject.put("success", false);
			responseObject.put("data", result);
			LOGGER.error(ex.toString());
			event.getWriter().print(responseObject.toString());
		}

	}
	

	/**
	 * Filters on recentData.accessMode and bundleId 500 only, so every matching thread is returned
	 * whatever its owner.
	 */
	private BasicDBList getPublicResults(ActionEvent event, String accessMode) {
		System.out.println("getPublicResults");
		BasicDBList result = new BasicDBList();
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		DBObject query = new BasicDBObject();
		DBObject projection = new BasicDBObject();
		DBObject orderBy = new BasicDBObject();
		// getSession(false) never creates a session; a null session is passed as is to find.
		HttpSession session = event.getSession(false);

		query.put("recentData.accessMode", accessMode);
		query.put("bundleId", 500);
		// A missing or empty orderBy becomes a new empty object, so find always gets a non-null
		// sort.
		orderBy = event.getBasicDBObject("orderBy");
		if (orderBy == null || orderBy.equals(new BasicDBObject())) {
			orderBy = new BasicDBObject();
		}

		System.out.println("query" + query);
		String CollectionName = "thread";

		String startMark = event.getParameter("start");
		String limitText = event.getParameter("limit");

		// A missing start or limit becomes -1. Present values are trimmed and parsed, so " 20 "
		// gives 20, while text such as "abc" throws NumberFormatException up to
		// getSavedComponents.
		int start = (startMark == null) ? -1 : Integer.parseInt(startMark.trim());
		int limit = (limitText == null) ? -1 : Integer.parseInt(limitText.trim());

		// As with orderBy, a missing or empty list is replaced so find never receives null.
		BasicDBList sortingOrderConfig = event.getBasicDBList("sortingOrderConfig");
		if (sortingOrderConfig == null || sortingOrderConfig.equals(new BasicDBList())) {
			sortingOrderConfig = new BasicDBList();
		}
		result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, sortingOrderConfig, session);

		return result;

	}

	private BasicDBList getPrivateResults(ActionEvent event, String accessMode) throws Exception {
		BasicDBList result = new BasicDBList();
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		DBObject query = new BasicDBObject();
		DBObject projection = new BasicDBObject();
		DBObject orderBy = event.getBasicDBObject("orderBy");

		if (orderBy == null || orderBy.equals(new BasicDBObject())) {
			orderBy = new BasicDBObject();
		}

		DBObject senderObj = new BasicDBObject();
		HttpSession session = event.getSession(false);
		// The owner comes from the JSON profile stored in the session's userProfileInfo attribute;
		// a missing attribute or session throws here, before any query runs.
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
		String ownerIdStr = senderProfile.getString("idStr");

		query.put("recentData.accessMode", accessMode);
		query.put("bundleId", 500);
		// Matching ownerId against the profile's idStr limits private results to threads the
		// caller owns.
		query.put("ownerId", ownerIdStr);
		String CollectionName = "thread";

		String startMark = event.getParameter("start");
		String limitText = event.getParameter("limit");

		int start = (startMark == null) ? -1 : Integer.parseInt(startMark.trim());
		int limit = (limitText == null) ? -1 : Integer.parseInt(limitText.trim());

		BasicDBList sortingOrderConfig = event.getBasicDBList("sortingOrderConfig");
		if (sortingOrderConfig == null || sortingOrderConfig.equals(new BasicDBList())) {
			sortingOrderConfig = new BasicDBList();
		}
		result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, sortingOrderConfig, session);

		return result;

	}

	/**
	 * Grants access when the session's isOrgAdmin is the string "true". Otherwise access is
	 * granted only if an entry of the bundleInfo JSON array has a bundleId equal to bundleIdKey;
	 * for example, [{"bundleId":210},{"bundleId":500}] with key 500 returns true.
	 */
	private boolean checkThreadPermission(ActionEvent event, int bundleIdKey) throws JSONException {
		HttpSession session = event.getSession(false);
		// The cast expects isOrgAdmin stored as a String; a Boolean attribute would throw
		// ClassCastException rather than count as admin.
		String isOrgAdmin = (String) session.getAttribute("isOrgAdmin");
		// Passing null as the default keeps a missing attribute as null rather than the text
		// "null", so no bundleInfo gives an empty array and no permission for a non-admin.
		String eventSessionBundleInfo = Objects.toString(session.getAttribute("bundleInfo"), null);
		JSONArray sessionBundleInfojsonArray = new JSONArray();

		if (eventSessionBundleInfo != null) {
			sessionBundleInfojsonArray = new JSONArray(eventSessionBundleInfo);
		}

		boolean permissionFlag = false;

		if ("true".equals(isOrgAdmin) != true) {

			for (int i = 0; i < sessionBundleInfojsonArray.length(); i++) {
				// The cast expects bundleId as an integer JSON number; a string such as "500", or
				// an entry without bundleId, throws instead of being skipped.
				Integer bundleId = (Integer) sessionBundleInfojsonArray.getJSONObject(i).get("bundleId");
				if (bundleId.equals(bundleIdKey)) {
					permissionFlag = true;
					break;
				}
			}
		} else {
			permissionFlag = true;
		}
		return permissionFlag;
	}
}

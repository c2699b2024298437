/*
 * Serves thread records stored in MongoDB to HTTP actions: most handlers read an ActionEvent's
 * parameters, work through m_mongoMgr and print a JSON answer, usually with a success flag.
 * Creating a thread follows one order: checkThreadPermission against the session's bundleInfo, an
 * optional uniqueness check, a Thread built from template JSON, recipient lookup and inbox
 * messages, the pre handler, HTML sanitizing of recentData, the insert, then the post handler.
 * saveBoxThread chains saveParentThread and saveChildThread through the event's childThreadObj
 * parameter. Other handlers run map-reduce and aggregation, record uploads and zip stored files,
 * reading isOrgAdmin, bundleInfo and userProfileInfo from the session.
 */
package com.bramezo.manager;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.handler.BoxHandleExecutor;
import com.bramezo.handler.HandleExecutor;
import com.bramezo.handler.IHandler;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.service.Service;
import com.bramezo.thread.Thread;
import com.bramezo.user.UserMessage;
import com.bramezo.utils.ThreadUtils;
import com.bramezo.web.BramezoManager;
import com.bramezo.web.CustomUploadManager;
import com.bramezo.web.utils.AbsolutePath;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request handlers here answer by printing to event.getWriter(); m_mongoMgr, the database access
 * object most methods use, is inherited from ServiceManager. Several handlers call one another on
 * the same event and overwrite its parameters with setParameter first, so a parameter read after
 * such a call may no longer hold what the client sent.
 */
public class ThreadManager extends ServiceManager {
	/**
	 * Collection used by the thread reads and by every thread save method except
	 * saveCustomCollectionThread; captured from MongoCollection.THREAD when the manager is built.
	 */
	private String m_collectionName = null;
	/**
	 * Inbox collection; sendNewThreadMessage pushes one message per recipient into the document
	 * whose idStr matches that recipient.
	 */
	private String m_userInboxCollection = null;
	private String m_uploadCollection = null;
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Supplies checkUniqueness, which each save and update path calls only when the request
	 * carries a non-empty uniqueQueryList; an empty answer lets the write go on, and any other
	 * text becomes the msg of a failed response.
	 */
	private Service service = new Service();

	/**
	 * The fields keep the String each getCollectionName call gave, so a later setCollectionName on
	 * the shared static MongoCollection.THREAD, as getCustomCollectionThreads does, leaves
	 * m_collectionName of an existing manager as it was.
	 */
	public ThreadManager() throws Exception {
		super();
		m_collectionName = MongoCollection.THREAD.getCollectionName();
		m_userInboxCollection = MongoCollection.USER_INBOX_ITEMS
				.getCollectionName();
		m_uploadCollection = MongoCollection.UPLOAD_CONF.getCollectionName();
	}

	/**
	 * Fetches the whole document by its numeric id field with neither an isTrash filter nor a
	 * projection, so trashed threads are returned too; getScriptletData uses it to read a thread's
	 * stored map-reduce script.
	 */
	public DBObject getThread(int threadId) {
		DBObject query = new BasicDBObject();
		query.put("id", threadId);
		DBObject thread = m_mongoMgr.findOne(query, m_collectionName);
		return thread != null ? thread : null;
	}

	/**
	 * Answers {success, data} for the one non-trashed thread whose id equals the id parameter; the
	 * optional projection parameter limits the returned fields, and an absent one is sent as an
	 * empty projection.
	 */
	public void getThread(ActionEvent event) throws IOException {
		DBObject query = new BasicDBObject();
		DBObject projection = event.getParameter("projection") != null ? event
				.getBasicDBObject("projection") : new BasicDBObject();
		query.put("id", event.getInt("id"));
		query.put("isTrash", false);
		DBObject thread = m_mongoMgr
				.findOne(query, projection, m_collectionName);
		// A result document with no keys counts as no match, so the answer then carries success
		// false and no data key.
		if (thread.keySet().isEmpty()) thread = null;

		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", thread != null);

		if (thread != null)
			responseObject.put("data", thread);

		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Same lookup as getThread(ActionEvent) but in the collection named by the collection
	 * parameter; when that parameter is absent or empty no query runs and the answer is success
	 * false with an explanatory msg.
	 */
	public void getCustomCollectionThread(ActionEvent event) throws IOException {
		DBObject query = new BasicDBObject();
		DBObject projection = event.getParameter("projection") != null ? event
				.getBasicDBObject("projection") : new BasicDBObject();
		String customCollection = (event.getString("collection") != null ? event
				.getString("collection") : "");
		System.out.println("100034 customCollection    " + customCollection);
		DBObject responseObject = new BasicDBObject();

		if (!customCollection.equals("")) {
			query.put("id", event.getInt("id"));
			query.put("isTrash", false);
			System.out.println("query   " + query);
			DBObject thread = m_mongoMgr.findOne(query, projection,
					customCollection);
			if (thread.keySet().isEmpty()) thread = null;
			System.out.println("thread   " + thread);

			responseObject.put("success", thread != null);

			if (thread != null)
				responseObject.put("data", thread);
		}

		else {
			responseObject.put("success", false);
			responseObject.put("msg", "No collection Name Mentioned.");
		}
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Lists a bundle's non-trashed threads with paging and optional search along one of three
	 * paths: with no searchQuery a single find runs with the caller's projection; with searchQuery
	 * but no qry, the bundle's thread ids are gathered first and
	 * ThreadUtils.getThreadDetailsFromIds fetches details for those ids; with both, the caller's
	 * query goes straight to ThreadUtils with an empty id list. Any exception is logged and
	 * answered as {success:false, data:[]}, since threadData is only replaced by the query calls
	 * themselves.
	 */
	public void getThreads(ActionEvent event) throws Exception {
		DBObject responseObject = new BasicDBObject();
		BasicDBList threadData = new BasicDBList();
		try {

			int bundleId = event.getInt("bundleId");

			String startMark = event.getParameter("start");
			String limitText = event.getParameter("limit");
			BasicDBObject paramQuery = (event.getBasicDBObject("qry") == null ? new BasicDBObject()
					: event.getBasicDBObject("qry"));
			BasicDBObject paramProjection = (event
					.getBasicDBObject("projection") == null ? new BasicDBObject()
					: event.getBasicDBObject("projection"));
			BasicDBList sortingOrderConfig = event
					.getBasicDBList("sortingOrderConfig");
			HttpSession session = event.getSession(false);

			BasicDBList searchQueryList = new BasicDBList();
			searchQueryList = (event.getBasicDBList("searchQuery") == null ? new BasicDBList()
					: event.getBasicDBList("searchQuery"));
			// An absent start or limit becomes -1 and is passed on unchanged; surrounding spaces
			// are trimmed, so " 20 " gives 20, while a non-numeric value throws
			// NumberFormatException and ends in the catch below.
			int startValue = (startMark == null ? -1 : Integer
					.parseInt(startMark.trim()));
			int limitValue = (limitText == null ? -1 : Integer
					.parseInt(limitText.trim()));

			BasicDBObject query = new BasicDBObject();

			// A caller query replaces the bundle filter entirely, so bundleId is ignored when qry
			// is sent, and isTrash false is appended to the caller's own object, making query and
			// paramQuery the same instance. Example: qry {status:'open'} becomes {status:'open',
			// isTrash:false}; no qry with bundleId 12 gives {bundleId:12, isTrash:false}.
			if (!paramQuery.equals(new BasicDBObject())) {
				query = paramQuery.append("isTrash", false);
			} else {

				query.append("bundleId", bundleId).append("isTrash", false);
			}
			String sortingKey = "id";
			// Id-only projection, used just for the id-gathering pass below so that pass does not
			// load whole documents.
			DBObject projection = new BasicDBObject().append("id", 1).append(
					"_id", 0);
			BasicDBList data = new BasicDBList();
			BasicDBList threadList = new BasicDBList();

			// Without a sortingOrderConfig the list is ordered by id descending, so the thread
			// with the highest sequence id comes first.
			if (sortingOrderConfig == null) {
				BasicDBList sortOrdr = new BasicDBList();
				sortOrdr.add(new BasicDBObject().append("id", -1));
				sortingOrderConfig = sortOrdr;
			}

			// An empty or absent searchQuery takes the plain paged find; any search entry switches
			// to the ThreadUtils paths.
			if (searchQueryList.equals(new BasicDBList())) {
				threadData = m_mongoMgr.find(query, paramProjection,
						new BasicDBObject(), startValue, limitValue,
						m_collectionName, sortingOrderConfig, session);
			} else {
				if (paramQuery.equals(new BasicDBObject())) {
					// This id pass runs with start 0 and limit 0; the caller's startValue and
					// limitValue are handed to ThreadUtils instead, together with the gathered
					// ids.
					data = m_mongoMgr.find(query, projection,
							new BasicDBObject(), 0, 0, m_collectionName,
							sortingOrderConfig, session);
					// When the bundle has no threads ThreadUtils is not called and the answer is
					// success true with an empty list.
					if (data.size() > 0) {
						threadList = ThreadUtils.getThreadDetailsFromIds(data,
								searchQueryList, paramProjection,
								new BasicDBObject(), startValue, limitValue,
								sortingOrderConfig, session,
								new BasicDBObject());
					}
				} else {
					threadList = ThreadUtils.getThreadDetailsFromIds(
							new BasicDBList(), searchQueryList,
							paramProjection, new BasicDBObject(), startValue,
							limitValue, sortingOrderConfig, session, query);
				}
				threadData = threadList;
			}

			responseObject.put("success", true);
			responseObject.put("data", threadData);
		}

		catch (Exception ex) {
			// The data key is present on failure too, so clients always receive a list under data.
			responseObject.put("success", false);
			responseObject.put("data", threadData);
			LOGGER.error(ex.toString());
		}

		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Calls getThread(ActionEvent), which returns one thread by id and not a list, only when
	 * event.getSession(false) gives a session; otherwise the answer is success false with "Session
	 * Not Found" as data.
	 */
	public void getThreadsForSchedulingJob(ActionEvent event) throws Exception {
		HttpSession session = event.getSession(false);
		if (session != null) {
			getThread(event);
		} else {
			DBObject responseObj = new BasicDBObject();
			responseObj.put("success", false);
			responseObj.put("data", "Session Not Found");
			event.getWriter().print(responseObj.toString());
		}
	}

	/**
	 * Follows getThreads step for step against the collection named by the collection parameter,
	 * which defaults to "thread" when absent. While the request runs it also points the shared
	 * static MongoCollection.THREAD at that collection, so any code reading THREAD's collection
	 * name in the meantime sees the custom name.
	 */
	public void getCustomCollectionThreads(ActionEvent event) throws Exception {
		DBObject responseObject = new BasicDBObject();
		BasicDBList threadData = new BasicDBList();
		try {

			int bundleId = event.getInt("bundleId");

			String startMark = event.getParameter("start");
			String limitText = event.getParameter("limit");
			String customCollection;
			customCollection = (event.getString("collection") != null ? event
					.getString("collection") : "thread");
			MongoCollection.THREAD.setCollectionName(customCollection);
			// Only an explicit empty collection parameter reaches the else branch, because an
			// absent one was already replaced by "thread".
			if (!customCollection.equals("")) {
				BasicDBObject paramQuery = (event.getBasicDBObject("qry") == null ? new BasicDBObject()
						: event.getBasicDBObject("qry"));
				BasicDBObject paramProjection = (event
						.getBasicDBObject("projection") == null ? new BasicDBObject()
						: event.getBasicDBObject("projection"));
				BasicDBList sortingOrderConfig = event
						.getBasicDBList("sortingOrderConfig");
				HttpSession session = event.getSession(false);

				BasicDBList searchQueryList = new BasicDBList();
				searchQueryList = (event.getBasicDBList("searchQuery") == null ? new BasicDBList()
						: event.getBasicDBList("searchQuery"));
				int startValue = (startMark == null ? -1 : Integer
						.parseInt(startMark.trim()));
				int limitValue = (limitText == null ? -1 : Integer
						.parseInt(limitText.trim()));

				BasicDBObject query = new BasicDBObject();

				if (!paramQuery.equals(new BasicDBObject())) {
					query = paramQuery.append("isTrash", false);
				} else {

					query.append("bundleId", bundleId).append("isTrash", false);
				}
				System.out.println("customCollection--->" + customCollection);
				String sortingKey = "id";
				DBObject projection = new BasicDBObject().append("id", 1)
						.append("_id", 0);
				BasicDBList data = new BasicDBList();
				BasicDBList threadList = new BasicDBList();

				if (sortingOrderConfig == null) {
					BasicDBList sortOrdr = new BasicDBList();
					sortOrdr.add(new BasicDBObject().append("id", -1));
					sortingOrderConfig = sortOrdr;
				}

				if (searchQueryList.equals(new BasicDBList())) {
					threadData = m_mongoMgr.find(query, paramProjection,
							new BasicDBObject(), startValue, limitValue,
							customCollection, sortingOrderConfig, session);
				} else {
					if (paramQuery.equals(new BasicDBObject())) {
						data = m_mongoMgr.find(query, projection,
								new BasicDBObject(), 0, 0, customCollection,
								sortingOrderConfig, session);
						if (data.size() > 0) {
							threadList = ThreadUtils
									.getThreadDetailsFromIds(data,
											searchQueryList, paramProjection,
											new BasicDBObject(), startValue,
											limitValue, sortingOrderConfig,
											session, new BasicDBObject());
						}
					} else {
						threadList = ThreadUtils.getThreadDetailsFromIds(
								new BasicDBList(), searchQueryList,
								paramProjection, new BasicDBObject(),
								startValue, limitValue, sortingOrderConfig,
								session, query);
					}
					threadData = threadList;
				}

				responseObject.put("success", true);
				responseObject.put("data", threadData);
			} else {
				responseObject.put("success", false);
				responseObject.put("data", threadData);
				responseObject.put("msg", "No Collection Name Mentioned.");
			}
			// Sets the shared THREAD name back to "thread" after either branch has finished.
			MongoCollection.THREAD.setCollectionName("thread");
		}

		catch (Exception ex) {
			responseObject.put("success", false);
			responseObject.put("data", threadData);
			LOGGER.error(ex.toString());
		}

		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Runs a filtered, sorted and paged find on the collection named by the collection parameter
	 * and answers the rows with a match count. The roleAccess parameter defaults to true when it
	 * is absent or cannot be read as a boolean; together with the session's isOrgAdmin it decides
	 * whether the thread collection is read through the session-aware find and count.
	 */
	public void getSpecificThreadData(ActionEvent event) throws IOException,
			JSONException {

		Boolean roleAccess = true;
		BasicDBList threadsData = new BasicDBList();
		DBObject responseObject = new BasicDBObject();

		try {
			roleAccess = event.getBoolean("roleAccess");

		} catch (Exception ex) {
			// Handle Role Access
			roleAccess = true;
			LOGGER.error(ex.toString());
		}

		try {

			long count;
			String collection = event.getParameter("collection");
			DBObject query;
			// isTrash false is added only when the collection is exactly "thread" in lower case;
			// other collections, "Thread" included, are queried as sent. A null collection
			// parameter makes equals throw, which ends in the catch with success false.
			query = collection.equals("thread") ? event
					.getBasicDBObject("query").append("isTrash", false) : event
					.getBasicDBObject("query");

		// An empty or absent query, projection or orderBy is replaced by a fresh empty object
		// before being passed on.
		if(query==null||query.equals(new BasicDBObject()))
			query=new BasicDBObject();
			DBObject projection = event.getBasicDBObject("projection");
			if(projection==null||projection.equals(new BasicDBObject()))
				projection=new BasicDBObject();
			DBObject orderBy = event.getBasicDBObject("orderBy");
			if(orderBy==null||orderBy.equals(new BasicDBObject()))
				orderBy=new BasicDBObject();
			String startMark = event.getParameter("start");
			String limitText = event.getParameter("limit");

			int start = (startMark == null ? -1 : Integer.parseInt(startMark
					.trim()));
			int limit = (limitText == null ? -1 : Integer.parseInt(limitText
					.trim()));

			BasicDBList sortingOrderConfig = event
					.getBasicDBList("sortingOrderConfig");

			// This first count ignores the session; the thread branch below replaces it with a
			// count taken with the same session as the rows.
			count = m_mongoMgr.count(query, collection);
			if(sortingOrderConfig==null||sortingOrderConfig.equals(new BasicDBList()))
			sortingOrderConfig=new BasicDBList();
			
			// only an org admin, who sees every thread anyway, may leave out the role filter
			if (collection.equalsIgnoreCase("thread") && (roleAccess
					|| !"true".equals(event.getSession(false).getAttribute("isOrgAdmin")))) {

				// The condition reads as a table: roleAccess true always takes this session branch
				// for "thread" in any letter case, and roleAccess false takes it unless isOrgAdmin
				// is the string "true". So only an org admin sending roleAccess=false reaches the
				// plain find in the else branch, and every other collection goes there as well.
				HttpSession session = event.getSession(false);
				count = m_mongoMgr.count(query, collection, session);
				threadsData = m_mongoMgr.find(query, projection, orderBy,
						start, limit, collection, sortingOrderConfig, session);

			} else {

				threadsData = m_mongoMgr.find(query, projection, orderBy,
						start, limit, collection, sortingOrderConfig);

			}

			// A null result from find gives success false with neither data nor count keys.
			responseObject.put("success", threadsData != null);

			if (threadsData != null) {
				responseObject.put("data", threadsData);
				responseObject.put("count", count);
			}

		} catch (Exception ex) {
			// Failure reports the exception text as errMsg with count 0 and an empty data list,
			// since threadsData is only replaced by the find calls.
			responseObject.put("success", false);
			responseObject.put("errMsg", ex.toString());
			responseObject.put("data", threadsData);
			responseObject.put("count", 0);
		}
		event.getWriter().print(responseObject.toString());

	}

	/**
	 * Runs each query object of qryList in turn and answers all their results together. Each entry
	 * may carry its own query, projection, sortBy, start, limit and collection, defaulting to
	 * empty objects, -1 and "thread". With isSingleArray true the rows of all queries are
	 * flattened into one list in qryList order; with false each query adds one nested list, so two
	 * queries give [[...],[...]]. If an entry fails, rows from earlier entries are still returned,
	 * with success false and errMsg.
	 */
	public void multipleFetchData(ActionEvent event) throws Exception {
		BasicDBObject responseObj = new BasicDBObject();
		BasicDBList dataList = new BasicDBList();
		boolean isSingleArray = true;
		boolean success = false;
		try {
			BasicDBList qryList = new BasicDBList();
			qryList = event.getBasicDBList("qryList");
			isSingleArray = event.getBoolean("isSingleArray");
			for (Object object : qryList) {
				BasicDBObject dataObj = (BasicDBObject) object;
				BasicDBObject query = (BasicDBObject) (dataObj.get("query") == null ? new BasicDBObject()
						: dataObj.get("query"));
				// isTrash false is added to every entry's query whatever its collection, so
				// documents that have no isTrash field do not match here.
				query = query.append("isTrash", false);
				BasicDBObject projection = (BasicDBObject) (dataObj
						.get("projection") == null ? new BasicDBObject()
						: dataObj.get("projection"));
				BasicDBList sortBy = (BasicDBList) (dataObj.get("sortBy") == null ? new BasicDBList()
						: dataObj.get("sortBy"));
				int start = (dataObj.get("start") == null ? -1 : dataObj
						.getInt("start"));
				int limit = (dataObj.get("limit") == null ? -1 : dataObj
						.getInt("limit"));
				// BasicDBObject.getString gives null for a missing key, so an entry without
				// collection reads from "thread".
				String collection = (dataObj.getString("collection") == null ? "thread"
						: dataObj.getString("collection"));
				BasicDBList locList = new BasicDBList();

				HttpSession session = event.getSession(false);

				if (isSingleArray) {
					// orderBy is passed as null in this handler, and sortBy carries the entry's
					// sort order.
					locList = m_mongoMgr.find(query, projection, null, start,
							limit, collection, sortBy, session);
					Iterator itr = locList.iterator();
					while (itr.hasNext()) {
						dataList.add(itr.next());
					}
				} else {
					BasicDBList dtList = new BasicDBList();
					dtList = m_mongoMgr.find(query, projection, null, start,
							limit, collection, sortBy, session);

					dataList.add(dtList);

				}

			}

			success = true;
		} catch (Exception ex) {
			responseObj.put("errMsg", ex.toString());
		}

		responseObj.put("data", dataList);
		responseObj.put("success", success);
		event.getWriter().print(responseObj.toString());
	}

	/**
	 * Creates a box: first the parent thread through saveParentThread, then child threads for each
	 * entry of boxDetails.childDetails, then writes the children's summaries into the parent's
	 * configData.childThreads and runs BoxHandleExecutor's post ON_THREAD_CREATED handler. Each
	 * child body is built by UtilityManager.getThreadBody and handed to saveChildThread through
	 * the event parameter childThreadObj, which is overwritten before every child save. The answer
	 * is printed only when responseRequired is "Yes" or absent, and is returned in every case.
	 */
	public JSONObject saveBoxThread(ActionEvent event) throws Exception {
		JSONObject responseObject = new JSONObject();

		try {
			// A parent that fails permission, uniqueness or insert ends the work here; its failure
			// answer is returned and printed unchanged and no child is created.
			responseObject = saveParentThread(event);
			if (responseObject.getBoolean("success")) {
				BasicDBObject boxDetails = event
						.getBasicDBObject("boxDetails");
				BasicDBList childDetails = (BasicDBList) boxDetails
						.get("childDetails");
				BasicDBObject dataAttribute = (BasicDBObject) boxDetails
						.get("dataAttribute");
				BasicDBObject replicationConfig = (BasicDBObject) boxDetails
						.get("replicationConfig");
				// Maps a child bundleId to fields that are copied into that child's recentData.
				BasicDBObject childThreadRecentData = event
						.getBasicDBObject("childThreadRecentData");

				BasicDBList childConfig = new BasicDBList();
				for (Object obj : childDetails) {
					BasicDBObject bundleDetails = (BasicDBObject) obj;
					String bundleId = bundleDetails.getString("bundleId");
					// templateId arrives as text in childDetails; a non-numeric value throws, and
					// the outer catch then answers success false although the parent is already
					// stored.
					int templateId = Integer.parseInt(bundleDetails
							.getString("templateId"));
					String templateName = bundleDetails
							.getString("templateName");
					String displayName = bundleDetails.getString("displayName");
					String ownerIdStr = responseObject.getString("ownerIdStr");

					// Each child starts a fresh recentData whose parentId links it to the new
					// parent; parent 5001 gives {parentId:5001} before copied and looked-up fields
					// are added.
					BasicDBObject recentData = new BasicDBObject().append(
							"parentId", responseObject.getInt("threadId"));
					if (childThreadRecentData != null) {

						BasicDBObject currentChildThreadRecentData = (BasicDBObject) (childThreadRecentData
								.get(bundleId) == null ? new BasicDBObject()
								: childThreadRecentData.get(bundleId));
						Set childKeySets = currentChildThreadRecentData
								.keySet();

						for (Object key : childKeySets) {
							recentData.append((String) key,
									currentChildThreadRecentData.get(key));
						}
					}
					// dataAttribute maps a bundleId to {field: "bundle.parentKey.key"} pulls.
					// Example: {region: "12.recentData.region"} finds one thread of bundle 12 in
					// "thread", projects recentData and copies its region into this child's
					// recentData as region, or an empty string when that thread has none. The
					// query carries only bundleId, so the value comes from whichever matching
					// thread findOne returns.
					BasicDBObject singleDataAttr = (!dataAttribute
							.equals(new BasicDBObject()) ? (BasicDBObject) dataAttribute
							.get(bundleId) : new BasicDBObject());
					Set<String> keys = singleDataAttr.keySet();
					for (String key : keys) {
						String value = singleDataAttr.getString(key);
						// value format: bundleId.parentKey.key
						String[] result = value.split("\\.");

						// Values with fewer than three dot-separated parts throw on these array
						// reads and end in the outer catch.
						int searchBundle = Integer.parseInt(result[0]);
						String searchParentKey = result[1];
						String searchKey = result[2];

						BasicDBObject qry = new BasicDBObject().append(
								"bundleId", searchBundle);
						BasicDBObject projection = new BasicDBObject().append(
								searchParentKey, 1).append("_id", -1);
						BasicDBObject getData = m_mongoMgr
								.findOne(qry, projection, "thread");
						BasicDBObject data = (BasicDBObject) getData
								.get(searchParentKey);
						Object val = (data.get(searchKey) == null ? ""
								: data.get(searchKey));
						recentData.append(key, val);

					}

					// for replication config
					BasicDBObject childResObj = new BasicDBObject();
					BasicDBObject repChildResObj = new BasicDBObject();
					// replicationConfig keys read "childBundle.x.childKey" and values
					// "ownerBundle.parentKey.ownerKey"; a key naming this child's bundle turns it
					// into one child per element of a list held by the new parent. repBundle
					// records whether any key names this bundle, so a replicated bundle never also
					// gets a plain child from the else-if branch below.
					if (replicationConfig != null
							&& !replicationConfig.equals(new BasicDBObject())) {

						Set<String> repKeys = replicationConfig.keySet();
						boolean repBundle = false;
						for (String repKey : repKeys) {
							if (bundleId.equals(repKey.split("\\.")[0]))
								repBundle = true;
						}
						for (String key : repKeys) {
							String[] childInfo = key.split("\\.");
							System.out.println("\n\n\n\n\n" + bundleId
									+ "=-------------------------="
									+ childInfo[0]);
							System.out.println("\n\n\n\n\n" + bundleId
									+ "=-------------------------="
									+ childInfo[0]);
							// For a key naming this child's bundle the list is read from the newly
							// stored parent itself, matched by the owner bundle and the new
							// thread's id, under parentKey.ownerKey.
							if (bundleId.equals(childInfo[0])) {
								String[] ownerInfo = replicationConfig
										.getString(key).split("\\.");
								int ownerSearchBundle = Integer
										.parseInt(ownerInfo[0]);
								String ownerSearchParentKey = ownerInfo[1];
								String ownerSearchKey = ownerInfo[2];
								String childSearchKey = childInfo[2];
								BasicDBObject qry = new BasicDBObject().append(
										"bundleId", ownerSearchBundle).append(
										"id", responseObject.getInt("threadId"));
								BasicDBObject projection = new BasicDBObject()
										.append(ownerSearchParentKey, 1).append(
												"_id", -1);
								BasicDBObject getData = m_mongoMgr
										.findOne(qry, projection, "thread");
								BasicDBObject data = (BasicDBObject) getData
										.get(ownerSearchParentKey);
								BasicDBList val = (BasicDBList) (data
										.get(ownerSearchKey) == null ? "" : data
										.get(ownerSearchKey));

								// one child thread per value
								String firstId = null;
								BasicDBList idList = new BasicDBList();
								// One child per list element, each getting only its own element as
								// a one-item list under childKey. Example: ["u1","u2","u3"]
								// creates three children with ["u1"], ["u2"], ["u3"]; the first
								// child's id becomes the summary id and the other two go to
								// replicaList. The same recentData object is reused and its
								// childKey entry overwritten on each pass, and an empty list
								// creates no child and leaves the summary id null.
								for (int i = 0; i < val.size(); i++) {
									BasicDBList newUserList = new BasicDBList();
									newUserList.add(val.get(i));
									recentData.append(childSearchKey,
											newUserList);

									BasicDBObject threadObj = UtilityManager
											.getThreadBody(event, Integer
													.parseInt(bundleId),
													templateId, templateName,
													ownerIdStr, recentData);
									event.setParameter("childThreadObj",
											threadObj.toString());
									repChildResObj = saveChildThread(event);
									if (i == 0) {
										firstId = repChildResObj
												.getString("threadId");
									} else {
										idList.add(repChildResObj
												.getString("threadId"));
									}

								}

								// Summary for a replicated bundle; the ids come from the threadId
								// that saveChildThread returns, read here as text.
								BasicDBObject configObj = new BasicDBObject();
								configObj.append("id", firstId);
								configObj.append("replicaList", idList);
								configObj.append("bundleId", bundleId);
								configObj.append("isTrash", false);
								configObj.append("replication", true);
								configObj.append("displayName", displayName);
								configObj.append("disabled", false);
								configObj.append("hidden", false);
								childConfig.add(configObj);
							} else if (!repBundle && childResObj.isEmpty()) {

								BasicDBObject threadObj = UtilityManager
										.getThreadBody(event,
												Integer.parseInt(bundleId),
												templateId, templateName,
												ownerIdStr, recentData);
								event.setParameter("childThreadObj",
										threadObj.toString());
								childResObj = saveChildThread(event);
								BasicDBObject configObj = new BasicDBObject();
								configObj.append("id",
										childResObj.getString("threadId"));
								configObj.append("bundleId", bundleId);
								configObj.append("isTrash", false);
								configObj.append("replication", false);
								configObj.append("displayName", displayName);
								childConfig.add(configObj);

							}

						}
					} else {
						// Without replicationConfig each childDetails entry yields exactly one
						// plain child, enabled and not hidden.
						BasicDBObject threadObj = UtilityManager.getThreadBody(
								event, Integer.parseInt(bundleId), templateId,
								templateName, ownerIdStr, recentData);
						event.setParameter("childThreadObj",
								threadObj.toString());
						childResObj = saveChildThread(event);
						BasicDBObject configObj = new BasicDBObject();
						configObj.append("id",
								childResObj.getString("threadId"));
						configObj.append("bundleId", bundleId);
						configObj.append("isTrash", false);
						configObj.append("replication", false);
						configObj.append("displayName", displayName);
						configObj.append("disabled", false);
						configObj.append("hidden", false);
						childConfig.add(configObj);

					}
				}

				// updating parent

				String parentBundleId = Integer.toString(responseObject
						.getInt("bundleId"));

				// The parent's threadId is read back as text and parsed, since saveParentThread
				// put the Thread's id into its JSON answer.
				DBObject match = new BasicDBObject().append("id",
						Integer.parseInt(responseObject.getString("threadId")));
				BasicDBObject set = new BasicDBObject();
				BasicDBObject update = new BasicDBObject();
				// parent data attributes
				BasicDBObject singleDataAttr = (!dataAttribute
						.equals(new BasicDBObject()) ? (BasicDBObject) dataAttribute
						.get(parentBundleId) : new BasicDBObject());
				// The parent gets its own dataAttribute pulls, keyed by its bundleId as text,
				// written as recentData.<field> dot paths so the rest of its stored recentData is
				// kept.
				Set<String> keys = singleDataAttr.keySet();
				for (String key : keys) {
					String value = singleDataAttr.getString(key);
					// value format: bundleId.parentKey.key
					String[] result = value.split("\\.");

					int searchBundle = Integer.parseInt(result[0]);
					String searchParentKey = result[1];
					String searchKey = result[2];

					BasicDBObject qry = new BasicDBObject().append("bundleId",
							searchBundle);
					BasicDBObject projection = new BasicDBObject().append(
							searchParentKey, 1).append("_id", -1);
					BasicDBObject getData = m_mongoMgr.findOne(
							qry, projection, "thread");
					BasicDBObject data = (BasicDBObject) getData
							.get(searchParentKey);
					Object val = (data.get(searchKey) == null ? "" : data
							.get(searchKey));
					update.append("recentData." + key, val);

				}

				// configData is replaced as a whole by {childThreads: [...]}, so other configData
				// fields the template stored are overwritten in the database; modifiedOn is
				// refreshed by the same update.
				update.append("configData",
						new BasicDBObject().append("childThreads", childConfig));
				update.append("modifiedOn", new Date());
				set.put("$set", update);
				boolean updated = MongoDBManager.getInstance().update(match,
						set, false, false, "thread");
				responseObject.put("UpdateParentThread", updated);

				// The in-memory parent returned by saveParentThread receives the same childThreads
				// list while keeping the rest of its configData, and is converted through its JSON
				// text into a BasicDBObject for the box post handler.
				JSONObject threadObj = (JSONObject) responseObject
						.get("threadeObj");
				BasicDBObject threadConfigObj = (BasicDBObject) threadObj
						.get("configData");
				threadConfigObj.put("childThreads", childConfig);
				threadObj.put("configData", threadConfigObj);

				BasicDBObject thrdObj = new BasicDBObject();
				thrdObj = BasicDBObject.parse(threadObj
						.toString());
				BoxHandleExecutor.processForHandler(thrdObj, IHandler.ON_THREAD_CREATED,
						threadObj.getInt("templateId") + "", event, "post");

			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception after the parent insert leaves the parent and any children already
			// saved in the database while the answer reports success false.
			responseObject.put("success", false);
		}
		System.out.println("Finally parent Response ---------->"
				+ responseObject);

		// Only the exact text "Yes" prints the answer; "yes", "No" or any other value suppresses
		// it, while the object is still returned.
		String responseRequired = event.getParameter("responseRequired") != null ? event
				.getParameter("responseRequired") : "Yes";
		if (responseRequired.equals("Yes"))
			event.getWriter().print(responseObject.toString());
		return responseObject;

	}

	/**
	 * Builds a thread from the template JSON, inserts it and returns the outcome without printing.
	 * It follows saveThread's steps but also sets boxId, always runs the handlers, and returns
	 * ownerIdStr, recentData as text, bundleId and the Thread itself under threadeObj, which
	 * saveBoxThread needs to create and link the children.
	 */
	public JSONObject saveParentThread(ActionEvent event) throws Exception {
		JSONObject responseObject = new JSONObject();
		// Permission is checked for action "add" against the request's bundleId;
		// checkThreadPermission grants org admins and otherwise tests the session's bundleInfo
		// entries.
		JSONObject updateMessageObj = checkThreadPermission(event, "add");
		boolean permissionFlag = Boolean.class.cast(updateMessageObj
				.get("permissionFlag"));
		String hasUnique = "";
		BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList"));
		if (permissionFlag) {
			// Uniqueness is checked only when uniqueQueryList is non-empty; an empty answer lets
			// the save go on, any other text becomes the msg of a failed answer.
			hasUnique = uniqueQueryList.equals(new BasicDBList()) ? ""
					: service.checkUniqueness(event, "insert");
			if (hasUnique.equals("")) {

				int bundleId = event.getInt("bundleId");
				int boxId = event.getInt("boxId");
				ObjectMapper mapper = new ObjectMapper();
				// The template is parsed twice: the org.json object answers has() checks, while
				// the Jackson tree supplies the values and the raw JSON text of nested parts.
				JSONObject obj = new JSONObject(
						event.getParameter("template"));
				JsonParser jp = mapper.getJsonFactory().createJsonParser(
						event.getParameter("template"));
				JsonNode node = jp.readValueAsTree();
				HttpSession session = event.getSession(false);

				// The session must hold userProfileInfo whose text parses as JSON with idStr, name
				// and primaryEmailId; the thread's owner fields come from it.
				JSONObject senderProfile = new JSONObject(
						session.getAttribute("userProfileInfo").toString());

				String ownerIdStr = senderProfile.getString("idStr");
				String ownerNameStr = senderProfile.getString("name");
				// Fetch owner Email Id
				String ownerEmailStr = senderProfile.getString("primaryEmailId");

				// The id is drawn from the thread_id_seq sequence before anything else, so inbox
				// messages, handlers and recentData can all use it before the insert.
				Thread threadeObj = new Thread();
				// Getting sequence next value for auto increment
				threadeObj.setId(m_mongoMgr
						.getSequenceNextVal("thread_id_seq"));
				threadeObj.setBoxId(boxId);
				// Template to thread mapping: title→text, about→description, id→templateId,
				// name→templateName, infoData→recentData, with configData, documents and
				// dashboards copied as parsed JSON; absent parts become empty strings, lists or
				// objects.
				String title = (obj.has("title") ? node.get("title")
						.getValueAsText() : "");
				threadeObj.setText(title);
				// isTrash and active come from request parameters, not the template; absent or
				// empty they default to false and true.
				threadeObj.setTrash((event.getString("isTrash") != null && !event
						.getString("isTrash").equals("")) ? event
						.getBoolean("isTrash") : false);
				threadeObj.setActive((event.getString("active") != null && !event
						.getString("active").equals("")) ? event
						.getBoolean("active") : true);

				threadeObj
						.setDescription((obj.has("about") ? node.get("about")
								.getValueAsText() : ""));
				// A template without id makes Integer.parseInt("") throw, so every template needs
				// a numeric id.
				threadeObj.setTemplateId(Integer.parseInt(obj.has("id") ? node
						.get("id").getValueAsText() : ""));
				threadeObj.setTemplateName((obj.has("name") ? node.get("name")
						.getValueAsText() : ""));
				threadeObj
						.setDocuments((DBObject) JSON
								.parse((obj.has("documents") ? node.get(
										"documents").toString()
										: new BasicDBList().toString())));
				threadeObj
						.setDashboards((DBObject) JSON
								.parse((obj.has("dashboards") ? node.get(
										"dashboards").toString()
										: new BasicDBList().toString())));
				threadeObj
						.setRecentData((DBObject) JSON.parse((obj
								.has("infoData") ? node.get("infoData")
								.toString() : new BasicDBObject().toString())));
				threadeObj
						.setCofigData((DBObject) JSON
								.parse((obj.has("configData") ? node.get(
										"configData").toString()
										: new BasicDBObject().toString())));
				// singleTon and isPublicThread default to true when the template leaves them out.
				threadeObj.setSingleTon(Boolean.parseBoolean((obj
						.has("singleTon") ? node.get("singleTon")
						.getValueAsText() : "true")));

				threadeObj.setOwnerId(ownerIdStr);
				threadeObj.setOwnerName(ownerNameStr);
				threadeObj.setOwnerEmail(ownerEmailStr);
				threadeObj.setPublicThread(obj.has("isPublicThread") ? node
						.get("isPublicThread").getBooleanValue() : true);

				threadeObj.setBundleId(bundleId);

				// The recipients list starts empty and is filled in place by manageRecipients with
				// each address that matches a user.
				BasicDBList threadRecipients = new BasicDBList();
				threadeObj.setRecipients(threadRecipients);

				String recipientsStr = (obj.has("recipients") ? node
						.get("recipients").getValueAsText() : "");
				// recipients is one comma-separated string: "a, b" splits into two entries that
				// manageRecipients trims; an empty string sends no messages.
				String[] recipientsArr = (recipientsStr.length() != 0) ? recipientsStr
						.split(",") : new String[] {};

				if (recipientsArr.length > 0) {
					ArrayNode users = manageRecipients(threadeObj,
							recipientsArr);

					sendNewThreadMessage(event, users, threadeObj);
				}
				BasicDBObject recentData = (BasicDBObject) threadeObj
						.get("recentData");
				// createdAt is the creation time as ISO text in GMT, taken from the iso field of
				// UtilityManager's answer.
				recentData
						.append("createdAt",
								UtilityManager
										.getCurrentDateTimeInGMT_ISO_format()
										.getString("iso"));
				threadeObj.setRecentData(recentData);
				// The pre handler sees the thread before modifiedOn, the id entry in recentData,
				// sanitizing and the insert are applied.
				HandleExecutor.processForHandler(threadeObj, IHandler.ON_THREAD_CREATED,
						threadeObj.getTemplateId() + "", event, "pre");

				threadeObj.append("modifiedOn", new Date());
				// recentData also records the thread's own id, set before sanitizing so it is
				// stored with the thread.
				recentData.put("bramezoUID", threadeObj.getId());
				// Sanitizing rules are cached per template in the static
				// UtilityManager.setSanitizeData, keyed by the template id as text (template 300 →
				// "300"); setHtmlSanitizeData loads the entry when this template has none or the
				// whole cache is empty, and all the save methods share that cache.
				BasicDBObject sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
						.get(threadeObj.getTemplateId() + "");
				UtilityManager umanager = new UtilityManager();
				if (UtilityManager.setSanitizeData.equals(new BasicDBObject())
						|| sanitizeData == null) {

					umanager.setHtmlSanitizeData(threadeObj.getTemplateId()
							+ "");
					sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
							.get(threadeObj.getTemplateId() + "");

				}

				// When the template's rules ask for it, recentData is replaced by
				// getSanitizeData's result limited to the allowedTag list, and that result is what
				// gets stored.
				if (sanitizeData.getBoolean("isHtmlSanitizeRequired")) {

					recentData = umanager.getSanitizeData(recentData,
							(BasicDBList) sanitizeData.get("allowedTag"));

				}
				threadeObj.setRecentData(recentData);

				// Only for bundle 116 with template 400001, recentData also records the creator's
				// primary email as createdBy.
				if (threadeObj.getBundleId() == 116
						&& threadeObj.getTemplateId() == 400001) {
					recentData.put("createdBy", senderProfile.get("primaryEmailId"));
					threadeObj.setRecentData(recentData);
				}

				// The post handler runs after the insert whether or not saveStatus is true.
				boolean saveStatus = m_mongoMgr.insertIntoCollection(
						m_collectionName, threadeObj);
				HandleExecutor.processForHandler(threadeObj, IHandler.ON_THREAD_CREATED,
						threadeObj.getTemplateId() + "", event, "post");
				// The whole Thread object is returned under threadeObj for saveBoxThread.
				responseObject.put("threadId", threadeObj.get("id"));
				responseObject.put("ownerIdStr", ownerIdStr);
				responseObject.put("recentData",
						threadeObj.getRecentData().toString());
				responseObject.put("bundleId", bundleId);
				responseObject.put("threadeObj", threadeObj);
				responseObject.put("success", saveStatus);
			} else {
				responseObject.put("success", false);
				responseObject.put("msg", hasUnique);
			}
		} else {
			responseObject.put("success", false);
			responseObject.put("msg", "Permission Denied");
		}
		return responseObject;
	}

	/**
	 * Inserts one child thread whose body was already built and placed in the childThreadObj
	 * parameter, as saveBoxThread does; no template is parsed here. Permission is checked for
	 * "add" against the event's bundleId, which saveBoxThread leaves as the request sent it, so
	 * children are authorised against that bundle rather than their own.
	 */
	public BasicDBObject saveChildThread(ActionEvent event) throws Exception {
		// Children are stored inactive unless activeChildThread is sent, in which case its value
		// decides.
		boolean activeChildThread = event.getString("activeChildThread") != null ? event
				.getBoolean("activeChildThread") : false;
		BasicDBObject responseObject = new BasicDBObject();
		JSONObject updateMessageObj = checkThreadPermission(event, "add");
		boolean permissionFlag = Boolean.class.cast(updateMessageObj
				.get("permissionFlag"));
		String hasUnique = "";
		BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList"));
		if (permissionFlag) {
			hasUnique = uniqueQueryList.equals(new BasicDBList()) ? ""
					: service.checkUniqueness(event, "insert");
			if (hasUnique.equals("")) {

				int bundleId = event.getInt("bundleId");
				int boxId = event.getInt("boxId");
				ObjectMapper mapper = new ObjectMapper();
				BasicDBObject childThreadObj = event
						.getBasicDBObject("childThreadObj");

				HttpSession session = event.getSession(false);

				JSONObject senderProfile = new JSONObject(
						session.getAttribute("userProfileInfo").toString());
				// As for parent threads, the pre handler runs before the id entry, sanitizing and
				// insert, and the post handler runs after the insert.
				HandleExecutor.processForHandler(childThreadObj, IHandler.ON_THREAD_CREATED,
						childThreadObj.getInt("templateId") + "", event, "pre");

				BasicDBObject recentData = (BasicDBObject) childThreadObj
						.get("recentData");

				// The child's own id is written into recentData as text read from the body's id
				// field.
				recentData.put("bramezoUID", childThreadObj.getString("id"));
				BasicDBObject sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
						.get(childThreadObj.getInt("templateId") + "");
				UtilityManager umanager = new UtilityManager();
				if (UtilityManager.setSanitizeData.equals(new BasicDBObject())
						|| sanitizeData == null) {
					umanager.setHtmlSanitizeData(childThreadObj
							.getInt("templateId") + "");
					sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
							.get(childThreadObj.getInt("templateId") + "");

				}

				if (sanitizeData.getBoolean("isHtmlSanitizeRequired")) {

					recentData = umanager.getSanitizeData(recentData,
							(BasicDBList) sanitizeData.get("allowedTag"));

				}

				// recentData, active and boxId set here override whatever the body carried.
				childThreadObj.put("recentData", recentData);
				childThreadObj.put("active", activeChildThread);
				childThreadObj.put("boxId", boxId);

				boolean saveStatus = m_mongoMgr.insertIntoCollection(
						m_collectionName, childThreadObj);
				HandleExecutor.processForHandler(childThreadObj, IHandler.ON_THREAD_CREATED,
						childThreadObj.getInt("templateId") + "", event, "post");
				// saveBoxThread reads threadId from this answer to build the childThreads
				// summaries.
				responseObject.put("threadId", childThreadObj.get("id"));
				responseObject.put("success", saveStatus);
			} else {
				responseObject.put("success", false);
				responseObject.put("msg", hasUnique);
			}
		} else {
			responseObject.put("success", false);
			responseObject.put("msg", "Permission Denied");
		}
		return responseObject;
	}

	/**
	 * Main single-thread create: follows saveParentThread's steps without a boxId and adds three
	 * switches read from parameters. httpResponseDisabled suppresses the printed answer,
	 * handlerDisabled skips both pre and post handlers, and autoScrubbing "true" in any case reads
	 * bundleId through getString and parseInt instead of getInt. The answer holds the stored
	 * thread as data with its id and bundleId and is also returned, which saveMultipleThreads and
	 * saveModifiedOrgHierarchy rely on.
	 */
	public JSONObject saveThread(ActionEvent event) throws Exception {
		JSONObject responseObject = new JSONObject();
		// Boolean.parseBoolean(null) is false, so when the flags are absent the answer is printed
		// and handlers run.
		boolean httpResponseDisabled = Boolean.parseBoolean(event
				.getString("httpResponseDisabled"));
		// for handler disabled
		boolean handlerDisabled = Boolean.parseBoolean(event
				.getString("handlerDisabled"));
		JSONObject updateMessageObj = checkThreadPermission(event, "add");
		boolean permissionFlag = Boolean.class.cast(updateMessageObj
				.get("permissionFlag"));
		String hasUnique = "";
		BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList"));

		String autoScrubbing = "";
		autoScrubbing = (event.getParameter("autoScrubbing") != null ? event
				.getParameter("autoScrubbing") : "");

		if (permissionFlag) {
			int bundleId = 0;
			hasUnique = uniqueQueryList.equals(new BasicDBList()) ? ""
					: service.checkUniqueness(event, "insert");
			if (hasUnique.equals("")) {

				if (autoScrubbing.equalsIgnoreCase("true")) {
					// bundle id is read as a string here
					bundleId = Integer.parseInt(event.getString("bundleId"));
					System.out
							.println("bundleId inside the save thread method is"
									+ bundleId);
				} else {
					bundleId = event.getInt("bundleId");
				}

				ObjectMapper mapper = new ObjectMapper();
				JSONObject obj = new JSONObject(
						event.getParameter("template"));
				JsonParser jp = mapper.getJsonFactory().createJsonParser(
						event.getParameter("template"));
				JsonNode node = jp.readValueAsTree();
				HttpSession session = event.getSession(false);

				JSONObject senderProfile = new JSONObject(
						session.getAttribute("userProfileInfo").toString());

				String ownerIdStr = senderProfile.getString("idStr");
				String ownerNameStr = senderProfile.getString("name");
				// Fetch owner Email Id
				String ownerEmailStr = senderProfile.getString("primaryEmailId");

				Thread threadeObj = new Thread();
				// Getting sequence next value for auto increment
				threadeObj.setId(m_mongoMgr
						.getSequenceNextVal("thread_id_seq"));
				String title = (obj.has("title") ? node.get("title")
						.getValueAsText() : "");
				threadeObj.setText(title);
				threadeObj.setTrash((event.getString("isTrash") != null && !event
						.getString("isTrash").equals("")) ? event
						.getBoolean("isTrash") : false);
				threadeObj.setActive((event.getString("active") != null && !event
						.getString("active").equals("")) ? event
						.getBoolean("active") : true);

				threadeObj
						.setDescription((obj.has("about") ? node.get("about")
								.getValueAsText() : ""));
				threadeObj.setTemplateId(Integer.parseInt(obj.has("id") ? node
						.get("id").getValueAsText() : ""));
				threadeObj.setTemplateName((obj.has("name") ? node.get("name")
						.getValueAsText() : ""));
				threadeObj
						.setDocuments((DBObject) JSON
								.parse((obj.has("documents") ? node.get(
										"documents").toString()
										: new BasicDBList().toString())));
				threadeObj
						.setDashboards((DBObject) JSON
								.parse((obj.has("dashboards") ? node.get(
										"dashboards").toString()
										: new BasicDBList().toString())));
				threadeObj
						.setRecentData((DBObject) JSON.parse((obj
								.has("infoData") ? node.get("infoData")
								.toString() : new BasicDBObject().toString())));
				threadeObj
						.setCofigData((DBObject) JSON
								.parse((obj.has("configData") ? node.get(
										"configData").toString()
										: new BasicDBObject().toString())));
				threadeObj.setSingleTon(Boolean.parseBoolean((obj
						.has("singleTon") ? node.get("singleTon")
						.getValueAsText() : "true")));

				threadeObj.setOwnerId(ownerIdStr);
				threadeObj.setOwnerName(ownerNameStr);
				threadeObj.setOwnerEmail(ownerEmailStr);
				threadeObj.setPublicThread(obj.has("isPublicThread") ? node
						.get("isPublicThread").getBooleanValue() : true);

				threadeObj.setBundleId(bundleId);

				BasicDBList threadRecipients = new BasicDBList();
				threadeObj.setRecipients(threadRecipients);

				String recipientsStr = (obj.has("recipients") ? node
						.get("recipients").getValueAsText() : "");
				String[] recipientsArr = (recipientsStr.length() != 0) ? recipientsStr
						.split(",") : new String[] {};

				if (recipientsArr.length > 0) {
					ArrayNode users = manageRecipients(threadeObj,
							recipientsArr);

					sendNewThreadMessage(event, users, threadeObj);
				}
				BasicDBObject recentData = (BasicDBObject) threadeObj
						.get("recentData");
				recentData
						.append("createdAt",
								UtilityManager
										.getCurrentDateTimeInGMT_ISO_format()
										.getString("iso"));
				threadeObj.setRecentData(recentData);

				if (!handlerDisabled) {
					HandleExecutor.processForHandler(threadeObj, IHandler.ON_THREAD_CREATED,
							threadeObj.getTemplateId() + "", event, "pre");

				}
				threadeObj.append("modifiedOn", new Date());
				recentData.put("bramezoUID", threadeObj.getId());
				BasicDBObject sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
						.get(threadeObj.getTemplateId() + "");
				UtilityManager umanager = new UtilityManager();
				if (UtilityManager.setSanitizeData.equals(new BasicDBObject())
						|| sanitizeData == null) {

					umanager.setHtmlSanitizeData(threadeObj.getTemplateId()
							+ "");
					sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
							.get(threadeObj.getTemplateId() + "");

				}

				if (sanitizeData.getBoolean("isHtmlSanitizeRequired")) {

					recentData = umanager.getSanitizeData(recentData,
							(BasicDBList) sanitizeData.get("allowedTag"));

				}
				threadeObj.setRecentData(recentData);

				if (threadeObj.getBundleId() == 116
						&& threadeObj.getTemplateId() == 400001) {
					recentData.put("createdBy", senderProfile.get("primaryEmailId"));
					threadeObj.setRecentData(recentData);
				}

				boolean saveStatus = m_mongoMgr.insertIntoCollection(
						m_collectionName, threadeObj);

				if (!handlerDisabled) {

					HandleExecutor.processForHandler(threadeObj, IHandler.ON_THREAD_CREATED,
							threadeObj.getTemplateId() + "", event, "post");
				}

				// data holds the Thread as built, with sanitized recentData and the sequence id.
				responseObject.put("data", threadeObj);
				responseObject.put("threadId", threadeObj.get("id"));
				responseObject.put("bundleId", threadeObj.getBundleId());
				responseObject.put("success", saveStatus);
			} else {
				responseObject.put("data", new BasicDBObject());
				responseObject.put("success", false);
				responseObject.put("msg", hasUnique);
			}
		} else {
			responseObject.put("data", new BasicDBObject());
			responseObject.put("success", false);
			responseObject.put("msg", "Permission Denied");
		}
		if (!httpResponseDisabled) {
			event.getWriter().print(responseObject.toString());
		}

		return responseObject;
	}

	// Saves a thread into the collection named by the "collection" parameter
	public JSONObject saveCustomCollectionThread(ActionEvent event)
			throws Exception {
		// The id comes from a sequence named after the collection, e.g. "orders" →
		// "orders_id_seq", and the collection is also passed to the uniqueness check; template
		// mapping and the two switches match saveThread. Unlike saveThread no createdAt is added,
		// and the pre handler runs before recentData is read for sanitizing.
		JSONObject responseObject = new JSONObject();

		boolean httpResponseDisabled = Boolean.parseBoolean(event
				.getString("httpResponseDisabled"));
		// for handler disabled
		boolean handlerDisabled = Boolean.parseBoolean(event
				.getString("handlerDisabled"));

		String customCollection = event.getString("collection");

		JSONObject updateMessageObj = checkThreadPermission(event, "add");
		boolean permissionFlag = Boolean.class.cast(updateMessageObj
				.get("permissionFlag"));
		String hasUnique = "";
		BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList"));
		if (permissionFlag) {
			hasUnique = uniqueQueryList.equals(new BasicDBList()) ? ""
					: service.checkUniqueness(event, "insert",
							customCollection);
			if (hasUnique.equals("")) {

				int bundleId = event.getInt("bundleId");
				ObjectMapper mapper = new ObjectMapper();
				JSONObject obj = new JSONObject(
						event.getParameter("template"));
				JsonParser jp = mapper.getJsonFactory().createJsonParser(
						event.getParameter("template"));
				JsonNode node = jp.readValueAsTree();
				HttpSession session = event.getSession(false);

				JSONObject senderProfile = new JSONObject(
						session.getAttribute("userProfileInfo").toString());

				String ownerIdStr = senderProfile.getString("idStr");
				String ownerNameStr = senderProfile.getString("name");
				// Fetch owner Email Id
				String ownerEmailStr = senderProfile.getString("primaryEmailId");

				Thread threadeObj = new Thread();
				// Getting sequence next value for auto increment
				threadeObj.setId(m_mongoMgr.getSequenceNextVal(customCollection
						+ "_id_seq", true));
				String title = (obj.has("title") ? node.get("title")
						.getValueAsText() : "");
				threadeObj.setText(title);
				threadeObj.setTrash((event.getString("isTrash") != null && !event
						.getString("isTrash").equals("")) ? event
						.getBoolean("isTrash") : false);
				threadeObj.setActive((event.getString("active") != null && !event
						.getString("active").equals("")) ? event
						.getBoolean("active") : true);

				threadeObj
						.setDescription((obj.has("about") ? node.get("about")
								.getValueAsText() : ""));
				threadeObj.setTemplateId(Integer.parseInt(obj.has("id") ? node
						.get("id").getValueAsText() : ""));
				threadeObj.setTemplateName((obj.has("name") ? node.get("name")
						.getValueAsText() : ""));
				threadeObj
						.setDocuments((DBObject) JSON
								.parse((obj.has("documents") ? node.get(
										"documents").toString()
										: new BasicDBList().toString())));
				threadeObj
						.setDashboards((DBObject) JSON
								.parse((obj.has("dashboards") ? node.get(
										"dashboards").toString()
										: new BasicDBList().toString())));
				threadeObj
						.setRecentData((DBObject) JSON.parse((obj
								.has("infoData") ? node.get("infoData")
								.toString() : new BasicDBObject().toString())));
				threadeObj
						.setCofigData((DBObject) JSON
								.parse((obj.has("configData") ? node.get(
										"configData").toString()
										: new BasicDBObject().toString())));
				threadeObj.setSingleTon(Boolean.parseBoolean((obj
						.has("singleTon") ? node.get("singleTon")
						.getValueAsText() : "true")));

				threadeObj.setOwnerId(ownerIdStr);
				threadeObj.setOwnerName(ownerNameStr);
				threadeObj.setOwnerEmail(ownerEmailStr);
				threadeObj.setPublicThread(obj.has("isPublicThread") ? node
						.get("isPublicThread").getBooleanValue() : true);

				threadeObj.setBundleId(bundleId);

				BasicDBList threadRecipients = new BasicDBList();
				threadeObj.setRecipients(threadRecipients);

				String recipientsStr = (obj.has("recipients") ? node
						.get("recipients").getValueAsText() : "");
				String[] recipientsArr = (recipientsStr.length() != 0) ? recipientsStr
						.split(",") : new String[] {};

				if (recipientsArr.length > 0) {
					ArrayNode users = manageRecipients(threadeObj,
							recipientsArr);

					sendNewThreadMessage(event, users, threadeObj);
				}
				if (!handlerDisabled) {
					HandleExecutor.processForHandler(threadeObj, IHandler.ON_THREAD_CREATED,
							threadeObj.getTemplateId() + "", event, "pre");
				}
				threadeObj.append("modifiedOn", new Date());

				BasicDBObject recentData = (BasicDBObject) threadeObj
						.get("recentData");

				recentData.put("bramezoUID", threadeObj.getId());
				BasicDBObject sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
						.get(threadeObj.getTemplateId() + "");
				UtilityManager umanager = new UtilityManager();
				if (UtilityManager.setSanitizeData.equals(new BasicDBObject())
						|| sanitizeData == null) {

					umanager.setHtmlSanitizeData(threadeObj.getTemplateId()
							+ "");
					sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
							.get(threadeObj.getTemplateId() + "");

				}

				if (sanitizeData.getBoolean("isHtmlSanitizeRequired")) {

					recentData = umanager.getSanitizeData(recentData,
							(BasicDBList) sanitizeData.get("allowedTag"));

				}
				threadeObj.setRecentData(recentData);

				if (threadeObj.getBundleId() == 116
						&& threadeObj.getTemplateId() == 400001) {
					recentData.put("createdBy", senderProfile.get("primaryEmailId"));
					threadeObj.setRecentData(recentData);
				}

				boolean saveStatus = m_mongoMgr.insertIntoCollection(
						customCollection, threadeObj);

				if (!handlerDisabled) {
					HandleExecutor.processForHandler(threadeObj, IHandler.ON_THREAD_CREATED,
							threadeObj.getTemplateId() + "", event, "post");
				}
				responseObject.put("data", threadeObj);
				responseObject.put("threadId", threadeObj.get("id"));
				responseObject.put("success", saveStatus);
			} else {
				responseObject.put("data", new BasicDBObject());
				responseObject.put("success", false);
				responseObject.put("msg", hasUnique);
			}
		} else {
			responseObject.put("data", new BasicDBObject());
			responseObject.put("success", false);
			responseObject.put("msg", "Permission Denied");
		}
		if (!httpResponseDisabled) {
			event.getWriter().print(responseObject.toString());
		}
		return responseObject;
	}

	/**
	 * Saves multiple threads at server side.
	 * 
	 * @param event
	 *            --- carries "allTemplateData", a JSON array of template
	 *            objects; each template may define its own bundleId,
	 *            otherwise the event's bundleId is used
	 */
	public void saveMultipleThreads(ActionEvent event) throws Exception {
		// Each template is saved through saveThread on the same event, with bundleId and template
		// rewritten before each call. A template without bundleId takes the event's current
		// bundleId, which an earlier iteration may already have replaced: with templates
		// [{bundleId:"5"}, {}] the second is also saved under bundle 5. Each call prints its own
		// answer unless httpResponseDisabled is set, so N templates write N JSON objects back to
		// back, and an exception from one call stops the loop.
		JSONArray allTemplate = new JSONArray(
				event.getParameter("allTemplateData"));
		for (int i = 0; i < allTemplate.length(); i++) {
			JSONObject template = allTemplate.getJSONObject(i);
			String bundleId = template.has("bundleId") ? template
					.getString("bundleId") : event.getString("bundleId");
			event.setParameter("bundleId", bundleId);
			event.setParameter("template", template.toString());
			saveThread(event);
		}

	}

	/**
	 * Turns recipient addresses into the user list for inbox messages. A public thread gets one
	 * pseudo-user with userIdStr "-1" and no lookups, and its recipients list stays empty.
	 * Otherwise each trimmed address is looked up by primaryEmailId in the user collection; a
	 * match adds the user's idStr to the returned list and the address to the thread's recipients,
	 * an unknown address is dropped from both, and a repeated address is added again.
	 */
	private ArrayNode manageRecipients(Thread thread, String[] recipientsArr) {
		BasicDBList threadRecipients = thread.getRecipients();

		ArrayNode users = JsonNodeFactory.instance.arrayNode();
		if (thread.isPublicThread()) {
			ObjectNode user = JsonNodeFactory.instance.objectNode();
			user.put("userIdStr", "-1");
			user.put("isPublicThread", true);
			users.add(user);
		} else {
			for (String recipientId : recipientsArr) {
				recipientId = recipientId.trim();

				BasicDBObject query = new BasicDBObject().append(
						"primaryEmailId", recipientId);
				BasicDBObject projection = new BasicDBObject().append(
						"primaryEmailId", 1).append("name", 1).append("idStr",
						1);
				BasicDBObject data = m_mongoMgr.findOne(query,
						projection, MongoCollection.USER.getCollectionName());

				if (data != null) {
					ObjectNode user = JsonNodeFactory.instance.objectNode();
					user.put("userIdStr", data.getString("idStr"));
					user.put("isPublicThread", false);
					users.add(user);

					threadRecipients.add(new BasicDBObject().append(
							"emailId", recipientId));
				}
			}
		}
		return users;
	}

	/**
	 * Decides an action for a non-admin user from the session entries matching the bundle. key
	 * picks a character of each entry's permission string: add → index 1, remove → 2, update → 3,
	 * so "1101" allows add and update but not remove. It also picks the record the role rules
	 * test: the template's infoData for add, the stored thread's recentData for remove, the data
	 * parameter's recentData for update. Entries are tried in order; the first that grants ends
	 * the loop, otherwise later entries overwrite permissionFlag and msg of earlier ones.
	 */
	public static JSONObject checkAddUpdateBundleLevelSecurity(String key,
			ActionEvent event, JSONArray matchSessionObjArray)
			throws JSONException {
		JSONObject respondData = new JSONObject();
		int actionKeyValue;
		BasicDBObject recentData = new BasicDBObject();
		boolean securityFlag = true;
		actionKeyValue = 0;
		if (key.equals("add")) {
			actionKeyValue = 1;
			BasicDBObject threadReplayData = event.getBasicDBObject("template");
			recentData = (BasicDBObject) threadReplayData.get("infoData");

		} else if (key.equals("remove")) {
			actionKeyValue = 2;
			try {
				int threadId = event.getInt("threadId");
				BasicDBObject query = new BasicDBObject("id", threadId);
				BasicDBObject projections = new BasicDBObject("templateId", 1)
						.append("recentData", 1).append("_id", 0);
				BasicDBObject threadObj = MongoDBManager
						.getInstance().findOne(query, projections, "thread");
				recentData = (BasicDBObject) threadObj.get("recentData");
			} catch (Exception e) {
				e.printStackTrace();
				// If the stored thread cannot be read, the role rules are tested against an empty
				// record.
				recentData = new BasicDBObject();
			}

		} else if (key.equals("update")) {
			actionKeyValue = 3;
			BasicDBObject threadReplayData = event.getBasicDBObject("data");
			recentData = (BasicDBObject) threadReplayData.get("recentData");
		}

		// mappingObj collects, per entry, each security key with the list of values that entry
		// allows. Example: [{key:"recentData.region", value:"north"}, {key:"recentData.region",
		// value:"south"}] gives {"recentData.region": ["north","south"]}; values equal to
		// "SessionAttribute.userId" are never collected.
		for (int k = 0; k < matchSessionObjArray.length(); k++) {
			String securityContextKey = "";
			String securityContextValue = "";
			BasicDBObject mappingObj = new BasicDBObject();

			JSONObject eachSessionObj = matchSessionObjArray.getJSONObject(k);
			String permission = eachSessionObj.getString("permission");
			// securityContext is read back through its text form so it can be walked as a
			// JSONArray; items whose key is null are skipped.
			JSONArray jsonsecurityContextArray = new JSONArray(eachSessionObj
					.get("securityContext").toString());
			for (int j = 0; j < jsonsecurityContextArray.length(); j++) {
				if (!jsonsecurityContextArray.getJSONObject(j).isNull("key")) {
					securityContextKey = jsonsecurityContextArray
							.getJSONObject(j).getString("key");
					securityContextValue = jsonsecurityContextArray
							.getJSONObject(j).getString("value");
					// For add, double quotes are stripped from key and value, so "\"north\"" is
					// collected as north.
					if (key.equals("add")) {
						securityContextValue = securityContextValue.replace(
								"\"", "");
						securityContextKey = securityContextKey.replace("\"",
								"");
					}
					ArrayList securityInjArray = new ArrayList<String>();
					// The first key collected starts a new list, unless its value is the userId
					// placeholder.
					if (mappingObj.isEmpty()) {
						if (!securityContextValue
								.equals("SessionAttribute.userId")) {
							securityInjArray.add(securityContextValue);
							mappingObj.append(securityContextKey,
									securityInjArray);
						}
					} else if ((mappingObj.get(securityContextKey) != null)
							&& !(mappingObj.get(securityContextKey)
									.equals(""))) {
						// A key already collected with a list gets the value appended to that
						// list.
						if (!securityContextValue
								.equals("SessionAttribute.userId")) {
							ArrayList securityInjArray1 = (ArrayList<String>) mappingObj
									.get(securityContextKey);
							securityInjArray1.add(securityContextValue);
							mappingObj.append(securityContextKey,
									securityInjArray1);
						}

					} else if (!securityContextValue
							.equals("SessionAttribute.userId")) {
						securityInjArray.add(securityContextValue);
						mappingObj.append(securityContextKey, securityInjArray);
					}

				}
			}

			// Per entry: "1" at the action's index with passed rules grants and ends the loop; "0"
			// denies with "Permission denied!" whatever the rules say; otherwise failed rules deny
			// with "Role level permission mismatched!". A character other than "0" and "1" with
			// passed rules sets nothing, so if no entry sets anything the answer has no
			// permissionFlag.
			JSONObject updateRespondObj = getSecurityPermissionObj(
					jsonsecurityContextArray, mappingObj, recentData);
			securityFlag = updateRespondObj.getBoolean("securityFlag");
			if (permission.charAt(actionKeyValue) == '1' && securityFlag) {
				respondData.put("permissionFlag", true);
				break;
			} else if (permission.charAt(actionKeyValue) == '0') {
				respondData.put("permissionFlag", false);
				respondData.put("msg", "Permission denied!");
			} else if (securityFlag == false) {
				respondData.put("permissionFlag", false);
				respondData.put("msg", "Role level permission mismatched!");
			}

		}

		return respondData;
	}

	/**
	 * Tells whether the user may edit a thread: lockStatus true in the answer means go ahead,
	 * false means another user holds the lock. Org admins always get true without a lookup.
	 * Example: stored lockConfig {lockStatus:true, lockBy:"u7", lockByUserFullName:"Full Name"}
	 * answers user "u9" with {lockStatus:false, msg:"This form is locked by Full Name."} and
	 * answers "u7" with {lockStatus:true}; a non-empty customField replaces the full name in the
	 * message.
	 */
	public static JSONObject checkThreadlockStatus(ActionEvent event)
			throws JSONException {
		JSONObject respondData = new JSONObject();
		String customField = "";
		HttpSession session = event.getSession(false);
		String isOrgAdmin = (String) session.getAttribute("isOrgAdmin");
		JSONObject userProfile = new JSONObject(session.getAttribute(
				"userProfileInfo").toString());
		if (isOrgAdmin.equals("true")) {
			respondData.put("lockStatus", true);
		} else {
			int threadId = event.getInt("threadId");

			BasicDBObject query = new BasicDBObject("id", threadId);
			BasicDBObject threadObj = MongoDBManager
					.getInstance().findOne(query, "thread");
			// A thread without lockConfig, or a lockConfig without lockStatus, counts as unlocked.
			BasicDBObject lockConfig = (threadObj.keySet()
					.contains("lockConfig") ? (BasicDBObject) threadObj
					.get("lockConfig") : new BasicDBObject());
			boolean lockStatus = (lockConfig.keySet().contains(
					"lockStatus") ? (Boolean) lockConfig.get("lockStatus")
					: false);
			String lockBy = (lockConfig.keySet().contains("lockBy") ? (String) lockConfig
					.get("lockBy") : "");

			String userIdStr = userProfile.getString("idStr");

			if (lockStatus && !lockBy.equals(userIdStr)) {

				customField = (lockConfig.keySet().contains(
						"customField") ? (String) lockConfig
						.get("customField") : "");
				String lockByUserFullName = (lockConfig.keySet()
						.contains("lockByUserFullName") ? (String) lockConfig
						.get("lockByUserFullName") : "");

				respondData.put("lockStatus", false);
				if (customField.equals("")) {
					respondData.put("msg", "This form is locked by "
							+ lockByUserFullName + ".");
				} else {
					respondData.put("msg", "This form is locked by "
							+ customField + ".");
				}

			} else {
				// no restriction
				respondData.put("lockStatus", true);
			}
		}

		return respondData;
	}

	/**
	 * Same check against a chosen collection; an empty customCollection means "thread".
	 */
	public static JSONObject checkThreadlockStatus(ActionEvent event,
			String customCollection) throws JSONException {
		JSONObject respondData = new JSONObject();
		String customField = "";
		HttpSession session = event.getSession(false);
		String isOrgAdmin = (String) session.getAttribute("isOrgAdmin");
		JSONObject userProfile = new JSONObject(session.getAttribute(
				"userProfileInfo").toString());
		if (isOrgAdmin.equals("true")) {
			respondData.put("lockStatus", true);
		} else {
			int threadId = event.getInt("threadId");

			BasicDBObject query = new BasicDBObject("id", threadId);
			BasicDBObject threadObj = MongoDBManager
					.getInstance().findOne(
							query,
							"".equals(customCollection) ? "thread"
									: customCollection);
			BasicDBObject lockConfig = (threadObj.keySet()
					.contains("lockConfig") ? (BasicDBObject) threadObj
					.get("lockConfig") : new BasicDBObject());
			boolean lockStatus = (lockConfig.keySet().contains(
					"lockStatus") ? (Boolean) lockConfig.get("lockStatus")
					: false);
			String lockBy = (lockConfig.keySet().contains("lockBy") ? (String) lockConfig
					.get("lockBy") : "");

			String userIdStr = userProfile.getString("idStr");

			if (lockStatus && !lockBy.equals(userIdStr)) {

				customField = (lockConfig.keySet().contains(
						"customField") ? (String) lockConfig
						.get("customField") : "");
				String lockByUserFullName = (lockConfig.keySet()
						.contains("lockByUserFullName") ? (String) lockConfig
						.get("lockByUserFullName") : "");

				respondData.put("lockStatus", false);
				if (customField.equals("")) {
					respondData.put("msg", "This form is locked by "
							+ lockByUserFullName + ".");
				} else {
					respondData.put("msg", "This form is locked by "
							+ customField + ".");
				}

			} else {
				// no restriction
				respondData.put("lockStatus", true);
			}
		}

		return respondData;
	}

	/**
	 * Grants or refuses an action for the session user on the bundle named by the bundleId
	 * parameter. An isOrgAdmin of "true" is always granted; other users need at least one entry
	 * with that bundleId in the session's bundleInfo array, and those entries go to
	 * checkAddUpdateBundleLevelSecurity. With no matching entry the answer is permissionFlag false
	 * with "Permission denied!".
	 */
	public static JSONObject checkThreadPermission(ActionEvent event, String key)
			throws JSONException {
		HttpSession session = event.getSession(false);
		JSONObject respondData = new JSONObject();

		String isOrgAdmin = (String) session.getAttribute("isOrgAdmin");
		// bundleId must be an integer parameter; both sides are Integer objects compared with
		// equals, so 500 matches 500 by value, which == would not promise outside the small range
		// of cached Integer values.
		Integer onClickActionBundleId = Integer.parseInt(event
				.getParameter("bundleId"));
		String eventSessionBundleInfo = session.getAttribute("bundleInfo")
				.toString();
		JSONArray sessionBundleInfojsonArray = new JSONArray();
		if (eventSessionBundleInfo != null) {
			sessionBundleInfojsonArray = new JSONArray(eventSessionBundleInfo);
		}

		if (isOrgAdmin.equals("true")) {
			respondData.put("permissionFlag", true);
		} else {
			JSONArray matchSessionObjArray = new JSONArray();
			for (int i = 0; i < sessionBundleInfojsonArray.length(); i++) {

				Integer bundleId = sessionBundleInfojsonArray.getJSONObject(i)
						.getInt("bundleId");

				if (onClickActionBundleId.equals(bundleId)) {
					matchSessionObjArray.put(sessionBundleInfojsonArray
							.getJSONObject(i));
				}
			}
			if (matchSessionObjArray.length() > 0) {
				respondData = checkAddUpdateBundleLevelSecurity(key, event,
						matchSessionObjArray);
			} else {
				respondData.put("permissionFlag", false);
				respondData.put("msg", "Permission denied!");

			}

		}

		return respondData;
	}

	/**
	 * Tests the record against the collected values: for each key with collected values the record
	 * field named after the first dot is read, so "recentData.region" tests record.region. A plain
	 * value must itself be in the allowed list. A failing plain value returns at once, while a
	 * failing list item marks the result and checking goes on, so msgKey holds the allowed list of
	 * the last failure.
	 */
	public static JSONObject getSecurityPermissionObj(
			JSONArray jsonsecurityContextArray, BasicDBObject mappingObj,
			BasicDBObject recentData) throws JSONException {
		JSONObject respondDataObj = new JSONObject();
		respondDataObj.put("securityFlag", true);

		for (int j = 0; j < jsonsecurityContextArray.length(); j++) {

			if (!jsonsecurityContextArray.getJSONObject(j).isNull("key")) {

				String securityContextKey = jsonsecurityContextArray
						.getJSONObject(j).getString("key");
				String securityContextValue = jsonsecurityContextArray
						.getJSONObject(j).getString("value");
				if (mappingObj.get(securityContextKey) != null) {

					ArrayList<String> securityInjArray2 = (ArrayList<String>) mappingObj
							.get(securityContextKey);
					String securityKeyArray[] = securityContextKey.split("\\.");
					String recentDataSecurityContextValue = recentData
							.getString(securityKeyArray[1]);
					// Text starting with "[" is treated as a list: brackets and quotes are
					// removed, items split on commas and trimmed, and each must be allowed.
					// Example: allowed ["north","south"] and region ["north","east"] fail on east,
					// giving securityFlag false and msgKey "[north, south]".
					if (recentDataSecurityContextValue.startsWith("[")) {
						String recentDataSecurityContextValues[] = recentDataSecurityContextValue
								.replace("[", "").replace("]", "").split(",");
						if (securityInjArray2.size() > 1) {
							for (String elem : recentDataSecurityContextValues) {
								if (!(securityInjArray2.contains(elem.trim()
										.replace("\"", "")))) {
									respondDataObj.put("securityFlag", false);
									respondDataObj.put("msgKey",
											securityInjArray2.toString());

								}
							}
						} else {
							for (String elem : recentDataSecurityContextValues) {
								if (!(securityInjArray2.contains(elem.trim()
										.replace("\"", "")))) {
									respondDataObj.put("securityFlag", false);
									respondDataObj.put("msgKey",
											securityInjArray2.toString());

								}
							}

						}

					} else {
						if (securityInjArray2.size() > 1) {
							if (!(securityInjArray2
									.contains(recentDataSecurityContextValue))) {
								respondDataObj.put("securityFlag", false);
								respondDataObj.put("msgKey",
										securityInjArray2.toString());
								return respondDataObj;

							}
						} else {
							if (!(securityInjArray2
									.contains(recentDataSecurityContextValue))) {
								respondDataObj.put("securityFlag", false);
								respondDataObj.put("msgKey",
										securityInjArray2.toString());
								return respondDataObj;

							}

						}
					}

				}

			}

		}
		return respondDataObj;

	}

	/**
	 * Updates text and description of the thread matched by the threadId parameter from the title
	 * and about fields of the data parameter, after the optional uniqueness check for "update".
	 * The write goes to the collection that MongoCollection.THREAD names at call time.
	 */
	public void updateThread(ActionEvent event) throws Exception {

		String hasUnique = "";
		BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList"));
		hasUnique = uniqueQueryList.equals(new BasicDBList()) ? ""
				: service.checkUniqueness(event, "update");
		DBObject responseObject = new BasicDBObject();
		if (hasUnique.equals("")) {
			ObjectMapper mapper = new ObjectMapper();
			JsonParser jp = mapper.getJsonFactory().createJsonParser(
					event.getParameter("data"));
			JsonNode node = jp.readValueAsTree();

			BasicDBObject updateObject = new BasicDBObject();
			int threadId = event.getInt("threadId");
			DBObject match = new BasicDBObject().append("id", threadId);

			BasicDBObject infoData = new BasicDBObject();
			updateObject.append(
					"$set",
					new BasicDBObject()
							.append("text", node.get("title").getValueAsText())
							.append("description",
									node.get("about").getValueAsText())
					.append("infoData", infoData)
			);
			m_mongoMgr.update(match, updateObject,
					MongoCollection.THREAD.getCollectionName());
			responseObject.put("success", true);
			event.getWriter().print(responseObject.toString());

		} else {
			responseObject.put("success", false);
			responseObject.put("msg", hasUnique);
			event.getWriter().print(responseObject.toString());
		}
	}

	/**
	 * Pushes one inbox message per user node onto the items array of that user's inbox document,
	 * matched by idStr. Each message gets its own id from message_id_seq, the thread and bundle
	 * ids, the received mark and a path entry with the sender's idStr, email and name from the
	 * session's userProfileInfo. For a public thread the single pseudo-user makes this one push to
	 * the inbox whose idStr is "-1".
	 */
	private void sendNewThreadMessage(ActionEvent event, JsonNode users,
			Thread threadeObj) throws Exception {
		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute(
				"userProfileInfo").toString());

		String senderIdStr = senderProfile.getString("idStr");
		String senderName = senderProfile.getString("name");
		String senderMailId = senderProfile.getString("primaryEmailId");

		for (JsonNode user : users) {

			UserMessage message = new UserMessage();
			message.setBundleId(threadeObj.getBundleId());
			// Get sequence value for message Id
			message.setId(m_mongoMgr.getSequenceNextVal("message_id_seq"));
			message.setThreadId(threadeObj.getId());
			message.setAsReceived();

			DBObject pathObject = new BasicDBObject();
			pathObject.put("userIdStr", senderIdStr);
			pathObject.put("userId", senderMailId);
			pathObject.put("name", senderName);

			message.addToPath(pathObject);

			DBObject update = new BasicDBObject();
			update.put("$push", new BasicDBObject().append("items", message));
			m_mongoMgr.update(new BasicDBObject().append("idStr",
					user.get("userIdStr").getValueAsText()), update,
					m_userInboxCollection);
		}
	}

	/**
	 * Moves an uploaded file into <context>/uploads/docs under a sequence-numbered name and
	 * records it in the upload collection. Example: "report_1699.pdf" with id 42 is stored as
	 * "42.pdf" and recorded with name "report.pdf" and extension ".PDF", the part from the last
	 * underscore up to the extension being dropped. When renameTo fails the answer is success
	 * false and nothing is recorded.
	 */
	public void uploadAttachments(ActionEvent event) throws Exception {
		File file = event.getFile("file");
		DBObject responseObject = new BasicDBObject();
		String contextPath = AbsolutePath.getInstance().getPath();
		String filePath = contextPath + "/uploads/docs";
		int fileId = m_mongoMgr.getSequenceNextVal("attachment_id_seq");

		if (file != null) {
			String fileName = file.getName();
			String fileStorePath = filePath + "/" + fileId
					+ fileName.substring(fileName.lastIndexOf("."));
			File renameFile = new File(fileStorePath);
			if (!renameFile.getParentFile().exists()) {
				renameFile.getParentFile().mkdirs();
			}
			if (!file.renameTo(renameFile)) {
				responseObject.put("success", false);
				event.getWriter().print(responseObject.toString());
				return;
			}

			// Keep the name as uploaded by the user
			String uploadFileName = fileName.substring(0,
					fileName.lastIndexOf("_"))
					+ fileName.substring(fileName.lastIndexOf("."));
			// owner comes from the session's idStr attribute here, while uploadDocuments reads it
			// from userProfileInfo.
			BasicDBObject uploadConf = new BasicDBObject()
					.append("id", renameFile.getName())
					.append("name", uploadFileName)
					.append("size", event.getLong("size"))
					.append("extension",
							fileName.substring(fileName.lastIndexOf("."))
									.toUpperCase())
					.append("owner",
							event.getSession(false)
									.getAttribute("idStr"))
					.append("createdAt", new Date());

			m_mongoMgr
					.insertIntoCollection(
							MongoCollection.UPLOAD_CONF.getCollectionName(),
							uploadConf);

			responseObject.put("success", true);
			responseObject.put("data", uploadConf);

		} else {
			responseObject.put("success", false);
		}

		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Works like uploadAttachments and adds tag, description and the owner's email; the session's
	 * userProfileInfo is cast to a Jackson ObjectNode here to read idStr and primaryEmailId.
	 */
	public void uploadDocuments(ActionEvent event) throws Exception {
		File file = event.getFile("file");
		ObjectNode obj = (ObjectNode) event.getSession().getAttribute(
				"userProfileInfo");

		DBObject responseObject = new BasicDBObject();
		String contextPath = AbsolutePath.getInstance().getPath();
		String filePath = contextPath + "/uploads/docs";
		int fileId = m_mongoMgr.getSequenceNextVal("attachment_id_seq");

		if (file != null) {
			String fileName = file.getName();
			String fileStorePath = filePath + "/" + fileId
					+ fileName.substring(fileName.lastIndexOf("."));
			File renameFile = new File(fileStorePath);
			if (!renameFile.getParentFile().exists()) {
				renameFile.getParentFile().mkdirs();
			}
			if (!file.renameTo(renameFile)) {
				responseObject.put("success", false);
				event.getWriter().print(responseObject.toString());
				return;
			}

			// Keep the name as uploaded by the user
			String uploadFileName = fileName.substring(0,
					fileName.lastIndexOf("_"))
					+ fileName.substring(fileName.lastIndexOf("."));
			BasicDBObject uploadConf = new BasicDBObject()
					.append("id", renameFile.getName())
					.append("name", uploadFileName)
					.append("size", event.getLong("size"))
					.append("extension",
							fileName.substring(fileName.lastIndexOf("."))
									.toUpperCase())
					.append("owner", obj.get("idStr").getTextValue())
					.append("ownerEmail",
							obj.get("primaryEmailId").getTextValue())
					.append("createdAt", new Date())
					.append("tag", event.getString("tag"))
					.append("description", event.getString("description"));
			m_mongoMgr
					.insertIntoCollection(
							MongoCollection.UPLOAD_CONF.getCollectionName(),
							uploadConf);
			responseObject.put("success", true);
			responseObject.put("data", uploadConf);

		} else {
			responseObject.put("success", false);
		}

		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Runs a map-reduce on collectionName and returns its first output document. The query text is
	 * parsed with org.json and copied key by key: integers and longs become long, floats and
	 * doubles become double, and booleans, strings and nested objects are kept, while values of
	 * other kinds, such as arrays or null, are left out. Example:
	 * {"bundleId":12,"active":true,"tags":["a"]} becomes {bundleId:12L, active:true}.
	 */
	public DBObject executeThread(String mapper, String reducer,
			String queryText, String collectionName, HttpSession session)
			throws JsonProcessingException, IOException, JSONException {
		JSONObject queryObject = new JSONObject(queryText);
		Iterator iter = queryObject.keys();
		BasicDBObject query = new BasicDBObject();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			Object valObj = queryObject.get(key);
			if (valObj instanceof Integer || valObj instanceof Long) {
				long val = queryObject.getLong(key);
				query.put(key, val);
			} else if (valObj instanceof Float || valObj instanceof Double) {
				double val = queryObject.getDouble(key);
				query.put(key, val);
			} else if (valObj instanceof Boolean) {
				boolean val = queryObject.getBoolean(key);
				query.put(key, val);
			} else if (valObj instanceof Date) {
				Date val = (Date) queryObject.get(key);
				query = new BasicDBObject().append(key, val);
			} else if (valObj instanceof String) {
				String val = valObj.toString();
				query.put(key, val);
			} else if (valObj instanceof JSONObject) {
				JSONObject val = (JSONObject) valObj;
				query.put(key, val);
			}
		}

		// as find: org admins run the scripts over the query, other users over their bundles' records only
		if (!"true".equals(session.getAttribute("isOrgAdmin"))) {
			// An empty bundleInfo array answers an empty object without running the scripts at
			// all.
			if (new JSONArray(session.getAttribute("bundleInfo").toString()).length() == 0)
				return new BasicDBObject();
			query = m_mongoMgr.getFinalQuery(session.getAttribute("bundleInfo").toString(), query, session);
		}
		com.mongodb.client.MongoCollection collection = m_mongoMgr
				.getCollection(collectionName);
		// Only the first output document is kept, converted through its JSON text into a
		// BasicDBObject.
		Document doc = (Document) collection.mapReduce(mapper, reducer)
				.filter(query).first();

		BasicDBObject dataObj = new BasicDBObject();
		dataObj = BasicDBObject.parse(doc.toJson());
		return dataObj;
	}

	/**
	 * Handler form: reads map, reduce, collectionName and query from the request, an absent or
	 * empty query meaning "{}", and answers {success, data}; any failure answers success false,
	 * empty data and errorMsg.
	 */
	public void executeThread(ActionEvent event)
			throws JsonProcessingException, IOException, JSONException {

		try {

			boolean saveStatus = true;
			String collectionName = event.getParameter("collectionName");
			String map = event.getParameter("map");
			String reduce = event.getParameter("reduce");
			String queryText = ((event.getParameter("query") != null && !event.getParameter("query").equals("")) ? event
					.getParameter("query") : "{}");
			DBObject result = executeThread(map, reduce, queryText,
					collectionName, event.getSession(false));

			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", saveStatus);
			responseObject.put("data", result);
			event.getWriter().print(responseObject.toString());
		} catch (Exception ex) {
			DBObject result = new BasicDBObject();
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", false);
			responseObject.put("data", result);
			responseObject.put("errorMsg", ex.toString());
			LOGGER.error(ex.toString());
			event.getWriter().print(responseObject.toString());
		}
	}

	/**
	 * Same as the handler form of executeThread, apart from also printing the stack trace on
	 * failure.
	 */
	public void executeMapReduce(ActionEvent event)
			throws JsonProcessingException, IOException, JSONException {

		DBObject responseObject = new BasicDBObject();
		DBObject result = new BasicDBObject();

		try {
			boolean saveStatus = true;
			String map = event.getParameter("map");
			String reduce = event.getParameter("reduce");
			String query = event.getParameter("query");
			String collectionName = event.getParameter("collectionName");
			query = ((query != null && !query.equals("")) ? query : "{}");
			result = executeThread(map, reduce, query, collectionName, event.getSession(false));

			responseObject.put("success", saveStatus);
			responseObject.put("data", result);
			event.getWriter().print(responseObject.toString());

		} catch (Exception ex) {
			responseObject.put("success", false);
			responseObject.put("data", result);
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			responseObject.put("errorMsg", ex.toString());
			event.getWriter().print(responseObject.toString());

		}

	}

	/**
	 * Runs a map-reduce stored in a thread: map, reduce and query come from that thread's
	 * recentData, and the collection is the first element of its collectionName list. Example:
	 * recentData {map:"...", reduce:"...", query:"", collectionName:["thread"]} runs on "thread"
	 * with query "{}". A missing thread or field ends in the catch with success false.
	 */
	public void getScriptletData(ActionEvent event)
			throws JsonProcessingException, IOException, JSONException {
		try {
			boolean saveStatus = true;
			String threadId = event.getParameter("threadId");
			BasicDBObject threadObj = (BasicDBObject) getThread(Integer
					.parseInt(threadId));
			BasicDBObject recentData = (BasicDBObject) threadObj
					.get("recentData");
			String map = recentData.getString("map");
			String reduce = recentData.getString("reduce");
			String query = recentData.getString("query");
			String collectionName = ((BasicDBList) recentData
					.get("collectionName")).get(0).toString();

			query = (query != null && !query.equals("") ? query : "{}");

			DBObject result = executeThread(map, reduce, query, collectionName, event.getSession(false));
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", saveStatus);
			responseObject.put("data", result);
			event.getWriter().print(responseObject.toString());
		} catch (Exception ex) {
			DBObject result = new BasicDBObject();
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", false);
			responseObject.put("data", result);
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			responseObject.put("errorMsg", ex.toString());
			event.getWriter().print(responseObject.toString());
		}

	}

	/**
	 * Runs a MongoDB $text search over collectionName, "thread" by default, with the session
	 * passed on. Success flag and rows are nested, so the answer is {data:{success, data}}, with
	 * errorMessage also inside on failure. An absent searchText makes the toString call throw and
	 * ends in the catch, while an empty one still runs a $text query with an empty search string.
	 */
	public void googleTextSearch(ActionEvent event) throws Exception {

		DBObject responseObject = new BasicDBObject();

		DBObject data = new BasicDBObject();
		BasicDBList list = new BasicDBList();

		try {
			// collection to search in, "thread" by default
			String collectionName = (event.getParameter("collectionName") != null
					&& event.getParameter("collectionName").toString().length() > 0 ? event
					.getString("collectionName") : "thread");

			// Value to search
			String searchText = (event.getParameter("searchText").toString()
					.length() > 0 ? event.getString("searchText") : "");

			if (searchText != null) {
				DBObject query = new BasicDBObject().append("$text",
						new BasicDBObject().append("$search", searchText));
				list = m_mongoMgr.find(query, collectionName, event.getSession());
				data.put("success", true);
				data.put("data", list);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			data.put("success", false);
			data.put("data", list);
			data.put("errorMessage", ex.toString());
		}

		responseObject.put("data", data);
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Echoes the session's bundleInfo as data and its isOrgAdmin value; the normal answer has no
	 * success key, which appears only on failure, as false.
	 */
	public void getBundlePermission(ActionEvent event)
			throws JsonProcessingException, IOException, JSONException {
		try {

			HttpSession session = event.getSession(false);
			JSONObject responseObject = new JSONObject();
			responseObject.put("data", session.getAttribute("bundleInfo"));

			responseObject.put("isOrgAdmin",
					((String) session.getAttribute("isOrgAdmin")));

			event.getWriter().print(responseObject.toString());

		} catch (Exception ex) {
			JSONObject responseObject = new JSONObject();
			responseObject.put("success", false);
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			responseObject.put("errorMsg", ex.toString());
			event.getWriter().print(responseObject.toString());
		}

	}

	/**
	 * Counts documents of the collection named by the collection parameter with the same role
	 * table as getSpecificThreadData: "thread" in any letter case uses the session-aware count
	 * unless roleAccess is false and the user is an org admin, and other collections are counted
	 * directly. No isTrash filter is added here, so trashed threads count unless the query
	 * excludes them.
	 */
	public void getThreadsCount(ActionEvent event) throws IOException {
		DBObject responseObj = new BasicDBObject();
		Long count = 0L;
		try {
			DBObject query = event.getBasicDBObject("query");
			String collection = event.getString("collection");

			Boolean roleAccess = true;

			try {
				roleAccess = event.getBoolean("roleAccess");

			} catch (Exception ex) {
				// Handle Role Access
				roleAccess = true;
				LOGGER.error(ex.toString());
			}
			// only an org admin, who sees every thread anyway, may leave out the role filter
			if (collection.equalsIgnoreCase("thread") && (roleAccess
					|| !"true".equals(event.getSession(false).getAttribute("isOrgAdmin")))) {

				HttpSession session = event.getSession(false);
				count = m_mongoMgr.count(query, collection, session);

			} else {

				count = m_mongoMgr.count(query, collection);

			}

			responseObj.put("success", true);
			responseObj.put("data", count);
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			responseObj.put("success", false);
			responseObj.put("data", count);
			responseObj.put("msg", ex.toString());
		}

		event.getWriter().print(responseObj.toString());
	}

	/**
	 * Runs an aggregation pipeline, given as the objectList array, on the collection named by
	 * collection, passing the session along. Each stage is passed as its own argument, so only
	 * lists of 2 to 7 stages run; any other length leaves data empty and still answers success
	 * true. Example: [{$match:{bundleId:12}}, {$group:{_id:"$templateId"}}] takes the two-stage
	 * branch.
	 */
	public void getAgrregateData(ActionEvent event) throws IOException {
		DBObject responseObj = new BasicDBObject();
		HttpSession session = event.getSession();
		try {
			// GENERATE OBJECTLIST FROM PARAMETER.
			String paramList = event.getParameter("objectList").toString();

			BasicDBList objectList = event.getBasicDBList("objectList");

			BasicDBList data = new BasicDBList();

			System.out.println("\n\n\n ******** Inside getAgrregateData() ******\n\n ParamList :"
					+ paramList + "\n\n" + objectList);

			String collectionName = event.getString("collection");

			System.out.println("\n\n Collection Name =------>" + collectionName);

			int paramListSize = objectList.size();

			// Each pipeline stage is passed as a separate argument

			if (paramListSize == 2) {
				data = m_mongoMgr.aggregate(session, collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1));
			} else if (paramListSize == 3) {
				System.out.println("\n\n\n ParamSize is : 3");
				data = m_mongoMgr.aggregate(session, collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1),
						(DBObject) objectList.get(2));
			} else if (paramListSize == 4) {
				System.out.println("\n\n\n ParamSize is : 4");
				data = m_mongoMgr.aggregate(session, collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1),
						(DBObject) objectList.get(2),
						(DBObject) objectList.get(3));

			} else if (paramListSize == 5) {
				System.out.println("\n\n\n ParamSize is : 5");
				data = m_mongoMgr.aggregate(session, collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1),
						(DBObject) objectList.get(2),
						(DBObject) objectList.get(3),
						(DBObject) objectList.get(4));
			} else if (paramListSize == 6) {
				System.out.println("\n\n\n ParamSize is : 6");
				data = m_mongoMgr.aggregate(session, collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1),
						(DBObject) objectList.get(2),
						(DBObject) objectList.get(3),
						(DBObject) objectList.get(4),
						(DBObject) objectList.get(5));
			} else if (paramListSize == 7) {
				System.out.println("\n\n\n ParamSize is : 7");
				data = m_mongoMgr.aggregate(session, collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1),
						(DBObject) objectList.get(2),
						(DBObject) objectList.get(3),
						(DBObject) objectList.get(4),
						(DBObject) objectList.get(5),
						(DBObject) objectList.get(6));
			}
			responseObj.put("success", true);
			responseObj.put("data", data);
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			responseObj.put("success", false);
			responseObj.put("data", new BasicDBList());
			responseObj.put("msg", ex.toString());
		}

		event.getWriter().print(responseObj.toString());
	}

	/**
	 * Delegates to getAgrregateData when event.getSession() gives a session; otherwise answers
	 * success false with "Session Not Found".
	 */
	public void getAgrregateDataForScheduligJob(ActionEvent event)
			throws IOException {
		HttpSession session = event.getSession();
		if (session != null) {
			getAgrregateData(event);
		} else {
			DBObject responseObj = new BasicDBObject();
			responseObj.put("success", false);
			responseObj.put("data", "Session Not Found");
			event.getWriter().print(responseObj.toString());
		}
	}

	/**
	 * Same stage-count dispatch as getAgrregateData, but the aggregate calls receive no session.
	 */
	public void getAgrregateDataWithoutSecurity(ActionEvent event)
			throws IOException {
		DBObject responseObj = new BasicDBObject();
		try {
			// GENERATE OBJECTLIST FROM PARAMETER.
			String paramList = event.getParameter("objectList").toString();

			BasicDBList objectList = event.getBasicDBList("objectList");

			BasicDBList data = new BasicDBList();

			System.out.println("\n\n\n ******** Inside getAgrregateDataWithoutSecurity() ******\n\n ParamList :"
					+ paramList + "\n\n" + objectList);

			String collectionName = event.getString("collection");

			int paramListSize = objectList.size();

			// Each pipeline stage is passed as a separate argument

			if (paramListSize == 2) {
				data = m_mongoMgr.aggregate(collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1));
			} else if (paramListSize == 3) {
				System.out.println("\n\n\n ParamSize is : 3");
				data = m_mongoMgr.aggregate(collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1),
						(DBObject) objectList.get(2));
			} else if (paramListSize == 4) {
				System.out.println("\n\n\n ParamSize is : 4");
				data = m_mongoMgr.aggregate(collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1),
						(DBObject) objectList.get(2),
						(DBObject) objectList.get(3));

			} else if (paramListSize == 5) {
				System.out.println("\n\n\n ParamSize is : 5");
				data = m_mongoMgr.aggregate(collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1),
						(DBObject) objectList.get(2),
						(DBObject) objectList.get(3),
						(DBObject) objectList.get(4));
			} else if (paramListSize == 6) {
				System.out.println("\n\n\n ParamSize is : 6");
				data = m_mongoMgr.aggregate(collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1),
						(DBObject) objectList.get(2),
						(DBObject) objectList.get(3),
						(DBObject) objectList.get(4),
						(DBObject) objectList.get(5));
			} else if (paramListSize == 7) {
				System.out.println("\n\n\n ParamSize is : 7");
				data = m_mongoMgr.aggregate(collectionName,
						(DBObject) objectList.get(0),
						(DBObject) objectList.get(1),
						(DBObject) objectList.get(2),
						(DBObject) objectList.get(3),
						(DBObject) objectList.get(4),
						(DBObject) objectList.get(5),
						(DBObject) objectList.get(6));
			}
			responseObj.put("success", true);
			responseObj.put("data", data);
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			responseObj.put("success", false);
			responseObj.put("data", new BasicDBList());
			responseObj.put("msg", ex.toString());
		}

		event.getWriter().print(responseObj.toString());
	}

	/**
	 * Extracts the client's file name from a multipart part's content-disposition header. For the
	 * token ' filename="scan_01.pdf"' the substring starts two characters after "=" to skip the
	 * opening quote and drops the last character, the closing quote, giving scan_01.pdf. Parts
	 * without a filename token, such as plain form fields, answer an empty string, which
	 * saveDocFile skips.
	 */
	private String getFileName(Part part) {

		String contentDisp = part.getHeader("content-disposition");
		System.out.println("content-disposition header= " + contentDisp);
		String[] tokens = contentDisp.split(";");
		for (String token : tokens) {
			if (token.trim().startsWith("filename")) {
				return token.substring(token.indexOf("=") + 2,
						token.length() - 1);
			}
		}
		return "";
	}

	public DBObject saveDocFile(ActionEvent event) throws Exception {
		// Stores one uploaded file, or every file part of the request when multiUpload is true,
		// and records each in a collection, the upload collection by default. Stored names are
		// preFileName + sequence id + original extension, drawing on attachment_id_seq for the
		// default collection and "<collection>_seq" otherwise, e.g. "invoices" → "invoices_seq".
		// The answer is printed unless httpResponseDisabled is "true" and is returned in every
		// case.
		DBObject responseObject = new BasicDBObject();
		// Path
		String Path = event.getString("filePath");
		// Prefix to be added in file name
		String preFileName = (event.getString("preFileName") != null ? event
				.getString("preFileName") : "");
		// Collection name
		String collectionName = ((event.getString("collectionName") == null ? MongoCollection.UPLOAD_CONF
				.getCollectionName() : event.getString("collectionName")));

		// To check whether a file is be uploaded outside the project scope
		// Eg: a file location relative to CATALINA
		Boolean isFilePathOutOfProjectScope = event
				.getBoolean("isFilePathOutOfProjectScope");

		// true --- if response is not required by client
		boolean httpResponseDisabled = Boolean.parseBoolean(event
				.getString("httpResponseDisabled"));

		// Sequence name is derived from the collection name, except for the
		// default upload collection
		String sequenceName = (collectionName
				.equalsIgnoreCase(MongoCollection.UPLOAD_CONF
						.getCollectionName()) ? "attachment_id_seq"
				: collectionName + "_seq");
		// Boolean parameter to identify multiple file upload
		Boolean multiUpload = event.getBoolean("multiUpload");
		try {
			ObjectNode obj = (ObjectNode) event.getSession().getAttribute(
					"userProfileInfo");
			String filePath = null;
			String contextPath = AbsolutePath.getInstance().getPath();
			// filePath is joined to the base path directly, so a custom one needs to begin with
			// "/" as the default does; appPath is the base when the context path is null.
			Path = (Path != null ? Path : "/uploads/docs");
			if (contextPath != null)
				filePath = contextPath + Path;
			else
				filePath = BramezoManager.appPath + Path;

			// To handle multiple upload
			if (multiUpload) {
				BasicDBList alluploadConf = new BasicDBList();
				for (Part part : event.getHttpRequest().getParts()) {
					String fileName = getFileName(part);
					if (!fileName.equals("")) {
						part.getInputStream();

						// Every file part draws its own id, so three files give three ids taken
						// from the sequence in turn.
						int fileId = m_mongoMgr.getSequenceNextVal(
								sequenceName, true);
						// Outside the project scope the path is relative to
						// catalina.base
						String latestFilePath = (isFilePathOutOfProjectScope
								.booleanValue() ? (System
								.getProperty("catalina.base") + "/" + event
								.getString("filePath")) : filePath);
						// Example: preFileName "inv_", id 15 and "scan_01.PDF" give "inv_15.PDF"
						// in the chosen folder; outside the project that folder is catalina.base +
						// "/" + filePath.
						String fileStorePath = latestFilePath + "/"
								+ preFileName + fileId
								+ fileName.substring(fileName.lastIndexOf("."));
						File renameFile = new File(fileStorePath);
						File uploadsPath = new File(latestFilePath);
						// the stored name stays inside the folder the request names
						if (!CustomUploadManager.isInsideFolder(uploadsPath, renameFile))
							throw new IOException("File name is outside its folder: " + fileStorePath);

						// To check uploads folder and create if not exist
						if (!uploadsPath.exists())
							uploadsPath.mkdir();
						FileUtils.copyInputStreamToFile(part.getInputStream(), renameFile); // Part.write takes a path relative to the container folder
						// Outside the project the recorded filePath is the request's filePath plus
						// "/" and the stored name, e.g. "ext/docs/inv_15.PDF", without
						// catalina.base; inside the project it is the full stored path.
						if (isFilePathOutOfProjectScope)
							fileStorePath = event.getString("filePath") + "/"
									+ preFileName + fileId
									+ fileName.substring(fileName
											.lastIndexOf("."));
						// keyName drops everything from the last underscore, or just the extension
						// when there is none: "scan_01.PDF" and "scan.pdf" both give "scan", and
						// the recorded keyName gets the extension back, e.g. "scan.PDF".
						String keyName = (fileName.lastIndexOf("_") == -1 ? fileName
								.substring(0, fileName.lastIndexOf("."))
								: fileName.substring(0, fileName.lastIndexOf("_")));
						keyName = keyName.trim();
						String uploadFileName = keyName
								+ fileName.substring(fileName.lastIndexOf("."));
						// size is in whole kilobytes, so 1500 bytes gives 1; in this multi-file
						// branch tag and fileName both hold the client's file name, while the
						// single-file branch takes them from request parameters.
						BasicDBObject uploadConf = new BasicDBObject()
								.append("id", renameFile.getName())
								.append("keyName", uploadFileName)
								.append("size", part.getSize() / 1024)
								.append("extension",
										fileName.substring(
												fileName.lastIndexOf("."))
												.toUpperCase())
								.append("owner", obj.get("idStr").getTextValue())
								.append("username", obj.get("name").getTextValue())
								.append("ownerEmail",
										obj.get("primaryEmailId").getTextValue())
								.append("createdAt", new Date())
								.append("title", event.getString("title"))
								.append("isTrash", false)
								.append("tag", fileName)
								.append("threadId", event.getString("threadId"))
								.append("fileName", fileName)
								.append("filePath", fileStorePath)
								.append("description",
										event.getString("description"));
						m_mongoMgr.insertIntoCollection(collectionName,
								uploadConf);
						alluploadConf.add(uploadConf);
					}
				}
				responseObject.put("success", true);
				responseObject.put("data", alluploadConf);
			} else
			{

				// The single file comes from the event, or from the request attribute "file" when
				// the event has none.
				File file = (event.getFile("file") == null ? (File) event
						.getHttpRequest().getAttribute("file") : event
						.getFile("file"));
				// Make the file executable, writable and readable by all users
				if (file.exists()) {
					file.setExecutable(true, false);
					file.setWritable(true, false);
					file.setReadable(true, false);

					int fileId = m_mongoMgr.getSequenceNextVal(sequenceName,
							true);

					String fileName = file.getName();
					// Unlike the multi-file branch, an outside-project filePath is used exactly as
					// given, without catalina.base in front.
					String latestFilePath = (isFilePathOutOfProjectScope
							.booleanValue() ? event.getString("filePath")
							: filePath);
					String fileStorePath = latestFilePath + "/" + preFileName
							+ fileId
							+ fileName.substring(fileName.lastIndexOf("."));

					File renameFile = new File(fileStorePath);

					// A copy failure, including a name outside its folder, is only printed:
					// isMoved stays false, so nothing is recorded and success is false, while data
					// still shows the metadata that would have been stored.
					Boolean isMoved = false;
					try {
						// the stored name stays inside the folder the request names
						if (!CustomUploadManager.isInsideFolder(new File(latestFilePath), renameFile))
							throw new IOException("File name is outside its folder: " + fileStorePath);
						FileUtils.copyFile(file, renameFile);

						isMoved = true;
					}

					catch (Exception e) {
						e.printStackTrace();

					}

					// Keep the name as uploaded by the user
					String keyName = (fileName.lastIndexOf("_") == -1 ? fileName
							.substring(0, fileName.lastIndexOf("."))
							: fileName.substring(0, fileName.lastIndexOf("_")));
					keyName = keyName.trim();
					String uploadFileName = keyName
							+ fileName.substring(fileName.lastIndexOf("."));

					BasicDBObject uploadConf = new BasicDBObject()
							.append("id", renameFile.getName())
							.append("keyName", uploadFileName)
							.append("size", file.length() / 1024)
							.append("extension",
									fileName.substring(
											fileName.lastIndexOf("."))
											.toUpperCase())
							.append("owner", obj.get("idStr").getTextValue())
							.append("username", obj.get("name").getTextValue())
							.append("ownerEmail",
									obj.get("primaryEmailId").getTextValue())
							.append("createdAt", new Date())
							.append("title", event.getString("title"))
							.append("isTrash", false)
							.append("tag", event.getString("tag"))
							.append("threadId", event.getString("threadId"))
							.append("fileName", event.getString("fileName"))
							.append("filePath", fileStorePath)
							.append("description",
									event.getString("description"));
					if (isMoved)
						m_mongoMgr.insertIntoCollection(collectionName, uploadConf);

					responseObject.put("success", isMoved);
					responseObject.put("data", uploadConf);

				} else {
					responseObject.put("success", false);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			responseObject.put("success", false);
			responseObject.put("data", new BasicDBList());
			responseObject.put("msg", ex.toString());
		}

		if (!httpResponseDisabled) {
			event.getWriter().print(responseObject.toString());
		}
		return responseObject;
	}

	// Saves a thread without writing a response
	public void customSaveThread(ActionEvent event) throws Exception {
		// Same creation steps as saveThread with these differences: boxId comes from the boxId
		// parameter (0 when absent or empty), no owner email or createdAt is set, and handlers
		// always run. The outcome objects below are local to each branch, so the result shows only
		// in the stored thread.
		JSONObject updateMessageObj = checkThreadPermission(event, "add");
		boolean permissionFlag = Boolean.class.cast(updateMessageObj
				.get("permissionFlag"));
		String hasUnique = "";
		BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList"));
		if (permissionFlag) {

			hasUnique = uniqueQueryList.equals(new BasicDBList()) ? ""
					: service.checkUniqueness(event, "insert");
			if (hasUnique.equals("")) {

				int bundleId = event.getInt("bundleId");
				ObjectMapper mapper = new ObjectMapper();
				JSONObject obj = new JSONObject(
						event.getParameter("template"));
				JsonParser jp = mapper.getJsonFactory().createJsonParser(
						event.getParameter("template"));
				JsonNode node = jp.readValueAsTree();
				HttpSession session = event.getSession(false);

				JSONObject senderProfile = new JSONObject(
						session.getAttribute("userProfileInfo").toString());

				String ownerIdStr = senderProfile.getString("idStr");
				String ownerNameStr = senderProfile.getString("name");

				Thread threadeObj = new Thread();
				// Getting sequence next value for auto increment
				threadeObj.setId(m_mongoMgr
						.getSequenceNextVal("thread_id_seq"));
				String title = (obj.has("title") ? node.get("title")
						.getValueAsText() : "");
				threadeObj.setText(title);
				threadeObj.setTrash((event.getString("isTrash") != null && !event
						.getString("isTrash").equals("")) ? event
						.getBoolean("isTrash") : false);
				threadeObj.setActive((event.getString("active") != null && !event
						.getString("active").equals("")) ? event
						.getBoolean("active") : true);
				threadeObj.setBoxId((event.getString("boxId") != null && !event
						.getString("boxId").equals("")) ? Integer.parseInt(event
						.getString("boxId")) : 0);

				threadeObj
						.setDescription((obj.has("about") ? node.get("about")
								.getValueAsText() : ""));
				threadeObj.setTemplateId(Integer.parseInt(obj.has("id") ? node
						.get("id").getValueAsText() : ""));
				threadeObj.setTemplateName((obj.has("name") ? node.get("name")
						.getValueAsText() : ""));
				threadeObj
						.setDocuments((DBObject) JSON
								.parse((obj.has("documents") ? node.get(
										"documents").toString()
										: new BasicDBList().toString())));
				threadeObj
						.setDashboards((DBObject) JSON
								.parse((obj.has("dashboards") ? node.get(
										"dashboards").toString()
										: new BasicDBList().toString())));
				threadeObj
						.setRecentData((DBObject) JSON.parse((obj
								.has("infoData") ? node.get("infoData")
								.toString() : new BasicDBObject().toString())));
				threadeObj
						.setCofigData((DBObject) JSON
								.parse((obj.has("configData") ? node.get(
										"configData").toString()
										: new BasicDBObject().toString())));
				threadeObj.setSingleTon(Boolean.parseBoolean((obj
						.has("singleTon") ? node.get("singleTon")
						.getValueAsText() : "true")));

				threadeObj.setOwnerId(ownerIdStr);
				threadeObj.setOwnerName(ownerNameStr);
				threadeObj.setPublicThread(obj.has("isPublicThread") ? node
						.get("isPublicThread").getBooleanValue() : true);

				threadeObj.setBundleId(bundleId);

				BasicDBList threadRecipients = new BasicDBList();
				threadeObj.setRecipients(threadRecipients);

				String recipientsStr = (obj.has("recipients") ? node
						.get("recipients").getValueAsText() : "");
				String[] recipientsArr = (recipientsStr.length() != 0) ? recipientsStr
						.split(",") : new String[] {};

				if (recipientsArr.length > 0) {
					ArrayNode users = manageRecipients(threadeObj,
							recipientsArr);

					sendNewThreadMessage(event, users, threadeObj);
				}

				HandleExecutor.processForHandler(threadeObj, IHandler.ON_THREAD_CREATED,
						threadeObj.getTemplateId() + "", event, "pre");
				threadeObj.append("modifiedOn", new Date());
				BasicDBObject recentData = (BasicDBObject) threadeObj
						.get("recentData");

				recentData.put("bramezoUID", threadeObj.getId());

				BasicDBObject sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
						.get(threadeObj.getTemplateId() + "");
				UtilityManager umanager = new UtilityManager();
				if (UtilityManager.setSanitizeData.equals(new BasicDBObject())
						|| sanitizeData == null) {

					umanager.setHtmlSanitizeData(threadeObj.getTemplateId()
							+ "");
					sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
							.get(threadeObj.getTemplateId() + "");

				}

				if (sanitizeData.getBoolean("isHtmlSanitizeRequired")) {

					recentData = umanager.getSanitizeData(recentData,
							(BasicDBList) sanitizeData.get("allowedTag"));

				}
				threadeObj.setRecentData(recentData);

				if (threadeObj.getBundleId() == 116
						&& threadeObj.getTemplateId() == 400001) {
					recentData.put("createdBy", senderProfile.get("primaryEmailId"));
					threadeObj.setRecentData(recentData);
				}

				boolean saveStatus = m_mongoMgr.insertIntoCollection(
						m_collectionName, threadeObj);
				HandleExecutor.processForHandler(threadeObj, IHandler.ON_THREAD_CREATED,
						threadeObj.getTemplateId() + "", event, "post");
				DBObject responseObject = new BasicDBObject();
				responseObject.put("threadId", threadeObj.get("id"));
				responseObject.put("success", saveStatus);
			} else {
				JSONObject responseObject = new JSONObject();
				responseObject.put("success", false);
				responseObject.put("msg", hasUnique);
			}
		} else {
			JSONObject responseObject = new JSONObject();
			responseObject.put("success", false);
			responseObject.put("msg", "Permission Denied");
		}
	}

	// function to update message
	public void updateMessage(ActionEvent event) throws Exception {
		// Applies $set with the fields of the message parameter to documents of the named
		// collection that match the query parameter, both given as JSON text. The answer echoes
		// the message fields as data; an absent collection answers only success false.
		DBObject responseObject = new BasicDBObject();
		try {
			String collection = event.getString("collection");
			if (collection != null) {
				BasicDBObject updateObject = new BasicDBObject();
				BasicDBObject messageObj = (BasicDBObject) JSON.parse(event
						.getParameter("message"));
				// Gives the same value as reading bulkUpdate directly: true stays true and false
				// gives false.
				boolean bulkUpdate = (event.getBoolean("bulkUpdate") ? event
						.getBoolean("bulkUpdate") : false);
				updateObject.append("$set", messageObj);
				System.out.println("messageObj--->" + messageObj);
				DBObject match = (BasicDBObject) JSON.parse(event
						.getParameter("query"));
				// bulkUpdate updates all matching documents

				m_mongoMgr.update(match, updateObject, false, bulkUpdate,
						collection);
				responseObject.put("success", true);
				responseObject.put("data", messageObj);
			} else {
				responseObject.put("success", false);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			responseObject.put("success", false);
			responseObject.put("data", new BasicDBList());
			responseObject.put("msg", ex.toString());
		}
		event.getWriter().print(responseObject.toString());
	}

	/*
	 * Adds or updates an org hierarchy record depending on crudType.
	 */
	public void saveModifiedOrgHierarchy(ActionEvent event) throws Exception {
		// Routes org-hierarchy records by crudType, which is case-sensitive. ADD wraps the data
		// parameter as infoData of a fixed template and bundle and saves it through saveThread,
		// which prints its own answer. UPDATE finds the non-trashed thread whose recentData.userID
		// equals the data's userID and hands the data, with fixed bundle and template ids and
		// singleTon "true", to MessagingManager.modifiedSaveThreadReplayData. A missing userID, no
		// match or another crudType answers success false with a msg.
		DBObject responseObject = new BasicDBObject();
		JSONObject jsonobj = new JSONObject();
		MessagingManager msgManager = new MessagingManager();
		try {
			String crudType = event.getParameter("crudType");

			BasicDBObject templateData = event
					.getBasicDBObject("data");
			System.out.println("crudType--------------------->" + crudType);
			System.out.println("templateData--->" + templateData.toString());
			if (crudType.equals("ADD")) {
				jsonobj.put("infoData", templateData);
				jsonobj.put("configData", new BasicDBObject());
				jsonobj.put("templateName", "orgHierarchyTemplate");
				jsonobj.put("recipients", "");
				jsonobj.put("singleTon", true);
				jsonobj.put("isPublicThread", true);
				jsonobj.put("id", "120100");
				jsonobj.put("bundleId", "7100");
				event.setParameter("bundleId", "7100");
				event.setParameter("template", jsonobj.toString());
				saveThread(event);
			} else if (crudType.equals("UPDATE")) {
				DBObject query = new BasicDBObject();

				if (templateData.get("userID") != null) {
					query.put("recentData.userID", templateData.get("userID"));
					query.put("isTrash", false);
					DBObject matchRecord = m_mongoMgr.findOne(query,
							m_collectionName);
					if (!matchRecord.keySet().isEmpty()) { // findOne answers an empty object when nothing matches

						JSONObject prepareEventParam = new JSONObject();
						prepareEventParam.put("threadId", matchRecord.get("id"));
						prepareEventParam.put("bundleId", 7100);
						prepareEventParam.put("templateId", 120100);

						// The event's threadId, bundleId, templateId and singleTon parameters are
						// overwritten here before the MessagingManager call reads them.
						event.setParameter("threadId",
								prepareEventParam.getString("threadId"));
						event.setParameter("bundleId",
								prepareEventParam.getString("bundleId"));
						event.setParameter("templateId",
								prepareEventParam.getString("templateId"));
						event.setParameter("singleTon", "true");

						jsonobj.put("recentData", templateData);
						jsonobj.put("configData", new BasicDBObject());
						jsonobj.put("documents", new BasicDBList());
						jsonobj.put("dashboards", new BasicDBList());
						jsonobj.put("templateId", "120100");

						event.setParameter("data", jsonobj.toString());
						msgManager.modifiedSaveThreadReplayData(event);

					} else {
						responseObject.put("success", false);
						responseObject.put("msg",
								"User id doesn't exist in bramezo system");
						event.getWriter().print(responseObject.toString());
						System.out
								.println("UPDATE FAIL !! User Id doesn't exist in bramezo system-------------------!!");
					}
				} else {

					responseObject.put("success", false);
					responseObject.put("msg",
							"User id doesn't exist in required params");
					event.getWriter().print(responseObject.toString());
					System.out
							.println("UPDATE FAIL !! User Id doesn't exist in required params-------------------!!");
				}
			} else {
				responseObject.put("success", false);
				responseObject.put("msg", "Crud type doesn't match");
				System.out
						.println("UPDATE FAIL !! CRUD TYPE doesn't match------------------->"
								+ crudType);
				event.getWriter().print(responseObject.toString());

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			responseObject.put("success", false);
			responseObject.put("msg", ex.toString());
			event.getWriter().print(responseObject.toString());
		}

	}

	/**
	 * Builds a zip of stored files: fileNames lists stored ids read from appPath/filePath, and
	 * each entry is named with the original name found in the collection, from fileName or else
	 * name. The archive goes to appPath/zipFilePath + zipFileName + ".zip" and the answer gives
	 * that path relative to appPath. Example: zipFilePath "tmp/" and zipFileName "box" give
	 * <appPath>/tmp/box.zip and zipFilePath "tmp/box.zip".
	 */
	public void downloadAllFile(ActionEvent event) throws IOException {
		BasicDBObject resObj = new BasicDBObject();
		String FS = File.separator;
		// filePath is joined to each stored id with no separator, so it has to end with one:
		// "uploads/docs/" + "42.pdf".
		String filePath = BramezoManager.appPath + FS + event.getString("filePath");
		BasicDBList fileNames = event
				.getBasicDBList("fileNames");
		String zipFileName = event.getString("zipFileName");
		String collection = event.getString("collection");
		String zipFilePath = (BramezoManager.appPath + FS)
				+ event.getString("zipFilePath") + zipFileName + ".zip";
		System.out.println("zipFilePath===================>" + zipFilePath);
		try {
			try {

				// Map stored file ids to their original file names
				BasicDBList allUpload_conf_thread = m_mongoMgr.find(

				new BasicDBObject("id", new BasicDBObject("$in", fileNames)),

				new BasicDBObject("id", 1).append("fileName", 1).append(
						"name", 1), new BasicDBObject(), 0, -1, collection,
						new BasicDBList());
				System.out.println("allUpload_conf_thread===================>"
						+ allUpload_conf_thread);

				// Maps stored id to original name, e.g. {"42.pdf": "report.pdf"}; the lookup below
				// uses the source file's name, so each fileNames entry has to end in the stored
				// id.
				BasicDBObject newUploadConfObj = new BasicDBObject();
				for (Object o : allUpload_conf_thread) {
					BasicDBObject currentObj = (BasicDBObject) o;
					String fileName = (currentObj.keySet().contains("fileName") ? currentObj
							.getString("fileName") : currentObj
							.getString("name"));
					newUploadConfObj.append(currentObj.getString("id"),
							fileName);
				}
				System.out.println("newUploadConfObj=================>"
						+ newUploadConfObj);
				byte[] buffer = new byte[1024];

				// The archive and every source file must resolve inside appPath, otherwise
				// checkInsideAppPath throws and the request answers success false.
				File zipFile = new File(zipFilePath);
				checkInsideAppPath(zipFile);
				FileOutputStream fos = new FileOutputStream(zipFile);

				ZipOutputStream zos = new ZipOutputStream(fos);
				try {

				ArrayList<String> tempArr = new ArrayList<String>();

				for (int i = 0; i < fileNames.size(); i++) {

					File srcFile = new File(filePath + fileNames.get(i));
					checkInsideAppPath(srcFile);
					// The source stream is opened outside the per-file try, so a missing file
					// fails the whole request instead of being skipped.
					FileInputStream fis = new FileInputStream(srcFile);
					try {
						String originalFileName = newUploadConfObj
								.getString(srcFile.getName());

						// duplicate names get a random numeric suffix
						if (tempArr.contains(originalFileName)) {
							// A repeated original name gets a random four-digit suffix before the
							// extension: a second "report.pdf" becomes e.g. "report_0427.pdf",
							// since nextInt(10000) gives 0 to 9999 and %04d pads it.
							String extension = originalFileName
									.substring(originalFileName
											.lastIndexOf("."));
							originalFileName = originalFileName.replace(
									extension,
									"_"
											+ String.format("%04d",
													(new Random()).nextInt(10000))
											+ extension);
						}

						zos.putNextEntry(new ZipEntry(originalFileName));
						int length;
						while ((length = fis.read(buffer)) > 0) {
							zos.write(buffer, 0, length);
						}
						zos.closeEntry();
						tempArr.add(originalFileName);
						fis.close();
					} catch (IOException e) {

						// Any other IOException while copying one file is printed with that file's
						// original name and the loop continues with the next file.
						System.out.println(e.toString() + ":"
								+ newUploadConfObj.getString(srcFile.getName()));

					} finally {
						fis.close();
					}
				}
				} finally {
				zos.close();
				}

				resObj.append("success", true);
				resObj.append(
						"zipFilePath",
						event.getString("zipFilePath") + zipFileName + ".zip");
			}

			catch (IOException ioe) {
				ioe.printStackTrace();
				resObj.append("success", false);
				resObj.append("zipFilePath", "");
				System.out.println("Error creating zip file: " + ioe);
			}
		} finally {

		}
		event.getWriter().print(resObj.toString());

	}

	/**
	 * Like downloadAllFile, but entries come from documentDetails: each item's fileName is read
	 * from appPath/filePath and its type decides the entry name. Type "letter" keeps the item's
	 * own fileName; any other type uses the original name looked up through fileNames in the
	 * collection, so fileNames still has to list those stored ids.
	 */
	public void downloadAllDocument(ActionEvent event) throws IOException {
		BasicDBObject resObj = new BasicDBObject();
		String FS = File.separator;
		String filePath = BramezoManager.appPath + FS + event.getString("filePath");
		BasicDBList fileNames = event
				.getBasicDBList("fileNames");
		
		BasicDBList documentDetails = event
				.getBasicDBList("documentDetails");
		
		String zipFileName = event.getString("zipFileName");
		String collection = event.getString("collection");
		String zipFilePath = (BramezoManager.appPath + FS)
				+ event.getString("zipFilePath") + zipFileName + ".zip";
		System.out.println("zipFilePath===================>" + zipFilePath);
		try {
			try {

				// Map stored file ids to their original file names
				BasicDBList allUpload_conf_thread = m_mongoMgr.find(

				new BasicDBObject("id", new BasicDBObject("$in", fileNames)),

				new BasicDBObject("id", 1).append("fileName", 1).append(
						"name", 1), new BasicDBObject(), 0, -1, collection,
						new BasicDBList());
				System.out.println("allUpload_conf_thread===================>"
						+ allUpload_conf_thread);

				BasicDBObject newUploadConfObj = new BasicDBObject();
				for (Object o : allUpload_conf_thread) {
					BasicDBObject currentObj = (BasicDBObject) o;
					String fileName = (currentObj.keySet().contains("fileName") ? currentObj
							.getString("fileName") : currentObj
							.getString("name"));
					newUploadConfObj.append(currentObj.getString("id"),
							fileName);
				}
				System.out.println("newUploadConfObj=================>"
						+ newUploadConfObj);
				byte[] buffer = new byte[1024];

				File zipFile = new File(zipFilePath);
				checkInsideAppPath(zipFile);
				FileOutputStream fos = new FileOutputStream(zipFile);

				ZipOutputStream zos = new ZipOutputStream(fos);

				ArrayList<String> tempArr = new ArrayList<String>();

				for (int i = 0; i < documentDetails.size(); i++) {
					Object document=documentDetails.get(i);
					BasicDBObject currentObj = (BasicDBObject) document;
					File srcFile = new File(filePath + currentObj.getString("fileName"));
					checkInsideAppPath(srcFile);
					FileInputStream fis = new FileInputStream(srcFile);
					try {
						String originalFileName = "";
						if(currentObj.getString("type").equals("letter")){
							originalFileName= currentObj.getString("fileName");
						}else{
							originalFileName = newUploadConfObj
									.getString(srcFile.getName());
						}
						
						System.out.println("originalFileName=================>"
								+ originalFileName);

						// duplicate names get a random numeric suffix
						if (tempArr.contains(originalFileName)) {
							String extension = originalFileName
									.substring(originalFileName
											.lastIndexOf("."));
							originalFileName = originalFileName.replace(
									extension,
									"_"
											+ String.format("%04d",
													(new Random()).nextInt(10000))
											+ extension);
						}

						zos.putNextEntry(new ZipEntry(originalFileName));
						int length;
						while ((length = fis.read(buffer)) > 0) {
							zos.write(buffer, 0, length);
						}
						zos.closeEntry();
						tempArr.add(originalFileName);
						fis.close();
					} catch (IOException e) {

						System.out.println(e.toString() + ":"
								+ newUploadConfObj.getString(srcFile.getName()));

					}
				}
				zos.close();

				resObj.append("success", true);
				resObj.append(
						"zipFilePath",
						event.getString("zipFilePath") + zipFileName + ".zip");
			}

			catch (IOException ioe) {
				ioe.printStackTrace();
				resObj.append("success", false);
				resObj.append("zipFilePath", "");
				System.out.println("Error creating zip file: " + ioe);
			}
		} finally {

		}
		event.getWriter().print(resObj.toString());

	}

	/**
	 * Rejects any file whose canonical path is not within appPath. Canonical paths resolve ".."
	 * and symbolic links first, and Path.startsWith compares whole name elements, so with appPath
	 * /srv/app both /srv/app/../etc/x (canonical /etc/x) and /srv/app2/x are rejected while
	 * /srv/app/tmp/box.zip passes.
	 */
	private static void checkInsideAppPath(File file) throws IOException {
		File base = new File(BramezoManager.appPath + File.separator)
				.getCanonicalFile();
		File target = file.getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Path is outside the application folder: "
					+ file.getPath());
		}
	}


}

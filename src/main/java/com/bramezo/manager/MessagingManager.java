/*
 * Serves messaging requests over MongoDB: it reads a user's inbox entries joined with thread and
 * attachment details, saves or merges thread data, moves threads to trash, runs bulk and
 * query-driven updates, and locks or unlocks threads. Each public action takes its inputs from an
 * ActionEvent, and most write a JSON object with success, data and msg to the event's writer. The
 * main save paths share one shape: check permission (often also lock state, active flag,
 * existence, change and uniqueness), sanitize the recent data by template, build a ThreadData
 * history record from the stored thread, run the pre handler, update the thread, run the post
 * handler and insert the history record. Several methods hand values to one another by rewriting
 * event parameters such as data, threadId and collection, so the order of those setParameter calls
 * matters.
 */
package com.bramezo.manager;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.handler.HandleExecutor;
import com.bramezo.handler.IHandler;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.service.Service;
import com.bramezo.thread.ThreadData;
import com.bramezo.utils.AttachmentUtils;
import com.bramezo.utils.ThreadUtils;
import com.bramezo.web.utils.ActionEvent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Inherits m_mongoMgr from ServiceManager, the database wrapper that every query and write here
 * goes through. Fields are set only at construction, and each method takes all request inputs from
 * the event passed to it.
 */
public class MessagingManager extends ServiceManager {
	/**
	 * Passed as the new recent data when a thread is soft-deleted through
	 * removeEachConditionByQuery, so that history record carries no new recent data.
	 */
	private static final BasicDBObject noRecentData = null;

	/**
	 * Inbox collection name, set once in the constructor; the three inbox reads aggregate over it
	 * and saveThreadReplayData rewrites bundle ids in it.
	 */
	private String m_collectionName = null;
	
	/**
	 * Thread collection name resolved in the constructor; only moveThreadToTrash uses it, while
	 * the other methods name the thread collection directly.
	 */
	private String m_threadCollection=null;
	
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Shared helper for the uniqueness and data-change checks; the code treats an empty returned
	 * string as a pass and any other string as the message to send back.
	 */
	private Service service = new Service();
	
	/**
	 * Constructor
	 * 
	 * @throws Exception
	 */
	public MessagingManager() throws Exception {
		// Resolved once, so every inbox query of this instance targets the same collection.
		this.m_collectionName = MongoCollection.USER_INBOX_ITEMS
				.getCollectionName();
		this.m_threadCollection=MongoCollection.THREAD
				.getCollectionName();
	} 

	/**
	 * Gets inbox items for end user
	 * 
	 * @param event
	 *            instance of the event
	 * 
	 * @throws Exception
	 */
	public void getInboxItem(ActionEvent event) throws Exception {
		// Reads one inbox entry: the pipeline matches both the message id and the bundle, so
		// normally at most a single entry comes back, though skip and limit still apply.
		final int bundleId = event.getInt("bundleId");
		final String startMark = event.getParameter("start");
		final String limitText = event.getParameter("limit");
		final int messageId = event.getInt("messageId");
		// start and limit default to 0 and 20; a non-numeric value makes parseInt throw
		// NumberFormatException, which ends the request.
		final int startValue = ((startMark == null) ? 0 : Integer
				.parseInt(startMark.trim()));
		final int limitValue = ((limitText == null) ? 20 : Integer
				.parseInt(limitText.trim()));

		// getSession(false) does not create a session, so the request needs an existing session
		// holding idStr; without one the next line throws.
		final HttpSession session = event.getSession(false);
		final String idStr = (String) session.getAttribute("idStr");
		// Inbox documents are read for the session user and for the literal id "-1", so entries
		// stored under either owner appear in the result.
		BasicDBList userWithPublicUsersList= new BasicDBList();
		userWithPublicUsersList.add(idStr);
		userWithPublicUsersList.add("-1");

		// The first $match filters whole inbox documents by owner before $unwind, so only those
		// documents are expanded.
		final DBObject beforeUnwindMatch = new BasicDBObject().append(
				"$match",
				new BasicDBObject().append("idStr",
						new BasicDBObject().append("$in", userWithPublicUsersList)));
		// $unwind turns each inbox document into one result per element of its items array, with
		// items then holding that single element.
		final DBObject unwind = new BasicDBObject().append("$unwind", "$items");
		// The second $match filters the unwound entries: received, not in trash, and carrying the
		// requested message id and bundle.
		final DBObject afterUnwindMatch = new BasicDBObject().append(
				"$match",
				new BasicDBObject().append("items.placeHolder.isReceived", true)
						.append("items.placeHolder.isTrash", false)
						.append("items.id", messageId)
						.append("items.bundleId", bundleId));
		final DBObject limit = new BasicDBObject().append("$limit", limitValue);
		final DBObject skip = new BasicDBObject().append("$skip", startValue);
		// $skip runs before $limit, so start=40 and limit=20 return matches 41 to 60; there is no
		// $sort stage here, so the order is whatever the pipeline yields.
		final BasicDBList data = this.m_mongoMgr.aggregate(
				this.m_collectionName, beforeUnwindMatch, // $match
				unwind, // $unwind
				afterUnwindMatch, // $match
				skip, limit);

		// The first pass collects each entry's thread id and copies items.id to the top-level id
		// field of the result row.
		final List<Integer> threadIds = new ArrayList<Integer>();
		for (final Object each : data) {
			final BasicDBObject eachItem = (BasicDBObject) each;
			final BasicDBObject item = (BasicDBObject) eachItem.get("items");
			threadIds.add(item.getInt("threadId"));
			eachItem.put("id", item.get("id"));
		}
		// Thread details are fetched in one call for all collected ids; then their attachment ids
		// are gathered, and the attachment details are attached to the threads in place.
		final BasicDBList threadList = ThreadUtils.getThreadDetailsFromIds(threadIds, session);

		final List<String> attachmentIdList =  ThreadUtils.getAttachmentIdsFromThreadLists(threadList);
		BasicDBList attachments = AttachmentUtils.getAttachmentDetailsFromIds(attachmentIdList,session);
		ThreadUtils.includeAttachments( threadList, attachments);
		// Joins each inbox entry to its thread by comparing the thread id with items.threadId; the
		// nested scan costs entries times threads, and an entry whose thread was not returned gets
		// no threadDetails.
		for(final Object each : data){
			final BasicDBObject eachItem = (BasicDBObject) each;
			final BasicDBObject item = (BasicDBObject) eachItem.get("items");
			for( final Object eachThread: threadList){
				final BasicDBObject thread = (BasicDBObject) eachThread;
				if( thread.getInt("id") == item.getInt("threadId")){
					item.put("threadDetails", thread);
				}
			}
			
		}
		
		// The response carries the unwound rows themselves, each with items.threadDetails set
		// where a thread matched.
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		responseObject.put("data", data);
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Gets all inbox items for end user
	 * 
	 * @param event
	 *            instance of the event
	 * 
	 * @throws Exception
	 */
	public void getInboxItems(ActionEvent event) throws Exception {
		// Lists a page of inbox entries for a bundle, with the same owner match and unwind as
		// getInboxItem but without the message-id filter and with a sort.
		final int bundleId = event.getInt("bundleId");
		final String startMark = event.getParameter("start");
		final String limitText = event.getParameter("limit");
		final int startValue = ((startMark == null) ? 0 : Integer
				.parseInt(startMark.trim()));
		final int limitValue = ((limitText == null) ? 20 : Integer
				.parseInt(limitText.trim()));
		final HttpSession session = event.getSession(false);
		final String idStr = (String) session.getAttribute("idStr");
		BasicDBList userWithPublicUsersList= new BasicDBList();
		userWithPublicUsersList.add(idStr);
		userWithPublicUsersList.add("-1");
		final DBObject beforeUnwindMatch = new BasicDBObject().append(
				"$match",
				new BasicDBObject().append("idStr",
						new BasicDBObject().append("$in", userWithPublicUsersList)));
		final DBObject unwind = new BasicDBObject().append("$unwind", "$items");
		final DBObject afterUnwindMatch = new BasicDBObject().append(
				"$match",
				new BasicDBObject().append("items.placeHolder.isReceived", true)
						.append("items.placeHolder.isTrash", false)
						.append("items.bundleId", bundleId));
		final DBObject limit = new BasicDBObject().append("$limit", limitValue);
		final DBObject skip = new BasicDBObject().append("$skip", startValue);
		// Sorting on items.id descending before $skip and $limit puts the highest ids first: with
		// ids 9 down to 1, start=3 and limit=3 return 6, 5 and 4.
		final DBObject sort = new BasicDBObject().append("$sort",
				new BasicDBObject().append("items.id", -1));
		final BasicDBList data = this.m_mongoMgr.aggregate(
				this.m_collectionName, beforeUnwindMatch, // $match
				unwind, // $unwind
				afterUnwindMatch,
				sort, // $sort
				skip, // $skip
				limit); // $limit
		// Same enrichment as getInboxItem: copy items.id to the row, batch-load threads, attach
		// attachments, then join by thread id.
		final List<Integer> threadIds = new ArrayList<Integer>();
		for (final Object each : data) {
			final BasicDBObject eachItem = (BasicDBObject) each;
			final BasicDBObject item = (BasicDBObject) eachItem.get("items");
			threadIds.add(item.getInt("threadId"));
			eachItem.put("id", item.get("id"));
		}
		final BasicDBList threadList = ThreadUtils.getThreadDetailsFromIds(threadIds, session);
		final List<String> attachmentIdList =  ThreadUtils.getAttachmentIdsFromThreadLists(threadList);
		BasicDBList attachments = AttachmentUtils.getAttachmentDetailsFromIds(attachmentIdList,session);
		ThreadUtils.includeAttachments( threadList, attachments);
		for(final Object each : data){
			final BasicDBObject eachItem = (BasicDBObject) each;
			final BasicDBObject item = (BasicDBObject) eachItem.get("items");
			for( final Object eachThread: threadList){
				final BasicDBObject thread = (BasicDBObject) eachThread;
				if( thread.getInt("id") == item.getInt("threadId")){
					item.put("threadDetails", thread);
				}
			}
			
		}
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		responseObject.put("data", data);
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Gets all the inbox searched items for end user
	 * 
	 * @param event
	 *            instance of the event
	 * 
	 * @throws Exception
	 */
	// search inbox items
	public void getInboxSearchedItems(ActionEvent event) throws Exception {
		// Searches the inbox. Unlike the other reads, this pipeline has no skip or limit: all
		// matching entries are loaded, threads are filtered by the search query, and paging is
		// done in memory afterwards.
		final int bundleId = event.getInt("bundleId");
		String startMark = event.getParameter("start");
		String limitText = event.getParameter("limit");
		// When sortingOrderConfig is present, the order comes from the thread list that
		// ThreadUtils returns; when it is absent, the database sorts entries by items.id
		// descending.
		final BasicDBList sortingOrderConfig = event.getBasicDBList("sortingOrderConfig");
		final HttpSession session = event.getSession(false);
		final BasicDBList searchQueryList = event.getBasicDBList("searchQuery");
		final int startValue = ((startMark == null) ? 0 : Integer
				.parseInt(startMark.trim()));
		final int limitValue = ((limitText == null) ? 20 : Integer
				.parseInt(limitText.trim()));
		final String idStr = (String) session.getAttribute("idStr");
		BasicDBList userWithPublicUsersList= new BasicDBList();
		userWithPublicUsersList.add(idStr);
		userWithPublicUsersList.add("-1");
		final DBObject beforeUnwindMatch = new BasicDBObject().append(
				"$match",
				new BasicDBObject().append("idStr",
						new BasicDBObject().append("$in", userWithPublicUsersList)));
		final DBObject unwind = new BasicDBObject().append("$unwind", "$items");
		final DBObject afterUnwindMatch = new BasicDBObject().append(
				"$match",
				new BasicDBObject().append("items.placeHolder.isReceived", true)
						.append("items.placeHolder.isTrash", false)
						.append("items.bundleId", bundleId));
		final DBObject sort = new BasicDBObject().append("$sort",
				new BasicDBObject().append("items.id", -1));
		BasicDBList data;
		// The sort stage is added only when no sorting config is given, because the other branch
		// regroups entries by thread order later.
		if( sortingOrderConfig == null){
			data = this.m_mongoMgr.aggregate(this.m_collectionName, beforeUnwindMatch, unwind,afterUnwindMatch,
					sort);
		}else{
			data = this.m_mongoMgr.aggregate(this.m_collectionName, beforeUnwindMatch, unwind,afterUnwindMatch);
		}
		// Collects every entry's thread id, which can be many since the pipeline is unlimited, and
		// copies items.id to the row.
		List<Integer> threadIdList = new ArrayList<Integer>();
		for (Object each : data) {
			BasicDBObject eachItem = (BasicDBObject) each;
			BasicDBObject item = (BasicDBObject) eachItem.get("items");
			threadIdList.add(item.getInt("threadId"));
			eachItem.put("id", item.get("id"));
		}
		// The search query and sorting config go to the thread lookup; only threads present in the
		// returned list can appear in the response.
		BasicDBList threadList = ThreadUtils.getThreadDetailsFromIds(threadIdList,
				searchQueryList, sortingOrderConfig, session);
		final List<String> attachmentIdList =  ThreadUtils.getAttachmentIdsFromThreadLists(threadList);
		BasicDBList attachments = AttachmentUtils.getAttachmentDetailsFromIds(attachmentIdList,session);
		ThreadUtils.includeAttachments( threadList, attachments);
		
		// Keeps a thread when recentData has no isSepsis field or that field equals "Yes"; any
		// other value drops the thread. A thread without recentData throws here.
		List<Integer> threadIds = new ArrayList<Integer>();
		for( Object threadObject: threadList){
			BasicDBObject thread = (BasicDBObject) threadObject;
			BasicDBObject recentDataObj = (BasicDBObject) thread.get("recentData");
			if( recentDataObj.get("isSepsis") == null || recentDataObj.get("isSepsis").equals("Yes" )){
				
				threadIds.add(thread.getInt("id"));
			}
		}
		// Keeps only entries whose thread survived. indexOf receives the int autoboxed to Integer,
		// so it searches by value; the cost is entries times kept threads.
		BasicDBList filteredInboxItems = new BasicDBList();
		for(Object each: data){
			final BasicDBObject item = (BasicDBObject) ((BasicDBObject) each).get("items");
			final int threadId = item.getInt("threadId");
			if( threadIds.indexOf(threadId) >=0)
				filteredInboxItems.add(each);
		}
		
		List<Object> slicedData = null;
		List<Object> newItems = new ArrayList<Object>();
		
		// In-memory paging: a start at or past the filtered size yields an empty list, and
		// otherwise end is capped at the size. With 25 entries, start=20 and limit=10 give entries
		// 20 to 24, while start=25 gives none.
		int filteredItemLength = filteredInboxItems.size(); 
		int start;
		int end;
		start = startValue < filteredItemLength ?  startValue : -1;
		if( start != -1){
			end=  (start+ limitValue)> filteredItemLength ? filteredItemLength :  start+limitValue;
			// With a sorting config, entries are regrouped in thread-list order: the outer loop
			// walks threads and the inner loop walks all filtered entries, so newItems follows the
			// configured thread order and each entry gains threadDetails.
			if( sortingOrderConfig != null){
				slicedData = filteredInboxItems;
				for(final Object eachThread: threadList){
					BasicDBObject thread = (BasicDBObject) eachThread;
					for(Object each : slicedData){
	
						final BasicDBObject eachItem = (BasicDBObject) each;
						BasicDBObject item = (BasicDBObject) eachItem.get("items");
						if( item.getInt("threadId") == thread.getInt("id")){
							item.put("threadDetails", thread);
							newItems.add(eachItem);
						}
						
					}
				}
				// Paging is applied after the regrouping, so the page reflects the configured
				// thread order rather than storage order.
				slicedData = newItems.subList(start, end);
				
			}else{
				// Without a sorting config, the page is taken first and only its rows are joined
				// to threads, so threadDetails is set only on returned rows.
				slicedData = filteredInboxItems.subList(start, end);
				for(final Object each: slicedData){
					final BasicDBObject eachItem = (BasicDBObject) each;
					final BasicDBObject item = (BasicDBObject) eachItem.get("items");
					for( final Object eachThread: threadList){
						final BasicDBObject thread = (BasicDBObject) eachThread;
						if( thread.getInt("id") == item.getInt("threadId")){
							item.put("threadDetails", thread);
						}
					}
					
				}
			}
		}else{
			slicedData = new BasicDBList();
		}
		
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		responseObject.put("data", slicedData);
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Add record to 'thread_data' collection
	 * 
	 * @param event
	 *            instance of the event
	 * @param threadId
	 *            thread id of ticket/record
	 * @return thread_data record of that thread
	 * @throws Exception
	 */
	private DBObject addRecordToThreadDataCollection(ActionEvent event,
			int threadId, BasicDBObject newthreadData,BasicDBObject newConfigData) throws Exception {
		// Builds, without writing, a ThreadData history record for threadId: the sender comes from
		// the session profile, a fresh id from thread_data_id_seq, and data is the thread's stored
		// document without _id, plus the new recent and config data. Callers build it before
		// updating the thread, so data holds the state before the change and newRecentData the
		// state after.
		ThreadData threadData = new ThreadData();
		HttpSession session = event.getSession(false);
		// userProfileInfo must be a session attribute whose string form is JSON with idStr,
		// primaryEmailId and name; a missing key makes getString throw JSONException.
		JSONObject userProfile = new JSONObject(session.getAttribute(
				"userProfileInfo").toString());
		final String userIdStr = userProfile.getString("idStr");
		final String userMailId = userProfile.getString("primaryEmailId");
		final String userName = userProfile.getString("name");
		BasicDBObject sender = new BasicDBObject().append("idStr", userIdStr)
				.append("userId", userMailId).append("userName", userName);
		threadData.setSender(sender);
		// Each call consumes the next sequence value, even when the caller stops before inserting
		// the record.
		threadData.setId(this.m_mongoMgr.getSequenceNextVal("thread_data_id_seq"));
		// A threadId with no stored thread leaves existingData null, and the bundleId parse below
		// then throws.
		DBObject existingData = this.m_mongoMgr.findOne(new BasicDBObject()
				.append("id", threadId), new BasicDBObject().append("_id", 0),
				MongoCollection.THREAD.getCollectionName());
		threadData.setData((BasicDBObject) existingData);
		threadData.setThreadId(threadId);
		// bundleId is taken from the stored thread, not from the request, and must parse as an
		// integer.
		threadData.setBundleId(Integer.parseInt(existingData.get("bundleId")
				.toString()));
		threadData.setNewRecentData(newthreadData);
		threadData.setNewConfigData(newConfigData);
		return threadData;
	}
	
	private DBObject addRecordToThreadDataCollection(ActionEvent event,
			int threadId, BasicDBObject newthreadData,BasicDBObject newConfigData, String customCollection) throws Exception {
		// Same as the overload above, but reads the stored thread from customCollection instead of
		// the thread collection.
		ThreadData threadData = new ThreadData();
		HttpSession session = event.getSession(false);
		JSONObject userProfile = new JSONObject(session.getAttribute(
				"userProfileInfo").toString());
		final String userIdStr = userProfile.getString("idStr");
		final String userMailId = userProfile.getString("primaryEmailId");
		final String userName = userProfile.getString("name");
		BasicDBObject sender = new BasicDBObject().append("idStr", userIdStr)
				.append("userId", userMailId).append("userName", userName);
		threadData.setSender(sender);
		threadData.setId(this.m_mongoMgr.getSequenceNextVal("thread_data_id_seq"));
		DBObject existingData = this.m_mongoMgr.findOne(new BasicDBObject()
				.append("id", threadId), new BasicDBObject().append("_id", 0),
				customCollection);
		threadData.setData((BasicDBObject) existingData);
		threadData.setThreadId(threadId);
		threadData.setBundleId(Integer.parseInt(existingData.get("bundleId")
				.toString()));
		threadData.setNewRecentData(newthreadData);
		threadData.setNewConfigData(newConfigData);
		return threadData;
	}

	/**
	 * Records the matching thread in 'thread_data', optionally running the
	 * pre and post handlers around the insert.
	 * 
	 * @param queryObj
	 *            query selecting the thread
	 * @param newthreadData
	 *            updated data
	 * @throws Exception
	 */
	public void addRecordToThreadDataCollection(ActionEvent event,
			BasicDBObject queryObj, boolean callHandler,
			BasicDBObject newthreadData) throws Exception {
		// Unlike the private overloads, this one writes the record: it loads the thread by an
		// arbitrary query, stores the record in the thread-data collection, and can wrap that
		// insert with the first-reply handlers.
		ThreadData threadData = new ThreadData();
		HttpSession session = event.getSession(false);
		// templateId comes from the event; removeEachConditionByQuery sets it for each thread
		// entry before calling here.
		String templateId = event.getString("templateId");
		JSONObject userProfile = new JSONObject(session.getAttribute(
				"userProfileInfo").toString());
		final String userIdStr = userProfile.getString("idStr");
		final String userMailId = userProfile.getString("primaryEmailId");
		final String userName = userProfile.getString("name");
		BasicDBObject sender = new BasicDBObject().append("idStr", userIdStr)
				.append("userId", userMailId).append("userName", userName);
		threadData.setSender(sender);
		threadData.setId(this.m_mongoMgr.getSequenceNextVal("thread_data_id_seq"));
		// queryObj selects the thread but must also carry an integer id, which is read below as
		// the thread id; a query without id makes getInt throw.
		DBObject existingData = this.m_mongoMgr.findOne(queryObj,
				new BasicDBObject().append("_id", 0), MongoCollection.THREAD
						.getCollectionName());
		threadData.setData((BasicDBObject) existingData);
		int threadId = queryObj.getInt("id");
		threadData.setThreadId(threadId);
		threadData.setBundleId(Integer.parseInt(existingData.get("bundleId")
				.toString()));
		// newConfigData is not set here, so the record carries only the new recent data, which is
		// null when called for a removal.
		threadData.setNewRecentData(newthreadData);
		
		// The pre handler runs before the insert and the post handler after it, both only when
		// callHandler is true; an exception from the pre handler stops the insert.
		if( callHandler){
			HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY, templateId, event,
					"pre");
		}
		this.m_mongoMgr.insertIntoCollection(
				MongoCollection.THREAD_DATA.getCollectionName(), threadData);
		if( callHandler){
			HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY, templateId, event,
					"post");
		}
	}

	/**
	 * Removes a record as per some conditions specified in the query
	 * 
	 * @param event
	 *            instance of the event
	 * 
	 * @throws Exception
	 */

	public void modifiedRemoveByQuery(ActionEvent event) throws Exception {
		// Processes a batch of removals from the JSON array paramList; each element yields one
		// status string, returned in order under data.
		DBObject responseObject = new BasicDBObject();
		String returnStatus = "false";
		boolean success = false;
		BasicDBList statusArray = new BasicDBList();
		try {
			// paramList must parse to a JSON array; anything else fails the cast, and the whole
			// batch reports failure.
			Object parsed = JSON.parse(event.getParameter("paramList"));
			BasicDBList paramList = (BasicDBList) parsed;

			for (int i = 0; i < paramList.size(); i++) {
				BasicDBObject eachParamObj = (BasicDBObject) paramList.get(i);
				final Set<String> eachParamObjKeys = eachParamObj.keySet();

				final BasicDBObject query = eachParamObjKeys
						.contains("query") ? (BasicDBObject) eachParamObj
						.get("query") : new BasicDBObject();
				final String collection = eachParamObjKeys
						.contains("collection") ? eachParamObj
						.getString("collection") : "thread";
				final String bundleId = eachParamObjKeys.contains("bundleId") ? eachParamObj
						.getString("bundleId") : "";
				final String multi = eachParamObjKeys.contains("multi") ? eachParamObj.getString("multi") :"false";
				final String callHandler = eachParamObjKeys.contains("callHandler") ? eachParamObj
						.getString("callHandler") : "true";
				// Values reach removeEachConditionByQuery through event parameters that overwrite
				// the previous element's, so each call sees the current element's settings;
				// templateId is rewritten only for thread entries.
				event.setParameter("query", query.toString());
				event.setParameter("collection", collection);
				event.setParameter("bundleId", bundleId);
				event.setParameter("multi", multi);
				event.setParameter("callHandler", callHandler);
				if( collection.equals("thread")){
					String templateId = eachParamObj.getString("templateId");
					event.setParameter("templateId", templateId);
				}
				// An exception here stops the loop; statusArray then holds the statuses of the
				// elements already processed and is sent with success false.
				returnStatus = removeEachConditionByQuery(event);
				statusArray.add(returnStatus);
			}
			success = true;
			responseObject.put("data", statusArray);
		} catch (Exception ex) {
			ex.printStackTrace();
			success = false;
			responseObject.put("msg", "Failed to Remove!");
			responseObject.put("data", statusArray);
			LOGGER.error(ex.toString());
		}
		responseObject.put("success", success);
		System.out.println(responseObject);
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * check the each Condition whether it has to be removed or not
	 * 
	 * @param event
	 *            instance of the event
	 * 
	 * @return status string after removing
	 * 
	 * @throws Exception
	 */
	public String removeEachConditionByQuery(ActionEvent event) throws Exception {
		// Returns "true" when the write reports success, "false" on failure or a caught exception,
		// and "permissionDenied" when the remove permission check fails.
		String returnStatus = "false";
		boolean status = false;
		try {

			
			// Permission is checked against the current event parameters, which the caller has set
			// for this element.
			JSONObject removeMessageObj=ThreadManager.checkThreadPermission(event, "remove");
			boolean permissionFlag=(boolean)removeMessageObj.get("permissionFlag");
			if(permissionFlag){
			String collectionName = event.getParameter("collection");
			BasicDBObject queryObj = event.getBasicDBObject("query");
			boolean callHandler = event.getBoolean("callHandler");

			// Threads are soft-deleted: a history record is written first (with handlers when
			// callHandler is set), then isTrash and modifiedOn are set. Matching documents in any
			// other collection are removed outright.
			if (collectionName.equals("thread")) {
				addRecordToThreadDataCollection(event, queryObj, callHandler,
						noRecentData);
				final DBObject update = new BasicDBObject().append(
						"$set",
						new BasicDBObject().append("isTrash", true).append(
								"modifiedOn", new Date()));
				status = this.m_mongoMgr.update(queryObj, update, MongoCollection.THREAD
						.getCollectionName());
			} else {
				Boolean multi = false;
				if (event.getBoolean("multi"))
					multi = event.getBoolean("multi");

				status = this.m_mongoMgr.remove(queryObj, collectionName, multi);
			}
			}
			else{
				returnStatus="permissionDenied";
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
			status = false;
			LOGGER.error(ex.toString());
		}
		// status starts false, so a denied permission keeps "permissionDenied" while a caught
		// exception yields "false".
		if (status) {
			returnStatus = "true";
		}
		return returnStatus;
	}

	/**
	 * Moves a thread to trash, running the remove handlers around the update.
	 * 
	 * @param event
	 *            instance of the event
	 * 
	 * @throws Exception
	 */
	public void moveMessageToTrash(ActionEvent event) throws Exception {

		// Soft-deletes one thread by threadId after the remove permission check, running the
		// thread-deleted handlers around the update; a denied check answers success false with a
		// message.
		JSONObject removeMessageObj=ThreadManager.checkThreadPermission(event, "remove");
		boolean permissionFlag=(boolean)removeMessageObj.get("permissionFlag");
		boolean status = false;
		if(permissionFlag){
			int threadId = event.getInt("threadId");
			BasicDBObject query = new BasicDBObject("id", threadId);
			// Only templateId and recentData are loaded; a missing thread leaves threadObj null,
			// and the next line throws.
			BasicDBObject projections = new BasicDBObject("templateId", 1)
					.append("recentData", 1).append("_id", 0);
			BasicDBObject threadObj = MongoDBManager.getInstance()
					.findOne(query, projections, "thread");
			BasicDBObject threadRecentData = (BasicDBObject) threadObj
					.get("recentData");
	
			// templateId is stored as an integer on the thread and converted to text for the
			// handler lookup.
			String templateId = Integer.toString(threadObj.getInt("templateId"));
			// The history record built here goes to the handlers, but this method does not insert
			// it into the thread-data collection.
			BasicDBObject threadData = (BasicDBObject) addRecordToThreadDataCollection(
					event, threadId, threadRecentData, new BasicDBObject());
	
			int messageId = (event.getParameter("messageId") == null) ? 0
					: Integer.parseInt(event.getParameter("messageId"));
	
			DBObject match = new BasicDBObject().append("id", threadId);
			DBObject update = new BasicDBObject().append(
					"$set",
					new BasicDBObject().append("isTrash", true).append(
							"modifiedOn", new Date()));
			// Pre handler, update and post handler run in this order, so the post handler runs
			// after the thread is marked as trash. The response data is the update's boolean
			// result.
			HandleExecutor.processForHandler(threadData, IHandler.ON_THREAD_DELETED, templateId, event, "pre");
			status = this.m_mongoMgr.update(match, update, MongoCollection.THREAD
					.getCollectionName());
			HandleExecutor.processForHandler(threadData, IHandler.ON_THREAD_DELETED, templateId, event,
					"post");
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", true);
			responseObject.put("data", status);
			event.getWriter().print(responseObject.toString());
			}else{
				DBObject responseObject = new BasicDBObject();
				responseObject.put("success", false);
				responseObject.put("msg", "Permission denied!");
				event.getWriter().print(responseObject.toString());
			}
	}
	
	public void moveThreadToTrash(ActionEvent event,int threadId,String userIdStr) {

	
	// Sets only isTrash on the thread, with no permission check, handlers, history record or
	// modifiedOn.
	final DBObject match = new BasicDBObject().append("id", threadId);
		final DBObject update = new BasicDBObject().append("$set",
				new BasicDBObject().append("isTrash", true));
		this.m_mongoMgr.update(match, update, m_threadCollection);
	
}	

	/**
	 * Modifies a existing data using save thread event
	 * 
	 * @param event
	 *            instance of the event
	 * 
	 * @throws Exception
	 */
	public void modifiedSaveThreadReplayData(ActionEvent event)
			throws Exception {
		// Writes whatever isSaveThreadReplyDataModified returns; an exception there becomes a
		// failure response, so one JSON object is written either way.
		DBObject responseObject = new BasicDBObject();
		BasicDBObject retObj = new BasicDBObject();
		try {
			responseObject = isSaveThreadReplyDataModified(event);
		} catch (Exception ex) {
			responseObject.put("success", false);
			responseObject.put("data", retObj);
			responseObject.put("msg", "Failed to Update!");
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
		event.getWriter().print(responseObject.toString());
	}

	public void updateCustomCollectionThread(ActionEvent event)
			throws Exception {
		// Same wrapper over customCollectionUpdateWithNoResponse, for the collection named in the
		// collection parameter.
		DBObject responseObject = new BasicDBObject();
		BasicDBObject retObj = new BasicDBObject();
		try {
			responseObject = customCollectionUpdateWithNoResponse(event);
		} catch (Exception ex) {
			responseObject.put("success", false);
			responseObject.put("data", retObj);
			responseObject.put("msg", "Failed to Update!");
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
		event.getWriter().print(responseObject.toString());
	}
/**
 * Saves the thread reply data and builds the response object.
 * 
 * @param event
 * @return response object
 * @throws Exception
 */
	public BasicDBObject isSaveThreadReplyDataModified(ActionEvent event)
			throws Exception {
		// Builds the response through a chain of checks, each failing branch putting success false
		// and its own msg: update permission with non-null data, lock status, active, an existing
		// non-trashed thread, the data-change check, then uniqueness.
		DBObject responseObject = new BasicDBObject();
		BasicDBObject retObj = new BasicDBObject();
		
		String hasUnique="";
		String hasChanged="";
		JSONObject updateMessageObj=ThreadManager.checkThreadPermission(event, "update");
		boolean permissionFlag=updateMessageObj.getBoolean("permissionFlag");
		// With partialThreadUpdate true, mergingData merges the request data onto the stored
		// thread and also rewrites the data parameter, so anything reading that parameter later
		// sees the merged thread.
		boolean partialThreadUpdate = (event.getParameter("partialThreadUpdate") == null) ? false
				: event.getBoolean("partialThreadUpdate");
		BasicDBObject threadReplayData = partialThreadUpdate ? mergingData(event)
				: event.getBasicDBObject("data");
		// An empty uniqueQueryList skips the uniqueness service call; the equals compares against
		// a new empty list.
		BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null) ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList");
		if(permissionFlag && threadReplayData!=null){
			JSONObject lockStatusMessageObj=ThreadManager.checkThreadlockStatus(event);
			boolean lockStatus=lockStatusMessageObj.getBoolean("lockStatus");
			if(lockStatus){	
				// An explicit active parameter wins; otherwise the thread counts as active when a
				// document with this id and active true exists. Because false refuses the update,
				// the active value written below is always true.
				final boolean active = ((event.getParameter("active") != null) ? event
						.getBoolean("active") : (this.m_mongoMgr
						.count(new BasicDBObject().append("id",
								event.getInt("threadId")).append("active", true),
								MongoCollection.THREAD.getCollectionName()) > 0));
				
				if( active){
					// Counts documents with this id that are not trashed; zero answers "Record not
					// exists.".
					final boolean recordExit = (this.m_mongoMgr.count(new BasicDBObject().append("id",
							event.getInt("threadId")).append("isTrash",false),
							MongoCollection.THREAD.getCollectionName()) > 0);
					
					if(recordExit){
						// Both service checks run before either result is tested; the change
						// result is tested first, so its message wins when both fail.
						hasUnique = uniqueQueryList.equals(new BasicDBList()) ? "" :
							service.checkUniqueness(event, "update");
						
						hasChanged=service.isThreadDataChange(event);
						
						if(hasChanged.equals("")){ 
							if(hasUnique.equals("")){
								boolean isTrash = (event.getParameter("isTrash") != null) ? event
										.getBoolean("isTrash") : false;
										int threadId = event.getInt("threadId");
										int bundleId = event.getInt("bundleId");
										int templateId = event.getInt("templateId");
										
										 HttpSession session = event.getSession(false);
								    	 JSONObject senderProfile = new JSONObject( session.getAttribute("userProfileInfo").toString());
								    	 String ownerId = senderProfile.getString("idStr");
								    	 String ownerName = senderProfile.getString("name");
								    	 
								    	 
										
										DBObject configData = (BasicDBObject) threadReplayData.get("configData");
										BasicDBList threadDocuments = (BasicDBList) threadReplayData.get("documents");
										BasicDBList threadDashboards = (BasicDBList) threadReplayData.get("dashboards");
	
										
										// recentData is serialized to JSON text, every "%2B" in
										// keys and values alike is replaced with "+", and the text
										// is parsed back; for example a value "a%2Bb" becomes
										// "a+b".
										BasicDBObject recentDataObj=(BasicDBObject) threadReplayData.get("recentData");
										String stringData=recentDataObj.toString();
										stringData=stringData.replace("%2B", "+");
										BasicDBObject threadRecentData =BasicDBObject.parse(stringData);

										
	
										// Code for sanitise
										 // get  sanitise data map object from map belongs to current formid 
										    BasicDBObject sanitizeData = (BasicDBObject)UtilityManager.setSanitizeData.get(Integer.toString(templateId));
											// Sanitize settings are cached in
											// UtilityManager.setSanitizeData, keyed by the
											// templateId text; the cache is filled when it is
											// empty or lacks this template. If the entry is still
											// missing after loading, the getBoolean below throws.
											UtilityManager umanager= new UtilityManager();
											//set all sanitised data in map for all form
											if(UtilityManager.setSanitizeData.equals(new BasicDBObject())
													|| sanitizeData ==null)
											{
												umanager.setHtmlSanitizeData(Integer.toString(templateId));
												sanitizeData = (BasicDBObject)UtilityManager.setSanitizeData.get(Integer.toString(templateId));
											}
										    // When the template requires it, recentData passes
										    // through getSanitizeData with the template's
										    // allowedTag list; otherwise it is stored as received.
										    if( sanitizeData.getBoolean("isHtmlSanitizeRequired"))
											{
										    	
										    	BasicDBList goodTags=(BasicDBList)sanitizeData.get("allowedTag");
										    	threadRecentData=umanager.getSanitizeData(threadRecentData,goodTags);
											}	
												
										//  Code for alter records in thread collection
										threadRecentData.put("bramezoUID", threadId);
										// bramezoUID is set to the thread id before the history
										// record is built, so both the record and the thread carry
										// it; the record's data is the thread as stored before
										// this update.
										BasicDBObject threadData = (BasicDBObject) addRecordToThreadDataCollection(
												event, threadId, threadRecentData,
												(BasicDBObject) configData);
										// $inc raises replyCount by one per save, and $set
										// replaces recentData, documents, dashboards and
										// configData wholesale with the request's versions,
										// stamping modifiedOn and the session user as last
										// modifier.
										final DBObject match = new BasicDBObject().append("id", threadId);
											final DBObject update = new BasicDBObject();
											update.put("$inc", new BasicDBObject().append(
													"replyCount", 1));
											update.put(
													"$set",
													new BasicDBObject().append(
															"recentData", threadRecentData)
															.append("templateId", templateId)
															.append("bundleId", bundleId)
															.append("modifiedOn", new Date())
	                                                        .append("lastModifiedByID", ownerId)
	                                                        .append("lastModifiedByName",ownerName)
															.append("documents", threadDocuments)
															.append("dashboards", threadDashboards)
															.append("configData", configData)
															.append("isTrash", isTrash)
															.append("active", active));
	
											
											// handler pre
	
											HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY,
													event.getString("templateId"), event, "forcePre");
	
											// The order is forcePre handler, thread update,
											// forcePost handler, then the history insert; an
											// exception at any step leaves the later steps undone.
											this.m_mongoMgr.update(match, update, true, false,
													MongoCollection.THREAD.getCollectionName());
	
											// handler post
											HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY,
													event.getString("templateId"), event, "forcePost");
	
											// The history record goes in last, after the post
											// handler, so nothing is recorded if the post handler
											// throws.
											this.m_mongoMgr.insertIntoCollection(
													MongoCollection.THREAD_DATA
															.getCollectionName(), threadData);
	
											// retObj echoes the stored sections, and
											// retObj.success is the flag that bulk callers inspect
											// to count successes.
											retObj.append("recentData", threadRecentData);
											retObj.append("documents", threadDocuments);
											retObj.append("dashboards", threadDashboards);
											retObj.append("configData", configData);
											retObj.append("bundleId", bundleId);
	
											retObj.append("success", true);
											responseObject.put("success", true);
											responseObject.put("data", retObj);
											responseObject.put("msg", " Updated Successfully!");
								
							}else {
								responseObject.put("success", false);
								responseObject.put("data", retObj);
								responseObject.put("msg", hasUnique);
							}
						}
						else {
							responseObject.put("success", false);
							responseObject.put("data", retObj);
							responseObject.put("msg", hasChanged);
	
						}
						
					}else{
						
						responseObject.put("success", false);
						responseObject.put("data", retObj);
						responseObject.put("msg", "Record not exists.");
					}
				}
				else{
					responseObject.put("success", false);
					responseObject.put("data", retObj);
					responseObject.put("msg", "Changes Not Allowed, Please Contact the System/Module Administrator.");
				}
				
			}else{
				responseObject.put("success", false);
				responseObject.put("data", retObj);
				responseObject.put("msg", lockStatusMessageObj.get("msg"));
			}
		}
		else{
			responseObject.put("success", false);
			responseObject.put("data", retObj);
			responseObject.put("msg", updateMessageObj.get("msg"));
		}
		return (BasicDBObject) responseObject;
	}

	public BasicDBObject customCollectionUpdateWithNoResponse(ActionEvent event)
			throws Exception {
		// Collection-aware variant of isSaveThreadReplyDataModified, with the same checks and
		// write sequence; the reads, lock check, uniqueness and change checks, the update and the
		// history insert all target the collection parameter.
		DBObject responseObject = new BasicDBObject();
		BasicDBObject retObj = new BasicDBObject();
		
		String hasUnique="";
		String hasChanged="";
		// An absent collection parameter means thread, and an empty string is refused below;
		// mergingData runs before that check and itself falls back to thread for an empty name.
		String customCollection=(event.getString("collection") != null) ? event.getString("collection") : "thread";
		JSONObject updateMessageObj=ThreadManager.checkThreadPermission(event, "update");
		boolean permissionFlag=updateMessageObj.getBoolean("permissionFlag");
		boolean partialThreadUpdate = (event.getParameter("partialThreadUpdate") == null) ? false
				: event.getBoolean("partialThreadUpdate");
		BasicDBObject threadReplayData = partialThreadUpdate ? mergingData(
				event, customCollection) : event.getBasicDBObject("data");
		BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null) ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList");
		if(!customCollection.isEmpty()){
			if(permissionFlag && threadReplayData!=null){
				JSONObject lockStatusMessageObj=ThreadManager.checkThreadlockStatus(event, customCollection);
				boolean lockStatus=lockStatusMessageObj.getBoolean("lockStatus");
				if(lockStatus){
					final boolean active = ((event.getParameter("active") != null) ? event
							.getBoolean("active") : (this.m_mongoMgr
							.count(new BasicDBObject().append("id",
									event.getInt("threadId")).append("active", true),
									customCollection) > 0));
					
					if( active){
						final boolean recordExit = (this.m_mongoMgr.count(new BasicDBObject().append("id",
								event.getInt("threadId")).append("isTrash",false),
								customCollection) > 0);
						
						if(recordExit){
							hasUnique = uniqueQueryList.equals(new BasicDBList()) ? "" :
								service.checkUniqueness(event, "update",customCollection);
							
							hasChanged=service.isThreadDataChange(event,customCollection);
							
							if(hasChanged.equals("")){ 
								if(hasUnique.equals("")){
									
												boolean isTrash = (event.getParameter("isTrash") != null) ? event
														.getBoolean("isTrash") : false;
														int threadId = event.getInt("threadId");
														int bundleId = event.getInt("bundleId");
														int templateId = event.getInt("templateId");
														HttpSession session = event.getSession(false);
												    	 JSONObject senderProfile = new JSONObject( session.getAttribute("userProfileInfo").toString());
												    	 String ownerId = senderProfile.getString("idStr");			
	                                                     String ownerName = senderProfile.getString("name");
														
														DBObject configData = (BasicDBObject) threadReplayData.get("configData");
														BasicDBList threadDocuments = (BasicDBList) threadReplayData.get("documents");
														BasicDBList threadDashboards = (BasicDBList) threadReplayData.get("dashboards");
			
														
														BasicDBObject recentDataObj=(BasicDBObject) threadReplayData.get("recentData");
														String stringData=recentDataObj.toString();
														stringData=stringData.replace("%2B", "+");
														BasicDBObject threadRecentData =BasicDBObject.parse(stringData);
			
														
			
														// Code for sanitise
														 // get  sanitise data map object from map belongs to current formid 
														    BasicDBObject sanitizeData = (BasicDBObject)UtilityManager.setSanitizeData.get(Integer.toString(templateId));
															UtilityManager umanager= new UtilityManager();
															//set all sanitised data in map for all form
															if(UtilityManager.setSanitizeData.equals(new BasicDBObject())
																	|| sanitizeData ==null)
															{
																umanager.setHtmlSanitizeData(Integer.toString(templateId));
																sanitizeData = (BasicDBObject)UtilityManager.setSanitizeData.get(Integer.toString(templateId));
															}
														    if( sanitizeData.getBoolean("isHtmlSanitizeRequired"))
															{
														    	
														    	BasicDBList goodTags=(BasicDBList)sanitizeData.get("allowedTag");
														    	threadRecentData=umanager.getSanitizeData(threadRecentData,goodTags);
															}	
																
														// Added threadId into recentData
														threadRecentData.put("bramezoUID", threadId);
														// The history snapshot is read from the same custom
														// collection that is updated.
														BasicDBObject threadData = (BasicDBObject) addRecordToThreadDataCollection(
																event, threadId, threadRecentData,
																(BasicDBObject) configData,customCollection+"");
														final DBObject match = new BasicDBObject().append("id", threadId);
															final DBObject update = new BasicDBObject();
															update.put("$inc", new BasicDBObject().append(
																	"replyCount", 1));
															update.put(
																	"$set",
																	new BasicDBObject().append(
																			"recentData", threadRecentData)
																			.append("templateId", templateId)
																			.append("bundleId", bundleId)
																			.append("modifiedOn", new Date())
																			.append("documents", threadDocuments)
	                                                                        .append("lastModifiedByID", ownerId)
	                                                                        .append("lastModifiedByName",ownerName)
																			.append("dashboards", threadDashboards)
																			.append("configData", configData)
																			.append("isTrash", isTrash)
																			.append("active", active));
			
															
															// handler pre
			
															HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY,
																	event.getString("templateId"), event, "forcePre");
			
															this.m_mongoMgr.update(match, update, true, false,
																	customCollection);
			
															// handler post
															HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY,
																	event.getString("templateId"), event, "forcePost");
			
															// History goes to a collection named after the
															// target with "_data" appended, so a target named
															// orders writes to orders_data.
															this.m_mongoMgr.insertIntoCollection(
																	customCollection + "_data", threadData);
			
															retObj.append("recentData", threadRecentData);
															retObj.append("documents", threadDocuments);
															retObj.append("dashboards", threadDashboards);
															retObj.append("configData", configData);
															retObj.append("bundleId", bundleId);
			
															retObj.append("success", true);
															responseObject.put("success", true);
															responseObject.put("data", retObj);
															responseObject.put("msg", " Updated Successfully!");
								}else {
								responseObject.put("success", false);
								responseObject.put("data", retObj);
								responseObject.put("msg", hasUnique);
								}
							}
							else {
								responseObject.put("success", false);
								responseObject.put("data", retObj);
								responseObject.put("msg", hasChanged);
			
							}
							
						}else{
							
							responseObject.put("success", false);
							responseObject.put("data", retObj);
							responseObject.put("msg", "Record not exists.");
						}
					}
					else{
						responseObject.put("success", false);
						responseObject.put("data", retObj);
						responseObject.put("msg", "Changes Not Allowed, Please Contact the System/Module Administrator.");
					}
					
				}else{
					responseObject.put("success", false);
					responseObject.put("data", retObj);
					responseObject.put("msg", lockStatusMessageObj.get("msg"));
				}
			}
			else{
				responseObject.put("success", false);
				responseObject.put("data", retObj);
				responseObject.put("msg", updateMessageObj.get("msg"));
			}
		}else{
			responseObject.put("success", false);
			responseObject.put("data", retObj);
			responseObject.put("msg", "No collection mentioned for updating thread.");
		}
		
		return (BasicDBObject) responseObject;
	}

	private BasicDBObject mergingData(ActionEvent event) {

		// Loads the stored thread and overlays the request's partial data section by section,
		// returning the whole thread document. A section missing from the request counts as empty,
		// so its stored values stay. For stored recentData {a:1,b:2} and incoming {b:3,c:4}, the
		// result is {a:1,b:3,c:4}.
		final int threadId = event.getInt("threadId");

		final BasicDBObject query = new BasicDBObject().append("id", threadId);
		// A missing thread, or one lacking configData, documents, dashboards or recentData, makes
		// the putAll calls below throw.
		BasicDBObject thread = this.m_mongoMgr.findOne(query,
				"thread");
		final BasicDBObject configData = (BasicDBObject) thread.get("configData");
		final BasicDBList threadDocuments = (BasicDBList) thread.get("documents");
		final BasicDBList threadDashboards = (BasicDBList) thread.get("dashboards");
		final BasicDBObject threadRecentData = (BasicDBObject) thread
				.get("recentData");

		final BasicDBObject data = event.getBasicDBObject("data");

		final BasicDBObject dataConfigData = (data.get("configData") != null) ? (BasicDBObject) data
				.get("configData") : new BasicDBObject();
		final BasicDBList dataThreadDocuments = ((data
				.get("documents") != null) ? (BasicDBList) data.get("documents")
				: new BasicDBList());
		final BasicDBList dataThreadDashboards = ((data
				.get("dashboards") != null) ? (BasicDBList) data.get("dashboards")
				: new BasicDBList());

		final BasicDBObject dataThreadRecentData = (data.get("recentData") != null) ? (BasicDBObject) data
				.get("recentData") : new BasicDBObject();

		// putAll copies top-level keys only, so a nested object in the request replaces the stored
		// one instead of merging into it. The list sections are merged position by position,
		// incoming element i replacing stored element i.
		configData.putAll(dataConfigData.toMap());
		threadDocuments.putAll(dataThreadDocuments.toMap());
		threadDashboards.putAll(dataThreadDashboards.toMap());
		threadRecentData.putAll(dataThreadRecentData.toMap());

		thread.put("configData", configData);
		thread.put("recentData", threadRecentData);
		thread.put("documents", threadDocuments);
		thread.put("dashboards", threadDashboards);

		// The merged thread, including its stored id and other top-level fields, replaces the data
		// parameter, so later code reading data from the event sees the merged document.
		event.setParameter("data", thread.toString());
		return thread;
	}
	/**
	 * Same merge, reading the thread from customCollection, or from thread when that name is
	 * empty.
	 */
	private BasicDBObject mergingData(ActionEvent event, String customCollection) {

		final int threadId = event.getInt("threadId");

		final BasicDBObject query = new BasicDBObject().append("id", threadId);
		BasicDBObject thread = this.m_mongoMgr.findOne(query,
				customCollection.isEmpty() ? "thread" : customCollection);
		final BasicDBObject configData = (BasicDBObject) thread.get("configData");
		final BasicDBList threadDocuments = (BasicDBList) thread.get("documents");
		final BasicDBList threadDashboards = (BasicDBList) thread.get("dashboards");
		final BasicDBObject threadRecentData = (BasicDBObject) thread
				.get("recentData");

		final BasicDBObject data = event.getBasicDBObject("data");

		final BasicDBObject dataConfigData = (data.get("configData") != null) ? (BasicDBObject) data
				.get("configData") : new BasicDBObject();
		final BasicDBList dataThreadDocuments = ((data
				.get("documents") != null) ? (BasicDBList) data.get("documents")
				: new BasicDBList());
		final BasicDBList dataThreadDashboards = ((data
				.get("dashboards") != null) ? (BasicDBList) data.get("dashboards")
				: new BasicDBList());

		final BasicDBObject dataThreadRecentData = (data.get("recentData") != null) ? (BasicDBObject) data
				.get("recentData") : new BasicDBObject();

		configData.putAll(dataConfigData.toMap());
		threadDocuments.putAll(dataThreadDocuments.toMap());
		threadDashboards.putAll(dataThreadDashboards.toMap());
		threadRecentData.putAll(dataThreadRecentData.toMap());

		thread.put("configData", configData);
		thread.put("recentData", threadRecentData);
		thread.put("documents", threadDocuments);
		thread.put("dashboards", threadDashboards);

		event.setParameter("data", thread.toString());
		return thread;
	}

	public void saveThreadWithNoResp(ActionEvent event) throws Exception {
		// Runs the thread save without writing a response. It has the same permission, active,
		// existence, change and uniqueness gates as isSaveThreadReplyDataModified, but no lock
		// check, no partial merge and no "%2B" rewrite, and it does not stamp the last-modifier
		// fields.
		DBObject responseObject = new BasicDBObject();
		BasicDBObject retObj = new BasicDBObject();
		
		String hasUnique="";
		String hasChanged="";
		JSONObject updateMessageObj=ThreadManager.checkThreadPermission(event, "update");
		boolean permissionFlag=updateMessageObj.getBoolean("permissionFlag");
		BasicDBObject threadReplayData = event.getBasicDBObject("data");
		BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null) ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList");
		if(permissionFlag && threadReplayData!=null){
			// Same active rule as the other saves: an explicit active parameter wins; otherwise a
			// document with this id and active true must exist.
			final boolean active = ((event.getParameter("active") != null) ? event
					.getBoolean("active") : (this.m_mongoMgr
					.count(new BasicDBObject().append("id",
							event.getInt("threadId")).append("active", true),
							MongoCollection.THREAD.getCollectionName()) > 0));
			
			if( active){
				System.out.println("------------Active--------------");
				final boolean recordExit = (this.m_mongoMgr.count(new BasicDBObject().append("id",
						event.getInt("threadId")).append("isTrash",false),
						MongoCollection.THREAD.getCollectionName()) > 0);
				
				if(recordExit){
					hasUnique = uniqueQueryList.equals(new BasicDBList()) ? "" :
						service.checkUniqueness(event, "update");
					
					hasChanged=service.isThreadDataChange(event);
					
					if(hasChanged.equals("")){ 
						System.out.println("------------hasChanged--------------");
						if(hasUnique.equals("")){
							System.out.println("------------hasUnique---------------");
							boolean isTrash = (event.getParameter("isTrash") != null) ? event
									.getBoolean("isTrash") : false;
									int threadId = event.getInt("threadId");
									int bundleId = event.getInt("bundleId");
									int templateId = event.getInt("templateId");
									DBObject configData = (BasicDBObject) threadReplayData.get("configData");
									BasicDBList threadDocuments = (BasicDBList) threadReplayData.get("documents");
									BasicDBList threadDashboards = (BasicDBList) threadReplayData.get("dashboards");
									// recentData is taken as received in the request, then
									// sanitized by template as in the other saves.
									BasicDBObject threadRecentData = (BasicDBObject) threadReplayData
											.get("recentData");
  
									// Code for sanitise
									 // get  sanitise data map object from map belongs to current formid 
									    BasicDBObject sanitizeData = (BasicDBObject)UtilityManager.setSanitizeData.get(Integer.toString(templateId));
										UtilityManager umanager= new UtilityManager();
										//set all sanitised data in map for all form
										if(UtilityManager.setSanitizeData.equals(new BasicDBObject())
												|| sanitizeData ==null)
										{
											umanager.setHtmlSanitizeData(Integer.toString(templateId));
											sanitizeData = (BasicDBObject)UtilityManager.setSanitizeData.get(Integer.toString(templateId));
										}
									    if( sanitizeData.getBoolean("isHtmlSanitizeRequired"))
										{
									    	
									    	BasicDBList goodTags=(BasicDBList)sanitizeData.get("allowedTag");
									    	threadRecentData=umanager.getSanitizeData(threadRecentData,goodTags);
										}	
											
										//  Code for alter records in thread collection
									threadRecentData.put("bramezoUID", threadId);
										BasicDBObject threadData = (BasicDBObject) addRecordToThreadDataCollection(
												event, threadId, threadRecentData,
												(BasicDBObject) configData);
										final DBObject match = new BasicDBObject().append("id", threadId);
										// Same update shape as isSaveThreadReplyDataModified,
										// minus lastModifiedByID and lastModifiedByName.
										final DBObject update = new BasicDBObject();
										update.put("$inc", new BasicDBObject().append(
												"replyCount", 1));
										update.put(
												"$set",
												new BasicDBObject().append(
														"recentData", threadRecentData)
														.append("templateId", templateId)
														.append("bundleId", bundleId)
														.append("modifiedOn", new Date())
														.append("documents", threadDocuments)
														.append("dashboards", threadDashboards)
														.append("configData", configData)
														.append("isTrash", isTrash)
														.append("active", active));

										System.out.println("product--------------------"+update.toString());
										// handler pre

										HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY,
												event.getString("templateId"), event, "forcePre");

										// Handlers and the history insert follow the same order as
										// the other saves: forcePre, update, forcePost, insert.
										this.m_mongoMgr.update(match, update, true, false,
												MongoCollection.THREAD.getCollectionName());

										// handler post
										HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY,
												event.getString("templateId"), event, "forcePost");

										this.m_mongoMgr.insertIntoCollection(
												MongoCollection.THREAD_DATA
														.getCollectionName(), threadData);

										retObj.append("recentData", threadRecentData);
										retObj.append("documents", threadDocuments);
										retObj.append("dashboards", threadDashboards);
										retObj.append("configData", configData);
										retObj.append("bundleId", bundleId);

										retObj.append("success", true);
										responseObject.put("data", retObj);
										responseObject.put("msg", " Updated Successfully!");
							
						}else {
							responseObject.put("success", false);
							responseObject.put("data", retObj);
							responseObject.put("msg", hasUnique);
						}
					}
					else {
						responseObject.put("success", false);
						responseObject.put("data", retObj);
						responseObject.put("msg", hasChanged);

					}
					
				}else{
					
					responseObject.put("success", false);
					responseObject.put("data", retObj);
					responseObject.put("msg", "Record not exists.");
				}
			}
			else{
				responseObject.put("success", false);
				responseObject.put("data", retObj);
				responseObject.put("msg", "Changes Not Allowed, Please Contact the System/Module Administrator.");
			}
		}
		else{
			responseObject.put("success", false);
			responseObject.put("data", retObj);
			responseObject.put("msg", updateMessageObj.get("msg"));
		}
		
	}

	// Saves box thread data, first syncing replicated child threads when the
	// config lists any.
	public void modifiedBoxSaveReplayData(ActionEvent event) throws Exception {
		// Unlike the other saves, this one has no check that the thread exists and is not trashed;
		// every exception inside is caught and answered with "Failed to Update!".
		DBObject responseObject = new BasicDBObject();
		BasicDBObject retObj = new BasicDBObject();
		
		String hasUnique="";
		String hasDataChanged="";
		try{
			JSONObject updateMessageObj=ThreadManager.checkThreadPermission(event, "update");
			boolean permissionFlag=updateMessageObj.getBoolean("permissionFlag");
			BasicDBObject threadReplayData = event.getBasicDBObject("data");
			BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null) ? new BasicDBList()
					: event.getBasicDBList("uniqueQueryList");
			if(permissionFlag && threadReplayData!=null){		
				JSONObject lockStatusMessageObj=ThreadManager.checkThreadlockStatus(event);
				boolean lockStatus=lockStatusMessageObj.getBoolean("lockStatus");
				if(lockStatus){
					final boolean active = ((event.getParameter("active") != null) ? event
							.getBoolean("active") : (this.m_mongoMgr
							.count(new BasicDBObject().append("id",
									event.getInt("threadId")).append("active", true),
									MongoCollection.THREAD.getCollectionName()) > 0));
					
					if( active){
							// Uniqueness and change checks both run; change is then tested first,
							// as in the other saves.
							hasUnique = uniqueQueryList.equals(new BasicDBList()) ? "" :
								service.checkUniqueness(event, "update");
							
							hasDataChanged=service.isThreadDataChange(event);
							
								if(hasDataChanged.equals("")){ 
								
									if(hasUnique.equals("")){
										
									
										boolean isTrash = (event.getParameter("isTrash") != null) ? event
												.getBoolean("isTrash") : false;
												int threadId = event.getInt("threadId");
												int bundleId = event.getInt("bundleId");
												int boxId = event.getInt("boxId");
												int templateId = event.getInt("templateId");
												// singleTon is read under that key and written back
												// below under the key singleton.
												boolean singleton = event.getBoolean("singleTon");
										
												
												final BasicDBObject configData = (BasicDBObject) threadReplayData.get("configData");
												final BasicDBList threadDocuments = (BasicDBList) threadReplayData.get("documents");
												final BasicDBList threadDashboards = (BasicDBList) threadReplayData.get("dashboards");
												BasicDBObject threadRecentData = (BasicDBObject) threadReplayData
														.get("recentData");
												// modifiedRecentData stays an empty object unless
												// child threads exist. When they do,
												// removeFromStakeHolder returns threadRecentData
												// itself with the removed stakeholders dropped, so
												// the saved recent data changes too.
												BasicDBObject modifiedRecentData = new BasicDBObject();
												List<BasicDBObject> childData = (List<BasicDBObject>) configData.get("childThreads");
												// Replication runs only when configData lists
												// childThreads; updateReplication reads the data and
												// box parameters itself and may create or trash
												// child threads before this thread is saved.
												if( childData != null  && childData.size() > 0 ){
													 BasicDBObject result = updateReplication(event);
													 BasicDBList childThreads = (BasicDBList) result.get("childThreads");
													 BasicDBList removedList = (BasicDBList) result.get("removedList");
													 // childThreads from the result replaces the config's
													 // list, now carrying id and replicaList; if
													 // replication threw, the result has no childThreads
													 // and the config keeps its original list.
													 if( childThreads != null ) configData.append("childThreads", childThreads);
													 modifiedRecentData = removeFromStakeHolder(threadRecentData, removedList);
												}	
												// These parameters are rewritten as text for the
												// handlers called below. recentData here is the
												// stakeholder-filtered object as text, or {} when
												// there were no child threads, and it is captured
												// before sanitizing.
												event.setParameter("threadId", threadId+"");
												event.setParameter("boxId", boxId+"");
												event.setParameter("bundleId", bundleId+"");
												event.setParameter("templateId", templateId+"");
												event.setParameter("singleton", singleton+"");
												event.setParameter("documents", threadDocuments.toString());
												event.setParameter("dashboards", threadDashboards.toString());
												event.setParameter("recentData", modifiedRecentData.toString());
												// Code for sanitize
												 // get  sanitise data map object from map belongs to current formid 
												    BasicDBObject sanitizeData = (BasicDBObject)UtilityManager.setSanitizeData.get(Integer.toString(templateId));
													UtilityManager umanager= new UtilityManager();
													//set all sanitized data in map for all form
													if(UtilityManager.setSanitizeData.equals(new BasicDBObject())
															|| sanitizeData ==null)
													{
														umanager.setHtmlSanitizeData(Integer.toString(templateId));
														sanitizeData = (BasicDBObject)UtilityManager.setSanitizeData.get(Integer.toString(templateId));
													}
												    if( sanitizeData.getBoolean("isHtmlSanitizeRequired"))
													{
												    	
												    	BasicDBList goodTags=(BasicDBList)sanitizeData.get("allowedTag");
												    	threadRecentData=umanager.getSanitizeData(threadRecentData,goodTags);
													}	
												// Tagging and the history record follow the same
												// pattern as the other saves, and boxId is also
												// stored on the thread.
												threadRecentData.put("bramezoUID", threadId);
													BasicDBObject threadData = (BasicDBObject) addRecordToThreadDataCollection(
															event, threadId, threadRecentData,
															configData);
													final DBObject match = new BasicDBObject().append("id", threadId);
													final DBObject update = new BasicDBObject();
													update.put("$inc", new BasicDBObject().append(
															"replyCount", 1));
													update.put(
															"$set",
															new BasicDBObject().append(
																	"recentData", threadRecentData)
																	.append("templateId", templateId)
																	.append("bundleId", bundleId)
																	.append("modifiedOn", new Date())
																	.append("documents", threadDocuments)
																	.append("dashboards", threadDashboards)
																	.append("configData", configData)
																	.append("isTrash", isTrash)
																	.append("active", active)
																	.append("boxId", boxId));

													// handler pre

													HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY,
															event.getString("templateId"), event, "forcePre");

													this.m_mongoMgr.update(match, update, true, false,
															MongoCollection.THREAD.getCollectionName());

													// handler post
													HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY,
															event.getString("templateId"), event, "forcePost");

													this.m_mongoMgr.insertIntoCollection(
															MongoCollection.THREAD_DATA
																	.getCollectionName(), threadData);

													retObj.append("recentData", threadRecentData);
													retObj.append("documents", threadDocuments);
													retObj.append("dashboards", threadDashboards);
													retObj.append("configData", configData);
													retObj.append("bundleId", bundleId);

													retObj.append("success", true);
													responseObject.put("success", true);
													responseObject.put("data", retObj);
													responseObject.put("msg", " Updated Successfully!");
									
								}else {
									responseObject.put("success", false);
									responseObject.put("data", retObj);
									responseObject.put("msg", hasUnique);
								}
							}
							else {
								responseObject.put("success", false);
								responseObject.put("data", retObj);
								responseObject.put("msg", hasDataChanged);
			
							}
					
					}
					else{
						responseObject.put("success", false);
						responseObject.put("data", retObj);
						responseObject.put("msg", "Changes Not Allowed, Please Contact the System/Module Administrator.");
					}
					
				}else{
					responseObject.put("success", false);
					responseObject.put("data", retObj);
					responseObject.put("msg", lockStatusMessageObj.get("msg"));
				}
			}
			else{
				responseObject.put("success", false);
				responseObject.put("data", retObj);
				responseObject.put("msg", updateMessageObj.get("msg"));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			responseObject.put("success", false);
			responseObject.put("data", retObj);
			responseObject.put("msg", "Failed to Update!");
		}
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Removes the given entries from the stake holders of the recent data.
	 * 
	 * @param threadRecentData
	 * @param removedList 
	 * @return the updated recent data
	 */
	private BasicDBObject removeFromStakeHolder(BasicDBObject threadRecentData, BasicDBList removedList) {
		// Works on threadRecentData in place and returns the same object. A missing stakeHolders
		// key becomes an empty list, and removeAll drops every element equal to an entry of
		// removedList, so [u1,u2,u3] minus [u2] gives [u1,u3]. A null removedList leaves the list
		// untouched, and a non-list stakeHolders value fails the cast.
		BasicDBList auditStakeHolders = (BasicDBList) (threadRecentData.keySet().contains("stakeHolders") ? threadRecentData.get("stakeHolders") : new BasicDBList() ) ;
		if( removedList !=null){
			auditStakeHolders.removeAll(removedList);
		}
		threadRecentData.put("stakeHolders", auditStakeHolders);
		return threadRecentData;
		
	}

	/**
	 * Syncs the replicated child threads with the box replication config.
	 * 
	 * @param event
	 * @return the child threads and the removed items
	 */
	private BasicDBObject updateReplication(ActionEvent event) {
		// For each child whose replication flag is true, and for every replicationConfig entry,
		// compares the items in the parent's recent data with those held by live child threads,
		// trashes children holding dropped items, creates one child per new item, then records the
		// refreshed child ids on the child config. Any exception is swallowed, and the partial
		// result is returned.
		BasicDBObject result = new BasicDBObject();
		final BasicDBList finalChildThreads =new BasicDBList();
		try{
			BundleManager bundle_mngr = new BundleManager();
	    	// The bundle file is loaded once and used only to look up the template of a child
	    	// bundle.
	    	BasicDBList bundleFile = bundle_mngr.getBundleFile(event);
	    	final int threadId = event.getInt("threadId");
	    	event.getInt("bundleId");
	    	BasicDBObject threadReplayData = event.getBasicDBObject("data");
	    	// configData and recentData are read from the raw data parameter, not from the
	    	// caller's copies, so they reflect the request as sent.
	    	final DBObject configData = (BasicDBObject) threadReplayData.get("configData");
	    	List<BasicDBObject> childData = (List<BasicDBObject>) configData.get("childThreads");
	    	BasicDBObject threadRecentData = (BasicDBObject) threadReplayData.get("recentData");
	    	BasicDBObject box = event.getBasicDBObject("box");
	    	// The box parameter must hold an integer id, which is also written back to the boxId
	    	// parameter.
	    	final int boxId = box.getInt("id");
	    	event.setParameter("boxId", boxId + "");
	    	BasicDBObject replicationConfig = (BasicDBObject) box.get("replicationConfig");
	    	
	    	if( childData.size() > 0 ){
	    		for( BasicDBObject child : childData ){
		    		// A child is processed only when its replication flag is true and the box has
		    		// a replicationConfig; other children pass through unchanged into
		    		// childThreads.
		    		if(  child.get("replication") != null && (boolean) child.get("replication") &&  replicationConfig !=null ){
		    			 for (String key : replicationConfig.keySet()) {
		    				 // Keys and values of replicationConfig are dot-separated: segment 0
		    				 // of the key is parsed as the child bundle id and segment 2 names the
		    				 // child field, while segment 2 of the value names the parent field.
		    				 // For key "7.x.tags" and value "3.y.labels", field tags of child
		    				 // bundle 7 is synced from parent field labels. Fewer than three
		    				 // segments throws.
		    				 final String[] slaveConfigArr = key.toString().split("\\.");
		    				 final String[] masterConfigArr = ((String) replicationConfig.get(key)).toString().split("\\.");
		    				 
		    				 final BasicDBList newReplicatedItemList = (BasicDBList) threadRecentData.get(masterConfigArr[2]);
		    				 // Live children are threads of the child bundle that are not trashed
		    				 // and whose recentData.parentId equals this thread's id; only id and
		    				 // the child field are loaded.
		    				 final BasicDBObject replicatedThreadQuery = new BasicDBObject("bundleId", Integer.parseInt(slaveConfigArr[0])).append("isTrash", false).append("recentData.parentId", threadId);
		    				 final BasicDBObject projection = new BasicDBObject("id", 1).append("recentData."+slaveConfigArr[2], 1);
	    					 final BasicDBList replicatedChildThreads = this.m_mongoMgr.find( replicatedThreadQuery, projection , new BasicDBObject(), -1,-1,"thread", new BasicDBList());

	    					 // Gathers the distinct items across all live children's field; a
	    					 // child lacking that field makes the loop throw.
	    					 final BasicDBList oldReplicatedItemList = new BasicDBList(); 
	    					 for( int i=0; i < replicatedChildThreads.size(); i++){
	    						 BasicDBObject obj = (BasicDBObject) replicatedChildThreads.get(i);
	    						 BasicDBList existsData = (BasicDBList) ((BasicDBObject) obj .get("recentData")).get(slaveConfigArr[2]);
	    						 for(Object data : existsData){
	    							 if( !oldReplicatedItemList.contains(data)){
	    								 oldReplicatedItemList.add(data);
	    							 }
	    						 }
	    						 
	    					 }
	    					 
	    					 // Set differences by string value: toBeRemoved holds items that
	    					 // children have but the parent no longer lists, and toBeAdded holds
	    					 // new parent items. Old [a,b] and new [b,c] give remove [a] and add
	    					 // [c]. A parent without the field yields a null list and an
	    					 // exception.
	    					 final BasicDBList toBeRemoved = getDataNotAvailInSecondList(oldReplicatedItemList, newReplicatedItemList);
	    					 final BasicDBList toBeAdded = getDataNotAvailInSecondList(newReplicatedItemList,oldReplicatedItemList);
	    					 
	    					 if( toBeRemoved.size() > 0 ){
	    						 
	    						 // Trashes every thread of the child bundle whose field contains
	    						 // any removed item, matched by bundle and field without the
	    						 // parentId condition. removedList is overwritten on each config
	    						 // entry, so only the last entry with removals reaches the caller.
	    						 this.m_mongoMgr.update(new BasicDBObject("bundleId", Integer.parseInt(slaveConfigArr[0])).append("recentData."+slaveConfigArr[2], new BasicDBObject("$in", toBeRemoved )), new BasicDBObject("$set", new BasicDBObject("isTrash", true)), false , true, "thread");
	    						 result.put("removedList", toBeRemoved);
	    					 }
	    					 
	    					 if( toBeAdded.size() > 0 ){
	    						 
	    						 // Each added item gets its own child thread, saved through
	    						 // UtilityManager.saveCustomThread with the child bundle's
	    						 // template; its recentData holds parentId, the item as a
	    						 // one-element array and an empty bramezoUID.
	    						 final BasicDBObject templateData  = getTemplateData(bundleFile,Integer.parseInt(slaveConfigArr[0]));
	    						 UtilityManager umanager= new UtilityManager();
	    						 for(Object childItem : toBeAdded)
	    						 {
	    							 BasicDBObject recentData = new BasicDBObject("parentId",threadId);
	    							 recentData.append(slaveConfigArr[2], new String[]{childItem.toString()}).append("bramezoUID","");
	    							 umanager.saveCustomThread(event, "",templateData.getString("templateId"),templateData.getString("bundleId"),recentData,new BasicDBObject());
	    						}	
	    					 }
	    					 
	    					 // Re-queries live children after the writes: their ids, as strings,
	    					 // become replicaList, and the first becomes the child's id. With no
	    					 // live children, the child config keeps its previous id.
	    					 final BasicDBList newlyReplicatedChildThreads = this.m_mongoMgr.find( replicatedThreadQuery, projection , new BasicDBObject(), -1,-1,"thread", new BasicDBList());
	    					 final BasicDBList newIdList = new BasicDBList();
	    					 for( final Object thread : newlyReplicatedChildThreads){
	    						 final BasicDBObject currentThread = (BasicDBObject) thread;
	    						 newIdList.add( currentThread.getInt("id")  +"");
	    					 }
	    					 
	    					 if( newIdList.size() > 0){
	    						 child.append("id",newIdList.get(0) ).append("replicaList", newIdList);
	    					 }
	    				 }
		    		}
		    		// Every child, replicated or not, goes into the returned list in its original
		    		// order.
		    		finalChildThreads.add(child);
		    	}
	    	}
	    	
	    	result.put("childThreads", finalChildThreads);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    	return result;
		
	}

	/**
	 * @param bundleFile
	 * @param bundleId
	 * @return the bundle entry with the given bundle id
	 */
	private BasicDBObject getTemplateData(BasicDBList bundleFile,int bundleId) {
		// Linear scan of the bundle file for the entry with this bundleId. The last match wins, an
		// entry lacking bundleId throws, and no match returns an empty object, whose getString
		// then returns null.
		BasicDBObject bundleInfo= new BasicDBObject();
		Iterator<Object> iterator=bundleFile.iterator();
		while(iterator.hasNext())
		{	
			BasicDBObject nxtItem=(BasicDBObject) iterator.next();
			if(nxtItem.getInt("bundleId")==bundleId)
			{
				bundleInfo=nxtItem;
			}
		}
		
		return bundleInfo;
	}

	private BasicDBList getDataNotAvailInSecondList(BasicDBList firstItemList, BasicDBList secondItemList) {
		// Returns, as strings, the items of the first list whose string form is not in the second
		// list. contains uses equals, so second-list items must themselves be strings to match,
		// and duplicates in the first list are kept. ["a","b","c"] against ["b"] gives ["a","c"].
		Iterator<Object> oldIterator = firstItemList.iterator();
		BasicDBList dataNotAvailInSecondList = new BasicDBList();
		while(oldIterator.hasNext())
		{	
			String nxtItem=oldIterator.next().toString();
			if(!secondItemList.contains(nxtItem.toString()))
			{
				dataNotAvailInSecondList.add(nxtItem);
			}
		}
		return dataNotAvailInSecondList;	
	}

	// Saves each thread of the "webData" list through modifiedSaveThreadReplayData.
	public void multiSaveThreadReplayData(ActionEvent event) throws Exception {
		// webData is a JSON array of threads, each with id, bundleId, templateId, singleTon and
		// optional recentData and configData. Each thread is saved through
		// modifiedSaveThreadReplayData, which writes its own JSON response, so N threads produce N
		// concatenated objects, and an empty array writes nothing.
		DBObject responseObject = new BasicDBObject();
		try {
			BasicDBList allThreads =  (BasicDBList) JSON.parse(event.getParameter("webData"));
			if( allThreads.size() > 0 ){
				
				for( int i=0; i< allThreads.size(); i++ ){
					BasicDBObject data= new BasicDBObject();
					BasicDBObject threadData = (BasicDBObject) allThreads.get(i);
					data.put("recentData", (threadData.get("recentData") !=null)? threadData.get("recentData") : new BasicDBObject());
					data.put("configData", (threadData.get("configData") !=null)? threadData.get("configData") : new BasicDBObject());
					// documents and dashboards are sent as empty lists, so each save replaces the
					// stored ones with empty lists unless partialThreadUpdate is set on the
					// request.
					data.put("documents", new BasicDBList());
					data.put("dashboards", new BasicDBList());
					
					// The previous thread's parameters are overwritten here, while any other
					// request parameter, such as active or isTrash, applies to every thread.
					event.setParameter("data", data.toString());
					event.setParameter("threadId", threadData.getString("id"));
					event.setParameter("bundleId",threadData.getString("bundleId"));
					event.setParameter("templateId",threadData.getString("templateId"));
					event.setParameter("singleTon",threadData.getString("singleTon"));
					modifiedSaveThreadReplayData(event);
				}
			}
			
		} catch (Exception ex) {
			// Only failures outside the per-thread saves land here, for example webData not
			// parsing as an array; threads saved before the failure stay saved.
			responseObject.put("success", false);
			responseObject.put("msg", "Failed to Update!");
			LOGGER.error(ex.toString());
			event.getWriter().print(responseObject.toString());
		}
	}

	/**
	 * Updates the recent data of several threads of a collection
	 * 
	 * @param event
	 *            instance of the event
	 * 
	 * @throws Exception
	 */
	public void bulkThreadUpdate(ActionEvent event) throws Exception {
		// Applies field-level changes to the recentData of many threads: each threadData element
		// names a thread by id and lists recentData fields to overwrite, and each thread is saved
		// through customCollectionUpdateWithNoResponse and counted.
		DBObject responseObject = new BasicDBObject();
		String collection=(event.getString("collection")==null)?"thread":event.getString("collection");
		int successTrueCnt=0;
		int successFalseCnt=0;
		try {
			BasicDBList threadData=event.getBasicDBList("threadData");
			if(threadData.size()>0 && !collection.equals(""))
			{
				// The resolved name is written back, so customCollectionUpdateWithNoResponse
				// targets the same collection.
				event.setParameter("collection",collection);
				for(int i=0;i<threadData.size();i++)
				{
					BasicDBObject threadObj=(BasicDBObject)threadData.get(i);
					// Elements without id are skipped and counted in neither tally, so the total
					// in msg can exceed updated plus failed: 5 elements with one lacking id, 3
					// saved and 1 refused report 5, 3 and 1.
					if(threadObj.containsField("id"))
					{
						int threadId = threadObj.getInt("id");
						BasicDBObject query = new BasicDBObject().append("id", threadId);
						// A missing thread leaves thread null and throws, ending the whole batch
						// with "Failed to Update!"; threads updated earlier stay updated.
						BasicDBObject thread = this.m_mongoMgr.findOne(query,collection);
						BasicDBObject oldRecentData=(BasicDBObject) thread.get("recentData");
						
						// Removing id from the element (which alters the request list) leaves only
						// recentData fields, each written over the stored value: stored
						// {status:"open",owner:"u1"} with {status:"closed"} becomes
						// {status:"closed",owner:"u1"}.
						threadObj.remove("id");
						BasicDBObject newRecentData=threadObj;
						Set set = newRecentData.keySet();
						Iterator itr= set.iterator();
						while(itr.hasNext()){
							String key = itr.next().toString();
							oldRecentData.append(key,newRecentData.get(key));
						}
						BasicDBObject modefiedThread=new BasicDBObject();
						modefiedThread.put("recentData", oldRecentData);
						// configData is kept as stored, while documents and dashboards are sent
						// empty, so the save clears them unless partialThreadUpdate is set.
						modefiedThread.put("configData", thread.get("configData"));
						modefiedThread.put("documents", new BasicDBList());
						modefiedThread.put("dashboards", new BasicDBList());
						
						event.setParameter("data", modefiedThread.toString());
						event.setParameter("threadId", thread.getString("id"));
						event.setParameter("bundleId",thread.getString("bundleId"));
						// boxId is set only when the thread has one, so a value set for an earlier
						// element stays on the event for later ones.
						if(thread.keySet().contains("boxId"))
							event.setParameter("boxId",thread.getString("boxId"));
						event.setParameter("templateId",thread.getString("templateId"));
						event.setParameter("singleTon",thread.getString("singleTon"));
						// active is copied from the stored thread, so when present the save's
						// active check uses that value instead of counting.
						event.setParameter("active",thread.getString("active"));
						BasicDBObject updateData=customCollectionUpdateWithNoResponse(event);
						BasicDBObject data = (BasicDBObject) updateData.get("data");
						// Success is read from data.success, which only the successful branch
						// sets, so any refusal counts as a failure.
						boolean success=data.containsKey("success")?data.getBoolean("success"):false;
						if(success)
							successTrueCnt++;
						else
							successFalseCnt++;
					}
				}
				responseObject.put("success", true);
				responseObject.put("data", new BasicDBObject());
				String msg="Total No. of records :"+threadData.size()+"<br/>Records updated successfully :"+successTrueCnt+"<br/> Records failed to update :"+successFalseCnt;
				responseObject.put("msg", msg);
			}else{
				responseObject.put("success", false);
				responseObject.put("data", new BasicDBObject());
				responseObject.put("msg",collection.equals("")?"collection Name Not Found":"No Records to update.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			responseObject.put("success", false);
			responseObject.put("data", new BasicDBObject());
			responseObject.put("msg", "Failed to Update!");
		}
		event.getWriter().print(responseObject.toString());
	}
	
	public void newBulkThreadUpdate(ActionEvent event) throws Exception {
		// Like bulkThreadUpdate, but each element carries recentData and configData sub-objects,
		// both merged key by key over the stored sections; customCollectionUpdateWithNoResponse
		// reads the collection parameter directly.
		DBObject responseObject = new BasicDBObject();
		int successTrueCnt=0;
		int successFalseCnt=0;
		try {
			BasicDBList threadData=event.getBasicDBList("threadData");
			String collection=(event.getString("collection")==null)?"thread":event.getString("collection");
			if(threadData.size()>0 && !collection.equals(""))
			{
				for(Object obj:threadData)
				{
					final BasicDBObject threadObj=(BasicDBObject)obj;
					// A missing or empty recentData becomes {bulkUpdateDateTime: now}, so every
					// processed thread gets at least that field written into recentData.
					BasicDBObject newPartialRecentData = (BasicDBObject) ((threadObj.get("recentData")==null)?new BasicDBObject("bulkUpdateDateTime",new Date()):threadObj.get("recentData"));
					newPartialRecentData = newPartialRecentData.isEmpty() ? new BasicDBObject("bulkUpdateDateTime",new Date()):newPartialRecentData ;
					// Config keys are merged one by one over the stored configData; a missing
					// configData means no config changes.
					final BasicDBObject newPartialConfigData = (BasicDBObject) ((threadObj.get("configData")==null)?new BasicDBObject():threadObj.get("configData"));
					// Elements without id are skipped and counted in neither tally, as in
					// bulkThreadUpdate.
					if(threadObj.containsField("id"))
					{
						int threadId = threadObj.getInt("id");
						BasicDBObject query = new BasicDBObject().append("id", threadId);
						BasicDBObject thread = this.m_mongoMgr.findOne(query,collection);
						// Only top-level keys are replaced: stored {a:1,b:2} with {b:5} gives
						// {a:1,b:5}.
						BasicDBObject oldRecentData=(BasicDBObject) thread.get("recentData");
						BasicDBObject oldConfigData=(BasicDBObject) thread.get("configData");
						Set set = newPartialRecentData.keySet();
						Iterator itr= set.iterator();
						while(itr.hasNext()){
							String key = itr.next().toString();
							oldRecentData.append(key,newPartialRecentData.get(key));
						}
						
						Set configSet = newPartialConfigData.keySet();
						Iterator configItr= configSet.iterator();
						while(configItr.hasNext()){
							String key = configItr.next().toString();
							oldConfigData.append(key,newPartialConfigData.get(key));
						}
						
						BasicDBObject modefiedThread=new BasicDBObject();
						modefiedThread.put("recentData", oldRecentData);
						modefiedThread.put("configData", oldConfigData);
						modefiedThread.put("documents", new BasicDBList());
						modefiedThread.put("dashboards", new BasicDBList());
						System.out.println("modefiedThread -------------->"+modefiedThread);
						event.setParameter("data", modefiedThread.toString());
						event.setParameter("threadId", thread.getString("id"));
						event.setParameter("bundleId",thread.getString("bundleId"));
						if(thread.keySet().contains("boxId"))
							event.setParameter("boxId",thread.getString("boxId"));
						event.setParameter("templateId",thread.getString("templateId"));
						event.setParameter("singleTon",thread.getString("singleTon"));
						event.setParameter("active",thread.getString("active"));
						// Each element's save returns its own response, and only data.success
						// decides which tally grows.
						BasicDBObject updateData=customCollectionUpdateWithNoResponse(event);
						BasicDBObject data = (BasicDBObject) updateData.get("data");
						boolean success=data.containsKey("success")?data.getBoolean("success"):false;
						if(success)
							successTrueCnt++;
						else
							successFalseCnt++;
					}
				}
				responseObject.put("success", true);
				responseObject.put("data", new BasicDBObject());
				String msg="Total No. of records :"+threadData.size()+"<br/>Records updated successfully :"+successTrueCnt+"<br/> Records failed to update :"+successFalseCnt;
				responseObject.put("msg", msg);
				
			}else{
				responseObject.put("success", false);
				responseObject.put("data", new BasicDBObject());
				responseObject.put("msg",collection.equals("")?"collection Name Not Found":"No Records to update.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			responseObject.put("success", false);
			responseObject.put("data", new BasicDBObject());
			responseObject.put("msg", "Failed to Update!");
		}
		event.getWriter().print(responseObject.toString());
	}

	// Saves thread reply data, records it in 'thread_data' and updates the inbox items
	public void saveThreadReplayData(ActionEvent event) throws Exception {

		// Getting Permission
		JSONObject updateMessageObj=ThreadManager.checkThreadPermission(event, "update");
		// Save path with no lock, active, existence or change checks: after permission and
		// uniqueness, it stores the whole request data object as the thread's recentData and
		// inserts the history record between the first-reply handlers.
		boolean permissionFlag=updateMessageObj.getBoolean("permissionFlag");
		// Checking Uniqueness
		String hasUnique = "";
		BasicDBList uniqueQueryList = (event.getBasicDBList("uniqueQueryList") == null) ? new BasicDBList()
						: event.getBasicDBList("uniqueQueryList");
				
		DBObject responseObject = new BasicDBObject();
		BasicDBObject retObj = new BasicDBObject();

		if(permissionFlag){
		// A failed uniqueness check answers success false with the service's message; an empty
		// data object answers success true with data.success false.
		hasUnique = uniqueQueryList.equals(new BasicDBList()) ? ""
				: service.checkUniqueness(event, "update");
		if (hasUnique.equals("")) {

			int threadId = event.getInt("threadId");
			String templateId = event.getString("templateId");
			// A missing data parameter becomes an empty object, which skips the save; documents
			// and dashboards are read from it even then and come out null.
			BasicDBObject threadReplayData = ((event.getBasicDBObject("data") == null) ? new BasicDBObject()
					: event.getBasicDBObject("data"));
			
			final BasicDBList threadDocuments = (BasicDBList) threadReplayData
					.get("documents");
			final BasicDBList threadDashboards = (BasicDBList) threadReplayData
					.get("dashboards");
			if (!threadReplayData.equals(new BasicDBObject())) {
				// Code for sanitise
				// get sanitise data map object from map belongs to current
				// formid
				BasicDBObject sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
						.get(templateId);
				// Same sanitize cache as the other saves, but keyed by the templateId text
				// straight from the request and applied to the whole data object, not only its
				// recentData.
				UtilityManager umanager = new UtilityManager();
				// set all sanitised data in map for all form
				if (UtilityManager.setSanitizeData.equals(new BasicDBObject())
						|| sanitizeData == null) {
					umanager.setHtmlSanitizeData(templateId);
					sanitizeData = (BasicDBObject) UtilityManager.setSanitizeData
							.get(templateId);
				}
				if (sanitizeData.getBoolean("isHtmlSanitizeRequired")) {
					BasicDBList goodTags=(BasicDBList)sanitizeData.get("allowedTag");
					threadReplayData = umanager.getSanitizeData(
							threadReplayData, goodTags);
				}
				HttpSession session = event.getSession(false);
				JSONObject userProfile = new JSONObject(session
						.getAttribute("userProfileInfo").toString());
				final String userIdStr = userProfile.getString("idStr");
				final String userMailId = userProfile.getString("primaryEmailId");
				final String userName = userProfile.getString("name");
				BasicDBObject sender = new BasicDBObject().append("idStr",
						userIdStr).append("userId", userMailId)
						.append("userName", userName);
				final int bundleId = event.getInt("bundleId");
				ThreadData threadData = new ThreadData();
				threadData.setSender(sender);
				threadData.setId(this.m_mongoMgr
						.getSequenceNextVal("thread_data_id_seq"));
				// Unlike addRecordToThreadDataCollection, the record's data is the request data
				// rather than the stored thread, and bundleId comes from the request.
				threadData.setData(threadReplayData);
				threadData.setThreadId(threadId);
				threadData.setBundleId(bundleId);

				// The insert sits between the pre and post handlers, so the post handler runs with
				// the record already stored; an exception in the pre handler leaves the thread
				// unchanged.
				HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY, templateId, event,
						"pre");
				this.m_mongoMgr.insertIntoCollection(
						MongoCollection.THREAD_DATA.getCollectionName(),
						threadData);
				HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY, templateId, event,
						"post");

				// templateId must parse as an integer for the $set below, and replyCount rises by
				// one per save.
				final DBObject match = new BasicDBObject().append("id", threadId);
				final DBObject update = new BasicDBObject();
				update.put("$inc", new BasicDBObject().append("replyCount", 1));
				update.put("$set", new BasicDBObject().append("recentData",
						threadReplayData).append("templateId", Integer.parseInt(templateId))
						.append("bundleId", bundleId));

				this.m_mongoMgr.update(match, update, true, false,
						MongoCollection.THREAD.getCollectionName());

				// Copies the new bundleId into the inbox entries of this thread; the positional
				// items.$ operator updates only the first matching element of a matched document.
				final DBObject matchInbox = new BasicDBObject().append(
						"items.threadId", threadId);
				final DBObject updateInbox = new BasicDBObject();
				updateInbox.put("$set", new BasicDBObject().append(
						"items.$.bundleId", bundleId));
				this.m_mongoMgr.update(matchInbox, updateInbox, true, false,
						this.m_collectionName);

				// modifiedOn, documents and dashboards are then set in three further separate
				// updates, so a failure between them leaves the thread partly updated.
				final DBObject updateObj = new BasicDBObject();
				updateObj.put("$set", new BasicDBObject().append("modifiedOn",
						new Date()

				));
				this.m_mongoMgr.update(match, updateObj,
						MongoCollection.THREAD.getCollectionName());

				final DBObject updateObject = new BasicDBObject();
				updateObject.put(
						"$set",
						new BasicDBObject().append("documents", threadDocuments

						));
				this.m_mongoMgr.update(match, updateObject,
						MongoCollection.THREAD.getCollectionName());

				final DBObject updateDashboardObject = new BasicDBObject();
				updateDashboardObject.put("$set", new BasicDBObject().append(
						"dashboards", threadDashboards

				));
				this.m_mongoMgr.update(match, updateDashboardObject,
						MongoCollection.THREAD.getCollectionName());

				retObj.append("recentData", threadReplayData);
				retObj.append("documents", threadDocuments);
				retObj.append("dashboards", threadDashboards);
				retObj.append("success", true);
				responseObject.put("data", retObj);
			} else {
				retObj.append("success", false);
				responseObject.put("data", retObj);
			}
			responseObject.put("success", true);
		} else {
			responseObject.put("success", false);
			responseObject.put("msg", hasUnique);
			
		}
		}else{
			responseObject.put("success", false);
			responseObject.put("msg", updateMessageObj.get("msg"));
		}
		event.getWriter().print(responseObject.toString());
	}

	public void invokeActionHandler(ActionEvent event) throws Exception {
		// Runs a handler named by the actionClass parameter with the request data and mode;
		// nothing happens when actionClass is absent, and this method writes nothing to the
		// response.
		int mode = event.getInt("mode");
		BasicDBObject data = event.getBasicDBObject("data");
		String className = event.getString("actionClass");
		if (className != null) {
			// forName loads and initializes the class before the IHandler check; an unknown name
			// throws ClassNotFoundException out of the method.
			Class actionClass = Class.forName(className);
			// only handler classes may be instantiated from a request
			if (IHandler.class.isAssignableFrom(actionClass)) {
				// The handler needs a public no-argument constructor; otherwise getConstructor
				// throws NoSuchMethodException.
				Constructor constructor = actionClass.getConstructor();
				IHandler handlerInstance = (IHandler) constructor.newInstance();
				handlerInstance.execute(data, event, mode);
			}
		}
	}
	
	public void customUpdateThread(ActionEvent event) throws Exception {
		// Applies a caller-supplied $set to documents matched by matchQry in collectionName
		// (thread by default), after mirroring the changed recentData and configData fields into a
		// history record; it can also run the forcePost handler.
		DBObject responseObject = new BasicDBObject();
		try{
			JSONObject updateMessageObj=ThreadManager.checkThreadPermission(event, "update");
			boolean permissionFlag=updateMessageObj.getBoolean("permissionFlag");
			if(permissionFlag){
				System.out.println("Iside customUpdateThread() \n MatchQry==============>"+event.getString("matchQry"));
				System.out.println("updateQry==============>"+event.getString("updateQry"));
				// Both queries must parse to JSON objects; an array fails the cast below and lands
				// in the catch as "Failed to Update!".
				Object matchObj = JSON.parse(event.getString("matchQry"));
				Object updateObj = JSON.parse(event.getString("updateQry"));
				boolean isHandlerNeeded = Boolean.parseBoolean(event.getString("isHandlerNeeded"));
				if(matchObj != null && updateObj != null){
					String collectionName = (event.getString("collectionName")==null)?"thread":event.getString("collectionName");
					BasicDBObject matchQuery = (BasicDBObject)matchObj;
					BasicDBObject updateQuery = (BasicDBObject)updateObj;
					// The update fields are wrapped in $set, so dotted keys such as
					// "recentData.title" set nested fields without replacing the rest.
					BasicDBObject finalUpdateQry = new BasicDBObject("$set", updateQuery);
					
					BasicDBObject currentUpdatedThread = this.m_mongoMgr.findOne(matchQuery, collectionName);
					System.out.println("currentUpdatedThread================>"+currentUpdatedThread);
					if(!currentUpdatedThread.isEmpty()){ // findOne answers an empty object when nothing matches
						// The matched thread must have recentData and configData, since changed
						// keys are appended into them below.
						BasicDBObject currentUpdatedRecentData = (BasicDBObject)currentUpdatedThread.get("recentData");
						BasicDBObject currentUpdatedConfigData = (BasicDBObject)currentUpdatedThread.get("configData");
						
						final Set<String> updateKeys = updateQuery.keySet();
						// Mirrors only the first two path segments: "recentData.title" sets title,
						// and "recentData.a.b" sets a to the value. Keys under other roots are not
						// mirrored, and a bare "recentData" or "configData" key throws.
						for (Object keyObj : updateKeys) {
							String key = keyObj.toString();  //recentData.title
							Object val = updateQuery.get(key);
							if(key.split("\\.")[0].equalsIgnoreCase("recentData")) 
								currentUpdatedRecentData.append(key.split("\\.")[1], val);
							else if(key.split("\\.")[0].equalsIgnoreCase("configData")) 
								currentUpdatedConfigData.append(key.split("\\.")[1], val);
						}
						
						// The history record is built from collectionName but is inserted into the
						// thread-data collection, before the update runs.
						BasicDBObject threadData = (BasicDBObject) addRecordToThreadDataCollection(event, currentUpdatedThread.getInt("id"), currentUpdatedRecentData, currentUpdatedConfigData, collectionName);
						this.m_mongoMgr.insertIntoCollection(
								MongoCollection.THREAD_DATA.getCollectionName(),
								threadData);						
						
						// isUpdated is the update's boolean result and is sent as both success and
						// msg.
						boolean isUpdated = m_mongoMgr.update(matchQuery, finalUpdateQry,collectionName );
						// The data parameter is replaced by the thread with its mirrored
						// recentData; configData changes are already in that object because they
						// were appended to it in place.
						event.setParameter("data", currentUpdatedThread
								.append("recentData", currentUpdatedRecentData)
								.toString());
						if( isHandlerNeeded ){
							HandleExecutor.processForHandler(threadData, IHandler.ON_FIRST_REPLY,
									currentUpdatedThread.getString("templateId"), event,
									"forcePost");
						}
							
						responseObject.put("success", isUpdated);
						responseObject.put("msg", isUpdated);
					}
					else{
						responseObject.put("success", false);
						responseObject.put("msg", "Thread Not Found");
					}
				
				
				}else{
					responseObject.put("success", false);
					responseObject.put("msg", "Invalid match or update query");
				}
			}else{
				responseObject.put("success", false);
				responseObject.put("msg", updateMessageObj.get("msg"));
			}
		}catch(Exception e){
			e.printStackTrace();
			responseObject.put("success", false);
			responseObject.put("msg", "Failed to Update!");
		}
		event.getWriter().print(responseObject.toString());
	}
	
	public void lockUnlockThread(ActionEvent event) throws Exception {
		// Locks or unlocks a thread through its lockConfig, depending on type: a lock succeeds
		// only when the thread is unlocked, and an unlock only for the user who holds the lock.
		// Any type other than lock or unLock answers with no success field.
		DBObject responseObject = new BasicDBObject();
		try{
			int threadId = event.getInt("threadId");
			DBObject match = new BasicDBObject().append("id", threadId);
			// The stored thread is put into the data parameter before the permission check, so the
			// check runs against the thread as stored; a missing thread throws and is answered as
			// a failure.
			BasicDBObject thread = this.m_mongoMgr.findOne(match,"thread");
			event.setParameter("data",thread.toString());
				JSONObject updateMessageObj=ThreadManager.checkThreadPermission(event, "update");
				boolean permissionFlag=updateMessageObj.getBoolean("permissionFlag");
				if(permissionFlag){
					String collectionName = "thread";
					HttpSession session = event.getSession(false);
			    	 JSONObject userProfile = new JSONObject( session.getAttribute("userProfileInfo").toString());
					String type = event.getString("type");
					String customField=(event.getString("customField") != null) ? event.getString("customField") : "";
					System.out.println("customField : "+customField);
					BasicDBObject lockConfig = (BasicDBObject) (thread.keySet().contains("lockConfig") ? thread.get("lockConfig") : new BasicDBObject());
					// lockStatus counts as false when lockConfig or its lockStatus field is
					// absent.
					boolean lockStatus = (boolean) (lockConfig.keySet().contains("lockStatus") ? lockConfig.get("lockStatus") : false);
					if(type.equals("lock")){
						if(!lockStatus){
							String userIdStr = userProfile.getString("idStr");
					    	 String userName = userProfile.getString("name");
					    	//  make lock status true and other users setting in thread
							 BasicDBObject updateQuery = new BasicDBObject();
							 updateQuery.append("lockStatus", true);
							 updateQuery.append("lockBy", userIdStr);
							 updateQuery.append("lockByUserFullName", userName);
							 updateQuery.append("lockTime", new Date());
							 updateQuery.append("unLockTime", "");
							 updateQuery.append("customField", customField);
							 
							 
							 
							 // $set replaces the whole lockConfig object, so fields not listed
							 // here are dropped; customField is stored from the request and is
							 // empty when absent.
							 BasicDBObject finalUpdateQry = new BasicDBObject("$set", new BasicDBObject("lockConfig",updateQuery));
							 System.out.println("\n finalUpdateQry : "+finalUpdateQry);
							 boolean isUpdated = m_mongoMgr.update(match, finalUpdateQry,collectionName );
							 responseObject.put("success", isUpdated);
							 responseObject.put("msg", isUpdated);
						}
						else{
							// A locked thread refuses any lock request, including one from the
							// user holding it; the message names customField when set, and
							// otherwise the holder's full name.
							String lockByUserFullName=(String) ((lockConfig.keySet().contains("lockByUserFullName")) ? lockConfig.get("lockByUserFullName") :"" );
							String customFieldName=(String) ((lockConfig.keySet().contains("customField")) ? lockConfig.get("customField") :"" );
							responseObject.put("success", false);
							if(customFieldName.equals("")){
								responseObject.put("msg", "This form is locked by "+lockByUserFullName+".");
							}
							else{
								responseObject.put("msg", "This form is locked by "+customFieldName+".");
							}
						}
					}
					else if(type.equals("unLock")){
						String lockBy = (String) ((lockConfig.keySet().contains("lockBy") ? lockConfig.get("lockBy") : ""));
						// Unlock requires lockStatus true and lockBy equal to the session user's
						// idStr; a different user gets the locked message, and an unlocked thread
						// gets "This form is not yet locked.".
						String userIdStr = userProfile.getString("idStr");
						// Check whether thread is already locked or not
						if(lockStatus && lockBy.equals(userIdStr)){
							BasicDBObject updateQuery = new BasicDBObject();
							 updateQuery.append("lockStatus", false);
							 updateQuery.append("lockBy", "");
							 updateQuery.append("lockByUserFullName", "");
							 updateQuery.append("lockTime", "");
							 updateQuery.append("unLockTime", new Date());
							 updateQuery.append("customField", customField);
							
							 // Unlock also rewrites the whole lockConfig, clearing the holder
							 // fields and stamping unLockTime.
							 BasicDBObject finalUpdateQry = new BasicDBObject("$set", new BasicDBObject("lockConfig",updateQuery));
							 boolean isUpdated = m_mongoMgr.update(match, finalUpdateQry,collectionName );
							 responseObject.put("success", isUpdated);
							 responseObject.put("msg", isUpdated);
						}
						else{
							String lockByUserFullName=(String) ((lockConfig.keySet().contains("lockByUserFullName")) ? lockConfig.get("lockByUserFullName") :"" );
							String customFieldName=(String) ((lockConfig.keySet().contains("customField")) ? lockConfig.get("customField") :"" );
							if(lockStatus){
								responseObject.put("success", false);
								if(customFieldName.equals("")){
									responseObject.put("msg", "This form is locked by "+lockByUserFullName+".");
								}
								else{
									responseObject.put("msg", "This form is locked by "+customFieldName+".");
								}
							}
							else{
								responseObject.put("success", false);
								responseObject.put("msg", "This form is not yet locked.");
							}
						}
					}
				}
				else{
					responseObject.put("success", false);
					responseObject.put("msg", "Permission Denied");
				}
			
		}
		catch(Exception e){
			e.printStackTrace();
			responseObject.put("success", false);
			responseObject.put("msg", "Failed to Update!");
		}
		event.getWriter().print(responseObject.toString());
	}
}

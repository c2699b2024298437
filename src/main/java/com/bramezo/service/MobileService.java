/*
 * Answers mobile dashboard requests by querying the "thread" collection through the inherited
 * m_mongoMgr and printing the result as JSON text to the event's writer. Each public method reads
 * its request parameters from the ActionEvent, builds a filter, projection and sort, then runs one
 * group, several counts or one or two finds. Methods keep no state between calls. Any exception is
 * printed and logged rather than rethrown, so a failed request gets no output from that method.
 */
package com.bramezo.service;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileService extends ServiceManager{

	/**
	 * Collection names resolved from MongoCollection in the constructor; the query methods below
	 * pass the literal "thread" instead.
	 */
	private String m_collectionName = null;
	private String m_userInboxCollection = null;
	private String m_uploadCollection = null;

	/**
	 * One logger shared by all instances; every catch block writes the exception text to it.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");


	public MobileService() throws Exception {
		m_collectionName = MongoCollection.THREAD.getCollectionName();
		m_userInboxCollection = MongoCollection.USER_INBOX_ITEMS.getCollectionName();
		m_uploadCollection = MongoCollection.UPLOAD_CONF.getCollectionName();
	}

	/**
	 * Counts non-trashed threads whose appointment start, or (for bundle 122) event start, lies in
	 * [dayStart, dayEnd], grouped by the field named in groupType.
	 */
	public void getAggregateDataForDate(ActionEvent event) {
		try {
			String collection = "thread";
			// 1. Pass fields
			DBObject _id = new BasicDBObject();
			// 2. Pass query as in find
			BasicDBList query		= new BasicDBList();
			DBObject query_menu		= new BasicDBObject();
			DBObject query_notifi	= new BasicDBObject();
			DBObject initialize		= new BasicDBObject();
			// Menu branch of the $or: appointments starting inside the window.
			query_menu .put("recentData.appointmentstarttimeISODate", new BasicDBObject("$gte",event.getParameter("dayStart")).append("$lte",event.getParameter("dayEnd")));
			query_menu.put("isTrash", false);
			// Notification branch: only bundle 122 threads, filtered on event start rather than
			// appointment start.
			query_notifi.put("recentData.eventStartDateTimeISODate", new BasicDBObject("$gte",event.getParameter("dayStart")).append("$lte",event.getParameter("dayEnd")));
			query_notifi.put("bundleId", 122);
			query_notifi.put("isTrash", false);
			query.add(query_menu);
			query.add(query_notifi);
			// 3. Pass reduce function
			String reduce = "function(obj, prev) {if ("+ true +" != null) if ("+ true +" instanceof Array) prev.count += "+ true +".length;else prev.count++;}"; 
			//4. Others Dependencies
			_id.put(event.getParameter("groupType"), true);
			// Each group starts at count 0; for example, groupType "bundleId" yields one entry per
			// bundleId with its number of matches.
			initialize.put("count", 0);
			// The two conditions are combined with $or, so a document matching both is counted
			// once.
			BasicDBList BundleAggregateArray = m_mongoMgr.group(collection,_id, new BasicDBObject("$or",query), initialize ,reduce);
			event.getWriter().print(BundleAggregateArray.toString());  
		} catch (Exception e) {
			e.printStackTrace(); 
			LOGGER.error(e.toString());
		}
	}

	/**
	 * For each range in the dayRange JSON array, runs five counts and prints an object keyed by
	 * each range's rawDate.
	 */
	public void getAggregateDataForMonth(ActionEvent event) {
		try {
			String collection = "thread";
			//1. Pass fields
			BasicDBObject	fields 			= new BasicDBObject();
			//2. Pass query as in find
			BasicDBList  	query			= new BasicDBList();	
			DBObject		query_notifi	= new BasicDBObject();
			DBObject		query_menu		= new BasicDBObject();
			BasicDBObject 	menuQuery 		= new BasicDBObject();	
			// Each element must carry startISODate, endISODate and rawDate; a missing key throws
			// and aborts the whole response. An empty array prints "{}".
			JSONArray 		DateArray   	= new JSONArray(event.getString("dayRange")); 
			JSONObject 		jsonRequest 	= new JSONObject();
			if(DateArray.length() > 0){ 
				for(int i=0; i < DateArray.length();i++){
					JSONObject avgObj	= DateArray.getJSONObject(i);
					String startISODate = avgObj.getString("startISODate");
					String endISODate	= avgObj.getString("endISODate");
					String curISOTime	= event.getString("curISOTime");
					// query_menu is reused across iterations and across the three counts; only the
					// status key is overwritten, so each count sees the same date window with a
					// different status.
					query_menu.put("isTrash", false);
					query_menu.put("recentData.appointmentstarttimeISODate", new BasicDBObject("$gte", startISODate).append("$lte", endISODate));
					query_menu.put("recentData.toDoListStatus","Completed");
					Long completedTaskCount  = m_mongoMgr.count(query_menu,collection);
					query_menu.put("recentData.toDoListStatus","InProgress");
					Long inProgressCount  = m_mongoMgr.count(query_menu,collection);
					query_menu.put("recentData.toDoListStatus","NotStarted");
					Long needAttentionCount  = m_mongoMgr.count(query_menu,collection);
					// Custom reminders use the later of startISODate and curISOTime as the lower
					// bound (string comparison), so a range that began before curISOTime only
					// counts reminders from curISOTime on; a null curISOTime keeps startISODate.
					query_notifi.put("recentData.eventStartDateTimeISODate", new BasicDBObject("$gte", curISOTime == null || startISODate.compareTo(curISOTime) > 0 ? startISODate : curISOTime).append("$lte", endISODate));
					query_notifi.put("isTrash", false);
					query_notifi.put("recentData.notificationType", "CustomReminder");
					Long customReminderCount  = m_mongoMgr.count(query_notifi,collection);
					// The lower bound is reset to the full range so system reminders are not
					// limited by curISOTime.
					query_notifi.put("recentData.eventStartDateTimeISODate", new BasicDBObject("$gte", startISODate).append("$lte", endISODate));
					query_notifi.put("recentData.notificationType", "SystemReminder");
					Long systemReminderCount  = m_mongoMgr.count(query_notifi,collection);
					JSONObject jsonResponse = new JSONObject();
					jsonResponse.put("task_completed", completedTaskCount);
					jsonResponse.put("in_progress", inProgressCount); 
					jsonResponse.put("need_attention", needAttentionCount);
					jsonResponse.put("custom_reminder", customReminderCount);
					jsonResponse.put("system_reminder", systemReminderCount); 
					// The value is the counts object serialized as a string, so clients parse it
					// twice; a repeated rawDate overwrites the earlier entry.
					jsonRequest.put(avgObj.getString("rawDate"),jsonResponse.toString());
				}
			}
			event.getWriter().print(jsonRequest.toString()); 
		} catch (Exception e) {
			e.printStackTrace();   
			LOGGER.error(e.toString());
		}
	}

	/**
	 * Prints {"task": ..., "reminders": ...}: every non-trashed bundle 122 reminder, plus
	 * in-progress tasks in the listed bundles with appointments between currDay and days7.
	 */
	public void getCountData(ActionEvent event){
		try{
			String collection = "thread";
			//1. Pass fields
			BasicDBObject	fields = new BasicDBObject();
			//2. Pass query as in find
			BasicDBObject	query_r	= new BasicDBObject();
			BasicDBObject	query_t	= new BasicDBObject();
			BasicDBObject	sort 		= new BasicDBObject();
			query_r.put("isTrash", false);
			query_r.put("bundleId", 122);
			// Newest event first; the reminder query has no date filter.
			sort.put("recentData.eventStartDateTimeISODate", -1);
			fields.put("bundleId", 1);
			fields.put("id", 1);
			fields.put("recentData", 1);
			fields.put("configData.mrnnumber", 1);
			fields.put("configData.firstName", 1);
			fields.put("configData.lastName", 1);
			fields.put("configData.accountnumber", 1);
			BasicDBList reminderCountArray = m_mongoMgr.find(query_r, fields, sort, 0, 0,collection, new BasicDBList());
			// Fresh objects so the reminder filter and projection do not leak into the task query.
			fields		= new BasicDBObject();
			query_r	= new BasicDBObject();
			sort 	= new BasicDBObject();
			query_r.put("isTrash", false);
			int[] 		   bundleArray 		= {1003,1001,1002,2001,2002,2003,3001,3002,3003};
			DBObject bundleId			 	= new BasicDBObject();  
			// Matches any of the nine listed bundle ids.
			bundleId.put("$in", bundleArray);
			query_r.put("bundleId",bundleId);
			query_r.put("recentData.toDoListStatus","InProgress");
			// Bounds come from currDay and days7 and are compared as given, not parsed as dates.
			query_r.put("recentData.appointmentstarttimeISODate",new BasicDBObject ("$gte",event.getString("currDay")).append ("$lte",event.getString("days7")));
			sort.put("recentData.appointmentstarttimeISODate", -1);
			fields.put("bundleId", 1);
			fields.put("id", 1);
			fields.put("recentData.mrnnumber", 1);
			fields.put("recentData.firstName", 1);
			fields.put("recentData.lastName", 1);
			fields.put("recentData.accountnumber", 1);
			fields.put("recentData.procedure", 1);
			fields.put("recentData.appointmentstarttimeISODate", 1);
			BasicDBList taskCountArray = m_mongoMgr.find(query_r, fields, sort, 0, 0,collection, new BasicDBList());
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("task", taskCountArray);
			jsonResponse.put("reminders", reminderCountArray);
			event.getWriter().print(jsonResponse.toString());
		}	catch	(Exception e)	{
			e.printStackTrace(); 
			LOGGER.error(e.toString());
		}
	}

	public void getBundleDataFromDate(ActionEvent event) {
		try {
			String collection = "thread";
			//1. Pass fields
			BasicDBObject	query 			= new BasicDBObject();
			BasicDBObject	fields 			= new BasicDBObject();
			BasicDBObject	sort 			= new BasicDBObject();
			// A non-numeric bundleId throws NumberFormatException, which is caught and logged,
			// leaving the response empty.
			int bundleId =Integer.parseInt(event.getParameter("bundleId"));
			//2. Pass query as in find
			switch(bundleId){
			// Bundle 122 is filtered and sorted by event start and returns the whole recentData
			// plus name and number fields from configData.
			case 122:	{
				query.put("recentData.eventStartDateTimeISODate", new BasicDBObject("$gte",event.getParameter("dayStart")).append("$lte",event.getParameter("dayEnd")));
				query.put("isTrash", false);
				query.put("bundleId", bundleId);
				sort.put("recentData.eventStartDateTimeISODate", -1);
				fields.put("recentData", 1);
				fields.put("configData.mrnnumber", 1);
				fields.put("configData.firstName", 1);
				fields.put("configData.lastName", 1);
				fields.put("configData.accountnumber", 1);
			}
			break;
			// Every other bundle is filtered and sorted by appointment start and returns only
			// selected recentData fields.
			default :{
				query.put("recentData.appointmentstarttimeISODate",new BasicDBObject("$gte",event.getParameter("dayStart")).append("$lte",event.getParameter("dayEnd"))); 
				query.put("isTrash", false);
				query.put("bundleId", bundleId);
				sort.put("recentData.appointmentstarttimeISODate", -1);
				fields.put("recentData.mrnnumber", 1);
				fields.put("recentData.firstName", 1);
				fields.put("recentData.lastName", 1);
				fields.put("recentData.accountnumber", 1);
				fields.put("recentData.appointmentstarttimeISODate", 1);
			}
			}
			// Added after the switch so both branches project bundleId and id.
			fields.put("bundleId", 1);
			fields.put("id", 1);
			BasicDBList workflow = m_mongoMgr.find(query, fields, sort, 0, 0,collection, new BasicDBList());
			event.getWriter().print(workflow.toString());
		}	catch	(Exception e)	{
			e.printStackTrace(); 
			LOGGER.error(e.toString());
		}
	}	 

	/**
	 * Prints every non-trashed thread for the given mrnnumber in the listed bundles, newest
	 * appointment first, with the whole recentData.
	 */
	public void getVisitDetails(ActionEvent event){
		try{
			String	mrnNumbr			= event.getParameter("mrnnumber"); 
			BasicDBList  appointmentList	=	new	BasicDBList();
			DBObject query                  = new BasicDBObject();
			DBObject fields                 = new BasicDBObject();
			DBObject sort                   = new BasicDBObject();
			// A wider list than in getCountData, adding the 4xxx and 5xxx bundles and 123 and 124.
			int[]     bundleArray              = {1003,1001,1002,2001,2002,2003,3001,3002,3003,4001,4002,4003,5001,5002,5003,123,124};
			DBObject bundleId                 = new BasicDBObject();  
			bundleId.put("$in", bundleArray);
			query.put("recentData.mrnnumber", mrnNumbr);
			query.put("bundleId", bundleId);
			query.put("isTrash", false);
			fields.put("recentData", 1);
			fields.put("bundleId", 1);
			fields.put("id", 1);
			sort.put("recentData.appointmentstarttimeISODate", -1);
			String CollectionName               = "thread";
			// Start and limit are passed as 0, the same values the other find calls use.
			int start                           = 0;
			int limit                           = 0;
			appointmentList =m_mongoMgr.find(query, fields, sort, start, limit, CollectionName, new BasicDBList());
			event.getWriter().print(appointmentList.toString()); 
		}	catch	(Exception e)	{
			e.printStackTrace(); 
			LOGGER.error(e.toString());
		} 
	}

}

/*
 * Serves web actions for project threads and sepsis patient records: it reads request values from
 * an ActionEvent, queries or updates MongoDB thread documents through the inherited m_mongoMgr and
 * ThreadUtils, or runs SQL and stored procedures on pooled JDBC connections picked by orgId and
 * connectionName. Handlers answer by printing a JSON object with a "success" flag, plus data or a
 * message, to the event's writer. Task inserts and edits first ask the shared Service for a
 * uniqueness check and write only when it returns an empty string. The SQL handlers route their
 * failures through answerFailure, which closes the connection and still writes a failed response.
 */
package com.bramezo.customLanding;

import com.authentication.ConnectionFactory;
import com.authentication.ConnectionPoolDataSource;
import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.service.Service;
import com.bramezo.utils.ThreadUtils;
import com.bramezo.web.BramezoManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits m_mongoMgr from ServiceManager, and every direct Mongo read, count, insert and update
 * below goes through it.
 */
public class CustomLandingManager extends ServiceManager{
	/**
	 * Both collection names are resolved once in the constructor, so the handlers never look them
	 * up again.
	 */
	private String m_threadCollectionName = null;
	private String m_threadDataCollectionName = null;
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * Used only for the uniqueness checks in registerNewTask ("insert") and editNewTask
	 * ("update").
	 */
	private Service service = new Service();
	
	public CustomLandingManager() throws Exception {
		m_threadCollectionName = MongoCollection.THREAD.getCollectionName();
		m_threadDataCollectionName = MongoCollection.THREAD_DATA.getCollectionName();
	}
	
	/**
	 * Returns a page of thread details for a bundle, wrapped as {"success":true,"threads":[...]}.
	 */
	public void getAllThreads(ActionEvent event) throws Exception {
		int bundleId = event.getInt("bundleId");
		String startMark = event.getParameter("start");
		String limitText = event.getParameter("limit");
		BasicDBList sortingOrderConfig = event.getBasicDBList("sortingOrderConfig");
		HttpSession session = event.getSession(false);
		BasicDBList searchParams = event.getBasicDBList("searchParams");
		// A missing start becomes 0 and a missing limit becomes -1. A value that is not a number
		// after trimming makes parseInt throw, and the handler then writes no response.
		int startValue = (startMark == null) ? 0 : Integer.parseInt(startMark.trim());
		int limitValue = (limitText == null) ? -1 : Integer.parseInt(limitText.trim());
		BasicDBList threads= new BasicDBList();
		BasicDBObject orderBy = new BasicDBObject();;
		// Bundle 111 gets its order from sortingOrderConfig, while every other bundle gets a fixed
		// order of id descending.
		if(bundleId ==111){
			if(sortingOrderConfig.size()>0){
		 	// The first sort entry is read as JSON. If it carries sortColumnKey, it is removed and
		 	// a descending sort on recentData.sepsisTimeZeroISODate is appended. For example,
		 	// [{"sortColumnKey":"x"}] becomes [{"recentData.sepsisTimeZeroISODate":-1}].
		 	JSONObject sortKey = new JSONObject(sortingOrderConfig.get(0).toString());
			if(sortKey.has("sortColumnKey")){
					BasicDBObject sortingColumKey = new BasicDBObject().append("recentData.sepsisTimeZeroISODate",-1);
					sortingOrderConfig.remove(0);
					sortingOrderConfig.add(sortingColumKey);
				}
		 }
		// For bundle 111 orderBy stays empty, so the ordering passed to ThreadUtils comes only
		// from sortingOrderConfig.
		orderBy= new BasicDBObject();
		}else {
			orderBy = orderBy.append("id",-1);
		}
		
		BasicDBObject query = new BasicDBObject("bundleId",bundleId);
		BasicDBObject queryIsTrashFalse = new BasicDBObject("bundleId",bundleId);
		List<Integer> list = new ArrayList<Integer>();		
			
		// ThreadUtils receives the search params, paging values and both sort forms, and returns
		// the list that goes out under "threads".
		threads = ThreadUtils.getThreadDetailsFromIds(list, searchParams, new BasicDBObject(), orderBy, startValue, limitValue, sortingOrderConfig,  session);
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success",true);
		responseObject.put("threads",threads);
		event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Lists the non-trashed threads of the four fixed bundles 117 to 120 under "availableThreads".
	 */
	public void getAllBundleTasksData(ActionEvent event) throws Exception {
		BasicDBList bundleList = new BasicDBList();
		bundleList.add(117);
		bundleList.add(118);
		bundleList.add(119);
		bundleList.add(120);
		DBObject query = new BasicDBObject()
		.append("bundleId", new BasicDBObject().append("$in", bundleList))
		.append("isTrash", false);
		HttpSession session = event.getSession(false);
		BasicDBList availableThreads = m_mongoMgr.find(query, new BasicDBObject(), new BasicDBObject(), -1, -1, m_threadCollectionName, new BasicDBList(), session);				
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success",true);
		responseObject.put("availableThreads",availableThreads);
		event.getWriter().print(responseObject.toString());
	}
	
	public void registerNewTask(ActionEvent event) throws Exception {
		DBObject responseObject = new BasicDBObject();
		try {
			String hasUnique = "";
			// A missing list is treated as empty, and an empty list skips the uniqueness check.
			// Otherwise checkUniqueness runs in "insert" mode and returns a message, where an
			// empty string means no clash was found.
			BasicDBList uniqueQueryList = event.getBasicDBList("uniqueQueryList")==null?new BasicDBList():event.getBasicDBList("uniqueQueryList");
			hasUnique = uniqueQueryList.equals(new BasicDBList())? "" : service.checkUniqueness(event, "insert");
			if(hasUnique.equals("")) {
				String tableName = event.getString("tableName");
				BasicDBObject taskData = event.getBasicDBObject("data");
				String action = event.getString("action");
				String taskGridName = event.getString("taskGridName");
				int templateId = event.getInt("templateId");
				int templateBundleId = event.getInt("templateBundleId");
				// Builds a dotted path such as "recentData.tasks" for taskGridName "tasks". The
				// $push then appends the task to that array on the template thread matched by
				// templateId and templateBundleId.
				String findTaskGrid = "recentData."+taskGridName;
				DBObject match = new BasicDBObject().append("id", templateId).append("bundleId", templateBundleId);
				DBObject update = new BasicDBObject();
				update.put("$push",new BasicDBObject().append(findTaskGrid, taskData));
				// The Mongo push happens before the HTTP post below, so a later failure still
				// leaves the task in the thread.
				m_mongoMgr.update(match, update,MongoCollection.THREAD.getCollectionName());		
				String FS = File.separator;
				// The config file is decrypted to text and then loaded as properties. It must
				// supply Host, Port and Application for the URL built below.
				String configFileName = BramezoManager.appPath + "/WEB-INF/classes/MongoConfig.properties";
				String configFile = CryptoHandler.getDecryptedFileContent(configFileName);
				Properties props = new Properties();
				props.load(new StringReader(configFile));
				// The posted payload is a one-element array: {"value":{"values":[{projectTaskGrid,
				// option, projectName}]}, appKey, event, bundleId}.
				BasicDBObject patientData = new BasicDBObject();
				BasicDBList valuesArr = new BasicDBList();
				BasicDBObject values = new BasicDBObject();
				BasicDBList projectGrid = new BasicDBList();
				projectGrid.add(event.getBasicDBObject("data"));
				// projectTaskGrid is sent as the string form of a one-element list that holds the
				// task data, not as a nested object.
				values.put("projectTaskGrid", projectGrid.toString());
				values.put("option","insert");
				values.put("projectName",event.getString("projectName"));
				valuesArr.add(values);
				patientData.put("value",new JSONObject().put("values", valuesArr));
				patientData.put("appKey","INOVAARE");
				patientData.put("event", "insert");
				patientData.put("bundleId", event.getInt("templateBundleId"));
				JSONArray src = new JSONArray();
				src.put(patientData);
				String USER_AGENT = "Mozilla/5.0";
				String url = "http://"+props.getProperty("Host")+":"+props.getProperty("Port")+"/"+props.getProperty("Application")+"/";
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			
				//add reuqest header
				con.setRequestMethod("POST");
				con.setRequestProperty("User-Agent", USER_AGENT);
				con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
				// Send post request
				
				String urlParameters = "details="+URLEncoder.encode(src.toString(), "UTF-8");
				con.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
			
				// HttpURLConnection throws an IOException from getInputStream for error statuses
				// such as 404 or 500. That lands in the catch block and yields success false, even
				// though the Mongo push has already been applied.
				int responseCode = con.getResponseCode();
				BufferedReader in = new BufferedReader(
				        new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
			
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				responseObject.put("success", true);
				}
				else {
					// A uniqueness clash returns the check's message under "msg" and skips both
					// the Mongo push and the HTTP post.
					responseObject.put("success", false);
					responseObject.put("msg", hasUnique);
				}
		}
		catch(Exception ex) {
			// Any failure here, whether from config, Mongo or HTTP, answers success false with no
			// "msg". Only the exception's text goes to the log.
			responseObject.put("success", false);
			LOGGER.error(ex.toString());
		}
		event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Appends the posted attchedFileArray1 object to the "documents" array of the thread matched
	 * by id and bundleId, then reports success without checking whether any thread matched.
	 */
	public void addDocument(ActionEvent event) throws Exception {
		
		BasicDBObject attchedFileArray1 = event.getBasicDBObject("attchedFileArray1");
				int id = event.getInt("id");
				int bundleId = event.getInt("bundleId");
				DBObject match = new BasicDBObject().append("id", id).append("bundleId", bundleId);
				DBObject update = new BasicDBObject();
				update.put("$push",new BasicDBObject().append("documents", attchedFileArray1));
				m_mongoMgr.update(match, update,MongoCollection.THREAD.getCollectionName());				
				DBObject responseObject = new BasicDBObject();
	    		responseObject.put("success", true);
				event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Overwrites one task, found by taskId inside the thread's recentData.<taskGridName> array,
	 * with the posted field values.
	 */
	public void editNewTask(ActionEvent event) throws Exception {
		String hasUnique = "";
		DBObject responseObject = new BasicDBObject();
		// Same rule as in registerNewTask, but the check runs in "update" mode.
		BasicDBList uniqueQueryList = event.getBasicDBList("uniqueQueryList")==null?new BasicDBList():event.getBasicDBList("uniqueQueryList");
		hasUnique = uniqueQueryList.equals(new BasicDBList())? "" : service.checkUniqueness(event, "update");
		if(hasUnique.equals("")) {
			String collectionName = event.getString("collectionName");			
			BasicDBObject taskData = event.getBasicDBObject("data");			
			int templateId = event.getInt("threadId");
			int templateBundleId = event.getInt("bundleId");
			int taskId = event.getInt("taskId");
			String taskGridName = event.getString("taskGridName");
			// Every field below is written back whether or not it was posted. An absent string
			// field becomes "", and an absent number (baselineDuration, actualDuration,
			// completionPercent) becomes 0.
			String taskName = taskData.containsField("name") ? taskData.getString("name") : "";
			String asignee = taskData.containsField("asignee") ? taskData.getString("asignee") : "";
			String bStartDate = taskData.containsField("baselineStartDate") ? taskData.getString("baselineStartDate") : "";
			String bEndDate = taskData.containsField("baselineEndDate") ? taskData.getString("baselineEndDate") : ""; 
			int bDuration = taskData.containsField("baselineDuration") ? taskData.getInt("baselineDuration") : 0;
			String aStartDate = taskData.containsField("actualStartDate") ? taskData.getString("actualStartDate") : "";
			String aEndDate = taskData.containsField("actualEndDate") ? taskData.getString("actualEndDate") : "";
			int aDuration = taskData.containsField("actualDuration") ? taskData.getInt("actualDuration") : 0;
			int completionPercent = taskData.containsField("completionPercent") ? taskData.getInt("completionPercent") : 0;
			String status = taskData.containsField("status") ? taskData.getString("status") : "";
			String phase = taskData.containsField("phase") ? taskData.getString("phase") : "";
			String Tag = taskData.containsField("Tag") ? taskData.getString("Tag") : "";
			String description = taskData.containsField("description") ? taskData.getString("description") : "";
			String emailId = taskData.containsField("emailId") ? taskData.getString("emailId") : "";
			String severity = taskData.containsField("severity") ? taskData.getString("severity") : "";
			String findTaskGrid = "recentData."+taskGridName;
			String findTaskId =  findTaskGrid +".id";
			DBObject taskGridArray = new BasicDBObject();
			DBObject query = new BasicDBObject()
			.append("id", templateId)
			.append("bundleId", templateBundleId);
			DBObject projection = new BasicDBObject().append(findTaskGrid,1);
			// The projection fetches only the task grid, so the loop below walks just that array
			// of the matched thread.
			taskGridArray = m_mongoMgr.findOne(query, projection, collectionName);
			DBObject availableTaskIdList = new BasicDBObject();
			availableTaskIdList = (DBObject)taskGridArray.get("recentData");
			BasicDBList availableTaskIdList1 = new BasicDBList();
			availableTaskIdList1 = (BasicDBList)availableTaskIdList.get(taskGridName);
			// After the loop, index is the 1-based position of the matching task, or the array
			// size if none matched. For ids [5,7,9], taskId 7 gives index 2, while taskId 4 gives
			// index 3.
			int index=0;
			for (Object idDetails : availableTaskIdList1) {
				index++;
				BasicDBObject id = new BasicDBObject();
				id = (BasicDBObject)idDetails;
				if(taskId == id.getInt("id")) {
					break;
				}
			}
			// Confirms the element at index-1 really carries taskId, which sorts out the no-match
			// case. With [5,7,9] and taskId 4, element 2 has id 9, so the result is success false.
			// An empty array leaves index at 0, which also fails.
			if(index!=0 && taskId == ((BasicDBObject)availableTaskIdList1.get(index-1)).getInt("id")) {
				DBObject match = new BasicDBObject().append("id", templateId).append("bundleId", templateBundleId).append(findTaskId, taskId);
				BasicDBObject update = new BasicDBObject();
				// Positional prefix such as "recentData.tasks.1." for the second element, so each
				// $set key addresses one field of that task.
				String matchTask = findTaskGrid+"."+(index-1)+".";
				update.append("$set",new BasicDBObject()
				.append(matchTask+"name", taskName)
				.append(matchTask+"asignee", asignee)
				.append(matchTask+"baselineStartDate", bStartDate)
				.append(matchTask+"baselineEndDate", bEndDate)
				.append(matchTask+"baselineDuration", bDuration)
				.append(matchTask+"actualStartDate", aStartDate)
				.append(matchTask+"actualEndDate", aEndDate)
				.append(matchTask+"actualDuration", aDuration)
				.append(matchTask+"completionPercent", completionPercent)
				.append(matchTask+"status", status)
				.append(matchTask+"phase", phase)
				.append(matchTask+"Tag",Tag)
				.append(matchTask+"description", description)
				.append(matchTask+"emailId", emailId)
				.append(matchTask+"severity", severity)
				);
				m_mongoMgr.update(match, update, true,MongoCollection.THREAD.getCollectionName());
				responseObject.put("success", true);
			}
			else {
				responseObject.put("success", false);				
			}
		}
		else {
			responseObject.put("success", false);
			responseObject.put("msg", hasUnique);
		}
		event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Takes a comma-separated id list and returns the matching threads of the bundle under
	 * "thread_recentData".
	 */
	public void getInitiativeStatus(ActionEvent event) throws Exception{
		 		 
		String threadId = event.getString("id");
		int bundleId = event.getInt("bundleId");	
		
		// "3,5,8" yields ids [3,5,8]. There is no trim, so "3, 5" fails on " 5" and throws
		// NumberFormatException.
		String[] id = threadId.split(",");
		int[] initIds = new int[id.length];
		BasicDBList idList = new BasicDBList();
        for(int i=0; i<id.length; i++){
        	initIds[i] = Integer.parseInt(id[i]);
        	idList.add(initIds[i]);
        }	
		DBObject query1 = new BasicDBObject()
		 					 .append("id",  new BasicDBObject()
		 							 .append("$in",idList))
		 							 .append("bundleId", bundleId);		 							 
		HttpSession session = event.getSession(false);
		BasicDBList thread_initative = m_mongoMgr.find(query1, m_threadCollectionName, session);
		 		 
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success",true);
		responseObject.put("thread_recentData",thread_initative);		 		 
		event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Parses ids the same way as getInitiativeStatus, but uses the paged find with start 0 and
	 * limit -1 and answers under "projects".
	 */
	public void getProjectStatus(ActionEvent event) throws Exception{
		String threadId = event.getString("id");
		int bundleId = event.getInt("bundleId");	
		
		String[] id = threadId.split(",");
		int[] initIds = new int[id.length];
		BasicDBList idList = new BasicDBList();
        for(int i=0; i<id.length; i++){
        	initIds[i] = Integer.parseInt(id[i]);
        	idList.add(initIds[i]);
        }	
		DBObject query1 = new BasicDBObject()
		 					 .append("id",  new BasicDBObject()
		 							 .append("$in",idList))
		 							 .append("bundleId", bundleId);		 							 
		HttpSession session = event.getSession(false);
		BasicDBList thread_project = m_mongoMgr.find(query1, new BasicDBObject(), new BasicDBObject(), 0, -1, m_threadCollectionName, new BasicDBList(), session);				
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success",true);
		responseObject.put("projects",thread_project);
		event.getWriter().print(responseObject.toString());	 
	}
	
	/**
	 * Returns every thread of the bundle under "threadMeetingsData". The query has no isTrash
	 * filter, so trashed threads are included.
	 */
	public void getMeetings(ActionEvent event) throws Exception{
		int bundleId = event.getInt("bundleId");	
	   
		DBObject query1 = new BasicDBObject()
		 							 .append("bundleId", bundleId);		 							 
		HttpSession session = event.getSession(false);
		BasicDBList threadMeetingsData = m_mongoMgr.find(query1, new BasicDBObject(), new BasicDBObject(), -1, -1, m_threadCollectionName, new BasicDBList(), session);				
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success",true);
		responseObject.put("threadMeetingsData",threadMeetingsData);
		event.getWriter().print(responseObject.toString());	 
	}
	
	/**
	 * Counts all thread documents of the bundle, trashed ones included, because only bundleId is
	 * matched.
	 */
	public void getSepsisPatientsCount(ActionEvent event) throws Exception{
		int bundleId = event.getInt("bundleId");	
		long count=0;
		DBObject query = new BasicDBObject()
		 	.append("bundleId", bundleId);		 							 
		count = m_mongoMgr.count(query, m_threadCollectionName);
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success",true);
		responseObject.put("data", count);
		event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Runs in two steps: a paged Mongo query picks thread ids of non-trashed threads, sorted by
	 * sepsis time zero with the newest first, and ThreadUtils then expands those ids into full
	 * details.
	 */
	public void getSepsisPatientDetails(ActionEvent event) throws Exception{
		int bundleId = event.getInt("bundleId");	
		String startMark = event.getParameter("start");
		String limitText = event.getParameter("limit");
		BasicDBList searchParams = event.getBasicDBList("searchParams");
		BasicDBList searchQueryList = event.getBasicDBList("searchQuery");
		int startValue = (startMark == null) ? 0 : Integer.parseInt(startMark.trim());
		int limitValue = (limitText == null) ? -1 : Integer.parseInt(limitText.trim());
		BasicDBList threads= new BasicDBList();
		BasicDBObject orderBy = new BasicDBObject().append("recentData.sepsisTimeZeroISODate",-1);
		BasicDBObject query = new BasicDBObject()
		.append("bundleId", bundleId).append("isTrash", false);
		// Only the first element of searchParams is used, and it must itself be a list of {name,
		// value} filters.
		BasicDBList searchParamLength = (BasicDBList) searchParams.get(0);
		for(int j=0;j<searchParamLength.size();j++){
			BasicDBObject search = (BasicDBObject) searchParamLength.get(j);
			System.out.println(search.get("name"));
			// A patientLocation filter becomes an $or of equality on its first two values. For
			// ["A","B"] that gives
			// [{"configData.patientLocation":"A"},{"configData.patientLocation":"B"}]. A value
			// list with fewer than two entries throws.
			if(search.get("name").equals("configData.patientLocation")){
				BasicDBList loc= (BasicDBList)search.get("value");
				BasicDBList locs= new BasicDBList();
				BasicDBObject loc1= new BasicDBObject();
				BasicDBObject loc2= new BasicDBObject();
				loc1.put("configData.patientLocation",loc.get(0));
				loc2.put("configData.patientLocation",loc.get(1));
				locs.add(loc1);
				locs.add(loc2);
				query.append("$or", locs);
			}else{
			// Any other filter becomes a plain equality on its name, and a repeated name replaces
			// the earlier value.
			query.append((String) search.get("name"), search.get("value"));
			}
		}
		HttpSession session = event.getSession(false);
		// Only each thread's id is projected, leaving out _id, because this first query exists
		// just to pick and order ids.
		DBObject projection=new BasicDBObject().append("id", 1).append("_id", 0);
		// This query reads the collection named "thread" and applies start, limit and orderBy
		// here.
		BasicDBList threadList = m_mongoMgr.find(query,projection,orderBy,startValue,limitValue,"thread" , new BasicDBList(), session);
		// Without a searchQuery, details are fetched with paging 0,0 and the same orderBy, since
		// paging was already applied. With a searchQuery, that list and the paging values are
		// handed to ThreadUtils as well. An empty id list skips both calls and returns an empty
		// "data".
		if(searchQueryList.equals(new BasicDBList())){
			if(threadList.size()>0)
				threads = ThreadUtils.getThreadDetailsFromIds(threadList,new BasicDBList(), new BasicDBObject(), orderBy, 0, 0, new BasicDBList(),  session,new BasicDBObject());
		}else{
			if(threadList.size()>0)
				threads = ThreadUtils.getThreadDetailsFromIds(threadList, searchQueryList, new BasicDBObject(), new BasicDBObject(), startValue, limitValue, new BasicDBList(),  session,new BasicDBObject());
		}	
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success",true);
		responseObject.put("data",threads);
		event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Saves one cognitive-search entry to "cog_search_history". The session must exist and hold
	 * userProfileInfo as JSON with an idStr field, or the handler throws before answering.
	 */
	public void addCogSearchDetails(ActionEvent event) throws Exception{
		HttpSession session = event.getSession(false);
		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
	
		String ownerIdStr = senderProfile.getString("idStr");
		BasicDBObject obj = event.getBasicDBObject("data");
		obj.put("createdBy", ownerIdStr);
		// The timestamp has the form year, month and day, an underscore, then hours, minutes,
		// seconds and milliseconds joined by underscores.
		obj.put("createdAt", new SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS").format(new Date()));
		// Each saved entry gets the next value of the "cogsearch_id_seq" sequence as its numeric
		// id.
		obj.put("id",m_mongoMgr.getSequenceNextVal("cogsearch_id_seq"));
		DBObject responseObject = new BasicDBObject();
		// The response's success value is exactly the boolean that insertIntoCollection returns.
		boolean saveStatus = m_mongoMgr.insertIntoCollection("cog_search_history", obj);
		responseObject.put("success", saveStatus);
		event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Lists scm_worksheet rows for a hospital, an admission date range and a clinical_criteria
	 * value to exclude, newest admission first. It can also filter on "isModified".
	 */
	public void getUnregesteredSepsisPatientDetails(ActionEvent event) throws JSONException, IOException{
		String orgId = event.getParameter("orgId");
		String connectionName = event.getParameter("connectionName");		
		String fromDate =  event.getParameter("fromDate");
		String toDate =  event.getParameter("toDate");
		String isModified=  event.getParameter("isModified");
		Integer clinical_criteria = event.getInt("cmsCriteria");
		String patientLocation=  event.getParameter("patientLocation");
		String query ="";
		// The value "all" drops the isModified condition. Any other value is matched exactly
		// against the "isModified" column.
		boolean allModified = isModified.equals("all");
		if(allModified){
			query = "select * from scm_worksheet where hospital = ? and \"Admission Date\" between ? and ? and clinical_criteria != ? order by \"Admission Date\" desc";
		}else{
			query = "select * from scm_worksheet where \"isModified\" = ? and hospital = ? and \"Admission Date\" between ? and ? and clinical_criteria != ? order by \"Admission Date\" desc";
		}
		System.out.println(query);
		Connection conn = null;
		try {
			ConnectionPoolDataSource pool = ConnectionFactory.getDataSource(orgId,connectionName);
			conn = pool.getConnection();
			PreparedStatement st = conn.prepareStatement(query);
			// The running index keeps the bindings aligned: without the isModified filter,
			// patientLocation takes position 1, and with it every later value shifts one place.
			int paramIndex = 1;
			if(!allModified){
				st.setString(paramIndex++, isModified);
			}
			st.setString(paramIndex++, patientLocation);
			st.setString(paramIndex++, fromDate);
			st.setString(paramIndex++, toDate);
			st.setInt(paramIndex++, clinical_criteria);
			ResultSet resultSet = st.executeQuery();
			ResultSetMetaData metaData = resultSet.getMetaData();
			int columnCount = metaData.getColumnCount();
			// Each row becomes a JSON object keyed by column name, and every value is stored as a
			// string.
			ArrayNode resulsetArray = new ArrayNode(JsonNodeFactory.instance);
			while(resultSet.next()){
				ObjectNode dataNode = new ObjectNode(JsonNodeFactory.instance);
				for(int i = 1 ; i<=columnCount ; i++){
						// SQL NULLs become "", so the client always gets every column name in each
						// row.
						if(resultSet.getObject(i)!=null){
							String dataValue = resultSet.getObject(i).toString();
							// Columns whose type name is "date" are re-read with getDate and
							// formatted as MM-dd-yyyy instead of the driver's toString.
							if(metaData.getColumnTypeName(i).toString().equalsIgnoreCase("date")){
								dataValue = getFormatedDateData(resultSet.getDate(i));
							}
							dataNode.put(metaData.getColumnName(i).toString(), dataValue);
							
						}else{
							dataNode.put(metaData.getColumnName(i).toString(), "");
						}	
				}
				resulsetArray.add(dataNode);
			}
			conn.close();
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", true);
			// The rows are added as a serialized string, so "data" holds JSON text inside the
			// outer JSON response.
			responseObject.put("data", resulsetArray.toString());
			event.getWriter().print(responseObject.toString());
		} catch (Exception e) {
			LOGGER.error(e.toString());
			// Any failure, including a bad date string or a pool lookup error, closes the
			// connection and answers success false.
			answerFailure(conn, event);
		}
	}
	
	/**
	 * Updates one scm_worksheet row, matched by medicalaccount, with time-zero, shock and
	 * reassessment values. For updates other than "shockTime", it also marks the row as modified
	 * and copies the time zero into sepsis_scm_data.
	 */
	public void updateSepsisTimeZero(ActionEvent event) throws JSONException, IOException{
		String updateQuery;
		String orgId = event.getParameter("orgId");
		String connectionName = event.getParameter("connectionName");		
		HttpSession session = event.getSession(false);
		// The session must exist and carry a userId, or this line throws before any SQL runs.
		String modifiedBy = session.getAttribute("userId").toString();
		String updateType = event.getParameter("updateType");
		JSONObject updateData =  new JSONObject(event.getParameter("data"));
		String medicalaccount = updateData.getString("medicalaccount");
		String timezero = updateData.getString("timezero");
		String septic_shock_time = updateData.getString("septic_shock_time");
		// Empty time strings become null, so the column receives no value instead of an empty
		// string. The same holds for the two time fields below.
		if(septic_shock_time.equals(""))septic_shock_time =null;
		String appliedvasopressor = updateData.getString("appliedvasopressor");
		String appliedvasopressorcomment = updateData.getString("appliedvasopressorcomment");
		String appliedvasopressortime = updateData.getString("appliedvasopressortime");
		if(appliedvasopressortime.equals(""))appliedvasopressortime =null;
		String physicianreassessment = updateData.getString("physicianreassessment");
		String physicianreassessmentcomment = updateData.getString("physicianreassessmentcomment");
		String physicianreassessmenttime = updateData.getString("physicianreassessmenttime");		
		if(physicianreassessmenttime.equals(""))physicianreassessmenttime =null;
		int clinical_criteria = updateData.getInt("clinical_criteria");
		java.util.Date lastModifiedTime = new java.util.Date();
		// "shockTime" leaves "isModified" untouched. Any other updateType also sets it to 'Yes'.
		if(updateType.equals("shockTime")){
			updateQuery = "UPDATE scm_worksheet SET scmtimezero=?, septic_shock_time=?, modified_by=?, appliedvasopressor=?, appliedvasopressorcomment=?, appliedvasopressortime=?, physicianreassessment=?, physicianreassessmentcomment=?, physicianreassessmenttime=?, clinical_criteria=?, modified_on='"+lastModifiedTime+"' WHERE medicalaccount =?";
		}else{
			updateQuery = "UPDATE scm_worksheet SET scmtimezero=?, septic_shock_time=?, \"isModified\"='Yes', modified_by=?, appliedvasopressor=?, appliedvasopressorcomment=?, appliedvasopressortime=?, physicianreassessment=?, physicianreassessmentcomment=?, physicianreassessmenttime=?, clinical_criteria=?, modified_on='"+lastModifiedTime+"' WHERE medicalaccount =?";
		}
			Connection conn = null;
			try {
				ConnectionPoolDataSource pool = ConnectionFactory.getDataSource(orgId,connectionName);
				conn = pool.getConnection();
				// Both statements take the same eleven placeholders in the same order, so one set
				// of bindings serves either query.
				PreparedStatement preparedStatement = conn.prepareStatement(updateQuery);
				preparedStatement.setString(1,timezero);
				preparedStatement.setString(2, septic_shock_time);
				preparedStatement.setString(3,modifiedBy);
				preparedStatement.setString(4,appliedvasopressor);
				preparedStatement.setString(5, appliedvasopressorcomment);
				preparedStatement.setString(6, appliedvasopressortime);
				preparedStatement.setString(7, physicianreassessment);
				preparedStatement.setString(8, physicianreassessmentcomment);
				preparedStatement.setString(9, physicianreassessmenttime);
				preparedStatement.setInt(10, clinical_criteria);
				preparedStatement.setString(11, medicalaccount);
				int status = preparedStatement.executeUpdate();
				System.out.println("status "+ status);
				DBObject responseObject = new BasicDBObject();
				// Only exactly one updated row counts as success. Zero rows answer success false
				// and skip the sepsis_scm_data update.
				if(status == 1){
					if(updateType.equals("shockTime")){
						conn.close();
						responseObject.put("success",true);
						responseObject.put("text","Data Updated Successfully");
					}else{
						System.out.println("inside If");
						// Binds the same timezero string to scmtimezero, scmtimezerodate and
						// scmtimezerotime, and its row count is not checked.
						String queryOne = "UPDATE sepsis_scm_data SET scmtimezero=?, scmtimezerodate=?, scmtimezerotime=?,clinical_criteria=? WHERE medicalaccount =?";
						PreparedStatement preparedStatement1 = conn.prepareStatement(queryOne);
						preparedStatement1.setString(1,timezero);
						preparedStatement1.setString(2, timezero);
						preparedStatement1.setString(3, timezero);
						preparedStatement1.setInt(4, clinical_criteria);
						preparedStatement1.setString(5, medicalaccount);
						preparedStatement1.executeUpdate();
						System.out.println("status2 "+ status);
						conn.close();
						responseObject.put("success",true);
						responseObject.put("text","Data Updated Successfully");
					}	
					event.getWriter().print(responseObject.toString());
				}else{
					conn.close();
					responseObject.put("success",false);
					event.getWriter().print(responseObject.toString());
				}
				
			}catch(Exception e){
				// Any failure prints and logs the exception, then closes the connection and
				// answers success false through answerFailure.
				e.printStackTrace();
				LOGGER.error(e.toString());
				answerFailure(conn, event);
			}
	}
	
	/**
	 * Calls two stored procedures that recompute CMS and shock time zero and lactate compliance
	 * for one medical account, both on a single connection.
	 */
	public void updateCmsTimeZero(ActionEvent event) throws JSONException, IOException{
		String orgId = event.getParameter("orgId");
		String connectionName = event.getParameter("connectionName");		
		HttpSession session = event.getSession(false);
		String userId = session.getAttribute("userId").toString();
		JSONObject updateData =  new JSONObject(event.getParameter("data"));
		String cmsTimeZeroTime =  updateData.getString("cmsTimeZeroTime");	
		// As in updateSepsisTimeZero, empty strings become null before they reach the procedures.
		if(cmsTimeZeroTime.equals(""))cmsTimeZeroTime =null;
		String medicalAccount = updateData.getString("medicalAccount");
		String sepsisShockTime =  updateData.getString("sepsisShockTime");
		if(sepsisShockTime.equals(""))sepsisShockTime =null;
		// Inserts a hyphen after the first three characters, so "123456789" becomes "123-456789".
		// An account shorter than three characters throws here, outside the try block.
		String medical_account = medicalAccount.substring(0, 3)+"-"+medicalAccount.substring(3);
		System.out.println(cmsTimeZeroTime+" : "+sepsisShockTime+" : "+medical_account);
		Connection conn = null;
		try{
			DBObject responseObject = new BasicDBObject();
			ConnectionPoolDataSource pool = ConnectionFactory.getDataSource(orgId,connectionName);			
			conn = pool.getConnection();
			
			// The first procedure takes the time zero, the shock time and the hyphenated account.
			CallableStatement cStmt = conn.prepareCall("{call update_cms_andschock_timezerocms_coremeasure(?, ?, ?)}");
			System.out.println("timezero---- "+cmsTimeZeroTime+" : medicalaccount----- "+medical_account);  
    		cStmt.setString(1, cmsTimeZeroTime); //timeZeroDate
    		cStmt.setString(2, sepsisShockTime);
    		cStmt.setString(3, medical_account);   		
    		boolean ststus = cStmt.execute();
    		System.out.println("Status=-----"+ststus);
    		cStmt.close(); 
			System.out.println("----------executed 1-------------");
			
			// The second procedure takes the time zero and the unhyphenated account, and runs only
			// after the first returns.
			CallableStatement cStmt1 = conn.prepareCall("{call update_lactate_compliance_coremeasure(?, ?)}");
    		cStmt1.setString(1, cmsTimeZeroTime); //timeZeroDate
    		cStmt1.setString(2, medicalAccount);   		
    		boolean status2 = cStmt1.execute();
    		System.out.println("Status=-----"+status2);
    		cStmt1.close(); 
			System.out.println("----------executed 3-------------");
			conn.close();
			responseObject.put("success",true);
			event.getWriter().print(responseObject.toString());
		}catch(Exception e){
			e.printStackTrace();
			LOGGER.error(e.toString());
			answerFailure(conn, event);
		}
	}

	/* closes the connection of a failed sepsis job and answers that it failed */
	private void answerFailure(Connection conn, ActionEvent event) throws IOException {
		// Close errors are printed and swallowed, so the failure response below is still written.
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", false);
		event.getWriter().print(responseObject.toString());
	}
	
	/**
	 * Renders a date as MM-dd-yyyy, so a JDBC date becomes something like "03-07-2021" in
	 * month-day-year order. A new SimpleDateFormat is built per call because that class is not
	 * safe to share across threads.
	 */
	String getFormatedDateData(Date date) {
		String DATE_FORMAT = "MM-dd-yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.format(date);
	}
	
}

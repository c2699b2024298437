/*
 * Keeps stroke follow-up threads in the MongoDB "thread" collection in step with a patient's form
 * data, and forwards new patient records to an external HTTP endpoint. execute picks the work by
 * mode: a thread-creation event with a listed bundleId is turned into a JSON payload and POSTed to
 * an address read from an encrypted properties file. Reply events run three update passes in
 * order: activeFollowThread toggles the alert threads, then reminder threads get their completion
 * flag and then their location. Each pass reads the follow-up status strings from the same
 * availData object.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class StrokePatientHandler implements IHandler {

	/**
	 * Shared by every instance; each catch block records only ex.toString() here, after printing
	 * the full stack trace.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	/**
	 * Modes 1 and 2 update the stroke follow-up threads; mode 3 posts the patient
	 * details to the application configured in MongoConfig.properties
	 */
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
		BasicDBObject availData =new BasicDBObject();
		int threadId = 0;
		// The file is decrypted and parsed on every call, whatever the mode, although only the
		// thread-creation branch reads the properties.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() +"/WEB-INF/classes/MongoConfig.properties");
		
		Properties props=new Properties();
		props.load(new StringReader(configFile));

		// On creation threadId stays 0 and the data comes from "recentData"; replies take both
		// threadId and "newRecentData" from the event document.
		if(mode == IHandler.ON_THREAD_CREATED) {
			availData = (BasicDBObject)data.get("recentData");
		}
		else {
			// The cast unboxes an Integer, so any other type throws ClassCastException; this
			// happens before the try block and reaches the caller.
			threadId = (int) data.get("threadId");
			availData = (BasicDBObject)data.get("newRecentData");
		}

		// Exceptions inside this block are printed and logged but not rethrown, so the caller
		// cannot tell that the update or POST failed.
		try {			
			if(mode == IHandler.ON_FIRST_REPLY || mode == IHandler.ON_NEXT_REPLY) {
				// The three passes run in sequence inside one try. updateFollowUpForStroke catches
				// its own errors, but an exception in the calendar pass skips the location pass.
				updateFollowUpForStroke(availData, threadId);
				updateFollowUpStatusOnCalender(availData, threadId);
				updateFollowUpLocation(availData, threadId);
			}
			else if(mode == IHandler.ON_THREAD_CREATED) {
				// The list is compared with Integer equality, so a bundleId outside it makes
				// execute do nothing for a new thread.
				ArrayList<Integer> bundleArray = new ArrayList<Integer>(Arrays.asList(1001, 1002, 1003, 2001, 2002, 2003, 3001, 3002, 3003,
						123, 124, 4001, 4002, 4003, 5001, 5002, 5003));
						
				if(bundleArray.contains(event.getInt("bundleId"))) {				
					JSONObject patientData=new JSONObject();
					JSONArray valuesArr=new JSONArray();
					JSONObject values=new JSONObject();
					// The payload is built as [ { value: { values: [ {patient fields} ] }, appKey,
					// event: "insert", bundleId } ], a one-element array holding one record.
					values.put("medicalAccount", availData.get("accountnumber"));
					values.put("mrnNumber", availData.get("mrnnumber"));
					values.put("firstName", availData.get("firstName"));
					values.put("lastName", availData.get("lastName"));
			        values.put("appointmentstarttime", availData.get("appointmentstarttime"));
					values.put("phase", availData.get("phase"));
					values.put("procedure",availData.get("procedure"));
					values.put("department",availData.get("department"));

					valuesArr.put(values);
					JSONObject value=new JSONObject().put("values",valuesArr);
					
					patientData.put("value",value);	
					patientData.put("appKey","NURSENAV");
					patientData.put("event", "insert");
					patientData.put("bundleId",event.getInt("bundleId"));
					JSONArray src = new JSONArray();
					src.put(patientData);

					String USER_AGENT="Mozilla/5.0";
					String url="http://"+props.getProperty("Host")+  ":" +props.getProperty("Port")+  "/" +props.getProperty("Application")+  "/";
					
					URL obj=new URL(url);
					HttpURLConnection con=(HttpURLConnection)obj.openConnection();
					con.setRequestMethod("POST");
					con.setRequestProperty("User-Agent", USER_AGENT);
					con.setRequestProperty ( "Accept-Language", "en-US,en;q=0.5" );

					// The JSON array is URL-encoded as UTF-8 after "details=", so writeBytes sends only
					// ASCII characters.
					String urlParameters="details="+URLEncoder.encode(src.toString(), "UTF-8");

					//	Send post request
					con.setDoOutput(true);

					// try-with-resources closes the request stream after the flush, before the
					// response is read.
					try (DataOutputStream wr=new DataOutputStream(con.getOutputStream())) {

					wr.writeBytes(urlParameters);
					wr.flush();
					}

					// getInputStream sends the request and throws IOException for an error status;
					// the outer catch then logs that failure.
					try (BufferedReader in=new BufferedReader(new InputStreamReader(con.getInputStream()))) {

					StringBuffer response=new StringBuffer();
					String inputLine;

					while((inputLine=in.readLine())!= null) {
						response.append(inputLine);
					}

					}
				} 
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * update follow-up for stroke 
	 */
	@SuppressWarnings("unchecked")
	public void updateFollowUpForStroke(BasicDBObject availData, int threadId) throws Exception {
		try{			
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// An empty map skips every update. A missing status key makes get return null, and the
		// equals call then throws NullPointerException, which the catch at the end logs.
		if(availData.size() > 0) {
			int bundleId = 122;
			String notificationType = "Alert";
			BasicDBObject cond = new BasicDBObject();
			// Base filter for the Alert threads of bundle 122 that belong to this thread. Each
			// phase below overwrites the same isTrash and backDaysFollowUp keys rather than adding
			// to them.
			cond.put("recentData.notificationType",notificationType);
			cond.put("bundleId",bundleId);
			cond.put("configData.threadId", threadId);

			// For example, "No" matches trashed day15 threads and reactivates them (active true,
			// isTrash false). "Yes" matches untrashed ones and deactivates them. Any other value
			// leaves the day15 alerts alone.
			if(availData.get("followUpCompleted").equals("Yes")) {
				cond.put("isTrash", false);
				cond.put("configData.backDaysFollowUp","day15");
				activeFollowThread(false, cond);
			}
			else if(availData.get("followUpCompleted").equals("No")) {
				cond.put("isTrash", true);
				cond.put("configData.backDaysFollowUp","day15");
				activeFollowThread(true, cond);
			}

			// The 30-day and 90-day phases also treat "Unable to Contact" and "Removed" as done,
			// while the 3-day phase above accepts only "Yes".
			if(availData.get("_30followUpCompleted").equals("Yes") || availData.get("_30followUpCompleted").equals("Unable to Contact") || availData.get("_30followUpCompleted").equals("Removed")) {
				cond.put("isTrash", false);
				cond.put("configData.backDaysFollowUp","day30");
				activeFollowThread(false, cond);
			}
			else if(availData.get("_30followUpCompleted").equals("No")) {
				cond.put("isTrash", true);
				cond.put("configData.backDaysFollowUp","day30");
				activeFollowThread(true, cond);
			}	

			if(availData.get("_90followUpCompleted").equals("Yes") || availData.get("_90followUpCompleted").equals("Unable to Contact") || availData.get("_90followUpCompleted").equals("Removed")) {
				cond.put("isTrash", false);
				cond.put("configData.backDaysFollowUp","day90");
				activeFollowThread(false, cond);
			}
			else if(availData.get("_90followUpCompleted").equals("No")) {
				cond.put("isTrash", true);
				cond.put("configData.backDaysFollowUp","day90");
				activeFollowThread(true, cond);
			}
			BasicDBObject update = new BasicDBObject();
			BasicDBObject set = new BasicDBObject();
	    	
			String accountnumber=availData.get("accountnumber").toString();
			// cond is rebuilt here to target SystemReminder threads found by account number rather
			// than by threadId. Each message regex below picks one reminder.
			cond=new BasicDBObject();
	    	cond.put("bundleId",122);
			cond.put("configData.bundleId", 124);
			cond.put("configData.accountnumber", accountnumber);
			cond.put("recentData.notificationType","SystemReminder");
			cond.put("recentData.message",new BasicDBObject("$regex",".*90 days Stroke follow up.*"));
			// Only "Removed" trashes the 90-day reminder; every other value, including an empty
			// one, untrashes it. Both paths stamp modifiedOn.
			if(availData.get("_90followUpCompleted").equals("Removed")) {
				update.put("modifiedOn",new java.util.Date());
				update.put("isTrash", true);
				set.put("$set", update);
				m_mongoMgr.update(cond, set, false, false, "thread");
			}
			else {
				update.put("modifiedOn",new java.util.Date());
				update.put("isTrash", false);
				set.put("$set", update);
				m_mongoMgr.update(cond, set, false, false, "thread");
			}

			// A fresh update and $set are built, while cond keeps its other keys and only its
			// message regex is replaced.
			update = new BasicDBObject();
			set = new BasicDBObject();
			cond.put("recentData.message",new BasicDBObject("$regex",".*30 days Stroke follow up.*"));
			if(availData.get("_30followUpCompleted").equals("Removed")) {
				update.put("modifiedOn",new java.util.Date());
				update.put("isTrash", true);
				set.put("$set", update);
				m_mongoMgr.update(cond, set, false, false, "thread");
			}
			else {
				update.put("modifiedOn",new java.util.Date());
				update.put("isTrash", false);
				set.put("$set", update);
				m_mongoMgr.update(cond, set, false, false, "thread");
			}

			update = new BasicDBObject();
			set = new BasicDBObject();
			// This pattern ends at "follow" rather than "follow up". It still cannot match "30
			// days", because that text has no "3 days" substring.
			cond.put("recentData.message",new BasicDBObject("$regex",".*3 days Stroke follow.*"));
			if(availData.get("followUpCompleted").equals("Removed")) {
				update.put("modifiedOn",new java.util.Date());
				update.put("isTrash", true);
				set.put("$set", update);
				m_mongoMgr.update(cond, set, false, false, "thread");
			}
			else {
				update.put("modifiedOn",new java.util.Date());
				update.put("isTrash", false);
				set.put("$set", update);
				m_mongoMgr.update(cond, set, false, false, "thread");
			}	            
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	/**
	 * Update follow-up status on calendar 
	 */
	@SuppressWarnings("unchecked")
	public void updateFollowUpStatusOnCalender(BasicDBObject availData, int threadId) {
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		
		BasicDBObject condition = new BasicDBObject();
		BasicDBObject updateData = new BasicDBObject();
		BasicDBObject setData = new BasicDBObject();
		int bundleId = 122;
		condition.put("bundleId",bundleId);
		condition.put("recentData.notificationType","SystemReminder");
		condition.put("configData.bundleId", 124);
		// The filter is built before the size check, but nothing is queried when availData is
		// empty.
		condition.put("configData.accountnumber", availData.get("accountnumber"));
		if(availData.size()>0) {

			// "Yes" or "Unable to Contact" marks the reminder complete; any other value, including
			// "Removed", writes "No". Unlike updateFollowUpForStroke, this method does not catch
			// the NullPointerException from a missing key.
			if(availData.get("followUpCompleted").equals("Yes") || availData.get("followUpCompleted").equals("Unable to Contact")) {
				condition.put("recentData.message",new BasicDBObject("$regex",".*3 days Stroke follow up.*"));
				// The find only decides whether an update is issued; the update reuses the same
				// condition.
				BasicDBList result = m_mongoMgr.find(condition, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
				if(result.size() > 0) {
					updateData.put("configData.followUpComplete", "Yes");
				    setData.put("$set",updateData);
				    m_mongoMgr.update(condition, setData, false, false, "thread");
				}
			}
			else {
				condition.put("recentData.message",new BasicDBObject("$regex",".*3 days Stroke follow up.*"));
				BasicDBList result = m_mongoMgr.find(condition, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
				if(result.size() > 0) {
					updateData.put("configData.followUpComplete", "No");
				    setData.put("$set",updateData);
				    m_mongoMgr.update(condition, setData, false, false, "thread");
				}
			}

			// condition keeps its account keys and only the message regex changes. updateData is
			// reused, but its single key is overwritten each time.
			if(availData.get("_30followUpCompleted").equals("Yes") || availData.get("_30followUpCompleted").equals("Unable to Contact")) {
				condition.put("recentData.message",new BasicDBObject("$regex",".*30 days Stroke follow up.*"));
				BasicDBList result = m_mongoMgr.find(condition, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
				if(result.size() > 0) {
					updateData.put("configData.followUpComplete", "Yes");
				    setData.put("$set",updateData);
				    m_mongoMgr.update(condition, setData, false, false, "thread");
				}
			}
			else {
				condition.put("recentData.message",new BasicDBObject("$regex",".*30 days Stroke follow up.*"));
				BasicDBList result = m_mongoMgr.find(condition, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
				if(result.size() > 0) {
					updateData.put("configData.followUpComplete", "No");
				    setData.put("$set",updateData);
				    m_mongoMgr.update(condition, setData, false, false, "thread");
				}
			}

			if(availData.get("_90followUpCompleted").equals("Yes") || availData.get("_90followUpCompleted").equals("Unable to Contact")) {
				condition.put("recentData.message",new BasicDBObject("$regex",".*90 days Stroke follow up.*"));
				BasicDBList result = m_mongoMgr.find(condition, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
				if(result.size() > 0) {
					updateData.put("configData.followUpComplete", "Yes");
				    setData.put("$set",updateData);
				    m_mongoMgr.update(condition, setData, false, false, "thread");
				}
			}
			else {
				condition.put("recentData.message",new BasicDBObject("$regex",".*90 days Stroke follow up.*"));
				BasicDBList result = m_mongoMgr.find(condition, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
				if(result.size() > 0) {
					updateData.put("configData.followUpComplete", "No");
				    setData.put("$set",updateData);
				    m_mongoMgr.update(condition, setData, false, false, "thread");
				}
			}
		}
	}
	
	/**
	 * update follow-up location 
	 */
	@SuppressWarnings("unchecked")
	public void updateFollowUpLocation(BasicDBObject recentData, int threadId) {
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		
		BasicDBObject condition = new BasicDBObject();
		BasicDBObject updateData = new BasicDBObject();
		BasicDBObject setData = new BasicDBObject();
		int bundleId = 122;
		condition.put("bundleId",bundleId);
		condition.put("recentData.notificationType","SystemReminder");
		condition.put("configData.bundleId", 124);
		condition.put("configData.accountnumber", recentData.get("accountnumber"));
		String patientLocation="";
		// field11 is checked last, so it takes precedence: field12="A" with field11="B" gives "B".
		// A missing field throws on toString.
		if(recentData.get("field12").toString().length()>0) {
			patientLocation = recentData.get("field12").toString();
		}
		if(recentData.get("field11").toString().length()>0) {
			patientLocation = recentData.get("field11").toString();
		}
		
		// patientLocation still refers to the original literal only when neither field was taken,
		// so this test passes exactly when one of the two was non-empty.
		if(patientLocation != "") {
			BasicDBList strokeReminders = m_mongoMgr.find(condition, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
			if(strokeReminders.size() > 0) {
				for(int i = 0; i< strokeReminders.size(); i++) {
					BasicDBObject singleFollowupObj = (BasicDBObject) strokeReminders.get(i);
					// After the find, each matching reminder is updated on its own by its "id", so
					// the account filter is no longer needed.
					condition = new BasicDBObject();
					condition.put("id", singleFollowupObj.get("id"));
					updateData.put("configData.location", patientLocation);
				    setData.put("$set",updateData);
				    m_mongoMgr.update(condition, setData, false, false, "thread");
				}
			}
		}
	}
	
	/**
	 * Activates or deactivates the follow-up threads matching the condition
	 */
	public void activeFollowThread(boolean active, BasicDBObject cond) {
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// The find is used only as a presence check; when nothing matches, no update is issued.
		BasicDBList result = m_mongoMgr.find(cond, new BasicDBObject(), new BasicDBObject(), -1, -1, "thread", new BasicDBList());
		if(result.size() > 0) {          		
			BasicDBObject update = new BasicDBObject();
			BasicDBObject set = new BasicDBObject();
			// Activation clears isTrash and deactivation sets it, so active and isTrash always end
			// up opposite on the matched threads.
			if(active) {
				update.put("active", true);
				update.put("isTrash", false);
				set.put("$set", update);
			}
			else {
				update.put("active", false);
				update.put("isTrash", true);
				set.put("$set", update);
			}
			
			
			// The update reuses the filter, so threads are matched on their pre-update isTrash
			// value; after one call they no longer match that same filter.
			m_mongoMgr.update(cond, set, false, false, "thread");
		}
	}
}

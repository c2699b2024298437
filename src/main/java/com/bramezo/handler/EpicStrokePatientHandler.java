/*
 * Keeps stroke patient thread records in the MongoDB "thread" collection in step with the
 * follow-up answers, patient location and ICD diagnosis that arrive on each reply, and on thread
 * creation posts the patient's details to an HTTP web service. execute reads the event mode, picks
 * the data object that matches it, and either runs the four update methods in a fixed order or
 * builds and sends the JSON payload. The update methods each build a query condition and a $set
 * document and go through the shared MongoDBManager singleton. activeFollowThread is the common
 * helper that switches the active and isTrash flags on the follow-up alert threads. Host, port and
 * application path for the web service come from an encrypted properties file that execute reads
 * on each call.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileReader;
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

/**
 * Epic scheduled stroke follow up alerts
 */
public class EpicStrokePatientHandler implements IHandler {

    /**
     * Shared by execute and updateFollowUpForStroke, whose catch blocks log the exception text
     * here after printing the stack trace.
     */
    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
    
    /**
     * Modes 1 and 2 update the stroke follow up data of a thread; mode 3 posts
     * the patient to the Epic web service for the listed bundles.
     *
     * @see IHandler#execute(BasicDBObject, ActionEvent, int)
     */
    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {
    	BasicDBObject availData = new BasicDBObject();
		int threadId=0;

		// Decrypted and parsed on every call in every mode, though only the thread-created branch
		// reads the properties; any failure here is thrown out of execute because it comes before
		// the try.
		String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()+"/WEB-INF/classes/MongoConfig.properties");

				Properties props = new Properties();
				
				props.load(new StringReader(configFile));
				
        // Created events carry the data under "recentData" and no thread id, so threadId stays 0;
        // reply events carry both "threadId" and "newRecentData". The Integer cast unboxes, so a
        // reply without "threadId" throws before the try.
        if (mode == IHandler.ON_THREAD_CREATED) {
        	availData = (BasicDBObject)data.get("recentData");
        } else {
        	threadId =  (Integer)data.get("threadId");
            availData = (BasicDBObject)data.get("newRecentData");
        }
        
        // Exceptions from either branch are printed and logged but not rethrown, so the caller
        // cannot tell that an update or the POST failed.
        try {
        	switch(mode) {
        		case IHandler.ON_FIRST_REPLY:
        		case IHandler.ON_NEXT_REPLY:
        			// Runs in this order on one shared data object. updateFollowUpStatusOnCalender
        			// and updateFollowUpLocation have no try of their own, so an exception from
        			// either skips every later step and lands in the catch below.
        			updateFollowUpForStroke(availData, threadId);
					updateFollowUpStatusOnCalender(availData, threadId);
					updateFollowUpLocation(availData, threadId);
					changePatientColorCode(availData, threadId);
        		    break;
        		case IHandler.ON_THREAD_CREATED:
        			// Only these bundle ids trigger the POST; contains uses Integer.equals, so an
        			// event bundleId of 2002 matches, while any other bundle makes this event do
        			// nothing.
        			ArrayList<Integer> bundleArray = new ArrayList<Integer>(Arrays.asList(1001,1002,1003,2001,2002,2003,3001,3002,3003,123,124,4001,4002,4003,5001,5002,5003));
        			if (bundleArray.contains(event.getInt("bundleId"))) {
        				
        				//data in JSON format
                		JSONObject ptData = new JSONObject();
                		JSONArray value = new JSONArray();
                		JSONObject details = new JSONObject();
                        // Values are copied as stored; a missing key gives null, and org.json's
                        // put with a null value drops the key, so that field is absent from the
                        // payload.
                        details.put("medicalAccount", availData.get("accountnumber"));
                        details.put("mrnNumber", availData.get("mrnnumber"));
                        details.put("firstName", availData.get("firstName"));
                        details.put("lastName", availData.get("lastName"));
                        details.put("appointmentstarttime", availData.get("appointmentstarttime"));
                        details.put("phase", availData.get("phase"));
                        details.put("procedure", availData.get("procedure"));
                        details.put("department", availData.get("department"));
                        
                        value.put(details);
                        // Resulting shape: a one-element array holding {value:{values:[details]},
                        // appKey, event, bundleId}.
                        JSONObject data1 = new JSONObject().put("values", value);                        
                        ptData.put("value", data1);
                        ptData.put("appKey", "STROKENAV");
                        ptData.put("event", "insert");
                        ptData.put("bundleId", event.getInt("bundleId"));
                        JSONArray array = new JSONArray();
                        array.put(ptData);
                        //creating url connection to call Epic webservice
                		String USER_AGENT = "Mozilla/5.0";
                		// Built from the Host, Port and Application properties; a missing property
                		// is concatenated as the text "null".
                		String url = "http://"+props.getProperty("Host")+":" + 
                		 props.getProperty("Port")+"/"+
                		 props.getProperty("Application")+"/";
                		URL obj = new URL(url);
                		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

                		// Setting basic post request
                		con.setRequestMethod("POST");
                		con.setRequestProperty("User-Agent", USER_AGENT);
                		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
               		 	// The whole array is sent as a single form parameter named "details",
               		 	// URL-encoded as UTF-8.
               		 	String urlParameters = "details="+URLEncoder.encode(array.toString(), "UTF-8");

                		// Send post request

                		con.setDoOutput(true);
                		// The finally block disconnects the connection whether the write or the
                		// read succeeds or fails.
                		try {
                		// setDoOutput must be set before getOutputStream, or no request body can
                		// be written. writeBytes keeps only the low byte of each char, which is
                		// enough here because URLEncoder output is ASCII.
                		try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                		wr.writeBytes(urlParameters);
                		wr.flush();
                		}

                		// Opening the input stream completes the exchange; HttpURLConnection
                		// throws an IOException here for an error status, and the outer catch logs
                		// it.
                		try (BufferedReader in = new BufferedReader(
                		        new InputStreamReader(con.getInputStream()))) {
                		String inputLine;
                		StringBuffer response = new StringBuffer();

                		while ((inputLine = in.readLine()) != null) {
                			response.append(inputLine);
                		}
                		}
                		} finally {
                			con.disconnect();
                		}
                    }
        			break;
        	}
        	

        	
        } catch(Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
        }
        
    }
    
    /**
	 * Sets discharge status, final clinical diagnosis and quintile id of the
	 * thread based on its ICD code
	 * 
	 * @param availData
	 * @param threadId
	 * @throws Exception 
	 */
	public void changePatientColorCode(BasicDBObject availData, int threadId) throws Exception {
		// Uses two separate updates on the thread whose "id" equals threadId: one for the quintile
		// id and one for the discharge and diagnosis fields.
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		BasicDBObject condition = new BasicDBObject();
		BasicDBObject updateData = new BasicDBObject();
		BasicDBObject setData = new BasicDBObject();
		condition.put("id", threadId);

		// getString returns null for a missing key, so the length() checks below throw when either
		// code is absent.
		String principalICD = availData.getString("principalDiagnosisCode");
		String secondaryICD = availData.getString("secondaryDiagnosisCode");

		String icdCode = "";
		BasicDBObject quintileUpdate = new BasicDBObject();
		Boolean isValidICD = false;
		
		// The principal code wins when non-empty. For example, principal "" and secondary "I63.9"
		// give icdCode "I63.9"; if both are empty, no lookup runs and finalClinicalDiagnosis stays
		// "".
		if(principalICD.length() > 0){
			icdCode = principalICD;
		}else if(secondaryICD.length() > 0){
			icdCode = secondaryICD;
		}
		
		
		
		String finalClinicalDiagnosis = "";
		if(icdCode.length() > 0){
			
			DBObject paramData = new BasicDBObject();
			// The JSON file maps each diagnosis name to a list of ICD codes and is re-read on
			// every call.
			String fp = AbsolutePath.getInstance().getPath()+"/bramezo/js/json/strokeICD.json";
			BufferedReader br = new BufferedReader(new FileReader(fp));
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			paramData = ((DBObject) JSON.parse(sb.toString()));
			
			// the diagnosis is the key whose code list holds the ICD code
			for (String key:paramData.keySet()) {
				BasicDBList content = (BasicDBList)paramData.get(key);
				// indexOf uses equals, so the code must match a list element exactly. If the code
				// appears under several keys, the last key visited wins.
				if(content.indexOf(icdCode) != -1){
					System.out.println(key);
					finalClinicalDiagnosis = key;
				}
			}
			br.close();
		}
		
		// A non-empty dischargeTime marks the patient as discharged. Only this branch can set
		// isValidICD, and only when a diagnosis name was found.
		if(!availData.getString("dischargeTime").equalsIgnoreCase("")){
			System.out.println("Discharged with discharge time");
			updateData.put("configData.dischargeStatus", true);
			if(finalClinicalDiagnosis.length() > 0){
				updateData.put("recentData.strokeDiagnosedByICD", "Yes");
				updateData.put("recentData.finalClinicalDiagnosis", finalClinicalDiagnosis);
				updateData.put("recentData.noStrokeOrTIARelatedICD9CodePresent", "");
				isValidICD = true;
			}else{
				updateData.put("recentData.strokeDiagnosedByICD", "No");
				updateData.put("recentData.finalClinicalDiagnosis", "Unknown");
			}
		}else{
			System.out.println("No discharge time");
			updateData.put("configData.dischargeStatus", false);
			updateData.put("recentData.finalClinicalDiagnosis", "");
			updateData.put("recentData.strokeDiagnosedByICD", "Yes");
				if(finalClinicalDiagnosis.length() > 0){
					updateData.put("recentData.finalClinicalDiagnosis", finalClinicalDiagnosis);
					updateData.put("recentData.noStrokeOrTIARelatedICD9CodePresent", "");
				}else{
					updateData.put("recentData.finalClinicalDiagnosis", "");
					updateData.put("recentData.noStrokeOrTIARelatedICD9CodePresent", "checked");
				}
		}
		
		
		// When a valid ICD exists, an existing non-empty quintileSeqID is kept; when it is missing
		// or empty, the next value of the "quintiles_seq_id" sequence is drawn. In every other
		// case the id is cleared to "".
		if(isValidICD){
			
			String quintileSeqID = "";
			if(!availData.containsKey("quintileSeqID")){
				quintileSeqID = String.valueOf(m_mongoMgr.getSequenceNextVal("quintiles_seq_id"));
				quintileUpdate.put("recentData.quintileSeqID", quintileSeqID.toString());
			}else{
				String qID = availData.getString("quintileSeqID").toString();
				if(qID.length() == 0){
					quintileSeqID = String.valueOf(m_mongoMgr.getSequenceNextVal("quintiles_seq_id"));
					quintileUpdate.put("recentData.quintileSeqID", quintileSeqID.toString());
				}else{
					quintileUpdate.put("recentData.quintileSeqID", qID);
				}
			}			
			System.out.println("quintile ID N/A : "+quintileSeqID);
		}else{
			quintileUpdate.put("recentData.quintileSeqID", "");
		}
		
		
		// setData is reused. The second put replaces the $set value, so the second update writes
		// only updateData and not the quintile field again.
		setData.put("$set", quintileUpdate);
		m_mongoMgr.update(condition, setData, "thread");
		setData.put("$set", updateData);

		m_mongoMgr.update(condition, setData, "thread");

	}
    
	/**
	 * Update follow up alerts
	 * 
	 * @param availData
	 * @param threadId
	 * @throws Exception 
	 */
	public void updateFollowUpForStroke(BasicDBObject availData, int threadId) throws Exception {
		
		// The whole body is guarded, so a missing answer field (its equals call throws) is only
		// logged and the remaining reminder updates are skipped.
		try {
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		// An empty data object leaves all threads untouched.
		if (availData.size() > 0) {
			
			int bundleId = 122;
			String notificationType = "Alert";

			// Targets the follow-up alert threads of this thread. cond is shared by the three
			// checks below, and each branch overwrites isTrash and backDaysFollowUp, so no earlier
			// value carries over.
			BasicDBObject cond = new BasicDBObject();
			cond.put("recentData.notificationType", notificationType);
			cond.put("bundleId", bundleId);
			cond.put("configData.threadId", threadId);

			// Yes looks for a non-trashed day15 alert and archives it; No looks for a trashed one
			// and restores it. Any other answer, including "Unable to Contact", leaves the day15
			// alert as it is.
			if (availData.get("followUpCompleted").equals("Yes")) {

				cond.put("isTrash", false);
				cond.put("configData.backDaysFollowUp", "day15");
				activeFollowThread(false, cond);

			} else if (availData.get("followUpCompleted").equals("No")) {

				cond.put("isTrash", true);
				cond.put("configData.backDaysFollowUp", "day15");
				activeFollowThread(true, cond);

			} 
			
			// For day30 and day90, "Unable to Contact" and "Removed" also count as finished and
			// archive the alert.
			if (availData.get("_30followUpCompleted").equals("Yes") || availData.get("_30followUpCompleted").equals("Unable to Contact")  || availData.get("_30followUpCompleted").equals("Removed")) {

				cond.put("isTrash", false);
				cond.put("configData.backDaysFollowUp", "day30");
				activeFollowThread(false, cond);

			} else if (availData.get("_30followUpCompleted").equals("No")) {

				cond.put("isTrash", true);
				cond.put("configData.backDaysFollowUp", "day30");
				activeFollowThread(true, cond);
				

			}
			
			if (availData.get("_90followUpCompleted").equals("Yes") || availData.get("_90followUpCompleted").equals("Unable to Contact")  || availData.get("_90followUpCompleted").equals("Removed")) {

				cond.put("isTrash", false);
				cond.put("configData.backDaysFollowUp", "day90");
				activeFollowThread(false, cond);

			} else if (availData.get("_90followUpCompleted").equals("No")) {

				cond.put("isTrash", true);
				cond.put("configData.backDaysFollowUp", "day90");
				activeFollowThread(true, cond);
				

			}
			
			BasicDBObject update = new BasicDBObject();
			BasicDBObject set = new BasicDBObject();
			
			
		 /* Set isTrash of the 90, 30 and 3 days system reminders */
			String accountnumber = availData.get("accountnumber").toString();
			
			// Reminders are matched by account number, not by threadId, so every reminder with
			// that account number is affected.
			cond = new BasicDBObject();
			cond.put("bundleId", 122);
			cond.put("configData.bundleId", 124);
			cond.put("configData.accountnumber", accountnumber);
			cond.put("recentData.notificationType", "SystemReminder");
			cond.put("recentData.message", new BasicDBObject("$regex",
					".*90 days Stroke follow up.*"));
					
					// Only "Removed" trashes the 90-day reminder; every other answer restores it.
					// modifiedOn is stamped in both cases.
					if (availData.get("_90followUpCompleted").equals("Removed")) {
						update.put("modifiedOn", new Date());
						update.put("isTrash", true);
						set.put("$set", update);
						m_mongoMgr.update(cond, set, false, false, "thread");
					} else {
						update.put("modifiedOn", new Date());
						update.put("isTrash", false);
						set.put("$set", update);
						m_mongoMgr.update(cond, set, false, false, "thread");
					}

					update = new BasicDBObject();
					set = new BasicDBObject();
					// Only the message regex changes; bundle, account and notification type stay
					// from the 90-day condition.
					cond.put("recentData.message", new BasicDBObject("$regex",
							".*30 days Stroke follow up.*"));
					if (availData.get("_30followUpCompleted").equals("Removed")) {
						update.put("modifiedOn", new Date());
						update.put("isTrash", true);
						set.put("$set", update);
						m_mongoMgr.update(cond, set, false, false, "thread");

					} else {
						update.put("modifiedOn", new Date());
						update.put("isTrash", false);
						set.put("$set", update);
						m_mongoMgr.update(cond, set, false, false, "thread");

					}

					update = new BasicDBObject();
					set = new BasicDBObject();
					// The regex is unanchored, but "30 days Stroke follow" does not contain "3
					// days Stroke follow" because the 3 there is followed by 0, so only 3-day
					// reminders match.
					cond.put("recentData.message", new BasicDBObject("$regex",
							".*3 days Stroke follow.*"));
					if (availData.get("followUpCompleted").equals("Removed")) {
						update.put("modifiedOn", new Date());
						update.put("isTrash", true);
						set.put("$set", update);
						m_mongoMgr.update(cond, set, false, false, "thread");
					} else {
						update.put("modifiedOn", new Date());
						update.put("isTrash", false);
						set.put("$set", update);
						m_mongoMgr.update(cond, set, false, false, "thread");
					}
			
			
			
			}

		} catch(Exception ex) {
			
			ex.printStackTrace();
			LOGGER.error(ex.toString());
			
		}
		
	}
	
	
	/**
	 * <p>
	 * Update stroke thread followUpComplete status by sys Reminder
	 * </p>
	 * 
	 * @param availData
	 * @param threadId
	 */
	public void updateFollowUpStatusOnCalender(BasicDBObject availData, int threadId) {

		// The condition is built before the size check. get returns null for a missing account
		// number, and that null is placed into the query.
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		BasicDBObject condition = new BasicDBObject();
		BasicDBObject updateData = new BasicDBObject();
		BasicDBObject setData = new BasicDBObject();
		int bundleId = 122;

		condition.put("bundleId", bundleId);
		condition.put("recentData.notificationType", "SystemReminder");
		condition.put("configData.bundleId", 124);
		condition.put("configData.accountnumber",
				availData.get("accountnumber"));

		if (availData.size() > 0) {


			// "Yes" and "Unable to Contact" set followUpComplete to "Yes"; every other answer,
			// including "Removed" and "No", sets "No". A missing answer throws here.
			if (availData.get("followUpCompleted").equals("Yes")
					|| availData.get("followUpCompleted").equals(
							"Unable to Contact")) {

				condition.put("recentData.message", new BasicDBObject("$regex",
						".*3 days Stroke follow up.*"));

				// The find only tests whether a matching reminder exists; the update then reuses
				// the same condition.
				BasicDBList result = m_mongoMgr.find(condition,
						new BasicDBObject(), new BasicDBObject(), -1, -1,
						"thread",
						new BasicDBList());

				if (result.size() > 0) {
					updateData.put("configData.followUpComplete", "Yes");
					setData.put("$set", updateData);
					m_mongoMgr.update(condition, setData, false, false,
							"thread");
				}

			} else {

				condition.put("recentData.message", new BasicDBObject("$regex",
						".*3 days Stroke follow up.*"));

				BasicDBList result = m_mongoMgr.find(condition,
						new BasicDBObject(), new BasicDBObject(), -1, -1,
						"thread",
						new BasicDBList());

				if (result.size() > 0) {
					updateData.put("configData.followUpComplete", "No");
					setData.put("$set", updateData);
					m_mongoMgr.update(condition, setData, false, false,
							"thread");
				}

			}
			if (availData.get("_30followUpCompleted").equals("Yes")
					|| availData.get("_30followUpCompleted").equals(
							"Unable to Contact")) {

				// The message regex replaces the 3-day one in the shared condition, and
				// updateData's single key is overwritten, so each section writes only its own
				// status.
				condition.put("recentData.message", new BasicDBObject("$regex",
						".*30 days Stroke follow up.*"));

				BasicDBList result = m_mongoMgr.find(condition,
						new BasicDBObject(), new BasicDBObject(), -1, -1,
						"thread",
						new BasicDBList());

				if (result.size() > 0) {
					updateData.put("configData.followUpComplete", "Yes");
					setData.put("$set", updateData);
					m_mongoMgr.update(condition, setData, false, false,
							"thread");
				}

			} else {

				condition.put("recentData.message", new BasicDBObject("$regex",
						".*30 days Stroke follow up.*"));

				BasicDBList result = m_mongoMgr.find(condition,
						new BasicDBObject(), new BasicDBObject(), -1, -1,
						"thread",
						new BasicDBList());

				if (result.size() > 0) {
					updateData.put("configData.followUpComplete", "No");
					setData.put("$set", updateData);
					m_mongoMgr.update(condition, setData, false, false,
							"thread");
				}

			}
			if (availData.get("_90followUpCompleted").equals("Yes")
					|| availData.get("_90followUpCompleted").equals(
							"Unable to Contact")) {

				condition.put("recentData.message", new BasicDBObject("$regex",
						".*90 days Stroke follow up.*"));

				BasicDBList result = m_mongoMgr.find(condition,
						new BasicDBObject(), new BasicDBObject(), -1, -1,
						"thread",
						new BasicDBList());

				if (result.size() > 0) {
					updateData.put("configData.followUpComplete", "Yes");
					setData.put("$set", updateData);
					m_mongoMgr.update(condition, setData, false, false,
							"thread");
				}

			} else {

				condition.put("recentData.message", new BasicDBObject("$regex",
						".*90 days Stroke follow up.*"));

				BasicDBList result = m_mongoMgr.find(condition,
						new BasicDBObject(), new BasicDBObject(), -1, -1,
						"thread",
						new BasicDBList());

				if (result.size() > 0) {
					updateData.put("configData.followUpComplete", "No");
					setData.put("$set", updateData);
					m_mongoMgr.update(condition, setData, false, false,
							"thread");
				}

			}

		}

	}
	/**
	 * Copies the patient location into configData.location on every system reminder for the
	 * account, whatever its message. field11 overrides field12 when both are non-empty, and
	 * toString throws if either field is missing.
	 */
	public void updateFollowUpLocation(BasicDBObject recentData, int threadId) {

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		
		BasicDBObject condition = new BasicDBObject();
		BasicDBObject updateData = new BasicDBObject();
		BasicDBObject setData = new BasicDBObject();
		int bundleId = 122;

		condition.put("bundleId", bundleId);
		condition.put("recentData.notificationType", "SystemReminder");
		condition.put("configData.bundleId", 124);
		condition.put("configData.accountnumber",
				recentData.get("accountnumber"));

		// field11 takes precedence over field12
		String patientLocation = "";
		if(recentData.get("field12").toString().length() > 0){
			patientLocation = recentData.get("field12").toString();
		}
		if(recentData.get("field11").toString().length() > 0){
			patientLocation = recentData.get("field11").toString();
		}
		
		// The reference comparison works because patientLocation is only reassigned to a non-empty
		// string, so it differs from the "" literal exactly when a location was found.
		if(patientLocation != ""){
			
			BasicDBList strokeReminders = m_mongoMgr.find(condition,
					new BasicDBObject(), new BasicDBObject(), -1, -1,
					"thread", new BasicDBList());
			
			if(strokeReminders.size() > 0){
				for(int i = 0 ; i < strokeReminders.size() ; i ++){
					BasicDBObject singleFollowupObj = (BasicDBObject)strokeReminders.get(i);
					// Each reminder is updated through its own id. condition is replaced, and the
					// same setData is reused for each reminder.
					condition = new BasicDBObject();
					condition.put("id",
					singleFollowupObj.get("id"));
					updateData.put("configData.location", patientLocation);
					setData.put("$set", updateData);
					m_mongoMgr.update(condition, setData, false, false,
				"thread");
				}
				
			}
		}
	}
	/**
	 * With active true, matching threads get active true and isTrash false; with active false,
	 * they get active false and isTrash true. The find first means no update is sent when nothing
	 * matches cond.
	 */
	public void activeFollowThread(boolean active, BasicDBObject cond) {

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		BasicDBList result = m_mongoMgr.find(cond, new BasicDBObject(),
				new BasicDBObject(), -1, -1,
				"thread",
				new BasicDBList());

		if (result.size() > 0) {
			BasicDBObject update = new BasicDBObject();
			BasicDBObject set = new BasicDBObject();

			if (active) 
			{
				update.put("active", true);
				update.put("isTrash", false);
				set.put("$set", update);
			} 
			else 
			{
				update.put("active", false);
				update.put("isTrash", true);
				set.put("$set", update);
			}
			m_mongoMgr.update(cond, set, false, false,
					"thread");
		}
	}
	
}

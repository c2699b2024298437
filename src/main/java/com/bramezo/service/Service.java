/*
 * Turns web request events into records: it keeps a PostgreSQL DRG table in step over JDBC, and it
 * creates or updates patient threads in the MongoDB thread collection. Patient data arrives from
 * form fields or from batches of event-typed records (S12, S14, S15). For each one the code
 * resolves a procedure and phase, maps them to a bundle id and template id, and builds a
 * checklist, either from a per-bundle JSON grid file on disk or from earlier threads. It then
 * hands the request event to ThreadManager or MessagingManager to save. Helpers pass their results
 * along by setting parameters such as bundleId, template_id, data and template back on the same
 * ActionEvent, so the order of those setParameter calls matters. Smaller handlers check uniqueness
 * against stored threads, detect unchanged thread data and move uploaded files.
 */
package com.bramezo.service;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.MessagingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;
import com.bramezo.web.UploadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every method catches its own exceptions, logs them and returns a default value (an empty
 * list, an empty string, false or a partly updated object). A caller therefore cannot tell a
 * failed lookup from a lookup that found nothing, and that failure never stops the caller.
 */
public class Service extends ServiceManager {

	/**
	 * Name of the thread collection, used by insertPatient. The query helpers below name the
	 * collection with the literal "thread".
	 */
	private String m_collectionName = null;
	private String m_userInboxCollection = null;
	private String m_uploadCollection = null;
	/**
	 * Bundle ids passed as the $in filter on bundleId by the appointment lookups and by
	 * getExistingMRNInfo and getExistingCVSURMRNInfo. checkPatientExist,
	 * checkPatientExistWithAccountNumber, getLatestVisitNotes and getLatestToDoListItemDetails
	 * each declare their own shorter local list. A new bundle id must therefore be added to every
	 * list whose lookup should find it.
	 */
	private int [] bundleArray = new int []{1003, 1001, 1002, 2001, 2002, 2003, 2004, 3001, 3002, 3003, 4001, 4002,
			4003, 5001, 5002, 5003, 123, 124, 6001, 1231, 1232};
	
	/**
	 * Static logger shared by all instances, including the temporary instance created in
	 * rmsAppointmentHandler; each catch block records only the exception's toString.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Resolves the collection names from the MongoCollection enum once per instance; declares
	 * Exception, so callers that create a Service must handle that.
	 */
	public Service() throws Exception {
		m_collectionName = MongoCollection.THREAD.getCollectionName();
		m_userInboxCollection = MongoCollection.USER_INBOX_ITEMS.getCollectionName();
		m_uploadCollection = MongoCollection.UPLOAD_CONF.getCollectionName();
	}
	
	/**
	 * Copies DRG codes into the all_dim_drg table. The drgDetails parameter must be a JSON object
	 * whose "data" array holds objects with drg_id and drg_desc. Each entry is looked up by drg
	 * first. Entries already present are collected rather than inserted, and new ones are
	 * inserted. The reply is the JSON array of entries that already existed. For example, with
	 * data [{"drg_id":"A"},{"drg_id":"B"}] where only A exists, B is inserted and the reply lists
	 * A.
	 */
	public void insertDRG(ActionEvent event) throws JSONException, IOException {
		try{
			String hostname = event.getParameter("hostname");
			String port =  event.getParameter("port");
			String username = event.getParameter("username");
			String password = event.getParameter("password");
			String db = event.getParameter("db");
			// A missing drgDetails parameter or a missing "data" key throws here, before any
			// connection is opened, and the outer catch logs it without writing a reply.
			JSONObject jObj = new JSONObject(event.getParameter("drgDetails"));
			  JSONArray drglist = jObj.getJSONArray("data");
			Connection c = null;
			PreparedStatement stmt = null;
			JSONArray updatelist = new JSONArray();
			try {
			   // Loads the PostgreSQL JDBC driver class so DriverManager can resolve the
			   // jdbc:postgresql URL built below.
			   Class.forName("org.postgresql.Driver");
			   c = DriverManager
			      .getConnection("jdbc:postgresql://"+hostname+":"+port+"/"+db,
			    		  username, password );
			
			   // Entries are handled one at a time with a SELECT before each INSERT. If the same
			   // drg_id appears twice in one request, the first copy is inserted and the second is
			   // found by its SELECT and reported as existing.
			   for (int i = 0; i < drglist.length(); i++) {
					JSONObject drgobj = drglist.getJSONObject(i);
					String drg_id = drgobj.getString("drg_id");
					String drg_desc = drgobj.getString("drg_desc");
			   
					stmt = c.prepareStatement("SELECT * FROM all_dim_drg WHERE drg = ?");
					stmt.setString(1, drg_id);
					ResultSet rs = stmt.executeQuery();
					
					// A single matching row is enough to skip the insert; the request's drg_desc
					// is not compared with the stored description.
					if (rs.next()) {
						updatelist.put(new JSONObject().put("drg_id", drg_id).put("drg_desc", drg_desc));
						System.out.println("Record exist");
		            }
		            else {
		            	String sql = "INSERT INTO all_dim_drg (drg,drg_desc) " +
		                "VALUES(?,?)";
		               System.out.println(sql);
		               stmt = c.prepareStatement(sql);
		               stmt.setString(1, drg_id);
		               stmt.setString(2, drg_desc);
		               stmt.executeUpdate();
		               System.out.println("Record Inserted");
		            }
			   }      
			} catch ( Exception e ) {
			   e.printStackTrace();
			   LOGGER.error(e.toString());
			   System.err.println( e.getClass().getName()+": "+ e.getMessage() );
			} finally {
			   // The connection is closed whether the loop finished or failed; an error while
			   // closing is only logged.
			   if (c != null) try { c.close(); } catch (Exception ce) { LOGGER.error(ce.toString()); }
			}
			System.out.println("Opened database successfully");
			System.out.println("Existing records are"+updatelist.toString());
			// Only entries that already existed are sent back; inserted ones are not reported.
			PrintWriter out = event.getWriter();
			out.println(updatelist.toString());
		} catch (Exception e) {
			LOGGER.error(e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites drg_desc for every entry in drgDetails.data, connecting the same way as
	 * insertDRG. No existence check is made, so an id with no row updates nothing and still counts
	 * toward the success message. The reply is the plain text "Record Updated Successfully",
	 * written only if every update ran.
	 */
	public void updateDRG(ActionEvent event) throws JSONException, IOException {
		try{
		String hostname = event.getParameter("hostname");
		String port =  event.getParameter("port");
		String username = event.getParameter("username");
		String password = event.getParameter("password");
		String db = event.getParameter("db");
		JSONObject jObj = new JSONObject(event.getParameter("drgDetails"));
		  JSONArray drglist = jObj.getJSONArray("data");
		Connection c = null;
		PreparedStatement stmt = null;
		JSONArray updatelist = new JSONArray();
		try {
		   Class.forName("org.postgresql.Driver");
		   c = DriverManager
		      .getConnection("jdbc:postgresql://"+hostname+":"+port+"/"+db,
		    		  username, password );
		
		   // Entries are applied in array order; entries before a failing one stay updated.
		   for (int i = 0; i < drglist.length(); i++) {
				JSONObject drgobj = drglist.getJSONObject(i);
				String drg_id = drgobj.getString("drg_id");
				String drg_desc = drgobj.getString("drg_desc");
		   
		   // The placeholders are bound description first and id second, matching SET before
		   // WHERE.
		   String sql = "UPDATE  all_dim_drg SET drg_desc = ? WHERE drg= ?";
				System.out.println(sql);
				stmt = c.prepareStatement(sql);
				stmt.setString(1, drg_desc);
				stmt.setString(2, drg_id);
				stmt.executeUpdate();
				System.out.println("Record Updated");
		   }      
		} catch ( Exception e ) {
		   // Logged here and then rethrown so the outer catch skips the success message; the
		   // client then receives no reply body.
		   e.printStackTrace(); 
		   LOGGER.error(e.toString());
		   System.err.println( e.getClass().getName()+": "+ e.getMessage() );
		   throw e;
		} finally {
		   if (c != null) try { c.close(); } catch (Exception ce) { LOGGER.error(ce.toString()); }
		}

		System.out.println("Record Updated Successfully");
		PrintWriter out = event.getWriter();
		out.println("Record Updated Successfully");
		} catch (Exception e) {
			LOGGER.error(e.toString());e.printStackTrace();
		} 
	}
	
	/**
	 * Creates a thread directly through the Mongo manager instead of ThreadManager. When
	 * uniqueQueryList is present and non-empty, checkUniqueness runs in insert mode first and any
	 * non-empty message blocks the insert. The reply is {"success": saveStatus} or {"success":
	 * false, "msg": message}.
	 */
	public void insertPatient(ActionEvent event) throws JSONException,
			IOException {
		try {
			String hasUnique = "";
			DBObject responseObject = new BasicDBObject();
			// A missing uniqueQueryList is treated as an empty list, so no uniqueness check runs.
			BasicDBList uniqueQueryList = event.getBasicDBList("uniqueQueryList") == null ? new BasicDBList()
					: event.getBasicDBList("uniqueQueryList");
			// checkUniqueness returns the empty string when every unique query passes, which is
			// the value the next test looks for.
			hasUnique = uniqueQueryList.equals(new BasicDBList()) ? "" : checkUniqueness(
					event, "insert");
			if (hasUnique.equals("")) {

				// This reads the key "bundle_id", while checkUniqueness reads "bundleId"; a
				// request that runs both checks must carry both keys.
				int bundleId = event.getInt("bundle_id");
				ObjectMapper mapper = new ObjectMapper();				
				com.bramezo.thread.Thread threadeObj = new com.bramezo.thread.Thread();
				// The thread id comes from the "thread_id_seq" sequence, drawn before the insert
				// is tried, so a failed insert still uses up a value.
				threadeObj.setId(m_mongoMgr.getSequenceNextVal("thread_id_seq"));
				threadeObj.setText("");// to set the text of Thread
				threadeObj.setDescription("");
				threadeObj.setTemplateId(event.getInt("template_id")); // Template Id
				threadeObj.setTemplateName("TempName");// Template Name (Title)
				// The "data" parameter is parsed twice so infoData and recentData hold separate
				// objects, and a later change to one does not show in the other.
				threadeObj.setInfoData((DBObject) JSON.parse(event.getParameter("data")
						.toString()));
				threadeObj.setRecentData((DBObject) JSON.parse(event
						.getParameter("data").toString()));
				threadeObj.setSingleTon(true);
				threadeObj.setPublicThread(true);
				threadeObj.setBundleId(bundleId);

				boolean saveStatus = m_mongoMgr.insertIntoCollection(
						m_collectionName, threadeObj); // insert into the thread collection
				responseObject.put("success", saveStatus);
			} else {
				System.out
						.println("Found Unique Composition Constraint Violation..."
								+ hasUnique);
				responseObject.put("success", false);
				responseObject.put("msg", hasUnique);
			}
			
			// Reached on both branches; an exception before this point leaves the client with no
			// reply.
			event.getWriter().print(responseObject.toString());
		} catch (Exception e) {
			LOGGER.error(e.toString());e.printStackTrace();
		}
	}

	/**
	 * Builds a patient record from a template JSON file and then updates or creates the patient's
	 * thread. Which branch runs depends on the "procedure" parameter. The first test uses
	 * case-sensitive equals, so exactly "Others" and "Stroke" skip the main branch, while for
	 * example "stroke" in lower case takes the main branch. A missing procedure parameter throws
	 * on that first test and nothing is saved. All three branches meet at the account-number
	 * lookup that picks updatePatient or addPatient.
	 */
	public void addPatientInfo(ActionEvent event) throws JSONException,
			IOException {
		try {
		DBObject paramData = new BasicDBObject();
		
			String mrnnumber = event.getParameter("mrnnumber");
			String appointmentDate = event.getParameter("appointmentDate");
			String appointmentDateISO = event.getParameter("appointmentDateISO");
			String accountNumber = event.getParameter("accountNumber");
			/*
			 * Check if procedure Name is other
			 */
			
			if (!event.getParameter("procedure").equals("Others") && !event.getParameter("procedure").equals("Stroke")) {
				

			// Main branch: procedure and phase come from the patient's existing threads when there
			// are any, and otherwise from the request with Pre-Surveillance as the phase.
			String mrnNum = mrnnumber;
			BasicDBList threadsData = checkPatientExist(mrnNum);
			String procedure = "Mitral Valve";
			String phase = "Pre-Surveillance";
			String dateOfConsult = "";
			// checkPatientExist sorts by modifiedOn descending. Index 0 is therefore the latest
			// thread, which supplies procedure and phase, and the last index is the oldest one,
			// which supplies the original dateOfConsult.
			if (threadsData.size() > 0) {
				BasicDBObject patientObj = (BasicDBObject) threadsData.get(0);
				BasicDBObject recentData = (BasicDBObject) patientObj
						.get("recentData");
				procedure = recentData.getString("procedure");
				phase = recentData.getString("phase");

				BasicDBObject firstPatientObj = (BasicDBObject) threadsData
						.get(threadsData.size() - 1);
				BasicDBObject firstRrecentData = (BasicDBObject) firstPatientObj
						.get("recentData");
				dateOfConsult = firstRrecentData.getString("dateOfConsult");

			} else {

				// With no prior thread, the consult date is this appointment's date.
				procedure = event.getParameter("procedure") == null ? "Mitral Valve"
						: event.getParameter("procedure");
				phase = "Pre-Surveillance";
				dateOfConsult = event.getParameter("appointmentDate");
			}
			
			int bundleId = 0;
			int templateId = 0;
			// For example, "Mitral Valve" with "Pre-Surveillance" resolves to bundle 1001 and
			// template 50002. An unknown procedure or phase resolves to 0 and 0, and the grid file
			// then looked up is 0_grid.json.
			JSONObject templateBundleIds = getBundleIdTemplateId(procedure, phase, "");
			bundleId = templateBundleIds.getInt("bundleId");
			templateId = templateBundleIds.getInt("templateId");

			// addPatient and updatePatient read these parameters back from the event, so they must
			// be set before either is called.
			event.setParameter("bundleId", Integer.toString(bundleId));
			event.setParameter("template_id",
					Integer.toString(templateId));
			event.setParameter("phase", phase);
			event.setParameter("procedure", procedure);

			// read the data.json file to get field values
			String fp = AbsolutePath.getInstance().getPath()
					+ "/bramezo/js/json/data.json";
			// data.json is read whole and its lines are joined without newline characters before
			// parsing.
			String todoListKey = null;
			BufferedReader br = new BufferedReader(new FileReader(fp));
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			br.close();
			String result = sb.toString();
			// Template grid for the resolved bundle. If the file cannot be opened this is null,
			// the readLine below throws, and the method ends in its catch with nothing saved.
			BufferedReader gridConfigFile = getGridConfigFile(bundleId);
			todoListKey = "checkListGrid";

			StringBuilder configSb = new StringBuilder();
			String ConfigFileLine = gridConfigFile.readLine();
			while (ConfigFileLine != null) {
				configSb.append(ConfigFileLine);
				ConfigFileLine = gridConfigFile.readLine();
			}

			gridConfigFile.close();
			JSONArray configFile = new JSONArray(configSb.toString());
			// Picks which data.json entry serves as the patient template. A numeric MRN from 10000
			// to 10049 picks the entry at the same offset; any other MRN, including a non-numeric
			// one, picks entry 50. For example, "10007" picks entry 7 and "20000" picks entry 50,
			// so data.json needs at least 51 entries.
			long mrnNumbr = 0;
			long index = 0;
			try {
				mrnNumbr = Long.parseLong(mrnNum);
				index = (mrnNumbr >= 10000 && mrnNumbr <= 10049) ? mrnNumbr
						: 10050;
			} catch (Exception e) {
				index = 10050;
				LOGGER.error(e.toString());
			}

			// Offset into the array; it passes through Long and String only to become the int
			// index used below.
			Long Result = index - 10000;
			BasicDBList PatientData = (BasicDBList) JSON.parse(result);

			// The chosen template entry becomes the record and is filled in with the request's
			// values below.
			paramData = (DBObject) PatientData.get(Integer.parseInt(Result
					.toString()));
			// The grid file's array replaces any checklist the template entry carried, under the
			// checkListGrid key.
			paramData.put(todoListKey,
					(BasicDBList) JSON.parse(configFile.toString()));
			paramData.put("mrnnumber", mrnNum.toString());
			// An empty appointmentDate falls back to the template's appointmentstarttime, so the
			// record always keeps some start time.
			if (appointmentDate.equals("")) {
				appointmentDate = (String) paramData
						.get("appointmentstarttime");
			}
			// accountnumber
			if (!accountNumber.equals("")) {
				// An empty accountNumber leaves the template's own accountnumber in place, and
				// that value then drives the lookup at the end.
				paramData.put("accountnumber", accountNumber);
			}

			paramData.put("procedure", procedure);
			paramData.put("phase", phase);
			paramData.put("dateOfConsult", dateOfConsult);
			// Notes come from the patient's latest non-trashed thread among the bundles
			// getLatestVisitNotes searches; the result is "" when there is none.
			paramData.put("notes", getLatestVisitNotes(mrnNum));
			paramData.put("appointmentdate", appointmentDate);
			paramData.put("appointmentstarttimeISODate",
					appointmentDateISO);
			paramData.put("appointmentstarttime", appointmentDate);
			// Pre-Surveillance records start with nothing marked to obtain.
			if (phase.equalsIgnoreCase("Pre-Surveillance")) {
				paramData.put("isNeedToObtain", "No");
			}
			} else if(event.getParameter("procedure").equalsIgnoreCase("Stroke")) {
		         // read the Stroke.json file to get field values
				
				String fp = AbsolutePath.getInstance().getPath() + "/bramezo/js/json/Stroke.json";
			
				// Stroke branch: Stroke.json holds a single object, not an array, and it becomes
				// the record as a whole, with bundle 124 and template 30004 fixed below.
				BufferedReader br = new BufferedReader(new FileReader(fp));
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					line = br.readLine();
				}
				br.close();
				String result = sb.toString();
				paramData = (DBObject) JSON.parse(result);
				paramData.put("mrnnumber", mrnnumber);
				paramData.put("accountnumber", accountNumber);
				paramData.put("appointmentdate", appointmentDate);
				paramData.put("appointmentstarttimeISODate",
						appointmentDateISO);
				paramData.put("appointmentstarttime", appointmentDate);
				paramData.put("notes", getLatestVisitNotes(mrnnumber));
				// These event parameters, together with configData below, are what updatePatient
				// or addPatient will see.
				event.setParameter("bundleId", "124");
				event.setParameter("template_id",
						"30004");
				// The Stroke configData starts with both discharge flags false; it is passed as a
				// JSON string parameter.
				BasicDBObject configData = new BasicDBObject();
				configData.put("dischargeQ", false);
				configData.put("dischargeStatus", false);
				event.setParameter("configData", configData.toString());
			} else {	
				// Others branch: an empty department defaults to "CAROP", and CVSUR
				// (case-insensitive) selects bundle 123 and template 30003, while every other
				// department selects 6001 and 40002.
				String department =  event.getParameter("department").equals("") ? "CAROP" : event.getParameter("department");
				// read the data.json file to get field values
				String fp = AbsolutePath.getInstance().getPath()
						+ "/bramezo/js/json/data.json";
				String todoListKey = null;
				BufferedReader br = new BufferedReader(new FileReader(fp));
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					line = br.readLine();
				}
				br.close();
				String result = sb.toString();
				BasicDBList PatientData = (BasicDBList) JSON.parse(result);
				// Uses the second-to-last data.json entry as the template, for example index 50
				// when the file holds 52 entries.
				paramData = (DBObject) PatientData.get(PatientData.size() - 2);
				paramData.put("mrnnumber", mrnnumber);
				paramData.put("notes", getLatestVisitNotes(mrnnumber));
				paramData.put("accountnumber", accountNumber);
				paramData.put("appointmentdate", appointmentDate);
				paramData.put("appointmentstarttimeISODate",
						appointmentDateISO);
				paramData.put("appointmentstarttime", appointmentDate);
				paramData.put("department", department);
				if(department.equalsIgnoreCase("CVSUR")){
					event.setParameter("bundleId", "123");
					event.setParameter("template_id","30003");
				}else{
					event.setParameter("bundleId", "6001");
					event.setParameter("template_id","40002");
				}
			}
			// check if patient exist with account number
			BasicDBList patientExistWithAcc = checkPatientExistWithAccountNumber(
					(String) paramData.get("accountnumber"),
					(String) paramData.get("mrnnumber"));
			// checkPatientExistWithAccountNumber matches account plus MRN only among its own 18
			// bundle ids, which leave out 6001. Threads saved under 6001 are therefore never
			// matched here, and such patients are added again on each call.
			if (patientExistWithAcc.size() > 0) {
				BasicDBObject patientObj = (BasicDBObject) patientExistWithAcc
						.get(0);

				// The latest matching thread is updated in place; see updatePatient for the
				// checklist fields it keeps.
				updatePatient(event, patientObj, (BasicDBObject) paramData);
			} else {
				// addPatient reads the record back from this "data" parameter.
				event.setParameter("data", paramData.toString());
				addPatient(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

	}
	
	/**
	 * Finds non-trashed threads in the bundleArray bundles with the same account number,
	 * configData.ssmId and configData.svcId_hl, latest first. handleS14Event uses index 0 as the
	 * appointment to update.
	 */
	public BasicDBList isAppointmentExistToUpdate(String accountNumber,String appointmentstarttimeISODate, String ssmId,String svcId_hl)
			throws JSONException, IOException {
		BasicDBList result = new BasicDBList();
		try {
			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			DBObject bundleIdSearch = new BasicDBObject();
			// The same $in clause over the field bundleArray is built in each lookup that follows.
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.accountnumber", accountNumber);
			query.put("configData.ssmId", ssmId);
			query.put("configData.svcId_hl", svcId_hl);
			query.put("bundleId", bundleIdSearch);
			query.put("isTrash", false);

			projection.put("recentData", 1);
			projection.put("configData", 1);
			projection.put("bundleId", 1);
			projection.put("templateId", 1);
			projection.put("id", 1);

			// Descending modifiedOn order is what lets every caller treat index 0 as the most
			// recent thread.
			orderBy.put("modifiedOn", -1);
			String CollectionName = "thread";
			int start = 0;
			int limit = 0;
			result = m_mongoMgr.find(query, projection, orderBy, start, limit,
					CollectionName, new BasicDBList());
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return result;
	}
	
	/**
	 * Returns the checkListGrid of the latest thread matching account, ssmId and svcId_hl, or an
	 * empty list when there is no match or that thread has no checklist. No isTrash condition is
	 * added here, so a trashed thread's checklist can be returned.
	 */
	public BasicDBList getLatestChecklist(String accountNumber, String ssmId,String svcId_hl)
			throws JSONException, IOException {
		BasicDBList checklist = new BasicDBList();
		try {
			BasicDBList result = new BasicDBList();
			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.accountnumber", accountNumber);
			query.put("configData.ssmId", ssmId);
			query.put("configData.svcId_hl", svcId_hl);
			query.put("bundleId", bundleIdSearch);
			projection.put("recentData", 1);
			
			orderBy.put("modifiedOn", -1);
			String CollectionName = "thread";
			int start = 0;
			int limit = 0;
			result = m_mongoMgr.find(query, projection, orderBy, start, limit,
					CollectionName, new BasicDBList());
			// Only the latest match is consulted; an older thread's checklist is not used even
			// when the latest has none.
			if (result.size() > 0) {
				BasicDBObject existingAppointmentDetails = (BasicDBObject) result.get(0);
				BasicDBObject existRecentData = (BasicDBObject) existingAppointmentDetails
						.get("recentData");
				Set<String> existRecentDataKeys = existRecentData
						.keySet();
				// Without a checkListGrid key the empty list stays, and buildAndUpdateCheckList
				// then falls back to the bundle's grid file.
				if (existRecentDataKeys
						.contains("checkListGrid")) {
					checklist = (BasicDBList) existRecentData.get("checkListGrid");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return checklist;
	}
	/**
	 * S12 variant of getLatestChecklist: ssmId is left out of the query, so any thread with the
	 * same account number and svcId_hl supplies the checklist.
	 */
	public BasicDBList getLatestChecklistForS12(String accountNumber, String svcId_hl)
			throws JSONException, IOException {
		BasicDBList checklist = new BasicDBList();
		try {
			BasicDBList result = new BasicDBList();
			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.accountnumber", accountNumber);
			query.put("configData.svcId_hl", svcId_hl);
			query.put("bundleId", bundleIdSearch);
			projection.put("recentData", 1);
			
			orderBy.put("modifiedOn", -1);
			String CollectionName = "thread";
			int start = 0;
			int limit = 0;
			result = m_mongoMgr.find(query, projection, orderBy, start, limit,
					CollectionName, new BasicDBList());
			if (result.size() > 0) {
				BasicDBObject existingAppointmentDetails = (BasicDBObject) result.get(0);
				BasicDBObject existRecentData = (BasicDBObject) existingAppointmentDetails
						.get("recentData");
				Set<String> existRecentDataKeys = existRecentData
						.keySet();
				if (existRecentDataKeys
						.contains("checkListGrid")) {
					checklist = (BasicDBList) existRecentData.get("checkListGrid");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return checklist;
	}
	
	/**
	 * Finds non-trashed threads in the bundleArray bundles whose recentData matches the account
	 * number, the ISO start time string and the department exactly, latest first. handleS15Event
	 * uses it to find the appointment to cancel.
	 */
	public BasicDBList isAppointmentExist(String accountNumber,String appointmentstarttimeISODate,String department)
			throws JSONException, IOException {
		BasicDBList result = new BasicDBList();
		try {
			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.accountnumber", accountNumber);
			query.put("recentData.appointmentstarttimeISODate",appointmentstarttimeISODate);
			query.put("recentData.department", department);
			query.put("bundleId", bundleIdSearch);
			query.put("isTrash", false);

			projection.put("recentData", 1);
			projection.put("configData", 1);
			projection.put("bundleId", 1);
			projection.put("templateId", 1);
			projection.put("id", 1);

			orderBy.put("modifiedOn", -1);
			String CollectionName = "thread";
			int start = 0;
			int limit = 0;
			result = m_mongoMgr.find(query, projection, orderBy, start, limit,
					CollectionName, new BasicDBList());
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return result;
	}
	
	/**
	 * Decides whether incoming data is newer than the stored appointment by parsing receivedDate
	 * in "yyyy/MM/dd HH:mm:ss". The result is true when the stored config has no receivedDate, or
	 * when the new date is strictly later. Equal timestamps give false. A missing or unparseable
	 * new receivedDate makes parse throw, which is caught and yields false, so that record is
	 * skipped.
	 */
	private boolean isValidNewAppointment(BasicDBObject newConfig, BasicDBObject existingConfig) throws ParseException{
		boolean result = false;
		try {
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date existingRDate =null;
			Date newRDate =null;
			
			if(existingConfig.getString("receivedDate") != null){
			 existingRDate = df.parse(existingConfig.getString("receivedDate"));
			 newRDate = df.parse(newConfig.getString("receivedDate"));
			 
			 if(newRDate.after(existingRDate)){
				 result = true;
			 }else{
				 result = false;
			 }
			}else{
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return result;
	}
	/**
	 * All threads in the bundleArray bundles for an MRN, latest first, trashed ones included;
	 * createOtherAppointment copies notes and consult date from index 0.
	 */
	public BasicDBList getExistingMRNInfo(String mrnNumber)
			throws JSONException, IOException {
		BasicDBList result = new BasicDBList();
		try {
			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.mrnnumber", mrnNumber);
			query.put("bundleId", bundleIdSearch);

			projection.put("recentData", 1);
			projection.put("bundleId", 1);
			projection.put("id", 1);

			orderBy.put("modifiedOn", -1);
			String CollectionName = "thread";
			int start = 0;
			int limit = 0;
			result = m_mongoMgr.find(query, projection, orderBy, start, limit,
					CollectionName, new BasicDBList());
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return result;
	}

	/**
	 * CVSUR-only variant: adds recentData.department "CVSUR" and excludes trashed threads.
	 */
	public BasicDBList getExistingCVSURMRNInfo(String mrnNumber)
			throws JSONException, IOException {
		BasicDBList result = new BasicDBList();
		try {
			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.mrnnumber", mrnNumber);
			query.put("recentData.department", "CVSUR");
			query.put("bundleId", bundleIdSearch);
			query.put("isTrash", false);

			projection.put("recentData", 1);
			projection.put("bundleId", 1);
			projection.put("id", 1);

			orderBy.put("modifiedOn", -1);
			String CollectionName = "thread";
			int start = 0;
			int limit = 0;
			result = m_mongoMgr.find(query, projection, orderBy, start, limit,
					CollectionName, new BasicDBList());
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return result;
	}
	
	/**
	 * Creates a thread for a non-CVSUR record, or for a CVSUR record that reached here. The latest
	 * existing thread for the MRN supplies notes and dateOfConsult, overwriting the incoming
	 * values even when the stored ones are null. CVSUR gets a checklist built for bundle 123 and
	 * is created as 123/30003. Every other department is created as 6001/40002 with the incoming
	 * checkListGrid left as it is.
	 */
	private void createOtherAppointment(ActionEvent event,
			BasicDBObject recentData, BasicDBObject configData) throws Exception {
		try {
			String mrnNumber = recentData.getString("mrnnumber");
			BasicDBList existingAppointment = getExistingMRNInfo(mrnNumber);
			if (existingAppointment.size() > 0) {
				BasicDBObject existingRecentData = (BasicDBObject) ((BasicDBObject) existingAppointment
						.get(0)).get("recentData");
				recentData.put("notes",
						existingRecentData.get("notes"));
				recentData.put("dateOfConsult", existingRecentData.get("dateOfConsult"));
			}
			if(recentData.getString("department").equalsIgnoreCase("CVSUR")){
				recentData = buildAndUpdateCheckList(123, recentData, configData);
				createAppointment(event, recentData, configData, 123, 30003);
			}else{
				createAppointment(event, recentData, configData, 6001, 40002);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	/**
	 * Creates a CVSUR appointment after filling in procedure and phase. When the record has no
	 * procedure, it is taken from the latest non-trashed CVSUR thread for the MRN, or set to
	 * "CVSUR Other". The phase comes from svcId_hl. For example, with no procedure and no prior
	 * thread, svcId_hl "PREOP1" gives "CVSUR Other" and "Pre-Op", which resolve to bundle 1231 and
	 * template 300031.
	 */
	private void createCVSURAppointment(ActionEvent event,
			BasicDBObject recentData, BasicDBObject configData) throws Exception {
		try {
			String mrnNumber = recentData.getString("mrnnumber");
			Set<String> configDataKeys = configData.keySet();
			Set<String> recentDataKeys = recentData.keySet();
			// A config without svcId_hl uses "", which matches none of the lists below and so
			// gives Pre-Surveillance.
			String svcId_hl = (configDataKeys.contains("svcId_hl")) ? configData
					.getString("svcId_hl") : "";
			// Service ids grouped by the phase they select; matching is exact and case-sensitive
			// because Arrays.asList.contains uses equals.
			String[] preSurveillanceServiceIds = {"ANEURYSM", "DRCONSUL","LMTDRCON", "MDTAVR", "VEINMAP","TAVRNP","TAVRCON"};
			String[] preOpServiceIds = { "30DAYPRE", "PREOP1"};
			String[] postOpServiceIds = { "MDPSTOP", "POSTOPV","TAVRFU","VALVEFU","CHFFU"};

			
			// A procedure already present in the incoming record is kept; only its phase is
			// recomputed below.
			if (!recentDataKeys.contains("procedure")) {
				BasicDBList existingAppointment = getExistingCVSURMRNInfo(mrnNumber);
				if (existingAppointment.size() > 0) {
					BasicDBObject existingAppointmentDetail = (BasicDBObject) existingAppointment
							.get(0);
					BasicDBObject existingRecentData = (BasicDBObject) existingAppointmentDetail
							.get("recentData");
					Set<String> existingRecentDataKeys = existingRecentData
							.keySet();

					int oldBundleId = existingAppointmentDetail
							.getInt("bundleId");
					// A prior thread under bundle 6001, or one with a missing or empty procedure,
					// does not pass its procedure on, and "CVSUR Other" is used instead.
					if (oldBundleId != 6001
							&& existingRecentDataKeys.contains("procedure")
							&& !existingRecentData.getString("procedure").equals("")) {
						recentData.put("procedure",
								existingRecentData.getString("procedure"));
					} else {
						recentData.put("procedure", "CVSUR Other");
					}
					
					// Notes and consult date are inherited only in this case, where a prior CVSUR
					// thread exists and the record came without a procedure.
					recentData.put("notes", existingRecentData.getString("notes"));
					recentData
							.put("dateOfConsult", existingRecentData.getString("dateOfConsult"));
								
				} else {
					recentData.put("procedure", "CVSUR Other");
				}

			}

			
			// svcId_hl always overrides whatever phase the incoming record carried.
			if (Arrays.asList(preSurveillanceServiceIds).contains(svcId_hl)){
				recentData.put("phase", "Pre-Surveillance");
			} else if(Arrays.asList(preOpServiceIds).contains(svcId_hl)){
				recentData.put("phase", "Pre-Op");
			} else if(Arrays.asList(postOpServiceIds).contains(svcId_hl)){
				recentData.put("phase", "Post-Op");
			}else {
				recentData.put("phase", "Pre-Surveillance");
			}

		
			if (recentData.getString("procedure") == null
					&& recentData.getString("phase") == null) {
				createOtherAppointment(event, recentData, configData);

			} else {
				// svcId_hl is passed on because, for Aneurysm Pre-Surveillance, it chooses between
				// bundles 2001 and 2004.
				JSONObject templateBundleIds = getBundleIdTemplateId(
						recentData.getString("procedure"),
						recentData.getString("phase"), svcId_hl);
				int bundleId = templateBundleIds.getInt("bundleId");
				int templateId = templateBundleIds.getInt("templateId");
				recentData = buildAndUpdateCheckList(bundleId, recentData,
						configData);
				createAppointment(event, recentData, configData, bundleId,
						templateId);

			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

	}
	/**
	 * Rewrites an existing thread through MessagingManager. The data parameter holds empty
	 * documents and dashboards lists plus the given configData and recentData. The thread id comes
	 * from the stored thread, while bundleId and templateId must already be set on the event by
	 * the caller.
	 */
	private void updateAppointment(ActionEvent event, BasicDBObject recentData,
			BasicDBObject configData, BasicDBObject existingAppointmentDetails)
			throws Exception {
		try {
			DBObject data = new BasicDBObject();
			data.put("documents", new BasicDBList());
			data.put("dashboards", new BasicDBList());
			data.put("configData", configData);
			data.put("recentData", recentData);
			// The stored thread's id selects which thread modifiedSaveThreadReplayData rewrites.
			String threadId = existingAppointmentDetails.get("id").toString();
			event.setParameter("threadId", threadId);
			event.setParameter("bundleId", event.getParameter("bundleId"));
			event.setParameter("data", data.toString());
			event.setParameter("singleTon", (String) existingAppointmentDetails
					.get("singleTon"));
			MessagingManager mm = new MessagingManager();
			synchronized (mm) {
				mm.modifiedSaveThreadReplayData(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

	}

	/**
	 * Saves a new thread through ThreadManager. The bundle and template ids are set as event
	 * parameters, and a template JSON is passed in the "template" parameter carrying the record as
	 * infoData together with configData. The template's "id" field is the template id as a string.
	 */
	private void createAppointment(ActionEvent event, BasicDBObject recentData,
			BasicDBObject configData, int bundleId, int templateId)
					throws Exception {

			try {
				// bundle id
			event.setParameter("bundleId", bundleId+"");
			// template id
			event.setParameter("templateId", templateId+"");

			ThreadManager tm = new ThreadManager();
			BasicDBObject dataObj = new BasicDBObject();
			dataObj.put("infoData", recentData);
			dataObj.put("configData", configData);
			dataObj.put("title", "NurseNavigator");
			dataObj.put("about", "");
			dataObj.put("name", "NurseNavigator");
			dataObj.put("recipients", "");
			dataObj.put("singleTon", true);
			dataObj.put("isPublicThread", true);
			// The id field carries the template id, the same role template_id plays in addPatient.
			dataObj.put("id", templateId+"");

			// saveThread reads this parameter together with the bundleId and templateId set above.
			event.setParameter("template", dataObj.toString());
			synchronized (tm) {
				tm.saveThread(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

	}

	private BasicDBObject buildAndUpdateCheckList(int bundleId,
			BasicDBObject recentData, BasicDBObject configData)
					throws JSONException, IOException {
		try {
			String todoListKey = "checkListGrid";
			BasicDBList configFile = new BasicDBList();
			String phase = "";
			Set<String> configDataKeys = configData.keySet();
			// Missing ssmId or svcId_hl become "" and are queried as empty strings.
			String ssmId = (configDataKeys.contains("ssmId")) ? configData
					.getString("ssmId") : "";
			String svcId_hl = (configDataKeys.contains("svcId_hl")) ? configData
							.getString("svcId_hl") : "";	
			String accountNumber = recentData.getString("accountnumber");

			BasicDBList existingCheckList = new BasicDBList();
			if(configDataKeys.contains("eventType") && configData.getString("eventType").equalsIgnoreCase("S12"))
				existingCheckList = getLatestChecklistForS12(accountNumber, svcId_hl);
			else
				existingCheckList = getLatestChecklist(accountNumber, ssmId,svcId_hl);	
			// A stored checklist wins over the grid file. In that case phase stays "", so the
			// tests below treat the record as if it were Pre-Surveillance.
			if (existingCheckList.size() > 0) {
				configFile = existingCheckList;
			} else {
				// no earlier checklist: load the bundle's grid template
				BufferedReader gridConfigFile = getGridConfigFile(bundleId);
				// Phase is read only on the grid-file path.
				phase = (recentData.getString("phase") != null) ? recentData
						.getString("phase") : "";
				StringBuilder configSb = new StringBuilder();
				String ConfigFileLine = gridConfigFile.readLine();
				while (ConfigFileLine != null) {
					configSb.append(ConfigFileLine);
					ConfigFileLine = gridConfigFile.readLine();
				}
				gridConfigFile.close();
				configFile = (BasicDBList) JSON.parse(configSb.toString());
			}

			// If recentData has no checkListGrid, this is null, and the equals call in the first
			// bundle group throws. The catch then returns recentData without a rebuilt checklist.
			DBObject updateCheckList = (DBObject) recentData
					.get("checkListGrid");

			// Pre-Surveillance-type bundles, plus 123: incoming checklist entries marked checked
			// are merged into the base checklist, and the status is recomputed from the result.
			if (bundleId == 1001
					|| bundleId == 2001
					|| bundleId == 2004
					|| bundleId == 3001
					|| bundleId == 4001
					|| bundleId == 5001
					|| bundleId == 123)
			{

				
				// An empty incoming checklist object means nothing to merge. isNeedToObtain then
				// becomes "No"; it becomes "Yes" when there was something to merge.
				if(!updateCheckList.equals(new BasicDBObject())){
					BasicDBList updateConfigFile = updateCheckList(
							configFile, updateCheckList);
					recentData.put(todoListKey, updateConfigFile);
					recentData.put("toDoListStatus",getToDoListStatus(updateConfigFile));
					if (phase.equalsIgnoreCase("Pre-Surveillance") || phase.equals(""))
						recentData.put("isNeedToObtain", "Yes");
				} else{
					recentData.put(todoListKey, configFile);
					recentData.put("toDoListStatus",getToDoListStatus(configFile));
					if (phase.equalsIgnoreCase("Pre-Surveillance")|| phase.equals(""))
						recentData.put("isNeedToObtain", "No");
				}

			} else if (bundleId == 1002
					|| bundleId == 2002
					|| bundleId == 3002
					|| bundleId == 4002
					|| bundleId == 5002
					|| bundleId == 1231) {

				// Pre-op bundles, including 1231: the incoming checkListGrid is ignored, rows are
				// filled from earlier threads' checked items, and the pre-op status rule is
				// applied.
				BasicDBList updateConfigFile = updatePreOpCheckList(recentData,
						configFile);
				recentData.put(todoListKey, updateConfigFile);
				recentData.put("toDoListStatus",
						getToDoListStatusPreOp(updateConfigFile));
			} else {
				// Every other bundle id, such as the Post-Op ones, keeps the base checklist
				// unchanged.
				recentData.put(todoListKey, configFile);
				recentData.put("toDoListStatus", getToDoListStatus(configFile));
				if (phase.equalsIgnoreCase("Pre-Surveillance") || phase.equals(""))
					recentData.put("isNeedToObtain", "No");
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return recentData;
	}
	

	/**
	 * Status from counting checklist rows whose needToObtain and received fields equal "checked"
	 * (case-insensitive). Equal counts give "Completed", including 0 and 0. Both counts above zero
	 * with more needed than received gives "InProgress". Anything else gives "NotStarted". For
	 * example, 3 needed and 1 received gives InProgress, 3 and 0 gives NotStarted, and 1 and 2
	 * gives NotStarted. It returns "" if a row is not an object.
	 */
	private String getToDoListStatus(BasicDBList checkList) {

		String toDoListStatus = "";
		try {

			int needCount = 0;
			int receivedCount = 0;
			for (int i = 0; i < checkList.size(); i++) {
				BasicDBObject gridObj = (BasicDBObject) checkList.get(i);
				Set<String> gridObjKeys = gridObj.keySet();
				if (gridObjKeys.contains("needToObtain")
						&& gridObj.getString("needToObtain").equalsIgnoreCase(
								"checked")) {
					needCount++;
				}

				if (gridObjKeys.contains("received")
						&& gridObj.getString("received").equalsIgnoreCase(
								"checked")) {
					receivedCount++;
				}

			}
			// Checked in this order, so an empty checklist counts as Completed.
			if (needCount == receivedCount) {
				toDoListStatus = "Completed";
			} else if (needCount > 0 && receivedCount > 0
					&& needCount > receivedCount) {
				toDoListStatus = "InProgress";
			} else {
				toDoListStatus = "NotStarted";
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return toDoListStatus;
	}

	/**
	 * Pre-op status from the needToObtain count and the scm, chartMaxx and hie counts. It is
	 * "Completed" when the needToObtain count equals any one of the other three. It is
	 * "InProgress" when something is needed and at least one of the three is non-zero. Otherwise
	 * it stays "NotStarted". For example, need 2 with scm 2 gives Completed, need 2 with scm 1
	 * gives InProgress, need 3 with all zero gives NotStarted, and all zero gives Completed.
	 */
	public String getToDoListStatusPreOp(BasicDBList checkList) {

		String toDoListStatus = "NotStarted";
		try {

			int needToObtain = 0;
			int scm = 0;
			int chartMaxx = 0;
			int hie = 0;
			for (int i = 0; i < checkList.size(); i++) {
				BasicDBObject gridObj = (BasicDBObject) checkList.get(i);
				Set<String> gridObjKeys = gridObj.keySet();
				if (gridObjKeys.contains("needToObtain")
						&& gridObj.getString("needToObtain").equalsIgnoreCase(
								"checked")) {
					needToObtain++;
				}

				if (gridObjKeys.contains("scm")
						&& gridObj.getString("scm").equalsIgnoreCase("checked")) {
					scm++;
				}

				if (gridObjKeys.contains("chartMaxx")
						&& gridObj.getString("chartMaxx").equalsIgnoreCase(
								"checked")) {
					chartMaxx++;
				}

				if (gridObjKeys.contains("hie")
						&& gridObj.getString("hie").equalsIgnoreCase("checked")) {
					hie++;
				}

			}

			// Each source is compared alone; counts are not added together across scm, chartMaxx
			// and hie.
			if (needToObtain == scm || needToObtain == chartMaxx
					|| needToObtain == hie) {
				toDoListStatus = "Completed";
			}

			else if (needToObtain > 0
					&& (scm > 0 || chartMaxx > 0 || hie > 0)) {
				toDoListStatus = "InProgress";

			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return toDoListStatus;
	}
	
	/**
	 * Routes a new appointment by department: CVSUR (case-insensitive) goes to
	 * createCVSURAppointment and everything else to createOtherAppointment. A null department
	 * throws a NullPointerException, which this catch does not cover; it reaches the caller's
	 * catch.
	 */
	private void initiateNewAppointmentCreation(ActionEvent event, BasicDBObject recentData,
			BasicDBObject configData) throws Exception {
		try {
			String procedure = recentData.getString("procedure");
			String department = recentData.getString("department");
			if (department.equalsIgnoreCase("CVSUR")) {
				createCVSURAppointment(event, recentData, configData);
			} else {
				// create other type of appointments
				   createOtherAppointment(event, recentData, configData);
			}
		} catch (JSONException | IOException e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}
	
	/**
	 * S12 always creates a new appointment; no lookup for an existing one is made first.
	 */
	private void handleS12Event(ActionEvent event, BasicDBObject recentData, BasicDBObject configData) throws Exception{
		try {
				initiateNewAppointmentCreation(event, recentData,configData);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	/**
	 * S15 trashes an existing appointment. The latest non-trashed thread with the same account,
	 * ISO start time and department is rewritten as inactive and trashed, keeping its stored
	 * recentData and taking the incoming configData. This happens only when the incoming
	 * receivedDate is newer. With no match, a failure JSON is written to the response.
	 */
	private void handleS15Event(ActionEvent event, BasicDBObject recentData, BasicDBObject configData) throws Exception {
		try {
			BasicDBObject responseObject = new BasicDBObject();
			String accountNumber = recentData.getString("accountnumber");
			String appointmentstarttimeISODate = recentData
					.getString("appointmentstarttimeISODate");
			String department = recentData.getString("department");
			BasicDBList existingAppointment = isAppointmentExist(
					accountNumber, appointmentstarttimeISODate,department);
			if (existingAppointment.size() > 0) {
				BasicDBObject existingAppointmentDetails = (BasicDBObject) existingAppointment
						.get(0);
				BasicDBObject existingConfig = (BasicDBObject) existingAppointmentDetails
						.get("configData");
				if (isValidNewAppointment(configData, existingConfig)) {
					// The previous active and isTrash values are saved because the same event
					// serves every record in a batch; restoring them below stops this cancellation
					// from marking later records as trashed.
					String prevActive = event.getParameter("active");
					String prevIsTrash = event.getParameter("isTrash");
					event.setParameter("active", "false");
					event.setParameter("isTrash", "true");
					event.setParameter("bundleId",existingAppointmentDetails.getString("bundleId"));
					event.setParameter("templateId",existingAppointmentDetails.getString("templateId"));
					// The comment rides in configData, which replaces the stored configData in
					// updateAppointment.
					configData.put("comment", "Cancelled through RMS");
					updateAppointment(event, (BasicDBObject) existingAppointmentDetails.get("recentData"),configData,existingAppointmentDetails);
					event.setParameter("active", prevActive);
					event.setParameter("isTrash", prevIsTrash);
				}
			} else {

				// Each unmatched S15 record in a batch prints its own JSON object into the one
				// response. A matched record that is not newer prints nothing.
				responseObject.put("success", false);
				responseObject.put("msg", "No patient found for S15!");
				event.getWriter().print(responseObject.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}
	
	/**
	 * S14 updates the latest non-trashed thread matching account, ssmId and svcId_hl, when the
	 * incoming receivedDate is newer. The stored phase, procedure, notes and consult date are kept
	 * over the incoming ones. The checklist is rebuilt under the stored bundle id, and the thread
	 * is rewritten with the incoming configData. With no match, a failure JSON is written.
	 */
	private void handleS14Event(ActionEvent event, BasicDBObject recentData, BasicDBObject configData) throws Exception {
		try {
			
				Set<String> recentDataKeys = recentData.keySet();
				Set<String> configDataKeys = configData.keySet();
				String ssmId = (configDataKeys.contains("ssmId")) ? configData
						.getString("ssmId") : "";
				String svcId_hl = (configDataKeys.contains("svcId_hl")) ? configData
						.getString("svcId_hl") : "";
				
				String accountNumber = recentData.getString("accountnumber");
				String appointmentstarttimeISODate = recentData.getString("appointmentstarttimeISODate");
				// The ISO start time is passed but plays no part in the match; ssmId and svcId_hl
				// identify the appointment.
				BasicDBList existingAppointment = isAppointmentExistToUpdate(accountNumber,appointmentstarttimeISODate, ssmId,svcId_hl);
				if(existingAppointment.size() > 0){
					BasicDBObject existingAppointmentDetails = (BasicDBObject) existingAppointment.get(0);
					BasicDBObject existRecentData = (BasicDBObject) existingAppointmentDetails.get("recentData");
					BasicDBObject existConfigData = (BasicDBObject) existingAppointmentDetails.get("configData");
					if(isValidNewAppointment(configData, existConfigData)){
						
						event.setParameter("bundleId",existingAppointmentDetails.getString("bundleId"));
						event.setParameter("templateId",existingAppointmentDetails.getString("templateId"));
						// Stored values replace incoming ones before the checklist is rebuilt, so
						// updatePreOpCheckList sees the stored phase and procedure.
						recentData.put("phase", existRecentData.getString("phase"));
						recentData.put("procedure",existRecentData.getString("procedure"));
						recentData.put("notes",existRecentData.getString("notes"));
						recentData.put("dateOfConsult",existRecentData.getString("dateOfConsult"));
						// buildAndUpdateCheckList returns recentData itself. If it ended without a
						// checkListGrid key, an empty object is stored in its place.
						BasicDBObject tempRecentData = buildAndUpdateCheckList(existingAppointmentDetails.getInt("bundleId"), recentData, configData);
						Set<String> tempRecentDataKeys = tempRecentData.keySet();
						if(tempRecentDataKeys.contains("checkListGrid"))
							recentData.put("checkListGrid", tempRecentData.get("checkListGrid"));
						else 
							recentData.put("checkListGrid", new BasicDBObject());
						
						configData.put("comment", "Updated through s14");
						updateAppointment(event, recentData, configData, existingAppointmentDetails);
					}
				} else {
					BasicDBObject responseObject = new BasicDBObject();
					responseObject.put("success", false);
					responseObject.put("msg", "No patient found for S14!");
					event.getWriter().print(responseObject.toString());
				}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}
	
	
	/**
	 * Batch entry point for event-typed records. It is static synchronized, so batches run one at
	 * a time per class loader. Each element of the "template" list must hold NurseNavPatientData
	 * and configData objects. configData.eventType (case-insensitive) selects the S12, S15 or S14
	 * handler, and any other type is skipped. Failures inside a handler are caught there, so later
	 * records still run. A record with no configData or eventType throws here and ends the rest of
	 * the batch.
	 */
	private static synchronized void rmsAppointmentHandler(ActionEvent event)
	{
		System.out.println("Welcome to Add Appointment from RMS Method");
		try {
			// A fresh instance is needed because this method is static and the handlers use
			// instance state such as m_mongoMgr and bundleArray.
			Service srvPrvdr = new Service();
			BasicDBList templateData = event.getBasicDBList("template");

			// Records run in list order on one shared event, so parameters set by one record's
			// handler are still present for the next record.
			for (int cnt = 0; cnt < templateData.size(); cnt++) {
					BasicDBObject recentData = (BasicDBObject) ((BasicDBObject)templateData.get(cnt)).get("NurseNavPatientData");
					BasicDBObject configData = (BasicDBObject) ((BasicDBObject)templateData.get(cnt)).get("configData");
					String eventType = configData.getString("eventType");
					if(eventType.equalsIgnoreCase("S12")){
						srvPrvdr.handleS12Event(event, recentData, configData);
					}else if(eventType.equalsIgnoreCase("S15")){
						srvPrvdr.handleS15Event(event, recentData, configData);
					}else if(eventType.equalsIgnoreCase("S14")){
						srvPrvdr.handleS14Event(event, recentData, configData);
					}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
		
		}
	/**
	 * Public entry that delegates to the synchronized batch handler.
	 */
	public void addPatientFromRMS(ActionEvent event) throws JSONException,
			IOException {
		rmsAppointmentHandler(event);
		
	}
	/**
	 * Per-record batch handler working on flat template objects rather than on NurseNavPatientData
	 * and configData pairs. A record with procedure and phase gets them resolved from the MRN's
	 * existing threads. It then gets ids, a checklist from the grid file merged with its
	 * "checklistgrid" field, notes and consult date. Any other record is sent to bundle 123 and
	 * template 30003 with only notes added. Each record then updates the thread matched by account
	 * and MRN, or adds a new one.
	 */
	public void addPatientFromRMS1(ActionEvent event) throws JSONException,
			IOException {
		try {
			BasicDBList totalTemplates = event.getBasicDBList("template");
			for (int k = 0; k < totalTemplates.size(); k++) {
				DBObject template = (DBObject) totalTemplates.get(k);

				String mrnNum = (String) template.get("mrnnumber");
				// A record without department throws here and ends the whole batch in the outer
				// catch.
				System.out.println("Department ====="+template.get("department").toString());
				if (template.containsField("procedure")
						&& template.containsField("phase")) {

					BasicDBList threadsData = checkPatientExist(mrnNum);
					String procedure = "Mitral Valve";
					String phase = "Pre-Surveillance";
					String dateOfConsult = "";

					// As in addPatientInfo, the latest thread supplies procedure and phase, and
					// the oldest supplies dateOfConsult.
					if (threadsData.size() > 0) {
						BasicDBObject patientObj = (BasicDBObject) threadsData
								.get(0);
						BasicDBObject recentData = (BasicDBObject) patientObj
								.get("recentData");
						procedure = recentData.getString("procedure");
						phase = recentData.getString("phase");
						BasicDBObject firstPatientObj = (BasicDBObject) threadsData
								.get(threadsData.size() - 1);
						BasicDBObject firstRrecentData = (BasicDBObject) firstPatientObj
								.get("recentData");
						dateOfConsult = firstRrecentData.getString("dateOfConsult");

					} else {
						
						// Casting null to String yields null, so the ternaries default a missing
						// procedure or phase.
						procedure = (String) template.get("procedure") == null ? "Mitral Valve" : (String) template.get("procedure");
						phase = (String) template.get("phase") == null ? "Pre-Surveillance" : (String) template.get("phase");
						dateOfConsult = (String) template.get("appointmentdate");
					}

					template.put("procedure", procedure);
					template.put("phase", phase);

					// SetBundleId And Template id
					int bundleId = 0;
					int templateId = 0;
					// An empty service id means Aneurysm Pre-Surveillance always resolves to 2004
					// and 60005 here.
					JSONObject templateBundleIds = getBundleIdTemplateId(procedure, phase,"");
					bundleId = templateBundleIds.getInt("bundleId");
					templateId = templateBundleIds.getInt("templateId");

					event.setParameter("bundleId", Integer.toString(bundleId));
					event.setParameter("template_id",
							Integer.toString(templateId));
					event.setParameter("phase", phase);
					event.setParameter("procedure", procedure);

					String todoListKey = null;
					BufferedReader gridConfigFile = getGridConfigFile(bundleId);
					todoListKey = "checkListGrid";

					StringBuilder configSb = new StringBuilder();
					String ConfigFileLine = gridConfigFile.readLine();
					while (ConfigFileLine != null) {
						configSb.append(ConfigFileLine);
						ConfigFileLine = gridConfigFile.readLine();
					}

					gridConfigFile.close();
					BasicDBList configFile = (BasicDBList) JSON.parse(configSb
							.toString());
					// The incoming checklist is read from the lower-case key "checklistgrid"; the
					// stored key is "checkListGrid".
					DBObject updateCheckList = (DBObject) template
							.get("checklistgrid");

					// This list leaves out 123, unlike buildAndUpdateCheckList.
					if (bundleId == 1001 || bundleId == 2001
							|| bundleId == 2004 || bundleId == 3001
							|| bundleId == 4001
							|| bundleId == 5001) {
							
						if(updateCheckList.equals(new BasicDBObject())){
							template.put(todoListKey, configFile);
							if (phase.equalsIgnoreCase("Pre-Surveillance"))
								template.put("isNeedToObtain", "No");
						} else{
							BasicDBList updateConfigFile = updateCheckList(
									configFile, updateCheckList);
							template.put(todoListKey, updateConfigFile);
							template.put("toDoListStatus", "Completed");
							if (phase.equalsIgnoreCase("Pre-Surveillance"))
								template.put("isNeedToObtain", "Yes");
						}

					} else {
						template.put(todoListKey, configFile);
						if (phase.equalsIgnoreCase("Pre-Surveillance"))
							template.put("isNeedToObtain", "No");
					}

					// The incoming key is removed so only checkListGrid is saved.
					template.removeField("checklistgrid");

					template.put("notes", getLatestVisitNotes(mrnNum));

					template.put("dateOfConsult", dateOfConsult);

				} else {

					// SetBundleId And Template id
					event.setParameter("bundleId", "123");
					// Records without procedure and phase keep their own fields and get no
					// checklist or dateOfConsult here.
					event.setParameter("template_id","30003");
					template.put("notes", getLatestVisitNotes(mrnNum));
				}

				// check if patient exist with account number
				BasicDBList patientExistWithAcc = checkPatientExistWithAccountNumber(
						(String) template.get("accountnumber"),
						(String) template.get("mrnnumber"));
				// The latest thread with the same account and MRN among the 18 lookup bundles is
				// updated; otherwise the template is added as a new thread.
				if (patientExistWithAcc.size() > 0) {
					BasicDBObject patientObj = (BasicDBObject) patientExistWithAcc
							.get(0);
					updatePatient(event, patientObj, template);
				} else {
					event.setParameter("data", template.toString());
					addPatient(event);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	/**
	 * Maps a procedure and phase (both case-insensitive) to a bundle id and template id. For
	 * example, "TAVR" with "Pre-Op" gives 3002 and 70003. serviceId matters only for Aneurysm
	 * Pre-Surveillance, where "DRCONSUL" gives 2001 and 60002 and any other value gives 2004 and
	 * 60005. An unknown pair gives 0 and 0. A null procedure, phase or needed serviceId throws and
	 * returns an empty object, on which the callers' getInt("bundleId") throws a JSONException.
	 */
	public JSONObject getBundleIdTemplateId(String procedure, String phase,String serviceId)throws JSONException, IOException{
			JSONObject bundleTemplateId = new JSONObject();
			try {
						int bundleId = 0;
						int templateId = 0;
						if (procedure.equalsIgnoreCase("Mitral Valve")) {
							if (phase.equalsIgnoreCase("Pre-Surveillance")) {
								bundleId = 1001;
								templateId = 50002;
							} else if (phase.equalsIgnoreCase("Pre-Op")) {
								bundleId = 1002;
								templateId = 50003;
							} else if (phase.equalsIgnoreCase("Post-Op")) {
								bundleId = 1003;
								templateId = 50004;
							}
						} else if (procedure.equalsIgnoreCase("Aneurysm")) {
			
							if (phase.equalsIgnoreCase("Pre-Surveillance")) {
								if(serviceId.equalsIgnoreCase("DRCONSUL")){
									bundleId = 2001;
									templateId = 60002;
								}else{
									bundleId = 2004;
									templateId = 60005;
								}
							} else if (phase.equalsIgnoreCase("Pre-Op")) {
								bundleId = 2002;
								templateId = 60003;
							} else if (phase.equalsIgnoreCase("Post-Op")) {
								bundleId = 2003;
								templateId = 60004;
						}
							
						} else if (procedure.equalsIgnoreCase("TAVR")) {
							if (phase.equalsIgnoreCase("Pre-Surveillance")) {
								bundleId = 3001;
								templateId = 70002;
							} else if (phase.equalsIgnoreCase("Pre-Op")) {
								bundleId = 3002;
								templateId = 70003;
							} else if (phase.equalsIgnoreCase("Post-Op")) {
								bundleId = 3003;
								templateId = 70004;
							}
						} else if (procedure.equalsIgnoreCase("Atrial Fibrillation")) {
							if (phase.equalsIgnoreCase("Pre-Surveillance")) {
								bundleId = 4001;
								templateId = 80002;
							} else if (phase.equalsIgnoreCase("Pre-Op")) {
								bundleId = 4002;
								templateId = 80003;
							} else if (phase.equalsIgnoreCase("Post-Op")) {
								bundleId = 4003;
								templateId = 80004;
							}
						} else if (procedure.equalsIgnoreCase("Coronary Artery")) {
							if (phase.equalsIgnoreCase("Pre-Surveillance")) {
								bundleId = 5001;
								templateId = 90002;
							} else if (phase.equalsIgnoreCase("Pre-Op")) {
								bundleId = 5002;
								templateId = 90003;
							} else if (phase.equalsIgnoreCase("Post-Op")) {
								bundleId = 5003;
								templateId = 90004;
							}
		
						} else if (procedure.equalsIgnoreCase("CVSUR Other")) {
							if (phase.equalsIgnoreCase("Pre-Surveillance")) {
								bundleId = 123;
								templateId = 30003;
							} else if (phase.equalsIgnoreCase("Pre-Op")) {
								bundleId = 1231;
								templateId = 300031;
							} else if (phase.equalsIgnoreCase("Post-Op")) {
								bundleId = 1232;
								templateId = 300032;
							}
						}
						// Both keys are always set when no exception occurred, even to 0.
						bundleTemplateId.put("bundleId", bundleId);
						bundleTemplateId.put("templateId", templateId);
			} catch (Exception e) {
				e.printStackTrace(); LOGGER.error(e.toString());
			}
			return bundleTemplateId;
	}
	/**
	 * Opens the grid template named "<bundleId>_grid.json" in the json folder under AbsolutePath;
	 * for example, bundle 1001 opens 1001_grid.json. It returns null when the file cannot be
	 * opened. The caller owns the reader and must close it.
	 */
	public BufferedReader getGridConfigFile(int bundleId)throws JSONException, IOException{
		BufferedReader gridConfigFile = null;
		try {
			gridConfigFile = new BufferedReader(new FileReader(
					AbsolutePath.getInstance().getPath()
							+ "/bramezo/js/json/" + bundleId + "_grid.json"));
		} catch (Exception e) {e.printStackTrace();LOGGER.error(e.toString());}
		return gridConfigFile;
	}
	
	/**
	 * Non-trashed threads for an MRN among the 16 ids declared below, latest first. The local list
	 * leaves out 123, 124 and the other CVSUR and department bundles, so only these procedure
	 * threads shape addPatientInfo's procedure and phase.
	 */
	public BasicDBList checkPatientExist(String mrnNumbr) throws JSONException,
			IOException {
		BasicDBList result = new BasicDBList();
		try {
			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			// This local array shadows the bundleArray field within this method.
			int[] bundleArray = { 1003, 1001, 1002, 2001, 2002, 2003, 2004,
					3001, 3002, 3003, 4001, 4002, 4003, 5001, 5002, 5003 };

			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.mrnnumber", mrnNumbr);
			query.put("bundleId", bundleIdSearch);
			query.put("isTrash", false);

			projection.put("recentData", 1);
			projection.put("bundleId", 1);
			projection.put("id", 1);

			orderBy.put("modifiedOn", -1);
			String CollectionName = "thread";
			int start = 0;
			int limit = 0;
			result = m_mongoMgr.find(query, projection, orderBy, start, limit,
					CollectionName, new BasicDBList());
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return result;
	}

	/**
	 * Non-trashed threads matching both account number and MRN, latest first, among 18 bundle ids.
	 * These are the 16 procedure bundles plus 123 and 124, so Stroke and CVSUR threads are found
	 * while 6001, 1231 and 1232 are not.
	 */
	public BasicDBList checkPatientExistWithAccountNumber(String accountnumber,
			String mrnNumbr) throws JSONException, IOException {
		BasicDBList result = new BasicDBList();
		try {
			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			int[] bundleArray = { 1003, 1001, 1002, 2001, 2002, 2003, 2004,
					3001, 3002, 3003, 4001, 4002, 4003, 5001, 5002, 5003,
					123, 124 };

			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.accountnumber", accountnumber);
			query.put("recentData.mrnnumber", mrnNumbr);
			query.put("bundleId", bundleIdSearch);
			query.put("isTrash", false);

			projection.put("recentData", 1);
			projection.put("bundleId", 1);
			projection.put("id", 1);

			orderBy.put("modifiedOn", -1);
			String CollectionName = "thread";
			int start = 0;
			int limit = 0;
			result = m_mongoMgr.find(query, projection, orderBy, start, limit,
					CollectionName, new BasicDBList());
		} catch (Exception e) {e.printStackTrace();LOGGER.error(e.toString());}

		return result;
	}

	/**
	 * Returns recentData.notes of the latest non-trashed thread for the MRN among 17 bundle ids
	 * (the 16 procedure bundles plus 123). It returns "" when no thread matches, and null when the
	 * latest thread has no notes key.
	 */
	public String getLatestVisitNotes(String mrnNumbr) throws JSONException,
			IOException {
		String notes = "";
		try {
			BasicDBList result = new BasicDBList();
			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			int[] bundleArray = { 1003, 1001, 1002, 2001, 2002, 2003, 2004,
					3001, 3002, 3003, 4001, 4002, 4003, 5001, 5002, 5003,
					123 };

			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.mrnnumber", mrnNumbr);
			query.put("bundleId", bundleIdSearch);
			query.put("isTrash", false);

			projection.put("recentData", 1);
			projection.put("bundleId", 1);
			projection.put("id", 1);

			orderBy.put("modifiedOn", -1);
			String CollectionName = "thread";
			int start = 0;
			int limit = 0;
			result = m_mongoMgr.find(query, projection, orderBy, start, limit,
					CollectionName, new BasicDBList());
			// Only the latest thread counts, even if it has no notes and an older one does.
			if (result.size() > 0) {
				// get the latest patient obj
				BasicDBObject patientObj = (BasicDBObject) result.get(0);
				BasicDBObject recentData = (BasicDBObject) patientObj
						.get("recentData");
				notes = recentData.getString("notes");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());}

		return notes;
	}

	/**
	 * Wraps the "data" parameter as infoData in a fixed thread template and calls
	 * ThreadManager.saveThread with the event. The template id comes from "template_id", so a
	 * missing template_id throws on toString and nothing is saved.
	 */
	public void addPatient(ActionEvent event) throws JSONException,
			IOException {
		try {
			ThreadManager tm = new ThreadManager();
			// The data object is copied into a new BasicDBObject before it goes into the template.
			DBObject infodata = new BasicDBObject(
					event.getBasicDBObject("data"));
			DBObject dataObj = new BasicDBObject();
			dataObj.put("infoData", infodata);
			dataObj.put("title", "NurseNavigator");
			dataObj.put("about", "");
			dataObj.put("name", "NurseNavigator");
			dataObj.put("recipients", "");
			dataObj.put("singleTon", true);
			dataObj.put("isPublicThread", true);
			dataObj.put("id", event.getParameter("template_id")
					.toString());
			event.setParameter("template", dataObj.toString());

			synchronized (tm) {
				tm.saveThread(event);
			}
		} catch (Exception e) {e.printStackTrace();LOGGER.error(e.toString());}
	}

	public void updatePatient(ActionEvent event, DBObject patientObj,
			DBObject recentData) throws JSONException, IOException {
		try {
			DBObject data = new BasicDBObject();
			data.put("documents", new BasicDBList());
			data.put("dashboards", new BasicDBList());
			data.put("configData", new BasicDBObject());
			
			// Both ids are compared as strings, so the event's bundleId must already be set, as
			// addPatientInfo and addPatientFromRMS1 do.
			String oldBundleId = patientObj.get("bundleId").toString();
			String newBundleId = event.getString("bundleId").toString();
			if(!newBundleId.equals("123") && !oldBundleId.equals("123")){
			BasicDBObject oldRecentData = (BasicDBObject) patientObj.get("recentData");
			recentData.put("checkListGrid", oldRecentData.get("checkListGrid"));
			recentData.put("toDoListStatus", oldRecentData.get("toDoListStatus"));
			recentData.put("isNeedToObtain", oldRecentData.get("isNeedToObtain"));
			}
			data.put("recentData", recentData);
			String threadId = patientObj.get("id").toString();
			event.setParameter("threadId", threadId);
			event.setParameter("bundleId", event.getParameter("bundleId"));
			event.setParameter("data", data.toString());
			event.setParameter("singleTon",
					(String) patientObj.get("singleTon"));
			// MessagingManager receives the template id under "templateId", copied from the
			// "template_id" key the other handlers set.
			event.setParameter("templateId", event.getParameter("template_id"));
			MessagingManager mm = new MessagingManager();
			synchronized (mm) {
				mm.modifiedSaveThreadReplayData(event);
			}
		} catch (Exception e) {e.printStackTrace();LOGGER.error(e.toString());}
	}

	/**
	 * Marks template rows as needed using an update object keyed by item name. For a row whose
	 * "items" is X, the update must hold key X mapping to an object whose own field X equals
	 * "checked" (case-insensitive). The row then gets needToObtain "checked" plus that object's
	 * dateOfLastStudy and locationOfLatestStudy. For example, {"Echo(Disc)": {"Echo(Disc)":
	 * "checked", "dateOfLastStudy": "d", "locationOfLatestStudy": "L"}} updates the Echo(Disc)
	 * row.
	 */
	public BasicDBList updateCheckList(BasicDBList checkListGrid,
			DBObject updateCheckListGrid) {
		BasicDBList finalCheckListGrid = new BasicDBList();
		DBObject updateObj;
		try {
			// An empty checklist or an empty update object returns the list unchanged.
			if (checkListGrid.size() > 0
					&& !updateCheckListGrid.equals(new BasicDBObject())) {
				for (int i = 0; i < checkListGrid.size(); i++) {
					DBObject checkListObj = (DBObject) checkListGrid.get(i);
					String item = (String) checkListObj.get("items");
					// Rows whose item name has no key in the update object are left as they are.
					if (updateCheckListGrid.containsField(item)) {
						DBObject updateCheckListGridObj = (DBObject) updateCheckListGrid
								.get(item);
						// A matching key whose nested object lacks the item field throws, and the
						// catch then returns an empty list instead of the checklist.
						if (updateCheckListGridObj.get(item).toString()
								.equalsIgnoreCase("checked")) {
							updateObj = (DBObject) checkListGrid.get(i);
							updateObj.put("needToObtain", "checked");
							updateObj.put("dateOfLastStudy",
									(String) updateCheckListGridObj
											.get("dateOfLastStudy"));
							updateObj.put("locationOfLatestStudy",
									(String) updateCheckListGridObj
											.get("locationOfLatestStudy"));
							checkListGrid.put(i, updateObj);
						}
					}
				}
			}
			// Rows are changed in place, so the caller's list and the returned list are the same
			// object.
			finalCheckListGrid = checkListGrid;
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return finalCheckListGrid;

	}

	/**
	 * Fills pre-op checklist rows from studies marked needed in the MRN's earlier threads. For
	 * each study group (echo, TEE, CT, angiography, carotid ultrasound, PFT), the first checked
	 * row found is kept. The matching summary rows ("Echo/TEE", "CTScan/CT angio", "Coronary
	 * angio", "Carotid study", "Pulmonary function test") then get a notes summary and
	 * needToObtain "checked".
	 */
	public BasicDBList updatePreOpCheckList(DBObject recentData,
			BasicDBList checkListGrid) {
		// Starts as the input list, so after an exception the caller gets the checklist with
		// whatever rows were changed before the failure.
		BasicDBList finalCheckListGrid = checkListGrid;
		try {
			BasicDBObject echoHistory = new BasicDBObject();
			BasicDBObject teeHistory = new BasicDBObject();
			BasicDBObject cTScanHistory = new BasicDBObject();
			BasicDBObject carotidUltrasoundHistory = new BasicDBObject();
			BasicDBObject angiographyHistory = new BasicDBObject();
			BasicDBObject PFTHistory = new BasicDBObject();

			BasicDBList toDoListHistory = new BasicDBList();
			String phase = (String) recentData.get("phase");
			String procedure = (String) recentData.get("procedure");
			String[] itemArray;

			// Pre-Op Aneurysm searches more item names, including "Echo report", "Echo images",
			// "CTA  report" and "CTA  images", but not "Full PFTs". The list only decides which
			// threads are fetched; every row in a fetched thread is still scanned below.
			if (phase.equalsIgnoreCase("Pre-Op")
					&& procedure.equalsIgnoreCase("Aneurysm")) {
				itemArray = new String[] { "Echo report", "Echo images", "Echo(Disc)",
						"Echo(Report)", "CTA  report", "CTA  images",
						"CTA of Chest, Abd, Pelvis(Disc)",
						"CTA of Chest, Abd, Pelvis(Report)", "TEE(Disc)",
						"TEE(Report)", "Angiography(Disc)",
						"Angiography(Report)", "Carotid Ultrasound" };
			} else {
				itemArray = new String[] {

				"Echo(Disc)", "Echo(Report)", "CTA of Chest, Abd, Pelvis(Disc)",
						"CTA of Chest, Abd, Pelvis(Report)", "TEE(Disc)",
						"TEE(Report)", "Angiography(Disc)",
						"Angiography(Report)", "Carotid Ultrasound",
						"Full PFTs" };
			}

			// History threads arrive latest first, so the rows kept come from the newest thread
			// that has a checked row in each group.
			toDoListHistory = getLatestToDoListItemDetails(
					(String) recentData.get("mrnnumber"), itemArray);
			// Each history thread comes back with only recentData.checkListGrid, because of the
			// projection in getLatestToDoListItemDetails.
			for (int j = 0; j < toDoListHistory.size(); j++) {
				BasicDBObject eachDoc = (BasicDBObject) toDoListHistory.get(j);
				BasicDBObject existRecentData = (BasicDBObject) eachDoc
						.get("recentData");
				BasicDBList existToDoList = (BasicDBList) existRecentData
						.get("checkListGrid");

				// Every history row must have "items" and "needToObtain"; a missing one makes the
				// comparisons throw and ends the scan in the catch.
				for (int k = 0; k < existToDoList.size(); k++) {
					BasicDBObject toListObj = (BasicDBObject) existToDoList
							.get(k);
					String toDoListItem = toListObj.getString("items");
					String needToObtain = toListObj.getString("needToObtain");
					if ((toDoListItem.equalsIgnoreCase("Echo report")
							|| toDoListItem.equalsIgnoreCase("Echo(Disc)")
							|| toDoListItem.equalsIgnoreCase("Echo images")
							|| toDoListItem.equalsIgnoreCase("Echo(Report)"))
							&& needToObtain.equalsIgnoreCase("checked")
							&& echoHistory.equals(new BasicDBObject())) {
						// Kept only while the group's slot is still empty, so later matches never
						// replace the first. The clone keeps the stored row unchanged.
						echoHistory = (BasicDBObject) toListObj.clone();

					}
					if ((toDoListItem.equalsIgnoreCase("CTA  report")
							|| toDoListItem.equalsIgnoreCase("CTA of Chest, Abd, Pelvis(Disc)")
							|| toDoListItem.equalsIgnoreCase("CTA  images")
							|| toDoListItem.equalsIgnoreCase("CTA of Chest, Abd, Pelvis(Report)"))
							&& needToObtain.equalsIgnoreCase("checked")
							&& cTScanHistory.equals(new BasicDBObject())) {
						cTScanHistory = (BasicDBObject) toListObj.clone();

					}
					if ((toDoListItem.equalsIgnoreCase("TEE(Disc)") || toDoListItem
							.equalsIgnoreCase("TEE(Report)"))
							&& needToObtain.equalsIgnoreCase("checked")
							&& teeHistory.equals(new BasicDBObject())) {
						teeHistory = (BasicDBObject) toListObj.clone();

					}

					if ((toDoListItem.equalsIgnoreCase("Angiography(Disc)") || toDoListItem
							.equalsIgnoreCase("Angiography(Report)"))
							&& needToObtain.equalsIgnoreCase("checked")
							&& angiographyHistory.equals(new BasicDBObject())) {
						angiographyHistory = (BasicDBObject) toListObj.clone();

					}
					if (toDoListItem.equalsIgnoreCase("Carotid Ultrasound")
							&& needToObtain.equalsIgnoreCase("checked")
							&& carotidUltrasoundHistory
									.equals(new BasicDBObject())) {
						carotidUltrasoundHistory = (BasicDBObject) toListObj
								.clone();
					}

					if (toDoListItem.equalsIgnoreCase("Full PFTs")
							&& needToObtain.equalsIgnoreCase("checked")
							&& PFTHistory.equals(new BasicDBObject())) {
						PFTHistory = (BasicDBObject) toListObj
								.clone();
					}
				}

			}

			// An empty template checklist is returned as it is.
			if (checkListGrid.size() > 0) {

				for (int i = 0; i < checkListGrid.size(); i++) {

					DBObject checkListObj = (DBObject) checkListGrid.get(i);

					String item = (String) checkListObj.get("items");
					// Every history row used in a summary must carry dateOfLastStudy, notes and
					// locationOfLatestStudy, because equals on a missing one throws. Blank values
					// show as "NA", giving for example "Item : TEE(Report), Date : NA, Location :
					// L, Note : NA".
					if (item.equalsIgnoreCase("Echo/TEE")) {
						String echoResult = "";
						if (!echoHistory.equals(new BasicDBObject())) {

							String dateOfLastStudyEcho = (echoHistory
									.getString("dateOfLastStudy").equals("")) ? "NA"
									: echoHistory.getString("dateOfLastStudy");
							String notesEcho = (echoHistory.getString("notes")
									.equals("")) ? "NA" : echoHistory
									.getString("notes");
							String locationOfLatestStudyEcho = (echoHistory
									.getString("locationOfLatestStudy").equals(
											"")) ? "NA" : echoHistory
									.getString("locationOfLatestStudy");
							echoResult += "Item : " + echoHistory.getString("items")
									+ ", Date : " + dateOfLastStudyEcho
									+ ", Location : " + locationOfLatestStudyEcho
									+ ", Note : " + notesEcho;

						}

						String teeResult = "";
						if (!teeHistory.equals(new BasicDBObject())) {
							String dateOfLastStudyTee = (teeHistory
									.getString("dateOfLastStudy").equals("")) ? "NA"
									: teeHistory.getString("dateOfLastStudy");
							String notesTee = (teeHistory.getString("notes")
									.equals("")) ? "NA" : teeHistory
									.getString("notes");
							String locationOfLatestStudyTee = (teeHistory
									.getString("locationOfLatestStudy").equals("")) ? "NA"
									: teeHistory.getString("locationOfLatestStudy");

							teeResult += "Item : "+ teeHistory.getString("items") + ", Date : "
									+ dateOfLastStudyTee + ", Location : "
									+ locationOfLatestStudyTee + ", Note : "
									+ notesTee;
						}
						// When both echo and TEE history exist, the two summaries are joined with
						// a carriage return in one notes field.
						if (!echoHistory.equals(new BasicDBObject())
								&& !teeHistory.equals(new BasicDBObject())) {
							StringBuffer res1 = new StringBuffer();
							res1.append(echoResult).append('\r')
									.append(teeResult);
							checkListObj.put("notes", res1.toString());
							checkListObj.put("needToObtain", "checked");
						} else {
							if (!echoHistory.equals(new BasicDBObject())) {
								checkListObj.put("notes", echoResult);
								checkListObj.put("needToObtain", "checked");
							} else if (!teeHistory.equals(new BasicDBObject())) {
								checkListObj.put("notes", teeResult);
								checkListObj.put("needToObtain", "checked");
							}
						}
					}

					// Summary rows are matched by exact item text (case-insensitive), so a renamed
					// row in a grid file gets no history.
					if (item.equalsIgnoreCase("CTScan/CT angio")) {
						String ctResult = "";
						if (!cTScanHistory.equals(new BasicDBObject())) {

							String dateOfLastStudyCT = (cTScanHistory
									.getString("dateOfLastStudy").equals("")) ? "NA"
									: cTScanHistory.getString("dateOfLastStudy");
							String notesCT = (cTScanHistory.getString("notes")
									.equals("")) ? "NA" : cTScanHistory
									.getString("notes");
							String locationOfLatestStudyCT = (cTScanHistory
									.getString("locationOfLatestStudy").equals(
											"")) ? "NA" : cTScanHistory
									.getString("locationOfLatestStudy");
							
							ctResult += "Item : " + cTScanHistory.getString("items")
									+ ", Date : " + dateOfLastStudyCT
									+ ", Location : " + locationOfLatestStudyCT
									+ ", Note : "+ notesCT;

							checkListObj.put("notes", ctResult);
							checkListObj.put("needToObtain", "checked");
						}
					}
					if (item.equalsIgnoreCase("Coronary angio")) {
						String angioResult = "";
						if (!angiographyHistory.equals(new BasicDBObject())) {

							String dateOfLastStudyAngio = (angiographyHistory
									.getString("dateOfLastStudy").equals("")) ? "NA"
									: angiographyHistory
											.getString("dateOfLastStudy");
							String notesAngio = (angiographyHistory
									.getString("notes").equals("")) ? "NA"
									: angiographyHistory.getString("notes");
							String locationOfLatestStudyAngio = (angiographyHistory
									.getString("locationOfLatestStudy")
									.equals("")) ? "NA" : angiographyHistory
									.getString("locationOfLatestStudy");

							angioResult += "Item : "
									+ angiographyHistory.getString("items")
									+ ", Date : " + dateOfLastStudyAngio
									+ ", Location : " + locationOfLatestStudyAngio
									+ ", Note : " + notesAngio;

							checkListObj.put("notes", angioResult);
							checkListObj.put("needToObtain", "checked");
						}
					}

					if (item.equalsIgnoreCase("Carotid study")) {
						if (!carotidUltrasoundHistory
								.equals(new BasicDBObject())) {
							String carotid = "";

							String dateOfLastStudyCarotid = (carotidUltrasoundHistory
									.getString("dateOfLastStudy").equals("")) ? "NA"
									: carotidUltrasoundHistory
											.getString("dateOfLastStudy");
							String notesCarotid = (carotidUltrasoundHistory
									.getString("notes").equals("")) ? "NA"
									: carotidUltrasoundHistory
											.getString("notes");
							String locationOfLatestStudyCarotid = (carotidUltrasoundHistory
									.getString("locationOfLatestStudy")
									.equals("")) ? "NA" : carotidUltrasoundHistory
									.getString("locationOfLatestStudy");
							
							carotid += "Item : "
									+ carotidUltrasoundHistory
											.getString("items")
									+ ", Date : "
									+ dateOfLastStudyCarotid
									+ ", Location : "
									+ locationOfLatestStudyCarotid
									+ ", Note : " + notesCarotid;
							checkListObj.put("notes", carotid);
							checkListObj.put("needToObtain", "checked");
						}
					}
					
					if (item.equalsIgnoreCase("Pulmonary function test")) {
						
						if (!PFTHistory
								.equals(new BasicDBObject())) {
							String pft = "";

							String dateOfLastStudyPFT = (PFTHistory
									.getString("dateOfLastStudy").equals("")) ? "NA"
									: PFTHistory
											.getString("dateOfLastStudy");
							String notesPFT = (PFTHistory
									.getString("notes").equals("")) ? "NA"
									: PFTHistory
											.getString("notes");
							String locationOfLatestStudyPFT = (PFTHistory
									.getString("locationOfLatestStudy")
									.equals("")) ? "NA" : PFTHistory
									.getString("locationOfLatestStudy");
							
							pft += "Item : "
									+ PFTHistory
											.getString("items")
									+ ", Date : "
									+ dateOfLastStudyPFT
									+ ", Location : "
									+ locationOfLatestStudyPFT
									+ ", Note : " + notesPFT;
							checkListObj.put("notes", pft);
							checkListObj.put("needToObtain", "checked");
						}
					}
					// Writes the changed row back at the same index; the row was already changed
					// in place.
					checkListGrid.put(i, checkListObj);
				}

			}

			finalCheckListGrid = checkListGrid;
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return finalCheckListGrid;
	}

	public BasicDBList getLatestToDoListItemDetails(String mrnnumber,
			String[] toDoListItem) {
		int[] bundleList = { 1001, 2001, 2004, 3001, 4001, 5001, 123 };
		BasicDBList toDoListItemDetails = new BasicDBList();
		try {
			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();

			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleList);

			query.put("bundleId", bundleIdSearch);
			query.put("recentData.mrnnumber", mrnnumber);
			query.put("isTrash", false);

			DBObject itemSearch = new BasicDBObject();
			// Both conditions sit inside one $elemMatch, so they must hold on the same row, not on
			// two different rows.
			itemSearch.put("items", new BasicDBObject("$in", toDoListItem));
			itemSearch.put("needToObtain", "checked");

			query.put("recentData.checkListGrid", new BasicDBObject(
					"$elemMatch", itemSearch));

			// Only the checklist is projected; updatePreOpCheckList reads nothing else.
			projection.put("recentData.checkListGrid", 1);
			orderBy.put("modifiedOn", -1);

			String CollectionName = "thread";
			int start = 0;
			int limit = 0;
			BasicDBList result = m_mongoMgr.find(query, projection, orderBy,
					start, limit, CollectionName, new BasicDBList());
			if (result.size() > 0) {
				toDoListItemDetails = result;
			}

		} catch (Exception e) {e.printStackTrace();LOGGER.error(e.toString());}

		return toDoListItemDetails;
	}

	/**
	 * Checks that the values named by each entry of uniqueQueryList are not already used by
	 * another non-trashed thread. It returns "" when all entries pass, or an error message at the
	 * first failure. Update mode reads values from the "data" parameter, and insert mode reads
	 * them from the "template" parameter's infoData. An optional errMsg in an entry replaces the
	 * default duplicate message.
	 */
	public String checkUniqueness(ActionEvent event, String OperationFlag) {
		HttpSession session = event.getSession(false);
		BasicDBObject threadReplayData = OperationFlag
				.equals("update") ? event
				.getBasicDBObject("data") : event
				.getBasicDBObject("template");
		BasicDBList uniqueQueryList = (event
				.getBasicDBList("uniqueQueryList") == null ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList"));
		int bundleId = event.getInt("bundleId");

		BasicDBObject projection = new BasicDBObject()
				.append("id", 1).append("_id", 0);
		String isUniqueValue = "";
		Object unqValue = new Object();
		// Only the keys of each entry matter; their values are replaced by values read from the
		// request.
		for (Object obj : uniqueQueryList) {
			BasicDBObject uniqueQuery = (BasicDBObject) obj;
			BasicDBObject query = new BasicDBObject();
			String msg = OperationFlag.equals("insert") ? "Failed to Insert, duplicate values found."
					: "Failed To Update, duplicate values found.";
			String errMsg = uniqueQuery.getString("errMsg") == null ? msg
					: uniqueQuery.getString("errMsg");
			// A clone is used so removing errMsg does not change the request's own list.
			BasicDBObject tempQry = (BasicDBObject) uniqueQuery.clone();
			if (tempQry.getString("errMsg") != null) {
				tempQry.remove("errMsg");
			}

			Set<String> keys = tempQry.keySet();
			for (String key : keys) {
				// For a dotted key "a.b", update mode reads data[a][b] and insert mode reads
				// template.infoData[b]. Segments after the second are ignored. When the value is a
				// list, its first element is used. For example, "recentData.mrnnumber" in update
				// mode reads data.recentData.mrnnumber.
				String[] splitKey = key.split("\\.");
				if (splitKey.length >= 2) {
					String newSplitKey = OperationFlag
							.equals("update") ? splitKey[0]
							: "infoData";
					BasicDBObject dataObject = (BasicDBObject) threadReplayData
							.get(newSplitKey);
					unqValue = dataObject.get(splitKey[1]);
					if (unqValue instanceof BasicDBList) {
						BasicDBList list = (BasicDBList) unqValue;
						unqValue = list.get(0);
					}
				} else if (splitKey[0].equals("bundleId")) {
					// A plain "bundleId" key takes the event's integer bundleId instead of a value
					// from the data.
					unqValue = event.getInt(splitKey[0]);
				} else {
					unqValue = threadReplayData.get(key);
				}

				// A missing or empty value stops the whole check with a "data attribute missing"
				// message instead of a duplicate message.
				if (unqValue == null || unqValue.equals("")) {
					System.out.println("Said key," + key + " is missing...");
					return OperationFlag
							.equals("insert") ? "Failed to insert, data attribute missing."
							: "Failed to update, data attribute missing.";
				} else {
					query.append(key, unqValue);
				}
			}
			// The original dotted keys are used as query field paths, plus isTrash false, so
			// trashed threads never count as duplicates.
			query = query.append("isTrash", false);
			BasicDBList data = MongoDBManager
					.getInstance()
					.find(query, projection, -1, -1,
							MongoCollection.THREAD.getCollectionName(), session);
			// Insert mode fails on any match. Update mode fails on two or more matches, or when
			// the single match is a different thread than threadId.
			if (!data.equals(new BasicDBList())) {
				if (OperationFlag.equals("update")) {
					int threadId = event.getInt("threadId");
					if (data.size() > 1) {
						return errMsg;
					} else {
						BasicDBObject dtObj = (BasicDBObject) data.get(0);
						System.out
								.println("Else data.size()--->" + data.size()
										+ "-->" + dtObj.getInt("id") + "-----"
										+ threadId);
						if (dtObj.getInt("id") == threadId) {
							// the only match is the thread being updated
							isUniqueValue = "";
						} else {
							return errMsg;
						}
					}
				} else {
					return errMsg;
				}
			} else {
				isUniqueValue = "";
			}
		}
		return isUniqueValue;
	}
	
	/**
	 * Moves each file named in files.fileArr from srcFile to destFile, copying and then deleting
	 * the source. The reply is a success or failure JSON. The first failure stops the loop, and
	 * files moved before it stay moved. A missing destFile writes a failure reply without touching
	 * any file.
	 */
	public void moveFileToDirectory(ActionEvent event) throws IOException {
		BasicDBObject responseObject = new BasicDBObject();
		String srcFilePath = event.getString("srcFile");
		String destFilePath = event.getString("destFile");
		BasicDBObject files = event.getBasicDBObject("files");
		BasicDBList fileArr = (BasicDBList) files.get("fileArr");
		String FS = File.separator;

		System.out.println("srcFilePath--->" + srcFilePath);
		System.out.println("destFilePath--->" + destFilePath);
		System.out.println("fileArr--->" + fileArr.size());

		if (destFilePath != null) {
			try {
				// Each name is joined to both folders with the platform separator.
				for (Object fileName : fileArr) {

					File srcFile = new File(srcFilePath + FS + fileName);
					File destFile = new File(destFilePath + FS + fileName);
					// Both joined paths are checked with UploadManager.isInsideFolder before any
					// copy. A failed check throws an IOException, which the catch turns into the
					// failure reply.
					if (!UploadManager.isInsideFolder(srcFilePath, srcFile.getPath()) || !UploadManager.isInsideFolder(destFilePath, destFile.getPath())) {
						throw new IOException("File name outside its folder: " + fileName);
					}
					// copy file to new directory
					FileUtils.copyFile(srcFile, destFile, false);

					// delete the file in the source location
					FileUtils.forceDelete(srcFile);

				}

				responseObject.put("success", true);
				responseObject.put("msg", "File Moved Successfully");

			} catch (Exception e) {
				e.printStackTrace();
				responseObject.put("success", false);
				responseObject.put("msg", "File Not Moved Successfully");
			}
		} else {
			responseObject.put("success", false);
			responseObject.put("msg", "Destination File Path Not Avaliable");
		}
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Compares the incoming data.recentData with the stored recentData of the thread in the thread
	 * collection whose id is threadId. It returns "No data changed" when they are equal and ""
	 * otherwise. The two fields left out of the stored copy by the projection are also removed
	 * from the incoming copy, so they never count as a change.
	 */
	public String isThreadDataChange(ActionEvent event) throws IOException {
		DBObject responseObject = new BasicDBObject();
		BasicDBObject threadReplayData = event.getBasicDBObject("data");
		BasicDBObject query = new BasicDBObject()
				.append("id", event.getInt("threadId"));
		// A projection of 0 drops these two recentData fields from the stored thread.
		BasicDBObject projections = new BasicDBObject(
				"recentData.bramezoUID", 0).append("recentData.stakeHolders", 0);
		BasicDBObject lastThreadData = m_mongoMgr.findOne(query, projections,
				MongoCollection.THREAD.getCollectionName());
		BasicDBObject lastRecentData = (BasicDBObject) lastThreadData
				.get("recentData");
		BasicDBObject threadReplayRecentData = (BasicDBObject) threadReplayData
				.get("recentData");

		// The incoming object is changed in place, so the event's data loses these fields for any
		// later reader.
		if (threadReplayRecentData.keySet().contains("bramezoUID")) {
			threadReplayRecentData.removeField("bramezoUID");
		}

		if (threadReplayRecentData.keySet().contains("stakeHolders")) {
			threadReplayRecentData.removeField("stakeHolders");
		}

		String hasChanged = "";
		// A key present in one object and absent from the other makes them unequal, so it is
		// reported as a change.
		if (threadReplayRecentData.equals(lastRecentData)) {
			hasChanged = "No data changed";
			System.out.println("No data changed");
		} else {
			System.out.println("Found Data changed");
			hasChanged = "";
		}

		return hasChanged;
	}
	
	/**
	 * Same comparison as the overload above, reading the stored thread from the named collection
	 * instead of the thread collection.
	 */
	public String isThreadDataChange(ActionEvent event,String collection) throws IOException {
		DBObject responseObject = new BasicDBObject();
		BasicDBObject threadReplayData = event.getBasicDBObject("data");
		BasicDBObject query = new BasicDBObject()
				.append("id", event.getInt("threadId"));
		BasicDBObject projections = new BasicDBObject(
				"recentData.bramezoUID", 0).append("recentData.stakeHolders", 0);
		BasicDBObject lastThreadData = m_mongoMgr.findOne(query, projections,
				collection);
		BasicDBObject lastRecentData = (BasicDBObject) lastThreadData
				.get("recentData");
		BasicDBObject threadReplayRecentData = (BasicDBObject) threadReplayData
				.get("recentData");

		if (threadReplayRecentData.keySet().contains("bramezoUID")) {
			threadReplayRecentData.removeField("bramezoUID");
		}

		if (threadReplayRecentData.keySet().contains("stakeHolders")) {
			threadReplayRecentData.removeField("stakeHolders");
		}

		String hasChanged = "";
		if (threadReplayRecentData.equals(lastRecentData)) {
			hasChanged = "No data changed";
			System.out.println("No data changed");
		} else {
			System.out.println("Found Data changed");
			hasChanged = "";
		}

		return hasChanged;
	}

	/**
	 * Same uniqueness check as checkUniqueness(event, flag), but the find runs against the given
	 * collection instead of the thread collection. The threadId comparison in update mode
	 * therefore relies on documents in that collection having an integer id field.
	 */
	public String checkUniqueness(ActionEvent event, String OperationFlag,String customCollection) {
		HttpSession session = event.getSession(false);
		BasicDBObject threadReplayData = OperationFlag
				.equals("update") ? event
				.getBasicDBObject("data") : event
				.getBasicDBObject("template");
		BasicDBList uniqueQueryList = (event
				.getBasicDBList("uniqueQueryList") == null ? new BasicDBList()
				: event.getBasicDBList("uniqueQueryList"));
		int bundleId = event.getInt("bundleId");

		BasicDBObject projection = new BasicDBObject()
				.append("id", 1).append("_id", 0);
		String isUniqueValue = "";
		Object unqValue = new Object();
		// The key resolution and the insert and update rules below match the two-argument overload
		// step for step.
		for (Object obj : uniqueQueryList) {
			BasicDBObject uniqueQuery = (BasicDBObject) obj;
			BasicDBObject query = new BasicDBObject();
			String msg = OperationFlag.equals("insert") ? "Failed to Insert, duplicate values found."
					: "Failed To Update, duplicate values found.";
			String errMsg = uniqueQuery.getString("errMsg") == null ? msg
					: uniqueQuery.getString("errMsg");
			BasicDBObject tempQry = (BasicDBObject) uniqueQuery.clone();
			if (tempQry.getString("errMsg") != null) {
				tempQry.remove("errMsg");
			}

			Set<String> keys = tempQry.keySet();
			for (String key : keys) {
				String[] splitKey = key.split("\\.");
				if (splitKey.length >= 2) {
					String newSplitKey = OperationFlag
							.equals("update") ? splitKey[0]
							: "infoData";
					BasicDBObject dataObject = (BasicDBObject) threadReplayData
							.get(newSplitKey);
					unqValue = dataObject.get(splitKey[1]);
					if (unqValue instanceof BasicDBList) {
						BasicDBList list = (BasicDBList) unqValue;
						unqValue = list.get(0);
					}
				} else if (splitKey[0].equals("bundleId")) {
					unqValue = event.getInt(splitKey[0]);
				} else {
					unqValue = threadReplayData.get(key);
				}

				if (unqValue == null || unqValue.equals("")) {
					System.out.println("Said key," + key + " is missing...");
					return OperationFlag
							.equals("insert") ? "Failed to insert, data attribute missing."
							: "Failed to update, data attribute missing.";
				} else {
					query.append(key, unqValue);
				}
			}
			query = query.append("isTrash", false);
			BasicDBList data = MongoDBManager
					.getInstance()
					.find(query, projection, -1, -1,
							customCollection, session);
			if (!data.equals(new BasicDBList())) {
				if (OperationFlag.equals("update")) {
					int threadId = event.getInt("threadId");
					if (data.size() > 1) {
						return errMsg;
					} else {
						BasicDBObject dtObj = (BasicDBObject) data.get(0);
						System.out
								.println("Else data.size()--->" + data.size()
										+ "-->" + dtObj.getInt("id") + "-----"
										+ threadId);
						if (dtObj.getInt("id") == threadId) {
							// the only match is the thread being updated
							isUniqueValue = "";
						} else {
							return errMsg;
						}
					}
				} else {
					return errMsg;
				}
			} else {
				isUniqueValue = "";
			}
		}
		return isUniqueValue;
	}
}

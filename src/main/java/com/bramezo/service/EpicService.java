/*
 * Turns batches of scheduling events carried on an ActionEvent into create and update calls on
 * patient care-plan records in the MongoDB "thread" collection. addPatientFromEpic hands the event
 * to rmsAppointmentHandler, which reads each template's configData.eventType and routes S12 to
 * creation, S13 to reschedule-or-create, S14 to update and S15 to cancellation. Creation derives a
 * procedure and phase and maps them to bundle and template ids. It then builds the checklist grid
 * into recentData, from the newest stored grid or a per-bundle JSON file, and saves through
 * ThreadManager; updates save through MessagingManager. Event parameters carry bundleId,
 * templateId and data into those saves, so they are set first.
 */
package com.bramezo.service;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.db.MongoCollection;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.MessagingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lookups here sort by modifiedOn descending and read element 0, so "the existing record" always
 * means the most recently modified match. Errors are caught and logged inside nearly every method,
 * which then returns its empty default ("", an empty list or an unchanged object) instead of
 * throwing, so callers see a failure only as an empty result.
 */
public class EpicService extends ServiceManager {
	private String m_collectionName = null;
	private String m_userInboxCollection = null;
	private String m_uploadCollection = null;
	/**
	 * Bundle ids accepted by most record lookups in this class, passed as the $in list on
	 * bundleId. Some methods below build their own local array that shadows this one with a
	 * slightly different set, for example checkPatientExistByMRN leaves out 6001, so a record with
	 * that bundle is found by getExistingMRNInfo but not by the S13 lookup.
	 */
	private int[] bundleArray = {1003,1001,1002,2001,2002,2003,2004,3001,3002,
			3003,4001,4002,4003,5001,5002,5003,123,6001,1231,1232};// ids
																		// for
																		// new
																		// care
																		// plan
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	/**
	 * Resolves three collection names from MongoCollection when the object is built; a failure
	 * there is thrown to the caller, which for rmsAppointmentHandler ends the whole batch.
	 */
	public EpicService() throws Exception {
		this.m_collectionName = MongoCollection.THREAD.getCollectionName();
		this.m_userInboxCollection = MongoCollection.USER_INBOX_ITEMS.getCollectionName();
		this.m_uploadCollection = MongoCollection.UPLOAD_CONF.getCollectionName();
	}

	/**
	 * Finds non-trashed care-plan records for one account that also match the ssmId and svcId_hl
	 * in configData. The projection keeps id, bundleId, templateId and configData because
	 * handleS14Event needs them to compare receivedDate and to address the update.
	 */
	public BasicDBList isAppointmentExistToUpdate(String accountNumber, String ssmId, String svcId_hl) throws JSONException, IOException {
		BasicDBList result = new BasicDBList();
		try {

			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			DBObject bundleIdSearch = new BasicDBObject();
			// The $in operator restricts bundleId to the ids in the field array, so records with
			// other bundles never match.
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
			// A value of -1 sorts descending, so index 0 of the result is the newest record.
			orderBy.put("modifiedOn", -1);

			String CollectionName = "thread";

			int start = 0, limit = 0;

			result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return result;
	}

	/**
	 * Returns the checkListGrid of the newest record matching account, ssmId and svcId_hl, with no
	 * isTrash filter. Only the newest match is inspected: if it has no checkListGrid the result is
	 * an empty list even when older records have one.
	 */
	public BasicDBList getLatestChecklist(String accountNumber, String ssmId, String svcId_hl) throws JSONException, IOException {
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

			int start = 0, limit = 0;

			result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());

			// An empty result or a recentData without checkListGrid leaves the empty list created
			// above, which buildAndUpdateCheckList reads as "no stored grid" and falls back to the
			// JSON file.
			if (result.size() > 0) {
				BasicDBObject existingAppointmentDetails = (BasicDBObject) result.get(0);
				BasicDBObject existRecentData = (BasicDBObject) existingAppointmentDetails.get("recentData");
				Set<String> existRecentDataKeys = existRecentData.keySet();

				if (existRecentDataKeys.contains("checkListGrid")) {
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
	 * Same lookup as getLatestChecklist without the ssmId condition; buildAndUpdateCheckList uses
	 * it when configData.eventType is S12.
	 */
	public BasicDBList getLatestChecklistForS12(String accountNumber,String svcId_hl) throws JSONException, IOException 
	{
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

			int start = 0, limit = 0;

			result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());

			if (result.size() > 0) {
				BasicDBObject existingAppointmentDetails = (BasicDBObject) result.get(0);
				BasicDBObject existRecentData = (BasicDBObject) existingAppointmentDetails.get("recentData");
				Set<String> existRecentDataKeys = existRecentData.keySet();

				if (existRecentDataKeys.contains("checkListGrid")) {
					checklist = (BasicDBList) existRecentData.get("checkListGrid");
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());		}
		return checklist;
	}
	/**
	 * Same lookup keyed by mrnnumber instead of accountnumber; buildAndUpdateCheckList uses it for
	 * S13, so a reschedule that arrives with a new account number still finds the grid stored
	 * under the same MRN.
	 */
	public BasicDBList getLatestChecklistForS13(String mrnnumber,String ssmId, String svcId_hl) throws JSONException, IOException 	
	{
		BasicDBList checklist = new BasicDBList();
		try {
			BasicDBList result = new BasicDBList();

			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			
			query.put("recentData.mrnnumber", mrnnumber);
			query.put("configData.svcId_hl", svcId_hl);
			query.put("configData.ssmId", ssmId);
			query.put("bundleId", bundleIdSearch);

			projection.put("recentData", 1);
			orderBy.put("modifiedOn", -1);

			String CollectionName = "thread";

			int start = 0, limit = 0;

			result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());

			if (result.size() > 0) {
				BasicDBObject existingAppointmentDetails = (BasicDBObject) result.get(0);
				BasicDBObject existRecentData = (BasicDBObject) existingAppointmentDetails.get("recentData");
				Set<String> existRecentDataKeys = existRecentData.keySet();

				if (existRecentDataKeys.contains("checkListGrid")) {
					checklist = (BasicDBList) existRecentData.get("checkListGrid");
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());		}
		return checklist;
	}
	/**
	 * Finds non-trashed records by account, exact appointmentstarttimeISODate string and
	 * department. handleS15Event uses it, so the start time must match the stored string character
	 * for character.
	 */
	public BasicDBList isAppointmentExist(String accountNumber, String appointmentstarttimeISODate, String department)
			throws JSONException, IOException {
		BasicDBList result = new BasicDBList();
		try {

			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.accountnumber", accountNumber);
			query.put("recentData.appointmentstarttimeISODate", appointmentstarttimeISODate);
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

			int start = 0, limit = 0;

			result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return result;
	}

	/**
	 * Returns true only when the new receivedDate is strictly later than the stored one. An equal
	 * receivedDate gives false, so a second message with the same time leaves the record alone.
	 * The ParseException in the signature never escapes: any parse error, or a missing new
	 * receivedDate, is caught and gives false.
	 */
	private boolean isValidNewAppointment(BasicDBObject newConfig, BasicDBObject existingConfig) throws ParseException {
		boolean result = false;
		
		try {
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date existingRDate = null, newRDate = null;
			// A stored record without receivedDate accepts any incoming message, which goes to the
			// else branch.
			if (existingConfig.getString("receivedDate") != null) {
				existingRDate = df.parse(existingConfig.getString("receivedDate"));
				newRDate = df.parse(newConfig.getString("receivedDate"));
				// Both strings must use the "yyyy/MM/dd HH:mm:ss" pattern; the comparison is to
				// the second.
				if (newRDate.after(existingRDate))
					result = true;
				else
					result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return result;
	}

	/**
	 * Looks up records for an MRN in any department and with no isTrash filter;
	 * createOtherAppointment copies notes and dateOfConsult from the newest one.
	 */
	public BasicDBList getExistingMRNInfo(String mrnNumber) throws JSONException, IOException {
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

			int start = 0, limit = 0;

			result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());		}
		return result;
	}

	/**
	 * Like getExistingMRNInfo but limited to the cardiac services department and to records not in
	 * trash; createCVSURAppointment reads procedure, notes and dateOfConsult from the newest one.
	 */
	public BasicDBList getExistingCVSURMRNInfo(String mrnNumber) throws JSONException, IOException {
		BasicDBList result = new BasicDBList();
		try {

			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.mrnnumber", mrnNumber);
			query.put("recentData.department", "HHN CARDIAC SERVICES");
			query.put("bundleId", bundleIdSearch);
			query.put("isTrash", false);

			projection.put("recentData", 1);
			projection.put("bundleId", 1);
			projection.put("id", 1);
			orderBy.put("modifiedOn", -1);

			String CollectionName = "thread";

			int start = 0, limit = 0;

			result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());		}
		return result;
	}

	/**
	 * Creates a record with a fixed bundle and template: 123 and 30003 for the cardiac services
	 * department, 6001 and 40002 for any other. Notes and dateOfConsult are carried over from the
	 * newest record with the same MRN before saving.
	 */
	private void createOtherAppointment(ActionEvent event, BasicDBObject recentData, BasicDBObject configData)
			throws Exception {

		try {

			String mrnNumber = recentData.getString("mrnnumber");
			BasicDBList existingAppointment = getExistingMRNInfo(mrnNumber);
			// recentData is changed in place, so the copied values also reach the caller's object.
			if (existingAppointment.size() > 0) {
				BasicDBObject existingRecentData = (BasicDBObject)((BasicDBObject) existingAppointment.get(0)).get("recentData");
				recentData.put("notes", existingRecentData.get("notes"));
				recentData.put("dateOfConsult", existingRecentData.get("dateOfConsult"));				
			}

			// The comparison ignores case; a null department throws and is logged by the catch
			// below.
			if (recentData.getString("department").equalsIgnoreCase("HHN CARDIAC SERVICES")) {

				
				recentData = buildAndUpdateCheckList((BasicDBObject)existingAppointment.get(0), 123, recentData, configData);
					
				createAppointment(event, recentData, configData, 123, 30003);

			} else {
				// New Other Bundle Id and Template Id should be set here
				createAppointment(event, recentData, configData, 6001, 40002);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

	}

	/**
	 * Fills in procedure and phase for a cardiac services appointment, maps them to bundle and
	 * template ids, builds the checklist grid and creates the record. An incoming procedure is
	 * kept as sent; otherwise it is taken from the newest non-trashed cardiac record for the same
	 * MRN, or set to the department's Other procedure.
	 */
	private void createCVSURAppointment(ActionEvent event, BasicDBObject recentData, BasicDBObject configData)
			throws Exception {
		try {
			String mrnNumber = recentData.getString("mrnnumber");
			Set<String> configDataKeys = configData.keySet();
			Set<String> recentDataKeys = recentData.keySet();

			// A missing svcId_hl becomes "", which matches none of the three lists and so gives
			// the default phase.
			String svcId_hl = configDataKeys.contains("svcId_hl") ? configData.getString("svcId_hl") : "";
			// Pre-Surveillance list
			String[] preSurveillanceServiceIds = { "HOAG CAD FOLLOW UP ANEURYSM", "HOAG CAD NEW PATIENT",
					"HOAG CAD NEW PATIENT LIMITED", "HOAG CAD TAVR MD", "HOAG CAD VEIN MAPPING", "HOAG CAD TAVR NP",
					"HOAG CAD TAVR SECOND CONSULT" };
			// Pre-OP list
			String[] preOpServiceIds = { "HOAG CAD PRE OP", "HOAG CVOR PREADMIT" };
			// Post-Op list
			String[] postOpServiceIds = { "HOAG CAD POST OP MD", "HOAG CAD POST OP", "HOAG CAD FOLLOW UP TAVR",
					"HOAG CAD FOLLOW UP VALVE", "HOAG CAD CHF" };

			// Stays empty unless an earlier record is found; buildAndUpdateCheckList accepts an
			// empty object and treats it as having no recentData.
			BasicDBObject existingAppointmentDetail = new BasicDBObject();
			
			// Only a message without a procedure key triggers the history lookup; an empty string
			// procedure sent by the caller is kept as it is.
			if(!recentDataKeys.contains("procedure")) {
				
				BasicDBList existingAppointment = getExistingCVSURMRNInfo(mrnNumber);
				
				if (existingAppointment.size() > 0) {
					
					existingAppointmentDetail = (BasicDBObject) existingAppointment.get(0);
					BasicDBObject existingRecentData = (BasicDBObject)existingAppointmentDetail.get("recentData");
					Set<String> existingRecentDataKeys = existingRecentData.keySet();
					int oldBundleId = existingAppointmentDetail.getInt("bundleId");
					
					// The earlier procedure is reused only when the record's bundle is not 6001
					// and the procedure is non-empty; "CVSUR Other" is renamed to the current
					// Other name so that getBundleIdTemplateId still maps it.
					if (oldBundleId!=6001 && existingRecentDataKeys.contains("procedure") 
							&& !existingRecentData.getString("procedure").equals("")) {
						
						if(existingRecentData.getString("procedure").equalsIgnoreCase("CVSUR Other")) {
							recentData.put("procedure", "HHN CARDIAC SERVICES Other");
						}else {
							recentData.put("procedure", existingRecentData.getString("procedure"));
						}
						
					} else {
						recentData.put("procedure", "HHN CARDIAC SERVICES Other");
					}
					
					// Notes and dateOfConsult are carried over whenever an earlier record exists,
					// whether or not its procedure was reused.
					recentData.put("notes", existingRecentData.getString("notes"));
					recentData.put("dateOfConsult", existingRecentData.getString("dateOfConsult"));
				}else {
					recentData.put("procedure", "HHN CARDIAC SERVICES Other");
				}
			}
				
				// Phase comes from svcId_hl alone, matched case-sensitively against the three
				// lists; a service id in none of them, or an empty one, gives Pre-Surveillance.
				if (Arrays.asList(preSurveillanceServiceIds).contains(svcId_hl)) {
					recentData.put("phase", "Pre-Surveillance");
				} else if (Arrays.asList(preOpServiceIds).contains(svcId_hl)) {
					recentData.put("phase", "Pre-Op");
				} else if (Arrays.asList(postOpServiceIds).contains(svcId_hl)) {
					recentData.put("phase", "Post-Op");
				} else {
					recentData.put("phase", "Pre-Surveillance");
				}
							
			
			
			if (recentData.getString("procedure") == null && recentData.getString("phase") == null) {
				createOtherAppointment(event, recentData, configData);
			} else {

				// Example: procedure "TAVR" with phase "Pre-Op" gives bundle 3002 and template
				// 70003. A procedure or phase that matches no mapping returns 0 for both, and
				// those zeros are passed on to the checklist build and the save as they are.
				JSONObject templateBundleIds = getBundleIdTemplateId(recentData.getString("procedure"),
						recentData.getString("phase"), svcId_hl);

				int bundleId = templateBundleIds.getInt("bundleId");
				int templateId = templateBundleIds.getInt("templateId");
				
				// With bundle 3002 the grid goes through updatePreOpCheckList; with a
				// Pre-Surveillance bundle such as 3001 the incoming checkListGrid ticks are merged
				// by updateCheckList.
				recentData = buildAndUpdateCheckList(existingAppointmentDetail, bundleId, recentData, configData);
				
				createAppointment(event, recentData, configData, bundleId, templateId);

			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	/**
	 * Saves new recentData and configData onto an existing thread through MessagingManager. The
	 * payload also carries empty documents and dashboards lists. The thread is addressed by the
	 * stored record's id, and the bundleId and templateId parameters must already be set on the
	 * event by the caller.
	 */
	private void updateAppointment(ActionEvent event, BasicDBObject recentData, BasicDBObject configData,
			BasicDBObject existingAppointmentDetails) throws Exception {
		try {
			DBObject data = new BasicDBObject();

			data.put("documents", new BasicDBList());
			data.put("dashboards", new BasicDBList());
			data.put("configData", configData);
			data.put("recentData", recentData);

			// The id comes from the projection of the lookup that found the record; a lookup
			// without id in its projection would make this throw.
			String threadId = existingAppointmentDetails.get("id").toString();

			event.setParameter("threadId", threadId);
			event.setParameter("bundleId", event.getParameter("bundleId"));
			// The payload travels as a JSON string parameter, so later changes to recentData or
			// configData do not reach this save.
			event.setParameter("data", data.toString());
			event.setParameter("singleTon", (String) existingAppointmentDetails.get("singleTon"));

			MessagingManager mm = new MessagingManager();
			synchronized (mm) {
				mm.modifiedSaveThreadReplayData(event);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	private void createAppointment(ActionEvent event, BasicDBObject recentData, BasicDBObject configData, int bundleId,
			int templateId) throws Exception {
		try {

			// Ids are passed as strings because event parameters are strings; ThreadManager reads
			// them, together with the template JSON, from the event.
			event.setParameter("bundleId", bundleId + "");
			event.setParameter("templateId", templateId + "");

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
			dataObj.put("id", templateId + "");
			// The template's id field is the template id as a string, and recentData goes under
			// infoData rather than recentData.
			event.setParameter("template", dataObj.toString());

			synchronized (tm) {
				tm.saveThread(event);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	private BasicDBObject buildAndUpdateCheckList(BasicDBObject existingAppntDetail, int bundleId,BasicDBObject recentData, BasicDBObject configData) throws JSONException, IOException {
		try {
			
			Set<String> existAppntDetailsKeys = existingAppntDetail.keySet();
			BasicDBObject existingRecentData = (BasicDBObject)(existAppntDetailsKeys.contains("recentData") ? existingAppntDetail.get("recentData") : new BasicDBObject());
			Set<String> existingRecentDataKeys = existingRecentData.keySet();
			String existingAccountNumber = existingRecentDataKeys.contains("accountnumber") ? existingRecentData.getString("accountnumber"): "";
			String todoListKey = "checkListGrid";
			
			BasicDBList configFile = new BasicDBList();
			BufferedReader gridConfigFile = null;
			String ConfigFileLine = "";
			StringBuilder configSb = null;
			String phase = "";
			
			Set<String> configDataKeys = configData.keySet();
			String ssmId = configDataKeys.contains("ssmId") ? configData.getString("ssmId") : "";
			String svcId_hl = configDataKeys.contains("svcId_hl") ? configData.getString("svcId_hl") : "";
			String accountNumber = recentData.getString("accountnumber");	
			
			String mrnnumber = recentData.getString("mrnnumber");
			BasicDBList existingCheckList = new BasicDBList();
			// eventType picks which identifiers find the stored grid: S12 uses account and
			// svcId_hl, S13 uses MRN, ssmId and svcId_hl, anything else, including a missing
			// eventType, uses account, ssmId and svcId_hl.
			if(configDataKeys.contains("eventType") && configData.getString("eventType").equalsIgnoreCase("S12"))
			{
				existingCheckList = getLatestChecklistForS12(accountNumber,svcId_hl);
			}
			else if(configDataKeys.contains("eventType") && configData.getString("eventType").equalsIgnoreCase("S13"))
			{
				existingCheckList = getLatestChecklistForS13(mrnnumber,ssmId, svcId_hl);
			}
			else
			{
				existingCheckList = getLatestChecklist(accountNumber,ssmId,svcId_hl);
			}
			// A non-empty stored grid wins over the file, so an update keeps earlier ticks instead
			// of resetting them to the file's defaults.
			if (existingCheckList.size() > 0) {
				configFile = existingCheckList;				
			} else {
				// The checklist file is resolved by bundle id, for example 3001 gives
				// <root>/bramezo/js/json/3001_grid.json. If the file cannot be opened, the reader is
				// null and the next readLine throws. That leaves recentData without a new grid.
				gridConfigFile = getGridConfigFile(bundleId);
				// phase is read only on this branch; when a stored grid was reused it stays "",
				// which also passes the Pre-Surveillance test below.
				phase = recentData.getString("phase") != null ? recentData.getString("phase") : "";
				configSb = new StringBuilder();
				ConfigFileLine = gridConfigFile.readLine();
				while (ConfigFileLine != null) {
					configSb.append(ConfigFileLine);
					ConfigFileLine = gridConfigFile.readLine();
				}
				gridConfigFile.close();
				// The file content is joined without line breaks and must parse to a JSON array,
				// since the result is cast to BasicDBList.
				configFile = (BasicDBList) JSON.parse(configSb.toString());
				
			}

			// The incoming checkListGrid is a map keyed by item name, unlike the stored grid,
			// which is a list of row objects.
			DBObject updateCheckList = (DBObject) recentData.get("checkListGrid");

			// The bundle tests come first, so the emptiness check on the incoming grid runs only
			// for these bundles; an empty incoming grid goes to the final else and keeps the base
			// grid as it is.
			if ( (bundleId == 1001 || bundleId == 2001 || bundleId == 2004 
					|| bundleId == 3001 || bundleId == 4001 || bundleId == 5001 
					|| bundleId == 123|| bundleId == 2004) && (!updateCheckList.equals(new BasicDBObject())) ) {

				BasicDBList updateConfigFile = updateCheckList(configFile, updateCheckList);
				recentData.put(todoListKey, updateConfigFile);
				recentData.put("toDoListStatus", getToDoListStatus(updateConfigFile));
				// Example: a new record with phase Pre-Surveillance and ticked items ends with
				// isNeedToObtain "Yes"; a Post-Op phase leaves isNeedToObtain unset.
				if (phase.equalsIgnoreCase("Pre-Surveillance") || phase.equals(""))
					recentData.put("isNeedToObtain", "Yes");

			} else if (bundleId == 1002 || bundleId == 2002 || bundleId == 3002 || bundleId == 4002 || bundleId == 5002 || bundleId == 1231) {

				// Pre-Op bundles ignore the incoming ticks and instead fill rows from earlier
				// Pre-Surveillance checklists for the same MRN, then use the Pre-Op status rule.
				BasicDBList updateConfigFile = updatePreOpCheckList(recentData, configFile);
				recentData.put(todoListKey, updateConfigFile);
				recentData.put("toDoListStatus", getToDoListStatusPreOp(updateConfigFile));

			} else {
	
				// For other bundles, such as Post-Op ones, the grid is stored unchanged and
				// isNeedToObtain becomes "No" only for an empty or Pre-Surveillance phase.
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
	 * Counts rows whose needToObtain is "checked" and rows whose received is "checked", ignoring
	 * case. Any exception, for example a row that is not a BasicDBObject, returns "" instead of a
	 * status.
	 */
	private String getToDoListStatus(BasicDBList checkList) {
		String toDoListStatus = "";
		
		try {
			int needCount = 0, receivedCount = 0;
			for (int i = 0; i < checkList.size(); i++) {
				BasicDBObject gridObj = (BasicDBObject) checkList.get(i);
				Set<String> gridObjKeys = gridObj.keySet();

				if (gridObjKeys.contains("needToObtain")  
						&& gridObj.getString("needToObtain").equalsIgnoreCase("checked")) {
					needCount++;
				}

				if (gridObjKeys.contains("received")  
						&& gridObj.getString("received").equalsIgnoreCase("checked")) {
					receivedCount++;
				}

			}

			// Examples: need 0 and received 0, including an empty grid, give Completed; need 3 and
			// received 1 give InProgress; need 3 and received 0 give NotStarted; need 1 and
			// received 2 also fall through to NotStarted.
			if (needCount == receivedCount)
				toDoListStatus = "Completed";
			else if ((needCount > 0 && receivedCount > 0) && (needCount > receivedCount))
				toDoListStatus = "InProgress";
			else
				toDoListStatus = "NotStarted";
		}catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return toDoListStatus;
	}

	/**
	 * Status for Pre-Op grids, where a row counts as covered when any of the scm, chartMaxx or hie
	 * columns is ticked rather than a received column.
	 */
	public String getToDoListStatusPreOp(BasicDBList checkList) {
		String toDoListStatus = "NotStarted";
		try {
			int needToObtain = 0;
			int scm = 0;
			int chartMaxx = 0;
			int hie = 0;

			// Each column is counted on its own across all rows, so a row ticked in two columns
			// adds to two counters.
			for (int i = 0; i < checkList.size(); i++) {
				BasicDBObject gridObj = (BasicDBObject) checkList.get(i);
				Set<String> gridObjKeys = gridObj.keySet();

				if (gridObjKeys.contains("needToObtain")  
						&& gridObj.getString("needToObtain").equalsIgnoreCase("checked")) {
					needToObtain++;
				}

				if (gridObjKeys.contains("scm")  
						&& gridObj.getString("scm").equalsIgnoreCase("checked")) {
					scm++;
				}

				if (gridObjKeys.contains("chartMaxx")  
						&& gridObj.getString("chartMaxx").equalsIgnoreCase("checked")) {
					chartMaxx++;
				}

				if (gridObjKeys.contains("hie")  
						&& gridObj.getString("hie").equalsIgnoreCase("checked")) {
					hie++;
				}

			}

			// Order matters here: this check applies only when the completion check fails. So
			// need 2 with scm 2 ends as Completed, need 0 with all counts 0 ends as Completed,
			// and need 3 with nothing ticked stays NotStarted.
			if (needToObtain == scm || needToObtain == chartMaxx || needToObtain == hie)
				toDoListStatus = "Completed";

			else if (needToObtain > 0 && (scm > 0 || chartMaxx > 0 || hie > 0))
				toDoListStatus = "InProgress";
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return toDoListStatus;
	}

	/**
	 * Routes a new appointment by department, ignoring case: cardiac services goes to
	 * createCVSURAppointment, anything else to createOtherAppointment. Only JSONException and
	 * IOException are caught here, so a null department throws a NullPointerException that the
	 * calling handler's catch logs.
	 */
	private void initiateNewAppointmentCreation(ActionEvent event, BasicDBObject recentData, BasicDBObject configData) throws Exception {
		
		try {
			String procedure = recentData.getString("procedure");
			String department = recentData.getString("department");
			if (department.equalsIgnoreCase("HHN CARDIAC SERVICES")) {
								
				createCVSURAppointment(event, recentData, configData);
				
			} else {
				createOtherAppointment(event, recentData, configData);
			}
		} catch (JSONException | IOException e) {
			
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	/**
	 * S12 always creates a new record and does not check for an existing one.
	 */
	private void handleS12Event(ActionEvent event, BasicDBObject recentData, BasicDBObject configData) throws Exception {

		try {
			initiateNewAppointmentCreation(event, recentData, configData);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	/**
	 * Cancels the newest non-trashed appointment matching account, start time and department, if
	 * the message's receivedDate is later. The stored recentData is saved back unchanged while the
	 * event flags mark it inactive and trashed. No match writes a failure JSON to the event's
	 * writer; a match with an older receivedDate does nothing and writes nothing.
	 */
	private void handleS15Event(ActionEvent event, BasicDBObject recentData, BasicDBObject configData)
			throws Exception {

		try {
			BasicDBObject existingAppointmentDetails = new BasicDBObject();

			String accountNumber = recentData.getString("accountnumber");
			String appointmentstarttimeISODate = recentData.getString("appointmentstarttimeISODate");
			String department = recentData.getString("department");

			// configData here is the incoming one; only its receivedDate is compared with the
			// stored configData.
			BasicDBList existingAppointment = isAppointmentExist(accountNumber, appointmentstarttimeISODate,
					department);

			if (existingAppointment.size() > 0) {

				existingAppointmentDetails = (BasicDBObject) existingAppointment.get(0);
				BasicDBObject existingConfig = (BasicDBObject) existingAppointmentDetails.get("configData");

				if (isValidNewAppointment(configData, existingConfig)) {
					// The caller's active and isTrash values are saved so they can be put back
					// once this save is done.
					String prevActive = event.getParameter("active");
					String prevIsTrash = event.getParameter("isTrash");
					event.setParameter("active", "false");
					event.setParameter("isTrash", "true");
					event.setParameter("bundleId", existingAppointmentDetails.getString("bundleId"));
					event.setParameter("templateId", existingAppointmentDetails.getString("templateId"));

					// The incoming configData, with this comment added, replaces the stored
					// configData on the record.
					configData.put("comment", "Cancelled through RMS");

					updateAppointment(event, (BasicDBObject) existingAppointmentDetails.get("recentData"), configData,
							existingAppointmentDetails);
					// Restoring the flags keeps the next template in the same batch, which shares
					// this event, from being saved as trashed; bundleId and templateId are not
					// restored.
					event.setParameter("active", prevActive);
					event.setParameter("isTrash", prevIsTrash);
				}

			} else {

				// With several templates in one batch, each miss prints its own failure object to
				// the same writer.
				BasicDBObject responseObject = new BasicDBObject();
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
	 * Updates the newest non-trashed record for the account, ssmId and svcId_hl when the message's
	 * receivedDate is later. Phase, procedure, notes and dateOfConsult come from the stored
	 * record, and the new visit note is appended to the stored visitNotes. The checklist is
	 * rebuilt under the stored bundle id before saving. No match writes a failure JSON to the
	 * event's writer.
	 */
	private void handleS14Event(ActionEvent event, BasicDBObject recentData, BasicDBObject configData) throws Exception {
		try {
			Set<String> recentDataKeys = recentData.keySet();
			Set<String> configDataKeys = configData.keySet();
			String ssmId = configDataKeys.contains("ssmId") ? configData.getString("ssmId") : "";
			String svcId_hl = configDataKeys.contains("svcId_hl") ? configData.getString("svcId_hl") : "";
			String accountNumber = recentData.getString("accountnumber");
			String visitNotes = "";
			// Missing ssmId or svcId_hl become "", which only matches records stored with empty
			// values.
			BasicDBList existingAppointment = isAppointmentExistToUpdate(accountNumber, ssmId, svcId_hl);

			if (existingAppointment.size() > 0) {

				BasicDBObject existingAppointmentDetails = (BasicDBObject) existingAppointment.get(0);
				BasicDBObject existRecentData = (BasicDBObject) existingAppointmentDetails.get("recentData");
				BasicDBObject existConfigData = (BasicDBObject) existingAppointmentDetails.get("configData");

				// An older or equal receivedDate skips the update and writes no response.
				if (isValidNewAppointment(configData, existConfigData)) {

					DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					df2.setTimeZone(TimeZone.getTimeZone("PST"));

					// A non-empty note becomes a blank line, the current time in the PST zone as
					// "yyyy-MM-dd HH:mm:ss", a colon and the note; an empty note adds nothing.
					visitNotes = recentData.getString("visitNotes").length() > 0
							? ("\n\n" + df2.format(new Date()) + ": " + recentData.getString("visitNotes"))
							: "";

					event.setParameter("bundleId", existingAppointmentDetails.getString("bundleId"));
					event.setParameter("templateId", existingAppointmentDetails.getString("templateId"));

					// Stored values replace the incoming ones so the update cannot move the record
					// to another procedure or phase.
					recentData.put("phase", existRecentData.getString("phase"));
					recentData.put("procedure", existRecentData.getString("procedure"));
					recentData.put("notes", existRecentData.getString("notes"));
					recentData.put("dateOfConsult", existRecentData.getString("dateOfConsult"));
					recentData.put("visitNotes", existRecentData.getString("visitNotes") + visitNotes);

					// The stored bundle id is used, so the grid follows the record's existing care
					// plan rather than anything derived from this message.
					BasicDBObject tempRecentData = buildAndUpdateCheckList(existingAppointmentDetails, existingAppointmentDetails.getInt("bundleId"), recentData, configData);

					// buildAndUpdateCheckList returns this same recentData object, so these lines
					// only matter when no grid was set, in which case an empty object is stored.
					Set<String> tempRecentDataKeys = tempRecentData.keySet();
					if (tempRecentDataKeys.contains("checkListGrid"))
						recentData.put("checkListGrid", tempRecentData.get("checkListGrid"));
					else
						recentData.put("checkListGrid", new BasicDBObject());

					// Marks the configData that replaces the stored one, so the saved record shows
					// this event type last changed it.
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
	 * Reschedules the newest record with the same MRN, ssmId and svcId_hl, or creates a new
	 * appointment when none exists. The lookup has no isTrash filter, so a trashed record can be
	 * matched. On a match with a later receivedDate, phase and procedure come from the stored
	 * record, visit notes are appended as for S14, and the checklist is rebuilt before saving.
	 */
	private void handleS13Event(ActionEvent event, BasicDBObject recentData, BasicDBObject configData) throws Exception {
		try {

			Set<String> recentDataKeys = recentData.keySet();
			Set<String> configDataKeys = configData.keySet();
			String ssmId = configDataKeys.contains("ssmId") ? configData.getString("ssmId") : "";
			String svcId_hl = configDataKeys.contains("svcId_hl") ? configData.getString("svcId_hl") : "";
			String mrnnumber = recentData.getString("mrnnumber");
			String visitNotes = "";
			// Matching by MRN rather than account lets a reschedule that carries a new account
			// number still find the earlier record.
			BasicDBList existingAppointment = checkPatientExistByMRN(mrnnumber, ssmId, svcId_hl);

			if (existingAppointment.size() > 0) {

				BasicDBObject existingAppointmentDetails = (BasicDBObject) existingAppointment.get(0);
				BasicDBObject existRecentData = (BasicDBObject) existingAppointmentDetails.get("recentData");
				BasicDBObject existConfigData = (BasicDBObject) existingAppointmentDetails.get("configData");
				String existingaccountnumber = existRecentData.getString("accountnumber");
				String currentaccountnumber = recentData.getString("accountnumber");

				if (isValidNewAppointment(configData, existConfigData)) {

					DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					df2.setTimeZone(TimeZone.getTimeZone("PST"));

					visitNotes = recentData.getString("visitNotes").length() > 0
							? ("\n\n" + df2.format(new Date()) + ": " + recentData.getString("visitNotes"))
							: "";

					event.setParameter("bundleId", existingAppointmentDetails.getString("bundleId"));
					event.setParameter("templateId", existingAppointmentDetails.getString("templateId"));

					recentData.put("phase", existRecentData.getString("phase"));
					recentData.put("procedure", existRecentData.getString("procedure"));
					// Unlike S14, notes and dateOfConsult keep the incoming values here instead of
					// the stored ones.
					recentData.put("visitNotes", existRecentData.getString("visitNotes") + visitNotes);
					// The incoming account number is kept, so the rescheduled record moves to the
					// new account.
					recentData.put("accountnumber", currentaccountnumber);
					
					BasicDBObject tempRecentData = buildAndUpdateCheckList(existingAppointmentDetails, existingAppointmentDetails.getInt("bundleId"), recentData, configData);

					Set<String> tempRecentDataKeys = tempRecentData.keySet();
					if (tempRecentDataKeys.contains("checkListGrid"))
						recentData.put("checkListGrid", tempRecentData.get("checkListGrid"));
					else
						recentData.put("checkListGrid", new BasicDBObject());

					configData.put("comment", "Rescheduled through S13");

					updateAppointment(event, recentData, configData, existingAppointmentDetails);
				}

			} else {
				// No earlier record makes this reschedule behave like S12 and create a new
				// appointment.
				initiateNewAppointmentCreation(event, recentData, configData);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	
	/**
	 * Handles every template in the event's template list in order, reading the patient data
	 * object and configData from each. The method is static and synchronized, so concurrent calls
	 * from any instance run one at a time. Each handler catches its own errors, so one failing
	 * template does not stop the rest. A template whose configData lacks eventType throws here,
	 * and the outer catch then ends the loop.
	 */
	private static synchronized void rmsAppointmentHandler(ActionEvent event) {

		System.out.println("Welcome to Add Appointment from RMS Method");
		try {
			// A fresh instance per call gives each batch its own service object; the constructor
			// can throw, which skips the whole batch.
			EpicService srvPrvdr = new EpicService();
			BasicDBList templateData = event.getBasicDBList("template");
			for (int cnt = 0; cnt < templateData.size(); cnt++) {

				BasicDBObject recentData = (BasicDBObject) (((BasicDBObject) templateData.get(cnt))
						.get("NurseNavPatientData"));
				BasicDBObject configData = (BasicDBObject) (((BasicDBObject) templateData.get(cnt)).get("configData"));
				// Types other than S12, S13, S14 and S15 match no branch and are skipped without a
				// response.
				String eventType = configData.getString("eventType");
				
				// The event type test ignores case, so "s14" is handled like "S14".
				if (eventType.equalsIgnoreCase("S12")) 
				{
					srvPrvdr.handleS12Event(event, recentData, configData);
				} 
				else if (eventType.equalsIgnoreCase("S15")) 
				{
					srvPrvdr.handleS15Event(event, recentData, configData);
				} 
				else if (eventType.equalsIgnoreCase("S14")) 
				{
					srvPrvdr.handleS14Event(event, recentData, configData);
				} 
				else if (eventType.equalsIgnoreCase("S13")) 
				{
					srvPrvdr.handleS13Event(event, recentData, configData);
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.toString());
		}
	}

	/**
	 * Public entry point for scheduling batches; all work and error handling happen in
	 * rmsAppointmentHandler.
	 */
	public void addPatientFromEpic(ActionEvent event) throws JSONException, IOException {

		rmsAppointmentHandler(event);
	}

	/**
	 * Maps procedure and phase, both ignoring case, to a bundle id and template id returned as a
	 * JSONObject. Unmatched values keep 0 for both. A null procedure or phase throws inside the
	 * try; the catch then returns an empty object, and reading bundleId from it throws
	 * JSONException.
	 */
	public JSONObject getBundleIdTemplateId(String procedure, String phase, String serviceId) throws JSONException, IOException {
		JSONObject bundleTemplateId = new JSONObject();
		try {
			int bundleId = 0, templateId = 0;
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
					// Only for Aneurysm does the service id change the result: the new-patient
					// service gives 2001 and 60002, any other Pre-Surveillance service gives 2004
					// and 60005.
					if (serviceId.equalsIgnoreCase("HOAG CAD NEW PATIENT")) {
						bundleId = 2001;
						templateId = 60002;
					} else {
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
			} else if (procedure.equalsIgnoreCase("HHN CARDIAC SERVICES Other")|| procedure.equalsIgnoreCase("CVSUR Other")) {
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

			// Both keys are set even when nothing matched, so callers get 0 and 0 rather than a
			// missing key.
			bundleTemplateId.put("bundleId", bundleId);
			bundleTemplateId.put("templateId", templateId);

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return bundleTemplateId;
	}

	/**
	 * Opens the grid JSON file for a bundle; on failure the error is logged and null is returned.
	 * The caller owns the reader and must close it, as buildAndUpdateCheckList does after reading.
	 */
	public BufferedReader getGridConfigFile(int bundleId) throws JSONException, IOException {
		BufferedReader gridConfigFile = null;
		try {
			// The path depends only on the bundle id, so a bundle id of 0 from an unmatched
			// procedure looks for "0_grid.json".
			gridConfigFile = new BufferedReader(new FileReader(
					AbsolutePath.getInstance().getPath() + "/bramezo/js/json/" + bundleId + "_grid.json"));
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return gridConfigFile;
	}

	/**
	 * Finds records for an MRN with the given ssmId and svcId_hl, including trashed ones. The
	 * projection keeps what handleS13Event needs for the update: id, bundleId, templateId and both
	 * data objects.
	 */
	public BasicDBList checkPatientExistByMRN(String mrnNumbr, String ssmId, String svcId_hl) throws JSONException, IOException {

		BasicDBList result = new BasicDBList();
		try {

			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			// This local array takes the place of the field for this query; it contains neither
			// 6001 nor 124.
			int bundleArray[] = { 1001, 1002, 1003, 2001, 2002, 2003, 2004, 3001, 3002, 3003, 4001, 4002, 4003, 5001,
					5002, 5003, 123, 1231, 1232 };// ids for new care plan
			DBObject bundleIdSearch = new BasicDBObject();
			bundleIdSearch.put("$in", bundleArray);

			query.put("recentData.mrnnumber", mrnNumbr);
			query.put("configData.svcId_hl", svcId_hl);
			query.put("configData.ssmId", ssmId);
			query.put("bundleId", bundleIdSearch);

			projection.put("recentData", 1);
			projection.put("configData", 1);
			projection.put("bundleId", 1);
			projection.put("templateId", 1);
			projection.put("id", 1);
			orderBy.put("modifiedOn", -1);

			String CollectionName = "thread";

			int start = 0, limit = 0;

			result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return result;

	}

	/**
	 * Finds non-trashed records matching both account number and MRN, newest first; the projection
	 * omits configData and templateId.
	 */
	public BasicDBList checkPatientExistWithAccountNumber(String accountnumber, String mrnNumbr)
			throws JSONException, IOException {

		BasicDBList result = new BasicDBList();
		try {

			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			// This local list includes 124, which the field list does not, and leaves out 6001,
			// 1231 and 1232.
			int bundleArray[] = { 1003, 1001,1002,2001,2002,2003,2004,
					3001,3002,3003,4001,4002,4003,5001,5002,5003,123,124 };// ids for new care plan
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

			int start = 0, limit = 0;

			result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return result;
	}

	/**
	 * Returns the notes of the newest non-trashed record for an MRN. "" means no record matched; a
	 * matching record without notes gives the null that getString returns for a missing key.
	 */
	public String getLatestVisitNotes(String mrnNumbr) throws JSONException, IOException {

		String notes = "";
		try {

			BasicDBList result = new BasicDBList();

			DBObject query = new BasicDBObject();
			DBObject projection = new BasicDBObject();
			DBObject orderBy = new BasicDBObject();
			int bundleArray[] = { 1003,1001,1002,2001,2002,2003,2004,
					3001,3002,3003,4001,4002,4003,5001,5002,5003,123};// ids for new care plan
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

			int start = 0, limit = 0;

			result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName, new BasicDBList());

			if (result.size() > 0) {
				BasicDBObject patientObj = (BasicDBObject) result.get(0);
				BasicDBObject recentData = (BasicDBObject) patientObj.get("recentData");
				// Only the newest record is read; older notes are not merged.
				notes = recentData.getString("notes");
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return notes;
	}

	/**
	 * Creates a record directly from the event: the data object becomes infoData and the
	 * template_id parameter becomes the template id. ThreadManager then reads the template
	 * parameter from the event.
	 */
	public void addPatient(ActionEvent event) throws JSONException, IOException {
		try {
			ThreadManager tm = new ThreadManager();
			DBObject infodata = new BasicDBObject(event.getBasicDBObject("data"));

			DBObject dataObj = new BasicDBObject();

			dataObj.put("infoData", infodata);
			dataObj.put("title", "NurseNavigator");
			dataObj.put("about", "");
			dataObj.put("name", "NurseNavigator");
			dataObj.put("recipients", "");
			dataObj.put("singleTon", true);
			dataObj.put("isPublicThread", true);
			// A missing template_id parameter throws here, and the catch returns without saving.
			dataObj.put("id", event.getParameter("template_id").toString());

			event.setParameter("template", dataObj.toString());

			synchronized (tm) {
				tm.saveThread(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}

	/**
	 * Saves caller-supplied recentData onto a stored patient record through MessagingManager,
	 * addressed by the record's id. Unless the old or new bundle is 123, the stored checklist
	 * grid, its status and isNeedToObtain are copied over the incoming values, so a plain patient
	 * edit cannot reset the checklist.
	 */
	public void updatePatient(ActionEvent event, DBObject patientObj, DBObject recentData)
			throws JSONException, IOException {
		try {
			DBObject data = new BasicDBObject();
			
			data.put("documents", new BasicDBList());
			data.put("dashboards", new BasicDBList());
			// configData is sent as an empty object, so this save carries no configData values.
			data.put("configData", new BasicDBObject());
			
			String oldBundleId = patientObj.get("bundleId").toString();
			String newBundleId = event.getString("bundleId").toString();
			
			
			// Bundle ids are compared as strings; example: moving from 3001 to 3002 keeps the old
			// grid, while moving to or from 123 saves the incoming checklist fields as given.
			if(!newBundleId.equals("123") && !oldBundleId.equals("123")) {
				
				BasicDBObject oldRecentData = (BasicDBObject)patientObj.get("recentData");
				recentData.put("checkListGrid", oldRecentData.get("checkListGrid"));
				recentData.put("toDoListStatus", oldRecentData.get("toDoListStatus"));
				recentData.put("isNeedToObtain", oldRecentData.get("isNeedToObtain"));
				
			}
			
			data.put("recentData", recentData);
			

			String threadId = patientObj.get("id").toString();

			event.setParameter("threadId", threadId);
			event.setParameter("bundleId", event.getParameter("bundleId"));
			event.setParameter("data", data.toString());
			event.setParameter("singleTon", (String) patientObj.get("singleTon"));
			event.setParameter("templateId", event.getParameter("template_id"));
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
	 * Merges incoming ticks into grid rows. For a row whose items value is a key of the update
	 * map, the nested object must hold that same item name with "checked", plus dateOfLastStudy
	 * and locationOfLatestStudy. Rows are changed in place and the same list is returned. If
	 * anything throws, the result is the empty list created at the start, while rows already
	 * changed stay changed.
	 */
	public BasicDBList updateCheckList(BasicDBList checkListGrid, DBObject updateCheckListGrid) {
		BasicDBList finalCheckListGrid = new BasicDBList();
		try {
			if (checkListGrid.size() > 0 && (!updateCheckListGrid.equals(new BasicDBObject()))) {
				for (int i = 0; i < checkListGrid.size(); i++) {

					DBObject checkListObj = (DBObject) checkListGrid.get(i);
					// The row's items value is the key looked up in the update map, so names must
					// match exactly, including case and spacing.
					String item = (String) checkListObj.get("items");
					if (updateCheckListGrid.containsField(item)) {
						DBObject updateCheckListGridObj = (DBObject) updateCheckListGrid.get(item);
						// Example: update {"TEE(Disc)": {"TEE(Disc)": "checked",
						// "dateOfLastStudy": "", "locationOfLatestStudy": "Lab"}} ticks the
						// TEE(Disc) row and copies both fields; any value other than "checked"
						// leaves the row untouched.
						if (updateCheckListGridObj.get(item).toString().equalsIgnoreCase("checked")) {
							DBObject updateObj = (DBObject) checkListGrid.get(i);
							updateObj.put("needToObtain", "checked");
							updateObj.put("dateOfLastStudy", (String) updateCheckListGridObj.get("dateOfLastStudy"));
							updateObj.put("locationOfLatestStudy",(String) updateCheckListGridObj.get("locationOfLatestStudy"));

							checkListGrid.put(i, updateObj);
						}

					}

				}
			}
			// An empty grid or empty update map skips the loop and returns the input grid
			// unchanged.
			finalCheckListGrid = checkListGrid;
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return finalCheckListGrid;

	}

	/**
	 * Fills Pre-Op grid rows from the same MRN's earlier Pre-Surveillance checklists. Per study
	 * type it keeps the first ticked history row found, searching newest record first. That row is
	 * written into the matching Pre-Op row's notes as "Item, Date, Location, Note", and the Pre-Op
	 * row's needToObtain is ticked. Rows are changed in place.
	 */
	public BasicDBList updatePreOpCheckList(DBObject recentData, BasicDBList checkListGrid) {

		// Starting from the input list means any exception still returns the same grid, with the
		// rows changed so far.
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
			// A missing phase or procedure throws here, leaving the grid unchanged. The Aneurysm
			// Pre-Op list adds extra Echo and CTA item names and leaves out "Full PFTs", so for
			// that case the pulmonary row is never filled.
			if (phase.equalsIgnoreCase("Pre-Op") && procedure.equalsIgnoreCase("Aneurysm")) {
				itemArray = new String[] { "Echo report", "Echo images", "Echo(Disc)", "Echo(Report)",
						"CTA  report", "CTA  images", "CTA of Chest, Abd, Pelvis(Disc)",
						"CTA of Chest, Abd, Pelvis(Report)", "TEE(Disc)", "TEE(Report)",
						"Angiography(Disc)", "Angiography(Report)", "Carotid Ultrasound" };
			} else {
				itemArray = new String[] { "Echo(Disc)", "Echo(Report)", "CTA of Chest, Abd, Pelvis(Disc)",
						"CTA of Chest, Abd, Pelvis(Report)", "TEE(Disc)", "TEE(Report)", "Angiography(Disc)",
						"Angiography(Report)", "Carotid Ultrasound", "Full PFTs" };
			}

			// The double space in the CTA item names is part of the stored names and must match
			// exactly for the query to find them.
			toDoListHistory = getLatestToDoListItemDetails((String) recentData.get("mrnnumber"), itemArray);


			// Each record contains at least one ticked item from the list, but rows are checked
			// again here because other rows in the same record may belong to other types or be
			// unticked.
			for (int j = 0; j < toDoListHistory.size(); j++) {
				BasicDBObject eachDoc = (BasicDBObject) toDoListHistory.get(j);
				BasicDBObject existRecentData = (BasicDBObject) eachDoc.get("recentData");
				BasicDBList existToDoList = (BasicDBList) existRecentData.get("checkListGrid");
				for (int k = 0; k < existToDoList.size(); k++) {
					BasicDBObject toListObj = (BasicDBObject) existToDoList.get(k);
					String toDoListItem = toListObj.getString("items");
					String needToObtain = toListObj.getString("needToObtain");

					// The emptiness test keeps the first ticked row for each type, so the newest
					// record's row wins over older ones.
					if ((toDoListItem.equalsIgnoreCase("Echo report") || toDoListItem.equalsIgnoreCase("Echo(Disc)")
							|| toDoListItem.equalsIgnoreCase("Echo images")
							|| toDoListItem.equalsIgnoreCase("Echo(Report)"))
							&& needToObtain.equalsIgnoreCase("checked") && echoHistory.equals(new BasicDBObject()))
						echoHistory = (BasicDBObject) toListObj.clone();

					if ((toDoListItem.equalsIgnoreCase("CTA  report")
							|| toDoListItem.equalsIgnoreCase("CTA of Chest, Abd, Pelvis(Disc)")
							|| toDoListItem.equalsIgnoreCase("CTA  images")
							|| toDoListItem.equalsIgnoreCase("CTA of Chest, Abd, Pelvis(Report)"))
							&& needToObtain.equalsIgnoreCase("checked") && cTScanHistory.equals(new BasicDBObject()))
						cTScanHistory = (BasicDBObject) toListObj.clone();

					if ((toDoListItem.equalsIgnoreCase("TEE(Disc)") || toDoListItem.equalsIgnoreCase("TEE(Report)"))
							&& needToObtain.equalsIgnoreCase("checked") && teeHistory.equals(new BasicDBObject()))
						teeHistory = (BasicDBObject) toListObj.clone();

					if ((toDoListItem.equalsIgnoreCase("Angiography(Disc)")
							|| toDoListItem.equalsIgnoreCase("Angiography(Report)")
							) && needToObtain.equalsIgnoreCase("checked") && angiographyHistory.equals(new BasicDBObject()))
						angiographyHistory = (BasicDBObject) toListObj.clone();

					if (toDoListItem.equalsIgnoreCase("Carotid Ultrasound") && 
							 needToObtain.equalsIgnoreCase("checked") && carotidUltrasoundHistory.equals(new BasicDBObject()))
						carotidUltrasoundHistory = (BasicDBObject) toListObj.clone();
					if (toDoListItem.equalsIgnoreCase("Full PFTs") && 
							 needToObtain.equalsIgnoreCase("checked") && PFTHistory.equals(new BasicDBObject()))
							PFTHistory = (BasicDBObject) toListObj.clone();


				}

			}

			// Grid rows are matched by their own names, which differ from the history names, for
			// example "Echo/TEE" collects both Echo and TEE history.
			if (checkListGrid.size() > 0) {

				for (int i = 0; i < checkListGrid.size(); i++) {
					DBObject checkListObj = (DBObject) checkListGrid.get(i);
					String item = (String) checkListObj.get("items");
					// Both Echo and TEE history land in this one row; the three cases below decide
					// which of them make up its notes.
					if (item.equalsIgnoreCase("Echo/TEE")) {
						
						String echoResult = "",teeResult = "";

						if (!echoHistory.equals(new BasicDBObject())) {
							// Each history row needs dateOfLastStudy, notes and
							// locationOfLatestStudy. An empty value is shown as "NA", for example
							// "Item : TEE(Report), Date : NA, Location : NA, Note : NA". A missing
							// key throws, and the method then returns the grid as updated so far.
							String dateOfLastStudyEcho = echoHistory.getString("dateOfLastStudy").equals("")? "NA":echoHistory.getString("dateOfLastStudy");
							String notesEcho = echoHistory.getString("notes").equals("")?"NA":echoHistory.getString("notes");
							String locationOfLatestStudyEcho = echoHistory.getString("locationOfLatestStudy").equals("")?"NA":echoHistory.getString("locationOfLatestStudy");
							echoResult = echoResult + "Item : " + echoHistory.getString("items") + ", Date : " + dateOfLastStudyEcho
									+ ", Location : " + locationOfLatestStudyEcho
									+ ", Note : " + notesEcho;
						}

						if (!teeHistory.equals(new BasicDBObject())) {
							String dateOfLastStudyTee = teeHistory.getString("dateOfLastStudy").equals("")?"NA":teeHistory.getString("dateOfLastStudy");
							String notesTee = teeHistory.getString("notes").equals("")?"NA":teeHistory.getString("notes");
							String locationOfLatestStudyTee = teeHistory.getString("locationOfLatestStudy").equals("")?"NA":teeHistory.getString("locationOfLatestStudy");
							teeResult = teeResult + "Item : " + teeHistory.getString("items") + ", Date : " + dateOfLastStudyTee
									+ ", Location : " + locationOfLatestStudyTee 
									+ ", Note : " + notesTee;
						}

						
							// Rows with no matching history keep their existing notes and
							// needToObtain values.
							if (!echoHistory.equals(new BasicDBObject()) && !teeHistory.equals(new BasicDBObject())) {
								StringBuffer res1 = new StringBuffer();
								// The two history lines are joined with a carriage return, for
								// example the Echo line, then \r, then the TEE line.
								res1.append(echoResult).append('\r').append(teeResult);
								checkListObj.put("notes", res1.toString());
								checkListObj.put("needToObtain", "checked");
							}else if (!echoHistory.equals(new BasicDBObject())) {
								checkListObj.put("notes", echoResult);
								checkListObj.put("needToObtain", "checked");
							}
							else if (!teeHistory.equals(new BasicDBObject())) {
								checkListObj.put("notes", teeResult);
								checkListObj.put("needToObtain", "checked");
							}
						
					}

					// The other four rows each take a single history line. Example: CT history
					// with item "CTA of Chest, Abd, Pelvis(Report)", an empty date, location "Lab"
					// and empty notes gives "Item : CTA of Chest, Abd, Pelvis(Report), Date : NA,
					// Location : Lab, Note : NA".
					if (item.equalsIgnoreCase("CTScan/CT angio")) {
						String ctResult = "";

						if (!cTScanHistory.equals(new BasicDBObject())) {
							String dateOfLastStudyCT = cTScanHistory.getString("dateOfLastStudy").equals("")?"NA":cTScanHistory.getString("dateOfLastStudy");
							String notesCT = cTScanHistory.getString("notes").equals("")?"NA":cTScanHistory.getString("notes");
							String locationOfLatestStudyCT = cTScanHistory.getString("locationOfLatestStudy").equals("")?"NA":cTScanHistory.getString("locationOfLatestStudy");

							ctResult = ctResult + "Item : " + cTScanHistory.getString("items") + ", Date : " + dateOfLastStudyCT
									+ ", Location : " + locationOfLatestStudyCT
									+ ", Note : " + notesCT;
							checkListObj.put("notes", ctResult);
							checkListObj.put("needToObtain", "checked");
						}

					}
					if (item.equalsIgnoreCase("Coronary angio")) {
						String angioResult = "";

						if (!angiographyHistory.equals(new BasicDBObject())) {
							
							String dateOfLastStudyAngio = angiographyHistory.getString("dateOfLastStudy").equals("")?"NA":angiographyHistory.getString("dateOfLastStudy");
							String notesAngio = angiographyHistory.getString("notes").equals("")?"NA":angiographyHistory.getString("notes");
							String locationOfLatestStudyAngio = angiographyHistory.getString("locationOfLatestStudy").equals("")?"NA":angiographyHistory.getString("locationOfLatestStudy");

							angioResult = angioResult + "Item : " + angiographyHistory.getString("items") + ", Date : " + dateOfLastStudyAngio
									+ ", Location : " + locationOfLatestStudyAngio
									+ ", Note : " + notesAngio;
							checkListObj.put("notes", angioResult);
							checkListObj.put("needToObtain", "checked");
						}

					}

					if (item.equalsIgnoreCase("Carotid study")) {
						
						if (!carotidUltrasoundHistory.equals(new BasicDBObject())) {
							String carotid = "";
							String dateOfLastStudyCarotid = carotidUltrasoundHistory.getString("dateOfLastStudy").equals("")?"NA":carotidUltrasoundHistory.getString("dateOfLastStudy");
							String notesCarotid = carotidUltrasoundHistory.getString("notes").equals("")?"NA":carotidUltrasoundHistory.getString("notes");
							String locationOfLatestStudyCarotid = carotidUltrasoundHistory.getString("locationOfLatestStudy").equals("")?"NA":carotidUltrasoundHistory.getString("locationOfLatestStudy");

							carotid = carotid + "Item : " + carotidUltrasoundHistory.getString("items") + ", Date : "
									+ dateOfLastStudyCarotid + ", Location : " + locationOfLatestStudyCarotid
									 + ", Note : " + notesCarotid;
							checkListObj.put("notes", carotid);
							checkListObj.put("needToObtain", "checked");
						}

					}
					if (item.equalsIgnoreCase("Pulmonary function test")) {
								
						if (!PFTHistory.equals(new BasicDBObject())) {
							
							String pft = "";
							String dateOfLastStudyPFT = PFTHistory.getString("dateOfLastStudy").equals("")?"NA":PFTHistory.getString("dateOfLastStudy");
							String notesPFT = PFTHistory.getString("notes").equals("")?"NA":PFTHistory.getString("notes");
							String locationOfLatestStudyPFT = PFTHistory.getString("locationOfLatestStudy").equals("")?"NA":PFTHistory.getString("locationOfLatestStudy");

							pft = pft + "Item : " + PFTHistory.getString("items") + ", Date : "
									+ dateOfLastStudyPFT + ", Location : " + locationOfLatestStudyPFT
									 + ", Note : " + notesPFT;
							checkListObj.put("notes", pft);
							checkListObj.put("needToObtain", "checked");
						}

					}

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

	/**
	 * Returns the non-trashed records for an MRN, newest first, that have at least one checklist
	 * row with an item from the given names whose needToObtain is "checked". No match, or an
	 * error, returns an empty list.
	 */
	public BasicDBList getLatestToDoListItemDetails(String mrnnumber, String[] toDoListItem) {
		// These are the same bundles whose grids buildAndUpdateCheckList merges through
		// updateCheckList, the ones where needToObtain is set from incoming ticks.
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
			// The item names are matched with $in, so each name must equal a stored items value
			// exactly, with the same case.
			itemSearch.put("items", new BasicDBObject("$in", toDoListItem));
			itemSearch.put("needToObtain", "checked");
			// $elemMatch requires the item name and the tick to be in the same row; a record with
			// one row holding the name and another holding the tick does not match.
			query.put("recentData.checkListGrid", new BasicDBObject("$elemMatch", itemSearch));

			// Only the grid is returned, so each result's recentData contains checkListGrid and
			// nothing else.
			projection.put("recentData.checkListGrid", 1);

			orderBy.put("modifiedOn", -1);

			String CollectionName = "thread";

			int start = 0, limit = 0;
			BasicDBList result = m_mongoMgr.find(query, projection, orderBy, start, limit, CollectionName,  new BasicDBList());

			// An empty result keeps the new empty list, so the caller's loop simply runs zero
			// times.
			if (result.size() > 0) {
				toDoListItemDetails = result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return toDoListItemDetails;
	}
}

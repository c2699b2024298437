/*
 * Handles admin lifecycle requests for deployed applications: deactivate, reactivate, delete, sync
 * to a chosen version and re-promote, plus scripts that add or remove a microservice and an
 * in-place JSON config edit. Five handlers share one pattern. Each sets the app's thread record to
 * deployStatus 0 in MongoDB and runs an external script named by a configuration property, passing
 * values as environment variables. It then writes a final deployStatus and prints a JSON reply to
 * the event's writer. Script inputs come from applog records found by parentId or appUrl, and
 * version data from thread_data snapshots. Sync and re-promote hand their script and YAML work to
 * the shared adminAppServices field, which must be configured through its setters before those
 * calls.
 */
package com.bramezo.customLanding.AdminApp;

import applicationLogger.LoggerManager;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCursor;
import com.bramezo.init.StartUpInitializer;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Properties;

import org.bson.Document;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Extends ServiceManager, which supplies the m_mongoMgr used for every find, update and insert
 * here; each public handler takes an ActionEvent and reads its request parameters from it.
 */
public class AdminAppCommonServices extends ServiceManager {

	/**
	 * Refers to the configuration properties loaded by the start-up initializer; every script path
	 * and S3 setting is read from it at call time, with an empty string when a key is absent.
	 */
	Properties bramezoConfigProp = StartUpInitializer.bramezoConfigProp;
	/**
	 * One instance per service object: sync and promote set name, purpose, config name, id, EFS
	 * values, subdomain and version on it and then call its script and YAML methods, so those
	 * values stay on it between requests.
	 */
	AdminAppServices adminAppServices = new AdminAppServices();
	/**
	 * Used as a raw prefix in front of the app name, with no separator added, so a value of /res/
	 * and app shop give /res/shop/template.yaml; an absent property leaves only the app-relative
	 * part.
	 */
	String pulledResourcePath = bramezoConfigProp.getProperty("partnerpPortal.pulledResourcePath") != null ? bramezoConfigProp.getProperty("partnerpPortal.pulledResourcePath") : "";

	/**
	 * Construction can throw because the superclass constructor is declared to throw.
	 */
	public AdminAppCommonServices() throws Exception {
		super();
	}

	/**
	 * Deactivates a spun-off app by running the configured inactive script against its namespace
	 * and YAML file. The record goes to deployStatus 0 before the script and to 2 when the script
	 * exits 0. On a non-zero exit or any exception it goes back to the deployStatus sent in the
	 * request, so the request must carry the value to restore.
	 */
	public void applicationInactive(ActionEvent event) throws IOException {
		System.out.println("curser landed in to applicationInactive method to inactive the application");
		LoggerManager.info("appAdmin_logger", "Curser landed on applicationInactive method  "+new Date());
		int spinnOffAppId = event.getInt("spinnOffAppId");
		// getString is checked first so a missing bundleId falls back to 2067 instead of being
		// parsed; every handler that reads bundleId from the request uses the same default.
		int bundleId = event.getString("bundleId") != null ? event.getInt("bundleId") : 2067;
		// deployStatus is only stored back on failure; it is not checked against any range.
		int deployStatus = event.getInt("deployStatus");
		System.out.println("spinnOffAppId ===>>" + spinnOffAppId + "      deployStatus=====>>>" + deployStatus+"bundleId====>>"+bundleId);
		// Selects only non-trashed records of this bundle whose recentData UID equals
		// spinnOffAppId; every later status write in this method rebuilds the same filter.
		DBObject match = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		update.append("recentData.deployStatus", 0);
		set.put("$set", update);
		// Writes 0 before any script work, so the record shows that value while the script runs;
		// each outcome branch below overwrites it.
		m_mongoMgr.update(match, set, false, true, "thread");
		BasicDBObject responseData = new BasicDBObject();
		// The script path comes from configuration; an absent key leaves an empty command string.
		String cmd = bramezoConfigProp.getProperty("partnerpPortal.appInactive_script") != null ? bramezoConfigProp.getProperty("partnerpPortal.appInactive_script") : "";

		ProcessBuilder pb = new ProcessBuilder(cmd);
		// The applog entry whose parentId is the app id holds the deployment values for the
		// script; missing fields become empty strings, which keeps null out of the ProcessBuilder
		// environment map, where nulls are rejected.
		BasicDBObject sourceApplicationDetailsThread = m_mongoMgr.findOne(new BasicDBObject("parentId", spinnOffAppId), "applog");
		String nameSpace = sourceApplicationDetailsThread.getString("nameSpace") != null ? sourceApplicationDetailsThread.getString("nameSpace") : "";
		String yamlFilePath = sourceApplicationDetailsThread.getString("yamlFilePath") != null ? sourceApplicationDetailsThread.getString("yamlFilePath") : "";
		System.out.println("nameSpace =======>>" + nameSpace + "       yamlFilePath=====>>>" + yamlFilePath);
		try {
			// The script reads its inputs from environment variables rather than command-line
			// arguments.
			pb.environment().put("nameSpace", nameSpace);
			pb.environment().put("yamlFilePath", yamlFilePath);
			// Merging stderr into stdout lets one read loop drain all script output, and the loop
			// finishes before waitFor so the child is not left blocked on a full pipe.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				System.out.println("line=====>>>" + line);
				LoggerManager.info("appAdmin_logger", line+"<<<<<========>>>"+new Date());
			}
			// waitFor runs only after the output stream reaches end of file, so the exit code is
			// taken once the script has closed its output.
			int exitCode = process.waitFor();
			LoggerManager.info("appAdmin_logger","*****exitCode After the inactive script execution***"+exitCode+new Date());
			System.out.println("exitCode :" + exitCode);
			// Exit code 0 is the only success case and stores 2; any other code restores the
			// status the caller sent.
			if (exitCode == 0) {
				DBObject match1 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
				BasicDBObject set1 = new BasicDBObject();
				BasicDBObject update1 = new BasicDBObject();
				update1.append("recentData.deployStatus", 2);
				set1.put("$set", update1);
				m_mongoMgr.update(match1, set1, false, true, "thread");
				responseData.append("Success", true);
			} else {
				DBObject match1 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
				BasicDBObject set1 = new BasicDBObject();
				BasicDBObject update1 = new BasicDBObject();
				update1.append("recentData.deployStatus", deployStatus);
				set1.put("$set", update1);
				m_mongoMgr.update(match1, set1, false, true, "thread");
				responseData.append("Success", false);
			}
		} catch (Exception e) {
			// Any failure starting or reading the script, including an interrupted wait, restores
			// the caller's deployStatus and reports Success false.
			DBObject match1 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
			BasicDBObject set1 = new BasicDBObject();
			BasicDBObject update1 = new BasicDBObject();
			update1.append("recentData.deployStatus", deployStatus);
			set1.put("$set", update1);
			m_mongoMgr.update(match1, set1, false, true, "thread");
			responseData.append("Success", false);
			e.printStackTrace();
		}
		// The reply is a JSON object with a Success flag, written on every path that gets this
		// far.
		event.getWriter().print(responseData.toString());
	}

	/**
	 * Reactivates an app by running the configured reactive script with only the applog
	 * yamlFilePath in its environment. It follows the same 0-then-final status sequence as
	 * deactivation, storing 1 when the script exits 0 and the caller's deployStatus otherwise.
	 */
	public void applicationReactive(ActionEvent event) throws IOException {
		System.out.println("curser landed in to applicationReactive method to re-active the application");
		LoggerManager.info("appAdmin_logger", "Curser landed on applicationReactive method  "+new Date());
		int spinnOffAppId = event.getInt("spinnOffAppId");
		int deployStatus = event.getInt("deployStatus");
		int bundleId = event.getString("bundleId") != null ? event.getInt("bundleId") : 2067;
		System.out.println("spinnOffAppId ===>>" + spinnOffAppId + "      deployStatus=====>>>" + deployStatus);
		DBObject match = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		update.append("recentData.deployStatus", 0);
		set.put("$set", update);
		// Writes 0 before the script runs; the outcome branches replace it.
		m_mongoMgr.update(match, set, false, true, "thread");
		BasicDBObject responseData = new BasicDBObject();

		String cmd = bramezoConfigProp.getProperty("partnerpPortal.appReactive_script") != null ? bramezoConfigProp.getProperty("partnerpPortal.appReactive_script") : "";
		System.out.println("cmd ====>>" + cmd);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// Same applog lookup by parentId as deactivation, but only the YAML path is taken from it.
		BasicDBObject sourceApplicationDetailsThread = m_mongoMgr.findOne(new BasicDBObject("parentId", spinnOffAppId), "applog");
		String yamlFilePath = sourceApplicationDetailsThread.getString("yamlFilePath") != null ? sourceApplicationDetailsThread.getString("yamlFilePath") : "";
		System.out.println("yamlFilePath=====>>>" + yamlFilePath);
		try {
			// Only yamlFilePath is passed here; the namespace is not part of this script's
			// environment.
			pb.environment().put("yamlFilePath", yamlFilePath);
			// Merged output lets the single loop below drain both streams before waitFor.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				System.out.println("line=====>>>" + line);
				LoggerManager.info("appAdmin_logger", line+"<<<<<========>>>"+new Date());
			}
			int exitCode = process.waitFor();
			LoggerManager.info("appAdmin_logger","*****exitCode After the reactive script execution***"+exitCode+new Date());
			System.out.println("exitCode :" + exitCode);
			// Success stores deployStatus 1, the value the delete cascade later filters on when it
			// collects dependent apps.
			if (exitCode == 0) {
				DBObject match1 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
				BasicDBObject set1 = new BasicDBObject();
				BasicDBObject update1 = new BasicDBObject();
				update1.append("recentData.deployStatus", 1);
				set1.put("$set", update1);
				m_mongoMgr.update(match1, set1, false, true, "thread");
				responseData.append("Success", true);
			} else {
				DBObject match1 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
				BasicDBObject set1 = new BasicDBObject();
				BasicDBObject update1 = new BasicDBObject();
				update1.append("recentData.deployStatus", deployStatus);
				set1.put("$set", update1);
				m_mongoMgr.update(match1, set1, false, true, "thread");
				responseData.append("Success", true);
				responseData.append("Success", false);
			}
		} catch (Exception e) {
			// Any exception restores the caller's deployStatus and reports Success false.
			DBObject match1 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
			BasicDBObject set1 = new BasicDBObject();
			BasicDBObject update1 = new BasicDBObject();
			update1.append("recentData.deployStatus", deployStatus);
			set1.put("$set", update1);
			m_mongoMgr.update(match1, set1, false, true, "thread");
			responseData.append("Success", false);
			e.printStackTrace();
		}
		// Prints the JSON reply on every path that gets this far.
		event.getWriter().print(responseData.toString());
	}

	/**
	 * Deletes a deployed app by running the configured delete script with ten environment values
	 * taken from the applog record, the base app and the request. On success it frees the app's
	 * config mapping and trashes its thread record. When the base app's first product line is
	 * CustomerPortal, a background thread then deletes every active app linked to it through
	 * cpSourceSpinoffId, by calling this method once per match.
	 */
	public void applicationDelete(ActionEvent event) throws IOException {
		System.out.println("curser landed in to applicationDelete method to delete applications");
		LoggerManager.info("appAdmin_logger", "Curser landed on applicationDelete method  "+new Date());
		// sourceConf_id identifies the base app record in bundle 2097 that supplies the product
		// line and app name.
		int sourceConf_id = event.getInt("sourceConf_id");
		int spinnOffAppId = event.getInt("spinnOffAppId");
		int deployStatus = event.getInt("deployStatus");
		int bundleId = event.getString("bundleId") != null ? event.getInt("bundleId") : 2067;
		BasicDBObject responseData = new BasicDBObject();
		System.out.println("spinnOffAppId ===>>" + spinnOffAppId + "      deployStatus=====>>>" + deployStatus+"    bundleId=====>"+bundleId+"    sourceConf_id=====>"+sourceConf_id);
		DBObject match = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		update.append("recentData.deployStatus", 0);
		set.put("$set", update);
		// Writes 0 before the script runs; the outcome branches replace it.
		m_mongoMgr.update(match, set, false, true, "thread");

		// The delete script path comes from configuration; an absent key leaves an empty command.
		String cmd = bramezoConfigProp.getProperty("partnerpPortal.appDelete_script") != null ? bramezoConfigProp.getProperty("partnerpPortal.appDelete_script") : "";
		ProcessBuilder pb = new ProcessBuilder(cmd);
		BasicDBObject sourceApplicationDetailsThread = m_mongoMgr.findOne(new BasicDBObject("parentId", spinnOffAppId), "applog");
		String yamlFilePath = sourceApplicationDetailsThread.getString("yamlFilePath") != null ? sourceApplicationDetailsThread.getString("yamlFilePath") : "";
		// appConfigName is read here because it is the key used to release the mapping record
		// after a successful delete.
		String appConfigName = sourceApplicationDetailsThread.getString("appConfigName") != null ? sourceApplicationDetailsThread.getString("appConfigName") : "";
		String nameSpace = sourceApplicationDetailsThread.getString("nameSpace") != null ? sourceApplicationDetailsThread.getString("nameSpace") : "";
		String efsFolderPath = sourceApplicationDetailsThread.getString("efsFolderPath") != null ? sourceApplicationDetailsThread.getString("efsFolderPath") : "";
		String resourcesPath = sourceApplicationDetailsThread.getString("resourcesPath") != null ? sourceApplicationDetailsThread.getString("resourcesPath") : "";
		String subdomain = sourceApplicationDetailsThread.getString("subdomain") != null ? sourceApplicationDetailsThread.getString("subdomain") : "";
		String efsId = sourceApplicationDetailsThread.getString("efsId") != null ? sourceApplicationDetailsThread.getString("efsId") : "";
		String logger_file_name = sourceApplicationDetailsThread.getString("logger_file_name") != null ? sourceApplicationDetailsThread.getString("logger_file_name") : "";
		// Fetching the baseApp/product line name passed to the delete script
		BasicDBObject baseAppllicationThread = m_mongoMgr.findOne(new BasicDBObject("id",sourceConf_id).append("bundleId", 2097), "thread");
		// A missing recentData becomes an empty object, but Product_Line must still be a non-empty
		// list, since its first entry builds baseline_app and later decides the CustomerPortal
		// cascade.
		BasicDBObject baseAppllicationThreadRecentData = baseAppllicationThread.get("recentData") != null ? (BasicDBObject)baseAppllicationThread.get("recentData") : new BasicDBObject();
		BasicDBList productLine = (BasicDBList)baseAppllicationThreadRecentData.get("Product_Line");
		// Joins the first product line entry and App_Name with a slash, e.g. Product_Line
		// [CustomerPortal] and App_Name Billing give CustomerPortal/Billing.
		String baseline_app = productLine.get(0)+"/"+baseAppllicationThreadRecentData.get("App_Name");
		System.out.println("baseline_app===>>>"+baseline_app);
		System.out.println("nameSpace =======>>" + nameSpace + "       yamlFilePath=====>>>" + yamlFilePath+"        efsFolderPath=======>>>"+efsFolderPath);
		try {
			pb.environment().put("yamlFilePath", yamlFilePath);
			pb.environment().put("nameSpace", nameSpace);
			pb.environment().put("efsFolderPath", efsFolderPath);
			pb.environment().put("resourcesPath", resourcesPath);
			pb.environment().put("subdomain", subdomain);
			pb.environment().put("baseline_app", baseline_app);
			pb.environment().put("efsId", efsId);
			// Numeric values are converted to strings because environment entries are strings.
			pb.environment().put("spinnOffAppId", Integer.toString(spinnOffAppId));
			pb.environment().put("logger_file_name", logger_file_name);
			pb.environment().put("bundleId", String.valueOf(bundleId));
			// Merged output lets the single loop below drain both streams before waitFor.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				System.out.println("line=====>>>" + line);
				LoggerManager.info("appAdmin_logger", line+"<<<<<========>>>"+new Date());
			}
			int exitCode = process.waitFor();
			LoggerManager.info("appAdmin_logger","*****exitCode After the delete script execution***"+exitCode+new Date());
			System.out.println("exitCode :" + exitCode);
			if (exitCode == 0) {
				// updating status in appConfigMapping
				DBObject match1 = new BasicDBObject().append("bundleId",2077).append("recentData.appConfigName",appConfigName).append("isTrash", false);
				BasicDBObject set1 = new BasicDBObject();
				BasicDBObject update1 = new BasicDBObject().append("recentData.status", "Available");
				set1.put("$set", update1);
				// Matches by appConfigName within bundle 2077 and releases the mapping by setting
				// its status to Available.
				m_mongoMgr.update(match1, set1, false, true,"appConfigMapping");

				DBObject match_2067 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
				BasicDBObject set_2067 = new BasicDBObject();
				BasicDBObject update_2067 = new BasicDBObject();
				// Trashing sets isTrash true together with deployStatus 3; every thread-record
				// update in this class filters on isTrash false, so later status writes for this
				// id no longer match the record.
				update_2067.append("isTrash", true).append("recentData.deployStatus", 3);
				set_2067.put("$set", update_2067);
				m_mongoMgr.update(match_2067, set_2067, false, true, "thread");

				responseData.append("Success", true);
			} else {
				// A non-zero exit leaves the record untrashed and restores the caller's
				// deployStatus.
				DBObject match1 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
				BasicDBObject set1 = new BasicDBObject();
				BasicDBObject update1 = new BasicDBObject();
				update1.append("recentData.deployStatus", deployStatus);
				set1.put("$set", update1);
				m_mongoMgr.update(match1, set1, false, true, "thread");
				responseData.append("Success", false);
			}
		} catch (Exception e) {
			// Any exception restores the caller's deployStatus and reports Success false, leaving
			// the mapping untouched.
			DBObject match1 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
			BasicDBObject set1 = new BasicDBObject();
			BasicDBObject update1 = new BasicDBObject();
			update1.append("recentData.deployStatus", deployStatus);
			set1.put("$set", update1);
			m_mongoMgr.update(match1, set1, false, true, "thread");
			responseData.append("Success", false);
			e.printStackTrace();
		}
		// code block to delete customer portal apps
		if( productLine.get(0).toString().equalsIgnoreCase("CustomerPortal")) {
			// A separate thread keeps the request from waiting on the dependent deletes; the reply
			// below is written without joining it.
			new Thread(new Runnable() {
				@Override
				public void run() {  
					// Dependents are apps in bundle 2067 whose cpSourceSpinoffId is this app's id
					// and whose deployStatus is 1; no isTrash condition is applied to this lookup.
					DBObject match_appConfig = new BasicDBObject().append("bundleId",2067).append("recentData.cpSourceSpinoffId",spinnOffAppId).append("recentData.deployStatus", 1);
					System.out.println("match_appConfig ======>>"+match_appConfig);
					MongoCursor m_cursor=null;
					BasicDBObject childAppThreadRecentData_2067 = new BasicDBObject();
					Document srcRuleDoc = new Document();
					BasicDBObject srcRuleObj = new BasicDBObject();
					// Sorted by UID ascending, so dependents are deleted in id order.
					BasicDBObject orderBy = new BasicDBObject("recentData.bramezoUID",1);
					m_cursor=m_mongoMgr.findAll(match_appConfig, new BasicDBObject(),orderBy,0,0,"thread",new BasicDBList());
					while (m_cursor.hasNext()) {
						srcRuleDoc = (Document) m_cursor.next();
						// Each driver Document is turned into JSON and parsed into a BasicDBObject
						// so its recentData can be read with the legacy getters.
						srcRuleObj = BasicDBObject.parse(srcRuleDoc.toJson());
						childAppThreadRecentData_2067 = (BasicDBObject) srcRuleObj.get("recentData");
						// The same event object is reused: its parameters are overwritten with the
						// dependent's UID, base config id, current status and bundleId before each
						// nested call, so the nested applicationDelete reads the dependent's
						// values and not the original request's.
						event.setParameter("spinnOffAppId", Integer.toString(childAppThreadRecentData_2067.getInt("bramezoUID")));
						event.setParameter("sourceConf_id",	Integer.toString(childAppThreadRecentData_2067.getInt("sourceConf_id")));
						event.setParameter("deployStatus", Integer.toString(childAppThreadRecentData_2067.getInt("deployStatus")));
						// bundleId is copied from the dependent's own recentData, so the nested
						// call's status filters use that bundle.
						event.setParameter("bundleId", childAppThreadRecentData_2067.getString("bundleId"));
						try {
							// Each nested call repeats the whole flow, including its own cascade
							// if its base app's first product line is also CustomerPortal, and
							// writes a reply only when its bundleId is 2066.
							applicationDelete(event);
						} catch (IOException ex) {
							System.out.println(ex.toString());
						}
					}
				}
			}).start();
		}
		// Only calls with bundleId 2066 write a reply; calls for any other bundle, including the
		// default 2067, finish without writing to the response.
		if(bundleId == 2066) {
			event.getWriter().print(responseData.toString());
		}
	}

	/**
	 * Moves a spun-off app to the version chosen in versionSeletedToSync. It merges the base app
	 * record with the image list of that version's thread_data snapshot and runs the sync script.
	 * It then regenerates the app's YAML from its template and runs the EFS movement script. Every
	 * outcome inside the try/catch restores the caller's deployStatus, and currentversion is set
	 * only when both scripts exit 0.
	 */
	public void syncApplication(ActionEvent event) throws Exception {
		BasicDBObject responseData = new BasicDBObject();
		System.out.println("curser landed in to syncApplication method to sync the application");
		LoggerManager.info("appAdmin_logger", "Curser landed on syncApplication method  "+new Date());
		int spinnOffAppId = event.getInt("spinnOffAppId");
		int deployStatus = event.getInt("deployStatus");
		int bundleId = event.getString("bundleId") != null ? event.getInt("bundleId") : 2067;
		// The subdomain comes from the request here, while promotion reads it from the destination
		// record.
		String subDomain = event.getString("subdomain") != null ? event.getString("subdomain") : "";
		String versionSeletedToSync=event.getParameter("versionSeletedToSync") != null?event.getParameter("versionSeletedToSync") : "";
		// The selected version is set on the shared AdminAppServices at the start, ahead of its
		// script and YAML calls.
		adminAppServices.setVersionSeletedToSync(versionSeletedToSync);
		System.out.println("spinnOffAppId ===>>>" + spinnOffAppId + "     :deployStatus===>>" +deployStatus);
		DBObject match = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
		BasicDBObject set = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		update.append("recentData.deployStatus", 0);
		set.put("$set", update);
		// Writes 0 before the lookups and scripts; every outcome below replaces it.
		m_mongoMgr.update(match, set, false, true, "thread");		
		try {
			// The app's thread record is found by its id field using the same number that the
			// status filters match against the recentData UID.
			BasicDBObject spinnedOffApplicationDetailsThread = m_mongoMgr.findOne(new BasicDBObject("id", spinnOffAppId), "thread");
			BasicDBObject spinnedOffApplicationDetailsThreadRecentData = (BasicDBObject) spinnedOffApplicationDetailsThread.get("recentData");
			String appName = spinnedOffApplicationDetailsThreadRecentData.getString("appName");
			// The cast to int needs sourceConf_id stored as a 32-bit integer; it names the base
			// app in bundle 2097.
			int sourceConf_id = (int) spinnedOffApplicationDetailsThreadRecentData.get("sourceConf_id");
			String appConfigName = spinnedOffApplicationDetailsThreadRecentData.getString("appConfigName");
			String appPurpose = spinnedOffApplicationDetailsThreadRecentData.getString("appPurpose") != null ? spinnedOffApplicationDetailsThreadRecentData.getString("appPurpose") : "";
			// The base app is found by UID inside bundle 2097, and its App_Name keys the version
			// snapshot lookup below.
			BasicDBObject match1 = new BasicDBObject("bundleId", 2097).append("recentData.bramezoUID",sourceConf_id);
			BasicDBObject baseAppMetaDataThread = m_mongoMgr.findOne(match1, "thread");
			BasicDBObject baseAppMetaDataThreadRecentData = (BasicDBObject) baseAppMetaDataThread.get("recentData");
			String baseAppName = baseAppMetaDataThreadRecentData.getString("App_Name");
			System.out.println("baseAppName=====>>>"+baseAppName);
			// Fetching recent data from thread data collection 
			BasicDBObject match_threadData = new BasicDBObject().append("bundleId", 2097).append("newRecentData.App_Name",baseAppName).append("newRecentData.App_Version",versionSeletedToSync);
			// thread_data snapshots keep a version's data under newRecentData; the first match on
			// App_Name and the selected App_Version supplies the image list for that version.
			BasicDBObject baseAppMetaDataThread_data = m_mongoMgr.findOne(new BasicDBObject("bundleId", 2097).append("newRecentData.App_Name",baseAppName).append("newRecentData.App_Version",versionSeletedToSync), "thread_data");
			BasicDBObject thread_data_recentData =  (BasicDBObject) baseAppMetaDataThread_data.get("newRecentData");
			// A snapshot without App_ImageFile gives an empty list, which replaces the base app's
			// current image list rather than leaving it in place.
			BasicDBList App_ImageFile_thread_data = (BasicDBList) thread_data_recentData.get("App_ImageFile") != null ? (BasicDBList) thread_data_recentData.get("App_ImageFile") : new BasicDBList();
			// The base record is changed only in memory: recentData gets the snapshot images and
			// the record gets versionSelectedToSync, and this merged object, not the stored one,
			// is what createDynamicYaml receives.
			baseAppMetaDataThreadRecentData.put("App_ImageFile", App_ImageFile_thread_data);
			baseAppMetaDataThread.put("recentData",baseAppMetaDataThreadRecentData);
			baseAppMetaDataThread.append("versionSelectedToSync",versionSeletedToSync);
			System.out.println("baseAppMetaDataThread ===>>" +baseAppMetaDataThread);
			// Template path from the configured prefix, e.g. /res/ and app shop give
			// /res/shop/template.yaml.
			String yamlTemplateFilePath   = pulledResourcePath+appName +"/template.yaml"; 
			// The appConfigMapping record named by the app's appConfigName supplies the EFS folder
			// and id, and is also passed whole to the YAML builder.
			BasicDBObject appConfigObject = m_mongoMgr.findOne(new BasicDBObject("recentData.appConfigName", appConfigName),"appConfigMapping");
			System.out.println("appConfigObject =====>>>" + appConfigObject);
			BasicDBObject appConfigObjectRecentData = (BasicDBObject) appConfigObject.get("recentData");
			// Missing EFS values become empty strings before being set on AdminAppServices.
			String efsFolderPath = appConfigObjectRecentData.getString("efsFolderPath") != null ? appConfigObjectRecentData.getString("efsFolderPath") : "";
			String efsId = appConfigObjectRecentData.getString("efsId") != null ? appConfigObjectRecentData.getString("efsId") : "";
			adminAppServices.setApplicationName(appName);
			adminAppServices.setAppPurpose(appPurpose);
			adminAppServices.setAppConfigName(appConfigName);
			adminAppServices.setId(spinnOffAppId);
			adminAppServices.setEfsFolderPath(efsFolderPath);
			adminAppServices.setEfsId(efsId);
			adminAppServices.setSubdomain(subDomain);
			System.out.println("Sync Step ====>>2");
			String syncAppScriptPath = bramezoConfigProp.getProperty("partnerpPortal.syncAppScriptPath") != null ? bramezoConfigProp.getProperty("partnerpPortal.syncAppScriptPath") : "";
			// The sync script runs through AdminAppServices with the values set just above; its
			// exit code gates the YAML and EFS steps.
			int exitcodeOfSyncAppScriptPath = adminAppServices.runBuildScript(syncAppScriptPath);
			System.out.println("exitcodeOfsyncAppScriptPath from step2====>>" + exitcodeOfSyncAppScriptPath);
			// Starting at 1 makes a failed first script also take the failure branch of the second
			// check below.
			int exitcodeOfSyncAppScriptEfsMovementPath = 1;
			if (exitcodeOfSyncAppScriptPath == 0) {
				System.out.println("Sync Step ====>>3");
				// The YAML is regenerated only after the sync script exits 0, and before the EFS
				// movement script runs.
				adminAppServices.createDynamicYaml(yamlTemplateFilePath, baseAppMetaDataThread, appConfigObject);
				System.out.println("Sync Step ====>>4");
				String syncAppScriptEfsMovementPath = bramezoConfigProp.getProperty("partnerpPortal.syncAppScriptEfsMovementPath") != null ? bramezoConfigProp.getProperty("partnerpPortal.syncAppScriptEfsMovementPath") : "";
				// The EFS movement script's exit code decides the final outcome and whether
				// currentversion changes.
				exitcodeOfSyncAppScriptEfsMovementPath = adminAppServices.runBuildScript(syncAppScriptEfsMovementPath);
			}else {
				responseData.append("success", false);
				DBObject match_false = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
				BasicDBObject set1 = new BasicDBObject();
				BasicDBObject update1 = new BasicDBObject();
				update1.append("recentData.deployStatus", deployStatus);
				set1.put("$set", update1);
				m_mongoMgr.update(match_false, set1, false, true, "thread");
				responseData.append("success", false);
			}
			System.out.println("exitcodeOfsyncAppScriptPath from step4====>>" + exitcodeOfSyncAppScriptEfsMovementPath);
			// Both scripts exited 0: the caller's deployStatus comes back and currentversion
			// records the synced version.
			if (exitcodeOfSyncAppScriptEfsMovementPath == 0) {
				// updating the status and version of the synced app 
				responseData.append("success", true);
				DBObject match_2067 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
				BasicDBObject set1 = new BasicDBObject();
				BasicDBObject update1 = new BasicDBObject();
				update1.append("recentData.deployStatus", deployStatus);
				update1.append("recentData.currentversion",versionSeletedToSync);
				set1.put("$set", update1);
				m_mongoMgr.update(match_2067, set1, false, true, "thread");
			}else {
				responseData.append("success", false);
				DBObject match_false = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
				BasicDBObject set1 = new BasicDBObject();
				BasicDBObject update1 = new BasicDBObject();
				update1.append("recentData.deployStatus", deployStatus);
				set1.put("$set", update1);
				m_mongoMgr.update(match_false, set1, false, true, "thread");
				responseData.append("success", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, from a lookup, a cast or a script call, restores the caller's
			// deployStatus and reports failure.
			DBObject match1 = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
			BasicDBObject set1 = new BasicDBObject();
			BasicDBObject update1 = new BasicDBObject();
			update1.append("recentData.deployStatus", deployStatus);
			set1.put("$set", update1);
			m_mongoMgr.update(match1, set1, false, true, "thread");
			responseData.append("success", false);
		}

		// The reply uses a lowercase success key, unlike the Success key of the deactivate,
		// reactivate and delete handlers.
		event.getWriter().print(responseData.toString());
	}

	/**
	 * Re-promotes a destination app (destappId) using the base app of a source app (spinnOffAppId)
	 * at the selected version. It marks the destination 0, configures AdminAppServices from the
	 * destination's records and builds the merged base-app object with that version's images, as
	 * sync does. It then runs the clean script, regenerates the YAML, and runs the re-promote
	 * script only if the clean exited 0. The destination's prior deployStatus is written back on
	 * each outcome, and success is true only when both scripts exit 0.
	 */
	public void promotePromotedApplication(ActionEvent event) throws IOException {
		LoggerManager.info("appAdmin_logger", "Landed in promote apps that already promoted through promotePromotedApplication method "+new Date());
		System.out.println("Landed in promote apps that already promoted through promotePromotedApplication method");
		BasicDBObject responseData = new BasicDBObject();
		String versionSeletedToSync = event.getString("versionSeletedToSync");
		int destappId = event.getInt("destappId");		
		int bundleId = event.getString("bundleId") != null ? event.getInt("bundleId") : 2067;	
		int spinnOffAppId_source =  event.getInt("spinnOffAppId");
		adminAppServices.setVersionSeletedToSync(versionSeletedToSync);
		System.out.println(" souce app details as : spinnOffAppId_source---> : "+spinnOffAppId_source+"versionSeletedToSync--->"+versionSeletedToSync+"  :destappId--->"+destappId);
		try {
			BasicDBObject destinationApplicationDetailsThread = m_mongoMgr.findOne(new BasicDBObject("id", destappId), "thread");
			BasicDBObject destinationApplicationDetailsThreadRecentData = (BasicDBObject) destinationApplicationDetailsThread.get("recentData");	
			String subDomain = destinationApplicationDetailsThreadRecentData.getString("subdomain"); 
			// The destination's UID and deployStatus are read before its status is set to 0, so
			// deployStatus holds the value to restore afterwards.
			int spinnOffAppId = destinationApplicationDetailsThreadRecentData.getInt("bramezoUID");
			int deployStatus = destinationApplicationDetailsThreadRecentData.getInt("deployStatus");
			String appName = destinationApplicationDetailsThreadRecentData.getString("appName");
			String appPurpose = destinationApplicationDetailsThreadRecentData.getString("appPurpose");
			String appConfigName =  destinationApplicationDetailsThreadRecentData.getString("appConfigName");
			// The source app contributes only its sourceConf_id, which selects the base app whose
			// metadata and version images are used.
			BasicDBObject sourceApplicationDetailsThread = m_mongoMgr.findOne(new BasicDBObject("id", spinnOffAppId_source), "thread");
			BasicDBObject sourceApplicationDetailsThreadRecentData =  (BasicDBObject) sourceApplicationDetailsThread.get("recentData"); 
			int sourceConf_id =  (int)sourceApplicationDetailsThreadRecentData.get("sourceConf_id");
			System.out.println("sourceConf_id of source app : "+sourceConf_id);
			System.out.println("Destination application appName :"+appName+"appPurpose : "+appPurpose+"in loading ...");
			// Status updates target the destination's UID, combined with the bundleId from the
			// request.
			DBObject match_yaml = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
			BasicDBObject set = new BasicDBObject();
			BasicDBObject update = new BasicDBObject();
			update.append("recentData.deployStatus", 0);
			set.put("$set", update);
			m_mongoMgr.update(match_yaml, set, false, true, "thread");
			// All AdminAppServices settings from here on come from the destination app and its
			// config mapping.
			adminAppServices.setApplicationName(appName);
			adminAppServices.setAppPurpose(appPurpose);
			BasicDBObject appConfigObject = m_mongoMgr.findOne(new BasicDBObject("recentData.appConfigName", appConfigName),"appConfigMapping");
			System.out.println("appConfigObject of destinatin app =====>>>" + appConfigObject);
			BasicDBObject appConfigObjectRecentData = (BasicDBObject) appConfigObject.get("recentData");
			String efsFolderPath = appConfigObjectRecentData.getString("efsFolderPath") != null ? appConfigObjectRecentData.getString("efsFolderPath") : "";
			String efsId = appConfigObjectRecentData.getString("efsId") != null ? appConfigObjectRecentData.getString("efsId") : "";
			System.out.println("Destination application config details efsFolderPath:"+efsFolderPath+"efsId : "+efsId);
			adminAppServices.setAppConfigName(appConfigName);
			adminAppServices.setId(spinnOffAppId);
			adminAppServices.setEfsFolderPath(efsFolderPath);
			adminAppServices.setEfsId(efsId);
			System.out.println("=====--------------------subDomain> "+subDomain);
			adminAppServices.setSubdomain(subDomain);
			// Code block to update yaml for destination clusters
			System.out.println("============================ exiting destination app yaml file update =========================================");
			// The template path is built from the destination's appName with the same prefix rule
			// as sync.
			String yamlTemplateFilePath   = pulledResourcePath+appName +"/template.yaml"; 
			BasicDBObject match_baseApp = new BasicDBObject("bundleId",2097).append("recentData.bramezoUID",sourceConf_id);
			BasicDBObject baseAppMetaDataThread = m_mongoMgr.findOne(match_baseApp, "thread");
			BasicDBObject baseAppMetaDataThreadRecentData = (BasicDBObject) baseAppMetaDataThread.get("recentData");
			String baseAppName = baseAppMetaDataThreadRecentData.getString("App_Name");
			System.out.println("baseAppName=====>>>"+baseAppName);
			// updating the Image Versiom -- getting App_ImageFile details from thread_data
			BasicDBObject baseAppMetaDataThread_data = m_mongoMgr.findOne(new BasicDBObject("bundleId", 2097).append("newRecentData.App_Name",baseAppName).append("newRecentData.App_Version",versionSeletedToSync), "thread_data");
			BasicDBObject thread_data__baseapp_recentData = (BasicDBObject) baseAppMetaDataThread_data.get("newRecentData");
			BasicDBList App_ImageFile_thread_data = (BasicDBList) thread_data__baseapp_recentData.get("App_ImageFile")!= null ? (BasicDBList) thread_data__baseapp_recentData.get("App_ImageFile") : new BasicDBList();
			baseAppMetaDataThreadRecentData.put("App_ImageFile", App_ImageFile_thread_data);
			baseAppMetaDataThread.put("recentData",baseAppMetaDataThreadRecentData);
			baseAppMetaDataThread.append("versionSelectedToSync",versionSeletedToSync);
			System.out.println("baseAppMetaDataThread ===>>" +baseAppMetaDataThread);
			// The clean script runs first through AdminAppServices with the destination values set
			// above.
			String repromote_clean = bramezoConfigProp.getProperty("partnerpPortal.repromote_clean") != null ? bramezoConfigProp.getProperty("partnerpPortal.repromote_clean") : "";
			int exitcodeOfrepromote_clean = adminAppServices.runBuildScript(repromote_clean);
			System.out.println("exitcodeOfexitcodeOfrepromote_clean ====>>" + exitcodeOfrepromote_clean);
			System.out.println("yaml generation datas : yamlTemplateFilePath : "+yamlTemplateFilePath+"/n ---baseAppMetaDataThread :"+baseAppMetaDataThread+"/n ---appConfigObject : "+appConfigObject);
			// The YAML is regenerated even when the clean script fails, because this call comes
			// before the exit code check.
			adminAppServices.createDynamicYaml(yamlTemplateFilePath, baseAppMetaDataThread, appConfigObject);			
			if(exitcodeOfrepromote_clean == 0) {
				String rePromoteScriptPath = bramezoConfigProp.getProperty("partnerpPortal.rePromoteScriptPath") != null ? bramezoConfigProp.getProperty("partnerpPortal.rePromoteScriptPath") : "";
				System.out.println("<==== Script executed ====>> "+rePromoteScriptPath);
				// The re-promote script runs only after the clean script exits 0, using the same
				// AdminAppServices configuration.
				int exitcodeOfrePromoteScriptPath = adminAppServices.runBuildScript(rePromoteScriptPath);
				System.out.println("exitcodeOfrePromoteScriptPath ====>> "+exitcodeOfrePromoteScriptPath);
				if(exitcodeOfrePromoteScriptPath == 0) {
					System.out.println("script implimented successfully");
					DBObject match_true =  new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
					// set and update are the objects used for the earlier 0 write; appending
					// deployStatus again replaces that key, so the same $set now stores the
					// restored status.
					update.append("recentData.deployStatus", deployStatus);
					set.put("$set", update);
					m_mongoMgr.update(match_true, set, false, true, "thread");
					responseData.append("success", true);
				}else {
					DBObject match_false =  new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
					update.append("recentData.deployStatus", deployStatus);
					set.put("$set", update);
					m_mongoMgr.update(match_false, set, false, true, "thread");
					responseData.append("success", false);
				}
			}else {
				// A failed clean skips the re-promote script and restores the prior status.
				DBObject match_false = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
				update.append("recentData.deployStatus", deployStatus);
				set.put("$set", update);
				m_mongoMgr.update(match_false, set, false, true, "thread");
				responseData.append("success", false);
			}
		}catch (Exception e) {
			e.printStackTrace();
			// Variables from the try block are out of scope here, so the destination record is
			// read again to get its UID and deployStatus for the restore.
			BasicDBObject destinationApplicationDetailsThread = m_mongoMgr.findOne(new BasicDBObject("id", destappId), "thread");
			BasicDBObject destinationApplicationDetailsThreadRecentData = (BasicDBObject) destinationApplicationDetailsThread.get("recentData");	
			int spinnOffAppId = destinationApplicationDetailsThreadRecentData.getInt("bramezoUID");
			int deployStatus = destinationApplicationDetailsThreadRecentData.getInt("deployStatus");
			DBObject match = new BasicDBObject().append("bundleId",bundleId).append("recentData.bramezoUID",spinnOffAppId).append("isTrash", false);
			BasicDBObject set = new BasicDBObject();
			BasicDBObject update = new BasicDBObject();
			update.append("recentData.deployStatus", deployStatus);
			set.put("$set", update);
			m_mongoMgr.update(match, set, false, true, "thread");
			responseData.append("success", false);
		}

		event.getWriter().print(responseData.toString());
	}

	/**
	 * Parses the whole file as one JSON object; read failures surface as UncheckedIOException from
	 * the helper.
	 */
	public static BasicDBObject readJsonFile(String filePathResulted) {
		BasicDBObject resultObject = new BasicDBObject();
		String jsonString = readJsonFromFile(filePathResulted);
		BasicDBObject resultantObject = new BasicDBObject();
		resultObject = BasicDBObject.parse(jsonString);
		System.out.println("resultObject===>>>" + resultObject);
		return resultObject;
	}

	/**
	 * Concatenates the file's lines without separators, reading with the platform default charset;
	 * JSON whitespace is not significant, so dropping the newlines keeps the text parseable.
	 */
	private static String readJsonFromFile(String filePath) {
		StringBuilder jsonString = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
			String line;
			while ((line = br.readLine()) != null) {
				jsonString.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Wrapping the IOException means callers need no throws clause and still get a failure
			// instead of partial text.
			throw new UncheckedIOException(e);
		}
		return jsonString.toString();
	}

	/**
	 * Rewrites an application's JSON config file in place. It adds top-level credential, region
	 * and bucket fields from the S3 properties and derives the lambda function names from the app
	 * and product line. It also points the Postgres handler at the given host and path and sets
	 * the API host name. Read and write IOExceptions are printed and not rethrown, so the caller
	 * gets no signal of that failure.
	 */
	public void jsonConfigModifier( String filePath,String KafkaPublishAPI,
			String KafkaPublishHost, String applicationName, String appPurpose,
			String product_line) throws Exception {      
		LoggerManager.info("appAdmin_logger","Curser came here at jsonConfigModifier method to modify applicationConfig"+new Date());
		try {
			// Read the JSON file
			File jsonFile = new File(filePath);
			ObjectMapper objectMapper = new ObjectMapper();
			// The root is read as a tree; for an object root, size() counts its fields, so the
			// check below only rejects an empty root.
			JsonNode jsonArray = objectMapper.readValue(jsonFile, JsonNode.class);
			System.out.println("jsonArray===>>" + jsonArray);
			System.out.println("jsonArray Size===>>" + jsonArray.size());
			if (jsonArray.size() >= 1) {
				// lambdaFuncConfig and apiConfig must exist as objects in the file, since both are
				// cast to ObjectNode and written into.
				JsonNode objectNode_lambdaFuncConfig = jsonArray.get("lambdaFuncConfig");
				String s3BucketName_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketName_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketName_localUploaded") : "";
				String s3AccessKey_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3AccessKey_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3AccessKey_localUploaded") : "";
				String s3SecretKey_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3SecretKey_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3SecretKey_localUploaded") : "";
				String s3BucketRegion_localUploaded = bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketRegion_localUploaded") != null ? bramezoConfigProp.getProperty("partnerPortal.ums.s3BucketRegion_localUploaded") : "";
				((ObjectNode) jsonArray).put("awsAccessKeyId", s3AccessKey_localUploaded);
				((ObjectNode) jsonArray).put("awsSecretAccessKey", s3SecretKey_localUploaded);
				((ObjectNode) jsonArray).put("region", s3BucketRegion_localUploaded);
				((ObjectNode) jsonArray).put("bucket", s3BucketName_localUploaded);
				// Each function name is the lowercased applicationName_product_line plus a fixed
				// suffix, e.g. Claims and Core give claims_core_scrubberRulesExecuter;
				// KafkaPublishHost and KafkaPublishAPI become the Postgres handler's host and
				// path.
				System.out.println("objectNode_lambdaFuncConfig===>>"+objectNode_lambdaFuncConfig);
				((ObjectNode)objectNode_lambdaFuncConfig).put("childAWSLamdaFunction", (applicationName+"_"+product_line).toLowerCase()+"_scrubberRulesExecuter");
				((ObjectNode)objectNode_lambdaFuncConfig).put("threadUpdateLamdaFunction", (applicationName+"_"+product_line).toLowerCase()+"_scrubberParentThreadUpdater");
				((ObjectNode)objectNode_lambdaFuncConfig).put("postgreTableLamdaFunction", (applicationName+"_"+product_line).toLowerCase()+"_scrubberPostgresDbTableManager");
				((ObjectNode)objectNode_lambdaFuncConfig).put("postgresUpdateLambda", (applicationName+"_"+product_line).toLowerCase()+"_scrubberPostgresDbManager");
				((ObjectNode)objectNode_lambdaFuncConfig).put("postgresHandlerLambda", (applicationName+"_"+product_line).toLowerCase()+"_scrubberPostHandler");
				((ObjectNode)objectNode_lambdaFuncConfig).put("postgresHandlerLambdaApi", KafkaPublishHost);
				((ObjectNode)objectNode_lambdaFuncConfig).put("postgresHandlerLambdaPath", KafkaPublishAPI);
				// The host name is applicationName and appPurpose joined without a separator and
				// lowercased, then given a fixed domain suffix, e.g. Claims and Dev give claimsdev
				// followed by that suffix.
				JsonNode objectNode_apiConfig = jsonArray.get("apiConfig");
				((ObjectNode)objectNode_apiConfig).put("hostname", (applicationName+appPurpose).toLowerCase()+".apps.example");
				// Write back the modified JSON to the file
				objectMapper.writeValue(jsonFile, jsonArray);
				System.out.println("Values changed successfully.");
			} else {
				LoggerManager.info("Invalid JSON format: Expected an array of a single object.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Records a new image path for one image of a product line's base app and bumps versions: the
	  * matched image's appImageversion goes up by 1, and so does the App_Version part at the same
	  * index. It first inserts a thread_data snapshot holding the untouched record and the updated
	  * recentData. It then writes the new image list and version to the base app, and success
	  * reflects that update only when the insert succeeded.
	  */
	 public void updateResourceDetails(ActionEvent event) throws IOException  {
	        BasicDBObject responseData = new BasicDBObject();
	        // Starts as false so any exception, or a failed snapshot insert, still yields a
	        // success false reply.
	        responseData.append("success", false);
	        try {
	        String Product_Line = event.getParameter("Product_Line") != null ? event.getParameter("Product_Line") : "";
	        String App_ImageFile_Name = event.getParameter("App_ImageFile_Name") != null ? event.getParameter("App_ImageFile_Name") : "";
	        String appImagePath = event.getParameter("appImagePath") != null ? event.getParameter("appImagePath") : "";
	        // Takes the first bundle 2097 record whose Product_Line matches; on an array field
	        // MongoDB matches when any entry equals the value.
	        BasicDBObject registerData = m_mongoMgr.findOne(new BasicDBObject("bundleId",2097).append("recentData.Product_Line", Product_Line), "thread");
	        // The copy is taken before any edits, because the image entries below are changed in
	        // place inside registerData; the snapshot's data field thus keeps the pre-update
	        // record.
	        BasicDBObject registerDataBackup = DeepCopyUtil.deepCopy(registerData);
	        System.out.println("BackUp Data======>>>>>" + registerDataBackup);
	        BasicDBObject registerRecentData =  registerData.get("recentData") != null ? (BasicDBObject) registerData.get("recentData") : new BasicDBObject();
	        BasicDBList App_ImageFile =  registerRecentData.get("App_ImageFile") != null ? (BasicDBList) registerRecentData.get("App_ImageFile") : new BasicDBList();
	        String appVersion = registerRecentData.getString("App_Version");
	        // Split the version string into its parts
	        String[] versionParts = appVersion.split("\\.");
	        // Convert each part to an integer and store it in an array
	        int[] versionNumbers = new int[versionParts.length];
	        for (int i = 0; i < versionParts.length; i++) {
	            versionNumbers[i] = Integer.parseInt(versionParts[i]);
	        }
	        BasicDBObject updatedData = new BasicDBObject();
	        String userIdStr = registerData.getString("ownerId");
	        String userMailId = "";
	        String userName = registerData.getString("ownerName");
	        BasicDBObject sender = new BasicDBObject().append("idStr", userIdStr).append("userId", userMailId).append("userName", userName);
	        // threadId and bundleId in the snapshot point back to the base record being changed;
	        // the snapshot id is fixed at 0 and newConfigData stays empty.
	        int threadId = registerData.getInt("id");
	        int bundleId = registerData.getInt("bundleId");
	        int id = 0;
	        BasicDBObject newConfigData = new BasicDBObject();
	        updatedData.append("sender", sender).append("id", id).append("data", registerDataBackup).append("threadId", threadId).append("bundleId", bundleId);
	        int i=0;
	        // Finds the first image whose App_ImageFile_Name equals the requested name; with no
	        // match nothing is bumped, but the snapshot is still inserted with the unchanged
	        // version.
	        while(i<App_ImageFile.size()) {
	          BasicDBObject eachObj = (BasicDBObject)App_ImageFile.get(i);
	          String each_App_ImageFile_Name =eachObj.getString("App_ImageFile_Name");
	          if (each_App_ImageFile_Name.equals(App_ImageFile_Name)) {
	            // eachObj is the entry inside the live list, so these appends change
	            // registerData's recentData directly.
	            eachObj.append("appImagePath", appImagePath);
	            String each_appImageversion = eachObj.getString("appImageversion");
	            // appImageversion is stored as a numeric string, e.g. 3 becomes 4.
	            int each_appImageversionNum = Integer.parseInt(each_appImageversion);
	            each_appImageversionNum = each_appImageversionNum +1;
	            String each_appImageversionStr = Integer.toString(each_appImageversionNum);
	            eachObj.append("appImageversion", each_appImageversionStr);
	            App_ImageFile.remove(i);
	            App_ImageFile.add(i, eachObj);
	            // The image's list index picks the version part to bump: a match at index 1 turns
	            // 1.4.2 into 1.5.2, and a match at an index past the last part leaves the version
	            // unchanged.
	            if(i < versionNumbers.length) {
	              versionNumbers[i]++;
	            }
	            break;
	          }
	          i++;
	        }
	        StringBuilder newAppVersionBuilder = new StringBuilder();
	        // Rebuilds the version by joining the parts with dots, keeping the original number of
	        // parts.
	        for (int j = 0; j < versionNumbers.length; j++) {
	        	newAppVersionBuilder.append(versionNumbers[j]);
	        	if (j < versionNumbers.length - 1) {
	        		newAppVersionBuilder.append(".");
	        	}
	        }
	        String newAppVersion = newAppVersionBuilder.toString();
	        // This is the same recentData object edited above, so newRecentData carries the
	        // updated image list plus the new App_Version.
	        BasicDBObject newRecentdata = registerData.get("recentData") != null ? (BasicDBObject) registerData.get("recentData") : new BasicDBObject();
	        updatedData.append("newRecentData", newRecentdata.append("App_Version", newAppVersion)).append("newConfigData", newConfigData);
	        System.out.println(" inserted data =============>>>>>>>" + updatedData);
	        // The snapshot goes in first, and the base record is updated only if the insert
	        // reports success, so every applied bump has a stored pre-change copy.
	        boolean threadData_inserted = m_mongoMgr.insertIntoCollection("thread_data", updatedData);
	        if (threadData_inserted) {
        	  // Writes both the image list and the new version to non-trashed base records of the
        	  // product line; the reply carries the update's own result.
        	  BasicDBObject match = new BasicDBObject().append("bundleId",2097).append("recentData.Product_Line", Product_Line).append("isTrash", false);
 			  BasicDBObject set = new BasicDBObject();
 			  BasicDBObject update = new BasicDBObject();
 			  update.append("recentData.App_ImageFile",App_ImageFile).append("recentData.App_Version",newAppVersion);
 			  set.put("$set", update);
 			  boolean isUpdated = m_mongoMgr.update(match, set, false, true, "thread");
        	  responseData.append("success", isUpdated);
	        }
	       }catch (Exception e) {
	        e.printStackTrace();
	       }
	        event.getWriter().print(responseData.toString());
	    }

	 /**
	  * Adds a microservice by running the configured add script with the request's app, port,
	  * image and resource limit values as environment variables. Standard output and standard
	  * error are each read to the end. Every run that completes stores a status record with reqId
	  * 20000.1 in errorLog: status true with the stdout text on exit 0, otherwise false with the
	  * stderr text. Nothing is written to the response.
	  */
	 public void runBuildScript(ActionEvent event) {
		System.out.println("inside runBuildScript method=====>>>" + new Date());
		String addMicroServiceScriptPath = bramezoConfigProp.getProperty("partnerpPortal.addMicroServiceScriptPath") != null ? bramezoConfigProp.getProperty("partnerpPortal.addMicroServiceScriptPath") : "";
		System.out.println("addMicroServiceScriptPath======>>>>" + addMicroServiceScriptPath);
		int exitCode = 1 ;
	 	ProcessBuilder pb = new ProcessBuilder(addMicroServiceScriptPath);
	 	String appName = event.getParameter("appName") != null ? event.getParameter("appName") : "";
	 	String appPurpose = event.getParameter("appPurpose") != null ? event.getParameter("appPurpose") : "";
	 	// Numeric parameters default to 0 when absent and are turned back into strings for the
	 	// environment.
	 	int parentId = event.getString("parentId") != null ? event.getInt("parentId") : 0;
	 	String seviceName = event.getParameter("seviceName") != null ? event.getParameter("seviceName") : "";
	 	String gpuEnabled = event.getParameter("gpuEnabled") != null ? event.getParameter("gpuEnabled") : "";
	 	int appPort = event.getString("appPort") != null ? event.getInt("appPort") : 0;
	 	int sevicePort = event.getString("sevicePort") != null ? event.getInt("sevicePort") : 0;
	 	String appImage = event.getParameter("appImage") != null ? event.getParameter("appImage") : "";
	 	String actionType = event.getParameter("actionType") != null ? event.getParameter("actionType") : "";
	 	String limitCpu = event.getParameter("limitCpu") != null ? event.getParameter("limitCpu") : "";
	 	String limitMemory = event.getParameter("limitMemory") != null ? event.getParameter("limitMemory") : "";
	 	String requestCpu = event.getParameter("requestCpu") != null ? event.getParameter("requestCpu") : "";
	 	String requestMemory = event.getParameter("requestMemory") != null ? event.getParameter("requestMemory") : "";
	 	try {
       	    pb.environment().put("appName", appName);
       	    pb.environment().put("parentId", Integer.toString(parentId));
       	    pb.environment().put("seviceName", seviceName);
       	    pb.environment().put("gpuEnabled", gpuEnabled);
       	    pb.environment().put("appPort",Integer.toString(appPort));
       	    pb.environment().put("sevicePort", Integer.toString(sevicePort));
       	    pb.environment().put("appImage", appImage);
       	    pb.environment().put("actionType", actionType);
       	    pb.environment().put("appPurpose",appPurpose);
       	    pb.environment().put("limitCpu",limitCpu);
       	 	pb.environment().put("limitMemory",limitMemory);
       	 	pb.environment().put("requestCpu",requestCpu);
      	 	pb.environment().put("requestMemory",requestMemory);
       	    Process process = pb.start();
       	    BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
       	    BufferedReader stdErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
       	    StringBuilder stdOutBuilder = new StringBuilder();
       	    StringBuilder stdErrBuilder = new StringBuilder();
       	    String line = null;
       	    // stdout is drained fully before stderr is read, and each stored message is that
       	    // stream's lines joined without separators.
       	    while ((line = stdOutReader.readLine()) != null) {
       	        stdOutBuilder.append(line);
       	        LoggerManager.info("appAdmin_logger", line+"<<<<<========>>>"+new Date());
       	    }
       	    while ((line = stdErrorReader.readLine()) != null) {
       	        stdErrBuilder.append(line);
       	        LoggerManager.info("appAdmin_logger",line+"<<<<<========>>>"+new Date());
       	    }
       	    exitCode = process.waitFor();
       	    System.out.println("exitCode :"+exitCode);
       	BasicDBObject statusData = new BasicDBObject();
       	statusData.append("appType", "microservice");
       	statusData.append("reqId", "20000.1");
       	statusData.append("appName", appName);
       	statusData.append("serviceName", seviceName);
       	// The message stream is chosen by exit code, so a failure's stdout and a success's stderr
       	// are logged but not stored.
       	if(exitCode != 0) {
       		 statusData.append("status", false);
              	statusData.append("message", stdErrBuilder.toString());
       	  }else {
       		statusData.append("status", true);
            	statusData.append("message", stdOutBuilder.toString());
       	  
       	  }
       	 // Successful runs are stored in errorLog too; the status field tells them apart.
       	 boolean statusData_inserted = m_mongoMgr.insertIntoCollection("errorLog", statusData);
       	 System.out.println("statusData inserted===================="+">"+statusData_inserted);
	 	  } catch (Exception e) {
	          e.printStackTrace();
	      }
	}

	 /**
	  * Removes a microservice by running the configured remove script with the service name and
	  * the resourcesPath of the applog record matching appUrl. It logs and stores the outcome the
	  * same way as the add handler, with reqId 20000.2, and writes nothing to the response.
	  */
	 public void runDeleteMicroserviceScript(ActionEvent event) {
			System.out.println("inside runDeleteMicroserviceScript method=====>>>" + new Date());
			String removeMicroServiceScriptPath = bramezoConfigProp.getProperty("partnerpPortal.removeMicroServiceScriptPath") != null ? bramezoConfigProp.getProperty("partnerpPortal.removeMicroServiceScriptPath") : "";
			System.out.println("removeMicroServiceScriptPath======>>>>" + removeMicroServiceScriptPath);
			int exitCode = 1 ;
		 	ProcessBuilder pb = new ProcessBuilder(removeMicroServiceScriptPath);
		 	String appName = event.getParameter("appName") != null ? event.getParameter("appName") : "";
		 	String appPurpose = event.getParameter("appPurpose") != null ? event.getParameter("appPurpose") : "";
		 	int parentId = event.getString("parentId") != null ? event.getInt("parentId") : 0;
		 	String gpuEnabled = event.getParameter("gpuEnabled") != null ? event.getParameter("gpuEnabled") : "";
		 	int appPort = event.getString("appPort") != null ? event.getInt("appPort") : 0;
		 	int sevicePort = event.getString("sevicePort") != null ? event.getInt("sevicePort") : 0;
		 	String appImage = event.getParameter("appImage") != null ? event.getParameter("appImage") : "";
		 	String actionType = event.getParameter("actionType") != null ? event.getParameter("actionType") : "";
		 	String limitCpu = event.getParameter("limitCpu") != null ? event.getParameter("limitCpu") : "";
		 	String limitMemory = event.getParameter("limitMemory") != null ? event.getParameter("limitMemory") : "";
		 	String requestCpu = event.getParameter("requestCpu") != null ? event.getParameter("requestCpu") : "";
		 	String requestMemory = event.getParameter("requestMemory") != null ? event.getParameter("requestMemory") : "";
		 	String appUrl = event.getParameter("appUrl") != null ? event.getParameter("appUrl") : "";
		 	String seviceName = event.getParameter("seviceName") != null ? event.getParameter("seviceName") : "";
		 	// The applog lookup happens outside the try and is keyed by the request's appUrl.
		 	BasicDBObject sourceApplicationDetailsThread = m_mongoMgr.findOne(new BasicDBObject("appUrl", appUrl), "applog");
			String resourcesPath = sourceApplicationDetailsThread.getString("resourcesPath") != null ? sourceApplicationDetailsThread.getString("resourcesPath") : "";
		 	try {
	       	    pb.environment().put("resourcesPath", resourcesPath);
	       	    // The request's seviceName is passed to the script as serviceName; resourcesPath
	       	    // and serviceName are the only values put into its environment.
	       	    pb.environment().put("serviceName", seviceName);
	       	    Process process = pb.start();
	       	    BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	       	    BufferedReader stdErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	       	    StringBuilder stdOutBuilder = new StringBuilder();
	       	    StringBuilder stdErrBuilder = new StringBuilder();
	       	    String line = null;
	       	    while ((line = stdOutReader.readLine()) != null) {
	       	        stdOutBuilder.append(line);
	       	        System.out.println("line=====>>>"+line);
	       	        LoggerManager.info("appAdmin_logger", line+"<<<<<========>>>"+new Date());
	       	    }
	       	    while ((line = stdErrorReader.readLine()) != null) {
	       	        stdErrBuilder.append(line);
	       	        System.out.println("line=====>>>"+line);
	       	        LoggerManager.info("appAdmin_logger",line+"<<<<<========>>>"+new Date());
	       	    }
	       	    exitCode = process.waitFor();
	       	    System.out.println("exitCode :"+exitCode);
	       	BasicDBObject statusData = new BasicDBObject();
	       	statusData.append("appType", "microservice");
	       	statusData.append("reqId", "20000.2");
	       	statusData.append("appName", appName);
	       	statusData.append("serviceName", seviceName);
	       	if(exitCode != 0) {
	       		 statusData.append("status", false);
	              	statusData.append("message", stdErrBuilder.toString());
	       	  }else {
	       		statusData.append("status", true);
	            	statusData.append("message", stdOutBuilder.toString());
	       	  
	       	  }
	       	 boolean statusData_inserted = m_mongoMgr.insertIntoCollection("errorLog", statusData);
	       	 System.out.println("statusData inserted===================="+">"+statusData_inserted);
		 	  } catch (Exception e) {
		          e.printStackTrace();
		      }
		}
	 /**
	  * Runs a script with path, appname and env environment variables and merged output, and
	  * returns its exit code; the code stays 1 when starting or waiting on the process throws.
	  * Being static, it uses no instance state.
	  */
	 public static int runBuildScript(String lambdaCreationScriptPath, String lambdaFunctionCreationScriptPath,String appname,String env) {
			ProcessBuilder pb = new ProcessBuilder(lambdaCreationScriptPath);
			int exitCode = 1 ;
		 	try {
	       	    // The second script path is handed to the first script through its path
	       	    // environment variable.
	       	    pb.environment().put("path", lambdaFunctionCreationScriptPath);
	       	    pb.environment().put("appname", appname);
	       	    pb.environment().put("env",env);
	       	    pb.redirectErrorStream(true);
	       	    Process process = pb.start();
	       	    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	       	    StringBuilder builder = new StringBuilder();
	       	    String line = null;
	       	    // A single loop drains the merged output before waitFor, logging each line as it
	       	    // arrives.
	       	    while ((line = reader.readLine()) != null) {
	       	        builder.append(line);
	       	        System.out.println("line=====>>>"+line);
	       	        LoggerManager.info("appAdmin_logger", line+"<<<<<========>>>"+new Date());
	       	    }
	       	    exitCode = process.waitFor();
	       	    System.out.println("exitCode :"+exitCode);
		 	  } catch (Exception e) {
		          e.printStackTrace();
		      }
			return exitCode;
		}
	 /**
	  * Copies a BasicDBObject by serializing it to JSON and parsing it back, which builds new
	  * nested objects that share no references with the original.
	  */
	 public static class DeepCopyUtil {
	        public static BasicDBObject deepCopy(BasicDBObject original) {
	            return BasicDBObject.parse(original.toJson());
	        }
	    }

}

/*
 * Seeds thread, appConfigMapping and applog documents straight into MongoDB, drives the app admin
 * jobs through TestServer.Client signed in as an org admin, then reads back the documents and
 * files the jobs leave. The helpers build base apps (bundleId 2097), app configs (2077) and
 * spin-off apps (2067) whose recentData carries the fields the jobs look up. Each test keeps to
 * its own id range, 8100s to 8130s, so tests sharing one database do not disturb each other.
 * pulled writes a MongoConfig.properties and a template.yaml that the jobs are expected to
 * rewrite.
 */
package com.bramezo.customLanding.AdminApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The app admin jobs (8000, 8000.1-8000.8); their scripts are the deployment stand-in of the settings. */
public class AdminAppTest {

	private static final String TEMPLATE = "name: @appname image: @app_image efs: @efs_path host: @subdomain";
	private static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("app.admin@example.com", "pw", true);
	}

	private static void insert(String collection, String json) {
		TestServer.mongo().insertIntoCollection(collection, BasicDBObject.parse(json));
	}

	private static void baseApp(int id, String productLine) {
		// Every base starts with App_Version 1.0 and one image entry at version 1, the numbers
		// that job 8000.6 is expected to raise.
		insert("thread", "{id: " + id + ", bundleId: 2097, isTrash: false, recentData: {bramezoUID: " + id + ", Product_Line: ['" + productLine
				+ "'], App_Name: 'Base" + id + "', App_Version: '1.0', App_ImageFile: [{App_ImageFile_Name: 'bramezoApp', appImagePath: 'app:1', appImageversion: '1'}]}}");
	}

	private static void appConfig(String name, int baseId, String status) {
		// A config is tied to its base by App_Name Base{id}; the tests treat Available as free to
		// take and Reserved as in use.
		insert("appConfigMapping", "{bundleId: 2077, isTrash: false, recentData: {Product_Line: ['GRC'], App_Name: 'Base" + baseId
				+ "', status: '" + status + "', appConfigName: '" + name + "', efsId: 'fs-" + name + "'}}");
	}

	private static void spinOff(int id, String appName, int baseId, String appConfigName) {
		// deployStatus starts at 1; the tests expect 8000.1 to move it to 2, 8000.2 back to 1 and
		// 8000.3 to 3.
		insert("thread", "{id: " + id + ", bundleId: 2067, isTrash: false, recentData: {bramezoUID: " + id + ", appName: '" + appName
				+ "', appPurpose: 'Dev', sourceConf_id: " + baseId + ", deployStatus: 1, appConfigName: '" + appConfigName + "', subdomain: '" + appName + ".example'}}");
	}

	/** What the deployment's pull leaves in partnerpPortal.pulledResourcePath for the app. */
	private static File pulled(String appName) throws Exception {
		File dir = new File("target/pulledResources/" + appName);
		// The doubled backslashes of the Java literal leave two backslashes in the file, which
		// Properties reads as one; a later assertion checks this line comes through the rewrite
		// unchanged.
		FileUtils.write(new File(dir, "MongoConfig.properties"), "MONGO.DATABASE=base\nLOG.DIR=C:\\\\logs\n", StandardCharsets.UTF_8);
		FileUtils.write(new File(dir, "template.yaml"), TEMPLATE, StandardCharsets.UTF_8);
		return dir;
	}

	private static String read(File dir, String name) throws Exception {
		// trim makes the comparisons indifferent to a trailing newline the rewrite may add.
		return FileUtils.readFileToString(new File(dir, name), StandardCharsets.UTF_8).trim();
	}

	private static BasicDBObject thread(int id) {
		return TestServer.mongo().findOne(new BasicDBObject("id", id), "thread");
	}

	private static BasicDBObject recentData(int id) {
		return (BasicDBObject) thread(id).get("recentData");
	}

	private static String appConfigStatus(String name) {
		return ((BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("recentData.appConfigName", name), "appConfigMapping")
				.get("recentData")).getString("status");
	}

	@Test
	public void spinOffTakesAnAvailableAppConfigAndPromotionRecordsBothApps() throws Exception {
		baseApp(8100, "GRC");
		appConfig("cfg-8101", 8100, "Available");
		appConfig("cfg-8102", 8100, "Available");
		// Three spin-offs compete for the two Available configs of base 8100, so the third,
		// Core8103, finds none left.
		spinOff(8101, "Acme8101", 8100, "");
		spinOff(8102, "Bolt8102", 8100, "");
		spinOff(8103, "Core8103", 8100, "");
		File acme = pulled("Acme8101"), bolt = pulled("Bolt8102");
		// Acme8101 takes cfg-8101, which turns Reserved, and its database name is expected as z,
		// the lowercased app name, an underscore, the lowercased purpose and _db:
		// zacme8101_dev_db.
		client.bramezo("req", "8000", "appName", "Acme8101", "bundleId", "2067", "appPurpose", "Dev", "sourceConf_id", "8100",
				"bramezoUID", "8101", "subdomain", "acme.example", "deployStatus", "1", "isPromotingToProd", "false");
		assertEquals("Reserved", appConfigStatus("cfg-8101"));
		assertFalse(recentData(8101).containsField("promotionStatus"));
		assertEquals("cfg-8101", recentData(8101).getString("appConfigName"));
		assertTrue(read(acme, "MongoConfig.properties").contains("MONGO.DATABASE=zacme8101_dev_db"));
		assertTrue(read(acme, "MongoConfig.properties").contains("LOG.DIR=C:\\\\logs"));
		assertEquals("name: zacme8101-dev image: app:1 efs: fs-cfg-8101 host: acme.example", read(acme, "template.yaml"));

		// Promoting from Acme8101, Bolt8102 gets the remaining config cfg-8102 and the flag
		// promotionStatus, and Acme8101's promotionDetails gains a Prod entry whose destappId is
		// 8102.
		client.bramezo("req", "8000", "appName", "Bolt8102", "bundleId", "2067", "appPurpose", "Prod", "sourceConf_id", "8100",
				"bramezoUID", "8102", "subdomain", "bolt.example", "deployStatus", "1", "isPromotingToProd", "true",
				"idFromPromoting", "8101", "appFromPromoting", "Acme8101", "promotionDetails", "{}");
		assertEquals("cfg-8102", recentData(8102).getString("appConfigName"));
		assertTrue(recentData(8102).getBoolean("promotionStatus"));
		assertEquals(8102, ((BasicDBObject) ((BasicDBObject) recentData(8101).get("promotionDetails")).get("Prod")).getInt("destappId"));
		assertTrue(read(bolt, "template.yaml").startsWith("name: zbolt8102-prod"));

		// With no Available config left for base 8100, the spin-off is expected to be marked
		// Failed and its thread flagged isDeleted.
		client.bramezo("req", "8000", "appName", "Core8103", "bundleId", "2067", "appPurpose", "Dev", "sourceConf_id", "8100",
				"bramezoUID", "8103", "deployStatus", "1");
		assertEquals("Failed", recentData(8103).getString("spinOffProcessStatus"));
		assertTrue(thread(8103).getBoolean("isDeleted"));
	}

	@Test
	public void inactiveReactiveAndDeleteFollowTheScriptsOutcome() throws Exception {
		baseApp(8110, "GRC");
		appConfig("cfg-8111", 8110, "Reserved");
		spinOff(8111, "Cara8111", 8110, "cfg-8111");
		spinOff(8112, "Dana8112", 8110, "");
		// Only Cara8111 has a deployment record in applog; Dana8112 has none.
		insert("applog", "{parentId: 8111, nameSpace: 'cara', yamlFilePath: '/deploy/cara.yaml', appConfigName: 'cfg-8111'}");
		// Success follows the script's outcome: 8000.1 takes deployStatus from 1 to 2, and 8000.2
		// takes it back to 1.
		assertTrue(new JSONObject(client.bramezo("req", "8000.1", "spinnOffAppId", "8111", "bundleId", "2067", "deployStatus", "1")).getBoolean("Success"));
		assertEquals(2, recentData(8111).getInt("deployStatus"));
		assertTrue(new JSONObject(client.bramezo("req", "8000.2", "spinnOffAppId", "8111", "bundleId", "2067", "deployStatus", "2")).getBoolean("Success"));
		assertEquals(1, recentData(8111).getInt("deployStatus"));
		// no deployment record: the script has nothing to act on and fails, the status is put back
		assertFalse(new JSONObject(client.bramezo("req", "8000.1", "spinnOffAppId", "8112", "bundleId", "2067", "deployStatus", "1")).getBoolean("Success"));
		assertEquals(1, recentData(8112).getInt("deployStatus"));

		// Deleting is expected to move the thread to trash, set deployStatus 3 and return its
		// config to Available.
		client.bramezo("req", "8000.3", "spinnOffAppId", "8111", "sourceConf_id", "8110", "bundleId", "2067", "deployStatus", "1");
		assertTrue(thread(8111).getBoolean("isTrash"));
		assertEquals(3, recentData(8111).getInt("deployStatus"));
		assertEquals("Available", appConfigStatus("cfg-8111"));
	}

	@Test
	public void newImageRaisesTheBaseVersionThatSyncAndRepromotionDeploy() throws Exception {
		baseApp(8120, "PD");
		appConfig("cfg-8121", 8120, "Reserved");
		appConfig("cfg-8122", 8120, "Reserved");
		spinOff(8121, "Erin8121", 8120, "cfg-8121");
		spinOff(8122, "Erin8122", 8120, "cfg-8122");
		// A new image for product line PD raises base 8120 from version 1.0 to 2.0 and its image
		// entry from version 1 to 2.
		assertTrue(new JSONObject(client.bramezo("req", "8000.6", "Product_Line", "PD", "App_ImageFile_Name", "bramezoApp", "appImagePath", "app:2")).getBoolean("success"));
		BasicDBObject base = recentData(8120);
		assertEquals("2.0", base.getString("App_Version"));
		assertEquals("2", ((BasicDBObject) ((BasicDBList) base.get("App_ImageFile")).get(0)).getString("appImageversion"));

		File dev = pulled("Erin8121"), prod = pulled("Erin8122");
		// Syncing the dev app to 2.0 records currentversion and rewrites its template with the new
		// image app:2.
		assertTrue(new JSONObject(client.bramezo("req", "8000.4", "spinnOffAppId", "8121", "bundleId", "2067", "deployStatus", "1",
				"subdomain", "erin.example", "versionSeletedToSync", "2.0")).getBoolean("success"));
		assertEquals("2.0", recentData(8121).getString("currentversion"));
		assertEquals("name: zerin8121-dev image: app:2 efs: fs-cfg-8121 host: erin.example", read(dev, "template.yaml"));
		// Repromotion carries the version to destappId 8122, whose template keeps the efs id of
		// its own config.
		assertTrue(new JSONObject(client.bramezo("req", "8000.5", "spinnOffAppId", "8121", "destappId", "8122", "bundleId", "2067",
				"versionSeletedToSync", "2.0")).getBoolean("success"));
		assertTrue(read(prod, "template.yaml").contains("image: app:2 efs: fs-cfg-8122"));

		// The base has no version 7.0, so the sync is expected to fail and leave deployStatus at
		// 1.
		assertFalse(new JSONObject(client.bramezo("req", "8000.4", "spinnOffAppId", "8121", "bundleId", "2067", "deployStatus", "1",
				"versionSeletedToSync", "7.0")).getBoolean("success"));
		assertEquals(1, recentData(8121).getInt("deployStatus"));
	}

	@Test
	public void microserviceScriptsLeaveTheirOutcomeInTheErrorLog() throws Exception {
		// The applog record under parentId 8131 supplies the resources path that the remove
		// outcome's message is checked for.
		insert("applog", "{parentId: 8131, appUrl: 'fay8131.example', resourcesPath: '/resources/fay8131'}");
		client.bramezo("req", "8000.7", "appName", "Fay8131", "seviceName", "ocr8131", "appPort", "8081", "sevicePort", "80");
		// Without appName the add script is expected to fail and log status false for its service
		// name.
		client.bramezo("req", "8000.7", "seviceName", "nameless8131");
		client.bramezo("req", "8000.8", "appName", "Fay8131", "appUrl", "fay8131.example", "seviceName", "ocr8131");
		// Outcomes are read from errorLog, where the tests expect 8000.7 to write reqId 20000.1
		// and 8000.8 to write 20000.2.
		BasicDBObject added = TestServer.mongo().findOne(new BasicDBObject("reqId", "20000.1").append("serviceName", "ocr8131"), "errorLog");
		assertTrue(added.getBoolean("status"));
		assertTrue(added.getString("message").contains("Fay8131"));
		assertFalse(TestServer.mongo().findOne(new BasicDBObject("serviceName", "nameless8131"), "errorLog").getBoolean("status"));
		BasicDBObject removed = TestServer.mongo().findOne(new BasicDBObject("reqId", "20000.2").append("serviceName", "ocr8131"), "errorLog");
		assertTrue(removed.getBoolean("status"));
		assertTrue(removed.getString("message").contains("/resources/fay8131"));
	}
}

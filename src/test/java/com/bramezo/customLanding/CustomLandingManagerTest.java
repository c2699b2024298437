/*
 * Drives the custom-landing request handlers through a running TestServer, using one admin client
 * that sends numbered requests as key/value pairs. Threads are seeded directly into the Mongo
 * "thread" collection by the thread helper. Results are checked both in the JSON answers and by
 * reading Mongo back. The sepsis test instead seeds and inspects a MariaDB database named sepsis
 * over JDBC, deleting its TST rows first so that a rerun starts from the same rows. The server and
 * the client are static and are set up once in start, before any test runs.
 */
package com.bramezo.customLanding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import localservers.AlertEngineStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class CustomLandingManagerTest {

	/**
	 * Shared by every test; it is signed in once in start, so each request below runs as the same
	 * admin.
	 */
	private static TestServer.Client admin;

	@BeforeClass
	public static void start() throws Exception {
		// The server has to be running before signIn, because the client talks to it.
		TestServer.start();
		admin = new TestServer.Client().signIn("landing.admin@example.com", "pw", true);
	}

	/**
	 * Writes straight to Mongo, so the handlers under test see the thread without any request
	 * having made it; recentData is stored as it is passed.
	 */
	private static void thread(int id, int bundleId, BasicDBObject recentData) {
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", id).append("bundleId", bundleId).append("isTrash", false).append("recentData", recentData));
	}

	/**
	 * Joins the ids in array order, so an assertion on the result also checks order:
	 * [{id:11711},{id:11712}] gives "11711,11712", and an empty array gives "".
	 */
	private static String ids(JSONArray threads) throws Exception {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < threads.length(); i++)
			ids.append(i == 0 ? "" : ",").append(threads.getJSONObject(i).getInt("id"));
		return ids.toString();
	}

	@Test
	public void projectTasksAreRegisteredEditedAndGivenDocuments() throws Exception {
		// The grid starts with tasks 1 and 2, so the edit below has an existing id to hit and the
		// new task 3 has somewhere to be appended.
		BasicDBList grid = new BasicDBList();
		grid.add(new BasicDBObject("id", 1).append("name", "Plan"));
		grid.add(new BasicDBObject("id", 2).append("name", "Build"));
		thread(11701, 117, new BasicDBObject("projectTaskGrid", grid));
		// Request 1702 has to list the freshly inserted thread among availableThreads.
		assertTrue(new JSONObject(admin.bramezo("req", "1702")).getJSONArray("availableThreads").toString().contains("\"id\":11701"));
		// Request 1703 registers task 3, named Test, on the grid of template 11701 in bundle 117,
		// under the project name Rollout.
		assertTrue(new JSONObject(admin.bramezo("req", "1703", "data", "{\"id\":3,\"name\":\"Test\"}", "taskGridName", "projectTaskGrid",
				"templateId", "11701", "templateBundleId", "117", "projectName", "Rollout")).getBoolean("success"));
		// AlertEngineStandIn.received must afterwards contain the project name, so registering the
		// task is expected to send an alert.
		assertTrue(AlertEngineStandIn.received.toString().contains("Rollout"));
		// The attachment key is sent spelled exactly as written; its file id should end up in the
		// thread's documents list, which is checked at the end.
		admin.bramezo("req", "1704", "id", "11701", "bundleId", "117", "attchedFileArray1", "{\"id\":\"55.pdf\"}");
		// Request 1705 finds task 2 by taskId and merges the new name and status into it.
		assertTrue(new JSONObject(admin.bramezo("req", "1705", "collectionName", "thread", "threadId", "11701", "bundleId", "117", "taskId", "2",
				"taskGridName", "projectTaskGrid", "data", "{\"name\":\"Build v2\",\"status\":\"Done\"}")).getBoolean("success"));
		BasicDBObject saved = TestServer.mongo().findOne(new BasicDBObject("id", 11701), "thread");
		// The edited task keeps its place and the registered task comes last, giving Plan, Build
		// v2, Test.
		assertEquals("[Plan, Build v2, Test]", tasks(saved));
		assertEquals("55.pdf", ((BasicDBObject) ((BasicDBList) saved.get("documents")).get(0)).getString("id"));
	}

	/**
	 * Pulls each task's name out of the grid and trims the list's JSON text down to bare names
	 * inside brackets, so the whole grid can be compared as one string.
	 */
	private static String tasks(BasicDBObject thread) {
		BasicDBList names = new BasicDBList();
		for (Object task : (BasicDBList) ((BasicDBObject) thread.get("recentData")).get("projectTaskGrid"))
			names.add(((BasicDBObject) task).getString("name"));
		return names.toString().replace("\"", "").replace("[ ", "[").replace(" ]", "]");
	}

	@Test
	public void taskJobsRefuseUnknownTasksAndBadInput() throws Exception {
		BasicDBList grid = new BasicDBList();
		grid.add(new BasicDBObject("id", 1).append("name", "Plan"));
		thread(11702, 118, new BasicDBObject("projectTaskGrid", grid));
		// Task 9 is not in the grid, so the edit must fail rather than add a task.
		assertFalse(new JSONObject(admin.bramezo("req", "1705", "collectionName", "thread", "threadId", "11702", "bundleId", "118", "taskId", "9",
				"taskGridName", "projectTaskGrid", "data", "{\"name\":\"Ghost\"}")).getBoolean("success"));
		// The failed edit must leave exactly one thread with this id.
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("id", 11702), "thread"));
		// A templateId that is not a number is refused.
		assertFalse(new JSONObject(admin.bramezo("req", "1703", "data", "{\"id\":2}", "taskGridName", "projectTaskGrid",
				"templateId", "abc", "templateBundleId", "118")).getBoolean("success"));
	}

	@Test
	public void threadsAreListedCountedAndSearched() throws Exception {
		// Three threads in bundle 1171; 11713 is Closed, the other two are Open, and each has a
		// medicalAccount of "M" followed by its id.
		for (int id = 11711; id <= 11713; id++)
			thread(id, 1171, new BasicDBObject("status", id == 11713 ? "Closed" : "Open").append("medicalAccount", "M" + id));
		// searchParams is a list of lists of name/value filters; the "numeric" type is given so
		// that bundleId is matched as a number.
		String numericBundle = "[[{\"name\":\"bundleId\",\"value\":\"1171\",\"type\":\"numeric\"}]]";
		// With limit 1 only 11713 comes back, so the listing puts the highest of the three ids
		// first.
		assertEquals("11713", ids(new JSONObject(admin.bramezo("req", "1701", "bundleId", "1171", "searchParams", numericBundle, "limit", "1")).getJSONArray("threads")));
		// Request 1706 takes a comma-separated id list and answers with those threads in the order
		// given.
		assertEquals("11711,11712", ids(new JSONObject(admin.bramezo("req", "1706", "id", "11711,11712", "bundleId", "1171")).getJSONArray("thread_recentData")));
		assertEquals("11711", ids(new JSONObject(admin.bramezo("req", "1708", "id", "11711", "bundleId", "1171")).getJSONArray("projects")));
		// Request 1707 answers with one entry for each of the three threads in the bundle.
		assertEquals(3, new JSONObject(admin.bramezo("req", "1707", "bundleId", "1171")).getJSONArray("threadMeetingsData").length());
		// The count comes back as Mongo extended JSON, wrapped in $numberLong.
		assertEquals(3, new JSONObject(admin.bramezo("req", "1709", "bundleId", "1171")).getJSONObject("data").getInt("$numberLong"));
		String open = "[[{\"name\":\"recentData.status\",\"value\":\"Open\"}]]";
		// The Open filter leaves 11711 and 11712, and an empty searchQuery adds no further
		// condition.
		assertEquals(2, new JSONObject(admin.bramezo("req", "1710", "bundleId", "1171", "searchParams", open, "searchQuery", "[]")).getJSONArray("data").length());
		// A searchQuery entry narrows the Open threads further, down to the single thread whose
		// medicalAccount matches.
		JSONArray searched = new JSONObject(admin.bramezo("req", "1710", "bundleId", "1171", "searchParams", open,
				"searchQuery", "[{\"name\":\"recentData.medicalAccount\",\"value\":\"M11712\"}]")).getJSONArray("data");
		assertEquals("11712", ids(searched));
		assertTrue(new JSONObject(admin.bramezo("req", "1711", "data", "{\"query\":\"lactate\"}")).getBoolean("success"));
		// Request 1711 stores the query in cog_search_history along with a createdBy field, which
		// is what this lookup keys on.
		assertEquals("lactate", TestServer.mongo().findOne(new BasicDBObject("createdBy", new BasicDBObject("$exists", true)), "cog_search_history").getString("query"));
	}

	@Test
	public void sepsisWorksheetIsReadAndTimeZerosAreWritten() throws Exception {
		try (Connection sql = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/sepsis", "bramezo", "bramezo"); Statement st = sql.createStatement()) {
			// Coremeasure rows use the hyphenated TST- form, so each table is cleared with its own
			// pattern before the rows are inserted again.
			st.execute("DELETE FROM scm_worksheet WHERE medicalaccount LIKE 'TST%'");
			st.execute("DELETE FROM sepsis_scm_data WHERE medicalaccount LIKE 'TST%'");
			st.execute("DELETE FROM sepsis_coremeasure WHERE medical_account LIKE 'TST-%'");
			// Three worksheet rows: clinical_criteria 1, 2 and 5, with isModified No, Yes and No.
			st.execute("INSERT INTO scm_worksheet (medicalaccount, hospital, `Admission Date`, clinical_criteria, isModified) VALUES "
					+ "('TST1','East','2026-03-02',1,'No'), ('TST2','East','2026-03-04',2,'Yes'), ('TST3','East','2026-03-05',5,'No')");
			st.execute("INSERT INTO sepsis_scm_data (medicalaccount) VALUES ('TST1')");
			st.execute("INSERT INTO sepsis_coremeasure (medical_account, initial_lactate_time) VALUES ('TST-1','2026-03-02 09:00:00'), ('TST-2','2026-03-01 20:00:00')");
			// read[5] holds the connection name and read[11] the isModified value; both are
			// swapped later to reuse the same request.
			String[] read = { "req", "1712", "orgId", "1", "connectionName", "sepsis", "fromDate", "2026-03-01", "toDate", "2026-03-31", "isModified", "all",
					"cmsCriteria", "5", "patientLocation", "East" };
			// The rows arrive as a JSON string inside the answer, so they are parsed a second
			// time.
			JSONArray rows = new JSONArray(new JSONObject(admin.bramezo(read)).getString("data"));
			// Only two of the three rows are returned with these filters; the first is TST2, with
			// its admission date rewritten as month-day-year.
			assertEquals(2, rows.length());
			assertEquals("03-04-2026", rows.getJSONObject(0).getString("Admission Date"));
			// Asking for isModified No drops TST2, which is Yes, so TST1 comes first.
			read[11] = "No";
			assertEquals("TST1", new JSONArray(new JSONObject(admin.bramezo(read)).getString("data")).getJSONObject(0).getString("medicalaccount"));

			// %s takes the medical account, so the same body can be sent for a real account and
			// for an unknown one.
			String update = "{\"medicalaccount\":\"%s\",\"timezero\":\"2026-03-02 08:00:00\",\"septic_shock_time\":\"\",\"appliedvasopressor\":\"Yes\","
					+ "\"appliedvasopressorcomment\":\"\",\"appliedvasopressortime\":\"\",\"physicianreassessment\":\"No\",\"physicianreassessmentcomment\":\"\","
					+ "\"physicianreassessmenttime\":\"\",\"clinical_criteria\":3}";
			assertTrue(new JSONObject(admin.bramezo("req", "1713", "orgId", "1", "connectionName", "sepsis", "updateType", "timeZero", "data", String.format(update, "TST1"))).getBoolean("success"));
			assertFalse(new JSONObject(admin.bramezo("req", "1713", "orgId", "1", "connectionName", "sepsis", "updateType", "timeZero", "data", String.format(update, "NONE"))).getBoolean("success"));
			// The join checks both tables at once: the worksheet row is marked modified and takes
			// the new clinical_criteria, and sepsis_scm_data keeps only the time part of timezero.
			ResultSet row = st.executeQuery("SELECT w.isModified, w.clinical_criteria, d.scmtimezerotime FROM scm_worksheet w JOIN sepsis_scm_data d USING (medicalaccount) WHERE medicalaccount = 'TST1'");
			row.next();
			assertEquals("Yes|3|08:00:00", row.getString(1) + "|" + row.getInt(2) + "|" + row.getString(3));

			// Request 1716 writes the CMS time zero; the rows checked below are the hyphenated
			// TST-1 and TST-2.
			for (String account : new String[] { "TST1", "TST2" })
				assertTrue(new JSONObject(admin.bramezo("req", "1716", "orgId", "1", "connectionName", "sepsis",
						"data", "{\"cmsTimeZeroTime\":\"2026-03-02 08:00:00\",\"medicalAccount\":\"" + account + "\",\"sepsisShockTime\":\"\"}")).getBoolean("success"));
			// Rows are sorted by account so that TST-1 is read first.
			ResultSet measures = st.executeQuery("SELECT lactate_compliance, cms_timezero FROM sepsis_coremeasure WHERE medical_account LIKE 'TST-%' ORDER BY medical_account");
			measures.next();
			// TST-1's initial lactate time is one hour after the time zero and comes out Yes;
			// TST-2's falls before it and comes out No.
			assertEquals("Yes 2026-03-02 08:00:00", measures.getString(1) + " " + measures.getString(2));
			measures.next();
			assertEquals("No", measures.getString(1));

			read[5] = "admin"; // a database without these tables: each job answers that it failed
			assertFalse(new JSONObject(admin.bramezo(read)).getBoolean("success"));
			assertFalse(new JSONObject(admin.bramezo("req", "1713", "orgId", "1", "connectionName", "admin", "updateType", "timeZero", "data", String.format(update, "TST1"))).getBoolean("success"));
			assertFalse(new JSONObject(admin.bramezo("req", "1716", "orgId", "1", "connectionName", "admin",
					"data", "{\"cmsTimeZeroTime\":\"2026-03-02 08:00:00\",\"medicalAccount\":\"TST1\",\"sepsisShockTime\":\"\"}")).getBoolean("success"));
		}
	}
}

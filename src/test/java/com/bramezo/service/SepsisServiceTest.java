/*
 * Sends sepsis feed batches (10001, 10005) and follow-up requests for discharge (10002), updates
 * (10004) and observations (10006). It then reads the threads from Mongo by medical account. The
 * hospital location and whether an orderSet is present choose the bundle. A later message for the
 * same account updates the existing thread rather than adding one.
 */
package com.bramezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SepsisServiceTest {

	static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("sepsis.zoe@example.com", "pw", true);
	}

	/**
	 * A non-empty fields value must start with a comma, since it is placed right after
	 * hospitalLocation; an empty string adds nothing.
	 */
	static String patient(String account, String location, String fields, String received) {
		return "{\"SepsisPatientData\":{\"medicalAccount\":\"" + account + "\",\"hospitalLocation\":\"" + location + "\"" + fields
				+ "},\"configData\":{\"receivedDate\":\"" + received + "\"}}";
	}

	static BasicDBObject thread(String account) {
		return TestServer.mongo().findOne(new BasicDBObject("recentData.medicalAccount", account), "thread");
	}

	static Object recent(String account, String field) {
		return ((BasicDBObject) thread(account).get("recentData")).get(field);
	}

	@Test
	public void patientsGoToTheirHospitalsBundleAndAreUpdatedByLaterMessages() throws Exception {
		client.bramezo("req", "10001", "template", "[" + patient("SP-1", "Irvine", "", "2026/12/16 10:00:00") + ","
				+ patient("SP-2", "Orange", ",\"orderSet\":\"SEP-1\"", "2026/12/16 10:00:00") + "]");
		// SP-1, with no orderSet, goes to bundle 111 with appliedVasopressor set to No and
		// configData version 2.3.
		assertEquals(111, thread("SP-1").getInt("bundleId"));
		assertEquals("No", recent("SP-1", "appliedVasopressor"));
		assertEquals("2.3", ((BasicDBObject) thread("SP-1").get("configData")).getString("version"));
		// SP-2, with an orderSet, goes to bundle 201 with template 20007 and is marked proactive.
		assertEquals(201, thread("SP-2").getInt("bundleId"));
		assertEquals(20007, thread("SP-2").getInt("templateId"));
		assertEquals("Yes", recent("SP-2", "isProactive"));

		// A later message for SP-1, received an hour after the first, adds lactate and a triage
		// time.
		client.bramezo("req", "10001", "template", "[" + patient("SP-1", "Irvine", ",\"lactate\":\"4.1\",\"triageTimeZero\":\"12/16/2026 09:00\","
				+ "\"triageTimeZeroISODate\":\"2026-12-16T09:00:00Z\"", "2026/12/16 11:00:00") + "]");
		assertEquals("4.1", recent("SP-1", "lactate"));
		// sortTimeZero takes the triage time in its display form, not the ISO one.
		assertEquals("12/16/2026 09:00", recent("SP-1", "sortTimeZero"));
		// The newer receivedDate is listed first in modifiedReceivedDate.
		assertEquals("2026/12/16 11:00:00", ((BasicDBList) ((BasicDBObject) thread("SP-1").get("configData")).get("modifiedReceivedDate")).get(0));
		// Still one thread for SP-1 after the second message.
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("recentData.medicalAccount", "SP-1"), "thread"));
	}

	@Test
	public void ormsjPatientWithoutOrderSetWaitsInItsOwnBundle() throws Exception {
		client.bramezo("req", "10005", "template", "[" + patient("SP-3", "St Jude", "", "2026/12/16 10:00:00") + ","
				+ patient("SP-4", "St Mary", ",\"orderSet\":\"SEP-1\"", "2026/12/16 10:00:00") + "]");
		// Through 10005, SP-3 without an orderSet goes to bundle 216, and SP-4 with one goes to
		// 205.
		assertEquals(216, thread("SP-3").getInt("bundleId"));
		assertEquals(205, thread("SP-4").getInt("bundleId"));
	}

	@Test
	public void dischargeAlertsAndObservationsReachThePatients() throws Exception {
		client.bramezo("req", "10001", "template", "[" + patient("SP-5", "Irvine", "", "2026/12/16 10:00:00") + "," 
				+ patient("SP-6", "Orange", ",\"orderSet\":\"SEP-1\"", "2026/12/16 10:00:00") + "]");
		// The discharge entry names the thread by the id just read from Mongo.
		String discharge = client.bramezo("req", "10002", "bundleId", "111", "templateId", "20005", "dischargePatientArr",
				"[{\"id\":" + thread("SP-5").getInt("id") + ",\"configData\":{},\"recentData\":{\"medicalAccount\":\"SP-5\",\"dischargedStatus\":\"Yes\"}}]");
		// The answer ends with the summary exactly as shown, spacing included; the account list
		// starts with a comma.
		assertTrue(discharge.endsWith("\"totalUpdatedPatientAcctDetails\": \",SP-5\", \"followupEligible\": 0}"));
		assertEquals("Yes", recent("SP-5", "dischargedStatus"));

		client.bramezo("req", "10004", "updatedPatientArr", "[{\"id\":" + thread("SP-6").getInt("id")
				+ ",\"templateId\":20007,\"bundleId\":201,\"configData\":{},\"recentData\":{\"medicalAccount\":\"SP-6\",\"bpaFired\":\"Yes\"}}]");
		assertEquals("Yes", recent("SP-6", "bpaFired"));

		// The answer has text before the summary object, so the regex strips everything up to it
		// before parsing.
		JSONObject observed = new JSONObject(client.bramezo("req", "10006", "bundleId", "204", "templateId", "20008", "observationDataArr",
				"[{\"medicalAccount\":\"SP-7\",\"heartRate\":\"112\"},{\"medicalAccount\":\"SP-7\",\"heartRate\":\"118\"}]").replaceAll("^.*\\{\"totalUpdated", "{\"totalUpdated"));
		assertEquals(2, observed.getInt("totalUpdated"));
		// SP-7 had no thread, and its two observations produce two threads in bundle 204.
		assertEquals(2, TestServer.mongo().count(new BasicDBObject("recentData.medicalAccount", "SP-7").append("bundleId", 204), "thread"));
	}
}

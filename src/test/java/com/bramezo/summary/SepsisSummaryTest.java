/*
 * Checks the sepsis summary services against four patients seeded once in bundle 111, with times
 * since sepsis time zero of 2, 5, 30 and 100 hours. Each summary request goes through the shared
 * admin client, and the medical accounts it returns are compared as a sorted set, so the order of
 * the answer never matters. Test patient S5 lives in bundle 201 so that it cannot change the
 * bundle 111 counts, whichever order the tests run in.
 */
package com.bramezo.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SepsisSummaryTest {

	/**
	 * Month-day-year text of the current date, used as the admit and discharge date and as the key
	 * that the 6009 and 6010 answers are read under.
	 */
	private static final String TODAY = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
	private static TestServer.Client admin;

	@BeforeClass
	public static void start() throws Exception {
		// All four patients are admitted today and flagged as sepsis; only S4 is discharged
		// (deceased, today), which is why the active-patient lists expect S1 to S3 at most.
		TestServer.start();
		admin = new TestServer.Client().signIn("sepsis.admin@example.com", "pw", true);
		patient(61001, "S1", 2, new BasicDBObject("NoOforganDisfunction", 1).append("ODType01", "checked").append("CSType01", "checked").append("apacheScore", 12));
		patient(61002, "S2", 5, new BasicDBObject("NoOforganDisfunction", 2).append("ODType01", "checked").append("ODType03", "checked")
				.append("initialLactateLebelDrawn", "No").append("antiBioticsAdministered", "No"));
		patient(61003, "S3", 30, new BasicDBObject("NoOforganDisfunction", 0).append("appliedVasopressor", "No"));
		patient(61004, "S4", 100, new BasicDBObject("dischargedStatus", "Yes").append("dispositionDischarge", "Deceased").append("dischargeDate", TODAY));
	}

	/**
	 * The defaults are set first and the given map is laid over them, so any key passed in wins;
	 * S4's dischargedStatus "Yes" replaces the default "No". The time zero is now, cut to whole
	 * seconds, minus the given hours, as an ISO instant, e.g. 5 hours back for S2.
	 */
	private static void patient(int id, String account, int hoursSinceTimeZero, BasicDBObject recentData) {
		BasicDBObject data = new BasicDBObject("medicalAccount", account).append("dischargedStatus", "No").append("isSepsis", "Yes")
				.append("hospitalAdmitDate", TODAY).append("sepsisTimeZero", Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(hoursSinceTimeZero, ChronoUnit.HOURS).toString());
		data.putAll(recentData.toMap());
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", id).append("bundleId", 111).append("isTrash", false).append("recentData", data));
	}

	/**
	 * Puts req and bundleId 111 ahead of any extra name/value pairs and returns the "data" object
	 * of the answer; data("6001", "filters", f) sends req, 6001, bundleId, 111, filters, f.
	 */
	private static JSONObject data(String req, String... fields) throws Exception {
		String[] all = new String[fields.length + 4];
		System.arraycopy(new String[] { "req", req, "bundleId", "111" }, 0, all, 0, 4);
		System.arraycopy(fields, 0, all, 4, fields.length);
		return new JSONObject(admin.bramezo(all)).getJSONObject("data");
	}

	/* the medical accounts of the listed patients */
	private static String accounts(JSONArray patients) throws Exception {
		// A TreeSet sorts and drops repeats, so the result reads like "[S1, S2]" whatever order
		// the server lists the patients in.
		Set<String> accounts = new TreeSet<String>();
		for (int i = 0; i < patients.length(); i++)
			accounts.add(patients.getJSONObject(i).getString("medicalAccount"));
		return accounts.toString();
	}

	@Test
	public void summariesCountThePatientsOfEachMeasure() throws Exception {
		// Request 6000 expects only the 2 and 5 hour patients, while 6004 and 6001 also take in S3
		// at 30 hours; none of them lists the discharged S4.
		assertEquals("[S1, S2]", accounts(data("6000").getJSONArray("values")));
		assertEquals("[S1, S2, S3]", accounts(data("6004").getJSONArray("values")));
		assertEquals("[S1, S2, S3]", accounts(data("6001").getJSONArray("values")));
		JSONObject approaching = data("6003");
		assertEquals("[S1]", accounts(approaching.getJSONObject("hour3").getJSONArray("values")));
		assertEquals("[S2]", accounts(approaching.getJSONObject("hour6").getJSONArray("values")));
		// Both S1 and S2 carry ODType01 and only S2 carries ODType03, so the expected lists tie
		// ODType01 to "cardiac" and ODType03 to "renal".
		JSONObject organs = data("6005").getJSONObject("id");
		assertEquals("[S1, S2]", accounts(organs.getJSONArray("cardiac")));
		assertEquals("[S2]", accounts(organs.getJSONArray("renal")));
		assertEquals("[S2]", accounts(data("6006").getJSONObject("id").getJSONArray("twoOrgan")));
		// S2 has "No" for lactate drawn and antibiotics, and S3 has "No" for vasopressor; the test
		// expects both in the 3-hour list but only S3 in the 6-hour list.
		JSONObject noncompliant = data("6007").getJSONObject("id");
		assertEquals("[S2, S3]", accounts(noncompliant.getJSONArray("H3NonCompliance")));
		assertEquals("[S3]", accounts(noncompliant.getJSONArray("H6NonCompliance")));
		JSONObject byProcess = data("6008").getJSONObject("id");
		assertEquals("[S2]", accounts(byProcess.getJSONArray("antibiotic")));
		assertEquals("[S3]", accounts(byProcess.getJSONArray("vasopressor")));
		// All four were admitted today, but only S4 was discharged today, hence the full list for
		// 6009 and S4 alone for 6010.
		assertEquals("[S1, S2, S3, S4]", accounts(data("6009").getJSONObject("id").getJSONArray(TODAY)));
		assertEquals("[S4]", accounts(data("6010").getJSONObject("id").getJSONArray(TODAY)));
		// Request 6011 is sent without a bundleId, and its "data" is the patient array itself
		// rather than an object.
		JSONArray stays = new JSONObject(admin.bramezo("req", "6011")).getJSONArray("data");
		assertEquals("[S1, S2, S3]", accounts(stays));
		/* days since admission, rounded: an admission of today counts one from noon on */
		assertEquals(LocalTime.now().getHour() < 12 ? 0 : 1, stays.getJSONObject(0).getInt("los"));
	}

	@Test
	public void aPatientWithoutTriageTimeIsAdmittedAtItsSepsisTime() throws Exception {
		// S5 gets no hospitalAdmitDate, and the account filter keeps the 6000 list down to this
		// one patient.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 61005).append("bundleId", 201).append("isTrash", false).append("recentData",
				new BasicDBObject("medicalAccount", "S5").append("dischargedStatus", "No").append("isSepsis", "Yes")
						.append("sepsisTimeZero", Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(2, ChronoUnit.HOURS).toString())));
		assertEquals("[S5]", accounts(new JSONObject(admin.bramezo("req", "6000", "bundleId", "201", "filters",
				"[{\"name\":\"recentData.medicalAccount\",\"value\":\"S5\"}]")).getJSONObject("data").getJSONArray("values")));
	}

	@Test
	public void filtersNarrowTheListAndOnlyTheBundlesUsersMaySee() throws Exception {
		// The filter list also holds an entry named "$where", yet the expected answer is S2 alone,
		// as picked by the account filter.
		JSONObject filtered = data("6001", "filters", "[{\"name\":\"$where\",\"value\":\"1\"},{\"name\":\"recentData.medicalAccount\",\"value\":\"S2\"}]");
		assertEquals("[S2]", accounts(filtered.getJSONArray("values")));
		// Signed in without the admin flag, this user asks for the same bundle 111 and must get
		// success false with the message below.
		JSONObject denied = new JSONObject(new TestServer.Client().signIn("sepsis.user@example.com", "pw", false).bramezo("req", "6000", "bundleId", "111"));
		assertFalse(denied.getBoolean("success"));
		assertEquals("Permission Denied!", denied.getString("msg"));
	}
}

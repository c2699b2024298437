/*
 * Checks the stroke requests 9001 to 9011, all sent with bundle 124 and template 30004 through the
 * stroke helper. Most tests first admit two patients, update one of them, and then work on those
 * threads. The later steps cover discharge and quintile numbering, CSV and spreadsheet reports,
 * counts per colour query, recall lists, removal by query and follow-up cleanup. Several tests
 * insert bundle 122 threads that share an account or point to a patient by threadId, to check
 * which of them a request reaches.
 */
package com.bramezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class StrokeServiceTest {

	static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("stroke.yara@example.com", "pw", true);
	}

	/**
	 * Prepends req, bundleId and templateId to the given name-value pairs; for example
	 * stroke("9003", "threadIds", "7") sends eight values.
	 */
	static String stroke(String req, String... fields) throws Exception {
		String[] all = new String[fields.length + 6];
		System.arraycopy(new String[] { "req", req, "bundleId", "124", "templateId", "30004" }, 0, all, 0, 6);
		System.arraycopy(fields, 0, all, 6, fields.length);
		return client.bramezo(all);
	}

	/**
	 * A non-empty fields value must start with a comma; configData is sent empty.
	 */
	static String patient(String account, String fields) {
		return "{\"recentData\":{\"accountnumber\":\"" + account + "\"" + fields + "},\"configData\":{}}";
	}

	static BasicDBObject thread(String account) {
		// Limited to bundle 124, so bundle 122 threads with the same account are not matched.
		return TestServer.mongo().findOne(new BasicDBObject("recentData.accountnumber", account).append("bundleId", 124), "thread");
	}

	static Object recent(String account, String field) {
		return ((BasicDBObject) thread(account).get("recentData")).get(field);
	}

	static Object config(String account, String field) {
		return ((BasicDBObject) thread(account).get("configData")).get(field);
	}

	/** The last answer of a batch: the threads it saved answer first. */
	static JSONObject last(String answer) throws Exception {
		// Works only while that last object holds no nested object, since parsing starts at the
		// last opening brace.
		return new JSONObject(answer.substring(answer.lastIndexOf('{')));
	}

	/** Two patients created, then one of them updated: the other waits for discharge. */
	static void admit(String first, String second) throws Exception {
		JSONObject created = last(stroke("9001", "strokeInfo", "[" + patient(first, ",\"firstName\":\"Ada\",\"lastName\":\"Park\"") + ","
				+ patient(second, "") + "]"));
		// Both accounts are new in the first batch.
		assertEquals(2, created.getInt("newPatientCount"));
		// The second call sends only the first account, with an nihss of 5, so one patient is
		// updated.
		assertEquals(1, last(stroke("9001", "strokeInfo", "[" + patient(first, ",\"nihss\":\"5\"") + "]")).getInt("updatedPatientCount"));
	}

	static String discharge(String account, String icd) {
		// Builds a discharge entry for the patient's thread id, with dischargeStatus true and
		// strokeDiagnosedByICD set from the argument.
		return "{\"id\":" + thread(account).getInt("id") + ",\"configData\":{\"dischargeStatus\":true},\"recentData\":{\"accountnumber\":\"" + account
				+ "\",\"firstName\":\"Ada\",\"lastName\":\"Park\",\"mis_cancelled\":\"Yes\",\"strokeDiagnosedByICD\":\"" + icd + "\",\"strokeDiagnosed\":\"Yes\"}}";
	}

	@Test
	public void strokePatientsAreAdmittedUpdatedAndDischarged() throws Exception {
		admit("ST-1", "ST-2");
		assertEquals("5", recent("ST-1", "nihss"));
		assertEquals("Park", recent("ST-1", "lastName"));
		// The second patient was never updated, so it has no last name.
		assertEquals(null, recent("ST-2", "lastName"));
		// Only the patient that was not updated after admission waits for discharge.
		assertEquals(false, config("ST-1", "dischargeQ"));
		assertEquals(true, config("ST-2", "dischargeQ"));

		// Only ST-1 is diagnosed by ICD, so one patient is eligible for follow-up.
		assertEquals(1, last(stroke("9002", "dischargePatientArr", "[" + discharge("ST-1", "Yes") + "," + discharge("ST-2", "No") + "]")).getInt("followupEligible"));
		// The eligible patient gets a positive quintileSeqID; the other gets none.
		assertTrue(Integer.parseInt((String) recent("ST-1", "quintileSeqID")) > 0);
		assertEquals(null, recent("ST-2", "quintileSeqID"));
	}

	@Test
	public void quintileCsvAndReportsOfTheChosenPatients() throws Exception {
		admit("ST-3", "ST-4");
		String ids = thread("ST-3").getInt("id") + "," + thread("ST-4").getInt("id");
		// One header line and one line per requested thread.
		String[] csv = stroke("9003", "threadIds", ids).split("\n");
		assertEquals(3, csv.length);
		assertTrue(csv[0].contains("antiplateletprior") && csv[0].contains("accountnumber"));
		assertTrue(csv[1].contains("ST-") && csv[2].contains("ST-"));
		// Downloading marks the thread as quintileDownloaded.
		assertEquals("Yes", recent("ST-3", "quintileDownloaded"));

		JSONObject report = new JSONObject(stroke("9004", "threadIds", ids, "reportType", "RRTCode20"));
		assertEquals("success", report.getString("status"));
		// The report is written under tmp in the web root with the name from the answer; its three
		// rows are a header and one per patient.
		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(new File(TestServer.webRoot, "tmp/" + report.getString("fileName"))))) {
			assertEquals(3, book.getSheetAt(0).getPhysicalNumberOfRows());
			assertEquals("Name", book.getSheetAt(0).getRow(0).getCell(2).getStringCellValue());
		}
		// An unknown report type gives status error.
		assertEquals("error", new JSONObject(stroke("9004", "threadIds", ids, "reportType", "Weekly")).getString("status"));
	}

	@Test
	public void rrtReportKeepsEachValueUnderItsHeader() throws Exception {
		// Inserted directly, so the IV tPA, time and neurologist fields are known exactly.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 91201).append("bundleId", 124).append("isTrash", false).append("recentData",
				new BasicDBObject("accountnumber", "ST-16").append("mis_ivtpa", "Yes").append("mis_ivtpa_time", "10:05").append("mis_neuro", "Dr Lee")));
		JSONObject report = new JSONObject(stroke("9004", "threadIds", "91201", "reportType", "RRTCode20"));
		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(new File(TestServer.webRoot, "tmp/" + report.getString("fileName"))))) {
			// Columns 16 to 18 pair each header in row 0 with the value in row 1; the Yes for IV
			// tPA is written as 1.
			assertEquals("IV tPA 1, Time 10:05, Neuro Dr Lee", book.getSheetAt(0).getRow(0).getCell(16) + " " + book.getSheetAt(0).getRow(1).getCell(16) + ", "
					+ book.getSheetAt(0).getRow(0).getCell(17) + " " + book.getSheetAt(0).getRow(1).getCell(17) + ", "
					+ book.getSheetAt(0).getRow(0).getCell(18) + " " + book.getSheetAt(0).getRow(1).getCell(18));
		}
	}

	@Test
	public void patientsAreCountedByEachColourQuery() throws Exception {
		admit("ST-5", "ST-6");
		// The red count uses inPatientQuery, while purple, green and yellow use their own queries,
		// which here match one, one and no patient.
		JSONObject counts = new JSONObject(stroke("9005", "collection", "thread",
				"inPatientQuery", "{\"recentData.accountnumber\":{\"$in\":[\"ST-5\",\"ST-6\"]}}",
				"purpleQuery", "{\"recentData.accountnumber\":\"ST-5\",\"recentData.nihss\":\"5\"}",
				"greenQuery", "{\"recentData.accountnumber\":\"ST-6\",\"configData.dischargeQ\":true}",
				"yellowQuery", "{\"recentData.accountnumber\":\"ST-none\"}"));
		// Counts come back in Mongo extended JSON as $numberLong objects.
		assertEquals(2, counts.getJSONObject("redPatient").getInt("$numberLong"));
		assertEquals(1, counts.getJSONObject("purplePatient").getInt("$numberLong"));
		assertEquals(1, counts.getJSONObject("greenPatient").getInt("$numberLong"));
		assertEquals(0, counts.getJSONObject("yellowPatient").getInt("$numberLong"));
		// A malformed query gives status false.
		assertFalse(new JSONObject(stroke("9005", "collection", "thread", "inPatientQuery", "{\"bundleId\":")).getBoolean("status"));
	}

	@Test
	public void aUserWithoutTheStrokeBundleCountsNoPatients() throws Exception {
		admit("ST-17", "ST-18");
		// Signs in with the third flag false; this user's counts are zero even though both threads
		// match.
		TestServer.Client plain = new TestServer.Client().signIn("stroke.zeb@example.com", "pw", false);
		JSONObject counts = new JSONObject(plain.bramezo("req", "9005", "collection", "thread",
				"inPatientQuery", "{\"recentData.accountnumber\":{\"$in\":[\"ST-17\",\"ST-18\"]}}", "purpleQuery", "{}", "greenQuery", "{}", "yellowQuery", "{}"));
		assertEquals(0, counts.getJSONObject("redPatient").getInt("$numberLong"));
	}

	@Test
	public void removingByQueryTrashesOnlyThreadsOfThePermittedBundle() throws Exception {
		admit("ST-19", "ST-20");
		// A bundle 122 thread with the same account as ST-20, which removal must not touch.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 91004).append("bundleId", 122).append("isTrash", false)
				.append("recentData", new BasicDBObject("accountnumber", "ST-20").append("message", "30 days Stroke follow-up")));
		// With multi true every matching thread of the permitted bundle is trashed, and status is
		// the string true.
		assertEquals("true", new JSONObject(stroke("9008", "paramList", "{\"query\":{\"recentData.accountnumber\":\"ST-20\"},\"collection\":\"thread\",\"multi\":true}")).getString("status"));
		assertEquals(true, thread("ST-20").get("isTrash"));
		assertEquals(false, TestServer.mongo().findOne(new BasicDBObject("id", 91004), "thread").get("isTrash"));
	}

	@Test
	public void recallResolvesKnownPatientsAndAddsNewOnes() throws Exception {
		admit("ST-7", "ST-8");
		// ST-7 was admitted before, while ST-9 and ST-15 are new.
		JSONObject counts = last(stroke("9006", "recallStrokePatientList", "[" + patient("ST-7", "") + "," + patient("ST-9", ",\"firstName\":\"Cy\"") + ","
				+ patient("ST-15", "") + "]"));
		// New accounts are listed each with a leading comma, in batch order.
		assertEquals(",ST-9,ST-15", counts.getString("newPatientAcctDetails"));
		// ST-15 was sent with no first name and has none.
		assertEquals(null, recent("ST-15", "firstName"));
		assertEquals(",ST-7", counts.getString("navReqPatAcctStrDetails"));
		// The known patient is marked resolved in configData, and the new ST-9 is marked as not in
		// the system.
		assertEquals(true, config("ST-7", "resolved"));
		assertEquals(false, config("ST-9", "inSystem"));
	}

	@Test
	public void removingAFollowUpMarksThePatientAndTrashesItsAlert() throws Exception {
		admit("ST-10", "ST-11");
		int patientId = thread("ST-10").getInt("id");
		// Links a bundle 122 thread to the patient by account, bundle and thread id.
		BasicDBObject link = new BasicDBObject("accountnumber", "ST-10").append("bundleId", 124).append("threadId", patientId);
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 91001).append("bundleId", 122).append("isTrash", false)
				.append("configData", link).append("recentData", new BasicDBObject("message", "30 days Stroke follow-up")));
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 91002).append("bundleId", 122).append("isTrash", false)
				.append("configData", ((BasicDBObject) link.copy()).append("backDaysFollowUp", "day30"))
				.append("recentData", new BasicDBObject("notificationType", "Alert")));

		// Removing follow-up 91001 marks the patient's 30-day follow-up as Removed and trashes the
		// day30 alert linked to the same patient.
		assertEquals("ok", new JSONObject(stroke("9007", "threadId", "91001")).getString("msg"));
		assertEquals("Removed", recent("ST-10", "_30followUpCompleted"));
		assertEquals(true, TestServer.mongo().findOne(new BasicDBObject("id", 91002), "thread").get("isTrash"));
		// An id with no thread gives this message.
		assertEquals("No follow up found!", new JSONObject(stroke("9007", "threadId", "91999")).getString("msg"));

		assertEquals("true", new JSONObject(stroke("9008", "paramList", "{\"query\":{\"recentData.accountnumber\":\"ST-11\"},\"collection\":\"thread\",\"multi\":true}")).getString("status"));
		assertEquals(true, thread("ST-11").get("isTrash"));

		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 91003).append("bundleId", 122).append("isTrash", false).append("configData", link));
		// 9011 names the patient thread, and the bundle 122 thread linked to it is trashed.
		stroke("9011", "threadId", "" + patientId);
		assertEquals(true, TestServer.mongo().findOne(new BasicDBObject("id", 91003), "thread").get("isTrash"));
	}

	@Test
	public void epicAndSingleStrokePatientsAreCreatedThenUpdated() throws Exception {
		// 9009 takes a JSON array; the second call updates ST-12 without losing its first name.
		stroke("9009", "strokeInfo", "[" + patient("ST-12", ",\"firstName\":\"Dee\"") + "," + patient("ST-13", "") + "]");
		stroke("9009", "strokeInfo", "[" + patient("ST-12", ",\"nihss\":\"3\"") + "]");
		assertEquals("3", recent("ST-12", "nihss"));
		assertEquals("Dee", recent("ST-12", "firstName"));
		assertEquals(null, recent("ST-13", "firstName"));

		// 9010 takes one patient object rather than an array; sending the account twice updates
		// the one thread.
		stroke("9010", "strokeInfo", patient("ST-14", ",\"nihss\":\"1\""));
		stroke("9010", "strokeInfo", patient("ST-14", ",\"nihss\":\"2\""));
		assertEquals("2", recent("ST-14", "nihss"));
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("recentData.accountnumber", "ST-14"), "thread"));
	}
}

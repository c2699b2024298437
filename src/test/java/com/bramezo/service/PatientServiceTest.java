/*
 * Checks the patient requests: a direct add (8001) and a patient info request (8002) that picks
 * bundle, template, phase and checklist from the procedure. It also covers appointment messages
 * (8004 and 80041), whose event type in configData decides whether they create, update or
 * reschedule a thread. The remaining tests cover the pre-op checklist status in EpicService and
 * Service, and the file move request (8010). Threads are read back from Mongo by account number. A
 * message received earlier than the one that last changed a thread leaves it unchanged.
 */
package com.bramezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class PatientServiceTest {

	static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("patient.wade@example.com", "pw", true);
	}

	static BasicDBObject thread(String account) {
		return TestServer.mongo().findOne(new BasicDBObject("recentData.accountnumber", account), "thread");
	}

	static BasicDBObject recentData(String account) {
		return (BasicDBObject) thread(account).get("recentData");
	}

	@Test
	public void addPatientSavesTheNurseNavigatorThread() throws Exception {
		// Template 50002 in bundle 1001 yields a thread whose text is NurseNavigator and whose
		// recentData keeps the sent fields.
		JSONObject saved = new JSONObject(client.bramezo("req", "8001", "template_id", "50002", "bundleId", "1001",
				"data", "{\"mrnnumber\":\"81001\",\"accountnumber\":\"P-8001\",\"firstName\":\"Ann\"}"));
		assertTrue(saved.getBoolean("success"));
		assertEquals("NurseNavigator", thread("P-8001").getString("text"));
		assertEquals(1001, thread("P-8001").getInt("bundleId"));
		assertEquals("Ann", recentData("P-8001").getString("firstName"));
	}

	@Test
	public void patientInfoTakesBundleAndChecklistFromProcedureAndPhase() throws Exception {
		// With an empty department the procedure decides: TAVR goes to bundle 3001 with template
		// 70002 and a ten-item checklist.
		client.bramezo("req", "8002", "mrnnumber", "10005", "appointmentDate", "12/20/2026", "appointmentDateISO", "2026-12-20T09:00:00Z",
				"accountNumber", "P-8002", "procedure", "TAVR", "department", "");
		assertEquals(3001, thread("P-8002").getInt("bundleId"));
		assertEquals(70002, thread("P-8002").getInt("templateId"));
		assertEquals("Pre-Surveillance", recentData("P-8002").getString("phase"));
		assertEquals(10, ((BasicDBList) recentData("P-8002").get("checkListGrid")).size());
		assertEquals("No", recentData("P-8002").getString("isNeedToObtain"));

		client.bramezo("req", "8002", "mrnnumber", "30002", "appointmentDate", "12/21/2026", "appointmentDateISO", "2026-12-21T09:00:00Z",
				"accountNumber", "P-8002S", "procedure", "Stroke", "department", "");
		// The Stroke procedure goes to bundle 124.
		assertEquals(124, thread("P-8002S").getInt("bundleId"));
	}

	static String rms(String req, String mrn, String account, String department, String procedure, String event, String service, String received,
			String appointment) throws Exception {
		// Wraps one entry in a JSON array as the template parameter.
		return client.bramezo("req", req, "template", "[" + entry(mrn, account, department, procedure, event, service, received, appointment) + "]");
	}

	static String entry(String mrn, String account, String department, String procedure, String event, String service, String received,
			String appointment) {
		// Builds one message: procedure is left out when null, and visitNotes is the event type
		// followed by note. ssmId is S- plus the mrn, and eventType, service and receivedDate go
		// in configData.
		return "{\"NurseNavPatientData\":{\"mrnnumber\":\"" + mrn + "\",\"accountnumber\":\"" + account
				+ "\",\"department\":\"" + department + "\"," + (procedure == null ? "" : "\"procedure\":\"" + procedure + "\",")
				+ "\"appointmentstarttimeISODate\":\"" + appointment + "\",\"visitNotes\":\"" + event + " note\",\"checkListGrid\":{}},"
				+ "\"configData\":{\"eventType\":\"" + event + "\",\"ssmId\":\"S-" + mrn + "\",\"svcId_hl\":\"" + service + "\",\"receivedDate\":\"" + received + "\"}}";
	}

	@Test
	public void rmsAppointmentsAreCreatedThenUpdatedByNewerMessages() throws Exception {
		// An S12 for CVSUR without a procedure creates a thread in bundle 1231 with procedure
		// CVSUR Other and phase Pre-Op.
		rms("8004", "84001", "P-8004", "CVSUR", null, "S12", "PREOP1", "2026/12/16 10:00:00", "2026-12-23T09:00:00Z");
		assertEquals(1231, thread("P-8004").getInt("bundleId"));
		assertEquals("CVSUR Other", recentData("P-8004").getString("procedure"));
		assertEquals("Pre-Op", recentData("P-8004").getString("phase"));
		// A CARD department with service X lands in bundle 6001 instead.
		rms("8004", "84002", "P-8004B", "CARD", null, "S12", "X", "2026/12/16 10:00:00", "2026-12-24T09:00:00Z");
		assertEquals(6001, thread("P-8004B").getInt("bundleId"));

		// Received at 09:00, before the 10:00 of the creating message, so the appointment stays at
		// 09:00.
		rms("8004", "84001", "P-8004", "CVSUR", null, "S14", "PREOP1", "2026/12/16 09:00:00", "2026-12-23T10:00:00Z");
		assertEquals("2026-12-23T09:00:00Z", recentData("P-8004").getString("appointmentstarttimeISODate"));
		// Received at 11:00, which is newer, so the appointment moves to 11:00 and configData
		// records the comment.
		rms("8004", "84001", "P-8004", "CVSUR", null, "S14", "PREOP1", "2026/12/16 11:00:00", "2026-12-23T11:00:00Z");
		assertEquals("2026-12-23T11:00:00Z", recentData("P-8004").getString("appointmentstarttimeISODate"));
		assertEquals("Updated through s14", ((BasicDBObject) thread("P-8004").get("configData")).getString("comment"));

		// An S14 for an mrn and account with no thread is refused with a message.
		assertEquals("No patient found for S14!", new JSONObject(rms("8004", "84009", "P-8004X", "CVSUR", null, "S14", "PREOP1",
				"2026/12/16 11:00:00", "2026-12-23T11:00:00Z")).getString("msg"));
	}

	@Test
	public void aCancelLeavesTheNextAppointmentOfItsBatchLive() throws Exception {
		// Runs the same scenario for both message requests, with mrns and accounts built from the
		// request id so the two rounds share no patients.
		for (String req : new String[] { "8004", "80041" }) {
			rms(req, "88" + req, "P-C" + req, "CARD", null, "S12", "X", "2026/12/16 10:00:00", "2026-12-24T09:00:00Z");
			rms(req, "89" + req, "P-K" + req, "CARD", null, "S12", "X", "2026/12/16 10:00:00", "2026-12-24T10:00:00Z");
			// One batch holds an S15 for the first patient, then an S14 for the second; the
			// assertion checks that the S14 still applied after the S15 before it.
			client.bramezo("req", req, "template", "[" + entry("88" + req, "P-C" + req, "CARD", null, "S15", "X", "2026/12/16 11:00:00", "2026-12-24T09:00:00Z")
					+ "," + entry("89" + req, "P-K" + req, "CARD", null, "S14", "X", "2026/12/16 11:00:00", "2026-12-24T10:00:00Z") + "]");
			assertEquals(req, "Updated through s14", ((BasicDBObject) thread("P-K" + req).get("configData")).getString("comment"));
		}
	}

	@Test
	public void aPreOpListWithEveryNeededItemObtainedIsCompleted() throws Exception {
		// Every item is both needed and checked in scm.
		BasicDBList grid = new BasicDBList();
		for (String item : new String[] { "Echo/TEE", "Coronary angio" })
			grid.add(new BasicDBObject("items", item).append("needToObtain", "checked").append("scm", "checked"));
		assertEquals("Completed", new EpicService().getToDoListStatusPreOp(grid));
		// EpicService and Service must agree on the result.
		assertEquals("Completed", new Service().getToDoListStatusPreOp(grid));
	}

	@Test
	public void epicAppointmentIsRescheduledByS13() throws Exception {
		// An S12 with procedure Aneurysm in the cardiac services department creates a bundle 2001
		// thread in phase Pre-Surveillance.
		rms("80041", "85001", "P-80041", "HHN CARDIAC SERVICES", "Aneurysm", "S12", "HOAG CAD NEW PATIENT", "2026/12/16 10:00:00", "2026-12-26T09:00:00Z");
		assertEquals(2001, thread("P-80041").getInt("bundleId"));
		assertEquals("Pre-Surveillance", recentData("P-80041").getString("phase"));

		// An S13 comes with the same mrn and ssmId but a new account and no procedure. The thread
		// found by the new account keeps Aneurysm, takes the new appointment and appends the S13
		// note after a blank line.
		rms("80041", "85001", "P-80041B", "HHN CARDIAC SERVICES", null, "S13", "HOAG CAD NEW PATIENT", "2026/12/16 11:00:00", "2026-12-28T09:00:00Z");
		BasicDBObject moved = recentData("P-80041B");
		assertEquals("2026-12-28T09:00:00Z", moved.getString("appointmentstarttimeISODate"));
		assertEquals("Aneurysm", moved.getString("procedure"));
		assertTrue(moved.getString("visitNotes").startsWith("S12 note\n\n") && moved.getString("visitNotes").endsWith(": S13 note"));
		assertEquals("Rescheduled through S13", ((BasicDBObject) thread("P-80041B").get("configData")).getString("comment"));
	}

	@Test
	public void filesAreMovedToTheDestination() throws Exception {
		File source = Files.createTempDirectory("src").toFile(), destination = Files.createTempDirectory("dest").toFile();
		for (String name : new String[] { "a.txt", "b.txt" })
			Files.write(new File(source, name).toPath(), name.getBytes());
		// Both listed files leave the source folder, and a moved file keeps its content.
		assertTrue(new JSONObject(client.bramezo("req", "8010", "srcFile", source.getPath(), "destFile", destination.getPath(),
				"files", "{\"fileArr\":[\"a.txt\",\"b.txt\"]}")).getBoolean("success"));
		assertEquals(0, source.list().length);
		assertEquals("b.txt", new String(Files.readAllBytes(new File(destination, "b.txt").toPath())));

		// A name not in the source folder gives success false and the message below.
		JSONObject missing = new JSONObject(client.bramezo("req", "8010", "srcFile", source.getPath(), "destFile", destination.getPath(),
				"files", "{\"fileArr\":[\"c.txt\"]}"));
		assertFalse(missing.getBoolean("success"));
		assertEquals("File Not Moved Successfully", missing.getString("msg"));
	}

	@Test
	public void aFileNameIsKeptInsideTheSourceAndDestinationFolders() throws Exception {
		// Source and destination sit inside one parent, with the destination one level deeper, so
		// ../ taken from it would land in parent/dest.
		File parent = Files.createTempDirectory("move").toFile(), source = new File(parent, "src"), destination = new File(parent, "dest/inner");
		source.mkdirs();
		destination.mkdirs();
		Files.write(new File(parent, "c.txt").toPath(), "c".getBytes());
		// The ../ name must be refused: the file stays in the parent and nothing appears in
		// parent/dest.
		assertFalse(new JSONObject(client.bramezo("req", "8010", "srcFile", source.getPath(), "destFile", destination.getPath(),
				"files", "{\"fileArr\":[\"../c.txt\"]}")).getBoolean("success"));
		assertTrue(new File(parent, "c.txt").exists());
		assertFalse(new File(parent, "dest/c.txt").exists());
	}
}

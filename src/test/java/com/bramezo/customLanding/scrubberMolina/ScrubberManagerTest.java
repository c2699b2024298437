/*
 * Drives the .1 request variants plus 1729, 1730 and 1800 through the servlets, and holds helpers
 * that the .3 and .4 tests import. Each case seeds a parent with parent(...), scrubs a universe
 * fixture through client(), and checks stored rows, parent fields, written workbooks, sent mail or
 * a second MongoDB database. ROWS is the expected per-row error string for the four-row fixture.
 * portalDatabases must run before tests that touch the portal or notification setup, because it
 * reads the database port and appends the notice folder to MongoConfig.properties. publishAsync
 * and publishHandOff both go through the 2102 self-call, derived from a 1715 request id.
 */
package com.bramezo.customLanding.scrubberMolina;

import static com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManagerTest.passwordGoesInTheFormBody;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.cells;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.client;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.folder;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.parent;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.recentData;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.rowErrors;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.rules;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.universe;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.upload;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.workbook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import localservers.AlertEngineStandIn;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scrubberMolina variant (ids with the .1 suffix, 1729, 1730 and 1800), driven through the servlets; its helpers serve the clover and medicare tests too. */
public class ScrubberManagerTest {

	/**
	 * Shared server start first, then the category's rules for 2031, so scrubs in this class have
	 * rules to check against.
	 */
	@BeforeClass
	public static void start() throws Exception {
		com.bramezo.customLanding.scrubber.ScrubberManagerTest.start();
		rules("Molina", 2031);
	}

	/** The rows of the four-row universe: a clean one, a text amount, an id repeated in the first column over the limit, a missing id. */
	public static final String ROWS = "0: 2: 3:C=Amount must be a number| 4:A=Duplicate Value Value 'M1' is found in Column 'A' Row '2'|"
			+ "C=Amount over limit| 5:A=Member ID is required|";

	/**
	 * Unlike the .3 and .4 helpers, this one accepts no extra pairs and sends neither the
	 * formatted-cell flag nor the blank-row flag.
	 */
	private static void scrub(int parentId, File file) throws IOException {
		parent(parentId, 2024, file.getName(), "Molina", "true");
		client().bramezo("req", "1714.1", "filePath", file.getPath(), "fileName", file.getName(), "universeYear", "2031",
				"universeType", "Claims", "universeCategory", "Molina", "parentId", "" + parentId, "allowedDataType", "{}",
				"userId", "1", "userName", "Scrub");
	}

	/** Sets the override notice folder; returns the MongoDB replacement's port, which TestServer points the portal and alert databases at. */
	public static int portalDatabases() throws Exception {
		// The port is read before the append below, so the returned value comes from the file as
		// it stood.
		File settings = new File(TestServer.webRoot, "WEB-INF/classes/MongoConfig.properties");
		Properties props = new Properties();
		try (Reader reader = new FileReader(settings)) {
			props.load(reader);
		}
		// A missing MONGO.PORT gives null here, and Integer.parseInt then throws.
		String port = props.getProperty("MONGO.PORT");
		// The leading newline keeps the new property on its own line even if the file lacks a
		// trailing newline; repeated calls append it again with the same value.
		Files.write(settings.toPath(), ("\nscrubber.notificationDocPath=" + folder + "\n").getBytes(), StandardOpenOption.APPEND);
		return Integer.parseInt(port);
	}

	/** Publishes through the program's call to itself (2102.x) and waits for the parent to say so. */
	public static void publishAsync(String req, int threadId, String bundleId, File published) throws Exception {
		// A fresh client registers a service account in the config collection first, giving the
		// self-call a login to use.
		new TestServer.Client().bramezo("req", "1009", "collection", "config", "full_name", "Service", "email", "service@bramezo.local", "password", "service");
		// The 1715 id is turned into its 2102 counterpart (1715.1 becomes 2102.1), while the
		// original id goes inside the data as the request to perform.
		client().bramezo("req", req.replace("1715", "2102"), "data", "{\"threadId\":" + threadId + ",\"filePath\":\"" + published.getPath() + "/\","
				+ "\"fileName\":\"u.xlsx\",\"bundleId\":\"" + bundleId + "\",\"req\":\"" + req + "\",\"recentData\":{}}");
		// Polls at most 100 times at 100 ms, about ten seconds, and returns without failing if
		// isPublished never turns true; callers then assert on the file.
		for (int wait = 0; wait < 100 && !"true".equals(recentData(threadId).getString("isPublished")); wait++)
			Thread.sleep(100);
	}

	/** Checks that the program's call to itself (2102.x) carries the application login password in its form body, not its URL. */
	public static void publishHandOff(String req, int threadId) throws Exception {
		// Maps the 2102 id back to 1715 (2102.3 becomes 1715.3) for the check and for the inner
		// req, and builds the hand-off body against folder with bundle 2024.
		passwordGoesInTheFormBody(req.replace("2102", "1715"), () -> client().bramezo("req", req, "data", "{\"threadId\":" + threadId + ",\"filePath\":\"" + folder.getPath() + "/\",\"fileName\":\"u.xlsx\","
				+ "\"bundleId\":\"2024\",\"req\":\"" + req.replace("2102", "1715") + "\",\"recentData\":{}}"));
	}

	@Test
	public void scrubRecordsEachRowsErrorsAndCountsThemOnTheParent() throws Exception {
		scrub(9201, universe("universe201.xlsx"));
		assertEquals(ROWS, rowErrors(9201));
		BasicDBObject parent = recentData(9201);
		// Four errors over four data rows; only row 4's over-limit error is business logic, so
		// bLogicErrorCount is 1.
		assertEquals(4, parent.getInt("errorCount"));
		assertEquals(4, parent.getInt("rowCount"));
		assertEquals(1, parent.getInt("bLogicErrorCount"));
		assertEquals("false", parent.getString("isPending"));

		// A two-column sheet under three-column rules gives a row 0 mismatch, counted once as a
		// schema error.
		scrub(9202, workbook("narrow202.xlsx", "Member ID\tName", "M1\tAnn"));
		assertTrue(rowErrors(9202).startsWith("0:NA=Column count mismatch"));
		assertEquals(1, recentData(9202).getInt("schemaErrorCount"));

		// A boolean cell in the Name column raises no error, leaving just the empty entries for
		// rows 0 and 2.
		scrub(9203, workbook("typed203.xlsx", "Member ID\tName\tAmount", "M1\tb:true\t1"));
		assertEquals("0: 2:", rowErrors(9203));
	}

	@Test
	public void errorWorkbooksListTheErrors() throws Exception {
		scrub(9211, universe("universe211.xlsx"));
		// Writes the error workbook for 9211 into folder; its header shows the source file name.
		client().bramezo("req", "1728.1", "parentId", "9211", "filePath", folder.getPath(), "fileName", "errors211.xlsx");
		String errors = cells(new File(folder, "errors211.xlsx"));
		assertTrue(errors, errors.contains("|File Name:|universe211.xlsx|") && errors.contains("C|3|Data Level|Amount must be a number|")
				&& errors.contains("C|4|Business Logic Level|Amount over limit|") && errors.contains("A|5|Data Level|Member ID is required|"));

		// A bundle 2034 parent collects the errors of the files in fileIdList and is left no
		// longer pending.
		parent(9212, 2034, "", "Molina", "true");
		client().bramezo("req", "1724.1", "threadId", "9212", "fileIdList", "[9211]", "filePath", folder.getPath() + "/", "fileName", "list211.xlsx");
		// Row 4's duplicate error names the earlier row, 2, where M1 first appears.
		assertTrue(cells(new File(folder, "list211.xlsx")).contains("A|4|Data Level|Duplicate Value Value 'M1' is found in Column 'A' Row '2'|"));
		assertEquals(4, recentData(9212).getInt("totalErrorCount"));
		assertEquals("false", recentData(9212).getString("isPending"));
	}

	@Test
	public void publishedUniverseIsWrittenAnnouncedAndTakenBack() throws Exception {
		scrub(9221, universe("universe221.xlsx"));
		File published = new File(folder, "published1");
		published.mkdirs();
		// The published copy is named after the parent id inside filePath.
		client().bramezo("req", "1715.1", "parentId", "9221", "fileName", "universe221.xlsx", "filePath", published.getPath() + "/",
				"publishFolder", "", "hasKPIRule", "false");
		assertTrue(cells(new File(published, "9221.xlsx")).contains("M1|Cat|5000|"));
		assertEquals("true", recentData(9221).getString("isPublished"));
		// Publishing also sends a message to the alert engine class, whose received log must name
		// thread 9221.
		assertTrue(AlertEngineStandIn.received.toString().contains("\"threadId\":9221"));

		// The unsuffixed 1729 removes the published file and resets isPublished to false.
		JSONObject unpublish = new JSONObject(client().bramezo("req", "1729", "id", "9221", "unPublishedDate", "today", "unPublishedDateISODate", "now"));
		assertTrue(unpublish.getBoolean("success"));
		assertFalse(new File(published, "9221.xlsx").exists());
		assertEquals("false", recentData(9221).getString("isPublished"));
		// A second unpublish of 9221 through the .3 variant reports failure.
		assertFalse(new JSONObject(client().bramezo("req", "1729.3", "id", "9221")).getBoolean("success"));

		scrub(9222, universe("universe222.xlsx"));
		publishAsync("1715.1", 9222, "2024", published);
		assertTrue(new File(published, "9222.xlsx").isFile());

		// This parent is seeded with false as its last argument and points at a folder that does
		// not exist, so isPublished stays unset.
		parent(9223, 2024, "universe223.txt", "Molina", "false");
		client().bramezo("req", "1715.1", "parentId", "9223", "fileName", "universe223.txt", "filePath", new File(folder, "missing").getPath() + "/",
				"publishFolder", "", "hasKPIRule", "false");
		assertEquals(null, recentData(9223).getString("isPublished"));
	}

	@Test
	public void exportedRulesImportOnlyWhereNoneStand() throws Exception {
		com.bramezo.customLanding.scrubber.ScrubberManagerTest.exportedRulesImportOnlyWhereNoneStand(".1", "Export1", 2033, "rules-molina.json");
	}

	@Test
	public void copiedRulesReplaceThoseOfTheOtherPortal() throws Exception {
		// Needed first so that the second database's port is known.
		int mongoPort = portalDatabases();
		File exports = new File("/mnt/scrubber/ExportRules");
		// Records whether this test created the export folder, so the cleanup below removes
		// /mnt/scrubber only when this test made it.
		boolean made = !exports.exists() && exports.mkdirs();
		try (MongoClient other = new MongoClient(new ServerAddress("127.0.0.1", mongoPort),
				MongoCredential.createScramSha1Credential("bramezo", "bramezo2", "bramezo".toCharArray()), MongoClientOptions.builder().build())) {
			MongoDatabase database = other.getDatabase("bramezo2");
			// Resets the other database's thread id sequence to 500, so ids of the copied threads
			// can be recognised as 500 and above.
			database.getCollection("sequences").deleteMany(new Document("name", "thread_id_seq"));
			database.getCollection("sequences").insertOne(new Document("name", "thread_id_seq").append("seq", 500));
			// A stale rule thread in the other database must be gone after the copy.
			database.getCollection("thread").insertOne(new Document("bundleId", 2023).append("isTrash", false).append("templateId", 1002023)
					.append("templateName", "ScrubberRules").append("ownerId", "1").append("recentData", new Document("universeCategory", "Stale")));
			// A client bound to the config collection gets a failed answer for 1730.
			assertFalse(new JSONObject(new TestServer.Client().bramezo("req", "1730", "collection", "config")).getBoolean("success"));
			// The .3 copy request succeeds; the answer is passed as the failure message.
			JSONObject answer = new JSONObject(client().bramezo("req", "1730.3"));
			assertTrue(answer.toString(), answer.getBoolean("success"));
			assertEquals(0, database.getCollection("thread").countDocuments(new Document("recentData.universeCategory", "Stale")));
			long rules = TestServer.mongo().count(new BasicDBObject("bundleId", 2023).append("isTrash", false), "thread");
			// Every non-trashed local rule in bundle 2023 arrives with an id from 500 on, so the
			// two counts match.
			assertEquals(rules, database.getCollection("thread").countDocuments(new Document("id", new Document("$gte", 500))));
		} finally {
			// Cleanup runs even when an assertion fails, but only for a folder this test created.
			if (made)
				FileUtils.deleteDirectory(new File("/mnt/scrubber"));
		}
	}

	@Test
	public void deletingErrorRowsTakesTheirErrorsOffTheParent() throws Exception {
		scrub(9231, universe("universe231.xlsx"));
		// Row 4 holds two errors: the repeated M1 and the over-limit amount.
		String rowFour = "" + TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9231).append("recentData.rowId", 4), "thread").getInt("id");
		JSONObject answer = new JSONObject(client().bramezo("req", "1720.1", "parentId", "9231", "bundleId", "2025",
				"paramList", "[{\"query\":{\"id\":" + rowFour + "}}]"));
		// Both of row 4's errors go, leaving 4 - 2 = 2 errors in 3 rows.
		assertEquals(2, answer.getInt("noOfErrorRemoved"));
		assertEquals(2, recentData(9231).getInt("errorCount"));
		assertEquals(3, recentData(9231).getInt("rowCount"));
		assertEquals("0: 2: 3:C=Amount must be a number| 5:A=Member ID is required|", rowErrors(9231));

		String rowFive = "" + TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9231).append("recentData.rowId", 5), "thread").getInt("id");
		// The bare-id form of paramList removes row 5's single error.
		answer = new JSONObject(client().bramezo("req", "1720.1", "parentId", "9231", "bundleId", "2025", "paramList", "[{\"id\":" + rowFive + "}]"));
		assertEquals(1, answer.getInt("noOfErrorRemoved"));
		assertEquals("0: 2: 3:C=Amount must be a number|", rowErrors(9231));
	}

	@Test
	public void publishHandOffSendsTheLoginPasswordInTheFormBody() throws Exception {
		publishHandOff("2102.1", 9241);
	}

	@Test
	public void uploadedFileLandsInTheFolderUnderItsNameWithoutTheSuffix() throws Exception {
		File destination = new File(folder, "ftp1");
		// The name loses its underscore suffix, so molina_1700.xlsx lands as molina.xlsx.
		assertTrue(new JSONObject(upload(workbook("molina_1700.xlsx", "x"), "req", "1721.1", "fileDestination", destination.getPath(),
				"size", "10", "tag", "molina", "description", "first")).getBoolean("success"));
		assertTrue(new File(destination, "molina.xlsx").isFile());
	}

	@Test
	public void etlLandingScrubsTheSanitizedCopyAndItsStartSavesTheParent() throws Exception {
		File sanitized = new File(folder, "etl1");
		sanitized.mkdirs();
		Files.copy(universe("universe241.xlsx").toPath(), new File(sanitized, "universe241.xlsx").toPath());
		parent(9241, 2024, "universe241.xlsx", "Molina", "true");
		// filePath points nowhere; the scrub reads etlFilePath plus fileName.
		client().bramezo("req", "1726.1", "filePath", "/nowhere", "fileName", "universe241.xlsx", "universeYear", "2031", "universeType", "Claims",
				"universeCategory", "Molina", "etl_status", "ok", "etlFilePath", sanitized.getPath(), "schemaErrCnt", "0", "currentuserId", "1",
				"parentId", "9241", "allowedDataType", "{}");
		// substring(3) strips the leading "0: ", since this path stores entries from row 2 onward.
		assertEquals(ROWS.substring(3), rowErrors(9241));

		// A second parent scrubs the same sanitized copy without schemaErrCnt and gets the same
		// errors.
		parent(9243, 2024, "universe241.xlsx", "Molina", "true");
		client().bramezo("req", "1726.1", "filePath", "/nowhere", "fileName", "universe241.xlsx", "universeYear", "2031", "universeType", "Claims",
				"universeCategory", "Molina", "etl_status", "ok", "etlFilePath", sanitized.getPath(), "currentuserId", "1",
				"parentId", "9243", "allowedDataType", "{}");
		assertEquals(ROWS.substring(3), rowErrors(9243));

		// Saving the template creates exactly one bundle 2024 parent with the new file name.
		client().bramezo("req", "1727.1", "bundleId", "2024", "template", "{\"infoData\":{\"isPending\":\"true\",\"fileName\":\"universe242.xlsx\"},"
				+ "\"configData\":{},\"title\":\"Universe\",\"about\":\"\",\"name\":\"UniverseUpload\",\"recipients\":\"\",\"id\":\"1002024\"}");
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("bundleId", 2024).append("recentData.fileName", "universe242.xlsx"), "thread"));
	}

	@Test
	public void overrideDecisionsAreStoredListedAndMailed() throws Exception {
		// Sets the notice folder, so the override workbook is written into folder.
		portalDatabases();
		scrub(9251, universe("universe251.xlsx"));
		// Gives the database the portal and oversight addresses that the notification mail is sent
		// to.
		TestServer.mongo().insertIntoCollection("portal_notification_info", new BasicDBObject("dbname", "bramezo").append("portalName", "bramezo")
				.append("emailIdPortal", "portal@example.com").append("emailIdDO", "oversight@example.com").append("portalAlias", "Bramezo"));
		int rowThree = TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9251).append("recentData.rowId", 3), "thread").getInt("id");
		int rowFive = TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9251).append("recentData.rowId", 5), "thread").getInt("id");
		// Approves row 3's column 3 error and rejects row 5's column 1 error, asking for a
		// notification.
		client().bramezo("req", "1800", "bmbiData", "{\"parentId\":\"9251\",\"dbname\":\"bramezo\",\"sendNotification\":\"true\",\"fileName\":\"u251.xlsx\","
				+ "\"childData\":[{\"threadId\":\"" + rowThree + "\",\"columnIndex\":\"3\",\"status\":\"Approved\",\"comments\":\"text is fine\"},"
				+ "{\"threadId\":\"" + rowFive + "\",\"columnIndex\":\"1\",\"status\":\"Rejected\",\"comments\":\"id needed\"}]}");
		// The notice workbook is named from the file name without its extension, plus an
		// underscore and the parent id: u251_9251.xlsx.
		String notice = cells(new File(folder, "u251_9251.xlsx"));
		assertTrue(notice, notice.contains("3|Data Level|AMOUNT|abc|Amount must be a number|Approved|text is fine|")
				&& notice.contains("5|Data Level|MEMBER ID||Member ID is required|Rejected|id needed|"));
		assertEquals("Completed", recentData(9251).getString("errorNotificationStatus"));
		// One rejection is enough to leave the errors not all granted.
		assertEquals("false", recentData(9251).getString("isAllErrGranted"));
		// One decision record per child entry, stored with the thread ids as strings.
		assertEquals(2, TestServer.mongo().count(new BasicDBObject("threadId", new BasicDBObject("$in", new String[] { "" + rowThree, "" + rowFive })), "scrubberThreadData"));
		// Keeps the last message with the override subject; if none matches, mail stays null and
		// the next line fails the test.
		MimeMessage mail = null;
		for (MimeMessage each : TestServer.mail.getReceivedMessages())
			if (each.getSubject().equals("Universe Override Notification"))
				mail = each;
		// The second recipient is the oversight address from the notification record.
		assertTrue(mail.getAllRecipients()[1].toString().equals("oversight@example.com"));
		Multipart parts = (Multipart) mail.getContent();
		assertTrue(parts.getBodyPart(0).getContent().toString().contains("universe u251.xlsx, has not been granted"));
		// The second body part attaches the notice workbook under its file name.
		assertEquals("u251_9251.xlsx", parts.getBodyPart(1).getFileName());
	}
}

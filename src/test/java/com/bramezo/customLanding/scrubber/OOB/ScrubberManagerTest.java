package com.bramezo.customLanding.scrubber.OOB;

import static com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManagerTest.passwordGoesInTheFormBody;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.cells;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.client;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.folder;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.parent;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.recentData;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.rowErrors;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.rule;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.rules;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.universe;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.upload;
import static com.bramezo.customLanding.scrubber.ScrubberManagerTest.workbook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipFile;

import localservers.AlertEngineStandIn;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bson.Document;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The OOB scrubber (ids with the .2 suffix and its own ids), driven through the servlets. */
public class ScrubberManagerTest {

	private static int mongoPort;

	@BeforeClass
	public static void start() throws Exception {
		com.bramezo.customLanding.scrubber.ScrubberManagerTest.start();
		rules("Oob", new BasicDBList() {{ add("2031"); }});
		File settings = new File(TestServer.webRoot, "WEB-INF/classes/MongoConfig.properties");
		Properties props = new Properties();
		try (Reader reader = new FileReader(settings)) {
			props.load(reader);
		}
		mongoPort = Integer.parseInt(props.getProperty("MONGO.PORT"));
		Files.write(settings.toPath(), ("\nscrubber.notificationDocPath=" + folder + "\n").getBytes(), StandardOpenOption.APPEND);
	}

	private static JSONObject schemaCheck(int parentId, File file, String allowedDataType) throws Exception {
		String availData = new JSONObject().put("parentId", "" + parentId).put("filePath", file.getPath()).put("fileName", file.getName())
				.put("universeYear", "2031").put("universeType", "Claims").put("universeCategory", "Oob").put("portalName", "OOBScrubber")
				.put("operationType", "schemawithdata").put("auditStartDate", "").put("auditEndDate", "")
				.put("allowedDataType", new JSONObject(allowedDataType)).toString();
		return new JSONObject(client().bramezo("req", "3000", "parentId", "" + parentId, "availData", availData));
	}

	private static final String ROWS = "0: 2: 3:C=Amount must be a number| 4:A=Duplicate Value Value 'M1' is found in Column 'A' Row '2'|"
			+ "C=Amount over limit| 5:A=Member ID is required|";

	/** A parent scrubbed by the schema check, for the jobs that read its rows. */
	private static void scrubbed(int parentId, String fileName) throws Exception {
		parent(parentId, 2024, fileName, "Oob", "true");
		schemaCheck(parentId, universe(fileName), "{}");
	}

	@Test
	public void schemaCheckAndParseScrubTheRowsAndCountTheErrors() throws Exception {
		parent(9101, 2024, "universe101.xlsx", "Oob", "true");
		assertEquals(4, schemaCheck(9101, universe("universe101.xlsx"), "{}").getInt("tCount"));
		assertEquals(ROWS, rowErrors(9101));
		assertEquals(4, recentData(9101).getInt("errorCount"));
		assertEquals("Scrubbed", recentData(9101).getString("scrubbingStatus"));

		parent(9102, 2024, "universe102.xlsx", "Oob", "true");
		client().bramezo("req", "1714.2", "parentId", "9102", "filePath", universe("universe102.xlsx").getPath(), "fileName", "universe102.xlsx",
				"universeYear", "2031", "universeType", "Claims", "universeCategory", "Oob", "operationType", "schemawithdata",
				"auditStartDate", "", "auditEndDate", "", "userId", "1", "userName", "Scrub");
		assertEquals(ROWS, rowErrors(9102));

		File extra = new File(folder, "extra105.tsv");
		Files.write(extra.toPath(), "Member ID\tName\tAmount\nM1\tAnn\t100\tabc\n".getBytes());
		parent(9105, 2024, "extra105.tsv", "Oob", "true");
		schemaCheck(9105, extra, "{}");
		assertTrue(rowErrors(9105), rowErrors(9105).endsWith(" 2:NA=Field Count exceeds the Header Count.Header Count :3, Field Count :4|"));
	}

	@Test
	public void aColumnOfTheDataTypeItAllowsIsReadAndOneOfAnotherIsFlagged() throws Exception {
		rule("Dated", new BasicDBList() {{ add("2031"); }}, "A", "Member ID", 1, "No", "", "");
		rule("Dated", new BasicDBList() {{ add("2031"); }}, "B", "Visit", 2, "No", "", "");
		parent(9103, 2024, "dated.xlsx", "Dated", "true");
		String availData = new JSONObject().put("filePath", workbook("dated.xlsx", "Member ID\tVisit", "d:2024-01-05\td:2024-02-01").getPath())
				.put("fileName", "dated.xlsx").put("universeYear", "2031").put("universeType", "Claims").put("universeCategory", "Dated")
				.put("portalName", "OOBScrubber").put("operationType", "schemawithdata").put("auditStartDate", "").put("auditEndDate", "")
				.put("allowedDataType", new JSONObject("{\"Dated\":{\"Claims\":{\"2031\":{\"A\":\"Text\",\"B\":\"ShortDate\"}}}}")).toString();
		client().bramezo("req", "3000", "parentId", "9103", "availData", availData);
		assertEquals("0: 2:A=This Field could not be Read|", rowErrors(9103));
	}

	@Test
	public void resultReportCommentsTheErrorCellsAndItsFilesZip() throws Exception {
		scrubbed(9111, "universe111.xlsx");
		File reports = new File(folder, "reports");
		new File(reports, "zips").mkdirs();
		JSONObject answer = new JSONObject(client().bramezo("req", "5570", "filePath", reports.getPath() + "/", "parentThreadId", "9111",
				"rowIds", "[]", "errorExcelSheetDetails", "{\"Total Rows\":\"4\"}"));
		String report = answer.getJSONArray("allDownloadedFileNames").getString(0);
		File file = new File(reports, report);
		String cells = cells(file);
		assertTrue(cells, cells.contains("Total Rows|4|") && cells.contains("M2|Bob|abc|")
				&& cells.contains("3|C||Data Level||Amount must be a number|") && cells.contains("5|A||Data Level||Member ID is required|"));
		try (Workbook workbook = WorkbookFactory.create(file)) {
			assertTrue(workbook.getSheet("Universe").getRow(2).getCell(2).getCellComment().getString().getString().endsWith("Amount must be a number"));
			assertEquals(null, workbook.getSheet("Universe").getRow(1).getCell(2).getCellComment());
		}
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("bundleId", 2064).append("recentData.parentId", 9111), "thread"));

		JSONObject zip = new JSONObject(client().bramezo("req", "5573", "filePath", reports.getPath() + "/", "zipFileName", "errors",
				"fileNames", "[\"" + report + "\"]"));
		try (ZipFile entries = new ZipFile(new File(reports, zip.getString("fileNameToBeZipped")))) {
			assertEquals(report, entries.entries().nextElement().getName());
		}
		assertFalse(new JSONObject(client().bramezo("req", "5573", "filePath", reports.getPath() + "/", "fileNames", "[\"missing.xlsx\"]")).getBoolean("success"));
		assertFalse(new JSONObject(client().bramezo("req", "5573", "filePath", reports.getPath() + "/", "fileNames", "[\"../universe111.xlsx\"]")).getBoolean("success"));
		assertFalse(new JSONObject(client().bramezo("req", "5573", "filePath", reports.getPath() + "/", "zipFileName", "../outside",
				"fileNames", "[\"" + report + "\"]")).getBoolean("success"));

		JSONObject rows = new JSONObject(client().bramezo("req", "5571", "bundleId", "2025", "parentId", "9111", "start", "0", "limit", "10",
				"filteredRowIds", "[3,5]"));
		assertEquals(2, rows.getJSONArray("filteredData").length());
	}

	@Test
	public void errorListsHoldEachErrorOfTheirUniverses() throws Exception {
		scrubbed(9121, "universe121.xlsx");
		scrubbed(9122, "universe122.xlsx");
		client().bramezo("req", "1728.2", "parentId", "9121", "filePath", folder.getPath(), "fileName", "errors121.xlsx");
		assertTrue(cells(new File(folder, "errors121.xlsx")).contains("C|4|Business Logic Level|Amount over limit|"));
		File lists = new File(folder, "lists");
		lists.mkdirs();
		client().bramezo("req", "1728.2", "parentId", "9121", "filePath", lists.getPath(), "fileName", "../outside121.xlsx");
		assertFalse(new File(folder, "outside121.xlsx").exists());

		parent(9123, 2034, "", "Oob", "true");
		client().bramezo("req", "1724.2", "threadId", "9123", "fileIdList", "[9121,9122]", "filePath", folder.getPath() + "/", "fileName", "list121.xlsx");
		String list = cells(new File(folder, "list121.xlsx"));
		assertEquals(2, list.split("5\\|A\\|\\|Data Level\\|\\|Member ID is required\\|").length - 1);
		assertEquals(8, recentData(9123).getInt("totalErrorCount"));
	}

	@Test
	public void publishedUniverseIsWrittenAnnouncedAndTakenBack() throws Exception {
		scrubbed(9131, "universe131.xlsx");
		parent(9130, 2063, "universe131.xlsx", "Oob", "true");
		TestServer.mongo().update(new BasicDBObject("id", 9130), new BasicDBObject("$set", new BasicDBObject("recentData.latestParentId", 9131)), "thread");
		File published = new File(folder, "published");
		published.mkdirs();
		client().bramezo("req", "1715.2", "parentId", "9131", "superParentId", "9130", "fileName", "universe131.xlsx",
				"filePath", published.getPath() + "/", "publishFolder", "", "hasKPIRule", "false");
		assertTrue(cells(new File(published, "9131.xlsx")).contains("M1|Cat|5000|"));
		assertEquals("Document published", recentData(9130).getString("scrubbingStatus"));
		assertTrue(AlertEngineStandIn.received.toString().contains("universePublishNotification"));
		scrubbed(9133, "universe133.xlsx");
		client().bramezo("req", "1715.2", "parentId", "9133", "fileName", "universe133.tsv", "filePath", new File(folder, "missing").getPath() + "/",
				"publishFolder", "", "hasKPIRule", "false");
		assertEquals(null, recentData(9133).getString("isPublished"));

		JSONObject unpublish = new JSONObject(client().bramezo("req", "1729.2", "id", "9130", "unPublishedDate", "today", "unPublishedDateISODate", "now"));
		assertTrue(unpublish.getBoolean("success"));
		assertFalse(new File(published, "9131.xlsx").exists());
		assertEquals("false", recentData(9131).getString("isPublished"));
		assertFalse(new JSONObject(client().bramezo("req", "1729.2", "id", "9130")).getBoolean("success"));

		new TestServer.Client().bramezo("req", "1009", "collection", "config", "full_name", "Service", "email", "service@bramezo.local", "password", "service");
		scrubbed(9132, "universe132.xlsx");
		client().bramezo("req", "2102.2", "data", "{\"threadId\":9132,\"filePath\":\"" + published.getPath() + "/\",\"fileName\":\"universe132.xlsx\","
				+ "\"bundleId\":\"2024\",\"req\":\"1715.2\",\"recentData\":{}}");
		for (int wait = 0; wait < 100 && !"true".equals(recentData(9132).getString("isPublished")); wait++)
			Thread.sleep(100);
		assertTrue(new File(published, "9132.xlsx").isFile());
	}

	@Test
	public void publishHandOffSendsTheLoginPasswordInTheFormBody() throws Exception {
		passwordGoesInTheFormBody("1715.2", () -> client().bramezo("req", "2102.2", "data", "{\"threadId\":9134,\"filePath\":\"" + folder.getPath() + "/\",\"fileName\":\"universe134.xlsx\","
				+ "\"bundleId\":\"2024\",\"req\":\"1715.2\",\"recentData\":{}}"));
	}

	@Test
	public void exportedRulesImportOnlyWhereNoneStand() throws Exception {
		com.bramezo.customLanding.scrubber.ScrubberManagerTest.exportedRulesImportOnlyWhereNoneStand(".2", "Export2", 2033, "rules-oob.json");
	}

	@Test
	public void copiedRulesReplaceThoseOfTheOtherPortal() throws Exception {
		File exports = new File("/mnt/scrubber/ExportRules");
		boolean made = !exports.exists() && exports.mkdirs();
		try (MongoClient other = new MongoClient(new ServerAddress("127.0.0.1", mongoPort),
				MongoCredential.createScramSha1Credential("bramezo", "bramezo2", "bramezo".toCharArray()), MongoClientOptions.builder().build())) {
			MongoCollection<Document> rules = other.getDatabase("bramezo2").getCollection("thread");
			Document stale = new Document("bundleId", 2023).append("isTrash", false).append("templateId", 1002023).append("templateName", "ScrubberRules")
					.append("ownerId", "1").append("recentData", new Document("universeCategory", "Stale"));
			rules.insertOne(stale);
			JSONObject answer = new JSONObject(client().bramezo("req", "1730.2"));
			assertTrue(answer.toString(), answer.getBoolean("success"));
			assertEquals(0, rules.countDocuments(new Document("recentData.universeCategory", "Stale")));
			assertEquals(TestServer.mongo().count(new BasicDBObject("bundleId", 2023).append("isTrash", false), "thread"),
					rules.countDocuments(new Document("bundleId", 2023)));

			stale.remove("_id");
			rules.insertOne(stale);
			File config = new File(TestServer.webRoot, "WEB-INF/classes/DBConfig.json");
			String settings = new String(Files.readAllBytes(config.toPath()));
			Files.write(config.toPath(), settings.replace("\"isTrash\": false", "\"recentData.universeCategory\": \"Stale\"").getBytes());
			try {
				client().bramezo("req", "1730.2");
			} finally {
				Files.write(config.toPath(), settings.getBytes());
			}
			assertEquals(1, rules.countDocuments(new Document("recentData.universeCategory", "Stale")));
		} finally {
			if (made)
				FileUtils.deleteDirectory(new File("/mnt/scrubber"));
		}
	}

	@Test
	public void deletingErrorRowsTakesTheirErrorsOffTheParent() throws Exception {
		scrubbed(9141, "universe141.xlsx");
		client().bramezo("req", "1715.2", "parentId", "9141", "fileName", "universe141.xlsx", "filePath", folder.getPath() + "/", "publishFolder", "",
				"hasKPIRule", "false");
		String rowThree = "" + TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9141).append("recentData.rowId", 3), "thread").getInt("id");
		JSONObject answer = new JSONObject(client().bramezo("req", "1720.2", "parentId", "9141", "bundleId", "2025",
				"paramList", "[{\"query\":{\"id\":" + rowThree + "}}]"));
		assertEquals(3, answer.getInt("updatedErrorCount"));
		assertEquals(3, recentData(9141).getInt("rowCount"));
		assertFalse(rowErrors(9141).contains("3:"));

		String rowFive = "" + TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9141).append("recentData.rowId", 5), "thread").getInt("id");
		answer = new JSONObject(client().bramezo("req", "1720.2", "parentId", "9141", "bundleId", "2025", "paramList", "[{\"id\":" + rowFive + "}]"));
		assertEquals(1, answer.getInt("noOfErrorRemoved"));
		assertFalse(rowErrors(9141).contains("5:"));
	}

	@Test
	public void uploadedFileLandsInTheFolderUnderItsNameWithoutTheSuffix() throws Exception {
		File destination = new File(folder, "ftp2");
		assertTrue(new JSONObject(upload(workbook("oob_1700.xlsx", "x"), "req", "1721.2", "fileDestination", destination.getPath(),
				"size", "10", "tag", "oob", "description", "second")).getBoolean("success"));
		assertTrue(new File(destination, "oob.xlsx").isFile());
	}

	@Test
	public void etlLandingScrubsTheSanitizedCopyAndItsStartSavesTheParent() throws Exception {
		File sanitized = new File(folder, "etl2");
		sanitized.mkdirs();
		Files.copy(universe("universe151.xlsx").toPath(), new File(sanitized, "universe151.xlsx").toPath());
		parent(9151, 2024, "universe151.xlsx", "Oob", "true");
		client().bramezo("req", "1726.2", "filePath", "/nowhere", "fileName", "universe151.xlsx", "universeYear", "2031", "universeType", "Claims",
				"universeCategory", "Oob", "etl_status", "ok", "etlFilePath", sanitized.getPath(), "schemaErrCnt", "0", "currentuserId", "1",
				"parentId", "9151", "operationType", "schemawithdata", "auditStartDate", "", "auditEndDate", "");
		assertEquals(ROWS, rowErrors(9151));

		client().bramezo("req", "1727.2", "bundleId", "2024", "template", "{\"infoData\":{\"isPending\":\"true\",\"fileName\":\"universe152.xlsx\"},"
				+ "\"configData\":{},\"title\":\"Universe\",\"about\":\"\",\"name\":\"UniverseUpload\",\"recipients\":\"\",\"id\":\"1002024\"}");
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("bundleId", 2024).append("recentData.fileName", "universe152.xlsx"), "thread"));
	}

	@Test
	public void overrideDecisionsAreStoredAndListedInTheNotice() throws Exception {
		scrubbed(9161, "universe161.xlsx");
		BasicDBObject rowThree = TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9161).append("recentData.rowId", 3), "thread");
		client().bramezo("req", "1800.1", "bmbiData", "{\"parentId\":\"9161\",\"dbname\":\"bramezo\",\"sendNotification\":\"false\",\"fileName\":\"u161.xlsx\","
				+ "\"childData\":[{\"threadId\":\"" + rowThree.getInt("id") + "\",\"columnIndex\":\"3\",\"status\":\"Approved\",\"comments\":\"text is fine\"}]}");
		assertTrue(cells(new File(folder, "u161_9161.xlsx")).contains("3|Data Level|AMOUNT|abc|Amount must be a number|Approved|text is fine|"));
		assertEquals("Completed", recentData(9161).getString("errorNotificationStatus"));
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("threadId", "" + rowThree.getInt("id")).append("status", "Approved"), "scrubberThreadData"));
	}

	@Test
	public void requestCountIsReportedAndDeducted() throws Exception {
		TestServer.Client client = client();
		JSONObject status = new JSONObject(client.bramezo("req", "5572"));
		assertEquals(5, status.getInt("totalTaskToBeAllowed"));
		JSONObject deducted = new JSONObject(client.bramezo("req", "6672"));
		assertEquals(status.getInt("scrubberReqCount") - 1, deducted.getInt("scrubberReqCount"));
		assertEquals(deducted.getInt("scrubberReqCount"), new JSONObject(client.bramezo("req", "5572")).getInt("scrubberReqCount"));
	}
}

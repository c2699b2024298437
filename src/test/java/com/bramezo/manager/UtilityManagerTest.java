/*
 * Runs request-level checks on the shared server, the admin client and the helpers from
 * ThreadManagerTest. start registers template 841, which the bundle, box, thread and save calls in
 * later tests refer to. The xlsx helper writes real workbooks that the spreadsheet-reading and
 * employee-import tests feed back to the server by path. The tests cover configuration saves,
 * webapp and temp-folder file handling with path checks, TSV and zip output, spreadsheet parsing,
 * bulk thread creation, outbound calls to other servers and token signing. Several tests read back
 * server effects directly from Mongo or the file system rather than trusting the response alone.
 */
package com.bramezo.manager;

import static com.bramezo.manager.ThreadManagerTest.admin;
import static com.bramezo.manager.ThreadManagerTest.recentData;
import static com.bramezo.manager.ThreadManagerTest.save;
import static com.bramezo.manager.ThreadManagerTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.bramezo.init.StartUpInitializer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localservers.AlertEngineStandIn;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class UtilityManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		ThreadManagerTest.start();
		// Template 841 must exist before any test runs, because bundles, boxes and saved threads
		// below all name it.
		template("841", null, null);
	}

	/** A one-sheet workbook of the given rows (cells split on commas; an empty one is left out). */
	public static File xlsx(File file, String... rows) throws Exception {
		// try-with-resources closes both the workbook and the stream even if writing fails, so the
		// file is complete before the server reads it.
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			XSSFSheet sheet = book.createSheet("S");
			for (int r = 0; r < rows.length; r++) {
				XSSFRow row = sheet.createRow(r);
				// String.split drops trailing empty strings but keeps interior ones. "Ann,,Oslo"
				// gives three entries with an empty middle one, and "Ann,," would give just one.
				String[] cells = rows[r].split(",");
				for (int c = 0; c < cells.length; c++)
					if (!cells[c].isEmpty())
						row.createCell(c).setCellValue(cells[c]);
			}
			book.write(out);
		}
		return file;
	}

	@Test
	public void bundlesAndBoxesAreSavedThenListed() throws Exception {
		TestServer.Client guest = new TestServer.Client();
		// The guest client is not signed in, yet request 3002 still saves both bundles.
		assertTrue(new JSONObject(guest.bramezo("req", "3002", "collection", "bundle", "bundleObj",
				"[{\"id\":5,\"name\":\"Incidents\",\"defaultTemplate\":{\"id\":\"841\",\"name\":\"T841\"}},{\"id\":6,\"name\":\"Audits\",\"defaultTemplate\":{}}]")).getBoolean("success"));
		JSONArray bundles = new JSONObject(guest.bramezo("req", "3001", "collection", "bundle")).getJSONArray("data");
		// Bundle 5's defaultTemplate.id of "841" is read back as templateId, and the second
		// bundle's name as bundleName. This shows the list keeps the order in which the bundles
		// were saved.
		assertEquals("841 Audits", bundles.getJSONObject(0).getString("templateId") + " " + bundles.getJSONObject(1).getString("bundleName"));
		admin.bramezo("req", "3004", "boxObj", "[{\"id\":70,\"name\":\"Case\",\"masterBundle\":5,\"defaultTemplate\":{\"id\":\"841\"}},{\"id\":71,\"name\":\"Other\"}]");
		JSONArray boxes = new JSONObject(admin.bramezo("req", "3003")).getJSONArray("data");
		assertEquals(5, boxes.getJSONObject(0).getInt("masterBundle"));
		// Box 71 has no template or master bundle, yet it is still listed, with its id returned as
		// the string "71".
		assertEquals("71", boxes.getJSONObject(1).getString("boxId"));
		// Without the collection parameter, request 3001 answers with an empty body.
		assertEquals("", guest.bramezo("req", "3001"));
	}

	@Test
	public void filesUnderTheWebappAreRewrittenButNotOutsideIt() throws Exception {
		File config = new File(TestServer.webRoot, "config/app.json");
		FileUtils.writeStringToFile(config, "old", StandardCharsets.UTF_8);
		// Request 11001 is given only the bare name "app.json" and still rewrites
		// webRoot/config/app.json, so it resolves plain names inside the config folder.
		assertTrue(new JSONObject(admin.bramezo("req", "11001", "filePath", "app.json", "content", "one")).getBoolean("status"));
		assertEquals("one", FileUtils.readFileToString(config, StandardCharsets.UTF_8));
		// Request 11002 takes a path from the webapp root, with a leading slash.
		assertTrue(new JSONObject(admin.bramezo("req", "11002", "filePath", "/config/app.json", "content", "two")).getBoolean("status"));
		assertEquals("two", new JSONObject(admin.bramezo("req", "11003", "filePath", "/config/app.json", "content", "two")).getString("wholeContent"));
		// With isNew set to true, request 11003 accepts a file that does not exist yet and echoes
		// the written content back.
		assertEquals("N", new JSONObject(admin.bramezo("req", "11003", "filePath", "/config/new.json", "content", "N", "isNew", "true")).getString("wholeContent"));
		assertEquals("Target file does not exists!", new JSONObject(admin.bramezo("req", "11001", "filePath", "none.json", "content", "x")).getString("msg"));
		// "/../outside.json" would leave the webapp root, so the write is refused with this
		// message.
		assertEquals("Invalid file path", new JSONObject(admin.bramezo("req", "11002", "filePath", "/../outside.json", "content", "x")).getString("msg"));
	}

	@Test
	public void fileChecksTreesSequencesAndTsvFiles() throws Exception {
		File folder = Files.createTempDirectory("files").toFile();
		FileUtils.writeStringToFile(new File(folder, "sub/a.txt"), "a", StandardCharsets.UTF_8);
		// filePath may be a JSON array of folders. "/nowhere" lacks sub/a.txt, so the second
		// folder is the one returned.
		assertEquals(folder.getPath(), new JSONObject(admin.bramezo("req", "13050", "fileName", "sub/a.txt",
				"filePath", "[\"/nowhere\",\"" + folder.getPath() + "\"]")).getJSONObject("data").getString("filePath"));
		assertFalse(new JSONObject(admin.bramezo("req", "13050", "fileName", "b.txt", "filePath", folder.getPath())).getJSONObject("data").getBoolean("success"));
		// The only file sits in sub/, so a first entry ending in a.txt shows that request 2107
		// descends into subfolders.
		assertTrue(new JSONObject(admin.bramezo("req", "2107", "path", folder.getPath())).getJSONArray("data").getJSONObject(0).getString("filePath").endsWith("a.txt"));
		// Two calls on a fresh sequence name return 1 and then 2, so each call advances the
		// sequence by one, starting at 1.
		assertEquals("1 2", admin.bramezo("req", "4001", "squenceName", "util_seq") + " " + admin.bramezo("req", "4001", "squenceName", "util_seq"));
		JSONObject tsv = new JSONObject(admin.bramezo("req", "13052", "data", "[{\"name\":\"Ann\"},{\"name\":\"Bob\"}]", "isHeaderRequired", "true", "fileName", "people_1.txt"));
		// The header line comes from the object keys. Every value is followed by a tab and every
		// row by a newline, which gives "name\t\nAnn\t\nBob\t\n".
		assertEquals("name\t\nAnn\t\nBob\t\n", FileUtils.readFileToString(new File(tsv.getJSONObject("data").getString("filePath")), StandardCharsets.UTF_8));
		// A file name containing "../" is refused. The answer has no success key, and the next
		// line confirms that nothing was written above sub.
		assertFalse(new JSONObject(admin.bramezo("req", "13052", "data", "[{\"name\":\"Cy\"}]", "fileName", "../people.txt", "filePath", folder.getPath() + "/sub")).has("success"));
		assertFalse(new File(folder, "people.txt").exists());
		// The id in the TSV answer is the name the file is stored under in webRoot/uploads/docs,
		// so it is what the zip request lists.
		String id = tsv.getJSONObject("data").getString("id"), docs = new File(TestServer.webRoot, "uploads/docs").getPath();
		assertTrue(new JSONObject(admin.bramezo("req", "4005", "reqData", "{\"filePath\":\"" + docs + "/\",\"fileNames\":[\"" + id
				+ "\"],\"zipFileName\":\"people.zip\",\"zipFilePath\":\"" + folder.getPath() + "/sub/\"}")).getBoolean("isZipFileCreated"));
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(folder, "sub/people.zip"))) {
			// The archive entry carries the original people_1.txt name, not the stored id.
			assertTrue(zip.getEntry("people_1.txt") != null);
		}
		// A zip name containing "../" is refused, and no archive appears in the parent folder.
		assertFalse(new JSONObject(admin.bramezo("req", "4005", "reqData", "{\"filePath\":\"" + docs + "/\",\"fileNames\":[\"" + id
				+ "\"],\"zipFileName\":\"../people.zip\",\"zipFilePath\":\"" + folder.getPath() + "/sub/\"}")).getBoolean("isZipFileCreated"));
		assertFalse(new File(folder, "people.zip").exists());
	}

	@Test
	public void spreadsheetsAreReadAndCheckedAgainstTheirHeader() throws Exception {
		File book = xlsx(new File(TestServer.webRoot, "people.xlsx"), "Name,City", "Ann,Oslo", "Bob,Rome");
		// Each data row comes back as an object keyed by the header names supplied in the request.
		JSONArray rows = new JSONObject(admin.bramezo("req", "4003", "filePath", book.getPath(), "header", "[\"Name\",\"City\"]")).getJSONArray("ExcelData");
		assertEquals("Bob Rome", rows.getJSONObject(1).getString("Name") + " " + rows.getJSONObject(1).getString("City"));
		// The message puts the expected header first and the sheet's header second: "Town" was
		// asked for, "City" was found.
		assertEquals("Header mismatch, Town : City", new JSONObject(admin.bramezo("req", "4003", "filePath", book.getPath(), "header", "[\"Name\",\"Town\"]")).getString("msg"));
		File gap = xlsx(new File(TestServer.webRoot, "gap.xlsx"), "Name,Town,City", "Ann,,Oslo");
		// The Town cell is missing in this row, yet City is still read as Oslo, so cells are
		// matched by column position and do not shift left.
		assertEquals("Oslo", new JSONObject(admin.bramezo("req", "4003", "filePath", gap.getPath(), "header", "[\"Name\",\"Town\",\"City\"]"))
				.getJSONArray("ExcelData").getJSONObject(0).getString("City"));
		int id = save(admin, 81, "841", "{}");
		// Request 4008 writes the sheet into the saved thread at the key named by upateAppKey.
		admin.bramezo("req", "4008", "threadId", "" + id, "filePath", book.getPath(), "fileName", "people.xlsx", "upateAppKey", "recentData.text");
		// Every cell, header row included, is joined with a trailing space, which gives "Name City
		// Ann Oslo Bob Rome ".
		assertEquals("Name City Ann Oslo Bob Rome ", recentData(id).getString("text"));
	}

	@Test
	public void threadsAreMadeFromLists() throws Exception {
		assertTrue(new JSONObject(admin.bramezo("req", "4004", "collection", "thread", "bundleId", "82", "templateId", "841", "templateName", "T841",
				"threadDataArr", "[{\"n\":\"1\"},{\"n\":\"2\"}]")).getBoolean("success"));
		// One thread is created per element of threadDataArr, so two elements give a count of 2.
		// bundleId is matched as the number 82 although it was sent as the string "82".
		assertEquals(2, TestServer.mongo().count(new com.mongodb.BasicDBObject("bundleId", 82), "thread"));
		assertTrue(new JSONObject(admin.bramezo("req", "4002", "collection", "custom_upload_conf", "data", "{\"fileName\":\"a.xlsx\"}")).getBoolean("success"));
		// The stored upload configuration is stamped with the signed-in admin's mail as
		// ownerEmail.
		assertEquals("thea@example.com", TestServer.mongo().findOne(new com.mongodb.BasicDBObject("fileName", "a.xlsx"), "custom_upload_conf").getString("ownerEmail"));
	}

	@Test
	public void employeeSheetsMakeThreadsForTheirOrganisation() throws Exception {
		save(admin, 9500, "841", "{\"orgId\":\"42\",\"organization\":\"Acme\"}");
		File book = xlsx(new File(TestServer.webRoot, "emp.xlsx"), "Email,Phone Number", "zed@acme.com,(555)1234567", "bad-mail,5551234567", "amy@acme.com,5559876543");
		JSONObject answer = new JSONObject(admin.bramezo("req", "4007", "data", "{\"filePath\":\"" + book.getPath() + "\",\"orgId\":\"42\"}"));
		// Of three rows, bad-mail is skipped and reported with its reason, and the other two are
		// inserted.
		assertEquals(2, answer.getInt("totalInsertedrows"));
		assertEquals("Email is Invalid", answer.getJSONArray("skipRowData").getJSONObject(0).getJSONObject("recentData").getString("errorMsg"));
		// The phone "(555)1234567" is stored as "5551234567", so the parentheses are stripped
		// before saving.
		assertEquals("true", TestServer.mongo().findOne(new com.mongodb.BasicDBObject("recentData.emailId", "zed@acme.com"), "thread")
				.get("recentData").toString().contains("\"phoneNumber\": \"5551234567\"") + "");
		String[] hundred = new String[101];
		hundred[0] = "Email,Phone Number";
		for (int i = 1; i <= 100; i++)
			hundred[i] = "e" + i + "@hundred.com,5551234567";
		File full = xlsx(new File(TestServer.webRoot, "hundred.xlsx"), hundred);
		// A sheet of exactly one hundred data rows is imported in full.
		assertEquals(100, new JSONObject(admin.bramezo("req", "4007", "data", "{\"filePath\":\"" + full.getPath() + "\",\"orgId\":\"42\"}")).getInt("totalInsertedrows"));
		assertEquals("Oraganization Not Found", new JSONObject(admin.bramezo("req", "4007", "data", "{\"filePath\":\"" + book.getPath() + "\",\"orgId\":\"9\"}")).getString("msg"));
	}

	@Test
	public void mailsLettersAndEndPointCallsGoToTheirServers() throws Exception {
		// Messages already received from earlier tests are counted first, so the two new ones can
		// be found by index.
		int before = AlertEngineStandIn.received.size();
		assertTrue(new JSONObject(admin.bramezo("req", "2104", "data", "{\"subject\":\"Hi\"}")).getJSONObject("data").getBoolean("success"));
		admin.bramezo("req", "13051", "data", "{\"p\":\"1\"}", "letterTemplateId", "3", "recipientName", "Bob", "recipientEmailId", "bob@example.com", "sourceThreadId", "1");
		assertEquals("alertEmail", new JSONObject(AlertEngineStandIn.received.get(before).toString()).getString("appKey"));
		// Messages arrive in request order: the mail from 2104 first, then the letter from 13051.
		assertEquals("LetterCreator", new JSONObject(AlertEngineStandIn.received.get(before + 1).toString()).getString("appKey"));

		// Port 0 lets the system pick a free port. The handler echoes the request path and the raw
		// body back as JSON, so the body must itself be JSON.
		HttpServer endPoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		endPoint.createContext("/", exchange -> {
			byte[] answer = ("{\"path\":\"" + exchange.getRequestURI() + "\",\"got\":" + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8) + "}").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		endPoint.start();
		try {
			// The server reads endPointPort from mongoConfigProp, so pointing it at the local
			// listener routes request 4025 there.
			StartUpInitializer.mongoConfigProp.setProperty("endPointPort", "" + endPoint.getAddress().getPort());
			JSONObject answer = new JSONObject(admin.bramezo("req", "4025", "paramsData", "{\"endPoint\":\"api/refresh\",\"paramsData\":{\"report\":\"r1\"}}"));
			// The endPoint "api/refresh" is requested as "/api/refresh", and the inner paramsData
			// object is posted as the body.
			assertEquals("/api/refresh r1", answer.getString("path") + " " + answer.getJSONObject("got").getString("report"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			endPoint.stop(0);
		}
		// The port setting still points at the stopped listener, so nothing answers and the
		// request reports this message.
		assertEquals("Server not reachable", new JSONObject(admin.bramezo("req", "4025", "paramsData", "{\"endPoint\":\"api/refresh\"}")).getString("msg"));
	}

	@Test
	public void tokensAreSignedWithTheConfiguredKey() throws Exception {
		String token = new JSONObject(admin.bramezo("req", "6013", "DEBramezoOrgId", "7")).getString("token");
		// verify throws if the signature or algorithm does not match the configured HMAC256 key,
		// so reaching the assertion proves the signature. The claim is then compared with the
		// DEBramezoOrgId sent in the request.
		com.auth0.jwt.interfaces.DecodedJWT decoded = com.auth0.jwt.JWT.require(com.auth0.jwt.algorithms.Algorithm.HMAC256("local-development-secret")).build().verify(token);
		assertEquals("7", decoded.getClaim("DEBramezoOrgId").asString());
	}
}

/*
 * Checks the compliance services that parse contracts, policies and regulations, and the lookups
 * and exports beside them: tests write docx, xls, xlsx or pdf files into a temporary folder with
 * the builders here, seed threads with insert, call a numbered service, and read the parsed text
 * back through thread and content. passwordGoesInTheFormBody is public, so it can be called from
 * other test classes; it points the Async-Port setting at a local HTTP server for the length of
 * one action, waits for the call to a given service and restores the settings file whether the
 * checks pass or fail.
 */
package com.bramezo.customLanding.ComplianceCentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localservers.AlertEngineStandIn;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ComplianceCentralManagerTest {

	private static TestServer.Client client;
	/**
	 * Temporary folder for every file the builders write.
	 */
	private static File files;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = signedIn();
		files = Files.createTempDirectory("compliance").toFile();
	}

	/** A new session: the parsing jobs end the session that called them. */
	private static TestServer.Client signedIn() throws Exception {
		return new TestServer.Client().signIn("compliance@example.com", "pw", true);
	}

	/**
	 * Runs the action with the program's calls to itself sent to a stand-in, and checks that the
	 * call to service req carries the application login password in its form body, not its URL.
	 */
	public static void passwordGoesInTheFormBody(String req, Callable<?> action) throws Exception {
		// Filled on the server's handler thread and drained by the test thread, so it has to be a
		// thread-safe queue; each entry holds the request URI and its body.
		BlockingQueue<String[]> seen = new LinkedBlockingQueue<String[]>();
		// Port 0 lets the system pick a free port on the loopback address; getAddress reports the
		// chosen one below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen.add(new String[] { exchange.getRequestURI().toString(), IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8) });
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		File settings = new File(TestServer.webRoot, "WEB-INF/classes/MongoConfig.properties");
		String kept = FileUtils.readFileToString(settings, StandardCharsets.UTF_8);
		try {
			// Appends the setting after the kept text, so writing kept back in finally restores
			// the original file exactly.
			FileUtils.writeStringToFile(settings, kept + "\nAsync-Port=" + server.getAddress().getPort() + "\n", StandardCharsets.UTF_8);
			action.call();
			String[] post;
			// Each poll waits up to 20 seconds; requests to other services are skipped, and the
			// loop stops at the first one whose URL names req, or when a poll times out and yields
			// null, which the next assert reports.
			while ((post = seen.poll(20, TimeUnit.SECONDS)) != null && !post[0].contains("req=" + req))
				;
			assertTrue("no call to " + req, post != null);
			assertFalse(post[0], post[0].contains("password"));
			// The password must be absent from the URL, and the body must carry password=service,
			// the password the policy test signs the service account in with.
			assertTrue(post[1], post[1].contains("password=service"));
		} finally {
			FileUtils.writeStringToFile(settings, kept, StandardCharsets.UTF_8);
			server.stop(0);
		}
	}

	private static String json(String text) {
		return text.replace('\'', '"');
	}

	private static void insert(String json) {
		TestServer.mongo().insertIntoCollection("thread", BasicDBObject.parse(json));
	}

	private static BasicDBObject thread(int id) {
		return TestServer.mongo().findOne(new BasicDBObject("id", id), "thread");
	}

	private static String content(int id, String key) {
		// Reads a field of the thread's configData, where the parsers put their text.
		return ((BasicDBObject) thread(id).get("configData")).getString(key);
	}

	private static File docx(String name, String text) throws Exception {
		File file = new File(files, name);
		try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
			document.createParagraph().createRun().setText(text);
			document.write(out);
		}
		return file;
	}

	/** A workbook with one sheet per array of rows. */
	private static File workbook(Workbook workbook, String name, String[][]... sheets) throws Exception {
		File file = new File(files, name);
		// The workbook passed in is closed along with the stream, so callers hand over a fresh
		// XSSFWorkbook or HSSFWorkbook and do not use it afterwards.
		try (Workbook book = workbook; FileOutputStream out = new FileOutputStream(file)) {
			for (String[][] rows : sheets) {
				// Sheets are created unnamed, taking the library's default names, and rows start
				// at index 0 with no header of their own.
				org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet();
				for (int r = 0; r < rows.length; r++) {
					Row row = sheet.createRow(r);
					for (int c = 0; c < rows[r].length; c++)
						if (!rows[r][c].isEmpty())
							row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			book.write(out);
		}
		return file;
	}

	private static File pdf(String name, String text) throws Exception {
		File file = new File(files, name);
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
				stream.beginText();
				stream.setFont(PDType1Font.HELVETICA_BOLD, 28);
				stream.newLineAtOffset(60, 600);
				stream.showText(text);
				stream.endText();
			}
			document.save(file);
		}
		return file;
	}

	@Test
	public void contractIsParsedIntoItsThreadOrIntoOneThreadPerSheet() throws Exception {
		insert("{id: 8700, bundleId: 2032, recentData: {contractName: 'Alpha'}, configData: {}}");
		insert("{id: 8701, bundleId: 2032, recentData: {contractName: 'Beta'}, configData: {}}");
		// Fields shared by both contract calls; with appends the per-call parentId, flags and file
		// path.
		String[] contract = { "req", "1723", "bundleId", "2032", "contSlNo", "C-1", "userid", "compliance@example.com" };
		// With sameThread true the document's text goes into the parent thread's own
		// configData.content, and its recentData.isParsed becomes the string true.
		signedIn().bramezo(with(contract, "parentId", "8700", "contractName", "Alpha", "referenceId", "8700", "sameThread", "true",
				"multiPage", "false", "folderPath", docx("alpha.docx", "The plan pays within thirty days.").getPath()));
		assertEquals("The plan pays within thirty days.", content(8700, "content"));
		assertEquals("true", ((BasicDBObject) thread(8700).get("recentData")).getString("isParsed"));
		// With sameThread false and multiPage true each sheet becomes its own thread in bundle
		// 2033 whose recentData holds parentId and the sheet text; each cell is followed by a
		// space, so the row Visit, 42 gives "Visit 42 ".
		signedIn().bramezo(with(contract, "parentId", "8701", "contractName", "Beta", "referenceId", "8701", "sameThread", "false",
				"multiPage", "true", "folderPath", workbook(new XSSFWorkbook(), "beta.xlsx", new String[][] { { "Visit", "42" } },
						new String[][] { { "Lab" } }).getPath()));
		BasicDBList pages = TestServer.mongo().find(new BasicDBObject("bundleId", 2033).append("recentData.parentId", 8701), "thread", null);
		assertEquals(2, pages.size());
		assertEquals("Visit 42 ", ((BasicDBObject) ((BasicDBObject) pages.get(0)).get("recentData")).getString("content"));
		assertEquals("Lab ", ((BasicDBObject) ((BasicDBObject) pages.get(1)).get("recentData")).getString("content"));
	}

	private static String[] with(String[] fields, String... more) {
		String[] all = new String[fields.length + more.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return all;
	}

	@Test
	public void policyWorkbookRowsBecomePolicyThreadsAndTheirFilesAreArchived() throws Exception {
		new TestServer.Client().signIn("service@bramezo.local", "service", true);
		FileUtils.write(new File(TestServer.webRoot, "bramezo/js/config/policyConfig.json"), json("[{'widget': 'textField', 'excelHeaderName': 'Policy Name',"
				+ " 'templateKey': 'policyName', 'mandatory': true}, {'widget': 'dateField', 'excelHeaderName': 'Effective Date', 'templateKey': 'effectiveDate', 'mandatory': false}]"),
				StandardCharsets.UTF_8);
		File policies = new File(files, "policies"), archive = new File(files, "archive");
		archive.mkdirs();
		FileUtils.copyFile(docx("x.docx", "Privacy rules apply."), new File(policies, "Privacy8710.docx"));
		FileUtils.copyFile(docx("y.docx", "Billing rules apply."), new File(policies, "Billing8710.docx"));
		// Header row, then four cases: a file named with its extension, a file named without one
		// that still matches Billing8710.docx, a file absent from the folder, and a repeat of the
		// first file with the mandatory Policy Name empty; only the first two yield threads.
		File info = workbook(new XSSFWorkbook(), "info.xlsx", new String[][] { { "Upload Policy File", "Policy Name", "Effective Date" },
				{ "Privacy8710.docx", "Privacy", "01/15/2026" }, { "Billing8710", "Billing", "" }, { "Gone8710.pdf", "Gone", "" }, { "Privacy8710.docx", "", "" } });
		JSONObject answer = new JSONObject(client.bramezo("req", "1731", "filePath", info.getPath(), "folderPath", policies.getPath(),
				"copyFolderPath", archive.getPath()));
		assertTrue(answer.getBoolean("success"));
		// The 8710 pattern in the file name keeps the count to this test's uploads in bundle 2028.
		BasicDBList threads = TestServer.mongo().find(new BasicDBObject("bundleId", 2028).append("recentData.polUploadFile.fileName",
				new BasicDBObject("$regex", "8710")), "thread", null);
		assertEquals(2, threads.size());
		BasicDBObject privacy = (BasicDBObject) ((BasicDBObject) threads.get(0)).get("recentData");
		// The Effective Date cell, written with slashes, is stored with dashes.
		assertEquals("01-15-2026", privacy.getString("effectiveDate"));
		assertEquals("Privacy rules apply.", ((BasicDBObject) ((BasicDBObject) threads.get(0)).get("configData")).getString("content"));
		assertEquals("Billing8710.docx", ((BasicDBObject) ((BasicDBList) ((BasicDBObject) ((BasicDBObject) threads.get(1)).get("recentData"))
				.get("polUploadFile")).get(0)).getString("fileName"));
		assertTrue(new File(archive, "Privacy8710.docx").exists() && new File(archive, "Billing8710.docx").exists());
		// Runs the same upload again; during service 1731 a call to service 1732 must arrive, and
		// it must carry the password in its body.
		passwordGoesInTheFormBody("1732", () -> client.bramezo("req", "1731", "filePath", info.getPath(), "folderPath", policies.getPath(),
				"copyFolderPath", archive.getPath()));
	}

	@Test
	public void regulationPdfIsReadByOcrAndAMissingOneIsNotParsed() throws Exception {
		insert("{id: 8720, bundleId: 2029, recentData: {title: 'Reg A'}, configData: {}}");
		insert("{id: 8721, bundleId: 2029, recentData: {title: 'Reg B'}, configData: {}}");
		// Service 1733 reads the PDF's drawn text and stores it as configData.content of thread
		// 8720.
		signedIn().bramezo("req", "1733", "id", "8720", "bundleId", "2029", "folderPath", pdf("reg.pdf", "APPEALS WITHIN SIXTY DAYS").getPath());
		// trim ignores whitespace around the read text, so only the words must match.
		assertEquals("APPEALS WITHIN SIXTY DAYS", content(8720, "content").trim());
		assertEquals("true", ((BasicDBObject) thread(8720).get("recentData")).getString("isParsed"));
		// A path to a file that does not exist still updates the thread, setting isParsed to the
		// string false.
		signedIn().bramezo("req", "1733", "id", "8721", "bundleId", "2029", "folderPath", new File(files, "missing.pdf").getPath());
		assertEquals("false", ((BasicDBObject) thread(8721).get("recentData")).getString("isParsed"));
	}

	@Test
	public void regulationDocumentsOfEachKindAreParsed() throws Exception {
		insert("{id: 8730, bundleId: 2029, recentData: {}, configData: {}}");
		insert("{id: 8731, bundleId: 2029, recentData: {}, configData: {}}");
		// Service 1735 takes the thread, the fileName with its extension and the file path, and
		// stores the text in configData.parsedContent; the same call handles a .docx here and a
		// legacy .xls built with HSSFWorkbook next.
		client.bramezo("req", "1735", "threadId", "8730", "fileName", "a.docx", "filePath", docx("a.docx", "Section one.").getPath());
		client.bramezo("req", "1735", "threadId", "8731", "fileName", "b.xls", "filePath",
				workbook(new HSSFWorkbook(), "b.xls", new String[][] { { "Legacy", "code" } }).getPath());
		assertEquals("Section one.", content(8730, "parsedContent"));
		assertEquals("Legacy code ", content(8731, "parsedContent"));
	}

	@Test
	public void contractSearchCountsMatchesPerPage() throws Exception {
		// Three page threads of parent 8740; no thread 8740 exists, only the parentId they share.
		insert("{id: 8741, bundleId: 2033, recentData: {parentId: 8740, pageNo: 1, content: 'The Plan pays; the plan audits.'}}");
		insert("{id: 8742, bundleId: 2033, recentData: {parentId: 8740, pageNo: 2, content: 'No match here.'}}");
		insert("{id: 8743, bundleId: 2033, recentData: {parentId: 8740, pageNo: 3, content: 'plan'}}");
		// Without caseSenSearch the search ignores case: page 1 matches twice, page 2 not at all
		// and page 3 once, so the answer lists two pages, page 1 first with count 2.
		JSONObject answer = new JSONObject(client.bramezo("req", "1734", "threadId", "8740", "searchText", "plan"));
		assertTrue(answer.getBoolean("success"));
		JSONArray any = answer.getJSONArray("data");
		assertEquals(2, any.length());
		assertEquals(1, any.getJSONObject(0).getInt("pageNo"));
		assertEquals(2, any.getJSONObject(0).getInt("count"));
		// With caseSenSearch set to checked only the capitalised Plan on page 1 counts, giving one
		// page with count 1.
		JSONArray exact = new JSONObject(client.bramezo("req", "1734", "threadId", "8740", "searchText", "Plan", "caseSenSearch", "checked")).getJSONArray("data");
		assertEquals(1, exact.length());
		assertEquals(1, exact.getJSONObject(0).getInt("count"));
	}

	@Test
	public void boxRecentDataLeavesOutHiddenChildren() throws Exception {
		insert("{id: 8750, bundleId: 2040, isTrash: false, recentData: {auditName: 'Q1'}, configData: {childThreads: [{id: '8751'}, {id: '8752', hidden: true}]}}");
		insert("{id: 8751, bundleId: 2041, recentData: {scope: 'Claims', owner: 'Ann'}}");
		insert("{id: 8752, bundleId: 2042, recentData: {secret: 'x'}}");
		// Child 8752 is marked hidden in childThreads and left out; childThreadProjection keeps
		// only recentData.scope of the remaining child, so its owner is dropped too.
		JSONObject data = new JSONObject(client.bramezo("req", "100002", "id", "8750", "childThreadProjection", json("{'recentData.scope': 1}"))).getJSONObject("data");
		assertEquals("Q1", data.getString("auditName"));
		assertEquals("Claims", data.getString("scope"));
		assertFalse(data.has("owner") || data.has("secret"));
	}

	@Test
	public void auditThreadCreationIsHandedToTheAlertEngine() throws Exception {
		assertTrue(new JSONObject(client.bramezo("req", "100003", "key", "AWP")).getBoolean("success"));
		// The message may reach the alert engine after the call returns, so the test polls the
		// received text every 100 ms for at most 50 tries, about five seconds.
		for (int wait = 0; wait < 50 && !AlertEngineStandIn.received.toString().contains("Audit AWP Thread Creation"); wait++)
			Thread.sleep(100);
		assertTrue(AlertEngineStandIn.received.toString().contains("Audit AWP Thread Creation"));
	}

	@Test
	public void sampleElementsAreWrittenToAWorkbook() throws Exception {
		// firstRowInfo takes row 0 and the header row 1, so the data starts at row 2 and the
		// second element, Fail, lands on row 3; headerName gives the data key for each header
		// column in order.
		JSONObject answer = new JSONObject(client.bramezo("req", "100004", "fileName", "sample.xlsx", "elementMappingDownloadPath", files.getPath() + "/",
				"firstRowInfo", "Audit 8760", "header", json("['Element', 'Result']"), "headerName", json("['element', 'result']"),
				"data", json("[{'element': 'E1', 'result': 'Pass'}, {'element': 'E2', 'result': 'Fail'}]")));
		assertTrue(answer.getBoolean("success"));
		try (XSSFWorkbook book = new XSSFWorkbook(new File(answer.getString("data")))) {
			assertEquals("Audit 8760", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
			assertEquals("Result", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
			assertEquals("Fail", book.getSheetAt(0).getRow(3).getCell(1).getStringCellValue());
		}
		// Without firstRowInfo the header takes row 0 and the data starts at row 1.
		answer = new JSONObject(client.bramezo("req", "100004", "fileName", "keys.xlsx", "elementMappingDownloadPath", files.getPath() + "/",
				"header", json("['Element']"), "data", json("[{'element': 'E3'}]")));
		assertTrue(answer.getBoolean("success"));
		try (XSSFWorkbook book = new XSSFWorkbook(new File(answer.getString("data")))) {
			assertEquals("E3", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
		}
		// a file name that leads out of the folder is neither deleted nor written
		new File(files, "sub").mkdir();
		answer = new JSONObject(client.bramezo("req", "100004", "fileName", "../sample.xlsx", "elementMappingDownloadPath", files.getPath() + "/sub/",
				"header", json("['Element']"), "data", json("[{'element': 'E4'}]")));
		assertFalse(answer.getBoolean("success"));
		// The file of the first call still holds E2 on row 3, so the escaping name neither removed
		// nor replaced it.
		try (XSSFWorkbook book = new XSSFWorkbook(new File(files, "sample.xlsx"))) {
			assertEquals("E2", book.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
		}
	}

	@Test
	public void closedAuditDataGoesToTheAuditAndItsFirstChild() throws Exception {
		insert("{id: 8770, bundleId: 2050, isTrash: false, recentData: {}, configData: {childThreads: [{id: '8771'}]}}");
		insert("{id: 8771, bundleId: 2051, recentData: {}}");
		insert("{id: 8772, bundleId: 2050, isTrash: false, recentData: {}, configData: {}}");
		String data = json("{'regulatoryLibarary': ['R1', 'R2'], 'contractsGrid': [], 'scopeAuditToolGrid': [{'tool': 'T'}], 'scopeRegulationGrid': [{'reg': 'R1'}]}");
		// Service 100015 saves the data to audit 8770 and the scope regulation grid to its first
		// child 8771.
		assertTrue(new JSONObject(client.bramezo("req", "100015", "parentThreadId", "8770", "data", data)).getBoolean("success"));
		assertEquals(2, ((BasicDBList) ((BasicDBObject) thread(8770).get("recentData")).get("regulatoryLibarary")).size());
		assertEquals(1, ((BasicDBList) ((BasicDBObject) thread(8771).get("recentData")).get("scopeRegulationGrid")).size());
		// Audit 8772 has no childThreads, and the service answers with the text Error in front of
		// its JSON instead of plain JSON.
		assertEquals("Error{\"success\": false}", client.bramezo("req", "100015", "parentThreadId", "8772", "data", data));
	}

	@Test
	public void lookupsReadTheirConfigFile() throws Exception {
		// Before any config file is written these two lookups answer with empty lists.
		assertEquals(0, new JSONObject(client.bramezo("req", "100008")).getJSONArray("data").length());
		assertEquals(0, new JSONObject(client.bramezo("req", "100031")).getJSONArray("hierarchyOptions").length());
		FileUtils.write(new File(TestServer.webRoot, "bramezo/js/config/CAP/regions8780.json"), json("{'data': ['North', 'South'], 'hierarchyOptions': ['zone']}"),
				StandardCharsets.UTF_8);
		// Service 100023 reads the file that fileName names under bramezo/js/config and returns
		// its keys as stored.
		JSONObject regions = new JSONObject(client.bramezo("req", "100023", "fileName", "CAP/regions8780.json"));
		assertEquals("South", regions.getJSONArray("data").getString(1));
		assertEquals("zone", regions.getJSONArray("hierarchyOptions").getString(0));
		// A fileName that climbs out of the config folder to the settings file gets the plain
		// answer Error.
		assertEquals("Error", client.bramezo("req", "100013", "fileName", "../../../WEB-INF/classes/MongoConfig.properties"));
	}
}

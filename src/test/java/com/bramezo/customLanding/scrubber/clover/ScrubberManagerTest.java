/*
 * Drives the .3 request variants end to end against the shared test server. Each case seeds a
 * parent thread with parent(...), sends a request through client(), then reads the outcome back
 * through rowErrors and recentData, or reads a workbook written into folder with cells. Class
 * setup runs the shared start() and seeds the category's rules for year 2031 before any test, so
 * each scrub has rules to apply. The expected row errors are the ROWS string of the .1 test class,
 * because the four-row universe fixture is shared across the variants. The publish and hand-off
 * checks reuse that class's helpers.
 */
package com.bramezo.customLanding.scrubber.clover;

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
import static com.bramezo.customLanding.scrubberMolina.ScrubberManagerTest.ROWS;
import static com.bramezo.customLanding.scrubberMolina.ScrubberManagerTest.publishAsync;
import static com.bramezo.customLanding.scrubberMolina.ScrubberManagerTest.publishHandOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The clover variant (ids with the .3 suffix) and its PortalConfig, driven through the servlets. */
public class ScrubberManagerTest {

	/**
	 * Runs the shared server start first and only then seeds rules, so the rules land in the
	 * database the servlets read.
	 */
	@BeforeClass
	public static void start() throws Exception {
		com.bramezo.customLanding.scrubber.ScrubberManagerTest.start();
		rules("Clover", 2031);
	}

	/**
	 * Sends one scrub request for the given file and parent; the caller's extra name/value pairs
	 * go in front of the fixed pairs, which end with the last pair, isBlankRowAllowed.
	 */
	private static void scrub(int parentId, File file, String... more) throws IOException {
		parent(parentId, 2024, file.getName(), "Clover", "true");
		String[] fields = { "req", "1714.3", "filePath", file.getPath(), "fileName", file.getName(), "universeYear", "2031", "universeType", "Claims",
				"universeCategory", "Clover", "parentId", "" + parentId, "allowedDataType", "{}", "userId", "1", "userName", "Scrub",
				"isAllowedToReadFormatedCell", "false", "isBlankRowAllowed", "false" };
		// With two extra strings the array holds 26 entries: the 2 extras at indexes 0 and 1, then
		// the 24 fixed strings. A key given in both parts, such as allowedDataType in the 9303
		// case, therefore appears twice, with the caller's value first.
		String[] all = Arrays.copyOf(more, more.length + fields.length);
		System.arraycopy(fields, 0, all, more.length, fields.length);
		client().bramezo(all);
	}

	@Test
	public void scrubRecordsEachRowsErrorsAndCountsThemOnTheParent() throws Exception {
		// The four-row universe yields four errors: one each in rows 3 and 5, and two in row 4.
		// Only row 4's over-limit error is a business-logic one, so the data error count is 4 - 1
		// = 3.
		scrub(9301, universe("universe301.xlsx"));
		assertEquals(ROWS, rowErrors(9301));
		assertEquals(4, recentData(9301).getInt("errorCount"));
		assertEquals(3, recentData(9301).getInt("dataErrorCount"));
		assertEquals("false", recentData(9301).getString("isPending"));

		// A two-column sheet against three-column rules gives a schema error recorded on row 0,
		// ahead of any row errors.
		scrub(9302, workbook("narrow302.xlsx", "Member ID\tName", "M1\tAnn"));
		assertTrue(rowErrors(9302).startsWith("0:NA=Column count mismatch"));

		// Column B holds a date cell; allowing ShortDate for B under this category, type and year
		// leaves no errors, so only the empty entries for rows 0 and 2 remain.
		scrub(9303, workbook("dated303.xlsx", "Member ID\tName\tAmount", "M1\td:2024-01-05\t5"), "allowedDataType",
				"{\"Clover\":{\"Claims\":{\"2031\":{\"B\":\"ShortDate\"}}}}");
		assertEquals("0: 2:", rowErrors(9303));

		File extra = new File(folder, "extra304.tsv");
		Files.write(extra.toPath(), "Member ID\tName\tAmount\nM1\tAnn\t100\tabc\n".getBytes());
		scrub(9304, extra);
		// Passing the actual value as the assertion message shows the stored errors on failure;
		// the data row has 4 fields under 3 headers.
		assertTrue(rowErrors(9304), rowErrors(9304).endsWith(" 2:NA=Field Count exceeds the Header Count.Header Count :3, Field Count :4|"));

		// The request carries a truncated jsonData body and an empty file name instead of a file.
		parent(9305, 2024, "", "Clover", "true");
		client().bramezo("req", "1714.3", "fileName", "", "jsonData", "[{", "universeYear", "2031", "universeType", "Claims", "universeCategory", "Clover",
				"parentId", "9305", "allowedDataType", "{}", "userId", "1", "userName", "Scrub");
		// Even with that malformed input, the parent ends with isPending set to false.
		assertEquals("false", recentData(9305).getString("isPending"));
	}

	@Test
	public void errorWorkbooksListTheErrors() throws Exception {
		scrub(9311, universe("universe311.xlsx"));
		// The error workbook is named by fileName inside filePath; here the path is given without
		// a trailing slash.
		client().bramezo("req", "1728.3", "parentId", "9311", "filePath", folder.getPath(), "fileName", "errors311.xlsx");
		String errors = cells(new File(folder, "errors311.xlsx"));
		assertTrue(errors, errors.contains("|Category:|Clover|") && errors.contains("C|3|Data Level|Amount must be a number|")
				&& errors.contains("A|5|Data Level|Member ID is required|"));

		// A separate parent in bundle 2034 collects the errors of the files listed in fileIdList;
		// this filePath ends with a slash, unlike the one above.
		parent(9312, 2034, "", "Clover", "true");
		client().bramezo("req", "1724.3", "threadId", "9312", "fileIdList", "[9311]", "filePath", folder.getPath() + "/", "fileName", "list311.xlsx");
		assertTrue(cells(new File(folder, "list311.xlsx")).contains("C|4|Business Logic Level|Amount over limit|"));
		// The total matches the four errors of parent 9311, the only id in the list.
		assertEquals(4, recentData(9312).getInt("totalErrorCount"));
	}

	@Test
	public void publishedUniverseIsWrittenAndTakenBack() throws Exception {
		scrub(9321, universe("universe321.xlsx"));
		File published = new File(folder, "published3");
		published.mkdirs();
		client().bramezo("req", "1715.3", "parentId", "9321", "fileName", "universe321.xlsx", "filePath", published.getPath() + "/",
				"publishFolder", "", "hasKPIRule", "false");
		// The published copy is named by parent id, so 9321.xlsx, not by the uploaded file name.
		assertTrue(cells(new File(published, "9321.xlsx")).contains("|Dan|20|"));
		assertEquals("true", recentData(9321).getString("isPublished"));
		// Unpublishing the same id through 1729.3 deletes that published file, as the next line
		// checks.
		assertTrue(new JSONObject(client().bramezo("req", "1729.3", "id", "9321", "unPublishedDate", "today")).getBoolean("success"));
		assertFalse(new File(published, "9321.xlsx").exists());

		scrub(9323, universe("universe323.xlsx"));
		// The target folder does not exist and the file name has another extension, so publishing
		// leaves isPublished unset and getString returns null.
		client().bramezo("req", "1715.3", "parentId", "9323", "fileName", "universe323.tsv", "filePath", new File(folder, "missing").getPath() + "/",
				"publishFolder", "", "hasKPIRule", "false");
		assertEquals(null, recentData(9323).getString("isPublished"));

		scrub(9322, universe("universe322.xlsx"));
		// Goes through the program's self-call path and then checks that the file appeared in the
		// published folder.
		publishAsync("1715.3", 9322, "2024", published);
		assertTrue(new File(published, "9322.xlsx").isFile());
	}

	@Test
	public void exportedRulesImportOnlyWhereNoneStand() throws Exception {
		// The shared check runs with this variant's suffix, export name, bundle 2033 and rules
		// file.
		com.bramezo.customLanding.scrubber.ScrubberManagerTest.exportedRulesImportOnlyWhereNoneStand(".3", "Export3", 2033, "rules-clover.json");
	}

	@Test
	public void deletingErrorRowsTakesTheirErrorsOffTheParent() throws Exception {
		scrub(9331, universe("universe331.xlsx"));
		// Looks up the id of the row thread holding row 5 of this parent; deletion requests name
		// row threads by that id.
		String rowFive = "" + TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9331).append("recentData.rowId", 5), "thread").getInt("id");
		// This deletion request wraps the id in a query object; the second request below passes
		// the id directly, and both shapes are checked.
		JSONObject answer = new JSONObject(client().bramezo("req", "1720.3", "parentId", "9331", "bundleId", "2025",
				"paramList", "[{\"query\":{\"id\":" + rowFive + "}}]"));
		// Removing row 5 drops its one error, 4 - 1 = 3, and the row count falls from 4 to 3.
		assertEquals(3, answer.getInt("updatedErrorCount"));
		assertEquals(3, recentData(9331).getInt("rowCount"));
		assertFalse(rowErrors(9331).contains("5:"));

		String rowThree = "" + TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9331).append("recentData.rowId", 3), "thread").getInt("id");
		// Row 3 carries one error, so the answer reports one error removed.
		answer = new JSONObject(client().bramezo("req", "1720.3", "parentId", "9331", "bundleId", "2025", "paramList", "[{\"id\":" + rowThree + "}]"));
		assertEquals(1, answer.getInt("noOfErrorRemoved"));
		assertFalse(rowErrors(9331).contains("3:"));
	}

	@Test
	public void publishHandOffSendsTheLoginPasswordInTheFormBody() throws Exception {
		publishHandOff("2102.3", 9341);
	}

	@Test
	public void uploadedFileLandsInTheFolderUnderItsNameWithoutTheSuffix() throws Exception {
		File destination = new File(folder, "ftp3");
		// The uploaded file's name has an underscore suffix; it lands in the destination folder as
		// clover.xlsx, with the part from the underscore dropped.
		assertTrue(new JSONObject(upload(workbook("clover_1700.xlsx", "x"), "req", "1721.3", "fileDestination", destination.getPath(),
				"size", "10", "tag", "clover", "description", "third")).getBoolean("success"));
		assertTrue(new File(destination, "clover.xlsx").isFile());
	}

	@Test
	public void etlLandingScrubsTheSanitizedCopyAndItsStartSavesTheParent() throws Exception {
		File sanitized = new File(folder, "etl3");
		sanitized.mkdirs();
		Files.copy(universe("universe341.xlsx").toPath(), new File(sanitized, "universe341.xlsx").toPath());
		parent(9341, 2024, "universe341.xlsx", "Clover", "true");
		// filePath points nowhere; the file is read from etlFilePath plus fileName, which is why
		// the fixture is copied into the sanitized folder first.
		client().bramezo("req", "1726.3", "filePath", "/nowhere", "fileName", "universe341.xlsx", "universeYear", "2031", "universeType", "Claims",
				"universeCategory", "Clover", "etl_status", "ok", "etlFilePath", sanitized.getPath(), "schemaErrCnt", "0", "currentuserId", "1",
				"parentId", "9341", "allowedDataType", "{}", "isAllowedToReadFormatedCell", "false", "isBlankRowAllowed", "false");
		// substring(3) drops the leading "0: " of ROWS, so the ETL path stores entries from row 2
		// on; the second run below omits schemaErrCnt and gets the same result.
		assertEquals(ROWS.substring(3), rowErrors(9341));

		Files.copy(universe("universe343.xlsx").toPath(), new File(sanitized, "universe343.xlsx").toPath());
		parent(9343, 2024, "universe343.xlsx", "Clover", "true");
		client().bramezo("req", "1726.3", "filePath", "/nowhere", "fileName", "universe343.xlsx", "universeYear", "2031", "universeType", "Claims",
				"universeCategory", "Clover", "etl_status", "ok", "etlFilePath", sanitized.getPath(), "currentuserId", "1",
				"parentId", "9343", "allowedDataType", "{}", "isAllowedToReadFormatedCell", "false", "isBlankRowAllowed", "false");
		assertEquals(ROWS.substring(3), rowErrors(9343));

		// Saving this template creates a parent thread in bundle 2024 from its infoData.
		client().bramezo("req", "1727.3", "bundleId", "2024", "template", "{\"infoData\":{\"isPending\":\"true\",\"fileName\":\"universe342.xlsx\"},"
				+ "\"configData\":{},\"title\":\"Universe\",\"about\":\"\",\"name\":\"UniverseUpload\",\"recipients\":\"\",\"id\":\"1002024\"}");
		// Exactly one thread with the new file name must exist, so a duplicate save would fail
		// here.
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("bundleId", 2024).append("recentData.fileName", "universe342.xlsx"), "thread"));
	}

	/** The converted copy skips column B, pads D's plan ids to three digits and fills a blank C with NA, under the rules' headers. */
	@Test
	public void portalConfigConvertsTheFileThatIsScrubbed() throws Exception {
		// The config key is built from the lowercased category, type and year, clover_claims_2031,
		// and the file goes under the served classes folder where the program looks it up.
		Files.write(new File(TestServer.webRoot, "WEB-INF/classes/cloverPortalConfig.json").toPath(), ("{\"clover_claims_2031\":{\"colIndexList\":"
				+ "[\"A\",\"B\",\"C\",\"D\"],\"skipColList\":[\"B\"],\"naFilledCols\":[\"C\"],\"planIdColList\":[\"D\"]}}").getBytes());
		File custom = new File(folder, "custom3");
		custom.mkdirs();
		// Extra pairs switch on the ETL conversion for this portal name and name the folder that
		// receives the converted copy.
		scrub(9351, workbook("portal351.xlsx", "Member\tExtra\tWho\tSum", "M1\tx\tAnn\t5", "M2\ty\t\tabc", "M1\tz\tCat\t5000"),
				"isEtlReq", "true", "portalName", "CloverScrubber", "customModifiedFTPFolder", custom.getPath() + "/");
		// Column B is dropped, blank C in row 3 becomes NA, and D values are left-padded to three
		// digits: 5 becomes 005, while abc and 5000 stay as they are. The header row is replaced
		// by the rules' headers.
		assertEquals("MEMBER ID|NAME|AMOUNT|\nM1|Ann|005|\nM2|NA|abc|\nM1|Cat|5000|\n", cells(new File(custom, "portal351.xlsx")));
		// Errors are computed on the converted copy: abc is not a number, M1 repeats from row 2,
		// and 5000 is over the limit.
		assertEquals("0: 2: 3:C=Amount must be a number| 4:A=Duplicate Value Value 'M1' is found in Column 'A' Row '2'|C=Amount over limit|", rowErrors(9351));

		File gap = new File(folder, "portal352.xlsx");
		// Builds a two-row workbook, then rewrites it with a gap so that the conversion of a sheet
		// with an empty row can be checked.
		try (Workbook book = WorkbookFactory.create(new FileInputStream(workbook("gap352.xlsx", "Member\tExtra\tWho\tSum", "M1\tx\tAnn\t5", "M2\ty\tBob\t7")));
				OutputStream out = new FileOutputStream(gap)) {
			// Moves sheet row index 2 (the M2 row) down one to index 3, leaving index 2 empty.
			book.getSheetAt(0).shiftRows(2, 2, 1);
			book.write(out);
		}
		scrub(9352, gap, "isEtlReq", "true", "portalName", "CloverScrubber", "customModifiedFTPFolder", custom.getPath() + "/");
		// The converted copy drops the empty row, so M2 follows M1 directly, with 7 padded to 007.
		assertEquals("MEMBER ID|NAME|AMOUNT|\nM1|Ann|005|\nM2|Bob|007|\n", cells(new File(custom, "portal352.xlsx")));
	}
}

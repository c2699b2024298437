/*
 * Drives the .4 request variants, plus 3000.1 and 5567, through the servlets. Parents live in
 * bundle 3024 and rows in 3025, so rowErrors is called with the row bundle. Class setup moves this
 * category's seeded rules into bundle 3023 under template MedT, and the scrub helper always sends
 * that template with the schemawithdata operation. Expected errors come from the shared ROWS
 * string of the .1 test class. The last test writes a portal conversion config and resets it
 * before returning, because the loaded config is kept in a static field.
 */
package com.bramezo.customLanding.scrubber.medicare;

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
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The medicare variant (ids with the .4 suffix, 3000.1 and 5567) and the OOB PortalConfig it uses, driven through the servlets. */
public class ScrubberManagerTest {

	/** Medicare's rules are bundle 3023 threads of a universe template; its parents are bundle 3024, its rows 3025. */
	@BeforeClass
	public static void start() throws Exception {
		// The rules must be seeded before the update below; otherwise no threads in bundle 2023
		// match it.
		com.bramezo.customLanding.scrubber.ScrubberManagerTest.start();
		rules("Medicare", 2031);
		// Moves every rule thread of this category from bundle 2023 to 3023 and tags it with
		// template MedT, matching the universeTemplate each scrub request sends.
		TestServer.mongo().update(new BasicDBObject("bundleId", 2023).append("recentData.universeCategory", "Medicare"),
				new BasicDBObject("$set", new BasicDBObject("bundleId", 3023).append("recentData.universeTemplate", "MedT")), false, true, "thread");
	}

	/**
	 * Sends one .4 scrub request; unlike the .3 helper, the fixed pairs come first and the
	 * caller's extra pairs are appended after them.
	 */
	private static void scrub(int parentId, File file, String... more) throws IOException {
		parent(parentId, 3024, file.getName(), "Medicare", "true");
		String[] fields = { "req", "1714.4", "parentId", "" + parentId, "filePath", file.getPath(), "fileName", file.getName(), "universeYear", "2031",
				"universeType", "Claims", "universeCategory", "Medicare", "universeTemplate", "MedT", "operationType", "schemawithdata",
				"auditStartDate", "", "auditEndDate", "", "userId", "1", "userName", "Scrub", "isBlankRowAllowed", "false" };
		// With the six extra strings of the portal test, the array holds 28 fixed strings followed
		// by those 6, 34 in all.
		String[] all = Arrays.copyOf(fields, fields.length + more.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		client().bramezo(all);
	}

	@Test
	public void schemaCheckAndParseScrubTheRowsAndCountTheErrors() throws Exception {
		parent(9401, 3024, "universe401.xlsx", "Medicare", "true");
		// The 3000.1 request takes its file details as a single JSON string in availData rather
		// than as separate parameters.
		String availData = new JSONObject().put("parentId", "9401").put("filePath", universe("universe401.xlsx").getPath()).put("fileName", "universe401.xlsx")
				.put("universeYear", "2031").put("universeType", "Claims").put("universeCategory", "Medicare").put("portalName", "MedicareScrubber")
				.put("universeTemplate", "MedT").put("operationType", "schemawithdata").put("auditStartDate", "").put("auditEndDate", "").toString();
		// tCount is 4, one for each data row of the universe fixture.
		JSONObject answer = new JSONObject(client().bramezo("req", "3000.1", "parentId", "9401", "availData", availData));
		assertEquals(4, answer.getInt("tCount"));
		// Row threads of this variant live in bundle 3025, so the row bundle is passed explicitly.
		assertEquals(ROWS, rowErrors(3025, 9401));
		BasicDBObject parent = recentData(9401);
		assertEquals("Scrubbed", parent.getString("scrubbingStatus"));
		// Column A has two data-level errors: the repeated M1 in row 4 and the missing id in row
		// 5.
		assertEquals(2, ((BasicDBObject) ((BasicDBObject) parent.get("aggregateErrorCountInColWise")).get("A(MEMBER ID)")).getInt("Data Level"));

		scrub(9402, universe("universe402.xlsx"));
		assertEquals(ROWS, rowErrors(3025, 9402));
		assertEquals(4, recentData(9402).getInt("errorCount"));

		// a boolean cell reads as True or False, the number after it stays a number
		scrub(9403, workbook("universe403.xlsx", "Member ID\tName\tAmount", "M1\tb:true\t1"));
		assertEquals("0: 2:", rowErrors(3025, 9403));

		File extra = new File(folder, "extra404.tsv");
		Files.write(extra.toPath(), "Member ID\tName\tAmount\nM1\tAnn\t100\tabc\n".getBytes());
		scrub(9404, extra);
		// The data row has 4 fields under 3 headers, so row 2 gets the field-count error; the
		// stored string is passed as the failure message.
		assertTrue(rowErrors(3025, 9404), rowErrors(3025, 9404).endsWith(" 2:NA=Field Count exceeds the Header Count.Header Count :3, Field Count :4|"));
	}

	@Test
	public void errorWorkbooksListTheErrors() throws Exception {
		scrub(9411, universe("universe411.xlsx"));
		// Writes the error workbook for parent 9411 into folder as errors411.xlsx.
		client().bramezo("req", "1728.4", "parentId", "9411", "filePath", folder.getPath(), "fileName", "errors411.xlsx");
		String errors = cells(new File(folder, "errors411.xlsx"));
		assertTrue(errors, errors.contains("|Category:|Medicare|") && errors.contains("C|4|Business Logic Level|Amount over limit|"));

		// The list parent sits in bundle 3026 and collects errors from the ids in fileIdList.
		parent(9412, 3026, "", "Medicare", "true");
		client().bramezo("req", "1724.4", "threadId", "9412", "fileIdList", "[9411]", "filePath", folder.getPath() + "/", "fileName", "list411.xlsx");
		assertTrue(cells(new File(folder, "list411.xlsx")).contains("A|5|Data Level|Member ID is required|"));
		// Parent 9411 has four errors, so the list total is 4.
		assertEquals(4, recentData(9412).getInt("totalErrorCount"));
	}

	/** A medicare parent stays pending until it is published; only then can its error rows be deleted. */
	@Test
	public void publishedUniverseIsWrittenAndItsErrorRowsCanThenBeDeleted() throws Exception {
		scrub(9421, universe("universe421.xlsx"));
		// A separate parent in bundle 3027 serves as the super parent named in the publish
		// request.
		parent(9420, 3027, "universe421.xlsx", "Medicare", "true");
		File published = new File(folder, "published4");
		published.mkdirs();
		// Both ids travel in one request: the scrubbed parent gets a status, and the super parent
		// is the thread marked published.
		client().bramezo("req", "1715.4", "parentId", "9421", "superParentId", "9420", "fileName", "universe421.xlsx", "filePath", published.getPath() + "/",
				"publishFolder", "", "hasKPIRule", "false");
		// Row 3 keeps its text amount abc in the published copy, which is named 9421.xlsx after
		// the parent id.
		assertTrue(cells(new File(published, "9421.xlsx")).contains("M2|Bob|abc|"));
		assertEquals("Document published", recentData(9421).getString("scrubbingStatus"));
		assertEquals("true", recentData(9420).getString("isPublished"));

		// Looks up the id of row 3's thread, which is needed for the deletion request.
		String rowThree = "" + TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9421).append("recentData.rowId", 3), "thread").getInt("id");
		JSONObject answer = new JSONObject(client().bramezo("req", "1720.4", "parentId", "9421", "bundleId", "3025",
				"paramList", "[{\"query\":{\"id\":" + rowThree + "}}]"));
		// Deleting row 3 removes one error, 4 - 1 = 3, and the row count drops to 3.
		assertEquals(3, answer.getInt("updatedErrorCount"));
		assertEquals(3, recentData(9421).getInt("rowCount"));
		String rowFive = "" + TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", 9421).append("recentData.rowId", 5), "thread").getInt("id");
		answer = new JSONObject(client().bramezo("req", "1720.4", "parentId", "9421", "bundleId", "3025", "paramList", "[{\"id\":" + rowFive + "}]"));
		// Deleting row 5 next removes one more error, leaving 2 errors in 2 rows.
		assertEquals(2, answer.getInt("updatedErrorCount"));
		assertEquals(2, recentData(9421).getInt("rowCount"));

		scrub(9422, universe("universe422.xlsx"));
		// Parents of this variant are in bundle 3024, so that bundle is passed to the async
		// publish.
		publishAsync("1715.4", 9422, "3024", published);
		assertTrue(new File(published, "9422.xlsx").isFile());

		parent(9423, 3024, "universe423.txt", "Medicare", "true");
		// A missing folder and a .txt name leave the parent's isPublished unset, read back as
		// null.
		client().bramezo("req", "1715.4", "parentId", "9423", "fileName", "universe423.txt", "filePath", new File(folder, "missing").getPath() + "/",
				"publishFolder", "", "hasKPIRule", "false");
		assertEquals(null, recentData(9423).getString("isPublished"));
	}

	@Test
	public void exportedRulesImportOnlyWhereNoneStand() throws Exception {
		// The shared check runs with this variant's suffix, export name, bundle 2034 and rules
		// file.
		com.bramezo.customLanding.scrubber.ScrubberManagerTest.exportedRulesImportOnlyWhereNoneStand(".4", "Export4", 2034, "rules-medicare.json");
	}

	@Test
	public void publishHandOffSendsTheLoginPasswordInTheFormBody() throws Exception {
		// The thread id is only placed in the hand-off data; the check concerns where the password
		// travels.
		publishHandOff("2102.4", 9441);
	}

	@Test
	public void uploadedFileLandsInTheFolderUnderItsNameWithoutTheSuffix() throws Exception {
		File destination = new File(folder, "ftp4");
		// The upload's name loses its underscore suffix on landing, so the destination gets
		// medicare.xlsx.
		assertTrue(new JSONObject(upload(workbook("medicare_1700.xlsx", "x"), "req", "1721.4", "fileDestination", destination.getPath(),
				"size", "10", "tag", "medicare", "description", "fourth")).getBoolean("success"));
		assertTrue(new File(destination, "medicare.xlsx").isFile());
	}

	@Test
	public void etlLandingScrubsTheSanitizedCopyAndItsStartSavesTheParent() throws Exception {
		File sanitized = new File(folder, "etl4");
		sanitized.mkdirs();
		Files.copy(universe("universe441.xlsx").toPath(), new File(sanitized, "universe441.xlsx").toPath());
		parent(9441, 3024, "universe441.xlsx", "Medicare", "true");
		// The file is read from etlFilePath; filePath deliberately points nowhere.
		client().bramezo("req", "1726.4", "filePath", "/nowhere", "fileName", "universe441.xlsx", "universeYear", "2031", "universeType", "Claims",
				"universeCategory", "Medicare", "universeTemplate", "MedT", "etl_status", "ok", "etlFilePath", sanitized.getPath(), "schemaErrCnt", "0",
				"currentuserId", "1", "parentId", "9441", "operationType", "schemawithdata", "auditStartDate", "", "auditEndDate", "", "isBlankRowAllowed", "false");
		// Unlike the .1 and .3 ETL paths, which drop the leading "0: ", this one stores the full
		// ROWS string, including row 0's entry.
		assertEquals(ROWS, rowErrors(3025, 9441));

		// Saving the template creates one bundle 3024 parent carrying the new file name.
		client().bramezo("req", "1727.4", "bundleId", "3024", "template", "{\"infoData\":{\"isPending\":\"true\",\"fileName\":\"universe442.xlsx\"},"
				+ "\"configData\":{},\"title\":\"Universe\",\"about\":\"\",\"name\":\"UniverseUpload\",\"recipients\":\"\",\"id\":\"1003024\"}");
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("bundleId", 3024).append("recentData.fileName", "universe442.xlsx"), "thread"));
	}

	@Test
	public void customDataIsStoredRowByRowUnchecked() throws Exception {
		parent(9451, 3024, "custom451.xlsx", "Medicare", "true");
		// Request 5567 stores the file's rows without checking them against the rules.
		JSONObject answer = new JSONObject(client().bramezo("req", "5567", "filePath", universe("custom451.xlsx").getPath(), "fileName", "custom451.xlsx",
				"parentId", "9451", "universeTemplate", "MedT"));
		// Five thread ids come back for the stored rows.
		assertEquals(5, answer.getJSONArray("dataIdList").length());
		assertEquals("Scrubbed", recentData(9451).getString("scrubbingStatus"));
		// Here the parent id is matched as the string "9451", not as a number as in the other row
		// lookups.
		BasicDBObject rowFour = TestServer.mongo().findOne(new BasicDBObject("bundleId", 3025).append("recentData.parentId", "9451").append("recentData.rowId", 4), "thread");
		assertTrue(rowFour.toString().contains("\"colHeader\": \"AMOUNT\", \"colIndex\": 3, \"cellAddress\": \"C4\", \"cellValue\": \"5000\""));
		// The row thread's owner name matches the user name stored in its own recentData.
		assertEquals(rowFour.getString("ownerName"), ((BasicDBObject) rowFour.get("recentData")).getString("userName"));

		// With only a path that does not exist, the answer carries an error message instead of
		// ids.
		JSONObject missing = new JSONObject(client().bramezo("req", "5567", "filePath", "/nowhere/custom.xlsx"));
		assertEquals("Path Not Found", missing.getString("errorMsg"));
	}

	/** The converted copy skips column B, pads D's plan ids to three digits and fills a blank C with NA, under the rules' headers. */
	@Test
	public void portalConfigConvertsTheFileThatIsScrubbed() throws Exception {
		// The conversion key is the lowercased category, type and year, medicare_claims_2031,
		// written to the shared portalConfig.json.
		Files.write(new File(TestServer.webRoot, "WEB-INF/classes/portalConfig.json").toPath(), ("{\"medicare_claims_2031\":{\"colIndexList\":"
				+ "[\"A\",\"B\",\"C\",\"D\"],\"skipColList\":[\"B\"],\"naFilledCols\":[\"C\"],\"planIdColList\":[\"D\"]}}").getBytes());
		File custom = new File(folder, "custom4");
		custom.mkdirs();
		// Extra pairs turn on the ETL conversion, name this portal and give the folder for the
		// converted copy.
		scrub(9461, workbook("portal461.xlsx", "Member\tExtra\tWho\tSum", "M1\tx\tAnn\t5", "M2\ty\t\tabc", "M1\tz\tCat\t5000"),
				"isEtlReq", "true", "portalName", "MedicareScrubber", "customModifiedFTPFolder", custom.getPath() + "/");
		// B is skipped, the blank C becomes NA, and D values are padded to three digits (5 becomes
		// 005); abc and 5000 are kept as they are.
		assertEquals("MEMBER ID|NAME|AMOUNT|\nM1|Ann|005|\nM2|NA|abc|\nM1|Cat|5000|\n", cells(new File(custom, "portal461.xlsx")));
		assertEquals("0: 2: 3:C=Amount must be a number| 4:A=Duplicate Value Value 'M1' is found in Column 'A' Row '2'|C=Amount over limit|",
				rowErrors(3025, 9461));
		// the shipped empty conversion again (the program keeps a loaded one), so that the other scrubs of this universe are not converted
		Files.write(new File(TestServer.webRoot, "WEB-INF/classes/portalConfig.json").toPath(), "{}".getBytes());
		ScrubberUtils.oobPortalConfig = new BasicDBObject();
	}
}

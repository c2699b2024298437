/*
 * Exercises the GRC file jobs: CAP workbooks are filled from a template and read back, threads are
 * created from one template, and evidence files are zipped. Workbooks are built with Apache POI in
 * the workbook helper, placed under the server's uploads/docs folder and passed to requests as
 * /uploads/docs paths, then reopened with POI to check the cells. Evidence files live in temporary
 * folders instead, with Mongo's upload_conf giving each numeric file id its display name. start
 * creates the docs folder once, before any test writes to it.
 */
package com.bramezo.customLanding.GRC_2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class CustomFileModificationTest {

	private static TestServer.Client admin;
	/**
	 * Lies under TestServer.webRoot, so a file written here is the one a request names as
	 * /uploads/docs/<name>.
	 */
	private static File docs;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin = new TestServer.Client().signIn("grc.admin@example.com", "pw", true);
		docs = new File(TestServer.webRoot, "uploads/docs");
		docs.mkdirs();
	}

	/* a workbook of one sheet whose rows hold the given cells */
	private static void workbook(File file, String[]... rows) throws Exception {
		// A null entry creates no cell at all, whereas "" creates an empty text cell; capGap
		// relies on that difference.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			XSSFSheet sheet = workbook.createSheet();
			for (int r = 0; r < rows.length; r++) {
				XSSFRow row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++)
					if (rows[r][c] != null)
						row.createCell(c).setCellValue(rows[r][c]);
			}
			workbook.write(out);
		}
	}

	@Test
	public void capWorkbooksAreFilledAndRead() throws Exception {
		String[] blank = { "", "" };
		// The template is a header row followed by four blank rows.
		workbook(new File(docs, "capTemplate.xlsx"), new String[] { "No", "Issue" }, blank, blank, blank, blank);
		// With no startingRowNo, the first item lands on row index 3 and the next on row index 4,
		// as checked below.
		assertTrue(new JSONObject(admin.bramezo("req", "4012", "filePath", "/uploads/docs/capTemplate.xlsx", "destinationFilePath", "/uploads/docs/capFilled.xlsx",
				"content", "[{\"deficiencyNo\":\"D-1\",\"issueName\":\"Late filing\"},{\"deficiencyNo\":\"D-2\"}]")).getBoolean("success"));
		try (XSSFWorkbook filled = new XSSFWorkbook(new File(docs, "capFilled.xlsx"))) {
			XSSFSheet sheet = filled.getSheetAt(0);
			assertEquals("D-1 Late filing D-2", sheet.getRow(3).getCell(0).getStringCellValue() + " " + sheet.getRow(3).getCell(1).getStringCellValue()
					+ " " + sheet.getRow(4).getCell(0).getStringCellValue());
		}
		// startingRowNo 5 puts the single item on row index 5, one past the template's last row.
		assertTrue(new JSONObject(admin.bramezo("req", "4012", "filePath", "/uploads/docs/capTemplate.xlsx", "destinationFilePath", "/uploads/docs/capLonger.xlsx",
				"startingRowNo", "5", "content", "[{\"deficiencyNo\":\"D-3\"}]")).getBoolean("success"));
		try (XSSFWorkbook filled = new XSSFWorkbook(new File(docs, "capLonger.xlsx"))) {
			assertEquals("D-3", filled.getSheetAt(0).getRow(5).getCell(0).getStringCellValue());
		}
		// A filePath that climbs with .. segments is refused, and nothing is written.
		assertFalse(new JSONObject(admin.bramezo("req", "4012", "filePath", "/../../etc/passwd", "destinationFilePath", "/uploads/docs/x.xlsx",
				"content", "[]")).getBoolean("success"));

		// A title row, a header row and a description row come before the data, so two data rows
		// are expected, keyed by the header names.
		workbook(new File(docs, "cap.xlsx"), new String[] { "CAP" }, new String[] { "Deficiency No", "Owner" }, new String[] { "(no.)", "(name)" },
				new String[] { "D-1", "Ann" }, new String[] { "D-2", "Bo" });
		JSONArray read = new JSONObject(admin.bramezo("req", "4016", "fileId", "cap.xlsx")).getJSONArray("ExcelData");
		assertEquals(2, read.length());
		assertEquals("Bo", read.getJSONObject(1).getString("Owner"));
		// The first data row has no Deficiency No cell, only an Owner.
		workbook(new File(docs, "capGap.xlsx"), new String[] { "CAP" }, new String[] { "Deficiency No", "Owner" }, new String[] { "(no.)", "(name)" },
				new String[] { null, "Cy" });
		read = new JSONObject(admin.bramezo("req", "4016", "fileId", "capGap.xlsx")).getJSONArray("ExcelData");
		// An absent cell adds no key, so the object holds Owner alone.
		assertEquals("{\"Owner\":\"Cy\"}", read.getJSONObject(0).toString());
	}

	@Test
	public void threadsAreSavedFromOneTemplateAndKeptUnique() throws Exception {
		String template = "{\"id\":\"4021\",\"name\":\"deficiency\",\"title\":\"Deficiency\",\"infoData\":{\"source\":\"grc-test\"}}";
		// iterObject has one element for each thread to create, and each thread is based on the
		// same template.
		JSONObject saved = new JSONObject(admin.bramezo("req", "4021", "template", template, "bundleId", "4021", "collection", "thread",
				"iterObject", "[{\"deficiencyNo\":\"D-1\"},{\"deficiencyNo\":\"D-2\"}]"));
		// One new thread id comes back for each iterObject element.
		assertEquals(2, saved.getJSONArray("threadId").length());
		BasicDBObject second = TestServer.mongo().findOne(new BasicDBObject("recentData.deficiencyNo", "D-2").append("bundleId", 4021), "thread");
		// The template's infoData is copied into recentData, and bramezoUID equals the new
		// thread's id.
		assertEquals("grc-test " + second.getInt("id"), ((BasicDBObject) second.get("recentData")).getString("source") + " "
				+ ((BasicDBObject) second.get("recentData")).getInt("bramezoUID"));
		// The threads saved above already have recentData.source set to grc-test, so this unique
		// check rejects the insert.
		JSONObject duplicate = new JSONObject(admin.bramezo("req", "4021", "template", template, "bundleId", "4021", "collection", "thread",
				"iterObject", "[{\"deficiencyNo\":\"D-3\"}]", "uniqueQueryList", "[{\"recentData.source\":1}]"));
		assertEquals("Failed to Insert, duplicate values found.", duplicate.getString("msg"));
	}

	@Test
	public void evidenceIsZippedIntoOneFolderPerArea() throws Exception {
		// Source files are named by their numeric id; upload_conf gives each one the name it
		// should have inside the zip.
		File sources = Files.createTempDirectory("evidence").toFile();
		for (int id = 40231; id <= 40233; id++) {
			Files.write(new File(sources, "" + id).toPath(), ("file " + id).getBytes(StandardCharsets.UTF_8));
			TestServer.mongo().insertIntoCollection("upload_conf", new BasicDBObject("id", id).append("fileName", id == 40233 ? "audit.txt" : "policy.txt"));
		}
		String zips = Files.createTempDirectory("zips").toString() + File.separator;
		// reqData is a JSON string; fileObject maps each folder name in the zip to the ids it
		// should hold.
		JSONObject answer = new JSONObject(admin.bramezo("req", "4023", "reqData", new JSONObject().put("filePath", sources.getPath() + File.separator)
				.put("zipFilePath", zips).put("zipFileName", "evidence.zip")
				.put("fileObject", new JSONObject().put("Compliance", new JSONArray("[40231,40232]")).put("Audit", new JSONArray("[40233]"))).toString()));
		assertTrue(answer.getBoolean("isZipFileCreated"));
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(zips + "evidence.zip")) {
			zip.stream().forEach(entry -> names.add(entry.getName()));
		}
		names.sort(null);
		// 40231 and 40232 are both called policy.txt, so the second one gets _40232 before the
		// extension.
		assertEquals("[Audit/audit.txt, Compliance/policy.txt, Compliance/policy_40232.txt]", names.toString());
		// A text file named after the zip is written beside it and names each functional area.
		assertTrue(new String(Files.readAllBytes(new File(zips + "evidence.txt").toPath()), StandardCharsets.UTF_8).contains("Functional Area: Audit"));
		// Two files share the name notes, which has no extension, and the zip must still be
		// created.
		for (int id = 40235; id <= 40236; id++) {
			Files.write(new File(sources, "" + id).toPath(), ("file " + id).getBytes(StandardCharsets.UTF_8));
			TestServer.mongo().insertIntoCollection("upload_conf", new BasicDBObject("id", id).append("fileName", "notes"));
		}
		assertTrue(new JSONObject(admin.bramezo("req", "4023", "reqData", "{\"filePath\":\"" + sources.getPath() + "/\",\"zipFilePath\":\"" + zips
				+ "\",\"zipFileName\":\"notes.zip\",\"fileObject\":{\"Notes\":[40235,40236]}}")).getBoolean("isZipFileCreated"));
		// 40234 has an upload_conf entry but no source file, so no zip is created.
		TestServer.mongo().insertIntoCollection("upload_conf", new BasicDBObject("id", 40234).append("fileName", "gone.txt"));
		assertFalse(new JSONObject(admin.bramezo("req", "4023", "reqData", "{\"filePath\":\"" + sources.getPath() + "/\",\"zipFilePath\":\"" + zips
				+ "\",\"zipFileName\":\"e2.zip\",\"fileObject\":{\"A\":[40234]}}")).getBoolean("isZipFileCreated"));
	}
}

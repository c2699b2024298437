/*
 * Tests the KPI monitoring jobs: workbooks are written from JSON rows and read back as ExcelData,
 * and copies are widened with threshold and operator columns or filled with threshold values. File
 * names must stay inside their folders. KPI data is turned into Mongo threads, tolerances and
 * incidents. Workbooks go to a temporary folder created once in start, and header reads the first
 * row of a workbook so that the column order can be compared as one string.
 */
package com.bramezo.customLanding.KPIMonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class KpimonitoringServiceTest {

	private static TestServer.Client admin;
	/**
	 * Ends with a separator, matching how fileSource values are passed to every request.
	 */
	private static String folder;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin = new TestServer.Client().signIn("kpi.admin@example.com", "pw", true);
		folder = Files.createTempDirectory("kpi").toString() + File.separator;
	}

	/**
	 * POI's row iterator visits only the cells that exist, so a missing header cell leaves no gap
	 * in the joined names.
	 */
	private static String header(String file) throws Exception {
		StringBuilder names = new StringBuilder();
		try (XSSFWorkbook workbook = new XSSFWorkbook(new File(folder + file))) {
			for (org.apache.poi.ss.usermodel.Cell cell : (Row) workbook.getSheetAt(0).getRow(0))
				names.append(names.length() == 0 ? "" : ",").append(cell.getStringCellValue());
		}
		return names.toString();
	}

	@Test
	public void workbooksAreWrittenWidenedAndReadBack() throws Exception {
		// Request 4014 adds .xlsx to fileName and takes its columns from the row keys, which is
		// why it is read back as kpi.xlsx.
		assertTrue(new JSONObject(admin.bramezo("req", "4014", "fileName", "kpi", "fileSource", folder,
				"excelData", "[{\"Console\":\"C1\",\"Claims\":\"120\",\"Denials\":\"7\"},{\"Console\":\"C2\",\"Claims\":\"80\",\"Denials\":\"12\"}]")).getBoolean("success"));
		JSONArray rows = new JSONObject(admin.bramezo("req", "4013", "fileName", "kpi.xlsx", "fileSource", folder)).getJSONArray("ExcelData");
		assertEquals("12", rows.getJSONObject(1).getString("Denials"));
		// Each column named in kpiHeaderName gains a _threshold and an _operator column right
		// after it.
		admin.bramezo("req", "4010", "fileName", "kpi.xlsx", "fileSource", folder, "fileDestinationName", "kpi2.xlsx", "fileDestination", folder,
				"kpiHeaderName", "{\"Claims\":2,\"Denials\":3}");
		assertEquals("Console,Claims,Claims_threshold,Claims_operator,Denials,Denials_threshold,Denials_operator", header("kpi2.xlsx"));
		// Each threshold value is written under its named column, and the second data row is read
		// back to check this.
		admin.bramezo("req", "4011", "fileName", "kpi.xlsx", "fileSource", folder, "fileDestinationName", "kpi3.xlsx", "fileDestination", folder,
				"thresholdHeaderName", "[{\"thresholdName\":\"Claims_threshold\",\"value\":\"100\"},{\"thresholdName\":\"Denials_threshold\",\"value\":\"10\"}]");
		JSONObject widened = new JSONObject(admin.bramezo("req", "4013", "fileName", "kpi3.xlsx", "fileSource", folder)).getJSONArray("ExcelData").getJSONObject(1);
		assertEquals("100 10", widened.getString("Claims_threshold") + " " + widened.getString("Denials_threshold"));
		// A source workbook that does not exist makes the widening fail.
		assertFalse(new JSONObject(admin.bramezo("req", "4010", "fileName", "missing.xlsx", "fileSource", folder, "fileDestinationName", "x.xlsx",
				"fileDestination", folder, "kpiHeaderName", "{\"Claims\":2}")).getBoolean("success"));

		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(folder + "gap.xlsx")) {
			Row head = book.createSheet().createRow(0), row = book.getSheetAt(0).createRow(1), last = book.getSheetAt(0).createRow(3); // row 2 left blank
			head.createCell(0).setCellValue("Console");
			head.createCell(1).setCellValue("Claims");
			head.createCell(2).setCellValue("Denials");
			row.createCell(0).setCellValue("C3");
			row.createCell(2).setCellValue("9"); // no Claims
			last.createCell(0).setCellValue("C4");
			book.write(out);
		}
		// The first data row is C3 even though its Claims cell is missing, and Denials is read as
		// 9.
		assertEquals("9", new JSONObject(admin.bramezo("req", "4013", "fileName", "gap.xlsx", "fileSource", folder)).getJSONArray("ExcelData").getJSONObject(0).getString("Denials"));
		// A missing cell and a blank row must not stop the widening or the filling.
		assertTrue(new JSONObject(admin.bramezo("req", "4010", "fileName", "gap.xlsx", "fileSource", folder, "fileDestinationName", "gap2.xlsx",
				"fileDestination", folder, "kpiHeaderName", "{\"Claims\":2}")).getBoolean("success"));
		assertTrue(new JSONObject(admin.bramezo("req", "4011", "fileName", "gap.xlsx", "fileSource", folder, "fileDestinationName", "gap3.xlsx",
				"fileDestination", folder, "thresholdHeaderName", "[{\"thresholdName\":\"Claims_threshold\",\"value\":\"100\"}]")).getBoolean("success"));
	}

	@Test
	public void fileNamesAreKeptInsideTheirFolders() throws Exception {
		// All of the file-name checks below run from this inner folder, with .. pointing back up
		// to folder.
		File inner = new File(folder, "inner");
		inner.mkdirs();
		String in = inner.getPath() + File.separator;
		// A name that climbs out of fileSource is refused, and the check after it confirms nothing
		// was written outside.
		assertFalse(new JSONObject(admin.bramezo("req", "4014", "fileName", "../up", "fileSource", in,
				"excelData", "[{\"Console\":\"C1\"}]")).getBoolean("success"));
		assertFalse(new File(folder, "up.xlsx").exists());
		assertTrue(new JSONObject(admin.bramezo("req", "4014", "fileName", "own", "fileSource", in,
				"excelData", "[{\"Console\":\"C1\",\"Claims\":\"5\"}]")).getBoolean("success"));
		assertTrue(new JSONObject(admin.bramezo("req", "4014", "fileName", "outer", "fileSource", folder,
				"excelData", "[{\"Console\":\"C2\"}]")).getBoolean("success"));
		// outer.xlsx does exist one level up, yet reaching it through .. from the inner folder is
		// refused.
		assertFalse(new JSONObject(admin.bramezo("req", "4013", "fileName", "../outer.xlsx", "fileSource", in)).getBoolean("success"));
		// The destination name is checked too: widening and filling refuse to write outside
		// fileDestination.
		assertFalse(new JSONObject(admin.bramezo("req", "4010", "fileName", "own.xlsx", "fileSource", in, "fileDestinationName", "../up2.xlsx",
				"fileDestination", in, "kpiHeaderName", "{\"Claims\":2}")).getBoolean("success"));
		assertFalse(new File(folder, "up2.xlsx").exists());
		assertFalse(new JSONObject(admin.bramezo("req", "4011", "fileName", "own.xlsx", "fileSource", in, "fileDestinationName", "../up3.xlsx",
				"fileDestination", in, "thresholdHeaderName", "[]")).getBoolean("success"));
		assertFalse(new File(folder, "up3.xlsx").exists());
	}

	@Test
	public void kpisBecomeThreadsWithDataTolerancesAndIncidents() throws Exception {
		// Request 4017 makes one bundle-7010 thread per KPI, plus a bundle-7011 thread that points
		// back to it through parentId.
		admin.bramezo("req", "4017", "kpiData", "[{\"kpiName\":\"Denial rate\"},{\"kpiName\":\"Claim lag\"}]");
		// Sorted by id, so the first entry is the first KPI.
		BasicDBList entries = TestServer.mongo().find(new BasicDBObject("bundleId", 7010), null, new BasicDBObject("id", 1), 0, -1, "thread");
		assertEquals(2, entries.size());
		BasicDBObject first = (BasicDBObject) entries.get(0);
		BasicDBObject firstData = (BasicDBObject) first.get("recentData");
		// The thread's bramezoUID equals its own id.
		assertEquals(first.getInt("id"), firstData.getInt("bramezoUID"));
		String kpiId = firstData.getString("kpiId");
		// The child thread carries the same kpiId as its parent.
		assertEquals(kpiId, ((BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("recentData.parentId", first.getInt("id")).append("bundleId", 7011), "thread")
				.get("recentData")).getString("kpiId"));

		// Request 4018 matches the KPI under the key "KPI ID" and answers with status rather than
		// success.
		assertTrue(new JSONObject(admin.bramezo("req", "4018", "kpiData", "[{\"KPI ID\":\"" + kpiId + "\",\"value\":4}]")).getBoolean("status"));
		// The tolerance is applied to every monthly_KPI_Data record whose kpiId is in kpiIdList.
		admin.bramezo("req", "4020", "toleranceData", "[{\"kpiIdList\":[\"" + kpiId + "\"],\"tolerance\":\"5%\"}]", "collection", "monthly_KPI_Data");
		assertEquals("5%", TestServer.mongo().findOne(new BasicDBObject("kpiId", kpiId), "monthly_KPI_Data").getString("tolerance"));
		// Request 4015 returns one entry for each console in data, two here.
		assertEquals(2, new JSONObject(admin.bramezo("req", "4015", "kpiData", "[{\"kpiId\":\"" + kpiId + "\"}]", "data", "[{\"consoleId\":\"C1\"},{\"consoleId\":\"C2\"}]"))
				.getJSONArray("data").length());

		BasicDBList cohortKeys = new BasicDBList();
		cohortKeys.add("region");
		// The console thread in bundle 1011 lists region as its cohort key and supplies the
		// consoleName that incidents copy.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 40221).append("bundleId", 1011).append("isTrash", false).append("recentData",
				new BasicDBObject("consoleId", "CON-1").append("cohortKeys", cohortKeys).append("consoleName", "Denials").append("monitoringTemplateId", "MT-1")));
		// Two queued incidents for the same console and KPI that differ only in region.
		for (String region : new String[] { "North", "South" })
			TestServer.mongo().insertIntoCollection("kpi_monitoring_incidents", new BasicDBObject("monthYearId", 2611).append("consoleId", "CON-1")
					.append("kpiId", kpiId).append("region", region));
		// Request 4022 takes no parameters and works through every queued incident.
		JSONObject incidents = new JSONObject(admin.bramezo("req", "4022"));
		assertTrue(incidents.getBoolean("insertStatus"));
		assertEquals(2, incidents.getInt("insertedIncidentCount"));
		BasicDBObject incident = (BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("recentData.region", "South"), "incident_thread").get("recentData");
		// The incident thread takes its consoleName from the console thread and derives month_year
		// from monthYearId.
		assertEquals("Nov-26 Denials", incident.getString("month_year") + " " + incident.getString("consoleName"));
		// The console thread's incidentCount is raised by the two incidents made.
		assertEquals(2, ((BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("id", 40221), "thread").get("recentData")).getInt("incidentCount"));
		// Incidents that were turned into threads are removed from the queue.
		assertEquals(0, TestServer.mongo().count(new BasicDBObject(), "kpi_monitoring_incidents"));

		// CON-9 has no console thread, so the run reports failure and the queued incident stays.
		TestServer.mongo().insertIntoCollection("kpi_monitoring_incidents", new BasicDBObject("monthYearId", 2611).append("consoleId", "CON-9"));
		assertFalse(new JSONObject(admin.bramezo("req", "4022")).getBoolean("success"));
		assertEquals(1, TestServer.mongo().count(new BasicDBObject(), "kpi_monitoring_incidents"));
		// with a console that has no console thread beside it, the others' incidents are still made and it is kept
		TestServer.mongo().insertIntoCollection("kpi_monitoring_incidents", new BasicDBObject("monthYearId", 2612).append("consoleId", "CON-1")
				.append("kpiId", kpiId).append("region", "East"));
		// Only the East incident is new; the CON-9 entry is not counted.
		assertEquals(1, new JSONObject(admin.bramezo("req", "4022")).getInt("insertedIncidentCount"));
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("consoleId", "CON-9"), "kpi_monitoring_incidents"));
		assertEquals(1, TestServer.mongo().count(new BasicDBObject(), "kpi_monitoring_incidents"));
		// The CON-9 leftover is cleared so that a rerun starts with an empty queue.
		TestServer.mongo().remove(new BasicDBObject(), "kpi_monitoring_incidents");
	}
}

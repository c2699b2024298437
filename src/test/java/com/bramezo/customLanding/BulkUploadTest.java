/*
 * Checks the spreadsheet upload services: start writes the column configs policies.json,
 * reviews.json and users.json into bramezo/js/config under the web root, where the services find
 * them by the configFile and gridConfigFile names, and each test builds a workbook, calls a
 * service through the admin client and finds the resulting threads by a recentData field. A config
 * maps each Excel header to a template key, widget and mandatory flag, and rows missing a
 * mandatory value produce no thread.
 */
package com.bramezo.customLanding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class BulkUploadTest {

	private static TestServer.Client admin;
	/**
	 * Temporary folder for the built workbooks; the users test also passes it as uploadPath.
	 */
	private static File folder;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin = new TestServer.Client().signIn("bulk.admin@example.com", "pw", true);
		folder = Files.createTempDirectory("bulk").toFile();
		File config = new File(TestServer.webRoot, "bramezo/js/config");
		config.mkdirs();
		// Policy columns: Primary Key and Title are mandatory, Review Date is a date, and Tags is
		// a multi-valued combo that comes back stored as a list.
		config("policies.json", "[" + column("Primary Key", "policyNo", "textfield", true) + "," + column("Title", "title", "textfield", true) + ","
				+ column("Review Date", "reviewDate", "dateField", false) + ",{\"excelHeaderName\":\"Tags\",\"templateKey\":\"tags\",\"widget\":\"combo\",\"multi\":true,\"mandatory\":false}]");
		// One grid column whose children read the grid sheet; autoInc numbers its rows in sno, so
		// the second stored row gets 2.
		config("reviews.json", "[{\"templateKey\":\"reviews\",\"excelHeaderName\":\"Reviews\",\"autoInc\":\"sno\",\"children\":[" + column("Secondary Key", "Secondary Key", "textfield", true)
				+ "," + column("Reviewer", "reviewer", "textfield", true) + "]}]");
		config("users.json", "[" + column("Primary Key", "userID", "textfield", true) + "," + column("Name", "name", "textfield", true) + ","
				+ column("Status", "userStatus", "radio", false) + "]");
	}

	private static String column(String header, String key, String widget, boolean mandatory) {
		// Header and key go into the JSON unescaped, so they must not contain quotes.
		return "{\"excelHeaderName\":\"" + header + "\",\"templateKey\":\"" + key + "\",\"widget\":\"" + widget + "\",\"mandatory\":" + mandatory + "}";
	}

	private static void config(String name, String json) throws Exception {
		Files.write(new File(TestServer.webRoot, "bramezo/js/config/" + name).toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/* sheets given as name, then rows of cells split by '|'; an empty cell is left out */
	private static String workbook(String file, String[]... sheets) throws Exception {
		File path = new File(folder, file);
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(path)) {
			for (String[] rows : sheets) {
				XSSFSheet sheet = workbook.createSheet(rows[0]);
				for (int r = 1; r < rows.length; r++) {
					// Array entry r becomes sheet row r-1 because rows[0] is the sheet name, so
					// the first row string is the header row.
					XSSFRow row = sheet.createRow(r - 1);
					String[] cells = rows[r].split("\\|", -1);
					for (int c = 0; c < cells.length; c++)
						if (!cells[c].isEmpty())
							row.createCell(c).setCellValue(cells[c]);
				}
			}
			workbook.write(out);
		}
		return path.getPath();
	}

	private static BasicDBObject recentData(String field, String value) {
		// Finds a thread whose recentData field equals value and returns its recentData.
		return (BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("recentData." + field, value), "thread").get("recentData");
	}

	@Test
	public void policyRowsBecomeThreadsAndRowsWithoutMandatoryDataAreSkipped() throws Exception {
		String file = workbook("policies.xlsx", new String[] { "Policies", "Primary Key|Title|Review Date|Tags", "P-1|Hand hygiene|12/01/2026|infection, ward", "P-2||01/15/2027|safety" });
		admin.bramezo("req", "4006", "configFile", "policies.json", "filePath", file, "bundleId", "4006", "templateId", "4006");
		BasicDBObject policy = recentData("policyNo", "P-1");
		// The date written with slashes comes back with dashes, and the comma-separated Tags cell
		// becomes a list; the replace calls strip quotes and the spaces inside the brackets so the
		// list prints as plain text.
		assertEquals("12-01-2026 [infection, ward]", policy.getString("reviewDate") + " " + ((BasicDBList) policy.get("tags")).toString().replace("\"", "").replace("[ ", "[").replace(" ]", "]"));
		assertEquals(0, TestServer.mongo().count(new BasicDBObject("recentData.policyNo", "P-2"), "thread"));

		// The Reviews sheet ties rows to a policy through Secondary Key matching its Primary Key;
		// the third row lacks the mandatory Reviewer and is dropped, leaving two.
		String grid = workbook("grid.xlsx", new String[] { "Policies", "Primary Key|Title", "P-7|Consent" },
				new String[] { "Reviews", "Secondary Key|Reviewer", "P-7|Ann", "P-7|Bo", "P-7|" });
		admin.bramezo("req", "4006", "configFile", "policies.json", "gridConfigFile", "reviews.json", "hasGrid", "true", "filePath", grid, "bundleId", "4006", "templateId", "4006");
		BasicDBList reviews = (BasicDBList) recentData("policyNo", "P-7").get("reviews");
		assertEquals(2, reviews.size());
		assertEquals("Bo 2", ((BasicDBObject) reviews.get(1)).getString("reviewer") + " " + ((BasicDBObject) reviews.get(1)).getInt("sno"));

		// a header row with a gap: the cell under the gap is not read and the others keep their headers
		String gap = workbook("gap.xlsx", new String[] { "Policies", "Primary Key||Title", "P-9|draft|Triage" });
		admin.bramezo("req", "4006", "configFile", "policies.json", "filePath", gap, "bundleId", "4006", "templateId", "4006");
		assertEquals("Triage", recentData("policyNo", "P-9").getString("title"));
	}

	@Test
	public void usersAreCreatedOrUpdatedLoggedAndMarkedCreated() throws Exception {
		String upload = folder.getPath();
		// Index 5 holds the filePath value and is replaced by each new workbook before the call.
		String[] fields = { "req", "4019", "configFile", "users.json", "filePath", "", "fileName", "users.xlsx", "uploadPath", upload, "bundleId", "7100", "templateId", "7100" };
		fields[5] = workbook("users.xlsx", new String[] { "Users", "Primary Key|Name|Status", "u.ann|Ann Lee|False", "u.bo|Bo Ray|False" });
		assertTrue(new JSONObject(admin.bramezo(fields)).getBoolean("success"));
		// A successful upload deletes the uploaded workbook, and two files named users_ appear in
		// uploadPath.
		assertFalse(new File(fields[5]).exists());
		assertEquals(2, folder.list((dir, name) -> name.startsWith("users_")).length);
		fields[5] = workbook("users.xlsx", new String[] { "Users", "Primary Key|Name|Status", "u.ann|Ann Lee-Smith|False" });
		Thread.sleep(1000);
		admin.bramezo(fields);
		// The second upload updates the u.ann thread in place, so one thread remains and it holds
		// the new name.
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("recentData.userID", "u.ann"), "thread"));
		assertEquals("Ann Lee-Smith", recentData("userID", "u.ann").getString("name"));

		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 71010).append("bundleId", 7101).append("recentData", new BasicDBObject()));
		// Service 7101 on thread 71010 finishes the creation: u.bo's userStatus becomes the string
		// true, though it was uploaded as False, and the thread records userCreationStatus
		// Completed.
		assertTrue(new JSONObject(admin.bramezo("req", "7101", "threadId", "71010")).getBoolean("success"));
		assertEquals("true", recentData("userID", "u.bo").getString("userStatus"));
		assertEquals("Completed", ((BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("id", 71010), "thread").get("recentData")).getString("userCreationStatus"));

		// a header row with a gap, and a grid sheet without rows, still create the user
		String[] grid = Arrays.copyOf(fields, fields.length + 4);
		System.arraycopy(new String[] { "hasGrid", "true", "gridConfigFile", "reviews.json" }, 0, grid, fields.length, 4);
		grid[5] = workbook("users.xlsx", new String[] { "Users", "Primary Key||Name", "u.cy|x|Cy Doe" }, new String[] { "Reviews", "Secondary Key|Reviewer" });
		assertTrue(new JSONObject(admin.bramezo(grid)).getBoolean("success"));
		assertEquals("Cy Doe", recentData("userID", "u.cy").getString("name"));
	}
}

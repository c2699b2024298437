/*
 * Tests the configured Excel and text import and export for bundle 91, reusing the thread setup
 * and helpers from ThreadManagerTest. The setup saves template 851 data rows with owners o-high
 * and o-low, plus one configuration thread that maps the headers Severity and Owner to app keys
 * and matches rows on owner. The tests pass that configuration's id to each request, and they
 * check the rows in Mongo by owner.
 */
package com.bramezo.utils;

import static com.bramezo.manager.ThreadManagerTest.admin;
import static com.bramezo.manager.ThreadManagerTest.save;
import static com.bramezo.manager.ThreadManagerTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bramezo.TestServer;
import com.bramezo.manager.ThreadManagerTest;
import com.bramezo.manager.UtilityManagerTest;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImpotExportUtilityTest {

	/**
	 * Id of the saved import configuration thread, sent as threadId or modalData.threadId.
	 */
	static int config;

	@BeforeClass
	public static void start() throws Exception {
		ThreadManagerTest.start();
		template("851", null, null);
		save(admin, 91, "851", "{\"severity\":\"high\",\"owner\":\"o-high\"}");
		save(admin, 91, "851", "{\"severity\":\"low\",\"owner\":\"o-low\"}");
		// Owner is mandatory and is the matching key, so an imported row whose owner already
		// exists updates that row and does not add a new one.
		config = save(admin, 5566, "851", "{\"importingFor\":[\"BUNDLE\"],\"boxBundleId\":[\"91\"],\"name\":\"incidents\",\"templateId\":\"851\","
				+ "\"templateName\":\"T851\",\"matchingKeys\":[\"owner\"],\"configDetailsGrid\":["
				+ "{\"excelHeader\":\"Severity\",\"appKey\":[\"severity\"],\"isManadatory\":[\"No\"],\"widgetType\":[\"Text Field\"]},"
				+ "{\"excelHeader\":\"Owner\",\"appKey\":[\"owner\"],\"isManadatory\":[\"Yes\"],\"widgetType\":[\"Text Field\"]}]}");
	}

	/**
	 * Reads the severity of the first bundle 91 thread whose recentData.owner equals the given
	 * owner.
	 */
	static String severityOf(String owner) {
		return ((BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("bundleId", 91).append("recentData.owner", owner), "thread").get("recentData")).getString("severity");
	}

	@Test
	public void exportWritesTheConfiguredColumns() throws Exception {
		save(admin, 91, "851", "{\"severity\":\"s1\",\"owner\":\"e1\"}");
		save(admin, 91, "851", "{\"severity\":\"s2\",\"owner\":\"e2\"}");
		// The query limits the export to e1 and e2, and the Tab separator puts a tab after every
		// cell, including the last one of each line.
		JSONObject file = new JSONObject(admin.bramezo("req", "5569", "modalData", "{\"threadId\":" + config + ",\"exportType\":\"File\","
				+ "\"bulkDownloadFilePath\":\"uploads\",\"exportFileType\":\"txt\",\"txtFileSeparator\":\"Tab\",\"qry\":{\"recentData.owner\":{\"$in\":[\"e1\",\"e2\"]}}}"));
		// Carriage returns are stripped and the text is trimmed, so line endings and the trailing
		// newline do not affect the comparison.
		assertEquals("Severity\tOwner\t\ns1\te1\t\ns2\te2", FileUtils.readFileToString(new File(file.getString("filePath"), file.getString("fileName")),
				StandardCharsets.UTF_8).replace("\r", "").trim());
	}

	@Test
	public void importsAddNewRowsAndUpdateMatchingOnes() throws Exception {
		// "o-new" matches no row and "o-low" matches one, so this file adds one thread and updates
		// one; "ids" counts both.
		FileUtils.writeStringToFile(new File(TestServer.webRoot, "uploads/docs/imp.tsv"), "Severity\tOwner\nmid\to-new\nlow2\to-low\n", StandardCharsets.UTF_8);
		JSONObject answer = new JSONObject(admin.bramezo("req", "5568", "threadId", "" + config, "modalData", "{\"importFrom\":\"From File\"}",
				"fileName", "imp.tsv", "filePath", "", "fileId", "imp.tsv", "boxDetails", "{}", "txtFileSeparator", "Tab"));
		assertEquals(2, answer.getJSONArray("ids").length());
		assertEquals("mid low2", severityOf("o-new") + " " + severityOf("o-low"));
		// The same pattern in an xlsx file sent to request 5566: o-top is new, o-high already
		// exists.
		UtilityManagerTest.xlsx(new File(TestServer.webRoot, "uploads/docs/imp.xlsx"), "Severity,Owner", "top,o-top", "bottom,o-high");
		answer = new JSONObject(admin.bramezo("req", "5566", "threadId", "" + config, "fileName", "imp.xlsx", "filePath", "", "fileId", "imp.xlsx", "boxDetails", "{}"));
		assertEquals(2, answer.getJSONArray("ids").length());
		assertEquals("top bottom", severityOf("o-top") + " " + severityOf("o-high"));
		assertEquals("File not found.", new JSONObject(admin.bramezo("req", "5566", "threadId", "" + config, "fileName", "x", "filePath", "",
				"fileId", "none.xlsx", "boxDetails", "{}")).getString("msg"));
		assertFalse(new JSONObject(admin.bramezo("req", "5568", "threadId", "" + config, "modalData", "{\"importFrom\":\"From File\"}",
				"fileName", "x", "filePath", "", "fileId", "none.tsv", "boxDetails", "{}")).getBoolean("success"));
		// This data row has three cells under two headers, and the import must report failure.
		UtilityManagerTest.xlsx(new File(TestServer.webRoot, "uploads/docs/wide.xlsx"), "Severity,Owner", "wide,o-wide,extra");
		assertFalse(new JSONObject(admin.bramezo("req", "5568", "threadId", "" + config, "modalData", "{\"importFrom\":\"From File\"}",
				"fileName", "wide.xlsx", "filePath", "", "fileId", "wide.xlsx", "boxDetails", "{}")).getBoolean("success"));
	}
}

/*
 * Covers the four scrubber handlers: ScrubberUniverseHandler on template 7732,
 * ScrubberErrorDownloadHandler on 7733, ScrubberRulesHandler on 7734 and ScrubberTaskHandler on
 * 7735. start prepares the service user and ScrubberManagerTest's setup, because scrubbing and
 * error downloads run as background calls to the program whose results are polled with
 * SelfCalls.until. The first test scrubs a universe workbook and downloads its errors; the second
 * turns rule grids into configData column configurations and counts task alerts.
 */
package com.bramezo.handler;

import static com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManagerTest.passwordGoesInTheFormBody;
import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static com.bramezo.handler.HandleExecutorTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.customLanding.scrubber.ScrubberManagerTest;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scrubber threads: universes scrubbed by the program, their error downloads, rule grids and tasks. */
public class ScrubberUniverseHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		SelfCalls.serviceUser();
		// Prepares what ScrubberManagerTest's helpers rely on, including the folder the error
		// workbook is written to.
		ScrubberManagerTest.start();
		template("7732", "handlers", "ScrubberUniverseHandler:post");
		template("7733", "handlers", "ScrubberErrorDownloadHandler:post");
		template("7734", "handlers", "ScrubberRulesHandler:post");
		template("7735", "handlers", "ScrubberTaskHandler:post");
	}

	@Test
	public void savedUniverseIsScrubbedAndItsErrorsDownloaded() throws Exception {
		// The assertions below expect four errors from this workbook, one of them on row 3, column
		// C.
		File file = ScrubberManagerTest.universe("universe7732.xlsx");
		// This save also takes a configData fragment, here empty.
		int universe = save("7732", 2024, "{\"filePath\":\"" + file.getPath() + "\",\"fileName\":\"universe7732.xlsx\",\"universeYear\":\"2031\","
				+ "\"universeType\":\"Claims\",\"universeCategory\":\"Root\",\"isPending\":\"true\"}", "\"configData\":{}");
		// Scrubbing ends in the background, and the finished flag is stored as the string true, so
		// equals is used rather than getBoolean.
		assertTrue(SelfCalls.until(() -> "true".equals(recent(universe).getString("isScrubbingFinish"))));
		assertEquals(4, recent(universe).getInt("errorCount"));
		assertTrue(ScrubberManagerTest.rowErrors(universe).contains("3:C=Amount must be a number|"));

		// The download names the scrubbed universe in fileIdList and writes errors7733.xlsx into
		// ScrubberManagerTest.folder; filePath ends with a slash, as a folder path.
		int download = save("7733", 2034, "{\"fileIdList\":[" + universe + "],\"filePath\":\"" + ScrubberManagerTest.folder.getPath()
				+ "/\",\"fileName\":\"errors7733.xlsx\",\"errorDownloadLimit\":\"1000\",\"isUniverseFileUploaded\":\"Yes\",\"isPending\":\"true\"}");
		// The download is done once isPending becomes the string false.
		assertTrue(SelfCalls.until(() -> "false".equals(recent(download).getString("isPending"))));
		assertEquals(4, recent(download).getInt("totalErrorCount"));
		String cells = ScrubberManagerTest.cells(new File(ScrubberManagerTest.folder, "errors7733.xlsx"));
		// cells is passed as the message, so a failure shows the workbook's text; the fragments
		// expect the row 3 error's column, row, level and message together, and Root after the
		// Category: label.
		assertTrue(cells, cells.contains("C|3|Data Level|Amount must be a number|") && cells.contains("|Category:|Root|"));
		// a second universe is handed off as the first was
		passwordGoesInTheFormBody("1714", () -> save("7732", 2024, "{\"filePath\":\"" + file.getPath() + "\",\"fileName\":\"universe7732.xlsx\","
				+ "\"universeYear\":\"2031\",\"universeType\":\"Claims\",\"universeCategory\":\"Root\",\"isPending\":\"true\"}", "\"configData\":{}"));
		// The error download is likewise handed off, with req 1724.
		passwordGoesInTheFormBody("1724", () -> save("7733", 2034, "{\"fileIdList\":[" + universe + "],\"filePath\":\"" + ScrubberManagerTest.folder.getPath()
				+ "/\",\"fileName\":\"errors7734.xlsx\",\"errorDownloadLimit\":\"1000\",\"isUniverseFileUploaded\":\"Yes\",\"isPending\":\"true\"}"));
	}

	@Test
	public void ruleGridsBecomeColumnConfigsAndTasksAreAnnounced() throws Exception {
		// Expected conversion: column names are trimmed and upper-cased (" a " to A), headers
		// become upper-cased configData keys, an empty dataType becomes Text, and comma lists drop
		// blank items, so "10, ,12" gives 10 and 12.
		int rules = save("7734", 2023, "{\"rulesGrid\":[{\"columnName\":\" a \",\"columnHeader\":\"Member ID\",\"dataType\":\"\",\"lengthType\":\"\","
				+ "\"format\":\"\",\"bScript\":\"\",\"lengthValue\":\"10, ,12\",\"options\":\"\",\"caseSensitive\":\"\"},{\"columnName\":\"b\","
				+ "\"columnHeader\":\"Paid\",\"dataType\":\"Date\",\"lengthType\":\"\",\"format\":\"MM-dd-yyyy\",\"bScript\":\"\",\"lengthValue\":\"\","
				+ "\"options\":\"Y, ,N\",\"caseSensitive\":\"Yes\"}]}");
		BasicDBObject config = (BasicDBObject) thread(rules).get("configData");
		assertEquals(Arrays.asList("A", "B"), config.get("colSeq"));
		BasicDBObject member = (BasicDBObject) config.get("MEMBER ID"), paid = (BasicDBObject) config.get("PAID");
		assertEquals("Text", member.getString("dataType"));
		assertEquals(Arrays.asList("10", "12"), member.get("lengthValue"));
		// An empty lengthType leaves no lengthType field in the column's config.
		assertFalse(paid.containsField("lengthType"));
		assertEquals(Arrays.asList("Y", "N"), paid.get("options"));
		// A reply with a new grid rebuilds configData from that grid alone: PLAN is listed and
		// MEMBER ID is gone.
		reply(rules, "{\"rulesGrid\":[{\"columnName\":\"c\",\"columnHeader\":\"Plan\",\"dataType\":\"Number\",\"lengthType\":\"Variable\","
				+ "\"format\":\"\",\"bScript\":\"\",\"lengthValue\":\"\",\"options\":\"\",\"caseSensitive\":\"\"}]}");
		config = (BasicDBObject) thread(rules).get("configData");
		assertEquals(Arrays.asList("PLAN"), config.get("colNames"));
		assertFalse(config.containsField("MEMBER ID"));

		int created = alerts("UMS TASK CREATION").size(), updated = alerts("UMS TASK UPDATE").size();
		int task = save("7735", 2036, "{\"taskName\":\"Fix claims file\"}");
		assertTrue(recent(task).getString("task_Id").matches("\\d{4}-TASK-\\d+"));
		assertEquals(created + 1, alerts("UMS TASK CREATION").size());
		// Only finalSubmit true raises UMS TASK UPDATE, so after both replies the count has grown
		// by one.
		reply(task, "{\"finalSubmit\":\"false\"}");
		reply(task, "{\"finalSubmit\":\"true\"}");
		assertEquals(updated + 1, alerts("UMS TASK UPDATE").size());
	}
}

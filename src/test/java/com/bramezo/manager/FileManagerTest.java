/*
 * Checks that the file request answers a newly created file as created and echoes its text, and
 * that a second write replaces the content on disk. Non-ASCII text is used in both writes so that
 * any encoding loss shows up.
 */
package com.bramezo.manager;

import static com.bramezo.manager.ThreadManagerTest.admin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		ThreadManagerTest.start();
	}

	@Test
	public void aNewFileIsAnsweredAsCreatedAndKeepsItsText() throws Exception {
		// The diaeresis, en dash and euro sign check that multi-byte characters survive both the
		// create and the echoed wholeContent.
		JSONObject created = new JSONObject(admin.bramezo("req", "11003", "filePath", "/config/g5-notes.json", "content", "Zoë – 5 €", "isNew", "true"));
		assertTrue(created.getBoolean("status"));
		assertEquals("Zoë – 5 €", created.getString("wholeContent"));
		// This request names the file without "/config/", yet the test reads config/g5-notes.json
		// under the web root. So the name resolves inside the config folder, and reading it back
		// as UTF-8 checks that the new text was stored with the same encoding.
		admin.bramezo("req", "11001", "filePath", "g5-notes.json", "content", "Größe");
		assertEquals("Größe", FileUtils.readFileToString(new File(TestServer.webRoot, "config/g5-notes.json"), StandardCharsets.UTF_8));
	}
}

/*
 * Tests file upload, zipping, download and thread attachments over real HTTP. start signs in a
 * shared client, then signs in a second time with a raw POST to keep that session's cookie, which
 * multipart sends on every form it posts. Stored files are checked on disk and in the upload_conf
 * collection by the ids the answers return.
 */
package com.bramezo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadManagerTest {

	/**
	 * Shared signed-in client for the plain requests.
	 */
	static TestServer.Client client;
	/**
	 * The name=value part of the Set-Cookie header from the raw sign-in, without its attributes.
	 */
	static String cookie;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("uli@example.com", "pw", true);
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.port + "/bramezo/bramezo").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write("req=1003&defaultLogin=ok&orgId=1&userid=uli@example.com&password=pw".getBytes(StandardCharsets.UTF_8));
		}
		con.getInputStream().close();
		cookie = con.getHeaderField("Set-Cookie").split(";")[0];
	}

	/** POSTs a multipart form to /bramezo/{path}: fields name, value ... and files name, "@" + file name, content ... */
	static String multipart(String path, String... fields) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.port + "/bramezo/" + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Cookie", cookie);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Plain fields use two slots and file fields use three, so a file bumps i once more:
		// "file", "@a.txt", "A" sends a file part named a.txt with body A, and i moves on by 3.
		for (int i = 0; i < fields.length; i += 2) {
			boolean file = fields[i + 1].startsWith("@");
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\""
					+ (file ? "; filename=\"" + fields[i + 1].substring(1) + "\"\r\n\r\n" + fields[i + 2] : "\r\n\r\n" + fields[i + 1]) + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
			if (file)
				i++;
		}
		// The closing boundary ends with "--", which marks the end of the multipart body.
		body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		try (OutputStream out = con.getOutputStream()) {
			body.writeTo(out);
		}
		try (InputStream in = con.getInputStream()) {
			// The answer is trimmed, so a trailing newline does not break JSON parsing or an exact
			// compare.
			return IOUtils.toString(in, StandardCharsets.UTF_8).trim();
		}
	}

	@Test
	public void uploadedFilesLandAndTheirRecordsAreSaved() throws Exception {
		// The part's file name is report_1.txt, but the record's keyName must be the fileName
		// field, report.txt.
		JSONObject one = new JSONObject(multipart("UploadManager", "req", "1217", "title", "T", "fileName", "report.txt", "file", "@report_1.txt", "first"));
		File stored = new File(one.getJSONObject("data").getString("filePath"));
		assertEquals("first", FileUtils.readFileToString(stored, StandardCharsets.UTF_8));
		assertEquals("report.txt", one.getJSONObject("data").getString("keyName"));
		// With multiUpload the answer is an array, one record per file part in order, so index 1
		// holds b.
		JSONArray many = new JSONObject(multipart("UploadManager", "req", "1217", "multiUpload", "true", "a", "@a_1.txt", "A", "b", "@b_2.txt", "B"))
				.getJSONArray("data");
		assertEquals("B", FileUtils.readFileToString(new File(many.getJSONObject(1).getString("filePath")), StandardCharsets.UTF_8));
		JSONObject attachment = new JSONObject(multipart("UploadManager", "req", "1203", "size", "6", "file", "@notes_2.txt", "second"));
		// The expected name leaves out the "_2" that is in the uploaded file name.
		assertEquals("notes.txt", attachment.getJSONObject("data").getString("name"));
		JSONObject document = new JSONObject(multipart("UploadManager", "req", "1205", "tag", "t", "file", "@memo_3.txt", "third"));
		assertEquals("uli@example.com", document.getJSONObject("data").getString("ownerEmail"));
		com.mongodb.BasicDBList ids = new com.mongodb.BasicDBList();
		for (JSONObject record : new JSONObject[] { one.getJSONObject("data"), many.getJSONObject(0), many.getJSONObject(1), attachment.getJSONObject("data"), document.getJSONObject("data") })
			ids.add(record.getString("id"));
		// All five uploads must have one record each in upload_conf, found by their returned ids.
		assertEquals(5, TestServer.mongo().count(new com.mongodb.BasicDBObject("id", new com.mongodb.BasicDBObject("$in", ids)), "upload_conf"));
		// A request 1203 with no file part must fail.
		assertFalse(new JSONObject(multipart("UploadManager", "req", "1203", "size", "1")).getBoolean("success"));

		// One entry is a stored file name and the other a record id, yet the zip must hold both
		// under their original names.
		String zipped = "[\"" + stored.getName() + "\",\"" + attachment.getJSONObject("data").getString("id") + "\"]";
		assertTrue(new JSONObject(client.bramezo("req", "1225", "filePath", "uploads/docs/", "fileNames", zipped, "zipFileName", "all",
				"collection", "upload_conf", "zipFilePath", "uploads/")).getBoolean("success"));
		try (ZipFile zip = new ZipFile(new File(TestServer.webRoot, "uploads/all.zip"))) {
			assertTrue(zip.getEntry("report.txt") != null && zip.getEntry("notes.txt") != null);
		}
		// A zip path leading two levels up must be refused.
		assertFalse(new JSONObject(client.bramezo("req", "1225", "filePath", "uploads/docs/", "fileNames", zipped, "zipFileName", "out",
				"collection", "upload_conf", "zipFilePath", "../../")).getBoolean("success"));
	}

	@Test
	public void customUploadsCopyTheFileIntoTheImportFolder() throws Exception {
		File folder = Files.createTempDirectory("imports").toFile();
		// The file is written under the fileName field into the given folder; a fileName that
		// climbs out with "../" must fail.
		assertTrue(new JSONObject(multipart("CustomUploadManager", "userImportPath", folder.getPath(), "fileName", "users.txt", "file", "@u.txt", "U"))
				.getBoolean("success"));
		assertEquals("U", FileUtils.readFileToString(new File(folder, "users.txt"), StandardCharsets.UTF_8));
		assertFalse(new JSONObject(multipart("CustomUploadManager", "userImportPath", folder.getPath(), "fileName", "../out.txt", "file", "@u.txt", "U"))
				.getBoolean("success"));
	}

	@Test
	public void downloadsServeAStoredFileToASession() throws Exception {
		File folder = Files.createTempDirectory("downloads").toFile();
		FileUtils.writeStringToFile(new File(folder, "a.txt"), "content", StandardCharsets.UTF_8);
		// The file body comes back as raw text, while errors come back as JSON with data.errMsg.
		assertEquals("content", client.post("DownloadManager", "fileName", "a.txt", "filePath", folder.getPath(), "realFileName", "A.txt"));
		assertEquals("Sorry!!! File does not Exists...", new JSONObject(client.post("DownloadManager", "fileName", "b.txt", "filePath", folder.getPath()))
				.getJSONObject("data").getString("errMsg"));
		new File(folder, "sub").mkdir();
		// a.txt exists one level above sub, but "../a.txt" from sub must be reported as missing.
		assertEquals("Sorry!!! File does not Exists...", new JSONObject(client.post("DownloadManager", "fileName", "../a.txt", "filePath", folder.getPath() + "/sub"))
				.getJSONObject("data").getString("errMsg"));
		// A fresh client has no session and gets the session error even though the file exists.
		assertEquals("Sorry!!! Session is Not Present..........", new JSONObject(new TestServer.Client().post("DownloadManager", "fileName", "a.txt",
				"filePath", folder.getPath())).getJSONObject("data").getString("errMsg"));
	}

	@Test
	public void myThreadsCarryTheirAttachments() throws Exception {
		com.bramezo.manager.ThreadManagerTest.start();
		com.bramezo.manager.ThreadManagerTest.template("831", null, null);
		// Two empty threads are saved in bundle 71, and only the first one, id, gets the two
		// attachments below.
		int id = com.bramezo.manager.ThreadManagerTest.save(client, 71, "831", "{}");
		com.bramezo.manager.ThreadManagerTest.save(client, 71, "831", "{}");
		for (String name : new String[] { "@x_1.txt", "@y_2.txt" })
			multipart("UploadManager", "req", "1403", "threadId", "" + id, "size", "1", "file", name, "z");
		JSONArray mine = new JSONObject(client.bramezo("req", "1401", "bundleId", "71", "start", "0", "limit", "5")).getJSONArray("data");
		assertEquals(2, mine.length());
		// The test expects the second entry in the list to be the thread the attachments were
		// added to, with the attachments in upload order and named without the "_1" and "_2".
		JSONArray attachments = mine.getJSONObject(1).getJSONArray("attachments");
		assertEquals("x.txt y.txt", attachments.getJSONObject(0).getString("name") + " " + attachments.getJSONObject(1).getString("name"));
		// Request 1404 removes the first attachment, so the owner view of the thread must show one
		// left.
		client.bramezo("req", "1404", "threadId", "" + id, "attachmentId", attachments.getJSONObject(0).getString("id"));
		assertEquals(1, new JSONObject(client.bramezo("req", "1402", "threadId", "" + id, "bundleId", "71", "owner", "true"))
				.getJSONArray("data").getJSONObject(0).getJSONArray("attachments").length());
		String removed = attachments.getJSONObject(1).getString("id");
		// Request 1406 deletes by record query and file id, and the file under uploads/docs named
		// by that id must be gone.
		client.bramezo("req", "1406", "query", "{\"id\":\"" + removed + "\"}", "fileIds", "[\"" + removed + "\"]");
		assertFalse(new File(TestServer.webRoot, "uploads/docs/" + removed).exists());
		assertTrue(new JSONObject(client.bramezo("req", "1405", "subject", "S", "description", "D", "recepients", "uli@example.com vic@example.com")).getBoolean("success"));
		// The count comes back as a Mongo extended JSON long, so it is read from "$numberLong".
		assertEquals(1, new JSONObject(client.bramezo("req", "1011")).getJSONObject("notificationCount").getInt("$numberLong"));
	}
}

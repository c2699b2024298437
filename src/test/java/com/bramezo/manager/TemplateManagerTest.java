/*
 * Checks template save, list and read requests, the rejection of a template with no schema, and
 * schema and tab updates together with the security-field listing. Every template is built by one
 * helper around the same complete field definition. The tests pick ids 701 to 799, and the read of
 * 799 relies on no other test saving that id.
 */
package com.bramezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class TemplateManagerTest {

	/**
	 * One complete field definition, placed in the single "General" tab of every template this
	 * class builds.
	 */
	private static final String FIELD = "{\"text\":\"Owner\",\"name\":\"owner\",\"tabIndex\":1,\"description\":\"d\",\"type\":\"string\",\"tooltip\":{\"text\":\"t\"},\"properties\":{},"
			+ "\"mandatory\":true,\"widget\":\"textfield\",\"rules\":{}}";

	private static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("tess@example.com", "pw", true);
	}

	/**
	 * Builds a full template with one default tab, so a save fails only when the test deliberately
	 * leaves parts out.
	 */
	private static String template(String id) {
		return "{\"id\":\"" + id + "\",\"name\":\"Template " + id + "\",\"owner\":\"1\",\"active\":true,\"truncate\":false,"
				+ "\"theme\":\"default\",\"language\":\"en\",\"schema\":{\"tabs\":[{\"tabId\":1,\"tabName\":\"General\",\"tabIndex\":1,"
				+ "\"default\":true,\"description\":\"main\",\"layout\":\"form\",\"fields\":[" + FIELD + "]}],\"fields\":[]}}";
	}

	@Test
	public void savedTemplatesAreListedAndRead() throws Exception {
		assertTrue(new JSONObject(client.bramezo("req", "1102", "template", template("701"))).getBoolean("success"));
		assertTrue(new JSONObject(client.bramezo("req", "1102", "template", template("702"))).getBoolean("success"));
		JSONArray list = new JSONObject(client.bramezo("req", "1103")).getJSONArray("data");
		assertTrue(list.toString().contains("Template 701") && list.toString().contains("Template 702"));
		JSONObject read = new JSONObject(client.bramezo("req", "1101", "id", "701", "viewType", "web"));
		assertEquals("General", read.getJSONObject("data").getJSONObject("schema").getJSONArray("tabs").getJSONObject(0).getString("tabName"));
		// Reading an id that was never saved is answered as unsuccessful.
		assertFalse(new JSONObject(client.bramezo("req", "1101", "id", "799", "viewType", "web")).getBoolean("success"));
	}

	@Test
	public void incompleteTemplateIsNotSaved() throws Exception {
		// A template without a schema is answered with an empty body, and the read below confirms
		// nothing was stored.
		assertEquals("", client.bramezo("req", "1102", "template", "{\"id\":\"703\",\"name\":\"No schema\"}"));
		assertFalse(new JSONObject(client.bramezo("req", "1101", "id", "703", "viewType", "web")).getBoolean("success"));
	}

	@Test
	public void desktopSchemaIsUpdatedAndItsSecurityFieldsListed() throws Exception {
		client.bramezo("req", "1102", "template", template("704"));
		// The schema update replaces the whole schema with a single tab named "Old"; the tab
		// update at tabSeq 0 then replaces that tab.
		client.bramezo("req", "1106", "templateId", "704", "schemaContent", "{\"tabs\":[{\"tabName\":\"Old\",\"fields\":[]}]}");
		client.bramezo("req", "1105", "templateId", "704", "tabSeq", "0", "tabContent", "{\"tabName\":\"Secure\",\"fields\":["
				+ "{\"widget\":\"combo\",\"name\":\"region\",\"text\":\"Region\",\"securityContext\":\"true\",\"proxyEnabled\":\"false\","
				+ "\"properties\":{\"datasource\":[\"EU\",\"US\"]}},{\"widget\":\"textfield\",\"name\":\"note\",\"text\":\"Note\"}]}");
		JSONObject desktop = new JSONObject(client.bramezo("req", "1101", "id", "704", "viewType", "desktop")).getJSONObject("data");
		assertEquals("Secure", desktop.getJSONObject("schema").getJSONArray("tabs").getJSONObject(0).getString("tabName"));
		// While the template lacks securityEnabled, no security fields are listed, even though the
		// region field is marked securityContext "true".
		assertEquals(0, new JSONObject(client.bramezo("req", "1104", "templateId", "704")).getJSONArray("data").length());
		// The flag is set directly in Mongo as the string "true", which is the value this test
		// shows turns the listing on.
		TestServer.mongo().update(new com.mongodb.BasicDBObject("id", "704"),
				new com.mongodb.BasicDBObject("$set", new com.mongodb.BasicDBObject("securityEnabled", "true")), "template");
		JSONArray fields = new JSONObject(client.bramezo("req", "1104", "templateId", "704")).getJSONArray("data");
		assertEquals(1, fields.length());
		// Only the combo marked securityContext is listed, under the key "recentData." plus its
		// name, and its values come from the two-entry datasource.
		assertEquals("recentData.region", fields.getJSONObject(0).getString("keyName"));
		assertEquals(2, fields.getJSONObject(0).getJSONArray("values").length());
		client.bramezo("req", "1105", "templateId", "704", "tabSeq", "0", "tabContent",
				"{\"tabName\":\"Secure\",\"fields\":[{\"widget\":\"combo\",\"name\":\"zone\",\"text\":\"Zone\",\"securityContext\":\"true\"}]}");
		// After the tab is replaced with one holding only zone, the listing still has one field,
		// so it reflects the current tab instead of adding up old fields.
		assertEquals(1, new JSONObject(client.bramezo("req", "1104", "templateId", "704")).getJSONArray("data").length());
	}
}

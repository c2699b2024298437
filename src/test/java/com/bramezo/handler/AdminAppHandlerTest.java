/*
 * Checks that saving a new app through template 7739, whose handler spec is AdminAppHandler:post,
 * leads to a config being reserved for it. Setup reuses HandleExecutorTest's client and a
 * SelfCalls service user. The test seeds a source config and an Available mapping row with the
 * same product line and app name. It then waits for the app to gain that row's appConfigName and
 * checks that the row is now Reserved.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdminAppHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		SelfCalls.serviceUser();
		template("7739", "handlers", "AdminAppHandler:post");
	}

	@Test
	public void newAppHandsItsDataToTheAppAdminServiceWhichReservesAConfig() throws Exception {
		BasicDBList productLine = new BasicDBList();
		productLine.add("Compliance 7739");
		// Source config 77390 holds Product_Line as a list and App_Name GRC. The mapping row below
		// holds the same values, with Product_Line as a plain string.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 77390).append("bundleId", 7742).append("isTrash", false)
				.append("recentData", new BasicDBObject("Product_Line", productLine).append("App_Name", "GRC")));
		TestServer.mongo().insertIntoCollection("appConfigMapping", new BasicDBObject("recentData", new BasicDBObject("Product_Line",
				"Compliance 7739").append("App_Name", "GRC").append("status", "Available").append("appConfigName", "cfg-7739")));
		int app = save("7739", 7743, "{\"appName\":\"Acme GRC\",\"sourceConf_id\":77390,\"deployStatus\":0,\"subdomain\":\"acme\"}");
		// The name appears only some time after the save, so SelfCalls.until polls recentData
		// until the field exists.
		assertTrue(SelfCalls.until(() -> recent(app).containsField("appConfigName")));
		assertEquals("cfg-7739", recent(app).getString("appConfigName"));
		assertEquals("Reserved", ((BasicDBObject) TestServer.mongo().findOne(new BasicDBObject("recentData.appConfigName", "cfg-7739"),
				"appConfigMapping").get("recentData")).getString("status"));
	}
}

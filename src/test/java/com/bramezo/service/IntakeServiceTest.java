/*
 * Sends batches of feed records through requests 10007 and 10008 and reads the resulting thread
 * documents from Mongo by a field of their recentData.
 */
package com.bramezo.service;

import static org.junit.Assert.assertEquals;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The COVID-19 (10007) and linkage (10008) feeds: each record of the batch becomes a thread of its bundle. */
public class IntakeServiceTest {

	static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("intake.abe@example.com", "pw", true);
	}

	/**
	 * Finds the first thread whose recentData holds the given field value.
	 */
	static BasicDBObject thread(String field, String value) {
		return TestServer.mongo().findOne(new BasicDBObject("recentData." + field, value), "thread");
	}

	@Test
	public void covidPatientsBecomeCovidClockThreads() throws Exception {
		client.bramezo("req", "10007", "template", "[{\"Covid19PatientData\":{\"acno\":\"CV-1\",\"facility\":\"Irvine\"},\"configData\":{\"source\":\"rms\"}},"
				+ "{\"Covid19PatientData\":{\"acno\":\"CV-2\",\"facility\":\"Orange\"},\"configData\":{}}]");
		for (String account : new String[] { "CV-1", "CV-2" }) {
			// Both records land in bundle 210 with template 20010, whatever their facility.
			assertEquals(210, thread("acno", account).getInt("bundleId"));
			assertEquals(20010, thread("acno", account).getInt("templateId"));
		}
		// The record's configData is kept on the thread; CV-2 sent an empty one.
		assertEquals("rms", ((BasicDBObject) thread("acno", "CV-1").get("configData")).getString("source"));
	}

	@Test
	public void employeesBecomeLinkageBubbleThreads() throws Exception {
		client.bramezo("req", "10008", "template", "[{\"employeeData\":{\"employeeId\":\"LB-1\"},\"configData\":{}},"
				+ "{\"employeeData\":{\"employeeId\":\"LB-2\"},\"configData\":{}}]");
		for (String employee : new String[] { "LB-1", "LB-2" }) {
			assertEquals(9501, thread("employeeId", employee).getInt("bundleId"));
			// Each employee thread carries the text LinkageBubble and sits in bundle 9501.
			assertEquals("LinkageBubble", thread("employeeId", employee).getString("text"));
		}
	}
}

/*
 * Seeds three patients through request 8001 and checks the calendar requests 8005 to 8009 against
 * them. Two bundle 1001 patients fall on 10 January in progress, and one bundle 3001 patient falls
 * on 11 January completed. The tests depend on those seeded dates and statuses, and on one
 * reminder thread inserted straight into Mongo.
 */
package com.bramezo.service;

import static org.junit.Assert.assertEquals;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MobileServiceTest {

	static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("mobile.xena@example.com", "pw", true);
		patient("1001", "50002", "86001", "2031-01-10T09:00:00Z", "InProgress");
		patient("1001", "50002", "86002", "2031-01-10T11:00:00Z", "InProgress");
		patient("3001", "70002", "86003", "2031-01-11T09:00:00Z", "Completed");
	}

	/**
	 * Sends the patient fields as a JSON string; the account number is M- followed by the mrn.
	 */
	static void patient(String bundleId, String templateId, String mrn, String appointment, String status) throws Exception {
		client.bramezo("req", "8001", "bundleId", bundleId, "template_id", templateId, "data", new JSONObject().put("mrnnumber", mrn)
				.put("accountnumber", "M-" + mrn).put("appointmentstarttimeISODate", appointment).put("toDoListStatus", status).toString());
	}

	@Test
	public void dayAndMonthViewsCountTheAppointments() throws Exception {
		JSONArray groups = new JSONArray(client.bramezo("req", "8005", "groupType", "recentData.toDoListStatus",
				"dayStart", "2031-01-10T00:00:00Z", "dayEnd", "2031-01-11T23:59:59Z"));
		// Two statuses occur in the range, and the first group holds the two in-progress patients.
		assertEquals(2, groups.length());
		assertEquals(2, groups.getJSONObject(0).getInt("count"));

		JSONArray day = new JSONArray(client.bramezo("req", "8006", "bundleId", "1001", "dayStart", "2031-01-10T00:00:00Z", "dayEnd", "2031-01-10T23:59:59Z"));
		// The 11:00 patient 86002 comes before the 09:00 one.
		assertEquals("86002", day.getJSONObject(0).getJSONObject("recentData").getString("mrnnumber"));
		assertEquals(2, day.length());

		// A reminder on the 10th, written directly in bundle 92, which the month view must count.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 92001).append("bundleId", 92).append("isTrash", false).append("recentData",
				new BasicDBObject("notificationType", "CustomReminder").append("eventStartDateTimeISODate", "2031-01-10T10:00:00Z")));
		// Each dayRange entry's rawDate becomes a key of the answer, whose value is a JSON string
		// parsed again below.
		JSONObject month = new JSONObject(client.bramezo("req", "8007", "curISOTime", "2031-01-01T00:00:00Z", "dayRange",
				"[{\"startISODate\":\"2031-01-10T00:00:00Z\",\"endISODate\":\"2031-01-10T23:59:59Z\",\"rawDate\":\"10\"},"
						+ "{\"startISODate\":\"2031-01-11T00:00:00Z\",\"endISODate\":\"2031-01-11T23:59:59Z\",\"rawDate\":\"11\"}]"));
		assertEquals(2, new JSONObject(month.getString("10")).getInt("in_progress"));
		assertEquals(1, new JSONObject(month.getString("11")).getInt("task_completed"));
		// One reminder on the 10th and none on the 11th, joined into one string so one assertion
		// checks both.
		assertEquals("1 0", new JSONObject(month.getString("10")).getInt("custom_reminder") + " " + new JSONObject(month.getString("11")).getInt("custom_reminder"));
	}

	@Test
	public void tasksOfTheWeekAndVisitsOfAPatient() throws Exception {
		JSONArray tasks = new JSONObject(client.bramezo("req", "8008", "currDay", "2031-01-09T00:00:00Z", "days7", "2031-01-16T00:00:00Z")).getJSONArray("task");
		assertEquals(2, tasks.length());
		// Only patient 86003 is asked for, giving its single visit in bundle 3001.
		JSONArray visits = new JSONArray(client.bramezo("req", "8009", "mrnnumber", "86003"));
		assertEquals(1, visits.length());
		assertEquals(3001, visits.getJSONObject(0).getInt("bundleId"));
	}
}

/*
 * Checks that box and bundle lists posted with a trailing newline are still stored in full. Each
 * save request is followed by the matching list request, which must return both entries. The class
 * reuses ThreadManagerTest's server and signed-in admin.
 */
package com.bramezo.manager;

import static com.bramezo.manager.ThreadManagerTest.admin;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoxManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		ThreadManagerTest.start();
	}

	@Test
	public void filesEndingInANewlineAreStillListed() throws Exception {
		// The "\n" after the closing bracket of the JSON array is the case under test.
		admin.bramezo("req", "3004", "boxObj", "[{\"id\":70,\"name\":\"Case\",\"masterBundle\":5,\"defaultTemplate\":{\"id\":\"841\"}},{\"id\":71,\"name\":\"Other\"}]\n");
		assertEquals(2, new JSONObject(admin.bramezo("req", "3003")).getJSONArray("data").length());
		admin.bramezo("req", "3002", "bundleObj", "[{\"id\":5,\"name\":\"Incidents\",\"defaultTemplate\":{\"id\":\"841\",\"name\":\"T841\"}},{\"id\":6,\"name\":\"Audits\",\"defaultTemplate\":{}}]\n");
		assertEquals(2, new JSONObject(admin.bramezo("req", "3001")).getJSONArray("data").length());
	}
}

/*
 * Runs the compliance central handler on policies and contracts saved on one template. A new
 * policy must get a serial number built from its thread id, start unparsed, and take its uploaded
 * file's number as parseRefId, and its creation must be announced. A file id that leaves the
 * upload folder must get no parseRefId. For contracts, amendments point to their base contract:
 * the base keeps the later expiry date, and a rename of the base reaches its amendments.
 */
package com.bramezo.handler;

import static com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManagerTest.passwordGoesInTheFormBody;
import static com.bramezo.handler.HandleExecutorTest.alerts;
import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaselineNewComplainceCentralHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		// The handler is registered once here, before either test, and both tests save on template
		// 9701.
		template("9701", "handlers", "BaselineNewComplainceCentralHandler:post");
	}

	@Test
	public void newPolicyIsNumberedSentForParsingAndAnnounced() throws Exception {
		int created = alerts("DRHCP POLICY CREATION").size();
		int policy = save("9701", 2028, "{\"policyTitle\":\"Travel\",\"policyId\":\"POL-9\",\"polUploadFile\":[{\"id\":\"501.pdf\"}]}");
		// The serial number is "POL_" followed by the thread id; for example, thread 12 gives
		// "POL_12".
		assertEquals("POL_" + policy, recent(policy).getString("policySlNo"));
		assertEquals("false", recent(policy).getString("isParsed"));
		// parseRefId is the numeric part of the uploaded file's id, so "501.pdf" gives 501.
		assertEquals(501, recent(policy).getInt("parseRefId"));
		assertEquals(created + 1, alerts("DRHCP POLICY CREATION").size());
		// A file name that leaves the upload folder is not sent for parsing.
		int outside = save("9701", 2028, "{\"policyTitle\":\"Bad\",\"polUploadFile\":[{\"id\":\"../502.pdf\"}]}");
		assertFalse(recent(outside).containsField("parseRefId"));
		passwordGoesInTheFormBody("1723", () -> save("9701", 2028, "{\"policyTitle\":\"Fees\",\"polUploadFile\":[{\"id\":\"503.pdf\"}]}"));
	}

	@Test
	public void amendmentsAndTheirBaseContractKeepEachOtherCurrent() throws Exception {
		int base = save("9701", 2032, "{\"contractName\":\"Acme\",\"contractIdno\":\"CN-9701\",\"isBaseContract\":\"Yes\","
				+ "\"contractExpireDate\":\"12-31-2026\",\"contractUploadFile\":[{\"id\":\"601.pdf\"}]}");
		assertTrue(recent(base).getString("contract_Id").matches("\\d{4}-GC-\\d+"));
		// The amendment JSON ends at the expiry key so that each save can append its own date and
		// closing brace.
		String amendment = "{\"contractIdno\":\"CN-9701\",\"isBaseContract\":\"No\",\"baseContractId\":\"CN-9701\",\"baseContractThreadId\":"
				+ base + ",\"contractUploadFile\":[{\"id\":\"602.pdf\"}],\"contractExpireDate\":";
		// Two amendments are saved, the later-dated one first; the base must keep the later expiry
		// even though the earlier date is saved afterwards.
		int later = save("9701", 2032, amendment + "\"06-30-2027\"}");
		save("9701", 2032, amendment + "\"01-31-2027\"}");
		assertEquals("06-30-2027", recent(base).getString("contractExpireDate"));
		// Renaming the base and adding a second file must change the amendment's name and move the
		// base's parseRefId to the newly added file, 611.
		reply(base, "{\"contractName\":\"Acme Master\",\"contractUploadFile\":[{\"id\":\"601.pdf\"},{\"id\":\"611.pdf\"}]}");
		assertEquals("Acme Master", recent(later).getString("contractName"));
		assertEquals(611, recent(base).getInt("parseRefId"));
	}
}

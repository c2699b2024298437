/*
 * Checks the compliance central handler on contract and policy saves: the id, the creator, the
 * serial number and the parse reference taken from the numeric name of an uploaded file. An
 * amendment points at its base contract by id number and can only move the base's expiry date
 * later. The last save goes through passwordGoesInTheFormBody.
 */
package com.bramezo.handler;

import static com.bramezo.customLanding.ComplianceCentral.ComplianceCentralManagerTest.passwordGoesInTheFormBody;
import static com.bramezo.handler.DRHCP_GRC_Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import org.junit.Test;

public class DRHCP_NewComplainceCentralHandlerTest {

	/**
	 * A null base makes a base contract (isBaseContract Yes). Otherwise the contract is an
	 * amendment whose baseContractId names the base's contractIdno. Every call uses the same name
	 * and id number, so amendments always target the base saved first.
	 */
	private static String contract(String base, String expires, String file) {
		return "{\"isBaseContract\":\"" + (base == null ? "Yes" : "No") + "\",\"baseContractId\":\"" + base + "\",\"contractName\":\"Acme\","
				+ "\"contractIdno\":\"C-T1\",\"contractExpireDate\":\"" + expires + "\",\"contractUploadFile\":[{\"id\":\"" + file + "\"}]}";
	}

	@Test
	public void documentsAreNumberedForParsingAndAmendmentsOnlyExtendTheirContract() throws Exception {
		start();
		template(52032, "DRHCP_NewComplainceCentralHandler", null);
		int base = save(2032, 52032, contract(null, "12-31-2025", "611.pdf"));
		BasicDBObject data = recentData(base);
		assertTrue(data.getString("contract_Id").matches("\\d{4}-GC-\\d+"));
		assertEquals("grc.admin@example.com", data.getString("createdBy"));
		assertEquals("CON_" + base, data.getString("contractSlNo"));
		// parseRefId is the number before .pdf in the upload's id, here 611.
		assertEquals(611, data.getInt("parseRefId"));

		// This amendment expires before the base, so the base keeps its date. The next one expires
		// after the base and replaces the date.
		save(2032, 52032, contract("C-T1", "06-30-2025", "612.pdf"));
		assertEquals("12-31-2025", recentData(base).getString("contractExpireDate"));
		save(2032, 52032, contract("C-T1", "06-30-2026", "613.pdf"));
		assertEquals("06-30-2026", recentData(base).getString("contractExpireDate"));

		// Bundle 2028 with the same template is handled as a policy and gets a POL_ serial instead
		// of a CON_ one.
		int policy = save(2028, 52032, "{\"policyTitle\":\"Privacy\",\"policyId\":\"P-9\",\"polUploadFile\":[{\"id\":\"614.pdf\"},{\"id\":\"615.pdf\"}]}");
		assertEquals("POL_" + policy, recentData(policy).getString("policySlNo"));
		// With two uploads, the parse reference comes from the last one, 615, not the first.
		assertEquals(615, recentData(policy).getInt("parseRefId"));
		passwordGoesInTheFormBody("1723", () -> save(2032, 52032, contract(null, "12-31-2027", "616.pdf")));
	}
}

/*
 * Registers the regulation, deliverable and contract handlers and checks two flows. A regulation
 * replied with three affected departments, of which only two have a compliance contact, should
 * yield one deliverable thread in bundle 2050 per contacted department. Each carries the contact
 * and its assignment's fields, and replying on a deliverable copies its status and proof back into
 * the regulation's assignment. Contracts are numbered and given a serial and an upload reference,
 * and an amendment moves the base contract's expiry forward but not back.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** Compliance central: deliverables of a regulation's assignments, and contracts, policies and their amendments. */
public class ComplainceCentralHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		SelfCalls.serviceUser();
		template("7714", "handlers", "ComplainceCentralHandler:post");
		template("60050", "handlers", "DeliverableHandler:post");
		template("7715", "handlers", "NewComplainceCentralHandler:post");
	}

	/**
	 * Every row shares the due date, severity, Open status and empty proof, so rows differ only in
	 * id and department; the deliverable name becomes, for example, "Legal update".
	 */
	private static String assignment(int id, String dept) {
		return "{\"id\":" + id + ",\"responsible_dept\":\"" + dept + "\",\"due_date\":\"03-01-2027\",\"deliverable_name\":\"" + dept
				+ " update\",\"severity\":\"High\",\"assignmentStatus\":\"Open\",\"proof_of_compliance\":\"\"}";
	}

	@Test
	public void assignedDepartmentsWithAContactGetADeliverableWhoseStatusReturns() throws Exception {
		// The regulation is first saved with both lists empty, so the departments and assignments
		// arrive only with the reply.
		int regulation = save("7714", 2049, "{\"docName\":\"Rule 42\",\"asignmnt_assignments\":[],\"asignmnt_affected_departments\":[]}");
		reply(regulation, "{\"asignmnt_affected_departments\":[{\"dept_name\":\"Legal\",\"compliance_contact\":\"legal@example.com\"},"
				+ "{\"dept_name\":\"Finance\",\"compliance_contact\":\"fin@example.com\"},{\"dept_name\":\"IT\",\"compliance_contact\":\"\"}],"
				+ "\"asignmnt_assignments\":[" + assignment(1, "Legal") + "," + assignment(2, "Finance") + "," + assignment(3, "IT") + "]}");
		// Sorted by id ascending, so the Legal deliverable from the first assignment sits at index
		// 0; IT has an empty contact and yields no thread, giving a count of 2.
		BasicDBList deliverables = TestServer.mongo().find(new BasicDBObject("bundleId", 2050).append("configData.parentId", regulation),
				null, new BasicDBObject("id", 1), -1, -1, "thread", null);
		assertEquals(2, deliverables.size());
		BasicDBObject legal = (BasicDBObject) deliverables.get(0);
		assertEquals("legal@example.com", ((BasicDBObject) legal.get("configData")).getString("mailId"));
		assertEquals("Legal update", ((BasicDBObject) legal.get("recentData")).getString("deliverable_name"));

		// Replying on the Legal deliverable is expected to write back into the first row of
		// asignmnt_assignments, the one with id 1.
		reply(legal.getInt("id"), "{\"assignmentStatus\":[\"Completed\"],\"proof_of_compliance\":\"Signed memo\"}");
		BasicDBObject first = (BasicDBObject) ((BasicDBList) recent(regulation).get("asignmnt_assignments")).get(0);
		assertEquals("Completed", first.getString("assignmentStatus"));
		assertEquals("Signed memo", first.getString("proof_of_compliance"));
	}

	@Test
	public void contractsAreNumberedAndALaterAmendmentExtendsTheBaseContract() throws Exception {
		int base = save("7715", 2032, "{\"contractName\":\"Acme\",\"contractIdno\":\"CN-7715\",\"isBaseContract\":\"Yes\","
				+ "\"contractExpireDate\":\"12-31-2026\",\"contractUploadFile\":[{\"id\":\"701.pdf\"}]}");
		assertTrue(recent(base).getString("contract_Id").matches("\\d{4}-GC-\\d+"));
		assertEquals("CON_" + base, recent(base).getString("contractSlNo"));
		// The expected 701 is the numeric part of the first upload's id, 701.pdf.
		assertEquals(701, recent(base).getInt("parseRefId"));
		String amendment = "{\"contractIdno\":\"CN-7715\",\"isBaseContract\":\"No\",\"baseContractId\":\"CN-7715\",\"baseContractThreadId\":"
				+ base + ",\"contractUploadFile\":[{\"id\":\"702.pdf\"}],\"contractExpireDate\":";
		// The amendment names its base by contract number and thread id; its later expiry,
		// 06-30-2027, replaces the base's 12-31-2026.
		save("7715", 2032, amendment + "\"06-30-2027\"}");
		assertEquals("06-30-2027", recent(base).getString("contractExpireDate"));
		// An earlier date, 01-31-2027, leaves the base at 06-30-2027, so the expiry only moves
		// forward.
		save("7715", 2032, amendment + "\"01-31-2027\"}");
		assertEquals("06-30-2027", recent(base).getString("contractExpireDate"));
	}
}

/*
 * Registers four templates, each naming one post handler, then saves threads through them and
 * checks the numbers and links the handlers write into recentData. The business entity gets a -BE-
 * id and a copy of its first name, which empties when the list empties. The delegated entity gets
 * an FDRID number. A module reference saved with that thread as parent writes its own id back into
 * it, and the project save is checked on the raw answer.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.recent;
import static com.bramezo.handler.HandleExecutorTest.reply;
import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Handlers that number a new thread or link it: business entities, delegated entities, module references, projects. */
public class BusinessEntityHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7701", "handlers", "BusinessEntityHandler:post");
		template("7702", "handlers", "DelegatedEntitiesHandler:post");
		template("7703", "handlers", "ModuleRefHandler:post");
		template("7704", "handlers", "ProjectHandler:post");
	}

	@Test
	public void entitiesAreNumberedAndLinked() throws Exception {
		// Only the first entry of the list, Acme Health, is expected in businessEntityCopy; the id
		// is checked by shape alone.
		int entity = save("7701", 7710, "{\"businessEntity\":[\"Acme Health\",\"Beta Care\"]}");
		assertTrue(recent(entity).getString("businessEntityId").matches("\\d{4}-BE-\\d+"));
		assertEquals("Acme Health", recent(entity).getString("businessEntityCopy"));
		// Replying with an empty list must clear the copy to an empty string rather than keep the
		// earlier name.
		reply(entity, "{\"businessEntity\":[]}");
		assertEquals("", recent(entity).getString("businessEntityCopy"));

		int delegated = save("7702", 7720, "{\"entityName\":\"Delta FDR\"}");
		assertTrue(recent(delegated).getString("FTEID").matches("\\d{4}-FDRID-\\d+"));
		// The parent id is sent as a string, yet the delegated thread is expected to hold this
		// reference's thread id as an int.
		int reference = save("7703", 7730, "{\"modRefparentId\":\"" + delegated + "\"}");
		assertEquals(reference, recent(delegated).getInt("modRefThreadId"));

		String answer = HandleExecutorTest.client().bramezo("req", "1202", "bundleId", "7740", "template",
				"{\"id\":\"7704\",\"name\":\"Project\",\"infoData\":{\"projectName\":\"Apollo\"}}");
		assertTrue(answer, answer.startsWith("{\"success\": true}{\"threadId\""));
	}
}

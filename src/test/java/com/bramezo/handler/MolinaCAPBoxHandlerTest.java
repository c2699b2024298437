/*
 * Checks that the CAP box handler copies the parent's condition list onto the recentData of each
 * child step as parentCAPCondition. The child template 961002 carries no handlers, so only the box
 * handler can put it there.
 */
package com.bramezo.handler;

import static com.bramezo.handler.TemplateThreads.recent;
import static com.bramezo.handler.TemplateThreads.steps;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MolinaCAPBoxHandlerTest {

	private static TemplateThreads threads;

	@BeforeClass
	public static void start() throws Exception {
		threads = new TemplateThreads("molina.cap@example.com");
		TemplateThreads.template("961001", new String[0], "MolinaCAPBoxHandler");
		TemplateThreads.template("961002", new String[0]);
	}

	@Test
	public void capConditionReachesEveryStep() throws Exception {
		// Two steps, Issue Correction and CAP Closure; the loop checks both of them.
		int cap = threads.box(8101, "961001", "{\"condition\":[\"Repeat finding\"]}", "961002", "Issue Correction", 8102, "CAP Closure", 8105);
		for (int step : steps(cap))
			assertEquals(Arrays.asList("Repeat finding"), recent(step).get("parentCAPCondition"));
	}
}

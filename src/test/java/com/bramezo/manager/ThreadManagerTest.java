/*
 * Checks thread request paths through one shared admin client, and provides the start, template,
 * save and recentData helpers that the other manager tests reuse. Tests register bare templates or
 * templates with handlers, save threads into bundles that no other test uses, and read results
 * back through recentData or direct Mongo queries. The areas covered are handlers, HTML
 * sanitising, box saves with child threads, listing and counting, aggregates, map-reduce, file
 * paths, text search, custom collections, per-user bundle access, locking and org hierarchy
 * records. The start method must run before any helper is used, because the helpers go through
 * admin.
 */
package com.bramezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ThreadManagerTest {

	/**
	 * This is set by start and read by the other manager test classes; every call to start
	 * replaces it with a new sign-in.
	 */
	public static TestServer.Client admin;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin = new TestServer.Client().signIn("thea@example.com", "pw", true);
	}

	/** A template (req 1102) whose "handlers" or "boxHandlers" list names the handler class. */
	public static void template(String id, String handlerList, String handlerClass) throws Exception {
		// The base template has an empty schema, so it exists only to carry the handler list set
		// below.
		admin.bramezo("req", "1102", "template", "{\"id\":\"" + id + "\",\"name\":\"T" + id + "\",\"owner\":\"1\",\"active\":true,\"truncate\":false,"
				+ "\"theme\":\"default\",\"language\":\"en\",\"schema\":{\"tabs\":[],\"fields\":[]}}");
		// A null handlerClass leaves the template with no handler list at all.
		if (handlerClass != null) {
			BasicDBList handlers = new BasicDBList();
			// Every entry is marked handlerType "post"; the class name goes in exactly as given.
			handlers.add(new BasicDBObject("className", handlerClass).append("handlerType", "post"));
			// The $set replaces the whole named list, so calling this again for the same id keeps
			// only the latest handler.
			TestServer.mongo().update(new BasicDBObject("id", id), new BasicDBObject("$set", new BasicDBObject(handlerList, handlers)), "template");
		}
	}

	/** Saves a thread (req 1202) and answers its id. */
	public static int save(TestServer.Client client, int bundleId, String templateId, String infoData) throws Exception {
		JSONObject saved = new JSONObject(client.bramezo("req", "1202", "bundleId", "" + bundleId,
				"template", "{\"id\":\"" + templateId + "\",\"name\":\"T" + templateId + "\",\"title\":\"Title\",\"infoData\":" + infoData + "}"));
		// The success check stops the test at the save, which is clearer than the JSONException
		// getInt would raise when no threadId is answered.
		assertTrue(saved.getBoolean("success"));
		return saved.getInt("threadId");
	}

	public static JSONObject recentData(int threadId) throws Exception {
		// The read always goes through admin, whichever client saved the thread, and it throws
		// when the answer carries no data.
		return new JSONObject(admin.bramezo("req", "1201", "id", "" + threadId)).getJSONObject("data").getJSONObject("recentData");
	}

	@Test
	public void savedThreadRunsItsTemplateHandlersAndIsRead() throws Exception {
		template("811", "handlers", "com.bramezo.handler.DRHCP_IncidentLibraryHandler");
		int id = save(admin, 51, "811", "{\"severity\":\"high\"}");
		assertEquals("high", recentData(id).getString("severity"));
		// The incident handler stamps an incident_Id that contains "-INC-".
		assertTrue(recentData(id).getString("incident_Id").contains("-INC-"));
		assertFalse(new JSONObject(admin.bramezo("req", "1201", "id", "999999")).getBoolean("success"));
	}

	@Test
	public void templatesThatAskForItKeepOnlyTheirAllowedTags() throws Exception {
		template("819", null, null);
		// Sanitising is switched on with an allowed-tag list of just "b".
		TestServer.mongo().update(new BasicDBObject("id", "819"), new BasicDBObject("$set", new BasicDBObject("isHtmlSanitizeRequired", true)
				.append("allowedTag", com.mongodb.util.JSON.parse("[\"b\"]"))), "template");
		int id = save(admin, 50, "819", "{\"t\":\"<b>bold</b><script>alert(1)</script><i>it</i>\"}");
		// For "<b>bold</b><script>alert(1)</script><i>it</i>", the b element is kept, the script
		// is dropped along with its text, and the i tags are dropped while their text stays,
		// giving "<b>bold</b>it".
		assertEquals("<b>bold</b>it", recentData(id).getString("t"));
	}

	@Test
	public void boxSaveMakesChildThreadsAndRunsTheBoxHandlers() throws Exception {
		// The handler is registered under "boxHandlers" rather than "handlers", so the test checks
		// that the box save runs that list.
		template("812", "boxHandlers", "com.bramezo.handler.DRHCP_IncidentLibraryHandler");
		template("813", null, null);
		// Two childDetails produce two child threads, and childThreadRecentData is keyed by bundle
		// id, so only the child in bundle 53 receives the task field.
		JSONObject saved = new JSONObject(admin.bramezo("req", "1222", "bundleId", "52", "boxId", "70",
				"template", "{\"id\":\"812\",\"name\":\"T812\",\"infoData\":{\"case\":\"C1\"}}",
				"boxDetails", "{\"childDetails\":[{\"bundleId\":\"53\",\"templateId\":\"813\",\"templateName\":\"T813\",\"displayName\":\"A\"},"
						+ "{\"bundleId\":\"54\",\"templateId\":\"813\",\"templateName\":\"T813\",\"displayName\":\"B\"}],\"dataAttribute\":{}}",
				"childThreadRecentData", "{\"53\":{\"task\":\"t53\"}}"));
		int parent = saved.getInt("threadId");
		assertTrue(recentData(parent).getString("incident_Id").contains("-INC-"));
		JSONArray children = new JSONObject(admin.bramezo("req", "1201", "id", "" + parent)).getJSONObject("data")
				.getJSONObject("configData").getJSONArray("childThreads");
		assertEquals(2, children.length());
		// This relies on the first childThreads entry being the bundle-53 child, since that child
		// alone carries "t53".
		JSONObject child = recentData(children.getJSONObject(0).getInt("id"));
		assertEquals(parent, child.getInt("parentId"));
		assertEquals("t53", child.getString("task"));
		// The reply passes the existing childThreads back in configData together with the new case
		// value.
		String reply = "{\"recentData\":{\"case\":\"C2\"},\"configData\":{\"childThreads\":" + children + "},\"documents\":[],\"dashboards\":[]}";
		assertTrue(new JSONObject(admin.bramezo("req", "1223", "threadId", "" + parent, "bundleId", "52", "boxId", "70", "templateId", "812",
				"box", "{\"id\":70}", "data", reply)).getJSONObject("data").getBoolean("success"));
		assertEquals("C2", recentData(parent).getString("case"));
	}

	@Test
	public void boxSaveMakesOneChildPerBundleWhateverTheNumberOfReplicationKeys() throws Exception {
		template("823", null, null);
		template("824", null, null);
		// The replicationConfig maps a child field onto a parent list, for example
		// 8232.recentData.owner onto the two owners.
		JSONObject saved = new JSONObject(admin.bramezo("req", "1222", "bundleId", "8230", "boxId", "70",
				"template", "{\"id\":\"823\",\"name\":\"T823\",\"infoData\":{\"owners\":[\"o1\",\"o2\"],\"reviewers\":[\"r1\"]}}",
				"boxDetails", "{\"childDetails\":[{\"bundleId\":\"8231\",\"templateId\":\"824\",\"templateName\":\"T824\",\"displayName\":\"Plain\"},"
						+ "{\"bundleId\":\"8232\",\"templateId\":\"824\",\"templateName\":\"T824\",\"displayName\":\"Owner\"},"
						+ "{\"bundleId\":\"8233\",\"templateId\":\"824\",\"templateName\":\"T824\",\"displayName\":\"Reviewer\"}],\"dataAttribute\":{},"
						+ "\"replicationConfig\":{\"8232.recentData.owner\":\"8230.recentData.owners\",\"8233.recentData.reviewer\":\"8230.recentData.reviewers\"}}"));
		JSONArray children = new JSONObject(admin.bramezo("req", "1201", "id", "" + saved.getInt("threadId"))).getJSONObject("data")
				.getJSONObject("configData").getJSONArray("childThreads");
		// The configData lists one entry per childDetails bundle (3), while bundle 8232 holds 2
		// threads, one for each owner, and the plain bundle 8231 holds 1.
		assertEquals(3, children.length());
		assertEquals(1, TestServer.mongo().count(new BasicDBObject("bundleId", 8231), "thread"));
		assertEquals(2, TestServer.mongo().count(new BasicDBObject("bundleId", 8232), "thread"));
	}

	@Test
	public void threadsAreListedCountedAndFetchedByQuery() throws Exception {
		template("814", null, null);
		// A single request saves all three entries of allTemplateData as separate threads in
		// bundle 55.
		admin.bramezo("req", "1213", "bundleId", "55", "allTemplateData", "[{\"id\":\"814\",\"name\":\"T814\",\"infoData\":{\"level\":\"a\"}},"
				+ "{\"id\":\"814\",\"name\":\"T814\",\"infoData\":{\"level\":\"b\"}},{\"id\":\"814\",\"name\":\"T814\",\"infoData\":{\"level\":\"b\"}}]");
		JSONArray listed = new JSONObject(admin.bramezo("req", "1211", "bundleId", "55", "searchQuery", "[]", "start", "0", "limit", "2")).getJSONArray("data");
		assertEquals(2, listed.length());
		// Listing returns the higher id first, so newer threads lead, and limit 2 cuts the list
		// from 3 to 2.
		assertTrue(listed.getJSONObject(0).getInt("id") > listed.getJSONObject(1).getInt("id"));
		assertEquals(3, new JSONObject(admin.bramezo("req", "1211", "bundleId", "55")).getJSONArray("data").length());
		String query = "{\"bundleId\":55,\"recentData.level\":\"b\"}";
		// The count comes back in Mongo extended JSON as an object with a $numberLong field.
		assertEquals(2, new JSONObject(admin.bramezo("req", "1212", "collection", "thread", "query", query, "roleAccess", "true")).getJSONObject("data").getInt("$numberLong"));
		JSONObject page = new JSONObject(admin.bramezo("req", "1208", "collection", "thread", "query", query, "start", "0", "limit", "1"));
		assertEquals(1, page.getJSONArray("data").length());
		// A page limited to one record still reports the total count for the query, which is 2.
		assertEquals(2, page.getJSONObject("count").getInt("$numberLong"));
		// With isSingleArray set to false, each query gets its own result array: 3 threads for the
		// bundle and 1 for level "a".
		JSONArray fetched = new JSONObject(admin.bramezo("req", "1216", "isSingleArray", "false", "qryList",
				"[{\"query\":{\"bundleId\":55}},{\"query\":{\"bundleId\":55,\"recentData.level\":\"a\"}}]")).getJSONArray("data");
		assertEquals(3, fetched.getJSONArray(0).length());
		assertEquals(1, fetched.getJSONArray(1).length());
	}

	@Test
	public void aggregatesGroupTheThreads() throws Exception {
		template("815", null, null);
		for (String level : new String[] { "x", "y", "y" })
			save(admin, 56, "815", "{\"level\":\"" + level + "\"}");
		// The $sort on _id puts "x" before "y", so index 1 is the "y" group, with n equal to 2.
		String pipeline = "[{\"$match\":{\"bundleId\":56}},{\"$group\":{\"_id\":\"$recentData.level\",\"n\":{\"$sum\":1}}},{\"$sort\":{\"_id\":1}}]";
		for (String req : new String[] { "1214", "1221", "12140" }) {
			JSONArray groups = new JSONObject(admin.bramezo("req", req, "collection", "thread", "objectList", pipeline)).getJSONArray("data");
			// The request code serves as the assertion message, so a failure names the request
			// that broke.
			assertEquals(req, 2, groups.getJSONObject(1).getInt("n"));
		}
		JSONArray grouped = new JSONObject(admin.bramezo("req", "3101", "collection", "thread", "key", "{\"recentData.level\":1}",
				"condition", "{\"bundleId\":56}", "initial", "{\"n\":0}", "reduce", "function(cur, res) { res.n++; }")).getJSONArray("data");
		// The group request orders its output the same way, so index 1 is again "y" with a count
		// of 2.
		assertEquals("y", grouped.getJSONObject(1).getString("recentData.level"));
		assertEquals(2, grouped.getJSONObject(1).getInt("n"));
		// With start 0 and limit 1, only the first of the two groups is returned.
		assertEquals(1, new JSONObject(admin.bramezo("req", "3101", "collection", "thread", "key", "{\"recentData.level\":1}", "condition", "{\"bundleId\":56}",
				"initial", "{\"n\":0}", "reduce", "function(cur, res) { res.n++; }", "start", "0", "limit", "1")).getJSONArray("data").length());
	}

	@Test
	public void mapReduceRunsOnRequestOrFromAScriptletThread() throws Exception {
		template("820", null, null);
		for (int i = 0; i < 3; i++)
			save(admin, 49, "820", "{}");
		String map = "function(){ emit(this.bundleId, 1); }", reduce = "function(k, v){ return v.length; }";
		// Each of the three threads emits its bundleId once, and reduce returns the number of
		// values, so the value is 3.
		assertEquals(3, new JSONObject(admin.bramezo("req", "1215", "collectionName", "thread", "map", map, "reduce", reduce, "query", "{\"bundleId\":49}"))
				.getJSONObject("data").getInt("value"));
		assertEquals(3, new JSONObject(admin.bramezo("req", "1215", "collectionName", "thread", "map", "function(){ emit(this.recentData.level, 1); }",
				"reduce", reduce, "query", "{\"bundleId\":49}")).getJSONObject("data").getInt("value")); // no level: all under the key null
		// The scriptlet thread stores map, reduce, a one-element collectionName list and the query
		// as an escaped JSON string; the request by thread id runs them over bundle 49.
		int scriptlet = save(admin, 48, "820", "{\"map\":\"" + map + "\",\"reduce\":\"" + reduce + "\",\"collectionName\":[\"thread\"],\"query\":\"{\\\"bundleId\\\":49}\"}");
		assertEquals(3, new JSONObject(admin.bramezo("req", "1207", "threadId", "" + scriptlet)).getJSONObject("data").getInt("value"));
		assertFalse(new JSONObject(admin.bramezo("req", "1207", "threadId", "999999")).getBoolean("success"));
	}

	@Test
	public void mapReduceRunsOnlyOverTheRecordsTheUserMaySee() throws Exception {
		template("8201", null, null);
		for (int bundle : new int[] { 4901, 4901, 4902 })
			save(admin, bundle, "8201", "{}");
		// An empty query string applies no filter, so only the user's bundle access limits the
		// records.
		String[] ask = { "req", "1215", "collectionName", "thread", "map", "function(){ emit(1, 1); }", "reduce", "function(k, v){ return v.length; }", "query", "" };
		// The client from this sign-in is discarded; the fresh client below logs in with the same
		// credentials after bundleInfo has been written.
		new TestServer.Client().signIn("tess@example.com", "pw", false);
		BasicDBList bundles = new BasicDBList();
		bundles.add(new BasicDBObject("bundleId", 4901).append("securityContext", new BasicDBList()));
		TestServer.mongo().update(new BasicDBObject("emailId", "tess@example.com"), new BasicDBObject("$set", new BasicDBObject("bundleInfo", bundles)), "user_confidential");
		TestServer.Client tess = new TestServer.Client();
		tess.bramezo("req", "1003", "defaultLogin", "ok", "orgId", "1", "userid", "tess@example.com", "password", "pw");
		// The user may see only bundle 4901, so 2 of the 3 saved threads are counted.
		assertEquals(2, new JSONObject(tess.bramezo(ask)).getJSONObject("data").getInt("value"));
		TestServer.Client plain = new TestServer.Client().signIn("tim@example.com", "pw", false);
		// A user with no bundleInfo gets an empty data object.
		assertEquals(0, new JSONObject(plain.bramezo(ask)).getJSONObject("data").length());
	}

	@Test
	public void savedDocumentsStayInsideTheFolderTheRequestNames() throws Exception {
		// The request names the "sub" folder, and base is kept to check whether anything was
		// written beside it.
		File base = Files.createTempDirectory("docs").toFile(), folder = new File(base, "sub");
		folder.mkdir();
		// The prefix serves as the assertion message; "doc_" must succeed and "../doc_" must fail.
		for (String prefix : new String[] { "doc_", "../doc_" })
			assertEquals(prefix, prefix.equals("doc_"), new JSONObject(admin.bramezo("req", "13052", "data", "[{\"name\":\"Ann\"}]", "fileName", "t_1.txt",
					"filePath", folder.getPath(), "preFileName", prefix)).getBoolean("success"));
		// Only "sub" exists under base, so the "../" prefix wrote nothing outside the named
		// folder.
		assertEquals("[sub]", java.util.Arrays.toString(base.list()));
	}

	@Test
	public void textSearchFindsThreadsAndReplies() throws Exception {
		template("822", null, null);
		int quay = save(admin, 65, "822", "{\"note\":\"Blue Quayside\"}");
		int valley = save(admin, 65, "822", "{\"note\":\"green valley\"}");
		// The search is case-insensitive, since "quayside" finds "Blue Quayside" and not "green
		// valley".
		JSONArray found = new JSONObject(admin.bramezo("req", "1209", "collectionName", "thread", "searchText", "quayside")).getJSONObject("data").getJSONArray("data");
		assertEquals(1, found.length());
		assertEquals(quay, found.getJSONObject(0).getInt("id"));
		admin.bramezo("req", "1302", "threadId", "" + quay, "bundleId", "65", "templateId", "822", "data", "{\"note\":\"Quayside at zephyrdawn\"}");
		admin.bramezo("req", "1302", "threadId", "" + valley, "bundleId", "65", "templateId", "822", "data", "{\"note\":\"valley zephyrdawn\"}");
		// Both replies contain the word in lower case, and the upper-case search still finds both.
		JSONArray replies = new JSONObject(admin.bramezo("req", "1501", "search", "ZEPHYRDAWN")).getJSONArray("data");
		assertEquals(2, replies.length());
		replies = new JSONObject(admin.bramezo("req", "1501", "search", "ZEPHYRDAWN", "limit", "1")).getJSONArray("data");
		assertEquals(1, replies.length());
		assertEquals(quay, replies.getJSONObject(0).getInt("threadId"));
		// Paging follows the same order as the unpaged search, quay then valley, so start 1 with
		// limit 1 returns valley.
		replies = new JSONObject(admin.bramezo("req", "1501", "search", "ZEPHYRDAWN", "start", "1", "limit", "1")).getJSONArray("data");
		assertEquals(1, replies.length());
		assertEquals(valley, replies.getJSONObject(0).getInt("threadId"));
	}

	@Test
	public void customCollectionThreadsAreSavedReadListedAndUpdated() throws Exception {
		template("816", null, null);
		for (String k : new String[] { "v1", "v2" })
			admin.bramezo("req", "100032", "collection", "cases", "bundleId", "57", "template", "{\"id\":\"816\",\"name\":\"T816\",\"infoData\":{\"k\":\"" + k + "\"}}");
		assertEquals(2, new JSONObject(admin.bramezo("req", "100035", "collection", "cases", "bundleId", "57", "searchQuery", "[]")).getJSONArray("data").length());
		// The update and the read use id 1, so this relies on the first thread saved into "cases"
		// receiving id 1.
		admin.bramezo("req", "100033", "collection", "cases", "threadId", "1", "bundleId", "57", "templateId", "816",
				"data", "{\"recentData\":{\"k\":\"v9\"},\"configData\":{},\"documents\":[],\"dashboards\":[]}");
		JSONObject read = new JSONObject(admin.bramezo("req", "100034", "collection", "cases", "id", "1"));
		assertEquals("v9", read.getJSONObject("data").getJSONObject("recentData").getString("k"));
		assertFalse(new JSONObject(admin.bramezo("req", "100034", "collection", "cases", "id", "77")).getBoolean("success"));
		// A read that names no collection is answered with a message instead of falling back to
		// thread.
		assertEquals("No collection Name Mentioned.", new JSONObject(admin.bramezo("req", "100034", "id", "1")).getString("msg"));
	}

	@Test
	public void usersOnlySaveAndSeeTheirOwnBundles() throws Exception {
		template("817", null, null);
		TestServer.Client user = new TestServer.Client().signIn("ugo@example.com", "pw", false);
		// Without bundleInfo for bundle 58, the user's save is refused.
		assertEquals("Permission Denied", new JSONObject(user.bramezo("req", "1202", "bundleId", "58",
				"template", "{\"id\":\"817\",\"name\":\"T817\",\"infoData\":{}}")).getString("msg"));
		TestServer.mongo().update(new BasicDBObject("emailId", "ugo@example.com"), new BasicDBObject("$set", new BasicDBObject("bundleInfo",
				BasicDBList.class.cast(com.mongodb.util.JSON.parse("[{\"bundleId\":58,\"permission\":\"1111\",\"securityContext\":[]}]")))), "user_confidential");
		// The user logs in again after bundleInfo changes, and the later requests depend on that
		// login.
		user.bramezo("req", "1003", "defaultLogin", "ok", "orgId", "1", "userid", "ugo@example.com", "password", "pw");
		int own = save(user, 58, "817", "{}");
		save(admin, 59, "817", "{}");
		// The $in query asks for both bundles, but the user sees only the own thread from 58.
		JSONArray seen = new JSONObject(user.bramezo("req", "1211", "bundleId", "0", "qry", "{\"bundleId\":{\"$in\":[58,59]}}", "searchQuery", "[]")).getJSONArray("data");
		assertEquals(1, seen.length());
		assertEquals(own, seen.getJSONObject(0).getInt("id"));
		// The count stays at 1 whether roleAccess is "true" or "false", so the bundle limit
		// applies either way.
		for (String roleAccess : new String[] { "true", "false" })
			assertEquals(1, new JSONObject(user.bramezo("req", "1212", "collection", "thread", "query", "{\"bundleId\":{\"$in\":[58,59]}}", "roleAccess", roleAccess))
					.getJSONObject("data").getInt("$numberLong"));
		assertEquals(1, new JSONObject(user.bramezo("req", "1208", "collection", "thread", "query", "{\"bundleId\":{\"$in\":[58,59]}}", "roleAccess", "false"))
				.getJSONArray("data").length());
		JSONArray bundles = new JSONObject(user.bramezo("req", "1214", "collection", "thread", "objectList", "[{\"$group\":{\"_id\":\"$bundleId\"}},{\"$sort\":{\"_id\":1}}]")).getJSONArray("data");
		// Grouping by bundleId over everything in thread still yields only bundle 58 for this
		// user.
		assertEquals("[{\"_id\":58}]", bundles.toString());
	}

	@Test
	public void lockedThreadIsKeptFromOthersUntilUnlocked() throws Exception {
		template("818", null, null);
		int id = save(admin, 60, "818", "{\"a\":1}");
		TestServer.Client other = new TestServer.Client().signIn("otto@example.com", "pw", false);
		TestServer.mongo().update(new BasicDBObject("emailId", "otto@example.com"), new BasicDBObject("$set", new BasicDBObject("bundleInfo",
				BasicDBList.class.cast(com.mongodb.util.JSON.parse("[{\"bundleId\":60,\"permission\":\"1111\",\"securityContext\":[]}]")))), "user_confidential");
		other.bramezo("req", "1003", "defaultLogin", "ok", "orgId", "1", "userid", "otto@example.com", "password", "pw");
		// The lock is taken by a second user, which gives the admin and a third user something to
		// be kept out by.
		assertTrue(new JSONObject(other.bramezo("req", "1220", "threadId", "" + id, "bundleId", "60", "type", "lock")).getBoolean("success"));
		// Even the admin's lock attempt is refused with a message naming the holder.
		assertEquals("This form is locked by otto@example.com.", new JSONObject(admin.bramezo("req", "1220", "threadId", "" + id, "bundleId", "60", "type", "lock")).getString("msg"));
		TestServer.Client third = new TestServer.Client().signIn("olga@example.com", "pw", false);
		TestServer.mongo().update(new BasicDBObject("emailId", "olga@example.com"), new BasicDBObject("$set", new BasicDBObject("bundleInfo",
				BasicDBList.class.cast(com.mongodb.util.JSON.parse("[{\"bundleId\":60,\"permission\":\"1111\",\"securityContext\":[]}]")))), "user_confidential");
		third.bramezo("req", "1003", "defaultLogin", "ok", "orgId", "1", "userid", "olga@example.com", "password", "pw");
		String data = "{\"recentData\":{\"a\":2},\"configData\":{},\"documents\":[],\"dashboards\":[]}";
		// A reply from a third user with bundle access is refused while the lock is held.
		assertEquals("This form is locked by otto@example.com.", new JSONObject(third.bramezo("req", "13021", "threadId", "" + id, "bundleId", "60",
				"templateId", "818", "data", data)).getString("msg"));
		// Only after the holder unlocks does the same reply succeed.
		assertTrue(new JSONObject(other.bramezo("req", "1220", "threadId", "" + id, "bundleId", "60", "type", "unLock")).getBoolean("success"));
		assertTrue(new JSONObject(third.bramezo("req", "13021", "threadId", "" + id, "bundleId", "60", "templateId", "818", "data", data))
				.getJSONObject("data").getBoolean("success"));
	}

	@Test
	public void orgHierarchyRecordsAreAddedThenUpdatedByUserId() throws Exception {
		// Two ADD requests create records for user ids h1 and h2.
		for (String user : new String[] { "h1", "h2" })
			assertTrue(new JSONObject(admin.bramezo("req", "1224", "crudType", "ADD", "data", "{\"userID\":\"" + user + "\",\"name\":\"N\"}")).getBoolean("success"));
		// An UPDATE finds its record by userID and answers the updated recentData.
		JSONObject updated = new JSONObject(admin.bramezo("req", "1224", "crudType", "UPDATE", "data", "{\"userID\":\"h1\",\"name\":\"New\"}"));
		assertEquals("New", updated.getJSONObject("data").getJSONObject("recentData").getString("name"));
		// An UPDATE for a userID that was never added is answered with a message.
		assertEquals("User id doesn't exist in bramezo system",
				new JSONObject(admin.bramezo("req", "1224", "crudType", "UPDATE", "data", "{\"userID\":\"h9\"}")).getString("msg"));
		// Any crudType other than ADD or UPDATE, such as DROP here, is answered with "Crud type
		// doesn't match".
		assertEquals("Crud type doesn't match", new JSONObject(admin.bramezo("req", "1224", "crudType", "DROP", "data", "{}")).getString("msg"));
	}
}

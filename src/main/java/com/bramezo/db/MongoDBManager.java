/*
 * Wraps one shared MongoDB client and database behind a lazily created singleton, and offers
 * insert, find, count, update, delete, aggregation, distinct, sequence and export helpers that
 * return legacy BasicDBList or BasicDBObject values. A constructor picks a connection mode in
 * setMongoClient, opens the database named by m_DBName, then pings it. Only a successful ping sets
 * isAuthorised, and most operations check that flag and otherwise return a default such as an
 * empty list, false, 0 or null. The session-aware find, count and aggregate read "bundleInfo" and
 * "isOrgAdmin" from the HttpSession: org admins run the caller's filter as given, while other
 * users have it ANDed with a role filter built by getRollBaseQuery and getRoleMappingQuery.
 * destroy closes the client and clears the singleton, so the next getInstance builds a new
 * manager.
 */
package com.bramezo.db;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ReplicaSetStatus;
import com.mongodb.ServerAddress;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MongoDBManager {

	/**
	 * Full connection string for replica-set mode. Empty means unset; a non-empty value sends
	 * setMongoClient into its replica or SRV branch when objectRocketConnect is false.
	 */
	private String m_replicaSet = "";
	private String m_host = "localhost";
	/**
	 * Default port. Only the host/port constructor overrides it, and only the credential branch of
	 * setMongoClient and exportCollection read it.
	 */
	private int m_port = 27017;
	private MongoClient m_mongoClient = null;
	private String m_DBName = null;
	private MongoDatabase m_DB = null;
	/**
	 * Empty filter created once the database is open; removeCollection passes it to deleteMany so
	 * that every document matches.
	 */
	private DBObject m_DBObj = null;
	private String uid = null;
	private String pwd = null;
	/**
	 * Read once per instance. Any value other than "false" (ignoring case) selects the second
	 * branch of setMongoClient; inside it, only "true" selects the SRV URI, and any other value
	 * uses m_replicaSet.
	 */
	private String atlas = MongoDBServerConfig.ATLAS.getValue();
	/**
	 * Appended directly after the database name in the objectRocketConnect URI, so it must carry
	 * its own separator: "?ssl=true" gives ".../main?ssl=true".
	 */
	private String m_options = "";
	private boolean objectRocketConnect = false;// This is for the mongo object rocket configuration
	/**
	 * Becomes true only when the ping in checkAuthentication succeeds; almost every operation
	 * below checks it before touching the database.
	 */
	private boolean isAuthorised = false;
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");


	 
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * Set true at the end of setMongoClient, then overwritten by the ping result in
	 * checkAuthentication whenever m_DB is non-null.
	 */
	private boolean initialized = false;
	/**
	 * volatile is needed for the double-checked locking in getInstance, so that another thread
	 * never sees a reference to a half-built manager.
	 */
	private static volatile MongoDBManager instance = null;

	/**
	 * The order of these calls matters. setObjRockectCon must come first because setMongoClient
	 * reads objectRocketConnect, and host, credentials, name and options must be set before the
	 * URI is formatted. setDB needs the client, while checkAuthentication and setDBObj need m_DB.
	 */
	private MongoDBManager(String host, String dbName, String uid, String pwd, String options, String ObjRockectCon)
			throws java.net.UnknownHostException, JSONException {

		setObjRockectCon(ObjRockectCon);
		setHost(host);
		setUid(uid);
		setPwd(pwd);
		setDBName(dbName);
		setOptions(options);
		setMongoClient();
		setDB();
		checkAuthentication();
		setDBObj();
	}

	/**
	 * Public, so callers can build managers outside the singleton; this constructor never assigns
	 * instance. With objectRocketConnect false, an empty replica string and atlas "false", it
	 * reaches the SCRAM-SHA-1 host/port branch.
	 */
	public MongoDBManager(String host, int port, String dbName, String uid, String pwd)
			throws java.net.UnknownHostException, JSONException {
		setHost(host);
		setPort(port);
		setUid(uid);
		setPwd(pwd);
		setDBName(dbName);
		setMongoClient();
		setDB();
		checkAuthentication();
		setDBObj();
	}

	/**
	 * m_host keeps its "localhost" default here. The credentials are used only if atlas is "true";
	 * otherwise the replica URI alone decides authentication.
	 */
	private MongoDBManager(String m_replicaSet, String dbName, String uid, String pwd)
			throws java.net.UnknownHostException, JSONException {
		setMongoReplicaSet(m_replicaSet);
		setUid(uid);
		setPwd(pwd);
		setDBName(dbName);
		setMongoClient();
		setDB();
		checkAuthentication();
		setDBObj();
	}

	/**
	 * Double-checked locking. Once any overload has created the instance, later calls return it
	 * and ignore their arguments, so the first overload to run fixes the connection mode for the
	 * whole process.
	 */
	public static MongoDBManager getInstance(String host, String dbName, String uid, String pwd, String options,
			String ObjRockectCon) throws Exception {

		if (instance == null) {
			synchronized (MongoDBManager.class) {
				if (instance == null) {
					instance = new MongoDBManager(host, dbName, uid, pwd, options, ObjRockectCon);
				}
			}
		}
		return instance;
	}

	/**
	 * Same locking as above; the arguments matter only on the first call that finds instance null.
	 */
	public static MongoDBManager getInstance(String host, int port, String dbName, String uid, String pwd)
			throws Exception {

		if (instance == null) {
			synchronized (MongoDBManager.class) {
				if (instance == null) {
					instance = new MongoDBManager(host, port, dbName, uid, pwd);
				}
			}
		}
		return instance;
	}

	public static MongoDBManager getInstance(String m_replicaSet, String dbName, String uid, String pwd)
			throws Exception {

		if (instance == null) {

			synchronized (MongoDBManager.class) {
				if (instance == null) {
					instance = new MongoDBManager(m_replicaSet, dbName, uid, pwd);
				}
			}

		}
		return instance;
	}

	/**
	 * Returns null until one of the overloads with arguments has run, and again after destroy.
	 */
	public static MongoDBManager getInstance() {
		return instance;
	}

	/**
	 * Returns the untyped collection of Documents. If m_DBName was null, m_DB stays null and this
	 * call throws NullPointerException.
	 */
	public MongoCollection getCollection(String collectionName) {
		return m_DB.getCollection(collectionName);
	}

	private void setDBObj() {
		if (m_DB != null) {
			m_DBObj = new BasicDBObject();
		}
	}

	/**
	 * The database is opened only when a name was given; the ping in checkAuthentication is the
	 * first command that reaches the server.
	 */
	private void setDB() {
		if (m_DBName != null) {
			m_DB = m_mongoClient.getDatabase(m_DBName);
		}
	}

	/**
	 * Any exception from the ping, such as an unreachable server, rejected credentials or a
	 * server-selection timeout, leaves both flags false. No exception escapes, so getInstance
	 * still returns a manager whose operations return their defaults.
	 */
	private void checkAuthentication() {
		if (m_DB != null) {

			try {
				m_DB.runCommand(new BasicDBObject("ping", 1));
				this.initialized = true;
				this.isAuthorised = true;
			} catch (Exception e) {
				this.initialized = false;
				this.isAuthorised = false;
			}
		}
	}

	public MongoDatabase getDB() {
		return m_DB;
	}

	private void setDBName(String dbName) {
		m_DBName = dbName;
	}

	public String getHost() {
		return m_host;
	}

	private void setHost(String host) {
		m_host = host;
	}

	private void setObjRockectCon(String ObjRockectCon) {
		// parseBoolean yields true only for "true" in any letter case; null and every other string
		// give false.
		objectRocketConnect = Boolean.parseBoolean(ObjRockectCon);
	}

	public int getPort() {
		return m_port;
	}

	private void setPort(int port) {
		m_port = port;
	}

	private void setOptions(String options) {
		m_options = options;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public MongoClient getMongoClient() {
		return m_mongoClient;
	}

	/**
	 * Branches are tried in a fixed order: objectRocketConnect URI, then atlas SRV URI, then
	 * replica URI, then host/port with SCRAM-SHA-1. As a result, the objectRocketConnect flag wins
	 * even when atlas or a replica string is also set.
	 */
	private void setMongoClient() throws java.net.UnknownHostException, JSONException {

		if (objectRocketConnect) {

			String connectionString = String.format("mongodb://%s:%s@%s/%s%s", uid, pwd, m_host, m_DBName, m_options);

			// Only this masked form is printed; the string handed to MongoClientURI holds the real
			// password.
			System.out.println("-----------------------------------------\n"
					+ String.format("mongodb://%s:****@%s/%s%s", uid, m_host, m_DBName, m_options)
					+ "\n-------------------------------");

			MongoClientURI client_uri = new MongoClientURI(connectionString);
			m_mongoClient = new MongoClient(client_uri);
		} else if ((m_replicaSet != null && !m_replicaSet.equals("")) || !atlas.equalsIgnoreCase("false")) {
			if (atlas.equalsIgnoreCase("true")) {
				// SRV form: m_host must be the SRV host name without a port, and m_options is not
				// appended here.
				String connectionString = String.format("mongodb+srv://%s:%s@%s/%s", uid, pwd, m_host, m_DBName);
				System.out.println("-----------------------------------------\n"
						+ String.format("mongodb+srv://%s:****@%s/%s", uid, m_host, m_DBName)
						+ "\n-------------------------------");
				MongoClientURI client_uri = new MongoClientURI(connectionString);
				m_mongoClient = new MongoClient(client_uri);

			} else {

				// uid and pwd are not used in this branch, so any credentials must be inside the
				// m_replicaSet URI.
				m_mongoClient = new MongoClient(new MongoClientURI(m_replicaSet));

				// The status text is parsed as JSON. If it does not parse or lacks a "members"
				// array, a JSONException leaves the constructor and getInstance.
				ReplicaSetStatus rsStatus = m_mongoClient.getReplicaSetStatus();
				String rsStat = rsStatus.toString();
				JSONObject jso = new JSONObject(rsStat);
				JSONArray members = jso.getJSONArray("members");
				// Reads are sent to secondary members, so results may lag behind writes that have
				// just been acknowledged by the primary.
				m_mongoClient.slaveOk();
				m_mongoClient.setReadPreference(ReadPreference.secondary());
				System.out.println("rsStat JSon Object is -->" + jso + "\n members :-" + jso.getString("members"));
			}

		} else {
			MongoCredential credential;
			// m_DBName doubles as the authentication database, so the user must be defined there.
			// A null pwd throws at toCharArray.
			credential = MongoCredential.createScramSha1Credential(uid, m_DBName, pwd.toCharArray());
			com.mongodb.MongoClientOptions.Builder optionsBuilder = MongoClientOptions.builder();
			// Server selection gives up after 5000 ms, so against an unreachable server the ping
			// in checkAuthentication fails after about five seconds.
			optionsBuilder.serverSelectionTimeout(5000);
			MongoClientOptions options = optionsBuilder.build();
			m_mongoClient = new MongoClient(new ServerAddress(m_host, m_port), credential, options);
		}

		// Set regardless of outcome; checkAuthentication replaces it with the ping result.
		initialized = true;

	}

	/**
	 * An existing collection makes the server reject createCollection, and that exception
	 * propagates to the caller. On success, the result comes from re-listing the collection names
	 * and checking that this name is present.
	 */
	public boolean createCollection(String collectionName) {
		if (isAuthorised) {
			m_DB.createCollection(collectionName);
			ArrayList<String> data = m_DB.listCollectionNames().into(new ArrayList<String>());
			Boolean ColExists = data.contains(collectionName);
			return ColExists;
		}
		return false;

	}
	
	/**
	 * Deletes every document but keeps the collection and its indexes. Returns true only when at
	 * least one document was removed, so an already empty collection gives false.
	 */
	public boolean removeCollection(String collectionName) {
		boolean status = false;
		if (isAuthorised) {
			DeleteResult res = m_DB.getCollection(collectionName).deleteMany((Bson) m_DBObj);
			status = (res.getDeletedCount() > 0) ? true : false;
			return status;
		}
		return false;
	}

	/**
	 * The DBObject is converted through toMap into a Document. Any failure is logged and reported
	 * as false instead of thrown.
	 */
	public boolean insertIntoCollection(String collectionName, DBObject record) {
		if (isAuthorised) {
			boolean status = true;
			try {
				MongoCollection col = m_DB.getCollection(collectionName);
				col.insertOne(new Document(record.toMap()));
			} catch (Exception e) {
				status = false;
				e.printStackTrace();
				LOGGER.error(e.toString());
			}
			return status;
		}
		return false;
	}

	/**
	 * With the driver's default ordered insert, a false result does not mean nothing was written:
	 * documents before the failing one stay inserted.
	 */
	public boolean insertManyIntoCollection(String collectionName, BasicDBList record) {
		if (isAuthorised) {
			boolean status = true;
			try {
				MongoCollection col = m_DB.getCollection(collectionName);
				col.insertMany(record);
			} catch (Exception e) {
				status = false;
				e.printStackTrace();
				LOGGER.error(e.toString());
			}
			return status;
		}
		return false;
	}

	public boolean deleteFromCollection(String collectionName, DBObject record) {
		boolean status = false;

		return status;
	}

	/**
	 * Returns 0 in three cases: no matches, not authorised, or a failed count; callers cannot tell
	 * these apart.
	 */
	public long count(DBObject query, String collection) {
		long count = 0;

		if (isAuthorised) {

			try {

				count = getCollection(collection).count((Bson) query);
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.toString());
			}
		}

		return count;
	}

	/**
	 * A missing "bundleInfo" or "isOrgAdmin" attribute makes the lookup below throw inside the
	 * try, so the count is 0. For a non-admin, the count uses the caller's filter ANDed with the
	 * role filter from getFinalQuery.
	 */
	public long count(DBObject query, String collection, HttpSession session) {
		long count = 0;

		if (isAuthorised) {

			try {
				String eventSessionBundleInfo = session.getAttribute("bundleInfo").toString();
				JSONArray sessionBundleInfojsonArray = new JSONArray();
				String isOrgAdmin = (String) session.getAttribute("isOrgAdmin");
				DBObject finalQuery = new BasicDBObject();

				if (eventSessionBundleInfo != null) {
					sessionBundleInfojsonArray = new JSONArray(eventSessionBundleInfo);
					if (sessionBundleInfojsonArray.length() > 0)
						finalQuery = new BasicDBObject(getFinalQuery(eventSessionBundleInfo, query, session));
				}

				// as find: org admins count the query itself, users without bundles see nothing
				if (isOrgAdmin.equals("true"))
					finalQuery = query == null ? new BasicDBObject() : query;
				// Example: bundleInfo "[]" with isOrgAdmin "false" gives 0 without contacting the
				// database.
				count = isOrgAdmin.equals("true") || sessionBundleInfojsonArray.length() > 0
						? getCollection(collection).count((Bson) finalQuery) : 0;
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.toString());
			}
		}

		return count;
	}

	/**
	 * The grouping runs in the JVM's JavaScript engine, not on the server. Every matching document
	 * is first loaded into memory through the plain find, with no skip, limit or sort. If no
	 * JavaScript engine is available, getEngineByName returns null, the exception is logged, and
	 * the list stays empty.
	 */
	public BasicDBList group(String collection, DBObject key, DBObject condition, DBObject initial, String reduce) {
		DBCursor cursor = null;
		BasicDBList list = new BasicDBList();
		if (isAuthorised) {
			// MongoDB's group: one result a distinct value of the key fields, starting from initial,
			// passed with each matching document to the JavaScript reduce(current, result)
			try {
				javax.script.ScriptEngine js = new javax.script.ScriptEngineManager().getEngineByName("javascript");
				// The documents, the key field names and the initial object are handed to the
				// script as JSON text and parsed back inside it.
				js.put("docs", com.mongodb.util.JSON.serialize(find(condition, null, null, -1, -1, collection, null)));
				js.put("keys", com.mongodb.util.JSON.serialize(key.keySet()));
				js.put("initial", com.mongodb.util.JSON.serialize(initial == null ? new BasicDBObject() : initial));
				// reduce is inserted into the script as source code and must be a JavaScript
				// function expression. Key fields may be dotted paths. Groups appear in first-seen
				// order, as copies of initial with the key fields appended. Example: key {dept:1},
				// initial {total:0}, reduce function(c,r){r.total+=c.n}, and docs
				// (a,1),(b,2),(a,3) give [{total:4,dept:"a"},{total:2,dept:"b"}].
				list = (BasicDBList) com.mongodb.util.JSON.parse((String) js.eval("var reduce = " + reduce + ", groups = {}, out = [];"
						+ "JSON.parse(docs).forEach(function(doc) { var k = {};"
						+ " JSON.parse(keys).forEach(function(f) { k[f] = f.split('.').reduce(function(o, p) { return o == null ? null : o[p]; }, doc); });"
						+ " var id = JSON.stringify(k);"
						+ " if (!groups[id]) { groups[id] = JSON.parse(initial); for (var f in k) groups[id][f] = k[f]; out.push(groups[id]); }"
						+ " reduce(doc, groups[id]); });"
						+ "JSON.stringify(out);"));
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.toString());
			}
		}
		return list;
	}

	/**
	 * Filters with the caller's query, projects and sorts under English-locale collation, and
	 * returns the whole page as BasicDBObjects. Any failure is logged and yields the documents
	 * collected so far, or an empty list.
	 */
	public BasicDBList find(DBObject query, DBObject projection, DBObject orderBy, int start, int limit,
			String collection, BasicDBList sortingOrderConfig) {
		MongoCursor cursor = null;
		BasicDBList list = new BasicDBList();
		BasicDBObject proj = (BasicDBObject) ((projection == null) ? new BasicDBObject() : projection);

		// Negative values become 0, and a limit of 0 means no limit to the driver. Example: start
		// -1, limit -1 gives skip 0, limit 0, so the whole result is returned.
		int skip = (start >= 0) ? start : 0;
		int limitNo = (limit >= 0) ? limit : 0;
		if (isAuthorised) {
			try {
				if (sortingOrderConfig != null && sortingOrderConfig.size() > 0) {
					for (int i = 0; i < sortingOrderConfig.size(); i++) {
						BasicDBObject sortElement = (BasicDBObject) sortingOrderConfig.get(i);

						Set<String> sortOrderFields = sortElement.keySet();
						for (String k : sortOrderFields) {
							// This writes into the caller's orderBy, which must be non-null
							// whenever sortingOrderConfig has entries. New keys go after the ones
							// orderBy already holds, so they rank lower in the sort, and a
							// repeated key keeps only its last direction.
							orderBy.put(k, sortElement.getInt(k));

						}
					}
				}
				cursor = getCollection(collection).find((Bson) query).projection(proj)
						.collation(Collation.builder().locale("en").build()).sort((Bson) orderBy).skip(skip).limit(limitNo)
						.iterator();
				while (cursor.hasNext()) {
					Document doc = (Document) cursor.next();
					BasicDBObject dbObj = new BasicDBObject();

					// Each Document goes through its JSON form and is parsed back, so callers
					// always receive BasicDBObject values.
					list.add(BasicDBObject.parse(doc.toJson()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.toString());
			} finally {
				// Runs on both success and failure, so the server-side cursor is released even
				// when iteration throws.
				if (cursor != null)
					cursor.close();
			}
		}

		return list;

	}

	/**
	 * Org admins get the caller's query unchanged. Non-admins with at least one bundle get the
	 * role-restricted query. With neither, cursor stays null, the hasNext call fails inside the
	 * try, and the method returns the empty list.
	 */
	public BasicDBList find(DBObject query, DBObject projection, DBObject orderBy, int start, int limit,
			String collection, BasicDBList sortingOrderConfig, HttpSession session) {
		MongoCursor cursor = null;
		BasicDBList list = new BasicDBList();
		BasicDBObject proj = (BasicDBObject) ((projection == null) ? new BasicDBObject() : projection);
		System.out.println("------Authrorized----------" + isAuthorised);
		if (isAuthorised) {
			try {
				// A missing "bundleInfo" attribute throws here and is caught, so such a session
				// always gets an empty list.
				String eventSessionBundleInfo = session.getAttribute("bundleInfo").toString();
				JSONArray sessionBundleInfojsonArray = new JSONArray();
				String isOrgAdmin = (String) session.getAttribute("isOrgAdmin");
				DBObject finalQuery = new BasicDBObject();
				int skip = (start >= 0) ? start : 0;
				int limitNo = (limit >= 0) ? limit : 0;

				if (eventSessionBundleInfo != null) {

					sessionBundleInfojsonArray = new JSONArray(eventSessionBundleInfo);
					if (sessionBundleInfojsonArray.length() > 0)
						finalQuery = new BasicDBObject(getFinalQuery(eventSessionBundleInfo, query, session));
				}

				if (sortingOrderConfig != null && sortingOrderConfig.size() > 0) {
					for (int i = 0; i < sortingOrderConfig.size(); i++) {
						BasicDBObject sortElement = (BasicDBObject) sortingOrderConfig.get(i);

						Set<String> sortOrderFields = sortElement.keySet();
						for (String k : sortOrderFields) {
							orderBy.put(k, sortElement.getInt(k));

						}
					}
				}
				if (isOrgAdmin.equals("true"))
					cursor = getCollection(collection).find((Bson) query).projection(proj)
							.collation(Collation.builder().locale("en").build()).sort((Bson) orderBy).skip(skip)
							.limit(limitNo).iterator();
				else if (sessionBundleInfojsonArray.length() > 0)
					cursor = getCollection(collection).find((Bson) finalQuery).projection(proj)
							.collation(Collation.builder().locale("en").build()).sort((Bson) orderBy).skip(skip)
							.limit(limitNo).iterator();
				while (cursor.hasNext()) {
					Document doc = (Document) cursor.next();
					BasicDBObject dbObj = new BasicDBObject();

					list.add(BasicDBObject.parse(doc.toJson()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.toString());
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		return list;

	}

	/**
	 * Returns a live cursor that the caller must close. It is null when not authorised or when
	 * building the query failed. sortingOrderConfig is not read here and no collation is applied;
	 * only orderBy sorts.
	 */
	public MongoCursor findAll(DBObject query, DBObject projection, DBObject orderBy, int start, int limit,
			String collection, BasicDBList sortingOrderConfig) {
		MongoCursor cursor = null;
		BasicDBList list = new BasicDBList();
		BasicDBObject proj = (BasicDBObject) ((projection == null) ? new BasicDBObject() : projection);

		int skip = (start >= 0) ? start : 0;
		int limitNo = (limit >= 0) ? limit : 0;
		if (isAuthorised) {
			try {
				cursor = getCollection(collection).find((Bson) query).projection(proj).sort((Bson) orderBy).skip(skip)
						.limit(limitNo).iterator();

			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.toString());
				if (cursor != null)
					cursor.close();
			}
		}

		return cursor;

	}

	/**
	 * Example: a role filter R and query {status:"open"} give {$and:[R,{status:"open"}]}; a null
	 * query gives R alone. query must be a BasicDBObject because of the cast. When not authorised,
	 * the result is an empty filter.
	 */
	public BasicDBObject getFinalQuery(String eventSessionBundleInfo, DBObject query, HttpSession session)
			throws JSONException {
		BasicDBObject rollBaseQueryObj = new BasicDBObject();
		BasicDBObject rollBaseQuery = new BasicDBObject();

		rollBaseQuery = getRollBaseQuery(eventSessionBundleInfo, session);
		BasicDBObject finalQuery = new BasicDBObject();
		if (isAuthorised) {
			if (query == null) {
				finalQuery = rollBaseQuery;
			} else {
				ArrayList<BasicDBObject> oldAndNewQueryArray = new ArrayList<BasicDBObject>();
				oldAndNewQueryArray.add(rollBaseQuery);
				oldAndNewQueryArray.add((BasicDBObject) query);
				rollBaseQueryObj.append("$and", oldAndNewQueryArray);
				finalQuery = rollBaseQueryObj;
			}
		}

		return finalQuery;
	}

	/**
	 * Each bundleInfo entry becomes {$and:[{bundleId:id}, per-key conditions]}, and all entries
	 * are joined under $or. Example: bundleId 3 with region EU, region US and owner
	 * SessionAttribute.userId, for session userId "u7", gives
	 * {$or:[{$and:[{bundleId:3},{region:{$in:["EU","US"]}},{owner:"u7"}]}]}. An empty array gives
	 * an empty filter.
	 */
	public BasicDBObject getRollBaseQuery(String eventSessionBundleInfo, HttpSession session) throws JSONException {
		JSONArray sessionBundleInfojsonArray = new JSONArray(eventSessionBundleInfo);
		Integer bundleId;
		String securityContextKey = "";
		String securityContextValue = "";
		BasicDBObject andingObj = new BasicDBObject();
		ArrayList<BasicDBObject> eachSecurityContextArray = new ArrayList<BasicDBObject>();
		BasicDBObject allSecurityLevelObj = new BasicDBObject();
		if (isAuthorised) {
			for (int i = 0; i < sessionBundleInfojsonArray.length(); i++) {
				ArrayList<BasicDBObject> securityLeveljArray = new ArrayList<BasicDBObject>();
				// The cast requires bundleId to be a JSON integer; a quoted "3" throws
				// ClassCastException.
				bundleId = (Integer) sessionBundleInfojsonArray.getJSONObject(i).get("bundleId");
				String templateId = "";
				if (!sessionBundleInfojsonArray.getJSONObject(i).isNull("templateId"))
					templateId = (String) sessionBundleInfojsonArray.getJSONObject(i).get("templateId");
				// Converting to text and re-parsing accepts securityContext either as a JSON array
				// or as a string holding one. A missing key throws.
				JSONArray jsonsecurityContextArray = new JSONArray(
						sessionBundleInfojsonArray.getJSONObject(i).get("securityContext").toString());
				securityLeveljArray.add(new BasicDBObject("bundleId", bundleId));
				BasicDBObject mappingObj = new BasicDBObject();
				for (int j = 0; j < jsonsecurityContextArray.length(); j++) {
					// isNull is true both for an absent "key" and for JSON null, so such entries
					// are skipped in this pass and in getRoleMappingQuery.
					if (!jsonsecurityContextArray.getJSONObject(j).isNull("key")) {
						securityContextKey = jsonsecurityContextArray.getJSONObject(j).getString("key");
						securityContextValue = jsonsecurityContextArray.getJSONObject(j).getString("value");

						ArrayList<String> securityInjArray = new ArrayList<String>();
						if (mappingObj.get(securityContextKey) != null && !mappingObj.get(securityContextKey).equals("")) {
							// The placeholder value is swapped for the session's userId before it
							// is stored; a session without userId stores null.
							if (securityContextValue.equals("SessionAttribute.userId")) {

								securityContextValue = (String) session.getAttribute("userId");
							}

							ArrayList<String> securityInjArray1 = (ArrayList<String>) mappingObj
									.get(securityContextKey);
							securityInjArray1.add(securityContextValue);
							mappingObj.append(securityContextKey, securityInjArray1);
						} else {
							if (securityContextValue.equals("SessionAttribute.userId")) {
								securityContextValue = (String) session.getAttribute("userId");
							}
							securityInjArray.add(securityContextValue);
							mappingObj.append(securityContextKey, securityInjArray);

						}

					}

				}
				// This first pass only collects the values for each key in mappingObj;
				// getRoleMappingQuery turns them into conditions appended after the bundleId term.
				securityLeveljArray = getRoleMappingQuery(jsonsecurityContextArray, securityLeveljArray, mappingObj,
						session);
				andingObj.append("$and", securityLeveljArray);
				eachSecurityContextArray.add(new BasicDBObject(andingObj));
				// The same growing list is re-attached on every pass, so after the loop the $or
				// holds one branch per bundle.
				allSecurityLevelObj.append("$or", eachSecurityContextArray);

			}
		}

		return allSecurityLevelObj;
	}

	/**
	 * Second pass over the same entries. A key with several collected values adds one
	 * {key:{$in:[...]}}, and the contains check stops its later entries from adding it again. A
	 * key with a single value adds plain equality on that entry's resolved value.
	 */
	private ArrayList<BasicDBObject> getRoleMappingQuery(JSONArray jsonsecurityContextArray,
			ArrayList<BasicDBObject> securityLeveljArray, BasicDBObject mappingObj, HttpSession session)
			throws JSONException {
		for (int j = 0; j < jsonsecurityContextArray.length(); j++) {

			String securityContextValue;
			if (!jsonsecurityContextArray.getJSONObject(j).isNull("key")) {
				String securityContextKey = jsonsecurityContextArray.getJSONObject(j).getString("key");

				securityContextValue = jsonsecurityContextArray.getJSONObject(j).getString("value");
				if (securityContextValue.equals("SessionAttribute.userId")) {

					securityContextValue = (String) session.getAttribute("userId");

				}
				ArrayList<String> securityInjArray2 = (ArrayList<String>) mappingObj.get(securityContextKey);
				// The lookup cannot be null, because the first pass stored a list for every
				// non-null key.
				if (securityInjArray2.size() > 1) {
					if (!securityLeveljArray
							.contains((new BasicDBObject(securityContextKey, new BasicDBObject("$in", securityInjArray2)))))
						securityLeveljArray
								.add(new BasicDBObject(securityContextKey, new BasicDBObject("$in", securityInjArray2)));
				} else {
					securityLeveljArray
							.add((new BasicDBObject(securityContextKey, securityContextValue)));
				}

			}

		}
		return securityLeveljArray;
	}

	/**
	 * Passes a null orderBy and no sorting config, so results come back unsorted.
	 */
	public BasicDBList find(DBObject query, DBObject projection, int start, int limit, String collection,
			HttpSession session) {
		return find(query, projection, null, start, limit, collection, null, session);
	}

	public BasicDBList find(DBObject query, DBObject projection, String collection, HttpSession session) {
		return find(query, projection, null, -1, -1, collection, null, session);
	}

	/**
	 * An empty sorting config means orderBy is used exactly as given.
	 */
	public BasicDBList find(DBObject query, DBObject projection, DBObject orderBy, int start, int limit,
			String collection) {
		BasicDBList res = new BasicDBList();
		try {
			res = find(query, projection, orderBy, start, limit, collection, new BasicDBList());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * A null session falls back to the unrestricted find; any other session goes through the
	 * role-filtered version.
	 */
	public BasicDBList find(DBObject query, String collection, HttpSession session) {
		if (session == null) {
			return find(query, null, null, -1, -1, collection, null);
		} else {
			return find(query, null, null, -1, -1, collection, null, session);
		}
	}

	public BasicDBObject findOne(DBObject query, String collection) {
		return findOne(query, new BasicDBObject(), collection);
	}

	/**
	 * Returns the first match in natural order, since no sort is applied. With no match, an error
	 * or no authorisation, it returns an empty BasicDBObject rather than null, so callers should
	 * test isEmpty.
	 */
	public BasicDBObject findOne(DBObject query, DBObject projection, String collection) {
		BasicDBObject object = new BasicDBObject();

		BasicDBObject proj = (BasicDBObject) ((projection == null) ? new BasicDBObject() : projection);
		if (isAuthorised) {
			try {
				Document doc = (Document) getCollection(collection).find((Bson) query).projection(proj).first();
				if (doc != null) {
					BasicDBObject dbObj = new BasicDBObject();
					object = BasicDBObject.parse(doc.toJson());
				}
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.toString());
			}
		}
		return object;
	}

	/**
	 * true means only that the update ran without an exception; matching zero documents still
	 * gives true. update must use operators such as $set, because the driver rejects a replacement
	 * document here, which is caught and reported as false.
	 */
	public boolean update(DBObject match, DBObject update, boolean upsert, boolean multi, String collectionName) {
		Boolean updateFlag = false;

		if (isAuthorised) {
			try {
				UpdateResult result = null;
				if (multi)
					result = getCollection(collectionName).updateMany((Bson) match, (Bson) update,
							new com.mongodb.client.model.UpdateOptions().upsert(upsert));
				else
					result = getCollection(collectionName).updateOne((Bson) match, (Bson) update,
							new com.mongodb.client.model.UpdateOptions().upsert(upsert));

				updateFlag = true;
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.toString());
				updateFlag = false;
			}
		}

		return updateFlag;
	}

	/**
	 * Updates at most one document.
	 */
	public boolean update(DBObject match, DBObject update, boolean upsert, String collectionName) {
		return update(match, update, upsert, false, collectionName);
	}

	/**
	 * Updates at most one document and never inserts.
	 */
	public boolean update(DBObject match, DBObject update, String collectionName) {
		return update(match, update, false, false, collectionName);
	}

	/**
	 * Unlike update, this shorthand deletes every matching document.
	 */
	public boolean remove(DBObject match, String collectionName) {

		if (isAuthorised) {
			try {

				return remove(match, collectionName, true);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}
		return false;

	}

	/**
	 * A null multiAction fails on unboxing inside the try and returns false. Like update, true
	 * does not mean anything was deleted.
	 */
	public boolean remove(DBObject match, String collectionName, Boolean multiAction) {
		Boolean deleteFlag = false;
		DeleteResult result = null;
		if (isAuthorised) {
			try {

				if (multiAction) {
					result = getCollection(collectionName).deleteMany((Bson) match);
				} else {
					result = getCollection(collectionName).deleteOne((Bson) match);
				}

				deleteFlag = true;
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e.toString());
				deleteFlag = false;
			}
		}

		return deleteFlag;
	}

	/**
	 * The stages run in argument order; with no stages, the pipeline returns every document. All
	 * output is read into memory.
	 */
	public BasicDBList aggregate(String collectionName, DBObject... options) {
		BasicDBList list = new BasicDBList();
		try {
			if (isAuthorised) {
				MongoCollection col = m_DB.getCollection(collectionName);

				List<DBObject> pipeline = new ArrayList<>(Arrays.asList(options));
				AggregateIterable<Document> output = col.aggregate(pipeline);
				Document doc;
				for (Iterator iterator = output.iterator(); iterator.hasNext();) {
					doc = (Document) iterator.next();
					BasicDBObject dbObj = new BasicDBObject();
					list.add(BasicDBObject.parse(doc.toJson()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return list;
	}

	/**
	 * For non-admins, the first stage that has $match is removed, its filter is ANDed with the
	 * role filter, and the result becomes stage 0. Example: [{$group},{$match:{a:1}}] becomes
	 * [{$match:{$and:[R,{a:1}]}},{$group}], so that $match must filter on raw document fields.
	 * Without any $match stage, R alone is prepended.
	 */
	public BasicDBList aggregate(HttpSession session, String collectionName, DBObject... options) {
		BasicDBList list = new BasicDBList();
		AggregateIterable<Document> output = null;
		try {
			if (isAuthorised) {

				String eventSessionBundleInfo = session.getAttribute("bundleInfo").toString();
				JSONArray sessionBundleInfojsonArray = new JSONArray();
				String isOrgAdmin = (String) session.getAttribute("isOrgAdmin");
				DBObject finalQuery = new BasicDBObject();
				// Parsed for admins too, so unparsable bundleInfo fails the call, logged, with an
				// empty list, even for an org admin.
				sessionBundleInfojsonArray = new JSONArray(eventSessionBundleInfo);
				MongoCollection col = m_DB.getCollection(collectionName);

				List<DBObject> pipeline = new ArrayList<>(Arrays.asList(options));
				if (!isOrgAdmin.equals("true")) {
					int cnt = 0;
					if (sessionBundleInfojsonArray.length() > 0) {
						finalQuery = new BasicDBObject(getFinalQuery(eventSessionBundleInfo, null, session));
						for (DBObject obj : pipeline) {
							if (((DBObject) obj.get("$match")) == null) {
								cnt++;
								continue;
							} else {
								DBObject match = (DBObject) obj.get("$match");
								if (eventSessionBundleInfo != null) {
									finalQuery = new BasicDBObject(getFinalQuery(eventSessionBundleInfo, match, session));

								}
								// The break right after removing is what keeps the for-each loop
								// from hitting ConcurrentModificationException.
								pipeline.remove(cnt);
								break;
							}
						}
						pipeline.add(0, new BasicDBObject("$match", finalQuery));
					} else {
						return list;
					}
					output = col.aggregate(pipeline);

				} else {
					output = col.aggregate(pipeline);
				}
				Document doc;
				for (Iterator iterator = output.iterator(); iterator.hasNext();) {
					doc = (Document) iterator.next();
					BasicDBObject dbObj = new BasicDBObject();
					list.add(BasicDBObject.parse(doc.toJson()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return list;
	}

	/**
	 * Runs cmd as a database command and returns a one-element list holding the whole reply; start
	 * and limit are not read.
	 */
	public BasicDBList textSearch(DBObject cmd, int start, int limit) {
		BasicDBList list = new BasicDBList();

		try {
			if (isAuthorised) {
				org.bson.Document commandResult = m_DB.runCommand((Bson) cmd);
				BasicDBObject dbObj = new BasicDBObject();
				list.add(BasicDBObject.parse(commandResult.toJson()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return list;
	}

	/**
	 * A null query means all documents. Embedded documents are converted to BasicDBObject, while
	 * scalar values are added unchanged.
	 */
	public BasicDBList distinct(String collectionName, String key, DBObject query) {
		BasicDBList list = new BasicDBList();
		try {
			if (isAuthorised) {
				query = ((query == null) ? new BasicDBObject() : query);
				DistinctIterable<Object> iter = getCollection(collectionName).distinct(key, Object.class)
						.filter((Bson) query);
				MongoCursor<Object> cursor = iter.iterator();

				while (cursor.hasNext()) {
					BasicDBObject dbObj = new BasicDBObject();
					Object value = cursor.next();
					list.add(value instanceof Document ? BasicDBObject.parse(((Document) value).toJson()) : value);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return list;
	}

	public BasicDBList distinct(String collectionName, String key) {
		return distinct(collectionName, key, null);
	}

	/**
	 * findOneAndUpdate returns the document as it was before the $inc, so a stored seq of 5 yields
	 * 5 and leaves 6. A missing sequence makes res null, the parse throws and is caught, and the
	 * method returns 0.
	 */
	public int getSequenceNextVal(String name) {
		int sequence = 0;

		try {
			if (isAuthorised) {
				String sequenceCollection = "sequences";
				DBObject query = new BasicDBObject();
				DBObject update = new BasicDBObject();
				DBObject seq = new BasicDBObject();
				seq.put("seq", 1);
				query.put("name", name);
				update.put("$inc", seq);
				Document res = (Document) getCollection(sequenceCollection).findOneAndUpdate((Bson) query, (Bson) update);
				BasicDBObject resObj = new BasicDBObject();
				resObj = BasicDBObject.parse(res.toJson());
				sequence = resObj.getInt("seq");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return sequence;
	}

	/**
	 * When the sequence is missing and createSqe is true, it is created with seq 2, so the value
	 * handed out now (1) is already consumed. When it is missing and createSqe is false, 1 is
	 * returned and nothing is stored.
	 */
	public int getSequenceNextVal(String name, boolean createSqe) {
		int sequence = 0;

		try {
			if (isAuthorised) {
				String sequenceCollection = "sequences";
				DBObject query = new BasicDBObject();
				DBObject update = new BasicDBObject();
				DBObject seq = new BasicDBObject();
				seq.put("seq", 1);
				query.put("name", name);
				update.put("$inc", seq);
				Document res = (Document) getCollection(sequenceCollection).findOneAndUpdate((Bson) query, (Bson) update);
				if (res == null && createSqe) {
					res = new Document();
					seq.put("seq", 2);
					seq.put("name", name);
					getCollection(sequenceCollection).insertOne((new Document(seq.toMap())));
					// put returns the key's previous value, which is null for this new object, so
					// res becomes null and the result falls to the default of 1 below.
					res = (Document) new BasicDBObject().put("seq", 1);
				}
				System.out.println("res333=============>" + res);
				BasicDBObject resObj = (res == null) ? new BasicDBObject("seq", 1)
						: (BasicDBObject.parse(res.toJson()));
				sequence = resObj.getInt("seq");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return sequence;
	}

	/**
	 * Only the client is closed and the singleton cleared; other fields keep their values. A later
	 * getInstance call builds a new manager instead of reviving this one.
	 */
	public void destroy() {
		if (m_DB != null) {
		}
		if (m_mongoClient != null) {
			m_mongoClient.close();
			m_mongoClient = null;
		}
		instance = null;
	}

	public static void main(String[] args) throws IOException {

	}

	public String getMongoReplicaSet() {
		return this.m_replicaSet;
	}

	/**
	 * Read only by setMongoClient during construction, so changing it afterwards does not touch
	 * the open client.
	 */
	public void setMongoReplicaSet(String m_replicas) {
		this.m_replicaSet = m_replicas;
	}

	/**
	 * Only the key names are used: every field becomes ascending in a compound index, in key
	 * order. Example: {a:1,b:-1} creates the index "a_1_b_1". There is no isAuthorised check here.
	 */
	public String createIndex(String collectionName, BasicDBObject indexQry) {
		List<String> list = new ArrayList<String>();
		for (String o : indexQry.keySet()) {
			list.add(o);
		}
		return getCollection(collectionName).createIndex(Indexes.ascending(list));
	}

	/**
	 * Reserves a block of numbers. Example: stored 10 with totalReserveSeq 5 gives startSeq 10,
	 * stores 15, and returns endSeq 14. A totalReserveSeq of 0 is treated as 1. A newly created
	 * sequence stores 2 whatever the block size, so the result is startSeq 1, endSeq 1.
	 */
	public BasicDBObject getPreserveSequenceNextVal(String name, boolean createSqe, int totalReserveSeq) {
		int sequence = 0;
		BasicDBObject response = null;

		try {
			if (isAuthorised) {
				String sequenceCollection = "sequences";
				DBObject query = new BasicDBObject();
				DBObject update = new BasicDBObject();
				DBObject seq = new BasicDBObject();
				seq.put("seq", ((totalReserveSeq == 0) ? 1 : totalReserveSeq));
				query.put("name", name);
				update.put("$inc", seq);
				Document res = (Document) getCollection(sequenceCollection).findOneAndUpdate((Bson) query, (Bson) update);
				if (res == null && createSqe) {
					res = new Document();
					seq.put("seq", 2);
					seq.put("name", name);
					getCollection(sequenceCollection).insertOne((new Document(seq.toMap())));
					res = (Document) new BasicDBObject().put("seq", 1);
				}
				sequence = (res == null) ? 1 : (BasicDBObject.parse(res.toJson())).getInt("seq");
				Document document1 = (Document) getCollection(sequenceCollection).find(new BasicDBObject("name", name))
						.first();
				// seq may be stored as an Integer or as a double; a double is rounded to the
				// nearest int.
				int latsetSeqId = document1.get("seq") instanceof Integer ? document1.getInteger("seq")
						: (int) Math.round((double) document1.get("seq"));
				response = new BasicDBObject("startSeq", sequence).append("endSeq", latsetSeqId - 1);

			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}

		return response;
	}

	/**
	 * Runs mongoexport as a child process and waits for it. true means exit code 0. The arguments
	 * are passed as an array, so no shell interprets them. The atlas path uses a fixed binary
	 * location and an SRV URI built from MongoDBServerConfig.IP_ADDRESS; the other path finds
	 * mongoexport on the PATH.
	 */
	public boolean exportCollection(String collectionName,String destinationPath) {
		if (isAuthorised) {
			boolean status = true;
			try {
				String fileName = destinationPath;
				String db = m_DBName;
				String col = collectionName;
				// m_port is still the 27017 default unless the host/port constructor set it.
				String Host = m_host + ":" + m_port;
				String username = this.uid;
				String password = this.pwd;
				String[] command;
				if (atlas.equalsIgnoreCase("true")) {
					String mongoIp = "mongodb+srv://" + MongoDBServerConfig.IP_ADDRESS.getValue() + "/" + db;
					System.out.println("mongoIp ------>>>>>>>" + mongoIp);

					command = new String[] { "/var/lib/mongodb-atlas/bin/mongoexport", "--uri", mongoIp,
							"--collection=" + col, "-u", username, "-p", password, "--out=" + fileName };

				} else {
					command = new String[] { "mongoexport", "-h", Host, "-d", db, "--collection=" + col, "-u",
							username, "-p", password, "--out=" + fileName };
				}
				
				// The password is masked in this printout, but the real value is still passed to
				// the child process on its command line.
				System.out.println("Command ------>>>>>>>"
						+ String.join(" ", command).replace(" -p " + password + " ", " -p **** "));
				Process process = Runtime.getRuntime().exec(command);
				int waitFor = process.waitFor();
				if (waitFor != 0) {
					status = false;
				}

			} catch (Exception e) {
				status = false;
				e.printStackTrace();
				LOGGER.error(e.toString());
			}
			return status;
		}
		return false;
	}


}

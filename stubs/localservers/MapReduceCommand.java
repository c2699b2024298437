package localservers;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/*
 * Part of the stand-in for the MongoDB server: the mapReduce command with inline output, which
 * mongo-java-server lacks. It runs the caller's JavaScript map on each document of the query (in
 * the sort's order) with emit, and its reduce on each key that got more than one value, in the
 * Nashorn engine, as MongoDB does; the answer holds results, counts and timeMillis.
 */
class MapReduceCommand {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static final String RUNNER = "var __emitted = {}, __keys = [], __emits = 0;"
			+ "function emit(key, value) { var k = JSON.stringify(key === undefined ? null : key); if (!(k in __emitted)) { __emitted[k] = []; __keys.push(k); } __emitted[k].push(value); __emits++; }"
			+ "function __run(documents, map, reduce) { var docs = JSON.parse(documents), results = [];"
			+ " for (var i = 0; i < docs.length; i++) map.call(docs[i]);"
			+ " for (var j = 0; j < __keys.length; j++) { var values = __emitted[__keys[j]], key = JSON.parse(__keys[j]);"
			+ "  results.push({ _id: key, value: values.length == 1 ? values[0] : reduce(key, values) }); }"
			+ " return JSON.stringify({ results: results, input: docs.length, emit: __emits }); }";

	static Document run(MongoDatabase database, Document command) {
		try {
			return mapReduce(database, command);
		} catch (Exception e) {
			throw new MongoServerError(139, "JSInterpreterFailure", String.valueOf(e.getMessage()));
		}
	}

	@SuppressWarnings("unchecked")
	private static Document mapReduce(MongoDatabase database, Document command) throws Exception {
		long started = System.currentTimeMillis();
		String name = command.containsKey("mapreduce") ? (String) command.get("mapreduce") : (String) command.get("mapReduce");
		MongoCollection<?> collection = database.resolveCollection(name, false);
		List<Object> documents = new ArrayList<Object>();
		if (collection != null) {
			// Only query and sort shape the input in this stub. MongoDB's mapReduce also applies
			// limit, finalize, scope and out, but here they are ignored and results always come
			// back inline.
			Document query = new Document("$query", command.containsKey("query") ? command.get("query") : new Document());
			if (command.containsKey("sort"))
				query.append("$orderby", command.get("sort"));
			for (Document document : collection.handleQuery(query))
				documents.add(plain(document));
		}
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
		engine.eval(RUNNER);
		Object map = engine.eval("(" + code(command.get("map")) + ")");
		Object reduce = engine.eval("(" + code(command.get("reduce")) + ")");
		String answer = (String) ((Invocable) engine).invokeFunction("__run", JSON.writeValueAsString(documents), map, reduce);
		Map<String, Object> out = JSON.readValue(answer, Map.class);
		List<Object> results = new ArrayList<Object>();
		for (Object result : (List<Object>) out.get("results"))
			results.add(bson(result));
		// counts.reduce is fixed at 0 in this stub, while MongoDB reports how many times reduce
		// ran.
		return new Document("results", results).append("timeMillis", (int) (System.currentTimeMillis() - started))
				.append("counts", new Document("input", out.get("input")).append("emit", out.get("emit")).append("reduce", 0)
						.append("output", results.size()))
				.append("ok", 1.0);
	}

	/* the function's source, without the statement's closing semicolon */
	private static String code(Object function) {
		String code = function instanceof BsonJavaScript ? ((BsonJavaScript) function).getCode() : function.toString();
		return code.trim().replaceAll(";+$", "");
	}

	/* a document as plain maps, lists and values for JSON; dates as ISO text */
	private static Object plain(Object value) {
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				map.put(entry.getKey().toString(), plain(entry.getValue()));
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Collection<?>) value)
				list.add(plain(item));
			return list;
		}
		if (value instanceof Date)
			return ((Date) value).toInstant().toString();
		if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String)
			return value;
		return value.toString();
	}

	@SuppressWarnings("unchecked")
	private static Object bson(Object value) {
		if (value instanceof Map) {
			Document document = new Document();
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
				document.put(entry.getKey(), bson(entry.getValue()));
			return document;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<Object>) value)
				list.add(bson(item));
			return list;
		}
		return value;
	}
}

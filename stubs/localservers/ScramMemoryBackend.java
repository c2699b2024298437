package localservers;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Part of the stand-in for the MongoDB server: mongo-java-server's in-memory backend, which has no
 * sign-in, plus the server side of SCRAM-SHA-1 (saslStart / saslContinue) for one user, as a
 * MongoDB server does it. com.bramezo.db.MongoDBManager always connects with a SCRAM-SHA-1 credential.
 * Also the $text query operator of find and count, which that server lacks: without a text index, a
 * document matches when one of its string values holds one of the $search words, case-insensitive.
 */
public class ScramMemoryBackend extends MemoryBackend {

	private static final int ITERATIONS = 10000;

	private final String user;
	private final String password;
	private final Map<Channel, String[]> conversations = new ConcurrentHashMap<Channel, String[]>();

	public ScramMemoryBackend(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		if (command.equalsIgnoreCase("mapReduce"))
			return MapReduceCommand.run(resolveDatabase(databaseName), query);
		if (command.equalsIgnoreCase("find") || command.equalsIgnoreCase("count"))
			textSearch(databaseName, (String) query.get(command), query, command.equalsIgnoreCase("find") ? "filter" : "query");
		try {
			if (command.equalsIgnoreCase("saslStart"))
				return saslStart(channel, payload(query));
			if (command.equalsIgnoreCase("saslContinue"))
				return saslContinue(channel, payload(query));
		} catch (MongoServerError e) {
			throw e;
		} catch (Exception e) {
			throw authenticationFailed();
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	/* replaces a $text of the filter (or of one of its $and parts) by the _ids of the documents that the rest of the filter finds and whose strings hold a $search word */
	private void textSearch(String databaseName, String collectionName, Document command, String filterKey) {
		Document filter = command.get(filterKey) instanceof Document ? (Document) command.get(filterKey) : new Document();
		Object text = filter.remove("$text");
		if (text == null && filter.get("$and") instanceof List)
			for (Object part : (List<?>) filter.get("$and"))
				if (text == null && part instanceof Document)
					text = ((Document) part).remove("$text");
		if (!(text instanceof Document))
			return;
		// The $search string is split only on whitespace, and each word matches as a plain
		// substring of any string value. MongoDB instead refuses $text without a text index,
		// matches stemmed whole words, and supports quoted phrases and negated terms.
		String[] words = String.valueOf(((Document) text).get("$search")).toLowerCase().trim().split("\\s+");
		List<Object> ids = new ArrayList<Object>();
		MongoCollection<?> collection = resolveDatabase(databaseName).resolveCollection(collectionName, false);
		if (collection != null)
			for (Document document : collection.handleQuery(new Document("$query", filter)))
				if (holds(document, words))
					ids.add(document.get("_id"));
		command.put(filterKey, new Document("$and", Arrays.asList(filter, new Document("_id", new Document("$in", ids)))));
	}

	private static boolean holds(Object value, String[] words) {
		if (value instanceof Map)
			return holds(((Map<?, ?>) value).values(), words);
		if (value instanceof Collection)
			for (Object item : (Collection<?>) value)
				if (holds(item, words))
					return true;
		if (value instanceof String)
			for (String word : words)
				if (!word.isEmpty() && ((String) value).toLowerCase().contains(word))
					return true;
		return false;
	}

	private static String payload(Document query) {
		Object payload = query.get("payload");
		byte[] bytes = payload instanceof BinData ? ((BinData) payload).getData() : (byte[]) payload;
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/* client-first "n,,n=user,r=nonce": answers "r=nonce+ours,s=salt,i=iterations" */
	private Document saslStart(Channel channel, String clientFirst) throws Exception {
		String bare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
		String name = attribute(bare, 'n').replace("=2C", ",").replace("=3D", "=");
		// Only the one user given to the constructor can sign in, and the database named by the
		// client is not checked. MongoDB instead looks the user up in that database.
		if (!name.equals(user))
			throw authenticationFailed();
		// A new random salt is made for each conversation, whereas MongoDB keeps one stored salt
		// per user. The client derives its key from whatever salt it is sent, so sign-in still
		// succeeds.
		byte[] salt = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		byte[] nonce = new byte[24];
		random.nextBytes(nonce);
		String serverFirst = "r=" + attribute(bare, 'r') + Base64.getEncoder().encodeToString(nonce) + ",s="
				+ Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		conversations.put(channel, new String[] { bare, serverFirst, Base64.getEncoder().encodeToString(salt) });
		return reply(1, false, serverFirst);
	}

	/* client-final "c=...,r=...,p=proof": checks the proof and answers "v=server signature"; the next message ends it */
	private Document saslContinue(Channel channel, String clientFinal) throws Exception {
		String[] state = conversations.get(channel);
		if (state == null)
			throw authenticationFailed();
		if (state[0] == null) {
			conversations.remove(channel);
			return reply(1, true, "");
		}
		String withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
		byte[] proof = Base64.getDecoder().decode(attribute(clientFinal, 'p'));
		String authMessage = state[0] + "," + state[1] + "," + withoutProof;
		byte[] saltedPassword = saltedPassword(Base64.getDecoder().decode(state[2]));
		byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(saltedPassword, "Client Key"));
		byte[] clientSignature = hmac(storedKey, authMessage);
		byte[] clientKey = new byte[proof.length];
		for (int i = 0; i < proof.length; i++)
			clientKey[i] = (byte) (proof[i] ^ clientSignature[i]);
		if (!MessageDigest.isEqual(storedKey, MessageDigest.getInstance("SHA-1").digest(clientKey))) {
			conversations.remove(channel);
			throw authenticationFailed();
		}
		byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
		state[0] = null;
		return reply(1, false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
	}

	/* MongoDB's SCRAM-SHA-1 password is the hex MD5 of "user:mongo:password" */
	private byte[] saltedPassword(byte[] salt) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5)
			hex.append(String.format("%02x", b));
		PBEKeySpec spec = new PBEKeySpec(hex.toString().toCharArray(), salt, ITERATIONS, 160);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
	}

	private static byte[] hmac(byte[] key, String message) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
	}

	private static String attribute(String message, char name) {
		for (String part : message.split(","))
			if (part.length() > 1 && part.charAt(0) == name && part.charAt(1) == '=')
				return part.substring(2);
		throw new IllegalArgumentException("no " + name + " in SCRAM message");
	}

	private static Document reply(int conversationId, boolean done, String payload) {
		return new Document("conversationId", conversationId).append("done", done)
				.append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
	}

	private static MongoServerError authenticationFailed() {
		return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
	}
}

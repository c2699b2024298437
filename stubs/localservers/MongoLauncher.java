package localservers;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.util.JSON;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.bson.Document;

/*
 * Starts MongoDB's replacement here: de.bwaldvogel mongo-java-server, in memory, speaking
 * MongoDB's wire protocol on 127.0.0.1, with the port, user, password and database of the
 * webapp's MongoConfig.properties (path in the first argument). It then imports the program's
 * initial data, src/main/mongo/<collection>.json (a JSON array of documents each), as
 * mongoimport would. The data lives as long as the process.
 */
public class MongoLauncher {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(args.length > 0 ? args[0] : "src/main/webapp/WEB-INF/classes/MongoConfig.properties")) {
			settings.load(reader);
		}
		MongoServer server = start(settings.getProperty("MONGO.USER"), settings.getProperty("MONGO.PWD"),
				Integer.parseInt(settings.getProperty("MONGO.PORT")), settings.getProperty("MONGO.DATABASE"),
				new File(args.length > 1 ? args[1] : "src/main/mongo"));
		System.out.println("MongoDB replacement listening on " + server.getLocalAddress());
		Thread.currentThread().join();
	}

	public static MongoServer start(String user, String password, int port, String database, File initialData)
			throws IOException {
		MongoServer server = new MongoServer(new ScramMemoryBackend(user, password));
		server.bind("127.0.0.1", port);
		try (MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port),
				MongoCredential.createScramSha1Credential(user, database, password.toCharArray()),
				MongoClientOptions.builder().build())) {
			for (File file : initialData.listFiles((folder, name) -> name.endsWith(".json"))) {
				List<Document> documents = new ArrayList<Document>();
				for (Object document : (BasicDBList) JSON.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)))
					documents.add(new Document(((BasicDBObject) document).toMap()));
				client.getDatabase(database).getCollection(file.getName().replace(".json", "")).insertMany(documents);
			}
		}
		return server;
	}
}

package localservers;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the push service, an outside server: takes the POSTs of com.bramezo.push.POST2GCM
 * (JSON {"registration_ids": [...], "data": {...}}, header "Authorization: key=...") at the path of
 * Push-URL of the webapp's MongoConfig.properties, keeps one {"to", "data"} a device and prints it,
 * and answers how many it took. A request without a key is refused (401).
 */
public class PushServiceStandIn {

	public static final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(args.length > 0 ? args[0] : "src/main/webapp/WEB-INF/classes/MongoConfig.properties")) {
			settings.load(reader);
		}
		URL url = new URL(settings.getProperty("Push-URL"));
		start(url.getPort(), url.getPath());
		System.out.println("Push service stand-in listening on " + url);
	}

	public static HttpServer start(int port, String path) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			String key = exchange.getRequestHeaders().getFirst("Authorization");
			JSONObject answer = new JSONObject();
			int status = 401;
			if (key != null && key.startsWith("key=")) {
				try {
					JSONObject message = new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
					JSONArray devices = message.getJSONArray("registration_ids");
					for (int i = 0; i < devices.length(); i++) {
						JSONObject push = new JSONObject().put("to", devices.get(i)).put("data", message.getJSONObject("data"));
						received.add(push);
						System.out.println("push received: " + push);
					}
					answer.put("success", devices.length()).put("failure", 0);
					status = 200;
				} catch (JSONException e) {
					status = 400;
				}
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}

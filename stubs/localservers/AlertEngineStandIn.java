package localservers;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

/*
 * Stand-in for the alert engine, an outside server: takes the POSTs of
 * com.bramezo.manager.AlertManager (form field "details", a JSON array of alerts) at
 * http://127.0.0.1:{Port}/{Application}/ and keeps and prints each alert it receives.
 * Port and Application come from the webapp's MongoConfig.properties (path in the first argument).
 */
public class AlertEngineStandIn {

	public static final List<Object> received = new CopyOnWriteArrayList<Object>();

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(args.length > 0 ? args[0] : "src/main/webapp/WEB-INF/classes/MongoConfig.properties")) {
			settings.load(reader);
		}
		start(Integer.parseInt(settings.getProperty("Port")), settings.getProperty("Application"));
		System.out.println("Alert engine stand-in listening on 127.0.0.1:" + settings.getProperty("Port"));
	}

	public static HttpServer start(int port, String application) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/" + application + "/", exchange -> {
			String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			int status = 400;
			try {
				for (String field : body.split("&")) {
					if (field.startsWith("details=")) {
						JSONArray alerts = new JSONArray(URLDecoder.decode(field.substring(8), "UTF-8"));
						for (int i = 0; i < alerts.length(); i++) {
							received.add(alerts.get(i));
							System.out.println("alert received: " + alerts.get(i));
						}
						status = 200;
					}
				}
			} catch (JSONException e) {
				status = 400;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}

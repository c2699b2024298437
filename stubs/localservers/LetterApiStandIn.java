package localservers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Stand-in for the python letter API, an outside server that AngManager calls (req 100005, 100020)
 * at the letterAPIURL of bramezo/js/config/AnGConfig.json: POST /letters/.../{letter kind} with
 * the field docData (a JSON object, in the query or the form). It writes the letter as an HTML page
 * of docData's fields into the temp folder and answers {success, result, path, htmlString}.
 */
public class LetterApiStandIn {

	public static void main(String[] args) throws Exception {
		try (Reader reader = new FileReader(args.length > 0 ? args[0] : "src/main/webapp/bramezo/js/config/AnGConfig.json")) {
			int port = URI.create(new JSONObject(new JSONTokener(reader)).getString("letterAPIURL")).getPort();
			start(port);
			System.out.println("Letter API stand-in listening on 127.0.0.1:" + port);
		}
	}

	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/letters/", exchange -> {
			String fields = exchange.getRequestURI().getRawQuery() + "&" + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			String kind = path.substring(path.lastIndexOf('/') + 1);
			java.util.Map<String, Object> failure = new java.util.HashMap<String, Object>();
			failure.put("success", false);
			failure.put("path", "");
			failure.put("htmlString", "");
			failure.put("result", "docData is missing or not a JSON object");
			JSONObject answer = new JSONObject(failure);
			for (String field : fields.split("&")) {
				if (field.startsWith("docData=")) {
					try {
						JSONObject docData = new JSONObject(URLDecoder.decode(field.substring(8), "UTF-8"));
						StringBuilder html = new StringBuilder("<html><body><h1>" + StringEscapeUtils.escapeHtml4(kind) + "</h1>");
						for (java.util.Iterator<?> keys = docData.keys(); keys.hasNext();) {
							String key = (String) keys.next();
							html.append("<p>").append(StringEscapeUtils.escapeHtml4(key)).append(": ")
									.append(StringEscapeUtils.escapeHtml4(String.valueOf(docData.get(key)))).append("</p>");
						}
						html.append("</body></html>");
						File letter = File.createTempFile(kind + "-", ".html");
						Files.write(letter.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
						answer.put("success", true).put("result", "Letter generated").put("path", letter.getAbsolutePath()).put("htmlString", html);
					} catch (Exception e) {
						System.out.println("letter not generated: " + e);
					}
				}
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}

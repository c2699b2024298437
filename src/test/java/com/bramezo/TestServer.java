package com.bramezo;

import com.bramezo.db.MongoDBManager;
import com.bramezo.websocket.ChatServer;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import localservers.AlertEngineStandIn;
import localservers.MongoLauncher;
import localservers.PushServiceStandIn;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * One webapp for all tests of the JVM: the MongoDB replacement and the alert engine stand-in on
 * free ports, and Jetty serving a copy of src/main/webapp whose settings point at them.
 */
public class TestServer {

	public static int port;
	public static File webRoot;
	/** The SMTP server that the mail services send to. */
	public static GreenMail mail;
	private static Server jetty;

	public static synchronized void start() throws Exception {
		if (jetty != null)
			return;
		int mongoPort = freePort(), alertPort = freePort(), pushPort = freePort(), smtpPort = freePort(), imapPort = freePort();
		port = freePort();
		MongoLauncher.start("bramezo", "bramezo", mongoPort, "bramezo", new File("src/main/mongo"));
		AlertEngineStandIn.start(alertPort, "alertEngine");
		PushServiceStandIn.start(pushPort, "/gcm/send");
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtpPort, "127.0.0.1", "smtp"), new ServerSetup(imapPort, "127.0.0.1", "imap") }).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		webRoot = Files.createTempDirectory("bramezo-web").toFile();
		FileUtils.copyDirectory(new File("src/main/webapp"), webRoot);
		Files.write(new File(webRoot, "WEB-INF/classes/MongoConfig.properties").toPath(),
				("\nMONGO.PORT=" + mongoPort + "\nPort=" + alertPort + "\nAsync-Port=" + port + "\nPush-URL=http://127.0.0.1:" + pushPort
						+ "/gcm/send\nnotificationEmailPort=" + smtpPort + "\n").getBytes(),
				StandardOpenOption.APPEND);
		jetty = new Server(port);
		WebAppContext context = new WebAppContext(webRoot.getAbsolutePath(), "/bramezo");
		context.setParentLoaderPriority(true);
		jetty.setHandler(context);
		WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(ChatServer.class));
		jetty.start();
	}

	/** The same stack, to try jobs by hand: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.bramezo.TestServer */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("webapp at http://127.0.0.1:" + port + "/bramezo/bramezo, files under " + webRoot + ", mail at imap://127.0.0.1:" + mail.getImap().getPort());
		jetty.join();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static MongoDBManager mongo() {
		return MongoDBManager.getInstance();
	}

	/** A browser: keeps its own session cookie. */
	public static class Client {
		private final CookieManager cookies = new CookieManager();

		/** POSTs the fields (name, value, name, value ...) to /bramezo/{path} and returns the body. */
		public String post(String path, String... fields) throws IOException {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2)
				form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			URL url = new URL("http://127.0.0.1:" + port + "/bramezo/" + path);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			String cookie = cookies.getCookieStore().getCookies().isEmpty() ? null
					: cookies.getCookieStore().getCookies().get(0).toString();
			if (cookie != null)
				con.setRequestProperty("Cookie", cookie);
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
				cookies.put(url.toURI(), con.getHeaderFields());
				return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8).trim();
			} catch (java.net.URISyntaxException e) {
				throw new IOException(e);
			}
		}

		/** The session cookie, for a websocket handshake. */
		public String cookie() {
			return cookies.getCookieStore().getCookies().get(0).toString();
		}

		public String bramezo(String... fields) throws IOException {
			return post("bramezo", fields);
		}

		/** Signs up the user (req 1009) and opens a session through the sign-in service (defaultLogin). */
		public Client signIn(String email, String password, boolean orgAdmin) throws IOException {
			new Client().bramezo("req", "1009", "collection", "config", "full_name", email, "email", email, "password", password);
			if (orgAdmin)
				mongo().update(new BasicDBObject("emailId", email), new BasicDBObject("$set", new BasicDBObject("isOrgAdmin", "true")), "user_confidential");
			bramezo("req", "1003", "defaultLogin", "ok", "orgId", "1", "userid", email, "password", password);
			return this;
		}
	}
}

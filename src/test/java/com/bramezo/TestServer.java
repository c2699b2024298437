/*
 * Starts, once per JVM, a MongoDB, the local HTTP services and GreenMail on freshly picked ports,
 * then Jetty serving a temporary copy of src/main/webapp whose settings files are extended or
 * rewritten to point at those ports. start is synchronized and returns at once after the first
 * run, so each test class can call it from @BeforeClass and share one server. Client acts as a
 * browser session over HTTP, sending back the cookie from earlier replies, and signIn chains
 * sign-up and sign-in so a test begins with an open session.
 */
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
import localservers.LetterApiStandIn;
import localservers.MailServiceStandIn;
import localservers.MongoLauncher;
import localservers.PushServiceStandIn;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * One webapp for all tests of the JVM: the MongoDB replacement, the stand-ins and GreenMail on
 * free ports, and Jetty serving a copy of src/main/webapp whose settings point at them.
 */
public class TestServer {

	public static int port;
	public static File webRoot;
	/** The SMTP server that the mail services send to. */
	public static GreenMail mail;
	private static Server jetty;

	public static synchronized void start() throws Exception {
		// Once a run has set jetty, later calls return here and share the same servers, ports and
		// web root.
		if (jetty != null)
			return;
		// Each port comes from a socket bound to port 0 and closed again; the servers bind it only
		// afterwards.
		int mongoPort = freePort(), alertPort = freePort(), pushPort = freePort(), smtpPort = freePort(), imapPort = freePort(), mailPort = freePort(), letterPort = freePort();
		port = freePort();
		MongoLauncher.start("bramezo", "bramezo", mongoPort, "bramezo", new File("src/main/mongo"));
		AlertEngineStandIn.start(alertPort, "alertEngine");
		PushServiceStandIn.start(pushPort, "/gcm/send");
		MailServiceStandIn.start(mailPort, "/mailService/", "127.0.0.1", "" + smtpPort);
		LetterApiStandIn.start(letterPort);
		// SMTP receives the webapp's mail and IMAP lets it be read back; with authentication
		// disabled, GreenMail accepts the login that EmailSender sends.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtpPort, "127.0.0.1", "smtp"), new ServerSetup(imapPort, "127.0.0.1", "imap") }).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		webRoot = Files.createTempDirectory("bramezo-web").toFile();
		FileUtils.copyDirectory(new File("src/main/webapp"), webRoot);
		// The lines are appended after the copied settings, and java.util.Properties keeps the
		// last value of a repeated key, so these entries win over the file's own.
		Files.write(new File(webRoot, "WEB-INF/classes/MongoConfig.properties").toPath(),
				("\nMONGO.PORT=" + mongoPort + "\nALERTPORT=" + mongoPort + "\nPort=" + alertPort + "\nAsync-Port=" + port + "\nPush-URL=http://127.0.0.1:" + pushPort
						+ "/gcm/send\nnotificationEmailPort=" + smtpPort + "\nMailservicePort=" + mailPort + "\n").getBytes(),
				StandardOpenOption.APPEND);
		Files.write(new File(webRoot, "AppRepo/Bramezo/bramezoServer/bramezoConfig.properties").toPath(), ("\nAsync-Port=" + port + "\n").getBytes(),
				StandardOpenOption.APPEND);
		// The JSON settings hold the ports as text, so a plain replace swaps every occurrence, for
		// example 27017 for the Mongo port picked above.
		replacePort("WEB-INF/classes/DBConfig.json", "27017", mongoPort);
		replacePort("WEB-INF/classes/BulkUploadDBConfig.json", "27017", mongoPort);
		replacePort("bramezo/js/config/AnGConfig.json", "8093", letterPort);
		jetty = new Server(port);
		WebAppContext context = new WebAppContext(webRoot.getAbsolutePath(), "/bramezo");
		// Parent-first loading makes the webapp use the classes of the test classpath, the same
		// ones the tests load.
		context.setParentLoaderPriority(true);
		jetty.setHandler(context);
		// Registers ChatServer on the websocket container before Jetty starts.
		WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(ChatServer.class));
		jetty.start();
	}

	/** The same stack, to try jobs by hand: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.bramezo.TestServer */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("webapp at http://127.0.0.1:" + port + "/bramezo/bramezo, files under " + webRoot + ", mail at imap://127.0.0.1:" + mail.getImap().getPort());
		// join blocks until Jetty stops, which keeps main running.
		jetty.join();
	}

	/** Points the fixed port of a settings file in the copy at the server started here. */
	private static void replacePort(String path, String fixed, int free) throws IOException {
		File file = new File(webRoot, path);
		FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, StandardCharsets.UTF_8).replace(fixed, "" + free), StandardCharsets.UTF_8);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Because of parent-first loading, this is the same MongoDBManager instance the webapp uses,
	 * so tests can seed and read its collections directly.
	 */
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
			// Only the first stored cookie is sent; before any reply has set one, the request goes
			// without a Cookie header.
			String cookie = cookies.getCookieStore().getCookies().isEmpty() ? null
					: cookies.getCookieStore().getCookies().get(0).toString();
			if (cookie != null)
				con.setRequestProperty("Cookie", cookie);
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Reading the error stream for a 4xx or 5xx reply returns its body instead of
			// throwing, and the cookies of any reply are stored for the next request.
			try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
				cookies.put(url.toURI(), con.getHeaderFields());
				return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8).trim();
			} catch (java.net.URISyntaxException e) {
				throw new IOException(e);
			}
		}

		/** The session cookie, for a websocket handshake. */
		public String cookie() {
			// Throws if no reply has set a cookie yet.
			return cookies.getCookieStore().getCookies().get(0).toString();
		}

		public String bramezo(String... fields) throws IOException {
			return post("bramezo", fields);
		}

		/** Signs up the user (req 1009) and opens a session through the sign-in service (defaultLogin). */
		public Client signIn(String email, String password, boolean orgAdmin) throws IOException {
			// Sign-up runs on a fresh Client, so its cookie never enters this session; only the
			// defaultLogin reply below sets this client's cookie.
			new Client().bramezo("req", "1009", "collection", "config", "full_name", email, "email", email, "password", password);
			if (orgAdmin)
				mongo().update(new BasicDBObject("emailId", email), new BasicDBObject("$set", new BasicDBObject("isOrgAdmin", "true")), "user_confidential");
			bramezo("req", "1003", "defaultLogin", "ok", "orgId", "1", "userid", email, "password", password);
			return this;
		}
	}
}

package localservers;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Stand-in for the mail service, an outside server: takes the POSTs of
 * com.bramezo.handler.NotificationModuleHandler (form field "details", a JSON mail {to, cc, bcc,
 * from, subject, content}, or a list of them) at
 * {MailserviceProtocol}://{MailserviceHost}:{MailservicePort}/{MailService}/ and sends each as an
 * HTML mail through the SMTP server of notificationEmailHost/Port (settings of the webapp's
 * MongoConfig.properties). Entries of to, cc and bcc may hold comma-separated addresses. A mail
 * without any recipient, or details that are not JSON, are refused (400); a failed send
 * answers 500.
 */
public class MailServiceStandIn {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(args.length > 0 ? args[0] : "src/main/webapp/WEB-INF/classes/MongoConfig.properties")) {
			settings.load(reader);
		}
		start(Integer.parseInt(settings.getProperty("MailservicePort")), "/" + settings.getProperty("MailService") + "/",
				settings.getProperty("notificationEmailHost"), settings.getProperty("notificationEmailPort"));
		System.out.println("Mail service stand-in listening on 127.0.0.1:" + settings.getProperty("MailservicePort"));
	}

	public static HttpServer start(int port, String path, String smtpHost, String smtpPort) throws Exception {
		Properties smtp = new Properties();
		smtp.put("mail.smtp.host", smtpHost);
		smtp.put("mail.smtp.port", smtpPort);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			int status = 400;
			try {
				for (String field : IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
					if (field.startsWith("details=")) {
						String details = URLDecoder.decode(field.substring(8), "UTF-8").trim();
						JSONArray mails = details.startsWith("[") ? new JSONArray(details) : new JSONArray().put(new JSONObject(details));
						status = 200;
						for (int i = 0; i < mails.length() && status == 200; i++)
							status = send(Session.getInstance(smtp), mails.getJSONObject(i));
					}
				}
			} catch (Exception e) {
				System.err.println("mail service: " + e);
				status = status == 200 ? 500 : 400;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static int send(Session session, JSONObject mail) throws Exception {
		MimeMessage message = new MimeMessage(session);
		if (!mail.optString("from").isEmpty())
			message.setFrom(new InternetAddress(mail.getString("from")));
		String[] fields = { "to", "cc", "bcc" };
		Message.RecipientType[] types = { Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC };
		for (int f = 0; f < fields.length; f++) {
			JSONArray addresses = mail.optJSONArray(fields[f]) == null ? new JSONArray() : mail.getJSONArray(fields[f]);
			for (int i = 0; i < addresses.length(); i++)
				message.addRecipients(types[f], InternetAddress.parse(addresses.getString(i)));
		}
		if (message.getAllRecipients() == null)
			return 400;
		message.setSubject(mail.optString("subject"));
		message.setContent(mail.optString("content"), "text/html; charset=utf-8");
		Transport.send(message);
		System.out.println("mail sent: " + mail.optString("subject"));
		return 200;
	}
}

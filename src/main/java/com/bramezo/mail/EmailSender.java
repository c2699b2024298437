/*
 * Builds one HTML message with JavaMail and sends it in a single blocking call. The constructor
 * only stores its arguments; sendEmail reads the SMTP settings from
 * StartUpInitializer.mongoConfigProp at send time, so StartUpInitializer.initialize must have run
 * before. Recipients of the three kinds come from JSON arrays, and every failure is printed and
 * reported as false rather than thrown.
 */
package com.bramezo.mail;

import com.bramezo.init.StartUpInitializer;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;

/**
 * Sends one HTML mail through the SMTP server of the settings (notificationEmailHost and
 * notificationEmailPort of MongoConfig.properties), signing in with the given login.
 */
public class EmailSender {

	/**
	 * Any of the three arrays may be null; addRecipients then adds no recipient of that kind.
	 */
	private final JSONArray to, cc, bcc;
	private final String from, subject, message, login, password;

	public EmailSender(JSONArray to, String from, String subject, String message, String login, String password,
			JSONArray cc, JSONArray bcc) {
		this.to = to;
		this.from = from;
		this.subject = subject;
		this.message = message;
		this.login = login;
		this.password = password;
		this.cc = cc;
		this.bcc = bcc;
	}

	public boolean sendEmail() {
		try {
			Properties settings = StartUpInitializer.mongoConfigProp;
			Properties props = new Properties();
			props.put("mail.smtp.host", settings.getProperty("notificationEmailHost"));
			props.put("mail.smtp.port", settings.getProperty("notificationEmailPort"));
			props.put("mail.smtp.auth", "true");
			// With mail.smtp.auth set to true, the server asks for credentials, and this
			// authenticator hands back the stored login and password.
			Session session = Session.getInstance(props, new javax.mail.Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(login, password);
				}
			});
			MimeMessage mail = new MimeMessage(session);
			mail.setFrom(new InternetAddress(from));
			addRecipients(mail, Message.RecipientType.TO, to);
			addRecipients(mail, Message.RecipientType.CC, cc);
			addRecipients(mail, Message.RecipientType.BCC, bcc);
			mail.setSubject(subject);
			// The explicit HTML type with UTF-8 makes the body go out as HTML rather than plain
			// text.
			mail.setContent(message, "text/html; charset=utf-8");
			Transport.send(mail);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void addRecipients(MimeMessage mail, Message.RecipientType type, JSONArray addresses) throws Exception {
		// The null check sits in the loop condition, so a null array ends the loop before length()
		// is called; a two-element array adds two recipients of the given kind.
		for (int i = 0; addresses != null && i < addresses.length(); i++)
			mail.addRecipient(type, new InternetAddress(addresses.getString(i)));
	}
}

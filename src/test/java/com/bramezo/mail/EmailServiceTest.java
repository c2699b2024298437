/*
 * Checks the mail-sending requests against the test server's GreenMail inbox. The sender is a
 * client signed in once per class. A request carries a JSON list of mails, each with to, cc and
 * bcc arrays, a subject and HTML content. The tests check delivery per recipient, the "Notified
 * By" signature, and that a list containing a failed or recipient-less mail is not answered as a
 * success. Received mails pile up across tests, so every test picks its messages out by a subject
 * no other test uses.
 */
package com.bramezo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class EmailServiceTest {

	/**
	 * A single signed-in client is shared by every test; its address is the default signature
	 * text.
	 */
	static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("mail.omar@example.com", "pw", false);
	}

	/**
	 * Filters every message GreenMail has received by exact subject; the checked exception from
	 * getSubject is rethrown unchecked because the stream lambda cannot throw it.
	 */
	static List<MimeMessage> mailsAbout(String subject) throws Exception {
		return Arrays.stream(TestServer.mail.getReceivedMessages()).filter(m -> {
			try {
				return m.getSubject().equals(subject);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).collect(Collectors.toList());
	}

	/**
	 * The to, cc and bcc arguments are already JSON array strings, so they are placed into the
	 * object as string values, not as nested arrays.
	 */
	static String mail(String to, String cc, String bcc, String subject, String content) throws Exception {
		return new JSONObject().put("to", to).put("cc", cc).put("bcc", bcc).put("subject", subject).put("content", content).toString();
	}

	@Test
	public void eachMailOfTheListReachesItsRecipients() throws Exception {
		assertTrue(new JSONObject(client.bramezo("req", "1901", "mailDetails", "[" + mail("[\"mail.pia@example.com\",\"mail.quin@example.com\"]",
				"[\"mail.rita@example.com\"]", "[]", "Ward round", "<div>Round at 9") + "," + mail("[\"mail.sam@example.com\"]", "[]",
				"[\"mail.tom@example.com\"]", "Shift swap", "<div>Swap?") + "]")).getBoolean("success"));
		List<MimeMessage> round = mailsAbout("Ward round");
		// GreenMail keeps one received copy per recipient, so two "to" addresses plus one "cc"
		// give 3 copies; the second mail, with one "to" and one "bcc", gives 2.
		assertEquals(3, round.size());
		assertEquals(2, round.get(0).getRecipients(RecipientType.TO).length);
		assertEquals("mail.rita@example.com", round.get(0).getRecipients(RecipientType.CC)[0].toString());
		// The content is followed by "<br> Notified By: " and the signed-in user's address.
		assertTrue(GreenMailUtil.getBody(round.get(0)).contains("Round at 9<br> Notified By: mail.omar@example.com"));
		assertEquals(2, mailsAbout("Shift swap").size());
	}

	@Test
	public void webServiceSignsWithTheSenderItIsGiven() throws Exception {
		assertTrue(new JSONObject(client.bramezo("req", "1902", "senderInfo", "{\"primaryEmailId\":\"ops@example.com\",\"name\":\"Ops Desk\"}",
				"mailDetails", "[" + mail("[\"mail.uma@example.com\"]", "[]", "[]", "Lab results", "<div>Ready") + "]")).getBoolean("success"));
		// When senderInfo is supplied, its name replaces the user's address in the signature.
		assertTrue(GreenMailUtil.getBody(mailsAbout("Lab results").get(0)).contains("Notified By: Ops Desk"));
	}

	@Test
	public void aListWithAFailedMailIsNotAnsweredAsSent() throws Exception {
		// The doubled "@" makes the first address invalid, and the whole list is then answered as
		// not successful even though the second mail is well formed.
		assertFalse(new JSONObject(client.bramezo("req", "1901", "mailDetails", "[" + mail("[\"mail.val@@example.com\"]", "[]", "[]", "Typo", "x") + ","
				+ mail("[\"mail.wes@example.com\"]", "[]", "[]", "Fine", "y") + "]")).getBoolean("success"));
	}

	@Test
	public void aMailWithoutRecipientsIsNotSent() throws Exception {
		// A mail with empty to, cc and bcc lists makes the request fail, and no copy reaches the
		// inbox.
		assertFalse(new JSONObject(client.bramezo("req", "1901", "mailDetails", "[" + mail("[]", "[]", "[]", "Nobody", "x") + "]")).getBoolean("success"));
		assertEquals(0, mailsAbout("Nobody").size());
	}
}

/*
 * Checks that the notification module handler on template 7721 mails a saved form through the test
 * mail server. Each save is followed by a lookup of received mails by subject. Every case
 * therefore uses its own subject, so earlier mails cannot match.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.save;
import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class NotificationModuleHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7721", "handlers", "NotificationModuleHandler:post");
	}

	/** The received mails with this subject, one a delivered mailbox. */
	private static List<MimeMessage> mails(String subject) throws Exception {
		// Scans every received message on each call, so mails from earlier saves with the same
		// subject would also be returned.
		List<MimeMessage> found = new ArrayList<MimeMessage>();
		for (MimeMessage mail : TestServer.mail.getReceivedMessages())
			if (subject.equals(mail.getSubject()))
				found.add(mail);
		return found;
	}

	@Test
	public void theFormIsMailedToItsRecipientsThroughTheMailService() throws Exception {
		// to is one address and cc an array of two; the HTML message with & and % must arrive
		// unchanged as the mail content.
		save("7721", 7722, "{\"to\":\"ops@example.com\",\"cc\":[\"audit@example.com\",\"risk@example.com\"],\"from\":\"desk@example.com\","
				+ "\"subject\":\"Weekly status 7721\",\"message\":\"<b>All green & 100% up</b>\"}");
		// get(0) fails the test if no mail with this subject arrived.
		MimeMessage mail = mails("Weekly status 7721").get(0);
		assertEquals("[ops@example.com]", Arrays.toString(mail.getRecipients(RecipientType.TO)));
		assertEquals("[audit@example.com, risk@example.com]", Arrays.toString(mail.getRecipients(RecipientType.CC)));
		assertEquals("desk@example.com", mail.getFrom()[0].toString());
		assertEquals("<b>All green & 100% up</b>", mail.getContent());
		// a form without recipients is refused by the mail service
		save("7721", 7722, "{\"subject\":\"Nobody 7721\",\"message\":\"lost\"}");
		assertEquals(0, mails("Nobody 7721").size());
		// the form's blind copy reaches its own recipient, whose mailbox GreenMail makes on delivery
		save("7721", 7722, "{\"to\":\"ops@example.com\",\"bcc\":[\"board@blind7721.example\"],\"subject\":\"Blind 7721\",\"message\":\"hi\"}");
		assertTrue(TestServer.mail.getUserManager().hasUser("board@blind7721.example"));
	}
}

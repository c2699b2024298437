/*
 * Sends e-mail for web requests in two ways. mailService and emailWebService parse a JSON array of
 * messages and decorate each body through getHTMLRichContent. They send each message that has
 * recipients through EmailSender from one fixed mail account, then print a JSON object whose
 * success flag is true only if every attempted send worked. sendMail instead forwards a mail
 * configuration as a form POST to a mail service whose host, port and path come from an encrypted
 * properties file.
 */
package com.bramezo.mail;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBObject;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailService extends ServiceManager {

    private static final String SMTP_HOST_NAME = "smtp.gmail.com";
    private static final int SMTP_HOST_PORT = 465;
    final String err = "/error.jsp", succ = "/success.jsp";

    public EmailService() throws Exception {
        super();
    }

	/**
	 * Takes the sender's name from the session attribute userProfileInfo, which must hold JSON
	 * with primaryEmailId and name; with no session nothing is written to the response.
	 */
	public void mailService(ActionEvent event) throws JSONException, IOException{
		
		HttpSession session = event.getSession();
		boolean status = false;
		boolean failed = false;
		if (session != null) {
			// Each element must be an object whose to, cc and bcc values are strings that
			// themselves parse as JSON arrays, plus subject and content strings; a missing key
			// throws JSONException out of the method.
			JSONArray mailDetails = new JSONArray(event.getParameter("mailDetails"));
			String login = "noreply@mailer.example";
			String pwd = "<password>";

			JSONObject userProfile = new JSONObject(session.getAttribute("userProfileInfo")
					.toString());
			String senderMail = userProfile.getString("primaryEmailId");
			String notifier = userProfile.getString("name");

			for (int i = 0; i < mailDetails.length(); i++) {
				JSONObject obj = mailDetails.getJSONObject(i);
				JSONArray to = new JSONArray(obj.getString("to"));
				JSONArray cc = new JSONArray(obj.getString("cc"));
				JSONArray bcc = new JSONArray(obj.getString("bcc"));
				String subject = obj.getString("subject");
				String content = obj.getString("content");

				String msg = getHTMLRichContent(content, notifier);
				EmailSender emailSender = new EmailSender(to, login, subject, msg, login, pwd, cc, bcc);
				if (to.length() > 0) { // send a mail.
					// failed is sticky, so once any send fails status stays false, e.g. ok, fail,
					// ok ends false; status only changes for messages with recipients, so an empty
					// array or one with no to addresses reports false.
					failed = !emailSender.sendEmail() || failed;
					status = !failed;
				}
			}
			
			JSONObject responseObject = new JSONObject();
			responseObject.put("success", status);
			event.getWriter().print(responseObject.toString());
			
		}

	}
    /**
     * Same flow as mailService, but the sender's name comes from the senderInfo request parameter
     * instead of the session profile; a session is still required.
     */
    public void emailWebService(ActionEvent event) throws JSONException, IOException {

        HttpSession session = event.getSession();
        boolean status = false;
        boolean failed = false;
        if (session != null) {
            JSONArray mailDetails = new JSONArray(event.getParameter("mailDetails"));
            String login = "noreply@mailer.example";
            String pwd = "<password>";

            JSONObject sender = new JSONObject(event.getParameter("senderInfo"));
            String senderMail = sender.getString("primaryEmailId");
            String notifier = sender.getString("name");

            for (int i = 0; i < mailDetails.length(); i++) {
                JSONObject obj = mailDetails.getJSONObject(i);
                JSONArray to = new JSONArray(obj.getString("to"));
                JSONArray cc = new JSONArray(obj.getString("cc"));
                JSONArray bcc = new JSONArray(obj.getString("bcc"));
                String subject = obj.getString("subject");
                String content = obj.getString("content");

                String msg = getHTMLRichContent(content, notifier);
                EmailSender emailSender = new EmailSender(to, login, subject, msg, login, pwd, cc, bcc);
                if (to.length() > 0) { // send a mail.
                    failed = !emailSender.sendEmail() || failed;
                    status = !failed;
                }
            }

            JSONObject responseObject = new JSONObject();
            responseObject.put("success", status);
            event.getWriter().print(responseObject.toString());

        }

    }

    /**
     * Appends the notifier line, a closing div tag and a fixed sign-off to the content; for
     * content "Hi" and notifier "Ann" the result starts "Hi<br> Notified By: Ann</div>".
     */
    public String getHTMLRichContent(String content, String notifier) {
        return content + "<br> Notified By: " + notifier + "</div>"
                + "<br><br><div> Thanks and Regards, " + "<br>Example Team</div>";
    }

    /**
     * Posts the mailConfig object to the mail service and discards the reply; every exception is
     * printed and swallowed, so the caller gets no result and nothing is written to the event's
     * writer.
     */
    public void sendMail(ActionEvent event) throws IOException {
        try {

            BasicDBObject mailConfig = event.getBasicDBObject("mailConfig");
            String USER_AGENT = "Mozilla/5.0";
            String FS = File.separator;
            // The properties file is stored encrypted and is decrypted into a string before
            // Properties can load it.
            String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF"
                    + FS + "classes" + FS + "MongoConfig.properties");
            Properties props = new Properties();
            props.load(new StringReader(configFile));
            // A property missing from the file becomes the text null in the URL, since getProperty
            // returns null.
            String url = "http://" + props.getProperty("Host") + ":" + props.getProperty("Port") + "/" + props.getProperty("MailService") + "/";

            System.out.println("Url >>>>>>>>>>>>" + url);
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            // add request header
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            // The whole object goes in a single details field, URL-encoded as UTF-8 to fit a
            // form-encoded body.
            String urlParameters = "details=" + URLEncoder.encode(mailConfig.toString(), "UTF-8");

            // Send post request
            con.setDoOutput(true);
            try {
            // The body must be written before getResponseCode, because that call sends the request
            // and the output stream can no longer be used afterwards.
            try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
            wr.writeBytes(urlParameters);
            wr.flush();
            }

            // An error status makes getInputStream throw IOException, which reaches the outer
            // catch after disconnect has run.
            int responseCode = con.getResponseCode();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()))) {
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            }
            } finally {
                con.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

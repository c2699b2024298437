/*
 * Sends push notifications. createContent puts one registration id and a data block into a
 * Content, with "<br/>" turned into newlines, and posts it through POST2GCM. iosContent builds an
 * APNs payload with a JSON "msgInfo" custom field and pushes it to one device token through a
 * service it builds and stops within the call. The Content that iosContent returns is created but
 * never filled, and main does nothing.
 */
package com.bramezo.push;

import bmbi.util.AbsolutePath;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class App {
	public static void main(String[] args) {
	}

	public static Content createContent(String regId, String type, String name, String message, String userid) {
		Content c = new Content();
		c.addRegId(regId);

		// Every literal "<br/>" becomes a newline before the data is built, so "a<br/>b" is sent
		// as two lines.
		String messages = message.replaceAll("<br/>", "\n");
		c.createData(name, messages, userid);

		String apiKey = "YOUR_GCM_API_KEY";
		POST2GCM.post(apiKey, c);

		return c;
	}

	public static Content iosContent(String regId, String build_type, String type, String name, String message,
			String userid) {
		Content c = new Content();
		AbsolutePath ab = AbsolutePath.getInstance();

		String userInfoMsg = "";
		// For type "alert" the alert body is the bare message; any other type puts the sender name
		// first, so name "Ops" and message "hi" give "Ops: hi".
		if (type.equals("alert"))
			userInfoMsg = message;
		else
			userInfoMsg = name + ": " + message;

		// msgInfo travels as a JSON string inside the payload's "msgInfo" custom field, so the app
		// gets title, message, userId and type along with the visible alert.
		JSONObject msgInfo = new JSONObject();

		try {
			msgInfo = new JSONObject();
			msgInfo.put("title", name);
			msgInfo.put("message", message);
			msgInfo.put("userId", userid);
			msgInfo.put("type", type);

		} catch (Exception e) {
			e.printStackTrace();
		}
		ApnsService service = null;
		String path = "";

		// Only the exact string "production" picks the production certificate and gateway; any
		// other build_type uses the development certificate and the sandbox. Both certificates are
		// found under WEB-INF of the AbsolutePath base.
		if (build_type.equals("production")) {
			path = (ab.getPath()).toString() + "/WEB-INF/production/CertificatesPush1.p12";
			service = APNS.newService().withCert(path, "").withProductionDestination().build();
		} else {
			path = (ab.getPath()).toString() + "/WEB-INF/development/CertificatesPush.p12";
			service = APNS.newService().withCert(path, "").withSandboxDestination().build();

		}
		String token = regId;
		// Inactive devices are read but not acted upon
		Map<String, Date> inactiveDevices = service.getInactiveDevices();
		for (String deviceToken : inactiveDevices.keySet()) {
			Date date = inactiveDevices.get(deviceToken);
		}

		// The payload sets badge 1, the default sound and action key "Play" on every notification.
		String payload1 = APNS.newPayload().badge(1).sound("default").alertBody(userInfoMsg)
				.customField("msgInfo", msgInfo.toString()).actionKey("Play").build();
		service.push(token, payload1);
		// The service is built anew on each call, so stopping it here releases what this call
		// opened.
		service.stop();

		return c;
	}
}

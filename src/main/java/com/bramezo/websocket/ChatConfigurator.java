/*
 * Copies the logged-in user's id, first name, email and organization id from the HTTP session's
 * "user" attribute into the endpoint config's user properties during the WebSocket handshake.
 * ChatServer and MessageDecoder later read these back under the keys "id" and "name".
 */
package com.bramezo.websocket;

import com.authentication.UserDetails;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class ChatConfigurator extends ServerEndpointConfig.Configurator {

	private static int id = 1;
	
	@Override
	public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request,HandshakeResponse response) {
		HttpSession httpSession = (HttpSession) request.getHttpSession();
		
		UserDetails userDetails = (UserDetails) httpSession.getAttribute("user");
		
		// When the HTTP session has no "user" attribute, nothing is added, so later lookups of
		// these keys return null.
		if(userDetails != null) {
			
			String emailId = userDetails.getEmailId();
			String firstName = userDetails.getFirstName();
			String userId = userDetails.getUserId();
			String orgId = userDetails.getOrganization().getOrgId();
			
			// The keys written here must match the keys the endpoint and decoder read.
			config.getUserProperties().put("id", userId);
			config.getUserProperties().put("name", firstName);
			config.getUserProperties().put("emailId", emailId);
			config.getUserProperties().put("orgId", orgId);
			
		}
		
	}
	
}

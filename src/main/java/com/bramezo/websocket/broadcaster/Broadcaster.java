/*
 * Sends a BaseHandle to one WebSocket session through the session's async remote, so the
 * registered encoders turn it into the wire form. A successful send prints the handle's user name.
 * Any exception thrown while starting the send is logged, and the session is closed with
 * CLOSED_ABNORMALLY, using the exception message as the reason.
 */
package com.bramezo.websocket.broadcaster;

import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.websocket.encoders.handles.BaseHandle;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;

public class Broadcaster {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	public static void broadcast(Session session, final BaseHandle handle) {
			 try {
				 // Closed sessions are skipped, with no send and no error.
				 if(session.isOpen()) {
					 session.getAsyncRemote().sendObject(handle, new SendHandler() {
						
						@Override
						public void onResult(SendResult result) {
						if (result.isOK()) {
							  System.out.println("Data send to : "+handle.getUserName());
							}
							
						}
					});
				 }
			} catch (Exception e) {
				LOGGER.error(e.toString());
                //notify to client for error message
                CloseReason cr = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, e.getMessage());
                try {
                    session.close(cr);
                } catch (IOException ioe2) {
                	LOGGER.error(ioe2.toString());
                }
				e.printStackTrace();
			}
	}
}

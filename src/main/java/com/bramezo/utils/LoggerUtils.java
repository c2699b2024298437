/*
 * Static logging helpers. Two overloads reduce an exception's stack trace to frames from one
 * package and log them with the exception text. One logs a request's response with its req number
 * and unique id, and one generates a random hex token. Every method is synchronized on the class.
 */
package com.bramezo.utils;

import com.bramezo.logger.Logger;
import com.bramezo.web.utils.ActionEvent;

import java.security.SecureRandom;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;

public class LoggerUtils {

	public static synchronized void writeTrackStrace(ActionEvent event,
			Exception ex, String parentPackageName) {
		StackTraceElement[] stackTraceElements = ex.getStackTrace();
		@SuppressWarnings("unused")
		String exMsg = ex.toString();
		
		String errorLineNo = "";

		int i = 0;
		// A null or empty package name falls back to "com.bramezo".
		parentPackageName = (parentPackageName == null
				|| parentPackageName.equals("")) ? "com.bramezo"
				: parentPackageName;

		for (StackTraceElement s : stackTraceElements) {
			// Matching uses contains on the class name, so with the default com.bramezo a frame in
			// com.bramezo.user.UserService is kept and a java.lang frame is dropped; kept frames
			// are joined by " ==>" in stack order.
			if (s.getClassName().contains(parentPackageName)) {
				if (errorLineNo.length() > 0) {
					errorLineNo += " ==>";
				}
				errorLineNo += stackTraceElements[i];
			}
			i++;
		}
		event.getLOGGER().info(exMsg + " : " + errorLineNo);
	}

	public static synchronized void writeTrackStrace(Logger logger,
			Exception ex, String parentPackageName) {
		StackTraceElement[] stackTraceElements = ex.getStackTrace();
		@SuppressWarnings("unused")
		String exMsg = ex.toString();
	
		String errorLineNo = "";

		int i = 0;
		parentPackageName = (parentPackageName == null
				|| parentPackageName.equals("")) ? "com.bramezo"
				: parentPackageName;

		for (StackTraceElement s : stackTraceElements) {
			
			if (s.getClassName().contains(parentPackageName)) {
				if (errorLineNo.length() > 0) {
					errorLineNo += " ==>";
				}
				errorLineNo += stackTraceElements[i];
			}
			i++;
		}
		logger.info(exMsg + " : " + errorLineNo);
	}

	public static synchronized void writeResponseOnLogger(ActionEvent event,
			Object responseObj) {
		event.getLOGGER().info(
				"Response Of " + event.getInt("req") + "("
						+ event.getUniqueReqId() + ")  : " + responseObj
						+ " <=======> On Date  : " + new Date());
	}

	public static synchronized String generateSecretToken() {
		SecureRandom secRandom = new SecureRandom();
		// Eight random bytes hex-encode to a 16-character lowercase string.
		byte[] result = new byte[8];
		secRandom.nextBytes(result);
		return Hex.encodeHexString(result);
	}

}

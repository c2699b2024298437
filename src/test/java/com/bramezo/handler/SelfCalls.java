package com.bramezo.handler;

import com.bramezo.TestServer;

import java.util.concurrent.Callable;

/** For handlers that call the program itself: its service user, and waiting for what those calls write. */
class SelfCalls {

	private static boolean signedUp;

	/** Signs up Application-login-user as an org admin, so that the program's calls to itself may save threads. */
	static synchronized void serviceUser() throws Exception {
		if (!signedUp)
			new TestServer.Client().signIn("service@bramezo.local", "service", true);
		signedUp = true;
	}

	/** Waits up to 20 seconds for the condition. */
	static boolean until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(100);
		return condition.call();
	}
}

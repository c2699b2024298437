/*
 * Extends Action with empty execute and logTweet bodies, so each call returns at once without
 * using the event.
 */
package com.bramezo.thread.services;

import com.bramezo.web.utils.Action;
import com.bramezo.web.utils.ActionEvent;

public class ThreadTweetService extends Action {

	@Override
	public void execute(ActionEvent event) throws Exception {
		
	}
	
	public void logTweet(ActionEvent event) throws Exception{
		
	}
}

/*
 * Contract for template handlers, called with thread data, the triggering event and one of these
 * modes.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBObject;
import com.bramezo.web.utils.ActionEvent;

public interface IHandler {

	public int ON_THREAD_CREATED = 3;
	public int ON_THREAD_DELETED = 4;

	public int ON_FIRST_REPLY = 1;
	public int ON_NEXT_REPLY = 2;

	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception;

}

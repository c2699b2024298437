/*
 * Acknowledges every event, whatever the mode or data, by writing a JSON object with success set
 * to true to the event's writer.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.web.utils.ActionEvent;

public class ProjectHandler implements IHandler
{
	@Override
	public void execute(BasicDBObject data, ActionEvent event,int mode) throws Exception {
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		event.getWriter().print(responseObject.toString());
	}
	
}

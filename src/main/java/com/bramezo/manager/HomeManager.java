/*
 * Runs a MongoDB full-text search over thread data, pages the hits, and adds to each hit the
 * sender's name and its thread's details before printing {success, data}. Paging is done here over
 * a cursor capped at 1000 documents, using start (default 0) and limit (default 10). Sender names
 * come from UserUtils and thread details from ThreadUtils. Each is fetched once in bulk and merged
 * back by matching idStr and threadId.
 */
package com.bramezo.manager;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCursor;
import com.bramezo.db.MongoCollection;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.utils.ThreadUtils;
import com.bramezo.utils.UserUtils;
import com.bramezo.web.utils.ActionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.bson.Document;

public class HomeManager extends ServiceManager {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	public HomeManager() throws Exception {
	}
	
	public void getTextSearchedData(ActionEvent ae) throws IOException {
		BasicDBObject replyData = null;
		String searchString = ae.getString("search");

		int counter = -1;
		String startMark = ae.getParameter("start");
		String limitText = ae.getParameter("limit");
		// Parameters are trimmed before parsing, and a non-numeric value throws
		// NumberFormatException out of the handler.
		int start = startMark == null ? 0 : Integer.parseInt(startMark.trim());
		int limit = limitText == null ? 10 : Integer.parseInt(limitText.trim());

		BasicDBList replyDataList = new BasicDBList();

		// A $text query relies on a text index on the collection. Because of limit(1000), hits
		// past the thousandth can never be paged to.
		MongoCursor<Document> cursor = m_mongoMgr.getCollection(MongoCollection.THREAD_DATA.getCollectionName())
				.find(new Document("$text", new Document("$search", searchString))).limit(1000).iterator();

		try {
		while (cursor.hasNext()) {
			// counter is the zero-based index of the next document. With start 2 and limit 3,
			// documents 2, 3 and 4 are kept, and the loop breaks when counter reaches 5, before
			// that document is read.
			counter++;
			if (counter >= start) {
				if (counter >= (start + limit)) {
					break;
				}
				Document doc = cursor.next();
				replyDataList.add(BasicDBObject.parse(doc.toJson()));
			} else {
				// skip documents before the requested start
				cursor.next();
				continue;
			}
		}
		} finally {
			// Closing in finally releases the server-side cursor even if parsing a document
			// throws.
			cursor.close();
		}

		// /////////////////////////////////////////////////////////////////////////////////////////////
		// COLLECTING ALL IDSTRS IN ORDER-TO FETCH USER DETAILS FOR EACH SENDER//
		// /////////////////////////////////////////////////////////////////////////////////////////////
		List<String> idStrList = new ArrayList<String>();
		for (Object each : replyDataList) {
			replyData = (BasicDBObject) each;
			BasicDBObject sender = (BasicDBObject) replyData.get("sender");
			String idStr = sender.getString("idStr");
			idStrList.add(idStr);
		}

		HttpSession session = ae.getSession(false);
		BasicDBList usersList = UserUtils.getUserDetailsFromIdstr(idStrList, session);

		// //////////////////////////////////////////////////////////////////////////////////
		// MERING SENDER INFORMATION TO THE ACTUAL REPLY LIST//
		// //////////////////////////////////////////////////////////////////////////////////
		for (Object eachUser : usersList) {
			BasicDBObject user = (BasicDBObject) eachUser;
			for (Object each : replyDataList) {
				BasicDBObject reply = (BasicDBObject) each;
				BasicDBObject sender = (BasicDBObject) reply.get("sender");
				String idStr = sender.getString("idStr");
				// Every user is compared with every hit, so several hits from one sender all
				// receive that sender's name.
				if (idStr != null && idStr.equals(user.getString("idStr"))) {
					sender.put("name", user.getString("name"));
				}
			}
		}

		// //////////////////////////////////////////////////////////////////////////////////
		// MERING THREAD INFORMATION TO THE ACTUAL REPLY LIST//
		// //////////////////////////////////////////////////////////////////////////////////
		List<Integer> threadIds = new ArrayList<Integer>();
		for (Object each : replyDataList) {
			BasicDBObject reply = (BasicDBObject) each;
			threadIds.add(reply.getInt("threadId"));
		}

		BasicDBList threadList = ThreadUtils.getThreadDetailsFromIds(threadIds, session);

		for (Object eachThread : threadList) {
			BasicDBObject thread = (BasicDBObject) eachThread;
			for (Object each : replyDataList) {
				BasicDBObject reply = (BasicDBObject) each;
				int threadId = thread.getInt("id");
				// Every hit in the same thread receives a reference to the same thread object.
				if (reply.getInt("threadId") == threadId) {
					reply.put("threadDetails", thread);
				}
			}
		}

		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		responseObject.put("data", replyDataList);

		ae.getWriter().print(responseObject.toString());

	}
}

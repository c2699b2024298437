/*
 * Fetches upload records whose id matches any given id, by building an $or query with one {id}
 * clause per id and running it on the upload collection through the MongoDBManager instance; an
 * empty list returns an empty result without querying.
 */
package com.bramezo.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;

import java.util.List;

import javax.servlet.http.HttpSession;

public class AttachmentUtils {

	public static BasicDBList getAttachmentDetailsFromIds(List<String> list,HttpSession session)
	{
		BasicDBList orList = new BasicDBList();
		if(list.size() <= 0)
			return new BasicDBList();
		for(String id : list)
		{
			orList.add(new BasicDBObject().append("id", id));
		}
		
		BasicDBObject query = new BasicDBObject().append("$or", orList);
		
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		
		BasicDBList data = m_mongoMgr.find(query, null, MongoCollection.UPLOAD_CONF.getCollectionName(),session);
		return data;
	}
}

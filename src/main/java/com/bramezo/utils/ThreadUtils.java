/*
 * Builds MongoDB queries over the thread collection and runs them through the MongoDBManager
 * singleton, passing the HTTP session along with each find. Id lists become an $or of {id: n}
 * clauses. Single BasicDBObject search criteria are grouped under $and: [{$or: [...]}], so any one
 * of them may match. Criteria nested in a BasicDBList are written straight into the top-level
 * query, so all of them must hold. QueryGenerator turns one criterion into a field condition for
 * the advanced-search overload, and the last two methods collect attachment ids from fetched
 * threads and then swap those id stubs for full attachment documents.
 */
package com.bramezo.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

public class ThreadUtils {

	private static final Object Boolean = null;

	/**
	 * Returns every thread whose id is in the list, with all fields. An empty list returns an
	 * empty result without querying. Example: [4, 9] becomes {$or: [{id: 4}, {id: 9}]}.
	 */
	public static BasicDBList getThreadDetailsFromIds(List<Integer> list,HttpSession session) {
		BasicDBList orList = new BasicDBList();
		if (list.size() <= 0) {
			return new BasicDBList();
		}
		for (Integer id : list) {
			orList.add(new BasicDBObject().append("id", id));
		}
		BasicDBObject query = new BasicDBObject().append("$or", orList);

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		BasicDBList data = m_mongoMgr.find(query,null,MongoCollection.THREAD.getCollectionName(),session);

		return data;
	}
	
	/**
	 * The four overloads below delegate to the full id-based search. Where they take no value,
	 * they fill in no projection, no orderBy, start 0 and a limit of -1, and a null
	 * sortingOrderConfig unless one is given.
	 */
	public static BasicDBList getThreadDetailsFromIds(List<Integer> list,BasicDBList searchQueriesList,BasicDBList sortingOrderConfig,HttpSession session) {
		return getThreadDetailsFromIds(list,searchQueriesList, null, null, 0, -1,sortingOrderConfig,session);
	}
	
	public static BasicDBList getThreadDetailsFromIds(List<Integer> list,BasicDBList searchQueriesList,DBObject projection,HttpSession session) {
		return getThreadDetailsFromIds(list,searchQueriesList, projection, null, 0, -1, null, session);
	}
	
	public static BasicDBList getThreadDetailsFromIds(List<Integer> list,BasicDBList searchQueriesList,DBObject projection,BasicDBObject orderBy,HttpSession session) {
		return getThreadDetailsFromIds(list,searchQueriesList, projection, orderBy, 0, -1, null, session);
	}
	
	public static BasicDBList getThreadDetailsFromIds(List<Integer> list,BasicDBList searchQueriesList,DBObject projection,BasicDBObject orderBy,int start,HttpSession session) {
		return getThreadDetailsFromIds(list,searchQueriesList, projection, orderBy, start, -1, null, session);
	}
	
	//advance search
	
	public static BasicDBList getThreadDetailsFromIds(BasicDBList list,BasicDBList searchQueriesList,DBObject projection,BasicDBObject orderBy,int start,int limit,BasicDBList sortingOrderConfig,HttpSession session,BasicDBObject advQry) {
		// Advanced search: list holds ready-made conditions rather than bare ids, and advQry must
		// not be null because it is dereferenced below. Example: list [{id: 3}], one criterion
		// {name: 'title', value: 'abc'} and an empty advQry give {$or: [{id: 3}], $and: [{$or:
		// [{title: /abc/i}]}]}.
		BasicDBList data = new BasicDBList();
		
		
		BasicDBList orList = new BasicDBList();
		BasicDBList andOrList = new BasicDBList();
		
		BasicDBObject query = new BasicDBObject();
		
		
		if (list!=null) {
		
		// The caller's list object itself becomes the $or array, so its items must already be
		// query documents.
		orList = list;
		
	}
		
	
		
		String field = null;
		Object value = null;
		String type = null;
		
		
		
		// searchQueriesList must not be null. Each BasicDBObject criterion gets its own document
		// in andOrList, while items of a nested BasicDBList are all written into query.
		for (Object searchQuerieObject : searchQueriesList) {
			
			if ( searchQuerieObject instanceof BasicDBObject) 
			{
				BasicDBObject searchObject = (BasicDBObject)searchQuerieObject;
				field = searchObject.getString("name");
				value = searchObject.get("value");
				type = searchObject.getString("type");
				BasicDBObject object = new BasicDBObject();
				String operator = null;
				boolean lserchOpr = false;
				operator = searchObject.getString("operator");
				// The insensitive flag is read only when the key is present. It turns a textfield
				// $eq into an anchored case-insensitive regex in QueryGenerator.
				if(searchObject.keySet().contains("insensitive"))
					lserchOpr = searchObject.getBoolean("insensitive");
				
				object = QueryGenerator(field, value, type, object, operator ,lserchOpr);
				
				andOrList.add(object);
				
			}
			else if ( searchQuerieObject instanceof BasicDBList)
			{
				
				BasicDBList hierarchyList = (BasicDBList)searchQuerieObject;
				for (Object hierarchyItem : hierarchyList) {
					BasicDBObject searchObject = (BasicDBObject)hierarchyItem;
					boolean lserchOpr = false;
					field = searchObject.getString("name");
					value = searchObject.get("value");
					type = searchObject.getString("type");
					String operator = null;
					operator = searchObject.getString("operator");
					if(searchObject.keySet().contains("insensitive"))
						lserchOpr = searchObject.getBoolean("insensitive");
					
					// All grouped items share one query, so a field repeated with a comparison
					// operator is joined to its earlier condition under $and instead of replacing
					// it.
					query = QueryGenerator(field, value, type, query, operator ,lserchOpr);
					
				}
			}
			
		}
		
		
		// When both lists are filled, the id $or and the wrapped criteria $or sit side by side, so
		// a thread must match one listed condition and one plain criterion.
		if (orList.size() > 0) 
		{
			query.append("$or", orList);
		}
		
		if (andOrList.size() > 0) 
		{
			BasicDBList l = new BasicDBList();
			l.add(new BasicDBObject().append("$or", andOrList));
			query.append("$and", l);
		}
		
		//advanced search
				MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
				// advQry is changed in place: putAll copies every key of the built query into it,
				// replacing any key of the same name. The merged object is what find receives.
				if(  !advQry.equals(new BasicDBObject())    )
				{
					DBObject BackendQuery = query; // HierarchyGen
					DBObject FrontendQuery = advQry;
					FrontendQuery.putAll(BackendQuery); // We are merging the backend query
														// with the Frontend
					query = (BasicDBObject)FrontendQuery;
					
				}
				System.out.println("Advance Seearch query---------->"+query);
				
				data = m_mongoMgr.find(query,projection,orderBy,start,limit,MongoCollection.THREAD.getCollectionName(),sortingOrderConfig,session);

		return data;
		
	}



	/**
	 * Adds one criterion for field to query and returns that same object. Numeric criteria default
	 * to '=', which stores the value parsed as a long, so the value must then be a digit String.
	 * Other types default to $in for list values and to a case-insensitive regex for any other
	 * value, which must then be a String. Only '=' and the eight listed operators add a condition;
	 * any other operator leaves query unchanged.
	 */
	public static BasicDBObject QueryGenerator(String field, Object value,
			String type, BasicDBObject query, String operator, boolean lserchOpr) {

		if (type != null && type.equals("numeric"))
		{
			
			if(operator != null && (operator.equalsIgnoreCase("$in") || operator.equalsIgnoreCase("$nin")))
			{
				if (!(value instanceof BasicDBList)) 
				{
					BasicDBList valueInArray = new BasicDBList();
					valueInArray.add(value);
					value = valueInArray;
				}
			}
			
			operator = (operator == null) ? "=" : operator;// default =
			
			if (operator.equals("=")) 
			{
				// Example: {name: 'count', value: '42', type: 'numeric'} adds count: 42L.
				query.append(field, Long.parseLong((String) value));

			}
			else if (operator.equalsIgnoreCase("$in") || operator.equalsIgnoreCase("$nin") || operator.equalsIgnoreCase("$gt") || operator.equalsIgnoreCase("$gte") || operator.equalsIgnoreCase("$lt") || operator.equalsIgnoreCase("$lte")|| operator.equalsIgnoreCase("$ne") || operator.equalsIgnoreCase("$eq")) 
			{
				// Values given with an operator are not parsed here; they are stored as the caller
				// supplied them.
				query.append(field, new BasicDBObject().append(operator, value));
			}


		} 
		else 
		{
			if (operator == null) 
			{
				// With no operator, a list value means membership, e.g. ['a', 'b'] becomes {$in:
				// ['a', 'b']}. Any other value leaves operator null and falls through to the regex
				// branch.
				operator = (value instanceof BasicDBList) ? "$in" : null;
			}

			if (operator != null) 
			{
				if(operator.equalsIgnoreCase("$in") || operator.equalsIgnoreCase("$nin"))
				{
					if (!(value instanceof BasicDBList)) 
					{
						BasicDBList valueInArray = new BasicDBList();
						valueInArray.add(value);
						value = valueInArray;
					}
				}
				if (operator.equalsIgnoreCase("$in") || operator.equalsIgnoreCase("$nin") || operator.equalsIgnoreCase("$gt") || operator.equalsIgnoreCase("$gte") || operator.equalsIgnoreCase("$lt") || operator.equalsIgnoreCase("$lte")|| operator.equalsIgnoreCase("$ne") || operator.equalsIgnoreCase("$eq")) 
				{
					BasicDBObject ob = new BasicDBObject();
					
					// Example: with insensitive set, type textfield and $eq, value 'Foo' becomes
					// {$regex: '^Foo$', $options: 'i'}. That matches 'foo' or 'FOO' but not
					// 'food'.
					if(lserchOpr && "textfield".equals(type) && operator.equalsIgnoreCase("$eq"))
					{
						System.out.println("type : "+type);
						String str = "^"+value+"$";
						ob = new BasicDBObject().append("$regex", str).append("$options","i");
					}
					else
					{
						ob = new BasicDBObject().append(operator, value);
						
					}
					
					BasicDBObject andObj = new  BasicDBObject();
					
					Boolean isKeyPresent = false;
					
					// combine with an existing condition on the same field
					if(query.containsKey(field))
					{
						// Example: query {age: {$gt: 5}} plus a new {$lt: 9} on age becomes {$and:
						// [{age: {$lt: 9}}, {age: {$gt: 5}}]}. The newest condition comes first,
						// and the bare age key is removed.
						isKeyPresent = true;
						
						BasicDBList andList = new BasicDBList();
						andList.add(new BasicDBObject(field, ob));
						andList.add(new BasicDBObject(field, query.get(field)));
						
						andObj = new  BasicDBObject("$and", andList);
						
						query.remove(field);
					}
					
					if (isKeyPresent) 
					{
						query.putAll(andObj.toMap());
						
					} else 
					{
						query.append(field,ob);
						
					}
				} 
				else if (operator.equals("=")) 
				{
					query.append(field, Long.parseLong((String) value));
				}
			} 
			else 
			{

				// Example: value 'abc' matches any value containing abc in any case, since a
				// MongoDB regex is unanchored.
				Pattern searchPattern = Pattern.compile((String) value,Pattern.CASE_INSENSITIVE);
				Pattern.compile((String) value,Pattern.CANON_EQ);

				query.append(field, searchPattern);

			}

		}
		return query;
	}
	
	/**
	 * Older search path that builds each criterion inline instead of through QueryGenerator. It
	 * recognises only 'IN' and, for numeric fields, '=', and it has no insensitive flag. Ids,
	 * plain criteria and grouped criteria are combined as in the advanced overload before find
	 * runs.
	 */
	public static BasicDBList getThreadDetailsFromIds(List<Integer> list,BasicDBList searchQueriesList,DBObject projection,BasicDBObject orderBy,int start,int limit,BasicDBList sortingOrderConfig,HttpSession session) {
		BasicDBList orList = new BasicDBList();
		BasicDBList andOrList = new BasicDBList();
		
		if (list==null  && list.size() <= 0) 
		{
			return new BasicDBList();
		}
		if(list!=null)
		{
			for (Integer id : list) 
			{
				orList.add(new BasicDBObject().append("id", id));
			}
		}
		
		BasicDBObject query = new BasicDBObject();
		
		
		
		
		String field = null;
		Object value = null;
		String type = null;
		
		
		
		for (Object searchQuerieObject : searchQueriesList) {
			
			if ( searchQuerieObject instanceof BasicDBObject) 
			{
				BasicDBObject searchObject = (BasicDBObject)searchQuerieObject;
				field = searchObject.getString("name");
				value = searchObject.get("value");
				type = searchObject.getString("type");
				BasicDBObject object = new BasicDBObject();
				String operator = null;
				operator = searchObject.getString("operator");

				if (type != null && type.equals("numeric")) 
				{
					operator = (operator == null) ? "=" : operator;// default =

					if (operator.equals("=")) 
					{
						object.append(field, Long.parseLong((String) value));

					} else if (operator.equalsIgnoreCase("IN")) 
					{
						object.append(field, new BasicDBObject().append("$in", value));
					}
				}
				else 
				{
					if (operator == null) {
						operator = (value instanceof BasicDBList) ? "IN"
								: null;
					}

					if (operator != null) {
						if (operator.equalsIgnoreCase("IN")) {
							object.append(field, new BasicDBObject().append(
									"$in", value));
						}
					} 
					else 
					{
						// Without an operator, String values become case-insensitive unanchored
						// regexes, and any other value, such as a number, is matched exactly.
						if (value instanceof String) 
						{

							Pattern searchPattern = Pattern.compile(
									(String) value, Pattern.CASE_INSENSITIVE);

							object.append(field, searchPattern);
						} 
						else 
						{
							object.append(field, value);
						}
					}
				}
				
				andOrList.add(object);
				
			}
			else if ( searchQuerieObject instanceof BasicDBList)
			{
				
				BasicDBList hierarchyList = (BasicDBList)searchQuerieObject;
				for (Object hierarchyItem : hierarchyList) {
					BasicDBObject searchObject = (BasicDBObject)hierarchyItem;
					field = searchObject.getString("name");
					value = searchObject.get("value");
					type = searchObject.getString("type");
					String operator = null;
					operator = searchObject.getString("operator");

					if (type != null && type.equals("numeric")) 
					{
						operator = (operator == null) ? "=" : operator;// default =

						if (operator.equals("=")) 
						{
							query.append(field, Long.parseLong((String) value));

						} else if (operator.equals("IN")) 
						{
							query.append(field, new BasicDBObject().append("$in",value));
						}
					}
					else 
					{
						if (operator == null) {
							operator = (value instanceof BasicDBList) ? "IN"
									: null;
						}

						if (operator != null) {
							if (operator.equals("IN")) {
								query.append(field, new BasicDBObject().append(
										"$in", value));
							}
						} 
						else 
						{
							if (value instanceof String) 
							{

								Pattern searchPattern = Pattern.compile(
										(String) value, Pattern.CASE_INSENSITIVE);

								query.append(field, searchPattern);
							} 
							else 
							{
								query.append(field, value);
							}
						}
					}
				}
			}
			
		}
		
		
		if (orList.size() > 0) 
		{
			query.append("$or", orList);
		}
		
		if (andOrList.size() > 0) 
		{
			BasicDBList l = new BasicDBList();
			l.add(new BasicDBObject().append("$or", andOrList));
			query.append("$and", l);
		}
	
		
		System.out.println("Search Query ---------- : " + query);

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		BasicDBList data = m_mongoMgr.find(query,projection,orderBy,start,limit,MongoCollection.THREAD.getCollectionName(),sortingOrderConfig,session);

		return data;
	}
	
	

	/**
	 * Runs the same id query as the two-argument getThreadDetailsFromIds. Attachments in the
	 * returned threads stay as stored, the id-carrying objects that the two methods below read.
	 */
	public static BasicDBList getThreadAndAttachmentsFromIds(List<Integer> list,HttpSession session) {
		BasicDBList orList = new BasicDBList();
		if (list.size() <= 0) {
			return new BasicDBList();
		}
		for (Integer id : list) {
			orList.add(new BasicDBObject().append("id", id));
		}
		BasicDBObject query = new BasicDBObject().append("$or", orList);

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();

		BasicDBList data = m_mongoMgr.find(query,null,MongoCollection.THREAD.getCollectionName(),session);

		return data;

	}

	/**
	 * Collects attachment ids thread by thread in stored order, keeping duplicates. Example:
	 * threads with [{id: 'a'}] and [{id: 'b'}, {id: 'a'}] give ['a', 'b', 'a'].
	 */
	public static List<String> getAttachmentIdsFromThreadLists(
			BasicDBList threads) {

		List<String> attachmentIds = new ArrayList<String>();
		for (Object eachThread : threads) {
			BasicDBObject thread = (BasicDBObject) eachThread;
			// a thread saved without attachments has no such list
			BasicDBList attachments = thread.get("attachments") == null ? new BasicDBList() : (BasicDBList) thread.get("attachments");
			for (Object eachAttachment : attachments) {
				BasicDBObject attachment = (BasicDBObject) eachAttachment;
				attachmentIds.add(attachment.getString("id"));
			}
		}

		return attachmentIds;
	}

	/**
	 * Rewrites each thread's attachments list in place, in the thread's order. Each id stub is
	 * replaced by the first document in attachments with the same id, and ids with no match are
	 * dropped. Example: stubs [{id: 'a'}, {id: 'z'}] with documents for 'a' and 'b' become [the
	 * 'a' document].
	 */
	public static void includeAttachments(BasicDBList threads,
			BasicDBList attachments) {
		BasicDBObject thread;
		BasicDBObject attachment;
		BasicDBList newAttachments;
		BasicDBList threadAttachmentIds;
		for (Object eachThread : threads) {
			thread = (BasicDBObject) eachThread;
			newAttachments = new BasicDBList();
			threadAttachmentIds = thread.get("attachments") == null ? new BasicDBList() : (BasicDBList) thread.get("attachments");
			for (Object threadAttachmentId : threadAttachmentIds) {
				BasicDBObject attachmentIdObject = (BasicDBObject) threadAttachmentId;
				for (Object attachmentDetails : attachments) {
					attachment = (BasicDBObject) attachmentDetails;
					if (attachmentIdObject.getString("id").equals(
							attachment.getString("id"))) {
						newAttachments.add(attachment);
						break;
					}
				}
			}
			// The new list is stored even when empty, so a thread saved without attachments ends
			// with an empty list.
			thread.put("attachments", newAttachments);
		}
	}

}

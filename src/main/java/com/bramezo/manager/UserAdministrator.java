/*
 * Serves account and session requests (login, logout, sign-up, session checks, notifications, user
 * lists and session dumps), each reading request parameters or session attributes from an
 * ActionEvent and printing a JSON reply to its writer. The constructor resolves collection names
 * once from MongoCollection into fields that every handler passes to the inherited m_mongoMgr. An
 * account spans a confidential record (email, password, id) and a profile record, linked by the id
 * string. Login fills the session with idStr and userProfileInfo, and the notification and
 * user-info handlers read userProfileInfo back and parse it as JSON, so they need a prior login.
 */
package com.bramezo.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.user.User;
import com.bramezo.user.UserConfidential;
import com.bramezo.web.utils.ActionEvent;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAdministrator
    extends ServiceManager
{
    private String m_userProfileCollection;

    private String m_userAdminCollection;

    private String m_sequenceCollection;

    private String m_userInboxCollection;

    private String m_userGroupCollection;

    private String m_userNotification;

    /**
     * The names must be set before any handler runs, because handlers pass these fields straight
     * to m_mongoMgr as collection names.
     */
    public UserAdministrator()

        throws Exception
    {
        setUserProfileCollection(MongoCollection.USER.getCollectionName());
        setUserAdminCollection(MongoCollection.USER_CONFIDENTIAL.getCollectionName());
        setCounterCollection(MongoCollection.SEQUENCES.getCollectionName());
        setUserInboxCollection(MongoCollection.USER_INBOX_ITEMS.getCollectionName());
        setUserGroupCollection(MongoCollection.USER_GROUP.getCollectionName());
        setUserNotification(MongoCollection.SEND_NOTIFICATION.getCollectionName());
    }

    private void setUserGroupCollection(String userGroupCollection)
    {
        m_userGroupCollection = userGroupCollection;
    }

    public String getUserProfileCollection()

    {
        return m_userProfileCollection;
    }

    private void setUserNotification(String UserNotification)
    {
        m_userNotification = UserNotification;
    }

    public String getUserNotification()
    {
        return m_userNotification;
    }

    private void setUserProfileCollection(String userProfileCollection)
    {
        m_userProfileCollection = userProfileCollection;
    }

    /**
     * Returns the sequences collection name; signup asks for the next id by sequence name rather
     * than through this field.
     */
    public String getCounterCollection()
    {
        return m_sequenceCollection;
    }

    private void setCounterCollection(String sequenceCollection)
    {
        m_sequenceCollection = sequenceCollection;
    }

    public String getUserAdminCollection()
    {
        return m_userAdminCollection;
    }

    public void setUserInboxCollection(String userInboxCollection)
    {
        m_userInboxCollection = userInboxCollection;
    }

    private void setUserAdminCollection(String userAdminCollection)
    {
        m_userAdminCollection = userAdminCollection;
    }

    /**
     * Looks up the confidential record by lowercased email and exact password. An empty result is
     * treated as no match. On a match it loads the profile by the record's userIdStr and stores
     * both the id and the profile in the session.
     */
    @SuppressWarnings ({"deprecation", "rawtypes"})
    public void login(ActionEvent event)
        throws IOException
    {
        DBObject query = new BasicDBObject();
        query.put("emailId", event.getParameter("userId").toLowerCase());
        query.put("password", event.getParameter("password"));
        DBObject resultObj = m_mongoMgr.findOne(query, m_userAdminCollection);
        DBObject responseObj = new BasicDBObject();

        if (!resultObj.keySet().isEmpty()) {
            HttpSession userSession = event.getSession();
            query = new BasicDBObject();
            query.put("idStr", resultObj.get("userIdStr"));
            userSession.setAttribute("idStr", resultObj.get("userIdStr"));
            resultObj = m_mongoMgr.findOne(query, m_userProfileCollection);
            responseObj.put("success", true);
            responseObj.put("data", resultObj);
            // Stored as the database object itself; other handlers call toString and parse the
            // result as JSON, so this value must print as valid JSON.
            userSession.setAttribute("userProfileInfo", resultObj);

        } else {
            responseObj.put("success", false);
        }
        event.getWriter().print(responseObj.toString());
    }

    /**
     * Always replies success true, whether or not a session existed to invalidate.
     */
    public void logout(ActionEvent event)
        throws IOException
    {
        DBObject responseObj = new BasicDBObject();
        HttpSession userSession = event.getSession(false);
        if (userSession != null)
            userSession.invalidate();
        responseObj.put("success", true);
        event.getWriter().print(responseObj.toString());

    }

    /**
     * Creates an account as three documents, confidential, profile and an empty inbox, all keyed
     * by one new id string. The reply is success only when all three inserts return true. The
     * inserts run one after another, so if a later one fails, earlier ones are not undone.
     */
    public void signup(ActionEvent event)
        throws IOException
    {

        User newUser = new User();
        // The sequence value is turned into text by appending an empty string, for example 42
        // becomes "42", the form used as idStr everywhere else.
        String idStr = m_mongoMgr.getSequenceNextVal("user_id_seq") + "";
        newUser.setIdStr(idStr);
        newUser.setName(event.getParameter("full_name"));
        newUser.setPrimaryEmailId(event.getParameter("email").toLowerCase());

        UserConfidential newUserCofidential = new UserConfidential();
        newUserCofidential.setUserIdStr(idStr);
        newUserCofidential.setEmailId(event.getParameter("email").toLowerCase());
        newUserCofidential.setPassword(event.getParameter("password"));

        // The inbox uses the same idStr as the profile, with an empty items list.
        DBObject userInboxDocument = new BasicDBObject().append("idStr", idStr).append("items", new BasicDBList());

        @SuppressWarnings ("unchecked")
        boolean resultObj = m_mongoMgr.insertIntoCollection(m_userAdminCollection, newUserCofidential);

        @SuppressWarnings ("unchecked")
        boolean resultObjUser = m_mongoMgr.insertIntoCollection(m_userProfileCollection, newUser);

        @SuppressWarnings ("unchecked")
        boolean resultObjInboxItem = m_mongoMgr.insertIntoCollection(m_userInboxCollection, userInboxDocument);
        DBObject responseObj = new BasicDBObject();
        if (resultObj && resultObjUser && resultObjInboxItem) {
            responseObj.put("success", true);
            // data holds the boolean from the confidential insert, which is true on this branch,
            // not the new user.
            responseObj.put("data", resultObj);
        } else {
            responseObj.put("success", false);
        }

        event.getWriter().print(responseObj.toString());
    }

    /**
     * success is always true; the session flag is true only when an existing session is found.
     */
    public void validateSession(ActionEvent event)
        throws IOException

    {
        DBObject responseObj = new BasicDBObject();
        HttpSession userSession = event.getSession(false);
        boolean hasSession = false;
        if (userSession != null) {
            hasSession = true;
        }
        responseObj.put("success", true);
        responseObj.put("session", hasSession);
        event.getWriter().print(responseObj.toString());
    }

    /**
     * Counts unread notifications whose "recepient" field equals the session user's email.
     * hasNotofication is true whenever a session exists, even when the count is 0. A session
     * without userProfileInfo throws a NullPointerException out of this method.
     */
    @SuppressWarnings ({"deprecation", "unchecked", "rawtypes"})
    public void getNotification(ActionEvent event)
        throws IOException, JSONException
    {
        HttpSession session = event.getSession(false);
        DBObject responseObj = new BasicDBObject();

        if (session != null) {
            JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            String ownerEmailId = senderProfile.getString("primaryEmailId");

            BasicDBObject query = new BasicDBObject();

            // Field names "recepient" and "hasNotofication" are spelled as they stand; the
            // documents and the client must use the same spelling.
            query.append("recepient", ownerEmailId).append("status", "unread");
            long notificationCounter = m_mongoMgr.count(query, m_userNotification);

            responseObj.put("success", true);
            responseObj.put("hasNotofication", true);
            responseObj.put("notificationCount", notificationCounter);

        } else {
            responseObj.put("success", false);
            responseObj.put("hasNotofication", false);
            responseObj.put("notificationCount", 0);
        }
        event.getWriter().print(responseObj.toString());

    }

    /**
     * Marks every unread notification for the session user as read, then returns that user's ten
     * notifications with the highest id, read or not. Because the update runs first, the returned
     * items already show status read.
     */
    @SuppressWarnings ({"deprecation", "unchecked", "rawtypes"})
    public void clearNotification(ActionEvent event)
        throws IOException, JSONException
    {
        HttpSession session = event.getSession(false);
        if (session == null) {
            DBObject errorObj = new BasicDBObject();
            errorObj.put("success", false);
            event.getWriter().print(errorObj.toString());
            return;
        }
        JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
        String ownerEmailId = senderProfile.getString("primaryEmailId");

        BasicDBObject match = new BasicDBObject();
        DBObject update = new BasicDBObject();

        match.append("recepient", ownerEmailId).append("status", "unread");

        update.put("$set", new BasicDBObject().append("status", "read"));

        m_mongoMgr.update(match, update, false, true, m_userNotification);

        BasicDBObject query = new BasicDBObject();
        query.append("recepient", ownerEmailId);

        int start = 0;
        int limit = 10;
        // With start 0, limit 10 and id sorted descending, a user with 25 notifications gets ids
        // 25 down to 16, assuming ids rise one by one.
        DBObject sort = new BasicDBObject().append("id", -1);

        BasicDBList notifications = m_mongoMgr.find(query, null, sort, start, limit, m_userNotification, null, session);
        DBObject responseObject = new BasicDBObject();

        responseObject.put("success", true);

        responseObject.put("data", notifications);
        event.getWriter().print(responseObject.toString());
    }

    /**
     * Lists every profile with name, idStr and primaryEmailId, and also lists groups only when
     * more than two users come back; otherwise groups is an empty list.
     */
    public void getUsersList(ActionEvent event)
        throws IOException
    {

        DBObject projection = new BasicDBObject();
        projection.put("name", 1);
        projection.put("idStr", 1);
        projection.put("primaryEmailId", 1);
        BasicDBList userGroups = new BasicDBList();

        HttpSession session = event.getSession(false);
        BasicDBList usersList = m_mongoMgr.find(new BasicDBObject(), projection, m_userProfileCollection, session);

        if (usersList.size() > 2) {
            // The projection object is reused, so the group query also asks for primaryEmailId;
            // re-putting name and idStr changes nothing, and members is the only new field.
            projection.put("name", 1);
            projection.put("idStr", 1);
            projection.put("members", 1);
            userGroups = m_mongoMgr.find(new BasicDBObject(), projection, m_userGroupCollection, session);
        }

        DBObject responseObj = new BasicDBObject();
        responseObj.put("success", true);
        responseObj.put("data", usersList);
        responseObj.put("groups", userGroups);
        event.getWriter().print(responseObj.toString());

    }

    @SuppressWarnings ({"deprecation", "rawtypes", "unchecked"})
    public void isUserIdAvailable(ActionEvent event)
        throws IOException
    {

        DBObject responseObj = new BasicDBObject();
        boolean isUserAvailable = true;
        String emailId = event.getParameter("userId").toLowerCase();
        DBObject query = new BasicDBObject();
        query.put("emailId", emailId);
        DBObject resultObj = m_mongoMgr.findOne(query, m_userAdminCollection);

        if (!resultObj.keySet().isEmpty()) {
            isUserAvailable = false;
        }
        responseObj.put("success", true);
        responseObj.put("data", isUserAvailable);

        event.getWriter().print(responseObj.toString());
    }

    public void resetPassword(ActionEvent event)
    {

    }

    /**
     * Replies with the session profile parsed as JSON; as in getNotification, a session without
     * userProfileInfo throws out of the method.
     */
    @SuppressWarnings ("deprecation")
    public void getUserInfo(ActionEvent event)
        throws IOException, JSONException
    {
        HttpSession session = event.getSession(false);
        JSONObject responseObj = new JSONObject();

        if (session != null) {
            responseObj.put("data", new JSONObject(session.getAttribute("userProfileInfo").toString()));
            responseObj.put("success", true);
        } else {
            responseObj.put("success", false);
        }
        event.getWriter().print(responseObj);
    }

    /**
     * Dumps the session attributes as {"data":{"success":...,"data":{...}}}, skipping userInfo,
     * user, apartment and LOGGER. String and Boolean values are copied as text; any other value's
     * toString is parsed as JSON, so an Integer 5 becomes the number 5. If one value fails to
     * parse, the catch sets success false and logs the error, and none of the attributes collected
     * so far are sent.
     */
    public void getSessionData(ActionEvent event)
        throws Exception
    {
        ObjectNode responseObj = JsonNodeFactory.instance.objectNode();
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        ObjectNode dataObj = JsonNodeFactory.instance.objectNode();
        try {
            HttpSession session = event.getSession(false);
            if (session != null) {
                data.put("success", true);
                ObjectMapper maper = new ObjectMapper();
                Enumeration e = session.getAttributeNames();
                while (e.hasMoreElements()) {
                    String keyName = e.nextElement().toString();
                    if (!"userInfo".equals(keyName) && !"user".equals(keyName) && !"apartment".equals(keyName) && !"LOGGER".equals(keyName)) {
                        if (!(session.getAttribute(keyName) instanceof String) && !(session.getAttribute(keyName) instanceof Boolean)) {
                            dataObj.put(keyName, maper.readTree(session.getAttribute(keyName).toString()));
                        } else {
                            dataObj.put(keyName, session.getAttribute(keyName).toString());
                        }

                    }
                }

                data.put("data", dataObj);

            } else {
                data.put("success", false);
            }

        }
        catch (Exception ex) {
            data.put("success", false);
            event.getLOGGER().error(ex.toString());
        }
        responseObj.put("data", data);
        event.getWriter().print(responseObj.toString());
    }

    public void getSecurityQuestions(ActionEvent event)
    {

    }

}

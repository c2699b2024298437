package com.bramezo.customLanding.scrubber.OOB;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.ThreadManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.utils.UserUtils;
import com.bramezo.web.utils.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.bson.Document;
import org.json.simple.parser.JSONParser;

public class ScrubberManager extends ServiceManager {

    private ActionEvent inputData;

    private String filePath = null;

    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private int parentId;

    private String universeType = "";
    private String universeCategory = "";
    private int universeYear = 0;
    private String userId = "";


    public void callETLService(ActionEvent event, Boolean callForParse, int schemaErrCnt, String currentUserId){
        try {

            String temp = (callForParse) ? "Sanitize" : "Data Pooling";
            String fp = event.getParameter("filePath");
            int index = fp.lastIndexOf('/');
            String filePathWoName = fp.substring(0, index);

            String fileName = event.getParameter("fileName");
            int universeYear = Integer.parseInt(event.getParameter("universeYear"));
            String universeType = event.getString("universeType");
            String universeCategory = event.getString("universeCategory");
            String etl_status = event.getParameter("etl_status") == null ? "" : event.getParameter("etl_status");
            String etlFilePath = event.getParameter("etlFilePath");
            int parentThreadId = Integer.parseInt(inputData.getParameter("parentId"));

            String filePath =  etl_status.equalsIgnoreCase("ok") ? etlFilePath : fp;

            String FS = File.separator;
            String appName = null;
            String url = null;
            String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
            Properties props = new Properties();
            props.load(new StringReader(configFile));
            String projectPath = AbsolutePath.getInstance().getPath();
            if (projectPath.endsWith(FS)) appName = projectPath.substring(0, projectPath.length() - 1);
            else appName = projectPath;

            String userId = props.getProperty("Application-login-user");
            String pass = props.getProperty("Application-login-pass");
            /*---------ETL Properties---------*/
            String etlProtocol = props.getProperty("scrubber.ETLProtocol");
            String etlHost = props.getProperty("scrubber.ETLHost");
            String etlPort = props.getProperty("scrubber.ETLPort");
            String etlRestUrl = props.getProperty("scrubber.ETLRestUrl");
            String etlUser = props.getProperty("scrubber.ETLUser");
            String etlPassword = props.getProperty("scrubber.ETLPass");
            String etlJobPath = props.getProperty("scrubber.ETLJobPath");
            String etlErrPath = props.getProperty("scrubber.ETLDataPoolingPath");
            String KTR_FOLDER_PATH = props.getProperty("scrubber.ETLJobPath");
            String FormattedFilePath = props.getProperty("scrubber.FormattedFilePath");

            String job = "";
            String etlURL = "";
            if(callForParse)
            {
                job = etlJobPath+universeYear+"_"+universeCategory+"_"+universeType+".kjb";

                etlURL = etlProtocol+":"+FS+FS+etlHost+":"+etlPort+FS+etlRestUrl+"?job="+job+"&FILENAME="+fileName+"&parentId="+ parentThreadId+"&filePath="+filePathWoName+"&universeYear="+universeYear+"&appName="+appName.substring(appName.lastIndexOf(FS)+1)+"&universeType="+universeType+"&universeCategory="+universeCategory+"&fileName="+fileName+"&req=1726.1&userid="+userId+"&userId="+currentUserId+"&password="+pass+"&orgId=1&defaultLogin=ok&KTR_FOLDER_PATH="+KTR_FOLDER_PATH+"&FormattedFilePath="+FormattedFilePath+"&schemaErrCnt="+schemaErrCnt;
            }else{
                etlURL = etlProtocol+":"+FS+FS+etlHost+":"+etlPort+FS+etlRestUrl+"?job="+etlErrPath+"&bramezoUID="+parentThreadId+"&userId="+currentUserId;
            }

            System.out.println("callForParse=============================================>"+callForParse);
            // the login password is masked before logging
            System.out.println("etlURL==================================================>"+etlURL.replace("&password="+pass, "&password=****"));

            String encoded = Base64.encodeBase64String((etlUser+':'+etlPassword).getBytes(StandardCharsets.UTF_8));
            asyncHttpClient.prepareGet(etlURL).addHeader("Authorization", "Basic " + encoded)
                    .execute(new AsyncCompletionHandler<Object>() {
                        @Override
                        public Object onCompleted(Response response) throws Exception {
                            return response;
                        }
                    });

            System.out.println("*******************>> Url Called and Cursor Return");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void ETLCallForIntiateScrubbing(ActionEvent event)
    {
        try {
            System.out.println("ETLCalledForIntiateScrubbing=============================>Landeddddddddddddddd");

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            String currentDate = sdf.format(cal.getTime());
            ThreadManager tManager = new ThreadManager();
            tManager.saveThread(event);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void unPublishedUniverseFile(ActionEvent event) throws IOException {
        BasicDBObject resObj = new BasicDBObject();
        BasicDBObject senderProfile = UserUtils.getCurrentUserDetails(event);

        int id = event.getInt("id");
        String unPublishedDate = event.getString("unPublishedDate");
        String unPublishedDateISODate = event.getString("unPublishedDateISODate");
        BasicDBObject q = new BasicDBObject("id", id);

        BasicDBObject recentData = (BasicDBObject)  m_mongoMgr.findOne(q, "thread").get("recentData");
        String filePath = recentData.getString("publishedFilePath");
        int parentThreadId = recentData.getInt("latestParentId");

        File publishedFile = new File(filePath);
        boolean isDeleted = publishedFile.delete();
        Boolean isSuperParentThreadUpdate = false;
        Boolean isParentThreadUpdate = false;
        BasicDBObject updateObj = new BasicDBObject();

        updateObj.append("recentData.isPublished", "false");
        updateObj.append("recentData.isPending", "true");
        updateObj.append("recentData.scrubbingStatus", "Scrubbed");
        updateObj.append("recentData.unPublishedDate", unPublishedDate);
        updateObj.append("recentData.unPublishedDateISODate", unPublishedDateISODate);
        updateObj.append("recentData.unpublishedUser", senderProfile.getString("idStr"));

        if(isDeleted)
        {
            isSuperParentThreadUpdate = m_mongoMgr.update(new BasicDBObject("id", id), new BasicDBObject("$set", updateObj), "thread");
            isParentThreadUpdate = m_mongoMgr.update(new BasicDBObject("id", parentThreadId), new BasicDBObject("$set", updateObj), "thread");
        }
        resObj.append("success", isDeleted);
        resObj.append("isParentUpdate", isParentThreadUpdate);
        resObj.append("isSuperParentThreadUpdate", isSuperParentThreadUpdate);
        resObj.append("filePath", filePath);

        event.getWriter().print(resObj.toString());
    }



    public void updateOverRideStatusAndComment(ActionEvent event) {
        MongoClient srcMongo = null;
        MongoClient currentportalMongoClient = null;
        try {
            BasicDBObject eventData = event.getBasicDBObject("bmbiData");
            BasicDBList childData = (BasicDBList) eventData.get("childData");
            String parentId = eventData.getString("parentId");
            String dbname = eventData.getString("dbname");
            boolean sendNotification = Boolean.parseBoolean(eventData.getString("sendNotification"));
            String FS = File.separator;

            String configString = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "DBConfig.json");

            JSONParser parser = new JSONParser();
            org.json.simple.JSONObject configObj = (org.json.simple.JSONObject) parser.parse(configString);

            if (configObj.size() > 0) {

                org.json.simple.JSONObject allPortalDBConfig = configObj.get("allPortalDBConfig") == null ? new org.json.simple.JSONObject() : (org.json.simple.JSONObject) configObj.get("allPortalDBConfig");
                org.json.simple.JSONObject currentPortalDBConfig = (org.json.simple.JSONObject) allPortalDBConfig.get(dbname);

                String currentPortalDBIP = (String) currentPortalDBConfig.get("IP");
                String currentPortalDBPORT = (String) currentPortalDBConfig.get("PORT");
                String currentPortalDBName = (String) currentPortalDBConfig.get("DB");
                String currentPortalDBUSER = (String) currentPortalDBConfig.get("USER");
                String currentPortalDBPASS = (String) currentPortalDBConfig.get("PASS");

                MongoCredential portalMongoCredential = MongoCredential.createCredential(currentPortalDBUSER, currentPortalDBName, currentPortalDBPASS.toCharArray());
                currentportalMongoClient = new MongoClient(new ServerAddress(currentPortalDBIP, Integer.parseInt(currentPortalDBPORT)), Arrays.asList(portalMongoCredential));
                MongoDatabase currentPortalMongoDatabase = currentportalMongoClient.getDatabase(currentPortalDBName);
                MongoCollection<Document> currentPortalDBCollection = currentPortalMongoDatabase.getCollection("thread");

                String fileName = eventData.get("fileName") == null ? "0.xlsx" : eventData.getString("fileName");

                if(sendNotification) {
                    currentPortalDBCollection.updateOne(
                            new BasicDBObject("id", Integer.parseInt(parentId)),
                            new BasicDBObject("$set", new BasicDBObject("recentData.errorNotificationStatus", "inProgress")),
                            new UpdateOptions().upsert(true)
                    );
                }

                try {
                    currentPortalMongoDatabase.createCollection("scrubberThreadData");
                } catch (Exception e) {
                    System.out.println("Collection Allready Exist--->");
                }

                MongoCollection<Document> scrubberThreadDataCol;
                BasicDBObject matchQry, updateObj;
                int acceptCount = 0;
                for (Object cellObject : childData) {
                    BasicDBObject cellData = (BasicDBObject) cellObject;
                    scrubberThreadDataCol = currentPortalMongoDatabase.getCollection("scrubberThreadData");
                    scrubberThreadDataCol.insertOne(new Document(cellData.toMap()));

                    matchQry = new BasicDBObject("id", Integer.parseInt(cellData.getString("threadId"))).append("recentData.dataGrid.colIndex", Integer.parseInt(cellData.getString("columnIndex")));
                    updateObj = new BasicDBObject("recentData.dataGrid.$.status", cellData.getString("status")).append("recentData.dataGrid.$.comments", cellData.getString("comments"));
                    currentPortalDBCollection.updateOne(matchQry, new BasicDBObject("$set", updateObj), new UpdateOptions().upsert(true));
                    if (cellData.getString("status").equalsIgnoreCase("Approved"))
                        acceptCount++;
                }

                BasicDBObject errorColHeaderAndKeys = new BasicDBObject("Row No", "recentData.rowId")
                        .append("Error Type", "dataGrid.errorType")
                        .append("Column", "dataGrid.colHeader")
                        .append("Value", "dataGrid.cellValue")
                        .append("Error Desc", "dataGrid.errorDesc")
                        .append("Override Status", "dataGrid.status")
                        .append("Comments", "dataGrid.comments");

                String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
                Properties props = new Properties();
                props.load(new StringReader(configFile));
                String notificationDocPath = props.getProperty("scrubber.notificationDocPath");

                event.setParameter("parentId", parentId);
                event.setParameter("filePath", notificationDocPath);
                event.setParameter("fileName", fileName.split("\\.")[0] + "_" + parentId + ".xlsx");
                event.setParameter("errorColHeaderAndKeys", errorColHeaderAndKeys.toString());

                String filePath = CreateErrorExcelSheet(event, currentPortalDBCollection);

                currentPortalDBCollection.updateOne(
                        new BasicDBObject("id", Integer.parseInt(parentId)),
                        new BasicDBObject("$set", new BasicDBObject("recentData.errorNotificationStatus", "Completed").append("acceptCount", acceptCount)),
                        new UpdateOptions().upsert(true)
                );

                if (new File(filePath).exists()) {
                    String ALERTDBUSER = props.getProperty("ALERTUSER");
                    String ALERTDBNAME = props.getProperty("ALERTDB");
                    String ALERTDBPASS = props.getProperty("ALERTPASS");
                    String ALERTDBIP = props.getProperty("ALERTIP");
                    String ALERTDBPORT = props.getProperty("ALERTPORT");
                    String portalName = props.getProperty("portalName");

                    MongoCredential srcCredential = MongoCredential.createCredential(ALERTDBUSER, ALERTDBNAME, ALERTDBPASS.toCharArray());
                    srcMongo = new MongoClient(new ServerAddress(ALERTDBIP, Integer.parseInt(ALERTDBPORT)), Arrays.asList(srcCredential));
                    MongoDatabase srcDatabase = srcMongo.getDatabase(ALERTDBNAME);
                    MongoCollection<Document> srcCurrentCollection = srcDatabase.getCollection("portal_notification_info");

                    BasicDBObject groupObj = new BasicDBObject("_id", "$portalName").append("emailIds", new BasicDBObject("$addToSet", "$emailIdPortal")).
                            append("emailIdDOs", new BasicDBObject("$addToSet", "$emailIdDO")).
                            append("portalAlias", new BasicDBObject("$addToSet", "$portalAlias"));

                    BasicDBObject matchObj = new BasicDBObject("dbname", dbname);
                    AggregateIterable<Document> output1 = srcCurrentCollection.aggregate(Arrays.asList(new Document("$match", matchObj), new Document("$group", groupObj)));

                    if (output1 != null && output1.first() != null) {
                        ArrayList emailIds = (ArrayList) output1.first().get("emailIds");
                        ArrayList emailIdDOs = (ArrayList) output1.first().get("emailIdDOs");
                        ArrayList portalAlias = (ArrayList) output1.first().get("portalAlias");
                        String portalNameForEmail = (String) portalAlias.get(0);

                        String content = portalNameForEmail + " Team,";
                        String msg1 = "\n\nYour request for override on universe " + fileName + ", has been granted.See attached for override comments.";
                        String msg2 = "\n\nYour request for override on universe " + fileName + ", has not been granted. See attached for override issues that need correction. Please correct and resubmit universe.";
                        content = content + ((acceptCount == childData.size()) ? msg1 : msg2);
                        content = content + "\n\n\nThank you\nDelegation Oversight Team";

                        BasicDBList bcc = new BasicDBList();
                        BasicDBObject emailConfig = new BasicDBObject();
                        emailConfig.append("to", emailIds);
                        emailConfig.append("cc", emailIdDOs);
                        emailConfig.append("bcc", bcc);
                        emailConfig.append("from", "donotreply@notifications.example");
                        emailConfig.append("subject", "Universe Override Notification");
                        emailConfig.append("content", content);

                        Boolean isNotificationSent = (sendNotification) ? ScrubberUtils.sentNotificationMailWithAttachment(fileName.split("\\.")[0] + "_" + parentId + ".xlsx", notificationDocPath, emailConfig) : false;
                        System.out.println("isNotificationSent============>" + isNotificationSent);

                        if (isNotificationSent) {
                            BasicDBObject currentDateDetails = UtilityManager.getCurrentDateTimeInGMT_ISO_format();
                            BasicDBObject notificationMatchObj = new BasicDBObject("id", Integer.parseInt(parentId));
                            BasicDBObject notificationUpdateObj = new BasicDBObject(new BasicDBObject("recentData.isAllErrGranted", (acceptCount == childData.size()) ? "true" : "false"));
                            notificationUpdateObj.append("recentData.overrideNotificationDate", currentDateDetails.get("gmt"));
                            notificationUpdateObj.append("recentData.overrideNotificationISODate", currentDateDetails.get("iso"));
                            currentPortalDBCollection.updateOne(notificationMatchObj, new BasicDBObject("$set", notificationUpdateObj), new UpdateOptions().upsert(true));
                        }
                    } else {
                        System.out.println("Email Ids Not Avaliable !!!");
                    }
                } else {
                    System.out.println("Error occoured while creating Override Excel File");
                }
            } else {
                System.out.println("Portal DB Config Not Avalibale !!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (srcMongo != null)
                srcMongo.close();
            if (currentportalMongoClient != null)
                currentportalMongoClient.close();
        }
    }


    int start = 0;
    BasicDBList allDownloadedFileNames = new BasicDBList();

}

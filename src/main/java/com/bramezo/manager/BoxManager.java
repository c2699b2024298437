/*
 * Keeps box definitions in the JSON file bramezo/js/box/Box.json under the application path.
 * getBoxObjects reparses that file on every call into one BasicDBObject that maps each box id
 * string to its summary and also holds all summaries, in file order, under boxList. getAllBox,
 * getBoxFile and getRequestedBoxDetails all read through it. saveBoxFile replaces the file with
 * client-supplied text, so later reads see the new content.
 */
package com.bramezo.manager;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BoxManager extends ServiceManager {

    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

    public BoxManager() throws Exception {
        super();
    }

    /**
     * Because getBoxObjects catches its own errors, a missing or malformed file still reports
     * success true with an empty or partial data list.
     */
    public void getAllBox(ActionEvent event) throws IOException {
        BasicDBList boxList = new BasicDBList();
        DBObject responseObject = new BasicDBObject();
        try {

            boxList = getBoxFile(event);

            responseObject.put("success", true);

        } catch (Exception e) {

            responseObject.put("success", false);
            responseObject.put("errMsg", e.getMessage());
            LOGGER.error(e.toString());
            e.printStackTrace();
        }
        responseObject.put("data", boxList);
        event.getWriter().print(responseObject.toString());
    }

    /**
     * Returns an empty list instead of null when the boxList key is absent.
     */
    public BasicDBList getBoxFile(ActionEvent event) {
        BasicDBList boxList = (BasicDBList) getBoxObjects().get("boxList");
        return boxList == null ? new BasicDBList() : boxList;
    }

    /**
     * Overwrites Box.json with the boxObj string exactly as sent, without parsing it, so a bad
     * value only shows up on the next read; a failure reading boxObj happens before the try and
     * propagates to the caller.
     */
    public void saveBoxFile(ActionEvent event) throws Exception {

        JSONObject responseObject = new JSONObject();

        String boxObj = event.getString("boxObj");

        try {
            String filePath = AbsolutePath.getInstance().getPath() + "/bramezo/js/box/Box.json";
            try (FileWriter writer = new FileWriter(filePath);
                    BufferedWriter bw = new BufferedWriter(writer)) {
                bw.write(boxObj);
            }

            responseObject.put("success", true);
            event.getWriter().print(responseObject.toString());

        } catch (Exception e) {

            responseObject.put("success", false);
            event.getWriter().print(responseObject.toString());
            LOGGER.error(e.toString());
            e.printStackTrace();
        }
    }

    public BasicDBObject getBoxObjects() {
        BasicDBList boxList = new BasicDBList();
        BasicDBObject allBoxObject = new BasicDBObject();
        try {
            String filePath = AbsolutePath.getInstance().getPath() + "/bramezo/js/box/Box.json";
            FileReader reader = new FileReader(filePath);
            JSONTokener filetokener = new JSONTokener(reader);
            JSONArray dataArray = new JSONArray();

            try {
                // Reads every top-level value in the file and keeps the last; nextClean returns 0
                // at end of input, so an empty file leaves dataArray empty, and a value that is
                // not an array throws ClassCastException, caught below.
                while (filetokener.nextClean() != 0) {
                    filetokener.back();
                    dataArray = (JSONArray) filetokener.nextValue();
                }
            } finally {
                reader.close();
            }

            for (int k = 0; k < dataArray.length(); k++) {
                JSONObject dataObj = new JSONObject();
                BasicDBObject boxObj = new BasicDBObject();
                dataObj = dataArray.getJSONObject(k);
                // The numeric id becomes a string key, e.g. id 7 gives boxId "7", which is the
                // form getRequestedBoxDetails looks boxes up by.
                String boxId = Integer.toString(dataObj.getInt("id"));
                boxObj.append("boxId", boxId);
                JSONObject templetObj = new JSONObject();
                if (dataObj.has("defaultTemplate")) {
                    templetObj = dataObj.getJSONObject("defaultTemplate");
                    String templateId = templetObj.getString("id");
                    boxObj.append("templateId", templateId);
                }

                if (dataObj.has("replicationConfig")) {
                    String replicationConfig = dataObj.get("replicationConfig").toString();
                    BasicDBObject replicationConfigObj = new BasicDBObject();
                    // replicationConfig is re-parsed from its JSON text into a BasicDBObject,
                    // while slaveBundles below stays as JSON text.
                    boxObj.append("replicationConfig", replicationConfigObj.parse(replicationConfig));
                }

                if (dataObj.has("name")) {
                    String bundleName = dataObj.getString("name");
                    boxObj.append("bundleName", bundleName);
                }

                if (dataObj.has("masterBundle")) {
                    int masterBundle = dataObj.getInt("masterBundle");
                    boxObj.append("masterBundle", masterBundle);
                }

                if (dataObj.has("slaveBundles")) {
                    String slaveBundles = dataObj.get("slaveBundles").toString();
                    boxObj.append("slaveBundles", slaveBundles);
                }

                boxList.add(boxObj);
                allBoxObject.append(boxId, boxObj);
            }

        } catch (Exception e) {
            // Any error stops the loop but keeps boxes already added, so callers get a partial
            // result rather than an exception.
            LOGGER.error(e.toString());
            e.printStackTrace();
        }
        return allBoxObject.append("boxList", boxList);
    }

    /**
     * Each element must be a String id; an id not in the file adds null to the result, and a
     * non-String element throws ClassCastException to the caller.
     */
    public BasicDBList getRequestedBoxDetails(BasicDBList boxList) {

        BasicDBObject allBoxs = getBoxObjects();
        BasicDBList allBoxData = new BasicDBList();

        for (Object ob : boxList) {
            String boxId = (String) ob;
            allBoxData.add(allBoxs.get(boxId));
        }

        return allBoxData;
    }

}

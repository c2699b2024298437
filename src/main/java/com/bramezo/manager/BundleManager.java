/*
 * Keeps bundle definitions in bramezo/js/bundle/Bundle.json under the application path, in the
 * same way boxes are kept. getBundleObjects reparses the file on each call into a map from id
 * string to bundle summary plus a bundleList of all summaries. getAllBundles, getBundleFile and
 * getRequestedBundleDetails read through it, and saveBundle replaces the file with client-sent
 * text.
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

public class BundleManager extends ServiceManager {

    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

    public BundleManager() throws Exception {
        super();
    }

    /**
     * Reports success true even when the file could not be read, because getBundleObjects swallows
     * its errors and returns what it built.
     */
    public void getAllBundles(ActionEvent event) throws IOException {
        BasicDBList bundleList = new BasicDBList();
        DBObject responseObject = new BasicDBObject();
        try {
            bundleList = getBundleFile(event);
            responseObject.put("success", true);

        } catch (Exception e) {

            responseObject.put("success", false);
            responseObject.put("errMsg", e.getMessage());
            LOGGER.error(e.toString());
            e.printStackTrace();
        }
        responseObject.put("data", bundleList);
        event.getWriter().print(responseObject.toString());
    }

    public BasicDBList getBundleFile(ActionEvent event) {
        BasicDBList bundleList = (BasicDBList) getBundleObjects().get("bundleList");
        return bundleList == null ? new BasicDBList() : bundleList;
    }

    /**
     * Writes bundleObj verbatim over Bundle.json; nothing checks that it is a JSON array of
     * bundles before later reads parse it.
     */
    public void saveBundle(ActionEvent event) throws Exception {

        JSONObject responseObject = new JSONObject();

        String bundleObj = event.getString("bundleObj");

        try {
            String filePath = AbsolutePath.getInstance().getPath() + "/bramezo/js/bundle/Bundle.json";
            try (FileWriter writer = new FileWriter(filePath);
                    BufferedWriter bw = new BufferedWriter(writer)) {
                bw.write(bundleObj);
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

    public BasicDBObject getBundleObjects() {
        BasicDBList bundleList = new BasicDBList();
        BasicDBObject allBundleObject = new BasicDBObject();
        try {

            String filePath = AbsolutePath.getInstance().getPath() + "/bramezo/js/bundle/Bundle.json";

            FileReader reader = new FileReader(filePath);
            JSONTokener filetokener = new JSONTokener(reader);
            JSONArray dataArray = new JSONArray();

            try {
                // Keeps the last top-level value in the file; an empty file yields no bundles.
                while (filetokener.nextClean() != 0) {
                    filetokener.back();
                    dataArray = (JSONArray) filetokener.nextValue();
                }
            } finally {
                reader.close();
            }

            for (int k = 0; k < dataArray.length(); k++) {
                JSONObject dataObj = new JSONObject();
                BasicDBObject bundleObj = new BasicDBObject();
                dataObj = dataArray.getJSONObject(k);
                // Unlike boxes, bundleId stays an int, while the map key added below is its string
                // form, e.g. 12 and "12".
                bundleObj.append("bundleId", dataObj.getInt("id"));
                JSONObject templetObj = new JSONObject();

                // defaultTemplate is required: a bundle without it throws, which ends the loop and
                // drops that bundle and all later ones; id and name inside it default to empty
                // strings.
                templetObj = dataObj.getJSONObject("defaultTemplate");
                bundleObj.append("templateId", templetObj.has("id") ? templetObj.getString("id") : "");
                bundleObj.append("templateName", templetObj.has("name") ? templetObj.getString("name") : "");

                // name is required and is copied into both bundleName and displayName.
                bundleObj.append("bundleName", dataObj.getString("name"));
                bundleObj.append("displayName", dataObj.getString("name"));
                bundleObj.append("description", dataObj.has("description") ? dataObj.getString("description") : "");

                bundleList.add(bundleObj);
                allBundleObject.append(dataObj.get("id").toString(), bundleObj);
            }

        } catch (Exception e) {
            LOGGER.error(e.toString());
            e.printStackTrace();
        }
        return allBundleObject.append("bundleList", bundleList);
    }

    /**
     * Looks up each int id by its string form; an unknown id adds an empty BasicDBObject so
     * positions line up with bundleArr, and a non-int element stops the loop, returning the list
     * built so far.
     */
    public BasicDBList getRequestedBundleDetails(JSONArray bundleArr) {

        BasicDBList allBundleData = new BasicDBList();
        try {
            BasicDBObject allBundles = getBundleObjects();
            for (int i = 0; i < bundleArr.length(); i++) {
                allBundleData.add(allBundles.get(Integer.toString(bundleArr.getInt(i))) == null ? new BasicDBObject() : allBundles.get(Integer.toString(bundleArr.getInt(i))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allBundleData;
    }

}

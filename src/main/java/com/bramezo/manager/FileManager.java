/*
 * Writes request-supplied text into files under the application's base directory and reports the
 * outcome as a JSON object with status and msg, printed to the response writer. Each of the three
 * public handlers needs an existing session. Each builds a target path by appending the filePath
 * parameter to a base directory, and checks it with isWithin before touching the disk.
 * saveDataToFile limits writes to the config subfolder. saveDataToFileByURLAndSendContent can also
 * create a missing file when isNew is "true", and it echoes the file's contents back. On failure
 * the handler logs the exception and replies with whatever msg and status were last set.
 */
package com.bramezo.manager;

import bmbi.util.AbsolutePath;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;

public class FileManager extends ServiceManager {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	public FileManager() throws Exception {
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. Appending the separator stops a sibling such as /data/appX from passing for base
	 * /data/app, and the base itself also counts as inside.
	 */
	private static boolean isWithin(String basePath, File target) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	public void saveDataToFileByURL(ActionEvent ae) throws IOException {
		DBObject resObj = new BasicDBObject();
		Boolean status = false;
		String msg = "Error! Could not update file";
		try {
			// getSession(false) does not create a session, so a request without one gets the
			// unauthorized reply and nothing is written.
			HttpSession session = ae.getSession(false);
			if (null != session) {
				String filePath = ae.getParameter("filePath");
				String basePath = AbsolutePath.getInstance().getPath();
				// filePath is appended with no separator, so it is expected to start with one:
				// base /srv/app and filePath /notes.txt give /srv/app/notes.txt.
				String fileName = basePath + filePath;
				File targetFile = new File(fileName);
				if (!isWithin(basePath, targetFile)) {
					msg = "Invalid file path";
					status = false;
				} else if (targetFile.exists()) {
					// Only existing files are written. FileOutputStream truncates the file, so the
					// content parameter replaces everything in it.
					byte[] value = ae.getParameter("content").getBytes(StandardCharsets.UTF_8);
					FileOutputStream fos = new FileOutputStream(fileName);
					DataOutputStream outStream = new DataOutputStream(new BufferedOutputStream(fos));
					outStream.write(value);
					outStream.close();
					fos.close();
					msg = "Data has been updated";
					status = true;
				} else {
					msg = "Target file does not exists!";
					status = false;
				}
				resObj.put("status", status);
				resObj.put("msg", msg);
			} else {
				resObj.put("status", false);
				msg = "Un-authorized oprtation";
				resObj.put("msg", msg);
			}
		} catch (Exception e) {
			// status becomes true only after a write succeeds, so any exception replies with
			// status false and the last message set, usually the initial error text.
			e.printStackTrace();
			LOGGER.error(e.toString());
			resObj.put("status", status);
			resObj.put("msg", msg);
		}
		ae.getWriter().print(resObj.toString());
	}
	
	public void saveDataToFileByURLAndSendContent(ActionEvent ae) throws IOException {
		DBObject resObj = new BasicDBObject();
		Boolean status = false;
		String msg = "Error! Could not update file";
		String wholeContent = "";
		try {
			HttpSession session = ae.getSession(false);
			if (null != session) {
				String filePath = ae.getParameter("filePath");
				String basePath = AbsolutePath.getInstance().getPath();
				String fileName = basePath + filePath;
				File targetFile = new File(fileName);
				if (!isWithin(basePath, targetFile)) {
					msg = "Invalid file path";
					status = false;
				} else if (targetFile.exists()) {
					byte[] value = ae.getParameter("content").getBytes(StandardCharsets.UTF_8);
					FileOutputStream fos = new FileOutputStream(fileName);
					DataOutputStream outStream = new DataOutputStream(new BufferedOutputStream(fos));
					outStream.write(value);
					outStream.close();
					fos.close();
					// The file is read back only after the stream is closed, so wholeContent holds
					// what is now on disk.
					wholeContent = FileUtils.readFileToString(targetFile, StandardCharsets.UTF_8);
					msg = "Data has been updated";
					status = true;
				} else {
					String isNew = null == ae.getParameter("isNew") ? "false": ae.getParameter("isNew");
					if(isNew.equals("true")){
						File myObj = new File(fileName);
					    // createNewFile returns false if something already exists at the path, for
					    // example a file that appeared after the exists() check, which gives the
					    // "Target file exists!" reply.
					    if (myObj.createNewFile()) {
					    	byte[] value = ae.getParameter("content").getBytes(StandardCharsets.UTF_8);
							FileOutputStream fos = new FileOutputStream(fileName);
							DataOutputStream outStream = new DataOutputStream(new BufferedOutputStream(fos));
							outStream.write(value);
							outStream.close();
							fos.close();
							wholeContent = FileUtils.readFileToString(targetFile, StandardCharsets.UTF_8);
							msg = "Successfully created the file.";
							status = true;
					    } else {
							msg = "Target file exists!";
							status = false;
					    }
					} else {
						msg = "Target file does not exists!";
						status = false;
					}
				}
				resObj.put("status", status);
				resObj.put("msg", msg);
			} else {
				resObj.put("status", false);
				msg = "Un-authorized oprtation";
				resObj.put("msg", msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
			resObj.put("status", status);
			resObj.put("msg", msg);
		}
		// wholeContent is added on every path, including errors and missing sessions, where it
		// stays the empty string.
		resObj.put("wholeContent", wholeContent);
		ae.getWriter().print(resObj.toString());
	}

	public void saveDataToFile(ActionEvent ae) throws IOException {
		DBObject resObj = new BasicDBObject();
		Boolean status = false;
		String msg = "Error! Could not update file";
		try {
			HttpSession session = ae.getSession(false);
			if (null != session) {
				// The base here is the config subfolder, so filePath cannot reach other files
				// under the application path.
				String configPath = AbsolutePath.getInstance().getPath() + File.separator + "config";
				String fileName = configPath + File.separator
						+ ae.getParameter("filePath");
				File targetFile = new File(fileName);
				if (!isWithin(configPath, targetFile)) {
					msg = "Invalid file path";
					status = false;
				} else if (targetFile.exists()) {
					byte[] value = ae.getParameter("content").getBytes(StandardCharsets.UTF_8);
					FileOutputStream fos = new FileOutputStream(fileName);
					DataOutputStream outStream = new DataOutputStream(new BufferedOutputStream(fos));
					outStream.write(value);
					outStream.close();
					msg = "Data has been updated";
					status = true;
				} else {
					msg = "Target file does not exists!";
					status = false;
				}
				resObj.put("status", status);
				resObj.put("msg", msg);
			} else {
				resObj.put("status", false);
				msg = "Un-authorized oprtation";
				resObj.put("msg", msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
			resObj.put("status", status);
			resObj.put("msg", msg);
		}
		ae.getWriter().print(resObj.toString());
	}
}

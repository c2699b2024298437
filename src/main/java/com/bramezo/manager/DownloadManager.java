/*
 * Streams a server file to the browser as an attachment, with GET handled by the same code as
 * POST. A request needs an existing session, plus fileName and filePath parameters naming a file
 * that exists and that CustomUploadManager.isInsideFolder accepts as inside filePath. Otherwise,
 * or on error, the servlet replies with JSON shaped as {data:{success,errMsg}}. The streamOpened
 * flag decides which of the two replies is written.
 */
package com.bramezo.manager;

import com.authentication.UserDetails;
import com.mongodb.BasicDBObject;
import com.bramezo.logger.Logger;
import com.bramezo.utils.LoggerUtils;
import com.bramezo.web.CustomUploadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DownloadManager extends HttpServlet {

	public DownloadManager() throws Exception {
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		System.out.println("fileDwnldDemo() called...........");
		BasicDBObject resObj = new BasicDBObject();
		BasicDBObject data = new BasicDBObject();
		boolean success = true;
		String errMsg = "";
		boolean streamOpened = false;
		JSONObject reqParams = new JSONObject();
		Logger LOGGER = new Logger();
		try {

			// Passing false means no session is created, so a request without one gets the
			// not-present error.
			HttpSession session = request.getSession(false);

			if (session != null) {

				// If the user attribute is missing, user.toString throws and the outer catch
				// reports the error.
				UserDetails user = (UserDetails) session
						.getAttribute("user");
				System.out.println("Session is Present, User Details are :"
						+ user.toString());

				try {

					String fileName = request.getParameter("fileName");
					String filePath = request.getParameter("filePath");
					String realFileName = request.getParameter("realFileName");
					reqParams.append("fileName", fileName);
					reqParams.append("filePath", filePath);
					reqParams.append("realFileName", realFileName);
					if (filePath != null && filePath.length() > 0
							&& fileName != null && fileName.length() > 0) {
						System.out
								.println("--->fileDwnldDemo() called...........FiePath Is -->"
										+ filePath
										+ "\n FileName is -->"
										+ fileName);

						File file = new File(filePath, fileName);

						// A missing file and a rejection by isInsideFolder give the same
						// does-not-exist message.
						if (!file.exists() || !CustomUploadManager.isInsideFolder(new File(filePath), file)) {
							System.out.println("File with ->" + filePath
									+ fileName + ", does not exists...");
							response.setContentType("application/json");
							response.setCharacterEncoding("UTF-8");
							success = false;
							errMsg = "Sorry!!! File does not Exists...";

						} else {
							// From here the response belongs to the output stream; streamOpened
							// keeps the JSON writer from being used at the end, since getWriter
							// after getOutputStream throws IllegalStateException.
							ServletOutputStream os = response
									.getOutputStream();
							streamOpened = true;
							ServletContext ctx = getServletContext();
							try (FileInputStream fis = new FileInputStream(file)) {
							String mimeType = ctx.getMimeType(file
									.getAbsolutePath());
							response.setContentLength((int) file.length());

							// The stored name may start with a slash, which is dropped for the
							// download name, e.g. /a.pdf becomes a.pdf; realFileName, when sent,
							// replaces it entirely.
							if (fileName.startsWith("/")) {
								fileName = fileName.substring(1, fileName.length());
								System.out.println("\n ---- Demo Downlaod File Name Is :--"+fileName);
							}
							if (realFileName != null) {
								fileName = realFileName;
							}

							response.setContentType(mimeType != null ? mimeType
									: "application/octet-stream");

							response.setHeader("Content-Disposition",
									"attachment; filename=\"" + fileName
											+ "\"");

							// Copies the file in 1024-byte chunks; read returns -1 at end of file.
							byte[] bufferData = new byte[1024];

							int read = 0;
							while ((read = fis.read(bufferData)) != -1) {
								os.write(bufferData, 0, read);
							}

							os.flush();
							os.close();
							}
						}

					} else {
						System.out.println("FileName or FilePath is missing...");
						success = false;
						errMsg = "Sorry!!! FileName or FilePath is missing...";
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					success = false;
					errMsg = ex.toString();
					System.out.println("Exception occured ......"
							+ ex.toString());
					LoggerUtils.writeTrackStrace(LOGGER, ex, null);
				}

			} else {
				System.out.println("Session is Not Present..........");
				success = false;
				errMsg = "Sorry!!! Session is Not Present..........";

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			success = false;
			errMsg = ex.toString();
		}

		data.append("success", success).append("errMsg", errMsg);
		resObj.append("data", data);
		if(LOGGER!=null){
			LOGGER.info("Response of Download Request :"+resObj+"On Date :"+new Date());
		}
		// JSON goes out only if the file stream was never opened; an error after that point is
		// only printed and logged.
		if (!streamOpened) {
			response.getWriter().write(resObj.toString());
		}

	}

	/**
	 * Delegates to doPost, so both methods take the same parameters and give the same replies.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}


}

/*
 * Copies rule threads from a source MongoDB to one or more destination databases, emails a file as
 * an attachment, caches a portal configuration read from disk, and imports the rows of an XLSX
 * workbook as data threads. The copy reads connection details from a decrypted DBConfig.json,
 * exports the matching source threads to a dated JSON file, then for each destination writes a
 * backup, deletes the matching threads and inserts the source ones. The import walks every sheet
 * and row, and passes a single rowResObj between rows to carry the pending batch and the collected
 * ids. Batches of 100 are written through m_mongoMgr, the remainder is written at the end, and
 * then the parent thread is marked. The static oobPortalConfig field is the state shared across
 * calls; it is filled by the first successful oobPortalConfig() call.
 */
package com.bramezo.customLanding.scrubber.medicare;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.utils.LoggerUtils;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Extends ServiceManager and relies on the inherited m_mongoMgr for the import's inserts and
 * updates.
 */
public class ScrubberUtils extends ServiceManager {
	public ScrubberUtils() throws Exception {
		super();
	}
	
	/**
	 * Shared by every instance. An empty object means "not loaded yet" to oobPortalConfig(), and
	 * because the field is public it can be replaced from outside.
	 */
	public static BasicDBObject oobPortalConfig = new BasicDBObject();
	/**
	 * Exports the rules of the source DB to a file and replaces the rules of every destination DB with them,
	 * backing up each destination's previous rules to a file first.
	 * @param event
	 * @throws IOException
	 * @throws ParseException
	 */
	public void ExportAndCopyRules(ActionEvent event) throws IOException, ParseException {
		// A null session skips all database work, and the client receives only the "Session Not
		// Avaliable." response.
		HttpSession session = event.getSession(false);
		BasicDBObject responseObject = new BasicDBObject();
		Calendar cal = Calendar.getInstance();
		// currentDate names the day's export file. currentDate2 adds the time and names the
		// per-run backup folder and any renamed earlier export. Both come from the same Calendar
		// reading.
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		String currentDate2 = new SimpleDateFormat("dd-MM-yyyy_hh:mm:ss").format(cal.getTime());
		if (session != null) {
			MongoCursor<Document> currentCursor = null;
			MongoCursor<Document> currentSrcCursor = null;
			MongoClient srcMongo = null;
			MongoClient mongo = null;
			try {
				//Getting DB Config
				final String FS = File.separator;
				// The decrypted JSON is expected to carry an optional "query" object, a "srcDB"
				// object and a "destDBList" array, each with IP, PORT, DB, USER and PASS string
				// fields.
				String configString = CryptoHandler.getDecryptedFileContent((AbsolutePath.getInstance().getPath() + FS
						+ "WEB-INF" + FS + "classes" + FS + "DBConfig.json"));
				
				JSONParser parser = new JSONParser();
				JSONObject configObj = (JSONObject) parser.parse(configString);
				// An empty config object ends here with "DB Configuration Not Avaliable.".
				if (configObj.size() > 0) {
					BasicDBObject searchQuery = new BasicDBObject();
					// Without a "query" key the filter is bundleId 2023 and isTrash false;
					// otherwise every key of the configured query is copied into the filter.
					if(configObj.get("query") == null) {
						searchQuery.append("bundleId",2023).append("isTrash",false);
					}else {
						JSONObject tempObj = (JSONObject) configObj.get("query");
						Set set = tempObj.keySet();
			            if(set.size()>0) {
			            	for (Object o : set) {
								String key = (String) o;
								// json-simple yields Long for whole numbers, and those are
								// narrowed to Integer by parseInt. A number outside int range, or
								// a null value (getClass on null), throws, and the method falls to
								// the generic "Error" response. Strings, booleans and nested
								// objects pass through unchanged.
								searchQuery.append(key, tempObj.get(key).getClass().getName().equals("java.lang.Long")? Integer.parseInt(tempObj.get(key)
										.toString()) : tempObj.get(key));
							}
			            }
					}

					System.out.println("searchQuery===============>"+searchQuery);
					// Missing keys become empty containers, so the size check below rejects them
					// without a null check.
					JSONObject srcDB = configObj.get("srcDB") == null ? new JSONObject() : (JSONObject) configObj.get("srcDB");
					JSONArray destDBList = configObj.get("destDBList") == null ? new JSONArray() : (JSONArray) configObj.get("destDBList");
					System.out.println("srcDB=============>"+srcDB.keySet()+"<==========>"+srcDB.size());
					// Needs a source and at least one destination before any connection is opened.
					if (srcDB.size() > 0 && destDBList.size() > 0) {
						String SRCIP = srcDB.get("IP") == null ? "" : (String) srcDB.get("IP");
						String SRCPORT = srcDB.get("PORT") == null ? "" : (String) srcDB.get("PORT");
						String SRCDB = srcDB.get("DB") == null ? "" : (String) srcDB.get("DB");
						String SRCUSER = srcDB.get("USER") == null ? "" : (String) srcDB.get("USER");
						String SRCPASS = srcDB.get("PASS") == null ? "" : (String) srcDB.get("PASS");
						// All five source fields must be non-empty. A PORT given as a JSON number,
						// not a string, fails the String cast and ends in "Error".
						if (!SRCIP.equals("") && !SRCPORT.equals("") && !SRCDB.equals("") && !SRCUSER.equals("") && !SRCPASS.equals("")) {
							MongoCredential srcCredential = MongoCredential.createCredential(SRCUSER, SRCDB,
									SRCPASS.toCharArray());
							srcMongo = new MongoClient(new ServerAddress(SRCIP, Integer.parseInt(SRCPORT)),
									Arrays.asList(srcCredential));

							MongoDatabase srcDatabase = srcMongo.getDatabase(SRCDB);
							MongoCollection<Document> srcCurrentCollection = srcDatabase.getCollection("thread");
							// Path from the filesystem root,
							// /mnt/scrubber/ExportRules/2023_<SRCDB>_<currentDate>.json. Only the
							// per-run backup folder is created further down, so the ExportRules
							// directory must already exist for the FileWriter to open.
							String srcFilePath = FS + "mnt" + FS + "scrubber"+FS+"ExportRules" + FS + "2023_"+ SRCDB + "_" + currentDate + ".json";
							// Reads only the five fields that getThreadBody needs, and excludes
							// _id from what is read.
							BasicDBObject proj = new BasicDBObject().append("recentData", 1).append("bundleId", 1)
									.append("templateId", 1).append("templateName", 1).append("ownerId", 1).append("_id",0);
							// A null sort, skip 0 and limit 0 mean no ordering, no skipping and no
							// cap, so every matching source document is read.
							currentSrcCursor = srcCurrentCollection.find(searchQuery).projection(proj).sort((Bson) null)
									.skip(0).limit(0).iterator();
							ArrayList<Document> MongoDocs = new ArrayList<Document>();
							BasicDBList finalRuleThread = new BasicDBList();
						
							while (currentSrcCursor.hasNext()) {
								Document srcRuleDoc = currentSrcCursor.next();
								// Round-trips through JSON to get getInt and getString. getInt
								// throws if bundleId or templateId is missing, which aborts the
								// whole run before any destination is touched.
								BasicDBObject srcRuleObj = BasicDBObject.parse(srcRuleDoc.toJson());
								// Each rebuilt thread is kept twice, in finalRuleThread for the
								// export file and as a Document in MongoDocs for insertMany.
								BasicDBObject threadBody = UtilityManager.getThreadBody(event,
										srcRuleObj.getInt("bundleId"), srcRuleObj.getInt("templateId"),
										srcRuleObj.getString("templateName"), srcRuleObj.getString("ownerId"),
										(BasicDBObject) srcRuleObj.get("recentData"));
								finalRuleThread.add(threadBody);
						    	MongoDocs.add(new Document(threadBody.toMap()));
							}
							// Create the file
							File f = new File(srcFilePath);
							// An export already written the same day is renamed with the time
							// suffix. If that rename does not succeed, the FileWriter below
							// overwrites the old file.
							if(f.exists()) {
								f.renameTo(new File(srcFilePath+'_'+currentDate2));
							}
							FileWriter file = new FileWriter(srcFilePath);
							file.write(finalRuleThread.toString());
							file.flush();
							file.close();
						
							// Closed and nulled here so the finally block does not close it a
							// second time.
							srcMongo.close();
							srcMongo = null;
							// Destinations are changed only when the export file exists and at
							// least one source thread was found. With zero source threads no
							// destination is cleared, and the response is "Error Occoured When
							// Export Source DB.".
							if (new File(srcFilePath).exists() && !MongoDocs.isEmpty()) {
								// Destinations are handled one after another. Each one is backed
								// up, cleared of matching threads, and then refilled with
								// MongoDocs.
								for (Object obj : destDBList) {
									JSONObject destDBObj = (JSONObject) obj;
									String destIP = destDBObj.get("IP") == null ? ""
											: (String) destDBObj.get("IP");
									String destPORT = destDBObj.get("PORT") == null ? ""
											: (String) destDBObj.get("PORT");
									String destDB = destDBObj.get("DB") == null ? ""
											: (String) destDBObj.get("DB");
									String destUSER = destDBObj.get("USER") == null ? ""
											: (String) destDBObj.get("USER");
									String destPASS = destDBObj.get("PASS") == null ? ""
											: (String) destDBObj.get("PASS");
									// A destination with any empty field stops the loop through
									// break. Destinations handled earlier keep the new rules, and
									// the ones after it are left untouched.
									if (!destIP.equals("") && !destPORT.equals("") && !destDB.equals("")
											&& !destUSER.equals("") && !destPASS.equals("")) {
										
										//Getting Destination DB Connection
										MongoCredential credential = MongoCredential.createCredential(destUSER,
												destDB, destPASS.toCharArray());
										// Each destination gets its own client, closed at the end
										// of its iteration. If something throws mid-iteration, the
										// finally block closes it.
										mongo = new MongoClient(
												new ServerAddress(destIP, Integer.parseInt(destPORT)),
												Arrays.asList(credential));

										MongoDatabase database = mongo.getDatabase(destDB);
										MongoCollection<Document> currentCollection = database.getCollection("thread");
										System.out.println(destDB+"<========Collection sampleCollection selected successfully");
										
										// The count is only logged; it does not affect what is
										// deleted.
										System.out.println("Total Rule count-->"+destDB+"==============>"+currentCollection.count(searchQuery));
										
										// All destinations in one run share the folder
										// ExportRules/<currentDate2>. For a destination DB named
										// portalA, the backup is <that folder>/2023_portalA.json.
										String otherRuleFilePath =  FS +"mnt" + FS + "scrubber"+FS+"ExportRules" + FS+currentDate2;
										String otherRuleFileName =   "2023_" + destDB + ".json";
										
										// Uses the same filter and projection as the source
										// export, so the backup holds exactly the documents that
										// deleteMany removes next.
										currentCursor = currentCollection.find(searchQuery).projection(proj).iterator();
								    	BasicDBList finalOtherRuleThread = new BasicDBList();
										int i = 0;
										while (currentCursor.hasNext()) {
											Document doc = currentCursor.next();
											BasicDBObject otherRuleObj = BasicDBObject.parse(doc.toJson());
											// Goes through the same getThreadBody transformation
											// as the source, so backup files have the same shape
											// as the export file.
											BasicDBObject threadBody =UtilityManager.getThreadBody(event,
													otherRuleObj.getInt("bundleId"), otherRuleObj.getInt("templateId"),
												otherRuleObj.getString("templateName"), otherRuleObj.getString("ownerId"),
												(BasicDBObject) otherRuleObj.get("recentData"));
											finalOtherRuleThread.add(threadBody);
											i++;
										}
										System.out.println(i+"<==========finalOtherRuleThread-->"+finalOtherRuleThread.size());
										
										// mkdirs also creates ExportRules if it is absent, and its
										// return value is not checked.
										new File(otherRuleFilePath).mkdirs();
										// Back up the destination's current rules
										FileWriter otherFile = new FileWriter(otherRuleFilePath + FS + otherRuleFileName);
										otherFile.write(finalOtherRuleThread.toString());
										otherFile.flush();
										otherFile.close();
										
										// Delete All Thread
										currentCollection.deleteMany(searchQuery);
										System.out.println("All Thread Deleted=================>"+destDB);
										// Insert Thread
										currentCollection.insertMany(MongoDocs);
										System.out.println("New Thread Inserted=================>"+destDB);
										
										// Reached only after deleteMany and insertMany. If
										// insertMany throws after the delete, the run ends with
										// "Error", and the backup file written above holds the
										// removed threads.
										mongo.close();
										mongo = null;
									} else {
										responseObject.put("success", false);
										responseObject.put("msg",
												"IP or PORT or DB or USER or PASS Configuration of Destination DB Of '"
														+ destDB + "' May Not Be Avaliable.");
										break;
									}
								}
								
								// getString returns null when "msg" was never set, so success is
								// reported only if no destination hit the break.
								if(responseObject.getString("msg") == null) {
									responseObject.put("success", true);
									responseObject.put("msg", "Rule Updated in all Portal.");
								}
							} else {
								responseObject.put("success", false);
								responseObject.put("msg", "Error Occoured When Export Source DB.");
							}
					
						} else {
							responseObject.put("success", false);
							responseObject.put("msg",
									"IP or PORT or DB or USER or PASS Configuration of Source DB May Not Be Avaliable.");
						}
					} else {
						responseObject.put("success", false);
						responseObject.put("msg", "Source or Destination DB Configuration Not Avaliable.");
					}
				} else {
					responseObject.put("success", false);
					responseObject.put("msg", "DB Configuration Not Avaliable.");
				}

			} catch (Exception e) {
				// Any exception, including parse, cast and Mongo failures, is reported as "Error".
				// Destinations already replaced stay replaced.
				e.printStackTrace();
				responseObject.put("success", false);
				responseObject.put("msg", "Error");
			} finally {
				// currentCursor holds only the last destination's cursor. Earlier ones were read
				// to the end inside the loop.
				if (currentCursor != null) {
					currentCursor.close();
				}
				if (currentSrcCursor != null) {
					currentSrcCursor.close();
				}
				if (srcMongo != null) {
					srcMongo.close();
				}
				if (mongo != null) {
					mongo.close();
				}
			}

		} else {
			responseObject.put("success", false);
			responseObject.put("msg", "Session Not Avaliable.");
		}
		// Every branch reaches this point, so the client always gets a JSON object with success
		// and msg.
		event.getWriter().print(responseObject.toString());

	}
	
	/**
	 * @param fileName
	 * @param filePath
	 * @param emailConfig 
	 * @return whether the mail was sent
	 * @throws IOException 
	 */
	public static boolean sentNotificationMailWithAttachment(String fileName, String filePath, BasicDBObject emailConfig) throws IOException {
		// Log lines go to LOGGER/NOTIFILOG-<dd-MM-yyyy>.txt under the application path. The file
		// is opened in append mode, so one file collects a whole day's attempts.
		Calendar cal = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		FileWriter fr = null;
		boolean isEmailSent = false;
		// Start as empty lists so the catch block can log them even when failure happens before
		// emailConfig is read.
		ArrayList recepientList = new ArrayList();
		ArrayList recepientCCList = new ArrayList();
		
		try {
			File logFile = new File(AbsolutePath.getInstance().getPath() + "/LOGGER/NOTIFILOG-" + currentDate + ".txt");
			fr = new FileWriter(logFile, true);
			fr.append('\n');
			fr.append('\r');
			fr.append("************************************ INFO *********************************");
			fr.append('\n');
			fr.append('\r');
			fr.append("Successfully Landed to the sentNotificationMailWithAttachment Function," + new Date());
			fr.append('\n');
			fr.append('\r');
			
			final String FS = File.separator;
			// SMTP account, host and port come from the decrypted MongoConfig.properties. A
			// missing property makes trim() throw, and the method returns false.
			String configFile = CryptoHandler.getDecryptedFileContent((AbsolutePath.getInstance().getPath() + FS+ "WEB-INF" + FS 
					+ "classes" + FS + "MongoConfig.properties"));
			
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			final String notificationEmailUserId = props.getProperty("notificationEmailUserId");
			final String notificationEmailPassword = props.getProperty("notificationEmailPassword");
			final String notificationEmailHost = props.getProperty("notificationEmailHost");
			final String notificationEmailPort = props.getProperty("notificationEmailPort");

			Properties prop = new Properties();
			prop.put("mail.smtp.host", notificationEmailHost.trim());
			prop.put("mail.smtp.port", notificationEmailPort.trim());
			// The SMTP session requires authentication and enables STARTTLS. The Authenticator
			// below supplies the trimmed account credentials.
			prop.put("mail.smtp.auth", "true");
			prop.put("mail.smtp.starttls.enable", "true");

			Session session = Session.getInstance(prop, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(notificationEmailUserId.trim(), notificationEmailPassword.trim());
				}
			});
			
			// "to" and "cc" must both be ArrayList values of strings. A null "cc" throws at size()
			// and the method returns false. "from" is only logged; the sender set below is the
			// configured account.
			recepientList = (ArrayList) emailConfig.get("to");
			recepientCCList = (ArrayList) emailConfig.get("cc");
			String content = emailConfig.getString("content");
			String subject =  emailConfig.getString("subject");
			String from = emailConfig.getString("from");
			
			fr.append("recepientList : " + recepientList);
			fr.append('\n');
			fr.append('\r');
			fr.append("recepientCCList : " + recepientCCList);
			fr.append('\n');
			fr.append('\r');
			fr.append("content : " + content);
			fr.append('\n');
			fr.append('\r');
			fr.append("subject : " + subject);
			fr.append('\n');
			fr.append('\r');
			fr.append("from : " + from);
			fr.append('\n');
			fr.append('\r');
			
			InternetAddress[] recipientAddress = new InternetAddress[recepientList.size()];
			InternetAddress[] recipientCCAddress = new InternetAddress[recepientCCList.size()];
			
			int counter = 0;
			for (Object recipient : recepientList) {
				String recipientAddr = (String) recipient;
				if (recipientAddr != null && recipientAddr.length() > 0
						&& recipientAddr.charAt(recipientAddr.length() - 1) == ',') {
					recipientAddr = recipientAddr.substring(0, recipientAddr.length() - 1);
				}

				recipientAddress[counter] = new InternetAddress(recipientAddr.trim());
				counter++;
			}
			
			
			int ccCounter = 0;
			for (Object recipientCC : recepientCCList) {
				String recipientCCAddr = (String) recipientCC;
				if (recipientCCAddr != null && recipientCCAddr.length() > 0
						&& recipientCCAddr.charAt(recipientCCAddr.length() - 1) == ',') {
					recipientCCAddr = recipientCCAddr.substring(0, recipientCCAddr.length() - 1);
				}

				recipientCCAddress[ccCounter] = new InternetAddress(recipientCCAddr.trim());
				ccCounter++;
			}

			Message msg = new MimeMessage(session);
			// The From address is the configured SMTP account, not emailConfig's "from" value.
			msg.setFrom(new InternetAddress(notificationEmailUserId));
			msg.addRecipients(Message.RecipientType.TO, recipientAddress);
			msg.addRecipients(Message.RecipientType.CC, recipientCCAddress);
			msg.setSubject(subject);
			
			// Create the message body part
			Multipart multipart = new MimeMultipart();
			
			MimeBodyPart textBodyPart = new MimeBodyPart();
			textBodyPart.setText(content);
			
			MimeBodyPart attachmentBodyPart = new MimeBodyPart();
			// The attachment is read from filePath + separator + fileName when the message is
			// sent. A missing file makes Transport.send throw, and the result is false.
			DataSource source = new FileDataSource(filePath+FS+fileName);
			attachmentBodyPart.setDataHandler(new DataHandler(source));
			attachmentBodyPart.setFileName(fileName);
			
			// The text part comes first and the attachment second within the multipart body.
			multipart.addBodyPart(textBodyPart);
			multipart.addBodyPart(attachmentBodyPart);
			
			// Set the multipart message to the email message
			msg.setContent(multipart);
			System.out.println("Sending ...");
			Transport.send(msg);
			System.out.println("Sent ...");
			fr.append("Notification Sent Successfully to All Recepient  : " + recepientList);
			fr.append('\n');
			fr.append('\r');
			isEmailSent = true;
		} catch (Exception e) {
			e.printStackTrace();
			isEmailSent = false;
			if (fr != null) {
				fr.append("Notification Not Sent : " + recepientList);
				fr.append('\n');
				fr.append('\r');
			}
		} finally {
			if (fr != null) {
				fr.close();
			}
		}
		return isEmailSent;
	}
	
	/**
	 * Loads portalConfig.json once and caches it.
	 * @return the cached portal configuration
	 */
	public static BasicDBObject oobPortalConfig() {
		final String FS = File.separator;
		try {
			// Equality with an empty object is the "not loaded" test. A file that parses to an
			// empty object, or a failed read, is therefore retried on every call.
			if (oobPortalConfig.equals(new BasicDBObject())) {
				String configFilePath = AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
						+ "portalConfig.json";
				// The read goes through new String(bytes), which decodes with the platform default
				// charset.
				String data = new String(Files.readAllBytes(Paths.get(configFilePath)));
				oobPortalConfig = BasicDBObject.parse(data);
			}
		} catch (Exception e) {
			// Errors are only printed, so a failed first load returns the empty object.
			e.printStackTrace();
		}
		return oobPortalConfig;
	}
	
	/**
	 * @param event
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	public void customScrubberDataInserted(ActionEvent event) throws IOException {
		event.getLOGGER().info("Landing at customScrubberDataInserted."+new Date());
		BasicDBObject resObj = new BasicDBObject();
		// An absent filePath parameter becomes "", which takes the "Path Not Found" branch.
		String filePath =  event.getParameter("filePath") == null ? "" : event.getParameter("filePath");
		event.getLOGGER().info("filePath=================>"+filePath);
		// Only the directory part is checked; for "/data/in/a.xlsx" that is "/data/in/". A missing
		// file in an existing folder throws at FileInputStream and yields success false.
		if(!filePath.equals("") && new File(FilenameUtils.getFullPath(filePath)).exists()) {
			XSSFWorkbook wb = null;
			BasicDBObject rowResObj = new BasicDBObject();
			try {
			   // Finds the workbook instance for XLSX file
			   FileInputStream file = new FileInputStream(new File(filePath));
			   wb = new XSSFWorkbook(file);
			   DataFormatter formatter = new DataFormatter();
			   
			   // headerRowColNames is created once for the workbook. Each sheet's first row
			   // overwrites entries with the same cell address, and columns a later sheet lacks
			   // keep the earlier sheet's names.
			   int totalSheets = wb.getNumberOfSheets();
	           BasicDBObject headerRowColNames = new BasicDBObject();
	           for(int t=0;t < totalSheets;t++){

	               //Get sheet at index t = 0 - first
	        	   XSSFSheet sheet = wb.getSheetAt(t);
	        	   // Stored on the event for createScrubberDataThread, which reads
	        	   // event.getString("sheetName") for each row of this sheet.
	        	   event.setParameter("sheetName",sheet.getSheetName());
	               // getLastRowNum is zero-based, so a last row index of 9 gives 10 loop passes.
	               // Rows that were never created come back null and are skipped.
	               int rows = sheet.getLastRowNum() + 1; // get the number of rows

	               int cols = 0; // Cell count of the current row
	               
	               for (int r = 0; r < rows; r++) {
	                   XSSFRow row = sheet.getRow(r);
	                   BasicDBObject dataRow = new BasicDBObject();
	                   //Row can be null
	                    if (row != null) {
	                       //For every row, get the current number of cells
	                       cols = row.getLastCellNum();
	                       for (int c = 0; c < cols; c++) {
	                    	    XSSFCell cell = row.getCell(c);
		                        if (cell != null) {
		                        	// Keys are A1-style addresses such as "B3". Values are the
		                        	// text the formatter would display, trimmed.
		                        	String cellAddress = cell.getAddress().formatAsString();
		                        	String cellVal = formatter.formatCellValue(cell).trim();
		                        	// Row 0 is the header row. Its values are upper-cased with the
		                        	// English locale and kept for lookups, while other rows become
		                        	// data.
		                        	if (row.getRowNum() == 0) {
		                        		headerRowColNames.append(cellAddress, cellVal.toUpperCase(Locale.ENGLISH));
		                        	}else {
		                        			dataRow.append(cellAddress, cellVal);
		                        	}
		                        }
	                       }
                           // Called for every non-null row, including the header row. rowNum+1
                           // makes the header rowNo 1, which createScrubberDataThread handles
                           // specially.
                           rowResObj = createScrubberDataThread(event,headerRowColNames,dataRow,(row.getRowNum()+1), rowResObj);
	                       BasicDBList allThreadData = (BasicDBList) rowResObj.get("allThreadData");
	                       // Insert in batches of 100 rows
	                       if(allThreadData.size() == 100) {
	                    	   boolean isInserted = insertScrubbedDataIntoDB(allThreadData);
	                    	   if(isInserted) {
	                    		   allThreadData = new BasicDBList();
                               	// The new list must be put back into rowResObj, because
                               	// createScrubberDataThread takes the batch from there.
                               	rowResObj.append("allThreadData", allThreadData);
                               }
	                       }
	                    }
	               }
	           }
	           
           // Writes whatever the last batch holds. The value is null when the workbook has no
           // non-null rows, and then the insert reports false.
           boolean isInserted = insertScrubbedDataIntoDB((BasicDBList) rowResObj.get("allThreadData"));
           if(isInserted) {
        	   // success reflects only this final insert. dataIdList holds every id created during
        	   // the run, including ids from batches whose insert returned false.
        	   resObj.append("success", true).append("dataIdList", rowResObj.get("inseredIdList") == null ? new BasicDBList() : rowResObj.get("inseredIdList"));
           }else {
        	   resObj.append("success", false).append("dataIdList", new BasicDBList());
		   }
           
           // Runs whatever the insert outcome was, and its result is only logged. A non-numeric
           // parentId throws here, and the response becomes success false.
           boolean isParentUpdated = updateParentThread(event);
           System.out.println("isParentUpdated================>"+isParentUpdated);
           event.getLOGGER().info("isParentUpdated================>"+isParentUpdated);
		   
		} catch (Exception e) {
			LoggerUtils.writeTrackStrace(event, e, "");
			e.printStackTrace();
			resObj.append("success", false).append("dataIdList", new BasicDBList());
		} finally {
			// The workbook is closed on every path once it has been opened.
			if(wb != null) {
				wb.close();
			}
		}
	}else{
		resObj.append("success", false).append("errorMsg", "Path Not Found").append("dataIdList", new BasicDBList());
	}
	// The same response is both logged and written to the client.
	LoggerUtils.writeResponseOnLogger(event, resObj);
	event.getWriter().print(resObj.toString());
}
	
	/**
	 * Builds a thread for one sheet row and adds it to the pending batch in rowResObj.
	 * @param headerRowColNames
	 * @param dataRow
	 * @return rowResObj holding the pending threads and the ids created so far
	 */
	private BasicDBObject createScrubberDataThread(ActionEvent event,BasicDBObject headerRowColNames,BasicDBObject dataRow,int rowNo,BasicDBObject rowResObj) {
		// Takes the running lists from rowResObj, or starts new ones on the first call.
		BasicDBList inseredIdList = rowResObj.containsField("inseredIdList")? (BasicDBList) rowResObj.get("inseredIdList") : new BasicDBList();
		BasicDBList allThreadData = rowResObj.containsField("allThreadData")? (BasicDBList) rowResObj.get("allThreadData") : new BasicDBList();

		BasicDBList dataGrid = new BasicDBList();
    	// For the header row, the data is replaced with a copy of the header names, so that row's
    	// thread lists the column titles as values.
    	if(rowNo == 1) {
    		dataRow = (BasicDBObject) headerRowColNames.clone();
    	}
    	BasicDBObject gridObj = null;
	    try {
	    	int i = 0;
	    	BasicDBObject userDetails = UtilityManager.getCurrentUserDetails(event);
	    	for (Object obj : dataRow.keySet()) {
	    		String cellAdd = (String) obj;
	    		// Split the cell address into column letters and row number
	    		String[] cellKey = cellAdd.split("(?<=\\D)(?=\\d)");
	    		// Null when the column had no header cell.
	    		String headerName = headerRowColNames.getString(cellKey[0]+"1");
	    		String cellValue = dataRow.getString(cellAdd);
	    		gridObj = new BasicDBObject();
	    		gridObj.append("isError", false)
	    				.append("errorDesc", "")
					   .append("excelColName", cellKey[0])
					   .append("errorType", "")
					   .append("colHeader", headerName)
					   .append("colIndex", i+1)
					   .append("cellAddress", cellAdd)
					   .append("cellValue", cellValue);
	    		dataGrid.add(gridObj);
	    		i++;
			}
	    	
			BasicDBObject recentDataObj = new BasicDBObject();
	    	// fileName, parentId and universeTemplate come from the request, and sheetName from
	    	// the value set per sheet. isPending is stored as the string "true", not a boolean.
	    	recentDataObj.append("fileName", event.getString("fileName"))
					 .append("sheetName", event.getString("sheetName"))
					 .append("isPending", "true")
					 .append("userName", userDetails.getString("name"))
					 .append("userId", userDetails.getString("idStr"))
					 .append("dataGrid", dataGrid)
					 .append("parentId", event.getParameter("parentId"))
					 .append("universeTemplate", event.getParameter("universeTemplate"))
					 .append("rowId",rowNo )
					 .append("hasError", false)
					 .append("errorCount",0);
	    	
	    	// Uses fixed bundle and template ids and the name MedicareDataTemplate, with the
	    	// current user as owner.
	    	BasicDBObject tempThreadBody = UtilityManager.getThreadBody(event, 3025, 100013, "MedicareDataTemplate",userDetails.getString("idStr"), recentDataObj);
	    	// Expects getThreadBody to return an integer "id". That id is recorded before the
	    	// document is queued.
	    	inseredIdList.add(tempThreadBody.getInt("id"));
	    	allThreadData.add(new Document(tempThreadBody.toMap()));
	    	
	    } catch (Exception e) {
	    	// On failure the row is only logged. The lists are still returned, so processing
	    	// continues with the next row.
	    	e.printStackTrace();
	    	LoggerUtils.writeTrackStrace(event, e, "");
	    }
	    // append replaces existing keys, so the same rowResObj is updated and returned rather than
	    // a new object.
	    return rowResObj.append("allThreadData",allThreadData).append("inseredIdList",inseredIdList);
	}
	
	/**
	 * @param allThreadData
	 * @return whether the threads were inserted
	 */
	private boolean insertScrubbedDataIntoDB(BasicDBList allThreadData) {
		boolean isInserted = false;
		try {
			// Any exception, including a null list, is reported as false without logging.
			isInserted = m_mongoMgr.insertManyIntoCollection("thread", allThreadData);
		} catch (Exception e) {
			isInserted = false;
		}
		return isInserted;
	}
 /**
  * Marks the parent thread as scrubbed.
  * @param event
  * @return whether the update succeeded
  */
 private boolean updateParentThread(ActionEvent event) {
	 // parentId must parse as an int, otherwise NumberFormatException propagates to the caller.
	 // Only a non-trashed thread with that id matches.
	 BasicDBObject matchQry = new BasicDBObject("id",Integer.parseInt(event.getParameter("parentId"))).append("isTrash", false);
	 System.out.println("matchQry=========>"+matchQry);
	 // $set changes only these two nested fields and leaves the rest of recentData untouched.
	 BasicDBObject updateQry = new BasicDBObject("recentData.scrubbingStatus","Scrubbed").append("recentData.universeTemplate", event.getParameter("universeTemplate"));
	 System.out.println("updateQry============>"+updateQry);
	 return m_mongoMgr.update(matchQry, new BasicDBObject("$set",updateQry), "thread");
 }
}

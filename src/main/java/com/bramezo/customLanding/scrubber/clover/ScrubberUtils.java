/*
 * Copies rule threads from one source MongoDB database into a list of destination databases, and
 * also provides helpers to email a file as an attachment, count the columns skipped between two
 * cell addresses, and load a cached JSON portal configuration. ExportAndCopyRules reads decrypted
 * connection settings and exports the matching source threads to a dated file. Then, for each
 * destination, it writes a backup of that destination's matching threads before replacing them
 * with the source copies. It finishes by printing a JSON object with success and msg to the event
 * writer. The mail helper and the config loader read their settings from files under the
 * application path. The config loader keeps its result in a static field shared by every caller.
 */
package com.bramezo.customLanding.scrubber.clover;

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
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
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

import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ScrubberUtils extends ServiceManager {

	public ScrubberUtils() throws Exception {
		super();
	}

	/**
	 * Shared by all instances and static callers; it stays empty until cloverPortConfig fills it.
	 */
	public static BasicDBObject cloverPortalConfig = new BasicDBObject();

	/**
	 * Every outcome, including a missing session or any exception, ends with one JSON object
	 * holding success and msg. A destination with incomplete settings stops the loop, so
	 * destinations before it are already replaced and those after it are left untouched.
	 */
	public void ExportAndCopyRules(ActionEvent event)
			throws IOException, ParseException {

		HttpSession session = event.getSession(false);
		BasicDBObject responseObject = new BasicDBObject();

		Calendar cal = Calendar.getInstance();
		// currentDate names the day's source export file. currentDate2 adds the time; it is the
		// suffix for renaming an earlier same-day export and also the name of this run's backup
		// directory.
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		String currentDate2 = new SimpleDateFormat("dd-MM-yyyy_hh:mm:ss").format(cal.getTime());
		if (session != null) {

			MongoCursor<Document> currentCursor = null;
			MongoCursor<Document> currentSrcCursor = null;
			MongoClient srcMongo = null;
			MongoClient mongo = null;
			try {
				String FS = File.separator;

				// The decrypted JSON must hold srcDB (an object with string IP, PORT, DB, USER and
				// PASS), destDBList (an array of such objects) and, optionally, query. PORT is a
				// string because it goes through Integer.parseInt.
				String configString = CryptoHandler.getDecryptedFileContent(
						AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "DBConfig.json");
				JSONParser parser = new JSONParser();

				JSONObject configObj = (JSONObject) parser.parse(configString);

				if (configObj.size() > 0) {
					BasicDBObject searchQuery = new BasicDBObject();
					// Without a query object, the default filter selects untrashed threads of
					// bundle 2023. Whichever filter is built here is used to read the source and
					// to back up and delete in every destination.
					if (configObj.get("query") == null) {
						searchQuery.append("bundleId", 2023).append("isTrash", false);
					} else {
						JSONObject tempObj = (JSONObject) configObj.get("query");
						Set set = tempObj.keySet();

						if (set.size() > 0) {
							for (Object o : set) {
								String key = (String) o;
								// json-simple parses whole numbers as Long, so they are turned
								// into Integer: {"bundleId": 7} becomes bundleId 7 as an int. A
								// number outside int range makes parseInt throw, and the method
								// answers with msg Error.
								searchQuery.append(key, tempObj.get(key).getClass().getName().equals("java.lang.Long")
										 ? Integer.parseInt(tempObj.get(key).toString()) : tempObj.get(key));
							}
						}

					}
					System.out.println("searchQuery===============>" + searchQuery);

					JSONObject srcDB = configObj.get("srcDB") == null ? new JSONObject()
							: (JSONObject) configObj.get("srcDB");
					JSONArray destDBList = configObj.get("destDBList") == null ? new JSONArray()
							: (JSONArray) configObj.get("destDBList");

					System.out.println("srcDB=============>" + srcDB + "<==========>" + srcDB.size());

					if (srcDB.size() > 0 && destDBList.size() > 0) {

						// srcDB operations
						String SRCIP = srcDB.get("IP") == null ? "" : (String) srcDB.get("IP");
						String SRCPORT = srcDB.get("PORT") == null ? "" : (String) srcDB.get("PORT");
						String SRCDB = srcDB.get("DB") == null ? "" : (String) srcDB.get("DB");
						String SRCUSER = srcDB.get("USER") == null ? "" : (String) srcDB.get("USER");
						String SRCPASS = srcDB.get("PASS") == null ? "" : (String) srcDB.get("PASS");

						// All five source settings must be non-empty. If any one is missing, no
						// connection is opened at all.
						if (!SRCIP.equals("") && !SRCPORT.equals("") && !SRCDB.equals("") && !SRCUSER.equals("")
								&& !SRCPASS.equals("")) {
							MongoCredential srcCredential = MongoCredential.createCredential(SRCUSER, SRCDB,
									SRCPASS.toCharArray());
							srcMongo = new MongoClient(new ServerAddress(SRCIP, Integer.parseInt(SRCPORT)),
									Arrays.asList(srcCredential));
							// Accessing the database
							MongoDatabase srcDatabase = srcMongo.getDatabase(SRCDB);
							MongoCollection<Document> srcCurrentCollection = srcDatabase.getCollection("thread");
							// For a source DB named alpha the file is
							// ExportRules/2023_alpha_<dd-MM-yyyy>.json, so two runs on the same
							// day target the same name.
							String srcFilePath = FS + "mnt" + FS + "scrubber" + FS + "ExportRules" + FS + "2023_" + SRCDB
									+ "_" + currentDate + ".json";
							// Keeps only the five fields getThreadBody needs and drops _id, so the
							// copies inserted later carry no source _id.
							BasicDBObject proj = new BasicDBObject().append("recentData", 1).append("bundleId", 1)
									.append("templateId", 1).append("templateName", 1).append("ownerId", 1)
									.append("_id", 0);
							// sort(null), skip(0) and limit(0) leave the find unchanged: there is
							// no ordering and no skipping, and limit 0 means no limit.
							currentSrcCursor = srcCurrentCollection.find(searchQuery).projection(proj).sort(null).skip(0)
									.limit(0).iterator();

							ArrayList<Document> MongoDocs = new ArrayList<Document>();
							BasicDBList finalRuleThread = new BasicDBList();
							while (currentSrcCursor.hasNext()) {
								Document srcRuleDoc = currentSrcCursor.next();
								// The document is round-tripped through JSON to get a
								// BasicDBObject whose typed getters feed getThreadBody.
								BasicDBObject srcRuleObj = BasicDBObject.parse(srcRuleDoc.toJson());

								BasicDBObject threadBody = UtilityManager.getThreadBody(event,
										srcRuleObj.getInt("bundleId"), srcRuleObj.getInt("templateId"),
										srcRuleObj.getString("templateName"), srcRuleObj.getString("ownerId"),
										(BasicDBObject) srcRuleObj.get("recentData"));

								// Each rebuilt body is kept twice: in finalRuleThread for the
								// export file, and as a Document in MongoDocs for insertion into
								// the destinations.
								finalRuleThread.add(threadBody);
								MongoDocs.add(new Document(threadBody.toMap()));
							}

							File f = new File(srcFilePath);
							// An export already written today is renamed with a time suffix rather
							// than overwritten, e.g. 2023_alpha_<day>.json becomes
							// 2023_alpha_<day>.json_<day_time>.
							if (f.exists()) {
								f.renameTo(new File(srcFilePath + "_" + currentDate2));
							}

							FileWriter file = new FileWriter(srcFilePath);
							file.write(finalRuleThread.toString());
							file.flush();
							file.close();

							// The source connection is no longer needed once MongoDocs holds the
							// data. Setting it to null keeps the finally block from closing it a
							// second time.
							srcMongo.close();
							srcMongo = null;

							// Destinations are touched only when the source export file exists and
							// threads were found. That file is the source-side copy of what is about to be pushed.
							if (new File(srcFilePath).exists() && !MongoDocs.isEmpty()) {
								for (Object obj : destDBList) {

									JSONObject destDBObj = (JSONObject) obj;

									String destIP = destDBObj.get("IP") == null ? "" : (String) destDBObj.get("IP");
									String destPORT = destDBObj.get("PORT") == null ? ""
											: (String) destDBObj.get("PORT");
									String destDB = destDBObj.get("DB") == null ? "" : (String) destDBObj.get("DB");
									String destUSER = destDBObj.get("USER") == null ? ""
											: (String) destDBObj.get("USER");
									String destPASS = destDBObj.get("PASS") == null ? ""
											: (String) destDBObj.get("PASS");

									// Runs for each destination inside the loop. The break stops
									// at the first incomplete destination, and the msg it sets
									// keeps the success branch after the loop from running.
									if (destIP.equals("") || destPORT.equals("") || destDB.equals("")
											|| destUSER.equals("") || destPASS.equals("")) {
										responseObject.put("success", false);
										responseObject.put("msg",
												"IP or PORT or DB or USER or PASS Configuration of Destination DB Of '"
														+ destDB + "' May Not Be Avaliable.");
										break;
									}

									// Creating a Mongo client

									MongoCredential credential = MongoCredential.createCredential(destUSER, destDB,
											destPASS.toCharArray());
									mongo = new MongoClient(new ServerAddress(destIP, Integer.parseInt(destPORT)),
											Arrays.asList(credential));
									// Accessing the database
									MongoDatabase database = mongo.getDatabase(destDB);

									MongoCollection<Document> currentCollection = database.getCollection("thread");
									System.out.println(destDB + "<========Collection sampleCollection selected successfully");

									// The count is only logged; it does not affect what is deleted
									// or inserted.
									System.out.println("Total Rule count-->" + destDB + "==============>"
											+ currentCollection.count(searchQuery));

									// All backups of one run share a directory named by
									// currentDate2, with one file 2023_<destDB>.json per
									// destination. mkdirs creates that directory on first use.
									String otherRuleFilePath = FS + "mnt" + FS + "scrubber" + FS + "ExportRules" + FS
											+ currentDate2;
									String otherRuleFileName = "2023_" + destDB + ".json";
									// The destination's current threads are rebuilt through the
									// same getThreadBody call, so the backup has the same shape as
									// the source export file.
									currentCursor = currentCollection.find(searchQuery).projection(proj).iterator();

									BasicDBList finalOtherRuleThread = new BasicDBList();
									int i = 0;
									while (currentCursor.hasNext()) {
										Document doc = currentCursor.next();
										BasicDBObject otherRuleObj = BasicDBObject
												.parse(doc.toJson());

										BasicDBObject threadBody = UtilityManager.getThreadBody(event,
												otherRuleObj.getInt("bundleId"), otherRuleObj.getInt("templateId"),
												otherRuleObj.getString("templateName"),
												otherRuleObj.getString("ownerId"),
												(BasicDBObject) otherRuleObj.get("recentData"));

										finalOtherRuleThread.add(threadBody);
										i++;
									}

									System.out.println(
											i + "<==========finalOtherRuleThread-->" + finalOtherRuleThread.size());

									new File(otherRuleFilePath).mkdirs();

									FileWriter otherFile = new FileWriter(
											otherRuleFilePath + FS + otherRuleFileName);

									otherFile.write(finalOtherRuleThread.toString());
									otherFile.flush();
									otherFile.close();

									// The backup file is closed before deleteMany, so the matching
									// threads are on disk before they are removed. If insertMany
									// then throws, the catch reports msg Error and that file holds
									// what was deleted.
									currentCollection.deleteMany(searchQuery);
									System.out.println("All Thread Deleted=================>" + destDB);
									// The same MongoDocs list goes into every destination, so each
									// one ends up with the source's set of matching threads.
									currentCollection.insertMany(MongoDocs);
									System.out.println("New Thread Inserted=================>" + destDB);

									// A new client is created for each destination. Nulling it
									// here keeps the finally block from closing it again.
									mongo.close();
									mongo = null;

								}

								// getString returns null only when no destination check stored a
								// msg, that is, when the loop ran to the end without a break.
								if (responseObject.getString("msg") == null) {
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
				e.printStackTrace();
				responseObject.put("success", false);
				responseObject.put("msg", "Error");
			} finally {
				// Closes whatever an exception left open. currentCursor refers only to the last
				// destination cursor that was opened.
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

		// Written outside the try, so it runs for every outcome.
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Returns true only after Transport.send returns. Any failure inside the try, such as missing
	 * properties, a null to or cc list, or a bad address, is printed and logged, and false is
	 * returned. The declared IOException can come only from writing to or closing the log in the
	 * catch or finally.
	 */
	public static boolean sentNotificationMailWithAttachment(String fileName, String filePath,
			BasicDBObject emailConfig) throws IOException {
		Calendar cal = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());

		FileWriter fr = null;
		boolean isEmailSent = false;
		ArrayList recepientList = new ArrayList();
		ArrayList recepientCCList = new ArrayList();
		try {

			// Appends to one log file per day under LOGGER. Several calls on the same day share
			// that file.
			File logFile = new File(
					AbsolutePath.getInstance().getPath() + "/LOGGER/NOTIFILOG-" + currentDate + ".txt");

			fr = new FileWriter(logFile, true);
			fr.append("\n\r");
			fr.append("************************************ INFO *********************************");
			fr.append("\n\r");
			fr.append("Successfully Landed to the sentNotificationMailWithAttachment Function," + new Date());
			fr.append("\n\r");

			String FS = File.separator;

			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS
					+ "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));

			// A property that is absent stays null, and the trim calls below then throw, so the
			// method returns false.
			final String notificationEmailUserId = props.getProperty("notificationEmailUserId");
			final String notificationEmailPassword = props.getProperty("notificationEmailPassword");
			final String notificationEmailHost = props.getProperty("notificationEmailHost");
			final String notificationEmailPort = props.getProperty("notificationEmailPort");

			final Properties prop = new Properties();
			prop.put("mail.smtp.host", notificationEmailHost.trim());
			prop.put("mail.smtp.port", notificationEmailPort.trim());

			// SMTP authentication and STARTTLS are always on. The authenticator supplies the
			// trimmed user id and password from the properties.
			prop.put("mail.smtp.auth", "true");
			prop.put("mail.smtp.starttls.enable", "true");

			Session session = Session.getInstance(prop, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(notificationEmailUserId.trim(), notificationEmailPassword.trim());
				}
			});

			// to and cc must be ArrayLists of strings. A null list throws at size(); an empty cc
			// list gives a zero-length address array.
			recepientList = (ArrayList) emailConfig.get("to");
			recepientCCList = (ArrayList) emailConfig.get("cc");
			String content = emailConfig.getString("content");
			String subject = emailConfig.getString("subject");
			String from = emailConfig.getString("from");

			fr.append("recepientList : " + recepientList);
			fr.append("\n\r");
			fr.append("recepientCCList : " + recepientCCList);
			fr.append("\n\r");
			fr.append("content : " + content);
			fr.append("\n\r");
			fr.append("subject : " + subject);
			fr.append("\n\r");
			fr.append("from : " + from);
			fr.append("\n\r");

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

			// Creating a Message from a MimeMessage object
			Message msg = new MimeMessage(session);
			// The sender is always the authenticating account; the from value in emailConfig is
			// only written to the log.
			msg.setFrom(new InternetAddress(notificationEmailUserId));
			msg.addRecipients(Message.RecipientType.TO, recipientAddress);
			msg.addRecipients(Message.RecipientType.CC, recipientCCAddress);

			msg.setSubject(subject);

			Multipart multipart = new MimeMultipart();

			MimeBodyPart textBodyPart = new MimeBodyPart();
			textBodyPart.setText(content);

			MimeBodyPart attachmentBodyPart = new MimeBodyPart();
			// The attachment is read from filePath joined to fileName with the platform separator.
			// The attachment name seen by recipients is fileName alone.
			DataSource source = new FileDataSource(filePath + FS + fileName);
			attachmentBodyPart.setDataHandler(new DataHandler(source));
			attachmentBodyPart.setFileName(fileName);

			// The text body is added first and the attachment second.
			multipart.addBodyPart(textBodyPart); // add the text part
			multipart.addBodyPart(attachmentBodyPart); // add the attachement part

			msg.setContent(multipart);

			System.out.println("Sending ...");

			Transport.send(msg);
			System.out.println("Sent ...");

			fr.append("Notification Sent Successfully to All Recepient  : " + recepientList);
			fr.append("\n\r");

			isEmailSent = true;
		} catch (Exception e) {

			e.printStackTrace();
			isEmailSent = false;

			if (fr != null) {
				fr.append("Notification Not Sent : " + recepientList);
				fr.append("\n\r");
			}

		} finally {
			if (fr != null) {
				fr.close();
			}
		}

		return isEmailSent;

	}

	/**
	 * Returns how many columns lie strictly between two cell addresses such as B5 and E5. Any
	 * exception, such as an address with no letter part, is printed and 0 is returned.
	 */
	public static int getMissingCellCount(String prvCellAdd, String currentCellAdd) {
		int missingCount = 0;

		try {

			// The split falls between a non-digit and a digit, so "AB12" gives ["AB","12"]. Only
			// the last letter of the column part is compared below.
			String[] cellKey = prvCellAdd.split("(?<=\\D)(?=\\d)");

			Character c = cellKey[0].charAt(cellKey[0].length() - 1);
			int Ascii1 = (int) c;

			System.out.println(Ascii1);
			System.out.println(Arrays.asList(cellKey));

			String[] cellKey2 = currentCellAdd.split("(?<=\\D)(?=\\d)");

			Character c2 = cellKey2[0].charAt(cellKey2[0].length() - 1);
			int Ascii2 = (int) c2;

			System.out.println(Ascii2);
			System.out.println(Arrays.asList(cellKey2));

			int diffVal = Ascii1 - Ascii2;
			System.out.println(diffVal);

			// Worked cases: B5 to E5 gives 66-69=-3; the rows and lengths match, so the result is
			// 3-1=2. Z5 to AB5 gives 90-66=24 with different lengths, so the result is 25-24=1. B4
			// to D5 has different rows, so the result is 2. A gap of 0 or -1 always yields 0.
			missingCount = diffVal == -1 || diffVal == 0 ? 0
					: !cellKey[1].equals(cellKey2[1]) ? -diffVal
							: cellKey[0].length() == cellKey2[0].length() ? -diffVal - 1 : 25 - diffVal;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return missingCount;

	}

	public static BasicDBObject cloverPortConfig() {
		String FS = File.separator;

		try {
			// Loads on the first call, while the field is still empty. A file that parses to an
			// empty object is read again on every call. A read or parse failure is printed, and
			// the current, still empty object is returned. Unlike the other two config files, this
			// one is read without decryption.
			if (cloverPortalConfig.equals(new BasicDBObject())) {
				String configFilePath = AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS
						+ "cloverPortalConfig.json";

				String data = new String(Files.readAllBytes(Paths.get(configFilePath)));
				cloverPortalConfig = BasicDBObject.parse(data);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cloverPortalConfig;
	}

}

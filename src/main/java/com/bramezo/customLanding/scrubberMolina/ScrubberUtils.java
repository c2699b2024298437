/*
 * Copies a filtered set of rule documents from one MongoDB "thread" collection into several
 * others, and separately sends an email with one file attached. The export method reads an
 * encrypted JSON config for the query and the connection details, dumps the matching source
 * documents without _id to a dated JSON file, then handles each destination in turn: it backs up
 * that destination's matching documents to a time-stamped folder, deletes them, reserves a block
 * from that database's "sequences" counter and inserts the source documents renumbered from that
 * block. The outcome is printed to the event's writer as a JSON object with success and msg. The
 * static mail method stands alone, reading SMTP settings from an encrypted properties file and
 * logging each attempt to a daily text file.
 */
package com.bramezo.customLanding.scrubberMolina;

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

/**
 * Holds no state of its own; each call opens and closes its own clients, cursors and files.
 */
public class ScrubberUtils extends ServiceManager {
	public ScrubberUtils() throws Exception {
	}
	@SuppressWarnings({ "deprecation", "unchecked" })
	public void ExportAndCopyRules(ActionEvent event) throws IOException, ParseException {
		HttpSession session = event.getSession(false);
		BasicDBObject responseObject = new BasicDBObject();
		
		Calendar cal = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		// currentDate names the daily export file, while currentDate2 adds the time and serves
		// both as the suffix for renaming an earlier same-day export and as the backup folder name
		// for destinations.
		String currentDate2 = new SimpleDateFormat("dd-MM-yyyy_hh:mm:ss").format(cal.getTime());
		
		if (session != null) {
			MongoCursor<Document> currentCursor = null;
			MongoCursor<Document> currentSrcCursor = null;
			MongoClient srcMongo = null;
			MongoClient mongo = null;
			FileWriter file = null;
			try {

				String FS = File.separator;
				String configString = CryptoHandler.getDecryptedFileContent(
						AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "DBConfig.json");
				JSONParser parser = new JSONParser();
				JSONObject configObj = (JSONObject) parser.parse(configString);

				if (configObj.size() > 0) {
					BasicDBObject searchQuery = new BasicDBObject();

					// Without a query in the config the filter is bundleId 2023 and isTrash false;
					// with one, each of its keys is copied into the filter as given.
					if(configObj.get("query")==null) {
						searchQuery.append("bundleId", 2023).append("isTrash", false);
						
					}else {
						JSONObject tempObj = (JSONObject) configObj.get("query");
						Set set=tempObj.keySet();
						if(set.size()>0) {
							for(Object o : set) {
								String key=(String) o;
								// json-simple parses whole numbers as Long, so they are narrowed
								// to int here to match documents storing 32-bit ints; a config
								// value 2023 becomes Integer 2023, and a number beyond the int
								// range makes parseInt throw into the generic Error response.
								searchQuery.append(key, ((tempObj.get(key).getClass().getName().equals("java.lang.Long"))?Integer.parseInt(tempObj.get(key).toString()):tempObj.get(key)));
							}
						}
					}

					System.out.println("searchQuery===============>"+searchQuery);
					
					JSONObject srcDB = (configObj.get("srcDB") == null) ? new JSONObject()
							: (JSONObject) configObj.get("srcDB");
					JSONArray destDBList = (configObj.get("destDBList") == null) ? new JSONArray()
							: (JSONArray) configObj.get("destDBList");
					
					// only the keys are logged so the password stays out of the output
					System.out.println("srcDB=============>"+srcDB.keySet()+"<==========>"+srcDB.size());

					// Both a non-empty source object and at least one destination are required;
					// otherwise nothing is read or written.
					if (srcDB.size() > 0 && destDBList.size() > 0) {
						String SRCIP=(srcDB.get("IP")==null)?"":(String) srcDB.get("IP");
						String SRCPORT=(srcDB.get("PORT")==null)?"":(String) srcDB.get("PORT");
						String SRCDB=(srcDB.get("DB")==null)?"":(String) srcDB.get("DB");
						String SRCUSER=(srcDB.get("USER")==null)?"":(String) srcDB.get("USER");
						String SRCPASS=(srcDB.get("PASS")==null)?"":(String) srcDB.get("PASS");
						
						// A missing field counts the same as an empty string, and PORT must be a
						// decimal string because it goes through Integer.parseInt.
						if(SRCIP.equals("") || SRCPORT.equals("") || SRCDB.equals("") || SRCUSER.equals("") || SRCPASS.equals("")) {
							responseObject.put("success", false);
							responseObject.put("msg","IP or PORT or DB or USER or PASS Configuration of Source DB May Not Be Avaliable.");
						}else {
							
							MongoCredential srcCredential = MongoCredential.createCredential(SRCUSER, SRCDB,SRCPASS.toCharArray());
							srcMongo = new MongoClient(new ServerAddress(SRCIP, Integer.parseInt(SRCPORT)),
									Arrays.asList(srcCredential));
							MongoDatabase srcDatabase = srcMongo.getDatabase(SRCDB);
							MongoCollection<Document> srcCurrentCollection = srcDatabase.getCollection("thread");
							
							String srcFilePath = FS + "mnt" + FS + "scrubber" + FS + "ExportRules" + FS+"2023_"+SRCDB+"_"+currentDate+".json";
							
							BasicDBObject proj = new BasicDBObject();
							// The empty projection returns whole documents and limit 0 means no
							// limit, so every match is read.
							currentSrcCursor = srcCurrentCollection.find(searchQuery).projection(proj).sort(null).skip(0).limit(0).iterator();
							BasicDBList finalRuleThread = new BasicDBList();
							while (currentSrcCursor.hasNext()) {
								Document srcRuleDoc = currentSrcCursor.next();
								BasicDBObject srcRuleObj = BasicDBObject.parse(srcRuleDoc.toJson());
								// _id is dropped so the same objects can be inserted into each
								// destination, where new ids are assigned on insert.
								srcRuleObj.remove("_id");
								finalRuleThread.add(srcRuleObj);
							}
							File f =new File(srcFilePath);
							// An earlier export from the same day is kept by renaming it with the
							// time stamp before the file is written again.
							if(f.exists()) {
								f.renameTo(new File(srcFilePath+"_"+currentDate2));
							}
							file = new FileWriter(srcFilePath);
							file.write(finalRuleThread.toString());
							file.flush();
							file.close();
							srcMongo.close();
							
							// Destinations are touched only if the export file exists and at least
							// one source rule matched, so an empty source result never deletes
							// destination rules.
							if(new File(srcFilePath).exists() && !finalRuleThread.isEmpty()) {
								for (Object obj : destDBList) {
									JSONObject destDBObj = (JSONObject) obj;
									String destIP=(destDBObj.get("IP")==null)?"":(String) destDBObj.get("IP");
									String destPORT=(destDBObj.get("PORT")==null)?"":(String) destDBObj.get("PORT");
									String destDB=(destDBObj.get("DB")==null)?"":(String) destDBObj.get("DB");
									String destUSER=(destDBObj.get("USER")==null)?"":(String) destDBObj.get("USER");
									String destPASS=(destDBObj.get("PASS")==null)?"":(String) destDBObj.get("PASS");
									
									// An incomplete destination ends the loop: destinations
									// already processed keep their changes, later ones are not
									// visited, and the error msg stays set so the success message
									// below is not written.
									if(destIP.equals("") || destPORT.equals("") || destDB.equals("") || destUSER.equals("") || destPASS.equals("")) {
										responseObject.put("success", false);
										responseObject.put("msg","IP or PORT or DB or USER or PASS Configuration of Destination DB Of '"+destDB+"' May Not Be Avaliable.");
										break;
									}
									
									MongoCredential credential = MongoCredential.createCredential(destUSER, destDB,destPASS.toCharArray());
									mongo = new MongoClient(new ServerAddress(destIP, Integer.parseInt(destPORT)),
											Arrays.asList(credential));
									MongoDatabase database = mongo.getDatabase(destDB);
									MongoCollection<Document> currentCollection = database.getCollection("thread");
									System.out.println(destDB+"<========Collection sampleCollection selected successfully");
									System.out.println("Total Rule count-->"+ destDB +"==============>"+currentCollection.count(searchQuery));
									
									// All destinations in one run share one backup folder named by
									// the run's time stamp, with one file per destination
									// database.
									String otherRuleFilePath=FS + "mnt" + FS + "scrubber" + FS + "ExportRules"+ FS+currentDate2;
									String otherRuleFileName="2023_"+destDB+".json";
									
									currentCursor = currentCollection.find(searchQuery).projection(proj).iterator();
									BasicDBList finalOtherRuleThread = new BasicDBList();
									int i=0;
									while (currentCursor.hasNext()) {
										Document doc = currentCursor.next();
										BasicDBObject otherRuleObj = BasicDBObject.parse(doc.toJson());
										// Each backed-up rule is rebuilt through
										// UtilityManager.getThreadBody from its bundleId,
										// templateId, templateName, ownerId and recentData, so the
										// backup holds that rebuilt form and those fields must
										// exist with those types or the run fails.
										BasicDBObject threadBody=UtilityManager.getThreadBody(event, otherRuleObj.getInt("bundleId"), otherRuleObj.getInt("templateId"), otherRuleObj.getString("templateName"), otherRuleObj.getString("ownerId"), (BasicDBObject)otherRuleObj.get("recentData"));
										finalOtherRuleThread.add(threadBody);
										i++;
									}
									System.out.println(i+"<==========finalOtherRuleThread-->"+finalOtherRuleThread.size());
									
									// mkdirs creates the dated folder on the first destination and
									// leaves it as is for later ones.
									new File(otherRuleFilePath).mkdirs();
									FileWriter otherFile = new FileWriter(otherRuleFilePath+FS+otherRuleFileName);
									otherFile.write(finalOtherRuleThread.toString());
									otherFile.flush();
									otherFile.close();
									
									// The backup file is written and closed before this delete, so
									// the removed rules are already on disk.
									currentCollection.deleteMany(searchQuery);
									System.out.println("All Thread Deleted=================>"+destDB);
									
									// With default options findOneAndUpdate returns the counter as
									// it was before the increment, and the loop below numbers from
									// that old value; for example seq 100 with 5 exported rules
									// stores 106 and assigns ids 100 to 104.
									Document res = database.getCollection("sequences").findOneAndUpdate(
											new BasicDBObject("name", "thread_id_seq"),
											new BasicDBObject("$inc", new BasicDBObject("seq", (finalRuleThread.size()+1))));
									
									BasicDBObject resObj=new BasicDBObject();
									resObj = BasicDBObject.parse(res.toJson());
									int sequence=resObj.getInt("seq");
									
									@SuppressWarnings("rawtypes")
									ArrayList<Document> allUpdatedRule = new ArrayList();
									// These exported objects are reused for every destination, so
									// id and bramezoUID are overwritten here on each pass with that
									// destination's own sequence. Every exported rule must carry a
									// recentData object.
									for (Object tObj : finalRuleThread) {
										BasicDBObject thredData = (BasicDBObject) tObj;
										BasicDBObject rData = (BasicDBObject) thredData.get("recentData");
										rData.append("bramezoUID", sequence);
										thredData.append("id", sequence);
										thredData.append("recentData", rData);
										// toMap converts each renumbered object into a Document so
										// insertMany adds as many documents as were exported.
										allUpdatedRule.add(new Document(thredData.toMap()));
										sequence++;
									}
									System.out.println("allUpdatedRule==============>"+allUpdatedRule);
									currentCollection.insertMany(allUpdatedRule);
									System.out.println("New Thread Inserted=================>"+destDB+"=========>" + allUpdatedRule.size());
									mongo.close();
									
								}
								// getString returns null only while msg was never set, which holds
								// when no destination had a config error.
								if(responseObject.getString("msg")==null) {
									responseObject.put("success", true);
									responseObject.put("msg","Rule Updated in all Portal.");
								}								
							}else {
								responseObject.put("success", false);
								responseObject.put("msg","Error Occoured When Export Source DB.");
							}
						}
					} else {
						responseObject.put("success", false);
						responseObject.put("msg","Source or Destination DB Configuration Not Avaliable.");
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
				if (file != null) {
					file.close();
				}
			}
		} else {
			responseObject.put("success", false);
			responseObject.put("msg", "Session Not Avaliable.");
		}
		// Reached on every path, including the missing-session case, so the caller always receives
		// a body.
		event.getWriter().print(responseObject.toString());
	}
	/**
	 * Returns true only after Transport.send returns without throwing; any failure is printed,
	 * logged and turned into false. emailConfig must hold to and cc as lists of strings plus
	 * content and subject; from is only logged, since the sender is the configured account.
	 */
	public static boolean sentNotificationMailWithAttachment(String fileName,String filePath,BasicDBObject emailConfig) throws IOException {
		Calendar cal = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		FileWriter fr = null;
		boolean isEmailSent = false;
		ArrayList recepientList = new ArrayList();
		ArrayList recepientCCList = new ArrayList();
		try {
			// One log file per day, opened in append mode so repeated calls on the same date add
			// to it.
			File logFile = new File(AbsolutePath.getInstance().getPath() + "/LOGGER/" + "NOTIFILOG" + "-"
					+ currentDate + ".txt");
			fr = new FileWriter(logFile, true);
			fr.append("\n\r");
			fr.append("************************************ INFO *********************************");
			fr.append("\n\r");
			fr.append("Successfully Landed to the sentNotificationMailWithAttachment Function," + new Date());
			fr.append("\n\r");
			
			String FS = File.separator;
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF"
					+ FS + "classes" + FS + "MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));
			String notificationEmailUserId = props.getProperty("notificationEmailUserId");
			String notificationEmailPassword = props.getProperty("notificationEmailPassword");
			String notificationEmailHost = props.getProperty("notificationEmailHost");
			String notificationEmailPort = props.getProperty("notificationEmailPort");
			
			Properties prop = new Properties();
			// All four notification properties must be present, since trim on a missing one throws
			// and the method returns false.
			prop.put("mail.smtp.host", notificationEmailHost.trim());
			prop.put("mail.smtp.port", notificationEmailPort.trim());
			prop.put("mail.smtp.auth", "true");
			prop.put("mail.smtp.starttls.enable", "true");
			
			Session session = Session.getInstance(prop,
					  new javax.mail.Authenticator() {
					    // The mail session calls this when SMTP authentication is needed,
					    // supplying the configured account.
					    protected PasswordAuthentication getPasswordAuthentication() {
					        return new PasswordAuthentication(notificationEmailUserId.trim(), notificationEmailPassword.trim());
					    }
					});
	  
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
				// Same trailing-comma handling as for the to list, applied to the cc entries.
				recipientCCAddress[ccCounter] = new InternetAddress(recipientCCAddr.trim());
				ccCounter++;
			}
			
			Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(notificationEmailUserId));
			msg.addRecipients(Message.RecipientType.TO, recipientAddress);
			msg.addRecipients(Message.RecipientType.CC, recipientCCAddress);
			msg.setSubject(subject);
			
			Multipart multipart = new MimeMultipart();
			MimeBodyPart textBodyPart = new MimeBodyPart();
		    textBodyPart.setText(content);
		    
		    MimeBodyPart attachmentBodyPart = new MimeBodyPart();
		    // The attachment is read from filePath and fileName joined by the platform separator,
		    // while recipients see only the bare fileName.
		    DataSource source = new FileDataSource(filePath+FS+fileName); 
		    attachmentBodyPart.setDataHandler(new DataHandler(source));
		    attachmentBodyPart.setFileName(fileName);
		    multipart.addBodyPart(textBodyPart);  // add the text part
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
			// fr is null only when opening the log file failed, and then nothing is logged.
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

}

/*
 * Copies rule threads between MongoDB databases, mails a file as an attachment, caches a portal
 * config, reports on the scrubber queue, and converts fixed-width text into an xlsx sheet.
 * ExportAndCopyRules reads an encrypted DB config and exports the matching "thread" documents from
 * the source to a dated JSON file. For each destination in turn, it backs up that destination's
 * matching threads to a per-run folder, deletes them and inserts the source set. The scrubber
 * methods share ScrubberManager.scrubberReqCount and the thread pool with other code.
 * refactorMutiPairingUniverse writes fixed columns itself and hands each trailing repeated group
 * to writePairingColumns.
 */
package com.bramezo.customLanding.scrubber.OOB;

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
import com.bramezo.msn.AsyncHttpClientWithThreadPool.BramezoThreadPoolExecutor;
import com.bramezo.init.StartUpInitializer;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.manager.UtilityManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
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

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The m_mongoMgr used by getErrorDetails is not declared in this class, so it comes from
 * ServiceManager. Action methods write a JSON string to the event's writer rather than returning
 * it.
 */
public class ScrubberUtils extends ServiceManager{

	/**
	 * Used only by writeLOG, which writes one line per key to this named logger.
	 */
	private static Logger OOB_LOGGER = LoggingManager.getLoggerByName("OOB_LOGGER","OOB_Logging", true);
	
	public ScrubberUtils() throws Exception 
	{}
	/**
	 * Static cache shared by every instance and thread; an empty object means "not loaded yet" to
	 * oobPortalConfig(), which replaces it with the parsed portalConfig.json.
	 */
	public static BasicDBObject oobPortalConfig = new BasicDBObject();
	
	/**
	 * Exports the specified rules from the Source DB and copies them to the other portals.
	 * All Threads of all Portal Will be Deleted and Replaced by Source Threads.
	 * The result is written to the response as a JSON object with "success" and "msg".
	 *
	 * @param event the event
	 * @throws IOException 
	 * @throws ParseException 
	 */
	@SuppressWarnings("deprecation")
	public void ExportAndCopyRules(ActionEvent event) throws IOException, ParseException
	{
		// A null session skips all database and file work and answers with the "Session Not
		// Avaliable." failure.
		HttpSession session = event.getSession(false);
		BasicDBObject responseObject = new BasicDBObject();

		Calendar cal = Calendar.getInstance();
		// currentDate names the source export file, so a second run on the same day finds it and
		// renames it. currentDate2 names the per-run destination backup folder; its hh is a
		// 12-hour clock, so 14:05:09 appears as 02:05:09.
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		String currentDate2 = new SimpleDateFormat("dd-MM-yyyy_hh:mm:ss").format(cal.getTime());
		if(session!=null) {

			MongoCursor<Document> currentCursor = null;
			MongoCursor<Document> currentSrcCursor = null;
			MongoClient srcMongo = null;
			MongoClient mongo = null;
			try
			{
				String FS = File.separator;
				// The decrypted JSON is expected to hold an optional "query" object, a "srcDB"
				// object and a "destDBList" array of objects with IP, PORT, DB, USER and PASS
				// strings.
				String configString = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "DBConfig.json");
				JSONParser parser = new JSONParser();
				JSONObject configObj = (JSONObject) parser.parse(configString);

				if(configObj.size()>0) {

					// Make Source Query filter
					BasicDBObject searchQuery = new BasicDBObject();

					// With no "query" key, the default filter is bundleId 2023 and isTrash false;
					// the same filter selects what is exported from the source and what is backed
					// up and deleted at every destination.
					if(configObj.get("query")==null) {
						searchQuery.append("bundleId", 2023).append("isTrash",false);
					}
					else
					{
						JSONObject tempObj = (JSONObject) configObj.get("query");
						Set set = tempObj.keySet();
						if(set.size()>0) {
							for (Object o : set) {
								String  key = (String)o;
								// json-simple parses whole numbers as Long, so each Long is
								// narrowed to Integer to match int-stored fields, e.g.
								// {"bundleId": 7} becomes Integer 7. A value outside the int range
								// throws NumberFormatException, and a JSON null value throws on
								// getClass; both end in the generic "Error" reply.
								searchQuery.append(key,tempObj.get(key).getClass().getName().equals("java.lang.Long") ? Integer.parseInt(tempObj.get(key).toString()) : tempObj.get(key));
							}
						}
					}
					System.out.println("searchQuery===============>"+searchQuery);

					// Source DB Config
					JSONObject srcDB = configObj.get("srcDB")==null ? new JSONObject() : (JSONObject) configObj.get("srcDB");
					// Missing keys become empty containers, so the size check below reports a
					// missing configuration instead of failing with a null pointer.
					JSONArray destDBList = configObj.get("destDBList")==null ? new JSONArray() : (JSONArray) configObj.get("destDBList");

					System.out.println("srcDB=============>"+srcDB.get("IP")+":"+srcDB.get("PORT")+"/"+srcDB.get("DB")+"<==========>"+srcDB.size());

					if(srcDB.size()>0 && destDBList.size()>0)
					{
						// Source Data Extraction
						String SRCIP = srcDB.get("IP")==null ? "" : (String) srcDB.get("IP"); 
						String SRCPORT = srcDB.get("PORT")==null ? "" : (String) srcDB.get("PORT");
						String SRCDB = srcDB.get("DB")==null ? "" : (String) srcDB.get("DB");
						String SRCUSER = srcDB.get("USER")==null ? "" : (String)srcDB.get("USER");
						String SRCPASS = srcDB.get("PASS")==null ? "" : (String)srcDB.get("PASS");

						if(SRCIP.equals("") || SRCPORT.equals("") || SRCDB.equals("") || SRCUSER.equals("") || SRCPASS.equals(""))
						{
							responseObject.put("success",false);
							responseObject.put("msg","IP or PORT or DB or USER or PASS Configuration of Source DB May Not Be Avaliable.");
						}
						else
						{
							// The user authenticates against the same database it reads, SRCDB.
							MongoCredential srcCredential = MongoCredential.createCredential(SRCUSER, SRCDB, SRCPASS.toCharArray());
							srcMongo = new MongoClient(new ServerAddress(SRCIP, Integer.parseInt(SRCPORT)), Arrays.asList(srcCredential));
							MongoDatabase srcDatabase = srcMongo.getDatabase(SRCDB);
							MongoCollection<Document> srcCurrentCollection = srcDatabase.getCollection("thread");

							//====================================== Export Current 2023 Rule ==========================================//

							String srcFilePath = FS + "mnt" + FS + "scrubber" + FS + "ExportRules" + FS + "2023_" + SRCDB +"_"+currentDate+".json";

							// Keeps the five fields getThreadBody needs and drops _id from what is
							// read; the destination query below reuses this projection.
							BasicDBObject proj =  new BasicDBObject()
									.append("recentData",1)
									.append("bundleId",1)
									.append("templateId",1)
									.append("templateName", 1)
									.append("ownerId", 1)
									.append("_id", 0);

							// limit(0) means no limit in MongoDB, so every matching source thread
							// is read.
							currentSrcCursor = srcCurrentCollection.find(searchQuery).projection(proj).sort(null).skip(0).limit(0).iterator();

							ArrayList <Document> MongoDocs = new ArrayList<Document> ();
							BasicDBList finalRuleThread = new BasicDBList();

							while(currentSrcCursor.hasNext())
							{
								Document srcRuleDoc = currentSrcCursor.next();
								// Round-trips through JSON to get getInt/getString; getInt throws
								// if bundleId or templateId is absent, which aborts the whole run.
								BasicDBObject srcRuleObj = BasicDBObject.parse(srcRuleDoc.toJson());

								// Each rebuilt body is kept twice: in finalRuleThread for the
								// export file and in MongoDocs for the insert into every
								// destination.
								BasicDBObject threadBody = UtilityManager.getThreadBody(event,srcRuleObj.getInt("bundleId"), srcRuleObj.getInt("templateId"),
										srcRuleObj.getString("templateName"), srcRuleObj.getString("ownerId"), (BasicDBObject) srcRuleObj.get("recentData"));
								finalRuleThread.add(threadBody);
								MongoDocs.add(new Document(threadBody.toMap()));
							}

							File f = new File(srcFilePath);
							// A same-day export is renamed with the time suffix so it is kept
							// before being overwritten.
							if(f.exists()){
								f.renameTo(new File(srcFilePath+"_"+currentDate2));
							}
							FileWriter file = new FileWriter(srcFilePath);
							file.write(finalRuleThread.toString());
							file.flush();
							file.close();
							// The source client is closed once its data is in memory and on disk;
							// the finally block still guards it if an exception occurs earlier.
							srcMongo.close();		

							// Get mapping Destination DB Config
							if(new File(srcFilePath).exists() && !MongoDocs.isEmpty())
							{
								// Destinations are handled one after another. A bad entry stops
								// the loop with its error message, leaving earlier destinations
								// already replaced and later ones untouched.
								for(Object obj : destDBList)
								{
									JSONObject destDBObj = (JSONObject)obj;
									String destIP = destDBObj.get("IP")==null ? "" : (String) destDBObj.get("IP"); 
									String destPORT = destDBObj.get("PORT")==null ? "" : (String) destDBObj.get("PORT");
									String destDB = destDBObj.get("DB")==null ? "" : (String) destDBObj.get("DB");
									String destUSER = destDBObj.get("USER")==null ? "" : (String)destDBObj.get("USER");
									String destPASS = destDBObj.get("PASS")==null ? "" : (String)destDBObj.get("PASS");

									if(destIP.equals("") || destPORT.equals("") || destDB.equals("") || destUSER.equals("") || destPASS.equals(""))
									{
										responseObject.put("success",false);
										responseObject.put("msg","IP or PORT or DB or USER or PASS Configuration of Destination DB Of"+" '"+destDB+"' "+"May Not Be Avaliable.");
										break;
									}
									else
									{
										MongoCredential credential = MongoCredential.createCredential(destUSER, destDB, destPASS.toCharArray());
										// mongo is reassigned for each destination and closed at
										// the end of its pass, so the finally block only has to
										// close the one that was open when an exception hit.
										mongo = new MongoClient(new ServerAddress(destIP, Integer.parseInt(destPORT)), Arrays.asList(credential));
										MongoDatabase database = mongo.getDatabase(destDB);
										MongoCollection<Document> currentCollection = database.getCollection("thread");

										System.out.println(destDB+ "<========" + "Collection sampleCollection selected successfully");
										// The count uses the same filter as the delete below and
										// is only logged.
										System.out.println("Total Rule count-->"+destDB+"==============>"+currentCollection.count(searchQuery));

										//====================================== Export Current 2023 Rule ==========================================//

										String otherRuleFilePath = FS + "mnt" + FS + "scrubber" + FS + "ExportRules" + FS + currentDate2;
										String otherRuleFileName = "2023_" + destDB +".json"; 

										// Find all Threads
										currentCursor = currentCollection.find(searchQuery).projection(proj).iterator();

										BasicDBList finalOtherRuleThread = new BasicDBList();
										int i = 0;
										// Export Thread
										while(currentCursor.hasNext())
										{
											Document doc = currentCursor.next();
											BasicDBObject otherRuleObj = BasicDBObject.parse(doc.toJson());
											BasicDBObject threadBody = UtilityManager.getThreadBody(event,otherRuleObj.getInt("bundleId"), otherRuleObj.getInt("templateId"),
													otherRuleObj.getString("templateName"), otherRuleObj.getString("ownerId"), (BasicDBObject) otherRuleObj.get("recentData"));
											finalOtherRuleThread.add(threadBody);
											i++;
										}
										System.out.println(i+"<==========finalOtherRuleThread-->"+finalOtherRuleThread.size());

										// Create File
										new File(otherRuleFilePath).mkdirs();
										FileWriter otherFile = new FileWriter(otherRuleFilePath+FS+otherRuleFileName);
										otherFile.write(finalOtherRuleThread.toString());
										otherFile.flush();
										otherFile.close();

										//====================================== Delete All Rules ==========================================//

										currentCollection.deleteMany(searchQuery);
										System.out.println("All Thread Deleted=================>"+destDB);

										//====================================== Insert New Rules ==========================================//

										currentCollection.insertMany(MongoDocs);

										System.out.println("New Thread Inserted=================>"+destDB);

										mongo.close();
									}
								} // end of destination iteration

								// msg is still null only when no destination entry failed its
								// config check, since getString returns null for an absent key.
								if(responseObject.getString("msg")==null){
									responseObject.put("success",true);
									responseObject.put("msg","Rule Updated in all Portal.");
								}
							}
							else
							{
								responseObject.put("success",false);
								responseObject.put("msg","Error Occoured When Export Source DB.");
							}
						}
					}
					else
					{
						responseObject.put("success",false);
						responseObject.put("msg","Source or Destination DB Configuration Not Avaliable.");
					}
				}
				else
				{
					responseObject.put("success",false);
					responseObject.put("msg","DB Configuration Not Avaliable.");
				}
			}
			catch(Exception e)
			{
				// Any exception, including parse, cast and connection errors, gives the generic
				// "Error" reply; work already done on earlier destinations is not undone.
				e.printStackTrace();
				responseObject.put("success",false); responseObject.put("msg","Error");
			}
			finally
			{
				// Runs on every path so that cursors and clients opened before a failure are
				// released.
				if(currentCursor != null) currentCursor.close();
				if(currentSrcCursor != null) currentSrcCursor.close();
				if(srcMongo != null) srcMongo.close();
				if(mongo != null) mongo.close();
			}
		}
		else
		{
			responseObject.put("success",false); responseObject.put("msg","Session Not Avaliable.");
		}
		event.getWriter().print(responseObject.toString());
	}


	/**
	 * Sent notification mail with attachment.
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean sentNotificationMailWithAttachment(String fileName, String filePath,BasicDBObject emailConfig) throws IOException
	{
		// The date names a daily log file, NOTIFILOG-dd-MM-yyyy.txt, which is opened in append
		// mode so every call that day adds to it.
		Calendar cal = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
		java.io.FileWriter fr = null;
		boolean isEmailSent = false;	
		ArrayList recepientList = new ArrayList();
		ArrayList recepientCCList = new ArrayList();
		try
		{
			File logFile = new File(AbsolutePath.getInstance().getPath()+"/LOGGER/"+"NOTIFILOG-"+currentDate+".txt");
			fr=new java.io.FileWriter(logFile,true); 
			fr.append("\n\r");
			fr.append("************************************ INFO *********************************");
			fr.append("\n\r");
			fr.append("Successfully Landed to the sentNotificationMailWithAttachment Function,"+new Date());
			fr.append("\n\r");

			String FS = File.separator;
			// SMTP credentials and host come from the encrypted MongoConfig.properties; a missing
			// property makes trim throw, which the catch turns into a false return.
			String configFile = CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties");
			Properties props = new Properties();
			props.load(new StringReader(configFile));

			final String notificationEmailUserId = props.getProperty("notificationEmailUserId");
			final String notificationEmailPassword = props.getProperty("notificationEmailPassword");
			final String notificationEmailHost = props.getProperty("notificationEmailHost");
			final String notificationEmailPort = props.getProperty("notificationEmailPort");

			Properties prop = new Properties();
			prop.put("mail.smtp.host", notificationEmailHost.trim());
			prop.put("mail.smtp.port", notificationEmailPort.trim());
			// SMTP authentication and STARTTLS are switched on; the Authenticator below supplies
			// the trimmed user id and password when the session asks.
			prop.put("mail.smtp.auth", "true");
			prop.put("mail.smtp.starttls.enable", "true"); //TLS

			Session session = Session.getInstance(prop,
					new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(notificationEmailUserId.trim(), notificationEmailPassword.trim());
						}
					});

			// making recipient list 
			recepientList = (ArrayList)emailConfig.get("to");
			recepientCCList = (ArrayList)emailConfig .get("cc");
			String content = emailConfig.getString("content");
			String subject = emailConfig.getString("subject");
			String from = emailConfig.getString("from");
			fr.append("recepientList : "+recepientList);
			fr.append("\n\r");
			fr.append("recepientCCList : "+recepientCCList);
			fr.append("\n\r");
			fr.append("content : "+content);
			fr.append("\n\r");
			fr.append("subject : "+subject);
			fr.append("\n\r");
			fr.append("from : "+from);
			fr.append("\n\r");
			// Each array is sized to its list and filled in order by its own counter.
			InternetAddress[] recipientAddress = new InternetAddress[recepientList.size()];
			InternetAddress[] recipientCCAddress = new InternetAddress[recepientCCList.size()];
			int counter = 0;
			for (Object ro : recepientList) 
			{
				String recipient = (String)ro;
				// Exactly one trailing comma is stripped before trimming, so a value ending in ",
				// " keeps its comma because the space is last. A null entry passes this check and
				// then throws at trim.
				if(recipient!=null && recipient.length()>0 && recipient.charAt(recipient.length()-1)==',')
					recipient = recipient.substring(0,(recipient.length()-1));

				recipientAddress[counter] = new InternetAddress(recipient.trim());
				counter++;
			}
			int ccCounter = 0;
			for (Object cro : recepientCCList) 
			{
				String recipientCC = (String)cro;
				if(recipientCC!=null && recipientCC.length()>0 && recipientCC.charAt(recipientCC.length()-1)==',')
					recipientCC = recipientCC.substring(0,(recipientCC.length()-1));

				recipientCCAddress[ccCounter] = new InternetAddress(recipientCC.trim());
				ccCounter++;
			}
			//Compose the message
			Message msg = new MimeMessage(session);  
			msg.setFrom(new InternetAddress(notificationEmailUserId));
			msg.addRecipients(Message.RecipientType.TO, recipientAddress);
			msg.addRecipients(Message.RecipientType.CC, recipientCCAddress);
			msg.setSubject(subject);

			// The text part is added first and the attachment second. The attachment is read from
			// filePath + separator + fileName when the message is sent, so a missing file fails
			// the send.
			Multipart multipart = new MimeMultipart();
			MimeBodyPart textBodyPart = new MimeBodyPart();
			textBodyPart.setText(content);
			MimeBodyPart attachmentBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(filePath+ FS + fileName);
			attachmentBodyPart.setDataHandler(new DataHandler(source));
			attachmentBodyPart.setFileName(fileName);
			multipart.addBodyPart(textBodyPart);  // add the text part
			multipart.addBodyPart(attachmentBodyPart); // add the attachement part
			msg.setContent(multipart);

			//send the message 
			System.out.println("Sending ...");
			// Blocks until the SMTP server accepts or rejects the message; isEmailSent becomes
			// true only after it returns.
			Transport.send(msg); 
			System.out.println("Sent ...");
			fr.append("Notification Sent Successfully to All Recepient  : "+recepientList);
			fr.append("\n\r");
			isEmailSent = true;
		}
		catch (Exception e){
			e.printStackTrace();
			isEmailSent = false;
			if(fr != null)
			{
				fr.append("Notification Not Sent : "+recepientList);
				fr.append("\n\r");
			}
		}
		finally
		{
			if(fr != null)
				fr.close();
		}
		return isEmailSent;

	}

	/**
	 * Gets the OOB portal config.
	 *
	 * @return the OOB portal config
	 */
	public static BasicDBObject oobPortalConfig ()
	{
		String FS = File.separator;

		try
		{
			// Loads the file only while the cache equals an empty object. A read or parse failure,
			// or a file holding {}, leaves it empty, so later calls try again; callers receive the
			// shared static instance.
			if(oobPortalConfig.equals(new BasicDBObject()))
			{
				String configFilePath = AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS +  "portalConfig.json";
				// The bytes are decoded with the platform default charset.
				String data = new String(Files.readAllBytes(Paths.get(configFilePath)));
				oobPortalConfig = BasicDBObject.parse(data);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return oobPortalConfig;
	}

	/**
	 * Finds rows of one bundle and parent, optionally limited to the given row ids, paged by start
	 * and limit. The query, paging and collection name go to m_mongoMgr.find, and the result is
	 * returned under "filteredData".
	 */
	@SuppressWarnings("unused")
	public void getErrorDetails(ActionEvent event) throws IOException
	{
		BasicDBObject resObj = new BasicDBObject();
		BasicDBObject qry = new BasicDBObject();

		int bundleId = event.getInt("bundleId");
		// A missing or empty collection name falls back to "thread".
		String collection = event.getString("collection")!=null && !event.getString("collection").equals("") ? event.getString("collection") : "thread";
		int parentId = event.getInt("parentId");
		int start = event.getInt("start");
		int limit = event.getInt("limit");
		// A missing list is treated as empty, which drops the rowId filter so every row of the
		// parent is matched.
		BasicDBList filteredRowIds = event.getBasicDBList("filteredRowIds")==null ? new BasicDBList() : event.getBasicDBList("filteredRowIds");
		
		qry = new BasicDBObject("bundleId",bundleId).append("recentData.parentId",parentId);

		if(!filteredRowIds.isEmpty()){
			qry.append("recentData.rowId",new BasicDBObject("$in",filteredRowIds));
		}

		BasicDBObject proj = new BasicDBObject("recentData.rowId",1).append("recentData.allErrorCount",1).append("recentData.hasError",1).append("_id",0);

		BasicDBList filteredData = m_mongoMgr.find(qry,new BasicDBObject(),new BasicDBObject().append("id", 1),start,limit,collection,new BasicDBList());
		
		resObj.append("filteredData",filteredData);

		event.getWriter().print(resObj.toString());
	}

	public void getThreadPoolStatus(ActionEvent event) throws IOException
	{
		// When the static pool is null, an executor is constructed before the pool is read.
		if(BramezoThreadPoolExecutor.pool==null){ new BramezoThreadPoolExecutor(null, null);}
		BasicDBObject resData = new BasicDBObject();
		Properties props = StartUpInitializer.mongoConfigProp;
		// Defaults to 5 when scrubber.maxScrubRequestCount is unset; with count 5 and limit 5,
		// isScrubbingAllowed is false.
		int totalTaskAllowed = props.getProperty("scrubber.maxScrubRequestCount") == null ? 5 : Integer.parseInt(props.getProperty("scrubber.maxScrubRequestCount")); 

		resData.append("success", true);
		resData.append("isScrubbingAllowed",ScrubberManager.scrubberReqCount<totalTaskAllowed);
		resData.append("scrubberTaskRunningCount",BramezoThreadPoolExecutor.pool.getActiveCount());
		resData.append("scrubberReqCount",ScrubberManager.scrubberReqCount);
		resData.append("scrubberTaskQueueCount",BramezoThreadPoolExecutor.pool.getQueue().size());
		resData.append("totalTaskToBeAllowed", totalTaskAllowed);

		event.getWriter().print(resData.toString());

	}

	// Takes one request off the scrubber request count, as parseExcelData does when a scrub ends
	public void deductScrubberRequestCount(ActionEvent event) throws IOException
	{
		// The decrement holds the ScrubberManager class lock and has no lower bound; the count
		// printed below is read after the lock is released.
		synchronized (ScrubberManager.class) {
			ScrubberManager.scrubberReqCount = ScrubberManager.scrubberReqCount-1;
		}
		event.getWriter().print(new BasicDBObject("success", true).append("scrubberReqCount", ScrubberManager.scrubberReqCount).toString());
	}

	
	public void writeLOG(BasicDBObject obj)
	{
		Set keys = obj.keySet();
		for(Object key : keys)
		{
			OOB_LOGGER.info(key +" : "+obj.get(key));
		}
		OOB_LOGGER.info("************************** END ****************************");
	}
	
	/**
	 * Converts each line of a fixed-width text file into one sheet row, saves it as
	 * <fileName>.xlsx in customModifiedFTPFolder, and returns that name; any failure is rethrown
	 * as IOException.
	 */
	public String refactorMutiPairingUniverse(ActionEvent event) throws IOException {

		BufferedReader bReader = null;
		XSSFWorkbook xssfWorkbook = null;
		BufferedReader srcFileReader = null;

		
		int k =0;
		
		// Selects the config block, e.g. year "Y", category "C" and type "T" give the key "Y_C_T".
		String configKeyName = event.getString("universeYear") + "_" + event.getString("universeCategory") + "_" + event.getString("universeType");
		String modifedFilePath = event.getString("customModifiedFTPFolder");
		
		System.out.println("modifedFilePath : " +modifedFilePath);
		// Splits at the last dot only, so "a.b.txt" gives "a.b" and a name with no dot is kept
		// whole.
		String fileName = (event.getParameter("fileName").split("\\.(?=[^\\.]+$)"))[0];
		System.out.println("fileName : " +fileName);
		String srcFilePath = event.getString("filePath");
		String FS = File.separator;
		try {

			// Lines are joined without newlines before parsing, so the JSON must not rely on line
			// breaks inside strings.
			bReader = new BufferedReader(new FileReader(AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "ScruberConfigV2.json"));
			String line = "";
			String dataLine = "";
			
			while ((line = bReader.readLine()) != null)
			{
				dataLine  = dataLine  + line;
				
			}
			BasicDBObject configObj = BasicDBObject.parse(dataLine);
			
				BasicDBObject currentConfigObj = null;
			
			if (configObj.size() > 0)
			{
				// An absent key yields null, and the get at the next step then throws, so the
				// chosen block must exist and hold both "allConfig" and
				// "repetation_header_config".
				currentConfigObj = (BasicDBObject) configObj.get(configKeyName);

			}
			else
			{
				currentConfigObj = new BasicDBObject();
			}
		
			BasicDBObject allConfigObject = (BasicDBObject) currentConfigObj.get("allConfig");
			BasicDBObject repetation_header_config_object = (BasicDBObject) currentConfigObj.get("repetation_header_config");
			
			// BasicDBObject keeps key insertion order, so column order follows the order of the
			// fields in the config file.
			Set<String> headerKeySet = allConfigObject.keySet();
			Set<String> headerKeySet_1  = repetation_header_config_object.keySet();
			xssfWorkbook = new XSSFWorkbook();  // workbook
			Sheet sheet = xssfWorkbook.createSheet("test");  // sheet
			
			Row row = sheet.createRow(0);
			int i = 0;
			for (String header : headerKeySet)
			{
				Cell cell = row.createCell(i);
				cell.setCellValue(header.trim());
				i++;
			}
			
				srcFileReader = new BufferedReader(new FileReader(srcFilePath));

				String srcLline;

				int rowNo = 1;
			
				while ((srcLline = srcFileReader.readLine()) != null)
				{
					String srcDataLine = srcLline;
					int beginIndex = 0;
					row = sheet.createRow(rowNo);
					
					int j = 0;
					for (String header : headerKeySet)
					{
						BasicDBObject configValueObj = (BasicDBObject) allConfigObject.get(header);
						// Each fixed field takes "length" characters and is followed by a
						// one-character separator, e.g. lengths 3 and 4 on "ABC|DEFG|..." read
						// [0,3) and [4,8), leaving beginIndex at 9.
						int value = Integer.parseInt(configValueObj.get("length").toString());
						int endIndex = beginIndex + value;
						String cellValue = "";
						try
						{
							cellValue = srcDataLine.substring(beginIndex, endIndex);
						}
						catch (StringIndexOutOfBoundsException ee)
						{
							ee.printStackTrace();
							// A line shorter than the field keeps what is left; if beginIndex is
							// already past the end, this substring throws too and the run fails.
							cellValue = srcDataLine.substring(beginIndex, srcDataLine.length());
						}
						Cell cell = row.createCell(j);
						cell.setCellValue(cellValue.trim());
						j++;
						// skip the one-character separator after each fixed-width field
						 beginIndex = endIndex + 1;
						 // After the loop, k equals the number of fixed headers, which is the
						 // first column of the repeated groups.
						 k = j;
					}
					/**
					 * The rest of the line holds repeated groups of paired columns; each pass writes
					 * one group starting at column k and returns the next column and line position.
					 */
					for(int ii = 1 ; srcDataLine.length() > beginIndex - 1 ; ++ii)
					{	
						// The loop runs while beginIndex is at most the line length. For a
						// 20-character line, it stops once a group leaves beginIndex at 21,
						// numbering groups 1, 2 and so on in ii.
						int p = srcDataLine.length();
						BasicDBObject resData = writePairingColumns(ii,k,sheet,headerKeySet_1,beginIndex,row,srcDataLine,repetation_header_config_object,p);
						// writePairingColumns returns the next free column and line position,
						// which carry over into the next group.
						k = Integer.parseInt(resData.get("k").toString());
						beginIndex = Integer.parseInt(resData.get("beginIndex").toString());
					}
							rowNo++;
					
				}
				File outDir = new File(modifedFilePath + FS);
				File outFile = new File(modifedFilePath + FS + fileName + ".xlsx");
				// Canonical paths resolve "." and ".." segments, so a fileName that would land
				// outside the output folder throws IOException before anything is written.
				String outDirPath = outDir.getCanonicalPath();
				if (!outDirPath.endsWith(FS))
				{
					outDirPath = outDirPath + FS;
				}
				if (!outFile.getCanonicalPath().startsWith(outDirPath))
				{
					throw new IOException("Invalid file name: " + fileName);
				}
				// try-with-resources closes the stream even if the write throws.
				try (FileOutputStream out = new FileOutputStream(outFile)) {
				 xssfWorkbook.write(out);
				}

		}
		catch (Exception e)
		{
			// The finally block closes the config reader, the workbook and the source reader, each
			// only if it was opened.
			e.printStackTrace();
			throw new IOException(e);
		}
		finally
		{
			if (bReader != null)
				bReader.close();
			if (xssfWorkbook != null)
				xssfWorkbook.close();
			if (srcFileReader != null)
				srcFileReader.close();
			
			
		}
		return fileName + ".xlsx";
	}
	
	
	
	/**
	 * Writes one repeated group: for each header in order, sets its label in row 0 and its value
	 * in the given row at column k, advancing k and the line position. Row 0 labels are rewritten
	 * for every data row, so they end up with the wording of the last row that reached that
	 * column.
	 */
	public BasicDBObject writePairingColumns(int l, int k, Sheet sheet, Set<String> headerKeySet_1,int beginIndex,Row row,String dataLine,BasicDBObject repetation_header_config_object, int p)
	{
		BasicDBObject resData = new BasicDBObject();
		Row headerRow = sheet.getRow(0); 
		
		for (String header1 : headerKeySet_1)
		{
			Cell hCell = headerRow.createCell(k);
			// A label has no group number only when the previous field ended exactly at the line's
			// end (p equals beginIndex - 1); otherwise l is appended, e.g. "Code 2" for group 2.
			if(p == beginIndex - 1)
			{
				hCell.setCellValue(header1);
			}
			else
			{
				hCell.setCellValue(header1 + " "+l);
			}
			Cell cell = row.createCell(k);
			BasicDBObject repetation_header_config_value = (BasicDBObject)repetation_header_config_object.get(header1);
			int value = Integer.parseInt(repetation_header_config_value.get("length").toString());
			int endIndex = beginIndex + value;
			String cellValue_1 = "";
			try
			{
				cellValue_1 = dataLine.substring(beginIndex, endIndex);
			}
			catch (StringIndexOutOfBoundsException ee)
			{
				ee.printStackTrace();
				// Math.min keeps the start inside the line, so a field past the end becomes ""
				// instead of throwing, e.g. with length 10 and beginIndex 12 it reads
				// substring(10, 10).
				cellValue_1 = dataLine.substring(Math.min(beginIndex, dataLine.length()), dataLine.length());
			}
			cell.setCellValue(cellValue_1.trim());
			// Skips the one-character separator after the field.
			beginIndex = endIndex + 1;
			k++;
		}
		// Gives back the next free column and line position for the caller's next group.
		resData.append("k",k);
		resData.append("beginIndex",beginIndex);
		return resData;
	}
}

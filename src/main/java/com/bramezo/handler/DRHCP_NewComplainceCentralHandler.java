/*
 * Handles thread events for bundles 2032, 2028 and 2030, whose records carry uploaded documents.
 * On creation, it sends the latest uploaded file to an external parsing service. For bundle 2032,
 * when isBaseContract is "No", it first may extend the linked base record's expiry date, and
 * afterwards it stores a generated id and the creator's name. On first reply, bundle 2032 either
 * extends the base expiry again or copies base fields onto linked amendments, and the document is
 * re-sent for parsing only when the last upload changed. Deleting a 2032 base record moves its
 * amendments to trash. Each mode first reads the sender profile from the session.
 */
package com.bramezo.handler;

import bmbi.util.AbsolutePath;

import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DRHCP_NewComplainceCentralHandler implements IHandler {
    /**
     * One manager is shared by every method here.
     */
    MongoDBManager m_manager = MongoDBManager.getInstance();

    @Override
    public void execute(BasicDBObject data,
            ActionEvent event, int mode) throws Exception {

    	System.out.println("\n\n\n\n *************NewComplainceCentralHandler() is called.... Mode is -->"+mode);
  		// The session and its userProfileInfo must exist for any mode; if they do not, this throws
  		// out of execute, because nothing here catches it.
  		HttpSession session = event.getSession(false);
  		JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
  		String ownerIdStr = senderProfile.getString("idStr");
        BasicDBObject availData = new BasicDBObject();
        
          if(mode == IHandler.ON_THREAD_CREATED) {
        	 availData = (BasicDBObject)data.get("recentData");
      		if(data.getInt("bundleId") == 2032){

          		// isBaseContract must be present, or the equals call throws out of execute before
          		// the parsing request is made.
          		if(availData.get("isBaseContract").equals("No")){
          			updateContractExpireDate(availData,null,mode);
          		}
          		
      			// Bundle 2032 is sent with sameThread false and multiPage true; the other two
      			// bundles use the reverse.
      			handleNewContract(data,event,ownerIdStr,mode,false,true);
      			// The id is assigned after the parsing request has returned, because
      			// handleNewContract waits for the service to reply.
      			updateContractIdAndCreatedBy(data, event);
      		}
      		
      		else if(data.getInt("bundleId") == 2028){
      			handleNewContract(data,event,ownerIdStr,mode,true,false);        			
      		}
      		
      		else if(data.getInt("bundleId") == 2030){
      			handleNewContract(data,event,ownerIdStr,mode,true,false);        			
      		}
           }//mode insert check
    		
    		//Edit Handler
    		else if(mode == IHandler.ON_FIRST_REPLY){
    			// The stored record sits under data.recentData and the edited one under
    			// newRecentData.
    			BasicDBObject dataObj = (BasicDBObject)data.get("data");
    			availData   = (BasicDBObject)dataObj.get("recentData");
    			BasicDBObject newRecentData = (BasicDBObject)data.get("newRecentData");
    			
    			// Any other bundle id leaves this empty, so the lookup below finds no list and
    			// throws.
    			String fileObjName = "";
    			if(data.getInt("bundleId") == 2032){
    				fileObjName = "contractUploadFile";
    			}
    			
    			else if(data.getInt("bundleId") == 2028){
    				fileObjName = "polUploadFile";
    			}
    			
    			else if(data.getInt("bundleId") == 2030){
    				fileObjName = "procUploadFile";
    			}

    			// Both lists must be non-empty; only the last entry of each is compared, since new
    			// uploads are appended.
    			BasicDBList oldFileList = (BasicDBList)availData.get(fileObjName);
    			String latestOldFileName = ((BasicDBObject)oldFileList.get(oldFileList.size()-1)).get("id").toString(); 
    			
    			BasicDBList newFileList = (BasicDBList)newRecentData.get(fileObjName);
    			String latestNewFileName = ((BasicDBObject)newFileList.get(newFileList.size()-1)).get("id").toString();

        		if(data.getInt("bundleId") == 2032){

              		// An edited non-base record can only extend its base's expiry, while an edited
              		// base pushes its identifying fields down to every linked amendment.
              		if(newRecentData.get("isBaseContract").equals("No")){
              			updateContractExpireDate(availData,newRecentData,mode);
              		}
              		else{
              			boolean status = updateAmendments(availData,newRecentData);
              			System.out.println("status----------------------------------------------------->"+status);
              		}
        		}
                
        		// Re-parsing happens only for a new upload; for example, a last old id of
        		// "481.pdf" and a last new id of "502.pdf" differ, so the new file is sent.
        		if(!latestOldFileName.equals(latestNewFileName)){
                	
                	if(data.getInt("bundleId") == 2032){
        				handleNewContract(data,event,ownerIdStr,mode,false,true);
        			}
        			
        			else if(data.getInt("bundleId") == 2028){
        				handleNewContract(data,event,ownerIdStr,mode,true,false);        			
        			}
                	
        			else if(data.getInt("bundleId") == 2030){
        				handleNewContract(data,event,ownerIdStr,mode,true,false);        			
        			}
                }
    		}//mode edit check
    		
    		//Delete Handler
    		else if(mode == IHandler.ON_THREAD_DELETED){
        		if(data.getInt("bundleId") == 2032){
        			// On delete, the thread id and record are read from the event, not from data.
        			int threadId = event.getInt("threadId");
        			BasicDBObject recentData = event.getBasicDBObject("recentData");
        			String isBaseContract = recentData.getString("isBaseContract");
        			if(isBaseContract.equalsIgnoreCase("Yes")){
        				removeAmendment(threadId);
        			}
        			
        		}
    		}//mode delete check
    }	// End of execute

	/**
	 * The id has the form year-GC-n, and createdBy is taken from the session attribute "name"; any
	 * error is printed and the thread is left as it is.
	 */
	private void updateContractIdAndCreatedBy(BasicDBObject data, ActionEvent event) {
		try{
    		HttpSession session = event.getSession(false);
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			int threadId = data.getInt("id");	    		
	    	String contract_Id = Calendar.getInstance().get(Calendar.YEAR)+"-GC-"+m_mongoMgr.getSequenceNextVal("contract_id_seq");
	    	BasicDBObject set = new BasicDBObject("$set",new BasicDBObject("recentData.contract_Id", contract_Id).append("recentData.createdBy", session.getAttribute("name")));
	    	m_mongoMgr.update(new BasicDBObject("id", threadId), set, false, false, "thread");			    				
		}catch(Exception e){
			e.printStackTrace();
		}
	}

		// Marks the thread for parsing and posts the latest uploaded document to the parsing service.
	    public void handleNewContract(BasicDBObject data
	    		,ActionEvent event
	    		,String ownerIdStr
	    		,int mode
	    		,boolean sameThread
	    		,boolean multiPage){
	    	System.out.println("\n\n ********* Landed to handleNewContract() Handler ...."+data);
	    	String FS = File.separator;
	    	String appName	= null;
	    	String referenceId = "";
	    	String url = null;
	    	String configFile=null;
	    	AsyncHttpClient asyncClient = null;
	   		try {
				// The properties file is stored encrypted; its decrypted text is loaded into
				// Properties below.
				configFile = CryptoHandler.getDecryptedFileContent(
						AbsolutePath.getInstance().getPath() + FS + "WEB-INF" + FS + "classes" + FS + "MongoConfig.properties"
				        );
						String projectPath	= AbsolutePath.getInstance().getPath();
						
						if(projectPath.endsWith(FS))
							appName = projectPath.substring( 0, projectPath.length() - 1 );
						else
							appName = projectPath;
						
						Properties props = new Properties();
						props.load(new StringReader(configFile));
						
						String USER_AGENT = "Mozilla/5.0";
						
						String userId = props.getProperty("Application-login-user");
						String pwd = props.getProperty("Application-login-pass");
						
						if(props.getProperty("Async-Port") != null)
							url = props.getProperty("Async-Protocol")+"://"+props.getProperty("Async-Host")+":"+ props.getProperty("Async-Port")+"/"+props.getProperty("Async-Application")+"/bramezo";
						else
							url = props.getProperty("Async-Protocol")+"://"+props.getProperty("Async-Host")+"/"+ props.getProperty("Async-Application")+"/bramezo";
				
						
			    			BasicDBObject rcntData=new BasicDBObject();
			    			int bundleId = data.getInt("bundleId");
			    			BasicDBList docList = new BasicDBList();
			    			String contractName = "";
			    			String contSlNo = "";
			    			int threadId = 0;
			    			
			    			// Edit takes the thread id from newRecentData.bramezoUID and insert
			    			// takes it from data.id. Other modes leave it at 0.
			    			if(mode == IHandler.ON_FIRST_REPLY){
			    				rcntData = (BasicDBObject)data.get("newRecentData");
			    				threadId = rcntData.getInt("bramezoUID");
			    				
			    			}
			    			else if(mode == IHandler.ON_THREAD_CREATED){
			    				rcntData = (BasicDBObject)data.get("recentData");
			    				threadId = data.getInt("id");
			    			}

			    			System.out.println("\n\n\n ************ threadId -->"+threadId);
			    			BasicDBObject updateData = new BasicDBObject();

			    			// For any bundle other than these three, docList stays empty and the
			    			// get(size-1) below throws, which the generic catch reports.
			    			if(bundleId == 2032){
			    				docList = (BasicDBList)rcntData.get("contractUploadFile");
			    				contractName = rcntData.getString("contractName");
			    				contSlNo = rcntData.getString("contractIdno");
			    				// The serial marker is a prefix plus the thread id; thread 77
			    				// gives CON_77.
			    				updateData.append("recentData.contractSlNo", "CON_"+threadId);
			    			}
			    			else if(bundleId == 2028){
			    				docList = (BasicDBList)rcntData.get("polUploadFile");
			    				contractName = rcntData.getString("policyTitle");
			    				contSlNo = rcntData.getString("policyId");
			    				updateData.append("recentData.policySlNo", "POL_"+threadId);
			    			}
			    			else if(bundleId == 2030){
			    				docList = (BasicDBList)rcntData.get("procUploadFile");
			    				contractName = rcntData.getString("procedureTitle");
			    				contSlNo = rcntData.getString("procedureId");
			    				updateData.append("recentData.procedureSlNo", "PRO_"+threadId);
			    			}
			    			
			    			BasicDBObject fileObj = (BasicDBObject) docList.get(docList.size()-1);  
			    			String fileName = fileObj.get("id").toString();
						    	
			    			String contextPath= AbsolutePath.getInstance().getPath(); 
					    	String filePath =  contextPath+"/uploads/docs/"+fileName;  
					    	
					    	// Any name whose canonical path falls outside uploads/docs, such as
					    	// one containing "..", raises an IOException, so the thread is not
					    	// updated and nothing is posted.
					    	File uploadDir = new File(contextPath, "uploads" + FS + "docs");
					    	File uploadFile = new File(uploadDir, fileName);
					    	if(!uploadFile.getCanonicalPath().startsWith(uploadDir.getCanonicalPath() + File.separator)){
					    		throw new IOException("Invalid document name: " + fileName);
					    	}
					    	
					    	// The reference id is the text before the first dot, so "481.pdf"
					    	// gives 481; a non-numeric prefix makes parseInt throw before the
					    	// database is touched.
					    	referenceId = fileName.split("\\.")[0];
					    	// isParsed is stored as the string "false", not a boolean.
					    	updateData.append("recentData.isParsed","false").append("recentData.parseRefId", Integer.parseInt(referenceId));
					    	
					    	asyncClient = new AsyncHttpClient();
					    	
				    		System.out.println("\n\n\n *************************** referenceId -->"+Integer.parseInt(referenceId));
				    		BasicDBObject match = new BasicDBObject().append("id", threadId);
		    	    		BasicDBObject update = new BasicDBObject().append("$set", updateData);

					    	// The thread is marked as unparsed before the request is sent, so the
					    	// mark stays even if the service call fails.
					    	System.out.println("\n\n\n Update Status -------->"+m_manager.update(match, update,"thread"));
					    	System.out.println("\n\n\n Integer.toString(threadId) ----->"+ Integer.toString(threadId));
					    	System.out.println("\n\n\n ************* Calling Parsing Function()------------------------- ");
							// The credentials come from the decrypted properties; the password
							// goes as a form parameter and everything else as query parameters.
							// The file path is joined with "/" rather than the platform separator.
							ListenableFuture future = asyncClient.preparePost(url)
					    			.addQueryParam("referenceId", referenceId)
					    			.addQueryParam("parentId", Integer.toString(threadId))
					    			.addQueryParam("bundleId", Integer.toString(bundleId))
					    			.addQueryParam("contractName", contractName)
					    			.addQueryParam("contSlNo",contSlNo)
					    			.addQueryParam("sameThread", String.valueOf(sameThread))
					    			.addQueryParam("multiPage", String.valueOf(multiPage))
					    			.addQueryParam("req", "1723")
					    			.addQueryParam("folderPath", filePath)
					    			.addQueryParam("userid", userId)
					    			.addFormParam("password", pwd)
					    			.addQueryParam("orgId", "1")
					    			.addQueryParam("defaultLogin", "ok")
					    			.execute();
					    	
					    	System.out.println("Function called And Cursor Return-------------------------------------------------->");		    	
					    	DataOutputStream wr = new DataOutputStream(new OutputStream() {
					    		@Override
					    		public void write(int b) throws IOException {
					    			
					    		}
					    		});
				    		wr.writeBytes(future.toString());
				    		wr.flush();
				    		wr.close();
										 
					    	// future.get blocks until the service replies; body lines are joined
					    	// with no line breaks.
					    	BufferedReader in = new BufferedReader(new InputStreamReader(((Response) future.get()).getResponseBodyAsStream()));
					    	StringBuffer response = new StringBuffer();
					    	String inputLine;
					    	while ((inputLine = in.readLine()) != null) {
					    		response.append(inputLine);
					    	}
					    	in.close();
			                // Blocks until the parsing service replies. The client is always closed
			                // once the request is done.
			                Response r = (Response) future.get();
		                    if (r.getResponseBody() != null) {
		                    		asyncClient.close();
		                    }
		                   
			} catch (IOException | InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
   			catch(Exception e){
				System.out.println("Not handled by child-------------->"+e.toString());
			}
   			finally {
   				if(asyncClient != null && !asyncClient.isClosed()){
   					asyncClient.close();
   				}
   			}
	    }
	    
	    /**
	     * The date comes from availData on insert and from newRecentData on edit, parsed as
	     * MM-dd-yyyy. The base is found by matching baseContractId to a non-trashed base's
	     * contractIdno, and its dates are overwritten only when the new date is strictly later, so
	     * the base expiry is never moved earlier. If no base matches, the null result throws and
	     * the error is printed.
	     */
	    private void updateContractExpireDate(BasicDBObject availData,BasicDBObject newRecentData,int mode) {
	    	SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd-yyyy");
	    	try{
	    		BasicDBObject consideredData = new BasicDBObject();
	    		if(mode == IHandler.ON_THREAD_CREATED){
	     			 consideredData = availData;
	     		}else{
	     			 consideredData = newRecentData;
	     		}
	    		Date newExpireDate = dateformat.parse(consideredData.get("contractExpireDate").toString());
	    		DBObject query = new BasicDBObject().append("bundleId", 2032).append("isTrash", false).append("recentData.isBaseContract", "Yes").append("recentData.contractIdno", consideredData.get("baseContractId"));
	    		DBObject baseContract = m_manager.findOne(query, "thread");
	    		BasicDBObject rcntData=(BasicDBObject)baseContract.get("recentData");
	    		String expireDate = rcntData.getString("contractExpireDate");
	    		Date oldExpireDate  = dateformat.parse(expireDate);
	    		
	    		if(newExpireDate.after(oldExpireDate)){
	    			BasicDBObject match = new BasicDBObject("bundleId", 2032).append("isTrash", false).append("recentData.isBaseContract", "Yes").append("recentData.contractIdno", consideredData.get("baseContractId"));
	        		// Both the text date and its ISO form are copied as they are.
	        		BasicDBObject update = new BasicDBObject().append("$set", new BasicDBObject().append("recentData.contractExpireDate", consideredData.get("contractExpireDate")).append("recentData.contractExpireDateISODate", consideredData.get("contractExpireDateISODate")));
	    	    	System.out.println("\n\n\n contractExpireDate Update Status -------->"+m_manager.update(match, update,"thread"));
	    		}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	
		}

		/**
		 * Copies the base's identifying fields onto every non-trashed amendment linked to it. Both
		 * baseContractId and contractIdno on each amendment are set to the base's contractIdno.
		 * Returns the manager's update status.
		 */
		public boolean updateAmendments(BasicDBObject availData,BasicDBObject newRecentData){

	     		// Amendments are linked by baseContractThreadId equal to the base's bramezoUID. The
	     		// multi flag (true) updates every match.
	     		BasicDBObject match = new BasicDBObject("bundleId", 2032).append("isTrash", false).append("recentData.isBaseContract", "No").append("recentData.baseContractThreadId", newRecentData.get("bramezoUID"));
		        BasicDBObject update = new BasicDBObject().append("$set",new BasicDBObject()
		                .append("recentData.baseContractId",newRecentData.get("contractIdno"))
		                .append("recentData.contractIdno",newRecentData.get("contractIdno"))
		                .append("recentData.contractedEntity",newRecentData.get("contractedEntity"))
		                .append("recentData.contractName",newRecentData.get("contractName"))
		                .append("recentData.contLineOfBusiness",newRecentData.get("contLineOfBusiness"))
		                .append("recentData.contState",newRecentData.get("contState"))
		                .append("recentData.region",newRecentData.get("region")));
		        boolean status = m_manager.update(match, update,false,true,"thread");
		        return status;
	        
	    	}
	    
	   /**
	    * Soft-deletes linked amendments by setting isTrash to true and stamping modifiedOn;
	    * amendments already in trash do not match and keep their earlier timestamp.
	    */
	   public boolean removeAmendment(int parentId){
	    	boolean status = false;
	    	BasicDBObject match = new BasicDBObject("bundleId", 2032).append("isTrash", false).append("recentData.isBaseContract", "No").append("recentData.baseContractThreadId", parentId);
		    DBObject update = new BasicDBObject().append("$set",new BasicDBObject()
		                .append("isTrash", true).append("modifiedOn",new Date()));
		    status = m_manager.update(match, update,false,true,"thread");
	        return status;
	    }
	    
}

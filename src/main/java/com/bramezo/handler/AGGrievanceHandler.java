/*
 * On a first reply to a child thread, updates the reply's parent thread and related threads in the
 * "thread" collection. It sets the replying bundle's isCompleted in the parent's
 * configData.childThreads and resets isCompleted to false on every later entry. Depending on the
 * bundle, it prepares a reviewer-comment $set for one of the parent's bundle 6130 task threads,
 * chosen by taskType. Bundles 6121 and 6124 make extra writes: a closing status on a sibling
 * thread, or regulatory due dates from addDaysForNormalWithISO on the parent and its native task.
 * The task update always runs before the parent's final write.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class AGGrievanceHandler implements IHandler
{
    MongoDBManager m_manager = MongoDBManager.getInstance();

    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception
    {
        BasicDBObject updateObj, recentData;
        int bundleId = data.getInt("bundleId");
        recentData = (BasicDBObject) data.get("newRecentData");
        // A payload without newRecentData skips all database work and is only logged in the else
        // branch.
        if(recentData != null){
	        int parentId = Integer.parseInt(recentData.getString("parentId"));
	        BasicDBObject parentData = m_manager.findOne(new BasicDBObject("id", parentId).append("isTrash",false), "thread");
	        BasicDBObject parentConfigData = (BasicDBObject) parentData.get("configData");
	        BasicDBObject parentRecentData = (BasicDBObject) parentData.get("recentData");
	        BasicDBList childThreads = (BasicDBList) parentConfigData.get("childThreads");
	        BasicDBObject configChildObj = new BasicDBObject();
	        
	        if (mode == IHandler.ON_FIRST_REPLY)
	        {
	            // The flag marks entries after the replying bundle, so each of those is reset to
	            // not completed. Entries before it are left unchanged.
	            Boolean isbundleFound = false;
	            for (int i = 0; i < childThreads.size(); i++)
	            {
	                configChildObj = (BasicDBObject) childThreads.get(i);
	                if (bundleId == Integer.parseInt(configChildObj.getString("bundleId")))
	                {
	                    configChildObj.append("isCompleted", recentData.getBoolean("isCompleted"));
	                    childThreads.set(i, configChildObj);
	                    isbundleFound = true;
	                }
	                else if (isbundleFound)
	                {
	                    configChildObj.append("isCompleted", false);
	                    childThreads.set(i, configChildObj);
	                }
	            }
	            updateObj = new BasicDBObject("configData.childThreads", childThreads);
	            BasicDBObject updateTaskObj = new BasicDBObject();
				// This is the base filter for the parent's bundle 6130 task threads. Each branch
				// below appends a taskType, so the update reaches only tasks of that type.
				BasicDBObject matchCond = new BasicDBObject("bundleId", 6130).append("recentData.parentThreadId", parentId).append("isTrash", false);
				
	            if (bundleId == 6123)
	            {
	                // The issue description is read from the key spelled exactly as here.
	                updateTaskObj = new BasicDBObject("$set", new BasicDBObject("recentData.description", recentData.getString("descriptionOfTheIsssue")).append("recentData.reviewerComment", recentData.getString("reviewerComment")));
	                matchCond.append("recentData.taskType", "Good Cause Approval");
	            }
	            else if (bundleId == 6105)
	            {
	                updateTaskObj = new BasicDBObject("$set", new BasicDBObject("recentData.reviewerComment", recentData.getString("medicalReviewerComment")));
	                matchCond.append("recentData.taskType", "Medical Review");
	            }
	            else if (bundleId == 6125)
	            {
	                updateTaskObj = new BasicDBObject("$set", new BasicDBObject("recentData.reviewerComment", recentData.getString("nonMedicalReviewerComment")));
	                matchCond.append("recentData.taskType", "Non-Medical Review");
	            }
	            else if (bundleId == 6121)
	            {

	                updateTaskObj = new BasicDBObject("$set", new BasicDBObject("recentData.reviewerComment", recentData.getString("caseExtensionComment")));
	                matchCond.append("recentData.taskType", "Case Extension Approval");
	                // A non-empty expedite comment goes to the Expedite Request task in its own
	                // update, separate from the Case Extension task update prepared above. The
	                // list itself, not a string, is stored as reviewerComment.
	                if (!recentData.get("expediteRequestComment").equals(new BasicDBList()))
	                {
	                	
	                	BasicDBObject specialMatchCond = new BasicDBObject("bundleId", 6130).append("recentData.parentThreadId", parentId).append("isTrash", false).append("recentData.taskType", "Expedite Request");
	                	BasicDBObject specialUpdateTaskObj = new BasicDBObject("$set", new BasicDBObject("recentData.reviewerComment", recentData.get("expediteRequestComment")));
	                	m_manager.update(specialMatchCond, specialUpdateTaskObj, "thread");
	                	
	                }
	                
					// The full validComplaint list joins the same $set as childThreads, so the
					// parent receives both in the single write at the end.
					updateObj.append("recentData.isThisvalidComplaint", recentData.get("validComplaint"));
					BasicDBObject childBundleThreadDetails = (BasicDBObject) parentConfigData.get("childBundleThreadDetails");
					// The first list element chooses the closing outcome. For example, "Dismiss
					// Complaint-Untimely Filing" gives Dismissal with "Untimely filing". Any
					// unmatched value gives Closure with an empty dismissalReason.
					String validComplaint = (String) ((BasicDBList) recentData.get("validComplaint")).get(0);
					BasicDBObject updateCaseClosing = new BasicDBObject();
					if(validComplaint.equalsIgnoreCase("Dismiss Complaint-No Valid Rep. Documentation")) {
						updateCaseClosing = new BasicDBObject("recentData.caseFinalResolutionStatus", "Dismissal").append("recentData.dismissalReason", "No AOR Form");
					}else if(validComplaint.equalsIgnoreCase("Dismiss Complaint-Untimely Filing")) {
						updateCaseClosing = new BasicDBObject("recentData.caseFinalResolutionStatus", "Dismissal").append("recentData.dismissalReason", "Untimely filing");
					}else {
							updateCaseClosing = new BasicDBObject("recentData.caseFinalResolutionStatus", "Closure").append("recentData.dismissalReason", "");
					}
						// The sibling's id is read from childBundleThreadDetails under key "6106".
						m_manager.update(new BasicDBObject("id",childBundleThreadDetails.getInt("6106")), new BasicDBObject("$set", updateCaseClosing),
								"thread");
	            }
	            else if (bundleId == 6122)
	            {
	                updateTaskObj = new BasicDBObject("$set", new BasicDBObject("recentData.reviewerComment", recentData.getString("internalAuditComment")));
	                matchCond.append("recentData.taskType", "Internal Audit");
	            }else if(bundleId == 6124) {
					String documentreceivedDateTime = recentData.getString("documentreceivedDateTime");
	            	String istheRepresentationValid = recentData.getString("istheRepresentationValid");
	            	// Due dates are recomputed only when the representation is "Yes" (ignoring
	            	// case) and a non-empty receipt date is present. Otherwise this bundle writes
	            	// nothing beyond the common updates.
	            	if(istheRepresentationValid.equalsIgnoreCase("Yes") && documentreceivedDateTime!=null && !documentreceivedDateTime.equals("")) {
	            		String caseType = parentRecentData.getString("caseType");
	            		BasicDBObject datesObj = new BasicDBObject();
	            		BasicDBObject updateParentObj = new BasicDBObject();
	            		// The parent is read a second time, projecting only
	            		// recentData.nativeTaskId, to find the id of the native task thread that
	            		// receives the due date.
	            		BasicDBObject parentDBObj = m_manager.findOne(new BasicDBObject().append("id", parentId), new BasicDBObject().append("recentData.nativeTaskId", 1).append("_id", 0),"thread");
	            		BasicDBObject rcntData = (BasicDBObject)parentDBObj.get("recentData");
	            		int nativeTaskId = rcntData.getInt("nativeTaskId");
						// A "Standard Grievance" case gets the receipt date plus 30 days. Any
						// other caseType, including a missing one, gets the receipt date plus 1
						// day.
						if (caseType.equalsIgnoreCase("Standard Grievance")) {
							datesObj = addDaysForNormalWithISO(documentreceivedDateTime, 30);
							updateParentObj = new BasicDBObject("recentData.regulatoryDuedateWizard", datesObj.getString("simple")).append("recentData.regulatoryDuedateWizardISODate", datesObj.getString("iso"));
							BasicDBObject updateNativeTaskObj = new BasicDBObject("recentData.regulatoryDuedateWizard", datesObj.getString("simple")).append("recentData.dueDateISODate", datesObj.getString("iso")).append("recentData.dueDate", datesObj.getString("simple"));
							// The "iso" key is present only when addDaysForNormalWithISO parsed
							// the date. A parse failure returns an empty object, so no date fields
							// are written.
							if (datesObj.containsField("iso"))
							m_manager.update(new BasicDBObject().append("id", nativeTaskId),new BasicDBObject().append("$set",updateNativeTaskObj), true, "thread");
						}else {
							datesObj = addDaysForNormalWithISO(documentreceivedDateTime, 1);
							updateParentObj = new BasicDBObject("recentData.regulatoryDuedateWizard", datesObj.getString("simple")).append("recentData.regulatoryDuedateWizardISODate", datesObj.getString("iso"));
							BasicDBObject updateNativeTaskObj = new BasicDBObject("recentData.regulatoryDuedateWizard", datesObj.getString("simple")).append("recentData.dueDateISODate", datesObj.getString("iso")).append("recentData.dueDate", datesObj.getString("simple"));
							if (datesObj.containsField("iso"))
							m_manager.update(new BasicDBObject().append("id", nativeTaskId),new BasicDBObject().append("$set",updateNativeTaskObj), true, "thread");
						}
						
						// This parent write matches on id alone, with no isTrash filter, and is
						// separate from the $set of childThreads below.
						if (datesObj.containsField("iso"))
						m_manager.update(new BasicDBObject().append("id", parentId),new BasicDBObject().append("$set",updateParentObj), true, "thread");
	            	}
	            }

	            // The task update is skipped when no branch filled updateTaskObj, which is checked
	            // by comparing it with a fresh empty object.
	            if (!updateTaskObj.equals(new BasicDBObject())) {
	                m_manager.update(matchCond, updateTaskObj, "thread");
	            }
	            m_manager.update(new BasicDBObject("id", parentId).append("isTrash",false), new BasicDBObject("$set", updateObj), "thread");
	        }
        }else{
        	// Only the incomplete payload is printed; there is no database call and no exception.
        	System.out.println("AGGrievanceHandler ************* INCOMPLETE"
					+ "" + " " + " DATA : " + data);
        }
    }
    /**
     * Parses date with the pattern below and adds days as calendar days. It returns "simple", a
     * GMT string from Date.toGMTString, and "iso", an ISO 8601 string with milliseconds and
     * offset. On any failure it prints the stack trace and returns an empty object, which callers
     * detect through the missing "iso" key.
     */
    public BasicDBObject addDaysForNormalWithISO(String date, int days){
    	BasicDBObject dateObj = new BasicDBObject();
    	// The pattern expects a form like a weekday name, day, month name, year, time and zone,
    	// with names read in the default locale.
    	SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
        SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        // The ISO offset comes from the zone looked up by this ID; TimeZone.getTimeZone falls back
        // to GMT for an ID it does not recognize.
        sdfIsoFormat.setTimeZone(TimeZone.getTimeZone("USA"));
        Calendar c = Calendar.getInstance();
        try
        {
            c.setTime(sdf.parse(date));
            // Adding to Calendar.DATE rolls over month and year boundaries, so a day near the end
            // of a month plus 30 lands in a later month.
            c.add(Calendar.DATE, days);
            String newConvertedDate = sdf.format(c.getTime());
            // Formatting and re-parsing keeps only second precision. toGMTString then renders the
            // instant in GMT, whatever zone the input named.
            String newDate = sdf.parse(newConvertedDate).toGMTString();
            
            String newISODate = sdfIsoFormat.format(c.getTime());
            
            dateObj.append("simple", newDate);
            dateObj.append("iso", newISODate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return dateObj;
    }
}

/*
 * Reassigns cases, incidents and tasks to a new user and reports which ones were moved. Each
 * public entry point reads a "data" document from the ActionEvent, sends each item to a private
 * transfer method, and writes a JSON summary to the event's writer. Every transfer works the same
 * way: it builds a partial "recentData" update, sets five parameters on the shared event, and
 * saves through MessagingManager.isSaveThreadReplyDataModified. After a case save succeeds, the
 * case transfers also move the child tasks and notifications found through
 * "recentData.parentThreadId". Because every save reuses the same event, each call must set all
 * five parameters itself, immediately before saving.
 */
package com.bramezo.customLanding.Ang;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.manager.MessagingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ListIterator;
import java.util.TimeZone;

/**
 * <p>
 * Class File to reassign Cases and tasks
 * </p>
 */
public class CaseAndTaskReAssignment extends ServiceManager {

	/**
	 * Shared instance used by the case transfers (generic, QIO, CTM, EA); the incident, task and
	 * notification updates each create their own local MessagingManager instead.
	 */
	MessagingManager messagingManager = new MessagingManager();
	
	/**
	 * @throws Exception
	 * 
	 */
	public CaseAndTaskReAssignment() throws Exception
	{  
		// Only the superclass setup runs here; any exception it raises reaches whoever creates
		// this handler.
		super();
		
	}
		
	/**
	 * This method calls all the functions to transfer all selected cases to the new user
	 * 
	 * @param ActionEvent
	 */
	public void reAssignCase(ActionEvent event) 
	{	
		// The false value is never sent: on any exception the catch below only prints the stack
		// trace, so the client receives no body at all.
		BasicDBObject responseObject = new BasicDBObject().append("success", false);
		
		/* Declaring the list to bind and store the ids of successfully transferred cases */
		BasicDBList transferredCases = new BasicDBList();
		// Incident IDs and task names are kept apart from case IDs so the client can tell the
		// three kinds apart in the response.
		BasicDBList transferredIncidents = new BasicDBList();
		BasicDBList transferredTasks = new BasicDBList();

		try 
		{
		     /* Retrieving the input parameters from the UI */
			BasicDBObject data = event.getBasicDBObject("data");
			// A missing or non-list "casesToTransfer" throws here or at the loop; the outer catch
			// ends the request and writes nothing.
			BasicDBList casesToTransfer = (BasicDBList) data.get("casesToTransfer");
			BasicDBObject assignToObj = (BasicDBObject) data.get("assignTo");
	
			// Each transfer method catches its own exceptions and returns an empty document, which
			// counts as "not transferred". An exception thrown directly in this loop, for example
			// from getInt or a cast, stops the remaining items and skips the response.
			for (Object c : casesToTransfer) 
			{
				BasicDBObject caseInfo = (BasicDBObject) c;
				BasicDBObject result = new BasicDBObject();
				BasicDBObject resultData = new BasicDBObject();
				
				// getInt requires "bundleId" to be present and numeric. The value picks which
				// transfer method runs and which key from the saved record's recentData is
				// reported back.
				switch (caseInfo.getInt("bundleId")) {
				// if CTM case then transfer via CTM node
				case 1701:
					result = transferCTMCase(caseInfo, assignToObj, event);
					// A result with no "data" becomes an empty object; getBoolean on a missing key
					// returns false, so the item is silently left out of the lists.
					resultData = result.get("data") != null ? (BasicDBObject) result.get("data") : new BasicDBObject();
					if (resultData.getBoolean("success")) {
						transferredCases.add(((BasicDBObject) resultData.get("recentData")).getString("ctmId"));
					}
					break;
				case 6100:
					// Incidents are tracked in their own list and identified by "incidentId".
					result = transferIncident(caseInfo, assignToObj, event);
					resultData = result.get("data") != null ? (BasicDBObject) result.get("data") : new BasicDBObject();
					if (resultData.getBoolean("success")) {
						transferredIncidents
								.add(((BasicDBObject) resultData.get("recentData")).getString("incidentId"));
					}
					break;
				// These bundle IDs mark the item itself as a task, so its own assignee lists are
				// edited instead of a case's assignment grid.
				case 1790:
				case 6130:
				case 6190:
				case 6290:
				case 6490:
				case 6590:
				case 6690:				 
				case 6790:
					BasicDBObject assignToUserInfo, oldAssigneeInfo;
					
					// Only the first entry of each data set is used. An empty list throws
					// IndexOutOfBoundsException here, outside any inner try, so the whole request
					// stops without a response.
					assignToUserInfo = (BasicDBObject)((BasicDBList)assignToObj.get("taskAssignee_DataSet")).get(0);
					oldAssigneeInfo = (BasicDBObject)((BasicDBList)assignToObj.get("fromTaskAssignee_DataSet")).get(0);
					result = changeTaskAssignee(caseInfo, assignToUserInfo, oldAssigneeInfo, event);
					
					System.out.println("changeTaskAssignee result -->>"+result);
					resultData = result.get("data") != null ? (BasicDBObject) result.get("data") : new BasicDBObject();
					// changeTaskAssignee returns an empty document when the new user is already an
					// assignee, so such tasks are not listed as transferred.
					if (resultData.getBoolean("success")) {
						transferredTasks.add(((BasicDBObject) resultData.get("recentData")).getString("taskName"));
					}
					break;  
				      
				case 7601:
					// QIO cases are reported by "caseId" rather than "aplGrvId".
					result = transferQIOCase(caseInfo, assignToObj, event);
					resultData = result.get("data") != null ? (BasicDBObject) result.get("data") : new BasicDBObject();
					if (resultData.getBoolean("success")) {
						transferredCases.add(((BasicDBObject) resultData.get("recentData")).getString("caseId"));
					}
					break;
				case 6701:
					// EA cases also report "caseId", and they share transferredCases with every
					// other case kind.
					result = transferEACase(caseInfo, assignToObj, event);
					resultData = result.get("data") != null ? (BasicDBObject) result.get("data") : new BasicDBObject();
					if (resultData.getBoolean("success")) {
						transferredCases.add(((BasicDBObject) resultData.get("recentData")).getString("caseId"));
					}
					break;
				// If normal case then transfer it via normal node
				default:
					// Any bundleId not listed above, including unknown ones, goes through the
					// generic case transfer and is reported by "aplGrvId".
					BasicDBObject caseResult = transferCase(caseInfo, assignToObj, event);
					BasicDBObject caseResultData = caseResult.get("data") != null ? (BasicDBObject) caseResult.get("data") : new BasicDBObject();
					if (caseResultData.getBoolean("success")) {
						transferredCases.add(((BasicDBObject) caseResultData.get("recentData")).getString("aplGrvId"));
					}
					break;
				}
			}
			/*
			 * When transfer is successful then the response object is appended with the
			 * success message and the list of cases to which the new user is assigned
			 */
			responseObject.append("success", true).append("transferredCases", transferredCases)
			.append("transferredIncidents", transferredIncidents)
			.append("transferredTasks", transferredTasks);

			/* Writing the output JSON document to the response writer */
			System.out.println("reAssignCase responseObject"+responseObject);
			// For example, one case and one task moved successfully yield success true, a
			// one-element transferredCases, an empty transferredIncidents and a one-element
			// transferredTasks. Failed items simply do not appear.
			event.getWriter().print(responseObject.toString());

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Function added to transfer QIO Cases.
	 * Updates assignedTo and assignedToFullName parameters for the new ones
	 * @param caseInfo
	 * @param assignToObj
	 * @param event
	 * @return
	 */private BasicDBObject transferQIOCase(BasicDBObject caseInfo, BasicDBObject assignToObj, ActionEvent event) {
		// Stays empty if anything below throws, so the caller sees no "data" and treats the case
		// as not transferred.
		BasicDBObject response = new BasicDBObject();
		try {
	
			System.out.println("caseInfo -->>"+caseInfo);
			System.out.println("assignToObj -->>"+assignToObj);
			// The new assignee is the first entry of "caseAssignee_DataSet", and its userID and
			// userFullName must be present.
			BasicDBObject assignToUserInfo = (BasicDBObject)((BasicDBList)assignToObj.get("caseAssignee_DataSet")).get(0);
			
			// Only the two assignee fields change. Unlike the other case transfers, no
			// assignment-grid row is added and no tasks or notifications are touched.
			BasicDBObject updateObj = new BasicDBObject("recentData", new BasicDBObject("assignedTo", assignToUserInfo.getString("userID"))
							.append("assignedToFullName", assignToUserInfo.getString("userFullName")));
			
			
			// These five parameters are overwritten on the shared event for every save. Omitting
			// one would let a value left over from the previous item's save leak into this one.
			event.setParameter("partialThreadUpdate", "true");
			event.setParameter("data", updateObj.toString());
			event.setParameter("bundleId", caseInfo.getString("bundleId"));
			event.setParameter("threadId", caseInfo.getString("id"));                                                                                        
			event.setParameter("templateId", caseInfo.getString("templateId"));		
			
			// The returned document is what callers inspect under "data.success" and
			// "data.recentData".
			response = messagingManager.isSaveThreadReplyDataModified(event);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return response;
	}
	
	
	/**
	 * Follows the same steps as transferCase (grid row, save, then tasks and notifications),
	 * except that the child task bundle is always 1790.
	 */
	private BasicDBObject transferCTMCase(BasicDBObject caseInfo, BasicDBObject assignToObj, ActionEvent event) {
		BasicDBObject response = new BasicDBObject();
		try {

			System.out.println("caseInfo -->>"+caseInfo);
			System.out.println("assignToObj -->>"+assignToObj);
			
			// The numeric id is kept for the later parentThreadId queries, which match on this int
			// value.
			int caseId = caseInfo.getInt("id");
			// caseAssignee_DataSet
			
			BasicDBObject assignToUserInfo = (BasicDBObject)((BasicDBList)assignToObj.get("caseAssignee_DataSet")).get(0);
			
			BasicDBObject caseRecentData = (BasicDBObject) caseInfo.get("recentData");
			BasicDBList caseAssignmentGrid = (BasicDBList) caseRecentData.get("caseAssignmentGrid");
			// The last grid row describes the current assignee. Its newUserRole, newUserId,
			// newUserFullName and newUserEmailId are later matched against tasks and
			// notifications. An empty grid throws here, and the catch returns an empty response.
			BasicDBObject oldAssigneeInfo = (BasicDBObject) caseAssignmentGrid.get(caseAssignmentGrid.size() - 1);
			
			
			// Two timestamp strings go on the new grid row: a readable one pinned to GMT and an
			// ISO-8601 one with a numeric offset.
			SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			sdfIsoFormat.setTimeZone(TimeZone.getTimeZone("USA"));
			
			// Looks up the new user's non-trashed profile thread (bundle 7100) by userID in order
			// to read their role.
			BasicDBObject newUserData = m_mongoMgr.findOne(
					new BasicDBObject().append("bundleId", 7100)
					.append("isTrash", false)
					.append("recentData.userID", assignToUserInfo.getString("userID")), "thread");
			// If the profile has no "id" field, the role list is empty and the grid row gets "" as
			// the role. Otherwise only the first role is kept.
			BasicDBList newUserRole =  (BasicDBList)(newUserData.containsField("id")? ((BasicDBObject) newUserData.get("recentData")).get("orgHierarchyUserRole"):new BasicDBList());
		
			// slNo continues the grid's numbering: a grid of 3 rows gets a new row with slNo 4.
			// Missing current status, user ID or name fall back to "".
			BasicDBObject newAssigneeObj = new BasicDBObject()
					.append("slNo", caseAssignmentGrid.size() + 1)
					.append("currentStatus", caseRecentData.containsField("assignmentStatus")? caseRecentData.get("assignmentStatus") : "")
					.append("currentUserId", caseRecentData.containsField("bookedBy")? caseRecentData.getString("bookedBy") : "")
					.append("currentUserFullName", caseRecentData.containsField("bookedByFullName")? caseRecentData.getString("bookedByFullName") : "")
					.append("currentUserRole", oldAssigneeInfo.getString("newUserRole"))
					.append("newStatus", caseRecentData.get("assignmentStatus"))
					.append("newUserId", assignToUserInfo.getString("userID"))
					.append("newUserFullName", assignToUserInfo.getString("userFullName"))
					.append("newUserRole", newUserRole.size() > 0 ? newUserRole.get(0): "")
					.append("newUserEmailId", assignToUserInfo.getString("userEmailId"))
					.append("currentDateTime", sdf.format(new Date()))
					.append("currentDateTimeISODate", sdfIsoFormat.format(new Date()));
			
			// Appends to the list inside caseInfo itself, so the caller's copy of the case now
			// includes the new row. The full grid is then sent, not just the new row.
			caseAssignmentGrid.add(newAssigneeObj);
			
			BasicDBObject updateObj = new BasicDBObject("recentData", 
					new BasicDBObject("caseAssignmentGrid", caseAssignmentGrid)
							.append("bookedBy", assignToUserInfo.getString("userID"))
							.append("bookedByFullName", assignToUserInfo.getString("userFullName")));
			
			event.setParameter("partialThreadUpdate", "true");
			event.setParameter("data", updateObj.toString());
			event.setParameter("bundleId", caseInfo.getString("bundleId"));
			event.setParameter("threadId", caseInfo.getString("id"));                                                                                        
			event.setParameter("templateId", caseInfo.getString("templateId"));		
			
			response = messagingManager.isSaveThreadReplyDataModified(event);
			
			
			// A response without "data" throws here; the catch still returns the response, and in
			// that case tasks and notifications are not updated.
			if(((BasicDBObject)response.get("data")).getBoolean("success")) {
				
				System.out.println("Task reassigned successfully.");
				// fetching and modifying the tasks
				int taskBundleId = 1790;
		
				
				if (taskBundleId != 0) {
					BasicDBObject taskQuery = new BasicDBObject("bundleId", taskBundleId).append("recentData.parentThreadId", caseId);
					// Each child task is saved on its own, and the results are ignored, so a
					// failed task update does not change the case's reported success.
					BasicDBList allTasks = m_mongoMgr.find(taskQuery, "thread", event.getSession());
					if (allTasks.size() > 0) {
						for (Object t : allTasks) {
							BasicDBObject currentTask = (BasicDBObject) t;
							changeTaskOwnership(currentTask, assignToUserInfo, oldAssigneeInfo, event);
						}
					}
				}
				// Notifications are updated only after all tasks have been processed, and only
				// when the case save succeeded.
				changeNotificationOwnership(caseId, oldAssigneeInfo, assignToUserInfo, event);
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Identical to transferCTMCase except for the child task bundle, which is 6790 here.
	 */
	private BasicDBObject transferEACase(BasicDBObject caseInfo, BasicDBObject assignToObj, ActionEvent event) {
		BasicDBObject response = new BasicDBObject();
		try {

			System.out.println("caseInfo -->>"+caseInfo);
			System.out.println("assignToObj -->>"+assignToObj);
			
			int caseId = caseInfo.getInt("id");
			// caseAssignee_DataSet
			
			BasicDBObject assignToUserInfo = (BasicDBObject)((BasicDBList)assignToObj.get("caseAssignee_DataSet")).get(0);
			
			BasicDBObject caseRecentData = (BasicDBObject) caseInfo.get("recentData");
			BasicDBList caseAssignmentGrid = (BasicDBList) caseRecentData.get("caseAssignmentGrid");
			BasicDBObject oldAssigneeInfo = (BasicDBObject) caseAssignmentGrid.get(caseAssignmentGrid.size() - 1);
			
			
			SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			sdfIsoFormat.setTimeZone(TimeZone.getTimeZone("USA"));
			
			BasicDBObject newUserData = m_mongoMgr.findOne(
					new BasicDBObject().append("bundleId", 7100)
					.append("isTrash", false)
					.append("recentData.userID", assignToUserInfo.getString("userID")), "thread");
			BasicDBList newUserRole =  (BasicDBList)(newUserData.containsField("id")? ((BasicDBObject) newUserData.get("recentData")).get("orgHierarchyUserRole"):new BasicDBList());
		
			BasicDBObject newAssigneeObj = new BasicDBObject()
					.append("slNo", caseAssignmentGrid.size() + 1)
					.append("currentStatus", caseRecentData.containsField("assignmentStatus")? caseRecentData.get("assignmentStatus") : "")
					.append("currentUserId", caseRecentData.containsField("bookedBy")? caseRecentData.getString("bookedBy") : "")
					.append("currentUserFullName", caseRecentData.containsField("bookedByFullName")? caseRecentData.getString("bookedByFullName") : "")
					.append("currentUserRole", oldAssigneeInfo.getString("newUserRole"))
					.append("newStatus", caseRecentData.get("assignmentStatus"))
					.append("newUserId", assignToUserInfo.getString("userID"))
					.append("newUserFullName", assignToUserInfo.getString("userFullName"))
					.append("newUserRole", newUserRole.size() > 0 ? newUserRole.get(0): "")
					.append("newUserEmailId", assignToUserInfo.getString("userEmailId"))
					.append("currentDateTime", sdf.format(new Date()))
					.append("currentDateTimeISODate", sdfIsoFormat.format(new Date()));
			
			caseAssignmentGrid.add(newAssigneeObj);
			
			BasicDBObject updateObj = new BasicDBObject("recentData", 
					new BasicDBObject("caseAssignmentGrid", caseAssignmentGrid)
							.append("bookedBy", assignToUserInfo.getString("userID"))
							.append("bookedByFullName", assignToUserInfo.getString("userFullName")));
			
			event.setParameter("partialThreadUpdate", "true");
			event.setParameter("data", updateObj.toString());
			event.setParameter("bundleId", caseInfo.getString("bundleId"));
			event.setParameter("threadId", caseInfo.getString("id"));                                                                                        
			event.setParameter("templateId", caseInfo.getString("templateId"));		
			
			response = messagingManager.isSaveThreadReplyDataModified(event);
			
			
			if(((BasicDBObject)response.get("data")).getBoolean("success")) {
				
				System.out.println("Task reassigned successfully.");
				// fetching and modifying the tasks
				int taskBundleId = 6790;
		
				
				if (taskBundleId != 0) {
					BasicDBObject taskQuery = new BasicDBObject("bundleId", taskBundleId).append("recentData.parentThreadId", caseId);
					BasicDBList allTasks = m_mongoMgr.find(taskQuery, "thread", event.getSession());
					if (allTasks.size() > 0) {
						for (Object t : allTasks) {
							BasicDBObject currentTask = (BasicDBObject) t;
							changeTaskOwnership(currentTask, assignToUserInfo, oldAssigneeInfo, event);
						}
					}
				}
				changeNotificationOwnership(caseId, oldAssigneeInfo, assignToUserInfo, event);
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Sends every item through the generic transferCase, whatever its bundleId, and reports only
	 * "transferredCases".
	 */
	public void reAssignCaseOnly(ActionEvent event) {
		BasicDBObject responseObject = new BasicDBObject().append("success", false);
		
		/* Declaring the list to bind and store the ids of successfully transferred cases */
		BasicDBList transferredCases = new BasicDBList();

		try 
		{
		     /* Retrieving the input parameters from the UI */
			BasicDBObject data = event.getBasicDBObject("data");
			BasicDBList casesToTransfer = (BasicDBList) data.get("casesToTransfer");
			BasicDBObject assignToObj = (BasicDBObject) data.get("assignTo");
	
			for (Object c : casesToTransfer) 
			{
				BasicDBObject caseInfo = (BasicDBObject) c;
				BasicDBObject result = transferCase(caseInfo, assignToObj, event);
				BasicDBObject resultData = result.get("data") != null ? (BasicDBObject) result.get("data") : new BasicDBObject();
				if (resultData.getBoolean("success")) {
					// Only successful saves are recorded, using the saved record's "aplGrvId".
					transferredCases.add(((BasicDBObject) resultData.get("recentData")).getString("aplGrvId"));
				}
				
			}
			
			System.out.println("reAssignCase responseObject"+responseObject);
			/*
			 * When transfer is successful then the response object is appended with the
			 * success message and the list of cases to which the new user is assigned
			 */
			responseObject.append("success", true).append("transferredCases",
					transferredCases);

			/* Writing the output JSON document to the response writer */
			event.getWriter().print(responseObject.toString());

		} catch (Exception ex)
		{
			// As in reAssignCase, an exception here leaves the client without a response body.
			ex.printStackTrace();
		}
	}
	
	/**
	 * this method calls all the functions to transfer all seleccted incidents to the new user
	 * 
	 * @param ActionEvent
	 * @throws IOException
	 */
	@SuppressWarnings("null")
	public void reAssignIncident(ActionEvent event) throws IOException {
		// The IOException in the signature never escapes, because the whole body sits inside a
		// catch of Exception.
		BasicDBObject responseObject = new BasicDBObject().append("success", false);
		/* Declaring the list to bind and store the ids of successfully transferred incidents */
		BasicDBList transferredIncidents = new BasicDBList();
		
		try {
			// Retrieving the input parameters from the UI
			
			BasicDBObject data = event.getBasicDBObject("data");
			// Incidents are read from "incidentsToTransfer", a different key from the case entry
			// points.
			BasicDBList incidentsToTransfer = (BasicDBList) data.get("incidentsToTransfer");
			BasicDBObject  assignToObj = (BasicDBObject) data.get("assignTo");
			
			for (Object inc : incidentsToTransfer) {
				
			// getting the request object to change the incident owner and the current user to transfer to
			 
			BasicDBObject incInfo = (BasicDBObject) inc;
			// An item that fails inside transferIncident returns an empty document and is simply
			// omitted from the list.
			BasicDBObject result = transferIncident(incInfo, assignToObj , event);
			BasicDBObject resultData = result.get("data") != null ? (BasicDBObject) result.get("data") : new BasicDBObject();
			if (resultData.getBoolean("success")) {
				transferredIncidents.add(((BasicDBObject) resultData.get("recentData")).getString("incidentId"));
			}
			
			}
				System.out.println("reAssignIncident responseObject"+responseObject);
				// when the transfer is successful then the response object is appended with the success mesage and 
				// the list of incident to which the new user is assigned
				
				responseObject.append("success", true).append("transferredIncidents", transferredIncidents);

				//writing the output JSON document to the response writer
				
				event.getWriter().print(responseObject.toString());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}


	/**
	 * this function transfers a single incident to the new owner and returns the save response
	 * 
	 * @param incInfo
	 * @param assignToObj
	 * @param event
	 * @return response
	 */
	private BasicDBObject transferIncident( BasicDBObject incInfo, BasicDBObject assignToObj, ActionEvent event) {
		// The update sets only the owner fields and a notification flag. Incidents have no
		// assignment grid or child tasks here.
		BasicDBObject response = new BasicDBObject();
		
		try {
			
		// This local instance shadows the class field, so this save uses its own MessagingManager.
		MessagingManager messagingManager = new MessagingManager();
		// The new owner comes from "caseAssignee_DataSet", the same key the case transfers use.
		BasicDBObject assignToUserInfo = (BasicDBObject)((BasicDBList)assignToObj.get("caseAssignee_DataSet")).get(0);
			
		BasicDBObject updateObj = new BasicDBObject();
		updateObj.append("incidentOwner", assignToUserInfo.getString("userID"))
		.append("incidentOwnerFullName", assignToUserInfo.getString("userFullName"));
		// In this class, "forceStopNotification" is set on incident and task updates but never on
		// case updates.
		updateObj.append("forceStopNotification", true);
		
		System.out.println("updateObj for incident --->>>"+updateObj);
		
		event.setParameter("partialThreadUpdate", "true");
		// The update is wrapped under "recentData", the shape the partial thread update receives
		// from every method here.
		event.setParameter("data", new BasicDBObject("recentData", updateObj).toString());
		event.setParameter("bundleId", incInfo.getString("bundleId"));
		event.setParameter("threadId", incInfo.getString("id"));  
		event.setParameter("templateId", incInfo.getString("templateId"));
		
		response = messagingManager.isSaveThreadReplyDataModified(event);	
	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return response;
	}
	

	/**
	 * Adds a row to the case's assignment grid, saves the new booking, then moves the case's tasks
	 * and notifications. Which task bundle to search depends on boxId.
	 */
	private BasicDBObject transferCase(BasicDBObject caseInfo, BasicDBObject assignToObj, ActionEvent event)
	{ BasicDBObject response = new BasicDBObject();
		try {

			int caseId = caseInfo.getInt("id");
			BasicDBObject caseRecentData = (BasicDBObject) caseInfo.get("recentData");
			
			// Only the first entry of caseAssignee_DataSet is used; an empty list throws and the
			// catch returns an empty response.
			BasicDBObject assignToUserInfo = (BasicDBObject)((BasicDBList)assignToObj.get("caseAssignee_DataSet")).get(0);
			
			BasicDBList caseAssignmentGrid = (BasicDBList) caseRecentData.get("caseAssignmentGrid");
			// The previous assignee is taken from the last grid row, not from bookedBy. Tasks and
			// notifications are later matched against that row's "new" fields.
			BasicDBObject oldAssigneeInfo = (BasicDBObject) caseAssignmentGrid.get(caseAssignmentGrid.size() - 1);
			
			SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat sdfIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			sdfIsoFormat.setTimeZone(TimeZone.getTimeZone("USA"));
			
			
			BasicDBObject newUserData = m_mongoMgr.findOne(
					new BasicDBObject().append("bundleId", 7100)
					.append("isTrash", false)
					.append("recentData.userID", assignToUserInfo.getString("userID")), "thread");
			BasicDBList newUserRole =  (BasicDBList)(newUserData.containsField("id")? ((BasicDBObject) newUserData.get("recentData")).get("orgHierarchyUserRole"):new BasicDBList());
			
			BasicDBObject newAssigneeObj = new BasicDBObject()
					.append("slNo", caseAssignmentGrid.size() + 1)
					.append("currentStatus", caseRecentData.containsField("assignmentStatus")? caseRecentData.get("assignmentStatus") : "")
					.append("currentUserId", caseRecentData.containsField("bookedBy")? caseRecentData.getString("bookedBy") : "")
					.append("currentUserFullName", caseRecentData.containsField("bookedByFullName")? caseRecentData.getString("bookedByFullName") : "")
					.append("currentUserRole", oldAssigneeInfo.getString("newUserRole"))
					.append("newStatus", caseRecentData.get("assignmentStatus"))
					.append("newUserId", assignToUserInfo.getString("userID"))
					.append("newUserFullName", assignToUserInfo.getString("userFullName"))
					.append("newUserRole", newUserRole.size() > 0 ? newUserRole.get(0): "")
					.append("newUserEmailId", assignToUserInfo.getString("userEmailId"))
					.append("currentDateTime", sdf.format(new Date()))
					.append("currentDateTimeISODate", sdfIsoFormat.format(new Date()));

			// Mutates the list held in caseInfo; the whole grid, including the new row, is written
			// back.
			caseAssignmentGrid.add(newAssigneeObj);

			BasicDBObject updateObj = new BasicDBObject("recentData", 
					new BasicDBObject("caseAssignmentGrid", caseAssignmentGrid)
							.append("bookedBy", assignToUserInfo.getString("userID"))
							.append("bookedByFullName", assignToUserInfo.getString("userFullName")));
			
			event.setParameter("partialThreadUpdate", "true");
			event.setParameter("data", updateObj.toString());
			event.setParameter("bundleId", caseInfo.getString("bundleId"));
			event.setParameter("threadId", caseInfo.getString("id"));                                                                                        
			event.setParameter("templateId", caseInfo.getString("templateId"));		
			
			response = messagingManager.isSaveThreadReplyDataModified(event);
			
			if(((BasicDBObject)response.get("data")).getBoolean("success")) {
				
				System.out.println("Task reassigned successfully.");
				// fetching and modifying the tasks
				int taskBundleId = 0;
				// Maps boxId to a task bundle. For example, boxId 162 gives 6190, so tasks in
				// bundle 6190 with this parentThreadId are reassigned. Any other boxId gives 0,
				// which skips the task step while still updating notifications.
				switch(caseInfo.getInt("boxId")) {
					case 161: 
						taskBundleId = 6130;
						break;
					case 162:
						taskBundleId = 6190;
						break;
					case 163:
						taskBundleId = 6290;
						break;
					case 164:
						taskBundleId = 6390;
						break;
					default:
						taskBundleId = 0;
						break;
				}
				
				if (taskBundleId != 0) {
					BasicDBObject taskQuery = new BasicDBObject("bundleId", taskBundleId).append("recentData.parentThreadId", caseId);
					// The query runs with the request's session, so it sees whatever that session
					// is allowed to find.
					BasicDBList allTasks = m_mongoMgr.find(taskQuery, "thread", event.getSession());
					if (allTasks.size() > 0) {
						for (Object t : allTasks) {
							BasicDBObject currentTask = (BasicDBObject) t;
							changeTaskOwnership(currentTask, assignToUserInfo, oldAssigneeInfo, event);
						}
					}
				}
				// Runs whenever the case save succeeded, even when no task bundle matched.
				changeNotificationOwnership(caseId, oldAssigneeInfo, assignToUserInfo, event);
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return response;
	}

	/**
	 * Has no try of its own. A failure in find reaches the calling transfer's catch after the case
	 * save has already been persisted, and that response is still returned.
	 */
	private void changeNotificationOwnership(int caseId, BasicDBObject oldAssigneeInfo,
			BasicDBObject assignToUserInfo, ActionEvent event) {

		// fetching the notifications associated with the case
		BasicDBObject notificationsQuery = new BasicDBObject("bundleId", 555).append("recentData.parentThreadId",
				caseId);
		// Notifications are threads of bundle 555 whose parentThreadId equals the case's numeric
		// id.
		BasicDBList allNotifications = m_mongoMgr.find(notificationsQuery, "thread", event.getSession());

		if (allNotifications.size() > 0) {
			for (Object n : allNotifications) {
				BasicDBObject currentNotification = (BasicDBObject) n;
				// Executing loop for each notification
				updateNotification(currentNotification, oldAssigneeInfo, assignToUserInfo, event);
			}
		}

	}

	/**
	 * Swaps the sender and the first recipient from the previous assignee's email to the new one,
	 * then saves the result as a partial update.
	 */
	private void updateNotification(BasicDBObject currentNotification, BasicDBObject oldAssigneeInfo,
			BasicDBObject assignToUserInfo, ActionEvent event) {

		try {

			MessagingManager messagingManager = new MessagingManager();
			BasicDBObject recentData = (BasicDBObject) currentNotification.get("recentData");

			BasicDBObject updateObj = new BasicDBObject();
			// changing from for notification once
			if (recentData.getString("from").equals(oldAssigneeInfo.getString("newUserEmailId"))) {
				updateObj.append("from", assignToUserInfo.getString("userEmailId"));
			}

			// changing to for notification once
			if (((BasicDBList) recentData.get("to")).get(0).toString()
					.equals(oldAssigneeInfo.getString("newUserEmailId"))) {
				BasicDBList newToList = new BasicDBList();
				newToList.add(assignToUserInfo.getString("userEmailId"));
				updateObj.append("to", newToList);
			}

			// The save runs even when neither field matched, sending an empty recentData update.
			event.setParameter("partialThreadUpdate", "true");
			event.setParameter("data", new BasicDBObject("recentData", updateObj).toString());
			event.setParameter("bundleId", currentNotification.getString("bundleId"));
			event.setParameter("threadId", currentNotification.getString("id"));    
			event.setParameter("templateId", currentNotification.getString("templateId"));    

			// The save result is discarded; callers get no signal for each notification.
			messagingManager.isSaveThreadReplyDataModified(event);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// method for changing Task Ownership
	private BasicDBObject changeTaskOwnership(BasicDBObject currentTask, BasicDBObject assignToUserInfo,
			BasicDBObject oldAssigneeInfo, ActionEvent event) {

		// Moves one child task from the previous case assignee to the new one. It edits
		// stakeholders, assignees and owner, and matches on the "new" fields of the last grid row.
		BasicDBObject taskTransferResponse = new BasicDBObject();

		try {

			MessagingManager messagingManager = new MessagingManager();
			BasicDBObject recentData = (BasicDBObject) currentTask.get("recentData");

			
			// creating new list instances to make sure data in the list is not mixed
			BasicDBList stakeHolders = new BasicDBList();
			// Fresh lists hold the replacement values, so the task's existing stakeholder lists
			// are never edited in place.
			BasicDBList stakeHolders_DataSet = new BasicDBList();

			BasicDBObject updateObj = new BasicDBObject();
			// changing stake holders fields
			if (((BasicDBList) recentData.get("stakeHolders")).get(0).toString()
					.equals(oldAssigneeInfo.getString("newUserFullName"))) {
				// Only the first stakeholder is compared with the previous assignee's full name.
				// On a match, both stakeholder lists are replaced by a single entry for the new
				// user.
				stakeHolders.add(assignToUserInfo.getString("userFullName"));
				stakeHolders_DataSet.add(assignToUserInfo);
				updateObj.append("stakeHolders", stakeHolders).append("stakeHolders_DataSet", stakeHolders_DataSet);
			}

			// changing task assignee in taskAssignee
			// also checking if the assignee is already assigned to the task
			BasicDBList assignees = (BasicDBList) recentData.get("taskAssignee");
			// If the new user is already an assignee, both assignee lists are left unchanged,
			// which avoids adding the same user twice.
			if (!assignees.contains(assignToUserInfo.getString("userID"))) {
				ListIterator<Object> itr = assignees.listIterator();
				while (itr.hasNext()) {
					String curAssignee = itr.next().toString();
					// Replaces every occurrence in place. For example, [u1, u2] with old newUserId
					// u2 and new userID u3 becomes [u1, u3].
					if (curAssignee.equals(oldAssigneeInfo.getString("newUserId"))) {
						itr.set(assignToUserInfo.getString("userID"));
					}
				}
				updateObj.append("taskAssignee", assignees);
				
				// changing task assignee in taskAssignee_DataSet
				BasicDBList assignee_dataset = (BasicDBList) recentData.get("taskAssignee_DataSet");
				ListIterator<Object> ditr = assignee_dataset.listIterator();
				while (ditr.hasNext()) {
					BasicDBObject curAssignee = (BasicDBObject) ditr.next();
					if (curAssignee.getString("userID").equals(oldAssigneeInfo.getString("newUserId"))) {
						// The data-set entry is replaced by the new assignee object exactly as it
						// arrived from the request.
						ditr.set(assignToUserInfo);
					}
				}
				updateObj.append("taskAssignee_DataSet", assignee_dataset);
			}

			// ownedByUser
			if (recentData.get("ownedByUser") != null && !"inovaare_system_user".equals(recentData.get("ownedByUser"))) {
				// The owner moves only when one is set and it is not the fixed system-user id, so
				// tasks owned by the system keep their owner.
				updateObj.append("ownedByUser", assignToUserInfo.getString("userID"))
						.append("ownedByEmail", assignToUserInfo.getString("userEmailId"));
			}
			// Added every time, even when no other field changed, so every task gets a save.
			updateObj.append("forceStopNotification", true);

			System.out.println("updateObj for task --->>>" + updateObj);

			event.setParameter("partialThreadUpdate", "true");
			event.setParameter("data", new BasicDBObject("recentData", updateObj).toString());
			event.setParameter("bundleId", currentTask.getString("bundleId"));
			event.setParameter("threadId", currentTask.getString("id"));  
			event.setParameter("templateId", currentTask.getString("templateId"));  

			taskTransferResponse = messagingManager.isSaveThreadReplyDataModified(event);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The result is empty if anything threw; the callers in this class ignore it.
		return taskTransferResponse;
	}
	
	/**
	 * Reassigns a task that was itself selected for transfer. The previous assignee comes from the
	 * request's "fromTaskAssignee_DataSet" rather than from a case grid, so matching uses its
	 * "userID".
	 */
	private BasicDBObject changeTaskAssignee(BasicDBObject caseToTransfer, BasicDBObject assignToUserInfo,
			BasicDBObject oldAssigneeInfo, ActionEvent event) {

		BasicDBObject taskTransferResponse = new BasicDBObject();

		System.out.println("caseToTransfer -->>"+caseToTransfer);
		System.out.println("assignToUserInfo -->>"+assignToUserInfo);
		System.out.println("oldAssigneeInfo -->> "+oldAssigneeInfo);
		
		try {

			MessagingManager messagingManager = new MessagingManager();
			BasicDBObject recentData = (BasicDBObject) caseToTransfer.get("recentData");

			BasicDBObject updateObj = new BasicDBObject();
			
			
			// changing task assignee in taskAssignee
			// also checking if the assignee is already assigned to the task
			BasicDBList assignees = (BasicDBList) recentData.get("taskAssignee");
			// The whole update and save happen only inside this check. A task that already lists
			// the new user is not saved, and an empty document is returned.
			if (!assignees.contains(assignToUserInfo.getString("userID"))) {
				ListIterator<Object> itr = assignees.listIterator();
				while (itr.hasNext()) {
					String curAssignee = itr.next().toString();
					// Matches on "userID", whereas changeTaskOwnership matches on the grid row's
					// "newUserId".
					if (curAssignee.equals(oldAssigneeInfo.getString("userID"))) {
						itr.set(assignToUserInfo.getString("userID"));
					}
				}
				updateObj.append("taskAssignee", assignees);
				
				// changing task assignee in taskAssignee_DataSet
				BasicDBList assignee_dataset = (BasicDBList) recentData.get("taskAssignee_DataSet");
				ListIterator<Object> ditr = assignee_dataset.listIterator();
				while (ditr.hasNext()) {
					BasicDBObject curAssignee = (BasicDBObject) ditr.next();
					// A data-set entry without "userID" throws here; the catch returns an empty
					// response, and the task is not reported.
					if (curAssignee.getString("userID").equals(oldAssigneeInfo.getString("userID"))) {
						ditr.set(assignToUserInfo);
					}
				}
				updateObj.append("taskAssignee_DataSet", assignee_dataset);

				// taskAssigneeEmailId
				BasicDBList newAssigneeEmailIdList = new BasicDBList();
				// The email list is replaced outright with the single new address, even if several
				// assignees remain on the task.
				newAssigneeEmailIdList.add(assignToUserInfo.getString("userEmailId"));
				updateObj.append("taskAssigneeEmailId", newAssigneeEmailIdList);
				
				// ownedByUser
				if (recentData.get("ownedByUser") != null && !"inovaare_system_user".equals(recentData.get("ownedByUser"))) {
					// Same owner rule as changeTaskOwnership: an unset owner or the fixed
					// system-user id is left alone.
					updateObj.append("ownedByUser", assignToUserInfo.getString("userID"))
							.append("ownedByEmail", assignToUserInfo.getString("userEmailId"));
				}

				updateObj.append("forceStopNotification", true);

				System.out.println("updateObj for task --->>>" + updateObj);

				event.setParameter("partialThreadUpdate", "true");
				event.setParameter("data", new BasicDBObject("recentData", updateObj).toString());
				event.setParameter("bundleId", caseToTransfer.getString("bundleId"));
				event.setParameter("threadId", caseToTransfer.getString("id"));  
				event.setParameter("templateId", caseToTransfer.getString("templateId"));  

				// The saved response's "recentData.taskName" is what reAssignCase reports for this
				// task.
				taskTransferResponse = messagingManager.isSaveThreadReplyDataModified(event);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return taskTransferResponse;
	}

	

}

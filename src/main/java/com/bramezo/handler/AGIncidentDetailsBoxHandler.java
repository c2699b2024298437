/*
 * Handles the creation of case threads stored in the "thread" collection. Only the
 * ON_THREAD_CREATED mode does any work. A new incident (bundle 6100) gets a yearly incident id and
 * raises an alert. A new grievance (6101), appeal (6140) or Part C post appeal (6161) gets its own
 * id, and the wizard answers in its recentData are copied into each child thread listed in
 * configData.childThreads. The case is then linked back to its parent incident. All writes go
 * through the shared MongoDBManager instance, matching threads by numeric id, and
 * getGrievanceTimely's "Yes"/"No" answer decides whether good-cause children are filled in or
 * hidden.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.AlertManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Calendar;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Has no fields, so each call works only on the data, event and mode it receives plus the shared
 * database manager.
 */
public class AGIncidentDetailsBoxHandler implements IHandler {

	/**
	 * bundleId and id are read with getInt before the mode is checked, so data must carry both on
	 * every call. In the child path the writes happen in a fixed order: each child thread, then
	 * (for grievances) the whole configData, then the case thread's own fields, and last the
	 * parent incident through the shared match/update pair.
	 */
	@Override
	public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception {

		MongoDBManager m_manager = MongoDBManager.getInstance();
		System.out.println("AGIncidentDetailsHandler Called------------------------------------->");
		System.out.println("data------------->" + data);
		System.out.println("mode------------->" + mode);
		// Shared by both paths: the incident path fills them with the incident's own id, the child
		// path with the parent incident's id, and the update at the end of execute sends whichever
		// was filled.
		BasicDBObject match = new BasicDBObject();
		BasicDBObject update = new BasicDBObject();
		int bundleId = data.getInt("bundleId");
		int id = data.getInt("id");
		// Maps each child's bundleId string to its numeric thread id, e.g. {"6121": 812}; a
		// repeated bundleId keeps the last id seen. Stored on the case thread as
		// configData.childBundleThreadDetails.
		BasicDBObject childBundleThreadDetails = new BasicDBObject();

		if (mode == IHandler.ON_THREAD_CREATED) {

			// Every bundle other than 6100 is handled as a child case raised from an existing
			// incident, including bundles with no branch of their own.
			if (bundleId == 6100) {

				// incident case
				match.append("id", id).append("isTrash", false);

				// generating incident id
				String incidentId = "INC_" + Calendar.getInstance().get(Calendar.YEAR) + "_"
						+ m_manager.getSequenceNextVal("incident_thread_id_seq");

				// The id has the form INC_<current year>_<next incident_thread_id_seq value>, with
				// the year taken from the server calendar at creation time.
				update.append("$set", new BasicDBObject("recentData.incidentId", incidentId));
				// The id is stored before the notification is sent, so a failure inside the
				// notification, which is caught there, leaves the stored id in place.
				m_manager.update(match, update, "thread");

				// append changes the recentData object held inside data, so the threadInfo
				// argument (data itself) also carries the new incidentId; userList goes out empty.
				sendIncidentCreationNotification(event,
						((BasicDBObject) data.get("recentData")).append("incidentId", incidentId), id,
						new BasicDBObject(), data);

			} else {
				// child thread creation

				BasicDBObject childMatch = new BasicDBObject().append("id", id).append("isTrash", false);
				System.out.println("childMatch -->" + childMatch);
				BasicDBObject childupdate = new BasicDBObject();
				BasicDBObject recentData = (BasicDBObject) data.get("recentData");
				BasicDBObject configData = (BasicDBObject) data.get("configData");
				// configData and its childThreads list are read before the bundle is checked, so
				// configData must be present for every child bundle.
				BasicDBList childThreads = (BasicDBList) configData.get("childThreads");
				// Receives the same entry objects as childThreads rather than copies, so flags
				// later added to those entries (isCompleted, hidden) also show up here when the
				// case thread is written.
				BasicDBList newChildThreads = new BasicDBList();

				if (bundleId == 6101) {

					// generating grievance id
					String grievanceId = "GRV_" + Calendar.getInstance().get(Calendar.YEAR) + "_"
							+ m_manager.getSequenceNextVal("grievance_thread_id_seq");

					// Fields for the grievance case thread itself. They are held in childupdate
					// and written only after the parent incident's fields are added. Several are
					// renamed on the way, e.g. pcpId becomes membersPCP and
					// grievanceEventDateWizard becomes grievanceEventDate.
					childupdate.append("recentData.grievanceId", grievanceId)
							.append("recentData.membersPCP", recentData.get("pcpId"))
							.append("recentData.duplicateGrievance", recentData.get("duplicateGrievance"))
							.append("recentData.primaryComplaintType", recentData.get("primaryComplaintType"))
							.append("recentData.grievanceEventDate", recentData.get("grievanceEventDateWizard"))
							.append("recentData.receivedDateWizard", recentData.get("receivedDateWizard"))
							.append("recentData.receivedDateWizardISODate",
									recentData.get("receivedDateWizardISODate"))
							.append("recentData.otherThantheMember",
									recentData.get("complaintFiledBySomeoneOtherThanTheMember"))
							.append("recentData.complaintFiledby", recentData.get("complaintFiledBy"))
							.append("recentData.ifTheComplaintWasFilledByAPhysician",
									recentData.get("didPhysicianInformMember"))
							.append("recentData.descriptionofComplaint", recentData.get("descriptionOfTheGrievance"))
							.append("recentData.isCompleted", false);

					// Positions in childThreads of the good-cause, AOR, medical-review and
					// non-medical-review children; -1 means that child was not listed, which skips
					// its hide step after the loop.
					int matchPosGoodCause = -1;
					int matchPosAOR = -1;
					int matchPosMedicalReview = -1;
					int matchPosNonMedicalReview = -1;

					// Worked: daysSinceGrievanceEvent "75" gives "No", "30" gives "Yes", and ""
					// gives "", so for 6123 neither the untimely fill nor the hide step applies.
					String isGrievanceTimely = getGrievanceTimely(recentData.getString("daysSinceGrievanceEvent"));

					for (int i = 0; i < childThreads.size(); i++) {
						BasicDBObject cUpdate = new BasicDBObject();
						BasicDBObject singleChildThred = (BasicDBObject) childThreads.get(i);

						// The child id is read through getString and parsed here and again for the
						// update filter, so it must be numeric or the whole handler stops.
						childBundleThreadDetails.append(singleChildThred.getString("bundleId"),
								Integer.parseInt(singleChildThred.getString("id")));
						// Marks the entry inside childThreads itself, since singleChildThred is
						// that list's own object.
						singleChildThred.append("isCompleted", false);
						newChildThreads.add(i, singleChildThred);

						// Every child gets parentBundleId here, plus memberId, grievanceId and
						// memberDetailsThreadId appended after the bundle-specific branch.
						cUpdate.append("recentData.parentBundleId", 6101);

						if (singleChildThred.getString("bundleId").equals("6121")) {

							System.out.println("daysSinceGrievanceEvent----------->"
									+ recentData.getString("daysSinceGrievanceEvent"));
							// For 6121 both isThereAGoodCauseForExtension and ifGrievanceUntimely
							// take the same source answer, and the approval status always starts
							// as Pending.
							cUpdate.append("recentData.grievanceEventDate", recentData.get("grievanceEventDate"))
									.append("recentData.isThereAGoodCauseForExtension",
											recentData.get("isThereAGoodCauseForExtension"))
									.append("recentData.anApprovalRequestToTheAGManager",
											recentData.get("anApprovalRequestToTheAGManager"))
									.append("recentData.aorRemarks", recentData.get("AOR Remarks"))
									.append("recentData.isGrievanceTimely", isGrievanceTimely)
									.append("recentData.descriptionOfTheIsssue",
											recentData.get("descriptionOfTheIsssue"))
									.append("recentData.ifGrievanceUntimely",
											recentData.get("isThereAGoodCauseForExtension"))
									.append("recentData.explanationOfGoodCauseExtension",
											recentData.get("goodCauseExtensionExplanation"))
									.append("recentData.goodCauseAprovalStatus", "Pending");

						} else if (singleChildThred.getString("bundleId").equals("6104")) {
							cUpdate.append("recentData.primaryComplaintType",
									recentData.get("primaryComplaintType"))
									.append("recentData.partCExpeditedGrievanceReason",
											recentData.get("partCExpeditedGrievanceReason"))
									.append("recentData.partDExpeditedGrievanceReason",
											recentData.get("partDExpeditedGrievanceReason"))
									.append("recentData.grievanceCategory", recentData.get("grievanceCategory"))
									.append("recentData.grievanceIssue", recentData.get("grievanceIssue"))
									.append("recentData.ncqaCategory", recentData.get("ncqaCategory"))
									.append("recentData.ncqaSubcategory", recentData.get("ncqaSubcategory"))
									.append("recentData.partDGrievanceCMSCategories",
											recentData.get("partDGrievanceCMSCategories"))
									.append("recentData.partCGrievanceCMSCategories",
											recentData.get("partCGrievanceCMSCategories"));

						} else if (singleChildThred.getString("bundleId").equals("6105")) {

							// The single quality-of-care answer is wrapped in a one-element list
							// for qualityOfCareIssue, while QOCIssuFound keeps the plain value;
							// the reviewer list starts empty.
							BasicDBList qualityOfCareIssue = new BasicDBList();
							qualityOfCareIssue.add(recentData.get("qualityOfCareIssuesRaised"));

							matchPosMedicalReview = i;

							cUpdate.append("recentData.qualityOfCareIssue", qualityOfCareIssue)
									.append("recentData.selectTheMedicalReviewer", new BasicDBList())
									.append("recentData.descriptionOfComplaintQOC",
											recentData.get("descriptionOfTheGrievance"))
									.append("recentData.QOCIssuFound", recentData.get("qualityOfCareIssuesRaised"));

						} else if (singleChildThred.getString("bundleId").equals("6123")) {

							// child thread--> 6123

							if (isGrievanceTimely.equals("No")) {

								// The count is 2 when the member claimed good cause and 0
								// otherwise. The answer must be present here, since toString is
								// called on it.
								int goodCauseModifiedCount = 0;

								if (recentData.get("isThereAGoodCauseForExtension").toString()
										.equalsIgnoreCase("Yes")) {
									goodCauseModifiedCount = 2;
								}

								System.out.println("bundkleId ---> 6123\n ThraedId -->"
										+ Integer.parseInt(singleChildThred.getString("id")));
								cUpdate.append("recentData.goodCauseAprovalStatus", "Pending")
										.append("recentData.descriptionOfTheIsssue",
												recentData.get("goodCauseExtensionExplanation"))
										.append("recentData.isGrievanceTimely", isGrievanceTimely)
										.append("recentData.isThereAGoodCauseForExtension",
												recentData.get("isThereAGoodCauseForExtension"))
										.append("recentData.goodCauseModifiedCount", goodCauseModifiedCount);

							} else {
								// A timely or blank grievance leaves this child unfilled and only
								// records its position; it is hidden after the loop only when the
								// flag is exactly "Yes".
								matchPosGoodCause = i;
							}
						} else if (singleChildThred.getString("bundleId").equals("6124")) {

							// The position is kept for the hide step driven by
							// wouldYouLikeToSendTheAORNow.
							matchPosAOR = i;
							cUpdate.append("recentData.AORRemarks", recentData.get("AORRemarks"));
						} else if (singleChildThred.getString("bundleId").equals("6125")) {

							// The position is kept for the hide step driven by
							// qualityOfServiceIssuesRaised.
							matchPosNonMedicalReview = i;

							BasicDBList qualityOfServiceIssue = new BasicDBList();
							qualityOfServiceIssue.add(recentData.get("qualityOfServiceIssuesRaised"));

							cUpdate.append("recentData.qualityOfServiceIssue", qualityOfServiceIssue)
									.append("recentData.selectTheNonMedicalReviewer", new BasicDBList())
									.append("recentData.descriptionOfComplaint",
											recentData.get("descriptionOfTheGrievance"));
						}

						// Each child gets its own $set; the filter uses only the child id, without
						// the isTrash condition used for the case thread.
						BasicDBObject chUpdate = new BasicDBObject().append("$set", cUpdate
								.append("recentData.memberId", recentData.get("memberId"))
								.append("recentData.grievanceId", grievanceId)
								.append("recentData.memberDetailsThreadId", recentData.get("memberDetailsThreadId")));

						m_manager.update(
								new BasicDBObject("id", Integer.valueOf(Integer.parseInt(singleChildThred.getString("id")))),
								chUpdate, "thread");
					}

					// Hiding adds hidden=true to the entry in childThreads. The list stays the one
					// configData already holds, so re-appending it changes nothing.
					if (isGrievanceTimely.equals("Yes") && (matchPosGoodCause != -1)) {

						((BasicDBObject) childThreads.get(matchPosGoodCause)).append("hidden", true);
						configData.append("childThreads", childThreads);
					}

					// The string answer is compared before the position check, so
					// wouldYouLikeToSendTheAORNow, and likewise both issue answers below, must be
					// present even when the matching child is not listed.
					if (recentData.getString("wouldYouLikeToSendTheAORNow").equalsIgnoreCase("No")
							&& (matchPosAOR != -1)) {
						((BasicDBObject) childThreads.get(matchPosAOR)).append("hidden", true);
						configData.append("childThreads", childThreads);
					}

					if (recentData.getString("qualityOfCareIssuesRaised").equalsIgnoreCase("No")
							&& (matchPosMedicalReview != -1)) {
						((BasicDBObject) childThreads.get(matchPosMedicalReview)).append("hidden", true);
						configData.append("childThreads", childThreads);
					}

					if (recentData.getString("qualityOfServiceIssuesRaised").equalsIgnoreCase("No")
							&& (matchPosNonMedicalReview != -1)) {
						((BasicDBObject) childThreads.get(matchPosNonMedicalReview)).append("hidden", true);
						configData.append("childThreads", childThreads);
					}

					BasicDBObject updateConfigObj = new BasicDBObject().append("$set",
							new BasicDBObject("configData", configData));

					// Replaces the case thread's whole configData field, including the hidden
					// flags. The later case-thread update that sets
					// configData.childBundleThreadDetails must come after this, or this full
					// replacement would overwrite it.
					m_manager.update(childMatch, updateConfigObj, "thread");

				} else if (bundleId == 6140) {
					// Appeal case
					String appealId = "APL_" + Calendar.getInstance().get(Calendar.YEAR) + "_"
							+ m_manager.getSequenceNextVal("appeal_thread_id_seq");

					// The starting status is stored as a one-element array.
					String caseStatus[] = { "Ready for Intake Summary" };

					childupdate.append("recentData.appealId", appealId)
							.append("recentData.duplicateAppeal", recentData.get("duplicateAppeal"))
							.append("recentData.descriptionOfTheAppeal", recentData.get("descriptionOfTheAppeal"))
							.append("recentData.complaintFiledBySomeoneOtherThanTheMember",
									recentData.get("complaintFiledBySomeoneOtherThanTheMember"))
							.append("recentData.complaintFiledBy", recentData.get("complaintFiledBy"))
							.append("recentData.appealEventDateWizard", recentData.get("appealEventDateWizard"))
							.append("recentData.appealEventDateWizardISODate",
									recentData.get("appealEventDateWizardISODate"))
							.append("recentData.receivedDateWizard", recentData.get("receivedDateWizard"))
							.append("recentData.receivedDateWizardISODate",
									recentData.get("receivedDateWizardISODate"))
							.append("recentData.caseStatus", caseStatus).append("recentData.isCompleted", false)
							.append("recentData.didPhysicianInformMember", recentData.get("didPhysicianInformMember"));

					// Appeals apply getGrievanceTimely's 60-day rule to daysSinceAppealEvent.
					String isAppealTimely = getGrievanceTimely(recentData.getString("daysSinceAppealEvent"));

					for (int i = 0; i < childThreads.size(); i++) {
						BasicDBObject cUpdate = new BasicDBObject();
						BasicDBObject appSingleChildThred = (BasicDBObject) childThreads.get(i);

						childBundleThreadDetails.append(appSingleChildThred.getString("bundleId"),
								Integer.parseInt(appSingleChildThred.getString("id")));
						appSingleChildThred.append("isCompleted", false);
						newChildThreads.add(i, appSingleChildThred);

						BasicDBList temp = new BasicDBList();

						cUpdate.append("recentData.parentBundleId", 6140);

						if (appSingleChildThred.getString("bundleId").equals("6147")) {
							cUpdate.append("recentData.appealType", recentData.get("appealType"))
									.append("recentData.OtherApl", recentData.get("OtherApl"))
									.append("recentData.requestedType", recentData.get("requestedType"))
									.append("recentData.serviceUnit", recentData.get("serviceUnit"));
						} else if (appSingleChildThred.getString("bundleId").equals("6143")) {

							// Unlike grievances, appeal children are hidden inside the loop as
							// each is visited, and no separate configData write follows. The flags
							// reach the database only through newChildThreads in the case-thread
							// update.
							if (isAppealTimely.equals("No")) {

								int goodCauseModifiedCount = 0;

								// As for grievances, the count is 2 when good cause is claimed and
								// 0 otherwise, and the answer must be present.
								if (recentData.get("isThereAGoodCauseForExtension").toString()
										.equalsIgnoreCase("Yes")) {
									goodCauseModifiedCount = 2;
								}

								cUpdate.append("recentData.goodCauseExtensionExplanation",
										recentData.get("goodCauseExtensionExplanation"))
										.append("recentData.goodCauseAprovalStatus", "Pending")
										.append("recentData.daysSinceAppealEvent",
												recentData.get("daysSinceAppealEvent"))
										.append("recentData.isAppealTimely", isAppealTimely)
										.append("recentData.isThereAGoodCauseForExtension",
												recentData.get("isThereAGoodCauseForExtension"))
										.append("recentData.goodCauseModifiedCount", goodCauseModifiedCount);
							}

							if (isAppealTimely.equals("Yes")) {
								appSingleChildThred.append("hidden", true);
							}
						} else if (appSingleChildThred.getString("bundleId").equals("6148")) {
							temp.add(recentData.get("qualityOfCareIssuesRaised"));
							cUpdate.append("recentData.qualityOfCareIssuesRaised",
									recentData.get("qualityOfCareIssuesRaised"));

							// This check uses case-sensitive equals, so only exactly "No" hides
							// the quality-of-care child, while the other hide checks ignore case.
							if (recentData.getString("qualityOfCareIssuesRaised").equals("No")) {
								appSingleChildThred.append("hidden", true);
							}

						} else if (appSingleChildThred.getString("bundleId").equals("6144")) {
							cUpdate.append("recentData.AORRemarks", recentData.get("AORRemarks"));

							if (recentData.getString("wouldYouLikeToSendTheAORNow").equalsIgnoreCase("No")) {
								appSingleChildThred.append("hidden", true);
							}

						} else if (appSingleChildThred.getString("bundleId").equals("6149")) {
							// The authorization child receives authId under the key Auth_no.
							cUpdate.append("recentData.Auth_no", recentData.get("authId"));
						}

						BasicDBObject chUpdate = new BasicDBObject().append("$set", cUpdate
								.append("recentData.memberId", recentData.get("memberId"))
								.append("recentData.appealId", appealId)
								.append("recentData.memberDetailsThreadId", recentData.get("memberDetailsThreadId")));

						m_manager.update(
								new BasicDBObject("id", Integer.valueOf(Integer.parseInt(appSingleChildThred.getString("id")))),
								chUpdate, "thread");
					}
				} else if (bundleId == 6161) {
					// Part C post appeal case
					String appealId = "APL_" + Calendar.getInstance().get(Calendar.YEAR) + "_"
							+ m_manager.getSequenceNextVal("appeal_thread_id_seq");

					String caseStatus[] = { "Ready for Intake Summary" };
					// Here complaintFiledBy is wrapped in a one-element list, while the 6140 flow
					// stores the plain value.
					BasicDBList complaintFiledBy = new BasicDBList();
					complaintFiledBy.add(recentData.get("complaintFiledBy"));

					// Part C post appeals draw from the same appeal_thread_id_seq as 6140 appeals,
					// so both share one APL_ numbering. Their fields carry the partCPost prefix.
					childupdate.append("recentData.appealId", appealId)
							.append("recentData.partCPostDuplicateAppeal", recentData.get("duplicateAppeal"))
							.append("recentData.partCPostDescriptionOfTheAppeal",
									recentData.get("descriptionOfTheAppeal"))
							.append("recentData.partCPostComplaintFiledBySomeoneOtherThanTheMember",
									recentData.get("complaintFiledBySomeoneOtherThanTheMember"))
							.append("recentData.partCPostComplaintFiledBy", complaintFiledBy)
							.append("recentData.partCPostAppealEventDateWizard",
									recentData.get("appealEventDateWizard"))
							.append("recentData.partCPostAppealEventDateWizardISODate",
									recentData.get("appealEventDateWizardISODate"))
							.append("recentData.partCPostDateTheRequestWasReceived",
									recentData.get("receivedDateWizard"))
							.append("recentData.partCPostDateTheRequestWasReceivedISODate",
									recentData.get("receivedDateWizardISODate"))
							.append("recentData.caseStatus", caseStatus).append("recentData.isCompleted", false)
							.append("recentData.partCPostIfComplaintFiledByOtherThanPhysician",
									recentData.get("didPhysicianInformMember"));

					String isAppealTimely = getGrievanceTimely(recentData.getString("daysSinceAppealEvent"));

					for (int i = 0; i < childThreads.size(); i++) {
						BasicDBObject cUpdate = new BasicDBObject();
						BasicDBObject appSingleChildThred = (BasicDBObject) childThreads.get(i);

						childBundleThreadDetails.append(appSingleChildThred.getString("bundleId"),
								Integer.parseInt(appSingleChildThred.getString("id")));
						appSingleChildThred.append("isCompleted", false);
						newChildThreads.add(i, appSingleChildThred);

						BasicDBList temp = new BasicDBList();

						cUpdate.append("recentData.parentBundleId", 6161);

						if (appSingleChildThred.getString("bundleId").equals("6163")) {
							cUpdate.append("recentData.partCPostAppealType", recentData.get("appealType"))
									.append("recentData.partCPostRequestedType", recentData.get("requestedType"))
									.append("recentData.serviceUnit", recentData.get("serviceUnit"));
						} else if (appSingleChildThred.getString("bundleId").equals("6164")) {

							if (isAppealTimely.equals("No")) {

								int goodCauseModifiedCount = 0;

								if (recentData.get("isThereAGoodCauseForExtension").toString()
										.equalsIgnoreCase("Yes")) {
									goodCauseModifiedCount = 2;
								}

								cUpdate.append("recentData.partCPostGoodCauseExtensionExplanation",
										recentData.get("goodCauseExtensionExplanation"))
										.append("recentData.partCPostGoodCauseAprovalStatus", "Pending")
										.append("recentData.partCPostDaysSinceAppealEvent",
												recentData.get("daysSinceAppealEvent"))
										.append("recentData.partCPostIsAppealTimely", isAppealTimely)
										.append("recentData.partCPostIsThereAGoodCauseForExtension",
												recentData.get("isThereAGoodCauseForExtension"))
										.append("recentData.goodCauseModifiedCount", goodCauseModifiedCount);
							}

							if (isAppealTimely.equals("Yes")) {
								appSingleChildThred.append("hidden", true);
							}
						} else if (appSingleChildThred.getString("bundleId").equals("6165")) {
							cUpdate.append("recentData.partCPostAORRemarks", recentData.get("AORRemarks"));

							if (recentData.getString("wouldYouLikeToSendTheAORNow").equalsIgnoreCase("No")) {
								appSingleChildThred.append("hidden", true);
							}

						} else if (appSingleChildThred.getString("bundleId").equals("6166")) {

							// The 6166 child receives only the shared keys; it is hidden when no
							// quality-of-service issue was raised.
							if (recentData.getString("qualityOfServiceIssuesRaised").equalsIgnoreCase("No")) {
								appSingleChildThred.append("hidden", true);
							}

						} else if (appSingleChildThred.getString("bundleId").equals("6167")) {
							cUpdate.append("recentData.partCPostAuth_no", recentData.get("authId"));
						}

						BasicDBObject chUpdate = new BasicDBObject().append("$set", cUpdate
								.append("recentData.memberId", recentData.get("memberId"))
								.append("recentData.appealId", appealId)
								.append("recentData.memberDetailsThreadId", recentData.get("memberDetailsThreadId")));

						m_manager.update(
								new BasicDBObject("id", Integer.valueOf(Integer.parseInt(appSingleChildThred.getString("id")))),
								chUpdate, "thread");
					}
				}

				// update to be set on parent incident
				int parentIncId = recentData.getInt("parentIncId");
				// parentIncId and actionPlan must be present. Bundles other than 6101, 6140 and
				// 6161 come straight here, so the parent is updated even though no case id was
				// generated.
				String actionPlan = recentData.getString("actionPlan");

				// match was still empty in the child path, so it now targets the parent incident,
				// both for the read below and for the final update.
				match.append("id", parentIncId).append("isTrash", false);
				// The parent must exist and have recentData, or the dereference fails; by then the
				// child threads, and for grievances the configData, are already written.
				BasicDBObject parentIncData = m_manager.findOne(match, "thread");
				BasicDBObject parentIncRecentData = (BasicDBObject) parentIncData.get("recentData");

				// Child lists are comma-terminated id strings: with an empty list and child id 512
				// the result is "512,", and a second child 530 makes "512,530,".
				String childAppealArr = parentIncRecentData.getString("childAppealArr") == null ? ""
						: parentIncRecentData.getString("childAppealArr");
				String childGrievanceArr = parentIncRecentData.getString("childGrievanceArr") == null ? ""
						: parentIncRecentData.getString("childGrievanceArr");

				// A missing or empty childAppealCount counts as 0, while childGrievanceCount falls
				// back to 0 only when missing.
				int childAppealCount = (parentIncRecentData.get("childAppealCount") != null
						&& !"".equals(parentIncRecentData.get("childAppealCount")))
								? parentIncRecentData.getInt("childAppealCount") : 0;
				int childGrievanceCount = parentIncRecentData.get("childGrievanceCount") == null ? 0
						: parentIncRecentData.getInt("childGrievanceCount");

				// The case thread inherits the parent's incidentId and caseShortDescription. When
				// no child was visited, newChildThreads is still empty, and configData's original
				// childThreads is written back instead.
				childupdate.append("recentData.incidentId", parentIncRecentData.getString("incidentId"))
						.append("recentData.caseShortDescription",
								parentIncRecentData.getString("caseShortDescription"))
						.append("configData.childBundleThreadDetails", childBundleThreadDetails)
						.append("configData.childThreads",
								(newChildThreads.equals(new BasicDBList())) ? configData.get("childThreads")
										: newChildThreads);

				BasicDBObject updateObj = new BasicDBObject().append("$set", childupdate);

				// One $set carries every case-thread field, gathered after the parent's ids were
				// read.
				m_manager.update(childMatch, updateObj, true, "thread");

				// updating parent incident

				if (actionPlan.equalsIgnoreCase("Appeal")) {
					// actionPlan chooses the list, not bundleId: any value other than "Appeal" (in
					// any case) is counted as a grievance.
					childAppealArr = childAppealArr + id + ",";
					childAppealCount += 1;
				} else {
					childGrievanceArr = childGrievanceArr + id + ",";
					childGrievanceCount += 1;
				}

				// Besides the lists and counts, the parent gets isActionTaken "Yes" and member_id
				// plus the regulatory due dates from the child's recentData; the ISO form is read
				// from regulatoryDueDateIsoDate.
				update.append("$set", new BasicDBObject("recentData.isActionTaken", "Yes")
						.append("recentData.childAppealArr", childAppealArr)
						.append("recentData.childGrievanceArr", childGrievanceArr)
						.append("recentData.member_id", recentData.getString("member_id"))
						.append("recentData.childGrievanceCount", childGrievanceCount)
						.append("recentData.childAppealCount", childAppealCount)
						.append("recentData.regulatoryDuedate", recentData.getString("regulatoryDuedate"))
						.append("recentData.regulatoryDueDateISODate", recentData.getString("regulatoryDueDateIsoDate")));

			}
		}

		System.out.println("match---->" + match);
		System.out.println("update---->" + update);

		// The closing write of every path: the incident path repeats its incidentId $set, and the
		// child path applies the parent incident update.
		m_manager.update(match, update, "thread");

	}

	/**
	 * Builds an alert payload for a new incident and hands it to AlertManager as the string src
	 * parameter of a fresh ActionEvent. The sender profile comes from the userProfileInfo session
	 * attribute, parsed as JSON and stored back as a string. Any exception, such as a missing
	 * profile attribute, is caught and printed, so execute goes on after a failed notification.
	 */
	public void sendIncidentCreationNotification(ActionEvent actnEvent, BasicDBObject recentData, int threadId,
			BasicDBObject userList, BasicDBObject threadInfo) {
		try {
			HttpSession session = actnEvent.getSession(false);
			JSONObject senderProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			System.out.println("senderProfile -------------" + senderProfile.toString());
			BasicDBObject data = new BasicDBObject("recentData", recentData).append("threadId", threadId)
					.append("threadInfo", threadInfo).append("senderProfile", senderProfile.toString());
			// appKey and event hold the same fixed values on every call.
			data.put("appKey", "A_G_incident");
			data.put("event", "newIncident");
			data.put("userList", userList);

			ActionEvent event = new ActionEvent();
			AlertManager alert_mgr = new AlertManager();
			BasicDBList src = new BasicDBList();
			// The payload goes out as the string form of a one-element list.
			src.add(data);
			event.setParameter("src", src.toString());
			System.out.println("0.2 --> calling executeAlertEnginePolicy() ...");
			alert_mgr.executeAlertEnginePolicy(event);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" for an empty string, "No" when the value parses to more than 60, and "Yes" for 60
	 * or less or for anything that fails to parse. Null also gives "Yes", because parseInt throws
	 * on it and the catch answers "Yes". Examples: "61" gives "No", "60" and "-3" give "Yes",
	 * "ten" gives "Yes".
	 */
	public String getGrievanceTimely(String daysSince) {
		String isGrievanceTimely = "";

		if (!"".equals(daysSince)) {
			try {
				if (Integer.parseInt(daysSince) > 60) {
					isGrievanceTimely = "No";
				} else {
					isGrievanceTimely = "Yes";
				}
			} catch (Exception e) {
				isGrievanceTimely = "Yes";
			}
		}

		return isGrievanceTimely;
	}

}

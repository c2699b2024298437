/*
 * Builds dashboard summaries of patient thread documents and writes each one to the event's writer
 * as a JSON object with a success flag and a data payload. Some methods run a match, group and
 * project aggregation through m_mongoMgr on the thread collection. Others run an inline map-reduce
 * whose JavaScript works out elapsed minutes or days from time fields in recentData, then
 * normalise its output. Methods that read bundleId, filters, patientLoc and version from the
 * request first call checkThreadPermission against session attributes; on refusal they write a
 * failure message instead. Every method creates its own query objects, so calls share only the
 * collection name resolved at construction.
 */
package com.bramezo.summary;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MapReduceIterable;
import com.mongodb.client.MongoCursor;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpSession;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SepsisSummary extends ServiceManager {

	/**
	 * Name of the THREAD collection, resolved once in the constructor and passed to every
	 * aggregate call; the map-reduce methods instead open "thread" by literal name.
	 */
	private String m_userThreadcollection = null;
	private String m_userInboxCollection = null;

	public SepsisSummary() throws Exception {
		super();
		m_userThreadcollection = MongoCollection.THREAD.getCollectionName();
		m_userInboxCollection = MongoCollection.USER_INBOX_ITEMS
				.getCollectionName();
	}

	/**
	 * Counts deaths per day for today and the six previous days. Each day runs a pipeline matching
	 * bundleId 111, a dischargeDate equal to that day's string, dischargedStatus "Yes" and
	 * dispositionDischarge "Deceased". The response data maps each date string to its count, and
	 * data.id maps each date string to its list of {medicalAccount, threadId}.
	 */
	public void getLastSevenDaysMortalities(ActionEvent event) throws Exception {
		BasicDBObject data = new BasicDBObject();
		BasicDBObject responseObj = new BasicDBObject();
		BasicDBObject id = new BasicDBObject();
		// Dates are compared as exact strings, so a stored dischargeDate only matches if it is in
		// this MM-dd-yyyy form with no time part.
		DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
		BasicDBObject matchQuery0 = new BasicDBObject("bundleId", 111);
		
		BasicDBObject matchQuery2 = new BasicDBObject(
				"recentData.dischargedStatus", "Yes").append(
				"recentData.dispositionDischarge", "Deceased");
		// i = 0 is today and i = 6 is six days back, so seven distinct date keys are produced.
		for (int i = 0; i < 7; i++) {
			// A fresh Calendar each pass keeps the offsets absolute. Reusing one Calendar with
			// add(-i) would step back 0, 1, 3, 6, … days instead of 0 through 6.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -i);
			BasicDBObject matchQuery1 = new BasicDBObject(
					"recentData.dischargeDate", dateFormat.format(cal.getTime()));
			BasicDBList andQuery = new BasicDBList();
			andQuery.add(matchQuery0);
			andQuery.add(matchQuery1);
			andQuery.add(matchQuery2);
			// The three conditions are combined in an explicit $and list, which behaves the same
			// as one document holding all three fields.
			BasicDBObject and = new BasicDBObject("$and", andQuery);
			BasicDBObject match = new BasicDBObject("$match", and);
			// The group key is the pair of medicalAccount and the document's "id" field. Two
			// matching documents with the same account and thread count once; the same account on
			// two threads counts twice.
			BasicDBObject group = new BasicDBObject("$group",
					new BasicDBObject("_id", new BasicDBObject(
							"medicalAccount", "$recentData.medicalAccount")
							.append("threadId", "$id")));
			// Lifts the two grouped key parts to top-level fields and drops _id, so each result
			// entry is a flat {medicalAccount, threadId}.
			DBObject project = new BasicDBObject().append("$project",
					new BasicDBObject().append("medicalAccount",
							"$_id.medicalAccount")
							.append("threadId", "$_id.threadId")
							.append("_id", 0));
			BasicDBList result = m_mongoMgr
					.aggregate(m_userThreadcollection, match, group, project);
			// Both branches leave the same shape, a count plus a possibly empty list. Days with no
			// deaths still appear with 0, so data always carries seven date keys besides "id".
			if (result.size() > 0) {
				data.append(dateFormat.format(cal.getTime()), result.size());
				id.append(dateFormat.format(cal.getTime()), result);
			} else {
				id.append(dateFormat.format(cal.getTime()), result);
				data.append(dateFormat.format(cal.getTime()), 0);
			}

		}
		// The per-date lists sit under the key "id" inside data, next to the per-date counts,
		// rather than as a separate top-level field.
		data.append("id", id);
		responseObj.append("success", true).append("data", data);
		event.getWriter().print(responseObj.toString());

	}

	// Get no Of patient admission according to date
	public void getLastSevenDaysAddmissions(ActionEvent event) throws Exception {
		BasicDBObject data = new BasicDBObject();
		BasicDBObject responseObj = new BasicDBObject();
		BasicDBObject id = new BasicDBObject();
		DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
		for (int i = 0; i < 7; i++) {
			// bundleId and the day's admit date form a single implicit AND, so no $and list is
			// needed here.
			BasicDBObject matchQuery0 = new BasicDBObject("bundleId", 111);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -i);
			matchQuery0.append("recentData.hospitalAdmitDate",
					dateFormat.format(cal.getTime()));
			BasicDBObject match = new BasicDBObject("$match", matchQuery0);
			BasicDBObject group = new BasicDBObject("$group",
					new BasicDBObject("_id", new BasicDBObject(
							"medicalAccount", "$recentData.medicalAccount")
							.append("threadId", "$id")));

			DBObject project = new BasicDBObject().append("$project",
					new BasicDBObject().append("medicalAccount",
							"$_id.medicalAccount")
							.append("threadId", "$_id.threadId")
							.append("_id", 0));
			BasicDBList result = m_mongoMgr
					.aggregate(m_userThreadcollection, match, group, project);
			if (result.size() > 0) {
				data.append(dateFormat.format(cal.getTime()), result.size());
				id.append(dateFormat.format(cal.getTime()), result);
			} else {
				id.append(dateFormat.format(cal.getTime()), result);
				data.append(dateFormat.format(cal.getTime()), 0);
			}

		}
		data.append("id", id);
		responseObj.append("success", true).append("data", data);
		event.getWriter().print(responseObj.toString());
	}

	// get No of patient having 	non-compliance by process
	public void getNoOfPatientHavingNoncomplianceByprocess(ActionEvent event)
			throws Exception {
		// This local variable is also named m_mongoMgr and comes from
		// MongoDBManager.getInstance(), so within this method it is the one that runs the
		// map-reduce.
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		// For each document with a sepsisTimeZero, map computes the minutes since that time. At
		// 180 minutes or more, each of five 3-hour steps whose field is exactly "No" emits its own
		// key with {medicalAccount, threadId}. At 360 or more, two 6-hour steps are also checked.
		// With 200 minutes elapsed only the five 3-hour checks run; with 400 all seven run. A
		// missing or "Yes" field emits nothing, and an unparseable time gives NaN, which fails
		// both comparisons.
		String map = "function (){"
				+ "var admitDate, todaysDate, timeDiff, newAdmitDate, complianceType;"
				+ "if(this.recentData.sepsisTimeZero){"
				+ "admitDate = this.recentData.sepsisTimeZero;"
				+ "newAdmitDate = new Date(admitDate).getTime();"
				+ "todaysDate = new Date().getTime();"
				+ "timeDiff = (todaysDate - newAdmitDate) / 60000;"// timeDiff in
				// minutes
				+ "if(timeDiff >= 180){"
				+ "complianceType = \"3Hour\";"
				+ "if(this.recentData.initialLactateLebelDrawn && this.recentData.initialLactateLebelDrawn === \"No\"){"
				+ "emit(\"lactate\", {medicalAccount:this.recentData.medicalAccount,threadId:this.id});"
				+ "}"
				+ "if(this.recentData.bloodCultureDrawnBeforeAntibioticsAdmin && this.recentData.bloodCultureDrawnBeforeAntibioticsAdmin === \"No\"){"
				+ "emit(\"bloodCulture\", {medicalAccount:this.recentData.medicalAccount,threadId:this.id});"
				+ "}"
				+ "if(this.recentData.antiBioticsAdministered && this.recentData.antiBioticsAdministered === \"No\"){"
				+ "emit(\"antibiotic\", {medicalAccount:this.recentData.medicalAccount,threadId:this.id});"
				+ "}"
				+ "if(this.recentData.fluidAdministrationDone && this.recentData.fluidAdministrationDone === \"No\"){"
				+ "emit(\"fluid\", {medicalAccount:this.recentData.medicalAccount,threadId:this.id});"
				+ "}"
				+ "if(this.recentData.crystalloidAdministered && this.recentData.crystalloidAdministered === \"No\"){"
				+ "emit(\"crystalloid\", {medicalAccount:this.recentData.medicalAccount,threadId:this.id});"
				+ "}"
				+ "}"
				+ "if(timeDiff >= 360){"
				+ "complianceType = \"6Hour\";"
				+ "if(this.recentData.appliedVasopressor && this.recentData.appliedVasopressor === \"No\"){"
				+ "emit(\"vasopressor\", {medicalAccount:this.recentData.medicalAccount,threadId:this.id});"
				+ "}"
				+ "if(this.recentData.reassessVolume && this.recentData.reassessVolume === \"No\"){"
				+ "emit(\"reAssesVolume\",{medicalAccount:this.recentData.medicalAccount,threadId:this.id} );"
				+ "}" + "}" + "}" + "};";
		// Flattens inputs into one {values: [...]} object. Emitted objects are pushed, while
		// earlier reduce outputs, recognised by their values array, are concatenated. Repeated
		// reduction of partial results therefore still yields one flat list.
		String reduce = "function(key, values){\n var res = []; values.forEach(function(v){ if(v.values){ res = res.concat(v.values); } else { res.push(v); } }); return {values: res};}";
		// The filter runs before map, so only bundle 111 threads not yet discharged are examined.
		BasicDBObject query = new BasicDBObject("bundleId", 111).append(
				"recentData.dischargedStatus", "No");
		com.mongodb.client.MongoCollection<?> collection = m_mongoMgr
				.getCollection("thread");
		// Inline map-reduce; each result document has the emitted key in _id and the reduced or
		// single emitted object in value.
		MapReduceIterable<?> iterable = collection.mapReduce(map, reduce);
		@SuppressWarnings("unchecked")
		MongoCursor<Document> iterator = (MongoCursor<Document>) iterable
				.filter(query).iterator();
		DBObject responseObject = new BasicDBObject();
		BasicDBObject data = new BasicDBObject();
		BasicDBObject id = new BasicDBObject();
		while (iterator.hasNext()) {
			Document doc = iterator.next();
			BasicDBObject mapped = new BasicDBObject();
			// Round-tripping through JSON turns the result into BasicDBObject and BasicDBList
			// instances, so the casts below can succeed.
			mapped = BasicDBObject.parse(doc.toJson());
			BasicDBObject value = ((BasicDBObject) mapped.get("value"));
			// A key emitted only once never reaches reduce, so its value is the bare
			// {medicalAccount, threadId}. The else branch wraps that object in a one-element list
			// with count 1.
			if (value.get("values") != null) {
				BasicDBList medicalAcList = (BasicDBList) value.get("values");
				id.append(mapped.getString("_id"), medicalAcList);
				data.append(mapped.getString("_id"), medicalAcList.size());
			} else {
				BasicDBList list = new BasicDBList();
				list.add(value);
				id.append(mapped.getString("_id"), list);
				data.append(mapped.getString("_id"), 1);
			}
		}
		// Only steps with at least one non-compliant patient get a key; a step nobody missed is
		// absent from data rather than reported as 0.
		data.append("id", id);
		responseObject.put("success", true);
		responseObject.put("data", data);
		event.getWriter().print(responseObject.toString());
	}

	// get No of patients having Organ failure by number
	public void getNoOfPatientsHavingOrganFailureByNo(ActionEvent event)
			throws Exception {
		// Counts open bundle 111 threads by number of organ dysfunctions. The array index is the
		// value matched: noOrgan matches 0, twoOrgan matches 2, and allOrgan matches 6. Because
		// the match is numeric, a count stored as a string matches none of them.
		String[] oDType = { "noOrgan", "oneOrgan", "twoOrgan", "threeOrgan",
				"fourOrgan", "fiveOrgan","allOrgan" };
		BasicDBObject data = new BasicDBObject();
		BasicDBObject responseObj = new BasicDBObject();
		BasicDBObject id = new BasicDBObject();
		// Each label runs its own pipeline, so seven queries are issued and every label appears in
		// data with its count and in data.id with its list.
		for (int i = 0; i < oDType.length; i++) {
			BasicDBObject matchQuery0 = new BasicDBObject("bundleId", 111);
			matchQuery0.append("recentData.dischargedStatus", "No").append(
					"recentData.NoOforganDisfunction", i);
			BasicDBObject match = new BasicDBObject("$match", matchQuery0);
			BasicDBObject group = new BasicDBObject("$group",
					new BasicDBObject("_id", new BasicDBObject(
							"medicalAccount", "$recentData.medicalAccount")
							.append("threadId", "$id")));

			DBObject project = new BasicDBObject().append("$project",
					new BasicDBObject().append("medicalAccount",
							"$_id.medicalAccount")
							.append("threadId", "$_id.threadId")
							.append("_id", 0));
			BasicDBList result = m_mongoMgr
					.aggregate(m_userThreadcollection, match, group, project);
			if (result.size() > 0) {
				data.append(oDType[i], result.size());
				id.append(oDType[i], result);
			} else {
				id.append(oDType[i], result);
				data.append(oDType[i], 0);
			}
		}
		data.append("id", id);
		responseObj.append("success", true).append("data", data);
		event.getWriter().print(responseObj.toString());
	}

	// get No Of Organ Failure By Organ Type i.e. Renal,Cardiac,Hemato etc.
	public void getNoOfOrganFailureByOrgan(ActionEvent event) throws Exception {
		// The position of each organ fixes the field it checks: cardiac reads ODType01, liver
		// ODType02, and so on up to neuro at ODType06.
		String[] oDType = { "cardiac", "liver", "renal", "hemato",
				"respiratory", "neuro" };
		BasicDBObject responseObj = new BasicDBObject();
		BasicDBObject data = new BasicDBObject();
		BasicDBObject id = new BasicDBObject();
		BasicDBObject matchQuery0 = new BasicDBObject("bundleId", 111);
		// Only threads with at least one organ dysfunction, i.e. a NoOforganDisfunction greater
		// than 0, are considered for every organ.
		BasicDBObject matchQuery1 = new BasicDBObject(
				"recentData.NoOforganDisfunction", new BasicDBObject("$gt", 0));
		BasicDBObject matchQuery2 = new BasicDBObject(
				"recentData.dischargedStatus", "No");
		for (int i = 0; i < oDType.length; i++) {
			// The "0" is a literal prefix, so index plus one gives two-digit names only for 1 to
			// 9. An organ can be counted for several patients, and a patient can be counted under
			// several organs.
			BasicDBObject matchQuery3 = new BasicDBObject("recentData.ODType0"
					+ (i + 1), "checked");
			BasicDBList list = new BasicDBList();
			list.add(matchQuery0);
			list.add(matchQuery1);
			list.add(matchQuery2);
			list.add(matchQuery3);
			BasicDBObject andQuery = new BasicDBObject("$and", list);
			BasicDBObject match = new BasicDBObject("$match", andQuery);
			BasicDBObject group = new BasicDBObject("$group",
					new BasicDBObject("_id", new BasicDBObject(
							"medicalAccount", "$recentData.medicalAccount")
							.append("threadId", "$id")));

			DBObject project = new BasicDBObject().append("$project",
					new BasicDBObject().append("medicalAccount",
							"$_id.medicalAccount")
							.append("threadId", "$_id.threadId")
							.append("_id", 0));
			BasicDBList result = m_mongoMgr
					.aggregate(m_userThreadcollection, match, group, project);
			BasicDBList medicalAcList = new BasicDBList();
			// Lists go into data.id only for organs with matches, but the count is always written.
			// An organ with no patients therefore shows 0 in data but has no key under data.id.
			if (result.size() > 0) {
				id.append(oDType[i], result);
			}
			data.append(oDType[i], result.size());
		}
		data.append("id", id);
		responseObj.append("success", true).append("data", data);
		event.getWriter().print(responseObj.toString());
	}

	// get number Of patients Approaching 3 and 6 Hour compliance time
	public void getNoOfPatientsApproaching_Three_Six_Hour(ActionEvent event)
			throws Exception {
		int bundleId = event.getInt("bundleId");
		JSONArray filterArray = new JSONArray();
		// filters is a JSON array of {name, value} objects; without it no extra conditions are
		// added.
		if (event.getString("filters") != null) {
			filterArray = new JSONArray(event.getString("filters"));
		}
		// Permission depends only on the session and the requested bundleId; a refusal skips all
		// database work.
		boolean permissionFlag = checkThreadPermission(event, bundleId);
		if (permissionFlag == true) {
			MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
			String map = null;
			// Bundle 111 measures elapsed time from sepsisTimeZero alone. Elapsed minutes of 180
			// or fewer give hour3, 360 or fewer give hour6. So 90 minutes lands in hour3, 200 in
			// hour6, and 400 emits nothing. A time zero in the future gives a negative difference
			// and also lands in hour3.
			if (bundleId == 111) {
				map = "function (){"
						+ "var admitDate, todaysDate, timeDiff, newAdmitDate, complianceType;"
						+ "if(this.recentData.sepsisTimeZero){ "
						+ "admitDate = this.recentData.sepsisTimeZero;"
						+ " newAdmitDate = new Date(admitDate).getTime();"
						+ "todaysDate = new Date().getTime();"
						+ "timeDiff = (todaysDate - newAdmitDate) / 60000;"
						+ " if(timeDiff <= 180){"
						+ "var remaingTime = Math.floor(timeDiff) ; "
						+ " complianceType = 'hour3'; "
						+ " var obj ={}; obj.recentData = this.recentData; "
						+ "obj.mrnNumber =  this.recentData.mrnNumber; "
						+ "obj.medicalAccount =  this.recentData.medicalAccount; "
						+ "obj.threadId = this.id;"
						+ "obj.apacheScore = this.recentData.apacheScore;"
						+ "obj.sepsisTimeZero = this.recentData.sepsisTimeZero ;"
						+ "obj.severity_hypotensive = this.recentData.hypotensive ; "
						+ "obj.severity_onVasopressors = this.recentData.onVasopressors;"
						+ "obj.severity_intubated = this.recentData.intubated;"
						+ "obj.severity_respiratory = this.recentData.respiratoryDistress;"
						+ "obj.firstName = this.recentData.firstName;"
						+ "obj.lastName = this.recentData.lastName; "
						+ "obj.currentLocation = this.recentData.roomNo; "
						+ "obj.SBPorMAP = this.recentData.organFailureType01;"
						+ "obj.lactateLevel = this.recentData.lactateLevel;"
						+ "obj.initialLactateLebelDrawn = this.recentData.initialLactateLebelDrawn;"
						+ "obj.bloodCulture = this.recentData.bloodCultureDrawn; "
						+ "obj.Antibiotics  = this.recentData.antiBioticsAdministered; "
						+ "obj.antibiotics1 = this.recentData.antibiotics1; "
						+ "obj.antibiotics2 = this.recentData.antibiotics2;"
						+ "obj.antibiotics3 = this.recentData.antibiotics3;"
						+ "obj.additionalAntibioticRequired = this.recentData.additionalAntibioticRequired;"
						+ "obj.wasHypotensive = this.recentData.wasHypotensive;"
						+ "obj.Fluid = this.recentData.fluidAdministrationDone;"
						+ "obj.hemo = this.recentData.hemoDymanicallyStable;"
						+ "obj.Resp = this.recentData.RespDistress;"
						+ "obj.intubated = this.recentData.intubated;"
						+ "obj.onPressor = this.recentData.onPressors;"
						+ "obj.lowUrine = this.recentData.lowUrineOutput; emit(complianceType, obj)}"
						+ "else if(timeDiff <= 360){var remaingTime = Math.floor(timeDiff) ; complianceType = 'hour6'; var obj ={}; "
						+ "obj.recentData = this.recentData; "
						+ "obj.mrnNumber =  this.recentData.mrnNumber; "
						+ "obj.medicalAccount =  this.recentData.medicalAccount; "
						+ "obj.threadId = this.id;"
						+ "obj.apacheScore = this.recentData.apacheScore;"
						+ "obj.sepsisTimeZero = this.recentData.sepsisTimeZero ;"
						+ "obj.Fluid = this.recentData.fluidAdministrationDone ; "
						+ "obj.wasHypotensive = this.recentData.wasHypotensive ; "
						+ "obj.wasHypotensiveAfter = this.recentData.wasHypotensiveAfter ; "
						+ "obj.wasHypotensiveTimeZero = this.recentData.wasHypotensiveTimeZero ; "
						+ "obj.firstName = this.recentData.firstName;"
						+ "obj.lastName = this.recentData.lastName; obj.currentLocation = this.recentData.roomNo; obj.Vasopressor = this.recentData.appliedVasopressor;"
						+ "obj.hypotensive30ccperkgBolus = this.recentData.hypotensive30ccperkgBolus;"
						+ "obj.physicianvisibility = this.recentData.physicianReassessmentVisibilty ;"
						+ "obj.fluidContraindicated = this.recentData.fluidContraindicated ;"
						+ "obj.vasopressorsRequired = this.recentData.vasopressorsRequired; "
						+ "obj.physicianReassessment = this.recentData.physicianReassessment ; obj.lactedRedrawn = this.recentData.repeatLactateLevelDrawn ; obj.vitalSign = this.recentData.examinedVitalSign ? this.recentData.examinedVitalSign : 'NA';obj.reassessVolume = this.recentData.reassessVolume ? this.recentData.reassessVolume : 'NA';obj.SBPorMAP = this.recentData.organFailureType01;obj.lactateLevel = this.recentData.lactateLevel;"
						+ "obj.initialLactateLebelDrawn = this.recentData.initialLactateLebelDrawn;obj.tenml = this.recentData['10mlKgFluidGiven'];obj.hemo = this.recentData.hemoDymanicallyStable;obj.Resp = this.recentData.RespDistress;obj.intubated = this.recentData.intubated;obj.onPressor = this.recentData.onPressors;"
						+ "obj.lowUrine = this.recentData.lowUrineOutput;obj.crystal = this.recentData.crystalloidAdministered ? this.recentData.crystalloidAdministered : 'NA';"
						+ " emit(complianceType, obj)}}};";
			} else {
				// Other bundles prefer triageTimeZero unless it holds the string 'Invalid Date',
				// and fall back to sepsisTimeZero under the same test plus non-empty. If neither
				// qualifies, admitDate stays undefined, the elapsed time is NaN, and the thread is
				// not emitted.
				map = "function (){"
						+ "var admitDate, todaysDate, timeDiff, newAdmitDate, complianceType;"
						+ "if(this.recentData.sepsisTimeZero || this.recentData.triageTimeZero){"
						+ "if(this.recentData.triageTimeZero && this.recentData.triageTimeZero!='Invalid Date'){"
						+ "admitDate = this.recentData.triageTimeZero;"
						+ "}"
						+ "else if(this.recentData.sepsisTimeZero!='' && this.recentData.sepsisTimeZero!='Invalid Date'){"
						+ "admitDate = this.recentData.sepsisTimeZero;"
						+ "}"
						+ " newAdmitDate = new Date(admitDate).getTime();"
						+ "todaysDate = new Date().getTime();"
						+ "timeDiff = (todaysDate - newAdmitDate) / 60000;"
						+ " if(timeDiff <= 180){"
						+ "var remaingTime = Math.floor(timeDiff) ; "
						+ " complianceType = 'hour3'; "
						+ " var obj ={}; obj.recentData = this.recentData; "
						+ "obj.medicalAccount =  this.recentData.medicalAccount; "
						+ "obj.threadId = this.id;obj.apacheScore = this.recentData.apacheScore;"
						+ "obj.sepsisTimeZero = this.recentData.sepsisTimeZero ;"
						+ "obj.triageTimeZero = this.recentData.triageTimeZero ;"
						+ "obj.severity_hypotensive = this.recentData.hypotensive ; "
						+ "obj.severity_onVasopressors = this.recentData.onVasopressors;"
						+ "obj.severity_intubated = this.recentData.intubated;"
						+ "obj.severity_respiratory = this.recentData.respiratoryDistress;"
						+ "obj.firstName = this.recentData.firstName;"
						+ "obj.lastName = this.recentData.lastName; "
						+ "obj.currentLocation = this.recentData.roomNo; "
						+ "obj.SBPorMAP = this.recentData.organFailureType01;"
						+ "obj.lactateLevel = this.recentData.lactateLevel;"
						+ "obj.initialLactateLebelDrawn = this.recentData.initialLactateLebelDrawn;"
						+ "obj.bloodCulture = this.recentData.bloodCultureDrawn; "
						+ "obj.Antibiotics  = this.recentData.antiBioticsAdministered; "
						+ "obj.antibiotics1 = this.recentData.antibiotics1; "
						+ "obj.antibiotics2 = this.recentData.antibiotics2;"
						+ "obj.antibiotics3 = this.recentData.antibiotics3;"
						+ "obj.additionalAntibioticRequired = this.recentData.additionalAntibioticRequired;"
						+ "obj.wasHypotensive = this.recentData.wasHypotensive;"
						+ "obj.Fluid = this.recentData.fluidAdministrationDone;"
						+ "obj.hemo = this.recentData.hemoDymanicallyStable;"
						+ "obj.Resp = this.recentData.RespDistress;"
						+ "obj.intubated = this.recentData.intubated;"
						+ "obj.onPressor = this.recentData.onPressors;"
						+ "obj.lowUrine = this.recentData.lowUrineOutput; emit(complianceType, obj)}"
						+ "else if(timeDiff <= 360){"
						+ "var remaingTime = Math.floor(timeDiff) ; "
						+ "complianceType = 'hour6'; "
						+ "var obj ={}; "
						+ "obj.recentData = this.recentData; "
						+ "obj.medicalAccount =  this.recentData.medicalAccount; "
						+ "obj.threadId = this.id;"
						+ "obj.apacheScore = this.recentData.apacheScore;"
						+ "obj.sepsisTimeZero = this.recentData.sepsisTimeZero ;"
						+ "obj.triageTimeZero = this.recentData.triageTimeZero ;"
						+ "obj.Fluid = this.recentData.fluidAdministrationDone ;"
						+ "obj.repeatlactatelevel = this.recentData.repeatlactatelevel ; "
						+ "obj.wasHypotensive = this.recentData.wasHypotensive ; "
						+ "obj.wasHypotensiveAfter = this.recentData.wasHypotensiveAfter ; "
						+ "obj.wasHypotensiveTimeZero = this.recentData.wasHypotensiveTimeZero ; "
						+ "obj.firstName = this.recentData.firstName;"
						+ "obj.lastName = this.recentData.lastName; "
						+ "obj.currentLocation = this.recentData.roomNo; "
						+ "obj.Vasopressor = this.recentData.appliedVasopressor;"
						+ "obj.hypotensive30ccperkgBolus = this.recentData.hypotensive30ccperkgBolus;"
						+ "obj.physicianvisibility = this.recentData.physicianReassessmentVisibilty ;"
						+ "obj.fluidContraindicated = this.recentData.fluidContraindicated ;"
						+ "obj.vasopressorsRequired = this.recentData.vasopressorsRequired; "
						+ "obj.physicianReassessment = this.recentData.physicianReassessment ; "
						+ "obj.lactedRedrawn = this.recentData.repeatLactateLevelDrawn ; "
						+ "obj.vitalSign = this.recentData.examinedVitalSign ? this.recentData.examinedVitalSign : 'NA';"
						+ "obj.reassessVolume = this.recentData.reassessVolume ? this.recentData.reassessVolume : 'NA';"
						+ "obj.SBPorMAP = this.recentData.organFailureType01;"
						+ "obj.lactateLevel = this.recentData.lactateLevel;"
						+ "obj.initialLactateLebelDrawn = this.recentData.initialLactateLebelDrawn;"
						+ "obj.tenml = this.recentData['10mlKgFluidGiven'];"
						+ "obj.hemo = this.recentData.hemoDymanicallyStable;"
						+ "obj.Resp = this.recentData.RespDistress;"
						+ "obj.intubated = this.recentData.intubated;"
						+ "obj.onPressor = this.recentData.onPressors;"
						+ "obj.lowUrine = this.recentData.lowUrineOutput;"
						+ "obj.crystal = this.recentData.crystalloidAdministered ? this.recentData.crystalloidAdministered : 'NA';"
						+ " emit(complianceType, obj)}}};";
			}
			// Builds {values, count} so that both first-time and repeated reduction give correct
			// totals. Each input adds 1; a partial result cancels that 1 and adds 1 per leaf entry
			// it holds. Example: [a, b] gives count 2. Re-reducing [{values:[a,b],count:2}, c]
			// gives 1 - 1 + 2 for the first input plus 1 for c, so count 3 with values [a, b, c].
			String reduce = "function(key, values){ var res = {values:[],count:0};values.forEach(function(value){res.count = res.count+1;if(typeof value.values == 'undefined'){ res.values.push(value);}else{ res.count = res.count-1;value.values.forEach(function(threadValue){if(typeof threadValue.values == 'undefined'){ res.values.push(threadValue);res.count = res.count+1;}})};}); return res;}";
			// The $or accepts threads at the requested patientLocation or with a null location. In
			// MongoDB a null match also covers a missing field, so threads without a location
			// always pass.
			BasicDBList loc = new BasicDBList();
			BasicDBObject loc1 = new BasicDBObject();
			BasicDBObject loc2 = new BasicDBObject();
			loc1.put("configData.patientLocation",
					event.getString("patientLoc"));
			loc2.put("configData.patientLocation", null);
			loc.add(loc1);
			loc.add(loc2);
			BasicDBObject query = null;
			// Boolean.parseBoolean returns true only for "true" in any case; a missing or other
			// version value takes the branch without the versionAvailable condition.
			boolean version = Boolean
					.parseBoolean(event.getString("version"));
			if (version == true) {
				// Without patientLoc the location $or is left out entirely, so threads at every
				// location are included.
				if (event.getString("patientLoc") == null) {
					query = new BasicDBObject().append("bundleId", bundleId)
							.append("recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("isTrash", false)
							.append("configData.versionAvailable", "Yes");
				} else {
					query = new BasicDBObject().append("bundleId", bundleId)
							.append("recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("isTrash", false)
							.append("$or", loc)
							.append("configData.versionAvailable", "Yes");
				}
			} else {
				if (event.getString("patientLoc") == null) {
					query = new BasicDBObject().append("bundleId", bundleId)
							.append("recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("isTrash", false);
				} else {
					query = new BasicDBObject().append("bundleId", bundleId)
							.append("recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("isTrash", false)
							.append("$or", loc);
				}
			}
			// Each filter adds an equality on its field with the value as a string.
			// BasicDBObject.append replaces an existing key, so a later filter on the same field
			// overrides the earlier one. A filter without a name or value throws JSONException
			// from getString.
			for (int i = 0; i < filterArray.length(); i++) {
				JSONObject obj = filterArray.getJSONObject(i);
				String name = obj.getString("name");
				String value = obj.getString("value");
				// query operators are not accepted as filter fields
				if (name.startsWith("$")) {
					continue;
				}
				query.append(name, value);
			}
			// Both branches sort the input by recentData.sepsisTimeZero ascending, which sets the
			// order in which threads reach map.
			BasicDBObject sort = new BasicDBObject();
			if(bundleId == 111){
				sort = new BasicDBObject().append("recentData.sepsisTimeZero",
						1);
			}
			else{
				sort = new BasicDBObject().append("recentData.sepsisTimeZero",
						1);
			}
			com.mongodb.client.MongoCollection<?> collection = m_mongoMgr
					.getCollection("thread");
			MapReduceIterable<?> iterable = collection.mapReduce(map, reduce);
			@SuppressWarnings("unchecked")
			MongoCursor<Document> iterator = (MongoCursor<Document>) iterable
					.filter(query).sort(sort).iterator();
			DBObject responseObject = new BasicDBObject();
			BasicDBObject data = new BasicDBObject();
			// When nothing was emitted, both hour3 and hour6 are reported with count 0 and empty
			// lists. When results exist, only the keys that were emitted appear, so data may hold
			// just one of the two.
			if (iterator.hasNext()) {
				while (iterator.hasNext()) {
					Document doc = iterator.next();
					BasicDBObject mainObj = new BasicDBObject();
					mainObj = BasicDBObject.parse(doc.toJson());
					String objKey = mainObj.getString("_id");
					BasicDBObject valueObject = (BasicDBObject) mainObj
							.get("value");
					BasicDBObject tempDataObj = new BasicDBObject();
					// A bucket with a single thread skips reduce and arrives as the bare emitted
					// object, so it is wrapped as count 1 with a one-element list.
					if (!valueObject.containsKey("values")) {
						tempDataObj.put("count", 1);
						BasicDBList valueList = new BasicDBList();
						valueList.add(valueObject);
						tempDataObj.put("values", valueList);
					} else {
						tempDataObj.put("count", valueObject.get("count"));
						tempDataObj.put("values", valueObject.get("values"));
					}
					data.put(objKey, tempDataObj);
				}
			} else {
				BasicDBObject hour3Obj = new BasicDBObject();
				hour3Obj.put("count", 0);
				hour3Obj.put("values", new BasicDBList());
				data.put("hour3", hour3Obj);
				BasicDBObject hour6Obj = new BasicDBObject();
				hour6Obj.put("count", 0);
				hour6Obj.put("values", new BasicDBList());
				data.put("hour6", hour6Obj);
			}
			responseObject.put("success", true);
			responseObject.put("data", data);
			event.getWriter().print(responseObject.toString());
		} else {
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", false);
			responseObject.put("msg", "Permission Denied!");
			event.getWriter().print(responseObject.toString());
		}
	}

	/**
	 * Returns true when the session marks the user as org admin, or when any entry in the
	 * session's bundleInfo list has a matching bundleId. getSession(false) does not create a
	 * session, so a request without one is refused. isOrgAdmin must be exactly the string "true".
	 * A missing bundleInfo leaves an empty array and so a refusal. Each bundleInfo entry's
	 * bundleId is cast to Integer, so a non-integer entry throws ClassCastException.
	 */
	private boolean checkThreadPermission(ActionEvent event, int bundleIdKey)
			throws JSONException {
		HttpSession session = event.getSession(false);
		if (session == null) {
			return false;
		}
		String isOrgAdmin = (String) session.getAttribute("isOrgAdmin");
		Object eventSessionBundleInfo = session.getAttribute("bundleInfo");
		// get bundle Info Object from session by passing get Method
		JSONArray sessionBundleInfojsonArray = new JSONArray();
		if (eventSessionBundleInfo != null) {
			sessionBundleInfojsonArray = new JSONArray(
					eventSessionBundleInfo.toString());
		}
		boolean permissionFlag = false;
		if (!"true".equals(isOrgAdmin)) {
			for (int i = 0; i < sessionBundleInfojsonArray.length(); i++) {
				Integer bundleId = (Integer) sessionBundleInfojsonArray
						.getJSONObject(i).get("bundleId");
				// The first match returns at once; the remaining entries are not read.
				if (bundleId.equals(bundleIdKey)) {
					permissionFlag = true;
					return permissionFlag;
				}
			}
		} else {
			permissionFlag = true;
		}
		return permissionFlag;
	}

	// get No Of Patients Having Three Or Six Hour non compliance for sepsis dd
	public void getNoOfPatientHaving3Or6HourNoncompliance(ActionEvent event)
			throws Exception {
		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		String map = "function (){"
				+ "\t\t\t  var admitDate, todaysDate, timeDiff, newAdmitDate, complianceType;"
				+ "\t\t\t      if(this.recentData.sepsisTimeZero){"
				+ "\t\t\t          admitDate = this.recentData.sepsisTimeZero;"
				+ "\t\t\t           newAdmitDate = new Date(admitDate).getTime();"
				+ "\t\t\t          todaysDate = new Date().getTime();"
				+ "\t\t\t          timeDiff = (todaysDate - newAdmitDate) / 60000; "
				+ "if(timeDiff >= 180){"
				+ "\tcomplianceType = 'hour3';             if(this.recentData.CSType01 != 'checked'){  var obj = {}; obj.medicalAccount = this.recentData.medicalAccount ; obj.threadId = this.id; emit('H3NonCompliance', {medicalAccount:this.recentData.medicalAccount,threadId:this.id}); }  }         if(timeDiff >= 360){           complianceType = 'hour6';         if(this.recentData.CSType02 != 'checked'){var obj = {}; obj.medicalAccount = this.recentData.medicalAccount ; obj.threadId = this.id;               emit('H6NonCompliance', {medicalAccount:this.recentData.medicalAccount,threadId:this.id});  }  }  }};";
		// Same flattening as the reducer of the per-process count: leaf objects are pushed and
		// earlier partial lists are concatenated into obj.values.
		String reduce = "function(key, values){ var obj = {} ; obj.values = []; values.forEach(function(v){ if(v.values){ obj.values = obj.values.concat(v.values); } else { obj.values.push(v); } }); return obj ; };\t";
		// Unlike the per-process count, this also requires recentData.isSepsis "Yes", so only open
		// sepsis threads of bundle 111 are checked.
		BasicDBObject query = new BasicDBObject("bundleId", 111)
				.append("recentData.dischargedStatus", "No")
				.append("recentData.isSepsis", "Yes");
		com.mongodb.client.MongoCollection<?> collection = m_mongoMgr
				.getCollection("thread");

		MapReduceIterable<?> iterable = collection.mapReduce(map, reduce);
		@SuppressWarnings("unchecked")
		MongoCursor<Document> iterator = (MongoCursor<Document>) iterable
				.filter(query).iterator();
		DBObject responseObject = new BasicDBObject();
		BasicDBObject data = new BasicDBObject();
		BasicDBObject id = new BasicDBObject();
		while (iterator.hasNext()) {
			Document doc = iterator.next();
			BasicDBObject mapped = new BasicDBObject();
			mapped = BasicDBObject.parse(doc.toJson());
			BasicDBObject value = ((BasicDBObject) mapped.get("value"));
			// As in the per-process count, a key emitted by a single thread arrives unwrapped and
			// is reported with count 1.
			if (value.get("values") != null) {
				BasicDBList medicalAcList = (BasicDBList) value.get("values");
				id.append(mapped.getString("_id"), medicalAcList);
				data.append(mapped.getString("_id"), medicalAcList.size());
			} else {
				BasicDBList list = new BasicDBList();
				list.add(value);
				id.append(mapped.getString("_id"), list);
				data.append(mapped.getString("_id"), 1);
			}
		}
		data.append("id", id);
		responseObject.put("success", true);
		responseObject.put("data", data);
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Returns one entry per open bundle 111 thread that has a hospitalAdmitDate, holding
	 * medicalAccount, patient name, apacheScore and length of stay in days. Days are the elapsed
	 * milliseconds divided by 86,400,000 (60000*60*24) and rounded, so 36 hours gives 1.5, which
	 * rounds to 2.
	 */
	public void getLOSVsApacheScore(ActionEvent event) throws Exception {

		MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
		String map = "function (){ var admitDate, todaysDate, day, newAdmitDate, apacheScore;    if(this.recentData.hospitalAdmitDate){       admitDate = this.recentData.hospitalAdmitDate;      newAdmitDate = new Date(admitDate).getTime();     todaysDate = new Date().getTime();     day = Math.round((todaysDate - newAdmitDate) / (60000*60*24));    apacheScore = this.recentData.apacheScore;\t   var threadId = this.id;\t   var name = this.recentData.patientname;\t   var medicalAccount = this.recentData.medicalAccount;    var obj = {};    obj.medicalAccount = medicalAccount;    obj.name = name;    obj.los = day;    obj.apacheScore = apacheScore ;     emit(threadId,obj);  }};";
		// The key is the thread id, so reduce only runs if two documents share one. In that case
		// the value becomes {key, values} instead of the single object the loop below expects.
		String reduce = "function(key, values){ var obj = {};obj.key = key;obj.values = Array.prototype.slice.call(values); return obj;};";
		BasicDBObject query = new BasicDBObject("bundleId", 111).append(
				"recentData.dischargedStatus", "No");
		com.mongodb.client.MongoCollection<?> collection = m_mongoMgr
				.getCollection("thread");

		MapReduceIterable<?> iterable = collection.mapReduce(map, reduce);
		@SuppressWarnings("unchecked")
		MongoCursor<Document> iterator = (MongoCursor<Document>) iterable
				.filter(query).iterator();
		BasicDBList data = new BasicDBList();
		while (iterator.hasNext()) {
			Document doc = iterator.next();
			BasicDBObject mapped = new BasicDBObject();
			mapped = BasicDBObject.parse(doc.toJson());
			BasicDBObject dataObj = ((BasicDBObject) mapped.get("value"));
			// _id holds the emitted thread id; it is read as an int and copied into the entry as
			// threadId.
			dataObj.append("threadId", mapped.getInt("_id"));
			data.add(dataObj);
		}
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		responseObject.put("data", data);
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Despite the name, the window passed is 12 hours back from now.
	 */
	public void getNoOfAddmitedInToday(ActionEvent event) throws Exception {

		getNoOfAddmitedWithInHours(event, 12);
	}

	public void getNoOfAddmitedInTodayTwentyFour(ActionEvent event)
			throws Exception {

		getNoOfAddmitedWithInHours(event, 24);
	}

	public void getNoOfAddmitedInFortyEightHours(ActionEvent event)
			throws Exception {

		getNoOfAddmitedWithInHours(event, 48);
	}

	/**
	 * Lists threads of a bundle whose time zero lies within the last duration hours. bundleId
	 * defaults to 111 when the request omits it. The time-zero choice per bundle follows
	 * getNoOfPatientsApproaching_Three_Six_Hour. Every match is emitted under the single key 'id',
	 * so the map-reduce yields at most one result document.
	 */
	public void getNoOfAddmitedWithInHours(ActionEvent event, int duration)
			throws Exception {
		int bundleId = 111;
		if (event.getString("bundleId") != null) {
			bundleId = event.getInt("bundleId");
		}
		JSONArray filterArray = new JSONArray();
		if (event.getString("filters") != null) {
			filterArray = new JSONArray(event.getString("filters"));
		}
		boolean permissionFlag = checkThreadPermission(event, bundleId);
		if (permissionFlag == true) {
			String map = null;
			if (bundleId == 111) {
				// The window runs from now minus duration*3600*1000 milliseconds up to now, both
				// ends inclusive; with duration 12 that is 43,200,000 ms back. Times in the future
				// fall outside. A missing sepsisTimeZero passes the != '' test but gives NaN, so
				// it is not emitted.
				map = " function (){var admitDate;if(this.recentData.sepsisTimeZero!=''){admitDate = this.recentData.sepsisTimeZero;var aDate = new Date(admitDate).getTime();var yDate = new Date()-("
						+ duration
						+ "*3600*1000);var tDate = new Date().getTime();if(aDate >= yDate && aDate <= tDate){var obj = {};obj.medicalAccount = this.recentData.medicalAccount;obj.id = this.id;obj.sepsisTimeZero = this.recentData.sepsisTimeZero;obj.medicalRec = this.recentData.medicalRec;emit('id', obj);}}}";
			} else {
				map = " function (){var admitDate;if(this.recentData.sepsisTimeZero!='' || this.recentData.triageTimeZero!=''){if(this.recentData.triageTimeZero && this.recentData.triageTimeZero!= 'Invalid Date'){admitDate = this.recentData.triageTimeZero;}else if(this.recentData.sepsisTimeZero !='' && this.recentData.sepsisTimeZero!= 'Invalid Date'){admitDate = this.recentData.sepsisTimeZero;}var aDate = new Date(admitDate).getTime();var yDate = new Date()-("
						+ duration
						+ "*3600*1000);var tDate = new Date().getTime();if(aDate >= yDate && aDate <= tDate){var obj = {};obj.medicalAccount = this.recentData.medicalAccount;obj.id = this.id;obj.sepsisTimeZero = this.recentData.sepsisTimeZero;obj.triageTimeZero = this.recentData.triageTimeZero;obj.medicalRec = this.recentData.medicalRec;emit('id', obj);}}}";
			}
			String reduce = "function(key, values){var sum = 0;values.forEach(function(doc){sum += 1;});return {count : sum, admitedToday:values};}";
			// Same counting reducer as getNoOfPatientsApproaching_Three_Six_Hour; this is the one
			// passed to mapReduce below.
			String reduce1 = "function(key, values){ var res = {values:[],count:0};values.forEach(function(value){res.count = res.count+1;if(typeof value.values == 'undefined'){ res.values.push(value);}else{ res.count = res.count-1;value.values.forEach(function(threadValue){if(typeof threadValue.values == 'undefined'){ res.values.push(threadValue);res.count = res.count+1;}})};}); return res;}";
			BasicDBList loc = new BasicDBList();
			BasicDBObject loc1 = new BasicDBObject();
			BasicDBObject loc2 = new BasicDBObject();
			loc1.put("configData.patientLocation",
					event.getString("patientLoc"));
			loc2.put("configData.patientLocation", null);
			loc.add(loc1);
			loc.add(loc2);
			BasicDBObject query = null;
			boolean version = Boolean
					.parseBoolean(event.getString("version"));
			if (version == true) {
				if (event.getString("patientLoc") == null) {
					query = new BasicDBObject("bundleId", bundleId).append(
							"recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("isTrash", false)
							.append("configData.versionAvailable", "Yes");
				} else {
					query = new BasicDBObject("bundleId", bundleId).append(
							"recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("isTrash", false).append("$or", loc)
							.append("configData.versionAvailable", "Yes");
				}
			} else {
				if (event.getString("patientLoc") == null) {
					query = new BasicDBObject("bundleId", bundleId).append(
							"recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("isTrash", false);
				} else {
					query = new BasicDBObject("bundleId", bundleId).append(
							"recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("isTrash", false).append("$or", loc);
				}
			}
			for (int i = 0; i < filterArray.length(); i++) {
				JSONObject obj = filterArray.getJSONObject(i);
				String name = obj.getString("name");
				String value = obj.getString("value");
				// query operators are not accepted as filter fields
				if (name.startsWith("$")) {
					continue;
				}
				query.append(name, value);
			}
			com.mongodb.client.MongoCollection<?> collection = m_mongoMgr
					.getCollection("thread");
			MapReduceIterable<?> iterable = collection.mapReduce(map, reduce1);
			@SuppressWarnings("unchecked")
			Document doc = ((MapReduceIterable<Document>) iterable)
					.filter(query).first();
			BasicDBObject mapped = null;
			if (doc != null) {
				mapped = BasicDBObject.parse(doc.toJson());
			}
			BasicDBObject data = new BasicDBObject();
			DBObject responseObject = new BasicDBObject();
			if (mapped != null) {
				BasicDBObject valueObj = (BasicDBObject) mapped.get("value");
				// One matching thread skips reduce and arrives unwrapped, so it is reported as
				// count 1 with a one-element list.
				if (!valueObj.containsKey("values")) {
					BasicDBList valueList = new BasicDBList();
					valueList.add(valueObj);
					data.put("values", valueList);
					data.put("count", 1);
				} else {
					data.put("values",
							((BasicDBObject) mapped.get("value")).get("values"));
					data.put("count",
							((BasicDBObject) mapped.get("value")).get("count"));
				}
			} else {
				BasicDBList valueList = new BasicDBList();
				data.put("values", valueList);
				data.put("count", 0);
			}
			responseObject.put("data", data);
			responseObject.put("success", true);
			event.getWriter().print(responseObject.toString());
		} else {
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", false);
			responseObject.put("msg", "Permission Denied!");
			event.getWriter().print(responseObject.toString());
		}
	}

	// get addmited List
	public void getAddmitedList(ActionEvent event) throws Exception {
		int bundleId = event.getInt("bundleId");
		JSONArray filterArray = new JSONArray();
		if (event.getString("filters") != null) {
			filterArray = new JSONArray(event.getString("filters"));
		}
		boolean permissionFlag = checkThreadPermission(event, bundleId);
		if (permissionFlag == true) {
			BasicDBObject data = new BasicDBObject();
			BasicDBObject responseObj = new BasicDBObject();
			BasicDBList loc = new BasicDBList();
			BasicDBObject loc1 = new BasicDBObject();
			BasicDBObject loc2 = new BasicDBObject();
			loc1.put("configData.patientLocation",
					event.getString("patientLoc"));
			loc2.put("configData.patientLocation", null);
			loc.add(loc1);
			loc.add(loc2);
			BasicDBObject matchQuery = null;
			boolean version = Boolean
					.parseBoolean(event.getString("version"));
			if (version == true) {
				if (event.getString("patientLoc") == null) {
					matchQuery = new BasicDBObject("bundleId", bundleId)
							.append("isTrash", false)
							.append("recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("configData.versionAvailable", "Yes");
				} else {
					matchQuery = new BasicDBObject("bundleId", bundleId)
							.append("isTrash", false)
							.append("recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("$or", loc)
							.append("configData.versionAvailable", "Yes");
				}
			} else {
				if (event.getString("patientLoc") == null) {
					matchQuery = new BasicDBObject("bundleId", bundleId)
							.append("isTrash", false)
							.append("recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes");
				} else {
					matchQuery = new BasicDBObject("bundleId", bundleId)
							.append("isTrash", false)
							.append("recentData.dischargedStatus", "No")
							.append("recentData.isSepsis", "Yes")
							.append("$or", loc);
				}
			}
			for (int i = 0; i < filterArray.length(); i++) {
				JSONObject obj = filterArray.getJSONObject(i);
				String name = obj.getString("name");
				String value = obj.getString("value");
				// query operators are not accepted as filter fields
				if (name.startsWith("$")) {
					continue;
				}
				matchQuery.append(name, value);
			}
			BasicDBObject match = new BasicDBObject("$match", matchQuery);
			BasicDBObject group = new BasicDBObject("$group", new BasicDBObject(
					"_id", new BasicDBObject("medicalAccount",
							"$recentData.medicalAccount").append("threadId",
							"$id")));

			DBObject project = new BasicDBObject().append("$project",
					new BasicDBObject().append("medicalAccount",
							"$_id.medicalAccount")
							.append("threadId", "$_id.threadId")
							.append("_id", 0));
			// Runs through the constructor-resolved collection name rather than the literal
			// "thread" used by the map-reduce methods.
			BasicDBList result = m_mongoMgr
					.aggregate(m_userThreadcollection, match, group, project);
			data.append("count", result.size()).append("values", result);
			responseObj.append("success", true).append("data", data);
			event.getWriter().print(responseObj.toString());
		} else {
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", false);
			responseObject.put("msg", "Permission Denied!");
			event.getWriter().print(responseObject.toString());
		}
	}
}

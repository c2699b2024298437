/*
 * Copies a program's baseline costs and its yearly and monthly targets from a thread payload into
 * SQL tables of the organisation's data source. execute opens one connection and looks up the
 * disease id. On ON_NEXT_REPLY it deletes the earlier targets for that id. It then runs
 * updateBaseLine, updateYearlyTarget and updateMonthlyTarget in that order before writing a
 * success JSON. Any SQL, cast or number-parse failure propagates out of execute, so no success
 * response is written.
 */
package com.bramezo.handler;

import com.authentication.ConnectionFactory;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.web.utils.ActionEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class ProgramHandler implements IHandler
{
	@Override
	public void execute(BasicDBObject data, ActionEvent event,int mode) throws Exception {
		
		String orgID = event.getApartment().getOrganizationId();
		// The connection is closed when this block ends, whether the writes succeed or throw.
		try (Connection connection = ConnectionFactory.getDataSource(orgID, "hoag_hospital_new").getConnection())
		{
		
		// Stays 1 when no disease row matches; when several match, the loop keeps the last id
		// read.
		int disease_id = 1;
		String diseaseQuery = "Select * from all_dim_disease where disease =\'Sepsis\'";
		Statement stmt = connection.createStatement();
		ResultSet rs =  stmt.executeQuery(diseaseQuery);
		
		while(rs.next())
		{
			disease_id = rs.getInt("id");
		}
		
		// Only later replies clear the existing yearly and monthly rows for this disease id before
		// re-inserting. On creation and first reply, the inserts add to whatever rows already
		// exist.
		if(mode==IHandler.ON_NEXT_REPLY)
		{
			removeInfo(connection, disease_id);
		}
		// Thread creation carries the program under recentData; every other mode reads
		// newRecentData.
		BasicDBObject program = (BasicDBObject) data.get(mode == IHandler.ON_THREAD_CREATED ? "recentData" : "newRecentData");
		updateBaseLine(connection, program);
		updateYearlyTarget(connection,program, disease_id);
		updateMonthlyTarget(connection,program, disease_id);
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		event.getWriter().print(responseObject.toString());
		}
	}

	/**
	 * For each monthlyTargetBenifitCalculation entry, looks up the month id in all_dim_year by
	 * actualYear and month name, leaving 0 when no row matches, then inserts one row. The disease
	 * column takes programname while disease_id comes from the lookup in execute. A target of
	 * "12.5" is stored as 12.5; a non-numeric target throws and ends the loop.
	 */
	private void updateMonthlyTarget(Connection connection, BasicDBObject data, int disease_id) throws Exception {
		String disease =data.getString("programname");
		PreparedStatement monthIdPS = connection.prepareStatement("Select * from all_dim_year where year = ? and month = ?");
		String monthlyTargetQuery = "INSERT INTO all_fact_monthly_target(  year, month, \"Month Id\", disease, target, disease_id) VALUES (?, ?, ?, ?, ?, ?) ";
		PreparedStatement ps1 = connection.prepareStatement(monthlyTargetQuery);
		BasicDBList monthlyTargetArray = (BasicDBList) data.get("monthlyTargetBenifitCalculation");
		for (int monthlyTarget = 0; monthlyTarget < monthlyTargetArray.size(); monthlyTarget++) 
		{
			BasicDBObject monthlyObject = (BasicDBObject) monthlyTargetArray.get(monthlyTarget);
			String monthName =  monthlyObject.getString("month");
			monthIdPS.setInt(1, monthlyObject.getInt("actualYear"));
			monthIdPS.setString(2, monthName);
			ResultSet rs1 =  monthIdPS.executeQuery();
			int monthId = 0;
			while(rs1.next())
			{
				monthId = rs1.getInt("id");
			}
			int actualYear = monthlyObject.getInt("actualYear");
			ps1.setInt(1, actualYear);
			ps1.setString(2, monthName);
			ps1.setInt(3, monthId);
			ps1.setString(4, disease);
			ps1.setDouble(5, Double.parseDouble(monthlyObject.getString("target")));
			ps1.setInt(6,disease_id);
			ps1.executeUpdate();
		}
	}

	/**
	 * Inserts one row per targetBreakdownAcrossYear entry, taking the id from the
	 * all_fact_yearly_target_seq sequence and storing targetPercent as a float. For example,
	 * targetPercent "30" becomes a target of 30.0.
	 */
	private void updateYearlyTarget(Connection connection, BasicDBObject data, int disease_id) throws Exception {
		String yearlyTargetQuery = "INSERT INTO all_fact_yearly_target( id, year, disease_id, target) "+
								" VALUES (nextval('all_fact_yearly_target_seq'), ?, ?, ?)";
		PreparedStatement ps = connection.prepareStatement(yearlyTargetQuery);
		
		BasicDBList yearlyTargetArray = (BasicDBList) data.get("targetBreakdownAcrossYear");
		
		
		for (int yealyTarget = 0; yealyTarget < yearlyTargetArray.size(); yealyTarget++) 
		{
			
			BasicDBObject yearlyObject = (BasicDBObject) yearlyTargetArray.get(yealyTarget);
			ps.setInt(1,yearlyObject.getInt("year"));
			ps.setInt(2,disease_id);
			ps.setFloat(3,Float.parseFloat(yearlyObject.getString("targetPercent")));
			ps.executeUpdate();
		}
	}

	/**
	 * Writes each DRG's baseline into both all_dim_baseline and all_aggregated_fact, matching on
	 * drg parsed as an integer. An entry whose drg has no row changes nothing in either table.
	 */
	private void updateBaseLine(Connection connection, BasicDBObject data) throws Exception {
		String baselineQuery = " UPDATE all_dim_baseline SET baseline =?  WHERE drg = ? ";
		String all_aggregated_factQuery = " UPDATE all_aggregated_fact SET baseline =?  WHERE drg = ? ";
		
		PreparedStatement baseLinePS = connection.prepareStatement(baselineQuery);
		PreparedStatement baseLinefactPS = connection.prepareStatement(all_aggregated_factQuery);
		BasicDBList baseLineCostPerDrg = (BasicDBList) data.get("baseLineCostPerDrg");
		for(int baselineCount = 0; baselineCount < baseLineCostPerDrg.size(); baselineCount++)
		{
			
			BasicDBObject baselineObj = (BasicDBObject) baseLineCostPerDrg.get(baselineCount);
			baseLinePS.setFloat(1,Float.parseFloat(baselineObj.getString("baseline")));
			baseLinePS.setInt(2,Integer.parseInt(baselineObj.getString("drg")));
			baseLinePS.executeUpdate();
			
			baseLinefactPS.setFloat(1,Float.parseFloat(baselineObj.getString("baseline")));
			baseLinefactPS.setInt(2,Integer.parseInt(baselineObj.getString("drg")));
			baseLinefactPS.executeUpdate();
			
		}
	}
	/**
	 * Deletes every yearly and then every monthly target row for the disease id, with no other
	 * filter, on a connection the caller opens and closes.
	 */
	public void removeInfo(Connection connection, int disease_id) throws Exception
	{
		String yearlyTableRemove = "DELETE from all_fact_yearly_target WHERE disease_id = ?";
		String monthlyTableRemove = "DELETE from all_fact_monthly_target WHERE disease_id = ?";
		PreparedStatement ps = connection.prepareStatement(yearlyTableRemove);
		ps.setInt(1, disease_id);
		ps.executeUpdate();
		
		PreparedStatement ps1 = connection.prepareStatement(monthlyTableRemove);
		ps1.setInt(1, disease_id);
		ps1.executeUpdate();
		
	}
}

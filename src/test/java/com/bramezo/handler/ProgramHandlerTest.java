/*
 * Checks that ProgramHandler, registered on template 7736, writes a program's DRG baselines and
 * its yearly and monthly targets into the PostgreSQL warehouse. start seeds the dimension rows the
 * handler looks up (disease 77 Sepsis, months 77001 and 77002 of year 2077, DRGs 7701 and 7702)
 * and clears earlier targets, so exact rows can be compared. rows flattens query results into text
 * for those comparisons.
 */
package com.bramezo.handler;

import static com.bramezo.handler.HandleExecutorTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** Program baselines and targets, written to the program warehouse (PostgreSQL, see .ci/setup-postgresql.sh). */
public class ProgramHandlerTest {

	/**
	 * Opened once in start and shared by every query in the class.
	 */
	private static Connection warehouse;

	@BeforeClass
	public static void start() throws Exception {
		HandleExecutorTest.client();
		template("7736", "handlers", "ProgramHandler:post");
		warehouse = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/hoag_hospital_new", "bramezo", "bramezo");
		// Deletes come before inserts so a rerun starts from the same rows, while the year rows
		// rely on ON CONFLICT DO NOTHING. Baseline and aggregated rows start at 0, so values
		// written by the handler are easy to tell apart.
		warehouse.createStatement().execute("DELETE FROM all_dim_disease WHERE disease = 'Sepsis' OR id = 77;"
				+ "INSERT INTO all_dim_disease VALUES (77, 'Sepsis');"
				+ "INSERT INTO all_dim_year VALUES (77001, 2077, 'January'), (77002, 2077, 'February') ON CONFLICT DO NOTHING;"
				+ "DELETE FROM all_dim_baseline WHERE drg IN (7701, 7702); DELETE FROM all_aggregated_fact WHERE drg IN (7701, 7702);"
				+ "INSERT INTO all_dim_baseline VALUES (7701, 0), (7702, 0); INSERT INTO all_aggregated_fact VALUES (7701, 0), (7702, 0);"
				+ "DELETE FROM all_fact_yearly_target WHERE disease_id = 77; DELETE FROM all_fact_monthly_target WHERE disease_id = 77;");
	}

	/**
	 * Joins each row's columns with commas and ends each row with a semicolon: rows (7701,
	 * 12500.5) and (7702, 9800) give 7701,12500.5;7702,9800; and no rows give the empty string.
	 */
	private static String rows(String query) throws Exception {
		StringBuilder text = new StringBuilder();
		try (Statement statement = warehouse.createStatement(); ResultSet rows = statement.executeQuery(query)) {
			while (rows.next()) {
				for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++)
					text.append(rows.getString(i)).append(i < rows.getMetaData().getColumnCount() ? "," : ";");
			}
		}
		return text.toString();
	}

	/**
	 * Saves the program JSON as infoData through req 1202 in bundle 7744 and returns the raw
	 * answer.
	 */
	private static String save(String program) throws Exception {
		return HandleExecutorTest.client().bramezo("req", "1202", "bundleId", "7744", "template",
				"{\"id\":\"7736\",\"name\":\"Program\",\"infoData\":" + program + "}");
	}

	@Test
	public void programWritesItsBaselinesAndTargetsForItsDisease() throws Exception {
		String answer = save("{\"programname\":\"Sepsis\",\"baseLineCostPerDrg\":[{\"drg\":\"7701\",\"baseline\":\"12500.5\"},"
				+ "{\"drg\":\"7702\",\"baseline\":\"9800\"}],\"targetBreakdownAcrossYear\":[{\"year\":2077,\"targetPercent\":\"10\"},"
				+ "{\"year\":2078,\"targetPercent\":\"15.5\"}],\"monthlyTargetBenifitCalculation\":[{\"month\":\"January\",\"actualYear\":2077,"
				+ "\"target\":\"1200\"},{\"month\":\"February\",\"actualYear\":2077,\"target\":\"1300.25\"}]}");
		// The answer is passed as the assertion message, so a failure shows what the server said.
		assertTrue(answer, answer.startsWith("{\"success\": true}"));
		// Each DRG's baseline lands in both all_dim_baseline and all_aggregated_fact.
		assertEquals("7701,12500.5;7702,9800;", rows("SELECT drg, baseline FROM all_dim_baseline WHERE drg IN (7701, 7702) ORDER BY drg"));
		assertEquals("7701,12500.5;7702,9800;", rows("SELECT drg, baseline FROM all_aggregated_fact WHERE drg IN (7701, 7702) ORDER BY drg"));
		// Yearly targets are stored under disease id 77, the id seeded for programname Sepsis.
		assertEquals("2077,10;2078,15.5;", rows("SELECT year, target FROM all_fact_yearly_target WHERE disease_id = 77 ORDER BY id"));
		// Each monthly target is matched to its seeded month row: January 2077 to 77001 and
		// February 2077 to 77002.
		assertEquals("January,77001,Sepsis,1200;February,77002,Sepsis,1300.25;",
				rows("SELECT month, \"Month Id\", disease, target FROM all_fact_monthly_target WHERE disease_id = 77 ORDER BY \"Month Id\""));

		// a baseline that is no number stops the program before anything is written
		save("{\"programname\":\"Sepsis\",\"baseLineCostPerDrg\":[{\"drg\":\"7701\",\"baseline\":\"n/a\"}],"
				+ "\"targetBreakdownAcrossYear\":[{\"year\":2079,\"targetPercent\":\"1\"}],\"monthlyTargetBenifitCalculation\":[]}");
		// DRG 7701 keeps the earlier 12500.5 and no 2079 target exists, so nothing from the
		// rejected save was written.
		assertEquals("7701,12500.5;", rows("SELECT drg, baseline FROM all_dim_baseline WHERE drg = 7701"));
		assertEquals("", rows("SELECT year FROM all_fact_yearly_target WHERE year = 2079"));
	}
}

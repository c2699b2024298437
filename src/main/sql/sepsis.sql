-- Sepsis warehouse (connection name "sepsis") read and written by customLanding.CustomLandingManager:
-- scm_worksheet (1712, 1713), sepsis_scm_data (1713), sepsis_coremeasure and its procedures (1716).
-- The code quotes names with double quotes: its connections run with sql_mode ANSI_QUOTES.
CREATE DATABASE IF NOT EXISTS sepsis;
USE sepsis;

CREATE TABLE IF NOT EXISTS scm_worksheet (
  medicalaccount VARCHAR(40) PRIMARY KEY,
  hospital VARCHAR(100),
  `Admission Date` DATE,
  clinical_criteria INT,
  isModified VARCHAR(3) DEFAULT 'No',
  scmtimezero DATETIME,
  septic_shock_time DATETIME,
  appliedvasopressor VARCHAR(10),
  appliedvasopressorcomment VARCHAR(255),
  appliedvasopressortime DATETIME,
  physicianreassessment VARCHAR(10),
  physicianreassessmentcomment VARCHAR(255),
  physicianreassessmenttime DATETIME,
  modified_by VARCHAR(100),
  modified_on VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS sepsis_scm_data (
  medicalaccount VARCHAR(40) PRIMARY KEY,
  scmtimezero DATETIME,
  scmtimezerodate DATE,
  scmtimezerotime TIME,
  clinical_criteria INT
);

-- CMS core measure of each account ("ABC-12345"): time zero, septic shock time zero, and whether the
-- initial lactate was drawn in the measure's window (6 hours before to 3 hours after time zero).
CREATE TABLE IF NOT EXISTS sepsis_coremeasure (
  medical_account VARCHAR(40) PRIMARY KEY,
  cms_timezero DATETIME,
  septic_shock_timezero DATETIME,
  initial_lactate_time DATETIME,
  lactate_compliance VARCHAR(3)
);

CREATE OR REPLACE PROCEDURE update_cms_andschock_timezerocms_coremeasure(IN timezero VARCHAR(40), IN shocktime VARCHAR(40), IN account VARCHAR(40))
  UPDATE sepsis_coremeasure SET cms_timezero = timezero, septic_shock_timezero = shocktime WHERE medical_account = account;

CREATE OR REPLACE PROCEDURE update_lactate_compliance_coremeasure(IN timezero VARCHAR(40), IN account VARCHAR(40))
  UPDATE sepsis_coremeasure SET lactate_compliance = CASE WHEN initial_lactate_time
    BETWEEN CAST(timezero AS DATETIME) - INTERVAL 6 HOUR AND CAST(timezero AS DATETIME) + INTERVAL 3 HOUR THEN 'Yes' ELSE 'No' END
  WHERE REPLACE(medical_account, '-', '') = account;

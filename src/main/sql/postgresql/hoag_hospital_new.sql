-- The program warehouse that handler.ProgramHandler writes through ConnectionFactory's
-- "hoag_hospital_new" connection (PostgreSQL: its inserts draw ids with nextval('...')):
-- DRG baselines, and a disease's yearly and monthly targets.
SELECT 'CREATE DATABASE hoag_hospital_new OWNER bramezo'
  WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'hoag_hospital_new')\gexec
\connect hoag_hospital_new
SET ROLE bramezo;
CREATE TABLE IF NOT EXISTS all_dim_disease (
  id INTEGER PRIMARY KEY,
  disease VARCHAR(128) NOT NULL
);
CREATE TABLE IF NOT EXISTS all_dim_year (
  id INTEGER PRIMARY KEY,
  year INTEGER NOT NULL,
  month VARCHAR(16) NOT NULL
);
CREATE TABLE IF NOT EXISTS all_dim_baseline (
  drg INTEGER PRIMARY KEY,
  baseline REAL
);
CREATE TABLE IF NOT EXISTS all_aggregated_fact (
  drg INTEGER,
  baseline REAL
);
CREATE SEQUENCE IF NOT EXISTS all_fact_yearly_target_seq;
CREATE TABLE IF NOT EXISTS all_fact_yearly_target (
  id INTEGER PRIMARY KEY,
  year INTEGER NOT NULL,
  disease_id INTEGER NOT NULL,
  target REAL
);
CREATE TABLE IF NOT EXISTS all_fact_monthly_target (
  year INTEGER NOT NULL,
  month VARCHAR(16) NOT NULL,
  "Month Id" INTEGER,
  disease VARCHAR(128),
  target DOUBLE PRECISION,
  disease_id INTEGER NOT NULL
);

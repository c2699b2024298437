-- The DRG dimension that service.Service insertDRG (7002) and updateDRG (7003) read and write
-- (PostgreSQL; the request names the server, database and user).
CREATE TABLE IF NOT EXISTS all_dim_drg (
  drg VARCHAR(16) PRIMARY KEY,
  drg_desc VARCHAR(512)
);
GRANT ALL ON all_dim_drg TO bramezo;

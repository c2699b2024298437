-- The devices registered for push notifications, read by websocket.SessionHandler (chat) and
-- alertevent.AlertEventHandler (alerts) through ConnectionFactory's "admin" connection.
CREATE DATABASE IF NOT EXISTS admin;
CREATE TABLE IF NOT EXISTS admin.user_registry (
  regd_id VARCHAR(512) NOT NULL,
  user_id VARCHAR(255) NOT NULL,
  build_type VARCHAR(32),
  device_type VARCHAR(32),
  status BOOLEAN NOT NULL DEFAULT TRUE,
  PRIMARY KEY (regd_id)
);

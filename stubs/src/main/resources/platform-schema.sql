-- Stand-in for the host platform's tables (H2), created at start when missing.
CREATE TABLE IF NOT EXISTS ${db_table_prefix}id_sequence (key_name VARCHAR(100) PRIMARY KEY, next_value INT NOT NULL);

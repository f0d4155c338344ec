-- The integration kit's own tables (H2). ${db_table_prefix} is set by the db_table_prefix setting.
-- turnstile: staged forms uploads, their files, files attached to work items, page snippets
CREATE TABLE IF NOT EXISTS ${db_table_prefix}turnstile_upload_queue (guid VARCHAR(100), status INT, responsexml CLOB, message VARCHAR(4000), user_group_id INT, creator_id INT, owner_id INT, owner_group_id INT, last_update_by INT, last_update_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS ${db_table_prefix}turnstile_files (file_id INT PRIMARY KEY, file_name VARCHAR(400), content_type VARCHAR(200), file_image BLOB, file_size INT, queue_guid VARCHAR(100), creation_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE IF NOT EXISTS ${db_table_prefix}work_item_assistant_file_att (wi_assistant_id INT PRIMARY KEY, work_item_id INT, page_id VARCHAR(100), file_name VARCHAR(400), content_type VARCHAR(200), file_image BLOB, file_type VARCHAR(100), section_id VARCHAR(100), file_size INT, entered_by VARCHAR(100), entered_by_name VARCHAR(200), creation_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS ${db_table_prefix}snippet_image (snippet_image_id INT PRIMARY KEY, work_item_id INT, file_name VARCHAR(400), page_number INT, page_image BLOB, last_update_time TIMESTAMP);
-- analytics: the analytics vendor's replies per work item (scores, report, call error)
CREATE TABLE IF NOT EXISTS ${db_table_prefix}ria_analytics (ria_analytics_id INT PRIMARY KEY, work_item_id INT, vendor_response_xml CLOB, vendor_report_data CLOB, vendor_ws_call_error CLOB, last_update_by INT, last_update TIMESTAMP);
-- workitems: external ids of work items ('W') and accounts ('A'); the host's file attachments that job/SubmissionFileProvider reads
CREATE TABLE IF NOT EXISTS ${db_table_prefix}external_relation (relation_type CHAR(1) NOT NULL, internal_id INT NOT NULL, external_id VARCHAR(100) NOT NULL, PRIMARY KEY (relation_type, internal_id));
CREATE INDEX IF NOT EXISTS ${db_table_prefix}external_relation_ext ON ${db_table_prefix}external_relation (relation_type, external_id);
CREATE TABLE IF NOT EXISTS ${db_table_prefix}fileAttachment (work_item_id INT, fileName VARCHAR(400), documentType VARCHAR(100), last_update_by VARCHAR(100), last_update TIMESTAMP, fileImage BLOB);
-- security: roles, permissions and their link (read by the security providers); internal ids of the sign-in directory's users and groups
CREATE TABLE IF NOT EXISTS ${db_table_prefix}role (role_id INT PRIMARY KEY, role_name VARCHAR(100) NOT NULL, role_description VARCHAR(400), last_update_by VARCHAR(100), last_update TIMESTAMP);
CREATE TABLE IF NOT EXISTS ${db_table_prefix}permission (permission_id INT PRIMARY KEY, permission_name VARCHAR(100) NOT NULL, permission_description VARCHAR(400), last_update_by VARCHAR(100), last_update TIMESTAMP);
CREATE TABLE IF NOT EXISTS ${db_table_prefix}rolepermission (role_id INT NOT NULL, permission_id INT NOT NULL, PRIMARY KEY (role_id, permission_id));
CREATE TABLE IF NOT EXISTS ${db_table_prefix}id_store (key_value VARCHAR(400) NOT NULL, key_type VARCHAR(40) NOT NULL, id_value BIGINT NOT NULL, PRIMARY KEY (key_value, key_type));
-- losshist: one row per loss-run vendor call (H1); its SQL names the id column ria_loss_hostory_id and no table prefix
CREATE TABLE IF NOT EXISTS ria_loss_history (ria_loss_hostory_id INT PRIMARY KEY, work_item_id BIGINT, related_account_id BIGINT, vendor_response_xml CLOB, vendor_business_error CLOB, vendor_ws_call_error CLOB, last_update_by INT, last_update_date TIMESTAMP);

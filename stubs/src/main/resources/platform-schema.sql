-- Stand-in for the host platform's tables (H2), created at start when missing.
CREATE TABLE IF NOT EXISTS ${db_table_prefix}id_sequence (key_name VARCHAR(100) PRIMARY KEY, next_value INT NOT NULL);
-- accounts: audit, record locks, menu page status, account search index
CREATE TABLE IF NOT EXISTS ${db_table_prefix}audit_event (event_type VARCHAR(40), work_item_id VARCHAR(60), created_by VARCHAR(100), group_name VARCHAR(100), detail VARCHAR(400), created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE IF NOT EXISTS ${db_table_prefix}audit_record (realm VARCHAR(40), actor VARCHAR(400), action VARCHAR(40), primary_link VARCHAR(400), secondary_link VARCHAR(400), description VARCHAR(2000), success BOOLEAN, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE IF NOT EXISTS ${db_table_prefix}record_lock (lock_type INT, record_key VARCHAR(100), owner_id VARCHAR(100), subject_id VARCHAR(100), full_name VARCHAR(200));
CREATE TABLE IF NOT EXISTS ${db_table_prefix}menu_page_status (work_item_id INT, page_id VARCHAR(100), status INT, status_text VARCHAR(40), PRIMARY KEY (work_item_id, page_id));
CREATE TABLE IF NOT EXISTS ${db_table_prefix}account_index (account_id INT PRIMARY KEY, entity_name VARCHAR(400), account_number VARCHAR(100), indexed TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
-- accounts: the policy and account system stand-in's holdings (AccountProvider)
CREATE TABLE IF NOT EXISTS ${db_table_prefix}ext_account (external_id VARCHAR(100) PRIMARY KEY, account_xml CLOB, last_request CLOB, status VARCHAR(20));
CREATE TABLE IF NOT EXISTS ${db_table_prefix}ext_policy (policy_id VARCHAR(100) PRIMARY KEY, account_external_id VARCHAR(100), producer_code VARCHAR(100), product_code VARCHAR(100));
-- upload: work item assistant comments (CommentsManager)
CREATE TABLE IF NOT EXISTS ${db_table_prefix}workitem_comment (comment_id INT AUTO_INCREMENT PRIMARY KEY, work_item_id INT, section_id VARCHAR(100), entered_by VARCHAR(100), entered_by_name VARCHAR(200), comment_text VARCHAR(4000), created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
-- workitems: work items, their statuses and data collections; the host's own file attachments
CREATE TABLE IF NOT EXISTS ${db_table_prefix}work_item_status (status_code INT PRIMARY KEY, mnemonic VARCHAR(20) NOT NULL);
MERGE INTO ${db_table_prefix}work_item_status (status_code, mnemonic) KEY (status_code) VALUES (1, 'INPROGRESS'), (2, 'COMPLETE'), (3, 'SUBMIT'), (4, 'WITHDRAW'), (5, 'EXPIRE'), (6, 'NOTTAKEN'), (7, 'DECLINE'), (8, 'BIND'), (9, 'ACTIVE'), (10, 'INACTIVE');
CREATE TABLE IF NOT EXISTS ${db_table_prefix}work_item (work_item_id INT PRIMARY KEY, work_item_type INT NOT NULL, transaction_id VARCHAR(100), transaction_type VARCHAR(40), lob VARCHAR(20), status_code INT, entity_name VARCHAR(400), effective_date TIMESTAMP, premium DECIMAL(15,2), policy_number VARCHAR(60), related_account_id INT, owner_id INT, owner_group_id INT, user_group_id INT, last_update_by INT, last_update_time TIMESTAMP, upload_flag BOOLEAN);
CREATE TABLE IF NOT EXISTS ${db_table_prefix}ap_data_collection (work_item_id INT PRIMARY KEY, data_type INT, collection_name VARCHAR(100), xml_data CLOB, last_update_by VARCHAR(100), last_update_time TIMESTAMP);
-- workitems: the policy system stand-in's holdings (SubmissionAPI, PolicyProvider, AttachmentProvider)
CREATE TABLE IF NOT EXISTS ${db_table_prefix}ps_submission (submission_number VARCHAR(60) PRIMARY KEY, product_code VARCHAR(20), account_number VARCHAR(100), producer_code VARCHAR(100), policy_number VARCHAR(60), premium DECIMAL(15,2), status VARCHAR(20), status_date TIMESTAMP, policy_image CLOB);
CREATE TABLE IF NOT EXISTS ${db_table_prefix}ps_attachment (submission_number VARCHAR(60), file_name VARCHAR(400), document_type VARCHAR(100), content_type VARCHAR(200), author VARCHAR(100), date_modified TIMESTAMP, content BLOB);
-- turnstile: the pages of the uploaded forms to show for a work item (written by the work item creation service)
CREATE TABLE IF NOT EXISTS ${db_table_prefix}snippet_data (work_item_id INT PRIMARY KEY, snippet_xml CLOB);

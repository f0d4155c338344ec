-- security: the roles and permissions a sample login needs (the users and groups are in the sign-in
-- directory's data file, stubs/src/main/resources/signin-directory.xml). MERGE keeps re-runs harmless.
MERGE INTO ${db_table_prefix}role (role_id, role_name, role_description, last_update_by, last_update) KEY (role_id) VALUES (1, 'agent', 'Agency producer', 'setup', CURRENT_TIMESTAMP);
MERGE INTO ${db_table_prefix}role (role_id, role_name, role_description, last_update_by, last_update) KEY (role_id) VALUES (2, 'underwriter', 'Carrier underwriter', 'setup', CURRENT_TIMESTAMP);
MERGE INTO ${db_table_prefix}role (role_id, role_name, role_description, last_update_by, last_update) KEY (role_id) VALUES (3, 'sync_service', 'Caller of the synchronization services', 'setup', CURRENT_TIMESTAMP);
MERGE INTO ${db_table_prefix}permission (permission_id, permission_name, permission_description, last_update_by, last_update) KEY (permission_id) VALUES (1, 'canExecuteSynchronizationServices', 'Call the SOAP synchronization services', 'setup', CURRENT_TIMESTAMP);
MERGE INTO ${db_table_prefix}permission (permission_id, permission_name, permission_description, last_update_by, last_update) KEY (permission_id) VALUES (2, 'accessAnalyticsReport', 'Open analytics reports', 'setup', CURRENT_TIMESTAMP);
MERGE INTO ${db_table_prefix}permission (permission_id, permission_name, permission_description, last_update_by, last_update) KEY (permission_id) VALUES (3, 'canEditWorkItem', 'Edit work items', 'setup', CURRENT_TIMESTAMP);
MERGE INTO ${db_table_prefix}rolepermission (role_id, permission_id) KEY (role_id, permission_id) VALUES (1, 3);
MERGE INTO ${db_table_prefix}rolepermission (role_id, permission_id) KEY (role_id, permission_id) VALUES (2, 2);
MERGE INTO ${db_table_prefix}rolepermission (role_id, permission_id) KEY (role_id, permission_id) VALUES (2, 3);
MERGE INTO ${db_table_prefix}rolepermission (role_id, permission_id) KEY (role_id, permission_id) VALUES (3, 1);

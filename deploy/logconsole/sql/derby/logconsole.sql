-- The log console's database (Derby, deploy/logconsole/db): the backup library settings that the
-- log console reads (getBakLibConfig: LogBackInvoker, LocalLogAnalyst, StartJSFServer) and the
-- console's backup settings screen writes (BakLibConfigDBUtil). bak_log_save_path is stored as
-- BakLibConfigDBUtil.encode writes it (three digits a byte): deploy/logconsole/backLibrary.
CREATE TABLE bak_lib_config (paramname VARCHAR(64) NOT NULL, paramvalue VARCHAR(1024));
INSERT INTO bak_lib_config (paramname, paramvalue) VALUES ('bak_log_save_path', '100101112108111121047108111103099111110115111108101047098097099107076105098114097114121');
-- The log system nodes (LogSysNodManage): a node's location, name and address, and its log folders
-- (storetype 1 the business log folder, 0 a platform log folder with its description).
CREATE TABLE lognode_manager (lognodeid VARCHAR(64) NOT NULL PRIMARY KEY, lognodedesc VARCHAR(256), lognodeip VARCHAR(256));
CREATE TABLE lognode_store (lognodeid VARCHAR(64) NOT NULL, storetype VARCHAR(8), storepath VARCHAR(1024), description VARCHAR(1024));

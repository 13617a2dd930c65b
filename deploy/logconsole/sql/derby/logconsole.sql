-- The log console's database (Derby, deploy/logconsole/db): the backup library settings that the
-- log console reads (getBakLibConfig: LogBackInvoker, LocalLogAnalyst, StartJSFServer) and the
-- console's backup settings screen writes (BakLibConfigDBUtil). bak_log_save_path is stored as
-- BakLibConfigDBUtil.encode writes it (three digits a byte): deploy/logconsole/backLibrary.
CREATE TABLE bak_lib_config (paramname VARCHAR(64) NOT NULL, paramvalue VARCHAR(1024));
INSERT INTO bak_lib_config (paramname, paramvalue) VALUES ('bak_log_save_path', '100101112108111121047108111103099111110115111108101047098097099107076105098114097114121');
-- The default nodes that StartJSFServer sets at start-up (DefaultNodeConfig: getNodeType,
-- getNodeCfgsForInitCosoleRun; node.type 1 in, 2 out, 4 kernel), with their links to the kernel
-- (paddressext, which GlobalParam.setRelationship finds), and the addresses that a node's routes are
-- named from (getPaddress2, getPaddress7), as in the console's database.
CREATE TABLE configurations (location VARCHAR(64), paramname VARCHAR(128), paramvalue VARCHAR(512), paramtype VARCHAR(8), description VARCHAR(512), nodeid VARCHAR(64));
INSERT INTO configurations (location, paramname, paramvalue, paramtype) VALUES ('local_in', 'node.type', '1', 'false'), ('local_out', 'node.type', '2', 'false'), ('local_router', 'node.type', '4', 'false');
CREATE TABLE paddressext (location VARCHAR(64), routername VARCHAR(64));
INSERT INTO paddressext (location, routername) VALUES ('local_in', 'local_router'), ('local_out', 'local_router');
CREATE TABLE paddress (addressid VARCHAR(64) PRIMARY KEY, addressname VARCHAR(128), url VARCHAR(256), queuename VARCHAR(128), locationdepend VARCHAR(64));
CREATE TABLE routers (routername VARCHAR(64) PRIMARY KEY, location VARCHAR(64), addressid VARCHAR(64), sessioncount VARCHAR(16));
-- The log system nodes (LogSysNodManage): a node's location, name and address, and its log folders
-- (storetype 1 the business log folder, 0 a platform log folder with its description).
CREATE TABLE lognode_manager (lognodeid VARCHAR(64) NOT NULL PRIMARY KEY, lognodedesc VARCHAR(256), lognodeip VARCHAR(256));
CREATE TABLE lognode_store (lognodeid VARCHAR(64) NOT NULL, storetype VARCHAR(8), storepath VARCHAR(1024), description VARCHAR(1024));

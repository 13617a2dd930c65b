-- The console database (PostgreSQL): the tables that the console's MyBatis mappings
-- (esbconsole/ibatis/*.xml) read and write. Loaded once by .ci/run into the database esbconsole.
create table if not exists esb_sequence (
  name varchar(64) primary key,
  value bigint not null default 0,
  step bigint not null default 1
);
create table if not exists esb2_log_log4jconfig (
  locationid varchar(64) primary key,
  configtype varchar(16),
  configinfo bytea,
  nodeid varchar(64)
);
create table if not exists esb2_flow_ctrl (
  dimension varchar(200) not null,
  keyword varchar(400) not null,
  tokentotalquantity varchar(20),
  inmultidate varchar(200),
  indate varchar(200),
  inweek varchar(200),
  inmonth varchar(200),
  inyear varchar(200),
  controlid varchar(64) primary key,
  nodeid varchar(64)
);
create table if not exists esb2_in_flow_ctrl (
  controlid varchar(64) primary key,
  location varchar(64),
  dimension varchar(200) not null,
  keyword varchar(400) not null,
  tokentotalquantity varchar(20),
  inmultidate varchar(200),
  indate varchar(200),
  inweek varchar(200),
  inmonth varchar(200),
  inyear varchar(200),
  nodeid varchar(64)
);
create table if not exists esb2_flow_ctrl_dimension (
  dimensionid varchar(64) primary key,
  dimension varchar(256) not null,
  priority varchar(16),
  type varchar(8),
  used varchar(8)
);

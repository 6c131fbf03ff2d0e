-- The project's tables on PostgreSQL. Safe to run again: scripts/hosts.sh applies it on every start.

-- Database version (kd.bos.entity.DBVersion): the first row is the version.
CREATE TABLE IF NOT EXISTS T_BAS_VERSION (FDBVERSION VARCHAR(50));

-- Version and iteration of each app (kd.bos.entity.DBVersion).
CREATE TABLE IF NOT EXISTS T_BAS_APPVERSION (FAPPID VARCHAR(36) NOT NULL, FDBVERSION VARCHAR(50), FITERATION INT);

-- Global long ids (kd.bos.db.DB.genGlobalLongId), unique across processes.
CREATE SEQUENCE IF NOT EXISTS T_BAS_GLOBALID_SEQ;

-- System parameters (kd.bos.param.ParameterReader): one JSON map per app, view type and org.
CREATE TABLE IF NOT EXISTS T_BAS_SYSPARAMETER (FAPPID VARCHAR(36) NOT NULL, FVIEWTYPE VARCHAR(36) NOT NULL,
	FORGID BIGINT NOT NULL, FPARAMS TEXT, PRIMARY KEY (FAPPID, FVIEWTYPE, FORGID));

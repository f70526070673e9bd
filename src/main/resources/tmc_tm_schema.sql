-- 组合交易与外汇交易额度单升级所读写的表（DataUpgradeService、LimitDataUpgradeService）
CREATE TABLE t_tm_combtrade (fid BIGINT PRIMARY KEY, fcategory VARCHAR(10), fvariety VARCHAR(50), ftype VARCHAR(10));
CREATE TABLE t_tm_combtrade_info (fid BIGINT, ftradebillentity VARCHAR(50));
CREATE TABLE t_tm_combtrade_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fvariety VARCHAR(50));

CREATE TABLE t_tm_reqlimit (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus VARCHAR(1),
    fvalistdate DATE, fvalienddate DATE, fsetstdate DATE, fsetenddate DATE, fcurrencyid BIGINT,
    fapplylimit DECIMAL(23, 2), fuseamt DECIMAL(23, 2), fremainamt DECIMAL(23, 2), fvaliterm VARCHAR(20), fsetterm VARCHAR(20));
CREATE TABLE t_tm_reqlimit_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fcurrencyid BIGINT,
    flimitamt DECIMAL(23, 2), fuseamt DECIMAL(23, 2), fremainamt DECIMAL(23, 2));

CREATE TABLE t_tm_reqnote (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fproducttype BIGINT, fbillstatus VARCHAR(1), flimitno BIGINT);
CREATE TABLE t_tm_reqnote_spot (fid BIGINT, fincurrencyid BIGINT, foutcurrencyid BIGINT, famountin DECIMAL(23, 2), famountout DECIMAL(23, 2));
CREATE TABLE t_tm_reqnote_fwd (fid BIGINT, fincurrencyid BIGINT, foutcurrencyid BIGINT, famountin DECIMAL(23, 2), famountout DECIMAL(23, 2));
CREATE TABLE t_tm_reqnote_swaps (fid BIGINT, fincurrencyid BIGINT, foutcurrencyid BIGINT, famtin DECIMAL(23, 2), ffinalamtout DECIMAL(23, 2));
CREATE TABLE t_tm_reqnote_options (fid BIGINT, fincurrencyid BIGINT, foutcurrencyid BIGINT, famtin DECIMAL(23, 2), famtout DECIMAL(23, 2));

CREATE TABLE t_tm_reqlimit_use (fid BIGINT PRIMARY KEY, flimitid BIGINT, fbillno VARCHAR(50), fcurrencyid BIGINT, fbillstatus VARCHAR(1),
    flimitamt DECIMAL(23, 2), fuseamt DECIMAL(23, 2), fremainamt DECIMAL(23, 2));
CREATE TABLE t_tm_reqlimit_use_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbilltype VARCHAR(50), fbillid BIGINT,
    fproducttypeid BIGINT, fbilluseamt DECIMAL(23, 2), fuseamtratio DECIMAL(23, 2));

/*
 * Reads version strings from the metadata database with DB.query on DBRoute.meta. Each method runs
 * one SELECT and returns the first column of the first row through an anonymous ResultSetHandler,
 * or a fixed default when there is no row.
 */
package kd.bos.entity;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DBVersion {
    /**
     * Only the first row of T_BAS_VERSION is read; any further rows are ignored.
     */
    public static String getVer() {
        String sql = "select FDBVERSION from T_BAS_VERSION";
        return DB.query(DBRoute.meta, sql, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString(1);
                }
                // With no row, "1.5.0" is returned rather than null; getAppVer uses the same
                // default for an unknown app.
                return "1.5.0";
            }
        });
    }

    public static String getAppVer(String appId) {
        Object[] params = new Object[1];
        params[0] = appId;
        String sql = "select FDBVERSION from T_BAS_APPVERSION where FAPPID = ?";
        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return "1.5.0";
            }
        });
    }

    public static String getAppIteration(String appId) {
        Object[] params = new Object[1];
        params[0] = appId;
        String sql = "select FITERATION from T_BAS_APPVERSION where FAPPID = ?";
        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString(1);
                }
                // An app with no row gets "0" as its iteration, while a row whose column is SQL
                // NULL gives null from getString.
                return "0";
            }
        });
    }
}

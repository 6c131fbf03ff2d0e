/*
 * Hands out report cache handlers through a lazily created, synchronized singleton manager whose
 * getCache loads the cache implementation class by name through reflection.
 */
package kd.bos.entity.report;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表缓存管理器。 通过 {@link #getCache() getCache} 方法获取缓存处理对象 。
 * 
 *
 */
@SdkPublic
public class ReportCacheManager {

    private static ReportCacheManager manager;

    private ReportCacheManager() {

    }

    public static synchronized ReportCacheManager getInstance() {
        if (manager == null) {
            manager = new ReportCacheManager();
        }
        return manager;
    }

    public IReportCache getCache() {
        try {
            // A new cache object is created on every call; any load, instantiation or cast failure
            // is rethrown as a system error.
            return (IReportCache) Class.forName("kd.bos.mvc.report.ReportCacheImpl").newInstance();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }
}

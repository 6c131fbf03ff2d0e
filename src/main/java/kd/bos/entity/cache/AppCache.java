package kd.bos.entity.cache;

import kd.sdk.annotation.SdkPublic;

/**
 * app缓存
 * <p>
 * 仅获取一个缓存服务实现，使用时，需要使用者自行维护业务用的缓存key。
 *
 */
@SdkPublic
public class AppCache {

    /**
     * 获取业务缓存器（必须有应用id）
     *
     * @param appKey 应用id
     * @return 业务缓存服务
     */
    public static IAppCache get(final String appKey) {
        // Returns one shared instance per appKey. Callers must keep their keys unique within the
        // app.
        return AppCacheImpl.get(appKey);
    }
}

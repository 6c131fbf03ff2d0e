package kd.bos.entity.cache;

import kd.sdk.annotation.SdkInternal;

/**
 * app业务缓存
 * <p>
 * 使用内部已封装缓存key值获取业务缓存器，
 * 如此避免业务cache使用方自行维护key可能引起的冲突问题。
 */
@SdkInternal
public class BusinessAppCache {

    /**
     * 获取业务缓存器
     * <p>
     * 必须有应用id
     *
     * @param appKey 应用id
     * @return 业务缓存服务
     */
    public static IBusinessAppCache get(final String appKey) {
        // Keys are prefixed internally by account and app, so callers pass only their business
        // key.
        return BusinessAppCacheImpl.get(appKey);
    }
}

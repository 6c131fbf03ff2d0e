/*
 * Hands out one shared object per app key that stores values as JSON strings in a distributed
 * sessionless cache. Each value sits under a key built from the account id, the app key and the
 * caller's key. put serializes, get deserializes into the requested class and remove deletes. Each
 * of them records a trace span when EntityTracer is in realtime mode.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;

final class AppCacheImpl implements IAppCache {

    /**
     * 基础缓存服务
     */
    private final DistributeSessionlessCache cache;

    /**
     * 应用id
     */
    private final String appKey;

    private static final String SPAN_TYPE_APPCACHE = "appcache";
    private static final String SPAN_PARAM_KEY = "key";
    private static final String SPAN_PARAM_VAL = "val";

    private AppCacheImpl(String appKey) {
        this.appKey = appKey;
        // Each instance gets its cache handle from the common cache factory at construction;
        // appKey is used only to build full keys.
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                null, new DistributeCacheHAPolicy(true, true));
    }

    private static final Map<String, AppCacheImpl> caches = new ConcurrentHashMap<>();

    /**
     * 获取对应app的缓存器实例
     * <p>
     * 同一个app共享同一个实例。
     *
     * @param appKey app标识
     * @return 缓存器实例
     */
    public static AppCacheImpl get(final String appKey) {
        // The plain lookup skips computeIfAbsent on the common path, and computeIfAbsent then
        // gives racing threads the same instance. A null appKey throws NullPointerException
        // because ConcurrentHashMap rejects null keys.
        AppCacheImpl cache = caches.get(appKey);
        if (cache == null) {
            cache = caches.computeIfAbsent(appKey, k -> new AppCacheImpl(k));
        }
        return cache;
    }

    /**
     * 获取真正使用的key值
     */
    private String getFullKey(String key) {
        // The account id comes first, so the same app key and key stay apart per account. For
        // example, account 100, app fi and key k give 100.fi_appcache_k.
        return CacheKeyUtil.getAcctId() + '.' + this.appKey + "_" + SPAN_TYPE_APPCACHE + "_" + key;
    }

    @Override
    public void put(String key, Object value) {
        String fullKey = this.getFullKey(key);
        String jsonValue = SerializationUtils.toJsonString(value);
        this.cache.put(fullKey, jsonValue);
        // The span is recorded after the cache write and only under realtime tracing;
        // try-with-resources closes it.
        if (EntityTracer.isRealtime()) {
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "put")){
                span.addTag(SPAN_PARAM_KEY, fullKey);
                span.addLocaleTag(SPAN_PARAM_VAL, jsonValue);
            }
        }
    }

    @Override
    public void put(String key, Object value, int timeout) {
        String fullKey = this.getFullKey(key);
        String jsonValue = SerializationUtils.toJsonString(value);
        this.cache.put(fullKey, jsonValue, timeout);
        if (EntityTracer.isRealtime()) {
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "put")){
                span.addTag(SPAN_PARAM_KEY, fullKey);
                span.addLocaleTag(SPAN_PARAM_VAL, jsonValue);
                span.addLocaleTag("timeout", timeout);
            }
        }
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        String fullKey = this.getFullKey(key);
        String jsonValue = this.cache.get(fullKey);
        if (EntityTracer.isRealtime()) {
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "get")){
                span.addTag(SPAN_PARAM_KEY, fullKey);
                span.addLocaleTag(SPAN_PARAM_VAL, jsonValue);
            }
        }

        //检查值
        if (jsonValue == null || jsonValue.isEmpty()) {
            return null;
        }
        return SerializationUtils.fromJsonString(jsonValue, clazz);
    }

    @Override
    public void remove(String key) {
        String fullKey = this.getFullKey(key);
        this.cache.remove(fullKey);
        if (EntityTracer.isRealtime()) {
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "remove")){
                span.addTag(SPAN_PARAM_KEY, fullKey);
            }
        }
    }
    
    @Override
    @Deprecated
    public void clear(){
    	
    }
}

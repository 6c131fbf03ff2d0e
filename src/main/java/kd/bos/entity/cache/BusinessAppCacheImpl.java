/*
 * Keeps one instance per app key, each storing values as JSON strings in a distributed sessionless
 * cache. put, get and remove all build their key through getKey, and under realtime tracing each
 * emits an appcache span. The key layout is the account id, then businessappcache, then the app
 * key, then the caller's key. This keeps its entries apart from AppCacheImpl's for the same
 * inputs.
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

final class BusinessAppCacheImpl implements IBusinessAppCache {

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

    private BusinessAppCacheImpl(String appKey) {
        this.appKey = appKey;
        // Each instance obtains its cache handle from the common cache factory when constructed;
        // appKey only feeds getKey.
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                null, new DistributeCacheHAPolicy(true, true));
    }

    private static final Map<String, BusinessAppCacheImpl> caches = new ConcurrentHashMap<>();

    /**
     * 获取对应app的缓存器实例
     * <p>
     * 同一个app共享同一个实例。
     *
     * @param appKey app标识
     * @return 缓存器实例
     */
    public static BusinessAppCacheImpl get(final String appKey) {
        // The first lookup avoids computeIfAbsent when an instance already exists, and
        // computeIfAbsent makes concurrent first callers share one instance. A null appKey throws
        // NullPointerException from ConcurrentHashMap.
        BusinessAppCacheImpl cache = caches.get(appKey);
        if (cache == null) {
            cache = caches.computeIfAbsent(appKey, k -> new BusinessAppCacheImpl(k));
        }
        return cache;
    }

    /**
     * 获取真正使用的key值
     */
    private String getKey(String key) {
        // For example, account 100, app fi and key k give 100.businessappcache.fi.k, where
        // AppCacheImpl would use 100.fi_appcache_k.
        return CacheKeyUtil.getAcctId() + ".businessappcache." + this.appKey + "." + key;
    }

    @Override
    public void put(String key, Object value) {
        String cacheKey = this.getKey(key);
        String valJson = SerializationUtils.toJsonString(value);
        // The value is written before any tracing, and the span uses the same appcache type as
        // AppCacheImpl, so spans alone don't tell the two caches apart.
        this.cache.put(cacheKey, valJson);
        if (EntityTracer.isRealtime()) {
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "put")){
                span.addTag(SPAN_PARAM_KEY, cacheKey);
                span.addLocaleTag(SPAN_PARAM_VAL, valJson);
            }
        }
    }

    @Override
    public void put(String key, Object value, int timeout) {
        String cacheKey = this.getKey(key);
        String valJson = SerializationUtils.toJsonString(value);
        // The timeout goes straight to the underlying cache and is also tagged on the span.
        this.cache.put(cacheKey, valJson, timeout);
        if (EntityTracer.isRealtime()) {
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "put")){
                span.addTag(SPAN_PARAM_KEY, cacheKey);
                span.addLocaleTag(SPAN_PARAM_VAL, valJson);
                span.addLocaleTag("timeout", timeout);
            }
        }
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        //获取json
        String cacheKey = this.getKey(key);
        String json = this.cache.get(cacheKey);
        if (EntityTracer.isRealtime()) {
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "get")){
                span.addTag(SPAN_PARAM_KEY, cacheKey);
                span.addLocaleTag(SPAN_PARAM_VAL, json);
            }
        }


        //检查值
        if (json == null || json.isEmpty()) {
            return null;
        }

        //反序列化
        T val = SerializationUtils.fromJsonString(json, clazz);

        //返回数据
        return val;
    }

    @Override
    public void remove(String key) {
        String cacheKey = this.getKey(key);
        this.cache.remove(cacheKey);
        if (EntityTracer.isRealtime()) {
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_APPCACHE, "remove")){
                span.addTag(SPAN_PARAM_KEY, cacheKey);
            }
        }
    }
    
    @Override
	public void clear(){
	
	}
}

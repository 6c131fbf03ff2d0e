package kd.bos.entity.cache;

import kd.sdk.annotation.SdkPublic;

/**
 * app特定返回值缓存操作
 *
 */
@SdkPublic
public interface IAppCache {

    /**
     * 存放数据
     *
     * @param key   业务缓存key
     * @param value 缓存值
     */
    void put(String key, Object value);

    /**
     * 存放会超时的数据
     *
     * @param key   业务缓存key
     * @param value 缓存值
     * @param timeout 超时时间
     */
    void put(String key, Object value, int timeout);

    /**
     * 获取缓存值
     *
     * @param key   业务缓存key
     * @param clazz 值类型
     * @return 缓存值，不存在时为null
     */
    <T> T get(String key, Class<T> clazz);

    /**
     * 移除缓存数据
     *
     * @param key 业务缓存key
     */
    void remove(String key);
    
    /**
     * 清空缓存数据
     */
    void clear();
}

/*
 * Wraps the shared "formmodel" distributed cache so that each string or list operation is passed
 * straight through, optionally logging a short summary and a trimmed call stack first or
 * afterwards. Logging is switched on per instance when the redismodelcache.logdt property contains
 * the entity name, and can be narrowed to entry names listed in redismodelcache.logdtentry. Log
 * text is built lazily in suppliers, so the extra cache reads some of them do happen only when a
 * line is actually written. storeEntryByLua replaces whole list keys, either through a
 * reflectively found eval method running a Lua script or by a bulk remove followed by addList. The
 * previous stack trace is kept between calls so repeated identical stacks are logged once.
 */
package kd.bos.entity.cache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RedisModelCacheLog {
	/**
	 * One cache region shared by all instances; every method below reads or writes through it.
	 */
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("formmodel");
	private static final String REDISMODELCACHE_ENABLELUA = "redismodelcache.enablelua";
	private static final Log log = LogFactory.getLog(RedisModelCacheLog.class); 
	/**
	 * Set only in the constructor; when false, logInfo does nothing and no supplier runs.
	 */
	private boolean enableLog = false;
	/**
	 * An empty set means no entry filter, so every entry key is logged.
	 */
	private final Set<String> logentryKey = new HashSet<>();

	//每次操作loginfo重新获取一次堆栈信息，把堆栈和上一次不一样的保留下来
	private StackTraceElement[] lastStackTrace;

	/**
	 * Null when the cache class has no eval(String, String, List); then innerEval does nothing and
	 * storeEntryByLua takes its non-Lua branch.
	 */
	protected static Method evalMethod;
	static {
		try {
			evalMethod = DistributeSessionlessCache.class.getMethod("eval",
					String.class, String.class, List.class);
		} catch (NoSuchMethodException | SecurityException e) {
			log.info("no eval interface");
		}
	}
	public RedisModelCacheLog(String entityName, String pageId) {
		String logDT= System.getProperty("redismodelcache.logdt");
		// A substring test: a logdt value of "bill,order" enables logging for entity "bill" and
		// also for any name contained in that text.
		if (logDT != null && logDT.contains(entityName)) {
			enableLog = true;
		}
		String logEntry = System.getProperty("redismodelcache.logdtentry");
		if (logEntry != null) {
			// Parts are not trimmed, so "a, b" stores "a" and " b".
			String []split = logEntry.split(",");
			logentryKey.addAll(Arrays.asList(split));
		}
	}
	
	/**
	 * A line is written only if the key has no entry name, no entry filter is set, or the filter
	 * holds that entry. A failing supplier is replaced by "key <key>" plus an error log. An empty
	 * supplier result writes nothing, which logIfNotEquals relies on.
	 */
	private void logInfo(String key, Supplier<String> supplier) {
		if (enableLog) {
			String entryName = getEntryName(normalKey(key));
			if (entryName.equals("") || logentryKey.isEmpty() || logentryKey.contains(entryName)) {
				String s;
				try {
					//日志内容放到lambda里，只在需要记录时才计算
					s = supplier.get();
				}
				catch(Exception ex) {
					s = "key "+key;
					log.error(ex);
				}
				if (!s.equals("")) {
					doLogInfo("{} \r\n{}", s, getStackTrace());
				}
			}
		}
	}
	
	/**
	 * Protected so that a subclass can send log lines somewhere else.
	 */
	protected void doLogInfo(String msg, Object ...params) {
		log.info(msg,params);
	}

	/**
	 * Takes a key without its account prefix. Only keys with exactly five dot-separated parts
	 * have an entry name. For example, "pagecache.model.bill.entry.page" gives "entry"; any other
	 * shape, such as a header key, gives "".
	 */
	private String getEntryName(String key) {
		String [] split = key.split("\\.");
		if (split.length == 5) {
			return split[3];
		}
		return "";
	}

	private String normalKey(String key) {
		// Removes every occurrence of "<acctId>.", not only a leading one.
		return key.replace(CacheKeyUtil.getAcctId()+".", "");
	}

	/**
	 * Keeps frames up to the first frame whose class name contains FormServiceImpl, or up to index
	 * 30, and skips this class's own frames when picking the start. It then returns only the part
	 * that differs from the previous call's stack.
	 */
	private String getStackTrace() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int max = stackTrace.length -1;
		int startTrace = 0;
		for (int i = 0; i < stackTrace.length; i++) {
			//这个类自己就不要放进堆栈了
			if (!stackTrace[i].getClassName().equals(RedisModelCacheLog.class.getName())) {
				if (startTrace == 0) {
					startTrace = i;
				}
				//超过这个点的堆栈不要了
				if (stackTrace[i].getClassName().contains("kd.bos.mservice.form.FormServiceImpl")) {
					max = i;
					break;
				}
				//太长的部分也不要了
				if (i > 30) {
					max = 30;
					break;
				}
			}
		}
		//有些信息不要
		int len = max - startTrace +1;
		StackTraceElement[] stackTraceNew = new StackTraceElement[len];
		System.arraycopy(stackTrace, startTrace, stackTraceNew, 0, len);
		stackTrace = stackTraceNew;
		//只记录和上个结点有所差异的堆栈，相同的堆栈不要重复记录了
		if (lastStackTrace != null) {
			int k = lastStackTrace.length -1;
			boolean changed = false; 
			for (int i = stackTrace.length -1; i >= 0; i--,k--) {
				if (k < 0 || !lastStackTrace[k].getClassName().equals(stackTrace[i].getClassName())
						|| !lastStackTrace[k].getMethodName().equals(stackTrace[i].getMethodName()) 
						|| lastStackTrace[k].getLineNumber() != stackTrace[i].getLineNumber()) {
					stackTraceNew = new StackTraceElement[i == stackTrace.length -1 ? i+1: i+2];
					System.arraycopy(stackTrace, 0, stackTraceNew, 0, stackTraceNew.length);
					lastStackTrace = stackTrace;
					stackTrace = stackTraceNew;
					changed = true;
					break;
				}
			}
			// An identical stack, or one that matches the end of the previous stack, logs no
			// frames and leaves lastStackTrace as it was.
			if (!changed) {
				stackTrace = new StackTraceElement[0];
			}
		} else {
			lastStackTrace = stackTrace;
		}
		
		StringBuilder s = new StringBuilder();
		for (StackTraceElement e: stackTrace) {
			s.append(e).append("\r\n");
		}
		return s.toString();
	}
	
	public int addList(String key, String[] values) {
		// Write operations log before calling the cache; the read operations below log after it,
		// so they can report the result size.
		logInfo(key,()->"addList key:"+normalKey(key)+" values size:"+values.length);
		return cache.addList(key, values);
	}

	public int addList(String key, String[] values, int timeOut) {
		logInfo(key,()->"addList key:"+normalKey(key)+" values size:"+values.length);
		return cache.addList(key, values,timeOut);
	}

	public int insertList(String key, int index, String[] values) {
		logInfo(key,()->"insertList key:"+normalKey(key)+" index:"+index+" values size:"+values.length);
		return cache.insertList(key, index, values);
	}

	public void setListObject(String key, int index, String value) {
		logInfo(key,()->"setListObject key:"+normalKey(key)+" index:"+index+" value len:"+value.length());
		cache.setListObject(key, index, value);
	}

	public String[] getList(String key) {
		String[] result = cache.getList(key);
		logInfo(key,()->"getList key:"+normalKey(key)+" result list size:"+result.length);
		return result;
	}

	public String[] getList(String key, int index, int length) {
		String[] result = cache.getList(key,index,length);
		logInfo(key,()->"getList key:"+normalKey(key)+" index:"+index+" length:"+length+" result list size:"+result.length);
		return result;
	}

	public String getListObject(String key, int index) {
		String result = cache.getListObject(key, index);
		logInfo(key,()->"getListObject key:"+normalKey(key)+" index:"+index+" result length:"+(result == null? " null " : ""+result.length()));
		return result;
	}

	public void removeListObject(String key, int index) {
		logInfo(key,()-> {
			// Reads the element before it is removed; this extra read happens only when the line
			// is logged.
			String result = cache.getListObject(key, index);
			return "removeListObject key:"+normalKey(key)+" before result length:"+(result == null? " null " : ""+result.length())+" index: "+index;
		});
		cache.removeListObject(key, index);
	}

	public void removeListObjects(String key, int index, int length) {
		logInfo(key,()-> {
			String[] result = cache.getList(key, index, length);
			return "removeListObjects key:"+normalKey(key)+" before result list size:" + result.length+" remove index: "+index+" length:"+length;
		});
		cache.removeListObjects(key, index, length);
	}

	public String get(String key) {
		String res = cache.get(key);
		// A null result makes the supplier throw; logInfo catches that and logs just the key.
		logInfo(key,()->"get key:"+normalKey(key)+" result length:"+res.length());
		return res;
	}

	public void put(String key, String value, int timeout) {
		logInfo(key,()->"put key:"+normalKey(key)+" value length:"+value.length());
		cache.put(key, value, timeout);
	}

	public void remove(String key) {
		logInfo(key, ()-> {
			// The value is read as a string first; if that throws, it is read as a list instead.
			try {
				String res = cache.get(key);
				return "remove key:"+normalKey(key)+" value length:"+res.length();
			}
			catch(Exception ex) {
				String[] list = cache.getList(key);
				return "remove key:"+normalKey(key)+" value size:"+list.length;
			}
		});
		cache.remove(key);
	}

	public void remove(String[] keys) {
		// keys must be non-empty, because keys[0] is read before logging is checked, and it alone
		// decides the entry filter.
		logInfo(keys[0], ()->{
			StringBuilder s = new StringBuilder();
			try {
				String value = cache.get(keys[0]);
				s.append("key:").append(normalKey(keys[0])).append(" value size:").append(value.length()).append("\t");
			}
			catch(Exception ex) {
				String [] value = cache.getList(keys[0]);
				s.append("key:").append(normalKey(keys[0])).append(" value list size:").append(value.length).append("\t");
			}
			// Keys after the first are always read as lists.
			for (int i = 1; i < keys.length; i++) {
				String [] list = cache.getList(keys[i]);
				s.append("key:").append(normalKey(keys[i])).append(" value list size:").append(list.length).append("\t");
			}
			return "remove "+s;
		});
		cache.remove(keys);
	}

	public void expireAfter(String keyOrType, int second) {
		cache.expireAfter(keyOrType, second);
	}

	public Integer getListLength(String key) {
		return cache.getListLength(key);
	}

	private boolean isEqualLen(String[] arr1, String[] arr2) {
		// A null array counts as length 0, so a missing Redis list equals an empty local array.
		int len1 = arr1 == null ? 0 : arr1.length;
		int len2 = arr2 == null ? 0 : arr2.length;
		return len1 == len2;
	}
	
	/**
	 * With Lua enabled and an eval method on the cache, each key is replaced by one script, then
	 * its expiry is set to the page cache timeout. Otherwise all keys are removed in one call and
	 * only non-empty arrays are written back, with the same expiry. An empty array therefore leaves
	 * the key absent.
	 */
	public void storeEntryByLua(Map<String, String[]> entryMap) {
		//支持lua时每个key用脚本删除后重新写入，否则先批量删除再逐个addList
		if (enableLua() && evalMethod != null) {
			for (Map.Entry<String, String[]> keyValue : entryMap.entrySet()) {
				logIfNotEquals(keyValue);
				String key = keyValue.getKey();
				String[] strRows = keyValue.getValue();
				// Example: two rows give "del KEYS[1]" followed by rpush of ARGV[1] and ARGV[2],
				// which replaces the list in one script.
				StringBuilder lua = new StringBuilder("redis.call('del', KEYS[1])\n");
				if(strRows.length > 0) {
					for(int i = 1; i <= strRows.length; i ++) {
						lua.append("redis.call('rpush', KEYS[1], ARGV[").append(i).append("])");
					}
				}
				// The key becomes KEYS[1] and the rows become ARGV in order.
				innerEval(lua.toString(), key, Arrays.asList(strRows));
				cache.expireAfter(key, CacheKeyUtil.getPageCacheKeyTimeout());
			}
		} else {
			entryMap.entrySet().forEach(this::logIfNotEquals);
			// All keys are removed in one call before any is rewritten.
			cache.remove(entryMap.keySet().toArray(new String[0]));
			for (Map.Entry<String, String[]> keyValue : entryMap.entrySet()) {
				String[] strRows = keyValue.getValue();
				if (strRows.length > 0) {
					cache.addList(keyValue.getKey(),strRows, CacheKeyUtil.getPageCacheKeyTimeout());
				}
			}
		}
	}
	
	/**
	 * Reads the Redis list before it is overwritten and returns "" when the lengths match, so only
	 * size differences are logged.
	 */
	private void logIfNotEquals(Map.Entry<String, String[]> keyValue) {
		logInfo(keyValue.getKey(),()->{
			StringBuilder s = new StringBuilder();
			String [] list = cache.getList(keyValue.getKey());
			if (!this.isEqualLen(list, keyValue.getValue())) {
				s.append(" key:").append(normalKey(keyValue.getKey()))
						.append(" redis size: ").append(list == null ? 0: list.length)
						.append(" local size:").append(keyValue.getValue().length).append("\t");
			}
			return s.length() == 0 ? "" : "storeEntryByLua"+s;
		});
	}

	/**
	 * Wraps one key in a map so both paths of the map version apply.
	 */
	public void storeEntryByLua(String key, String[] strRows) {
		Map<String, String[]> entryMap = new HashMap<>();
		entryMap.put(key, strRows);
		this.storeEntryByLua(entryMap);
	}

	/**
	 * A true lightweightdeploy always disables Lua. Otherwise the global property is used, then
	 * "<tenantCode>_redismodelcache.enablelua". Blank means enabled: with only
	 * "t1_redismodelcache.enablelua=false" set, tenant t1 gets false.
	 */
	protected boolean enableLua() {
  		String lightWeight = System.getProperty("lightweightdeploy");
		if(StringUtils.isNotBlank(lightWeight) && Boolean.parseBoolean(lightWeight)) {
			// 轻量级部署，则默认不走缓存脚本功能
			return false;
		}
		String enableLua = System.getProperty(REDISMODELCACHE_ENABLELUA);
		if(StringUtils.isBlank(enableLua)) {
			String code = RequestContext.get().getTenantCode();
			enableLua = System.getProperty(code + "_" + REDISMODELCACHE_ENABLELUA);
		}
		return StringUtils.isBlank(enableLua) || Boolean.parseBoolean(enableLua);
	}

	/**
	 * Reflective access and script failures are rethrown unchecked, so storeEntryByLua stops
	 * before setting that key's expiry.
	 */
	private void innerEval(String lua, String key, List<String> params){
		if(evalMethod != null){
			try {
				evalMethod.invoke(cache,lua,key,params);
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Looks up the region-specific key first and falls back to the key without a region only when
	 * a region was given.
	 */
	private String getRedisUrl(String region) {
		String redisUrl = null;
		String configKeyStr = getSessionlessConfigKey(region);
		// 优先找region对应的配置
		redisUrl = System.getProperty(configKeyStr);
		if (redisUrl == null && region != null) {
			configKeyStr = getSessionlessConfigKey(null);
			// 找不到就去找默认的配置
			redisUrl = System.getProperty(configKeyStr);
		}
		return redisUrl;
	}

	private String getSessionlessConfigKey(String region) {
		String configKey = "redis.serversForCache";
		if (region != null) {
			// Example: region "x" gives "redis.serversForCache.x".
			configKey = configKey + "." + region;
		}
		return configKey;
	}
	
}

package kd.bos.cache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

/**
 * A distributed cache of one region over Redis (Jedis): strings, lists and hashes, with expiry in
 * seconds. The server is "host:port" from the system property redis.serversForCache.&lt;region&gt;,
 * else redis.serversForCache, else 127.0.0.1:6379; one JedisPool serves each address. Every key is
 * stored as "&lt;region&gt;:&lt;key&gt;" (the default region as ":&lt;key&gt;"), so regions never
 * share a key. Lists are read and written by position; insert and remove by position run as one
 * Lua script each, so they are atomic.
 */
public class DistributeSessionlessCache {

	/**
	 * Keyed by trimmed address, so regions on the same server share one pool.
	 */
	private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();

	/** ARGV[1] is the index; ARGV[2..] are inserted one by one at that index, so they end up in reverse order. */
	private static final String INSERT_LUA = "local i = tonumber(ARGV[1])\n"
			+ "if i == 0 then for k = 2, #ARGV do redis.call('lpush', KEYS[1], ARGV[k]) end\n"
			+ "return redis.call('llen', KEYS[1]) end\n"
			+ "local tail = redis.call('lrange', KEYS[1], i, -1)\n"
			+ "redis.call('ltrim', KEYS[1], 0, i - 1)\n"
			+ "for k = #ARGV, 2, -1 do redis.call('rpush', KEYS[1], ARGV[k]) end\n"
			+ "for _, v in ipairs(tail) do redis.call('rpush', KEYS[1], v) end\n"
			+ "return redis.call('llen', KEYS[1])";

	/** Removes ARGV[2] elements from index ARGV[1]. */
	private static final String REMOVE_LUA = "local i, n = tonumber(ARGV[1]), tonumber(ARGV[2])\n"
			+ "if i == 0 then return redis.call('ltrim', KEYS[1], n, -1) end\n"
			+ "local tail = redis.call('lrange', KEYS[1], i + n, -1)\n"
			+ "redis.call('ltrim', KEYS[1], 0, i - 1)\n"
			+ "for _, v in ipairs(tail) do redis.call('rpush', KEYS[1], v) end\n"
			+ "return 0";

	private final String prefix;
	private final JedisPool pool;

	DistributeSessionlessCache(String region) {
		// A null region gives the prefix ":", so key "a" is stored as ":a"; region "x" stores it
		// as "x:a".
		this.prefix = (region == null ? "" : region) + ":";
		// A region's own setting wins. The default region reads only the shared setting.
		String address = region == null ? null : System.getProperty("redis.serversForCache." + region);
		if (address == null) {
			address = System.getProperty("redis.serversForCache", "127.0.0.1:6379");
		}
		// Trimmed before use as the pool key, so " host:6379" and "host:6379" share one pool.
		this.pool = POOLS.computeIfAbsent(address.trim(), a -> {
			HostAndPort hp = HostAndPort.from(a);
			return new JedisPool(hp.getHost(), hp.getPort());
		});
	}

	private <T> T call(Function<Jedis, T> action) {
		// try-with-resources hands the connection back to the pool after each command, also when
		// the command fails.
		try (Jedis jedis = pool.getResource()) {
			return action.apply(jedis);
		}
	}

	private String k(String key) {
		return prefix + key;
	}

	public String get(String key) {
		return call(j -> j.get(k(key)));
	}

	public void put(String key, String value) {
		call(j -> j.set(k(key), value));
	}

	/**
	 * timeout is in seconds; SETEX replaces both the value and any earlier expiry.
	 */
	public void put(String key, String value, int timeout) {
		call(j -> j.setex(k(key), timeout, value));
	}

	/** Removes a key of any kind: string, list or hash. */
	public void remove(String key) {
		call(j -> j.del(k(key)));
	}

	public void remove(String[] keys) {
		if (keys.length > 0) {
			// All keys go in one DEL command; an empty array sends nothing.
			call(j -> j.del(Arrays.stream(keys).map(this::k).toArray(String[]::new)));
		}
	}

	/**
	 * keyOrType is prefixed like any key, so this works for strings, lists and hashes alike.
	 */
	public void expireAfter(String keyOrType, int seconds) {
		call(j -> j.expire(k(keyOrType), seconds));
	}

	/** Appends the values in their order; gives the new length. */
	public int addList(String key, String[] values) {
		// RPUSH needs at least one value, so an empty call only reads the length.
		if (values.length == 0) {
			return getListLength(key);
		}
		return call(j -> j.rpush(k(key), values)).intValue();
	}

	public int addList(String key, String[] values, int timeout) {
		// Two separate commands, not atomic: the expiry is set after the push and restarts on
		// every call.
		int len = addList(key, values);
		expireAfter(key, timeout);
		return len;
	}

	/**
	 * Inserts each value in turn at index, so the values end up in reverse order before the
	 * element that was at index; an index at or past the end appends them. Gives the new length.
	 */
	public int insertList(String key, int index, String[] values) {
		// ARGV[1] is the index and ARGV[2..] are the values, the layout INSERT_LUA reads.
		String[] args = new String[values.length + 1];
		args[0] = String.valueOf(index);
		System.arraycopy(values, 0, args, 1, values.length);
		// Example: list [a,b,c], index 1 and values [x,y] give [a,y,x,b,c] and return 5. Index 0
		// gives [y,x,a,b,c].
		return ((Long) call(j -> j.eval(INSERT_LUA, List.of(k(key)), Arrays.asList(args)))).intValue();
	}

	public void setListObject(String key, int index, String value) {
		// Redis rejects an index outside the list.
		call(j -> j.lset(k(key), index, value));
	}

	/** The whole list; an empty array when the key is missing. */
	public String[] getList(String key) {
		return call(j -> j.lrange(k(key), 0, -1)).toArray(new String[0]);
	}

	/** Up to length elements from index. */
	public String[] getList(String key, int index, int length) {
		if (length <= 0) {
			return new String[0];
		}
		// LRANGE's end is inclusive, so index 2 and length 3 read positions 2 to 4. The end is
		// summed as a long so it cannot overflow int. Fewer elements come back near the end.
		return call(j -> j.lrange(k(key), index, index + length - 1L)).toArray(new String[0]);
	}

	/** The element at index, or null past the end. */
	public String getListObject(String key, int index) {
		// A negative index counts from the end; -1 is the last element.
		return call(j -> j.lindex(k(key), index));
	}

	public void removeListObject(String key, int index) {
		removeListObjects(key, index, 1);
	}

	public void removeListObjects(String key, int index, int length) {
		// Example: [a,b,c,d] with index 1 and length 2 leaves [a,d]. Index 0 just trims the front.
		call(j -> j.eval(REMOVE_LUA, List.of(k(key)), List.of(String.valueOf(index), String.valueOf(length))));
	}

	/** 0 when the key is missing. */
	public int getListLength(String key) {
		return call(j -> j.llen(k(key))).intValue();
	}

	/** Replaces the list with the values and sets its expiry, in one transaction. */
	public void resetList(String key, String[] values, int timeout) {
		call(j -> {
			// MULTI/EXEC applies delete, push and expiry together, so no other client sees the
			// list half-replaced.
			Transaction t = j.multi();
			t.del(k(key));
			// RPUSH needs at least one value, so an empty array leaves the key deleted, with no
			// expiry to set.
			if (values.length > 0) {
				t.rpush(k(key), values);
				t.expire(k(key), timeout);
			}
			return t.exec();
		});
	}

	/** A field of the hash type, or null. */
	public String get(String type, String field) {
		return call(j -> j.hget(k(type), field));
	}

	/** Every field of the hash type; an empty map when it is missing. */
	public Map<String, String> getAll(String type) {
		return call(j -> j.hgetAll(k(type)));
	}

	public void put(String type, String field, String value) {
		call(j -> j.hset(k(type), field, value));
	}

	public void put(String type, Map<String, String> fields) {
		// All fields are written in one HSET.
		call(j -> j.hset(k(type), fields));
	}

	/**
	 * Runs a Lua script with KEYS[1] = key (in this region) and ARGV = args; gives the script's
	 * result.
	 */
	public Object eval(String script, String key, List<String> args) {
		// Only one key is passed, so the script sees KEYS[1] alone.
		return call(j -> j.eval(script, Collections.singletonList(k(key)), args));
	}
}

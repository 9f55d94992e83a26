/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Entity metadata, one JSON file per entity under metadata/ on the class path. An entity that has
 * no file is plain base data with a number and a name in table t_<entity>.
 */
public class EntityMetadataCache {

	private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String entityNumber) {
		return CACHE.computeIfAbsent(entityNumber, EntityMetadataCache::read);
	}

	private static MainEntityType read(String entityNumber) {
		JSONObject meta = readResource("metadata/" + entityNumber + ".json");
		if (meta == null) {
			meta = JSON.parseObject("{\"fields\":{\"number\":\"text\",\"name\":\"text\"}}");
		}
		if (meta.getString("table") == null) {
			meta.put("table", "t_" + entityNumber);
		}
		return new MainEntityType(entityNumber, meta);
	}

	/** A JSON file on the class path, or null when there is none. */
	public static JSONObject readResource(String resource) {
		try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
			return in == null ? null : JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (IOException e) {
			throw new IllegalStateException(resource, e);
		}
	}
}

/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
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
		JSONObject meta;
		try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityNumber + ".json")) {
			if (in == null) {
				meta = JSON.parseObject("{\"fields\":{\"number\":\"text\",\"name\":\"text\"}}");
			} else {
				meta = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException("metadata of " + entityNumber, e);
		}
		if (meta.getString("table") == null) {
			meta.put("table", "t_" + entityNumber);
		}
		return new MainEntityType(entityNumber, meta);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

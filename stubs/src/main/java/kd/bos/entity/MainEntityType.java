/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a bill head, with the default values and operations of its metadata. */
public class MainEntityType extends DynamicObjectType {

	private final JSONObject meta;

	public MainEntityType(String name, JSONObject meta) {
		super(name, meta, "fid", null);
		this.meta = meta;
	}

	public JSONObject getDefaults() {
		return meta.getJSONObject("defaults") == null ? new JSONObject() : meta.getJSONObject("defaults");
	}

	public JSONObject getOperation(String operationKey) {
		JSONObject operations = meta.getJSONObject("operations");
		return operations == null ? null : operations.getJSONObject(operationKey);
	}
}

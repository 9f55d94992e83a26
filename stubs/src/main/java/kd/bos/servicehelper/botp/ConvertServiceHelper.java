/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Conversion by the rules in convert/<source>-<target>[-<rule id>].json: {"sourceEntry",
 * "targetEntry", "head": {target field: source}, "entry": {target entry field: source}}, where a
 * source is a head field, "entry.<field>" of the source entry row, or a 'quoted' text. One target
 * bill is made per selected row, with one target entry row per selected source entry row, or per
 * source entry row when none is selected.
 */
public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs args) {
		ConvertOperationResult result = new ConvertOperationResult();
		JSONObject rule = rule(args);
		if (rule == null) {
			result.getMessages().add("no conversion rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
			return result;
		}
		String sourceEntry = rule.getString("sourceEntry");
		String targetEntry = rule.getString("targetEntry");
		for (ListSelectedRow selected : args.getSelectedRows()) {
			List<DynamicObject> sources = ORM.create().load(args.getSourceEntityNumber(),
					new QFilter("id", "=", selected.getPrimaryKeyValue()).toArray());
			if (sources.isEmpty()) {
				result.getMessages().add("source bill " + selected.getPrimaryKeyValue() + " of " + args.getSourceEntityNumber() + " does not exist");
				continue;
			}
			DynamicObject source = sources.get(0);
			DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
			map(rule.getJSONObject("head"), source, null, target);
			List<DynamicObject> rows = new ArrayList<>();
			if (sourceEntry == null) {
				rows.add(null);
			} else {
				for (DynamicObject row : source.getDynamicObjectCollection(sourceEntry)) {
					if (selected.getEntryPrimaryKeyValue() == null || row.getPkValue().equals(selected.getEntryPrimaryKeyValue())) {
						rows.add(row);
					}
				}
				if (rows.isEmpty() && selected.getEntryPrimaryKeyValue() != null) {
					result.getMessages().add("source entry row " + selected.getEntryPrimaryKeyValue() + " of bill " + selected.getPrimaryKeyValue() + " does not exist");
					continue;
				}
			}
			if (targetEntry != null) {
				for (DynamicObject row : rows) {
					map(rule.getJSONObject("entry"), source, row, target.getDynamicObjectCollection(targetEntry).addNew());
				}
			}
			result.getTargets().add(target);
		}
		return result;
	}

	/** Pushes, numbers the new bills by the code rule of their org and saves them. */
	public static ConvertOperationResult pushAndSave(PushArgs args) {
		ConvertOperationResult result = push(args);
		for (DynamicObject target : result.getTargets()) {
			if (target.getString("billno") == null || target.getString("billno").isEmpty()) {
				Object org = target.containsProperty("org") ? target.get("org_id") : null;
				target.set("billno", CodeRuleServiceHelper.getNumber(args.getTargetEntityNumber(), target, org == null ? "0" : org.toString()));
			}
		}
		SaveServiceHelper.save(result.getTargets().toArray(new DynamicObject[0]));
		return result;
	}

	private static void map(JSONObject fields, DynamicObject source, DynamicObject row, DynamicObject target) {
		for (String field : fields == null ? new ArrayList<String>() : fields.keySet()) {
			Object spec = fields.get(field);
			String text = spec instanceof String ? (String) spec : null;
			if (text == null) {
				target.set(field, spec);
			} else if (text.startsWith("'")) {
				target.set(field, text.substring(1, text.length() - 1));
			} else if (text.startsWith("entry.")) {
				target.set(field, row.get(text.substring(6)));
			} else {
				target.set(field, source.get(text));
			}
		}
	}

	private static JSONObject rule(PushArgs args) {
		String name = "convert/" + args.getSourceEntityNumber() + "-" + args.getTargetEntityNumber();
		JSONObject rule = args.getRuleId() == null ? null : EntityMetadataCache.readResource(name + "-" + args.getRuleId() + ".json");
		return rule == null ? EntityMetadataCache.readResource(name + ".json") : rule;
	}
}

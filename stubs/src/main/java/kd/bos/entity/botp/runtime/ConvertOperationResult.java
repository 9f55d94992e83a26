/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/** The outcome of a conversion: the target bills made, or the messages of why it failed. */
public class ConvertOperationResult {

	private final List<DynamicObject> targets = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();

	public boolean isSuccess() {
		return messages.isEmpty();
	}

	public List<String> getMessages() {
		return messages;
	}

	public List<DynamicObject> getTargets() {
		return targets;
	}

	public Set<Object> getTargetBillIds() {
		Set<Object> ids = new LinkedHashSet<>();
		for (DynamicObject target : targets) {
			ids.add(target.getPkValue());
		}
		return ids;
	}

	public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], MainEntityType> loader, MainEntityType type) {
		loader.accept(targets.toArray(), type);
		return targets;
	}
}

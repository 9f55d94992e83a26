/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.data;

import kd.bos.entity.MainEntityType;

public class BusinessDataReader {

	/** References load when they are first read, so there is nothing to load ahead here. */
	public static void loadRefence(Object[] objects, MainEntityType type) {
	}
}

/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.dataentity.resource;

public class ResManager {

	/** Returns the given text; this stand-in keeps no translations. */
	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return text;
	}
}

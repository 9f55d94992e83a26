/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isNotBlank(String s) {
		return s != null && !s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}

/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** A multi-language text: language code to text. This store keeps plain texts. */
public class OrmLocaleValue extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
}

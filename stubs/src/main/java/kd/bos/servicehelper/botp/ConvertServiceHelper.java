/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs args) {
		throw new UnsupportedOperationException("conversion rules: filled by the conversion stand-in");
	}

	public static ConvertOperationResult pushAndSave(PushArgs args) {
		throw new UnsupportedOperationException("conversion rules: filled by the conversion stand-in");
	}
}

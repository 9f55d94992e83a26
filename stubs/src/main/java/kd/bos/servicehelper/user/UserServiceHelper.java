/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}

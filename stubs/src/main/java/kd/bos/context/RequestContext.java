/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.context;

/** The signed-in user and organization; the host sets them at sign-in, here the caller does. */
public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private long currUserId;
	private long orgId;

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}

/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.db;

/** A database route; this stand-in has one store for every route. */
public class DBRoute {

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}
}

/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	/** Deletes the bills that match, with their entry rows. */
	public static void delete(String entityNumber, QFilter[] filters) {
		for (DynamicObject bill : ORM.create().load(entityNumber, filters)) {
			ORM.create().delete(bill);
		}
	}
}

/*
 * Gives each store test the same starting point. Before every test it resets the database, sets
 * the current user and org in the request context, and saves an org row and a user row with those
 * same ids. The anonymous view only records what it is asked to show: each call appends its
 * argument to a list, in call order, so tests can assert on tips, success notices and opened
 * forms.
 */
package kd.mmc.sfc.business;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A fresh store, a signed-in user and org, and a view that records what it is asked to show. */
public abstract class StoreTestSupport {

	/**
	 * These ids are written both into the request context and into the seeded rows, so lookups by
	 * current user or org find them.
	 */
	protected static final long USER = 7L;
	protected static final long ORG = 1L;

	protected final List<String> tips = new ArrayList<>();
	protected final List<String> successes = new ArrayList<>();
	protected final List<FormShowParameter> forms = new ArrayList<>();

	protected final IFormView view = new IFormView() {
		public void showForm(FormShowParameter parameter) {
			forms.add(parameter);
		}

		public void showSuccessNotification(String message) {
			successes.add(message);
		}

		public void showTipNotification(String message) {
			tips.add(message);
		}
	};

	@BeforeEach
	void freshStore() {
		DB.reset();
		RequestContext.get().setCurrUserId(USER);
		RequestContext.get().setOrgId(ORG);
		save("bos_org", "id", ORG, "number", "O1", "name", "维修厂");
		save("bos_user", "id", USER, "number", "U1", "name", "张三");
	}

	/** Saves a new bill with the given field values (name, value, name, value...). */
	protected static DynamicObject save(String entity, Object... values) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		set(bill, values);
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	/**
	 * Reads name/value pairs from index 0 in steps of two; an odd count makes values[i + 1] run
	 * past the end and throw.
	 */
	protected static DynamicObject set(DynamicObject obj, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		return obj;
	}

	protected static long id(DynamicObject obj) {
		return (Long) obj.getPkValue();
	}
}

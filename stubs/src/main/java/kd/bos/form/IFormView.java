/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.form;

/** The form a plug-in works on; the host hands it in. */
public interface IFormView {

	void showForm(FormShowParameter parameter);

	void showSuccessNotification(String message);

	void showTipNotification(String message);
}

/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper.inte;

/** User formats: every user gets the date format yyyy-MM-dd. */
public class InteServiceHelper {

	public static UserFormat getUserFormat(long userId) {
		return new UserFormat();
	}

	public static class UserFormat {

		public DateFormat getDateFormat() {
			return new DateFormat();
		}
	}

	public static class DateFormat {

		public String getDateFormat() {
			return "yyyy-MM-dd";
		}
	}
}

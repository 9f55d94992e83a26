/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeServiceHelper {

	public static Date now() {
		return new Date();
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}

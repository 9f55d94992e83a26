/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging. */
public class LogFactory {

	public static Log getLog(Class<?> type) {
		Logger logger = Logger.getLogger(type.getName());
		return new Log() {
			public void info(String message) {
				logger.info(message);
			}

			public void info(String message, Throwable t) {
				logger.log(Level.INFO, message, t);
			}
		};
	}
}

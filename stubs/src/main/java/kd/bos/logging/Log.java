/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.logging;

public interface Log {

	void info(String message);

	void info(String message, Throwable t);
}

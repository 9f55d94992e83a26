/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	Object getPkValue();

	String getMessage();
}

/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The outcome of an operation: the bills it touched and an error info per failing bill. */
public class OperationResult {

	private final Map<Object, String> billNos = new HashMap<>();
	private final List<IOperateInfo> errorInfos = new ArrayList<>();

	public boolean isSuccess() {
		return errorInfos.isEmpty();
	}

	public Map<Object, String> getBillNos() {
		return billNos;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errorInfos;
	}

	public void addErrorInfo(Object pkValue, String message) {
		errorInfos.add(new IOperateInfo() {
			public Object getPkValue() {
				return pkValue;
			}

			public String getMessage() {
				return message;
			}
		});
	}
}

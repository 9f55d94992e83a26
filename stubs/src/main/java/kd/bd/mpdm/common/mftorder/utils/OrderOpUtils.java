/* Stand-in for another module (kd.bd.mpdm): a small working replacement written from this library's calls, not that module itself. */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OrderOpUtils {

	/** The messages of an operation's error infos, one per line. */
	public static String getErrDetail(OperationResult result) {
		StringBuilder detail = new StringBuilder();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			detail.append(info.getMessage()).append('\n');
		}
		return detail.toString();
	}
}

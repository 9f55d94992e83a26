/*
 * Holds shared shop-floor helpers; isEmptyList treats null and empty lists alike.
 */
package kd.mmc.sfc.common.utils;

import java.util.List;

/**
 * 车间管理通用工具
 */
public class SFCUtils {

	/**
	 * 集合为null或没有元素时返回true
	 */
	public static boolean isEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}
}

/*
 * Two operation relations, serial and parallel, each pairing a stored code with a localized
 * display name. getName maps a code to its display name, returning the empty string for any code
 * it does not know.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工序关系
 */
public enum ProcessrelationEnum {

	SERIAL("A", ResManager.loadKDString("串行", "ProcessrelationEnum_0", "mmc-sfc-common")),
	PARALLEL("B", ResManager.loadKDString("并行", "ProcessrelationEnum_1", "mmc-sfc-common"));

	/**
	 * Both fields are final and fixed when the enum class is initialized.
	 */
	private final String value;
	private final String name;

	ProcessrelationEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 根据编码取显示名称，未知编码返回空串
	 */
	public static String getName(String value) {
		// Scans both constants. getName("B") gives PARALLEL's text, and getName(null) gives ""
		// because equals(null) is false.
		for (ProcessrelationEnum item : values()) {
			if (item.value.equals(value)) {
				return item.name;
			}
		}
		return "";
	}
}

/*
 * Three operation sequence types (main, alternative and rework), each pairing a stored code with a
 * localized display name. getName maps a code to its display name, returning the empty string for
 * any code it does not know.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工序序列类型
 */
public enum ProcessseqTypeEnum {

	MAIN("A", ResManager.loadKDString("主序列", "ProcessseqTypeEnum_0", "mmc-sfc-common")),
	ALTERNATIVE("B", ResManager.loadKDString("替代序列", "ProcessseqTypeEnum_1", "mmc-sfc-common")),
	REWORK("C", ResManager.loadKDString("返工序列", "ProcessseqTypeEnum_2", "mmc-sfc-common"));

	/**
	 * Both fields are final, and the display text is loaded once when the enum class is
	 * initialized.
	 */
	private final String value;
	private final String name;

	ProcessseqTypeEnum(String value, String name) {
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
		// Linear scan in declaration order. getName("C") gives REWORK's text, and an unknown or
		// null code gives "".
		for (ProcessseqTypeEnum item : values()) {
			if (item.value.equals(value)) {
				return item.name;
			}
		}
		return "";
	}
}

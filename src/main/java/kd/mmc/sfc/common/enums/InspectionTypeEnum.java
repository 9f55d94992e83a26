/*
 * Three inspection types, each pairing a stored code with a localized display name. getName maps a
 * code to its display name, with the empty string for unknown codes.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 检验类型
 */
public enum InspectionTypeEnum {

	NONE("A", ResManager.loadKDString("免检", "InspectionTypeEnum_0", "mmc-sfc-common")),
	SELF("B", ResManager.loadKDString("自检", "InspectionTypeEnum_1", "mmc-sfc-common")),
	SPECIAL("C", ResManager.loadKDString("专检", "InspectionTypeEnum_2", "mmc-sfc-common"));

	/**
	 * The display text is loaded once, when the enum class is initialized, and kept in a final
	 * field.
	 */
	private final String value;
	private final String name;

	InspectionTypeEnum(String value, String name) {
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
		// Scans the three constants in declaration order. getName("C") gives SPECIAL's text, and
		// getName(null) gives "" because equals(null) is false.
		for (InspectionTypeEnum item : values()) {
			if (item.value.equals(value)) {
				return item.name;
			}
		}
		return "";
	}
}

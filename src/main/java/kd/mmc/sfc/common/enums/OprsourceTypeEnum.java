/*
 * Two operation source types, each pairing a stored code with a localized display name. getName
 * maps a code to its display name, with the empty string for unknown codes.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工序来源类型
 */
public enum OprsourceTypeEnum {

	ROUTE("A", ResManager.loadKDString("工艺路线", "OprsourceTypeEnum_0", "mmc-sfc-common")),
	MANUAL("B", ResManager.loadKDString("手工新增", "OprsourceTypeEnum_1", "mmc-sfc-common"));

	/**
	 * Both fields are final and set once, when the enum class is initialized.
	 */
	private final String value;
	private final String name;

	OprsourceTypeEnum(String value, String name) {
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
		// getName("A") gives ROUTE's text, while "C" or null gives "".
		for (OprsourceTypeEnum item : values()) {
			if (item.value.equals(value)) {
				return item.name;
			}
		}
		return "";
	}
}

/*
 * Two machining types, each with a four-digit string code and a localized display name. getName
 * maps a code to its display name, returning the empty string when the code is unknown.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 加工类型
 */
public enum MachiningTypeEnum {

	SELFMADE("1001", ResManager.loadKDString("自制加工", "MachiningTypeEnum_0", "mmc-sfc-common")),
	OUTSOURCING("1002", ResManager.loadKDString("委外加工", "MachiningTypeEnum_1", "mmc-sfc-common"));

	/**
	 * The codes are strings, so lookup matches the exact text rather than a number.
	 */
	private final String value;
	private final String name;

	MachiningTypeEnum(String value, String name) {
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
		// getName("1002") gives OUTSOURCING's text, while getName("A") or getName(null) gives "".
		for (MachiningTypeEnum item : values()) {
			if (item.value.equals(value)) {
				return item.name;
			}
		}
		return "";
	}
}

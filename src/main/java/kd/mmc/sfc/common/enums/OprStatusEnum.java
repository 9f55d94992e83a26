/*
 * Five operation statuses, coded A to E, each with a localized display name. getName maps a code
 * to its name, or to the empty string for codes outside these five.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工序状态
 */
public enum OprStatusEnum {

	PLAN("A", ResManager.loadKDString("计划", "OprStatusEnum_0", "mmc-sfc-common")),
	RELEASE("B", ResManager.loadKDString("下达", "OprStatusEnum_1", "mmc-sfc-common")),
	START("C", ResManager.loadKDString("开工", "OprStatusEnum_2", "mmc-sfc-common")),
	FINISH("D", ResManager.loadKDString("完工", "OprStatusEnum_3", "mmc-sfc-common")),
	CLOSE("E", ResManager.loadKDString("关闭", "OprStatusEnum_4", "mmc-sfc-common"));

	/**
	 * Both fields are final, and the name is resolved once when the enum class is initialized.
	 */
	private final String value;
	private final String name;

	OprStatusEnum(String value, String name) {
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
		// Linear scan in declaration order. getName("D") gives FINISH's text, a lowercase "d"
		// gives "" because matching is case-sensitive, and null also gives "".
		for (OprStatusEnum item : values()) {
			if (item.value.equals(value)) {
				return item.name;
			}
		}
		return "";
	}
}

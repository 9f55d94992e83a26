/*
 * Three change types, each pairing a stored code with a localized display name. getName turns a
 * code into its display name, with the empty string for any code it does not know.
 */
package kd.mmc.sfc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变更类型
 */
public enum ChangeTypeEnum {

	NEW("A", ResManager.loadKDString("新增", "ChangeTypeEnum_0", "mmc-sfc-common")),
	MODIFY("B", ResManager.loadKDString("修改", "ChangeTypeEnum_1", "mmc-sfc-common")),
	CANCEL("C", ResManager.loadKDString("取消", "ChangeTypeEnum_2", "mmc-sfc-common"));

	/**
	 * Both fields are final and set once, when the enum class is initialized.
	 */
	private final String value;
	private final String name;

	ChangeTypeEnum(String value, String name) {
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
		// Linear scan of the three constants. getName("B") gives MODIFY's text, while
		// getName(null) or "X" gives "".
		for (ChangeTypeEnum item : values()) {
			if (item.value.equals(value)) {
				return item.name;
			}
		}
		return "";
	}
}

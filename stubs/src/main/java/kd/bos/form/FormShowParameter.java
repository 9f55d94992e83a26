/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new HashMap<>();
	private String formId;
	private CloseCallBack closeCallBack;

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams.putAll(customParams);
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public static class OpenStyle {

		private ShowType showType;

		public ShowType getShowType() {
			return showType;
		}

		public void setShowType(ShowType showType) {
			this.showType = showType;
		}
	}
}

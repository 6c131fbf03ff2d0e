/*
 * Holds one menu entry's display and trigger settings as a serializable bean, built by of from a
 * loosely typed map whose values are cast to String or Integer.
 */
package kd.bos.entity.param;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class SystemMenuItem implements Serializable {

	private static final long serialVersionUID = 7851391522278832101L;

	private String id;

	private int type;

	private int level;

	private String header;

	private String content;

	private String icon;

	private Map<String, String> iconStyle;

	private Map<String, String> contentStyle;

	private String link;

	private int triggerType;

	private String eventKey;

	/**
	 * Returns null unless isShow is present and not Boolean.FALSE, so any other non-null value
	 * shows the item; id, iconStyle and contentStyle are left unset here.
	 */
	public static final SystemMenuItem of(Map<String, Object> map) {
		if (map.get("isShow") == null || Boolean.FALSE.equals(map.get("isShow"))) {
			return null;
		}
		SystemMenuItem menuItem = new SystemMenuItem();
		menuItem.setHeader(getValue(map.get("mulilangheader"), (String) map.get("header")));
		menuItem.setContent(getValue(map.get("mulilangcontent"), (String) map.get("content")));
		menuItem.setIcon((String) map.get("icon"));
		Object fireWayObj = map.get("fireway");
		int fireWay = 0;
		// Only a non-empty String is parsed, and a non-numeric one makes Integer.parseInt throw
		// NumberFormatException; any other value leaves the trigger type 0.
		if (fireWayObj instanceof String) {
			String fireWayStr = (String) fireWayObj;
			if (StringUtils.isNotEmpty(fireWayStr)) {
				fireWay = Integer.parseInt(fireWayStr);
			}
		}
		menuItem.setTriggerType(fireWay);
		menuItem.setEventKey((String) map.get("eventnumber"));
		// A level value that is not an Integer makes this cast throw ClassCastException; a missing
		// level defaults to 2.
		Integer level = (Integer) map.get("level");
		if (level == null) {
			menuItem.setLevel(2);
		} else {
			menuItem.setLevel(level);
		}
		String link = (String) map.get("link");
		if (StringUtils.isNotBlank(link)) {
			menuItem.setLink(link);
		}
		// Type is 1 when a non-blank link exists and 0 otherwise, so a blank link leaves link null
		// and type 0.
		menuItem.setType(StringUtils.isNotBlank(link) ? 1 : 0);
		return menuItem;
	}

	/**
	 * A non-empty Map is serialized to JSON and read back as a LocaleString, whose getLocaleValue
	 * becomes the text; an empty map or any non-Map value falls back to defaultValue, e.g. a
	 * missing mulilangheader gives the plain header.
	 */
	private static String getValue(Object localeStr, String defaultValue) {
		if (localeStr instanceof Map && ((Map) localeStr).size() > 0) {
			ILocaleString localeData = SerializationUtils
					.fromJsonString(SerializationUtils.toJsonString(localeStr), LocaleString.class);

			return localeData.getLocaleValue();
		}
		return defaultValue;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Map<String, String> getIconStyle() {
		return iconStyle;
	}

	public void setIconStyle(Map<String, String> iconStyle) {
		this.iconStyle = iconStyle;
	}

	public Map<String, String> getContentStyle() {
		return contentStyle;
	}

	public void setContentStyle(Map<String, String> contentStyle) {
		this.contentStyle = contentStyle;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(int triggerType) {
		this.triggerType = triggerType;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}
}

package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text held in several languages, keyed by locale name such as "zh_CN".
 */
public interface ILocaleString extends Map<String, String> {

	/**
	 * The text for the current locale.
	 */
	String getLocaleValue();
}

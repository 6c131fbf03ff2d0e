package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Locale;

/**
 * A text in several languages, keyed by locale name.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	/**
	 * The text of the default locale; else that of its language; else the first non-empty one.
	 */
	@Override
	public String getLocaleValue() {
		// Follows the JVM default locale at call time: for "zh_CN" it tries "zh_CN", then "zh".
		Locale locale = Locale.getDefault();
		String value = get(locale.toString());
		if (value == null) {
			value = get(locale.getLanguage());
		}
		if (value == null) {
			// Null and empty texts are skipped. HashMap order decides which text wins when several
			// remain.
			value = values().stream().filter(v -> v != null && !v.isEmpty()).findFirst().orElse(null);
		}
		return value;
	}

	public void setLocaleValue(String value) {
		// Stored under the full locale name and replaces any text already there.
		put(Locale.getDefault().toString(), value);
	}

	@Override
	public String toString() {
		String value = getLocaleValue();
		return value == null ? "" : value;
	}
}

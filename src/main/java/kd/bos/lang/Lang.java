package kd.bos.lang;

import java.util.Locale;

/**
 * The current language; its string form is the language code, such as zh_CN.
 */
public final class Lang {

	private final Locale locale;

	private Lang(Locale locale) {
		this.locale = locale;
	}

	public static Lang get() {
		// Each call reads the JVM default locale, so a change to it shows at the next call.
		return new Lang(Locale.getDefault());
	}

	@Override
	public String toString() {
		// For example zh_CN, or en when the locale has no country.
		return locale.toString();
	}
}

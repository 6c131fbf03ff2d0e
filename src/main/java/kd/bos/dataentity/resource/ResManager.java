package kd.bos.dataentity.resource;

/**
 * Loads display texts. The library ships no translations, so every text is its given default,
 * formatted with the arguments when there are any.
 */
public final class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		// Without arguments the text comes back unformatted, so a "%" in it is kept as is.
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		// Throws IllegalFormatException when the text does not fit the arguments.
		return String.format(text, args);
	}
}

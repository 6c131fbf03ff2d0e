package kd.bos.dataentity.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Privacy rules: whether a field is shown masked in a scene, so its value must not be copied.
 * The system property "privacy.desensitize.fields" lists masked fields as entity.field, comma
 * separated; none by default.
 */
public final class PrivacyCenterUtils {

	private PrivacyCenterUtils() {
	}

	public static boolean isDesensitizeField(IDataEntityProperty field, String lang, String scene,
			DynamicObject dataEntity) {
		// Read on every call, so a change to the system property applies at once.
		String fields = System.getProperty("privacy.desensitize.fields", "");
		// Type "order" with field "phone" gives "order.phone"; a field without a parent uses its
		// name alone.
		String key = field.getParent() == null ? field.getName() : field.getParent().getName() + "." + field.getName();
		for (String f : fields.split(",")) {
			// Entries are trimmed and compared ignoring case. The empty default matches no field
			// name.
			if (f.trim().equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}
}

package kd.bos.entity;

/**
 * The type of a referenced (base data) entity; names its number field.
 */
public class RefEntityType extends MainEntityType {

	/**
	 * Defaults to "number" until setNumberProperty changes it.
	 */
	private String numberProperty = "number";

	public RefEntityType(String name) {
		super(name);
	}

	public String getNumberProperty() {
		return numberProperty;
	}

	public void setNumberProperty(String numberProperty) {
		this.numberProperty = numberProperty;
	}
}

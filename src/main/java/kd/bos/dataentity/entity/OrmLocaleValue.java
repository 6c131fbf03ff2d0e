package kd.bos.dataentity.entity;

/**
 * The value of a multi-language text field: the text per locale.
 */
public class OrmLocaleValue extends LocaleString {

	/**
	 * A fixed id, so serialized instances still read after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
}

package kd.bos.entity.datamodel.events;

/**
 * Listens to field value changes: before a value is set, after it was set, and values set while
 * the model initializes; every method has an empty default.
 */
public interface IDataModelChangeListener {

	default void beforePropertyChanged(PropertyChangedArgs e) {
	}

	default void propertyChanged(PropertyChangedArgs e) {
	}

	/**
	 * Kept apart from propertyChanged so a listener can treat values set during initialization
	 * differently.
	 */
	default void initPropertyChanged(PropertyChangedArgs e) {
	}
}

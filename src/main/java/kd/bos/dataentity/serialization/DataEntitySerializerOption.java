/*
 * Holds the switches that DataEntitySerializer reads for each entity it writes, plus the binder
 * that picks the properties.
 */
package kd.bos.dataentity.serialization;

/**
 * What DataEntitySerializer writes: referenced objects, collections, and the entities' state.
 * By default the values and collections are written, references and state are not.
 */
public class DataEntitySerializerOption {

	private boolean includeComplexProperty;
	private boolean includeCollectionProperty = true;
	private boolean includeDataEntityState;
	/**
	 * The default binder follows the two include flags. A binder set in its place decides alone,
	 * so those flags take effect only if it reads them. The state flag is read by the serializer
	 * directly, whatever the binder.
	 */
	private IDataEntityBinder dataEntityBinder = new IDataEntityBinder() {
	};

	public boolean isIncludeComplexProperty() {
		return includeComplexProperty;
	}

	public void setIncludeComplexProperty(boolean includeComplexProperty) {
		this.includeComplexProperty = includeComplexProperty;
	}

	public boolean isIncludeCollectionProperty() {
		return includeCollectionProperty;
	}

	public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
		this.includeCollectionProperty = includeCollectionProperty;
	}

	public boolean isIncludeDataEntityState() {
		return includeDataEntityState;
	}

	public void setIncludeDataEntityState(boolean includeDataEntityState) {
		this.includeDataEntityState = includeDataEntityState;
	}

	public IDataEntityBinder getDataEntityBinder() {
		return dataEntityBinder;
	}

	public void setDataEntityBinder(IDataEntityBinder dataEntityBinder) {
		this.dataEntityBinder = dataEntityBinder;
	}
}

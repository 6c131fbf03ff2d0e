package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * Before a basedata or referenced-bill field is set by number or id: a listener may add filters,
 * or a search key with its values that widen the number lookup.
 */
public class BeforeSetItemValueEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final IDataEntityProperty property;
	private final DynamicObject dataEntity;
	private final Object value;
	/**
	 * Final and created empty. Listeners add filters to this live list, since there is no setter.
	 */
	private final List<QFilter> qFilters = new ArrayList<>();
	private String searchKey;
	/**
	 * Both fields stay null until a listener sets them. searchArgs holds the values for searchKey.
	 */
	private String[] searchArgs;

	public BeforeSetItemValueEventArgs(IDataEntityProperty property, DynamicObject dataEntity, Object value) {
		// The property is the EventObject source, so it must not be null.
		super(property);
		this.property = property;
		this.dataEntity = dataEntity;
		this.value = value;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getValue() {
		return value;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	public String[] getSearchArgs() {
		return searchArgs;
	}

	public void setSearchArgs(String[] searchArgs) {
		this.searchArgs = searchArgs;
	}
}

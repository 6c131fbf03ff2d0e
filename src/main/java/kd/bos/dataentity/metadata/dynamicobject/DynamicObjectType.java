package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * A data entity type built at run time: its properties are registered one by one and get the
 * next ordinal; a collection property makes this type the parent of its item type.
 */
public class DynamicObjectType implements IDataEntityType {

	private String name;
	private String alias;
	private String extendName;
	private LocaleString displayName;
	private IDataEntityType parent;
	private IDataEntityProperty primaryKey;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	/**
	 * Adds the property with the next ordinal.
	 */
	public <T extends DynamicProperty> T registerProperty(T prop) {
		// Ordinals follow registration from 0: the third property registered gets 2. Ordinal and
		// list position stay equal only while properties come through this method.
		prop.setOrdinal(properties.size());
		// The property belongs to the type that registered it last.
		prop.setParent(this);
		properties.add(prop);
		if (prop instanceof DynamicCollectionProperty) {
			DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
			if (itemType != null) {
				// The item type's parent is set to this type, replacing any parent it had before.
				itemType.setParent(this);
			}
		}
		return prop;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getExtendName() {
		// Falls back to the name, so it is null only when both are null.
		return extendName == null ? name : extendName;
	}

	public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The property flagged as primary key; null when there is none. */
	@Override
	public IDataEntityProperty getPrimaryKey() {
		// The result is cached once found. A key flagged after that is not seen, and while none is
		// flagged the search runs on every call.
		if (primaryKey == null) {
			for (IDataEntityProperty p : properties) {
				if (p instanceof DynamicProperty && ((DynamicProperty) p).isPrimaryKey()) {
					// No break, so if several properties are flagged, the one with the highest
					// ordinal wins.
					primaryKey = p;
				}
			}
		}
		return primaryKey;
	}

	@Override
	public IDataEntityProperty getProperty(String name) {
		// Case is ignored, as in DataEntityPropertyCollection.
		return properties.get(name);
	}

	@Override
	public Object createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public String toString() {
		return name;
	}
}

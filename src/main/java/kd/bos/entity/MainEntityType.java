package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The header type of a form's data; its name is the entity number. It reaches its entries,
 * sub-entries and link entries through their collection properties.
 */
public class MainEntityType extends EntityType {

	/** The type of a form without data. */
	public static final MainEntityType Empty = new MainEntityType("empty");

	private String dbRouteKey;
	private String mainOrg;
	private String appId;

	public MainEntityType(String name) {
		super(name);
	}

	/** This type and every entity type below it, by name, parents before their children. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		// Depth-first from this type, so each parent is put before the types below it.
		collect(this, all);
		return all;
	}

	private static void collect(IDataEntityType type, Map<String, EntityType> all) {
		if (type instanceof EntityType) {
			// A type found again under a name already in the map replaces the entry but keeps its
			// first position.
			all.put(type.getName(), (EntityType) type);
		}
		for (ICollectionProperty prop : type.getProperties().getCollectionProperties(false)) {
			// Collections whose row type is not an EntityType are not descended into.
			if (prop.getItemType() instanceof EntityType) {
				collect(prop.getItemType(), all);
			}
		}
	}

	/** A property of the header or of any entity below it, by name. */
	public IDataEntityProperty findProperty(String name) {
		// Searches in getAllEntities order, so a header property wins over an entry property of
		// the same name; the map is rebuilt on each call.
		for (EntityType type : getAllEntities().values()) {
			IDataEntityProperty prop = type.getProperty(name);
			if (prop != null) {
				return prop;
			}
		}
		return null;
	}

	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	/** The name of the field holding the main organisation, if any. */
	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}

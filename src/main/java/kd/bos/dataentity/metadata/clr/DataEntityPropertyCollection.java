package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of a type in ordinal order, with lookup by name (case ignored).
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	private final Map<String, IDataEntityProperty> byName = new HashMap<>();

	@Override
	public boolean add(IDataEntityProperty prop) {
		// The name must not be null. A later name that differs only in case replaces the earlier
		// one in the lookup, but both stay in the list.
		byName.put(prop.getName().toLowerCase(), prop);
		return super.add(prop);
	}

	public IDataEntityProperty get(String name) {
		// A null name finds nothing instead of throwing.
		return name == null ? null : byName.get(name.toLowerCase());
	}

	public boolean containsKey(String name) {
		// Same case folding as get, so containsKey and get always agree.
		return name != null && byName.containsKey(name.toLowerCase());
	}

	/**
	 * The collection properties in ordinal order; the flag is kept for callers and has no effect,
	 * a type only holds its own properties.
	 */
	public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
		List<ICollectionProperty> list = new ArrayList<>();
		// List order is kept, so the result follows ordinals when properties were added in ordinal
		// order.
		for (IDataEntityProperty p : this) {
			if (p instanceof ICollectionProperty) {
				list.add((ICollectionProperty) p);
			}
		}
		return list;
	}

	/**
	 * The complex (reference) properties in ordinal order; the flag as in getCollectionProperties.
	 */
	public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
		List<IComplexProperty> list = new ArrayList<>();
		// Same walk as for collections; a property implementing both interfaces appears in both
		// lists.
		for (IDataEntityProperty p : this) {
			if (p instanceof IComplexProperty) {
				list.add((IComplexProperty) p);
			}
		}
		return list;
	}
}

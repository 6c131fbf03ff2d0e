package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.TableModelCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.ObjectCheckUtil;

/**
 * The data model of a form page: one bill of the named entity type, kept between requests in the
 * page cache under the page id. The caller creates it with a map of the page's services, which
 * the model also registers its event proxy and change container in. Referenced basedata and bills
 * are loaded from the database through the ORM. A page started in table mode keeps its entry rows
 * in the database work table instead (TableModelCache).
 */
public class FormDataModel extends AbstractFormDataModel {

	public FormDataModel(String entityName, String pageId, Map<Class<?>, Object> services) {
		super(entityName, pageId, services);
	}

	/**
	 * On when the page was started in table mode (TableModelCache.initTable marks the page in the
	 * distributed cache), so every later request's model of the page reads the work table.
	 */
	@Override
	public boolean useTableCache() {
		return TableModelCache.isTableCache(getPageId());
	}

	/**
	 * Fills each reference whose key ("name_id") is set while its object is missing or another
	 * one, loading the objects of a stored type a type at a time, without marking anything
	 * changed; then the same in the rows of the entities' collections.
	 */
	@Override
	public void fillReferenceData(Object[] dataEntities, IDataEntityType dt) {
		for (IComplexProperty prop : dt.getProperties().getComplexProperties(false)) {
			// The key is the sibling property named after the reference plus "_id"; when the type
			// has none, every entity is skipped for this reference.
			IDataEntityProperty refId = dt.getProperty(prop.getName() + "_id");
			Map<DynamicObjectType, Map<Object, List<DynamicObject>>> wanted = new LinkedHashMap<>();
			for (Object o : dataEntities) {
				DynamicObject obj = (DynamicObject) o;
				// A null entity, or a missing key property, gives a null key.
				Object key = obj == null || refId == null ? null : refId.getValueFast(obj);
				DynamicObject ref = key == null ? null : (DynamicObject) obj.getDataStorage().getLocalValue(prop);
				// Skipped: a key that holds its default value, or an object already loaded for the
				// same key.
				if (ObjectCheckUtil.isDefaultValue(key) || ref != null && key.equals(ref.getPkValue())) {
					continue;
				}
				// Basedata and bill references can pick their type per entity, so the type is
				// resolved for each one.
				IDataEntityType type = prop instanceof BasedataProp ? ((BasedataProp) prop).getComplexType(obj)
						: prop instanceof RefBillProp ? ((RefBillProp) prop).getComplexType(obj) : prop.getComplexType();
				// A type without an alias is not stored, so its reference stays as it is.
				if (type == null || StringUtils.isBlank(type.getAlias())) {
					continue;
				}
				// Grouped by type and then by key, so each type loads in one query and entities
				// sharing a key get the same object.
				wanted.computeIfAbsent((DynamicObjectType) type, t -> new LinkedHashMap<>())
						.computeIfAbsent(key, k -> new ArrayList<>()).add(obj);
			}
			// Set through the data storage, so nothing is marked changed; a key with no loaded
			// object leaves its entities untouched.
			wanted.forEach((type, byKey) -> loadReferenceDataBatch(type, byKey.keySet().toArray())
					.forEach((key, ref) -> byKey.getOrDefault(key, List.of())
							.forEach(obj -> obj.getDataStorage().setLocalValue(prop, ref))));
		}
		// Runs after this level's references; the rows of a collection from every entity go into
		// one recursive call, so each level loads once per type.
		for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {
			List<Object> rows = new ArrayList<>();
			for (Object obj : dataEntities) {
				Object value = obj == null ? null : ((DynamicObject) obj).getDataStorage().getLocalValue(prop);
				if (value != null) {
					rows.addAll((Collection<?>) value);
				}
			}
			if (!rows.isEmpty()) {
				fillReferenceData(rows.toArray(), prop.getItemType());
			}
		}
	}

	@Override
	public DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue) {
		DynamicObject[] objs = ORM.create().load(dt, new Object[] { pkValue });
		// Null when no object has the key.
		return objs.length == 0 ? null : objs[0];
	}

	/** The objects with the keys, by key in the order of the keys; a key without one is left out. */
	@Override
	public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, Object[] pkValues) {
		return byKey(ORM.create().load(dt, pkValues));
	}

	/** The objects that pass all the filters, by key in key order. */
	@Override
	public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, List<QFilter> qFilters) {
		return byKey(ORM.create().load(dt, qFilters.toArray(new QFilter[0])));
	}

	/** Sets the field by number on the rows from startRow on, one number a row. */
	@Override
	public void setItemValueByNumbers(String key, String[] numbers, int startRow) {
		for (int i = 0; i < numbers.length; i++) {
			// Number i goes to row startRow + i, each set on its own.
			setItemValueByNumber(key, numbers[i], startRow + i);
		}
	}

	private static Map<Object, DynamicObject> byKey(DynamicObject[] objs) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : objs) {
			// When a key repeats, the last object wins but keeps the key's first position.
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}
}

package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.utils.ObjectCheckUtil;

/**
 * Reads and saves data entities in their business tables on the database. The mapping is the
 * plainest the metadata allows:
 * <ul>
 * <li>a type with a table name (its alias) is stored in that table, one row per entity, keyed by
 * the column of its primary key property; a type without an alias is not stored;</li>
 * <li>a property with a column name (its alias) is a column, except reference (complex) and
 * collection properties: a reference's key is stored through its "name_id" property, which names
 * the same column;</li>
 * <li>the rows of a collection property (entry, sub-entry, multi-basedata) are in the item type's
 * table, keyed to their parent row by a column named as the parent's primary key column (header
 * fid, entry fentryid), so an item type's own key column must have another name; rows are ordered
 * by the item type's "seq" column, if stored, then by key.</li>
 * </ul>
 * Read and saved entities are in the loaded state: from-database set, nothing dirty, and the keys
 * of their rows table by table in their primary key snapshots. A page (start row index, page size)
 * limits the rows read into each entry of the read entities; the entity's entry info then holds the
 * page and the entry's total row count.
 */
public class DataManager implements IDataManager {

	private static final DBRoute ROUTE = new DBRoute("orm");

	private final IDataEntityType type;
	private int startRowIndex;
	/**
	 * With both at zero, entries are read whole.
	 */
	private int pageSize;

	public DataManager(IDataEntityType type) {
		this.type = type;
	}

	@Override
	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	@Override
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * The entities with the given keys, with their rows, in the order of the keys; a key without a
	 * row is left out.
	 */
	@Override
	public Object[] read(Object[] pkArray) {
		IDataEntityProperty pk = type.getPrimaryKey();
		List<Object> keys = new ArrayList<>();
		for (Object key : pkArray) {
			// Keys are converted to the key property's type, so they equal the keys read back into
			// the map.
			keys.add(convert(key, pk.getPropertyType()));
		}
		Map<Object, DynamicObject> byKey = new HashMap<>();
		// No keys means no select and an empty result.
		if (!keys.isEmpty()) {
			List<IDataEntityProperty> cols = columns(type);
			String sql = "SELECT " + join(cols) + " FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " IN ("
					+ marks(keys.size()) + ")";
			for (Object[] row : query(type, cols, sql, keys, 0)) {
				byKey.put(((DynamicObject) row[0]).getPkValue(), (DynamicObject) row[0]);
			}
		}
		List<DynamicObject> objs = new ArrayList<>();
		for (Object key : keys) {
			// remove rather than get, so a repeated key yields its entity only once.
			DynamicObject obj = byKey.remove(key);
			if (obj != null) {
				objs.add(obj);
			}
		}
		// Paging applies only when a start or a page size is set, and only to the entries of these
		// entities.
		readCollections(objs, type, pageSize > 0 || startRowIndex > 0);
		objs.forEach(DataManager::loaded);
		return objs.toArray(new DynamicObject[0]);
	}

	/**
	 * Reads the rows of the parents' stored collections, and theirs in turn; paged, an entry's rows
	 * are the page of each parent.
	 */
	private void readCollections(List<DynamicObject> parents, IDataEntityType t, boolean paged) {
		if (parents.isEmpty()) {
			return;
		}
		Map<Object, DynamicObject> byKey = new HashMap<>();
		// Parents by key, so each child row can be hung on its parent.
		parents.forEach(p -> byKey.put(p.getPkValue(), p));
		// Child rows hold the parent's key in a column of the same name.
		String fk = t.getPrimaryKey().getAlias();
		for (ICollectionProperty prop : storedCollections(t)) {
			IDataEntityType item = prop.getItemType();
			// Only entry item types are paged. Other collections, and everything below the first
			// level, are read whole.
			boolean page = paged && item instanceof IEntryType;
			List<IDataEntityProperty> cols = columns(item);
			IDataEntityProperty seq = item.getProperty("seq");
			// For example "fseq, fentryid", or the key alone when seq is not stored.
			String order = (seq != null && !isBlank(seq.getAlias()) ? seq.getAlias() + ", " : "")
					+ item.getPrimaryKey().getAlias();
			// Parent keys first, then the row bounds, in the order of the placeholders.
			List<Object> params = new ArrayList<>(byKey.keySet());
			// frow_ starts at 1, so "frow_ > start" skips start rows. Start 10 with size 5 reads
			// rows 11 to 15 of each parent.
			int start = page ? startRowIndex : 0;
			params.add(start);
			if (page && pageSize > 0) {
				params.add(start + pageSize);
			}
			// Numbering per parent pages each parent's rows on their own. fcount_ is the parent's
			// total before the page cut.
			String sql = "SELECT * FROM (SELECT " + join(cols) + ", " + fk + " AS fparent_, ROW_NUMBER() OVER (PARTITION BY "
					+ fk + " ORDER BY " + order + ") AS frow_, COUNT(*) OVER (PARTITION BY " + fk + ") AS fcount_ FROM "
					+ item.getAlias() + " WHERE " + fk + " IN (" + marks(byKey.size()) + ")) r WHERE frow_ > ?"
					+ (page && pageSize > 0 ? " AND frow_ <= ?" : "") + " ORDER BY fparent_, frow_";
			List<DynamicObject> children = new ArrayList<>();
			// Extra 3: fparent_, frow_ and fcount_ follow the item columns.
			for (Object[] row : query(item, cols, sql, params, 3)) {
				// The parent key is converted so it matches the map's keys.
				DynamicObject parent = byKey.get(convert(row[1], t.getPrimaryKey().getPropertyType()));
				DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValueFast(parent);
				rows.add((DynamicObject) row[0]);
				children.add((DynamicObject) row[0]);
				// A parent with no rows in the page gets no entry info or row count.
				if (page) {
					int count = ((Number) row[3]).intValue();
					rows.setStartRowIndex(start);
					rows.setRowCount(count);
					EntryInfo info = new EntryInfo();
					info.setStartRowIndex(start);
					info.setPageSize(pageSize);
					info.setRowCount(count);
					parent.getDataEntityState().setEntryInfo(prop.getName(), info);
				}
			}
			// The children of all parents on this level are read together, one select per
			// collection per level.
			readCollections(children, item, false);
		}
	}

	/**
	 * Runs the select and makes an entity of the type from the first columns of each row; the
	 * extra columns after them come along in the returned arrays.
	 */
	private static List<Object[]> query(IDataEntityType t, List<IDataEntityProperty> cols, String sql,
			List<Object> params, int extra) {
		return DB.query(ROUTE, sql, params.toArray(), rs -> {
			List<Object[]> list = new ArrayList<>();
			while (rs.next()) {
				DynamicObject obj = (DynamicObject) t.createInstance();
				for (int i = 0; i < cols.size(); i++) {
					// Each value is converted to its property's type.
					obj.getDataStorage().setLocalValue(cols.get(i), convert(rs.getObject(i + 1), cols.get(i).getPropertyType()));
				}
				Object[] row = new Object[extra + 1];
				row[0] = obj;
				for (int i = 1; i <= extra; i++) {
					row[i] = rs.getObject(cols.size() + i);
				}
				list.add(row);
			}
			return list;
		});
	}

	/**
	 * Saves the entities with their rows in one transaction (the caller's, when one is open): a
	 * row whose key is in its table is updated, another inserted, a blank key first generated; rows
	 * of the entities' snapshots that they no longer hold are deleted. The entities are then in the
	 * loaded state. Returns their keys.
	 */
	public static Object[] save(DynamicObject[] dataEntities) {
		Map<IDataEntityType, List<Object[]>> byType = new LinkedHashMap<>();
		for (DynamicObject obj : dataEntities) {
			// Keys are given and rows gathered before the transaction, so child rows carry their
			// parent's new key.
			collect(obj, null, byType);
		}
		// Joins an open transaction that has a connection. Otherwise it opens one, which this
		// method alone commits or rolls back.
		TXHandle tx = TX.current() == null || TX.current().getConnection() == null ? TX.requiresNew() : null;
		try {
			// byType keeps the order first seen, so a parent type is written before its item
			// types.
			byType.forEach(DataManager::write);
			for (DynamicObject obj : dataEntities) {
				// Deletes run after all writes, against every row saved in this call.
				deleteRemoved(obj, byType);
			}
		} catch (RuntimeException e) {
			if (tx != null) {
				// Only a transaction opened here is marked. The caller's is left to its owner.
				tx.markRollback();
			}
			throw e;
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
		// The loaded state is set only after the transaction, so a failed save leaves state flags
		// and snapshots as they were.
		Object[] keys = new Object[dataEntities.length];
		for (int i = 0; i < keys.length; i++) {
			loaded(dataEntities[i]);
			keys[i] = dataEntities[i].getPkValue();
		}
		return keys;
	}

	/** Gives the row a key if it has none and gathers it, with its parent's key, and its rows by type. */
	private static void collect(DynamicObject obj, Object parentKey, Map<IDataEntityType, List<Object[]>> byType) {
		IDataEntityType t = obj.getDataEntityType();
		IDataEntityProperty pk = t.getPrimaryKey();
		if (ObjectCheckUtil.isDefaultValue(obj.getPkValue())) {
			// A String key gets a generated string id; any other type gets a global long id.
			Object key = pk.getPropertyType() == String.class ? DB.genStringId("") : DB.genGlobalLongId();
			obj.getDataStorage().setLocalValue(pk, convert(key, pk.getPropertyType()));
		}
		byType.computeIfAbsent(t, k -> new ArrayList<>()).add(new Object[] { obj, parentKey });
		for (ICollectionProperty prop : storedCollections(t)) {
			for (DynamicObject row : (DynamicObjectCollection) prop.getValueFast(obj)) {
				// The row's key, set above, becomes the parent key of its rows.
				collect(row, obj.getPkValue(), byType);
			}
		}
	}

	private static void write(IDataEntityType t, List<Object[]> rows) {
		List<IDataEntityProperty> cols = columns(t);
		IDataEntityProperty pk = t.getPrimaryKey();
		// The first row decides: rows of a root type carry no parent key.
		String fk = rows.get(0)[1] == null ? null : t.getParent().getPrimaryKey().getAlias();
		List<String> names = new ArrayList<>();
		cols.forEach(p -> names.add(p.getAlias()));
		// The parent key column is added only when no property already maps it. If one does, that
		// property's value is written there.
		boolean fkCol = fk != null && names.stream().noneMatch(fk::equalsIgnoreCase);
		if (fkCol) {
			names.add(fk);
		}
		List<Object> keys = new ArrayList<>();
		rows.forEach(r -> keys.add(((DynamicObject) r[0]).getPkValue()));
		// One select finds the keys already stored. Those rows are updated and the rest inserted.
		Set<Object> existing = DB.query(ROUTE, "SELECT " + pk.getAlias() + " FROM " + t.getAlias() + " WHERE "
				+ pk.getAlias() + " IN (" + marks(keys.size()) + ")", keys.toArray(), rs -> {
					Set<Object> set = new HashSet<>();
					while (rs.next()) {
						set.add(convert(rs.getObject(1), pk.getPropertyType()));
					}
					return set;
				});
		List<Object[]> inserts = new ArrayList<>();
		List<Object[]> updates = new ArrayList<>();
		for (Object[] r : rows) {
			DynamicObject obj = (DynamicObject) r[0];
			List<Object> values = new ArrayList<>();
			cols.forEach(p -> values.add(bindable(p.getValueFast(obj))));
			if (fkCol) {
				values.add(r[1]);
			}
			if (existing.contains(obj.getPkValue())) {
				// The key is bound last, for the WHERE.
				values.add(obj.getPkValue());
				updates.add(values.toArray());
			} else {
				inserts.add(values.toArray());
			}
		}
		DB.executeBatch(ROUTE, "INSERT INTO " + t.getAlias() + " (" + String.join(", ", names) + ") VALUES ("
				+ marks(names.size()) + ")", inserts);
		// With columns fa and fb this gives "fa = ?, fb = ? WHERE <key> = ?". Every column is
		// rewritten, changed or not.
		DB.executeBatch(ROUTE, "UPDATE " + t.getAlias() + " SET " + String.join(" = ?, ", names) + " = ? WHERE "
				+ pk.getAlias() + " = ?", updates);
	}

	/** Deletes the rows in the entity's snapshots that are no longer among the saved rows. */
	private static void deleteRemoved(DynamicObject obj, Map<IDataEntityType, List<Object[]>> byType) {
		PkSnapshotSet snapshots = obj.getDataEntityState().getPkSnapshotSet();
		// An entity never read or saved has no snapshots, so nothing is deleted.
		if (snapshots == null) {
			return;
		}
		// Snapshots cover collection tables only, so rows of the root table are never deleted
		// here.
		for (PkSnapshot snapshot : snapshots.Snapshots) {
			for (Map.Entry<IDataEntityType, List<Object[]>> e : byType.entrySet()) {
				IDataEntityType t = e.getKey();
				// Tables match in any case. A snapshot without keys is skipped.
				if (!t.getAlias().equalsIgnoreCase(snapshot.TableName) || snapshot.Oids == null) {
					continue;
				}
				// Held keys are from every entity saved in this call, so a row that moved to
				// another saved entity is kept.
				Set<Object> held = new HashSet<>();
				e.getValue().forEach(r -> held.add(((DynamicObject) r[0]).getPkValue()));
				List<Object> gone = new ArrayList<>();
				for (Object oid : snapshot.Oids) {
					// Snapshot keys are converted to the key type before the comparison.
					if (!held.contains(convert(oid, t.getPrimaryKey().getPropertyType()))) {
						gone.add(oid);
					}
				}
				if (!gone.isEmpty()) {
					DB.execute(ROUTE, "DELETE FROM " + t.getAlias() + " WHERE " + t.getPrimaryKey().getAlias() + " IN ("
							+ marks(gone.size()) + ")", gone.toArray());
				}
			}
		}
	}

	/**
	 * Puts the entity and its rows in the loaded state and records the keys of its rows, a
	 * snapshot per table; below the first level each key comes with its parent row's key. A
	 * collection holding a page of its rows leaves its snapshot not loaded.
	 */
	private static void loaded(DynamicObject root) {
		Map<String, PkSnapshot> snapshots = new LinkedHashMap<>();
		Map<String, List<Object>> oids = new HashMap<>();
		Map<String, List<Object>> opids = new HashMap<>();
		markLoaded(root, root, snapshots, oids, opids);
		PkSnapshotSet set = new PkSnapshotSet();
		snapshots.forEach((table, snapshot) -> {
			// Every snapshot table has a key list, created when the table is first met.
			snapshot.Oids = oids.get(table).toArray();
			// A table that holds only first-level rows has null Opids.
			snapshot.Opids = opids.containsKey(table) ? opids.get(table).toArray() : null;
			set.Snapshots.add(snapshot);
		});
		root.getDataEntityState().setPkSnapshotSet(set);
	}

	private static void markLoaded(DynamicObject obj, DynamicObject root, Map<String, PkSnapshot> snapshots,
			Map<String, List<Object>> oids, Map<String, List<Object>> opids) {
		DataEntityState state = obj.getDataEntityState();
		state.setFromDatabase(true);
		state.setDirty(false);
		state.setBizChanged(false);
		state.setRemovedItems(false);
		obj.getLastDirty().clear();
		for (ICollectionProperty prop : storedCollections(obj.getDataEntityType())) {
			String table = prop.getItemType().getAlias();
			PkSnapshot snapshot = snapshots.computeIfAbsent(table, k -> new PkSnapshot());
			snapshot.TableName = table;
			oids.computeIfAbsent(table, k -> new ArrayList<>());
			DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValueFast(obj);
			// A paged collection holds fewer rows than its count, so its snapshot is marked not
			// loaded.
			if (rows.getRowCount() > rows.size()) {
				snapshot.setLoaded(false);
			}
			for (DynamicObject row : rows) {
				oids.get(table).add(row.getPkValue());
				// First-level rows record no parent key.
				if (obj != root) {
					opids.computeIfAbsent(table, k -> new ArrayList<>()).add(obj.getPkValue());
				}
				markLoaded(row, root, snapshots, oids, opids);
			}
		}
	}

	/** The stored properties of the type that are columns, one per column name, in ordinal order. */
	static List<IDataEntityProperty> columns(IDataEntityType t) {
		Map<String, IDataEntityProperty> cols = new LinkedHashMap<>();
		for (IDataEntityProperty p : t.getProperties()) {
			if (!(p instanceof ICollectionProperty || p instanceof IComplexProperty || isBlank(p.getAlias()))) {
				// Names compare lower-cased. The first property with a given column name wins.
				cols.putIfAbsent(p.getAlias().toLowerCase(), p);
			}
		}
		return new ArrayList<>(cols.values());
	}

	/** The collection properties of the type whose item type has a table. */
	static List<ICollectionProperty> storedCollections(IDataEntityType t) {
		List<ICollectionProperty> list = new ArrayList<>();
		for (ICollectionProperty p : t.getProperties().getCollectionProperties(true)) {
			if (p.getItemType() != null && !isBlank(p.getItemType().getAlias())) {
				list.add(p);
			}
		}
		return list;
	}

	/** The value as the given type where it is another; null stays null. */
	public static Object convert(Object value, Class<?> type) {
		// Values already of the type pass unchanged. Others go through commons-beanutils, for
		// example a BigDecimal 5 to a Long 5.
		return value == null || type == null || type.isInstance(value) ? value : ConvertUtils.convert(value, type);
	}

	private static Object bindable(Object value) {
		// A java.util.Date is bound as a java.sql.Timestamp, so the time of day is kept. A
		// Timestamp passes unchanged.
		return value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)
				? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value;
	}

	private static String join(List<IDataEntityProperty> cols) {
		List<String> names = new ArrayList<>();
		cols.forEach(p -> names.add(p.getAlias()));
		return String.join(", ", names);
	}

	private static String marks(int count) {
		// A count of 3 gives "?, ?, ?". A count of 0 gives an empty string.
		return String.join(", ", Collections.nCopies(count, "?"));
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}

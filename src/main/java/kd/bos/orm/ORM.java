package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datamanager.DataManager;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.query.QFilter;

/**
 * Reads and writes data entities in their entity's tables, as {@link DataManager} maps them
 * (the entity's alias is its table, a field's alias its column, an entry's rows in the entry's
 * table keyed to the parent's primary key column). Queries and filters name properties by path
 * from the entity: "prop", "entry.prop", "entry.subentry.prop", and through a reference
 * "material.number"; each entry or reference on a path is joined once (left join), so a query
 * naming entry fields gives a row per entry row. The algo key only names the caller.
 */
public class ORM {

	private static final DBRoute ROUTE = new DBRoute("orm");

	/**
	 * Each call gives a new instance. The class holds no state.
	 */
	public static ORM create() {
		return new ORM();
	}

	/** Saves the entities with their rows; see {@link DataManager#save(DynamicObject[])}. */
	public Object[] save(DynamicObject[] dataEntities) {
		return DataManager.save(dataEntities);
	}

	/** The entities of the type with the given keys, with their rows, in the order of the keys. */
	public DynamicObject[] load(IDataEntityType type, Object[] pkValues) {
		// read leaves out keys without a row, so the result can be shorter than pkValues.
		Object[] objs = DataManagerUtils.getDataManager(type).read(pkValues);
		DynamicObject[] result = new DynamicObject[objs.length];
		// Copied into a typed array, since read returns Object[].
		System.arraycopy(objs, 0, result, 0, objs.length);
		return result;
	}

	/** The entities of the type that pass all the filters, in key order. */
	public DynamicObject[] load(IDataEntityType type, QFilter[] filters) {
		Query q = new Query(type);
		List<Object> params = new ArrayList<>();
		String pk = "t0." + type.getPrimaryKey().getAlias();
		String where = q.where(filters, params);
		// DISTINCT because each entry join repeats the header key once per entry row. The ORDER BY
		// gives the key order that load then keeps.
		List<Object> keys = DB.query(ROUTE, "SELECT DISTINCT " + pk + " FROM " + q.from + where + " ORDER BY " + pk,
				params.toArray(), rs -> {
					List<Object> list = new ArrayList<>();
					while (rs.next()) {
						list.add(rs.getObject(1));
					}
					return list;
				});
		// No match gives an empty array, and a read of no keys runs no select.
		return load(type, keys.toArray());
	}

	/** The number of entities of the named entity that pass all the filters. */
	public int count(String algoKey, String entityName, QFilter[] filters) {
		IDataEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		Query q = new Query(type);
		List<Object> params = new ArrayList<>();
		String where = q.where(filters, params);
		// COUNT DISTINCT, so that entry joins do not count a header once per entry row.
		return DB.query(ROUTE, "SELECT COUNT(DISTINCT t0." + type.getPrimaryKey().getAlias() + ") FROM " + q.from + where,
				params.toArray(), rs -> rs.next() ? rs.getInt(1) : 0);
	}

	/**
	 * The selected fields of the named entity's rows that pass all the filters, at most top rows
	 * when top is positive. Fields are comma-separated paths, each optionally "as name"; a row's
	 * value is read by that name, or else by the path as written. The order is comma-separated
	 * paths, each optionally followed by ASC or DESC.
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		Query q = new Query(EntityMetadataCache.getDataEntityType(entityName));
		List<String> names = new ArrayList<>();
		List<String> columns = new ArrayList<>();
		for (String field : selectFields.split(",")) {
			// Splits on "as" between spaces, in any case: "material.number AS mnum" is read by the
			// name mnum.
			String[] parts = field.trim().split("(?i)\\s+as\\s+");
			// Resolving a path may add a join. q.from is read only after all the select, filter
			// and order paths are resolved.
			columns.add(q.column(parts[0]));
			names.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
		}
		List<Object> params = new ArrayList<>();
		String where = q.where(filters, params);
		List<String> orders = new ArrayList<>();
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			for (String item : orderBy.split(",")) {
				String[] parts = item.trim().split("\\s+", 2);
				// Only a direction, optionally followed by NULLS FIRST or NULLS LAST, may follow
				// the path. Anything else is rejected before any SQL runs.
				if (parts.length > 1 && !parts[1].matches("(?i)(ASC|DESC)(\\s+NULLS\\s+(FIRST|LAST))?")) {
					throw new IllegalArgumentException("Unsupported order: " + item);
				}
				orders.add(q.column(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
			}
		}
		String sql = "SELECT " + String.join(", ", columns) + " FROM " + q.from + where
				+ (orders.isEmpty() ? "" : " ORDER BY " + String.join(", ", orders)) + (top > 0 ? " LIMIT " + top : "");
		List<Object[]> rows = DB.query(ROUTE, sql, params.toArray(), rs -> {
			List<Object[]> list = new ArrayList<>();
			while (rs.next()) {
				Object[] values = new Object[columns.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = rs.getObject(i + 1);
				}
				list.add(values);
			}
			return list;
		});
		// Names are in select order, matching the positions of each row's values.
		return Algo.createDataSet(new RowMeta(names.toArray(new String[0])), rows);
	}

	/**
	 * The FROM clause of a query from an entity's table (t0), which grows a left join for each
	 * entry or reference that a resolved path passes.
	 */
	private static final class Query {

		private final IDataEntityType root;
		/**
		 * Maps a lower-cased path prefix, such as ".entry.material", to its join alias, so each
		 * entry or reference is joined once.
		 */
		private final Map<String, String> joined = new HashMap<>();
		private final StringBuilder from;

		Query(IDataEntityType root) {
			this.root = root;
			this.from = new StringBuilder(root.getAlias() + " t0");
		}

		/** The column expression of the property path. */
		String column(String path) {
			// A path without dots resolves to a column of t0 with no join.
			String[] names = path.trim().split("\\.");
			IDataEntityType t = root;
			String table = "t0";
			String prefix = "";
			// The loop ends only at the last name, by a return or an exception. A path ending on
			// an entry or a reference is rejected.
			for (int i = 0;; i++) {
				IDataEntityProperty p = t.getProperty(names[i]);
				if (p == null) {
					throw new IllegalArgumentException(t.getName() + " has no property " + names[i] + " (" + path + ")");
				}
				if (i == names.length - 1) {
					if (p instanceof ICollectionProperty || p.getAlias() == null || p.getAlias().trim().isEmpty()) {
						throw new IllegalArgumentException(path + " is not a stored field of " + root.getName());
					}
					return table + "." + p.getAlias();
				}
				String on;
				IDataEntityType next;
				if (p instanceof ICollectionProperty) {
					next = ((ICollectionProperty) p).getItemType();
					String fk = t.getPrimaryKey().getAlias();
					// The entry table holds the parent's key column under the same name, giving
					// for example "t1.fid = t0.fid".
					on = "%1$s." + fk + " = " + table + "." + fk;
				} else if (p instanceof IComplexProperty) {
					next = ((IComplexProperty) p).getComplexType();
					// Joins the referenced table's key to the column that holds the reference's
					// key.
					on = "%1$s." + next.getPrimaryKey().getAlias() + " = " + table + "." + p.getAlias();
				} else {
					throw new IllegalArgumentException(names[i] + " in " + path + " is neither an entry nor a reference");
				}
				// Lower-casing lets "Entry" and "entry" share one join.
				prefix += "." + names[i].toLowerCase();
				String alias = joined.get(prefix);
				if (alias == null) {
					// Aliases count up from t1 in the order the joins are added.
					alias = "t" + (joined.size() + 1);
					joined.put(prefix, alias);
					// %1$s in on becomes the new alias.
					from.append(" LEFT JOIN ").append(next.getAlias()).append(' ').append(alias).append(" ON ")
							.append(String.format(on, alias));
				}
				t = next;
				table = alias;
			}
		}

		/** The WHERE clause joining the filters with AND; empty when there are none. */
		String where(QFilter[] filters, List<Object> params) {
			List<String> parts = new ArrayList<>();
			// A null array or a null filter adds nothing. No filters give an empty string.
			if (filters != null) {
				for (QFilter filter : filters) {
					if (filter != null) {
						// Parentheses keep each filter's own ORs inside it. Filters resolve paths
						// through column, which may add joins, and append their values to params
						// in placeholder order.
						parts.add("(" + filter.toSql(this::column, params) + ")");
					}
				}
			}
			return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
		}
	}
}

package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Reads and writes data entities in their entity's tables. The mapping to tables is written with
 * basedata loading (issue 8); until then each call throws.
 */
public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public Object[] save(DynamicObject[] dataEntities) {
		throw notYet("save");
	}

	public int count(String algoKey, String entityName, QFilter[] filters) {
		throw notYet("count " + entityName);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		throw notYet("queryDataSet " + entityName);
	}

	private static UnsupportedOperationException notYet(String call) {
		return new UnsupportedOperationException("ORM " + call + " is not written yet");
	}
}

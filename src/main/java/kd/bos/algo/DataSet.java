package kd.bos.algo;

import java.util.Iterator;

/**
 * A forward-only stream of rows. Closing it releases what it holds; {@link Algo#cacheDataSet(DataSet)}
 * reads it into the data-set cache for paging by id.
 */
public interface DataSet extends Iterator<Row>, AutoCloseable {

	/**
	 * The columns of every row this data set yields.
	 */
	RowMeta getRowMeta();

	/**
	 * Redeclared without throws, so callers need not catch Exception.
	 */
	@Override
	void close();
}

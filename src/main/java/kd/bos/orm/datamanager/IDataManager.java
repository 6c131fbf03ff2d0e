package kd.bos.orm.datamanager;

/**
 * Reads data entities of one type by primary key, a page at a time.
 */
public interface IDataManager {

	/**
	 * Together with setPageSize, this picks which page of the keyed entities read returns.
	 */
	void setStartRowIndex(int startRowIndex);

	void setPageSize(int pageSize);

	Object[] read(Object[] pkArray);
}

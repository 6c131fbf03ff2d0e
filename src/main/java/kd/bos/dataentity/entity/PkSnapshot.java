package kd.bos.dataentity.entity;

/**
 * The primary keys one table held when the entity was loaded: row ids and, for nested entry
 * tables, the ids of their parent rows. A snapshot not loaded only covers the rows read so far.
 */
public class PkSnapshot {

	public String TableName;
	public Object[] Oids;
	public Object[] Opids;
	/**
	 * True by default. A snapshot read without the "l" flag counts as complete.
	 */
	private boolean loaded = true;

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}

package kd.bos.dataentity.serialization;

/**
 * What DataEntitySerializer reads back: with the state, the entities get their from-database
 * flag, dirty and business-changed bits, removed-items flag, entry paging and key snapshots.
 */
public class DataEntityDeserializerOption {

	/**
	 * False by default: only values are read, and the entities carry fresh state.
	 */
	private boolean includeDataEntityState;

	public boolean isIncludeDataEntityState() {
		return includeDataEntityState;
	}

	public void setIncludeDataEntityState(boolean includeDataEntityState) {
		this.includeDataEntityState = includeDataEntityState;
	}
}

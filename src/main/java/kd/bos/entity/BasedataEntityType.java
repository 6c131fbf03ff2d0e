package kd.bos.entity;

/**
 * The type of base data: number field, the field searched by number and its master id.
 */
public class BasedataEntityType extends RefEntityType {

	private String searchNumberKey;
	private String masteridPropName;
	/**
	 * 0 until set.
	 */
	private int masteridType;

	public BasedataEntityType(String name) {
		super(name);
	}

	/** The field searched when a value is given by number; the number field when not set. */
	public String getSearchNumberKey() {
		// Read at call time, so a later setNumberProperty still takes effect while no search key
		// is set.
		return searchNumberKey == null ? getNumberProperty() : searchNumberKey;
	}

	public void setSearchNumberKey(String searchNumberKey) {
		this.searchNumberKey = searchNumberKey;
	}

	public String getMasteridPropName() {
		return masteridPropName;
	}

	public void setMasteridPropName(String masteridPropName) {
		this.masteridPropName = masteridPropName;
	}

	/** 2 when the master id names the referenced master data. */
	public int getMasteridType() {
		return masteridType;
	}

	public void setMasteridType(int masteridType) {
		this.masteridType = masteridType;
	}
}

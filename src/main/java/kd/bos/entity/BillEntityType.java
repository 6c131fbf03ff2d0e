package kd.bos.entity;

/**
 * The header type of a bill; names its bill number and bill type fields.
 */
public class BillEntityType extends MainEntityType {

	/**
	 * These hold field names, not field values; both are null until set.
	 */
	private String billNo;
	private String billType;

	public BillEntityType(String name) {
		super(name);
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}
}

package kd.bos.entity;

import kd.bos.dataentity.metadata.IEntryType;

/**
 * The type of the rows of an entry: its key field (a row without it counts as empty), and
 * whether the entry must hold a row, optionally under a condition.
 */
public class EntryType extends EntityType implements IEntryType {

	private String keyField;
	/**
	 * False until set, so the entry may be left empty.
	 */
	private boolean mustInput;
	private String mustInputCondition;

	public EntryType(String name) {
		super(name);
	}

	public String getKeyField() {
		return keyField;
	}

	public void setKeyField(String keyField) {
		this.keyField = keyField;
	}

	public boolean isMustIuput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/** JSON such as {"RuleCondition":"expr"}; null when always must-input. */
	public String getMustInputCondition() {
		return mustInputCondition;
	}

	public void setMustInputCondition(String mustInputCondition) {
		this.mustInputCondition = mustInputCondition;
	}
}

/*
 * Default text implementation of a cache sort column: values are read from a Row by full key, or
 * from an entry row by evaluating the field key. They are cut to 50 characters, and the generated
 * column name is "forder" plus the priority.
 */
package kd.bos.entity.cache;

import java.sql.Types;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;

/**
 * 支持对文本字段进行缓存排序
 */
class TCacheSortString implements TCacheSortField{

	private String fieldKey;
	private String fullFieldKey;
	/**
	 * With the default priority 1, both alias and field name are "forder1".
	 */
	private int seq = 1;
	private String alias;
	private String order = "ASC";
	
	/**
	 * 排序字段最长50
	 */
	private  int length = 50;
	/**
	 * Built from the first entry row seen, then reused for all later rows.
	 */
	private RowDataModel rowDataModel; 

	public TCacheSortString(String fieldKey, String fullFieldKey) {
		super();
		this.fieldKey = fieldKey;
		this.fullFieldKey = fullFieldKey;
	}

	@Override
	public String getFieldKey() {
		return fieldKey;
	}

	@Override
	public String getFullFieldKey() {
		return fullFieldKey;
	}

	@Override
	public int getSeq() {
		return seq;
	}

	@Override
	public void setSeq(int seq) {
		this.seq = seq;
	}

    @Override
	public String getOrder() {
		return order;
	}

	@Override
	public void setOrder(String order) {
		this.order = order;
	}

	@Override
	public String getAlias() {
		// Cached on first call: if seq is set to 2 after getAlias ran at 1, the alias stays
		// "forder1" while getFieldName returns "forder2".
		if(alias == null) {
			alias = "forder" + seq;
		}
		return alias;
	}

	@Override
	public String getFieldName() {
		return "forder"+seq;
	}

	@Override
	public int getDBType() {
		return Types.NVARCHAR;
	}

	@Override
	public Object formatValue(Row row) {
		return formatValue(row.get(this.getFullFieldKey()));
	}

	@Override
	public Object formatValue(DynamicObject entryRow) {
		return formatValue(getValue(entryRow));
	}

	/**
	 * Null stays null; a 60-character value keeps its first 50 characters.
	 */
	private Object formatValue(Object val) {
		if(val == null) {
			return val;
		}
		String str = val.toString();
		if (str.length() <= length) {
			return str;
		}
		return str.substring(0, length);
	}

	/**
	 * Evaluates fieldKey, not the full key, with entryRow as the row context; returns null when
	 * the model cannot resolve it.
	 */
	protected Object getValue(DynamicObject entryRow) {
		RowDataModel rowDataModel = this.getRowDataModel(entryRow);
		rowDataModel.setRowContext(entryRow);
		OutValue<Object> ref = new OutValue<Object>();
		if (rowDataModel.tryGetValue(this.fieldKey, ref)) {
			return ref.get();
		}
		return null;
	}

	/**
	 * 多行排序所以每行都一样，所以只需要一个实例就可以了
	 */
	public RowDataModel getRowDataModel(DynamicObject entryRow) {
		// The entry type's parent must be a MainEntityType, or the cast throws.
		if (this.rowDataModel == null) {
			IDataEntityType entryType = entryRow.getDataEntityType();
			IDataEntityType dt = entryType.getParent();
			this.rowDataModel = new RowDataModel(entryType.getName(), (MainEntityType)dt); 
		}
		return this.rowDataModel;
		
	}
	
}

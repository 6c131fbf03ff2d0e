/*
 * Describes one sort column stored alongside cached rows: its field keys, priority, order,
 * generated column name, DB type and how row values become sortable values. create resolves a sort
 * key against the main entity and picks the decimal, date or text implementation from the last
 * property in the resolved path.
 */
package kd.bos.entity.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.MemberVarParser;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;

/**
 * 缓存排序字段
 */
interface TCacheSortField {

	/**
	 * 字段标识如：name,billentry.materid
	 * 
	 * @return
	 */
	String getFieldKey();
	
	/**
	 * 字段唯一标识，不含实体标识前缀的标识名
	 * @return
	 */
	String getFullFieldKey();
	
	/**
	 * 设置排序字段的优先级
	 * @param seq 排序字段的优先级
	 */
	void setSeq(int seq);
	
	/**
	 * 返回排序字段的优先级
	 * @return
	 */
	int getSeq();

	/**
	 * 设置排序方式。如：ASC，DESC
	 * @param order
	 */
	void setOrder(String order);
	
	/**
	 * 返回排序方式。如：ASC，DESC
	 * @return
	 */
	String getOrder();
	
	/**
	 * 如：forder1，forder2
	 * @return
	 */
	String getAlias();
	
	/**
	 * 生成的缓存排序列名forder1，forder2
	 * @return
	 */
	String getFieldName();

	/**
	 * 返回排序字段的DB类型
	 * @return
	 */
	int getDBType();
	
	/**
	 * 返回排序字段值
	 * @return
	 */
	Object formatValue(Row row);

	/**
	 * 返回排序字段值
	 * @return
	 */
	Object formatValue(DynamicObject entryRow);
	
	/**
	 * 从sortKey解析解析生成排序字段，字段如：name,name ASC,name ASC NULLS LAST<br>
	 * ASC、DESC、NULLS FIRST/LAST暂不支持
	 * @param mainEntityType 主实体
	 * @param sortFieldKey 排序字段，字段如：name,name ASC,name ASC NULLS LAST
	 * @return
	 */
	static TCacheSortField create(MainEntityType mainEntityType, String sortFieldKey){
		// 解析排序字段
		List<DynamicProperty> list = MemberVarParser.findPropertys(mainEntityType, sortFieldKey,true);
		// Qualifies each property in the path by its container: "billentry.qty" for an entry,
		// "billentry.sub.qty" for a subentry under billentry, and the bare name otherwise. The
		// parts are then joined with dots.
		List<String> fullKeys = new ArrayList<>(list.size());
		for(DynamicProperty property : list) {
			IDataEntityType pt = property.getParent();
			if(pt instanceof SubEntryType) {
				fullKeys.add(pt.getParent().getName()+"."+pt.getName()+"."+property.getName());
			}else if(pt instanceof EntryType) {
				fullKeys.add(pt.getName()+"."+property.getName());
			}else {
				fullKeys.add(property.getName());
			}
		}
		String fullPropName = StringUtils.join(fullKeys.toArray(new String[] {}), ".");
		
		// The path must resolve to at least one property, since its last element decides the type
		// and an empty list makes this get throw.
		IDataEntityProperty prop = list.get(list.size()-1);
		if(prop instanceof DecimalProp) {
			return new TCacheSortDecimal(sortFieldKey,fullPropName);
		}else if(prop instanceof DateTimeProp) {
			return new TCacheSortDate(sortFieldKey,fullPropName);
		}else {
			return new TCacheSortString(sortFieldKey,fullPropName);
		}
	}
}

/*
 * Keeps, for each entry grid, a filtered and sorted view of its rows as a list of row keys
 * (0-based positions in the entry collection), stored in the model's entry state. filterEntry runs
 * the query parameter's filter script on each row, sorts by the first sort item, and records each
 * surviving row's seq minus one. It also stores the parameter as JSON, with a flag telling whether
 * a view is active. The insert and delete methods shift and splice the stored list so it still
 * points at the same rows after the collection changes. The read methods map display positions to
 * rows or row keys, and for subentries they re-run the filter when the parent's current row has
 * changed.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class EntryFilterHandler {

	private final static Log log = LogFactory.getLog(EntryFilterHandler.class);

	private AbstractFormDataModel model;

	private static final String TYPE_NAME = "EntryFilterHandler";

	private final static String SPAN_QUERYPARAM = "queryParam";
	private final static String SPAN_ENTRYKEY = "entrykey";
	private final static String SPAN_SORTCOLUMN = "sortcolumn";
	private final static String SPAN_SORTSTYLE = "sortstyle";
	private final static String SPAN_FILTERSCRIPT = "filterScript";
	private final static String SPAN_PARENTINDEX = "parentIndex";
	/**
	 * Keys into the map returned by model.getEntryState: the row key list, the serialized query
	 * parameter, and the Boolean flag read by isFilterAndSortModel.
	 */
	private static final String ENTRY_FILTER_RK_LIST = "filterRk";
	private static final String ENTRY_QUERYPARAM = "entryQueryParam";
	private static final String ENTRY_ISFILTER = "entryIsFilter";
	private static final String BOS_ENTITY_CORE = "bos-entity-core";

	/**
	 * Row keys, meaning 0-based positions in the entry collection, listed in filtered and sorted
	 * display order. Each call rebinds it to the list stored in its entry's state under
	 * ENTRY_FILTER_RK_LIST, so edits made in place persist there and one handler serves several
	 * entries.
	 */
	private ArrayList<Integer> filterRKList;
	/**
	 * Built from the first row passed to getValue and then reused for every later comparison this
	 * handler makes.
	 */
	private RowDataModel rowDataModel;

	/**
	 * 构造函数
	 * 
	 * @param model
	 *            表单数据模型
	 */
	public EntryFilterHandler(AbstractFormDataModel model) {
		this.model = model;
	}

	public void setDataModel(IDataModel model) {
		this.model = (AbstractFormDataModel) model;
	}

	/**
	 * 插入一行到分录时，维护分录filterRKList
	 * 
	 * @param entryKey
	 * @param rowIndex
	 */
	public void appendRK(String entryKey, int rowIndex) {
		// New rows go at the end of the display order; nothing is recorded when no filter or sort
		// view is active.
		if (!model.isFilterAndSortModel(entryKey)) {
			return;
		}
		getFilterRkList(entryKey);
		this.filterRKList.add(rowIndex);
	}

	/**
	 * 删除行
	 * 
	 * @param entryKey
	 *            指定的分录字段标识
	 * @param rows
	 *            行数组
	 */
	public void removeRK(String entryKey, int[] rows) {
		// Works in two passes. First it drops every row key listed in rows, then it shifts each
		// remaining key down by the number of deleted rows at or below it. Example: list [0,3,5]
		// and rows [1,3] give [0,5] after the first pass, then 5 minus 2 and 0 minus 0 give [0,3].
		if (!model.isFilterAndSortModel(entryKey)) {
			return;
		}

		getFilterRkList(entryKey);

		List<Integer> list = new ArrayList<Integer>(rows.length);
		for (int row : rows) {
			list.add(row);
		}

		Iterator<Integer> iterator = filterRKList.iterator();
		int minIndex = this.filterRKList.size() - 1;
		int index = 0;
		while (iterator.hasNext()) {
			Integer val = iterator.next();
			if (list.contains(val)) {
				iterator.remove();
				if (index < minIndex) {
					minIndex = index;
				}
			}
			index++;
		}

		for (int i = 0; i < this.filterRKList.size(); i++) {
			int val = this.filterRKList.get(i);
			int count = 0;
			for (int row : rows) {
				if (val >= row) {
					count++;
				}
			}
			this.filterRKList.set(i, (val - count));
		}
	}

	/**
	 * 在rowIndex之前插入一行
	 * 
	 * @param entryKey
	 *            指定的分录字段标识
	 * @param rowIndex
	 *            行索引
	 */
	public void insertRkBefore(String entryKey, int rowIndex) {
		// Every key at or above rowIndex moves up by one. The new key rowIndex goes at the display
		// position the old rowIndex held. Example: [2,0,1] with rowIndex 1 becomes [3,0,2], then
		// [3,0,1,2]. If rowIndex was not in the list, keys still shift but no new key is added.
		if (!model.isFilterAndSortModel(entryKey)) {
			return;
		}
		getFilterRkList(entryKey);
		int insertIndex = -1;
		for (int i = 0; i < this.filterRKList.size(); i++) {
			int val = this.filterRKList.get(i);

			if (val >= rowIndex) {
				this.filterRKList.set(i, val + 1);
			}

			if (val == rowIndex) {
				insertIndex = i;
			}
		}
		if (insertIndex > -1) {
			this.filterRKList.add(insertIndex, Integer.valueOf(rowIndex));
		}
	}

	/**
	 * 在rows之后插入多行
	 * 
	 * @param entryKey
	 *            指定的分录字段标识
	 * @param rows
	 *            行索引数组
	 */
	public void insertRkAfter(String entryKey, int[] rows) {
		// The rows are treated as one block that starts at rows[0]. Keys above rows[0]-1 shift up
		// by rows.length, and the new keys follow the display position of rows[0]-1. Example:
		// [1,0] with rows [1,2] becomes [3,0], then [3,0,1,2]. When rows[0]-1 is not listed, for
		// instance when rows[0] is 0, keys shift but no new keys are inserted.
		if (!model.isFilterAndSortModel(entryKey)) {
			return;
		}
		if ((rows == null) || (rows.length == 0)) {
			return;
		}
		getFilterRkList(entryKey);
		int index = rows[0] - 1;
		int insertIndex = -1;
		for (int i = 0; i < this.filterRKList.size(); i++) {
			int val = this.filterRKList.get(i);

			if (val > index) {
				this.filterRKList.set(i, val + rows.length);
			}

			if (val == index) {
				insertIndex = i + 1;
			}
		}
		if (insertIndex > -1) {
			for (int i = 0; i < rows.length; i++) {
				this.filterRKList.add(insertIndex + i, Integer.valueOf(rows[i]));
			}
		}
	}

	/**
	 * 清空存储的分录数据
	 * 
	 * @param entryKey
	 */
	public void clearFilterRKList(String entryKey) {
		if (!model.isFilterAndSortModel(entryKey)) {
			return;
		}
		// Rebinds the field to this entry's stored list, so clearing it empties the list held in
		// entry state.
		getFilterRkList(entryKey);
		if (this.filterRKList != null) {
			this.filterRKList.clear();
		}
	}

	/**
	 * 获取指定分录的过滤或排序后rk集合
	 * 
	 * @param entryKey
	 * @return
	 */
	public ArrayList<Integer> getFilterRkList(String entryKey) {
		// Returns null outside filter/sort mode. Otherwise it creates an empty list in entry state
		// on first use and returns that stored list itself, not a copy.
		if (!model.isFilterAndSortModel(entryKey)) {
			return null;
		}
		Map<String, Object> entryState = model.getEntryState(entryKey);
		if (entryState.get(ENTRY_FILTER_RK_LIST) == null) {
			entryState.put(ENTRY_FILTER_RK_LIST, new ArrayList<Integer>());
		}
		this.filterRKList = ((ArrayList<Integer>) entryState.get(ENTRY_FILTER_RK_LIST));
		return this.filterRKList;
	}

	/**
	 * 缓存分录过滤或排序过后的rk集合
	 * 
	 * @param entryKey
	 *            指定的分录字段标识
	 * @param filterRKListTemp
	 *            指定的过滤或排序的rk集合
	 */
	public void setFilterRkList(String entryKey, ArrayList<Integer> filterRKListTemp) {
		// Replaces the stored list whether or not the entry is in filter/sort mode.
		Map<String, Object> entryState = model.getEntryState(entryKey);
		entryState.put(ENTRY_FILTER_RK_LIST, filterRKListTemp);
		this.filterRKList = filterRKListTemp;
	}

	/**
	 * 缓存分录过滤或排序参数
	 * 
	 * @param entryKey
	 *            指定的分录字段标识
	 * @param queryParam
	 *            指定的过滤或排序参数
	 */
	private void setEntryQueryParam(String entryKey, EntryQueryParam queryParam) {
		// The flag stored here is what isFilterAndSortModel reads back.
		model.getEntryState(entryKey).put(ENTRY_QUERYPARAM, SerializationUtils.toJsonString(queryParam));
		model.getEntryState(entryKey).put(ENTRY_ISFILTER, Boolean.valueOf(queryParam.needFilterAndSort()));
	}

	private void sort(List<DynamicObject> list, final String fieldName, final boolean isAsc) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "sort");
		try {
			span.addTag(SPAN_SORTCOLUMN, fieldName);
			span.addTag(SPAN_SORTSTYLE, String.valueOf(isAsc));
			// Collections.sort is stable, so rows with equal keys keep their filtered order. A
			// comparison that throws is logged and counts as equal.
			Collections.sort(list, new Comparator<DynamicObject>() {
				public int compare(DynamicObject a, DynamicObject b) {
					int ret = 0;
					try {
						ret = compareObject(fieldName, isAsc, a, b);
					} catch (Exception e) {
						log.error(e);
					}
					return ret;
				}
			});
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * A Number pair compares through BigDecimal, so 2.50 equals 2.5. A Date pair has its epoch
	 * millis zero-padded to the same width, so text order matches time order: 999 and 1000 become
	 * "0999" and "1000". Other values compare as strings, with null as the empty string.
	 * Descending order swaps the operands.
	 */
	private int compareObject(String fieldName, boolean isAsc, DynamicObject a, DynamicObject b) {
		Object value1 = getValue(a, fieldName);
		Object value2 = getValue(b, fieldName);
		String str1 = null;
		String str2 = null;
		if (value1 != null) {
			str1 = value1.toString();
		}
		if (value2 != null) {
			str2 = value2.toString();
		}
		// Numbers compare by their value, at any scale.
		if ((value1 instanceof Number) && (value2 instanceof Number)) {
			int ret = new BigDecimal(str1).compareTo(new BigDecimal(str2));
			return isAsc ? ret : -ret;
		} else if ((value1 instanceof Date) && (value2 instanceof Date)) {
			long time1 = ((Date) value1).getTime();
			long time2 = ((Date) value2).getTime();
			int maxlen = Long.toString(Math.max(time1, time2)).length();
			str1 = addZero2Str(time1, maxlen);
			str2 = addZero2Str(time2, maxlen);
		} else if ((value1 instanceof OrmLocaleValue) && (value2 instanceof OrmLocaleValue)) {
			str1 = ((OrmLocaleValue) value1).getLocaleValue();
			str2 = ((OrmLocaleValue) value2).getLocaleValue();
		}
		if (str1 == null)
			str1 = "";
		if (str2 == null) {
			str2 = "";
		}
		int ret;
		if (isAsc) {
			ret = str1.compareTo(str2);
		} else {
			ret = str2.compareTo(str1);
		}
		return ret;
	}

	private String addZero2Str(Number numObj, int length) {
		NumberFormat nf = NumberFormat.getInstance();

		nf.setGroupingUsed(false);
		nf.setMaximumIntegerDigits(length);
		nf.setMinimumIntegerDigits(length);
		return nf.format(numObj);
	}

	/**
	 * Strings come back trimmed and locale values as their current-locale text. Null means the
	 * field could not be read, and it then sorts as an empty string.
	 */
	private Object getValue(DynamicObject entryRow, String fieldName) {
		RowDataModel rowDataModel = getRowDataModel(entryRow);

		rowDataModel.setRowContext(entryRow);
		OutValue<Object> ref = new OutValue();
		if (rowDataModel.tryGetValue(fieldName, ref)) {
			Object item = ref.get();
			if ((item instanceof String)) {
				item = ((String) item).trim();
			} else if ((item instanceof OrmLocaleValue)) {
				item = ((OrmLocaleValue) item).getLocaleValue();
			}
			return item;
		}
		return null;
	}

	private RowDataModel getRowDataModel(DynamicObject entryRow) {
		if (this.rowDataModel == null) {
			// For a subentry the parent is itself an entry, so the walk goes up one more level to
			// reach the main entity type.
			IDataEntityType entryType = entryRow.getDataEntityType();
			IDataEntityType dt = entryType.getParent();
			if ((dt instanceof EntryType)) {
				dt = ((EntryType) dt).getParent();
			}
			this.rowDataModel = new RowDataModel(entryType.getName(), (MainEntityType) dt);
		}
		return this.rowDataModel;
	}

	/**
	 * 过滤和排序
	 * 
	 * @param entryKey
	 * @param queryParam
	 * @param entryCollection
	 */
	public void filterEntry(String entryKey, EntryQueryParam queryParam, DynamicObjectCollection entryCollection) {
		// Call order matters. The parameter is stored first, even when no filter or sort is
		// needed. Filtering then sorting gives the display order, and the old list is cleared
		// before the new one is stored.
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "filterEntry");
		try {
			if (span.isRealtime()) {
				span.addTag(SPAN_ENTRYKEY, entryKey);
				span.addTag(SPAN_PARENTINDEX, String.valueOf(queryParam.getParentIndex()));
				span.addLocaleTag(SPAN_QUERYPARAM, SerializationUtils.toJsonString(queryParam));
			}

			if (entryCollection == null) {
				return;
			}

			setEntryQueryParam(entryKey, queryParam);
			if (!queryParam.needFilterAndSort()) {
				return;
			}

			List<DynamicObject> filterDataEntities = filterHandle(entryKey, queryParam, entryCollection, span);

			filterDataEntities = sortHandle(filterDataEntities, queryParam, entryCollection);

			clearFilterRKList(entryKey);
			// Null means neither a filter nor a usable sort applied, so the row key list is left
			// empty.
			if (filterDataEntities == null) {
				return;
			}

			// This local shadows the field; setFilterRkList rebinds the field to it.
			ArrayList<Integer> filterRKList = new ArrayList<>(filterDataEntities.size());
			for (int i = 0; i < filterDataEntities.size(); i++) {
				DynamicObject object = filterDataEntities.get(i);
				// 行号从1开始，rk从0开始
				filterRKList.add(object.getInt("seq") - 1);
			}
			setFilterRkList(entryKey, filterRKList);
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	private List<DynamicObject> filterHandle(String entryKey, EntryQueryParam queryParam,
			DynamicObjectCollection entryCollection, EntityTraceSpan span) {
		// Returns null, which means no filter, when there are no filter items or default rows, or
		// when no script is built; only the first script is evaluated.
		if ((CollectionUtils.isEmpty(queryParam.getFilterItems()))
				&& (CollectionUtils.isEmpty(queryParam.getDefaultFilterRows()))) {
			return null;
		}

		FilterBuilder builder = new FilterBuilder(model.getMainEntityType(), queryParam.buildFilterCondition());
		String[] filterScripts = builder.buildFilterScript();
		if ((filterScripts == null) || (filterScripts.length == 0) || (StringUtils.isEmpty(filterScripts[0]))) {
			return null;
		}

		List<DynamicObject> entryFilterDataEntities = new ArrayList<>(128);

		String preCondition = filterScripts[0];
		if (span.isRealtime()) {
			span.addTag(SPAN_FILTERSCRIPT, preCondition);
		}
		RowDataModel rowModel = new RowDataModel(entryKey, this.model);

		ExpressionParameter parameter = new ExpressionParameter(preCondition, rowModel);
		// A script that fails to parse stops the whole filter with a business exception instead of
		// skipping rows.
		if (StringUtils.isNotBlank(parameter.getBOSExpression().getErrMessage())) {
			if (span.isRealtime()) {
				span.addTag("ExpressionErrMessage", parameter.getBOSExpression().getErrMessage());
			}
			throw new KDBizException(ResManager.loadKDString("过滤值中含有特殊字符，无法解析，请重新输入。",
					"EntryFilterHandler_0", BOS_ENTITY_CORE, new Object[0]));
		}
		for (int i = 0; i < entryCollection.size(); i++) {
			DynamicObject dataEntity = entryCollection.get(i);

			parameter.setActiveRow(dataEntity);
			parameter.setRowIndex(i);
			Object expValue = CalcExprParser.getExpressionValue(parameter);
			// A row is kept only when the expression yields true; a null result excludes it. Kept
			// rows stay in collection order.
			if ((expValue != null) && (((Boolean) expValue).booleanValue())) {
				entryFilterDataEntities.add(dataEntity);
			}
		}

		return entryFilterDataEntities;
	}

	private List<DynamicObject> sortHandle(List<DynamicObject> entryFilterDataEntities, EntryQueryParam queryParam,
			DynamicObjectCollection entryCollection) {
		// Only the first sort item is used. Sort style 0 means no sort, 1 ascending, and any other
		// value descending.
		List<EntrySortItemInfo> itemInfoList = queryParam.getSortItems();
		if (CollectionUtils.isEmpty(itemInfoList)) {
			return entryFilterDataEntities;
		}

		EntrySortItemInfo entrySortItemInfo = itemInfoList.get(0);
		String sortColumnName = entrySortItemInfo.getSortColumnName();
		if (StringUtils.isBlank(sortColumnName)) {
			return entryFilterDataEntities;
		}
		if (entrySortItemInfo.getSortStyle() == 0) {
			return entryFilterDataEntities;
		}
		// A real field name wins. Otherwise the first display property is appended, so "material"
		// with display property "number" sorts on "material.number".
		if (StringUtils.isNotBlank(entrySortItemInfo.getRealFieldName())) {
			sortColumnName = entrySortItemInfo.getRealFieldName();
		} else {
			String[] displayProps = entrySortItemInfo.getDisplayProps();
			if ((displayProps != null) && (displayProps.length > 0)) {
				sortColumnName = sortColumnName + "." + displayProps[0];
			}
		}
		// With no filter applied, the sort runs on a copy of the whole collection so the
		// collection itself is not reordered.
		if (entryFilterDataEntities == null) {
			entryFilterDataEntities = new ArrayList<>(entryCollection.size());
			for (int i = 0; i < entryCollection.size(); i++) {
				entryFilterDataEntities.add(entryCollection.get(i));
			}
		}
		boolean isAsc = entrySortItemInfo.getSortStyle() == 1;
		sort(entryFilterDataEntities, sortColumnName, isAsc);
		return entryFilterDataEntities;
	}

	/**
	 * 获取过滤或者排序分录模型的虚拟长度
	 * 
	 * @param entryKey
	 *            指定分录字段标识
	 * @return 过滤或者排序分录模型的虚拟长度
	 */
	public int getFilterEntryRowCount(String entryKey, DynamicObjectCollection entryCollection) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterEntryRowCount");
		try {
			span.addTag(SPAN_ENTRYKEY, entryKey);

			// For a subentry the view may be rebuilt first. The caller must be in filter/sort
			// mode, since getFilterRkList returns null otherwise.
			EntryQueryParam queryParam = model.getEntryQueryParam(entryKey);
			subEntryIsNeedReFilter(entryKey, entryCollection, queryParam);
			return getFilterRkList(entryKey).size();
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * 获取过滤或者排序后指定范围的分录行
	 * 
	 * @param entryKey
	 *            指定分录字段标识
	 * @param startRowIndex
	 *            开始行
	 * @param endRowIndex
	 *            结束行
	 * @return 返回DynamicObject集合
	 */
	public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex,
			DynamicObjectCollection entryCollection) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterEntryRows");
		try {
			span.addTag(SPAN_ENTRYKEY, entryKey);
			span.addTag("startRowIndex", String.valueOf(startRowIndex));
			span.addTag("endRowIndex", String.valueOf(endRowIndex));

			EntryQueryParam queryParam = model.getEntryQueryParam(entryKey);
			subEntryIsNeedReFilter(entryKey, entryCollection, queryParam);
			ArrayList<Integer> filterRkList = getFilterRkList(entryKey);
			List<DynamicObject> dynamicObjects = new ArrayList<>(endRowIndex - startRowIndex);
			// Indices are display positions, end exclusive, and each one is mapped through the row
			// key list to a collection row. Unlike getFilterEntryRowKeys, the end is not clamped,
			// so it must not exceed the list size.
			for (int i = startRowIndex; i < endRowIndex; i++) {
				dynamicObjects.add(entryCollection.get(filterRkList.get(i).intValue()));
			}

			return dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]);
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * 获取过滤或者排序RowIndexs
	 * 
	 * @param entryKey
	 *            指定分录字段标识
	 * @param startRowIndex
	 *            开始行
	 * @param endRowIndex
	 *            结束行
	 * @return 返回Row索引集合
	 */
	public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
		EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterEntryRowKeys");
		try {
			span.addTag(SPAN_ENTRYKEY, entryKey);
			span.addTag("startRowIndex", String.valueOf(startRowIndex));
			span.addTag("endRowIndex", String.valueOf(endRowIndex));

			boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
			if (isFilterAndSortModel) {
				ArrayList<Integer> filterRkList = getFilterRkList(entryKey);
				// The end is clamped to the available rows, and startRowIndex must not exceed the
				// clamped end, since a negative capacity makes ArrayList throw.
				endRowIndex = Math.min(filterRkList.size(), endRowIndex);
				List<Integer> rowKeys = new ArrayList<>(endRowIndex - startRowIndex);
				for (int i = startRowIndex; i < endRowIndex; i++) {
					rowKeys.add(filterRkList.get(i));
				}
				return rowKeys;
			}
			// Without a view, display positions equal row keys. Example: start 2, end 5 and a row
			// count of 4 give [2,3].
			int rowCount = model.getFilterEntryRowCount(entryKey);
			endRowIndex = Math.min(rowCount, endRowIndex);
			List<Integer> rowKeys = new ArrayList<>(endRowIndex - startRowIndex);
			for (int row = startRowIndex; row < endRowIndex; row++) {
				rowKeys.add(row);
			}
			return rowKeys;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * 根据rowkey集合获取Index集合
	 * 
	 * @param entryKey
	 *            指定的分录Key
	 * @param rowkeyList
	 *            指定的rowkey集合
	 * @return 返回获取的rowkey对应的index集合
	 */
	public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
		if (!model.isFilterAndSortModel(entryKey)) {
			return null;
		}
		getFilterRkList(entryKey);
		List<Integer> indexList = new ArrayList<Integer>(rowkeyList.size());

		// Returns the display positions of the given row keys, in display order, stopping once all
		// are found. Example: list [4,1,3] with keys [3,4] gives [0,2]. Keys not in the view are
		// omitted.
		for (int i = 0; i < this.filterRKList.size(); i++) {
			int val = this.filterRKList.get(i);

			if (rowkeyList.contains(val)) {
				indexList.add(i);
			}
			if (indexList.size() == rowkeyList.size()) {
				break;
			}
		}
		return indexList;
	}

	/**
	 * 根据rowkey集合获取Index集合，同时排序Index集合
	 * 
	 * @param entryKey
	 *            指定的分录Key
	 * @param rowkeyList
	 *            指定的原始rowkey集合
	 * @return 已排序的rowkey集合
	 */
	public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
		if (!model.isFilterAndSortModel(entryKey)) {
			return null;
		}
		getFilterRkList(entryKey);
		List<Integer> indexList = new ArrayList<Integer>(rowkeyList.size());

		Map<Integer, Integer> tempMap = new HashMap<Integer, Integer>(rowkeyList.size());
		// Collects the given row keys in display order, keyed by display position. Example: list
		// [4,1,3] with keys [3,4] gives [4,3].
		for (int i = 0; i < this.filterRKList.size(); i++) {
			int val = this.filterRKList.get(i);
			if (rowkeyList.contains(val)) {
				tempMap.put(i, val);
				indexList.add(i);
			}

			if (tempMap.size() == rowkeyList.size()) {
				break;
			}
		}

		List<Integer> resultList = new ArrayList<Integer>(indexList.size());
		for (int i = 0; i < indexList.size(); i++) {
			resultList.add(tempMap.get(indexList.get(i)));
		}
		return resultList;
	}

	public boolean isFilterAndSortModel(String entryKey) {
		// False when the entry has no state or the flag was never stored.
		Map<String, Object> entryState = model.getEntryState(entryKey);
		return entryState != null && entryState.get(ENTRY_ISFILTER) != null
				? (boolean) entryState.get(ENTRY_ISFILTER) : false;
	}

	/**
	 * 获取分录属性的过滤排序参数
	 * 
	 * @param entryKey
	 * @return 分录过滤排序的参数
	 */
	public EntryQueryParam getEntryQueryParam(String entryKey) {
		Map<String, Object> entryState = model.getEntryState(entryKey);
		// Each call deserializes a new object, so changes to the result persist only if it is
		// stored again. An entry with no stored JSON gets a default parameter.
		String paramJson = entryState.get(ENTRY_QUERYPARAM) == null ? null
				: (String) entryState.get(ENTRY_QUERYPARAM);
		if (paramJson == null) {
			return new EntryQueryParam();
		}
		return SerializationUtils.fromJsonString(paramJson, EntryQueryParam.class);
	}

	/**
	 * 判断子分录是否需要重新过滤，需要时重新过滤
	 * 
	 * @param entryKey
	 * @param entryCollection
	 * @param queryParam
	 */
	private void subEntryIsNeedReFilter(String entryKey, DynamicObjectCollection entryCollection,
			EntryQueryParam queryParam) {
		IDataEntityProperty prop = model.getProperty(entryKey);
		// Only subentries depend on a parent row; top-level entries keep their view as it is.
		if (!(prop.getParent() instanceof EntryType)) {
			return;
		}
		String parentName = prop.getParent().getName();
		int parentIndex = model.getEntryCurrentRowIndex(parentName);

		// Subentry rows belong to the parent's current row, so a changed parent row means the
		// stored view is stale and is rebuilt. The parameter is then stored with the new parent
		// index so the next read matches.
		if (queryParam.getParentIndex() != parentIndex) {
			queryParam.setParentIndex(parentIndex);
			filterEntry(entryKey, queryParam, entryCollection);
			setEntryQueryParam(entryKey, queryParam);
		}
	}

}

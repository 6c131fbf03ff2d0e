/*
 * Tracks, reports and clears change state for the data entity tree of an AbstractFormDataModel.
 * Dirty checks recurse through complex and collection properties: an entity loaded from the
 * database is dirty once its dirty flag is set, while a new one needs a business change other than
 * its row sequence. clearNoDataRow walks entry collections, deletes new rows that have no key
 * value and no business change through the model, then adjusts the current row and renumbers seq.
 * isBizChanged fills changeDescList with readable change descriptions, resetting it on each call,
 * and getChangeDesc joins the result. After release the model reference is null, so calls that
 * reach the model throw NullPointerException.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.orm.util.CollectionUtils;

public final class DirtyManager {

	/**
	 * Span type passed to EntityTracer for the trace spans opened in clearNoDataRow and
	 * isEntityMustInput.
	 */
	private static final String SPAN_TYPE_DATAMODEL = "datamodel";

	/**
	 * Name of the row sequence property; it is one-based, as reSortSeqField writes i+1 and
	 * removeRow subtracts 1 to get a row index.
	 */
	private static final String KEY_ENTRY_SEQ = "seq";

	/**
	 * Resource project name passed with every localized message key loaded here.
	 */
	private static final String BOS_ENTITY_CORE = "bos-entity-core";

	/**
	 * Model whose entity tree is inspected; set by the constructor and nulled by release.
	 */
	private AbstractFormDataModel _model;

	/**
	 * Change descriptions written by isBizChanged and its helpers; the public isBizChanged clears
	 * it first and getChangeDesc reads it.
	 */
	private List<String> changeDescList = new ArrayList<>(1);

	public DirtyManager(AbstractFormDataModel model) {
		this._model = model;
	}

	public AbstractFormDataModel getModel() {
		return _model;
	}

	/**
	 * Afterwards any call that reaches the model fails, except isSkipNoField, which then returns
	 * false.
	 */
	public void release() {
		_model = null;
	}

	/**
	 * Resets business-change flags across the whole tree starting from getDataEntity(true); dirty
	 * flags themselves are not reset here.
	 */
	public void clearDirty() {
		clearDataEntityDirty(_model.getDataEntity(true));
	}

	public void clearDirty(DynamicObject activeRow) {
		clearDataEntityDirty(activeRow);
	}

	/**
	 * Resolves the entry property by key and lets clearRowDirty choose between one row and the
	 * root entity.
	 */
	public void clearDirty(String entityKey, int row) {
		IDataEntityProperty property = _model.getProperty(entityKey);
		clearRowDirty(property, row);
	}

	/**
	 * Checks the whole tree from getDataEntity(true); a null root counts as clean.
	 */
	public boolean isDirty() {
		return isDirty(_model.getDataEntity(true));
	}

	/**
	 * A row is dirty exactly when canRemove rejects it: null, loaded from the database, holding a
	 * key value, push-changed, business-changed beyond seq, or holding such a sub-row.
	 */
	public boolean isDirty(DynamicObject activeRow, IDataEntityProperty keyProp) {
		return !canRemove(activeRow, keyProp);
	}

	/**
	 * Depth-first: the entity's own state, then each complex property's object, then each
	 * collection item; it returns on the first dirty hit, and null counts as clean.
	 */
	private boolean isDirty(DynamicObject dataEntity) {
		if (dataEntity == null)
			return false;
		if (isDirtySimpleProp(dataEntity))
			return true;
		IDataEntityType dt = dataEntity.getDataEntityType();
		for (IComplexProperty property : dt.getProperties().getComplexProperties(false)) {
			Object propValue = property.getValueFast(dataEntity);
			DynamicObject value = propValue instanceof DynamicObject ? (DynamicObject) propValue : null;
			if (isDirty(value))
				return true;
		}
		for (ICollectionProperty property : dt.getProperties().getCollectionProperties(false)) {
			if (isDirtyCollectionProp(dataEntity, property))
				return true;
		}
		return false;
	}

	/**
	 * Example: a new row whose only business-changed property is seq (after renumbering) is clean,
	 * while a database row with any dirty flag is dirty.
	 */
	private boolean isDirtySimpleProp(DynamicObject dataEntity) {
		DataEntityState state = dataEntity.getDataEntityState();
		if (state.getFromDatabase()) {
			if (state.getDataEntityDirty())
				return true;
		} else if (state.getDataEntityDirty() && state.isBizChanged() && !isSeqChangedOnly(dataEntity)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the stored local value, not the getter, so a collection never populated (null) or a
	 * non-iterable value counts as clean.
	 */
	private boolean isDirtyCollectionProp(DynamicObject dataEntity, ICollectionProperty property) {
		Object localValue = dataEntity.getDataStorage().getLocalValue(property);
		if (localValue == null)
			return false;
		Iterable enumerable = localValue instanceof Iterable ? (Iterable) localValue : null;
		if (enumerable == null)
			return false;
		for (Object item : enumerable) {
			DynamicObject value = item instanceof DynamicObject ? (DynamicObject) item : null;
			if (isDirty(value))
				return true;
		}
		return false;
	}

	/**
	 * Entities loaded from the database keep their business-change flag; only new ones get it
	 * reset, then the walk recurses into complex values and collection items.
	 */
	private void clearDataEntityDirty(DynamicObject dataEntity) {
		if (dataEntity == null)
			return;
		IDataEntityType dt = dataEntity.getDataEntityType();
		if (!dataEntity.getDataEntityState().getFromDatabase()) {
			dataEntity.getDataEntityState().setBizChanged(false);
		}
		for (IComplexProperty property : dt.getProperties().getComplexProperties(false)) {
			Object propValue = property.getValueFast(dataEntity);
			DynamicObject value = propValue instanceof DynamicObject ? (DynamicObject) propValue : null;
			clearDataEntityDirty(value);
		}
		for (ICollectionProperty property : dt.getProperties().getCollectionProperties(false)) {
			Object localValue = dataEntity.getDataStorage().getLocalValue(property);
			if (localValue == null)
				continue;

			// 清理列表标记
			if (property instanceof MulBasedataProp && !(property.getParent() instanceof MainEntityType)) {
				clearMulBasedataPropDirty((MulBasedataProp) property, (DynamicObjectCollection)localValue, false);
			}

			Iterable enumerable = localValue instanceof Iterable ? (Iterable) localValue : null;
			if (enumerable == null)
				continue;
			for (Object item : enumerable) {
				DynamicObject value = item instanceof DynamicObject ? (DynamicObject) item : null;
				clearDataEntityDirty(value);
			}
		}
	}

	/**
	 * Set Dirty Flag for MulBasedataProp
	 * 
	 * @param prop
	 *            Property
	 * @param cols
	 *            Collection
	 * @param value
	 *            Flag value
	 */
	private void clearMulBasedataPropDirty(MulBasedataProp prop, DynamicObjectCollection cols,boolean value) {
		// The collection's parent is the entity that owns the property; if it is not a
		// DynamicObject nothing is written. The flag is set to value as given, so setBizChanged
		// also uses this to set it true.
		Object o = cols.getParent();
		if (!(o instanceof DynamicObject)) {
			return;
		}

		DynamicObject dynObject = (DynamicObject) o;
		dynObject.getDataEntityState().setBizChanged(prop.getOrdinal(), value);
	}

	/**
	 * The property must be a collection property (it is cast) and row must lie inside the loaded
	 * collection; an empty collection clears nothing.
	 */
	private void clearRowDirty(IDataEntityProperty entity, int row) {
		if (entity == null)
			return;
		DynamicObject obj;
		if (((ICollectionProperty) entity).getItemType().getProperties().size() == 0) {// 如果实体是单据或者id实体，则清除主实体的脏数据
			obj = _model.getDataEntity(true);
		} else {// 否则清除当前行的数据
			DynamicObjectCollection objs = _model.getEntityEntity(entity.getName());
			if (objs == null || objs.size() == 0)
				obj = null;
			else
				obj = objs.get(row);
		}
		clearDataEntityDirty(obj);
	}

	public void clearNoDataRow() {
		clearNoDataRow(false);
	}

	/**
	 * bForceClear also lets the last remaining row of a must-input entry go. Only header
	 * collections already held in storage are visited, and deletions at this level always go out
	 * with forceSendAction true.
	 */
	public void clearNoDataRow(boolean bForceClear) {
		// The span is closed by try-with-resources even when a deletion throws.
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_DATAMODEL, "DirtyManager.clearNoDataRow");) {
			MainEntityType mainType = getModel().getDataEntityType();
			span.addTag("entityNumber", mainType.getName());

			List<ICollectionProperty> entryEntitys = mainType.getProperties().getCollectionProperties(false);
			DynamicObject billObj = _model.getDataEntity(true);
			for (IDataEntityProperty entityProp : entryEntitys) {
				Object rows = billObj.getDataStorage().getLocalValue(entityProp);
				if (rows == null) {
					continue;
				}
				clearNoDataRow(entityProp, (DynamicObjectCollection) rows, bForceClear, true);
			}
		}
	}

	/**
	 * Only plain EntryProp rows are pruned; link entries and tree entries return untouched, and a
	 * null property does too.
	 */
	private void clearNoDataRow(IDataEntityProperty entryProp, DynamicObjectCollection rows, boolean bForceClear, boolean forceSendAction) {

		Object item = null;
		boolean shouldReSortSeqField = false;
		if ((entryProp == null) || (!(entryProp instanceof EntryProp))) {
			return;
		} else {
			if (entryProp instanceof LinkEntryProp) {
				return;
			}
			if (entryProp instanceof ITreeEntryProp) {
				return;
			}
			EntryType entity = (EntryType) ((EntryProp) entryProp).getItemType();
			// With a single row in a must-input entry and no force, the row is kept and only its
			// sub-entries are pruned.
			boolean isEntityMustInput = isEntityMustInput(entity);
			if ((rows.size() == 1) && (isEntityMustInput)&&(!bForceClear)) { //当唯一一条必录字段使用规则条件
				List<ICollectionProperty> subEntryEntitys = entity.getProperties().getCollectionProperties(false);
				for (IDataEntityProperty subEntryProp : subEntryEntitys) {
					Object subRows = rows.get(0).getDataStorage().getLocalValue(subEntryProp);
					if (subRows == null) {
						continue;
					}
					clearNoDataRow(subEntryProp, (DynamicObjectCollection) subRows, bForceClear, true);
				}
				return;
			}

			IDataEntityProperty keyProp = null;
			if (StringUtils.isNotBlank(entity.getKeyField())) {
				keyProp = entity.getProperty(entity.getKeyField());
			}

			// Read before any deletion so the current row can be checked against the removed range
			// afterwards.
			int currRowIndex = getModel().getEntryCurrentRowIndex(entryProp.getName());
			
			// Lowest removed position; it stays at rows.size() when nothing is removable.
			int removeFirstRowIndex = rows.size();
			DynamicObject removeFirstRow = null;
			List<Integer> removeRowIndexs = new ArrayList<>(1);
			// Walking from the last row down leaves removeRowIndexs in descending order and ends
			// removeFirstRow and removeFirstRowIndex on the topmost removable row.
			for (int i = (rows.size() - 1); i >= 0; i--) {
				item = rows.get(i);
				DynamicObject itemDy = item instanceof DynamicObject ? (DynamicObject)item : null;
				boolean canremove = canRemove(itemDy, keyProp);
				if(canremove && rows.size() == 1 && isEntityMustInput && !bForceClear){ //当没数据行时，验证规则条件，为false的才删除
					canremove = false;
				}
				if (canremove) {
					if(itemDy != null){
						removeFirstRow = itemDy;
					}
					removeRowIndexs.add(i);
					shouldReSortSeqField = true;
					removeFirstRowIndex = i;
				} else {
					List<ICollectionProperty> subEntryEntitys = entity.getProperties().getCollectionProperties(false);
					for (IDataEntityProperty subEntryProp : subEntryEntitys) {
						Object subRows = rows.get(i).getDataStorage().getLocalValue(subEntryProp);
						if (subRows == null) {
							continue;
						}
						// Sub-rows under a kept row send delete actions only when that parent row
						// is the current one; otherwise removeRow wraps the delete in
						// beginInit/endInit.
						clearNoDataRow(subEntryProp, (DynamicObjectCollection) subRows, bForceClear, forceSendAction && i == currRowIndex);
					}
				}
			}
			int pageStartIndex = 0;
			// 取分录分页的起始行索引
			if(entity.getParent() instanceof MainEntityType){
				// The rows' parent is the header entity, whose state holds the paging info of each
				// entry.
				EntryInfo entryInfo = ((DataEntityBase) rows.getParent()).getDataEntityState().getEntryInfo(entity.getName());
				if(entryInfo != null && entryInfo.getRowCount() != null){ // 如果分录有加载过至少一行
					pageStartIndex = entryInfo.getStartRowIndex();
				}
			}
			
			if(!removeRowIndexs.isEmpty()){
				int removesize = removeRowIndexs.size();
				// When every row is removable in a must-input entry without force, one index is
				// dropped: the last collected, which is the topmost row. Example: three rows give
				// [2,1,0], so rows 1 and 2 are deleted and row 0 stays.
				if((rows.size() == removesize) && isEntityMustInput && !bForceClear){
					removesize = removeRowIndexs.size() - 1;
				}
				List<Integer> removeRowList = new ArrayList<>(removesize);
				// Reverses into ascending absolute indexes. Example: descending [5,2] with
				// pageStartIndex 10 gives [12,15].
				for(int i = removeRowIndexs.size() - removesize; i < removeRowIndexs.size(); i++){
					removeRowList.add(removeRowIndexs.get(removeRowIndexs.size() - i - 1)+pageStartIndex);
				}
				int[] rowIndexs = new int[removeRowList.size()];
				for(int i = 0;i < removeRowList.size();i++){
					rowIndexs[i] = removeRowList.get(i);
				}
				removeRow(rows, rowIndexs, removeFirstRow, entity, forceSendAction);
			}

			// Now absolute, like the indexes sent to the model; with nothing removed it equals the
			// original row count plus the page start.
			removeFirstRowIndex+=pageStartIndex;
			// When a removed row lay above the current row, either the current index is past the
			// remaining rows and the selection is emptied, or the same index is set again with its
			// third argument true.
			if (removeFirstRowIndex < currRowIndex) {
				if (rows.size() <= (currRowIndex + pageStartIndex)) {
					Map<String, Object> state = getModel().getEntryState(entryProp.getName());
					if (state != null) {
						state.put("selRows", new int[0]);
					}
				} else {
					getModel().setEntryCurrentRowIndex(entryProp.getName(), currRowIndex, true);
				}
			}
			// Renumbers seq from the first removed position to the end of the collection.
			if (shouldReSortSeqField) {
				reSortSeqField(entity, rows, removeFirstRowIndex);
			}
		}
	}

	/**
	 * 判断分录实体是否必录,需要判断是否配置了规则条件
	 * 
	 * @param entity
	 * @return
	 */
	private boolean isEntityMustInput(EntryType entity) {

		// Not must-input gives false. Must-input with no rule condition, or with a condition that
		// parses to an empty map, gives true. Otherwise the JSON map's RuleCondition is evaluated
		// against the model's data entity as row 0. Span tags are written only for realtime spans.
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_DATAMODEL, "DirtyManager.meetEntryMustInputCondition")) {

			if (!entity.isMustIuput()) {
				return false;
			}

			boolean isMustInput = true;
			Map<String, Object> mustInputMap = new HashMap<String, Object>(1);
			String mustInputCondition = entity.getMustInputCondition();
			if (!StringUtils.isBlank(mustInputCondition)) {
				mustInputMap = (Map<String, Object>) SerializationUtils.fromJsonString(mustInputCondition, Map.class);
			}
			if (CollectionUtils.isEmpty(mustInputMap)) {
				return true;
			}
			if (span.isRealtime()) {
				span.addLocaleTag("entry", String.format("%1$s(%2$s)", entity.getDisplayName().toString(), entity.getName()));
				span.addLocaleTag("mustInputCondition", mustInputCondition);
			}
			String ruleCondition = (String) mustInputMap.get("RuleCondition");
			if (span.isRealtime()) {
				span.addLocaleTag("ruleCondition", ruleCondition);
			}

			MainEntityType mainEntityType = getModel().getDataEntityType();
			RowDataModel rowDataModel = new RowDataModel(mainEntityType.getName(), mainEntityType);
			ExpressionParameter parameter = new ExpressionParameter(ruleCondition, rowDataModel);
			parameter.setActiveRow(getModel().getDataEntity());
			parameter.setRowIndex(0);
			Object exprValue = CalcExprParser.getExpressionValue(parameter);
			if (span.isRealtime()) {
				span.addLocaleTag("exprValue", exprValue);
			}
			// Example: a result of false turns must-input off; true or null leaves it on.
			if (exprValue != null && !((boolean) exprValue)) {
				isMustInput = false;
			}
			return isMustInput;
		}
	}

	/**
	 * A null row or one loaded from the database is never removable. A new row is kept when its
	 * key field holds a DynamicObject, a value its validator comparator rejects, or a non-blank
	 * value. Example: key "" passes the key check, while "A001" keeps the row.
	 */
	private boolean canRemove(DynamicObject activeRow, IDataEntityProperty keyProp) {
		if ((activeRow == null) || (activeRow.getDataEntityState().getFromDatabase())) {
			return false;
		} else {
			if (keyProp != null) {
				Object value = keyProp.getValueFast(activeRow);
				if (value != null) {
					if ((value instanceof DynamicObject)) {
						return false;
					} else if (keyProp instanceof IValidatorHanlder) {
						if (!((IValidatorHanlder) keyProp).getValueComparator().compareValue(value)) {
							return false;
						}
					} else {
						if(StringUtils.isNotBlank(value)){
							return false;
						}
					}
				}
			}
			// A dirty row with no business change, or one whose only change is seq, can still be
			// removed.
			if (activeRow.getDataEntityState().getDataEntityDirty()) {
				if(activeRow.getDataEntityState().isPushChanged()) { // 之前push行
					return false;
				}
				// 排除只有分录索引变了，但是没有业务变
				if(activeRow.getDataEntityState().isBizChanged() && !isSeqChangedOnly(activeRow)) {
					return false;
				}
			}

			return collPropertyCanRemove(activeRow);
		}
	}

	/**
	 * Every sub-row of every collection must itself be removable, checked against its own entry's
	 * key field; collections that are not EntryProp are checked with no key, and empty ones never
	 * block. The break leaves only the inner loop, but result stays false.
	 */
	private boolean collPropertyCanRemove(DynamicObject activeRow){
		boolean result = true;
		for (ICollectionProperty property : activeRow.getDataEntityType().getProperties().getCollectionProperties(false)) {
			IDataEntityProperty keyProp = null;
			if (property instanceof EntryProp) {
				EntryType subEntity = (EntryType) ((EntryProp) property).getItemType();
				if (StringUtils.isNotBlank(subEntity.getKeyField())) {
					keyProp = subEntity.getProperty(subEntity.getKeyField());
				}
			}
			Object localValue = activeRow.getDataStorage().getLocalValue(property);
			DynamicObjectCollection subRows = localValue instanceof DynamicObjectCollection ? (DynamicObjectCollection) localValue : null;
			if (subRows != null && subRows.size() > 0) {
				for (DynamicObject subRow : subRows) {
					if(!canRemove(subRow, keyProp)){
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * With no entity type, rows leave the collection directly from the last index down, so earlier
	 * indexes stay valid. Otherwise the model deletes them by absolute index.
	 */
	private void removeRow(DynamicObjectCollection rows, int[] rowIndexs, DynamicObject activeRow, EntryType entity, boolean forceSendAction) {
		if (entity == null) {
			for (int i = rowIndexs.length; i > 0; i--) {
				rows.remove(rowIndexs[i - 1]);
			}
		} else {
			int newRow=0,currentRow=0;
			String parentEntityKey = entity.getParent().getName();
			// activeRow must be a sub-row here, since its parent row is read. The parent index is
			// seq - 1 under table cache (seq 3 gives 2), otherwise the page start plus the row's
			// position.
			if (entity.getParent() instanceof EntryType) {

				// 删除前先把父分录的当前行切换到待删除行所在的父行，删除后再恢复
				currentRow = _model.getEntryCurrentRowIndex(parentEntityKey);
				
				DynamicObject parentRow = (DynamicObject) activeRow.getParent();
				
				if(_model.useTableCache()){
					newRow = parentRow.getInt(KEY_ENTRY_SEQ) - 1;
				} else {
					DynamicObjectCollection parentRows = _model.getEntityEntity(parentEntityKey);
					newRow = parentRows.getStartRowIndex() + parentRows.indexOf(parentRow);
				}
				
				if (currentRow != newRow ) {
					_model.setEntryCurrentRowIndex(parentEntityKey, newRow);
				}
			}
			// Without forceSendAction the delete runs between beginInit and endInit.
			if (forceSendAction) {
				_model.deleteEntryRows(entity.getName(), rowIndexs);
			} else {
				_model.beginInit();
				_model.deleteEntryRows(entity.getName(), rowIndexs);
				_model.endInit();
			}
			// Restores the parent's previous current row only if it was switched; for header-level
			// entries both stay 0.
			if (newRow != currentRow) {
				_model.setEntryCurrentRowIndex(parentEntityKey, currentRow);
			}
		}
	}

	/**
	 * Does nothing if the entry has no seq property. Example: rowIndex 2 over five rows sets seq
	 * 3, 4 and 5 on rows 2 to 4.
	 */
	private void reSortSeqField(EntryType entity, DynamicObjectCollection rows, int rowIndex) {
		
		IDataEntityProperty seqProp =  entity.getProperty(KEY_ENTRY_SEQ);
		if (seqProp == null) {
			return;
		}
		for (int i = rowIndex; i < rows.size(); i++)
		{
			DynamicObject obj = rows.get(i) instanceof DynamicObject ? rows.get(i) : null;
			if (obj != null)
				seqProp.setValueFast(obj, i+1);
		}
	}
	
	/**
     * @return 数据是否有业务变更
     */
	public boolean isBizChanged() {

		// Order matters. A header change with nameable fields returns at once with one header
		// description. Removed rows on the root return with one description. Otherwise entries are
		// scanned. A flagged header with no nameable fields still returns true after the scan.
		changeDescList.clear();

		DynamicObject dataEntity = _model.getDataEntity();
		if(dataEntity == null) {
			return false;
		}
		DataEntityState state = dataEntity.getDataEntityState();
		boolean bizChanged = false;
		if (state.isBizChanged()) {
			bizChanged = true;
			String changePropNames = buildDirtyPropNames(null, dataEntity); // 先取单据的一级属性变动
			if (StringUtils.isNotBlank(changePropNames)) {
				String changeDesc = String.format(ResManager.loadKDString("单据头变动字段：%s", "DirtyManager_0", BOS_ENTITY_CORE), changePropNames);
				changeDescList.add(changeDesc);
			}

			// 如果是单据头直接变更，则直接使用单据头的描述
			if (!changeDescList.isEmpty()) {
				return true;
			}
		}
		dataEntity = _model.getDataEntity(true);
		// The removed-items flag on the root covers deleted rows anywhere below it, so no per-row
		// scan follows.
		if(dataEntity.getDataEntityState().getRemovedItems()) {
			bizChanged = true;
			String changeDesc = ResManager.loadKDString("单据体分录行被删除", "DirtyManager_1", BOS_ENTITY_CORE);
			changeDescList.add(changeDesc);
			return true;
		}
		// The scan runs first so its descriptions are collected even when bizChanged is already
		// true.
		bizChanged = isBizChanged(dataEntity) || bizChanged;
		return bizChanged;
	}

	/**
	 * Combines the entity's own flag with every multi-select basedata collection; each one is
	 * checked, so each can add its own description.
	 */
	private boolean isMulbasedataChanged(DynamicObject dataEntity){
		IDataEntityType dt = dataEntity.getDataEntityType();
		// 单据头变了整个单据就变了
		boolean bizChanged = dataEntity.getDataEntityState().isBizChanged();
		for (ICollectionProperty property : dt.getProperties().getCollectionProperties(false)) {
			if (property instanceof MulBasedataProp) {
				if (isMulBaseDataChanged(dataEntity, (MulBasedataProp) property)) {
					bizChanged = true;
				}
			}
		}

		return bizChanged;
	}

	
	/**
	 * Multi-select basedata is checked separately, link entries and locale collections are
	 * skipped, and other rows recurse, so nested descriptions come before their parent row's. Once
	 * five descriptions exist, the next changed row appends "......" and returns true. Row numbers
	 * are page start + index + 1; for example, start 20 and index 0 gives row 21.
	 */
	private boolean isBizChanged(DynamicObject dataEntity){
		IDataEntityType dt = dataEntity.getDataEntityType();
		// 单据头变了整个单据就变了
		boolean bizChanged = dataEntity.getDataEntityState().isBizChanged();
		for (ICollectionProperty property : dt.getProperties().getCollectionProperties(false)) {
			
			if (property instanceof MulBasedataProp) {
				// 多选基础资料单独检测变更
				if (isMulBaseDataChanged(dataEntity, (MulBasedataProp) property)) {
					bizChanged = true;
				}
			}else if (property instanceof LinkEntryProp || property instanceof DynamicLocaleProperty) {
				continue;
			}else{
				Object propValue = dataEntity.getDataStorage().getLocalValue(property);
				if (propValue == null) {
					continue;
				}
			
				DynamicObjectCollection entrys = (DynamicObjectCollection) propValue;
				for (int index = 0; index < entrys.size(); index++) {
					DynamicObject item = entrys.get(index);
	
					if (isBizChanged(item)){
						if(changeDescList.size()>=5){
							changeDescList.add(ResManager.loadKDString("......", "DirtyManager_6", BOS_ENTITY_CORE));
							
							return true;
						}
						
						bizChanged = true;
						String entryName = (property instanceof DynamicCollectionProperty && ((DynamicCollectionProperty)property).getDisplayName() != null)
								? ((DynamicCollectionProperty)property).getDisplayName().toString() : property.getName();
						String changePropName = buildDirtyPropNames(property, item);
						if (StringUtils.isNotBlank(changePropName)) {
							String changeDesc = String.format(ResManager.loadKDString("%1$s第%2$s行变动字段：%3$s", "DirtyManager_2", BOS_ENTITY_CORE), entryName,
									entrys.getStartRowIndex() + index + 1, changePropName);
							changeDescList.add(changeDesc);
							
						}
					}
				}
			}
		}

		return bizChanged;
	}

	/**
	 * 检测多选基础资料是否变更，并记录变更描述
	 * @param obj obj
	 * @param prop prop
	 * @return
	 */
	private boolean isMulBaseDataChanged (DynamicObject obj, MulBasedataProp prop){
		Object localValue = obj.getDataStorage().getLocalValue(prop);
		if (localValue == null) {
			return false;
		}
		DynamicObjectCollection cols = (DynamicObjectCollection)localValue;
		boolean changed = false;
		if (obj.getDataEntityState().getRemovedItems()) {
			IDataEntityType parent = prop.getParent();
			if (parent instanceof SubEntryType) {
				DynamicObject parentObj = (DynamicObject) obj.getParent();
				// A sub-entry message needs seq on both levels and a parent row; without them only
				// true is returned.
				if (parent.getParent().getProperties().containsKey(KEY_ENTRY_SEQ) && parent.getProperties().containsKey(KEY_ENTRY_SEQ) && parentObj!=null) {
					changeDescList.add(String.format(ResManager.loadKDString("%1$s第%2$s行%3$s数据被删除，对应父单据体第%4$s行", "DirtyManager_5", BOS_ENTITY_CORE),
							parent.getDisplayName().toString(), obj.get(KEY_ENTRY_SEQ), prop.getDisplayName(), parentObj.get(KEY_ENTRY_SEQ)));
				}
			}else if (parent instanceof EntryType) {
				if (parent.getProperties().containsKey(KEY_ENTRY_SEQ)) {
					changeDescList.add(String.format(ResManager.loadKDString("%1$s第%2$s行%3$s数据被删除", "DirtyManager_4", BOS_ENTITY_CORE),
							parent.getDisplayName().toString(), obj.get(KEY_ENTRY_SEQ), prop.getDisplayName()));
				}
			}
			return true;
		}
		
		for (DynamicObject col : cols){
			if (col.getDataEntityState().isBizChanged()) {
				changed = true;
				break;
			}
		}
		if (!changed) {
			return false;
		}
		IDataEntityType parent = prop.getParent();
		if (parent instanceof SubEntryType) {
			DynamicObject parentObj = (DynamicObject) obj.getParent();
			if (parent.getParent().getProperties().containsKey(KEY_ENTRY_SEQ) && parent.getProperties().containsKey(KEY_ENTRY_SEQ) && parentObj != null) {
				changeDescList.add(String.format(ResManager.loadKDString("%1$s第%2$s行变动字段：%3$s，对应父单据体第%4$s行",
						"DirtyManager_3", BOS_ENTITY_CORE), parent.getDisplayName().toString(), obj.get(KEY_ENTRY_SEQ), prop.getDisplayName(), parentObj.get(KEY_ENTRY_SEQ)));
			}
		}else if (parent instanceof EntryType) {
			if (parent.getProperties().containsKey(KEY_ENTRY_SEQ)) {
				changeDescList.add(String.format(ResManager.loadKDString("%1$s第%2$s行变动字段：%3$s", "DirtyManager_2", BOS_ENTITY_CORE), parent.getDisplayName().toString(), obj.get(KEY_ENTRY_SEQ), prop.getDisplayName()));
			}
		}else {
			changeDescList.add(String.format(ResManager.loadKDString("单据头变动字段：%s", "DirtyManager_0", BOS_ENTITY_CORE), prop.getDisplayName()));
		}
		
		return changed;
	}

	/**
	 * True only when the sole business-changed property is seq, ignoring case. Example: {seq}
	 * gives true; {seq, qty} or an empty set gives false.
	 */
	private boolean isSeqChangedOnly(DynamicObject dataEntity) {
		if (dataEntity == null)
			return false;
		int propCount = 0;
		boolean seqChanged = false;
		for(IDataEntityProperty prop : dataEntity.getDataEntityState().getBizChangedProperties()) {
			propCount++;
			seqChanged |= StringUtils.equalsIgnoreCase(prop.getName(), KEY_ENTRY_SEQ);
		}
		
		return (propCount == 1 && seqChanged);
	}
	
	/**
	 * 设置单据体的数据状态
	 * 
	 * <p>注意此方法设置的是单据体面向业务对象的数据状态， 不是面向form、视图的数据状态
	 * 
	 * @param value
	 *            true：已变更的，false：未变更的
	 */
	public void setBizChanged(boolean value) {
		// True marks only the entity from getDataEntity(); false clears recursively from
		// getDataEntity(true).
		DynamicObject dataEntity = _model.getDataEntity();
		if (value) {
			dataEntity.getDataEntityState().setBizChanged(value);
		} else {
			dataEntity = _model.getDataEntity(true);
			setBizChanged(dataEntity, value);
		}

	}

	/**
	 * Sets the entity flag and each multi-select property flag to value, then recurses into every
	 * item, including multi-select items; each non-null collection value must be a
	 * DynamicObjectCollection.
	 */
	private void setBizChanged(DynamicObject dataEntity, boolean value) {
		IDataEntityType dt = dataEntity.getDataEntityType();
		dataEntity.getDataEntityState().setBizChanged(value);

		for (ICollectionProperty property : dt.getProperties().getCollectionProperties(false)) {
			Object rows = dataEntity.getDataStorage().getLocalValue(property);

			if (rows == null)
				continue;

			// 子实体非数据实体，需要区别对待
			if (property instanceof MulBasedataProp) {
				clearMulBasedataPropDirty((MulBasedataProp) property, (DynamicObjectCollection) rows, value);
			}

			for (DynamicObject item : (DynamicObjectCollection) rows) {
				setBizChanged(item, value);
			}
		}
	}

	/**
	 * Only a Boolean context variable enables skipping; a missing value or any other type gives
	 * false.
	 */
	private boolean isSkipNoField() {
		if (_model == null)
			return false;
		Object skipNoField = _model.getContextVariable("bos_datachanged_skipnofield");
		if (skipNoField instanceof Boolean) {
			return (boolean) skipNoField;
		}

		return false;
	}

	/**
	 * Null when the last isBizChanged recorded nothing; otherwise the entries joined by a space
	 * and CRLF.
	 */
	public String getChangeDesc() {
		if (changeDescList.isEmpty()) {
			return null;
		} else {
			return String.join(" \r\n", changeDescList);
		}
	}

	/**
	 * 根据单据体对象，生成变更信息。
	 * @return
	 */
	private String buildDirtyPropNames(IDataEntityProperty entryProp, DynamicObject dataEntity) {
		// A changed PK "_id" property is shown as its basedata field with the last three
		// characters dropped: "customer_id" becomes "customer". Inside multi-select basedata the
		// collection property is shown, and if no match exists the original stays.
		List<IDataEntityProperty> dirtyProps = new ArrayList<>(10);
		// 先获取变动的属性，但当基础资料有更新id字段时，也会带出；为了展示用户友好的字段名，需要找到对应基础资料本体字段，并取其对应的名字。
		for (IDataEntityProperty property : dataEntity.getDataEntityState().getBizChangedProperties()) {
			IDataEntityProperty dirtyProp = property;
			if (property instanceof PKFieldProp && property.getName().endsWith("_id")) {
				String bdPropName = property.getName().substring(0, property.getName().length() - 3);
				dirtyProp = property.getParent().getProperties().get(bdPropName);
				// 多选基础资料需要特别处理
				if (entryProp instanceof MulBasedataProp) {
					dirtyProp = entryProp;
				}
				if (dirtyProp == null) {
					dirtyProp = property;
				}
			}
			
			// These flags are dropped from the list.
			if (property instanceof BooleanProp && "isGroupNode".equals(property.getName())) {
				 // 根据treestrutureprop变动，也会同时带出isGroupNode字段，需要过滤掉
				continue;
			}
			
			dirtyProps.add(dirtyProp);
		}


		// 展示字段时，希望业务字段在前面，不希望将系统字段放在前面。
		dirtyProps.sort(new Comparator<IDataEntityProperty>() {
			@Override
			public int compare(IDataEntityProperty o1, IDataEntityProperty o2) {
				int f1 = o1 instanceof IFieldHandle ? 0 : 1;
				int f2 = o2 instanceof IFieldHandle ? 0 : 1;
				if (f1 != f2) {
					return f1 - f2;
				}
				return o1.getOrdinal() - o2.getOrdinal();
			}
		});
		
		// 如果是没字段的，直接跳过。
		boolean isBill = (_model != null && _model.getDataEntityType() != null && _model.getDataEntityType() instanceof BillEntityType);
		boolean skipNoField = isSkipNoField();
		int i = 0;
		List<String> propNames = new ArrayList<>();
		for (IDataEntityProperty property : dirtyProps) {
			if (i > 3) {
				break;
			}
			// && binds tighter than ||, so seq is skipped always, and a blank alias only when
			// skipping is on for a bill entity.
			if (skipNoField && isBill && StringUtils.isBlank(property.getAlias()) 
					|| StringUtils.equalsIgnoreCase(property.getName(), KEY_ENTRY_SEQ)) {
				continue;
			}
			if (property instanceof DynamicProperty && ((DynamicProperty)property).getDisplayName() != null) {
				propNames.add(((DynamicProperty)property).getDisplayName().toString());
			} else {
				propNames.add(property.getName());
			}
			i++;
		}
		// The separator is localized like the messages.
		String separator = ResManager.loadKDString("，", "DirtyManager_7", BOS_ENTITY_CORE);
		String result = StringUtils.join(propNames.toArray(), separator);
		if (i > 3) {
			result += "...";
		}
		return result;
	}
	
}

package kd.bos.entity.datamodel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldPropSeq;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IFieldSeq;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ICorePermissionService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {

	private DirtyManager dirtyManager;

	private String appId;

	protected ModelEventProxy modelEventProxy;

	/**
	 * Returns whether value refers to a record this field may hold. Flex fields are always
	 * accepted. A field in a sub-entry resolves its row under the parent entry's current row.
	 */
	private boolean checkDataLegalForBd(BasedataProp prop, Object value, int rowIndex) {
		if (prop instanceof FlexProp) {
			return true;
		}

		int parentRow = -1;
		IDataEntityType pet = prop.getParent();
		if (pet instanceof SubEntryType) {
			parentRow = this.getEntryCurrentRowIndex(pet.getParent().getName());
		}

		DynamicObject currentRowObj = getRepository().getDataEntityByField(prop, rowIndex, parentRow);
		if (currentRowObj == null) {
			throwDataEntityIsNullException(prop, rowIndex, parentRow);
			return false;
		}

		DynamicObjectType dt = (DynamicObjectType) ((BasedataProp) prop).getComplexType();
		// An item-class field can point at different basedata types, so the type is taken from the
		// value itself when an object is given.
		if (prop instanceof ItemClassProp && value instanceof DynamicObject) {
			dt = (DynamicObjectType) ((DynamicObject) value).getDynamicObjectType();
		}
		DynamicObject dynamicObject = null;
		Object pkValue = null;
		if (!(value instanceof DynamicObject)) // 主键值
		{
			pkValue = convertPKValueType(dt, value);
		} else { // 实际值
			dynamicObject = (DynamicObject) value;
			pkValue = dynamicObject.getPkValue();
		}

		// A null key, or one that the field's value comparator matches, is never legal.
		if (pkValue == null || ((BasedataProp) prop).getValueComparator().compareValue(pkValue)) {
			return false;
		} else {
			return isLegalDataForBd(dt, (BasedataProp) prop, pkValue);
		}
	}

	/**
	 * Legal only if at least one record matches the key together with every extra filter added
	 * below: enabled status, org scope and the user's data rule.
	 */
	private boolean isLegalDataForBd(DynamicObjectType dt, BasedataProp prop, Object pkValue) {

		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter(dt.getPrimaryKey().getName(), "=", pkValue));
		MainEntityType type = EntityMetadataCache.getDataEntityType(dt.getName());
		IDataEntityProperty enableProp = type.findProperty("enable");
		// The enable filter applies only when the field shows used data only and the type has an
		// aliased status property called enable.
		if (prop.isShowUsed() && enableProp instanceof BillStatusProp
				&& StringUtils.isNotBlank(enableProp.getAlias())) {
			qFilters.add(new QFilter("enable", "=", "1"));
		}
		IBaseDataService basedataService = getService(IBaseDataService.class);
		long orgId = getUsedOrgId(prop);

		// Org 0 means no org is known, so no org-scoped filter is added.
		if (orgId != 0L) {

			QFilter baseDataIdsFilter = basedataService.getBaseDataFilter(dt.getName(), orgId);
			qFilters.add(baseDataIdsFilter);
		}
		// The current user id must parse as a long, or this throws NumberFormatException.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		ICorePermissionService permissionService = ((ICorePermissionService) ServiceFactory
				.getService(ICorePermissionService.class));
		QFilter dataRuleFilter = permissionService.getDataRuleForBdProp(userId, appId, getMainEntityType().getName(),
				prop.getName(), "47150e89000000ac");

		if (dataRuleFilter != null) {
			qFilters.add(dataRuleFilter);
		}

		ORM orm = ORM.create();
		int count = orm.count(this.getClass().getName(), dt.getName(), qFilters.toArray(new QFilter[0]));

		return count > 0;
	}

	private long getUsedOrgId(BasedataProp prop) {
		long orgId = 0L;
		if (StringUtils.isNotEmpty(prop.getOrgProp())) {
			// The org field's _id value must be a Long; null leaves orgId at 0.
			Object value = this.getValue(prop.getOrgProp() + "_id");
			if (value != null) {
				orgId = ((Long) value).longValue();
			}
		} else {
			String mainOrg = this.getDataEntityType().getMainOrg();
			orgId = (StringUtils.isNotBlank(mainOrg) ? getMainOrgId(mainOrg) : 0L);
		}
		return orgId;
	}

	private long getMainOrgId(String mainOrg) {
		DynamicObject obj = getDataEntity();
		long orgId = 0L;
		Object orgObj = obj.get(mainOrg);
		if (orgObj == null) {
			return orgId;
		}
		if (orgObj instanceof DynamicObject) {
			// The org key is parsed through its string form, so a key of "100" gives 100; a
			// non-numeric key throws.
			orgId = Long.parseLong(String.valueOf(((DynamicObject) orgObj).getPkValue()));
		} else if (orgObj instanceof Long) {
			orgId = ((Long) orgObj).longValue();
		}
		return orgId;
	}

	/**
	 * 按基础资料的主键类型转换传入的主键值类型
	 */
	private Object convertPKValueType(DynamicObjectType refType, Object pkValue) {
		if (pkValue == null) {
			return pkValue;
		}
		Object pkValue2 = null;
		// Converts only to match the key type: a blank string gives 0L, "123" gives 123L, Integer
		// 5 gives 5L, and a non-string value for a varchar key gives its toString.
		if (pkValue.getClass() == String.class && refType.getPrimaryKey() instanceof LongProp) {
			pkValue2 = StringUtils.isBlank(pkValue) ? 0L : Long.parseLong((String) pkValue);
		} else if (pkValue.getClass() == Integer.class && refType.getPrimaryKey() instanceof LongProp) {
			pkValue2 = Long.parseLong(String.valueOf(pkValue));
		} else if (pkValue.getClass() != String.class && refType.getPrimaryKey() instanceof VarcharProp) {
			pkValue2 = pkValue.toString();
		} else if (pkValue.getClass() == String.class && refType.getPrimaryKey() instanceof VarcharProp) {
			pkValue2 = pkValue;
		} else {
			pkValue2 = pkValue;
		}
		return pkValue2;
	}

	/**
	 * 将旧ID转换为新ID，并且转换父子关系指向为新的ID
	 *
	 * @param entryProp
	 *            分录属性
	 *
	 * @param srcToCurrRows
	 *            原分录和复制后的分录对应关系；Value：[原分录, 复制后的分录]
	 */
	private void copyTreeEntryRowsRelate(EntryProp entryProp, Map<Integer, DynamicObject[]> srcToCurrRows) {

		ITreeEntryType treeEntryType = (ITreeEntryType) entryProp.getItemType();
		IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();
		IDataEntityProperty pidProperty = treeEntryType.getPidProperty();

		Map<Object, DynamicObject> srcRows = new HashMap<>(16);
		Map<Object, DynamicObject> currRows = new HashMap<>(16);

		// 1. 生成主键ID并设置
		int count = srcToCurrRows.size();
		// Tree entries need their primary key before parent links can be rewired, so ids for all
		// copied rows are generated in one batch of size count, as strings or longs to match the
		// key type.
		boolean isStringPk = (pkProperty instanceof VarcharProp);
		String[] stringIds = new String[count];
		long[] longIds = new long[count];
		if (isStringPk) {
			stringIds = DB.genStringIds("", count);
		} else {
			longIds = DB.genGlobalLongIds(count);
		}

		int index = 0;
		for (Map.Entry<Integer, DynamicObject[]> item : srcToCurrRows.entrySet()) {
			DynamicObject[] srcCurrRow = item.getValue();

			DynamicObject srcRow = srcCurrRow[0];
			DynamicObject currRow = srcCurrRow[1];

			srcRows.put(pkProperty.getValueFast(srcRow), srcRow);
			// currRows is keyed by the source row's key, not the copy's, so the second pass can go
			// straight from a source pid to the copied parent row.
			currRows.put(pkProperty.getValueFast(srcRow), currRow);

			// Only one branch of the conditional runs, so index moves by exactly one per row and
			// each copy gets a distinct id from the batch.
			pkProperty.setValueFast(currRow, isStringPk ? stringIds[index++] : longIds[index++]);
		}

		// 2. 修复父子关系指向
		for (Map.Entry<Integer, DynamicObject[]> item : srcToCurrRows.entrySet()) {
			DynamicObject[] srcCurrRow = item.getValue();
			DynamicObject srcRow = srcCurrRow[0];
			DynamicObject currRow = srcCurrRow[1];

			Object srcPid = pidProperty.getValueFast(srcRow);
			// Only parents that are themselves among the copied rows are remapped; any other row
			// keeps whatever pid it already holds.
			if (srcPid != null && srcRows.containsKey(srcPid)) {

				DynamicObject currPRow = currRows.get(srcPid);
				pidProperty.setValueFast(currRow, pkProperty.getValueFast(currPRow));
			}
		}
	}

	private IDataEntityProperty ensureSeqField(DynamicObject entityTemplate) {
		IDataEntityProperty prop = entityTemplate.getDynamicObjectType().getProperty("seq");
		if (prop == null) {
			KDException e = new KDException(new ErrorCode("####", ResManager
					.loadKDString("seq 列不存在", "AbstractFormDataModel_4", "bos-entity-core", new Object[0])));

			// The exception is handed to the trace span for recording, then thrown here so the
			// method exits with it either way.
			try (EntityTraceSpan span = EntityTracer.create("datamodel", "ensureSeqField")) {

				span.addLocaleTag("entityTemplate", entityTemplate);
				span.addLocaleTag("entityType", entityTemplate.getDataEntityType());
				span.throwException(e);
			}
			throw e;
		}
		return prop;
	}

	private int[] getRowIndexs(DynamicObject[] entryRows) {
		if (entryRows == null || entryRows.length <= 0) {
			return new int[0];
		}
		int[] indexs = new int[entryRows.length];
		IDataEntityProperty prop = ensureSeqField(entryRows[0]);
		for (int i = 0; i < entryRows.length; i++) {
			// seq is one-based, so seq 3 maps to index 2. The seq property found on the first row
			// is used for every row.
			indexs[i] = entryRows[i].getInt(prop) - 1;
		}
		return indexs;
	}

	RowDataEntity[] toRowDataEntity(DynamicObject[] entryRows) {
		RowDataEntity[] rows = new RowDataEntity[entryRows.length];
		int i = 0;
		for (DynamicObject row : entryRows) {
			int seq = row.getInt("seq");
			// Converts the one-based seq to a zero-based row index, for example seq 1 to row 0.
			rows[i++] = new RowDataEntity(seq - 1, row);
		}
		return rows;
	}

	/**
	 * 给新行的属性值设置默认值以及按属性次序应用默认值。
	 *
	 *
	 * @param entity
	 *            新行的值
	 * @param rowIndex
	 *            新行所在的行号
	 */
	private void setDefaultValue(DynamicObject entity, int rowIndex) {
		DataEntityPropertyCollection propertyCollection = entity.getDynamicObjectType().getProperties();
		List<PropertySeqItem> items = new ArrayList<>(propertyCollection.size());
		for (IDataEntityProperty property : propertyCollection) {
			// Properties without their own field order get the simple-property order, and the sort
			// then applies defaults in field order.
			int seq = FieldPropSeq.SimpleProp.getValue();
			if (property instanceof IFieldSeq) {
				seq = ((IFieldSeq) property).getFieldSeq();
			}
			items.add(new PropertySeqItem(property, seq));
		}
		PropertySeqItemSort itemSort = new PropertySeqItemSort();
		items.sort(itemSort);
		// 按字段属性顺修设置默认值
		beginInit();
		for (PropertySeqItem propertityItem : items) {
			IDataEntityProperty propEntry = propertityItem.getProperty();
			if (propEntry instanceof IFieldHandle) {
				if (!((IFieldHandle) propEntry).isSysField()) {
					((IFieldHandle) propEntry).applyDefaultValue(this, entity, rowIndex);
				}
			}
		}
		dirtyManager.clearDirty(entity); // 新行默认值不作为MODEL的脏数据
		endInit();
	}
	
	@KSMethod
	public void deleteEntryData(String entryKey) {

		try (EntityTraceSpan span = EntityTracer.create("datamodel", "deleteEntryData")) {

			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
			}
			EntryProp entryProp = (EntryProp) getProperty(entryKey);
			// Delete events fire only outside initialization; cancelling the before-event leaves
			// the entry untouched.
			if (!isInitialized()) {
				BeforeDeleteEntryEventArgs eventArgs = new BeforeDeleteEntryEventArgs(entryProp);
				modelEventProxy.fireBeforeDeleteEntry(eventArgs);
				if (eventArgs.isCancel()) {
					return;
				}
			}
			getRepository().deleteEntryData(entryKey);
			if (!isInitialized()) {
				modelEventProxy.fireAfterDeleteEntry(new AfterDeleteEntryEventArgs(entryProp));
			}
		}
	}

	public int insertEntryRow(String entryKey, int row) {

		try (EntityTraceSpan span = EntityTracer.create("datamodel", "insertEntryRow")) {

			span.addTag("entrykey", entryKey);
			span.addTag("row", String.valueOf(row));
			if (StringUtils.isBlank(entryKey)) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager
						.loadKDString(getMessage(), "AbstractFormDataModel_2", "bos-entity-core", new Object[0]));
				span.throwException(e);
				throw e;
			}

			EntryProp entryProp = (EntryProp) getProperty(entryKey);
			if (entryProp == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager
						.loadKDString(getMessage1(), "AbstractFormDataModel_3", "bos-entity-core", new Object[0]));
				span.addLocaleTag("mainEntityType", getMainEntityType());
				span.addLocaleTag("entryProp", null);
				span.throwException(e);
				throw e;
			}
			int position = row;
            int entryRowCount = getEntryRowCount(entryKey);
			DynamicObject newInsertObj = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());

			// For tree entries inside the current range, the position is recomputed from all rows,
			// but pid still comes from the row at the original index, so the new row becomes that
			// row's child.
			if ((entryProp instanceof ITreeEntryProp) && position >= 0 && position < entryRowCount) {
				DynamicObject[] entryRows = this.getEntryEntity(entryKey, 0, entryRowCount);
				position = TreeEntryProp.getTreeEntryInsertPosition(entryRows, position);

                DynamicObject activeRow = getEntryEntity(entryKey, row);
				newInsertObj.set("pid", activeRow.getPkValue());
			}
			return insertEntryRow(entryProp, position, newInsertObj);
		}
	}

    public int[] batchInsertEntryRow(String entryKey, int row, int rowCount) {

        try (EntityTraceSpan span = EntityTracer.create("datamodel", "batchInsertEntryRow")) {

            span.addTag("entrykey", entryKey);
            if (span.isRealtime()) {
                span.addTag("row", String.valueOf(row));
                span.addTag("rowCount", String.valueOf(rowCount));
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager
                        .loadKDString(getMessage(), "AbstractFormDataModel_2", "bos-entity-core", new Object[0]));
                span.throwException(e);
                throw e;
            }

            EntryProp entryProp = (EntryProp) getProperty(entryKey);
            if (entryProp == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager
                        .loadKDString(getMessage1(), "AbstractFormDataModel_3", "bos-entity-core", new Object[0]));
                span.addLocaleTag("mainEntityType", getMainEntityType());
                span.addLocaleTag("entryProp", null);
                span.throwException(e);
                throw e;
            }
            int position = row;
            DynamicObjectCollection newInsertObjectCol = new DynamicObjectCollection();
            // In a tree entry each new row goes directly after the active row, with the active row
            // as parent; the active row is then marked as a group node.
            if ((entryProp instanceof ITreeEntryProp) && position >= 0 && position < getEntryRowCount(entryKey)) {
                position = position + 1;
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject newInsertObj = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                    DynamicObject activeRow = getEntryEntity(entryKey, row);
                    newInsertObj.set("pid", activeRow.getPkValue());
                    activeRow.set("isGroupNode", Boolean.TRUE);
                    newInsertObjectCol.add(newInsertObj);
                }
            }
            return batchInsertEntryRow(entryProp, position, newInsertObjectCol);
        }
    }

    public int[] batchInsertEntryRow(EntryProp entryProp, int row, DynamicObjectCollection entryRows) {

        try (EntityTraceSpan span = EntityTracer.create("datamodel", "batchInsertEntryRow")) {

            span.addTag("entrykey", entryProp.getName());
            if (span.isRealtime()) {
                span.addTag("row", String.valueOf(row));
                span.addLocaleTag("entryRows", entryRows);
            }
            if (entryRows == null) {
                IllegalArgumentException e = new IllegalArgumentException(
                        ResManager.loadKDString("参数 'entryRows' 不能为空", "AbstractFormDataModel_11",
                                "bos-entity-core", new Object[0]));
                span.throwException(e);
                throw e;
            }

            int position = row;
            int[] positons = new int[entryRows.size()];
            for (int i = 0; i < entryRows.size(); i++) {
                // Rows are taken from the end of the collection while position counts up. With
                // three rows at row 5, entryRows[2] goes to 5, [1] to 6 and [0] to 7, and positons
                // follows that order.
                int addPostions = entryRows.size() - 1 - i;
                initEntrySysFields(entryProp.getName(), (DynamicObject) entryRows.get(addPostions), position);
                DynamicObject[] newInsertObjs = new DynamicObject[1];
                newInsertObjs[0] = (DynamicObject) entryRows.get(addPostions);
                // In this batch path defaults are applied before the row reaches the repository,
                // while the single-row path applies them after insertion.
                setDefaultValue(newInsertObjs[0], position);
                // The row count is read again on each pass because every insert grows the entry;
                // rows at or past the end are appended instead of inserted.
                if (position >= getEntryRowCount(entryProp.getName())) {
                    getRepository().addNewRows(entryProp.getName(), newInsertObjs);
                } else {
                    getRepository().insertEntryRow(entryProp, position, newInsertObjs[0]);
                }
                createDefaultSubEntity(entryProp.getName(), newInsertObjs);
                if (!isInitialized() && newInsertObjs.length > 0) {
                    modelEventProxy.fireAfterAddRow(
                            new AfterAddRowEventArgs(entryProp, toRowDataEntity(newInsertObjs), position));
                    dirtyManager.clearDirty((DynamicObject) entryRows.get(addPostions));
                }
                positons[i] =  position++;
            }
            return positons;
        }
    }
    

    private int insertEntryRow(EntryProp entryProp, int row, DynamicObject entryRow) {

		int cRowCount = getEntryRowCount(entryProp.getName());
		int position = row;
		boolean isInsert = true;
		// A row past the end is clamped to the current count and appended, so the returned
		// position is the index the row really occupies.
		if(position >= cRowCount) {
			position = cRowCount;
			isInsert = false;
		}

		initEntrySysFields(entryProp.getName(), entryRow, position);
		DynamicObject[] newInsertObjs = new DynamicObject[1];
		newInsertObjs[0] = entryRow;
		if(!isInsert) {
			getRepository().addNewRows(entryProp.getName(), newInsertObjs);
		} else {
			getRepository().insertEntryRow(entryProp, position, newInsertObjs[0]);
		}

		setDefaultValue(newInsertObjs[0], position);
		createDefaultSubEntity(entryProp.getName(), newInsertObjs);
		if (!isInitialized() && newInsertObjs.length > 0) {
			modelEventProxy
					.fireAfterAddRow(new AfterAddRowEventArgs(entryProp, toRowDataEntity(newInsertObjs), position));
			dirtyManager.clearDirty(entryRow); // 新行默认值不作为MODEL的脏数据
		}
		return position;
	}

	protected void initEntrySysFields(String entryKey, DynamicObject newInsertObj, int row) {
		if (newInsertObj != null) {
			if (newInsertObj.getDataEntityType() instanceof ITreeEntryType) {
				// Tree rows must carry a key before insertion because children refer to it through
				// pid. A blank string key or a null or 0 long key gets a fresh id; any other
				// non-string key must be a Long.
				IDataEntityProperty entryIdProp = (IDataEntityProperty) newInsertObj.getDataEntityType().getPrimaryKey();
				Object pkValue = newInsertObj.getPkValue();

				if (entryIdProp instanceof VarcharProp) {
					if (StringUtils.isBlank(pkValue)) {
						(
								(IDataEntityProperty) newInsertObj.getDataEntityType().getPrimaryKey())
								.setValueFast(newInsertObj, DB.genStringId(""));
					}
				} else if (pkValue == null || ((Long) pkValue).longValue() == 0L) {
					(
							(IDataEntityProperty) newInsertObj.getDataEntityType().getPrimaryKey())
							.setValueFast(newInsertObj, DB.genGlobalLongId());
				}
			}
			int startRowIndex = 0;
			if (getProperty(entryKey).getClass().equals(EntryProp.class)) {
				this.getDataEntity().getDataEntityState().getEntryStartRowIndex(entryKey);
			}

			IDataEntityProperty dpSeq = ensureSeqField(newInsertObj);
			// seq is one-based: row 0 gets seq 1 and row 4 gets seq 5.
			dpSeq.setValueFast(newInsertObj, startRowIndex + row + 1);
		}
	}
}

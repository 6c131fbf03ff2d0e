package kd.bos.entity.datamodel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.plugin.manager.IPluginManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 表单数据容器基础类
 **/

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {

    private DirtyManager dirtyManager;
    private String appId;
    /**
     * This value is passed into every filter built from base data and referenced bill fields.
     */
    String permissionItem = "47156aff000000ac";
    protected ModelEventProxy modelEventProxy;

    @KSMethod
    public void setItemValueByID(String key, Object id, int row) {
        this.setItemValueByID(key, id, row, -1);
    }

    @KSMethod
    public void setItemValueByID(String key, Object id, int row, List<QFilter> qFilters) {
        this.setItemValueByID(key, id, row, -1, qFilters);
    }

    @KSMethod
    public void setItemValueByID(String key, Object id, int row, int parentRowIndex) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByID", new EntityTraceHint(false))) {
            // Tag strings are built only when the span records in real time.
            if (span.isRealtime()) {
                span.addTag("key", key);
                span.addTag("id", String.valueOf(id));
                span.addTag("row", String.valueOf(row));
                span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
            }
            IDataEntityProperty property = this.getProperty(key);
            BasedataProp basedataProp = this.getBasedataProp(property);
            RefBillProp refBillProp = this.getRefBillProp(property);
            // Fields that are neither base data nor referenced bills are ignored silently here,
            // before any row lookup.
            if (basedataProp == null
                    && refBillProp == null) {
                return;
            }
            DynamicObject entity = this.getRepository().getDataEntityByField(property, row,
                    parentRowIndex);
            this.setItemValueByID(property, entity, id);
        }
    }

    @KSMethod
    public void setItemValueByID(String key, Object id, int row, int parentRowIndex,
                                 List<QFilter> qFilters) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByID", new EntityTraceHint(false))) {
            if (span.isRealtime()) {
                span.addTag("key", key);
                span.addTag("id", String.valueOf(id));
                span.addTag("row", String.valueOf(row));
                span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
                span.addTag("qFilters", String.valueOf(qFilters));
            }
            // No field-type check is made here; the overload called below returns early for other
            // field types.
            IDataEntityProperty property = this.getProperty(key);
            DynamicObject entity = this.getRepository().getDataEntityByField(property, row,
                    parentRowIndex);
            this.setItemValueByID(property, entity, id, qFilters);
        }
    }


    public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity,
                                 Object id) {
        // Approved-data filtering defaults to true for this overload.
        setItemValueByID(property, dataEntity, id, true);
    }

    public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id,
                                 boolean isShowApproved) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByID", new EntityTraceHint(false))) {
            if (span.isRealtime()) {
                span.addTag("prop", property == null ? "null" : property.getName());
                span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
                span.addTag("id", String.valueOf(id));
                span.addTag("isShowApproved", String.valueOf(isShowApproved));
            }
            BasedataProp basedataProp = this.getBasedataProp(property);
            RefBillProp refBillProp = this.getRefBillProp(property);
            if (basedataProp == null
                    && refBillProp == null) {
                return;
            }
            // Filters come from FilterUtil for the field's entity, with permissionItem and
            // isShowApproved. An id those filters reject therefore clears the field.
            if (basedataProp != null) {
                setItemValueByID(property, dataEntity, id,
                        FilterUtil.buildBaseDataF7QFilters(basedataProp, this, this.appId, basedataProp.getBaseEntityId(),
                                new ArrayList<>(), this.permissionItem, isShowApproved));
            } else if (refBillProp != null) {
                setItemValueByID(property, dataEntity, id,
                        FilterUtil.buildRefBillF7QFilters(refBillProp, this, this.appId, refBillProp.getBillEntityId(),
                                new ArrayList<>(), this.permissionItem, isShowApproved));
            }
        }
    }

    public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id,
                                 List<QFilter> qFilters) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByID", new EntityTraceHint(false))) {
            if (span.isRealtime()) {
                span.addTag("prop", property == null ? "null" : property.getName());
                span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
                span.addTag("id", String.valueOf(id));
                span.addTag("qFilters", String.valueOf(qFilters));
            }
            // A null id returns before any event fires and leaves the field's current value
            // unchanged.
            if (id == null) {
                return;
            }
            BasedataProp basedataProp = this.getBasedataProp(property);
            RefBillProp refBillProp = this.getRefBillProp(property);
            if (basedataProp == null
                    && refBillProp == null) {
                return;
            }
            BeforeSetItemValueEventArgs e = new BeforeSetItemValueEventArgs(property, dataEntity, id);
            this.modelEventProxy.fireBeforeSetItemValueByNumber(e);
            // The event's filters are appended to the caller's list in place, so that list must be
            // mutable and will still hold them after this call.
            qFilters.addAll(e.getQFilters());
            if (basedataProp != null) {
                Object newid = id;
                if (property instanceof BasedataProp) {
                    DynamicObjectType dt = (DynamicObjectType) basedataProp.getComplexType(dataEntity);
                    // The id is converted only when its class differs from the primary key type.
                    // For example, the string "1001" against a Long key becomes 1001L.
                    if (dt.getPrimaryKey() != null && id.getClass() != dt.getPrimaryKey().getPropertyType()) {
                        newid = ConvertUtils.convert(id, dt.getPrimaryKey().getPropertyType());
                    }
                    Map<Object, DynamicObject> basedata = null;
                    // With no filters the record is loaded by primary key alone. Otherwise a
                    // primary-key condition is added, so the filters can exclude the record; an
                    // excluded id then clears the field in the else branch below.
                    if (qFilters.isEmpty()) {
                        basedata = this.loadReferenceDataBatch(dt, new Object[]{newid});
                    } else {
                        qFilters.add(new QFilter(dt.getPrimaryKey().getName(), "=", newid));
                        basedata = this.loadReferenceDataBatch(dt, qFilters);
                    }
                    // Only the first loaded record is used, and an empty result sets the field to
                    // null.
                    if (basedata.size() > 0) {
                        this.setValue(basedataProp, dataEntity, basedata.values().iterator().next());
                    } else {
                        this.setValue(basedataProp, dataEntity, null);
                    }
                } else if (property instanceof MulBasedataProp) {
                    BasedataEntityType basedataEntityType =
                            (BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
                    // Splitting the id's string form always yields strings, so checking ids[0]
                    // covers every element. For example, "11,12" becomes {"11","12"}, then
                    // {11L,12L} for a Long key.
                    Object[] ids = id.toString().split(",");
                    Object[] newIds = new Object[ids.length];
                    if (basedataEntityType.getPrimaryKey() != null && ids[0].getClass() != basedataEntityType.getPrimaryKey().getPropertyType()) {
                        for (int i = 0; i < newIds.length; i++) {
                            newIds[i] = ConvertUtils.convert(ids[i], basedataEntityType.getPrimaryKey().getPropertyType());
                        }
                    } else {
                        newIds = ids;
                    }
                    Map<Object, DynamicObject> basedata = null;
                    if (qFilters.isEmpty()) {
                        basedata = this.loadReferenceDataBatch(basedataEntityType, newIds);
                    } else {
                        qFilters.add(new QFilter(basedataEntityType.getPrimaryKey().getName(), "in", newIds));
                        basedata = this.loadReferenceDataBatch(basedataEntityType, qFilters);
                    }
                    if (basedata.size() > 0) {
                        this.setValue(property, dataEntity, basedata);
                    } else {
                        this.setValue(property, dataEntity, null);
                    }
                }
            } else if (refBillProp != null) {
                Object newid = id;
                DynamicObjectType dt = (DynamicObjectType) refBillProp.getComplexType(dataEntity);
                if (dt.getPrimaryKey() != null && id.getClass() != dt.getPrimaryKey().getPropertyType()) {
                    newid = ConvertUtils.convert(id, dt.getPrimaryKey().getPropertyType());
                }
                Map<Object, DynamicObject> billData = null;
                if (qFilters.isEmpty()) {
                    billData = this.loadReferenceDataBatch(dt, new Object[]{newid});
                } else {
                    qFilters.add(new QFilter(dt.getPrimaryKey().getName(), "=", newid));
                    billData = this.loadReferenceDataBatch(dt, qFilters);
                }
                if (billData.size() > 0) {
                    this.setValue(refBillProp, dataEntity, billData.values().iterator().next());
                } else {
                    this.setValue(refBillProp, dataEntity, null);
                }
            }
        }
    }


    /**
     * 增加数据容器监听器
     *
     * @param l
     */
    public void addDataModelListener(IDataModelListener l) {
        // modelEventProxy must be assigned before any listener or plugin manager is added.
        modelEventProxy.addDataModelListener(l);
    }

    /**
     * 增加数据容器变化监听器
     *
     * @param l
     */
    public void addDataModelChangeListener(IDataModelChangeListener l) {
        modelEventProxy.addDataModelChangeListener(l);
    }

    /**
     * 添加插件管理器，允许从外部添加一个插件管理器
     *
     * @param manager
     */
    public void addPluginManager(IPluginManager manager) {
        modelEventProxy.addPluginManager(manager);
    }

    /**
     * The base model keeps no user settings: reads give "" and writes report false.
     */
    public String getCurrUserSetting(String key) {
        return "";
    }

    public boolean setCurrUserSetting(long userID, String key, String setting) {
        return false;
    }

    /**
     * 获取组织信息
     *
     * @param yzjorgId
     * @return
     */
    public Map<String, Object> getOrgbyYzjorgId(String yzjorgId) {
        return null;
    }

    /**
     * 根据组织获取所属主体
     *
     * @param org 组织
     * @return
     */
    public <T> Map<String, Object> getCompanyfromOrg(T org) {
        return null;
    }

    /**
     * 插入多行
     *
     * @param entryKey 分录标识
     * @param row      行索引
     * @param count    插入行数
     */
    public int[] appendEntryRow(String entryKey, int row, int count) {
        try (EntityTraceSpan traceSpan = EntityTracer.create("datamodel", "appendEntryRow")) {
            traceSpan.addTag("entrykey", entryKey);
            if (traceSpan.isRealtime()) {
                traceSpan.addTag("row", String.valueOf(row));
                traceSpan.addTag("count", String.valueOf(count));
            }
            if (StringUtils.isBlank(entryKey)) {
                // The error is recorded on the trace span before it is thrown.
                traceSpan.throwException(getMessage());
                throw new IllegalArgumentException(ResManager.loadKDString(getMessage(),
                        "AbstractFormDataModel_2", "bos-entity-core", new Object[0]));
            } else {
                EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
                if (entryProp == null) {
                    traceSpan.addLocaleTag("mainEntityType", this.getMainEntityType());
                    traceSpan.throwException(getMessage1());
                    throw new IllegalArgumentException(ResManager.loadKDString(getMessage1(),
                            "AbstractFormDataModel_3", "bos-entity-core", new Object[0]));
                } else {
                    int position = row;
                    // A count of 0 adds nothing and returns an empty array. A negative count
                    // throws NegativeArraySizeException here.
                    DynamicObject[] newInsertObj = new DynamicObject[count];
                    for (int i = 0; i < count; i++) {
                        newInsertObj[i] = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                    }
                    // Only a tree entry with a row inside the range uses tree placement. An
                    // out-of-range row falls through to the plain rules below.
                    if (entryProp instanceof ITreeEntryProp && position >= 0 && position < this.getEntryRowCount(entryKey)) {
                        position = TreeEntryProp.getTreeEntryInsertPosition(this.getEntityEntity(entryKey), row);
                        // New rows take the pid of the given row, so they share its parent.
                        Object pid = this.getEntryEntity(entryKey, row).get("pid");
                        for (int i = 0; i < count; i++) {
                            newInsertObj[i].set("pid", pid);
                        }
                    } else {
                        // In a plain entry the rows go after the given row, or at the end when the
                        // row is past the last one. For 5 rows, row 2 and count 3 give positions
                        // 3, 4 and 5; row -1 gives 0.
                        int rowCount = this.getEntryRowCount(entryKey);
                        if (row < rowCount) {
                            position = position + 1;
                        } else {
                            position = rowCount;
                        }
                    }
                    return this.appendEntryRow(entryProp, position, newInsertObj);
                }
            }
        }
    }

    /**
     * 获取分录指定行的下级行索引
     *
     * @param entryKey    分录标识
     * @param row         行索引
     * @param includeSelf 是否包含指定行本身
     * @return 行索引集合
     */
    public int[] getEntryNextRows(String entryKey, int row, boolean includeSelf) {
        try (EntityTraceSpan traceSpan = EntityTracer.create("datamodel", "getEntryNextRows")) {
            if (traceSpan.isRealtime()) {
                traceSpan.addTag("entrykey", entryKey);
                traceSpan.addTag("row", String.valueOf(row));
                traceSpan.addTag("includeSelf", String.valueOf(includeSelf));
            }
            DynamicObjectCollection entryRows = this.getEntityEntity(entryKey);
            return TreeEntryProp.getEntryNextRows(entryRows, row, includeSelf);
        }
    }

    /**
     * 获取分录指定行的下级行数，非树形分录返回该行起的剩余行数
     *
     * @param entryKey 分录标识
     * @param row      行索引
     * @return 行数
     */
    public int getEntryNextRowCount(String entryKey, int row) {
        try (EntityTraceSpan traceSpan = EntityTracer.create("datamodel", "getEntryNextRowCount")) {
            traceSpan.addTag("entrykey", entryKey);
            if (traceSpan.isRealtime()) {
                traceSpan.addTag("row", String.valueOf(row));
            }
            if (StringUtils.isBlank(entryKey)) {
                traceSpan.throwException(getMessage());
                throw new IllegalArgumentException(ResManager.loadKDString(getMessage(),
                        "AbstractFormDataModel_2", "bos-entity-core", new Object[0]));
            } else {
                // A key that is not an entry fails on this cast. A key with no property gives null
                // and takes the plain-entry branch.
                EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
                if (entryProp instanceof ITreeEntryProp) {
                    DynamicObjectCollection entryRows = this.getEntityEntity(entryKey);
                    return TreeEntryProp.getEntryNextRowCount(entryRows, row);
                } else {
                    // A plain entry counts from the row itself to the end. For example, 10 rows
                    // with row 3 give 7. A row past the end gives a negative result.
                    return this.getEntryRowCount(entryKey) - row;
                }
            }
        }
    }

    private int[] appendEntryRow(EntryProp entryProp, int row, DynamicObject[] newInsertObjs) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "insertEntryRow")) {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryProp.getName());
                span.addTag("row", String.valueOf(row));
                span.addTag("newInsertObjs", "DynamicObject[]");
            }
            int cRowCount = this.getEntryRowCount(entryProp.getName());
            boolean isInsert = true;
            int index = row;
            // A row at or past the end turns the call into an append. For example, 5 rows with row
            // 9 give index 5.
            if (row >= cRowCount) {
                index = cRowCount;
                isInsert = false;
            }
            int[] position = new int[newInsertObjs.length];
            for (int i = 0; i < newInsertObjs.length; i++) {
                position[i] = index + i;
                // System fields are filled before the rows reach the repository, while defaults
                // are applied after they are placed.
                initEntrySysFields(entryProp.getName(), newInsertObjs[i], position[i]);
            }
            if (!isInsert) {
                this.getRepository().addNewRows(entryProp.getName(), newInsertObjs);
            } else {
                // Each object is inserted separately at its own consecutive position, so each
                // lands after the previous one. Index 3 with two objects gives positions 3 and 4.
                for (int i = 0; i < newInsertObjs.length; i++) {
                    this.getRepository().appendEntryRows(entryProp, position[i], new DynamicObject[]{newInsertObjs[i]});
                }
            }
            for (int i = 0; i < newInsertObjs.length; i++) {
                this.setDefaultValue(newInsertObjs[i], position[i]);
            }
            this.createDefaultSubEntity(entryProp.getName(), newInsertObjs);

            // Rows added before initialization still raise AfterAddRow. Their dirty flags are then
            // cleared, so the defaults set above do not count as changes.
            if (!isInitialized() && newInsertObjs.length > 0) {
                this.modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(entryProp,
                        toRowDataEntity(newInsertObjs), index, true));
                for (int i = 0; i < newInsertObjs.length; i++) {
                    this.dirtyManager.clearDirty(newInsertObjs[i]);
                }
            }
            return position;
        }
    }


    /**
     * 获取分录字段分页信息
     *
     * @param fieldKey
     * @return
     */
    public EntryInfo getEntryPageInfo(String fieldKey) {
        IDataEntityProperty prop = this.getProperty(fieldKey);
        EntryInfo entryInfo = null;

        // A subentry's paging info lives on the current row of its parent entry. When there is no
        // current row, the default below is used.
        if (prop instanceof SubEntryProp) {
            String parentName = prop.getParent().getName();
            int parentIndex = this.getEntryCurrentRowIndex(parentName);

            if (parentIndex >= 0) {
                DynamicObject parentRow = this.getEntryRowEntity(parentName, parentIndex);
                if (parentRow != null && parentRow.getDataEntityState().getEntryInfos() != null) {
                    entryInfo = (EntryInfo) parentRow.getDataEntityState().getEntryInfos().get(fieldKey);
                }
            }
        } else {
            if (this.getDataEntity().getDataEntityState().getEntryInfos() != null) {
                entryInfo = (EntryInfo) this.getDataEntity().getDataEntityState().getEntryInfos().get(fieldKey);
            }
        }

        // Without stored paging info, all rows are treated as one page. For example, 25 rows give
        // start 0, row count 25 and page size 25.
        if (entryInfo == null) {
            entryInfo = new EntryInfo();
            entryInfo.setStartRowIndex(0);
            int entryRowCount = this.getEntryRowCount(fieldKey);
            entryInfo.setRowCount(entryRowCount);
            entryInfo.setPageSize(entryRowCount);
        }

        return entryInfo;
    }


    /**
     * 指定页面缓存数据有效时长
     *
     * @param timeout
     */
    public void cacheExpireAfter(int timeout) {
        this.getRepository().cacheExpireAfter(timeout);
    }

    /**
     * 针对基础资料多选，根据传入的选中单据编号对查询到的数据进行重新排列
     *
     * @param baseData           解析查询到的基础资料包装类
     * @param baseDataEntityType 设置基础资料的属性值
     * @param numberArr          选中单据的编号数组
     * @param searchKey          单据编号查询套索字段
     */
    private Map<Object, DynamicObject> sortBaseDataBySelectionOrder(Map<Object, DynamicObject> baseData,
                                                                    BasedataEntityType baseDataEntityType, String[] numberArr, String searchKey) {
        // An empty input returns null rather than an empty map.
        if (baseData.size() < 1) {
            return null;
        }
        String numberKey = baseDataEntityType.getSearchNumberKey();
        // A single record, or no key to match on, returns the input map unchanged.
        if (baseData.size() == 1 || (StringUtils.isBlank(numberKey) && StringUtils.isBlank(searchKey))) {
            return baseData;
        }
        Map<String, DynamicObject> transferData = new HashMap<>(16);

        List<String> list = Arrays.asList(numberArr);
        for (DynamicObject dynamicObject : baseData.values()) {
            // A record is keyed by its searchKey value when that value is among the selected
            // numbers. Otherwise it is keyed by its number key.
            String searchKeyId = dynamicObject.getString(searchKey);
            if (!list.contains(searchKeyId)) {
                searchKeyId = dynamicObject.getString(numberKey);
            }
            transferData.put(searchKeyId, dynamicObject);
        }

        Map<Object, DynamicObject> sortedBaseData = new LinkedHashMap<>(16);
        // Matched records follow numberArr order, and unmatched ones follow in their original
        // order. For example, ["B","A"] with A, B, C gives B, A, C.
        for (String id : numberArr) {
            if (transferData.containsKey(id)) {
                DynamicObject remove = transferData.remove(id);
                sortedBaseData.put(remove.getPkValue(), remove);
            }
        }
        for (DynamicObject data : transferData.values()) {
            sortedBaseData.put(data.getPkValue(), data);
        }
        return sortedBaseData;
    }

    /**
     * 针对基础资料多选，根据传入的选中单据编号对查询到的数据进行重新排列
     *
     * @param baseData           解析查询到的基础资料包装类
     * @param baseDataEntityType 设置基础资料的属性值
     * @param number             选中单据的编号集合，支持英文逗号、英文分号或者中文分号分隔
     */
    @Deprecated
    public Map<Object, DynamicObject> sortBaseDataBySelectionOrder(Map<Object, DynamicObject> baseData,
                                                                   BasedataEntityType baseDataEntityType, String number) {
        Map<String, DynamicObject> transferData = new HashMap<>(16);
        String numberKey = baseDataEntityType.getNumberProperty();
        // For a base data type whose master id type is 2, the number is read through the master id
        // property. This gives a dotted path of the form masterid name, then ".", then the
        // referenced number property.
        if (StringUtils.isNotBlank(baseDataEntityType.getMasteridPropName()) && baseDataEntityType.getMasteridType() == 2) {
            IDataEntityProperty masteridProp = baseDataEntityType.findProperty(baseDataEntityType.getMasteridPropName());
            RefEntityType refDBType2 = (RefEntityType) ((MasterBasedataProp) masteridProp).getComplexType();
            numberKey = String.format("%s.%s", baseDataEntityType.getMasteridPropName(), refDBType2.getNumberProperty());
        }
        // Without a number key, the input is returned unchanged and unsorted.
        if (StringUtils.isBlank(numberKey)) {
            return baseData;
        }
        for (DynamicObject dynamicObject : baseData.values()) {
            String numberId = dynamicObject.getString(numberKey);
            transferData.put(numberId, dynamicObject);
        }
        Map<Object, DynamicObject> sortedBaseData = new LinkedHashMap<>(16);
        // Records whose number is not listed are dropped. For example, "B;A" with A, B, C gives B,
        // A only.
        for (String id : number.split(",|;|\uff1b")) {
            if (transferData.containsKey(id)) {
                sortedBaseData.put(transferData.get(id).getPkValue(), transferData.get(id));
            }
        }
        return sortedBaseData;
    }
}

package kd.bos.entity.datamodel;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.utils.ObjectCheckUtil;
import kd.sdk.annotation.SdkPublic;
import org.apache.commons.lang.ArrayUtils;

/**
 * 表单数据模型抽象类。
 * <p>
 * <p>
 * 该类为FormDataModel，DynamicFormDataModel提供数据操作实现方法.
 * </p>
 *
 * @see kd.bos.entity.datamodel.FormDataModel
 * @see kd.bos.entity.datamodel.DynamicFormDataModel
 * @see kd.bos.entity.datamodel.IDataModel
 * @see kd.bos.entity.datamodel.runtime.ICardDataModel
 */
@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
    private static Log log = LogFactory.getLog(AbstractFormDataModel.class);

    /**
     * attachmentservice
     */
    private IAttachmentService iAttachmentService = null;

    /**
     * 脏数据管理实例。
     */
    private DirtyManager dirtyManager;

    /**
     * 单据体行数超 20w 日志标记
     */
    private boolean entryRowExceedLogFlag = false;

    /**
     * 模型的数据是否有变更。
     */
    private boolean cacheIsDirty = false;

    /**
     * 模型事件代理。
     */
    protected ModelEventProxy modelEventProxy;

    //endregion

    //region 数据的赋值操作。

    /**
     * 批量插入行。
     *
     * @param entryKey 单据体标识
     * @param values   用于插行的数据。
     * @return 创建返回的行索引。
     */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {

        // The trace span is closed by try-with-resources on every exit, including the two argument
        // errors thrown below.
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "batchCreateNewEntryRow")) {
            span.addTag("entrykey", entryKey);
            if(span.isRealtime()) {
                span.addTag("value", (values == null ? "null" : "TableValueSetter"));
            }
            // A blank key is rejected before any lookup. The exception is recorded on the span
            // first, so the trace carries it as well as the caller.
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage(), "AbstractFormDataModel_2", "bos-entity-core"));
                span.throwException(e);
                throw e;
            }

            // The key must name an entry property. A key that finds nothing gets the localized
            // error below, with the entity type attached to the span.
            EntryProp prop = (EntryProp) this.getProperty(entryKey);
            if (prop == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage1(),
                        "AbstractFormDataModel_3", "bos-entity-core"));
                span.addLocaleTag("mainEntityType", getMainEntityType());
                span.addLocaleTag("entryProp", prop);
                span.throwException(e);
                throw e;
            }

            // The cache is flagged before rows are built, so it is marked dirty even when values
            // is null or empty and no row is created.
            this.cacheIsDirty = true;
            DynamicObject[] entryRows = this.createEntryRows(entryKey, values);

            // 模型未初始化时插行：触发插行事件后清除新行的脏标记。
            if (!this.isInitialized() && entryRows.length > 0) {
                // Before the model is initialized, listeners still see the new rows. Their dirty
                // flags are then cleared, so the dirty manager does not report rows added during
                // loading as modified.
                this.modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(prop, this.toRowDataEntity(entryRows)));
                for (DynamicObject entryRow : entryRows) {
                    this.dirtyManager.clearDirty(entryRow);
                }
            }

            // Indexes are returned in creation order. When no rows were created the array is
            // empty.
            return this.getRowIndexs(entryRows);
        }
    }

    /**
     * Creates the default rows of every sub-entry for each new parent row. Each parent is made
     * current in turn, and the caller's current row is restored at the end.
     */
    private void createDefaultSubEntity(String entryKey, DynamicObject[] entryRows){
        if (entryRows == null || entryRows.length <= 0) {
            return;
        }
        int oldIndex = this.getEntryCurrentRowIndex(entryKey);
        DynamicObjectType dt = entryRows[0].getDynamicObjectType();
        DynamicProperty dp = (DynamicProperty) dt.getProperty("seq");
        List<ICollectionProperty> subEntryProps = dt.getProperties().getCollectionProperties(false);
        for (ICollectionProperty p1 : subEntryProps) {
            if (!(p1 instanceof SubEntryProp)) {
                continue;
            }
            SubEntryProp p =(SubEntryProp)p1;
            for (int i = 0; i < entryRows.length; ++i) {
                // seq is 1-based and the row index is 0-based, so seq 3 makes row 2 current.
                setEntryCurrentRowIndex(entryKey, (Integer) dp.getValue(entryRows[i]) - 1);
                DynamicObject temp = new DynamicObject(p.getDynamicCollectionItemPropertyType());
                // startZero makes system-field numbering start at 0 instead of at the entry's
                // current row count.
                this.createEntryEntity(p.getName(), temp, p.getDefaultRows(), true);
            }
        }
        setEntryCurrentRowIndex(entryKey, oldIndex);
    }

    /**
     * 插入新行。
     *
     * @param entryKey 单据体标识。
     * @param values   用于插入的数据格式。
     * @return 插行返回插行索引。
     */
    private DynamicObject[] createEntryRows(String entryKey, TableValueSetter values) {

        // 值为空的时候不创建新行。
        if (values == null || values.getCount() == 0) {
            return new DynamicObject[0];
        }

        EntryProp prop = (EntryProp) this.getMainEntityType().findProperty(entryKey);
        DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();

        // 基础资料字段 数组。用于判断是否是基础资料字段。
        Set<String> allBaseFields = new HashSet(16);

        // 收集复杂属性（基础资料）的字段名。
        List<IComplexProperty>  props = dt.getProperties().getComplexProperties(false);
        // Complex-property names are collected so that a supplied value for one of them is written
        // to its "<name>_id" companion. For example, "material" = 1001 sets material_id to 1001,
        // and fillReferenceData then fills in the referenced data.
        for (IComplexProperty p : props) {
            allBaseFields.add(p.getName());
        }

        // Values are written after defaults and default sub-entry rows are in place. Row i of the
        // setter goes to new row i, so supplied values override defaults.
        DynamicObject[] dataEntities = this.createEntryEntity(entryKey, new DynamicObject(dt), values.getCount());
        createDefaultSubEntity(entryKey, dataEntities);
        for (int i = 0; i < dataEntities.length; i++) {
            for (String fld : values.getFields()) {
                DynamicObject entity = dataEntities[i];
                // 如果是基础资料字段，就把这个字段变成父标识的赋值。
                if (allBaseFields.contains(fld)) {
                    entity.set(fld + "_id", values.get(fld, i));
                } else {
                    entity.set(fld, values.get(fld, i));
                }
            }
        }

        // 填充基础资料的NAME值
        if (dataEntities.length > 0) {
            this.fillReferenceData(dataEntities, dt);
        }
        return dataEntities;

    }

    /**
     * 插入新行。
     *
     * @param entryKey       单据体标识。
     * @param entityTemplate 插行实体类型。
     * @param rowCount       插入行的行数。
     * @return 插行返回插行索引。
     */
    private DynamicObject[] createEntryRows(String entryKey, DynamicObject entityTemplate, int rowCount) {
        DynamicObject[] dataEntities = this.createEntryEntity(entryKey, entityTemplate, rowCount);
        createDefaultSubEntity(entryKey, dataEntities);
        return dataEntities;
    }

    /**
     * 创建单据体实体
     *
     * @param entryKey
     * @param entityTemplate 实体类型。
     * @param rowCount       创建的行数。
     * @return
     */
    private DynamicObject[] createEntryEntity(String entryKey, DynamicObject entityTemplate, int rowCount) {
        return createEntryEntity(entryKey, entityTemplate, rowCount, false);
    }

    /**
     * 创建单据体实体
     *
     * @param entryKey
     * @param entityTemplate 实体类型。
     * @param rowCount       创建的行数。
     * @return
     */
    private DynamicObject[] createEntryEntity(String entryKey, DynamicObject entityTemplate, int rowCount, boolean startZero) {

        // A zero or negative count returns an empty array and leaves the repository unchanged.
        if (rowCount <= 0) {
            return new DynamicObject[0];
        }

        DynamicObject[] dataEntities = new DynamicObject[rowCount];

        // 当前列表中已经存在的行数值。
        int start = 0;
        if (!startZero) {
            start = this.getEntryRowCount(entryKey);
        }

        // 以模板作为第一行，其他行基于第一行克隆生成。
        DynamicObject first = entityTemplate;


        // 日志输出单据体数据量超过 200000 的时候此单据体的 key。
        if (!this.entryRowExceedLogFlag && (start + rowCount > 200000)) {
            this.entryRowExceedLogFlag = true;
            // 记录这些单据体的模型信息。
            log.warn("FormDataModel.createEntryEntity row>20w. entryKey:{}.{} start:{} rowCount:{}",
                    this.getMainEntityType().getName(), entryKey, start, rowCount);
        }
        // 初始化系统字段。
        this.initEntrySysFields(entryKey, first, start);
        this.getRepository().addNewRows(entryKey, new DynamicObject[]{first});
        this.setDefaultValue(first, start);


        // 给第一位补充一行，后面的创建会基于第一行。
        dataEntities[0] = first;

        // 标记当前表单模型缓存中的数据发生变更。
        this.cacheIsDirty = true;

        for (int i = start + 1; i < start + rowCount; i++) {
            // Each clone gets its own system fields for index i and goes into slot i - start. With
            // start 5 and rowCount 3, the clones for i = 6 and 7 fill slots 1 and 2.
            DynamicObject newObj = (DynamicObject) OrmUtils.clone(first, false, true);
            this.initEntrySysFields(entryKey, newObj, i);
            dataEntities[i - start] = newObj;
        }
        // 将首行之外的新行加入缓存。
        DynamicObject[] cacheItmes = (DynamicObject[]) ArrayUtils.subarray(dataEntities, 1, dataEntities.length);
        if (cacheItmes.length > 0) {
            this.getRepository().addNewRows(entryKey, cacheItmes);
        }
        return dataEntities;
    }

    //endregion

    //region 表单复制功能

    /**
     * 复制单据体。
     *
     * @param entity          单据体实体。
     * @param srcObj          源对象。
     * @param currObj         目标对象。
     * @param rowIndex        行索引。
     * @param isCopyLinkEntry 是否复制关联单据体。
     */
    protected void copyEntityData(EntityType entity, DynamicObject srcObj, DynamicObject currObj, int rowIndex, boolean isCopyLinkEntry) {
        // Empty rows are never copied, and the copyable result is discarded.
        this.copyEntityData(entity, srcObj, currObj, rowIndex, isCopyLinkEntry, false);
    }

    /**
     * 复制单据体。
     *
     * @param entity          单据体实体。
     * @param srcObj          源对象。
     * @param currObj         目标对象。
     * @param isCopyEmptyRow  是否复制空行。
     * @param isCopyLinkEntry 是否复制关联单据体。
     */
    protected boolean copyEntityData(EntityType entity, DynamicObject srcObj, DynamicObject currObj, int rowIndex,
                                     boolean isCopyLinkEntry, boolean isCopyEmptyRow) {

        boolean isCanCopySonEntityRow = false;
        boolean isCanCopyCurrentEntityRow = false;
        String pkFieldName = entity.getPrimaryKey().getName();
        Map<String, IDataEntityProperty> entityFields = entity.getFields();

        List<IDataEntityProperty> itemProps = new ArrayList<IDataEntityProperty>();
        for (IDataEntityProperty property : entityFields.values()) {

            // 先处理值类型字段，辅助资料类型字段随后处理
            if (fieldCanCopy(pkFieldName, property, srcObj)) {
                if (property instanceof ItemClassProp || property instanceof FlexProp) {
                    itemProps.add(property);
                    continue;
                }


                if (this.copyFieldValue(property, srcObj, currObj, rowIndex)) {
                    isCanCopyCurrentEntityRow = true;
                }
            } else if (property instanceof IFieldHandle) {
                // 不可复制的字段重新应用默认值
                IFieldHandle iFieldHandle = (IFieldHandle) property;
                iFieldHandle.applyDefaultValue(this, currObj, rowIndex);
            }
        }

        // 再处理辅助资料类型字段值
        for (IDataEntityProperty itemproperty : itemProps) {
            if (this.copyFieldValue(itemproperty, srcObj, currObj, rowIndex)) {
                isCanCopyCurrentEntityRow = true;
            }
        }

        // 复制下级子单据体。
        for (IDataEntityProperty property : entity.getProperties()) {
            if (property instanceof EntryProp) {
                if (property instanceof LinkEntryProp && !isCopyLinkEntry) {
                    continue;
                }
                isCanCopySonEntityRow = this.copyEntryRows((EntryProp) property, srcObj, currObj, isCopyLinkEntry, isCopyEmptyRow);
            }
        }
        // A row counts as copyable if any own field had a value, if nested rows were kept, or if
        // empty rows are requested.
        return isCanCopyCurrentEntityRow || isCanCopySonEntityRow || isCopyEmptyRow;
    }

    /**
     * 复制单据体行
     *
     * @param entryProp       单据体属性
     * @param srcObj          源数据对象
     * @param currObj         当前数据对象
     * @param isCopyEmptyRow  是否复制空行。
     * @param isCopyLinkEntry 是否复制关联单据体。
     */
    private boolean copyEntryRows(EntryProp entryProp, DynamicObject srcObj, DynamicObject currObj, boolean isCopyLinkEntry,
                                  boolean isCopyEmptyRow) {

        boolean isCanCopyEntityRows = false;

        // 获得源对象和当前对象的分录集合。
        DynamicObjectCollection srcEntryRows = (DynamicObjectCollection) entryProp.getValueFast(srcObj);
        DynamicObjectCollection currentEntryRows = (DynamicObjectCollection) entryProp.getValueFast(currObj);

        Map<Object, Object[]> canCopySrcRows = new HashMap<>();
        Map<Integer, DynamicObject[]> srcToCurrRows = new HashMap<>();
        // The target collection is emptied first and rebuilt from the source rows in order.
        currentEntryRows.clear();


        int row = 0;
        for (DynamicObject srcEntryRow : srcEntryRows) {

            DynamicObject currentEntryRow = new DynamicObject((EntityType) entryProp.getItemType());
            IDataEntityProperty dpSeq = currentEntryRow.getDynamicObjectType().getProperty("seq");
            // row counts only kept rows, so seq stays contiguous. If source row 1 is dropped as
            // empty, source row 2 gets seq 1.
            dpSeq.setValueFast(currentEntryRow, row + 1);

            currentEntryRows.add(currentEntryRow);

            // Makes this row current, so setValue by row index and nested entry copies act on it.
            this.setEntryCurrentRowIndex(entryProp.getName(), row);

            // 复制单据体行实体类型
            boolean isCanCopyCurrentEntityRow = this.copyEntityData((EntityType) entryProp.getItemType(), srcEntryRow, currentEntryRow, row,
                    isCopyLinkEntry, isCopyEmptyRow);

            // Tree entries copied without empty rows keep every row for now and record, by primary
            // key, whether the row had values. Which rows to drop is decided afterwards, because
            // an empty row with a non-empty descendant must stay.
            if ((entryProp instanceof ITreeEntryProp) && !isCopyEmptyRow) {
                IDataEntityType treeEntryType = entryProp.getItemType();
                IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();
                Object[] canCopySrcRowResult = new Object[2];
                canCopySrcRowResult[0] = srcEntryRow;
                canCopySrcRowResult[1] = isCanCopyCurrentEntityRow;
                canCopySrcRows.put(pkProperty.getValueFast(srcEntryRow), canCopySrcRowResult);

            }

            // 如果当前行,上的数据,没有一个字段有值, 贴的时候就不在模型上创建新行了
            else if (!isCanCopyCurrentEntityRow) {
                currentEntryRows.remove(currentEntryRow);
                continue;
            } else {
                if (!isCanCopyEntityRows) {
                    isCanCopyEntityRows = true;
                }
            }

            // 设置整行不变
            currentEntryRow.getDataEntityState().setBizChangeFlags(currentEntryRow.getDataEntityState().getDirtyFlags());

            DynamicObject[] srcCurrRow = new DynamicObject[2];
            srcCurrRow[0] = srcEntryRow;
            srcCurrRow[1] = currentEntryRow;
            // For tree entries without empty-row copying, every row is kept here, so the key
            // equals the source position. treeEntryEmptyRowsHandle relies on this.
            srcToCurrRows.put(row, srcCurrRow);
            row++;
        }

        if (entryProp instanceof ITreeEntryProp) {

            if (!isCopyEmptyRow) {
                treeEntryEmptyRowsHandle(entryProp, srcEntryRows, currentEntryRows, canCopySrcRows, srcToCurrRows);
            }
            copyTreeEntryRowsRelate(entryProp, srcToCurrRows);


        }
        return isCanCopyEntityRows;
    }


    //根据分录拷贝过来的结果进行修订
    private void treeEntryEmptyRowsHandle(EntryProp entryProp,
                                          DynamicObjectCollection srcEntryRows, DynamicObjectCollection currentEntryRows,
                                          Map<Object, Object[]> canCopySrcRows,
                                          Map<Integer, DynamicObject[]> srcToCurrRows) {

        // Collects the primary keys to keep: rows with values, plus the ancestors found for them.
        Map<Object, Boolean> resultMap = new HashMap<>();
        IDataEntityType treeEntryType = entryProp.getItemType();
        IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();


        for (DynamicObject srcEntryRow : srcEntryRows) {

            getTreeEntryCanCopyEntityRow(resultMap, canCopySrcRows, treeEntryType, srcEntryRow);
        }
        //已经全拷贝了
        if (resultMap != null && srcEntryRows != null && srcEntryRows.size() == resultMap.size()) {
            return;
        }
        int row = 0;
        for (int i = 0; i < srcEntryRows.size(); i++) {

            DynamicObject srcEntryRow = (DynamicObject) srcEntryRows.get(i);
            Object pkId = pkProperty.getValueFast(srcEntryRow);
            DynamicObject currentEntryRow = srcToCurrRows.get(i)[1];

            // 如果当前行数据为空
            if (!resultMap.containsKey(pkId)) {
                // Dropped rows leave both the map and the collection. Kept rows get seq renumbered
                // from 1.
                srcToCurrRows.remove(i);
                currentEntryRows.remove(currentEntryRow);
            } else {
                IDataEntityProperty dpSeq = currentEntryRow.getDynamicObjectType().getProperty("seq");
                dpSeq.setValueFast(currentEntryRow, row + 1);

                this.setEntryCurrentRowIndex(entryProp.getName(), row);
                row++;
            }

        }

    }

    private void getTreeEntryCanCopyEntityRow(Map<Object, Boolean> resultMap,
                                              Map<Object, Object[]> canCopySrcRowsFlag,
                                              IDataEntityType treeEntryType,
                                              DynamicObject srcEntryRow
    ) {

        IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();

        Object pkId = pkProperty.getValueFast(srcEntryRow);
        Object[] pkResult = canCopySrcRowsFlag.get(pkId);

        // A row without values is not added here, but it can still be added later as an ancestor
        // of a row with values.
        if (!(Boolean) pkResult[1]) {
            return;
        }

        // putIfAbsent leaves a key already added as an ancestor unchanged.
        resultMap.putIfAbsent(pkId, true);
        getTreeEntryPRow(resultMap, canCopySrcRowsFlag, treeEntryType, srcEntryRow);


    }

    private void getTreeEntryPRow(Map<Object, Boolean> resultMap,
                                  Map<Object, Object[]> canCopySrcRowsFlag,
                                  IDataEntityType treeEntryType,
                                  DynamicObject srcEntryRow) {


        // Walks up the parent-id chain. It stops when a parent id matches none of the recorded
        // source rows.
        IDataEntityProperty pidProperty = ((ITreeEntryType) treeEntryType).getPidProperty();

        Object srcPid = pidProperty.getValueFast(srcEntryRow);
        DynamicObject pSrcRow = canCopySrcRowsFlag.get(srcPid) == null ? null : (DynamicObject) canCopySrcRowsFlag.get(srcPid)[0];
        if (pSrcRow == null) {
            return;
        }

        boolean result = resultMap.get(pSrcRow) != null && resultMap.get(pSrcRow);
        if (result) {
            return;
        } else {
            resultMap.putIfAbsent(srcPid, true);
            getTreeEntryPRow(resultMap, canCopySrcRowsFlag, treeEntryType, pSrcRow);
        }

    }

    /**
     * field是否可以复制
     *
     * @param pkFieldName
     * @param field
     * @return
     */
    private boolean fieldCanCopy(String pkFieldName, IDataEntityProperty field, DynamicObject srcObj) {

        // The primary key is never copied. Its name is compared ignoring case.
        if (field.getName().equalsIgnoreCase(pkFieldName)) {
            return false;
        }

        // 判断是否是系统字段。
        if (field instanceof IFieldHandle) {
            IFieldHandle fld = (IFieldHandle) field;
            if (fld.isSysField()) {
                return false;
            }
            if (!fld.isCopyable()) {
                return false;
            }
        }

        //脱敏管控逻辑
        if (PrivacyCenterUtils.isDesensitizeField(field, Lang.get().toString(), "FORM", srcObj)) {
            return false;
        }

        return true;
    }

    /**
     * 随机数生成器
     *
     * @return Random
     */
    private static Random randomInstance() {

        try {
            // NativePRNGNonBlocking is not available on every JRE. When it is missing, the lookup
            // failure is rethrown as a KDException.
            return SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException e) {
            throw new KDException(e, new ErrorCode("NoSuchAlgorithmException", "bos-entity-core"));
        }
    }

    /**
     * 复制源实体字段的值到当前实体字段
     *
     * @param field
     * @param oldObj
     * @param newObj
     * @param rowIndex
     * @return field值是否不为空
     */
    private boolean copyFieldValue(IDataEntityProperty field, DynamicObject oldObj, DynamicObject newObj, int rowIndex) {

        boolean isCanCopyCurrentEntityRow = false;
        Object fieldValue = field.getValueFast(oldObj);
        Object newFieldValue = null;
        newFieldValue = fieldValue;
        if (field instanceof MulBasedataProp) {

            MulBasedataProp mulBaseDataField = (MulBasedataProp) field;
            DynamicObjectCollection oldDynObjColl = (DynamicObjectCollection) mulBaseDataField.getValueFast(oldObj);
            DynamicObjectCollection newDynObjColl = (DynamicObjectCollection) mulBaseDataField.getValueFast(newObj);
            // The target collection is cleared only when the source has entries. An empty source
            // leaves the target's existing entries in place.
            if (!oldDynObjColl.isEmpty()) {
                newDynObjColl.clear();
            }

            // 记录需要复制的附件。
            List<DynamicObject> copyAttFiledList = new ArrayList<>(10);
            // 处理附件字段。
            boolean isAttachmentProp = field instanceof IAttachmentProp;
            // Attachment fields are copied by the attachment service for this page. They always
            // report the row as having a value, even when there are no attachments.
            if (isAttachmentProp) {
                getAttachmentService().copyAttachmentField(oldDynObjColl, newDynObjColl, this.getPageId());
                return true;
            }
            // 逐行做原始数据的拷贝到新数据中。
            int count = oldDynObjColl.size();
            for (int i = 0; i < count; i++) {
                DynamicObject oldDynObj = (DynamicObject) oldDynObjColl.get(i);
                log.info("before OrmUtils.clone1" + System.currentTimeMillis());
                // Each entry is cloned and marked dirty before being added to the target
                // collection.
                DynamicObject copyDynObj = (DynamicObject) OrmUtils.clone(oldDynObj, false, true);
                log.info("aftere OrmUtils.clone1" + System.currentTimeMillis());
                copyDynObj.getDataEntityState().setDirty(true);
                newDynObjColl.add(copyDynObj);
            }
            // 如果有复制附件字段的话，需要处理数据库 落库信息。
            if (!copyAttFiledList.isEmpty()) {
                log.info("before ORM.create().save ," + System.currentTimeMillis());
                // 保存数据到数据库。
                DynamicObject[] copyAttFileds = copyAttFiledList.toArray(new DynamicObject[copyAttFiledList.size()]);
                ORM.create().save(copyAttFileds);
                log.info("after ORM.create().save ," + System.currentTimeMillis());
            }

            if (count > 0) {
                return true;
            }
            return false;
        } else if (field instanceof BasedataProp) {

            // A null basedata value is still written explicitly, but it does not count as a value.
            if (newFieldValue == null) {
                this.setValue(field.getName(), null, rowIndex);
                return false;
            } else {

                this.setValue(field.getName(), newFieldValue, rowIndex);
                // 单据体中的修改人字段不计入行是否有值
                if (EntryType.class.equals(field.getParent().getClass()) && field instanceof ModifierProp) {
                    return false;
                }
                isCanCopyCurrentEntityRow = true;
            }

        } else if (field instanceof ComboProp) {
            oldObj.get(field.getName());

        } else if (field instanceof LargeTextProp) {

            // The main text is always written. The "_Tag" companion is copied only when both
            // source and target hold a non-null tag; otherwise false is returned even if the text
            // was copied.
            this.setValue(field.getName(), newFieldValue, rowIndex);
            String tagKey = field.getName() + "_Tag";
            if (oldObj.get(tagKey) != null && newObj.get(tagKey) != null) {
                this.setValue(tagKey, oldObj.get(tagKey), rowIndex);
            } else {
                return false;
            }
            return true;
        }


        // Values that ObjectCheckUtil treats as defaults do not count. Modify-date fields in exact
        // EntryType rows are excluded, like modifier fields.
        if (!ObjectCheckUtil.isDefaultValue(fieldValue)
                && !(EntryType.class.equals(field.getParent().getClass()) && field instanceof ModifyDateProp)) {
            isCanCopyCurrentEntityRow = true;
        }
        this.setValue(field.getName(), newFieldValue, rowIndex);

        return isCanCopyCurrentEntityRow;
    }


    private IAttachmentService getAttachmentService() {
        // Looked up once on first use and reused by this model instance.
        if (iAttachmentService == null) {
            iAttachmentService = (IAttachmentService) ServiceFactory.getService(IAttachmentService.class);
        }
        return iAttachmentService;
    }

}

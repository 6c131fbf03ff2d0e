package kd.bos.entity.datamodel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropChangedContainer;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.TotalEntriesEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.script.annotations.KSMethod;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {

    protected DynamicObject dataEntity;
    protected ModelEventProxy modelEventProxy;
    private PropChangedContainer propChangedContainer;

    @KSMethod
    public void setEntryRowTop(String entryKey, int[] rowIndexs) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "setEntryRowTop")) {
            // Tags are built only for realtime spans, so the row list is joined only when it will
            // be recorded.
            if(span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("rowIndex", "[" + StringUtils.join(rowIndexs, ",") + "]");
            }
            //校验单据体是否存在
            EntryProp entryProp = getEntryProp(entryKey);

            //如果是树形单据体，获取子孙节点
            List<Integer> steps = new ArrayList<>(rowIndexs.length);
            int[] allRowIndexs = rowIndexs;
            if (entryProp instanceof ITreeEntryProp) {
                DynamicObjectCollection entryRows = getEntityEntity(entryKey);
                allRowIndexs = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryRows, rowIndexs);

                List<Integer> allRowIndexList = new ArrayList<>(allRowIndexs.length);
                for (int i = 0; i < allRowIndexs.length; ++i)
                    allRowIndexList.add(allRowIndexs[i]);

                for (int i = 0; i < rowIndexs.length; ++i) {
                    // Steps hold how far each selected row moves up: its old index minus its
                    // position in the expanded list. Example: row 3 with children 4 and 5 gives
                    // [3,4,5], so row 3 lands at 0 and its step is 3. For a non-tree entry, steps
                    // stay empty.
                    int position = allRowIndexList.indexOf(rowIndexs[i]);
                    if (position > -1)
                        steps.add(rowIndexs[i] - position);
                }
            }

            //get...move..delete...insert
            List<DynamicObject> moveEntry = new ArrayList<>(allRowIndexs.length);
            // Rows are fetched before deleting because deletion shifts the indexes of later rows.
            for (int rowIndex : allRowIndexs) {
                moveEntry.add(getRepository().getEntryRow(entryKey, rowIndex));
            }
            getRepository().deleteEntryRows(entryKey, allRowIndexs);

            // Inserting each row at index 0 puts the last one inserted first, so the reversal
            // keeps the original order. Example: A,B,C is reversed to C,B,A and inserted as C,
            // then B, then A, ending as A,B,C at the top.
            Collections.reverse(moveEntry);
            for (DynamicObject entry : moveEntry) {
                getRepository().insertEntryRow(entryProp, 0, entry);
            }

            //触发单据体置顶后事件
            if (!isInitialized()) {
                // The event carries the caller's indexes, not the indexes expanded with tree
                // children. It is only fired when isInitialized() returns false.
                AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs((EntryProp) getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
                afterMoveEntryEventArgs.setSteps(steps);
                modelEventProxy.fireAfterSetEntryTop(afterMoveEntryEventArgs);
            }
        }
    }

    @KSMethod
    public void setEntryRowBottom(String entryKey, int[] rowIndexs) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "setEntryRowBottom")) {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("rowIndex", "[" + StringUtils.join(rowIndexs, ",") + "]");
            }
            //校验单据体是否存在
            EntryProp entryProp = getEntryProp(entryKey);
            // The count is read before deletion; both the new seq values and the steps depend on
            // it.
            int entryRowCount = getRepository().getEntryRowCount(entryKey);

            //get...setseq...delete...insert
            List<DynamicObject> moveEntry = new ArrayList<>(rowIndexs.length);
            List<Integer> steps = new ArrayList<>(rowIndexs.length);
            int[] allRowIndexs = rowIndexs;

            //如果是树形单据体，获取子孙节点
            if (entryProp instanceof ITreeEntryProp) {
                DynamicObjectCollection entryRows = getEntityEntity(entryKey);
                allRowIndexs = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryRows, rowIndexs);

                List<Integer> allRowIndexList = new ArrayList<>(allRowIndexs.length);
                for (int i = 0; i < allRowIndexs.length; ++i)
                    allRowIndexList.add(allRowIndexs[i]);

                for (int i = 0; i < rowIndexs.length; ++i) {
                    int position = allRowIndexList.indexOf(rowIndexs[i]);
                    if (position > -1)
                        steps.add(entryRowCount - allRowIndexs.length + position - rowIndexs[i]);
                }
            }

            for (int i = 0; i < allRowIndexs.length; i++) {
                DynamicObject entryRow = getRepository().getEntryRow(entryKey, allRowIndexs[i]);
                IDataEntityProperty seqField = ensureSeqField(entryRow);
                // The moved rows take the last seq values. Example: 10 rows, moving 3 gives seq 8,
                // 9 and 10.
                seqField.setValueFast(entryRow, entryRowCount - allRowIndexs.length + i + 1);
                moveEntry.add(entryRow);
            }
            getRepository().deleteEntryRows(entryKey, allRowIndexs);
            getRepository().addNewRows(entryKey, moveEntry.toArray(new DynamicObject[moveEntry.size()]));
            //触发单据体置底后事件
            if (!isInitialized()) {
                AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs((EntryProp) getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
                afterMoveEntryEventArgs.setSteps(steps);
                modelEventProxy.fireAfterSetEntryBottom(afterMoveEntryEventArgs);
            }

        }
    }

    @KSMethod
    public void totalEntriesByCondition(String fieldKey, List<Tuple<BigDecimal, BigDecimal>> valueList) {
        TotalEntriesEventArgs totalEntriesEventArgs = new TotalEntriesEventArgs(fieldKey, valueList);
        modelEventProxy.fireTotalEntries(totalEntriesEventArgs);
    }

    @KSMethod
    public int batchFillEntry(String entryKey, int currentRow, List<IDataEntityProperty> selProps, Object[] values, boolean batchFillNull) {
        BeforeBatchFillEntryArgs e = new BeforeBatchFillEntryArgs();
        // 默认所有行都可以填充
        e.setPredicate(given0 -> true);
        if (batchFillNull) {
            // 只填充当前值按校验器判断为空的行
            e.setPredicate(given0 -> {
                BeforeBatchFillEntryArgs.RowItem rowItem = (BeforeBatchFillEntryArgs.RowItem) given0;
                IDataEntityProperty selProp = rowItem.getSelProp();
                Object currFldValue = getValue(selProp.getName(), rowItem.getRow());
                return selProp instanceof IValidatorHanlder && ((IValidatorHanlder)selProp).getValueComparator().compareValue(currFldValue);
            });
        }
        // 触发批量填充前事件，之后按过滤条件逐行判断
        modelEventProxy.fireBeforeBatchFillEntry(e);
        int endRowIndex = this.getFilterEntryRowCount(entryKey);
        // 分页时限制批量填充的上限
        if(this.getDataEntity().getDataEntityState().isSplitPage()){
            if(this.useTableCache()){
                endRowIndex = Math.min(endRowIndex, currentRow + getEntryPageSize());
            }else{
                EntryInfo entryInfo = this.getEntryPageInfo(entryKey);
                if(entryInfo != null && entryInfo.getRowCount() != null) {
                    endRowIndex = Math.min(entryInfo.getRowCount(), entryInfo.getStartRowIndex() + getEntryPageSize());
                }
            }
        }
        // Rows start after currentRow, so the current row itself is never filled.
        List<Integer> rowKeys = this.getFilterEntryRowKeys(entryKey, currentRow + 1, endRowIndex);
        for(int row : rowKeys){
            for(int j = 0; j < selProps.size(); j++){
                IDataEntityProperty selProp = selProps.get(j);
                // Values are matched to selProps by position and must be at least as long.
                Object value = values[j];

                // The predicate is read only after the before-event, so a listener's replacement
                // predicate is the one applied.
                if (e.getPredicate().satisfy(BeforeBatchFillEntryArgs.build(selProps.get(j), value, row)))
                    this.setValue(selProp.getName(), value, row);
            }
        }
        // This returns the number of candidate rows, not the number of values actually set.
        return rowKeys.size();
    }

    @KSMethod
    public void initValue(String propName, Object value) {
        this.initValue(propName, value, -1);
    }

    @KSMethod
    public void initValue(String propName, Object value, int rowIndex) {
        this.initValue(propName, value, rowIndex, -1);
    }

    @KSMethod
    public void initValue(String propName, Object value, int rowIndex, int parentRowIndex) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "initValue", new EntityTraceHint(false))) {
            if(span.isRealtime()) {
                span.addTag("prop", propName);
                span.addTag("value", String.valueOf(value));
                span.addTag("rowIndex", String.valueOf(rowIndex));
                span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
            }
            IDataEntityProperty prop = this.getProperty(propName);
            DynamicObject currentRowObj = null;
            if (prop != null) {
                currentRowObj = this.getRepository().getDataEntityByField(prop, rowIndex, parentRowIndex);
            }
            changeInit(currentRowObj, o -> this.setValue(propName, value, rowIndex, parentRowIndex));
        }
    }

    @KSMethod
    public void initValue(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        try(EntityTraceSpan span = EntityTracer.create("datamodel", "initValue", new EntityTraceHint(false))){
            if(span.isRealtime()) {
                span.addTag("prop", prop == null ? "null" : prop.getName());
                span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
                span.addTag("value", String.valueOf(value));
            }
            changeInit(dataEntity, o -> this.setValue(prop, dataEntity, value));
        }
    }
    private void changeInit(DynamicObject dataEntity, Consumer<DynamicObject> consumer) {
        if(dataEntity == null){
            // With no entity the value is still set, but without init mode.
            consumer.accept(null);        
        }else {
            // endInit is called only when this call started the init, so a nested call leaves an
            // outer init running.
            boolean initialized = dataEntity.isInitialized();
            try {
                dataEntity.beginInit();
                consumer.accept(dataEntity);
            } finally {
                if (!initialized) {
                    dataEntity.endInit();
                }
            }
        }
    }

    public void filterEntry(String entryKey, EntryQueryParam queryParam) {
        getRepository().filterEntry(entryKey, queryParam);
    }

    public int getFilterEntryRowCount(String entryKey) {
        return getRepository().getFilterEntryRowCount(entryKey);
    }

    public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {
        return getRepository().getFilterEntryRows(entryKey, startRowIndex, endRowIndex);
    }

    public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
        return getRepository().getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
    }

    public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
        return getRepository().getFilterIndexByRowKeys(entryKey, rowkeyList);
    }

    public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
        return getRepository().filterSortByRowKeys(entryKey, rowkeyList);
    }

    public boolean isFilterAndSortModel(String entryKey) {
        return getRepository().isFilterAndSortModel(entryKey);
    }

    public EntryQueryParam getEntryQueryParam(String entryKey) {
        return getRepository().getEntryQueryParam(entryKey);
    }

    private int getDelRowsPreviousRowKey(String entryKey, int[] rows) {
        if (this.isFilterAndSortModel(entryKey)) {
            if(rows != null && rows.length > 0) {
                ArrayList<Integer> rowkeyList = new ArrayList<>(rows.length);
                for(int i = 0; i <= rows.length - 1; i++){
                    rowkeyList.add(rows[i]);
                }
                List<Integer> filterIndex = getFilterIndexByRowKeys(entryKey, rowkeyList);
                // -2 means "not determined": the entry is not in filter/sort mode, no rows were
                // given, or none of the rows is visible. -1 means the first deleted visible row is
                // at index 0, or no previous row was found.
                if(CollectionUtils.isEmpty(filterIndex)){
                    return -2;
                }
                int minIndex = Collections.min(filterIndex);
                if(minIndex > 0) {
                    int previousRowkey = -1;
                    DynamicObject[] filterEntryRows = getFilterEntryRows(entryKey, minIndex -1 , minIndex);
                    if (filterEntryRows != null && filterEntryRows.length > 0) {
                        previousRowkey = filterEntryRows[0].getInt("seq");
                        // 每删除一行位于前一行之前的行，前一行的行号前移一位
                        for (int i = 0; i <= rows.length - 1; i++) {
                            if (previousRowkey > rows[i]) {
                                previousRowkey--;
                            }
                        }
                    }
                    return previousRowkey;
                }
                return -1;
            }else{
                // 没有参数-不判断
                return -2;
            }
        }
        return -2;
    }




    private EntryProp getEntryProp(String entryKey) {
        // The cast comes before the null check, so a key naming a non-entry property throws
        // ClassCastException, not the KDException.
        EntryProp entryProp = (EntryProp) getProperty(entryKey);
        if (entryProp == null)
            throw new KDException(new ErrorCode("####", ResManager.loadKDString("单据体:%s不存在", "AbstractFormDataModel_5", "bos-entity-core", new Object[0])), new Object[]{entryKey});
        return entryProp;
    }

    private static class BasePropEditDataModel extends AbstractFormDataModel {

        public BasePropEditDataModel(MainEntityType dt, DynamicObject dataEntity) {
            super(dt);
        }

        @Override
        public void fillReferenceData(Object[] pkIds, IDataEntityType dt) {
        }
    }

    class ModelPropertyChangeListener implements PropertyChangeListener {
        /**
         * The row index is fixed when the listener is created and is reported in every ChangeData.
         */
        private int rowIndex;

        public int getRowIndex() {
            return rowIndex;
        }

        public ModelPropertyChangeListener(int index) {
            this.rowIndex = index;
        }

        public void beforePropertyChange(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
            // The old value is read from the entity before the change is applied.
            ChangeData[] changeSet = new ChangeData[]{new ChangeData(rowIndex, dataEntity, prop.getValue(dataEntity), value)};
            PropertyChangedArgs evt = new PropertyChangedArgs(prop, changeSet);
            modelEventProxy.fireBeforePopertyChanged(evt);
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            DataEntityPropertyChangedEventArgs e2 = (DataEntityPropertyChangedEventArgs) e;
            IDataEntityProperty property = e2.getProperty();
            ChangeData[] changeSet = new ChangeData[]{new ChangeData(rowIndex, (DynamicObject) e2.getDataEntity(), e2.getOldValue(), e2.getNewValue())};
            PropertyChangedArgs evt = new PropertyChangedArgs(property, changeSet);
            // While the container is suspended, the change is handed to raise() instead of being
            // fired now.
            if (propChangedContainer.isSuspend())
                propChangedContainer.raise(evt);
            else
                modelEventProxy.firePopertyChanged(evt);
        }
    }

}

/*
 * Keeps the data of a form data model's entities and routes most entry operations by the kind of
 * property the entry key names. Sub-entry operations work in memory on the row collection held by
 * the parent entry's current row. They insert, remove or move rows, renumber "seq", set the parent
 * row's dirty bit for that property and keep the shared EntryFilterHandler's row keys in step.
 * Other entry operations and the root entity go to an IModelCache, built on first use as a Redis
 * or table cache depending on the model. Entity types with no properties bypass the cache for
 * reads and release.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IModelCache;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.cache.TableModelCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

class DataModelCacheRepository implements IDataModelRepository {

    /**
     * Built on first use by getCache and null until then; updateCache checks this so that saving
     * never creates a cache.
     */
    private IModelCache cache;
    private AbstractFormDataModel model;
    private EntryFilterHandler entryFilterHandler;
    /**
     * Null until isTableCache first asks the model; the answer is then kept, so the cache kind
     * chosen by getCache cannot change later.
     */
    private Boolean tableCache = null;

    public DataModelCacheRepository(AbstractFormDataModel model) {
        this.model = model;
        // Shares this model and tracks the row keys of sub-entry rows as rows are added, inserted
        // or deleted here.
        entryFilterHandler = new EntryFilterHandler(this.model);
    }

    protected AbstractFormDataModel getModel() {
        return model;
    }

    /**
     * Callers go through this method rather than the field; the implementation is picked once and
     * the same instance is returned afterwards.
     */
    protected IModelCache getCache() {
        if (cache == null) {
            if (!isTableCache()) {
                this.cache = new RedisModelCache(model, model.getDataEntityType(), model.getPageId());
            } else {
                this.cache = new TableModelCache(model, model.getDataEntityType(), model.getPageId());
            }
        }
        return cache;
    }

    @Override
    public void updateCache(String pageId) {
        // Skips the write when no cache was ever built, when nothing changed, or when the entity
        // type has no properties.
        if (cache != null && getCache().isChanged() && model.getDataEntityType().getProperties().size() > 0) {
            getCache().storeChanged();
        }
    }

    /**
     * For a sub-entry the rows join the collection of the parent entry's current row in the given
     * order, and each row's existing seq minus one is registered as its row key, e.g. seq 5 gives
     * 4; nothing is added when the parent has no current row. Other entries append through the
     * cache.
     */
    @Override
    public void addNewRows(String entryKey, DynamicObject[] entryRows) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            DynamicObjectCollection cols = getEntry(entryKey);
            if (cols != null) {
                for (DynamicObject entryRow : entryRows) {
                    cols.add(entryRow);
                    entryFilterHandler.appendRK(entryKey, entryRow.getInt("seq") - 1);
                }
            }
        } else {
            getCache().appendEntryRows(entryKey, entryRows);
        }
    }

    @Override
    public void insertEntryRow(String entryKey, int row, DynamicObject[] entryRows) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            insertSubEntryRowsCacheHandle((SubEntryProp) prop, row, entryRows);
            if (entryRows.length > 0) {
                // Runs after insertSubEntryRowsCacheHandle has renumbered seq, so the last
                // inserted row's seq reflects its new place: inserting three rows at row 2 with
                // start 0 gives seq 3, 4, 5 and passes 4.
                entryFilterHandler.insertRkBefore(prop.getName(), entryRows[entryRows.length - 1].getInt("seq") - 1);
            }
        } else {
            getCache().insertEntryRows(prop.getName(), row, entryRows);
        }
    }

    /**
     * Single-row form; the row key registered is the inserted row's renumbered seq minus one.
     */
    @Override
    public void insertEntryRow(EntryProp prop, int row, DynamicObject entryRow) {

        if (prop instanceof SubEntryProp) {
            insertSubEntryRowsCacheHandle(prop, row, new DynamicObject[] {entryRow});
            entryFilterHandler.insertRkBefore(prop.getName(), entryRow.getInt("seq") - 1);
        } else {
            getCache().insertEntryRows(prop.getName(), row, new DynamicObject[] {entryRow});
        }

    }

    @Override
    public void appendEntryRows(EntryProp prop, int row, DynamicObject[] entryRows) {
        if (prop instanceof SubEntryProp) {
            insertSubEntryRowsCacheHandle(prop, row, entryRows);
            // Indices are read after renumbering, so each is the row's new position in the list
            // plus the collection's start row index.
            int[] rows = new int[entryRows.length];
            for (int i = 0; i < entryRows.length; i++) {
                rows[i] = entryRows[i].getInt("seq") - 1;
            }
            entryFilterHandler.insertRkAfter(prop.getName(), rows);
        } else {
            getCache().appendEntryRows(prop.getName(), row, entryRows);
        }
    }

    /**
     * row is an absolute row index, so the collection's start row index is subtracted to get list
     * positions: with start 10 and row 12 the rows go to positions 2, 3 and so on. Every row is
     * then renumbered and the parent row's dirty bit for this property is set. Requires the parent
     * entry to have a current row, since getEntry otherwise yields null.
     */
    private void insertSubEntryRowsCacheHandle(EntryProp prop, int row, DynamicObject[] entryRows) {
        DynamicObjectCollection cols = getEntry(prop.getName());
        int start = cols.getStartRowIndex();
        for (int i = 0; i < entryRows.length; i++) {
            cols.add(i + row - start, entryRows[i]);
        }
        ((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);
        reSetSubEntrySeqAfterDelete(start, cols, cols.getDynamicObjectType());
    }

    /*
         * 处理不同级别的FielProperty，找到所属的DataEntity
         * 可能的结构：head、一对多、多对多、多对多。。。。
         * EntryProp有序号
         */
    public DynamicObject getDataEntityByField(IDataEntityProperty prop, int rowIndex, int parentRowIndex) {
        // The depth at which the field's parent types meet the main entity type picks the branch:
        // the root entity, a row of an entry, a row of a sub-entry under an entry row, or a row of
        // a linked entry under a sub-entry row. A field deeper than four levels yields null.
        DynamicObject dyn = null;
        IDataEntityType parent1 = prop.getParent(); // 最多4层结构
        IDataEntityType parent2 = parent1 != null ? parent1.getParent() : null;
        IDataEntityType parent3 = parent2 != null ? parent2.getParent() : null;
        IDataEntityType parent4 = parent3 != null ? parent3.getParent() : null;
        // 一级：字段属性在主实体下
        if (parent1 instanceof MainEntityType) {
            dyn = getCache().getRootDataEntity();
        }
        // 二级：字段属性在分录实体下
        else if (parent2 instanceof MainEntityType) {
            String entryName = prop.getParent().getName();

            dyn = getCache().getEntryRowDataEntity(entryName, rowIndex);

        }
        // 三级：字段属性在子分录实体下
        else if (parent3 instanceof MainEntityType) {
            // parentRowIndex picks the entry row; a negative value uses that entry's current row.
            DynamicObjectCollection cols = getSubEntryEntities(prop.getParent(), parentRowIndex);
            // An empty collection asked for row 0 gives null instead of reading a row.
            if (cols != null && (cols.size() != 0 || rowIndex != 0)) {
                dyn = cols.get(rowIndex);
            }
        }
        // 四级：字段属性在链接的子分录实体
        // 主实体/分录/子分录/链接的子分录(设置值的行定位依赖子分录的index也依赖主分录的index)
        else if (parent4 instanceof MainEntityType) {
            IDataEntityType entryType = parent3;// 分录
            IDataEntityType subEntryType = parent2;// 子分录
            IDataEntityType linkEntryType = parent1;// 链接的分录
            String entryTypeName = null;
            String subEntryTypeName = null;
            if (entryType != null) {
                entryTypeName = entryType.getName();
            }
            if (subEntryType != null) {
                subEntryTypeName = subEntryType.getName();
            }
            // The top entry row is always its current row; the sub-entry row comes from
            // parentRowIndex when it is not negative, else from the sub-entry's current row, and
            // the linked row from rowIndex. Any missing row or out-of-range index returns null.
            int entryRowIndex = model.getEntryCurrentRowIndex(entryTypeName);
            DynamicObject entryRow = getCache().getEntryRowDataEntity(entryTypeName, entryRowIndex);
            if (entryRow == null) {
                return null;
            }
            DynamicObjectCollection subEntryRows = entryRow.getDynamicObjectCollection(subEntryTypeName);
            int subEntryRowIndex = parentRowIndex >= 0 ? parentRowIndex : model.getEntryCurrentRowIndex(subEntryTypeName);
            if (subEntryRows
                    .size() <= subEntryRowIndex
                    || subEntryRowIndex < 0) {
                return null;
            }
            DynamicObject subEntryRow = subEntryRows.get(subEntryRowIndex);
            DynamicObjectCollection linkEntryRows = subEntryRow.getDynamicObjectCollection(linkEntryType.getName());
            int linkEntryRowIndex = rowIndex;
            if (linkEntryRows.size() <= linkEntryRowIndex
                    || linkEntryRowIndex < 0) {
                return null;
            }
            return linkEntryRows.get(linkEntryRowIndex);
        }

        return dyn;
    }

    /**
     * Resolves the sub-entry rows held by one entry row: subEntryType is the sub-entry's item
     * type, whose parent type names the entry. Returns null when the cache has no entry row at
     * that index.
     */
    private DynamicObjectCollection getSubEntryEntities(IDataEntityType subEntryType, int parentRowIndex) {

        String entryName = subEntryType.getParent().getName();
        if (parentRowIndex < 0) {
            parentRowIndex = model.getEntryCurrentRowIndex(entryName);
        }
        DynamicObject entryRow = getCache().getEntryRowDataEntity(entryName, parentRowIndex);
        if (entryRow == null) {
            return null;
        }
        IDataEntityProperty subEntryProp = model.getProperty(subEntryType.getName());
        return (DynamicObjectCollection) subEntryProp.getValueFast(entryRow);
    }

    /**
     * For a sub-entry counts the rows under the parent's current row, or 0 when there is no such
     * row.
     */
    @Override
    public int getEntryRowCount(String entryKey) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            DynamicObjectCollection col = getEntry(entryKey);
            if (col == null) {
                return 0;
            }
            return col.getRowCount();
        }
        return getCache().getEntryRowCount(entryKey);
    }

    /**
     * An entity type without properties gets a fresh empty instance and no cache is built.
     */
    public DynamicObject getAll() {
        if (model.getDataEntityType().getProperties().isEmpty()) {
            //空对象
            return (DynamicObject) model.getDataEntityType().createInstance();
        }
        return getCache().getAll();
    }

    /**
     * startIndex, len and toIndex are used directly as list positions; the start row index only
     * offsets the renumbered seq. The block is copied first, then removed by deleting at
     * startIndex len times, since each removal shifts the next row down.
     */
    @Override
    public void moveEntryBlockRows(EntryProp prop, int startIndex, int len, int toIndex) {
        if (prop instanceof SubEntryProp) {
            DynamicObjectCollection cols = getEntry(prop.getName());
            int start = cols.getStartRowIndex();
            List<DynamicObject> rows = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                rows.add(cols.get(startIndex + i));
            }
            for (int i = 0; i < len; i++) {
                cols.remove(startIndex);
            }
            // The block starts at toIndex when moved up and ends at toIndex when moved down.
            int to = toIndex > startIndex ? toIndex - len + 1 : toIndex;
            for (int i = 0; i < len; i++) {
                cols.add(to + i, rows.get(i));
            }
            ((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);
            reSetSubEntrySeqAfterDelete(start, cols, cols.getDynamicObjectType());
        } else {
            getCache().moveEntryBlockRows(prop.getName(), startIndex, len, toIndex);
        }
    }

    /**
     * The rows in formIndexs are gathered and then placed right after the row that was at toIndex,
     * keeping their order. Removal runs from the last index down, which keeps lower indices valid
     * when formIndexs is ascending, and toIndex drops by one for each removed row at or before it.
     */
    @Override
    public void moveEntryBlockRows(EntryProp prop, int[] formIndexs, int toIndex) {
        if (prop instanceof SubEntryProp) {
            DynamicObjectCollection cols = getEntry(prop.getName());
            int start = cols.getStartRowIndex();
            List<DynamicObject> rows = new ArrayList<>(formIndexs.length);
            for (int i = 0; i < formIndexs.length; i++) {
                rows.add(cols.get(formIndexs[i]));
            }
            for(int i = formIndexs.length - 1; i >= 0 ; i--){
                cols.remove(formIndexs[i]);
                if (formIndexs[i] <= toIndex) {
                    toIndex--;
                }
            }

            // Inserting in reverse at the same position keeps the order: with A B C D E,
            // formIndexs [0, 2] and toIndex 3, removal leaves B D E with toIndex 1, and the
            // inserts give B D A C E.
            for (int i = formIndexs.length - 1; i >= 0; i--) {
                cols.add(toIndex + 1, rows.get(i));
            }
            ((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);
            reSetSubEntrySeqAfterDelete(start, cols, cols.getDynamicObjectType());
        } else {
            getCache().moveEntryBlockRows(prop.getName(), formIndexs, toIndex);
        }
    }

    /**
     * Indices are absolute and offset by the start row index; only the two swapped rows get new
     * seq values, each its new absolute index plus one, e.g. swapping 0 and 3 gives the former
     * first row seq 4.
     */
    public void swapEntryRow(String entryName, int rowIndex1, int rowIndex2) {
        IDataEntityProperty prop = model.getProperty(entryName);
        if (prop instanceof SubEntryProp) {
            DynamicObjectCollection cols = getEntry(entryName);
            int start = cols.getStartRowIndex();
            DynamicObject row1 = cols.get(rowIndex1 - start);
            DynamicObject row2 = cols.get(rowIndex2 - start);
            cols.set(rowIndex1 - start, row2);
            cols.set(rowIndex2 - start, row1);
            row1.set("seq", rowIndex2 + 1);
            row2.set("seq", rowIndex1 + 1);
            ((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);
        } else {
            getCache().swapEntryRow(entryName, rowIndex1, rowIndex2);
        }
    }

    /**
     * Sorts the caller's array in place, then removes from the highest index so the lower ones
     * keep pointing at the same rows. The sub-entry is taken from the parent's current row;
     * afterwards seq is renumbered, the parent's dirty bit and the cache's removed-item flag are
     * set, and the row keys are dropped. A property that is not an entry raises KDException.
     */
    public void deleteEntryRows(String entryKey, int[] rows) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            DynamicObjectCollection cols = getSubEntryEntities(((SubEntryProp) prop).getItemType(), -1);
            if (cols != null) {
                int start = cols.getStartRowIndex();
                Arrays.sort(rows);
                for (int i = rows.length - 1; i >= 0; --i) {
                    cols.remove(rows[i] - start);
                }
                ((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);
                reSetSubEntrySeqAfterDelete(start, cols, cols.getDynamicObjectType());
                getCache().setRemovedItemFlag(true);
                entryFilterHandler.removeRK(entryKey, rows);
            }
        } else if(prop instanceof EntryProp){
            getCache().delEntryRows(entryKey, rows);
        } else {
            throw new KDException(new ErrorCode("###", "not support entrytype %s"), prop.getClass().getName());
        }
    }

    /**
     * Gives each row seq start + i + 1, so with start 0 the rows read 1, 2, 3 in list order; item
     * types without a seq property are left as they are. The returned list is the same collection.
     */
    private List<DynamicObject> reSetSubEntrySeqAfterDelete(int start, DynamicObjectCollection cols, IDataEntityType itemType) {
        IDataEntityProperty propSeq = itemType.getProperties().get("seq");
        if (propSeq != null) {
            for (int i = 0; i < cols.size(); i++) {
                propSeq.setValueFast(cols.get(i), start + i + 1);
            }
        }
        return cols;
    }

    /**
     * Single-row form of deleteEntryRows.
     */
    public void deleteEntryRow(String entryName, int rowIndex) {
        deleteEntryRows(entryName, new int[] { rowIndex });
    }

    @Override
    public void deleteEntryData(String entryName) {
        IDataEntityProperty prop = model.getProperty(entryName);
        if (prop instanceof SubEntryProp) {
            DynamicObjectCollection cols = getSubEntryEntities(((SubEntryProp) prop).getItemType(), -1);
            if (cols != null) {
                cols.clear();
                ((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);
                entryFilterHandler.clearFilterRKList(entryName);
                getCache().setRemovedItemFlag(true);
            }
        } else if(prop instanceof EntryProp){
            getCache().deleteEntryData(entryName);
        } else {
            throw new KDException(new ErrorCode("###", "not support entrytype %s"), prop.getClass().getName());
        }
    }

    /**
     * For a sub-entry the parent row is looked up through this method at the parent entry's
     * current row, and rowIndex is used directly as the position in its collection. Properties
     * that are not entries yield null.
     */
    public DynamicObject getEntryRow(String entryKey, int rowIndex) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            String parentName = prop.getParent().getName();
            int parentIndex = model.getEntryCurrentRowIndex(parentName);// 主分录当前选择行
            DynamicObject parentRow = getEntryRow(parentName, parentIndex);
            return ((DynamicObjectCollection) prop.getValueFast(parentRow)).get(rowIndex);
        } else if (prop instanceof EntryProp) {
            return getCache().getEntryRowDataEntity(prop.getName(), rowIndex);
        }
        return null;
    }

    @Override
    public DynamicObject getEntryRow(String entryKey, int rowIndex, int parentRowIndex) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            String parentName = prop.getParent().getName();
            // Only -1 falls back to the parent's current row; any other value is used as given.
            if (parentRowIndex == -1) {
                parentRowIndex = model.getEntryCurrentRowIndex(parentName);// 主分录当前选择行
            }
            DynamicObject parentRow = getEntryRow(parentName, parentRowIndex);
            return ((DynamicObjectCollection) prop.getValueFast(parentRow)).get(rowIndex);
        } else if (prop instanceof EntryProp) {
            return getCache().getEntryRowDataEntity(prop.getName(), rowIndex);
        }
        return null;
    }

    /**
     * For a sub-entry returns null when the parent entry has no current row (index below 0) or no
     * row at that index.
     */
    public DynamicObjectCollection getEntry(String entryKey) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            String parentName = prop.getParent().getName();
            int parentIndex = model.getEntryCurrentRowIndex(parentName);// 主分录当前选择行
            if (parentIndex >= 0) {
                DynamicObject parentRow = getEntryRow(parentName, parentIndex);
                if (parentRow != null)
                    return (DynamicObjectCollection) prop.getValueFast(parentRow);
            }
        } else if (prop instanceof EntryProp) {
            return getCache().getEntryRowDataEntities((EntryProp) prop);
        }
        return null;
    }

    /**
     * Same empty-type rule as getAll.
     */
    @Override
    public DynamicObject getRootEntity() {

        if (model.getDataEntityType().getProperties().isEmpty()) {
            //空对象
            return (DynamicObject) model.getDataEntityType().createInstance();
        }
        return getCache().getRootDataEntity();
    }

    /**
     * endRowIndex is exclusive. The range 0 to size copies the whole collection; other ranges are
     * offset by the start row index, so with start 10 the range 12 to 15 reads positions 2 to 4. A
     * sub-entry without a collection or a non-entry property gives an empty array.
     */
    @Override
    public DynamicObject[] getEntry(String entryName, int startRowIndex, int endRowIndex) {
        IDataEntityProperty prop = model.getProperty(entryName);
        if (prop instanceof SubEntryProp) {
            DynamicObjectCollection cols = getEntry(entryName);
            if (cols != null) {
                List<DynamicObject> ret;
                if (startRowIndex == 0 && endRowIndex == cols.size()) {
                    ret = cols;
                } else {
                    int startRow = startRowIndex - cols.getStartRowIndex();
                    int endRow = endRowIndex - cols.getStartRowIndex();
                    ret = cols.subList(startRow, endRow);
                }
                return ret.toArray(new DynamicObject[ret.size()]);
            }
        } else if (prop instanceof EntryProp) {
            List<DynamicObject> ret = getCache().getEntryRowDataEntities(entryName, startRowIndex, endRowIndex);
            return ret.toArray(new DynamicObject[ret.size()]);
        }

        return new DynamicObject[0];
    }

    public void setRemovedItemFlag(Boolean b) {
        getCache().setRemovedItemFlag(b);
    }

    /**
     * Skipped for entity types without properties, matching getAll and getRootEntity, which build
     * no cache for them.
     */
    @Override
    public void release() {
        if (model.getDataEntityType().getProperties().size() > 0) {
            getCache().release();
        }
    }

    @Override
    public void cacheExpireAfter(int timeout) {
        getCache().expireAfter(timeout);
    }

    @Override
    public void updateEntryCache(String pageId, DynamicObjectCollection colls) {
        getCache().storeEntry(colls);
    }

    @Override
    public boolean isExistDataEntity() {
        return getCache().isExistDataEntity();
    }

    /**
     * For a sub-entry the rows under the current parent row are filtered by a handler made for
     * this call; other entries are filtered in the cache.
     */
    @Override
    public void filterEntry(String entryKey, EntryQueryParam queryParam) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            DynamicObjectCollection subEntryRows = getEntry(entryKey);
            EntryFilterHandler entryFilterHandler = new EntryFilterHandler(model);
            entryFilterHandler.filterEntry(entryKey, queryParam, subEntryRows);
        } else if (prop instanceof EntryProp) {
            getCache().filterEntry(entryKey, queryParam);
        }
    }

    /**
     * In filter-and-sort mode the handler counts the filtered rows; otherwise all rows under the
     * parent's current row count, or 0 without one.
     */
    @Override
    public int getFilterEntryRowCount(String entryKey) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
            DynamicObjectCollection entryDataEntities = getEntry(entryKey);
            if (isFilterAndSortModel) {
                return entryFilterHandler.getFilterEntryRowCount(entryKey, entryDataEntities);
            } else {
                if (entryDataEntities == null) {
                    return 0;
                }
                return entryDataEntities.getRowCount();
            }
        }
        return getCache().getFilterEntryRowCount(entryKey);
    }

    @Override
    public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
            DynamicObjectCollection entryDataEntities = getEntry(entryKey);
            if (isFilterAndSortModel) {
                return entryFilterHandler.getFilterEntryRows(entryKey, startRowIndex, endRowIndex, entryDataEntities);
            } else {
                if (entryDataEntities == null) {
                    return new DynamicObject[0];
                }
                // 获取未过滤且未排序分录明细行，其明细行与实体明细行一致，其直接内存取
                List<DynamicObject> dynamicObjects = entryDataEntities.subList(startRowIndex, endRowIndex);
                return dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]);
            }
        }
        return getCache().getFilterEntryRows(entryKey, startRowIndex, endRowIndex);
    }

    /**
     * Sub-entries always ask the shared handler, whether or not filter-and-sort mode is on.
     */
    @Override
    public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            return entryFilterHandler.getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
        }
        return getCache().getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
    }

    /**
     * Outside filter-and-sort mode a sub-entry's row keys are returned unchanged as the indices.
     */
    @Override
    public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
            if (isFilterAndSortModel) {
                return entryFilterHandler.getFilterIndexByRowKeys(entryKey, rowkeyList);
            }
            return rowkeyList;
        }
        return getCache().getFilterIndexByRowKeys(entryKey, rowkeyList);
    }

    /**
     * Same rule: outside filter-and-sort mode the key list comes back as given.
     */
    @Override
    public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
        IDataEntityProperty prop = model.getProperty(entryKey);
        if (prop instanceof SubEntryProp) {
            boolean isFilterAndSortModel = model.isFilterAndSortModel(entryKey);
            if (isFilterAndSortModel) {
                return entryFilterHandler.filterSortByRowKeys(entryKey, rowkeyList);
            }
            return rowkeyList;
        }
        return getCache().filterSortByRowKeys(entryKey, rowkeyList);
    }

    @Override
    public boolean isFilterAndSortModel(String entryKey) {
        return getCache().isFilterAndSortModel(entryKey);
    }

    @Override
    public EntryQueryParam getEntryQueryParam(String entryKey) {
        return getCache().getEntryQueryParam(entryKey);
    }

    /**
     * True only when both hold; isSplitPage reads the root entity, so the cache is built if
     * needed.
     */
    protected boolean isTableCacheAndSpiltPage(String entryKey) {
        return isTableCache() && isSplitPage(entryKey);
    }

    /**
     * The first call asks the model and keeps the answer.
     */
    protected boolean isTableCache(){
        if (tableCache == null)
            tableCache = model.useTableCache();
        return tableCache;
    }

    /**
     * Paging comes from the root entity's EntryInfo for the key: split only when its row count
     * exceeds the page size, e.g. 120 rows with page size 100. Missing entry infos, a missing info
     * or a null row count count as not split.
     */
    protected boolean isSplitPage(String entryKey) {
        DynamicObject root = getCache().getRootDataEntity();
        if (root.getDataEntityState().getEntryInfos() == null)
            return false;
        EntryInfo entryInfo = root.getDataEntityState().getEntryInfos().get(entryKey);
        if (entryInfo == null || entryInfo.getRowCount() == null)
            return false;
        else
            return entryInfo.getRowCount() > entryInfo.getPageSize();
    }

    /**
     * The cast holds because isTableCache, whose answer is fixed, made getCache build a
     * TableModelCache. Without split paging the total row count serves as the highest seq of the
     * first batch.
     */
    protected int getMaxSeqInBatch1(String entryKey) {
        if (isTableCache() && isSplitPage(entryKey)) {
            TableModelCache cache = (TableModelCache) getCache();
            return cache.getMaxSeqInBatch1(entryKey);
        } else
            return getCache().getEntryRowCount(entryKey);
    }

    /**
     * rowIndex is zero-based and seq one-based: with a maximum of 100, rowIndex 99 (seq 100) is in
     * batch 1 and rowIndex 100 is not.
     */
    protected boolean isInBatch1(String entryKey, int rowIndex) {
        int maxSeq = getMaxSeqInBatch1(entryKey);
        int seq = rowIndex + 1;
        if (seq <= maxSeq)
            return true;
        else
            return false;
    }
}

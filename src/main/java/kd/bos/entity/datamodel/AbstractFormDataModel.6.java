package kd.bos.entity.datamodel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.helper.RefBillDataSearchHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

/**
 * Base form data model: entry row access, cache update and setting basedata or reference-bill
 * fields from a typed number.
 */
@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {

	private DirtyManager dirtyManager;

	/**
	 * Grid state per entry key; the current row index is kept under "row".
	 */
	Map<String, Object> entryStates = new HashMap<>();

	protected DynamicObject dataEntity;

	protected IDataModelRepository repository;
	
	protected String pageId;
	
	private String appId;

	/**
	 * Passed to both F7 filter builders as the permission item for number lookups.
	 */
	String permissionItem = "47156aff000000ac";

	protected ModelEventProxy modelEventProxy;

	private boolean onSetValue = false;
	
	/**
	 * 设置实体列表当前行号
	 * 
	 * @param entryKey
	 *            实体列表主键
	 * @param row
	 *            行号
	 * @see IDataModel#setEntryCurrentRowIndex
	 */
	@KSMethod
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		Map<String, Object> state = this.getEntryState(entryKey);
		// An entry with no stored grid state ignores the row index.
		if (state != null) {
			state.put("row", row);
		}
	}

	protected void setEntryGridState(String entryKey, Map<String, Object> state) {
		entryStates.put(entryKey, state);
	}

	protected DynamicObject loadFromCache() {
		throw new KDException("not implements");
	}

	public void updateCache() {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "updateCache")) {
			this.getRepository().updateCache(pageId);
			// The held entity and repository references are dropped after writing the cache,
			// except while onSetValue is true.
			if(!onSetValue) {
				this.dataEntity = null;
				this.repository = null;
			}	
		}
	}

	public void updateEntryCache(DynamicObjectCollection colls) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "updateEntryCache")) {
			this.getRepository().updateEntryCache(pageId, colls);
		}
	}

	@KSMethod
	public int createNewEntryRow(String entrykey, int row, DynamicObject entryRow) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "createNewEntryRow");) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entrykey);
				span.addTag("row", String.valueOf(row));
				span.addTag("entryRow", entryRow == null ? "null" : "DynamicObject");
			}
			
			// Without a row object, a new row is created by insertEntryRow.
			if (entryRow == null) {
				return this.insertEntryRow(entrykey, row);
			} else {
				// A non-null row is inserted as given; the key must name an entry property or the
				// cast fails.
				EntryProp entryProp = (EntryProp) this.getProperty(entrykey);
				return this.insertEntryRow(entryProp, row, entryRow);
			}
		}
	}

	@KSMethod
	public IDataEntityProperty getProperty(String name) {
		MainEntityType et = this.getMainEntityType();
		// Property names are looked up in lower case, so keys are case-insensitive; a null name
		// throws.
		return et.findProperty(name.toLowerCase());
	}

	@KSMethod
	public DynamicObject getEntryRowEntity(final String entryKey, final int rowIndex) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "getEntryRowEntity");) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("rowIndex", String.valueOf(rowIndex));
			}
			
			return getRepository().getEntryRow(entryKey, rowIndex);
		}
	}
	
	@KSMethod
	public DynamicObject getEntryRowEntity(final String entryKey, final int rowIndex,final int parentRowIndex) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "getEntryRowEntity");) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("rowIndex", String.valueOf(rowIndex));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
			}
			
			return getRepository().getEntryRow(entryKey, rowIndex, parentRowIndex);
		}
	}

	@KSMethod
	public DynamicObjectCollection getEntryEntity(final String entryKey) {
		// When tracing is not realtime the resource is null, and try-with-resources skips close
		// for a null resource.
		try (EntityTraceSpan span = EntityTracer.isRealtime() ? EntityTracer.create("datamodel", "getEntryEntity") : null) {
			if (span != null) {
				span.addTag("entrykey", entryKey);
			}
			
			return getRepository().getEntry(entryKey);
		}
	}

	@KSMethod
	public DynamicObject[] getEntryEntity(final String entryKey, int startRowIndex, int endRowInex) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "getEntryEntity");) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("startRowIndex", String.valueOf(startRowIndex));
				span.addTag("endRowInex", String.valueOf(endRowInex));
			}
			
			return getRepository().getEntry(entryKey, startRowIndex, endRowInex);
		}
	}

	@Override
    public void release() {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "release");) {
			getRepository().release();
			// dirtyManager is nulled here; getDirty, clearNoDataRow and forceClearNoDataRow
			// dereference it, so they must not run after release, and release must not run twice.
			dirtyManager.release();
			dirtyManager = null;
		}
	}

    @Override
    public void create() {
        throw new KDBizException("not implements!!!");
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue) {
        throw new KDBizException("not implements!!!");
    }

    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, Object[] pkValues) {
        throw new KDBizException("not implements!!!");
    }

    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, List<QFilter> qFilters){
        throw new KDBizException("not implements!!!");
    }
	
	@Override
	public void clearDirty() {
	}

	@Override
	public void clearDirty(String entityKey, int row) {		
	}

	@Override
    public boolean getDirty() {
        return this.dirtyManager.isDirty();
    }

	@Override
	public void clearNoDataRow() {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "clearNoDataRow");) {
			this.dirtyManager.clearNoDataRow();
		}
	}

	@Override
	public void forceClearNoDataRow() {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "forceClearNoDataRow");) {
			// Passing true forces removal of rows without data.
			this.dirtyManager.clearNoDataRow(true);
		}
	}

    @Override
    public void setCombinedValue(String combinedKey, String valueKey, Object value, int row) {
        throw new KDBizException("not implements!!!");
    }
	
	/**
	 * A multi-basedata property is reduced to its referenced basedata property; any other type
	 * yields null.
	 */
	private BasedataProp getBasedataProp(IDataEntityProperty property) {
		BasedataProp basedataProp = null;
		if (property instanceof BasedataProp) {
			basedataProp = (BasedataProp) property;
		} else if (property instanceof MulBasedataProp) {
			basedataProp = (BasedataProp) ((MulBasedataProp)property).getRefBaseProp();
		}
		return basedataProp;
	}

	private RefBillProp getRefBillProp(IDataEntityProperty property) {
		RefBillProp refBillProp = null;
		if (property instanceof RefBillProp) {
			refBillProp = (RefBillProp) property;
		}
		return refBillProp;
	}

	@KSMethod
	public void setItemValueByNumber(String key, String number, int row) {
		// -1 is passed as parentRowIndex when the field is not in a child entry.
		this.setItemValueByNumber(key, number, row, -1);
	}

	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, List<QFilter> qFilters) {
		this.setItemValueByNumber(key, number, row, -1, qFilters);
	}

	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, int parentRowIndex) {
		// Approved-only data is the default for number lookups.
		this.setItemValueByNumber(key, number, row, parentRowIndex, true);
	}

	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, int parentRowIndex, boolean isShowApproved) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByNumber", new EntityTraceHint(false));) {
			if (span.isRealtime()) {
				span.addTag("key", key);
				span.addTag("number", number);
				span.addTag("row", String.valueOf(row));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
				span.addTag("isShowApproved", String.valueOf(isShowApproved));
			}
			
			IDataEntityProperty property = getProperty(key);
			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);
			// Properties that are neither basedata nor reference bill are ignored without error.
			if (basedataProp == null && refBillProp == null) {
				return;
			}

			DynamicObject entity = getRepository().getDataEntityByField(property, row, parentRowIndex);

			if (basedataProp != null) {
				// Each call starts from a new list, so filters built for one lookup are not shared
				// with another.
				List<QFilter> qFilters = FilterUtil.buildBaseDataF7QFilters(basedataProp, this, appId, basedataProp.getBaseEntityId(), new ArrayList<>(), permissionItem, isShowApproved);
				this.setItemValueByNumber(property, entity, number, qFilters);
			} else if (refBillProp != null) {
				List<QFilter> qFilters = FilterUtil.buildRefBillF7QFilters(refBillProp, this, appId, refBillProp.getBillEntityId(), new ArrayList<>(), permissionItem, isShowApproved);
				this.setItemValueByNumber(property, entity, number, qFilters);
			}
		}
	}

	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, int parentRowIndex, List<QFilter> qFilters) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByNumber", new EntityTraceHint(false));) {
			if (span.isRealtime()) {
				span.addTag("key", key);
				span.addTag("number", number);
				span.addTag("row", String.valueOf(row));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
				span.addTag("qFilters", String.valueOf(qFilters));
			}
			
			IDataEntityProperty property = getProperty(key);
			DynamicObject entity = getRepository().getDataEntityByField(property, row, parentRowIndex);
			this.setItemValueByNumber(property, entity, number, qFilters);
		}
	}

    @Override
	public void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number) {
		this.setItemValueByNumber(property, dataEntity, number, true);
	}

	@Override
	public void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number, boolean isShowApproved) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByNumber", new EntityTraceHint(false));) {
			if (span.isRealtime()) {
				span.addTag("prop", property == null ? "null" : property.getName());
				span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
				span.addTag("number", number);
				span.addTag("isShowApproved", String.valueOf(isShowApproved));
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);
			if (basedataProp == null && refBillProp == null) {
				return;
			}

			if (basedataProp != null) {
				List<QFilter> qFilters = FilterUtil.buildBaseDataF7QFilters(basedataProp, this, appId, basedataProp.getBaseEntityId(), new ArrayList<>(), permissionItem, isShowApproved);
				this.setItemValueByNumber(property, dataEntity, number, qFilters);
			} else if (refBillProp != null) {
				List<QFilter> qFilters = FilterUtil.buildRefBillF7QFilters(refBillProp, this, appId, refBillProp.getBillEntityId(), new ArrayList<>(), permissionItem, isShowApproved);
				this.setItemValueByNumber(property, dataEntity, number, qFilters);
			}
		}
	}

	@Override
	public void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number, List<QFilter> qFilters) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByNumber", new EntityTraceHint(false));) {
			if (span.isRealtime()) {
				span.addTag("prop", property == null ? "null" : property.getName());
				span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
				span.addTag("number", number);
				span.addTag("qFilters", "qFilters");
			}
			
			// A blank number clears the field before the property type is checked, so this also
			// clears properties that are neither basedata nor reference bill.
			if (StringUtils.isBlank(number)) {
				this.setValue(property, dataEntity, null);
				return;
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			BeforeSetItemValueEventArgs e = new BeforeSetItemValueEventArgs(property, dataEntity, number);
			// Listeners may add filters and set a search key and args, which widen the number
			// lookup below.
			this.modelEventProxy.fireBeforeSetItemValueByNumber(e);

			// The caller's filter list is appended to here and below, so a list passed to the
			// qFilters overloads must be mutable and comes back with the extra filters in it.
			qFilters.addAll(e.getQFilters());

			if (basedataProp == null) {
				if (refBillProp != null) {
					BillEntityType billEntityType = (BillEntityType) refBillProp.getComplexType(dataEntity);
					// A search key from the event with args becomes an "in" filter, ORed with
					// equality on the number field when one exists; key "name", args ["A","B"],
					// number "X" gives name in (A,B) or number = X.
					if (StringUtils.isNotBlank(e.getSearchKey()) && e.getSearchArgs() != null) {
						QFilter searchKeyFilter = new QFilter(e.getSearchKey(), "in", e.getSearchArgs());
						if (StringUtils.isNotBlank(billEntityType.getBillNo())) {
							qFilters.add(searchKeyFilter.or(new QFilter(billEntityType.getBillNo(), "=", number)));
						} else {
							qFilters.add(searchKeyFilter);
						}
					} else {
						if (StringUtils.isNotBlank(billEntityType.getBillNo())) {
							qFilters.add(new QFilter(billEntityType.getBillNo(), "=", number));
						}
					}

					if (StringUtils.isNotBlank(billEntityType.getBillNo())) {
						//校验字段是否存在
						String refBillDisplayName = refBillProp.getDisplayName() == null ? refBillProp.getName(): refBillProp.getDisplayName().toString();
						// Checks that the bill's number field exists before it is used in a
						// filter.
						RefBillDataSearchHelper.checkRefBillIsExistTableFields(
								billEntityType, refBillDisplayName, billEntityType.getBillNo());
					}

					Map<Object, DynamicObject> billData = null;
					// With no filters nothing is loaded and the reference-bill value is cleared,
					// unlike the basedata branch, which returns and leaves the value unchanged.
					if (!qFilters.isEmpty()) {
						billData = loadReferenceDataBatch(billEntityType, qFilters);
					}

					if (billData != null && billData.size() > 0) {
						// When several bills match, only the first entry the map iterates is used.
						this.setValue(refBillProp, dataEntity, billData.values().iterator().next());
					} else {
						this.setValue(refBillProp, dataEntity, null);
					}
				}
				return;
			} else if (property instanceof BasedataProp) {
				BasedataEntityType basedataEntityType = (BasedataEntityType) basedataProp.getComplexType(dataEntity);
				// If no basedata type resolves for this entity, the value is left as it was.
				if (basedataEntityType == null) {
					return;
				}

				if (StringUtils.isNotBlank(e.getSearchKey()) && e.getSearchArgs() != null) {
					QFilter searchKeyFilter = new QFilter(e.getSearchKey(), "in", e.getSearchArgs());
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(searchKeyFilter.or(new QFilter(basedataEntityType.getSearchNumberKey(), "=", number)));
					} else {
						qFilters.add(searchKeyFilter);
					}
				} else {
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(new QFilter(basedataEntityType.getSearchNumberKey(), "=", number));
					}
				}
				// No filter at all means no lookup and no change to the value.
				if (qFilters.isEmpty()) {
					return;
				}
				// An ItemClassProp resolves its type per data entity, so the type is taken from
				// the entity rather than from the property.
				Map<Object, DynamicObject> basedata = loadReferenceDataBatch((basedataProp instanceof ItemClassProp ? (DynamicObjectType)((ItemClassProp)basedataProp).getComplexType(dataEntity) : basedataProp.getDynamicComplexPropertyType()), qFilters);

				// An empty result clears the field instead of keeping the old value.
				if (basedata.size() > 0) {
					this.setValue(basedataProp, dataEntity, basedata.values().iterator().next());
				} else {
					this.setValue(basedataProp, dataEntity, null);
				}
			} else if (property instanceof MulBasedataProp) {
				final BasedataEntityType basedataEntityType = (BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
				// A multi-value number is split on comma, semicolon or full-width semicolon, so
				// "A01,A02;A03；A04" gives four numbers; "A01,,A02" also yields an empty element
				// between them.
				String[] numberArr = number.split(",|;|；");
				if (StringUtils.isNotBlank(e.getSearchKey()) && e.getSearchArgs() != null) {
					QFilter searchKeyFilter = new QFilter(e.getSearchKey(), "in", e.getSearchArgs());
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(searchKeyFilter.or(new QFilter(basedataEntityType.getSearchNumberKey(), "in", numberArr)));
					} else {
						qFilters.add(searchKeyFilter);
					}
				} else {
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(new QFilter(basedataEntityType.getSearchNumberKey(), "in", numberArr));
					}
				}
				if (!qFilters.isEmpty()) {
					Map<Object, DynamicObject> basedata = loadReferenceDataBatch(basedataEntityType, qFilters);
					String searchKey = StringUtils.isNotBlank(e.getSearchKey()) ? e.getSearchKey() : basedataEntityType.getSearchNumberKey();
					// 事件中指定了检索参数时，按检索参数的顺序排序
					numberArr = e.getSearchArgs() != null ? e.getSearchArgs() : numberArr;
					Map<Object, DynamicObject> sortBaseData = sortBaseDataBySelectionOrder(basedata, basedataEntityType, numberArr, searchKey);
					this.setValue(property, dataEntity, sortBaseData);
				}
			}
		}
	}

	@KSMethod
	public void setItemValueByNumbers(final String key, String[] numbers, int startRow) {
		throw new KDBizException("not implements!!!");
	}

	public void setItemValueByNumber(String key, String number) {
		this.setItemValueByNumber(key, number, -1);
	}

	public void setItemValueByID(String key, Object id) {
		this.setItemValueByID(key, id, -1, -1);
	}
}

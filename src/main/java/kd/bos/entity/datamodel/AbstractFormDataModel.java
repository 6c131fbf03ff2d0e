package kd.bos.entity.datamodel;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.DefaultPropChangedContainer;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropChangedContainer;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldPropSeq;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IFieldSeq;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.ITimeService;
import kd.sdk.annotation.SdkPublic;

/**
 * 实体的基类数据结构 
 */
@SdkPublic
public abstract class  AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
    private static Log log = LogFactory.getLog(AbstractFormDataModel.class);
    private static final String TRACETYPE_DATAMODEL = "datamodel";
    private static final String TRACE_NULL_VALUE = "null";
    private static final String TRACE_TAG_MAINTYPE = "mainEntityType";
    private static final String TRACE_TAG_ENTRYPROP = "entryProp";
    private static final String TRACE_TAG_ENTRYKEY = "entrykey";
    private static final String TRACE_TAG_PROP = "prop";
    private static final String TRACE_TAG_KEY = "key";
    private static final String TRACE_TAG_NAME = "name";
    private static final String TRACE_TAG_VALUE = "value";
    private static final String TRACE_TAG_ID = "id";
    private static final String TRACE_TAG_NUMBER = "number";
    private static final String TRACE_TAG_ROW = "row";
    private static final String TRACE_TAG_ROWINDEX = "rowIndex";
    private static final String TRACE_TAG_ROWCOUNT = "rowCount";
    private static final String TRACE_TAG_PARENTROWINDEX = "parentRowIndex";
    private static final String TRACE_TAG_DATAENTITY = "dataEntity";
    private static final String TRACE_TAG_QFILTERS = "qFilters";
    private static final String TRACE_TAG_DYNAMICOBJECT = "DynamicObject";
    private static final String TRACE_TAG_SHOWAPPROVED = "isShowApproved";
    public static final String SEQ_FIELD_NAME = "seq";
    private static final String BOS_ENTITY_CORE = "bos-entity-core";
    private static final String ABSTRACT_FORM_DATA_MODEL_2 = "AbstractFormDataModel_2";
    private static final String ABSTRACT_FORM_DATA_MODEL_3 = "AbstractFormDataModel_3";
    private static final String MESSAGE2 = "not implements!!!";
    private static final String ABSTRACT_FORM_DATA_MODEL_11 = "AbstractFormDataModel_11";
    private static final String ENTRY_ISFILTER = "entryIsFilter";
    private static final String ENTRY_QUERYPARAM = "entryQueryParam";
    private IAttachmentService iAttachmentService = null;
    private SetValueCallManager<SetValueCallInfo> callManager;
    private DirtyManager dirtyManager;
    
    Map<String, Object> entryStates = new HashMap<>();
    private Map<String, Object> contextVariable = new HashMap<>();
    protected DynamicObject dataEntity;
    private boolean entryRowExceedLogFlag = false;
    
    protected AtomicInteger initCounter;
    protected IDataModelRepository repository;
    private MainEntityType mainEntityType;
    protected String pageId;
    private String entityName;
    private String appId;
    String permissionItem="47156aff000000ac";
    private Map<Class<?>, Object> services;
    private boolean cacheIsDirty = false;
    ITimeService timeService;
    protected ModelEventProxy modelEventProxy;
    private PropChangedContainer propChangedContainer;
    private boolean onSetValue = false;
    private String getMessage(){
    	return ResManager.loadKDString("参数 'entrykey' 不能为空. ","AbstractFormDataModel_17", BOS_ENTITY_CORE);
    }
    private String getMessage1(){
    	return ResManager.loadKDString("必须是为单据体创建新行. ","AbstractFormDataModel_18", BOS_ENTITY_CORE);
    }
    /**
     * Every public constructor chains here, so the counter, managers, event proxy and change
     * container always exist.
     */
    private AbstractFormDataModel() {
    	initCounter = new AtomicInteger(0);
        this.callManager = new SetValueCallManager<>();
        this.dirtyManager=new DirtyManager(this);
        modelEventProxy = new ModelEventProxy();
        propChangedContainer = new DefaultPropChangedContainer(this, modelEventProxy);
    }

    /**
     * entityType must not be null, since its name is read at once.
     */
    public AbstractFormDataModel(MainEntityType entityType){
    	 this();
         mainEntityType = entityType;
         entityName=mainEntityType.getName();
    }

    public AbstractFormDataModel(String entityName, String pageId, Map<Class<?>, Object> services){
        this();
        this.entityName=entityName;
        this.pageId = pageId;
        this.services = services;

        // The caller's services map is modified: it receives this model's event proxy and change
        // container, so code sharing the map reaches the same instances. The map must not be null.
        this.services.put(ModelEventProxy.class, modelEventProxy);
        this.services.put(PropChangedContainer.class, propChangedContainer);
    }

    public AbstractFormDataModel(String entityName, String pageId, Map<Class<?>, Object> services,String appId,String permissionItem) {
        this();
        this.entityName=entityName;
        this.pageId = pageId;
        this.services = services;
        this.appId=appId;
        this.permissionItem=permissionItem;
        this.services.put(ModelEventProxy.class, modelEventProxy);
        this.services.put(PropChangedContainer.class, propChangedContainer);

    }
    /**
     * 将服务添加到 service list 中
     * @param clazz 服务class
     * @param service 服务实例
     */
    public void addService(Class<?> clazz, Object service) {
        this.services.put(clazz, service);
    }

    /**
     * 通过class获取服务实例
     * @param clazz 服务class
     * @param <T> 服务实例
     * @return 服务实例
     */
    public <T> T getService(Class<?> clazz){
        // The cast is unchecked; asking for the wrong type fails only where the result is
        // assigned.
        return (T)this.services.get(clazz);
    }

    public SetValueCallManager<SetValueCallInfo> getCallManager() {
        return callManager;
    }

    public MainEntityType getMainEntityType() {
        // Resolved lazily once. The Empty type is matched by name instead of going through the
        // metadata cache, and a GetEntityType listener may replace the result.
        if(mainEntityType==null) {
            if(MainEntityType.Empty.getName().equals(this.entityName))
                mainEntityType=MainEntityType.Empty;
            else
                mainEntityType=EntityMetadataCache.getDataEntityType(entityName);
            GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(mainEntityType);
            modelEventProxy.fireGetEntityType(e);
            if (e.getNewEntityType() != null) {
                mainEntityType = e.getNewEntityType();
            }
        }
        return mainEntityType;
    }

    @KSMethod
    public void endInit() {
        // Ends a block opened by beginInit. Calls must pair up: an extra endInit drives the
        // counter below zero, and isInitialized then stays false until enough beginInit calls
        // bring it back above zero.
        this.initCounter.getAndDecrement();
    }

    @KSMethod
    public void beginInit() {
        this.initCounter.getAndIncrement();
    }

    @KSMethod
    public boolean isInitialized() {
        // True only inside a beginInit/endInit block; nested blocks count up, so two beginInit
        // calls need two endInit calls before this turns false again.
        return this.initCounter.get() > 0;
    }

    /**
     * 获取主实体单据数据，不包含单据体
     * 
     * @see DynamicObject
     */
    @KSMethod
    public DynamicObject getDataEntity() {
        return this.getDataEntity(false);
    }
    public ITimeService getTimeService() {
    	// Looked up on first use and kept; a null lookup is retried on the next call.
    	if(timeService==null) {
    		timeService=getService(ITimeService.class);
    	}
    	return timeService;
    }
    
    /**
     * 获取主实体单据数据
     * @param includeEntry 如果为true，说明需要包含单据体，如果为false，说明只需要获取单据头
     *                     如果是离线单据头，不需要做其他处理
     *                     如果是在线单据头，说明之前只调用了getDataEntity，获取完整的单据头，这种情况，就需要
     *                     把2个repository里的数据集合并到离线的repository里，并且把相应的Repositry替换成
     *                     离线的repositry
     */
    @KSMethod
    public DynamicObject getDataEntity(boolean includeEntry) {
        // Only the first call with includeEntry while the cache repository is active loads the
        // full data. The model then switches to a local repository built on that data, so later
        // calls of either form read from it.
        if (includeEntry && getRepository() instanceof DataModelCacheRepository) {
            DataModelCacheRepository cacheRepository = (DataModelCacheRepository) getRepository();
            // 取出完整数据，并替换为离线的repository
            this.dataEntity = cacheRepository.getAll();
            this.repository = new DataModelLocalRepository(this, this.dataEntity, cacheRepository);
            return this.dataEntity;
        }
        // Without includeEntry, only the root entity comes from the current repository.
        return getRepository().getRootEntity();
    }

    /**
     * 判断单据是否装载了数据
     * 
     * @see DynamicObject
     */
    public boolean isDataLoaded() { return getRepository().isExistDataEntity(); }

    /**
     * 页面ID
     */
    @KSMethod
    public String getPageId() {
        return pageId;
    }

    /**
     * 单据是否有修改
     */
    @KSMethod
    public boolean getDataChanged() {
        // The Empty entity type never reports a change.
        if (this.getDataEntityType() == MainEntityType.Empty) {
            return false;
        }
        return this.dirtyManager.isBizChanged();
    }

    /**
     * 设置标识单据是否存在修改
     * 
     * @param value true:业务数据有变化；false：业务数据无变化，包含单据体的删除行以及移动行
     */
    @KSMethod
    public void setDataChanged(boolean value) {
    	try(EntityTraceSpan span=EntityTracer.create(TRACETYPE_DATAMODEL, "setDataChanged")){
    		if(span.isRealtime()) {
				span.addTag(TRACE_TAG_VALUE, String.valueOf(value));
    		}
    		this.dirtyManager.setBizChanged(value);
            // Clearing the flag also clears the root entity's removed-items marker, so deleted
            // entry rows no longer count as a change.
            if (!value){
                this.getDataEntity().getDataEntityState().setRemovedItems(Boolean.FALSE);
            }
    	}
    }

    /**
     * 获取变更描述信息
     */
    public String getChangeDesc() {
        return this.dirtyManager.getChangeDesc();
    }
    
    /**
     * 创建新数据
     */
    @KSMethod
    public Object createNewData() {
        return this.createNewData(null);
    }
    
    
    @KSMethod
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getContextVariable(String name) {
        return (T) this.contextVariable.get(name);
    }

    @KSMethod
    public void putContextVariable(String name, Object value) {
    	try(EntityTraceSpan span=EntityTracer.create(TRACETYPE_DATAMODEL, "putContextVariable")){
    		if(span.isRealtime()) {
    			span.addTag(TRACE_TAG_NAME,name);
				span.addTag(TRACE_TAG_VALUE, String.valueOf(value));
    		}
    		this.contextVariable.put(name,value);
    	}
    }

    @KSMethod
    public void removeContextVariable(String name) {
    	try(EntityTraceSpan span=EntityTracer.create(TRACETYPE_DATAMODEL, "removeContextVariable")){
    		if(span.isRealtime()) {
    			span.addTag(TRACE_TAG_NAME,name);
    		}
    		this.contextVariable.remove(name);
    	}
    }

    /**
     * 创建新数据，并调用参数中的初始化方法
     */
    @KSMethod
    public Object createNewData(Object newObject, Supplier<OperationResult> initializer) {
        try(EntityTraceSpan span=EntityTracer.create(TRACETYPE_DATAMODEL, "createNewData",EntityTraceHint.getHintLinkAPM())){
        	if(span.isRealtime()) {
        		span.addTag("newObject", newObject==null? TRACE_NULL_VALUE:"object");
        		span.addTag("initializer",initializer==null? TRACE_NULL_VALUE:"initializer");
        	}
            boolean fireAfterCreateNewDataEvent = true; // 是否触发AfterCreateNewData事件 默认需要触发
            /**根据是否需要触发来设定相应变量**/
            Object fireAfterCreate = getContextVariable("fireAfterCreateNewData");
            // Only an explicit Boolean.FALSE suppresses the event; a missing or non-Boolean value
            // leaves it on.
            if (Boolean.FALSE.equals(fireAfterCreate)) {
                fireAfterCreateNewDataEvent = false;
            }

            if (newObject != null) {
                this.dataEntity = (DynamicObject)newObject;
                this.repository = new DataModelLocalRepository(this, this.dataEntity);
                // 如果是从webapi调用进来的，不需要触发AfterCreateNewData事件
                Object isFromWebApi = getContextVariable("MODEL_INIT_BY_WEBAPI");
                // The web API flag is checked only when newObject is supplied.
                if (Boolean.TRUE.equals(isFromWebApi)) {
                    fireAfterCreateNewDataEvent = false;
                }
            } else {
                BizDataEventArgs e = new BizDataEventArgs();
                e.setIsExecuteRule(true); // 设置规则是否参与计算
                e.setFireAfterCreateNewData(true); // 是否触发AfterCreateNewData事件
                // Entry states such as the current row are reset only for freshly created data,
                // and before listeners run; passing newObject keeps the old states.
                entryStates = new HashMap<>();
                modelEventProxy.fireCreateNewData(e); // CreateNewData事件
                // When a CreateNewData listener supplies the data, no defaults are applied and its
                // dirty marks are left as they are.
                if (e.getDataEntity() != null) {
                    this.dataEntity = (DynamicObject)e.getDataEntity();
                    this.repository = new DataModelLocalRepository(this, this.dataEntity);
                } else {
                    this.dataEntity = newDataEntity();
                    this.repository = new DataModelLocalRepository(this, this.dataEntity);
                    this.createDefaultEntity();
                    // Defaults and default entry rows are applied through the model, so their
                    // dirty marks are cleared here; a fresh bill does not count as edited.
                    this.dirtyManager.clearDirty();
                }
                // AfterCreateNewData fires only when both the context variable and the event
                // arguments allow it.
                fireAfterCreateNewDataEvent = fireAfterCreateNewDataEvent && e.isFireAfterCreateNewData();
            }

            // The initializer runs after the data and repository are in place. A failed result
            // throws, skipping AfterCreateNewData and the final reset, but the new data has
            // already replaced the old one.
            if (initializer != null) { // 判断参数中初始化数据是否为空
                OperationResult initializerResult = initializer.get(); // 调用参数中的初始化数据方法
                if (!initializerResult.isSuccess()) {
                    if (StringUtils.isNotBlank(initializerResult.getMessage())) {
                        throw new KDBizException(initializerResult.getMessage());
                    }
                    throw new KDBizException(ResManager.loadKDString("调用初始化失败！", "AbstractFormDataModel_0", BOS_ENTITY_CORE));
                }
            }

            if (fireAfterCreateNewDataEvent) {
                modelEventProxy.fireAfterCreateNewData(new EventObject(this));
            }
            // Reset last, so changes made by the initializer and by AfterCreateNewData listeners
            // do not mark the bill as changed.
            this.setDataChanged(false);
            return this.dataEntity;
        }
    }

    /**
     * 创建新数据，并调用参数中的初始化方法
     */
    @KSMethod
    public Object createNewData(Supplier<OperationResult> initializer) {
        return createNewData(null, initializer);
    }
    
    /**
     * 创建新数据，newObject需要外部构造好，需要是DynamicObject，创建出的dataEntity就是newObject
     */
    @KSMethod
    public Object createNewData( Object newObject) {
        return createNewData(newObject, null);
    }

    /**
     * 获取单据的空数据
     */
    protected DynamicObject newDataEntity() {
        return (DynamicObject)getDataEntityType().createInstance();
    }

    /**
     * 生成默认实体数据
     */
    protected DynamicObject createDefaultEntity() {
        try(EntityTraceSpan span=EntityTracer.create(TRACETYPE_DATAMODEL, "createDefaultEntity",EntityTraceHint.getHintLinkAPM())){
        	MainEntityType entityType = getDataEntityType();
            
        	// The main org and then the bill type get their defaults before any other field. When
        	// the later defaults are applied, these two already hold values; they are skipped in
        	// the ordered pass below so they are not defaulted twice.
        	String mainOrgField = getDataEntityType().getMainOrg();
        	if(StringUtils.isNotBlank(mainOrgField)) {
        		IDataEntityProperty propertyMainOrg=entityType.getProperty(mainOrgField);
        		if(propertyMainOrg instanceof IFieldHandle && ! ((IFieldHandle)propertyMainOrg).isSysField() ) {
        			((IFieldHandle)propertyMainOrg).applyDefaultValue(this,this.dataEntity,-1);
        		}
        	}
        	
        	String billTypeField="";
        	if(entityType instanceof BillEntityType) {
        		billTypeField = ((BillEntityType)entityType).getBillType();
        		if(StringUtils.isNotBlank(billTypeField)) {
        			IDataEntityProperty propertyBillType=entityType.getProperty(billTypeField);
            		if(propertyBillType instanceof IFieldHandle && ! ((IFieldHandle)propertyBillType).isSysField() ) {
            			((IFieldHandle)propertyBillType).applyDefaultValue(this,this.dataEntity,-1);
            		}
        		}
        		
        	}
        	
        	DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        	List<PropertySeqItem> items= new ArrayList<PropertySeqItem> (propertyCollection.size());
        	for (IDataEntityProperty property : propertyCollection) {	//按照字段顺序生成字段默认值
        		// Properties without their own sequence are ranked as simple properties.
        		int seq=FieldPropSeq.SimpleProp.getValue();
        		if(property instanceof IFieldSeq) {
        			seq=((IFieldSeq) property).getFieldSeq();
        		}
        		items.add(new PropertySeqItem(property,seq));
        	}
        	PropertySeqItemSort itemSort = new PropertySeqItemSort();
        	items.sort(itemSort);
        	for (PropertySeqItem propertityItem : items) {
        		IDataEntityProperty property=propertityItem.getProperty();
        		// Names are matched ignoring case.
        		if(StringUtils.isNotBlank(mainOrgField) && mainOrgField.equalsIgnoreCase(property.getName())) {
        			continue;
        		}
        		if(StringUtils.isNotBlank(billTypeField) && billTypeField.equalsIgnoreCase(property.getName())) {
        			continue;
        		}
        		// System fields never receive defaults here; -1 targets the header rather than an
        		// entry row.
        		if(property instanceof IFieldHandle && !((IFieldHandle) property).isSysField()) {
        			((IFieldHandle)property).applyDefaultValue(this,this.dataEntity,-1);
        		}
        	}
            // 初始化单据体默认行数
            for (ICollectionProperty cp : entityType.getProperties().getCollectionProperties(false)) {
                if (cp instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp)cp;
                    int rows = entryProp.getDefaultRows();
                    // Only entries whose default row count is positive get rows; batch creation
                    // rejects zero.
                    if (rows > 0) {
                        this.batchCreateNewEntryRow(entryProp.getName(), rows);
                    }
                }
            }
        }

        return dataEntity;
    }

    /**
     * 加载Repository
     */
    protected IDataModelRepository getRepository() {
        // Created on first use: with no data loaded yet the cache repository is used, otherwise a
        // local one over the loaded data.
        if (this.repository == null) {
            if (this.dataEntity == null) {
                this.repository = new DataModelCacheRepository(this);
            } else {
                this.repository = new DataModelLocalRepository(this, this.dataEntity);
            }
        }
        return this.repository;
    }

    /**
     * 获取单据体当前行索引
     * 
     * @param entryKey 单据体标识
     * @return 单据体行索引
     */
    @KSMethod
    public int getEntryCurrentRowIndex(String entryKey) {
        Map<String, Object> state = getEntryState(entryKey);
        Object row = state.get("row");
        // With no stored row the index is 0. A negative index becomes 0 only when the entry has
        // rows, so an empty entry can return a negative index.
        int rowIndex = row == null ? 0 : (int)row;
        if (rowIndex < 0 && getEntryRowCount(entryKey) > 0) {
            rowIndex = 0;
        }
        return rowIndex;
    }

    /**
     * 获取单据体当前焦点列标识
     * 
     * @param entryKey 单据体标识
     * @return 焦点列标识
     */
    @KSMethod
    public String getEntryCurrentFieldKey(String entryKey) {
        Map<String, Object> state = getEntryState(entryKey);
        Object fieldKey = state.get("fieldKey");
        // With no stored focus column this returns "" rather than null.
        return fieldKey == null ? "" : (String)fieldKey;
    }

    /**
     * 获取单据体当前行对象
     */
    public DynamicObject getEntryCurrentRow(String entryKey) {
        int rowIndex = getEntryCurrentRowIndex(entryKey);
        return getEntryEntity(entryKey, rowIndex);
    }

    /**
     * 获取当前单据体行数
     */
    @KSMethod
    public int getEntryRowCount(String entryKey) {
        return getRepository().getEntryRowCount(entryKey);
    }
    /**
     * 按模板创建单据体单行数据
     */
    @KSMethod
    public int createNewEntryRow(String entryKey, DynamicObject entityTemplate) {
    	return (this.batchCreateNewEntryRow(entryKey, entityTemplate, 1))[0];
    }

    /**
     * 创建单据体单行数据
     */
    @KSMethod
    public int createNewEntryRow(String entrykey) {
        int[] arrayRow = this.batchCreateNewEntryRow(entrykey, 1);
        // An empty result is reported as -1.
        if (arrayRow.length == 0) {
            return -1;
        }
        return (arrayRow[0]);
    }

    /**
     * 批量创建单据体行数据
     */
    @KSMethod
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        return this.batchCreateNewEntryRow(entryKey, null, rowCount);
    }

    /**
     * 批量创建单据体行数据
     */
    @KSMethod
    public int[] batchCreateNewEntryRow(String entryKey, DynamicObject entityTemplate, int rowCount) {
        
        try(EntityTraceSpan span=EntityTracer.create(TRACETYPE_DATAMODEL, "batchCreateNewEntryRow")){
        	span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
        	span.addTag(TRACE_TAG_ROWCOUNT, String.valueOf(rowCount));
        	if(span.isRealtime()) {
        		span.addLocaleTag("template", entityTemplate);
        	}
            // The row count is checked before the entry key, so a call with zero rows and a blank
            // key reports the row-count error.
            if (rowCount <= 0) {
                IllegalArgumentException e =  new IllegalArgumentException(ResManager.loadKDString("不能创建0行。","AbstractFormDataModel_1", BOS_ENTITY_CORE));
        		span.error(e);
        		throw e;
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage(),"AbstractFormDataModel_2",BOS_ENTITY_CORE));
            	span.throwException(e);
            	throw e;
            }
            // The property must be an entry property; any other kind fails on this cast, and only
            // a missing property reaches the null check below.
            EntryProp prop = (EntryProp)getProperty(entryKey);

            if (prop == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getMessage1(),
                    ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
        		span.addLocaleTag(TRACE_TAG_MAINTYPE, getMainEntityType());
                span.addLocaleTag(TRACE_TAG_ENTRYPROP, null);
                span.throwException(e);
                throw e;
            }
            this.cacheIsDirty = true;// 创建新行，Repository需要被修改

            // 模板数据创建
            DynamicObject temp = entityTemplate;
            if (temp == null) {
                EntryProp p = (EntryProp)getProperty(entryKey);
                temp = new DynamicObject(p.getDynamicCollectionItemPropertyType());
            }

            DynamicObject[] entryRows = this.createEntryRows(entryKey, temp, rowCount);
            // A null result from createEntryRows yields an empty array and skips the event;
            // cacheIsDirty has already been set.
            if (entryRows == null) {
                return new int[0];
            }

            // 非初始化状态下触发新增行事件，并清除新行的脏标记
            if (!this.isInitialized() && entryRows.length > 0) {
                this.modelEventProxy.fireAfterAddRow(
                    new AfterAddRowEventArgs(prop, toRowDataEntity(entryRows), -1));
                for (DynamicObject entryRow : entryRows) {
                    this.dirtyManager.clearDirty(entryRow);
                }
            }
            
            return getRowIndexs(entryRows);
        }
    }
    
}

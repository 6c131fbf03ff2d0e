package kd.bos.entity.datamodel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.BeforeTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.DefaultPropChangedContainer;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropChangedContainer;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.TotalEntriesEventArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.manager.IPluginManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldPropSeq;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IFieldSeq;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.TreeSubEntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.helper.RefBillDataSearchHelper;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ICorePermissionService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ITimeService;
import kd.bos.service.ServiceFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.CollectionUtils;
import kd.bos.utils.ObjectCheckUtil;
import kd.sdk.annotation.SdkPublic;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * 实体的基类数据结构 
 * <p>
 * 表单数据模型抽象类。
 * <p>
 * <p>
 * 该类为FormDataModel，DynamicFormDataModel提供数据操作实现方法.
 * </p>
 * <p>
 * Base form data model: entry row access, cache update and setting basedata or reference-bill
 * fields from a typed number.
 * <p>
 * 表单数据容器基础类
 *
 * @see kd.bos.entity.datamodel.FormDataModel
 * @see kd.bos.entity.datamodel.DynamicFormDataModel
 * @see kd.bos.entity.datamodel.IDataModel
 * @see kd.bos.entity.datamodel.runtime.ICardDataModel
 */
@SdkPublic
public abstract class  AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
    /**
     * Shared logger; it warns once per model when an entry passes 200000 rows and records
     * timestamps around the cloning of multi-basedata items during row copies.
     */
    private static Log log = LogFactory.getLog(AbstractFormDataModel.class);
    /**
     * Span type and tag keys used with EntityTracer; many methods add tag values only when
     * span.isRealtime() is true, so building those strings is skipped when realtime tracing is
     * off.
     */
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
    /**
     * Name of the 1-based row number carried by every entry row. Throughout this class a row index
     * is seq - 1 and initEntrySysFields writes seq = row + 1, so a row written with seq 4 is
     * reported to listeners and callers at index 3.
     */
    public static final String SEQ_FIELD_NAME = "seq";
    /**
     * Resource project passed to ResManager.loadKDString together with the resource keys below
     * when loading localized exception messages.
     */
    private static final String BOS_ENTITY_CORE = "bos-entity-core";
    private static final String ABSTRACT_FORM_DATA_MODEL_2 = "AbstractFormDataModel_2";
    private static final String ABSTRACT_FORM_DATA_MODEL_3 = "AbstractFormDataModel_3";
    private static final String NOT_IMPLEMENTS_MESSAGE = "not implements!!!";
    private static final String ABSTRACT_FORM_DATA_MODEL_11 = "AbstractFormDataModel_11";
    private static final String ENTRY_ISFILTER = "entryIsFilter";
    private static final String ENTRY_QUERYPARAM = "entryQueryParam";
    /**
     * attachmentservice
     */
    private IAttachmentService iAttachmentService = null;
    /**
     * Stack of cells being written outside init mode: setValuePrivate pushes the (row object,
     * property) pair before the write and pops it afterwards, and a refused Push skips the write,
     * so a property-changed handler cannot recursively rewrite the cell that is still being set.
     */
    private SetValueCallManager<SetValueCallInfo> callManager;
    /**
     * 脏数据管理实例。
     */
    private DirtyManager dirtyManager;
    
    /**
     * Per-entry UI state keyed by entry key; each inner map holds "row" (the current row index)
     * and "fieldKey" (the focused column). createNewData without a supplied object replaces the
     * whole map, which resets the focus of every entry.
     */
    Map<String, Object> entryStates = new HashMap<>();
    /**
     * Free-form name/value bag for callers and plugins; createNewData reads the
     * "fireAfterCreateNewData" and "MODEL_INIT_BY_WEBAPI" flags from it to decide whether
     * AfterCreateNewData fires.
     */
    private Map<String, Object> contextVariable = new HashMap<>();
    /**
     * Root entity when the model holds its data locally. While it is null getRepository builds a
     * cache-backed repository instead; updateCache sets it back to null after flushing.
     */
    protected DynamicObject dataEntity;
    /**
     * 单据体行数超 20w 日志标记
     */
    private boolean entryRowExceedLogFlag = false;
    
    /**
     * Nesting depth of beginInit/endInit. While above zero isInitialized returns true: row add,
     * delete and move events are not fired, and setValue reports writes through
     * fireInitPopertyChanged instead of attaching per-write listeners.
     */
    protected AtomicInteger initCounter;
    /**
     * Built lazily by getRepository, replaced by createNewData and getDataEntity(true), and
     * cleared by updateCache so the next access rebuilds it from the current dataEntity.
     */
    protected IDataModelRepository repository;
    private MainEntityType mainEntityType;
    protected String pageId;
    private String entityName;
    private String appId;
    /**
     * Permission item handed to the F7 filter builders in setItemValueByNumber and
     * setItemValueByID; the five-argument constructor overrides this default.
     */
    String permissionItem="47156aff000000ac";
    /**
     * Map supplied by the caller and shared with it: the public constructors register the event
     * proxy and property-changed container into it, so the caller's own map gains those two
     * entries.
     */
    private Map<Class<?>, Object> services;
    /**
     * 模型的数据是否有变更。
     */
    private boolean cacheIsDirty = false;
    /**
     * Looked up from services on first use by getTimeService.
     */
    ITimeService timeService;
    /**
     * 模型事件代理。
     */
    protected ModelEventProxy modelEventProxy;
    /**
     * While this container is suspended, ModelPropertyChangeListener hands property-changed events
     * to it through raise instead of firing them on the event proxy.
     */
    private PropChangedContainer propChangedContainer;
    /**
     * True only while an init-mode setValue is writing; updateCache checks it so that a cache
     * flush triggered from inside that write keeps the current dataEntity and repository in place.
     */
    private boolean onSetValue = false;
    /**
     * Localized text for a blank entry key; callers pass this text on to loadKDString again
     * together with their own resource key.
     */
    private String getEntryKeyEmptyMessage(){
    	return ResManager.loadKDString("参数 'entrykey' 不能为空. ","AbstractFormDataModel_17", BOS_ENTITY_CORE);
    }
    /**
     * Localized text used when an entry key resolves to no property of the main entity type.
     */
    private String getNotEntryMessage(){
    	return ResManager.loadKDString("必须是为单据体创建新行. ","AbstractFormDataModel_18", BOS_ENTITY_CORE);
    }
    /**
     * Shared setup for every constructor: init depth zero, an empty call stack, a dirty manager
     * bound to this model, and a property-changed container wired to the same event proxy that
     * fires all model events.
     */
    private AbstractFormDataModel() {
    	initCounter = new AtomicInteger(0);
        this.callManager = new SetValueCallManager<>();
        this.dirtyManager=new DirtyManager(this);
        modelEventProxy = new ModelEventProxy();
        propChangedContainer = new DefaultPropChangedContainer(this, modelEventProxy);
    }

    /**
     * Builds a model around an already resolved entity type. No pageId and no services map are set
     * on this path, and because mainEntityType is already non-null, getMainEntityType returns it
     * without firing GetEntityType.
     */
    public AbstractFormDataModel(MainEntityType entityType){
    	 this();
         mainEntityType = entityType;
         entityName=mainEntityType.getName();
    }

    /**
     * The entity type is not resolved here; getMainEntityType looks it up by entityName on first
     * use and lets listeners replace it.
     */
    public AbstractFormDataModel(String entityName, String pageId, Map<Class<?>, Object> services){
        this();
        this.entityName=entityName;
        this.pageId = pageId;
        this.services = services;

        this.services.put(ModelEventProxy.class, modelEventProxy);
        this.services.put(PropChangedContainer.class, propChangedContainer);
    }

    /**
     * Same as the three-argument form, plus the app id and permission item that the F7 filter
     * builders in setItemValueByNumber and setItemValueByID use.
     */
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
        // Registering the same class twice keeps only the later service.
        this.services.put(clazz, service);
    }

    /**
     * 通过class获取服务实例
     * @param clazz 服务class
     * @param <T> 服务实例
     * @return 服务实例
     */
    public <T> T getService(Class<?> clazz){
        // Unchecked cast: a missing class yields null, and a mismatched T fails with
        // ClassCastException at the caller's assignment rather than inside this method.
        return (T)this.services.get(clazz);
    }

    public SetValueCallManager<SetValueCallInfo> getCallManager() {
        return callManager;
    }

    public MainEntityType getMainEntityType() {
        // Resolved once and then cached: the Empty sentinel's name maps to MainEntityType.Empty
        // and any other name goes to EntityMetadataCache. GetEntityType listeners may return a
        // replacement type, which is then used for the rest of the model's life.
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
        // Calls must pair with beginInit. An extra endInit drives the depth below zero, and
        // isInitialized then stays false until enough beginInit calls bring it back above zero.
        this.initCounter.getAndDecrement();
    }

    @KSMethod
    public void beginInit() {
        this.initCounter.getAndIncrement();
    }

    @KSMethod
    public boolean isInitialized() {
        // True means the model is inside an init block, not that it has finished initializing.
        // Example: beginInit, beginInit, endInit leaves depth 1, so this still returns true.
        return this.initCounter.get() > 0;
    }

    /**
     * 获取主实体单据数据，不包含单据体
     * 
     * @see DynamicObject
     */
    @KSMethod
    public DynamicObject getDataEntity() {
        // Header-only read; without includeEntry no switch from cache-backed to local repository
        // takes place.
        return this.getDataEntity(false);
    }
    public ITimeService getTimeService() {
    	// Cached only once found; while ITimeService is not registered every call looks it up
    	// again and returns null.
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
        // With a cache-backed repository, asking for entries pulls the full entity through getAll,
        // keeps it as dataEntity and swaps in a local repository wrapping it together with the old
        // cache repository, so later reads and writes act on that same object. With any other
        // repository both flag values just return its root entity.
        if (includeEntry && getRepository() instanceof DataModelCacheRepository) {
            DataModelCacheRepository cacheRepository = (DataModelCacheRepository) getRepository();
            // 取出完整数据，并替换为离线的repository
            this.dataEntity = cacheRepository.getAll();
            this.repository = new DataModelLocalRepository(this, this.dataEntity, cacheRepository);
            return this.dataEntity;
        }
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
        // The Empty placeholder type is never reported as changed, whatever the dirty manager
        // holds.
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
    		// Clearing the flag also resets the root's removed-items state, so rows deleted
    		// earlier stop counting as a change.
    		this.dirtyManager.setBizChanged(value);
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
        // Resolution order: a supplied object is used as-is; otherwise CreateNewData listeners may
        // supply one; otherwise a blank instance gets default values. The initializer then runs,
        // AfterCreateNewData fires unless suppressed, and the business-change flag is cleared on
        // every successful path.
        try(EntityTraceSpan span=EntityTracer.create(TRACETYPE_DATAMODEL, "createNewData",EntityTraceHint.getHintLinkAPM())){
        	if(span.isRealtime()) {
        		span.addTag("newObject", newObject==null? TRACE_NULL_VALUE:"object");
        		span.addTag("initializer",initializer==null? TRACE_NULL_VALUE:"initializer");
        	}
            boolean fireAfterCreateNewDataEvent = true; // 是否触发AfterCreateNewData事件 默认需要触发
            /**根据是否需要触发来设定相应变量**/
            Object fireAfterCreate = getContextVariable("fireAfterCreateNewData");
            // Only an explicit Boolean.FALSE suppresses the event; null or any other value keeps
            // it enabled.
            if (Boolean.FALSE.equals(fireAfterCreate)) {
                fireAfterCreateNewDataEvent = false;
            }

            // A supplied object gets no CreateNewData event and no default values; anything that
            // is not a DynamicObject fails at this cast with ClassCastException.
            if (newObject != null) {
                this.dataEntity = (DynamicObject)newObject;
                this.repository = new DataModelLocalRepository(this, this.dataEntity);
                // 如果是从webapi调用进来的，不需要触发AfterCreateNewData事件
                Object isFromWebApi = getContextVariable("MODEL_INIT_BY_WEBAPI");
                if (Boolean.TRUE.equals(isFromWebApi)) {
                    fireAfterCreateNewDataEvent = false;
                }
            } else {
                BizDataEventArgs e = new BizDataEventArgs();
                e.setIsExecuteRule(true); // 设置规则是否参与计算
                e.setFireAfterCreateNewData(true); // 是否触发AfterCreateNewData事件
                // Entry focus is reset before listeners run, so they start from fresh per-entry
                // state.
                entryStates = new HashMap<>();
                modelEventProxy.fireCreateNewData(e); // CreateNewData事件
                if (e.getDataEntity() != null) {
                    this.dataEntity = (DynamicObject)e.getDataEntity();
                    this.repository = new DataModelLocalRepository(this, this.dataEntity);
                } else {
                    // The repository is created before createDefaultEntity because default
                    // handlers and default-row creation write through this model; clearDirty
                    // afterwards keeps those defaults from counting as user edits.
                    this.dataEntity = newDataEntity();
                    this.repository = new DataModelLocalRepository(this, this.dataEntity);
                    this.createDefaultEntity();
                    this.dirtyManager.clearDirty();
                }
                // Either the context flag or a listener turning off setFireAfterCreateNewData
                // suppresses the after event.
                fireAfterCreateNewDataEvent = fireAfterCreateNewDataEvent && e.isFireAfterCreateNewData();
            }

            // Runs after dataEntity and repository are in place, so the initializer can work
            // through the model. A failed result throws KDBizException with its message, or a
            // generic message when that is blank, and AfterCreateNewData is then not fired.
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
            // Leaves the new data reported as unchanged, whatever the initializer and listeners
            // wrote into it.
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
        // Defaults are applied in three steps: the main org field, then the bill type field, then
        // every other non-system field in field-sequence order, skipping those two so they are not
        // applied twice. Row index -1 addresses the header. Entries with a positive default row
        // count then receive that many rows.
        try(EntityTraceSpan span=EntityTracer.create(TRACETYPE_DATAMODEL, "createDefaultEntity",EntityTraceHint.getHintLinkAPM())){
        	MainEntityType entityType = getDataEntityType();
            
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
        	// Properties without IFieldSeq get the SimpleProp sequence value; PropertySeqItemSort
        	// then orders all items by that value.
        	for (IDataEntityProperty property : propertyCollection) {	//按照字段顺序生成字段默认值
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
        		// Case-insensitive skip of the main org and bill type fields, which already
        		// received their defaults above.
        		if(StringUtils.isNotBlank(mainOrgField) && mainOrgField.equalsIgnoreCase(property.getName())) {
        			continue;
        		}
        		if(StringUtils.isNotBlank(billTypeField) && billTypeField.equalsIgnoreCase(property.getName())) {
        			continue;
        		}
        		if(property instanceof IFieldHandle && !((IFieldHandle) property).isSysField()) {
        			((IFieldHandle)property).applyDefaultValue(this,this.dataEntity,-1);
        		}
        	}
            // 初始化单据体默认行数
            for (ICollectionProperty cp : entityType.getProperties().getCollectionProperties(false)) {
                // Non-entry collection properties are ignored; a default row count of 0 or less
                // creates nothing, because batchCreateNewEntryRow rejects such counts.
                if (cp instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp)cp;
                    int rows = entryProp.getDefaultRows();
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
        // With no local root the repository is cache-backed; with one, it is a local repository
        // around that object. The choice sticks until repository is replaced or cleared by
        // updateCache.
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
        // Missing state reads as row 0. A negative stored row becomes 0 when the entry has rows
        // and stays negative when it is empty: -1 with 3 rows gives 0, -1 with 0 rows gives -1.
        Map<String, Object> state = getEntryState(entryKey);
        Object row = state.get("row");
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
        // Returns an empty string, not null, when no column has focus.
        return fieldKey == null ? "" : (String)fieldKey;
    }

    /**
     * 获取单据体当前行对象
     */
    public DynamicObject getEntryCurrentRow(String entryKey) {
        // Follows the normalized index, so an unset focus on a non-empty entry returns row 0.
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
    	// The template instance itself becomes the new row, not a copy of it.
    	return (this.batchCreateNewEntryRow(entryKey, entityTemplate, 1))[0];
    }

    /**
     * 创建单据体单行数据
     */
    @KSMethod
    public int createNewEntryRow(String entrykey) {
        // Returns -1 only when an empty index array comes back; a zero row count throws in
        // batchCreateNewEntryRow instead.
        int[] arrayRow = this.batchCreateNewEntryRow(entrykey, 1);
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
        
        // Checks run in order: row count, entry key, then the property; each failure is recorded
        // on the span before being thrown to the caller.
        try(EntityTraceSpan span=EntityTracer.create(TRACETYPE_DATAMODEL, "batchCreateNewEntryRow")){
        	span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
        	span.addTag(TRACE_TAG_ROWCOUNT, String.valueOf(rowCount));
        	if(span.isRealtime()) {
        		span.addLocaleTag("template", entityTemplate);
        	}
            if (rowCount <= 0) {
                IllegalArgumentException e =  new IllegalArgumentException(ResManager.loadKDString("不能创建0行。","AbstractFormDataModel_1", BOS_ENTITY_CORE));
        		span.error(e);
        		throw e;
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getEntryKeyEmptyMessage(),ABSTRACT_FORM_DATA_MODEL_2,BOS_ENTITY_CORE));
            	span.throwException(e);
            	throw e;
            }
            EntryProp prop = (EntryProp)getProperty(entryKey);

            if (prop == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getNotEntryMessage(),
                    ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
        		span.addLocaleTag(TRACE_TAG_MAINTYPE, getMainEntityType());
                span.addLocaleTag(TRACE_TAG_ENTRYPROP, null);
                span.throwException(e);
                throw e;
            }
            this.cacheIsDirty = true;// 创建新行，Repository需要被修改

            // 模板数据创建
            DynamicObject temp = entityTemplate;
            // Without a template a blank row of the entry item type is used. Either way that
            // object becomes the first row, and any further rows are cloned from it after its
            // defaults have been applied.
            if (temp == null) {
                EntryProp p = (EntryProp)getProperty(entryKey);
                temp = new DynamicObject(p.getDynamicCollectionItemPropertyType());
            }

            DynamicObject[] entryRows = this.createEntryRows(entryKey, temp, rowCount);
            if (entryRows == null) {
                return new int[0];
            }

            // 非初始化状态下触发新增行事件，并清除新行的脏标记
            if (!this.isInitialized() && entryRows.length > 0) {
                this.modelEventProxy.fireAfterAddRow(
                    new AfterAddRowEventArgs(prop, toRowDataEntity(entryRows), -1));
                // Dirty flags are cleared after the event, so values that AfterAddRow listeners
                // write into the new rows do not mark the model changed either.
                for (DynamicObject entryRow : entryRows) {
                    this.dirtyManager.clearDirty(entryRow);
                }
            }
            
            // Indexes come from each row's seq, e.g. seq 4 and 5 give [3, 4].
            return getRowIndexs(entryRows);
        }
    }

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

        // Unlike the count-based overload there is no row-count check: a null or empty setter
        // creates nothing, fires nothing and returns an empty array.
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "batchCreateNewEntryRow")) {
            span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
            if(span.isRealtime()) {
                span.addTag(TRACE_TAG_VALUE, (values == null ? TRACE_NULL_VALUE : "TableValueSetter"));
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getEntryKeyEmptyMessage(), ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE));
                span.throwException(e);
                throw e;
            }

            EntryProp prop = (EntryProp) this.getProperty(entryKey);
            if (prop == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString(getNotEntryMessage(),
                        ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
                span.addLocaleTag(TRACE_TAG_MAINTYPE, getMainEntityType());
                span.addLocaleTag(TRACE_TAG_ENTRYPROP, prop);
                span.throwException(e);
                throw e;
            }

            this.cacheIsDirty = true;
            // Rows are created with defaults first; the setter's values then overwrite those
            // defaults column by column.
            DynamicObject[] entryRows = this.createEntryRows(entryKey, values);

            // 模型未初始化时插行：触发插行事件后清除新行的脏标记。
            if (!this.isInitialized() && entryRows.length > 0) {
                this.modelEventProxy.fireAfterAddRow(new AfterAddRowEventArgs(prop, this.toRowDataEntity(entryRows)));
                for (DynamicObject entryRow : entryRows) {
                    this.dirtyManager.clearDirty(entryRow);
                }
            }

            return this.getRowIndexs(entryRows);
        }
    }

    private void createDefaultSubEntity(String entryKey, DynamicObject[] entryRows){
        // Creates default sub-entry rows under freshly created parent rows. Sub-entry creation
        // addresses the parent entry's current row, so the parent's focus is moved to each new row
        // (seq - 1) in turn and restored to its old value at the end.
        if (entryRows == null || entryRows.length <= 0) {
            return;
        }
        int oldIndex = this.getEntryCurrentRowIndex(entryKey);
        // All rows share one type, so the first row's type describes the sub-entry properties of
        // every row.
        DynamicObjectType dt = entryRows[0].getDynamicObjectType();
        DynamicProperty dp = (DynamicProperty) dt.getProperty(SEQ_FIELD_NAME);
        List<ICollectionProperty> subEntryProps = dt.getProperties().getCollectionProperties(false);
        for (ICollectionProperty p1 : subEntryProps) {
            if (!(p1 instanceof SubEntryProp)) {
                continue;
            }
            SubEntryProp p =(SubEntryProp)p1;
            for (int i = 0; i < entryRows.length; ++i) {
                setEntryCurrentRowIndex(entryKey, (Integer) dp.getValue(entryRows[i]) - 1);
                DynamicObject temp = new DynamicObject(p.getDynamicCollectionItemPropertyType());
                // startZero is true because a new parent row has no sub-rows yet; a sub-entry
                // whose default row count is 0 or less gets an empty array back and no rows.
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
            // No values means no rows, so callers receive an empty array rather than blank rows.
            return new DynamicObject[0];
        }

        EntryProp prop = (EntryProp) this.getMainEntityType().findProperty(entryKey);
        DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();

        // 基础资料字段 数组。用于判断是否是基础资料字段。
        Set<String> allBaseFields = new HashSet(16);

        // 收集复杂属性（基础资料）的字段名。
        List<IComplexProperty>  props = dt.getProperties().getComplexProperties(false);
        // Names of complex (reference) properties on the row type; values supplied for these names
        // are treated as primary keys.
        for (IComplexProperty p : props) {
            allBaseFields.add(p.getName());
        }

        // The row count follows the setter's count; default values and default sub-rows exist
        // before the supplied values are written over them.
        DynamicObject[] dataEntities = this.createEntryEntity(entryKey, new DynamicObject(dt), values.getCount());
        createDefaultSubEntity(entryKey, dataEntities);
        for (int i = 0; i < dataEntities.length; i++) {
            for (String fld : values.getFields()) {
                DynamicObject entity = dataEntities[i];
                // 如果是基础资料字段，就把这个字段变成父标识的赋值。
                if (allBaseFields.contains(fld)) {
                    // A reference value is stored under "<field>_id", e.g. field "material" with
                    // value 1001 sets material_id = 1001; the referenced object itself is filled
                    // afterwards.
                    entity.set(fld + "_id", values.get(fld, i));
                } else {
                    entity.set(fld, values.get(fld, i));
                }
            }
        }

        // 填充基础资料的NAME值
        if (dataEntities.length > 0) {
            // Fills the referenced objects for the ids just written into all new rows in one call.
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

        // A count of 0 or less returns an empty array without touching the repository.
        if (rowCount <= 0) {
            return new DynamicObject[0];
        }

        DynamicObject[] dataEntities = new DynamicObject[rowCount];

        // 当前列表中已经存在的行数值。
        int start = 0;
        // Appending continues after the existing rows; startZero numbers rows from 0 for a parent
        // row that has no sub-rows yet.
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
        // The first row is numbered and added to the repository before defaults are applied at its
        // row index; only this row runs the default handlers.
        this.getRepository().addNewRows(entryKey, new DynamicObject[]{first});
        this.setDefaultValue(first, start);


        // 给第一位补充一行，后面的创建会基于第一行。
        dataEntities[0] = first;

        // 标记当前表单模型缓存中的数据发生变更。
        this.cacheIsDirty = true;

        // Remaining rows are clones of the first, so they inherit its defaults without running the
        // handlers again; each gets its own seq. Example: 3 existing rows and rowCount 2 give the
        // template seq 4 and one clone seq 5.
        for (int i = start + 1; i < start + rowCount; i++) {
            DynamicObject newObj = (DynamicObject) OrmUtils.clone(first, false, true);
            this.initEntrySysFields(entryKey, newObj, i);
            dataEntities[i - start] = newObj;
        }
        // 将首行之外的新行加入缓存。
        DynamicObject[] cacheItmes = (DynamicObject[]) ArrayUtils.subarray(dataEntities, 1, dataEntities.length);
        // Clones are added to the repository in one batch after the first row.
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
        // Convenience overload with isCopyEmptyRow false; the returned flag is dropped.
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

        // Copies one row or the header from srcObj into currObj through setValue at rowIndex, so
        // field handlers and events see each value. Returns true if any copied field held data,
        // any child entry kept a row, or isCopyEmptyRow is set.
        boolean isCanCopySonEntityRow = false;
        boolean isCanCopyCurrentEntityRow = false;
        String pkFieldName = entity.getPrimaryKey().getName();
        Map<String, IDataEntityProperty> entityFields = entity.getFields();

        List<IDataEntityProperty> itemProps = new ArrayList<IDataEntityProperty>();
        for (IDataEntityProperty property : entityFields.values()) {

            // 先处理值类型字段，辅助资料类型字段随后处理
            if (fieldCanCopy(pkFieldName, property, srcObj)) {
                // Item-class and flex fields are held back and copied after every other field of
                // this level.
                if (property instanceof ItemClassProp || property instanceof FlexProp) {
                    itemProps.add(property);
                    continue;
                }


                // A field counts toward keeping the row only when copyFieldValue reports data.
                if (this.copyFieldValue(property, srcObj, currObj, rowIndex)) {
                    isCanCopyCurrentEntityRow = true;
                }
            } else if (property instanceof IFieldHandle) {
                // 不可复制的字段重新应用默认值
                IFieldHandle iFieldHandle = (IFieldHandle) property;
                // Fields that cannot be copied get their default re-applied on the target instead
                // of keeping the source value.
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
            // Child entries are copied recursively; link entries are skipped unless
            // isCopyLinkEntry is set.
            if (property instanceof EntryProp) {
                if (property instanceof LinkEntryProp && !isCopyLinkEntry) {
                    continue;
                }
                isCanCopySonEntityRow |= this.copyEntryRows((EntryProp) property, srcObj, currObj, isCopyLinkEntry, isCopyEmptyRow);
            }
        }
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

        // Rebuilds currObj's child entry from srcObj's. Each new row is numbered, appended and
        // made the entry's current row before copying, because setValue inside copyEntityData
        // addresses rows by index and, for sub-entries, by the parent's current row. Plain entries
        // drop rows without data; tree entries keep every row first and prune afterwards.
        boolean isCanCopyEntityRows = false;

        // 获得源对象和当前对象的分录集合。
        DynamicObjectCollection srcEntryRows = (DynamicObjectCollection) entryProp.getValueFast(srcObj);
        DynamicObjectCollection currentEntryRows = (DynamicObjectCollection) entryProp.getValueFast(currObj);

        Map<Object, Object[]> canCopySrcRows = new HashMap<>();
        Map<Integer, DynamicObject[]> srcToCurrRows = new HashMap<>();
        // Existing target rows are discarded before copying begins.
        currentEntryRows.clear();


        int row = 0;
        for (DynamicObject srcEntryRow : srcEntryRows) {

            DynamicObject currentEntryRow = new DynamicObject((EntityType) entryProp.getItemType());
            IDataEntityProperty dpSeq = currentEntryRow.getDynamicObjectType().getProperty(SEQ_FIELD_NAME);
            // seq follows kept rows only, so surviving rows stay numbered 1..n without gaps.
            dpSeq.setValueFast(currentEntryRow, row + 1);

            currentEntryRows.add(currentEntryRow);

            this.setEntryCurrentRowIndex(entryProp.getName(), row);

            // 复制单据体行实体类型
            boolean isCanCopyCurrentEntityRow = this.copyEntityData((EntityType) entryProp.getItemType(), srcEntryRow, currentEntryRow, row,
                    isCopyLinkEntry, isCopyEmptyRow);

            if ((entryProp instanceof ITreeEntryProp) && !isCopyEmptyRow) {
                IDataEntityType treeEntryType = entryProp.getItemType();
                IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();
                Object[] canCopySrcRowResult = new Object[2];
                canCopySrcRowResult[0] = srcEntryRow;
                canCopySrcRowResult[1] = isCanCopyCurrentEntityRow;
                // Tree rows are keyed by source primary key with the source row and its has-data
                // flag, which the pruning and re-linking steps read after the loop.
                canCopySrcRows.put(pkProperty.getValueFast(srcEntryRow), canCopySrcRowResult);

            }

            // 如果当前行,上的数据,没有一个字段有值, 贴的时候就不在模型上创建新行了
            else if (!isCanCopyCurrentEntityRow) {
                // Dropped row: row is not advanced, so the next source row reuses this seq.
                // Example: source rows A (empty) and B (with data) give a single target row, B,
                // with seq 1.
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
            // Keyed by target row index; for tree entries every source row is kept here, so the
            // key also equals the source index.
            srcToCurrRows.put(row, srcCurrRow);
            row++;
        }

        if (entryProp instanceof ITreeEntryProp) {

            if (!isCopyEmptyRow) {
                // Tree rows without data are pruned only when empty rows are not being copied;
                // fresh ids and re-linked pids are assigned in both cases.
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

        // Keeps every tree row that has data plus all of its ancestors and removes the rest,
        // renumbering seq and moving the entry focus for the survivors.
        Map<Object, Boolean> resultMap = new HashMap<>();
        IDataEntityType treeEntryType = entryProp.getItemType();
        IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();


        for (DynamicObject srcEntryRow : srcEntryRows) {

            // Marks this row's key and, through getTreeEntryPRow, its parent chain when the row
            // has data.
            getTreeEntryCanCopyEntityRow(resultMap, canCopySrcRows, treeEntryType, srcEntryRow);
        }
        //已经全拷贝了
        if (resultMap != null && srcEntryRows != null && srcEntryRows.size() == resultMap.size()) {
            return;
        }
        // Walks source rows by index, which matches srcToCurrRows keys because copyEntryRows kept
        // every tree row. Example: an empty root with a child that has data keeps both; an empty
        // sibling with nothing below it is removed.
        int row = 0;
        for (int i = 0; i < srcEntryRows.size(); i++) {

            DynamicObject srcEntryRow = srcEntryRows.get(i);
            Object pkId = pkProperty.getValueFast(srcEntryRow);
            DynamicObject currentEntryRow = srcToCurrRows.get(i)[1];

            // 如果当前行数据为空
            if (!resultMap.containsKey(pkId)) {
                // Removed from both the collection and the pairing map, so id regeneration
                // afterwards does not touch it.
                srcToCurrRows.remove(i);
                currentEntryRows.remove(currentEntryRow);
            } else {
                IDataEntityProperty dpSeq = currentEntryRow.getDynamicObjectType().getProperty(SEQ_FIELD_NAME);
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

        // Rows without data mark nothing themselves; they survive only when a descendant marks
        // them as an ancestor.
        if (!(Boolean) pkResult[1]) {
            return;
        }

        resultMap.putIfAbsent(pkId, true);
        getTreeEntryPRow(resultMap, canCopySrcRowsFlag, treeEntryType, srcEntryRow);


    }

    private void getTreeEntryPRow(Map<Object, Boolean> resultMap,
                                  Map<Object, Object[]> canCopySrcRowsFlag,
                                  IDataEntityType treeEntryType,
                                  DynamicObject srcEntryRow) {


        // Looks up the parent by pid among the copied rows; a root row or a pid that names no
        // copied row ends the walk.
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
            // The parent's key is marked and the walk continues from the parent upward.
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

        // The primary key is never copied, so each new row keeps its own key.
        if (field.getName().equalsIgnoreCase(pkFieldName)) {
            return false;
        }

        // 判断是否是系统字段。
        if (field instanceof IFieldHandle) {
            // System fields and fields marked not copyable are excluded.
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
            // Fields that the privacy centre desensitizes for the current language in the "FORM"
            // scene are not copied from this source object.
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

        // Returns whether the copied value counts as row data. Multi-basedata items are cloned
        // into the target collection directly, bypassing setValue; the other field kinds go
        // through setValue at rowIndex.
        boolean isCanCopyCurrentEntityRow = false;
        Object fieldValue = field.getValueFast(oldObj);
        if (field instanceof MulBasedataProp) {

            MulBasedataProp mulBaseDataField = (MulBasedataProp) field;
            DynamicObjectCollection oldDynObjColl = (DynamicObjectCollection) mulBaseDataField.getValueFast(oldObj);
            DynamicObjectCollection newDynObjColl = (DynamicObjectCollection) mulBaseDataField.getValueFast(newObj);
            // The target is cleared only when the source has items, so an empty source leaves the
            // target's items untouched.
            if (!oldDynObjColl.isEmpty()) {
                newDynObjColl.clear();
            }

            // 记录需要复制的附件。
            List<DynamicObject> copyAttFiledList = new ArrayList<>(10);
            // 处理附件字段。
            boolean isAttachmentProp = field instanceof IAttachmentProp;
            // Attachment fields are copied by the attachment service under this page id and always
            // count as data, even when empty.
            if (isAttachmentProp) {
                getAttachmentService().copyAttachmentField(oldDynObjColl, newDynObjColl, this.getPageId());
                return true;
            }
            // 逐行做原始数据的拷贝到新数据中。
            int count = oldDynObjColl.size();
            for (int i = 0; i < count; i++) {
                DynamicObject oldDynObj = oldDynObjColl.get(i);
                log.info("before OrmUtils.clone1" + System.currentTimeMillis());
                // Each item is a clone marked dirty, so the target collection does not share
                // objects with the source.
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

            // Counts as data only when at least one item was copied.
            if (count > 0) {
                return true;
            }
            return false;
        } else if (field instanceof BasedataProp) {

            // A null source value is still written, clearing any default the target had.
            if (fieldValue == null) {
                this.setValue(field.getName(), null, rowIndex);
                return false;
            } else {

                this.setValue(field.getName(), fieldValue, rowIndex);
                // 单据体中的修改人字段不计入行是否有值
                if (EntryType.class.equals(field.getParent().getClass()) && field instanceof ModifierProp) {
                    // Exact class match on EntryType: a modifier field on a plain entry row does
                    // not by itself make that row worth keeping.
                    return false;
                }
                isCanCopyCurrentEntityRow = true;
            }

        } else if (field instanceof ComboProp) {
            oldObj.get(field.getName());

        } else if (field instanceof LargeTextProp) {

            // Large text keeps a "<field>_Tag" companion; the field counts as data only when the
            // tag exists on both sides and is copied. Example: copying field "remark" also copies
            // "remark_Tag".
            this.setValue(field.getName(), fieldValue, rowIndex);
            String tagKey = field.getName() + "_Tag";
            if (oldObj.get(tagKey) != null && newObj.get(tagKey) != null) {
                this.setValue(tagKey, oldObj.get(tagKey), rowIndex);
            } else {
                return false;
            }
            return true;
        }


        // Combo fields and plain value fields reach here. A value counts as data unless it is its
        // type's default or it is the modify-date field of a plain entry row.
        if (!ObjectCheckUtil.isDefaultValue(fieldValue)
                && !(EntryType.class.equals(field.getParent().getClass()) && field instanceof ModifyDateProp)) {
            isCanCopyCurrentEntityRow = true;
        }
        this.setValue(field.getName(), fieldValue, rowIndex);

        return isCanCopyCurrentEntityRow;
    }


    /**
     * Resolved once from ServiceFactory and reused for later copies.
     */
    private IAttachmentService getAttachmentService() {
        if (iAttachmentService == null) {
            iAttachmentService = (IAttachmentService) ServiceFactory.getService(IAttachmentService.class);
        }
        return iAttachmentService;
    }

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

		DynamicObjectType dt = (DynamicObjectType) prop.getComplexType();
		if (prop instanceof ItemClassProp && value instanceof DynamicObject) {
			dt = ((DynamicObject) value).getDynamicObjectType();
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

		if (pkValue == null || prop.getValueComparator().compareValue(pkValue)) {
			return false;
		} else {
			return isLegalDataForBd(dt, prop, pkValue);
		}
	}

	private boolean isLegalDataForBd(DynamicObjectType dt, BasedataProp prop, Object pkValue) {

		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter(dt.getPrimaryKey().getName(), "=", pkValue));
		MainEntityType type = EntityMetadataCache.getDataEntityType(dt.getName());
		IDataEntityProperty enableProp = type.findProperty("enable");
		if (prop.isShowUsed() && enableProp instanceof BillStatusProp
				&& StringUtils.isNotBlank(enableProp.getAlias())) {
			qFilters.add(new QFilter("enable", "=", "1"));
		}
		IBaseDataService basedataService = getService(IBaseDataService.class);
		long orgId = getUsedOrgId(prop);

		if (orgId != 0L) {

			QFilter baseDataIdsFilter = basedataService.getBaseDataFilter(dt.getName(), orgId);
			qFilters.add(baseDataIdsFilter);
		}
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

		// Gives every copied tree row a fresh id and repoints pid links among the copies, so the
		// copy forms a separate tree wired like the source.
		ITreeEntryType treeEntryType = (ITreeEntryType) entryProp.getItemType();
		IDataEntityProperty pkProperty = treeEntryType.getPrimaryKey();
		IDataEntityProperty pidProperty = treeEntryType.getPidProperty();

		Map<Object, DynamicObject> srcRows = new HashMap<>(16);
		Map<Object, DynamicObject> currRows = new HashMap<>(16);

		// 1. 生成主键ID并设置
		int count = srcToCurrRows.size();
		// The id kind follows the primary key type: varchar keys get string ids, others global
		// long ids, generated in one batch sized to the number of kept rows.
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
			// Both maps are keyed by the source primary key, which lets step 2 translate a source
			// pid into the new parent row.
			currRows.put(pkProperty.getValueFast(srcRow), currRow);

			// The index advances once per row, whichever id array is used.
			pkProperty.setValueFast(currRow, isStringPk ? stringIds[index++] : longIds[index++]);
		}

		// 2. 修复父子关系指向
		for (Map.Entry<Integer, DynamicObject[]> item : srcToCurrRows.entrySet()) {
			DynamicObject[] srcCurrRow = item.getValue();
			DynamicObject srcRow = srcCurrRow[0];
			DynamicObject currRow = srcCurrRow[1];

			Object srcPid = pidProperty.getValueFast(srcRow);
			// Only pids pointing at another copied row are rewritten; a root or a parent outside
			// the copied set keeps the copied pid. Example: source A (id 10) and child B (pid 10)
			// copied as A' with id 900 give B'.pid = 900.
			if (srcPid != null && srcRows.containsKey(srcPid)) {

				DynamicObject currPRow = currRows.get(srcPid);
				pidProperty.setValueFast(currRow, pkProperty.getValueFast(currPRow));
			}
		}
	}

	private IDataEntityProperty ensureSeqField(DynamicObject entityTemplate) {
		// Every entry row type must carry seq; a type without it throws KDException after the span
		// is tagged with the template and its type.
		IDataEntityProperty prop = entityTemplate.getDynamicObjectType().getProperty(SEQ_FIELD_NAME);
		if (prop == null) {
			KDException e = new KDException(new ErrorCode("####", ResManager
					.loadKDString("seq 列不存在", "AbstractFormDataModel_4", BOS_ENTITY_CORE, new Object[0])));

			try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "ensureSeqField")) {

				span.addLocaleTag("entityTemplate", entityTemplate);
				span.addLocaleTag("entityType", entityTemplate.getDataEntityType());
				span.throwException(e);
			}
			throw e;
		}
		return prop;
	}

	private int[] getRowIndexs(DynamicObject[] entryRows) {
		// Null or empty input gives an empty array; the seq property is looked up once on the
		// first row and read from every row.
		if (entryRows == null || entryRows.length <= 0) {
			return new int[0];
		}
		int[] indexs = new int[entryRows.length];
		IDataEntityProperty prop = ensureSeqField(entryRows[0]);
		for (int i = 0; i < entryRows.length; i++) {
			indexs[i] = entryRows[i].getInt(prop) - 1;
		}
		return indexs;
	}

	RowDataEntity[] toRowDataEntity(DynamicObject[] entryRows) {
		RowDataEntity[] rows = new RowDataEntity[entryRows.length];
		int i = 0;
		for (DynamicObject row : entryRows) {
			// The row index passed to event listeners is seq - 1.
			int seq = row.getInt(SEQ_FIELD_NAME);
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
		// Defaults follow field-sequence order and are applied inside an init block, so writes
		// made by default handlers take setValue's init path; the dirty flags they leave are
		// cleared at the end.
		DataEntityPropertyCollection propertyCollection = entity.getDynamicObjectType().getProperties();
		List<PropertySeqItem> items = new ArrayList<>(propertyCollection.size());
		for (IDataEntityProperty property : propertyCollection) {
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

		// BeforeDeleteEntry may cancel, and both delete events fire only outside init mode; in
		// init mode the entry is emptied without events.
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "deleteEntryData")) {

			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
			}
			EntryProp entryProp = (EntryProp) getProperty(entryKey);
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

		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "insertEntryRow")) {

			span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
			span.addTag(TRACE_TAG_ROW, String.valueOf(row));
			if (StringUtils.isBlank(entryKey)) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager
						.loadKDString(getEntryKeyEmptyMessage(), ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE, new Object[0]));
				span.throwException(e);
				throw e;
			}

			EntryProp entryProp = (EntryProp) getProperty(entryKey);
			if (entryProp == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager
						.loadKDString(getNotEntryMessage(), ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE, new Object[0]));
				span.addLocaleTag(TRACE_TAG_MAINTYPE, getMainEntityType());
				span.addLocaleTag(TRACE_TAG_ENTRYPROP, null);
				span.throwException(e);
				throw e;
			}
			// For a plain entry, or a tree position outside the rows, the row goes at row, and the
			// private overload turns a row at or past the end into an append.
			int position = row;
            int entryRowCount = getEntryRowCount(entryKey);
			DynamicObject newInsertObj = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());

			// Tree entry with a valid row: the new row becomes a child of that row, placed at the
			// position TreeEntryProp computes from the whole entry.
			if ((entryProp instanceof ITreeEntryProp) && position >= 0 && position < entryRowCount) {
				DynamicObject[] entryRows = this.getEntryEntity(entryKey, 0, entryRowCount);
				position = TreeEntryProp.getTreeEntryInsertPosition(entryRows, position);

                DynamicObject activeRow = getEntryEntity(entryKey, row);
				// pid is set to the active row's key, which makes the new row its child.
				newInsertObj.set("pid", activeRow.getPkValue());
			}
			return insertEntryRow(entryProp, position, newInsertObj);
		}
	}

    public int[] batchInsertEntryRow(String entryKey, int row, int rowCount) {

        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "batchInsertEntryRow")) {

            span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_ROW, String.valueOf(row));
                span.addTag(TRACE_TAG_ROWCOUNT, String.valueOf(rowCount));
            }
            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager
                        .loadKDString(getEntryKeyEmptyMessage(), ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE, new Object[0]));
                span.throwException(e);
                throw e;
            }

            EntryProp entryProp = (EntryProp) getProperty(entryKey);
            if (entryProp == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager
                        .loadKDString(getNotEntryMessage(), ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE, new Object[0]));
                span.addLocaleTag(TRACE_TAG_MAINTYPE, getMainEntityType());
                span.addLocaleTag(TRACE_TAG_ENTRYPROP, null);
                span.throwException(e);
                throw e;
            }
            int position = row;
            DynamicObjectCollection newInsertObjectCol = new DynamicObjectCollection();
            // Tree entry with a valid row: the new rows go directly after that row as its
            // children, and that row is flagged as a group node.
            if ((entryProp instanceof ITreeEntryProp) && position >= 0 && position < getEntryRowCount(entryKey)) {
                position = position + 1;
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject newInsertObj = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                    DynamicObject activeRow = getEntryEntity(entryKey, row);
                    newInsertObj.set("pid", activeRow.getPkValue());
                    activeRow.set("isGroupNode", Boolean.TRUE);
                    newInsertObjectCol.add(newInsertObj);
                }
            } else {
                // Any other entry gets rowCount blank rows at row.
                for (int i = 0; i < rowCount; i++) {
                    newInsertObjectCol.add(new DynamicObject(entryProp.getDynamicCollectionItemPropertyType()));
                }
            }
            // Returns the positions used; no clamping happens here, so a row past the end still
            // appends but is reported at the requested index.
            return batchInsertEntryRow(entryProp, position, newInsertObjectCol);
        }
    }

    public int[] batchInsertEntryRow(EntryProp entryProp, int row, DynamicObjectCollection entryRows) {

        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "batchInsertEntryRow")) {

            span.addTag(TRACE_TAG_ENTRYKEY, entryProp.getName());
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_ROW, String.valueOf(row));
                span.addLocaleTag("entryRows", entryRows);
            }
            // A null collection throws; an empty one returns an empty array and changes nothing.
            if (entryRows == null) {
                IllegalArgumentException e = new IllegalArgumentException(
                        ResManager.loadKDString("参数 'entryRows' 不能为空", ABSTRACT_FORM_DATA_MODEL_11,
                                BOS_ENTITY_CORE, new Object[0]));
                span.throwException(e);
                throw e;
            }

            // Rows are placed one at a time at consecutive positions, each with seq position + 1
            // and defaults applied before the row joins the entry. Example: row 2 with three rows
            // returns [2, 3, 4].
            int position = row;
            int[] positons = new int[entryRows.size()];
            for (int i = 0; i < entryRows.size(); i++) {
                initEntrySysFields(entryProp.getName(), entryRows.get(i), position);
                DynamicObject[] newInsertObjs = new DynamicObject[1];
                newInsertObjs[0] = entryRows.get(i);
                setDefaultValue(newInsertObjs[0], position);
                // Appends when the position is at or past the current count and inserts otherwise;
                // the count is read again for every row.
                if (position >= getEntryRowCount(entryProp.getName())) {
                    getRepository().addNewRows(entryProp.getName(), newInsertObjs);
                } else {
                    getRepository().insertEntryRow(entryProp, position, newInsertObjs[0]);
                }
                createDefaultSubEntity(entryProp.getName(), newInsertObjs);
                // One AfterAddRow event per inserted row, each followed by clearing that row's
                // dirty flags, outside init mode only.
                if (!isInitialized() && newInsertObjs.length > 0) {
                    modelEventProxy.fireAfterAddRow(
                            new AfterAddRowEventArgs(entryProp, toRowDataEntity(newInsertObjs), position));
                    dirtyManager.clearDirty(entryRows.get(i));
                }
                positons[i] =  position++;
            }
            return positons;
        }
    }
    

    private int insertEntryRow(EntryProp entryProp, int row, DynamicObject entryRow) {

		// Positions at or past the row count become an append: with 5 rows, row 9 yields position
		// 5 and the row gets seq 6.
		int cRowCount = getEntryRowCount(entryProp.getName());
		int position = row;
		boolean isInsert = true;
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

		// Here the row joins the entry before its defaults run, unlike batchInsertEntryRow.
		setDefaultValue(newInsertObjs[0], position);
		createDefaultSubEntity(entryProp.getName(), newInsertObjs);
		if (!isInitialized() && newInsertObjs.length > 0) {
			modelEventProxy
					.fireAfterAddRow(new AfterAddRowEventArgs(entryProp, toRowDataEntity(newInsertObjs), position));
			dirtyManager.clearDirty(entryRow); // 新行默认值不作为MODEL的脏数据
		}
		// Returns the position actually used after clamping.
		return position;
	}

	protected void initEntrySysFields(String entryKey, DynamicObject newInsertObj, int row) {
		if (newInsertObj != null) {
			// Tree rows need an id because child rows take their parent's key as pid, so a blank
			// or zero key is filled with a generated string or global long id; rows that already
			// have a key keep it.
			if (newInsertObj.getDataEntityType() instanceof ITreeEntryType) {
				IDataEntityProperty entryIdProp = newInsertObj.getDataEntityType().getPrimaryKey();
				Object pkValue = newInsertObj.getPkValue();

				if (entryIdProp instanceof VarcharProp) {
					if (StringUtils.isBlank(pkValue)) {
						newInsertObj.getDataEntityType().getPrimaryKey()
								.setValueFast(newInsertObj, DB.genStringId(""));
					}
				} else if (pkValue == null || ((Long) pkValue).longValue() == 0L) {
					newInsertObj.getDataEntityType().getPrimaryKey()
							.setValueFast(newInsertObj, DB.genGlobalLongId());
				}
			}
			int startRowIndex = 0;
			if (getProperty(entryKey).getClass().equals(EntryProp.class)) {
				this.getDataEntity().getDataEntityState().getEntryStartRowIndex(entryKey);
			}

			// seq is always row + 1 here; e.g. row 0 gets seq 1.
			IDataEntityProperty dpSeq = ensureSeqField(newInsertObj);
			dpSeq.setValueFast(newInsertObj, startRowIndex + row + 1);
		}
	}

    @Override
    public void copyEntryRow(String entryKey, int[] row, boolean isCopyLinkEntry) {
        copyEntryRowPos(entryKey, row, isCopyLinkEntry, false);
    }

	@Override
	public void copyEntryRow(String entryKey, int[] row, boolean isCopyLinkEntry, boolean nextPos) {
	    copyEntryRowPos(entryKey, row, isCopyLinkEntry, nextPos);
	}

	/**
	 * 复制分录行
	 * @param nextPos 是否插入到所复制行的下方 false:尾部追加 true:插入到所复制行的下方
	 */
    private void copyEntryRowPos(String entryKey, int[] row, boolean isCopyLinkEntry, boolean nextPos) {
        // Copies the selected rows into new rows, appended at the end or placed right after the
        // last selected row, then restores the entry's focus.
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "copyEntryRow")) {
            span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
            if (span.isRealtime()) {
                span.addLocaleTag(TRACE_TAG_ROW, row);
                span.addLocaleTag("isCopyLinkEntry", isCopyLinkEntry);
            }

            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException argEx = new IllegalArgumentException(
                        ResManager.loadKDString(getEntryKeyEmptyMessage(), ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE));
                span.throwException(argEx);
                throw argEx;
            }

            EntryProp prop = (EntryProp) this.getProperty(entryKey);
            if (prop == null) {
                IllegalArgumentException argEx = new IllegalArgumentException(
                        ResManager.loadKDString(getNotEntryMessage(),
                                ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE));
                span.addLocaleTag(TRACE_TAG_MAINTYPE, getMainEntityType());
                span.addLocaleTag(TRACE_TAG_ENTRYPROP, null);
                span.throwException(argEx);
                throw argEx;
            }

            EntryType entryType = (EntryType) prop.getDynamicCollectionItemPropertyType();
            int start = this.getEntryRowCount(entryKey);
            // nextPos places the copies after the largest selected index; since that lies past
            // every source row, inserting there leaves the sources' indexes unchanged. Example:
            // copying [1, 3] from five rows with nextPos inserts new rows at 4 and 5.
            int pos = (nextPos && row.length > 0) ? Arrays.stream(row).max().getAsInt() + 1 : -1;
            int startRow = (pos != -1) ? pos : start;
            DynamicObject[] newRows = new DynamicObject[row.length];
            // Blank numbered rows are created and added first, so each copy below writes into an
            // existing row at startRow + i.
            for (int i = 0; i < row.length; i++) {
                DynamicObject newRow = new DynamicObject(entryType);
                initEntrySysFields(entryKey, newRow, i + startRow);
                newRows[i] = newRow;
            }
            this.cacheIsDirty = true;

            IDataModelRepository repository = this.getRepository();

            if (pos != -1) {
                repository.insertEntryRow(entryKey, pos, newRows);
            } else {
                repository.addNewRows(entryKey, newRows);
            }

            // 防止复制行不是当期前焦点行，接管将导致当前焦点为错误的行，所以先记录
            int currIndex = this.getEntryCurrentRowIndex(entryKey);

            // Copying runs in init mode, so the setValue calls inside report through
            // fireInitPopertyChanged instead of per-field listeners; endInit runs in finally even
            // when a copy throws.
            this.beginInit();
            try {
                ArrayList<Integer> rowkeyList = new ArrayList<>(row.length);
                for (int i = 0; i <= row.length - 1; i++) {
                    rowkeyList.add(row[i]);
                }
                // 按行号升序排序
                if (!rowkeyList.isEmpty()) {
                    // Sources are copied in ascending order regardless of the caller's selection
                    // order.
                    Collections.sort(rowkeyList);
                }
                // 过滤排序状态下不存在的rows
                List<Integer> filterRowKeys = filterSortByRowKeys(entryKey, rowkeyList);

                for (int i = 0; i < filterRowKeys.size(); i++) {
                    DynamicObject oldRow = this.getEntryEntity(entryKey, filterRowKeys.get(i));
                    DynamicObject newRow = this.getEntryEntity(entryKey, startRow + i);
                    this.setEntryCurrentRowIndex(entryKey, startRow + i);
                    // isCopyEmptyRow is true, so each target row is kept even when its source
                    // holds no data.
                    copyEntityData(entryType, oldRow, newRow, startRow + i, isCopyLinkEntry, true);
                }
            } finally {
                this.endInit();
            }

            // 还原
            this.setEntryCurrentRowIndex(entryKey, currIndex);
            // Inserted copies report their starting index; appended copies use the event's default
            // position.
            if (!this.isInitialized() && newRows.length > 0) {
                AfterAddRowEventArgs args = (pos != -1) ? new AfterAddRowEventArgs(prop, toRowDataEntity(newRows), startRow) :
                        new AfterAddRowEventArgs(prop, toRowDataEntity(newRows));
                this.modelEventProxy.fireAfterAddRow(args);
            }
        }
    }

	@KSMethod
	public void deleteEntryRow(String entryKey, int rowIndex) {
		deleteEntryRows(entryKey, new int[] { rowIndex });
	}

	@KSMethod
	public void deleteEntryRows(String entryKey, int[] rows) {
          // Deletion flow: before event and tree check, previous-row key captured, repository
          // delete, then AfterDeleteRow outside init mode.
          try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "deleteEntryRows")) {
              if (span.isRealtime()) {
                  span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
                  span.addLocaleTag(TRACE_TAG_ROW, rows);
              }
              // A null or empty selection does nothing and fires no events.
              if (rows == null || rows.length <= 0) {
                  return;
              }

              if (!beforeDeleteEntryRows(entryKey, rows)) {
                  return;
              }
              if (rows != null && rows.length > 0) {
                  this.cacheIsDirty = true;
              }
              // 获取删除行之前行的传递行号(记录原始行号)
              int previousRowKey = getDelRowsPreviousRowKey(entryKey, rows);
              // The previous-row key was captured just before this call because it reads filtered
              // positions of the rows being removed.
              getRepository().deleteEntryRows(entryKey, rows);

              if (!this.isInitialized()) {
                  modelEventProxy
                          .fireAfterDeleteRow(new AfterDeleteRowEventArgs((EntryProp) this.getProperty(entryKey), rows, previousRowKey));
              }
          }
	}

    private boolean beforeDeleteEntryRows(String entryKey, int[] rows) {
        EntryProp entryProp = getEntryProp(entryKey);
        // Only outside init mode can a listener cancel; the tree check below runs in both modes.
        if (!this.isInitialized()) {
            BeforeDeleteRowEventArgs eventArgs = new BeforeDeleteRowEventArgs(entryProp, rows);
            modelEventProxy.fireBeforeDeleteRow(eventArgs);
            if (eventArgs.isCancel()) {
                return false;
            }
        }
        // 树形结构：如果有子行，先删除子行再删除父行
        if (entryProp instanceof ITreeEntryProp) {
            DynamicObjectCollection entryRows = getEntityEntity(entryKey);
            // Deleting a tree parent while its children stay throws KDBizException instead of
            // returning false.
            boolean canDeleteTreeEntryRows = TreeEntryProp.canDeleteTreeEntryRows(entryRows, rows);
            if (!canDeleteTreeEntryRows) {
                throw new KDBizException(ResManager.loadKDString("请先删除子行，再删除父行", "AbstractFormDataModel_6", BOS_ENTITY_CORE));
            }
        }
        return true;
    }

	@Override
	@KSMethod
	public int moveEntryRowUp(String entryKey, int index) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "moveEntryRowUp")) {
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
                span.addTag("index", String.valueOf(index));
            }

            EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
            // Plain entries swap the row with the one above and report one step; tree entries move
            // the row and its subtree above the previous sibling. There is no bounds check here;
            // moveEntryRowsUp validates first.
            int swapPostion = index - 1;
            int step = 0; // 该变量是为了多级向上时，记录移动的行数，用于事件出发；如果为0，表示未移动
            if (entryProp instanceof ITreeEntryProp) {
                step = this.moveTreeEntryRowUp(entryProp, index);
            } else {
                this.moveEntry(entryKey, index, swapPostion);
                step++;
            }
            return step;
        }
	}

	@KSMethod
	public boolean togetherMoveEntryRow(final String entryKey, int[] formIndexs, final int toIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "dragEntryRow")) {
			if (span.isRealtime()) {
                span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
                span.addTag("toIndex", String.valueOf(toIndex));
				span.addLocaleTag("formIndexs", formIndexs);
            }

			// 方法参数校验
			EntryProp entryProp = this.getEntryProp(entryKey);
			// Invalid input returns false without any event; -1 is an accepted target index.
			if (formIndexs == null || formIndexs.length <= 0 || toIndex < -1) {
				return false;
			}

			// 按拖动行下标升序
			Arrays.sort(formIndexs);
			// 修改树形结构需要全部行的rowid(含拖住与被拖住)
			int[] allformIndexs = formIndexs;
			// The sort above changes the caller's array. Tree entries then expand the selection to
			// include each selected row's descendants, which move with it.
			if (entryProp instanceof ITreeEntryProp) {
				DynamicObjectCollection entryRows = getEntityEntity(entryKey);
				allformIndexs = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryRows, formIndexs);
			}
			if (!this.isInitialized()) {
				BeforeTogetherMoveEntryRowEventArgs eventArgs = new BeforeTogetherMoveEntryRowEventArgs(
						(EntryProp) this.getProperty(entryKey), formIndexs, toIndex);
				modelEventProxy.fireBeforeTogetherMoveEntryRow(eventArgs);
				if (eventArgs.isCancel()) {
					return false;
				}
			}

 			// 调整分录的顺序
			getRepository().moveEntryBlockRows(entryProp, allformIndexs, toIndex);

			BizDataEventArgs bizArgs = new BizDataEventArgs();
			bizArgs.setIsExecuteRule(true);
			// The rule flag is always true here, so the after event depends only on init mode.
			if (bizArgs.getIsExecuteRule() && !this.isInitialized()) {
				AfterTogetherMoveEntryRowEventArgs eventArgs = new AfterTogetherMoveEntryRowEventArgs(
						(EntryProp) this.getProperty(entryKey), formIndexs, toIndex, allformIndexs,
						getEntryRowCount(entryKey));
				modelEventProxy.fireAfterTogetherMoveEntryRow(eventArgs);
			}
			return true;
		}
	}

	/**
	 * Moves a tree row, with its contiguous descendants, above its previous sibling and returns
	 * the number of positions moved. Example: rows P, child of P, Q, child of Q; moving Q (index
	 * 2) up moves block 2..3 to 0, step 2.
	 */
	private int moveTreeEntryRowUp(EntryProp entryProp, int index) {
		String entryKey = entryProp.getName();
		boolean currentIsParent = false;
		// 切换位置
		int switchNextPos = index;
		int endPoint = index;
		// 找到所属父节点
		Object pid = getTreeEntryEntityRow(entryProp, index).get("pid");
		// 先找到后续的子行（如果当前点是父，其后可能有子，需要处理）
		if (getTreeEntryEntityRow(entryProp, index + 1) != null) {
			// The row is a parent only when the very next row names it as pid; descendants are
			// then collected while each following row's pid is an id already collected.
			Object thisId = getTreeEntryEntityRow(entryProp, index).get("id");
			if (thisId.equals(getTreeEntryEntityRow(entryProp, index + 1).get("pid"))) {
				currentIsParent = true;
			}
			if (currentIsParent) {
				Set<Object> parents = new HashSet<Object>();
				parents.add(thisId);
				endPoint = switchNextPos;
				DynamicObject endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
				while (endPointData != null) {
					Object currentPid = endPointData.get("pid");
					if (parents.contains(currentPid) == false) {
						break;
					}
					parents.add(endPointData.get("id"));
					endPoint++;
					endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
				}
			}
		}

		// 上移时，找到第一个pid相同的位置
		DynamicObject switchNextPosData = getTreeEntryEntityRow(entryProp, switchNextPos - 1);
		// Scans upward for the first row sharing the moving row's pid; rows belonging to other
		// parents in between are passed over.
		while (switchNextPosData != null) {
			switchNextPos--;
			Object currentPid = switchNextPosData.get("pid");
			if (pid.equals(currentPid)) {
				break;
			}
			switchNextPosData = getTreeEntryEntityRow(entryProp, switchNextPos - 1);
		}
		// Tenant switch: one block move in the repository, or the older sequence of adjacent
		// swaps.
		if (isTreeEntryRowBatchMove()) {
			moveTreeEntryRow(entryProp, index, endPoint - index + 1, switchNextPos);
		} else {
			oldMoveTreeEntryRow(entryKey, index, switchNextPos, endPoint);
		}
		int step = index - switchNextPos;
		return step;
	}

	/**
	 * 根据index及当前分录，获取当前行数据
	 */
	public DynamicObject getTreeEntryEntityRow(EntryProp entryProp, int index) {
		String entryKey = entryProp.getName();
		DynamicObject result = null;
		if (entryProp instanceof TreeEntryProp) {// 普通树形结构
			result = getEntryEntity(entryKey, index);
		} else if (entryProp instanceof TreeSubEntryProp) {// 一对多关系树形结构
			String parentName = entryProp.getParent().getName();
			int parentRowIndex = getEntryCurrentRowIndex(parentName);
			DynamicObject parentRow = getRepository().getEntryRow(parentName, parentRowIndex);
			DynamicObjectCollection subDynObjectCol = (DynamicObjectCollection) entryProp.getValueFast(parentRow);
			if (subDynObjectCol != null && index < subDynObjectCol.size()) {
				result = getEntryRowEntity(entryKey, index, parentRowIndex);
			}
		} else {// 普通分录
			result = getEntryEntity(entryKey, index);
		}
		return result;
	}

	/**
	 * 向上移动多行
	 * 
	 * @param rowIndexs
	 *            待移动的行索引序列
	 */
	@Override
	@KSMethod
	public void moveEntryRowsUp(final String entryKey, final int[] rowIndexs) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "moveEntryRowsUp")) {
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
                span.addTag(TRACE_TAG_ROWINDEX, "[" + StringUtils.join(rowIndexs, ",") + "]");
            }

			// 按行索引升序排序
			Arrays.sort(rowIndexs);
			// Sorted ascending in place, then moved top-down; steps records each move in that
			// order for the after event.
			if (isAllowMoveEntryUp(entryKey, rowIndexs)) {
				List<Integer> steps = new ArrayList<>(20);
				for (int index : rowIndexs) {
					int step = moveEntryRowUp(entryKey, index);
					steps.add(step);
				}

                BizDataEventArgs bizArgs = new BizDataEventArgs();
                bizArgs.setIsExecuteRule(true);
                if (bizArgs.getIsExecuteRule() && !isInitialized()) {
                    AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs(
                            (EntryProp) this.getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
                    afterMoveEntryEventArgs.setSteps(steps);
                    modelEventProxy.fireAfterMoveEntryUp(afterMoveEntryEventArgs);
                }
			}
		}
	}

	private boolean isAllowMoveEntryUp(final String entryKey, int[] rowIndexs) {
		// Refuses empty selections and any selection containing row 0.
		if (rowIndexs.length <= 0) {
			return false;
		}
		int minRow = Arrays.stream(rowIndexs).min().getAsInt();
		if (minRow <= 0) {
			return false;
		}
		boolean bAllowMoveEntryUp = true;
		EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
		if (entryProp instanceof ITreeEntryProp) {
			// Tree entries: all selected rows must share the top row's pid, and a non-root top row
			// may not rise above its parent, i.e. the row directly above it must not be its
			// parent.
			Object pid = getTreeEntryEntityRow(entryProp, minRow).get("pid");
			for (int i : rowIndexs) {
				if (!pid.equals(getTreeEntryEntityRow(entryProp, i).get("pid"))) {
					bAllowMoveEntryUp = false;
				}
			}
			if (!pid.toString().equals("0") && pid.equals(getTreeEntryEntityRow(entryProp, minRow - 1).getPkValue())) {
				bAllowMoveEntryUp = false;
			}
		}
		return bAllowMoveEntryUp;
	}

	/**
	 * 下移一行（含树形结构）
	 */
	@Override
	@KSMethod
	public int moveEntryRowDown(String entryKey, int index) {
        // Plain entries swap with the next row. Tree entries find the next sibling and its
        // subtree, then move that block up to index, which carries the current row and its
        // descendants below it.
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "moveEntryRowDown")) {
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
                span.addTag("index", String.valueOf(index));
            }

            EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
            int swapPostion = index + 1;
            // 切换位置
            int switchNextPos = index;
            boolean currentIsParent = false;
            boolean nextIsParent = false;
            int endPoint = index;
            if (entryProp instanceof ITreeEntryProp) { // 如果是树形结构
                Object pid = getTreeEntryEntityRow(entryProp, index).get("pid");
                // 先找到后续的子行（如果下一个点是父，其后可能有子，需要处理）
                DynamicObject nextRowData = getTreeEntryEntityRow(entryProp, index + 1);
                if (nextRowData != null) {
                    // A differing pid on the next row means the current row has children;
                    // nextIsParent is set when the row after next names the next row as pid.
                    if (!pid.equals(nextRowData.get("pid"))) {
                        currentIsParent = true;
                    }
                    Object nextId = nextRowData.get("id");
                    if (getTreeEntryEntityRow(entryProp, index + 2) != null
                            && nextId.equals(getTreeEntryEntityRow(entryProp, index + 2).get("pid"))) {
                        nextIsParent = true;
                    }
                }
                // 下移时，找到第一个pid相同的位置
                DynamicObject nextSwitchPosData = getTreeEntryEntityRow(entryProp, switchNextPos + 1);
                while (nextSwitchPosData != null) {
                    Object currentPid = nextSwitchPosData.get("pid");
                    Object thisId = nextSwitchPosData.get("id");
                    // Advances to the first later row with the same pid; that sibling's position
                    // becomes both swap target and block start.
                    switchNextPos++;
                    nextSwitchPosData = getTreeEntryEntityRow(entryProp, switchNextPos + 1);
                    if (pid.equals(currentPid)) {
                        swapPostion = switchNextPos;
                        endPoint = switchNextPos;
                        // When either row has children and the row after the sibling belongs to
                        // another parent, the block grows over the sibling's descendants.
                        if ((nextIsParent || currentIsParent) && nextSwitchPosData != null
                                && !currentPid.equals(nextSwitchPosData.get("pid"))) {
                            // 如果该行有子，则要扫描子的id，与子的pid比较（可能有子行）
                            Set<Object> parents = new HashSet<Object>();
                            parents.add(thisId);
                            endPoint = switchNextPos;
                            DynamicObject endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
                            while (endPointData != null) {
                                Object dataPid = endPointData.get("pid");
                                if (parents.contains(dataPid) == false) {
                                    break;
                                }
                                parents.add(endPointData.get("id"));
                                endPoint++;
                                endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
                            }
                        }
                        break;
                    }
                }
            }
            int step = 0; // 该变量是为了多级向下时，记录移动的行数，用于事件出发；如果为0，表示未移动
            if (entryProp instanceof ITreeEntryProp) {
                if (isTreeEntryRowBatchMove()) {
                    moveTreeEntryRow(entryProp, switchNextPos, endPoint - switchNextPos + 1, index);
                } else {
                    oldMoveTreeEntryRow(entryKey, switchNextPos, index, endPoint);
                }
                // Step is the size of the sibling block moved. Example: rows P, child of P, Q,
                // child of Q; moving P (index 0) down moves Q and its child to 0, giving Q, child,
                // P, child and step 2.
                step = endPoint - switchNextPos + 1;
            } else {
                this.moveEntry(entryKey, index, swapPostion);
                step++;
            }
            return step;
        }
	}


	/**
	 * 向下移动多行
	 * 
	 * @param rowIndexs
	 *            待移动的行索引序列
	 */
	@Override
	@KSMethod
	public void moveEntryRowsDown(final String entryKey, final int[] rowIndexs) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "moveEntryRowsDown")) {
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
                span.addTag(TRACE_TAG_ROWINDEX, "[" + StringUtils.join(rowIndexs, ",") + "]");
            }

			// 按行索引升序排序
			Arrays.sort(rowIndexs);
			if (isAllowMoveEntryDown(entryKey, rowIndexs)) {
				List<Integer> steps = new ArrayList<>(20);
				// Moved bottom-up, so moving one row down never shifts a selected row that is
				// still waiting its turn.
				for (int i = rowIndexs.length - 1; i >= 0; i--) {
					int step = moveEntryRowDown(entryKey, rowIndexs[i]);// 移动分录
					steps.add(step);
				}
                BizDataEventArgs bizArgs = new BizDataEventArgs();
                bizArgs.setIsExecuteRule(true);
                if (bizArgs.getIsExecuteRule() && !isInitialized()) {
                    AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs(
                            (EntryProp) this.getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
                    afterMoveEntryEventArgs.setSteps(steps);
                    modelEventProxy.fireAfterMoveEntryDown(afterMoveEntryEventArgs);
                }
			}
		}
	}

	private boolean isAllowMoveEntryDown(String entryKey, int[] rowIndexs) {
		// 检查选中集合中最大下标
		if (rowIndexs.length <= 0)
			return false;
		// The last row cannot move down, so a selection including it is refused.
		int maxRow = Arrays.stream(rowIndexs).max().getAsInt();
		int rowCount = getEntryRowCount(entryKey);
		if (maxRow >= (rowCount - 1))
			return false;

		boolean bAllowMoveEntryDown = true;
		EntryProp entryProp = (EntryProp) getProperty(entryKey);
		// 树形单据体
		if (entryProp instanceof ITreeEntryProp) {
			// Tree entries need a later row sharing the bottom row's pid, a sibling to swap with,
			// and every selected row must share that pid.
			bAllowMoveEntryDown = false;
			Object pid = getTreeEntryEntityRow(entryProp, maxRow).get("pid");
			for (int j = 1; getTreeEntryEntityRow(entryProp, maxRow + j) != null; j++) {
				if (pid.equals(getTreeEntryEntityRow(entryProp, (maxRow + j)).get("pid"))) {
					bAllowMoveEntryDown = true;
					break;
				}
			}
			for (int i : rowIndexs) {
				if (!pid.equals(getTreeEntryEntityRow(entryProp, i).get("pid"))) {
					bAllowMoveEntryDown = false;
				}
			}
			return bAllowMoveEntryDown;
		}
		return bAllowMoveEntryDown;
	}

	/**
	 * 上移或下移单据体行，实现位置交换
	 */
	void moveEntry(String entryKey, int from, int to) {
		// Swaps two rows in place through the repository.
		getRepository().swapEntryRow(entryKey, from, to);
	}

	private void moveTreeEntryRow(EntryProp entryProp, int from, int len, int to) {
		getRepository().moveEntryBlockRows(entryProp, from, len, to);
	}

	/**
	 * 旧的单据体移动算法
	 */
	@SuppressWarnings("unused")
	private void oldMoveTreeEntryRow(String entryKey, int index, int switchNextPos, int endPoint) {
		// Each outer pass rotates the row at endPoint down to switchNextPos through adjacent
		// swaps; one pass per row in index..endPoint moves the whole block there. Example: block
		// 2..3 to 0 on P, c, Q, d yields Q, d, P, c after two passes.
		for (int j = endPoint; j >= index; j--) {
			for (int i = endPoint; i > switchNextPos; i--) {
				moveEntry(entryKey, i, i - 1);
			}
		}
	}

	/**
	 * 是否单据体批量移动
	 */
	@SuppressWarnings("unused")
	private boolean isTreeEntryRowBatchMove() {
		// Per-tenant property "datamodel.treeentry.batchmove"; only the value true, in any letter
		// case, turns the block move on.
		String tenantId = RequestContext.get().getTenantId();
		String isBatchMove = SystemPropertyUtils.getProptyByTenant("datamodel.treeentry.batchmove", tenantId);
		if ("true".equalsIgnoreCase(isBatchMove)) {
			return true;
		} else {
			return false;
		}
	}

	public void importEntry(String key, String uploadFile) {

	}
 
	/**
	 * Row resolution: a sub-entry field uses its entry's current row and the parent entry's
	 * current row, an entry field uses its entry's current row, and a header field uses -1. An
	 * unknown name falls through with -1 and the main overload throws.
	 */
	@KSMethod
	public void setValue(String propName, Object value) {
		// 确定行号
		int row = -1;
		int parentRow = -1;
		IDataEntityProperty prop = this.getProperty(propName);
		if (prop != null) {
			IDataEntityType pet = prop.getParent();
			if (pet instanceof SubEntryType) {
				row = this.getEntryCurrentRowIndex(pet.getName());
				parentRow = this.getEntryCurrentRowIndex(pet.getParent().getName());
			} else if (pet instanceof EntryType) {
				row = this.getEntryCurrentRowIndex(pet.getName());
			}
		}
		// 调用主方法
		this.setValue(propName, value, row, parentRow);
	}
 
	@KSMethod
	public void setValue(String propName, Object value, int rowIndex) {
		// 确定行号
		int parentRow = -1;
		// The parent row comes from the parent entry's current row only for sub-entry fields;
		// otherwise it stays -1.
		IDataEntityProperty prop = this.getProperty(propName);
		if (prop != null) {
			IDataEntityType pet = prop.getParent();
			if (pet instanceof SubEntryType) {
				parentRow = this.getEntryCurrentRowIndex(pet.getParent().getName());
			}
		}
		// 调用主方法
		this.setValue(propName, value, rowIndex, parentRow);
	}
 
	@KSMethod
	public void setValue(String propName, Object value, int rowIndex, int parentRowIndex) {
		// Main write path: resolve the row object, then either write with a temporary change
		// listener outside init mode, or report the change through fireInitPopertyChanged in init
		// mode.
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setValue", new EntityTraceHint(false))) {
			span.addTag(TRACE_TAG_PROP, propName);
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_VALUE, String.valueOf(value));
				span.addTag(TRACE_TAG_ROWINDEX, String.valueOf(rowIndex));
				span.addTag(TRACE_TAG_PARENTROWINDEX, String.valueOf(parentRowIndex));
			}
			IDataEntityProperty prop = this.getProperty(propName);
			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(String
						.format(ResManager.loadKDString("属性:%s不存在", "AbstractFormDataModel_7", BOS_ENTITY_CORE, new Object[0]),
								propName));
				span.addLocaleTag(TRACE_TAG_MAINTYPE, getMainEntityType());
				span.throwException(e);
				throw e;
			}
			
			DynamicObject currentRowObj = this.getRepository().getDataEntityByField(prop, rowIndex, parentRowIndex);
     
			// A missing row object ends in an IllegalArgumentException naming the cause; the
			// return after it is not reached.
			if (currentRowObj == null) {
				throwDataEntityIsNullException(prop, rowIndex, parentRowIndex);
				return;
			}
			 
			// Before initialization, a property listener is attached only for the duration of this
			// call and removed only if this call added it, even when the write throws.
			if (!this.isInitialized()) {
				PropertyChangeListener listener = registerPropChangeListener(currentRowObj, rowIndex, prop);
				try {
					setValuePrivate(prop, currentRowObj, value);
				} finally {
					if (listener != null) {
						currentRowObj.removePropertyChangeListener(listener);
					}
				}
			} else {
				// fireInitPopertyChanged
				try {
					onSetValue = true;
					// In init mode listeners see old and new value before the write, and
					// onSetValue is held true so an updateCache triggered meanwhile keeps the
					// current objects.
					ChangeData[] changeData = { new ChangeData(rowIndex, currentRowObj, currentRowObj.get(prop), value) };
					PropertyChangedArgs args = new PropertyChangedArgs(prop, changeData);
					modelEventProxy.fireInitPopertyChanged(args);
					setValuePrivate(prop, currentRowObj, value);
				} finally {
					onSetValue = false;
				}
		 		
			}
		}
	}
 
	@KSMethod
	public void setValue(IDataEntityProperty prop, final DynamicObject dataEntity, Object value) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setValue", new EntityTraceHint(false))) {
			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(
						ResManager.loadKDString("prop属性不能为空", "AbstractFormDataModel_9", BOS_ENTITY_CORE, new Object[0]));
				span.throwException(e);
				throw e;
			}
			span.addTag(TRACE_TAG_PROP, prop.getName());
			if (span.isRealtime()) {
				span.addLocaleTag(TRACE_TAG_DATAENTITY, dataEntity);
				span.addLocaleTag(TRACE_TAG_VALUE, value);
			}
			if (dataEntity == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager
						.loadKDString("dataEntity属性不能为空", "AbstractFormDataModel_10", BOS_ENTITY_CORE, new Object[0]));
				span.throwException(e);
				throw e;
			}
			 
			if (!this.isInitialized()) {
				// The event row index comes from the row's own seq for entry fields and is 0 for
				// header fields; in init mode it is -1 instead.
				int rowIndex = 0;
				if (prop.getParent() instanceof EntryType) {
					rowIndex = dataEntity.getInt(SEQ_FIELD_NAME) - 1;
				}
				// 在没有初始化数据模型前，先亲自掌握好这个PropertyChangeListener的寿命，确保生命周期比当前方法大
				PropertyChangeListener listener = registerPropChangeListener(dataEntity, rowIndex, prop);
				try {
					setValuePrivate(prop, dataEntity, value);
				} finally {
					if (listener != null) {
						dataEntity.removePropertyChangeListener(listener);
					}
				}
			} else {
				// fireInitPopertyChanged
				try {
					onSetValue = true;
					ChangeData[] changeData = { new ChangeData(-1, dataEntity, dataEntity.get(prop), value) };
					PropertyChangedArgs args = new PropertyChangedArgs(prop, changeData);
					modelEventProxy.fireInitPopertyChanged(args);
					setValuePrivate(prop, dataEntity, value);
				} finally {
					onSetValue = false;
				}
			}
		}
	}
 
	private PropertyChangeListener registerPropChangeListener(final DynamicObject dataEntity, int rowIndex,
			IDataEntityProperty prop) {
		// An existing listener proxy for the same property on this object is reused and null
		// returned, so only the outermost call adds, and later removes, the listener; nested
		// writes report the outer call's row index.
		boolean exists = false;
		PropertyChangeListener[] listenerArr = dataEntity.getPropertyChangeListeners();
		for (PropertyChangeListener listener : listenerArr) {
			if (listener instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy propertyChangeListenerProxy = (PropertyChangeListenerProxy) listener;
				if (prop.getName().equals(propertyChangeListenerProxy.getPropertyName())) {
					exists = true;
					break;
				}
			}
		}
		if (!exists) {
			PropertyChangeListener listener = new PropertyChangeListenerProxy(prop.getName(),
					new ModelPropertyChangeListener(rowIndex));
			dataEntity.addPropertyChangeListener(listener);
			return listener;
		}
		return null;
	}
 
	protected void setValuePrivate(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
		if (prop == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					ResManager.loadKDString("prop属性不能为空", "AbstractFormDataModel_9", BOS_ENTITY_CORE, new Object[0]));
			EntityTracer.throwException(e);
			throw e;
		}
		if (dataEntity == null) {
			IllegalArgumentException e = new IllegalArgumentException(ResManager
					.loadKDString("dataEntity属性不能为空", "AbstractFormDataModel_10", BOS_ENTITY_CORE, new Object[0]));
			EntityTracer.addLocaleTag(TRACE_TAG_PROP, prop.getName());
			EntityTracer.throwException(e);
			throw e;
		}
		// Init mode skips the call stack; outside it a refused Push means this cell is already
		// being written further up the stack, and the write is dropped without error.
		SetValueCallInfo cellInfo = new SetValueCallInfo(dataEntity, (DynamicProperty) prop);
		if (isInitialized() || callManager.Push(cellInfo)) {
			try {
				fireBeforePropertyChange(prop, dataEntity, value);
				// Field handles receive the model along with the row; other properties are set
				// directly with setValueFast.
				if (prop instanceof IFieldHandle) {
					((IFieldHandle) prop).setFieldValue(this, dataEntity, value);
				} else {
					prop.setValueFast(dataEntity, value);
				}
			} finally {
				// Pop runs only on the path that called Push, keeping the call stack balanced, even
				// when the write throws.
				if (!isInitialized()) {
					callManager.Pop();
				}
			}
		}
	}
 
	public void setFieldValueForWebApi(IDataEntityProperty prop, final DynamicObject dataEntity, Object value, boolean checkImportable) {
		EntityTraceSpan span = null;
		try {
			// The span is created only under realtime tracing and closed in the outer finally.
			if (EntityTracer.isRealtime()) {
				span = EntityTracer.create(TRACETYPE_DATAMODEL, "setFieldValueForWebApi", new EntityTraceHint(false));
			}

			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(
						ResManager.loadKDString("prop属性不能为空", "AbstractFormDataModel_9", BOS_ENTITY_CORE, new Object[0]));
				if (span != null) {
					span.throwException(e);
				}
				throw e;
			}
			if (span != null) {
				span.addTag(TRACE_TAG_PROP, prop.getName());
				span.addLocaleTag(TRACE_TAG_DATAENTITY, dataEntity);
				span.addLocaleTag(TRACE_TAG_VALUE, value);
				span.addLocaleTag("checkImportable", checkImportable);
			}
			if (dataEntity == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager
						.loadKDString("dataEntity属性不能为空", "AbstractFormDataModel_10", BOS_ENTITY_CORE, new Object[0]));
				if (span != null) {
					span.throwException(e);
				}
				throw e;
			}
			
			// In init mode the write skips the before event and the call stack; non-handle
			// properties are not written in either mode.
			if (this.isInitialized()) {
				if (prop instanceof IFieldHandle) {
					((IFieldHandle) prop).setFieldValueForWebApi(this, dataEntity, value, checkImportable);
				}
			} else {
				// Row index from seq for entry fields, 0 otherwise, matching setValue(prop,
				// dataEntity, value).
				int rowIndex = 0;
				if (prop.getParent() instanceof EntryType) {
					rowIndex = dataEntity.getInt(SEQ_FIELD_NAME) - 1;
				}
				// 在没有初始化数据模型前，先亲自掌握好这个PropertyChangeListener的寿命，确保生命周期比当前方法大
				PropertyChangeListener listener = registerPropChangeListener(dataEntity, rowIndex, prop);
				try {
					// 触发 beforePropertyChanged
					SetValueCallInfo cellInfo = new SetValueCallInfo(dataEntity, (DynamicProperty) prop);
					// beforePropertyChange is fired here explicitly because setFieldValueForWebApi
					// bypasses setValuePrivate. The cell is popped and the listener removed even
					// when the write throws.
					if (callManager.Push(cellInfo)) {
						try {
							fireBeforePropertyChange(prop, dataEntity, value);
							if (prop instanceof IFieldHandle) {
								((IFieldHandle) prop).setFieldValueForWebApi(this, dataEntity, value, checkImportable);
							}
						} finally {
							callManager.Pop();
						}
					}
				} finally {
					if (listener != null) {
						dataEntity.removePropertyChangeListener(listener);
					}
				}
			}
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	private void fireBeforePropertyChange(IDataEntityProperty prop, final DynamicObject dataEntity, Object value) {
		// Listeners wrapped for another property are skipped; a ModelPropertyChangeListener
		// registered directly, without a proxy, is notified for any property.
		PropertyChangeListener[] listenerArr = dataEntity.getPropertyChangeListeners();
		for (PropertyChangeListener propListener : listenerArr) {
			PropertyChangeListener inlistener = propListener;
			if (inlistener instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy propertyChangeListenerProxy = 
						(PropertyChangeListenerProxy) inlistener;
				if (!prop.getName().equals(propertyChangeListenerProxy.getPropertyName())) {
					continue;
				}
				inlistener = propertyChangeListenerProxy.getListener();
			}

			if (inlistener instanceof ModelPropertyChangeListener) {
				((ModelPropertyChangeListener) inlistener).beforePropertyChange(
						prop, dataEntity, value);
			}
		}
	}
 
	/**
	 * Always throws; the message names the most specific cause: no root entity, a missing parent
	 * row, a sub-row index out of range, an entry row index out of range, or a generic message for
	 * sub-entry and header fields.
	 */
	private void throwDataEntityIsNullException(IDataEntityProperty prop, int rowIndex, int parentRowIndex) {
		if (this.getDataEntity() == null) {
			String msg = "model.dataEntity is null";
			EntityTracer.throwException(msg);
			throw new IllegalArgumentException(msg);
		}
		if (prop.getParent() instanceof SubEntryType) {
			String entryName = prop.getParent().getParent().getName();
			DynamicObject parentRow = this.getEntryEntity(entryName, parentRowIndex);
			EntityTracer.addLocaleTag(TRACE_TAG_ENTRYKEY, entryName);
			EntityTracer.addLocaleTag(TRACE_TAG_PARENTROWINDEX, parentRowIndex);
			if (parentRow == null) {
				String msg = String.format(
						"Index out of bounds: parent entry: %s, prop: %s, parentRowIndex: %s, size: %s",
						entryName, prop.getName(), parentRowIndex, this.getEntryRowCount(entryName));
				EntityTracer.throwException(msg);
				throw new IllegalArgumentException(msg);
			}
			DynamicObjectCollection subRows = parentRow.getDynamicObjectCollection(prop.getParent().getName());
			if (rowIndex < 0 || rowIndex >= subRows.size()) {
				String msg = String.format(
						"Index out of bounds: sub entry: %s, prop: %s, subRowIndex: %s, size: %s",
						prop.getParent().getName(), prop.getName(), rowIndex, subRows.size());
				EntityTracer.throwException(msg);
				throw new IllegalArgumentException(msg);
			}
			String msg = String.format(
					"this.getRepository().getDataEntityByField(%s, %s, %s) exist error, get dataEntity is null.",
					prop.getName(), rowIndex, parentRowIndex);
			EntityTracer.throwException(msg);
			throw new IllegalArgumentException(msg);
		}
		if (prop.getParent() instanceof EntryType) {
			String msg = String.format(
					"Index out of bounds: entry: %s, prop: %s, rowIndex: %s, size: %s",
					prop.getParent().getName(), prop.getName(), rowIndex,
					this.getEntryRowCount(prop.getParent().getName()));
			EntityTracer.throwException(msg);
			throw new IllegalArgumentException(msg);
		}
		IllegalArgumentException e = new IllegalArgumentException(
				ResManager.loadKDString("赋值的实体为空", "AbstractFormDataModel_8", BOS_ENTITY_CORE, new Object[0]));
		EntityTracer.throwException(e);
		throw e;
	}
 
	/**
	 * Lightweight model over an existing basedata object, with reference filling disabled.
	 */
	public IDataModel getBasePropEditDataModel(MainEntityType type, DynamicObject baseObj) {
		return new BasePropEditDataModel(type, baseObj);
	}
 
	private static class BasePropEditDataModel extends AbstractFormDataModel {
 
		public BasePropEditDataModel(MainEntityType dt, DynamicObject dataEntity) {
			super(dt);
			// Setting dataEntity makes getRepository build a local repository around this object
			// on first use.
			this.dataEntity = dataEntity;
		}
 
		/**
		 * No-op, so rows created through this model keep only the ids written to "<field>_id".
		 */
		@Override
		public void fillReferenceData(Object[] objects, IDataEntityType dataEntityType) {
		}
	}
 
	@KSMethod
	public Object getValue(String propName) {
		// Unknown names throw KDException with the name as argument, after tagging a span.
		IDataEntityProperty prop = this.getProperty(propName);
		if (prop == null) {
			KDException e = new KDException(new ErrorCode("####",
					ResManager.loadKDString("属性:%s不存在", "AbstractFormDataModel_7", BOS_ENTITY_CORE, new Object[0])),
					new Object[] { propName });
			try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getValue")) {
				span.addTag(TRACE_TAG_PROP, propName);
				span.addLocaleTag(TRACE_TAG_MAINTYPE, this.getMainEntityType());
				span.throwException(e);
			}
			throw e;
		}
		int row = -1;
		IDataEntityType pet = prop.getParent();
		// Fields of an entry are read at that entry's current row; others use -1.
		if (pet instanceof EntryType) {
			// 单据体属性
			row = this.getEntryCurrentRowIndex(pet.getName());
		}
		return this.getValue(propName, row);
	}
 
	@KSMethod
	public Object getValue(String propName, int rowIndex) {
		IDataEntityProperty prop = this.getProperty(propName);
		// Parent row -1; a missing row object returns null instead of throwing, unlike setValue.
		DynamicObject row = this.getRepository().getDataEntityByField(prop, rowIndex, -1);
		if (row != null) {
			return prop.getValueFast(row);
		}
		return null;
	}
 
	@KSMethod
	public Object getValue(String propName, int rowIndex, int parentRowIndex) {
		IDataEntityProperty prop = this.getProperty(propName);
		DynamicObject row = this.getRepository().getDataEntityByField(prop, rowIndex, parentRowIndex);
		if (row != null) {
			return prop.getValueFast(row);
		}
		return null;
	}
 
	@KSMethod
	public MainEntityType getDataEntityType() {
		return this.getMainEntityType();
	}
 
	public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
		EntityTraceSpan span = null;
		try {
			if (EntityTracer.isRealtime()) {
				span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryEntity");
				span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
				span.addTag(TRACE_TAG_ROWINDEX, String.valueOf(rowIndex));
			}
			return this.getRepository().getEntryRow(entryKey, rowIndex);
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}
 
	public DynamicObjectCollection getEntityEntity(String entryKey) {
		EntityTraceSpan span = null;
		try {
			if (EntityTracer.isRealtime()) {
				span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntityEntity");
				span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
			}
			return this.getEntryEntity(entryKey);
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}
	
	/**
	 * 得到entryKey对应的entry的额外状态
	 * 
	 * @return 额外状态
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getEntryState(String entryKey) {
		// Creates and stores an empty state map on first access, so this never returns null.
		Map<String, Object> entryState = (Map<String, Object>) entryStates.get(entryKey);
		if(entryState==null){
			entryState = new HashMap<String, Object>();
			entryStates.put(entryKey, entryState);
		}
		return entryState;
	}

	/**
	 * 设置当前单据体焦点行
	 */
	public void setEntryCurrentRowIndex(String entryKey, int row, boolean sendClientAction) {
		// sendClientAction is ignored here.
		setEntryCurrentRowIndex(entryKey, row);
	}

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
		// Stored without range checks; getEntryCurrentRowIndex turns a negative value into 0 when
		// the entry has rows.
		Map<String, Object> state = this.getEntryState(entryKey);
		if (state != null) {
			state.put("row", row);
		}
	}

	protected void setEntryGridState(String entryKey, Map<String, Object> state) {
		// Replaces the whole state map, including "row" and "fieldKey".
		entryStates.put(entryKey, state);
	}

	protected DynamicObject loadFromCache() {
		throw new KDException("not implements");
	}

	public void updateCache() {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "updateCache")) {
			// After flushing to the page cache the local root and repository are dropped, so the
			// next access rebuilds a cache-backed repository, except while an init-mode setValue
			// is running.
			this.getRepository().updateCache(pageId);
			if(!onSetValue) {
				this.dataEntity = null;
				this.repository = null;
			}	
		}
	}

	public void updateEntryCache(DynamicObjectCollection colls) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "updateEntryCache")) {
			this.getRepository().updateEntryCache(pageId, colls);
		}
	}

	@KSMethod
	public int createNewEntryRow(String entrykey, int row, DynamicObject entryRow) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "createNewEntryRow");) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_ENTRYKEY, entrykey);
				span.addTag(TRACE_TAG_ROW, String.valueOf(row));
				span.addTag("entryRow", entryRow == null ? TRACE_NULL_VALUE : TRACE_TAG_DYNAMICOBJECT);
			}
			
			// Without a row object the tree-aware insert runs; a supplied row is inserted as-is at
			// row, clamped to an append, with no tree parent set.
			if (entryRow == null) {
				return this.insertEntryRow(entrykey, row);
			} else {
				EntryProp entryProp = (EntryProp) this.getProperty(entrykey);
				return this.insertEntryRow(entryProp, row, entryRow);
			}
		}
	}

	@KSMethod
	public IDataEntityProperty getProperty(String name) {
		MainEntityType et = this.getMainEntityType();
		// The name is lower-cased first, so "BillNo" and "billno" look up the same property; a
		// null name throws NullPointerException.
		return et.findProperty(name.toLowerCase());
	}

	@KSMethod
	public DynamicObject getEntryRowEntity(final String entryKey, final int rowIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryRowEntity");) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
				span.addTag(TRACE_TAG_ROWINDEX, String.valueOf(rowIndex));
			}
			
			return getRepository().getEntryRow(entryKey, rowIndex);
		}
	}
	
	@KSMethod
	public DynamicObject getEntryRowEntity(final String entryKey, final int rowIndex,final int parentRowIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryRowEntity");) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
				span.addTag(TRACE_TAG_ROWINDEX, String.valueOf(rowIndex));
				span.addTag(TRACE_TAG_PARENTROWINDEX, String.valueOf(parentRowIndex));
			}
			
			return getRepository().getEntryRow(entryKey, rowIndex, parentRowIndex);
		}
	}

	@KSMethod
	public DynamicObjectCollection getEntryEntity(final String entryKey) {
		// A null resource is allowed in try-with-resources; close is simply skipped when tracing
		// is off.
		try (EntityTraceSpan span = EntityTracer.isRealtime() ? EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryEntity") : null) {
			if (span != null) {
				span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
			}
			
			return getRepository().getEntry(entryKey);
		}
	}

	@KSMethod
	public DynamicObject[] getEntryEntity(final String entryKey, int startRowIndex, int endRowInex) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryEntity");) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
				span.addTag("startRowIndex", String.valueOf(startRowIndex));
				span.addTag("endRowInex", String.valueOf(endRowInex));
			}
			
			return getRepository().getEntry(entryKey, startRowIndex, endRowInex);
		}
	}

	@Override
    public void release() {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "release");) {
			getRepository().release();
			dirtyManager.release();
			// The dirty manager is gone afterwards, so release must be the model's last use.
			dirtyManager = null;
		}
	}

    @Override
    public void create() {
        throw new KDBizException(NOT_IMPLEMENTS_MESSAGE);
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue) {
        throw new KDBizException(NOT_IMPLEMENTS_MESSAGE);
    }

    /**
     * The base implementation throws; setItemValueByNumber and setItemValueByID load through
     * loadReferenceDataBatch, so a working model must override these.
     */
    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, Object[] pkValues) {
        throw new KDBizException(NOT_IMPLEMENTS_MESSAGE);
    }

    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, List<QFilter> qFilters){
        throw new KDBizException(NOT_IMPLEMENTS_MESSAGE);
    }
	
	@Override
	public void clearDirty() {
		this.dirtyManager.clearDirty();
	}

	@Override
	public void clearDirty(String entityKey, int row) {		
		this.dirtyManager.clearDirty(entityKey, row);
	}

	@Override
    public boolean getDirty() {
        return this.dirtyManager.isDirty();
    }

	@Override
	public void clearNoDataRow() {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "clearNoDataRow");) {
			// Removes rows without data by DirtyManager's own rules; forceClearNoDataRow passes
			// true to force it.
			this.dirtyManager.clearNoDataRow();
		}
	}

	@Override
	public void forceClearNoDataRow() {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "forceClearNoDataRow");) {
			this.dirtyManager.clearNoDataRow(true);
		}
	}

    @Override
    public void setCombinedValue(String combinedKey, String valueKey, Object value, int row) {
        throw new KDBizException(NOT_IMPLEMENTS_MESSAGE);
    }
	
	private BasedataProp getBasedataProp(IDataEntityProperty property) {
		BasedataProp basedataProp = null;
		// Multi-basedata resolves to its reference basedata property, so callers treat both kinds
		// alike; anything else gives null.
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
		// Parent row -1: a top-level entry or the header.
		this.setItemValueByNumber(key, number, row, -1);
	}

	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, List<QFilter> qFilters) {
		this.setItemValueByNumber(key, number, row, -1, qFilters);
	}

	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, int parentRowIndex) {
		this.setItemValueByNumber(key, number, row, parentRowIndex, true);
	}

	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, int parentRowIndex, boolean isShowApproved) {
		// Builds the standard F7 filters from appId, permissionItem and isShowApproved, then
		// delegates. Keys that are neither basedata nor reference bill are ignored silently.
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByNumber", new EntityTraceHint(false));) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_KEY, key);
				span.addTag(TRACE_TAG_NUMBER, number);
				span.addTag(TRACE_TAG_ROW, String.valueOf(row));
				span.addTag(TRACE_TAG_PARENTROWINDEX, String.valueOf(parentRowIndex));
				span.addTag(TRACE_TAG_SHOWAPPROVED, String.valueOf(isShowApproved));
			}
			
			IDataEntityProperty property = getProperty(key);
			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);
			if (basedataProp == null && refBillProp == null) {
				return;
			}

			DynamicObject entity = getRepository().getDataEntityByField(property, row, parentRowIndex);

			if (basedataProp != null) {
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
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByNumber", new EntityTraceHint(false));) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_KEY, key);
				span.addTag(TRACE_TAG_NUMBER, number);
				span.addTag(TRACE_TAG_ROW, String.valueOf(row));
				span.addTag(TRACE_TAG_PARENTROWINDEX, String.valueOf(parentRowIndex));
				span.addTag(TRACE_TAG_QFILTERS, String.valueOf(qFilters));
			}
			
			// The caller's filters are used as given, without the standard F7 filters; that same
			// list is extended further down.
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
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByNumber", new EntityTraceHint(false));) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_PROP, property == null ? TRACE_NULL_VALUE : property.getName());
				span.addTag(TRACE_TAG_DATAENTITY, dataEntity == null ? TRACE_NULL_VALUE : dataEntity.getDataEntityType().getName());
				span.addTag(TRACE_TAG_NUMBER, number);
				span.addTag(TRACE_TAG_SHOWAPPROVED, String.valueOf(isShowApproved));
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

	/**
	 * Main number lookup: a blank number clears the field; otherwise BeforeSetItemValue listeners
	 * can add filters or a search key, and the match returned by loadReferenceDataBatch is written
	 * with setValue.
	 */
	@Override
	public void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number, List<QFilter> qFilters) {
		try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByNumber", new EntityTraceHint(false));) {
			if (span.isRealtime()) {
				span.addTag(TRACE_TAG_PROP, property == null ? TRACE_NULL_VALUE : property.getName());
				span.addTag(TRACE_TAG_DATAENTITY, dataEntity == null ? TRACE_NULL_VALUE : dataEntity.getDataEntityType().getName());
				span.addTag(TRACE_TAG_NUMBER, number);
				span.addTag(TRACE_TAG_QFILTERS, "qFilters");
			}
			
			if (StringUtils.isBlank(number)) {
				// Cleared before the property type is checked, so any field is set to null for a
				// blank number.
				this.setValue(property, dataEntity, null);
				return;
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			BeforeSetItemValueEventArgs e = new BeforeSetItemValueEventArgs(property, dataEntity, number);
			this.modelEventProxy.fireBeforeSetItemValueByNumber(e);

			// The caller's list grows with the listener's filters and with the number filter added
			// below.
			qFilters.addAll(e.getQFilters());

			if (basedataProp == null) {
				if (refBillProp != null) {
					BillEntityType billEntityType = (BillEntityType) refBillProp.getComplexType(dataEntity);
					// With a search key and arguments, rows match either those arguments or the
					// bill number; otherwise only the bill number. A bill type without a number
					// field and without a search key adds no filter.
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
						RefBillDataSearchHelper.checkRefBillIsExistTableFields(
								billEntityType, refBillDisplayName, billEntityType.getBillNo());
					}

					Map<Object, DynamicObject> billData = null;
					// No filters means no lookup, and the field is cleared.
					if (!qFilters.isEmpty()) {
						billData = loadReferenceDataBatch(billEntityType, qFilters);
					}

					if (billData != null && billData.size() > 0) {
						// Several matches keep the first one in map order.
						this.setValue(refBillProp, dataEntity, billData.values().iterator().next());
					} else {
						this.setValue(refBillProp, dataEntity, null);
					}
				}
				return;
			} else if (property instanceof BasedataProp) {
				BasedataEntityType basedataEntityType = (BasedataEntityType) basedataProp.getComplexType(dataEntity);
				// A missing basedata type leaves the field unchanged.
				if (basedataEntityType == null) {
					return;
				}

				// Same filter rule as for reference bills, using the search number key.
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
				// No filters leaves the field unchanged here, unlike the reference-bill branch.
				if (qFilters.isEmpty()) {
					return;
				}
				// Item-class fields take their type from the row; other basedata use the
				// property's fixed type.
				Map<Object, DynamicObject> basedata = loadReferenceDataBatch((basedataProp instanceof ItemClassProp ? (DynamicObjectType)((ItemClassProp)basedataProp).getComplexType(dataEntity) : basedataProp.getDynamicComplexPropertyType()), qFilters);

				if (basedata.size() > 0) {
					this.setValue(basedataProp, dataEntity, basedata.values().iterator().next());
				} else {
					this.setValue(basedataProp, dataEntity, null);
				}
			} else if (property instanceof MulBasedataProp) {
				final BasedataEntityType basedataEntityType = (BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
				// Numbers may be separated by a comma, a semicolon or a full-width semicolon:
				// "A01,A02；A03" gives three numbers.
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
					// Listener search arguments, when present, also set the output order.
					String searchKey = StringUtils.isNotBlank(e.getSearchKey()) ? e.getSearchKey() : basedataEntityType.getSearchNumberKey();
					// 事件中指定了检索参数时，按检索参数的顺序排序
					numberArr = e.getSearchArgs() != null ? e.getSearchArgs() : numberArr;
					Map<Object, DynamicObject> sortBaseData = sortBaseDataBySelectionOrder(basedata, basedataEntityType, numberArr, searchKey);
					// An empty result becomes null through sortBaseDataBySelectionOrder and clears
					// the field; no filters at all leaves it unchanged.
					this.setValue(property, dataEntity, sortBaseData);
				}
			}
		}
	}

	@KSMethod
	public void setItemValueByNumbers(final String key, String[] numbers, int startRow) {
		throw new KDBizException(NOT_IMPLEMENTS_MESSAGE);
	}

	/**
	 * Header field: row -1 and parent row -1.
	 */
	public void setItemValueByNumber(String key, String number) {
		this.setItemValueByNumber(key, number, -1);
	}

	public void setItemValueByID(String key, Object id) {
		this.setItemValueByID(key, id, -1, -1);
	}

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
        // Builds standard F7 filters through the three-argument overload; non-reference keys are
        // ignored.
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByID", new EntityTraceHint(false))) {
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_KEY, key);
                span.addTag(TRACE_TAG_ID, String.valueOf(id));
                span.addTag(TRACE_TAG_ROW, String.valueOf(row));
                span.addTag(TRACE_TAG_PARENTROWINDEX, String.valueOf(parentRowIndex));
            }
            IDataEntityProperty property = this.getProperty(key);
            BasedataProp basedataProp = this.getBasedataProp(property);
            RefBillProp refBillProp = this.getRefBillProp(property);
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
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByID", new EntityTraceHint(false))) {
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_KEY, key);
                span.addTag(TRACE_TAG_ID, String.valueOf(id));
                span.addTag(TRACE_TAG_ROW, String.valueOf(row));
                span.addTag(TRACE_TAG_PARENTROWINDEX, String.valueOf(parentRowIndex));
                span.addTag(TRACE_TAG_QFILTERS, String.valueOf(qFilters));
            }
            IDataEntityProperty property = this.getProperty(key);
            DynamicObject entity = this.getRepository().getDataEntityByField(property, row,
                    parentRowIndex);
            this.setItemValueByID(property, entity, id, qFilters);
        }
    }


    public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity,
                                 Object id) {
        setItemValueByID(property, dataEntity, id, true);
    }

    public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id,
                                 boolean isShowApproved) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByID", new EntityTraceHint(false))) {
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_PROP, property == null ? TRACE_NULL_VALUE : property.getName());
                span.addTag(TRACE_TAG_DATAENTITY, dataEntity == null ? TRACE_NULL_VALUE : dataEntity.getDataEntityType().getName());
                span.addTag(TRACE_TAG_ID, String.valueOf(id));
                span.addTag(TRACE_TAG_SHOWAPPROVED, String.valueOf(isShowApproved));
            }
            BasedataProp basedataProp = this.getBasedataProp(property);
            RefBillProp refBillProp = this.getRefBillProp(property);
            if (basedataProp == null
                    && refBillProp == null) {
                return;
            }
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
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setItemValueByID", new EntityTraceHint(false))) {
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_PROP, property == null ? TRACE_NULL_VALUE : property.getName());
                span.addTag(TRACE_TAG_DATAENTITY, dataEntity == null ? TRACE_NULL_VALUE : dataEntity.getDataEntityType().getName());
                span.addTag(TRACE_TAG_ID, String.valueOf(id));
                span.addTag(TRACE_TAG_QFILTERS, String.valueOf(qFilters));
            }
            // A null id does nothing, unlike a blank number, which clears the field.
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
            // The number event is reused for ids, so its listeners see the id as the value.
            this.modelEventProxy.fireBeforeSetItemValueByNumber(e);
            qFilters.addAll(e.getQFilters());
            if (basedataProp != null) {
                Object newid = id;
                if (property instanceof BasedataProp) {
                    DynamicObjectType dt = (DynamicObjectType) basedataProp.getComplexType(dataEntity);
                    // An id of another class is converted to the key type, e.g. String "1001" to
                    // Long 1001 for a long key.
                    if (dt.getPrimaryKey() != null && id.getClass() != dt.getPrimaryKey().getPropertyType()) {
                        newid = ConvertUtils.convert(id, dt.getPrimaryKey().getPropertyType());
                    }
                    Map<Object, DynamicObject> basedata = null;
                    // With no filters the object is loaded directly by key; with filters a key
                    // filter is added to the caller's list.
                    if (qFilters.isEmpty()) {
                        basedata = this.loadReferenceDataBatch(dt, new Object[]{newid});
                    } else {
                        qFilters.add(new QFilter(dt.getPrimaryKey().getName(), "=", newid));
                        basedata = this.loadReferenceDataBatch(dt, qFilters);
                    }
                    if (basedata.size() > 0) {
                        this.setValue(basedataProp, dataEntity, basedata.values().iterator().next());
                    } else {
                        this.setValue(basedataProp, dataEntity, null);
                    }
                } else if (property instanceof MulBasedataProp) {
                    BasedataEntityType basedataEntityType =
                            (BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
                    // Ids are split on commas; because the parts are Strings, they are converted
                    // whenever the key type is not String. Example: "1,2" with a long key becomes
                    // [1L, 2L].
                    Object[] ids = id.toString().split(",");
                    Object[] newIds = new Object[ids.length];
                    // The conversion check looks only at the first part's class.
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
                        // The whole result map is passed to setValue as the new collection value.
                        this.setValue(property, dataEntity, basedata);
                    } else {
                        this.setValue(property, dataEntity, null);
                    }
                }
            } else if (refBillProp != null) {
                Object newid = id;
                // Reference bills follow the single basedata path, using the bill type's primary
                // key.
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
        // Registration is forwarded to the shared event proxy.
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
        // Inserts count blank rows next to row: tree entries place them at the position
        // TreeEntryProp computes and give them row's pid, so they become its siblings; plain
        // entries insert right after row, or append when row is past the end.
        try (EntityTraceSpan traceSpan = EntityTracer.create(TRACETYPE_DATAMODEL, "appendEntryRow")) {
            traceSpan.addTag(TRACE_TAG_ENTRYKEY, entryKey);
            if (traceSpan.isRealtime()) {
                traceSpan.addTag(TRACE_TAG_ROW, String.valueOf(row));
                traceSpan.addTag("count", String.valueOf(count));
            }
            if (StringUtils.isBlank(entryKey)) {
                traceSpan.throwException(getEntryKeyEmptyMessage());
                throw new IllegalArgumentException(ResManager.loadKDString(getEntryKeyEmptyMessage(),
                        ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE, new Object[0]));
            } else {
                EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
                if (entryProp == null) {
                    traceSpan.addLocaleTag(TRACE_TAG_MAINTYPE, this.getMainEntityType());
                    traceSpan.throwException(getNotEntryMessage());
                    throw new IllegalArgumentException(ResManager.loadKDString(getNotEntryMessage(),
                            ABSTRACT_FORM_DATA_MODEL_3, BOS_ENTITY_CORE, new Object[0]));
                } else {
                    int position = row;
                    DynamicObject[] newInsertObj = new DynamicObject[count];
                    for (int i = 0; i < count; i++) {
                        newInsertObj[i] = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
                    }
                    if (entryProp instanceof ITreeEntryProp && position >= 0 && position < this.getEntryRowCount(entryKey)) {
                        position = TreeEntryProp.getTreeEntryInsertPosition(this.getEntityEntity(entryKey), row);
                        Object pid = this.getEntryEntity(entryKey, row).get("pid");
                        for (int i = 0; i < count; i++) {
                            newInsertObj[i].set("pid", pid);
                        }
                    } else {
                        int rowCount = this.getEntryRowCount(entryKey);
                        // Example with 5 rows: row 2 and count 2 gives positions 3 and 4; row 7
                        // appends at 5.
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
        try (EntityTraceSpan traceSpan = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryNextRows")) {
            if (traceSpan.isRealtime()) {
                traceSpan.addTag(TRACE_TAG_ENTRYKEY, entryKey);
                traceSpan.addTag(TRACE_TAG_ROW, String.valueOf(row));
                traceSpan.addTag("includeSelf", String.valueOf(includeSelf));
            }
            DynamicObjectCollection entryRows = this.getEntityEntity(entryKey);
            // Delegates to the tree helper for any entry type.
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
        try (EntityTraceSpan traceSpan = EntityTracer.create(TRACETYPE_DATAMODEL, "getEntryNextRowCount")) {
            traceSpan.addTag(TRACE_TAG_ENTRYKEY, entryKey);
            if (traceSpan.isRealtime()) {
                traceSpan.addTag(TRACE_TAG_ROW, String.valueOf(row));
            }
            if (StringUtils.isBlank(entryKey)) {
                traceSpan.throwException(getEntryKeyEmptyMessage());
                throw new IllegalArgumentException(ResManager.loadKDString(getEntryKeyEmptyMessage(),
                        ABSTRACT_FORM_DATA_MODEL_2, BOS_ENTITY_CORE, new Object[0]));
            } else {
                EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
                if (entryProp instanceof ITreeEntryProp) {
                    DynamicObjectCollection entryRows = this.getEntityEntity(entryKey);
                    return TreeEntryProp.getEntryNextRowCount(entryRows, row);
                } else {
                    // Plain entries: rows from row to the end, e.g. 10 rows and row 3 give 7.
                    return this.getEntryRowCount(entryKey) - row;
                }
            }
        }
    }

    private int[] appendEntryRow(EntryProp entryProp, int row, DynamicObject[] newInsertObjs) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "insertEntryRow")) {
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_ENTRYKEY, entryProp.getName());
                span.addTag(TRACE_TAG_ROW, String.valueOf(row));
                span.addTag("newInsertObjs", "DynamicObject[]");
            }
            // Clamped like insertEntryRow: a position at or past the count appends the whole batch
            // at once; otherwise each row is inserted at its own consecutive position.
            int cRowCount = this.getEntryRowCount(entryProp.getName());
            boolean isInsert = true;
            int index = row;
            if (row >= cRowCount) {
                index = cRowCount;
                isInsert = false;
            }
            int[] position = new int[newInsertObjs.length];
            for (int i = 0; i < newInsertObjs.length; i++) {
                // Consecutive positions and seqs: index 3 with two rows gives positions 3, 4 and
                // seqs 4, 5.
                position[i] = index + i;
                initEntrySysFields(entryProp.getName(), newInsertObjs[i], position[i]);
            }
            if (!isInsert) {
                this.getRepository().addNewRows(entryProp.getName(), newInsertObjs);
            } else {
                for (int i = 0; i < newInsertObjs.length; i++) {
                    this.getRepository().appendEntryRows(entryProp, position[i], new DynamicObject[]{newInsertObjs[i]});
                }
            }
            // Defaults are applied after the rows are in the entry, then default sub-rows are
            // created.
            for (int i = 0; i < newInsertObjs.length; i++) {
                this.setDefaultValue(newInsertObjs[i], position[i]);
            }
            this.createDefaultSubEntity(entryProp.getName(), newInsertObjs);

            // One AfterAddRow event covers the whole batch, with the start index and a true flag,
            // then every new row's dirty flags are cleared.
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
        // Sub-entry paging info lives on the parent's current row; other entries keep it on the
        // root entity.
        IDataEntityProperty prop = this.getProperty(fieldKey);
        EntryInfo entryInfo = null;

        if (prop instanceof SubEntryProp) {
            String parentName = prop.getParent().getName();
            int parentIndex = this.getEntryCurrentRowIndex(parentName);

            if (parentIndex >= 0) {
                DynamicObject parentRow = this.getEntryRowEntity(parentName, parentIndex);
                if (parentRow != null && parentRow.getDataEntityState().getEntryInfos() != null) {
                    entryInfo = parentRow.getDataEntityState().getEntryInfos().get(fieldKey);
                }
            }
        } else {
            if (this.getDataEntity().getDataEntityState().getEntryInfos() != null) {
                entryInfo = this.getDataEntity().getDataEntityState().getEntryInfos().get(fieldKey);
            }
        }

        // Without stored info the whole entry is one page: start 0, with row count and page size
        // both equal to the entry's row count.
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
        // Empty results give null. A single result, or no key to match on, returns the map
        // unchanged.
        if (baseData.size() < 1) {
            return null;
        }
        String numberKey = baseDataEntityType.getSearchNumberKey();
        if (baseData.size() == 1 || (StringUtils.isBlank(numberKey) && StringUtils.isBlank(searchKey))) {
            return baseData;
        }
        Map<String, DynamicObject> transferData = new HashMap<>(16);

        List<String> list = Arrays.asList(numberArr);
        // Each object is keyed by its search-key value when that value is among the numbers, else
        // by its number value.
        for (DynamicObject dynamicObject : baseData.values()) {
            String searchKeyId = dynamicObject.getString(searchKey);
            if (!list.contains(searchKeyId)) {
                searchKeyId = dynamicObject.getString(numberKey);
            }
            transferData.put(searchKeyId, dynamicObject);
        }

        Map<Object, DynamicObject> sortedBaseData = new LinkedHashMap<>(16);
        // Objects are emitted in selection order, then any unmatched leftovers; LinkedHashMap
        // keeps that order. Example: numbers [B, A] with results A then B yields B, A.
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
        // The number key is the number property, or "<masterid>.<number>" when a masterid property
        // is set and its type is 2.
        String numberKey = baseDataEntityType.getNumberProperty();
        if (StringUtils.isNotBlank(baseDataEntityType.getMasteridPropName()) && baseDataEntityType.getMasteridType() == 2) {
            IDataEntityProperty masteridProp = baseDataEntityType.findProperty(baseDataEntityType.getMasteridPropName());
            RefEntityType refDBType2 = (RefEntityType) ((MasterBasedataProp) masteridProp).getComplexType();
            numberKey = String.format("%s.%s", baseDataEntityType.getMasteridPropName(), refDBType2.getNumberProperty());
        }
        if (StringUtils.isBlank(numberKey)) {
            return baseData;
        }
        for (DynamicObject dynamicObject : baseData.values()) {
            String numberId = dynamicObject.getString(numberKey);
            transferData.put(numberId, dynamicObject);
        }
        Map<Object, DynamicObject> sortedBaseData = new LinkedHashMap<>(16);
        // Only objects whose number appears in the list are kept, in list order; others are
        // dropped.
        for (String id : number.split(",|;|\uff1b")) {
            if (transferData.containsKey(id)) {
                sortedBaseData.put(transferData.get(id).getPkValue(), transferData.get(id));
            }
        }
        return sortedBaseData;
    }

    @KSMethod
    public void setEntryRowTop(String entryKey, int[] rowIndexs) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setEntryRowTop")) {
            if(span.isRealtime()) {
                span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
                span.addTag(TRACE_TAG_ROWINDEX, "[" + StringUtils.join(rowIndexs, ",") + "]");
            }
            //校验单据体是否存在
            EntryProp entryProp = getEntryProp(entryKey);

            //如果是树形单据体，获取子孙节点
            List<Integer> steps = new ArrayList<>(rowIndexs.length);
            // Tree entries move each selected row with its descendants; a row's step is its index
            // minus its position in the expanded list.
            int[] allRowIndexs = rowIndexs;
            if (entryProp instanceof ITreeEntryProp) {
                DynamicObjectCollection entryRows = getEntityEntity(entryKey);
                allRowIndexs = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryRows, rowIndexs);

                List<Integer> allRowIndexList = new ArrayList<>(allRowIndexs.length);
                for (int i = 0; i < allRowIndexs.length; ++i)
                    allRowIndexList.add(allRowIndexs[i]);

                for (int i = 0; i < rowIndexs.length; ++i) {
                    int position = allRowIndexList.indexOf(rowIndexs[i]);
                    if (position > -1)
                        steps.add(rowIndexs[i] - position);
                }
            }

            //get...move..delete...insert
            List<DynamicObject> moveEntry = new ArrayList<>(allRowIndexs.length);
            // Rows are read before deletion, then reinserted at 0 in reverse so they keep their
            // relative order at the top. Example: [2, 4] becomes rows 0 and 1 as former row 2 then
            // row 4.
            for (int rowIndex : allRowIndexs) {
                moveEntry.add(getRepository().getEntryRow(entryKey, rowIndex));
            }
            getRepository().deleteEntryRows(entryKey, allRowIndexs);

            Collections.reverse(moveEntry);
            for (DynamicObject entry : moveEntry) {
                getRepository().insertEntryRow(entryProp, 0, entry);
            }

            //触发单据体置顶后事件
            if (!isInitialized()) {
                AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs((EntryProp) getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
                afterMoveEntryEventArgs.setSteps(steps);
                modelEventProxy.fireAfterSetEntryTop(afterMoveEntryEventArgs);
            }
        }
    }

    @KSMethod
    public void setEntryRowBottom(String entryKey, int[] rowIndexs) {
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "setEntryRowBottom")) {
            if (span.isRealtime()) {
                span.addTag(TRACE_TAG_ENTRYKEY, entryKey);
                span.addTag(TRACE_TAG_ROWINDEX, "[" + StringUtils.join(rowIndexs, ",") + "]");
            }
            //校验单据体是否存在
            EntryProp entryProp = getEntryProp(entryKey);
            // Count read before any change; it is used for target seqs and steps.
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

                // Tree step: distance from the row's index to its final index, computed as count -
                // moved rows + position in the expanded list - index.
                for (int i = 0; i < rowIndexs.length; ++i) {
                    int position = allRowIndexList.indexOf(rowIndexs[i]);
                    if (position > -1)
                        steps.add(entryRowCount - allRowIndexs.length + position - rowIndexs[i]);
                }
            }

            for (int i = 0; i < allRowIndexs.length; i++) {
                DynamicObject entryRow = getRepository().getEntryRow(entryKey, allRowIndexs[i]);
                IDataEntityProperty seqField = ensureSeqField(entryRow);
                // Seq is set to the final position before deletion and append. Example: six rows,
                // moving [1, 3] gives seqs 5 and 6.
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
        // Only fires the event; computing the totals is left to listeners.
        modelEventProxy.fireTotalEntries(totalEntriesEventArgs);
    }

    @KSMethod
    public int batchFillEntry(String entryKey, int currentRow, List<IDataEntityProperty> selProps, Object[] values, boolean batchFillNull) {
        BeforeBatchFillEntryArgs e = new BeforeBatchFillEntryArgs();
        // 默认所有行都可以填充
        e.setPredicate(item -> true);
        // With batchFillNull a row is filled only where the current value counts as empty by the
        // field's comparator; fields without a validator handler are then never filled. Listeners
        // of BeforeBatchFillEntry may replace the predicate.
        if (batchFillNull) {
            // 只填充当前值按校验器判断为空的行
            e.setPredicate(item -> {
                BeforeBatchFillEntryArgs.RowItem rowItem = (BeforeBatchFillEntryArgs.RowItem) item;
                IDataEntityProperty selProp = rowItem.getSelProp();
                Object currFldValue = getValue(selProp.getName(), rowItem.getRow());
                return selProp instanceof IValidatorHanlder && ((IValidatorHanlder)selProp).getValueComparator().compareValue(currFldValue);
            });
        }
        // 触发批量填充前事件，之后按过滤条件逐行判断
        modelEventProxy.fireBeforeBatchFillEntry(e);
        // Candidate range: rows after currentRow up to the filtered row count, shortened to one
        // page when the entry is paged.
        int endRowIndex = this.getFilterEntryRowCount(entryKey);
        // 分页时限制批量填充的上限
        if(this.getDataEntity().getDataEntityState().isSplitPage()){
            if(this.useTableCache()){
                // Example with table cache: filtered count 200, currentRow 10 and page size 50
                // give an end of 60.
                endRowIndex = Math.min(endRowIndex, currentRow + getEntryPageSize());
            }else{
                EntryInfo entryInfo = this.getEntryPageInfo(entryKey);
                if(entryInfo != null && entryInfo.getRowCount() != null) {
                    endRowIndex = Math.min(entryInfo.getRowCount(), entryInfo.getStartRowIndex() + getEntryPageSize());
                }
            }
        }
        List<Integer> rowKeys = this.getFilterEntryRowKeys(entryKey, currentRow + 1, endRowIndex);
        for(int row : rowKeys){
            for(int j = 0; j < selProps.size(); j++){
                IDataEntityProperty selProp = selProps.get(j);
                Object value = values[j];

                if (e.getPredicate().satisfy(BeforeBatchFillEntryArgs.build(selProps.get(j), value, row)))
                    this.setValue(selProp.getName(), value, row);
            }
        }
        // Returns the number of candidate rows, not the number of cells written.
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
        try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "initValue", new EntityTraceHint(false))) {
            if(span.isRealtime()) {
                span.addTag(TRACE_TAG_PROP, propName);
                span.addTag(TRACE_TAG_VALUE, String.valueOf(value));
                span.addTag(TRACE_TAG_ROWINDEX, String.valueOf(rowIndex));
                span.addTag(TRACE_TAG_PARENTROWINDEX, String.valueOf(parentRowIndex));
            }
            // An unknown property gives a null row object; changeInit then runs setValue, which
            // throws for the unknown name.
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
        try(EntityTraceSpan span = EntityTracer.create(TRACETYPE_DATAMODEL, "initValue", new EntityTraceHint(false))){
            if(span.isRealtime()) {
                span.addTag(TRACE_TAG_PROP, prop == null ? TRACE_NULL_VALUE : prop.getName());
                span.addTag(TRACE_TAG_DATAENTITY, dataEntity == null ? TRACE_NULL_VALUE : dataEntity.getDataEntityType().getName());
                span.addTag(TRACE_TAG_VALUE, String.valueOf(value));
            }
            changeInit(dataEntity, o -> this.setValue(prop, dataEntity, value));
        }
    }
    /**
     * Runs the write with the row object in its own init mode and ends that mode only when this
     * call started it; a null object runs the write unchanged.
     */
    private void changeInit(DynamicObject dataEntity, Consumer<DynamicObject> consumer) {
        if(dataEntity == null){
            consumer.accept(null);        
        }else {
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

    /**
     * Filter and sort operations are delegated unchanged to the repository.
     */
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

    /**
     * Key of the visible row just before the first deleted one, for the after-delete event: -2
     * when not in filter/sort mode, no rows are given or none is visible; -1 when the first
     * deleted row is first in the view.
     */
    private int getDelRowsPreviousRowKey(String entryKey, int[] rows) {
        if (this.isFilterAndSortModel(entryKey)) {
            if(rows != null && rows.length > 0) {
                ArrayList<Integer> rowkeyList = new ArrayList<>(rows.length);
                for(int i = 0; i <= rows.length - 1; i++){
                    rowkeyList.add(rows[i]);
                }
                List<Integer> filterIndex = getFilterIndexByRowKeys(entryKey, rowkeyList);
                if(CollectionUtils.isEmpty(filterIndex)){
                    return -2;
                }
                int minIndex = Collections.min(filterIndex);
                if(minIndex > 0) {
                    int previousRowkey = -1;
                    DynamicObject[] filterEntryRows = getFilterEntryRows(entryKey, minIndex -1 , minIndex);
                    if (filterEntryRows != null && filterEntryRows.length > 0) {
                        // Seq of the preceding visible row, lowered by one for each deleted index
                        // below it. Example: seq 5 and deleted rows [1, 6] give 4.
                        previousRowkey = filterEntryRows[0].getInt(SEQ_FIELD_NAME);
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
        // Unknown entry keys throw KDException with the key as argument.
        EntryProp entryProp = (EntryProp) getProperty(entryKey);
        if (entryProp == null)
            throw new KDException(new ErrorCode("####", ResManager.loadKDString("单据体:%s不存在", "AbstractFormDataModel_5", BOS_ENTITY_CORE, new Object[0])), new Object[]{entryKey});
        return entryProp;
    }

    /**
     * Per-write listener that carries the row index captured at registration and turns
     * DynamicObject changes into model events.
     */
    class ModelPropertyChangeListener implements PropertyChangeListener {
        private int rowIndex;

        public int getRowIndex() {
            return rowIndex;
        }

        public ModelPropertyChangeListener(int index) {
            this.rowIndex = index;
        }

        /**
         * Fired before the write, with the current value as old value.
         */
        public void beforePropertyChange(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
            ChangeData[] changeSet = new ChangeData[]{new ChangeData(rowIndex, dataEntity, prop.getValue(dataEntity), value)};
            PropertyChangedArgs evt = new PropertyChangedArgs(prop, changeSet);
            modelEventProxy.fireBeforePopertyChanged(evt);
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Cast assumes DynamicObject raises DataEntityPropertyChangedEventArgs, whose old and
            // new values feed the change set.
            DataEntityPropertyChangedEventArgs e2 = (DataEntityPropertyChangedEventArgs) e;
            IDataEntityProperty property = e2.getProperty();
            ChangeData[] changeSet = new ChangeData[]{new ChangeData(rowIndex, (DynamicObject) e2.getDataEntity(), e2.getOldValue(), e2.getNewValue())};
            PropertyChangedArgs evt = new PropertyChangedArgs(property, changeSet);
            // While the container is suspended the event is collected through raise rather than
            // fired.
            if (propChangedContainer.isSuspend())
                propChangedContainer.raise(evt);
            else
                modelEventProxy.firePopertyChanged(evt);
        }
    }
}

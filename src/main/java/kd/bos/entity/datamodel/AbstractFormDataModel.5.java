package kd.bos.entity.datamodel;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.script.annotations.KSMethod;
import kd.bos.session.SystemPropertyUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
	
	private SetValueCallManager<SetValueCallInfo> callManager;
	
	/** 各单据体的额外状态 **/
	Map<String, Object> entryStates = new HashMap<>();
	
	protected ModelEventProxy modelEventProxy;
	
	private boolean onSetValue = false;
	
	/**
	 * Moving down is allowed only when the selection is non-empty and its highest row is not the
	 * last row; tree entries add sibling checks below.
	 */
	private boolean isAllowMoveEntryDown(String entryKey, int[] rowIndexs) {
		// 检查选中集合中最大下标
		if (rowIndexs.length <= 0)
			return false;
		int maxRow = Arrays.stream(rowIndexs).max().getAsInt();
		int rowCount = getEntryRowCount(entryKey);
		// The last row cannot move down. With 5 rows (0..4), a selection whose maximum is 4 is
		// refused.
		if (maxRow >= (rowCount - 1))
			return false;

		boolean bAllowMoveEntryDown = true;
		EntryProp entryProp = (EntryProp) getProperty(entryKey);
		// 树形单据体
		if (entryProp instanceof ITreeEntryProp) {
			// For a tree entry, start by refusing and allow only if a later row has the same
			// parent as the highest selected row.
			bAllowMoveEntryDown = false;
			Object pid = getTreeEntryEntityRow(entryProp, maxRow).get("pid");
			// Scans forward from the row after maxRow until getTreeEntryEntityRow returns null,
			// stopping at the first sibling found.
			for (int j = 1; getTreeEntryEntityRow(entryProp, maxRow + j) != null; j++) {
				if (pid.equals(getTreeEntryEntityRow(entryProp, (maxRow + j)).get("pid"))) {
					bAllowMoveEntryDown = true;
					break;
				}
			}
			// Every selected row must share the parent of the highest selected row; one mismatch
			// refuses the whole move, even if a sibling exists below.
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
		// Exchanges the two rows rather than shifting the rows between them.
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
		String tenantId = RequestContext.get().getTenantId();
		String isBatchMove = SystemPropertyUtils.getProptyByTenant("datamodel.treeentry.batchmove", tenantId);
		// The per-tenant setting is compared case-insensitively; any other value, including an
		// absent one, means false.
		if ("true".equalsIgnoreCase(isBatchMove)) {
			return true;
		} else {
			return false;
		}
	}

	public void importEntry(String key, String uploadFile) {

	}
 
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
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setValue", new EntityTraceHint(false))) {
			span.addTag("prop", propName);
			if (span.isRealtime()) {
				span.addTag("value", String.valueOf(value));
				span.addTag("rowIndex", String.valueOf(rowIndex));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
			}
			IDataEntityProperty prop = this.getProperty(propName);
			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(String
						.format(ResManager.loadKDString("属性:%s不存在", "AbstractFormDataModel_7", "bos-entity-core", new Object[0]),
								propName));
				span.addLocaleTag("mainEntityType", getMainEntityType());
				span.throwException(e);
				throw e;
			}
			
			// Resolves the row object that owns the field; for header fields the row arguments are
			// -1.
			DynamicObject currentRowObj = this.getRepository().getDataEntityByField(prop, rowIndex, parentRowIndex);
     
			// throwDataEntityIsNullException always throws, so the return is never reached.
			if (currentRowObj == null) {
				throwDataEntityIsNullException(prop, rowIndex, parentRowIndex);
				return;
			}
			 
			// Before initialization, a property listener is attached only for the duration of this
			// call and removed only if this call added it.
			if (!this.isInitialized()) {
				PropertyChangeListener listener = registerPropChangeListener(currentRowObj, rowIndex, prop);
				setValuePrivate(prop, currentRowObj, value);
				if (listener != null) {
					currentRowObj.removePropertyChangeListener(listener);
				}
			} else {
				// fireInitPopertyChanged
				try {
					// onSetValue stays true while the init change event fires and the value is
					// written, and is reset in finally even if either throws.
					onSetValue = true;
					// The old value is read before setValuePrivate so the event carries both the
					// previous and the new value.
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
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setValue", new EntityTraceHint(false))) {
			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(
						ResManager.loadKDString("prop属性不能为空", "AbstractFormDataModel_9", "bos-entity-core", new Object[0]));
				span.throwException(e);
				throw e;
			}
			span.addTag("prop", prop.getName());
			if (span.isRealtime()) {
				span.addLocaleTag("dataEntity", dataEntity);
				span.addLocaleTag("value", value);
			}
			if (dataEntity == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager
						.loadKDString("dataEntity属性不能为空", "AbstractFormDataModel_10", "bos-entity-core", new Object[0]));
				span.throwException(e);
				throw e;
			}
			 
			if (!this.isInitialized()) {
				int rowIndex = 0;
				if (prop.getParent() instanceof EntryType) {
					// seq is 1-based, so seq 3 gives row index 2. Header fields use row 0.
					rowIndex = dataEntity.getInt("seq") - 1;
				}
				// 在没有初始化数据模型前，先亲自掌握好这个PropertyChangeListener的寿命，确保生命周期比当前方法大
				PropertyChangeListener listener = registerPropChangeListener(dataEntity, rowIndex, prop);
				setValuePrivate(prop, dataEntity, value);
				if (listener != null) {
					dataEntity.removePropertyChangeListener(listener);
				}
			} else {
				// fireInitPopertyChanged
				try {
					onSetValue = true;
					// This path reports row -1 because only the row object is known, not its
					// index.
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
 
	/**
	 * Returns the listener it added, or null when a proxy for this property name is already
	 * attached, so callers remove only what they added.
	 */
	private PropertyChangeListener registerPropChangeListener(final DynamicObject dataEntity, int rowIndex,
			IDataEntityProperty prop) {
		boolean exists = false;
		PropertyChangeListener[] listenerArr = dataEntity.getPropertyChangeListeners();
		for (PropertyChangeListener listener : listenerArr) {
			PropertyChangeListener inlistener = listener;

			if (inlistener instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy propertyChangeListenerProxy = (PropertyChangeListenerProxy) inlistener;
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
 
	/**
	 * Notifies matching ModelPropertyChangeListeners through beforePropertyChange, then writes the
	 * value. IFieldHandle properties write through their own handler, the rest through
	 * setValueFast.
	 */
	protected void setValuePrivate(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
		if (prop == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					ResManager.loadKDString("prop属性不能为空", "AbstractFormDataModel_9", "bos-entity-core", new Object[0]));
			EntityTracer.throwException(e);
			throw e;
		}
		if (dataEntity == null) {
			IllegalArgumentException e = new IllegalArgumentException(ResManager
					.loadKDString("dataEntity属性不能为空", "AbstractFormDataModel_10", "bos-entity-core", new Object[0]));
			EntityTracer.addLocaleTag("prop", prop.getName());
			EntityTracer.throwException(e);
			throw e;
		}
		// prop must be a DynamicProperty here, otherwise the cast throws ClassCastException.
		SetValueCallInfo cellInfo = new SetValueCallInfo(dataEntity, (DynamicProperty) prop);
		// After initialization callManager is bypassed. Before it, a false result from Push means
		// the value is not written and no listener is notified.
		if (isInitialized() || callManager.Push(cellInfo)) {
			PropertyChangeListener[] listenerArr = dataEntity.getPropertyChangeListeners();
			for (PropertyChangeListener listener : listenerArr) {
				PropertyChangeListener inlistener = listener;
				// Proxies for other property names are skipped; listeners without a proxy are
				// checked directly.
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
			if (prop instanceof IFieldHandle) {
				((IFieldHandle) prop).setFieldValue(this, dataEntity, value);
			} else {
				prop.setValueFast(dataEntity, value);
			}
			// Pop runs only on the path that called Push, keeping the call stack balanced.
			if (!isInitialized()) {
				callManager.Pop();
			}
		}
	}
 
	public void setFieldValueForWebApi(IDataEntityProperty prop, final DynamicObject dataEntity, Object value, boolean checkImportable) {
		EntityTraceSpan span = null;
		try {
			// A trace span is created only in realtime tracing, and the finally block closes it.
			if (EntityTracer.isRealtime()) {
				span = EntityTracer.create("datamodel", "setFieldValueForWebApi", new EntityTraceHint(false));
			}

			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(
						ResManager.loadKDString("prop属性不能为空", "AbstractFormDataModel_9", "bos-entity-core", new Object[0]));
				if (span != null) {
					span.throwException(e);
				}
				throw e;
			}
			if (span != null) {
				span.addTag("prop", prop.getName());
				span.addLocaleTag("dataEntity", dataEntity);
				span.addLocaleTag("value", value);
				span.addLocaleTag("checkImportable", checkImportable);
			}
			if (dataEntity == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager
						.loadKDString("dataEntity属性不能为空", "AbstractFormDataModel_10", "bos-entity-core", new Object[0]));
				if (span != null) {
					span.throwException(e);
				}
				throw e;
			}
			
			// After initialization only IFieldHandle properties are written; any other property is
			// left unchanged without error.
			if (this.isInitialized()) {
				if (prop instanceof IFieldHandle) {
					((IFieldHandle) prop).setFieldValueForWebApi(this, dataEntity, value, checkImportable);
				}
			} else {
				// Same row rule as setValue: seq minus 1 for entry fields, 0 otherwise.
				int rowIndex = 0;
				if (prop.getParent() instanceof EntryType) {
					rowIndex = dataEntity.getInt("seq") - 1;
				}
				// 在没有初始化数据模型前，先亲自掌握好这个PropertyChangeListener的寿命，确保生命周期比当前方法大
				PropertyChangeListener listener = registerPropChangeListener(dataEntity, rowIndex, prop);
		
				// 触发 beforePropertyChanged
				SetValueCallInfo cellInfo = new SetValueCallInfo(dataEntity, (DynamicProperty) prop);
				// beforePropertyChange is fired here explicitly because setFieldValueForWebApi
				// bypasses setValuePrivate.
				if (callManager.Push(cellInfo)) {
					fireBeforePropertyChange(prop, dataEntity, value);
					if (prop instanceof IFieldHandle) {
						((IFieldHandle) prop).setFieldValueForWebApi(this, dataEntity, value, checkImportable);
					}
					callManager.Pop();
				}
		
				if (listener != null) {
					dataEntity.removePropertyChangeListener(listener);
				}
			}
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * Calls beforePropertyChange on every ModelPropertyChangeListener bound to this property name
	 * or attached without a proxy.
	 */
	private void fireBeforePropertyChange(IDataEntityProperty prop, final DynamicObject dataEntity, Object value) {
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
	 * Always throws. The checks run from the widest cause inward so the message names the first
	 * level that is missing: the model's data entity, the parent entry row, the sub-entry row,
	 * then the entry row.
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
			EntityTracer.addLocaleTag("entrykey", entryName);
			EntityTracer.addLocaleTag("parentRowIndex", parentRowIndex);
			if (parentRow == null) {
				String msg = String.format(
						"Index out of bounds: parent entry: %s, prop: %s, parentRowIndex: %s, size: %s",
						entryName, prop.getName(), parentRowIndex, this.getEntryRowCount(entryName));
				EntityTracer.throwException(msg);
				throw new IllegalArgumentException(msg);
			}
			DynamicObjectCollection subRows = parentRow.getDynamicObjectCollection(prop.getParent().getName());
			// An index within bounds means the row exists, yet the repository still returned null;
			// the next message reports that case.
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
		// For entry fields the missing row is reported as an out-of-bounds index together with the
		// entry's row count.
		if (prop.getParent() instanceof EntryType) {
			String msg = String.format(
					"Index out of bounds: entry: %s, prop: %s, rowIndex: %s, size: %s",
					prop.getParent().getName(), prop.getName(), rowIndex,
					this.getEntryRowCount(prop.getParent().getName()));
			EntityTracer.throwException(msg);
			throw new IllegalArgumentException(msg);
		}
		// Reached for fields that belong to neither an entry nor a sub-entry.
		IllegalArgumentException e = new IllegalArgumentException(
				ResManager.loadKDString("赋值的实体为空", "AbstractFormDataModel_8", "bos-entity-core", new Object[0]));
		EntityTracer.throwException(e);
		throw e;
	}
 
	public IDataModel getBasePropEditDataModel(MainEntityType type, DynamicObject baseObj) {
		return new BasePropEditDataModel(type, baseObj);
	}
 
	private static class BasePropEditDataModel extends AbstractFormDataModel {
 
		public BasePropEditDataModel(MainEntityType dt, DynamicObject dataEntity) {
			super(dt);
		}
 
		@Override
		public void fillReferenceData(Object[] objects, IDataEntityType dataEntityType) {
		}
	}
 
	@KSMethod
	public Object getValue(String propName) {
		IDataEntityProperty prop = this.getProperty(propName);
		if (prop == null) {
			KDException e = new KDException(new ErrorCode("####",
					ResManager.loadKDString("属性:%s不存在", "AbstractFormDataModel_7", "bos-entity-core", new Object[0])),
					new Object[] { propName });
			// The span is closed before the exception is rethrown, so the trace records the
			// failure.
			try (EntityTraceSpan span = EntityTracer.create("datamodel", "getValue")) {
				span.addTag("prop", propName);
				span.addLocaleTag("mainEntityType", this.getMainEntityType());
				span.throwException(e);
			}
			throw e;
		}
		// Header fields pass row -1; entry fields use the entry's current row.
		int row = -1;
		IDataEntityType pet = prop.getParent();
		if (pet instanceof EntryType) {
			// 单据体属性
			row = this.getEntryCurrentRowIndex(pet.getName());
		}
		return this.getValue(propName, row);
	}
 
	@KSMethod
	public Object getValue(String propName, int rowIndex) {
		IDataEntityProperty prop = this.getProperty(propName);
		// Returns null when no row exists at rowIndex. Sub-entry parents are not resolved here
		// because parentRowIndex is fixed at -1.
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
				span = EntityTracer.create("datamodel", "getEntryEntity");
				span.addTag("entrykey", entryKey);
				span.addTag("rowIndex", String.valueOf(rowIndex));
			}
			// The span, when created, is closed in finally whether or not getEntryRow throws.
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
				span = EntityTracer.create("datamodel", "getEntityEntity");
				span.addTag("entrykey", entryKey);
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
		// Creates and stores the per-entry map on first access, so changes to the returned map
		// persist across calls.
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
		setEntryCurrentRowIndex(entryKey, row);
	}
}

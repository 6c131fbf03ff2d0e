package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * Arguments of the create-new-data event: a listener may supply the data entity itself and may
 * turn off the rules and the after-create event.
 */
public class BizDataEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null means no listener supplied the data entity.
	 */
	private Object dataEntity;
	/**
	 * Both flags default to false. A listener that wants rules or the after-create event must set
	 * them.
	 */
	private boolean isExecuteRule;
	private boolean fireAfterCreateNewData;

	public BizDataEventArgs() {
		// EventObject refuses a null source, so a fixed string serves as the source.
		super("datamodel");
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(Object dataEntity) {
		this.dataEntity = dataEntity;
	}

	public boolean getIsExecuteRule() {
		return isExecuteRule;
	}

	public void setIsExecuteRule(boolean isExecuteRule) {
		this.isExecuteRule = isExecuteRule;
	}

	public boolean isFireAfterCreateNewData() {
		return fireAfterCreateNewData;
	}

	public void setFireAfterCreateNewData(boolean fireAfterCreateNewData) {
		this.fireAfterCreateNewData = fireAfterCreateNewData;
	}
}

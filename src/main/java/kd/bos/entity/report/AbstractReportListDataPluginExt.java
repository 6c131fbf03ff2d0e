/*
 * Gives script-exposed report extensions an empty afterQuery, so subclasses override it only when
 * needed.
 */
package kd.bos.entity.report;

import kd.bos.event.AfterQueryEvent;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
public abstract class AbstractReportListDataPluginExt implements IReportListDataServiceExt {

	@Override
	@KSMethod
	public void afterQuery(AfterQueryEvent event) {

	}

}

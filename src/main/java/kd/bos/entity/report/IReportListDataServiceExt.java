/*
 * One callback receiving an AfterQueryEvent; implementers must also be serializable.
 */
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.event.AfterQueryEvent;

public interface IReportListDataServiceExt extends Serializable {

	void afterQuery(AfterQueryEvent event);
	
}

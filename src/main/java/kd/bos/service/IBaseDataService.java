package kd.bos.service;

import kd.bos.orm.query.QFilter;

/**
 * Basedata service: the filter that limits a basedata entity to what an org may use.
 */
public interface IBaseDataService {

	/**
	 * orgId is the org whose usable basedata the filter keeps.
	 */
	QFilter getBaseDataFilter(String entityName, long orgId);
}

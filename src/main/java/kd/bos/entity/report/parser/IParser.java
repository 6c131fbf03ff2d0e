package kd.bos.entity.report.parser;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;

/**
 * Turns one report filter condition into an ORM query filter.
 */
public interface IParser {

	/**
	 * Built from one FilterItemInfo: its property, compare type and value.
	 */
	QFilter buildQFilterByFilterItem(FilterItemInfo filterItem);
}

/*
 * Turns a date filter item into a half-open ORM range filter, with the property at or after a
 * lower bound and before an upper bound. The item's compare type picks the bounds. Relative
 * periods are computed from getBaseToday through the helpers here and KDDateUtils, while BETWEEN
 * parses two strings from the item's value list. Because each relative bound derives from
 * getBaseToday, changing that one method shifts every relative range.
 */
package kd.bos.entity.report.parser;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期过滤解析
 */
public class DateParser implements IParser {
	
	@Override
	public QFilter buildQFilterByFilterItem(FilterItemInfo filterItem){
		// Both bounds start null and are set by the branch whose compare-type string matches; at
		// most one branch can match a single type.
		Date minDateTime =null;
		Date maxDateTime =null;
		//今天
		if("TODAY".equals(filterItem.getCompareType())){
			// Today's range runs from today up to, but not including, the next day, because the
			// upper bound is compared with "<".
			minDateTime = addDays(0);
			maxDateTime = addDays(1);
		}
		//本周
		if("THISWEEK".equals(filterItem.getCompareType())){
			minDateTime = KDDateUtils.getTheWeekStart(0, getBaseToday());
			maxDateTime = KDDateUtils.getTheWeekEnd(0, getBaseToday());
		}
		//本月
		if("THISMONTH".equals(filterItem.getCompareType())){
			minDateTime = KDDateUtils.getTheMonthStart(0, getBaseToday());
			maxDateTime = KDDateUtils.getTheMonthEnd(0, getBaseToday());
		}
		//上月
		if("LASTMONTH".equals(filterItem.getCompareType())){
			minDateTime = KDDateUtils.getTheMonthStart(-1, getBaseToday());
			maxDateTime = KDDateUtils.getTheMonthEnd(-1, getBaseToday());
		}
		//近三月
		if("LASTTHREEMONTH".equals(filterItem.getCompareType())){
			// Starts three calendar months before today rather than at a month start, and ends
			// exclusively at tomorrow; for a base on the 15th, the range begins on the 15th three
			// months earlier.
			minDateTime = getTheMonthWithoutOffsetStart(-3);
			maxDateTime = addDays(1);
		}
		//介于
		if("BETWEEN".equals(filterItem.getCompareType())){
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) filterItem.getValue();
			// The value must be a List with at least two elements; each is turned into a string
			// and parsed, and the second becomes the exclusive upper bound.
			minDateTime = convertStrToDate(list.get(0).toString());
			maxDateTime = convertStrToDate(list.get(1).toString());
		}
		
		return new QFilter(filterItem.getPropName(),">=",minDateTime).and(new QFilter(filterItem.getPropName(),"<",maxDateTime));
	}
	
	Date getBaseToday() {
		return KDDateUtils.today();
	}
	
	
	Date addDays(int diff) {
		return DateUtils.addDays(getBaseToday(), diff);
	}
	
	
	
	/**
	 * 获得今天按指定月数偏移后的日期
	 * @param diff 偏移的月数
	 */
	Date getTheMonthWithoutOffsetStart(int diff) {
		// Calendar.add clamps the day to the target month's length, so the 31st moved back three
		// months can land on the 28th, 29th or 30th.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(getBaseToday());
		calendar.add(Calendar.MONTH, diff);
		return calendar.getTime();
	}
	

	
	
	
	/**
	 * 字符串转日期，先按日期时间解析，失败再按日期解析
	 * 
	 * @param str
	 *            格式可以有xxxx-xx-xx xx:xx:xx 或xxxx-xx-xx
	 */
	private Date convertStrToDate(String str) {
		// Tries the full date-time form first; only a KDBizException from that attempt triggers
		// the date-only parse, and any exception from the second parse leaves this method.
		try {
			return KDDateUtils.parseDateTime(str);
		} catch (KDBizException exp) {
			return KDDateUtils.parseDate(str);
		}
	}

}

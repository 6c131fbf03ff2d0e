package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.orm.query.QFilter;

/**
 * Builds the filters an F7 lookup of a basedata or referenced-bill field applies. No org,
 * status or permission scope is configured in this slice, so the lookup filters are the ones the
 * caller passes in.
 */
public final class FilterUtil {

	private FilterUtil() {
	}

	public static List<QFilter> buildBaseDataF7QFilters(BasedataProp prop, IDataModel model, String appId,
			String baseEntityId, List<QFilter> qFilters, String permissionItem, boolean isShowApproved) {
		// Returns the caller's own list unchanged; none of the other arguments are read.
		return qFilters;
	}

	public static List<QFilter> buildRefBillF7QFilters(RefBillProp prop, IDataModel model, String appId,
			String billEntityId, List<QFilter> qFilters, String permissionItem, boolean isShowApproved) {
		// As for basedata, this returns the given list unchanged.
		return qFilters;
	}
}

package kd.bos.entity.report;

import java.io.Serializable;

/**
 * A column of a report: a leaf {@link ReportColumn} or a {@link ReportColumnGroup} of columns.
 */
public abstract class AbstractReportColumn implements Serializable {

	/**
	 * Kept at 1; changing it stops columns serialised earlier from being read back.
	 */
	private static final long serialVersionUID = 1L;
}

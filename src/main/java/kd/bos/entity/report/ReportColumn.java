package kd.bos.entity.report;

/**
 * A leaf column of a report.
 */
public class ReportColumn extends AbstractReportColumn {

	/**
	 * Kept at 1; changing it stops columns serialised earlier from being read back.
	 */
	private static final long serialVersionUID = 1L;
}

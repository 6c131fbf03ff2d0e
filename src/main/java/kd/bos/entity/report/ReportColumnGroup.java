package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of report columns under one header; its children may be groups again.
 */
public class ReportColumnGroup extends AbstractReportColumn {

	private static final long serialVersionUID = 1L;

	private final List<AbstractReportColumn> children = new ArrayList<>();

	/**
	 * Returns the live list, which is never null; children are added to it directly.
	 */
	public List<AbstractReportColumn> getChildren() {
		return children;
	}
}

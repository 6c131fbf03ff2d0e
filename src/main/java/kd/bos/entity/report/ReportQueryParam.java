package kd.bos.entity.report;

import java.io.Serializable;

/**
 * The query state of a report page, handed to the data plugins and kept in the report cache.
 */
public class ReportQueryParam implements Serializable {

	/**
	 * Kept at 1; changing it stops cached query state from being read back.
	 */
	private static final long serialVersionUID = 1L;
}

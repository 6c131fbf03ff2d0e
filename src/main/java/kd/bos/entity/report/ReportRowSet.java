package kd.bos.entity.report;

import java.io.Serializable;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * One page of report rows with their columns; the rows are null when none were asked for.
 */
public class ReportRowSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final RowMeta rowMeta;
	private final List<Row> rows;

	public ReportRowSet(RowMeta rowMeta, List<Row> rows) {
		this.rowMeta = rowMeta;
		// Stored as given, so a null list stays null for callers to check.
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public List<Row> getRows() {
		return rows;
	}
}

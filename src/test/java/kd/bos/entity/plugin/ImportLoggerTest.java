/*
 * Checks ImportLogger's counters, its report text and the caps it puts on rows, on messages per
 * row and on total message size.
 */
package kd.bos.entity.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ImportLoggerTest {

	@Test
	void countsAndReportsRowsInOrder() {
		// tick raises the total, and fail with or without a count raises the failed number, giving
		// 3 and 2.
		ImportLogger logger = new ImportLogger("import.xlsx").tick().tick().tick().fail().fail(1);
		logger.log(2, "price", "not a number").log(0, "name is empty").log(-1, "file header missing");
		logger.log(2, new IllegalStateException("boom"));

		assertEquals(3, logger.getTotal());
		assertEquals(2, logger.getFailed());
		String report = logger.toString();
		// File-level messages from row -1 come first, then rows in ascending order shown
		// one-based. A field name precedes its message with a dash, and an exception follows on a
		// tab-indented line.
		assertTrue(report.startsWith("file header missing\r\n第1行 name is empty\r\n第3行 price - not a number\r\n\t"
				+ "java.lang.IllegalStateException: boom"), report);
	}

	@Test
	void capsRowsMessagesAndSize() {
		ImportLogger logger = new ImportLogger();
		logger.setLimitForErrorMessage(2);
		// With a limit of 2 rows, row 2 becomes a truncation note and row 3 is dropped, while row
		// 1 still takes a second message.
		logger.log(0, "a").log(1, "b").log(2, "c").log(3, "d").log(1, "b2");
		assertEquals(3, logger.getLogCache().size());
		assertTrue(logger.getLogCache().get(2).get(0).msg.contains("截断"));
		assertEquals(2, logger.getLogCache().get(1).size());

		String[] many = Collections.nCopies(60, "m").toArray(new String[0]);
		ImportLogger perCall = new ImportLogger().logAll(0, many);
		// One logAll call keeps at most 50 of its 60 messages.
		assertEquals(50, perCall.getLogCache().get(0).size());

		ImportLogger big = new ImportLogger();
		// After one 40000-character message, the row takes no more messages.
		big.log(0, "x".repeat(40000)).log(0, "more");
		assertEquals(1, big.getLogCache().get(0).size());
		big.setLimitForErrorMessage(10000);
		for (int row = 1; row <= 124; row++) {
			big.log(row, "y".repeat(40000));
		}
		// After 125 messages of 40000 characters, 5,000,000 in all, the next row gets only a size
		// notice and the row after it is not kept.
		big.log(500, "late").log(501, "later");
		assertTrue(big.getLogCache().get(500).get(0).msg.contains("错误信息过大"));
		assertEquals(null, big.getLogCache().get(501));
	}
}

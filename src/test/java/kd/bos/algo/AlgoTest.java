/*
 * Checks that a cached dataset expires: with the cache timeout property set to zero, reading it
 * back by its cache id fails with an AlgoException that names the id.
 */
package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class AlgoTest {

	@Test
	void unreadCachedDataSetTimesOut() throws InterruptedException {
		List<Object[]> rows = List.<Object[]>of(new Object[] { 1 });
		String id = Algo.cacheDataSet(Algo.createDataSet(new RowMeta("a"), rows)).getCacheId();
		System.setProperty("algo.cacheTimeout", "0");
		try {
			Thread.sleep(5);
			AlgoException e = assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(id));
			assertEquals("Cache dataset not found or timed out: " + id, e.getMessage());
		} finally {
			System.clearProperty("algo.cacheTimeout");
		}
		// With the property cleared again the entry is still gone, so an expired dataset does not
		// come back.
		assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(id));
	}
}

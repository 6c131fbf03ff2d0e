package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ReportBatchLoadInfo implements Serializable {
	/**
	 * Defaults to one batch until the owner sets the real count.
	 */
	private int batchCount=1;
	private ConcurrentSkipListMap<Integer,String> batchIndex2CachedDataSetIds = new ConcurrentSkipListMap<>();  
	private ConcurrentSkipListMap<Integer,Integer> batchIndex2RowCounts= new ConcurrentSkipListMap<>();
	// 已经查询完成，但没有数据的批次
	private ArrayList<Integer> noDataBatchIndexs = new ArrayList<>();
	
	public int getBatchCount() {
		return batchCount;
	}
	public void setBatchCount(int batchCount) {
		this.batchCount = batchCount;
	}
	public ArrayList<Integer> getNoDataBatchIndexs() {
		return noDataBatchIndexs;
	}
	public ConcurrentSkipListMap<Integer,Integer> getBatchIndex2RowCounts() {
		return batchIndex2RowCounts;
	}
	
	public ConcurrentSkipListMap<Integer,String> getBatchIndex2CachedDataSetIds() {
		return batchIndex2CachedDataSetIds;
	}

	// 有数据返回，或没有数据返回，都是认为加载完成
	public boolean isAllBatchLoaded() {
		// A batch counts as done once it has a row count or appears in the no-data list. A batch
		// present in both is counted once.
		Set<Integer> loaded = new HashSet<>(this.getBatchIndex2RowCounts().keySet());
		loaded.addAll(getNoDataBatchIndexs());
		return loaded.size()>=this.getBatchCount();
	}
	
	public int getLoadedRowCount() {
		int rowCountCached=0;
		Collection<Integer> rowCounts = this.getBatchIndex2RowCounts().values();
		for (Integer value : rowCounts) {
			rowCountCached+=value;
		}
		return rowCountCached;
	}
	
	// 返回预估的总数
	public int getEstimateTotalRowCount() {
		if(this.isAllBatchLoaded()) {
			return this.getLoadedRowCount();
		}else {
			// 把已经加载的行数分摊到所有的行数，得到预估
			int rowCountCached=this.getLoadedRowCount();
			int loadedBatchCount=this.getBatchIndex2RowCounts().size();
			if(loadedBatchCount==0) {loadedBatchCount=1;}
			// The multiplication runs first. With 5 batches and 2 loaded holding 300 rows:
			// 300*5/2=750. With nothing loaded, the divisor is forced to 1 to avoid
			// division by zero.
			return (int) ((long) rowCountCached*this.getBatchCount()/loadedBatchCount);			
		}
	}
	
}

/*
 * Pages through a report result whose rows arrive in numbered batches, each held as its own cached
 * data set. A ReportBatchLoadInfo records each batch's row count, its cached data set id and
 * whether it came back empty; the constructors enter batch 0. needFetchMore names the next batch
 * to query, addBatchData records a returned batch and may release a distant one once too many rows
 * are counted, and getData finds the start row by summing row counts in batch order and spills
 * into later batches. When the filtered second result is loaded, paging and counts defer to the
 * base class.
 */
package kd.bos.entity.report;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ReportByBatchTaskResult extends ReportTaskResult implements Serializable {

	private static final long serialVersionUID = -2719068354847018416L;
	private static final String SPAN_TYPE="ReportByBatchTaskResult";

	private String pageId;
	
	/**
	 * Marked transient and JSON-ignored, so it is left out of both Java serialization and JSON
	 * output.
	 */
	@JsonIgnore
	private transient IReportCache reportCache;
	
	/**
	 * Supplies the batch count, the cached-row ceiling used by addBatchData and the total reported
	 * by getTotalCount.
	 */
	protected ReportBatchQueryInfo batchQueryInfo;
	/**
	 * Row counts stay here even after a batch's data set is released, so row positions computed
	 * from them remain stable.
	 */
	private ReportBatchLoadInfo batchInfo;
	
	/**
	 * Reuses the given load info but overwrites its batch count and its batch 0 entries with the
	 * first data set passed here.
	 */
	public ReportByBatchTaskResult(String pageId,String firstBatchDataSetCacheId, List<AbstractReportColumn> reportColumns, ReportBatchQueryInfo batchQueryInfo, ReportBatchLoadInfo batchInfo) {
		super(firstBatchDataSetCacheId, reportColumns);
		try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE,"<init>", EntityTraceHint.getHintDisLinkAPM());){
			this.pageId=pageId;
			this.batchQueryInfo=batchQueryInfo;
			this.batchInfo=batchInfo;
			// 第一批数据即构造时传入的数据集
			batchInfo.setBatchCount(batchQueryInfo.getBatchCount());
			// The base count is called explicitly because the override here sums the load info,
			// which this line is still filling in.
			batchInfo.getBatchIndex2RowCounts().put(0, super.getRowCount());
			batchInfo.getBatchIndex2CachedDataSetIds().put(0, firstBatchDataSetCacheId);
			span.addLocaleTag("batchQueryInfo", batchQueryInfo);
		}
	}
	
	public ReportByBatchTaskResult(String pageId,String firstBatchDataSetCacheId, List<AbstractReportColumn> reportColumns, ReportBatchQueryInfo batchQueryInfo) {
		super(firstBatchDataSetCacheId, reportColumns);
		try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE,"<init>", EntityTraceHint.getHintDisLinkAPM());){
			this.pageId=pageId;
			this.batchQueryInfo=batchQueryInfo;
			batchInfo=new ReportBatchLoadInfo();
			// 第一批数据即构造时传入的数据集
			batchInfo.setBatchCount(batchQueryInfo.getBatchCount());
			batchInfo.getBatchIndex2RowCounts().put(0, super.getRowCount());
			batchInfo.getBatchIndex2CachedDataSetIds().put(0, firstBatchDataSetCacheId);
			span.addLocaleTag("batchQueryInfo", batchQueryInfo);
		}
	}
	
	@Override
	public ReportRowSet getData(int start, int limit, String parentId) {
	    return getData(start, limit, parentId, null);
	}
	
	@Override
	public ReportRowSet getData(int start, int limit, String parentId, Integer currentSeq) {
		// In filter-result mode the base class pages over its own data set and batches play no
		// part.
		if(this.isLoadFilter2ndResult()) {
			return super.getData(start, limit, parentId, currentSeq);
		}else {			
			try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE,"getData", EntityTraceHint.getHintDisLinkAPM());){
				
				// Example: counts {0:100, 1:100, 2:100} and start 150 give batch 1 here and offset
				// 50 from parseStartIndex.
				int batchIndex=this.parseBatchIndex(start, limit,parentId, currentSeq);
				String cachedDataSetId = this.batchInfo.getBatchIndex2CachedDataSetIds().get(batchIndex);
				CachedDataSet theBatchDataSet = Algo.getCacheDataSet(cachedDataSetId);
				RowMeta rowMeta = theBatchDataSet.getRowMeta();
				List<Row> rowData = new ArrayList<>(10);
				if(limit>0) {
					int startIndexOfBatch = this.parseStartIndex(start, limit,parentId, currentSeq);	
					// 先读当前批次数据
					if(theBatchDataSet.getRowCount()>0) {
						List<Row> allRowByParentId = getAllRowByParentId(startIndexOfBatch, limit, theBatchDataSet, parentId, currentSeq);
						// In tree mode (no sequence, parent id set and not "0") the offset is
						// lowered by the rows just read and carried into the next batch; otherwise
						// the next batch is read from offset 0.
						if (currentSeq == null && StringUtils.isNotBlank(parentId) && !StringUtils.equals(parentId, "0")) {
                            startIndexOfBatch -= allRowByParentId.size();
                        } else {
                            startIndexOfBatch = 0;
                        }
					    rowData.addAll(allRowByParentId);
					}
					//读取后面批次数据，直到读取数据条数达到要求
					int currBatchIndex = batchIndex;
					// Keeps pulling later batches while the page is short; a batch with no cached
					// id yields null and is stepped over rather than loaded.
					while(isAddNextBatch(parentId, rowData.size(), limit, currBatchIndex)) {
						List<Row> nextBatchRowDatas = getNextBatchRowDatas(startIndexOfBatch, currBatchIndex + 1, limit - rowData.size(), parentId);
						currBatchIndex++;
						if (nextBatchRowDatas != null && nextBatchRowDatas.size() != 0) {
							rowData.addAll(nextBatchRowDatas);
							if (currentSeq == null && StringUtils.isNotBlank(parentId) && !StringUtils.equals(parentId, "0")) { //树形列表按父节点取数
								startIndexOfBatch -= nextBatchRowDatas.size();
							} else {
							    startIndexOfBatch = 0;
							}
						} 
					}
				}
				
				return new ReportRowSet(rowMeta, rowData);
			}
		}
	}

	private List<Row> getNextBatchRowDatas(int start, int batchIndex, int limit, String parentId) {
		// No id means this batch has no cached data set here: it was never loaded, was released,
		// or came back with a blank cache id.
		String cachedDataSetId = this.batchInfo.getBatchIndex2CachedDataSetIds().get(batchIndex);
		if(cachedDataSetId==null) {
			return null;
		}
		CachedDataSet cacheDataSet = Algo.getCacheDataSet(cachedDataSetId);
		return getAllRowByParentId(start, limit, cacheDataSet, parentId, null);
	}
		
	protected CachedDataSet getDataSetExceptFirstBatch(int start, int limit) {
		int batchIndex = this.parseBatchIndex(start, limit, null, null);
		String cachedDatasetId = this.batchInfo.getBatchIndex2CachedDataSetIds().get(batchIndex);
		return Algo.getCacheDataSet(cachedDatasetId);
	}

	/**
	 * Returns 0 when the window is covered, a batch index to query, or -1 when no further batch is
	 * due. Example: 5 batches, counts for 0 to 2 and none empty give 3.
	 */
	public int needFetchMore(int start, int limit, String parentId, Integer currentSeq) {
		Tuple<Boolean, List<Integer>> enoughLoaded = this.enoughLoaded(start,limit,parentId, currentSeq);
		if(enoughLoaded.item1) {
			return 0;
		}else {
			// item2 holds [-1] when nothing is missing yet too few rows are counted. This branch
			// therefore only applies when enoughLoaded found a batch whose data set is missing.
			if(enoughLoaded.item2.size()>0&&enoughLoaded.item2.get(0)>0) {
				return enoughLoaded.item2.get(0);
			}else {				
				// Finds the highest batch with a row count, then the highest including empty
				// batches, and proposes the one after it.
				int loadMaxBatchIndex=0;
				Set<Integer> keys = this.batchInfo.getBatchIndex2RowCounts().keySet();
				Iterator<Integer> batchIdxs = keys.iterator();
				while(batchIdxs.hasNext()) {
					Integer batchIdx = batchIdxs.next();
					loadMaxBatchIndex=Math.max(loadMaxBatchIndex, batchIdx);
				}
				int maxBatchIndex=loadMaxBatchIndex;
				ArrayList<Integer> noDataBatchIdxs = this.batchInfo.getNoDataBatchIndexs();
				if(noDataBatchIdxs.size()>0) {
					for (Integer noDataBatchIdx : noDataBatchIdxs) {
						maxBatchIndex=Math.max(maxBatchIndex, noDataBatchIdx);
					}
				}
				int batchIdx=maxBatchIndex+1;
				if(batchIdx > this.batchInfo.getBatchCount()-1) {
					// Past the last batch, the highest counted batch is returned for reloading
					// only if an empty batch lies above it and its data set was released;
					// otherwise -1. Example: 5 batches, counts 0 to 2, batch 4 empty and batch 2
					// released give 2.
					if(batchIdx==this.batchInfo.getBatchCount()&&maxBatchIndex>loadMaxBatchIndex&&!this.batchInfo.getBatchIndex2CachedDataSetIds().containsKey(loadMaxBatchIndex)) {
						return loadMaxBatchIndex;
					}else {						
						return -1;
					}
				}else {
					return batchIdx;
				}
			}			
		}
	}
	
	public int needFetchMore(int start, int limit) {
		return this.needFetchMore(start, limit, null, null);
	}
	
	/**
	 * item1 is true when rows past start+limit are counted and every batch covering the window
	 * still has a cached data set. Otherwise item2 lists the batches to load, or holds [-1] when
	 * the counts are not yet enough and no counted batch from start on lacks its data set.
	 */
	protected Tuple<Boolean,List<Integer>> enoughLoaded(int start, int limit, String parentId, Integer currentSeq) {
		int batchIndex=this.parseBatchIndex(start, limit,parentId, currentSeq);
		ArrayList<Integer> batchIndexs = new ArrayList<>(10);
		// A -1 from parseBatchIndex means start lies beyond every counted row.
		if(batchIndex<0) {
			batchIndexs.add(-1);
			return new Tuple<Boolean, List<Integer>>(false,batchIndexs);
		}else {
			// 遍历判断是否加载够了
			int rowCount=0;
			boolean enough=false;
			// The map keeps keys ascending, so the running sum gives row positions. Example:
			// counts {0:100, 1:100}, start 150, limit 50: batch 1 is collected, but 200 is not
			// above 200, so the window is not yet covered.
			for (Entry<Integer, Integer> entry : this.batchInfo.getBatchIndex2RowCounts().entrySet()) {
				Integer k = entry.getKey();
				Integer v = entry.getValue();
				rowCount+=v;
				if(rowCount>=start) {
					batchIndexs.add(k);
				}
				if(rowCount>(start+limit)) {
					enough=true;
					break;
				}
			}
			if(!enough||batchIndexs.size()==0) {
				// A lone -1 makes needFetchMore fall through to proposing the next unqueried
				// batch.
				batchIndexs.removeIf(index -> this.batchInfo.getBatchIndex2CachedDataSetIds().containsKey(index));
				if(batchIndexs.isEmpty()) {
					batchIndexs.add(-1);
				}
				return new Tuple<Boolean, List<Integer>>(false,batchIndexs);
			}else {
				ArrayList<Integer> needLoadBatchIndexs = new ArrayList<>(10);
				for (Integer index : batchIndexs) {
					if(!this.batchInfo.getBatchIndex2CachedDataSetIds().containsKey(index)) {
						needLoadBatchIndexs.add(index);
					}
				}
				if(needLoadBatchIndexs.size()>0) {
					return new Tuple<Boolean, List<Integer>>(false,needLoadBatchIndexs);
				}else {					
					return new Tuple<Boolean, List<Integer>>(true,batchIndexs);
				}
			}
			
		}
	}
	
	/**
	 * 如果缓存行数超过上限，则按照与当前批次的距离，获取一个批次移除掉
	 * */
	public Tuple<Integer,Boolean> addBatchData(int start, int limit, int batchIndex, String parentId, Integer currentSeq, ReportBatchQueryResult result){
		// The span only records the arguments and closes before the batch is processed.
		try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE,"addBatchData", EntityTraceHint.getHintDisLinkAPM());) {
			span.addLocaleTag("start", start);
			span.addLocaleTag("limit", limit);
			span.addLocaleTag("batchIndex", batchIndex);
			span.addLocaleTag("cacheId", result.getCacheId());
			span.addLocaleTag("parentId", parentId);
		}
		// Returns the rows added and whether the window is still uncovered; a blank cache id
		// records the batch as empty and returns 0 with true.
		if (StringUtils.isBlank(result.getCacheId())) {
			this.batchInfo.getNoDataBatchIndexs().add(batchIndex);
			return new Tuple<>(0,true);
		}		
		CachedDataSet cachedDataSet = Algo.getCacheDataSet(result.getCacheId());
		int rowCount = cachedDataSet.getRowCount();
		// The row count and id are recorded before the emptiness check below. An empty data set
		// therefore gets a zero count entry as well as a no-data entry; isAllBatchLoaded counts it once.
		this.batchInfo.getBatchIndex2RowCounts().put(batchIndex, rowCount);
		this.batchInfo.getBatchIndex2CachedDataSetIds().put(batchIndex, result.getCacheId());
		if(cachedDataSet!=null&&cachedDataSet.getRowCount()!=0) {		
			Tuple<Boolean, List<Integer>> enoughLoaded = this.enoughLoaded(start,limit,parentId, currentSeq);
			if(!enoughLoaded.item1) {
				return new Tuple<>(rowCount,true);
			}else {
				// getRowCount sums every counted batch, including released ones, so this ceiling
				// compares counted rows rather than rows currently cached.
				if(this.getRowCount()>batchQueryInfo.getMaxRowCountCached()) {
					// 超过最大行数就要移除不用的批次了

					// 计算可移除批次的上下限
					Integer max = -1,min = -1;

					// Candidates exclude batch 0, the batch holding start, the batch just added
					// and every batch of the current window.
					Iterator<Integer> batchIdxs = batchInfo.getBatchIndex2CachedDataSetIds().keySet().iterator();
					int batchIndex2Load = this.parseBatchIndex(start,limit, parentId, currentSeq);
					while(batchIdxs.hasNext()) {
						Integer batchIdx = batchIdxs.next();
						if (batchIdx == 0 || batchIdx == batchIndex2Load || batchIdx == batchIndex || enoughLoaded.item2.contains(batchIdx)) {
							continue;
						}
						max = Math.max(max, batchIdx);
						min = min == -1 ? batchIdx : Math.min(min, batchIdx);
					}

					// 计算需要移除的批次
					Integer toReleaseBatchIndex=0, tempMax=0, tempMin=0;
					// The candidate farthest from the batch holding start is chosen, the lower one
					// on a tie. Example: with start in batch 3, candidates 1 and 6 release 6,
					// while candidates 1 and 5 release 1.
					if(!(max == -1 && min == -1)) {
						if(max==-1) {
							toReleaseBatchIndex = min;
						}else if(min == -1) {
							toReleaseBatchIndex = max;
						}else {
							tempMax = Math.abs(max-batchIndex2Load);
							tempMin = Math.abs(batchIndex2Load-min);
							if(tempMax>tempMin) {
								toReleaseBatchIndex = max;
							}else {						
								toReleaseBatchIndex = min;
							}
						}

						// 不移除刚加载的批次和当前要读取的批次
						if (toReleaseBatchIndex != batchIndex && toReleaseBatchIndex != batchIndex2Load) {
							// 移除需要移除的批次
							String cached2Release = batchInfo.getBatchIndex2CachedDataSetIds().get(toReleaseBatchIndex);
							// Only the data set and its id go; the row count stays, so
							// enoughLoaded reports the batch as needing a reload when a window
							// reaches it. At most one batch is released per call.
							CachedDataSet cacheDataSet = Algo.getCacheDataSet(cached2Release);
							if(cacheDataSet!=null) {
								cacheDataSet.close();
							}
							batchInfo .getBatchIndex2CachedDataSetIds().remove(toReleaseBatchIndex);
						}	
					}
				}
				return new Tuple<>(rowCount,false);
			}			
		}else {
			this.batchInfo.getNoDataBatchIndexs().add(batchIndex);
			return new Tuple<>(0,true);
		}
	}
	
	/**
	 * Shorthand with no tree parent or sequence.
	 */
	public Tuple<Integer,Boolean> addBatchData(int start, int limit, int batchIndex, String cacheId){
		return addBatchData(start, limit, batchIndex, null, null, new ReportBatchQueryResult(cacheId));
	}
	
	/**
	 * Returns the first batch, in ascending index order, whose running total reaches start;
	 * because the test is >=, a start equal to a running total maps to the earlier batch. limit,
	 * parentId and currentSeq are unused here.
	 */
	protected int parseBatchIndex(int start, int limit, String parentId, Integer currentSeq) {
		// 定位起始行所在的批次
		int rowCount=0;
		for (Entry<Integer, Integer> entry : batchInfo.getBatchIndex2RowCounts().entrySet()) {
			Integer k = entry.getKey();
			Integer v = entry.getValue();
			rowCount+=v;
			if(rowCount>=start) {
				return k;
			}
		}
		return -1;
	}
	
	/**
	 * Offset of start inside the batch parseBatchIndex picks, found by subtracting the rows before
	 * that batch. Example: counts {0:100, 1:100} and start 150 give 150-100=50.
	 */
	protected int parseStartIndex(int start, int limit, String parentId, Integer currentSeq) {
		// 定位起始行在所在批次内的位置
		int rowCount=0;
		for (Entry<Integer, Integer> entry : batchInfo.getBatchIndex2RowCounts().entrySet()) {
			Integer k = entry.getKey();
			Integer v = entry.getValue();
			rowCount+=v;
			if(rowCount>=start) {
				return start - (rowCount - v);
			}
		}
		return -1;
	}
	
	@Override
	public int getRowCount() {
		if(this.isLoadFilter2ndResult()) {
			return super.getRowCount();
		}
		// Counts rows of the batches recorded so far, not the final total.
		return this.batchInfo.getLoadedRowCount();
	}

	@Override
	public int getTotalCount() {
		if(this.isLoadFilter2ndResult()) {
			return super.getRowCount();
		}
		return this.batchQueryInfo.getBatchBy().getRowCount();
	}

	/**
	 * Sums counts of batches up to and including batchIndex, stopping at the first larger key;
	 * example: {0:100, 2:50, 3:70} and 2 give 150.
	 */
	private int getRowCountAccumulate2Batch(int batchIndex) {
		int rowCount=0;
		for (Entry<Integer, Integer> entry : this.batchInfo.getBatchIndex2RowCounts().entrySet()) {
			Integer k = entry.getKey();
			Integer v = entry.getValue();
			if(k>batchIndex) {
				break;
			}else {				
				rowCount+=v;
			}
		}
		return rowCount;
	}
	
	@Override
	public void close() {
		// The base result is closed before the batch data sets are removed.
		super.close();
		try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE,"close", EntityTraceHint.getHintDisLinkAPM());){
			span.addLocaleTag("batchInfo", batchInfo);
			for (String cachedDataSetId : batchInfo.getBatchIndex2CachedDataSetIds().values()) {
				// An AlgoException on one id is swallowed so the remaining data sets are still
				// removed; all three collections are then emptied.
				try {					
					Algo.removeCacheDataSet(cachedDataSetId);
				} catch (AlgoException e) {
				}
			}
			batchInfo.getBatchIndex2CachedDataSetIds().clear();
			batchInfo.getBatchIndex2RowCounts().clear();
			batchInfo.getNoDataBatchIndexs().clear();
		}
		
	}

	public ReportBatchLoadInfo getBatchLoadInfo() {
		return batchInfo;
	}
	
	/**
	 * Continues while the page is short and another batch index remains; parentId is accepted but
	 * ignored here.
	 */
	protected boolean isAddNextBatch(String parentId, int currentCount, int limit, int currBatchIndex) {
		return currentCount < limit && currBatchIndex + 1 < batchInfo.getBatchCount();
	}

	/**
	 * Ignores parentId and currentSeq and returns up to limit rows from the given offset.
	 */
	protected List<Row> getAllRowByParentId(int startIndexOfThisBatch, int limit, CachedDataSet cachedDataSet, String parentId, Integer currentSeq) {
		return cachedDataSet.getList(startIndexOfThisBatch, limit);
	}
	
}

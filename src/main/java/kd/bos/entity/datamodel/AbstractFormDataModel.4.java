package kd.bos.entity.datamodel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.TreeSubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
	protected IDataModelRepository repository;
	private boolean cacheIsDirty = false;
	protected ModelEventProxy modelEventProxy;

    @Override
    public void copyEntryRow(String entryKey, int[] row, boolean isCopyLinkEntry) {
        copyEntryRowPos(entryKey, row, isCopyLinkEntry, false);
    }

	@Override
	public void copyEntryRow(String entryKey, int[] row, boolean isCopyLinkEntry, boolean nextPos) {
	    copyEntryRowPos(entryKey, row, isCopyLinkEntry, nextPos);
	}

	/**
	 * 复制分录行
	 * @param nextPos 是否插入到所复制行的下方 false:尾部追加 true:插入到所复制行的下方
	 */
    private void copyEntryRowPos(String entryKey, int[] row, boolean isCopyLinkEntry, boolean nextPos) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "copyEntryRow")) {
            span.addTag("entrykey", entryKey);
            if (span.isRealtime()) {
                span.addLocaleTag("row", row);
                span.addLocaleTag("isCopyLinkEntry", isCopyLinkEntry);
            }

            if (StringUtils.isBlank(entryKey)) {
                IllegalArgumentException argEx = new IllegalArgumentException(
                        ResManager.loadKDString(getMessage(), "AbstractFormDataModel_2", "bos-entity-core"));
                span.throwException(argEx);
                throw argEx;
            }

            EntryProp prop = (EntryProp) this.getProperty(entryKey);
            if (prop == null) {
                IllegalArgumentException argEx = new IllegalArgumentException(
                        ResManager.loadKDString(getMessage1(),
                                "AbstractFormDataModel_3", "bos-entity-core"));
                span.addLocaleTag("mainEntityType", getMainEntityType());
                span.addLocaleTag("entryProp", null);
                span.throwException(argEx);
                throw argEx;
            }

            EntryType entryType = (EntryType) prop.getDynamicCollectionItemPropertyType();
            int start = this.getEntryRowCount(entryKey);
            // With nextPos and at least one row, copies go right after the highest selected row,
            // e.g. rows {2,5} give pos 6 and new rows 6 and 7. Otherwise pos is -1 and copies are
            // appended at the current row count, e.g. 10 rows give new rows 10 and 11.
            int pos = (nextPos && row.length > 0) ? Arrays.stream(row).max().getAsInt() + 1 : -1;
            int startRow = (pos != -1) ? pos : start;
            DynamicObject[] newRows = new DynamicObject[row.length];
            for (int i = 0; i < row.length; i++) {
                DynamicObject newRow = new DynamicObject(entryType);
                // The index passed here is the position the row will have once it is added, which
                // is startRow + i.
                initEntrySysFields(entryKey, newRow, i + startRow);
                newRows[i] = newRow;
            }
            this.cacheIsDirty = true;

            IDataModelRepository repository = this.getRepository();

            if (pos != -1) {
                repository.insertEntryRow(entryKey, pos, newRows);
            } else {
                repository.addNewRows(entryKey, newRows);
            }

            // 防止复制行不是当期前焦点行，接管将导致当前焦点为错误的行，所以先记录
            int currIndex = this.getEntryCurrentRowIndex(entryKey);

            this.beginInit();
            try {
                ArrayList<Integer> rowkeyList = new ArrayList<>(row.length);
                for (int i = 0; i <= row.length - 1; i++) {
                    rowkeyList.add(row[i]);
                }
                // 按行号升序排序
                if (!rowkeyList.isEmpty()) {
                    Collections.sort(rowkeyList);
                }
                // 过滤排序状态下不存在的rows
                List<Integer> filterRowKeys = filterSortByRowKeys(entryKey, rowkeyList);

                for (int i = 0; i < filterRowKeys.size(); i++) {
                    DynamicObject oldRow = this.getEntryEntity(entryKey, filterRowKeys.get(i));
                    // Every source index is at most max(row), and new rows sit at max(row)+1 or
                    // later, so neither the insert nor the append shifts the source rows read
                    // here.
                    DynamicObject newRow = this.getEntryEntity(entryKey, startRow + i);
                    this.setEntryCurrentRowIndex(entryKey, startRow + i);
                    copyEntityData(entryType, oldRow, newRow, startRow + i, isCopyLinkEntry, true);
                }
            } finally {
                // Called in finally so init mode is always closed, even if a copy throws.
                this.endInit();
            }

            // 还原
            this.setEntryCurrentRowIndex(entryKey, currIndex);
            // The after-add event carries the insert position only in insert mode. Append mode
            // uses the constructor without a position.
            if (!this.isInitialized() && newRows.length > 0) {
                AfterAddRowEventArgs args = (pos != -1) ? new AfterAddRowEventArgs(prop, toRowDataEntity(newRows), startRow) :
                        new AfterAddRowEventArgs(prop, toRowDataEntity(newRows));
                this.modelEventProxy.fireAfterAddRow(args);
            }
        }
    }

	@KSMethod
	public void deleteEntryRow(String entryKey, int rowIndex) {
		deleteEntryRows(entryKey, new int[] { rowIndex });
	}

	@KSMethod
	public void deleteEntryRows(String entryKey, int[] rows) {
          try (EntityTraceSpan span = EntityTracer.create("datamodel", "deleteEntryRows")) {
              if (span.isRealtime()) {
                  span.addTag("entrykey", entryKey);
                  span.addLocaleTag("row", rows);
              }
              // A null or empty selection returns without firing any event and without marking the
              // cache dirty.
              if (rows == null || rows.length <= 0) {
                  return;
              }

              if (!beforeDeleteEntryRows(entryKey, rows)) {
                  return;
              }
              if (rows != null && rows.length > 0) {
                  this.cacheIsDirty = true;
              }
              // 获取删除行之前行的传递行号(记录原始行号)
              int previousRowKey = getDelRowsPreviousRowKey(entryKey, rows);
              getRepository().deleteEntryRows(entryKey, rows);

              if (!this.isInitialized()) {
                  modelEventProxy
                          .fireAfterDeleteRow(new AfterDeleteRowEventArgs((EntryProp) this.getProperty(entryKey), rows, previousRowKey));
              }
          }
	}

    /**
     * Returns false when a listener cancels the delete. For tree entries it throws KDBizException
     * when TreeEntryProp.canDeleteTreeEntryRows rejects the selection, and the message asks for
     * child rows to be deleted first.
     */
    private boolean beforeDeleteEntryRows(String entryKey, int[] rows) {
        EntryProp entryProp = getEntryProp(entryKey);
        if (!this.isInitialized()) {
            BeforeDeleteRowEventArgs eventArgs = new BeforeDeleteRowEventArgs(entryProp, rows);
            modelEventProxy.fireBeforeDeleteRow(eventArgs);
            if (eventArgs.isCancel()) {
                return false;
            }
        }
        // 树形结构：如果有子行，先删除子行再删除父行
        if (entryProp instanceof ITreeEntryProp) {
            DynamicObjectCollection entryRows = getEntityEntity(entryKey);
            boolean canDeleteTreeEntryRows = TreeEntryProp.canDeleteTreeEntryRows(entryRows, rows);
            if (!canDeleteTreeEntryRows) {
                throw new KDBizException(ResManager.loadKDString("请先删除子行，再删除父行", "AbstractFormDataModel_6", "bos-entity-core"));
            }
        }
        return true;
    }

	@Override
	@KSMethod
	public int moveEntryRowUp(String entryKey, int index) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "moveEntryRowUp")) {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("index", String.valueOf(index));
            }

            EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
            // The non-tree path swaps with the row above and always reports one step. Bounds are
            // checked only in moveEntryRowsUp.
            int swapPostion = index - 1;
            int step = 0; // 该变量是为了多级向上时，记录移动的行数，用于事件出发；如果为0，表示未移动
            if (entryProp instanceof ITreeEntryProp) {
                step = this.moveTreeEntryRowUp(entryProp, index);
            } else {
                this.moveEntry(entryKey, index, swapPostion);
                step++;
            }
            return step;
        }
	}

	@KSMethod
	public boolean togetherMoveEntryRow(final String entryKey, int[] formIndexs, final int toIndex) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "dragEntryRow")) {
			if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("toIndex", String.valueOf(toIndex));
				span.addLocaleTag("formIndexs", formIndexs);
            }

			// 方法参数校验
			EntryProp entryProp = this.getEntryProp(entryKey);
			if (formIndexs == null || formIndexs.length <= 0 || toIndex < -1) {
				return false;
			}

			// 按拖动行下标升序
			Arrays.sort(formIndexs);
			// 修改树形结构需要全部行的rowid(含拖住与被拖住)
			int[] allformIndexs = formIndexs;
			if (entryProp instanceof ITreeEntryProp) {
				DynamicObjectCollection entryRows = getEntityEntity(entryKey);
				// The tree case adds the rows under the dragged rows. The expanded set goes only
				// to the after-event; the repository moves formIndexs.
				allformIndexs = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryRows, formIndexs);
			}
			if (!this.isInitialized()) {
				BeforeTogetherMoveEntryRowEventArgs eventArgs = new BeforeTogetherMoveEntryRowEventArgs(
						(EntryProp) this.getProperty(entryKey), formIndexs, toIndex);
				modelEventProxy.fireBeforeTogetherMoveEntryRow(eventArgs);
				if (eventArgs.isCancel()) {
					return false;
				}
			}

 			// 调整分录的顺序
			getRepository().moveEntryBlockRows(entryProp, formIndexs, toIndex);

			BizDataEventArgs bizArgs = new BizDataEventArgs();
			bizArgs.setIsExecuteRule(true);
			if (bizArgs.getIsExecuteRule() && !this.isInitialized()) {
				AfterTogetherMoveEntryRowEventArgs eventArgs = new AfterTogetherMoveEntryRowEventArgs(
						(EntryProp) this.getProperty(entryKey), formIndexs, toIndex, allformIndexs,
						getEntryRowCount(entryKey));
				modelEventProxy.fireAfterTogetherMoveEntryRow(eventArgs);
			}
			return true;
		}
	}

	/**
	 * First extends endPoint over the run of descendants that directly follows index. For example,
	 * 3 (id A), 4 (pid A, id B), 5 (pid B), 6 (other pid) gives endPoint 5. It then scans up for
	 * the nearest earlier row with the same pid and moves the block [index..endPoint] there.
	 */
	private int moveTreeEntryRowUp(EntryProp entryProp, int index) {
		String entryKey = entryProp.getName();
		boolean currentIsParent = false;
		// 切换位置
		int switchNextPos = index;
		int endPoint = index;
		// 找到所属父节点
		Object pid = getTreeEntryEntityRow(entryProp, index).get("pid");
		// 先找到后续的子行（如果当前点是父，其后可能有子，需要处理）
		if (getTreeEntryEntityRow(entryProp, index + 1) != null) {
			Object thisId = getTreeEntryEntityRow(entryProp, index).get("id");
			if (thisId.equals(getTreeEntryEntityRow(entryProp, index + 1).get("pid"))) {
				currentIsParent = true;
			}
			if (currentIsParent) {
				Set<Object> parents = new HashSet<Object>();
				parents.add(thisId);
				endPoint = switchNextPos;
				DynamicObject endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
				while (endPointData != null) {
					Object currentPid = endPointData.get("pid");
					if (parents.contains(currentPid) == false) {
						break;
					}
					parents.add(endPointData.get("id"));
					endPoint++;
					endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
				}
			}
		}

		// 上移时，找到第一个pid相同的位置
		DynamicObject switchNextPosData = getTreeEntryEntityRow(entryProp, switchNextPos - 1);
		while (switchNextPosData != null) {
			switchNextPos--;
			Object currentPid = switchNextPosData.get("pid");
			if (pid.equals(currentPid)) {
				break;
			}
			switchNextPosData = getTreeEntryEntityRow(entryProp, switchNextPos - 1);
		}
		if (isTreeEntryRowBatchMove()) {
			moveTreeEntryRow(entryProp, index, endPoint - index + 1, switchNextPos);
		} else {
			oldMoveTreeEntryRow(entryKey, index, switchNextPos, endPoint);
		}
		// The number of positions the block moved up, e.g. index 5 moving to sibling position 2
		// returns 3.
		int step = index - switchNextPos;
		return step;
	}

	/**
	 * 根据index及当前分录，获取当前行数据
	 */
	public DynamicObject getTreeEntryEntityRow(EntryProp entryProp, int index) {
		String entryKey = entryProp.getName();
		DynamicObject result = null;
		if (entryProp instanceof TreeEntryProp) {// 普通树形结构
			result = getEntryEntity(entryKey, index);
		} else if (entryProp instanceof TreeSubEntryProp) {// 一对多关系树形结构
			String parentName = entryProp.getParent().getName();
			int parentRowIndex = getEntryCurrentRowIndex(parentName);
			DynamicObject parentRow = getRepository().getEntryRow(parentName, parentRowIndex);
			DynamicObjectCollection subDynObjectCol = (DynamicObjectCollection) entryProp.getValueFast(parentRow);
			if (subDynObjectCol != null && index < subDynObjectCol.size()) {
				result = getEntryRowEntity(entryKey, index, parentRowIndex);
			}
		} else {// 普通分录
			result = getEntryEntity(entryKey, index);
		}
		return result;
	}

	/**
	 * 向上移动多行
	 * 
	 * @param rowIndexs
	 *            待移动的行索引序列
	 */
	@Override
	@KSMethod
	public void moveEntryRowsUp(final String entryKey, final int[] rowIndexs) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "moveEntryRowsUp")) {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("rowIndex", "[" + StringUtils.join(rowIndexs, ",") + "]");
            }

			// 按行索引升序排序
			Arrays.sort(rowIndexs);
			if (isAllowMoveEntryUp(entryKey, rowIndexs)) {
				List<Integer> steps = new ArrayList<>(20);
				for (int index : rowIndexs) {
					int step = moveEntryRowUp(entryKey, index);
					steps.add(step);
				}

                BizDataEventArgs bizArgs = new BizDataEventArgs();
                bizArgs.setIsExecuteRule(true);
                if (bizArgs.getIsExecuteRule() && !isInitialized()) {
                    AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs(
                            (EntryProp) this.getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
                    afterMoveEntryEventArgs.setSteps(steps);
                    modelEventProxy.fireAfterMoveEntryUp(afterMoveEntryEventArgs);
                }
			}
		}
	}

	/**
	 * Rejects an empty selection or any index at or below 0. For tree entries every row must share
	 * the pid of the smallest row. The smallest row also may not sit directly under its own
	 * parent, unless its pid's string form is "0".
	 */
	private boolean isAllowMoveEntryUp(final String entryKey, int[] rowIndexs) {
		if (rowIndexs.length <= 0) {
			return false;
		}
		int minRow = Arrays.stream(rowIndexs).min().getAsInt();
		if (minRow <= 0) {
			return false;
		}
		boolean bAllowMoveEntryUp = true;
		EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
		if (entryProp instanceof ITreeEntryProp) {
			Object pid = getTreeEntryEntityRow(entryProp, minRow).get("pid");
			for (int i : rowIndexs) {
				if (!pid.equals(getTreeEntryEntityRow(entryProp, i).get("pid"))) {
					bAllowMoveEntryUp = false;
				}
			}
			if (!pid.toString().equals("0") && pid.equals(getTreeEntryEntityRow(entryProp, minRow - 1).getPkValue())) {
				bAllowMoveEntryUp = false;
			}
		}
		return bAllowMoveEntryUp;
	}

	/**
	 * 下移一行（含树形结构）
	 */
	@Override
	@KSMethod
	public int moveEntryRowDown(String entryKey, int index) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "moveEntryRowDown")) {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("index", String.valueOf(index));
            }

            EntryProp entryProp = (EntryProp) this.getProperty(entryKey);
            // The non-tree path swaps with the row below and always reports one step.
            int swapPostion = index + 1;
            // 切换位置
            int switchNextPos = index;
            boolean currentIsParent = false;
            boolean nextIsParent = false;
            int endPoint = index;
            if (entryProp instanceof ITreeEntryProp) { // 如果是树形结构
                Object pid = getTreeEntryEntityRow(entryProp, index).get("pid");
                // 先找到后续的子行（如果下一个点是父，其后可能有子，需要处理）
                DynamicObject nextRowData = getTreeEntryEntityRow(entryProp, index + 1);
                if (nextRowData != null) {
                    if (!pid.equals(nextRowData.get("pid"))) {
                        currentIsParent = true;
                    }
                    Object nextId = nextRowData.get("id");
                    if (getTreeEntryEntityRow(entryProp, index + 2) != null
                            && nextId.equals(getTreeEntryEntityRow(entryProp, index + 2).get("pid"))) {
                        nextIsParent = true;
                    }
                }
                // 下移时，找到第一个pid相同的位置
                DynamicObject nextSwitchPosData = getTreeEntryEntityRow(entryProp, switchNextPos + 1);
                while (nextSwitchPosData != null) {
                    Object currentPid = nextSwitchPosData.get("pid");
                    Object thisId = nextSwitchPosData.get("id");
                    switchNextPos++;
                    nextSwitchPosData = getTreeEntryEntityRow(entryProp, switchNextPos + 1);
                    if (pid.equals(currentPid)) {
                        swapPostion = switchNextPos;
                        endPoint = switchNextPos;
                        if ((nextIsParent || currentIsParent) && nextSwitchPosData != null
                                && !currentPid.equals(nextSwitchPosData.get("pid"))) {
                            // 如果该行有子，则要扫描子的id，与子的pid比较（可能有子行）
                            Set<Object> parents = new HashSet<Object>();
                            parents.add(thisId);
                            endPoint = switchNextPos;
                            DynamicObject endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
                            while (endPointData != null) {
                                Object dataPid = endPointData.get("pid");
                                if (parents.contains(dataPid) == false) {
                                    break;
                                }
                                parents.add(endPointData.get("id"));
                                endPoint++;
                                endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
                            }
                        }
                        break;
                    }
                }
            }
            int step = 0; // 该变量是为了多级向下时，记录移动的行数，用于事件出发；如果为0，表示未移动
            if (entryProp instanceof ITreeEntryProp) {
                if (isTreeEntryRowBatchMove()) {
                    moveTreeEntryRow(entryProp, switchNextPos, endPoint - switchNextPos + 1, index);
                } else {
                    oldMoveTreeEntryRow(entryKey, switchNextPos, index, endPoint);
                }
                // The tree move lifts the sibling block [switchNextPos..endPoint] up to index. For
                // example, with 2 (pid P), 3 (child of 2), 4 (pid P), 5 (child of 4), 6 (other
                // pid), rows 4 and 5 move to index 2, and the step is 2.
                step = endPoint - switchNextPos + 1;
            } else {
                this.moveEntry(entryKey, index, swapPostion);
                step++;
            }
            return step;
        }
	}


	/**
	 * 向下移动多行
	 * 
	 * @param rowIndexs
	 *            待移动的行索引序列
	 */
	@Override
	@KSMethod
	public void moveEntryRowsDown(final String entryKey, final int[] rowIndexs) {
        try (EntityTraceSpan span = EntityTracer.create("datamodel", "moveEntryRowsDown")) {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("rowIndex", "[" + StringUtils.join(rowIndexs, ",") + "]");
            }

			// 按行索引升序排序
			Arrays.sort(rowIndexs);
			if (isAllowMoveEntryDown(entryKey, rowIndexs)) {
				List<Integer> steps = new ArrayList<>(20);
				// Rows move from the highest index down, which mirrors the up case. As a result
				// steps.get(k) belongs to rowIndexs[length - 1 - k].
				for (int i = rowIndexs.length - 1; i >= 0; i--) {
					int step = moveEntryRowDown(entryKey, rowIndexs[i]);// 移动分录
					steps.add(step);
				}
                BizDataEventArgs bizArgs = new BizDataEventArgs();
                bizArgs.setIsExecuteRule(true);
                if (bizArgs.getIsExecuteRule() && !isInitialized()) {
                    AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs(
                            (EntryProp) this.getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
                    afterMoveEntryEventArgs.setSteps(steps);
                    modelEventProxy.fireAfterMoveEntryDown(afterMoveEntryEventArgs);
                }
			}
		}
	}

}

/*
 * Queues property-change tasks first in, first out, keeping at most one pending task per property
 * name: addAll merges a newcomer into the pending task with the same name, dequeue advances a head
 * index, and clear resets both. Adding throws once the backing list passes a fixed size, which
 * stops endless re-queuing of changes.
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;

class PropChangedTaskCollection {
	private long _maxTaskCount = 100000;
	private List<PropChangedTask> _tasks;
	/**
	 * Index of the next task to dequeue; slots before it have already been handed out and set to
	 * null.
	 */
	private int _head;

	public void clear() {
		if (_tasks != null)
			this._tasks.clear();
		this._head = 0;
	}

	public void add(PropChangedTask newTask) {
		List tasks = new ArrayList();
		tasks.add(newTask);
		addAll(tasks);
	}

	public void addAll(List<PropChangedTask> newTasks) {
		if (newTasks == null)
			return;
		// The size counts dequeued slots too, since the list only shrinks on clear; the message
		// names at most the first five properties of the incoming batch.
		if ((this._tasks != null) && (this._tasks.size() > this._maxTaskCount)) {
			StringBuilder sb = new StringBuilder();
			String errMessage = ResManager.loadKDString("警告：字段值改变事件调用可能进入了死循环！",
					"PropChangedTaskCollection_0", "bos-entity-core", new Object[0]);

			sb.append(errMessage);
			sb.append(ResManager.loadKDString("可疑字段：", "PropChangedTaskCollection_1",
					"bos-entity-core", new Object[0]));
			int seq = 1;
			for (PropChangedTask task : newTasks) {
				if (seq > 5)
					break;
				sb.append(seq).append(". ").append(task.getProperty().getName());
				seq++;
			}

			throw new RuntimeException(sb.toString());
		}

		RefObject<PropChangedTask> item = new RefObject<PropChangedTask>(null);
		for (PropChangedTask task : newTasks)
			if (tryGetTask(task.getProperty(), item)) {
				// Equal change sets are skipped; otherwise the new entries are added into the
				// pending task's set, so the property is still handled only once.
				if (ObjectUtils.nullSafeEquals(task.getChangeSet(), item.argvalue.getChangeSet()))
					continue;
				item.argvalue.getChangeSet().addAll(task.getChangeSet());
			} else {
				if (this._tasks == null) {
					this._tasks = new ArrayList(4);
				}
				this._tasks.add(task);
			}
	}

	private boolean tryGetTask(IDataEntityProperty prop, RefObject<PropChangedTask> item) {
		if (this._tasks != null) {
			for (int i = this._head; i < this._tasks.size(); i++) {
				item.argvalue = this._tasks.get(i);
				if (StringUtils.equals(item.argvalue.getProperty().getName(), prop.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean dequeue(RefObject<PropChangedTask> result) {
		if ((this._tasks != null) && (this._head < this._tasks.size())) {
			result.argvalue = this._tasks.get(this._head);
			this._tasks.set(this._head, null);
			this._head += 1;
			return true;
		}
		return false;
	}

	public int size() {

		if (this._tasks != null) {
			return Math.max(0, this._tasks.size() - this._head);
		}
		return 0;
	}
}

package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.RefObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The model's change container: between suspend and the matching resume, property-changed
 * events are queued in a PropChangedTaskCollection (one task per property, later changes merged)
 * and fired in order by the outermost resume.
 */
public class DefaultPropChangedContainer implements PropChangedContainer {

	private final ModelEventProxy proxy;
	private final PropChangedTaskCollection tasks = new PropChangedTaskCollection();
	private int suspendCount;

	public DefaultPropChangedContainer(IDataModel model, ModelEventProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public boolean isSuspend() {
		return suspendCount > 0;
	}

	@Override
	public void suspend() {
		suspendCount++;
	}

	/**
	 * Events raised by the listeners while the queue is fired are queued too and fired in the same
	 * pass.
	 */
	@Override
	public void resume() {
		// Only the outermost resume fires the queue. After suspend, suspend, resume the count is 1
		// and nothing fires; the next resume fires. A resume at 0 does nothing.
		if (suspendCount > 0 && --suspendCount == 0) {
			// Holds the count at 1 while firing, so a listener's own suspend and resume cannot
			// reach 0 and start a second loop.
			suspendCount++;
			try {
				RefObject<PropChangedTask> task = new RefObject<>(null);
				while (tasks.dequeue(task)) {
					proxy.firePopertyChanged(new PropertyChangedArgs(task.argvalue.getProperty(),
							task.argvalue.getChangeSet().toArray(new ChangeData[0])));
				}
			} finally {
				// If a listener throws, the rest of the queue is dropped and the count returns to
				// 0.
				tasks.clear();
				suspendCount--;
			}
		}
	}

	@Override
	public void raise(PropertyChangedArgs args) {
		// Queues even when not suspended. Those tasks fire at the next outermost resume.
		tasks.add(new PropChangedTask(args));
	}
}

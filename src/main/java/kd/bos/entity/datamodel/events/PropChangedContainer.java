package kd.bos.entity.datamodel.events;

/**
 * Holds property-changed events back while suspended and fires them when resumed.
 */
public interface PropChangedContainer {

	boolean isSuspend();

	void suspend();

	void resume();

	/**
	 * Held back while isSuspend is true; fired when resume is called.
	 */
	void raise(PropertyChangedArgs args);
}

package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property with the position at which its default value is applied.
 */
public class PropertySeqItem {

	/**
	 * Both fields are final. PropertySeqItemSort reads only seq.
	 */
	private final IDataEntityProperty property;
	private final int seq;

	public PropertySeqItem(IDataEntityProperty property, int seq) {
		this.property = property;
		this.seq = seq;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getSeq() {
		return seq;
	}
}

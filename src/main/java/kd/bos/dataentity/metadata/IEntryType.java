package kd.bos.dataentity.metadata;

/**
 * Marks the type of entry rows.
 */
public interface IEntryType extends IDataEntityType {
}

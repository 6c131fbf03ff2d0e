package kd.bos.entity.property;

/**
 * Marks the collection property of an entry whose rows form a tree.
 */
public interface ITreeEntryProp {
}

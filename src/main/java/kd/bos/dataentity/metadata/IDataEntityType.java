package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data entity: its name, table alias, parent type and properties.
 */
public interface IDataEntityType {

	String getName();

	/** The table name of the type, or null when it is not stored. */
	String getAlias();

	String getExtendName();

	LocaleString getDisplayName();

	/** The owning type: the header of an entry, the entry of a sub-entry; null at the root. */
	IDataEntityType getParent();

	/**
	 * Name lookup ignores case, so property names differing only in case share one entry.
	 */
	DataEntityPropertyCollection getProperties();

	/**
	 * Null when no property is flagged as primary key.
	 */
	IDataEntityProperty getPrimaryKey();

	IDataEntityProperty getProperty(String name);

	Object createInstance();
}

package kd.bos.dataentity.metadata.dynamicobject;

/**
 * The collection of per-language rows behind the multi-language fields of a type.
 */
public class DynamicLocaleProperty extends DynamicCollectionProperty {

	public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
		// Works as any collection property; the subtype only marks the rows as per-language.
		super(name, itemType);
	}
}

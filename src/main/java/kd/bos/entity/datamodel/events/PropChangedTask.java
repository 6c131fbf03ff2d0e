package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property-changed event held back while the change container is suspended; later changes of
 * the same property are merged into its change set.
 */
public class PropChangedTask {

	private final IDataEntityProperty property;
	private final List<ChangeData> changeSet;

	public PropChangedTask(PropertyChangedArgs args) {
		this.property = args.getProperty();
		// Copied into an ArrayList because Arrays.asList alone is fixed-size, and later changes of
		// the same property are appended to this list.
		this.changeSet = new ArrayList<>(Arrays.asList(args.getChangeSet()));
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public List<ChangeData> getChangeSet() {
		// The live list, not a copy, so callers can merge further changes into it.
		return changeSet;
	}
}

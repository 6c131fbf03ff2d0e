/*
 * Gives getEntityType listeners the model's current entity type; newEntityType stays null until a
 * listener sets one.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

/**
 * Lets a listener replace the entity type the model is bound to.
 */
public class GetEntityTypeEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final MainEntityType originalEntityType;
	private MainEntityType newEntityType;

	public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
		// EventObject throws on a null source, so an empty string becomes the source when no
		// original type is given.
		super(originalEntityType == null ? "" : originalEntityType);
		this.originalEntityType = originalEntityType;
	}

	public MainEntityType getOriginalEntityType() {
		return originalEntityType;
	}

	public MainEntityType getNewEntityType() {
		return newEntityType;
	}

	public void setNewEntityType(MainEntityType newEntityType) {
		this.newEntityType = newEntityType;
	}
}

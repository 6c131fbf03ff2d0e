package kd.bos.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds an enum constant's default text and resource id, and resolves the text when asked.
 */
public class MultiLangEnumBridge {

	private final String description;
	private final String resourceID;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	public String loadKDString() {
		// Nothing is cached here; every call asks ResManager again with the three stored values.
		return ResManager.loadKDString(description, resourceID, systemType);
	}
}

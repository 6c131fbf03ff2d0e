package kd.bos.service.dynplugin;

import java.io.Serializable;

/**
 * A plugin registered at run time: its class or script name and its code type (0 a Java class,
 * 4 a KingScript plugin).
 */
public class DynPlugin implements Serializable {

	/**
	 * Kept fixed so that serialized forms written earlier still deserialize while the fields stay
	 * the same.
	 */
	private static final long serialVersionUID = 1L;

	private final String className;

	private final int codeType;

	public DynPlugin(String className, int codeType) {
		this.className = className;
		this.codeType = codeType;
	}

	public String getClassName() {
		return className;
	}

	public int getCodeType() {
		return codeType;
	}
}

package kd.bos.entity.plugin;

import java.io.Serializable;

/**
 * Metadata of one plugin: its kind (0 a Java class, 1 a JavaScript plugin, 4 a KingScript plugin)
 * and the class or script name.
 */
public class Plugin implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The setting that lets KingScript (type 4) plugins run; off unless set to true.
	 */
	public static final String KINGSCRIPT_ENABLE = "kingscript.enable";

	private int type;

	private String className;

	public Plugin() {
	}

	public Plugin(String className, int type) {
		this.className = className;
		this.type = type;
	}

	public static boolean enableRunKingScript() {
		// Reads a JVM system property, not an environment variable. Only the text true, in any
		// case, enables it; a missing property means off.
		return Boolean.getBoolean(KINGSCRIPT_ENABLE);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}

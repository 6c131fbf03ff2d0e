package kd.bos.script;

import javax.script.Bindings;

import jdk.dynalink.beans.StaticClass;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The scope a ScriptExecutor runs scripts in: require makes Java classes usable by their simple
 * names, and get reads a value a script left in the scope.
 */
public class ScriptContext {

	private final Bindings bindings;

	ScriptContext(Bindings bindings) {
		this.bindings = bindings;
	}

	public void require(String... classNames) {
		for (String className : classNames) {
			try {
				Class<?> cls = Class.forName(className);
				// Bound under the simple name, so two required classes with the same simple name
				// overwrite each other; the last one wins.
				bindings.put(cls.getSimpleName(), StaticClass.forClass(cls));
			} catch (ClassNotFoundException e) {
				// A missing class fails the whole call, but classes bound before it stay bound.
				throw new KDException(e, BosErrorCode.systemError, className);
			}
		}
	}

	public Object get(String key) {
		return bindings.get(key);
	}

	Bindings getBindings() {
		return bindings;
	}
}

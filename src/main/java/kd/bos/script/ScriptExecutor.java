package kd.bos.script;

import java.util.function.Consumer;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Runs plugin scripts (plugin type 1) as JavaScript on Nashorn. Each thread keeps one executor and
 * its engine until end. init sets the step that prepares each scope, begin opens a fresh scope and
 * runs that step, exec runs a script in the scope, and getContext reads what the script left there.
 */
public class ScriptExecutor {

	/**
	 * One executor per thread, so threads never share an engine or a scope.
	 */
	private static final ThreadLocal<ScriptExecutor> CURRENT = new ThreadLocal<>();

	private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

	private Consumer<ScriptContext> initializer;

	private ScriptContext context;

	public static ScriptExecutor getOrCreate() {
		ScriptExecutor executor = CURRENT.get();
		if (executor == null) {
			executor = new ScriptExecutor();
			CURRENT.set(executor);
		}
		return executor;
	}

	public void init(Consumer<ScriptContext> initializer) {
		this.initializer = initializer;
	}

	public void begin() {
		// Every begin makes new bindings, so nothing from an earlier script carries over, and the
		// initializer runs again.
		context = new ScriptContext(engine.createBindings());
		if (initializer != null) {
			initializer.accept(context);
		}
	}

	public void exec(String script) {
		try {
			// begin must come first. Before it, and after end, context is null.
			engine.eval(script, context.getBindings());
		} catch (ScriptException e) {
			throw new KDException(e, BosErrorCode.systemError, e.getMessage());
		}
	}

	public ScriptContext getContext() {
		return context;
	}

	/**
	 * Closes the scope; the thread's next getOrCreate makes a new executor.
	 */
	public void end() {
		context = null;
		// The thread slot is cleared only if it still holds this executor, so ending an old
		// executor never drops a newer one.
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}
}

/*
 * Creates per-class Log objects over java.util.logging: debug, info and warn map to FINE, INFO and
 * WARNING and fill "{}" markers here, while both error forms log at SEVERE with the throwable
 * attached.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives loggers over java.util.logging.
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		Logger logger = Logger.getLogger(clazz.getName());
		return new Log() {
			@Override
			public void debug(String msg, Object... args) {
				log(Level.FINE, msg, args);
			}

			@Override
			public void info(String msg, Object... args) {
				log(Level.INFO, msg, args);
			}

			@Override
			public void warn(String msg, Object... args) {
				log(Level.WARNING, msg, args);
			}

			@Override
			public void error(String msg, Throwable e) {
				logger.log(Level.SEVERE, msg, e);
			}

			@Override
			public void error(Throwable e) {
				logger.log(Level.SEVERE, String.valueOf(e), e);
			}

			private void log(Level level, String msg, Object... args) {
				// Checked first so a disabled level skips building the message.
				if (!logger.isLoggable(level)) {
					return;
				}
				StringBuilder sb = new StringBuilder();
				int from = 0;
				int next;
				// Each argument fills the next "{}". Extra arguments are dropped and extra markers
				// stay as text, so ("a {} b {}", 1) gives "a 1 b {}".
				for (Object arg : args) {
					next = msg.indexOf("{}", from);
					if (next < 0) {
						break;
					}
					sb.append(msg, from, next).append(arg);
					from = next + 2;
				}
				logger.log(level, sb.append(msg.substring(from)).toString());
			}
		};
	}
}

// Stand-in for the platform's log factory.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging, warnings and errors only by default (set kd.log.level=INFO to
 * see more).
 */
public class LogFactory {
    private static final Level LEVEL = Level.parse(System.getProperty("kd.log.level", "WARNING"));

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        logger.setLevel(LEVEL);
        return new Log() {
            private void log(Level level, String msg, Throwable t) {
                logger.log(level, msg, t);
            }

            private String format(String format, Object... args) {
                if (args == null) {
                    return format;
                }
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = format.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(format, from, at).append(arg);
                    from = at + 2;
                }
                return sb.append(format.substring(from)).toString();
            }

            private Throwable thrown(Object... args) {
                return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
            }

            public void info(String msg) { log(Level.INFO, msg, null); }

            public void info(String msg, Throwable t) { log(Level.INFO, msg, t); }

            public void info(String format, Object... args) { log(Level.INFO, format(format, args), thrown(args)); }

            public void warn(String msg) { log(Level.WARNING, msg, null); }

            public void warn(String msg, Throwable t) { log(Level.WARNING, msg, t); }

            public void warn(String format, Object... args) { log(Level.WARNING, format(format, args), thrown(args)); }

            public void warn(Throwable t) { log(Level.WARNING, String.valueOf(t), t); }

            public void error(String msg) { log(Level.SEVERE, msg, null); }

            public void error(String msg, Throwable t) { log(Level.SEVERE, msg, t); }

            public void error(Throwable t) { log(Level.SEVERE, String.valueOf(t), t); }

            public void error(String format, Object... args) { log(Level.SEVERE, format(format, args), thrown(args)); }

            public void debug(String msg) { log(Level.FINE, msg, null); }

            public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
        };
    }
}

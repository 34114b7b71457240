/* Stand-in for outside code (the spatial utility logger), written from this project's callers. */
package oracle.spatial.util;

/**
 * A named logger writing to System.err. Messages below the global level are dropped.
 * Levels: FINEST 0, DEBUG 3, INFO 4, WARN 5, ERROR 7, FATAL 9.
 */
public class Logger {

  private static final int FINEST = 0;
  private static final int DEBUG = 3;
  private static final int INFO = 4;
  private static final int WARN = 5;
  private static final int ERROR = 7;
  private static final int FATAL = 9;

  private static volatile int globalLevel = ERROR;

  private final String name;

  private Logger(String name) {
    this.name = name;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  public static void setGlobalLevel(int level) {
    globalLevel = level;
  }

  public int getLevel() {
    return globalLevel;
  }

  public void finest(String msg) {
    log(FINEST, msg);
  }

  public void debug(String msg) {
    log(DEBUG, msg);
  }

  public void debug(String msg, String cls, String method) {
    log(DEBUG, cls + "." + method + ": " + msg);
  }

  public void debug(Throwable t) {
    log(DEBUG, t);
  }

  public void info(String msg) {
    log(INFO, msg);
  }

  public void info(String msg, String cls, String method) {
    log(INFO, cls + "." + method + ": " + msg);
  }

  public void warn(String msg) {
    log(WARN, msg);
  }

  public void warn(String msg, String cls, String method) {
    log(WARN, cls + "." + method + ": " + msg);
  }

  public void warn(Throwable t) {
    log(WARN, t);
  }

  public void error(String msg) {
    log(ERROR, msg);
  }

  public void error(String msg, String cls, String method) {
    log(ERROR, cls + "." + method + ": " + msg);
  }

  public void error(Throwable t) {
    log(ERROR, t);
  }

  private void log(int level, String msg) {
    if (level >= globalLevel) {
      System.err.println(levelName(level) + " " + name + ": " + msg);
    }
  }

  private void log(int level, Throwable t) {
    if (level >= globalLevel) {
      System.err.println(levelName(level) + " " + name + ": " + t);
      t.printStackTrace();
    }
  }

  private static String levelName(int level) {
    if (level >= FATAL) return "FATAL";
    if (level >= ERROR) return "ERROR";
    if (level >= WARN) return "WARN";
    if (level >= INFO) return "INFO";
    if (level >= DEBUG) return "DEBUG";
    return "FINEST";
  }
}

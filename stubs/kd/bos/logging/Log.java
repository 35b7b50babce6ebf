// Stand-in for the platform API: a log.
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);
}

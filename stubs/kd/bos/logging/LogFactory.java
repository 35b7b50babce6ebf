// Stand-in for the platform API: logs written through java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;
import java.util.regex.Matcher;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return (format, args) -> {
            String message = format;
            for (Object arg : args) {
                message = message.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
            }
            logger.info(message);
        };
    }
}

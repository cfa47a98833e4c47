package kd.bos.eye.enterprise;

import java.text.MessageFormat;

/**
 * Language resources: the default text, formatted with the args.
 */
public class LangRes {

    public static String get(String key, String defaultText, Object... args) {
        return args.length == 0 ? defaultText : MessageFormat.format(defaultText, args);
    }
}

package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's DateUtils.
 */
public class DateUtils {

	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}

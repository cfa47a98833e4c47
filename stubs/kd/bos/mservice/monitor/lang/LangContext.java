package kd.bos.mservice.monitor.lang;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the platform's LangContext: keeps the request's Accept-Language for the thread.
 */
public class LangContext {
	private static final ThreadLocal<String> LANG = new ThreadLocal<>();

	public static void setLangContext(HttpExchange exchange) {
		LANG.set(exchange == null ? null : exchange.getRequestHeaders().getFirst("Accept-Language"));
	}
}

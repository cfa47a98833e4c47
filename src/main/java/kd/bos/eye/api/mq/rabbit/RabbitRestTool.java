/*
 * Sends one request with basic auth to the RabbitMQ management HTTP API and returns the reply body
 * as text. The GET and DELETE helpers build a plain http URL from host, port and API path. The
 * HTTPS variant takes a request that is already built and can load certificate material. Every
 * path ends in execute, which adds the auth header, then builds, uses and closes a new client for
 * that single call.
 */
package kd.bos.eye.api.mq.rabbit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Calls the management API with basic auth and returns the reply body whatever the status. A
 * refused connection reaches the caller as HttpHostConnectException.
 */
public class RabbitRestTool {

	public static String getRestfulResult(String host, int port, String api, String user, String password)
			throws IOException {
		return execute(HttpClients.custom(), new HttpGet("http://" + host + ":" + port + api), user, password);
	}

	public static String deleteRestfulResult(String host, int port, String api, String user, String password)
			throws IOException {
		return execute(HttpClients.custom(), new HttpDelete("http://" + host + ":" + port + api), user, password);
	}

	/**
	 * Without certificates the JVM's own trust is used; with them the client key store and the
	 * trust store.
	 */
	public static String getHttpsRestfulResult(HttpRequestBase request, boolean sslEnable, boolean certificateEnable, String user,
			String password, String clientPath, String clientPassword, String trustPath, String trustPassword)
			throws Exception {
		HttpClientBuilder builder = HttpClients.custom();
		// A custom SSL context is built only when both flags are on. With sslEnable alone nothing
		// changes here, and the scheme of the request's own URL decides whether TLS is used.
		if (sslEnable && certificateEnable) {
			// The client key store's password also unlocks the private key inside it.
			builder.setSSLContext(SSLContexts.custom()
					.loadKeyMaterial(new File(clientPath), clientPassword.toCharArray(), clientPassword.toCharArray())
					.loadTrustMaterial(new File(trustPath), trustPassword.toCharArray()).build());
		}
		return execute(builder, request, user, password);
	}

	private static String execute(HttpClientBuilder builder, HttpRequestBase request, String user, String password)
			throws IOException {
		// The header value is the Base64 of "user:password" in UTF-8. It is sent up front on every
		// request rather than after a challenge.
		String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + token);
		try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(request)) {
			// A reply without a body entity gives an empty string, not null.
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		}
	}
}

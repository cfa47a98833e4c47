/*
 * Sends calls to the RabbitMQ management HTTP API. process builds a fresh ConfigPicker, takes the
 * broker IP from the live connection and the web port, then invoke sends a GET to the path the
 * subclass's getApi returns, and the subclass's buildJson reshapes the response body. Any
 * exception from the request or from buildJson is rethrown wrapped in RuntimeException.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import java.util.Objects;

import kd.bos.eye.api.mq.rabbit.ConfigPicker;
import kd.bos.eye.api.mq.rabbit.RabbitRestTool;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.util.FileUtils;

import org.apache.http.client.methods.HttpGet;

/**
 * Abstract implement of RabbitmqAction processor. Supports HTTP / HTTPS
 * scenarios, and if HTTPS access is enabled, certificate access is optional
 */
public abstract class AbstractRabbitmqActionProcessor implements RabbitmqActionProcessor<String> {

	/**
	 * Must begin with '/' because it is appended directly after host and port.
	 */
	abstract String getApi(RabbitmqAction mqAction);
	
	abstract String buildJson(String result);
	
	@Override
	public String process(final RabbitmqAction mqAction) {
		final ConfigPicker cp = new ConfigPicker();
		final String singleIp = cp.getSingleIp();
		final String user = cp.getUser();
		final String password = cp.getPassword();
		// getWebPort may derive and store the port here; parseInt throws NumberFormatException
		// before any request if the value is not numeric.
		final int webPort = Integer.parseInt(cp.getWebPort());		
		try {
			String response = invoke(cp, user, password, singleIp, webPort, mqAction);
			return buildJson(response);	
        } catch (Exception ex) {
        	throw new RuntimeException(ex);
        }
		
	}

	/**
	 * With web SSL off the GET goes through getRestfulResult over plain HTTP. With it on, the four
	 * certificate values stay null unless certificates are enabled too, in which case each must be
	 * set and both paths pass through FileUtils.checkFileUrl first.
	 */
	protected final String invoke(final ConfigPicker cp, final String user, final String password,
			final String host, final int webPort, final RabbitmqAction mqAction) throws Exception {
		String response;
		String clientPath = null, trustPath = null, sslClientPassword = null, sslTrustStorePassword = null;
		if (cp.isWebSSLenable()) {
			if (cp.isWebCertificateEnable()) {
				clientPath = FileUtils.checkFileUrl(Objects.requireNonNull(cp.getClientPath(),
						"ssl.certificate.clientPath can't be empty."));
				trustPath = FileUtils.checkFileUrl(
						Objects.requireNonNull(cp.getTrustPath(), "ssl.certificate.trustPath can't be empty."));
				sslClientPassword = Objects.requireNonNull(cp.getSSLClientPassword(),
						"ssl.certificate.keyPassword can't be empty.");
				sslTrustStorePassword = Objects.requireNonNull(cp.getSSLTrustStorePassword(),
						"ssl.certificate.trustPassword can't be empty.");
			}
			final HttpGet get = new HttpGet("https://" + host + ":" + webPort + getApi(mqAction));
			response = RabbitRestTool.getHttpsRestfulResult(get, cp.isWebSSLenable(), cp.isWebCertificateEnable(), user,
					password, clientPath, sslClientPassword, trustPath, sslTrustStorePassword);
		} else {
			response = RabbitRestTool.getRestfulResult(host, webPort, getApi(mqAction), user, password);
		}
		return response;
	}

}

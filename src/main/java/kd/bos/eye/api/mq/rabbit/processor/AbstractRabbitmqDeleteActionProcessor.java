package kd.bos.eye.api.mq.rabbit.processor;

import kd.bos.eye.api.mq.rabbit.ConfigPicker;
import kd.bos.eye.api.mq.rabbit.RabbitRestTool;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

import org.apache.http.client.methods.HttpDelete;

public abstract class AbstractRabbitmqDeleteActionProcessor extends AbstractRabbitmqActionProcessor {

	/**
	 * Sends the DELETE over HTTPS when web SSL is enabled, with the certificate settings when
	 * those are enabled, else through deleteRestfulResult. Checked exceptions are wrapped in
	 * RuntimeException.
	 */
	@Override
	public String process(final RabbitmqAction mqAction) {
		final ConfigPicker cp = new ConfigPicker();
		final String singleIp = cp.getSingleIp();
		final String user = cp.getUser();
		final String password = cp.getPassword();
		final int port = Integer.parseInt(cp.getWebPort());		
		try {
			final String result = cp.isWebSSLenable()
					? RabbitRestTool.getHttpsRestfulResult(new HttpDelete("https://" + singleIp + ":" + port + getApi(mqAction)),
							true, cp.isWebCertificateEnable(), user, password, cp.getClientPath(),
							cp.getSSLClientPassword(), cp.getTrustPath(), cp.getSSLTrustStorePassword())
					: RabbitRestTool.deleteRestfulResult(singleIp, port, getApi(mqAction), user, password);
			return buildJson(result);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
        }
	}

}

package kd.bos.eye.api.mq.rabbit.processor;

import kd.bos.eye.api.mq.rabbit.ConfigPicker;
import kd.bos.eye.api.mq.rabbit.RabbitRestTool;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

public abstract class AbstractRabbitmqDeleteActionProcessor extends AbstractRabbitmqActionProcessor {

	/**
	 * Sends the DELETE through deleteRestfulResult without reading the web SSL or certificate
	 * settings. Checked exceptions are wrapped in RuntimeException.
	 */
	@Override
	public String process(final RabbitmqAction mqAction) {
		final ConfigPicker cp = new ConfigPicker();
		final String singleIp = cp.getSingleIp();
		final String user = cp.getUser();
		final String password = cp.getPassword();
		final int port = Integer.parseInt(cp.getWebPort());		
		try {
			final String result = RabbitRestTool.deleteRestfulResult(singleIp, port, getApi(mqAction), user, password);
			return buildJson(result);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
        }
	}

}

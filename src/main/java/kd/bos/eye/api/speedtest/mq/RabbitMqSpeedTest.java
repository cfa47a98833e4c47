/*
 * Checks the message queue by publishing one serialized message to the demo queue over a channel
 * from the mq.server connection. toMessage builds the message with a fresh MQ request context, a
 * generated long id and a timestamp, and doTest sends it; any failure is rethrown as a
 * RuntimeException.
 */
package kd.bos.eye.api.speedtest.mq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.eye.api.mq.rabbit.ConfigPicker;
import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.id.IDService;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.rabbitmq.RabbitmqFactory;

/*
 * Description RabbitMq 测试
 */
public class RabbitMqSpeedTest implements SpeedTest {

    @Override
    public void doTest() {
        Connection connection = RabbitmqFactory.getConnection("mq.server");
        // Only the channel is closed afterwards; the connection is left open.
        try(Channel channel = connection.createChannel()){
            String queueName = QueueManager.getRealQueueName("demo","demo_queue");
            byte[] bytes = MessageSerde.get().encode(toMessage("speed test"));
            // An empty exchange name means the AMQP default exchange, which routes by queue name,
            // so the message goes straight to the resolved queue.
            channel.basicPublish("", queueName, null, bytes);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return "Mq";
    }

    @Override
    public String getUrl() {
        ConfigPicker configPicker = new ConfigPicker();

        // Combines the fixed server key with the address that ConfigPicker resolves.
        return "MqServerKey:mq.server,"+configPicker.getAddress();
    }

    @Override
    public String getDes() {
        return "publish message to the demo queue";
    }

    private Message toMessage(final Object body){
        final Message message = new Message();
        message.setBody(body);

        //region 更新message的requestContext
        final RequestContext rc = RequestContextCreator.createForMQ();
        message.setRequestContext(rc);
        //endregion

        //region 更新message的innerId
        message.setInnerId(IDService.get().genLongId());
        //endregion

        //region 更新message的messageTime
        message.setMessageTime();
        //endregion

        return message;
    }
}

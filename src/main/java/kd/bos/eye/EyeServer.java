/*
 * Starts a small HTTP server that answers console requests and keeps running after main returns.
 * main copies the settings file into the system properties, where the port lookup, the testers and
 * the message-queue handlers read them later. Then it calls start. start registers each path
 * through route. route parses the query into a map, calls the path's lambda and writes the result
 * as the reply body. The four /mq routes share one RocketmqMgrHandler. The RabbitMQ queue route
 * builds a new processor and a new action on every request.
 */
package kd.bos.eye;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.eye.api.mq.MqMgr;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqQueuesAction;
import kd.bos.eye.api.mq.rabbit.processor.RabbitmqQueuesActionProcessor;
import kd.bos.eye.api.mq.rocketmq.handler.RocketmqMgrHandler;
import kd.bos.eye.api.speedtest.SpeedTestExecuter;

/**
 * Loads the settings file into system properties and serves the monitoring routes as JSON on
 * 127.0.0.1 and the port of "eye.port".
 */
public class EyeServer {

    /**
     * One path's handler. It gets the exchange and the decoded query parameters, and returns
     * either finished JSON text or an object to serialize. Any exception it throws becomes the
     * failure reply.
     */
    private interface Route {
        Object answer(HttpExchange exchange, Map<String, String> params) throws Exception;
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args.length > 0 ? args[0] : "eye.properties"))) {
            settings.load(reader);
        }
        // The settings must be in the system properties before start runs, because the eye.port
        // lookup below and TesterCreator.fromSetting both read System.getProperty.
        System.getProperties().putAll(settings);
        HttpServer server = start(Integer.parseInt(System.getProperty("eye.port", "8090")));
        System.out.println("eye serving on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back from getAddress. A
        // backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        MqMgr mqMgr = new RocketmqMgrHandler();
        route(server, "/speedtest", (exchange, params) -> SpeedTestExecuter.test(exchange));
        route(server, "/mq/meta", (exchange, params) -> mqMgr.getMqMeta());
        route(server, "/mq/queues", (exchange, params) -> mqMgr.queueList(params));
        route(server, "/mq/status", (exchange, params) -> mqMgr.status(params.get("topic")));
        route(server, "/mq/consumers", (exchange, params) -> mqMgr.consumers(params.get("topic")));
        // Missing parameters default to vhost "/", page 1 and page_size 100. A non-numeric page or
        // page_size throws NumberFormatException, and route turns that into a 500 reply.
        route(server, "/mq/rabbit/queues", (exchange, params) -> new RabbitmqQueuesActionProcessor().process(
                new RabbitmqQueuesAction(params.getOrDefault("vhost", "/"),
                        Integer.parseInt(params.getOrDefault("page", "1")),
                        Integer.parseInt(params.getOrDefault("page_size", "100")),
                        params.get("name"), params.get("sort"), params.get("asc"))));
        server.start();
        return server;
    }

    /**
     * Answers the route's result as JSON (a String is already JSON), a failure as 500 with its
     * message.
     */
    private static void route(HttpServer server, String path, Route route) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                Object result = route.answer(exchange, params(exchange.getRequestURI().getRawQuery()));
                // Passing a String through unchanged keeps fastjson from wrapping text that is
                // already JSON in quotes a second time.
                body = result instanceof String ? (String) result : JSON.toJSONString(result);
            } catch (Exception e) {
                status = 500;
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing while the error reply is built.
                body = String.valueOf(e.getMessage());
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // The first '=' splits the key from the value, so "a=b=c" gives a → "b=c" and a
                // bare "flag" gives an empty value. A repeated key keeps its last value, and
                // URLDecoder turns '+' into a space.
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}

// Stand-in for the cloud's MQTT service: a moquette broker over TLS on loopback. Users sign in
// with their being id and a current access token, plugs with their device id and secret. It
// publishes each plug's states/lastConnected and states/lastDisconnected (retained) as the plug
// comes and goes, and keeps the remote commands and their acks in the command history.
package cloudstub;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class Broker extends AbstractInterceptHandler implements IAuthenticator, IAuthorizatorPolicy {
    private final Cloud cloud;
    private final KeyManagerFactory keys;
    private final Server server = new Server();

    Broker(Cloud cloud, KeyManagerFactory keys) {
        this.cloud = cloud;
        this.keys = keys;
    }

    void start() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", String.valueOf(cloud.mqttPort));
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.epoll", "false");
        server.startServer(new MemoryConfig(p), List.of(this), () -> {
            try {
                return SslContextBuilder.forServer(keys).build();
            } catch (SSLException e) {
                throw new IllegalStateException(e);
            }
        }, this, this);
    }

    @Override
    public boolean checkValid(String clientId, String username, byte[] password) {
        if (username == null || password == null) {
            return false;
        }
        String secret = new String(password, StandardCharsets.UTF_8);
        synchronized (cloud) {
            if (cloud.devices.containsKey(username)) {
                return cloud.deviceSecretValid(username, secret);
            }
            Cloud.Session s = cloud.sessionOf(secret);
            return s != null && s.userId.equals(username);
        }
    }

    @Override
    public boolean canWrite(Topic topic, String user, String client) {
        return true;
    }

    @Override
    public boolean canRead(Topic topic, String user, String client) {
        return true;
    }

    @Override
    public String getID() {
        return "cloud";
    }

    @Override
    public void onConnect(InterceptConnectMessage msg) {
        connection(msg.getClientID(), "lastConnected");
    }

    @Override
    public void onDisconnect(InterceptDisconnectMessage msg) {
        connection(msg.getClientID(), "lastDisconnected");
    }

    @Override
    public void onConnectionLost(InterceptConnectionLostMessage msg) {
        connection(msg.getClientID(), "lastDisconnected");
    }

    private void connection(String clientId, String channel) {
        boolean device;
        synchronized (cloud) {
            device = cloud.devices.containsKey(clientId);
        }
        if (device) {
            publishState(clientId, channel, new JSONObject().put("requestTime", requestTime()));
        }
    }

    static String requestTime() {
        long now = System.currentTimeMillis();
        return String.format("%d.%03d", now / 1000, now % 1000);
    }

    /** mqtt/v1/assists/{device}/commands/{sender}/{session}/{command} and mqtt/v1/{device}/commandAcks/... */
    @Override
    public void onPublish(InterceptPublishMessage msg) {
        try {
            String[] t = msg.getTopicName().split("/");
            if (t.length >= 8 && t[2].equals("assists") && t[4].equals("commands")
                    || t.length >= 4 && t[3].equals("commandAcks")) {
                byte[] bytes = new byte[msg.getPayload().readableBytes()];
                msg.getPayload().getBytes(msg.getPayload().readerIndex(), bytes);
                JSONObject payload = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).optJSONObject("payload");
                if (payload != null) {
                    synchronized (cloud) {
                        if (t[3].equals("commandAcks")) {
                            cloud.recordAck(t[2], payload);
                        } else {
                            cloud.recordCommand(t[3], t[5], "mqtt", payload);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            System.out.println("broker: payload on " + msg.getTopicName() + " is not JSON");
        } finally {
            super.onPublish(msg);
        }
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        System.out.println("broker: " + error);
    }

    /**
     * A retained message on mqtt/v1/{device}/states/{channel}; a null payload clears it. Sent
     * with QoS 1, as the broker keeps no retained message of QoS 0.
     */
    void publishState(String deviceId, String channel, JSONObject payload) {
        byte[] bytes = payload == null ? new byte[0] : payload.toString().getBytes(StandardCharsets.UTF_8);
        server.internalPublish(MqttMessageBuilders.publish().topicName("mqtt/v1/" + deviceId + "/states/" + channel)
                .retained(true).qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(bytes)).build(), "cloud");
    }

    void clearStates(String deviceId) {
        for (String channel : new String[] {"devicestate", "lastConnected", "lastDisconnected"}) {
            publishState(deviceId, channel, null);
        }
    }
}

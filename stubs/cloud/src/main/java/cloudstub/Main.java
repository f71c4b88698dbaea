// Starts the cloud stand-in on loopback: the REST API over HTTPS, the MQTT broker over TLS, the
// helpdesk FAQ over HTTP, the link service's session requests (LinkService) and four stand-in
// plugs; seeds one account with two plugs paired to it. Argument: the directory that holds
// cloud.p12 (made by stubs/run with keytool) and gets the outbox. Prints "cloud stand-in ready"
// once everything listens.
package cloudstub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Main {
    static final String HOST = "localhost";
    static final int REST_PORT = 443;
    static final int MQTT_PORT = 8883;
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    static final String SEED_EMAIL = "demo@example.com";
    static final String SEED_PASSWORD = "Demo1234";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : "target");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("cloud.p12"))) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(keys.getKeyManagers(), null, null);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, trust.getTrustManagers(), null);

        Path outboxDir = dir.resolve("outbox");
        File[] old = outboxDir.toFile().listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        Cloud cloud = new Cloud(HOST, REST_PORT, MQTT_PORT, new Outbox(outboxDir));
        cloud.broker = new Broker(cloud, keys);
        cloud.broker.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), REST_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        https.createContext("/api/v1/", new Rest(cloud));
        https.createContext("/v1/", new LinkService());
        Helpdesk.start(https);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        // The plugs: the first and the fourth are paired to the seeded account, the other two await
        // set-up.
        String[][] hardware = {
                {"GSP-0001", "02:00:5E:10:00:01", Cloud.FIRMWARE[1][0], "95"},
                {"GSP-0002", "02:00:5E:10:00:02", Cloud.FIRMWARE[0][0], "40"},
                {"GSP-0003", "02:00:5E:10:00:03", Cloud.FIRMWARE[2][0], "55"},
                {"GSP-0004", "02:00:5E:10:00:04", Cloud.FIRMWARE[1][0], "60"},
        };
        for (String[] h : hardware) {
            cloud.plugs.put(h[0], new Plug(cloud, clientTls.getSocketFactory(), h[0], h[1], h[2], Double.parseDouble(h[3])));
        }
        Plug.startSetup(cloud);
        Plug paired = cloud.plugs.get("GSP-0001");
        Plug second = cloud.plugs.get("GSP-0004");
        String token, secondToken;
        synchronized (cloud) {
            Cloud.User u = Accounts.newUser(cloud, SEED_EMAIL, SEED_PASSWORD, "US");
            u.primaryEmail = SEED_EMAIL;
            u.firstName = "Demo";
            u.lastName = "User";
            u.timezone = java.util.TimeZone.getDefault().getID();
            u.locale = "en-US";
            token = cloud.newProvisioningToken(u.id, Plug.MANUFACTURER_CODE, Plug.MODEL_CODE, paired.serial);
            secondToken = cloud.newProvisioningToken(u.id, Plug.MANUFACTURER_CODE, Plug.MODEL_CODE, second.serial);
        }
        paired.provision(token, "HomeWiFi");
        paired.backfill(2, 400);
        second.provision(secondToken, "HomeWiFi");
        second.backfill(2, 90);

        ScheduledExecutorService ticks = Executors.newSingleThreadScheduledExecutor();
        ticks.scheduleAtFixedRate(() -> {
            for (Plug p : cloud.plugs.values()) {
                try {
                    p.tick();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);

        System.out.println("cloud stand-in ready: https://" + HOST + ":" + REST_PORT + "/api/v1, ssl://" + HOST + ":"
                + MQTT_PORT + ", https://" + Helpdesk.HOST + "; user " + SEED_EMAIL
                + " (" + cloud.users.keySet() + "), paired plugs " + paired.deviceId() + ", " + second.deviceId());
    }
}

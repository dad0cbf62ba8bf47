/*
 * Wraps a HiveMQ MQTT 5 blocking client that talks to one broker over TLS, using username and
 * password authentication. The constructor stores the settings and builds the client at once: it
 * sets a client ID, credentials and trust in the CA certificate bundled with the app. It also
 * starts a SubscribeThread that shares the same client, but it never connects; callers must call
 * connect() before they subscribe or publish. Every topic passes through populateTopic, which
 * fills in the placeholders. subscribe and unsubscribe key the SubscribeThread's callbacks by that
 * filled-in topic. disconnect drops all callbacks, interrupts the thread and then closes the
 * connection.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuth;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishResult;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;
import com.hivemq.client.mqtt.mqtt5.message.unsubscribe.unsuback.Mqtt5UnsubAck;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class MqttLib {

    public enum CONNECTION_TYPE{
        LOCAL,
        REMOTE,
    }

    /**
     * Used whenever the constructor receives zero or a negative port. 8883 is the standard port
     * for MQTT over TLS.
     */
    private static final int DEFAULT_SERVER_PORT = 8883;

    /**
     * These placeholders are public so that callers can pass their own templated topics to
     * subscribe and publish. populateTopic replaces every occurrence of each one.
     */
    public static final String INSTALLATION_ID_PLACEHOLDER = "%INSTALLATION_ID%";
    public static final String USERNAME_PLACEHOLDER = "%USERNAME%";
    public static final String CLIENT_ID_PLACEHOLDER = "%CLIENT_ID%";

    private static final String LOG_TAG = "MQTT_LIB";

    /**
     * With username "u" and client ID "c" this becomes local/api/v1/u/c. Requests are published
     * under /request, and the matching status topics are subscribed under /status.
     */
    private static final String TOPIC_PREFIX_BASE =
            "local/api/v1/%USERNAME%/%CLIENT_ID%";
    private static final String TOPIC_PREFIX_REQUEST =
            TOPIC_PREFIX_BASE + "/request";
    private static final String TOPIC_PREFIX_STATUS =
            TOPIC_PREFIX_BASE + "/status";

    static final String TOPIC_SUFFIX_GET_ELEMENT = "/get/elements/objects_list";
    static final String TOPIC_SUFFIX_GET_ELEMENTS = "/get/elements/objects_list";
    static final String TOPIC_SUFFIX_SET_ELEMENT = "/set/elements/objects_list";
    static final String TOPIC_SUFFIX_SET_ELEMENTS = "/set/elements/objects_list";

    private static final String TOPIC_PUBLISH_GET_ELEMENT =
            TOPIC_PREFIX_REQUEST + TOPIC_SUFFIX_GET_ELEMENT;
    private static final String TOPIC_PUBLISH_GET_ELEMENTS =
            TOPIC_PREFIX_REQUEST + TOPIC_SUFFIX_GET_ELEMENTS;
    private static final String TOPIC_PUBLISH_SET_ELEMENT =
            TOPIC_PREFIX_REQUEST + TOPIC_SUFFIX_SET_ELEMENT;
    private static final String TOPIC_PUBLISH_SET_ELEMENTS =
            TOPIC_PREFIX_REQUEST + TOPIC_SUFFIX_SET_ELEMENTS;

    private static final String TOPIC_SUBSCRIBE_GET_ELEMENT =
            TOPIC_PREFIX_STATUS + TOPIC_SUFFIX_GET_ELEMENT;
    /**
     * The trailing "/#" is the MQTT multi-level wildcard, so one subscription covers every element
     * ID. The per-ID methods instead append "/" and a single ID.
     */
    private static final String TOPIC_SUBSCRIBE_GET_ELEMENT_ALL =
            TOPIC_SUBSCRIBE_GET_ELEMENT + "/#";
    private static final String TOPIC_SUBSCRIBE_GET_ELEMENTS =
            TOPIC_PREFIX_STATUS + TOPIC_SUFFIX_GET_ELEMENTS;
    private static final String TOPIC_SUBSCRIBE_SET_ELEMENT =
            TOPIC_PREFIX_STATUS + TOPIC_SUFFIX_SET_ELEMENT;
    private static final String TOPIC_SUBSCRIBE_SET_ELEMENT_ALL =
            TOPIC_SUBSCRIBE_SET_ELEMENT + "/#";
    private static final String TOPIC_SUBSCRIBE_SET_ELEMENTS =
            TOPIC_PREFIX_STATUS + TOPIC_SUFFIX_SET_ELEMENTS;
    /**
     * This status path has no get or set segment, unlike the other subscribe topics.
     */
    private static final String TOPIC_SUBSCRIBE_ELEMENT =
            TOPIC_PREFIX_STATUS + "/elements/objects_list";
    private static final String TOPIC_SUBSCRIBE_ELEMENT_ALL =
            TOPIC_SUBSCRIBE_ELEMENT + "/#";

    private static final String TOPIC_PRESENTATION =
            TOPIC_PREFIX_BASE + "/presentation";

    private static final String PAYLOAD_PRESENTATION =
            "{ \"enable\":true }";

    private static final String PAYLOAD_EMPTY =
            "{ }";

    private static final String GET_INSTALLATION_COMMAND =
            "config get installation";

    /**
     * Sent by publishGetElements(true) in place of the empty object.
     */
    private static final String PAYLOAD_FILTER =
            "" +
            "{" +
            " \"filters\": {" +
                "\"functions\": [\"onoff\",\"execute\"]" +
            " }" +
            " }";

    private static final String JSON_INSTALLATION_ID =
            "installation_id";

    /**
     * Built once in configureConnection and handed to subscribeThread, so both work on the same
     * connection.
     */
    private Mqtt5BlockingClient mqtt5BlockingClient = null;
    private SubscribeThread subscribeThread = null;

    private String serverHost = null;
    /**
     * Holds -1 only until the constructor runs; after that it is always positive.
     */
    private int serverPort = -1;
    private String username = null;
    private String password = null;
    private String installationID = null;
    private String clientID = null;
    private String deviceID = null;

    /**
     * Does all client setup eagerly and rethrows any certificate failure, so a constructed
     * instance always has a client and a running subscribe thread. It does not open the
     * connection.
     */
    public MqttLib(
            String deviceID,
            String serverHost,
            int    serverPort,
            String username,
            String password,
            String installationID
    ) throws Exception {
        Logger.log(LOG_TAG, "MqttLibrary v. " + Version.getVersion());
        Logger.log(LOG_TAG, "configuring for connection to " + serverHost + ":" + serverPort);
        this.serverHost = serverHost;
        // For example, a port of 0 or -1 gives 8883, while 1883 is kept as it is.
        if(serverPort > 0) {
            this.serverPort = serverPort;
        } else {
            this.serverPort = DEFAULT_SERVER_PORT;
        }
        this.username = username;
        this.password = password;
        this.installationID = installationID;
        this.deviceID = deviceID;
        // Must run last, because configureConnection reads every field set above.
        this.configureConnection();
    }

    /**
     * Sets a static flag, so the change affects logging for all instances at once.
     */
    public static void setLogging(boolean value){
        Logger.logging = value;
    }

    /**
     * Builds the client ID from the package name, an optional device ID and a random UUID, then
     * cleans it up. Because of the UUID, every instance gets a distinct ID.
     */
    private void configureConnection() throws Exception {
        this.clientID = Initializer.getInitializerContext().getPackageName();
        if(this.deviceID != null && this.deviceID.length() != 0) {
            // An empty or null deviceID adds nothing, so the ID then has only two parts joined by
            // "__".
            this.clientID += "__" + this.deviceID;
        }
        this.clientID += "__" + UUID.randomUUID().toString();
        // replaceAll takes a regex, so the dot below is escaped; an unescaped dot would match
        // every character. For package "com.example.app" and device "dev 1", the result is
        // "com_example_app__dev1__" followed by the UUID without hyphens.
        this.clientID = this.clientID.replaceAll("-", "");
        this.clientID = this.clientID.replaceAll(" ", "");
        this.clientID = this.clientID.replaceAll("\\.", "_");

        Logger.log(LOG_TAG, "client ID: " + this.clientID);

        com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder mqtt5ClientBuilder =
                Mqtt5Client.builder()
                        .identifier(this.clientID)
                        .serverHost(this.serverHost)
                        .serverPort(this.serverPort);

        Logger.log(LOG_TAG, "builder created");

        // A null password throws NullPointerException here, before any TLS setup. getBytes uses
        // the platform default charset.
        mqtt5ClientBuilder =
            mqtt5ClientBuilder.simpleAuth(
            Mqtt5SimpleAuth.builder()
                .username(username)
                .password(password.getBytes())
                .build());

        Logger.log(LOG_TAG, "authentication set");

        // The failure is logged and rethrown, so the constructor fails before any client or thread
        // exists.
        try {
            mqtt5ClientBuilder = configureCertificate(mqtt5ClientBuilder);
            Logger.log(LOG_TAG, "certificate set");
        } catch(Exception e){
            e.printStackTrace();
            Logger.log(LOG_TAG, "certificate error: " + e.getMessage());
            throw e;
        }

        this.mqtt5BlockingClient =
                mqtt5ClientBuilder.buildBlocking();

        Logger.log(LOG_TAG, "client created");

        // Created only after the blocking client exists, because the thread is given that client.
        this.subscribeThread =
            new SubscribeThread(this.mqtt5BlockingClient);

        this.subscribeThread.start();

        Logger.log(LOG_TAG, "subscribe thread ready");
    }


    private String readInstallationIdFromDevice(){

        Logger.log(LOG_TAG, "reading installation ID from device");

        Process process = null;

        String installationData = null;
        String installationId = null;

        BufferedReader reader = null;
        StringBuilder sb = null;

        try {
            process = Runtime.getRuntime().exec(GET_INSTALLATION_COMMAND);

            process.waitFor();

            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream())
            );

            sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            installationData = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log( LOG_TAG,"failed reading installation data: " + e.getMessage());
        } finally {
            try { reader.close(); } catch (Exception X) { }
            try { process.getErrorStream().close(); } catch (Exception X) { }
            try { process.getInputStream().close(); } catch (Exception X) { }
            try { process.getOutputStream().close(); } catch (Exception X) { }
            try { process.destroy(); } catch (Exception X) { }
        }

        try {
            JSONObject jsonObject =
                    new JSONObject(installationData);
            installationId =
                    jsonObject.getString(JSON_INSTALLATION_ID);

            Logger.log(LOG_TAG, "installation ID read");
        } catch(Exception e){
            e.printStackTrace();
            Logger.log( LOG_TAG,"failed parsing installation data: " + e.getMessage());
        }

        return installationId;
    }

    /**
     * Trust comes from the "cacert.pem" asset, which is loaded through the Initializer context
     * into an in-memory keystore of the default type. The key and trust factories are applied to
     * the builder's SSL config, and the updated builder is returned.
     */
    private com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder
                configureCertificate(com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder mqtt5ClientBuilder
                                ) throws Exception {
        KeyStore client =
                KeyStore.getInstance("PKCS12");

        KeyManagerFactory keyFactory =
                KeyManagerFactory.getInstance("X509");

        keyFactory.init(client, "".toCharArray());

        KeyManager[] keyManagers = keyFactory.getKeyManagers();

        // Certificates
        CertificateFactory certFactory =
                CertificateFactory.getInstance("X.509");

        // The asset stream is closed in the finally block, even when the certificate cannot be
        // parsed.
        InputStream caFile =
                Initializer.getInitializerContext().getAssets().open("cacert.pem");

        java.security.cert.Certificate ca;
        try {
            ca = certFactory.generateCertificate(caFile);
        } finally {
            caFile.close();
        }

        // Store
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) initializes an empty keystore. Without this call, setCertificateEntry
        // throws KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustFactory =
                TrustManagerFactory.getInstance(tmfAlgorithm);
        trustFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, trustFactory.getTrustManagers(), null);

        mqtt5ClientBuilder =
                mqtt5ClientBuilder.sslConfig()
                    .keyManagerFactory(keyFactory)
                    .trustManagerFactory(trustFactory)
                    .applySslConfig();

        return mqtt5ClientBuilder;
    }

    /**
     * Blocks until the broker answers and returns its CONNACK. The reason code is logged for
     * diagnosis.
     */
    public Mqtt5ConnAck connect() throws Exception{
        Logger.log(LOG_TAG, "connecting ....");

        Mqtt5ConnAck connAck = this.mqtt5BlockingClient.connect();

        Logger.log(LOG_TAG, "connected: " + connAck.getReasonCode());

        return connAck;
    }

    /**
     * The order matters here. Callbacks are cleared and the thread is interrupted before the
     * client disconnects, so the thread has no callbacks left to dispatch to while the connection
     * closes.
     */
    public void disconnect() throws Exception {
        Logger.log(LOG_TAG, "disconnecting ....");

        this.subscribeThread.clearSubscribeCallback();
        this.subscribeThread.interrupt();

        this.mqtt5BlockingClient.disconnect();
        Logger.log(LOG_TAG, "disconnected");
    }

    private Mqtt5PublishResult presentation(){
        Logger.log(LOG_TAG, "presenting ....");
        return publish(populateTopic(TOPIC_PRESENTATION),
                PAYLOAD_PRESENTATION);
    }

    /**
     * The topic is filled in before use, so the broker filter and the callback key are the same
     * string. The send blocks until the SUBACK arrives with QoS 1. The callback is registered only
     * after that, so a throwing send registers nothing.
     */
    public Mqtt5SubAck subscribe(String topic, SubscribeCallback subscribeCallback){
        topic = populateTopic(topic);
        Logger.log(LOG_TAG, "subscribing to: " + topic);
        Mqtt5SubAck mqtt5SubAck =
                mqtt5BlockingClient.subscribeWith()
                        .topicFilter(topic)
                        .qos(MqttQos.AT_LEAST_ONCE)
                        .send();
        this.subscribeThread.addSubscribeCallback(topic, subscribeCallback);
        Logger.log(LOG_TAG, "subscribed: " + mqtt5SubAck.getReasonCodes());
        return mqtt5SubAck;
    }

    /**
     * Fills in the topic the same way subscribe does, so the key removed matches the one that was
     * registered. Pass the same template that was used to subscribe.
     */
    public Mqtt5UnsubAck unsubscribe(String topic){
        topic = populateTopic(topic);
        Logger.log(LOG_TAG, "unsubscribing from: " + topic);
        Mqtt5UnsubAck mqtt5UnsubAck =
                mqtt5BlockingClient.unsubscribeWith()
                        .topicFilter(topic)
                        .send();
        this.subscribeThread.removeSubscribeCallback(topic);
        Logger.log(LOG_TAG, "unsubscribed: " + mqtt5UnsubAck.getReasonCodes());
        return mqtt5UnsubAck;
    }

    /**
     * Encodes the payload as UTF-8, publishes with QoS 1 and waits for the result. The result is
     * returned even on error, so callers must check getError() themselves.
     */
    public Mqtt5PublishResult publish(String topic, String jsonPayload){
        topic = populateTopic(topic);
        Logger.log(LOG_TAG, "publishing to: " + topic);
        Logger.log(LOG_TAG, "publishing with payload: " + jsonPayload);

        Mqtt5Publish mqtt5Publish =
                Mqtt5Publish.builder()
                        .topic(topic)
                        .qos(MqttQos.AT_LEAST_ONCE)
                        .payload(jsonPayload.getBytes(StandardCharsets.UTF_8))
                        .build();

        Mqtt5PublishResult mqtt5PublishResult =
                mqtt5BlockingClient.publish(mqtt5Publish);

        // getError() returns an Optional, and it equals Optional.empty() only when the publish
        // succeeded.
        if(mqtt5PublishResult.getError().equals(java.util.Optional.empty())){
            Logger.log(LOG_TAG, "published");
        } else {
            Logger.log(LOG_TAG, "error publishing: " + mqtt5PublishResult.getError());
        }

        return mqtt5PublishResult;
    }

    /**
     * For ID "42", username "u" and client ID "c", this subscribes to
     * local/api/v1/u/c/status/elements/objects_list/42. populateTopic runs on the whole string, so
     * placeholders inside the ID are replaced as well.
     */
    public Mqtt5SubAck subscribeElement(String id, SubscribeCallback subscribeCallback){
        return subscribe(TOPIC_SUBSCRIBE_ELEMENT + "/" + id, subscribeCallback);
    }

    public Mqtt5SubAck subscribeElementAll(SubscribeCallback subscribeCallback){
        return subscribe(TOPIC_SUBSCRIBE_ELEMENT_ALL, subscribeCallback);
    }

    public Mqtt5SubAck subscribeGetElement(String id, SubscribeCallback subscribeCallback){
        return subscribe(TOPIC_SUBSCRIBE_GET_ELEMENT + "/" + id, subscribeCallback);
    }

    public Mqtt5SubAck subscribeGetElementAll(SubscribeCallback subscribeCallback){
        return subscribe(TOPIC_SUBSCRIBE_GET_ELEMENT_ALL, subscribeCallback);
    }

    public Mqtt5SubAck subscribeGetElements(SubscribeCallback subscribeCallback){
        return subscribe(TOPIC_SUBSCRIBE_GET_ELEMENTS, subscribeCallback);
    }

    public Mqtt5SubAck subscribeSetElement(String id, SubscribeCallback subscribeCallback){
        return subscribe(TOPIC_SUBSCRIBE_SET_ELEMENT + "/" + id, subscribeCallback);
    }

    public Mqtt5SubAck subscribeSetElementAll(SubscribeCallback subscribeCallback){
        return subscribe(TOPIC_SUBSCRIBE_SET_ELEMENT_ALL, subscribeCallback);
    }

    public Mqtt5SubAck subscribeSetElements(SubscribeCallback subscribeCallback){
        return subscribe(TOPIC_SUBSCRIBE_SET_ELEMENTS, subscribeCallback);
    }

    /**
     * Sends the empty JSON object to the request topic for that one element.
     */
    public Mqtt5PublishResult publishGetElement(String id){
        String topic = TOPIC_PUBLISH_GET_ELEMENT +
                "/" + id;
        return publish(topic, PAYLOAD_EMPTY);
    }

    /**
     * true sends the filter payload, and false sends the empty JSON object.
     */
    public Mqtt5PublishResult publishGetElements(boolean withFilter){
        String payload = withFilter?PAYLOAD_FILTER:PAYLOAD_EMPTY;
        return publish(TOPIC_PUBLISH_GET_ELEMENTS, payload);
    }

    public Mqtt5PublishResult publishSetElement(String id, String payload){
        String topic = TOPIC_PUBLISH_SET_ELEMENT +
                "/" + id;
        return publish(topic, payload);
    }

    public Mqtt5PublishResult publishSetElements(String payload){
        return publish(TOPIC_PUBLISH_SET_ELEMENTS, payload);
    }

    /**
     * Takes the topic ID from element.getId() and builds the body with Element.toPayload. It then
     * publishes through the same path as the string variant.
     */
    public Mqtt5PublishResult publishSetElement(Element element){
        String topic = TOPIC_PUBLISH_SET_ELEMENT +
                "/" + element.getId();
        String payload = Element.toPayload(element);
        return publish(topic, payload);
    }

    public Mqtt5PublishResult publishSetElements(ArrayList<Element> elements){
        String payload = Element.toPayload(elements);
        return publish(TOPIC_PUBLISH_SET_ELEMENTS, payload);
    }

    /**
     * Uses String.replace, which is literal and not a regex, and replaces every occurrence.
     * installationID, username and clientID must be non-null, because replace throws
     * NullPointerException on a null replacement even when the placeholder is absent.
     */
    public String populateTopic(String topic){
        topic = topic.replace(INSTALLATION_ID_PLACEHOLDER, this.installationID);
        topic = topic.replace(USERNAME_PLACEHOLDER, this.username);
        topic = topic.replace(CLIENT_ID_PLACEHOLDER, this.clientID);
        return topic;
    }

}

package eu.evmenia.visionlibrary.mqttlibrary;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import java9.util.stream.Collectors;
import java9.util.stream.StreamSupport;

/**
 * Receives every incoming publish on one client and dispatches it to each callback whose
 * subscription filter matches the topic.
 */
class SubscribeThread extends Thread {
    private static final String LOG_TAG = "SUBSCRIBE_THREAD";
    private Mqtt5BlockingClient mqtt5BlockingClient = null;
    private ConcurrentHashMap<String, SubscribeCallback> subscribeCallbackMap = new ConcurrentHashMap<>();

    // Constructor
    public SubscribeThread(Mqtt5BlockingClient mqtt5BlockingClient) {
        this.mqtt5BlockingClient = mqtt5BlockingClient;
    }

    // Run
    @Override
    public void run() {
        // All publishes are received here and matched locally against the callback map. The
        // try-with-resources closes the publishes stream whenever the loop ends or throws.
        try (Mqtt5BlockingClient.Mqtt5Publishes publishes = mqtt5BlockingClient.publishes(MqttGlobalPublishFilter.ALL)) {
            while (!Thread.currentThread().isInterrupted()) {
                // Log
                Logger.log(LOG_TAG, "received subscribe");

                // Get subscribe publish
                Mqtt5Publish subscribePublish = publishes.receive();

                // Log
                Logger.log(LOG_TAG, "topic: " + subscribePublish.getTopic());
                Logger.log(LOG_TAG, "payload: " + new String(subscribePublish.getPayloadAsBytes(), StandardCharsets.UTF_8));

                // Handle each matching subscription
                // List subscriptions that matches the subscribe topic
                Set<String> subscribedTopicSet = StreamSupport.stream(subscribeCallbackMap.keySet()).filter(subscribedTopic -> matches(subscribePublish.getTopic().toString(), subscribedTopic)).collect(Collectors.toSet());
                for (String subscribedTopic : subscribedTopicSet) {
                    // Get subscribe callback
                    SubscribeCallback subscribeCallback = subscribeCallbackMap.get(subscribedTopic);

                    // A callback removed after the topics were listed gives null.
                    if (subscribeCallback != null) {
                        // Send to callback
                        subscribeCallback.subscribeCallback(subscribePublish, subscribePublish.getTopic().toString(), new String(subscribePublish.getPayloadAsBytes(), StandardCharsets.UTF_8));

                        // Log
                        Logger.log(LOG_TAG, "subscribe callback for: " + subscribedTopic);
                    }
                }
            }
        } catch (Exception e) {
            // Stack trace
            e.printStackTrace();

            // Log
            Logger.log(LOG_TAG, "ERROR: " + e.getMessage());
        }
    }

    // Matches
    private boolean matches(String topic, String subscribe) {
        // Split topic and subscribe into segments
        String[] topicArray = topic.split("/");
        String[] subscribeArray = subscribe.split("/");

        // Compare topic and subscribe
        for (int i = 0; i < topicArray.length; i++) {
            // The subscription has fewer levels than the topic and no "#" came first, so "a" does
            // not match "a/b".
            if (subscribeArray.length <= i) {
                // Topic is larger than subscribe and no match found, immediately return false
                return false;
            } else {
                // Check each segment of subscribe
                if (subscribeArray[i].contentEquals("#")) {
                    // # always matches
                    return true;
                } else if (subscribeArray[i].contains("+") || subscribeArray[i].contentEquals(topicArray[i])) {
                    // PLUS satisfied, and normal match, keep checking next segment
                    continue;
                } else {
                    // This segment does not match, return false
                    return false;
                }
            }
        }

        // All topic segments match; a longer subscription matches only through a "#" next, so
        // "a/b" does not match "a" but "a/#" does.
        return subscribeArray.length == topicArray.length || subscribeArray[topicArray.length].contentEquals("#");
    }

    // Add callback for subscription
    public void addSubscribeCallback(String subscribe, SubscribeCallback subscribeCallback) {
        // Add callback for subscription
        subscribeCallbackMap.put(subscribe, subscribeCallback);
    }

    // Remove callback for subscription
    public void removeSubscribeCallback(String subscribe) {
        // Remove callback for subscription
        subscribeCallbackMap.remove(subscribe);
    }

    // Clear callback for subscription
    public void clearSubscribeCallback() {
        // Clear callback for subscription
        subscribeCallbackMap.clear();
    }
}

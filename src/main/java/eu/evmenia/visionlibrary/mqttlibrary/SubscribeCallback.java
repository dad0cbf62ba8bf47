/*
 * Callback type registered for each topic through MqttLib.subscribe to receive incoming MQTT 5
 * publishes.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

public interface SubscribeCallback {
    void subscribeCallback(
            Mqtt5Publish publishedMessage,
            String echoTopic,
            String echoPayload);
}

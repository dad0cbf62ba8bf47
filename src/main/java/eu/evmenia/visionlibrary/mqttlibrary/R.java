package eu.evmenia.visionlibrary.mqttlibrary;

public final class R {

    private R() {

    }

}

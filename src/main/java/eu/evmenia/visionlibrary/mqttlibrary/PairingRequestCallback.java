/*
 * Receives the raw reply string together with the pairings parsed from it.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

import java.util.ArrayList;

public interface PairingRequestCallback {
    void pairingRequestCallback(String unparsedPairings, ArrayList<Pairing> pairings);
}

package eu.evmenia.visionlibrary.mqttlibrary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One KIQ controller paired with the companion app: where it is reached and the credentials of
 * its MQTT broker. The pairing service replies with a JSON array of these.
 */
public class Pairing {
    private static final String JSON_HOST = "host";
    private static final String JSON_IP = "ip";
    private static final String JSON_PORT = "port";
    private static final String JSON_USERNAME = "username";
    private static final String JSON_PASSWORD = "password";
    private static final String JSON_INSTALLATION_ID = "installationID";
    private static final String JSON_NAME = "name";
    private static final String JSON_TYPE = "type";

    private String host = null;
    private String ip = null;
    private int port = 0;
    private String username = null;
    private String password = null;
    private String installationID = null;
    private String name = null;
    private String type = null;

    public Pairing(String host, String ip, int port, String username, String password, String installationID, String name, String type) {
        this.host = host;
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.installationID = installationID;
        this.name = name;
        this.type = type;
    }

    /**
     * Missing fields stay null (port 0). A text that is no JSON array gives null.
     */
    public static ArrayList<Pairing> parseJson(String jsonString) {
        ArrayList<Pairing> pairings = null;
        try {
            JSONArray rootArray = new JSONArray(jsonString);
            pairings = new ArrayList<Pairing>();
            for (int i = 0; i < rootArray.length(); i++) {
                JSONObject pairingObject = rootArray.getJSONObject(i);
                pairings.add(new Pairing(pairingObject.optString(JSON_HOST, null), pairingObject.optString(JSON_IP, null),
                        pairingObject.optInt(JSON_PORT), pairingObject.optString(JSON_USERNAME, null),
                        pairingObject.optString(JSON_PASSWORD, null), pairingObject.optString(JSON_INSTALLATION_ID, null),
                        pairingObject.optString(JSON_NAME, null), pairingObject.optString(JSON_TYPE, null)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            pairings = null;
        }
        return pairings;
    }

    public String getHost() {
        return host;
    }

    public String getIP() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getInstallationID() {
        return installationID;
    }

    public String getName() {
        return name;
    }
}

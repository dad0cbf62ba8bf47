/*
 * Holds one camera's connection and display settings as stored in a CameraUnit row, and turns them
 * into a request URL. The two full constructors resolve the host into parsedIP at once through
 * parseIP. The empty constructor and setIP leave parsedIP as it was, so after setting or changing
 * the IP, parseIP must run before generateRequestURL. DatabaseHandler builds these objects from
 * cursor rows and reads them back through the getters when inserting.
 */
package eu.evmenia.ipcamviewer.db;

import android.net.Uri;

import eu.evmenia.ipcamviewer.utils.Utils;

public class CameraUnitDB {
    /**
     * Video protocol codes stored in cu_videoProtocol; 0 is also that column's default in
     * DatabaseHandler.
     */
    public static final int CAMERA_VIDEO_PROTOCOL_SINGLE_IMAGE = 0;
    public static final int CAMERA_VIDEO_PROTOCOL_STREAMING = 1;

    /**
     * Marks an object not yet inserted; the database assigns the real key, and addCameraUnit does
     * not write it back into the object.
     */
    public static final int CAMERA_NO_PRIMARYKEY = -1;
    /**
     * swapPosition in DatabaseHandler parks a row at this value for a moment while two positions
     * are exchanged.
     */
    public static final int CAMERA_NO_POSITION = -1;
    public static final int CAMERA_NO_FRAMEDELAY = 0;
    public static final int CAMERA_DISABLED_OVERLAY = 0;
    /**
     * Scheme prefixes chosen by generateRequestURL from the transport protocol and the ssl flag.
     */
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    public static final String RTSP_PREFIX = "rtsp://";
    public static final String RTSPS_PREFIX = "rtsps://";
    public static final int CAMERA_OVERLAY_FISHEYE = 1;

    /**
     * Transport protocol codes stored in cu_transportProtocol; 0 is that column's default.
     */
    public static final int CAMERA_TRANSPORT_PROTOCOL_HTTP = 0;
    public static final int CAMERA_TRANSPORT_PROTOCOL_RTSP = 1;

    // Overlays
    public static final int CAMERA_OVERLAY_ZOOM = 2;

    private int primaryKey;
    private String name;
    private String ip;
    private int port;
    private String path;
    private String username;
    private String password;
    private int transportProtocol;
    private int videoProtocol;
    private boolean ssl;
    private int position;
    private int frameDelay;
    private int overlay;

    /**
     * The ip after Utils.replaceHostnameWithIP; generateRequestURL builds the host part from this,
     * not from ip.
     */
    private String parsedIP;

    /**
     * Starts as an unsaved camera with port -1 and no parsed host; parseIP is not called because
     * ip is null here.
     */
    public CameraUnitDB() {
        this.primaryKey = CAMERA_NO_PRIMARYKEY;
        this.name = null;
        this.ip = null;
        this.port = -1;
        this.path = null;
        this.username = null;
        this.password = null;
        this.transportProtocol = CAMERA_TRANSPORT_PROTOCOL_HTTP;
        this.videoProtocol = CAMERA_VIDEO_PROTOCOL_SINGLE_IMAGE;
        this.ssl = false;
        this.position = CAMERA_NO_POSITION;
        this.frameDelay = CAMERA_NO_FRAMEDELAY;
        this.overlay = CAMERA_DISABLED_OVERLAY;
        this.parsedIP = null;
    }

    /**
     * Used for new cameras, so the key stays CAMERA_NO_PRIMARYKEY until the database assigns one.
     */
    public CameraUnitDB(String name, String ip, int port, String path, String username, String password, int transportProtocol, int videoProtocol, boolean ssl, int position, int frameDelay, int overlay) {
        this.primaryKey = CAMERA_NO_PRIMARYKEY;
        this.parsedIP = null;
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.path = path;
        this.username = username;
        this.password = password;
        this.transportProtocol = transportProtocol;
        this.videoProtocol = videoProtocol;
        this.ssl = ssl;
        this.position = position;
        this.frameDelay = frameDelay;
        this.overlay = overlay;
        parseIP();
    }

    /**
     * Used when rebuilding a stored row, with the key read from the database.
     */
    public CameraUnitDB(int primaryKey, String name, String ip, int port, String path, String username, String password, int transportProtocol, int videoProtocol, boolean ssl, int position, int frameDelay, int overlay) {
        this.parsedIP = null;
        this.primaryKey = primaryKey;
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.path = path;
        this.username = username;
        this.password = password;
        this.transportProtocol = transportProtocol;
        this.videoProtocol = videoProtocol;
        this.ssl = ssl;
        this.position = position;
        this.frameDelay = frameDelay;
        this.overlay = overlay;
        parseIP();
    }

    // Getters
    public int getPrimaryKey() {
        return primaryKey;
    }
    public String getName() {
        return name;
    }
    public String getIP() {
        return ip;
    }
    public int getPort() {
        return port;
    }
    public String getPath() {
        return path;
    }
    public String getUsername() {
        return username;
    }
    public String getPassword() {
        return password;
    }
    public int getTransportProtocol() {return transportProtocol;}
    public int getVideoProtocol() {
        return videoProtocol;
    }
    public boolean isSSL() {
        return ssl;
    }
    public int getPosition() {
        return position;
    }
    public int getFrameDelay() { return frameDelay; }
    public int getOverlay() { return overlay; }
    // Setters
    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
    }
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Leaves parsedIP untouched; call parseIP afterwards so generateRequestURL sees the new host.
     */
    public void setIP(String ip) {
        this.ip = ip;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public void setTransportProtocol(int transportProtocol) {this.transportProtocol = transportProtocol;}
    public void setVideoProtocol(int videoProtocol) {
        this.videoProtocol = videoProtocol;
    }
    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setFrameDelay(int frameDelay) { this.frameDelay = frameDelay; }
    public void setOverlay(int overlay) { this.overlay = overlay; }
    /**
     * Refreshes parsedIP from the current ip.
     */
    public void parseIP() {
        parsedIP = Utils.replaceHostnameWithIP(ip);
    }

    public String generateRequestURL() {
        String prefix = null;
        if(transportProtocol == CAMERA_TRANSPORT_PROTOCOL_HTTP) {
            prefix = (ssl ? HTTPS_PREFIX : HTTP_PREFIX);
        } else if(transportProtocol == CAMERA_TRANSPORT_PROTOCOL_RTSP) {
            prefix = (ssl ? RTSPS_PREFIX : RTSP_PREFIX);
        }

        // Append user:pass@ if both of them are not empty
        if(username != null && username.length() != 0) {
            if(password != null && password.length() != 0) {
                // Uri.encode escapes characters such as ':' and '@' that would otherwise split the
                // credentials from the host.
                prefix += Uri.encode(username) + ":" + Uri.encode(password) + "@";
            } // End if(password...)
        } // End if(username...)

        // A single leading slash is dropped because one is already placed after the port;
        // "video.cgi" and "/video.cgi" give the same URL.
        return prefix + parsedIP + ":" + port + "/" + (path.startsWith("/") ? path.replaceFirst("/","") : path); // Replace first occurence of '/' if it exists
    }
}

/*
 * Holds one camera's saved settings and builds the address used to reach it. ip is the address as
 * entered, and host is the value resolveHost derives from it. getUrl combines the scheme, optional
 * credentials, host, port and path. The full constructor resolves the host at once, while the
 * no-argument one leaves host null until resolveHost is called.
 */
package app.db;

import ipcam.action.ActionUtils;

public class CameraUnit {


    /**
     * The value -1 marks id, port and position as not yet set; a unit read from the database gets
     * real values through the full constructor.
     */
    public int id = -1, port = -1,
                position = -1,
                frameDelay = 0,
                overlay = 0,
            transportProtocol = 0;
    public String  name = null, ip = null,
                    path = null,
                    username = null, password = null;
    public boolean ssl = false;
    /**
     * Used by getUrl in place of ip, and replaced on every resolveHost call.
     */
    public String host;
    public int videoProtocol = 0;

    public CameraUnit() {
        super();
        host = null;
    }


    /**
     * The argument order matches CameraUnitDatabase.readCameraUnit; swapping two int arguments
     * would still compile but would put the values in the wrong fields.
     */
    public CameraUnit(int id, String name, String ip, int port, String path, String username, String password, int transportProtocol, int videoProtocol, boolean ssl, int position, int frameDelay, int overlay) {
        super();
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.path = path;
        this.username = username;
        this.password = password;
        this.transportProtocol = transportProtocol;
        this.setVideoProtocol(videoProtocol);
        this.ssl = ssl;
        this.position = position;
        this.frameDelay = frameDelay;
        this.overlay = overlay;
        resolveHost();
    }

    public int getTransportProtocol() {
        return this.transportProtocol;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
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

    public boolean isSsl() {
        return ssl;
    }

    public int getPosition() {
        return position;
    }

    public int getFrameDelay() {
        return this.frameDelay;
    }

    public int getOverlay() {
        return this.overlay;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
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

    public void setTransportProtocol(int transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    public void setOverlay(int overlay) {
        this.overlay = overlay;
    }

    /**
     * transportProtocol 0 gives http or https and 1 gives rtsp or rtsps, chosen by ssl. For
     * example, protocol 0, ssl false, user u, password p, port 8080 and path /video yield http,
     * then u:p@, the host, a colon, 8080, and /video.
     */
    public String getUrl() {
        String url = null;
        if( this.transportProtocol == 0 ) {
            if( this.ssl ) url = "https://";
            else url = "http://";
        }
        else if( this.transportProtocol == 1 ) {
            if( this.ssl ) url = "rtsps://";
            else url = "rtsp://";
        }
        // Credentials are added only when both are non-empty, so a username on its own is left
        // out.
        if( this.username != null && this.username.length() != 0 && this.password != null && this.password.length() != 0 ) url += this.username + ":" + this.password + "@";
        url += this.host + ":" + this.port;
        // Exactly one slash separates port and path: a leading slash is removed before one is
        // added, so both /video and video end as /video.
        url += "/" + (this.path.startsWith("/") ? this.path.replaceFirst("/", "") : this.path);
        return url;
    }

    /**
     * Called again by SnapshotView after failed fetches and by FrameLoop before a restart, so host
     * is refreshed between attempts.
     */
    public void resolveHost()
    {
        this.host = ActionUtils.resolveUrlHost(this.ip);
    }

    public int getVideoProtocol() {
        return videoProtocol;
    }

    public void setVideoProtocol(int videoProtocol) {
        this.videoProtocol = videoProtocol;
    }
}

package standins;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the building's MQTT broker (a server): runs Debian's mosquitto with a generated
 * config (allow_anonymous false, a password_file made with mosquitto_passwd for one username and
 * password) and two listeners on free loopback ports: port() takes TLS with the certificate that the
 * app trusts (stubs/assets/cacert.pem, for 127.0.0.1 alone, with its key in stubs/tls), localPort() plain
 * MQTT for clients on the broker's own machine such as the KIQ controller. stop() stops it again.
 */
public class Mosquitto {
	private final String username;
	private final String password;
	private File folder;
	private Process process;
	private int port;
	private int localPort;

	public Mosquitto(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/** Starts the broker and returns once it accepts connections. */
	public Mosquitto start() throws IOException, InterruptedException {
		folder = Files.createTempDirectory("mosquitto").toFile();
		File passwords = new File(folder, "passwd");
		Process passwd = new ProcessBuilder("mosquitto_passwd", "-b", "-c", passwords.getPath(), username, password)
				.redirectErrorStream(true).start();
		passwd.getInputStream().readAllBytes();
		if (passwd.waitFor() != 0)
			throw new IOException("mosquitto_passwd failed");
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ServerSocket local = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
			localPort = local.getLocalPort();
		}
		File config = new File(folder, "mosquitto.conf");
		Files.write(config.toPath(), ("listener " + localPort + " 127.0.0.1\n"
				+ "listener " + port + " 127.0.0.1\n"
				+ "certfile " + new File("stubs/assets/cacert.pem").getAbsolutePath() + "\n"
				+ "keyfile " + new File("stubs/tls/broker-key.pem").getAbsolutePath() + "\n"
				+ "allow_anonymous false\n"
				+ "password_file " + passwords.getPath() + "\n"
				+ "persistence false\n"
				// as root mosquitto would drop to its own user, which can't read the folder
				+ "user " + System.getProperty("user.name") + "\n").getBytes(StandardCharsets.UTF_8));
		process = new ProcessBuilder("mosquitto", "-c", config.getPath())
				.redirectErrorStream(true).redirectOutput(new File(folder, "log")).start();
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort), 200);
				return this;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					stop();
					throw new IOException("mosquitto did not start", e);
				}
				Thread.sleep(50);
			}
		}
	}

	/** The TLS listener. */
	public int port() {
		return port;
	}

	/** The plain listener. */
	public int localPort() {
		return localPort;
	}

	public void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			if (!process.waitFor(5, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor();
			process = null;
		}
		if (folder != null) {
			for (File file : folder.listFiles())
				file.delete();
			folder.delete();
			folder = null;
		}
	}
}

package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for an IP camera (a device): an HTTP server on 127.0.0.1 that serves, at one path, a JPEG
 * it renders itself for every request (a colour from its name and a bar that moves with the frame
 * count), optionally behind basic auth. Anything but that path gives 404.
 */
public class IpCamera {
	private final String name;
	private final int port;
	private final String path;
	private final String credentials;
	private final AtomicInteger frames = new AtomicInteger();
	private HttpServer server;

	/** username and password may be null for a camera without auth. */
	public IpCamera(String name, int port, String path, String username, String password) {
		this.name = name;
		this.port = port;
		this.path = path;
		this.credentials = username == null ? null
				: Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public IpCamera start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Frames served so far. */
	public int frames() {
		return frames.get();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body = new byte[0];
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (!exchange.getRequestURI().getPath().equals(path)) {
			status = 404;
		} else if (credentials != null && !("Basic " + credentials).equals(auth)) {
			status = 401;
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
		} else {
			body = render(frames.incrementAndGet());
			exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private byte[] render(int frame) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(name.hashCode() & 0xFFFFFF));
		graphics.fillRect(0, 0, 320, 240);
		graphics.setColor(Color.WHITE);
		graphics.fillRect((frame * 16) % 320, 200, 16, 40);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}

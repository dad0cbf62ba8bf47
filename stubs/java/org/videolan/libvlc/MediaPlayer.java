// Stand-in for LibVLC's MediaPlayer (the served AAR holds native Android libraries that can't load
// on this JVM): a plain renderer stand-in. play() connects in the background to the media URI's
// host and port (554 for rtsp, 443 for https, else 80); the media becomes Playing if it connects,
// Error if not, and its listener gets the event on the main looper. stop() stops. Called members only.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {

	private static final int CONNECT_TIMEOUT_MS = 1500;

	private final Vout vout = new Vout();
	private Media media;
	private int generation;

	public MediaPlayer(LibVLC libVLC) {
	}

	public IVLCVout getVLCVout() {
		return vout;
	}

	public synchronized void setMedia(Media media) {
		this.media = media;
	}

	/**
	 * Only tries a TCP connection to the host, unlike LibVLC, which opens and decodes the stream.
	 */
	public synchronized void play() {
		final Media playing = media;
		final int run = ++generation;
		if (playing == null)
			return;
		new Thread(() -> {
			int state = IMedia.State.Error;
			String host = playing.uri.getHost();
			int port = playing.uri.getPort();
			if (port < 0)
				port = "rtsp".equals(playing.uri.getScheme()) ? 554 : "https".equals(playing.uri.getScheme()) ? 443 : 80;
			if (host != null) {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
					state = IMedia.State.Playing;
				} catch (Exception e) {
				}
			}
			final int result = state;
			new Handler(Looper.getMainLooper()).post(() -> {
				synchronized (MediaPlayer.this) {
					if (run != generation)
						return;  // stopped or replayed meanwhile
				}
				playing.changeState(result);
			});
		}, "libvlc-stand-in").start();
	}

	public synchronized void stop() {
		generation++;
		if (media != null)
			media.state = IMedia.State.Stopped;
	}

	public void detachViews() {
		vout.textureView = null;
	}

	private static class Vout implements IVLCVout {
		TextureView textureView;
		int width, height;

		@Override
		public void setVideoView(TextureView textureView) {
			this.textureView = textureView;
		}

		/**
		 * Empty here, unlike LibVLC, which attaches its video output to the set view's surface.
		 */
		@Override
		public void attachViews() {
		}

		@Override
		public void setWindowSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}

// Stand-in for LibVLC's Media (the served AAR holds native Android libraries that can't load on
// this JVM): the URI to play, its state, and its listener, which MediaPlayer hands each state
// change it finds as an event on the main looper. Called members only.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {

	final Uri uri;
	private final List<String> options = new ArrayList<>();
	volatile int state = State.Opening;
	private volatile EventListener listener;

	public Media(LibVLC libVLC, Uri uri) {
		this.uri = uri;
	}

	/**
	 * Does nothing here, unlike LibVLC, where it adds hardware decoding options to the media.
	 */
	public void setHWDecoderEnabled(boolean enabled, boolean force) {
	}

	public void addOption(String option) {
		options.add(option);
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	public int getState() {
		return state;
	}

	public void release() {
		listener = null;
	}

	/** Sets the state and hands the listener a StateChanged event; call on the main thread. */
	void changeState(int newState) {
		state = newState;
		EventListener current = listener;
		if (current != null)
			current.onEvent(new Event(Event.StateChanged));
	}
}

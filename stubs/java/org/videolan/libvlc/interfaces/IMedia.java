// Stand-in for LibVLC's IMedia interface (the served AAR holds native Android libraries that can't
// load on this JVM): the media states, the event and its listener. Called members only.
package org.videolan.libvlc.interfaces;

public interface IMedia {

	class State {
		public static final int Opening = 1;
		public static final int Playing = 3;
		public static final int Stopped = 5;
		public static final int Error = 7;
	}

	class Event {
		public static final int StateChanged = 5;

		public final int type;

		public Event(int type) {
			this.type = type;
		}
	}

	interface EventListener {
		void onEvent(Event event);
	}
}

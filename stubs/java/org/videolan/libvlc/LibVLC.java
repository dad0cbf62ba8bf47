// Stand-in for LibVLC's library instance (the served AAR holds native Android libraries that can't
// load on this JVM): part of a plain renderer stand-in. Called members only.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

	/**
	 * Ignores the context and loads nothing, unlike LibVLC, whose constructor creates its native
	 * instance.
	 */
	public LibVLC(Context context) {
	}
}

// Stand-in for LibVLC's video output interface (the served AAR holds native Android libraries that
// can't load on this JVM). Called members only.
package org.videolan.libvlc.interfaces;

import android.view.TextureView;

public interface IVLCVout {

	void setVideoView(TextureView textureView);

	void attachViews();

	void setWindowSize(int width, int height);
}

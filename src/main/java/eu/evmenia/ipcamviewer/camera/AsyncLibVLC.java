/*
 * Attaches a media item to a LibVLC player and starts playback on a background thread, without
 * returning a result.
 */
package eu.evmenia.ipcamviewer.camera;

import android.os.AsyncTask;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class AsyncLibVLC extends AsyncTask<Void, Void, Void> {

    private MediaPlayer mediaPlayer = null;
    private Media media = null;

    public AsyncLibVLC(MediaPlayer mediaPlayer, Media media) {
        this.mediaPlayer = mediaPlayer;
        this.media = media;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The media is set before play so that play starts this item.
        mediaPlayer.setMedia(media);
        mediaPlayer.play();
        return null;
    }
}

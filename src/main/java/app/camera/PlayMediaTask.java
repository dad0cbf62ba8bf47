/*
 * Gives a LibVLC MediaPlayer its Media and starts playback from an AsyncTask background thread
 * instead of the caller's thread; the task returns nothing.
 */
package app.camera;

import android.os.AsyncTask;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayMediaTask extends AsyncTask<Void, Void, Void>
{
	public MediaPlayer player = null;
	public Media media = null;
	
	public PlayMediaTask(MediaPlayer player, Media media)
	{
		this.player = player;
		this.media = media;
	}
	
	@Override
	public Void doInBackground(Void... params) 
	{
		player.setMedia(media);
		player.play();
		
		return null;
	}
}

/*
 * Starts ffmpeg for a camera on a background thread and hands its standard output to the view. The
 * command reads the unit's URL and writes MJPEG at 5 frames per second to stdout. A SnapshotView
 * draws the raw stream and everything is then closed; a StreamView gets it wrapped in an
 * MjpegInputStream.
 */
package app.camera;

import android.os.AsyncTask;

import app.db.CameraUnit;
import eu.evmenia.ipcamviewer.MainActivity;

import java.io.InputStream;

public class StreamReadTask extends AsyncTask<Void, Void, Void> {
	public CameraSurfaceView view = null;
	public CameraUnit cameraUnit = null;
	public Process process = null;
	public InputStream stream = null;
	
	public StreamReadTask(CameraSurfaceView view, CameraUnit cameraUnit)
	{
		this.view = view;
		this.cameraUnit = cameraUnit;
	}
	
	@Override
	public Void doInBackground(Void... params) 
	{
    	String command = "-nostats -loglevel error -y";
    	// Transport protocol 1 adds TCP transport for RTSP.
    	if(cameraUnit.getTransportProtocol() == 1)
    	{
    		command += " -rtsp_transport tcp";
    	}
    	command += " -i " + cameraUnit.getUrl();
    	command += " -r 5 -f mjpeg -";
		// The whole command is split on single spaces, so the ffmpeg path and URL can contain no
		// spaces.
		String[] commandArgs = (MainActivity.ffmpegPath + " " + command).split(" ");
    	
        try
		{
    		process = Runtime.getRuntime().exec(commandArgs);
    		stream = process.getInputStream();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Each step has its own try, so a null or failing step does not skip the rest.
	 */
	public void closeStreams()
    {
    	try{stream.close();}catch(Exception e){}
		try{process.getInputStream().close();}catch(Exception e){}
		try{process.getOutputStream().close();}catch(Exception e){}
		try{process.getErrorStream().close();}catch(Exception e){}
		try{process.destroy();}catch(Exception e){}
		System.gc();
    }

    @Override
    public void onCancelled(Void param)
    {
        closeStreams();
    }
	
	@Override
	public void onPostExecute(Void param) 
	{
        if(view instanceof SnapshotView)
        {
            ((SnapshotView)view).drawStream(stream);
			closeStreams();
		}
		else if(view instanceof StreamView)
		{
			if(stream != null)
				((StreamView)view).startStream(new MjpegInputStream(stream));
			else
                ((StreamView)view).startStream(stream);
		}
    }
}

/*
 * Reads one frame from the loop's stream, which must be an MjpegInputStream, into the view's frame
 * field, printing any exception.
 */
package app.camera;

public class FrameFetcher implements Runnable {
    public final FrameLoop loop;
    public FrameFetcher(FrameLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        try {
            loop.streamView.frame = ((MjpegInputStream) loop.stream).readFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Receives transfer progress: bytes so far, total length, and a completion flag.
 */
package im.tower.plus.android.network.okhttp;

public interface ProgressListener {

    void onProgress(long currentBytes, long contentLength, boolean done);

}

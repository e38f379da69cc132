/*
 * Copies an input stream to an output stream on a background thread and reports progress and the
 * result to a weakly held Callback. StreamHelper.copyStream does the copying and reports bytes
 * read, which publishProgress relays to the UI thread. requestToCancel sets the AtomicBoolean
 * handed to copyStream, so it can be called from any thread. On completion the streams pass to the
 * callback.
 */
package ch.glue.fagime.task;

import android.os.AsyncTask;

import ch.glue.fagime.util.StreamHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamCopyTask extends AsyncTask<Void, Long, StreamHelper.StreamCopyResult> {

  private WeakReference<Callback> callbackRef;
  private InputStream in;
  private OutputStream out;
  private int bufferSize;
  /**
   * Atomic so that a value set from another thread is visible to the worker thread.
   */
  private AtomicBoolean cancelRequested = new AtomicBoolean(false);

  public StreamCopyTask(InputStream in, OutputStream out, int bufferSize, Callback callback) {
    this.in = in;
    this.out = out;
    this.bufferSize = bufferSize;
    this.callbackRef = new WeakReference<>(callback);
  }

  public void requestToCancel() {
    cancelRequested.set(true);
  }

  @Override
  protected StreamHelper.StreamCopyResult doInBackground(Void... voids) {
    return StreamHelper.copyStream(in, out, bufferSize, cancelRequested, new StreamHelper.Callback() {
      @Override public void onStreamCopyUpdate(long bytesRead) {
        publishProgress(bytesRead);
      }
    });
  }

  @Override
  protected void onProgressUpdate(Long... progress) {
    final Callback callback = callbackRef.get();
    if (callback != null) {
      callback.onStreamCopyUpdate(progress[0]);
    }
  }

  @Override
  protected void onPostExecute(StreamHelper.StreamCopyResult streamCopyResult) {
    // If the callback was collected, nobody receives the streams, so they are closed here.
    final Callback callback = callbackRef.get();
    if (callback != null) {
      callback.onStreamCopyDone(in, out, streamCopyResult);
    } else {
      StreamHelper.flushAndClose(in, out);
    }
  }

  public interface Callback {
    void onStreamCopyUpdate(long totalBytesRead);

    void onStreamCopyDone(InputStream in, OutputStream out, StreamHelper.StreamCopyResult result);
  }

}

package ch.glue.fagime.util;

import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.Flushable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A helper class for copying InputStreams to OutputStreams and managing streams
 */
public class StreamHelper
{
    private static final String TAG = "StreamHelper";

    // static access only
    private StreamHelper()
    {
    }

    /**
     * Simple callback listener for receiving the total number of bytes copied from the input stream to the output
     * stream via {@link #copyStream}.
     */
    public interface Callback
    {
        /**
         * Called after each chunk of bytes from the input stream has been copied to the output stream
         *
         * @param sumBytesRead the sum of all bytes copied
         */
        void onStreamCopyUpdate(long sumBytesRead);
    }

    /**
     * The result of a {@link #copyStream} call
     */
    public static class StreamCopyResult
    {
        // true if copy was successful
        private boolean successful;
        // the exception if an exception was thrown during copy, or null if no exception occurred
        private Throwable throwable;
        // the total number of bytes that have been copied
        private long copyCount;

        /**
         * Create a new StreamCopyResult object
         *
         * @param successful true if the copy of the data was successful
         * @param throwable  the throwable that was thrown during copy, or null if none was thrown
         * @param copyCount  the number of bytes that have been copied
         */
        public StreamCopyResult(boolean successful, Throwable throwable, long copyCount)
        {
            this.successful = successful;
            this.throwable = throwable;
            this.copyCount = copyCount;
        }

        /**
         * Returns true if the result was successful, false otherwise
         */
        public boolean isSuccessful()
        {
            return successful;
        }

        /**
         * Returns true if the result was neither successful nor did a throwable occur, that is if the stream copy was
         * canceled
         */
        public boolean isCanceled()
        {
            return !successful && throwable == null;
        }

        /**
         * Returns true if the result was not successful and a throwable occurred, that is if the stream copy failed
         */
        public boolean isFailed()
        {
            return !successful && throwable != null;
        }

        /**
         * The throwable that occurred, null if none occurred
         */
        public Throwable getThrowable()
        {
            return throwable;
        }

        /**
         * Returns the total number of bytes that have been copied
         */
        public long getCopyCount()
        {
            return copyCount;
        }

        @Override
        public String toString()
        {
            return "StreamCopyResult{" +
                    "successful=" + successful +
                    ", throwable=" + throwable +
                    ", copyCount=" + copyCount +
                    '}';
        }
    }

    /**
     * Copy an InputStream to an OutputStream and handle exceptions
     *
     * @param inStream   input stream, supplying data, not null
     * @param outStream  output stream, receiving data, not null
     * @param bufferSize buffer size, must be greater than zero, used for the size of the byte array
     * @param cancelled  an AtomicBoolean which may be used to stop stream copy - usually set to false, may be set to
     *                   true to stop copy and cause an unsuccessful result; may be null
     * @param callback   callback listener, receiving updates on the number of bytes copied, may be null
     * @return result of stream copy
     * @throws IllegalArgumentException if buffer size is not positive
     */
    @NonNull
    public static StreamCopyResult copyStream(@NonNull InputStream inStream, @NonNull OutputStream outStream, int bufferSize, AtomicBoolean cancelled, Callback callback) throws IllegalArgumentException
    {
        // Checked before the array is allocated, so new byte[0] is never passed on.
        if (bufferSize <= 0)
        {
            throw new IllegalArgumentException("Invalid buffer size: " + bufferSize + " (must be positive)");
        }
        return copyStream(inStream, outStream, new byte[bufferSize], cancelled, callback);
    }

    /**
     * Copy an InputStream to an OutputStream and handle exceptions
     *
     * @param inStream       input stream, supplying data, not null
     * @param outStream      output stream, receiving data, not null
     * @param buffer         buffer used for copying, not null, size must be greater than 0
     * @param cancelled an AtomicBoolean which may be used to stop stream copy - usually set to false, may be set to
     *                       true to stop copy and cause an unsuccessful result; may be null
     * @param callback       callback listener, receiving updates on the number of bytes copied, may be null
     * @return result of stream copy
     * @throws NullPointerException     if a buffer is not provided
     * @throws IllegalArgumentException if the buffer is empty
     */
    @NonNull
    public static StreamCopyResult copyStream(@NonNull InputStream inStream, @NonNull OutputStream outStream, @NonNull byte[] buffer, AtomicBoolean cancelled, Callback callback) throws NullPointerException, IllegalArgumentException
    {
        // @NonNull is not enforced at runtime, so the check is done explicitly.
        if (buffer == null)
        {
            throw new NullPointerException("Buffer is null");
        }
        // A zero-length buffer would make read return 0 forever and the loop would never end.
        if (buffer.length <= 0)
        {
            throw new IllegalArgumentException("Invalid buffer size: " + buffer.length + " (must be positive)");
        }
        int read;
        long totalRead = 0L;
        try
        {
            // true if cancelled state was seen before the next read, false if stream copy was completed
            boolean cancelledState;
            // The cancel flag is read before every read, so cancelling takes effect between chunks
            // and not during a blocking read. A chunk that has been read is always written. The
            // loop ends when read returns -1.
            while (!(cancelledState = cancelled != null && cancelled.get()) && (read = inStream.read(buffer)) >= 0)
            {
                // Bytes are counted before they are written. If the write fails, the count in the
                // failed result includes that chunk.
                totalRead += read;
                outStream.write(buffer, 0, read);
                if (callback != null)
                {
                    callback.onStreamCopyUpdate(totalRead);
                }
            }
            // cancelledState is false only when end of stream was reached.
            return new StreamCopyResult(!cancelledState, null, totalRead);
        }
        catch (Throwable ex)
        {
            return new StreamCopyResult(false, ex, totalRead);
        }
    }

    /**
     * This method flushes and closes the given objects. All objects that are instances of Flushable are flushed, all
     * objects that are instances of Closeable are closed. All occurring exceptions are ignored. Null parameters are
     * ignored.
     *
     * @param objects the objects flush and close
     */
    public static void flushAndClose(Object... objects)
    {
        // Each object is flushed before it is closed, and exceptions are ignored so one failure
        // does not stop the rest. Null elements fail instanceof and are skipped.
        if (objects != null)
        {
            for (Object obj : objects)
            {
                if (obj instanceof Flushable)
                {
                    try
                    {
                        ((Flushable) obj).flush();
                    }
                    catch (Exception ignore)
                    {
                    }
                }
                if (obj instanceof Closeable)
                {
                    try
                    {
                        ((Closeable) obj).close();
                    }
                    catch (Exception ignore)
                    {
                    }
                }
            }
        }
    }
}

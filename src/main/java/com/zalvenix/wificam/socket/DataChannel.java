package com.zalvenix.wificam.socket;

import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes a file to output in 1 KB chunks on a static single worker, and reports start, progress,
 * end or error through listener.
 */
public class DataChannel {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected EventListener listener;

    protected InputStream input;
    protected OutputStream output;
    protected volatile boolean transmitting;
    protected final Object lock = new Object();
    protected int bytesSent;

    private void sendFile(String filename){
        // The file is closed when a write fails as well.
        try (FileInputStream fileInputStream = new FileInputStream(filename)) {
            int percent = 0;
            int lastPercent = 0;
            int sizeTotal = 0;
            byte[] bytes = new byte[1024];
            File file = new File(filename);
            // Holds the file length in bytes, cast to int.
            int totalBytes = (int)file.length();
            Message message = new Message();
            message.arg1 = totalBytes;
            bytesSent = sizeTotal;
            Log.i("DataChannel", "txStream: start");
            listener.onEvent(768, filename);
            while (transmitting) {
                int n = fileInputStream.read(bytes);
                // An empty file breaks here before the division below.
                if (n <= 0)
                    break;
                output.write(bytes, 0, n);
                bytesSent = sizeTotal += n;
                message.arg2 = sizeTotal;
                // The long math keeps sizeTotal * 100 from overflowing. For example, 5120 of
                // 102400 bytes gives 5. Event 769 fires only when a whole point is gained.
                percent = (int)(sizeTotal * 100L / totalBytes);
                if (percent - lastPercent >= 1) {
                    lastPercent = percent;
                    listener.onEvent(769, message);
                }
            }
            fileInputStream.close();
            // If the flag is still true, the end of file was reached, and it is cleared so that a
            // later stopTransfer does not wait. If false, stopTransfer cleared it and is waiting to
            // be woken.
            synchronized (lock) {
                if (transmitting) {
                    transmitting = false;
                    listener.onEvent(770, filename);
                } else {
                    lock.notify();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed send has ended as well: a waiting stopTransfer is woken, and a later one
            // does not wait.
            synchronized (lock) {
                transmitting = false;
                lock.notify();
            }
            listener.onEvent(771, e.toString());
        }
        Log.i("DataChannel", "txStream: finish");
    }

    /**
     * Stops the loop and waits for sendFile to notify, if a send is under way, then reports and
     * returns the bytes written so far.
     */
    public int stopTransfer(){
        synchronized (lock) {
            if (transmitting) {
                transmitting = false;
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        listener.onEvent(772, bytesSent);
        return bytesSent;
    }

    public DataChannel setStreams(InputStream in, OutputStream os) {
        this.input = in;
        this.output = os;
        return this;
    }

    public void sendFileAsync(final String filename) {
        // Set before queueing, so the loop starts in the sending state.
        transmitting = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendFile(filename);
            }
        });
    }

}

/*
 * Sends camera commands over a shared command link and uploads files over a shared data link,
 * queueing each command and transfer step on one static worker thread so they run one at a time in
 * call order. The two links are static and shared by every instance, while the ready flags and the
 * protocol and channel references belong to each instance. Each command first calls
 * ensureTcpReady, which connects the command link on first use. Uploads also call ensureDataReady,
 * which announces the data connection over the command link and then connects the data link. An
 * upload runs putFile, then startPut, then finishPut, which share putFilePath.
 */
package com.zalvenix.wificam.socket;

import android.util.Log;

import com.zalvenix.wificam.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraManager {
    /**
     * Static, so tasks from all instances share one queue; a slow task such as the MD5 of a large
     * file delays every later command.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set once the command link connects and cmdProtocol points at it; cleared by reset so the
     * next command connects again.
     */
    private boolean protocolReady;
    /**
     * The same for the data link and dataChannel; only putFile sets it.
     */
    private boolean dataReady;
    private String wifiIpAddr;
    /**
     * Path announced by the last putFile; startPut sends this file and finishPut reports it. While
     * null, finishPut does nothing.
     */
    private String putFilePath;

    /**
     * Created by the first constructor and shared by every instance after that.
     */
    private static TcpChannel tcpLink;
    private static UdpChannel udpLink;
    private CmdProtocol cmdProtocol;
    private DataChannel dataChannel;

    public CameraManager() {
        if (tcpLink == null) {
            tcpLink = new TcpChannel();
        }

        if (udpLink == null) {
            udpLink = new UdpChannel();
        }

        // Every new instance resets the shared links to the camera's address. port1 goes to the TCP
        // link and port2 to the UDP link.
        setServerAddress(AppConfig.cameraIp, 7878, 8787);
    }

    /**
     * Returns the MD5 as 32 lower-case hex digits, or an empty string if the file can't be opened
     * or read, since md5 is replaced only after the whole file is digested.
     */
    private String fileMd5(String path) {
        File file = new File(path);
        String md5 = "";
        // The stream is closed on a read error as well.
        try (FileInputStream in = new FileInputStream(file)) {
            int size = 0;
            byte[] buffer = new byte[4096];

            // 获取文件的MD5
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            while ((size = in.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, size);
            }
            byte[] resultByte = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for(byte result : resultByte) {
                // & 0xff turns the signed byte into 0..255, so -1 prints as ff and 10 as 0a.
                sb.append(String.format("%02x", result & 0xff));
            }
            md5 = sb.toString();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    // Connects the command link once and uses it as the command protocol
    private boolean ensureTcpReady(){
        if (!protocolReady) {
            // On failure this returns false and leaves the flag false, so the next command tries
            // again. On success the assignment makes cmdProtocol non-null, so the && goes on to
            // set the flag and yield true.
            return tcpLink.connect() ? (cmdProtocol = tcpLink) != null && (protocolReady = true) : false;
        }
        return true;
    }

    // Announces the data connection and connects the data link once
    private boolean ensureDataReady(){
        if (!dataReady) {
            // Needs cmdProtocol, so it is reached only after ensureTcpReady succeeded. Its outcome
            // is not checked, and it is sent again on each attempt until the data link connects.
            cmdProtocol.connect("TCP", wifiIpAddr);
            return udpLink.connect() ? (dataChannel = udpLink) != null && (dataReady = true) : false;
        }
        return true;
    }

    /**
     * Both links report through one listener, which replaces the one on the shared links for every
     * instance.
     */
    public CameraManager setListener(EventListener listener) {
        tcpLink.setListener(listener);
        udpLink.setListener(listener);
        return this;
    }

    public CameraManager setWifiIpAddr(String wifiIpAddr) {
        Log.i("CmdSocketClient", "setWifiIpAddr: " + wifiIpAddr);
        this.wifiIpAddr = wifiIpAddr;
        return this;
    }

    /**
     * Runs on the caller's thread and changes the shared links for all instances.
     */
    public CameraManager setServerAddress(String host, int port1, int port2) {
        tcpLink.setServerAddress(host, port1);
        udpLink.setServerAddress(host, port2);
        return this;
    }
    /**
     * Runs on the caller's thread, not the queue, and closes no link; stop calls it on the queue
     * after closing both.
     */
    public void reset() {
        protocolReady = false;
        dataReady = false;
        putFilePath = null;
    }

    // Connects the command link; the camera greets the new session
    public void start() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ensureTcpReady();
            }
        });
    }

    // Closes both links; the next command connects again
    public void stop() {
        // Queued like the commands, so commands queued before it still run first.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                tcpLink.close();
                udpLink.close();
                reset();
            }
        });
    }

    // Closes both shared links at once; the next connect opens them again
    public static void closeLinks() {
        if (tcpLink != null) {
            tcpLink.close();
        }
        if (udpLink != null) {
            udpLink.close();
        }
    }

    /**
     * Dropped without notice when the command link can't connect; the same holds for each queued
     * command below.
     */
    public void sendCommandWithInt(final String cmd, final int param) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.sendCommandWithInt(cmd, param);
                }
            }
        });
    }

    public void sendCommandWithString(final String cmd, final String param) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.sendCommandWithString(cmd, param);
                }
            }
        });
    }

    public void startStream() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.startStream();
                }
            }
        });
    }

    public void stopStream() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.stopStream();
                }
            }
        });
    }

    public void getStatus() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.getStatus();
                }
            }
        });
    }

    public void requestInfo() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.requestInfo();
                }
            }
        });
    }

    public void requestUpdate() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.requestUpdate();
                }
            }
        });
    }

    public void getFile(final String name) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.getFile(name);
                }
            }
        });
    }

    public void deleteFile(final String name) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.deleteFile(name);
                }
            }
        });
    }

    public void putFile(final String filename, final String remoteName) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The data link is tried only after the command link is ready, through the &&
                // short-circuit.
                if (ensureTcpReady() && ensureDataReady()) {
                    File file = new File(filename);
                    putFilePath = filename;
                    // file.length() is 0 for a missing file, and fileMd5 then gives an empty
                    // string; the whole file is read for the MD5 before the command goes out.
                    cmdProtocol.putFile(remoteName, fileMd5(filename), file.length());
                }
            }
        });
    }

    public void takePhoto() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.takePhoto();
                }
            }
        });
    }

    public void startRecording() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.startRecording();
                }
            }
        });
    }

    public void stopRecording() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.stopRecording();
                }
            }
        });
    }

    public void setMode(final String type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.setMode(type);
                }
            }
        });
    }

    public void setFormat(final String type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.setFormat(type);
                }
            }
        });
    }

    public void pauseStream() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.pauseStream();
                }
            }
        });
    }

    public void resumeStream() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.resumeStream();
                }
            }
        });
    }

    public void renameFile(final String name) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.renameFile(name);
                }
            }
        });
    }

    public void clearFiles() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady()) {
                    cmdProtocol.clearFiles();
                }
            }
        });
    }

    public void sendCommand(String cmd) {
        sendCommandWithString(cmd, null);
    }

    /**
     * The URL travels as the string parameter of the raw command.
     */
    public void sendRawCommand(String url) {
        sendCommandWithString("raw", url);
    }

    // "total" or "free" space of the SD card
    public void querySpace(String type) {
        sendCommandWithString("get_space", type);
    }

    public void queryDisk(String drive) {
        sendCommandWithString("get_disk", drive);
    }

    // Where the camera finds the uploaded files; it checks them and answers with the result
    public void setSavePath(String path) {
        sendCommandWithString("save_path", path);
    }

    // Uploads a local file to the camera under remoteName
    public void upload(String filename, String remoteName) {
        // startPut is queued behind putFile's task, so it sees the path putFile recorded; if
        // putFile couldn't connect, startPut does nothing unless an earlier upload left
        // dataChannel set.
        putFile(filename, remoteName);
        startPut();
    }

    /**
     * Checks only dataChannel, not the ready flags. sendFileAsync hands the send to the data
     * channel's own thread and returns, so this queue stays free for finishPut.
     */
    public void startPut() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (dataChannel != null) {
                    Log.i("CmdSocketClient", "run: mPutFilePath = " + putFilePath);
                    dataChannel.sendFileAsync(putFilePath);
                }
            }
        });
    }

    // Stops the running transfer and reports how many bytes were sent
    public void finishPut() {
        // stopTransfer blocks this queue until a running send loop has stopped, so the count is
        // final; with no data channel 0 is reported. putFilePath is kept, so a second call reports
        // again.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ensureTcpReady() && putFilePath != null) {
                    int bytesSent = dataChannel != null ? dataChannel.stopTransfer() : 0;
                    cmdProtocol.finishPut(putFilePath, bytesSent);
                }
            }
        });
    }
}

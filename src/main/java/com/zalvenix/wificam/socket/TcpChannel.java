/*
 * setServerAddress must come before connect, which drops any older socket, opens a new one with a
 * three-second timeout, and starts a reader thread bound to that socket. Commands pass through two
 * send overloads: the varargs one builds the JSON, and the synchronized one writes it as a line
 * and flushes. connect, close and the synchronized send share socket and writer under the object's
 * lock, so a command can't be written while the link is being replaced. Each CmdProtocol method
 * maps to one command name, and writes are silently dropped while no link is open.
 */
package com.zalvenix.wificam.socket;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The command link to the camera. Every message is one line of JSON: the app sends
 * {"cmd":name,"param":value,...} and the camera answers, or tells of a change, with
 * {"event":id,"value":value}. A reader thread hands each event to the listener; a value that is a
 * JSON object or array reaches it as its text.
 */
public class TcpChannel implements CmdProtocol {
    private String host;
    private int port;
    /**
     * Read by the reader thread on every line, so a listener set later takes effect from the next
     * event.
     */
    private EventListener listener;
    /**
     * socket and writer are non-null only between a successful connect and the next close.
     */
    private Socket socket;
    private Writer writer;

    public TcpChannel setListener(EventListener listener) {
        this.listener = listener;
        return this;
    }

    public void setServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Drops any earlier connection, then connects and starts reading the camera's events.
     */
    public synchronized boolean connect() {
        // Closing the old socket makes its reader thread's readLine fail, so that thread ends
        // instead of reading alongside the new one.
        close();
        try {
            // Kept in a local so the reader thread stays on the socket it was started for even
            // after a reconnect replaces the field.
            final Socket link = new Socket();
            // Fails after 3000 ms; the fields then stay null from close(), so send drops commands
            // until a later connect succeeds.
            link.connect(new InetSocketAddress(host, port), 3000);
            socket = link;
            writer = new OutputStreamWriter(link.getOutputStream(), "UTF-8");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readEvents(link);
                }
            }, "TcpChannel").start();
            return true;
        } catch (IOException e) {
            Log.i("TcpChannel", "connect: " + e);
            return false;
        }
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null writer makes send return without writing.
            socket = null;
            writer = null;
        }
    }

    // Runs until the link closes; a line that can't be read is skipped
    private void readEvents(Socket link) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
            String line;
            // readLine returns null at the end of the stream, which ends the thread quietly.
            while ((line = reader.readLine()) != null) {
                try {
                    JSONObject message = new JSONObject(line);
                    // opt gives null when "value" is absent.
                    Object value = message.opt("value");
                    // For example, {"event":5,"value":{"a":1}} reaches the listener as 5 and the
                    // string {"a":1}. JSON null becomes Java null, and numbers, strings and
                    // booleans pass through as org.json parsed them.
                    if (value instanceof JSONObject || value instanceof JSONArray) {
                        value = value.toString();
                    } else if (value == JSONObject.NULL) {
                        value = null;
                    }
                    if (listener != null) {
                        // getInt throws when "event" is missing or not a number; the catch logs
                        // that line, and reading goes on with the next.
                        listener.onEvent(message.getInt("event"), value);
                    }
                } catch (Exception e) {
                    Log.i("TcpChannel", "event " + line + ": " + e);
                }
            }
        } catch (IOException e) {
            // Also reached when close() shuts the socket under a blocked readLine.
            Log.i("TcpChannel", "link closed: " + e);
        }
    }

    /**
     * The lock keeps lines from two threads from interleaving and keeps writes off a writer that
     * connect or close is replacing.
     */
    private synchronized void send(JSONObject message) {
        if (writer == null) {
            return;
        }
        try {
            // The newline ends each message; JSONObject.toString escapes newlines inside strings,
            // so one message stays one line.
            writer.write(message.toString() + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.i("TcpChannel", "send: " + e);
        }
    }

    // A command and its param, then any further fields as name, value pairs
    private void send(String cmd, Object param, Object... fields) {
        try {
            // org.json's put with a null value removes the key, so startStream sends
            // {"cmd":"start_stream"} with no param field.
            JSONObject message = new JSONObject().put("cmd", cmd).put("param", param);
            for (int i = 0; i < fields.length; i += 2) {
                message.put((String) fields[i], fields[i + 1]);
            }
            send(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connect(String type, String clientIp) {
        // The phone's address goes in an extra "ip" field beside param, which carries the link
        // type.
        send("connect", type, "ip", clientIp);
    }

    @Override
    public void sendCommandWithInt(String cmd, int param) {
        send(cmd, param);
    }

    @Override
    public void sendCommandWithString(String cmd, String param) {
        send(cmd, param);
    }

    @Override
    public void startStream() {
        send("start_stream", null);
    }

    @Override
    public void stopStream() {
        send("stop_stream", null);
    }

    @Override
    public void getStatus() {
        send("get_status", null);
    }

    @Override
    public void requestInfo() {
        send("get_info", null);
    }

    @Override
    public void requestUpdate() {
        send("upgrade", null);
    }

    @Override
    public void getFile(String name) {
        send("get_file", name);
    }

    @Override
    public void deleteFile(String name) {
        send("delete_file", name);
    }

    @Override
    public void putFile(String remoteName, String md5, long length) {
        // Sends name as param, with "md5" and "size" fields; size goes as a JSON number.
        send("put_file", remoteName, "md5", md5, "size", length);
    }

    @Override
    public void takePhoto() {
        send("take_photo", null);
    }

    @Override
    public void startRecording() {
        send("start_record", null);
    }

    @Override
    public void stopRecording() {
        send("stop_record", null);
    }

    @Override
    public void setMode(String type) {
        send("set_mode", type);
    }

    @Override
    public void setFormat(String type) {
        send("format", type);
    }

    @Override
    public void pauseStream() {
        send("pause_stream", null);
    }

    @Override
    public void resumeStream() {
        send("resume_stream", null);
    }

    @Override
    public void renameFile(String name) {
        send("rename_file", name);
    }

    @Override
    public void clearFiles() {
        send("clear_files", null);
    }

    @Override
    public void finishPut(String localPath, int bytesSent) {
        // Sends the local path as param, with the byte count as "size".
        send("finish_put", localPath, "size", bytesSent);
    }
}

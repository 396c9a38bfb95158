package com.zalvenix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

/**
 * Stand-in for the dash camera, a device: one small program on loopback. It takes the app's
 * command link on port 7878 (one JSON line a message, as socket.TcpChannel writes them), stores
 * uploads that arrive on the data link on port 8787, and serves its folder over HTTP on port 9090:
 * DRF/M_video, EVT/M_video and PHO/M_Photo, a thumbnail beside each file as &lt;name&gt;T.JPG.
 * Every answer comes from what it holds: the files in its folder and the settings it keeps.
 * Run: java com.zalvenix.standin.CameraStandIn &lt;folder&gt; [loopback address]
 */
public class CameraStandIn {
    public static final String[] FOLDERS = {"DRF/M_video", "EVT/M_video", "PHO/M_Photo"};
    private static final Map<String, List<String>> CHOICES = new LinkedHashMap<>();
    private static final Map<String, Integer> REPLIES = new LinkedHashMap<>();

    static {
        CHOICES.put("video_resolution", Arrays.asList("1280x720 30P 16:9", "1920x1080 30P 16:9"));
        CHOICES.put("clip_duration", Arrays.asList("1min", "3min", "5min"));
        CHOICES.put("event_sensitivity", Arrays.asList("off", "low", "high"));
        CHOICES.put("parking_monitor", Arrays.asList("on", "off"));
        CHOICES.put("micphone", Arrays.asList("on", "off"));
        REPLIES.put("video_resolution", 40);
        REPLIES.put("clip_duration", 41);
        REPLIES.put("event_sensitivity", 48);
        REPLIES.put("parking_monitor", 82);
        REPLIES.put("micphone", 38);
    }

    public final File root;
    private final String host;
    /** What the camera reports of itself; "SD" is 0 with a card, -1 without, -2 for a bad one. */
    public final Map<String, Object> info = new LinkedHashMap<>();
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** Size of the SD card in KB. */
    public long capacityKb = 8L * 1024 * 1024;
    public volatile boolean recording = true;
    /** An event clip being kept, and how long one runs, in ms. */
    public volatile boolean eventRecording;
    public long eventMillis = 10000;
    /** Busy with work that takes no phone (an upgrade, a format): a phone that connects is turned away. */
    public volatile boolean busy;

    private final List<Writer> sessions = new CopyOnWriteArrayList<>();
    private final BlockingQueue<JSONObject> uploads = new LinkedBlockingQueue<>();
    private final List<ServerSocket> servers = new ArrayList<>();
    private HttpServer http;
    private boolean uploadsGood = true;
    // Uploads announced on the command link whose bytes haven't all come on the data link
    private int pendingUploads;

    public CameraStandIn(File root, String host) {
        this.root = root;
        this.host = host;
        for (String folder : FOLDERS) {
            new File(root, folder).mkdirs();
        }
        info.put("brand", "ZALVENIX");
        info.put("model", "TF023");
        info.put("fw_ver", "TF023-1.0.0");
        info.put("hw_ver", "V1.0");
        info.put("updater_ver", "V1.0");
        info.put("WiFi-MAC", "02:00:00:00:00:01");
        info.put("SD", 0);
        restoreDefaults();
    }

    public static void main(String[] args) throws IOException {
        new CameraStandIn(new File(args.length > 0 ? args[0] : "camera"), args.length > 1 ? args[1] : "127.0.0.1").start();
    }

    private void restoreDefaults() {
        settings.put("video_resolution", "1920x1080 30P 16:9");
        settings.put("clip_duration", "3min");
        settings.put("event_sensitivity", "low");
        settings.put("parking_monitor", "off");
        settings.put("micphone", "on");
        settings.put("AP_PASSWD", "12345678");
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName(host);
        final ServerSocket commands = listen(loopback, 7878);
        final ServerSocket data = listen(loopback, 8787);
        accept(commands, true);
        accept(data, false);
        http = HttpServer.create(new InetSocketAddress(loopback, 9090), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(root, exchange);
            }
        });
        http.start();
    }

    public void stop() {
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        servers.clear();
        dropPhones();
        if (http != null) {
            http.stop(0);
        }
    }

    // Ends every command link, as a camera going down does
    private void dropPhones() {
        for (Writer session : sessions) {
            try {
                session.close();
            } catch (IOException ignored) {
            }
        }
        sessions.clear();
    }

    private ServerSocket listen(InetAddress address, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        servers.add(server);
        return server;
    }

    private void accept(final ServerSocket server, final boolean commandLink) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (commandLink) {
                                    session(client);
                                } else {
                                    receive(client);
                                }
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    // One phone on the command link: greets it, then answers each command in turn. While an event
    // clip is kept the camera asks first (3) and greets the phone once it connects all the same; a
    // busy camera says so (4) and lets the phone go.
    private void session(Socket client) {
        try {
            Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
            if (busy) {
                send(out, 4, 0);
                return;
            }
            sessions.add(out);
            send(out, eventRecording ? 3 : 2, eventRecording ? 0 : null);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject command = new JSONObject(line);
                synchronized (this) {
                    answer(out, command.getString("cmd"), command.opt("param"), command);
                }
            }
        } catch (IOException | JSONException | InterruptedException e) {
            // the phone left
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void answer(Writer out, String cmd, Object param, JSONObject command) throws IOException, JSONException, InterruptedException {
        String text = param == null || param == JSONObject.NULL ? null : param.toString();
        boolean card = sdReady();
        if (REPLIES.containsKey(cmd)) {
            boolean allowed = CHOICES.get(cmd).contains(text);
            boolean changed = allowed && !text.equals(settings.get(cmd));
            if (allowed) {
                settings.put(cmd, text);
            }
            // The microphone answers only a change, which the app takes as a flip of its flag
            if (!"micphone".equals(cmd) || changed) {
                send(out, REPLIES.get(cmd), allowed ? 0 : -1);
            }
            return;
        }
        switch (cmd) {
            case "connect":
                if ("lock".equals(text)) {
                    send(out, 2, null);
                }
                break;
            case "camera_clock":
                settings.put(cmd, text);
                break;
            case "default_setting":
                restoreDefaults();
                send(out, 49, 0);
                notifyPhones(26, 0);
                break;
            case "get_info":
                JSONObject reply = new JSONObject(info);
                reply.put("parking", "on".equals(settings.get("parking_monitor")) ? 1 : 0);
                send(out, 15, reply);
                break;
            case "get_status":
                send(out, 7, params());
                // the live stream runs while the camera records
                if (recording) {
                    send(out, 20, 0);
                    send(out, 25, 0);
                }
                break;
            case "normal":
            case "event":
            case "photo":
                int folder = cmd.equals("normal") ? 0 : cmd.equals("event") ? 1 : 2;
                send(out, 8 + folder, listing(folder, ((Number) param).intValue()));
                break;
            case "delete_file":
                File file = new File(root, text);
                if (card && file.isFile() && file.delete()) {
                    thumbnail(file).delete();
                    for (int i = 0; i < FOLDERS.length; i++) {
                        if (text.contains("/" + FOLDERS[i] + "/")) {
                            send(out, 27 + i, text);
                        }
                    }
                    send(out, 39, 0);
                } else {
                    send(out, 39, -1);
                }
                break;
            case "get_space":
                long used = card ? usedKb(root) : 0;
                send(out, 14, "total".equals(text) ? (card ? capacityKb : 0) : (card ? capacityKb - used : 0));
                break;
            case "format":
                if (card) {
                    for (String name : FOLDERS) {
                        for (File each : new File(root, name).listFiles()) {
                            each.delete();
                        }
                    }
                }
                send(out, 17, card ? 0 : -1);
                break;
            case "take_photo":
                if (card) {
                    String name = "PHOTO_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "A.JPG";
                    File photo = new File(root, FOLDERS[2] + "/" + name);
                    ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", photo);
                    ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "jpg", thumbnail(photo));
                }
                send(out, 37, card ? 0 : -1);
                break;
            case "start_record":
                recording = card;
                send(out, card ? 20 : 24, card ? 0 : -1);
                if (card) {
                    send(out, 25, 0);
                }
                break;
            case "event_record":
                if (card && recording && !eventRecording) {
                    eventRecording = true;
                    send(out, 22, 0);
                    keepEvent();
                }
                break;
            case "stop_record":
                recording = false;
                send(out, 24, 0);
                break;
            case "put_file":
                uploads.add(command);
                pendingUploads++;
                send(out, 36, 0);
                break;
            case "save_path":
                // the camera checks the uploads once the bytes of every one announced have come
                while (pendingUploads > 0) {
                    wait();
                }
                send(out, 13, uploadsGood && list(new File(root, text)).size() > 0 ? 0 : -1);
                uploadsGood = true;
                break;
            case "get_wifi":
                send(out, 19, "AP_PASSWD=" + settings.get("AP_PASSWD") + "\nAP_PUBLIC=no\n");
                break;
            case "set_wifi":
                String password = null;
                for (String line : String.valueOf(text).split("\n")) {
                    password = line.startsWith("AP_PASSWD=") ? line.substring(10) : password;
                }
                // A WPA passphrase has 8 to 63 characters
                boolean good = password != null && password.length() >= 8 && password.length() <= 63;
                if (good) {
                    settings.put("AP_PASSWD", password);
                }
                send(out, 18, good ? 0 : -1);
                break;
            case "reboot":
                notifyPhones(35, 0);
                dropPhones();
                break;
            case "upgrade":
                send(out, 51, list(new File(root, "tmp/SD0")).size() > 0 ? 0 : -1);
                break;
            default:
                // a command this camera doesn't take goes unanswered
                break;
        }
    }

    // The event clip is saved into EVT/M_video once it has run, and every phone is told
    private void keepEvent() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(eventMillis);
                    if (!servers.isEmpty()) {
                        String name = "EMER_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "A.MP4";
                        File clip = new File(root, FOLDERS[1] + "/" + name);
                        write(clip, name.getBytes("UTF-8"));
                        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "jpg", thumbnail(clip));
                    }
                } catch (InterruptedException | IOException e) {
                    // the clip is lost
                }
                eventRecording = false;
                notifyPhones(23, 0);
            }
        }).start();
    }

    private boolean sdReady() {
        return Integer.valueOf(0).equals(info.get("SD"));
    }

    private JSONObject params() throws JSONException {
        JSONArray array = new JSONArray();
        array.put(new JSONObject().put("micphone", "on".equals(settings.get("micphone")) ? "On" : "Off"));
        for (String key : new String[]{"video_resolution", "clip_duration", "event_sensitivity"}) {
            array.put(new JSONObject().put(key, settings.get(key)));
        }
        return new JSONObject().put("param", array);
    }

    // Ten names a page, newest first, thumbnails left out
    private JSONObject listing(int folder, int start) throws JSONException {
        JSONArray page = new JSONArray();
        List<File> files = sdReady() ? list(new File(root, FOLDERS[folder])) : new ArrayList<File>();
        for (int i = start; i < files.size() && page.length() < 10; i++) {
            page.put(new JSONObject().put("filename", files.get(i).getName()));
        }
        return new JSONObject().put("listing", page);
    }

    private static List<File> list(File folder) {
        List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all == null) {
            return files;
        }
        Arrays.sort(all);
        for (int i = all.length - 1; i >= 0; i--) {
            String name = all[i].getName();
            boolean isThumbnail = false;
            for (File other : all) {
                isThumbnail |= other != all[i] && name.equals(thumbnail(other).getName());
            }
            if (all[i].isFile() && !isThumbnail) {
                files.add(all[i]);
            }
        }
        return files;
    }

    private static File thumbnail(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return new File(file.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + "T.JPG");
    }

    private static long usedKb(File folder) {
        long bytes = 0;
        File[] all = folder.listFiles();
        for (File each : all == null ? new File[0] : all) {
            bytes += each.isDirectory() ? usedKb(each) * 1024 : each.length();
        }
        return bytes / 1024;
    }

    private void send(Writer out, int event, Object value) throws IOException {
        try {
            JSONObject message = new JSONObject().put("event", event);
            if (value != null) {
                message.put("value", value);
            }
            synchronized (out) {
                out.write(message + "\n");
                out.flush();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Tells every connected phone of a change on the camera. */
    public void notifyPhones(int event, Object value) {
        for (Writer out : sessions) {
            try {
                send(out, event, value);
            } catch (IOException e) {
                sessions.remove(out);
            }
        }
    }

    // The data link: the bytes of each announced upload, in the order announced
    private void receive(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                JSONObject upload = uploads.take();
                byte[] bytes = new byte[(int) upload.getLong("size")];
                in.readFully(bytes);
                write(new File(root, upload.getString("param")), bytes);
                String md5 = hex(MessageDigest.getInstance("MD5").digest(bytes));
                synchronized (this) {
                    uploadsGood &= md5.equals(upload.optString("md5"));
                    pendingUploads--;
                    notifyAll();
                }
            }
        } catch (Exception e) {
            // the link closed: what was announced won't come
            synchronized (this) {
                pendingUploads = 0;
                notifyAll();
            }
        }
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    // The file of the folder that the request names, over HTTP
    static void serve(File root, HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        exchange.close();
    }
}

package com.zalvenix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Stand-in for the maker's update server (AppConfig.appUpdateUrl and tf023ConfigUrl), which can't
 * be had: a small HTTP server on loopback, on a port of its choosing, serving a folder. The folder
 * holds DVR_APP.txt (a JSON array of {verName, verCode, url}, the newest release last), TF023.txt
 * (a JSON array of {model, verName, path:[{url, md5}]}) and the files they point to. A release is
 * put on the server with publishApp or publishFirmware, which store its files and list them.
 * Run: java com.zalvenix.standin.UpdateServerStandIn &lt;folder&gt; [loopback address]
 */
public class UpdateServerStandIn {
    public final File root;
    private final String host;
    private HttpServer http;

    public UpdateServerStandIn(File root, String host) {
        this.root = root;
        this.host = host;
        root.mkdirs();
    }

    public static void main(String[] args) throws IOException {
        UpdateServerStandIn server = new UpdateServerStandIn(new File(args.length > 0 ? args[0] : "updates"), args.length > 1 ? args[1] : "127.0.0.1");
        server.start();
        System.out.println(server.url("DVR_APP.txt"));
        System.out.println(server.url("TF023.txt"));
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                CameraStandIn.serve(root, exchange);
            }
        });
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    /** Where the server gives a file of its folder. */
    public String url(String path) {
        return "http://" + host + ":" + http.getAddress().getPort() + "/" + path;
    }

    /** Stores the APK under app/ and lists it last, as the newest, in DVR_APP.txt. */
    public synchronized void publishApp(String verName, int verCode, byte[] apk) throws IOException, JSONException {
        String path = "app/" + verCode + "/TF023_" + verName + ".apk";
        write(path, apk);
        JSONArray apps = list("DVR_APP.txt");
        apps.put(new JSONObject().put("verName", verName).put("verCode", verCode).put("url", url(path)));
        write("DVR_APP.txt", apps.toString().getBytes("UTF-8"));
    }

    /** Stores the firmware files under firmware/&lt;model&gt;/&lt;verName&gt;/ and lists them, with
     * their MD5, as the model's entry in TF023.txt. */
    public synchronized void publishFirmware(String model, String verName, Map<String, byte[]> files) throws Exception {
        JSONArray paths = new JSONArray();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String path = "firmware/" + model + "/" + verName + "/" + file.getKey();
            write(path, file.getValue());
            paths.put(new JSONObject().put("url", url(path)).put("md5", md5(file.getValue())));
        }
        JSONArray models = new JSONArray();
        JSONArray old = list("TF023.txt");
        for (int i = 0; i < old.length(); i++) {
            if (!model.equals(old.getJSONObject(i).getString("model"))) {
                models.put(old.getJSONObject(i));
            }
        }
        models.put(new JSONObject().put("model", model).put("verName", verName).put("path", paths));
        write("TF023.txt", models.toString().getBytes("UTF-8"));
    }

    private JSONArray list(String name) throws IOException, JSONException {
        File file = new File(root, name);
        return file.isFile() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8")) : new JSONArray();
    }

    private void write(String path, byte[] bytes) throws IOException {
        CameraStandIn.write(new File(root, path), bytes);
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }
}

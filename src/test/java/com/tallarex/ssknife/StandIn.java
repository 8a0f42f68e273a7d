package com.tallarex.ssknife;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * One server stand-in for all tests of a run, on target/standin: the JVM trusts its certificate
 * from the first HTTPS use on, and the app is pointed at it through its two settings.
 */
public class StandIn {
    public static final File FOLDER = new File("target/standin");
    private static StandInServer server;

    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            FOLDER.mkdirs();
            // before the first TLS use, which the server's own start already makes
            StandInServer.useTrustStore(FOLDER);
            server = StandInServer.start(FOLDER, 0);
            System.setProperty("ad.server.url", server.url("/api/getMedia"));
            System.setProperty("update.server.url", server.url("/api_update/index"));
        }
        return server;
    }

    /** Writes a file the stand-in serves (ads.json, releases.properties, an image or an APK). */
    public static void serve(String name, byte[] content) throws Exception {
        server();
        Files.write(new File(FOLDER, name).toPath(), content);
    }

    public static void serve(String name, String content) throws Exception {
        serve(name, content.getBytes(StandardCharsets.UTF_8));
    }
}
